/*
 * Loads an SVG document with Batik, builds its graphics tree once, and paints that tree into ARGB
 * images on demand. Each constructor leads to initializeGvtTree, which parses with a factory that
 * patches single-digit version attributes. It then runs a transcoder pass only to get the root
 * graphics node. getImage sets a transform on that stored node before painting, so each call
 * replaces the transform left by the previous one.
 */
package com.t4l.svg;

import com.t4l.awt.AffineTransformUtils;
import com.t4l.image.ImageUtilities;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.ext.awt.RenderingHintsKeyExt;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.svg.SVGDocument;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class SVGRasterizer {

    /**
     * Root of the graphics tree; set during construction and reused by every getImage call.
     */
    GraphicsNode mpGvtTree;

    public SVGRasterizer(URL url)
    throws Exception {
        // This constructor closes the stream it opened, while the InputStream constructor leaves
        // closing to its caller.
        InputStream is = url.openStream();
        initializeGvtTree(is);
        is.close();
    }

    public SVGRasterizer(File file)
    throws Exception {
        this(file.toURL());
    }

    public SVGRasterizer(InputStream is)
    throws Exception {
        initializeGvtTree(is);
    }

    private void initializeGvtTree(InputStream stream)
    throws Exception {

        String vsParser = XMLResourceDescriptor.getXMLParserClassName();
        SAXSVGDocumentFactory vpFactory =
            new SAXSVGDocumentFactory(vsParser) {
                // According to SVG spec the version string is
                // <number>.<number> such as '1.0'.
                // Some files use just <number> such as '1'.
                // Here we simply append it with an extra '.0' to
                // make it compliant.
                public void startElement(
                    String uri,
                    String localName,
                    String rawName,
                    Attributes attributes)
                    throws SAXException {
                    AttributesImpl attr = new AttributesImpl(attributes);
                    int len = attr.getLength();
                    for (int i = 0; i < len; i++) {
                        String aname = attr.getQName(i);
                        int slen = aname.length();
                        if (slen >= 5 && aname.equals("version")) {
                            String ver = attr.getValue(i);
                            if (ver != null
                                && ver.length() == 1) {
                                ver = ver + ".0";
                                attr.setValue(i, ver);
                            }
                        }
                    }
                    // The patched copy is passed on because the Attributes interface has no
                    // setters.
                    super.startElement(uri, localName, rawName, attr);
                }
        };
        SVGDocument vpDocument = vpFactory.createSVGDocument(null, stream);

        // The transcode pass is run with no output target; the subclass exposes the root node that
        // the pass stores.
        SvgConcreteTranscoder concreteTranscoder = new SvgConcreteTranscoder();

        TranscoderInput vpInput
            = new TranscoderInput(vpDocument);

        // Actually do the transcoding.
        concreteTranscoder.transcode(vpInput, null);

        // Here we retrieve the transcoder's final root node.
        mpGvtTree = concreteTranscoder.getGraphicsNode();
    }

    public BufferedImage getImage() {
      return getImage(800,800);
    }
    
    /**
     * Only scales up. When the tree is smaller than both preferred sizes, it is enlarged to fit
     * them. Otherwise, or when a preferred size is not positive, it keeps its size and is shifted
     * so its top-left corner is at the origin. The image size comes from the resulting bounds,
     * truncated to int.
     */
    public BufferedImage getImage(int prefWidth, int prefHeight) {
        Rectangle2D bounds = mpGvtTree.getBounds();
        int w = (int)bounds.getWidth();
        int h = (int)bounds.getHeight();
        if(prefWidth > 0 && prefHeight > 0 && w < prefWidth && h < prefHeight) {
          // The scale is the largest that keeps the image within prefWidth and prefHeight. A
          // 200x100 image at 800x800 scales by 4 to 800x400.
          double scale = Math.min((double)prefWidth/w, (double)prefHeight/h);
          Rectangle2D target = new Rectangle2D.Double(0,0,w*scale,h*scale);
          AffineTransform at = AffineTransformUtils.createTransform(bounds, target);
          mpGvtTree.setTransform(at);
          bounds = target;
        } else {
          AffineTransform at = AffineTransform.getTranslateInstance(-bounds.getX(), -bounds.getY());
          mpGvtTree.setTransform(at);
        }
        BufferedImage bi = ImageUtilities.checkoutImage((int)bounds.getWidth(), (int)bounds.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
        Graphics2D g = bi.createGraphics();
        g.setRenderingHint(RenderingHintsKeyExt.KEY_TRANSCODING, RenderingHintsKeyExt.VALUE_TRANSCODING_PRINTING);
        g.addRenderingHints(ImageUtilities.qualityHints);
        mpGvtTree.paint(g);
        g.dispose();
        return bi;
    }

    /**
     * Exists to reach the protected root field of the abstract transcoder.
     */
    public class SvgConcreteTranscoder
        extends SVGAbstractTranscoder {
        public GraphicsNode getGraphicsNode() {
            return root;
        }
    }
}
