package com.t4l.visual;

import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.TaskDescription;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.Dimension;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A document whose first child is always a VisualCanvasGroup holding the pages; init() creates
 * that group when there are no children and rejects any other first child.
 */
public class Pixie3Document extends VisualCanvasGroup {
	private static final long serialVersionUID = 1L;
	/**
	 * Transient because it only points at the first child, and init() sets it again after every
	 * construction or deserialization.
	 */
	transient VisualCanvasGroup pixiePages;

	/**
	 * Makes a new Pixie3Document
	 */
	public Pixie3Document() {
		// Calls init() after super so the page group exists before any constructor adds canvases
		// to it.
		super(true);
		init();
	}

	/**
	 * Creates a Pixie3Document using the given XML tag structure to initialize
	 * it, using the given hashtable of objects by unique id and a preview image
	 * size of the given dimension, logging errors if desired to a temp log
	 * file, using the given TaskDescription to update progress, and the given
	 * ImageFilter to filter any retrieved or created images.
	 * 
	 * @param doc
	 *            the XMLTag describing this Pixie3Document
	 * @param resources
	 *            the Hashtable of objects by unique label
	 * @param thumbnailSize
	 *            the desired size of the preview image
	 * @param printErrors
	 *            a boolean indicating whether or not to print errors to a temp
	 *            log file
	 * @param td
	 *            the TaskDescription to use to update completion percentage
	 * @param tempFilter
	 *            the ImageFilter to use to filter loaded or generated preview
	 *            images
	 */
	public Pixie3Document(XMLTag doc, Hashtable resources, Dimension thumbnailSize, boolean printErrors,
			TaskDescription td, ImageFilter tempFilter) {
		super(doc, resources, thumbnailSize, printErrors, td, tempFilter);
		init();
	}

	/**
	 * Creates a Pixie3Document using the given StaxDocumentReader to parse and
	 * read as needed, using the given hashtable of objects by unique id and a
	 * preview image size of the given dimension, logging errors if desired to a
	 * temp log file, using the given TaskDescription to update progress, and
	 * the given ImageFilter to filter any retrieved or created images.
	 * 
	 * @param doc
	 *            the StaxDocumentReader to read this Pixie3Document from
	 * @param resources
	 *            the Hashtable of objects by unique label
	 * @param thumbnailSize
	 *            the desired size of the preview image
	 * @param printErrors
	 *            a boolean indicating whether or not to print errors to a temp
	 *            log file
	 * @param td
	 *            the TaskDescription to use to update completion percentage
	 * @param tempFilter
	 *            the ImageFilter to use to filter loaded or generated preview
	 *            images
	 */
	public Pixie3Document(StaxDocumentReader doc, Hashtable resources, Dimension thumbnailSize, boolean printErrors,
			TaskDescription td, ImageFilter tempFilter) {
		super(doc, resources, thumbnailSize, printErrors, td, tempFilter);
		init();
	}

	/**
	 * Creates a Pixie3Document that copies the given VisualCanvasGroup. Child
	 * nodes become copies only if <code>clone</code> is true.
	 * 
	 * @param vcg
	 *            the VisualCanvasGroup to copy
	 * @param clone
	 *            a boolean indicating if child nodes should become copies
	 */
	public Pixie3Document(VisualCanvasGroup vcg, boolean clone) {
		super(vcg, clone);
		init();
	}

	/**
	 * Creates a Pixie3Document that is a shallow copy of the given
	 * VisualCanvasGroup
	 * 
	 * @param vcg
	 *            the VisualCanvasGroup to copy
	 */
	public Pixie3Document(VisualCanvasGroup vcg) {
		super(vcg);
		init();
	}

	/**
	 * Creates a new Pixie3Document by wrapping the given VisualCanvas
	 */
	public Pixie3Document(VisualCanvas canvas) {
		super(true);
		init();
		// The canvas goes into the page group, not directly into this document, so the first child
		// stays the page group.
		getPixiePageGroup().add(canvas);
	}

	/**
	 * Creates a new Pixie3Document by wrapping the given VisualCanvases
	 */
	public Pixie3Document(VisualCanvas[] canvases) {
		super(true);
		init();
		ArrayList<VisualCanvas> collection = new ArrayList<VisualCanvas>();
		for (int i = 0; i < canvases.length; i++) {
			collection.add(canvases[i]);
		}
		// Inserts at index 0, so the given canvases come before any pages already in the group,
		// keeping array order.
		getPixiePageGroup().addAll(0, collection);
	}

	@Override
	protected void readObjectData(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		super.readObjectData(ois);
		// Rebinds the transient page reference after the inherited data, including children, has
		// been restored.
		init();
	}

	/**
	 * Throws when there are no pages, since the first canvas is read without a length check.
	 */
	public boolean isUniformPageSize() {
		VisualCanvas[] canvases = getPixiePages();
		boolean uniformSize = true;
		Dimension size = new Dimension(canvases[0].getWidth(), canvases[0].getHeight());

		for (int i = 1; i < canvases.length && uniformSize; i++) {
			int w = canvases[i].getWidth(), h = canvases[i].getHeight();
			if (size.width != w || size.height != h) {
				uniformSize = false;
			}
		}

		return uniformSize;
	}

	/**
	 * Returns the common page size when all pages match. Otherwise it returns the widest width at
	 * a 4:3 height, e.g. pages of 800x600 and 1024x500 give 1024x768.
	 */
	public Dimension getPreferredExportSize() {
		VisualCanvas[] canvases = getPixiePages();
		boolean uniformSize = true;
		Dimension size = new Dimension(canvases[0].getWidth(), canvases[0].getHeight());

		// Only sizes that differ from the running maximum widen it, so with uniform pages the
		// first page's size is returned unchanged.
		for (int i = 1; i < canvases.length; i++) {
			int w = canvases[i].getWidth(), h = canvases[i].getHeight();
			if (size.width != w || size.height != h) {
				uniformSize = false;
				size.width = Math.max(size.width, canvases[i].getWidth());
				size.height = Math.max(size.height, canvases[i].getHeight());
			}
		}

		if (!uniformSize) {
			// Integer division comes first, so a width of 1022 gives (1022/4)*3 = 765, not 766.5.
			size.height = (size.width / 4) * 3;
		}

		return size;
	}

	private void init() {
		// A new or empty document gets a page group tagged "pixie.id" = "pages"; loaded documents
		// keep the group they already have.
		if (getChildCount() == 0) {
			VisualCanvasGroup pixiePages = new VisualCanvasGroup(false);
			pixiePages.setValue("pixie.id", "pages");
			add(pixiePages);
		}

		// the first child holds the pages
		if (getChildAt(0) instanceof VisualCanvasGroup) {
			this.pixiePages = (VisualCanvasGroup) getChildAt(0);
		} else {
			// A loaded document whose first child is not a group cannot be used as a page
			// container.
			throw new RuntimeException("Unrecognized format");
		}
	}

	/**
	 * Gets String serialization type tag.
	 * 
	 * @return the String unique tag indicating the corresponding type of
	 *         object to which this tag refers
	 */
	@Override
	public String getXMLObjectType() {
		return "pixie3";
	}

	public VisualCanvasGroup getPixiePageGroup() {
		return pixiePages;
	}

	public VisualCanvas[] getPixiePages() {
		return pixiePages.getAllCanvases();
	}
}
