/*
 * Builds a composite member from a set of child members and keeps three derived shapes cached as
 * property values: the union of the children's outlines in the group's own space, that outline
 * under the group's transform, and the bounds of the transformed outline. Both loading
 * constructors detach the children from their shared parent and add them to the group. For new
 * groups only, they lift a shared look and animation onto the group. They then fill the caches and
 * restore the lock state. The getters compute a missing cache entry on demand and store it,
 * clearCachedShapes drops entries, and the translate methods shift cached shapes instead of
 * rebuilding them. isLayoutOnly decides from the children's kinds, links, modes, animations and
 * effects whether a group can be treated as plain layout.
 */
package com.t4l.visual;

import com.obberex.geom.AreaX;
import com.obberex.geom.Clipper;
import com.obberex.geom.RectangleReader;
import com.t4l.awt.HasStroke;
import com.t4l.awt.MiscAWT;
import com.t4l.html.Hyperlink;
import com.t4l.raster.looks.Look;
import com.t4l.text.effects.ObjectAnimationManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.effects.ManagedObjectAnimation;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLTag;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * A group of VisualMembers.
 */
public abstract class AbstractVisualGroup extends VisualMember implements Serializable {
    
    /**
     * Property keys for the three cached shapes; only the untransformed outline key is protected,
     * so subclasses can read it.
     */
    protected static final String UNTRANSFORMED_OUTLINE_KEY = "untransformed member outline";
    private static final String TRANSFORMED_OUTLINE_KEY = "transformed member outline";
    private static final String TRANSFORMED_BOUNDS_KEY = "transformed member bounds";
    
    /**
     * Global switch read by both loading constructors and by readObject; when true, every group
     * built or deserialized afterwards hides its children in the tree node view.
     */
    public static boolean HIDE_CHILDREN_OF_GROUPS = false;
    
    protected AbstractVisualGroup() {
    }
    
    /**
     * Steps run in a fixed order: load stored keys, apply the given properties, collect the
     * children, consolidate (only when there is no reader), settle the outline, fill the caches,
     * restore the lock.
     */
    protected AbstractVisualGroup(Object[] obj, StaxDocumentReader docReader, Hashtable groupProperties, Hashtable resources) {
        // Ends up true if the loaded data or given properties left the group locked, or if any
        // descendant is locked.
        boolean wasLocked = false;
        
        if(HIDE_CHILDREN_OF_GROUPS)
            setHidingChildrenInTreeNodeView(true);
        
        if(docReader!=null) {
            // The lock read from the document is remembered and then cleared, so the setup that
            // follows can change the group's values.
            loadKeys(docReader,resources);
            wasLocked = isLocked();
            
            setLocked(false);
        }
        
        // Each property is applied on its own, so an entry whose setValue throws is skipped
        // without stopping the rest.
        if(groupProperties!=null) {
            Enumeration keys = groupProperties.keys();
            while(keys.hasMoreElements()) {
                try {
                    String key = (String)keys.nextElement();
                    Object value = groupProperties.get(key);
                    setValue(key,value,true);
                } catch(Exception e) {
                    // properties that cannot be set are skipped
                }
            }
            // Re-read after the properties, since one of them may itself have set the lock.
            wasLocked = isLocked();
            
            setLocked(false);
        }
        
        // parent holds the first non-null parent seen; every later child must have that same
        // parent. Example: obj = {a, null, b}, with a and b under P, detaches both from P and
        // groups [a, b]. If b sat under another node, the exception would come after a was already
        // detached.
        DocumentNode parent = null;
        Vector kiddos = new Vector();
        if (obj!=null) {
            for (int i=0; i<obj.length; i++) {
                if (!(obj[i] instanceof VisualMember) && obj[i]!=null)
                    throw new IllegalArgumentException("At least one of the objects being grouped was not a VisualMember.  The object at index "+i+" was a "+obj[i].getClass().getName()+".");
                if(obj[i] instanceof VisualMember) {
                    try {
                        DocumentNode p = ((VisualMember)obj[i]).getParent();
                        if (p != null) {
                            if (parent == null)
                                parent = p;
                            else if (parent != p)
                                throw new IllegalArgumentException("When grouping objects, all the objects being grouped must have the same parent.");
                            p.remove((VisualMember)obj[i]);
                        }
                        kiddos.add(obj[i]);
                    } catch(IllegalArgumentException e){throw e;} catch(Exception e){e.printStackTrace();}
                }
            }
        }
        addAll(-1,kiddos);
        if(docReader==null) {
            // Looks and animation are merged only for groups built without a document reader, so a
            // loaded group keeps the looks and animations it was saved with.
            consolidateLooks(); // this must come after the children have been added
            consolidateAnimation(); // this must come after the children have been added
        }
        wasLocked = wasLocked || areAnyChildrenLocked(this);
        
        // The outline loaded from the document is read before clearCachedShapes wipes all three
        // keys, and is then written back as a GeneralPath. Documents whose internal version is
        // below 0.1 get their outline recomputed from the children instead.
        Shape shape = (Shape)getValue(UNTRANSFORMED_OUTLINE_KEY);
        clearCachedShapes(true);
        
        boolean writtenInOldVersion = false;
        if(docReader!=null)
            writtenInOldVersion = docReader.getDocumentInternalVersion()<.1f;
        if(shape!=null && !writtenInOldVersion) {
            if(shape instanceof GeneralPath)
                {}
            else
                shape = new GeneralPath(shape);
            setValue(UNTRANSFORMED_OUTLINE_KEY,shape);
        } else
            recalculateOutline();
            
        // These getters run for their side effect of filling every cache while the group is still
        // unlocked.
        getTransformedBounds();
        getUntransformedBounds();
        getTransformedOutline();
        getUntransformedOutline();
        setLocked(wasLocked);
    }
    
