package com.t4l.animation.export;

import java.awt.Dimension;

import quicktime.QTException;
import quicktime.std.image.CodecName;
import quicktime.std.image.CodecNameList;
import quicktime.std.movies.Atom;
import quicktime.std.movies.AtomContainer;
import quicktime.std.qtcomponents.MovieExporter;
import quicktime.util.EndianOrder;
import quicktime.util.QTHandle;
import quicktime.util.QTUtils;

/**
 * Describes the settings of a QuickTime movie exporter for the user: the video codec and frame
 * rate, the audio format, and the frame size of movie types whose size is fixed.
 */
public class QuicktimeSettings {
	// atom types of an exporter's settings (big-endian four-character codes)
	static final int VIDEO = QTUtils.toOSType("vide");
	static final int SOUND = QTUtils.toOSType("soun");
	static final int SPATIAL = QTUtils.toOSType("sptl");
	static final int TEMPORAL = QTUtils.toOSType("tprl");
	static final int SOUND_COMPRESSION = QTUtils.toOSType("ssct");
	static final int SOUND_RATE = QTUtils.toOSType("ssrt");
	static final int SOUND_SIZE = QTUtils.toOSType("sssz");
	static final int SOUND_CHANNELS = QTUtils.toOSType("sscc");

	/** The video codec and frame rate, such as "H.264, 30 fps". */
	public static String getVideoString(MovieExporter exporter, String type) throws QTException {
		AtomContainer settings = exporter.getExportSettingsFromAtomContainer();
		// The null parent searches the top level, and index 1 asks for the first child of that
		// type.
		Atom video = settings.findChildByIndex_Atom(null, VIDEO, 1);
		// Settings without a video track give an empty string rather than null.
		if (video == null) return "";
		StringBuffer sb = new StringBuffer();
		Atom spatial = settings.findChildByIndex_Atom(video, SPATIAL, 1);
		if (spatial != null) sb.append(getCodecName(readInt(settings.getAtomData(spatial), 0)));
		Atom temporal = settings.findChildByIndex_Atom(video, TEMPORAL, 1);
		if (temporal != null) {
			// the frame rate is a 16.16 fixed-point number; 0 means the movie's own rate
			float fps = readInt(settings.getAtomData(temporal), 4) / 65536f;
			// A rate of 0 adds nothing, so the string may hold only the codec name.
			if (fps > 0) {
				if (sb.length() > 0) sb.append(", ");
				sb.append(format(fps) + " fps");
			}
		}
		return sb.toString();
	}

	/** The audio format, such as "AAC, 44.1 kHz, 16-bit, Stereo". */
	public static String getAudioString(MovieExporter exporter, String type) throws QTException {
		AtomContainer settings = exporter.getExportSettingsFromAtomContainer();
		Atom sound = settings.findChildByIndex_Atom(null, SOUND, 1);
		if (sound == null) return "";
		StringBuffer sb = new StringBuffer();
		Atom a = settings.findChildByIndex_Atom(sound, SOUND_COMPRESSION, 1);
		// The sound format is shown as its four-character code, and trim drops any padding spaces.
		if (a != null) sb.append(QTUtils.fromOSType(readInt(settings.getAtomData(a), 0)).trim());
		a = settings.findChildByIndex_Atom(sound, SOUND_RATE, 1);
		if (a != null) {
			// an unsigned 16.16 fixed-point number of samples per second
			double rate = (readInt(settings.getAtomData(a), 0) & 0xffffffffL) / 65536.0;
			// For example, 44100 Hz / 1000 gives "44.1 kHz".
			append(sb, format((float) (rate / 1000)) + " kHz");
		}
		a = settings.findChildByIndex_Atom(sound, SOUND_SIZE, 1);
		if (a != null) append(sb, readShort(settings.getAtomData(a)) + "-bit");
		a = settings.findChildByIndex_Atom(sound, SOUND_CHANNELS, 1);
		if (a != null) {
			int channels = readShort(settings.getAtomData(a));
			append(sb, channels == 1 ? "Mono" : channels == 2 ? "Stereo" : channels + " channels");
		}
		return sb.toString();
	}

	/**
	 * The frame size that the movie type requires, or null when any size may be used. DV movies
	 * are always 720 x 480.
	 */
	public static Dimension getSize(MovieExporter exporter, String type) {
		// The type is compared ignoring case, and a null type means any size.
		if (type != null && (type.equalsIgnoreCase("dv") || type.equalsIgnoreCase("dvc"))) return new Dimension(720, 480);
		return null;
	}

	private static void append(StringBuffer sb, String s) {
		if (sb.length() > 0) sb.append(", ");
		sb.append(s);
	}

	/** The name of the codec with the given four-character code. */
	private static String getCodecName(int codecType) throws QTException {
		CodecNameList list = new CodecNameList(1);
		for (int i = 0; i < list.getCount(); i++) {
			CodecName name = list.getNth(i);
			if (name.getCType() == codecType) return name.getTypeName();
		}
		// When no installed codec has this code, the code itself is shown.
		return QTUtils.fromOSType(codecType).trim();
	}

	/** Reads a big-endian int from atom data. */
	private static int readInt(QTHandle data, int offset) throws QTException {
		// Atom data is big-endian; flipping gives the native value and changes nothing on
		// big-endian machines.
		return EndianOrder.flipBigEndianToNative32(data.getInt(offset));
	}

	/** Reads a big-endian short from the start of atom data. */
	private static int readShort(QTHandle data) throws QTException {
		byte[] b = data.getBytes();
		// The cast sign-extends bit 15. Data shorter than two bytes throws
		// ArrayIndexOutOfBoundsException.
		return (short) (((b[0] & 0xff) << 8) | (b[1] & 0xff));
	}

	private static String format(float f) {
		// Whole numbers print without a decimal (30 gives "30"); others round to two places
		// (29.97003 gives "29.97").
		if (f == Math.round(f)) return Integer.toString(Math.round(f));
		return Float.toString(Math.round(f * 100) / 100f);
	}
}
