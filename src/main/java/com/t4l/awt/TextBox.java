package com.t4l.awt;

import com.t4l.OSTricks;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.text.BasicElement;
import com.t4l.text.HasAttributedString;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.SystemColor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.font.TextHitInfo;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Map;
import java.util.Vector;

/**
 * A block of styled text laid out in a rectangular region.  The text can be
 * horizontally aligned and justified, vertically aligned and justified, and
 * edited with a caret and a selection.
 */
public abstract class TextBox implements HasAttributedString
{
    /**
     * Rendering-hint key under which a caller can store the text background Color. When the caret
     * preference is "sometimes", which is the default, drawCaret and the static draw read it and
     * draw a white caret on dark backgrounds and a black caret on light ones.
     */
    public static RenderingHints.Key KEY_TEXT_BACKGROUND = CustomRenderingHintsKey.getKey("text box background");

    /**
     * When true, the next setEditing(true) selects all text, calls delete() and then resets this
     * flag, so the wipe happens once for each time the flag is set.
     */
    protected boolean deleteTextWhenEditingBegins = false;

    /**
     * Margins between outerBounds and insetBounds. setInsets copies values into this object and
     * getInsets hands back a new Insets, so callers of those two methods don't hold this instance.
     */
    protected Insets textInsets = new Insets(0, 0, 0, 0);

    /**
     * Returns the caret for offset i in the row's own coordinates. Off the Mac this is the first
     * shape from getCaretShapes. On a Mac, horizontal left-to-right rows get a vertical Line2D
     * built from the first two points of that shape, and that Line2D result is what lets
     * hitTestChar cast it.
     */
    private static Shape getCaretShape(TextLine tl, int i)
    {
        Shape defaultShape = tl.getCaretShapes(i)[0];
        if (!OSTricks.usingMac)
        {
            return defaultShape;
        }
        if (tl.isLeftToRight() && !tl.isVertical())
        {
            // Buffer for PathIterator.currentSegment, which writes up to six coordinates; only the
            // first pair of each segment is used here.
            float f[] = new float[6];
            PathIterator ci = defaultShape.getPathIterator(null);
            //            
            ci.currentSegment(f);
            float x0 = f[0];
            float y0 = f[1];
            //
            ci.next();
            ci.currentSegment(f);
            float x1 = f[0];
            float y1 = f[1];
            //
            if (x1 == x0)
            {
                // A caret that is already vertical is returned as a line through its two points,
                // which also keeps the slope below from dividing by zero.
                return new Line2D.Float(x0, y0, x1, y1);
            }
            // Straighten a slanted caret into a vertical line through its baseline point.
            float m = (y1 - y0) / (x1 - x0);
            float b = y0 - m * x0;
            // zerox is where the slanted line crosses y = 0. Example: the points (2, -8) and (4,
            // 2) give m = 5, b = -18 and zerox = 3.6, so the caret becomes the line from (3.6, -8)
            // to (3.6, 2).
            float zerox = (0 - b) / m;
            return new Line2D.Float(zerox, y0, zerox, y1);
        }
        return defaultShape;
    }

    /**
     * Maps a point in row coordinates to a hit. Off the Mac this defers to the row's own
     * hitTestChar. On a Mac, horizontal left-to-right rows are tested against the adjusted carets
     * from getCaretShape, so clicks match the places where those carets are drawn.
     */
    private static TextHitInfo hitTestChar(TextLine tl, float x, float y)
    {
        if (!OSTricks.usingMac)
        {
            return tl.hitTestChar(x, y);
        }
        //
        if (tl.isLeftToRight() && !tl.isVertical())
        {
            // A point left of the row's origin maps to the leading edge of its first character.
            if (x < 0)
            {
                return TextHitInfo.leading(0);
            }
            //
            for (int a = 0; a < tl.getCharacterCount(); a++)
            {
                Line2D caret1 = (Line2D) getCaretShape(tl, a);
                Line2D caret2 = (Line2D) getCaretShape(tl, a + 1);
                double caretX1 = caret1.getX1();
                double caretX2 = caret2.getX2();
                double caretXMiddle = (caretX1 + caretX2) / 2.0;
                //
                if (x >= caretX1 - 10 && x <= caretX2)
                {
                    if (x > caretXMiddle)
                    {
                        return TextHitInfo.beforeOffset(a + 1);
                    }
                    return TextHitInfo.afterOffset(a);
                }
            }
            // A point right of every span maps to the trailing edge of the row's last character.
            return TextHitInfo.trailing(tl.getCharacterCount() - 1);
        }
        return tl.hitTestChar(x, y);

    }

    public boolean locked = false;

    /**
     * If true (the default), the getFontRenderContext methods request
     * fractional metrics.  Under OS X fractional metrics are always off.
     * @see #setFractionalMetrics
     * @see #setAntialias
     */
    boolean fractionalMetrics = true;

    /**
     * If true (the default), the getFontRenderContext methods return
     * FontRenderContext's with anti-aliasing enabled.
     * @see #setAntialias
     */
    boolean antialias = true;

    /**
     * Sets whether the getFontRenderContext methods should return FontRenderContext
     * objects which have anti-aliasing enabled.
     * @see #setFractionalMetrics
     */
    public void setAntialias(boolean b)
    {
        antialias = b;
    }

    /**
     * Turns fractional metrics off for the getFontRenderContext methods; the
     * argument is currently ignored.
     */
    public void setFractionalMetrics(boolean b)
    {
        b = false;
        fractionalMetrics = b;
    }

    /**
     * Returns a new context with an identity transform that keeps frc's anti-aliasing and
     * fractional-metrics flags. Rows are therefore measured in untransformed units whatever scale
     * the Graphics2D uses. On a Mac fractional metrics are also turned off. Both layout building
     * and hit testing pass their context through here, which keeps their measurements consistent
     * with each other.
     */
    protected static FontRenderContext filterFRC(FontRenderContext frc)
    {
        frc = new FontRenderContext(new AffineTransform(), frc.isAntiAliased(), frc.usesFractionalMetrics());
        if (!OSTricks.usingMac)
        {
            return frc;
        }
        if (frc.usesFractionalMetrics())
        {
            return new FontRenderContext(frc.getTransform(), frc.isAntiAliased(), false);
        }
        return frc;
    }

    /**
     * Reports false on a Mac whatever fractionalMetrics holds, matching what filterFRC does there;
     * getFontRenderContext uses this value when it builds its cached context.
     */
    public boolean isFractionalMetricsOn()
    {
        if (OSTricks.usingMac)
        {
            return false;
        }
        return fractionalMetrics;
    }

    public boolean isAntialiasOn()
    {
        return antialias;
    }

    public abstract void setAttributedString(AttributedString attrString);

    /**
     * Fraction, from 0 to 1, of each row's spare width that justify adds. setJustification
     * enforces the range, and the layout code skips justification when the value is at or below
     * 0.0001.
     */
    protected float justification = 0;

    /**
     * Caret position, or one end of a range; -1 when there is no selection. setSelection stores
     * both ends in the order it is given them, so code that needs the smaller end takes Math.min
     * of both.
     */
    protected int selection1 = -1;

    /**
     * Other end of a range, or -1 when the selection is only a caret; setSelection turns an empty
     * range into -1 here.
     */
    protected int selection2 = -1;

    /**
     * Row origins from getLayoutPositions, held in one static buffer that every TextBox and the
     * static draw and getCaretShape methods share. Each call refills it, so a result is only valid
     * until the next call, and entries past the current row count keep stale values.
     */
    private static float[][] positions = null;

    /**
     * Index where the last single-click press landed; drag events select between it and the
     * current index.
     */
    private int clickedIndex;

    protected boolean editingMode = false;

    /**
     * Bounds given through setBounds; updateInsetBounds derives insetBounds from it and
     * textInsets.
     */
    private Rectangle2D outerBounds = new Rectangle2D.Float();

    /**
     * Area that the text is laid out, hit-tested and drawn in; every change to outerBounds or
     * textInsets made in this class recomputes it.
     */
    protected Rectangle2D insetBounds = new Rectangle2D.Float();

    /**
     * Two text boxes are equal when their outer bounds, justification and insets match; the text,
     * selection and editing state are not compared.
     */
    public boolean equals(Object obj)
    {
        if (!(obj instanceof TextBox))
        {
            return false;
        }
        else if (obj == this)
        {
            return true;
        }
        else
        {
            TextBox t = (TextBox) obj;
            if (!outerBounds.equals(t.outerBounds))
            {
                return false;
            }
            if (justification != t.justification)
            {
                return false;
            }
            if (!textInsets.equals(t.textInsets))
            {
                return false;
            }
            return true;
        }
    }

    /**
     * Anchor for Shift-extended selections. setSelection records selection1 here each time it
     * stores a plain caret (selection2 == -1), and range changes leave the anchor where it is.
     */
    private int lastSelectionIndex = -1;

