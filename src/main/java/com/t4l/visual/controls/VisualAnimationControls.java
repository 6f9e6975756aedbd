/*
 * Handles mouse input on non-GIF animation members while the canvas panel is in playback mode.
 * Presses, drags and releases over the member's controller hotspots drive play, rewind,
 * fast-forward and seeking. Clicks elsewhere on the member pause a running animation on press or
 * start it on a double-click. The fields clickedAnimation and lastclick carry a press through to
 * its drag and release, and the two runnables read clickedAnimation to keep stepping time while
 * rewind or fast-forward is held. contains and paint always return false.
 */
package com.t4l.visual.controls;

import com.t4l.action.BackgroundRunnableScheduler;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.animation.VisualGIFAnimationMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;

public class VisualAnimationControls extends VisualComponentControls
{
	private static final int NOT_CONSUMED = 0;
	private static final int CONTROLS_CONSUMING = 1;
	private static final int SCROLLBAR_CONSUMING = 2;

	private MouseEvent lastEvent;
	private Point2D lastPoint;
	private AffineTransform lastScreenTransform;
	private AffineTransform lastAbstractTransform;

	/**
	 * CTOR: Creates a new VisualAnimationControls.
	 * @param vcp New parent container.
	 * @param docEditor Current document editor.
	 */
	public VisualAnimationControls(VisualCanvasPanel vcp, DocumentEditor docEditor)
	{
		super(vcp,docEditor);
	}

	public boolean contains(VisualComponent c, Point2D p)
	{
		return false;
	}

	public void eventWasConsumed(AWTEvent e)
	{
	}

