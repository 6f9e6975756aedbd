package com.t4l.ib.pixie;
import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.about.AboutDialogManager;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.MiscAWT;
import com.t4l.debug.BuildInfo;
import com.t4l.debug.DebugMenu;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.MultiFrameApplication;
import com.t4l.error.ErrorManager;
import com.t4l.exit.ExitManager;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.ib.pixie.collaboration.PixieCollaborationService;
import com.t4l.io.ResourceMenuItem;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.ApplicationLibraryPreference;
import com.t4l.prefs.general.CoolWordsPreference;
import com.t4l.prefs.general.OnlineLibraryPreference;
import com.t4l.prefs.general.OpenDocumentPreference;
import com.t4l.prefs.general.PaintingPreference;
import com.t4l.prefs.general.PerformancePreference;
import com.t4l.prefs.general.PrintHandlingPreference;
import com.t4l.prefs.general.ScalingPreference;
import com.t4l.prefs.general.SoundAndVideoPreference;
import com.t4l.prefs.general.SpellCheckPreference;
import com.t4l.prefs.general.StickerPreference;
import com.t4l.prefs.general.TalkingInterfacePreference;
import com.t4l.prefs.general.TextBoxPreference;
import com.t4l.prefs.general.UIPreference;
import com.t4l.prefs.general.UndoLimitPreference;
import com.t4l.util.Strings;
import com.t4l.visual.controls.VisualShapeControls;
import com.t4l.visual.controls.VisualTextControls;
import com.t4l.window.WindowManager;
import com.t4l.window.WindowMenu;

import java.awt.Color;
import java.util.Collection;
import java.util.Vector;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.apache.commons.collections.Closure;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.functors.InstanceofPredicate;
import org.apache.commons.collections.functors.NotPredicate;

public class PixieFrame extends MultiFrameApplication {   
    public PixieActions actions;
    public PixieInspector inspector;
    PixieLibraryPanel libraryPanel;
    
    JMenuBar menuBar = new JMenuBar();
    LocalizedMenu editMenu, viewMenu;
    LocalizedCheckBoxMenuItem viewPageItem, viewStoryboardItem, viewFullscreenItem, 
        rulersItem, guidesItem, guidesLockItem, guidesSnapItem;
    LocalizedMenuItem nextPageItem, previousPageItem, guidesClearItem;
    LocalizedMenu zoomMenu;
    LocalizedMenuItem zoomInMenuItem, zoomOutMenuItem;
    LocalizedMenu unitsMenu;
    LocalizedCheckBoxMenuItem percentsMenuItem, inchesMenuItem, pixelsMenuItem, centimetersMenuItem;
    LocalizedMenu pageMenu, fileMenu;
    LocalizedMenuItem closeItem;
    private static final int OPEN_FRAME_LIMIT;
    PixieCollaborationService collaborationService;
    
    static {
        // The modal dialog listener is registered only on Mac, once per class load, not once per
        // frame.
        if (OSTricks.usingMac) {
            WindowManager.addWindowChangeListener(modalDialogListener);
        }
        // The limit comes from the roaming preference "pixie.document.limit" and defaults to 5
        // when it is absent. It is read once, at class load, so a change takes effect only after a
        // restart.
        OPEN_FRAME_LIMIT = PreferenceManager.roaming.getInt("pixie.document.limit", 5);
    }
    
    /**
     * Each inner array is one group of items: the ruler toggle, then the guide controls.
     */
    public JMenuItem[][] getRulerContextualMenuItems() {
        JMenuItem[][] array = new JMenuItem[][] {
            new JMenuItem[] { rulersItem },
            new JMenuItem[] { guidesItem, guidesSnapItem, guidesLockItem, guidesClearItem }
        };
        return array;
    }

    public boolean useDefaultObjectMenu() {
        return false;
    }
    
    public LocalizedMenu getObjectMenu() {
        // The menu is created lazily on the first call, and later calls return the same instance.
        if (objectMenu == null) {
            objectMenu = new LocalizedMenu("PixieFrame.ObjectMenu");
        }
        return objectMenu;
    }
    
