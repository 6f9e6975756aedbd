/*
 * Sets up the ImageBlender canvas panel by adding its own workspace modes and, in the constructor,
 * attaching one painter object per mode as that mode's mouse and motion listener. Brush and eraser
 * share a painter class built with different mode flags. The inherited line listener is taken off
 * LINE_MODE entirely and LinePainter takes its place. All registration is done once the
 * constructor returns.
 */
package com.t4l.ib;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.ib.painttools.AirbrushPainter;
import com.t4l.ib.painttools.BlenderPainter;
import com.t4l.ib.painttools.BrushPainter;
import com.t4l.ib.painttools.ClonePainter;
import com.t4l.ib.painttools.EffectsPainter;
import com.t4l.ib.painttools.FloodFill;
import com.t4l.ib.painttools.GradientPainter;
import com.t4l.ib.painttools.LinePainter;
import com.t4l.ib.painttools.ShapesPainter;
import com.t4l.ib.painttools.SmudgePainter;
import com.t4l.swing.ScrollablePreview;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.visual.swing.DroppableVisualCanvasPanel;

import javax.swing.event.MouseInputListener;

/**
 * The canvas panel of ImageBlender and Pixie, with the painting modes: each painting tool listens
 * to the mouse in its own mode. The line tool paints its line on the image, in place of the line
 * shape that the canvas panel adds in that mode.
 */
public class ImageBlenderPreview extends DroppableVisualCanvasPanel
{
    private static final long serialVersionUID = 1L;

    /**
     * Modes this panel adds; LINE_MODE is not among them and is an inherited constant.
     */
    public enum IBWorkspaceMode implements ScrollablePreview.WorkspaceMode
    {
        BRUSH_MODE,
        AIRBRUSH_MODE,
        FLOOD_MODE,
        GRADIENT_MODE,
        CLONE_MODE,
        SMUDGE_MODE,
        BLENDER_MODE,
        EFFECTS_MODE,
        ERASER_MODE,
        SHAPES_MODE
    }

    /**
     * Typed as the interface so callers such as the effects panel and the inspector can compare or
     * pass these without naming the enum.
     */
    public static final ScrollablePreview.WorkspaceMode BRUSH_MODE = IBWorkspaceMode.BRUSH_MODE;
    public static final ScrollablePreview.WorkspaceMode AIRBRUSH_MODE = IBWorkspaceMode.AIRBRUSH_MODE;
    public static final ScrollablePreview.WorkspaceMode FLOOD_MODE = IBWorkspaceMode.FLOOD_MODE;
    public static final ScrollablePreview.WorkspaceMode GRADIENT_MODE = IBWorkspaceMode.GRADIENT_MODE;
    public static final ScrollablePreview.WorkspaceMode CLONE_MODE = IBWorkspaceMode.CLONE_MODE;
    public static final ScrollablePreview.WorkspaceMode SMUDGE_MODE = IBWorkspaceMode.SMUDGE_MODE;
    public static final ScrollablePreview.WorkspaceMode BLENDER_MODE = IBWorkspaceMode.BLENDER_MODE;
    public static final ScrollablePreview.WorkspaceMode EFFECTS_MODE = IBWorkspaceMode.EFFECTS_MODE;
    public static final ScrollablePreview.WorkspaceMode ERASER_MODE = IBWorkspaceMode.ERASER_MODE;
    public static final ScrollablePreview.WorkspaceMode SHAPES_MODE = IBWorkspaceMode.SHAPES_MODE;

    protected final ApplicationFrame appFrame;

    /**
     * @param primary whether this panel is the one the document editor shows and edits through
     */
    public ImageBlenderPreview(ApplicationFrame frame, VisualDocumentEditor editor, boolean primary)
    {
        super(editor);
        this.appFrame = frame;
        // Only the primary panel registers itself with the editor; a secondary panel still gets
        // every painter but is not the editor's panel.
        if (primary)
            editor.setVisualCanvasPanel(this);

        // Brush and eraser are one class told apart by a mode flag, and each instance serves as
        // both the mouse and the motion listener for its mode.
        BrushPainter brush = new BrushPainter(frame, BrushPainter.BRUSH_MODE);
        addMouseListener(brush, BRUSH_MODE);
        addMouseMotionListener(brush, BRUSH_MODE);
        BrushPainter eraser = new BrushPainter(frame, BrushPainter.ERASER_MODE);
        addMouseListener(eraser, ERASER_MODE);
        addMouseMotionListener(eraser, ERASER_MODE);
        FloodFill flood = new FloodFill(frame);
        addMouseListener(flood, FLOOD_MODE);
        addMouseMotionListener(flood, FLOOD_MODE);

        // The inherited line listener is removed from mouse, motion and key events before
        // LinePainter is added, so two handlers never act on the same line drag.
        removeMouseListener(lineListener, LINE_MODE);
        removeMouseMotionListener(lineListener, LINE_MODE);
        removeKeyListener(lineListener, LINE_MODE);
        // LinePainter is given no key listener, unlike the listener it replaces.
        addPainter(new LinePainter(frame), LINE_MODE);
        addPainter(new AirbrushPainter(frame), AIRBRUSH_MODE);
        addPainter(new GradientPainter(frame), GRADIENT_MODE);
        addPainter(new ClonePainter(frame), CLONE_MODE);
        addPainter(new SmudgePainter(frame), SMUDGE_MODE);
        addPainter(new BlenderPainter(frame), BLENDER_MODE);
        addPainter(new EffectsPainter(frame), EFFECTS_MODE);
        addPainter(new ShapesPainter(frame), SHAPES_MODE);
    }

    /**
     * Registers one object for both presses and drags in the given mode; a painter that also needs
     * keys must be added for them separately.
     */
    private void addPainter(MouseInputListener painter, ScrollablePreview.WorkspaceMode mode)
    {
        addMouseListener(painter, mode);
        addMouseMotionListener(painter, mode);
    }
}
