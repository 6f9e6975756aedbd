/*
 * Performs three kinds of clipping change, chosen by the constructor and held in type. A member
 * can be clipped to a given shape, clipped to a VisualShape's transformed outline while that shape
 * is removed from the canvas, or have its clipping removed. Both doWork and undoWork branch on
 * type. Prior clips go into oldClipping keyed by node ID, and a removed VisualShape is serialized
 * to a file together with its index. A plain unclip writes each old clip as text to a temp file.
 * Clipping to a VisualShape also stores the shape's file on the member under ORIGINAL_SHAPE_KEY,
 * and unclip with createVisualShape looks there to rebuild the shape.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SerializableShape;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;

import java.awt.Shape;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Vector;

/** Changes the clipping of visual members in one of three ways:
 *<OL>
 *<LI>Clips a member to a given shape.
 *<LI>Clips a member to the outline of a VisualShape, which is removed
 *from the canvas.
 *<LI>Removes the clipping of members.
 *</OL>
 */
public class SetClipAction extends AsynchronousAction{
    
    private static final long serialVersionUID=1;

	/**
	 * A value key on the member, shared by the clip-to-VisualShape branch, which writes it, and
	 * the unclip branch, which reads it.
	 */
	private static final String ORIGINAL_SHAPE_KEY = "original file clipping was derived from";

    public static final int TYPE_CLIP_FROM_SHAPE=0;
    public static final int TYPE_CLIP_FROM_VISUAL_SHAPE=1;
    public static final int TYPE_UNCLIP=2;
    
    /**
     * Set once in each constructor; the do and undo branches depend on it.
     */
    private final int type;

	boolean createVisualShape;
    SerializableShape theShape;
    boolean includeTransform;


    /**
     * The file holding the serialized VisualShape that was removed. Undo reads it back and
     * reinserts the shape at oldShapeIndex.
     */
    File oldShape;
    Hashtable oldClipping;
    int oldShapeIndex;
    /**
     * Maps a node ID to a temp file holding the member's old clip as text. It is used only by an
     * unclip without createVisualShape.
     */
    Hashtable originals;

	/** Returns only the VisualMembers in the given array
	 * that have a clipping.
	 */
	public static VisualMember[] isolateMembersWithClipping(Object[] objects){
		int ctr=0;
		for(int i=0;i<objects.length;i++){
			if(objects[i] instanceof VisualMember){
				VisualMember v=(VisualMember)objects[i];
				if(v.getClipping()!=null){
					ctr++;
				}
			}
		}
		VisualMember[] result=new VisualMember[ctr];
		ctr=0;
		for(int i=0;i<objects.length;i++){
			if(objects[i] instanceof VisualMember){
				VisualMember v=(VisualMember)objects[i];
				if(v.getClipping()!=null){
					result[ctr++]=v;
				}
			}
		}
		return result;
	}
	
	
	/**
	 * Removes a clipping.
	 * @param theMembers Objects are isolated using {@link #isolateMembersWithClipping(Object[])}
	 * @param createVisualShape Whether to create a visual version of the shape
	 */
	public SetClipAction(InitiatingActionContext context,Object[] theMembers,boolean createVisualShape)
        throws LockedException{
            super(context,isolateMembersWithClipping(theMembers));
            type=TYPE_UNCLIP;
            Object[] changed=getChangedObjects(context);
            // Two separate failures are reported: an empty input, and a non-empty input in which
            // no member had a clipping, leaving the filtered list empty.
            if(theMembers.length==0){
                throw new IllegalArgumentException("No objects were provided to unclip.");
            }
            if(changed.length==0){
                throw new IllegalArgumentException("Could not unclip the objects provided, because none of them appear to have clippings");
            }
			this.createVisualShape=createVisualShape;
        }

    public SetClipAction(InitiatingActionContext context,VisualMember theMember,VisualShape theShape)
        throws LockedException{
        // Lists the shape and the member together and the member alone. doWork relies on the
        // after-action selection starting with the member, and treats the other before-action
        // entry as the shape.
        super(context,new DocumentNode[]{theShape,theMember},
              new DocumentNode[]{theShape,theMember},
              new DocumentNode[]{theMember});
        type=TYPE_CLIP_FROM_VISUAL_SHAPE;
    }

