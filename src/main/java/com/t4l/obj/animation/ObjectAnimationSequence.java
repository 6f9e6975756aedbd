package com.t4l.obj.animation;

import com.obberex.geom.MeasuredShape;
import com.obberex.geom.Spiral2D;
import com.t4l.awt.HasBounds;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Paintable;
import com.t4l.awt.SerializableShape;
import com.t4l.debug.Debugger;
import com.t4l.editor.ObjAnimationPropertiesConstants;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.MultiFilter;
import com.t4l.visual.VisualComponent;
import com.t4l.xml.DomFactory;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Describes a single animation sequence for an object.
 */
public class ObjectAnimationSequence implements Serializable,ObjAnimationPropertiesConstants
{
	private static final long serialVersionUID=2503160486116202762L;
	
	 /** The property change listeners. */
    protected Vector listeners = new Vector();

    /** The filter for this animation (if any). */
    protected MultiFilter filter;
    
    /** The opacity of the destination (in a 0-1 range). */
    protected double finalOpacity = 1;
    
    /** The initial delay before we start this animation, in seconds. */
    protected double initialDelay = 0;

    /** Whether or not we're set to loop. */
    protected boolean looping = false;

    /** Whether or not we plan to run forwards and then backwards. */
    protected boolean oscillating = false;

    /** The opacity of the source (in a 0-1 range). */
    protected double initialOpacity = 1;

    /** Duration of this animation sequence, in seconds. */
    protected double duration = 5;
    
    /** If we fade (or cross-fade). */
    protected boolean fading = false;
    
    /** The number of times to cycle through this process, or -999 for forever. */
    protected int loopCycles = 1;
    
    /** The name of the path type, one of the "objAnimProps.path.*" keys
     * (none, custom, arc, line, rectangle, oval or spiral). */
    protected String m_AnimationPathType = "objAnimProps.path.line";
    
    protected boolean m_enabled = false;
    private MeasuredShape measuredShape = null;
    protected double scaleX = 1, scaleY = 1;
    protected Shape shape;

    /** 0=ease in/ease out, 1=linear, 2=accelerate (end), 3=decelerate (end), 4=bounce */
    protected int timingIdx = 0;

    /** A component that will trigger the start of this animation. */
    protected Long triggerID;

    /** 2=on page load, 1=on click, 3=on click and on page load */
    protected int triggerType = 2;

    /** The number of radians of rotation to apply over the animation. */
    protected double rotation = 0;

    public ObjectAnimationSequence()
    {
        setPathType("objAnimProps.path.line");
    }
    
    public ObjectAnimationSequence(Element element)
    {
        load(element);
    }
    
    /**
     * Loads an object animation sequence from the string passed in.
     * @param xml The XML
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     */
    public ObjectAnimationSequence(String xml) throws ParserConfigurationException,SAXException,IOException
    {
    	// Encodes as UTF-8 and closes the stream after parsing.
    	this(parseElement
    			(new ByteArrayInputStream
    					(xml.getBytes("UTF-8")), 
    					true));
    }
    
    public ObjectAnimationSequence(ObjectAnimationSequence s) throws ParserConfigurationException,SAXException,IOException
    {
      this();
      assign(s);
    }
    
    public void assign(ObjectAnimationSequence s)
    {
      try
      {
    	  // The copy goes through the XML form, so only what createXMLDocument writes is carried
    	  // over; listeners are not.
    	  Document dom = s.createXMLDocument();
          Element root = dom.getDocumentElement();
          load(root);
      }
      catch(ParserConfigurationException e)
      {
    	  RuntimeException e2 = new RuntimeException();
          e2.initCause(e);
          throw(e2);
      }
    }

    public Object clone()
    {
      try
      {
        return new ObjectAnimationSequence(this);
      }
      catch(RuntimeException e)
      {
        throw(e);
      }
      catch(Exception e)
      {
        RuntimeException e2 = new RuntimeException();
        e2.initCause(e);
        throw(e2);
      }
    }
    
   
    /**
     * Parses the specified input stream, then returns the constructed element.
     * @param is The input stream
     * @param closeStreamWhenComplete should we close "is" when we're done with it?
     * @return The document root
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     */
    private static Element parseElement(InputStream is, boolean closeStreamWhenComplete) throws ParserConfigurationException,SAXException,IOException
    {
    	try
        {
        	Document dom = DomFactory.parse(is);
      	  	Element root = dom.getDocumentElement();
      	  	return(root);
        }
    	finally
    	{
    		if(closeStreamWhenComplete)
    		{
    			try
    			{
    				is.close();
    			}
    			catch(Throwable t)
    			{
    				//do nothing, we must be done with it
    			}
    		}
    	}
    }
    
