/*
 * Stores one audio entry under the audio key on each visual component that was given, and
 * remembers the values it replaced so that undo can put them back. The constructors filter the
 * supplied objects down to visual components and reject an empty result. When a non-null entry is
 * given, its file is published as a collaboration resource under a fixed name. When resources are
 * attached, the received file is set back into the entry. Locks are requested on the sound
 * property of each changed node.
 */
package com.t4l.visual.action;

import com.google.common.collect.Maps;
import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.resource.CollaborationResourceGenerator;
import com.t4l.collaboration.resource.FileCollaborationResource;
import com.t4l.io.SerializableFile;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualComponent;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**An undoable action to set the given audio onto the given visual components.
 */
public class SetAudio extends AsynchronousAction {

    private static final long serialVersionUID = -6554240185484281048L;
    private static final String SET_AUDIO_FILE="SetAudio.File";
    public static final String SOUND_LOCK = "Canvas.Sound";

    /**
     * Fixed at construction. When the new value is null, doWork stores null under the audio key,
     * and no file resource is published or required.
     */
    final boolean hasNewValue;
	AudioEntry newValue;

	/**
	 * Parallel to the order of getChangedObjects. It is filled only on the first doWork, so a redo
	 * does not overwrite the original values with the new one.
	 */
	AudioEntry[] oldValues;

	public SetAudio(InitiatingActionContext context, AudioEntry newValue, Object eventKey) throws LockedException {
		this(context, context.getSelectionModel().getSelection(), newValue, eventKey);
	}

	public SetAudio(InitiatingActionContext context, Object[] objects, AudioEntry newValue, Object eventKey) throws LockedException {
		super(context, isolateVisualComponentObjects(objects), eventKey);
		hasNewValue=newValue!=null;
		this.newValue = newValue;
		// This is measured after super has received the filtered array. For example, a selection
		// holding only non-visual objects yields zero members and throws.
		if (getChangedObjects(context).length == 0) {
			throw new IllegalArgumentException("Illegal attempt to change the audio when there supported members provided.");
		}
	}
	
	@Override
	public Collection<? extends com.t4l.collaboration.locking.Lock> getRequiredLocks(
			com.t4l.action.Action.ActionContext context) {
		return DocumentNodeLock.lockProperties(SOUND_LOCK, getChangedObjects(context,false));
	}
	
	@Override
	public Map<String, CollaborationResourceGenerator> getPublishedResources() {
		Map<String, CollaborationResourceGenerator> resources=Maps.newHashMap();
		if(hasNewValue){
			resources.put(SET_AUDIO_FILE, new FileCollaborationResource(newValue.getFile(),true,true));
		}
		return resources;
	}
	
	@Override
	public List<String> getRequiredResources() {
		if(hasNewValue){
			return Arrays.asList(SET_AUDIO_FILE);
		}
		else
			return super.getRequiredResources();
	}
	
	@Override
	public void attachPublishedResources(Map<String, Serializable> resources) throws Exception {
		super.attachPublishedResources(resources);
		// The entry is absent when no new value was published; newValue then keeps its own file
		// and is never dereferenced.
		SerializableFile resource=(SerializableFile) resources.get(SET_AUDIO_FILE);
		if(resource!=null){
			File f=resource.getFile();
			newValue.setFile(f);
		}
	}

	/**
	 * Uses two passes: the first counts matches so the array is exactly sized, and the second
	 * copies them in their original order, dropping every non-VisualComponent.
	 */
	public static VisualComponent[] isolateVisualComponentObjects(Object[] objects) {
		int ctr = 0;
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] instanceof VisualComponent)
				ctr++;
		}

		VisualComponent[] result = new VisualComponent[ctr];
		ctr = 0;
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] instanceof VisualComponent)
				result[ctr++] = (VisualComponent) objects[i];
		}
		return result;
	}

	protected void doWork(ActionContext context) throws Exception {
		DocumentNode[] obj = getChangedObjects(context);
		if (oldValues == null) {
			oldValues = new AudioEntry[obj.length];
			for (int i = 0; i < obj.length; i++) {
				oldValues[i] = (AudioEntry) obj[i].getValue(AudioUtilities.KEY_AUDIO);
			}
		}
		for (int i = 0; i < obj.length; i++) {
			((VisualComponent) obj[i]).setValue(AudioUtilities.KEY_AUDIO, newValue);
		}
	}

	protected void undoWork(ActionContext context) throws Exception {
		Object[] obj = getChangedObjects(context);
		for (int i = 0; i < obj.length; i++) {
			((VisualComponent) obj[i]).setValue(AudioUtilities.KEY_AUDIO, oldValues[i]);
		}
	}

	protected boolean concatenateAfter(com.t4l.action.Action.ActionContext context, Action earlierAction) {
		SetAudio earlier = (SetAudio) earlierAction;
		// Taking the earlier action's captured values means that undoing the merged action
		// restores the audio from before the first of the merged changes.
		oldValues = earlier.oldValues;
		return true;
	}
}
