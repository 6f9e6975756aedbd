/*
 * Shows one of several stacked sheets inside a scroll pane, always picking the first sheet in list
 * order whose shouldShow() returns true. Document-manager changes, selection changes, lock
 * messages from other collaborators, canvas mode changes and SetLockAction runs all lead to
 * updateSheet(). That method moves itself onto the event dispatch thread, picks the sheet, flips
 * the CardLayout, rebuilds the frame's object menu when this is the primary inspector, and
 * notifies change listeners. Subclasses supply the editor list through createEditors(). A static
 * standardize() routine restyles component trees recursively and remembers them weakly, so a UI
 * preference change can restyle them again.
 */
package com.t4l.doc.swing;

import com.obberex.plaf.ButtonCluster;
import com.obberex.plaf.SquareButtonUI;
import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.action.Action;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.debug.Debugger;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.CloneableEditor;
import com.t4l.editor.Editor;
import com.t4l.editor.EditorSubpanel;
import com.t4l.editor.ExportVisualMemberEditor;
import com.t4l.editor.LockEditor;
import com.t4l.editor.ProtectedEditor;
import com.t4l.i18n.Localization;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedPanel;
import com.t4l.i18n.LocalizedString;
import com.t4l.plaf.TouchableSliderUI;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.plaf.windows.VistaSliderUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.UIPreference;
import com.t4l.swing.ColorWell;
import com.t4l.swing.ScrollablePreview;
import com.t4l.swing.SplashScreen;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.util.WatchableWeakStack;
import com.t4l.util.WeaklyReferencedChangeListener;
import com.t4l.visual.action.SetLockAction;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.window.WindowManager;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.PanelUI;
import javax.swing.plaf.SliderUI;

public abstract class Inspector extends LocalizedPanel { 

    private static final long serialVersionUID = 1L;

    /**
     * Sheet variant used for locked and cloneable selections. Besides the base items, its object
     * menu also holds the entries contributed by the lock-related editors of the editor sheet.
     */
    private abstract class SelectionLockedInspectorSheet
    extends SimpleInspectorSheet {
        public SelectionLockedInspectorSheet(
            String inspectorSheetTextKey,
            String inspectorMenuTextKey) {
            super(inspectorSheetTextKey, inspectorMenuTextKey);
        }
        private SelectionLockedInspectorSheet(
            String inspectorSheetTextKey,
            String inspectorMenuTextKey,
            String inspectorButtonTextKey,
            String inspectorButtonTooltipKey,
            ActionListener actionListener,
            boolean buttonTopAligned) {
            super(inspectorSheetTextKey, inspectorMenuTextKey,
                inspectorButtonTextKey, inspectorButtonTooltipKey, actionListener,
                buttonTopAligned);
        }
        /**
         * The menu is cleared first so repeated calls don't stack duplicate items. Each editor of
         * the four listed kinds that currently wants to show adds its own items and re-enables the
         * menu, which setSheet disables whenever it ends up empty.
         */
        public void populateMenu(JMenu menu) {
            menu.removeAll();
            super.populateMenu(menu);
            Editor[] editors = editorSheet.getEditors();
            for (int i = 0; i < editors.length; i++) 
                if ((editors[i] instanceof ExportVisualMemberEditor ||
                editors[i] instanceof LockEditor || 
                editors[i] instanceof CloneableEditor ||
                editors[i] instanceof ProtectedEditor) && 
                editors[i].shouldShow()) {
                    editors[i].updateObjectMenu(menu);
                    menu.setEnabled(true);
                }
        }
    }

    /**
     * Lays out the visible toolbar children back to back at their preferred sizes, each centered
     * across the toolbar's thickness, with no stretching or wrapping. standardize() installs it on
     * each JToolBar it visits.
     */
    static class FixedToolbarLayout implements LayoutManager { 
        public void addLayoutComponent(String name, Component comp) { 
        // layout is not done based on components 
        }

        public void layoutContainer(Container container) { 
             // Orientation and margin only exist on JToolBar, so any other container is rejected
             // with an Error instead of being laid out.
             if (container instanceof JToolBar == false) { 
                throw new Error("DefaultToolBarLayout can only be used on JToolBars."); 
             }

             JToolBar tb = (JToolBar)container;
             Insets insets = tb.getInsets(); 
             Insets margin = tb.getMargin(); 
             // The margin is added to the border insets so the first child starts inside both.
             if (margin != null) {
                insets.left+=margin.left; 
                insets.top+=margin.top; 
                insets.bottom+=margin.bottom; 
                insets.right+=margin.right; 
             }
             Component[] components = container.getComponents(); 
             Dimension tdims = container.getSize();
             // Running offset along the main axis; each placed child pushes it forward by its own
             // length.
             int start = 0;  //starting position 
             // Horizontal case: x advances by each child's width from the left inset, while y
             // centers the child in the full toolbar height.
             if (tb.getOrientation() == JToolBar.HORIZONTAL) { 
                 start+=insets.left; 
                 for (int i = 0; i < components.length; i++) { 
                    if (components[i] == null || components[i].isVisible() == false) {
                 continue; // ruled out inapplicable components. 
                    }
                    Dimension pref = components[i].getPreferredSize();
                    if (pref == null) {
                continue;
                    }
                    // Example: toolbar height 30 and child height 20 give y = 5; height 21 gives
                    // (30-21)/2 = 4 by integer division. A child taller than the toolbar gets a
                    // negative y and is cut off evenly at top and bottom.
                    int middle = (tdims.height - pref.height) / 2; 
                    components[i].setBounds(start, middle, pref.width, pref.height); //position components at their preferred size, centered across the toolbar 
                    start+=pref.width; 
                 }
             } else { 
                 start+=insets.top; 
                 for (int i = 0; i < components.length; i++) { 
                    if (components[i] == null || components[i].isVisible() == false) 
                 continue; 

                    Dimension pref = components[i].getPreferredSize(); 
                    if (pref == null) 
                 continue; 
                    int middle = (tdims.width - pref.width) / 2; 
                    components[i].setBounds(middle, start, pref.width, pref.height); 
                    start+=pref.height; 
                                         
                 } 
             } 
        }
                

