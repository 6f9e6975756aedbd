package com.t4l.editor;

/**
 * The path types and trigger types of object animations.
 */
public interface ObjAnimationPropertiesConstants {
	/**
	 * Path types are these string constants and are compared by value. The trigger values combine
	 * as bits: 3 is 1 | 2, click and page load.
	 */
	public static final String PATH_NONE = "objAnimProps.path.none";
	public static final String PATH_LINE = "objAnimProps.path.line";
	public static final String PATH_ARC = "objAnimProps.path.arc";
	public static final String PATH_OVAL = "objAnimProps.path.oval";
	public static final String PATH_RECTANGLE = "objAnimProps.path.rectangle";
	public static final String PATH_SPIRAL = "objAnimProps.path.spiral";
	public static final String PATH_CUSTOM = "objAnimProps.path.custom";

	/** The animation starts when its trigger is clicked. */
	public static final int TRIGGER_ON_CLICK = 1;
	/** The animation starts when the page loads. */
	public static final int TRIGGER_ON_PAGE_LOAD = 2;
	/** The animation starts when the page loads and again on each click. */
	public static final int TRIGGER_ON_CLICK_AND_PAGE_LOAD = 3;
}
