/*
 * Builds named animation effects for visual canvas members and paints a member through the effect
 * and option chosen by name. Each effect is a BricEffect: a list of option names and a parallel
 * list of generators, where an option's index picks its generator. paintAnimation resolves the
 * generator through getGenerator, asks it for an Animation2D, draws the member into an image with
 * MiscAWT.paint and paints that image through the animation at the given progress. Every position
 * handed to the animations is a fraction of the canvas size, with 0 to 1 meaning on canvas. The
 * effects registry allEffects is filled once in the constructor and then only read by name.
 */
package com.t4l.text.effects;

import com.t4l.awt.MiscAWT;
import com.t4l.awt.TextLine;
import com.t4l.image.ImageUtilities;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;
import com.welvovo.animation2d.Animation2D;
import com.welvovo.animation2d.generic.DynamicTransformedAnimation2D;
import com.welvovo.animation2d.generic.FadeAnimation2D;
import com.welvovo.animation2d.generic.PathAnimation2D;
import com.welvovo.animation2d.generic.SequentialAnimation2D;
import com.welvovo.animation2d.generic.StaticImageAnimation2D;
import com.welvovo.animation2d.generic.StaticTransformAnimation2D;
import com.welvovo.animation2d.unary.GalaxyAnimation2D;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Set;

import javax.swing.SwingConstants;

import org.apache.commons.lang.ArrayUtils;

/**
 * Renderer that can be asked for effect names and options, and for either a painted frame or the
 * animation and images behind it; canRender and canFlashRender accept every member.
 */
public class NewObjectEffects implements ObjectAnimationRenderer, SwingConstants {

	/**
	 * Key of the fly in, hold, fly out effect; FLY_IN_AND_OUT below is an alias for it, so a
	 * lookup by FLY_IN_AND_OUT finds flyInAndOutPauseImpl.
	 */
	private static final String FLY_IN_AND_OUT_PAUSE = "effects.flyInPauseAndOut";
	private static final String FLY_IN_AND_OUT_DIRECT = "effects.flyInAndOut";

	public static final String FLY_IN_AND_OUT = FLY_IN_AND_OUT_PAUSE;
	/**
	 * TO_ names are the options of FLY_OUT; each names the edge or corner the member leaves
	 * toward.
	 */
	public static final String TO_SOUTHWEST = "effects.toSouthwest";
	public static final String TO_SOUTHEAST = "effects.toSoutheast";
	public static final String TO_NORTHWEST = "effects.toNorthwest";
	public static final String TO_NORTHEAST = "effects.toNortheast";
	public static final String TO_WEST = "effects.toWest";
	public static final String TO_EAST = "effects.toEast";
	public static final String TO_SOUTH = "effects.toSouth";
	public static final String TO_NORTH = "effects.toNorth";
	public static final String FLY_OUT = "effects.flyOut";
	/**
	 * FROM_ names are the options of FLY_IN and of both fly in and out effects; each names where
	 * the member enters.
	 */
	public static final String FROM_SOUTHWEST = "effects.fromSouthwest";
	public static final String FROM_SOUTHEAST = "effects.fromSoutheast";
	public static final String FROM_NORTHWEST = "effects.fromNorthwest";
	public static final String FROM_NORTHEAST = "effects.fromNortheast";
	public static final String FROM_WEST = "effects.fromWest";
	public static final String FROM_EAST = "effects.fromEast";
	public static final String FROM_SOUTH = "effects.fromSouth";
	public static final String FROM_NORTH = "effects.fromNorth";
	public static final String FLY_IN = "effects.flyIn";

	/**
	 * Option names (UP, DOWN, IN, OUT, IN_AND_OUT, SLOW, MEDIUM, FAST) and effect names (CREDITS,
	 * FADE, SPIN, GALAXY) share this one set of string keys.
	 */
	public static final String DOWN = "effects.down";
	public static final String UP = "effects.up";
	public static final String CREDITS = "effects.credits";
	public static final String IN_AND_OUT = "effects.inAndOut";
	public static final String OUT = "effects.out";
	public static final String IN = "effects.in";
	public static final String FADE = "effects.fade";
	public static final String FAST = "effects.fast";
	public static final String MEDIUM = "effects.medium";
	public static final String SLOW = "effects.slow";
	public static final String SPIN = "effects.spin";
	public static final String GALAXY = "effects.galaxy";

	/**
	 * Field initializers run before this body no matter where they sit in the class, so allEffects
	 * (declared further down) and every effect field already exist here. Only the seven effects
	 * added here can be found by getNames, getOptions or getGenerator.
	 */
	public NewObjectEffects() {
		allEffects.add(fadeImpl);
		allEffects.add(creditsImpl);
		allEffects.add(flyInImpl);
		allEffects.add(flyOutImpl);
		allEffects.add(flyInAndOutPauseImpl);
		allEffects.add(spinImpl);
		allEffects.add(galaxyImpl);
	}

