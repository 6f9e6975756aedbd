/*
 * Undoable edit that changes one property group of audio entries: the loop flag, the volume, or
 * the position (start time, duration and parent track). Each constructor fixes the kind of change
 * in type and stores the new values. On its first run, doWork records every entry's prior values
 * in a table keyed by entry ID, then applies the new values; undoWork reads that table back.
 * Consecutive actions of the same type can merge through concatenateAfter, which passes the newer
 * values to the earlier action.
 */
package com.t4l.audio.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.audio.InvalidPlacementException;
import com.t4l.swing.JTimeline;
import com.t4l.tree.DocumentNode;

import java.util.Hashtable;

public class ChangeAudioEntryAction extends Action {

    /**
     * Codes stored in type; doWork, undoWork and concatenateAfter each branch on them.
     */
    public static final int TYPE_CHANGE_LOOP = 1;
    public static final int TYPE_CHANGE_ALL = 2;
    public static final int TYPE_CHANGE_VOLUME = 3;
    boolean newLooping;

    /**
     * Set once by the constructor; only the value fields that match it are read in doWork.
     */
    final int type;
    double startTime, duration;
    float volume;
    long parentID;
    /**
     * Maps an entry ID (Long) to its prior state: a Float volume, a Boolean loop flag, or a
     * Number[] of start time, duration and parent track ID. It stays null until doWork first runs.
     */
    Hashtable old;

    /**
     * Objects that are not audio entries are dropped before the superclass sees them, so in a
     * mixed selection only the audio entries get the new loop flag.
     */
    public ChangeAudioEntryAction(InitiatingActionContext context, Object[] objects, boolean looping) throws LockedException {
        super(context, isolateAudioEntries(objects));
        type = TYPE_CHANGE_LOOP;
        newLooping = looping;
    }

    public ChangeAudioEntryAction(InitiatingActionContext context, AudioEntry e, double startTime, double duration, AudioTrack track) throws LockedException, InvalidPlacementException {
        super(context, new DocumentNode[] { e });
        type = TYPE_CHANGE_ALL;
        this.startTime = startTime;
        this.duration = duration;
        // Only the track's ID is kept; doWork and undoWork look the track up in the document when
        // they run.
        parentID = track.getID();
        // Rejects the placement at construction, before any change is applied.
        if (!JTimeline.proofInsertion(track, e, startTime, duration))
            throw new InvalidPlacementException();
    }

    public ChangeAudioEntryAction(InitiatingActionContext context, AudioEntry e, float volume) throws LockedException, InvalidPlacementException {
        super(context, new DocumentNode[] { e });
        type = TYPE_CHANGE_VOLUME;
        this.volume = volume;
    }

    public ChangeAudioEntryAction(InitiatingActionContext context, AudioEntry[] e, float volume) throws LockedException, InvalidPlacementException {
        super(context, e);
        type = TYPE_CHANGE_VOLUME;
        this.volume = volume;
    }

