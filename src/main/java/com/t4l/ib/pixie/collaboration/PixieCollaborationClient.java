package com.t4l.ib.pixie.collaboration;

import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationMessage;
import com.t4l.collaboration.local.LocalCollaborationGroup;
import com.t4l.ib.pixie.PixieFrame;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;

import javax.swing.JOptionPane;

/**
 * <i>PixieCollaborationClient</i> is used when the local user does not own the collaboration group.
 * This class mostly handles messages interjected during the collaboration session
 * and otherwise does nothing.
 */

public class PixieCollaborationClient extends PixieCollaborationService {
    
    /**
     * Constructs a new <i>PixieCollaborationClient</i> using the supplied parameters as class members.
     *
     * @param pixieFrame The <i>PixieFrame</i> this client belongs to.
     * @param group The <i>CollaborationGroup</i> the client takes part in.
     */

    public PixieCollaborationClient(PixieFrame pixieFrame,CollaborationGroup group) {
        super(pixieFrame,group);
    }

    /**
     * Overrides <i>PixieCollaborationService.messageReceived()</i>.  This method checks to see if the message is from
     * a party during a save operation.  If so, the set of save operations maintained by the client will be adjusted so that the
     * client can dynamically monitor the progress of other users' save operations.  If the host closes, goes missing
     * or blocks this user, the frame falls back to a local group and asks the user whether to save.
     *
     * @param msg The next <i>CollaborationMessage</i> available for processing.
     */

    public synchronized void messageReceived(CollaborationMessage msg) {
        // Returns early when there is no group, when this user owns the group, or once the service
        // has been stopped, so a client never acts as host.
        if (group==null || group.isSelfOwned() || stopped) return;
        String messageType=msg.getMessageType();
        if (msg instanceof CollaborationMessage.CollaborationSaveMessage) {
            CollaborationMessage.CollaborationSaveMessage saveMsg=(CollaborationMessage.CollaborationSaveMessage)msg;
            TaskDescription saveTask=saveMsg.getTaskDescription();
            // Only SAVE_UPDATE messages change state here; other save message types are ignored by
            // the client.
            if ("SAVE_UPDATE".equals(msg.getMessageType())) {
                updateSaveOperations(saveTask);
                // Besides the tracked set, any matching task already shown by the frame is updated
                // in place, so its progress display follows the remote save.
                TaskDescription existingSaveTask=getLocalSaveTaskMatch(saveTask);
                if(existingSaveTask!=null)existingSaveTask.assign(saveTask);
            }
        }
        else if (messageType.equals("USER_CLOSING") || messageType.equals("NETWORK_PERMANENTLY_DOWN") || messageType.equals("BLOCK_USER")) {
            // The frame is moved onto a local group before the modal question, so the choice below
            // applies to a document no longer tied to the host.
            CollaborationGroup localGroup=new LocalCollaborationGroup();
            pixieFrame.setCollaborationGroup(localGroup);
            pixieFrame.unselectControls();
            String dialogText=Strings.Get("PixieFrame.Collaboration.HostClosedWarning");
            // The host-closed text is the default; a network loss or a block replaces it.
            if (messageType.equals("NETWORK_PERMANENTLY_DOWN"))dialogText=Strings.Get("PixieFrame.Collaboration.HostMissingWarning");
            else if (messageType.equals("BLOCK_USER"))dialogText=Strings.Get("PixieFrame.Collaboration.UserBlockedMessage");
            int response=MessageDialog.showQuestionDialog(pixieFrame,dialogText,JOptionPane.YES_NO_OPTION);
            // Any answer other than YES, including dismissing the dialog, discards the editor
            // state and closes the frame.
            if (response!=JOptionPane.YES_OPTION)  {
                pixieFrame.getDocumentEditor().reset();
                pixieFrame.doClose();
            } else {
                pixieFrame.doSave(null);
            }
        }
    }

    /**
     * Entries are matched by their queueID value rather than by set equality, so one remote save
     * keeps a single entry across updates.
     */
    private HashSet<TaskDescription> saveOperations=new HashSet<TaskDescription>();
    private void updateSaveOperations(TaskDescription saveTask) {
        synchronized (saveOperations) {
            boolean found=false;
            // An explicit iterator is needed so entries can be removed while looping.
            for (Iterator<TaskDescription> iter=saveOperations.iterator();iter.hasNext();) {
                TaskDescription td=iter.next();
                if (Objects.equals(td.getValue("queueID"), saveTask.getValue("queueID"))) {
                    // A cancelled or finished save is dropped from the set instead of being
                    // updated.
                    if (saveTask.isCancelled() || saveTask.isFinished())   {
                        iter.remove();
                        found=true;
                        continue;
                    } 
                    td.assign(saveTask);
                    found=true;
                    continue;
                }
            }
            // Only a save not yet seen and still running is added; a finish or cancel for an
            // unknown queueID adds nothing.
            if (!found && !saveTask.isFinished() && !saveTask.isCancelled())saveOperations.add(saveTask);
        }
    }


    /**
     * Returns the <i>TaskDescription</i> of an existing save operation associated with the supplied <i>TaskDescription</i>,
     * if one exists.  A match is determined by the <i>TaskDescription</>'s queueID.
     *
     * @param originalSaveTask The recently received or initiated save operation.
     * @return The <i>TaskDescription</i> of an existing save operation with the same queueID, otherwise null.
     */

    public TaskDescription getSaveTask(TaskDescription originalSaveTask) {
        synchronized(saveOperations) {
            // Loops over a snapshot array taken while holding the lock on the set.
            TaskDescription[] saveTasks=saveOperations.toArray(new TaskDescription[saveOperations.size()]);
            for (TaskDescription saveTask:saveTasks) {
                if (Objects.equals(saveTask.getValue("queueID"), originalSaveTask.getValue("queueID"))) return saveTask;
            }
        }
        return null;
    }

    /**
     * Finds the frame's own task for an incoming save: first by queueID, then, if the save came
     * from this collaborator, by collaborator ID. Returns null when the save has no queueID or
     * nothing matches.
     */
    TaskDescription getLocalSaveTaskMatch(TaskDescription incomingSave) {
        String queueID=incomingSave.getValue("queueID");
        if (queueID==null)return null;
        TaskDescription[] allTasks=pixieFrame.getTaskDescriptions();
        for (int i=0;i<allTasks.length;i++) {
            if (queueID.equals(allTasks[i].getValue("queueID"))) return allTasks[i];
        }
        String collabID=incomingSave.getValue("collaboratorID");
        // The fallback runs only for saves whose collaboratorID equals this frame's ID, and
        // returns the first local task carrying that ID.
        if (collabID!=null && collabID.equals(pixieFrame.getCollaboratorID())) {//still trying to find a match, but this time let's try the collaborator ID of ourselves
            for (int i=0;i<allTasks.length;i++) {
                if (pixieFrame.getCollaboratorID().equals(allTasks[i].getValue("collaboratorID"))) return allTasks[i];
            }
        }
        return null;
    }
}