    /**
     * Handles the arrow, Home and End keys and returns whether a repaint is needed. With a range
     * and no Shift, the range collapses to one of its ends. With no caret at all, editing starts.
     * Otherwise the moving end of the selection is found and moved by the key, and the result is
     * either extended from the anchor or stored as the new caret.
     */
    public boolean processSpecialKey(int keyCode, boolean isShiftDown)
    {
        // Without Shift, Left, Up and Home collapse a range to its start, and Right, Down and End
        // collapse it to its end; any other key leaves the range as it is and still returns true.
        if (!isShiftDown && selection1 != -1 && selection2 != -1)
        {
            if (keyCode == KeyEvent.VK_LEFT || keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_HOME)
            {
                setSelection(selection1, -1);
            }
            else if (keyCode == KeyEvent.VK_RIGHT || keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_END)
            {
                setSelection(selection2, -1);
            }
            return true;
        }
        if (selection1 == -1)
        {
            // setEditing(true) places a caret at the end of the text when none exists, so the
            // calls below replace that caret.
            setEditing(true);
            if (isShiftDown)
            {
                setSelection(0, getTextLength());
                return true;
            }
            else
            {
                if (keyCode == KeyEvent.VK_LEFT || keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_HOME)
                {
                    setSelection(0, -1);
                }
                else if (keyCode == KeyEvent.VK_RIGHT || keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_END)
                {
                    setSelection(getTextLength(), -1);
                }
                return false;
            }
        }

        // The moving end is selection2 when the range starts at the anchor, and selection1
        // otherwise. Example: with the anchor at 5, the range (5, 9) moves 9, while the range (2,
        // 5) moves 2.
        int currentCursorPosition = (selection1 == lastSelectionIndex && selection2 != -1) ? selection2 : selection1;
        // Stays -1 for any key code other than the six handled below, and that -1 is then passed
        // to setSelection.
        int newCursorPosition = -1;

        boolean needRepaint = false;
        if (keyCode == KeyEvent.VK_END)
        {
            newCursorPosition = getEndCursorPosition(currentCursorPosition);
        }
        else if (keyCode == KeyEvent.VK_HOME)
        {
            newCursorPosition = getHomeCursorPosition(currentCursorPosition);
        }
        else if (keyCode == KeyEvent.VK_LEFT)
        {
            // Left and Right step one character at a time, clamped to 0 and to the text length.
            newCursorPosition = Math.max(0, currentCursorPosition - 1);
        }
        else if (keyCode == KeyEvent.VK_RIGHT)
        {
            newCursorPosition = Math.min(getTextLength(), currentCursorPosition + 1);
        }
        else if (keyCode == KeyEvent.VK_UP)
        {
            newCursorPosition = getUpCursorPosition(currentCursorPosition);
        }
        else if (keyCode == KeyEvent.VK_DOWN)
        {
            newCursorPosition = getDownCursorPosition(currentCursorPosition);
        }

        // Example: with a caret at 5 (anchor 5), Shift+Left gives new position 4 and the selection
        // (4, 5). The anchor stays 5 because selection2 is no longer -1, so a second Shift+Left
        // starts from 4 and gives (3, 5).
        if (isShiftDown)
        {
            // Extend the selection from the anchor to the new position.
            setSelection(Math.min(lastSelectionIndex, newCursorPosition), Math.max(lastSelectionIndex, newCursorPosition));
            needRepaint = true;
        }
        else
        {
            // Moving a plain caret reports false; only collapsing a range is reported as needing a
            // repaint.
            needRepaint = selection2 != -1;
            setSelection(newCursorPosition, -1);
        }
        return needRepaint;
    }

    /**
     * Finds the caret's row by hit-testing the caret's own location and returns that row's start
     * plus its character count. Example: a row starting at 12 with 8 characters gives 20. Returns
     * 0 when no row is hit.
     */
    private int getEndCursorPosition(int currentPosition)
    {
        Point2D p = getCursorLocation(currentPosition);
        LayoutHitInfo startHit = getLayoutHit(p);
        if (startHit == null)
        {
            return 0;
        }
        else
        {
            return startHit.indexAtStartOfRow + startHit.layout.getCharacterCount();
        }
    }

    /**
     * Uses the same row lookup as getEndCursorPosition and returns the row's first index, or 0
     * when no row is hit.
     */
    private int getHomeCursorPosition(int currentPosition)
    {
        Point2D p = getCursorLocation(currentPosition);
        LayoutHitInfo startHit = getLayoutHit(p);
        if (startHit == null)
        {
            return 0;
        }
        else
        {
            return startHit.indexAtStartOfRow;
        }
    }

    /**
     * Probes points 2 units at a time below the caret's location, at the same x, until the hit
     * lands on a row with a different start or on the last row. It then takes that hit's index,
     * capped at the text length. A caret already on the last row moves to the end of the text.
     */
    private int getDownCursorPosition(int currentCursorPosition)
    {
        Point2D cursorLoc = getCursorLocation(currentCursorPosition);
        if (cursorLoc == null)
        {
            //  We can estimate the number of chars per row based
            //  on the rectangle and the current font.
            int chunk = getApproximateCharsPerRow(currentCursorPosition);
            String text = getText();
            int precedingLineFeed = Math.min(text.indexOf('\n', currentCursorPosition), text.indexOf('\r', currentCursorPosition));
            return Math.max(text.length() - 1, Math.min(precedingLineFeed, currentCursorPosition + chunk));
        }
        //
        int downCursorPosition;
        Point2D p = cursorLoc;
        LayoutHitInfo startHit = getLayoutHit(p);
        LayoutHitInfo nextHit;
        if (startHit != null && !startHit.isLastRow)
        {
            // cursorLoc is a new point from getCursorLocation, so moving it here changes no shared
            // state.
            p.setLocation(p.getX(), p.getY() + 2);
            nextHit = getLayoutHit(p);
            while (startHit.indexAtStartOfRow == nextHit.indexAtStartOfRow && !nextHit.isLastRow)
            {
                p.setLocation(p.getX(), p.getY() + 2);
                nextHit = getLayoutHit(p);
            }
            downCursorPosition = Math.min(getTextLength(), nextHit.index);
        }
        else
        {
            downCursorPosition = getTextLength();
        }
        return downCursorPosition;
    }

    protected abstract Font getFont(int characterIndex);

    /**
     * Estimates row capacity as the inset width divided by the width of "h" in the font at that
     * index, measured with an identity, anti-aliased, fractional-metrics context. The result is at
     * least 1. Example: a width of 200 and an "h" 8 units wide give 25.
     */
    private int getApproximateCharsPerRow(int characterIndex)
    {
        Font font = getFont(characterIndex);

        double characterWidth = font.getStringBounds("h", new FontRenderContext(new AffineTransform(), true, true)).getWidth();
        int i = (int) (insetBounds.getWidth() / characterWidth);
        i = Math.max(1, i);
        return i;
    }

    /**
     * Mirrors getDownCursorPosition, probing 2 units at a time above the caret's vertical centre
     * until the row start changes or a row starting at index 0 is reached. When the caret is
     * already on a row starting at 0, or no row is hit, the result is 0.
     */
    private int getUpCursorPosition(int currentCursorPosition)
    {
        Shape shape = getCaretShape(currentCursorPosition);
        if (shape == null)
        {
            //  We can estimate the number of chars per row based
            //  on the rectangle and the current font.
            int chunk = getApproximateCharsPerRow(currentCursorPosition);
            String text = getText();
            // The fallback moves back to the later of the previous line break and one row's worth
            // of characters. Example: caret 50, chunk 25 and a '\n' at 40 give 40; with no break,
            // lastIndexOf gives -1 and the result is 25.
            int precedingLineFeed = Math.max(text.lastIndexOf('\n', currentCursorPosition), text.lastIndexOf('\r', currentCursorPosition));
            return Math.max(0, Math.max(precedingLineFeed, currentCursorPosition - chunk));
        }
        Rectangle2D r = shape.getBounds();
        // The probe starts at the caret's left edge and vertical centre, the same point that
        // getCursorLocation builds.
        Point2D cursorLoc = new Point2D.Float((float) r.getX(), (float) (r.getY() + r.getHeight() / 2));
        int upCursorPosition;
        Point2D p = cursorLoc;
        LayoutHitInfo startHit = getLayoutHit(p);
        LayoutHitInfo nextHit;
        if (startHit != null && startHit.indexAtStartOfRow != 0)
        {
            p.setLocation(p.getX(), p.getY() - 2);
            nextHit = getLayoutHit(p);
            while (startHit.indexAtStartOfRow == nextHit.indexAtStartOfRow && nextHit.indexAtStartOfRow != 0)
            {
                p.setLocation(p.getX(), p.getY() - 2);
                nextHit = getLayoutHit(p);
            }
            upCursorPosition = Math.max(0, nextHit.index);
        }
        else
        {
            upCursorPosition = 0;
        }
        return upCursorPosition;
    }

    /**
     * Returns the left edge and vertical centre of the subclass's caret shape for that position,
     * or null when the subclass gives no shape.
     */
    private Point2D getCursorLocation(int currentCursorPosition)
    {
        Shape shape = getCaretShape(currentCursorPosition);
        if (shape == null)
        {
            return null;
        }
        Rectangle2D r = shape.getBounds();
        return new Point2D.Float((float) r.getX(), (float) r.getCenterY());
    }

    public abstract int getTextLength();

    public abstract String getText();

    /**
     * Stores a new selection and returns whether it changed. Both ends are clamped down to the
     * text length, while negative values are kept. An empty range becomes a plain caret, and a
     * plain caret also becomes the new Shift anchor. Example: with length 10, setSelection(12, 10)
     * clamps to (10, 10), becomes (10, -1) and sets the anchor to 10.
     */
    public boolean setSelection(int selection1, int selection2)
    {
        int l = getTextLength();
        if (selection1 > l)
        {
            selection1 = l;
        }
        if (selection2 > l)
        {
            selection2 = l;
        }
        //
        if (selection2 == selection1)
        {
            selection2 = -1;
        }
        //
        if (selection1 == this.selection1 && selection2 == this.selection2)
        {
            // An unchanged selection returns before the anchor update, so lastSelectionIndex keeps
            // its value.
            return false;
        }
        //
        if (selection2 == -1)
        {
            lastSelectionIndex = selection1;
        }
        this.selection1 = selection1;
        this.selection2 = selection2;
        //
        return true;
    }

    /**
     * Returns selection1, falls back to selection2 when only that is set, and returns -1 when
     * neither is set.
     */
    public int getSelectionStart()
    {
        if (selection1 == -1 && selection2 == -1)
        {
            return -1;
        }
        if (selection1 == -1)
        {
            return selection2;
        }
        return selection1;
    }

    /**
     * Returns selection2 only when both ends are set, so a plain caret reports -1.
     */
    public int getSelectionEnd()
    {
        if (selection1 == -1 && selection2 == -1)
        {
            return -1;
        }
        if (selection2 == -1)
        {
            return -1;
        }
        if (selection1 == -1)
        {
            return -1;
        }
        //
        return selection2;
    }

    /**
     * Returns the horizontal justification set for this TextBox.  The justification
     * is a value between 0 and 1.  If the justification is zero, lines are never
     * justified.  If the justification is one, lines are stretched to the full width
     * of the text box.
     * @return any value from zero (no justification) to one (full justification).
     */
    public float getJustification()
    {
        return justification;
    }

    /**
     * Sets the horizontal justification of this text.
     * @param f The value of the justification, from 0 (no justification) to
     * 1 (full justification), inclusive.  Values in between stretch each line
     * partway toward the full width.
     * @throws IllegalArgumentException If f is less than 0 or greater than 1.
     */
    public void setJustification(float f)
    {
        if (f < 0 || f > 1)
        {
            throw new IllegalArgumentException("The justification of a TextBox must be between 0 (not-justified) and 1 (fully-justified).  Illegal call to setJustification(" + f + ")");
        }
        justification = f;
    }

    /**
     * Uses the event's own point, so the event coordinates must be in the same space as
     * insetBounds.
     */
    public boolean handleMouseEvent(MouseEvent e)
    {
        return handleMouseEvent(e, e.getPoint());
    }