    /**
     * Same sequence as the reader-based constructor, with the stored keys and the document version
     * taken from an XML tag.
     */
    protected AbstractVisualGroup(Object[] obj, XMLTag tag, Hashtable resources) {
        boolean wasLocked = false;
        
        if(HIDE_CHILDREN_OF_GROUPS) {
            setHidingChildrenInTreeNodeView(true);
        }
        
        if(tag!=null) {
            loadKeys(tag,resources);
            wasLocked = isLocked();
            
            setLocked(false);
        }
        
        DocumentNode parent = null;
        Vector kiddos = new Vector();
        if (obj!=null) {
            for (int i=0; i<obj.length; i++) {
                if (!(obj[i] instanceof VisualMember) && obj[i]!=null)
                    throw new IllegalArgumentException("At least one of the objects being grouped was not a VisualMember.  The object at index "+i+" was a "+obj[i].getClass().getName()+".");
                if(obj[i] instanceof VisualMember) {
                    try {
                        DocumentNode p = ((VisualMember)obj[i]).getParent();
                        if (p != null) {
                            if (parent == null)
                                parent = p;
                            else if (parent != p)
                                throw new IllegalArgumentException("When grouping objects, all the objects being grouped must have the same parent.");
                            p.remove((VisualMember)obj[i]);
                        }
                        kiddos.add(obj[i]);
                    } catch(IllegalArgumentException e){throw e;} catch(Exception e){e.printStackTrace();}
                }
            }
        }
        addAll(-1,kiddos);
        if(tag==null) {
            consolidateLooks(); // this must come after the children have been added
            consolidateAnimation(); // this must come after the children have been added
        }
        wasLocked = wasLocked || areAnyChildrenLocked(this);
        
        Shape shape = (Shape)getValue(UNTRANSFORMED_OUTLINE_KEY);
        clearCachedShapes(true);
        
        boolean writtenInOldVersion = false;
        // A null tag leaves writtenInOldVersion false, so a stored outline, if any, is kept.
        if(tag!=null)
            writtenInOldVersion = XMLDocumentWrapper.getInternalVersion(tag)<.1f;
        if(shape!=null && !writtenInOldVersion) {
            if(shape instanceof GeneralPath)
                {}
            else
                shape = new GeneralPath(shape);
            setValue(UNTRANSFORMED_OUTLINE_KEY,shape);
        } else
            recalculateOutline();
            
        getTransformedBounds();
        getUntransformedBounds();
        getTransformedOutline();
        getUntransformedOutline();
        setLocked(wasLocked);
    }
    
