/*
 * Builds the JavaScript part of an exported HTML page. Construction registers javascript.js with
 * the ResourceManager, and the first animated member also registers the three animation scripts.
 * addAnimation collects the enabled animated VisualMembers. toString then emits a script block
 * that calls initialize with the page size, adds one addAnimation call per member and ends with a
 * window.onload handler. setScaling and addAnimation must run before toString, because it reads
 * the stored size and member list at that moment.
 */
package com.t4l.export.html;

import com.t4l.io.ResourceManager;
import com.t4l.io.remote.RemoteResourceWriter;
import com.t4l.obj.animation.ObjectAnimationSequence;
import com.t4l.visual.VisualMember;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Vector;

/**
 * A class for insertion of javascripts into a website
 */
public class JavaScriptManager {

	/**
	 * Line separator used in every piece of generated markup.
	 */
	static String lf = "\r\n";
	private final ResourceManager resourceManager;
	private int pageWidth;
	private int pageHeight;
	private int pageScaling;
	/**
	 * Raw Vector of VisualMember entries in insertion order, and toString emits them in that
	 * order.
	 */
	private final Vector animations;
	
	/**
	 * Constructor
	 */
	public JavaScriptManager(ResourceManager resourceManager) {
		this.resourceManager = resourceManager;
		this.animations = new Vector();
		addDefaultScript();
	}

	protected void addDefaultScript() {
		this.addResource("javascript.js");
	}

	private void addResource(final String name) {
		// The writer copies the bundled file from the resources folder beside AbstractHTMLWriter
		// to the output in 1024-byte chunks.
		RemoteResourceWriter resourceWriter = new RemoteResourceWriter() {
			public void outputResource(OutputStream out) {
				try {
					InputStream fis = AbstractHTMLWriter.class.getResourceAsStream("resources/"+name);
					byte[] buf = new byte[1024];
					int i = 0;
					while ((i = fis.read(buf)) != -1) {
						out.write(buf, 0, i);
					}
					fis.close();
				} catch (Exception e) {
				}
			}
			public boolean isComparable() {
				return true;
			}
			public boolean isRequiredResource() {
				return true;
			}
		};
		resourceManager.addResource(name, resourceWriter);
	}

	/**
	 * Only the member list is cleared: animationResourcesAdded stays set, so later pages still
	 * reference animationmanager.js.
	 */
	public void reset() {
		this.animations.clear();
	}

	/**
	 * Get an embedded sound HTML and JavaScript
	 */
	public static String soundScript(String src, boolean loop) {
		// The BGSOUND branch uses LOOP=0 to loop and 1 otherwise, while the EMBED branch writes
		// the boolean itself as true or false.
		int loopint = 1;
		if (loop) {
			loopint = 0;
		}
		String s = "";
		s += "<SCRIPT LANGUAGE=\"JavaScript\">"+lf+"";
		s += "<!--  Begin"+lf+"";
		s += "\tvar MSIE=navigator.userAgent.indexOf(\"MSIE\");"+lf+"";
		s += "\tvar NETS=navigator.userAgent.indexOf(\"Netscape\");"+lf+"";
		s += "\tvar OPER=navigator.userAgent.indexOf(\"Opera\");"+lf+"";
		s += "\tif((MSIE>-1) || (OPER>-1)) {"+lf+"";
		// src is inserted verbatim inside single quotes within a double-quoted JavaScript string.
		s += "\t\tdocument.write(\"<BGSOUND SRC='"+src+"' LOOP="+loopint+">\");"+lf+"";
		s += "\t} else {"+lf+"";
		s += "\t\tdocument.write(\"<EMBED SRC='"+src+"' AUTOSTART=true \");"+lf+"";
		s += "\t\tdocument.write(\"HIDDEN=true VOLUME=100 LOOP="+loop+">\");"+lf+"";
		s += "\t}"+lf+"";
		s += "//End -->"+lf+"";
		s += "</SCRIPT>"+lf+"";
		return s;
	}

	/**
	 * Set the page dimensions. 
	 */
	public void setScaling(int w, int h, int t) {
		// Besides being passed to initialize, width and height are the divisors that turn motion
		// paths into page percentages.
		this.pageWidth = w;
		this.pageHeight = h;
		this.pageScaling = t;
	}