    /**
     * Adds a property change listener.
     * @param p the listener
     */
    public void addPropertyChangeListener(PropertyChangeListener p)
    {
        if(listeners.contains(p)) return;
        
        listeners.add(p);
    }
    
    /**
     * Removes the listener.
     * @param p the listener
     */
    public void removePropertyChangeListener(PropertyChangeListener p)
    {
        listeners.remove(p);
    }

    /**
     * Fires property changes.
     * @param eventName
     * @param oldValue
     * @param newValue
     */
    protected void firePropertyChangeListeners(String eventName,boolean oldValue,boolean newValue)
    {
      // All notifications are suppressed while disabled, so setters called during load before
      // "active" is read fire nothing.
      if(m_enabled)
    	firePropertyChangeListeners(eventName,new Boolean(oldValue),new Boolean(newValue));
    }
    
    /**
     * Fires property changes.
     * @param eventName
     * @param oldValue
     * @param newValue
     */
    protected void firePropertyChangeListeners(String eventName,double oldValue,double newValue)
    {
      if(m_enabled)
    	firePropertyChangeListeners(eventName,new Double(oldValue),new Double(newValue));
    }
    
    /**
     * Fires property changes.
     * @param eventName
     * @param oldValue
     * @param newValue
     */
    protected void firePropertyChangeListeners(String eventName,Object oldValue,Object newValue)
    {
    	if(m_enabled)
		{
		    // A listener that throws is logged and does not stop the rest from being notified.
		    for(int i=0;i<listeners.size();i++)
		    {
		        PropertyChangeListener l = (PropertyChangeListener)listeners.get(i);
		        try
		        {
		          l.propertyChange(new PropertyChangeEvent(this,eventName,oldValue,newValue));
		        }
		        catch(RuntimeException e)
		        {
		          e.printStackTrace();
		        }
		    }
		}
    }
    
    private double doAccelerateDecelerate(double progress,boolean accelerate) {
        // Cubic in or out: accelerate gives progress³ (0.5 → 0.125), decelerate gives
        // 1-(1-progress)³ (0.5 → 0.875).
        if(accelerate)
            progress = Math.pow(progress, 3);
        else 
            progress = 1 - Math.pow(1-progress, 3);
        return progress;
    }
    
    private double doEaseInOut(double progress) {
        // Cubic ease curve; the tiny constant and the 0.119 term make it slightly negative near 0,
        // so the result is clamped to 0-1 afterwards.
        double value = -9.930137e-17
                -0.11882344418770958*progress
                +3.3564703325631298*Math.pow(progress,2)
                -2.23764688837542*Math.pow(progress,3);
        value = Math.max(value,0);
        value = Math.min(value,1);
        return value;
    }
    
    /**
     * Input within 1e-6 of either bound is clamped to absorb float rounding; anything further out,
     * or max < min, throws.
     */
    private static double calcBounce(double progress,double min,double max,double height) {
        if(progress < min) {
            if(Math.abs(progress-min) < 0.000001) progress = min;
            else throw new IllegalArgumentException("progress = "+progress+" min = "+min);
        }
        if(progress > max) {
            if(Math.abs(progress-max) < 0.000001) progress = max;
            else throw new IllegalArgumentException("progress = "+progress+" max = "+max);
        }
        if(max < min) throw new IllegalArgumentException("min = "+min+" max = "+max);
        // t is the position inside [min,max] scaled to 0-1; the parabola is 1 at both ends and 0
        // in the middle, so the result is 1 at the edges and 1-height at the centre.
        double t = (progress-min)/(max-min);
        double parabola = (2*t-1)*(2*t-1);
        double distanceFromOne = 1-parabola;
        distanceFromOne *= height;
        return 1.0-distanceFromOne;
    }
    