	/**
	 * Stage timings passed with SequentialAnimation2D. In every use below the array length equals
	 * the number of stages: the two-entry arrays go with two-stage sequences and
	 * THREE_STAGE_SEQUENCE with three-stage ones.
	 */
	protected static final float[] PAUSE_AT_END = new float[] { 0.0f, 0.8f };
	protected static final float[] PAUSE_AT_START = new float[] { 0.0f, 0.2f };
	protected static final float[] THREE_STAGE_SEQUENCE = new float[] {0.0f, 0.35f, 0.65f};

	/**
	 * Options map by index to spin speed: SLOW gives 1, MEDIUM 2, FAST 3 rotations per second of
	 * canvas duration.
	 */
	BricEffect spinImpl = new BricEffect(SPIN,
			new String[] { SLOW, MEDIUM, FAST },
			new BricAnimationGenerator[] {
			new SpinGenerator(1),
			new SpinGenerator(2),
			new SpinGenerator(3),
			});

	/**
	 * The option list is empty, so ArrayUtils.indexOf always returns -1 and getGenerator falls
	 * back to index 0, this single generator. It is full height. The rectangle's height comes from
	 * the text box grown to fit all its text, while its width uses the member's own bounds.
	 */
	BricEffect galaxyImpl = new BricEffect(GALAXY,
			new String[] { },
			new BricAnimationGenerator[] {
			new BricAnimationGenerator(true){
				// Origin is the member's home position; size is its width fraction and its
				// full-height fraction.
				public Animation2D generate(VisualMember member) {
					VisualMember fullHeightMember = getFullHeightMember(member);
					return new GalaxyAnimation2D(new Rectangle2D.Float(getHomeX(member), getHomeY(member),
							getWidthPercent(member), getHeightPercent(fullHeightMember.getBounds(),member.getCanvas())));
				}}});

	/**
	 * IN puts the fade stage first and then holds, OUT holds and then fades, and IN_AND_OUT fades
	 * at both ends around a hold. Each Simple holds one shared sequence and wraps it at the
	 * member's home position on every generate call.
	 */
	BricEffect fadeImpl = new BricEffect(FADE,
			new String[] { IN, OUT, IN_AND_OUT },
			new BricAnimationGenerator[] {
			new BricAnimationGenerator.Simple(new SequentialAnimation2D(new Animation2D[] {
					new FadeAnimation2D(new StaticImageAnimation2D(), false),
					new StaticImageAnimation2D()
			}, true, PAUSE_AT_END), true),
			new BricAnimationGenerator.Simple(new SequentialAnimation2D(new Animation2D[] {
					new StaticImageAnimation2D(),
					new FadeAnimation2D(new StaticImageAnimation2D(), true)
			}, true, PAUSE_AT_START), true),
			new BricAnimationGenerator.Simple(new SequentialAnimation2D(new Animation2D[] {
					new FadeAnimation2D(new StaticImageAnimation2D(), false),
					new StaticImageAnimation2D(),
					new FadeAnimation2D(new StaticImageAnimation2D(), true)
			}, true, THREE_STAGE_SEQUENCE), true)
	});

	/**
	 * Both options scroll the member across the whole canvas height. They use the full-height
	 * member, so text taller than its box still clears the far edge before the path ends.
	 */
	BricEffect creditsImpl = new BricEffect(CREDITS,
			new String[] { UP, DOWN }, new BricAnimationGenerator[] {
			new BricAnimationGenerator(true){
				// UP runs from y = 1.0 to minus the full height fraction. For example, with a 600
				// px canvas and text 900 px tall, it goes from 1.0 to -1.5 at a fixed x.
				public Animation2D generate(VisualMember member) {
					VisualMember fullHeight = getFullHeightMember(member);
					return new PathAnimation2D(new StaticImageAnimation2D(),
							new Line2D.Float(getHomeX(member), getOffscreenSouthY(fullHeight.getBounds(), member.getCanvas()),
									getHomeX(member), getOffscreenNorthY(fullHeight.getBounds(), member.getCanvas())),1.0f, 1.0f);
				}},
				new BricAnimationGenerator(true){
					// DOWN is the same path reversed, from above the top edge to just below the
					// bottom.
					public Animation2D generate(VisualMember member) {
						VisualMember fullHeight = getFullHeightMember(member);
						return new PathAnimation2D(new StaticImageAnimation2D(),
								new Line2D.Float(getHomeX(member), getOffscreenNorthY(fullHeight.getBounds(), member.getCanvas()),
										getHomeX(member), getOffscreenSouthY(fullHeight.getBounds(), member.getCanvas())),1.0f, 1.0f);
					}}
	});