    /**
     * Converts the point to a text index, using 0 when no row is hit. A single press places a
     * caret and records it as the drag anchor, a multiple-click press selects a word or a row, and
     * a drag selects between the anchor and the current index. Returns true for presses and drags,
     * and false for other events.
     */
    public synchronized boolean handleMouseEvent(MouseEvent e, Point2D p)
    {
        LayoutHitInfo hit = getLayoutHit(p);
        int index = 0;
        if (hit != null)
        {
            index = hit.index;
        }
        //
        if (e.getID() == MouseEvent.MOUSE_PRESSED)
        {
            if (e.getClickCount() > 1)
            {
                // Works on a copy in which every character that is not a letter or digit becomes a
                // space, so a word is a run of letters and digits and punctuation counts as a gap.
                String s = getText();
                for (int i = 0; i < s.length(); i++)
                {
                    if (!Character.isLetterOrDigit(s.charAt(i)))
                    {
                        s = s.replace(s.charAt(i), ' ');
                    }
                }
                //
                if (hit == null)
                {
                    setSelection(0, -1);
                }
                else
                {
                    // Absolute index of the clicked character. It is clamped to the last
                    // character, and a hit before the row start (-1) becomes 0.
                    int i = hit.indexAtStartOfRow + hit.hit.getCharIndex();
                    if (i >= s.length())
                    {
                        i = s.length() - 1;
                    }
                    boolean lookForWhiteSpace = false;
                    int bound1 = i;
                    int bound2 = i;
                    if (i == -1)
                    {
                        i = 0;
                    }
                    // The clicked character decides the kind of run, word or gap, and the two
                    // scans below move bound1 left and bound2 right while the characters keep that
                    // kind. Example: in "foo, bar" a click on index 6 sees "foo  bar", finds
                    // bound1 = 5 and bound2 = 7, and selects (5, 8), the word "bar".
                    lookForWhiteSpace = Character.isWhitespace(s.charAt(i));
                    while (i >= 0 && Character.isWhitespace(s.charAt(i)) == lookForWhiteSpace)
                    {
                        bound1 = i;
                        i--;
                    }
                    //
                    i = hit.indexAtStartOfRow + hit.hit.getCharIndex();
                    if (i == -1)
                    {
                        i = 0;
                    }
                    while (i < s.length() && Character.isWhitespace(s.charAt(i)) == lookForWhiteSpace)
                    {
                        bound2 = i;
                        i++;
                    }
                    //
                    // If the word is already the selection, select
                    // the whole row instead.
                    if (Math.min(bound1, bound2 + 1) == Math.min(selection1, selection2) && Math.max(bound1, bound2 + 1) == Math.max(selection1, selection2))
                    {
                        // Continuing the example, a second multiple click on "bar" finds (5, 8)
                        // already selected and selects the row from its start through its last
                        // character instead.
                        bound1 = hit.indexAtStartOfRow;
                        bound2 = bound1 + hit.layout.getCharacterCount() - 1;
                    }
                    //
                    setSelection(bound1, bound2 + 1);
                }
            }
            else
            {
                // A plain press records the anchor for later drag events.
                clickedIndex = index;
                setSelection(clickedIndex, -1);
            }
            return true;
        }
        if (e.getID() == MouseEvent.MOUSE_DRAGGED)
        {
            // Dragging back onto the anchor gives min == max, which setSelection turns into a
            // caret.
            setSelection(Math.min(clickedIndex, index), Math.max(clickedIndex, index));
            return true;
        }
        return false;
    }

    public abstract AttributedString getAttributedString();

    public abstract LayoutHitInfo getLayoutHit(Point2D p);

    /**
     * Builds a caret rectangle for a hit on the whole text. Rows are laid out at the inset width,
     * the second LayoutHitInfo constructor finds the hit's row, getCaretInfo supplies the x
     * offset, and y adds each earlier row's advance, descent and leading to the top of
     * insetBounds. The rectangle is one unit wide, centred on that x, and as tall as the row's
     * advance; the alignment offsets from getLayoutPositions are not applied.
     */
    public Rectangle2D getTextLocation(TextHitInfo hit)
    {
        TextLine[] layouts = getLayouts(getFontRenderContext(), getAttributedString(), (float) insetBounds.getWidth(), IGNORE_SELECTION);
        LayoutHitInfo h = new LayoutHitInfo(hit, layouts, getText());
        float f[] = h.layout.getCaretInfo(h.hit);
        float y = (float) (insetBounds.getY() + h.layout.getAdvance());
        for (int a = 0; a < h.row; a++)
        {
            TextLine t = layouts[a];
            y += t.getAdvance() + t.getDescent() + t.getLeading();
        }

        float x = (float) (insetBounds.getX() + f[0]);
        return new Rectangle2D.Float(x - .5f, y - h.layout.getAdvance(), 1, h.layout.getAdvance());
    }

    /**
     * Returns the <code>TextHitInfo</code> corresponding to the point provided,
     * or null if no layout was hit.
     */
    public TextHitInfo getTextHitInfo(Point2D p)
    {
        LayoutHitInfo l = getLayoutHit(p);
        if (l == null)
        {
            return null;
        }
        // Turns the row-relative hit into a hit on the whole text. Example: a row starting at 30
        // with a hit on its character 4 gives character 34.
        return l.hit.getOffsetHit(l.indexAtStartOfRow);
    }

    /**
     * Last context built by getFontRenderContext, kept until its anti-aliasing or
     * fractional-metrics flag no longer matches the current settings.
     */
    FontRenderContext cachedContext = null;

    /**
     * Returns the cached identity-transform context, rebuilding it first when either flag has
     * changed since it was made.
     */
    public FontRenderContext getFontRenderContext()
    {
        if (cachedContext != null)
        {
            if (cachedContext.isAntiAliased() != isAntialiasOn())
            {
                cachedContext = null;
            }
            else if (cachedContext.usesFractionalMetrics() != isFractionalMetricsOn())
            {
                cachedContext = null;
            }
        }
        if (cachedContext == null)
        {
            cachedContext = new FontRenderContext(new AffineTransform(), isAntialiasOn(), isFractionalMetricsOn());
        }
        return cachedContext;
    }

    /**
     * Hit-tests a point against the rows as getLayoutPositions places them with the given
     * alignments. Rows are built from the filtered context at the inset width. A point inside a
     * row's band is tested relative to that row's top-left corner, and a miss maps to the start or
     * the end of the text.
     */
    public synchronized LayoutHitInfo getLayoutHit(Point2D p, float horizontalAlignment, float verticalAlignment, float verticalJustification)
    {
        FontRenderContext frc = filterFRC(getFontRenderContext());

        float x = (float) p.getX();
        float y = (float) p.getY();
        AttributedString string = getAttributedString();
        TextLine[] layouts = getLayouts(frc, string, (float) insetBounds.getWidth(), IGNORE_SELECTION);
        if (insetBounds.getWidth() < 0 || insetBounds.getHeight() < 0)
        {
            // For a negative inset size the result is offset 0, without any position checks.
            return new LayoutHitInfo(TextHitInfo.beforeOffset(0), layouts, string);
        }
        //
        positions = getLayoutPositions(layouts, insetBounds, horizontalAlignment, verticalAlignment, verticalJustification, positions);
        LayoutHitInfo hit = null;
        for (int a = 0; a < layouts.length; a++)
        {
            // A row's band runs strictly between its top and the point its ascent, descent and
            // leading below that. The loop doesn't stop at the first match, so where bands meet
            // the last one containing y wins. The point passed to hitTestChar is relative to the
            // row's top, not its baseline.
            if (y > positions[a][1] && y < positions[a][1] + layouts[a].getAscent() + layouts[a].getDescent() + layouts[a].getLeading())
            {
                hit = new LayoutHitInfo(hitTestChar(layouts[a], x - positions[a][0], y - positions[a][1]), layouts, a, string);
            }
        }

        if (hit == null)
        {
            // A miss above the first row goes to offset 0. Any other miss, including a point in a
            // gap added by vertical justification or one below the last row, goes to the end of
            // the text on the last row. With no rows the result stays null.
            if (layouts.length > 0 && y < positions[0][1])
            {
                hit = new LayoutHitInfo(TextHitInfo.beforeOffset(0), layouts, 0, string);
            }
            else if (layouts.length > 0)
            {
                hit = new LayoutHitInfo(TextHitInfo.afterOffset(getTextLength()), layouts, layouts.length - 1, string);
            }
        }
        return hit;
    }

    /**
     * Stores the top-left corner of each row inside bounds as list[a] = {x, top} and returns list.
     * All three factors must lie in [0, 1] and the bounds must have a non-negative size. list is
     * reused when it has at least as many entries as layouts, and replaced otherwise.
     */
    public static float[][] getLayoutPositions(TextLine[] layouts, Rectangle2D bounds, float horizontalAlignment, float verticalAlignment, float verticalJustification, float[][] list)
    {
        float width = (float) bounds.getWidth();
        float height = (float) bounds.getHeight();
        //
        if (width < 0)
        {
            throw new IllegalArgumentException("The width used to render DetailedTextLayout[]'s must be non-negative.  Attempt to use width=" + width + ".");
        }
        if (height < 0)
        {
            throw new IllegalArgumentException("The height used to render DetailedTextLayout[]'s must be non-negative.  Attempt to use height=" + height + ".");
        }
        //
        if (horizontalAlignment < 0 || horizontalAlignment > 1)
        {
            throw new IllegalArgumentException("The horizontal alignment of a text box must be between zero and one.  Illegal attempt to use " + horizontalAlignment + ".");
        }
        //
        if (verticalAlignment < 0 || verticalAlignment > 1)
        {
            throw new IllegalArgumentException("The vertical alignment of a text box must be between zero and one.  Illegal attempt to use " + verticalAlignment + ".");
        }
        //
        if (verticalJustification < 0 || verticalJustification > 1)
        {
            throw new IllegalArgumentException("The vertical justification of a text box must be between zero and one.  Illegal attempt to use " + verticalJustification + ".");
        }
        if (list == null || list.length < layouts.length)
        {
            list = new float[layouts.length][2];
        }
        // Sums the row heights, counting the leading between rows but not after the last row, and
        // stops as soon as the sum exceeds the height.
        boolean tooTall = false;
        float textHeight = 0;
        for (int a = 0; a < layouts.length; a++)
        {
            if (a == 0)
            {
                textHeight += layouts[a].getAscent() + layouts[a].getDescent();
            }
            else
            {
                textHeight += layouts[a - 1].getLeading() + layouts[a].getAscent() + layouts[a].getDescent();
            }
            if (textHeight > height)
            {
                tooTall = true;
                // Setting a past the end ends the loop early. textHeight then holds only a partial
                // sum, which goes unused because tooTall skips the block below.
                a = layouts.length;
            }
        }

        // Text taller than the bounds starts at the top edge with no extra leading, whatever
        // verticalAlignment is, and runs past the bottom.
        float y = (float) bounds.getY();
        float leadingOffset = 0;
        // Text that fits has its spare height split: verticalJustification spreads a share between
        // the rows as leadingOffset, and verticalAlignment positions the rest. Example: height 100
        // and two rows of ascent 10, descent 5 and leading 2 give textHeight 32 and extra 68. With
        // both factors at 0.5, leadingOffset is 34, textHeight becomes 66, and the first row
        // starts 17 below the top, leaving 17 below the second row.
        if (!tooTall)
        {
            // ADD LEADING
            float extra = height - textHeight;
            // With a single row this divides by zero in float arithmetic, giving infinity or NaN,
            // but leadingOffset then only feeds the y after the last row, which is never stored.
            leadingOffset = extra * verticalJustification / (layouts.length - 1);

            for (int a = 0; a < layouts.length - 1; a++)
            {
                textHeight += leadingOffset;
            }

            y += (height - textHeight) * verticalAlignment;
        }
        float anchorX = (float) bounds.getX();
        //
        for (int a = 0; a < layouts.length; a++)
        {
            TextLine currentLayout = layouts[a];
            float lineWidth = currentLayout.getVisibleAdvance();
            // Each row gets a share of its own spare width. Example: width 200, a row 150 wide and
            // alignment 0.5 put the row 25 right of the left edge. A row wider than the bounds
            // gets a negative share and starts left of the edge when the alignment is above 0.
            float x = (width - lineWidth) * horizontalAlignment + anchorX;
            list[a][0] = x;
            list[a][1] = y;
            y += currentLayout.getAscent();
            y += currentLayout.getLeading() + leadingOffset + currentLayout.getDescent();
        }
        return list;
    }

