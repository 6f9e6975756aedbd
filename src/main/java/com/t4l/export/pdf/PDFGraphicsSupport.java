package com.t4l.export.pdf;

import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfGState;
import com.lowagie.text.pdf.PdfGraphics2D;
import com.t4l.html.Hyperlink;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/**
 * The link and transparency work that PDFExporter asks of PdfGraphics2D, done through the
 * served iText 2.1.7 API, which lacks createLink and getFillGState.
 */
public class PDFGraphicsSupport {

	/**
	 * Makes the outline a clickable area for the link set as the graphics'
	 * PdfGraphics2D.HyperLinkKey hint.
	 */
	public static void createLink(PdfGraphics2D g, Shape outline) {
		Object hint = g.getRenderingHint(PdfGraphics2D.HyperLinkKey.KEY_INSTANCE);
		// Without a Hyperlink hint no clickable area is made.
		if (!(hint instanceof Hyperlink))
			return;
		PdfAction action = createAction((Hyperlink) hint);
		// Link types with no PDF action, and URL, mail or file links without a target, get no
		// clickable area.
		if (action == null)
			return;
		// PdfGraphics2D draws with y growing down from the top of the page; annotations use
		// page coordinates with y growing up.
		Rectangle2D r = g.getTransform().createTransformedShape(outline).getBounds2D();
		PdfContentByte cb = g.getContent();
		// Flips y with the page height: on a page 800 high, a shape from y 100 to 150 becomes an
		// annotation from 650 to 700.
		float height = cb.getPdfDocument().getPageSize().getHeight();
		cb.setAction(action, (float) r.getMinX(), height - (float) r.getMaxY(), (float) r.getMaxX(),
				height - (float) r.getMinY());
	}

	static PdfAction createAction(Hyperlink link) {
		switch (link.getType()) {
		case Hyperlink.TYPE_NEXT:
			return new PdfAction(PdfAction.NEXTPAGE);
		case Hyperlink.TYPE_PREVIOUS:
			return new PdfAction(PdfAction.PREVPAGE);
		case Hyperlink.TYPE_FIRST:
			return new PdfAction(PdfAction.FIRSTPAGE);
		case Hyperlink.TYPE_LAST:
			return new PdfAction(PdfAction.LASTPAGE);
		case Hyperlink.TYPE_URL:
		case Hyperlink.TYPE_MAILTO:
		case Hyperlink.TYPE_FILE:
			return link.getObject() == null ? null : new PdfAction(link.getObject().toString());
		default:
			return null;
		}
	}

	/** A graphics state that fills with the given opacity, 0 to 255. */
	public static PdfGState getFillGState(int alpha) {
		PdfGState state = new PdfGState();
		// Maps 0–255 onto 0–1: alpha 255 is opaque, alpha 128 gives about 0.502.
		state.setFillOpacity(alpha / 255f);
		return state;
	}
}