    protected void initializeMenuBar(){

        pageMenu = new LocalizedMenu("PixieFrame.PageMenu");
        fileMenu = new LocalizedMenu("PixieFrame.FileMenu");

        menuBar.add(fileMenu);
        fileMenu.add(actions.makeMenuItem(actions.newDoc, false));
        fileMenu.add(actions.makeMenuItem(actions.openImage, true));
        fileMenu.add(actions.makeMenuItem(actions.startOver, false));

        closeItem = actions.makeMenuItem(actions.closeImage, false);
        fileMenu.add(closeItem);

        // Only the separator depends on the "collaboration.available" preference. The
        // collaboration items below are always added.
        if (PreferenceManager.roaming.getBoolean("collaboration.available", true)) {
            fileMenu.addSeparator();
        }
        fileMenu.add(actions.makeMenuItem(actions.publishCollaborationGroup, true));
        fileMenu.add(actions.makeMenuItem(actions.unpublishCollaborationGroup, true));
        fileMenu.add(actions.makeMenuItem(actions.chooseCollaborationGroup, true));
        fileMenu.add(actions.makeMenuItem(actions.disconnectCollaborationGroup, true));
        fileMenu.add(actions.makeMenuItem(actions.resyncCollaborationGroup, false));
        fileMenu.add(actions.makeMenuItem(actions.importPages, true));
        fileMenu.add(actions.makeMenuItem(actions.showTeam, true));

        fileMenu.addSeparator();
        fileMenu.add(actions.makeMenuItem(actions.saveImage, false));
        fileMenu.add(actions.makeMenuItem(actions.saveImageAs, true));
        fileMenu.add(actions.makeMenuItem(actions.saveCopyAs, true));
        fileMenu.add(actions.makeMenuItem(actions.saveImageAsTemplate, true));
        fileMenu.addSeparator();
        
        fileMenu.add(actions.makeMenuItem(actions.print, true));
        fileMenu.add(actions.makeMenuItem(actions.exportDocument, true));
        fileMenu.add(actions.makeMenuItem(actions.exportImage, true));

        fileMenu.addSeparator();
        fileMenu.add(actions.makeMenuItem(actions.myK12ShareItem, true));
        fileMenu.add(actions.makeMenuItem(actions.batchConverter, true));
        fileMenu.add(actions.makeMenuItem(actions.showFromFolder, true));

        // The exit item and its separator appear only when addExitHandler returns an action. A
        // null result leaves the File menu ending at showFromFolder.
        Action exitAction = ExitManager.addExitHandler();
        if (exitAction != null) {
            LocalizedMenuItem exitMenuItem = new LocalizedMenuItem(exitAction, "exit");
            
            fileMenu.addSeparator();
            fileMenu.add(exitMenuItem);
        }
        
        // On Mac the preferences handler is registered here, when the menu bar is built.
        if (OSTricks.usingMac)
            PreferenceManager.addPreferenceHandler();

        editMenu = actions.makeEditMenu();

        
        viewMenu = new LocalizedMenu("PixieFrame.ViewMenu");

        rulersItem = new LocalizedCheckBoxMenuItem("PixieFrame.ShowRulers");
        guidesItem = new LocalizedCheckBoxMenuItem("PixieFrame.ShowGuides");
        guidesLockItem = new LocalizedCheckBoxMenuItem("PixieFrame.LockGuides");
        guidesSnapItem = new LocalizedCheckBoxMenuItem("PixieFrame.SnapToGuides");
        guidesClearItem = new LocalizedMenuItem("PixieFrame.ClearGuides");

        nextPageItem = actions.makeMenuItem(actions.nextPage, false);
        previousPageItem = actions.makeMenuItem(actions.prevPage, false);

        unitsMenu = new LocalizedMenu("PixieFrame.RulerUnitsMenu");
        percentsMenuItem = new LocalizedCheckBoxMenuItem("percentMenuItem");
        pixelsMenuItem = new LocalizedCheckBoxMenuItem("pixelsMenuItem");
        inchesMenuItem = new LocalizedCheckBoxMenuItem("inchesMenuItem");
        centimetersMenuItem = new LocalizedCheckBoxMenuItem("centimetersMenuItem");
        
        unitsMenu.add(percentsMenuItem);
        unitsMenu.add(pixelsMenuItem);
        unitsMenu.add(inchesMenuItem);
        unitsMenu.add(centimetersMenuItem);

        rulersItem.addItemListener(viewMenuItemListener);
        guidesItem.addItemListener(viewMenuItemListener);
        guidesSnapItem.addItemListener(viewMenuItemListener);
        guidesLockItem.addItemListener(viewMenuItemListener);
        centimetersMenuItem.addItemListener(viewMenuItemListener);
        pixelsMenuItem.addItemListener(viewMenuItemListener);
        inchesMenuItem.addItemListener(viewMenuItemListener);
        percentsMenuItem.addItemListener(viewMenuItemListener);

        // This adds the zoom menus and the separator
        zoomMenu = new LocalizedMenu("Pixie.zoomMenu");
        zoomInMenuItem = actions.makeMenuItem(actions.zoomIn, false);
        zoomOutMenuItem = actions.makeMenuItem(actions.zoomOut, false);
        zoomMenu.add(zoomInMenuItem);
        zoomMenu.add(zoomOutMenuItem);
        zoomMenu.addSeparator();
        zoomMenu.add(actions.makeMenuItem(actions.zoomToActual, false));
        zoomMenu.add(actions.makeMenuItem(actions.zoomToFit, false));
        viewMenu.add(zoomMenu);
        
        viewMenu.addSeparator();
        viewMenu.add(rulersItem);
        viewMenu.add(unitsMenu);
        viewMenu.addSeparator();
        viewMenu.add(guidesItem);
        viewMenu.add(guidesSnapItem);
        viewMenu.add(guidesLockItem);
        viewMenu.add(guidesClearItem);
        viewMenu.addSeparator();
        viewMenu.add(nextPageItem);
        viewMenu.add(previousPageItem);
        viewMenu.addSeparator();
        JMenu popupUIMenu = UIPreference.createMenu();
        // adding an item to the view menu removes it from the popup menu
        while (popupUIMenu.getItemCount() > 0) {
            viewMenu.add(popupUIMenu.getItem(0));
        }
        // The listener is attached after the preference items are moved in, so it reaches them as
        // well as the items already added to the view menu.
        MiscAWT.addActionListener(viewMenu, actionListener);
        viewMenu.addSeparator();

        viewPageItem = actions.makeMenuItem(actions.viewPage, false, -1, LocalizedCheckBoxMenuItem.class);
        viewStoryboardItem = actions.makeMenuItem(actions.viewStoryboard, false, -1, LocalizedCheckBoxMenuItem.class);
        viewFullscreenItem = actions.makeMenuItem(actions.viewShow, false, -1, LocalizedCheckBoxMenuItem.class);
        viewMenu.add(viewPageItem);
        viewMenu.add(viewStoryboardItem);
        viewMenu.add(viewFullscreenItem);

        // Grouping makes the page, storyboard and fullscreen items mutually exclusive, so exactly
        // one view mode shows as checked once any is selected.
        ButtonGroup viewGroup = new ButtonGroup();
        viewGroup.add(viewPageItem);
        viewGroup.add(viewStoryboardItem);
        viewGroup.add(viewFullscreenItem);

        // these items are handled by the item listener instead
        rulersItem.removeActionListener(actionListener);
        guidesItem.removeActionListener(actionListener);
        guidesSnapItem.removeActionListener(actionListener);
        guidesLockItem.removeActionListener(actionListener);
        
        //menubar
        menuBar.add(editMenu);
        menuBar.add(viewMenu);
        
        //the object menu
        objectMenu = getObjectMenu();
        menuBar.add(objectMenu);

        menuBar.add(WindowMenu.createJMenu(this));
        
        LocalizedMenu helpMenu = new LocalizedMenu("PixieFrame.Help");
       ResourceMenuItem r = null;
        // Windows uses its own help path key. Every other platform uses PixieFrame.HelpPath.
        if(OSTricks.usingWindows){
            r = new ResourceMenuItem(Strings.getDefaultStrings(), "PixieFrame.PixieHelp","PixieFrame.HelpPathWindows") ;
        }else {
             r = new ResourceMenuItem(Strings.getDefaultStrings(), "PixieFrame.PixieHelp","PixieFrame.HelpPath") ;
        }
        
        helpMenu.add(r);
        
        r=new ResourceMenuItem(Strings.getDefaultStrings(), "PixieFrame.menuHomePage","PixieFrame.menuHomePageURL") ;
        helpMenu.add(r);
        
        r = createCheckForUpdatesMenuItem("PX",(int)Application.getApplicationMajorVersion(), Application.getApplicationVersion());
        helpMenu.add(r);
        
        helpMenu.addSeparator();
        LocalizedString aboutText = new LocalizedString.Basic(Strings.getDefaultStrings(), "PixieFrame.Version", 
                new String[]{Float.toString(Application.getApplicationVersion()), BuildInfo.buildNumber}); 
        LocalizedMenuItem aboutItem = AboutDialogManager.createAboutMenuItem(this, Tech4Learning.class.getResource("ib/pixie/resources/pixieAbout.png"), 
                PixieRegistrar.global, "PixieFrame.AboutPixieEllipsis", "PixieFrame.AboutPixie", 
                aboutText, Application.SPLASH_SCREEN_TEXT_COLOR, Color.white);
        // The About item and the separator after it are added only when createAboutMenuItem
        // returns non-null.
        if(aboutItem!=null){
            helpMenu.add(aboutItem);
            helpMenu.addSeparator();
        }
        
        r=new ResourceMenuItem(Strings.getDefaultStrings(), "Recipes4Success","Recipes4SuccessURL") ;
        helpMenu.add(r);
        
        menuBar.add(helpMenu);
        
        //add debug menu when needed
        new DebugMenu(menuBar);
        
        // Controls are updated while the menu items are still being set up, before the bar is
        // installed on the frame.
        updateControls();

        setJMenuBar(menuBar);
    }

