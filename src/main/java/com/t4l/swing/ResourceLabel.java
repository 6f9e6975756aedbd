package com.t4l.swing;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.SimpleAudioPlayer;
import com.t4l.image.ImageUtilities;
import com.t4l.io.BetterFile;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.library.LibraryFileLabel;
import com.t4l.swing.library.NettrekkerLibraryObject;
import com.t4l.swing.library.ResourceObject;
import com.t4l.util.Strings;
import com.t4l.util.concurrent.NamedThreadFactory;
import com.t4l.visual.VisualComponent;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Stack;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A class to represent objects viewable in a library.
 */
public abstract class ResourceLabel extends JLabel implements Comparable, MouseListener, MouseMotionListener {

    /**
     * Returns true if the parm point is within the boundary rect of the icon.
     *
     * @param p The point to check.
     *
     * @return True if the parm point is within the icon rect boundary.
     */
    public boolean isHotspotClick(Point p) {
        if (isSelected() && hotspotActive) {
            Rectangle h = getHotspot();
            return h.contains(p);
        } else {
            return false;
        }
    }

    /**
     * Returns true if the parm point is within the boundary rect of the playspot, which is the
     * play button.
     *
     * @param p The point to check.
     *
     * @return True if the parm point is within the icon rect boundary.
     */
    public boolean isPlayspotClick(Point p) {
        if (!isSelected()) {
            return false;
        }

        Rectangle h = getPlayspot();
        return h.contains(p);
    }

    /**
     * Updates the icon for this <code>Library</code> object, normally
     * called in a thread.
     *
     * @return True if the icon is updated, false otherwise.
     */
    abstract public boolean updateIcon();

    /**
     * Returns true if the icon has been updated once.
     *
     * @return True if the icon has been updated, false otherwise.
     */
    abstract public boolean isUpdated();

    /**
     * Returns whatever object this library label represents.
     *
     * @return The object this file represents, can be anything.
     */
    abstract public Object getObject();

    /**
     * Caches this object until uncache() is called.
     */
    public void cache() {
        cached = true;
    }

    /**
     * Uncaches the file.
     */
    public void uncache() {
        cached = false;
    }

    /**
     * Returns true if the label is cached.
     */
    public boolean isCached() {
        return cached;
    }
    protected boolean cached = false;

    /**
     * Returns a true value based on whether or not this label represents a
     * container.
     * @return True if this ResourceObject represents a container type.
     */
    abstract protected boolean _isContainer();
    boolean isContainer = false;
    boolean isContainerTested = false;

    /**
     * Returns a true value based on whether or not this label represents a
     * container.
     * @return True if this ResourceObject represents a container type.
     */
    public boolean isContainer() {
        // _isContainer() is evaluated once and cached, so subclasses must return a stable answer.
        if (!isContainerTested) {
            isContainer = _isContainer();
            isContainerTested = true;
        }
        return isContainer;
    }

    /**
     * Returns a true value based on whether or not this label represents a
     * local resource, or a resource that is accessable over the web.
     *
     * @return True if this ResourceObject represents a local object, false otherwise.
     */
    public boolean isLocalResource() {
        // The result is cached on the first call. A later change to getObject() is not reflected.
        if (!isLocalResourceTested) {
            URL u = null;
            if (getObject() instanceof ExtendedURL) {
                u = ((ExtendedURL) getObject()).getURL();
            }
            if (getObject() instanceof URL) {
                u = (URL) getObject();
            }
            if (u != null) {
                // A URL with a file protocol counts as local. Only a non-file URL, given directly
                // or through ExtendedURL, marks the label as a web resource.
                if (u.getProtocol().startsWith("file")) {
                    u = null;
                }
            }

            // An object that is neither a URL nor an ExtendedURL is treated as local.
            isLocalResource = u == null;

            isLocalResourceTested = true;
        }

        return isLocalResource;
    }

    /**
     * Returns a buffered image for the preview image of this object, even if the
     * object is being loaded.
     *
     * @return Returns a buffered image for the preview of this object.
     */
    abstract public BufferedImage getPreview();
    boolean isLocalResource = true;
    boolean isLocalResourceTested = false;

