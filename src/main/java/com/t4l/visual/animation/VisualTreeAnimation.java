/*
 * Represents an animation as a document-tree node whose first child is one canvas group and whose
 * remaining children are only audio tracks. A list listener re-checks that layout after each
 * change to the children and throws on a violation, unless strict rules are switched off through a
 * stored value. Instances come from an existing group, a count of empty tracks, a copy of another
 * instance, a StAX event stream or a parsed XML tag; both parsers collect the children in a
 * vector, pass them to addAll in one call, then take child 0 as the group. The inner
 * ExportableAnimation flattens the group's canvases into numbered frames, each pointing at a
 * canvas and a tick, and serves frame counts, frame lengths and painting from that map.
 */
package com.t4l.visual.animation;

import com.t4l.animation.AbstractAnimation;
import com.t4l.animation.BricAwareAnimation;
import com.t4l.audio.AudioTrack;
import com.t4l.doc.Assignable;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.TaskDescription;
import com.t4l.text.effects.BricAnimationGenerator;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.Pixie3Document;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Stores all of the data necessary to represent this animation: a
 * VisualCanvasGroup as the first child, followed by audio tracks.
 *
 */
public class VisualTreeAnimation extends DocumentNode implements Assignable {

    public static Dimension playbackImageSize = null;
    /**
     * The group at child 0; it is final, so assign redefines this same object rather than
     * replacing it, keeping outside references to it valid.
     */
    final VisualCanvasGroup group;
    /**
     * Every kind of list change runs the integrity check, so an edit that breaks the layout throws
     * a RuntimeException out of the change notification.
     */
    ListDataListener listDataListener = new ListDataListener() {
        public void contentsChanged(ListDataEvent e) {
            proofTreeIntegrity();
        }

        public void intervalAdded(ListDataEvent e) {
            proofTreeIntegrity();
        }

        public void intervalRemoved(ListDataEvent e) {
            proofTreeIntegrity();
        }
    };
    static final String FIRST_CHILD_ERROR = "The first element of a VisualTreeAnimation must always be a VisualCanvasGroup.  Removing this object is not allowed; if you wish to replace it, instead use VisualCanvasGroup.assign().  Other objects might have already made a pointer to this object, so redefining the existing group is better than replacing it.";

    /**
     * Throws if there are no children, if child 0 is not a VisualCanvasGroup, or if any later
     * child is not an AudioTrack; for example children [group, track, canvas] fail at i = 2. Does
     * nothing when strict rules are off.
     */
    private void proofTreeIntegrity() {
        if (!isStrictRules())
            return;
        if (getChildCount() == 0)
            throw new RuntimeException(FIRST_CHILD_ERROR);
        Object firstChild = getChildAt(0);
        if (!(firstChild instanceof VisualCanvasGroup)) {
            // Writes the offending class name to standard error before throwing.
            System.err.println("firstChild.getClass().getName() = " + firstChild.getClass().getName());
            throw new RuntimeException(FIRST_CHILD_ERROR);
        }
        for (int i = 1; i < getChildCount(); i++) {
            Object child = getChildAt(i);
            if (!(child instanceof AudioTrack))
                throw new RuntimeException("getChildAt(" + i + ") was an object of type " + child.getClass().getName()
                        + ".  Every element of this tree except the first node must be an AudioTrack.");
        }
    }
    /**
     * Key under which the strict flag is kept in this node's stored values.
     */
    public static final String STRICT_RULES_KEY = "enforce order";

    public void setStrictRules(boolean strict) {
        setValue(STRICT_RULES_KEY, new Boolean(strict));
    }

    public boolean isStrictRules() {
        // A missing value counts as strict, so a node that never had the flag set enforces the
        // layout.
        Boolean strict = (Boolean) getValue(STRICT_RULES_KEY);
        if (strict == null)
            return true;
        else
            return strict.booleanValue();
    }

    /**
     * The listener is registered only after the group is added, and the layout is then checked
     * once explicitly.
     */
    public VisualTreeAnimation(VisualCanvasGroup vcg) {
        this.group = vcg;
        add(group);
        addListDataListener(listDataListener);
        proofTreeIntegrity();
    }

    /**
     * Builds a fresh group plus the given number of empty tracks; a count of zero leaves only the
     * group. The listener is attached after these adds.
     */
    public VisualTreeAnimation(int audioTrackCount) {
        this.group = new VisualCanvasGroup(true);
        add(group);
        for (int i = 0; i < audioTrackCount; i++)
            add(new AudioTrack());
        addListDataListener(listDataListener);
    }