	/**
	 * Generator order matches the FROM_ option order. Each generator starts at the offscreen point
	 * for its direction and flies to home; for example, FROM_NORTHEAST starts at x = 1.0 and y =
	 * minus the height fraction.
	 */
	BricEffect flyInImpl = new BricEffect(FLY_IN,
			new String[] { FROM_NORTH, FROM_SOUTH, FROM_EAST, FROM_WEST, FROM_NORTHEAST, FROM_NORTHWEST, FROM_SOUTHEAST, FROM_SOUTHWEST },
			new BricAnimationGenerator[] {
			new BricAnimationGenerator() {
				public Animation2D generate(VisualMember member) {
					return getFlyInAnimation(member, getHomeX(member), getOffscreenNorthY(member));
				}},
				new BricAnimationGenerator() {
					public Animation2D generate(VisualMember member) {
						return getFlyInAnimation(member, getHomeX(member), getOffscreenSouthY(member));
					}},
					new BricAnimationGenerator() {
						public Animation2D generate(VisualMember member) {
							return getFlyInAnimation(member, getOffscreenEastX(member), getHomeY(member));
						}},
						new BricAnimationGenerator() {
							public Animation2D generate(VisualMember member) {
								return getFlyInAnimation(member, getOffscreenWestX(member), getHomeY(member));
							}},
							new BricAnimationGenerator() {
								public Animation2D generate(VisualMember member) {
									return getFlyInAnimation(member, getOffscreenEastX(member), getOffscreenNorthY(member));
								}},
								new BricAnimationGenerator() {
									public Animation2D generate(VisualMember member) {
										return getFlyInAnimation(member, getOffscreenWestX(member), getOffscreenNorthY(member));
									}},
									new BricAnimationGenerator() {
										public Animation2D generate(VisualMember member) {
											return getFlyInAnimation(member, getOffscreenEastX(member), getOffscreenSouthY(member));
										}},
										new BricAnimationGenerator() {
											public Animation2D generate(VisualMember member) {
												return getFlyInAnimation(member, getOffscreenWestX(member), getOffscreenSouthY(member));
											}},
	});

	/**
	 * Mirror of flyInImpl: each generator leaves home toward the offscreen point named by its TO_
	 * option, in the same order.
	 */
	BricEffect flyOutImpl = new BricEffect(FLY_OUT,
			new String[] { TO_NORTH, TO_SOUTH, TO_EAST, TO_WEST, TO_NORTHEAST, TO_NORTHWEST, TO_SOUTHEAST, TO_SOUTHWEST },
			new BricAnimationGenerator[] {
			new BricAnimationGenerator() {
				public Animation2D generate(VisualMember member) {
					return getFlyOutAnimation(member, getHomeX(member), getOffscreenNorthY(member));
				}},
				new BricAnimationGenerator() {
					public Animation2D generate(VisualMember member) {
						return getFlyOutAnimation(member, getHomeX(member), getOffscreenSouthY(member));
					}},
					new BricAnimationGenerator() {
						public Animation2D generate(VisualMember member) {
							return getFlyOutAnimation(member, getOffscreenEastX(member), getHomeY(member));
						}},
						new BricAnimationGenerator() {
							public Animation2D generate(VisualMember member) {
								return getFlyOutAnimation(member, getOffscreenWestX(member), getHomeY(member));
							}},
							new BricAnimationGenerator() {
								public Animation2D generate(VisualMember member) {
									return getFlyOutAnimation(member, getOffscreenEastX(member), getOffscreenNorthY(member));
								}},
								new BricAnimationGenerator() {
									public Animation2D generate(VisualMember member) {
										return getFlyOutAnimation(member, getOffscreenWestX(member), getOffscreenNorthY(member));
									}},
									new BricAnimationGenerator() {
										public Animation2D generate(VisualMember member) {
											return getFlyOutAnimation(member, getOffscreenEastX(member), getOffscreenSouthY(member));
										}},
										new BricAnimationGenerator() {
											public Animation2D generate(VisualMember member) {
												return getFlyOutAnimation(member, getOffscreenWestX(member), getOffscreenSouthY(member));
											}},
	});

