/*
 * Undoable edit on one audio entry's underlying sample: it can cut a segment out, crop the entry
 * to a segment, or restore the original file. doWork records start time, duration, natural
 * duration and file before it acts. undoWork puts the file, start time and duration back. These
 * actions never merge with earlier ones.
 */
package com.t4l.audio.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.InvalidPlacementException;
import com.t4l.tree.DocumentNode;

import java.io.File;

/**
 * Cuts or crops an audio entry from/to a segment of the sample,
 * or restores its original file.
 */
public class ChangeFileAudioEntryAction extends Action {
    public static final int TYPE_CUT = 0;
    public static final int TYPE_CROP = 1;
    public static final int TYPE_REPLACE = 2;
    /**
     * Set to TYPE_REPLACE by the first constructor, or to whatever the caller passes to the
     * second; doWork treats any value other than TYPE_CUT or TYPE_REPLACE as a crop.
     */
    final int type;
    double startTime, duration, oldStartTime, oldDuration, oldNaturalDuration;
    File oldFile;
    float rate;

    public ChangeFileAudioEntryAction(InitiatingActionContext context, AudioEntry e) throws LockedException {
        super(context, new DocumentNode[] { e });
        // Compares the current and original file by reference.
        if (e.getFile() == e.getOriginalFile()) {
            throw new IllegalArgumentException("This entry is already set to its original state.");
        }
        this.type = TYPE_REPLACE;
    }

    public ChangeFileAudioEntryAction(InitiatingActionContext context, AudioEntry e, int type,double startTime, double duration) throws LockedException, InvalidPlacementException {
        super(context, new DocumentNode[] { e });
        this.startTime = startTime;
        this.type = type;
        // The segment length is capped at the entry's natural duration.
        duration = Math.min(duration, e.getNaturalDuration());
        this.duration = duration;
        // Stretch ratio of shown duration to natural duration. For example, an entry shown for 10s
        // over a 5s sample gives 2.0.
        rate = (float) (e.getDuration() / e.getNaturalDuration());
        // The segment, in timeline time, must lie between the entry's start and its start plus its
        // natural duration; otherwise the values are printed to stderr and the constructor throws.
        if (!(startTime >= e.getStartTime() && startTime + duration <= e.getStartTime()+e.getNaturalDuration())) {
            System.err.println("startTime = " + startTime);
            System.err.println("duration = " + duration);
            System.err.println("e.getStartTime() = " + e.getStartTime());
            System.err.println("e.getStartTime()+e.getNaturalDuration() = " + (e.getStartTime() + e.getNaturalDuration()));
            throw new InvalidPlacementException("Illegal attempt to cut data from an audio file: bounds out of range.");
        }
    }

    protected void doWork(ActionContext context) throws Exception {
        AudioEntry e = (AudioEntry) getChangedObjects(context)[0];
        oldStartTime = e.getStartTime();
        oldDuration = e.getDuration();
        oldNaturalDuration = e.getNaturalDuration();
        oldFile = e.getFile();
        if (type == TYPE_REPLACE) {
            e.restore();
        } else {
            if(type==TYPE_CUT){
                // The entry start is subtracted to turn timeline time into an offset within the
                // entry. For example, a segment at 12 on an entry starting at 10 begins 2s in.
                e.deleteClip(startTime - e.getStartTime(), duration);
            }else{
                e.deleteClipSurroundings(startTime - e.getStartTime(), duration);
            }
            // Reapplies the saved stretch: with rate 2.0 and 3s of sample left, the duration
            // becomes 6s.
            e.setDuration(rate*e.getNaturalDuration());
        }
    }

    public boolean isVisual(ActionContext context) {
        return false;
    }

    protected void undoWork(ActionContext context) throws Exception {
        AudioEntry e = (AudioEntry) getChangedObjects(context)[0];
        // The file is restored first, then the start time and duration.
        e.setFile(oldFile);
        e.setStartTime(oldStartTime);
        e.setDuration(oldDuration);
    }

    protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
        return false;
    }
}
