/*
 * Runs a canvas panel's playback mode: it times each page from the moment it is shown, fires
 * delayed hyperlinks and starts object animations at their scheduled seconds, and handles mouse
 * rollover, press, click-triggered animations and link clicks. A clock listener turns wall time
 * since page entry into seconds and passes them to setTime, which pops every due runnable from the
 * sorted schedule and posts it to the Swing event thread. updateTimer, driven by panel property
 * changes, rebuilds the schedule and trigger table through loadPage whenever the shown canvas
 * changes, and stops all running animations when the panel leaves playback. The schedule and
 * activeRunnablesByTarget are shared between the timer path, painting and mouse handling.
 */
package com.t4l.visual.controls;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.html.Hyperlink;
import com.t4l.obj.animation.ObjectAnimationMgr;
import com.t4l.obj.animation.ObjectAnimationSequence;
import com.t4l.tree.DocumentNode;
import com.t4l.util.WeaklyReferencedListener;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.apache.commons.collections.map.MultiValueMap;

public class VisualPreviewControls extends VisualComponentControls
{
    /**
     * Scans the panel's controls in array order and returns the first VisualPreviewControls found,
     * or null when the panel has none.
     */
    public static VisualPreviewControls get (VisualCanvasPanel vcp)
    {
        VisualComponentControls[] controls = vcp.getVisualComponentControls();
        for (int i = 0; i < controls.length; i++)
        {
            if (controls[i] instanceof VisualPreviewControls)
                return (VisualPreviewControls) controls[i];
        }
        return null;
    }

    Hashtable                               buttonStates           = new Hashtable ();

    /**
     * Sorted map from a Double time in seconds since page entry to a Vector of Runnables due at
     * that time; popEvents relies on the ascending key order.
     */
    TreeMap                                 schedule               = new TreeMap ();

    /**
     * Maps each target component to the AnimationRunnable popped for it, so paint and
     * getCurrentFraction can read that animation's own clock; a later pop for the same target
     * replaces the earlier entry.
     */
    HashMap                                 activeRunnablesByTarget = new HashMap();

    /**
     * Current sequence time in seconds since page entry, or -1 while no page is being played.
     */
    protected float                         time                   = 0.0f;
    
    boolean                         scrolling               = true;

    VisualComponent                         mouseDownComponent;

    VisualScrollPaneControls                vspc;

    VisualAnimationControls                 vac;
    
    /**
     * Last mouse point seen by processMouseEvent, handed to the pressed or rollover component
     * through a rendering hint.
     */
    Point2D                                 mouseLocation           = new Point2D.Float(0, 0);
    
    VisualMember                            lastCursorSetMember     = null;
    
    /**
     * Maps a trigger component, or the CANVAS_TRIGGER key for canvas-wide clicks, to the members
     * whose click-triggered animations it starts; remove returns the whole collection for that
     * key.
     */
    MultiValueMap                           animationTriggers       = new MultiValueMap();
    
    private static final String         CANVAS_TRIGGER          = "CANVAS_TRIGGER";
    
