/*
 * Builds the inspector for the shapes tool: a wrapping icon list of shape snippets, filled, spin
 * and dash checkboxes, a width slider and a stroke-width preview, with all settings kept per
 * document in the active DocumentEditor under Shapes keys. Control listeners write those keys,
 * then updateSettings or updateComponents reads them back, fills the list once, and reapplies
 * rules such as disabling spin and fill for built-in plain shapes. The adjustingControls flag and
 * the list listener's counter keep programmatic updates from feeding back into the listeners. The
 * panel is built lazily by getComponents, so updateComponents does nothing until then, and
 * createCustomStroke maps the selected list index to a line, arrow or wave stroke.
 */
package com.t4l.ib.editors;

import com.t4l.awt.ArrowStroke;
import com.t4l.awt.InspectorLayout;
import com.t4l.awt.WaveStroke;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.editor.FillableEditor;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.ib.ImageBlender;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.ib.painttools.Shapes;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.io.NaturalFileComparator;
import com.t4l.io.SuffixFileFilter;
import com.t4l.prefs.general.LibraryViewPreference;
import com.t4l.prefs.general.UIPreference;
import com.t4l.swing.FileLabel;
import com.t4l.swing.FixedJList;
import com.t4l.swing.FloatSlider;
import com.t4l.swing.ResourceLabelListCellRenderer;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.util.BasicWeaklyReferencedChangeListener;
import com.t4l.util.PaintObservable;
import com.t4l.util.Strings;
import com.t4l.visual.VisualImage;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

/**
 * Each constructed editor registers itself in the active document editor under SHAPES_EDITOR_KEY,
 * so code holding only a DocumentEditor can look it up.
 */
public class IBShapesEditor extends Editor {
	public static final String SHAPES_EDITOR_KEY = "IBShapesEditor";
	/**
	 * Document key for the selected list index; updateSettings resets it to 0 when it is missing
	 * or not below the list size.
	 */
	static String LAST_INDEX_KEY = "shapes.lastused.index";

	int DEFAULT_ICON_SIZE = 41;
	/**
	 * These three mirror the checkboxes and are reloaded from the document on every
	 * updateSettings.
	 */
	boolean filledSetting;
	boolean angledSetting;
	boolean dashedSetting;

	float stroke;
	JList list; 
	JScrollPane scrollingList;
	DefaultListModel model;
	/**
	 * The slider value is a ratio from 0 to 1 of the preview's diameter, not a width in pixels or
	 * canvas units.
	 */
	FloatSlider strokeWidth = new FloatSlider(0f, 1f);
	protected JLabel shapeLabel = new LocalizedLabel(Strings.getDefaultStrings(), "IBShapesEditor.Shape");
	protected JToggleButton filledButton = createFilledButton();
	protected JToggleButton angledButton = createAngledButton();
	protected JToggleButton dashedButton = createDashedButton();
	
	JLabel strokeLabel;
	
	/**
	 * These factories run from field initializers during construction, so an overriding subclass
	 * method runs before that subclass's own fields are set and must not depend on them.
	 */
	protected JToggleButton createFilledButton() {
		return new LocalizedCheckBox("IBShapesEditor.Filled");
	}
	
	protected JToggleButton createAngledButton() {
		return new LocalizedCheckBox("IBShapesEditor.Spin");
	}
	
	protected JToggleButton createDashedButton() {
		return new LocalizedCheckBox("IBShapesEditor.Dash");
	}
	
