/*
 * Splits the tasks a ModalDialogFeedbackManager would show between modal dialog panels and a small
 * status bar view. updatePanels sorts each task with isStatusBarTask, hands the dialog tasks to
 * the superclass, and replaces the watched status bar list that the SmallViewFeedbackManager
 * displays. showSaveTaskInDialog records a queue ID and re-sorts the last list, which moves that
 * task into the dialog.
 */
package com.t4l.ib.pixie;

import com.t4l.swing.ModalDialogFeedbackManager;
import com.t4l.swing.SmallViewFeedbackManager;
import com.t4l.swing.TaskDescription;
import com.t4l.util.WatchableVector;

import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JComponent;

public class PixieFrameDialogFeedbackManager extends ModalDialogFeedbackManager {
	private static final long serialVersionUID = 1L;
	
	protected PixieFrame pixieFrame;
	protected SmallViewFeedbackManager statusBarFeedbackManager = new SmallViewFeedbackManager();
	protected WatchableVector<TaskDescription> statusBarTasks = new WatchableVector<TaskDescription>();
	
	public PixieFrameDialogFeedbackManager(PixieFrame f){
		super(f);
		this.pixieFrame = f;
		statusBarFeedbackManager.setTaskDescriptions(this.statusBarTasks);
	}
	
	public JComponent getStatusBarComponent(){
		return statusBarFeedbackManager;
	}
	
	protected TaskDescription[] lastTaskList;

	@Override
	protected void updatePanels(TaskDescription[] array){
		// The array is kept so that showSaveTaskInDialog can sort it again without a new update.
		this.lastTaskList = array;
		Vector<TaskDescription> incomingStatusBarTasks = new Vector<TaskDescription>();
		Vector<TaskDescription> incomingDialogTasks = new Vector<TaskDescription>();
		for(int i = 0; i < array.length; i++){
			if(this.isStatusBarTask(array[i])){
				incomingStatusBarTasks.add(array[i]);
			}else{
				incomingDialogTasks.add(array[i]);
			}
		}
		super.updatePanels(incomingDialogTasks.toArray(new TaskDescription[incomingDialogTasks.size()]));
		statusBarTasks.replaceAll(incomingStatusBarTasks);
	}
	
	private TreeSet<String> saveIDs = new TreeSet<String>();
	
	public void showSaveTaskInDialog(TaskDescription td){
		this.saveIDs.add(td.getValue("queueID"));
		// Before the first update there is nothing to re-sort, and the ID only takes effect on the
		// next update.
		if(this.lastTaskList != null) updatePanels(lastTaskList);
	}
	
	/**
	 * A task with both IDs goes to the status bar unless it is this frame's collaborator's own or
	 * its queue ID was registered. Any other task goes there only if "statusBarOnly" parses as
	 * true, case-insensitively.
	 */
	protected boolean isStatusBarTask(TaskDescription taskDescription){
		String inCollabID = taskDescription.getValue("collaboratorID");
		String inQueueID = taskDescription.getValue("queueID");
		if(inQueueID != null && inCollabID != null){
			String myCollabID = this.pixieFrame.getCollaboratorID();
			if(myCollabID.equals(inCollabID)) return false;
			if(this.saveIDs.contains(inQueueID)){
				return false;
			}else{
				return true;
			}
		}
		
		String statusBarOnly = taskDescription.getValue("statusBarOnly");
		if(statusBarOnly != null && Boolean.valueOf(statusBarOnly)){
			return true;
		}
		return false;
		
	}
}