	/**
	 * Each generator is one straight path from one offscreen point to the opposite one, passing
	 * through the home row or column but never stopping there. For example, FROM_EAST runs from x
	 * = 1.0 to minus the width fraction at home y.
	 */
	BricEffect flyInAndOutDirectImpl = new BricEffect(FLY_IN_AND_OUT_DIRECT,
			new String[] { FROM_NORTH, FROM_SOUTH, FROM_EAST, FROM_WEST, FROM_NORTHEAST, FROM_NORTHWEST, FROM_SOUTHEAST, FROM_SOUTHWEST },
			new BricAnimationGenerator[] {
			new BricAnimationGenerator() {
				public Animation2D generate(VisualMember member) {
					return new PathAnimation2D(new StaticImageAnimation2D(),
							new Line2D.Float(getHomeX(member), getOffscreenNorthY(member),
									getHomeX(member), getOffscreenSouthY(member)),1.0f, 1.0f);
				}},
				new BricAnimationGenerator() {
					public Animation2D generate(VisualMember member) {
						return new PathAnimation2D(new StaticImageAnimation2D(),
								new Line2D.Float(getHomeX(member), getOffscreenSouthY(member),
										getHomeX(member), getOffscreenNorthY(member)),1.0f, 1.0f);
					}},
					new BricAnimationGenerator() {
						public Animation2D generate(VisualMember member) {
							return new PathAnimation2D(new StaticImageAnimation2D(),
									new Line2D.Float(getOffscreenEastX(member), getHomeY(member),
											getOffscreenWestX(member), getHomeY(member)),1.0f, 1.0f);
						}},
						new BricAnimationGenerator() {
							public Animation2D generate(VisualMember member) {
								return new PathAnimation2D(new StaticImageAnimation2D(),
										new Line2D.Float(getOffscreenWestX(member), getHomeY(member),
												getOffscreenEastX(member), getHomeY(member)),1.0f, 1.0f);
							}},
							new BricAnimationGenerator() {
								public Animation2D generate(VisualMember member) {
									return new PathAnimation2D(new StaticImageAnimation2D(),
											new Line2D.Float(getOffscreenEastX(member), getOffscreenNorthY(member),
													getOffscreenWestX(member), getOffscreenSouthY(member)),1.0f, 1.0f);
								}},
								new BricAnimationGenerator() {
									public Animation2D generate(VisualMember member) {
										return new PathAnimation2D(new StaticImageAnimation2D(),
												new Line2D.Float(getOffscreenWestX(member), getOffscreenNorthY(member),
														getOffscreenEastX(member), getOffscreenSouthY(member)),1.0f, 1.0f);
									}},
									new BricAnimationGenerator() {
										public Animation2D generate(VisualMember member) {
											return new PathAnimation2D(new StaticImageAnimation2D(),
													new Line2D.Float(getOffscreenEastX(member), getOffscreenSouthY(member),
															getOffscreenWestX(member), getOffscreenNorthY(member)),1.0f, 1.0f);
										}},
										new BricAnimationGenerator() {
											public Animation2D generate(VisualMember member) {
												return new PathAnimation2D(new StaticImageAnimation2D(),
														new Line2D.Float(getOffscreenWestX(member), getOffscreenSouthY(member),
																getOffscreenEastX(member), getOffscreenNorthY(member)),1.0f, 1.0f);
											}},
	});

