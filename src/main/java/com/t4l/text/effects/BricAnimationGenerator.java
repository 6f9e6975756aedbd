package com.t4l.text.effects;

import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.transition.BricTransition;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionManager;
import com.t4l.transition.TransitionOption;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.effects.ManagedObjectAnimation;
import com.welvovo.animation2d.Animation2D;
import com.welvovo.animation2d.generic.ConcurrentAnimation2D;
import com.welvovo.animation2d.generic.StaticImageAnimation2D;
import com.welvovo.animation2d.generic.StaticShapeAnimation2D;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Builds the Animation2D instances used to export a canvas, using vector
 * animations where every animated member can be flash-rendered and a series
 * of rendered frames otherwise.
 */
public class BricAnimationGenerator {

	/**
	 * Pairs an Animation2D with the duration it plays for and the images it draws from. Anonymous
	 * subclasses supply getImages and dispose, and dispose must release whatever getImages checked
	 * out.
	 */
	public static abstract class BricAnimation2DInstance {

		Animation2D animation;
		float duration;
		boolean useFiles;

		public BricAnimation2DInstance(Animation2D animation, float duration,
				boolean useFiles) {

			this.animation = animation;
			this.duration = duration;
			this.useFiles = useFiles;
		}

		public Animation2D getAnimation2D() {
			return this.animation;
		}

		public float getDuration() {
			return this.duration;
		}

		/**
		 * This always returns false and ignores the useFiles field passed to the constructor.
		 */
		public boolean useFiles() {
			return false;
		}

		public BufferedImage[] getImages() {
			return null;
		}

		public File[] getFiles() {
			return null;
		}

		public void dispose() {
		}

	}

