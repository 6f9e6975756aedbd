/*
 * Exports visual components by type. export runs an optional ExportableFilter, then sends the
 * component to the first matching exportX hook; most hooks fall back to the abstract exportMember,
 * and exportCanvas is abstract too. Any exception a hook throws is caught, logged to standard
 * error and folded into a deduplicated error list, which processErrors later hands to an
 * AbstractExportWriter as non-fatal errors. Subclasses use the protected helpers to rasterize
 * members into pooled images and to register those images and paint textures as named resources
 * with a ResourceManager. Other helpers derive file names, alt text and links, and warnings
 * collect in a sorted set that callers read after exporting.
 */
package com.t4l.export;

import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.html.Hyperlink;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.ImageUtilities;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.ImageResourceWriter;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.looks.Look;
import com.t4l.raster.looks.LookRendering;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;
import com.t4l.util.Strings;
import com.t4l.visual.AbstractVisualGroup;
import com.t4l.visual.VisualAnimation;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualSWFMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualScrollPaneTextBox;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.VisualWebBrowserMember;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.animation.VisualGIFAnimationMember;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Subclasses must supply exportCanvas and exportMember. Overriding a typed hook such as
 * exportImage replaces the exportMember fallback for that type only.
 */
public abstract class AbstractExporter {
	
	/**
	 * Sorted, duplicate-free set of warnings. A TreeSet needs LocalizedString keys that compare
	 * with each other, and adding an equal key again still leaves one entry.
	 */
	private final Set<LocalizedString> warnings = new TreeSet<>();

	/**
	 * One distinct error message pair, with a count of how many times it was reported; count
	 * starts at 1 for the first report.
	 */
	static class ExportError {
		String singleMessage;
		String multipleMessage;
		int count = 1;
		public ExportError(String singleMsg, String multipleMsg) {
			this.singleMessage = singleMsg;
			this.multipleMessage = multipleMsg;
		}
		public void addInstance() {
			++count;
		}
		/**
		 * Chooses the wording by count: once addError has seen the same pair twice, count is 2 and
		 * the multiple-form message is returned.
		 */
		public String toString() {
			if (count > 1)
				return multipleMessage;
			else
				return singleMessage;
		}
	}
	
	/**
	 * ExportError entries in first-report order; addError locks on this list while it searches and
	 * appends.
	 */
	private List errors = new ArrayList();
	
	/**
	 * Reports each distinct error exactly once, so ten failures of one kind produce one message in
	 * its multiple form rather than ten entries.
	 */
	public void processErrors(AbstractExportWriter writer) {
		for (int i = 0; i < this.errors.size(); i++) {
			ExportError error = (ExportError) this.errors.get(i);
			writer.addNonFatalError(error.toString(), null);
		}
	}
	
	public void addError(String singleMessage, String multipleMessage) {
		// The search and the append happen under one lock, so two threads reporting the same pair
		// cannot both add a new entry.
		synchronized (this.errors) {
			for (Iterator i = this.errors.iterator(); i.hasNext(); ) {
				ExportError error = (ExportError) i.next(); 
				// A match needs both strings to be equal; the same single message paired with a
				// different multiple message counts as a separate error.
				if (error.singleMessage.equals(singleMessage)
					&& error.multipleMessage.equals(multipleMessage)) {
					error.addInstance();
					return;
				}
			}
			this.errors.add(new ExportError(singleMessage, multipleMessage));
		}
		
	}
	
	/**
	 * Empty base type that subclasses extend to carry their own per-export state through export
	 * and every hook.
	 */
	public static abstract class ExportContext {}
	
	/**
	 * Null means every component is exported as given.
	 */
	private ExportableFilter filter = null;
	
	public ExportableFilter getFilter(){
		return filter;
	}
	public void setFilter(ExportableFilter filter){
		this.filter = filter;
	}
	