    /**
     * Returns the childcount of this ResourceLabel, if this is a container.
     *
     * @return Returns the number of children if this is a container, -1 otherwise.
     */
    public int getChildCount() {
        return -1;
    }

    /**
     * Sets the updatable icon for this object with the specified renderer callback.
     *
     * @param callback The callback for the renderer.
     *
     * @return The preview image for this resource.
     */
    public BufferedImage getPreview(RendererCallback callback) {
        // A null callback never starts an update; only the current preview is returned.
        if (callback != null) {
            if (!isUpdated()) {
                startIconUpdate(callback);
            }
        }

        return getPreview();
    }
    private static RenderQueue largeImageQueue = new RenderQueue();

    /**
     * This runnable ensures only the most recently requested renderable objects get rendered.
     */
    static abstract class RenderRunnable implements Runnable {

        /**
         * These are shared by every label. Their order is creation order, so the last element is
         * always the newest request still waiting.
         */
        static Vector<Integer> ids = new Vector();
        static int idCtr = 0;
        /**
         * The id comes from a static counter that is read and incremented without holding the ids
         * lock. The add to the shared list happens under the lock in the constructor.
         */
        Integer id = new Integer(idCtr++);

        RenderRunnable() {
            synchronized (ids) {
                ids.add(id);
            }
        }

        public void run() {
            //Nothing pending: return. Not the newest request: requeue.
            //Otherwise remove it from the pending list and update.
            synchronized (ids) {
                int size = ids.size();
                // An empty list means another runnable has already taken every pending id. A
                // runnable that gets here has nothing left to claim and ends without rendering.
                if (size == 0) {
                    return;
                }
                // Only the most recently created pending runnable proceeds; any older one is
                // handed back to the executor and keeps cycling until the newer ids have been
                // removed. With the last id taken off first, requests are served newest first.
                if (!ids.get(size - 1).equals(id)) {
                    executor.execute(this);
                    return;
                }
                // The id is removed inside the lock, before update() runs, so the next older
                // request becomes the newest and can proceed on its next pass.
                ids.remove(size - 1);
            }

            update();
        }

        /**
         * To be overriden by subclasses.
         */
        abstract void update();
    }
    boolean isUpdating = false;
    private static ExecutorService executor = Executors.newFixedThreadPool(4, new NamedThreadFactory("ResourceLabel"));