	/**
	 * Add an animation to the page JS.
	 * Do nothing if the memeber is not enabled.
	 */
	public void addAnimation(VisualMember member) {
		// A member is skipped unless it supports object animation, has a sequence and that
		// sequence is enabled.
		if (!member.isObjectAnimationSupported() ||
				member.getObjectAnimationSequence() == null ||
				!member.getObjectAnimationSequence().isEnabled()) {
			return;
		}
		// Registers the animation scripts only on the first accepted member, guarded by
		// animationResourcesAdded.
		addAnimationResources();
		this.animations.add(member);
	}

	
	private void addAnimationResources() {
		if (animationResourcesAdded) {
			return;
		}
		this.addResource("animation.js");
		this.addResource("animationmanager.js");
		this.addResource("animationutils.js");
		animationResourcesAdded = true;
	}

	private boolean animationResourcesAdded = false;
	
	/**
	 * Construct the javascript.
	 */
	public String toString() {
		String s = "";

		// Three animation scripts are registered, but only animationmanager.js gets a script tag
		// here.
		if (animationResourcesAdded) {
			s += "<script type=\"text/javascript\" src=\"scripts/animationmanager.js\"></script>"+lf+"";
		}

		s += "<script language=\"JavaScript\" type=\"text/javascript\" >" + lf
				+ "";
		s += "//initialize page variables"+lf+"";
		s += "initialize("+pageWidth+","+pageHeight+","+pageScaling+");"+lf+lf+"";

		if (animations.size() > 0) {
			ObjectAnimationSequence sequence;

			JavaScriptAnimation jsa;
			for (int i = 0, l = animations.size(); i < l; i++) {
				VisualMember member = (VisualMember)animations.get(i);
				sequence = member.getObjectAnimationSequence();
				
				jsa = new JavaScriptAnimation();
				jsa.target = "image." + member.getID();
				jsa.setScalingPath(member, sequence.getPath(), pageWidth, pageHeight);
				// Converts seconds to milliseconds, so a duration of 1.5 becomes the text
				// "1500.0".
				jsa.duration = "" + (sequence.getDuration() * 1000.0);
				if (sequence.isTriggeredByClick() && sequence.getTriggerID() != null) {
					jsa.trigger = "image." + sequence.getTriggerID();
				}
				jsa.delay = "" + (sequence.getInitialDelay() * 1000.0);
				// Timing indexes 0, 2, 3 and 4 pass through unchanged; 1 and any other value
				// become "1".
				switch (sequence.getTimingIdx()) {
				case 0:
					jsa.motion = "0";
					break;
				case 2:
					jsa.motion = "2";
					break;
				case 3:
					jsa.motion = "3";
					break;
				case 4:
					jsa.motion = "4";
					break;
				default:
					jsa.motion = "1";
					break;
				}
				jsa.loopCycles = "" + sequence.getLoopCycles();
				jsa.reverse = "" + sequence.isOscillating();
				jsa.scalex = "" + sequence.getScaleX();
				jsa.scaley = "" + sequence.getScaleY();
				jsa.initialOpacity = "" + sequence.getInitialOpacity();
				jsa.finalOpacity = "" + sequence.getFinalOpacity();
				s += jsa.toString();
				s += lf+lf+"";
			}
			
			s += "//layout the page"+lf+"";
			s += "window.onload = function() {"+lf+"";
			s += "\tlayout();"+lf+"";
			// initializeAnimations is only called when at least one animation was emitted.
			s += "\tinitializeAnimations(false);"+lf+"";
			s += "}"+lf+"";
		}
		else {
			s += "//layout the page"+lf+"";
			s += "window.onload = function() {"+lf+"";
			s += "\tlayout();"+lf+"";
			s += "}"+lf+"";
		}

		s += "</script>";

		return s;
	}

