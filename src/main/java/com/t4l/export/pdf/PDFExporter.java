/*
 * Turns slide canvases and their members into PDF page content, form fields and annotations with
 * the iText library, and collects warnings for features a PDF cannot show. The base exporter calls
 * exportCanvas for each page, which records the page in the context, paints the canvas and its
 * children, and does the same for the master background and foreground. Each child comes back
 * through export and lands in one of the type-specific hooks. A member is drawn as vector text, a
 * raster image, a push button, a screen annotation or a form field. All calls share one
 * PDFExportContext, which holds the document, writer, content byte, caches and progress count. The
 * context's canvas field must hold the current page's content byte before members are exported,
 * and finish must be called once after the last page.
 */
package com.t4l.export.pdf;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfAnnotation;
import com.lowagie.text.pdf.PdfAppearance;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfDestination;
import com.lowagie.text.pdf.PdfFileSpecification;
import com.lowagie.text.pdf.PdfFormField;
import com.lowagie.text.pdf.PdfGraphics2D;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfTransition;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.PushbuttonField;
import com.lowagie.text.pdf.TextField;
import com.t4l.Application;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.tts.TTSEntry;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.StyledTextBox;
import com.t4l.awt.TextLine;
import com.t4l.error.ErrorManager;
import com.t4l.export.AbstractExporter;
import com.t4l.html.Hyperlink;
import com.t4l.html.Links;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.ImageUtilities;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.FileManager;
import com.t4l.io.MimeTypes;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTUtils;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.swing.TaskDescription;
import com.t4l.text.BasicElement;
import com.t4l.text.ParagraphElement;
import com.t4l.transition.PageTransition;
import com.t4l.transition.PageTransitionObj;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualSWFMember;
import com.t4l.visual.VisualScrollPaneTextBox;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.VisualWebBrowserMember;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.animation.VisualGIFAnimationMember;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastEpisode;
import com.t4l.visual.text.TextRules;
import com.t4l.xml.StaxFactory;
import com.t4l.xml.ZipResourceManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.swing.text.AttributeSet;
import javax.swing.SwingConstants;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Each protected export hook casts its context argument to PDFExportContext, so the base exporter
 * must be driven with a context built by this class. Features the PDF output cannot reproduce are
 * reported through addWarning, and export still goes on.
 */
public class PDFExporter extends AbstractExporter {
	/**
	 * Default namespace of the rich-text body that exportStyledTextBox writes for scrolling text
	 * fields.
	 */
	private static final String NS_DEFAULT = "http://www.w3.org/1999/xhtml";
	/**
	 * Prefix bound to NS_XFA on the rich-text body; the contentType, APIVersion and spec
	 * attributes are written in that namespace.
	 */
	private static final String NS_XFA_PREFIX = "xfa";
	private static final String NS_XFA = "http://www.xfa.org/schema/xfa-data/1.0";
	static final int NORMAL = 0;
	static final int ROLLOVER = 1;
	static final int PUSHED = 2;
	public static final String PDF_PAGE_XTION_KEY = "pdf.pageTransition";
	/**
	 * Passed with each canvas and the master background to PageTransition.resolvePageTransition to
	 * choose the page's transition.
	 */
	VisualCanvasSlideShowSettings settings;

	static {
		// Runs once when the class loads, so every FontFactory.getFont call made during export can
		// find the registered fonts.
		registerFonts();
	}
	/**
	 * If the non-roaming preferences hold a non-empty "fontLocations" family, each property value
	 * is registered as a font directory and the keys are ignored. If the preferences object is
	 * null, or the family is missing or empty, the library's default system font directories are
	 * registered instead.
	 */
	private static void registerFonts() {
		boolean foundInPreferences=false;
		if (PreferenceManager.nonroaming != null) {
			Properties p = PreferenceManager.nonroaming.getFamily("fontLocations");
			if (p != null && p.size() > 0) {
				foundInPreferences=true;
				for (Iterator iter = p.entrySet().iterator(); iter.hasNext();) {
					Map.Entry e = (Map.Entry) iter.next();
					FontFactory.registerDirectory((String)e.getValue());
				}
			}
		}
		// This fallback is skipped whenever at least one preference directory was given, so the
		// listed directories then fully replace the system ones.
		if (!foundInPreferences) FontFactory.registerDirectories();
	}
	/**
	 * Mutable state for a single export run, passed to every export hook. The caches live here so
	 * that reuse is limited to one output document.
	 */
	public static class PDFExportContext extends AbstractExporter.ExportContext {
		public com.lowagie.text.Document doc;
		public PdfWriter writer;
		/**
		 * Not assigned by the constructor; it must be set to the page's direct content before any
		 * member is drawn, because every drawing method writes through it.
		 */
		public PdfContentByte canvas;
		/**
		 * Scale factor for rasterized members: renderButton makes images this many times larger in
		 * pixels than the member's bounds, and the page placement scales them back down.
		 */
		public int magnification = 1;
		public TaskDescription taskDescription;
		/**
		 * Set by exportCanvas for each page. Link targets are resolved relative to it, and it is
		 * the first canvas checked for overlaps.
		 */
		public VisualCanvas current;
		/**
		 * Master page drawn beneath a canvas. It is drawn only when that canvas has its master
		 * page active, and it may be null.
		 */
		public VisualCanvas background;
		public VisualCanvas foreground;
		/**
		 * Incremented once per exported member and reported as the task's progress value.
		 */
		public int memberCount=0;
		/**
		 * Maps a file's absolute path to its embedded file specification, so a file linked or
		 * attached several times is embedded only once.
		 */
		public Map embeddedFiles = new HashMap();
		/**
		 * Assigns one key to each distinct image content, so images with identical pixels get the
		 * same key.
		 */
		protected ZipResourceManager uniqueImageRM = new ZipResourceManager();
		/**
		 * Maps keys from uniqueImageRM to iText images already built, so repeated images are
		 * converted only once.
		 */
		protected Map uniqueImages = new HashMap();