    /**
     * Two passes: the first counts matches so the array is sized exactly, the second fills it in
     * input order. For example, {entry, string, entry} gives a two-element array, and empty input
     * gives an empty array.
     */
    public static AudioEntry[] isolateAudioEntries(Object[] objects) {
        int numAudioEntries = 0;
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] instanceof AudioEntry)
                numAudioEntries++;
        }
        AudioEntry[] audioEntries = new AudioEntry[numAudioEntries];
        numAudioEntries = 0;
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] instanceof AudioEntry)
                audioEntries[numAudioEntries++] = (AudioEntry) objects[i];
        }
        return audioEntries;
    }

    protected void doWork(ActionContext context) throws Exception {
        // The selection is left as it was before the action.
        setSelectionAfterAction(getSelectionBeforeAction(context));
        Object[] objects = getChangedObjects(context);
        // the previous values are recorded only on the first run
        if (old == null) {
            old = new Hashtable();
            if (type == TYPE_CHANGE_VOLUME) {
                for (int i = 0; i < objects.length; i++) {
                    AudioEntry entry = ((AudioEntry) objects[i]);
                    old.put(new Long(entry.getID()), new Float(entry.getVolume()));
                }
            } else if (type == TYPE_CHANGE_LOOP) {
                for (int i = 0; i < objects.length; i++) {
                    AudioEntry entry = ((AudioEntry) objects[i]);
                    old.put(new Long(entry.getID()), new Boolean(entry.isLooping()));
                }
            } else if (type == TYPE_CHANGE_ALL) {
                for (int i = 0; i < objects.length; i++) {
                    AudioEntry entry = ((AudioEntry) objects[i]);
                    // The parent ID is saved with start and duration so that undoWork can tell
                    // whether the entry changed tracks.
                    Number[] n = new Number[] { new Double(entry.getStartTime()), new Double(entry.getDuration()), new Long(((AudioTrack) entry.getParent()).getID()) };
                    old.put(new Long(entry.getID()), n);
                }
            }
        }
        if (type == TYPE_CHANGE_VOLUME) {
            for (int i = 0; i < objects.length; i++) {
                AudioEntry entry = ((AudioEntry) objects[i]);
                entry.setVolume(volume);
            }
        } else if (type == TYPE_CHANGE_LOOP) {
            for (int i = 0; i < objects.length; i++) {
                AudioEntry entry = ((AudioEntry) objects[i]);
                entry.setLooping(newLooping);
            }
        } else if (type == TYPE_CHANGE_ALL) {
            // The target track is resolved from its stored ID on each run rather than held as a
            // reference.
            AudioTrack newParent = (AudioTrack) context.getDocument().getObjectByID(parentID);
            for (int i = 0; i < objects.length; i++) {
                AudioEntry entry = ((AudioEntry) objects[i]);
                // Moving to another track: the entry is removed from its old track, given the new
                // duration, then added to the new track at the new start time.
                if (entry.getParent() != newParent) {
                    AudioTrack oldParent = (AudioTrack) entry.getParent();
                    oldParent.remove(entry);
                    entry.setDuration(duration);
                    newParent.addAudioEntry(entry, startTime);
                } else {
                    // Same track: the duration is zeroed, the start is moved, then the new
                    // duration is applied; undoWork uses the same order.
                    entry.setDuration(0);
                    entry.setStartTime(startTime);
                    entry.setDuration(duration);
                }
            }
        }
    }

    public boolean isVisual(ActionContext context) {
        return false;
    }

    protected void undoWork(ActionContext context) throws Exception {
        setSelectionAfterAction(getSelectionBeforeAction(context));
        Object[] objects = getChangedObjects(context);
        for (int i = 0; i < objects.length; i++) {
            AudioEntry entry = ((AudioEntry) objects[i]);
            if (type == TYPE_CHANGE_VOLUME) {
                Number n = (Number) old.get(new Long(entry.getID()));
                entry.setVolume(n.floatValue());
            } else if (type == TYPE_CHANGE_LOOP) {
                Boolean b = (Boolean) old.get(new Long(entry.getID()));
                entry.setLooping(b.booleanValue());
            } else if (type == TYPE_CHANGE_ALL) {
                Number[] n = (Number[]) old.get(new Long(entry.getID()));
                // If the saved parent ID equals the target parentID, the entry never left its
                // track and is restored in place. Otherwise it is taken off its current track and
                // re-added to the saved track at its old start.
                if (n[2].longValue() == parentID) {
                    entry.setDuration(0);
                    entry.setStartTime(n[0].doubleValue());
                    entry.setDuration(n[1].doubleValue());
                } else {
                    AudioTrack parent = (AudioTrack) context.getDocument().getObjectByID(n[2].longValue());
                    ((AudioTrack) entry.getParent()).remove(entry);
                    entry.setDuration(n[1].doubleValue());
                    entry.setStartTime(n[0].doubleValue());
                    parent.addAudioEntry(entry, n[0].doubleValue());
                }
            }
        }
    }

    /**
     * Merging needs the same type. The earlier action takes this action's values, and this action
     * shares the earlier table of prior values when it exists. Returning true reports that the
     * merge happened.
     */
    protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
        ChangeAudioEntryAction earlier = (ChangeAudioEntryAction) earlierAction;
        if (earlier.type != this.type)
            return false;
        // Volume is copied here.
        earlier.volume = this.volume;
        earlier.newLooping = this.newLooping;
        earlier.parentID = this.parentID;
        earlier.startTime = this.startTime;
        earlier.duration = this.duration;
        if (earlier.old != null)
            this.old = earlier.old;

        return true;
    }
}
