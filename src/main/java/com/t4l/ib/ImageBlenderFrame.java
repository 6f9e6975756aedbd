/*
 * Runs the main window of a multi-document image editor. It builds the menus, two toolbars, the
 * options and effects tabs and a layers panel around a tabbed document area. Through addCanvas,
 * each open canvas gets its own file-backed document editor, selection model, action manager and
 * preview panel. Menu items, toolbar buttons and browser image buttons all report to one
 * ActionListener, which maps each source to a workspace mode, an action on the document, a dialog,
 * or a background thread for saving, exporting and palette files. Listeners keep shared frame
 * state in step: lastMode carries the tool across tabs, prepSelectedImages crops or expands
 * selected layers when the mode or selection changes, and updateControls recomputes which items
 * are enabled. The action sets must exist before the menu bar and toolbars are built, because both
 * read them.
 */
package com.t4l.ib;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.about.AboutDialogManager;
import com.t4l.action.ActionManager;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.action.NoChangeException;
import com.t4l.action.RemoveAction;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.Guides;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Paintable;
import com.t4l.awt.Repaintable;
import com.t4l.awt.action.SetFillAction;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.local.LocalCollaborationGroup;
import com.t4l.debug.BuildInfo;
import com.t4l.debug.DebugMenu;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.RecentDocumentList;
import com.t4l.doc.RecentDocumentMenu;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.SimpleDocumentEditor;
import com.t4l.doc.SimpleDocumentManager;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.doc.swing.DocumentWriter;
import com.t4l.doc.swing.Inspector;
import com.t4l.doc.swing.MDIApplicationFrame;
import com.t4l.doc.swing.OpenDocumentJob;
import com.t4l.doc.swing.OpenFileJob;
import com.t4l.editor.HandleEditor;
import com.t4l.error.ErrorManager;
import com.t4l.exit.ExitManager;
import com.t4l.i18n.LocalizedString;
import com.t4l.ib.editors.IBCanvasDimensionEditor;
import com.t4l.image.ImageUtilities;
import com.t4l.image.SimpleBatchConverter;
import com.t4l.image.export.BasicExportDialog;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceMenuItem;
import com.t4l.io.SuffixFileFilter;
import com.t4l.job.JobManager;
import com.t4l.job.swing.JobManagerIdler;
import com.t4l.math.UnitConversion;
import com.t4l.plaf.OptionsTabbedPaneUI;
import com.t4l.prefs.FilePreferenceHandler;
import com.t4l.prefs.PreferenceManager;
import com.t4l.print.PrintPageDialog;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.Negative;
import com.t4l.slideshow.SlideShow;
import com.t4l.swing.BetterCheckBoxMenuItem;
import com.t4l.swing.ImageButton;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.P4LBrowser;
import com.t4l.swing.PaintWell;
import com.t4l.swing.ScrollablePreview;
import com.t4l.swing.SimpleColorChooserPanel;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.Toolbar;
import com.t4l.swing.ToolbarButton;
import com.t4l.swing.ToolbarWidget;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;
import com.t4l.util.PaintObservable;
import com.t4l.util.Strings;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ChangeImageAction;
import com.t4l.visual.action.MarqueeCropCanvasAction;
import com.t4l.visual.action.ReplaceImageAction;
import com.t4l.visual.action.ResizeCanvasAction;
import com.t4l.visual.action.SetLockAction;
import com.t4l.visual.action.SetTransformAction;
import com.t4l.visual.controls.MarqueeListener;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.controls.VisualShapeControls;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.job.CropJob;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.window.WindowManager;
import com.t4l.window.WindowMenu;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.FileLock;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Stack;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultTreeModel;

/**
 * The listeners declared below look up the current canvas, panel and editor through the frame at
 * the moment they run, rather than keeping the objects that raised their events. Many
 * collaborators are field initializers, so they exist before the constructor body starts. The
 * toolbars, side panels and most menu items are created during construction.
 */
public class ImageBlenderFrame extends MDIApplicationFrame {

    /**
     * The first batch-converter click only builds this dialog through
     * SimpleBatchConverter.makeDialog and does not call setVisible itself. Every later click shows
     * the stored dialog again.
     */
    JDialog batchConverterDialog;

    /**
     * A document editor may hold its preview under this key; localshowPreferences reads it back,
     * with a null default, for each open editor.
     */
    public static final String KEY_PREVIEW = "ImageBlenderPreview";
    private static final String KEY_DOCUMENT_EDITOR = "DocumentEditor";
    private static final String KEY_REPAINTABLE = "Repaintable";
    private static final String HAS_BEEN_ADJUSTED_YET_KEY = "adjusted yet";
    /**
     * These are the transform codes accepted by transformCanvas; any other value makes it throw
     * IllegalArgumentException.
     */
    public static final int TRANSFORM_FLIP_HORIZONTAL = 0;
    public static final int TRANSFORM_FLIP_VERTICAL = 1;
    public static final int TRANSFORM_ROTATE_COUNTER_CLOCKWISE = 2;
    public static final int TRANSFORM_ROTATE_CLOCKWISE = 3;

    /**
     * Every text box created by the text tool starts with this text.
     */
    public static final String ORIGINAL_TEXT_BOX_TEXT = "Double-click to add text";

    /**
     * Always throws, so the base frame's own preference machinery cannot be used here; preferences
     * go through localshowPreferences and its own dialog instead.
     */
    @Override
    protected Collection getDefinedPreferences() {
        throw (new RuntimeException("IB.buildPreferencesDialog"));
    }

    /**
     * Always throws, for the same reason as getDefinedPreferences.
     */
    @Override
    protected void handlePreferencesUpdate() {
        throw (new RuntimeException("IB.handlePreferencesUpdate"));
    }

    public String getObjectMenuName() {
        return (("Options"));
    }

    public Inspector getInspector(){
        return inspector;
    }

    /**
     * Reports that canvases cannot be copied out of this frame.
     */
    public boolean canCopyCanvases(){
        return (false);
    }

    /**
     * Turns a dropped Image into a new document: the pixels go into one image layer on a white
     * canvas of the same size, added through addCanvas. A null object is ignored, and any other
     * type is only logged to standard error.
     */
    public void dropOverEmptyWorkspace(Object obj){
        if (obj instanceof Image){
            BufferedImage bi = ImageUtilities.createBufferedImage((Image)obj);
            // When createBufferedImage hands back the dropped object itself, the pixels are drawn
            // into a fresh ARGB image and the dropped one is flushed. The new layer therefore does
            // not keep using the caller's image object.
            if (bi == obj){
                BufferedImage bi2 = ImageUtilities.createBufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
                Graphics2D g = bi2.createGraphics();
                g.drawImage(bi, 0, 0, null);
                g.dispose();
                bi.flush();
                bi = bi2;
            }
            // The canvas takes the image's pixel size, so a 640x480 drop gives a 640x480 page.
            VisualCanvas vc = new VisualCanvas(Color.white, bi.getWidth(), bi.getHeight());
            vc.add(new VisualImage(bi));
            // With a null creator, addCanvas calls rasterize. Given a plain Color fill, rasterize
            // returns at once for a canvas holding a single image layer, so the dropped image
            // stays one layer.
            addCanvas(vc, null, null);
        } else if (obj == null) { /* Do nothing. */
        } else {
            System.err.println("Unrecognized object type dropped on this frame: "+obj.getClass().getName());
        }
    }

    /**
     * This is a transient-value key whose Boolean value marks the current canvas as an untouched
     * empty document. loadDocument reuses such a canvas for the next loaded file instead of
     * opening a new tab, and clears the key when it does.
     */
    private static String DEFAULT_EMPTY_DOC = "default empty doc";
    JTabbedPane optionsTabs;
    public ImageBlenderActions actions;
    public EffectsActions effects;
    HorizontalToolbar horizontalToolbar;
    VerticalToolbar verticalToolbar;
    public ImageBlenderInspector inspector;
    ImageBlenderEffectsPanel effectsPanel;
    ImageBlenderLayersPanel layersPanel;
    int canvasPtr = 0;
    /**
     * Built on first use by showP4LBrowser and reused afterwards.
     */
    JDialog pics4learningBrowser;
    /**
     * Created on first use by the add-from-library action and then reused, so its state persists
     * between openings.
     */
    ImageBlenderLibraryDialog libraryDialog;
    /**
     * Created on first use by the size action or the image-size item, then reused.
     */
    IBCanvasDimensionEditor ibCanvasDimensionEditor;

    /**
     * File-backed editor that addCanvas makes for each canvas. Beyond the base editor it handles
     * revert and re-pairs its document after reset. It saves either by rewriting a flat image file
     * in place or by writing the native document format, asking for a destination when there is no
     * usable target.
     */
    class ImageBlenderFileDocumentEditor extends FileDocumentEditor {
        /**
         * addCanvas passes a null panel here, so the repaintable starts out null. setRepaintable
         * supplies it once the preview exists.
         */
        private ImageBlenderFileDocumentEditor(Document document, SelectionModel selectionModel, ActionManager actionManager, File file, VisualCanvasPanel vcp){
            super(document, ImageBlenderFrame.this.getDocumentManager(), selectionModel, actionManager, PreferenceManager.roaming, vcp == null ? null : vcp.getRepaintable(), file, vcp);
        }

        /**
         * Reverting needs a saved file and a confirmed warning. It then drops the file lock and
         * reloads the same file through the frame's load. For a job whose isReverting is true,
         * load skips the document-limit check and loadDocument reassigns the current canvas
         * instead of opening a new tab.
         */
        public void revertFile(){
            File f = getSavedFile();
            if (f == null){
                MessageDialog.showErrorDialog(ImageBlenderFrame.this, Strings.Get("ImageBlenderFrame.CannotRevert"));
                return;
            }
            boolean b = MessageDialog.showWarningDialog(ImageBlenderFrame.this, Strings.Get("ImageBlenderFrame.ConfirmRevert"), true);
            if (!b){
                return;
            }

            if (f != null){
                // Drops this editor's lock on the file before the same file is opened again.
                setFileLocking(f, false);
                ImageBlenderFrame.this.load(new OpenFileJob(f, true));
            }
        }

        /**
         * After the base reset, the editor is pointed at the document of the frame's current
         * canvas, so the two stay paired.
         */
        public void reset(){
            super.reset();
            setDocument(getCanvas().getDocument());
        }

        /**
         * Saves in the native document format, unless the in-place image path inside saveFile
         * applies.
         */
        public boolean saveFile(TaskDescription taskDescription){
            return (saveFile(taskDescription, Tech4Learning.IMAGEBLENDER_FILE));
        }

        /**
         * Returns true once the canvas is written, and false on cancel or failure; no Exception
         * leaves this method, and failures are shown in an error dialog. A saved flat image with
         * one layer is rewritten in its own format. Everything else goes to the native format,
         * through a save dialog when needed.
         */
        public boolean saveFile(TaskDescription taskDescription, String ext){
            File save = null;
            VisualCanvas canvas = getCanvas();
            try {
                // save starts as the current target, which is null for a document that was never
                // saved. The catch blocks below also use it, putting it back as the saved file.
                save = getSavedFile();
                String oldType = MiscIO.getFileType(getSavedFile(), true);
                // Only these five suffixes count as writable in place. A saved photo.png
                // qualifies, for example, while photo.tif falls through to the native save.
                boolean supportsWriting = oldType.equals("jpeg") || oldType.equals("jpg") || oldType.equals("gif") || oldType.equals("bmp") || oldType.equals("png");


                // The in-place write applies only to a document that already has a saved file of
                // such a type and has at most one layer, since a flat image file cannot keep
                // separate layers.
                if (getSavedFile() != null && supportsWriting && canvas.getChildCount() <= 1){
                    // A canvas whose fill is turned off needs transparency in the output file.
                    boolean needsTransparency = !canvas.isFillActive();
                    String type = MiscIO.getFileType(getSavedFile(), true);
                    boolean transparentType = type.equals("gif") || type.equals("png");
                    // Inside this test transparentType is false, so it reduces to: the target is
                    // jpeg, jpg or bmp and the fill is off. In that case nothing is written here
                    // and the code falls through to the native save. A png with the fill off, or a
                    // jpg with the fill on, is written in place.
                    if (!transparentType && needsTransparency != transparentType){
                        /* Don't overwrite a jpeg if we have no background color, we don't want
                         * to lose the background color unexpectedly!
                         * */
                    } else {
                        // A separate task description covers this in-place write, and it is
                        // finished once the window title is updated.
                        TaskDescription td = ImageBlenderFrame.this.createTaskDescription(Strings.Get("ImageBlenderFrame.WritingFileDots"), Strings.Get("ImageBlenderFrame.SavingDocument"));
                        ImageUtilities.writeImage(canvas, save, type, null);
                        // The single layer is reloaded from the file just written, so it holds the
                        // pixels as the format stored them, for example after JPEG compression.
                        VisualMember m = (VisualMember)canvas.getChildAt(0);
                        if (m instanceof VisualImage){
                            ((VisualImage)m).changeBufferedImage(ImageUtilities.createBufferedImage(save));
                        }
                        // Marks the document saved and records it in the recent-documents list, in
                        // the same way as the native path below.
                        setSavedFile(save);
                        getActionManager().savePerformed();
                        RecentDocumentList.get().documentOpened(getSavedFile(), System.currentTimeMillis());
                        ImageBlenderFrame.this.updateFrameTitle();
                        td.finish();

                        // The page takes the file name without its suffix, so beach.png names the
                        // canvas beach.
                        String fileName = MiscIO.getFileNameWithoutSuffix(save.getName());
                        canvas.setName(fileName);
                        return (true);
                    }
                }

                // A dialog is needed when there is no target, the target cannot be written, or its
                // suffix differs from ext. File.canWrite is false for a file that does not exist
                // yet. A saved beach.png being saved with the native ext also goes to the dialog.
                if (save==null || !save.canWrite() || !MiscIO.getSuffix(save).equals(ext)){
                    /* First release any lock on the file, otherwise
                     * it cannot be overwritten.
                     * */
                    FileLock fl = getFileLock();
                    // The lock's channel is closed along with the lock. Failures are logged and
                    // the save goes on.
                    if (fl != null){
                        if (fl.isValid()){
                            try {
                                fl.release();
                                fl.channel().close();
                            } catch(IOException e){
                                ErrorManager.println(e);
                            } finally {
                                fl = null;
                            }
                        }
                    }

                    // The dialog starts from the last saved file. The save-as branches of
                    // actionListener set it to the previous target before clearing the saved file.
                    File destination = getLastSavedFile();
                    // The suggested name is the canvas name with any suffix removed.
                    String name = MiscIO.getFileNameWithoutSuffix(canvas.getName());
                    String title = Strings.Get("ImageBlenderFrame.SaveImageAs");
                    // Template saves get their own dialog title, and with it their own remembered
                    // directory.
                    if (ext.equals(Tech4Learning.IMAGEBLENDER_TEMPLATE)){
                        title = Strings.Get("ImageBlenderFrame.SaveAsTemplate");
                    }
                    // A title with no remembered directory is seeded from the generic save
                    // dialog's directory, so a first template save opens where ordinary saves do.
                    if (MiscFileDialog.getDefaultDirectory(title) == null){
                        MiscFileDialog.setDefaultDirectory(title, MiscFileDialog.getDefaultDirectory(Strings.Get("IO.DefaultSaveFileDialogTitle")));
                    }
                    destination = MiscFileDialog.saveFileDialog(destination, ImageBlenderFrame.this, title, name, ext);
                    // Cancelling the dialog leaves through the UserCancelledException handler
                    // below, which returns false.
                    if (destination == null){
                        throw new UserCancelledException();
                    }
                    // Any existing file at the chosen path is deleted before the new document is
                    // written there.
                    destination.delete();
                    save = destination;
                }

                /* We may have a file here, but it may not be in the right file
                 * type, if we didn't go through the dialog. So check again that the
                 * suffix is the one we want, and if it's not, make a new filename.
                 * */
                if (!MiscIO.getSuffix(save).equals(ext)){
                    // Swaps the suffix for ext within the same folder; for example, a target
                    // beach.png becomes beach, then a dot, then ext.
                    save = new File(save.getParent(), MiscIO.getFileNameWithoutSuffix(save.getName())+"."+ext);
                }

                // Callers may pass null. A task description is then made here, and every exit from
                // the native save finishes it.
                if (taskDescription == null){
                    taskDescription = ImageBlenderFrame.this.createTaskDescription(Strings.Get("ImageBlenderFrame.WritingDocument"), Strings.Get("ImageBlenderFrame.SavingDocument"));
                }

                taskDescription.setIndeterminate(true);

                // Releases the lock on the current target before the writer replaces it.
                if (getSavedFile() != null){
                    setFileLocking(getSavedFile(), false);
                }
                new DocumentWriter().write(save, taskDescription, canvas, true);

                // A template write is not adopted as the document's file: the saved file, the
                // clean state and the recent list are left alone. The template flag is cleared so
                // that the next save is an ordinary one.
                if (isTemplate()){
                    taskDescription.finish();
                    setTemplate(false);
                    return (true);
                }
                // Adopting the new file: it becomes the saved file, the action manager is told the
                // state is saved, the recent list and window title are updated, and the canvas is
                // renamed after the file.
                setSavedFile(save);
                ImageBlenderFrame.this.getDocumentEditor().getActionManager().savePerformed();
                RecentDocumentList.get().documentOpened(getSavedFile(), System.currentTimeMillis());
                ImageBlenderFrame.this.updateFrameTitle();
                taskDescription.finish();

                String fileName = MiscIO.getFileNameWithoutSuffix(save.getName());
                canvas.setName(fileName);
                return (true);
            } catch (UserCancelledException e2){
                // A cancelled dialog puts save back as the saved file, which still holds the
                // target this call started with, and clears the template flag.
                if (taskDescription != null){
                    taskDescription.finish();
                }
                setSavedFile(save);
                setTemplate(false);

                return (false);
            } catch (Exception e2){
                // Any other failure also keeps save as the saved file; the localized message is
                // shown in an error dialog and the exception is logged.
                if (taskDescription != null){
                    taskDescription.finish();
                }
                setSavedFile(save);
                ErrorManager.showErrorDialog(Strings.Get("ImageBlenderFrame.ErrorWhileSaving")+e2.getLocalizedMessage());
                ErrorManager.println(e2);
                return (false);
            }
        }
    }

