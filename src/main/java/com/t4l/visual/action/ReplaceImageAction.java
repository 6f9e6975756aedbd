/*
 * Replaces the pixels of a VisualImage inside a rectangle with those of a new image, in one of two
 * modes fixed at construction. In contrast mode (local collaboration group and the "size"
 * performance preference) one file is written by ContrastImage; doWork adds it and undoWork
 * subtracts it. Otherwise the new pixels are cached to one file, and the first doWork caches the
 * old area to another for undo. The files are published as collaboration resources and reattached
 * by key.
 */
package com.t4l.visual.action;

import com.google.common.collect.Maps;
import com.t4l.Closet;
import com.t4l.TechnicalException;
import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.action.NoChangeException;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.resource.CollaborationResourceGenerator;
import com.t4l.collaboration.resource.FileCollaborationResource;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.image.ImageUtilities;
import com.t4l.io.SerializableFile;
import com.t4l.prefs.PreferenceManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualImage;
import com.t4l.visual.job.CropJob;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ReplaceImageAction extends AsynchronousAction {

	private static final String ORIGINAL_AREA_FILE = "ReplaceImage.OriginalArea";

	private static final String NEW_LAYER_FILE = "ReplaceImage.NewLayer";
	
	private static final String CONTRAST_FILE = "ReplaceImage.Contrast";

	private static final long serialVersionUID = 1L;

	Rectangle area;

	/**
	 * Cached old pixels of area, written on the first non-contrast doWork. Being transient, it
	 * reaches other peers only as a published resource.
	 */
	transient File originalArea;

	transient File newLayerFile;
	
	transient File contrastFile;
	
	final boolean usingContrast;

	public ReplaceImageAction(InitiatingActionContext actionContext,
			VisualImage visualImage, BufferedImage newImage)
			throws LockedException, NoChangeException {
		this(actionContext, visualImage, newImage, null, null);
	}

	public ReplaceImageAction(InitiatingActionContext actionContext,
			VisualImage visualImage, BufferedImage newImage, Rectangle effectedArea)
			throws LockedException, NoChangeException {
		this(actionContext, visualImage, newImage, effectedArea, null);
	}

	public ReplaceImageAction(InitiatingActionContext actionContext,
			VisualImage visualImage, BufferedImage newImage, Rectangle effectedArea, Rectangle newImageArea)
			throws LockedException, NoChangeException {
		super(actionContext, new DocumentNode[] { visualImage });
		// Remembers the cached state so the finally block can cache the image again after its
		// pixels are read.
		boolean wasCached = visualImage.isCached();
		try {
			long t = System.currentTimeMillis();
			BufferedImage sourceImage = visualImage.getBufferedImage();

			if (effectedArea != null){
				area = new Rectangle(effectedArea);
			}
			else{
				// Without a given area, CropJob.getContrastBounds supplies one from the new and
				// old images. A null result means no change and throws NoChangeException.
				area = CropJob.getContrastBounds(newImage, sourceImage);
			}
			t = System.currentTimeMillis() - t;


			if (area == null) {
				throw new NoChangeException();
			}
			try{
				Rectangle newArea = newImageArea;
				if (newArea == null){
					// Source rectangle in the new image: the same area when both images are the
					// same size, otherwise the whole new image. Example: a 40x30 new image over a
					// larger source gives (0, 0, 40, 30).
					if (sourceImage.getWidth() == newImage.getWidth() && sourceImage.getHeight() == newImage.getHeight()){
						newArea = new Rectangle(area);
					}
					else{
						newArea = new Rectangle(0, 0, newImage.getWidth(), newImage.getHeight());
					}
				}
				
				t = System.currentTimeMillis();
				usingContrast = actionContext.getDocumentEditor().getCollaborationGroup().isLocal()
					&& PreferenceManager.roaming.getString("Image.Performance", "size").equals("size");
				if (usingContrast){
					contrastFile = ContrastImage.write(sourceImage, newImage, area, newArea, false);
				}
				else{
					newLayerFile = MiscAWT.cache(-1L,
						newImage, newArea);

				}
				t = System.currentTimeMillis() - t;
				
			}
			catch(RuntimeException e){
				throw e;
			}
			catch(Exception e){
				TechnicalException technicalException = new TechnicalException(e);
				throw technicalException;
			}
		}
		finally{
			if (wasCached){
				visualImage.cache();
			}
		}
		
	}
	
	public boolean isUsingContrast(){
		return usingContrast;
	}
	
	public Map<String, CollaborationResourceGenerator> getPublishedResources() {
		Map<String, CollaborationResourceGenerator> resources = Maps.newHashMap();
		if (usingContrast){
			resources.put(CONTRAST_FILE, new FileCollaborationResource(
				contrastFile, false, true));
		}
		else{
			resources.put(NEW_LAYER_FILE, new FileCollaborationResource(
				newLayerFile, false, true));
			// originalArea exists only once doWork has run here, so it is published only then.
			if (originalArea != null){
				resources.put(ORIGINAL_AREA_FILE, new FileCollaborationResource(
						originalArea, false, true));
			}
		}
		return resources;
	}

	public List<String> getRequiredResources() {
		if (usingContrast){
			return Arrays.asList(new String[] { CONTRAST_FILE });
		}
		else if (originalArea == null){
			return Arrays.asList(new String[] { NEW_LAYER_FILE});
		}
		return Arrays.asList(new String[] { NEW_LAYER_FILE, ORIGINAL_AREA_FILE });
	}

	public void attachPublishedResources(
			Map<String, Serializable> resources)
			throws Exception {
		if (usingContrast){
			contrastFile = ((SerializableFile) resources.get(CONTRAST_FILE))
				.getFile();
		}
		else{
			newLayerFile = ((SerializableFile) resources.get(NEW_LAYER_FILE))
				.getFile();
			// Absent when the publisher had no originalArea; doWork then caches one locally.
			SerializableFile originalFileResource = ((SerializableFile) resources.get(ORIGINAL_AREA_FILE));
			if (originalFileResource != null){
				originalArea = originalFileResource.getFile();
			}
		}
		
		
	}
	
	protected final void doRepaint(ActionContext context, Rectangle dirtyBounds){
		if (area != null){
			Frame f = context.getDocumentEditor().getRootFrame();
			if (f instanceof ApplicationFrame){
				ApplicationFrame af = (ApplicationFrame) f;
				VisualCanvasPanel vcp = af.getVisualCanvasPanel();
				if (vcp != null){
					//needs transformation
					Rectangle transformedBounds = vcp.transformToScreen(area).getBounds();
					super.doRepaint(context, MiscAWT.round(transformedBounds, true));
					return;
				}
			}
		}
		super.doRepaint(context, dirtyBounds);
	}

	protected boolean concatenateAfter(ActionContext context,
			Action earlierAction) {
		return false;
	}

	protected void doWork(ActionContext context) throws Exception {
		DocumentNode[] changed = getChangedObjects(context);
		if (changed.length == 0) {
			System.out.println("Could not find changed image in ReplaceImageAction.doWork");
			return;
		}
		VisualImage visualImage = (VisualImage) changed[0];
		boolean wasCached = visualImage.isCached();
		BufferedImage bi = visualImage.getBufferedImage();
		try{
			long t = System.currentTimeMillis();
			if (usingContrast){
				ContrastImage.add(bi, contrastFile, area);
			}
			else{
				// Cached only on the first run, so redo keeps the pixels from before the first
				// replace.
				if (originalArea == null){
					originalArea = MiscAWT.cache(-1L,
							bi, area);
				}

				BufferedImage newData = MiscAWT.uncache(null, newLayerFile, "");
				replace(bi, newData, area);
			}
			t = System.currentTimeMillis() - t;
		}
		finally{
			// In finally, so the buffer is set back, marked dirty and re-cached if it was, even
			// when the change throws.
			visualImage.setBufferedImage(bi);
			visualImage.setDirty(true);
			if (wasCached){
				visualImage.cache();
			}
		}

	}

	// used to take a buffered image and layer it on top of another at the
	// specified bounds
	public static void replace(BufferedImage bi, BufferedImage newData, Rectangle r) {
		// Copies newData's top-left r.width by r.height block row by row into bi at r's position.
		// Example: r = (10, 5, 3, 2) copies newData rows 0 and 1 to bi rows 5 and 6, columns 10 to
		// 12. The row buffer comes from Closet and goes back to it, and newData is then checked in
		// via ImageUtilities.
		int[] row = Closet.getIntArray(r.width);
		for (int y = r.y; y < r.y + r.height; y++) {
			newData.getRaster().getDataElements(0, y - r.y, r.width, 1, row);
			bi.getRaster().setDataElements(r.x, y, r.width, 1, row);
		}
		Closet.putIntArray(row);
		//the image is done 
		ImageUtilities.checkinImage(newData);
	}

	protected void undoWork(ActionContext context) throws Exception {
		DocumentNode[] changed = getChangedObjects(context);
		if (changed.length == 0) {
			System.out.println("Could not find changed image in ReplaceImageAction.undoWork");
			return;
		}
		VisualImage visualImage = (VisualImage) changed[0];
		boolean wasCached = visualImage.isCached();
		BufferedImage bi = visualImage.getBufferedImage();
		try{
			long t = System.currentTimeMillis();
			if (usingContrast){
				ContrastImage.subtract(bi, contrastFile, area);
			}
			else{
				// When area spans the whole image, the cached original becomes the buffer.
				// Otherwise only the area is copied back into the current buffer.
				if (area.width == bi.getWidth() &&
					area.height == bi.getHeight()){
					bi = MiscAWT.uncache(bi, originalArea, null);
				}
				else{
					BufferedImage original = MiscAWT.uncache(null, originalArea, null);
					replace(bi, original, area);
				}
			}
			t = System.currentTimeMillis() - t;
		}
		finally{
			visualImage.setBufferedImage(bi);
			visualImage.setDirty(true);
			if (wasCached){
				visualImage.cache();
			}
		}
	}
}