    public SetClipAction(InitiatingActionContext context,VisualMember theMember,Shape theShape,boolean includeTransform,Object eventKey)
        throws LockedException{
        super(context,new DocumentNode[]{theMember},eventKey);
            type=TYPE_CLIP_FROM_SHAPE;
            this.theShape=new SerializableShape(theShape);
            this.includeTransform=includeTransform;
        }

    public int getType(){
        return type;
    }

    protected void doWork(ActionContext context)throws Exception{
        if(type==TYPE_CLIP_FROM_SHAPE){
            // Rebuilt on every doWork, so a redo captures whatever clip is current at that time. A
            // member with no clip gets no entry, and undo then sets a null clip.
            oldClipping=new Hashtable();
            Object[] obj=getChangedObjects(context);
            for(int i=0;i<obj.length;i++){
                if(obj[i] instanceof VisualMember){
                    VisualMember m=(VisualMember)obj[i];
                    Shape s=m.getClipping();
                    if(s!=null)
                        oldClipping.put(new Long(m.getID()),new SerializableShape(s));
                    m.setClipping(theShape,includeTransform);
                }
            }
        } else if(type==TYPE_CLIP_FROM_VISUAL_SHAPE){
            Object[] pre=getSelectionBeforeAction(context);
            Object[] obj=getSelectionAfterAction(context);
            VisualShape vs;
            // The VisualShape is whichever of the two before-action entries is not the member at
            // position 0 of the after-action selection.
            if(pre[0]!=obj[0]){
                vs=(VisualShape)pre[0];
            } else {
                vs=(VisualShape)pre[1];
            }

            // The shape is serialized and its index is read while it is still in its parent,
            // because the loop below removes it.
            oldShape=writeObject(vs,true);
            oldShapeIndex=vs.getParent().getIndex(vs);
            // The clip is taken in canvas coordinates, meaning the untransformed outline passed
            // through the shape's own transform. For example, a 10x10 square scaled by 2 becomes a
            // 20x20 clip.
            Shape shape = vs.getTransform().createTransformedShape(vs.getUntransformedOutline(false));
            oldClipping=new Hashtable();
            Shape prev=((VisualMember)obj[0]).getClipping();
            if(prev!=null)
                oldClipping.put(new Long(((VisualMember)obj[0]).getID()),new SerializableShape(prev));
            ((VisualMember)obj[0]).setClipping(shape);
            
            ((VisualMember)obj[0]).setValue(ORIGINAL_SHAPE_KEY,oldShape);
            
            VisualCanvas vc = ((VisualMember)obj[0]).getCanvas();
            Object[] obj2 = getSelectionBeforeAction(context);
            // Every before-action entry other than the member is removed, which here means the
            // VisualShape.
            for(int i=0;i<obj2.length;i++)
            	if(obj2[i] != obj[0])
            		vc.remove((VisualMember)obj2[i]);
        } else if(type==TYPE_UNCLIP){

        	if(createVisualShape){
        		Object[] obj = getSelectionBeforeAction(context);
        		Vector newSelection=new Vector();
        		oldClipping=new Hashtable();
        		// The first member's parent is taken as the canvas for all members, so all
        		// selected members are expected to share that canvas.
        		VisualCanvas vc = (VisualCanvas) ((VisualMember)obj[0]).getParent();
        		for(int i=0;i<obj.length;i++){
        			VisualMember m = (VisualMember)obj[i];
        			File oldFile=(File) m.getTransientValue(ORIGINAL_SHAPE_KEY);
        			VisualShape newShape=null;
        			if(oldFile!=null && oldFile.exists()){
        				newShape=(VisualShape) readObject(oldFile);
        			}
        			// When no saved file exists or it cannot be read, a plain VisualShape is built
        			// from the current clip outline instead.
        			if(newShape==null){
        				newShape=new VisualShape(m.getClipping());
        			}
        			if(m.getClipping()!=null)
        				oldClipping.put(new Long(m.getID()),new SerializableShape(m.getClipping()));
        			m.setClipping(null);
        			int index=vc.getIndex(m);
        			// Inserting at index+1 places the new shape directly after its member. The new
        			// selection lists each member followed by its shape.
        			vc.insert(newShape,index+1,false);
           			newSelection.add(m);
           			newSelection.add(newShape);
        		}
        		// undoWork compares this after-action selection against the before-action
        		// selection to find and remove the shapes added here.
        		setSelectionAfterAction(DocumentNodeUtils.toDocumentNodeArray(newSelection));
        	}
        	else{
        		originals=new Hashtable();
        		Object[] obj=getChangedObjects(context);
        		for(int i=0;i<obj.length;i++){
        			VisualMember m=(VisualMember)obj[i];
        			Shape shape=m.getClipping();
        			if(shape!=null){
        				// The clip is written as text through MiscAWT.toString. Undo parses it
        				// back with MiscAWT.inputShape. Only members that actually had a clip get
        				// a file.
        				File file = FileManager.createTempFile();
        				FileOutputStream out=new FileOutputStream(file);
        				out.write(MiscAWT.toString(shape).getBytes());
        				out.close();
        				originals.put(new Long(m.getID()),file);
        				m.setClipping(null);
        			}
        		}
        	}
        }
    }

