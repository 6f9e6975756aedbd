/*
 * Shows the canvas of each open document as a thumbnail grid whose order is the slide order, and
 * builds every slide-show output from that list. SlideSet turns the document manager into a list
 * model. A custom VisualList and renderer draw each canvas through a cached resource object, and a
 * ListAnimator turns drags into document-manager reorders or file opens. Previews live in two
 * WeakHashMaps guarded by cacheLock and keyed by canvas. An entry is dropped when its canvas is
 * modified after the entry was made, and previews are rebuilt when theme-related settings change.
 * Screen, movie, web and WebBlender outputs all start from getSlideList, which wraps the canvases
 * in theme slides when a theme is set.
 */
package com.t4l.slideshow;

import com.obberex.swing.io.IOLocation;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.animation.export.AnimationExportDialog;
import com.t4l.animation.export.SimpleAnimationExportDialog;
import com.t4l.awt.MiscAWT;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.MutableDocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.doc.swing.MDIApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.export.HTMLSavePane;
import com.t4l.export.SitePublisher;
import com.t4l.html.HTMLUtils;
import com.t4l.i18n.LocalizedSlider;
import com.t4l.ib.ImageBlender;
import com.t4l.ib.pixie.editors.PxMainImageEditor;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.NaturalFileComparator;
import com.t4l.net.URLResource;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.LibraryViewPreference;
import com.t4l.qt.QTMiddleMan;
import com.t4l.swing.ListAnimator;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.ResourceLabelListCellRenderer;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.ToolbarButton;
import com.t4l.swing.library.ResourceObject;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.swing.VisualList;
import com.t4l.window.WindowManager;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLZipWriter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Main-panel component for the host frame. Its list animator is enabled only while the frame is in
 * APPLICATION_FRAME_SLIDE_MODE. Selection, opening and closing are routed back to the host's
 * document manager rather than kept here.
 */
public class SlideSorter extends ApplicationFrame.MainPanelComponent {
    /**
     * Roaming boolean preference, defaulting to true. It is read both by the list's paint method
     * and by the animator's shouldAnimate, so turning it off switches both to plain, unanimated
     * drawing.
     */
    public static final String ANIMATE_SLIDES_PREFERENCE = "SlideSorter.AnimateSlides";

    protected static final String THUMBNAIL_SIZE_PREFERENCE = "SlideSorter.CanvasThumbnailSize";
    /**
     * Thumbnail width in pixels. The slider's range runs from MIN to MAX. DEFAULT is used when no
     * width has been stored, and half of it sizes the renderer before the slider applies its
     * value.
     */
    protected static final int DEFAULT_THUMBNAIL_SIZE = 256, MIN_THUMBNAIL_SIZE = 64, MAX_THUMBNAIL_SIZE = 512;
    /**
     * On Linux the list is drawn on plain white; elsewhere it uses the look-and-feel panel colour.
     * The slider strip below always uses the light blue from ImageBlender.
     */
    private static final Color mainBackground = OSTricks.usingLinux?Color.white:UIManager.getColor("Panel.background"), lowerBackground = ImageBlender.LIGHT_BLUE;

