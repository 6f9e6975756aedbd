package com.t4l.ib.pixie;
import com.obberex.swing.io.IOLocation;
import com.google.common.collect.Lists;
import com.t4l.action.ActionManager;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.AddAction;
import com.t4l.action.CombinedAction;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.local.LocalCollaborationGroup;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.InspectorSheet;
import com.t4l.doc.swing.MultiFrameApplication;
import com.t4l.doc.swing.OpenDocumentJob;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.ib.pixie.collaboration.PixieCollaborationClient;
import com.t4l.ib.pixie.collaboration.PixieCollaborationService;
import com.t4l.ib.pixie.importPages.PixieImportPagesDialog;
import com.t4l.math.UnitConversion;
import com.t4l.prefs.PreferenceManager;
import com.t4l.slideshow.FullScreenWindow;
import com.t4l.swing.ScrollablePreview;
import com.t4l.swing.library.DVCameraLibraryObject;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.Pixie3Document;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.swing.VisualCanvasPanel;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PixieFrame extends MultiFrameApplication	
{
	public static enum InspectorMode {DEFAULT, LIBRARY, PAINT};
	
	public PixieInspector inspector;
	
	/** Nonzero while the inspector and canvas modes are being synchronized, to avoid feedback loops */
	protected int adjustingModes=0;
	protected PixiePaintToolsSheet paintToolsSheet;
	protected InspectorSheet libraryInspectorSheet;
	PixieLibraryPanel libraryPanel;
	PixieCollaborationService collaborationService;
		
	/**
	 * Rewrites the selection into the form the current view expects. Outside slide mode, or in
	 * full screen, a selected page becomes its main image. In slide mode a selected member becomes
	 * its page. A page's name text box always becomes that page's main image. The model is only
	 * reset if something changed.
	 */
	protected void validateSelection()
	{
		SelectionModel model = getSelectionModel();
		if(model == null) return;
		DocumentNode[] selection = model.getSelection();
		boolean fix=false;
		boolean slideshow;
		// Full screen always counts as non-slide mode, whatever mode the frame reports.
		if(FullScreenWindow.isFullScreen())
		{
			slideshow=false;
		}else slideshow="APPLICATION_FRAME_SLIDE_MODE".equals(getMode());
		for(int a=0; a<selection.length; a++)
		{
			if(!slideshow&&selection[a] instanceof VisualCanvas)
			{
				//outside slideshow mode, a selected page is replaced by its main image
				VisualCanvas canvas = (VisualCanvas)selection[a];
				selection[a]=Pixie.getMainImage(canvas);
				fix=true;
			}else if(slideshow&&selection[a] instanceof VisualMember)
			{
				VisualMember member = (VisualMember)selection[a];
				selection[a]=member.getCanvas();
				fix=true;
			}
			if(VisualTextBox.isNameTextBox(selection[a]))
			{
				VisualTextBox vtb = (VisualTextBox)selection[a];
				VisualCanvas canvas = vtb.getCanvas();
				selection[a]=Pixie.getMainImage(canvas);
				fix=true;
			}
		}
		if(fix)
		{
			// Several nodes can map to the same main image or page, so duplicates are dropped,
			// keeping first-seen order.
			Vector<DocumentNode> list = new Vector<DocumentNode>();
			for(int a=0; a<selection.length; a++) if(!list.contains(selection[a])) list.add(selection[a]);
			selection=(DocumentNode[])list.toArray(new DocumentNode[list.size()]);
			model.setSelection(selection);
		}
	}

	private void buildDefaultOptionsPanel(boolean isDebugging)
	{
		long start = System.currentTimeMillis();
		
		getRootPane().addPropertyChangeListener("inspectorMode", new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt)
			{
				VisualCanvasPanel vcp = getVisualCanvasPanel();
				if(vcp==null)return;
				InspectorMode mode = getInspectorMode();
				// Only DEFAULT and LIBRARY push the canvas back to default mode. PAINT leaves the
				// canvas mode alone, and the counter stops a panel-to-inspector-to-panel cycle.
				if(mode.equals(InspectorMode.DEFAULT)||mode.equals(InspectorMode.LIBRARY))
					if(adjustingModes==0)
					{
						adjustingModes++;
						// The decrement sits in finally so that an exception in setMode cannot
						// leave adjustingModes above zero, which would silently stop all later
						// synchronizing.
						try
						{
							vcp.setMode(ScrollablePreview.DEFAULT_MODE);
						}finally
						{
							adjustingModes--;
						}
					}
			}
		});
				
		this.libraryInspectorSheet=new InspectorSheet()
		{
			public JPanel getContents()
			{
				return libraryPanel;
			}
			
			public String getName()
			{
				return "library";
			}
			
			public void populateMenu(JMenu menu)
			{
				PixieFrame.this.getInspector().getEditorInspectorSheet().populateMenu(menu);
			}
			
			public boolean shouldShow()
			{
				return InspectorMode.LIBRARY.equals(PixieFrame.this.getInspectorMode());
			}
			@Override
			public void updateLocale(Locale l)
			{
				libraryPanel.updateLocale(l);
			}
		};
		inspector.addSheet(libraryInspectorSheet);
		if(isDebugging) System.out.println("PixieFrame Options: "+(System.currentTimeMillis()-start));
		if(isDebugging) start=System.currentTimeMillis();
	}
	
	@Override
	public void setVisible(boolean b)
	{
		// Calls from other threads are ignored outright, so showing or hiding the frame only works
		// on the event dispatch thread. The library panel is checked before the frame becomes
		// visible.
		if(SwingUtilities.isEventDispatchThread())
		{
			if(b)checkLibraryPanel();
			
			super.setVisible(b);
		}
	}
	
	private static String DEFAULT_EMPTY_DOC="default empty doc";
	
	/** Creates a new document with the given page size and number of pages */
	protected Pixie3Document createDefaultDocument(int width, int height, int pageCount)
	{
		VisualCanvas canvas = createDefaultCanvas(width, height,1);
		
		Pixie3Document doc = new Pixie3Document(canvas);
		for(int a=1; a<pageCount; a++)
		{
			VisualCanvas newCanvas = createDefaultCanvas(width, height, a+1);
			doc.getPixiePageGroup().add(newCanvas);
			newCanvas.cache();
		}
		
		doc.setName(getNewDocumentName());
		doc.setTransientValue(DEFAULT_EMPTY_DOC, Boolean.TRUE);
		return doc;
	}
		
	/**
	 * Returns false without side effects when the manager refuses another editor. It also returns
	 * false if addDocumentEditor fails, but by then the collaboration client and action manager
	 * have already been created. A null doc is replaced by a new document sized from preferences,
	 * with each value clamped to at least 1.
	 */
	public boolean loadDocument(Pixie3Document doc, OpenDocumentJob job)
	{
		if(!getDocumentManager().canAddDocumentEditor())
		{
			return false;
		}
		
		String name = null;
		
		if(doc==null) {
			int width = Math.max(PreferenceManager.roaming.getInt("pixie.defaultWidth",1024),1);
			int height = Math.max(PreferenceManager.roaming.getInt("pixie.defaultHeight",768),1);
			int pageCount = Math.max(PreferenceManager.roaming.getInt("pixie.defaultPageCount",1),1);
			doc=createDefaultDocument(width, height, pageCount);

		}
		
		if (name == null && doc != null) {
			name = doc.getName();
		}

		PixieFileDocumentEditor documentEditor = null;
		
		SelectionModel selectionModel = new PixieSelectionModel();
		CollaborationGroup collaborationGroup=null;
		if(job!=null)
			collaborationGroup = job.getCollaborationGroup();
		// With no job, or a job without a group, the document gets a private local group. The
		// group is resumed only at the end, after the editor is fully wired.
		if(collaborationGroup==null)
			collaborationGroup=new LocalCollaborationGroup();
		ActionManager actionManager = new ActionManager(collaborationGroup);
		File file = job==null?null:job.getFile();
		collaborationService = new PixieCollaborationClient(this, collaborationGroup);
		documentEditor = new PixieFileDocumentEditor(doc.getDocument(), selectionModel,
				actionManager, file,
				null
				);
		
		//If this came off a job with a writable file
		if (job!=null&&job.getFile() != null&&job.getFile().canWrite()) {
			documentEditor.setSavedFile(job.getFile());
			documentEditor.setName(doc.getName());
		}
		//give the editor the document's name even if it doesnt have a file associated w/ it
		if (name != null) {
			documentEditor.setName(name);
		}

		//mark capture images dirty, we have unsaved data
		if(file != null && DVCameraLibraryObject.isCameraCapture(file))
		{
			documentEditor.getActionManager().setForcedDirty(true);
		}

		actionManager.setDocumentEditor(documentEditor);
		actionManager.addActionListener(new ActionManagerListener()
		{
			@Override
			public void actionPerformed(ActionManagerEvent e)
			{
				resetModeForAddAction(e);
				validateSelectionAfterAction();
			}
			public void resetModeForAddAction(ActionManagerEvent e)
			{
				com.t4l.action.Action src = e.getSourceAction();
				if(src instanceof CombinedAction)
				{
					com.t4l.action.Action[] t = ((CombinedAction)src).getActions();
					for(int a=0; a<t.length; a++)
						process(t[a], e.isSelfAction());
				}else {
					process(src, e.isSelfAction());
				}
				
			}
			private void process(com.t4l.action.Action a, boolean isSelfAction)
			{
				// Only finished add actions started by this client reset the canvas to default
				// mode. If the result selects an ImageSelection, the current tool stays, keeping
				// marquee editing active.
				if(isSelfAction
						&&(a instanceof AddAction)
						&&((AddAction)a).getState()
							==com.t4l.action.Action.ActionState.STATE_FINISHED
						)
				{
					boolean marquee=false;
					
					Object[] t = ((AddAction)a).getSelectionAfterAction(getActionManager().getActionContext());
					for(int i=0; i<t.length; i++)
						if(t[i] instanceof ImageSelection)marquee=true;
					if(!marquee)
						getVisualCanvasPanel().setMode(ScrollablePreview.DEFAULT_MODE);
					
				}
			}
			private void validateSelectionAfterAction() {
				if (getPixieDocument() == null)
					return;
				Document currentDocument = getPixieDocument().getDocument();
				// If the canvas belongs to another document, the selection falls back to the first
				// page. Otherwise selected nodes from other documents are dropped, and the model
				// is only reset when something was removed.
				if (getCanvas().getDocument() != currentDocument) {
					getSelectionModel().setSelection(new DocumentNode[] {getPixieDocument().getCanvas(0)});
				} else {
					//drop selected nodes that no longer belong to the current document
					DocumentNode[] oldSelection = getSelectionModel().getSelection();
					List<DocumentNode> newSelection = Lists.newArrayList();
					boolean needToReset = false;
					for (DocumentNode node : oldSelection) {
						if (node.getDocument() != currentDocument) {
							needToReset = true;
						} else {
							newSelection.add(node);
						}
					}
					if (needToReset) {
						getSelectionModel().setSelection(newSelection.toArray(new DocumentNode[] {}));
					}
				}
			}
			
		});

		final PixiePreview preview = new PixiePreview(this, documentEditor, true);
		if (!getDocumentManager().addDocumentEditor(documentEditor)) {
			return false;
		}
		getDocumentManager().setSelectedDocumentEditor(documentEditor);
		getDocumentManager().getRootFrame().requestFocus();
		preview.addPropertyChangeListener(vcpPropertyListener);
		
		VisualCanvas firstPage = doc.getPixiePageGroup().getCanvas(0);
		documentEditor.setRepaintable(preview.getRepaintable());
		selectionModel.setSelection(new DocumentNode[]{firstPage});
	        
		// The editor is set again after the preview's repaintable is attached, and the same editor
		// was already set before the listener was added.
		actionManager.setDocumentEditor(documentEditor);
		

		// An unknown preference value leaves the inspector mode unchanged.
		String pref = PreferenceManager.roaming.getString("Preference.OpenDocument.options","pageEditing");

		if ("stickers".equals(pref)) {
			setInspectorMode(InspectorMode.LIBRARY);
					
		} else if ("painting".equals(pref)) {
			setInspectorMode(InspectorMode.PAINT);
		} else if ("pageEditing".equals(pref)) {
			setInspectorMode(InspectorMode.DEFAULT);
			
		}
		collaborationGroup.resume();
		
		return true;
	}
	
	/**
	 * Whether there was no canvas panel when the controls were last updated
	 */
	boolean menuLastState = false;

	/**
	 * Restores the remembered workspace mode when the editor changes. The menus are rebuilt only
	 * when the presence of a canvas panel flips, and menuLastState records the last state seen.
	 */
	ChangeListener docManagerChangeListener = new ChangeListener() {

		public void stateChanged(ChangeEvent e)
		{
			VisualCanvasPanel vcp = getVisualCanvasPanel();

			if (vcp != null && lastMode != null) {
				vcp.setMode(lastMode);
			}

			if (((vcp == null) != menuLastState)) {
				menuLastState = (vcp == null);
				updateControls();
			}
		}
	};
	
	
	/** the last mode we were in before we switched to another document */
	ScrollablePreview.WorkspaceMode lastMode =null;
	
	PropertyChangeListener vcpPropertyListener = new java.beans.PropertyChangeListener()
	{
		/**
		 * a vc panel property has changed, update what we're doing to stay in sync
		 */
		public void propertyChange(PropertyChangeEvent e)
		{
			VisualCanvasPanel vcp = getVisualCanvasPanel();
			if (vcp == null) return;

			String name = e.getPropertyName();
			if (name.equals("mode")) {
				if (e.getNewValue().equals(VisualCanvasPanel.DEFAULT_MODE)) {
					// adjustingModes blocks the feedback loop. Setting the inspector mode fires
					// "inspectorMode", and that listener would otherwise set the canvas mode
					// again.
					if (adjustingModes == 0) {
						adjustingModes++;
						try {
							setInspectorMode(InspectorMode.DEFAULT);
						} finally {
							adjustingModes--;
						}
					}
				}

				// Returning to default mode from the eyedropper skips the control refresh. Every
				// other mode change queues a refresh of the menus, paint tools and editors on the
				// event dispatch thread.
				boolean enteringDefaultModeFromEyedropper = VisualCanvasPanel.EYEDROPPER_MODE.equals(e
						.getOldValue())
						&& VisualCanvasPanel.DEFAULT_MODE
								.equals(e.getNewValue());
				if (!enteringDefaultModeFromEyedropper)
				{
					MiscAWT.runInEventDispatchThread(false, new Runnable() {

						public void run() {
							updateControls();
							paintToolsSheet.updateControls();
							inspector.getEditorInspectorSheet().updateEditors(true);
						}

					});
				}
			}
		}
	};
	
	public void importPages(IOLocation location) {
		PixieImportPagesDialog.showImportDialog(this, location);
	}
	
	public PreferenceManager getPreferenceManager() {
		return PreferenceManager.roaming;
	}
	
	JMenuBar menuBar = new JMenuBar();
	
	LocalizedMenu editMenu;
	LocalizedMenu viewMenu;
	//view menu
	LocalizedCheckBoxMenuItem viewPageItem;
	LocalizedCheckBoxMenuItem viewStoryboardItem;
	LocalizedCheckBoxMenuItem viewFullscreenItem;
	LocalizedCheckBoxMenuItem rulersItem;
	LocalizedCheckBoxMenuItem guidesItem;
	LocalizedCheckBoxMenuItem guidesLockItem;
	LocalizedCheckBoxMenuItem guidesSnapItem;
	//view menu items
	LocalizedMenuItem nextPageItem;
	LocalizedMenuItem previousPageItem;
	
	//Menus
	PixieProjectMenu projectMenu;
	
	ItemListener viewMenuItemListener = new ItemListener() {

		public void itemStateChanged(ItemEvent e) {
			VisualCanvasPanel vcp = getVisualCanvasPanel();
			VisualCanvas vc = getCanvas();
			
			// With no open canvas the menu toggles do nothing, and updateControls is not called
			// either.
			if (vc == null || vcp == null)
				return;
			if (e.getSource() == rulersItem) {
				setRulersVisible(rulersItem.isSelected());
			}
					else if (e.getSource() == guidesItem) {
						vc.getGuides().setVisible(guidesItem.isSelected());
					}
					else if (e.getSource() == guidesLockItem) {
						vc.getGuides().setLocked(guidesLockItem.isSelected());
					}
					else if (e.getSource() == guidesSnapItem) {
						vc.getGuides().setGuideSnapOn(guidesSnapItem.isSelected());
					}
					else if (e.getSource() == pixelsMenuItem) {
						// Unit items only act when they become selected. The deselect event from
						// the previously checked item is ignored.
						if (pixelsMenuItem.getState()) {
							vc.setUnits(UnitConversion.Unit.PIXELS);
							vcp.setRulerUnits(UnitConversion.Unit.PIXELS);
						}
					}
					else if (e.getSource() == inchesMenuItem) {
						if (inchesMenuItem.getState()) {
							// Sets a resolution from the page size before switching to inches, so
							// the ruler spans a letter sheet. The long side maps to 11 in and the
							// short side to 8.5 in, and the larger of the two values wins so that
							// both sides fit. For a 1024x768 page, max(1024/11, 768/8.5) =
							// max(93.1, 90.4) = 93.1 pixels per inch.
							vc.setResolution(Math.max(Math.max(vc.getWidth(),vc.getHeight())/11.0f,
									Math.min(vc.getWidth(), vc.getHeight())/8.5f));
							vc.setUnits(UnitConversion.Unit.INCHES);
							vcp.setRulerUnits(UnitConversion.Unit.INCHES);
						}
					}
					else if (e.getSource() == percentsMenuItem) {
						if (percentsMenuItem.getState()) {
							vc.setUnits(UnitConversion.Unit.PERCENTAGE);
							vcp.setRulerUnits(UnitConversion.Unit.PERCENTAGE);
						}
					}
					else if (e.getSource() == centimetersMenuItem) {
						if (centimetersMenuItem.getState()) {
							// Uses the same letter-sheet resolution as the inches item, so
							// centimeters are derived from that pixels-per-inch value.
							vc.setResolution(Math.max(Math.max(vc.getWidth(),vc.getHeight())/11.0f,
									Math.min(vc.getWidth(), vc.getHeight())/8.5f));
							vc.setUnits(UnitConversion.Unit.CENTIMETERS);
							vcp.setRulerUnits(UnitConversion.Unit.CENTIMETERS);
						}
					}
					
					updateControls();
					vcp.repaint();
		}
		
	};
	
	
	LocalizedMenuItem guidesClearItem;
	LocalizedMenu zoomMenu;
	LocalizedMenuItem zoomInMenuItem;
	LocalizedMenuItem zoomOutMenuItem;
	
	LocalizedMenu unitsMenu;
	LocalizedCheckBoxMenuItem percentsMenuItem;
	LocalizedCheckBoxMenuItem inchesMenuItem;
	LocalizedCheckBoxMenuItem pixelsMenuItem;
	LocalizedCheckBoxMenuItem centimetersMenuItem;
	LocalizedMenu pageMenu;
	LocalizedMenu fileMenu;
			
}
