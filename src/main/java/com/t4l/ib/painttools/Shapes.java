package com.t4l.ib.painttools;

/**
 * The preference keys of the shapes tool, which the shapes editor sets and the tool reads: the
 * shape file in use, whether shapes are filled, drawn at an angle or dashed, and the line width
 * (in pixels, or as a ratio of the shape's size).
 */
public class Shapes {
	/**
	 * These values are the keys the settings are stored and read under; renaming one loses any
	 * value already set under the old key.
	 */
	public static final String shape_file = "shape_file";
	public static final String fillsetting = "shape_fill";
	public static final String angledsetting = "shape_angled";
	public static final String dashedsetting = "shape_dashed";
	public static final String widthsetting = "shape_width";
	public static final String widthratiosetting = "shape_width_ratio";
}
