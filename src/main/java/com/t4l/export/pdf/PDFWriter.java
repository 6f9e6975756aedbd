package com.t4l.export.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfWriter;
import com.t4l.export.AbstractExportWriter;
import com.t4l.export.Exportable;
import com.t4l.export.ExportableFilter;
import com.t4l.export.FileWriterDestination;
import com.t4l.export.html.HTMLResourceManager;
import com.t4l.io.ResourceManager;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.swing.TaskDescription;
import com.t4l.visual.VisualCanvas;

import java.io.OutputStream;
import java.net.URL;

/**
 * Writes the exported pages as one PDF file, a PDF page per canvas, sized like the canvas.
 */
public class PDFWriter extends AbstractExportWriter {
	final FileWriterDestination destination;
	final VisualCanvasSlideShowSettings settings;

	/**
	 * Pages are rendered at this multiple of their size, so images stay sharp when zoomed.
	 */
	static final int MAGNIFICATION = 2;

	public PDFWriter(FileWriterDestination destination, ExportableFilter filter, VisualCanvasSlideShowSettings settings) {
		this.destination = destination;
		this.settings = settings;
		setFilter(filter);
	}

	public boolean write(VisualCanvas background, VisualCanvas foreground, Exportable[] pages, TaskDescription taskDescription) throws Exception {
		destination.open();
		OutputStream out = destination.getOutputStream();
		try {
			Document doc = new Document();
			doc.setMargins(0, 0, 0, 0);
			PdfWriter writer = PdfWriter.getInstance(doc, out);
			PDFExporter exporter = new PDFExporter(settings);
			exporter.setFilter(getFilter());
			PDFExporter.PDFExportContext context = new PDFExporter.PDFExportContext(doc, writer, MAGNIFICATION, taskDescription, background, foreground);
			for (int i = 0; i < pages.length; i++) {
				// Checked before each page; the exception still runs the finally below, so the
				// stream and destination are closed.
				if (taskDescription != null) taskDescription.checkCancellation();
				VisualCanvas size = pages[i] instanceof VisualCanvas ? (VisualCanvas) pages[i] : background;
				// iText applies a page size only at open or newPage, so it is set before either. A
				// page that is not a canvas takes the background's size; with neither, the size
				// stays as it was.
				if (size != null) doc.setPageSize(new com.lowagie.text.Rectangle(size.getWidth(), size.getHeight()));
				if (i == 0) {
					doc.open();
					// The direct content is only available once the document is open, so the
					// context gets it after the first open.
					context.canvas = writer.getDirectContent();
				}
				else doc.newPage();
				exporter.export(pages[i], context);
			}
			// With no pages the document is never opened and finish is not called.
			if (pages.length > 0) exporter.finish(context);
			addWarnings(exporter.getWarnings());
			exporter.processErrors(this);
		} finally {
			// The stream is closed before the destination, on success and on failure alike.
			out.close();
			destination.close();
		}
		return true;
	}

	/**
	 * Whether there is a file to write to.
	 */
	public boolean isWriting() {
		return destination.isInitialized();
	}

	/**
	 * Everything goes straight into the PDF, so there are no resource files.
	 */
	protected void flushResources() throws Exception {
	}

	public URL getIndexURL() {
		return destination.getIndexURL();
	}

	protected ResourceManager createResourceManager() {
		return new HTMLResourceManager();
	}
}
