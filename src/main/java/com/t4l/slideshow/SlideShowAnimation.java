/*
 * Builds a frame-by-frame slide show animation. Each input paintable is wrapped to the show's
 * bounds, turned into a timed BasicSlide, and joined to the next by a run of TransitionSlide
 * frames, optionally with a fade in from and out to a solid color. Slide narration goes onto one
 * audio track, aligned to the running time of the frames, and an optional repeating background
 * sound goes onto another. At paint time each frame renders its slides into pooled images, which
 * are cached and released as the playhead moves. Transition setup and teardown state is held in
 * static fields shared by all instances.
 */
package com.t4l.slideshow;

import com.obberex.math.MathG;
import com.t4l.animation.AbstractAnimation;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.Paintable;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.transition.BricTransitionRenderer;
import com.t4l.transition.DefaultTransitions;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionManager;
import com.t4l.transition.TransitionOption;
import com.t4l.visual.HiddenNamePaintable;
import com.t4l.visual.VisualCanvas;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;

public class SlideShowAnimation extends AbstractAnimation
{
    private static final int FRAME_RATE = 24;
    
    /**
     * Base for one animation frame whose duration is numerator/denominator seconds. Inside this
     * class the name Slide means this inner class, not the package's Slide interface.
     */
    abstract class Slide
    {
        int numerator;
        int denominator;
        public Slide(int numerator, int denominator)
        {
            setDuration(numerator, denominator);
        }
        
        /**
         * Converts the duration to units of 1/denominator with integer arithmetic, truncating:
         * 72/24 asked for in units of 1000 gives 72*1000/24 = 3000.
         */
        public int getDuration(int denominator)
        {
            return numerator*denominator/this.denominator;
        }
        
        public double getDuration()
        {
            double num = numerator;
            double den = denominator;
            return num/den;
        }
        
        /**
         * A zero denominator is rejected because every duration getter divides by it.
         */
        public void setDuration(int numerator, int denominator)
        {
            if(denominator == 0) throw new IllegalArgumentException("denominator = 0");
            this.denominator = denominator;
            this.numerator = numerator;
        }
        
        public abstract void paint(Graphics2D g);
        
        public abstract int getWidth();
        public abstract int getHeight();
    }

    /**
     * These fields are static, so the currently prepared transition is shared by every
     * SlideShowAnimation. prepTransition compares against them to know when to finish one
     * transition and prepare another.
     */
    static Transition lastTransitionName = null;
    static TransitionOption lastTransitionOptions = null;
    /**
     * A progress lower than this value marks the start of a new transition run.
     */
    static float lastTransitionProgress = 0f;

    static Transition[] transitionNames = TransitionManager.getTransitions(false, false);
    
    Dimension bounds;
    Slide[] slides;
    float slideDuration;
    float transitionDuration;
    boolean waitForAudio;
    Transition permanentTransitionName;
    TransitionOption permanentTransitionType;
    Color initialColor;
    /**
     * One frame of a transition between two slides at a fixed progress in (0,1), lasting one frame
     * (1/24 s).
     */
    class TransitionSlide extends Slide
    {
        Slide slide1;
        Slide slide2;
        float progress;
        Transition transitionName;
        TransitionOption transitionOptions;
        /**
         * With no transition given, the private constructor looks up the transition named Random.
         */
        public TransitionSlide(float progress, Slide slide1, Slide slide2)
        {
            this(progress, slide1, slide2, true);
        }
        public TransitionSlide(float progress, Slide slide1, Slide slide2, 
            Transition transitionName, TransitionOption transitionOptions)
        {
            this(progress, slide1, slide2, false);
            this.transitionName = transitionName;
            this.transitionOptions = transitionOptions;
        }
        public Transition getTransitionName()
        {
            return transitionName;
        }
        public TransitionOption getTransitionOptions()
        {
            return transitionOptions;
        }
        public int getWidth()
        {
            return Math.max(this.slide1.getWidth(), this.slide2.getWidth());
        }
        public int getHeight()
        {
            return Math.max(this.slide1.getHeight(), this.slide2.getHeight());
        }
        
