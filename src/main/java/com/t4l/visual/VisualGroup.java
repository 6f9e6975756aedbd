/*
 * Groups visual members into one container node, reading groups from XML (a StAX event stream or a
 * parsed tag tree), picking the most specific group subclass for the members, and placing the new
 * group in the parent canvas where the members sat; ungroup reverses this. createGroup classifies
 * the members, and group() computes the insertion index and inserts the result. Painting of
 * children goes through an offscreen ARGB image held in the field cache. Its placement is kept in
 * transient values under the CACHED_* keys, and translateMember shifts those values so a moved
 * group can reuse the image. Button and clip-art status are stored as values and change outline
 * handling, tree behavior, locking and filtering.
 */
package com.t4l.visual;

import com.t4l.Application;
import com.t4l.UserCancelledException;
import com.t4l.action.LockedException;
import com.t4l.awt.CanTransform;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasStroke;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.StyledStroke;
import com.t4l.awt.WaveStroke;
import com.t4l.doc.DocumentEditor;
import com.t4l.error.ErrorManager;
import com.t4l.geom.RectangularTransform;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.looks.Look;
import com.t4l.raster.looks.LookRenderingInfo;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.action.GroupAction;
import com.t4l.visual.effects.ManagedObjectAnimation;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class VisualGroup extends AbstractVisualGroup implements Serializable{

	static final long serialVersionUID = -1818860572616907886L;
	/**
	 * Value key holding a Boolean; isButton treats a missing value as false, and setValue reruns
	 * proofButton when this key is set successfully.
	 */
	public static final String IS_BUTTON = "button";
	/**
	 * Per-child value key; trimProperties removes it from a child when it holds Boolean.FALSE.
	 */
	private static final String WAS_SHADOW_ACTIVE = "was shadow active";

    /**
     * These static helpers accept any tree node and return false for anything that is not a
     * VisualGroup, so callers can test nodes without casting first.
     */
    public static boolean isButtonOrClipArt(DocumentNode node) {
        if (!(node instanceof VisualGroup)) {
            return false;
        }
        VisualGroup g = (VisualGroup) node;
        return g.isButton() || g.isClipArt();
    }

    public static boolean isButton(DocumentNode node) {
        if (!(node instanceof VisualGroup)) {
            return false;
        }
        VisualGroup g = (VisualGroup) node;
        return g.isButton();
    }
    public static boolean isClipArt(DocumentNode node)
    {
    	if (!(node instanceof VisualGroup))
    	{
    		return false;
    	}
    	VisualGroup g = (VisualGroup) node;
    	return g.isClipArt();
    }

	/**
	 * Builds a group from a StAX reader positioned at the group's start element. If that element's
	 * type attribute is "group", it reads the optional id (via Long.decode, so decimal, hex and
	 * octal forms parse) and the group's keys into properties. It then consumes events, creating
	 * one VisualMember per "child" start element, until a "child" end element. Finally it groups
	 * the members, reapplies the properties, restores the id and checks for cancellation before
	 * returning the group.
	 */
	public static AbstractVisualGroup read(StaxDocumentReader docReader, Hashtable resources, final TaskDescription td) {
        XMLEvent event = null;
        Long ID = null;
        Hashtable properties = new Hashtable();
        event = docReader.currentEvent();

        if (event.isStartElement()) {
            String type = XMLUtils.getAttribute(event, "type", null);
            if (type != null && type.equals("group")) {
                String cid = XMLUtils.getAttribute(event, "id", null);

                if (cid != null) {
                    ID = Long.decode(cid);
                }
                DocumentNode.loadKeys(docReader, resources, properties);
            }
        }
        // Members are collected in document order, and this order becomes the child order of the
        // new group.
        Vector kiddos = new Vector();
        try {
            event = null;
            // The loop stops at the first "child" end element it sees itself; events consumed
            // inside createVisualMember for a member are not seen here.
            while (docReader.hasNext()) {

                // read children
                event = docReader.nextEvent();
                if (event.isStartElement()) {
                    StartElement se = event.asStartElement();
                    if (se.getName().getLocalPart().equals("child")) {
                        VisualMember m = VisualMember.createVisualMember(docReader, resources, null);
                        kiddos.add(m);
                        // Image members have their cached preview resampled as soon as they are
                        // read.
                        if (m instanceof VisualImage) {
                            ((VisualImage) m).resampleCachedPreview(true);
                        }
                    }
                }
                else if (event.isEndElement()) {
                    EndElement se = event.asEndElement();
                    if (se.getName().getLocalPart().equals("child")) {
                        break;
                    }
                }
            }
        } catch (XMLStreamException e) {
            // On a stream error the trace is printed and reading stops, but the members read so
            // far are still grouped.
            e.printStackTrace();
        }

        Object[] vc = kiddos.toArray(new Object[kiddos.size()]);
        // group() chooses the concrete subclass from the members and, if they already have a
        // parent, inserts the group there.
        AbstractVisualGroup g = group(vc, docReader, properties, resources);
        // Each loaded property is set again with setValue(key, value, true); a failure for one key
        // is swallowed, so the remaining keys are still applied.
        Enumeration keys = properties.keys();
        while (keys.hasMoreElements()) {

            try {
                String key = (String) keys.nextElement();
                Object value = properties.get(key);
                g.setValue(key, value, true);
            } catch (Exception e) {
            }

        }
        // The saved id is restored only on VisualGroup instances, and the resulting id is also
        // kept as the transient value "original id".
        if (ID != null) {
            if (g instanceof VisualGroup) {
                ((VisualGroup) g).setID(ID);
                g.setTransientValue("original id", new Long(g.getID()));
            }
        }
        // Cancellation is checked once, after the whole group is built; a finished task aborts the
        // load with UserCancelledException.
        if (td!=null){
			td.checkCancellation();
		    if(td.isFinished())throw new UserCancelledException();

		}
        // A group loaded as a button has its outline recalculated through proofButton.
        if (g instanceof VisualGroup && ((VisualGroup) g).isButton()) {
            ((VisualGroup) g).proofButton();
        }
		return g;
	}

	/**
	 * Builds the same kind of group from an already parsed XMLTag. Each subtag named "child", in
	 * any letter case, becomes a member, and the task is checked for cancellation before each
	 * subtag and again after grouping. The tag itself is handed to group() and from there to the
	 * chosen constructor, rather than being read for keys and an id here.
	 */
	public static AbstractVisualGroup read(XMLTag tag, Hashtable resources, final TaskDescription td) {
		Vector v = new Vector();
		for (int i = 0; i < tag.getTagCount(); i++) {
		    if (td!=null){
			  td.checkCancellation();
			  if(td.isFinished())throw new UserCancelledException();
		    }
			XMLTag t = tag.getTag(i);

			if (t.getName().toLowerCase().equals("child")) {
				VisualMember m = VisualMember.createVisualMember(t,
						resources,td);
				v.add(m);
				if (m instanceof VisualImage) {
					((VisualImage) m).resampleCachedPreview(true);
				}
			}
		}
		Object[] children = v.toArray(new Object[v.size()]);
		AbstractVisualGroup g = group(children, tag,resources);
		if (td!=null){
			td.checkCancellation();
		    if(td.isFinished())throw new UserCancelledException();
		}
		if (g instanceof VisualGroup && ((VisualGroup) g).isButton()) {
            ((VisualGroup) g).proofButton();
        }
		return g;
	}

    /**
     * Only buttons get their outline recalculated. This runs after loading and after each
     * successful set of IS_BUTTON.
     */
    private  void proofButton() {

        if (isButton()) {
            recalculateOutline();
        }
    }

	/**
	 * The read methods check the type attribute against this same "group" string.
	 */
	public String getXMLObjectType() {
		return "group";
	}

	/**
	 * Editor-driven grouping runs as a GroupAction performed by the editor's action manager. A
	 * LockedException is only printed.
	 */
	public static void group(DocumentEditor docEditor, Object[] obj, boolean asButton) {
		try {
			GroupAction action = new GroupAction(docEditor.getActionManager().newActionContext(),
					obj,asButton);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}

    /**
     * Dissolves the group. It removes the group from its parent and reinserts each child at the
     * group's old index, in order. Where the group's default-look effect and image filter are in
     * use, it copies them onto all three mouse states of each child. It then hands over the
     * group's animation or switches off the child's. A locked group returns an empty array and
     * stays as it is. The returned array lists the former children in order.
     */
    public VisualMember[] ungroup() {
    	if (isLocked()){
    		return new VisualMember[]{};
    	}
        DocumentNode c = getParent();
        VisualMember[] m = new VisualMember[getChildCount()];
        // i stays -1 without a parent. c is also cleared when the parent does not report this
        // group as a child, so that no reinsertion is attempted.
        int i = -1;
        if (c != null) {
            i = c.getIndex(this);
            c.remove(this);
        }
        if (i == -1) {
            c = null;
        }
        // The group's effect and filter count as used or not according to a LookRenderingInfo over
        // the group's untransformed bounds.
        Look myLook =getLook(MouseState.DEFAULT);
        LookRenderingInfo info = new LookRenderingInfo(getUntransformedBounds());
        for (int childIndex = 0; childIndex < getChildCount(); childIndex++) {
            if (c != null) {
                ((VisualCanvas) c).insert(getChildAt(childIndex), i + childIndex,false);
            }
            m[childIndex] = (VisualMember) getChildAt(childIndex);
            if (myLook.getEffect().isUsed(info)){
            	m[childIndex].getLook(MouseState.DEFAULT).getEffect().assign(myLook.getEffect());
            	m[childIndex].getLook(MouseState.ROLLOVER).getEffect().assign(myLook.getEffect());
                m[childIndex].getLook(MouseState.PRESSED).getEffect().assign(myLook.getEffect());
            }
            if (myLook.getImageFilter().isUsed(info)){
            	m[childIndex].getLook(MouseState.DEFAULT).getImageFilter().assign(myLook.getImageFilter());
            	m[childIndex].getLook(MouseState.ROLLOVER).getImageFilter().assign(myLook.getImageFilter());
                m[childIndex].getLook(MouseState.PRESSED).getImageFilter().assign(myLook.getImageFilter());
            }
            // A child inherits the group's animation only if it is active; otherwise the child's
            // own animation is switched off.
            if (isObjectAnimationActive()){
            	m[childIndex].setObjectAnimation(getObjectAnimation());
            }else{
            	m[childIndex].setObjectAnimationActive(false);
            }
        }
        // All remaining children are then detached from the group.
        while (getChildCount() > 0) {
            remove(0);
        }
        return m;
    }

    /**
     * Object animation is refused for buttons. Otherwise it is allowed for clip art, or for groups
     * whose whole subtree is images and shapes.
     */
    public boolean isObjectAnimationSupported() {
        if (isButton()) {
            return false;
        }

        return containsOnlyImagesAndShapes(this) || isClipArt();
    }

    /**
     * Recurses into nested groups. An empty group passes, and every child is cast to VisualMember.
     */
    private static boolean containsOnlyImagesAndShapes(VisualGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
          VisualMember  child = (VisualMember)group.getChildAt(i);
            if (child instanceof VisualGroup) {
                boolean ok = containsOnlyImagesAndShapes((VisualGroup) child);
                if (!ok) {
                    return false;
                }
            } else {
                boolean isImage = (child instanceof VisualImage);
                boolean isShape = (child instanceof VisualShape);
                if (!isImage && !isShape) {
                    return false;
                }
            }
        }
        return  true;
    }

	/**
	 * Chooses the concrete group class for a set of members. A scroll pane is judged by its first
	 * child in every test except the transformable one. Clip-art shape groups rule out the shape
	 * and fillable kinds. The priority is netcast, shape group, text group, fillable group (which
	 * also needs every member transformable), transformable group, then a plain VisualGroup. An
	 * empty array leaves every flag true and yields a VisualShapeGroup.
	 */
	public static AbstractVisualGroup createGroup(Object[] obj, XMLTag tag, Hashtable resources) {
		boolean allMembersAreShapes = true;
		boolean allMembersAreText = true;
		boolean allMembersAreFillable = true;
		boolean allMembersAreTransformable = true;
		boolean isNetcast = false;
		for (int i = 0; i < obj.length; i++) {
			Object o = obj[i];
			// This test runs before the scroll-pane swap, so CanTransform is checked on the pane,
			// not on its content.
			if (!(o instanceof CanTransform)){
				allMembersAreTransformable = false;
			}
			if (o instanceof VisualScrollPane){
				o = ((VisualScrollPane)o).getChildAt(0);
			}
			if (!(o instanceof VisualShape) && !(o instanceof VisualShapeGroup)) {
				allMembersAreShapes = false;
			}
			if (!(o instanceof VisualTextBox) && !(o instanceof VisualTextGroup)) {
				allMembersAreText = false;
			}
			if (!(o instanceof Fillable) && !(o instanceof VisualFillableGroup)) {
				   allMembersAreFillable = false;
			}
			if (o instanceof VisualShapeGroup && ((VisualShapeGroup)o).isClipArt()) {
				   allMembersAreShapes = false;
				   allMembersAreFillable = false;
			}
			// A netcast channel decides the class at once, so the break that skips the later
			// members does not change the result.
			if (o instanceof VisualNetcastChannel) {
				isNetcast = true;
				break;
			}
		}
		AbstractVisualGroup newGroup;
		if (isNetcast) {
			newGroup = new VisualNetcast(obj, tag, resources);
		} else if (allMembersAreShapes) {
			newGroup = new VisualShapeGroup(obj, tag, resources);
		} else if (allMembersAreText) {
			newGroup = new VisualTextGroup(obj, tag, resources);
		} else if (allMembersAreFillable && allMembersAreTransformable){
			newGroup = new VisualFillableGroup(obj, tag, resources);
		} else if (allMembersAreTransformable){
			newGroup = new VisualTransformableGroup(obj, tag, resources);
		} else {
			newGroup = new VisualGroup(obj, tag, resources);
		}
		return newGroup;
	}

	/**
	 * A convenience form with no tag, reader, properties or resources; it resolves to the StAX
	 * variant with nulls.
	 */
	public static AbstractVisualGroup createGroup(Object[] obj) {
		return createGroup(obj, null,null, null);
	}

    /**
     * Uses the same member classification as the XMLTag variant, but passes the reader and the
     * already read group properties to the chosen constructor.
     */
    public static AbstractVisualGroup createGroup(Object[] obj, StaxDocumentReader docReader, Hashtable groupProperties, Hashtable resources) {

        boolean allMembersAreShapes = true;
        boolean allMembersAreText = true;
        boolean allMembersAreFillable = true;
        boolean allMembersAreTransformable = true;
        boolean isNetcast = false;
        for (int i = 0; i < obj.length; i++) {

            Object o = obj[i];

            if (!(o instanceof CanTransform)) {
                allMembersAreTransformable = false;
            }
            if (o instanceof VisualScrollPane) {
                o = ((VisualScrollPane) o).getChildAt(0);
            }
            if (!(o instanceof VisualShape) && !(o instanceof VisualShapeGroup)) {
                allMembersAreShapes = false;
            }
            if (!(o instanceof VisualTextBox) && !(o instanceof VisualTextGroup)) {
                allMembersAreText = false;
            }
            if (!(o instanceof Fillable) && !(o instanceof VisualFillableGroup)) {
                allMembersAreFillable = false;
            }
            if (o instanceof VisualShapeGroup && ((VisualShapeGroup) o).isClipArt()) {
                allMembersAreShapes = false;
                allMembersAreFillable = false;
            }
            if (o instanceof VisualNetcastChannel) {
                isNetcast = true;
                break;
            }

        }
        AbstractVisualGroup newGroup;
        if (isNetcast) {
            newGroup = new VisualNetcast(obj, docReader, groupProperties, resources);
        } else if (allMembersAreShapes) {
            newGroup = new VisualShapeGroup(obj, docReader, groupProperties, resources);
        } else if (allMembersAreText) {
            newGroup = new VisualTextGroup(obj, docReader, groupProperties, resources);
        } else if (allMembersAreFillable && allMembersAreTransformable) {
            newGroup = new VisualFillableGroup(obj, docReader, groupProperties, resources);
        } else if (allMembersAreTransformable) {
            newGroup = new VisualTransformableGroup(obj, docReader, groupProperties, resources);
        } else {
            newGroup = new VisualGroup(obj, docReader, groupProperties, resources);
        }
        return newGroup;
    }
	/**
	 * Groups members outside any document read, delegating with a null reader, properties and
	 * resources.
	 */
	public static AbstractVisualGroup group(Object[] object) {
		return group(object, null,null, null);
	}
    /**
     * Creates the group and, when a parent is found, inserts it there. The parent is taken from
     * the last VisualMember in the array, even if that member has none, and it must be a
     * VisualCanvas for the cast. The index is highestIndex - memberCounter + 1: members at 4, 5
     * and 6 give 6 - 3 + 1 = 4. Nulls and entries that are not members are not counted.
     */
    public static AbstractVisualGroup group(Object[] obj, StaxDocumentReader docReader, Hashtable groupProperties, Hashtable resources) {
        DocumentNode parent = null;
        int highestIndex = -1;
        int memberCounter = 0;
        for (int i = 0; i < obj.length; i++) {
            if (obj[i] != null && obj[i] instanceof VisualMember) {
				parent = ((VisualMember) obj[i]).getParent();
				memberCounter++;
				if (parent != null) {
					final int index = parent.getIndex((VisualMember) obj[i]);
					highestIndex = Math.max(highestIndex, index);
				}
			}
        }
		AbstractVisualGroup newGroup = createGroup(obj, docReader, groupProperties, resources);
		if (parent != null) {
			((VisualCanvas) parent).insert(newGroup, highestIndex
					- memberCounter+1, false);
		}
		return newGroup;
    }

    /**
     * The XMLTag counterpart of the method above, using the same parent and index rule.
     */
    public static AbstractVisualGroup group(Object[] obj, XMLTag tag, Hashtable resources) {
        DocumentNode parent = null;
        int highestIndex = -1;
        int memberCounter = 0;
        for (int i = 0; i < obj.length; i++) {
            if (obj[i] != null && obj[i] instanceof VisualMember) {
                parent = ((VisualMember) obj[i]).getParent();
                memberCounter++;
                if (parent != null) {
                    int index = parent.getIndex((VisualMember) obj[i]);
                    highestIndex = Math.max(highestIndex, index);
                }
            }
        }
        AbstractVisualGroup newGroup = createGroup(obj, tag, resources);
        if (parent != null) {
            ((VisualCanvas) parent).insert(newGroup, highestIndex - memberCounter+1, false);
        }
        return newGroup;
    }

	/**
	 * After the superclass builds the group from the members, any cached image is released and the
	 * clip-art status is derived from the stored values.
	 */
	protected VisualGroup(Object[] obj, XMLTag tag, Hashtable resources) {
		super(obj, tag, resources);
		clearCachedImage();
		validateClipArt();
	}

	/**
	 * An explicit legacy "ungroupable" value decides the status on its own: the string "true"
	 * makes the group not clip art, and any other value makes it clip art. Without that value, a
	 * group whose "creator" value does not contain the running application's name becomes clip
	 * art. A missing creator leaves the flag unchanged.
	 */
	private void validateClipArt() {
		Object ungroupable = getValue(UNGROUPABLE);
		if (ungroupable != null){
			setClipArt(!ungroupable.toString().equals("true"));
			return;
		}
		Object creator = getValue("creator");
		String appName = Application.getApplicationName();
		if (creator != null && creator.toString().indexOf(appName)==-1){
			setClipArt(true);
		}
	}

    protected VisualGroup(Object[] obj, StaxDocumentReader docReader, Hashtable groupProperties, Hashtable resources) {
        super(obj, docReader, groupProperties, resources);
        clearCachedImage();
        validateClipArt();
    }

	/**
	 * Plain groups include empty links; clip art and buttons do not.
	 */
	protected boolean includeEmptyLinks() {
        if (!isClipArt() && !isButton()){
			return true;
		}

		return false;
	}

	/**
	 * Locks or unlocks the group itself and then every descendant, walking the tree depth first.
	 */
	public void setLocked(boolean b){
		super.setLocked(b);
		setLocked(this,b);
	}

	/**
	 * The root is skipped because super.setLocked has already handled it. Every descendant is cast
	 * to VisualComponent.
	 */
	private void setLocked(VisualComponent n, boolean b) {
		if (n!=this){
			n.setLocked(b);
		}
		for(int i=0;i<n.getChildCount();i++){
			VisualComponent t=(VisualComponent)n.getChildAt(i);
			setLocked(t,b);
		}

	}

	/**
	 * Setting an animation on the group switches off animation on each direct child, leaving the
	 * animation to the group.
	 */
	public void setObjectAnimation(ManagedObjectAnimation e){
		super.setObjectAnimation(e);
		for(int i=0;i<this.getChildCount();i++){

			VisualMember t=	(VisualMember)getChildAt(i);
			t.setObjectAnimationActive(false);
		}
	}

	/**
	 * Direct children are switched off whatever value is passed, including false.
	 */
	public void setObjectAnimationActive(boolean active){
		super.setObjectAnimationActive(active);
		for(int i=0;i<this.getChildCount();i++){

			VisualMember t=	(VisualMember)getChildAt(i);
			t.setObjectAnimationActive(false);
		}
	}


	/**
	 * Copy constructor; assign copies from c and also drops any cached image.
	 */
	protected VisualGroup(VisualGroup c) {
		assign(c);
	}

	protected VisualGroup() {
	}

    /**
     * For a text bubble the name belongs to its text box. If no text box is found, or for any
     * other group, the superclass name is used.
     */
    public String getName() {
        if (VisualMemberUtils.isTextBubble(this)) {
            VisualMember m = VisualMemberUtils.getTextBox(this);
            if (m != null) {
                return m.getName();
            }
        }
        return super.getName();
    }

    /**
     * Mirrors getName: a text bubble renames its text box, and the superclass handles everything
     * else.
     */
    public boolean setName(String s) {
        if (VisualMemberUtils.isTextBubble(this)) {
            VisualMember m = VisualMemberUtils.getTextBox(this);
            if (m != null) {
                return m.setName(s);
            }
        }
        return super.setName(s);
    }

	protected void translateFill(double dx, double dy) {
		// empty method for VisualGroups
	}

	protected void translateStroke(double dx, double dy) {
		// empty method for VisualGroups
	}

	/**
	 * Every assign drops the cached image, since that image was rendered from the previous
	 * contents.
	 */
	public void assign(Object c){
		super.assign(c);
		clearCachedImage();
	}

    /**
     * Under the cache lock, returns the image to the ImageUtilities pool and clears the stored
     * path value. The early null check avoids taking the lock when there is nothing to release.
     */
    public void clearCachedImage() {
        if (cache == null) {
            return;
        }

        synchronized (getCacheLock()) {
            ImageUtilities.checkinImage(cache);
            setTransientValue(CACHE_IMAGE_PATH, null);
            cache = null;
        }
    }

	/**
	 * Only VisualMember nodes are accepted as children, and the VisualMember casts throughout this
	 * class rely on that.
	 */
	public boolean canAcceptChild(DocumentNode node) {
		return node instanceof VisualMember;
	}

	/**
	 * Transient value key under which save stores the cached image's location; uncache and
	 * isCached look for it.
	 */
	private static String CACHE_IMAGE_PATH = "cached image file path";
	/**
	 * Offscreen render of the children used by paintMemberChildren. It is transient, so it is not
	 * serialized, and clearCachedImage and painting guard it with getCacheLock.
	 */
	transient BufferedImage cache;

	 /**
	  * Writes the image through cache(image, key) only when an image exists and the group is
	  * dirty.
	  */
	 public synchronized void save() {
	        if (cache != null && isDirty()) {
	            cache(cache, CACHE_IMAGE_PATH);
	        }
	    }

	    /**
	     * Saves the image, returns it to the pool and drops the reference before the superclass
	     * caches the rest; uncache brings the image back.
	     */
	    public synchronized void cache() {
	        save();
	        ImageUtilities.checkinImage(cache);
	        cache = null;
	        super.cache();
	    }

	    /**
	     * Reloads the image from the location recorded by save when it has been dropped. A load
	     * failure is logged and rethrown as a RuntimeException that carries only the message.
	     */
	    public void uncache() {
	        if (cache == null && getTransientValue(CACHE_IMAGE_PATH) != null) {
	            try {
	                cache = uncache(null, CACHE_IMAGE_PATH);
	            } catch (Exception e) {
	                ErrorManager.println(e);
	                throw new RuntimeException(e.getLocalizedMessage());
	            }
	        }
	        super.uncache();
	    }
	    /**
	     * Reports cached when the image has been dropped but its stored path remains, even if the
	     * superclass says otherwise.
	     */
	    public boolean isCached() {
	        boolean b = super.isCached();
	        if (cache == null && getTransientValue(CACHE_IMAGE_PATH) != null) {
	            return true;
	        }
	        return b;
	    }
	  /**
	   * A missing IS_BUTTON value means not a button; the stored value is cast to Boolean.
	   */
	  public boolean isButton(){
	    	Boolean b = (Boolean)getValue(IS_BUTTON);
	    	if (b==null)return false;
	    	return b.booleanValue();
	    }

	 /**
	  * Goes through setValue(String, Object), which runs proofButton on success.
	  */
	 public void setButton(boolean newValue) {
	        setValue(IS_BUTTON, Boolean.valueOf(newValue));
	    }

	/**
	 * Does nothing when locked. Otherwise it moves the group, shifts the remembered clip rectangle
	 * in place and adds the move to the accumulated image offsets. paintMemberChildren uses these
	 * offsets to draw the old image at the new position without rerendering: moves of (5, 0) and
	 * then (3, 2) leave dx 8 and dy 2 until the next render clears them.
	 */
	public synchronized void translateMember(double dx, double dy) {
		if (isLocked()){
			return;
		}
		super.translateMember(dx, dy);
		Rectangle2D r = (Rectangle2D)getTransientValue(CACHED_UNTRANSFORMED_CLIPPING);
		if (r != null) {
			r.setFrame(r.getX() + dx, r.getY() + dy, r.getWidth(), r.getHeight());
		}
		Double d = (Double) getTransientValue(CACHED_IMAGE_DX);
		if (d != null) {
			d = new Double(d.doubleValue()+dx);
        } else {
			d = new Double(dx);
        }
		setTransientValue(CACHED_IMAGE_DX, d, true);
		d = (Double) getTransientValue(CACHED_IMAGE_DY);
		if (d != null) {
			d = new Double(d.doubleValue()+dy);
        } else {
			d = new Double(dy);
        }
		setTransientValue(CACHED_IMAGE_DY, d, true);
	}

	/**
	 * Buttons are never paint-cacheable; any other group is cacheable only if every member child
	 * is.
	 */
	public boolean isPaintCacheable(boolean previewMode){
	    if (isButton()){
	        return false;
        }
		 for (int i = 0; i < getChildCount(); i++) {
	            DocumentNode node = getChildAt(i);
	            if ((node instanceof VisualMember) && !((VisualMember) node).isPaintCacheable(previewMode)) {
	                return false;
	            }
	        }
	    return true;
	}
	/**
	 * Draws nothing itself; the children are drawn by paintMemberChildren, through the cache.
	 */
	public void paintMember(float frame,Graphics2D g){
		//paint cache (see paintMemberChildren)
	}

	/**
	 * Shared identity transform used to reset Graphics objects so that drawing happens in device
	 * space.
	 */
	private static AffineTransform identityTransform = new AffineTransform();

    /**
     * Transient value keys describing the last render: the untransformed clip it covered, the
     * device rectangle it was drawn to, the Graphics transform in force at the time, and the
     * offsets added since by translateMember.
     */
    private static final String CACHED_UNTRANSFORMED_CLIPPING = "cached untransformed clipping";
    private static final String CACHED_IMAGE_DEST = "cached image clipping";
    private static final String CACHED_IMAGE_TRANSFORM = "cached image transform";
    private static final String CACHED_IMAGE_DY = "cached image dy";
    private static final String CACHED_IMAGE_DX = "cached image dx";
    /**
     * When true, cache decisions are traced to the console.
     */
    private static boolean debug = false;
    /**
     * Image used only by paintMemberChildren_new, sized to the group's bounds.
     */
    transient BufferedImage groupCache;

    /**
     * A simpler caching path. It renders the children at quality into an image the size of
     * getBounds whenever the group is dirty, and otherwise draws the existing image. Detailed
     * painting is used directly when quality resolution is requested, unless this is a
     * semi-transparent child of another group, and also when the group is not cacheable.
     */
    protected synchronized void paintMemberChildren_new(float frame,Graphics g, boolean previewMode) {
        Graphics2D g2 = (Graphics2D) g.create();
        Object v = g2.getRenderingHint(KEY_RESOLUTION);
        Object vp = g2.getRenderingHint(KEY_PLAYBACK_MODE);
        Object tn = g2.getRenderingHint(KEY_THUMBNAIL_RENDER);

        boolean isThumbnail = tn != null && tn == VALUE_THUMBNAIL_RENDER_TRUE;
        // True for a child of another VisualGroup with alpha below 0.99; such a group keeps using
        // the cache even at quality resolution.
        boolean isvgm = getParent() instanceof VisualGroup && getAlpha() < 0.99;
        if ((v != null && v.equals(VALUE_RESOLUTION_QUALITY)) && !isvgm || !isPaintCacheable(previewMode)) {
            if (debug) System.out.println("PAINTING (" + getUniqueID() + ") " + "with detail");
            super.paintMemberChildren(frame,g, previewMode);
            return;
        }
        Rectangle2D bounds = getBounds();
        // A dirty group returns its old image and checks out a new one from the current bounds, so
        // size changes are picked up.
        if (isDirty() && groupCache != null) {
            ImageUtilities.checkinImage(groupCache);
            groupCache = null;
        }
        if (groupCache == null) {
            groupCache = ImageUtilities.checkoutImage((int) bounds.getWidth(), (int) bounds.getHeight());
        }
        if (isDirty()) {
            Graphics2D g3 = groupCache.createGraphics();
            // Clearing with AlphaComposite.Clear wipes every pixel to transparent before SrcOver
            // painting resumes.
            g3.setComposite(AlphaComposite.Clear);
            g3.fillRect(0, 0, groupCache.getWidth(), groupCache.getHeight());
            g3.setComposite(AlphaComposite.SrcOver);
            g3.setRenderingHints(qualityHints);
            g3.setRenderingHint(KEY_INCLUDE_CONTROLS, VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE);
            g3.setRenderingHint(KEY_RESOLUTION, VALUE_RESOLUTION_QUALITY);
            super.paintMemberChildren(frame,g3, previewMode);
            g3.dispose();
        }
        g2.translate(-bounds.getX(), -bounds.getY());
        drawImage(g2, groupCache, getBounds(), null);
        g2.dispose();
    }

	/**
	 * The main painting path. Members are painted directly when quality resolution is requested
	 * (except for a semi-transparent group inside another group) or when they are not cacheable.
	 * Otherwise the children are rendered into cache in device space and the image is drawn on
	 * later paints. A rerender is triggered by a dirty group, a clip outside the last covered
	 * area, an identity last transform, a changed absolute x or y scale, or an image that is too
	 * small or much too large.
	 */
	protected void paintMemberChildren(float frame,Graphics g, boolean previewMode) {
	    synchronized (getCacheLock()) {
            Graphics2D g2 = (Graphics2D) g;
            Object v = g2.getRenderingHint(KEY_RESOLUTION);
            Object vp = g2.getRenderingHint(KEY_PLAYBACK_MODE);
            Object tn = g2.getRenderingHint(KEY_THUMBNAIL_RENDER);
            boolean dirty = isDirty();

            boolean isThumbnail = tn != null && tn == VALUE_THUMBNAIL_RENDER_TRUE;
            boolean isvgm = getParent() instanceof VisualGroup && getAlpha() < 0.99;
            if ((v != null && v.equals(VALUE_RESOLUTION_QUALITY)) && !isvgm || !isPaintCacheable(previewMode)) {
                if (debug) System.out.println("PAINTING " + this + " (" + getUniqueID() + ") " + "with detail");
                super.paintMemberChildren(frame,g, previewMode);
                return;
            }
            // The rest of the method works on a copy, so the caller's transform and clip stay
            // unchanged.
            g2 = (Graphics2D) g.create();
            // set dirty flag if clipping changes significantly
            Rectangle2D untransformedBounds = getUntransformedBounds();
            // The clip is read in the caller's current user space, the same space as the
            // untransformed bounds.
            Shape s = g2.getClip();
            Rectangle2D untransformedClippedBounds = untransformedBounds;
            if (s != null) {
                Rectangle2D untransformedClipping = g2.getClip().getBounds2D();
                untransformedClippedBounds = untransformedBounds.createIntersection(untransformedClipping); // this is the portion of the untransformed canvas of the group that is actually getting clipped
            }
            Rectangle2D lastUntransformedClippedBounds = (Rectangle2D) getTransientValue(CACHED_UNTRANSFORMED_CLIPPING);
            boolean overlap = false;
            if (lastUntransformedClippedBounds != null) {
                // The stored area is widened by 0.01 on each side so that tiny differences do not
                // force a rerender; a stored (0, 0, 100, 50) accepts clips inside (-0.01, -0.01,
                // 100.02, 50.02).
                Rectangle2D r = new Rectangle2D.Double(lastUntransformedClippedBounds.getX() - 0.01, lastUntransformedClippedBounds.getY() - 0.01, lastUntransformedClippedBounds.getWidth() + 0.02, lastUntransformedClippedBounds.getHeight() + 0.02);
                if (r.contains(untransformedClippedBounds)) {
                    overlap = true;
                }
            }
            // A clip outside the old area forces a rerender and becomes the new stored area.
            if (!overlap) {
                dirty = true;
                if (lastUntransformedClippedBounds != null) {
                    if (debug) System.out.println("\t" + lastUntransformedClippedBounds.contains(untransformedClippedBounds) + " " + untransformedClippedBounds + " " + lastUntransformedClippedBounds);
                }
                setTransientValue(CACHED_UNTRANSFORMED_CLIPPING, untransformedClippedBounds, true);
            }

            // calculate clipping bounds for the group
            AffineTransform transform = g2.getTransform();
            // From here on the work is in device space; the outline is mapped through the saved
            // transform and rounded out to whole pixels.
            g2.setTransform(identityTransform);
            Rectangle bounds = MiscAWT.getBounds(getUntransformedOutline(), transform, null).getBounds(); // get bounds of untransformed outline
            Rectangle graphicsClipping = g2.getClipBounds();
            Rectangle clippedBounds = bounds;
            if (graphicsClipping != null) {
                clippedBounds = bounds.intersection(clippedBounds);
            }
            int w = 0;
            // m2 is the group's larger scale factor. Together with each member's scale, it turns
            // stroke sizes into pixels.
            float m2 = (float) Math.max(getTransform().getScaleX(), getTransform().getScaleY());

            // widen the area by the largest stroke of the members
            for (int i = 0; i < getChildCount(); i++) {
                VisualMember m = (VisualMember) getChildAt(i);
                int w2 = 0;
                if (m instanceof HasStroke) {
                    HasStroke h = (HasStroke) m;
                    if (h.isStrokeActive()) {
                        Stroke stroke = h.getStroke();
                        if (stroke instanceof BasicStroke) {
                            // For a BasicStroke the reach is the larger of width + 1 and miter
                            // limit + 1, truncated; a width of 3.5 with a miter limit of 10 gives
                            // max(4, 11) = 11.
                            w2 = (int) (((BasicStroke) stroke).getLineWidth() + 1);
                            w2 = Math.max(w2, (int) (((BasicStroke) stroke).getMiterLimit() + 1));

                        } else if (stroke instanceof WaveStroke) {
                            // A wave stroke adds its amplitude to its width: a width of 2 and an
                            // amplitude of 4 give 3 + 5 = 8.
                            w2 = (int) (((WaveStroke) stroke).getLineWidth() + 1);
                            w2 += (int) (((WaveStroke) stroke).getWaveAmplitude() + 1);

                        } else if (stroke instanceof StyledStroke) {
                            w2 = (int) (((StyledStroke) stroke).width + 1);

                        } else {
                            w2 = 0;
                        }
                        AffineTransform t = m.getTransform();
                        // w keeps the largest scaled reach found across all members.
                        w = Math.max(w, (int) (w2 * m2 * Math.max(t.getScaleX(), t.getScaleY() + 1.0)));
                    }
                }
            }
            // Half the reach, rounded up, pads each side: a w of 11 becomes 6, which grows the
            // width and the height by 12.
            if (w != 0) {
                w = (w + 1) / 2;
                clippedBounds.x -= w;
                clippedBounds.y -= w;
                clippedBounds.width += 2 * w;
                clippedBounds.height += 2 * w;
            }

            if (debug) {
                if (cache == null) System.out.println("PAINTING " + this + " (" + getUniqueID() + ")" + "--------- " + transform);
                else
                    System.out.println("PAINTING " + this + " (" + getUniqueID() + ")" + "--------- " + transform + " " + cache.getWidth() + " " + cache.getHeight());
            }
            // An identity transform stored by the last render always triggers a rerender.
            AffineTransform lastTransform = (AffineTransform) getTransientValue(CACHED_IMAGE_TRANSFORM);
            if (lastTransform != null && lastTransform.isIdentity()) {
                dirty = true;
            }
            // Only the absolute values of getMatrix entries 0 and 3, the x and y scale, are
            // compared, so a change in translation alone keeps the image.
            if (!dirty && cache != null) {
                double[] d1 = new double[6];
                double[] d2 = new double[6];
                lastTransform.getMatrix(d1);
                transform.getMatrix(d2);
                if (Math.abs(d1[0]) != Math.abs(d2[0]) || Math.abs(d1[3]) != Math.abs(d2[3])) {
                    dirty = true;
                }
            }
            // The image is rerendered if the needed area is wider or taller than it, or covers
            // under 60% of its area; for example, a 200x100 image (20000) is replaced when only
            // 100x100 (10000) is needed.
            if (cache != null) {
                long newArea1 = clippedBounds.width * clippedBounds.height;
                long oldArea1 = cache.getWidth() * cache.getHeight();
                if (clippedBounds.width > cache.getWidth() || clippedBounds.height > cache.getHeight() || newArea1 < oldArea1 && newArea1 < oldArea1 * .60) {
                    dirty = true;
                }
            }
            Rectangle destRect;
            // Reuse path: apply the current transform, add the moves made since the render, then
            // undo the transform the image was rendered with, so that the stored device rectangle
            // lands where the group now is.
            if (!dirty && cache != null) {
                try {
                    Double dx, dy;
                    dx = (Double) getTransientValue(CACHED_IMAGE_DX);
                    dy = (Double) getTransientValue(CACHED_IMAGE_DY);
                    if (dx == null) {
                        dx = new Double(0);
                    }
                    if (dy == null) {
                        dy = new Double(0);
                    }
                    destRect = (Rectangle) getTransientValue(CACHED_IMAGE_DEST);
                    g2.transform(transform);
                    g2.translate(dx.doubleValue(), dy.doubleValue());
                    // createInverse throws for a non-invertible transform; that failure is logged
                    // and rethrown as a RuntimeException.
                    g2.transform(lastTransform.createInverse());
                } catch (Exception e) {
                    ErrorManager.println(e);
                    throw new RuntimeException(e.getLocalizedMessage());
                }
            } else {
                needsToCache = true;
                Graphics2D g3 = null;
                if (cache != null) {
                    long newArea = clippedBounds.width * clippedBounds.height;
                    long oldArea = cache.getWidth() * cache.getHeight();
                    // The same size rule decides between discarding the image and clearing it for
                    // reuse.
                    if (clippedBounds.width > cache.getWidth() || clippedBounds.height > cache.getHeight() || newArea < oldArea && newArea < oldArea * .60) {
                        // cache is too small or too large, create a new one
                        if (debug) System.out.println("\t(" + getUniqueID() + ") destroyed image " + cache.getWidth() + " " + cache.getHeight() + " " + clippedBounds);
                        ImageUtilities.checkinImage(cache);
                        cache = null;
                    } else {
                        // cache is okay, reuse it
                        if (debug) System.out.println("\t(" + getUniqueID() + ") recycled image " + cache.getWidth() + " " + cache.getHeight() + " " + clippedBounds);
                        g3 = cache.createGraphics();
                        g3.setComposite(AlphaComposite.Clear);
                        g3.fillRect(0, 0, cache.getWidth(), cache.getHeight());
                        g3.setComposite(AlphaComposite.SrcOver);
                    }
                }
                // When nothing is visible the method returns before checking out an image of zero
                // size.
                if (clippedBounds.width <= 0 || clippedBounds.height <= 0) {
                    return;
                }
                if (cache == null) {
                    cache = ImageUtilities.checkoutImage(clippedBounds.width, clippedBounds.height, BufferedImage.TYPE_INT_ARGB, true);
                    g3 = cache.createGraphics();
                    if (debug) System.out.println("\t(" + getUniqueID() + ") created image " + cache.getWidth() + " " + cache.getHeight());
                }
                // The image origin is the top-left corner of the padded visible area, so the
                // children are drawn in device pixels relative to it.
                g3.translate(-clippedBounds.getX(), -clippedBounds.getY());
                g3.transform(transform);
                g3.setRenderingHints(qualityHints);
                // The children are rendered into the image with the quality hints, quality
                // resolution and controls included.
                g3.setRenderingHint(KEY_INCLUDE_CONTROLS, VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE);
                g3.setRenderingHint(KEY_RESOLUTION, VALUE_RESOLUTION_QUALITY);
                super.paintMemberChildren(frame,g3, previewMode);
                g3.dispose();
                dirty = false;
                if (debug) System.out.println("\t(" + getUniqueID() + ") rendered members");
                // Recording the transform and destination and clearing the offsets makes this
                // render the base for later reuse and for translateMember updates.
                destRect = clippedBounds;
                g2.setTransform(identityTransform);
                setTransientValue(CACHED_IMAGE_TRANSFORM, transform, true);
                setTransientValue(CACHED_IMAGE_DEST, clippedBounds, true);
                setTransientValue(CACHED_IMAGE_DY, null, true);
                setTransientValue(CACHED_IMAGE_DX, null, true);
            }
            // Only the destination's size is taken from the image, because a reused image can be
            // larger than the area it covers.
            Rectangle croppingRect = new Rectangle(0, 0, destRect.width, destRect.height);
            if (cache != null) {
                drawImage(g2, cache, destRect, croppingRect);
            }
            g2.dispose();
        }
    }

    /**
     * Clip art behaves as a leaf in the tree: it allows no children here, and isLeaf reports true
     * for it.
     */
    public boolean getAllowsChildren() {
        if (isClipArt()) {
            return false;
        }
        return true;
    }

    public boolean isLeaf() {
        if (isClipArt()) {
            return true;
        }
        return super.isLeaf();
    }

    /**
     * After a successful set of IS_BUTTON, proofButton recalculates the outline if the group is
     * now a button.
     */
    public boolean setValue(String key, Object v) {
        boolean b = super.setValue(key, v);
        if (b && key.equals(IS_BUTTON)) {
            proofButton();

        }
        return b;
    }

    /**
     * After the superclass trims, each child's WAS_SHADOW_ACTIVE value is removed when it is
     * Boolean.FALSE; true values are kept.
     */
    public void trimProperties() {
        super.trimProperties();
        for (int i = 0; i < getChildCount(); i++) {
            VisualMember m = (VisualMember) getChildAt(i);
            if (m.getValue(WAS_SHADOW_ACTIVE) != null) {
                Boolean b = (Boolean) m.getValue(WAS_SHADOW_ACTIVE);
                if (b.equals(Boolean.FALSE)) {
                    m.setValue(WAS_SHADOW_ACTIVE, null, true);
                }
            }
        }
    }
    /**
     * Legacy key, read only in validateClipArt to set the clip-art flag.
     */
    @Deprecated //use CLIP_ART instead
    private static String  UNGROUPABLE= "ungroupable";
    /**
     * Value key storing the clip-art flag as a Boolean; a missing value means false.
     */
    private static String  CLIP_ART= "clip_art";
    public void setClipArt(boolean b) {
        setValue(CLIP_ART , new Boolean(b),true);
    }
    public boolean isClipArt() {
    Object v = getValue(CLIP_ART);
        if (v == null) {

            return false;
        }
        return ((Boolean) v).booleanValue();
    }
 // expands all non-clipart VisualGroups until all the resulting leaves are either clipart or not VisualGroups;
    // the set of nodes are iterated through, modifying the set; at the end, we have a collection of nodes
    public static DocumentNode[] expandNonClipArt(DocumentNode[] nodes, boolean recursive) {
        // Each pass expands one level. With recursive set, passes repeat until one leaves the list
        // equal, element by element, to the one before. For group A holding non-clip-art group B
        // and image C, the first pass gives B, C, and the second gives B's children followed by C.
        List expandedNodes = Arrays.asList(nodes);
        List beforeNodes;

        do {
            beforeNodes = expandedNodes;
            expandedNodes = expandNonClipArtOnce(expandedNodes);
        } while (recursive && !expandedNodes.equals(beforeNodes));

        return DocumentNodeUtils.toDocumentNodeArray(expandedNodes);
    }

    /**
     * Single-node form; a node that is not an expandable group comes back alone in the array.
     */
    public static DocumentNode[] expandNonClipArt(DocumentNode node, boolean recursive) {
        return expandNonClipArt(new DocumentNode[]{node}, recursive);
    }

    /**
     * Replaces each non-clip-art VisualGroup with its children in place, keeping the order; all
     * other nodes, including clip art, pass through unchanged.
     */
    private static ArrayList expandNonClipArtOnce(List nodes) {
        ArrayList expandedNodes = new ArrayList();

        for (Iterator nodeIter = nodes.iterator(); nodeIter.hasNext(); ) {
            Object o = nodeIter.next();
            if (o instanceof VisualGroup && !((VisualGroup) o).isClipArt()) {
                expandedNodes.addAll(Arrays.asList(((VisualGroup) o).getChildArray()));
            } else {
                expandedNodes.add(o);
            }
        }

        return expandedNodes;
    }
    /**
     * Text bubbles and groups that are not clip art report no root image filter; only clip art
     * defers to the superclass.
     */
    public ImageFilter[] getRootImageFilter()
    {
    	if(VisualMemberUtils.isTextBubble(this)||!isClipArt()){
    		return null;
    	}
    	return super.getRootImageFilter();
    }
    /**
     * Resizes the group by mapping each child's bounds without effects through a
     * RectangularTransform from the old untransformed bounds to the new rectangle, then clears the
     * cached shapes.
     */
    public void setUntransformedBounds(Rectangle2D rect){
		Rectangle2D oldRect=getUntransformedBounds();
		RectangularTransform rt=new RectangularTransform(oldRect,rect);
		for(int i=0;i<getChildCount();i++){
			VisualMember m=(VisualMember)getChildAt(i);
			Rectangle2D oldMemberBounds = m.getBoundsWithoutEffects();
			Rectangle2D newMemberBounds=rt.transform(oldMemberBounds);
			m.setBounds(newMemberBounds);
		}
		super.clearCachedShapes(true);
	}

}
