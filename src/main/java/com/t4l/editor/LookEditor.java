package com.t4l.editor;

import com.obberex.image.pixel.Scaling;
import com.google.common.collect.Sets;
import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.Inspector;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.raster.filters.MultiFilter;
import com.t4l.raster.looks.Look;
import com.t4l.raster.looks.LookBorder;
import com.t4l.raster.looks.LookRendering;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.AbstractVisualGroup;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ChangeLookAction;
import com.t4l.visual.action.SetLookAction;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.SystemColor;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Base editor for reading and changing the looks of the selected visual
 * members, and for rendering thumbnails of looks.
 */
abstract public class LookEditor extends Editor {
	/*
	 * Exposed Filters...these are used as a place to grab normal, sepia and
	 * grayscale filters.
	 */
	/**
	 * Null Filter, which when applied has no effect.
	 */
	public static final MultiFilter NORMAL_FILTER = new MultiFilter(0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);

	/**
	 * Sepia.
	 */
	public static final MultiFilter SEPIA_FILTER = new MultiFilter(0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);

	/**
	 * Grayscale.
	 */
	public static final MultiFilter GRAY_FILTER = new MultiFilter(0.0f, 0.0f, 0.0f, 0.0f, -2.0f, 0.0f, 0.0f);

	/**
	 * Premade looks loaded by init(), in the order populatePremadeLooks lists them; indexes used
	 * by getPremadeLook match that order, minus any that failed to load.
	 */
	protected Vector<Look> looks = new Vector<Look>();

	public LookEditor(ApplicationFrame appFrame) {
		super(appFrame);
		init();
	}

	public LookEditor(ApplicationFrame appFrame, Inspector inspector, ScrollablePreview.WorkspaceMode[] modes) {
		super(appFrame, inspector, modes);
		init();
	}