        /**
         * Both slides must match the show's bounds exactly, or construction throws, because the
         * transition renderer is handed their full-size images.
         */
        private TransitionSlide(float progress, Slide slide1, Slide slide2, boolean findRandomTransition)
        {
            super(1, 24);
            this.slide1 = slide1;
            this.slide2 = slide2;
            if(slide1.getWidth() != bounds.width || slide1.getHeight() != bounds.height)
            {
                throw new IllegalArgumentException("the first slide is "+slide1.getWidth()+"x"+slide1.getHeight()+" but it should be "+bounds.width+"x"+bounds.height);
            }
            if(slide2.getWidth() != bounds.width || slide2.getHeight() != bounds.height)
            {
                throw new IllegalArgumentException("the second slide is "+slide2.getWidth()+"x"+slide2.getHeight()+" but it should be "+bounds.width+"x"+bounds.height);
            }
            this.progress = progress;
            
            if(findRandomTransition)
                this.transitionName = TransitionManager.Legacy.getTransitionByName("Random");
        }
        public void paint(Graphics2D g)
        {
            // When progress falls below the last painted value, a new run has started, so the
            // transition is prepared afresh even if it is the same one.
            boolean first = progress < lastTransitionProgress;
            prepTransition(transitionName, transitionOptions, first);
            
            {
                // Clears to fully transparent first, so the transition paints onto a transparent
                // area rather than over earlier contents of g.
                g.setComposite(AlphaComposite.Clear);
                g.fillRect(0,0,bounds.width, bounds.height);
                g.setComposite(AlphaComposite.SrcOver);
            }
            
            // These casts hold because addTransition only ever pairs BasicSlides.
            BufferedImage image1 = getBufferedImage((BasicSlide) slide1);
            BufferedImage image2 = getBufferedImage((BasicSlide) slide2);
            TransitionManager.paintTransition(g, image1, image2, 
                transitionName, transitionOptions, progress, true);
            lastTransitionProgress = progress;
        }
    }
    
    /**
     * Finishes the previously prepared transition and prepares the new one whenever the run
     * restarts or the transition or its options change. A null transition just finishes the old
     * one and leaves none prepared. Errors while finishing are logged rather than thrown, so the
     * new transition is still prepared.
     */
    private void prepTransition(Transition transitionName, 
        TransitionOption transitionOptions, boolean first)
    {
        if(first || 
                !ObjectUtils.equals(transitionName, 
                    lastTransitionName) ||
                !ObjectUtils.equals(
                    transitionOptions, lastTransitionOptions))
        {
            if(lastTransitionName != null)
            {
                try
                {
                    TransitionManager.finishedTransition(lastTransitionName, 
                        lastTransitionOptions, bounds);
                }
                catch(Exception e)
                {
                    ErrorManager.println(e);
                }
            }
            lastTransitionName = transitionName;
            lastTransitionOptions = transitionOptions;
            if(lastTransitionName != null)
                TransitionManager.prepareTransition(lastTransitionName, 
                    lastTransitionOptions, bounds);
        }
    }
    
    /**
     * A still frame that wraps one centered paintable and shows it for its whole duration.
     */
    class BasicSlide extends Slide
    {
        CenteredPaintable slide;
        public BasicSlide(float duration, CenteredPaintable slide)
        {
            // Rounds seconds to a whole number of frames at 24 fps: 3.1 s gives 74.4 + 0.5, which
            // truncates to 74 frames.
            super((int)(duration*FRAME_RATE + 0.5), FRAME_RATE);
            this.slide = slide;
        }
        public BasicSlide(int numerator, int denominator, CenteredPaintable slide)
        {
            super(numerator, denominator);
            this.slide = slide;
        }
        public File getAudioFile()
        {
            return slide.getAudioFile();
        }
        public void paint(Graphics2D g)
        {
            BufferedImage img = getBufferedImage(this);
            g.drawImage(img, 0, 0, null);
        }
        /**
         * Scales the paintable so its size maps onto the show's bounds before painting it into a
         * cached image.
         */
        void paintForCachedImage(Graphics2D g)
        {
            g.scale((double)bounds.width / slide.getWidth(), 
                (double)bounds.height / slide.getHeight());
            slide.paint(g, true);
        }
        public int getWidth()
        {
            return slide.getWidth();
        }
        public int getHeight()
        {
            return slide.getHeight();
        }
    }

    boolean isLooping = false;
    boolean isHidingStudentName = false;
    /**
     * Track 0 of the animation, which holds the background sound entries.
     */
    AudioTrack backgroundTrack = new AudioTrack();
    double duration = 0;
    /**
     * Track 1 of the animation, which holds per-slide narration entries placed at each slide's
     * start time.
     */
    AudioTrack slideTrack = new AudioTrack();

