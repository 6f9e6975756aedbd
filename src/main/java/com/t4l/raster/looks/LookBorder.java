package com.t4l.raster.looks;

import com.sun.glf.goodies.GradientPaintExt;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.CircularGradientPaintExt;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.ShapeUtils;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Vector;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * This is the data-carrying object for Border-type look elements: an outline
 * path and a list of fills that are drawn as bands around the image.
 */

public class LookBorder extends LookElement {
    /**
     * Each border has one or more fill-objects that describe how it is to be
     * shaded. A fill is a paint (solid color, texture or gradient), a band
     * width and, for textures loaded from a link, the source URL.
     */

    public static class BorderFill {
        public Paint fill;

        /**
         * Band thickness in pixels; bands of width 0 or less are not saved.
         */
        public double width;

        /**
         * Set only for textures loaded from a link; when present, the link is saved instead of the
         * image.
         */
        public URL src;

        public BorderFill() {
            this(null, null, 0);
        }

        public BorderFill(Paint fill, double width) {
            this(fill, null, width);
        }

        public BorderFill(Paint fill, URL src, double width) {
            // A null paint is stored as black, so fill is null only if the public field is set
            // directly.
            this.fill = fill == null ? Color.black : fill;
            this.src = src;
            this.width = width;
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof BorderFill))
                return false;
            if (obj == this)
                return true;
            BorderFill rhs = (BorderFill) obj;
            // Width and source link take part in equality. Color paints compare by value.
            return new EqualsBuilder().append(
                    this.fill, rhs.fill).append(this.width, rhs.width).append(
                    this.src, rhs.src).isEquals();
        }

        public int hashCode() {
            return new HashCodeBuilder()
                    .append(this.fill).append(this.width).append(this.src)
                    .toHashCode();
        }

        public String toString() {
            return "BorderFill[ fill=" + fill + ", width=" + width + ", src="
                    + src + "]";
        }
    }

    /* =========================================================================== */
    /* ========== = static methods. ============================================== */
    /* =========================================================================== */
    private static GeneralPath clonePath(GeneralPath p) {
        if (p == null)
            return null;
        GeneralPath copy = new GeneralPath();
        // Appending without connecting keeps each subpath separate, so the copy has the same
        // outline and can change without affecting the border.
        copy.append(p, false);
        return copy;
    }

    private static Vector cloneVector(Vector v) {
        if (v == null)
            return v;
        // A shallow copy: the BorderFill objects are shared, so changing fields of a returned fill
        // changes this border too.
        Vector copy = new Vector();
        copy.addAll(v);
        return copy;
    }

    /* =========================================================================== */
    /* ========== = private instance variables. ================================== */
    /* =========================================================================== */

    // the list of fills, in order, that are used to fill each
    // border-band.
    private final Vector fills = new Vector();

    // the parent look for this border.
    final Look parent;

    // the outline of the border. It is scaled to the image bounds when
    // the border is applied.
    private GeneralPath path;

    // is this border currently displayed?
    private boolean active = false;

    public boolean isDefault() {
        // A border made by LookBorder(Look) is not default, because it holds a placeholder fill.
        return !active && fills.size() == 0
                && (path == null || MiscAWT.isEmpty(path));
    }

    /**
     * Allows a subclass to determine of the element should be invoked.
     *
     * @return true if this element should be applied.
     */
    public boolean isUsed(LookRenderingInfo info) {
        return isUsed();
    }

    // define whether bordering is required. There must be
    // at-least one fill-color to apply a border.
    public boolean isUsed() {
        // The path is not checked here; apply also returns early when it is null.
        if (!active)
            return false;
        return fills.size() > 0;
    }

    /**
     * Add a "fill" to the border. The fills are drawn as adjacent bands, the
     * first list-element being the outermost band.
     *
     * @param paint
     *            the fill-object to use in drawing the border.
     * @param width
     *            the number of pixels wide for the specified fill.
     */
    public void addFill(Paint paint, float width) {
        // No property-change event is fired here, unlike setFills. A null paint becomes black.
        BorderFill newFill = new BorderFill(paint, width);
        fills.add(newFill);
    }

    /**
     * Get the number of fills defined for this border.
     *
     * @return the number requested.
     */
    public int getFillCount() {
        return fills.size();
    }

    /**
     * Get the fill at the designated index. The outermost border-band has
     * index 0 and the innermost band has the highest integer index.
     *
     * @param index
     *            the fill position.
     * @return the BorderFill at the indicated index. An exception is thrown if
     *         the caller makes a request for a fill that is not present.
     */
    public BorderFill getFill(int index) {
        return (BorderFill) fills.get(index);
    }

    /**
     * Create a new instance of LookBorder using default parameters. The path
     * defaults to a unit square. The fill also defaults to a "width" of 0 and
     * a black, solid color. Because the "active" flag is not set, the border
     * will not be used in rendering.
     *
     * @param parent
     *            the parent Look object.
     */
    protected LookBorder(Look parent) {
        this.parent = parent;
        // A unit square; since apply fits the path's own bounds to the picture area, this default
        // borders the full rectangle.
        path = new GeneralPath();
        path.moveTo(0, 0);
        path.lineTo(1, 0);
        path.lineTo(1, 1);
        path.lineTo(0, 1);
        path.closePath();
        // Placeholder fill of width 0 with black paint; it adds nothing to the border width.
        fills.add(new BorderFill());
    }

    /**
     * Uses the supplied Look element <i>el </i> to create an instance of the
     * Border-layer data node.
     *
     * @param parent
     *            the container for the recipe.
     * @param el
     *            the element representing the look-data portion of a recipe.
     */
    protected LookBorder(Look parent, Element el) {
        this(parent);
        // Drops the placeholder fill added by the default constructor, so only fills read from the
        // element remain.
        fills.clear();
        // Only the exact text false disables the border; under DOM a missing attribute reads as
        // the empty string, so the border is then active.
        active = !"false".equals(el.getAttribute(KEY_BORDER_ACTIVE));

        // Descendants at any depth match and only the first border-path is read; without one the
        // unit square stays.
        NodeList nl = el.getElementsByTagName(NAME_BORDER_PATH);
        if (nl != null && nl.getLength() > 0) { // may be missing...
            Element e = (Element) nl.item(0);
            String content = e.getTextContent();
            path = content == null ? null : LookUtils.parsePath(content);
        }
        nl = el.getElementsByTagName(NAME_BORDER_FILL);
        if (nl != null && nl.getLength() > 0) { // may be missing for defaults.
            // Only the first border-fill element is read. Non-element children such as whitespace
            // text are skipped below.
            Element fill = (Element) nl.item(0);
            nl = fill.getChildNodes();
            if (nl != null && nl.getLength() > 0) {
                for (int iFills = 0; iFills < nl.getLength(); iFills++) {
                    Node node = nl.item(iFills);
                    if (!(node instanceof Element))
                        continue;
                    Element attribute = (Element) node;
                    String type = attribute.getAttribute(KEY_FILL_TYPE);
                    if (type == null)
                        type = VALUE_FILL_TYPE_SOLID;

                    String w = attribute.getAttribute(KEY_FILL_WIDTH);
                    if (w == null)
                        w = "0";
                    // A width that fails to parse becomes 0, and such a fill is dropped when fills
                    // are added below.
                    double width = 0.0;
                    try {
                        width = Double.parseDouble(w);
                    } catch (Throwable t) {
                        ErrorManager.println(t);
                        width = 0.0;
                    }

                    // Stays null for an unknown fill type or a failed parse, since the type checks
                    // below are separate ifs; BorderFill then paints black.
                    Paint paint = null;
                    URL url = null;

                    // (1.0) define a solid-color or texture paint.

                    if (type.equals(VALUE_FILL_TYPE_SOLID)) {
                        String c = attribute.getAttribute(KEY_BORDER_COLOR);
                        if (c != null && c.length() > 0) {
                            try {
                                paint = LookUtils.parseColor(c);
                            } catch (Throwable t) {
                                ErrorManager.println(t);
                                paint = null;
                            }
                        }
                    }

                    if (type.equals(VALUE_FILL_TYPE_TEXTURE)) {
                        String c = attribute.getAttribute(KEY_TEXTURE_IMAGE);
                        if (c != null && c.length() > 0) {
                            try {
                                BufferedImage image = LookUtils.parseImage(c);
                                paint = new CachingTexturePaint(image, null);
                            } catch (Throwable t) {
                                ErrorManager.println(t);
                                paint = null;
                            }
                        }
                        // The link is read after the embedded image, so when both are present the
                        // linked image wins.
                        c = attribute.getAttribute(KEY_XLINK);
                        if (c != null && c.length() > 0) {
                            try {
                                // The URL is kept even if loading it fails, in which case any
                                // embedded image remains the paint.
                                url = new URL(c);
                                BufferedImage image = ImageUtilities
                                        .createBufferedImage(url);
                                paint = new CachingTexturePaint(image, null);
                            } catch (Throwable t) {
                                ErrorManager.println(t);
                            }
                        }
                    }

                    // (2.0) define a gradient. This will either be a linear
                    // gradient or a circular gradient, depending on the
                    // "type" attribute.

                    if (type.equals(VALUE_FILL_TYPE_LINEAR_GRADIENT)
                            || type.equals(VALUE_FILL_TYPE_CIRCULAR_GRADIENT)) {
                        // Each element child is one gradient stop; the color and position arrays
                        // are sized by the stop count.
                        NodeList gl = attribute.getChildNodes();
                        Vector stops = new Vector();
                        for (int k = 0; k < gl.getLength(); k++)
                            if (gl.item(k) instanceof Element)
                                stops.add(gl.item(k));
                        Color gc[] = new Color[stops.size()];
                        Point2D gp[] = new Point2D[2];
                        try {
                            // Unparsable start and end points fall back to (0,0) and (10,10).
                            gp[0] = LookUtils.parsePoint(attribute
                                    .getAttribute(KEY_GRADIENT_POINT1));
                        } catch (Exception e) {
                            e.printStackTrace();
                            gp[0] = new Point2D.Float(0, 0);
                        };
                        try {
                            gp[1] = LookUtils.parsePoint(attribute
                                    .getAttribute(KEY_GRADIENT_POINT2));
                        } catch (Exception e) {
                            e.printStackTrace();
                            gp[1] = new Point2D.Float(10, 10);
                        };
                        float intervals[] = new float[gc.length];
                        for (int n = 0; n < stops.size(); n++) {
                            Element attrib = (Element) stops.get(n);
                            String c = attrib.getAttribute(KEY_GRADIENT_COLOR);
                            if (c != null && c.length() > 0) {
                                try {
                                    gc[n] = LookUtils.parseColor(c);
                                } catch (Exception e1) {
                                    ErrorManager.println(e1);
                                }
                            }
                            // A stop with no usable color becomes black; one with no usable
                            // position keeps 0, the default of a new float array.
                            if (gc[n] == null)
                                gc[n] = Color.black;
                            String s = attrib.getAttribute(KEY_GRADIENT_POSITION);
                            if (s != null && s.length() > 0) {
                                try {
                                    intervals[n] = Float.parseFloat(s);
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                        if (type.equals(VALUE_FILL_TYPE_LINEAR_GRADIENT)) {
                            paint = new GradientPaintExt(gp[0], gp[1],
                                    intervals, gc, true);
                        } else if (type
                                .equals(VALUE_FILL_TYPE_CIRCULAR_GRADIENT)) {
                            // The circular gradient takes colors before intervals, the reverse of
                            // the linear one.
                            paint = new CircularGradientPaintExt(gp[0], gp[1],
                                    gc, intervals);
                        }
                    }

                    // (3.0) create the BorderFill and insert it into the vector
                    // of fills for subsequent usage.

                    BorderFill f = new BorderFill(paint, url, width);
                    // Only bands with positive width are kept; a paint that failed to parse still
                    // arrives here as black.
                    if (f.width > 0 && f.fill != null) {
                        fills.add(f);
                    }
                } // process fill
            }
        }
    }

    /**
     * Copy fills, path and active flag from another border.
     *
     * @param b
     *            the border to copy.
     */
    public void assign(LookBorder b) {
        // Goes through the setters, so the parent's listeners hear of each change, and setActive
        // reports only a real change. The fill objects themselves are shared with b.
        setFills(b.getFills());
        setPath(b.getPath());
        setActive(b.isActive());
    }

    /**
     * Create a look DOM-Element representation of this look for persisting.
     *
     * @param dom
     *            the DOM used to build the element.
     * @return the look DOM element.
     */
    public Element createElement(Document dom) {
        Element border = dom.createElement(NAME_BORDER);
        // Written as true or false; on reading, only false disables the border.
        border.setAttribute(KEY_BORDER_ACTIVE, new Boolean(active).toString());

        // (1.0) the path definition...

        if (path != null) {
            Element p = dom.createElement(NAME_BORDER_PATH);
            Text v = dom.createTextNode(LookUtils.encodePath(path));
            p.appendChild(v);
            border.appendChild(p);
        }

        // (2.0) the fills. Fills with a width of 0 are not written.

        if (fills != null && fills.size() > 0) {
            Element f = dom.createElement(NAME_BORDER_FILL);
            for (int i = 0; i < fills.size(); i++) {
                Element fe = dom.createElement(NAME_ATTRIBUTE);
                BorderFill bf = (BorderFill) fills.get(i);
                // Fills of width 0 or less are left out and so vanish on reloading; an element is
                // created for them but never appended.
                if (bf.width > 0) {

                    // (2.1) color fill.

                    if (bf.fill instanceof Color) {
                        fe.setAttribute(KEY_FILL_TYPE,
                                VALUE_FILL_TYPE_SOLID);
                        fe.setAttribute(KEY_BORDER_COLOR, LookUtils
                                .encodeColor((Color) bf.fill));
                        fe.setAttribute(KEY_FILL_WIDTH, bf.width + "");
                    }

                    // (2.2) texture fill. Stores the source link if known,
                    // otherwise the encoded texture image.

                    else if (bf.fill instanceof CachingTexturePaint) {
                        fe.setAttribute(KEY_FILL_TYPE,
                                VALUE_FILL_TYPE_TEXTURE);
                        fe.setAttribute(KEY_FILL_WIDTH, bf.width + "");
                        // A linked texture saves only its link, so reloading fetches the image
                        // again.
                        if (bf.src != null)
                            fe.setAttribute(KEY_XLINK, bf.src.toString());
                        else {
                            BufferedImage bi = ((CachingTexturePaint) bf.fill)
                                    .getImage();
                            fe.setAttribute(KEY_TEXTURE_IMAGE, LookUtils
                                    .encodeImage(bi));
                        }
                    }

                    // (2.3) linear gradient fill. Store gradient data for
                    // future reference.

                    else if (bf.fill instanceof GradientPaintExt) {
                        fe.setAttribute(KEY_FILL_TYPE,
                                VALUE_FILL_TYPE_LINEAR_GRADIENT);
                        fe.setAttribute(KEY_FILL_WIDTH, bf.width + "");
                        GradientPaintExt p = (GradientPaintExt) bf.fill;
                        fe.setAttribute(KEY_GRADIENT_POINT1, LookUtils
                                .encodePoint(p.getStart()));
                        fe.setAttribute(KEY_GRADIENT_POINT2, LookUtils
                                .encodePoint(p.getEnd()));
                        Color vecColors[] = p.getColors();
                        float carray[] = p.getIntervals();
                        // Assumes getIntervals has at least as many entries as getColors; each
                        // pair becomes one nested stop.
                        for (int j = 0; j < vecColors.length; j++) {
                            Element gradientStop = dom
                                    .createElement(NAME_ATTRIBUTE);
                            gradientStop.setAttribute(KEY_GRADIENT_COLOR,
                                    LookUtils.encodeColor(p.getColors()[j]));
                            gradientStop.setAttribute(KEY_GRADIENT_POSITION,
                                    Float.toString(carray[j]));
                            fe.appendChild(gradientStop);
                        }
                    }

                    // (2.4) circular gradient fill. Store gradient data for
                    // future reference.

                    else if (bf.fill instanceof CircularGradientPaintExt) {
                        fe.setAttribute(KEY_FILL_TYPE,
                                VALUE_FILL_TYPE_CIRCULAR_GRADIENT);
                        fe.setAttribute(KEY_FILL_WIDTH, bf.width + "");
                        CircularGradientPaintExt p = (CircularGradientPaintExt) bf.fill;
                        fe.setAttribute(KEY_GRADIENT_POINT1, LookUtils
                                .encodePoint(p.getPoint1()));
                        fe.setAttribute(KEY_GRADIENT_POINT2, LookUtils
                                .encodePoint(p.getPoint2()));
                        Color vecColors[] = p.getColors();
                        float carray[] = p.getIntervals();
                        for (int j = 0; j < vecColors.length; j++) {
                            Element gradientStop = dom
                                    .createElement(NAME_ATTRIBUTE);
                            gradientStop.setAttribute(KEY_GRADIENT_COLOR,
                                    LookUtils.encodeColor(p.getColors()[j]));
                            gradientStop.setAttribute(KEY_GRADIENT_POSITION,
                                    Float.toString(carray[j]));
                            fe.appendChild(gradientStop);
                        }
                    }
                    // A paint of any other class gives an element with no type or width, which
                    // reading parses as width 0 and drops.
                    f.appendChild(fe);
                }
            }
            border.appendChild(f);
        }
        return border;
    }

    /**
     * Return a copy of the fill vector for this border.
     *
     * @return the fills.
     */
    public Vector getFills() {
        // Shallow copy; see cloneVector.
        return cloneVector(fills);
    }

    /**
     * Set whether a border should be active. Active borders are processed in
     * Look rendering.
     *
     * @param b
     *            the flag to set.
     */
    public void setActive(boolean b) {
        if (active == b)
            return;
        active = b;
        // The old value is the negation of the new one, since the early return above guarantees a
        // change.
        parent.firePropertyChangeListeners("border-active",
                new Boolean(!active), new Boolean(b));
    }

    /**
     * Determine whether rendering should consider the border definition.
     *
     * @return the active flag. When false, image rendering should not consider
     *         the border.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Access the outline definition of the border. Is used in conjunction with
     * the fills when constructing the final image.
     *
     * @return a copy of the outline.
     */
    public GeneralPath getPath() {
        // Null when the path is null; changes to the copy do not reach this border.
        return clonePath(path);
    }

    public void applyBounds(LookRenderingInfo info) {

        // an inactive border does not change the bounds...

        if (!active)
            return;

        // grow the bounds by the total border width on every side.

        double dw = 0;
        // The border grows the image by this sum on each side; fills of 5 and 3 give 8.
        for (int i = 0; i < fills.size(); i++) {
            dw += ((BorderFill) fills.get(i)).width;
        }

        Rectangle2D b = info.getImageBounds();
        // The corners sit at (dw, dw) inside the grown image and keep the old size, so a 100x80
        // image gets corners (8,8,100,80).
        info.setCorners(dw, dw, b.getWidth(), b.getHeight());

        Rectangle2D bounds = info.getImageBounds();
        // A zero-sized image cannot be bordered; this aborts with an unchecked exception.
        if (bounds.getWidth() == 0 || bounds.getHeight() == 0)
            throw new RuntimeException();

        // Bounds grow outward by dw on every side, so 100x80 becomes 116x96.
        info.setImageBounds(bounds.getX() - dw, bounds.getY() - dw, bounds
                .getWidth()
                + 2 * dw, bounds.getHeight() + 2 * dw);
        // A LookRendering is not resized here, because apply gives it an image of the grown size.
        // Other infos are sized by rounding to the nearest pixel.
        if (!(info instanceof LookRendering)) {
            info.setSize((int) (bounds.getWidth() + 2 * dw + .5), (int) (bounds
                    .getHeight()
                    + 2 * dw + .5));
        }
    }

    public void applyInverseBounds(LookRenderingInfo info) {

        // an inactive border does not change the bounds...

        if (!active)
            return;

        // shrink the bounds by the total border width on every side.

        double dw = 0;
        for (int i = 0; i < fills.size(); i++) {
            dw += ((BorderFill) fills.get(i)).width;
        }
        // The inset is capped so that about two pixels remain in each dimension; a width of 10
        // caps it at 4.
        dw = Math.min(dw, info.getWidth() / 2 - 1);
        dw = Math.min(dw, info.getHeight() / 2 - 1);
        // Reverses applyBounds: the corners move to the origin with the border removed, so 116x96
        // with fills summing to 8 becomes 100x80.
        info.setCorners(0, 0, info.getWidth() - 2 * dw, info.getHeight() - 2
                * dw);
        Rectangle2D bounds = info.getImageBounds();
        info.setImageBounds(bounds.getX() + dw, bounds.getY() + dw, bounds
                .getWidth()
                - 2 * dw, bounds.getHeight() - 2 * dw);

        if (!(info instanceof LookRendering)) {
            info.setSize((int) (bounds.getWidth() - 2 * dw + .5), (int) (bounds
                    .getHeight()
                    - 2 * dw + .5));
        }
    }

    /**
     * Modify the supplied image with this border specification. The image is
     * enlarged by the border width, everything outside the scaled path is
     * cleared, and each fill is painted into the band between two nested,
     * scaled copies of the path.
     *
     * @param rendering
     *            the image to process.
     */
    public void apply(LookRendering rendering)
    {

        // is the border effective in Look tranformations?

        if (!active)
            return;
        if (path == null)
            return;
        if (fills == null || fills.size() == 0)
            return;

        // (4.0) expand the image by the total width of the border. An image is
        // created and the old image is drawn into it at the correct offset.

        BufferedImage src = rendering.getImage(true);

        double totalWidth = 0;
        for (int i = 0; i < fills.size(); i++) {
            totalWidth += ((BorderFill) fills.get(i)).width;
        }
        // The sum of the band widths counts once per side, so it is doubled to give the growth in
        // each dimension; fills of 5 and 3 pixels give 16.
        totalWidth *= 2;
        Rectangle2D srcBounds = rendering.getCornerBounds2D();
        // The original corner rectangle grown by a full border on every side, still in old-image
        // coordinates; corners (0,0,100,80) with 16 give (-8,-8,116,96).
        Rectangle2D srcRelativeToImage = new Rectangle2D.Double(srcBounds
                .getX()
                - totalWidth / 2, srcBounds.getY() - totalWidth / 2, srcBounds
                .getWidth()
                + totalWidth, srcBounds.getHeight() + totalWidth);
        Rectangle2D pathBounds = MiscAWT.getBounds(path, null, null);

        // (6.1) one transformed path per band boundary: fills + 1 of them.

        GeneralPath edges[] = new GeneralPath[fills.size() + 1];
        Rectangle2D targetRect = new Rectangle2D.Double();

        // (6.2) create the destination image so that it contains the full
        // border.
        int newWidth = (int) (srcRelativeToImage.getWidth() + .5);
        int newHeight = (int) (srcRelativeToImage.getHeight() + .5);
        BufferedImage dst = ImageUtilities.checkoutImage(newWidth,
                newHeight, BufferedImage.TYPE_INT_ARGB, true);
        // The new image is installed before it is painted, so every later step draws straight into
        // the image the rendering now holds.
        rendering.setImage(dst, true);

        // (6.3) project the image into the newly sized target.

        Graphics2D g2 = dst.createGraphics();
        g2.setRenderingHints(ImageUtilities.qualityHints);
        // The negated origin of the grown rectangle is where the old image lands; in the example
        // it is drawn at (8,8) of a 116x96 image.
        g2.drawImage(src, (int) (-srcRelativeToImage.getX() + .5),
                (int) (-srcRelativeToImage.getY() + .5), null);
        g2.dispose();

        // (6.4) fix-up the rendering information to reflect the resize.

        Rectangle2D origImageBounds = rendering.getImageBounds();
        // The corners keep their old size and move in by one border width. The old image bounds
        // must be read before setImageBounds replaces them.
        rendering.setCorners(new Rectangle2D.Double(totalWidth / 2,
                totalWidth / 2, srcRelativeToImage.getWidth() - totalWidth,
                srcRelativeToImage.getHeight() - totalWidth));
        // The image bounds grow outward by the same amount, because the grown rectangle's origin
        // is negative; its origin is used here before the next line resets it.
        rendering.setImageBounds(new Rectangle2D.Double(srcRelativeToImage
                .getX()
                + origImageBounds.getX(), srcRelativeToImage.getY()
                + origImageBounds.getY(), dst.getWidth(), dst.getHeight()));
        // From here on all rectangles are in coordinates of the new image, whose origin is (0,0).
        srcRelativeToImage.setFrame(0, 0, srcRelativeToImage.getWidth(),
                srcRelativeToImage.getHeight());

        // (6.5) clear any data in the expanded
        // image outside the shape of the original image. This ensures
        // the border only contains data relative the shape of the master
        // image.

        Area clearedArea = new Area(new Rectangle(0, 0, dst
                .getWidth(), dst.getHeight()));
        // The inner rectangle equals the new corners, so the path is fitted to the original
        // picture area.
        targetRect.setRect(srcRelativeToImage.getX() + totalWidth / 2,
                srcRelativeToImage.getY() + totalWidth / 2, srcRelativeToImage
                        .getWidth()
                        - totalWidth, srcRelativeToImage.getHeight()
                        - totalWidth);

        // The transform is built from the path's own bounds, so the path's units do not matter;
        // the default unit square fits the whole rectangle.
        AffineTransform at = AffineTransformUtils.createTransform(
                pathBounds, targetRect);
        // Clearing runs before the bands are painted, so it removes only picture pixels outside
        // the path and leaves the bands intact.
        clearedArea.subtract(new Area(at.createTransformedShape(path)));
        Graphics2D g21 = dst.createGraphics();
        g21.setRenderingHints(ImageUtilities.qualityHints);
        g21.setComposite(AlphaComposite.Clear);
        g21.fill(clearedArea);
        g21.dispose();

        // (6.6) compute the edge masks...

        totalWidth = 0;
        // totalWidth is reused as the running inset on one side. Edge i is inset by the widths of
        // fills 0 to i-1, so widths 5 and 3 on 116x96 give rectangles (0,0,116,96), (5,5,106,86)
        // and (8,8,100,80).
        for (int i = 0; i < edges.length; i++) {
            targetRect.setRect(
                    srcRelativeToImage.getX() + totalWidth,
                    srcRelativeToImage.getY() + totalWidth,
                    srcRelativeToImage.getWidth() - totalWidth * 2,
                    srcRelativeToImage.getHeight() - totalWidth * 2);
            at = AffineTransformUtils.createTransform(pathBounds,
                    targetRect);
            edges[i] = new GeneralPath(at.createTransformedShape(path));

            // The last edge has no fill of its own; it is the innermost boundary, at the original
            // picture area.
            double w = i < fills.size() ? ((BorderFill) fills.get(i)).width
                    : 0;
            totalWidth += w;
        }

        // (6.7) paint the fills. Each fill covers the difference area
        // between two successive edges, using AlphaComposite.SrcOver.

        g21 = dst.createGraphics();
        g21.setRenderingHints(ImageUtilities.qualityHints);
        g21.setComposite(AlphaComposite.SrcOver);
        targetRect.setFrame(srcRelativeToImage); // the area that will be
                                                    // filled.
        for (int i = 0; i < edges.length - 1; i++) {
            g21.setComposite(AlphaComposite.SrcOver);

            // Band i uses fill i, so fill 0 is the outermost ring. The graphics has the identity
            // transform, so gradient points are taken in pixels of the new image.
            Paint fill = ((BorderFill) fills.get(i)).fill;
            g21.setPaint(fill);
            Area frame = new Area();
            frame.add(new Area(edges[i]));
            // Only the ring between this edge and the next is filled; the area inside the last
            // edge is never painted.
            frame.subtract(new Area(edges[i + 1]));
            g21.fill(frame);
        }
        g21.dispose();
    }

    /**
     * Replaces the internal vector of fills.
     */
    public void setFills(Vector v) {
        // v must hold only BorderFill objects, since apply, applyBounds and getFill cast each
        // element. The elements are copied into the existing vector, while the event reports v
        // itself as the new value.
        Object oldValue = cloneVector(fills);
        fills.clear();
        fills.addAll(v);
        parent.firePropertyChangeListeners("border-fill", oldValue, v);
    }

    /**
     * Replace the outline shape of the border.
     *
     * @param s
     *            the shape to set. A null shape leaves the outline empty.
     */
    public void setPath(Shape s) {
        Object oldValue = clonePath(path);
        // The path object is reused rather than replaced, so a null shape leaves an empty path,
        // not null. The event reports s itself as the new value.
        path.reset();
        if (s != null)
            path.append(s, false);
        parent.firePropertyChangeListeners("border-path", oldValue, s);
    }

    /**
     * Determine whether a border is equivalent to this layer.
     *
     * @param rhs
     *            the instance to compare against.
     * @return true if the specified rhs contains a border that has comparable
     *         data. Two inactive borders are always equivalent.
     */
    public boolean isEquivalentTo(LookBorder rhs) {
        // When this border is inactive, path and fills are ignored. Otherwise the fills must match
        // in order under BorderFill.equals.
        if (!this.active)
            return !rhs.active;
        return this.active == rhs.active
                && (this.path == null ? rhs.path == null : ShapeUtils
                .shapesEqual(this.path, rhs.path))
                && this.fills.equals(rhs.fills);
    }
}