    /**
     * Single dispatcher for menu items, toolbar buttons and P4L image buttons. It resolves each
     * event source to an Action where possible and compares it against the action and menu-item
     * fields. Long work such as saving and palette files runs on new threads, so this call returns
     * quickly.
     */
    ActionListener actionListener = new ActionListener() {
        // Holds the time of the last text box added by the text tool, for its debounce.
        long lastAddedText = 0;
        // Holds the last event the crop branch handled, so a repeat of that same event object is
        // ignored.
        ActionEvent lastCropClick;
        // Guards actionsBeingPerformed and lastActionPerformedTime.
        Object actionsBeingPerformedLock = new Object();
        int actionsBeingPerformed = 0;
        long lastActionPerformedTime = 0;

        // Window, in milliseconds, during which a nested call is dropped.
        final long REQUIRED_DELAY_BETWEEN_REENTRANT_ACTIONS = 1000;

        public void actionPerformed(ActionEvent e) {
            // A call arriving while another is still inside this method is dropped if the running
            // one started less than a second ago. printAll, for example, keeps the count at one
            // while its modal print dialog is open: a second event delivered within one second is
            // ignored, and a later one is handled. A dropped event never reaches the try block, so
            // the count stays balanced.
            synchronized(actionsBeingPerformedLock){
                if (actionsBeingPerformed>0 && (System.currentTimeMillis()-lastActionPerformedTime)<REQUIRED_DELAY_BETWEEN_REENTRANT_ACTIONS){
                    System.out.println("Trying to reenter ImageBlenderFrame.actionPerformed within required delay: "+e.toString());
                    return;
                }
                actionsBeingPerformed++;
                lastActionPerformedTime = System.currentTimeMillis();
            }
            try {
                Object source = e.getSource();
                // Buttons and menu items built from an Action are mapped to that Action, so one
                // comparison against the fields of actions covers every widget bound to it. Image
                // buttons keep themselves as the source, because their branch reads the button's
                // own properties.
                if (!(source instanceof ImageButton) && (source instanceof AbstractButton)){
                    Action action = ((AbstractButton)source).getAction();
                    if (action != null){
                        source = action;
                    }
                }

                // Any of these may be null: the preview when no tab is open, and the action
                // manager and selection model when no editor is selected.
                VisualCanvas canvas = getCanvas();
                ImageBlenderPreview preview = (ImageBlenderPreview)getVisualCanvasPanel();
                ActionManager actionManager = null;
                SelectionModel selectionModel = null;
                DocumentManager documentManager = getDocumentManager();
                if (documentManager.getSelectedDocumentEditorIndex() != -1){
                    selectionModel = documentManager.getSelectedDocumentEditor().getSelectionModel();
                    actionManager = documentManager.getSelectedDocumentEditor().getActionManager();
                }
                if (source instanceof ImageButton){
                    try {
                        // The image's address comes from the button's src client property. The
                        // image is downloaded to a temporary file, and the layer is named after
                        // the button text without its suffix.
                        String address = (String)((ImageButton)e.getSource()).getClientProperty("src");
                        URL url = new URL(address);
                        File temp = MiscIO.downloadURL(url, null, null);
                        VisualImage vi = new VisualImage(temp, null);
                        String name = ((ImageButton)e.getSource()).getText();
                        name = MiscIO.getFileNameWithoutSuffix(name);
                        vi.setName(name);
                        // addPicsImageAsPage, set by the open and add P4L items, decides where the
                        // picture goes. It either opens as its own document, forced dirty so it
                        // counts as unsaved, or joins the current canvas as a layer.
                        if (addPicsImageAsPage){
                            loadDocument(vi, null, "Unknown", null);
                            getDocumentManager().getSelectedDocumentEditor().getActionManager().setForcedDirty(true);
                        } else {
                            add(new VisualMember[]{vi}, null, 0, false, false, false);
                        }
                    } catch (Exception ex){
                        // Download or decoding failures are only printed.
                        ex.printStackTrace();
                    }
                } else if (source == zoomInItem){
                    if (Tech4Learning.isDebugging()){
                        System.out.println("ActionListener: received request to zoom in");
                    }
                    zoomIn();
                } else if (source == zoomOutItem){
                    if (Tech4Learning.isDebugging()){
                        System.out.println("ActionListener: received request to zoom out");
                    }
                    zoomOut();
                } else if (source == zoom100Item){
                    zoomTo100();
                } else if (source == batchConverterItem){
                    // The first click builds the dialog; later clicks show it again.
                    if (batchConverterDialog == null){
                        batchConverterDialog = SimpleBatchConverter.makeDialog(ImageBlenderFrame.this, Strings.Get("ImageBlenderFrame.BatchConverter"), new LocalizedString.Basic("ImageBlenderFrame.WelcomeBatchConverter"));
                    } else {
                        batchConverterDialog.setVisible(true);
                    }
                } else if (source == zoomToFitItem){
                    zoomToFit();
                } else if (source == actions.textTool){
                    /* Don't add text too soon after the last one!  We
                     * only want one to be added at a time!
                     * */
                    long currentTime = System.currentTimeMillis();
                    // A second text event within 500 ms of the last added box is ignored, so
                    // events at 1000 ms and 1300 ms add just one box.
                    if (currentTime-lastAddedText<500){
                        return;
                    }
                    VisualTextBox t = new VisualTextBox(ORIGINAL_TEXT_BOX_TEXT, true);
                    t.setFill(PaintObservable.get(ImageBlenderFrame.this).getPaint());
                    // A box larger than the canvas in either direction is shrunk. For a 400x100
                    // box on a 300x200 canvas, mw is 300 and mh is 100, and the scale is min(0.75,
                    // 1.0) = 0.75. A 24 pt font becomes 18 pt, and the box is then mapped onto the
                    // 300x100 rectangle at the origin.
                    if (t.getWidth() > canvas.getWidth() || t.getHeight() > canvas.getHeight()){
                        double mw = Math.min(t.getWidth(), canvas.getWidth());
                        double mh = Math.min(t.getHeight(), canvas.getHeight());
                        Rectangle2D nr = new Rectangle2D.Double(0, 0, mw, mh);
                        float size = t.getFont().getSize2D();
                        /* Make sure the smallest size fits inside the canvas. */
                        double nsize = size*Math.min(mw/t.getWidth(), mh/t.getHeight());
                        t.setFontSize((float)nsize);
                        t.transform(AffineTransformUtils.createTransform(t.getBounds(), nr));
                    }
                    add(t, 0, true, true);
                    preview.setMode(ScrollablePreview.DEFAULT_MODE);
                    lastAddedText = System.currentTimeMillis();
                } else if (source == actions.unselect){
                    unselect();
                    updateControls();
                } else if (source == actions.showDefault){
                    if (preview != null){
                        preview.setMode(ScrollablePreview.DEFAULT_MODE);
                        unselectControls();
                    }
                    // Both slideshow items first end marquee and text editing, then pass every
                    // open canvas, in tab order, to the slideshow.
                    SlideShow.startSlideShow(ImageBlenderFrame.this, getCanvases());
                } else if (source == actions.showSettings){
                    if (preview != null){
                        preview.setMode(ScrollablePreview.DEFAULT_MODE);
                        unselectControls();
                    }
                    SlideShow.showDialog(ImageBlenderFrame.this, getCanvases());
                } else if (source == actions.shareCurrentlyOpened){
                    unselectControls();
                    ShareLauncher.launchShare(ImageBlenderFrame.this, true);
                } else if (source == actions.shareFromFolder){
                    unselectControls();
                    ShareLauncher.launchShare(ImageBlenderFrame.this, false);
                } else if (source == actions.undo){
                    // Undo and redo use the selected editor's action manager; updateControls
                    // disables both items when no document is open.
                    actionManager.undo();
                } else if (source == actions.redo){
                    actionManager.redo();
                } else if (source == actions.paste){
                    paste();
                } else if (source == actions.selectAll){
                    selectAll();
                } else if (source == actions.cropImage && e != lastCropClick
                        && selectionModel.getLeadingSelection() instanceof ImageSelection){
                    // The crop item passes each click to this listener more than once.
                    lastCropClick = e;
                    // Cropping applies only when the leading selection is a marquee
                    // ImageSelection, and it runs as a MarqueeCropCanvasAction through the action
                    // manager. A locked document only prints the exception.
                    try {
                        actionManager.perform(new MarqueeCropCanvasAction(actionManager.newActionContext(), (ImageSelection)selectionModel.getLeadingSelection()));
                    } catch (LockedException ex){
                        ex.printStackTrace();
                    }
                } else if (source == actions.duplicateSelection){
                    duplicateSelection();
                } else if (source == actions.unselect){
                    unselect();
                } else if (source == actions.delete){
                    delete(false);
                } else if (source == actions.copy){
                    copy();
                } else if (source == actions.cut){
                    cut();
                } else if (source == guidesClearItem){
                    // Guides are cleared only when a panel exists and its guides are unlocked.
                    VisualCanvasPanel vcp = getVisualCanvasPanel();
                    if (vcp != null ? !vcp.getGuides().areLocked() : false){
                        vcp.clearGuides();
                    }
                } else if (source == actions.arrowTool){
                    preview.setMode(ScrollablePreview.DEFAULT_MODE);
                } else if (source == actions.handTool){
                    preview.setMode(ScrollablePreview.MOVE_MODE);
                } else if (source == actions.selectionTool){
                    preview.setMode(VisualCanvasPanel.MARQUEE_MODE);
                } else if (source == actions.magnifyTool){
                    preview.setMode(ScrollablePreview.ZOOM_IN_MODE);
                } else if (source == actions.lineTool){
                    preview.setMode(ImageBlenderPreview.LINE_MODE);
                } else if (source == actions.brushTool){
                    preview.setMode(ImageBlenderPreview.BRUSH_MODE);
                } else if (source == actions.airbrushTool){
                    preview.setMode(ImageBlenderPreview.AIRBRUSH_MODE);
                } else if (source == actions.floodTool){
                    preview.setMode(ImageBlenderPreview.FLOOD_MODE);
                } else if (source == actions.gradientTool){
                    preview.setMode(ImageBlenderPreview.GRADIENT_MODE);
                } else if (source == actions.cloneTool){
                    preview.setMode(ImageBlenderPreview.CLONE_MODE);
                } else if (source == actions.gooTool){
                    preview.setMode(ImageBlenderPreview.SMUDGE_MODE);
                } else if (source == actions.blenderTool){
                    preview.setMode(ImageBlenderPreview.BLENDER_MODE);
                } else if (source == actions.effectsTool){
                    preview.setMode(ImageBlenderPreview.EFFECTS_MODE);
                } else if (source == actions.eraserTool){
                    preview.setMode(ImageBlenderPreview.ERASER_MODE);
                } else if (source == actions.eyedropperTool){
                    preview.setMode(VisualCanvasPanel.EYEDROPPER_MODE);
                } else if (source == actions.shapesTool){
                    preview.setMode(ImageBlenderPreview.SHAPES_MODE);
                } else if (source == actions.saveImage){
                    // Saving runs off the event thread. Text editing is ended first, and the file
                    // buttons stay disabled until the save finishes; unlockButtons in finally also
                    // recomputes the enabled state.
                    Thread t = new Thread(){
                        public void run(){
                            unselectControls();
                            lockButtons();
                            try {
                                SimpleDocumentEditor docEditor = getDocumentEditor();
                                docEditor.save();
                            } catch (Exception e){
                                e.printStackTrace();
                            } finally {
                                unlockButtons();
                            }
                        }
                    };
                    t.start();
                } else if (source == actions.saveImageAs){
                    // Save As remembers the current target as the dialog's starting point and
                    // clears the saved file, so save must ask for one. If save returns false, as
                    // it does on cancel, the old target is put back.
                    Thread t = new Thread(){
                        public void run(){
                            unselectControls();
                            lockButtons();
                            try {
                                ImageBlenderFileDocumentEditor docEditor = (ImageBlenderFileDocumentEditor)getDocumentEditor();
                                File prevSavedFile = docEditor.getSavedFile();
                                docEditor.setLastSavedFile(prevSavedFile);
                                docEditor.setSavedFile(null);
                                if (!docEditor.save()){
                                    if (prevSavedFile != null){
                                        docEditor.setSavedFile(prevSavedFile);
                                    }
                                }
                            } catch (Exception e){
                                e.printStackTrace();
                            } finally {
                                unlockButtons();
                            }
                        }
                    };
                    t.start();
                } else if (source == actions.saveImageAs){
                    Thread t = new Thread(){
                        public void run(){
                            unselectControls();
                            lockButtons();
                            try {
                                ImageBlenderFileDocumentEditor docEditor = (ImageBlenderFileDocumentEditor)getDocumentEditor();
                                File prevSavedFile = docEditor.getSavedFile();
                                docEditor.setLastSavedFile(prevSavedFile);
                                docEditor.setSavedFile(null);
                                try {
                                    docEditor.save();
                                } catch (UserCancelledException e3){ }
                                if (docEditor.getSavedFile() == null){
                                    docEditor.setSavedFile(prevSavedFile);
                                }
                            } catch (Exception e){
                                e.printStackTrace();
                            } finally {
                                unlockButtons();
                            }
                        }
                    };
                    t.start();
                } else if (source == actions.saveImageAsTemplate){
                    // A template save flags the editor as a template and the canvas for a large
                    // preview, then writes with the template suffix. It always restores the
                    // previous saved file, so the open document keeps pointing at its own file.
                    // The preview flag is cleared in finally.
                    Thread t = new Thread(){
                        public void run(){
                            unselectControls();
                            lockButtons();
                            try {
                                ImageBlenderFileDocumentEditor docEditor = (ImageBlenderFileDocumentEditor)getDocumentEditor();
                                File prevSavedFile = docEditor.getSavedFile();
                                docEditor.setLastSavedFile(prevSavedFile);
                                docEditor.setTemplate(true);
                                docEditor.setSavedFile(null);
                                /* Render a large preview for the template file. */
                                getCanvas().setTransientValue("export.large.preview", Boolean.TRUE);
                                try {
                                    docEditor.saveFile(null, Tech4Learning.IMAGEBLENDER_TEMPLATE);
                                } catch (UserCancelledException e3){ }
                                docEditor.setSavedFile(prevSavedFile);
                            } catch (Exception e){
                                e.printStackTrace();
                            } finally {
                                getCanvas().setTransientValue("export.large.preview", null);
                                unlockButtons();
                            }
                        }
                    };
                    t.start();
                } else if (source == actions.openImage){
                    // open throws UserCancelledException when its dialog is cancelled. That
                    // exception and any other failure are swallowed here, and the buttons are
                    // re-enabled in finally.
                    lockButtons();
                    try {
                        open();
                    } catch (Exception ex){
                    } finally {
                        unlockButtons();
                    }
                } else if (source == actions.openTemplate){
                    // Returns at once; the finally block below still lowers the count.
                    return;
                } else if (source == actions.closeImage){
                    unselectControls();
                    // Editing is ended before WindowManager is asked to close the current editor.
                    WindowManager.tryToClose(getDocumentEditor(), true);
                } else if (source == actions.revert){
                    unselectControls();
                    lockButtons();
                    try {
                        // I/O failures while reverting are only logged.
                        getDocumentEditor().revert();
                    } catch (IOException e2){
                        ErrorManager.println(e2);
                    } finally {
                        unlockButtons();
                    }
                } else if (source == actions.magnifyTool) {
                    preview.setMode(ScrollablePreview.ZOOM_IN_MODE);
                } else if (source == actions.openP4LImage){
                    // The flag is read later, when a picture in the browser is clicked, to choose
                    // between a new document and a new layer.
                    addPicsImageAsPage = true;
                    showP4LBrowser();
                } else if (source == actions.addP4LImage){
                    addPicsImageAsPage = false;
                    showP4LBrowser();
                } else if (source == actions.newImage){
                    // A null canvas makes addCanvas ask for one through the new-document dialog.
                    addCanvas(null, null, "Unknown");
                } else if (source == actions.printAll){
                    // Every canvas is uncached before printing. After the dialog closes, the other
                    // canvases are cached again, while the current one stays uncached. With three
                    // tabs and the second one selected, the first and third are recached.
                    unselectControls();
                    lockButtons();
                    block();
                    Paintable[] r = ImageBlenderFrame.this.getCanvases();
                    Paintable[] cacheTheseLater = new Paintable[r.length-1];
                    int c = 0;
                    VisualCanvas currentCanvas = getCanvas();
                    for (int i=0; i<r.length; i++){
                        if (r[i] instanceof VisualCanvas){
                            VisualCanvas vc = (VisualCanvas)r[i];
                            vc.uncache();
                        }
                        if (r[i] != currentCanvas){
                            cacheTheseLater[c++] = r[i];
                        }
                    }
                    unBlock();
                    try {
                        // Printing all canvases uses PAGES_PER_SHEET mode; the single-canvas print
                        // below uses PAGE_SCALE.
                        PrintPageDialog ppd = new PrintPageDialog(ImageBlenderFrame.this, r, PrintPageDialog.Mode.PAGES_PER_SHEET);
                        ppd.setVisible(true);
                        for (int i=0; i<cacheTheseLater.length; i++){
                            if (cacheTheseLater[i] instanceof VisualCanvas){
                                ((VisualCanvas)cacheTheseLater[i]).cache();
                            }
                        }
                    } catch (Exception ex){
                        ex.printStackTrace();
                    } finally {
                        unlockButtons();
                    }
                } else if (source == actions.print){
                    unselectControls();
                    lockButtons();
                    try {
                        Paintable[] r = new Paintable[]{canvas};
                        PrintPageDialog ppd = new PrintPageDialog(ImageBlenderFrame.this, r, PrintPageDialog.Mode.PAGE_SCALE);
                        ppd.setVisible(true);
                    } catch (Exception ex){
                    } finally {
                        unlockButtons();
                    }
                } else if (source == actions.selectAll){
                    selectAllObjects();
                } else if (source == actions.preferences){
                    localshowPreferences();
                } else if (source == actions.exportImage){
                    unselectControls();
                    exportPage();
                } else if (source == actions.changeColorSwatchesPrimary){
                    // Each swatch item passes a set number to updateColorWells. 97 and 98 are its
                    // complementary modes, taken from the current paint and from the current image
                    // respectively.
                    updateColorWells(0);
                } else if (source == actions.changeColorSwatchesAutumn){
                    updateColorWells(1);
                } else if (source == actions.changeColorSwatchesPastels){
                    updateColorWells(2);
                } else if (source == actions.changeColorSwatchesGrass){
                    updateColorWells(3);
                } else if (source == actions.changeColorSwatchesDirt){
                    updateColorWells(4);
                } else if (source == actions.changeColorSwatchesWater){
                    updateColorWells(5);
                } else if (source == actions.changeColorSwatchesSky){
                    updateColorWells(6);
                } else if (source == actions.changeColorSwatchesFire){
                    updateColorWells(8);
                } else if (source == actions.changeColorSwatchesComplementaryCurrent){
                    updateColorWells(97);
                } else if (source == actions.changeColorSwatchesComplementaryImage){
                    updateColorWells(98);
                } else if (source == actions.changeColorLoadSwatches){
                    // Loading a palette reads the six keys PREF_KEY.0 to PREF_KEY.5 from the
                    // chosen file, falling back to swatch set 0 for any missing key. The paints
                    // are applied to the wells and to the roaming preferences, then the first well
                    // is selected and its paint made current.
                    Thread t = new Thread(){
                        public void run(){
                            File f = MiscFileDialog.openFileDialog(null, ImageBlenderFrame.this, new SuffixFileFilter("pal"), Strings.Get("ImageBlenderFrame.OpenPalette"));
                            if (f != null){
                                TaskDescription taskDescription = createTaskDescription(Strings.Get("ImageBlenderFrame.LoadingPallete"), Strings.Get("ImageBlenderFrame.LoadingPallete"));
                                taskDescription.setIndeterminate(true);
                                PreferenceManager pm = new PreferenceManager(new FilePreferenceHandler(f, false));
                                PaintWell[] colorWells = new PaintWell[]{
                                        colorWell1,
                                        colorWell2,
                                        colorWell3,
                                        colorWell4,
                                        colorWell5,
                                        colorWell6
                                };
                                Paint[] defaults = ColorSwatches.getColors(0);
                                Paint[] c = new Paint[colorWells.length];
                                for (int i=0; i<colorWells.length; i++){
                                    c[i] = pm.getPaint(ColorSwatches.PREF_KEY+"."+i, defaults[i]);
                                }
                                for (int i=0; i<colorWells.length; i++){
                                    colorWells[i].setPaint(c[i]);
                                    PreferenceManager.roaming.setPaint(ColorSwatches.PREF_KEY+"."+i, c[i]);
                                }
                                Paint cw = colorWell1.getPaint();
                                PaintObservable.get(ImageBlenderFrame.this).setPaint(cw);
                                colorWell1.setSelected(true);
                                taskDescription.finish();
                            }
                        }
                    };
                    t.start();
                } else if (source == actions.changeColorSaveSwatches){
                    // Saving a palette writes the six well paints, under the same keys a palette
                    // load reads, into a preference file at the chosen path.
                    Thread t = new Thread(){
                        public void run(){
                            File f = MiscFileDialog.saveFileDialog(null, ImageBlenderFrame.this, Strings.Get("ImageBlenderFrame.SavePaletteAs"), Strings.Get("ImageBlenderFrame.Palette"), "pal");
                            if (f != null){
                                TaskDescription taskDescription = createTaskDescription(Strings.Get("ImageBlenderFrame.WritingPalette"), Strings.Get("ImageBlenderFrame.SavingPalette"));
                                taskDescription.setIndeterminate(true);
                                PreferenceManager pm = new PreferenceManager(new FilePreferenceHandler(f, false));
                                taskDescription.setNote(Strings.Get("ImageBlenderFrame.EncodingPalette"));
                                pm.setPaint(ColorSwatches.PREF_KEY+".0", colorWell1.getPaint());
                                pm.setPaint(ColorSwatches.PREF_KEY+".1", colorWell2.getPaint());
                                pm.setPaint(ColorSwatches.PREF_KEY+".2", colorWell3.getPaint());
                                pm.setPaint(ColorSwatches.PREF_KEY+".3", colorWell4.getPaint());
                                pm.setPaint(ColorSwatches.PREF_KEY+".4", colorWell5.getPaint());
                                pm.setPaint(ColorSwatches.PREF_KEY+".5", colorWell6.getPaint());
                                taskDescription.setNote(Strings.Get("ImageBlenderFrame.WritingFile"));
                                pm.save();
                                taskDescription.finish();
                            }

                        }
                    };
                    t.start();
                } else if (source == actions.lpNew){
                    // New layers go just above the leading selection. In the default mode the
                    // layer starts as a 1x1 transparent image, which rasterizeAndExpand later
                    // merges with the canvas bounds outside the default mode. In other modes the
                    // layer is canvas-sized from the start.
                    unselectControls();
                    addIndexSelected = true;
                    VisualCanvasPanel vcp = getVisualCanvasPanel();
                    BufferedImage b;
                    if (vcp.getMode() == ScrollablePreview.DEFAULT_MODE){
                        /* In default mode the new layer starts as a 1x1 image. */
                        b = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
                    } else {
                        b = ImageUtilities.checkoutImage(getCanvas().getWidth(), getCanvas().getHeight(),
                                BufferedImage.TYPE_INT_ARGB, true);
                    }
                    VisualImage v = new VisualImage(b);
                    // Layers are counted from one, so on a canvas with three layers the new one
                    // gets the localized layer prefix followed by 4.
                    v.setName(Strings.Get("ImageBlenderFrame.Layer")+(getCanvas().getChildCount()+1));
                    add(v, null);
                } else if (source == actions.lpDuplicate){
                    // Each selected member is cloned with the localized copy suffix and added
                    // above the leading selection. The cloning treats every selected node as a
                    // VisualMember.
                    unselectControls();
                    Object lead = getSelectionModel().getLeadingSelection();
                    if (lead != null){
                        Object[] sel = getSelectionModel().getSelection();
                        for (int i=0; i<sel.length; i++){
                            addIndexSelected = true;
                            VisualMember vc = (VisualMember)((VisualMember)sel[i]).cloneNode();
                            vc.setName(((VisualMember)sel[i]).getName()+Strings.Get("ImageBlenderFrame.Copy"));
                            add(vc, null);
                        }
                    }
                } else if (source == actions.lpDelete){
                    unselectControls();
                    // fromKey is false here, so deleteSelection also removes a selection that
                    // consists only of the canvas.
                    deleteSelection(false);
                } else if (source == actions.addImageFile){
                    // A null file makes addClipart open a file dialog; cancelling that dialog
                    // throws UserCancelledException.
                    addClipart(null);
                } else if (source == actions.addImageLibrary){
                    if (libraryDialog == null){
                        libraryDialog = new ImageBlenderLibraryDialog(ImageBlenderFrame.this);
                    }
                    libraryDialog.show();
                } else if (source == actions.size || source == imageSizeItem){
                    if (ibCanvasDimensionEditor == null){
                        ibCanvasDimensionEditor = new IBCanvasDimensionEditor(ImageBlenderFrame.this);
                    }
                    VisualCanvasPanel vcp = getVisualCanvasPanel();
                    vcp.setMode(ScrollablePreview.DEFAULT_MODE);
                    ibCanvasDimensionEditor.showDialog();

                } else if (source == imageColorOffItem){
                    // The On and Off radio items are kept opposite each other, while the fill
                    // change itself goes through the action manager.
                    setCanvasFillActive(!imageColorOffItem.isSelected());
                    imageColorOnItem.setSelected(!imageColorOffItem.isSelected());
                } else if (source == imageColorOnItem){
                    setCanvasFillActive(imageColorOnItem.isSelected());
                    imageColorOffItem.setSelected(!imageColorOnItem.isSelected());
                } else if (source == imageColorChooseItem){
                    setCanvasFill();
                } else if (source == horizontalItem){
                    transformCanvas(TRANSFORM_FLIP_HORIZONTAL);
                } else if (source == verticalItem){
                    transformCanvas(TRANSFORM_FLIP_VERTICAL);
                } else if (source == clockwiseItem){
                    transformCanvas(TRANSFORM_ROTATE_CLOCKWISE);
                } else if (source == counterClockwiseItem){
                    transformCanvas(TRANSFORM_ROTATE_COUNTER_CLOCKWISE);
                }
            } finally {
                synchronized(actionsBeingPerformedLock){
                    actionsBeingPerformed--;
                }
            }
        }
    };