    /**
     * Starts the preview icon update in a separate thread.
     * @param callback The callback for the renderer.
     */
    public void startIconUpdate(final RendererCallback callback) {
        if (isUpdated()) {
            return;
        }

        // This check only stops a second runnable from being queued while an update is running.
        // isUpdating is set inside update(), so two calls made before that runnable starts can
        // still both queue one.
        if (isUpdating) {
            return;
        }


        RenderRunnable updater = new RenderRunnable() {

            protected void update() {
                // The flag is cleared in the finally block, so an exception thrown from rendering
                // or from the callback cannot leave the label stuck as updating.
                isUpdating = true;
                try {
                    //Wait longer before rendering larger files
                    int defaultSleep = 200;
                    // Containers skip the size check. Any plain File over 10240 bytes (10 KB)
                    // waits 500 ms instead of 200 ms before rendering.
                    if (!isContainer()) {
                        Object o = getObject();
                        if (o instanceof File) {
                            long l = ((File) o).length();
                            if (l > 10240) {
                                defaultSleep = 500;
                            }
                        }
                    }

                    try {
                        Thread.sleep(defaultSleep);
                    } catch (InterruptedException e) {
                        // An interrupt only cuts the delay short; rendering goes on, and the
                        // interrupt status is not restored.
                        Thread.yield();
                    }

                    /**
                     * Without a callback, render unconditionally.
                     */
                    if (callback != null) {
                        /**
                         * Only render visible visuals.
                         */
                        boolean isRenderable = callback.isRenderable(ResourceLabel.this);
                        if (isRenderable) {
                            Object obj = getObject();
                            if (obj instanceof File) {
                                File file = (File) obj;
                                long ts = System.currentTimeMillis();

                                Dimension d = ImageUtilities.readImageDimensions(file);
                                if (d != null) {
                                    // Only images wider or taller than 1024 pixels go through
                                    // largeImageQueue. If the dimensions cannot be read (null),
                                    // the image renders without the queue.
                                    if (d.getWidth() > 1024 || d.getHeight() > 1024) {
                                        //Large images render one at a time
                                        largeImageQueue.addToQueue(ResourceLabel.this);
                                        // The loop polls every 500 ms until this label holds the
                                        // large-image lock. It also stops as soon as the callback
                                        // reports the label is no longer renderable, so a label
                                        // scrolled out of view stops waiting.
                                        while (isRenderable && !largeImageQueue.lock(ResourceLabel.this)) {
                                            try {
                                                Thread.sleep(500);
                                            } catch (InterruptedException e) {
                                                Thread.yield();
                                            }
                                            isRenderable = callback.isRenderable(ResourceLabel.this);
                                        }
                                    }
                                }
                            }

                            // Renderability is checked again because waiting for the lock or the
                            // initial sleep may have made the label invisible.
                            isRenderable = callback.isRenderable(ResourceLabel.this);
                            try {
                                if (isRenderable) {
                                    updateIcon();
                                }
                            } finally {
                                // Release runs for every renderable label, including ones that never
                                // queued or never got the lock. It removes the label from the stack
                                // and clears the lock only if this label owns it, so a release without
                                // a lock is harmless.
                                largeImageQueue.release(ResourceLabel.this);
                            }
                        }

                    } else {
                        updateIcon();
                    }

                    /**
                     * Update the label info
                     */
                    Object o = getObject();
                    if (o instanceof ResourceObject) {
                        // Enabled can only be turned off here, never back on. A label disabled
                        // once stays disabled across later updates.
                        ResourceLabel.this.setEnabled(isEnabled() && !((ResourceObject) o).isMissing());
                    }

                    if (o instanceof File) {
                        File f = BetterFile.getBetterFile((File) o);
                        // The same one-way rule applies to files: a file that is missing or
                        // unreadable disables the label.
                        ResourceLabel.this.setEnabled(isEnabled() && f.exists() && f.canRead());
                    }

                    if (callback != null) {
                        callback.update(ResourceLabel.this);
                    }
                } finally {
                    isUpdating = false;
                }
            }
        };

        executor.execute(updater);
    }
    Dimension defaultIconDimension = new Dimension(32, 32);

    /**
     * Returns the default icon size, applies to LibraryFileLabels.
     *
     * @return The icon dimensions used for this object.
     */
    public Dimension getIconSize() {
        return defaultIconDimension;
    }

    /**
     * Sets the default icon size, applies to LibraryFileLabels. Default value
     * is 32x32 pixels.
     */
    public void setIconSize(Dimension i) {
        // The given Dimension is stored by reference, so later changes to it affect this label.
        defaultIconDimension = i;
    }

    /**
     * Compares the ResourceLabel to another compatible ResourceLabel object, ignoring the case of both labels.
     *
     * @param obj The object to compare to, must be another ResourceLabel object.
     *
     * @return The string compare value.
     */
    public int compareTo(Object obj) {
        if (!(obj instanceof ResourceLabel)) {
            throw new ClassCastException("A ResourceLabel object expected, but got a " + obj.getClass());
        }
        // The comparison is by label text, ignoring case. Text that is null throws, and an
        // argument that is null throws from getClass().
        return this.getText().compareToIgnoreCase(((ResourceLabel) obj).getText());
    }
    boolean isSelected = false;

    /**
     * Sets the selection state of this Label. Does not deselect any other
     * labels. Deselecting stops the audio preview.
     */
    public void setSelected(boolean isSelected) {
        // Audio stops only on a change from selected to deselected.
        if (this.isSelected) {
            if (!isSelected) {
                stopAudio();
            }
        }
        this.isSelected = isSelected;
    }

    /**
     * Returns the selection state of this Label.
     *
     * @return The selection state of this label.
     */
    public boolean isSelected() {
        return isSelected;
    }
    boolean isPreviewing = false;

    /**
     * Sets the previewing state of this Label and repaints the label.
     *
     * @param isPreviewing The state of the object, true if enabled, false otherwise.
     */
    public void setPreviewing(boolean isPreviewing) {
        this.isPreviewing = isPreviewing;
        repaint();
    }

