/*
 * Provides the tickertape and typewriter effects for text boxes and registers them by name in an
 * effects map. Each effect pairs a list of option names with a list of generators by position, so
 * an option string picks a generator, and an unknown or missing option falls back to the first
 * one. A generator either builds an Animation2D that places source images over time, or renders
 * those images for a whole run or for a single tick. Generators work on clones of the text box,
 * not on the member passed in. paintAnimation combines both parts: it gets the animation and this
 * tick's images, paints, then checks the images back in to ImageUtilities.
 */
package com.t4l.text.effects;

import com.t4l.awt.MiscAWT;
import com.t4l.image.ImageUtilities;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;
import com.welvovo.animation2d.Animation2D;
import com.welvovo.animation2d.Instruction2D;
import com.welvovo.animation2d.generic.PathAnimation2D;
import com.welvovo.animation2d.generic.StaticImageAnimation2D;
import com.welvovo.animation2d.instructions.ImageInstruction;
import com.welvovo.animation2d.instructions.TransformedInstruction;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Set;

import javax.swing.SwingConstants;

import org.apache.commons.lang.ArrayUtils;

public class NewTextEffects implements ObjectAnimationRenderer, SwingConstants {
	NewObjectEffects.BricAnimationGenerator typewriterGenerator = new TypewriterGenerator();

	/**
	 * Option names line up with generators by index: "effects.rightToLeft" gives
	 * TickertapeGenerator(false) and "effects.leftToRight" gives TickertapeGenerator(true).
	 */
	NewObjectEffects.BricEffect TICKERTAPE = new NewObjectEffects.BricEffect(
			"effects.tickertape",
			new String[] { "effects.rightToLeft", "effects.leftToRight" },
			new NewObjectEffects.BricAnimationGenerator[] {
					new TickertapeGenerator(false), new TickertapeGenerator(true) });

	/**
	 * With no option list, getGenerator's index lookup finds nothing and falls back to index 0,
	 * the typewriter generator.
	 */
	NewObjectEffects.BricEffect TYPEWRITER = new NewObjectEffects.BricEffect(
			"effects.typewriter",
			null,
			new NewObjectEffects.BricAnimationGenerator[] { typewriterGenerator });

	NewObjectEffects.EffectsMap allEffects = new NewObjectEffects.EffectsMap();

	/**
	 * Registering both effects here is what makes them visible to getNames, getOptions and
	 * getGenerator.
	 */
	public NewTextEffects() {
		allEffects.add(TICKERTAPE);
		allEffects.add(TYPEWRITER);
	}

	/**
	 * Non-static so it can call the enclosing class's getFullWidth; leftToRight decides which end
	 * of the path the text starts from.
	 */
	protected class TickertapeGenerator extends NewObjectEffects.BricAnimationGenerator {
		boolean leftToRight = false;

		public TickertapeGenerator(boolean leftToRight) {
			this.leftToRight = leftToRight;
		}

		/**
		 * Gives a single image of the widened one-line box on a transparent background, or null
		 * for members that are not text boxes.
		 */
		public BufferedImage[] getImages(VisualMember member) {
			if (!(member instanceof VisualTextBox))
				return null;

			VisualTextBox vtb = getTickertapeTextBox((VisualTextBox) member);
			BufferedImage paint = MiscAWT.paint(new Object[] { vtb }, new Color(0, 0, 0, 0),
					false, false, true);
			return new BufferedImage[] { paint };
		}

		private VisualTextBox getTickertapeTextBox(VisualTextBox original) {
			// Works on a clone so the newline replacements and resizing below leave the original
			// member as it was.
			VisualTextBox ttBox = (VisualTextBox) original.cloneNode();
			Rectangle2D bounds = ttBox.getBounds();

			ttBox.getTextBox().setSpellCheckEnabled(false);
			String text = ttBox.getText(); // current exact full text of
																			// text box
			// replace all newlines w/ a space
			for (int i = text.indexOf('\n'); i != -1; i = text.indexOf('\n')) {
				// Each pass swaps the first remaining newline for a space and re-reads the text;
				// the length stays the same, and the loop ends once no newline is left.
				ttBox.setSelection(i, i + 1);
				ttBox.delete();
				ttBox.insert(' ');
				text = ttBox.getText();
			}

			// resize the text box so it can fit all the text if need be
			float newWidth = getFullWidth(ttBox);
			// Keeps the position and height, and sets only the width to the measured one-line
			// width.
			ttBox.setBounds(new Rectangle2D.Double(bounds.getX(), bounds.getY(), newWidth,
					bounds.getHeight()));
			return ttBox;
		}