    /**
     * Disables the file controls during long operations; unlockButtons enables them again.
     */
    public void lockButtons(){
        setButtonsEnabled(false);
    }

    /**
     * Enabling also runs updateControls, which turns items back off when their own conditions are
     * unmet, such as save for a clean document.
     */
    public void setButtonsEnabled(boolean b){
        horizontalToolbar.setEnabled(actions.newImage, b);
        horizontalToolbar.setEnabled(actions.openImage, b);
        horizontalToolbar.setEnabled(actions.saveImage, b);
        horizontalToolbar.setEnabled(actions.print, b);
        horizontalToolbar.setEnabled(actions.printAll, b);
        MiscAWT.setEnabled(fileMenu, actions.newImage, b);
        MiscAWT.setEnabled(fileMenu, actions.openImage, b);
        MiscAWT.setEnabled(fileMenu, actions.saveImage, b);
        MiscAWT.setEnabled(fileMenu, actions.saveImageAs, b);
        MiscAWT.setEnabled(fileMenu, actions.saveImageAsTemplate, b);
        MiscAWT.setEnabled(fileMenu, actions.pageOptions, b);
        MiscAWT.setEnabled(fileMenu, actions.print, b);
        MiscAWT.setEnabled(fileMenu, actions.printAll, b);
        MiscAWT.setEnabled(fileMenu, actions.exportImage, b);
        if (b){
            updateControls();
        }
    }

    public void unlockButtons(){
        setButtonsEnabled(true);
    }

//Maps keys to Object values
    Hashtable currentSettings = new Hashtable();

//Returns the current setting for key, or defaultValue if the key cannot be found
    public Object get(Object key, Object defaultValue) {
        // set removes a key when given null, so a null value is never stored. As a result, a
        // missing key and a returned default cannot be told apart.
        Object obj = currentSettings.get(key);
        if (obj == null) {
            obj = defaultValue;
        }
        return obj;
    }

    /**
     * Reports whether the map changed. Null removes the key and returns true only if it was
     * present; a new key is added and returns true; an identical or equal value returns false. The
     * equal value still replaces the stored instance: after set(k, a) and then set(k, b) with a
     * equal to b, the call returns false yet b is kept.
     */
    public boolean set(Object key, Object newValue) {
        if (newValue == null) {
            if (currentSettings.containsKey(key)) {
                currentSettings.remove(key);
                return true;
            } else {
                return false;
            }
        }
        if (!currentSettings.containsKey(key)){
            currentSettings.put(key, newValue);
            return true;
        }
        Object oldValue = currentSettings.put(key, newValue);
        if (oldValue == newValue){
            return false;
        } else if (oldValue.equals(newValue)){
            return false;
        }
        return true;
    }

    /**
     * Applies a Negative filter to every selected VisualMember and marks each one dirty. This
     * works directly on the members rather than through the action manager, and does nothing
     * without a document.
     */
    public void setFilter(){
        DocumentEditor docEditor = getDocumentEditor();
        if (docEditor == null){
            return;
        }
        Object[] selection = docEditor.getSelectionModel().getSelection();
        ImageFilter[] filter = new ImageFilter[]{new Negative()};
        for (int i=0; i<selection.length; i++){
            if (selection[i] instanceof VisualMember){
                VisualMember vm = (VisualMember)selection[i];
                vm.setImageFilter(filter);
                vm.setDirty(true);
            }
        }
    }

    /**
     * With a null file the user picks one; cancelling throws UserCancelledException to the caller.
     */
    public void addClipart(File file){
        if (file == null){
            file = MiscFileDialog.openFileDialog(null, this, Tech4Learning.getGraphicImageFileFilter(), Strings.Get("ImageBlenderFrame.SupportedImages"));
            if (file == null){
                throw (new UserCancelledException());
            }
        }
        addClipart(file, null);
    }

    /**
     * The drop point is truncated to whole pixels, so (10.7, 5.2) becomes (10, 5). All members
     * built from the file are added together and the tool returns to the default mode. Failures
     * are printed, not rethrown.
     */
    public void addClipart(File file, Point2D loc){
        Point p = null;
        if (loc != null){
            p = new Point((int)loc.getX(), (int)loc.getY());
        }
        try {
            VisualMember[] m = VisualMember.createVisualMember(file, null);
            if (m.length > 0){
                add(m, p, 2, false, false, false);
                ImageBlenderPreview preview = (ImageBlenderPreview)getVisualCanvasPanel();
                preview.setMode(ScrollablePreview.DEFAULT_MODE);
            }
        } catch (Exception e1){
            e1.printStackTrace();
        }
    }

    private void dontReassign(VisualComponent m){
        /* Marks this component and all of its children so they are not reassigned. */
        m.setTransientValue("should not reassign", "true");
        for (int i=0; i<m.getChildCount(); i++){
            dontReassign((VisualComponent)m.getChildAt(i));
        }
    }

    /**
     * A new parser is made for each call.
     */
    public ImageBlenderDocumentParser getDocumentParser(){
        return (new ImageBlenderDocumentParser());
    }

    protected void selectAllObjects(){
    }

    /**
     * Resets the handles of every transform control on the current editor. It is posted with
     * invokeLater after crop jobs, so it runs once the current event has finished.
     */
    Runnable vtcReset = new Runnable(){
        public void run(){
            DocumentEditor docEditor = getDocumentEditor();
            if (docEditor == null){
                return;
            }
            VisualTransformControls[] vtc = VisualComponentControls.get(docEditor, VisualTransformControls.class);
            for (VisualTransformControls v : vtc){
                v.resetHandles();
            }
        }
    };