    /**
     * Returns the previewing state of this Label.
     *
     * @return The previewing state of this label.
     */
    public boolean isPreviewing() {
        return isPreviewing;
    }
    boolean isPressed = false;

    /**
     * Sets the pressed state of this ResourceLabel.
     *
     * @param isPressed True if this label is currently pressed, false otherwise.
     */
    public void setPressed(boolean isPressed) {
        this.isPressed = isPressed;
    }

    /**
     * Returns true if this button is currently pressed.
     *
     * @return The pressed state of this label.
     */
    public boolean isPressed() {
        return isPressed;
    }
    boolean hotspotActive = true;

    /**
     * Sets the hotspot active state, default value is true.
     * @param b True if the hotspot is active, false if ignored.
     */
    public void setHotspotActive(boolean b) {
        hotspotActive = b;
    }
    Rectangle hotspot = new Rectangle(0, 0, 0, 0);

    /**
     * Sets the hotspot of this label, this is where the mouse listener will trigger for any
     * clicks on this icon. This also includes the pressed state to be set. Only one
     * event listener is needed to receive all the necessary user input.
     *
     * @param r Set the Rectangle as the bounding rectangle for the hotspot.
     */
    public void setHotspot(Rectangle r) {
        hotspot = r;
    }

    /**
     * Sets the hotspot of this label, this is where the mouse listener will trigger for any
     * clicks on this icon. This also includes the pressed state to be set. Only one
     * event listener is needed to receive all the necessary user input.
     *
     * @param x The x coord of the hotspot.
     * @param y The y coord of the hotspot.
     * @param w The width of the hotspot.
     * @param h The height of the hotspot.
     */
    public void setHotspot(int x, int y, int w, int h) {
        // This mutates the current rectangle in place. After setHotspot(Rectangle), that means it
        // also mutates the caller's Rectangle.
        hotspot.setRect(x, y, w, h);
    }

    /**
     * The Hotspot bounding rectangle, see the setHotspot for details.
     *
     * @return The hotspot Rectangle object.
     */
    public Rectangle getHotspot() {
        return hotspot;
    }
    boolean isPlayPressed = false;

    /**
     * Sets the played pressed which is the play button for sound.
     *
     * @param isPressed True if this label is currently play pressed, false otherwise.
     */
    public void setPlayPressed(boolean isPressed) {
        isPlayPressed = isPressed;
    }

    /**
     * Returns true if this play is currently pressed.
     *
     * @return The play pressed state of this label.
     */
    public boolean isPlayPressed() {
        return isPlayPressed;
    }
    Rectangle playspot = new Rectangle(0, 0, 0, 0);

    /**
     * Sets the playspot of this label, this is where the mouse listener will trigger for any
     * clicks on this icon. This also includes the pressed state to be set. Only one
     * event listener is needed to receive all the necessary user input.
     *
     * @param r Set the Rectangle as the bounding rectangle for the playspot.
     */
    public void setPlayspot(Rectangle r) {
        playspot = r;
    }

    /**
     * Sets the playspot of this label, this is where the mouse listener will trigger for any
     * clicks on this icon. This also includes the pressed state to be set. Only one
     * event listener is needed to receive all the necessary user input.
     *
     * @param x The x coord of the playspot.
     * @param y The y coord of the playspot.
     * @param w The width of the playspot.
     * @param h The height of the playspot.
     */
    public void setPlayspot(int x, int y, int w, int h) {
        playspot.setRect(x, y, w, h);
    }

