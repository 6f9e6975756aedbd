/*
 * Hosts a collaboration group: on construction it publishes an "initial" resource that joining
 * users fetch, built by pausing the group after a loopback handshake, saving the document and
 * capturing the current locks and saved file bytes. messageReceived hands DO_SAVE requests to a
 * background thread that waits for the last seen action before saving, records action IDs, and
 * collects join and read requests in pendingRequests. Adding a request, and removals made with
 * markDirty true or through approveAll and denyAll, call markDirty, which schedules
 * updateOrShowDialog on the event dispatch thread to show, rebuild or dispose the approval dialog.
 * Approving or denying sends a user message back to the requester and then drops the request from
 * the list.
 */
package com.t4l.ib.pixie.collaboration;

import com.obberex.swing.DialogFooter;
import com.obberex.swing.QDialog;
import com.google.common.base.Objects;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.collaboration.CollaborationActionMessage;
import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationMessage;
import com.t4l.collaboration.Collaborator;
import com.t4l.collaboration.jms.JMSCollaborationNetwork;
import com.t4l.collaboration.locking.HeldLock;
import com.t4l.collaboration.resource.CollaborationResourceGenerator;
import com.t4l.ib.pixie.PixieFrame;
import com.t4l.io.MiscIO;
import com.t4l.swing.AbstractDialog;
import com.t4l.swing.AbstractDialogFactory;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.ToolbarButton;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class PixieCollaborationHost extends PixieCollaborationService {
    /**
     * Loaded once from PixieFrame's resources folder and shared by the approve and deny buttons on
     * every request row.
     */
    private static ImageIcon approveIcon = new ImageIcon(
            PixieFrame.class.getResource("resources/pixieJoinTeam24.png"));
    private static ImageIcon denyIcon = new ImageIcon(
            PixieFrame.class.getResource("resources/pixieLeaveTeam24.png"));
    
    /**
     * Pairs a requesting collaborator with the kind of request; equals and hashCode cover both
     * fields, so a new instance built from a cancel message matches the stored one when
     * removePending calls List.remove.
     */
    public static class UserRequest {
        Collaborator user;
        //TODO: make this a boolean so instead doing type.getApprovalMessage, you can ask if it's a join request; will require refactoring.
        UserRequestType requestType;
        public UserRequest(Collaborator user, UserRequestType requestType) {
            this.user=user;
            this.requestType=requestType;
        }
        @Override
        public String toString() {
            return Objects.toStringHelper(this).add("user", user).add("type", requestType).toString();
        }
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof UserRequest) {
                UserRequest rhs=(UserRequest)obj;
                // Guava's Objects.equal treats two nulls as equal, so requests with a null user or
                // type still compare without throwing.
                return Objects.equal(user,rhs.user) && Objects.equal(requestType,rhs.requestType);
            }
            return false;
        }
        @Override
        public int hashCode() {
            return Objects.hashCode(user,requestType);
        }
    }
    
    /**
     * Each constant carries the message types sent back to the requester; approve reads
     * getApprovalMessage, while deny chooses its string by comparing requestType to JOIN.
     */
    enum UserRequestType {
        JOIN("USER_APPROVED_TO_JOIN","USER_NOT_APPROVED_TO_JOIN"),
        READ("USER_APPROVED_TO_READ","USER_NOT_APPROVED_TO_READ");
        private final String approvalMessage;
        private final String denialMessage;
        private UserRequestType(String approvalMessage, String denialMessage) {
            this.approvalMessage=approvalMessage;
            this.denialMessage=denialMessage;
        }
        public String getApprovalMessage() {
            return approvalMessage;
        }
        public String getDenialMessage() {
            return denialMessage;
        }
    }
    

    /**
     * Serializable snapshot handed to joining users through the "initial" resource: the loopback
     * message ID at which it was taken, the locks held at that moment and the saved document's
     * bytes, all stored as given.
     */
    public static class GroupStartupInfo implements Serializable {
        public final String startingMessageID;
        public final Set<HeldLock> locks;
        public final byte[] documentBytes;
        public GroupStartupInfo(String messageID,Set<HeldLock> locks,byte[] bytes) {
            this.startingMessageID=messageID;
            this.locks=locks;
            this.documentBytes=bytes;
        }
    }
    /**
     * Constructs a new <i>PixieCollaborationHost</i> using the supplied parameters as class members, and publishes
     * the initial resource that joining users receive.
     *
     * @param pixieFrame The <i>PixieFrame</i> this host belongs to.
     * @param group The <i>CollaborationGroup</i> that is hosted.
     */

    public PixieCollaborationHost(PixieFrame pixieFrame,CollaborationGroup group) {
        super(pixieFrame,group);
        try {
            // The generator builds the snapshot each time the group asks for the resource; any
            // exception from publishing, checked or not, leaves the constructor through rethrow.
            group.publishResource( "initial", "initial", new CollaborationResourceGenerator() {
                @Override
                public Serializable getResource() throws Exception {
                    // Locks the same monitor as the synchronized request methods, so a snapshot
                    // and approve, deny or dialog bookkeeping never run at the same time.
                    synchronized(PixieCollaborationHost.this) {
                        //Send a loopback message; once it comes back, pause the group so that the save and the
                        //current locks reflect every message up to that point.
                        CollaborationMessage message=new CollaborationMessage(group.getSelf(), "foo", "");
                        // The handshake waits for the loopback message with a limit of 1000;
                        // handleResponse returns true and pauses the group only when the returned
                        // ID matches the one sent, and onTimeout throws, which aborts getResource
                        // before anything is saved.
                        new JMSCollaborationNetwork.Handshake(group, message,null, 1000){
                            @Override
                            public boolean handleResponse(CollaborationMessage msg) {
                                if (msg.getMessageID().equals(message.getMessageID())){
                                    group.pause();
                                    return true;
                                }
                                return false;
                            }
                            @Override
                            public boolean onTimeout() throws CollaborationException {
                                throw new CollaborationException("Did not receive loopback message");
                            }}.doHandshake();
                        // The try/finally makes sure the group resumes even if the save or the
                        // lock lookup throws; otherwise the paused group would stop handling
                        // messages.
                        Set<HeldLock> locks;
                        try {
                        // The save is skipped when canSave is false, in which case the bytes below
                        // come from whatever file getSavedFile already points at; statusBarOnly
                        // marks the save task for status-bar progress.
                        if (PixieFrame.canSave(pixieFrame.getDocumentEditor())) {
                            TaskDescription taskDescription=new TaskDescription();
                            taskDescription.setValue("statusBarOnly", "true");
                            pixieFrame._doSave(taskDescription);
                        }
                        locks=PixieCollaborationHost.this.pixieFrame.getDocumentEditor().getCollaborationGroup().getCurrentLocks();
                        } finally {
                        group.resume();
                        }
                        //Now we grab the documentBytes of the saved file
                        File saved=pixieFrame.getDocumentEditor().getSavedFile();
                        // The file is read after the group has resumed, but the lock set and
                        // message ID were captured while it was paused.
                        byte[] bytes=MiscIO.getBytesFromFile(saved);
                        return new GroupStartupInfo(message.getMessageID(),locks,bytes);
                    }
                }

                @Override
                public boolean isUniversal() {
                    return true;
                }

                @Override
                public boolean isPersistent() {
                    return false;
                }
            } );
        }catch(Throwable t) {throw rethrow(t);}
    }


    /**
     * Overrides <i>PixieCollaborationService.messageReceived()</i>.  This gatekeeper processes save operation
     * requests, join and read requests, and records the ID of the last received action.
     *
     * @param msg The next <i>CollaborationMessage</i> available for processing.
     */

    public void messageReceived(CollaborationMessage msg) {
        //host, interested in DO_SAVE messages. Let's wait for the last action, then save.
        if (msg instanceof CollaborationMessage.CollaborationSaveMessage) {
            CollaborationMessage.CollaborationSaveMessage saveMsg=(CollaborationMessage.CollaborationSaveMessage)msg;
            // Only DO_SAVE is acted on; other save message types fall through silently.
            if ("DO_SAVE".equals(saveMsg.getMessageType())) doSave(saveMsg);
        } else if (msg.getMessageType().equals("USER_REQUESTING_TO_JOIN")) {
        	// Join and read requests and their cancellations are matched by source and type, so
        	// cancelling a join leaves any pending read request from the same user in place.
        	addPending(new UserRequest(msg.getSource(),UserRequestType.JOIN));
        } else if (msg.getMessageType().equals("USER_REQUEST_TO_JOIN_CANCELLED")) {
        	removePending(new UserRequest(msg.getSource(),UserRequestType.JOIN),true);
        } else if (msg.getMessageType().equals("USER_REQUESTING_TO_READ")){
        	addPending(new UserRequest(msg.getSource(),UserRequestType.READ));
        } else if (msg.getMessageType().equals("USER_REQUEST_TO_READ_CANCELLED")) {
        	removePending(new UserRequest(msg.getSource(),UserRequestType.READ),true);
        } else if (msg instanceof CollaborationActionMessage.CollaborationDoActionMessage)  {
            final CollaborationActionMessage.CollaborationDoActionMessage doActionMessage=(CollaborationActionMessage.CollaborationDoActionMessage)msg;
            // Kept so doSave knows which action must be applied before a later save request is
            // carried out.
            lastActionID = doActionMessage.getActionID();
        }
    }
    
    private String lastActionID;

    private void doSave(final CollaborationMessage.CollaborationSaveMessage saveMsg) {
        // Captured now rather than inside the thread, so the save waits for the actions received
        // before this request and not for ones arriving afterwards; a separate thread keeps
        // messageReceived from blocking while it waits.
        final String lastReceivedAction = lastActionID;
        final TaskDescription saveTask = saveMsg.getTaskDescription();
        Thread thread=new Thread("Save Request From " + saveTask.getValue("collaboratorID")) {
            public void run()    {
                pixieFrame.getActionManager().waitForAction(lastReceivedAction);
                if ("DO_SAVE".equals(saveMsg.getMessageType()))    {
                    pixieFrame.doSave(saveTask);
                }
            }
        };
        thread.start();
    }

    /**
     * Duplicates are allowed; remove drops only the first equal entry, so a request sent twice
     * needs two removals.
     */
    List<UserRequest> pendingRequests=Lists.newArrayList();
    private synchronized void addPending(UserRequest request) {
    	pendingRequests.add(request);
        markDirty();
    }
    /**
     * markDirty false lets approveAll and denyAll remove many requests and refresh the dialog once
     * at the end.
     */
    private synchronized void removePending(UserRequest request, boolean markDirty) {
    	pendingRequests.remove(request);
        if (markDirty)
            markDirty();
    }
                
    private synchronized void approve(UserRequest request, boolean markDirty) {
        System.out.println("PixieCollaborationHost: Approving: " + request);
        // A failed send is only printed; the request is still removed, so the requester gets no
        // reply.
        try {
            group.sendMessage(request.user,new CollaborationMessage.CollaborationUserMessage(group.getSelf(), request.requestType.getApprovalMessage(), null));
        }
        catch (CollaborationException e) {e.printStackTrace();}
        removePending(request,markDirty);
    }
    
    private synchronized void approveAll() {
        // Iterates over a copy because approve removes entries from pendingRequests, which would
        // otherwise make the loop's iterator fail.
        for (UserRequest r : Lists.newArrayList(pendingRequests)) {
            approve(r,false);
        }
        markDirty();
    }
    
    private synchronized void deny(UserRequest request, boolean markDirty) {
        System.out.println("PixieCollaborationHost: Denying: " + request);
        try {
            String message = request.requestType==UserRequestType.JOIN?"USER_NOT_APPROVED_TO_JOIN" : "USER_NOT_APPROVED_TO_READ";
            group.sendMessage(request.user,new CollaborationMessage.CollaborationUserMessage(group.getSelf(), message, null));
        }
        catch (CollaborationException e) {e.printStackTrace();}
        removePending(request,markDirty);
    }
    
    private synchronized void denyAll() {
        for (UserRequest r : Lists.newArrayList(pendingRequests)) {
            deny(r,false);
        }
        markDirty();
    }
    
    /**
     * dirty is set by markDirty and checked by updateOrShowDialog; dialog stays null whenever no
     * approval window exists.
     */
    boolean dirty=false;
    AbstractDialog dialog=null;
    private synchronized void markDirty() {
        dirty=true;
        System.out.println("marked dirty");
        // Dialog work runs on the event dispatch thread, so Swing components are only touched
        // there even when markDirty is called from a message thread.
        MiscAWT.runInEventDispatchThread( false, updateOrShowDialog );
    }
    private Runnable updateOrShowDialog=new Runnable() {
        public void run(){
            System.out.println("entered update or show");
            if (!dirty)
                return;
            // Requests with no dialog open a new one, requests with a dialog rebuild its panel,
            // and an empty list disposes the dialog and nulls it so the next request starts fresh.
            if (pendingRequests.size()>0) {
                if (dialog==null)
                    showDialog();
                else
                    updateDialog();
            } else {
                if (dialog!=null) {
                    dialog.dispose();
                    dialog=null;
                }
            }
        }
    };
    JPanel approvalPanel;
    JButton denyAll = new JButton(Strings.Get("PixieCollaborationHost.DenyAll"));
    JButton approveAll = new JButton(Strings.Get("PixieCollaborationHost.ApproveAll"));
    /**
     * Builds the dialog, fills it through updateDialog and shows it; both footer buttons only hide
     * it, and the code after setVisible reads which footer button was last selected and applies it
     * to every pending request, with any other result leading to denyAll.
     */
    private void showDialog() {
        approvalPanel=new JPanel();
        approvalPanel.setLayout(new GridBagLayout());
        dialog=AbstractDialogFactory.getGlobal().createDialog(pixieFrame);
        dialog.setResizable(false);
        
        ActionListener hideListener=new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialog.setVisible(false);
            }
        };
        DialogFooter footer=new DialogFooter(null,new JComponent[]{
                approveAll,
                denyAll,
        },false,approveAll);
        approveAll.addActionListener(hideListener);
        denyAll.addActionListener(hideListener);
        
        // The QDialog is built only to borrow its title and laid-out content pane, then disposed.
        QDialog qd=new QDialog(pixieFrame,Strings.Get("PixieCollaborationHost.RequestToJoinTitle"),QDialog.getIcon(QDialog.PLAIN_MESSAGE),approvalPanel,footer,true);
        dialog.setTitle(qd.getTitle());
        dialog.getContentPane().add(qd.getContentPane());
        qd.dispose();
        
        updateDialog();
        
        dialog.pack();
        dialog.setLocationRelativeTo(pixieFrame);
        dialog.setVisible(true);
        if (approveAll==footer.getLastSelectedComponent())
            approveAll();
        else
            denyAll();
    }
    
    /**
     * Rebuilds the panel from the current pendingRequests. For example, one join request gives a
     * single sentence with Approve and Deny buttons; 4 join requests give a header, 3 rows and a
     * remainder line for 1; 2 join and 3 read requests lower the limit to 2 per section, showing 2
     * join rows, then 2 read rows plus a remainder line for 1.
     */
    public void updateDialog() {
        approvalPanel.removeAll();
        Multimap<UserRequestType,UserRequest> requestsByType=ArrayListMultimap.create();
        for (UserRequest r : pendingRequests)
            requestsByType.put(r.requestType, r);
        Collection<UserRequest> joinRequests=requestsByType.get(UserRequestType.JOIN);
        Collection<UserRequest> readRequests=requestsByType.get(UserRequestType.READ);
        
        GridBagConstraints c = new GridBagConstraints();
        c.gridx=0;
        c.gridy=0;
        c.gridwidth=GridBagConstraints.REMAINDER;
        c.fill=GridBagConstraints.HORIZONTAL;
        c.weightx=1;
        if (pendingRequests.size()==1) {
            //special case: just one pending request
            UserRequest request=pendingRequests.get(0);
            String key=request.requestType==UserRequestType.JOIN?"PixieCollaborationHost.SingleRequest_Join":"PixieCollaborationHost.SingleRequest_Read";
            String text=Strings.Get(key,request.user.getUserName());
            c.insets=new Insets(5,5,5,5);
            approvalPanel.add(createTextComponent(text),c);
            approveAll.setText(Strings.Get("PixieCollaborationHost.Approve"));
            denyAll.setText(Strings.Get("PixieCollaborationHost.Deny"));
        } else {
            approveAll.setText(Strings.Get("PixieCollaborationHost.ApproveAll"));
            denyAll.setText(Strings.Get("PixieCollaborationHost.DenyAll"));
            int numToShow=3;
            if (joinRequests.size()>0 && readRequests.size()>0)
                numToShow=2;
            JPanel joinPanel=formatApprovalRows(joinRequests,numToShow,
                    "PixieCollaborationHost.MultipleRequests_MultipleJoin",
                    "PixieCollaborationHost.MultipleRequests_SingleJoin",
                    "PixieCollaborationHost.ApproveTip_Join",
                    "PixieCollaborationHost.DenyTip_Join");
            JPanel readPanel=formatApprovalRows(readRequests,numToShow,
                    "PixieCollaborationHost.MultipleRequests_MultipleRead",
                    "PixieCollaborationHost.MultipleRequests_SingleRead",
                    "PixieCollaborationHost.ApproveTip_Read",
                    "PixieCollaborationHost.DenyTip_Read");
            // formatApprovalRows returns an empty panel for an empty collection, so a section with
            // no requests adds nothing and does not advance gridy.
            if (joinPanel.getComponentCount()>0) {
                approvalPanel.add(joinPanel,c);
                c.gridy++;
            }
            if (readPanel.getComponentCount()>0) {
                // A 10-pixel top inset separates the read section only when a join section was
                // already added above it.
                if (approvalPanel.getComponentCount()>0)
                    c.insets=new Insets(10,0,0,0);
                approvalPanel.add(readPanel,c);
                c.gridy++;
            }
        }
        DialogFooter.normalizeButtons(new JButton[]{approveAll, denyAll});
        // Packs again because the row count and button texts may have changed the preferred size.
        dialog.pack();
    }
    /**
     * With more than one request the header comes from the first key, with exactly one from the
     * second; callers pass the Multiple... key first. Rows stop at numToShow, and any surplus is
     * summed in one remainder line.
     */
    private JPanel formatApprovalRows(Collection<UserRequest> requests,int numToShow,
            String singleRequestHeaderKey,String multipleRequestHeaderKey,String approvalTip,String denialTip) {
        JPanel panel=new JPanel(new GridBagLayout());

        GridBagConstraints c=new GridBagConstraints();
        c.gridx=0;
        c.gridy=0;
        c.gridwidth=GridBagConstraints.REMAINDER;
        c.fill=GridBagConstraints.HORIZONTAL;
        if (requests.size()>1) {
            panel.add(createTextComponent(Strings.Get(singleRequestHeaderKey)),c);
            c.gridy++;
        } else if (requests.size() == 1) {
            panel.add(createTextComponent(Strings.Get(multipleRequestHeaderKey)),c);
            c.gridy++;
        }
        Iterator<UserRequest> iter=requests.iterator();
        // Each row's buttons act on that one request and pass markDirty true, so the dialog is
        // rebuilt or closed after each click.
        for (int i=0;iter.hasNext() && i<numToShow;i++) {
            final UserRequest request=iter.next();
            final JLabel label=new JLabel(request.user.getUserName());
            final JButton approveButton=new ToolbarButton(approveIcon,null);
            approveButton.setToolTipText(Strings.Get(approvalTip));
            approveButton.setPreferredSize(new Dimension(30,30));
            approveButton.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    approve(request,true);
                }});
            final JButton denyButton=new ToolbarButton(denyIcon,null);
            denyButton.setToolTipText(Strings.Get(denialTip));
            denyButton.setPreferredSize(new Dimension(30,30));
            denyButton.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    deny(request,true);
                }});
            // The name column stretches with weightx 1 while the two buttons keep fixed columns 1
            // and 2; the 15-pixel outer insets pad the row's left and right edges.
            c.gridx=0;
            c.gridwidth=1;
            c.weightx=1;
            c.fill=GridBagConstraints.HORIZONTAL;
            c.anchor=GridBagConstraints.WEST;
            c.insets=new Insets(5,15,0,5);
            panel.add(label,c);
            c.gridx=1;
            c.weightx=0;
            c.fill=GridBagConstraints.NONE;
            c.anchor=GridBagConstraints.CENTER;
            c.insets=new Insets(5,5,0,5);
            panel.add(approveButton,c);
            c.gridx=2;
            c.insets=new Insets(5,5,0,15);
            panel.add(denyButton,c);
            c.gridy++;
        }
        if (requests.size()>numToShow) {
            // For example, 5 requests with numToShow 3 leave 2, which selects the plural text with
            // the count filled in; exactly 1 uses the singular text.
            int remainder=requests.size()-numToShow;
            String remainderText;
            if (remainder==1)
                remainderText=Strings.Get("PixieCollaborationHost.RemainderLineSingular");
            else
                remainderText=Strings.Get("PixieCollaborationHost.RemainderLineMultiple",remainder);
            SimpleTextBox remainderTextBox=new SimpleTextBox(approveAll.getFont(),remainderText,Color.black,true);
            remainderTextBox.setAlignment(SwingConstants.CENTER);
            c.gridx=0;
            c.anchor=GridBagConstraints.WEST;
            c.gridwidth=GridBagConstraints.REMAINDER;
            c.insets=new Insets(5,15,0,5);
            panel.add(new SimpleTextBoxComponent(remainderTextBox,200),c);
            c.gridy++;
        }
        return panel;
    }
    
    private SimpleTextBoxComponent createTextComponent(String text) {
        // Uses the approve button's font, so headers match the footer buttons' typeface.
        SimpleTextBox headerText=new SimpleTextBox(approveAll.getFont(),"",Color.black,true);
        headerText.setAlignment(SwingConstants.CENTER);
        headerText.setText(text);
        return new SimpleTextBoxComponent(headerText,200);
    }

    //Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so Java's type rules let any
        // Throwable, checked or not, escape without a throws clause; the RuntimeException return
        // type lets callers write "throw rethrow(t)" so the branch is seen to end.
        throw (T) thrown;
    }
}