	/**
	 * Entry point for one component. Exceptions never escape; they are recorded with addError
	 * instead, so one failing member does not stop the export of the rest.
	 */
	public final void export(Exportable component, ExportContext context) {
		try {
			if(filter != null){
				// The filter may substitute another component or return null to skip this one; the
				// substitute is what gets dispatched and named in any error.
				component = filter.filterExportable(component);
				if( component == null)
					return;
			}
			// Tests run in order and the first match wins, so a more specific type must be tested
			// before a type it extends. VisualMember comes last as the catch-all, and a component
			// matching none of these is ignored without error.
			if (component instanceof VisualCanvas) {
				exportCanvas((VisualCanvas) component, context);
			} else if (component instanceof VisualImage) {
				exportImage((VisualImage) component, context);
			} else if (component instanceof VisualNetcast) {
				exportNetcast((VisualNetcast) component, context);
			} else if (component instanceof VisualNetcastEpisode) {
				exportNetcastEpisode((VisualNetcastEpisode) component, context);
			} else if (component instanceof VisualAnimation) {
				exportAnimation((VisualAnimation) component, context);
			} else if (component instanceof VisualGIFAnimationMember) {
				exportGIFAnimationMember((VisualGIFAnimationMember) component, context);
			} else if (component instanceof VisualAnimationMember) {
				exportAnimationMember((VisualAnimationMember) component, context);
			} else if (component instanceof VisualGroup) {
				exportGroup((VisualGroup) component, context);
			} else if (component instanceof VisualScrollPaneTextBox) {
				exportScrollPaneTextBox((VisualScrollPaneTextBox) component, context);
			} else if (component instanceof VisualScrollPane) {
				exportScrollPane((VisualScrollPane) component, context);
			} else if (component instanceof VisualTextBox) {
				exportTextBox((VisualTextBox) component, context);
			} else if (component instanceof VisualShape) {
				exportShape((VisualShape) component, context);
			} else if (component instanceof VisualSWFMember) {
				exportSWFMember((VisualSWFMember) component, context);
			} else if (component instanceof VisualTable) {
				exportTable((VisualTable) component, context);
			} else if (component instanceof VisualWebBrowserMember.Wixie) {
				exportWixieProjectMember((VisualWebBrowserMember.Wixie) component, context);
			} else if (component instanceof VisualWebBrowserMember.YouTube) {
				exportYouTubeMember((VisualWebBrowserMember.YouTube) component, context);
			} else if (component instanceof VisualWebBrowserMember.TeacherTube) {
				exportTeacherTubeMember((VisualWebBrowserMember.TeacherTube) component, context);
			} else if (component instanceof VisualWebBrowserMember.T4LConnect) {
				exportT4LConnectMember((VisualWebBrowserMember.T4LConnect) component, context);
			} else if (component instanceof VisualMember) {
				exportMember((VisualMember) component, context);
			}
		} catch (Exception e) {
			// Message keys are chosen by component kind and formatted with the owning canvas name,
			// so repeated failures of one kind on one canvas merge into a single entry in
			// addError.
			String singleMessage, multipleMessage;
			if (component instanceof VisualCanvas) {
				VisualCanvas canvas = (VisualCanvas) component;
				singleMessage = Strings.Get("AbstractExporter.canvasErrorSingle", 
					canvas.getName());
				multipleMessage = Strings.Get("AbstractExporter.canvasErrorMultiple",
					canvas.getName());
			} else if (component instanceof VisualMember) {
				VisualMember member = (VisualMember) component;
				VisualCanvas canvas = member.getCanvas();
				if (member instanceof VisualImage) {
					singleMessage = Strings.Get("AbstractExporter.imageErrorSingle", 
						canvas.getName());
					multipleMessage = Strings.Get("AbstractExporter.imageErrorMultiple",
						canvas.getName());
				} else if (member instanceof VisualNetcast || 
					member instanceof VisualNetcastEpisode) {
					singleMessage = Strings.Get("AbstractExporter.netcastErrorSingle", 
						canvas.getName());
					multipleMessage = Strings.Get("AbstractExporter.netcastErrorMultiple",
						canvas.getName());
				} else if (member instanceof VisualGIFAnimationMember) {
					singleMessage = Strings.Get("AbstractExporter.gifErrorSingle", 
						canvas.getName());
					multipleMessage = Strings.Get("AbstractExporter.gifErrorMultiple",
						canvas.getName());
				} else if (member instanceof VisualAnimation ||
					member instanceof VisualAnimationMember) {
					singleMessage = Strings.Get("AbstractExporter.animationErrorSingle", 
						canvas.getName());
					multipleMessage = Strings.Get("AbstractExporter.animationErrorMultiple",
						canvas.getName());
				} else if (member instanceof VisualScrollPaneTextBox || 
				    member instanceof VisualScrollPane || 
				    member instanceof VisualTextBox) {
					singleMessage = Strings.Get("AbstractExporter.textErrorSingle", 
						canvas.getName());
					multipleMessage = Strings.Get("AbstractExporter.textErrorMultiple",
						canvas.getName());
				} else if (component instanceof VisualShape) {
					singleMessage = Strings.Get("AbstractExporter.shapeErrorSingle", 
						canvas.getName());
					multipleMessage = Strings.Get("AbstractExporter.shapeErrorMultiple",
						canvas.getName());
				} else if (component instanceof VisualSWFMember) {
					singleMessage = Strings.Get("AbstractExporter.swfErrorSingle", 
						canvas.getName());
					multipleMessage = Strings.Get("AbstractExporter.swfErrorMultiple",
						canvas.getName());
				} else if (component instanceof VisualTable) {
					singleMessage = Strings.Get("AbstractExporter.tableErrorSingle", 
						canvas.getName());
					multipleMessage = Strings.Get("AbstractExporter.tableErrorMultiple",
						canvas.getName());
				} else if (component instanceof VisualWebBrowserMember.Wixie) {
					singleMessage = Strings.Get("AbstractExporter.wixieErrorSingle", 
						canvas.getName());
					multipleMessage = Strings.Get("AbstractExporter.wixieErrorMultiple",
						canvas.getName());
				} else if (component instanceof VisualWebBrowserMember.YouTube) {
					singleMessage = Strings.Get("AbstractExporter.youTubeErrorSingle", 
						canvas.getName());
					multipleMessage = Strings.Get("AbstractExporter.youTubeErrorMultiple",
						canvas.getName());
				} else if (component instanceof VisualWebBrowserMember.TeacherTube) {
					singleMessage = Strings.Get("AbstractExporter.teacherTubeErrorSingle", 
						canvas.getName());
					multipleMessage = Strings.Get("AbstractExporter.teacherTubeErrorMultiple",
						canvas.getName());
				} else if (component instanceof VisualWebBrowserMember.T4LConnect) {
					singleMessage = Strings.Get("AbstractExporter.T4LConnectErrorSingle", 
						canvas.getName());
					multipleMessage = Strings.Get("AbstractExporter.T4LConnectErrorMultiple",
						canvas.getName());
				}
				else {
					singleMessage = Strings.Get("AbstractExporter.memberErrorSingle", 
						canvas.getName());
					multipleMessage = Strings.Get("AbstractExporter.memberErrorMultiple",
						canvas.getName());
				}
			} else {
				// Components that are neither canvases nor members get a generic pair without a
				// canvas name.
				singleMessage = Strings.Get("AbstractExporter.genericErrorSingle"); //$NON-NLS-1$
				multipleMessage = Strings.Get("AbstractExporter.genericErrorMultiple"); //$NON-NLS-1$
			}
			// The class name, stack trace and tree position go to standard error for diagnosis
			// only; the user-facing report is the message pair added below.
			if(component != null){
				if(component instanceof DocumentNode){
					DocumentNode node = (DocumentNode)component;
					System.err.println("The following error occurred exporting a "+node.getClass().getName()+"( id="+node.getID()+")");
					TreePosition.println(node, System.err);
				}
				else {
					System.err.println("The following error occurred exporting a "+component.getClass().getName());
				}
				ErrorManager.println(e);
			}
			addError(singleMessage, multipleMessage);
		}
	}
	
