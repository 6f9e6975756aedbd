/*
 * Builds Pixie's project menu, a PowerMenu whose items each show a side panel: new document,
 * recent files, activities, Pics4Learning, export and image options, joining a collaboration group
 * and importing pages. The constructor makes most items from the frame's actions and pairs them
 * with panels, and createLibraryPanel fills each library panel with a title, home and back buttons
 * and a scrolling list tied to a root resource object. The import and join panels are built on a
 * later event-queue turn, and a timer polls the collaboration network while the join panel is
 * showing. updateControls sets which collaboration items are visible, and updateLocale rebuilds
 * the activities panel for the default locale's language.
 */
package com.t4l.ib.pixie;

import com.google.common.base.Predicate;
import com.t4l.Cancellable;
import com.t4l.SystemConfiguration;
import com.t4l.Tech4Learning;
import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.CollaborationGroupListing;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.ImageUtilities;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.location.CollaborationLocation;
import com.t4l.io.novel.LibraryPanelContextMenu;
import com.t4l.prefs.general.LibraryViewPreference;
import com.t4l.prefs.general.UIPreference;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.ResourceLabelListCellRenderer;
import com.t4l.swing.SortedListModel;
import com.t4l.swing.ToolbarButton;
import com.t4l.swing.library.FileLibraryObject;
import com.t4l.swing.library.IOLocationLibraryObject;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.swing.library.LibraryResourceLabel;
import com.t4l.swing.library.LibraryUtils;
import com.t4l.swing.library.MediaServerLibraryObject;
import com.t4l.swing.library.Pics4LearningLibraryObject;
import com.t4l.swing.library.RecentDocumentsLibraryObject;
import com.t4l.swing.library.ResourceObject;
import com.t4l.util.BasicWeaklyReferencedChangeListener;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class PixieProjectMenu extends PowerMenu implements Localizable {
	
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Registered on the exit button. Any action hides the menu, and when the source is the exit
	 * button it first calls WindowManager.tryToQuit.
	 */
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if(e.getSource() == exitButton)
				WindowManager.tryToQuit(true, false);
			setVisible(false);
		}
	};
	
	PixieImageOptions imageOptions;
	PixieExportOptions exportOptions;
	
	LocalizedButton exitButton = new LocalizedButton("PixieProjectMenu.exitPixie");
	
	JMenuItem newItem;
	JMenuItem openItem;
	JMenuItem activitiesItem;
	JMenuItem p4lItem;
	
	JMenuItem imageItem;
	JMenuItem exportItem;
	
	JMenuItem collaborationPublishItem;
	JMenuItem collaborationJoinItem;	
	JMenuItem collaborationDisconnectItem;
	JMenuItem collaborationUnpublishItem;
	
	JMenuItem importItem;
	
	JPanel newPanel;
	/**
	 * Serves both as the default panel and as the panel for the open item.
	 */
	JPanel recentPanel = new JPanel(new GridBagLayout());
	JPanel activitiesPanel = new JPanel(new GridBagLayout());
	JPanel p4lPanel = new JPanel(new GridBagLayout());
	JPanel importPanel = new JPanel(new GridBagLayout());
	JPanel collaborationJoinPanel = new JPanel(new GridBagLayout());
	
	PixieFrame pixieFrame;

	/**
	 * Kept so updateControls can hide the separator along with the collaboration items it sits
	 * above.
	 */
	private JSeparator collabSeparator;
	
	public PixieProjectMenu(PixieFrame frame, AbstractButton trigger) {
		super(frame, trigger);
		pixieFrame = frame;
		
		exportOptions = new PixieExportOptions(frame);
		imageOptions = new PixieImageOptions(frame);

		newPanel = new PixieNewDocumentSubpanel(frame);
		setDefaultPanel(recentPanel);
		
		newItem = frame.actions.makeMenuItem(frame.actions.newDoc, false,
				-1, LocalizedMenuItem.class);
		openItem = frame.actions.makeMenuItem(frame.actions.openImage, true,
				-1, LocalizedMenuItem.class);
		imageItem = frame.actions.makeMenuItem(frame.actions.exportImage, true, -1, 
				LocalizedMenuItem.class);
		exportItem = frame.actions.makeMenuItem(frame.actions.exportDocument, true, -1, 
				LocalizedMenuItem.class);

		activitiesItem = new LocalizedMenuItem("PixieProjectMenu.activities.name");
		p4lItem = new LocalizedMenuItem("PixieProjectMenu.pics4Learning.name");
		
		collaborationPublishItem = frame.actions.makeMenuItem(frame.actions.publishCollaborationGroup,
				true, -1, LocalizedMenuItem.class);
		collaborationJoinItem = frame.actions.makeMenuItem(frame.actions.chooseCollaborationGroup,
				true, -1, LocalizedMenuItem.class);
		collaborationUnpublishItem = frame.actions.makeMenuItem(
				frame.actions.unpublishCollaborationGroup, true, -1, LocalizedMenuItem.class);
		collaborationDisconnectItem = frame.actions.makeMenuItem(
				frame.actions.disconnectCollaborationGroup, true, -1, LocalizedMenuItem.class);
		
		importItem = frame.actions.makeMenuItem(frame.actions.importPages, true, -1, LocalizedMenuItem.class);
	
		// Each call pairs a menu item with the panel shown for it, and the call order here is the
		// menu order. The publish, unpublish and disconnect items are added with no panel.
		addMenuItem(newItem, newPanel);
		addMenuItem(openItem, recentPanel);
		addMenuItem(activitiesItem, activitiesPanel);
		addMenuItem(p4lItem, p4lPanel);
		addMenuSeparator();
		addMenuItem(exportItem, exportOptions.getBody());
		addMenuItem(imageItem, imageOptions.getBody());
		// The returned separator is stored because updateControls toggles it, so it must be
		// assigned before that first call below.
		collabSeparator = addMenuSeparator();

		addMenuItem(collaborationPublishItem);
		addMenuItem(collaborationUnpublishItem);
		addMenuItem(collaborationDisconnectItem);
		addMenuItem(collaborationJoinItem, collaborationJoinPanel);
		addMenuItem(importItem, importPanel);
				
		addFooterControls(imageOptions.getFooterControls(), 4);
		addFooterControls(exportOptions.getFooterControls(), 4);
		
		addFooterControl(exitButton, 2);
		
		exitButton.addActionListener(actionListener);
		exitButton.setOpaque(false);

		
		// Recent documents list images as well as Pixie files, because the panel's includeImages
		// flag is true.
		ProjectMenuLibraryPanel recentLibraryPanel = new ProjectMenuLibraryPanel(pixieFrame, true);
		ResourceObject lo = new RecentDocumentsLibraryObject(recentLibraryPanel);

		createLibraryPanel(recentPanel, recentLibraryPanel, lo, "recentDocList.name", false);
		
		// Overrides createHomeButton only to give the home button a localized tooltip. It takes
		// effect because createLibraryPanel calls createHomeButton and this panel is built with
		// includeButtons true.
		ProjectMenuLibraryPanel p4lLibraryPanel = new ProjectMenuLibraryPanel(pixieFrame, true) {
			private static final long serialVersionUID = 1L;

			@Override
			public ToolbarButton createHomeButton(){
				ToolbarButton b = super.createHomeButton();
				b.setToolTipText(new LocalizedString.Basic("PixieProjectMenu.Pics4Learning.HomeTip"));
				return b;
			}
		};
		lo = new Pics4LearningLibraryObject(p4lLibraryPanel);
		createLibraryPanel(p4lPanel, p4lLibraryPanel, lo, "PixieProjectMenu.pics4Learning.header", true);

		// Runs after the constructor returns, so the import and join panels stay empty until then.
		// Each panel gets its own Directory over the collaboration network, filtered by Pixie's
		// current-version predicate.
		SwingUtilities.invokeLater(new Runnable(){
			@Override
			public void run(){
				
				Predicate<CollaborationGroupListing> predicate = Pixie.getCurrentVersionPredicate();
				
				ProjectMenuLibraryPanel importLibraryPanel = new ImportPagesLibraryPanel(pixieFrame, true);
				
				ResourceObject lo = new IOLocationLibraryObject(
						new CollaborationLocation.Directory(PixieFrame.getCollaborationNetwork(), predicate));
				
				createLibraryPanel(importPanel, importLibraryPanel, lo, "PixieProjectMenu.importFile.header", false);
				
				
				ProjectMenuLibraryPanel collaborationJoinLibraryPanel = new CollaborationLibraryPanel(pixieFrame,true);
				
				lo = new IOLocationLibraryObject(
						new CollaborationLocation.Directory(PixieFrame.getCollaborationNetwork(), predicate));
				
				createLibraryPanel(collaborationJoinPanel, collaborationJoinLibraryPanel, lo, 
						"PixieProjectMenu.joinCollaboration.header", false);
				
				// The refresh listener is not stored. It stays reachable through the hierarchy
				// listener it registers on the join panel.
				new CollaborationRefreshListener(collaborationJoinPanel, collaborationJoinLibraryPanel, lo);
			}
		});
		
		// Builds the activities panel for the first time. updateControls then sets collaboration
		// visibility and needs collabSeparator already assigned.
		updateLocale(null);
		updateControls();
		
		// The listener is given this menu and the name of updateMenuItemIcons. The direct call
		// after it applies the current preference at once.
		UIPreference.addChangeListener(new BasicWeaklyReferencedChangeListener<PixieProjectMenu>(this, 
				"updateMenuItemIcons"));
		updateMenuItemIcons();
	}
	
	/**
	 * On small screens the activities and Pics4Learning items drop their icons. Otherwise both get
	 * their resource images. The constructor calls this, and it is also named to the UI preference
	 * listener.
	 */
	protected void updateMenuItemIcons(){
		if(UIPreference.isSmallScreen()){
			activitiesItem.setIcon(null);
			p4lItem.setIcon(null);
		}else{
			activitiesItem.setIcon(Tech4Learning.getIcon("ib/pixie/resources/projectsActivities.png"));
			p4lItem.setIcon(Tech4Learning.getIcon("ib/pixie/resources/projectsPics4Learning.png"));
		}
	}
	


	/**
	 * Polls the collaboration network while a container is on screen. The timer starts when the
	 * container becomes showing and stops when it stops showing. Each tick reloads the library
	 * panel from its root only when the number of available groups differs from the previous
	 * successful tick.
	 */
	static class CollaborationRefreshListener{

		ProjectMenuLibraryPanel libraryPanel;
		ResourceObject rootObject;
		JComponent container;
		
		public CollaborationRefreshListener(JComponent container, 
				ProjectMenuLibraryPanel libraryPanel, ResourceObject rootObject){
			this.libraryPanel = libraryPanel;
			this.rootObject = rootObject;
			this.container = container;
			
			container.addHierarchyListener(new HierarchyListener(){
				@Override
				public void hierarchyChanged(HierarchyEvent e) {	
					boolean isShowing = CollaborationRefreshListener.this.container.isShowing();
					
					// Acting only on a change of showing state keeps repeated hierarchy events
					// from restarting or stopping the timer.
					if(isShowing && !wasShowing){
						timer.start();
					}else if(wasShowing && !isShowing){
						timer.stop();
					}
					wasShowing = isShowing;
				}
			});
		}

		/**
		 * Starts false, so the first hierarchy event that finds the container showing starts the
		 * timer.
		 */
		private boolean wasShowing;
		
	
		/**
		 * A Swing timer fires every 250 ms on the event thread. lastSize lives in this one
		 * listener, so it survives stop and start. Example: the first tick with 3 groups reloads
		 * because 3 differs from 0, while a first tick with 0 groups does not reload.
		 */
		private Timer timer = new Timer(250, new ActionListener(){
			private int lastSize = 0;

			@Override
			public void actionPerformed(ActionEvent e) {
				try{
					List<? extends CollaborationGroupListing> listings = 
							PixieFrame.getCollaborationNetwork().listAvailableGroups();
					
					int newSize = listings.size();
					
					if(newSize != lastSize){
						libraryPanel.populateList(rootObject, true);
					}
	
					lastSize = newSize;
				}catch(CollaborationException ce){ce.printStackTrace();}
			}
		});
	}
	
	/**
	 * The separator follows only the global collaboration switch. Each collaboration item needs
	 * that switch and its own action enabled, so with collaboration off all four items and the
	 * separator are hidden whatever the actions say. The image and export option panels then
	 * refresh their own controls.
	 */
	public void updateControls(){
		
		boolean allowsCollab = PixieFrame.isCollaborationEnabled();
		collabSeparator.setVisible(allowsCollab);
		
		collaborationPublishItem.setVisible(allowsCollab && pixieFrame.actions.publishCollaborationGroup.isEnabled());
		collaborationUnpublishItem.setVisible(allowsCollab && pixieFrame.actions.unpublishCollaborationGroup.isEnabled());
		collaborationDisconnectItem.setVisible(allowsCollab && pixieFrame.actions.disconnectCollaborationGroup.isEnabled());
		collaborationJoinItem.setVisible(allowsCollab && pixieFrame.actions.chooseCollaborationGroup.isEnabled());
		
		imageOptions.updateControls();
		exportOptions.updateControls();
		
	}

	/**
	 * The language folder name comes from Locale.getDefault(), cut at the first underscore. For
	 * example "en_US" gives "en", and "fr" stays "fr". Each call builds a new activities panel,
	 * and createLibraryPanel clears the old contents of activitiesPanel first.
	 */
	@Override
	public void updateLocale(Locale l) {
		
		if(l == null) l = Locale.getDefault();
		
		String locale = Locale.getDefault().toString();
		
		final int firstUnderscore = locale.indexOf('_');

		final String abbrLocale;
		
		if(firstUnderscore == -1)
			abbrLocale = locale;
		else
			abbrLocale = locale.substring(0, firstUnderscore); 
			
		// Activities list only Tech4Learning files, with no images, and the home button gets an
		// activities tooltip.
		ProjectMenuLibraryPanel activitiesLibraryPanel = new ProjectMenuLibraryPanel(pixieFrame, false) {
			private static final long serialVersionUID = 1L;

			@Override
			public ToolbarButton createHomeButton(){
				ToolbarButton b = super.createHomeButton();
				b.setToolTipText(new LocalizedString.Basic("PixieProjectMenu.Activities.HomeTip"));
				return b;
			}
		};
		
		// The root merges three sources: the media folder's "Pixie 3 Activities/<language>"
		// directory, the user's My Activities directory, and the matching language subfolder of
		// the media folder's "Activities" directory.
		ResourceObject lo = new FileLibraryObject(activitiesLibraryPanel, 
				new File(SystemConfiguration.getT4LMediaFolder() + "Pixie 3 Activities" +
						File.separator + abbrLocale), LibraryPanel.KEY_ACTIVITIES){
			
			
			// Resolved once when the object is created. myActivitiesResource is created later, on
			// the first listChildren call that finds this directory existing.
			File myActivitiesDirectory = LibraryUtils.getMyActivities();
			
			FileLibraryObject onlineActivities = new FileLibraryObject(activitiesLibraryPanel,
					new File(SystemConfiguration.getT4LMediaFolder() + "Activities"), LibraryPanel.KEY_ACTIVITIES);
	
			FileLibraryObject myActivitiesResource;
			
			@Override
			public boolean isMissing(){
				return super.isMissing() && onlineActivities.isMissing() &&
						(myActivitiesResource == null || myActivitiesResource.isMissing());
			}
			
			@Override
			public boolean isResourceContainer(){
				return true;
			}

			// Counts what listChildren lists, without a list model: My Activities, this folder's
			// entries, then the online entries of this language whose names are not counted yet.
			@Override
			public int getChildCount(){
				
				// Names from this folder are added without a duplicate check. Online names are
				// added only if absent. Example: My Activities plus local L1 and L2, with online A
				// and L1, gives 4.
				List<String> names = new ArrayList<String>();
				if(myActivitiesDirectory != null && myActivitiesDirectory.exists())
					names.add(myActivitiesDirectory.getName());
				for(ResourceObject child : super.listChildren(null, null))
					names.add(child.getName());
				ResourceObject[] onlineArray = onlineActivities.listChildren(null, null);
				for(int a=0; onlineArray != null && a<onlineArray.length; a++){
					ResourceObject[] array = onlineArray[a].getName().equals(abbrLocale) ? onlineArray[a].listChildren(null, null) : null;
					for(int b=0; array != null && b<array.length; b++){
						if(!names.contains(array[b].getName()))
							names.add(array[b].getName());
					}
				}
				return names.size();
			}
			
			@Override
			public ResourceObject[] listChildren(SortedListModel lm,Cancellable c) {
				

				if(myActivitiesResource == null && myActivitiesDirectory != null
						&& myActivitiesDirectory.exists()){
					// Created with this object as its parent and weight 0, and reused on every
					// later listing.
					myActivitiesResource = new FileLibraryObject(library, 
							myActivitiesDirectory, "My Activities");
					
					myActivitiesResource.setParent(this);
					myActivitiesResource.setWeight(0);	
				}
				
				if(myActivitiesResource != null){
					library.addToList(lm, myActivitiesResource, null, c);
				}
				
				super.listChildren(lm, c);
				
				ResourceObject[] onlineArray = onlineActivities.listChildren(null,c);
				for(int a=0; onlineArray != null && a<onlineArray.length; a++){
					
					// Only the online child named exactly like the language abbreviation, such as
					// "en", contributes entries.
					if(onlineArray[a].getName().equals(abbrLocale)){
						ResourceObject[] array = onlineArray[a].listChildren(null, c);
						
						for(int b=0; array != null && b<array.length; b++){
							
							if(!containsName(lm, array[b])){
								
								// online entries get this object as their parent
								if(array[b] instanceof MediaServerLibraryObject){
									((MediaServerLibraryObject)array[b]).setParent(this);
								}
								
								library.addToList(lm, array[b], null, c);
							}
						}
					}
				}
				
				return null;
			}
			
			// A linear scan comparing names. A null obj never matches, nor does a model entry
			// whose library object is null. Every element is cast to LibraryResourceLabel, so the
			// model must hold only those.
			private boolean containsName(SortedListModel model, ResourceObject obj){
				if(obj == null)
					return false;
				
				for(int a=0; a<model.getSize(); a++){
					LibraryResourceLabel element = (LibraryResourceLabel) model.getElementAt(a);
					ResourceObject elementObj = element.getLibraryObject();
					
					String elementObjName = elementObj == null ? null : elementObj.getName();
					
					if(obj.getName().equals(elementObjName))
						return true;
				}
				
				return false;
			}
		};

		createLibraryPanel(activitiesPanel, activitiesLibraryPanel, lo, "PixieProjectMenu.activities.name", true);		
		

	}

	/**
	 * Clears the container and lays it out with GridBag. Row 0 holds the title at column 0 and the
	 * feedback panel at column 1 when titleKey is set, plus the home button at column 2 and the
	 * back button at column 3 when includeButtons is set. Row 1 is the list's scroll pane across
	 * all columns. The root is set before the buttons are made because their enabled-state checks
	 * call root.equals.
	 */
	protected void createLibraryPanel(JPanel container, LibraryPanel libraryPanel,
			ResourceObject rootResourceObject, String titleKey, boolean includeButtons) {
		
		ToolbarButton homeButton;
		ToolbarButton backButton;

		if(libraryPanel instanceof ProjectMenuLibraryPanel){
			ProjectMenuLibraryPanel pmlp = (ProjectMenuLibraryPanel)libraryPanel;
			
			pmlp.setRootResourceObject(rootResourceObject);
			
			homeButton = pmlp.createHomeButton();
			backButton= pmlp.createBackButton();
			
		}else{
			// A panel that is not a ProjectMenuLibraryPanel gets no buttons and no root
			// assignment.
			homeButton = null;
			backButton = null;
		}
		
		container.removeAll();
		
		GridBagConstraints c = new GridBagConstraints();
	
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1d;
		c.weighty = 0;
		c.fill = GridBagConstraints.BOTH;
		
		if(includeButtons){ 			
			c.anchor = GridBagConstraints.EAST;
			c.weightx = 0d;
			c.gridx = 2;
			c.insets = new Insets(0,0,0,0);
			if(homeButton != null){
				container.add(homeButton,c);
			}
			c.gridx++;
			if(backButton != null){
				container.add(backButton,c);
			}
		}
		
		
		if(titleKey != null){
			c.gridx = 0;
			c.weightx = 1d;
			c.anchor = GridBagConstraints.WEST;
			c.insets = new Insets(5,5,10,5);
			container.add(new LocalizedLabel(titleKey), c);
			c.gridx++;
			c.fill = GridBagConstraints.HORIZONTAL;
			container.add(libraryPanel.getFeedbackPanel(),c);
		}
		
		c.gridx = 0;
		c.fill = GridBagConstraints.BOTH;
		c.gridy++;
		c.insets = new Insets(0,1,0,0);
		c.weighty = 1d;
		c.weightx = 1d;
		c.gridwidth = GridBagConstraints.REMAINDER;
		
		// The vertical bar is always shown and the horizontal bar never, so the column renderer
		// wraps entries to the available width.
		JScrollPane scrollPane = new JScrollPane(libraryPanel.getList(), 
				ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		
		container.add(scrollPane, c);
		libraryPanel.populateList(rootResourceObject);
		
		// When the scroll pane stops being shown, for example when the menu closes or another
		// panel replaces it, the list is repopulated from the root object. The next time it
		// appears it starts at the root.
		scrollPane.addHierarchyListener(new HierarchyListener(){
			
			boolean wasShowing = false;
			
			@Override
			public void hierarchyChanged(HierarchyEvent e) {
				Component component = e.getComponent();
				
				boolean isShowing = component.isShowing();
				
				if(!isShowing && wasShowing){
					libraryPanel.populateList(rootResourceObject, true);
				}
				
				wasShowing = isShowing;
			}
		});

		
		// The home button's listener repopulates the list from the root, and the button is clicked
		// here only when it exists.
		if(homeButton != null){
			homeButton.doClick();
		}
		
		// make it shrink:
		scrollPane.setPreferredSize(new Dimension(10,10));
		

		
		// The list uses a Columns renderer in icon mode. The view mode from preferences is applied
		// after the renderer is installed.
		ResourceLabelListCellRenderer renderer =
				new ResourceLabelListCellRenderer.Columns(
						LibraryViewPreference.Mode.icon, 3, libraryPanel.getList());
		
		libraryPanel.getList().setCellRenderer(renderer);
			
		libraryPanel.setViewMode(LibraryViewPreference.getExactMode());
	}
	
	/**
	 * Assumes every selected entry holds an IOLocationLibraryObject over a CollaborationLocation,
	 * which is what the join panel's root lists. The menu is hidden before joining.
	 */
	public static final class CollaborationLibraryPanel extends ProjectMenuLibraryPanel {
		private static final long serialVersionUID = 1L;

		public CollaborationLibraryPanel(ApplicationFrame frame, boolean isIncludeImages) {
			super(frame, isIncludeImages);
		}

		/**
		 * Unlike the base panel, containers are not entered: every selection hides the menu and
		 * joins the group listed by the selected location.
		 */
		@Override
		protected void itemSelected(Point2D point){

			((PixieFrame)frame).projectMenu.setVisible(false);
			// the library panel just takes us to this state; we still need to connect it.
			
			IOLocationLibraryObject label = (IOLocationLibraryObject)
					((LibraryResourceLabel)getList().getSelectedValue()).getLibraryObject();
			CollaborationLocation collabLoc = (CollaborationLocation) label.getIOLocation();
			((PixieFrame) frame).joinCollaborationGroup(collabLoc.getCollaborationGroupListing());
		}
	}

	/**
	 * An inner class, so it can hide this menu and call importPages on its frame. A selection
	 * imports pages from the chosen collaboration location.
	 */
	private final class ImportPagesLibraryPanel extends ProjectMenuLibraryPanel {
		private static final long serialVersionUID = 1L;

		private ImportPagesLibraryPanel(ApplicationFrame frame,
				boolean isIncludeImages) {
			super(frame, isIncludeImages);

		}

		@Override
		protected void itemSelected(Point2D point){

			PixieProjectMenu.this.setVisible(false);
			
			IOLocationLibraryObject label = (IOLocationLibraryObject)
					((LibraryResourceLabel)getList().getSelectedValue()).getLibraryObject();
			CollaborationLocation collabLoc = (CollaborationLocation) label.getIOLocation();
			
			pixieFrame.importPages(collabLoc);
		}
	}
	
	/**
	 * A library panel for the project menu. It tracks a root object for its home and back buttons,
	 * opens non-container selections in the frame and hides the menu, and turns off dragging,
	 * searching and most media sources.
	 */
	static class ProjectMenuLibraryPanel extends LibraryPanel {

		private static final long serialVersionUID = 1L;
		/**
		 * Chosen once in the constructor: Tech4Learning files only, or those combined with image
		 * and graphic filters when images are included.
		 */
		final FilenameFilter filter;
		final boolean includeImages;

		/**
		 * Must be set before createHomeButton or createBackButton, because their enabled-state
		 * checks call equals on it.
		 */
		ResourceObject rootObject;
		LibraryPanelContextMenu contextMenu;
		
		public ProjectMenuLibraryPanel(ApplicationFrame frame, boolean isIncludeImages) {
			super(frame);
			this.includeImages = isIncludeImages;

			if(isIncludeImages)
				filter = new CombinedFilenameFilter(Tech4Learning.getTech4LearningFileFilter(),
						ImageUtilities.getFilenameFilter(),
						Tech4Learning.getGraphicImageFileFilter(),
						Strings.Get("SupportedFiles"));
			else
				filter = Tech4Learning.getTech4LearningFileFilter();
		}
		
		/**
		 * A null selection does nothing, and containers are entered by the superclass. A file is
		 * opened by its File, and media server and Pics4Learning objects by their URL. Any other
		 * non-container object opens nothing, but the menu is still hidden.
		 */
		@Override
		protected void itemSelected(Point2D point){

			LibraryResourceLabel label = 
				(LibraryResourceLabel)getList().getSelectedValue();

			if(label == null)
				return;
			
			ResourceObject object = label.getLibraryObject();
			
			if(object.isResourceContainer()){
				super.itemSelected(point);
				return;
			}

			if(object instanceof FileLibraryObject){
				FileLibraryObject fo = (FileLibraryObject) object;

				((PixieFrame) frame).open(new Object[]{fo.getFile()});
			}else if (object instanceof MediaServerLibraryObject){
				MediaServerLibraryObject mo = (MediaServerLibraryObject) object;
				
				((PixieFrame) frame).open(new Object[]{mo.getURL()});
			} else if (object instanceof Pics4LearningLibraryObject) {
				Pics4LearningLibraryObject po = (Pics4LearningLibraryObject) object;
				
				((PixieFrame) frame).open(new Object[]{po.getURL()});
			}

			((PixieFrame)frame).projectMenu.setVisible(false);
		}

		/**
		 * Only popup triggers go through the superclass test. Every other mouse event counts as an
		 * action.
		 */
		@Override
		protected boolean isActionTrigger(MouseEvent e, Object[] currentSelection){

			// Popup triggers are decided by the superclass:
			if(e.isPopupTrigger()){
				return super.isActionTrigger(e, currentSelection);
			}

			// For everything else, pass it along:
			return true;
		}
		
		public ResourceObject getRootResourceObject(){
			return rootObject;
		}
		
		public void setRootResourceObject(ResourceObject object){
			rootObject = object;
		}

		@Override
		protected FilenameFilter getSupportedFilenameFilter() {

			return filter;
		}

		@Override
		protected boolean allowDraggingFolders(){
			return false;
		}
		
		@Override
		protected boolean allowSearching(){
			return false;
		}

		@Override
		protected boolean allowPics4Learning(){
			return false;
		}

		@Override
		protected boolean allowMediaServer(){
			return true;
		}

		@Override
		protected boolean allowIPhoto(){
			return false;
		}

		@Override
		protected boolean allowITunes(){
			return false;
		}

		@Override
		protected boolean allowDVCamera(){
			return false;
		}

		@Override
		protected boolean allowDragging(){
			return false;
		}
		
		@Override
		public boolean isFileSuffixSupported(String suffix){
			// Pixie 2 and 3 files and templates are accepted whether or not images are included.
			boolean b = Tech4Learning.PIXIE_2_FILE.equalsIgnoreCase(suffix) ||
			Tech4Learning.PIXIE_2_TEMPLATE.equalsIgnoreCase(suffix) ||
			Tech4Learning.PIXIE_3_FILE.equalsIgnoreCase(suffix) ||
			Tech4Learning.PIXIE_3_TEMPLATE.equalsIgnoreCase(suffix);
		
			// Image suffixes count only when images are included. The graphic filter is asked
			// about a made-up file name built from the suffix. Example: "png" with includeImages
			// false gives false unless it equals one of the Pixie constants.
			if(!b && includeImages){
				b = ImageUtilities.
				supportsReadingFileType(suffix) ||
				
				Tech4Learning.getGraphicFileFilter().accept(null,
						"dummy."+suffix);
			}
			
			return b;
		}

		@Override
		protected String[] getSpecialKeys() {
			// Only the activities key is treated as special.
			return new String[] { KEY_ACTIVITIES };
		}

		@Override
		protected void showContextualMenu(Object currentDirectory,
				ResourceLabel selectedLabel, Point loc) {
			// Created on first use and reused for every later popup.
			if(contextMenu == null){
				contextMenu = new LibraryPanelContextMenu(this);
			}
			
			contextMenu.showContextualMenu(currentDirectory, selectedLabel, loc);
		}

		
		
		/**
		 * Clicking repopulates the list from the root. A listener on "directory change" keeps the
		 * button disabled while the current directory equals the root. Each call registers one
		 * more property listener on this panel.
		 */
		protected ToolbarButton createHomeButton(){
			
			ImageIcon homeIcon = ImageUtilities.getIcon(LibraryPanel.class.
					getResource("resources/libraryHome.png"));
			
			final ToolbarButton button = new ToolbarButton(homeIcon,"LibraryPanel.HomeButton");
			
			button.addActionListener(new ActionListener(){

				@Override
				public void actionPerformed(ActionEvent e) {
					ResourceObject root = getRootResourceObject();
					populateList(root, true);					
				}
			});
			
			addPropertyChangeListener(new PropertyChangeListener(){

				@Override
				public void propertyChange(PropertyChangeEvent e) {
					
					if("directory change".equals(e.getPropertyName())){
						updateHomeButtonEnabledState(button, (ResourceObject)e.getNewValue());
					}
					
				}
			});
			
			updateHomeButtonEnabledState(button, (ResourceObject)getCurrentDirectory());
			
			return button;
		}
		
		private void updateHomeButtonEnabledState(AbstractButton homeButton, ResourceObject currentDirectory){
			ResourceObject root = getRootResourceObject();
			
			homeButton.setEnabled(!root.equals(currentDirectory));
		}

		/**
		 * Clicking moves to the current directory's parent and throws NullPointerException when
		 * there is no current directory or no parent. The button is disabled while no directory is
		 * set or the root is current.
		 */
		protected ToolbarButton createBackButton(){
			
			ImageIcon backIcon = ImageUtilities.getIcon(LibraryPanel.class.
					getResource("resources/libraryBack.png"));
			
			final ToolbarButton button = new ToolbarButton(backIcon,"LibraryPanel.BackButton");
			
			button.addActionListener(new ActionListener(){

				@Override
				public void actionPerformed(ActionEvent e) {
					ResourceObject current = (ResourceObject) getCurrentDirectory();
					
					if(current == null)
						throw new NullPointerException();
					
					ResourceObject parent = current.getParentObject();
					
					if(parent == null)
						throw new NullPointerException();
					
					populateList(parent,true);					
				}
			});
			
			addPropertyChangeListener(new PropertyChangeListener(){

				@Override
				public void propertyChange(PropertyChangeEvent e) {
					
					if("directory change".equals(e.getPropertyName())){
						updateBackButtonEnabledState(button, (ResourceObject)e.getNewValue());
					}
					
				}
			});
			
			updateBackButtonEnabledState(button, (ResourceObject)getCurrentDirectory());
			
			return button;
		}
		
		private void updateBackButtonEnabledState(AbstractButton backButton, ResourceObject currentDirectory){
			if(currentDirectory == null)
				backButton.setEnabled(false);
			else{
				ResourceObject root = getRootResourceObject();
				backButton.setEnabled(!root.equals(currentDirectory));
			}
		}
	}
}