    /**
     * Copies the state of another VisualTreeAnimation into this one.
     */
    public void assign(Object obj) {
        assign(obj, true);
    }

    /**
     * Copies the state of another VisualTreeAnimation into this one.
     */
    public void assign(Object obj, boolean cloneChildren) {
        // Any object that is not a VisualTreeAnimation is rejected with IllegalArgumentException;
        // a null argument fails on getClass with a NullPointerException.
        if (!(obj instanceof VisualTreeAnimation))
            throw new IllegalArgumentException("Object of class " + obj.getClass().getName() + ".");
        VisualTreeAnimation other = (VisualTreeAnimation) obj;
        assignValues(other, true);
        // The group is updated in place so existing pointers to it still see the new content.
        group.assign(other.group, cloneChildren);
        // Trims tracks from the end or pads with empty ones until the child counts match; for
        // example 4 children against another's 2 removes the last two. Only tracks are removed or
        // added here, so the group stays at index 0.
        while (getChildCount() > other.getChildCount())
            remove(getChildCount() - 1);
        while (getChildCount() < other.getChildCount())
            add(new AudioTrack());
        // Starts at 1 because child 0 is the group, already handled above.
        for (int i = 1; i < getChildCount(); i++) {
            AudioTrack thisTrack = (AudioTrack) getChildAt(i);
            AudioTrack otherTrack = (AudioTrack) other.getChildAt(i);
            thisTrack.assign(otherTrack, cloneChildren);
        }
    }

    public void addCanvas(VisualCanvas vc) {
        group.add(vc);
    }

    /**
     * Clones every child of the other animation with cloneNode; the clone of its child 0 becomes
     * this instance's group.
     */
    public VisualTreeAnimation(VisualTreeAnimation other) {
        Vector v = new Vector();
        for (int i = 0; i < other.getChildCount(); i++) {
            v.add(other.getChildAt(i).cloneNode());
        }
        //clone the canvas group.
        this.group = (VisualCanvasGroup) v.get(0);
        addAll(-1, v);
        addListDataListener(listDataListener);
    }