    /**
     * Adjusts the selected plain images, leaving marquee selections out, for the current mode. In
     * the default mode each image runs a CropJob synchronously, and the transform handles are
     * reset afterwards. In every other mode each image goes through rasterizeAndExpand. Callers
     * include the selection model, mode and tab changes, and lock or canvas-resize actions.
     */
    protected void prepSelectedImages(){
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp == null){
            return;
        }
        Object[] obj = vcp.getSelectionModel().getSelection();
        if (vcp.getMode() == ScrollablePreview.DEFAULT_MODE){
            boolean changed = false;
            for (int i=0; i<obj.length; i++){
                if (obj[i] instanceof VisualImage && !(obj[i] instanceof ImageSelection)){
                    CropJob job = new CropJob((VisualImage)obj[i]);
                    job.run();
                    changed = true;
                }
            }
            if (changed){
                SwingUtilities.invokeLater(vtcReset);
            }
        } else {
            for (int i=0; i<obj.length; i++){
                if (obj[i] instanceof VisualImage && !(obj[i] instanceof ImageSelection)){
                    rasterizeAndExpand(vcp.getDocumentEditor(), (VisualImage)obj[i]);
                }
            }

        }
    }

    /**
     * Holds images whose rasterization is in progress. The contains check stops a nested call for
     * the same image while its action is being performed.
     */
    private final Stack rasterizingStack = new Stack();
    /**
     * An invisible, fully transparent, unstroked shape the size of the canvas, merged into an
     * image to extend it to the page. It is rebuilt only when the canvas bounds change.
     */
    private VisualShape dummyCanvasSizedObject;

    /**
     * Null, locked or canvas-less images are left alone. A transformed image is merged with the
     * canvas-sized shape inside a transparent ChangeImageAction, which is built before the merge,
     * performed after it, and waited for; this step is skipped while the action manager has undone
     * actions. An untransformed image only has the canvas bounds merged in, with no action. A
     * LockedException ends the call quietly.
     */
    public void rasterizeAndExpand(DocumentEditor d, VisualImage i){
        if (i == null){
            return;
        }
        if (i.isLocked()){
            return;
        }
        if (i.getCanvas() == null){
            return;
        }
        try {
            // If the transform is identity, no reason to rasterize!
            if (!i.getTransform().isIdentity() && !rasterizingStack.contains(i)){
                if (d.getActionManager().getUndoneActionCount()>0){
                    return;
                }
                rasterizingStack.add(i);
                com.t4l.action.Action action = new ChangeImageAction(d.getActionManager().newActionContext(), i);
                action.setTransparent(true);
                if (dummyCanvasSizedObject == null || !(dummyCanvasSizedObject.getBounds().equals(i.getCanvas().getBounds()))){
                    dummyCanvasSizedObject = new VisualShape(i.getCanvas().getBounds());
                    dummyCanvasSizedObject.setVisible(false);
                    dummyCanvasSizedObject.setFill(new Color(0, 0, 0, 0));
                    dummyCanvasSizedObject.setStrokeActive(false);
                }
                i.merge(new VisualMember[]{dummyCanvasSizedObject}, true);
                d.getActionManager().perform(action);
                d.getActionManager().waitForActionsToFinish();
                action.setTransparent(true);
                rasterizingStack.pop();
            } else {
                i.merge(new Rectangle2D[]{i.getCanvas().getBounds()});
            }
            // After merging, the image must still be on a canvas. Otherwise the document tree is
            // printed and a NullPointerException is thrown.
            if (i.getCanvas() == null){
                TreePosition.println(i.getDocument());
                throw (new NullPointerException("Could not map the layer to the page."));
            }
        } catch (LockedException e){
        }
    }

    /**
     * Normalizes each member before handing off to the base add. Text boxes, and scroll panes
     * wrapping one, stay as they are. Plain images lose their link to an original file and are
     * marked not to be encoded as JPEG. Anything else is painted into a bitmap that replaces it in
     * the caller's array, keeping its name, centered on the canvas.
     */
    public void add(VisualMember[] m, Point2D loc, int type, boolean center, boolean resize, boolean transparent, TaskDescription taskDescription){
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        for (int i=0; i<m.length; i++){
            boolean isTextBox = m[i] instanceof VisualTextBox;
            boolean isVisualImage = m[i] instanceof VisualImage && !(m[i] instanceof ImageSelection);
            if (m[i] instanceof VisualScrollPane){
                // A scroll pane counts as a text box only when its first child is one.
                isTextBox = ((VisualScrollPane)m[i]).getChildAt(0) instanceof VisualTextBox;
            }
            // If it's neither an image nor a text box, rasterize it and center it.
            if (!isVisualImage && !isTextBox){
                String name = m[i].getName();
                BufferedImage b = MiscAWT.paint(new Object[]{m[i]}, null, false, true, true);
                m[i] = new VisualImage(b);
                m[i].setName(name);
                VisualCanvas canvas = vcp.getCanvas();
                canvas.center(m[i]);
            }

            if (isVisualImage){
                VisualImage vi = (VisualImage)m[i];
                vi.setTransientValue("encodeImageAsJPEG", Boolean.FALSE);
                vi.setOriginalFile(null);
                vi.setOriginalFileName((String)null);
            }
            // The check reads m[i] after any replacement, so images just produced from other
            // members are cropped too.
            if (m[i] instanceof VisualImage && vcp.getMode() == ScrollablePreview.DEFAULT_MODE){
                CropJob job = new CropJob((VisualImage)m[i]);
                job.run();
            }
        }
        super.add(m, loc, type, center, resize, transparent, taskDescription);
    }

    /**
     * When true, addIndex places new members just above the leading selection; the layer and
     * duplicate actions set it before adding.
     */
    boolean addIndexSelected = true;

    /**
     * Gives the insertion index. With a leading selection at top-level position 2 the result is 3;
     * with no selection it is 0. The base class decides when the flag is off or the selection has
     * an empty tree position.
     */
    public int addIndex(){
        if (addIndexSelected){
            VisualComponent sel = (VisualComponent)getSelectionModel().getLeadingSelection();
            if (sel == null){
                return (0);
            }
            int[] pos = sel.getTreePosition();
            if (pos.length > 0){
                return (pos[0]+1);
            }
        }
        return (super.addIndex());
    }
    /**
     * Does nothing, so added members are not refitted to the canvas.
     */
    public void fitMemberOnCanvas(VisualCanvas c, VisualMember m){
    }

    /**
     * The document limit is checked before the dialog, so a full frame never asks for a file. A
     * cancelled dialog throws UserCancelledException.
     */
    public void open(){
        int c = getDocumentManager().getDocumentEditorCount();
        if (c >= getDocumentManager().getDocumentLimit()){
            getDocumentManager().documentLimitExceeded();
            return;
        }

        File file = MiscFileDialog.openFileDialog(null, this, Tech4Learning.getGraphicImageFileFilter(), Strings.Get("ImageBlenderFrame.ImageBlenderFiles"));
        if (file == null){
            throw (new UserCancelledException());
        }
        open(file);
    }

    public boolean isFileAddedToRecentDocuments(Object obj, File file){
        return (true);
    }

    /**
     * Reverting reuses the current tab, so only non-reverting jobs are checked against the
     * document limit.
     */
    public void load(OpenDocumentJob job){
        if (!job.isReverting()){
            int c = getDocumentManager().getDocumentEditorCount();
            if (c >= getDocumentManager().getDocumentLimit()){
                getDocumentManager().documentLimitExceeded();
                return;
            }
        }
        super.load(job);
    }

    /**
     * Null is ignored. Files rejected by the graphic-image filter, including files dropped on the
     * window, are dropped silently.
     */
    public void openDocument(File file){
        if (file == null){
            return;
        }
        /* Keeps us from opening just _ANY_ file we happen to drop
         * on top of this window. If we're not an accepted image, obviously it
         * won't work properly.
         * */
        if (Tech4Learning.getGraphicImageFileFilter().accept(file.getParentFile(), file.getName())){
            super.openDocument(file);
        }

    }

    /**
     * Turns the loaded object into a canvas. It then either pours that canvas into the current
     * one, when reverting or when the current canvas is an untouched empty document, or opens it
     * in a new tab. Returns false on cancel, at the document limit, or when addCanvas refuses.
     */
    public boolean loadDocument(Object obj, OpenDocumentJob job, String creator, TaskDescription cancellable){
        VisualCanvas newCanvas = null;
        if (obj instanceof VisualCanvas){
            newCanvas = (VisualCanvas)obj;
        } else if (obj instanceof VisualCanvasGroup){
            // A canvas group contributes only its first canvas.
            newCanvas = ((VisualCanvasGroup)obj).getCanvas(0);
        } else if (obj instanceof VisualImage){
            VisualImage m = (VisualImage)obj;
            Rectangle2D b = m.getBounds();
            // The page takes the image bounds truncated to whole pixels, so 100.6 by 50.9 becomes
            // 100 by 50.
            newCanvas = new VisualCanvas(Color.white, (int)b.getWidth(), (int)b.getHeight());
            if (job != null ? job.getFile() != null : false){
                String type = MiscIO.getFileType(job.getFile(), true);
                // GIF and PNG files start with the fill turned off, so their transparent pixels
                // stay transparent on the page.
                if (type.equals("gif") || type.equals("png")){
                    newCanvas.setFillActive(false);
                }
            }
            Rectangle2D d = new Rectangle2D.Double(0, 0, b.getWidth(), b.getHeight());
            // Maps the image's bounds onto the page origin, so an image at (50, 20) moves to (0,
            // 0) at its own size.
            AffineTransform t = AffineTransformUtils.createTransform(b, d);
            m.setTransform(t);
            if (job != null){
                newCanvas.setName(job.getName());
            } else {
                newCanvas.setName(m.getName());
            }

            newCanvas.add(m, true);
            m.resampleCachedPreview(true);
        } else if (obj instanceof VisualMember){
            VisualMember m = (VisualMember)obj;
            Rectangle2D b = m.getBounds();
            newCanvas = new VisualCanvas(Color.white, (int)b.getWidth(), (int)b.getHeight());
            Rectangle2D d = new Rectangle2D.Double(0, 0, b.getWidth(), b.getHeight());
            // Other members are moved to the origin by setting their bounds rather than a
            // transform.
            m.setBounds(d);
            if (job != null){
                newCanvas.setName(job.getName());
            } else {
                newCanvas.setName(m.getName());
            }
            newCanvas.add(m, true);
        } else {
            // An unknown type is logged and leaves newCanvas null.
            System.err.println("Trying to load object of type "+obj.getClass());
        }

        /* Reuse the current canvas if it is still an untouched empty document. */
        boolean documentUntouched = false;
        VisualCanvas canvas = getCanvas();
        if (canvas != null){
            // Reuse requires the empty-document flag to be true, the current document to be clean,
            // and no actions to have been performed on it.
            Boolean b = (Boolean)canvas.getTransientValue(DEFAULT_EMPTY_DOC);
            if (b != null){
                documentUntouched = b!=null ? b.booleanValue() : false;
                ActionManager actionManager = getDocumentEditor().getActionManager();
                documentUntouched = documentUntouched && ( !actionManager.isDirty() && actionManager.getPerformedActionCount() == 0);
            }
        }

        // A cancelled task stops here, before the frame is changed.
        if (cancellable != null ? cancellable.isCancelled() : false){
            return (false);
        }


        // The current canvas is replaced in place. Its transient values are saved, newCanvas is
        // assigned into it between cache and uncache, and the old transient values are written
        // back so per-canvas settings survive.
        if ((job != null && job.isReverting()) || documentUntouched){
            canvas.setTransientValue(DEFAULT_EMPTY_DOC, null);
            canvas.cache();
            Map oldTransients = canvas.getTransientValues();
            canvas.assign(newCanvas);
            canvas.uncache();
            Iterator i = oldTransients.keySet().iterator();
            while (i.hasNext()){
                String key = (String)i.next();
                canvas.setTransientValue(key, oldTransients.get(key));
            }
            // A creator whose lowercased name lacks the marker tested here, or a null creator,
            // gets its layers flattened with rasterize.
            if (creator == null || creator.toLowerCase().indexOf("imageblender") == -1){
                rasterize(canvas);
            }
            getVisualCanvasPanel().setCanvas(canvas);
            // With the selection model that addCanvas installs, a null selection picks the first
            // layer.
            getSelectionModel().setSelection(null);
            getActionManager().revertPerformed();

            if (job != null ? job.getFile() != null : false){
                String filename = job.getFile().getName().toLowerCase();
                if (filename.endsWith(Tech4Learning.IMAGEBLENDER_TEMPLATE)){
                    /* A template is not used as the saved file, so saving
                     * asks for a new filename.
                     */
                } else {
                    getDocumentEditor().setSavedFile(job.getFile());
                }
            }
            getDocumentEditor().setName(canvas.getName());
            if (job != null){
                getDocumentEditor().setCollaborationGroup(job.getCollaborationGroup());
            }
            getVisualCanvasPanel().setGuides(canvas.getGuides());
            updateFrameTitle();
        } else {
            // A new tab must still fit under the document limit.
            int c = getDocumentManager().getDocumentEditorCount();
            if (c >= getDocumentManager().getDocumentLimit()){
                getDocumentManager().documentLimitExceeded();
                return (false);
            }
            if (!addCanvas(newCanvas, job, creator)){
                return (false);
            }
        }

        ActionManager.cleanMemory();
        return (true);
    }

    public void updateControls(){
        updateControls(false);
    }
    /**
     * Recomputes the enabled state of the edit, file and image items from the open document, its
     * selection, its undo history and the workspace mode. Any exception while doing so is
     * swallowed, and the View items are refreshed afterwards either way.
     */
    public void updateControls(boolean updateAll){
        boolean oneDocOpen = false;
        boolean enableRemoveMenu = false;
        boolean enableDuplicate = false;
        boolean objIsLocked = false;
        boolean objIsInvisible = false;
try {
        DocumentManager documentManager = getDocumentManager();
        if (documentManager.getSelectedDocumentEditorIndex() != -1){
            oneDocOpen = true;
            Object[] obj = documentManager.getSelectedDocumentEditor().getSelectionModel().getSelection();
            // Outside marquee mode the selected members are scanned. One locked member sets
            // objIsLocked, and one visible member sets objIsInvisible, which later gates the
            // effects panel.
            if (getVisualCanvasPanel().getMode() != ImageBlenderPreview.MARQUEE_MODE){
                for (int i=0; i<obj.length; i++){
                    if (obj[i] instanceof VisualMember){
                        if (((VisualMember)obj[i]).isLocked()){
                            objIsLocked = true;
                        }
                        if (((VisualMember)obj[i]).isVisible()){
                            objIsInvisible = true;
                        }
                    }
                }
            }

            // Cut and delete need more than one layer and no locked selection, so a single-layer
            // canvas cannot lose its last layer this way.
            if (getCanvas().getChildCount()>1 && !objIsLocked){
                enableRemoveMenu = true;
            }

            enableDuplicate = !objIsLocked;
        }

        if (!oneDocOpen){
            enableRemoveMenu = false;
        }
        {
            VisualCanvasPanel vcp = getVisualCanvasPanel();
            boolean layersExist = false;
            if (vcp != null){
                if (vcp.getCanvas() != null){
                    layersExist = vcp.getCanvas().getChildCount()>0;
                }
            }

            boolean inMarqueeMode = false;
            if (vcp != null){
                inMarqueeMode = vcp.getMode() == VisualCanvasPanel.MARQUEE_MODE;
            }
            boolean canCopy = oneDocOpen && layersExist;
            boolean canSelectAll = oneDocOpen && layersExist;
            // Unselect applies only to a marquee selection.
            boolean canUnselect = oneDocOpen && inMarqueeMode;
            boolean canCrop = false;
            enableDuplicate = enableDuplicate && layersExist;
            // In marquee mode the pixel selection takes over. Remove, duplicate, copy and select
            // all are allowed, while unselect and crop need an active marquee.
            if (vcp != null && inMarqueeMode){
                MarqueeListener marqueeListener = VisualComponentControls.get(vcp, MarqueeListener.class);
                boolean hasSelection = marqueeListener.hasSelection();
                enableRemoveMenu = true;
                enableDuplicate = true;
                canCopy = true;
                canUnselect = hasSelection;
                canSelectAll = true;
                updateAll = true;
                canCrop = hasSelection;
            }

            if (horizontalToolbar != null){
                horizontalToolbar.setEnabled(actions.cut, enableRemoveMenu);
            }
            MiscAWT.setEnabled(editMenu, actions.cut, enableRemoveMenu);
            MiscAWT.setEnabled(editMenu, actions.delete, enableRemoveMenu);
            MiscAWT.setEnabled(editMenu, actions.duplicateSelection, enableDuplicate);
            // Undo and redo follow the history counts: two performed actions and none undone
            // enables undo only. Without an action manager, both follow whether a document is
            // open.
            if (getActionManager() != null && oneDocOpen){
                horizontalToolbar.setEnabled(actions.undo, getActionManager().getPerformedActionCount()>0);
                MiscAWT.setEnabled(editMenu, actions.undo, getActionManager().getPerformedActionCount()>0);
                MiscAWT.setEnabled(editMenu, actions.redo, getActionManager().getUndoneActionCount()>0);
            } else {
                horizontalToolbar.setEnabled(actions.undo, oneDocOpen);
                MiscAWT.setEnabled(editMenu, actions.undo, oneDocOpen);
                MiscAWT.setEnabled(editMenu, actions.redo, oneDocOpen);
            }
            boolean canRevert = false;
            if (oneDocOpen){
                canRevert = getDocumentEditor().canRevert();
            }
            horizontalToolbar.setEnabled(actions.revert, canRevert);
            MiscAWT.setEnabled(fileMenu, actions.revert, canRevert);

            boolean isDirty = false;
            if (oneDocOpen){
                isDirty = getDocumentEditor().getActionManager().isDirty();
            }
            // The dirty state is published on the root pane's windowModified client property.
            getRootPane().putClientProperty("windowModified", new Boolean(isDirty));

            /* The following menu items should only be enabled if
             * there's something on the canvas currently to change.
             * */
            horizontalItem.setEnabled(layersExist);
            verticalItem.setEnabled(layersExist);
            clockwiseItem.setEnabled(layersExist);
            counterClockwiseItem.setEnabled(layersExist);
            updateAll = true; // Always update the remaining controls.
            if (updateAll){
                // Save needs unsaved changes; save as, template, export and print only need an
                // open document.
                MiscAWT.setEnabled(fileMenu, actions.saveImage, oneDocOpen && isDirty);
                horizontalToolbar.setEnabled(actions.saveImage, oneDocOpen && isDirty);
                MiscAWT.setEnabled(fileMenu, actions.saveImageAs, oneDocOpen);
                MiscAWT.setEnabled(fileMenu, actions.saveImageAsTemplate, oneDocOpen);
                MiscAWT.setEnabled(fileMenu, actions.exportImage, oneDocOpen);
                horizontalToolbar.setEnabled(actions.exportImage, oneDocOpen);
                MiscAWT.setEnabled(fileMenu, actions.print, oneDocOpen);
                horizontalToolbar.setEnabled(actions.print, oneDocOpen);
                MiscAWT.setEnabled(fileMenu, actions.printAll, oneDocOpen);
                MiscAWT.setEnabled(fileMenu, actions.closeImage, oneDocOpen);
                showMenu.setEnabled(oneDocOpen);
                horizontalToolbar.setEnabled(actions.show, true);
                MiscAWT.setEnabled(shareMenu, actions.shareCurrentlyOpened, oneDocOpen);
                horizontalToolbar.setEnabled(actions.shareCurrentlyOpened, oneDocOpen);
                MiscAWT.setEnabled(editMenu, actions.copy, canCopy);
                horizontalToolbar.setEnabled(actions.copy, canCopy);
                MiscAWT.setEnabled(editMenu, actions.paste, oneDocOpen);
                horizontalToolbar.setEnabled(actions.paste, oneDocOpen);
                MiscAWT.setEnabled(editMenu, actions.selectAll, canSelectAll);

                MiscAWT.setEnabled(editMenu, actions.unselect, canUnselect);
                MiscAWT.setEnabled(imageMenu, actions.cropImage, canCrop);
                rulersItem.setEnabled(oneDocOpen);
                horizontalToolbar.setEnabled(actions.clear, oneDocOpen);
                horizontalToolbar.setEnabled(actions.size, oneDocOpen);
                // The effects panel needs an open document with at least one visible selected
                // member.
                if (objIsInvisible && oneDocOpen){
                    effectsPanel.setEnabled(oneDocOpen);
                } else {
                    effectsPanel.setEnabled(false);
                }
                verticalToolbar.updateEnabledState();

                imageMenu.setEnabled(oneDocOpen);
            }
        }
} catch (Exception e){
}
        updateViewItems(true);
    }

    /**
     * The tab limit comes from the roaming preference tab.limit, and is 25 when unset.
     */
    protected int getOpenDocumentLimit(){
        return (PreferenceManager.roaming.getInt("tab.limit", 25));
    }

    /**
     * Above zero while updateViewItems is setting check states, so itemListener does not ask it to
     * set them again in response to the events those calls fire.
     */
    int adjustingControls = 0;
    /**
     * Enables the View items from the current canvas's guides. When changeStatesToo is true, it
     * also sets the check boxes from the guides' own state.
     */
    private void updateViewItems(boolean changeStatesToo){
        if (viewMenu == null){
            return;
        }
        VisualCanvas vc = getCanvas();
        if (vc == null){
            viewMenu.setEnabled(false);
        } else {
            Guides guides = vc.getGuides();
            viewMenu.setEnabled(true);
            boolean guidesActive = guidesItem.isSelected();
            boolean guidesLocked = guidesLockItem.isSelected();
            boolean guidesExist = guides.getGuidesCount()>0;
            // Clear needs visible, unlocked, existing guides; lock and snap need visible, existing
            // guides; show needs at least one guide. With no guides, all four items are disabled.
            guidesClearItem.setEnabled(guidesActive && !guidesLocked && guidesExist);
            guidesLockItem.setEnabled(guidesActive && guidesExist);
            guidesSnapItem.setEnabled(guidesActive && guidesExist);
            guidesItem.setEnabled(guidesExist);

            rulersItem.setSelected(areRulersVisible());

            if (changeStatesToo){
                adjustingControls++;
                guidesItem.setSelected(guides.areVisible());
                guidesLockItem.setSelected(guides.areLocked());
                guidesSnapItem.setSelected(guides.isGuideSnapOn());
                adjustingControls--;
            }
        }
    }

    public boolean usesMagnificationSlider(){
        return (true);
    }

    public boolean includeZoomToEverything(){
        return (false);
    }

    public void unselectControls() {
        /* If we're a marquee controller of sorts, unselect everything, otherwise
         * we may still be working on the old visual object!
         * */

        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp == null){
            return;
        }
        vcp.unselect();
        // A scroll pane lead is unwrapped to its first child, so a wrapped text box in edit mode
        // is also closed.
        Object obj = getSelectionModel().getLeadingSelection();
        if (obj instanceof VisualScrollPane){
            obj = ((VisualScrollPane)obj).getChildAt(0);
        }

        if (obj instanceof VisualTextBox && ((VisualTextBox)obj).isEditing()){
            VisualTextBox t = (VisualTextBox)obj;
            if (t.isEditing()){
                setTextBoxEditing(t, false);
            }
        }
        vcp.repaint();
    }
    /**
     * Lets the panel handle select all first. If the panel declines, the frame switches to marquee
     * mode, unless a text box or scroll pane leads the selection, then tries again and takes
     * focus.
     */
    public void selectAll(){
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp != null){
            if (vcp.selectAll()){
                return;
            }
            Object lead = getSelectionModel().getLeadingSelection();
            if (!(lead instanceof VisualTextBox) && !(lead instanceof VisualScrollPane)){
                vcp.setMode(VisualCanvasPanel.MARQUEE_MODE);
            }
            vcp.selectAll();
            vcp.requestFocus();
        }
    }

    /**
     * Returns one canvas per editor in tab order; each editor must be a VisualDocumentEditor.
     */
    public VisualCanvas[] getCanvases(){
        DocumentManager docManager = getDocumentManager();
        VisualCanvas[] array = new VisualCanvas[docManager.getDocumentEditorCount()];
        for (int i=0; i<array.length; i++){
            VisualDocumentEditor docEditor = (VisualDocumentEditor)docManager.getDocumentEditor(i);
            array[i] = docEditor.getVisualCanvasPanel().getCanvas();
        }
        return (array);
    }

    /**
     * The panel may handle duplication itself; otherwise the selection is duplicated with an
     * offset of 20 pixels right and 20 down.
     */
    public void duplicateSelection(){
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp == null ? false : vcp.duplicateSelection()){
            return;
        }
        DocumentEditor docEditor = getDocumentEditor();
        if (docEditor != null){
            vcp.duplicateSelection(docEditor, 20, 20);
        }
    }

    /**
     * True while an export runs; exportPage refuses to start another one meanwhile.
     */
    boolean exportInProgress = false;
    /**
     * Serves only as the Runnable for the new threads made by exportPage and is never started
     * itself. The buttons stay locked for the whole export, and both the flag and the buttons are
     * reset in finally. Export errors are printed and shown in a dialog.
     */
    Thread exporter = new Thread(){
        public void run(){
            exportInProgress = true;
            lockButtons();
            VisualCanvas canvas = getCanvas();
            if (canvas == null){
                throw (new RuntimeException(Strings.Get("ImageBlenderFrame.NoImageToExport")));
            }
            try {
                BasicExportDialog.export(ImageBlenderFrame.this, canvas);
            } catch (Throwable t){
                t.printStackTrace();
                ErrorManager.showErrorDialog(t, false, false);
            } finally {
                exportInProgress = false;
                unlockButtons();
            }
        }
    };

    public void exportPage(){
        if (!exportInProgress){
            Thread t = new Thread(exporter);
            t.start();
        } else {
            System.err.println("Trying to start and export when one is already in process");
        }
    }

    boolean addPicsImageAsPage = false;
    /**
     * The browser is prepared once, with actionListener so its image buttons report back through
     * the dispatcher, and is centered on screen. Later calls just bring it forward again.
     */
    public void showP4LBrowser(){
        if (pics4learningBrowser == null){
            pics4learningBrowser = P4LBrowser.prepare(ImageBlenderFrame.this, actionListener, new LocalizedString.Basic(Strings.getDefaultStrings(), "ImageBlenderFrame.OpenImage"));
            pics4learningBrowser.pack();
            pics4learningBrowser.setLocationRelativeTo(null);
        }
        pics4learningBrowser.toFront();
        pics4learningBrowser.show();
    }

    /**
     * Shared by every frame in the process. The first new canvas is named with the untitled string
     * alone, and later ones with the spaced form plus the count, so the third new canvas ends in
     * 3.
     */
    static int emptyCanvasCounter = 0;
    JFrame frame;
    /**
     * Asks for a page through the new-document dialog and returns null on cancel. The page gets
     * one image layer: a canvas-sized ARGB image when the current panel is not in the default
     * mode, otherwise a 1x1 image. The new-layer action follows the same rule.
     */
    public VisualCanvas createDefaultCanvas(){
        final VisualCanvas canvas = ImageBlenderNewDocumentDialog.getCanvas(this, Strings.Get("ImageBlenderFrame.NewImage"));
        if (canvas == null){
            return (null);
        }
        emptyCanvasCounter++;
        if (emptyCanvasCounter < 2){
            canvas.setName(Strings.Get("ImageBlenderFrame.Untitled"));
        } else {
            canvas.setName(Strings.Get("ImageBlenderFrame.UntitledSpace")+emptyCanvasCounter);
        }

        BufferedImage bi;
        if (getVisualCanvasPanel() == null ? false : getVisualCanvasPanel().getMode() != ScrollablePreview.DEFAULT_MODE){
            bi = ImageUtilities.createBufferedImage(canvas.getWidth(), canvas.getHeight(),
                    BufferedImage.TYPE_INT_ARGB, true);
        } else {
            bi = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        }
        VisualImage vi = new VisualImage(bi);
        canvas.add(vi);

        return (canvas);
    }

    /**
     * Selection model for one canvas. It never leaves a canvas that has layers unselected, narrows
     * a multiple selection to one node, and after every change prepares the selected images and
     * updates the transform handles.
     */
    class ImageBlenderSelectionModel extends SimpleSelectionModel {
        VisualCanvas canvas;
        Object lastObj;
        IBSMListener vtcListener;
        public ImageBlenderSelectionModel(VisualCanvas canvas){
            super();
            // A canvas is required because an empty selection falls back to its first layer.
            if (canvas == null){
                throw (new NullPointerException());
            }
            this.canvas = canvas;
        }

        public boolean setSelection(DocumentNode[] obj){
            // An empty selection selects the first layer, if there is one.
            if (obj == null || obj.length==0){
                // With no layers, an empty array still reaches the base model, while null returns
                // false without any change.
                if (canvas.getChildCount()<=0){
                    if (obj != null){
                        return (super.setSelection(obj));
                    }
                    return (false);
                }
                obj = new DocumentNode[]{canvas.getChildAt(0)};
            } else if (obj.length>1){
                // With several nodes, the first one that is not a canvas is kept, and the loop
                // stops once obj shrinks to one entry. For [canvas, A, B] the result is [A]; an
                // all-canvas selection stays unchanged.
                for (int i=0; i<obj.length; i++){
                    if (!(obj[i] instanceof VisualCanvas)){
                        obj = new DocumentNode[]{obj[i]};
                    }
                }
            }
            // Images are prepared and handles adjusted only when the base model reports a change.
            boolean b = super.setSelection(obj);
            if (b){
                prepSelectedImages();
                adjustHandles();
            }
            return (b);
        }

        public void setIBSMListener(IBSMListener i){
            vtcListener = i;
        }
        private void adjustHandles(){
            if (vtcListener == null){
                return;
            }
vtcListener.updateTransformControls();
        }
    }

    /**
     * A transparent spacer above the options tabs; checkWindowHeight switches its height between
     * two values.
     */
    JPanel stopper = new JPanel();

    public ImageBlenderFrame(VisualCanvas canvas){
        this(canvas, null);
    }

    /**
     * Sets process-wide flags on the scroll pane, image and member classes, then builds the action
     * sets before the menu bar that uses them. It optionally opens the given canvas, lays out the
     * toolbars, documents and side panels, and shows the frame.
     */
    public ImageBlenderFrame(VisualCanvas canvas, OpenDocumentJob job){
        super("ImageBlender");
        VisualScrollPane.SCROLL_LOCK = true;
        VisualImage.ENABLE_RESAMPLING = false;
        VisualMember.ALWAYS_ACCEPT_CHILDREN = true;
        stopper.setOpaque(false);
        if (!OSTricks.usingMac){
            Image appIcon = Tech4Learning.getImage("ib/resources/ibFrame.jpg");
            Tech4Learning.frameIconImage = appIcon;
            setIconImage(Tech4Learning.frameIconImage);
        }
        // Both action sets report to actionListener, and must exist before initializeMenuBar and
        // the toolbars read them.
        actions = new ImageBlenderActions(actionListener);
        effects = new EffectsActions(actionListener);
        initializeMenuBar();
        if (canvas != null){
            addCanvas(canvas, job, "ImageBlender");
        }
        frame = this;
        // The close button does not dispose of the frame by itself.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        inspector = new ImageBlenderInspector(this);
        effectsPanel = new ImageBlenderEffectsPanel(this, getDocumentManager(), getSelectionModelDelegate());
        layersPanel = new ImageBlenderLayersPanel(this);
        horizontalToolbar = new HorizontalToolbar();
        verticalToolbar = new VerticalToolbar();
        optionsTabs = new JTabbedPane();
        OptionsTabbedPaneUI ui = new OptionsTabbedPaneUI(optionsTabs);
        ui.setSelectedColors(ImageBlender.MID_BLUE, ImageBlender.BLUE);
        ui.setUnSelectedColors(ImageBlender.LIGHT_ORANGE, ImageBlender.MID_ORANGE);
        ui.setBoldSelected(true);
        optionsTabs.setFont(optionsTabs.getFont().deriveFont(12.0f));
        optionsTabs.setUI(ui);
        optionsTabs.add(inspector, Strings.Get("ImageBlenderFrame.Options"));
        optionsTabs.add(effectsPanel, Strings.Get("ImageBlenderFrame.Effects"));

        // The options tabs start at 250 by 300 pixels for both minimum and preferred size.
        Dimension d = new Dimension(250, 300);
        optionsTabs.setPreferredSize(d);
        optionsTabs.setMinimumSize(d);
        d.height = 900;
        optionsTabs.setMaximumSize(d);

        // Two equal rows, with the options tabs above the layers panel and 10 pixels between them.
        JPanel editorandlayers = new JPanel();
        editorandlayers.setLayout(new GridLayout(2, 1, 0, 10));
        editorandlayers.setBackground(ImageBlender.LIGHT_BLUE);
        editorandlayers.setBorder(new EmptyBorder(0,10,0,10));
        editorandlayers.add(optionsTabs);
        editorandlayers.add(layersPanel);

        // Grid layout: the horizontal toolbar spans row 0, and the tool column with the job
        // indicator sits in column 0 below it. The document tabs fill columns 1 to 4, the side
        // panel takes column 5 across all rows, and the magnification slider sits under the
        // documents.
        Container contents = getContentPane();
        contents.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridheight = 1;
        gbc.gridwidth = 5;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        contents.add(horizontalToolbar, gbc);

        gbc.anchor = GridBagConstraints.NORTH;
        gbc.fill = GridBagConstraints.VERTICAL;
        gbc.gridheight = 2;
        gbc.gridwidth = 1;
        gbc.gridy = 1;
        gbc.weightx = 0;
        gbc.weighty = 1;
        JPanel p = new JPanel(new GridBagLayout());
GridBagConstraints gbc2 = new GridBagConstraints();
gbc2.gridx = 0;
gbc2.gridy = 0;
gbc2.weightx = 1;
gbc2.weighty = 1;
gbc2.anchor = GridBagConstraints.NORTH;
p.setBorder(new EmptyBorder(0,5,0,5));
p.add(verticalToolbar, gbc2);
gbc2.anchor = GridBagConstraints.SOUTHWEST;
gbc2.weighty = 0;
JPanel p2 = new JPanel();
p2.setPreferredSize(new Dimension(24, 24));
p2.setBackground(Color.green);
gbc2.insets.bottom = 5;
// Shows the background job indicator at the bottom of the tool column.
p.add(new JobManagerIdler(JobManager.background), gbc2);
p.setBackground(ImageBlender.LIGHT_BLUE);
contents.add(p, gbc);

        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridheight = 1;
        gbc.gridx = 1;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.gridwidth = 4;
        contents.add(getTabbedDocumentPanel(), gbc);
        getTabbedDocumentPanel().setBackground(ImageBlender.LIGHT_BLUE);

        gbc.fill = GridBagConstraints.VERTICAL;
        gbc.gridy = 0;
        gbc.gridheight = GridBagConstraints.REMAINDER;
        gbc.gridx = 5;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.gridwidth = 1;
        gbc.insets.bottom = 5;
        gbc.insets.right = 0;
        JPanel rightPanel = new JPanel(new GridBagLayout());
        contents.add(rightPanel, gbc);
        rightPanel.setOpaque(false);

        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridheight = 1;
        gbc.gridx = 1;
        gbc.gridy = 2;
        gbc.weightx = 0;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridx++;
        gbc.gridwidth = 3;
        gbc.weightx = 1;
        gbc.anchor = GridBagConstraints.CENTER;

        JPanel ms = getMagnificationSlider();
        MiscAWT.tintPanel(ms, ImageBlender.LIGHT_BLUE);
        contents.add(ms, gbc);
        contents.setBackground(ImageBlender.LIGHT_BLUE);

        // Large buttons default to on; this call needs the horizontal toolbar to be built already.
        setLargeButtons(PreferenceManager.roaming.getBoolean("ImageBlender.largeButtons", true));
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1;
        gbc.weighty = 0;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.NONE;
        // The stopper sits above the options and layers, so its height sets where they start.
        rightPanel.add(stopper, gbc);

        gbc.gridy++;
        gbc.weighty = 1;
        gbc.gridheight = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.BOTH;
        rightPanel.add(editorandlayers, gbc);


        // When the options tabs move or resize, the stopper height and the hidden editing buttons
        // are rechecked. The affected container is revalidated only if one of them changed.
        optionsTabs.addComponentListener(new ComponentAdapter(){
            public void componentResized(ComponentEvent e){
                if (checkWindowHeight()){
                    ((JPanel)stopper.getParent()).revalidate();
                }
                if (checkToolbarWidth()){
                    ((JPanel)getContentPane()).revalidate();
                }
            }

            public void componentMoved(ComponentEvent e){
                if (checkToolbarWidth()){
                    ((JPanel)getContentPane()).revalidate();
                }
            }
        });

        // When OSTricks.usingMac is set, the preferences object is built during construction;
        // otherwise localshowPreferences creates it on first use.
        if (OSTricks.usingMac){
myPrefs = new ImageBlenderPrefs(this);

        }
        pack();

        setVisible(true);
        if (getVisualShapeControls() != null){
            getVisualShapeControls().setActive(false);
        }
        optionsTabs.repaint();
        updateControls();
        // Tab changes are handled by docManagerChangeListener.
        getDocumentManager().addChangeListener(docManagerChangeListener);

        // The wells' paints are written to the roaming preferences whenever those preferences are
        // saved.
        PreferenceManager.roaming.addSaveHook(saveColorWellsRunnable);

        getDocumentManager().addChangeListener(docManagerChangeListener);

        getTabbedDocumentPanel().getMoreButton().setToolTipText(Strings.Get("ImageBlender.moreButtonTip"));

    }

    /**
     * Hides the cut, copy, paste and undo buttons and their separator when the horizontal toolbar
     * overlaps the options tabs, and shows them again once their combined width would fit. Returns
     * true only when visibility changed. With the toolbar ending at x=700, the tabs starting at
     * x=720 and 120 pixels of hidden buttons, the widened toolbar would reach 820, so the buttons
     * stay hidden.
     */
    public boolean checkToolbarWidth(){
        Rectangle r1 = SwingUtilities.convertRectangle(horizontalToolbar, horizontalToolbar.getBounds(), ImageBlenderFrame.this);
        Rectangle r2 = SwingUtilities.convertRectangle(optionsTabs, optionsTabs.getBounds(), ImageBlenderFrame.this);
        boolean problem = r1.intersects(r2);
        if (problem){
            if (cutButton.isVisible()){
                cutButton.setVisible(false);
                pasteButton.setVisible(false);
                copyButton.setVisible(false);
                undoButton.setVisible(false);
                extraSeparator.setVisible(false);
                return (true);
            }
        } else {
            r1.width += cutButton.getPreferredSize().width;
            r1.width += copyButton.getPreferredSize().width;
            r1.width += pasteButton.getPreferredSize().width;
            r1.width += undoButton.getPreferredSize().width;
            r1.width += extraSeparator.getPreferredSize().width;
            problem = r1.intersects(r2);
            if (!problem){
                if (!cutButton.isVisible()){
                    /* There is room again, so show the hidden buttons. */
                    cutButton.setVisible(true);
                    pasteButton.setVisible(true);
                    copyButton.setVisible(true);
                    undoButton.setVisible(true);
                    extraSeparator.setVisible(true);
                    return (true);
                }
            }
        }
        return (false);
    }

    /**
     * Sets the stopper to either 10 pixels or the toolbar height, depending on how tall the
     * options tabs are, and returns true when that height changed. With a 60-pixel toolbar myShare
     * is 25. On a Mac, tabs 300 high give 10, tabs 340 high give 60 because 340 minus 25 reaches
     * 310, and tabs 320 high leave the stopper unchanged. Elsewhere the stopper is always the
     * toolbar height.
     */
    public boolean checkWindowHeight(){
        int i = optionsTabs.getHeight();
        int oldHeight = stopper.getPreferredSize().height;
        int toolbarHeight = horizontalToolbar.getPreferredSize().height;
        int myShare = (toolbarHeight-10)/2;
        int max = 10+300; // 300 is the preferred height of the options tabs
        if (OSTricks.usingMac && i<max){
Dimension d = new Dimension(50, 10);
if (!stopper.getPreferredSize().equals(d)){
stopper.setPreferredSize(d);
stopper.setMinimumSize(d);
}
        } else if (!OSTricks.usingMac || (i-myShare)>=max){
Dimension d = new Dimension(50, toolbarHeight);
if (!stopper.getPreferredSize().equals(d)){
stopper.setPreferredSize(d);
stopper.setMinimumSize(d);
}
        }
        if (stopper.getPreferredSize().height != oldHeight){
            return (true);
        }
        return (false);
    }

    /* Keeps the transform controls in step with the selection and the
     * workspace mode of a document editor.
     * */
    class IBSMListener implements ChangeListener, PropertyChangeListener {

        VisualDocumentEditor docEditor;
        /**
         * Syncs the controls once, as soon as the listener is created.
         */
        public IBSMListener(VisualDocumentEditor d){
            docEditor = d;
            updateTransformControls();
        }
        /**
         * Only changes to the mode property trigger an update.
         */
        public void propertyChange(PropertyChangeEvent e){
            if (e.getPropertyName().equals("mode")){
                updateTransformControls();
            }
        }
        public void stateChanged(ChangeEvent e){
            updateTransformControls();
        }

        /**
         * In marquee mode with a marquee selection, each transform control is put in image mode
         * and made active. In the default mode it leaves image mode and stays active, unless the
         * lead is a 1x1 image such as a blank new layer. In every other mode it is deactivated.
         * The method then leaves marquee mode when the lead is not an image, refreshes the tool
         * buttons, and updates the handle editor when image mode changed.
         */
        private void updateTransformControls(){
            Object obj = docEditor.getSelectionModel().getLeadingSelection();
            VisualCanvasPanel vcp = docEditor.getVisualCanvasPanel();
            VisualTransformControls[] vtc = VisualComponentControls.get(docEditor, VisualTransformControls.class);
            boolean updateEditor = false;
            for (VisualTransformControls v : vtc){
                if (obj instanceof ImageSelection && vcp.getMode() == VisualCanvasPanel.MARQUEE_MODE){
                    updateEditor = v.setImageMode(true);
                    v.setActive(true);
                } else if (vcp.getMode() == VisualCanvasPanel.DEFAULT_MODE){
                    boolean enable = true;
                    if (obj instanceof VisualImage){
                        BufferedImage bi = ((VisualImage)obj).getBufferedImage();
                        // A 1x1 image turns the handles off; a 1x5 or 2x1 image keeps them on.
                        enable = bi.getWidth() > 1 || bi.getHeight() > 1;
                    }
                    updateEditor = v.setImageMode(false);
                    if (enable){
                        v.resetHandles();
                        v.setActive(true);
                    } else {
                        v.setActive(false);
                    }
                } else {
                    v.setActive(false);
                }
            }
// Marquee mode only applies to images; otherwise go back to the default mode.
            if (!(obj instanceof VisualImage) && docEditor.getVisualCanvasPanel().getMode() == VisualCanvasPanel.MARQUEE_MODE){
                docEditor.getVisualCanvasPanel().setMode(VisualCanvasPanel.DEFAULT_MODE);
            }
            ImageBlenderFrame.this.verticalToolbar.updateEnabledState();
            if (updateEditor){
                // The handle editor, if there is one, is stored on the document editor under this
                // key.
                HandleEditor he = (HandleEditor)docEditor.get("handle editor ptr", null);
                if (he != null){
                    he.updateComponents();
                }
            }
        }
    }

    /**
     * Flattens every layer of the canvas into one image layer, with the repaintable detached
     * meanwhile so the removals do not repaint through it. With an active non-Color fill, the
     * whole page including the fill is painted, and the fill is then set to white and turned off
     * because it is now part of the pixels. Otherwise a canvas that already holds a single image
     * is left alone, and the layers are painted into an image placed at their combined bounds.
     */
    public void rasterize(VisualCanvas canvas){
        Repaintable r = canvas.getRepaintable();
        canvas.setRepaintable(null);
        boolean emptyBackground = false;
        Object[] array = canvas.getChildArray();
        // Waits until the running and queued background jobs are done; nothing stays blocked.
        JobManager.background.block();
        VisualImage vi;
        if (canvas.isFillActive() && !(canvas.getFill() instanceof Color)){
            emptyBackground = true;
            BufferedImage bi = ImageUtilities.createBufferedImage(canvas.getWidth(), canvas.getHeight(),
                    BufferedImage.TYPE_INT_ARGB, true);
            Graphics2D g = bi.createGraphics();
            canvas.paint(g, true);
            g.dispose();
            vi = new VisualImage(bi);
        } else {
            if (array.length==1 && array[0] instanceof VisualImage){
                canvas.setRepaintable(r);
                return;
            }
            BufferedImage bi = MiscAWT.paint(array, null, false, false, false);
            vi = new VisualImage(bi);
            vi.setBounds(MiscAWT.getBounds(array));
        }

        // Removing index 0 once per original layer empties the canvas regardless of layer order.
        for (int i=0; i<array.length; i++) {
            canvas.remove(0);
        }

        canvas.add(vi, false);
        if (emptyBackground){
            canvas.setFill(Color.white);
            canvas.setFillActive(false);
        }
        canvas.setRepaintable(r);
    }

    /** Adds the canvas as a new document, creating a default canvas if none is given.
     * Returns false if the document limit has been reached. */
    public boolean addCanvas(final VisualCanvas canvas, OpenDocumentJob job, String creator){
        // Both a given canvas and a newly created one get a fresh selection model, local
        // collaboration group, action manager, file editor and preview. Listeners are attached,
        // and the new tab is selected, falling back to the previously selected tab if that fails.
        SimpleDocumentManager docManager = getDocumentManager();
        if (docManager.getDocumentEditorCount() >= docManager.getDocumentEditorLimit()){
            docManager.documentLimitExceeded();
            return (false);
        }
        String name = null;
        boolean createdCanvas = false;
        VisualCanvas c = canvas;
        if (c != null){
            // Without a job, a stored name value on the canvas names the editor.
            if (job == null ? c.getValue("name") != null : false){
                name = (String)c.getValue("name");
            }
            /* Only rasterize files that were not created by ImageBlender. */
if (creator == null || creator.toLowerCase().indexOf("imageblender") == -1){
rasterize(c);
}
        } else {
            c = createDefaultCanvas();
            if (c == null){ // set to null if the action was cancelled.
                throw (new UserCancelledException());
            }
            if (job == null){
                name = c.getName();
            }
            createdCanvas = true;
        }

        ImageBlenderSelectionModel selectionModel = new ImageBlenderSelectionModel(c);
        CollaborationGroup group = new LocalCollaborationGroup();
        ActionManager actionManager = new ActionManager(group);
        // The job's file, if any, is passed on. The panel argument is null, and the repaintable is
        // set below once the preview exists.
        ImageBlenderFileDocumentEditor fileDocumentEditor = new ImageBlenderFileDocumentEditor(c.getDocument(), selectionModel, actionManager, job == null ? null : job.getFile(), null);
        if (name != null){
            fileDocumentEditor.setName(name);
        }
        actionManager.setDocumentEditor(fileDocumentEditor);
        ImageBlenderPreview preview = new ImageBlenderPreview(ImageBlenderFrame.this, fileDocumentEditor, true);
        // vcpPropertyListener is shared by every preview and reads the frame's current panel
        // rather than the event source.
        preview.addPropertyChangeListener(vcpPropertyListener);
        preview.setCanvas(c);
        preview.setResolution(c.getResolution());
        preview.setRulerUnits(c.getUnits());
        fileDocumentEditor.setRepaintable(preview.getRepaintable());
        if (job != null && job.getFile() != null){
            fileDocumentEditor.setSavedFile(job.getFile());
        }
        fileDocumentEditor.setName(c.getName());
        // When a text box or scroll pane becomes the lead while a painting mode is active, the
        // current panel goes back to the default mode. The move, zoom and eyedropper modes are
        // kept.
        selectionModel.addChangeListener(new SelectionListener(){
            Object lastObj;
            public void selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection, DocumentNode[] newSelection){
                lastObj = getSelectionModel().getLeadingSelection();
                if (lastObj instanceof VisualTextBox || lastObj instanceof VisualScrollPane){
                    ScrollablePreview.WorkspaceMode m = getVisualCanvasPanel().getMode();
                    if (m != VisualCanvasPanel.DEFAULT_MODE
                            && m != VisualCanvasPanel.MOVE_MODE
                            && m != VisualCanvasPanel.ZOOM_IN_MODE
                            && m != ImageBlenderPreview.EYEDROPPER_MODE){
                        getVisualCanvasPanel().setMode(VisualCanvasPanel.DEFAULT_MODE);
                    }
                }
            }
        });
        // Selects the first layer, if any, before the editor is added and before the transform
        // listener is attached, so no handles are adjusted yet.
        selectionModel.setSelection(null);
        SimpleDocumentManager m = getDocumentManager();

        m.addDocumentEditor(fileDocumentEditor);
        // The editor must already be in the manager, because the listener syncs controls for it at
        // once.
        IBSMListener vtcListener = new IBSMListener(fileDocumentEditor);
        selectionModel.setIBSMListener(vtcListener);
        preview.addPropertyChangeListener(vtcListener);

        actionManager.setDocumentEditor(fileDocumentEditor);
        // Lock changes and canvas resizes rerun prepSelectedImages on the current selection.
        actionManager.addActionListener(new ActionManagerListener (){
            public void actionPerformed(ActionManagerEvent e){
                com.t4l.action.Action src = e.getSourceAction();
                if (src == null){

                } else if (src instanceof SetLockAction){
                    prepSelectedImages();
                } else if (src instanceof ResizeCanvasAction){
                    prepSelectedImages();
                }
            }
        });
        // A newly created blank canvas counts as unsaved from the start.
        if (createdCanvas){
            actionManager.setForcedDirty(true);
        }
        DocumentEditor cde = m.getSelectedDocumentEditor();
        if (!m.setSelectedDocumentEditor(fileDocumentEditor)){
            // If the new editor could not be selected, restore the previous one.
            if (cde != null) {
                m.setSelectedDocumentEditor(cde);
            }
        }
        m.getRootFrame().requestFocus();
        return (true);
    }

    /**
     * Deletes the current selection.
     */
    protected void deleteSelection(boolean fromKey) {
        DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
        Object[] s = docEditor.getSelectionModel().getSelection();
        if (s == null){

        } else if (s.length == 0){

        } else if (s.length == 1 ? s[0] == getCanvas() && fromKey : false){
            // Don't delete the canvas using a normal delete event.
        } else {
            try {
                DocumentNode selectionAfter = null;
                // The layer just below the leading one becomes the selection after removal. A lead
                // at top-level index 2 leaves index 1 selected, while a lead at index 0 sets no
                // explicit selection. The removal covers every selected node, and a locked
                // document ignores it.
                VisualMember sel = (VisualMember)getSelectionModel().getLeadingSelection();
                int[] pos = sel.getTreePosition();
                if (pos.length>0){
                    int index = pos[0];
                    if (index > 0){
                        index--;
                        selectionAfter = getCanvas().getChildAt(index);
                    }
                }
                RemoveAction r = new RemoveAction(docEditor.getActionManager().newActionContext(), docEditor.getSelectionModel().getSelection());
                if (selectionAfter != null) {
                    r.setSelectionAfterAction(new DocumentNode[]{selectionAfter});
                }
                docEditor.getActionManager().perform(r);
            } catch (LockedException e2){}
        }
    }

    /**
     * Records whether the last tab change found no panel. updateControls(true) runs only when this
     * flips, that is, when the first document opens or the last one closes.
     */
    boolean menuLastState = false;
    /**
     * On every tab change, the new panel gets the last workspace mode and its transform controls
     * are shown. The background On and Off items follow its fill, and its selected images are
     * prepared.
     */
    ChangeListener docManagerChangeListener = new ChangeListener (){
        public void stateChanged(ChangeEvent e){
            {
                VisualCanvasPanel vcp = getVisualCanvasPanel();
                if (vcp != null){
                    if (lastMode != null) {
                        vcp.setMode(lastMode); // Make sure we reset back to the same mode as previous.
                    }
                    DocumentEditor docEditor = getDocumentEditor();
                    VisualTransformControls[] vtc = VisualComponentControls.get(docEditor, VisualTransformControls.class);
                    for (VisualTransformControls v : vtc){
                        boolean a = true;
                        v.setVisible(a);
                    }
                    VisualCanvas c = vcp.getCanvas();
                    if (c != null){
                        imageColorOffItem.setSelected(!c.isFillActive());
                        imageColorOnItem.setSelected(c.isFillActive());
                    }
                    prepSelectedImages();
                }
                if ((vcp == null) != menuLastState){
                    menuLastState = vcp == null;
                    updateControls(true);
                }
            }
        }
    };

    /**
     * The last workspace mode seen by vcpPropertyListener. It is shared by all tabs, so a tool
     * stays chosen when switching documents.
     */
    ScrollablePreview.WorkspaceMode lastMode = ScrollablePreview.DEFAULT_MODE;

    /**
     * Handles mode changes of the current panel. It refreshes the controls and, when leaving
     * marquee mode, swaps a marquee selection for its parent image. It prepares images when moving
     * into or out of the default mode, then selects the matching tool button. Going from the arrow
     * to the brush prepares images; going from the brush to the eraser does not. When the mode is
     * unchanged, nothing past the mode check runs.
     */
    PropertyChangeListener vcpPropertyListener = new PropertyChangeListener (){
        public void propertyChange(PropertyChangeEvent e){
            VisualCanvasPanel vcp = getVisualCanvasPanel();
            if (vcp == null){
                return;
            }
            String name = e.getPropertyName();
            if (name.equals("mode")){
                updateControls();
                if (vcp.getMode() != VisualCanvasPanel.MARQUEE_MODE){
                    Object obj = vcp.getSelectionModel().getLeadingSelection();
                    if (obj instanceof ImageSelection){
                        vcp.getSelectionModel().setSelection(new DocumentNode[]{((ImageSelection)obj).getParent()});
                    }
                }

                ScrollablePreview.WorkspaceMode mode = getVisualCanvasPanel().getMode();
                if (mode == lastMode){
                    return;
                }
                if (lastMode == ScrollablePreview.DEFAULT_MODE || mode == ScrollablePreview.DEFAULT_MODE){
                    prepSelectedImages();
                }

                lastMode = mode;

// Sometimes this is null!
if (verticalToolbar == null){
return;
}
                if (mode == ScrollablePreview.DEFAULT_MODE){
                    verticalToolbar.setSelected(actions.arrowTool, true);
                } else if (mode == ScrollablePreview.MOVE_MODE){
                    verticalToolbar.setSelected(actions.handTool, true);
                } else if (mode == ScrollablePreview.ZOOM_IN_MODE){
                    verticalToolbar.setSelected(actions.magnifyTool, true);
                } else if (mode == ImageBlenderPreview.LINE_MODE){
                    verticalToolbar.setSelected(actions.lineTool, true);
                } else if (mode == ImageBlenderPreview.BRUSH_MODE){
                    verticalToolbar.setSelected(actions.brushTool, true);
                } else if (mode == ImageBlenderPreview.AIRBRUSH_MODE){
                    verticalToolbar.setSelected(actions.airbrushTool, true);
                } else if (mode == ImageBlenderPreview.FLOOD_MODE){
                    verticalToolbar.setSelected(actions.floodTool, true);
                } else if (mode == ImageBlenderPreview.GRADIENT_MODE){
                    verticalToolbar.setSelected(actions.gradientTool, true);
                } else if (mode == ImageBlenderPreview.CLONE_MODE){
                    verticalToolbar.setSelected(actions.cloneTool, true);
                } else if (mode == ImageBlenderPreview.SMUDGE_MODE){
                    verticalToolbar.setSelected(actions.gooTool, true);
                } else if (mode == ImageBlenderPreview.BLENDER_MODE){
                    verticalToolbar.setSelected(actions.blenderTool, true);
                } else if (mode == ImageBlenderPreview.EFFECTS_MODE){
                    verticalToolbar.setSelected(actions.effectsTool, true);
                } else if (mode == ImageBlenderPreview.ERASER_MODE){
                    verticalToolbar.setSelected(actions.eraserTool, true);
                } else if (mode == VisualCanvasPanel.EYEDROPPER_MODE){
                    verticalToolbar.setSelected(actions.eyedropperTool, true);
                } else if (mode == ImageBlenderPreview.SHAPES_MODE){
                    verticalToolbar.setSelected(actions.shapesTool, true);
                } else if (mode == ImageBlenderPreview.EFFECTS_MODE){
                    verticalToolbar.setSelected(actions.effectsTool, true);
                } else if (mode == VisualCanvasPanel.MARQUEE_MODE){
                    verticalToolbar.setSelected(actions.selectionTool, true);
                }
            }
        }
    };

    public PreferenceManager getPreferenceManager(){
        return (PreferenceManager.roaming);
    }

    JMenuBar menuBar = new JMenuBar();
    JMenu editMenu;
    JMenu imageMenu;
    JMenu viewMenu;
    JMenuItem zoomInItem;
    JMenuItem zoomOutItem;
    JMenuItem zoom100Item;
    JMenuItem zoomToFitItem;
    JCheckBoxMenuItem rulersItem;
    JCheckBoxMenuItem guidesItem;
    JCheckBoxMenuItem guidesLockItem;
    JCheckBoxMenuItem guidesSnapItem;
    JMenuItem imageSizeItem;
    JMenuItem imageColorChooseItem;
    JMenu imageColorMenu;
    JMenuItem horizontalItem;
    JMenuItem verticalItem;
    JMenuItem clockwiseItem;
    JMenuItem counterClockwiseItem;
    JRadioButtonMenuItem imageColorOffItem;
    JRadioButtonMenuItem imageColorOnItem;

    /**
     * Applies the rulers and guides check boxes to the current canvas, and does nothing without a
     * canvas or panel. The View items are re-synced only when the change did not come from
     * updateViewItems itself, since setSelected there fires these events too.
     */
    ItemListener itemListener = new ItemListener (){
        public void itemStateChanged(ItemEvent e){
            VisualCanvasPanel vcp = getVisualCanvasPanel();
            VisualCanvas vc = getCanvas();
            if (vc == null ? true : vcp == null){
                return;
            }
            if (e.getSource() == rulersItem){
                setRulersVisible(rulersItem.isSelected());
            } else if (e.getSource() == guidesItem){
                vc.getGuides().setVisible(guidesItem.isSelected());
            } else if (e.getSource() == guidesLockItem){
                vc.getGuides().setLocked(guidesLockItem.isSelected());
            } else if (e.getSource() == guidesSnapItem){
                vc.getGuides().setGuideSnapOn(guidesSnapItem.isSelected());
            }

            updateViewItems(adjustingControls == 0);
            vcp.repaint();
        }
    };
    JMenuItem guidesClearItem;
    JMenu pageMenu;
    JMenu fileMenu;
    JMenu showMenu;
    JMenu shareMenu;
    /**
     * Created along with the frame's fields; its listener is attached in initializeMenuBar.
     */
    JMenuItem batchConverterItem = new JMenuItem(Strings.Get("ImageBlenderFrame.OpenBatchConverter"));
    JMenuItem cropItem;
    JMenu objectMenu;
    RecentDocumentMenu recentDocMenu;
    ImageBlenderPrefs myPrefs;

    /**
     * Puts the rulers item in one group and the four guide items in another; these are the same
     * item objects that appear in the View menu.
     */
    public JMenuItem[][] getRulerContextualMenuItems(){
        JMenuItem[][] array = {
                {rulersItem},
                {guidesItem, guidesSnapItem, guidesLockItem, guidesClearItem}
        };
        return (array);
    }

    /**
     * Builds the File, Edit, View, Image, object, Window and Help menus from the action set, which
     * must already exist.
     */
    protected void initializeMenuBar(){
batchConverterItem.addActionListener(actionListener);
recentDocMenu = new RecentDocumentMenu((JFrame)this, this, 10);
        pageMenu = new JMenu(Strings.Get("ImageBlenderFrame.Page"));
        fileMenu = new JMenu(Strings.Get("ImageBlenderFrame.File"));
        menuBar.add(fileMenu);
        JMenuItem closeItem = actions.makeMenuItem(actions.closeImage, false);

        fileMenu.add(actions.makeMenuItem(actions.newImage, false));
        fileMenu.add(actions.makeMenuItem(actions.openImage, true));
        fileMenu.add(actions.makeMenuItem(actions.openP4LImage, true));
        fileMenu.add(recentDocMenu);
        fileMenu.add(actions.makeMenuItem(actions.revert, false));
        recentDocMenu.setIcon(closeItem.getIcon());
        fileMenu.add(closeItem);
        fileMenu.addSeparator();
        fileMenu.add(actions.makeMenuItem(actions.saveImage, false));
        fileMenu.add(actions.makeMenuItem(actions.saveImageAs, true));
        fileMenu.add(actions.makeMenuItem(actions.saveImageAsTemplate, true));
        fileMenu.add(actions.makeMenuItem(actions.exportImage, true));

        fileMenu.add(batchConverterItem);
batchConverterItem.setIcon(closeItem.getIcon());

        showMenu = new JMenu(actions.show);
        if (actions.show.getValue(Action.SMALL_ICON) != null){
            showMenu.setIcon((ImageIcon)actions.show.getValue(Action.SMALL_ICON));
        }
        showMenu.add(actions.makeMenuItem(actions.showDefault, false));
        showMenu.add(actions.makeMenuItem(actions.showSettings, true));

        shareMenu = new JMenu(actions.share);
        if (actions.share.getValue(Action.SMALL_ICON) != null){
            shareMenu.setIcon((ImageIcon)actions.share.getValue(Action.SMALL_ICON));
        }
        shareMenu.add(actions.makeMenuItem(actions.shareCurrentlyOpened, false));
        shareMenu.add(actions.makeMenuItem(actions.shareFromFolder, true));
        fileMenu.add(showMenu);
        fileMenu.add(shareMenu);

        fileMenu.addSeparator();
        fileMenu.add(actions.makeMenuItem(actions.print, true));
        fileMenu.add(actions.makeMenuItem(actions.printAll, true));
	// An exit item is added only when the exit manager supplies an action.
	Action exitAction = (ExitManager.addExitHandler());
	if (exitAction != null) {
	    fileMenu.addSeparator();
	    JMenuItem exit = new JMenuItem(exitAction);
	    fileMenu.add(exit);
	}

        if (OSTricks.usingMac){
            PreferenceManager.addPreferenceHandler();
        }
        editMenu = actions.makeEditMenu();
        viewMenu = new JMenu(Strings.Get("ImageBlenderFrame.View"));
        zoomInItem = new JMenuItem(Strings.Get("ImageBlenderFrame.ZoomIn"));
        zoomOutItem = new JMenuItem(Strings.Get("ImageBlenderFrame.ZoomOut"));
        zoom100Item = new JMenuItem(Strings.Get("ImageBlenderFrame.ZoomActual"));
        zoomToFitItem = new JMenuItem(Strings.Get("ImageBlenderFrame.ZoomToFit"));
        rulersItem = new BetterCheckBoxMenuItem(Strings.Get("ImageBlenderFrame.ShowRulers"));
        guidesItem = new BetterCheckBoxMenuItem(Strings.Get("ImageBlenderFrame.ShowGuides"));
        guidesLockItem = new BetterCheckBoxMenuItem(Strings.Get("ImageBlenderFrame.LockGuides"));
        guidesSnapItem = new BetterCheckBoxMenuItem(Strings.Get("ImageBlenderFrame.SnapToGuides"));
        guidesClearItem = new JMenuItem(Strings.Get("ImageBlenderFrame.ClearGuides"));

        rulersItem.addItemListener(itemListener);
        guidesItem.addItemListener(itemListener);
        guidesSnapItem.addItemListener(itemListener);
        guidesLockItem.addItemListener(itemListener);

        viewMenu.add(zoomInItem);
        viewMenu.add(zoomOutItem);
        viewMenu.addSeparator();
        viewMenu.add(zoomToFitItem);
        viewMenu.add(zoom100Item);
        viewMenu.addSeparator();
        viewMenu.add(rulersItem);
        viewMenu.addSeparator();
        viewMenu.add(guidesItem);
        viewMenu.add(guidesSnapItem);
        viewMenu.add(guidesLockItem);
        viewMenu.add(guidesClearItem);

        /* The check box items are handled by the item listener, so
         * take them off the action listener again.
         * */
        MiscAWT.addActionListener(viewMenu, actionListener);
        rulersItem.removeActionListener(actionListener);
        guidesItem.removeActionListener(actionListener);
        guidesSnapItem.removeActionListener(actionListener);
        guidesLockItem.removeActionListener(actionListener);

        imageMenu = new JMenu(Strings.Get("ImageBlenderFrame.Image"));
        imageSizeItem = new JMenuItem(Strings.Get("ImageBlenderFrame.ImageSize"));
        imageColorMenu = new JMenu(Strings.Get("ImageBlenderFrame.Background"));
        imageColorOffItem = new JRadioButtonMenuItem(Strings.Get("ImageBlenderFrame.Off"));
        imageColorOnItem = new JRadioButtonMenuItem(Strings.Get("ImageBlenderFrame.On"));
        imageColorChooseItem = new JMenuItem(Strings.Get("ImageBlenderFrame.ChooseColor"));

        imageColorMenu.add(imageColorOnItem);
        imageColorMenu.add(imageColorOffItem);
        imageColorMenu.addSeparator();
        imageColorMenu.add(imageColorChooseItem);
       horizontalItem = new JMenuItem(Strings.Get("ImageBlenderFrame.FlipAllHorizontally"));
       verticalItem = new JMenuItem(Strings.Get("ImageBlenderFrame.FlipAllVertically"));
       clockwiseItem = new JMenuItem(Strings.Get("ImageBlenderFrame.RotateAllClockwise"));
       counterClockwiseItem = new JMenuItem(Strings.Get("ImageBlenderFrame.RotateAllCounterClockwise"));
       cropItem = actions.makeMenuItem(actions.cropImage, false);
       // The item from makeMenuItem is used only for its text; a plain item bound to the crop
       // action replaces it.
       cropItem = new JMenuItem(cropItem.getText());
       // Clearing the icon on the shared action also removes it from any other button bound to
       // that action.
       actions.cropImage.putValue("SmallIcon", null);
       cropItem.setAction(actions.cropImage);
       cropItem.addActionListener(actionListener);

       imageMenu.add(imageSizeItem);
       imageMenu.add(imageColorMenu);
       imageMenu.addSeparator();
       imageMenu.add(horizontalItem);
       imageMenu.add(verticalItem);
       imageMenu.addSeparator();
       imageMenu.add(clockwiseItem);
       imageMenu.add(counterClockwiseItem);
       imageMenu.addSeparator();
       imageMenu.add(cropItem);

        MiscAWT.addActionListener(imageMenu, actionListener);

        menuBar.add(editMenu);
        menuBar.add(viewMenu);
        menuBar.add(imageMenu);
        objectMenu = getObjectMenu();
        menuBar.add(objectMenu);
        menuBar.add(WindowMenu.createJMenu(this));
        JMenu helpMenu = new JMenu(Strings.Get("ImageBlenderFrame.Help"));
        ResourceMenuItem r = new ResourceMenuItem(Strings.getDefaultStrings(), "ImageBlenderFrame.ImageBlenderHelp", "ImageBlenderFrame.HelpPath", false);
        helpMenu.add(r);

        r = new ResourceMenuItem(Strings.getDefaultStrings(), "ImageBlenderFrame.IBUpdatesAndNews", "ImageBlenderFrame.IBUpdatesURL");
        helpMenu.add(r);

        helpMenu.addSeparator();
        LocalizedString aboutText = new LocalizedString.Complex()
                .append(Strings.getDefaultStrings(), "ImageBlenderFrame.Version")
                .append(ImageBlender.getApplicationVersion()+"."+BuildInfo.buildNumber)
                .append(Strings.getDefaultStrings(), "ImageBlenderFrame.Copyright");
        JMenuItem aboutItem = AboutDialogManager.createAboutMenuItem(this,
                com.t4l.Tech4Learning.class.getResource("ib/resources/ibAbout.png"), ImageBlenderRegistrar.global,
                "ImageBlenderFrame.AboutImageBlenderDots", "ImageBlenderFrame.AboutImageBlender",
                aboutText);
        if (aboutItem != null){
            helpMenu.add(aboutItem);
            helpMenu.addSeparator();
        }
        r = new ResourceMenuItem(Strings.getDefaultStrings(), "Recipes4Success", "Recipes4SuccessURL");
        helpMenu.add(r);

        menuBar.add(helpMenu);
        new DebugMenu(menuBar);
        // Runs now that the View items exist; with no canvas open, it disables the View menu.
        updateViewItems(true);
        setJMenuBar(menuBar);
    }

    /**
     * Creates the preferences object on first use and reloads it before showing the dialog.
     * Afterwards the library dialog and the current panel's cursor are refreshed.
     */
    public void localshowPreferences(){
        if (myPrefs == null){
            myPrefs = new ImageBlenderPrefs(this);
        }
        myPrefs.load();
        myPrefs.showDialog(this, Strings.Get("ImageBlenderFrame.Preferences"), true, false);
        SimpleDocumentManager documentManager = getDocumentManager();
        for (int i=0; i<documentManager.getDocumentEditorCount(); i++){
            DocumentEditor docEditor = documentManager.getDocumentEditor(i);
            ImageBlenderPreview preview = (ImageBlenderPreview)docEditor.get(KEY_PREVIEW, null);
// Nothing to change here yet!
        }
        if (libraryDialog != null){
            libraryDialog.update();
        }
        if (getVisualCanvasPanel() != null){
            getVisualCanvasPanel().refreshCursor();
        }
    }

    /**
     * Large mode turns on menu icons, large toolbar icons and text labels; the choice is stored in
     * the roaming preferences.
     */
    public void setLargeButtons(boolean b){
        if (!b){
            actions.setUsingMenuIcons(false);
            horizontalToolbar.setLargeIcon(false);
            horizontalToolbar.setTextVisible(false);
        } else {
            actions.setUsingMenuIcons(true);
            horizontalToolbar.setLargeIcon(true);
            horizontalToolbar.setTextVisible(true);
        }
        PreferenceManager.roaming.setBoolean("ImageBlender.largeButtons", b);
    }

    /**
     * Returns the shape controls stored on the selected editor, or null when no editor is
     * selected.
     */
    public VisualShapeControls getVisualShapeControls(){
        DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();

        if (docEditor != null){
            VisualShapeControls vsc = (VisualShapeControls)docEditor.get("visual shape controls", null);
            return (vsc);
        }
        return (null);
    }

    /**
     * Copies the six well paints into the roaming preferences under PREF_KEY.0 to PREF_KEY.5.
     */
    Runnable saveColorWellsRunnable = new Runnable(){
        public void run(){
            PreferenceManager.roaming.setPaint(ColorSwatches.PREF_KEY+".0", colorWell1.getPaint());
            PreferenceManager.roaming.setPaint(ColorSwatches.PREF_KEY+".1", colorWell2.getPaint());
            PreferenceManager.roaming.setPaint(ColorSwatches.PREF_KEY+".2", colorWell3.getPaint());
            PreferenceManager.roaming.setPaint(ColorSwatches.PREF_KEY+".3", colorWell4.getPaint());
            PreferenceManager.roaming.setPaint(ColorSwatches.PREF_KEY+".4", colorWell5.getPaint());
            PreferenceManager.roaming.setPaint(ColorSwatches.PREF_KEY+".5", colorWell6.getPaint());
        }
    };

    ToolbarButton arrowButton;
    ToolbarButton selectionButton;
    ToolbarButton handButton;
    ToolbarButton magnifyButton;
    ToolbarButton lineButton;
    ToolbarButton brushButton;
    ToolbarButton shapeButton;
    ToolbarButton floodButton;
    ToolbarButton cloneButton;
    ToolbarButton gooButton;
    ToolbarButton blenderButton;
    ToolbarButton effectsButton;
    ToolbarButton eraserButton;
    ToolbarButton eyeDropperButton;
    ToolbarButton importButton;
    ToolbarButton textButton;
    ToolbarButton shapesButton;
    ToolbarButton gradientButton;

    ToolbarButton cutButton;
    ToolbarButton copyButton;
    ToolbarButton pasteButton;
    ToolbarButton undoButton;
    ToolbarButton addPageButton;

    SelectablePaintWell colorWell1;
    SelectablePaintWell colorWell2;
    SelectablePaintWell colorWell3;
    SelectablePaintWell colorWell4;
    SelectablePaintWell colorWell5;
    SelectablePaintWell colorWell6;

    /**
     * Only a click that leaves a well selected changes the current paint.
     */
    ActionListener colorWellActionListener = new ActionListener(){
        public void actionPerformed(ActionEvent e){
            Object src = e.getSource();
            if (src instanceof SelectablePaintWell && ((SelectablePaintWell)src).isSelected()){
                Paint c = ((SelectablePaintWell)src).getPaint();
                PaintObservable.get(ImageBlenderFrame.this).setPaint(c);
            }
        }
    };

    /**
     * Copies each new current paint into the first well whose canSetPaint is true, checking the
     * wells in order, so at most one well changes. If only the second well can take it, the second
     * receives the paint.
     */
    Observer colorWellObserver = new Observer (){
        public void update(Observable observable, Object arg){
            Paint p = PaintObservable.get(ImageBlenderFrame.this).getPaint();
            /* Fill the first object that can be updated. */
            if (colorWell1.canSetPaint()){
                colorWell1.setPaint(p);
            } else
            if (colorWell2.canSetPaint()){
                colorWell2.setPaint(p);
            } else
            if (colorWell3.canSetPaint()){
                colorWell3.setPaint(p);
            } else
            if (colorWell4.canSetPaint()){
                colorWell4.setPaint(p);
            } else
            if (colorWell5.canSetPaint()){
                colorWell5.setPaint(p);
            } else
            if (colorWell6.canSetPaint()){
                colorWell6.setPaint(p);
            }
        }
    };
    /**
     * The separator after the editing buttons, which checkToolbarWidth hides and shows together
     * with them.
     */
    JComponent extraSeparator;
    /**
     * Toolbar across the top. Its init fills the frame's cut, copy, paste and undo fields so that
     * checkToolbarWidth can hide those buttons.
     */
    class HorizontalToolbar extends Toolbar {
        public HorizontalToolbar(){
            super();
            setBackground(ImageBlender.LIGHT_BLUE);
            init();
        }

        public void init(){
            cutButton = actions.makeToolbarButton(actions.cut, false, false);
            copyButton = actions.makeToolbarButton(actions.copy, false, false);
            pasteButton = actions.makeToolbarButton(actions.paste, false, false);
            undoButton = actions.makeToolbarButton(actions.undo, false, false);
            add(actions.makeToolbarButton(actions.newImage, false, false));
            add(actions.makeToolbarButton(actions.openImage, false, false));
            add(actions.makeToolbarButton(actions.saveImage, false, false));
            add(actions.makeToolbarButton(actions.print, false, false));
            add(actions.makeToolbarButton(actions.exportImage, false, false));
            addSeparator();
            add(actions.makeToolbarPopup(
                    actions.show,
                    new AbstractAction[]{
                            actions.showDefault,
                            actions.showSettings
                    }, new boolean[]{true, true},
                    false));
            add(actions.makeToolbarPopup(
                    actions.share,
                    new AbstractAction[]{
                            actions.shareCurrentlyOpened,
                            actions.shareFromFolder
                    }, new boolean[]{true, true},
                    false));

            addSeparator();
            add(cutButton);
            add(copyButton);
            add(pasteButton);
            add(undoButton);
            addSeparator();
            // The separator just added is the last component, which is how extraSeparator is
            // found.
            extraSeparator = (JComponent)getComponent(getComponentCount()-1);
            add(actions.makeToolbarButton(actions.revert, false, false));
            add(actions.makeToolbarButton(actions.size, false, false));
            setFontSize(12);
        }

        public void setEditingButtonsEnabled(boolean b){
            cutButton.setEnabled(b);
            copyButton.setEnabled(b);
            pasteButton.setEnabled(b);
            undoButton.setEnabled(b);
            addPageButton.setEnabled(b);
        }
    }

    /**
     * Double-clicking the eraser clears the selected image, and double-clicking the selection tool
     * selects all. A double-click on any tool button brings the inspector tab forward.
     */
    MouseListener toolbuttonMouseListener = new MouseListener (){
        public void mouseClicked(MouseEvent e){
            if (e.getClickCount()==2){
                Object source = e.getSource();
                if (source == eraserButton){
                    clearSelectedImage();
                } else if (source == selectionButton){
                    selectAll();
                }
                optionsTabs.setSelectedComponent(inspector);
            }
        }
        public void mousePressed(MouseEvent e){ }
        public void mouseReleased(MouseEvent e){ }
        public void mouseEntered(MouseEvent e){ }
        public void mouseExited(MouseEvent e){ }
    };

    /**
     * Created on first use by setCanvasFill and then reused, so it keeps its last color.
     */
    SimpleColorChooserPanel canvasFillChooser;

    /**
     * Two-column tool palette with the color wells and swatch menu below. The tools share one
     * button group, so only one is selected at a time, and the wells share another.
     */
    class VerticalToolbar extends Toolbar {
        ButtonGroup group = new ButtonGroup();
        public VerticalToolbar(){
            super(VERTICAL);
            setBackground(ImageBlender.LIGHT_BLUE);
            init();
        }

        public void init(){

            arrowButton = actions.makeToolbarButton(actions.arrowTool, true, true);
            selectionButton = actions.makeToolbarButton(actions.selectionTool, true, true);
            handButton = actions.makeToolbarButton(actions.handTool, true, true);
            magnifyButton = actions.makeToolbarButton(actions.magnifyTool, true, true);
            lineButton = actions.makeToolbarButton(actions.lineTool, true, true);
            brushButton = actions.makeToolbarButton(actions.brushTool, true, true);
            shapeButton = actions.makeToolbarButton(actions.shapesTool, true, true);
            gradientButton = actions.makeToolbarButton(actions.gradientTool, true, true);
            floodButton = actions.makeToolbarButton(actions.floodTool, true, true);
            cloneButton = actions.makeToolbarButton(actions.cloneTool, true, true);
            gooButton = actions.makeToolbarButton(actions.gooTool, true, true);
            blenderButton = actions.makeToolbarButton(actions.blenderTool, true, true);
            effectsButton = actions.makeToolbarButton(actions.effectsTool, true, true);
            eraserButton = actions.makeToolbarButton(actions.eraserTool, true, true);
            eyeDropperButton = actions.makeToolbarButton(actions.eyedropperTool, true, true);
            textButton = actions.makeToolbarButton(actions.textTool, true, false);
            importButton = actions.makeToolbarPopup(
                    actions.addImage,
                    new AbstractAction[]{
                            actions.addImageFile,
                            actions.addImageLibrary,
                            actions.addP4LImage
                    }, new boolean[]{true, true, true},
                    true);
            setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.anchor = GridBagConstraints.CENTER;
            c.fill = GridBagConstraints.BOTH;
            c.gridheight = 1;
            c.gridwidth = 1;
            c.gridx = 0;
            c.gridy = 0;
            c.insets = new Insets(0, 0, 0, 0);
            c.ipadx = 0;
            c.ipady = 0;
            c.weightx = 1;
            c.weighty = 1;
            add(arrowButton, c);
            c.gridx++;
            add(selectionButton, c);
            c.gridy++;
            c.gridx = 0;
            add(handButton, c);
            c.gridx++;
            add(magnifyButton, c);
            c.gridy++;
            c.gridx = 0;
            c.gridwidth = 2;
            add(new JSeparator(SwingUtilities.HORIZONTAL), c);

            c.gridwidth = 1;
            c.gridy++;
            c.gridx = 0;
            add(eraserButton, c);
            c.gridx++;
            add(brushButton, c);
            c.gridy++;
            c.gridx = 0;
            add(lineButton, c);
            c.gridx++;
            add(shapeButton, c);
            c.gridy++;
            c.gridx = 0;
            add(gradientButton, c);
            c.gridx++;
            add(floodButton, c);
            c.gridy++;
            c.gridx = 0;
            add(cloneButton, c);
            c.gridx++;
            add(blenderButton, c);
            c.gridy++;
            c.gridx = 0;
            add(gooButton, c);
            c.gridx++;
            add(effectsButton, c);

            c.gridy++;
            c.gridx = 0;
            c.gridwidth = 2;
            add(new JSeparator(SwingUtilities.HORIZONTAL), c);

            c.gridwidth = 1;
            c.gridy++;
            c.gridx = 0;
            add(textButton, c);
            c.gridx++;
            add(importButton, c);
            c.gridy++;
            c.gridx = 0;
            c.gridwidth = 2;
            add(new JSeparator(SwingUtilities.HORIZONTAL), c);
            c.gridy++;
            c.gridx = 0;
            // The observer is registered here. updateColorWells(-1) gives the wells their stored
            // paints before their action listeners are attached.
            PaintObservable.get(ImageBlenderFrame.this).addObserver(colorWellObserver);
            colorWell1 = new SelectablePaintWell(Color.black, true, 60, 15);
            colorWell2 = new SelectablePaintWell(Color.black, true, 60, 15);
            colorWell3 = new SelectablePaintWell(Color.black, true, 60, 15);
            colorWell4 = new SelectablePaintWell(Color.black, true, 60, 15);
            colorWell5 = new SelectablePaintWell(Color.black, true, 60, 15);
            colorWell6 = new SelectablePaintWell(Color.black, true, 60, 15);
            updateColorWells(-1);
            colorWell1.addActionListener(colorWellActionListener);
            colorWell2.addActionListener(colorWellActionListener);
            colorWell3.addActionListener(colorWellActionListener);
            colorWell4.addActionListener(colorWellActionListener);
            colorWell5.addActionListener(colorWellActionListener);
            colorWell6.addActionListener(colorWellActionListener);

            ButtonGroup nb = new ButtonGroup();
            nb.add(colorWell1.getButton());
            nb.add(colorWell2.getButton());
            nb.add(colorWell3.getButton());
            nb.add(colorWell4.getButton());
            nb.add(colorWell5.getButton());
            nb.add(colorWell6.getButton());

            JPanel cpanel = new JPanel(new GridLayout(0, 1));
            cpanel.add(colorWell1);
            cpanel.add(colorWell2);
            cpanel.add(colorWell3);
            cpanel.add(colorWell4);
            cpanel.add(colorWell5);
            cpanel.add(colorWell6);
            MiscAWT.tintPanel(cpanel, ImageBlender.LIGHT_BLUE);
            c.fill = GridBagConstraints.NONE;
            add(cpanel, c);
            c.gridy++;

            // The popup lists the swatch sets, the two complementary modes, and palette load and
            // save.
            ToolbarWidget colorButton = actions.makeToolbarWidgetPopup(actions.changeColorSwatches, new AbstractAction[] {
                    actions.changeColorSwatchesPrimary,
                    actions.changeColorSwatchesAutumn,
                    actions.changeColorSwatchesPastels,
                    actions.changeColorSwatchesGrass,
                    actions.changeColorSwatchesDirt,
                    actions.changeColorSwatchesWater,
                    actions.changeColorSwatchesFire,
                    actions.changeColorSwatchesComplementaryCurrent,
                    actions.changeColorSwatchesComplementaryImage,
                    actions.changeColorLoadSwatches,
                    actions.changeColorSaveSwatches,
            }, new boolean[]{
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
            });
            colorButton.setText(null);
            c.gridwidth = 1;
            c.anchor = GridBagConstraints.WEST;
            // The eyedropper sits at the bottom beside the swatch menu, yet it still belongs to
            // the tool group.
            add(ImageBlenderFrame.this.eyeDropperButton, c);
            c.gridx++;
            c.anchor = GridBagConstraints.NORTHEAST;
            add(colorButton, c);

            // Starts with the arrow tool and the first well selected.
            arrowButton.setSelected(true);
            colorWell1.doClick();
            group.add(arrowButton);
            group.add(selectionButton);
            group.add(handButton);
            group.add(magnifyButton);
            group.add(lineButton);
            group.add(brushButton);
            group.add(shapeButton);
            group.add(gradientButton);
            group.add(floodButton);
            group.add(cloneButton);
            group.add(gooButton);
            group.add(blenderButton);
            group.add(effectsButton);
            group.add(eraserButton);
            group.add(eyeDropperButton);

            arrowButton.addMouseListener(toolbuttonMouseListener);
            selectionButton.addMouseListener(toolbuttonMouseListener);
            handButton.addMouseListener(toolbuttonMouseListener);
            magnifyButton.addMouseListener(toolbuttonMouseListener);
            lineButton.addMouseListener(toolbuttonMouseListener);
            brushButton.addMouseListener(toolbuttonMouseListener);
            shapeButton.addMouseListener(toolbuttonMouseListener);
            gradientButton.addMouseListener(toolbuttonMouseListener);
            floodButton.addMouseListener(toolbuttonMouseListener);
            cloneButton.addMouseListener(toolbuttonMouseListener);
            gooButton.addMouseListener(toolbuttonMouseListener);
            blenderButton.addMouseListener(toolbuttonMouseListener);
            effectsButton.addMouseListener(toolbuttonMouseListener);
            eraserButton.addMouseListener(toolbuttonMouseListener);
            eyeDropperButton.addMouseListener(toolbuttonMouseListener);

            // Double-click suppression is turned off on each tool button.
            arrowButton.setSuppressDoubleClickEvents(false);
            selectionButton.setSuppressDoubleClickEvents(false);
            handButton.setSuppressDoubleClickEvents(false);
            magnifyButton.setSuppressDoubleClickEvents(false);
            eraserButton.setSuppressDoubleClickEvents(false);
            brushButton.setSuppressDoubleClickEvents(false);
            lineButton.setSuppressDoubleClickEvents(false);
            shapeButton.setSuppressDoubleClickEvents(false);
            gradientButton.setSuppressDoubleClickEvents(false);
            floodButton.setSuppressDoubleClickEvents(false);
            cloneButton.setSuppressDoubleClickEvents(false);
            blenderButton.setSuppressDoubleClickEvents(false);
            gooButton.setSuppressDoubleClickEvents(false);
            effectsButton.setSuppressDoubleClickEvents(false);
            eyeDropperButton.setSuppressDoubleClickEvents(false);
            setFontSize(12);
        }

        /**Updates the buttons enabled state. Without a document none of the tools
         * are enabled; the editing tools also need a visible image on the current canvas.
         */
        public void updateEnabledState(){
            if (getDocumentEditor() == null){
                setEnabled(false);
            } else {
                setEnabled(true);
                Object obj = null;
                SelectionModel sm = getSelectionModel();
                if (sm != null){
                    obj = sm.getLeadingSelection();
                }
                boolean imageSelected;
                // Painting tools require a visible image lead on the current canvas; selecting a
                // hidden layer or a text box disables them.
                if (obj instanceof VisualImage && ((VisualMember)obj).isVisible()){
                    imageSelected = true;
                } else {
                    imageSelected = false;
                }
                if (imageSelected){
                    imageSelected = ((VisualMember)obj).getCanvas() == getCanvas();
                }
                setEditingButtonsEnabled(imageSelected);
            }
        }

        /**
         * Disabling while a painting mode is active falls back to the arrow and the default mode.
         * The default, move, zoom and eyedropper modes are kept, since their tools are not
         * disabled here.
         */
        public void setEditingButtonsEnabled(boolean b){
            if (!b){
                ScrollablePreview.WorkspaceMode m = getVisualCanvasPanel().getMode();
                if (m != VisualCanvasPanel.DEFAULT_MODE
                        && m != VisualCanvasPanel.MOVE_MODE
                        && m != VisualCanvasPanel.ZOOM_IN_MODE
                        && m != ImageBlenderPreview.EYEDROPPER_MODE){
                    arrowButton.setSelected(true);
                    getVisualCanvasPanel().setMode(VisualCanvasPanel.DEFAULT_MODE);
                }
            }
            selectionButton.setEnabled(b);
            lineButton.setEnabled(b);
            brushButton.setEnabled(b);
            shapeButton.setEnabled(b);
            floodButton.setEnabled(b);
            gooButton.setEnabled(b);
            blenderButton.setEnabled(b);
            eraserButton.setEnabled(b);
            effectsButton.setEnabled(b);
            cloneButton.setEnabled(b);
            gradientButton.setEnabled(b);
        }

        /**
         * The wells and the eyedropper follow the enabled state of the whole toolbar.
         */
        public void setEnabled(boolean b){
            super.setEnabled(b);
            colorWell1.setEnabled(b);
            colorWell2.setEnabled(b);
            colorWell3.setEnabled(b);
            colorWell4.setEnabled(b);
            colorWell5.setEnabled(b);
            colorWell6.setEnabled(b);
            eyeDropperButton.setEnabled(b);
        }
    }

    /**
     * Replaces the leading image's pixels with a blank image of the same size, as one action. The
     * blank buffer is returned to the image pool in finally, and a no-change result is ignored.
     */
    private void clearSelectedImage(){
        Object obj = getSelectionModel().getLeadingSelection();
        if (obj == null){
            return;
        }
        if (!(obj instanceof VisualImage)){
            return;
        }
        VisualImage vi = (VisualImage)obj;
        DocumentEditor docEditor = getDocumentEditor();
        Dimension d = vi.getImageSize();
        BufferedImage emptyImage = ImageUtilities.checkoutImage(d.width, d.height, 2, true);
        try {
            ReplaceImageAction action = new ReplaceImageAction(docEditor.getActionManager().newActionContext(), vi, emptyImage);
            docEditor.getActionManager().perform(action);
        } catch (LockedException e){
            e.printStackTrace();
        } catch (NoChangeException e){
        } finally {
            ImageUtilities.checkinImage(emptyImage);
            emptyImage = null;
        }
    }
    /**
     * Fills the six wells. -1 loads the stored paints with swatch set 0 as fallback; 97 uses
     * complements of the current paint; 98 uses complements of a 100x75 thumbnail of the current
     * canvas; any other value selects a swatch set by number. A null entry leaves its well
     * unchanged, each applied paint is stored, and the first well ends up selected.
     */
    public void updateColorWells(int mode){
        PaintWell[] colorWells = new PaintWell[]{
                colorWell1,
                colorWell2,
                colorWell3,
                colorWell4,
                colorWell5,
                colorWell6
        };
        Paint[] c = null;
        if (mode == -1){
            Paint[] defaults = ColorSwatches.getColors(0);
            c = new Paint[colorWells.length];
            for (int i=0; i<colorWells.length; i++){
                c[i] = PreferenceManager.roaming.getPaint(ColorSwatches.PREF_KEY+"."+i, defaults[i]);
            }
        } else if (mode == 97){
            // Complements of the current color.
            c = ComplementaryColors.get(PaintObservable.get(this).getPaint());
        } else if (mode == 98){
            // Complements of the current image.
             VisualCanvas canvas = getCanvas();
             BufferedImage t = canvas.getThumbnail(null, new Dimension(100, 75), false);
             c = ComplementaryColors.get(t);
             // The thumbnail is checked back into the image pool once its colors have been read.
             ImageUtilities.checkinImage(t);
        } else {
            c = ColorSwatches.getColors(mode);
        }
        for (int i=0; i<colorWells.length; i++){
            if (c[i] != null){
                colorWells[i].setPaint(c[i]);
                PreferenceManager.roaming.setPaint(ColorSwatches.PREF_KEY+"."+i, c[i]);
            }
        }
        colorWell1.setSelected(true);
    }

    /**
     * Returns null until the vertical toolbar has created the wells.
     */
    public Color[] getColors(){
        if (colorWell1 == null){
            return (null);
        }
        return (new Color[]{
                colorWell1.getColor(),
                colorWell2.getColor(),
                colorWell3.getColor(),
                colorWell4.getColor(),
                colorWell5.getColor(),
                colorWell6.getColor()
        });
    }

    /**
     * Opens the color chooser, seeded with the canvas fill or with white for a non-Color paint,
     * and on OK sets the fill. When the fill is off, turning it on and setting the color are
     * combined into one CombinedAction. The selection is kept, failures are ignored, and nothing
     * happens without a selected editor.
     */
    public void setCanvasFill(){
        VisualCanvas canvas = getCanvas();
        ActionManager actionManager = null;
        SelectionModel selectionModel = null;
        DocumentEditor docEditor = null;
        DocumentManager documentManager = getDocumentManager();
        if (documentManager.getSelectedDocumentEditorIndex() != -1){
            docEditor = documentManager.getSelectedDocumentEditor();
            selectionModel = docEditor.getSelectionModel();
            actionManager = docEditor.getActionManager();
            DocumentNode[] selection = new DocumentNode[]{canvas};
            Paint cp = canvas.getFill();
                Color c = Color.white;
                if (cp instanceof Color){
                    c = (Color)cp;
                }
                if (canvasFillChooser == null){
                    canvasFillChooser = new SimpleColorChooserPanel(c);
                }
                canvasFillChooser.setColor(c);
                // Failures while loading the chooser are ignored.
                try { canvasFillChooser.load(); } catch (Exception e){ }
                int i = canvasFillChooser.showDialog(ImageBlenderFrame.this, Strings.Get("ImageBlenderFrame.CanvasBackgroundColor"), true, false);
                if (i != 1){ // Only when they click OK do we change the attributes!
                    return;
                }
                Paint p = canvasFillChooser.getSavedColor();

            try {
                com.t4l.action.Action action = new SetFillAction(docEditor.getActionManager().newActionContext(), selection, p, null);
                if (!canvas.isFillActive()){
                    SetFillAction action2 = new SetFillAction(docEditor.getActionManager().newActionContext(), selection, 4, true);
                    action = new CombinedAction(docEditor.getActionManager().newActionContext(), action2, action);
                }
                action.setSelectionAfterAction(selectionModel.getSelection());
                actionManager.perform(action);
            } catch (Exception e2){
            }
        }
    }

    /**
     * Turns the canvas fill on or off as one action, keeping the selection; a locked document
     * ignores it.
     */
    public void setCanvasFillActive(boolean b){
        VisualCanvas canvas = getCanvas();
        ActionManager actionManager = null;
        SelectionModel selectionModel = null;
        DocumentEditor docEditor = null;
        DocumentManager documentManager = getDocumentManager();
        if (documentManager.getSelectedDocumentEditorIndex() != -1){
            docEditor = documentManager.getSelectedDocumentEditor();
            selectionModel = docEditor.getSelectionModel();
            actionManager = docEditor.getActionManager();
            DocumentNode[] selection = new DocumentNode[]{canvas};
            try {
                SetFillAction action = new SetFillAction(docEditor.getActionManager().newActionContext(), selection, 4, b);
                action.setSelectionAfterAction(selectionModel.getSelection());
                actionManager.perform(action);
            } catch (LockedException e){
            }
        }
    }

    /**
     * Maps three corners of the canvas bounds to their new places to build an affine transform,
     * which is applied to all top-level layers. For rotations of non-square pages it also resizes
     * the canvas to the swapped size. Everything goes into one combined action that keeps the
     * selection.
     */
    private void transformCanvas(int type){
        VisualCanvas canvas = getCanvas();
        ActionManager actionManager = null;
        SelectionModel selectionModel = null;
        DocumentEditor docEditor = null;
        DocumentManager documentManager = getDocumentManager();
        if (documentManager.getSelectedDocumentEditorIndex() != -1){
            docEditor = documentManager.getSelectedDocumentEditor();
            selectionModel = docEditor.getSelectionModel();
            actionManager = docEditor.getActionManager();
            DocumentNode[] selection = selectionModel.getSelection();
            Rectangle2D r = canvas.getBounds();
            Point2D oldP1 = new Point2D.Double(r.getX(), r.getY()); // Top left
            Point2D oldP2 = new Point2D.Double(r.getX()+r.getWidth(), r.getY()); // Top right
            Point2D oldP3 = new Point2D.Double(r.getX(), r.getY()+r.getHeight()); // Bottom left
            Point2D newP1, newP2, newP3;
            // Clockwise on a 400x300 page: top-left (0,0) goes to (300,0), top-right (400,0) to
            // (300,400), and bottom-left (0,300) to (0,0), giving a 300x400 page.
            if (type == TRANSFORM_ROTATE_CLOCKWISE){
                newP1 = new Point2D.Double(r.getHeight(), 0); // Top right
                newP2 = new Point2D.Double(r.getHeight(), r.getWidth()); // Bottom right
                newP3 = new Point2D.Double(0, 0); // Top left

            } else if (type == TRANSFORM_ROTATE_COUNTER_CLOCKWISE){
                newP1 = new Point2D.Double(0, r.getWidth()); // Bottom left
                newP2 = new Point2D.Double(0, 0); // Top left
                newP3 = new Point2D.Double(r.getHeight(), r.getWidth()); // Bottom right
            } else if (type == TRANSFORM_FLIP_HORIZONTAL){
                // A horizontal flip of a 400-wide page sends x to 400 minus x and leaves y
                // unchanged.
                newP1 = new Point2D.Double(r.getWidth(), 0); // Top right
                newP2 = new Point2D.Double(0, 0); // Top left
                newP3 = new Point2D.Double(r.getWidth(), r.getHeight()); // Bottom right
            } else if (type == TRANSFORM_FLIP_VERTICAL){
                newP1 = new Point2D.Double(0, r.getHeight()); // Bottom left
                newP2 = new Point2D.Double(r.getWidth(), r.getHeight()); // Bottom right
                newP3 = new Point2D.Double(0, 0); // Top left
            } else {
                throw (new IllegalArgumentException("Unrecognized transform type: "+type+".  Use one of the constants in PxMainImageEditor."));
            }
            AffineTransform t = AffineTransformUtils.createTransform(oldP1, oldP2, oldP3, newP1, newP2, newP3);
            DocumentNode[] obj = canvas.getChildArray();
            try {
                Vector actions = new Vector();
                // A page with no layers gets no transform action.
                if (obj.length > 0){
                    actions.add(new SetTransformAction(docEditor, obj, t, false, null, null));
                }
                if (type == ImageBlenderFrame.TRANSFORM_ROTATE_CLOCKWISE || type == ImageBlenderFrame.TRANSFORM_ROTATE_COUNTER_CLOCKWISE){
                    MeasuredDimension2D d = new MeasuredDimension2D(r.getHeight(), r.getWidth(), UnitConversion.Unit.PIXELS);
                    // Square pages keep their size, so a 500x500 page rotates without a resize.
                    if (d.getWidth() != d.getHeight()){
                        actions.add(new ResizeCanvasAction(docEditor.getActionManager().newActionContext(), canvas, d, ResizeCanvasAction.TYPE_ANCHOR, null));
                    }
                }
                // The transform and the resize go into one combined action.
                CombinedAction action = new CombinedAction(docEditor.getActionManager().newActionContext(), actions);
                action.setSelectionAfterAction(selection);
                action.setSelectionBeforeAction(selection);
                actionManager.perform(action);
            } catch (LockedException e){
e.printStackTrace();
            }
        }
    }


    public DefaultTreeModel getTreeModel(){
        return (null);
    }

    public boolean getMediaLibraryDefaultState(String key){
        return (true);
    }

    public String[] getMediaLibraryKeys(){
return null;
	}

}
