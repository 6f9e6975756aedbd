package com.t4l.transition;

import com.t4l.util.Strings;
import com.welvovo.animation2d.Animation2D;
import com.welvovo.animation2d.Instruction2D;
import com.welvovo.animation2d.instructions.ImageInstruction;
import com.welvovo.animation2d.instructions.TranslucentInstruction;

import java.awt.Dimension;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

/**
 * A transition drawn as a 2D animation of two images: image 0 is the picture going away,
 * image 1 the one coming in; both are expected to have the view's size.
 */
public class BricTransition extends Transition {
	public static final int BLEND = 0, MOTION_BLEND = 1, CIRCLE = 2, PUSH = 3, SPLIT = 4;

	final int kind;

	public BricTransition(int kind, String key, TransitionOption[] options) {
		super(Strings.getDefaultStrings(), key, options);
		this.kind = kind;
	}

	/**
	 * Every one of these transitions covers the whole frame with the two pictures.
	 */
	public boolean isOpaque(TransitionOption option) {
		return true;
	}

	/**
	 * The animation of this transition with the given option (null for the default option).
	 */
	public Animation2D getTransition2D(TransitionOption option) {
		// Null or NoOption means the default option. A null name becomes "", which every kind
		// treats as its last branch.
		final String o = option == null || DefaultTransitions.NoOption.equals(option) ? getDefaultOption().getName() : option.getName();
		return new Animation2D() {
			public Instruction2D[] getInstructions(float time, Dimension size) {
				// Times outside 0 to 1 hold the first or last picture.
				return instructions(o == null ? "" : o, Math.max(0, Math.min(1, time)), size.getWidth(), size.getHeight());
			}

			public int getInputImageCount() {
				return 2;
			}

			public String toString() {
				return getKey() + " " + o;
			}
		};
	}

	Instruction2D[] instructions(String o, float t, double w, double h) {
		AffineTransform id = new AffineTransform();
		switch (kind) {
		case MOTION_BLEND: {
			if (o.equals("in")) {
				// the new picture zooms in from the middle while fading in
				double s = .5 + .5 * t;
				AffineTransform z = zoom(s, w, h);
				return new Instruction2D[] { new ImageInstruction(0, id, null),
						new TranslucentInstruction(1 - t, new ImageInstruction(1, z, null)) };
			}
			// the old picture grows and fades out over the new one
			double s = 1 + t;
			return new Instruction2D[] { new ImageInstruction(1, id, null),
					new TranslucentInstruction(t, new ImageInstruction(0, zoom(s, w, h), null)) };
		}
		case CIRCLE: {
			// The diagonal, so a circle this wide covers the corners. For example, 300x400 gives
			// 500.
			double max = Math.sqrt(w * w + h * h);
			if (o.equals("in")) {
				// the old picture shrinks to nothing inside a circle
				double d = max * (1 - t);
				Shape c = new Ellipse2D.Double((w - d) / 2, (h - d) / 2, d, d);
				return new Instruction2D[] { new ImageInstruction(1, id, null), new ImageInstruction(0, id, c) };
			}
			double d = max * t;
			Shape c = new Ellipse2D.Double((w - d) / 2, (h - d) / 2, d, d);
			return new Instruction2D[] { new ImageInstruction(0, id, null), new ImageInstruction(1, id, c) };
		}
		case PUSH: {
			double dx = 0, dy = 0;
			// Image 0 slides off by (dx, dy) while image 1 comes in from the opposite side. Any
			// option but right, up or down is treated as left.
			if (o.equals("right")) dx = w;
			else if (o.equals("up")) dy = -h;
			else if (o.equals("down")) dy = h;
			else dx = -w; // left
			return new Instruction2D[] {
					new ImageInstruction(0, AffineTransform.getTranslateInstance(dx * t, dy * t), null),
					new ImageInstruction(1, AffineTransform.getTranslateInstance(-dx * (1 - t), -dy * (1 - t)), null) };
		}
		case SPLIT: {
			boolean vertical = o.startsWith("vertical");
			// Both "In" and "in" endings count as closing in.
			boolean in = o.endsWith("In") || o.endsWith("in");
			// the band in the middle that shows the new picture (out) or the old one (in)
			double f = in ? 1 - t : t;
			Shape band = vertical ? new Rectangle2D.Double(w * (1 - f) / 2, 0, w * f, h)
					: new Rectangle2D.Double(0, h * (1 - f) / 2, w, h * f);
			if (in) {
				// the new picture closes in from both sides over the old one
				Area outside = new Area(new Rectangle2D.Double(0, 0, w, h));
				outside.subtract(new Area(band));
				return new Instruction2D[] { new ImageInstruction(0, id, null), new ImageInstruction(1, id, outside) };
			}
			return new Instruction2D[] { new ImageInstruction(0, id, null), new ImageInstruction(1, id, band) };
		}
		default: // BLEND
			return new Instruction2D[] { new ImageInstruction(0, id, null),
					new TranslucentInstruction(1 - t, new ImageInstruction(1, id, null)) };
		}
	}

	/**
	 * Scales about the centre, which stays in place. At s = 2 on 100x100, (0, 0) moves to (-50,
	 * -50).
	 */
	private static AffineTransform zoom(double s, double w, double h) {
		AffineTransform z = AffineTransform.getTranslateInstance(w / 2, h / 2);
		z.scale(s, s);
		z.translate(-w / 2, -h / 2);
		return z;
	}
}
