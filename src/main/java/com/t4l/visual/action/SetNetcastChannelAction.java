/*
 * Changes one text field of the channel behind each selected netcast as an undoable action, with
 * the field chosen by a TYPE_ constant. The constructor keeps only VisualNetcast objects, rejects
 * an empty result and sets the after-action selection to the before-action selection. doWork
 * resolves each object's channel, saves the old field values once, then writes the new value;
 * undoWork writes the saved values back. The image field travels as a file path: the old image is
 * cached, and paths are loaded back through MiscAWT.uncache.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;

import java.awt.image.BufferedImage;
import java.io.File;

public class SetNetcastChannelAction extends Action {

	/**
	 * Counter used only to number the constants below in declaration order. It is declared first
	 * so it is zero when they are set.
	 */
	private static int ctr = 0;

	/**
	 * The values run from 0 for TYPE_NAME to 8 for TYPE_PUBLISH_TYPE.
	 */
	public static final int TYPE_NAME = ctr++,
			TYPE_AUTHOR = ctr++,
			TYPE_COPYRIGHT = ctr++,
			TYPE_DESCRIPTION = ctr++,
			TYPE_EMAIL = ctr++,
			TYPE_NETCASTIMAGE = ctr++,
			TYPE_NETCASTLINK = ctr++,
			TYPE_PUBDATE = ctr++,
			TYPE_PUBLISH_TYPE = ctr++;

	/**
	 * For TYPE_NETCASTIMAGE this holds a file path, or null for no image; for the other types it
	 * is the field's new text.
	 */
	String newValue;

	/**
	 * Saved field values in changed-object order. For the image type, each entry is the path of
	 * the cached copy of the old image, or null.
	 */
	String[] oldValues;

	/**
	 * One of the TYPE_ constants. Any other value makes doWork and undoWork set no field.
	 */
	int type;

	public SetNetcastChannelAction(DocumentEditor docEditor, int type, String newValue) throws LockedException {
		this(docEditor, type, newValue, null);
	} // end constructor

	public SetNetcastChannelAction(Action.InitiatingActionContext context, Object[] obj, int type, String newValue) throws LockedException {
		this(context, obj, type, newValue, null);
	}

	public boolean isVisual(ActionContext context){
		return false;
	}

	public SetNetcastChannelAction(DocumentEditor docEditor, int type, String newValue, Object eventKey) throws LockedException {
		this(
                docEditor.getActionManager().newActionContext(),
				docEditor.getSelectionModel().getSelection(),
				type, newValue, eventKey
				);
	}

	public SetNetcastChannelAction(Action.InitiatingActionContext context, Object[] obj, int type, String newValue, Object eventKey) throws LockedException {

		super(context, isolateNetcast(obj), eventKey);

		this.type = type;
		this.newValue = newValue;

		if (getChangedObjects(context).length == 0) {
			throw new IllegalArgumentException("Illegal attempt to set the name when there were no supported objects provided.");
		} // endif

		setSelectionAfterAction(getSelectionBeforeAction(context));

	} // end constructor

	/**
	 * Counts channels and netcasts together to size the array. It then stores each channel as is
	 * and each netcast as its channel, in input order.
	 */
	public static VisualNetcastChannel[] isolateNetcastChannel(Object[] array) {

		int ctr = 0;

		for (int i = 0; i < array.length; i++) {
			if (array[i] instanceof VisualNetcastChannel) {
				ctr++;
			} else if (array[i] instanceof VisualNetcast) {
				ctr++;
			} // endif
		} // end i loop

		VisualNetcastChannel[] result = new VisualNetcastChannel[ctr];
		ctr = 0;

		for (int i = 0; i < array.length; i++) {
			if (array[i] instanceof VisualNetcastChannel) {
				result[ctr++] = (VisualNetcastChannel) array[i];
			} else if (array[i] instanceof VisualNetcast) {
				result[ctr++] = ((VisualNetcast) array[i]).getChannel();
			} // endif
		} // end i loop

		return result;

	} // end method isolateNetcastChannel

	/**
	 * The same two-pass filter as isolateNetcastChannel, but it keeps only the VisualNetcast
	 * objects themselves.
	 */
	public static VisualNetcast[] isolateNetcast(Object[] array) {

		int ctr = 0;

		for (int i = 0; i < array.length; i++) {
			if (array[i] instanceof VisualNetcast) {
				ctr++;
			} // endif
		} // end i loop

		VisualNetcast[] result = new VisualNetcast[ctr];
		ctr = 0;

		for (int i = 0; i < array.length; i++) {
			if (array[i] instanceof VisualNetcast) {
				result[ctr++] = (VisualNetcast) array[i];
			} // endif
		} // end i loop

		return result;

	} // end method isolateNetcast

	protected boolean isConsideringTree(){
		return false;
	}

	protected void doWork(ActionContext context) throws Exception {

		Object[] obj = getChangedObjects(context);

		// Captured once, so a redo does not overwrite the values from before the first change.
		if (oldValues == null) {
			oldValues = new String[obj.length];
			for (int i = 0; i < obj.length; i++) {
				// A channel object is used directly, while a netcast contributes its channel.
				VisualNetcastChannel channel = null;
				if (obj[i] instanceof VisualNetcastChannel)
					channel = (VisualNetcastChannel) obj[i];
				if (obj[i] instanceof VisualNetcast)
					channel = ((VisualNetcast) obj[i]).getChannel();
				if (type == TYPE_NAME)
					oldValues[i] = channel.getName();
				else if (type == TYPE_AUTHOR)
					oldValues[i] = channel.getAuthor();
				else if (type == TYPE_COPYRIGHT)
					oldValues[i] = channel.getCopyright();
				else if (type == TYPE_DESCRIPTION)
					oldValues[i] = channel.getDescription();
				else if (type == TYPE_EMAIL)
					oldValues[i] = channel.getEmail();
				else if (type == TYPE_NETCASTIMAGE) {
					BufferedImage bi = channel.getNetcastImage();
					if (bi == null)
						oldValues[i] = null;
					else
						oldValues[i] = MiscAWT.cache(-1L, bi).getAbsolutePath();
				} else if (type == TYPE_NETCASTLINK)
					oldValues[i] = channel.getNetcastLink();
				else if (type == TYPE_PUBDATE)
					oldValues[i] = channel.getPubDate();
				else if (type == TYPE_PUBLISH_TYPE)
					oldValues[i] = channel.getPublishType();
			} // end i loop
		} //endif

		for (int i = 0; i < obj.length; i++) {
			VisualNetcastChannel channel = null;
			if (obj[i] instanceof VisualNetcastChannel)
				channel = (VisualNetcastChannel) obj[i];
			if (obj[i] instanceof VisualNetcast)
				channel = ((VisualNetcast) obj[i]).getChannel();
			if (type == TYPE_NAME)
				channel.setName(newValue);
			else if (type == TYPE_AUTHOR)
				channel.setAuthor(newValue);
			else if (type == TYPE_COPYRIGHT)
				channel.setCopyright(newValue);
			else if (type == TYPE_DESCRIPTION)
				channel.setDescription(newValue);
			else if (type == TYPE_EMAIL)
				channel.setEmail(newValue);
			else if (type == TYPE_NETCASTIMAGE) {
				if (newValue == null)
					channel.setNetcastImage(null);
				else
					channel.setNetcastImage(MiscAWT.uncache(null, new File(newValue), null));
			} else if (type == TYPE_NETCASTLINK)
				channel.setNetcastLink(newValue);
			else if (type == TYPE_PUBDATE)
				channel.setPubDate(newValue);
			else if (type == TYPE_PUBLISH_TYPE)
				channel.setPublishType(newValue);
		} // end i loop


    } // end doWork(ActionContext)

	protected void undoWork(ActionContext context) throws Exception {
		Object[] obj = getChangedObjects(context);
		for (int i = 0; i < obj.length; i++) {
			VisualNetcastChannel channel = null;
			if (obj[i] instanceof VisualNetcastChannel)
				channel = (VisualNetcastChannel) obj[i];
			if (obj[i] instanceof VisualNetcast)
				channel = ((VisualNetcast) obj[i]).getChannel();
			if (type == TYPE_NAME)
				channel.setName(oldValues[i]);
			else if (type == TYPE_AUTHOR)
				channel.setAuthor(oldValues[i]);
			else if (type == TYPE_COPYRIGHT)
				channel.setCopyright(oldValues[i]);
			else if (type == TYPE_DESCRIPTION)
				channel.setDescription(oldValues[i]);
			else if (type == TYPE_EMAIL)
				channel.setEmail(oldValues[i]);
			else if (type == TYPE_NETCASTIMAGE) {
				// A null saved value means the channel had no image, so none is restored.
				if (oldValues[i] == null)
					channel.setNetcastImage(null);
				else
					channel.setNetcastImage(MiscAWT.uncache(null, new File(oldValues[i]), null));
			} else if (type == TYPE_NETCASTLINK)
				channel.setNetcastLink(oldValues[i]);
			else if (type == TYPE_PUBDATE)
				channel.setPubDate(oldValues[i]);
			else if (type == TYPE_PUBLISH_TYPE)
				channel.setPublishType(oldValues[i]);
		} // end i loop

	} // end undoWork(ActionContext)

	/**
	 * Merges only with an earlier action on the same field, taking its saved values so that one
	 * undo restores the field to its state before the first action.
	 */
	protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
		SetNetcastChannelAction other = (SetNetcastChannelAction) earlierAction;
		if (other.type != this.type)
			return false;
		this.oldValues = other.oldValues;
		return true;
	}

} // end class SetNetcastChannelAction
