package com.t4l.visual.swing;

import com.t4l.debug.Debugger;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.ThumbnailComponent;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualShape;
import com.t4l.visual.job.RenderThumbnailJob;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.SystemColor;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class VisualThumbnailComponent extends ThumbnailComponent {
	private static final long serialVersionUID = 1L;
	
	/** The list we are showing items for. */
	private final VCGList list;
	int lastTextOffset = -1;

	VisualDocumentEditor docEditor;
	
	public VisualThumbnailComponent(VisualDocumentEditor docEditor, VCGList list) {
		this.list = list; 
		this.docEditor = docEditor;
	}
	
	/** The current node this is showing. */
	DocumentNode n;
	
	// whether we're selected or not
	boolean selected = false;
	boolean focused = false;

	/** Called to set which object we're showing. */
	public void setObject(DocumentNode object){
		// The preferred size is reset to a minimal 5x5 on every call, before the thumbnail size is
		// known.
		setInsets(list.pad);
		n = object;
		setPreferredSize(new Dimension(5, 5));
		// Groups are shown by their first child, repeated until a non-group is reached; each group
		// is assumed to have at least one child.
		while (object instanceof VisualCanvasGroup)
			object = object.getChildAt(0);
		if (object instanceof VisualCanvas) {
			VisualCanvas vc = (VisualCanvas)object;
			// if there is no thumbnail yet, render one
			if (!vc.hasThumbnail()) RenderThumbnailJob.guaranteeJobFor(
					list.frame,
					vc, VisualComponent.DEFAULT_TICK, 0,
					null, null, list.myImageFactory);
		}
	}

	ChangeListener repaintThumbJobListener = new ChangeListener(){
		public void stateChanged(ChangeEvent e) {
			RenderThumbnailJob job = (RenderThumbnailJob)e.getSource();
			VisualCanvas vc = job.getCanvas();
			// Job events can fire off the event thread, so the repaint is posted to Swing.
			SwingUtilities.invokeLater(new RepaintCanvas(vc));
		}
	};

	// Repaints the list cell showing the given canvas
	class RepaintCanvas implements Runnable {
		VisualCanvas vc;
		public RepaintCanvas(VisualCanvas vc){this.vc = vc;}
		public void run(){
			ListModel model = list.getModel();
			for (int i=0; i<model.getSize(); i++){
				DocumentNode obj = (DocumentNode)model.getElementAt(i);
				while (obj instanceof VisualCanvasGroup) {
					obj = obj.getChildAt(0);
				}
				// Only the first cell showing this canvas is repainted.
				if (obj == vc){
					Rectangle r = list.getCellBounds(i, i);
					list.repaint(r);
					return;
				}
			}
		}
	}


	/** 
	 * Returns the canvases contained in the given array. 
	 */
	private static VisualCanvas[] getCanvases(VisualComponent[] array) {
		int ctr=0;
		for (int i=0; i<array.length; i++) {
			if (array[i] instanceof VisualCanvas) ctr++;
		}
		VisualCanvas[] vc = new VisualCanvas[ctr];
		ctr=0;
		for (int i=0; i<array.length; i++) {
			if (array[i] instanceof VisualCanvas) vc[ctr++] = (VisualCanvas)array[i];
		}
		return vc;
	}
	
	/** Gets the images to paint in the {@link #paint(Graphics2D, Rectangle, BufferedImage[], Rectangle, String, Color, Rectangle2D)} method. */
	@Override
	public BufferedImage[] getImages() {
		Vector<BufferedImage> result = new Vector<BufferedImage>();
		DocumentNode node = n;
		while (node instanceof VisualCanvasGroup)
			node = node.getChildAt(0);

		// find appropriate thumb for this group
		if (node instanceof VisualCanvas) {
			VisualCanvas vc = (VisualCanvas)node;
			boolean wasCached = vc.isCached();
			boolean renderThumbnail = vc.isDirty() || !vc.hasThumbnail();
			if (PreferenceManager.roaming.getBoolean("thumbnails.alwaysRender", false))
				renderThumbnail = true;
			
			// if the last child is a shape, only render when it is finished
			int cc = vc.getChildCount();
			// An empty canvas has no trailing shape. An unfinished
			// trailing shape blocks a re-render, even when alwaysRender is set.
			if (cc > 0 && vc.getChildAt(cc-1) instanceof VisualShape) {
				renderThumbnail = ((VisualShape)vc.getChildAt(cc-1)).isFinished();
			}
			
			// if we're the middle canvas of a three-canvas page, show all three layers
			int[] pageIndex = docEditor.getPageIndexForComponent(vc);
			boolean foundLayers = false;
			if (pageIndex.length > 0) {
				final VisualComponent[] components = docEditor.getPage(pageIndex[0]);
				VisualCanvas[] canvases = getCanvases(components);
				// Only the middle canvas of a page with exactly three canvases shows all three
				// layers, stacked in page order.
				if (canvases.length == 3 && vc == canvases[1]) {
					foundLayers = true;
					for (int i=0; i<canvases.length; i++) {
						if (renderThumbnail) {
							result.add(canvases[i].getThumbnail(null, null, false));
						} else {
							result.add(canvases[i].getLastThumbnail(null, null, false, null));
						}
					}
				}
			}
			
			if (!foundLayers) {
				// just get our own thumbnail
				if (renderThumbnail)
					result.add(vc.getThumbnail(null, null, false));
				else
					result.add(vc.getLastThumbnail(null, null, false, null));
			}
			
			// Rendering may evict the canvas cache; it is restored when the canvas was cached
			// beforehand.
			if (!vc.isCached() && wasCached) {
				vc.cache();
			}
		} else
			result.add(list.createEmptyGroupThumbnail(new Dimension(2,2)));
		return result.toArray(new BufferedImage[result.size()]);
	}
	
	/** Do the actual painting. */
	@Override
	protected void paint(
			Graphics2D g, Rectangle frameBounds, BufferedImage[] images, Rectangle imageBounds,
			String text, Color textColor, Rectangle2D textBounds) {
		if (!list.isOpaque()){
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			Shape textBackground = new RoundRectangle2D.Float(
					(float)textBounds.getX()-3,
					(float)textBounds.getY()-3,
					(float)textBounds.getWidth()+6,
					(float)textBounds.getHeight()+6,
					8, 8);
			
			// DstOver paints behind what is already drawn, so the rounded label background sits
			// under the existing pixels.
			g.setComposite(AlphaComposite.DstOver);
			g.setColor(new Color(0, 0, 0, 50));
			g.draw(textBackground);
			g.setColor(SystemColor.textHighlight);
			g.fill(textBackground);
			g.setComposite(AlphaComposite.SrcOver);
		}
		super.paint(g, frameBounds, images, imageBounds, text, textColor, textBounds);
		for (int i=0; i<images.length; i++) {
			if (list.myImageFactory != null)
				list.myImageFactory.checkinImage(images[i]);
			// The images are returned to the factory after one paint, so each paint needs fresh
			// ones from getImages.
			images[i] = null;
		}
		list.paintDecorations(g, list, n, imageBounds, textBounds);
		// Cells being dragged are washed out with translucent white while a drop position is
		// shown.
		if (list.isOpaque() && list.isDraggingNow() && list.getIndicatedPosition() != -1) {
			Object[] dragging = list.getDraggingObjects();
			for (int i=0; i<dragging.length; i++) {
				if (n == dragging[i]) {
					g.setColor(new Color(255,255,255,200));
					g.fillRect(0, 0, list.getWidth(), list.getHeight());
				}
			}
		}
		if (Debugger.getMask(Debugger.Mask.REPAINT)) {
			// Debug tint: the hue advances on each repaint, wrapping to 0 past 1, so successive
			// repaints show different colours.
			VCGList.hue += 0.27f;
			if (VCGList.hue > 1.0f) VCGList.hue = 0.0f;
			Color c = Color.getHSBColor(VCGList.hue, 1, 1);
			c = new Color(c.getRed(), c.getGreen(), c.getBlue(), 60);
			g.setColor(c);
			g.fillRect(0, 0, list.getWidth(), list.getHeight());
		}
	}

	/** Gets the text we show on this thumbnail component. */
	@Override
	public String getText() {
		if (n != null) return n.getName();
		else return "";
	}
	
}
