package com.t4l.animation;

import com.obberex.image.pixel.Scaling;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.MiscAWT;
import com.t4l.image.ImageUtilities;
import com.t4l.visual.VisualComponent;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;

public class ScaledAnimation implements Animation {
	int width, height;
	Animation anim;
	boolean renderFullSize;

	/**
	 * A decorator pattern to alter the dimensions of an existing Animation
	 * @param anim the animation to scale
	 * @param renderFullSize whether to render at the original size into a buffer and scale that buffer
	 * @param width the requested width
	 * @param height the requested height
	 * @param forcedDimensions whether to use the requested size exactly instead of scaling the original size into it
	 */
	public ScaledAnimation(Animation anim,boolean renderFullSize,int width,int height,boolean forcedDimensions) {
		this.renderFullSize = renderFullSize;
		// Without forced dimensions, the original size is fitted into the requested box by
		// scaleInto, so the stored width and height may be smaller than those requested.
		if( forcedDimensions ) {
			this.width = width;
			this.height = height;
		} else {
			Dimension d = MiscAWT.scaleInto(new Dimension(anim.getWidth(),anim.getHeight()),new Dimension(width,height));
			this.width = d.width;
			this.height = d.height;
		}
		this.anim = anim;
	}

	public File[] getAudioFiles() { return anim.getAudioFiles(); }

	public float getScaleX() {return width / (float)anim.getWidth();}
	public float getScaleY() {return height / (float)anim.getHeight();}

	public boolean canAdjustFps() {return anim.canAdjustFps();}

	public AudioTrack getAudioTrack(int i) {return anim.getAudioTrack(i);}

	public int getAudioTrackCount() {return anim.getAudioTrackCount();}

	public int getFrameCount() {return anim.getFrameCount();}

	public int getFrameLength(int which,int timescale) {return anim.getFrameLength(which,timescale);}

	public int getHeight() {return height;}

	public double getLength() {return anim.getLength();}

	public Animation getOriginal() {return anim;}

	public String getName() {return anim.getName();}

	public int getPreferredTimeScale() {return anim.getPreferredTimeScale();}

	public int getWidth() {return width;}

	public boolean isFrameAlphaEnabled(int i) {return anim.isFrameAlphaEnabled(i);}

	public boolean isRenameable() {return anim.isRenameable();}


	public Rectangle[] paint(Graphics2D g, float time) {

		// The scale factors may differ between the axes when forced dimensions distort the aspect
		// ratio.
		float scaleW = width/(float)anim.getWidth();
		float scaleH = height/(float)anim.getHeight();

		AffineTransform oldT = g.getTransform();
		if( !renderFullSize) {
			g.scale(scaleW,scaleH);
			anim.paint(g,time);
		} else {
			//render at full size into a buffer, then scale the buffer
			BufferedImage source = ImageUtilities.checkoutImage(anim.getWidth(),anim.getHeight(),BufferedImage.TYPE_INT_ARGB,true);
			BufferedImage buffer = ImageUtilities.checkoutImage(width,height,BufferedImage.TYPE_INT_ARGB,true);
			try {
				Graphics2D g2 = source.createGraphics();
				anim.paint(g2,time);
				g2.dispose();
				Scaling.scale(source,buffer);
				g.setRenderingHints(VisualComponent.qualityHints);
				g.drawImage(buffer,0,0,null);
			} finally {
				ImageUtilities.checkinImage(source);
				ImageUtilities.checkinImage(buffer);
			}
		}
		// The caller's transform is restored so that the scale applied above does not leak into
		// later drawing.
		g.setTransform(oldT);
		// The whole scaled area is always reported as changed, whatever the wrapped animation
		// returned.
		return new Rectangle[] { new Rectangle(0,0,getWidth(),getHeight()) };
	}

	public void setFps(int fps) {anim.setFps(fps);}
	public boolean setName(String name) {return anim.setName(name);}

}