    /**
     * Returns the first background entry, or null when no background sound was added.
     */
    public AudioEntry getBackgroundAudioEntry()
    {
        if(backgroundTrack.getChildCount() > 0)
        {
            return backgroundTrack.getAudioEntry(0);
        }
        else return null;
    }
    
    /**
     * Copies the settings, builds the frame list, then lays copies of the background sound over
     * the full running time. The frames must exist before the sound loop, because that loop reads
     * getDuration.
     */
    public SlideShowAnimation(Dimension d, Paintable[] slides, 
        VisualCanvasSlideShowSettings settings, Color padWithColor, boolean loop)
    {
        bounds = new Dimension(d.width, d.height);
        this.slideDuration = settings.getDefaultSlideDurationInSecs();
        this.transitionDuration = settings.getTransitionDurationInSecs();
        this.waitForAudio = settings.isWaitingForSound();
        this.initialColor = padWithColor;
        this.isLooping = loop;
        this.isHidingStudentName = settings.isHideStudentName();
        // A looping show has no fade from and to a solid color, since its last slide transitions
        // straight back to the first.
        if(isLooping) initialColor = null;
        this.permanentTransitionName = settings.getTransitionName();
        this.permanentTransitionType = settings.getTransitionOption();
        
        // Names are hidden before wrapping because hideStudentName only recognizes bare
        // VisualCanvas instances.
        if(isHidingStudentName) slides = hideStudentName(slides);
        CenteredPaintable[] centeredSlides = wrapSlides(slides);
        try
        {
            createSlides(centeredSlides);
        } 
        catch(RuntimeException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            ErrorManager.println(e);
            throw new RuntimeException("An audio-related problem occured while preparing the slides of this slide show.");
        }
        
        double totalDuration = getDuration();
        File bgSound = settings.getBackgroundSoundFile();
        if(settings.isUsingBackgroundSound() && bgSound != null && bgSound.canRead())
        {
            try
            {
                AudioEntry backgroundMusic = new AudioEntry(bgSound);
                backgroundMusic.setVolume(settings.getBackgroundSoundVolume());
                // Places copies of the sound back to back with a 0.01 s gap until the show ends.
                // For a 10 s show and a 4 s sound, entries start at 0, 4.01 and 8.02, and the last
                // one is limited to 1.98 s.
                for(double t=0; t<totalDuration; t+=backgroundMusic.getDuration()+.01)
                {
                    AudioEntry e = new AudioEntry(settings.getBackgroundSoundFile());
                    e.setVolume(settings.getBackgroundSoundVolume());
                    e.setStartTime(t);
                    
                    //the last entry is cut off where the show ends
                    e.setDuration(Math.min(totalDuration - t, 
                        e.getNaturalDuration()));
                    e.setLooping(true);
                    backgroundTrack.addAudioEntry(e, t);
                }
            }
            catch(UnsupportedEncodingException e)
            {
                ErrorManager.catchError(this, e);
            }
            catch(RuntimeException e)
            {
                throw e;
            }
            catch(Exception e)
            {
                ErrorManager.println(e);
                throw new RuntimeException("The background audio could not be loaded.");
            }
        }
    }

    /**
     * Total running time in seconds, summed from each frame's length truncated to whole
     * milliseconds.
     */
    public double getDuration()
    {
    	double sum = 0;
    	for(int i=0; i<slides.length; i++)
    	{
    		sum += (double)slides[i].getDuration(1000)/1000.0;
    	}
        return sum;
    }

    /**
     * Wraps each VisualCanvas so its student name is hidden and passes other paintables through,
     * filling a new array so the caller's array is left as it was.
     */
    static Paintable[] hideStudentName(Paintable[] array)
    {
        Paintable[] newArray = new Paintable[array.length];
        for(int i=0; i<array.length; i++)
        {
            if(array[i] instanceof VisualCanvas)
            {
                newArray[i] = new HiddenNamePaintable((VisualCanvas) array[i]);
            }
            else
            {
                newArray[i] = array[i];
            }
        }
        return newArray;
    }

    /**
     * Any index other than 0 yields the slide narration track.
     */
    public AudioTrack getAudioTrack(int index)
    {
        if(index==0) return backgroundTrack;
        return slideTrack;
    }

    public int getAudioTrackCount()
    {
        return 2;
    }
    