		public PDFExportContext(
			Document doc,
			PdfWriter writer,
			int magnification,
			TaskDescription td,
			VisualCanvas background,
			VisualCanvas foreground) {
				this.doc = doc;
				this.writer = writer;
				this.magnification = magnification;
				this.taskDescription=td;
				this.background=background;
				this.foreground=foreground;
		}


	}
	public PDFExporter(VisualCanvasSlideShowSettings settings) {
		this.settings=settings;
	}
	/**
	 * Closes the document before flushing the writer, because closing writes the final page and
	 * trailer through the writer. The context must not be used for more pages after this call.
	 */
	public void finish(PDFExportContext pdfContext) {
		pdfContext.doc.close();
		pdfContext.writer.flush();
	}
	/**
	 * Members with mouse modes become push buttons with three appearances; all others are
	 * rasterized. Unsupported animation features only add warnings. The cancellation check comes
	 * before the progress update, so a cancelled task throws out of the export after the current
	 * member is already drawn.
	 */
	protected void exportMember(VisualMember member, com.t4l.export.AbstractExporter.ExportContext context)
		throws Exception {
		PDFExportContext pdfContext = (PDFExportContext) context;
		if (member.hasModes()) {
			exportMemberAsButton(member, pdfContext);
		}
		else {
			exportMemberAsImage(member, pdfContext);
		}
		if (member.isObjectAnimationSupported() &&
			member.getObjectAnimationSequence() != null &&
			member.getObjectAnimationSequence().isEnabled()) {
			addWarning(new LocalizedString.Basic("PDFExporter.Warning.AnimationNotSupported"));
		}
		if (member instanceof VisualGIFAnimationMember) {
			addWarning(new LocalizedString.Basic("PDFExporter.Warning.AnimatedGIFNotSupported"));
		}
		pdfContext.memberCount++;
		pdfContext.taskDescription.checkCancellation();
		pdfContext.taskDescription.setProgress(pdfContext.memberCount);
	}
	/**
	 * Rasterizes the member in its default state and places the image at the member's page
	 * rectangle. With magnification 2 and a page scale of 1, a 100-pixel-wide member renders 200
	 * pixels wide, so scale is 100/200 = 0.5 and the image is drawn 100 points wide. A file link
	 * adds an attachment annotation and another link type adds an action over the same rectangle.
	 */
	private void exportMemberAsImage(VisualMember member, PDFExportContext pdfContext)
		throws DocumentException, IOException {
		BufferedImage rawImage =  renderButton(member, pdfContext, VisualMember.MouseState.DEFAULT);
		Image pdfImage = getITextImage(rawImage, pdfContext);
		Rectangle bounds = computeBounds(member.getBounds(), member.getCanvas().getBounds(),
				pdfContext.doc.getPageSize());
		float scale = (bounds.getWidth()/pdfImage.getWidth());
		com.lowagie.text.pdf.PdfAnnotation annotation = getAnnotation(pdfContext, getLink(member), bounds);
		// Only existing-file links produce an annotation here; URL, mailto and page links are
		// handled by getAction below.
		if (annotation != null) {
			// A pooled ARGB image the size of the raw render becomes the attachment annotation's
			// normal appearance in place of the viewer's icon. It is returned to the pool once the
			// annotation is added.
			BufferedImage invisibleImage = ImageUtilities.checkoutImage(
				rawImage.getWidth(), rawImage.getHeight(),
				BufferedImage.TYPE_INT_ARGB, true);
			Image invisiblePDFImage = getITextImage(invisibleImage, pdfContext);
			PdfAppearance appearance = createAppearance(invisiblePDFImage, member.getAlpha(), pdfContext);
			annotation.setAppearance(PdfAnnotation.APPEARANCE_NORMAL, appearance);
			pdfContext.writer.addAnnotation(annotation);
			ImageUtilities.checkinImage(invisibleImage);
		}
		// The matrix sets width and height through its first and fourth entries with no rotation
		// or skew, and puts the lower-left corner at the bounds' lower-left in PDF coordinates.
		pdfContext.canvas.addImage(
			pdfImage,
			scale*pdfImage.getWidth(),
			0.0f,
			0.0f,
			scale*pdfImage.getHeight(),
			bounds.getLeft(),
			bounds.getBottom());
		PdfAction action = getAction(pdfContext, member);
		if (action != null) {
			pdfContext.canvas.setAction(action, bounds.getLeft(), bounds.getBottom(),
					bounds.getRight(), bounds.getTop());
		}
		// The raw render is pooled, so it is returned only after getITextImage has encoded it and
		// its last use is done.
		ImageUtilities.checkinImage(rawImage);
	}
	/**
	 * Form fields sit above the page content, so a button drawn beneath overlapping members would
	 * end up on top of them; that case adds a warning. Each mouse state is rendered into its own
	 * appearance with the member's alpha, and push highlighting switches between them.
	 */
	private void exportMemberAsButton(VisualMember member, PDFExportContext pdfContext)
		throws DocumentException, IOException {
			boolean overlaps = isOverlapped(member, pdfContext);
			if (overlaps) {
				addWarning(new LocalizedString.Basic("PDFExporter.Warning.ModesAndZOrder"));
			}

			BufferedImage rawDefaultImage =  renderButton(member, pdfContext,  VisualMember.MouseState.DEFAULT);
			BufferedImage rawOverImage =  renderButton(member, pdfContext,  VisualMember.MouseState.ROLLOVER);
			BufferedImage rawDownImage =  renderButton(member, pdfContext,  VisualMember.MouseState.PRESSED);

			Image pdfDefaultImage = getITextImage(rawDefaultImage, pdfContext);
			Image pdfOverImage = getITextImage(rawOverImage, pdfContext);
			Image pdfDownImage = getITextImage(rawDownImage, pdfContext);

			float alpha = member.getAlpha();

			Rectangle r = computeBounds(member.getBounds(), member.getCanvas().getBounds(), pdfContext.doc.getPageSize());
			// The member ID plus a random number gives each field its own name, so two buttons
			// exported from members with the same ID stay separate fields.
			PushbuttonField button = new PushbuttonField(pdfContext.writer, r, "button"+member.getID()+Math.random());
			// A null border color leaves the rendered appearance as the button's only visible
			// content.
			button.setBorderColor(null);
			PdfAnnotation buttonAnnotation = button.getField();
			
			PdfAppearance appearance = createAppearance(pdfDefaultImage, alpha, pdfContext);
			buttonAnnotation.setAppearance(PdfAnnotation.APPEARANCE_NORMAL, appearance);
			appearance = createAppearance(pdfOverImage, alpha, pdfContext);
			buttonAnnotation.setAppearance(PdfAnnotation.APPEARANCE_ROLLOVER, appearance);
			appearance = createAppearance(pdfDownImage, alpha, pdfContext);
			buttonAnnotation.setAppearance(PdfAnnotation.APPEARANCE_DOWN, appearance);
			buttonAnnotation.setHighlighting(PdfAnnotation.HIGHLIGHT_PUSH);
			if (getAction(pdfContext, member) != null) {
				buttonAnnotation.setAction(getAction(pdfContext, member));
			}
			// The annotation is added through the writer of the content byte; it is placed by the
			// rectangle given to the field, not by the current drawing position.
			pdfContext.canvas.getPdfWriter().addAnnotation(buttonAnnotation);
			ImageUtilities.checkinImage(rawDefaultImage);
			ImageUtilities.checkinImage(rawOverImage);
			ImageUtilities.checkinImage(rawDownImage);
	}
	/**
	 * Checks the current canvas and then the foreground master page, if it is a separate canvas.
	 * The background is not checked because it is drawn beneath the page's members.
	 */
	private boolean isOverlapped(VisualMember member, PDFExportContext pdfContext) {
		boolean overlaps = isOverlapped(member, pdfContext.current);
		if (pdfContext.foreground != null && pdfContext.current != pdfContext.foreground) {
			overlaps = overlaps || isOverlapped(member, pdfContext.foreground);
		}
		return overlaps;
	}
	/**
	 * Child order is paint order, so children from index onward are drawn above the member. The
	 * scan returns true at the first child whose bounds intersect the member's bounds; only
	 * bounding rectangles are compared, not painted shapes.
	 */
	private boolean isOverlapped(VisualMember member, VisualCanvas canvas, int index) {
		Rectangle2D memberBounds = member.getBounds();
		for (int i=index ; i < canvas.getChildCount() ; i++ ) {
			VisualMember memberAbove = (VisualMember) canvas.getChildAt(i);
			if (memberBounds.intersects(memberAbove.getBounds())) return true;
		}

		return false;
	}
	/**
	 * On the member's own parent, only the siblings after it count. On any other canvas, such as
	 * the foreground, every child counts, because that whole canvas is painted later.
	 */
	private boolean isOverlapped(VisualMember member, VisualCanvas canvas) {
		if (canvas == member.getParent()) {
			return isOverlapped(member, canvas, canvas.getIndex(member)+1);
		}
		else {
			return isOverlapped(member, canvas, 0);
		}
	}
	/**
	 * The image bytes are encoded into the resource manager, which returns the same key for
	 * identical content, and a cached iText image is reused. New images are written to a temporary
	 * JPEG at quality 0.95 when no pixel is partially transparent. Otherwise the BufferedImage is
	 * passed directly so its alpha survives.
	 */
	private Image getITextImage(final BufferedImage bi, PDFExportContext context) throws BadElementException, IOException {
		String imageKey = context.uniqueImageRM.addUniqueResource("image", new EncodedResourceWriter() {

			public boolean isComparable() {
				return true;
			}

			public void encodeResource(OutputStream out) throws IOException {
				MiscAWT.cache(bi,out);
			}

		});
		if (context.uniqueImages.containsKey(imageKey)) {
			return (Image) context.uniqueImages.get(imageKey);
		}
		boolean encodeAsJPG = (!ImageUtilities.isPartiallyTransparent(bi));
		Image itextImage;
		if (encodeAsJPG) {
			File dest = FileManager.createTempFile(-1L, null, "pdfimage", "jpg", true);
			Map settings = new HashMap();
	settings.put("JPEG Quality", new Float(.95f));
			ImageUtilities.writeJPEG(bi, dest, settings);
			itextImage = Image.getInstance(dest.getAbsolutePath());
		}
		else {
			itextImage = Image.getInstance(bi, null);
		}
		context.uniqueImages.put(imageKey, itextImage);
		return itextImage;
	}
	/**
	 * Paint order sets the PDF stacking: background properties and members first, then this canvas
	 * with its transition, then its members, then the foreground. The master pages are used only
	 * when this canvas has its master page active and that master page is not null.
	 */
	protected void exportCanvas(VisualCanvas c, com.t4l.export.AbstractExporter.ExportContext context)
		throws Exception {
		PDFExportContext pdfContext = (PDFExportContext) context;
		pdfContext.current=c;
		if (c.isMasterPageActive() && pdfContext.background != null) {
			exportCanvasProperties(pdfContext.background, pdfContext);
			addCanvasChildren(pdfContext.background, pdfContext);
		}
		exportCanvasProperties(c, pdfContext);
		exportCanvasPageTransition(c, pdfContext);
		addCanvasChildren(c, pdfContext);
		if (c.isMasterPageActive() && pdfContext.foreground != null) {
			exportCanvasProperties(pdfContext.foreground, pdfContext);
			addCanvasChildren(pdfContext.foreground, pdfContext);
		}

	}
	/**
	 * Exports the children in index order, bottom to top, so later members are written after and
	 * appear above earlier ones.
	 */
	private void addCanvasChildren(VisualCanvas c, PDFExportContext pdfContext)
		throws Exception {
		for (int i=0 ; i<c.getChildCount() ; i++) {
			VisualMember m = (VisualMember) c.getChildAt(i);
			export(m, pdfContext);
		}
	}
	/**
	 * Paints the canvas itself without children through a page-wide graphics context, then handles
	 * page audio. Text-to-speech audio only adds a warning. Other audio becomes a screen
	 * annotation in the page's top-right corner, shown with a music icon and set to play.
	 */
	private void exportCanvasProperties(VisualCanvas c, PDFExportContext pdfContext)
		throws IOException, Exception {
		paint(c, pdfContext, false, "name");
		AudioEntry audio = c.getAudioEntry();
		if (audio != null) {
			if ( audio instanceof TTSEntry ) {
				addWarning(new LocalizedString.Basic("Exporter.Warning.TTSNotSupported"));
			}
			else {
				// The icon is reloaded on each call, but getITextImage returns the cached iText
				// image for its identical pixels.
				BufferedImage overlay = ImageUtilities.createBufferedImage(PDFExporter.class.getResource("resources/ssMusicOn.png"));
				Image pdfOverlay = getITextImage(overlay, pdfContext);
				Rectangle pageBounds = pdfContext.doc.getPageSize();
				// For a 612×792 page and a 32×32 icon, the rectangle is (580, 760, 612, 792),
				// flush with the top-right corner.
				Rectangle musicBounds = new Rectangle(pageBounds.getRight() - overlay.getWidth(),
														   pageBounds.getTop() - overlay.getHeight(),
														   pageBounds.getRight(),
														   pageBounds.getTop());
				// The audio file is embedded through the per-run cache, so pages that share one
				// file share one embedded copy.
				PdfFileSpecification fs = getEmbeddedFileSpecification(pdfContext, audio.getFile(), audio.getName());
				PdfAnnotation annot = PdfAnnotation.createScreen(pdfContext.writer, musicBounds,
																 audio.getName(),
																 fs,
																 MimeTypes.getMimeType(audio.getFile()),
																 true);
		        // A template the size of the icon, with the image at its origin, replaces the
		        // annotation's normal appearance.
		        PdfTemplate appearance = PdfTemplate.createTemplate(pdfContext.writer, pdfOverlay.getWidth(), pdfOverlay.getHeight());
				pdfOverlay.setAbsolutePosition(0,0);
				appearance.addImage(pdfOverlay);
				annot.setAppearance(PdfName.N, appearance);
				pdfContext.writer.addAnnotation(annot);
			}
		}

	}
	/**
	 * Only a resolved transition with a positive duration d is written. If PageTransition cannot
	 * map the type, a warning names it and a fallback transition is built with d divided by 1000
	 * and rounded; for example, 1500 gives 2. A further warning notes that transitions show only
	 * in full-screen viewing.
	 */
	private void exportCanvasPageTransition(VisualCanvas c, PDFExportContext pdfContext) {
		PageTransitionObj pto = PageTransition.resolvePageTransition(c, pdfContext.background, settings);

		if (pto != null && pto.d > 0 ) {
			PdfTransition trObj = null;
			try {
				trObj = (PdfTransition) PageTransition.get(5,
					pto.t,
					pto.o,
					pto.d);
			}
			catch(PageTransition.UnsupportedTransitionException e) {
				addWarning(new LocalizedString.Basic("PDFExporter.Warning.UnsupportedTransitionWarning",
						pto.t.getLocalizedName()));
				trObj = new PdfTransition(17, Math.round(pto.d / 1000f));
			}
			// trObj is non-null here whether the lookup succeeded or the fallback was built, so
			// both warnings follow together.
			if ( null != trObj ) {
				addWarning(new LocalizedString.Basic("PDFExporter.Warning.PageTransitionFullScreenOnly"));
				pdfContext.writer.setTransition(trObj);
			}

		}
	}
	/**
	 * QuickTime-filtered files are converted to a new mov file first, unless the roaming
	 * preference "PDFExporter.reencodeVideo" is false; it defaults to true. The filter may be
	 * null, and then no conversion happens.
	 */
	protected void exportAnimationMember(VisualAnimationMember animation, AbstractExporter.ExportContext context)
		throws Exception {
		File file = animation.getFile();
		if (VisualAnimationMember.QT_FILE_FILTER != null && VisualAnimationMember.QT_FILE_FILTER.accept(file)
				&& PreferenceManager.roaming.getBoolean("PDFExporter.reencodeVideo", true)) {
			file = QTUtils.convertVideo(file, "mov", "pdfexport", null, PreferenceManager.roaming);
		}
		exportScreenMember(animation, file, animation.isAutoplay(), context);
	}
	/**
	 * Embeds the file directly rather than through the embeddedFiles cache, so the same movie used
	 * twice is embedded twice. The MIME type is taken from the file.
	 */
	final protected void exportScreenMember(VisualMember animation, File f, boolean autoPlay, com.t4l.export.AbstractExporter.ExportContext context) throws Exception {
		PDFExportContext pdfContext = (PDFExportContext) context;
		PdfFileSpecification fs = PdfFileSpecification.fileEmbedded(pdfContext.writer, f.getAbsolutePath(), animation.getName(), null);
		String mimeType=MimeTypes.getMimeType(f);
		exportScreenMember(animation, fs, mimeType, autoPlay, context);
	}
	/**
	 * Draws the member's default-state image as a poster, then adds a play icon centered on it.
	 * The icon is added only if the bounds are strictly wider and taller than the icon. A screen
	 * annotation playing the media covers the same rectangle, and an overlap warning follows if
	 * members are drawn above it.
	 */
	protected void exportScreenMember(VisualMember animation, PdfFileSpecification fs, String mimeType, boolean autoPlay, com.t4l.export.AbstractExporter.ExportContext context) throws Exception {
		PDFExportContext pdfContext = (PDFExportContext) context;
		exportMemberAsImage(animation, pdfContext);
		Rectangle bounds = computeBounds(animation.getBounds(), animation.getCanvas().getBounds(),
				pdfContext.doc.getPageSize());
		BufferedImage overlay = ImageUtilities.createBufferedImage(PDFExporter.class.getResource("resources/ssPlay.png"));
		Image pdfOverlay = getITextImage(overlay, pdfContext);
		if (bounds.getWidth() > overlay.getWidth()
			&& bounds.getHeight() > overlay.getHeight()) {
			// For a left edge of 100, a width of 200 and a 33-pixel icon, x is 100 + 100 − 16 =
			// 184, because the icon half-width uses integer division.
			pdfContext.canvas.addImage(
					pdfOverlay,
					pdfOverlay.getWidth(),
					0.0f,
					0.0f,
					pdfOverlay.getHeight(),
					bounds.getLeft() + bounds.getWidth()/2f - overlay.getWidth()/2, // width/2 - iconwidth/2
					bounds.getBottom() + bounds.getHeight()/2f - overlay.getHeight()/2);
		}
		PdfAnnotation screen = PdfAnnotation.createScreen(
				pdfContext.writer,
				bounds,
				animation.getName(),
				fs,
				mimeType,
				autoPlay);
		screen.put(PdfName.RC, new PdfNumber(0));
		pdfContext.writer.addAnnotation(screen);
		if (isOverlapped(animation, pdfContext)) {
			addWarning(new LocalizedString.Basic("PDFExporter.Warning.MoviesAndZOrder"));
		}
	}
	/**
	 * Resolves the component's hyperlink and builds the action from it; the result is null when
	 * there is no link.
	 */
	protected PdfAction getAction(PDFExportContext pdfContext, VisualComponent c) {
		return getAction(pdfContext, getLink(c));
	}
	/**
	 * Link targets are resolved against the current page. A canvas target becomes a go-to-page
	 * action fitted to the window; URL links are formatted first and mailto links are used as they
	 * are. Any other type yields null, so no action is attached.
	 */
	protected PdfAction getAction(PDFExportContext pdfContext, Hyperlink link) {
		if (link == null) return null;
		if (link.isDelayActive()) {
			addWarning(new LocalizedString.Basic("PDFExporter.Warning.LinkDelays"));
		}
		int type = link.getType();
		Object obj = link.getResolvedObject(pdfContext.current);
		if (obj instanceof VisualCanvas) {
			VisualCanvas linkedCanvas = (VisualCanvas) obj;
			// The page number is the canvas's 0-based position among its siblings plus one, so the
			// canvases must be exported in sibling order with one page each.
			return PdfAction.gotoLocalPage(linkedCanvas.getParent().getIndex(linkedCanvas)+1,
					new PdfDestination(PdfDestination.FIT), pdfContext.writer);
		}
		else if (type == Hyperlink.TYPE_URL) {
			return new PdfAction(Links.formatHyperlink(obj.toString()));
		}
		else if (type == Hyperlink.TYPE_MAILTO) {
			return new PdfAction(obj.toString());
		}
		return null;
	}
	/**
	 * Only links of file type to an existing file become attachment annotations; every other case
	 * returns null. rect may be null, as it is for links inside text chunks, where iText places
	 * the annotation with the chunk.
	 */
	protected PdfAnnotation getAnnotation(PDFExportContext pdfContext, Hyperlink link, Rectangle rect) throws IOException {
		if (link == null) return null;
		if (link.isDelayActive()) {
			addWarning(new LocalizedString.Basic("PDFExporter.Warning.LinkDelays"));
		}
		int type = link.getType();
		if (type == Hyperlink.TYPE_FILE) {
			File f = (File) link.getObject();
			if (f.exists()) {
				PdfFileSpecification fs = getEmbeddedFileSpecification(pdfContext, f, f.getName());
				return PdfAnnotation.createFileAttachment(pdfContext.writer, rect, MiscIO.getHumanReadableFileName(f), fs);
			}
		}
		return null;
	}
	/**
	 * The cache is keyed by absolute path, so the display name from the first request is kept for
	 * later requests.
	 */
	private PdfFileSpecification getEmbeddedFileSpecification(PDFExportContext pdfContext, File f, String name) throws IOException {
		String key = f.getAbsolutePath();
		if (pdfContext.embeddedFiles.containsKey(key)) {
			return (PdfFileSpecification) pdfContext.embeddedFiles.get(key);
		}
		PdfFileSpecification fs = PdfFileSpecification.fileEmbedded(pdfContext.writer, f.getAbsolutePath(), name, null);
		pdfContext.embeddedFiles.put(key, fs);
		return fs;
	}
	/**
	 * The image is the integer bounds times magnification; for bounds x=10.5 and width 20.2, the
	 * integer bounds span 10 to 31, so at magnification 2 the image is 42 pixels wide. The
	 * transform maps the fractional bounds onto the image, and the mouse-mode hint selects which
	 * look is painted. The caller owns the pooled image and must check it in.
	 */
	protected BufferedImage renderButton(VisualMember member, PDFExportContext pdfContext, VisualMember.MouseState state) {

		Rectangle2D abstractR = member.getBounds();
		java.awt.Rectangle r = abstractR.getBounds();
		BufferedImage bi = ImageUtilities.checkoutImage(pdfContext.magnification*r.width,
				pdfContext.magnification*r.height, BufferedImage.TYPE_INT_ARGB, true);
		Graphics2D g = bi.createGraphics();
		g.setRenderingHints(ImageUtilities.qualityHints);
		g.scale(pdfContext.magnification, pdfContext.magnification);
		g.transform(AffineTransformUtils.createTransform(
			new Rectangle2D.Double(abstractR.getX(), abstractR.getY(), abstractR.getWidth(), abstractR.getHeight()),
			new Rectangle2D.Double(0, 0, r.width, r.height)));
			g.setRenderingHint(VisualComponent.KEY_MOUSE_MODE, state);
		member.paint(0, g, false, true, false);
		g.dispose();
		return bi;
	}
	/**
	 * Paints one component onto the page through a PdfGraphics2D that covers the whole page. If
	 * the component has a hyperlink, its outline is turned into a link area. Disposing the
	 * graphics writes what was drawn into the page content, so the dispose call must stay.
	 */
	protected void paint(VisualComponent c, PDFExportContext pdfContext, boolean includeChildren, String name) {
		VisualCanvas page = c.getCanvas();
		Graphics2D g = getPdfGraphics2D(page, pdfContext);

		VisualComponent i = c;
		// Concatenates each enclosing member's transform, nearest parent first, until the parent
		// is no longer a member, such as the canvas.
		while (i.getParent() instanceof VisualMember) {
			i = (VisualMember) i.getParent();
			g.transform(((VisualMember) i).getTransform());
		}
		c.paint(g, false, includeChildren);
		Hyperlink link = c.getLink();
		if (link != null) {
			g.setRenderingHint(PdfGraphics2D.HyperLinkKey.KEY_INSTANCE, link);
			PDFGraphicsSupport.createLink((PdfGraphics2D) g, c.getOutline(true));
		}

		g.dispose();
	}
	/**
	 * The graphics are sized to the writer's page, with images converted to JPEG at quality 0.95.
	 * The hints ask components for quality resolution and tell them to leave out interactive
	 * controls.
	 */
	protected Graphics2D getPdfGraphics2D(VisualCanvas page, PDFExportContext pdfContext) {
		float canvasWidth = page.getWidth();
		float canvasHeight = page.getHeight();
		PdfContentByte cb = pdfContext.canvas;
		Rectangle pageSize = pdfContext.writer.getPageSize();
		Graphics2D g =
			cb.createGraphics(pageSize.getWidth(), pageSize.getHeight(), true, .95f);
		g.setRenderingHints(ImageUtilities.qualityHints);
		g.setRenderingHint(VisualComponent.KEY_RESOLUTION, VisualComponent.VALUE_RESOLUTION_QUALITY);
		g.setRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS, VisualComponent.VALUE_INCLUDE_CONTROLS_FALSE);
		return g;
	}
	protected void exportScrollPaneTextBox(
		VisualScrollPaneTextBox vsp,
		com.t4l.export.AbstractExporter.ExportContext context)
		throws Exception {
		// The scroll pane's first child is taken to be its text box; the pane supplies the outer
		// bounds, background, border and scroll state.
		VisualTextBox vtb = (VisualTextBox) vsp.getChildAt(0);
		exportText(vtb, vsp, context);
	}
	protected void exportTextBox(VisualTextBox vtb, com.t4l.export.AbstractExporter.ExportContext context)
		throws Exception {

		// text is written as PDF text only when it fits and has no complex fill or effect;
		// otherwise the text box is rasterized
		Rectangle2D objectBounds = vtb.getBounds();
		// The height tolerance of 0.01 lets rounding pass: a preferred height of 100.005 still
		// fits a 100-high box. Setting the roaming preference "export.rasterizeText" forces
		// rasterizing for all text boxes.
		java.awt.geom.Rectangle2D preferredBounds = TextRules.getPreferredBounds(vtb, objectBounds.getWidth(), false, 0);
		boolean rasterizeText = PreferenceManager.roaming.getBoolean("export.rasterizeText", false);
		boolean withinHeight = (preferredBounds.getHeight() <= objectBounds.getHeight() + .01);
		boolean isSimpleFill = (vtb.getFill() instanceof Color) ?true:false;
		boolean hasShadow  = vtb.getLook(VisualMember.MouseState.DEFAULT).getEffect().isActive();
		if (!rasterizeText && withinHeight && isSimpleFill && !hasShadow) {
			exportText(vtb, null, context);
		}
		else {
			exportMemberAsImage(vtb, (PDFExportContext)context);
		}
	}
	/**
	 * Builds both a PDF phrase and an XHTML rich-text copy of the text. Text with a visible
	 * scrollbar becomes a scrolling rich-text form field; any other text is laid out directly on
	 * the page inside the box's insets. An empty phrase returns before anything is drawn,
	 * including the background and border.
	 */
	private void exportText(
		VisualTextBox vtb,  /* text box to export */
		VisualScrollPaneTextBox scrollPane, /* optional scrollpane. */
		com.t4l.export.AbstractExporter.ExportContext context)
		throws Exception {

		 PDFExportContext pdfContext = (PDFExportContext) context;
		 boolean useHyperlinkColorStates=true;
		 StyledTextBox stb = vtb.getTextBox();
		 StyledTextAccumulator styledText = exportStyledTextBox(stb, pdfContext, useHyperlinkColorStates);

		 if (styledText.phrase.getChunks().size() == 0) return;

		int fullHeight = scrollPane == null? vtb.getHeight():scrollPane.getHeight();
		FontRenderContext dummyContext = new FontRenderContext(new AffineTransform(),true,true);
		float innerHeight = vtb.getTextBox().getHeight(dummyContext, vtb.getWidth());
		// A scrollbar counts only if the pane shows one and the laid-out text is taller than the
		// pane.
		boolean showingScrollbar = (scrollPane == null?false:scrollPane.isVerticalScrollBarVisible());
		if (showingScrollbar) {
			showingScrollbar = innerHeight > fullHeight;
		}
		Rectangle2D memberBounds = (scrollPane == null? vtb.getBounds() : scrollPane.getBounds());
		Rectangle bounds = computeBounds(memberBounds, vtb.getCanvas().getBounds(),
				pdfContext.doc.getPageSize());
		BackgroundFillable background = (scrollPane==null?(BackgroundFillable)vtb:(BackgroundFillable)scrollPane);         
		if (background.isBackgroundFillActive()) {
			if (background.getBackgroundFill() != null) {
				// A copy of the bounds is filled, so later changes to bounds do not alter the
				// background rectangle.
				Rectangle fillRect = new Rectangle(bounds);
				fillRect.setBackgroundColor(background.getBackgroundFill());
				pdfContext.canvas.rectangle(fillRect);
			}
		}
		// if clipping, add scroll pane border as well on top of
		// background.
		if (scrollPane != null) {
			if (scrollPane.isStrokeActive() &&
				(scrollPane.getStroke() instanceof BasicStroke) &&
				(scrollPane.getStrokePaint() instanceof Color)) {
				float borderWidth = ((BasicStroke)scrollPane.getStroke()).getLineWidth();
				// The border rectangle grows by half the line width on each side, so the stroke is
				// centered on the pane's edge; a 4-point border extends 2 points outside and 2
				// inside.
				Rectangle borderRect = new Rectangle(
					bounds.getLeft() - (borderWidth /2.0f),
					bounds.getBottom() - (borderWidth / 2.0f),
					bounds.getRight() + (borderWidth / 2.0f),
					bounds.getTop() + (borderWidth / 2.0f));
			   borderRect.setBorder(Rectangle.BOX);
			   borderRect.setBorderColor((Color)scrollPane.getStrokePaint());
			   borderRect.setBorderWidth(borderWidth);
				pdfContext.canvas.rectangle(borderRect);

			}

		}
		if (showingScrollbar) {

			Hyperlink[] links = stb.getLinks();
			// The warning is added once for each link whose type is not NONE, because links in
			// scrolling text cannot be followed.
			for (int i=0 ;  links != null &&  i < links.length ; i++) {
				if (links[i].getType() != Hyperlink.TYPE_NONE) {
					addWarning(new LocalizedString.Basic("PDFExporter.Warning.LinksInScrollingText"));
				}
			}
			RichTextField text = new RichTextField(pdfContext.writer, bounds, "text"+vtb.getID());
			// The field's default size and color come from the first chunk, so the rest of the
			// styling is carried only by the rich text.
			Chunk chunk = (Chunk) styledText.phrase.getChunks().get(0);
			text.setFontSize(chunk.getFont().getSize());
			text.setTextColor(chunk.getFont().getColor());
			text.setBackgroundColor(null);
			text.setOptions(37752833);
			// Removes every line break and every run of spaces before opening body, p and span
			// tags and before closing p and body tags, so only characters inside spans keep their
			// spacing.
			String s = styledText.inner.toString();
			s = s.replaceAll("\n", "");
			s = s.replaceAll("\r", "");
			s = s.replaceAll(" +<body" , "<body");
			s = s.replaceAll(" +<p" , "<p");
			s = s.replaceAll(" +<span" , "<span");
			s = s.replaceAll(" +</p","</p");
			s = s.replaceAll(" +</body","</body");
			text.setRichText(s);
			// The plain value is the text of all spans joined without breaks, from the
			// accumulator's plain-text buffer.
			text.setText(styledText.xmlstr.toString());
			PdfFormField field = text.getTextField();
			field.setHighlighting(PdfFormField.HIGHLIGHT_NONE);
			// The appearance is clipped to the field's box. The column starts 2 points in from the
			// left and from the top, and its bottom sits 20000 points below, so overflowing text
			// keeps laying out and is clipped rather than cut off by the column.
			PdfAppearance app = PdfAppearance.createAppearance(pdfContext.writer, bounds.getWidth(), bounds.getHeight());
			app.beginVariableText();
			app.saveState();
			app.rectangle(0,0,bounds.getWidth(), bounds.getHeight());
			app.clip();
			app.newPath();
			int padding = 2;
			ColumnText ct = getColumnTextTemplate(app, vtb, styledText.phrase, new Rectangle(padding, -20000f, bounds.getWidth(), bounds.getHeight() - padding), innerHeight);
			ct.go();
			app.restoreState();
			app.endVariableText();
			field.setAppearance(PdfFormField.APPEARANCE_NORMAL,app);
			pdfContext.writer.addAnnotation(field);
		}
		else {
			// Outside a scroll pane, the member bounds are shrunk by the insets and mapped to the
			// page again. The text is written straight into the page content.
			Insets insets = vtb.getInsets();
			memberBounds.setFrame(memberBounds.getMinX()+insets.left, memberBounds.getMinY()+insets.top,
				memberBounds.getWidth()-insets.left-insets.right, memberBounds.getHeight()-insets.top-insets.bottom);
			bounds = computeBounds(memberBounds, vtb.getCanvas().getBounds(),
					pdfContext.doc.getPageSize());
			ColumnText column = getColumnTextTemplate(pdfContext.canvas, vtb, styledText.phrase, bounds, innerHeight);

			column.go();
		}


	}
	/**
	 * The box is taller than its text, so the text is pushed down by the full gap for bottom
	 * alignment or half for center; with height 100 and text 60 that is 40 or 20. The top is
	 * raised by the first character's font size × 1.39354 / 5, about 3.34 for 12 points. This
	 * changes the caller's rectangle. The leading becomes −1.56723 + 1.39354 × the font size,
	 * about 15.15 for 12 points, which replaces the 18 given to setSimpleColumn.
	 */
	private ColumnText getColumnTextTemplate(PdfContentByte canvas, VisualTextBox vtb, Phrase phrase, Rectangle bounds, float innerHeight) {
		float offset = 0;
		if (vtb.getHeight() > innerHeight) {
			if (vtb.getVerticalAlignment() == SwingConstants.BOTTOM) {
				offset = vtb.getHeight()-innerHeight;
			}
			else if (vtb.getVerticalAlignment() == SwingConstants.CENTER) {
				offset = (vtb.getHeight()-innerHeight)/2f;
			}
		}
		float leadingMultiplier = 1.39354f;
		float leadingConstant = -1.56723f;
		AttributeSet attr = vtb.getAttributes(0);
		Number fontSize = (Number) attr.getAttribute(BasicElement.FontSize);
		if (fontSize != null) {   
			bounds.setTop(bounds.getTop() + (fontSize.floatValue()*leadingMultiplier)/5f);
		}
		ColumnText column = new ColumnText(canvas);
		// Justified or any other alignment falls back to left.
		int alignment = PdfContentByte.ALIGN_LEFT;
		if (vtb.getAlignment() == StyleConstants.ALIGN_CENTER) {
			alignment = PdfContentByte.ALIGN_CENTER;
		}
		else if (vtb.getAlignment() == StyleConstants.ALIGN_RIGHT) {
			alignment = PdfContentByte.ALIGN_RIGHT;
		}
		column.setSimpleColumn(phrase, bounds.getLeft(), bounds.getBottom(), bounds.getRight(), bounds.getTop() - offset, 18, alignment);
		column.setLeading(leadingConstant, leadingMultiplier);
		return column;
	}
	/**
	 * Lays out each precomputed line separately: the column's y line is set from the box's bottom
	 * edge minus that line's layout y, the line's content is turned into a phrase, and it is drawn
	 * at once with go. The returned column has already drawn every line.
	 */
	private ColumnText getPreciseColumnTextTemplate(PdfContentByte canvas, VisualTextBox vtb,  Rectangle bounds, float innerHeight) throws DocumentException {
		float offset = 0;
		if (vtb.getHeight() > innerHeight) {
			if (vtb.getVerticalAlignment() == SwingConstants.BOTTOM) {
				offset = vtb.getHeight()-innerHeight;
			}
			else if (vtb.getVerticalAlignment() == SwingConstants.CENTER) {
				offset = (vtb.getHeight()-innerHeight)/2f;
			}
		}
		ColumnText column = new ColumnText(canvas);
		int alignment = PdfContentByte.ALIGN_LEFT;
		if (vtb.getAlignment() == StyleConstants.ALIGN_CENTER) {
			alignment = PdfContentByte.ALIGN_CENTER;
		}
		else if (vtb.getAlignment() == StyleConstants.ALIGN_RIGHT) {
			alignment = PdfContentByte.ALIGN_RIGHT;
		}
		TextLine[] lines = vtb.getTextBox().getLayouts(0);
		float[][] pos = vtb.getTextBox().getLayoutPositions();
		column.setSimpleColumn(bounds.getLeft(), bounds.getBottom(), bounds.getRight(), bounds.getTop() - offset);
		column.setIndent(0);
		for (int i=0 ; i < lines.length ; i++) {
			column.setYLine((float)(vtb.getBounds().getMaxY() - pos[i][1]));
			AttributedString prefix = lines[i].getPrefix() == null?null:lines[i].getPrefix().getAttributedString();
			AttributedString content = lines[i].getContent().getAttributedString();
			Phrase phrase = getPhrase(content);
			column.addText(phrase);
			column.go();
		}
		return column;
	}
	/**
	 * Walks the string run by run. Each run of identical attributes becomes one chunk whose font
	 * and color come from the FONT and FOREGROUND attributes, with a plain 12-point "Default" font
	 * and black when they are absent. Bullet-type attributes are skipped. Any other attribute
	 * throws a RuntimeException naming it.
	 */
	private Phrase getPhrase(AttributedString string) {
		Phrase phrase = new Phrase();
		AttributedCharacterIterator aci = string.getIterator();
		while (aci.getIndex() < aci.getEndIndex()) {
			int nextIndex = aci.getRunLimit();
			java.util.Map<java.text.AttributedCharacterIterator.Attribute,Object> attributes = aci.getAttributes();
			StringBuffer sb = new StringBuffer(nextIndex - aci.getIndex());
			for (int i=aci.getIndex() ; i < nextIndex ; i++) {
				aci.setIndex(i);
				sb.append(aci.current());
			}
			Chunk chunk = new Chunk(sb.toString());
			Iterator<AttributedCharacterIterator.Attribute> keys = attributes.keySet().iterator();
			java.awt.Font javaFont = new java.awt.Font("Default", Font.PLAIN, 12);
			java.awt.Color javaColor = Color.black;
			while (keys.hasNext()) {
				java.text.AttributedCharacterIterator.Attribute key = keys.next();
				if (TextAttribute.FOREGROUND.equals(key)) {
					javaColor = (Color) attributes.get(key);
				}
				else if (TextAttribute.FONT.equals(key)) {
					javaFont = (java.awt.Font) attributes.get(key);
				}
				else if (BasicElement.BulletType.equals(key)) {
					// bullet attributes are ignored
				}
				else {
					throw new RuntimeException("Unrecognized attribute: "+key+" ("+attributes.get(key)+")");
				}
			}
			chunk.setFont(FontFactory.getFont(javaFont.getFamily(), javaFont.getSize2D(), javaFont.getStyle(), javaColor));
			phrase.add(chunk);
			// Jumping to the run limit moves to the next run; at the end index the loop condition
			// fails, so an empty string gives an empty phrase.
			aci.setIndex(nextIndex);
		}
		return phrase;
	}
	/**
	 * Return an appearance that can be used for a text field.
	 * @param writer        the PdfWriter instance of the document
	 * @param tf        the TextField to be rendered as a variable text
	 * @param phrase        the text of the widget
	 * @return        the appearance instance of the Widget of the TextField
	 * @throws DocumentException
	 * @throws IOException
	 */
	private static PdfAppearance getTextAppearance(PdfWriter writer, TextField tf, Phrase phrase)
		throws IOException, DocumentException {
			// Uses the same clipped variable-text pattern as the scrolling text field: the column
			// starts 2 points in, and its bottom at −20000 lets overflow be clipped instead of
			// dropped.
			Rectangle box = tf.getBox();

			PdfAppearance app = PdfAppearance.createAppearance(writer, box.getWidth(), box.getHeight());
			app.beginVariableText();
			app.saveState();
			app.rectangle(0,0,box.getWidth(), box.getHeight());
			app.clip();
			app.newPath();

			ColumnText ct = new ColumnText(null);
			ct.setCanvas(app);
			ct.setSimpleColumn(2, -20000, box.getWidth(), box.getHeight());
			ct.setLeading(phrase.getLeading());
			ct.setAlignment(tf.getAlignment());
			ct.setText(phrase);
			ct.go();
			app.restoreState();
			app.endVariableText();
			return app;
		}
	/**
	 * Collects three parallel forms of the same styled text: a phrase of chunks for PDF layout, an
	 * XHTML document written through xml into inner, and the plain text of all spans in xmlstr.
	 */
	private static class StyledTextAccumulator {
		Phrase phrase = new Phrase();
		StringWriter inner = new StringWriter();
		XMLStreamWriter xml = null;
		StringBuilder xmlstr = new StringBuilder();

		/**
		 * The stream writer targets inner with UTF-8 declared, so inner holds the finished XML
		 * once the writer is closed.
		 */
		public StyledTextAccumulator() throws XMLStreamException {
			xml = StaxFactory.getStreamWriter(inner, "UTF-8");
		}
	}
	/**
	 * Walks the paragraph's elements and clips each element's offsets to the text length; elements
	 * starting past the end are skipped. Each element yields one chunk for the phrase plus one
	 * span per line in the XML, and each line break closes the current p and opens a new one.
	 * Numbered bullets count from 1 and restart whenever the bullet type changes. Spellcheck is
	 * turned off during the walk and turned back on before the document is closed.
	 */
	private StyledTextAccumulator exportStyledTextBox(StyledTextBox stb, PDFExportContext pdfContext, boolean useHyperlinkColorStates) throws Exception {
		stb.shouldRunSpellcheck(false);
		stb.getParagraph().collapseDataStructure();
		ParagraphElement elements = (ParagraphElement) stb.getParagraph().getElement();
		String text = stb.getText();
		int rootAlignment =  new Integer(stb.getAlignment());
		int count = elements.getElementCount();


		StyledTextAccumulator acc = new StyledTextAccumulator();
		acc.xml.writeStartDocument("1.0");
			acc.xml.writeStartElement("body");
				acc.xml.writeDefaultNamespace(NS_DEFAULT);
				acc.xml.writeNamespace(NS_XFA_PREFIX, NS_XFA);
				acc.xml.writeAttribute(NS_XFA, "contentType", "text/html");
				acc.xml.writeAttribute(NS_XFA, "APIVersion", Application.getApplicationName()+":"+Application.getApplicationVersion());
				acc.xml.writeAttribute(NS_XFA, "spec", "2.0");
				// bullet info always start at the beginning of a line
				acc.xml.writeStartElement("p");

					boolean isBulletChange=false;
					boolean isBeginningOfLine=true;
					Object currentBulletType = null;
					int currentBulletIndex = 1;

					for (int i = 0; i < count; i++) {
						BasicElement e = (BasicElement) elements.getElement(i);
						SimpleAttributeSet attributes = (SimpleAttributeSet) e.getAttributes();
						int startOffset = e.getStartOffset();
						int endOffset = e.getEndOffset();
						if (startOffset < text.length()) {
							if (endOffset > text.length()) {
								endOffset = text.length();
							}
							// A null bullet type is treated as the NONE constant, so a null and a
							// NONE element do not count as a bullet change.
							Object bulletType = attributes.getAttribute(BasicElement.BulletType);
							// normalize. BasicElement sometimes returns null for bullet information
							bulletType = (bulletType==null?BasicElement.BULLET_TYPE_NONE:bulletType);
							if (bulletType != currentBulletType) {
								currentBulletType = bulletType;
								isBulletChange = true;
								currentBulletIndex = 1;
							}
							else {
								isBulletChange = false;
							}
							String originalChunkText = text.substring(startOffset, endOffset);
							StringBuilder realChunkText = new StringBuilder();
							// The −1 limit keeps trailing empty strings: "one\ntwo\n" splits into
							// "one", "two" and "", and that last empty string marks that the chunk
							// ended with a line break.
							String[] chunkLines = originalChunkText.split("\r?\n" , -1);
							if (chunkLines.length == 0) {
								// empty implies that it is a break between paragraphs.
								acc.xml.writeEndElement();
								acc.xml.writeStartElement("p");
							}
							for (int j=0 ;j < chunkLines.length; j++) {
								String chunkLine = chunkLines[j];
								String prefix = "";
								boolean addBullet=true;
								boolean endOfLine=false;
								// On a chunk's first line, a bullet change that happens mid-line
								// with non-empty text gets a leading newline, so the new bullet
								// starts on its own line. The first line gets a bullet only if it
								// starts a line.
								if (j == 0) {
									if (isBulletChange && !isBeginningOfLine && chunkLine.length() > 0) {
										prefix="\n";
										isBeginningOfLine=true;
									}
									addBullet = isBeginningOfLine;
								}
								if (j + 1 < chunkLines.length) {
									// not the last line -- it's a special case if it's an empty line
									// that is the last line.
									endOfLine=true;
								}
								else {
									// Tracing "one\ntwo\n" with numbered bullets from the start of
									// a line: "1. one" and "2. two" each end a paragraph, and the
									// final empty string adds no bullet. It leaves
									// isBeginningOfLine true, so the next element's first line is
									// bulleted.
									if (chunkLine.length() == 0) {
										// if the last line is empty,
										// then it is break before a new bullet,
										// a special case indicated by "isBeginningOfLine"
										addBullet=false;
										isBeginningOfLine=true;
									}
									else {
										// normal
										addBullet=true;
										isBeginningOfLine=false;
									}

								}
								if (addBullet) {
									if (BasicElement.BULLET_TYPE_PLAIN.equals(currentBulletType)) {
										prefix+=((char)0x2022)+" ";
									}
									else if (BasicElement.BULLET_TYPE_NUMBER.equals(currentBulletType)) {
										prefix+=currentBulletIndex+". ";
										currentBulletIndex++;
									}
								}
								chunkLine = prefix+chunkLine;
								acc.xml.writeStartElement("span");

									// Writes the span's style attribute; a null chunk means only
									// the XML side is styled here.
									addChunkAttributes(pdfContext, acc, null, attributes, useHyperlinkColorStates, true, stb.getAlignment());

									acc.xml.writeCharacters(chunkLine);
									acc.xmlstr.append(chunkLine);

									realChunkText.append(chunkLine);
									if (endOfLine ) {
										realChunkText.append("\n");
									}
								acc.xml.writeEndElement();
								if (endOfLine ) {
									acc.xml.writeEndElement();
									acc.xml.writeStartElement("p");
								}

							} // end for
								// The chunk joins the element's lines with newlines and carries
								// the font, underline, text rise and link action. A file link adds
								// an attachment annotation with a 1×1 empty-template appearance,
								// placed by the chunk.
								Chunk c = new Chunk(realChunkText.toString());
								addChunkAttributes(pdfContext, acc, c, attributes, useHyperlinkColorStates, false, stb.getAlignment());
								Hyperlink link = (Hyperlink) e.getAttribute(BasicElement.Hyperlink);
								PdfAnnotation annotation = getAnnotation(pdfContext, link, null);
								if (annotation != null) {
									PdfTemplate appearance = PdfTemplate.createTemplate(pdfContext.writer, 1.f, 1.f);
									annotation.setAppearance(PdfAnnotation.APPEARANCE_NORMAL, appearance);
									c.setAnnotation(annotation);
								}

								acc.phrase.add(c);



						}
				} // end for
	stb.shouldRunSpellcheck(true);
			acc.xml.writeEndElement();
		acc.xml.writeEndElement();
		acc.xml.writeEndDocument();
		acc.xml.close();


		return acc;
	}
	/**
	 * Derives one element's PDF font, size and style. It applies them to the chunk when one is
	 * given and, when addStyle is set, writes the matching CSS as the span's style attribute. The
	 * size is the attribute size × 0.975, or × the subscript or superscript multiplier, rounded
	 * half up: 16 gives 16 and 40 gives 39. Without a size attribute it is 12.
	 */
	private void addChunkAttributes(PDFExportContext pdfContext, StyledTextAccumulator acc, Chunk chunk, SimpleAttributeSet e, boolean useHyperlinkColorStates, boolean addStyle, int alignment) throws IOException, Exception {
			java.awt.Font javaFont = BasicElement.getFont(e);
			float sizeMultiplier=0.975f;
			float dyFraction=0.0f;
			Object obj = e.getAttribute(BasicElement.Subscript);
			if (Boolean.TRUE.equals(obj)) {
				sizeMultiplier=BasicElement.SUBSCRIPT_SIZE_MULTIPLIER;
				dyFraction=-BasicElement.SUBSCRIPT_DY_FRACTION;
			}
			obj = e.getAttribute(BasicElement.Superscript);
			// Checked after subscript, so an element marked both is treated as superscript.
			if (Boolean.TRUE.equals(obj)) {
				sizeMultiplier=BasicElement.SUPERSCRIPT_SIZE_MULTIPLIER;
				dyFraction=-BasicElement.SUPERSCRIPT_DY_FRACTION;
			}
			int fontSize = 12;
			obj = e.getAttribute(BasicElement.FontSize);
			if (obj != null) {
				fontSize = (int)((((Number)obj).floatValue()*sizeMultiplier)+0.5f);

			}
			// Text rise applies only to chunks, as the font size × the vertical fraction; the
			// rich-text style carries no shift.
			if (chunk != null && dyFraction != 0) {
				chunk.setTextRise(fontSize*dyFraction);
			}
			boolean bold = false;
			obj = e.getAttribute(BasicElement.Bold);
			if (obj != null && ((Boolean)obj).booleanValue()) {
				bold=true;
			}
			boolean italic = false;
			obj = e.getAttribute(BasicElement.Italic);
			if (obj != null && ((Boolean)obj).booleanValue()) {
				italic=true;
			}
			java.awt.Color foregroundColor = java.awt.Color.black;
			obj = e.getAttribute(BasicElement.Foreground);
			if (obj instanceof Color) {
				foregroundColor = (java.awt.Color)obj;
			}
			boolean underline = false;
			obj = e.getAttribute(BasicElement.Underline);
			if (obj != null && ((Boolean)obj).booleanValue()) {
				underline=true;
			}
			com.lowagie.text.Font pdfFont = null;
			// Font lookup goes from the family embedded with Identity-H encoding, to the family in
			// WinAnsi not embedded, to the library's default base font. Each failure is logged,
			// and a later step is tried only when the earlier one gave null.
			try {
				pdfFont = FontFactory.getFont(javaFont.getFamily(),  BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
			}
			catch (Exception ex) {
				ErrorManager.println(ex);
				pdfFont = null;
			}
			if (pdfFont == null) {
				try {
					pdfFont = FontFactory.getFont(javaFont.getFamily(),  BaseFont.WINANSI, BaseFont.NOT_EMBEDDED);
				}
				catch (Exception ex) {
					ErrorManager.println(ex);
					pdfFont = null;
				}
			}
			if (pdfFont == null) {
				pdfFont = new com.lowagie.text.Font(BaseFont.createFont());
			}

			float pdfFontSize = fontSize;
			int pdfStyle = com.lowagie.text.Font.NORMAL;
			if (bold) {
				pdfStyle |= com.lowagie.text.Font.BOLD;
			}
			if (italic) {
				pdfStyle |= com.lowagie.text.Font.ITALIC;
			}
			Color pdfColor = foregroundColor;
			Hyperlink link = (Hyperlink) e.getAttribute(BasicElement.Hyperlink);
			if (link != null && link.isDelayActive()) {
				addWarning(new LocalizedString.Basic("PDFExporter.Warning.LinkDelays"));
			}
			// When link colors are in use, a link of any type but NONE takes the link's color, or
			// blue if it has none, and its underline setting. The CSS color still uses the
			// element's own foreground color, so only the chunk changes color.
			if (useHyperlinkColorStates) {
				if (link != null && link.getType() != Hyperlink.TYPE_NONE) {
					if (link.isUnderline()) {
						underline = true;
					}
					if (link.getColor() != null) {
						pdfColor = link.getColor();
					}
					else {
						pdfColor = Color.blue;
					}
				}
			}
			// Called for every element; with no link the action is null and nothing is attached.
			PdfAction action = getAction(pdfContext, link);
			if (chunk != null && action != null) {
				chunk.setAction(action);
			}
			pdfFont.setColor(pdfColor);
			pdfFont.setSize(pdfFontSize);
			pdfFont.setStyle(pdfStyle);
			if (chunk != null) {
				chunk.setFont(pdfFont);
				if (underline) {
					// The underline thickness is the font size / 24 and its offset is −0.1 × the
					// size, so at 12 points it is 0.5 thick and 1.2 below the baseline, drawn in
					// the chunk's color.
					chunk.setUnderline(pdfColor, 0, 1 / 24f, 0, -0.1f, 0);
				}
			}
			// The CSS follows the resolved PDF values, such as
			// "font-size:16.0pt;font-weight:bold;", then the family, hex color, underline and
			// alignment. Left alignment adds no text-align entry.
			String style = "";
			style += "font-size:"+pdfFontSize+"pt;";
			if (bold) {
				style+="font-weight:bold;";
			}
			if (italic) {
				style+="font-style:italic;";
			}
			style+="font-family:"+pdfFont.getFamilyname()+";";
			style+="color:#"+MiscAWT.RGBtoHex(foregroundColor)+";";
			if (underline) {
				style+="text-decoration:underline;";
			}
			if (alignment == StyleConstants.ALIGN_CENTER) {
				style+="text-align:center;";
			}
			else if (alignment == StyleConstants.ALIGN_RIGHT) {
				style+="text-align:right;";
			}
			if (style.endsWith(" ")) {
				style = style.substring(0,style.length()-1);
			}
			if (addStyle) {
				acc.xml.writeAttribute("style", style);
			}
	}
	/**
	 * Maps canvas coordinates to PDF points with one uniform scale, the smaller of the width and
	 * height ratios, and flips y because PDF's origin is at the bottom left. For an 800×600 canvas
	 * on a 612×792 page the scale is 0.765, so an object at (100,50) sized 100×50 becomes (76.5,
	 * 677.25)–(229.5, 753.75). Content is anchored at the top left, with no centering offset.
	 */
	private Rectangle computeBounds(Rectangle2D objectBounds, Rectangle2D canvasBounds, Rectangle pageBounds) {
		double xscale = pageBounds.getWidth() / canvasBounds.getWidth();
		double yscale = pageBounds.getHeight() / canvasBounds.getHeight();
		double scale = Math.min(xscale, yscale);
		double llx = objectBounds.getMinX()*scale;
		double lly = pageBounds.getHeight()-(objectBounds.getMaxY()*scale);
		double urx = objectBounds.getMaxX()*scale;
		double ury = pageBounds.getHeight()-(objectBounds.getY()*scale);
		return new Rectangle(
			(float)llx,
			(float)lly,
			(float)urx,
			(float)ury);
	}
	/**
	 * Returns null for a null image. The appearance matches the image size, draws it at the
	 * origin, and fills through a graphics state whose opacity is 255 × alpha truncated, so 0.5
	 * gives 127.
	 */
	private PdfAppearance createAppearance(Image bi, float alpha, PDFExportContext pdfContext) throws IOException, DocumentException {
		if (bi == null) return null;
		PdfAppearance appearance = pdfContext.canvas.createAppearance(bi.getWidth(), bi.getHeight());
		int x=0;
		int y=0;
		appearance.setGState(PDFGraphicsSupport.getFillGState((int)(255*alpha)));
		appearance.addImage(bi, bi.getWidth(), 0, 0, bi.getHeight(), x, y);
		return appearance;
	}
	/**
	 * Draws the netcast's box with a 1-point black border and its background fill when active.
	 * Each episode's file is embedded through the cache and attached at document level, and its
	 * text is rendered without link colors, with two blank lines after each episode. The combined
	 * text goes into a form field whose action asks the viewer to show its attachments, and a
	 * warning notes that no feed is produced.
	 */
	protected void exportNetcast(VisualNetcast netcast, AbstractExporter.ExportContext context) throws Exception {
		PDFExportContext pdfContext = (PDFExportContext) context;
		Rectangle bounds = computeBounds(netcast.getBounds(), netcast.getCanvas().getBounds(),
				pdfContext.doc.getPageSize());

		if (netcast.isBackgroundFillActive())  {
			bounds.setBackgroundColor(netcast.getBackgroundFill());
		}
		   bounds.setBorderColor(Color.BLACK);
		   bounds.setBorderWidth(1);
		   bounds.setBorder(Rectangle.BOX);
		pdfContext.canvas.rectangle(bounds);
		DocumentNode[] episodes = netcast.getChannel().getChildArray();
		Phrase p = new Phrase();
		for (int i=0;i <episodes.length ; i++) {
			VisualNetcastEpisode episode = (VisualNetcastEpisode) episodes[i];
			PdfFileSpecification fs = getEmbeddedFileSpecification(pdfContext, episode.getFile(), episode.getOriginalFileName());
			pdfContext.writer.addFileAttachment(fs);
			StyledTextBox stb = episode.getTextBox();
			StyledTextAccumulator acc = exportStyledTextBox(stb, pdfContext, false);
			p.add(acc.phrase);
			p.add(new Chunk("\n", acc.phrase.getFont()));
			p.add(new Chunk("\n", acc.phrase.getFont()));
		}
		if (p.getChunks().size() > 0) {
			// Created only when at least one episode produced text; the base font, size and color
			// come from the first chunk, and the field shows only the plain content of the phrase.
			TextField text = new TextField(pdfContext.writer, bounds, "netcast"+netcast.getID());
			Chunk chunk = (Chunk) p.getChunks().get(0);
			text.setFont(chunk.getFont().getBaseFont());
			text.setFontSize(chunk.getFont().getSize());
			text.setTextColor(chunk.getFont().getColor());
			text.setBackgroundColor(null);
			text.setOptions(37752833);
			text.setText(p.getContent());
			PdfFormField field = text.getTextField();
			field.setHighlighting(PdfFormField.HIGHLIGHT_NONE);
			field.setAction(PdfAction.javaScript("app.execMenuItem('ShowHideFileAttachment');", pdfContext.writer));
			pdfContext.writer.addAnnotation(field);
			addWarning(new LocalizedString.Basic("Exporter.Warning.PodcastNoRSS"));
		}
	}
	/**
	 * Draws the table in layers: its own fill and outer border, then each cell's background, then
	 * all cell borders, and finally the cell members on top. Borders are drawn in a pass after
	 * every fill, so no later cell background paints over a neighbour's edge.
	 */
	protected void exportTable(VisualTable table, com.t4l.export.AbstractExporter.ExportContext context) throws Exception {
		PDFExportContext pdfContext = (PDFExportContext) context;
		Rectangle2D canvasBounds = table.getCanvas().getBounds();
		Rectangle pageBounds = pdfContext.doc.getPageSize();
		// fill in main table
		Rectangle tableBounds = computeBounds(table.getBounds(), canvasBounds, pageBounds);
		if (table.isFillActive()) {
			tableBounds.setBackgroundColor((Color) table.getFill());
		}
		if (table.isStrokeActive()) {
			   tableBounds.setBorderColor((Color) table.getStrokePaint());
			   tableBounds.setBorderWidth(table.getStrokeWidth(table.getStroke()));
			   tableBounds.setBorder(Rectangle.BOX);
		}
		pdfContext.canvas.rectangle(tableBounds);
		// fill in child cells if they are backgrounded
		for (int i=0 ; i < table.getChildCount() ; i++) {
			VisualMember cellMember = (VisualMember) table.getChildAt(i);
			// Cells with no "cell background" value are left unfilled, showing the table fill
			// beneath.
			Color cellColor = (Color) cellMember.getValue("cell background");
			if (cellColor != null) {
				Rectangle2D cellBounds = table.getMemberCellBounds(cellMember, true);
				Rectangle pdfCellBounds = computeBounds(cellBounds, canvasBounds, pageBounds);
				pdfCellBounds.setBackgroundColor(cellColor);
				pdfContext.canvas.rectangle(pdfCellBounds);
			}
		}
		// add borders to cells. pdf structure makes this trickier
		if (table.isStrokeActive()) {
			for (int i=0 ; i < table.getChildCount() ; i++) {
				VisualMember cellMember = (VisualMember) table.getChildAt(i);
				Rectangle2D cellBounds = table.getMemberCellBounds(cellMember, true);
				Rectangle pdfCellBounds = computeBounds(cellBounds, canvasBounds, pageBounds);
				pdfCellBounds.setBorderColor((Color) table.getStrokePaint());
				pdfCellBounds.setBorderWidth(table.getStrokeWidth(table.getStroke()));
				pdfCellBounds.setBorder(Rectangle.BOX);
				pdfContext.canvas.rectangle(pdfCellBounds);
			}
		}
		// Cell members are exported after all table shapes so their content sits above fills and
		// borders.
		for (int i=0 ; i < table.getChildCount() ; i++) {
			export((VisualMember) table.getChildAt(i), context);
		}
	}
	protected void exportSWFMember(VisualSWFMember swfMember, com.t4l.export.AbstractExporter.ExportContext context) throws Exception {
		// SWF members use their source file as embedded media and always autoplay.
		exportScreenMember(swfMember, swfMember.getSourceFile(), true, context);
	}
	/**
	 * The media is referenced by URL rather than embedded, marked with the MIME type for swf
	 * files, and set to autoplay. The poster image and play icon are drawn as for other screen
	 * members.
	 */
	protected void exportWebBrowserMember(VisualWebBrowserMember yt, com.t4l.export.AbstractExporter.ExportContext context) throws Exception {
		PDFExportContext pdfContext = (PDFExportContext) context;
		String url = yt.getSWFURL();
		PdfFileSpecification fs = PdfFileSpecification.url(pdfContext.writer, url);
		exportScreenMember(yt, fs, MimeTypes.getMimeTypeForFileType("swf"), true, context);
	}


}
