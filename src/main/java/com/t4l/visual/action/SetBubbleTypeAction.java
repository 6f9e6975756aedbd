/*
 * Changes the bubble type and anchor type of one or more visual bubbles, and keeps each bubble's
 * previous pair keyed by node ID for undo. After doing or undoing, the nearest enclosing visual
 * group of each bubble has its cached shapes cleared. A shared hook repeats that clearing for the
 * action's changed objects and its after-action selection. This action never merges with an
 * earlier one.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.ActionHook;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;

import java.util.Hashtable;

public class SetBubbleTypeAction extends AsynchronousAction {

    private static final long serialVersionUID=1;

    /**
     * Clears groups for both the changed nodes and the after-action selection, so that a group
     * containing either one is redrawn from fresh shapes.
     */
    public static ActionHook CLEAR_GROUPS_HOOK=new ActionHook(){
        public void run(ActionContext context,Action action){
            DocumentNode[] nodes=action.getChangedObjects(context,false);
            clearGroups(nodes);
            nodes=action.getSelectionAfterAction(context,false);
            clearGroups(nodes);
        }
    };

    int newBubbleType;
    int newAnchorType;
    /**
     * Maps a Long node ID to an int pair {bubbleType, anchorType}. It is filled once on the first
     * doWork, so a redo keeps the true originals.
     */
    Hashtable oldTypes;

    public SetBubbleTypeAction(InitiatingActionContext context,
                               VisualBubble bubble,
                               int bubbleType,
                               int anchorType)
        throws LockedException
    {
        this(context,new VisualBubble[]{bubble},bubbleType,anchorType);
    }

    public SetBubbleTypeAction(InitiatingActionContext context,
                               VisualBubble[] bubbles,
                               int bubbleType,
                               int anchorType)
        throws LockedException
    {
        super(context,bubbles);
        newBubbleType=bubbleType;
        newAnchorType=anchorType;
        addActionHook(CLEAR_GROUPS_HOOK);
    }

    protected boolean concatenateAfter(ActionContext context,Action earlierAction){
        return false;
    }

    protected void doWork(ActionContext context) throws Exception{
        DocumentNode[] bubbles=getChangedObjects(context);
        if(oldTypes==null){
            oldTypes=new Hashtable();
            for(int i=0;i<bubbles.length;i++){
                int type=((VisualBubble)bubbles[i]).getBubbleType();
                int anchor=((VisualBubble)bubbles[i]).getAnchorType();
                // Keyed by ID rather than by array position, so undo finds each bubble's old pair
                // regardless of the order in which the nodes are returned.
                oldTypes.put(new Long(bubbles[i].getID()),new int[]{type,anchor});
            }
        }
        for(int i=0;i<bubbles.length;i++){
            ((VisualBubble)bubbles[i]).setBubble(newBubbleType,newAnchorType);
        }

        // Cached group shapes include the bubble's outline, so they are cleared after every change
        // of type.
        clearGroups(bubbles);
    }

    protected void undoWork(ActionContext context) throws Exception{
        DocumentNode[] bubbles=getChangedObjects(context);
        for(int i=0;i<bubbles.length;i++){
            int[] old=(int[])oldTypes.get(new Long(bubbles[i].getID()));
            ((VisualBubble)bubbles[i]).setBubble(old[0],old[1]);
        }
        clearGroups(bubbles);
    }

    /** For each of these nodes, clears the cached shapes
      * of the nearest VisualGroup among the node and its
      * VisualMember ancestors.
      */
    protected static void clearGroups(DocumentNode[] nodes){
        for(int i=0;i<nodes.length;i++){
            VisualGroup group=getGroup(nodes[i]);
            if(group!=null)
                group.clearCachedShapes(true);
        }
    }

    /**
     * Walks up the parents while the node is still a VisualMember, and returns the first
     * VisualGroup it meets, which may be the node itself. Reaching a parent that is not a
     * VisualMember, or null, ends the walk with null. For example, bubble → group → canvas returns
     * the group.
     */
    private static VisualGroup getGroup(DocumentNode n){
        while(n instanceof VisualMember){
            if(n instanceof VisualGroup)
                return (VisualGroup)n;
            n=n.getParent();
        }
        return null;
    }
}