	protected void exportAnimation(VisualAnimation animation, ExportContext context)
		throws Exception {
		exportMember(animation, context);
	}

	protected void exportAnimationMember(
		VisualAnimationMember animation,
		ExportContext context)
		throws Exception {
		exportMember(animation, context);
	}
	
	protected abstract void exportCanvas(VisualCanvas canvas, ExportContext context)
		throws Exception;
	
	protected void exportGIFAnimationMember(
		VisualGIFAnimationMember gif,
		ExportContext context)
		throws Exception {
		exportMember(gif, context);
	}
	
	protected void exportGroup(VisualGroup group, ExportContext context)
		throws Exception {
		// A layout-only group is not exported as a unit. Each child goes back through export, so
		// the filter, type dispatch and error capture apply to every child, and nested layout-only
		// groups flatten recursively.
		if (AbstractVisualGroup.isLayoutOnly(group)) {
			for (int i = 0; i < group.getChildCount(); i++) {
				VisualMember m = (VisualMember) group.getChildAt(i);
				export(m, context);
			}
		} else {
			// Any other group is handed to exportMember as one member.
			exportMember(group, context);
		}
	}
	
	protected void exportImage(VisualImage image, ExportContext context)
		throws Exception {
		exportMember(image, context);
	}

	/**
	 * Fallback for every type without its own handler; subclasses define how a single member is
	 * written.
	 */
	protected abstract void exportMember(VisualMember member, ExportContext context)
		throws Exception;
	
	protected void exportNetcast(VisualNetcast netcast, ExportContext context)
		throws Exception {
		exportMember(netcast, context);
	}

	protected void exportNetcastEpisode(
		VisualNetcastEpisode episode,
		ExportContext context)
		throws Exception {
		exportMember(episode, context);
	}
	
	protected void exportScrollPane(VisualScrollPane vsp, ExportContext context)
		throws Exception {
		exportMember(vsp, context);
	}

	protected void exportScrollPaneTextBox(
		VisualScrollPaneTextBox vsp,
		ExportContext context)
		throws Exception {
		exportMember(vsp, context);
	}

	protected void exportShape(VisualShape shape, ExportContext context)
		throws Exception {
		exportMember(shape, context);
	}

	protected void exportSWFMember(
		VisualSWFMember swfMember,
		ExportContext context)
		throws Exception {
		exportMember(swfMember, context);
	}