	/**
	 * Returns one instance for a transition canvas, a static canvas or a vector-animated canvas,
	 * and one instance per frame otherwise.
	 */
	public static BricAnimation2DInstance[] generateBricAnimation2DList(
			VisualCanvas canvas) {

		// first, check if it's a transition canvas
		if (canvas instanceof TransitionCanvas) {
			TransitionCanvas tc = (TransitionCanvas) canvas;
			// A null result means the transition is not a BricTransition, so the canvas is then
			// handled like any other canvas.
			BricAnimation2DInstance[] transitionInstances = generateBricAnimation2DList(tc);
			if (transitionInstances != null) {
				return transitionInstances;
			}
		}

		if (!canvas.isAnimated()) {
			// since the canvas does not animate, we will use the default image.
			return new BricAnimation2DInstance[] { new BricAnimation2DInstance(
					new StaticImageAnimation2D(), canvas.getDuration(), false) {
				BufferedImage image;

				@Override
				public BufferedImage[] getImages() {
					// A new image is checked out on every call, and only the last one is kept for
					// dispose to check back in.
					this.image = ImageUtilities.checkoutImage(
							canvas.getWidth(), canvas.getHeight(),
							BufferedImage.TYPE_INT_ARGB, true);
					boolean isCached = canvas.isCached();
					// The cache is dropped so the paint reflects the current state, then restored
					// only if it was cached before.
					canvas.uncache();
					canvas.paint(VisualComponent.DEFAULT_TICK, this.image);
					if (isCached)
						canvas.cache();
					return new BufferedImage[] { this.image };
				}

				@Override
				public void dispose() {
					ImageUtilities.checkinImage(this.image);
					this.image = null;
				}
			} };
		}

		// ok here we have an animated BricText. We're going to ask all its
		// children if they are animated, and if their animations are
		// flash-renderable. If all of the animations are, then we can
		// intelligently render the vector graphics for the frames and skip
		// the intermediate text rendering step.

		if (allMembersFlashAnimated(canvas)) {
			// ok, this bric is flash-animatable. Let's
			// render it.

			ArrayList animations = new ArrayList();

			// we may as well start with rendering the background image, which
			// we'll grab from the canvas itself.
			animations.add(new StaticImageAnimation2D());

			// Each row is a half-open {begin, end} range of child indices. Animations are added in
			// the same order as the images getImages builds below, one after the background.
			int[][] layers = defineAnimatedLayers(canvas);

			System.out.println("layers");
			for (int j = 0; j < layers.length; j++) {
				System.out.println(layers[j][0] + "," + layers[j][1]);
			}

			// we should now have everything that we need to render ...
			for (int i = 0; i < layers.length; i++) {
				animations.add(getAnimationForLayer(canvas, layers[i][0],
						layers[i][1]));
			}

			Animation2D[] finalAnimations = (Animation2D[]) animations
					.toArray(new Animation2D[animations.size()]);
			Animation2D composite = new ConcurrentAnimation2D(finalAnimations,
					false);

			if (canvas.isCanvasAnimationActive()) {
				// apply the text effect
				composite = CanvasAnimationManager.getAnimation2D(canvas,
						composite, canvas.getCanvasAnimation().getName(),
						canvas.getCanvasAnimation().getOption(),
						canvas.getCanvasAnimation().getData());
			}

			return new BricAnimation2DInstance[] { new BricAnimation2DInstance(
					composite, canvas.getDuration(), false) {
				ArrayList images = null;

				@Override
				public BufferedImage[] getImages() {
					// Images are built once and reused until dispose clears the list.
					if (this.images == null) {
						this.images = new ArrayList();

						BufferedImage background = ImageUtilities
								.checkoutImage(canvas.getWidth(), canvas
										.getHeight(),
										BufferedImage.TYPE_INT_ARGB, true);
						boolean isCached = canvas.isCached();
						canvas.uncache();
						// The two false flags are taken to paint the canvas without its members,
						// since each layer supplies its own images below.
						canvas.paint(VisualComponent.DEFAULT_TICK, background,
								false, false);
						this.images.add(background);

						// we should now have everything that we need for the
						// images
						for (int i = 0; i < layers.length; i++) {
							this.images.addAll(Arrays
									.asList(getImagesForLayer(canvas,
											layers[i][0], layers[i][1])));
						}
						if (isCached)
							canvas.cache();
					}
					return (BufferedImage[]) this.images
							.toArray(new BufferedImage[this.images.size()]);
				}

				@Override
				public void dispose() {
					if (this.images != null) {
						for (int i = 0; i < this.images.size(); i++) {
							ImageUtilities
									.checkinImage((BufferedImage) this.images
											.get(i));
						}
						this.images = null;
					}
				}
			} };

		} else {
			// we'll need to generate a series of images to be used
			// later in an Animation2D object. We'll make that now.

			ArrayList defaultInstances = new ArrayList();

			int framesPerSecond = PreferenceManager.roaming.getInt(
					"Frames.transitionRate", 24);
			// Duration times frame rate is truncated. For example, 2.5 s at 24 fps gives 60
			// frames. A duration under one frame gives zero frames and an empty result.
			int numberOfFrames = (int) (canvas.getDuration() * framesPerSecond);

			// take a static snapshot of the image.
			for (int i = 0; i < numberOfFrames; i++) {

				// calculate the correct "duration" to give this
				// page. Since these animations all start on second zero and
				// go up to the duration, the duration should be the total
				// duration divided by the number of frames.
				float duration = canvas.getDuration() / numberOfFrames;

				// add the remainder to the last frame
				if (i == numberOfFrames - 1) {
					// The last frame takes the leftover time so the frame durations sum to the
					// canvas duration. For example, 1.0 s over 3 frames gives about 0.333, 0.333
					// and 0.334.
					duration = canvas.getDuration() - ((numberOfFrames - 1))
							* canvas.getDuration() / numberOfFrames;
				}

				// get these screen captures from the canvas!
				final int frameIndex = i;
				defaultInstances.add(new BricAnimation2DInstance(
						new StaticImageAnimation2D(), duration, false) {
					@Override
					public BufferedImage[] getImages() {
						// Frame ticks are spread from 0 to MAX_TICK inclusive. Math.max guards the
						// single-frame case against dividing by zero, and that frame gets tick 0.
						int tick = VisualComponent.MAX_TICK * frameIndex
								/ (Math.max(1, (numberOfFrames - 1)));
						return new BufferedImage[] { canvas.getThumbnail(tick,
								null, new Dimension(canvas.getWidth(), canvas
										.getHeight()), true) };
					}

					@Override
					public void dispose() {
						// Re-caches the canvas in case getThumbnail uncached it.
						canvas.cache();
					}
				});
			}

			return (BricAnimation2DInstance[]) defaultInstances
					.toArray(new BricAnimation2DInstance[defaultInstances
							.size()]);
		}
	}

