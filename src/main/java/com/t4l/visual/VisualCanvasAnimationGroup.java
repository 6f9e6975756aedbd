/*
 * Wraps an Animation as a group of canvases, one VisualCanvas per frame, each holding a
 * VisualImage of that frame painted into a pooled image. With extract set, the constructor renders
 * every frame at once and the group then behaves as an ordinary VisualCanvasGroup; otherwise only
 * frame 0 is rendered and isAnimation stays true. While isAnimation is true, size, fill, duration,
 * time scale and canvas count come from the animation and the constructor settings. In that state
 * the canvas-navigation methods dump a stack trace and throw IllegalStateException, and getCanvas
 * returns null for any index but 0.
 */
package com.t4l.visual;

import com.t4l.animation.Animation;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.Iterator;

public class VisualCanvasAnimationGroup extends VisualCanvasGroup implements
		Serializable {

	/**
	 * Stays true until every frame has been extracted, and chooses between the animation-backed
	 * answers and the inherited ones in each override below.
	 */
	boolean isAnimation = true;

	Animation animation;

	/**
	 * Size given to each created canvas; it defaults to the animation's own width and height.
	 */
	Dimension animationCanvasSize;

	Dimension animationThumbnailSize;

	/**
	 * Null means created canvases get no fill and isFillActive reports false.
	 */
	Color animationBackgroundColor;

	/**
	 * Together with animationThumbnailSize, this decides whether a thumbnail is requested for each
	 * canvas.
	 */
	boolean animationCreatePlaybackImages;

	public VisualCanvasAnimationGroup(Animation animation,
			TaskDescription taskDescription, Dimension canvasSize,
			Dimension thumbnailSize, Color backgroundColor,
			boolean createPlaybackImages, boolean extract) {

		super(true);

		setName(animation.getName() + " " + Strings.Get("VisualCanvasGroup.Group")); //$NON-NLS-1$ //$NON-NLS-2$

		this.animation = animation;

		if (canvasSize == null)
		{
			animationCanvasSize = new Dimension(animation.getWidth(), animation
					.getHeight());
		}
		else
		{
			animationCanvasSize = canvasSize;
		}

		animationThumbnailSize = thumbnailSize;
		animationBackgroundColor = backgroundColor;
		animationCreatePlaybackImages = createPlaybackImages;

		if (extract)
		{
			extractAnimationCanvases(taskDescription);
		}
		else
		{
			extractAnimationCanvas(taskDescription, null, 0);
		}

	}

	/**
	 * Sets up determinate progress over the frame count, then renders frames into one shared
	 * pooled image. The loop starts at the current child count, so frames already present as
	 * children are not made again. The image is checked back in before isAnimation is cleared.
	 */
	private void extractAnimationCanvases(TaskDescription taskDescription) {

		if (taskDescription != null)
		{
			taskDescription.setMaximum(animation.getFrameCount());
			taskDescription.setProgress(0);
			taskDescription.setIndeterminate(false);
		}

		BufferedImage bi = ImageUtilities.checkoutImage(animation.getWidth(),
				animation.getHeight());

		for (int frame = getChildCount(); frame < animation.getFrameCount(); ++frame)
		{
			extractAnimationCanvas(taskDescription, bi, frame);
		}

		ImageUtilities.checkinImage(bi);

		isAnimation = false;
	}

	/**
	 * Reuses bi when one is given; otherwise it checks out an image for this frame alone and
	 * returns it to the pool at the end. The canvas cadence is the frame length in the animation's
	 * preferred time scale.
	 */
	private void extractAnimationCanvas(TaskDescription taskDescription,
			BufferedImage bi, int frame) {

		if (taskDescription != null)
		{
			taskDescription.checkCancellation();
			taskDescription.setProgress(frame);
		}

		boolean disposeImage = false;

		if (bi == null)
		{
			bi = ImageUtilities.checkoutImage(animation.getWidth(), animation
					.getHeight());
			disposeImage = true;
		}

		VisualCanvas vc = new VisualCanvas(Color.white, animationCanvasSize.width, animationCanvasSize.height);

		if (animationBackgroundColor == null)
		{
			vc.setFillActive(false);
		}
		else
		{
			vc.setFillActive(true);
			vc.setFill(animationBackgroundColor);
		}

		vc.setTimeScale(animation.getPreferredTimeScale());
		vc.setCadence(animation.getFrameLength(frame, animation
				.getPreferredTimeScale()));
		vc.setName(animation.getName() + " " + Strings.Get("VisualCanvasGroup.Frame") + " " + (frame + 1)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		Graphics2D g = bi.createGraphics();
		// Clearing with AlphaComposite.Clear wipes any previous frame left in a reused image, so
		// transparent areas of this frame stay transparent.
		g.setComposite(AlphaComposite.Clear);
		g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
		g.setComposite(AlphaComposite.SrcOver);
		animation.paint(g, frame);
		g.dispose();

		// The second argument is true for frames that have no alpha.
		VisualImage vi = new VisualImage(bi, !animation
				.isFrameAlphaEnabled(frame));

		vi.setName(animation.getName() + " " + Strings.Get("VisualCanvasGroup.Image") + " " + (frame + 1)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		vc.add(vi, true);

		// The thumbnail image that comes back is checked straight back into the pool.
		if (animationCreatePlaybackImages || animationThumbnailSize != null)
		{
			ImageUtilities.checkinImage(vc.getThumbnail(Integer.MAX_VALUE,
					null, animationThumbnailSize, false));
		}

		vc.cache();

		add(vc);

		if (disposeImage)
		{
			ImageUtilities.checkinImage(bi);
		}

	}

	public VisualCanvas[] getAllCanvases() {

		if (isAnimation)
		{
			Thread.dumpStack();
			throw new IllegalStateException();
		}
		else
		{
			return super.getAllCanvases();
		}
	}

	/**
	 * Index 0 is passed through because frame 0 is rendered even without extraction.
	 */
	public VisualCanvas getCanvas(int i) {

		if (isAnimation && i != 0)
		{
			Thread.dumpStack();
			return null;
		}
		else
		{
			return super.getCanvas(i);
		}
	}

	public VisualCanvas getCanvasAtTime(double t) {

		if (isAnimation)
		{
			Thread.dumpStack();
			throw new IllegalStateException();
		}
		else
		{
			return super.getCanvasAtTime(t);
		}
	}

	/**
	 * Reports the full frame count even when only frame 0 has been rendered.
	 */
	public int getCanvasCount() {

		if (isAnimation)
		{
			return animation.getFrameCount();
		}
		else
		{
			return super.getCanvasCount();
		}
	}

	public VisualCanvas[] getCanvases() {

		if (isAnimation)
		{
			Thread.dumpStack();
			throw new IllegalStateException();
		}
		else
		{
			return super.getCanvases();
		}
	}

	public Iterator getCanvasIterator() {

		if (isAnimation)
		{
			Thread.dumpStack();
			throw new IllegalStateException();
		}
		else
		{
			return super.getCanvasIterator();
		}
	}

	/**
	 * Sums the frame lengths at time scale 1000 and divides each by 1000, e.g. frames of 100, 100
	 * and 300 units give 0.5.
	 */
	public float getDuration() {

		if (isAnimation)
		{
			float duration = 0;

			for (int i = 0; i < animation.getFrameCount(); ++i)
			{
				duration += (animation.getFrameLength(i, 1000) / 1000f);
			}

			return duration;
		}
		else
		{
			return super.getDuration();
		}
	}

	public double getDurationOfChild(int index) {

		if (isAnimation)
		{
			// Measured in getPreferredTimeScale units, which come from the animation while
			// isAnimation is true.
			return animation.getFrameLength(index, getPreferredTimeScale());
		}
		else
		{
			return super.getDurationOfChild(index);
		}
	}

	public Paint getFill() {

		if (isAnimation)
		{
			return animationBackgroundColor;
		}
		else
		{
			return super.getFill();
		}
	}

	public VisualCanvas getFirstCanvas() {

		if (isAnimation)
		{
			Thread.dumpStack();
			throw new IllegalStateException();
		}
		else
		{
			return super.getFirstCanvas();
		}
	}

	public int getHeight() {

		if (isAnimation)
		{
			return (int) animationCanvasSize.getHeight();
		}
		else
		{
			return super.getHeight();
		}
	}

	public int getIndexOfCanvas(VisualCanvas vc) {

		if (isAnimation)
		{
			Thread.dumpStack();
			throw new IllegalStateException();
		}
		else
		{
			return super.getIndexOfCanvas(vc);
		}
	}

	public VisualCanvas getLastCanvas() {

		if (isAnimation)
		{
			Thread.dumpStack();
			throw new IllegalStateException();
		}
		else
		{
			return super.getLastCanvas();
		}
	}

	public VisualCanvas getNextCanvas(VisualCanvas v) {

		if (isAnimation)
		{
			Thread.dumpStack();
			throw new IllegalStateException();
		}
		else
		{
			return super.getNextCanvas(v);
		}
	}

	public int getPreferredTimeScale() {

		if (isAnimation)
		{
			return animation.getPreferredTimeScale();
		}
		else
		{
			return super.getPreferredTimeScale();
		}
	}

	public VisualCanvas getPreviousCanvas(VisualCanvas v) {

		if (isAnimation)
		{
			Thread.dumpStack();
			throw new IllegalStateException();
		}
		else
		{
			return super.getPreviousCanvas(v);
		}
	}

	public double getStartTimeOfCanvas(VisualCanvas vc) {

		if (isAnimation)
		{
			Thread.dumpStack();
			throw new IllegalStateException();
		}
		else
		{
			return super.getStartTimeOfCanvas(vc);
		}
	}

	public double getStartTimeOfChild(int index) {

		if (isAnimation)
		{
			Thread.dumpStack();
			throw new IllegalStateException();
		}
		else
		{
			return super.getStartTimeOfChild(index);
		}
	}

	public double getStartTimeOfGroup(VisualCanvasGroup vcg) {

		if (isAnimation)
		{
			Thread.dumpStack();
			throw new IllegalStateException();
		}
		else
		{
			return super.getStartTimeOfGroup(vcg);
		}
	}

	public int getWidth() {

		if (isAnimation)
		{
			return (int) animationCanvasSize.getWidth();
		}
		else
		{
			return super.getWidth();
		}
	}

	public boolean isFillActive() {

		if (isAnimation)
		{
			return animationBackgroundColor != null;
		}
		else
		{
			return super.isFillActive();
		}
	}
}