	protected void exportTable(VisualTable table, ExportContext context)
		throws Exception {
		exportMember(table, context);
	}
	
	protected void exportTextBox(VisualTextBox vtb, ExportContext context)
		throws Exception {
		exportMember(vtb, context);
	}
	
	/**
	 * The four web-browser member subtypes each get their own hook so subclasses can treat them
	 * separately; by default all of them go through exportWebBrowserMember.
	 */
	protected void exportWixieProjectMember(VisualWebBrowserMember.Wixie yt, ExportContext context)
		throws Exception {
		exportWebBrowserMember(yt, context);
	}
	
	protected void exportYouTubeMember(VisualWebBrowserMember.YouTube yt, ExportContext context)
		throws Exception {
		exportWebBrowserMember(yt, context);
	}
	
	protected void exportTeacherTubeMember(VisualWebBrowserMember.TeacherTube yt, ExportContext context)
		throws Exception {
		exportWebBrowserMember(yt, context);
	}

	protected void exportT4LConnectMember(VisualWebBrowserMember.T4LConnect yt, ExportContext context)
		throws Exception {
		exportWebBrowserMember(yt, context);
	}
	
	protected void exportWebBrowserMember(VisualWebBrowserMember wbm, ExportContext context)
		throws Exception {
		exportMember(wbm, context);
	}
	
	/**
	 * Rasterizes a member into a pooled ARGB image sized from its bounds times the scale factors;
	 * a factor of zero or below leaves that axis at its natural size. The caller owns the returned
	 * image and should give it back with ImageUtilities.checkinImage.
	 */
	protected BufferedImage renderForExport(
		VisualMember member,
		VisualMember.MouseState mode,
		double scaleX,
		double scaleY) {

		// A null mode renders the member in its default state.
		if (mode == null) {
			mode = VisualMember.MouseState.DEFAULT;
		}
		
		// save member state - mostly to prevents cacheing
		boolean wasCached = member.isCached();
		boolean wasLocked = member.isLocked();
		float alpha = member.getAlpha();
		ImageFilter[] filters = member.getImageFilter();

		// Locking, alpha and image filters are saved above and neutralised here, so the rendered
		// pixels show the member fully opaque and unfiltered. They are restored after painting.
		member.setLocked(false);
		member.setAlpha(1.0f);
		member.setImageFilter(null);

		// create the target image
		Rectangle2D abstractR = member.getBounds();
		Rectangle r = abstractR.getBounds();		
		// Compound assignment on the int fields truncates: a 101-pixel width at scale 0.5 becomes
		// 50, and a 100x50 member with scaleX 2 and scaleY 0 gives 200x50.
		if (scaleX > 0) r.width *= scaleX;
		if (scaleY > 0) r.height *=scaleY;
		BufferedImage image =
			ImageUtilities.checkoutImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB, true);

		// create the graphics for that image
		Graphics2D g = image.createGraphics();
		// The transform maps the member's own bounds onto the image rectangle, so painting at the
		// member's canvas coordinates lands at the image origin with the requested scale.
		g.setRenderingHints(ImageUtilities.qualityHints);
		g.transform(
			AffineTransformUtils.createTransform(
				new Rectangle2D.Double(
					abstractR.getX(),
					abstractR.getY(),
					abstractR.getWidth(),
					abstractR.getHeight()),
				new Rectangle2D.Double(0, 0, r.width, r.height)));
		// The mouse state reaches paint as a rendering hint; this is how rollover and pressed
		// appearances are drawn into separate images.
		g.setRenderingHint(VisualComponent.KEY_MOUSE_MODE, mode);
		member.paint(0, g, false, true, false);
		g.dispose();
		