         /**
          * Minimum equals preferred, so a container honoring it never squeezes the toolbar below
          * the space its children need.
          */
         public Dimension minimumLayoutSize(Container parent) { 
            return preferredLayoutSize(parent); 
         }
        
         /**
          * Sums preferred lengths along the toolbar and takes the largest thickness across it,
          * then adds insets and margin. Example: a horizontal toolbar with children 24x20 and
          * 30x22 and 2-pixel insets all round yields 54+4 = 58 wide and 22+4 = 26 high.
          */
         public Dimension preferredLayoutSize(Container parent) { 
             JToolBar tb = (JToolBar)parent; 
             int orientation = tb.getOrientation(); 
             Component[] components = tb.getComponents(); 
             int limit = 0;  //largest size across the toolbar -- for a horizontal toolbar, this is the height 
             int total = 0; // total size along the toolbar -- in a horizontal toolbar, this is the width 
             int w = 0; 
             int h = 0; 

             if (orientation == JToolBar.HORIZONTAL) { 
                 for (int i = 0; i < components.length; i++) { 
                    if (components[i].isVisible()) { 
                        Dimension dims = components[i].getPreferredSize(); 
                        if (dims != null) { 
                            if (dims.height > limit) limit = dims.height;  // get the maximum along "limit" 
                            total += dims.width; 
                        }
                    }
                 }
                 w = total;
                 h = limit; 
             } else { 
                 for (int i = 0; i < components.length; i++) { 
                   if (components[i].isVisible()) { 
                 Dimension dims = components[i].getPreferredSize(); 
                 if (dims != null) { 
                    if (dims.width > limit) { 
                    limit = dims.width; 
                    }
                    {
                    total += dims.height; 
                    }
                 }
                   }
                 }
                 w = limit; 
                 h = total; 
             }
             Insets insets = tb.getInsets(); 
             w+=insets.left + insets.right; 
             h+=insets.top + insets.bottom; 
             Insets margin = tb.getMargin();  // layout margin 
             if (margin != null) {
                 w+=margin.left + margin.right; 
                 h+=margin.top + margin.bottom; 
             }
             return new Dimension(w, h); 
         }

         public void removeLayoutComponent(Component comp) { 
             // don't need to do anything here because 
             //we don't keep track of components 
         }
     } 
    
    /**
     * Priority order: updateSheet() tests index 0 first, so an earlier sheet wins whenever several
     * would show.
     */
    protected Vector<InspectorSheet> sheets = new Vector<InspectorSheet>();
    protected CardLayout cardLayout = new CardLayout();
    /**
     * Holds every inserted sheet's contents as a card keyed by the sheet's name; cardLayout makes
     * exactly one of them visible.
     */
    protected JPanel cards = new JPanel(cardLayout);
    protected ApplicationFrame appFrame;
    /**
     * Created on the first addChangeListener call; null means nobody has registered yet.
     */
    protected Vector<ChangeListener> changeListeners = null;
    protected JScrollPane scrollPane;
    /**
     * Stays false until setupSheets() has built every sheet, so the updateSheet() calls made by
     * insertSheet during setup do nothing instead of selecting from a half-filled list.
     */
    private boolean constructionFinished = false;
    
    /**
     * Last sheet chosen by updateSheet(); null until the first successful selection.
     */
    protected InspectorSheet currentSheet = null;
    protected SimpleInspectorSheet noSelectionSheet;
    protected SimpleInspectorSheet noDocumentsSheet;
    protected SimpleInspectorSheet lockedSelectionSheet;
    protected SimpleInspectorSheet cloneableSelectionSheet;
    protected LockEditor lockEditor;
    protected EditorInspectorSheet editorSheet;
    protected SimpleInspectorSheet previewModeSheet;

    /**
     * Returns the first sheet in priority order whose class is the given class or a subclass of
     * it, or null when none matches.
     */
    public InspectorSheet getSheet(Class<? extends InspectorSheet> sheetClass) {
        for (InspectorSheet s : this.sheets) {
            // The match is done with the requested class tested against each sheet's class.
            if (sheetClass.isAssignableFrom(s.getClass())) { 
                return s;
            }
        }
        return null;
    }

