/*
 * Sets each canvas's frame duration by turning it into a cadence on a fixed time scale of 600
 * units. Undo restores each canvas's previous cadence and time scale. Both the new values and the
 * old values are held in tables keyed by canvas ID. The action reports itself as not visual.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.visual.VisualCanvas;

import java.util.Hashtable;

public class SetDurationAction extends Action{
    int newTimeScale;
    Hashtable newCadences=null;
    Hashtable pastCadence=null;
    Hashtable pastTimeScale=null;

    public SetDurationAction(InitiatingActionContext context,VisualCanvas[] c,float[] frameDurations,Object eventKey)
        throws LockedException
    {
        super(context,c,eventKey);

        initialize(c,frameDurations);
    }

    protected void initialize(VisualCanvas[] c,float[] frameDurations){
        // Every canvas gets this same time scale, so the cadence alone carries the duration.
        newTimeScale=600;
        newCadences=new Hashtable();
        for(int i=0;i<frameDurations.length;i++){
            // Clamping rewrites the caller's array in place. The .5 before truncation rounds to
            // the nearest unit: 0.5 gives 300.5, so 300, while the floor of .01 gives 6.5, so 6. c
            // and frameDurations are indexed together, and the loop runs over
            // frameDurations.length.
            if(frameDurations[i]<.01f) frameDurations[i]=.01f; //min frame duration
            newCadences.put(new Long(c[i].getID()),new Integer((int)(frameDurations[i]*newTimeScale+.5)));
        }
    }

    protected boolean concatenateAfter(com.t4l.action.Action.ActionContext context,Action earlierAction){
        // Keeps the earlier action's saved past values and copies this action's new values into
        // the earlier action, so the merged pair undoes to the oldest state and redoes to the
        // newest.
        SetDurationAction earlier=(SetDurationAction)earlierAction;
        pastCadence=earlier.pastCadence;
        pastTimeScale=earlier.pastTimeScale;
        earlier.newTimeScale=newTimeScale;
        earlier.newCadences=newCadences;
        return true;
    }
    
    public boolean isVisual(com.t4l.action.Action.ActionContext context){
    	return false;
    }

    protected void doWork(ActionContext context)throws Exception{
        Object[] obj=getChangedObjects(context);
        // Filled only on the first run, so a redo keeps the values from before the action.
        if(pastCadence==null){
            pastCadence=new Hashtable();
            pastTimeScale=new Hashtable();
            for(int i=0;i<obj.length;i++){
                VisualCanvas vc=(VisualCanvas)obj[i];
                pastCadence.put(new Long(vc.getID()),new Integer(vc.getCadence()));
                pastTimeScale.put(new Long(vc.getID()),new Integer(vc.getTimeScale()));
            }
        }
        for(int i=0;i<obj.length;i++){
            VisualCanvas vc=(VisualCanvas)obj[i];
            vc.setCadence((Integer)newCadences.get(new Long(vc.getID())));
            vc.setTimeScale(newTimeScale);
        }
    }

    protected void undoWork(ActionContext context)throws Exception{
        Object[] obj=getChangedObjects(context);
        for(int i=0;i<obj.length;i++){
            VisualCanvas vc=(VisualCanvas)obj[i];
            if(vc==null) throw new NullPointerException();
            int oldCadence=(Integer)pastCadence.get(new Long(vc.getID()));
            int oldTimeScale=(Integer)pastTimeScale.get(new Long(vc.getID()));
            vc.setCadence(oldCadence);
            vc.setTimeScale(oldTimeScale);
        }
    }
}