	/**
	 * Each generator has three stages: a path from its FROM_ point to home, a hold at home, and a
	 * path from home to the opposite point. For example, FROM_NORTHWEST leaves toward the
	 * southeast.
	 */
	BricEffect flyInAndOutPauseImpl = new BricEffect(FLY_IN_AND_OUT_PAUSE,
			new String[] { FROM_NORTH, FROM_SOUTH, FROM_EAST, FROM_WEST, FROM_NORTHEAST, FROM_NORTHWEST, FROM_SOUTHEAST, FROM_SOUTHWEST },
			new BricAnimationGenerator[] {
			new BricAnimationGenerator() {
				public Animation2D generate(VisualMember member) {
					return new SequentialAnimation2D(new Animation2D[] {
							new PathAnimation2D(new StaticImageAnimation2D(),
									new Line2D.Float(getHomeX(member), getOffscreenNorthY(member),
											getHomeX(member), getHomeY(member)),1.0f, 1.0f),
											getTrivialAnimation(member),
											new PathAnimation2D(new StaticImageAnimation2D(),
													new Line2D.Float(getHomeX(member), getHomeY(member),
															getHomeX(member), getOffscreenSouthY(member)),1.0f, 1.0f),
					}, true, THREE_STAGE_SEQUENCE);
				}},
				new BricAnimationGenerator() {
					public Animation2D generate(VisualMember member) {
						return new SequentialAnimation2D(new Animation2D[] {
								new PathAnimation2D(new StaticImageAnimation2D(),
										new Line2D.Float(getHomeX(member), getOffscreenSouthY(member),
												getHomeX(member), getHomeY(member)),1.0f, 1.0f),
												getTrivialAnimation(member),
												new PathAnimation2D(new StaticImageAnimation2D(),
														new Line2D.Float(getHomeX(member), getHomeY(member),
																getHomeX(member), getOffscreenNorthY(member)),1.0f, 1.0f),
						}, true, THREE_STAGE_SEQUENCE);
					}},
					new BricAnimationGenerator() {
						public Animation2D generate(VisualMember member) {
							return new SequentialAnimation2D(new Animation2D[] {
									new PathAnimation2D(new StaticImageAnimation2D(),
											new Line2D.Float(getOffscreenEastX(member), getHomeY(member),
													getHomeX(member), getHomeY(member)),1.0f, 1.0f),
													getTrivialAnimation(member),
													new PathAnimation2D(new StaticImageAnimation2D(),
															new Line2D.Float(getHomeX(member), getHomeY(member),
																	getOffscreenWestX(member), getHomeY(member)),1.0f, 1.0f),
							}, true, THREE_STAGE_SEQUENCE);
						}},
						new BricAnimationGenerator() {
							public Animation2D generate(VisualMember member) {
								return new SequentialAnimation2D(new Animation2D[] {
										new PathAnimation2D(new StaticImageAnimation2D(),
												new Line2D.Float(getOffscreenWestX(member), getHomeY(member),
														getHomeX(member), getHomeY(member)),1.0f, 1.0f),
														getTrivialAnimation(member),
														new PathAnimation2D(new StaticImageAnimation2D(),
																new Line2D.Float(getHomeX(member), getHomeY(member),
																		getOffscreenEastX(member), getHomeY(member)),1.0f, 1.0f),
								}, true, THREE_STAGE_SEQUENCE);
							}},
							new BricAnimationGenerator() {
								public Animation2D generate(VisualMember member) {
									return new SequentialAnimation2D(new Animation2D[] {
											new PathAnimation2D(new StaticImageAnimation2D(),
													new Line2D.Float(getOffscreenEastX(member), getOffscreenNorthY(member),
															getHomeX(member), getHomeY(member)),1.0f, 1.0f),
															getTrivialAnimation(member),
															new PathAnimation2D(new StaticImageAnimation2D(),
																	new Line2D.Float(getHomeX(member), getHomeY(member),
																			getOffscreenWestX(member), getOffscreenSouthY(member)),1.0f, 1.0f),
									}, true, THREE_STAGE_SEQUENCE);
								}},
								new BricAnimationGenerator() {
									public Animation2D generate(VisualMember member) {
										return new SequentialAnimation2D(new Animation2D[] {
												new PathAnimation2D(new StaticImageAnimation2D(),
														new Line2D.Float(getOffscreenWestX(member), getOffscreenNorthY(member),
																getHomeX(member), getHomeY(member)),1.0f, 1.0f),
																getTrivialAnimation(member),
																new PathAnimation2D(new StaticImageAnimation2D(),
																		new Line2D.Float(getHomeX(member), getHomeY(member),
																				getOffscreenEastX(member), getOffscreenSouthY(member)),1.0f, 1.0f),
										}, true, THREE_STAGE_SEQUENCE);
									}},
									new BricAnimationGenerator() {
										public Animation2D generate(VisualMember member) {
											return new SequentialAnimation2D(new Animation2D[] {
													new PathAnimation2D(new StaticImageAnimation2D(),
															new Line2D.Float(getOffscreenEastX(member), getOffscreenSouthY(member),
																	getHomeX(member), getHomeY(member)),1.0f, 1.0f),
																	getTrivialAnimation(member),
																	new PathAnimation2D(new StaticImageAnimation2D(),
																			new Line2D.Float(getHomeX(member), getHomeY(member),
																					getOffscreenWestX(member), getOffscreenNorthY(member)),1.0f, 1.0f),
											}, true, THREE_STAGE_SEQUENCE);
										}},
										new BricAnimationGenerator() {
											public Animation2D generate(VisualMember member) {
												return new SequentialAnimation2D(new Animation2D[] {
														new PathAnimation2D(new StaticImageAnimation2D(),
																new Line2D.Float(getOffscreenWestX(member), getOffscreenSouthY(member),
																		getHomeX(member), getHomeY(member)),1.0f, 1.0f),
																		getTrivialAnimation(member),
																		new PathAnimation2D(new StaticImageAnimation2D(),
																				new Line2D.Float(getHomeX(member), getHomeY(member),
																						getOffscreenEastX(member), getOffscreenNorthY(member)),1.0f, 1.0f),
												}, true, THREE_STAGE_SEQUENCE);
											}},
	});

	/**
	 * Raw map from effect name to BricEffect; readers cast values back to BricEffect.
	 */
	EffectsMap allEffects = new EffectsMap();

	/**
	 * Produces the animation for one option. fullHeight tells getImages and paintAnimation to draw
	 * a text box grown to the height of all its text instead of its set bounds.
	 */
	public static class BricAnimationGenerator {

		boolean fullHeight;

		public BricAnimationGenerator() {
			this(false);
		}

		public BricAnimationGenerator(boolean useFullHeight) {
			fullHeight = useFullHeight;
		}

		/**
		 * The base generator yields no animation, and paintAnimation then draws nothing; every
		 * generator registered here overrides this.
		 */
		public Animation2D generate(VisualMember member) {
			return null;
		}