	/**
	 * Returns the default when no document is open or the key is unset; a stored value that is not
	 * a Number makes the cast throw.
	 */
	private float getFloat(String key, float defaultValue) {
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor == null) return defaultValue;
		Number n = (Number) docEditor.get(key, null);
		if (n == null) return defaultValue;
		return n.floatValue();
	}
	
	private int getInt(String key, int defaultValue) {
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor == null) return defaultValue;
		Number n = (Number) docEditor.get(key, null);
		if (n == null) return defaultValue;
		return n.intValue();
	}
	
	private boolean getBoolean(String key, boolean defaultValue) {
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor == null) return defaultValue;
		Boolean n = (Boolean) docEditor.get(key, null);
		if (n == null) return defaultValue;
		return n.booleanValue();
	}
	
	/**
	 * Each setter stores its second argument as the value, despite the parameter name, and
	 * silently drops it when no document is open.
	 */
	private void setFloat(String key, float defaultValue) {
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor == null) return;
		docEditor.set(key, new Float(defaultValue));
	}
	
	private void setInt(String key, int defaultValue) {
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor == null) return;
		docEditor.set(key, new Integer(defaultValue));
	}
	
	private void setString(String key, String defaultValue) {
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor == null) return;
		docEditor.set(key, defaultValue);
	}
	
	private void setBoolean(String key, boolean defaultValue) {
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor == null) return;
		docEditor.set(key, new Boolean(defaultValue));
	}
	
	
	/**
	 * Declared after the button fields, and Java runs field initializers in textual order, so the
	 * three buttons already exist here.
	 */
	JPanel checkboxRow = createPanel(filledButton, angledButton, dashedButton);
	
	/**
	 * True while code pushes stored values into the controls, so actionListener ignores events
	 * raised during that time.
	 */
	private boolean adjustingControls = false;
	
	/**
	 * Copies all three checkbox states into the document, then lets updateSettings reapply the
	 * enablement rules, which may clear spin, fill or dash again.
	 */
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (adjustingControls) return;
			adjustingControls = true;
			try {
				filledSetting = filledButton.isSelected();
				angledSetting = angledButton.isSelected();
				dashedSetting = dashedButton.isSelected();

				setBoolean(Shapes.fillsetting, filledSetting);
				setBoolean(Shapes.angledsetting, angledSetting);
				setBoolean(Shapes.dashedsetting, dashedSetting);

				updateSettings();
			} finally {
				adjustingControls = false;
			}
		}
	};

	int mode;
	
	ResourceLabelListCellRenderer resourceLabelListCellRenderer;
	
	/**
	 * The listener re-registers on every document change, so whichever document becomes active
	 * maps SHAPES_EDITOR_KEY to this editor; the direct call covers a document already open.
	 */
	public IBShapesEditor(ApplicationFrame appFrame) {
		super(appFrame, null, new ScrollablePreview.WorkspaceMode[] { ImageBlenderPreview.SHAPES_MODE });
		appFrame.getDocumentManager().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				recordThisEditor();
			}
		});
		recordThisEditor();
	}
	
	private void recordThisEditor() {
		DocumentEditor docEditor = appFrame.getDocumentEditor();
		if (docEditor != null) docEditor.set(SHAPES_EDITOR_KEY, this);
	}
	
	/**
	 * Its constructor assigns the outer model, list, scrollingList and strokeLabel fields, so
	 * those stay null until getComponents creates this panel.
	 */
	class SimplePanel extends JPanel implements Localizable {
		private JButton strokePreviewButton;
		private final StrokePreview strokePreview = new StrokePreview();

		public SimplePanel() {
			super(new GridBagLayout());
			
    		model = new DefaultListModel();
    		list = new FixedJList(model);
    		list.setBackground(Color.white);
    		list.setOpaque(true);
    		
    		// Icon-mode renderer laid out in four columns, without decorations or frames on
    		// unselected cells.
    		resourceLabelListCellRenderer = new ResourceLabelListCellRenderer.Columns(LibraryViewPreference.Mode.icon, 4, list); 
    		resourceLabelListCellRenderer.setPaintDecorations(false);
    		resourceLabelListCellRenderer.setPaintUnselectedFrame(false);
    		list.setCellRenderer(resourceLabelListCellRenderer);
    		
    		// A non-positive visible row count with HORIZONTAL_WRAP makes Swing wrap cells by the
    		// list's width, filling rows left to right.
    		list.setVisibleRowCount(-1);
    		list.setValueIsAdjusting(true);
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
    		
    		// Ignores adjusting events and reentrant calls; the counter matters because
    		// updateComponents reaches list.setSelectedIndex and would otherwise re-enter this
    		// listener.
    		list.addListSelectionListener(new ListSelectionListener() {
    			int adjusting = 0;
				public void valueChanged(ListSelectionEvent e) {
					if (e.getValueIsAdjusting()) return;
					if (adjusting != 0) return;
					
					++adjusting;
					try {
						JList list = (JList) e.getSource();
						int i = list.getSelectedIndex();
						// The early return still runs the finally block, so the counter always
						// drops back to zero.
						if (i < 0) return;
						
						Object obj = list.getSelectedValue();
						if (obj instanceof FileLabel) {
							FileLabel fl = (FileLabel) obj;
							String str = null;
							if (fl.getFile() != null) {
								str = fl.getFile().getAbsolutePath();
							} else if (fl.getURL() != null) {
								str = fl.getURL().toString();
							}
							// A file shape is stored by absolute path and a built-in shape by URL
							// string; a label with neither stores null.
							setString(Shapes.shape_file, str);
							setInt(LAST_INDEX_KEY, i);
							updateComponents();
						}
					} finally {
						--adjusting;
					}
				}
    		});
    		
    		// The scrolling list
    		scrollingList = new JScrollPane(list, 
    				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    		Editor.scrollListSelectionToVisible(scrollingList);
    		
    		scrollingList.validate();
    		// Pins the list height now; the preference listener below reruns it, for example to
    		// switch between 200 and 140 pixels when the small-screen setting changes.
    		updateScrollingListHeight();
    		
    		// Invoked by name through a weak reference
    		UIPreference.addChangeListener(
    				new BasicWeaklyReferencedChangeListener<SimplePanel>(
					this, "updateScrollingListHeight"));
    		
			filledButton.addActionListener(actionListener);
			angledButton.addActionListener(actionListener);
			dashedButton.addActionListener(actionListener);
			
			// A preferred width of 1 stops the slider from widening the panel; the weightx of 1
			// given at layout time stretches it instead.
			strokeWidth.setPreferredSize(new Dimension(1, strokeWidth.getPreferredSize().height));
			// Pushes the ratio into the preview, which saves it and converts it to a canvas width,
			// before the icon is refreshed.
			strokeWidth.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (strokePreview != null) {
						strokePreview.setSize(strokeWidth.getFloatValue());
						strokePreview.recalculate();
					} 
					updateStroke();
				}
			});
			
			checkboxRow.setOpaque(false);
			
			strokeLabel = new LocalizedLabel(Strings.getDefaultStrings(), "IBShapesEditor.Width");
			setOpaque(false);
			
			GridBagConstraints c = new GridBagConstraints();
			
			// Shape label
			c.fill = GridBagConstraints.NONE;
			// Grid rows are: the label spanning three columns, the list carrying that span, the
			// checkbox row to the end, and then label, slider and preview in one column each.
			c.insets = normalInsets;
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1;
			c.weighty = 0;
			c.gridwidth = 3;
			c.anchor = GridBagConstraints.WEST;
			add(shapeLabel, c);
			
			// Shape list
			c.fill = GridBagConstraints.BOTH;
			c.insets = normalInsets;
			++c.gridy;
			c.weighty = 1;
			c.anchor = GridBagConstraints.CENTER;
			add(scrollingList, c);

			// Check edit buttons
			c.weighty = 0;
			c.gridx = 0;
			c.weightx = 0;
			++c.gridy;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.NONE;
			c.gridwidth = GridBagConstraints.REMAINDER;
			add(checkboxRow, c);
			// Reset so each control on the last row takes a single column.
			c.gridwidth = 1;

			// Stroke preview and slider
			c.anchor = GridBagConstraints.EAST;
			c.gridx = 0;
			c.weightx = 0;
			++c.gridy;
			add(strokeLabel, c);
			c.gridx = 1;
			c.anchor = GridBagConstraints.CENTER;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1;
			add(strokeWidth, c);

			++c.gridx;
			c.fill = GridBagConstraints.NONE;
			c.weightx = 0;
			c.anchor = GridBagConstraints.WEST;
			strokePreview.setPreferredSize(new Dimension(30, 30));
			add(strokePreview, c);
			// Sets the slider tooltip; the locale argument is not read.
			updateLocale(null);
		}
		
		/**
		 * Setting minimum, preferred and maximum heights to the same value stops the grid from
		 * growing or shrinking the list vertically, while the width keeps its preferred value.
		 */
		private void updateScrollingListHeight() {
			int preferredHeight = getPreferredScrollPaneHeight(scrollingList);
			Dimension d = scrollingList.getPreferredSize();
			scrollingList.setMinimumSize(new Dimension(d.width, preferredHeight));
			scrollingList.setPreferredSize(new Dimension(d.width, preferredHeight));
			scrollingList.setMaximumSize(new Dimension(d.width, preferredHeight));
			scrollingList.validate();
		}

		/**
		 * Draws a green bar of the given height centred in a 30 by 30 image; a width of 4 fills
		 * rows 13 through 16 and columns 1 through 28.
		 */
		private ImageIcon getStrokePreviewImageIcon(int width) {
			BufferedImage image = ImageUtilities.checkoutImage(30, 30);
			Graphics g = image.getGraphics();
			g.setColor(Color.green);
			g.fillRect(1, (30-width)/2, 28, width);
			g.dispose();
			return new ImageIcon(image);
		}

		public void updateLocale(Locale l) {
			strokeWidth.setToolTipText(Strings.Get("IBShapesEditor.strokeWidthTip"));
		}		
	}
	
	protected File getShapesDirectory() {
		return MiscIO.getMediaDirectory("Cool Shapes");
	}

	/**
	 * Until its own image loads, a label shows the editor's cached preview for it, or the clear
	 * icon when none is cached.
	 */
	class CustomFileLabel extends FileLabel {
		public CustomFileLabel(File file, Strings strings, boolean showText) {
			super(file, strings, showText);
		}

		public CustomFileLabel(URL url, Strings strings, boolean showText) {
			super(url, strings, showText);
		}

		@Override
		protected BufferedImage getDefaultImage() {
			BufferedImage bi = getCachedPreviewImage(this);
			if (bi == null) {
				bi =  FileLabel.clearIcon;
			}
			return bi;
		}
	}

	/**
	 * Returns 200 pixels, or 140 on small screens; subclasses can override this to size the list
	 * differently.
	 */
	protected int getPreferredScrollPaneHeight(JScrollPane scrollPane) {
		int preferredHeight = 200;
		if (UIPreference.isSmallScreen()) {
			preferredHeight = 140;
		}
		return preferredHeight;
	}
	
    /**
     * Only URL and File sources produce a label; any other type yields null.
     */
    private FileLabel createLabel(Object src) {
		FileLabel ret = null;
	    if (src instanceof URL) {
			ret = new CustomFileLabel((URL) src, null, false);
	    } else if (src instanceof File) {
			ret = new CustomFileLabel((File) src, null, false);
		}
    	return ret;
	}

	/**
	 * Order matters: createCustomStroke treats indices 0 to 3 as line, arrow, double arrow and
	 * wavy line. A snippet whose resource is missing is skipped, which shifts every later index.
	 */
	protected String[] getPremadeSnippets() {
		return new String[] {
    			"plain_line.snippet", 
    			"plain_arrow.snippet", 
    			"plain_arrow_2tip.snippet", 
    			"plain_wavy_line.snippet", 
    			"circle.snippet", 
    			"square.snippet", 
    			"triangle.snippet", 
    			"roundedrect.snippet", 
    			"star.snippet", 
    			"diamond.snippet", 
    			"cross.snippet"
    		};
	}

	File currentDir = null;
	
    /**
     * Always returns null. Passing the directory already loaded returns before clearing the model,
     * so the list is left as it is.
     */
    private String populateList(File dir) {
    	if ((dir != null) && (dir.equals(currentDir)))
    		return null;
    	
    	int p = 0;
    	model.removeAllElements();
		// Built-in snippets are added before any directory checks, so a missing, non-directory or
		// unreadable directory still leaves them in the list.
		String base = "resources/shapes/";
    	String[] premade = getPremadeSnippets();
		for (int i = 0; i < premade.length; ++i) {
    		String cur = premade[i];
    		URL url = ImageBlender.class.getResource(base + cur);
    		if (url != null) {
				FileLabel label = createLabel(url);
				model.add(p++, label);			
    		}
    	}
    	
    	if (dir != null && !dir.equals(currentDir)) {
	    	currentDir = dir;
    		
	        File[] dlist=null;
	        // Make sure the directory exists
	        //
	        if (!dir.exists()) { return null; }
	        
	        // Check to be sure it's a directory
	        //
	        if (!dir.isDirectory()) { return null; }
	        
	        // Get the directory entries
	        //
	        dlist = dir.listFiles();
	        
	        // Return if there was a read error
	        //
	        if (dlist==null) { return null; }
	        
	        // Natural ordering so, for example, shape2 sorts before shape10.
	        Arrays.sort(dlist, new NaturalFileComparator(true));

    		FilenameFilter f = new SuffixFileFilter(new String[] { "snippet" });
	
	        for (int i = 0; i < dlist.length; ++i) {
	    		final File file = dlist[i];
	    		String name = file.getName();
	    		if (file.isHidden()) continue;
	    		if (name.equals(FileLabel.INDEX_ICON)) continue;
	    		// Only non-hidden files accepted by the snippet suffix filter are added, and the
	    		// folder's index icon is skipped.
	    		if (f.accept(file.getParentFile(), file.getName())) {
					FileLabel label = createLabel(file);
	    			model.add(p++, label);
	    		}
	        }
	        
    		list.updateUI();
			// Deferred so the scroll to the top happens after the refreshed list has been laid
			// out.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					list.scrollRectToVisible(new Rectangle(0, 0, 0, 0));
				}
			});
    	}
		
    	return null;
    }

    @Override
    public boolean acceptsSelection() {
    	return acceptsLeadingSelection();
    }
    
	/**
	 * Only VisualImage nodes are accepted, and only while a canvas panel exists.
	 */
	@Override
	public boolean acceptsObject(DocumentNode obj) {
		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
		if (vcp == null) return false;
		return obj instanceof VisualImage;
	}
	
	/**
	 * The list is filled once, on the first updateSettings with a canvas present; later changes to
	 * the shapes directory are not picked up.
	 */
	boolean listPopulated = false;
	
	/**
	 * Nothing happens while there is no canvas panel. Any exception, such as getElementAt(0) on an
	 * empty model, ends the update and leaves the remaining controls as they were.
	 */
	private void updateSettings() {
		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
		if (vcp == null) return;

		try {
			if (!listPopulated) {
				File dir = getShapesDirectory();
				populateList(dir);
				listPopulated = true;
			}
			
			angledSetting = getBoolean(Shapes.angledsetting, false);
			filledSetting = getBoolean(Shapes.fillsetting, false);
			dashedSetting = getBoolean(Shapes.dashedsetting, false);
	
			filledButton.setSelected(filledSetting); 
			angledButton.setSelected(angledSetting); 
			dashedButton.setSelected(dashedSetting); 
			
			float width = getFloat(Shapes.widthratiosetting, 0.5f);
	
			strokeWidth.setFloatValue(width);
			
			// For example, a stored index of 12 with 11 shapes becomes -1, so the first shape is
			// selected and 0 is stored.
			int sel = getInt(LAST_INDEX_KEY, -1);
			if (sel >= list.getModel().getSize()) {
				sel = -1;
			}
			if (sel == -1) {
				Object obj = list.getModel().getElementAt(0);
				if (obj instanceof FileLabel) {
					FileLabel fl = (FileLabel) obj;
					String str = null;
					if (fl.getFile() != null) {
						str = fl.getFile().getAbsolutePath();
					} else if (fl.getURL() != null) {
						str = fl.getURL().toString();
					}
					setString(Shapes.shape_file, str);
					setInt(LAST_INDEX_KEY, 0);
					sel = 0;
				}
			}
			list.setSelectedIndex(sel);
			// If the first element was not a FileLabel, sel is still -1 here, the lookup throws,
			// and the catch below ends the update.
			FileLabel l = (FileLabel) list.getModel().getElementAt(sel);
			boolean spinEnabled = true;
			boolean filledButtonEnabled = true;
			// Only built-in resources are checked; a user file whose path contains "plain" keeps
			// spin and fill enabled.
			if ((l.getFile() == null) && (l.getURL() != null)) {
				String s2 = l.getURL().toString();
				// Built-in "plain" shapes can be neither spun nor filled
				if (s2.indexOf("plain") != -1) {
					spinEnabled = false;
					filledButtonEnabled = false;
				}
			}
			
			updateStroke();
			angledButton.setEnabled(spinEnabled);
			if (!spinEnabled) {
				angledButton.setSelected(false);
			}
			filledButton.setEnabled(filledButtonEnabled);
			if (!filledButtonEnabled) {
				filledButton.setSelected(false);
			}
			// Dash and width apply only to outlines, so they are disabled while fill is on and
			// allowed; for a filled star, dash is disabled and unchecked.
			dashedButton.setEnabled(!filledButton.isSelected() || !filledButtonEnabled);
			strokeWidth.setEnabled(!filledButton.isSelected() || !filledButtonEnabled);
			if (!dashedButton.isEnabled()) {
				dashedButton.setSelected(false);
			}
		} catch (Exception e) {
			// Do nothing
		}
	}
	
	/**
	 * The width comes from the canvas-unit setting written by StrokePreview.recalculate, with a
	 * minimum of 1. Dashes are as long as the width with equal gaps. For example, at width 3 the
	 * dash array is {3, 3} and the wave receives 3, 18 and 6. Indices other than 0 to 3 return
	 * null.
	 */
	public Stroke createCustomStroke() {
		int sel = list.getSelectedIndex();
		float width = getFloat(Shapes.widthsetting, 2.0f);
		if (width < 1.0f) width = 1.0f;
		boolean dash = dashedButton.isSelected() && dashedButton.isEnabled();
		
        switch (sel) {
        case 0:
        	if (dash) {
	            return new BasicStroke(width, BasicStroke.CAP_BUTT,
	            	BasicStroke.JOIN_ROUND, 10.0f, new float[] {width, width}, 0.0f);
        	} else {
	            return new BasicStroke(width);
        	}
        case 1:
        	if (dash) {
	            return new ArrowStroke(width, ArrowStroke.ARROW_END, new float[] {width, width}, 0.0f);
        	} else {
	            return new ArrowStroke(width, ArrowStroke.ARROW_END);
        	}
        case 2:
        	if (dash) {
	            return new ArrowStroke(width, ArrowStroke.ARROW_BOTH, new float[] {width, width}, 0.0f);
        	} else {
	            return new ArrowStroke(width, ArrowStroke.ARROW_BOTH);
        	}
        case 3:
        	if (dash) {
	        	return new WaveStroke(width, width * 6, 2.0f * width, 
	        			0, 1, new float[] {width, width}, 0.0f);        		
        	} else {
	        	return new WaveStroke(width, width * 6, 2.0f * width);        			
        	}
        default:
        }
        return null;
    }
	
	/**
	 * Only refreshes the preview button's icon, which is done only when that button exists.
	 */
	private void updateStroke() {
		float width = getFloat(Shapes.widthsetting, 2f);
		if (simplePanel != null && simplePanel.strokePreviewButton != null) {
			simplePanel.strokePreviewButton.setIcon(simplePanel.getStrokePreviewImageIcon((int) width));
		}
	}
	
	SimplePanel simplePanel;
	
	/**
	 * The panel is created once and reused on later calls.
	 */
	@Override
	public JComponent[][] getComponents() {
		if (simplePanel == null) simplePanel = new SimplePanel();
		return new JComponent[][] { { simplePanel } };
	}
	
	@Override
	public boolean addToInspector(InspectorLayout layout) {
		// Relies on getComponents having already created simplePanel.
		layout.addRow(simplePanel, 2, true); 
		return true;
	}	
	
	/**
	 * Does nothing before the panel exists; the flag keeps actionListener from writing checkbox
	 * states back while stored settings are applied.
	 */
	@Override
	public void updateComponents() {
		if (simplePanel == null) return;
		adjustingControls = true;
		updateSettings();
		updateStroke();
		adjustingControls = false;
	}
	
	/**
	 * A click sets the width as a ratio of the preview's diameter; recalculate turns that ratio
	 * into on-screen pixels and then into canvas units by dividing by the canvas zoom.
	 */
	class StrokePreview extends JPanel {
		float size = 1;
		int PADDING = 6;
		/**
		 * A zoom change alters how many canvas units the same on-screen width covers, so the
		 * canvas width is recomputed.
		 */
		PropertyChangeListener propertyListener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				String s = e.getPropertyName();
				if (s.equals("zoom")) {
					recalculate();
					updateSettings();
				}
			}
		};
		
		/**
		 * The client-property marker attaches the zoom listener at most once per canvas panel,
		 * however many document changes arrive.
		 */
		ChangeListener docListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
				if (vcp == null) return;
				
				Boolean b = (Boolean) vcp.getClientProperty("handled_shape_preview");
				if (b == null) {
					vcp.addPropertyChangeListener(propertyListener);
					vcp.putClientProperty("handled_shape_preview", Boolean.TRUE);
				}
			}
		};
		
		/**
		 * The vertical distance from the centre, capped at the radius, becomes the ratio. With a
		 * 30-pixel-high preview the diameter is 23 and r is 11 after integer halving, so a click
		 * at y=20 gives 5/11, about 0.45.
		 */
		MouseInputListener mouseListener = new MouseInputAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				float dy = e.getY() - getHeight() /2;
				if (dy < 0) dy = - dy;
				float r = getDiameter()/2;
				if (dy > r) dy = r;
				setSize(dy / r);
				
				updateSettings();
			}
			
			@Override
			public void mouseDragged(MouseEvent e) {
				mousePressed(e);
			}
		};
		
		Border border = new EtchedBorder();
		/**
		 * Repaints when the shared paint changes so the bar follows the current colour.
		 */
		Observer colorObserver = new Observer() {
			public void update(Observable observable, Object updated) {
				if (observable instanceof PaintObservable) {
					repaint();
				}
			}
		};
		
		/**
		 * The document listener is called once directly to hook the current canvas. setSize then
		 * restores the stored ratio and also writes it back and recalculates.
		 */
		public StrokePreview() {
			PaintObservable.get(appFrame).addObserver(colorObserver);
			
			appFrame.getDocumentManager().addChangeListener(docListener);
			docListener.stateChanged(null);
			
			addMouseListener(mouseListener);
			addMouseMotionListener(mouseListener);
			addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent e) {
					recalculate();
				}
			});
			setSize(getFloat(Shapes.widthratiosetting, 0.5f));
		}
		
		/**
		 * Field initializers run before the constructor body wherever they appear, so these keys
		 * are already set when the constructor calls setSize.
		 */
		String abstract_size_pref = Shapes.widthratiosetting;
		String size_pref = Shapes.widthsetting;		
		
		/**
		 * The smaller side minus 1 and the padding; a 30 by 30 preview gives 23.
		 */
		public int getDiameter() {
			return Math.min(getWidth()-1-PADDING, getHeight()-1-PADDING);
		}

		/**
		 * An overload taking a ratio, separate from the inherited Component.setSize methods.
		 */
		public void setSize(float f) {
			size = f;
			setFloat(abstract_size_pref, f);
			recalculate();
		}

		/**
		 * For example, ratio 0.5 and diameter 23 give 12.5 pixels, which at a zoom of 2 becomes
		 * 6.25 canvas units. When the frame is hidden or there is no canvas, the stored canvas
		 * width keeps its previous value.
		 */
		private void recalculate() { 
			float v = size * getDiameter() + 1;
			
			VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
			if (!appFrame.isVisible() || vcp == null || vcp.getCanvas() == null) {
				return;
			}
			
			// Convert the on-screen width into canvas units
			AffineTransform transform = vcp.calculateTransform();
			v = (float) (v / transform.getScaleX());
			
			setFloat(size_pref, v);
			updateStroke();
			repaint();
		}
		
		@Override
		public void paint(Graphics g) {
			super.paint(g);
			Graphics2D g2 = (Graphics2D)g;
			g2.setColor(Color.gray);
			
			int diameter = getDiameter();
			int backgroundDiameter = diameter + PADDING;
			
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			g2.setColor(Color.white);
			g2.fillRect(0, 0, getWidth(), getHeight());
			
			g2.setColor(Color.lightGray);
			border.paintBorder(this, g2, getWidth()/2 - backgroundDiameter/2, getHeight()/2 - backgroundDiameter/2, backgroundDiameter, backgroundDiameter);
			
			// A non-Color paint is replaced by the recorded fill, or black if that is not a Color
			// either, and written back so later paints use it.
			Paint p = PaintObservable.get(appFrame).getPaint();
			if (!(p instanceof Color)) {
				Paint recorded = FillableEditor.getRecordedPaint(appFrame.getVisualCanvasPanel()).getFill();
				if (!(recorded instanceof Color)) {
					recorded = Color.black;
				}
				PaintObservable.get(appFrame).setPaint(recorded);
				p = recorded;
			}

			Color currentColor = (Color) p;
			
			g2.setColor(currentColor);
			
			// Bar height is 1 plus the diameter times the stored ratio, which defaults here to
			// 0.1.
			int width = 1 + (int) (getDiameter() * getFloat(abstract_size_pref, 0.1f));
			Rectangle rect = new Rectangle(PADDING/2, (getHeight() - width)/2, getWidth()-PADDING, width);
			g2.fill(rect);
			
			// Outline very light colors so they stay visible on white
			float[] rgb = currentColor.getRGBColorComponents(null);
			// Components summing above 2.5 out of 3 are near white; for example, 0.9 for each
			// channel sums to 2.7 and gets a grey outline.
			if ((rgb[0] + rgb[1] + rgb[2]) > 2.5) { 
				g2.setColor(new Color(220, 220, 220));
				g2.draw(rect);
			}
		}
		
	}
}