    /**
     * The playspot bounding rectangle, see the setPlayspot for details.
     *
     * @return The playspot Rectangle object.
     */
    public Rectangle getPlayspot() {
        return playspot;
    }
    public static BufferedImage addButton =
            ImageUtilities.createBufferedImage(LibraryFileLabel.class.getResource("resources/buttonLibraryInsert.png"));
    static BufferedImage dirClosedButton =
            ImageUtilities.createBufferedImage(LibraryFileLabel.class.getResource("resources/buttonLibraryFolder.png"));
    static BufferedImage dirOpenButton =
            ImageUtilities.createBufferedImage(LibraryFileLabel.class.getResource("resources/buttonLibraryOFolder.png"));
    static BufferedImage playButton =
            ImageUtilities.createBufferedImage(LibraryFileLabel.class.getResource("resources/buttonLibraryPlay.png"));
    static BufferedImage playUnselectedButton =
            ImageUtilities.createBufferedImage(LibraryFileLabel.class.getResource("resources/buttonLibraryPlayUnselected.png"));
    static BufferedImage stopButton =
            ImageUtilities.createBufferedImage(LibraryFileLabel.class.getResource("resources/buttonLibraryStop.png"));
    public static BufferedImage webResourceIcon14 =
            ImageUtilities.createBufferedImage(LibraryFileLabel.class.getResource("resources/iconMediaServer14.png"));
    public static BufferedImage webResourceIcon18 =
            ImageUtilities.createBufferedImage(LibraryFileLabel.class.getResource("resources/iconMediaServer18.png"));
    public static BufferedImage webResourceIcon14d =
            ImageUtilities.createBufferedImage(LibraryFileLabel.class.getResource("resources/iconMediaServer14_d.png"));
    public static BufferedImage webResourceIcon18d =
            ImageUtilities.createBufferedImage(LibraryFileLabel.class.getResource("resources/iconMediaServer18_d.png"));
    public static BufferedImage nettrekkerResourceIcon14 =
            ImageUtilities.createBufferedImage(LibraryFileLabel.class.getResource("resources/iconNettrekker14.png"));
    public static BufferedImage nettrekkerResourceIcon18 =
            ImageUtilities.createBufferedImage(LibraryFileLabel.class.getResource("resources/iconNettrekker18.png"));
    private static int folderSizeOffset = 0;

    /**
     * Paints the hotspot associated with this label into the specified Graphics with the given bounds.
     *
     * @param g The graphics to paint into.
     * @param label The resource label to paint.
     * @param isSelected The selected state of the label.
     * @param bounds The bounding rectangle to paint into.
     */
    public static void paintHotspot(Graphics g, ResourceLabel label, boolean isSelected, Rectangle bounds) {
        if (!label.isEnabled()) {
            return;
        }

        boolean isDirectory = label.isContainer();

        if (isSelected) {
            int x = bounds.x;
            int y = bounds.y;
            int w = bounds.width;
            int h = bounds.height;
            int bw = w;
            int bh = h;

            if (label.isPressed()) {
                // The pressed state shifts the button one pixel down and right. The hotspot moves
                // with it.
                x = x + 1;
                y = y + 1;
            }

            if (isDirectory) {
                bw = dirOpenButton.getWidth();
                bh = dirOpenButton.getHeight();
                // folderSizeOffset is added to both sides, and the folder image is scaled to that
                // size. At 0 it draws at its natural size.
                bw = bw + folderSizeOffset;
                bh = bh + folderSizeOffset;

                // The button is anchored to the bottom-right corner of bounds. For example, a
                // 100x80 bound and a 16x16 image put it at (84, 64) relative to bounds.
                g.drawImage(dirOpenButton, x + (w - bw), y + (h - bh), bw, bh, null);
            } else {
                bw = addButton.getWidth();
                bh = addButton.getHeight();

                g.drawImage(addButton, x + (w - bw), y + (h - bh), null);
            }

            // The hotspot is recomputed on every selected paint, so clicks only hit where the
            // button was last drawn. Unselected painting leaves the old hotspot unchanged, but
            // isHotspotClick also requires the label to be selected.
            label.setHotspot(x + (w - bw), y + (h - bh), bw, bh);
        } else {
            if (isDirectory) {
                int bw = dirClosedButton.getWidth();
                int bh = dirClosedButton.getHeight();
                int x = bounds.x;
                int y = bounds.y;
                int w = bounds.width;
                int h = bounds.height;

                bw = bw + folderSizeOffset;
                bh = bh + folderSizeOffset;
                g.drawImage(dirClosedButton, x + (w - bw), y + (h - bh), bw, bh, null);
            }
        }
    }