		public Animation2D generate(VisualMember member) {
			if (!(member instanceof VisualTextBox))
				return new StaticImageAnimation2D();

			VisualTextBox vtb = getTickertapeTextBox((VisualTextBox) member);

			Rectangle2D canvasBounds = member.getCanvas().getBounds();
			Rectangle2D bounds = vtb.getBounds();

			// Both values are fractions of the canvas, the unit the path below is given in.
			double widthPercentage = bounds.getWidth() / canvasBounds.getWidth();
			double yPercentage = bounds.getY() / canvasBounds.getHeight();

			// Starting at minus the box width puts the box just off the left edge, and 1 is just
			// off the right; e.g. a 200-wide box on an 800-wide canvas runs between -0.25 and 1.
			double left = -widthPercentage, right = 1;

			// A negative y fraction is clamped to 0, so the line the box moves along never sits
			// above the canvas top.
			double top = Math.max(yPercentage, 0);
			double start = left, end = right;
			// Right-to-left, the default, starts off the right edge and ends off the left.
			if (!leftToRight) {
				start = right;
				end = left;
			}

			return new PathAnimation2D(new StaticImageAnimation2D(), new Line2D.Double(start,
					top, end, top), 1, 1);
		}
	}

	/**
	 * Reveals text one character at a time; images are indexed by how many leading characters are
	 * visible, from 0 through the text length.
	 */
	protected static class TypewriterGenerator extends NewObjectEffects.BricAnimationGenerator {
		static boolean show = true;

		/**
		 * Typing finishes at 80% of the progress and the full text holds for the rest: 0.4 becomes
		 * 0.5, and any value from 0.8 up becomes 1.
		 */
		private float getRealProgress(float progress) {
			// Return progress if it tells how much of the typewriter animation is
			// complete, or adjust progress as it would be adjusted for the true
			// animation.
			if (progress < .8f)
				progress /= .8f;
			else
				progress = 1;
			return progress;
		}

		public BufferedImage[] getImagesForTick(VisualMember member, float progress) {
			show = false;
			progress = getRealProgress(progress);

			if (!(member instanceof VisualTextBox))
				return null;
			VisualTextBox b = (VisualTextBox) member.cloneNode();
			int length = b.getTextLength();

			// Same formula as charactersToShow in generate, so this tick's instruction picks the
			// one image filled here; e.g. length 10 at real progress 0.5 gives (int)(11 * 0.5) =
			// 5, and at 1 gives 11, clamped to 10.
			int imageIndex = (int) (progress * (length + 1));
			imageIndex = Math.min(imageIndex, length);

			// Only slot imageIndex is filled; the array keeps its full length so that index lines
			// up with getInputImageCount.
			BufferedImage[] allImages = new BufferedImage[length + 1];
			// Selects the characters from imageIndex to the end and gives the clone a fully
			// transparent fill before painting.
			b.setSelection(imageIndex, length);
			b.setFill(new Color(0, 0, 0, 0));
			BufferedImage image = MiscAWT.paint(new Object[] { b }, new Color(0, 0, 0, 0),
					false, false, true);

			allImages[imageIndex] = image;
			return allImages;
		}

		public BufferedImage[] getImages(VisualMember member) {
			if (!(member instanceof VisualTextBox))
				return null;
			VisualTextBox vtb = (VisualTextBox) member.cloneNode();

			// One image per count of visible characters, from none up to the whole text, matching
			// getInputImageCount.
			BufferedImage[] images = new BufferedImage[vtb.getTextLength() + 1];
			for (int i = 0; i < images.length; i++) {
				// A fresh clone per image, so the selection and fill set for one image do not
				// carry over into the next.
				VisualTextBox smallerBox = (VisualTextBox) vtb.cloneNode();
				smallerBox.setSelection(i, smallerBox.getTextLength());
				smallerBox.setFill(new Color(0, 0, 0, 0));
				BufferedImage image = MiscAWT.paint(new Object[] { smallerBox }, new Color(
						0, 0, 0, 0), false, false, true);
				images[i] = image;
			}
			return images;
		}

