/*
 * Color editor that pushes a chosen Paint into the frame-wide PaintObservable and shows one of
 * three palettes according to the UI preference: touch screen, small screen or default.
 * initPalettes builds the palettes lazily, updateComponents switches their visibility and
 * optionally installs their UI, and setPaint updates the observable before resyncing the palettes.
 * An eyedropper button toggles the canvas eyedropper mode. A color-wheel button opens a modal
 * chooser whose changes are applied live and reverted on cancel.
 */
package com.t4l.editor.gui;

import com.t4l.OSTricks;
import com.t4l.awt.InspectorLayout;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.prefs.general.UIPreference;
import com.t4l.swing.SaveablePanel;
import com.t4l.swing.ScrollablePreview;
import com.t4l.swing.SimpleColorChooserPanel;
import com.t4l.swing.ToolbarButton;
import com.t4l.util.BasicWeaklyReferencedChangeListener;
import com.t4l.util.PaintObservable;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class AbstractColorObservableEditor extends Editor {
	public AbstractColorObservableEditor (ApplicationFrame frame, ScrollablePreview.WorkspaceMode[] modes) {
		super (frame, null, modes);
		int pad = 1;
		// Button padding is 1, or 0 on Windows and Linux.
		if (OSTricks.usingWindows || OSTricks.usingLinux) pad = 0;
		eyedropperButton = new ToolbarButton ("editor/gui/resources/eyedropper.png", "eyedropperTool", pad, false, true);
		eyedropperButton.addActionListener (actionListener);
		colorDialogButton = new ToolbarButton ("editor/gui/resources/colorwheel.png", "colorDialogTool", pad, false, false);
		colorDialogButton.addActionListener (actionListener);
		// Registered with the method name updateComponents and argument TRUE, so a preference
		// change can switch and reinstall the palettes.
		UIPreference.addChangeListener (new BasicWeaklyReferencedChangeListener<AbstractColorObservableEditor>(this, "updateComponents", new Object[] {Boolean.TRUE}));
		// Deferred to the Swing event thread, so it runs after construction, including any
		// subclass constructor, has finished.
		SwingUtilities.invokeLater (new Runnable() { public void run() {
			updateComponents (true);
		}});
	}

	/**
	 * Subclasses may return an extra component for the touchscreen and smallscreen palettes; null
	 * by default.
	 */
	protected javax.swing.JComponent getCustomComponent() {
		return null;
	}

	public abstract boolean acceptsObject (com.t4l.tree.DocumentNode obj);

	ToolbarButton eyedropperButton;
	ToolbarButton colorDialogButton;
	/**
	 * The eyedropper button toggles: it leaves the mode if the canvas is already in it, otherwise
	 * enters it, then updateComponents syncs the button's selected state. With no canvas panel,
	 * only that refresh happens.
	 */
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed (ActionEvent e) {
			if (e.getSource() == eyedropperButton) {
				VisualCanvasPanel vcp = getVisualCanvasPanel();
				if (vcp != null && vcp.getMode() == VisualCanvasPanel.EYEDROPPER_MODE) {
					com.t4l.visual.swing.listeners.EyedropperListener.exit (vcp);
				} else if (vcp != null) {
					com.t4l.visual.swing.listeners.EyedropperListener.enterWithMouseTrigger (vcp);
				}
				updateComponents();
			} else if (e.getSource() == colorDialogButton) {
				showDialog();
			}
		}
	};

	TouchscreenPalette touchscreenPalette;
	SmallscreenPalette smallscreenPalette;
	DefaultGridPalette defaultPalette;

	/**
	 * One row per palette; after updateComponents, only the palette matching the UI preference is
	 * visible.
	 */
	public JComponent[][] getComponents() {
		initPalettes();
		return new JComponent[][] {
			{defaultPalette},
			{touchscreenPalette},
			{smallscreenPalette}
		};
	}

	public boolean addToInspector (InspectorLayout layout) {
		initPalettes();
		layout.addRow (defaultPalette, SwingConstants.CENTER, true);
		layout.addRow (touchscreenPalette, SwingConstants.CENTER, true);
		layout.addRow (smallscreenPalette, SwingConstants.CENTER, true);
		return true;
	}

	/**
	 * Depth counter raised while palettes are built; setPaint called while it is above zero
	 * updates only the observable and skips the palettes, which may not all exist yet.
	 */
	private int initializing=0;
	/**
	 * Creation is keyed on defaultPalette alone; the finally restores the counter even if a
	 * constructor throws.
	 */
	private void initPalettes() {
		if (defaultPalette == null) {
			initializing++;
			try {
				defaultPalette = new DefaultGridPalette (this);
				touchscreenPalette = new TouchscreenPalette();
				touchscreenPalette.install (this);
				smallscreenPalette = new SmallscreenPalette();
				smallscreenPalette.install (this);
			} finally {
				initializing--;
			}
		}
	}

	public PaintObservable getObservable() {
		return PaintObservable.get(appFrame);
	}

	/**
	 * Any paint choice first leaves eyedropper mode. Only a Color is mirrored into the default
	 * grid, while both other palettes refresh for any paint.
	 */
	public void setPaint (Paint paint) {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp != null) {
			com.t4l.visual.swing.listeners.EyedropperListener.exit (vcp);
		}
		getObservable().setPaint (paint);
		if (initializing > 0) return;
		initPalettes();
		if (paint instanceof Color) {
			defaultPalette.colorPalette.grid.setColor ((Color) paint);
		}
		touchscreenPalette.updatePanel();
		smallscreenPalette.updatePanel();
	}

	public boolean acceptsSelection() {
		// Judges the leaf objects of the selection rather than the selected nodes themselves.
		return acceptsAllObjects (getSelectionModel().getLeafObjects(), true);
	}

	public void updateComponents() {
		updateComponents (false);
	}

	/**
	 * Exactly one palette ends visible, and touch screen wins when both preferences hold. The
	 * eyedropper button is selected only while the canvas is in EYEDROPPER_MODE; with no canvas,
	 * it is cleared.
	 */
	public void updateComponents (boolean installComponents) {
		initPalettes();
		if (UIPreference.isTouchScreen()) {
			touchscreenPalette.setVisible (true);
			smallscreenPalette.setVisible (false);
			defaultPalette.setVisible (false);
			if (installComponents) {
				touchscreenPalette.installUI (getCustomComponent());
			}
		} else if (UIPreference.isSmallScreen()) {
			touchscreenPalette.setVisible (false);
			smallscreenPalette.setVisible (true);
			defaultPalette.setVisible (false);
			if (installComponents) {
				smallscreenPalette.installUI (eyedropperButton, getCustomComponent());
			}
		} else {
			touchscreenPalette.setVisible (false);
			smallscreenPalette.setVisible (false);
			defaultPalette.setVisible (true);
			if (installComponents) {
				defaultPalette.installUI();
			}
		}
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		ScrollablePreview.WorkspaceMode currentMode = null;
		if (vcp != null) {
			currentMode = vcp.getMode();
		}
		eyedropperButton.setSelected (currentMode == VisualCanvasPanel.EYEDROPPER_MODE);
	}

	/**
	 * One chooser panel per frame, shared across every instance of this class; a null frame maps
	 * to nullKey because Hashtable rejects null keys.
	 */
	static java.util.Hashtable<Object, SimpleColorChooserPanel> colorChooserTable = new java.util.Hashtable<Object, SimpleColorChooserPanel>();
	static Object nullKey = new Object();
	private static SimpleColorChooserPanel getColorChooserPanel (javax.swing.JFrame window) {
		Object hashKey = window;
		if (hashKey == null) hashKey = nullKey;
		SimpleColorChooserPanel panel = colorChooserTable.get (hashKey);
		if (panel == null) {
			panel = new SimpleColorChooserPanel (Color.black);
			colorChooserTable.put (hashKey, panel);
		}
		return panel;
	}

	/**
	 * The old paint is captured before the modal dialog opens so that cancelling restores it;
	 * meanwhile dialogListener applies each change live.
	 */
	public void showDialog() {
		final SimpleColorChooserPanel colorChooserPanel = getColorChooserPanel (appFrame);
		Paint oldColor = getObservable().getPaint();
		if (oldColor instanceof Color) {
			colorChooserPanel.setSavedColor (((Color) oldColor));
		}
		colorChooserPanel.addChangeListener (dialogListener);
		int result = colorChooserPanel.showDialog (appFrame, colorChooserPanel.getDialogTitle(), true, false);
		if (result == SaveablePanel.SAVED) {
			setPaint (colorChooserPanel.getSavedColor());
		} else {
			setPaint (oldColor);
		}
	}
	/**
	 * Only SimpleColorChooserPanel sources are applied, using their current color.
	 */
	ChangeListener dialogListener = new ChangeListener() {
		public void stateChanged (ChangeEvent e) {
			Object src = e.getSource();
			if (src instanceof SimpleColorChooserPanel) {
				setPaint (((SimpleColorChooserPanel) src).getColor());
			}
		}
	};
}
