package com.t4l.ib.pixie;

import com.t4l.doc.swing.EditorInspectorSheet;
import com.t4l.editor.Editor;
import com.t4l.editor.FloodFillEditor;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.ib.painttools.BrushPainter;
import com.t4l.ib.pixie.editors.PxColorObservableEditor;
import com.t4l.ib.pixie.editors.PxShapesEditor;
import com.t4l.ib.pixie.editors.stamp.PxStampPainterEditor;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.paint.Brushes;
import com.t4l.swing.ScrollablePreview;
import com.t4l.swing.ToolbarButton;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;

/**
 * The inspector sheet of Pixie's paint view: two rows of tool buttons (pointer, selection, pencil,
 * pen, crayon, 3D brush, spray, eraser, shapes and flood fill) above the editors of the tool in
 * use and the paint color. The pencil, pen, crayon and 3D buttons all paint with the brush tool;
 * each sets the brush type it stands for first, and the 3D button paints with the round brush in
 * 3D. The flood fill tool's editor holds its tolerance.
 */
public class PixiePaintToolsSheet extends EditorInspectorSheet {

	/** The brush types that the pencil, pen and crayon buttons choose. */
	public static final String PENCIL_BRUSH = "pencil";
	public static final String PEN_BRUSH = "pen";
	public static final String CRAYON_BRUSH = "crayon";

	final PixieFrame frame;

	public final AbstractButton arrowButton;
	public final AbstractButton selectionButton;
	public final AbstractButton pencilButton;
	public final AbstractButton penButton;
	public final AbstractButton crayonButton;
	public final AbstractButton threeDButton;
	public final AbstractButton sprayButton;
	public final AbstractButton eraserButton;
	public final AbstractButton shapesButton;
	public final AbstractButton floodButton;

	/**
	 * The group keeps at most one tool button selected at a time.
	 */
	final ButtonGroup toolGroup = new ButtonGroup();
	/**
	 * GridLayout(2, 0) fixes two rows and lets the columns grow: the ten buttons fill five per
	 * row, in the order they are added.
	 */
	final JPanel toolPanel = new JPanel(new GridLayout(2, 0, 2, 2));

	public PixiePaintToolsSheet(PixieFrame frame) {
		super(frame.inspector);
		this.frame = frame;
		PixieActions a = frame.actions;
		arrowButton = addTool(a.makeToolbarButton(a.arrowTool, false, true));
		selectionButton = addTool(a.makeToolbarButton(a.selectionTool, false, true));
		pencilButton = addTool(makeBrushButton("ib/pixie/resources/pixiePaintbrush.png", "PixiePaintToolsSheet.pencil", PENCIL_BRUSH, false));
		penButton = addTool(makeBrushButton("ib/pixie/resources/pixiePaintbrush.png", "PixiePaintToolsSheet.pen", PEN_BRUSH, false));
		crayonButton = addTool(makeBrushButton("ib/pixie/resources/pixiePaintbrush.png", "PixiePaintToolsSheet.crayon", CRAYON_BRUSH, false));
		// The 3D button uses the default brush type, with the 3D flag set.
		threeDButton = addTool(makeBrushButton("ib/pixie/resources/pixiePaintbrush.png", "PixiePaintToolsSheet.threeD", Brushes.DEFAULT_BRUSH, true));
		sprayButton = addTool(a.makeToolbarButton(a.sprayTool, false, true));
		eraserButton = addTool(a.makeToolbarButton(a.eraserTool, false, true));
		shapesButton = addTool(a.makeToolbarButton(a.shapesTool, false, true));
		floodButton = addTool(a.makeToolbarButton(a.floodTool, false, true));
		toolPanel.setOpaque(false);

		setEditors(new Editor[] {
				new ToolsEditor(frame),
				new PxShapesEditor(frame),
				new PxStampPainterEditor(frame),
				new FloodFillEditor(frame, new ScrollablePreview.WorkspaceMode[] { ImageBlenderPreview.FLOOD_MODE }),
				new PxColorObservableEditor(frame) });
	}

	private AbstractButton addTool(AbstractButton b) {
		toolGroup.add(b);
		toolPanel.add(b);
		return b;
	}