    public InspectorSheet getSheet() { return this.currentSheet; }
    /**
     * Only the frame's primary inspector rebuilds the shared object menu; other instances leave it
     * alone.
     */
    public boolean isPrimaryInspector() {
        return this.appFrame.getInspector() == this;
    }
    
    /**
     * When the chosen sheet changes, the object menu is rebuilt (primary only), the card named
     * after the sheet is shown, sizes are recomputed, listeners are told, and an empty menu is
     * disabled. The trailing step runs on every call, even when the sheet is unchanged: the editor
     * sheet refreshes all editors, while any other sheet repopulates the menu.
     */
    protected void setSheet(InspectorSheet s) {
        if (currentSheet != s) {
            currentSheet = s;

            JMenu menu = appFrame.getObjectMenu();
            if (isPrimaryInspector()) {
                menu.removeAll();
                menu.setEnabled(true);
                currentSheet.populateMenu(menu);
            }
                
            cardLayout.show(cards, s.getName());
            revalidate();
            fireChangeListeners();
            menu.setEnabled(menu.getItemCount() != 0);
        }
        if (currentSheet instanceof EditorInspectorSheet) {
            ((EditorInspectorSheet)currentSheet).updateEditors(true);
        } else if (isPrimaryInspector()){
            currentSheet.populateMenu(appFrame.getObjectMenu());
        }
    }
    
    /**
     * A listener already present is not added again, so it is notified once per change.
     */
    public void addChangeListener(ChangeListener listener) {
        if (changeListeners == null)
            changeListeners = new Vector<ChangeListener>();
        if (!changeListeners.contains(listener))
            changeListeners.add(listener);
    }
    public void removeChangeListener(ChangeListener listener) {
        if (changeListeners == null)
            return;
        changeListeners.remove(listener);
    }
    
    /**
     * Each listener receives a fresh ChangeEvent with this inspector as its source. An exception
     * thrown by one listener is swallowed, so the remaining listeners are still called.
     */
    protected void fireChangeListeners() {
        if (changeListeners == null)
            return;
        for (int i = 0; i < changeListeners.size(); i++) {
            try{
                changeListeners.get(i).
                    stateChanged(new ChangeEvent(this));
            } catch (Exception e) {}
        }
    }
    
    /**
     * The old and new selections are ignored; the whole sheet choice is recomputed, because the
     * no-selection and lock sheets depend on the selection.
     */
    private final SelectionListener selectionListener = new SelectionListener() {
        public void selectionChanged(SelectionModel selectionModel,
                DocumentNode[] oldSelection, DocumentNode[] newSelection) {
            updateSheet();
        }
    };
    