		/**
		 * Rasterizes just this member, switching to the full-height copy first when fullHeight is
		 * set, and returns it as a one-element array.
		 */
		public BufferedImage[] getImages(VisualMember member) {
			if (fullHeight) {
				member = getFullHeightMember(member);
			}
			BufferedImage memberImage = MiscAWT.paint(new VisualMember[] { member }, null, false, false, false);
			return new BufferedImage[] { memberImage } ;
		}

		/**
		 * Progress is ignored; every tick gets the same images as getImages.
		 */
		public BufferedImage[] getImagesForTick(VisualMember member,float progress) {
			return getImages(member);
		}

		/**
		 * Wraps one prebuilt animation. With translate set, each generate call returns a new
		 * home-position wrapper around that shared instance; without it, the same instance is
		 * returned every time.
		 */
		public static class Simple extends BricAnimationGenerator {
			Animation2D animation;
			boolean translate;
			public Simple(Animation2D animation, boolean translate) {
				this.animation = animation;
				this.translate = translate;
			}
			public Animation2D generate(VisualMember member) {
				if (translate) {
					return translateAnimationToHome(this.animation, member);
				}
				return animation;
			}
		}
	}

	/**
	 * A still image at the member's home position; the fly, spin and pause effects use it as the
	 * hold stage.
	 */
	protected static Animation2D getTrivialAnimation(VisualMember member) {
		return translateAnimationToHome(new StaticImageAnimation2D(), member);
	}

	/**
	 * Places the animation at the member's home fractions, with a width and height of 1.0, the
	 * same values the path animations pass as their last two arguments.
	 */
	protected static Animation2D translateAnimationToHome(Animation2D animation, VisualMember member) {
		return new StaticTransformAnimation2D(
				animation,
				new Rectangle2D.Double(getHomeX(member), getHomeY(member), 1.0, 1.0));
	}

	/**
	 * options and animationGenerators are parallel arrays: the index of an option name in options
	 * selects the generator at the same index. Every effect here has equal lengths except GALAXY,
	 * with no options and one generator.
	 */
	public static class BricEffect {
		String name;
		String[] options;
		BricAnimationGenerator[] animationGenerators;

		public BricEffect(String name, String[] options, BricAnimationGenerator[] animationGenerators) {
			this.name = name;
			this.options = options;
			this.animationGenerators = animationGenerators;
		}
	}

	/**
	 * Keys each effect by its name, so adding a second effect with the same name replaces the
	 * first.
	 */
	public static class EffectsMap extends HashMap {
		public void add(BricEffect effect) {
			put(effect.name, effect);
		}
	}

	/**
	 * Spins and grows the member into place, then holds it at home; the constructor sets
	 * rotationsPerSecond, replacing the initial value.
	 */
	static class SpinGenerator extends BricAnimationGenerator {
		int rotationsPerSecond = 3;
		public SpinGenerator(int rotationsPerSecond) {
			this.rotationsPerSecond = rotationsPerSecond;
		}
		/**
		 * The spin runs first and the hold second, timed by PAUSE_AT_END.
		 */
		public Animation2D generate(VisualMember member) {
			return new SequentialAnimation2D(new Animation2D[] {
					getSpinAnimation(member),
					getTrivialAnimation(member)
			}, true, PAUSE_AT_END);
		}
		/**
		 * Fractions are computed once here and turned into pixels per frame by multiplying with
		 * the size passed to each callback. The anchor is half the member's width and height
		 * fractions, which is its centre relative to its own top-left.
		 */
		public Animation2D getSpinAnimation(VisualMember member) {
			final double originalXPosition = ((double)getWidthPercent(member)/2d);
			final double originalYPosition = ((double)getHeightPercent(member)/2d);
			// The canvas duration is rounded up before scaling. For example, 2 rotations per
			// second and a duration of 2.5 give ceil 3, so 6 full turns.
			final int rotations = rotationsPerSecond * (int)Math.ceil(member.getCanvas().getDuration());
			return new DynamicTransformedAnimation2D(new StaticImageAnimation2D()) {
				public double getRotation(float progress, Dimension size) {
					// Angle grows linearly with progress. With 6 rotations, progress 0.5 gives 0.5
					// × 2π × 6 = 6π radians.
					return ((progress*2*Math.PI)*((double)rotations));
				}
				public double[] getTransformAnchor(float progress, Dimension size) {
					return new double[] { originalXPosition*size.getWidth() ,originalYPosition*size.getHeight() };
				}
				public double[] getScale(float progress, Dimension size) {
					// Scale runs from 0.01 / 1.01 ≈ 0.0099 at progress 0 to exactly 1.0 at
					// progress 1, so the member never has zero size.
					double scaleToSet = (0.01+((double)progress))/1.01;
					return new double[] {scaleToSet, scaleToSet};
				}
				public double[] getTranslation(float progress, Dimension size) {
					// Home fractions times the frame size give the pixel offset; for example, home
					// x 0.25 on an 800 px wide frame is 200 px.
					return new double[] { getHomeX(member)*size.getWidth() , getHomeY(member)*size.getHeight() };
				}
			};
		}
	}