    /* VisualList that routes slide sorter gestures (enter, double-click, delete, popup) to the host. */
    private final class SlideSorterVisualList extends VisualList {
        /**
         * Swing's built-in drag gesture is switched off on this list. The Enter key opens the
         * selected slide in the editor view, the same as a double-click does.
         */
        private SlideSorterVisualList(javax.swing.ListModel model, SelectionModel m) {
            super(model, m);
            this.setDragEnabled(false);
            this.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent keyEvent) {
                    if(keyEvent.getKeyCode() == KeyEvent.VK_ENTER) {
                        // getSelectedValue may be null when nothing is selected;
                        // switchViewToCanvas ignores anything that is not a VisualCanvas, so that
                        // case does nothing.
                        switchViewToCanvas(SlideSorter.this.list.getSelectedValue());
                    }
                }
            });
        }

        /**
         * Rename requests coming from the list are ignored, so slides cannot be renamed from the
         * sorter.
         */
        public void setName(String newName, int index) { }

        /**
         * Builds the popup from the slide editing panel's own context menu for the clicked
         * element, which must be a DocumentNode or the cast fails. The return value tells the
         * caller whether a menu was actually shown; an empty menu returns false.
         */
        public boolean showPopup(MouseEvent e, int index) {
            EditingPanel slideEditingPanel = host.getSlideEditingPanel();
            Object target = SlideSorter.this.list.getModel().getElementAt(index);
            JPopupMenu popup = new JPopupMenu();
            slideEditingPanel.updateContextMenu(popup, (DocumentNode)target, e.getPoint());
            if(popup.getComponentCount() > 0) {
                popup.show(SlideSorter.this.list, e.getX(), e.getY());
                return true;
            }
            return false;
        }

        protected void handleDoubleClick(MouseEvent e, int i) {
            switchViewToCanvas(SlideSorter.this.list.getModel().getElementAt(i));
            e.consume();
        }

        /**
         * The indices passed in are not used; the current list selection is closed instead, which
         * is the same set when the delete comes from the selection.
         */
        public void delete(int[] indices) {
            doCloseSelectedPictures();
        }

        public void drop(Object[] draggedObjects, int insertionIndex) {
            System.out.println("dropped in slidesorter: "+draggedObjects+" "+insertionIndex);
        }

        /**
         * When slide animation is on, cells are drawn only for a Graphics that carries the
         * ListAnimator hint set to TRUE, so ordinary Swing repaints draw nothing and the
         * animator's painting is what shows. With the preference off, every paint goes straight to
         * VisualList.
         */
        public void paint(Graphics g) {
            final boolean useAnimator = PreferenceManager.roaming.getBoolean(SlideSorter.ANIMATE_SLIDES_PREFERENCE, true);
            final Boolean fromListAnimator = (Boolean)(((Graphics2D)g).getRenderingHint(ListAnimator.FROM_LIST_ANIMATOR));
            if(!useAnimator || Boolean.TRUE.equals(fromListAnimator)) {
                super.paint(g);
            }
        }
    }

    /**
     * Handles drags that come from outside the list. isDragOk accepts everything, so every drag is
     * accepted as move or copy while the animator tracks the pointer to show where the items would
     * be inserted.
     */
    private final class ExternalDropListener implements DropTargetListener {
        boolean isDragOk(DropTargetDragEvent e) {
            return true;
        }

        public void dragEnter(DropTargetDragEvent e) {
            if(!isDragOk(e)) {
                e.rejectDrag();
                return;
            }
            SlideSorter.this.animator.startDragOver(e.getLocation());
            e.acceptDrag(DnDConstants.ACTION_MOVE | DnDConstants.ACTION_COPY);
        }
        public void dragOver(DropTargetDragEvent e) {
            if(!isDragOk(e)) {
                e.rejectDrag();
                return;
            }
            SlideSorter.this.animator.setDragOverInsertionLocation(e.getLocation());
            e.acceptDrag(DnDConstants.ACTION_MOVE | DnDConstants.ACTION_COPY);
        }
        public void dropActionChanged(DropTargetDragEvent e) {
            if(!isDragOk(e)) {
                e.rejectDrag();
                return;
            }
            e.acceptDrag(DnDConstants.ACTION_MOVE | DnDConstants.ACTION_COPY);
        }
        public void dragExit(DropTargetEvent e) {
            // Leaving the list clears the animator's insertion feedback without dropping anything.
            SlideSorter.this.animator.cancelDragOver();
        }
        /**
         * Rejects a drop that offers no flavors. Any rejection before the data is read also
         * cancels the animator's hover state, so no insertion gap is left on screen.
         */
        public void drop(DropTargetDropEvent e) {
            DataFlavor[] flavors = e.getCurrentDataFlavors();
            if(flavors == null || flavors.length == 0) {
                e.rejectDrop();
                SlideSorter.this.animator.cancelDragOver();
                return;
            }
            DataFlavor chosen = null;
            // For a drop from inside this JVM the first flavor the event reports as supported is
            // used; for a drop from another application the first offered flavor is taken without
            // checking it.
            if (e.isLocalTransfer()) {
                for(int i = 0; i< flavors.length; i++) {
                    if (e.isDataFlavorSupported(flavors[i])) {
                        chosen = flavors[i];
                        break;
                    }
                }
            } else {     // it's from another application
                chosen = flavors[0];
            }
            if (chosen == null) {
                e.rejectDrop();
                SlideSorter.this.animator.cancelDragOver();
                return;
            }
            // A drop whose source allows neither move nor copy is refused. This path returns
            // without cancelling the animator's drag-over state.
            int sa = e.getSourceActions();
            if((sa & (DnDConstants.ACTION_MOVE | DnDConstants.ACTION_COPY)) == 0) { e.rejectDrop(); return; }
            Object data = null;
            try {
                // The drop must be accepted before getTransferable can be read. A null result is
                // turned into an exception so that it shares the catch path, which marks the drop
                // failed and cancels the hover state.
                e.acceptDrop(DnDConstants.ACTION_MOVE | DnDConstants.ACTION_COPY);
                Transferable t = e.getTransferable();
                data = t.getTransferData(chosen);
                if (data == null) {
                    throw new NullPointerException();
                }
            } catch(Throwable t) {
                t.printStackTrace();
                e.dropComplete(false);
                SlideSorter.this.animator.cancelDragOver();
                return;
            }
            // The animator receives the location and transferable before the data is decoded
            // below. Any drop that reaches this point has therefore already been handed to the
            // animator, even if it is then rejected.
            SlideSorter.this.animator.endDragOver(e.getLocation(), e.getTransferable());

            // String data needs no further decoding here and falls through to a successful
            // dropComplete.
            if(data instanceof String) {
                String s = (String)data;
            } else if(data instanceof java.io.InputStream) {
                // The charset comes from the flavor's MIME parameters. When it is absent, the
                // two-argument InputStreamReader constructor throws on the null name, which lands
                // in the same fallback to the platform default charset as an unknown name does.
                String charset = chosen.getParameter("charset");
                if(charset != null) charset = charset.trim();
                InputStream input = (InputStream)data;
                InputStreamReader isr = null;
                try {
                    isr = new InputStreamReader(input, charset);
                } catch(Exception uee) { // a missing or unsupported encoding
                    isr = new InputStreamReader(input);
                }
                StringBuffer text = new StringBuffer();
                int in = -1;
                try {
                    // Reads one character at a time until end of stream and skips NUL characters.
                    // Text sent as UTF-16 that is read with a one-byte charset arrives padded with
                    // NULs, and those are dropped here.
                    while( (in=isr.read()) >= 0 ) {
                        if(in != 0) text.append((char)in);
                    }
                } catch (IOException ioe) {
                    // A read failure marks the drop failed and shows an error dialog that carries
                    // the exception message.
                    System.err.println("cannot read" + ioe);
                    e.dropComplete(false);
                    String message = "Bad drop\n" + ioe.getMessage();
                    JOptionPane.showMessageDialog(SlideSorter.this, message, "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
            } else {
                // Data that is neither a String nor an InputStream is reported as a failed drop.
                System.out.println("drop: rejecting");
                e.dropComplete(false);
                return;
            }
            e.dropComplete(true);
        }
    }

    /**
     * Applies the slider value as the thumbnail width, resizes the list cells to match and stores
     * the width in the roaming preferences.
     */
    private final class SliderListener implements ChangeListener {
        private final JSlider iconSizeSlider;
        /**
         * Starts at -1, which the slider range of 64 to 512 can never produce, so the first change
         * event always applies its value. Later events are skipped when the value has not actually
         * moved.
         */
        private int lastSliderValue = -1;
        private SliderListener(JSlider iconSizeSlider) { this.iconSizeSlider = iconSizeSlider; }

        public void stateChanged(ChangeEvent e) {
            int sliderValue = iconSizeSlider.getValue();
            if (sliderValue == lastSliderValue) return;

            lastSliderValue = sliderValue;

            int iconWidth = sliderValue;
            // Height uses a 4:3 image area plus 20 pixels for the label. For example, a width of
            // 256 gives 256*3/4 + 20 = 212, and the minimum of 64 gives 68.
            int iconHeight = iconWidth * 3 / 4 + 20;

            renderer.setRenderingSize(new Dimension(iconWidth, iconHeight));
            // Fast preview hints are used while resizing, because the list redraws every cell at
            // the new size.
            renderer.setRenderingHints(ImageUtilities.previewHints);

            // Fixed cell sizes let the JList lay out its horizontal-wrap grid without asking the
            // renderer for each cell's size.
            list.invalidate();
            list.setFixedCellWidth(iconWidth);
            list.setFixedCellHeight(iconHeight);

            PreferenceManager.roaming.setInt(THUMBNAIL_SIZE_PREFERENCE, iconWidth);
        }
    }

    /**
     * Exposes the canvases of the document manager's open documents as a list model.
     */
    public class SlideSet {
        /**
         * Usually the host's document manager. Both getCanvasAt and getSize treat null as an empty
         * set.
         */
        DocumentManager openDocuments;
        ListModel model = new ListModel();

        /**
         * Any change event from the document manager starts a thumbnail pass off the
         * event-dispatch thread, so a large set of documents does not block the UI while the pass
         * loops.
         */
        private final ChangeListener updateThumbnailsListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                MiscAWT.runOffEventDispatchThread(false,
                    new Runnable() { public void run() { updateThumbnails(); } });
            }
        };

        /**
         * Runs one thumbnail pass immediately so previews exist for documents that were already
         * open. The list data listener then rebroadcasts each manager insert, remove or change
         * with this model as the source and the same index range, so the JList follows the manager
         * without a copy of its own.
         */
        public SlideSet(MutableDocumentManager openDocuments) {
            this.openDocuments = openDocuments;
            openDocuments.addChangeListener(updateThumbnailsListener);
            updateThumbnails();
            openDocuments.addListDataListener(new ListDataListener() {
                public void contentsChanged(ListDataEvent e) { model.fireContentsChanged(model, e.getIndex0(), e.getIndex1()); }
                public void intervalAdded(ListDataEvent e) { model.fireIntervalAdded(model, e.getIndex0(), e.getIndex1()); }
                public void intervalRemoved(ListDataEvent e) { model.fireIntervalRemoved(model, e.getIndex0(), e.getIndex1()); }
            });
        }

        /**
         * Index i maps directly to document editor i, so list order is the manager's order. The
         * editor must be a FileDocumentEditor or the cast throws ClassCastException.
         */
        public VisualCanvas getCanvasAt(int index) {
            if (openDocuments == null)
                return null;
            FileDocumentEditor editor = (FileDocumentEditor)openDocuments.getDocumentEditor(index);
            return editor.getVisualCanvasPanel().getCanvas();
        }

        public class ListModel extends AbstractListModel {
            public Object getElementAt(int index) {
                // -1, the JList value for no selection, maps to null instead of reaching the
                // document manager.
                if (index == -1) return null;
                return getCanvasAt(index);
            }
            /**
             * These are re-declared in this package so that SlideSet, which is not a subclass, can
             * call the protected fire methods of AbstractListModel.
             */
            protected void fireContentsChanged(Object source, int index0, int index1) {
                super.fireContentsChanged(source, index0, index1);
            }
            protected void fireIntervalAdded(Object source, int index0, int index1) {
                super.fireIntervalAdded(source, index0, index1);
            }
            protected void fireIntervalRemoved(Object source, int index0, int index1) {
                super.fireIntervalRemoved(source, index0, index1);
            }

            /**
             * The size follows the manager's editor count on every call, so it is only ever as
             * current as the events forwarded above.
             */
            public int getSize() { return openDocuments==null?0:openDocuments.getDocumentEditorCount(); }
        }

        public ListModel getListModel() {
            return model;
        }

        /**
         * For each canvas, runs a task on the event-dispatch thread that fetches or creates its
         * cached resource object and requests the label's preview. The page type passed is null,
         * so any page type already set by the renderer is kept.
         */
        private void updateThumbnails() {
            for(int i=0; i< openDocuments.getDocumentEditorCount(); i++) {
                final VisualCanvas c = getCanvasAt(i);
                if(c != null) {
                    MiscAWT.runInEventDispatchThread(true, new Runnable() { public void run() {
                        ResourceObject resource = getResourceObjectFor(c, null);
                        if (resource != null)
                            resource.getResourceLabel().getPreview();
                    } });
                }
            }
        }
    }

    static class SlideSelectionModel extends SimpleSelectionModel {
    }
    public SelectionModel getSelectionModel() { return selectionModel; }
    /**
     * One selection model is registered with the host's selection delegate in the constructor and
     * also drives the list, so both see the same selection.
     */
    private final SelectionModel selectionModel = new SlideSelectionModel();

    protected MDIApplicationFrame host;
    protected MutableDocumentManager documentManager;
    VisualList list;
    ResourceLabelListCellRenderer renderer;

    /**
     * A single settings object is shared by every output path and by the preview cache, which
     * compares its current theme by identity.
     */
    VisualCanvasSlideShowSettings slideShowSettings = new VisualCanvasSlideShowSettings("SlideShowSettings.");
    /**
     * Only changes to the theme, output format or title-page option affect how a slide is drawn,
     * so only those three properties rebuild the cached previews and repaint the list. The null
     * check covers events that arrive before buildListPanel has created the list.
     */
    PropertyChangeListener settingsListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            boolean needRepaint = false;
            if("CURRENT_THEME".equals(evt.getPropertyName())) needRepaint = true;
            if("OUTPUT_FORMAT".equals(evt.getPropertyName())) needRepaint = true;
            if("HTML_INCLUDE_TITLE_PAGE".equals(evt.getPropertyName())) needRepaint = true;

            if(list != null && needRepaint) {
                refreshCachedCanvases();
                list.repaint();
            }
        }
    };
    /**
     * Preview holder for one canvas in the sorter. It caches a themed image, or a plain thumbnail,
     * together with the time it was made and the theme and page type it was made with, and
     * rebuilds it when any of these falls out of date.
     */
    class SlideSorterCanvasResourceObject extends CanvasResourceObject {
        /**
         * The canvas is held weakly because this object is stored as a value in WeakHashMaps keyed
         * by the same canvas. A strong reference from the value would keep the key reachable, so
         * the map entry could never be dropped.
         */
        final Reference canvasRef;

        BufferedImage cachedPreview;
        File cachedPreviewFile;
        /**
         * -1 means no preview has been made yet. Any thumbnail time the canvas reports is later
         * than that.
         */
        long cachedTime = -1;
        SlideShowTheme currentTheme;
        /**
         * pageType is the value last requested by the renderer (1 middle, 2 first, 3 last);
         * pageTypeOfPreview is the value the current image was built with.
         */
        int pageType = 1;
        int pageTypeOfPreview = 1;

        public SlideSorterCanvasResourceObject(VisualCanvas c) {
            super(null);
            canvasRef = new WeakReference(c);
        }
        public String toString() {
            return "SlideSorterCanvasResourceObject: "+canvasRef.get();
        }
        public VisualCanvas getCanvas() { return (VisualCanvas)canvasRef.get(); }

        protected synchronized void setPageType(int newType) {
            if(newType != pageType) {
                pageType = newType;
            }
        }

        /**
         * Hands any remaining cached image back through ImageUtilities.checkinImage when the
         * object is collected.
         */
        protected void finalize() {
            checkinPreview();
        }

        /**
         * Returns false without work when the full freshness test passes. The new image is built
         * outside the lock, which can be slow, and only the swap is synchronized, so readers never
         * see a half-built preview.
         */
        public boolean updatePreview() {
            if(isPreviewUpToDate()) return false;

            BufferedImage preview = createPreview();
            synchronized (this) {
                // The old image is checked in before the reference is replaced, so it is returned
                // exactly once; afterwards cachedPreview can only point at the new image.
                checkinPreview();
                cachedPreview = preview;
                cachedTime = System.currentTimeMillis();
            }

            return true;
        }

        public synchronized void checkinPreview() {
            if(cachedPreview != null) ImageUtilities.checkinImage(cachedPreview);
            cachedPreview = null;
        }

        /**
         * Uses the looser freshness test: a preview whose page type no longer matches is still
         * returned. This can be null if building the preview failed.
         */
        protected BufferedImage getPreview() {
            if(!isPreviewAcceptablyUpToDate()) updatePreview();
            return cachedPreview;
        }

        /**
         * With a theme set, the canvas is rendered through the theme's getImageWithTheme, and a
         * failure is logged and yields null. Without a theme, it uses the canvas's own thumbnail
         * at the list's current fixed cell size, for example 256 by 212 at the default slider
         * width.
         */
        protected BufferedImage createPreview() {
            if(SlideSorter.this.getSlideShowSettings().getCurrentTheme() != null) {
                try {
                    pageTypeOfPreview = getPageTypeForPreview();
                    currentTheme = SlideSorter.this.getSlideShowSettings().getCurrentTheme();
                    // The theme and page type used are recorded before rendering, so the freshness
                    // checks can later compare them with the current settings.
                    return SlideSorter.this.getSlideShowSettings().getCurrentTheme().getImageWithTheme(getCanvas(), pageTypeOfPreview);
                } catch(Exception e) {
                    ErrorManager.println(e);
                    return null;
                }
            } else {
                currentTheme = null;
                return getThumbnail(new Dimension(list.getFixedCellWidth(), list.getFixedCellHeight()), true);
            }
        }

        /**
         * With useButtons false, this returns 0 whatever setPageType stored, so previews are built
         * without first, middle or last page variations.
         */
        private synchronized int getPageTypeForPreview() {
            boolean useButtons = false;

            int pageTypeToUse = pageType;
            if(!useButtons) pageTypeToUse = 0;

            return pageTypeToUse;
        }

        /**
         * Adds two rules to the acceptable test. While the list is animating, any acceptable
         * preview counts as current, so nothing is rebuilt mid-animation. Otherwise the page type
         * used must match the one requested now.
         */
        public synchronized boolean isPreviewUpToDate() {
            if(!isPreviewAcceptablyUpToDate()) return false;

            if(SlideSorter.this.animator.isAnimating()) return true;

            if(getPageTypeForPreview() != pageTypeOfPreview) return false;

            return true;
        }

        /**
         * A preview is stale when there is none, when the canvas has no thumbnail, when the canvas
         * made a newer thumbnail than cachedTime, or when the settings' current theme is a
         * different object from the one used.
         */
        protected synchronized boolean isPreviewAcceptablyUpToDate() {
            if(cachedPreview == null) return false;
            if(!getCanvas().hasThumbnail()) return false;
            if(getCanvas().getLastThumbnailMade(VisualComponent.DEFAULT_TICK) > cachedTime) return false;

            if(SlideSorter.this.getSlideShowSettings().getCurrentTheme() != currentTheme) return false;

            return true;
        }

        public synchronized boolean hasPreview() { return cachedPreview != null; }
    }

    /**
     * Theme archives bundled as class resources next to this class; the constructor loads
     * defaultThemeURL as the initial theme.
     */
    public static final URL defaultThemeURL = SlideSorter.class.getResource("resources/default_theme.wbx");
    public static final URL defaultBlackThemeURL = SlideSorter.class.getResource("resources/default_black_theme.wbx");

    public SlideSorter(MDIApplicationFrame host) {
        super(new BorderLayout());

        this.host = host;
        // The sorter's selection model is registered before the list exists, so the host's
        // delegate knows about it from the start.
        host.getSelectionModelDelegate().addSelectionModel(selectionModel);
        try {
            // If loading the default theme fails, the error is logged and the settings keep their
            // previous theme. Later code handles a null theme by using plain canvases.
            SlideShowTheme defaultTheme = new SlideShowTheme(defaultThemeURL, false, false);
            slideShowSettings.setCurrentTheme(defaultTheme);
        } catch(Exception e) {
            ErrorManager.println(e);
        }
        // The listener is added after the default theme is set, so setting that theme does not
        // trigger a cache refresh while the list is still null.
        slideShowSettings.addPropertyChangeListener(settingsListener);

        // documentManager must be set before buildListPanel, because SlideSet registers its
        // listeners on it.
        documentManager = host.getDocumentManager();

        buildListPanel();
        buildSliderPanel();
    }

    public DropTarget getDropTarget() {
        super.getDropTarget();
        return super.getDropTarget();
    }

    private DropTarget dropTarget;
    /**
     * Builds the list, renderer, scroll pane, animator and drop target, in that order. The drop
     * listener and the renderer's freshness checks both use the animator.
     */
    private void buildListPanel() {
        canvasList = new SlideSet(documentManager);
        list = new SlideSorterVisualList(canvasList.getListModel(), getSelectionModel());
        list.setBackground(mainBackground);
        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Only a settled selection with a valid index is pushed to the document manager.
                // With several slides selected, getSelectedIndex is the lowest one, and that
                // editor becomes the selected document.
                if(list.getSelectedIndex() < 0 || list.getValueIsAdjusting()) return;
                documentManager.setSelectedDocumentEditor(list.getSelectedIndex());
        }});
        renderer = new ResourceLabelListCellRenderer(LibraryViewPreference.Mode.icon, list) {
            // Wraps each canvas in its cached resource object before handing it to the library
            // renderer. The page type chosen here is what setPageType receives.
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                if(!(value instanceof VisualCanvas) && value != null)
                    System.out.println("not vc:"+value.getClass()+" "+value.toString());
                // Index 0 is the first page only when no separate title page will precede it. For
                // example, with three slides and no title page the types are 2, 1, 3. With a
                // single slide, index 0 is both first and last, and first wins, giving 2.
                boolean isFirstPage = index == 0 && !slideShowSettings.isHtmlIncludingTitlePage();
                boolean isLastPage = index == (list.getModel().getSize()-1);
                Integer pageType = new Integer(1);
                if(isFirstPage) pageType = new Integer(2);
                else if(isLastPage) pageType = new Integer(3);

                return super.getListCellRendererComponent(list, getResourceObjectFor( (VisualCanvas)value, pageType), index, isSelected, cellHasFocus);
            }

            // There is a label only when exactly one slide is selected; zero or several selected
            // return null.
            public ResourceLabel getSelectedResourceLabel() {
                if(SlideSorter.this.list == null) return null;
                Object[] ob = SlideSorter.this.list.getSelectedValues();
                if(ob.length != 1) return null;

                ResourceObject obj = getResourceObjectFor( (VisualCanvas)ob[0], null);
                return obj.getResourceLabel();
            }

            protected void paintPlaybutton(Graphics g2, ResourceLabel label, boolean isSelected, Rectangle bounds, boolean listView) {
                ResourceLabel.paintPlaybutton(g2, label, isSelected, bounds, listView);
            }
            // Callbacks may report a ResourceLabel or a CanvasResourceObject. Both are unwrapped
            // to the canvas and compared by identity with the list model element, which is itself
            // a canvas.
            protected boolean matchesForCallback(Object fromListModel, Object fromLabelCallback) {
                if(fromLabelCallback instanceof ResourceLabel) fromLabelCallback = ((ResourceLabel)fromLabelCallback).getObject();
                if(fromLabelCallback instanceof CanvasResourceObject) fromLabelCallback = ((CanvasResourceObject)fromLabelCallback).getCanvas();
                return fromListModel == fromLabelCallback;
            }
        };
        renderer.setShowAddHotspot(ResourceLabelListCellRenderer.HotspotOption.off);
        renderer.setGrowImageToFit(true);
        // This starting size is 128 by 96 (256/2 and 256*3/8). It applies until the slider
        // listener sets the stored width.
        renderer.setRenderingSize(new Dimension(DEFAULT_THUMBNAIL_SIZE/2, DEFAULT_THUMBNAIL_SIZE*3/8));
        renderer.setMode(LibraryViewPreference.Mode.icon);
        renderer.setRenderingHints(ImageUtilities.qualityHints);

        list.setCellRenderer(renderer);
        renderer.setList(list);
        // A visible row count of -1 with HORIZONTAL_WRAP makes JList fit as many cells across as
        // the width allows and wrap the rest, which gives a grid that reflows when the window is
        // resized.
        list.setVisibleRowCount(-1);
        list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        list.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));

        JScrollPane scrollPane = new JScrollPane(list);
        scrollPane.setAlignmentX(0.5f);

        // wrap the list in a panel to hold its inset border
        JPanel listPanel = new JPanel(new BorderLayout());
        listPanel.add(scrollPane, "Center");
        // Two lowered bevels are stacked to make a deeper inset frame around the scroll pane.
        listPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED), BorderFactory.createBevelBorder(BevelBorder.LOWERED)));

        // The animator has to exist before the drop target is created, because
        // ExternalDropListener calls it on its first dragEnter.
        attachListAnimator();

        ExternalDropListener dtListener = new ExternalDropListener();
        // The DropTarget is attached to the list, not to this panel, and is active from creation.
        // The field keeps a reference to it.
        dropTarget = new DropTarget(list, DnDConstants.ACTION_MOVE | DnDConstants.ACTION_COPY, dtListener, true);

        add(listPanel, "Center");
    }

    private ListAnimator animator;

    /**
     * The animator maps list gestures onto the document manager. An internal move reorders the
     * editors, and an external drop opens files or hands other data to the host, then moves the
     * new slide to the drop index.
     */
    private void attachListAnimator() {
        this.animator = new ListAnimator(list) {
            protected void move(int[] fromIndices, int toIndex) {
                // Reordering the manager is enough: its list data events are forwarded through
                // SlideSet, so the list redraws in the new order.
                documentManager.reorder(fromIndices, toIndex);
            }
            protected void drop(Transferable t, final int index) {
                // Tries the listed data kinds in order. A List result is spread into its elements,
                // and any other single value is handled as a one-element array.
                Object data = ClipboardManager.decodeTransferable(t, new String[] { "image files",  "image" });
                Object[] dataElements = { data };
                if (data instanceof List) dataElements = ((List)data).toArray();
                for(int i=0;i<dataElements.length;i++) {
                    if(dataElements[i] instanceof File) {
                        // Files are opened as new documents. Any other data, such as an image,
                        // goes through the host's empty-workspace drop handling, which is expected
                        // to add a document as well.
                        host.openDocument((File)dataElements[i]);
                    } else {
                        host.dropOverEmptyWorkspace(dataElements[i]);
                    }
                    // The move is scheduled for later on the event-dispatch thread so it runs
                    // after the open has added the document. It assumes that the new document is
                    // the last element in the model.
                    MiscAWT.runInEventDispatchThread(false, new Runnable() { public void run() {
                        move(new int[] { SlideSorter.this.list.getModel().getSize()-1 }, index);
                    } });
                }
            }

            /** Returns either the first canvas in the slide sorter, or a dummy canvas (if there are no slides). */
            protected Object getPlaceholder() {
                if(SlideSorter.this.list.getModel().getSize() > 0) return SlideSorter.this.list.getModel().getElementAt(0);
                return new VisualCanvas(Color.white, 0, 0);
            }

            // Animation needs both a focused host window and the animation preference, so a
            // background window never animates.
            protected boolean shouldAnimate() {
                if(!host.isFocused()) return false;
                return PreferenceManager.roaming.getBoolean(SlideSorter.ANIMATE_SLIDES_PREFERENCE, true);
            }
        };
        animator.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if(evt.getPropertyName().equals("animating")) {
                    boolean animating = (Boolean)evt.getNewValue();
                    boolean dragging = list.isMouseDown();
                    // Preview hints are used while the animation runs. Full quality, and a repaint
                    // to redraw the cells with it, come back only once the animation stops and the
                    // mouse is up; otherwise the drag that follows keeps the fast hints.
                    if(animating) renderer.setRenderingHints(ImageUtilities.previewHints);
                    else if(!dragging) {
                        renderer.setRenderingHints(ImageUtilities.qualityHints);
                        list.repaint();
                    }
                }
            }
        });
        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                boolean s = list.isSuspendingModelChangesUntilMouseReleased();
                boolean m = list.isMouseDown();
                // Quality hints are used only when the selection has settled and no mouse gesture
                // is in progress. Any adjusting, suspended or mouse-down state keeps the faster
                // preview hints.
                if(!e.getValueIsAdjusting() && !s && !m) renderer.setRenderingHints(ImageUtilities.qualityHints);
                else renderer.setRenderingHints(ImageUtilities.previewHints);
            }
        });
        // One listener object receives both mouse and motion events, so the animator sees the
        // press, the drag and the release of each gesture.
        ListAnimator.Listener listener = new ListAnimator.Listener(animator);
        list.addMouseListener(listener);
        list.addMouseMotionListener(listener);
    }

    /* Add a slider to change rendering size on the fly. */
    private void buildSliderPanel() {
        // A single-cell GridLayout makes the inner GridBag panel fill the whole strip at the
        // bottom of the sorter.
        JPanel sliderPanel = new JPanel(new GridLayout(1, 1));
        add(sliderPanel, "South");

        sliderPanel.setOpaque(true);
        sliderPanel.setBackground(lowerBackground);

        JPanel innerPanel = new JPanel(new GridBagLayout());
        innerPanel.setBackground(lowerBackground);
        sliderPanel.add(innerPanel);

        GridBagConstraints gbc;
        gbc = new GridBagConstraints();
        // The constraints object is reused. The slider gets weightx 1 and takes all the spare
        // width; the two buttons are added after weightx is set to 0, so they keep their natural
        // size at the right.
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.EAST;

        JSlider iconSizeSlider = new LocalizedSlider(MIN_THUMBNAIL_SIZE, MAX_THUMBNAIL_SIZE);
        ((LocalizedSlider)iconSizeSlider).setToolTipText("SlideSorter.IconSizeSliderTip");
        innerPanel.add(iconSizeSlider, gbc);
        // The listener is attached before setValue, so the stored thumbnail width is applied
        // through it. This covers the renderer size, the fixed cell size and the preference
        // write-back.
        iconSizeSlider.addChangeListener(new SliderListener(iconSizeSlider));
        iconSizeSlider.setValue(PreferenceManager.roaming.getInt(THUMBNAIL_SIZE_PREFERENCE, DEFAULT_THUMBNAIL_SIZE));
        iconSizeSlider.setOpaque(false);
        iconSizeSlider.setBackground(lowerBackground);

        final ToolbarButton imageButton = new ToolbarButton(Tech4Learning.getIcon("themes/resources/buttonPageFile.png"), "SlideSorter.OpenImage");
        imageButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A single image file chosen in the dialog is opened through the host; a cancelled
                // dialog returns null and does nothing.
                File file = MiscFileDialog.openFileDialog(null, imageButton, Tech4Learning.getGraphicImageFileFilter(), Strings.Get("Tech4Learning.SupportedFiles"));
                if (file != null) {
                    host.open(file);
                }
            }
        });
        gbc.weightx = 0.0;
        innerPanel.add(imageButton, gbc);

        final ToolbarButton folderButton = new ToolbarButton(Tech4Learning.getIcon("themes/resources/buttonPageFolder.png"), "SlideSorter.OpenFolder");
        folderButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                final File chosenFolder = MiscFileDialog.openFolderDialog(null, folderButton, Strings.Get("SlideSorter.OpenFolderDialog"));
                if (chosenFolder != null) {
                    // Listing, sorting and opening a folder can be slow, so the work runs off the
                    // event-dispatch thread with a task description shown while it lasts.
                    MiscAWT.runOffEventDispatchThread(false, new Runnable() { public void run() {
                        TaskDescription td = host.createTaskDescription("Loading files...", "Loading files");
                        final File[] children = chosenFolder.listFiles(new FilenameFilter() {
                            public boolean accept(File dir, String name) {
                                File f = new File(dir, name);
                                // Entries that are missing or are directories are skipped, and the
                                // rest must pass the same image-file filter the single-file dialog
                                // uses.
                                if (!f.exists() || f.isDirectory()) {
                                    return false;
                                }

                                return Tech4Learning.getGraphicImageFileFilter().accept(dir, name);
                            }
                        });

                        // A natural sort orders number runs by value, so img2 sorts before img10.
                        // The documents are opened, and so become slides, in that order.
                        Arrays.sort(children, new NaturalFileComparator(true));
                        host.open(children);
                        td.cancel();
                    } });
                }
            }
        });
        innerPanel.add(folderButton, gbc);
    }

    public void doSlideShow() {
        if(list == null) throw new RuntimeException("Cannot run slide show in slide sorter");
    }

    protected void doMovieSlideShow() {
        try {
            // The movie is always 800 by 600 and uses the slide list without buttons or title
            // page, so it is themed only when a theme is set.
            SlideShowAnimation animation = new SlideShowAnimation(new Dimension(800, 600), getSlideList(false, false, null, null), getSlideShowSettings(), null, false);

            // The simpler export dialog is used when QuickTime for Java is available; otherwise
            // the general animation export dialog is used.
            if(QTMiddleMan.isQTJavaWorking()) {
                SimpleAnimationExportDialog d = new SimpleAnimationExportDialog(host, animation);
                d.show();
            } else {
                AnimationExportDialog d = new AnimationExportDialog(host, animation);
                d.show();
            }
        } catch(Exception e) {
            ErrorManager.println(e);
        }
    }

    protected void prepareCanvasesForWebSlideShow(VisualCanvas[] canvases) {
       final VisualCanvasGroup group = new VisualCanvasGroup(false);
        group.addAll(0, Arrays.asList(canvases));
        // Clear each canvas's publish name
        for(int i=0; i<canvases.length; i++) canvases[i].setValue(HTMLUtils.KEY_PUBLISHNAME, null);
    }

    protected void saveForWebBlender(final VisualCanvas[] canvases) {
        if(canvases.length == 0) return;
        // The canvas group of the first canvas stands for the whole export. Without a group
        // nothing is saved. The current theme's URL is stored on the group under "theme", so a
        // theme must be set when this is called.
        final VisualCanvasGroup group = canvases[0].getCanvasGroup();
        if(group == null) return;
        group.setValue( "theme", new URLResource(getSlideShowSettings().getCurrentTheme().getURL()) );

        try {
            // The one-element array lets the dialog task, which runs on the event-dispatch thread,
            // hand the chosen file back to this method.
            final File[] destination = new File[1];
            MiscAWT.runInEventDispatchThread(true, new Runnable() { public void run() {
                destination[0] = MiscFileDialog.saveFileDialog(null, host, Strings.Get("SlideShow.HTMLExport.ToWebBlender.DialogTitle"),
                    Strings.Get("SlideShow.HTMLExport.ToWebBlender.DefaultName"), Tech4Learning.SHARE_3_FILE);
            } });
            // A cancelled dialog is raised as UserCancelledException, which the outer catch logs,
            // so no zip is written.
            if(destination[0] == null) throw new UserCancelledException();

            // The zip is written off the event-dispatch thread, with an indeterminate progress
            // task that the writer itself updates.
            MiscAWT.runOffEventDispatchThread(false, new Runnable() {
                public void run() {
                    final TaskDescription taskDescription = host.createTaskDescription(Strings.Get("SlideShow.HTMLExport.ToWebBlender.ProgressText"),
                                                                          Strings.Get("SlideShow.HTMLExport.ToWebBlender.ProgressTitle"));
                    taskDescription.setIndeterminate(true);
                    try {
                        XMLZipWriter writer = new XMLZipWriter(destination[0], new XMLDocumentWrapper(group, destination[0].getName(), destination[0].getPath()));
                        writer.setTaskDescription(taskDescription);
                        writer.run();

                        // A cancelled write returns without the finish call or the completion
                        // dialog.
                        if(taskDescription.isCancelled()) return;

                        taskDescription.finish();

                        int launchOption = MessageDialog.showDialog(host, Strings.Get("publishedFinishedDialogTitle"),
                                                                    MessageDialog.INFORMATION_ICON,
                                                                    Strings.Get("SlideShow.HTMLExport.ToWebBlender.FinishedMessage"),
                                                                    null,
                                                                    new String[] {Strings.Get("SlideShow.HTMLExport.ToWebBlender.OpenWB"),
                                                                                  Strings.Get("SlideShow.HTMLExport.ToWebBlender.OK") },
                                                                    null, null, null,
                                                                    true);

                        // Option 0 is the first button, "OpenWB", which opens the saved file with
                        // the system's default handler; any other choice just closes the dialog.
                        if(launchOption == 0) OSTricks.openFile(destination[0]);
                    } catch(Exception e) {
                        ErrorManager.println(e);
                    }
                }
            });
        } catch(Exception e) {
            ErrorManager.println(e);
        }
    }

    protected void doWebSlideShow() {
        try {
            MiscAWT.runOffEventDispatchThread(false, new Runnable() {
                public void run() {
                    final TaskDescription taskDescription = host.createTaskDescription(Strings.Get("SlideShow.HTMLExport.PreparingTitle"),
                                                                          Strings.Get("SlideShow.HTMLExport.Preparing"));
                    // Running text and title-page text are passed on only when their include flags
                    // are set; null means leave that element out.
                    String replacementText = null;
                    if(getSlideShowSettings().isHtmlIncludingRunningText())
                        replacementText = getSlideShowSettings().getHtmlRunningText();

                    String titleText = null;
                    if(getSlideShowSettings().isHtmlIncludingTitlePage())
                        titleText = getSlideShowSettings().getHtmlTitlePageText();

                    Slide[] slides = null;
                    try {
                        // A theme and buttons are required here. Without a current theme
                        // getSlideList throws, the error is logged, and the null slides array
                        // stops the export.
                        slides = getSlideList(true, true, titleText, replacementText);
                    } catch(Exception e) {
                        ErrorManager.println(e);
                    }
                    if(slides == null || taskDescription.isCancelled()) return;

                    taskDescription.setIndeterminate(false);
                    taskDescription.setMaximum(slides.length);
                    VisualCanvas[] canvases = new VisualCanvas[slides.length];
                    for(int a=0; a<slides.length; a++) {
                        if(taskDescription.isCancelled()) return;

                        taskDescription.setProgress(a);
                        taskDescription.setNote(Strings.Get("SlideShow.HTMLExport.PreparingSlide")+" "+slides[a].getName());
                        // Plain canvases are used as they are. A LazyThemeSlide yields its canvas
                        // and is cached first, and every canvas is then cached, so the publish
                        // step works from prepared images. Progress advances by one per slide,
                        // with the slide name shown.
                        if(slides[a] instanceof VisualCanvas) canvases[a] = (VisualCanvas)slides[a];
                        else if(slides[a] instanceof LazyThemeSlide) {
                            LazyThemeSlide s = (LazyThemeSlide)slides[a];
                            canvases[a] = s.getCanvas();
                            s.cache();
                        }
                        canvases[a].cache();
                    }
                    taskDescription.setNote(Strings.Get("SlideShow.HTMLExport.Preparing"));
                    taskDescription.setIndeterminate(true);
                    prepareCanvasesForWebSlideShow(canvases);
                    if(taskDescription.isCancelled()) return;
                    taskDescription.finish();

                    // A destination setting of exactly 14 sends the canvases to saveForWebBlender;
                    // every other value goes through the HTML or ZIP publisher.
                    if(getSlideShowSettings().getHtmlExportDestination() == 14) saveForWebBlender(canvases);
                    else publish(canvases, Strings.getDefaultStrings().get("SlideShowFileName"));
                }
            });
        } catch(Exception e) {
            ErrorManager.println(e);
        }
    }

    /**
     * Runs on the event-dispatch thread because it shows the save pane. A cancelled pane returns
     * null and ends the publish without output.
     */
    private void publish( final VisualCanvas[] canvases, final String filename ) {
        MiscAWT.runInEventDispatchThread(false, new Runnable() {
            public void run() {
                final VisualDocumentEditor docEditor = host.getDocumentEditor();
                final HTMLSavePane savePane = new HTMLSavePane(docEditor, "", "pixie.html");
                final String title = Strings.getDefaultStrings().get("SaveAsDialogTitle", "HTML");
                final IOLocation loc = savePane.showDialog(host, title);
                if (loc == null) {          // user cancelled save dialog
                    return;
                }
                final SitePublisher publisher = new SitePublisher(host, "pixie");
                // The extension test ignores case, so ".ZIP" also produces a zip archive; every
                // other name is published as HTML.
                if(loc.getName().toLowerCase().endsWith(".zip")) {
                    publisher.publishZIP(null, null, canvases, loc, slideShowSettings);
                } else {
                    publisher.publishHTML(null, null, canvases, loc, slideShowSettings);
                }
            }
        });
    }

    protected void doScreenSlideShow() {
        try {
            long time = System.currentTimeMillis();
            // Both steps are timed, and any step taking over a second is reported on stderr, as a
            // diagnostic for large slide sets.
            Slide[] canvases = getSlideList(false, false, null, null);
            time = System.currentTimeMillis()-time;
            if(time > 1000) System.err.println("getThemedCanvasList() took "+time+" ms");

            time = System.currentTimeMillis();
            SlideShow slideshow = new SlideShow(host, canvases, slideShowSettings);
            time = System.currentTimeMillis()-time;
            if(time > 1000) System.err.println("Constructing VisualCanvasSlideShow() took "+time+" ms");

            slideshow.start();
        } catch (Exception e) {
            ErrorManager.println(e);
            // Any failure is logged and then rethrown as a RuntimeException whose message puts the
            // localized cause between two localized strings, so the caller can show it.
            throw new RuntimeException(Strings.Get("VisualCanvasSlideShow.UnableToStart1")+e.getLocalizedMessage()+Strings.Get("VisualCanvasSlideShow.UnableToStart2"));
        }
    }


    /**
     * Public form without title page or running text. With themeRequired true and no theme set, it
     * throws.
     */
    public Slide[] getSlideList(boolean themeRequired, boolean includeButtons) throws Exception {
        return getSlideList(themeRequired, includeButtons, null, null);
    }

    public Slide[] getPrintableSlideList() throws Exception {
        SlideShowTheme currentTheme = getSlideShowSettings().getCurrentTheme();
        // Printing uses plain canvases when there is no theme or the theme is not printable;
        // otherwise it prints themed slides without buttons.
        if(currentTheme == null || !currentTheme.isPrintable()) return getCanvasList();
        return getSlideList(false, false, null, null);
    }

    /**
     * Without a theme, this returns the bare canvases unless a theme is required. With a theme,
     * each canvas is wrapped in a LazyThemeSlide. A non-null titleText adds an extra leading title
     * slide and shifts the others by one.
     */
    private Slide[] getSlideList(boolean themeRequired, boolean includeButtons, String titleText, String replacementText) throws Exception {
        if(getSlideShowSettings().getCurrentTheme() == null) {
            if(themeRequired)
                throw new RuntimeException("Must have theme enabled for themed canvas group export");
            return getCanvasList();
        }

        SlideShowTheme theme = getSlideShowSettings().getCurrentTheme();
        VisualCanvas[] canvases = getCanvasList();

        LazyThemeSlide[] slides;
        int offset = 0;
        if(titleText != null) {
            slides = new LazyThemeSlide[canvases.length+1];
            offset = 1;
            slides[0] = new LazyThemeSlide(theme, includeButtons, titleText);
        } else
            slides = new LazyThemeSlide[canvases.length];

        for(int a=0; a<canvases.length; a++) {
            // Without buttons, every page type is 0. With buttons, for three canvases and no
            // title, a=0 gives 2 (first), a=1 gives 1 and a=2 gives 3 (last). With a title slide,
            // offset is 1, so no canvas is first: the types are 1, 1, 3. For a single canvas and
            // no title, first wins and the type is 2.
            int pageType = 0;
            if(includeButtons) pageType = 1;
            if(includeButtons && (a+offset) == 0) pageType = 2;
            else if(includeButtons && (a+1) == canvases.length) pageType = 3;
            slides[a+offset] = new LazyThemeSlide(theme, canvases[a], pageType, replacementText);
        }

        return slides;
    }

    /**
     * Reads the canvases in the list model's order, which is the document manager's order. Every
     * element must be a VisualCanvas for the cast to succeed.
     */
    private VisualCanvas[] getCanvasList() {
        VisualCanvas[] canvases = new VisualCanvas[list.getModel().getSize()];
        for(int i=0; i<list.getModel().getSize(); i++) {
            Object o = list.getModel().getElementAt(i);
            canvases[i] = (VisualCanvas)o;
        }
        return canvases;
    }

    public int getCanvasCount() { return list.getModel().getSize(); }
    public VisualCanvasSlideShowSettings getSlideShowSettings() { return slideShowSettings; }

    /**
     * Selects the canvas in the host and switches the frame to its default editing mode.
     * Non-canvas values, including null, are ignored.
     */
    protected void switchViewToCanvas(Object canvas) {
        if(canvas instanceof VisualCanvas) {
            host.setSelectedCanvas((VisualCanvas)canvas);
            host.setMode("DEFAULT_APPLICATION_FRAME_MODE");
        }
    }

    public void updateMode(String oldMode, String newMode) {
        super.updateMode(oldMode, newMode);
        // The animator runs only in slide mode. Every mode change also prunes cache entries whose
        // canvases were edited, which covers the usual case of returning to the sorter after
        // editing a slide.
        animator.setEnabled("APPLICATION_FRAME_SLIDE_MODE".equals(newMode));
        updateCachedCanvases();
    }

    public void setSelectedIndex(int i) {
        list.setSelectedIndex(i);
        // Scrolls the newly selected cell into view, since selecting it alone does not move the
        // scroll pane.
        list.ensureIndexIsVisible(i);
    }

    /**
     * Both maps are keyed by canvas and change only under cacheLock. Times holds when each
     * resource object was made and is compared with the canvas's last modification time. Weak keys
     * let entries disappear once a canvas is no longer referenced elsewhere.
     */
    Map canvasResourceObjectTimes = new WeakHashMap();
    Map canvasResourceObjectCache = new WeakHashMap();
    Object cacheLock = new Object();
    private SlideSet canvasList;

    /**
     * Clears a cached slide sorter canvas preview.
     * @param c the canvas whose cached preview is dropped
     */
    protected void clearCachedCanvas(VisualCanvas c) {
        // Returns the entry's preview image before removing both map entries, so the image is not
        // left in a dropped object. Unknown canvases are skipped; the repaint makes the renderer
        // create a fresh entry on the next paint.
        synchronized(cacheLock) {
            if (canvasResourceObjectCache.containsKey(c))
            {
                SlideSorterCanvasResourceObject ro = (SlideSorterCanvasResourceObject) canvasResourceObjectCache.get(c);
                if (ro.hasPreview())
                    ro.checkinPreview();
            }
            canvasResourceObjectCache.remove(c);
            canvasResourceObjectTimes.remove(c);
            list.repaint();
        }
    }

    /**
     * Goes through entire cache and clears out any invalidated previews.
     */
    protected void updateCachedCanvases()
    {
        synchronized (cacheLock)
        {
            // Stale keys are collected first and removed afterwards, because removing entries from
            // the map while its own iterator is running would make that iterator throw.
            // clearCachedCanvas takes cacheLock again, which Java allows for the thread that
            // already holds it.
            Iterator cacheIter = this.canvasResourceObjectCache.entrySet().iterator();
            ArrayList toRemove = new ArrayList();

            while (cacheIter.hasNext())
            {
                Map.Entry entry = (Map.Entry)cacheIter.next();
                VisualCanvas c = (VisualCanvas)entry.getKey();
                if (!isCachedResourceObjectValid(c))
                {
                    toRemove.add(c);
                }
            }

            Iterator removeIter = toRemove.iterator();
            while (removeIter.hasNext())
            {
                VisualCanvas remove = (VisualCanvas)removeIter.next();
                clearCachedCanvas(remove);
            }
        }
    }

    /**
     * Indicates whether a cached resource object's preview is valid.
     *
     * @param c A canvas.
     * @return True indicates it is valid; False, invalid.
     */
    protected boolean isCachedResourceObjectValid(VisualCanvas c) 
    {
        // An entry is valid only when it has a creation time and the canvas has not been modified
        // since then. For example, an entry made at time 1000 for a canvas modified at 1200 is
        // stale; at exactly 1000 it is still valid.
        Long lastUpdate = (Long)this.canvasResourceObjectTimes.get(c);

        if ((lastUpdate == null) || (c == null))
        {
            return false;
        }

        if (lastUpdate < c.getLastModifiedTime())
        {
            System.out.println("invalid "+c+": lastUpdate is "+lastUpdate+" but mod "+c.getLastModifiedTime());
            return false;
        }

        return true;
    }

    protected void refreshCachedCanvases()
    {
        // Regenerates previews off the event-dispatch thread. Only the snapshot of cache values is
        // taken under cacheLock, so painting can still read the cache while each preview is
        // rebuilt.
        MiscAWT.runOffEventDispatchThread(false, new Runnable()
        {
            public void run()
            {
                List canvases;

                synchronized (cacheLock)
                {
                    canvases = new ArrayList(canvasResourceObjectCache.values());
                }

                Iterator cacheIter = canvases.iterator();
                while (cacheIter.hasNext())
                {
                    SlideSorterCanvasResourceObject canvas = (SlideSorterCanvasResourceObject)cacheIter.next();
                    if(Debugger.isDebugging()) System.out.println("refresh "+ canvas.getName());
                    // getPreview rebuilds only previews that fail the acceptable test, such as
                    // those made under a theme that has since been replaced.
                    canvas.getPreview();
                }

                list.repaint();
            }
        });
    }

    protected void clearCachedCanvases()
    {
        synchronized(cacheLock)
        {
            // Every preview image is returned before both maps are emptied. Afterwards each canvas
            // gets a new resource object the next time it is painted.
            Set keys = canvasResourceObjectCache.keySet();
            Iterator i = keys.iterator();

            while (i.hasNext())
            {
                Object key = i.next();
                SlideSorterCanvasResourceObject ro = (SlideSorterCanvasResourceObject) canvasResourceObjectCache.get(key);
                if (ro.hasPreview())
                {
                    ro.checkinPreview();
                }
            }

            canvasResourceObjectCache.clear();
            canvasResourceObjectTimes.clear();
        }
    }

    /**
     * Creates and stores a resource object when the canvas has none or its entry is stale; a stale
     * entry is simply replaced. A null pageType leaves the page type the object already has. A
     * null canvas returns null.
     */
    protected ResourceObject getResourceObjectFor(VisualCanvas c, Integer pageType) {
        if(c == null) return null;
        synchronized (cacheLock) {
            if (!canvasResourceObjectCache.containsKey(c) || !isCachedResourceObjectValid(c))
            {
                if(Debugger.isDebugging()) System.out.println(c+" not found in cache: adding");
                ResourceObject resourceObject = new SlideSorterCanvasResourceObject(c);
                canvasResourceObjectCache.put(c, resourceObject);
                canvasResourceObjectTimes.put(c, new Long(System.currentTimeMillis()));
            }

            SlideSorterCanvasResourceObject cro = (SlideSorterCanvasResourceObject)canvasResourceObjectCache.get(c);
            if(pageType != null) cro.setPageType(pageType.intValue());
            return cro;
        }
    }

    /**
     * Walks the selection from the highest index down. Closing an editor there leaves the lower
     * indices still to be closed pointing at the same editors if the close removes it from the
     * manager.
     */
    public void doCloseSelectedPictures() {
        int[] selection = list.getSelectedIndices();
        for (int i = selection.length - 1; i >= 0; i--) {
            WindowManager.tryToClose(host.getDocumentManager().getDocumentEditor(selection[i]), true);
        }
        list.clearSelection();
    }
    public void doUnselect() { list.setSelection(null); }
    public void doSelectAll() { list.setSelectionInterval(0, list.getModel().getSize()-1); }

    public void doDuplicate() {
        throw new UnsupportedOperationException();
    }

    /**
     * Rotate the currently selected slides.
     */
    public void doRotateClockwise() {
        doTransform(3);
    }
    /**
     * Rotate the currently selected slides.
     */
    public void doRotateCounterclockwise() {
        doTransform(2);
    }

    /**
     * Each selected document is made the manager's selected editor while PxMainImageEditor
     * transforms its canvas, and the selection is cleared afterwards. The canvas's cache entry is
     * then dropped so its thumbnail is rebuilt from the transformed image.
     */
    private void doTransform(int type) {
        int[] selection = list.getSelectedIndices();
        for(int i=0;i<selection.length;i++) {
            VisualCanvas c = canvasList.getCanvasAt(selection[i]);
            host.getDocumentManager().setSelectedDocumentEditor(selection[i]);
            PxMainImageEditor.transformCanvas(type, new VisualCanvas [] { c }, host,
                                              host.getDocumentManager().getDocumentEditor(selection[i]), true, new DocumentNode[0]);
            host.getDocumentManager().setSelectedDocumentEditor(null);
            clearCachedCanvas(c);
        }
    }
}