    private void writeObject(ObjectOutputStream out) throws IOException {
        super.writeObjectData(out);
    }
    
    /**
     * The hide flag is not part of the serialized data, so it is applied again after reading.
     */
    private void  readObject(ObjectInputStream in)  throws  IOException, ClassNotFoundException {
        super.readObjectData(in);
        if(HIDE_CHILDREN_OF_GROUPS) {
            setHidingChildrenInTreeNodeView(true);
        }
    }
    
    /**
     * Lifts a shared animation onto the group. Example: three children all animated with name "X"
     * and the same option give the group a new ManagedObjectAnimation "X". If one child is
     * unanimated, or uses a different name or option, the group gets none. In either case every
     * child's own animation is switched off.
     */
    protected void consolidateAnimation() {
        VisualMember m = (VisualMember)getChildAt(0);
        // Returns without changes when the first child is null.
        if(m==null) {
            return;
        }
        
        boolean animated = m.isAnimated();
        String animation = null;
        String animationOption = null;
        // An animated first child with no animation object leaves animation null; any animated
        // sibling then fails the null check below.
        if(animated && m.getObjectAnimation()!=null) {
            ManagedObjectAnimation objectAnimation = m.getObjectAnimation();
            animation = objectAnimation.getName();
            animationOption = objectAnimation.getOption();
        }
        
        boolean canConsolidate = true;
        for(int i=1; canConsolidate && i<getChildCount(); i++) {
            m = (VisualMember)getChildAt(i);
            if(animated!=m.isAnimated())
                canConsolidate = false;
            else if(animated) {
                if(m.getObjectAnimation()==null ||
                        !StringUtils.equals(animation,m.getObjectAnimation().getName()) ||
                        !StringUtils.equals(animationOption,m.getObjectAnimation().getOption())
                  )
                    canConsolidate = false;
            }
        }
        if(canConsolidate) {
            // The shared name is kept only if the animation manager offers it for this group;
            // otherwise animated is set false and the group gets no animation.
            String[] possibilities = ObjectAnimationManager.getNames(new VisualMember[]{this});
            if(!ArrayUtils.contains(possibilities,animation))
                animated = false;
            if(animated && animation!=null) {
                setObjectAnimation(new ManagedObjectAnimation(this,animation,animationOption));
            }
        }
        
        // Deactivate the children's own animations
        for(int i=0; i<getChildCount(); i++) {
            m = (VisualMember)getChildAt(i);
            m.setObjectAnimationActive(false);
        }
    }
    
    /**
     * Compares only the DEFAULT look of each child against the first child's. If all are
     * equivalent, the group's look for every mouse state takes that look, and every child's looks
     * for all states are reset to a fresh Look.
     */
    protected void consolidateLooks() {
        VisualMember m = (VisualMember)getChildAt(0);
        if(m==null) {
            return;
        }

        Look look = m.getLook(VisualMember.MouseState.DEFAULT);

        // Groups that isLayoutOnly reports as layout only keep their children's looks untouched.
        if(isLayoutOnly(this))
            return;

        boolean canConsolidate = true;
        for(int i=1; i<getChildCount() && canConsolidate; i++) {
            m = (VisualMember)getChildAt(i);
            Look l = m.getLook(VisualMember.MouseState.DEFAULT);
            if(!look.isEquivalentTo(l)) {
                canConsolidate = false;
            }
        }
        if(canConsolidate) {
            Look emptyLook = new Look();
            for(VisualMember.MouseState mode : VisualMember.MouseState.values()) {
                getLook(mode).assign(look);
            }
            for(int i=0; i<getChildCount(); i++) {
                m = (VisualMember)getChildAt(i);
                for(VisualMember.MouseState mode : VisualMember.MouseState.values()) {
                    m.getLook(mode).assign(emptyLook);
                }
            }
        }
    }