    public boolean isEditing()
    {
        return editingMode;
    }

    public void setDeleteTextWhenEditingBegins(boolean b)
    {
        deleteTextWhenEditingBegins = b;
    }

    public boolean isDeleteTextWhenEditingBegins()
    {
        return deleteTextWhenEditingBegins;
    }

    public abstract boolean delete();

    /**
     * Switches editing mode and returns whether the mode changed. Leaving editing clears the
     * selection. Entering it with deleteTextWhenEditingBegins set deletes all text once and leaves
     * a caret at 0; otherwise it makes sure a caret exists, placing it at the end of the text.
     */
    public boolean setEditing(boolean b)
    {
        boolean changed = (b != editingMode);
        editingMode = b;
        if (!b)
        {
            setSelection(-1, -1);
        }
        if (b)
        {
            if (deleteTextWhenEditingBegins)
            {
                // The whole text is selected before delete() is called, and the flag is cleared
                // afterwards so later calls keep the text.
                setSelection(0, getTextLength());
                delete();
                deleteTextWhenEditingBegins = false;
                setSelection(0, -1);
            }
        }
        if (editingMode && selection1 == -1)
        {
            setSelection(getTextLength(), -1);
        }
        return changed;
    }

    /**
     * Outside editing mode this reports no selection, even if the fields still hold values.
     */
    public int[] getSelection()
    {
        if (editingMode)
        {
            return new int[]
            { selection1, selection2 };
        }
        return new int[]
        { -1, -1 };
    }

    /**
     * Adjusts the inset between the bounds and the text.
     */
    public void setInsets(Insets i)
    {
        // The null check runs before any field changes, so a failed call leaves the insets as they
        // were.
        if (i == null)
        {
            throw new NullPointerException();
        }
        textInsets.left = i.left;
        textInsets.top = i.top;
        textInsets.right = i.right;
        textInsets.bottom = i.bottom;
        updateInsetBounds();
    }

    public void setBounds(double x, double y, double width, double height)
    {
        outerBounds.setFrame(x, y, width, height);
        updateInsetBounds();
    }

