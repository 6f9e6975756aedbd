package com.t4l.ib.pixie;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.audio.tts.TTS;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.doc.swing.MultiFrameApplication;
import com.t4l.doc.swing.OpenDocumentJob;
import com.t4l.ib.EffectsActions;
import com.t4l.ib.ImageBlender;
import com.t4l.ib.pixie.editors.PxGlueEditor;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.ScrollablePreview;
import com.t4l.swing.SplashScreen;
import com.t4l.swing.library.LibraryUtils;
import com.t4l.text.BasicElement;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.TreePosition;
import com.t4l.util.Strings;
import com.t4l.visual.Pixie3Document;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.controls.MarqueeListener;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.window.WindowManager;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PixieFrame extends MultiFrameApplication {
	public enum InspectorMode { DEFAULT, LIBRARY, PAINT };
	public PixieActions actions;
	public EffectsActions effects;
	PixieToolbar toolbar;
	public PixieInspector inspector;
	PixieStatusBar statusBar;
	PixieInspectorTabs inspectorTabs;
	PixieMagnificationPanel magnificationPanel;
	protected PixiePaintToolsSheet paintToolsSheet;
	protected SlideshowInspectorSheet slideshowInspectorSheet;

	protected PixieStoryboard storyboard;
	
	protected PxGlueEditor glueEditor;
	
	PixieFrameDialogFeedbackManager pixieFeedbackManager;

	PixieLibraryPanel libraryPanel;
	PixieProjectMenu projectMenu;
	
	@Override
	public VisualCanvas[] getCanvases() {
		Pixie3Document doc = getPixieDocument();
		if (doc == null)
			return null;
		return doc.getAllCanvases();
	}

	public void duplicateSelection() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		// The canvas panel gets the first chance to duplicate. If it reports success, neither the
		// page nor the member path below runs.
		if (vcp != null && vcp.duplicateSelection() == true)
			return;

		if ("APPLICATION_FRAME_SLIDE_MODE".equals(getMode())) {
			DocumentEditor docEditor = getDocumentEditor();
			SelectionModel model = docEditor.getSelectionModel();
			Object currentLead = model.getLeadingSelection();
			DocumentNode[] toDuplicate =
				DocumentNodeUtils.filterRootObjects(model.getSelection());
			VisualCanvas[] canvases =
				DocumentNodeUtils.filterObjects(VisualCanvas.class, toDuplicate);
			// The pages are put in document order, so the last entry is the last page. The copies
			// go after it in the same order.
			canvases = DocumentNodeUtils.filterObjects(VisualCanvas.class,
					DocumentNodeUtils.sort(canvases));
			// If nothing that was selected is a page, nothing is duplicated.
			if (canvases.length == 0) {
				return;
			}
			// the copies are inserted after the last selected page
			TreePosition position =
				TreePosition.forSibling(canvases[canvases.length-1]);
			VisualCanvas[] newCanvases = new VisualCanvas[canvases.length];
			VisualCanvas newLeadingSelection = null;
			for (int i=0;i<canvases.length;i++) {
				newCanvases[i] = (VisualCanvas)canvases[i].cloneNode();
				if(toDuplicate[i] == currentLead) newLeadingSelection = newCanvases[i];
			}
			// If the old lead was not matched, the first copy becomes the lead.
			if(newLeadingSelection == null) newLeadingSelection = newCanvases[0];
			try {
				// The copies are added through the action manager as one action. If the document
				// is locked, only the stack trace is printed and no pages are added.
				AddAction addAction = new AddAction(docEditor.getActionManager().newActionContext(),
						position, newCanvases, false, 2);
				docEditor.getActionManager().perform(addAction);
			} catch (LockedException e) {
				e.printStackTrace();
			}
		} else {
			DocumentEditor docEditor = getDocumentEditor();
			if (docEditor != null && vcp != null)
				vcp.duplicateSelection(docEditor, 20.0, 20.0);
		}
	}
	
    public void unselectMarqueeSelection() {
    	DocumentEditor docEditor = getDocumentEditor();
    	if (docEditor == null) return;
    	VisualCanvasPanel vcp = getVisualCanvasPanel();

    	MarqueeListener ml = VisualComponentControls.get(vcp, MarqueeListener.class);
    	if (ml != null) ml.unselect();
    }

	static int emptyCanvasCounter = 0;

	public Pixie3Document getPixieDocument() {

		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor == null)
			return null;

		Document doc = docEditor.getDocument();
		if (doc == null)
			return null;
		
		return (Pixie3Document)doc.getRoot();
	}

	@Override
	public VisualCanvas createDefaultCanvas() {
		VisualCanvas currentCanvas = getCanvas();
		int width;
		int height;
		int index;
		if (currentCanvas == null) {
			// Without a current page, the size comes from the preferences, with 1024 × 768 as the
			// default, and numbering starts at 1. Otherwise the new page copies the current page's
			// size and is numbered one past the page count. For example, with 3 pages the new one
			// is number 4.
			width = PreferenceManager.roaming.getInt("pixie.defaultWidth", 1024);
			height = PreferenceManager.roaming.getInt("pixie.defaultHeight", 768);
			index = 1;
		}
		else {
			width = currentCanvas.getWidth();
			height = currentCanvas.getHeight();
			index = getPixieDocument().getPixiePageGroup().getChildCount() + 1;
		}
		return createDefaultCanvas(width, height, index);
	}


	public VisualCanvas createDefaultCanvas(int width, int height, int pageIndex) {
		VisualCanvas canvas = new VisualCanvas(Color.white, width, height);
		// The call is made for its effect on the new canvas. Its return value is not used.
		Pixie.getMainImage(canvas);
		canvas.setName(getPageName(pageIndex));
		return canvas;
	}

	@Override
	protected boolean isMultiplePageSizeSupported() {
		return true;
	}

	private String getPageName(int pageIndex) {
		String name = Strings.Get("defaultPageName") + " " + pageIndex;
		return name;
	}

	private String getNewDocumentName() {
		// The counter is static, so it counts across all frames. The first document is named
		// "Untitled" with no number. Later ones get the counter value, for example "Untitled 2"
		// and then "Untitled 3".
		emptyCanvasCounter ++;
		if (emptyCanvasCounter < 2)
			return Strings.Get("PixieFrame.Untitled");

		return Strings.Get("PixieFrame.Untitled") + " " + emptyCanvasCounter;
	}

	class PixieSelectionModel extends SimpleSelectionModel{
		long lastSpokenID = -1;

		public PixieSelectionModel() {}

		@Override
		public boolean setSelection(DocumentNode[] nodes){
			VisualCanvas canvas = getCanvas();
			// an empty selection or a background image selects the page's main image instead
			if (canvas != null) {
				// A null array, an empty array, or a null first entry are all treated as an empty
				// selection.
				if (nodes == null || nodes.length == 0 || nodes[0] == null)
					nodes = new DocumentNode[] { Pixie.getMainImage(canvas) };
				for (int i=0;i<nodes.length;i++) {
					if(Pixie.isBackgroundImage(nodes[i]))
						nodes[i] = Pixie.getMainImage(canvas);
				}
			}
			
			if (PreferenceManager.roaming.getBoolean("application.talking", false)) {
				boolean good_mode = getVisualCanvasPanel() != null && getVisualCanvasPanel().getMode() == ScrollablePreview.DEFAULT_MODE && getMode() != "APPLICATION_FRAME_SLIDE_MODE";
				if (good_mode && nodes.length==1 && !Pixie.isMainImage(nodes[0]) && nodes[0] instanceof VisualMember) {
					VisualMember m = (VisualMember) nodes[0];
					
					// Speech only starts when the single selected member differs from the one
					// spoken last. Selecting the same member again stays silent. Any other
					// selection resets the ID to -1, so the next single selection is spoken again.
					if( lastSpokenID != m.getID()) {
						String text = m.getName();
						if(m instanceof VisualTextBox) {
							text = ((VisualTextBox)m).getText();
						}
						if (VisualMemberUtils.isTextOrTextBubble(m)) {
							VisualTextBox vtb = VisualMemberUtils.getTextBox(m);
							if (vtb != null)
								text = vtb.getText();
						}
						
						lastSpokenID = m.getID();
						
						// Any speech still running is stopped before the new text starts, so two
						// selections never overlap aloud.
						TTS.stop();
						TTS.setText(text);
						TTS.start();
					}
				} else {
					lastSpokenID = -1;
				}
			}
			if(nodes.length ==  1 && nodes[0] instanceof VisualMember){
				VisualMember m = (VisualMember) nodes[0];
				// Selecting text while the paint inspector is shown switches the inspector back to
				// the default sheet.
				if((m instanceof VisualTextBox || VisualMemberUtils.isTextOrTextBubble(m)) && InspectorMode.PAINT.equals(getInspectorMode()))
					setInspectorMode(InspectorMode.DEFAULT);
			}
			// The page-image substitution above happens before this call, so the stored selection
			// never holds a background image.
			boolean changed = super.setSelection(nodes);
			if (changed && Debugger.getMask(Debugger.Mask.SELECTION)){
				TreePosition.println(canvas.getDocument(), System.err);
				Thread.dumpStack();
			}
			return changed;
			
		}
		@Override
		public void addObjects(DocumentNode[] nodes) {
			VisualCanvas canvas = getCanvas();
			
			super.addObjects(nodes);
			if (Debugger.getMask(Debugger.Mask.SELECTION)){
				TreePosition.println(canvas.getDocument(), System.err);
				Thread.dumpStack();
			}
		}
		@Override
		public void removeObjects(DocumentNode[] nodes) {
			VisualCanvas canvas = getCanvas();
			
			super.removeObjects(nodes);
			if (Debugger.getMask(Debugger.Mask.SELECTION)){
				TreePosition.println(canvas.getDocument(), System.err);
				Thread.dumpStack();
			}
		}
		
    }

	public PixieFrame(Pixie3Document doc) {
		this(doc,null);
	}

	public PixieFrame(Pixie3Document doc, OpenDocumentJob job) {
		super("Pixie");
		
		boolean isDebugging = Debugger.isDebugging();
		
		pixieFeedbackManager = new PixieFrameDialogFeedbackManager(this);
		setFeedbackManager( pixieFeedbackManager );
		
		long start = System.currentTimeMillis();

		// These static flags change behaviour across the whole process, not just this frame. They
		// are set before any panel or document is built.
		VisualScrollPane.SCROLL_LOCK = true;
		VisualMember.ALWAYS_ACCEPT_CHILDREN = true;
		BasicElement.TRANSFORM_FILLS = true;
		VisualTextBox.ALLOWS_ALL_TRANSFORMS = false;
		LibraryUtils.CREATE_MY_ACTIVITIES_FOLDER = true;
		// The library is initialized before the library panel is built further down.
		LibraryUtils.initialize(this,PixieRegistrar.global.getCode());
		if(!OSTricks.usingMac)
			Tech4Learning.frameIconImage = Tech4Learning.getImage("ib/pixie/resources/pixieFrame.png");
		if(!OSTricks.usingMac)
			setIconImage(Tech4Learning.frameIconImage);

		actions = new PixieActions(actionListener);
		effects = new EffectsActions(actionListener);
		
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		if (isDebugging) start = System.currentTimeMillis();

		if (isDebugging) System.out.println("PixieFrame PixieActions: " + (System.currentTimeMillis() - start));

		if (isDebugging) start = System.currentTimeMillis();
    	
		inspector = new PixieInspector(this);
		if (isDebugging) System.out.println("PixieFrame Inspector: " + (System.currentTimeMillis() - start));
		if (isDebugging) start = System.currentTimeMillis();
		SplashScreen.setDisplayText(Strings.getDefaultStrings().getString("PixieFrame.BuildingEffects"));

		if (isDebugging) System.out.println("PixieFrame Effects Panel: " + (System.currentTimeMillis() - start));
		if (isDebugging) start = System.currentTimeMillis();
		SplashScreen.setDisplayText(Strings.getDefaultStrings().getString("PixieFrame.BuildingLibrary"));
		
		libraryPanel = new PixieLibraryPanel(this);

		if (isDebugging) System.out.println("PixieFrame Library Panel: " + (System.currentTimeMillis() - start));
		if (isDebugging) start = System.currentTimeMillis();
			
		SplashScreen.setDisplayText(Strings.getDefaultStrings().getString("PixieFrame.BuildingToolbars"));

		toolbar = new PixieToolbar(this);
		
		if (isDebugging) System.out.println("PixieFrame Toolbar: " + (System.currentTimeMillis() - start));
		if (isDebugging) start = System.currentTimeMillis();
		
		initializeMenuBar();
		
		if (Debugger.isDebugging())
			System.out.println("Main Frame initializeMenuBar:" + (System.currentTimeMillis() - start));
		if (Debugger.isDebugging())
			start = System.currentTimeMillis();
		
		buildDefaultOptionsPanel(isDebugging);

		Container contents = getContentPane();
		contents.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		inspectorTabs = new PixieInspectorTabs(this);
		statusBar = new PixieStatusBar(this, null);
		magnificationPanel = new PixieMagnificationPanel(this);
    	glueEditor = new PxGlueEditor(this);
		
		if (isDebugging) start = System.currentTimeMillis();
		// The document is loaded only after the inspector, library panel, toolbar, status bar and
		// glue editor exist.
		loadDocument(doc, job);
		if (isDebugging) System.out.println("PixieFrame addCanvas: " + (System.currentTimeMillis() - start));
		if (isDebugging) start = System.currentTimeMillis();
		// Column 0 holds the toolbar, the main panel and the status bar. Column 1 holds the
		// inspector tabs, the inspector and the magnification panel. Only the middle row grows
		// vertically, and only column 0 grows horizontally.
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets=new Insets(0,0,0,0);
		gbc.weighty = 0;
		gbc.weightx = 0;
		contents.add(toolbar, gbc);
		gbc.weightx = 1;
		gbc.gridy ++;
		gbc.weighty = 1;
		contents.add(getMainPanel(), gbc);
		gbc.gridy ++;
		gbc.weighty = 0;
		contents.add(statusBar, gbc);

		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.weightx = 0;
		contents.add(inspectorTabs, gbc);
		gbc.gridy ++;
		gbc.weighty = 1;
		contents.add(inspector, gbc);
		gbc.gridy ++;
		gbc.weighty = 0;
		contents.add(magnificationPanel, gbc);
		
		
		// Each main-panel component is registered under a mode name. setMode below then shows the
		// default workspace.
		addMainPanelComponent(workspaceContainer, "DEFAULT_APPLICATION_FRAME_MODE");
	    storyboard = new PixieStoryboard(this);
	    addMainPanelComponent(storyboard, "APPLICATION_FRAME_SLIDE_MODE");

	    paintToolsSheet = new PixiePaintToolsSheet(this);
	    inspector.addSheet(paintToolsSheet);
	    
	    slideshowInspectorSheet = new SlideshowInspectorSheet(this);
	    inspector.addSheet(slideshowInspectorSheet);


		if (isDebugging) System.out.println("PixieFrame Layout: " + (System.currentTimeMillis() - start));
		if (isDebugging) start = System.currentTimeMillis();

	    checkLibraryPanel();
	    
		if (isDebugging) System.out.println("PixieFrame CheckLibrary: " + (System.currentTimeMillis() - start));
		if (isDebugging) start = System.currentTimeMillis();

		// The frame is packed and shown before the shape controls are turned off and the controls
		// refreshed.
		pack();
		
		setVisible(true);

		if (isDebugging) System.out.println("PixieFrame Pack: " + (System.currentTimeMillis() - start));
		if (isDebugging) start = System.currentTimeMillis();

		getVisualShapeControls().setActive(false);
	    updateControls();
	    getContentPane().setBackground( ImageBlender.LIGHT_BLUE);

		getDocumentManager().addChangeListener(docManagerChangeListener);
		
		// validateSelection may change the selection itself; the counter guards against re-entry
		getSelectionModelDelegate().addChangeListener(new SelectionListener() {
			int adjusting = 0;
			@Override
			public void selectionChanged(SelectionModel selectionModel,
					DocumentNode[] oldSelection, DocumentNode[] newSelection) {
				// Selecting an object calls validateSelection, which may itself change the
				// selection and fire this listener again. While adjusting is above zero, those
				// nested calls return at once. The finally block brings the counter back down even
				// if validation throws, so later changes are still validated.
				if(adjusting > 0) return;
				adjusting ++;
				try {
					validateSelection();
				} finally{
					adjusting --;
				}
			}
		});
		setMode( "DEFAULT_APPLICATION_FRAME_MODE");

		projectMenu = new PixieProjectMenu(this, toolbar.projectButton);
		if (isDebugging) System.out.println("PixieFrame Complete: " + (System.currentTimeMillis() - start));
		
		registerAccessibleKeystrokes();
		initializeCollaborationNetwork();
	}
    
	// disables the menu bar of a PixieFrame while a modal dialog of it is in front
	static private ChangeListener modalDialogListener = new ChangeListener() {

		private JMenuBar disabledJmenuBar = null;

		public void stateChanged(ChangeEvent e) {
			Window src = WindowManager.getForemostWindow();
			if (src instanceof Dialog && ((Dialog)src).isVisible()
					&& ((Dialog)src).isModal()
					&& ((Dialog)src).getParent() instanceof PixieFrame ) {
				
				// Only one menu bar is disabled at a time. When a new modal dialog of another
				// PixieFrame comes to the front, the bar disabled earlier is enabled again before
				// this frame's bar is taken.
				if (disabledJmenuBar != null)
					disabledJmenuBar.setEnabled(true);
				
				disabledJmenuBar = ((PixieFrame)((Dialog)src).getParent()).getJMenuBar();
                disabledJmenuBar.setEnabled(false);
				
			} else if (disabledJmenuBar != null) {
				disabledJmenuBar.setEnabled(true);
				disabledJmenuBar = null;
				
				if (src instanceof PixieFrame) {
					((PixieFrame) src).updateControls();

				}
			}
		}
		
	};


	public static boolean isCollaborationEnabled() {
		// Collaboration is enabled only when both preferences are true. Each one defaults to true
		// when it is unset.
		return PreferenceManager.roaming.getBoolean("collaboration.available", true) && 
				PreferenceManager.roaming.getBoolean("collaboration.enabled", true);
	}
}
