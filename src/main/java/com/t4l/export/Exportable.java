package com.t4l.export;

/**Anything that needs custom handling during export should be
 * added as an {@link Exportable} object.
 * 
 *
 */
public interface Exportable {
	/**
	 * HTML specific options that an Exportable can use to help
	 * control how the object is exported to HTML format.
	 */
	public static final String KEY_CANVAS_SCALE="html.canvas.scale";
	public static final String KEY_RSS_FEED="html.rss.feed";
	/**Specifies that the current canvas should be tiled
	 * (mapped to {@link #CANVAS_FILL_MODE}).
	 * */
	public static final int TILE_CANVAS_FILL=0;
	/**The canvas should be scaled for export.
	 * 
	 * (mapped to {@link #CANVAS_FILL_MODE})
	 */
	public static final int SCALE_CANVAS_FILL=1;
	/**
	 * This field is mutable and shared, so changing it affects every export that reads it.
	 */
	public static int CANVAS_FILL_MODE=TILE_CANVAS_FILL;
	
	/**During scaling and anti-alias resizing, a factor of 2
	 * is used.
	 */
	public static final int ANTIALIASED_IMAGE_RESAMPLING_FACTOR=2;
	
	/**
	 * These are option values for how content is scaled on export.
	 */
	public static final String SCALE_TO_FIT="scale.to.fit";
	public static final String SCALE_TO_WIDTH="scale.to.width";
	public static final String NO_SCALING="scale.none";
	
	/**Returns the name of this Exportable that will be
	 * written to the exported file.
	 */
	public String getName();
}
