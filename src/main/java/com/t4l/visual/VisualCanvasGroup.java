/*
 * Treats a tree node's children (canvases and nested groups) as one timeline, in which each child
 * plays after the one before it. Canvases can be found by a flat index across all nesting levels
 * or by a time offset, and start times or indices come from climbing from a descendant up to this
 * group. Duration, canvas count, width and height are computed lazily from the children and kept
 * in transient fields. The overridden child mutators clear this group's caches, and a list data
 * listener clears the caches of this group and of each enclosing group. Groups are built from a
 * StAX event stream, an XMLTag tree or an Animation, or copied from another group through assign.
 */
package com.t4l.visual;

import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasBounds;
import com.t4l.awt.HasMultipleFills;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.Paintable;
import com.t4l.doc.Assignable;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.timeline.TimelineTrack;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DomDocument;
import com.t4l.util.Strings;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.tree.DefaultTreeModel;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class VisualCanvasGroup extends DocumentNode implements Assignable, Fillable, HasBounds, HasOptionalFill, HasMultipleFills, Serializable, TimelineTrack, Paintable {
    public static final long serialVersionUID = 8251963L;
    /**
     * Same key as the literal "nested" that acceptsCanvasGroups and setAcceptsCanvasGroups use to
     * store the nesting flag in the node's value map.
     */
    public static final String ACCEPT_CANVAS_GROUPS_KEY = "nested";

    /**
     * Stores the nesting flag, then registers the listener so that later child changes clear the
     * cached duration and count.
     */
    public VisualCanvasGroup(boolean acceptsCanvasGroups) {
        setAcceptsCanvasGroups(acceptsCanvasGroups);
        addVCGListDataListener();
    }

    public Iterator getCanvasIterator() {
        return new VCGIterator(this);
    }

    /**
     * Only direct children are checked; a group nested deeper than one level is not looked for
     * separately.
     */
    public boolean containsGroups() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof VisualCanvasGroup) {
                return true;
            }
        }
        return false;
    }

    /**
     * Subtracts each child's duration from the time until the remaining time falls inside a child,
     * and recurses into a group with that local time. For durations 2 and 3 and time 4: 4<2 fails,
     * the time becomes 2, and 2<3 selects the second child. A time at or past the total duration
     * returns null. A negative time picks the first child. Any child that is not a canvas is cast
     * to a group.
     */
    public VisualCanvas getCanvasAtTime(double time) {
        Object obj;
        float duration;
        for (int childIndex = 0; childIndex < getChildCount(); childIndex++) {
            obj = getChildAt(childIndex);
            if (obj instanceof VisualCanvas) {
                duration = ((VisualCanvas) obj).getDuration();
                if (time < duration)
                    return (VisualCanvas) obj;
            } else {
                duration = ((VisualCanvasGroup) obj).getDuration();
                if (time < duration)
                    return ((VisualCanvasGroup) obj).getCanvasAtTime(time);
            }
            time -= duration;
        }
        return null;
    }

    /**
     * A null child gets its own NullPointerException that reports the index and child count; any
     * other type gets a RuntimeException.
     */
    public double getDurationOfChild(int index) {
        Object obj = getChildAt(index);
        if (obj instanceof VisualCanvas) {
            return ((VisualCanvas) obj).getDuration();
        } else if (obj instanceof VisualCanvasGroup) {
            return ((VisualCanvasGroup) obj).getDuration();
        } else if (obj == null) {
            throw new NullPointerException("Null child found at index " + index + ".  getChildCount()=" + getChildCount());
        } else {
            throw new RuntimeException("Unexpected child of class " + obj.getClass().getName());
        }
    }

    /**
     * Reads only the first canvas in flat order, which may sit inside a nested group; an empty
     * group reports false.
     */
    public boolean isFillActive() {
        if (getCanvasCount() == 0)
            return false;
        return getCanvas(0).isFillActive();
    }

    /**
     * Applies the flag to every canvas that getCanvases returns, at all nesting levels.
     */
    public void setFillActive(boolean b) {
        VisualCanvas canvases[] = getCanvases();
        for (int i = 0; i < canvases.length; i++) {
            canvases[i].setFillActive(b);
        }
    }

    /**
     * Returns white when the group holds no canvases, otherwise the first canvas's fill.
     */
    public Paint getFill() {
        if (getCanvasCount() == 0)
            return Color.white;
        return getCanvas(0).getFill();
    }

    public void setFill(Paint paint) {
        VisualCanvas canvases[] = getCanvases();
        for (int i = 0; i < canvases.length; i++) {
            canvases[i].setFill(paint);
        }
    }

    /**
     * Sums the durations of the children before the index, so index 0 or less gives 0 and index 3
     * gives d0+d1+d2.
     */
    public double getStartTimeOfChild(int index) {
        double sum = 0;
        int i = 0;
        while (i <= index - 1)
            sum += getDurationOfChild(i++);
        return sum;
    }

    /**
     * The order written here (a float, the nesting flag, then the node data) must match the order
     * of reads in readObject.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeFloat(1.0F);
        out.writeBoolean(acceptsCanvasGroups());
        super.writeObjectData(out);
    }

    /**
     * Field initializers do not run for this Serializable class on deserialization, so the
     * transient lock and caches would keep defaults (null and 0) without these assignments. A
     * cached duration of 0 would count as valid, because getDuration only recomputes when it is
     * negative.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        assignLock = new Object();
        // The float is read and thrown away so that the nesting flag is read from the right
        // position.
        in.readFloat();
        boolean b = in.readBoolean();
        setAcceptsCanvasGroups(b);
        cachedDuration = -1.0F;
        cachedCanvasCount = -1;
        addVCGListDataListener();
        super.readObjectData(in);
    }

    public void clearThumbnails() {
        VisualCanvas canvases[] = getCanvases();
        for (int i = 0; i < canvases.length; i++)
            canvases[i].clearThumbnails();
    }

    /**
     * Recurses through nested groups so that every canvas in the subtree is cached; uncache
     * mirrors this.
     */
    public void cache() {
        for (int i = 0; i < getChildCount(); i++) {
            Object obj = getChildAt(i);
            if (obj instanceof VisualCanvas)
                ((VisualCanvas) obj).cache();
            else if (obj instanceof VisualCanvasGroup)
                ((VisualCanvasGroup) obj).cache();
        }

    }

    public void uncache() {
        for (int i = 0; i < getChildCount(); i++) {
            Object obj = getChildAt(i);
            if (obj instanceof VisualCanvas)
                ((VisualCanvas) obj).uncache();
            else if (obj instanceof VisualCanvasGroup)
                ((VisualCanvasGroup) obj).uncache();
        }

    }

    /**
     * Reads events until the end tag named "child", which closes this group's own element; end
     * tags with other names are skipped. Each nested "child" start tag is handed to
     * VisualComponent.createVisualComponent. Groups and canvases are collected and added in a
     * single addAll after the loop. Any other node type raises IllegalArgumentException. Progress
     * follows the reader position, and cancellation is checked on each event and again after the
     * add.
     */
    public VisualCanvasGroup(StaxDocumentReader docReader, Hashtable resources, Dimension thumbnailSize, boolean printErrors, TaskDescription td, ImageFilter tempFilter) {
        addVCGListDataListener();
        loadKeys(docReader, resources);
        Vector kiddos = new Vector();
        if (td != null && !td.isIndeterminate()) {
            td.setProgress(docReader.currentPosition());
        }
        XMLEvent event = docReader.currentEvent();
        while (docReader.hasNext()) {
            if (td != null) {
                td.checkCancellation();
                td.setProgress(docReader.currentPosition());
            }
            event = (XMLEvent) docReader.next();
            if (event.isEndElement()) {
                EndElement end = event.asEndElement();
                if (end.getName().getLocalPart().equals("child"))
                    break;
                continue;
            }//>> EndElement
            if (event.isStartElement()) {
                StartElement start = event.asStartElement();
                if (start.getName().getLocalPart().equals("child")) {
                    DocumentNode children[] = VisualComponent.createVisualComponent(docReader, resources, false, false, td);
                    if (children != null && children.length > 0) {
                        for (int i = 0; i < children.length; i++) {
                            DocumentNode node = children[i];
                            if (node instanceof VisualCanvasGroup) {
                                kiddos.add(node);
                            } else if (node instanceof VisualCanvas) {
                                // When a thumbnail size is given, a thumbnail is requested at that
                                // size and the returned image is passed to
                                // ImageUtilities.checkinImage.
                                if (thumbnailSize != null) {
                                    ImageUtilities.checkinImage(((VisualCanvas) node).getThumbnail(null, thumbnailSize, false));
                                }
                                kiddos.add(node);
                                ((VisualCanvas) node).cache();
                            } else {
                                throw new IllegalArgumentException("Unexpected child type in the this chapter: \"" + children[i].getXMLObjectType() + "\"");
                            }
                        }
                    }
                }
            }//>> StartElement
        }
        // Progress is switched to indeterminate before the bulk add, because the add has no
        // per-step progress.
        if (td != null) {
            td.setIndeterminate(true);
        }
        addAll(-1, kiddos);
        if (td != null && td.isCancelled()) {
            throw new UserCancelledException();
        }
    }

    /**
     * Looks only at direct sub-tags named "child" (case-insensitive), and their "type" sub-tag
     * chooses the node: "chapter" recurses, while "canvas" and "transitionCanvas" build canvases.
     * Any other type aborts with IllegalArgumentException. A nested chapter gets the same
     * TaskDescription, so it resets the maximum and progress to its own tag count and leaves the
     * task indeterminate when it finishes.
     */
    public VisualCanvasGroup(XMLTag tag, Hashtable resources, Dimension thumbnailSize, boolean printErrors, TaskDescription td, ImageFilter tempFilter) {
        addVCGListDataListener();
        loadKeys(tag, resources);
        Vector kiddos = new Vector();
        // The range is set only when the task is already determinate, and the maximum is
        // tagCount-1 so that the last index reads as complete.
        if (td != null && !td.isIndeterminate()) {
            td.setIndeterminate(false);
            td.setMaximum(tag.getTagCount() - 1);
            td.setProgress(0);
        }
        for (int i = 0; i < tag.getTagCount(); i++) {
            if (td != null) {
                td.checkCancellation();
                td.setProgress(i);
            }
            XMLTag tempTag = tag.getTag(i);
            if (tempTag.getName().toLowerCase().equals("child")) {
                String type = tempTag.getTag("type").getValue();
                if (type.equals("chapter")) {
                    kiddos.add(new VisualCanvasGroup(tempTag, resources, thumbnailSize, printErrors, td, tempFilter));
                } else if (type.equals("canvas") || type.equals("transitionCanvas")) {
                    VisualCanvas tempCanvas;
                    if (type.equals("canvas")) {
                        tempCanvas = new VisualCanvas(tempTag, resources, printErrors, td, tempFilter);
                    } else {
                        tempCanvas = new TransitionCanvas(tempTag, resources, printErrors, td, tempFilter);
                    }
                    if (thumbnailSize != null) {
                        System.out.println("VCG:: getting thumbnail for: " + tempCanvas.getID());
                        ImageUtilities.checkinImage(tempCanvas.getThumbnail(null, thumbnailSize, false));
                    }
                    kiddos.add(tempCanvas);
                    tempCanvas.cache();
                } else {
                    throw new IllegalArgumentException("Unexpected child type in the this chapter: \"" + type + "\"");
                }
            }
        }

        if (td != null)
            td.setIndeterminate(true);
        addAll(-1, kiddos);
        if (td != null && td.isCancelled())
            throw new UserCancelledException();
    }

    /**
     * Matches the "chapter" type value that the XMLTag constructor uses to recognise nested
     * groups.
     */
    public String getXMLObjectType() {
        return "chapter";
    }

    /**
     * Recomputes the canvas count and the largest width and height in one pass. The cached count
     * is reused only when it is positive, so an empty group recomputes on every call. A child
     * group's cachedWidth is read only after its getCanvasCount has refreshed it, so that order
     * matters. Example: a 640x480 canvas beside a group whose widest canvas is 800x400 gives a
     * width of 800 and a height of 480.
     */
    public int getCanvasCount() {
        if (cachedCanvasCount > 0)
            return cachedCanvasCount;
        int sum = 0;
        // The previous sizes are kept so that a pass in which no child reports a positive size
        // does not wipe out a known width or height.
        int lastWidth = cachedWidth;
        int lastHeight = cachedHeight;
        cachedWidth = 0;
        cachedHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            Object obj = getChildAt(i);
            if (obj instanceof VisualCanvasGroup) {
                VisualCanvasGroup vcg = (VisualCanvasGroup) obj;
                sum += vcg.getCanvasCount();
                if (vcg.cachedWidth > cachedWidth) {
                    cachedWidth = vcg.cachedWidth;
                }
                if (vcg.cachedHeight > cachedHeight) {
                    cachedHeight = vcg.cachedHeight;
                }
            } else if (obj instanceof VisualCanvas) {
                sum++;
                VisualCanvas vc = (VisualCanvas) obj;
                int width = vc.getWidth();
                int height = vc.getHeight();
                if (width > cachedWidth) {
                    cachedWidth = width;
                }
                if (height > cachedHeight) {
                    cachedHeight = height;
                }
            } else {
                throw new RuntimeException("The child at index " + i + " of this CanvasGroup (" + toString() + ") was not a CanvasGroup or a VisualCanvas.  It was a \"" + obj.getClass().getName() + "\"");
            }
        }
        cachedCanvasCount = sum;
        if (cachedWidth <= 0 && lastWidth > 0) {
            cachedWidth = lastWidth;
        }
        if (cachedHeight <= 0 && lastHeight > 0) {
            cachedHeight = lastHeight;
        }
        return sum;
    }

    /**
     * Returns null for an empty group, whereas getCanvases returns an empty array.
     */
    public VisualCanvas[] getAllCanvases() {
        int c = getCanvasCount();
        if (c <= 0) {
            return null;
        }
        VisualCanvas canvases[] = new VisualCanvas[c];
        for (int i = 0; i < c; i++) {
            canvases[i] = getCanvas(i);
        }
        return canvases;
    }

    /**
     * Walks the children with a flat index. A canvas uses up one position, and a group uses up its
     * canvas count or is recursed into when the index falls inside it. The i==0 branch returns the
     * first canvas at or after the current child and skips empty groups. Example: [A, G(2
     * canvases), B] with i=3: A leaves 2, G leaves 0, then B is returned. An index past the end
     * gives null.
     */
    public VisualCanvas getCanvas(int i) {
        for (int childIndex = 0; childIndex < getChildCount(); childIndex++) {
            Object obj = getChildAt(childIndex);
            if (i == 0) {
                if (!(obj instanceof VisualCanvasGroup)) {
                    if (obj instanceof VisualCanvas) {
                        return (VisualCanvas) obj;
                    } else {
                        throw new RuntimeException("The child at index " + childIndex + " of this CanvasGroup (" + toString() + ") was not a CanvasGroup or a VisualCanvas.  It was a \"" + obj.getClass().getName() + "\"");
                    }
                } else {
                    VisualCanvasGroup group = (VisualCanvasGroup) obj;
                    if (group.getCanvasCount() > 0) {
                        return ((VisualCanvasGroup) obj).getCanvas(0);
                    }
                }
            }
            if (obj instanceof VisualCanvasGroup) {
                int innerChildren = ((VisualCanvasGroup) obj).getCanvasCount();
                if (i < innerChildren) {
                    return ((VisualCanvasGroup) obj).getCanvas(i);
                }
                i -= innerChildren;
            } else if (obj instanceof VisualCanvas) {
                --i;
            } else {
                throw new RuntimeException("The child at index " + childIndex + " of this CanvasGroup (" + toString() + ") was not a CanvasGroup or a VisualCanvas.  It was a \"" + obj.getClass().getName() + "\"");
            }
        }
        return null;
    }

    public VisualCanvasGroup(VisualCanvasGroup cg) {
        this(cg, true);
    }

    /**
     * The listener is registered before assign, so the children that assign adds already clear the
     * caches.
     */
    public VisualCanvasGroup(VisualCanvasGroup cg, boolean cloneChildren) {
        addVCGListDataListener();
        assign(cg, cloneChildren);
    }

    /**
     * Clears the caches of this group and of each enclosing group, stopping at the first ancestor
     * that is not a group. A parent's cached duration and count include this group's totals, so
     * they must be cleared too. Insertions and removals go to the same handler.
     */
    private void addVCGListDataListener() {
        addListDataListener(new ListDataListener() {

            public void contentsChanged(ListDataEvent e) {
                DocumentNode node = VisualCanvasGroup.this;
                while (node instanceof VisualCanvasGroup) {
                    VisualCanvasGroup vcg = (VisualCanvasGroup) node;
                    vcg.cachedDuration = -1.0F;
                    vcg.cachedCanvasCount = -1;
                    node = node.getParent();
                }
            }

            public void intervalAdded(ListDataEvent e) {
                contentsChanged(e);
            }

            public void intervalRemoved(ListDataEvent e) {
                contentsChanged(e);
            }

        });
    }

    /**
     * Builds one canvas per frame, each holding a VisualImage of that frame drawn into a single
     * scratch image that is checked out once for all frames. The canvas size defaults to the
     * animation's size. A null background turns the fill off. Each canvas's cadence is the frame
     * length in the animation's preferred time scale.
     */
    public VisualCanvasGroup(Animation animation, TaskDescription taskDescription, Dimension canvasSize, Dimension thumbnailSize, Color backgroundColor, boolean createPlaybackImages) {
        this(true);
        if (canvasSize == null) {
            canvasSize = new Dimension(animation.getWidth(), animation.getHeight());
        }
        if (taskDescription != null) {
            taskDescription.setMaximum(animation.getFrameCount());
            taskDescription.setProgress(0);
            taskDescription.setIndeterminate(false);
        }
        BufferedImage bi = ImageUtilities.checkoutImage(animation.getWidth(), animation.getHeight());
        for (int frame = 0; frame < animation.getFrameCount(); frame++) {
            if (taskDescription != null) {
                taskDescription.checkCancellation();
                taskDescription.setProgress(frame);
            }
            VisualCanvas vc = new VisualCanvas(Color.white, canvasSize.width, canvasSize.height);
            if (backgroundColor == null) {
                vc.setFillActive(false);
            } else {
                vc.setFillActive(true);
                vc.setFill(backgroundColor);
            }
            vc.setTimeScale(animation.getPreferredTimeScale());
            vc.setCadence(animation.getFrameLength(frame, animation.getPreferredTimeScale()));
            vc.setName(animation.getName() + " " + Strings.Get("VisualCanvasGroup.Frame") + " " + (frame + 1));
            Graphics2D g = bi.createGraphics();
            // Clears the scratch image to transparent with the Clear composite so that the
            // previous frame's pixels do not show through, then switches back to SrcOver for
            // painting.
            g.setComposite(AlphaComposite.Clear);
            g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
            g.setComposite(AlphaComposite.SrcOver);
            animation.paint(g, frame);
            g.dispose();
            VisualImage vi = new VisualImage(bi, !animation.isFrameAlphaEnabled(frame));
            vi.setName(animation.getName() + " " + Strings.Get("VisualCanvasGroup.Image") + " " + (frame + 1));
            vc.add(vi, true);
            // A thumbnail is requested when playback images are asked for, even if thumbnailSize
            // is null, and the result is passed to checkinImage.
            if (createPlaybackImages || thumbnailSize != null) {
                ImageUtilities.checkinImage(vc.getThumbnail(-1.0F, null, thumbnailSize, false));
            }
            vc.cache();
            add(vc);
        }
        // The scratch image is checked back in only after the last frame.
        ImageUtilities.checkinImage(bi);
        setName(animation.getName() + " " + Strings.Get("VisualCanvasGroup.Group"));
    }

    public void assign(Object obj) {
        assign(obj, true);
    }

    /**
     * Only another group is accepted; a null argument fails with NullPointerException while the
     * message is being built. The existing children are removed first. Then the source's children
     * are either cloned (groups recursively) or the same child nodes are added directly. The node
     * values are copied last with assignValues.
     */
    public void assign(Object obj, boolean shouldCloneChildren) {
        if (!(obj instanceof VisualCanvasGroup)) {
            throw new IllegalArgumentException("Illegal attempt to assign a VisualCanvasGroup from a " + obj.getClass().getName() + ".");
        }
        VisualCanvasGroup cg = (VisualCanvasGroup) obj;
        setAcceptsCanvasGroups(cg.acceptsCanvasGroups());
        removeAll();
        boolean thisIsRoot = (getParent() == null);
        Vector list;
        if (shouldCloneChildren) {
            list = new Vector();
            for (int i = 0; i < cg.getChildCount(); i++) {
                DocumentNode v = cg.getChildAt(i);
                if (v instanceof VisualCanvas) {
                    v = ((VisualCanvas) v).cloneNode();
                } else if (v instanceof VisualCanvasGroup) {
                    v = (VisualCanvasGroup) ((VisualCanvasGroup) v).clone(shouldCloneChildren);
                } else
                    v = v.cloneNode();
                list.add(v);
            }
        } else {
            list = new Vector();
            for (int i = 0; i < cg.getChildCount(); i++)
                list.add(cg.getChildAt(i));
        }
        // The counter is raised under the lock and lowered in finally, so an exception from addAll
        // does not leave proofID switched off.
        synchronized (assignLock) {
            assigning++;
            try {
                addAll(-1, list);
            } finally {
                assigning--;
            }
        }
        assignValues(cg, false);
    }

    private transient Object assignLock = new Object();
    /**
     * Counts assign calls that are in the middle of adding children; read and written only while
     * holding assignLock.
     */
    private transient int assigning = 0;

    /**
     * Returns false without calling super while an assign is adding children. Java monitors are
     * reentrant, so the assigning thread itself gets past the lock and sees the raised counter.
     * Other threads wait until the add finishes.
     */
    protected boolean proofID(DomDocument doc) {
        synchronized (assignLock) {
            if (assigning > 0) {
                return false;
            }

            boolean result = super.proofID(doc);
            return result;
        }
    }

    public boolean getAllowsChildren() {
        return true;
    }

    public DocumentNode cloneNode() {
        return new VisualCanvasGroup(this);
    }

    public Object clone(boolean cloneChildren) {
        return new VisualCanvasGroup(this, cloneChildren);
    }

    /**
     * A missing value counts as true, so groups accept nested groups unless told otherwise.
     */
    public boolean acceptsCanvasGroups() {
        Boolean nested = (Boolean) getValue("nested");
        if (nested == null) {
            return true;
        }
        return nested.booleanValue();
    }

    public void setAcceptsCanvasGroups(boolean b) {
        setValue("nested", new Boolean(b));
    }

    /**
     * Canvases are always accepted, groups only when the nesting flag is set, and all other node
     * types never.
     */
    public boolean canAcceptChild(DocumentNode node) {
        if (node instanceof VisualCanvas) {
            return true;
        } else if (node instanceof VisualCanvasGroup) {
            if (acceptsCanvasGroups()) {
                return true;
            }
        }
        return false;
    }

    /**
     * First checks that this group is an ancestor and that every node between vcg and this is a
     * group, by walking to the root. Then it climbs from vcg to this, adding up the durations of
     * the siblings before it at each level. Example: this = [canvas 2s, G[canvas 1s, H]] gives a
     * start of H of 1+2 = 3. Passing this itself gives 0.
     */
    public double getStartTimeOfGroup(VisualCanvasGroup vcg) {
        if (vcg == this) {
            return 0.0;
        }
        DocumentNode parent = vcg.getParent();
        if (parent == null) {
            throw new IllegalArgumentException("The group argument does not belong to this group.  (It has no parent.)");
        }
        boolean valid1 = false;
        boolean valid2 = true;
        if (!(parent instanceof VisualCanvasGroup)) {
            valid2 = false;
        }
        if (parent == this) {
            valid1 = true;
        }

        // valid2 is cleared when a node that is not a group is met before this group is reached;
        // nodes above this are not checked.
        while (parent != null) {
            parent = parent.getParent();
            if (parent == this) {
                valid1 = true;
            }
            if (!(parent instanceof VisualCanvasGroup)) {
                if (!valid1) {
                    valid2 = false;
                }
            }
        }

        if (!valid1) {
            throw new IllegalArgumentException("This group is not an ancestor of the canvas provided.");
        }
        if (!valid2) {
            throw new RuntimeException("This method does not work if the tree path of the canvas provided contains objects other than VisualCanvasGroups.");
        }

        double sum = 0;
        DocumentNode child = vcg;
        VisualCanvasGroup group = (VisualCanvasGroup) child.getParent();
        int i = group.getIndex(child);
        while (true) {
            for (int childIndex = 0; childIndex < i; childIndex++) {
                Object obj = group.getChildAt(childIndex);
                if (obj instanceof VisualCanvas) {
                    sum += ((VisualCanvas) obj).getDuration();
                } else {
                    sum += ((VisualCanvasGroup) obj).getDuration();
                }
            }
            if (group == this) {
                break;
            }
            child = group;
            group = (VisualCanvasGroup) group.getParent();
            if (group == null) {
                throw new NullPointerException("Either the validation for this method is implemented wrong, or this tree structure was changed by another thread while performing this operation.");
            }
            i = group.getIndex(child);
        }
        return sum;
    }

    /**
     * Works like getStartTimeOfGroup but starts from a canvas; a null canvas returns 0 instead of
     * failing.
     */
    public double getStartTimeOfCanvas(VisualCanvas vc) {
        if (vc == null) {
            return 0;
        }
        DocumentNode parent = vc.getParent();
        if (parent == null) {
            throw new IllegalArgumentException("This canvas does not belong to this group.  (It has no parent.)");
        }
        boolean valid1 = false;
        boolean valid2 = true;
        if (!(parent instanceof VisualCanvasGroup)) {
            valid2 = false;
        }
        if (parent == this) {
            valid1 = true;
        }

        while (parent != null) {
            parent = parent.getParent();
            if (parent == this) {
                valid1 = true;
            }
            if (!(parent instanceof VisualCanvasGroup)) {
                if (!valid1) {
                    valid2 = false;
                }
            }
        }

        if (!valid1) {
            throw new IllegalArgumentException("This group is not an ancestor of the canvas provided.");
        }
        if (!valid2) {
            throw new RuntimeException("This method does not work if the tree path of the canvas provided contains objects other than VisualCanvasGroups.");
        }

        double sum = 0;
        DocumentNode child = vc;
        VisualCanvasGroup group = (VisualCanvasGroup) child.getParent();
        int i = group.getIndex(child);
        while (true) {
            for (int childIndex = 0; childIndex < i; childIndex++) {
                Object obj = group.getChildAt(childIndex);
                if (obj instanceof VisualCanvas) {
                    sum += ((VisualCanvas) obj).getDuration();
                } else {
                    sum += ((VisualCanvasGroup) obj).getDuration();
                }
            }
            if (group == this) {
                break;
            }
            child = group;
            group = (VisualCanvasGroup) group.getParent();
            if (group == null) {
                throw new NullPointerException("Either the validation for this method is implemented wrong, or this tree structure was changed by another thread while performing this operation.");
            }
            i = group.getIndex(child);
        }
        return sum;
    }

    /**
     * Uses the same checks and climb as the start-time methods, but counts canvases: an earlier
     * sibling canvas adds 1 and an earlier sibling group adds its canvas count. Example: this =
     * [A, G[B, C], D]; for C, G contributes 1 (B) and this contributes 1 (A), giving 2. For D, A
     * adds 1 and G adds 2, giving 3.
     */
    public int getIndexOfCanvas(VisualCanvas vc) {
        DocumentNode parent = vc.getParent();
        if (parent == null) {
            throw new IllegalArgumentException("This canvas does not belong to this group.  (It has no parent.)");
        }
        boolean valid1 = false;
        boolean valid2 = true;
        if (!(parent instanceof VisualCanvasGroup)) {
            valid2 = false;
        }
        if (parent == this) {
            valid1 = true;
        }

        while (parent != null) {
            parent = parent.getParent();
            if (parent == this) {
                valid1 = true;
            }
            if (!(parent instanceof VisualCanvasGroup)) {
                if (!valid1) {
                    valid2 = false;
                }
            }
        }

        if (!valid1) {
            throw new IllegalArgumentException("This group is not an ancestor of the canvas provided.");
        }
        if (!valid2) {
            throw new RuntimeException("This method does not work if the tree path of the canvas provided contains objects other than VisualCanvasGroups.");
        }

        int sum = 0;
        DocumentNode child = vc;
        VisualCanvasGroup group = (VisualCanvasGroup) child.getParent();
        int i = group.getIndex(child);
        while (true) {
            for (int childIndex = 0; childIndex < i; childIndex++) {
                Object obj = group.getChildAt(childIndex);
                if (obj instanceof VisualCanvas) {
                    sum += 1;
                } else {
                    sum += ((VisualCanvasGroup) obj).getCanvasCount();
                }
            }
            if (group == this) {
                break;
            }
            child = group;
            group = (VisualCanvasGroup) group.getParent();
            if (group == null) {
                throw new NullPointerException("Either the validation for this method is implemented wrong, or this tree structure was changed by another thread while performing this operation.");
            }
            i = group.getIndex(child);
        }
        return sum;
    }

    /**
     * Wraps around, so the last canvas is followed by the first.
     */
    public VisualCanvas getNextCanvas(VisualCanvas v) {
        int i = getIndexOfCanvas(v);
        if (i == -1) {
            throw new IllegalArgumentException("The Canvas wasnt a child of this group");
        }
        if (i == getCanvasCount() - 1) {
            return getCanvas(0);
        }
        return getCanvas(i + 1);
    }

    /**
     * Wraps around, so the first canvas is preceded by the last.
     */
    public VisualCanvas getPreviousCanvas(VisualCanvas v) {
        int i = getIndexOfCanvas(v);
        if (i == -1) {
            throw new IllegalArgumentException("The Canvas wasnt a child of this group");
        }
        if (i == 0) {
            return getCanvas(getCanvasCount() - 1);
        } else {
            return getCanvas(i - 1);
        }
    }

    /**
     * When the count is already cached and positive, the height comes from the last recomputation.
     */
    public int getHeight() {
        // refreshes cachedWidth and cachedHeight
        getCanvasCount();
        return cachedHeight;
    }

    /**
     * A negative duration means not yet computed. The canvas count is recomputed whenever it is
     * not positive. Width and height are refreshed only by getCanvasCount's pass.
     */
    transient float cachedDuration = -1;
    transient int cachedCanvasCount = -1;
    transient int cachedWidth = -1, cachedHeight = -1;

    /**
     * Width and height are left alone; they are recomputed on the next getCanvasCount, because the
     * count is now -1.
     */
    public void resetCachedValues() {
        cachedDuration = -1F;
        cachedCanvasCount = -1;
    }

    /**
     * The mutator overrides clear only this group's caches directly; ancestors' caches are cleared
     * by the listener from addVCGListDataListener when it is notified.
     */
    public void addAll(int index, Collection c) {
        super.addAll(index, c);
        resetCachedValues();
    }

    public void insert(DocumentNode child, int index) {
        super.insert(child, index);
        resetCachedValues();
    }

    public void removeAll() {
        super.removeAll();
        resetCachedValues();
    }

    protected void remove(DocumentNode node, int index) {
        super.remove(node, index);
        resetCachedValues();
    }

    public void removeAll(Collection c) {
        super.removeAll(c);
        resetCachedValues();
    }

    public void replaceAll(DocumentNode newChildren[], int newSize, DefaultTreeModel model) {
        super.replaceAll(newChildren, newSize, model);
        resetCachedValues();
    }

    /**
     * Sums the child durations once and caches the result; an empty group caches 0, which is then
     * treated as valid.
     */
    public float getDuration() {
        if (cachedDuration < 0) {
            float sum = 0;
            for (int i = 0; i < getChildCount(); i++) {
                sum += getDurationOfChild(i);
            }
            cachedDuration = sum;
        }
        return cachedDuration;
    }

    /**
     * Collects the distinct time scales of all canvases, then raises the last-pushed scale in
     * steps until it divides evenly by each of the others. The step is reset to the running value
     * before each new scale, so the result stays a multiple of the scales already handled.
     * Example: pushes of 600, 24, 30: start at 30, step up to 120 for 24, then to 600 for 600. No
     * canvases gives 1.
     */
    public int getPreferredTimeScale() {
        Stack scales = new Stack();
        for (int i = 0; i < getCanvasCount(); i++) {
            Integer scale = new Integer(getCanvas(i).getTimeScale());
            if (!scales.contains(scale)) {
                scales.add(scale);
            }
        }
        if (scales.size() == 0) {
            return 1;
        }
        Integer scale = (Integer) scales.pop();
        int timeScale = scale.intValue();
        int step = timeScale;

        // step up to a common multiple of all distinct time scales
        while (scales.size() > 0) {
            scale = (Integer) scales.pop();
            step = timeScale;
            while (timeScale % (scale.intValue()) != 0) {
                timeScale += step;
            }
        }

        return timeScale;
    }

    public int getWidth() {
        // refreshes cachedWidth and cachedHeight
        getCanvasCount();
        return cachedWidth;
    }

    /**
     * Returns null when the group holds no canvases.
     */
    public VisualCanvas getFirstCanvas() {
        return getCanvas(0);
    }

    public VisualCanvas getLastCanvas() {
        int i = getCanvasCount();
        if (i == 0)
            return null;
        return getCanvas(i - 1);
    }

    /**
     * Gives an empty array for an empty group, so callers that loop over it do nothing.
     */
    public VisualCanvas[] getCanvases() {
        VisualCanvas canvases[] = new VisualCanvas[getCanvasCount()];
        for (int i = 0; i < canvases.length; i++)
            canvases[i] = getCanvas(i);
        return canvases;
    }

    /**
     * Uses only the first canvas's bounds, and returns null when there are no canvases; getCenter
     * works the same way.
     */
    public Rectangle2D getBounds() {
        VisualCanvas firstCanvas = getCanvas(0);
        if (firstCanvas != null)
            return firstCanvas.getBounds();
        else
            return null;
    }

    public Point2D getCenter() {
        VisualCanvas firstCanvas = getCanvas(0);
        if (firstCanvas != null)
            return firstCanvas.getCenter();
        else
            return null;
    }

    /**
     * Paints only the first canvas and needs at least one, because a null first canvas is
     * dereferenced.
     */
    public void paint(Graphics g, boolean topleft) {
        VisualCanvas firstCanvas = getCanvas(0);
        firstCanvas.paint(g, topleft);
    }
}