    /**
     * Paints the playbutton associated with this label into the specified Graphics with the given bounds.
     *
     * @param graphics The graphics to paint into.
     * @param label The resource label to paint.
     * @param isSelected The selected state of the label.
     * @param bounds The bounding rectangle to paint into.
     * @param listView True if painting in list view.
     */
    public static void paintPlaybutton(Graphics graphics, ResourceLabel label, boolean isSelected, Rectangle bounds, boolean listView) {
        if (!label.isEnabled()) {
            return;
        }

        boolean isDirectory = label.isContainer();

        if (!isDirectory) {
            // A copy of the Graphics is used so the alpha composite set for unselected labels does
            // not leak to the caller.
            Graphics2D g = (Graphics2D) graphics.create();
            Object obj = label.getObject();
            File file = getResourceFile(obj);

            // Returning here skips g.dispose() on the copied Graphics.
            if (file == null) {
                return;
            }

            if (!SimpleAudioPlayer.supportsFile(file)) {
                return;
            }

            BufferedImage icon = null;
            if (isSelected) {
                if (label.isPreviewing()) {
                    icon = stopButton;
                } else {
                    icon = playButton;
                }
            } else {
                icon = playUnselectedButton;
                // Unselected play buttons are drawn at 80% opacity.
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));
            }

            int bw = icon.getWidth();
            int bh = icon.getHeight();

            int x = bounds.x;
            int y = bounds.y;
            int w = bounds.width;
            int h = bounds.height;

            if (label.isPlayPressed()) {
                x = x + 1;
                y = y + 1;
            }

            if (listView) {
                //In list mode, prevent overlapping with hotspot
                g.drawImage(icon, x + (w - (bw * 2) - 3), y + (h - bh), null);
                label.setPlayspot(x + (w - (bw * 2) - 3), y + (h - bh), bw, bh);
            } else {
                g.drawImage(icon, x, y + (h - bh), null);
                label.setPlayspot(x, y + (h - bh), bw, bh);
            }

