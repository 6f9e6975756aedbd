/*
 * A placeholder animation. On its own it is a 320x240, 20-frame gradient lasting 2 seconds (20
 * frames of 10 units at 100 units per second). When it wraps another Animation, it takes that
 * animation's size, name, time scale and audio, and shows it as a single still frame lasting its
 * whole length. main initializes preferences and then opens the export dialog on a standalone
 * instance.
 */
package com.t4l.animation;

import com.t4l.animation.export.AnimationExportDialog;
import com.t4l.audio.AudioTrack;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JFrame;

public class DummyAnimation extends AbstractAnimation {

	Animation orig = null;

	public DummyAnimation() {}

	public DummyAnimation(Animation orig) {
		this.orig = orig;
	}

	Rectangle rectangle = new Rectangle(0,0,320,240);

	public int getWidth() {
		if( orig!=null ) return orig.getWidth();
		return rectangle.width;
	}

	String name = "Untitled";
	public String getName() {
		if( orig!=null ) return orig.getName();
		return name;
	}

	public boolean setName(String name) {
		// Returns true whatever the wrapped animation's setName reports, and keeps the name
		// locally as well.
		if( orig!=null ) orig.setName(name);
		this.name = name;
		return true;
	}

	public int getFrameCount() {
		if( orig!=null ) return 1;
		return 20;
	}
	
	public int getPreferredTimeScale() {
		if( orig!=null ) return orig.getPreferredTimeScale();
		return 100;
	}

	public int getAudioTrackCount() {
		if( orig!=null ) return orig.getAudioTrackCount();
		return 0;
	}
	public AudioTrack getAudioTrack(int i) {
		if( orig!=null ) return orig.getAudioTrack(i);
		return null;
	}

	public int getFrameLength(int frame,int timeScale) {
		// One frame stands for the whole wrapped animation, so the frame index is ignored and its
		// length is the wrapped length in seconds times the requested scale, rounded; e.g. 2.5 s
		// at 600 gives 1500.
		if( orig!=null ) return (int)(orig.getLength()*timeScale+.5);
		return 10;
	}

	public int getHeight() {
		if( orig!=null ) return orig.getHeight();
		return rectangle.height;
	}

	public Rectangle[] paint(Graphics2D g, float time) {
		if( orig!=null ) {
			// The wrapped animation is always drawn at time 0, whatever time is requested.
			return orig.paint(g,0);
		} else
		if( g instanceof Graphics2D ) {
			Graphics2D g2 = g;
			// Colors shift as time goes from 0 to the frame count; e.g. at time 10 of 20 the first
			// color is (127,0,255) and the second (0,127,127). The cyclic gradient's second point
			// also moves with time.
			GradientPaint paint = new GradientPaint(
					0,10,
					new Color((int)(255*time/getFrameCount()),0,255),
					time,20-time,
					new Color(0,(int)(255-255*time/getFrameCount()),(int)(255*time/getFrameCount())), true );
			g2.setPaint( paint );
		} else {
			g.setColor( new Color((int)(255*time/getFrameCount()),20,220) );
		}
		g.fillRect(0,0,rectangle.width,rectangle.height);
		return new Rectangle[] { rectangle };
	}

	public static void main(String[] args) {
		com.t4l.prefs.PreferenceManager.initialize("DummyAnimation.pref",null);
		JFrame frame = new JFrame();
		AnimationExportDialog dialog = new AnimationExportDialog(frame,new DummyAnimation());
		dialog.setVisible(true);
	}
}