	/**
	 * Called from both constructors after super(), so subclass overrides of populatePremadeLooks
	 * run before the subclass's own field initializers have executed.
	 */
	private void init() {
		// collect premade looks
		Vector<URL> lookURLs = new Vector<URL>();
		populatePremadeLooks(lookURLs);

		// A look that fails to load is skipped and logged, so one bad resource does not stop the
		// editor from being built; the count may then be lower than the URL count.
		for (int i = 0; i < lookURLs.size(); i++) {
			URL url = lookURLs.get(i);
			try {
				// A missing resource gives a null URL from getResource; whatever Look does with it
				// is caught here like any other failure.
				Look look = new Look(url);
				looks.add(look);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

	}

	@Override
	protected Set<? extends Class<? extends Action>> getActionsRequiringUpdate() {
		// The editor refreshes after either kind of look change, since both alter what the getters
		// report.
		return Sets.newHashSet(ChangeLookAction.class, SetLookAction.class);
	}

	/**
	 * Subclasses may override to add or replace the premade set; entries are loaded in list order.
	 */
	protected void populatePremadeLooks(Vector<URL> v) {
		v.add(Look.class.getResource("resources/look_01.xml"));
		v.add(Look.class.getResource("resources/look_02.xml"));
		v.add(Look.class.getResource("resources/look_03.xml"));
		v.add(Look.class.getResource("resources/look_04.xml"));
		v.add(Look.class.getResource("resources/look_05.xml"));
		v.add(Look.class.getResource("resources/look_06.xml"));
		v.add(Look.class.getResource("resources/look_07.xml"));
		v.add(Look.class.getResource("resources/look_08.xml"));
		v.add(Look.class.getResource("resources/look_09.xml"));
		v.add(Look.class.getResource("resources/look_10.xml"));
		v.add(Look.class.getResource("resources/look_11.xml"));
		v.add(Look.class.getResource("resources/look_12.xml"));
		v.add(Look.class.getResource("resources/look_13.xml"));
		v.add(Look.class.getResource("resources/look_14.xml"));
		v.add(Look.class.getResource("resources/look_15.xml"));
		v.add(Look.class.getResource("resources/look_16.xml"));
		v.add(Look.class.getResource("resources/look_17.xml"));
		v.add(Look.class.getResource("resources/look_18.xml"));
	}

	/**
	 * Returns the premade look at the given index, as loaded from the
	 * provided premade looks.
	 */
	public Look getPremadeLook(int index) {
		// Throws for an index outside 0 to getPremadeLookCount() minus one.
		return looks.get(index);
	}

	/**
	 * Returns the number of premade looks that were loaded.
	 */
	public int getPremadeLookCount() {
		return looks.size();
	}

	@Override
	public boolean acceptsObject(DocumentNode obj) {
		return (obj instanceof VisualMember);
	}

	@Override
	public boolean acceptsSelection() {
		return acceptsAllInSelection(true);
	}

	/**
	 * Returns the first of the members to edit, or null if there are none.
	 */
	protected VisualMember getLeadingMember() {
		// Members come from a HashSet, so which one is "first" is not tied to selection order when
		// several are selected.
		VisualMember[] members = getMembers(false);
		return (members.length > 0) ? members[0] : null;
	}

	/**
	 * Returns the parent group of an accepted member, or the member itself if
	 * it is a group without a parent group.
	 */
	protected VisualGroup getGroup(DocumentNode n) {
		if (n instanceof VisualMember) {
			VisualMember m = (VisualMember) n;
			if (acceptsObject(m)) {
				// Falls back to the member itself only when it is a group with no parent group; a
				// plain member without a parent gives null.
				VisualGroup group = m.getParentGroup(m);
				if (group == null) {
					if (m instanceof VisualGroup) {
						group = (VisualGroup) m;
					}
				}
				return group;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Returns a non-null list of VisualMember objects which should be edited as
	 * a result of calling this method. When editing, selected VisualTextBoxes
	 * leave their text editing mode and are included in the results.
	 */
	protected VisualMember[] getMembers(boolean forEditing) {
		// Passing true also ends text editing on selected text boxes, so the edit lands on
		// committed text rather than an open editing session.
		VisualMember[] list = (VisualMember[]) getSelectionModel().getSelection(VisualMember.class);

		// halt text edit mode for selected text boxes
		if (forEditing) {
			for (VisualMember m : list) {
				if (m instanceof VisualTextBox)
					appFrame.setTextBoxEditing((VisualTextBox) m, false);
			}
		}

		// The set drops duplicates, so a member reached both directly and through a layout group
		// is changed once.
		Set<VisualMember> members = new HashSet<VisualMember>();
		collectLookTargets(list, members);

		return members.toArray(new VisualMember[members.size()]);
	}

	/**
	 * Members inside bubbles are skipped; layout-only groups are replaced by their children,
	 * recursively, and never added themselves.
	 */
	protected void collectLookTargets(DocumentNode[] potential, Set<VisualMember> accumulator) {
		for (int i = 0; i < potential.length; i++) {
			// don't include members of bubbles, even if they are selected
			if (potential[i].isDescendantOf(VisualBubble.class))
				continue;

			if (potential[i] instanceof VisualGroup && AbstractVisualGroup.isLayoutOnly((VisualGroup) potential[i])) {
				// for layout groups, recurse; do not include
				collectLookTargets(potential[i].getChildArray(), accumulator);
			} else {
				// just add non-group visual members
				accumulator.add((VisualMember) potential[i]);
			}
		}
	}

	/**
	 * Default set of mouse states for changes that should affect every state of a look.
	 */
	EnumSet<VisualMember.MouseState> allModes = EnumSet.allOf(VisualMember.MouseState.class);

	// -------Border Look Properties-------

	/**
	 * A convenience method for getting the border color of the
	 * leading-most visual member.
	 */
	public Color getBorderColor() {
		VisualMember m = getLeadingMember();
		if (m == null)
			return null;
		Look look = m.getLook(VisualMember.MouseState.DEFAULT);
		LookBorder border = look.getBorder();

		// A border with no fills reports black, the same as a non-color paint such as a gradient.
		if (border.getFillCount() == 0)
			return Color.black;

		Paint p = border.getFill(0).fill;

		if (p instanceof Color)
			return (Color) p;
		else
			return Color.black;
	}

	/**
	 * A convenience method for getting the border size of the leading-most
	 * visual member.
	 */
	public float getBorderSize() {
		// Unlike getBorderColor, there is no null check here: with nothing selected this throws a
		// NullPointerException.
		Look look = getLeadingMember().getLook(VisualMember.MouseState.DEFAULT);
		LookBorder border = look.getBorder();

		// A border with no fills reports 10 as its size.
		if (border.getFillCount() == 0)
			return 10.0f;

		return (float) border.getFill(0).width;

	}

	/**
	 * A convenience method for setting the border color of the selected
	 * visual members.
	 */
	public void setBorderColor(Color color) {
		DocumentEditor docEditor = getDocumentEditor();
		VisualMember[] members = getMembers(true);

		try {
			// The change covers all mouse states and goes through the action manager, so it can be
			// undone; a locked document makes it a logged no-op.
			ChangeLookAction action = new ChangeLookAction(docEditor.getActionManager().newActionContext(), members, "borderColor", color, allModes, eventKey);

			action.setSelectionAfterAction(docEditor.getSelectionModel().getSelection());
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A convenience method for setting the border size of the selected
	 * visual members.
	 */
	public void setBorderSize(float size) {
		DocumentEditor docEditor = getDocumentEditor();
		VisualMember[] members = getMembers(true);

		try {
			ChangeLookAction action = new ChangeLookAction(docEditor.getActionManager().newActionContext(), members, "borderSize", new Float(size), allModes, eventKey);

			action.setSelectionAfterAction(docEditor.getSelectionModel().getSelection());
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the value of the named property in the default look of the
	 * leading member, or null if there is no leading member.
	 */
	public Object getProperty(String propertyName) {
		VisualMember m = getLeadingMember();
		if (m == null)
			return null;
		Look look = m.getLook(VisualMember.MouseState.DEFAULT);

		Object returnValue = look.getProperty(propertyName);
		return returnValue;
	}

	/**
	 * A convenience method for getting a MultiFilter built from the image
	 * filter of the leading member's look in the given state.
	 */
	public MultiFilter getMultiFilter(VisualMember.MouseState state) {
		VisualMember member = getLeadingMember();
		// Calls getLeadingMember twice; each call builds the members set again and ends text
		// editing only when asked, which this read does not do.
		if (getLeadingMember() == null)
			return null;

		Look look = member.getLook(state);
		float sharpen = (float) look.getImageFilter().getSharpen();
		float brightness = (float) look.getImageFilter().getBrightness();
		float contrast = (float) look.getImageFilter().getContrast();
		float hue = (float) look.getImageFilter().getHue();
		float saturate = (float) look.getImageFilter().getSaturate();
		float sepia = (float) look.getImageFilter().getSepia();
		float lightness = (float) look.getImageFilter().getLightness();

		// Constructor argument order is sharpen, brightness, contrast, hue, saturate, sepia,
		// lightness, matching the static filters above.
		return new MultiFilter(sharpen, brightness, contrast, hue, saturate, sepia, lightness);
	}

	/**
	 * Applies each setting of the MultiFilter to the looks of the selected
	 * members, all under one event key.
	 */
	public void setMultiFilter(MultiFilter mf, Object eventKey) {
		// All the property changes below share one key, so they can be grouped as one edit; a key
		// is made up from time and a random number when none is given.
		if (eventKey == null) {
			eventKey = System.currentTimeMillis() + " " + Math.random();
		}

		// Each call performs its own action and rereads the selection.
		setProperty("sharpen", mf.getSharpen(), eventKey);
		setProperty("brightness", mf.getBrightness(), eventKey);
		setProperty("contrast", mf.getContrast(), eventKey);
		setProperty("hue", mf.getHue(), eventKey);
		setProperty("lightness", mf.getLightness(), eventKey);
		setProperty("opacity", mf.getOpacity(), eventKey);
		setProperty("image-file", mf.getFile(), eventKey);
		setProperty("saturate", mf.getSaturate(), eventKey);
		setProperty("sepia", mf.getSepia(), eventKey);
	}

	/**
	 * Sets the named boolean property on the selected members in all mouse
	 * states.
	 */
	public void setProperty(String propertyName, boolean value, Object eventKey) {
		setProperty(propertyName, new Boolean(value), eventKey);
	}

	/**
	 * Sets the named float property on the selected members in all mouse
	 * states.
	 */
	public void setProperty(String propertyName, float value, Object eventKey) {
		setProperty(propertyName, new Float(value), eventKey);
	}

	public void setProperty(String propertyName, Object value, Object eventKey) {
		setProperty(propertyName, value, eventKey, allModes);
	}

	public void setProperty(String propertyName, Object value, Object eventKey, VisualMember.MouseState mode) {
		setProperty(propertyName, value, eventKey, EnumSet.of(mode));
	}

	public void setProperty(String propertyName, float value, Object eventKey, int[] modes) {
		// This goes to the float overload without modes, so the modes array is ignored and all
		// mouse states are changed.
		setProperty(propertyName, new Float(value).floatValue(), eventKey);
	}

	/**
	 * Sets the named property on the selected members' looks for the given
	 * mouse states.
	 */
	public void setProperty(String propertyName, Object value, Object eventKey, EnumSet<VisualMember.MouseState> modes) {
		DocumentEditor docEditor = getDocumentEditor();
		VisualMember[] members = getMembers(true);

		try {
			ChangeLookAction action = new ChangeLookAction(docEditor.getActionManager().newActionContext(), members, propertyName, value, modes, eventKey);

			action.setSelectionAfterAction(docEditor.getSelectionModel().getSelection());
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets a hash table of properties on the looks of all selected members in
	 * all mouse states.
	 * 
	 * @param eventKey
	 */
	public void setProperties(java.util.Hashtable properties, Object eventKey, boolean bufferLocally) {
		setProperties(properties, eventKey, allModes, bufferLocally);
	}

	public void setProperties(java.util.Hashtable properties, Object eventKey, EnumSet<VisualMember.MouseState> modes, boolean bufferLocally) {
		DocumentEditor docEditor = getDocumentEditor();
		VisualMember[] members = getMembers(true);
		try {
			ChangeLookAction action = new ChangeLookAction(docEditor.getActionManager().newActionContext(), members, properties, modes, eventKey);

			action.setSelectionAfterAction(docEditor.getSelectionModel().getSelection());
			// When set, the action is buffered locally rather than handled in the usual way; the
			// exact effect is decided by ChangeLookAction.
			action.setBufferedLocally(bufferLocally);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}

	public void setLook(Look newLook, Object eventKey) {
		// A null element list is passed to SetLookAction for a whole-look apply; the cast picks
		// this overload over the others.
		setLook(newLook, (String[]) null, eventKey);
	}

	/**
	 * Returns the leading member's look in the requested mode, or null if
	 * there is no leading member.
	 */
	public Look getLook(VisualMember.MouseState mode) {
		VisualMember m = getLeadingMember();
		if (m == null)
			return null;
		else
			return m.getLook(mode);
	}

	/**
	 * Applies the given Look to the selected members in all mouse states.
	 * 
	 * @param elements
	 *           the parts of the Look to apply, or null.
	 */
	public void setLook(Look newLook, String[] elements, Object eventKey) {

		DocumentEditor docEditor = getDocumentEditor();
		VisualMember[] members = getMembers(true);

		try {
			SetLookAction action = new SetLookAction(docEditor.getActionManager().newActionContext(), members, newLook, elements, allModes, eventKey);

			action.setSelectionAfterAction(docEditor.getSelectionModel().getSelection());
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}

	// --------- Rendering ---------

	/**
	 * Renders thumbnails, given the properties on a Look.
	 */
	public static class LookRenderer implements ListCellRenderer {
		JLabel label = new JLabel();
		BufferedImage image;
		ImageIcon icon;

		/**
		 * Creates a LookRenderer whose thumbnails are the given number of
		 * pixels wide and high.
		 */
		public LookRenderer(int dimension) {
			image = new BufferedImage(dimension, dimension, BufferedImage.TYPE_INT_ARGB);
			icon = new ImageIcon(image);
			label.setIcon(icon);
		}

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// One image, icon and label are reused for every cell, so each call repaints the
			// shared image; the label is valid only until the next cell is rendered.
			render((Look) value, image, isSelected, cellHasFocus, 3);
			// The tooltip numbers looks from 1, so index 0 shows as look 1.
			label.setToolTipText(Strings.Get("lookEditor.lookName", index + 1));
			return label;
		}

	}

	/**
	 * Renders a look's thumbnail centered on a background that shows whether
	 * the item is selected.
	 */
	protected static void render(Look look, BufferedImage bi, boolean isSelected, boolean hasFocus, int insets) {
		int w = bi.getWidth();
		int h = bi.getHeight();

		Graphics2D g = bi.createGraphics();

		// render background
		if (isSelected) {
			g.setColor(SystemColor.textHighlight);
		} else {
			g.setColor(Color.white);
		}

		g.fillRect(0, 0, w, h);

		// render thumbnail
		BufferedImage thumbnail = getLookThumbnail(look, w - insets * 2, h - insets * 2);
		// Centered because proportional scaling can leave one side shorter than the space given.
		g.drawImage(thumbnail, w / 2 - thumbnail.getWidth() / 2, h / 2 - thumbnail.getHeight() / 2, null);
		// The thumbnail is given back once drawn, so callers must not keep it.
		ImageUtilities.checkinImage(thumbnail);

		g.dispose();
	}

	/**
	 * Maps a look to a temp file with its cached thumbnail; keyed by the Look itself and never
	 * cleared, so the first size requested is the one cached for that look.
	 */
	private static Hashtable lookThumbnailTable = new Hashtable();
	private static BufferedImage sampleImage;

	protected static BufferedImage getLookThumbnail(Look look, int width, int height) {
		File cachedThumbnail = (File) lookThumbnailTable.get(look);

		try {
			if (cachedThumbnail == null) {
				// The sample image is loaded once and shared by all renderings.
				if (sampleImage == null) {
					sampleImage = ImageUtilities.createBufferedImage(LookEditor.class.getResource("resources/sampleImage.jpg"));
				}

				LookRendering rendering = new LookRendering(sampleImage, false);
				look.apply(rendering);
				BufferedImage renderedImage = rendering.getImage(false);
				BufferedImage thumbnail = Scaling.scaleProportionally(renderedImage, width, height);

				// The rendering may hand back the sample image itself; giving that back would free
				// the shared source, so only a distinct result is returned.
				if (renderedImage != sampleImage) {
					ImageUtilities.checkinImage(renderedImage);
					renderedImage = null;
				}

				try {
					cachedThumbnail = FileManager.createTempFile();
					MiscAWT.cache(thumbnail, cachedThumbnail);
					lookThumbnailTable.put(look, cachedThumbnail);
					return thumbnail;
				} catch (Throwable t) {
					t.printStackTrace();
					return thumbnail;
				}
			} else {
				return MiscAWT.uncache(null, cachedThumbnail, null);
			}
		} catch (Throwable t) {
			// Checked failures are wrapped in a RuntimeException with the cause kept, so callers
			// such as the list renderer need not declare them.
			if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			} else {
				RuntimeException e = new RuntimeException();
				e.initCause(t);
				throw e;
			}
		}
	}
}