    /**
     * Moves a common alpha onto the group when every child is within 0.01 of the first child's
     * alpha. Example: 0.5 and 0.505 give the group 0.5 and both children 1.0; 0.5 and 0.52 leave
     * everything unchanged.
     */
    protected void consolidateAlpha() {
        VisualMember m = (VisualMember)getChildAt(0);
        float alpha = m.getAlpha();
        boolean canConsolidate = true;
        for(int i=1; i<getChildCount(); i++) {
            m = (VisualMember)getChildAt(i);
            if(Math.abs(alpha-m.getAlpha())>.01) {
                canConsolidate = false;
            }
        }
        if(canConsolidate) {
            setAlpha(alpha);
            for(int i=0; i<getChildCount(); i++) {
                m = (VisualMember)getChildAt(i);
                m.setAlpha(1.0f);
            }
        }
    }
    
    /**
     * Depth-first check that includes n itself, so a locked group reports true even when none of
     * its descendants is locked.
     */
    private boolean areAnyChildrenLocked(VisualComponent n) {
        if(n.isLocked())
            return true;
        for(int i=0; i<n.getChildCount(); i++) {
            VisualComponent t = (VisualComponent)n.getChildAt(i);
            if(areAnyChildrenLocked(t))
                return true;
        }
        return false;
    }
    
    /**
     * Creates a copy through the class's no-argument declared constructor, made accessible so
     * protected constructors also work. The copy then takes this group's member data, gets its own
     * copies of the three cached shapes, and finally requests this group's ID.
     */
    @Override
    public DocumentNode cloneNode() {
        
        try {
            Constructor[] constructors = getClass().getDeclaredConstructors();
            Constructor constructor = null;
            for(int i=0; i<constructors.length; i++) {
                if(constructors[i].getParameterTypes().length==0) {
                    constructor = constructors[i];
                    constructor.setAccessible(true);
                }
            }
            if(constructor==null)
                throw new NoSuchMethodException();
            AbstractVisualGroup g = (AbstractVisualGroup)constructor.newInstance();
            
            long id = getID();
            g.assignMember(this,true);
            g.clone(this,TRANSFORMED_OUTLINE_KEY,false);
            // Only the untransformed outline is copied with the Area fallback; the transformed
            // caches are copied with GeneralPath.
            g.clone(this,UNTRANSFORMED_OUTLINE_KEY,true);
            g.clone(this,TRANSFORMED_BOUNDS_KEY,false);
            
            g.requestID(id);
            return g;
        } catch(NoSuchMethodException e) {
            // Each reflection failure prints the concrete class name and is rethrown as an
            // unchecked RuntimeException with the original as its cause.
            System.err.println("this.getClass() = "+getClass().getName());
            RuntimeException e2 = new RuntimeException();
            e2.initCause(e);
            throw e2;
        } catch(InstantiationException e) {
            System.err.println("this.getClass() = "+getClass().getName());
            RuntimeException e2 = new RuntimeException();
            e2.initCause(e);
            throw e2;
        } catch(IllegalAccessException e) {
            System.err.println("this.getClass() = "+getClass().getName());
            RuntimeException e2 = new RuntimeException();
            e2.initCause(e);
            throw e2;
        } catch(InvocationTargetException e) {
            System.err.println("this.getClass() = "+getClass().getName());
            RuntimeException e2 = new RuntimeException();
            e2.initCause(e);
            throw e2;
        }
    }
    