	private static BricAnimation2DInstance[] generateBricAnimation2DList(
			TransitionCanvas tc) {
		Transition transition = tc.getTransition();
		TransitionOption option = tc.getTransitionOption();

		if (transition instanceof BricTransition) {

			Animation2D bricTransition = ((BricTransition) transition)
					.getTransition2D(option);
			// A fill rectangle is laid under the transition only when the transition is not opaque
			// and a background fill is set.
			if (!TransitionManager.isOpaque(transition, option)
					&& tc.isBackgroundFillActive() && tc.getBackgroundFill() != null) {
				Color bg = tc.getBackgroundFill();
				Animation2D fillAnimation = new StaticShapeAnimation2D(
						new Rectangle2D.Double(0, 0, tc.getWidth(), tc
								.getHeight()), bg, null, 0);
				bricTransition = new ConcurrentAnimation2D(new Animation2D[] {
						fillAnimation, bricTransition }, true);
			}

			return new BricAnimation2DInstance[] { new BricAnimation2DInstance(
					bricTransition, tc.getDuration(), false) {
				BufferedImage generatedLast;
				BufferedImage generatedNext;

				@Override
				public BufferedImage[] getImages() {
					BufferedImage last = null;
					BufferedImage next = null;

					// The previous canvas is shown at its last tick and the next canvas at its
					// first, so the transition joins them seamlessly.
					if (tc.getPreviousCanvas() != null) {
						last = tc.getPreviousCanvas().getThumbnail(
								VisualComponent.MAX_TICK,
								null,
								new Dimension(tc.getWidth(),
										tc.getHeight()), true);
					} else {
						// With no neighbour canvas, a black image is checked out once and reused
						// on later calls until dispose.
						if (this.generatedLast == null) {
							this.generatedLast = ImageUtilities.checkoutImage(
									tc.getWidth(), tc.getHeight());
							ImageUtilities.clearImage(this.generatedLast,
									Color.black);
						}
						last = this.generatedLast;
					}

					if (tc.getNextCanvas() != null) {
						next = tc.getNextCanvas().getThumbnail(
								VisualComponent.MIN_TICK,
								null,
								new Dimension(tc.getWidth(),
										tc.getHeight()), true);
					} else {
						if (this.generatedNext == null) {
							this.generatedNext = ImageUtilities.checkoutImage(
									tc.getWidth(), tc.getHeight());
							ImageUtilities.clearImage(this.generatedNext,
									Color.black);
						}
						next = this.generatedNext;
					}

					return new BufferedImage[] { last, next };
				}

				@Override
				public void dispose() {
					if (this.generatedLast != null) {
						ImageUtilities.checkinImage(this.generatedLast);
						this.generatedLast = null;
					}
					if (this.generatedNext != null) {
						ImageUtilities.checkinImage(this.generatedNext);
						this.generatedNext = null;
					}
				}
			} };
		}

		return null;
	}