	private class JavaScriptAnimation {
		String target;	// object name
		String path;	// motion path
		String duration;	// duration of one cycle
		String trigger;	// click triggered or immediate. Immediate if null, else is click triggered
		String delay;	// initial delay in ms
		String motion;	// one of 0 (default), 1 (Immediate), 2 (Accelerate), 3 (Deccelerate), 4 (constant)
		String loopCycles;	// number of times to repeat the motion
		String reverse;	// whether the motion plays forward, then reverses
		String scalex, scaley;	// scale factor to apply in x and y
		String initialOpacity, finalOpacity;

		public void setPath(VisualMember member, Shape shape) {
			// Passing -1 for both sizes skips the scaling step, so the path stays in page pixels.
			setScalingPath(member, shape, -1, -1);
		}
		
		/**
		 * Moves the path so its first MOVETO point sits at the member's top-left corner, then
		 * scales it to percent of the page when both sizes are positive. For example, with width
		 * 800, x=400 becomes 50. Flattening with flatness 1.0 turns curves into line segments, so
		 * the endpoint f[0], f[1] of each segment is enough.
		 */
		public void setScalingPath(VisualMember member, Shape shape, int width, int height) {
			// get path origin
			float shapeX = 0f, shapeY = 0f;
			PathIterator iter = shape.getPathIterator(null);
			// If the path is empty or does not begin with MOVETO, the offset stays zero and the
			// member's corner is added unchanged.
			if (!iter.isDone()) {
				float f[] = new float[6];
				int type = iter.currentSegment(f);
				if (type == PathIterator.SEG_MOVETO) {
					shapeX = f[0];
					shapeY = f[1];
				}
			}
			
			// member bounds
			Rectangle2D mb = member.getBounds();
			AffineTransform at = AffineTransform.getTranslateInstance(mb.getX()-shapeX, mb.getY()-shapeY);
			shape = at.createTransformedShape(shape);

			// resize path
			AffineTransform pscale = null;
			if (width > 0 && height > 0) {
				pscale = AffineTransform.getScaleInstance(100d/width, 100d/height);
			}
			setPath(shape.getPathIterator(pscale, 1.0d));
		}

		private void setPath(PathIterator pi) {
			DecimalFormatSymbols symbols = new DecimalFormatSymbols();
			symbols.setDecimalSeparator('.');
			// Forces a dot separator whatever the default locale, and keeps at most two decimals
			// with trailing zeros dropped: 33.3333 gives "33.33" and 50.0 gives "50".
			DecimalFormat df = new DecimalFormat( "#.##", symbols );
			float f[] = new float[6];
			int k = -1;
			StringBuffer sb = new StringBuffer();
			sb.append("[");
			// Each segment yields one [x,y] pair. A SEG_CLOSE writes no coordinates, so it repeats
			// the point left in f by the previous segment.
			while (!pi.isDone()) {
				k = pi.currentSegment(f);
				sb.append("[");
				sb.append(df.format(f[0]));
				sb.append(",");
				sb.append(df.format(f[1]));
				sb.append("]");
				pi.next();
				if (!pi.isDone()) {
					sb.append(",");
				}
			}
			sb.append("]");
			this.path = sb.toString();
		}

		/**
		 * Emits the fields in a fixed positional order: target, path, duration, trigger, delay,
		 * motion, loopCycles, reverse, scalex, scaley, then the two opacities. Only target and a
		 * present trigger are quoted, and a missing trigger becomes the literal null.
		 */
		public String toString() {
			StringBuffer buffer = new StringBuffer();
			buffer.append("addAnimation(new animation(");
			buffer.append("\"" + target + "\"");
			buffer.append(",");
			buffer.append(path);
			buffer.append(",");
			buffer.append(duration);
			buffer.append(",");
			if (trigger == null)
				buffer.append("null");
			else
				buffer.append("\"" + trigger + "\"");
			buffer.append(",");
			buffer.append(delay);
			buffer.append(",");
			buffer.append(motion);
			buffer.append(",");
			buffer.append(loopCycles);
			buffer.append(",");
			buffer.append(reverse);
			buffer.append(",");
			buffer.append(scalex);
			buffer.append(",");
			buffer.append(scaley);
			buffer.append(",");
			buffer.append(initialOpacity);
			buffer.append(",");
			buffer.append(finalOpacity);
			buffer.append("));");
			return buffer.toString();
		}
	}
}