    /**
     * Keys are loaded first so the global image filter value is available when groups are built
     * below. Progress is set to the reader's position only when it is below the task maximum.
     */
    public VisualTreeAnimation(StaxDocumentReader docReader, Hashtable resources, TaskDescription td) {
        this.loadKeys(docReader, resources);
        addListDataListener(listDataListener);
        if (td != null && !td.isIndeterminate()) {
            int offset = docReader.currentPosition();
            if (offset < td.getMaximum())
                td.setProgress(offset);
        }
        Vector kiddos = new Vector();
        try {
            // True while inside one of this node's own child elements, so that only a closing
            // child tag met outside them ends the loop.
            boolean childNode = false;
            while (docReader.hasNext()) {
                // Peeks before consuming so the enclosing closing tag is left in the stream for
                // the caller.
                XMLEvent e = docReader.peek();
                if (e.isEndElement()) {
                    EndElement ee = e.asEndElement();
                    if (!childNode && ee.getName().getLocalPart().equals("child")) {
                        break;// leave the enclosing close tag unconsumed.
                    }
                }
                e = docReader.nextEvent();
                if (e.isStartElement()) {
                    StartElement se = e.asStartElement();
                    if (se.getName().getLocalPart().equals("child")) {
                        childNode = true;
                        // A missing type attribute leaves "unknown", which falls through to the
                        // exception below.
                        String type = "unknown";// defaults
                        Attribute type_attribute = se.getAttributeByName(QName.valueOf("type"));
                        if (type_attribute != null)
                            type = type_attribute.getValue();
                        if (type.equalsIgnoreCase("chapter")) {
                            // The nested constructors read from the same reader, so when control
                            // returns here the next event is whatever they left unconsumed.
                            kiddos.add(new VisualCanvasGroup(docReader, resources, null, false, td,
                                    (ImageFilter) getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY)));
                        } else if (type.equalsIgnoreCase("audiotrack")) {
                            AudioTrack audio = new AudioTrack(docReader, resources, td);
                            kiddos.add(audio);
                        } else {
                            throw new IllegalArgumentException("Unexpected child type in the this animation: \"" + type + "\"");
                        }
                    }
                } else if (e.isEndElement()) {
                    EndElement se = e.asEndElement();
                    if (se.getName().getLocalPart().equals("child")) {
                        childNode = false;
                    }
                }
            }
        } catch (XMLStreamException e) {
            // A stream error is printed and parsing stops; whatever children were read so far are
            // still added below.
            e.printStackTrace();
        }
        addAll(-1, kiddos);
        // Throws ClassCastException if the first parsed child is an audio track rather than a
        // group.
        group = (VisualCanvasGroup) getChildAt(0);
        if (td != null)
            td.checkCancellation();
    }

    /**
     * Same flow as the StAX constructor, but walks already parsed child tags, checks for
     * cancellation before each one, ignores tags not named child (compared in lower case), reads
     * the type from a nested type tag and also accepts pixie3.
     */
    public VisualTreeAnimation(XMLTag tag, Hashtable resources, TaskDescription td) {
        this.loadKeys(tag, resources);
        addListDataListener(listDataListener);
        if (td != null && !td.isIndeterminate()) {
            int offset = XMLTag.getOffsetFromRoot(tag);
            if (offset < td.getMaximum())
                td.setProgress(offset);
        }
        Vector kiddos = new Vector();
        for (int i = 0; i < tag.getTagCount(); i++) {
            if (td != null) {
                td.checkCancellation();
            }
            XMLTag childTag = tag.getTag(i);
            if (childTag.getName().toLowerCase().equals("child")) {
                String type = childTag.getTag("type").getValue();
                if (type.equalsIgnoreCase("chapter")) {
                    kiddos.add(new VisualCanvasGroup(childTag, resources, null, false, td,
                            (ImageFilter) getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY)));
                } else if (type.equalsIgnoreCase("pixie3")) {
                    kiddos.add(new Pixie3Document(childTag, resources, null, false, td,
                            (ImageFilter) getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY)));
                } else if (type.equalsIgnoreCase("audiotrack")) {
                    AudioTrack audio = new AudioTrack(childTag, resources, false, td);
                    kiddos.add(audio);
                } else {
                    throw new IllegalArgumentException("Unexpected child type in the this animation: \"" + type + "\"");
                }
            }
        }
        addAll(-1, kiddos);
        group = (VisualCanvasGroup) getChildAt(0);
        if (td != null)
            td.checkCancellation();
    }

    @Override
    public boolean canAcceptChild(DocumentNode node) {
        // A group is accepted only when child 0 is not already a group, which keeps at most one;
        // tracks are always accepted and anything else is refused.
        if (node instanceof VisualCanvasGroup) {
            if (this.getChildAt(0) instanceof VisualCanvasGroup)
                return false;
            else
                return true;
        } else if (node instanceof AudioTrack)
            return true;
        else
            return false;
    }

    @Override
    public boolean getAllowsChildren() {
        return true;
    }

    @Override
    public DocumentNode cloneNode() {
        // Delegates to the copy constructor, which clones every child.
        return new VisualTreeAnimation(this);
    }

    @Override
    public String getXMLObjectType() {
        // Element type name used for this node in XML.
        return "movie";
    }

    public int getHeight() {
        return group.getHeight();
    }

    public int getWidth() {
        return group.getWidth();
    }

    public AudioTrack getAudioTrack(int index) {
        // Tracks sit after the group, so track index 0 is child 1; the count below likewise
        // subtracts the group.
        return (AudioTrack) getChildAt(index + 1);
    }

    public int getAudioTrackCount() {
        return getChildCount() - 1;
    }

    ////////////////////////////////////////////////////////////////////////
    ///////// inner classes
    public class ExportableAnimation extends AbstractAnimation implements BricAwareAnimation {

        /**
         * Maps each Integer frame number to its FrameInfo; flashFrameList gathers the Bric
         * animations of every canvas in canvas order.
         */
        Map frameInfoMap = new HashMap();
        ArrayList flashFrameList = new ArrayList();
        /**
         * Frame rate read once per instance from roaming preferences, defaulting to 24.
         */
        int FRAMES_PER_SECOND = PreferenceManager.roaming.getInt("Frames.transitionRate", 24);

        /**
         * tick is the position within the canvas to paint; totalTicks is how many frames that
         * canvas contributes, 1 for a single frame.
         */
        protected class FrameInfo {

            public int frameNumber;
            public VisualCanvas canvas;
            public float tick;
            public int totalTicks;

            public FrameInfo(int frameNumber, VisualCanvas canvas, float tick, int totalTicks) {
                this.frameNumber = frameNumber;
                this.canvas = canvas;
                this.tick = tick;
                this.totalTicks = totalTicks;
            }
        }
        int numberOfFrames;
        int numberOfFlashFrames;

        public ExportableAnimation() {
            // The map is built only here, so later changes to the group are not seen by this
            // instance.
            buildFrameInfoMap();
        }

        private void buildFrameInfoMap() {
            numberOfFrames = 0;
            // build a map of the form:
            // map[frameNumber] --> {VisualCanvas, tick}

            for (int i = 0; i < group.getCanvasCount(); i++) {
                VisualCanvas canvas = group.getCanvas(i);

                // assume a single frame
                boolean addSingleFrame = true;

                if (canvas.isAnimated()) {
                    // Duration times frame rate, truncated; for example 2.5 s at 24 gives 60
                    // frames. Below 2 frames the canvas gets a single frame instead, which also
                    // keeps the divisor below from being zero.
                    int numFramesInCanvas = (int) (canvas.getDuration() * FRAMES_PER_SECOND);
                    if (numFramesInCanvas >= 2) {
                        addSingleFrame = false;
                        for (int frame = 0; frame < numFramesInCanvas; frame++) {
                            // Spreads ticks evenly from 0 to MAX_TICK inclusive: with 60 frames,
                            // frame f gets f * MAX_TICK / 59, so the first is 0 and the last
                            // MAX_TICK.
                            float tick = (frame * VisualComponent.MAX_TICK) / ((float) numFramesInCanvas - 1);
                            frameInfoMap.put(new Integer(numberOfFrames), new FrameInfo(numberOfFrames, canvas, tick, numFramesInCanvas));
                            numberOfFrames++;
                        }
                    }
                }
                if (addSingleFrame) {
                    // Static or very short canvases contribute one frame at DEFAULT_TICK with
                    // totalTicks 1.
                    frameInfoMap.put(new Integer(numberOfFrames), new FrameInfo(numberOfFrames, canvas, VisualComponent.DEFAULT_TICK, 1));
                    numberOfFrames++;
                }
                // Bric animations are collected for every canvas, whether it is animated or not.
                flashFrameList.addAll(Arrays.asList(BricAnimationGenerator.generateBricAnimation2DList(canvas)));
            }
        }

        public int getFrameCount() {
            return numberOfFrames;
        }

        public AudioTrack getAudioTrack(int index) {
            return VisualTreeAnimation.this.getAudioTrack(index);
        }

        public int getAudioTrackCount() {
            return VisualTreeAnimation.this.getAudioTrackCount();
        }

        public int getHeight() {
            return VisualTreeAnimation.this.getHeight();
        }

        public int getWidth() {
            return VisualTreeAnimation.this.getWidth();
        }

        /**
         * Splits the canvas duration evenly over its frames and truncates: 2.5 s at timescale 600
         * over 60 frames gives 1500 / 60 = 25. A single-frame canvas gets its whole duration; an
         * unknown frame number gives 0.
         */
        public int getFrameLength(int which, int timescale) {
            FrameInfo info = (FrameInfo) frameInfoMap.get(new Integer(which));
            if (info != null) {
                return (int) ((info.canvas.getDuration() * timescale) / info.totalTicks);
            }
            return 0;
        }

        public double getLength() {
            // Taken from the group's duration, not summed from the truncated frame lengths.
            return group.getDuration();
        }

        public String getName() {
            return VisualTreeAnimation.this.getName();
        }

        public int getPreferredTimeScale() {
            return group.getPreferredTimeScale();
        }

        public boolean isFrameAlphaEnabled(int frame) {
            return true;
        }

        public java.awt.Rectangle[] paint(Graphics2D g, float frame) {
            // The frame number is truncated to an int for the lookup; an unknown frame paints
            // nothing and returns null.
            FrameInfo frameInfo = (FrameInfo) frameInfoMap.get(new Integer((int) frame));
            if (frameInfo != null) {
                frameInfo.canvas.paint(frameInfo.tick, g, true, true);
                // After painting, the canvas is cached, and the whole canvas rectangle is reported
                // as the changed area.
                frameInfo.canvas.cache();
                return new Rectangle[]{new java.awt.Rectangle(0, 0, frameInfo.canvas.getWidth(), frameInfo.canvas.getHeight())};
            }
            return null;
        }

        public boolean isRenameable() {
            // Export names cannot be changed, which matches setName throwing below.
            return false;
        }

        public boolean setName(String name) {
            throw new UnsupportedOperationException();
        }

        public int getBricAnimationCount() {
            return flashFrameList.size();
        }

        public BricAnimationGenerator.BricAnimation2DInstance getBricAnimation(int i) {
            // Indexes into the list built in buildFrameInfoMap; an index outside 0 to
            // getBricAnimationCount() - 1 throws from ArrayList.
            return (BricAnimationGenerator.BricAnimation2DInstance) flashFrameList.get(i);
        }
    }
}