    @Override
    public void assign(Object obj) {
        // Null input throws NullPointerException and a non-group throws IllegalArgumentException.
        // Both checks come before the lock test, so a locked group still rejects bad input but
        // silently ignores a valid one.
        if(obj==null)
            throw new NullPointerException("Illegal attempt to assign a VisualGroup from a null object.");
        if(!(obj instanceof AbstractVisualGroup))
            throw new IllegalArgumentException("VisualGroup.assign() can only be used with VisualGroups.  Illegal attempt to assign a \""+obj.getClass().getName()+"\".");
            
        if(isLocked())
            return;
        
        AbstractVisualGroup g = (AbstractVisualGroup)obj;
        // The source's ID is captured first and requested again after assignMember, and the group
        // is marked dirty at the end.
        long id = g.getID();
        clearCachedShapes(true);
        
        assignMember(g,true);
        clone(TRANSFORMED_OUTLINE_KEY,false);
        clone(UNTRANSFORMED_OUTLINE_KEY,false);
        clone(TRANSFORMED_BOUNDS_KEY,false);

        requestID(id);
        
        setDirty(true);
    }
    
    /**
     * Pass false to keep the untransformed outline, for example when only the transform changed;
     * the two transformed entries are always cleared.
     */
    public void clearCachedShapes(boolean includeUntransformedOutline) {
        if(includeUntransformedOutline)
            setValue(UNTRANSFORMED_OUTLINE_KEY,null,true);
        setValue(TRANSFORMED_OUTLINE_KEY,null,true);
        setValue(TRANSFORMED_BOUNDS_KEY,null,true);
    }
    
    private void clone(String key, boolean useArea) {
    		clone(this,key,useArea);
    }
    
    /**
     * Copies one cached value from g into this group by type. AreaX is checked before the general
     * Shape case. A null value leaves the key untouched, and any non-shape value throws with its
     * class name.
     */
    private void clone(AbstractVisualGroup g, String key, boolean useArea) {
        Object obj = g.getValue(key);
        if(obj instanceof AreaX)
            setValue(key,((AreaX)obj).clone(),true);
        else if(obj instanceof Rectangle2D)
            setValue(key,((Rectangle2D)obj).clone(),true);
        else if(obj instanceof GeneralPath)
            setValue(key,((GeneralPath)obj).clone(),true);
        else if(obj instanceof Shape) {
            // A Shape that is not an AreaX, Rectangle2D or GeneralPath is rebuilt either through
            // AreaX or, when useArea is false, through a GeneralPath.
            if(useArea) {
                System.err.println("Cloning VisualGroup (key=\""+key+"\"): Using Area to clone Shape, this is slow and shouldn't be used but is not critical. Shape class is: "+obj.getClass());
                setValue(key,new AreaX((Shape)obj),true);
            }
            else
                setValue(key,new GeneralPath((Shape)obj),true);
        } else if(obj!=null)
            throw new IllegalArgumentException(obj.getClass().getName());
    }
    