    /**
     * Each later stop pair is one rebound: the parabola between two thresholds dips from 1 down to
     * 1-height at its midpoint. For example, between 0.60 and 0.73 with height 0.33 the midpoint
     * 0.665 gives 0.67.
     */
    private static double doBounce(double progress) {
        //{ x threshold, height% }
        double[][] stops = {
                {0.60, 0.33},
                {0.73, 0.22},
                {0.82, 0.15},
                {0.87, 0.10},
                {0.91, 0.07},
                {0.94, 0.04}
        };
        // Before the first stop the curve is half of a full-height parabola centred on 0 (min
        // -0.6, max 0.6), so progress 0 gives 0 and 0.6 gives 1, a fall with no rebound.
        if(progress < stops[0][0]) {
            //if less than the first stop, we treat differently because our minimum has to be negative
            progress = calcBounce(progress, -stops[0][0], stops[0][0], 1);
        }
        else {
            //find where we are now, then bounce
            double t = progress;
            // -1 is a sentinel for "no stop found"; calcBounce never returns it for these heights,
            // because its results stay between 1-height and 1.
            progress = -1.0;
            for(int i=1;i<stops.length;i++) {
                if(t < stops[i][0]) {
                    progress = calcBounce(t, stops[i-1][0], stops[i][0], stops[i][1]);
                    break; //out of this for loop
                }
            }
            if(progress == -1.0) {
                //didn't find it, hit the last one using a max of 1
                progress = calcBounce(t, stops[stops.length-1][0], 1.0, stops[stops.length-1][1]);
            }
        }
        return progress;
    }

    private double adjustForTiming(double fraction) {
        double progress = fraction;
        double newFraction = 0;
        // timingIdx 1 (linear) is not handled here; callers skip this method for it, and any other
        // unknown index throws.
        switch(timingIdx) {
            case 0:
                //ease in/ease out
                newFraction = doEaseInOut(progress);
                break;
            case 2: {
                //accelerate (end)
                newFraction = doAccelerateDecelerate(progress,true);
                break;
            }
            case 3: {
                //decelerate (end)
                newFraction = doAccelerateDecelerate(progress,false);
                break;
            }
            case 4: {
                //bounce
                newFraction = doBounce(progress);
                break;
            }
            default:
                throw new IllegalArgumentException("In ObjectAnimationSequence.adjustForTiming() unrecognized timingIdx "+this.timingIdx+" as a parameter to the switch statement");
        }
        return newFraction;
    }
    
    public AffineTransform getTransformForTime(Paintable paintable, float time) {
        // Only "on page load" (type 2) subtracts the initial delay; click-triggered timing is
        // measured from the click.
        float fraction = convertToFraction(time, getTriggerType() == 2);
        if(1 != timingIdx) fraction = (float) adjustForTiming(fraction);
        // Only values above 1 are clamped; ease and bounce already stay in 0-1.
        if(fraction > 1) fraction = 1;
        return getTransformForFraction(paintable, fraction);
    }
    
    public AffineTransform getTransformForFraction(Paintable paintable, float fraction) {
        double centerX=0;
        double centerY=0;
        if(paintable instanceof HasBounds) {
        	Rectangle2D bounds = ((HasBounds)paintable).getBounds();
        	centerX=bounds.getCenterX();
        	centerY=bounds.getCenterY();
        } else {
        	centerX=paintable.getWidth()/2;
        	centerY=paintable.getHeight()/2;
        }
        AffineTransform transform = new AffineTransform();
        
        if(measuredShape!=null)
        {
        	Point2D p = new Point2D.Double();
        	if(measuredShape.getDistance()>0)
        	{
        		// The point is looked up along the original path length and shifted by the path's
        		// starting point, so fraction 0 leaves the object where it is.
        		measuredShape.getPoint(fraction*measuredShape.getOriginalDistance(), p);
        		transform.translate(p.getX()-measuredShape.getMoveToX(), p.getY()-measuredShape.getMoveToY());
        	}
        }
        
        // Scale and rotation are applied around the paintable's centre, and both are interpolated
        // linearly from identity by the same fraction.
        transform.translate(centerX, centerY);
        transform.scale(1f*(1f-fraction)+this.scaleX*fraction, 1f*(1f-fraction)+this.scaleY*fraction);
        //the rotation is interpolated by the same fraction as the scaling
        transform.rotate(this.rotation*fraction);
        transform.translate(-centerX, -centerY);
        
        return transform;
    }
    