		// reset member state
		member.setDirty(true);
		// The member was marked dirty just above, which forces its next paint to rebuild anything
		// produced while its state was altered. The cache is rebuilt only if it existed before.
		member.setImageFilter(filters);
		member.setAlpha(alpha);
		member.setLocked(wasLocked);
		if (wasCached)
			member.cache();
		return image;
	}
	
	/**
	 * Resource writer that produces a member image when the resource manager asks for it. It
	 * reuses a prerendered image if one was given; otherwise it renders the member in its mouse
	 * state at the scale implied by r.
	 */
	protected final class MemberImageWriter extends EncodedResourceWriter {
		private final VisualMember member;
		private final Rectangle r;
		private final String preferredFileType;
		private final VisualMember.MouseState mode;
		private final BufferedImage renderedImage;
		public MemberImageWriter(
			VisualMember member,
			BufferedImage renderedImage,
			Rectangle r,
			String preferredFileType,
			VisualMember.MouseState mode) {
			super();
			this.member = member;
			this.renderedImage = renderedImage;
			this.r = r;
			this.preferredFileType = preferredFileType;
			this.mode = mode;
			
		}
		
		public void encodeResource(OutputStream out) throws IOException {
			float alpha = member.getAlpha();
			
			Rectangle2D memberBounds = MiscAWT.getBounds(new Object[] { member });
			memberBounds = MiscAWT.round(memberBounds);
			// Scale is the target size over the rounded member size; a 90x60 target and a 100x80
			// member render at 0.9 by 0.75.
			double sx = r.getWidth()/memberBounds.getWidth();
			double sy = r.getHeight()/memberBounds.getHeight();
			BufferedImage resampled = renderedImage;
			if( resampled == null) 
				resampled = renderForExport(member,mode,sx,sy);
			// A member drawn with less than full alpha is always written as PNG, whatever type was
			// preferred.
			String outputType = (alpha < 1.0 ? "png" : preferredFileType);
			encodeImageToStream(resampled,out,outputType);
			// Whether prerendered or rendered here, the image goes back to the pool once written,
			// so it must not be used after encoding.
			resampled.flush();
			ImageUtilities.checkinImage(resampled);
		}

		public boolean isComparable() {
			return true;
		}

	}
	
	/**
	 * Clips the member's bounds to its canvas and rounds the result. A member at (-20, 10) sized
	 * 100x50 on an 800x600 canvas at the origin yields (0, 10) sized 80x50.
	 */
	protected Rectangle computeTargetBounds(VisualMember member){
		Rectangle2D memberBounds = MiscAWT.getBounds(new Object[] { member });
		VisualCanvas canvas = member.getCanvas();
		Rectangle2D c = canvas.getBounds();
		Rectangle2D b = new Rectangle2D.Double();
		Rectangle2D.intersect(c, memberBounds, b);
		b = MiscAWT.round(b,true);
		return new Rectangle((int)b.getX(),(int)b.getY(),(int)b.getWidth(),(int)b.getHeight());
	}
	
	/**
	 * Names under which writeResources registered the default, rollover and pressed images; a
	 * state without its own image repeats sourceName.
	 */
	public static class ExportedResourceNames {
		public String sourceName;
		public String rolloverName;
		public String pressedName;
		public ExportedResourceNames(
			String sourceName,
			String rolloverName,
			String pressedName) {
			this.sourceName = sourceName;
			this.rolloverName = rolloverName;
			this.pressedName = pressedName;
		}		
	}
	/**
	 * Places the target-sized drawing area relative to the member. A negative member x or y is
	 * used as the offset; otherwise the offset is the member size minus the target size, and only
	 * values at or below zero are kept. For member bounds (-10, 5) sized 100x80 and a 90x60
	 * target, dx is -10 and dy is 20, giving (-10, 0) sized 90x60.
	 */
	private Rectangle computeDrawingBoundsFromTarget(VisualMember member, Rectangle targetBounds){
		Rectangle2D memberBounds = MiscAWT.getBounds(new Object[] { member });
		double dx = memberBounds.getX() < 0?memberBounds.getX(): memberBounds.getWidth() - targetBounds.getWidth();
		double dy = memberBounds.getY() <0 ? memberBounds.getY() : memberBounds.getHeight() - targetBounds.getHeight();
		int w = (int)targetBounds.getWidth();
		int h = (int)targetBounds.getHeight();
		int x =(int)( dx>0?0:dx);
		int y = (int)(dy>0?0:dy);
		return new Rectangle(x,y,w,h);
	}
	/**
	 * Drawing area at the origin with the member's rounded size, used when no target rectangle is
	 * given so rendering happens at scale 1.
	 */
	private Rectangle computeDrawingBoundsFromMember(VisualMember member){
		Rectangle2D memberBounds = MiscAWT.getBounds(new Object[] { member });
		memberBounds = MiscAWT.round(memberBounds);
		int w = (int)memberBounds.getWidth();
		int h = (int)memberBounds.getHeight();
		int x = 0;
		int y = 0;
		return new Rectangle(x,y,w,h);
	}
	/**
	 * Registers the default member image with the resource manager, plus rollover and pressed
	 * images when asked, and returns the names the manager assigned. r is the target area on the
	 * page; null means the member is drawn at its own size.
	 */
	protected ExportedResourceNames writeResources(
		VisualMember member,
		Rectangle r,
		boolean hasRollOver,
		boolean hasPressed,
		ResourceManager rm) {

		// create the default resource
		double sx = 1;
		double sy = 1;
		Rectangle drawingBounds = null;
		if(r != null){
			drawingBounds = computeDrawingBoundsFromTarget(member,r);
			Rectangle2D memberBounds = MiscAWT.getBounds(new Object[] { member });
			memberBounds = MiscAWT.round(memberBounds);
			// Scale factors compare the drawing area with the rounded member size; for example, 90
			// over 100 gives 0.9.
			sx = drawingBounds.getWidth()/memberBounds.getWidth();
			sy = drawingBounds.getHeight()/memberBounds.getHeight();
		}
		else {
			drawingBounds = computeDrawingBoundsFromMember(member);
		}
		// The default state is rendered once up front so that its transparency can decide the file
		// type.
		BufferedImage renderedImage = renderForExport(member,VisualMember.MouseState.DEFAULT,sx,sy);
		float alpha = member.getAlpha();
		// JPEG is chosen only when the rendered pixels have no partial transparency and the
		// member's alpha is full; anything else uses PNG.
		String preferredFileType = (!ImageUtilities.isPartiallyTransparent(renderedImage) && !(alpha < 1.0 )) ? "jpg" : "png";
		String sourceName = nameExtension(member, "image", VisualMember.MouseState.DEFAULT, preferredFileType);
		ResourceWriter resourceWriter = null;
		try {
			// The image writer is built from the rendered image now. If that throws, a
			// MemberImageWriter holding the same image and bounds takes its place.
			resourceWriter = new ImageResourceWriter(renderedImage,preferredFileType);
			((ImageResourceWriter)resourceWriter).setComparable(true);
		}
		catch (IOException e) {
			resourceWriter = new MemberImageWriter(member, renderedImage, drawingBounds, preferredFileType, VisualMember.MouseState.DEFAULT);
		}
		// The name the manager returns is kept rather than the requested one, since it is the name
		// under which the resource is stored.
		sourceName = rm.addUniqueResource(sourceName, resourceWriter);
		// The rendered default image goes back to the pool right after registration.
		ImageUtilities.checkinImage(renderedImage);
		renderedImage = null;
		// create the rollover and pressed resources
		String rollName;
		if (hasRollOver) {
			// Rollover and pressed images are rendered later by MemberImageWriter, with no
			// prerendered image.
			ResourceWriter rollWriter =
				new MemberImageWriter(
					member,
					null,
					drawingBounds,
					preferredFileType,
					VisualMember.MouseState.ROLLOVER);
			rollName =nameExtension(member, "image", VisualMember.MouseState.ROLLOVER, preferredFileType);
			rollName = rm.addUniqueResource(rollName, rollWriter);
		} else {
				rollName = sourceName;
		}
		String pressedName;
		// A pressed image is written whenever there is a rollover image, even if hasPressed is
		// false.
		if (hasPressed||hasRollOver) {
			ResourceWriter pressedWriter =
				new MemberImageWriter(
					member,
					null,
					drawingBounds,
					preferredFileType,
					VisualMember.MouseState.PRESSED);
			pressedName = nameExtension(member, "image", 	VisualMember.MouseState.PRESSED, preferredFileType);
			pressedName = rm.addUniqueResource(pressedName, pressedWriter);
		}else{
			pressedName = sourceName;
		}
		
		return new ExportedResourceNames(sourceName, rollName, pressedName);
	}
	
    /**
     * Builds a file name from the member's lower-cased name, or from name when the member has
     * none, with its suffix removed. Rollover appends r, pressed appends p and any other
     * non-default state appends _mode; dots and spaces are then stripped. A stem of my photo in
     * rollover state with ext jpg becomes myphotor.jpg.
     */
    protected String nameExtension(
        VisualMember member,
        String name,
        VisualMember.MouseState mode,
        String ext) {
            if (member.getName() != null) {
                name = member.getName().toLowerCase();
            }
            name = MiscIO.getFileNameWithoutSuffix(name);
            if(mode != VisualMember.MouseState.DEFAULT){
              if( mode == VisualMember.MouseState.ROLLOVER){
                  name += "r";
              }
              else if(mode == VisualMember.MouseState.PRESSED){
                  name += "p";
              }
              else {
                  name += "_mode";
              }
            }
            name = MiscIO.replaceText(name,".","",true);
            name = MiscIO.replaceText(name," ","",true);
            // ext is forced to png when the look for this state has partial opacity or the member
            // alpha is not 1, whatever ext was passed in.
            if(member.getLook(mode).getImageFilter().getOpacity() != 1.0d || member.getAlpha() != 1.0f){
                // override the jpeg for transparency
                ext = "png"; 
            }
            return name + "." + ext; //$NON-NLS-1$
        }


    /**
     * Builds a file name for an animation from its file name when it has a file, otherwise from
     * name. The stem is normalized with its dots removed, and any suffix other than gif, in any
     * letter case, is replaced by gif.
     */
    protected String nameExtensionAnimation(
        VisualAnimation animation,
        String name) {
            if (animation.getFile() != null) {
                name = animation.getFile().getName().toLowerCase();
            }
            String ext = "gif"; //$NON-NLS-1$
            if (name.lastIndexOf('.') >= 0) {
                ext = MiscIO.getSuffix(name);
            }
            if (!ext.equalsIgnoreCase("gif")) //$NON-NLS-1$
                ext = "gif"; //$NON-NLS-1$
            name = MiscIO.getFileNameWithoutSuffix(name);
            name = MiscIO.normalize(name, true);
            name = MiscIO.replaceText(name, ".", "", true); //$NON-NLS-1$ //$NON-NLS-2$
            return name + "." + ext; //$NON-NLS-1$
        }

    /**
     * Builds the file name from the member's own lower-cased name, normalized with its dots
     * removed; the extension is pext, and a suffix that differs from pext is replaced.
     */
    protected String nameExtensionAnimationMember(
        VisualAnimationMember animation,
        String name, 
        String pext) {
            name = animation.getName().toLowerCase();
            String ext = pext;
            if (name.lastIndexOf('.') >= 0) {
                ext = MiscIO.getSuffix(name);
            }
            if (!ext.equalsIgnoreCase(pext))
                ext = pext;
            name = MiscIO.getFileNameWithoutSuffix(name);
            name = MiscIO.normalize(name, true);
            name = MiscIO.replaceText(name, ".", "", true); //$NON-NLS-1$ //$NON-NLS-2$
            return name + "." + ext; //$NON-NLS-1$
        }

	/**
	 * Alt text is the member name or, failing that, the source name without its last suffix. If
	 * that still equals the source name, the last character is dropped: a member named pic.png
	 * with source pic.png gives pic.pn, and a one-character source with no member name gives
	 * Unknown.
	 */
	protected String computeAltText(VisualMember member, String sourceName){
		String altTag;
		if (member.getName() != null) {
			altTag = member.getName();
		} else {
			int i = sourceName.lastIndexOf('.');
			if (i != -1) {
				altTag = sourceName.substring(0, i);
			} else {
				altTag = sourceName;
			}
		}
		if (altTag.equals(sourceName)) {
			if (sourceName.length() > 1) {
				altTag = sourceName.substring(0, sourceName.length() - 1);
			} else {
				altTag = "Unknown"; //$NON-NLS-1$
			}
		}
		return altTag;
	}

	/**
	 * Registers a paint as an image resource and returns the name the manager assigned. Encoding
	 * is deferred to encodeResource, which prefers copying the paint's source file and otherwise
	 * draws the texture over white, encoded as prefFileType.
	 */
	protected String addPaint(
		final Paint p,
		final String prefFileType,
		final boolean tileLeftTop,
		ResourceManager rm) {
		ResourceWriter resourceWriter = new EncodedResourceWriter() {
				public void encodeResource(OutputStream out) throws IOException {
					boolean wfile = false;
					// The source file is copied byte for byte only for a CachingTexturePaint whose
					// path ends in a gif, jpg, jpeg or png suffix, and only when encodeImageAsFile
					// allows it; a read failure falls through to drawing.
					if( p instanceof CachingTexturePaint &&
						encodeImageAsFile()){
							File f = ((CachingTexturePaint)p).getFile();
							String n = f.getAbsolutePath().toLowerCase();
							if(
								n.endsWith(".gif")
								|| n.endsWith(".jpg")
								|| n.endsWith(".jpeg")
								|| n.endsWith(".png")){
								try {
									MiscIO.writeFileToOutputStream(f,out);
									wfile = true;
								}
								catch (IOException e) {
								}
							}
						}
						// With tileLeftTop, a single tile the size of the anchor rectangle is
						// filled with the texture, so the tile matches how the paint anchors its
						// pattern.
						if(!wfile && tileLeftTop && p instanceof IsTexturePaint){
							IsTexturePaint tp = (IsTexturePaint)p;
							Rectangle2D anchorRect = tp.getAnchorRect();
							BufferedImage bi = ImageUtilities.checkoutImage((int)anchorRect.getWidth(), (int)anchorRect.getHeight(), BufferedImage.TYPE_INT_ARGB, false);
							Graphics2D g = bi.createGraphics();
							g.setRenderingHint(
								RenderingHints.KEY_ANTIALIASING,
								RenderingHints.VALUE_ANTIALIAS_ON);
							g.setRenderingHint(
								RenderingHints.KEY_DITHERING,
								RenderingHints.VALUE_DITHER_ENABLE);
							g.setRenderingHint(
								RenderingHints.KEY_INTERPOLATION,
								RenderingHints.VALUE_INTERPOLATION_BICUBIC);
							g.setRenderingHint(
								RenderingHints.KEY_RENDERING,
								RenderingHints.VALUE_RENDER_QUALITY);
							// White goes down first so transparent texture areas come out white,
							// which keeps the result usable as an opaque JPEG.
							g.setColor(Color.WHITE);
							g.fillRect(0,0,bi.getWidth(),bi.getHeight());
							g.setPaint(p);
							g.fillRect(0,0,bi.getWidth(),bi.getHeight());
							g.dispose();
							encodeImageToStream(bi, out, prefFileType);
							ImageUtilities.checkinImage(bi);
						}
						else {
							
							// This branch is also reached after a successful copy above, in which
							// case the !wfile checks skip it. Otherwise the suffix is matched
							// anywhere in the path rather than at the end, so a file missed above
							// can still be copied here.
							if ( !wfile && p instanceof CachingTexturePaint &&
								encodeImageAsFile()) {
								File f = ((CachingTexturePaint) p).getFile();
								String n = f.getAbsolutePath().toLowerCase();
								if (n.indexOf(".gif") != -1 || n.indexOf(".jpg") != -1 || n.indexOf(".png") != -1) {
									try {
										MiscIO.writeFileToOutputStream(f, out);
										wfile = true;
									} catch (IOException e) {}
								}
							}
							// As a last resort, the texture's own image is drawn at full size over
							// white; a paint that reaches this point must be an IsTexturePaint.
							if (!wfile) {
								IsTexturePaint tp = (IsTexturePaint) p;
								BufferedImage tb = tp.getImage();
								BufferedImage bi = ImageUtilities.checkoutImage(tb.getWidth(), tb.getHeight(), BufferedImage.TYPE_INT_ARGB, false);
								Graphics2D g = bi.createGraphics();
								g.setColor(Color.WHITE);
								g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
								g.drawImage(tb, 0, 0, null);
								g.dispose();
								encodeImageToStream(bi, out, prefFileType);
								ImageUtilities.checkinImage(bi);
							}
						}
					}

				public boolean isComparable() {
					return true;
				}
			};
		// The extension defaults to jpg and keeps the name's own suffix only for a
		// CachingTexturePaint whose name ends in an image suffix.
		String ext = "jpg";
		if(p instanceof CachingTexturePaint){
			String n = ((CachingTexturePaint)p).getName().toLowerCase();
			if(n.endsWith(".gif")
				|| n.endsWith(".jpg")
				|| n.endsWith(".jpeg")
				|| n.endsWith(".png"))
			ext = MiscIO.getSuffix(n);
		}
		// The requested name is bkg plus up to seven random digits; the manager returns the final
		// name.
		String objName =
			"bkg" +(int)(Math.random()*10000000)+ '.' + ext;
		return rm.addUniqueResource(objName,resourceWriter);
	}
	
	/**
	 * Hook that subclasses can override to return false, making addPaint always re-encode textures
	 * instead of copying source files.
	 */
	protected boolean encodeImageAsFile(){
		return true;
	}
	/**
	 * Every image encoding in this class passes through here, so a subclass can change the encoder
	 * or its settings in one place.
	 */
	protected void encodeImageToStream(
		BufferedImage resampled,
		OutputStream out,
		String outputType) throws IOException {
		ImageUtilities.writeImage(resampled,out,outputType,null);
	}
		

		    /**
		     * Applies the Look of the given VisualMember for the given state
		     * to the image.  No work is done if that look is not used.
		     * 
		     * If the look produces a different image, the passed-in image is
		     * checked back in and the new image is returned.
		     */
	 protected static BufferedImage applyLook(VisualMember member, VisualMember.MouseState state, BufferedImage bi) {
		    	     if (member.isLookUsed(state)) {
		    	         Look look = member.getLook(state);
		    	    	 LookRendering rendering = new LookRendering(bi, true);
		    	         look.apply(rendering);
		    	    	 BufferedImage filtered = rendering.getImage(false);
		    	    	 // The identity test decides ownership: the input goes back to the pool
		    	    	 // only when the look produced a new image; otherwise the caller's image
		    	    	 // comes back unchanged.
		    	    	 if (filtered != bi) {
		    	    	     ImageUtilities.checkinImage(bi);
		    	    	     bi = filtered;
		    	    	 }
		    	     }
		    	     return bi;
		    	 }


	
	/**
	 * Uses the member's single link when it is set. Otherwise, from the link list, one entry is
	 * taken as is, and of two entries the one beside a TYPE_NONE entry is chosen (links[1] if both
	 * are TYPE_NONE); zero, three or more entries give null.
	 */
	protected Hyperlink getLink(VisualComponent member){
		Hyperlink link = member.getLink(); 
		if (link == null) {
			Hyperlink[] links = member.getLinks();
			if (links.length == 1){
				link = links[0];
			}
			else if (
				links.length == 2
					&& links[0].getType() == Hyperlink.TYPE_NONE) {
				link = links[1];			
			}
			else if (
				links.length == 2
					&& links[1].getType() == Hyperlink.TYPE_NONE) {
				link = links[0];
			}
		}
		return link;
	}
	
	/**
	 * Returns the live set, so changes made by the caller affect later reads.
	 */
	public Set<LocalizedString> getWarnings(){
		return this.warnings;
	}
	protected void addWarning(LocalizedString key){
		warnings.add(key);
	}
}
