/*
 * Renders ResourceLabel items in a JList, either as icon-view thumbnails with a caption centred
 * underneath, as list-view rows with a small icon and text, or as the label itself in any other
 * mode. The mode comes from a per-instance custom mode, or else from the global
 * LibraryViewPreference, and preference changes are relayed to mode change listeners. Once a list
 * is attached, mouse events on a single selected label are shifted into cell coordinates, passed
 * to that label, and its cell is repainted. Previews are fetched through a callback that repaints
 * the matching cell when they arrive. Cached labels are queued on a static stack that one
 * background thread drains, uncaching each label and asking its renderer to repaint it.
 */
package com.t4l.swing;

import com.obberex.image.pixel.Scaling;
import com.t4l.Closet;
import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.awt.StyledTextBox;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.general.LibraryViewPreference;
import com.t4l.prefs.general.UIPreference;
import com.t4l.swing.library.LibraryResourceLabel;
import com.t4l.swing.library.ResourceObject;
import com.t4l.util.BasicWeaklyReferencedChangeListener;
import com.t4l.util.Strings;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.SystemColor;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.Stack;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Template ResourceLabel renderer to plug in a JList, which fetches thumbnails asynch.
 */
public class ResourceLabelListCellRenderer extends DefaultListCellRenderer {
    public ResourceLabelListCellRenderer() {
        // Uses the UI default mode and attaches no list, so mouse forwarding and uncache repaints
        // stay off until setList is called.
        this(LibraryViewPreference.Mode.uiDefault);
    }

    public ResourceLabelListCellRenderer(LibraryViewPreference.Mode mode) {
        // Attaches no list; setList ignores null, so this is the same as passing null below.
        this(mode, null);
    }

    /** a JList to listen to.  This is so we can repaint objects that are asychronly rendered, when they become visible. */
    public ResourceLabelListCellRenderer(LibraryViewPreference.Mode mode, JList jlist) {
        // A null mode leaves customMode null, so getMode falls back to the global preference.
        if (mode != null)
            setMode(mode);

        if (OSTricks.usingWindows)
            selectedColor = new Color(0x98b8fe);

        // inset is read only here, so changing it after construction does not change the border
        // applied to labels.
        emptyBdr = BorderFactory.createEmptyBorder(inset, inset, inset, inset);
        // Both components are single shared instances, reused for every cell; each call to
        // getListCellRendererComponent resets their per-cell state before returning one.
        renderer = new ThumbnailComponent();
        listRenderer = new ListViewThumbnailComponent();

        // fireModeChangeListeners is named here by a string rather than referenced directly, so
        // renaming that method would silently break this hookup.
        LibraryViewPreference.addChangeListener(new BasicWeaklyReferencedChangeListener<ResourceLabelListCellRenderer>(this, "fireModeChangeListeners"));

        setList(jlist);
    }

    public void repaintResourceLabel(ResourceLabel label) {
        // Runs on the event dispatch thread through invokeLater, because this method is also
        // called from the background uncache thread. It needs list to have been set through
        // setList.
        Runnable r = new Runnable() {
            public void run() {
                ListModel model = list.getModel();
                int size = model.getSize();
                int index = -1;
                // Linear scan that stops at the first model element matched by matchesForCallback,
                // which is an identity test by default.
                for (int i = 0; i < size; i++) {
                    if (matchesForCallback(model.getElementAt(i), label)) {
                        index = i;
                        break;
                    }
                }
                int idx0 = list.getFirstVisibleIndex();
                int idx1 = list.getLastVisibleIndex();

                // Repaints only a cell that is on screen. For example, with 100 rows, the label at
                // index 40 and rows 30 to 55 visible, cell 40 is repainted; at index 70 nothing
                // happens. If no rows are visible, getFirstVisibleIndex gives -1, and the label's
                // own index of at least 0 then only passes when getLastVisibleIndex allows it.
                if (index > -1 && index >= idx0 && index <= idx1) {
                    list.repaint(list.getCellBounds(index, index));
                }
            }
        };

        SwingUtilities.invokeLater(r);

    }

    /**
     * Identity comparison. Override it when the model holds different objects from those passed
     * back: a model of ResourceObject wrappers yields ResourceLabel instances at render time, and
     * those are what callbacks report.
     */
    protected boolean matchesForCallback(Object fromListModel, Object fromLabelCallback) {
        return fromListModel == fromLabelCallback;
    }

    private Vector<ChangeListener> modeChangeListeners = new Vector<ChangeListener>();

    public void addModeChangeListener(ChangeListener l) {
        // Duplicates, judged by equals, are ignored, so each listener is notified at most once per
        // change.
        if (modeChangeListeners.contains(l))
            return;
        modeChangeListeners.add(l);
    }

    public void removeModeChangeListener(ChangeListener l) {
        modeChangeListeners.remove(l);
    }