            g.dispose();
        }
    }

    /**
     * This unwraps a label, then a ResourceObject, then an audio entry on a VisualComponent, in
     * that order. It returns null unless a File remains at the end.
     */
    public static File getResourceFile(Object obj) {
        if (obj instanceof ResourceLabel) {
            obj = ((ResourceLabel) obj).getObject();
        }

        if (obj instanceof ResourceObject) {
            obj = ((ResourceObject) obj).getObject();
        }

        if (obj instanceof VisualComponent) {
            Object ae = ((VisualComponent) obj).getValue(AudioUtilities.KEY_AUDIO);
            if (ae != null) {
                if (ae instanceof AudioEntry) {
                    obj = ((AudioEntry) ae).getFile();
                }
            }
        }


        if (!(obj instanceof File)) {
            return null;
        }

        return (File) obj;
    }

    /**
     * Paints the webbutton associated with this label into the specified Graphics with the given bounds.
     *
     * @param g The graphics to paint into.
     * @param label The resource label to paint.
     * @param isSelected The selected state of the label.
     * @param draggable Whether the label is draggable.
     * @param bounds The bounding rectangle to paint into.
     * @param listView True if painting in list view.
     */
    public static void paintWebResource(Graphics g, ResourceLabel label, boolean isSelected, boolean draggable, Rectangle bounds, boolean listView) {
        //Skip disabled web resources
        if (!label.isEnabled() && !label.isLocalResource()) {
            return;
        }

        boolean isNT = label instanceof NettrekkerLibraryObject.NettrekkerLibraryFileLabel;
        if (listView) {
            if (!isNT) {
                // Icons are drawn at fixed positions relative to the Graphics origin, not relative
                // to any bounds.
                g.drawImage(webResourceIcon14, 5, 2, 14, 14, null);
            } else {
                g.drawImage(nettrekkerResourceIcon14, 5, 2, 14, 14, null);
            }
        } else {
            if (!isNT) {
                g.drawImage(webResourceIcon18, 2, 2, 18, 18, null);
            } else {
                g.drawImage(nettrekkerResourceIcon18, 2, 2, 18, 18, null);
            }
        }
    }
    Vector listeners = new Vector();

    /**
     * Adds an ActionListener to this object.
     *
     * @param actionListener The ActionListener to add.
     */
    public void addActionListener(ActionListener actionListener) {
        listeners.add(actionListener);
    }

    /**
     * Removes the specified ActionListener.
     *
     * @param actionListener The ActionListener to remove.
     */
    public void removeListener(ActionListener actionListener) {
        listeners.remove(actionListener);
    }

    /**
     * Fires all ActionListener objects registered to this ActionListener.
     *
     * @param e The ActionEvent to fire.
     */
    public void fireActionListeners(ActionEvent e) {
        // Listeners run in order of registration on the calling thread. A listener that throws
        // stops the rest.
        for (int i = 0; i < listeners.size(); i++) {
            ActionListener listener = (ActionListener) listeners.get(i);
            listener.actionPerformed(e);
        }
    }
    float volume = 1f;
    /**
     * A single player is shared by all labels, so starting a preview on one label replaces the
     * file playing for another.
     */
    private static SimpleAudioPlayer audioPlayer;

    /**
     * Sets the volume for playback for this label object, which will be applied to the playback
     * object.
     *
     * @param volume The volume, a value between 0 and 1.
     */
    public void setPlaybackVolume(float volume) {
        if (this.volume != volume) {
            this.volume = volume;
            if (audioPlayer != null) {
                audioPlayer.setVolume(volume);
            }
        }
    }

    /**
     * Returns the volume for playback for this label object, which will be applied to the playback
     * object, a value between 0 and 1.
     *
     * @return The volume, a value ranging from 0 to 1.
     */
    public float getPlaybackVolume() {
        // The getter reads back from the live player, so this label's stored volume follows
        // whatever the shared player currently uses.
        if (audioPlayer != null) {
            volume = audioPlayer.getVolume();
        }

        return volume;
    }

    private void playFile(final ResourceLabel label) {
        final File file = getResourceFile(label);
        if (file == null) {
            return;
        }


        Runnable r = new Runnable() {

            public void run() {
                //play the file
                try {
                    // The player is created, started and reused on the event thread through
                    // invokeLater, not on the thread that handled the click.
                    if (audioPlayer == null) {
                        audioPlayer = SimpleAudioPlayer.getAudioPlayer(file);
                        audioPlayer.setVolume(volume);
                        audioPlayer.start();
                    } else {
                        audioPlayer.setVolume(getPlaybackVolume());
                        File af = audioPlayer.getFile();
                        // Playing the same file again toggles between stopping and starting. A
                        // different file is swapped into the same player.
                        if (af != null && af.equals(file)) {
                            if (audioPlayer.isPlaying()) {
                                audioPlayer.stop();
                            } else {
                                audioPlayer.start();
                            }
                        } else {
                            audioPlayer.setFile(file);
                            audioPlayer.start();
                        }
                    }

                    // Previewing is set to true even when the toggle just stopped playback. The
                    // change listener corrects it when the player reports its state.
                    setPreviewing(true);
                    // The listener is added on every play, so it can be registered on the player
                    // more than once.
                    audioPlayer.addChangeListener(audioPlayerChangeListener);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };

        SwingUtilities.invokeLater(r);
    }

    private void stopAudio() {
        setPreviewing(false);
        if (audioPlayer != null) {
            try {
                audioPlayer.stop();
                audioPlayer.dispose();
                // Dispose runs before the listener is removed. Any exception from these calls is
                // swallowed, and then the player reference is not cleared.
                audioPlayer.removeChangeListener(audioPlayerChangeListener);
                audioPlayer = null;
            } catch (Exception e) {
            }
        }
    }

    public static void stopAllPlayback() {
        if (audioPlayer != null) {
            try {
                audioPlayer.stop();
                audioPlayer.dispose();
                // This drops every label's listener, and no label's previewing flag is reset here.
                audioPlayer.removeAllChangeListeners();
                audioPlayer = null;
            } catch (Exception e) {
            }
        }
    }

    /*
     * Inner class to detect when an audio object has stopped playing.
     */
    ChangeListener audioPlayerChangeListener = new ChangeListener() {

        public void stateChanged(ChangeEvent e) {
            SimpleAudioPlayer obj = (SimpleAudioPlayer) e.getSource();
            try {
                File f = obj.getFile();
                if (obj.isPlaying() && f != null && f.equals(getResourceFile(ResourceLabel.this))) {
                    setPreviewing(true);
                } else {
                    setPreviewing(false);
                }
            } catch (Exception e1) {
                //Ignore if something goes wrong with the reset
            }
        }
    };
    String tooltip;

    public void mouseDragged(MouseEvent e) {
        setPressed(false);
        setPlayPressed(false);
    }

    public void mouseMoved(MouseEvent e) {
        setPressed(false);
        setPlayPressed(false);
        if (isSelected()) {
            if (isHotspotClick(e.getPoint())) {
                // The original tooltip is captured only once, before the first override, so it can
                // be restored when the pointer leaves the buttons.
                if (tooltip == null) {
                    tooltip = getToolTipText();
                }
                if (isContainer()) {
                    setToolTipText(Strings.Get("LibraryFileLabel.ClickToOpenFolderTip"));
                } else {
                    setToolTipText(Strings.Get("LibraryFileLabel.ClickToAddFileTip"));
                }

            } else if (isPlayspotClick(e.getPoint())) {
                if (tooltip == null) {
                    tooltip = getToolTipText();
                }
                if (isPreviewing()) {
                    setToolTipText(Strings.Get("LibraryFileLabel.ClickToStopPreviewTip"));
                } else {
                    setToolTipText(Strings.Get("LibraryFileLabel.ClickToPreviewTip"));
                }
            } else {
                if (tooltip != null) {
                    // getToolTipText() can return null after setToolTipText(null); restoring would
                    // then throw here.
                    if (!getToolTipText().equals(tooltip)) {
                        setToolTipText(tooltip);
                    }
                }
            }
        } else {
            if (tooltip != null) {
                if (!getToolTipText().equals(tooltip)) {
                    setToolTipText(tooltip);
                }
            }
        }
    }

    public void mouseClicked(MouseEvent e) {
        //Only single clicks trigger the buttons
        if (e.getClickCount() > 1) {
            return;
        }

        // An action fires only when the press began on the same button. A drag clears the pressed
        // state and cancels it.
        if (isPressed() && isHotspotClick(e.getPoint())) {
            ActionEvent actionEvent = new ActionEvent(ResourceLabel.this, ActionEvent.ACTION_PERFORMED, getText());
            fireActionListeners(actionEvent);
            setPressed(false);
        } else if (isPlayPressed() && isPlayspotClick(e.getPoint())) {
            // The play action carries the command "play " followed by the label text, so listeners
            // can tell it apart from the hotspot action, whose command is the bare text.
            ActionEvent actionEvent = new ActionEvent(ResourceLabel.this, ActionEvent.ACTION_PERFORMED, "play " + getText());
            fireActionListeners(actionEvent);
            setPlayPressed(false);
            // The local previewing flag decides between playing and stopping. Playing the same
            // file again goes through playFile's toggle logic.
            if (!isPreviewing()) {
                playFile(ResourceLabel.this);
            } else {
                stopAudio();
            }
        }
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
        //Only single clicks press the buttons
        if (e.getClickCount() == 1) {
            if (isHotspotClick(e.getPoint())) {
                setPressed(true);
            } else if (isPlayspotClick(e.getPoint())) {
                setPlayPressed(true);
            }
        }
    }

    public void mouseReleased(MouseEvent e) {
    }

    /**
     * Queue of labels with large images, allowing only one of them to render at a time.
     */
    static class RenderQueue extends Stack {

        ResourceLabel lock = null;

        /**
         * Adds the specified resource label to the list of values, which enables loading
         * of large files.
         *
         * @param label The ResourceLabel to add to the list.
         */
        public synchronized void addToQueue(ResourceLabel label) {
            // Adding a label again moves it to the top of the stack instead of creating a
            // duplicate entry.
            if (contains(label)) {
                remove(label);
            }

            push(label);
        }

        /**
         * Lets the specified resource label lock if none exists.
         * @param label The label to lock.
         *
         * @return True if the label is lockable, (not locked by another label), false otherwise.
         */
        public synchronized boolean lock(ResourceLabel label) {
            // Only one label holds the lock at a time. Asking again while already holding it
            // succeeds, so repeated polling by the owner is safe.
            if (lock != null && lock != label) {
                return false;
            }
            lock = label;
            return true;
        }

        /**
         * Releases the lock on the specified resource label.
         * @param label The label to release.
         */
        public synchronized void release(ResourceLabel label) {
            // Removing a label that is not on the stack has no effect.
            remove(label);
            if (lock == label) {
                lock = null;
            }
        }
    }
}