    /**
     * Rebuilds the untransformed outline as the union of every child's outline, and of its stroked
     * shape where the stroke is active, each placed by the child's transform and cut to the
     * child's clipping.
     */
    public synchronized void recalculateOutline() {
        boolean wasLocked = isLocked();
        setLocked(false);
        try {
            Shape shape = (Shape)getValue(UNTRANSFORMED_OUTLINE_KEY);
            GeneralPath result = null;
            AreaX untransformedMemberOutline = new AreaX();
            // An existing GeneralPath is reset and reused rather than replaced, and it is stored
            // at once, so a group with no children ends with an empty outline rather than null.
            if(shape instanceof GeneralPath) {
                result = (GeneralPath)shape;
                result.reset();
                result.setWindingRule(GeneralPath.WIND_EVEN_ODD);
            } else
                result = new GeneralPath();
            setValue(UNTRANSFORMED_OUTLINE_KEY,result, true);

            if(getChildCount()==0)
                return;

            AffineTransform myTransform = getTransform();
            float maxScale = (float)Math.max(Math.abs(myTransform.getScaleX()),Math.abs(myTransform.getScaleY()));

            AreaX tempOutline = new AreaX();
            GeneralPath memberPaths = new GeneralPath();
            for(int i=0; i<getChildCount(); i++) {
                Object obj = getChildAt(i);
                boolean isGroup = obj instanceof AbstractVisualGroup;
                Shape newShape;
                // Images give their outline from getOutline(true), nested groups give their cached
                // untransformed outline, and any other member gives its untransformed outline
                // without stroke.
                if(obj instanceof VisualImage)
                    newShape = ((VisualImage)obj).getOutline(true);
                else if(isGroup)
                    newShape = ((AbstractVisualGroup)obj).getUntransformedOutline();
                else {
                    newShape = ((VisualMember)obj).getUntransformedOutline(false);
                }

                Shape strokedShape = null;
                // Nested groups contribute no separate stroked shape; their stroke, if any, is
                // already part of their outline.
                if(isGroup)
                    ;
                else if(obj instanceof HasStroke) {
                    if(((HasStroke)obj).isStrokeActive()) {
                        strokedShape = ((HasStroke)obj).getStrokedShape();
                    }
                }

                AffineTransform t = ((VisualMember)obj).getTransform();

                Shape untransformedClipping = ((VisualMember)obj).getClipping();
                Rectangle2D clippingRect = null; // set when the clipping is a plain rectangle
                AreaX clippingArea = null;
                if(untransformedClipping!=null) {
                    // The clipping is moved into group space with the child's transform. A
                    // rectangular result takes the faster rectangle path; any other shape is
                    // intersected as an area.
                    Shape clipping = t.createTransformedShape(untransformedClipping);
                    clippingRect = RectangleReader.convert(clipping);
				    if(clippingRect==null)
				        clippingArea = new AreaX(clipping);
                }

                // The raw transformed paths are kept as well, as a fallback for when the area
                // union ends up empty.
                memberPaths.append(newShape.getPathIterator(t), false);
                addToOutline(t, newShape, clippingRect, clippingArea, untransformedMemberOutline);
                if(strokedShape!=null)
                    addToOutline(t, strokedShape, clippingRect, clippingArea, untransformedMemberOutline);
            }

            // Children that produce no area at all, such as unstroked lines, give the group their
            // own paths as its outline.
            if(untransformedMemberOutline.isEmpty())
                result.append(memberPaths, false);
            else
                result.append(untransformedMemberOutline, true);
        } finally {
            setLocked(wasLocked);
        }
    }
    /**
     * Flattens a shape with tolerance 0.05, places and clips it, then unions the result into
     * untransformedMemberOutline.
     */
    private static void addToOutline(AffineTransform t, Shape newShape, Rectangle2D clippingRect, AreaX clippingArea, AreaX untransformedMemberOutline) {
    		float flatness = 0.05f;
        AreaX scratch;
		    if(clippingRect!=null) {
			    // clipToRect is given t, and its result is flattened with no further transform. In
			    // the other branch t is applied while flattening and any non-rectangular clip is
			    // intersected afterwards.
			    newShape = Clipper.clipToRect(newShape, t, clippingRect);

		    	GeneralPath generalPath = new GeneralPath();
		    	generalPath.append(newShape.getPathIterator(null, flatness), false);
		        scratch = new AreaX(generalPath);
		    } else {
		    	GeneralPath generalPath = new GeneralPath();
		    	generalPath.append(newShape.getPathIterator(t, flatness), false);
		    	scratch = new AreaX(generalPath);
		        if(clippingArea!=null)
		        	scratch.intersect(clippingArea);
		    }

		    untransformedMemberOutline.add(scratch);
    }
    
    @Override
    public synchronized Shape getUntransformedOutline(boolean includeStroke) {
        // Returns a new path each call, so callers can change it without touching the cache;
        // includeStroke is not consulted.
        return new GeneralPath(getUntransformedOutline());
    }
    
