/*
 * Shared names for XML keys, element names and document or object types, plus an int encoding code
 * for many element names. The strings are matched against tag names and key text when documents
 * are written and read.
 */
package com.t4l.xml;

public class XMLConstants {
	/**
	 * KEY and VALUE form the pair pattern that DomUtils.getDocumentCreator walks: a key element
	 * whose text names the entry, followed by a sibling value element that holds its data.
	 */
	public static final String KEY = "key";
	public static final String VALUE = "value";
	/**
	 * DomUtils.getDocumentType looks this name up among the document element's children, ignoring
	 * case.
	 */
	public static final String TYPE = "type";
	public static final String PROPERTY = "property";
	/**
	 * DomUtils.getChildNameNode matches the same text as a literal, so changing this constant does
	 * not change that method.
	 */
	public static final String CHILD = "child";
	/**
	 * XMLDocumentWrapper.outputXML writes this as the root element that wraps the serialized
	 * object.
	 */
	public static final String DOCUMENT = "document";

	public static final String RUN = "run";
	public static final String START = "start";
	public static final String END = "end";
	
	public static final String PAINT = "paint";
	public static final String LINK = "link";
	public static final String LINKCOLOR = "linkcolor";
	
	public static final String SAVEPATH = "save_path";
	/**
	 * XMLDocumentWrapper sets this key to 0.1, and getInternalVersion parses the value of the tag
	 * that follows the key tag with this text.
	 */
	public static final String INTERNAL_VERSION = "internal_version";
	/**
	 * getDocumentCreator compares key text to this name ignoring case, so "Creator" also matches.
	 */
	public static final String CREATOR = "creator";
	public static final String CREATOR_VERSION = "creator_version";
	public static final String DATE = "date";
	public static final String CHECKSUM = "checksum";
	public static final String UNDEFINED = "undefined";
	
	
	// object & document types
	public static final String MOVIE = "movie";
	public static final String CHAPTER = "chapter";
	public static final String CANVAS = "canvas";
	public static final String SHAPE = "shape";
	public static final String TABLE = "table";
	public static final String GROUP = "group";
	public static final String IMAGE = "image";
	public static final String IMAGE_WITH_SELECTION = "imagewithselection";
	public static final String TEXT = "text";
	public static final String BOX = "box";
	public static final String SCROLL = "scroll";
	public static final String BUTTON = "button";
	/**
	 * Unlike the other names, this value contains a slash.
	 */
	public static final String TEXT_HTML = "text/html";
	public static final String NETCAST = "netcast";
	public static final String ANIMATION = "animation";
	public static final String BUBBLE = "bubble";
	public static final String NETCAST_CHANNEL = "netcast_channel";
	public static final String NETCAST_EPISODE = "netcast_episode";
	public static final String SWF = "swf";
	
	// element names
	public static final String RESOURCE = "resource";
	public static final String RECTANGLE = "rectangle";
	public static final String NUMBER = "number";
	public static final String NUMBERS = "numbers";
	public static final String INSETS = "insets";
	public static final String STRING = "string";
	public static final String BOOLEAN = "boolean";
	public static final String TRANSFORM = "transform";
	public static final String COLOR = "color";
	public static final String POINT = "point";
	public static final String FILE = "file";
	public static final String URL = "url";
	public static final String URLRESOURCE = "urlresource";
	public static final String GUIDES = "guides";
	public static final String DIMENSION = "dimension";
	public static final String NULL = "null";
	/**
	 * DomUtils returns the literal "unknown" as its fallback, which is the same text as this
	 * constant.
	 */
	public static final String UNKNOWN = "unknown";
	public static final String CPATTERN = "cpattern";
	public static final String PATTERN = "pattern";
	public static final String GRADIENT = "gradient";
	public static final String STROKE = "stroke";
	public static final String BASICPAINTEDSTROKE = "basicpaintedstroke";
	public static final String ID = "id";
	public static final String AUDIO = "audio";
	public static final String AUDIOTRACK = "audiotrack";
	/**
	 * Contains a dot, unlike the other element names.
	 */
	public static final String TTS = "tts.entry";
	public static final String FILTER = "filter";
	public static final String LOOK = "look";
	public static final String OBJECT_ANIMATION_SEQUENCE = "objectanimationsequence";
	public static final String SLIDE_SHOW_SETTINGS = "slideshowsettings";
	
	/**
	 * The codes run in order from 1001 to 1025 following the alphabetical order of their names,
	 * and LOOK takes 1026 after them. INSETS, AUDIOTRACK, BASICPAINTEDSTROKE and the last two
	 * element names have no code. A new code needs a value that no other code uses.
	 */
	public static final int AUDIO_ENCODING = 1001;
	public static final int BOOLEAN_ENCODING = 1002;
	public static final int COLOR_ENCODING = 1003;
	public static final int CPATTERN_ENCODING = 1004;
	public static final int DIMENSION_ENCODING = 1005;
	public static final int FILE_ENCODING = 1006;
	public static final int FILTER_ENCODING = 1007;
	public static final int GRADIENT_ENCODING = 1008;
	public static final int GUIDES_ENCODING = 1009;
	public static final int ID_ENCODING = 1010;
	public static final int NULL_ENCODING = 1011;
	public static final int NUMBER_ENCODING = 1012;
	public static final int NUMBERS_ENCODING = 1013;
	public static final int PATTERN_ENCODING = 1014;
	public static final int POINT_ENCODING = 1015;
	public static final int RECTANGLE_ENCODING = 1016;
	public static final int RESOURCE_ENCODING = 1017;
	public static final int SHAPE_ENCODING = 1018;
	public static final int STRING_ENCODING = 1019;
	public static final int STROKE_ENCODING = 1020;
	public static final int TRANSFORM_ENCODING = 1021;
	public static final int TTS_ENCODING = 1022;
	public static final int UNKNOWN_ENCODING = 1023;
	public static final int URL_ENCODING = 1024;
	public static final int URLRESOURCE_ENCODING = 1025;
	public static final int LOOK_ENCODING = 1026;
	
	
}
