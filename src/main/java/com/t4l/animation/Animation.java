package com.t4l.animation;

import com.t4l.audio.AudioTrack;
import com.t4l.util.Nameable;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.File;

public interface Animation extends Nameable {

    public String getName();
    public boolean setName(String name);

	/** Returns true if this Animation can be renamed. */
	public boolean isRenameable();

    public boolean isFrameAlphaEnabled(int frame);

    public int getFrameCount();

	public AudioTrack getAudioTrack(int track);

	/** Returns the number of AudioTracks available. */
	public int getAudioTrackCount();
	
	public File[] getAudioFiles();

    /** Returns the length, in units specified by denominator, of the frame which which. */
	public int getFrameLength(int which,int denominator);
	
	/**
	 * The units per second in which frame lengths are most naturally expressed.
	 */
	public int getPreferredTimeScale();

    /** Returns the total length, in seconds, of this animation. */
	public double getLength();
	
	/**
	 * Implementations that return false from canAdjustFps may throw here.
	 */
	public void setFps(int newFps);
	
    public Rectangle[] paint(Graphics2D g,float frame);

	public int getWidth();
	
	public int getHeight();

	public boolean canAdjustFps();

}