    @Override
    public GeneralPath getUntransformedOutline(boolean includeStroke, GeneralPath dest) {
        // A supplied dest is cleared and set to even-odd before the cached outline is appended; a
        // null dest gets a new path.
        if(dest==null)
            dest = new GeneralPath();
        else {
            dest.reset();
            dest.setWindingRule(GeneralPath.WIND_EVEN_ODD);
        }
        dest.append(getUntransformedOutline(), true);
        return dest;
    }

	/**
      * Returns the bounds of the transformed outline, computing and caching them if needed.
      * <p>
      * see also:
      * getUntransformedBounds()
      */
    protected Rectangle2D getTransformedBounds() {
        // A stored non-rectangle shape is reduced to its bounds for this call only and is not
        // written back. A missing value is computed from the transformed outline and cached, and
        // the result stays null if that outline is null.
        Object obj = getValue(TRANSFORMED_BOUNDS_KEY);
        if(!(obj instanceof Rectangle2D) && obj!=null)
            obj = MiscAWT.getBounds((Shape)obj,null,null);
        Rectangle2D r = (Rectangle2D)obj;
        if(r==null) {
            Shape outline = getTransformedOutline();
            if(outline!=null) {
                r = MiscAWT.getBounds(outline,null,null);
                setValue(TRANSFORMED_BOUNDS_KEY,r, true);
            }
        }
        return r;
    }
    
    /**
    * @return Returns the untransformed outline: the combined outline of all children, not in this group's current transformation.
    */
    protected GeneralPath getUntransformedOutline() {
        // The stored outline is returned itself, not copied, so changing it changes the cache;
        // translateMember relies on this. A non-GeneralPath value is converted for this call only,
        // and a missing one triggers recalculateOutline.
        Object obj = getValue(UNTRANSFORMED_OUTLINE_KEY);
        if(!(obj instanceof GeneralPath) && obj!=null)
            obj = new GeneralPath((Shape)obj);
        GeneralPath untransformedMemberOutline = (GeneralPath)obj;
        if(untransformedMemberOutline==null) {
            recalculateOutline();
            untransformedMemberOutline = (GeneralPath)getValue(UNTRANSFORMED_OUTLINE_KEY);
        }

        return untransformedMemberOutline;
    }
    
    /**
     * @return Returns the transformed outline: the untransformed outline with this group's transformation applied.
     */
    protected Shape getTransformedOutline() {
        // The cached value may be any Shape. When it is missing, it is rebuilt with the group's
        // current transform, so it must be cleared whenever that transform changes.
        Object obj = getValue(TRANSFORMED_OUTLINE_KEY);
        Shape transformedMemberOutline = (Shape)obj;
        if(transformedMemberOutline==null) {
            AffineTransform transform = getTransform();
            transformedMemberOutline = transform.createTransformedShape(getUntransformedOutline());
            setValue(TRANSFORMED_OUTLINE_KEY,transformedMemberOutline, true);
        }
        return transformedMemberOutline;
    }
    
    /**
      * Returns the bounds of the untransformed outline.
      * <p>
      * see also:
      * getTransformedBounds()
      */
    @Override
    public Rectangle2D getUntransformedBounds() {
    		// Unlike the transformed bounds, these bounds are not cached and are recomputed from
    		// the outline on every call.
    		GeneralPath area = getUntransformedOutline();
        return MiscAWT.getBounds(area,null,null);
    }
    
    @Override
    public synchronized void translateMember(double dx, double dy) {
        if(isLocked())
            return;
        
        for(int i=0; i<getChildCount(); i++) {
            Object obj = getChildAt(i);
            ((VisualMember)obj).translate(dx,dy);
        }
        GeneralPath outline = getUntransformedOutline();
        outline.transform(AffineTransform.getTranslateInstance(dx,dy));
        setValue(UNTRANSFORMED_OUTLINE_KEY,outline,true);
        setValue(TRANSFORMED_OUTLINE_KEY,null,true);
        setValue(TRANSFORMED_BOUNDS_KEY,null,true);
    }
    