	/**
	 * Straight-line path between two points given in canvas fractions, using the same trailing 1.0
	 * arguments as every other path here.
	 */
	protected Animation2D getPathAnimation(float x1, float y1, float x2, float y2) {
		return new PathAnimation2D(new StaticImageAnimation2D(),
				new Line2D.Float(x1, y1, x2, y2),1.0f, 1.0f);
	}

	/**
	 * Flies from the start point to home, then holds there; PAUSE_AT_END times the two stages.
	 */
	protected Animation2D getFlyInAnimation(VisualMember member, float startX, float startY) {
		return new SequentialAnimation2D(new Animation2D[] {
				getPathAnimation(startX, startY, getHomeX(member), getHomeY(member)),
				getTrivialAnimation(member)
		}, true, PAUSE_AT_END);
	}

	/**
	 * Holds at home first, then flies from home to the end point; PAUSE_AT_START times the two
	 * stages.
	 */
	protected Animation2D getFlyOutAnimation(VisualMember member, float endX, float endY) {
		return new SequentialAnimation2D(new Animation2D[] {
				getTrivialAnimation(member),
				getPathAnimation(getHomeX(member), getHomeY(member), endX, endY)
		}, true, PAUSE_AT_START);
	}

	public boolean canRender(VisualMember target) {
		return true;
	}

	/**
	 * Registered effect names in the map's key order, which a HashMap does not define.
	 */
	public String[] getNames() {
		Set effectsKeys = allEffects.keySet();
		return (String[])effectsKeys.toArray(new String[effectsKeys.size()]);
	}

	/**
	 * Returns the effect's own options array rather than a copy, or null for an unknown name;
	 * changing the array changes how later option lookups resolve.
	 */
	public String[] getOptions(String name) {
		BricEffect effect = (BricEffect) allEffects.get(name);
		if (effect != null) {
			return effect.options;
		}
		return null;
	}

	/**
	 * Only text boxes are changed: a clone keeps the original x, y and width but takes the height
	 * its text needs. Any other member is returned as it is. The caller's member is not resized
	 * through setBounds; only the clone gets new bounds.
	 */
	public static VisualMember getFullHeightMember(VisualMember member) {
		if(member instanceof VisualTextBox) {
			VisualTextBox tb = (VisualTextBox)member.cloneNode();
			Rectangle2D bounds = member.getBounds();
			bounds.setFrame(bounds.getX(),bounds.getY(), bounds.getWidth(), getFullHeight(tb));
			tb.setBounds(bounds);
			return tb;
		} else {
			return member;
		}
	}

	/**
	 * Lays out a clone with an Integer.MAX_VALUE height so no line is cut off, and sums the line
	 * heights. The result is never below the box's set height. For example, three 40 px lines in a
	 * 100 px box give 120, and one 60 px line gives 100.
	 */
	private static float getFullHeight(VisualTextBox vtb) {
		VisualTextBox changedTextBox = (VisualTextBox)vtb.cloneNode();
		changedTextBox.setBounds(new Rectangle2D.Double(0, 0, vtb.getWidth(), Integer.MAX_VALUE));
		TextLine[] textLines = changedTextBox.getTextBox().getLayouts(1);
		float textHeight = 0.0f;
		for (int i = 0; i < textLines.length; i++) {
			textHeight += TextEffects.getLayoutHeight(textLines[i]);
		}
		return Math.max(textHeight,vtb.getHeight());
	}

	/**
	 * Resolves the generator twice, once inside getFlashAnimation and once here for its fullHeight
	 * flag; both lookups give the same result. Nothing is painted for an unknown effect or a
	 * generator that yields null.
	 */
	public void paintAnimation(Graphics2D g, VisualMember animatedMember, String effectName, String options, float progress) {
		Animation2D animation = getFlashAnimation(animatedMember, effectName, options);
		if (animation == null) {
			return;
		}
		VisualMember memberToPaint = animatedMember;
		BricAnimationGenerator generator = getGenerator(effectName, options);
		if (generator != null && generator.fullHeight) {
			memberToPaint = getFullHeightMember(animatedMember);
		}
		// Redraws the member on every call, so each frame reflects its current state; the canvas
		// size passed next turns the animation's fractions into pixels.
		final BufferedImage image = MiscAWT.paint(new Object[] {memberToPaint}, null, false, false, false);
		animation.paint(g, new BufferedImage[] { image },
				new Dimension(animatedMember.getCanvas().getWidth(), animatedMember.getCanvas().getHeight()),
				progress);
		// The image is checked in only after animation.paint has finished using it.
		ImageUtilities.checkinImage(image);
	}