    /**
     * Every entry comes out as a CenteredPaintable sized to the show's bounds. Existing wrappers
     * are reused and have their bounds overwritten in place.
     */
    private CenteredPaintable[] wrapSlides(Paintable[] paintables)
    {
        CenteredPaintable[] wrapped = new CenteredPaintable[paintables.length];
        for(int i=0; i<paintables.length; i++)
            if(!(paintables[i] instanceof CenteredPaintable))
            {
                wrapped[i] = new CenteredPaintable(paintables[i], bounds);
            }
            else
            {
                CenteredPaintable cp = (CenteredPaintable) paintables[i];
                cp.setBounds(this.bounds);
                wrapped[i] = (CenteredPaintable) paintables[i];
            }
        return wrapped;
    }
    
    /**
     * Unwraps a CenteredPaintable to the paintable it centers; anything else is returned as is.
     */
    public Paintable getOriginalSlide(Paintable slide)
    {
        if(slide instanceof CenteredPaintable) 
            return ((CenteredPaintable) slide).p;
        return slide;
    }
    
    /**
     * Appends frameCount-1 TransitionSlide frames with progress i/frameCount and returns the time
     * they add. frameCount is transitionDuration*24 - 0.5, truncated, so a 1 s transition gives 23
     * and adds 22 frames (22/24 s). The special blend case always uses 24, which gives 23 frames
     * of the blend transition.
     */
    private double addTransition(Vector<Slide> slides, Slide slide1, 
            Slide slide2, boolean specialCaseBlend)
    {
        Transition transitionName = this.permanentTransitionName;
        TransitionOption transitionOptions = this.permanentTransitionType;
        
        int frameCount = (int)(transitionDuration * FRAME_RATE - 0.5);
        if(specialCaseBlend)
        {
            frameCount = 24;
            transitionName = BricTransitionRenderer.BLEND;
        }
        double time = 0;
        // A transition keyed "none" adds no frames and no time.
        if(transitionName != null && transitionName.getKey().equals("none")) return time;
        for(int i=1; i<frameCount; i++)
        {
            // With no fixed transition, the first frame picks the Random transition and later
            // frames reuse its transition and options, so one run uses a single transition.
            if(transitionName == null)
            {
                TransitionSlide x = new TransitionSlide((float)i/frameCount,
                    slide1, slide2);
                slides.add(x);
                transitionName = x.getTransitionName();
                transitionOptions = x.getTransitionOptions();
            } 
            else
            {
                slides.add(new TransitionSlide((float)i/frameCount,
                        slide1, slide2, 
                        transitionName, transitionOptions));
            }
            time += 1.0/FRAME_RATE;
        }
        return time;
    }

    /**
     * Builds the ordered frame list: an optional blend in from the solid color, then each slide
     * followed by a transition to the next (wrapping to the first when looping), then an optional
     * blend out ending on the color frame. totalTimeSoFar tracks each slide's start time,
     * including transition time, so narration lines up with the frames.
     */
    private void createSlides(CenteredPaintable[] centeredSlides)
        throws UnsupportedEncodingException
    {
        // A one-frame (1/24 s) solid color slide used at the start and end of the blends.
        CenteredPaintable colorPaintable = new CenteredPaintable(
            new ColorPaintable(this.initialColor), bounds);
        BasicSlide solidColorSlide = new BasicSlide(1, FRAME_RATE,
            colorPaintable);
        
        Vector<Slide> frames = new Vector<Slide>();
        double totalTimeSoFar = 0;
        BasicSlide[] basicSlides = new BasicSlide[centeredSlides.length];
        
        for(int i=0; i<basicSlides.length; i++)
            basicSlides[i]=new BasicSlide(slideDuration,centeredSlides[i]);
        
        // This reads basicSlides[0], so at least one slide is required here.
        if(initialColor != null)
            totalTimeSoFar += addTransition(frames, solidColorSlide, basicSlides[0], true);
        for(int i=0; i<basicSlides.length; i++)
        {
            File audioFile = basicSlides[i].getAudioFile();
            AudioEntry audio = (audioFile==null) ? null : new AudioEntry(audioFile);
            
            double slideDuration = basicSlides[i].getDuration();
            
            // When waiting for audio, a slide shorter than its narration plus 0.01 s is lengthened
            // to whole frames: 5.3 s of audio gives ceil(5.31*24) = 128 frames, about 5.33 s.
            if(waitForAudio && audio != null)
            {
                
                if(audio.getNaturalDuration() + 0.01 > slideDuration)
                {
                    double audioDuration = audio.getNaturalDuration() + 0.01;
                    basicSlides[i].setDuration(MathG.ceilInt(audioDuration * FRAME_RATE), FRAME_RATE);
                }
            }
            else if(audio != null && audio.getDuration() > slideDuration - 0.01)
            {
                audio.setDuration(slideDuration - 0.01);
                audio.setLooping(true);
            }
            
            // The entry is added at the slide's start, after any duration change above.
            if(audio != null) slideTrack.addAudioEntry(audio, totalTimeSoFar);
            
            frames.add(basicSlides[i]);
            
            // Uses the possibly lengthened duration, so later slides and their audio start after
            // it.
            totalTimeSoFar += basicSlides[i].getDuration();
            if(i != centeredSlides.length-1 || isLooping)
            {
                BasicSlide next = basicSlides[(i+1)%centeredSlides.length];
                totalTimeSoFar += addTransition(frames, basicSlides[i], next, false);
            }
        }
        if(initialColor != null && !isLooping)
        {
            totalTimeSoFar += addTransition(frames, basicSlides[basicSlides.length-1],
                solidColorSlide, true);
            frames.add(solidColorSlide);
        }
        slides = frames.toArray(new Slide[frames.size()]);
    }
    