    /**
      * Translates the cached transformed outline and bounds along with the member instead of recomputing them.
      */
    @Override
    public void translate(double dx, double dy) {
        // The shifted outline and bounds are computed before super.translate and stored again
        // afterwards, so the values cached at the end are the shifted ones rather than a full
        // recomputation.
        if(isLocked())
            return;
        Rectangle2D transformedBounds = getTransformedBounds();
        transformedBounds = (Rectangle2D)MiscAWT.translate(transformedBounds,dx,dy);
        Shape transformedMemberOutline = MiscAWT.translate(getTransformedOutline(), dx, dy);
        setValue(TRANSFORMED_OUTLINE_KEY,transformedMemberOutline, true);
        super.translate(dx,dy);
        setValue(TRANSFORMED_OUTLINE_KEY,transformedMemberOutline, true);
        setValue(TRANSFORMED_BOUNDS_KEY,transformedBounds,true);
    }
    
    @Override
    public Shape getOutline(boolean includeStroke) {
        // A copy of the transformed outline is returned, so the cache is not exposed;
        // includeStroke is not used.
        Shape shape = getTransformedOutline();
        
        if(shape instanceof GeneralPath)
            return (Shape)((GeneralPath)shape).clone();
        else
            return new GeneralPath(shape);
    }
    
    /**
     * The group paints nothing itself.
     */
    @Override
    public void paintMember(float tick, Graphics2D g) {
    }

    /**
     * Returns false for clip art, for a group inside a table, and for a group with an enabled
     * animation sequence. Returns true as soon as a child is not a shape, group or image, is a
     * nested layout-only VisualGroup, has an enabled animation, has modes, has more than one link,
     * links differently from the first child, or has an active non-default effect.
     */
    public static boolean isLayoutOnly(AbstractVisualGroup group) {
        if(VisualGroup.isClipArt(group)) {
            return false;
        }

        if(group.getParentTable(group)!=null) {
            return false;
        }

        if(group.isObjectAnimationSupported() && group.getObjectAnimationSequence()!=null && group.getObjectAnimationSequence().isEnabled()) {
            return false;
        }
        Hyperlink groupLink = group.getLink();
        // A missing link on the group or on a child is replaced by a new Hyperlink, so unlinked
        // members compare through equals like linked ones.
        if(groupLink==null)
            groupLink = new Hyperlink();
        Hyperlink childrenLink = null;
        for(int i=0; i<group.getChildCount(); i++) {
            VisualMember m = (VisualMember)group.getChildAt(i);
            if(m instanceof VisualShape || m instanceof VisualGroup || m instanceof VisualImage) {
                ;
            } else
                return true;
            if(m instanceof VisualGroup) {
                if(isLayoutOnly((VisualGroup)m))
                    return true;
            }

            if(m.isObjectAnimationSupported() && m.getObjectAnimationSequence()!=null && m.getObjectAnimationSequence().isEnabled()) {
                return true;
            }
            if(m.hasModes()) {
                return true;
            }
            Hyperlink[] links = m.getLinks();
            if(links.length>1)
                return true;

            Hyperlink thisChildLink = links.length==0||links[0]==null ? new Hyperlink() : links[0];
            if(i==0)
                childrenLink = thisChildLink;
            else if(!childrenLink.equals(thisChildLink))
                return true;
            Look look = m.getLook(VisualMember.MouseState.DEFAULT);
            if(look!=null && !look.isDefault()) {
                if(look.getEffect().isActive() && !look.getEffect().isDefault())
                    return true;
            }
        }
        // Children that all share one link still make the group not layout-only when that link
        // differs from the group's, unless its type is TYPE_NONE.
        if(!groupLink.equals(childrenLink)) {
            if(childrenLink.getType()==Hyperlink.TYPE_NONE) {
                ;
            } else {
                return true;
            }
        }
        return false;
    }
}