	public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform, AffineTransform abstractTransform)
	{
		return false;
	}

	int mouseIsDown;
	VisualAnimationMember clickedAnimation;
	
	transient int lastclick = -1;
	/**
	 * Returns true only when it pauses on a press, starts on a double-click outside the
	 * controller, or seeks while dragging the thumb; every other path returns false.
	 */
	public boolean processEvent(AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform, AffineTransform abstractTransform)
	{
		VisualCanvas c = vcp.getCanvas();
		if (c == null) return false;

		if (!(e instanceof MouseEvent)) return false;
		if (vcp.getMode() != VisualCanvasPanel.PLAYBACK_MODE) return false;
		if (p == null || m == null || !m.contains(p)) return false;
		if (!(m instanceof VisualAnimationMember)) return false;
		if (m instanceof VisualGIFAnimationMember) return false;

		VisualAnimationMember anim = (VisualAnimationMember)m;
		
		// arp is the pointer mapped to screen space and shifted so the member's on-screen bounds
		// start at zero, and every hotspot test uses it: a pointer at screen x 250 over bounds
		// starting at x 200 gives arp x 50.
		Rectangle2D r2d = vcp.transformToScreen(anim.getBounds());
		Point2D rp = new Point2D.Float((float)p.getX(), (float)p.getY());
		rp.setLocation(rp.getX() - anim.getBounds().getX(), rp.getY() - anim.getBounds().getY());
		Point2D arp = vcp.transformToScreen(p);
		arp.setLocation(arp.getX() - r2d.getX(), arp.getY() - r2d.getY());

		Hashtable controlsRects = anim.getControlHotspots();
		if (controlsRects == null) return false;
		Rectangle2D r = (Rectangle2D)controlsRects.get("controlsrect");

		lastEvent = null;
		lastPoint = null;
		lastScreenTransform = null;
		lastAbstractTransform = null;

		// Without a controller rectangle, or with the pointer outside it, the event acts on the
		// member as a whole.
		if (r == null || !r.contains(arp)){
			MouseEvent m2 = (MouseEvent)e;
			if (m2.getID() == MouseEvent.MOUSE_PRESSED){
				clickedAnimation = anim;
				if (anim.isRunning()){
					anim.pause();
					return true;
				}
			}else if (m2.getID() == MouseEvent.MOUSE_RELEASED){
				releaseHold();
			}else if (m2.getID() == MouseEvent.MOUSE_CLICKED){
				if (m2.getClickCount() == 2){
					if (anim.isPaused() || (!anim.isRunning())){
						anim.start();
						return true;
					}
				}
			}
			return false;
		}
		
		// Click codes: 0 play, 1 rewind, 2 fast forward, 3 scrubber, 4 scrubber thumb
		int click = -1;
		// The thumb is tested before the scrubber, so a point in both counts as the thumb; a point
		// in neither leaves click at -1.
		if (((Rectangle2D)controlsRects.get("playrect")).contains(arp)){
			click = VisualAnimationMember.PLAY_BUTTON;
		}else if (((Rectangle2D)controlsRects.get("rewrect")).contains(arp)){
			click = VisualAnimationMember.REW_BUTTON;
		}else if (((Rectangle2D)controlsRects.get("ffwrect")).contains(arp)){
			click = VisualAnimationMember.FFW_BUTTON;
		}else if (((Rectangle2D)controlsRects.get("thumbrect")).contains(arp)){
			click = VisualAnimationMember.THUMB_BUTTON;
		}else if (((Rectangle2D)controlsRects.get("scrubberrect")).contains(arp)){
			click = VisualAnimationMember.SCRUBBER_BUTTON;
		}
		MouseEvent m2 = (MouseEvent)e;
		if (m2.getID() == MouseEvent.MOUSE_PRESSED){
			clickedAnimation = anim;
			lastclick = click;
			if(click == VisualAnimationMember.PLAY_BUTTON){
				anim.setControllerButtonClick(click);
			}else if (click == VisualAnimationMember.REW_BUTTON){
				anim.setControllerButtonClick(click);
				// While clickedAnimation stays set, each run of rewRunnable steps time back by one
				// until the time reaches zero.
				BackgroundRunnableScheduler.scheduleTimedRunnable(rewRunnable, 200);
			}else if (click == VisualAnimationMember.FFW_BUTTON){
				anim.setControllerButtonClick(click);
				BackgroundRunnableScheduler.scheduleTimedRunnable(ffwRunnable, 200);
			}else if (click == VisualAnimationMember.THUMB_BUTTON){
				anim.setControllerButtonClick(click);
			}
		}else if (m2.getID() == MouseEvent.MOUSE_RELEASED){
			// The release must land on the same control as the press; otherwise the hold is simply
			// dropped.
			if (lastclick == click){
				if (click == VisualAnimationMember.PLAY_BUTTON){
					if (anim.isRunning() && (!anim.isPaused())){
						anim.pause();
					}else{
						anim.start();
					}
					lastclick = -1;
				}else if (click == VisualAnimationMember.REW_BUTTON){
					// If the scheduler still reports the repeating rewind as running, release only
					// stops it; otherwise the press counts as a single jump of -5.
					if (BackgroundRunnableScheduler.isRunning(rewRunnable)){
						BackgroundRunnableScheduler.stopRunnable(rewRunnable);
					}else{
						anim.incrementTime(-5);
					}
				}else if (click == VisualAnimationMember.FFW_BUTTON){
					if (BackgroundRunnableScheduler.isRunning(ffwRunnable)){
						BackgroundRunnableScheduler.stopRunnable(ffwRunnable);
					}else{
						anim.incrementTime(5);
					}
				}else if (click == VisualAnimationMember.SCRUBBER_BUTTON){
					Rectangle2D sr = (Rectangle2D)controlsRects.get("scrubberrect");
					// Fraction of the scrubber width left of the pointer: with the scrubber
					// spanning x 10 to 110 and the pointer at x 60, per is 0.5, which is passed to
					// setTime.
					double per = (arp.getX()-sr.getMinX())/sr.getWidth();
					anim.setTime((float)per);
				}
				anim.setControllerButtonClick(-1);
				clickedAnimation = null;
			}else{
				releaseHold();
			}
		}else if (((MouseEvent)e).getID() == MouseEvent.MOUSE_DRAGGED){
			lastEvent = (MouseEvent)e;
			lastPoint = (Point2D)p.clone();
			lastScreenTransform = (AffineTransform)screenTransform.clone();
			lastAbstractTransform = (AffineTransform)abstractTransform.clone();
			// After a press on the thumb, each drag seeks with the same fraction that a scrubber
			// click uses.
			if (lastclick == VisualAnimationMember.THUMB_BUTTON){
				Rectangle2D sr = (Rectangle2D)controlsRects.get("scrubberrect");
				double per = (arp.getX()-sr.getMinX())/sr.getWidth();
				anim.setTime((float)per);
				return true;
			}
		}
		return false;
	}

	/**
	 * Resets the controller button to -1 and forgets the pressed animation and control, so any
	 * scheduled rewind or fast-forward run stops itself next time.
	 */
	private void releaseHold(){
		if (clickedAnimation != null) clickedAnimation.setControllerButtonClick(-1);
		clickedAnimation = null;
		lastclick = -1;
	}

	Runnable rewRunnable = new Runnable(){
		public void run(){
			if (clickedAnimation == null){
				BackgroundRunnableScheduler.stopRunnable(rewRunnable);
				return;
			}
			if (clickedAnimation.getCurrentTime() > 0){
				clickedAnimation.incrementTime(-1);
			}
		}
	};

	Runnable ffwRunnable = new Runnable(){
		public void run(){
			if (clickedAnimation == null){
				BackgroundRunnableScheduler.stopRunnable(ffwRunnable);
				return;
			}
			// Stops advancing at the animation's length but keeps being scheduled until
			// clickedAnimation is cleared.
			if (clickedAnimation.getCurrentTime() < clickedAnimation.getLength()){
				clickedAnimation.incrementTime(1);
			}
		}
	};
}
