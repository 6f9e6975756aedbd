/*
 * Adapts one canvas and its managed canvas animation to the Animation interface at a fixed 24
 * frames per second. Frame numbers are turned into a percentage of the frame count, and that
 * percentage drives the managed animation's painting. There is no audio, and the frame rate can't
 * be changed.
 */
package com.t4l.text.effects;

import com.t4l.animation.Animation;
import com.t4l.audio.AudioTrack;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.effects.ManagedCanvasAnimation;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.File;

public class CanvasAnimationEffectAnimation implements Animation {

	int fps = 24;

	VisualCanvas canvas;
	ManagedCanvasAnimation animation;

	public CanvasAnimationEffectAnimation(VisualCanvas canvas,
			ManagedCanvasAnimation animation) {
		this.canvas = canvas;
		this.animation = animation;
	}

	public ManagedCanvasAnimation getAnimation() {
		return this.animation;
	}

	public VisualCanvas getCanvas() {
		return this.canvas;
	}

	public boolean canAdjustFps() {
		return false;
	}

	public File[] getAudioFiles() {
		return null;
	}

	public AudioTrack getAudioTrack(int index) {
		return null;
	}

	public int getAudioTrackCount() {
		return 0;
	}

	public int getFrameCount() {
		// The frame count is truncated, so a duration of 2.5 seconds gives 60 frames.
		return (int) (canvas.getDuration() * this.fps);
	}

	public int getFrameLength(int which, int timescale) {
		// This uses integer division, so a timescale of 600 gives 25 units per frame.
		return timescale / this.fps;
	}

	public int getHeight() {
		return this.canvas.getHeight();
	}

	public double getLength() {
		return this.canvas.getDuration();
	}

	public String getName() {
		return this.canvas.getName();
	}

	public int getPreferredTimeScale() {
		return this.canvas.getTimeScale();
	}

	public int getWidth() {
		return this.canvas.getWidth();
	}

	public boolean isFrameAlphaEnabled(int frame) {
		return false;
	}

	public boolean isRenameable() {
		return false;
	}

	public Rectangle[] paint(Graphics2D g, float frame) {
		// This maps the frame onto 0–100, so frame 30 of 60 paints at 50 percent.
		float percent = ((100f * frame) / this.getFrameCount());
		this.animation.paint(percent, g, true, true);
		// The whole canvas bounds are reported as the changed area.
		return new Rectangle[] { this.canvas.getBounds().getBounds() };
	}

	public void setFps(int fps) {
	}

	public boolean setName(String name) {
		return false;
	}

}