	/**
	 * Returns null for an unknown effect name. Most generators build a new animation per call, but
	 * a Simple without translate returns its shared instance.
	 */
	public Animation2D getFlashAnimation(VisualMember animatedMember, String effectName, String options) {
		BricAnimationGenerator generator = getGenerator(effectName, options);
		if (generator == null) {
			return null;
		}
		return generator.generate(animatedMember);
	}

	/**
	 * A null or unmatched option makes ArrayUtils.indexOf return -1, which falls back to the first
	 * generator. For example, FADE with OUT picks index 1, the fade-out, while FADE with an
	 * unknown option picks index 0, the fade-in.
	 */
	private BricAnimationGenerator getGenerator(String effectName, String options) {
		BricEffect effect = (BricEffect) allEffects.get(effectName);
		if (effect == null) {
			return null;
		}
		int optionNum = ArrayUtils.indexOf(effect.options,options);
		if (optionNum == -1) optionNum = 0;
		return effect.animationGenerators[optionNum];
	}

	/**
	 * Gives the images the chosen generator would animate, or null for an unknown effect name.
	 */
	public BufferedImage[] getFlashAnimationImages(VisualMember animatedMember, String effectName, String optionName) {
		BricAnimationGenerator generator = getGenerator(effectName, optionName);
		if (generator == null) {
			return null;
		}
		return generator.getImages(animatedMember);
	}

	public boolean canFlashRender(VisualMember target, String effectName, String optionName) {
		return true;
	}

	/**
	 * Home x is the left edge as a fraction of canvas width; for example, x = 200 on an 800 px
	 * canvas gives 0.25.
	 */
	private static float getHomeX(Rectangle2D bounds, VisualCanvas canvas) {
		return (float)(bounds.getX() / canvas.getWidth());
	}

	private static float getHomeX(VisualMember member) {
		return getHomeX(member.getBounds(), member.getCanvas());
	}

	/**
	 * Home y is the top edge as a fraction of canvas height.
	 */
	private static float getHomeY(Rectangle2D bounds, VisualCanvas canvas) {
		return (float)(bounds.getY() / canvas.getHeight());
	}

	private static float getHomeY(VisualMember member) {
		return getHomeY(member.getBounds(), member.getCanvas());
	}

	/**
	 * Width and height fractions use the same division by the canvas size as the home position.
	 */
	private static float getWidthPercent(Rectangle2D bounds, VisualCanvas canvas) {
		return (float)(bounds.getWidth() / canvas.getWidth());
	}

	private static float getWidthPercent(VisualMember member) {
		return getWidthPercent(member.getBounds(), member.getCanvas());
	}

	private static float getHeightPercent(Rectangle2D bounds, VisualCanvas canvas) {
		return (float)(bounds.getHeight() / canvas.getHeight());
	}

	private static float getHeightPercent(VisualMember member) {
		return getHeightPercent(member.getBounds(), member.getCanvas());
	}

	/**
	 * Minus the height fraction places the member's top one own height above the canvas, so its
	 * bottom sits on the top edge. For example, 150 px tall on a 600 px canvas gives -0.25.
	 */
	private static float getOffscreenNorthY(Rectangle2D bounds, VisualCanvas canvas) {
		return -getHeightPercent(bounds, canvas);
	}

	private static float getOffscreenNorthY(VisualMember member) {
		return getOffscreenNorthY(member.getBounds(), member.getCanvas());
	}

	/**
	 * Always 1.0, whatever the bounds: the member's top sits on the bottom edge.
	 */
	private static float getOffscreenSouthY(Rectangle2D bounds, VisualCanvas canvas) {
		return 1.0f;
	}

	private static float getOffscreenSouthY(VisualMember member) {
		return getOffscreenSouthY(member.getBounds(), member.getCanvas());
	}

	/**
	 * Minus the width fraction places the member's right edge on the canvas's left edge.
	 */
	private static float getOffscreenWestX(Rectangle2D bounds, VisualCanvas canvas) {
		return -getWidthPercent(bounds, canvas);
	}

	private static float getOffscreenWestX(VisualMember member) {
		return getOffscreenWestX(member.getBounds(), member.getCanvas());
	}

	/**
	 * Always 1.0, whatever the bounds: the member's left edge sits on the canvas's right edge.
	 */
	private static float getOffscreenEastX(Rectangle2D bounds, VisualCanvas canvas) {
		return 1.0f;
	}

	private static float getOffscreenEastX(VisualMember member) {
		return getOffscreenEastX(member.getBounds(), member.getCanvas());
	}

}