    public int getHeight()
    {
        return bounds.height;
    }
    public int getWidth()
    {
        return bounds.width;
    }
    /**
     * Returns the length of frame which in units of 1/denominator. A single-frame show is split
     * into two frames of about half the total each, so 75 units become 37 and 38, matching
     * getFrameCount's 2.
     */
    @Override public int getFrameLength(int which, int denominator)
    {
        if(slides.length == 1)
        {
            int totalTime = slides[0].getDuration(denominator);
            int t1 = totalTime/2;
            int t2 = totalTime - t1;
            if(which == 0) return t1;
            else return t2;
        }
        else return slides[which].getDuration(denominator);
    }
    
    /**
     * Returns the centered paintables of the still frames in order. When the show ends on its
     * solid color frame, that frame's paintable is included too.
     */
    public Paintable[] getSlides()
    {
        Vector<Paintable> v = new Vector<Paintable>();
        for(int i=0; i<slides.length; i++) if(slides[i] instanceof SlideShowAnimation.BasicSlide)
            v.add(((BasicSlide) this.slides[i]).slide);
        return v.toArray(new Paintable[0]);
    }
    /**
     * Finds the transition of the first transition frame after the i-th still frame (0-based), or
     * returns NoTransition if there is none. Frames of the opening blend come before any still
     * frame, so no index selects them.
     */
    public Transition getTransition(int i)
    {
    	int slideCtr = 0;
    	for(int a=0; a<slides.length; a++)
    	{
	        if(slides[a] instanceof SlideShowAnimation.BasicSlide) slideCtr++;
	        else if(slides[a] instanceof SlideShowAnimation.TransitionSlide) 
	            if(i == slideCtr-1) 
	                return ((TransitionSlide) slides[a]).transitionName;
    	}
        return DefaultTransitions.NoTransition;
    }
    /**
     * Returns the same duration for every index.
     */
    public float getTransitionDuration(int i)
    {
        return this.transitionDuration;
    }
    /**
     * Runs the same search as getTransition but returns the transition options, or NoOption if
     * none is found.
     */
    public TransitionOption getTransitionOption(int i)
    {
    	int slideCtr = 0;
    	for(int a=0; a<slides.length; a++)
    	{
	        if(slides[a] instanceof SlideShowAnimation.BasicSlide) slideCtr++;
	        else if(slides[a] instanceof SlideShowAnimation.TransitionSlide) 
	            if(i == slideCtr-1) 
	                return ((TransitionSlide) slides[a]).transitionOptions;
    	}
        return DefaultTransitions.NoOption;
    }
    /**
     * Counts still frames, including the trailing solid color frame when present.
     */
    public int getSlideCount()
    {
    	int ctr=0;
    	for(int a=0; a<slides.length; a++)
    	{
	        if(slides[a] instanceof SlideShowAnimation.BasicSlide) ctr++;
    	}
        return ctr;
    }
    /**
     * Returns the duration in seconds of the slide-th still frame, at millisecond precision.
     */
    public float getSlideDuration(int slide)
    {
    	int ctr = 0;
    	for(int a=0; a<slides.length; a++)
    	{
    		if(slides[a] instanceof SlideShowAnimation.BasicSlide)
    		{
    			if(slide == ctr)
    			{
    				return (float)slides[a].getDuration(1000)/1000f;
    			}
    			ctr++;
    		}
    	}
    	return ctr;
    }
    