    public boolean isDirty(){
        return false;
    }
    
    /**
     * Update the user interface to reflect changes in preferences.
     */
    protected void handlePreferencesUpdate()
    {
       
        // The inspector and library panel are refreshed before the text controls, and the library
        // list is repopulated with a null argument.
        inspector.updateSheet();
        libraryPanel.update();
        libraryPanel.populateList(null, true);
        checkLibraryPanel();

        DocumentEditor docEditor = getDocumentEditor();
        // Every text control of the current document editor updates its focused text box so that
        // changed preferences show there.
        VisualTextControls[] textControls = VisualTextControls.get(docEditor);
        for (VisualTextControls v : textControls) {
            v.updateFocusedTextBox();
        }
        
    }
    
    /**
     * Get the collection of Preference objects that will be installed.
     */
    protected Collection<Preference> getDefinedPreferences() {
        Vector<Preference> prefs = makeGeneralPrefs(this);
        
        // Remove the print handling preference
        CollectionUtils.filter(prefs, new NotPredicate(new InstanceofPredicate(PrintHandlingPreference.class)));

        // If any step in this block throws, the error is logged and the list is returned as built
        // up to that point. Later additions are then missing, but the preferences window still
        // opens.
        try {
            Vector<Preference> toRemove = new Vector();
            CollectionUtils.forAllDo(prefs, new Closure() {
                public void execute(Object o) {
                    // The undo limit preference is queued for removal, so it never appears in this
                    // frame's preferences.
                    if (o instanceof UndoLimitPreference) {
                        toRemove.add((Preference)o);
                    }
                    if (o instanceof SpellCheckPreference) {
                        ((SpellCheckPreference)o).setInlineEnabledByDefault(false);
                    }
                    if (o instanceof TextBoxPreference) {
                        ((TextBoxPreference)o).setFontSliderRange(14.0F, 300.0F);
                    }
                    if (o instanceof ApplicationLibraryPreference) {
                        Preference pref = (ApplicationLibraryPreference)o;
                        pref.setName(Strings.Get("Pixie.Preference.ApplicationMedia"));
                    }
                    if (o instanceof OnlineLibraryPreference) {
                        OnlineLibraryPreference p = (OnlineLibraryPreference)o;
                        p.getOnlineResourcesCheckBox().setKey("Pixie.Preference.Library.ClipArt");
                    }
                }
            });
            // Matches are collected first and removed after forAllDo returns, so prefs is not
            // changed while it is being walked.
            prefs.removeAll(toRemove);

            prefs.add(new OpenDocumentPreference());
            prefs.add(new TalkingInterfacePreference());
            prefs.add(new PaintingPreference());
            prefs.add(new StickerPreference());
            prefs.add(new ScalingPreference());
            prefs.add(new CoolWordsPreference());

            // PerformancePreference and SoundAndVideoPreference are built with the arguments shown
            // here. The audio quality defaults to medium.
            prefs.add(new PerformancePreference(1));
            prefs.add(new SoundAndVideoPreference(AudioUtilities.VALUE_QUALITY_MED, true, true));
        }
        catch (Exception e) {
            // log and keep the preferences gathered so far
            ErrorManager.println(e);
        }
        
        return prefs;
    }

    private void checkLibraryPanel(){
        Runnable r = new Runnable(){
            @Override
            public void run(){
            }
        };
        // The runnable runs at once on the event dispatch thread. From any other thread it is
        // queued there with invokeLater.
        if( SwingUtilities.isEventDispatchThread() ){
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    public VisualShapeControls getVisualShapeControls() {
        // This reads the selected document editor, not getDocumentEditor(). It returns null when
        // no editor is selected or when the editor holds no "visual shape controls" entry.
        DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
        if (docEditor != null) {
            VisualShapeControls vsc = (VisualShapeControls)docEditor.get("visual shape controls", null);
            return vsc;
        }
        else {
            return null;
        }
    }

}
