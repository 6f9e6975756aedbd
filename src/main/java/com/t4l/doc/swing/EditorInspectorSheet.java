/*
 * Builds the inspector panel from a set of editors, split by alignment into a top group and a
 * bottom group. Selection changes and canvas "mode" changes schedule updatePanel on the event
 * thread. updatePanel compares each editor's shouldShow against the previousState table and
 * rebuilds the grid layout only when some editor's visibility changed. A rebuild adds a header,
 * the shown editors with separators, a gap, and an empty-message fallback when nothing ended up in
 * the panel. Editors must be registered through setEditors, which also attaches the debug borders
 * that a static Debugger listener shows or hides.
 */
package com.t4l.doc.swing;

import com.t4l.Application;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.InspectorLayout;
import com.t4l.awt.MiscAWT;
import com.t4l.debug.Debugger;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.CompoundObjectEditor;
import com.t4l.editor.Editor;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedTextArea;
import com.t4l.prefs.general.UIPreference;
import com.t4l.tree.DocumentNode;
import com.t4l.util.BasicWeaklyReferencedChangeListener;
import com.t4l.util.Strings;
import com.t4l.util.WatchableWeakStack;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Array;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class EditorInspectorSheet implements InspectorSheet {

	/**
	 * Client property keys: addEditor stores a red or blue LineBorder and the editor's name on
	 * each component under these keys, and the static debug listener reads them back to set
	 * borders and tooltips.
	 */
	protected static final String DEBUG_BORDER = "debug.border";
	protected static final String DEBUG_EDITOR_NAME = "debug.editor.name";
	JPanel panel = new JPanel();
	InspectorGridBagLayout layout = new InspectorGridBagLayout(panel);

	protected final Inspector inspector;

	/**
	 * allEditors keeps every editor in insertion order; topEditors and bottomEditors split the
	 * same editors by alignment, and updatePanel lays out the top group, then a gap, then the
	 * bottom group.
	 */
	Vector<Editor> topEditors = new Vector<Editor>();
	Vector<Editor> bottomEditors = new Vector<Editor>();
	Vector<Editor> allEditors = new Vector<Editor>();

	boolean isUsingSeparators = true;

	/**
	 * One shared runnable, so both the selection listener and the mode listener hand the same
	 * updatePanel call to the event thread.
	 */
	Runnable updateRunnable = new Runnable() {
		public void run() {
			updatePanel();
		}
	};

	/**
	 * Records which canvas panels already carry modeChangeListener, so a panel seen on many
	 * selection changes gets the listener only once.
	 */
	WatchableWeakStack vcpsWithModeListener = new WatchableWeakStack();
	SelectionListener selectionListener = new SelectionListener() {
		public void selectionChanged(SelectionModel selectionModel,
				DocumentNode[] oldSelection, DocumentNode[] newSelection) {

			// Attach the mode listener to each canvas panel the first time
			// it is seen.
			VisualCanvasPanel vcp = inspector.appFrame
					.getVisualCanvasPanel();
			// With no canvas panel the listener returns before scheduling any update.
			if (vcp == null)
				return;
			// FIXME does not get removed! Perhaps use weak change listener.
			if (!vcpsWithModeListener.contains(vcp)) {
				vcpsWithModeListener.add(vcp);
				vcp.addPropertyChangeListener(modeChangeListener);
			}

			// The rebuild is handed to the event thread because updatePanel throws when called
			// from another thread in debug mode.
			MiscAWT.runInEventDispatchThread(true, false, updateRunnable);
		}
	};
	PropertyChangeListener modeChangeListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent e) {
			// Only the "mode" property triggers a rebuild; other property changes on the canvas
			// panel are ignored.
			if (e.getPropertyName().equals("mode")) {
				MiscAWT.runInEventDispatchThread(true, updateRunnable);
			}
		}
	};

	/**
	 * Reference to the selection model.
	 */
	SelectionModel selectionModel;

	LocalizedTextArea noCommonObjectsText = new LocalizedTextArea(
			"EditingPanel.EmptyMessage");

	/**
	 * The selection listener is registered before the first updatePanel; setEditors does not
	 * rebuild the panel itself, so editors first appear on a later update.
	 */
	public EditorInspectorSheet(Inspector i) {

		inspector = i;
		selectionModel = inspector.appFrame.getSelectionModelDelegate();
		selectionModel.addChangeListener(selectionListener);

		if (Application.inspectorBackground != null)
			panel.setBackground(Application.inspectorBackground);

		panel.setOpaque(true);
		// allEditors is still empty here, so dirty stays false and this call lays out nothing.
		updatePanel();
		noCommonObjectsText.setLineWrap(true);
		noCommonObjectsText.setWrapStyleWord(true);
		noCommonObjectsText.setEditable(false);
		noCommonObjectsText.setOpaque(false);

		// The listener is given this sheet, the method name updateEditors and a TRUE argument,
		// pairing UI preference changes with a full-sheet update.
		UIPreference.addChangeListener(new BasicWeaklyReferencedChangeListener<EditorInspectorSheet>(
				this, "updateEditors", new Object[] { Boolean.TRUE }));

		layout.setHeaderFactory(inspector.getHeaderLabelFactory());

	}

	/**
	 * Returns a new array in insertion order, so changing it does not change the sheet's lists.
	 */
	public Editor[] getEditors() {
		return allEditors.toArray(new Editor[allEditors.size()]);
	}

	/**
	 * Compound editors are opened one level: their child editors are tested instead of the
	 * compound itself, so a compound is never returned even if it matches editorClass.
	 */
	public Editor[] getEditors(Class<? extends Editor> editorClass) {

		Vector<Editor> sublist = new Vector<Editor>();
		for (int i = 0; i < allEditors.size(); i++) {
			Editor editor = allEditors.get(i);
			if (editor instanceof CompoundObjectEditor) {
				Editor[] editors = ((CompoundObjectEditor) editor).getEditors();
				for (int j = 0; j < editors.length; j++)
					if (editorClass.isInstance(editors[j]))
						sublist.add(editors[j]);

			} else {
				if (editorClass.isInstance(editor))
					sublist.add(editor);
			}
		}

		// Array.newInstance makes an array whose runtime type is editorClass[], so callers can
		// cast the result to that more specific array type.
		@SuppressWarnings("unchecked")
		Editor[] array =  (Editor[]) Array.newInstance(editorClass, sublist.size());
		sublist.toArray(array);

		return array;
	}

	public JPanel getContents() {
		return panel;
	}

	public String getName() {
		return getClass().getName();
	}

	/**
	 * The menu is cleared first. When neither the locked-selection sheet nor the
	 * cloneable-selection sheet should show, each shown editor adds its items in allEditors order;
	 * otherwise only the inspector's lockEditor fills the menu.
	 */
	public void populateMenu(JMenu menu) {
		menu.removeAll();
		if (!inspector.lockedSelectionSheet.shouldShow()
				&& !inspector.cloneableSelectionSheet.shouldShow())
			for (int i = 0; i < allEditors.size(); i++) {
				Editor editor = allEditors.get(i);
				if (editor.shouldShow())
					editor.updateObjectMenu(menu);
			}
		else
			inspector.lockEditor.updateObjectMenu(menu);

	}

	/**
	 * With true, the layout is rebuilt first (only if some visibility changed), then every editor
	 * refreshes its components; in debug mode an editor that takes more than 10 ms is logged with
	 * its class name and time.
	 */
	public void updateEditors(boolean updateEntireSheet) {
		if (updateEntireSheet)
			updatePanel();

		for (int i = 0; i < allEditors.size(); i++) {
			Editor editor = allEditors.get(i);
			long time = System.currentTimeMillis();
			editor.updateComponents();
			time = System.currentTimeMillis() - time;
			if (Debugger.isDebugging() && time > 10)
				System.out.println("- editor updated "
						+ editor.getClass().getName() + ": " + time + " ms");
		}
	}

	public boolean shouldShow() {
		return true;
	}

	/**
	 * Counts pages (VisualCanvas), clip-art groups, and text-like nodes (text box, scroll pane,
	 * bubble); a specific header needs every selected node to be of one kind. For example, two
	 * canvases and one text box give counts 2, 0, 1 out of 3, so the default header is used.
	 */
	protected LocalizedString getInspectorHeader() {
		DocumentNode[] selection = selectionModel.getSelection();
		int pageCount = 0;
		int clipArt = 0;
		int textBox = 0;
		for (int i = 0; i < selection.length; i++) {
			if (selection[i] instanceof VisualCanvas) {
				pageCount++;
			} else if (selection[i] instanceof VisualGroup
					&& ((VisualGroup) selection[i]).isClipArt()) {
				clipArt++;
			} else if (selection[i] instanceof VisualTextBox
					|| selection[i] instanceof VisualScrollPane
					|| selection[i] instanceof VisualBubble) {
				textBox++;
			}
		}

		// An empty selection has length 0, so pageCount equals it and the page options header is
		// returned.
		if (pageCount == selection.length) {
			return new LocalizedString.Basic("Inspector.pageOptionsHeader");
		} else if (clipArt == selection.length) {
			return new LocalizedString.Basic("Inspector.stickerOptionsHeader");
		} else if (textBox == selection.length) {
			return new LocalizedString.Basic("Inspector.textOptionsHeader");
		} else {
			return new LocalizedString.Basic("Inspector.defaultOptionsHeader");
		}
	}

	/**
	 * This table identifies which components have been shown and which have not
	 * been shown in the past. It is used to see if a component should be
	 * added/removed from the layout.
	 */
	private Hashtable<Editor, Boolean> previousState = new Hashtable<Editor, Boolean>();

	/**
	 * A static change listener to apply the debug mask to each editor.
	 */
	static {
		// Static, so it is registered once for the class and covers every sheet: on each debug
		// change it walks all frames on the event thread and applies the EDITING_PANEL mask.
		Debugger.addStaticChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						boolean active = Debugger.getMask(Debugger.Mask.EDITING_PANEL);
						Frame[] frames = Frame.getFrames();
						for (int i = 0; i < frames.length; i++)
							showDebugBorders(frames[i], active);
					}
				});
			}

			// A JComponent with a stored debug border gets that border (and its stored editor name
			// as tooltip) when visible, or has its border cleared otherwise; components without a
			// stored border are left alone. It then descends into container children and into a
			// root pane container's content pane.
			private void showDebugBorders(Component c, boolean visible) {
				if (c instanceof JComponent) {
					JComponent jc = (JComponent) c;
					Border border = (Border) jc.getClientProperty(DEBUG_BORDER);
					if (border != null)
						if (visible) {
							jc.setBorder(border);
							String name = (String) jc
									.getClientProperty(DEBUG_EDITOR_NAME);
							if (name != null)
								jc.setToolTipText(name);
						} else
							jc.setBorder(null);
				}

				if (c instanceof Container) {
					Container container = (Container) c;
					for (int i = 0; i < container.getComponentCount(); i++) {
						showDebugBorders(container.getComponent(i), visible);
					}
				}
				if (c instanceof RootPaneContainer) {
					RootPaneContainer container = (RootPaneContainer) c;
					showDebugBorders(container.getContentPane(), visible);
				} 
			}
		});
	}

	/**
	 * In debug mode a call from outside the event thread throws, so misuse shows up at once.
	 */
	protected void updatePanel() {
		if (!SwingUtilities.isEventDispatchThread()
				&& Debugger.isDebugging())
			throw new RuntimeException();

		// dirty becomes true when any editor's shouldShow differs from its recorded value or has
		// no entry; the table is updated in the same pass, so a repeat call with no visibility
		// change rebuilds nothing.
		boolean dirty = false;

		for (int i = 0; i < allEditors.size(); i++) {
			Editor editor = allEditors.get(i);
			boolean shouldShow = editor.shouldShow();
			Boolean wasShown = previousState.get(editor);
			// A null entry means this editor has not been recorded yet.
			if (wasShown == null || wasShown.booleanValue() != shouldShow) {
				previousState.put(editor, shouldShow);
				dirty = true;
			}
		}

		if (dirty) {
			// The header row gets zero insets; the editor rows after it use 8-pixel left and right
			// insets.
			layout.setBorderInsets(0, 0, 0, 0);

			// Row gap: 6 on a touch screen, 2 on a small screen, 4 otherwise.
			if (UIPreference.isTouchScreen()) {
				layout.setRowGap(6);
			} else if (UIPreference.isSmallScreen()) {
				layout.setRowGap(2);
			} else {
				layout.setRowGap(4);
			}

			layout.clear();

			LocalizedString header = getInspectorHeader();
			if (header != null)
				layout.addLabel(header);

			layout.setBorderInsets(0, 8, 0, 8);

			// A separator goes before a shown editor only when the previous shown editor's
			// addToInspector returned true and separators are on; for shown editors A (true), B
			// (false), C, a separator comes before B and none before C.
			boolean needSep = false;
			JSeparator lastSeparator = null;
			boolean addedContentSinceSeparator = false;
			for (int i = 0; i < topEditors.size(); i++) {
				Editor editor = topEditors.get(i);
				if (previousState.get(editor).booleanValue()) {
					if (needSep) {
						lastSeparator = layout.addSeparator();
						addedContentSinceSeparator = false;
					}
					needSep = editor.addToInspector(layout) && isUsingSeparators();
					if (needSep) {
						addedContentSinceSeparator = true;
					}
				}
			}

			// A trailing separator with no content after it is hidden rather than removed from the
			// layout.
			if (!addedContentSinceSeparator && lastSeparator != null)
				lastSeparator.setVisible(false);
			layout.addGap();

			// needSep is reset so no separator joins the top and bottom groups across the gap;
			// lastSeparator and addedContentSinceSeparator carry over from the top loop.
			needSep = false;
			for (int i = 0; i < bottomEditors.size(); i++) {
				Editor editor = bottomEditors.get(i);
				if (previousState.get(editor).booleanValue()) {
					if (needSep) {
						lastSeparator = layout.addSeparator();
						addedContentSinceSeparator = false;
					}
					needSep = editor.addToInspector(layout) && isUsingSeparators();
					if (needSep) {
						addedContentSinceSeparator = true;
					}
				}
			}

			if (!addedContentSinceSeparator && lastSeparator != null)
				lastSeparator.setVisible(false);

			// When no leaf component was added, for example because every editor is hidden, the
			// layout is cleared and shows only the empty message.
			int componentCount = getComponentCount(panel);

			if (componentCount == 0) {
				layout.clear();
				layout.addRow(noCommonObjectsText, 0, true);
				layout.addGap();
			}

			panel.invalidate();
			panel.repaint();
			inspector.revalidate();

			// Only the current sheet of the primary inspector fills the menu.
			if (inspector.currentSheet == this && inspector.isPrimaryInspector())
				populateMenu(inspector.appFrame.getObjectMenu());
		}
	}

	public boolean isUsingSeparators() {
		return isUsingSeparators;
	}

	/**
	 * The new value takes effect at the next real rebuild: updatePanel only rebuilds when some
	 * editor's visibility changed, so with no such change this call lays out nothing.
	 */
	public void setUsingSeparators(boolean usingSeparators) {
		if (isUsingSeparators == usingSeparators)
			return;

		isUsingSeparators = usingSeparators;
		updatePanel();
	}

	/**
	 * A JPanel counts as the sum of its children, so an empty nested panel counts 0; any other
	 * component counts 1.
	 */
	protected int getComponentCount(JComponent c) {
		if (c instanceof JPanel) {
			int sum = 0;
			for (int i = 0; i < c.getComponentCount(); i++) {
				sum += getComponentCount((JComponent) c.getComponent(i));
			}
			return sum;
		} else {
			return 1;
		}
	}

	/**
	 * Set the editors to be contained in this interface.
	 * 
	 * @param editors
	 *            The new editors
	 */
	public void setEditors(Editor[] editors) {
		// Each editor is appended and given the current locale; calling this again adds the
		// editors again, and no rebuild is triggered here.
		for (int i = 0; i < editors.length; i++) {
			addEditor(editors[i]);
			editors[i].updateLocale(Strings.GetLocale());
		}
	}

	private void addEditor(Editor editor) {

		allEditors.add(editor);

		// Alignment must be TOP or BOTTOM; any other value is printed to stderr and raises a
		// RuntimeException.
		if (editor.getEditingPanelAlignment() == SwingConstants.BOTTOM)
			bottomEditors.add(editor);
		else if (editor.getEditingPanelAlignment() == SwingConstants.TOP)
			topEditors.add(editor);
		else {
			System.err.println("alignment: "
					+ editor.getEditingPanelAlignment());
			throw new RuntimeException(
					"The alignment must be SwingConstants.TOP or SwingConstants.BOTTOM.");
		}

		// Each non-null component is standardized, and the editor lays itself into a
		// RecordingLayout so that isStretched can be queried for the sliders and combo boxes.
		JComponent[][] components = editor.getComponents();
		InspectorLayout recordingLayout = new RecordingLayout();

		for (int row = 0; row < components.length; ++row) {
			for (int comp = 0; comp < components[row].length; ++comp) {
				if (components[row][comp] == null)
					continue;

				Inspector.standardize(components[row][comp]);
				editor.addToInspector(recordingLayout);

				/*
				 * Sliders and combo boxes that the recording layout reports as
				 * stretched get a 20-pixel preferred width.
				 */
				if ((components[row][comp] instanceof JSlider || components[row][comp] instanceof JComboBox)
						&& RecordingLayout.isStretched(components[row][comp])) {

					Dimension d = components[row][comp].getPreferredSize();
					d.width = 20;
					components[row][comp].setPreferredSize(d);
				}
			}
		}

		// Apply some debug colors
		String name = getName(editor);
		for (int row = 0; row < components.length; ++row) {
			for (int comp = 0; comp < components[row].length; ++comp) {
				if (components[row][comp] == null)
					continue;

				// Colors alternate by column, even index red and odd index blue, so adjacent
				// components in a row can be told apart when debug borders are shown.
				if (comp % 2 == 0)
					components[row][comp].putClientProperty(DEBUG_BORDER,
							new LineBorder(Color.red));
				else
					components[row][comp].putClientProperty(DEBUG_BORDER,
							new LineBorder(Color.blue));
				components[row][comp].putClientProperty(DEBUG_EDITOR_NAME,
						name);

			}
		}
	}

	/**
	 * A compound editor gets an HTML name listing each child class on its own line for the
	 * tooltip; children A and B give "<html>A,<br>B</html>", and a compound with no children
	 * yields just "</html>".
	 */
	private String getName(Editor editor) {
		String name = "";
		if (editor instanceof CompoundObjectEditor) {
			CompoundObjectEditor c = (CompoundObjectEditor) editor;
			Editor[] editors = c.getEditors();
			for (int i = 0; i < editors.length; i++) {
				if (i == 0)
					name = "<html>" + editors[i].getClass().getName();
				else
					name = name + ",<br>" + editors[i].getClass().getName();
			}
			name = name + "</html>";
		} else
			name = editor.getClass().getName();
		return name;
	}

	/**
	 * Sets the locale of the shared default strings, then passes it only to editors that implement
	 * Localizable.
	 */
	public void updateLocale(Locale l) {
		Strings.getDefaultStrings().setLocale(l);
		for (int i = 0; i < allEditors.size(); i++)
			if (allEditors.get(i) instanceof Localizable)
				((Localizable) allEditors.get(i)).updateLocale(l);
	}

}
