/*
 * Gives Animation implementations defaults, so a subclass must supply only paint, getWidth and
 * getHeight: no frames, no audio tracks, a time scale of 1000 units per second, renamable, and no
 * frame-rate changes. The name falls back to a localized default until setName stores one.
 * getAudioFiles and getLength are built from the per-track and per-frame accessors, so a subclass
 * that overrides those accessors gets both results without further code.
 */
package com.t4l.animation;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.i18n.LocalizedString;
import com.t4l.util.Strings;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

public abstract class AbstractAnimation implements Animation {

	protected Vector audioEntries = new Vector();

	LocalizedString defaultName = new LocalizedString.Basic(Strings.getDefaultStrings(), "Animation.defaultName");
	
	public String getName() {
		if( name!=null ) return name;
		return defaultName.getLocalizedText();
	}

	/**
	 * Flattens the entries of every track into one array in track order, adding whatever File each
	 * entry returns; with no tracks the result is an empty array.
	 */
	public File[] getAudioFiles() {
		Vector files = new Vector();
		for( int a = 0; a < getAudioTrackCount(); a++ ) {
			AudioTrack track = getAudioTrack(a);
			for( int b = 0; b < track.getAudioEntryCount(); b++ ) {
				AudioEntry entry = track.getAudioEntry(b);
				File f = entry.getFile();
				files.add(f);
			}
		}
		return (File[])files.toArray(new File[files.size()]);
	}
	
	public Object getFrame(int f) {
		return null;
	}
	
	String name = null;
	public boolean setName(String name) {
		if( name==null ) throw new NullPointerException();
		// The result is true when the new name differs from the old one; a null argument is
		// rejected before this comparison.
		boolean changed = !name.equals(this.name);
		this.name = name;
		return changed;
	}
	public boolean isRenameable() {
		return true;
	}
	public boolean isFrameAlphaEnabled(int i) {
		return false;
	}
	public int getFrameCount() {
		return 0;
	}
	public int getAudioTrackCount() {
		return 0;
	}
	public AudioTrack getAudioTrack(int i) {
		return null;
	}
	public BufferedImage getBufferedImage(int frame) {
		return null;
	}
	public int getFrameLength(int which,int denominator) {
		return 0;
	}
	public int getPreferredTimeScale() {
		return 1000;
	}
	/**
	 * Sums each frame's length in preferred time-scale units, then divides once to get seconds;
	 * e.g. 20 frames of 50 units at scale 1000 give 1000 / 1000 = 1.0 s.
	 */
	public double getLength() {
		double l = 0;
		for( int a = 0; a < getFrameCount(); a++ ) 
			l += getFrameLength(a, getPreferredTimeScale() );
		l = l / getPreferredTimeScale();
		return l;
	}
	/**
	 * Rejects every call, which matches canAdjustFps reporting false here; only an override can
	 * change the rate.
	 */
	public void setFps(int fps) {
		throw new RuntimeException("The program attempted to change the playback rate of an animation.  This" +
				" particular animation did not support the ability to change the playback rate.");
	}

	public abstract Rectangle[] paint(Graphics2D g,float frame);
	public abstract int getWidth();
	public abstract int getHeight();

	public boolean canAdjustFps() {
		return false;
	}

}
