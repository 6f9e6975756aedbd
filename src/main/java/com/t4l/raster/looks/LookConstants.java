/*
 * Names the XML element tags, attribute keys and fixed attribute values used to write looks to DOM
 * documents and read them back. NAME_ constants name elements, KEY_ constants name attributes and
 * VALUE_ constants are values those attributes may take. The border code, for example, writes a
 * border element with a border-active attribute and reads back "false" as inactive and any other
 * value as active. Changing any string changes the stored format, so documents saved earlier no
 * longer read back the same.
 */
package com.t4l.raster.looks;

/**
 * Defines constants required for look encoding. These constants are assigned to
 * a single interface in order to ease mnemonic and syntactic complexity.
 */
public interface LookConstants {

    public final static String NAME_IMAGE_FILTER = "image-filter";

    public final static String KEY_BRIGHTNESS = "brightness";

    public final static String KEY_CHROMA_KEY_COLOR = "chroma-color";

    public final static String KEY_CHROMA_KEY_RANGE = "chroma-range";

    public final static String KEY_CONTRAST = "contrast";

    public final static String KEY_HUE = "hue";

    public final static String KEY_IMAGE_FILE = "image-file";

    public final static String KEY_OPACITY = "opacity";

    public final static String KEY_REPLACEMENT_IMAGE = "replacement-image";

    public final static String KEY_LIGHTNESS = "lightness";

    public final static String KEY_SATURATE = "saturate";

    public final static String KEY_SHARPEN = "sharpen";

    public final static String KEY_SEPIA = "sepia";

    /**
     * The border element holds at most one border-path child, whose text content is the encoded
     * outline, and at most one border-fill child.
     */
    public final static String NAME_BORDER = "border";

    public final static String NAME_EDGE = "edge";

    public final static String NAME_TRANSFORM = "transform";

    public final static String NAME_EFFECT = "effect";

    /**
     * Each element child of border-fill is one band, outermost first; on reading, a band whose
     * width is not above zero is dropped, and such bands are never written.
     */
    public final static String NAME_BORDER_FILL = "border-fill";

    public final static String NAME_BORDER_PATH = "border-path";

    // LookBorder and LookEdge constants.

    public final static String KEY_FILL_TYPE = "fill-type";

    /**
     * Parsed as a double; missing or unparsable text gives 0, so that band is dropped.
     */
    public final static String KEY_FILL_WIDTH = "fill-width";

    /**
     * The fill type decides which other attributes of a band are read; a type that matches none of
     * these four values leaves the paint unset, so the band becomes solid black.
     */
    public final static String VALUE_FILL_TYPE_SOLID = "solid";

    public final static String VALUE_FILL_TYPE_LINEAR_GRADIENT = "linear-gradient";

    public final static String VALUE_FILL_TYPE_CIRCULAR_GRADIENT = "circular-gradient";

    /**
     * Texture bands are written with xlink:href when their source link is known, and otherwise
     * with texture-image; on reading, an image loaded from the link replaces one decoded from
     * texture-image.
     */
    public final static String VALUE_FILL_TYPE_TEXTURE = "texture";

    public final static String KEY_TEXTURE_IMAGE = "texture-image";

    /**
     * Used both for each fill band and for each gradient stop nested inside a gradient band.
     */
    public final static String NAME_ATTRIBUTE = "attribute";

    /**
     * Read only for solid fills; a colour that cannot be parsed leaves the band black.
     */
    public final static String KEY_BORDER_COLOR = "color";

    /**
     * A gradient stop without a readable colour becomes black, and a stop without a readable
     * position keeps 0.
     */
    public final static String KEY_GRADIENT_COLOR = "gradient-color";

    public final static String KEY_GRADIENT_POSITION = "gradient-position";

    /**
     * If parsing a gradient point throws, point1 falls back to (0,0) and point2 to (10,10).
     */
    public final static String KEY_GRADIENT_POINT1 = "point1";

    public final static String KEY_GRADIENT_POINT2 = "point2";

    public final static String KEY_XLINK = "xlink:href";

    public final static String NAME_BEVEL = "bevel";

    public final static String KEY_BEVEL_ANGLE = "bevel-angle";

    public final static String KEY_BEVEL_AMOUNT = "bevel-amount";

    public final static String NAME_SOFTEDGE = "softedge";

    public final static String KEY_SOFTEDGE_AMOUNT = "softedge-amount";

    public final static String NAME_ROTATION = "rotation";

    public final static String NAME_PERSPECTIVE = "perspective";

    public final static String KEY_PERSPECTIVE_X = "perspective-x";

    public final static String KEY_PERSPECTIVE_Y = "perspective-y";

    public final static String NAME_REFLECTION = "reflection";

    public final static String NAME_SHADOW = "shadow";

    public final static String NAME_GLOW = "glow";

    public final static String KEY_REFLECTION_AMOUNT = "reflection-amount";

    public final static String KEY_REFLECTION_OPACITY = "reflection-opacity";

    public final static String KEY_SHADOW_TYPE = "shadow-type";

    public final static String KEY_SHADOW_ANGLE = "shadow-angle";

    public final static String KEY_SHADOW_OFFSET = "shadow-offset";

    public final static String KEY_SHADOW_AMOUNT = "shadow-amount";

    public final static String KEY_SHADOW_OPACITY = "shadow-opacity";

    public final static String KEY_GLOW_AMOUNT = "glow-amount";

    public final static String KEY_GLOW_COLOR = "glow-color";

    public final static String VALUE_SHADOW_TYPE_DROP = "drop";

    public final static String VALUE_SHADOW_TYPE_PERSPECTIVE = "perspective";

    // common properties...

    public final static String KEY_BORDER_ACTIVE = "border-active";

    public final static String KEY_MASK_ACTIVE = "mask-active";

    public final static String KEY_EDGE_ACTIVE = "edge-active";

    public final static String KEY_EFFECT_ACTIVE = "effect-active";

    public final static String KEY_TRANSFORM_PERSPECTIVE_ACTIVE = "transform-perspective-active";

    public final static String KEY_TRANSFORM_ACTIVE = "transform-active";

    public final static String KEY_IMAGE_FILTER_ACTIVE = "image-filter-active";

    public final static String NAME_MASK_ROUNDED_CORNERS = "mask-rounded-corners";

    public final static String NAME_MASK = "mask";

    public final static String KEY_CORNER_RADIUS = "mask-corner-radius";

    public final static String KEY_TOPLEFT_X = "top-left-x";

    public final static String KEY_TOPLEFT_Y = "top-left-y";

    public final static String KEY_TOPRIGHT_X = "top-right-x";

    public final static String KEY_TOPRIGHT_Y = "top-right-y";

    public final static String KEY_BOTTOMLEFT_X = "bottom-left-x";

    public final static String KEY_BOTTOMLEFT_Y = "bottom-left-y";

    public final static String KEY_BOTTOMRIGHT_X = "bottom-right-x";

    public final static String KEY_BOTTOMRIGHT_Y = "bottom-right-y";

    public final static String NAME_CORNERS = "corners";
}