    public void setBounds(Rectangle2D bounds)
    {
        setBounds(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
    }

    /**
     * Returns a copy, so changes made to it can't bypass updateInsetBounds.
     */
    public Rectangle2D getBounds()
    {
        return (Rectangle2D) outerBounds.clone();
    }

    /**
     * Subtracts the insets from outerBounds. When the insets on one axis exceed the size, that
     * side collapses to zero at the outer centre. Example: outer x 0 and width 10 with insets of 8
     * on both sides give width -6, which is replaced by x 5 and width 0.
     */
    private void updateInsetBounds()
    {
        insetBounds.setFrame(outerBounds.getX() + textInsets.left, outerBounds.getY() + textInsets.top, outerBounds.getWidth() - textInsets.left - textInsets.right, outerBounds.getHeight() - textInsets.top - textInsets.bottom);
        if (insetBounds.getWidth() < 0)
        {
            insetBounds.setFrame(outerBounds.getCenterX(), insetBounds.getY(), 0, insetBounds.getHeight());
        }
        if (insetBounds.getHeight() < 0)
        {
            insetBounds.setFrame(insetBounds.getX(), outerBounds.getCenterY(), insetBounds.getWidth(), 0);
        }
    }

    public Insets getInsets()
    {
        return new Insets(textInsets.top, textInsets.left, textInsets.bottom, textInsets.right);
    }

    /**
     * Draws this box's text into its inset area and returns the bounds of the rows drawn, or null
     * when that area has no size. The text goes through prepForDrawing and rows are built from g's
     * context with the requested selection handling. fontSize is only used for a caret drawn
     * outside any row, and the caret is passed only when editing and drawCursor are both true.
     */
    public Rectangle2D draw(Graphics2D g, AttributedString string, float horizontalAlignment, float verticalJustification, float verticalAlignment, boolean drawCursor, float fontSize, int includeSelection)
    {
        if (insetBounds.getWidth() <= 0 || insetBounds.getHeight() <= 0)
        {
            return null;
        }
        //
        AttributedString preppedString = prepForDrawing(string);
        TextLine[] t = getLayouts(g, preppedString, (float) insetBounds.getWidth(), includeSelection);
        // A size below 4 is replaced by the first character's size, taken from TextAttribute.SIZE
        // or else from its Font, and then by 18 if it is still below 4.
        if (fontSize < 4f)
        {
            AttributedCharacterIterator aci = preppedString.getIterator();
            Map map = aci.getAttributes();
            Number number = (Number) map.get(TextAttribute.SIZE);
            if (number != null)
            {
                fontSize = number.floatValue();
            }
            else
            {
                Font font = (Font) map.get(TextAttribute.FONT);
                if (font != null)
                {
                    fontSize = font.getSize2D();
                }
            }
            if (fontSize < 4f)
            {
                fontSize = 18f;
            }
        }
        //
        if (editingMode)
        {
            if (drawCursor)
            {
                return draw(g, t, (float) insetBounds.getX(), (float) insetBounds.getY(), (float) insetBounds.getWidth(), (float) insetBounds.getHeight(), horizontalAlignment, verticalJustification, verticalAlignment, selection1, selection2, preppedString, fontSize, isClipping());
            }
            else
            {
                return draw(g, t, (float) insetBounds.getX(), (float) insetBounds.getY(), (float) insetBounds.getWidth(), (float) insetBounds.getHeight(), horizontalAlignment, verticalJustification, verticalAlignment, -1, -1, preppedString, fontSize, isClipping());
            }
        }
        else
        {
            return draw(g, t, (float) insetBounds.getX(), (float) insetBounds.getY(), (float) insetBounds.getWidth(), (float) insetBounds.getHeight(), horizontalAlignment, verticalJustification, verticalAlignment, -1, -1, preppedString, fontSize, isClipping());
        }
    }

    /**
     * Builds a new string whose characters pass through FontUtilities.shiftChar wherever the
     * character has a Font attribute, then copies the attribute runs onto it; the input string is
     * only read.
     */
    protected AttributedString prepForDrawing(AttributedString string)
    {
        // Copy the text with each character shifted for its font,
        // then copy the attribute runs over.
        AttributedCharacterIterator aci = string.getIterator();
        StringBuffer sb = new StringBuffer(aci.getEndIndex());
        // For an empty string, first() returns CharacterIterator.DONE, which is still appended, so
        // the copy holds one character; Paragraph.createLayouts does not report errors for such a
        // one-character paragraph.
        char c = aci.first();
        Map map = aci.getAttributes();
        Font font = (Font) map.get(TextAttribute.FONT);
        if (font != null)
        {
            c = FontUtilities.shiftChar(font, c);
        }
        sb.append(c);

        for (int i = 1; i < aci.getEndIndex(); i++)
        {
            c = aci.next();

            map = aci.getAttributes();
            font = (Font) map.get(TextAttribute.FONT);
            if (font != null)
            {
                c = FontUtilities.shiftChar(font, c);
            }
            sb.append(c);
        }

        AttributedString nas = new AttributedString(sb.toString());
        aci = string.getIterator();
        // The loop steps one character at a time, so each run's attributes are added once for
        // every character in the run; the repeats set the same values.
        while (aci.getIndex() < aci.getEndIndex())
        {
            c = aci.current();
            //
            Map attrib = aci.getAttributes();
            int start = aci.getRunStart();
            int end = aci.getRunLimit();
            nas.addAttributes(attrib, start, end);
            aci.next();
        }

        return nas;
    }

    boolean isClipping = false;

    public boolean isClipping()
    {
        return isClipping;
    }

    public void setClipping(boolean b)
    {
        isClipping = b;
    }

    /**
     * Caret width in device pixels, read from the roaming preferences.
     */
    private static final float DEFAULT_CARET_WIDTH = PreferenceManager.roaming == null ? 2 : PreferenceManager.roaming.getFloat("caret.width", 2);

    /**
     * True only when the "caret.xor" preference is "always", ignoring case; carets are then drawn
     * with XOR over the text.
     */
    private static final boolean useXOR = PreferenceManager.roaming == null ? false : PreferenceManager.roaming.getString("caret.xor", "sometimes").toLowerCase().equals("always");

    /**
     * True when the preference is "sometimes", which is its default, or when there are no roaming
     * preferences. The caret colour then follows KEY_TEXT_BACKGROUND when that hint is set, and
     * XOR is used otherwise. Any other preference value turns both flags off, and the caret is
     * drawn as a white line and a black line side by side.
     */
    private static final boolean useBackgroundKey = PreferenceManager.roaming == null ? true : PreferenceManager.roaming.getString("caret.xor", "sometimes").toLowerCase().equals("sometimes");

    /**
     * Highlight colours, shared by all instances. They are filled from SystemColor the first time
     * a range is highlighted while the background is still null, and a value assigned before that
     * is used as it is.
     */
    public static Color selectionBackground;

    public static Color selectionForeground;

    /**
     * Selection modes for getLayouts, which strips the selection only for HIDE_SELECTION;
     * IGNORE_SELECTION and INCLUDE_SELECTION both keep the highlight while editing.
     */
    public static final int IGNORE_SELECTION = 0;

    public static final int HIDE_SELECTION = 1;

    public static final int INCLUDE_SELECTION = 2;

    /**
     * Paints rows inside a rectangle, drawing a caret at selection1 when there is no range, and
     * returns the union of the rows' area; it returns an empty rectangle at the rounded origin
     * when the width or height is 0. Rows are walked top to bottom while textIndex tracks each
     * row's start in the plain text and selection1 is reduced by the characters passed, so the
     * caret is drawn in the first row whose length covers the remaining offset.
     */
    public static Rectangle2D draw(Graphics2D g, TextLine[] layouts, float x, float y, float width, float height, float horizontalAlignment, float verticalJustification, float verticalAlignment, int selection1, int selection2, Object originalString, float fontHeight, boolean useClipping)
    {
        if (height == 0 || width == 0)
        {
            return new Rectangle((int) (x + .5), (int) (y + .5), 0, 0);
        }

        Shape oldClip = g.getClip();
        Rectangle imposedBounds = null;
        if (oldClip == null)
        {
            imposedBounds = new Rectangle2D.Float(x, y, width, height).getBounds();
        }
        else
        {
            // Bounds of the existing clip, or of the text area when there is no clip; the per-row
            // drawing test uses it.
            imposedBounds = oldClip.getBounds().getBounds();
        }

        Rectangle2D theBounds = new Rectangle2D.Float(x, y, width, height);
        //

        positions = getLayoutPositions(layouts, theBounds, horizontalAlignment, verticalAlignment, verticalJustification, positions);
        // The widened frame is set after the positions are computed, so on Windows it shifts only
        // the x of the fallback caret.
        if (OSTricks.usingWindows)
        {
            theBounds.setFrame(x - 1, y, width + 1, height);
        }
        String text = null;
        int textIndex = 0;
        // The plain text is needed to account for line breaks that
        // are not part of any layout while locating the caret.
        if (selection1 != -1)
        {
            text = MiscAWT.getString(originalString);
        }
        float lineX = x;
        float lineY = y;
        //
        Rectangle2D totalBounds = null;
        Rectangle2D layoutBounds = new Rectangle2D.Float();

        // A caret is drawn only for an empty range; a real range is shown by the highlight alone.
        boolean canDrawCaret = (selection2 == -1 || selection2 == selection1);
        //
        if (layouts.length == 0)
        {
            if (selection1 == 0 && canDrawCaret)
            {
                // With no rows, a caret at 0 is placed from the alignments. Example: width 104 and
                // alignment 0.5 give x = left + 2.5 + 50. Height 100, fontHeight 20 and vertical
                // alignment 0.5 give a baseline 60 below the top, so the caret spans from 40 to 60
                // below the top.
                lineX = (float) (theBounds.getX() + 2.5 + horizontalAlignment * (theBounds.getWidth() - 4));
                lineY = (float) (theBounds.getY() + fontHeight + (theBounds.getHeight() - fontHeight) * verticalAlignment);
                //
                float caretWidth = getCaretWidth(g, DEFAULT_CARET_WIDTH);
                g.setStroke(new BasicStroke(caretWidth));
                // previewHints apply only while the caret line is drawn, and the saved hints are
                // put back afterwards.
                RenderingHints oldHints = g.getRenderingHints();
                Color background = (Color) oldHints.get(KEY_TEXT_BACKGROUND);
                g.setRenderingHints(ImageUtilities.previewHints);
                if (useBackgroundKey && (background != null))
                {
                    // Pick a caret colour that contrasts with the background.
                    float brightness = getBrightness(background);
                    // Brightness is the HSB value, the largest of the red, green and blue
                    // components divided by 255. A dark background such as (30, 30, 80) gives
                    // about 0.31 and therefore a white caret.
                    if (brightness < 0.5)
                    {
                        g.setColor(Color.white);
                    }
                    else
                    {
                        g.setColor(Color.black);
                    }
                    //
                    g.drawLine((int) lineX, (int) (lineY - fontHeight), (int) lineX, (int) lineY);
                }
                else if (useXOR || useBackgroundKey)
                { // Use XOR.
                    Composite oldComposite = g.getComposite();
                    g.setXORMode(Color.white);
                    g.setColor(Color.black);
                    // 
                    g.drawLine((int) lineX, (int) (lineY - fontHeight), (int) lineX, (int) lineY);
                    //
                    g.setComposite(oldComposite);
                    g.setPaintMode();
                }
                else
                { // No background key or XOR: draw a white and a black line side by side
                    // The three translations add up to zero. With a caret width of 2, the white
                    // line is drawn 1 unit left of lineX and the black one 1 unit right of it.
                    g.translate(-caretWidth / 2, 0);
                    g.setColor(Color.white);
                    g.drawLine((int) lineX, (int) (lineY - fontHeight), (int) lineX, (int) lineY);
                    //
                    g.translate(caretWidth, 0);
                    g.setColor(Color.black);
                    g.drawLine((int) lineX, (int) (lineY - fontHeight), (int) lineX, (int) lineY);
                    //
                    g.translate(-caretWidth / 2, 0);
                }
                g.setRenderingHints(oldHints);
            }
        }
        else
        {
            boolean drawnYet = false;
            for (int a = 0; a < layouts.length; a++)
            {
                TextLine currentLayout = layouts[a];
                // At this point lineY still holds the previous row's end, or the top of the bounds
                // for the first row. totalBounds and layoutBounds are taken from that point before
                // lineY moves to this row's baseline.
                lineX = positions[a][0];
                if (totalBounds == null)
                {
                    totalBounds = new Rectangle2D.Float(lineX, lineY, 0, 0);
                }
                else
                {
                    totalBounds.add(lineX, lineY);
                }
                float lineWidth = currentLayout.getVisibleAdvance();
                float ascent = currentLayout.getAscent();
                float descent = currentLayout.getDescent();
                layoutBounds.setFrame(lineX, lineY, lineWidth, ascent + descent);
                lineY = positions[a][1] + ascent;
                boolean drawCaret;

                if (drawnYet)
                {
                    drawCaret = false;
                }
                else
                {

                    // selection1 has been reduced by every earlier row, so it is now relative to
                    // this row's start and must lie in 0..row length for the caret to be drawn
                    // here.
                    drawCaret = (text != null && selection1 >= 0 && canDrawCaret && selection1 <= currentLayout.getCharacterCount());
                    if (drawCaret)
                    {
                        // A row whose first text character is a line break is the one-space
                        // placeholder made for an empty line. A caret after that space belongs to
                        // the next row, so it is not drawn here.
                        char c = text.charAt(textIndex);
                        boolean b = (c == '\r' || c == '\n' || c == '\r');
                        if (selection1 == currentLayout.getCharacterCount() && b)
                        {
                            drawCaret = false;
                        }
                    }

                    // Only one caret is ever drawn.  This safeguards against
                    // the rare case where two lines have the same character index,
                    // and against the case where the caret is at the end of
                    // the final line.
                    if (drawCaret)
                    {
                        drawnYet = true;
                    }
                }
                // A non-XOR caret is drawn before the glyphs, so the text paints over it.
                if (drawCaret && !useXOR)
                {
                    drawCaret(g, lineX, lineY, currentLayout, selection1);
                }
                // hitClip is asked about imposedBounds itself, which is the clip's own box or the
                // text area, so a row is skipped only when that rectangle misses the current clip;
                // rows of zero visible width are drawn regardless.
                if (imposedBounds == null || layoutBounds.getWidth() == 0 || g.hitClip(imposedBounds.x, imposedBounds.y, imposedBounds.width, imposedBounds.height))
                {
                    currentLayout.draw(g, lineX, lineY);
                }
                // An XOR caret is drawn over the text.
                if (drawCaret && useXOR)
                {
                    drawCaret(g, lineX, lineY, currentLayout, selection1);
                }

                // Moves textIndex to the next row's start and reduces selection1 to match,
                // skipping one line break after the row. Example: "a\n\nb" gives the rows "a", the
                // placeholder " " and "b". After row "a", textIndex goes from 0 to 2 and a caret
                // at 3 becomes 1. After the placeholder, textIndex goes to 3 and the caret becomes
                // 0, so it is drawn at the start of "b".
                if (text != null && selection1 >= 0)
                {
                    int z = currentLayout.getCharacterCount();
                    char c = text.charAt(textIndex);
                    // A one-character row that starts on a line break is that break's placeholder,
                    // so it accounts for exactly one text character.
                    if (z == 1 && (c == '\n' || c == '\r' || c == '\r'))
                    {
                        textIndex++;
                        selection1--;
                    }
                    else
                    {
                        textIndex += z;
                        selection1 -= z;
                        if (textIndex < text.length())
                        {
                            c = text.charAt(textIndex);
                            if (c == '\n' || c == '\r' || c == '\r')
                            {
                                textIndex++;
                                selection1--;
                            }
                        }
                    }
                }

                totalBounds.add(lineX + lineWidth, lineY);
                // lineY moves to this row's top plus its height and leading, without the vertical
                // justification offset that positions includes.
                lineY = positions[a][1] + descent + ascent + currentLayout.getLeading();

                // Reaching the end of the text before the last row stops the walk.
                // ErrorManager.printOnce decides between printing the text and index and throwing
                // a RuntimeException, and returning the bounds drawn so far.
                if (text != null && layouts.length != 0 && textIndex >= text.length() && a != layouts.length - 1)
                {

                    boolean throwException = ErrorManager.printOnce("An error occurred calculating the caret position.");
                    if (throwException)
                    {
                        System.err.println("text=\"" + text + "\"");
                        System.err.println("textIndex=" + textIndex);
                        RuntimeException e2 = new RuntimeException();
                        throw e2;
                    }
                    return totalBounds;
                }
            }

            // A caret still at offset 0 after every row, as after a trailing line break, is drawn
            // one fontHeight below the last row's end. Example: in "ab\n" with the caret at 3, row
            // "ab" reduces it to 1 and the skipped break reduces it to 0, so it lands on the empty
            // line below.
            if (selection1 == 0 && !drawnYet && canDrawCaret)
            {
                lineX = (float) (theBounds.getX() + 2.5 + horizontalAlignment * (theBounds.getWidth() - 4));
                lineY += fontHeight;
                totalBounds.add(lineX, lineY);
                float caretWidth = getCaretWidth(g, DEFAULT_CARET_WIDTH);
                g.setStroke(new BasicStroke(caretWidth));
                //
                Color background = (Color) g.getRenderingHint(KEY_TEXT_BACKGROUND);
                //
                if (useBackgroundKey && (background != null))
                {
                    // Pick a caret colour that contrasts with the background.
                    float brightness = getBrightness(background);
                    if (brightness < 0.5)
                    {
                        g.setColor(Color.white);
                    }
                    else
                    {
                        g.setColor(Color.black);
                    }
                    //
                    g.drawLine((int) lineX, (int) (lineY - fontHeight), (int) lineX, (int) lineY);
                }
                else if (useXOR || useBackgroundKey)
                { // Use XOR.
                    Composite oldComposite = g.getComposite();
                    g.setXORMode(Color.white);
                    g.setColor(Color.black);
                    // 
                    g.drawLine((int) lineX, (int) (lineY - fontHeight), (int) lineX, (int) lineY);
                    //
                    g.setComposite(oldComposite);
                    g.setPaintMode();
                }
                else
                { // No background key or XOR: draw a white and a black line side by side
                    g.translate(-caretWidth / 2, 0);
                    g.setColor(Color.white);
                    g.drawLine((int) lineX, (int) (lineY - fontHeight), (int) lineX, (int) lineY);
                    //
                    g.translate(caretWidth, 0);
                    g.setColor(Color.black);
                    g.drawLine((int) lineX, (int) (lineY - fontHeight), (int) lineX, (int) lineY);
                    //
                    g.translate(-caretWidth / 2, 0);
                }
            }
        }
        g.setClip(oldClip);
        return totalBounds;
    }

    private static float getBrightness(Color c)
    {
        float f[] = new float[3];
        int r = c.getRed();
        int g = c.getGreen();
        int b = c.getBlue();
        Color.RGBtoHSB(r, g, b, f);
        return f[2];
    }

    /**
     * Finds the caret shape for an absolute caret index using the same row walk as the static
     * draw, translated to the row's baseline, without drawing anything. Returns null when no row
     * holds the caret and it is not at a trailing empty line, for example when caret is -1.
     */
    public static Shape getCaretShape(TextLine[] layouts, float x, float y, float width, float height, float horizontalAlignment, float verticalJustification, float verticalAlignment, int caret, Object originalString, float fontHeight)
    {
        if (height == 0 || width == 0)
        {
            // With no area, the result is a Line2D from the rounded origin to the point (0,
            // fontHeight).
            return new Line2D.Double((int) (x + .5), (int) (y + .5), 0, (double) fontHeight);
        }
        // A fontHeight below 1 falls back to 12 for the lines built below.
        if (fontHeight < 1)
        {
            fontHeight = 12;
        }

        Rectangle2D theBounds = new Rectangle2D.Float(x, y, width, height);
        //
        positions = getLayoutPositions(layouts, theBounds, horizontalAlignment, verticalAlignment, verticalJustification, positions);
        if (OSTricks.usingWindows)
        {
            theBounds.setFrame(x - 1, y, width + 1, height);
        }
        String text = null;
        int textIndex = 0;
        // The plain text is needed to account for line breaks that
        // are not part of any layout while locating the caret.
        if (caret != -1)
        {
            text = MiscAWT.getString(originalString);
        }
        float lineX = x;
        float lineY = y;
        //
        if (layouts.length == 0)
        {
            if (caret == 0)
            {
                // Same placement as the caret draw uses when there are no rows; the line spans
                // fontHeight above the computed baseline.
                lineX = (float) (theBounds.getX() + 2.5 + horizontalAlignment * (theBounds.getWidth() - 4));
                lineY = (float) (theBounds.getY() + fontHeight + (theBounds.getHeight() - fontHeight) * verticalAlignment);
                //
                return new Line2D.Float(lineX, lineY - fontHeight, lineX, lineY);
            }
        }
        else
        {
            boolean drawnYet = false;
            for (int a = 0; a < layouts.length; a++)
            {
                TextLine currentLayout = layouts[a];
                lineX = positions[a][0];
                //
                float ascent = currentLayout.getAscent();
                float descent = currentLayout.getDescent();
                lineY = positions[a][1] + ascent;
                boolean drawCaret;

                if (drawnYet)
                {
                    drawCaret = false;
                }
                else
                {

                    drawCaret = (text != null && caret >= 0 && caret <= currentLayout.getCharacterCount());
                    if (drawCaret)
                    {
                        char c = text.charAt(textIndex);
                        boolean b = (c == '\r' || c == '\n' || c == '\r');
                        if (caret == currentLayout.getCharacterCount() && b)
                        {
                            drawCaret = false;
                        }
                    }

                    // Only one caret is ever drawn.  This safeguards against
                    // the rare case where two lines have the same character index,
                    // and against the case where the caret is at the end of
                    // the final line.
                    if (drawCaret)
                    {
                        drawnYet = true;
                    }
                }
                if (drawCaret)
                {
                    // The row's caret is moved to the row's left edge and baseline, the same
                    // origin that draw passes to currentLayout.draw.
                    AffineTransform shift = new AffineTransform();
                    shift.translate(lineX, lineY);
                    Shape shape = getCaretShape(currentLayout, caret);
                    shape = shift.createTransformedShape(shape);
                    return shape;
                }

                if (text != null && caret >= 0)
                {
                    int z = currentLayout.getCharacterCount();
                    char c = text.charAt(textIndex);
                    if (z == 1 && (c == '\n' || c == '\r' || c == '\r'))
                    {
                        textIndex++;
                        caret--;
                    }
                    else
                    {
                        textIndex += z;
                        caret -= z;
                        if (textIndex < text.length())
                        {
                            c = text.charAt(textIndex);
                            if (c == '\n' || c == '\r' || c == '\r')
                            {
                                textIndex++;
                                caret--;
                            }
                        }
                    }
                }

                lineY = positions[a][1] + descent + ascent + currentLayout.getLeading();
            }

            // Unlike the fallback in draw, this line runs from fontHeight above the new baseline
            // to 14 units below it.
            if (caret == 0 && !drawnYet)
            {
                lineX = (float) (theBounds.getX() + 2.5 + horizontalAlignment * (theBounds.getWidth() - 4));
                lineY += fontHeight;
                //
                return new Line2D.Float(lineX, lineY - fontHeight, lineX, lineY + 14);
            }
        }
        //
        return null;
    }

    /**
     * Converts a width in device pixels into user space for the given
     * graphics context's transform.  Returns 0 if the transform is degenerate.
     */
    protected static float getCaretWidth(Graphics2D context, float visibleWidth)
    {
        AffineTransform t = context.getTransform();
        // Example: a uniform scale of 2 has determinant 4, so a caret 2 pixels wide is 1 unit wide
        // in user space. A negative determinant, as from a mirror, makes Math.sqrt return NaN.
        double d = Math.sqrt(t.getDeterminant());
        if (d == 0)
        {
            return 0f;
        }
        return (float) (visibleWidth / d);
    }

    public abstract void translate(double dx, double dy);

    /**
     * Paints the row's caret at the given row origin in the caret mode chosen by the preferences,
     * with a stroke of DEFAULT_CARET_WIDTH device pixels. The stroke, composite and rendering
     * hints are saved first and restored at the end; the colour is not restored.
     */
    public static void drawCaret(Graphics2D g, float xOffset, float yOffset, TextLine currentLayout, int layoutOffset)
    {
        RenderingHints oldHints = g.getRenderingHints();
        Color background = (Color) g.getRenderingHint(KEY_TEXT_BACKGROUND);
        g.setRenderingHints(ImageUtilities.previewHints);
        AffineTransform shift = new AffineTransform();
        shift.translate(xOffset, yOffset);
        float caretWidth = getCaretWidth(g, DEFAULT_CARET_WIDTH);
        Shape caret = getCaretShape(currentLayout, layoutOffset);
        caret = shift.createTransformedShape(caret);
        //
        Stroke oldStroke = g.getStroke();
        Composite oldComposite = g.getComposite();
        g.setStroke(new BasicStroke(caretWidth));
        //
        if (useBackgroundKey && (background != null))
        {
            // Pick a caret colour that contrasts with the background.
            float brightness = getBrightness(background);
            if (brightness < 0.5)
            {
                g.setColor(Color.white);
            }
            else
            {
                g.setColor(Color.black);
            }
            //
            g.draw(caret);
        }
        else if (useXOR || useBackgroundKey)
        { // Use XOR.
            g.setXORMode(Color.white);
            g.setColor(Color.black);
            // 
            g.draw(caret);
            //
            g.setPaintMode();
        }
        else
        { // No background key or XOR: draw a white and a black caret side by side
            g.translate(-caretWidth / 2, 0);
            g.setColor(Color.white);
            g.draw(caret);
            //
            g.translate(caretWidth, 0);
            g.setColor(Color.black);
            g.draw(caret);
            //
            g.translate(-caretWidth / 2, 0);
        }

        g.setStroke(oldStroke);
        g.setComposite(oldComposite);
        g.setRenderingHints(oldHints);
    }

    /**
     * Width of the widest row's visible advance plus the left and right insets.
     */
    public float getWidth(TextLine[] layouts)
    {
        float textWidth = 0;
        for (int a = 0; a < layouts.length; a++)
        {
            textWidth = Math.max(textWidth, layouts[a].getVisibleAdvance());
        }
        return textWidth + textInsets.left + textInsets.right;
    }

    /**
     * Sums each row's ascent, descent and leading plus the top and bottom insets, then drops the
     * last row's leading. Example: two rows of ascent 10, descent 4 and leading 2 with insets of 5
     * and 5 give 10 + 32 - 2 = 40.
     */
    public float getHeight(DetailedTextLayout[] layouts)
    {
        float textHeight = textInsets.top + textInsets.bottom;
        for (int a = 0; a < layouts.length; a++)
        {
            textHeight += layouts[a].getAscent() + layouts[a].getDescent() + layouts[a].getLeading();
        }
        //
        // The leading after the last row is not counted.
        if (layouts.length >= 1)
        {
            textHeight -= (layouts[layouts.length - 1].getLeading());
        }
        return textHeight;
    }

    public float getHeight(TextLine[] layouts)
    {
        float textHeight = textInsets.top + textInsets.bottom;
        for (int a = 0; a < layouts.length; a++)
        {
            textHeight += layouts[a].getAscent() + layouts[a].getDescent() + layouts[a].getLeading();
        }
        //
        // If the text ends with a line break, the empty last line has no
        // layout; add its height using the font of the final character.
        if (getText().endsWith("\n") || getText().endsWith("\r"))
        {
            AttributedString as = getAttributedString();
            AttributedCharacterIterator iter = as.getIterator();
            if (iter.getEndIndex() >= 1)
            {
                iter.setIndex(iter.getEndIndex() - 1);
                Map<AttributedCharacterIterator.Attribute, Object> attributes = iter.getAttributes();
                if (attributes.get(TextAttribute.FONT) instanceof Font)
                {
                    Font font = (Font) attributes.get(TextAttribute.FONT);
                    LineMetrics metrics = font.getLineMetrics("x", getFontRenderContext());
                    textHeight += metrics.getAscent() + metrics.getDescent() + metrics.getLeading();
                }
            }
        }
        //
        // The leading after the last row is not counted.
        if (layouts.length >= 1)
        {
            textHeight -= (layouts[layouts.length - 1].getLeading());
        }
        return textHeight;
    }

    public TextLine[] createLayouts(Graphics2D g, AttributedString attrString, float width, boolean includeSelection)
    {
        return createLayouts(g.getFontRenderContext(), attrString, width, includeSelection);
    }

    /**
     * Builds rows with no line or height limit. The selection is highlighted only while editing
     * and when includeSelection is true, and justification is applied afterwards.
     */
    public TextLine[] createLayouts(FontRenderContext frc, AttributedString attrString, float width, boolean includeSelection)
    {
        int s1 = selection1;
        int s2 = selection2;

        frc = filterFRC(frc);
        //

        if (!editingMode || !includeSelection)
        {
            s1 = -1;
            s2 = -1;
        }

        TextLine[] t = createLayouts(frc, attrString, width, Integer.MAX_VALUE, Float.MAX_VALUE, s1, s2);
        if (justification > .0001f)
        {
            t = justify(t, justification, width);
        }
        return t;
    }

    /**
     * One run of text between line breaks or bullet-type changes, with its bullet type and its
     * 1-based line number within that run; the number feeds the numbered prefix.
     */
    private static class Paragraph
    {
        final AttributedString string;

        final Object bulletType;

        final int lineNumber;

        /**
         * A null string becomes empty, a null bullet type becomes BULLET_TYPE_NONE, and a negative
         * number becomes 0.
         */
        public Paragraph(AttributedString s, Object bt, int n)
        {
            if (s == null)
            {
                s = new AttributedString("");
            }

            string = s;

            if (bt == null)
            {
                bt = BasicElement.BULLET_TYPE_NONE;
            }
            bulletType = bt;
            if (n < 0)
            {
                n = 0;
            }
            lineNumber = n;
        }

        public String toString()
        {
            // Any bullet type other than NONE and PLAIN is printed as "number".
            String s = bulletType.equals(BasicElement.BULLET_TYPE_NONE) ? "none" : bulletType.equals(BasicElement.BULLET_TYPE_PLAIN) ? "plain" : "number";
            return "Paragraph[ \"" + MiscAWT.getString(string) + "\" lineNumber = " + lineNumber + ", bullet = " + s + "]";
        }

        /**
         * Width reserved for a bullet prefix; rows of bulleted paragraphs wrap at the full width
         * minus 20.
         */
        protected float getOffset()
        {
            if (bulletType.equals(BasicElement.BULLET_TYPE_NONE))
            {
                return 0;
            }
            return 20f;
        }

        /**
         * Returns the first row's prefix: "n. " for numbered paragraphs, or a bullet character
         * followed by a space for any other type except NONE. Both are styled with the attributes
         * of the paragraph's first character.
         */
        protected AttributedString getPrefix()
        {
            if (bulletType.equals(BasicElement.BULLET_TYPE_NONE))
            {
                return null;
            }
            Map map = string.getIterator().getAttributes();
            if (bulletType.equals(BasicElement.BULLET_TYPE_NUMBER))
            {
                return new AttributedString(lineNumber + ". ", map);
            }
            return new AttributedString("\u2022 ", map);
        }

        /**
         * Wraps the paragraph with a LineBreakMeasurer and appends one TextLine per row to
         * destination, pairing the first row with the prefix. height is a primitive parameter, so
         * the caller's height does not grow: maxHeight limits each paragraph on its own, while
         * maxLineCount is compared with the size of the shared destination.
         */
        protected void createLayouts(Vector<TextLine> destination, FontRenderContext frc, float width, float height, float maxHeight, int maxLineCount)
        {
            AttributedString s = string;
            int endIndex = s.getIterator().getEndIndex();
            try
            {
                LineBreakMeasurer lbm = new LineBreakMeasurer(s.getIterator(), frc);
                int startingOffset = 0;
                boolean done = false;
                AttributedString prefix = getPrefix();
                while (!done)
                {
                    // Each step takes the text that fits in the available width; with
                    // requireNextWord false the measurer returns at least one more character, so
                    // the loop advances on every pass.
                    int k = lbm.nextOffset(width - getOffset(), Integer.MAX_VALUE, false);
                    AttributedString runline = new AttributedString(s.getIterator(), startingOffset, k);
                    DetailedTextLayout mainLayout = new DetailedTextLayout(runline, frc);
                    float lineHeight = mainLayout.getAscent() + mainLayout.getDescent() + mainLayout.getLeading();

                    // prefix.
                    if (prefix != null)
                    {
                        DetailedTextLayout prefixLayout = new DetailedTextLayout(prefix, frc);
                        destination.add(new TextLine(prefixLayout, mainLayout));
                        lineHeight = Math.max(lineHeight, prefixLayout.getAscent() + prefixLayout.getDescent() + prefixLayout.getLeading());
                        prefix = null; // only indent once
                    }
                    else
                    {
                        TextLine line = new TextLine(mainLayout);
                        destination.add(line);
                    }
                    height += lineHeight;
                    //
                    if (destination.size() == maxLineCount || height >= maxHeight)
                    {
                        done = true;
                    }
                    //
                    if (k >= endIndex)
                    {
                        done = true;
                    }
                    // The measurer continues from k, and the next row's string starts there.
                    lbm.setPosition(k);
                    startingOffset = k;
                }
            }
            catch (Exception e)
            {
                // A paragraph holding only the DONE character is not reported.
                if (endIndex != 1 || s.getIterator().first() != 65535)
                {
                    ErrorManager.printOnce(e);
                }
            }
        }
    }

    /**
     * Creates a TextLine array for the given content.
     * @param width If less than or equal to zero, no lines appear
     * (a zero-length array is returned).
     */
    public static TextLine[] createLayouts(FontRenderContext frc, AttributedString attrString, float width, int maxLineCount, float maxHeight, int selectionStart, int selectionEnd)
    {
        // The string is split into paragraphs at each line break and each change of BulletType,
        // each paragraph is wrapped into rows using the filtered context, and the rows of all
        // paragraphs are returned in order. Selection bounds below -1 are raised to -1.
        frc = filterFRC(frc);
        //
        selectionStart = Math.max(-1, selectionStart);
        selectionEnd = Math.max(-1, selectionEnd);

        // A non-empty range is highlighted on a copy. An end past the text length is printed, the
        // larger end is clamped to the length, and a stack trace is dumped.
        if (selectionStart != -1 && selectionEnd != -1 && selectionStart != selectionEnd)
        {
            try
            {
                // Copy so the highlight doesn't change the caller's string.
                attrString = new AttributedString(attrString.getIterator());
                //
                String at = MiscAWT.getString(attrString);
                if (Math.max(selectionStart, selectionEnd) > at.length())
                {
                    System.err.println("Error setting the selection: " + selectionStart + ", " + selectionEnd + ", " + at.length());
                    if (selectionStart > selectionEnd)
                    {
                        selectionStart = at.length();
                    }
                    else
                    {
                        selectionEnd = at.length();
                    }
                    Thread.dumpStack();
                }
                //
                if (selectionBackground == null)
                {
                    selectionBackground = SystemColor.textHighlight;
                    if (!OSTricks.usingMac)
                    {
                        // On Macs the selected text keeps its own colour.
                        selectionForeground = SystemColor.textHighlightText;
                    }
                }
                //
                if (selectionBackground != null)
                {
                    attrString.addAttribute(TextAttribute.BACKGROUND, selectionBackground, Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd));
                }
                if (selectionForeground != null)
                {
                    attrString.addAttribute(TextAttribute.FOREGROUND, selectionForeground, Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd));
                }
            }
            catch (IllegalArgumentException e)
            {
                System.err.println("IllegalArgumentException while trying to highlight [" + selectionStart + "," + selectionEnd + "].");
                throw e;
            }
            //
        }