    /**
     * Holds one rendered image per still frame, checked out from the ImageUtilities pool. Each
     * image is checked back in when it is removed.
     */
    private final Hashtable<BasicSlide, BufferedImage> cachedBasicSlides = 
    	new Hashtable<BasicSlide, BufferedImage>();

    /**
     * Returns to the pool every cached image that s does not need. A still frame keeps its own
     * image, a transition frame keeps both of its slides' images, and any other frame keeps none.
     */
    private void releaseUnusedImages(Slide s)
    {
        
    	BasicSlide[] basicSlides = new BasicSlide[0];
    	if(s instanceof BasicSlide)
    	{
    		basicSlides = new BasicSlide[]{ (BasicSlide) s};
    	}
    	else if(s instanceof TransitionSlide)
    	{
    		TransitionSlide ts = (TransitionSlide) s;
    		basicSlides = new BasicSlide[]{(BasicSlide) ts.slide1, 
    				(BasicSlide) ts.slide2};
    	}
        
    	Iterator<BasicSlide> iterator = cachedBasicSlides.keySet().iterator();
        while(iterator.hasNext())
        {
            BasicSlide cachedSlide = iterator.next();
            if(!ArrayUtils.contains(basicSlides, cachedSlide))
            {
                BufferedImage img = cachedBasicSlides.get(cachedSlide);
                ImageUtilities.checkinImage(img);
                iterator.remove();
            }
        }
    }
    
    /**
     * Renders a still frame at most once into a pooled ARGB image of the slide's size, then reuses
     * that image until it is released.
     */
    BufferedImage getBufferedImage(BasicSlide basicSlide)
    {
        BufferedImage img = cachedBasicSlides.get(basicSlide);
        if(img == null)
        {
            img = ImageUtilities.checkoutImage(basicSlide.slide.getWidth(),
                basicSlide.slide.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
            Graphics2D g = img.createGraphics();
            basicSlide.paintForCachedImage(g);
            g.dispose();
            cachedBasicSlides.put(basicSlide, img);
        }
        return img;
    }

    /**
     * Returns every cached image to the pool and empties the cache.
     */
    private void releaseAllImages()
    {
        Iterator<BasicSlide> iterator = cachedBasicSlides.keySet().iterator();
        while(iterator.hasNext())
        {
            BasicSlide cachedSlide = iterator.next();
            
            BufferedImage img = cachedBasicSlides.get(cachedSlide);
            ImageUtilities.checkinImage(img);
            iterator.remove();
        }
    }

    /**
     * frame is truncated to a frame index. Releasing images before painting keeps at most two
     * cached at once. After the last frame, the active transition is finished and every image
     * released, so nothing stays prepared or cached between playthroughs. The whole bounds are
     * returned as the changed area.
     */
    public Rectangle[] paint(Graphics2D g, float frame)
    {
        if(slides.length == 1)
        {
            slides[0].paint(g);
            return new Rectangle[]{new Rectangle(0, 0, getWidth(), getHeight())};
        }
        Slide slide = slides[(int) frame];
        
        releaseUnusedImages(slide);
        
        slide.paint(g);
        if(frame == slides.length-1)
        {
            prepTransition(null,null,true);
            releaseAllImages();
        }
        return new Rectangle[] {new Rectangle(0, 0, bounds.width, bounds.height)};
    }

    /**
     * A single-frame show reports two frames, matching getFrameLength's split.
     */
    public int getFrameCount()
    {
        if(slides.length==1) return 2;
        return slides.length;
    }

    /**
     * Fills the show's full bounds with one color, and always reports the show's bounds as its
     * size.
     */
    class ColorPaintable implements Paintable
    {
        Color myColor = Color.black;
        
        public ColorPaintable(Color color)
        {
            myColor = color;
        }
        
        public int getWidth()
        {
            return bounds.width;
        }
        
        public int getHeight()
        {
            return bounds.height;
        }
        
        public void paint(Graphics g, boolean topleft)
        {
            g.setColor(myColor);
            g.fillRect(0,0,bounds.width, bounds.height);
        }
    }
    
}