	private AbstractButton makeBrushButton(String iconPath, String key, final String brushType, final boolean threeD) {
		ToolbarButton b = new ToolbarButton(iconPath, key, 5, false, true);
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The preferences are written before the brush tool is fired, so the tool reads
				// the new type and 3D setting.
				PreferenceManager.roaming.setString(BrushPainter.brush_type, brushType);
				PreferenceManager.roaming.setBoolean(BrushPainter.brush_3D, threeD);
				AbstractAction brushTool = frame.actions.brushTool;
				// The action command is "3D" for the 3D button and the brush type for the others.
				brushTool.actionPerformed(new ActionEvent(brushTool, ActionEvent.ACTION_PERFORMED, key()));
			}

			private String key() {
				return threeD ? "3D" : brushType;
			}
		});
		return b;
	}

	@Override
	public String getName() {
		return "paint.tools.inspector";
	}

	@Override
	public boolean shouldShow() {
		return PixieFrame.InspectorMode.PAINT.equals(frame.getInspectorMode());
	}

	/** Chooses the brush, unless a painting tool is already in use. */
	public void selectDefaultPaintTool() {
		VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
		// The current tool is kept only in a paint mode other than the selection mode; otherwise
		// the pencil is chosen.
		if (vcp != null && PixiePreview.isPaintMode(vcp.getMode()) && vcp.getMode() != VisualCanvasPanel.MARQUEE_MODE)
			return;
		// doClick fires the button's listener just as a real click does, which sets the brush
		// preferences and the tool.
		pencilButton.doClick();
	}

	/** Selects the button of the tool that the canvas is in. */
	public void updateControls() {
		VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
		ScrollablePreview.WorkspaceMode mode = vcp == null ? null : vcp.getMode();
		AbstractButton selected = null;
		if (mode == ScrollablePreview.DEFAULT_MODE) selected = arrowButton;
		else if (mode == VisualCanvasPanel.MARQUEE_MODE) selected = selectionButton;
		else if (mode == ImageBlenderPreview.ERASER_MODE) selected = eraserButton;
		else if (mode == ImageBlenderPreview.SHAPES_MODE) selected = shapesButton;
		else if (mode == ImageBlenderPreview.FLOOD_MODE) selected = floodButton;
		else if (mode == PixiePreview.STAMP_MODE) selected = sprayButton;
		else if (mode == ImageBlenderPreview.BRUSH_MODE) {
			String type = PreferenceManager.roaming.getString(BrushPainter.brush_type, null);
			// The 3D flag is checked first, so it wins over the brush type; a missing or unknown
			// type shows the pencil.
			if (PreferenceManager.roaming.getBoolean(BrushPainter.brush_3D, false)) selected = threeDButton;
			else if (PEN_BRUSH.equals(type)) selected = penButton;
			else if (CRAYON_BRUSH.equals(type)) selected = crayonButton;
			else selected = pencilButton;
		}
		// Any other mode clears the group, so no button from an earlier tool stays selected.
		if (selected == null) toolGroup.clearSelection();
		else selected.setSelected(true);
		updateEditors(false);
	}

	/** Shows the two rows of tool buttons at the top of the sheet. */
	class ToolsEditor extends Editor {
		ToolsEditor(PixieFrame frame) {
			super(frame);
		}

		@Override
		public boolean shouldShow() {
			// The tool buttons show whenever the sheet does.
			return PixiePaintToolsSheet.this.shouldShow();
		}

		@Override
		public boolean acceptsSelection() {
			return true;
		}

		@Override
		public boolean acceptsObject(com.t4l.tree.DocumentNode o) {
			// Any object is accepted, so the tools show whatever is selected.
			return true;
		}

		@Override
		public void updateComponents() {
			// Without a canvas panel every tool button is disabled.
			boolean enabled = frame.getVisualCanvasPanel() != null;
			for (java.awt.Component c : toolPanel.getComponents())
				c.setEnabled(enabled);
		}

		@Override
		public javax.swing.JComponent[][] getComponents() {
			return new javax.swing.JComponent[][] { { toolPanel } };
		}
	}
}