        // Cut into paragraphs
        AttributedCharacterIterator aci = attrString.getIterator();
        // An empty string yields no rows before any paragraph work is done.
        if (aci.getEndIndex() == 0)
        {
            return new TextLine[0];
        }
        Vector paragraphs = new Vector();
        int startIndex = 0;
        // Stays null until the first character is read, so text that starts with a line break
        // gives a placeholder paragraph with a null bullet, which Paragraph turns into NONE.
        Object prevBulletType = null;
        // Counts lines within the current bullet run, starting at 1; it restarts at each bullet
        // change and feeds the numbered prefixes.
        int lineNumber = 1;

        // Characters read since the current paragraph began. Only its length and first character
        // are checked, to tell whether a paragraph has data and whether it starts on a line break.
        StringBuffer paragraph = new StringBuffer();

        while (aci.getIndex() < aci.getEndIndex())
        {
            char c = aci.current();
            Object currentBulletType = aci.getAttribute(BasicElement.BulletType);
            if (currentBulletType == null)
            {
                currentBulletType = BasicElement.BULLET_TYPE_NONE;
            }
            // If the bullet type changes, a new paragraph starts here.
            if (prevBulletType != null && !currentBulletType.equals(prevBulletType))
            {
                // Store the paragraph read so far, if it holds any data.
                int i = aci.getIndex(); // don't advance.
                // The text read so far is stored under the previous bullet type, starting one
                // character later when the buffer begins with a line break.
                int paragraphStart = startIndex;
                if (paragraph.length() > 0)
                {
                    char initialC = paragraph.charAt(0);
                    if (initialC == '\n' || initialC == '\r')
                    {
                        paragraphStart++;
                    }
                    if (paragraphStart != i && paragraphStart < i) // still data?
                    {
                        paragraphs.add(new Paragraph(new AttributedString(aci, paragraphStart, aci.getIndex()), prevBulletType, lineNumber));
                    }
                }
                aci.setIndex(i); // UNDO advance.
                // Skip a line break at the start of the new paragraph.
                if (c == '\n' || c == '\r')
                {
                    // A line break at the start of the new run is stepped over. The character
                    // after it goes into the buffer, and the aci.next() at the end of the loop
                    // moves past it.
                    aci.next();
                    i = aci.getIndex(); // don't advance.
                    aci.setIndex(i);
                    c = aci.current();
                }
                // Prepare to work on the next paragraph.
                startIndex = aci.getIndex();
                paragraph.delete(0, paragraph.length()); // clear
                lineNumber = 1;
                paragraph.append(c);
            }
            else if (c == '\n' || c == '\r')
            {
                int i = aci.getIndex(); // don't advance.
                // A break right at the paragraph start is an empty line. It becomes a one-space
                // paragraph carrying the break's attributes, so that line still gets a row.
                if (i == startIndex)
                {
                    // Make an empty paragraph
                    paragraphs.add(new Paragraph(new AttributedString(" ", aci.getAttributes()), prevBulletType, lineNumber));
                }
                else
                {
                    paragraphs.add(new Paragraph(new AttributedString(aci, startIndex, aci.getIndex()), prevBulletType, lineNumber));
                }
                // The index is restored after the AttributedString constructor has read from aci.
                aci.setIndex(i); // UNDO advance.
                startIndex = aci.getIndex() + 1;
                lineNumber++;
                paragraph.delete(0, paragraph.length());
            }
            else
            {
                paragraph.append(c);
            }
            // We always advance in one of these cases.
            aci.next();

            prevBulletType = currentBulletType;
        }
        //
        // Add whatever is left as the final paragraph.
        int paragraphStart = startIndex;
        // Whatever follows the last break or bullet change becomes the final paragraph, using the
        // same leading-break check as a bullet change.
        if (paragraph.length() > 0)
        {
            char initialC = paragraph.charAt(0);
            if (initialC == '\n' || initialC == '\r')
            {
                paragraphStart++;
            }

            // The loop has run the iterator to its end, so this is the end index.
            int i = aci.getIndex();
            if (paragraphStart != i && paragraphStart < i) // still data?
            {
                paragraphs.add(new Paragraph(new AttributedString(aci, paragraphStart, i), prevBulletType, lineNumber));
            }
        }
        Paragraph[] paragraphArray = (Paragraph[]) paragraphs.toArray(new Paragraph[paragraphs.size()]);
        //        
        Vector layouts = new Vector();
        // A width of zero or less produces no rows.
        if (width > 0)
        {
            float height = 0;
            // Every paragraph is passed a starting height of 0.
            for (int i = 0; i < paragraphArray.length; i++)
            {
                Paragraph p = paragraphArray[i];
                p.createLayouts(layouts, frc, width, height, maxHeight, maxLineCount);
            }
            //        
        }
        return (TextLine[]) layouts.toArray(new TextLine[layouts.size()]);
    }

    /**
     * Stretches each row narrower than totalWidth by the given fraction of its spare width.
     * Entries of t are replaced in place and the same array is returned, and wider rows are left
     * unchanged. Example: width 200, a row 150 wide and justification 0.4 give a row justified to
     * 170.
     */
    public static TextLine[] justify(TextLine[] t, float justification, float totalWidth)
    {
        if (justification < 0 || justification > 1)
        {
            throw new IllegalArgumentException("The justification property must be between zero (no justification) and one (full justification).  Illegal value: " + justification);
        }
        if (justification < .0001f)
        {
            return t;
        }
        //
        for (int a = 0; a < t.length; a++)
        {
            float lineWidth = t[a].getVisibleAdvance();
            float extra = totalWidth - lineWidth;
            if (extra > 0)
            {
                extra *= justification;
                lineWidth += extra;
                t[a] = t[a].getJustifiedLayout(lineWidth);
            }
        }
        return t;
    }

    public TextLine[] getLayouts(Graphics2D g, AttributedString attrString, float width, int includeSelection)
    {
        return getLayouts(g.getFontRenderContext(), attrString, width, includeSelection);
    }

    public TextLine[] getLayouts(FontRenderContext frc, AttributedString attrString, float width, int includeSelection)
    {
        // Limits layout to the inset height, with no limit on the line count.
        float maxHeight = (float) (insetBounds.getHeight());
        return getLayouts(frc, attrString, width, Integer.MAX_VALUE, maxHeight, includeSelection);
    }

    /**
     * Lays out this box's own string with its cached context at the inset size.
     */
    public TextLine[] getLayouts(int includeSelection)
    {
        return getLayouts(getFontRenderContext(), getAttributedString(), (float) insetBounds.getWidth(), Integer.MAX_VALUE, (float) insetBounds.getHeight(), includeSelection);
    }

    public abstract Shape getCaretShape(int caretPosition);

    public abstract Shape getCaretShape();

    /**
     * Gives the same point as getCursorLocation, but without a null check on the caret shape.
     */
    public Point2D getCaretLocation(int caretPosition)
    {
        Rectangle2D r = getCaretShape(caretPosition).getBounds();
        return new Point2D.Float((float) r.getX(), (float) (r.getY() + r.getHeight() / 2));
    }

    /**
     * Builds rows with the given limits. The selection highlight is dropped when not editing or
     * when includeSelection is HIDE_SELECTION, and justification is applied afterwards.
     */
    public TextLine[] getLayouts(FontRenderContext frc, AttributedString attrString, float width, int maxLineCount, float maxHeight, int includeSelection)
    {
        int s1 = selection1;
        int s2 = selection2;
        frc = filterFRC(frc);
        //
        if (!editingMode || includeSelection == HIDE_SELECTION)
        {
            s1 = -1;
            s2 = -1;
        }

        TextLine[] t = createLayouts(frc, attrString, width, maxLineCount, maxHeight, s1, s2);
        //
        if (justification > .0001f)
        {
            t = justify(t, justification, width);
        }
        return t;
    }

    /**
     * Describes which row and position in the text a hit falls on.
     */
    public static class LayoutHitInfo
    {
        /**
         * The row that was hit.
         */
        public final TextLine layout;

        /**
         * The hit relative to the start of the row.
         */
        public final TextHitInfo hit;

        /**
         * Whether the hit row is the last row.
         */
        public final boolean isLastRow;

        /**
         * The index of the hit row.
         */
        public final int row;

        /**
         * The index of the beginning of this row in the overall text.
         */
        public final int indexAtStartOfRow;

        /**
         * The index of the caret position in the overall text, obtained from the
         * hit's insertion index offset by indexAtStartOfRow.
         */
        public final int index;

        /**
         * Builds the hit for a known row. indexAtStartOfRow comes from adding each earlier row's
         * character count and stepping over the line break that ends it, and index adds the hit's
         * insertion index. Example: for "a\n\nb" and row 2, the walk skips the break after "a",
         * reaches the placeholder row at 2, finds 'b' next and sets indexAtStartOfRow to 3.
         */
        public LayoutHitInfo(TextHitInfo hit, TextLine[] rows, int row, Object originalString)
        {
            if (originalString == null)
            {
                throw new NullPointerException("Illegal attempt to construct a LayoutHitInfo object with no string context.");
            }
            layout = rows[row];
            this.hit = hit;
            this.row = row;
            this.isLastRow = row == rows.length - 1;
            int i = 0;
            String s = MiscAWT.getString(originalString);
            for (int a = 0; a < row; a++)
            {
                int prevIndex = i;
                i += rows[a].getCharacterCount();
                // Past the end of the text, index is the text length, and the row start is counted
                // back from it by that row's length.
                if (i >= s.length())
                {
                    index = s.length();
                    indexAtStartOfRow = s.length() - rows[a].getCharacterCount();
                    return;
                }
                char c = s.charAt(i);
                char prevChar = s.charAt(prevIndex);
                // A placeholder row's single character stands for a line break. When the next text
                // character is also a break, it starts the next placeholder row, so it is not
                // skipped. Example: in "a\n\n\nb" the row for the break at 2 is followed by the
                // break at 3, which starts the next placeholder row.
                if (prevIndex == i - 1 && (prevChar == '\n' || prevChar == '\r' || prevChar == '\r') && (c == '\n' || c == '\r' || c == '\r'))
                {
                    // do nothing; a row holding only a line break is
                    // followed by another line break
                    continue;
                }
                // Skip the line break that ends this row.
                if (c == '\n' || c == '\r' || c == '\r')
                {
                    i++;
                }
            }
            indexAtStartOfRow = i;
            i += hit.getInsertionIndex();
            // On a placeholder row the caret is at the row start, whatever the hit says.
            char startChar = s.charAt(indexAtStartOfRow);
            if (startChar == '\n' || startChar == '\r' || startChar == '\r')
            {
                i = indexAtStartOfRow;
            }
            index = i;
        }

        /**
         * Builds the hit from a hit on the whole text. Each row's length, plus one for a following
         * line break, is added until the total passes the hit's character index, and the hit is
         * shifted back by each passed row's span so it ends up relative to its own row. Example:
         * for "abc\ndef" and character 5, the first row spans 4, the hit becomes character 1 of
         * row 1, indexAtStartOfRow is 4, and index is 5 or 6 depending on the edge.
         */
        public LayoutHitInfo(TextHitInfo hit, TextLine[] rows, Object originalString)
        {
            if (originalString == null)
            {
                throw new NullPointerException("Illegal attempt to construct a LayoutHitInfo object with no string context.");
            }
            int i = 0;
            String s = MiscAWT.getString(originalString);
            boolean definedYet = false;
            int start = 0;
            int myRow = -1;
            for (int a = 0; a < rows.length; a++)
            {
                start = i;
                i += rows[a].getCharacterCount();
                char c;
                if (i < s.length())
                {
                    c = s.charAt(i);
                }
                else
                {
                    c = ' ';
                }
                if (c == '\n' || c == '\r')
                {
                    // The line break after a row counts as one more character in the text.
                    i++;
                }
                if (i > start + hit.getCharIndex() && !definedYet)
                {
                    definedYet = true;
                    myRow = a;
                    i = start;
                    break;
                }
                else if (!definedYet)
                {
                    // make the hit relative to the next row
                    hit = hit.getOffsetHit(start - i);
                }
            }
            // When no row is found, the last row is used and indexAtStartOfRow stays at the
            // position after all rows.
            if (!definedYet)
            {
                myRow = rows.length - 1;
            }
            this.hit = hit;
            row = myRow;
            this.isLastRow = row == rows.length - 1;
            layout = rows[myRow];
            indexAtStartOfRow = i;
            i += hit.getInsertionIndex();
            index = i;
        }
    }
}
