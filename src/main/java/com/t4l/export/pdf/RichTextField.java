package com.t4l.export.pdf;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfFormField;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.TextField;

import java.io.IOException;

/**
 * A text field that also carries its text as rich text (XHTML), which iText 2.1.7's TextField
 * cannot: the form field gets the rich text flag and an /RV entry.
 */
public class RichTextField extends TextField {
	/**
	 * Bit 26 of a text field's flags (1 << 25), which the PDF format defines as the rich text
	 * flag.
	 */
	private static final int FF_RICHTEXT = 1 << 25;
	private String richText;

	public RichTextField(PdfWriter writer, Rectangle box, String fieldName) {
		super(writer, box, fieldName);
	}

	public void setRichText(String richText) {
		this.richText = richText;
	}

	public PdfFormField getTextField() throws IOException, DocumentException {
		PdfFormField field = super.getTextField();
		// Without rich text the field is just what TextField builds.
		if (richText != null) {
			// iText ORs this into the flags TextField already set, so those are kept.
			field.setFieldFlags(FF_RICHTEXT);
			field.put(PdfName.RV, new PdfString(richText, PdfString.TEXT_UNICODE));
		}
		return field;
	}
}