    protected void undoWork(ActionContext context)throws Exception{
        if(type==TYPE_CLIP_FROM_SHAPE){
            Object[] obj=getChangedObjects(context);
            for(int i=0;i<obj.length;i++){
                if(obj[i] instanceof VisualMember){
                    VisualMember m=(VisualMember)obj[i];
                    // A member with no saved entry gets null, which leaves it unclipped, as it was
                    // before the action.
                    Shape s=(Shape)oldClipping.get(new Long(m.getID()));
                    ((VisualMember)obj[i]).setClipping(s,false);
                }
            }
        } else if(type==TYPE_CLIP_FROM_VISUAL_SHAPE){
            Object[] obj=getSelectionAfterAction(context);
            ((VisualMember)obj[0]).setClipping((Shape)oldClipping.get(new Long(((VisualMember)obj[0]).getID())),false);
            VisualShape shape=(VisualShape)readObject(oldShape);
            DocumentNode parent=((VisualMember)obj[0]).getParent();
            // A canvas parent uses its own insert with a false flag, and any other parent uses the
            // generic DocumentNode insert at the saved index.
            if(parent instanceof VisualCanvas)
                ((VisualCanvas)parent).insert(shape,oldShapeIndex,false);
            else
                parent.insert(shape,oldShapeIndex);
        } else if(createVisualShape){
        	Object[] post = getSelectionAfterAction(context);
        	Object[] pre = getSelectionBeforeAction(context);
        	VisualCanvas vc = (VisualCanvas) ((DocumentNode)post[0]).getParent();
        	// Any after-action node not found in the before-action selection is one of the shapes
        	// added by doWork, and it is removed. Clips are then restored from oldClipping.
        	for(int i=0; i<post.length; i++){
        		boolean thisMemberExistedBefore=false;
        		for(int j=0; j<pre.length; j++){
        			if(post[i]==pre[j])
        				thisMemberExistedBefore=true;
        		}
        		if(!thisMemberExistedBefore)
        			vc.remove((VisualMember)post[i]);
        	}
        	for(int j=0; j<pre.length; j++){
        		VisualMember m=(VisualMember)pre[j];
        		Shape s=(Shape)oldClipping.get(new Long(m.getID()));
        		if(s!=null)
        			m.setClipping(s,false);
        	}
        }
        else{
        	// A plain unclip is undone from the text files. Members without a file are left as
        	// they are.
        	Object[] obj=getChangedObjects(context);
        	for(int i=0;i<obj.length;i++){
        		VisualMember m=(VisualMember)obj[i];
        		File file=(File)originals.get(new Long(m.getID()));
        		if(file!=null){
        			String s=MiscIO.readFile(file).toString();
        			Shape shape=MiscAWT.inputShape(s);
        			m.setClipping(shape);
        		}
        	}
        }
    }

    protected boolean concatenateAfter(com.t4l.action.Action.ActionContext context,Action earlierAction){
        SetClipAction earlier=(SetClipAction)earlierAction;
        // Actions that differ in includeTransform do not merge. Otherwise the earlier action's
        // saved state is taken over, so undo returns to the state before the earlier action.
        if(includeTransform!=earlier.includeTransform) return false;
        oldShape=earlier.oldShape;
        oldShapeIndex=earlier.oldShapeIndex;
        oldClipping=earlier.oldClipping;
        originals=earlier.originals;
        return true;
    }
}