    public void paint(Graphics2D g, Paintable paintable, double fraction) {
        if(1 != timingIdx) fraction = adjustForTiming(fraction);
        if(fraction > 1) fraction = 1;
        BufferedImage bi = null;
        double centerX=0;
        double centerY=0;
        if(paintable instanceof HasBounds) {
        	Rectangle2D bounds = ((HasBounds)paintable).getBounds();
        	centerX=bounds.getCenterX();
        	centerY=bounds.getCenterY();
        } else {
        	centerX=paintable.getWidth()/2;
        	centerY=paintable.getHeight()/2;
        }
        
        
        // The empty filter is tweened toward the target filter by the fraction; when fading, its
        // opacity starts at the final opacity.
        if(filter != null) {
            MultiFilter mf = new MultiFilter(0, 0, 0, 0, 0, 0, 0);
            if(isFading()) mf.setOpacity((float)finalOpacity);
            mf = mf.tween(filter, (float)fraction);
            if(mf.isUsed()) {
                //copy to a BufferedImage, then use that as our paintable
                bi = ImageUtilities.checkoutAnyImage(paintable.getWidth(), paintable.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
                Graphics2D g2 = bi.createGraphics();
                paintable.paint(g2,true);
                g2.dispose();
                mf.filter(bi);
                final BufferedImage biPtr = bi;
                paintable = new Paintable() {
                    public int getHeight() {
                        return biPtr.getHeight();
                    }
                    public int getWidth() {
                        return biPtr.getWidth();
                    }
                    public void paint(Graphics g,boolean topleft) {
                        g.drawImage(biPtr,0,0,null);
                    }
                };
            }
        }
        
        //this must be after the filter check because it alters the paintable
        g = (Graphics2D) g.create();
        
        AffineTransform transform=getTransformForFraction(paintable,(float)fraction);
        
        g.transform(transform);
        
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The alpha passes straight to AlphaComposite, which rejects values outside 0-1, so
        // opacities must stay in that range.
        double alpha = initialOpacity*(1-fraction)+finalOpacity*fraction;
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)alpha));
        
        paintable.paint(g, false);
        
        if(bi != null) {            
            ImageUtilities.checkinImage(bi);
        }
        g.dispose();
        
    }

    
    /**
     * Gets the duration of this animation, in seconds.  This is exclusive of any
     * initial delay.
     * @return The duration
     */
    public double getDuration()
    {
      return duration;
    }
    
    /**
     * Gets the total duration of this animation sequence, including looping and oscillation (but exclusive of any 
     * initial delay), or -1 if it goes forever.
     * @return the total duration, in seconds
     */
    public double getTotalDuration()
    {
      // Non-positive loopCycles (including -999) reports -1, meaning forever.
      double d = getDuration();
      if(oscillating)
        d*=2;
      if(loopCycles>0)
    	  d*=loopCycles;
      else
    	  d=-1;
      return(d);
    }

    public MultiFilter getFilter() {
        return filter;
    }
      /**
     * Gets the opacity of the destination (in a 0-1 range).
     * @return The final opacity
     */
    public double getFinalOpacity()
    {
      return finalOpacity;
    }
    
    /**
     * Gets the initial delay before we start this animation, in seconds.
     * @return The initial delay
     */
    public double getInitialDelay()
    {
      return initialDelay;
    }
    
    /**
     * Gets the opacity of the source (in a 0-1 range).
     * @return The initial opacity
     */
    public double getInitialOpacity()
    {
      return initialOpacity;
    }
    
    public int getTriggerType() {
        return triggerType;
    }
    
    public boolean setTriggerType(int newType) {
        // Setting the current value returns false before validation, and no change event is fired
        // for trigger type.
        if(newType == triggerType) return false;
        if(newType != 2 && 
                newType != 1 && 
                newType != 3) throw new IllegalArgumentException("unrecognized argument ("+newType+")");
        triggerType = newType;
        return true;
    }
    
    /**
     * Gets the number of times to cycle through this process, or -999 for
     * forever.
     * @return The number of loop cycles
     */
    public int getLoopCycles()
    {
      return loopCycles;
    }
    
    /**
     * Gets the shape for this animation.  For path-based animations, this
     * is the path the object will follow.  Note that this Shape should not be
     * mutated.
     * @return The path
     */
    public Shape getPath()
    {
      return shape;
    }
    
    /**
     * Gets the type of animation path, one of the "objAnimProps.path.*" keys
     * (none, custom, arc, line, rectangle, oval or spiral).
     * @return The type
     */
    public String getPathType()
    {
      return m_AnimationPathType;
    }
    
    public double getRotation() {
        return rotation;
    }

    public double getScaleX() {
      return(scaleX);
    }
    
    public double getScaleY() {
      return(scaleY);
    }
    
    public int getTimingIdx() {
        return timingIdx;
    }
    
    /**
     * Gets the ID for the component that triggers this object animation when
     * the component is clicked.  If there isn't one, this is null.
     * @return The ID
     */
    public Long getTriggerID()
    {
      return triggerID;
    }
    
    /**
     * Returns the trigger component, if any.  If this is not set, this
     * returns null.
     * @param doc The Document that contains the component.  It may only be null
     * if no trigger ID is set.
     * @return The component, or 'null'
     */
    public VisualComponent getTriggerComponent(com.t4l.tree.Document doc)
    {
      if(triggerID==null)
        return null;
      else
        return (VisualComponent) doc.getObjectByID(triggerID.longValue());
    }
    
    public boolean isEnabled()
    {
      return(m_enabled);
    }
    
    /**
     * Fading indicates a cross-fade (fade), as opposed to an animation that only fades in/fades
     * out the opacity.
     * @return 'true' if this looks like a movie type fade
     */
    public boolean isFading()
    {
      return fading;
    }
    
    /**
     * This allows the animation sequence to loop.
     * @return 'true' if set to loop
     * @see #getLoopCycles()
     */
    public boolean isLooping()
    {
      return looping;
    }
    
    /**
     * If this is 'true', then the animation will run forwards and then
     * run backwards.
     * @return 'true' if we're oscillating
     */
    public boolean isOscillating()
    {
      return oscillating;
    }
    
    public boolean isTriggeredByClick() {
        return (triggerType==1 || triggerType==3);
    }
    
    private static double getDouble(Element el,String propertyName,double defaultValue)
    {
      String value = el.getAttribute(propertyName);
      // Blank or absent attributes use the default; bad values throw in debug mode and otherwise
      // are logged and use the default.
      if(value==null || value.length()==0)
        return(defaultValue);
      else
        try
        {
          return(Double.parseDouble(value));
        }
        catch(RuntimeException e)
        {
        	if(Debugger.isDebugging())
        		throw(e);
        	else
        		ErrorManager.println(e);
          return(defaultValue);
        }
    }
    
    private static boolean getBoolean(Element el,String propertyName,boolean defaultValue)
    {
      String value = el.getAttribute(propertyName);
      if(value==null || value.length()==0)
        return(defaultValue);
      else
		try
		{
		  return(Boolean.parseBoolean(value));
		}
		catch(RuntimeException e)
		{
			if(Debugger.isDebugging())
	    		throw(e);
			else
				ErrorManager.println(e);
		  return(defaultValue);
		}
    }
    
    private static int getInteger(Element el,String propertyName,int defaultValue)
    {
      String value = el.getAttribute(propertyName);
      if(value==null || value.length()==0)
        return(defaultValue);
      else
        try
        {
          return(Integer.parseInt(value));
        }
        catch(RuntimeException e)
        {
        	if(Debugger.isDebugging())
        		throw(e);
        	else
        		ErrorManager.println(e);
          return(defaultValue);
        }
    }
    
    private static String toString(Object obj) {
        return obj != null ? obj.toString() : null;
    }
    
    public void setDuration(double f)
    {
      double oldDuration = this.duration;
      this.duration = f;
      firePropertyChangeListeners("duration",oldDuration,duration);
    }
    
    /**
     * Sets whether or not we cross-fade the images.
     * @param b 'true' if we're fading the two
     * @see #isFading()
     */
    public void setFading(boolean b)
    {
      boolean wasFading = this.fading;
      this.fading = b;
      firePropertyChangeListeners("fading",wasFading,this.fading);
    }

    public void setFilter(MultiFilter f) {
        MultiFilter oldFilter = this.filter;
        filter = f;
        firePropertyChangeListeners("filter",oldFilter,this.filter);
    }
    
    /**
     * Sets the opacity of the destination (in a 0-1 range)
     * @param f The final opacity
     */
    public void setFinalOpacity(double f)
    {
      double wasFinalOpacity = this.finalOpacity;
      this.finalOpacity = f;
      firePropertyChangeListeners("finalOpacity",wasFinalOpacity,finalOpacity);
    }
    
    /**
     * Sets the initial delay before we start this animation, in seconds.
     * @param f The initial delay
     */
    public void setInitialDelay(double f)
    {
      double oldDelay = this.initialDelay;
      this.initialDelay = f;
      firePropertyChangeListeners("initialDelay",oldDelay,initialDelay);
    }
    
    /**
     * Sets the opacity of the source (in a 0-1, range).
     * @param f The initial opacity
     */
    public void setInitialOpacity(double f)
    {
      double wasInitialOpacity = this.initialOpacity;
      this.initialOpacity = f;
      firePropertyChangeListeners("initialOpacity",wasInitialOpacity,initialOpacity);
    }
    
    /**
     * Sets the number of times to cycle through this process, or -999 for
     * forever.
     * @param c The number of loop cycles
     */
    public void setLoopCycles(int c)
    {
      int previousLoopCycles = loopCycles;
      this.loopCycles = c;
      firePropertyChangeListeners("loopCycles",previousLoopCycles,c);
    }
    
    /**
     * Sets whether or not this animation loops.
     * @param b 'true' if we're looping
     */
    public void setLooping(boolean b)
    {
      boolean wasLooping = looping;
      looping = b;
      firePropertyChangeListeners("looping",wasLooping,b);
    }
    
    /**
     * Sets whether or not we'll oscillate (run this animation forwards then
     * backwards).
     * @param b 'true' if we're oscillating
     */
    public void setOscillating(boolean b)
    {
      boolean wasOscillating = this.oscillating;
      this.oscillating = b;
      firePropertyChangeListeners("oscillating",wasOscillating,b);
    }
    
	/**
     * Sets the path shape of this animation.
     * @param s The shape
     */
    public void setPathShape(Shape s)
    {
      Shape oldShape = this.shape;
      
      if(s==null)
      {
    	  measuredShape=null;
      }
      else
      {
    	  // The measured copy drives positioning in getTransformForFraction; null disables path
    	  // movement.
    	  measuredShape=new MeasuredShape(s);
      }
      
      // SerializableShape wraps even a null argument, so shape is never left null by this method.
      this.shape = new SerializableShape(s);
      firePropertyChangeListeners("shape",oldShape,shape);
    }
    
    /**
     * Sets the path type of this object animation and installs its default shape.
     * @param str The path type, one of the "objAnimProps.path.*" keys
     * (none, custom, arc, line, rectangle, oval or spiral).
     */
    public void setPathType(String str)
    {
      if(str==null) throw new NullPointerException();
      // An unchanged type keeps the current shape, so a custom path is not reset; when shape is
      // still null the default is installed.
      if(str.equals(m_AnimationPathType)&&shape!=null)
        return;
      if(str.equals("objAnimProps.path.none"))
      {
        setPathShape(new GeneralPath());
      }
      else if(str.equals("objAnimProps.path.custom"))
      {
        setPathShape(new GeneralPath());
      }
      else if(str.equals("objAnimProps.path.arc"))
      {
        GeneralPath arc = new GeneralPath();
        arc.moveTo(0,0);
        arc.curveTo(0,0,0,200,120,200);
        setPathShape(arc);
      }
      else if(str.equals("objAnimProps.path.line"))
      {
        setPathShape(new Line2D.Double(0,0, 300, 300 ));
      }
      else if(str.equals("objAnimProps.path.rectangle"))
      {
        Rectangle2D rect = new Rectangle2D.Double(0,0,500,300);
        setPathShape(rect);
      }
      else if(str.equals("objAnimProps.path.oval"))
      {
        Ellipse2D ellipse = new Ellipse2D.Double(0,0,500,300);
      
        AffineTransform flipHorizontal = new AffineTransform();
        // The mirror is about the ellipse centre, so the bounds stay at 0,0-500,300 and only the
        // direction of travel changes.
        flipHorizontal.translate(ellipse.getCenterX(), ellipse.getCenterY());
        flipHorizontal.scale(-1,1);
        flipHorizontal.translate(-ellipse.getCenterX(), -ellipse.getCenterY());
        
        //this is flipped horizontally, which makes the animation go the right way
        GeneralPath path = new GeneralPath(ellipse);
        path.transform(flipHorizontal);
        
        setPathShape(path);
      }
      else if(str.equals("objAnimProps.path.spiral"))
      {
          setPathShape(new Spiral2D(0, 0, 50, 10, 45, false, true));
      }
      else
      {
        throw new IllegalArgumentException("unrecognized shape type \""+str+"\"");
      }
      m_AnimationPathType=str;
    }
    
    public void setRotation(double theta) {
        double oldRotation = this.rotation;
        rotation = theta;
        firePropertyChangeListeners("rotation", oldRotation, rotation);
    }

    public void setScaleX(double s) {
      double oldScaleX = this.scaleX;
      scaleX = s;
      firePropertyChangeListeners("scaleX",oldScaleX,scaleX);
    }
    
    public void setScaleY(double s) {
      double oldScaleY = this.scaleY;
      scaleY = s;
      firePropertyChangeListeners("scaleY",oldScaleY,scaleY);
    }
    
    public void setEnabled(boolean b)
    {
      if(b==m_enabled)
        return;
      
      m_enabled=b;
      // Fired after m_enabled is set, so enabling reports itself and disabling is suppressed.
      firePropertyChangeListeners("active",!b,b);
    }
    
    public void setTimingIdx(int i) {
      int oldTimingIdx = this.timingIdx;
      this.timingIdx = i;
      firePropertyChangeListeners("timingIdx",oldTimingIdx,timingIdx);
    }
    
    /**
     * Sets the trigger component ID.
     * 
     * Returns false if the ID is unchanged (e.g. the previous and current
     * are both 'null'), or true if it was changed.
     * 
     * @param id The ID
     * @return true/false, as described above
     */
    public boolean setTriggerID(Long id)
    {
      // Equal non-null IDs count as unchanged, so no event is fired and false is returned.
      if((triggerID==null && id==null) || (triggerID!=null && id!=null && triggerID.equals(id)))
        return(false);
      
      Long oldID = triggerID;
      this.triggerID = id;
      firePropertyChangeListeners("trigger",oldID,this.triggerID);
      return(true);
    }

	/**
	 * Creates an XML document describing this animation sequence.
	 * @return The document
	 */
	private Document createXMLDocument() throws ParserConfigurationException
	{
      Document dom = DomFactory.newDocument();
      
      Element rootEle = dom.createElement("object-animation-sequence");
      dom.appendChild(rootEle);
      
      rootEle.setAttribute("duration",    Double.toString(getDuration()));
      rootEle.setAttribute("fading",      Boolean.toString(isFading()));
      rootEle.setAttribute("filter",      toString(getFilter()));
      rootEle.setAttribute("finalOpacity",   Double.toString(getFinalOpacity()));
      rootEle.setAttribute("initialOpacity",   Double.toString(getInitialOpacity()));
      rootEle.setAttribute("initialDelay", Double.toString(getInitialDelay()));
      rootEle.setAttribute("loopCycles",   Integer.toString(getLoopCycles()));
      rootEle.setAttribute("looping",      Boolean.toString(isLooping()));
      rootEle.setAttribute("pathType",        getPathType());
      rootEle.setAttribute("active",      Boolean.toString(isEnabled()));
      rootEle.setAttribute("trigger",     toString(getTriggerID()));
      rootEle.setAttribute("oscillating", Boolean.toString(isOscillating()));
      rootEle.setAttribute("rotation", Double.toString(getRotation()));
      rootEle.setAttribute("scaleX",      Double.toString(getScaleX()));
      rootEle.setAttribute("scaleY", Double.toString(getScaleY()));
      rootEle.setAttribute("triggerType", Integer.toString(getTriggerType()));
      
      //only non-empty shapes are saved
      Shape theShape = getPath();
      // Empty paths are not written; load then falls back to an empty GeneralPath.
      boolean emptyShape = (theShape==null) || MiscAWT.isEmpty(theShape);
      if(!emptyShape)
      {
          String shapeString = MiscAWT.toString(theShape);
          rootEle.setAttribute("shape",shapeString);
      }
      
      rootEle.setAttribute("timingIdx", Integer.toString(getTimingIdx()));
      
      return(dom);
	}
    
    /**
     * Gets the properties for this animation sequence as an XML string, which
     * may be passed to the String constructor to create a copy.
     * @return The XML
     */
    public String getXML()
    {
      try
      {
     	 Document dom = createXMLDocument();
      
	    OutputFormat format = new OutputFormat(dom);
        format.setIndenting(true);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        
        XMLSerializer serializer = new XMLSerializer(bos, format);
        serializer.serialize(dom);
        
        return(new String(bos.toByteArray(),"UTF-8"));
      }
      catch(ParserConfigurationException e)
      {
    	  RuntimeException re = new RuntimeException();
    	  re.initCause(e);
    	  throw(re);
      }
      catch(IOException e)
      {
    	  RuntimeException re = new RuntimeException();
    	  re.initCause(e);
    	  throw(re);
      }
    }
    
    public void load(Element element) {
        setDuration(getDouble(element, "duration", 5));
        setFading(getBoolean(element, "fading", false));
        setTriggerType(getInteger(element, "triggerType", 2));
        String filterString = element.getAttribute("filter");
        try {
            if(filterString == null || filterString.equals("")) setFilter(null);
            else {
                MultiFilter newFilter = new MultiFilter();
                newFilter.fromString(filterString);
                setFilter(newFilter);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            setFilter(null);
        }
        // The field is assigned first, so the setter sees equal old and new values.
        finalOpacity = getDouble(element, "finalOpacity", 1.0);
        setFinalOpacity(finalOpacity);
        setInitialOpacity(getDouble(element, "initialOpacity", 1.0));
        setInitialDelay(getDouble(element, "initialDelay", 0.0));
        // A missing attribute loads as -999 (forever), although new instances default to 1.
        setLoopCycles(getInteger(element, "loopCycles", -999));
        setLooping(getBoolean(element, "looping", false));
        // A missing pathType reads as an empty string, which setPathType rejects with
        // IllegalArgumentException.
        setPathType(element.getAttribute("pathType"));
        setEnabled(getBoolean(element, "active", false));
        String triggerValue = element.getAttribute("trigger");
        if(triggerValue == null || triggerValue.length() <= 0) setTriggerID(null);
        else {
            try {
                setTriggerID(new Long(triggerValue));
            }
            catch(Exception e) {
                e.printStackTrace();
                setTriggerID(null);
            }
        }
        setOscillating(getBoolean(element, "oscillating", false));
        
        setRotation(getDouble(element, "rotation", 0));
        setScaleX(getDouble(element,"scaleX",1));
        setScaleY(getDouble(element,"scaleY",1));
        
        String shapeString = element.getAttribute("shape");
        if(shapeString != null && shapeString.length() > 0) {
            try {
                // The stored shape overrides the default installed by setPathType just above, so
                // the type must be loaded first.
                setPathShape(MiscAWT.inputShape(shapeString));
            }
            catch(Exception e) {
                e.printStackTrace();
                setPathShape(null);
            }
        } else {
            setPathShape(new GeneralPath());
        }
        
        // Timing is loaded last and is not validated; an unknown index fails only when a frame is
        // computed.
        setTimingIdx(getInteger(element, "timingIdx", 0));
        
    }
    
    /**
     * Converts the input time (in seconds) to a fraction in the range 0-1 (for a single run,
     * not necessarily total duration).
     * @param inputTime The time, in seconds
     * @param includeDelay Include initial delay?
     * @return The fraction
     */
    public float convertToFraction(float inputTime, boolean includeDelay)
    {
      // Returns a fraction for a single run in 0-1; looping and oscillation are folded in here,
      // before any timing curve is applied.
      final int loopCount = this.getLoopCycles();
      if(includeDelay)
        inputTime = (float)(inputTime-getInitialDelay());
      double t = inputTime;
      if(t < 0) {
        //we haven't started yet, keep it out of the way
        return 0;
      }
      else
      {
        double duration = getDuration();
        if(isOscillating()) {
          // One oscillation spans twice the duration: the first half maps 0→1 and the second 1→0.
          // Example: duration 5, t = 7.5s gives 0.75 of the cycle, so the fraction is 1-(0.25/0.5)
          // = 0.5.
          t = t/(duration*2);
          // -999 is the "forever" marker; any other value, including 0 or other negatives, is
          // treated as a finite count, so t > loopCount ends the run immediately when the count is
          // not positive.
          if(loopCount == -999) {
            //we loop forever, and therefore cannot perform
            //a linear time operation without going to infinity
            t = t%1.0;
          }
          else {
            //this is a linear simulation in time
            if(t>loopCount) {
              //terminate if over ridden
              return 0;
            }
            // With a finite loop count the phase wraps each cycle; at exactly t == loopCount it
            // wraps to 0, so the last oscillation ends back at the start.
            t = t%1.0f;
          }
          //first half uses 1st 50%, second half uses second 50%
          if(t<0.5) {
            //first half, t is 0-1
            t=t/0.5;
          }
          else {
            //second half, t is 1-0
            t=1-((t-0.5)/0.5);
          }
          
          return (float)t;
        }
        else {
          // Duration zero makes t infinite or NaN here; no guard exists for it.
          t = t/duration;
          if(loopCount == -999) {
            //we loop forever, and therefore cannot perform
            //a linear time operation without going to infinity
            t = t%1.0f;
          }
          else {
            //this is a linear simulation in time
            if(t>loopCount) {
              //terminate if over-ridden
              return 1.0f;
            }
            t = t%1.0f;
          }
          // An exact multiple of the duration wraps to 0, so any positive time landing there
          // reports 1 (end of a run) instead of restarting; only time 0 itself yields 0.
          if(t==0.0 && inputTime>0.000000001) {
            return 1.0f;
          }
          
          return (float)t;
        }
      }
    }
}