		public Animation2D generate(VisualMember member) {
			if (!(member instanceof VisualTextBox)) {
				return new StaticImageAnimation2D();
			}
			VisualTextBox vtb = (VisualTextBox) member.cloneNode();
			final int length = vtb.getTextLength();
			Rectangle2D bounds = vtb.getBounds();

			Rectangle2D canvasBounds = member.getCanvas().getBounds();

			return new Animation2D() {
				public Instruction2D[] getInstructions(float progress, Dimension size) {
					progress = getRealProgress(progress);
					int charactersToShow = (int) ((length + 1) * progress);
					charactersToShow = Math.min(charactersToShow, length);

					// Moves the chosen image to the box's position, scaled from canvas coordinates
					// to the output size; e.g. x 100 on a 400-wide canvas drawn 800 wide shifts it
					// by 200.
					return new Instruction2D[] { new TransformedInstruction(new ImageInstruction(
							charactersToShow), AffineTransform.getTranslateInstance(size
							.getWidth()
							* bounds.getX() / canvasBounds.getWidth(), size.getHeight()
							* bounds.getY() / canvasBounds.getHeight())) };
				}

				public int getInputImageCount() {
					return length + 1;
				}
			};
		}
	}

	/**
	 * Adds each layout's advance plus 20; two layouts with advances 100 and 50 give 190, and no
	 * layouts give 0.
	 */
	private float getFullWidth(VisualTextBox vtb) {
		TextLayout[] tl = TextEffects.getLayouts(
				null,
				vtb.getAttributedString(),
				2.1474836E09F);
		float textWidth = 0;
		for (int i = 0; i < tl.length; i++) {// if there is only a return in the text
																					// box, its width is 0 but doesnt matter
																					// b/c we are making w/h of text box so
																					// it equals the width of the text
			// adding a padding of 10 twice
			textWidth += 20 + tl[i].getAdvance();
		}
		return textWidth;
	}

	public boolean canRender(VisualMember target) {
		return target instanceof VisualTextBox;
	}

	public String[] getNames() {
		Set effectsKeys = allEffects.keySet();
		return (String[]) effectsKeys.toArray(new String[effectsKeys
				.size()]);
	}

	public String[] getOptions(String effectName) {
		NewObjectEffects.BricEffect effect = (NewObjectEffects.BricEffect) allEffects
				.get(effectName);
		// Null both for an unknown name and for the typewriter effect, whose option list is null.
		if (effect != null)
			return effect.options;
		return null;
	}

	public void paintAnimation(Graphics2D g, VisualMember animatedMember,
			String effectName, String options, float progress) {
		Animation2D animation = getFlashAnimation(animatedMember, effectName, options);
		// No generator matches this name, so nothing is painted.
		if (animation == null)
			return;

		BufferedImage[] images = getGenerator(effectName, options).getImagesForTick(
				animatedMember, progress);
		// When the generator gives no per-tick images, the member is painted once into a
		// canvas-sized ARGB image, which is used instead.
		if (images == null) {
			BufferedImage image = ImageUtilities.checkoutImage(animatedMember
					.getCanvas().getWidth(), animatedMember.getCanvas().getHeight(),
					BufferedImage.TYPE_INT_ARGB, true);
			Graphics g2 = image.createGraphics();
			animatedMember.paint(g2, false);
			g2.dispose();
			images = new BufferedImage[] { image };
		}

		animation.paint(g, images, new Dimension(animatedMember.getCanvas().getWidth(),
				animatedMember.getCanvas().getHeight()), progress);

		// Returns each image to ImageUtilities once painting is done.
		for (int i = 0; i < images.length; i++) {
			ImageUtilities.checkinImage(images[i]);
		}

	}

	public Animation2D getFlashAnimation(VisualMember animatedMember,
			String effectName, String options) {
		NewObjectEffects.BricAnimationGenerator generator = getGenerator(effectName,
				options);
		if (generator == null)
			return null;

		return generator.generate(animatedMember);
	}

	private NewObjectEffects.BricAnimationGenerator getGenerator(String effectName,
			String options) {
		NewObjectEffects.BricEffect effect = (NewObjectEffects.BricEffect) allEffects
				.get(effectName);
		if (effect == null)
			return null;

		// An option not in the list, or a null option list, gives -1, which falls back to the
		// first generator.
		int optionNum = ArrayUtils.indexOf(effect.options, options, 0);
		if (optionNum == -1)
			optionNum = 0;

		return effect.animationGenerators[optionNum];
	}

	public BufferedImage[] getFlashAnimationImages(VisualMember animatedMember,
			String effectName, String optionName) {
		NewObjectEffects.BricAnimationGenerator generator = getGenerator(effectName,
				optionName);
		if (generator == null)
			return null;

		return generator.getImages(animatedMember);
	}

	/**
	 * Reports true for every member and effect; generate and getImages deal with members that are
	 * not text boxes themselves.
	 */
	public boolean canFlashRender(VisualMember target, String effectName,
			String optionName) {
		return true;
	}

}