    private final ChangeListener changeListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            updateSheet();
        }
    };
    
    /**
     * Messages this client sent itself are ignored; local lock changes are handled through the
     * SetLockAction branch of the action listener registered in the constructor.
     */
    private final CollaborationGroup.LockingListener lockingListener =
        new CollaborationGroup.LockingListener() {

        public void onLockingMessage(CollaborationGroup.LockingMessage msg) {
            if (msg.isSelf()) { return; } // from ourselves. We don't care.
            
            DocumentNode[] currentSelection = 
                appFrame.getSelectionModel().getSelection();
                
                // Locks covering the selected nodes and their descendants, compared against the
                // incoming locks below.
                Collection<? extends Lock> locks =
                    DocumentNodeLock.lockDescendants(currentSelection);

                    
            // A message carrying no locks always triggers a refresh. Otherwise the refresh happens
            // only when the incoming locks conflict with the selection's locks, so unrelated lock
            // traffic leaves the sheet alone.
            if (msg.getLocks().length == 0
                || Lock.conflicts(locks,Arrays.asList(msg.getLocks()))) {
                updateSheet();
            }
        }
    };

    // Re-runs updateSheet() on the event dispatch thread:
    private final Runnable updateSheetRunnable = new Runnable() {
        public void run() {
        	updateSheet();
            }
        };
    
    /**
     * Does nothing while the application is quitting or before setupSheets() finishes. Calls from
     * other threads re-post themselves to the event dispatch thread. The first sheet in priority
     * order whose shouldShow() is true becomes current. For example, with no documents open the
     * no-documents sheet at index 0 wins even though the selection is also empty.
     */
    public void updateSheet() {
        if (WindowManager.isTryingToQuit() || !constructionFinished)
            return;
        if (!SwingUtilities.isEventDispatchThread()){
            SwingUtilities.invokeLater(updateSheetRunnable);
            return;
        }
        try{
            for (int i = 0; i < sheets.size(); i++) {
            InspectorSheet sheet = sheets.get(i);
                if (sheet.shouldShow()) {
                    setSheet(sheet);
                    return;
                }
            }
            // Reached only when no sheet qualifies. The class of each sheet is printed to help
            // trace the situation, and then a RuntimeException is thrown.
            System.err.println("No sheet wanted to be visible:");
            for (int i = 0; i < sheets.size(); i++) {
                System.err.println("\t"+i+"/"+sheets.size()+": "+sheets.get(i).getClass().getName());
            }
            throw new RuntimeException();
        } finally{
            // Runs after a successful switch and after the exception alike, because a sheet change
            // can hide the component that held focus.
            resetFocus();
        }
    }
    
    /**
     * Resource key for the no-documents message; subclasses can override it to show a different
     * text.
     */
    protected String getNoDocumentsKey() {
        return "EditingPanel.NoOpenDocumentsMessage";
    }
    
    /**
     * Keeps one property listener on whichever VisualCanvasPanel the frame currently has.
     * Document-manager changes call stateChanged, which hooks a newly appearing panel.
     * vcpsWithModeListener remembers panels already hooked, so no panel gets this listener twice.
     */
    class WorkspaceModeListener implements PropertyChangeListener,ChangeListener {
        WatchableWeakStack vcpsWithModeListener = new WatchableWeakStack();
        public WorkspaceModeListener() {
            // Hooks the panel present at construction time; the event argument is never read, so
            // null is acceptable.
            stateChanged(null);
        }
        
        public void propertyChange(PropertyChangeEvent e) {
            // Only "mode" changes matter. updateSheet() may switch to or away from the preview
            // sheet, and the editors are then refreshed fully whichever sheet is showing.
            if (e.getPropertyName().equals("mode")) {
                updateSheet();
                getEditorInspectorSheet().updateEditors(true);
            }
        }

        public void stateChanged(ChangeEvent e) {
            VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
            if (vcp == null) {
                return;
            }
            if (!vcpsWithModeListener.contains(vcp)) {
                vcpsWithModeListener.add(vcp);
                vcp.addPropertyChangeListener(this);
            }
        }
    };
    
    /**
     * Listeners are registered first, then the scroll pane is built, then setupSheets() creates
     * the sheets and sets constructionFinished, then the layout is set up. The final updateSheet()
     * is the first call that can actually select a sheet.
     */
    public Inspector(ApplicationFrame appFrame) {

        this.appFrame = appFrame;
        WorkspaceModeListener workspaceModeListener = new WorkspaceModeListener();
        appFrame.getDocumentManager().addChangeListener(workspaceModeListener);
        appFrame.getDocumentManager().addChangeListener(changeListener);
        appFrame.getSelectionModelDelegate().addChangeListener(selectionListener);
        
        appFrame.getDocumentManager().addLockingListener(
            lockingListener);
        
        scrollPane = new InspectorScrollPane(cards);
        scrollPane.setHorizontalScrollBarPolicy(
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setBorder(null);
        // The vertical scroll bar is hidden unless the roaming preference inspector.scrollbar is
        // true, in which case it is always shown.
        int vBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER;
        if (PreferenceManager.roaming.getBoolean("inspector.scrollbar",false))
            vBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS;
        scrollPane.setVerticalScrollBarPolicy(vBarPolicy);

        SplashScreen.setDisplayText(
            Strings.getDefaultStrings().getString("EditingPanel.InitializingEditors"));
        setupSheets(appFrame);
        
        setLayout(new GridBagLayout());
        
        // A single cell with both weights at 1 and BOTH fill lets the scroll pane take all of the
        // panel's space.
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        
        // The preferred width follows getMaximumWidth(), the same value getMinimumSize() forces as
        // the width.
        scrollPane.setPreferredSize(
            new Dimension(getMaximumWidth(),50));
        add(scrollPane, c);
        
        // A SetLockAction can make the lock sheets appear or disappear, so it triggers a full
        // reselection. Any other action only refreshes the editors, with updateEditors(false), on
        // the event dispatch thread, and only when the editor sheet is current.
        appFrame.getDocumentManager().addActionListener(
                new ActionManagerListener() {
                    public void actionPerformed(ActionManagerEvent e) {
                        Action src = e.getSourceAction();
                        if (src instanceof SetLockAction) {
                            updateSheet();
                        } else if (currentSheet instanceof EditorInspectorSheet) {
                            MiscAWT.runInEventDispatchThread(
                                true, new Runnable() {
                                    public void run() {
                                        ((EditorInspectorSheet)
                                        currentSheet).updateEditors(false);
                                   }
                                }); 
                        }
                    }
                });
        setOpaque(true);
        
        updateSheet();
    }
    
    /**
     * Builds the fixed sheets and appends them in priority order: no documents, preview mode, no
     * selection, locked, cloneable, editor. Order decides precedence; for example, a locked
     * selection in playback mode shows the preview sheet. Setup time is printed when debugging.
     * constructionFinished is set at the end, and one more updateSheet() is queued.
     */
    protected void setupSheets(ApplicationFrame appFrame) {
        boolean debuggingTime = Debugger.isDebugging();
        long start = System.currentTimeMillis();
        noDocumentsSheet = new SimpleInspectorSheet(
                getNoDocumentsKey(),
                "EditingPanel.NoDocumentsMenu") {
            public boolean shouldShow() {
                return areNoDocuments();
            }
        };
        
        // Shown while the canvas is in PLAYBACK_MODE. Its button runs setEditingModeListener,
        // which is already set here because field initializers run before the constructor body
        // that calls setupSheets().
        previewModeSheet = new SimpleInspectorSheet(
                       "EditingPanel.PreviewModeMessage",
                       "EditingPanel.ChangeModeMenu",
                       "EditingPanel.ChangeModeMenu",
                       "EditingPanel.ChangeModeButtonTooltip",
                       setEditingModeListener, 
                       true) {
            public boolean shouldShow() {
                VisualCanvasPanel vcp = Inspector.this.appFrame.getVisualCanvasPanel();
                return vcp != null && vcp.getMode() == VisualCanvasPanel.PLAYBACK_MODE;
            }
        };
        
        noSelectionSheet = new SimpleInspectorSheet(
                "EditingPanel.NoSelectionMessage",
                "EditingPanel.EmptySelectionMenu") {
            public boolean shouldShow() {
                return Inspector.this.appFrame.getSelectionModel().getSelectionSize() == 0;
            }
        };
        
        // Shown when the selection is locked, not counting cloneable state; its button runs
        // unlockListener.
        lockedSelectionSheet = new SelectionLockedInspectorSheet(
            "UNLOCK_TEXT",
            null,
            "UNLOCK_BUTTON",
            "LOCK_UNLOCK_BUTTON_TIP",
            unlockListener,
            true) {
            
            public boolean shouldShow() {
                return shouldLockedSelectionSheetShow(false);
            }
        };

        // Shown only when the cloneable-inclusive lock test passes and the locked sheet does not
        // want to show, so the two never qualify together.
        cloneableSelectionSheet = new SelectionLockedInspectorSheet(
            "UNCLONE_TEXT", 
            null) {
            
            public boolean shouldShow() {
            	boolean ret = 
                    shouldLockedSelectionSheetShow(true) && 
                    !lockedSelectionSheet.shouldShow();
             
                return ret;
            }
        };
        
        lockEditor = new LockEditor(appFrame);
        
        editorSheet = new EditorInspectorSheet(this);
        // createEditors() runs from the Inspector constructor, before any subclass field
        // initializer or constructor body, so an override must not depend on subclass fields.
        editorSheet.setEditors(createEditors());
        
        insertSheet(noDocumentsSheet, sheets.size());
        
        insertSheet(previewModeSheet, sheets.size());
        insertSheet(noSelectionSheet, sheets.size());
        
        insertSheet(lockedSelectionSheet,sheets.size());
        insertSheet(cloneableSelectionSheet,sheets.size());
        
        insertSheet(editorSheet, sheets.size());
        
        if (debuggingTime) {
            System.out.println("Inspector.setupSheets() : "+
                              (System.currentTimeMillis() - start) +
                              " ms");
        }        
        if (debuggingTime) start = System.currentTimeMillis();
        constructionFinished = true;
        // Queued so one more selection pass runs on the event dispatch thread once construction
        // has fully returned.
        SwingUtilities.invokeLater(new Runnable() {
        	public void run() { updateSheet(); } });
        
    }
    /**
     * includeCloneable widens the lock test to also count cloneable state, as used by the
     * cloneable sheet.
     */
    protected boolean shouldLockedSelectionSheetShow(boolean includeCloneable) {
        return LockEditor.isSelectionLocked(
            appFrame.getDocumentManager(),includeCloneable);
    }
    
    
    /**
     * Insert a sheet into the inspector.
     * @param sheet The sheet to insert
     * @param index where in the list of sheets to insert the sheet
     */
    public void insertSheet(InspectorSheet sheet, int index) {
        // A null sheet is rejected before anything is added to the cards panel.
        if (sheet == null) {
            throw new NullPointerException();
        }
        // The sheet is localized and standardized with the inspector background before it is
        // listed. It then takes this panel's UI with a null background, so it inherits the
        // parent's color. index must lie from 0 to sheets.size(); Vector.insertElementAt throws
        // ArrayIndexOutOfBoundsException otherwise.
        sheet.updateLocale(Strings.GetLocale());
        cards.add(sheet.getContents(), sheet.getName());
        standardize(sheet.getContents());
        sheets.insertElementAt(sheet, index);
        updateSheet();
        sheet.getContents().setUI(getUI());
        sheet.getContents().setBackground(null);
    }
    
    /**
     * The JPanel constructor calls setUI before this class's field initializers run, so sheets can
     * still be null here; the loop checks for that.
     */
    public void setUI(PanelUI ui) {
        super.setUI(ui);
        for(int i=0;sheets != null && i<sheets.size();i++) {
            sheets.get(i).getContents().setUI(ui);
            sheets.get(i).getContents().setBackground(null);
        }
    }

    /**
     * Inserts a sheet before the first sheet for which
     * isSubpanelInsertedBefore() returns true.
     * @param sheet The sheet to insert.
     */
    public void addSheet(InspectorSheet sheet) {
        // Finds the first sheet for which isSubpanelInsertedBefore() is true and inserts the new
        // sheet at that position. Example: with the six default sheets the editor sheet sits at
        // index 5, so the new sheet goes to index 5. It then outranks the editor sheet but no
        // other sheet. The list must contain such a sheet, since i otherwise stays -1.
        int i = -1;
        for (int a = 0; a < sheets.size() && i == -1; a++) {
            if (isSubpanelInsertedBefore(sheets.get(a)))
                i = a;
        }
        insertSheet(sheet,i);
    }
    /**
     * Whether new subpanels are inserted before the given sheet.
     * By default this is true for the editor sheet.
     */
    protected boolean isSubpanelInsertedBefore(InspectorSheet sheet) {
        return sheet instanceof EditorInspectorSheet;
    }
    
    /**
     * Only the priority list changes; the sheet's card stays in the cards panel, but updateSheet()
     * can no longer pick it.
     */
    public void removeSheet(InspectorSheet sheet) {
        sheets.remove(sheet);
        updateSheet();
    }

    /**
     * Called once, from setupSheets(), to fill the editor sheet.
     */
    protected abstract Editor[] createEditors();
    
    public EditorInspectorSheet getEditorInspectorSheet() {
        return editorSheet;
    }


    
    /**
     * Switches the canvas back to DEFAULT_MODE, which takes it out of playback and lets the
     * preview sheet stop qualifying; does nothing when the frame has no canvas.
     */
    private final ActionListener setEditingModeListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
            if (vcp != null) {
                vcp.setMode(ScrollablePreview.DEFAULT_MODE);
            }
        }
    };
    
    /**
     * Clears the lock on the frame's current document editor. The lock change then reaches
     * updateSheet() through the action or locking listeners.
     */
    private final ActionListener unlockListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            LockEditor.setLocked(appFrame.getDocumentEditor(),false);
        }
    };
    


    
    protected boolean areNoDocuments() {
        return appFrame.getDocumentManager().getDocumentEditorCount() == 0;
    }
    
    /**
     * Focus stays where it is only when a focus owner exists and the permanent focus owner is
     * still showing. Otherwise, for example when focus sat inside a card that was just hidden,
     * focus moves to the canvas content panel if one exists.
     */
    private void resetFocus() {
        boolean needToResetFocus = true;
        KeyboardFocusManager focusManager =
            KeyboardFocusManager.getCurrentKeyboardFocusManager();
        if (focusManager != null && focusManager.getFocusOwner() != null) {
            Component focusOwner = focusManager.getPermanentFocusOwner();
            if (focusOwner != null && focusOwner.isShowing()) {
                needToResetFocus = false;
            }
        }
        if (needToResetFocus && appFrame != null
                && appFrame.getVisualCanvasPanel() != null
                && appFrame.getVisualCanvasPanel().getContentPanel() != null) {
                appFrame.getVisualCanvasPanel().getContentPanel().requestFocusInWindow();       
        }
    }

    
    /* JComponents that need standardizing need to be added here so that they standardize when the UI changes */
    private static Vector<WeakReference<JComponent>> componentList = new Vector<WeakReference<JComponent>>();
    
    /**
     * Greater than zero while the UI-preference listener restyles registered components, so those
     * components and their children are not registered a second time.
     */
    private static int insideUIModeChange = 0;
    
    static {
        // Registered once, when the class loads. The index only advances past live references;
        // cleared entries are removed in place, so no entry is skipped. A null background restyles
        // fonts, sizes and UIs while keeping current colors. The lock is the same one
        // standardize() takes when it registers a component.
        UIPreference.addChangeListener(new WeaklyReferencedChangeListener<Vector<WeakReference<JComponent>>>(componentList) {
           public void stateChanged(Vector<WeakReference<JComponent>> object, ChangeEvent e) {
               synchronized (componentList) {
                   insideUIModeChange++;
                   int index = 0;
                   try{
                       while (index < componentList.size()) {
                           WeakReference<JComponent> ref = componentList.get(index);
                           JComponent jc = ref.get();
                           if(jc != null) {
                               standardize(jc,null);
                               index++;
                           } else {
                               componentList.remove(index);
                           }
                       }
                   } finally {
                       insideUIModeChange--;
                   }
               }
           } 
        });
    }
        
    /**
     * Uses Application.inspectorBackground as the background for the whole tree.
     */
    public static void standardize(JComponent jc) {
        standardize(jc,Application.inspectorBackground);
    }

    /**
     * A component whose "standardize" client property is FALSE is skipped together with all of its
     * children; the headers from standardizedHeaders use this to keep their own look. Otherwise
     * the component gets the small size variant and, with the listed exceptions, the editor font.
     * Buttons, sliders and toolbars get their own styling, and the children are handled
     * recursively.
     */
    public static void standardize(final JComponent jc,Color backgroundColor) {
        if (Boolean.FALSE.equals(jc.getClientProperty("standardize")) ) return;
        // Mouse clicks on standardized components don't pull keyboard focus away from where it is.
        jc.setRequestFocusEnabled(false);
        // Combo boxes and panels keep their font; other components get Editor.defaultFont while
        // keeping their current bold or italic style.
        if (!(jc instanceof JComboBox)) {
            if (!(jc instanceof JPanel)) {
                Font f = Editor.defaultFont;
                if (jc.getFont() != null && jc.getFont().isBold())
                    f=f.deriveFont(Font.BOLD);
                if (jc.getFont() != null && jc.getFont().isItalic())
                    f=f.deriveFont(Font.ITALIC);
                jc.setFont(f);
            }
        }
        if (backgroundColor != null) {
             //opaque text fields keep their own background
            if (!(jc instanceof JTextField) || !jc.isOpaque()) {
                jc.setBackground(backgroundColor);
            }
        }
        // Toolbars become flat, fixed, transparent and laid out by FixedToolbarLayout. A ColorWell
        // stops right here: it gets no button cluster, size variant, registration or child
        // processing.
        if(jc instanceof JToolBar) {
            JToolBar toolbar = (JToolBar)jc;
            toolbar.setBorder(new EmptyBorder(0,0,0,0));
            toolbar.setFloatable(false);
            toolbar.setOpaque(false);
            toolbar.setLayout(new FixedToolbarLayout());
            if (jc instanceof ColorWell) { return; }
            ButtonCluster.install(toolbar,new SquareButtonUI(),false);
        }

        boolean isInToolBar;
        // Check boxes and radio buttons keep their look. Text-only buttons outside toolbars on the
        // Mac get a rounded style, or PadButtonUI on older Java versions. Icon-only buttons get a
        // recomputed preferred size that is at least their minimum size.
        if (jc instanceof AbstractButton) {
            AbstractButton button = (AbstractButton)jc;
            isInToolBar = button.getParent() instanceof JToolBar;
            if (!(jc instanceof JCheckBox) && !(jc instanceof JRadioButton)) {
                if (jc instanceof JButton || jc instanceof JToggleButton) {
                    boolean hasText = button.getText()!= null && button.getText().length() > 0;
                    if (button.getIcon() == null && hasText) {
                        if (OSTricks.usingMac && !isInToolBar) {
                            if (SystemConfiguration.getJavaVersion() < 1.5) {
                                if (button.getText().length() > 0)
                                    button.setUI(new PadButtonUI());
                            } else {
                                jc.putClientProperty("JButton.buttonType","roundRect");
                            }
                        }
                    } else {
                        if (button.getIcon() != null && !hasText) {
                            // The content area is hidden only on buttons still using the
                            // look-and-feel's default UI class and not placed in a toolbar, so
                            // buttons with a custom UI keep their painting.
                            if(UIManager.getUI(button).getClass() == button.getUI().getClass() && !isInToolBar)
                                button.setContentAreaFilled(false);
                            button.setPreferredSize(null);
                            // Example: on a touch screen an icon button preferring 24x24 gets a
                            // 40x40 minimum, so the check below raises its preferred size to
                            // 40x40.
                            if(UIPreference.isTouchScreen()) {
                                button.setMinimumSize(new Dimension(40,40));
                            } else {
                                button.setMinimumSize(null);
                            }
                            Dimension minSize = button.getMinimumSize();
                            Dimension prefSize = button.getPreferredSize();
                            if(prefSize.width < minSize.width || prefSize.height < minSize.height) {
                                Dimension newSize = new Dimension(Math.max(prefSize.width, minSize.width),Math.max(prefSize.height, minSize.height));
                                button.setPreferredSize(newSize);
                            } 
                        }
                    }
                }
            }
        }
        
        // An existing size variant is kept; only components without one get "small".
        if (jc.getClientProperty("JComponent.sizeVariant") == null) {
            String size = "small"; 
            jc.putClientProperty("JComponent.sizeVariant", size);
        }
        
        // Each standardized component, including every child reached by recursion, is registered
        // weakly so a later UI preference change can restyle it. Registration is skipped while
        // such a restyle is running.
        synchronized(componentList) {
            if(insideUIModeChange == 0)
                componentList.add(new WeakReference<JComponent>(jc));
        }
         
        // Combo boxes get a square style, a renderer that wraps the existing one, and 3 pixels of
        // padding above and below.
        if (jc instanceof JComboBox) {
            JComboBox comboBox = (JComboBox)jc;
            jc.putClientProperty("JComboBox.isSquare",Boolean.TRUE);
            comboBox.setRenderer(new StandardizedComboBoxRenderer(
                comboBox, comboBox.getRenderer()));

            comboBox.setBorder(new EmptyBorder(3,0,3,0));
        }

        // Children of combo boxes, spinners and scroll panes are not visited, so their internal
        // parts keep their own styling. Every visited child gets the same background as its
        // parent.
        if (!(jc instanceof JComboBox) && !(jc instanceof JSpinner) && !(jc instanceof JScrollPane))
            for (int i = 0; i < jc.getComponentCount(); i++)
                if (jc.getComponent(i) instanceof JComponent) {
                    JComponent child = (JComponent)jc.getComponent(i);
                    standardize(child, backgroundColor);
                }
        
        
        // These kinds, plus JPanel itself but not its subclasses, are made transparent after their
        // children are handled, so the sheet background shows through.
        if (jc instanceof AbstractButton ||
                jc instanceof JSlider ||
                jc instanceof JLabel ||
                jc instanceof JComboBox ||
                jc instanceof JTextField ||
                jc.getClass().equals(JPanel.class))
            jc.setOpaque(false);

        // On touch screens a slider switches to TouchableSliderUI once. Otherwise it gets
        // VistaSliderUI on Vista or later, or the look-and-feel default, and the UI is replaced
        // only when its class differs. Repeated calls therefore leave an already matching slider
        // untouched.
        if (jc instanceof JSlider) {
            final JSlider slider = (JSlider) jc;
            if (UIPreference.isTouchScreen()) {
                if (!(slider.getUI() instanceof TouchableSliderUI)) {
                    slider.setUI(new TouchableSliderUI(
                            slider, 30, 15));
                    slider.setPreferredSize(null);
                }
            } else {
                SliderUI ui = null;
                if (OSTricks.usingVistaOrLater)
                    ui = new VistaSliderUI(slider);
                else
                    ui = (SliderUI) UIManager.getUI(slider);
                if (!slider.getUI().getClass().equals(ui.getClass()))
                    slider.setUI(ui);
            }
        }
    }

    /**
     * Each editor of the editor sheet may contribute to the context menu for the clicked node and
     * point.
     */
    public void updateContextMenu(
        JPopupMenu contextMenu, DocumentNode targetObject, Point targetPoint) {
        
        Editor[] editors = editorSheet.getEditors();
            
        Editor.updateContextualMenuFromEditors(
            editors, contextMenu, targetObject, targetPoint);
    }


    /**
     * The last applied locale is stored in the "locale" client property. A repeat call with an
     * equal locale returns early; otherwise this panel's tree and every sheet are updated.
     */
    public void updateLocale(Locale l) {
        Locale currentLocale = (Locale)this.getClientProperty("locale");
        if (currentLocale != null && currentLocale.equals(l))
            return;
        this.putClientProperty("locale", l);
        Localization.update(this, l);
        for (int i = 0; i < sheets.size(); i++) {
            InspectorSheet s = sheets.get(i);
            s.updateLocale(l);
        }
    }

    /**
     * Before revalidating, the preferred size of cards is set to that of a visible card, normally
     * only the card being shown, so the scroll pane fits the current sheet. The null check covers
     * calls made before field initializers have run.
     */
    public void revalidate() {
        if (cards!=null) {
            for(int i=0;i<cards.getComponentCount();i++) {
                Component child = cards.getComponent(i);
                if(!child.isVisible())
                    continue;
                cards.setPreferredSize(child.getPreferredSize());
            }
        }
        super.revalidate();
    }

    public void showSubpanel(Editor e, JComponent panel, String titleKey) {
        showSubpanel(e, panel, titleKey, null, false);
    }

    /**
     * Factory used for sheet header labels; defaults to standardizedHeaders and can be swapped per
     * inspector.
     */
    protected HeaderLabelFactory headerLabelFactory = standardizedHeaders;
    public HeaderLabelFactory getHeaderLabelFactory() { return headerLabelFactory; }
    public void setHeaderLabelFactory(HeaderLabelFactory headerLabelFactory) { this.headerLabelFactory = headerLabelFactory; }

    /**
     * Returns a new array of the sheets in priority order; changing the array does not change the
     * inspector.
     */
    public InspectorSheet[] getSheets() {
        return sheets.toArray(new InspectorSheet[sheets.size()]);
    }

    /**
     * The header label is opaque with the inspector label background and is excluded from
     * standardize(), so that background and opacity survive a later restyle of its parent.
     */
    public static final HeaderLabelFactory standardizedHeaders = new HeaderLabelFactory() {
        public LocalizedLabel createHeader(LocalizedString text) {
            LocalizedLabel label = new LocalizedLabel(text);
            label.setBorder(new EmptyBorder(3,5,3,5));
            label.setBackground(Application.inspectorLabelBackground);
            label.setOpaque(true);
            label.putClientProperty("standardize",Boolean.FALSE);
            label.putClientProperty("tintable",Boolean.FALSE);
            label.putClientProperty("JComponent.sizeVariant", "small");
            return label;
        }
    };

    /**
     * When an existing EditorSubpanel already wraps the same panel instance, no new sheet is made
     * and the sheet choice is only recomputed. Otherwise the panel is wrapped in a new
     * EditorSubpanel, which addSheet() places just ahead of the editor sheet.
     */
    public void showSubpanel(
            Editor e,
            JComponent panel,
            String titleKey,
            JComponent bottomComponent,
            boolean stretchComponentToFillVertically) {
        InspectorSheet[] sheets = getSheets();
        for (int i = 0; i < sheets.length; i++) {
            if (sheets[i] instanceof EditorSubpanel) {
                EditorSubpanel es = (EditorSubpanel)sheets[i];
                if (es.getInnerContents() == panel) {
                    updateSheet();
                    return;
                }
            }
        }

        addSheet(new EditorSubpanel(
            this, e, titleKey, panel, bottomComponent, appFrame.getSelectionModel(), stretchComponentToFillVertically));
    }
    /**
     * Default width in pixels used when no width preference is stored; subclasses can override it.
     */
    protected int getDefaultMaximumWidth() {
        return 275;
    }

    /**
     * The width is read from the roaming preference "<lowercased application
     * name>.inspector.width", falling back to getDefaultMaximumWidth(). Example: an application
     * named Foo reads foo.inspector.width.
     */
    public final int getMaximumWidth() {
        int defaultWidth = getDefaultMaximumWidth();
        String key =
            Application.getApplicationName().toLowerCase()+".inspector.width";
        
        return PreferenceManager.roaming.getInt(key,defaultWidth);
    }
    
    /**
     * The minimum width is pinned to getMaximumWidth(), so layouts cannot shrink the inspector
     * below it; the height comes from the superclass.
     */
    @Override
    public Dimension getMinimumSize() {
        Dimension d = super.getMinimumSize();
        d.width = getMaximumWidth();    // width always comes from getMaximumWidth()
        return d;
    }
}