    /**
     * Every property change on the panel goes through updateTimer, which is how mode and canvas
     * changes reach loadPage.
     */
    PropertyChangeListener vcpPropertyListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt)
        {
            updateTimer();
        }};
    
    /**
     * timerListener is a field initializer, so it is already set when the constructor body
     * registers it with the master clock; the final updateTimer call loads the current page if the
     * panel starts in playback mode.
     */
    public VisualPreviewControls (VisualCanvasPanel visualCanvasPanel)
    {
        super( visualCanvasPanel, visualCanvasPanel.getDocumentEditor() );

        DocumentEditor docEditor = vcp.getDocumentEditor();
        
        vspc = new VisualScrollPaneControls( vcp, docEditor );
        vac = new VisualAnimationControls( vcp, docEditor );
        
        vcp.addPropertyChangeListener(vcpPropertyListener);
        
        ObjectAnimationMgr.sm_masterAnimClock.addActionListener(new WeaklyReferencedListener(timerListener));
        
        updateTimer();
    }
    
    /**
     * The canvas most recently loaded by updateTimer; comparing against it keeps loadPage from
     * rerunning on property changes that leave the page unchanged.
     */
    private VisualCanvas lastObservedCanvas = null;
    
    /**
     * Wall-clock millis at which the current page was entered; -1 makes the timer listener feed
     * setTime(-1), so only entries with keys at or below -1 could fire.
     */
    private long lastPageEnterStamp = -1;
    
    /**
     * Must run on the event thread because it touches the schedule and the active-animation map
     * that paint and mouse handling read there; calls from other threads are re-posted to the
     * event thread and return at once.
     */
    protected void updateTimer()
    {
        if (!SwingUtilities.isEventDispatchThread()) // fix this eventually
        {
            SwingUtilities.invokeLater(new Runnable() {public void run() {updateTimer();}});
            return;
        }
        if (vcp.getMode() == VisualCanvasPanel.PLAYBACK_MODE)
        {
            VisualCanvas current = vcp.getCanvas();
            // Resetting the stamp before loadPage restarts page time at zero, so link delays and
            // initial animation delays count from this moment.
            if (current != lastObservedCanvas)
            {
                lastPageEnterStamp = System.currentTimeMillis();
                lastObservedCanvas = current;
            
                loadPage(current);
            }
        }
        else
        {
            // Outside playback the page state is forgotten, so returning to playback always counts
            // as a new page entry even on the same canvas.
            lastObservedCanvas = null;
            lastPageEnterStamp = -1;
            
            // Each active animation is detached from the master clock and marked not playing, so
            // its listener stops repainting before the map is emptied.
            Collection activeRunnables = activeRunnablesByTarget.values();
            for (Iterator i = activeRunnables.iterator(); i.hasNext();)
            {
                Object activeRunnable = i.next();
                if (activeRunnable instanceof AnimationRunnable)
                {
                    ObjectAnimationMgr.sm_masterAnimClock.removeActionListener(((AnimationRunnable)activeRunnable).animationActionListener);
                    ((AnimationRunnable)activeRunnable).playing=false;
                }
            }
            activeRunnablesByTarget.clear();
        }
    }

    /**
     * Rebuilds the schedule for one page: delayed links and auto-started animations are keyed by
     * their delay, earlier animations are stopped, and the click-trigger table is refilled.
     */
    protected void loadPage(VisualCanvas current)
    {
        clearSchedule();
        // A null canvas leaves the schedule empty and keeps the previous trigger table and active
        // animations.
        if (current == null) return;
        VisualDocumentEditor docEditor = vcp.getDocumentEditor();
        int[] pages = docEditor.getPageIndexForComponent(current);
        // Only a canvas that maps to exactly one page index gets a schedule; zero or several
        // matches leave it empty.
        if (pages.length != 1)
            return;
        VisualComponent[] components = vcp.getDocumentEditor().getPage(pages[0]);
        TreeMap linkSchedule = new TreeMap();
        TreeMap animationSchedule = new TreeMap();
        
        for (int i = 0; i < components.length; i++ )
        {
            getLinkSchedule(components[i], linkSchedule);
            if (components[i] instanceof VisualMember)
                getAnimationSchedule((VisualMember)components[i], animationSchedule);
        }
        // Drops repeated links so each link fires only at its earliest delay before the runnables
        // are created.
        cleanLinkSchedule(linkSchedule);
        // Keys come out in ascending time order, and links within one time keep the page's
        // component order, so addToSchedule preserves both.
        for (Iterator linkScheduleIterator = linkSchedule.keySet().iterator(); linkScheduleIterator.hasNext();)
        {
            Number time = (Number)linkScheduleIterator.next();
            Vector links = (Vector)linkSchedule.get(time);
            
            for (int i = 0; i < links.size(); i++)
            {
                Hyperlink link = (Hyperlink)links.get(i);
                if (link.getType() != Hyperlink.TYPE_NONE)
                {
                    addToSchedule(time.doubleValue(), new HyperlinkRunnable(link));
                }
            }
        }
        // Each member gets its own AnimationRunnable scheduled at the member's initial delay.
        for (Iterator animationKeys = animationSchedule.entrySet().iterator(); animationKeys.hasNext();)
        {
            Map.Entry entry = (Map.Entry)animationKeys.next();
            Double animationTime = (Double)entry.getKey();
            Vector vcs = (Vector)entry.getValue();
            
            for (int i = 0; i < vcs.size(); i++)
            {
                VisualComponent vc = (VisualComponent)vcs.get(i);
                addToSchedule(animationTime, new AnimationRunnable(vc));
            }
        }
        
        // Animations still running from the previous page are stopped here, after the new schedule
        // is built, so none of them keeps painting on the new page.
        animationTriggers.clear();
        for (Iterator i = activeRunnablesByTarget.values().iterator(); i.hasNext();)
        {
            Object activeRunnable = i.next();
            if (activeRunnable instanceof AnimationRunnable)
            {
                ObjectAnimationMgr.sm_masterAnimClock.removeActionListener(((AnimationRunnable)activeRunnable).animationActionListener);
                ((AnimationRunnable)activeRunnable).playing=false;
            }
        }
        activeRunnablesByTarget.clear();
        
        for (int i = 0; i < components.length; i++)
        {
            if (components[i] instanceof VisualMember)
            {
                VisualMember member = (VisualMember)components[i];
                if (member.isObjectAnimationSupported())
                {
                    ObjectAnimationSequence seq = member.getObjectAnimationSequence();
                    // Only enabled, click-triggered sequences become triggers; auto-started ones
                    // were already scheduled by getAnimationSchedule.
                    if (seq.isEnabled() && seq.isTriggeredByClick())
                    {
                        VisualComponent animTrigger = seq.getTriggerComponent(member.getDocument());
                        // Trigger type 3 is filed under the CANVAS_TRIGGER key, which
                        // processMouseEvent reads when the canvas itself is clicked.
                        if (seq.getTriggerType() == 3)
                        {
                            animationTriggers.put(CANVAS_TRIGGER, member);
                        }
                        else
                        {
                            animTrigger = seq.getTriggerComponent(member.getDocument());
                            if (animTrigger == null)
                            {
                                System.err.println("trigger is null?");
                            }
                            else
                            {
                                animationTriggers.put(animTrigger, member);
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Visits the time keys in ascending order and, within one key, in list order, keeping the
     * first occurrence of each link (by equals) and removing later ones in place. For example, if
     * link L appears at 2.0 and again at 5.0, the 5.0 copy is removed; a bucket can end up empty,
     * which callers simply iterate past.
     */
    private void cleanLinkSchedule(Map linkSchedule)
    {
        // only fire the soonest (by both time and document location) of any set of multiple instances of the same link
        Vector allKeys = new Vector();
        for (Iterator i = linkSchedule.keySet().iterator(); i.hasNext();)
        {
            allKeys.add(i.next());
        }
        Collections.sort(allKeys);
        
        Vector allLinks = new Vector();
        for (int index = 0; index < allKeys.size(); index++)
        {
            Object key = allKeys.get(index);
            Vector links = (Vector)linkSchedule.get(key);
            int j = 0;
            while (j < links.size())
            {
                Hyperlink link = (Hyperlink)links.get(j);
                // j only advances when nothing was removed, because removing at j shifts the next
                // link into position j.
                if (!allLinks.contains(link))
                {
                    allLinks.add(link);
                    j++;
                }
                else
                    links.remove(j);
            }
        }
    }

    protected synchronized void addToSchedule(double time, Runnable runnable)
    {
        addToSchedule(new Double(time), runnable);
    }

    /**
     * Appends to the bucket for this time, so runnables sharing a time run in the order they were
     * added; synchronized with popEvents and clearSchedule so a bucket is never changed while
     * being popped.
     */
    protected synchronized void addToSchedule(Double time, Runnable runnable)
    {
        Vector timeList = (Vector) schedule.get(time);
        if (timeList == null)
        {
            timeList = new Vector();
            schedule.put(time, timeList);
        }
        timeList.add(runnable);
    }

    private static Runnable[] EMPTY_RUNNABLE_ARRAY = new Runnable[0];

    private VisualComponent pressedComponent;

    private VisualComponent rolloverComponent;

    /**
     * Removes and returns every runnable whose key is at or below time, in ascending key order.
     * With {0.5:[A], 2.0:[B], 4.0:[C]} and time 2.1 it returns [A, B] and leaves {4.0:[C]}.
     */
    protected synchronized Runnable[] popEvents(double time)
    {
        if (schedule.size() == 0)
            return EMPTY_RUNNABLE_ARRAY; // TODO: not synchronize

        Iterator i = schedule.keySet().iterator();
        Vector keysToRemove = null;
        while (i.hasNext())
        {
            Double key = (Double)i.next();
            // The key unboxes for the comparison; since keys are sorted ascending, the first key
            // above time ends the scan.
            if (key <= time) // yes, comparing against Double
            {
                if (keysToRemove == null) 
                    keysToRemove = new Vector();
                keysToRemove.add(key);
            }
            else
                break;
        }

        if (keysToRemove == null)
            return EMPTY_RUNNABLE_ARRAY;

        Vector runnables = new Vector(keysToRemove.size());

        for (int index = 0; index < keysToRemove.size(); index++)
        {
            Object key = keysToRemove.get(index);
            // Keys are removed after the scan rather than during it, so the key-set iterator is
            // never invalidated.
            Vector value = (Vector) schedule.remove(key);
            for (int j = 0; j < value.size(); j++)
            {
                if (value.get(j) instanceof AnimationRunnable)
                {
                    // AnimationRunnables are recorded as active when popped, before their run is
                    // posted, so paint can already use them with theTime still at 0, which draws
                    // the first frame.
                    activeRunnablesByTarget.put(((AnimationRunnable)value.get(j)).vc, value.get(j));
                }
            }
            runnables.addAll(value);
        }

        return (Runnable[]) runnables.toArray(new Runnable[runnables.size()]);
    }

    protected synchronized void clearSchedule()
    {
        schedule.clear();
    }
    
    /**
     * Only links that have a delay active and a type other than TYPE_NONE are kept, grouped into a
     * Vector per delay value in seconds.
     */
    private void getLinkSchedule (VisualComponent vc, Map schedule)
    {
        // groups the component's delayed, active links by their delay
        Hyperlink[] links = vc.getLinks();
        for (int i = 0; i < links.length; i++)
        {
            if (links[i].isDelayActive() && links[i].getType() != Hyperlink.TYPE_NONE)
            {
                Double key = new Double(links[i].getDelay());
                Vector vector = (Vector) schedule.get(key);
                if (vector == null)
                {
                    vector = new Vector();
                    schedule.put(key, vector);
                }
                vector.add(links[i]);
            }
        }
    }
    
    /**
     * Walks the member tree depth first; an enabled, auto-started sequence is scheduled at its
     * initial delay and its subtree is not searched further, while every other member passes the
     * search on to its children.
     */
    private void getAnimationSchedule(VisualMember member, Map schedule)
    {
        // Clears the recorded click-start time on every member visited, so a new page load starts
        // with none set.
        member.setTransientValue("VCP.lastObjectAnimationStart", null);
        
        if (member.isObjectAnimationSupported())
        {
            ObjectAnimationSequence seq = member.getObjectAnimationSequence();
            if (seq.isEnabled())
            {
                if (!seq.isTriggeredByClick ())
                {
                    Double time = new Double(seq.getInitialDelay());
                    Vector list = (Vector)schedule.get(time);
                    if (list == null)
                    {
                        list = new Vector();
                        schedule.put(time, list);
                    }
                    list.add(member);
                    return;
                }
            }
        }
        
        // Children are cast to VisualMember, so this walk expects every descendant of a member to
        // be one.
        for (int index = 0; index < member.getChildCount(); index++)
        {
            VisualMember child = (VisualMember)member.getChildAt(index);
            getAnimationSchedule(child, schedule);
        }
    }

    /**
     * Both the pressed and rollover components receive the mouse location; only the pressed one
     * also gets the pressed flag.
     */
    protected void addRenderingHints (RenderingHints hints, VisualComponent component)
    {
        if (component == pressedComponent || component == rolloverComponent)
            hints.put(VisualComponent.KEY_MOUSE_LOCATION, mouseLocation);
        if (component == pressedComponent)
            hints.put(VisualComponent.KEY_MOUSE_PRESSED, Boolean.TRUE);
    }
    
    /**
     * Sets the "time" of the interactive sequence.  Fires off any sequence events and returns whether
     * anything changed.
     */
    protected boolean setTime(float time)
    {
        // Returning false on an unchanged time also skips popping, so a runnable scheduled at a
        // time already passed fires at the next tick that changes the time.
        if (this.time ==  time) return false;
        this.time = time;
        Runnable[] runnable = popEvents( time ); // TODO: fix sync here
        for (int i = 0; i < runnable.length; i++)
        {
            // Each due runnable is posted to the event thread instead of run here, so link
            // navigation and animation startup happen in posting order after this call returns.
            SwingUtilities.invokeLater(runnable[i]);
        }
        
        return true;
    }
    
    public float getTime()
    {
        return time;
    }

    /**
     * Never claims any point, so these controls do not take hits away from components.
     */
    @Override
    public boolean contains (VisualComponent c, Point2D p)
    {
        return false;
    }

    @Override
    public void eventWasConsumed (AWTEvent e)
    {
        // do nothing
    }

    /**
     * Each master clock tick turns milliseconds since page entry into seconds, for example 2500 ms
     * becomes 2.5f, and passes them to setTime.
     */
    ActionListener timerListener  = new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            if (lastPageEnterStamp == -1)
                setTime(-1); // start pre-roll ? 
            else
            {
                long time = System.currentTimeMillis();
                long elapsedMillis = time - lastPageEnterStamp;
                float elapsedSeconds = elapsedMillis/1000.0f;
                setTime(elapsedSeconds);
            }
        }};
        
    /**
     * Returns the animation progress for a member: null or disabled sequences give 0. Trigger type
     * 2 uses the page time directly; all other types use the member's running AnimationRunnable
     * clock when one is active, otherwise the page time.
     */
    public float getCurrentFraction (VisualMember m)
    {
        if (m == null)
            return 0.0f;
        
        ObjectAnimationSequence seq = m.getObjectAnimationSequence();
        if (!seq.isEnabled())
            return 0.0f;
        if (seq.getTriggerType() == 2)
            return seq.convertToFraction(time, true);
        else
        {
            float animationTime = time;
            
            AnimationRunnable animation = (AnimationRunnable)activeRunnablesByTarget.get(m);
            if (animation != null)
                animationTime = animation.theTime;
                
            return seq.convertToFraction(animationTime, false);
        }
    }

    /**
     * Paints only in playback mode, returning true when it has painted c itself or has chosen to
     * leave it unpainted.
     */
    @Override
    public boolean paint (Graphics2D g, VisualComponent c, AffineTransform screenTransform, AffineTransform abstractTransform)
    {
        if (vcp.getMode() != VisualCanvasPanel.PLAYBACK_MODE)
            return false;
            
        VisualComponent componentOfInterest = null;
        
        // A component counts as the rollover target when it is that component or a non-canvas
        // ancestor of it, so a group shows the effect of a rolled-over child.
        if (c == rolloverComponent)
        {
            componentOfInterest = rolloverComponent;
        }
        else if (c != null && rolloverComponent != null)
        {
            if (c.isAncestorOf(rolloverComponent))
                if (c instanceof VisualCanvas == false)
                    componentOfInterest = rolloverComponent;
        }

        
        // The pressed component is checked after the rollover one, so it wins when both apply to
        // c.
        if (c == pressedComponent)
        {
            componentOfInterest = pressedComponent;
        }
        else if (c != null && pressedComponent != null)
        {
            if (c.isAncestorOf(pressedComponent))
                if (c instanceof VisualCanvas == false)
                    componentOfInterest = pressedComponent;
        }

        // Mouse effects apply only when the target reports modes; the target is cast to
        // VisualMember for that check.
        boolean hasMouseEffect = (c != null && componentOfInterest != null && c instanceof VisualMember && ((VisualMember)componentOfInterest).hasModes());
            // should the second item really be a class-specific test?
        if (hasMouseEffect)
        {
            // must paint
            RenderingHints hints = g.getRenderingHints();
            addRenderingHints( hints, componentOfInterest );
            g.setRenderingHints(hints);
            // component must paint itself
        }
                
        if (c instanceof VisualMember)
        {
            VisualMember member = (VisualMember)c;
        
            // An active animation takes over painting of its member, drawing it at the fraction
            // from getCurrentFraction.
            AnimationRunnable animation = (AnimationRunnable)activeRunnablesByTarget.get(member);
            if (animation != null)
            {
                float fraction = getCurrentFraction((VisualMember)c);
                animation.seq.paint(g, c, fraction);
                return true;
            }
            else if (member.isObjectAnimationSupported() && member.getObjectAnimationSequence().getInitialOpacity() == 0.0)
                return true; // suppress initial rendering
        }
        
        // With no animation in charge, a component with a mouse effect paints itself with the
        // hints added above.
        if (hasMouseEffect)
        {
            // paint the component and return
            c.paint( g, false );
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * In playback mode every event is reported as handled, including ones that are neither mouse
     * nor key events.
     */
    @Override
    public boolean processEvent (AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform, AffineTransform abstractTransform)
    {
        if (vcp.getMode() != VisualCanvasPanel.PLAYBACK_MODE)
            return false;
            
        if (e instanceof MouseEvent)
        {
            processMouseEvent( (MouseEvent) e, m, p, screenTransform, abstractTransform );
        }
        else if (e instanceof KeyEvent)
        {
            processKeyEvent( (KeyEvent) e );
        }
        
        return true;
    }
    
    // TODO: process key events (esc and space?), set transient flag
    protected boolean processKeyEvent( KeyEvent e )
    {
        return false;
    }
    
    /**
     * Hit-tests at the current page time, then returns the outermost VisualGroup or VisualBubble
     * on the path from the top of the tree to the hit, or the hit component itself when there is
     * none.
     */
    protected VisualComponent getComponentAtPoint( Point2D p )
    {
        // this needs to set the selected document obj in terms of pages and such
        VisualComponent vc = vcp.getComponentAtPoint( p, false, time, false, true, false, true ); // use visibility cache too? not while guides arrangement is dynamic.
            // TODO: highlite selectable components on mouse rollover in preview mode
        if (vc == null)
        {
            return null;
        }
        
        // Builds the path top-down by inserting each parent at the front, stopping below any
        // VisualCanvasGroup so that group never joins the path.
        DocumentNode node = vc;
        Vector list = new Vector();
        while (node != null )
        {
            list.insertElementAt( node, 0 );
            node = node.getParent();
            if (node instanceof VisualCanvasGroup)
                node = null;
        }
        try
        {
            TreePath path = new TreePath(list.toArray());
            // Index 0 is the topmost node and is skipped; the first group or bubble found from
            // there down wins.
            for (int j = 1; j < path.getPathCount(); j++) //patch later for canvas?
            {
                VisualMember m = (VisualMember) path.getPathComponent(j);
                if (m instanceof VisualGroup)
                    return m;
                if (m instanceof VisualBubble)
                    return m;
            }
    
            return vc;
        }
        catch (RuntimeException e)
        {
            // Prints the point and partial path for diagnosis, then rethrows so the failure still
            // reaches the caller.
            System.err.println(p+", "+list);
            throw e;
        }
        
    }

    /**
     * Shows a hand cursor over an active link at the point or over a component that is itself a
     * click trigger; ancestors of the component are not checked here.
     */
    @Override
    public Cursor getCursor( MouseEvent e, Point2D p )
    {
        VisualComponent currentComponent = getComponentAtPoint( p );
        if (currentComponent != null)
        {
            VisualComponent m2 = currentComponent;
            // A scroll pane is replaced by its first child so links and triggers are looked up on
            // the scrolled content.
            if (m2 instanceof VisualScrollPane)
                m2 = (VisualMember)m2.getChildAt(0);
                
            Hyperlink link = m2.getLink( convertPointFromCanvas(p, m2) );
            if (link != null && link.getType() != Hyperlink.TYPE_NONE)
                return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

            if (animationTriggers != null && animationTriggers.containsKey(m2))
                return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
        }
        
        return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    }
    
    /**
     * Applies the transform of each VisualMember from the outermost ancestor down to m, in that
     * order, to a copy of the point; a canvas gets an unchanged copy.
     */
    private Point2D convertPointFromCanvas(Point2D p, VisualComponent m)
    {
        if (m instanceof VisualCanvas)
            return new Point2D.Double(p.getX(), p.getY()); // punt
            
        VisualMember current = (VisualMember)m;
        
        Vector chain = new Vector();
        // The chain stops at the first parent that is not a VisualMember.
        while (current != null)
        {
            chain.insertElementAt(current, 0);
            if (current.getParent() instanceof VisualMember)
                current = (VisualMember)current.getParent();
            else
                current = null;
        }
        TreePath path = new TreePath(chain.toArray());
        
        Point2D p2 = new Point2D.Double(p.getX(), p.getY());
        for (int index = 0; index < path.getPathCount(); index++)
        {
            VisualMember member = (VisualMember)path.getPathComponent(index);
            member.getTransform().transform(p2, p2);
        }
        
        return p2;
    }
    
    /**
     * Handles one mouse event in playback mode and always reports it as consumed.
     */
    public boolean processMouseEvent( MouseEvent e, VisualMember m, Point2D p, AffineTransform screenTransform, AffineTransform abstractTransform )
    {
        // Cloned so that later changes to the caller's point do not move the stored mouse
        // location.
        mouseLocation = (Point2D)p.clone();
        
        VisualComponent currentComponent = getComponentAtPoint( p );
        
        if (currentComponent instanceof VisualMember)
        {
            // Animation controls get the event first, then the scroll pane controls; if either
            // takes it, rollover, press and click handling are skipped.
            if (vac.processEvent( e, (VisualMember)currentComponent, p, screenTransform, abstractTransform ))
                return true;
            if (vspc.processEvent( e, (VisualMember)currentComponent, p, screenTransform, abstractTransform ))
                return true;
        }
        
        if (e.getID() == MouseEvent.MOUSE_MOVED || e.getID() == MouseEvent.MOUSE_ENTERED || e.getID() == MouseEvent.MOUSE_EXITED)
        {
            setRolloverComponent(currentComponent); 
        }
        else if (e.getID() == MouseEvent.MOUSE_PRESSED)
        {
            setPressedComponent(currentComponent, e.getButton());
        }
        else if (e.getID() == MouseEvent.MOUSE_RELEASED)
        {
            // A click counts only when press and release land on the same component.
            if (pressedComponent != null)
            {
                if (pressedComponent == currentComponent)
                {
                    VisualComponent m2 = currentComponent;
                    if (m2 instanceof VisualScrollPane)
                        m2 = (VisualMember)m2.getChildAt(0);
                        
                    // The link runs at once rather than through the schedule.
                    Hyperlink link = m2.getLink( convertPointFromCanvas(p, m2) );
                    if (link != null && link.getType() != Hyperlink.TYPE_NONE)
                    {
                        HyperlinkRunnable runnable = new HyperlinkRunnable( link );
                        runnable.run();
                    }
                    
                    // could be canvas-wide or target-specific
                    Collection membersToAnimate = null;
                    // Triggers are removed as they fire, so each trigger starts its animations
                    // once per page load until loadPage rebuilds the table.
                    if (pressedComponent instanceof VisualCanvas)
                        membersToAnimate = (Collection)animationTriggers.remove(CANVAS_TRIGGER);
                    else
                    {
                        VisualComponent triggerComponent = pressedComponent;
                        // Walks up from the pressed component until some ancestor has triggers, so
                        // a click inside a trigger's subtree also counts.
                        while (membersToAnimate == null && triggerComponent instanceof VisualMember)
                        {
                            membersToAnimate = (Collection)animationTriggers.remove(triggerComponent);
                            triggerComponent = (VisualComponent)triggerComponent.getParent();
                        }
                    }
                    if (membersToAnimate != null)
                    {
                        for (Iterator i = membersToAnimate.iterator(); i.hasNext();)
                        {
                            VisualMember memberToAnimate = (VisualMember)i.next();
                            // Scheduled at time 0, which is already past, so the next tick that
                            // changes the time pops it; the start time is recorded on the member.
                            addToSchedule(0, new AnimationRunnable(memberToAnimate));
                            memberToAnimate.setTransientValue("VCP.lastObjectAnimationStart", new Float(time));
                        }
                    }
                }
            }
            // The press always ends here, even when the release did not count as a click.
            setPressedComponent(null, e.getButton());
        }
        
        VisualComponent vc = currentComponent;
        if (vc instanceof VisualScrollPane)
            vc = (VisualMember)vc.getChildAt(0);
        
        int id = e.getID();
        // Every event updates text box rollover, so the hit text box gets the event and every
        // other text box is told the mouse exited.
        if (vc instanceof VisualTextBox)
        {
            setTextBoxRollover((VisualTextBox)vc, p, id);
        }
        else
            setTextBoxRollover(null, p, id);
        
        return true;
    }
    
    protected void setTextBoxRollover(VisualTextBox tb, Point2D p, int eventID)
    {
        setTextBoxRollover(vcp.getCanvas(), tb, p, eventID);
    }
    
    /**
     * Recurses from vc through the component tree without descending into text boxes; a text box
     * is repainted only when setMouse reports a change.
     */
    private void setTextBoxRollover(VisualComponent vc, VisualTextBox tb, Point2D p, int eventID)
    {
        if (vc == tb)
        {
            if (((VisualTextBox)vc).setMouse(p, eventID, true)) 
                vcp.getRepaintable().repaint(vc);
        }
        else if (vc instanceof VisualTextBox)
        {
            if (((VisualTextBox)vc).setMouse(null, MouseEvent.MOUSE_EXITED, true)) 
                vcp.getRepaintable().repaint(vc);
        }
        else
        {
            for (int index = 0; index < vc.getChildCount(); index++)
            {
                VisualComponent child = (VisualComponent)vc.getChildAt(index);
                setTextBoxRollover(child, tb, p, eventID);
            }
        }
    }

    /**
     * Only button 1 changes the pressed component; the old and new components are both repainted
     * so the pressed hint appears and disappears.
     */
    protected void setPressedComponent(VisualComponent vc, int whichButton)
    {
        if (whichButton == MouseEvent.BUTTON1)
        {
            if (vc == pressedComponent)
                return;
            if (pressedComponent != null)
                vcp.getRepaintable().repaint( pressedComponent );
            pressedComponent = vc;
            if (pressedComponent != null)
                vcp.getRepaintable().repaint( pressedComponent );
        }
    }
    
    /**
     * Repaints both the old and the new rollover component so the effect moves with the mouse; the
     * same component twice does nothing.
     */
    protected void setRolloverComponent(VisualComponent vc)
    {
        if (vc == rolloverComponent)
            return;
        if (rolloverComponent != null)
            vcp.getRepaintable().repaint( rolloverComponent );
        rolloverComponent = vc;
        if (rolloverComponent != null)
            vcp.getRepaintable().repaint( rolloverComponent );
    }
    
    /**
     * Plays one member's object animation on its own clock, measured from the moment run is called
     * rather than from page entry.
     */
    class AnimationRunnable implements Runnable
    {
        VisualComponent vc;
        ObjectAnimationSequence seq;
        float theTime=0.0f;
        double selectionRuntime=0;
        long lastStartTime=0;
        boolean playing=false;
        public AnimationRunnable(VisualComponent vc)
        {
            this.vc = vc;
            this.seq = ((VisualMember)vc).getObjectAnimationSequence();
        }
        /**
         * Negative times are rejected; the exception is caught and printed in
         * updateAnimatedObject, leaving theTime unchanged.
         */
        private void setTime(float t) {
            if (t < 0.0f) throw new IllegalArgumentException("time = "+t);
            this.theTime=t;}
        private void updateAnimatedObject(float t) {
            try {
                setTime(t);
                vcp.repaint();
            } catch(Exception e) {e.printStackTrace();}
        }
        /**
         * On each master clock tick while playing, sets theTime to seconds since run and repaints
         * the panel. Once a positive runtime is passed, the time is clamped to it and the listener
         * detaches, e.g. runtime 3.0 and a tick at 3200 ms gives a final theTime of 3.0.
         */
        ActionListener animationActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (!playing) return;
                float elapsedTime = System.currentTimeMillis()-lastStartTime;
                elapsedTime/=1000f;
                // A runtime of 0 or less never ends here, so such an animation keeps ticking until
                // updateTimer or loadPage detaches it.
                if (selectionRuntime > 0 && elapsedTime > selectionRuntime) {
                    updateAnimatedObject((float)selectionRuntime);
                    ObjectAnimationMgr.sm_masterAnimClock.removeActionListener(animationActionListener);
                    playing=false;
                } else {
                    updateAnimatedObject(elapsedTime);
                }
            }};
        /**
         * Reads the total duration at start time, then attaches to the master clock; playing is
         * set last, so ticks that arrive before it do nothing.
         */
        public void run()
        {
            this.selectionRuntime = seq.getTotalDuration();
            this.lastStartTime = System.currentTimeMillis();
            ObjectAnimationMgr.sm_masterAnimClock.addActionListener(animationActionListener);
            playing = true;
        }
    }

    /**
     * Navigates the panel to its link when run, whether popped from the schedule or called
     * directly on a click.
     */
    class HyperlinkRunnable implements Runnable
    {
        Hyperlink link;
        
        public HyperlinkRunnable( Hyperlink link )
        {
            this.link = link;
        }

        public void run()
        {
            vcp.gotoLink( link );
        }
    }
}