    protected void fireModeChangeListeners() {
        // Each listener gets its own ChangeEvent. An exception from one listener is printed, and
        // the loop goes on to the rest.
        for (int i = 0; i < modeChangeListeners.size(); i++) {
            ChangeListener l = modeChangeListeners.get(i);
            try {
                l.stateChanged(new ChangeEvent(this));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * isHotSpotVisible reads these values: on always shows the hotspot, off never does, and
     * offInTouchscreen hides it on touch screens except for container labels.
     */
    public static enum HotspotOption {
        on, off, offInTouchscreen
    }

    int inset = 5;

    boolean showText = true;

    HotspotOption hotspotOption = HotspotOption.offInTouchscreen;

    /**
     * When true, unselected icon-view thumbnails get a faint two-line rounded frame.
     */
    boolean paintUnselectedFrame = true;

    Border emptyBdr;
    ThumbnailComponent renderer;
    ListViewThumbnailComponent listRenderer;

    /**
     * Protected for subclasses. Both inner components declare their own selectedColor field, which
     * shadows this one inside their methods.
     */
    protected Color selectedColor = SystemColor.textHighlight;
    protected Color lightSelectedColor = new Color(211, 243, 255);

    /** configure the size of the rendered thumbnails.  This value is used for the icon and list views. */
    Dimension renderingSize = new Dimension(32, 32);

    /**
     * Pairs a cached label with the renderer whose list must be repainted once that label has been
     * uncached.
     */
    static class UncacheJob {
        public ResourceLabel l;
        public ResourceLabelListCellRenderer renderer;

        public UncacheJob(ResourceLabel label, ResourceLabelListCellRenderer renderer) {
            this.l = label;
            this.renderer = renderer;
        }
    }

    /**
     * Shared by every renderer instance. Paint code pushes to it and the uncache thread pops from
     * it. A cached label is pushed again on every paint until it is uncached, so one label can be
     * queued more than once.
     */
    static Stack<UncacheJob> uncacheStack = new Stack<UncacheJob>();

    /**
     * Drains the stack in last-in-first-out order, so the most recently painted labels are
     * uncached first, then sleeps 100 ms. Any exception, including one thrown by uncache or by a
     * repaint call, is swallowed and the loop keeps running.
     */
    static Thread uncacherThread = new Thread(new Runnable() {
        public void run() {
            while (true) {
                try {
                    for (; uncacheStack.size() > 0;) {
                        UncacheJob job = uncacheStack.pop();
                        job.l.uncache();
                        job.renderer.repaintResourceLabel(job.l);
                    }
                    Thread.sleep(100);
                }
                catch (Exception e) {
                    Thread.yield();
                }
            }
        }
    }, "ResourceLabelListCellRenderer Uncache Thread");

    static {
        // Started once, when the class is initialised, and shared by all instances.
        uncacherThread.start();
    }

    JList list;

    /** specifying the JList that will be using the renderer will enable the renderer to repaint objects as they become available asynch. */
    public void setList(JList jlist) {
        // A null list is ignored. Every non-null call adds another full set of listeners, so
        // attach each list only once.
        if (jlist == null)
            return;

        list = jlist;
        // Every mouse event goes to the single selected label, whatever cell the pointer is over.
        // The point is shifted into that cell's coordinates: with the cell at (0,120), a click at
        // (15,130) reaches the label as (15,10).
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent me) {
                ResourceLabel l = getSelectedResourceLabel();
                if (l == null)
                    return;

                // Tells the label, before each event, whether its add hotspot is currently shown,
                // so it can decide whether the hotspot reacts to this event.
                l.setHotspotActive(isHotSpotVisible(l));

                // getSelectedResourceLabel returned a label only for a single selection, so the
                // selected index is that label's cell.
                int s = list.getSelectedIndex();
                Rectangle r = list.getCellBounds(s, s);
                me.translatePoint(-r.x, -r.y);

                l.mouseClicked(me);

                // Restores the original coordinates, because the same event object is then
                // delivered to the list's other listeners.
                me.translatePoint(r.x, r.y);
                list.repaint(r);
            }

            @Override
            public void mousePressed(MouseEvent me) {
                ResourceLabel l = getSelectedResourceLabel();
                if (l == null)
                    return;

                l.setHotspotActive(isHotSpotVisible(l));

                int s = list.getSelectedIndex();
                Rectangle r = list.getCellBounds(s, s);
                me.translatePoint(-r.x, -r.y);

                l.mousePressed(me);

                me.translatePoint(r.x, r.y);
                list.repaint(r);
            }

            @Override
            public void mouseReleased(MouseEvent me) {
                ResourceLabel l = getSelectedResourceLabel();
                if (l == null)
                    return;

                l.setHotspotActive(isHotSpotVisible(l));

                int s = list.getSelectedIndex();
                Rectangle r = list.getCellBounds(s, s);
                me.translatePoint(-r.x, -r.y);

                l.mouseReleased(me);

                me.translatePoint(r.x, r.y);
                list.repaint(r);
            }

            @Override
            public void mouseEntered(MouseEvent me) {
                ResourceLabel l = getSelectedResourceLabel();
                if (l == null)
                    return;

                l.setHotspotActive(isHotSpotVisible(l));

                int s = list.getSelectedIndex();
                Rectangle r = list.getCellBounds(s, s);
                me.translatePoint(-r.x, -r.y);

                l.mouseEntered(me);

                me.translatePoint(r.x, r.y);
                list.repaint(r);
            }

            @Override
            public void mouseExited(MouseEvent me) {
                ResourceLabel l = getSelectedResourceLabel();
                if (l == null)
                    return;

                l.setHotspotActive(isHotSpotVisible(l));

                int s = list.getSelectedIndex();
                Rectangle r = list.getCellBounds(s, s);
                me.translatePoint(-r.x, -r.y);

                l.mouseExited(me);

                me.translatePoint(r.x, r.y);
                list.repaint(r);
            }
        });

        // Drag and move events are forwarded the same way, but the hotspot flag is not refreshed
        // here.
        list.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                super.mouseDragged(e);

                ResourceLabel l = getSelectedResourceLabel();
                if (l == null)
                    return;

                int s = list.getSelectedIndex();
                Rectangle r = list.getCellBounds(s, s);
                e.translatePoint(-r.x, -r.y);

                l.mouseDragged(e);

                e.translatePoint(r.x, r.y);
                list.repaint(r);
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                super.mouseMoved(e);

                ResourceLabel l = getSelectedResourceLabel();
                if (l == null)
                    return;
                int s = list.getSelectedIndex();
                Rectangle r = list.getCellBounds(s, s);
                e.translatePoint(-r.x, -r.y);

                l.mouseMoved(e);

                e.translatePoint(r.x, r.y);
                list.repaint(r);
            }
        });

        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                getSelectedResourceLabel();
            }
        });

    }

    /**
     * Returns a label only when exactly one value is selected and that value is a ResourceLabel
     * itself. A selected ResourceObject is not unwrapped here, so it yields null.
     */
    public ResourceLabel getSelectedResourceLabel() {
        if (list == null)
            return null;

        Object[] selectedValues = list.getSelectedValues();
        if (selectedValues.length == 1 && selectedValues[0] instanceof ResourceLabel)
            return (ResourceLabel) selectedValues[0];
        return null;

    }

    /**
     * Handed to ResourceLabel.getPreview so that a preview which is not ready yet can report back.
     * update repaints the cell, and isRenderable tells whether the object is still in a showing
     * list.
     */
    class JListCallback implements RendererCallback {
        JList jlist;

        public JListCallback(JList list) {
            jlist = list;
        }

        /**
         * Null objects are ignored. Unlike repaintResourceLabel, the matching cell is repainted
         * even when it is scrolled out of view.
         */
        public void update(Object object) {
            if (jlist == null || object == null)
                return;

            Runnable r = new Runnable() {
                public void run() {
                    ListModel model = jlist.getModel();
                    int size = model.getSize();
                    int index = -1;
                    for (int i = 0; i < size; i++) {
                        if (matchesForCallback(model.getElementAt(i), object)) {
                            index = i;
                            break;
                        }
                    }

                    if (index > -1) {
                        jlist.repaint(jlist.getCellBounds(index, index));
                    }
                }
            };

            // The lookup and repaint are passed to MiscAWT.runInEventDispatchThread, because
            // update may be called from outside the event thread.
            MiscAWT.runInEventDispatchThread(true, false, r);

        }

        public boolean isRenderable(Object object) {

            // A hidden or undisplayed list makes every object non-renderable, so the list shows no
            // preview activity while it is off screen.
            if(!jlist.isShowing() || !jlist.isVisible()){
                return false;
            }
            ListModel model = jlist.getModel();
            int size = model.getSize();
            int index = -1;
            // Scans the whole model on each call and is true only when some element matches the
            // object.
            for (int i = 0; i < size; i++) {
                if (matchesForCallback(model.getElementAt(i), object)) {
                    index = i;
                    break;
                }
            }

            return index > -1;

        }
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
            boolean hasFocus) {
        // With no value or no list, the component for the current mode is returned with its label
        // cleared, so it paints nothing.
        if (value == null || list == null) {
            if (getMode(true).equals(LibraryViewPreference.Mode.list)) {
                listRenderer.setObject(null);
                return listRenderer;
            } else {
                renderer.setObject(null);
                return renderer;
            }
        }

        if (!list.isEnabled())
            isSelected = false;

        boolean enabled = list.isEnabled();

        // Separators are returned as their own component, disabled, so they are drawn as they are.
        if (value instanceof JSeparator) {
            ((JSeparator) value).setEnabled(false);
            return (JSeparator) value;
        }

        if (value instanceof ResourceObject)
            value = ((ResourceObject) value).getResourceLabel();
        // Only ResourceLabel, or a ResourceObject that unwraps to one, gets past this point. Any
        // other type throws here.
        if (!(value instanceof ResourceLabel))
            throw new IllegalArgumentException(
                    "Only ResourceObject or ResourceLabel can be used in the ResourceLabelListCellRenderer. Cannon construct with: " + value.getClass());
        ResourceLabel label = (ResourceLabel) value;

        // The current playback volume is pushed to every label each time it is rendered, so labels
        // that are not selected pick up volume changes at their next repaint.
        label.setPlaybackVolume(volume);

        label.setBorder(emptyBdr);

        int[] sel = list.getSelectedIndices();
        // isSelected ends true if the caller passed true on an enabled list, or if index is among
        // the list's selected indices.
        findsel: for (int i = 0; i < sel.length; i++) {
            if (sel[i] == index) {
                isSelected = true;
                break findsel;
            }
        }

        label.setSelected(isSelected);
        // getMode(true) is evaluated again in each branch. A mode that is neither list nor icon
        // falls through and returns the label itself.
        if (getMode(true).equals(LibraryViewPreference.Mode.list)) {
            listRenderer.setObject(label);
            listRenderer.setSelected(isSelected);
            listRenderer.setFocused(hasFocus);
            listRenderer.setEnabled(enabled);
            // A label that is already up to date gets no callback. Otherwise a new callback is
            // created on every render so a late preview can repaint its cell.
            if (label.isUpdated())
                listRenderer.setCallback(null);
            else
                listRenderer.setCallback(new JListCallback(list));
            // Overrides the background and opacity that the component's constructor or setObject
            // chose, on every render.
            listRenderer.setBackground(Color.white);
            listRenderer.setOpaque(true);
            return listRenderer;
        } else if (getMode(true).equals(LibraryViewPreference.Mode.icon)) {
            // Pins all four sizes to renderingSize, so the list lays out every icon cell at that
            // exact size.
            renderer.setPreferredSize(renderingSize);
            renderer.setMaximumSize(renderingSize);
            renderer.setMinimumSize(renderingSize);
            renderer.setSize(renderingSize);

            renderer.setObject(label);
            renderer.setSelected(isSelected);
            renderer.setFocused(hasFocus);
            // Unlike list mode, the label's own enabled flag is folded in here as well as the
            // list's.
            renderer.setEnabled(enabled && label.isEnabled());

            if (label.isUpdated())
                renderer.setCallback(null);
            else
                renderer.setCallback(new JListCallback(list));

            renderer.setBackground(Color.white);
            renderer.setOpaque(true);
            return renderer;
        }

        return label;

    }

    /**
     * Caches measurement results for a caption. The box is stored in Closet under the label's
     * text, so labels with identical text share one box and its measurements. renderedWidth starts
     * at -1, so the first paint always measures.
     */
    class RendereringSimpleTextBox extends SimpleTextBox {
        /** cached value as to what the last pixel width rendered at was, during paint cycle */
        int renderedWidth = -1;

        float textWidth, textHeight;

        public RendereringSimpleTextBox(String fontName, int size, String text, Color color, boolean b) {
            super(fontName, size, text, color, b);
        }

    }

    /**
     * Covers the hotspot, the play button and web-resource badges in both views. On Linux it also
     * controls the icon view's white fill.
     */
    boolean paintDecorations = true;

    /** determine if the renderer should paint selection frame / ring decorations and playbutton */
    public void setPaintDecorations(boolean paintDecorations) {
        this.paintDecorations = paintDecorations;
    }

    public void setPaintUnselectedFrame(boolean paintUnselectedFrame) {
        this.paintUnselectedFrame = paintUnselectedFrame;
    }

    /**
     * Read only by the list view, off Linux, to paint white behind rows that are not selected.
     */
    boolean paintBackground = true;

    public void setPaintbackground(boolean paintBackground) {
        this.paintBackground = paintBackground;
    }

    /**
     * Paints one icon-view cell: a framed or focus-ringed white box with the centred thumbnail,
     * the caption below it, then the decorations on top.
     */
    class ThumbnailComponent extends JComponent {
        /**
         * Insets order is top, left, bottom, right, so the thumbnail area loses 5 pixels at the
         * top and left, and 10 at the bottom and right.
         */
        Insets pad = new Insets(5, 5, 10, 10);

        int lastTextOffset = -1;

        ResourceLabel label;

        public ThumbnailComponent() {
            // getListCellRendererComponent sets opaque and white on every icon render, overriding
            // this initial choice.
            if (OSTricks.usingLinux) {
                setOpaque(false);
            } else {
                setBackground(UIManager.getColor("Panel.background"));
                setOpaque(true);
            }
        }

        boolean selected = false;
        boolean focused = false;
        boolean enabled = true;
        RendererCallback callback;

        public void setObject(ResourceLabel label) {
            this.label = label;
        }

        public void setSelected(boolean b) {
            selected = b;
        }

        public void setFocused(boolean b) {
            focused = b;
        }

        @Override
        public void setEnabled(boolean b) {
            enabled = b;
        }

        public void setCallback(RendererCallback callback) {
            this.callback = callback;
        }

        /**
         * Reused on every paint for the width and height of the thumbnail box.
         */
        Dimension d = new Dimension();
        Color selectedColor = MiscAWT.getColor(SystemColor.textHighlight, Color.white);

        SimpleTextBox oldTB = new SimpleTextBox("Default", 11f, "Text", Color.black, true);

        Rectangle drawBounds = new Rectangle(0, 0, 0, 0);
        BufferedImage imageBuffer;

        @Override
        protected void paintComponent(Graphics g) {

            super.paintComponent(g);

            if (label == null)
                return;

            if (g == null)
                return;

            // Example: a 100-pixel-wide cell gives a box 100 - 5 - 10 = 85 pixels wide.
            d.width = getWidth() - pad.left - pad.right;

            Graphics2D g2 = (Graphics2D) g;

            if (renderingHints != null)
                g2.setRenderingHints(renderingHints);

            float textWidth = 0, textHeight = 0;

            String s = label.getText();

            RendereringSimpleTextBox stb = null;

            if (s != null && s.length() > 0) {
                // Measurement is skipped when the cached box was last measured at this same width.
                // A new box takes the current font size only when it is created.
                stb = (RendereringSimpleTextBox) Closet.get(s);
                if (stb == null)
                    stb = new RendereringSimpleTextBox("Default", getFontSize(), "", Color.black, true);

                Closet.put(s, stb);
                if (stb.renderedWidth != d.width) {
                    stb.renderedWidth = d.width;

                    stb.setText(s);

                    textWidth = stb.getWidth(g2);
                    // Shortens the caption until it fits or becomes "...". It cuts at the last
                    // space, else drops the last four characters, else gives up. For example,
                    // "Summer beach photo" becomes "Summer beach..." and then "Summer...", and
                    // "Summer..." becomes "Summ...", then "Sum...", then "Su...", then "...".
                    while (textWidth >= d.width && !s.equals("...")) {
                        if (s.indexOf(' ') != -1) {
                            s = s.substring(0, s.lastIndexOf(' ')) + "...";
                        } else if (s.length() > 5) {
                            s = s.substring(0, s.length() - 4) + "...";
                        } else {
                            s = "...";
                        }
                        stb.setText(s);
                        textWidth = stb.getWidth(g2);
                    }

                    // Height is measured against the full component width, while the fitting above
                    // used the padded box width.
                    textHeight = stb.getHeight(g2, getWidth());

                    stb.textWidth = textWidth;
                    stb.textHeight = textHeight;

                } else {
                    textWidth = stb.textWidth;
                    textHeight = stb.textHeight;
                }
            }
            g2.translate(pad.left, pad.top);

            int objWidth = getWidth();
            // The vertical space left above the caption. For example, a 100-pixel-high cell with a
            // 14-pixel caption leaves 86.
            int objHeight = (int) (getHeight() - textHeight);

            float widthProportion = (float) d.width / (float) objWidth;
            d.height = (int) (widthProportion * objHeight + 1);

            // The box height is that space minus the top and bottom pads: 86 - 5 - 10 = 71 in the
            // running example.
            d.height = objHeight - pad.top - pad.bottom;

            // On Linux the drawing is shifted a further half pad, 2.5 pixels, on each axis.
            float dx = OSTricks.usingLinux ? pad.left / 2f : 0f;
            float dy = OSTricks.usingLinux ? pad.top / 2f : 0f;
            g2.translate(dx, dy);

            // A cell too small to leave a positive box skips all drawing and only undoes the pad
            // translation.
            if (d.width > 0 && d.height > 0) {
                RenderingHints oldHints = g2.getRenderingHints();

                g2.setRenderingHints(ImageUtilities.qualityHints);

                // Unselected boxes get two faint rounded outlines, at alpha 20 and 30 out of 255,
                // with 2- and 1-pixel strokes. Selected boxes get a focus ring except on Linux,
                // and a disabled label's ring uses a translucent dark grey.
                if (!selected) {
                    if (paintUnselectedFrame) {
                        g2.setColor(new Color(0, 0, 0, 20));
                        g2.setStroke(new BasicStroke(2f));
                        g2.draw(new RoundRectangle2D.Float(-2, -1, d.width + 3, d.height + 2, 3f, 3f));
                        g2.setColor(new Color(0, 0, 0, 30));
                        g2.setStroke(new BasicStroke(1f));
                        g2.draw(new RoundRectangle2D.Float(-1, 0, d.width + 1, d.height + 0, 3f, 3f));
                    }
                } else if (!OSTricks.usingLinux) {
                    Shape shape = new RoundRectangle2D.Float(-1, 0, d.width + 1, d.height + 0, 3f, 3f);
                    boolean heavy = d.width > 200 || d.height > 200;
                    heavy = false;

                    if (label.isEnabled()) {
                        MiscAWT.paintFocus(g2, shape, heavy);
                    } else {
                        Color color = new Color(0.125f, 0.125f, 0.125f, 0.125f);
                        MiscAWT.paintFocus(g2, shape, color, heavy);
                    }
                }
                // Restores the hints set at the start of paint, so the image is drawn with the
                // caller's renderingHints rather than the quality hints used for the frame.
                g2.setRenderingHints(oldHints);

                if (!OSTricks.usingLinux || paintDecorations) {
                    // Paint white background.
                    g2.setColor(Color.white);
                    g2.fillRect(0, 0, d.width, d.height);
                }

                Composite c = g2.getComposite();
                // Halves the opacity of the image when either the cell or the label is disabled.
                if (!enabled || !label.isEnabled()) {
                    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
                }
                // render image
                if (label.isCached())
                    uncacheStack.push(new UncacheJob(label, ResourceLabelListCellRenderer.this));
                else {
                    // Passes the current callback, which is null when the label was up to date. A
                    // null preview leaves the box blank.
                    BufferedImage iconImage = label.getPreview(callback);
                    if (iconImage != null) {
                        int w = iconImage.getWidth();
                        int h = iconImage.getHeight();

                        if (isGrowImageToFit()) {
                            // Multiplying by 1000 makes the image exceed any box, so the fit below
                            // always scales it to the box size. For example, 32x24 into 81x67 has
                            // a ratio of 81/32000, which gives 81x60.
                            w *= 1000;
                            h *= 1000;

                        }
                        // Leaves a 2-pixel margin on every side. For example, 85x71 becomes 81x67.
                        int iconWidth = d.width - 4;
                        int iconHeight = d.height - 4;

                        // check if we have to scale...
                        BufferedImage scaledCopy = null;

                        // Shrinks to fit while keeping the aspect ratio. For example, 400x300 into
                        // 81x67 uses the smaller ratio, 0.2025, which gives 81x60. Below ratio 0.5
                        // the image is first scaled into a pooled image with Scaling.scale; milder
                        // changes are left to drawImage.
                        if (iconWidth > 0 && iconHeight > 0 && (w > iconWidth || h > iconHeight)) {
                            double wratio = (iconWidth * 1.0 / (w * 1.0));
                            double hratio = (iconHeight * 1.0 / (h * 1.0));
                            double ratio = Math.min(wratio, hratio);

                            w = (int) (w * ratio);
                            h = (int) (h * ratio);

                            if (ratio < 0.5) {
                                scaledCopy = ImageUtilities.checkoutImage(w, h);
                                Scaling.scale(iconImage, scaledCopy);
                                iconImage = scaledCopy;
                            }
                        }

                        // Centres the image in the box. For 81x60 in 85x71 it lands at (2,5).
                        int x = (int)((d.width - w) * 0.5f);
                        int y = (int)((d.height - h) * 0.5f);

                        g2.drawImage(iconImage, x, y, w, h, null);

                        // A pooled image must be checked back in after drawing, or the pool loses
                        // it.
                        if (scaledCopy != null)
                            ImageUtilities.checkinImage(scaledCopy);
                    }
                }

                g2.translate(dx, dy);
                g2.setComposite(c);

                g2.translate(-pad.left, 0);

                lastTextOffset = objHeight + 3 + pad.top;
                if (s != null && s.length() > 0 && stb != null) {
                    // The caption spans the box plus 5 pixels on each side, starts 2 pixels below
                    // the thumbnail, and is centred horizontally and aligned to the top.
                    stb.setBounds(pad.left - 5, d.height + 2, d.width + 10, textHeight);
                    stb.setHorizontalAlignment(0.5f);
                    stb.setVerticalAlignment(0.0f);

                    c = g2.getComposite();
                    if (!label.isEnabled()) {
                        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
                    }
                    if (isAntialiasFont())
                        g2.setRenderingHints(ImageUtilities.qualityHints);
                    else
                        g2.setRenderingHints(ImageUtilities.previewHints);
                    stb.draw(g2, false, false);

                    g2.setRenderingHints(oldHints);
                    g2.setComposite(c);

                    // When the component is not opaque, a highlight pill 3 pixels larger than the
                    // text on every side is painted with DstOver. That puts it behind the text
                    // already drawn, with a faint outline. SrcOver is restored afterwards.
                    if (!isOpaque()) {
                        Rectangle2D textBounds = stb.getBounds();
                        Shape textBackground = new RoundRectangle2D.Float((float) textBounds.getX() - 3f, (float) textBounds.getY() - 3f,
                                (float) (textBounds.getWidth() + 6f), (float) (textBounds.getHeight() + 6f), 8f, 8f);

                        g2.setComposite(AlphaComposite.DstOver);

                        g2.setColor(new Color(0, 0, 0, 50));
                        g2.draw(textBackground);

                        g2.setColor(SystemColor.textHighlight);
                        g2.fill(textBackground);

                        g2.setComposite(AlphaComposite.SrcOver);
                    }
                }

                g2.translate(0, -pad.top);
                // Decorations appear only when enabled and only for enabled labels. Local
                // resources get the overridable play button; others get the web-resource badge,
                // flagged as draggable for draggable library labels.
                if (paintDecorations && enabled && label.isEnabled()) {
                    drawBounds.setRect(pad.left, pad.top, pad.left + d.width, pad.top + d.height - 1);
                    if (isHotSpotVisible(label)) {
                        ResourceLabel.paintHotspot(g2, label, selected, drawBounds);
                    }

                    drawBounds.setRect(1, pad.top, pad.left + d.width, pad.top + d.height - 1);
                    if (label.isLocalResource()) {
                        paintPlaybutton(g2, label, selected, drawBounds, false);
                    }

                    if (!label.isLocalResource()) {
                        boolean draggable = label instanceof LibraryResourceLabel && ((LibraryResourceLabel) label).isDraggable();
                        ResourceLabel.paintWebResource(g2, label, selected, draggable, drawBounds, false);
                    }

                }

                drawBounds.setRect(1, pad.top, pad.left + d.width, pad.top + d.height - 1);
                // The subclass hook runs on every painted cell with a positive box, even when
                // decorations are off or disabled. It receives the original Graphics, not g2.
                drawSpecialDecoration(g, label, selected, drawBounds, false);
            } else {
                g2.translate(-pad.left, -pad.top);
            }
        }
    }

    /**
     * In icon view this is read only when a caption box is created, so boxes already cached in
     * Closet keep their old size. List view reads it on every paint.
     */
    int fontSize = 11;

    /** sets the font size when rendering the text box */

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    /** gets the font size that is used when rendering the text box */

    public int getFontSize() {
        return fontSize;
    }

    boolean antialiasFont = true;

    public boolean isAntialiasFont() {
        return antialiasFont;
    }

    /** sets the font antialiasing when rendering the text box */

    public void setAntialiasFont(boolean antialiasFont) {
        this.antialiasFont = antialiasFont;
    }

    /** override method to paint special decoration of items */

    protected void drawSpecialDecoration(Graphics g, ResourceLabel label, boolean isSelected, Rectangle bounds, boolean listView) {
    }

    protected void paintPlaybutton(Graphics g2, ResourceLabel label, boolean isSelected, Rectangle bounds, boolean listView) {
        // Only selected local resources get a play button here. The list view calls
        // ResourceLabel.paintPlaybutton directly, so overriding this has no effect on list rows.
        if (isSelected && label.isLocalResource())
            ResourceLabel.paintPlaybutton(g2, label, isSelected, bounds, listView);
    }

    /** configure the size that thumbnails are rendered.  This value is used for the icon and list views. */
    public void setRenderingSize(Dimension d) {
        // Stores the caller's Dimension object itself, so later changes to that object resize both
        // views. getRenderingSize returns the same object.
        renderingSize = d;
    }

    /** retrieve the size that thumbnails are rendered.  This value is used for the icon and list views. */
    public Dimension getRenderingSize() {
        return renderingSize;
    }

    /** if mode is null, it resets to the ui default. */
    public void setMode(LibraryViewPreference.Mode mode) {
        // Listeners are notified on every call, even when the mode is unchanged.
        customMode = mode;
        fireModeChangeListeners();
    }

    /** set to true to interpret automatic mode with reference to the selected look and feel */

    public LibraryViewPreference.Mode getMode(boolean interpretDefault) {
        // A custom mode is passed through LibraryViewPreference.getMode(customMode); otherwise the
        // global mode is used. With interpretDefault, the result is passed through getMode once
        // more, and every paint path here asks for that form.
        LibraryViewPreference.Mode returnValue = null;
        if (customMode != null)
            returnValue = LibraryViewPreference.getMode(customMode);
        else
            returnValue = LibraryViewPreference.getMode();

        if (interpretDefault)
            return LibraryViewPreference.getMode(returnValue);
        return returnValue;
    }

    LibraryViewPreference.Mode customMode = null;

    public void setShowAddHotspot(HotspotOption option) {
        hotspotOption = option;
    }

    /**
     * Applied at the start of each paint in both views; null leaves the Graphics hints as they
     * are.
     */
    RenderingHints renderingHints = ImageUtilities.qualityHints;

    public void setRenderingHints(RenderingHints renderingHints) {
        this.renderingHints = renderingHints;
    }

    /** passes the playback volume on to the selected item when it changes */

    public void setPlaybackVolume(float volume) {
        // Only a real change is acted on. The selected label is updated at once, and the rest pick
        // up the value when next rendered.
        if (this.volume != volume) {
            this.volume = volume;
            ResourceLabel sel = getSelectedResourceLabel();
            if (sel != null)
                sel.setPlaybackVolume(volume);
        }
    }

    public float getPlaybackVolume() {
        return volume;
    }

    /** signify that the renderer should photoshop a thumbnail up to be the full rendered size. */

    boolean growImageToFit = false;

    /**
     * Volume pushed to labels on render, starting at 1.0.
     */
    float volume = 1.0f;

    public boolean isGrowImageToFit() {
        return growImageToFit;
    }

    public void setGrowImageToFit(boolean growImageToFit) {
        this.growImageToFit = growImageToFit;
    }

    /**
     * Sizes icon-view cells so that a fixed number of columns fills the list's visible width.
     * Sizes are recomputed on resize, on hierarchy changes and on mode changes.
     */
    public static class Columns extends ResourceLabelListCellRenderer {
        private static final long serialVersionUID = 1L;
        int columns = 1;

        public Columns(LibraryViewPreference.Mode mode, int columns, JList list) {
            // The superclass is built without a list, and setList is called once here, so
            // listeners are attached once. list must not be null, since listeners are added to it
            // directly.
            super(mode);
            this.columns = columns;
            setList(list);
            list.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    updateIconSize();
                }
            });

            list.addHierarchyListener(new HierarchyListener() {
                public void hierarchyChanged(HierarchyEvent e) {
                    updateIconSize();
                }
            });

            // Registered after super(mode) has already fired its mode change, so the explicit call
            // at the end performs the first sizing.
            addModeChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    updateIconSize();
                }
            });

            updateIconSize();
        }

        private void updateIconSize() {
            if (getMode(true).equals(LibraryViewPreference.Mode.icon)) {
                // Prefers the viewport's visible rectangle when the list sits directly in a scroll
                // pane, then removes the list's insets.
                Rectangle vbounds = list.getBounds();
                if (list.getParent() instanceof JScrollPane)
                    vbounds = ((JScrollPane) list.getParent()).getViewport().getVisibleRect();
                Insets insets = list.getInsets();
                if (insets != null) {
                    vbounds.height = vbounds.height - insets.top - insets.bottom;
                    vbounds.width = vbounds.width - insets.left - insets.right;
                }
                int pad = 2;
                Dimension p = new Dimension();
                // Width is the column share less 2 pixels of padding, and height is the unpadded
                // share. For example, 400 pixels and 4 columns give 98x100.
                p.setSize(vbounds.getWidth() / columns - pad, vbounds.getWidth() / columns);
                setRenderingSize(p);

            } else if (getMode(true).equals(LibraryViewPreference.Mode.list)) {
                setRenderingSize(new Dimension(32, 32));
            }

            // Reinstalls the UI so the list drops the cell sizes it has cached and measures again
            // at the new rendering size.
            if (list.getUI() != null)
                list.updateUI();

        }
    }

    /**
     * Paints one list-view row: an optional selection or white fill, a centred icon on the left,
     * text clipped before the hotspot area, and decorations on top.
     */
    class ListViewThumbnailComponent extends JComponent {
        Insets pad = new Insets(2, 2, 2, 2);

        /**
         * Replaced with getRenderingSize() at the start of every paint, so the 32x32 value only
         * matters before the first paint.
         */
        Dimension iconSize = new Dimension(32, 32);

        int lastTextOffset = -1;

        RendererCallback callback;

        ResourceLabel label;

        public ListViewThumbnailComponent() {
            setBackground(UIManager.getColor("Panel.background"));
            setOpaque(true);

        }

        public void setCallback(RendererCallback callback) {
            this.callback = callback;
        }

        boolean selected = false;
        boolean focused = false;
        boolean enabled = true;

        /**
         * Makes the row as wide as the list's visible area, minus insets, and as tall as the icon
         * plus 4 pixels of padding. For example, a 32-pixel icon gives 36. Without a list, the
         * label's preferred width is used.
         */
        public void setObject(ResourceLabel label) {
            this.label = label;
            if (label == null)
                return;

            if (list != null) {
                Rectangle vbounds = list.getBounds();
                if (list.getParent() instanceof JScrollPane)
                    vbounds = ((JScrollPane) list.getParent()).getViewport().getVisibleRect();
                Insets insets = list.getInsets();
                if (insets != null) {
                    vbounds.height = vbounds.height - insets.top - insets.bottom;
                    vbounds.width = vbounds.width - insets.left - insets.right;
                }
                Dimension p = new Dimension();
                p.setSize(vbounds.getWidth(), iconSize.height + pad.top + pad.bottom);
                setPreferredSize(p);
            } else
                setPreferredSize(new Dimension(label.getPreferredSize().width, iconSize.height + pad.top + pad.bottom));
            // getListCellRendererComponent then sets a white background and opacity after this
            // call.
            setBackground(label.getBackground());
            setOpaque(label.isOpaque());
        }

        public void setSelected(boolean b) {
            selected = b;
        }

        public void setFocused(boolean b) {
            focused = b;
        }

        @Override
        public void setEnabled(boolean b) {
            enabled = b;
        }

        Dimension d = new Dimension();
        /**
         * Off Linux it is a highlight colour obtained through MiscAWT.getColor; on Linux it is the
         * look-and-feel's list selection background.
         */
        Color selectedColor = (!OSTricks.usingLinux) ? MiscAWT.getColor(SystemColor.textHighlight, Color.white) : UIManager.getColor("List.selectionBackground");

        /**
         * One styled text box, reused for every row, so its text and attributes are reset on each
         * paint.
         */
        StyledTextBox stb = new StyledTextBox();

        Rectangle drawBounds = new Rectangle(0, 0, 0, 0);

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);

            if (label == null)
                return;

            if (g == null)
                return;

            iconSize = getRenderingSize();
            Graphics2D g2 = (Graphics2D) g;

            if (renderingHints != null)
                g2.setRenderingHints(renderingHints);

            // Off Linux, the row is filled with the selection colour, or with white when
            // paintBackground is set. On Linux no fill is painted.
            if (!OSTricks.usingLinux) {
                if (selected) {
                    g2.setColor(selectedColor);
                    g2.fillRect(0, 0, getWidth(), getHeight());
                } else if (paintBackground) {
                    g2.setColor(Color.white);
                    g2.fillRect(0, 0, getWidth(), getHeight());
                }
            }

            // Width of the add button, reserved at the right so the text stays clear of the
            // hotspot.
            int hotspotWidth = ResourceLabel.addButton.getWidth();

            // Centres the icon vertically by rewriting the shared top pad on each paint. For
            // example, a 36-pixel row with a 32-pixel icon gives a pad of 2.
            pad.top = (int) ((getHeight() - iconSize.height) * 0.5);

            g2.translate(pad.left, pad.top);

            d.width = getWidth() - pad.left - pad.right;
            float widthProportion = (float) d.width / (float) iconSize.width;
            // The box height scales the icon's height by width over icon width. For example, a
            // 300-pixel row gives 296 wide and 297 high. It serves as the gate below and sets the
            // text offset.
            d.height = (int) (widthProportion * iconSize.height + 1);
            if (d.width > 0 && d.height > 0) {
                Composite c = g2.getComposite();
                if (!enabled || !label.isEnabled())
                    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));

                // Cached labels are queued for the uncache thread and skipped for this paint, as
                // in the icon view.
                if (label.isCached())
                    uncacheStack.push(new UncacheJob(label, ResourceLabelListCellRenderer.this));
                else {
                    BufferedImage i = label.getPreview(callback);
                    if (i != null) {
                        int w = i.getWidth();
                        int h = i.getHeight();

                        int iconWidth = iconSize.width;
                        int iconHeight = iconSize.height;

                        // Only shrinks, keeping the aspect ratio and without a pooled pre-scale.
                        // For example, 64x48 into 32x32 uses ratio 0.5, giving 32x24 drawn at
                        // (0,4).
                        if (w > iconWidth || h > iconHeight) {
                            double wratio = (iconWidth * 1.0 / (w * 1.0));
                            double hratio = (iconHeight * 1.0 / (h * 1.0));
                            double ratio = Math.min(wratio, hratio);

                            w = (int) (w * ratio);
                            h = (int) (h * ratio);
                        }

                        int x = (int) ((iconSize.width - w) * 0.5);
                        int y = (int) ((iconSize.height - h) * 0.5);

                        g2.drawImage(i, x, y, w, h, null);
                    }
                }
                g2.setComposite(c);
                g2.translate(-pad.left, 0);

                String s = label.getText();
                // Empty text becomes a single space, so the styled box always has one character to
                // measure and style.
                if (s == null || s.length() == 0)
                    s = " ";
                stb.setText(s);
                stb.setAttributes(0, s.length(), null, label.getForeground(), "Default", getFontSize(), Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE,
                        Boolean.FALSE, null, null, null);

                float height = stb.getHeight(g2, getWidth());

                float width = stb.getWidth(g2);

                // Text starts 3 pixels right of the icon. For example, a 2-pixel pad and a
                // 32-pixel icon give 37.
                int stbLeft = pad.left + iconSize.width + 3;

                // Same shortening rules as the icon view. The available width is the row width
                // less the text start and the hotspot width.
                while (width >= getWidth() - stbLeft - hotspotWidth && !s.equals("...")) {
                    if (s.indexOf(' ') != -1)
                        s = s.substring(0, s.lastIndexOf(' ')) + "...";
                    else if (s.length() > 5)
                        s = s.substring(0, s.length() - 4) + "...";
                    else
                        s = "...";
                    stb.setText(s);
                    width = stb.getWidth(g2);
                }
                lastTextOffset = d.height + 3 + pad.top;

                stb.setBounds(stbLeft, 0, getWidth() - pad.left - pad.right, height);
                stb.setHorizontalAlignment(0.0f);
                stb.setVerticalAlignment(0.5f);

                // Selected labels with a child count of zero or more get a second, 10-point line
                // giving the count, with a singular or plural string. For example, a count of 3
                // under "Photos" appends "\n3 " plus the plural text, styled from index 7 onward.
                if (label.isSelected()) {
                    int cs = label.getChildCount();
                    if (cs >= 0) {
                        String m = cs + " ";
                        if (cs == 1)
                            m += Strings.Get("Library.DirectoryItem");
                        else
                            m += Strings.Get("Library.DirectoryItems");
                        stb.insert(s.length(), "\n" + m);
                        stb.setAttributes(s.length() + 1, s.length() + 1 + m.length(), null, label.getForeground(), "Default", 10f, Boolean.FALSE, Boolean.TRUE, Boolean.FALSE,
                                Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, null, null, null);
                    }
                }

                // Measured after the optional second line is inserted, so the block is centred as
                // a whole.
                float sh = stb.getHeight(g2);
                g2.translate(-pad.left, -pad.top);
                // Moves to x equal to twice the left pad, and to a y that centres the text
                // vertically. The line after stb.draw undoes exactly this move.
                g2.translate(pad.left + pad.left, (getHeight() - sh) * 0.5f);
                c = g2.getComposite();
                if (!label.isEnabled())
                    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));

                RenderingHints oldHints = g2.getRenderingHints();

                if (isAntialiasFont())
                    g2.setRenderingHints(ImageUtilities.qualityHints);
                else
                    g2.setRenderingHints(ImageUtilities.previewHints);

                stb.draw(g2, false, false);
                g2.setRenderingHints(oldHints);

                g2.setComposite(c);

                g2.translate(-pad.left - pad.left, -((getHeight() - sh) * 0.5f));

                if (paintDecorations && enabled && label.isEnabled()) {
                    // Decoration bounds cover the full width and extend half a button below the
                    // row's middle. For example, a 36-pixel row with a 20-pixel button gives a
                    // height of 28.
                    double hb = ResourceLabel.addButton.getHeight() * 0.5;
                    double hh = (getHeight() * 0.5);
                    drawBounds.setRect(0, 0, getWidth(), hh + hb);
                    if (isHotSpotVisible(label)) {
                        ResourceLabel.paintHotspot(g2, label, selected, drawBounds);
                    }

                    // Unlike the icon view, the play button is drawn here for every local
                    // resource, through ResourceLabel directly, with the selection state passed
                    // along.
                    if (label.isLocalResource()) {
                        ResourceLabel.paintPlaybutton(g2, label, selected, drawBounds, true);
                    }

                    if (!label.isLocalResource()) {
                        boolean draggable = label instanceof LibraryResourceLabel && ((LibraryResourceLabel) label).isDraggable();
                        ResourceLabel.paintWebResource(g2, label, selected, draggable, drawBounds, true);
                    }
                }

            } else
                g2.translate(-pad.left, -pad.top);

        }

    }

    private boolean isHotSpotVisible(ResourceLabel label) {
        // A hotspot set to on always shows, and off never does. offInTouchscreen shows it for
        // containers, and for other labels only when UIPreference reports no touch screen.
        if (hotspotOption.equals(HotspotOption.on))
            return true;
        else if (hotspotOption.equals(HotspotOption.offInTouchscreen)) {
            if (label.isContainer())
                return true;
            else
                return !UIPreference.isTouchScreen();
        } else
            return false;
    }

}
