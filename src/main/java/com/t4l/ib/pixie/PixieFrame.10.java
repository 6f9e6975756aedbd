package com.t4l.ib.pixie;

import com.obberex.print.PrintLayout;
import com.obberex.swing.DialogFooter;
import com.obberex.swing.QDialog;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.t4l.UserCancelledException;
import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationGroupListing;
import com.t4l.collaboration.CollaborationNetwork;
import com.t4l.collaboration.CollaborationUserNotApprovedException;
import com.t4l.collaboration.local.LocalCollaborationGroup;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SimpleDocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.JoinCollaborationGroupJob;
import com.t4l.doc.swing.MultiFrameApplication;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedString;
import com.t4l.ib.pixie.collaboration.PixieCollaborationClient;
import com.t4l.ib.pixie.collaboration.PixieCollaborationHost;
import com.t4l.ib.pixie.collaboration.PixieCollaborationIcons;
import com.t4l.ib.pixie.collaboration.PixieCollaborationService;
import com.t4l.ib.pixie.collaboration.PixieCollaborationShowTeamPanel;
import com.t4l.image.SimpleBatchConverter;
import com.t4l.io.location.CollaborationLocation;
import com.t4l.prefs.general.LibraryViewPreference;
import com.t4l.print.DocumentEditorPrintLayout;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.ResourceLabelListCellRenderer;
import com.t4l.swing.SwingWorker;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.library.IOLocationLibraryObject;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.swing.library.ResourceObject;
import com.t4l.util.Strings;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.window.WindowManager;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.geom.Point2D;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.List;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class PixieFrame extends MultiFrameApplication  {

	PixieProjectMenu projectMenu;
	PixieCollaborationService collaborationService;
	
	JDialog batchConverterDialog;
	
	private static CollaborationNetwork collaborationNetwork;
	
	private void doPrint() { 
		lockButtons(); 
		try { 
			PrintLayout printLayout = new DocumentEditorPrintLayout(getDocumentEditor());
			int m = 36; // half-inch margins
			printLayout.setInsets(new Insets(m,m,m,m)); 
			// 18 points, which is a quarter inch, in the same units as the 36-point margins.
			printLayout.setInnerPadding(18);
			PixiePrintDialog options = new PixiePrintDialog(this, getDocumentEditor(), printLayout);
			options.pack(); 
			options.setLocationRelativeTo(null); 
			options.setVisible(true); 
		} catch(Exception ex) { 
			ex.printStackTrace(); 
		} finally { 
			unlockButtons();
			updateControls();
		} 
	}

	private void doClearGuides() {
		VisualCanvasPanel vcp = getVisualCanvasPanel(); 
		// Locked guides are never cleared.
		if(vcp == null || vcp.getGuides().areLocked()) return; 
		vcp.clearGuides(); 
	}
	
	public CollaborationGroup getCollaborationGroup() {
		if(getDocumentEditor() == null) return null;
		return getDocumentEditor().getCollaborationGroup();
	}
	
	public void setCollaborationGroup(CollaborationGroup group) {
		// With no editor there is nothing to attach the group to. It is closed here so it is not
		// left open with no owner.
		if(getDocumentEditor() == null){
			try {
				group.close();
			} catch (CollaborationException e) {
				e.printStackTrace();
			}
			return;
		}
		CollaborationGroup oldGroup = getDocumentEditor().getCollaborationGroup();
		// Passing the group that is already set does nothing, so the running service is kept.
		if(oldGroup != group) {
			if(oldGroup!=null){
				// Stop the old service before closing its group, so the service is no longer
				// running against a closed group.
				collaborationService.stop();
				try {
					oldGroup.close();
				} catch (CollaborationException e) {
					ErrorManager.println(e);
				}
			}
			getDocumentEditor().setCollaborationGroup(group);
			updateControls();
			// The service type follows ownership: a self-owned group gets a host service and any
			// other group a client service. It is built only after the editor holds the new group.
			if(group.isSelfOwned()){
				collaborationService = new PixieCollaborationHost(this, group);
			} else {
				collaborationService = new PixieCollaborationClient(this, group);
			}
		}
	}
	
	private void doPublishToCollaborationGroup(){
		unselectControls();
		
		// Publishing runs on its own thread, so the dialogs and the save below do not run on the
		// thread that called this method.
		new Thread(){
			public void run(){
				// step 1: save
				if(canSave(getDocumentEditor())){
					int r = MessageDialog.showQuestionDialog(PixieFrame.this, Strings.Get("Pixie.PublishCollaborationGroup.Save"),
							3, Strings.Get("Pixie.PublishCollaborationGroup.SaveTitle"), 
							"Pixie.PublishCollaborationGroup.SaveDialogKey");
					// A response of 0 abandons publishing without saving.
					if(r == 0) return;
					_doSave(null);
				}
				// Check again after the save attempt. If the document still needs saving, the save
				// did not succeed, and publishing stops because it requires a saved document.
				if(canSave(getDocumentEditor())){
					MessageDialog.showErrorDialog(
							PixieFrame.this, 
							Strings.Get("Pixie.PublishCollaborationGroup.SaveRequiredWarning")); 
					return;
				}
				
				// step 2: get name
				String publishName = getDocumentEditor().getName();
				
				// step 3: get group icon
				String previousIcon = (String) getPixieDocument().getValue("collaboration.icon");
				String icon = PixieCollaborationIcons.showChooseIconDialog(
						PixieFrame.this, 
						publishName, 
						previousIcon); 
				// A null icon means the chooser was dismissed. The exception ends this thread
				// before the document or the network is changed.
				if(icon==null) throw new UserCancelledException();
				// The chosen icon is stored on the document so the chooser can offer it again the
				// next time this document is published.
				getPixieDocument().setValue("collaboration.icon", icon);
				
				// step 4: publish to collaboration network
				try {
					CollaborationGroup group = collaborationNetwork.publish(
							publishName, 
							icon, 
							Pixie.getApplicationName(), 
							Float.toString(Pixie.getApplicationVersion()));
					setCollaborationGroup(group);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Controls are refreshed whether or not publishing failed.
					updateControls();
				}
			}
		}.start();		
	}
	
	public static CollaborationNetwork getCollaborationNetwork(){
		return collaborationNetwork;
	}
	
	private void doChooseCollaborationGroup() { 
		// if there are any collaboration groups available, list them and allow user to choose one
		List<? extends CollaborationGroupListing> listings = null;
		try {
			// Only groups that pass the current-version predicate are listed. If listing throws,
			// the list stays null and is reported as none available.
			listings = Lists.newArrayList(Iterables.filter(collaborationNetwork.listAvailableGroups(),Pixie.getCurrentVersionPredicate()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(listings == null || listings.size()==0){
			MessageDialog.showMessageDialog(
				this, 
				Strings.Get("Pixie.JoinCollaborationGroupDialog.NoneAvailable"), 
				Strings.Get("Pixie.JoinCollaborationGroupDialog.Title"));
			return;
		}
		
		JPanel collaborationJoinPanel = new JPanel(new GridBagLayout());
		
		DialogFooter footer = DialogFooter.createDialogFooter(DialogFooter.OK_CANCEL_OPTION, 1);
		
		final QDialog d = new QDialog(
			this, 
			Strings.Get("Pixie.JoinCollaborationGroupDialog.Title"), 
			null,
			collaborationJoinPanel, 
			footer,
			true);
		
		LibraryPanel collaborationJoinLibraryPanel = new LibraryPanel(this){  

			private static final long serialVersionUID = 1L;

			protected boolean allowDraggingFolders() {
				return false;
			}

			protected boolean allowDVCamera() {
				return false;
			}
			
			protected boolean allowIPhoto(){
				return false;
			}

			protected FilenameFilter getSupportedFilenameFilter() {
				return null; // accept all
			}

			public boolean isFileSuffixSupported(String trimmedSuffix) {
				return true; // accept all
			}

			protected boolean allowDragging() {
				return false;
			}

			protected void itemSelected(Point2D location) {
				IOLocationLibraryObject label = (IOLocationLibraryObject) getList().getSelectedValue();
				if(label==null) return;
				// Selecting an item dismisses the dialog before joining, so the modal dialog is
				// closed while the join request runs.
				d.dispose();
				CollaborationLocation collabLoc = (CollaborationLocation)label.getIOLocation();
				
				// now check and see if this is a collaboration group that we already have open
				((PixieFrame)frame).joinCollaborationGroup(collabLoc.getCollaborationGroupListing());
				
			}
			
			protected boolean allowBrowsing() {
				return false;
			}

			protected boolean allowSearching() {
				return false;
			}
		};
		
		ResourceObject lo = new IOLocationLibraryObject(new CollaborationLocation.Directory(getCollaborationNetwork(), Pixie.getCurrentVersionPredicate()));
		projectMenu.createLibraryPanel(collaborationJoinPanel, collaborationJoinLibraryPanel, lo, null, false);
		ResourceLabelListCellRenderer renderer = new ResourceLabelListCellRenderer.Columns(
			LibraryViewPreference.Mode.icon, //icon only 
			3, 
			collaborationJoinLibraryPanel.getList());	
		renderer.setShowAddHotspot(ResourceLabelListCellRenderer.HotspotOption.off);
		collaborationJoinLibraryPanel.getList().setCellRenderer(renderer);
		collaborationJoinPanel.setPreferredSize(new Dimension(400, 400));
		collaborationJoinPanel.setMinimumSize(new Dimension(400, 400));
		d.setMinimumSize(new Dimension(400, 400));
	
		d.pack();
		d.setLocationRelativeTo(this);
		d.show();
		
		// This runs once the modal dialog returns. It joins only when OK closed it and an item is
		// still selected.
		if(footer.getLastSelectedComponent() == footer.getButton(DialogFooter.OK_OPTION))
		{
			IOLocationLibraryObject label = (IOLocationLibraryObject) collaborationJoinLibraryPanel.getList().getSelectedValue();
			if(label==null) return;
			d.dispose();
			CollaborationLocation collabLoc = (CollaborationLocation)label.getIOLocation();
			
			joinCollaborationGroup(collabLoc.getCollaborationGroupListing());
		}
	
	}
	
	
	protected void joinCollaborationGroup(final CollaborationGroupListing listing) {
		try {
			// If a window already shows this group, it is brought forward instead of joining the
			// group a second time.
			DocumentEditor existingEditor = WindowManager.getDocumentEditorByCollaborationGroupID(listing.getGroupID());
			if(existingEditor != null) {
				bringEditorToFront(existingEditor);
				return;
			}
			SwingWorker worker = new SwingWorker() { 
				Exception ex; 
				TaskDescription td; 
				
				// The join request may wait on approval, so it runs in construct. A
				// CollaborationException is kept in ex for finished to report.
				public Object construct() { 
					td = createTaskDescription(
							Strings.Get("Pixie.JoinCollaborationGroup.RequestingText", listing.getGroupName()), 
							Strings.Get("Pixie.JoinCollaborationGroup.RequestingTitle"));
					td.setIndeterminate(true);
					try { 
						return collaborationNetwork.join(listing, td);
					} catch (CollaborationException e) {
						ex = e;
					}
					return null;
				} 
			  
				public void finished() { 
					// If the task was cancelled, any result or error is dropped.
					if(td.isCancelled()) return; 
					td.finish(); 
					CollaborationGroup group = (CollaborationGroup) get();
					if(group!=null){
						try {
							JoinCollaborationGroupJob job = new JoinCollaborationGroupJob(group, false);
							load(job);
						} catch (CollaborationException e) {
							e.printStackTrace();
						}
					} else if(ex != null){
						if(ex instanceof CollaborationUserNotApprovedException.Denied){
							MessageDialog.showMessageDialog(
								PixieFrame.this, 
								Strings.Get("Pixie.JoinCollaborationGroup.RequestDeniedText", listing.getGroupName()), 
								Strings.Get("Pixie.JoinCollaborationGroup.RequestDeniedTitle"));
						} else if(ex instanceof CollaborationUserNotApprovedException.TimedOut){
							MessageDialog.showMessageDialog(
								PixieFrame.this, 
								Strings.Get("Pixie.JoinCollaborationGroup.RequestTimedOutText", listing.getGroupName()), 
								Strings.Get("Pixie.JoinCollaborationGroup.RequestTimedOutTitle"));
						} else { //general exception
							ex.printStackTrace();
						}
					}
				} 
	  		};
	  		worker.start();
			
		} catch (Exception e) {
			ErrorManager.println(e); 
		} 
	}
	
	static void closeAllCollaborationGroups() {
		List<Frame> allFrames = Arrays.asList(ApplicationFrame.getFrames());
		for(PixieFrame pixieFrame: Iterables.filter(allFrames, PixieFrame.class)){
			CollaborationGroup collaborationGroup = pixieFrame.getCollaborationGroup();
			// Local groups need no shutdown. A group this frame owns is unpublished, and a joined
			// group is swapped for a local one before the frame closes.
			if(collaborationGroup !=null && !collaborationGroup.isLocal()){
				if(collaborationGroup.isSelfOwned()){
					pixieFrame.doUnpublishCollaborationGroup();
				} else {
					pixieFrame.setCollaborationGroup(new LocalCollaborationGroup());
					pixieFrame.doClose();
				}
			}
		}
		
	}

	private void doUnpublishCollaborationGroup() {
		unselectControls();		
		try{
			// The published group is closed first, then replaced by a local group. Any failure
			// still refreshes the controls.
			getDocumentEditor().getCollaborationGroup().close();
			setCollaborationGroup(new LocalCollaborationGroup());
		} catch (Exception e){
			ErrorManager.println(e);
		} finally {
			updateControls();
		}
	}

	private void doCollaborationBlock() {	
		PixieCollaborationShowTeamPanel blockPanel = new PixieCollaborationShowTeamPanel(this);
		DialogFooter footer = DialogFooter.createDialogFooter(DialogFooter.OK_OPTION, 2);
		String title = Strings.Get("Pixie.showTeam.dialogTitle");
		QDialog dialog = new QDialog(this, title);
		dialog.setContent(blockPanel);
		dialog.setFooter(footer);
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
	}
	
	private void doResyncCollaborationGroup() {
		CollaborationGroup group = getCollaborationGroup();
		// Only a joined group is resynchronised. The owner's copy is the source and is left alone.
		if(!group.isSelfOwned()){
			try{				
				// The group is paused while the document reloads. If loading fails, it is advanced
				// with null and resumed so it does not stay paused.
				group.pause();
				JoinCollaborationGroupJob job = new JoinCollaborationGroupJob(group, true); 	
				load(job);
			} catch(CollaborationException e) {
				group.advanceTo(null);
				group.resume();
				e.printStackTrace();
			}
		}
	}
	
	private void doDisconnectCollaborationGroup(){
		unselectControls();		

		String dialogText = Strings.Get("PixieFrame.Collaboration.SaveLocalCopyMessage");
		int response=MessageDialog.showQuestionDialog(this, dialogText, 1);		

		// Responses 1 and 2 both disconnect, and only 2 also saves a local copy. Any other
		// response leaves the group connected.
		if(response==1 || response==2){
			// The document is moved to a local group before the reset and the save, so the saved
			// copy is not bound to the shared group.
			setCollaborationGroup(new LocalCollaborationGroup());
			
			getDocumentEditor().reset();
			
			if(response==2){
				_doSave((TaskDescription)null);
			}
			doClose();
		}
	}
	
	public boolean supportsTabbedDocuments() {
		return false; 
	}
	
	protected void closeProject() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp != null) {
			// The canvas is detached before the editors are removed.
			vcp.setCanvas(null);
		}
		
		unselectControls();  
		documentManager.removeAllDocumentEditors();
		this.repaint(); 
	}
	
	public void _doSave(TaskDescription taskDescription) {
		lockButtons();
		try {
			SimpleDocumentEditor docEditor = getDocumentEditor();
			docEditor.save(taskDescription);
		} catch(Exception e) {
			e.printStackTrace(); 
		} finally { 
			unlockButtons();
		}
	}
	
	private void showBatchConverter(){
		// The dialog is built once and kept. Later calls only show the existing dialog again.
		if(batchConverterDialog == null){
			batchConverterDialog = SimpleBatchConverter.makeDialog(
				this, Strings.getDefaultStrings().getString("PixieFrame.BatchConverter"), 
				new LocalizedString.Basic(Strings.getDefaultStrings(), "PixieFrame.WelcomeToBatchConverter"));
		} else {
			batchConverterDialog.setVisible(true);
		}
	}

}