	/**
	 * This method will return whether all animated Members of a canvas can have
	 * their ObjectAnimation flash-rendered without a separate text rendering
	 * pass. An animated member without an ObjectAnimation is skipped.
	 */
	static boolean allMembersFlashAnimated(VisualCanvas canvas) {
		for (int i = 0; i < canvas.getChildCount(); i++) {
			VisualMember member = (VisualMember) canvas.getChildAt(i);
			if (member.isAnimated()) {
				// we'll need to check the member's animation to see if it can
				// be rendered by flash.
				ManagedObjectAnimation animation = member.getObjectAnimation();
				if (animation == null) {
					continue;
				}
				if (false == ObjectAnimationManager.canFlashRender(
						member, animation.getName(), animation
								.getOption())) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * <p>
	 * This method will create a set of {begin, end} integers where
	 * getAnimationForLayer(canvas, begin, end) and
	 * getImagesForLayer(canvas, begin, end) will be able to render that
	 * set of members.
	 * </p>
	 */
	static int[][] defineAnimatedLayers(VisualCanvas canvas) {
		ArrayList layers = new ArrayList();

		boolean inNonAnimatedLayer = false;
		int firstIndexOfNonAnimatedLayer = -1;
		for (int i = 0; i < canvas.getChildCount(); i++) {
			VisualMember member = (VisualMember) canvas.getChildAt(i);
			if (member.isAnimated()) {
				// this is an animated layer. If there was a previous
				// nonAnimated layer, we need to terminate that layer.
				if (inNonAnimatedLayer) {
					layers.add(new int[] { firstIndexOfNonAnimatedLayer, i });
					inNonAnimatedLayer = false;
				}
				// we also need to start a new one for the animated member.
				layers.add(new int[] { i, i + 1 });
			} else {
				// the current member is not animated.
				if (!inNonAnimatedLayer) {
					// we need to start a non-animated layer.
					inNonAnimatedLayer = true;
					firstIndexOfNonAnimatedLayer = i;
				}
			}
		}

		// we have run out of members. If there was a previous
		// nonAnimated layer, we need to terminate that layer.
		if (inNonAnimatedLayer) {
			layers
					.add(new int[] { firstIndexOfNonAnimatedLayer,
							canvas.getChildCount() });
		}

		return (int[][]) layers.toArray(new int[layers.size()][]);
	}

	/**
	 * Returns one Animation2D per layer, in the same order that getImagesForLayer returns images.
	 */
	static Animation2D getAnimationForLayer(VisualCanvas canvas, int begin,
			int end) {
		if ((begin + 1) != end) {
			// then this is a multi-member layer, which is
			// non-animated
			return new StaticImageAnimation2D();
		}
		VisualMember member = (VisualMember) canvas.getChildAt(begin);
		if (!member.isAnimated()) {
			return new StaticImageAnimation2D();
		}
		// if we got here, that means we're single-based and animated, which
		// means we'll need to grab the animation from flash.
		ManagedObjectAnimation animation = member.getObjectAnimation();
		if (animation == null)
			return new StaticImageAnimation2D();
		return ObjectAnimationManager.getFlashAnimation(member, animation
				.getName(), animation.getOption());
	}

	/**
	 * An animated member with no ObjectAnimation is painted like a static layer. Otherwise, the
	 * flash images are used, and if there are none the member is
	 * painted like a static layer.
	 */
	static BufferedImage[] getImagesForLayer(VisualCanvas canvas, int begin,
			int end) {
		if ((begin + 1) == end) {
			// this is a single-based layer which may either be animated or
			// not animated.
			VisualMember member = (VisualMember) canvas.getChildAt(begin);
			if (member.isAnimated() && member.getObjectAnimation() != null) {
				// ok here, this is a single-based animated layer. We'll first
				// try the images supplied by its flash animation.
				BufferedImage[] managedImages = ObjectAnimationManager
						.getFlashAnimationImages(member, member
								.getObjectAnimation().getName(), member
								.getObjectAnimation().getOption());
				if (managedImages != null) {
					return managedImages;
				}
			}
			// otherwise, if the member was not animated or no flash animation
			// images were supplied, we will render it with the multi-member
			// layer code below.
		}

		// paint all members of this layer into a single image.
		BufferedImage image = ImageUtilities.checkoutImage(canvas.getWidth(),
				canvas.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
		// Members are painted in child order, so later members draw over earlier ones.
		Graphics2D g = image.createGraphics();
		for (int i = begin; i < end; i++) {
			VisualMember member = (VisualMember) canvas.getChildAt(i);
			member.paint(g, false, true);
		}
		g.dispose();

		return new BufferedImage[] { image };
	}
}
