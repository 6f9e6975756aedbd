/*
 * Puts an AttributedString on the clipboard as RTF. The constructor turns the string into a Swing
 * document through Paragraph. getTransferData strips some attributes from a clone of that
 * document, then writes it with an RTF editor kit into a byte buffer and returns the bytes as an
 * input stream. A static block picks the advertised flavors once per class load: the Mac flavor
 * when the clipboard manager supplies one, otherwise the text/rtf and application/rtf flavors.
 */
package com.t4l.datatransfer;

import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.text.BasicElement;
import com.t4l.text.Paragraph;

import java.awt.Color;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.AttributedString;
import java.util.Vector;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.rtf.RTFEditorKit;

public class AttributedStringTransferable implements Transferable, ClipboardOwner {
	/**
	 * flavors is what getTransferDataFlavors advertises; allFlavors is the set isFlavorSupported
	 * accepts, and on a Mac it gets one extra entry.
	 */
	static Vector flavors = new Vector();
	static Vector allFlavors = new Vector();

	static DataFlavor MacRTFFlavor1 = null;
	static DataFlavor MacRTFFlavor2 = null;
	static DataFlavor RTFFlavor1 = null;
	static DataFlavor RTFFlavor2 = null;

	/**
	 * On the first RTF request this is replaced by the stripped copy, so later requests strip a
	 * document that has already been stripped.
	 */
	Document doc;

	static {
		if (OSTricks.usingMac) MacRTFFlavor1 = ClipboardManager.getMacFlavor("RTF ");
		if (MacRTFFlavor1 == null) {
			RTFFlavor1 = new DataFlavor("text/rtf", "Text Format");
			flavors.add(RTFFlavor1);
			RTFFlavor2 = new DataFlavor("application/rtf", "Text Format");
			flavors.add(RTFFlavor2);
			if (OSTricks.usingMac && MacRTFFlavor2 != null) flavors.add(MacRTFFlavor2);
		}
		else flavors.add(MacRTFFlavor1);

		allFlavors.addAll(flavors);

		if (OSTricks.usingMac) allFlavors.add(MacRTFFlavor2);
	}

	public AttributedStringTransferable(AttributedString s) {
		Paragraph paragraph = new Paragraph(s);

		doc = paragraph.createDocument(false);
	}

	/**
	 * Works on a clone so the source document keeps its attributes. Every leaf of every paragraph
	 * is examined, and a leaf is rewritten only when its attribute set was replaced by a copy.
	 */
	private synchronized DefaultStyledDocument stripFancyPaints(DefaultStyledDocument odoc) {
		DefaultStyledDocument doc = MiscAWT.clone(odoc);

		Element root = doc.getDefaultRootElement();
		for (int i = 0; i < root.getElementCount(); i++) {
			Element paragraph = root.getElement(i);

			for (int x = 0; x < paragraph.getElementCount(); x++) {
				Element el = paragraph.getElement(x);

				AttributeSet a = el.getAttributes();

				Object foregroundAttribute = null;
				AttributeSet original = a;
				// Foreground is removed only when its value is not a Color. Color values are kept
				// whatever their alpha.
				if (a.isDefined(StyleConstants.Foreground)) {
					foregroundAttribute = a.getAttribute(StyleConstants.Foreground);
					if ((!(foregroundAttribute instanceof Color) || ((Color) foregroundAttribute).getAlpha() < 255)
							&& !(foregroundAttribute instanceof Color)) {

						MutableAttributeSet copy = new SimpleAttributeSet();
						copy.addAttributes(a);
						copy.removeAttribute(StyleConstants.Foreground);
						a = copy;
					}
				}

				Object backgroundAttribute = null;
				if (a.isDefined(StyleConstants.Background)) {
					backgroundAttribute = a.getAttribute(StyleConstants.Background);
					if ((!(backgroundAttribute instanceof Color) || ((Color) backgroundAttribute).getAlpha() < 255)
							&& !(backgroundAttribute instanceof Color)) {

						MutableAttributeSet copy = new SimpleAttributeSet();
						copy.addAttributes(a);
						copy.removeAttribute(StyleConstants.Background);
						a = copy;
					}
				}
				// Any hyperlink attribute is dropped from the leaf.
				if (a.isDefined(BasicElement.Hyperlink)) {
					a.getAttribute(BasicElement.Hyperlink);

					MutableAttributeSet copy = new SimpleAttributeSet();
					copy.addAttributes(a);
					copy.removeAttribute(BasicElement.Hyperlink);
					a = copy;
				}

				if (a.isDefined(BasicElement.Underline)) {
					Object underline = a.getAttribute(BasicElement.Underline);

					// Replace non-boolean underline values with a plain underline
					if (!(underline instanceof Boolean)) {
						MutableAttributeSet copy = new SimpleAttributeSet();
						copy.addAttributes(a);
						copy.removeAttribute(BasicElement.Hyperlink);

						copy.addAttribute(BasicElement.Underline, Boolean.TRUE);

						a = copy;
					}
				}

				// Reference comparison detects whether any step above made a copy. The true flag
				// replaces the leaf's attributes instead of merging them, so the removed keys are
				// really gone.
				if (a != original)
					doc.setCharacterAttributes(el.getStartOffset(), el.getEndOffset() - el.getStartOffset(), a, true);
			}
		}
		return doc;
	}

	/**
	 * Only RTFFlavor1, RTFFlavor2 and MacRTFFlavor1 are served. Any other non-null flavor throws
	 * UnsupportedFlavorException, and a null flavor returns null.
	 */
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		// Check if the flavor is null
		if (flavor == null) {
			return null;
		}

		// Check if we have an RTF flavor
		if (flavor.equals(RTFFlavor1) || flavor.equals(RTFFlavor2) || flavor.equals(MacRTFFlavor1)) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();

			RTFEditorKit kit = MiscAWT.getRTFEditorKit();
			try {
				if (doc instanceof DefaultStyledDocument) {
					doc = stripFancyPaints((DefaultStyledDocument) doc);
				}
				kit.write(stream, doc, 0, doc.getLength());
			}
			catch (BadLocationException e) {
				// A bad offset is logged and rethrown unchecked, because this method can only
				// declare flavor and IO exceptions.
				ErrorManager.println(e);
				throw new RuntimeException(e.getLocalizedMessage());
			}

			try {
				stream.close();
			}
			catch (Exception e) {
				ErrorManager.println(e);
				return null;
			}

			// The RTF bytes are handed out as a stream over the in-memory buffer.
			return new ByteArrayInputStream(stream.toByteArray());
		}
		else {
			// If not return unsupported flavor exception
			throw new UnsupportedFlavorException(flavor);

		}
	}

	public DataFlavor[] getTransferDataFlavors() {
		// Return the supported DataFlavors
		return (DataFlavor[]) flavors.toArray(new DataFlavor[flavors.size()]);
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		// Check if the flavor is supported
		return isFlavorSupported(flavor);
	}

	/**
	 * Static, so a flavor can be tested without an instance. It checks allFlavors, which can hold
	 * more entries than getTransferDataFlavors lists.
	 */
	public static boolean isFlavorSupported(DataFlavor flavor) {
		// Check if the flavor is supported
		return allFlavors.contains(flavor);
	}

	public void lostOwnership(Clipboard clipboard, Transferable contents) {
	}
}
