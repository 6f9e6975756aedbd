/*
 * A camera capture panel: it shows a live camera feed through a selectable shape mask with a zoom
 * factor, can freeze the frame, and exports the masked frame as a zipped snippet file. A
 * CardLayout switches among an init card, a capture card and an error card, and each switch is
 * announced through the "mode change" client property so the zoom and settings controls follow it.
 * startPreviewing and stopPreviewing set request flags on the event thread and hand the camera
 * work to a background task. That task holds the class lock, because every panel shares one static
 * video capture. The inner PlaybackPanel pulls frames on each repaint into captureImage, which
 * getCaptureImage and getCaptureFile then reuse for export.
 */
package com.t4l.animation;

import com.obberex.geom.RectangleReader;
import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.debug.Debugger;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedTextArea;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.image.ImageUtilities;
import com.t4l.image.JpegImageToolkit;
import com.t4l.io.FileManager;
import com.t4l.io.ReadOnlyFile;
import com.t4l.plaf.RoundedBorderUI;
import com.t4l.plaf.mac.CircleButtonUI;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FloatSlider;
import com.t4l.swing.ToolbarButton;
import com.t4l.swing.library.LibraryUtils;
import com.t4l.util.Strings;
import com.t4l.visual.AbstractVisualGroup;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLZipWriter;

import java.awt.AlphaComposite;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Subclasses supply doSnapshot, which the snapshot button calls; everything else, including the
 * camera lifecycle, is handled here.
 */
public abstract class DVCapturePanel extends JPanel
{
    ///Class Variables
    public static Font preferredFont = UIManager.getFont("Label.font").deriveFont(11.0f);

    ///Instance Variables
    ApplicationFrame frame;

    /**
     * Target size of the playback area and of the mask; updateShape and updatePlaybackImage both
     * read it, so it must be set before the first updateShape call in the constructor.
     */
    Dimension captureDimension;

    JPanel cameraCapturePanel;
    JPanel cameraInitPanel;
    JPanel cameraErrorPanel;

    PlaybackPanel playbackPanel;

    /**
     * Current video source, or null while not previewing; it is set by _startPreviewing or
     * isMissing and cleared on a setup error, on stop and after the missing-camera probe.
     */
    AbstractVideoCapture capture;

    LocalizedButton snapshotButton;
    LocalizedButton freezeButton;
    /**
     * pauseIcon is shown while frames are live and playIcon while frozen, so the button shows the
     * action a click will take.
     */
    Icon pauseIcon;
    Icon playIcon;

    LocalizedToggleButton squareShapeButton;
    LocalizedToggleButton circleShapeButton;
    LocalizedToggleButton ovalShapeButton;
    LocalizedToggleButton starShapeButton;
    LocalizedToggleButton heartShapeButton;

    public JToolBar sizeToolbar;
    public LocalizedButton changeSettingsButton;

    /**
     * Range 1 to 6; every change is copied into shapeSize through the change listener added in the
     * constructor.
     */
    FloatSlider sizeSlider;

    ToolbarButton emsmallenButton;
    ToolbarButton embiggenButton;

    /**
     * Zoom factor, where 1 means no zoom: the frame is drawn at shapeSize times the target size
     * and centred, so only its middle shows.
     */
    float shapeSize = 1;

    VisualShape squareShape;
    VisualShape circleShape;
    VisualShape ovalShape;

    VisualShape starShape;
    VisualShape heartShape;

    /**
     * Active mask; it starts as the square and may be null if its snippet resource failed to load,
     * which updateShape tolerates.
     */
    VisualShape curShape;

    JPopupMenu cameraMenu;
    LocalizedMenuItem mirrorItem;
    LocalizedMenuItem copyItem;

    LocalizedTextArea initLabel;

    LocalizedTextArea errorTextArea;
    LocalizedTextArea suggestionTextArea;
    LocalizedButton retryButton;

    /**
     * Last frame taken from the camera, possibly mirrored; while frozen it is kept unchanged and
     * both painting and export read it.
     */
    BufferedImage captureImage;

    /**
     * True while frames are pulled live; false freezes the current frame.
     */
    private boolean cameraPreviewing = true;
    /**
     * cameraStarting and cameraStopping act as one-shot tokens: a request sets one, the background
     * task clears it before working, and an opposite request clears a pending one so that task
     * exits without acting.
     */
    private boolean cameraStarting = false;
    private boolean cameraStopping = false;

    /**
     * These card names are also the values of the "mode change" client property, and the listener
     * compares them by identity, so only these constants should be passed to showPanel.
     */
    public static final String INIT_PANEL = "init_panel";
    public static final String CAPTURE_PANEL = "capture_panel";
    public static final String ERROR_PANEL = "error_panel";

    /**
     * Counts exports by this panel, giving names like "Capture 3".
     */
    private int captureCount = 0;

    /**
     * Paints the masked and zoomed camera frame; it refreshes captureImage on every paint.
     */
    class PlaybackPanel extends JPanel {
        AbstractVideoCapture capture;
        BufferedImage playbackImage;
        Color background = MiscAWT.getColor("Panel.background", Color.gray);

	/**
	 * Repaints whenever the capture reports a change, which is how new frames reach the screen.
	 */
	ChangeListener repaintListener = new ChangeListener(){
		public void stateChanged(ChangeEvent e){
			if (capture!=null) repaint();
		}
	};

        /**
         * Besides attaching the capture, it builds the outer panel's popup menu with copy and
         * mirror items that share the outer actionListener.
         */
        public PlaybackPanel(AbstractVideoCapture capture)
        {
            setCapture(capture);
            cameraMenu = new JPopupMenu();
            mirrorItem = new LocalizedMenuItem("DVCameraLibraryObject.MirrorCapture");
            mirrorItem.addActionListener(actionListener);
            copyItem = new LocalizedMenuItem("DVCameraLibraryObject.CopyCapture");
            copyItem.addActionListener(actionListener);
            cameraMenu.add(copyItem);
            cameraMenu.add(mirrorItem);

            addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent e) { maybeShowPopup(e); }
                public void mouseReleased(MouseEvent e) { maybeShowPopup(e); }
                // Called on both press and release because platforms raise the popup trigger on
                // different events; a visible menu just consumes the event, otherwise it is shown
                // later on the event thread at the click point.
                private void maybeShowPopup(MouseEvent e) {
                    if (LibraryUtils.isPopupTrigger(e)) {
                        if (cameraMenu.isVisible()) {
                            e.consume();
                        } else {
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    cameraMenu.show(PlaybackPanel.this, e.getX(), e.getY());
                                }
                            });
                        }
                    }
                }
            });
        }

	/**
	 * Moves the repaint listener from the old capture to the new one so a replaced source stops
	 * repainting this panel; null simply detaches.
	 */
	public void setCapture(AbstractVideoCapture capture){
		if (this.capture!=null && this.capture!=capture){
			this.capture.removeChangeListener(repaintListener);
		}
		this.capture = capture;
		if (this.capture!=null) this.capture.addChangeListener(repaintListener);
	}
	
        /**
         * Whether captureImage was fetched from the camera on this pass. On freezing, the first
         * pass flips it to false and keeps the image, so mirroring, which only runs on live
         * frames, is not applied to the same frozen frame twice.
         */
        boolean captureIsLive = false;
        private void updatePlaybackImage()
        {
            if(capture == null)
                return;

            if(captureImage == null) {
                captureImage = capture.getPlaythroughImage();
                captureIsLive = true;
            } else if (!cameraPreviewing && captureIsLive) {
                captureIsLive = false;
            } else if (cameraPreviewing) {
                captureImage = capture.getPlaythroughImage();
                captureIsLive = true;
            }

            if(captureIsLive && captureImage != null && isMirroring())
            {
                // Scaling x by -1 and then translating by -width maps x to width - x; for a
                // 640-wide frame pixel 0 lands at 640, the right edge, and 639 at 1.
                AffineTransform transform = AffineTransform.getScaleInstance(-1,1);
                transform.translate(-captureImage.getWidth(), 0);
                AffineTransformOp atop = new AffineTransformOp(transform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
                // A null destination makes the filter return a new image, which replaces
                // captureImage.
                captureImage = atop.filter(captureImage, null);
            }

            if(capture == null)
                return;
            int w = captureDimension.width;
            int h = captureDimension.height;
            if(playbackImage == null)
            {
                // Checked out once at captureDimension size and reused on later paints.
                playbackImage = ImageUtilities.checkoutImage(w, h);
            }
            Graphics2D g2 = playbackImage.createGraphics();
            // Clearing leaves every pixel transparent; the mask is then painted opaque with
            // SrcOver, and SrcIn draws the frame only where the mask has alpha, so pixels outside
            // the shape stay transparent and the white fill in paintComponent shows through.
            g2.setComposite(AlphaComposite.Clear);
            g2.fillRect(0,0, w,h);

            if(curShape != null) {
                g2.setComposite(AlphaComposite.SrcOver);
                curShape.paint(g2, false);
            }

            g2.setComposite(AlphaComposite.SrcIn);
            // The zoom uses the panel's current size. At 320x240 with shapeSize 1.5, nw=480,
            // nh=360, nx=80, ny=60, so the frame is drawn at (-80,-60) and the central 320x240
            // shows.
            int nw = (int)(getWidth()*shapeSize);
            int nh = (int)(getHeight()*shapeSize);
            int nx = (int)((nw-getWidth())*0.5);
            int ny = (int)((nh-getHeight())*0.5);
            g2.drawImage(captureImage, -nx,-ny, nw, nh, null);
            g2.dispose();
        }

        /**
         * Fills white, then stretches the composed image over the whole panel; nothing is drawn
         * while there is no capture.
         */
        protected void paintComponent(Graphics g)
        {
            super.paintComponent(g);

            if(capture == null)
                return;

            updatePlaybackImage();

            Graphics2D g2 = (Graphics2D)g;
            g2.setColor(Color.white);
            g2.fillRect(0,0, getWidth(), getHeight());
            g2.drawImage(playbackImage, 0,0, getWidth(),getHeight(), null);
            g2.dispose();
        }
    }

    /**
     * Wraps an icon with extra empty space; the reported size includes the insets, and painting
     * shifts by the left and top insets, then shifts back so the caller's graphics origin is
     * unchanged.
     */
    class PaddedIcon implements Icon {
        Icon orig;
        Insets i;

        public PaddedIcon(Icon orig, Insets i) {
            this.orig = orig;
            this.i = i;
        }

        public int getIconHeight() {
            return orig.getIconHeight()+i.top + i.bottom;
        }

        public int getIconWidth() {
            return orig.getIconWidth()+i.left + i.right;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            g.translate(i.left, i.top);
            orig.paintIcon(c, g, x, y);
            g.translate(-i.left, -i.top);
        }
    }

    /**
     * A single listener serves every button and menu item, and dispatches on the event source by
     * identity.
     */
    ActionListener actionListener = new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            Object src = e.getSource();
            if(src == snapshotButton) {
                doSnapshot();
            } else if (src == freezeButton) {
                // Freezing only toggles when a capture exists; the icon switches to show the
                // opposite action.
                if(capture != null)
                {
                    if(cameraPreviewing)
                    {
                        cameraPreviewing = false;
                        freezeButton.setIcon(playIcon);
                    } else {
                        cameraPreviewing = true;
                        freezeButton.setIcon(pauseIcon);
                    }
                }
            } else if (src == squareShapeButton)
            {
                // The mask is reshaped only when the selection actually changes.
                if(curShape != squareShape)
                {
                    curShape = squareShape;
                    updateShape();
                }
            } else if (src == circleShapeButton)
            {
                if(curShape != circleShape)
                {
                    curShape = circleShape;
                    updateShape();
                }
            } else if (src == ovalShapeButton)
            {
                if(curShape != ovalShape)
                {
                    curShape = ovalShape;
                    updateShape();
                }
            } else if (src == starShapeButton)
            {
                if(curShape != starShape)
                {
                    curShape = starShape;
                    updateShape();
                }
            } else if (src == heartShapeButton)
            {
                if(curShape != heartShape)
                {
                    curShape = heartShape;
                    updateShape();
                }
            } else if (src == emsmallenButton)
            {
                // Zoom steps by whole units and is clamped, so 1.5 minus one gives 0.5, which is
                // raised to the minimum of 1. Setting the slider fires its listener, which updates
                // shapeSize.
                float c = sizeSlider.getFloatValue() - 1;
                if(c < sizeSlider.getFloatMinimum())
                    c = sizeSlider.getFloatMinimum();
                sizeSlider.setFloatValue(c);
            } else if (src == embiggenButton)
            {
                float c = sizeSlider.getFloatValue() + 1;
                if(c > sizeSlider.getFloatMaximum())
                    c = sizeSlider.getFloatMaximum();
                sizeSlider.setFloatValue(c);
            } else if (src == mirrorItem) {
                boolean b = isMirroring();
                // Toggles the roaming preference; isMirroring reads it on every frame, so the
                // change shows on the next repaint.
                PreferenceManager.roaming.setBoolean(DV_CAMERA_MIRROR_KEY, !b);
            } else if (src == copyItem) {
                doCopyCamera();
            } else if (src == retryButton) {
                startPreviewing();
            }
        }
    };
    /**
     * One capture shared by all panels in the process; it is created lazily in getCapture and
     * dropped by reset.
     */
    private static SharedVideoCapture sharedCapture;

    /**
     * Shows both the snapshot and freeze buttons.
     */
    public DVCapturePanel(ApplicationFrame frame, Dimension d)
    {
        this(frame, d, true, true);
    }

    public DVCapturePanel(ApplicationFrame frame, Dimension d, boolean showSnapshot, boolean showFreeze)
    {
        // The three cards are added at the end of the constructor, and the init card is shown
        // first.
        super(new CardLayout());
        this.frame = frame;
        captureDimension = d;
        // Created with no capture; fixing its preferred, minimum and maximum sizes to
        // captureDimension keeps the preview the same size as the mask.
        playbackPanel = new PlaybackPanel(null);
        playbackPanel.setPreferredSize(captureDimension);
        playbackPanel.setMinimumSize(captureDimension);
        playbackPanel.setMaximumSize(captureDimension);
        snapshotButton = new LocalizedButton(new PaddedIcon(Tech4Learning.getIcon("animation/resources/buttonSnapPicture.png"),new Insets(0,1,0,0)));
        snapshotButton.setToolTipText(Strings.getDefaultStrings(), "DVCameraLibraryObject.CaptureTooltip");
        snapshotButton.setUI(new CircleButtonUI(37f));
        snapshotButton.addActionListener(actionListener);

        pauseIcon = new PaddedIcon(Tech4Learning.getIcon("animation/resources/pause.png"),new Insets(0,1,0,0));
        playIcon = new PaddedIcon(Tech4Learning.getIcon("animation/resources/play.png"),new Insets(0,1,0,0));
        freezeButton = new LocalizedButton(pauseIcon);
        freezeButton.setToolTipText(Strings.getDefaultStrings(), "DVCameraLibraryObject.FreezeTooltip");
        freezeButton.setUI(new CircleButtonUI(37f));
        freezeButton.addActionListener(actionListener);

        // Only the outer ends of the shape toolbar get side padding, so the five buttons read as
        // one group.
        Insets shapeInsetsL = new Insets(3,6,3,0);
        Insets shapeInsetsM = new Insets(3,0,3,0);
        Insets shapeInsetsR = new Insets(3,0,3,6);
        squareShapeButton = new LocalizedToggleButton(new PaddedIcon(Tech4Learning.getIcon("animation/resources/panelCaptureRect.png"), shapeInsetsL));
        circleShapeButton = new LocalizedToggleButton(new PaddedIcon(Tech4Learning.getIcon("animation/resources/panelCaptureCircle.png"), shapeInsetsM));
        ovalShapeButton = new LocalizedToggleButton(new PaddedIcon(Tech4Learning.getIcon("animation/resources/panelCaptureOval.png"), shapeInsetsM));
        starShapeButton = new LocalizedToggleButton(new PaddedIcon(Tech4Learning.getIcon("animation/resources/panelCaptureStar.png"), shapeInsetsM));
        heartShapeButton = new LocalizedToggleButton(new PaddedIcon(Tech4Learning.getIcon("animation/resources/panelCaptureHeart.png"), shapeInsetsR));
        squareShapeButton.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(), "DVCameraLibraryObject.RectTooltip"));
        circleShapeButton.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(), "DVCameraLibraryObject.CircleTooltip"));
        ovalShapeButton.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(), "DVCameraLibraryObject.OvalTooltip"));
        starShapeButton.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(), "DVCameraLibraryObject.StarTooltip"));
        heartShapeButton.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(), "DVCameraLibraryObject.HeartTooltip"));

        JToolBar modeToolbar = new JToolBar();
        modeToolbar.setFloatable(false);
        modeToolbar.add(squareShapeButton);
        modeToolbar.add(circleShapeButton);
        modeToolbar.add(ovalShapeButton);
        modeToolbar.add(starShapeButton);
        modeToolbar.add(heartShapeButton);

        // The ButtonGroup keeps a single shape selected; square is preselected to match the
        // initial curShape.
        ButtonGroup bg = new ButtonGroup();
        bg.add(squareShapeButton);
        bg.add(circleShapeButton);
        bg.add(ovalShapeButton);
        bg.add(starShapeButton);
        bg.add(heartShapeButton);
        squareShapeButton.setSelected(true);

        setButtonUI(squareShapeButton);
        setButtonUI(circleShapeButton);
        setButtonUI(ovalShapeButton);
        setButtonUI(starShapeButton);
        setButtonUI(heartShapeButton);

        sizeSlider = new FloatSlider(1,6);
        sizeSlider.setFloatValue(1);
        sizeSlider.setOpaque(false);

        // On Mac the zoom buttons get a wider inset.
        int inset = 1;
        if(OSTricks.usingMac)
            inset = 4;

        ImageIcon icon = Tech4Learning.getIcon("animation/resources/panelCaptureZoomS.png");
        emsmallenButton = new ToolbarButton(icon,null,inset,false,false);
        icon = Tech4Learning.getIcon("animation/resources/panelCaptureZoomB.png");
        embiggenButton = new ToolbarButton(icon,null,inset,false,false);
        emsmallenButton.addActionListener(actionListener);
        embiggenButton.addActionListener(actionListener);

        JToolBar emsmallenToolbar = new JToolBar();
        emsmallenToolbar.setFloatable(false);
        emsmallenToolbar.add(emsmallenButton);

        JToolBar embiggenToolbar = new JToolBar();
        embiggenToolbar.setFloatable(false);
        embiggenToolbar.add(embiggenButton);
        
        sizeSlider.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent e) {
				setShapeSize(sizeSlider.getFloatValue());
			}
        });
        
        changeSettingsButton = new LocalizedButton("CAMERA_MODE_CHANGE_SETTINGS");
        changeSettingsButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				changeSettings();
			}
        });
        
        sizeToolbar = new JToolBar();
        sizeToolbar.setFloatable(false);
        sizeToolbar.add(emsmallenButton);
        sizeToolbar.add(sizeSlider);
        sizeToolbar.add(embiggenButton);
        
        // Reacts to the "mode change" property that showPanel sets: zoom and settings controls are
        // enabled only while the capture card is visible. The identity test works because
        // showPanel is given the card constants.
        addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt){
				Object newValue = evt.getNewValue();
				if("mode change".equals(evt.getPropertyName())){
					sizeToolbar.setEnabled(newValue==CAPTURE_PANEL);
					emsmallenButton.setEnabled(newValue==CAPTURE_PANEL);
					sizeSlider.setEnabled(newValue==CAPTURE_PANEL);
					embiggenButton.setEnabled(newValue==CAPTURE_PANEL);
					changeSettingsButton.setEnabled(newValue==CAPTURE_PANEL);
				}
			}
        });

        // The slider keeps its natural height but is fixed at 160 pixels wide.
        Dimension dim = sizeSlider.getPreferredSize();
        dim.setSize(160, dim.height);
        sizeSlider.setPreferredSize(dim);
        sizeSlider.setMinimumSize(dim);

        // Rows from top: the bordered preview, shape toolbar, zoom toolbar, settings button, the
        // snapshot and freeze buttons, then a filler.
        cameraCapturePanel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		c.insets = new Insets(4, 4, 4, 4);
		c.gridheight = 1;
		c.gridwidth = 2;
        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 1;
        c.weighty = 0;
		c.anchor = GridBagConstraints.NORTH;
		JPanel p = new JPanel();
		p.setBorder(new RoundedBorder());
		p.add(playbackPanel);
		cameraCapturePanel.add(p, c);
        c.gridy++;
        c.weighty = 0;
        cameraCapturePanel.add(modeToolbar, c);
        c.gridy++;
        c.fill = GridBagConstraints.NONE;
        cameraCapturePanel.add(sizeToolbar, c);
        c.gridy++;
        c.fill = GridBagConstraints.NONE;
        cameraCapturePanel.add(changeSettingsButton, c);
        // With both buttons, each spans one column with half the width weight, anchored east and
        // west, so they meet at the centre.
        if(showSnapshot && showFreeze)
        {
            c.gridwidth = 1;
            c.fill = GridBagConstraints.NONE; c.gridy++;
            c.weightx = 0.5;
            c.weighty = 0;
            c.anchor = GridBagConstraints.EAST;
            cameraCapturePanel.add(snapshotButton, c);
            c.gridx++;
            c.anchor = GridBagConstraints.WEST;
            cameraCapturePanel.add(freezeButton, c);
        } else if(showSnapshot) {
            c.gridy++;
            c.weightx = 0;
            c.weighty = 0;
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.NORTH;
            cameraCapturePanel.add(snapshotButton, c);
        } else if(showFreeze) {
            c.gridy++;
            c.weightx = 0;
            c.weighty = 0;
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.NORTH;
            cameraCapturePanel.add(freezeButton, c);
        }
        // The filler row takes all vertical slack, keeping the controls at the top.
        c.gridy++;
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1;
        cameraCapturePanel.add(new JPanel(), c);
        cameraCapturePanel.setBorder(BorderFactory.createLineBorder(Color.lightGray));
        cameraCapturePanel.setBackground(Color.white);MiscAWT.tintPanel(cameraCapturePanel, Color.white);

        // Any of these may be null if its resource fails to load. This runs after playbackPanel
        // exists, because updateShape repaints it.
        squareShape = createShape("square.snippet");
        circleShape = createShape("circle.snippet");
        ovalShape = createShape("oval.snippet");
        starShape = createShape("star.snippet");
        heartShape = createShape("heart.snippet");
        curShape = squareShape;
        updateShape();

        initLabel = new LocalizedTextArea("DVCameraLibraryObject.Init");
        initLabel.setEditable(false);
        initLabel.setFont(new Font("SansSerif",Font.PLAIN, 12));

        cameraInitPanel = new JPanel(new GridBagLayout());

		// The same constraints object is reused, so every field is reset; row 0 stays empty
		// because gridy is advanced before the first add.
		c.insets = new Insets(5, 5, 5, 5);
		c.gridheight = 1;
		c.gridwidth = 2;
        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 1;
        c.weighty = 0;
		c.anchor = GridBagConstraints.NORTH;
        c.gridy++;
        c.fill = GridBagConstraints.NONE;
        c.weightx=0;
		cameraInitPanel.add(initLabel, c);
        c.gridy++;
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1;
        c.weightx=1;
        cameraInitPanel.add(new JPanel(), c);
        cameraInitPanel.setBorder(BorderFactory.createLineBorder(Color.lightGray));
        cameraInitPanel.setBackground(Color.white);MiscAWT.tintPanel(cameraInitPanel, Color.white);

		////////////////////////////////////////////////////////////////////////
		//// Setup the error panel                                          ////
		////////////////////////////////////////////////////////////////////////
        errorTextArea = new LocalizedTextArea(new LocalizedString.Basic(Strings.getDefaultStrings(), "DVCameraLibraryObject.Error", new String[] {Application.getApplicationName()}));
        // The error text fills in the application name; wrapping by word and a fixed 200x50 size
        // below keep it inside the card.
        errorTextArea.setEditable(false); errorTextArea.setOpaque(false);
        errorTextArea.setLineWrap(true);errorTextArea.setWrapStyleWord(true);
        errorTextArea.setFont(new Font("SansSerif",Font.PLAIN, 12));

        suggestionTextArea = new LocalizedTextArea("DVCameraLibraryObject.Suggestion");
        suggestionTextArea.setEditable(false); suggestionTextArea.setOpaque(false);
        suggestionTextArea.setLineWrap(true);suggestionTextArea.setWrapStyleWord(true);
        suggestionTextArea.setFont(new Font("SansSerif",Font.PLAIN, 12));

        Dimension d1 = new Dimension(200, 50);
        errorTextArea.setMinimumSize(d1);
        errorTextArea.setPreferredSize(d1);
        suggestionTextArea.setMinimumSize(d1);
        suggestionTextArea.setPreferredSize(d1);

		retryButton = new LocalizedButton(Strings.getDefaultStrings(), "DVCameraLibraryObject.Retry");
        retryButton.setFont(preferredFont);
		// On Mac the retry button uses the pad UI with no border.
		if(OSTricks.usingMac) {
			retryButton.setUI(new PadButtonUI());
			retryButton.setBorder(null);
		}
		retryButton.addActionListener(actionListener);

        cameraErrorPanel = new JPanel(new GridBagLayout());

		c.insets = new Insets(5, 5, 5, 5);
		c.gridheight = 1;
		c.gridwidth = 2;
        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 1;
        c.weighty = 0;
		c.anchor = GridBagConstraints.NORTH;
        c.gridy++;
        c.fill = GridBagConstraints.HORIZONTAL;
		cameraErrorPanel.add(errorTextArea, c);
        c.gridy++;
        c.fill = GridBagConstraints.HORIZONTAL;
		cameraErrorPanel.add(suggestionTextArea, c);
        c.gridy++;
        c.fill = GridBagConstraints.NONE;
        c.weightx=0;
		cameraErrorPanel.add(retryButton, c);
        c.gridy++;
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1;
        c.weightx=1;
        cameraErrorPanel.add(new JPanel(), c);

        cameraErrorPanel.setBorder(BorderFactory.createLineBorder(Color.lightGray));

        cameraErrorPanel.setBackground(Color.white);
        MiscAWT.tintPanel(cameraErrorPanel, Color.white);

        this.setBorder(BorderFactory.createLineBorder(Color.lightGray));
        this.setBackground(Color.white);
        MiscAWT.tintPanel(this,Color.white);
        // The card names given here are the keys showPanel uses.
        add(cameraInitPanel, INIT_PANEL);
        add(cameraCapturePanel, CAPTURE_PANEL);
        add(cameraErrorPanel, ERROR_PANEL);

        showPanel(INIT_PANEL);
    }

    /**
     * Reads the slider's current value as the zoom factor, then refits and repaints the mask.
     */
    public void setShapeSize(float floatValue)
    {
        shapeSize = sizeSlider.getFloatValue();
        updateShape();
    }

    /**
     * Switches the card, then sets the "mode change" client property, which fires the listener
     * added in the constructor when the value differs from the previous one.
     */
    private void showPanel(String p)
    {
        CardLayout cl = (CardLayout)getLayout();
        cl.show(this, p);
	updateUI();
	putClientProperty("mode change", p);
    }

    /**
     * Gives a shape button a flat rounded look and registers the shared actionListener; the shape
     * buttons get their listener here.
     */
    private void setButtonUI(JToggleButton button)
    {
        button.setUI(new RoundedBorderUI());
        button.setBorder(new EmptyBorder(3,4,3,4));
        button.setOpaque(false);
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        button.addActionListener(actionListener);
    }

    /**
     * Loads "resources/" plus the name next to this class. It returns the shape only when the file
     * holds exactly one member and that member is a VisualShape, with its stroke turned off;
     * otherwise, or on an exception, it returns null.
     */
    private VisualShape createShape(String res)
    {
        URL url = DVCapturePanel.class.getResource("resources/" + res);
        try {
            VisualMember m[] = VisualMember.createVisualMember(url, null);
            if(m != null && m.length == 1 && m[0] instanceof VisualShape)
            {
                VisualShape shape = (VisualShape)m[0];
                shape.setStrokeActive(false);
                return shape;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fills the mask black and fits it into captureDimension: the square is stretched to the full
     * area, and other shapes are scaled by the height ratio to keep their aspect and centred. With
     * 320x240 and bounds 100x80, hratio=3 gives 300x240 at (10,0).
     */
    private void updateShape()
    {
        if(curShape == null) return;
        curShape.setFill(Color.black);
        curShape.setFillActive(true);
        Rectangle2D srcRect = curShape.getBounds();

        double nw = captureDimension.width;
        double nh = captureDimension.height;

        if(curShape != squareShape)
        {
            double ow = srcRect.getWidth();
            double oh = srcRect.getHeight();
            double hratio = (nh/oh);
            nw = (int)(ow*hratio);
            nh = (int)(oh*hratio);
        }

        double nx = (captureDimension.width-nw)*0.5;
        double ny = (captureDimension.height-nh)*0.5;
        Rectangle2D dstRect = new Rectangle2D.Double(nx,ny,nw,nh);
        // The transform maps the shape's current bounds onto the target, so applying it again to
        // an already fitted shape changes nothing.
        curShape.transform(AffineTransformUtils.createTransform(srcRect, dstRect));
        playbackPanel.repaint();
    }

    /**
     * The frame argument matters only when the shared capture is first created; share() is called
     * on every request.
     */
    public AbstractVideoCapture getCapture(ApplicationFrame frame)
    {
        if(sharedCapture==null)
        {
            sharedCapture = new SharedVideoCapture(frame);
        }

        sharedCapture.share();
        return sharedCapture;
    }

    /**
     * Drops the static reference without disposing it, so the next getCapture builds a new
     * capture.
     */
    public void reset()
    {
        sharedCapture = null;
    }

    /**
     * Only reaches an existing shared capture; nothing is kept for a capture created later.
     */
    public void addCaptureChangeListener(ChangeListener l)
    {
        if(sharedCapture!=null)
            sharedCapture.addChangeListener(l);
    }

    /**
     * This method starts the previewing process.
     */
    public void startPreviewing() {

		// The init card shows until the background task picks the capture or error card. The
		// method returns there when the camera is untested or reported missing.
		showPanel(INIT_PANEL);

		if(!isTested() || isMissing()){
			return;
		}
		
		// Under the instance lock it claims the start token and cancels any pending stop, so a
		// stop task still queued will exit without acting.
		synchronized (this) {
			cameraStopping = false;
			cameraStarting = true;
		}
		MiscAWT.runOffEventDispatchThread(false, new Runnable() {
			public void run(){
				_startPreviewing();
			}
		});
	}

	/**
	 * The class lock serialises all camera work across panels because the capture is shared; the
	 * flag check drops a start that a later stop cancelled or another start already handled.
	 */
	private void _startPreviewing() {
		synchronized (DVCapturePanel.class) {
			synchronized (this){
				if(!cameraStarting) return;
				cameraStarting = false;
			}
	        try
	        {
	            if(capture == null)
	                capture = getCapture(frame);
	
	            // Probes setup at 640x480. On an error it disposes the capture, clears it and the
	            // shared reference so a retry builds a new one, then shows the error card;
	            // otherwise it attaches the capture and shows it live.
	            String setupError = capture.getSetupError(new Dimension(640, 480));
	            if(setupError != null) {
	                capture.dispose();
	                capture = null;
	                reset();
	            	showPanel(ERROR_PANEL);
	            } else {
	                playbackPanel.setCapture(capture);
	                freezeButton.setIcon(pauseIcon);
	                cameraPreviewing = true;
	                showPanel(CAPTURE_PANEL);
	            }
	        }
	        catch(Exception e){
	            e.printStackTrace();
	        	return;
	        }
		}
	}

    /**
     * Shows the init card and cancels any pending start even when there is no capture to stop.
     */
    public synchronized void stopPreviewing() {

		showPanel(INIT_PANEL);

		cameraStarting = false;
		if (capture == null) return;
		
		if(!isTested() || isMissing()){
			return;
		}
		
		// Claims the stop token before handing the work off the event thread.
		cameraStopping = true;
		cameraStarting = false;
		MiscAWT.runOffEventDispatchThread(false, new Runnable() {
			public void run(){
				_stopPreviewing();
			}
		});
	}

	/**
	 * Under the same locks as starting. The playback panel is detached first so it stops listening
	 * before the capture is stopped and disposed; the freeze button then shows play.
	 */
	private void _stopPreviewing() {
		synchronized (DVCapturePanel.class) {
			synchronized (this){
				if(!cameraStopping) return;
				cameraStopping = false;
			}
	        try{
	            playbackPanel.setCapture(null);
	            if (capture != null){
	                capture.stopPreviewing();
	                capture.dispose();
	            }
	            capture = null;
	            freezeButton.setIcon(playIcon);
	            cameraPreviewing = false;
	        }
	        catch(Exception e){
	            e.printStackTrace();
	            return;
	        }
		}
	}

    /**
     * Mirroring defaults to on when the preference is unset.
     */
    public boolean isMirroring()
    {
        return PreferenceManager.roaming.getBoolean(DV_CAMERA_MIRROR_KEY, true);
    }

    /**
     * Both are static, so the probe result is shared by all panels; because tested starts true,
     * isMissing skips its probe until tested is cleared.
     */
    static boolean tested = true;
    static boolean missing = false;

    /**
     * When untested, it marks tested, acquires a capture, records whether setup fails at 640x480,
     * then stops and disposes it. An exception is logged and leaves missing unchanged, and the
     * timing is printed when debugging.
     */
    public boolean isMissing()
    {
        if(!tested)
		synchronized (DVCapturePanel.class) {
	        long s = System.currentTimeMillis();
	        tested = true;
	        try {
	            if(capture == null)
	                capture = getCapture(frame);

	            String setupError = capture.getSetupError(new Dimension(640, 480));
	            missing = setupError != null;

	            capture.stopPreviewing();
	            capture.dispose();
	            capture = null;
	        } catch (Exception e) {
	            ErrorManager.println(e);
	        }
	        if(Debugger.isDebugging()) System.out.println("DV Camera Capture Test: " + (!missing) + " " + (System.currentTimeMillis()-s) + "ms");
		}
        return missing;
    }

    public boolean isTested(){
    	return tested;
    }
    
    public BufferedImage getCaptureImage()
    {
        return getCaptureImage(false);
    }

    /**
     * forceUpdate pulls a fresh frame first. The result is a new image at frame size with the zoom
     * crop applied but no mask; at 640x480 and shapeSize 2 the frame is drawn 1280x960 at
     * (-320,-240). It returns null with no capture or frame.
     */
    public BufferedImage getCaptureImage(boolean forceUpdate)
    {
        if(capture == null) {
            return null;
        }

        if(forceUpdate) {
            playbackPanel.updatePlaybackImage();
        }

        if(captureImage != null)
        {
            int w = captureImage.getWidth();
            int h = captureImage.getHeight();
            BufferedImage playbackImage = ImageUtilities.checkoutImage(w, h);
            Graphics2D g2 = playbackImage.createGraphics();
            int nw = (int)(w*shapeSize);
            int nh = (int)(h*shapeSize);
            int nx = (int)((nw-w)*0.5);
            int ny = (int)((nh-h)*0.5);
            g2.setComposite(AlphaComposite.SrcOver);
            g2.drawImage(captureImage, -nx,-ny, nw,nh, null);
            g2.dispose();
            return playbackImage;
        } else {
            return null;
        }
    }

    public File getCaptureFile()
    {
        return getCaptureFile(false);
    }

    /**
     * Builds an exportable snippet: it copies the frame, saves it as a temp JPEG, fits a clone of
     * the mask to the frame size, and wraps the result as an image or a texture-filled shape. The
     * result is written as a zipped XML snippet and returned as a read-only file named after this
     * panel. It returns null with no capture or frame, and any exception, including a null
     * curShape, also gives null.
     */
    public File getCaptureFile(boolean forceUpdate)
    {
        if(capture == null)
            return null;

        if(forceUpdate) {
            playbackPanel.updatePlaybackImage();
        }

        try
        {
            if(captureImage == null)
                return null;
            BufferedImage bi = ImageUtilities.copy(captureImage);
            // The live mask's outline is used only to decide whether the mask is rectangular.
            Shape shape = curShape.getOutline(false);
            File temp = FileManager.createTempFile(-1L, null, "capture", "jpg", true);
            JpegImageToolkit.exportJPEG(bi, temp, false);
            VisualShape newShape = (VisualShape)curShape.cloneNode();
            Rectangle2D srcRect = newShape.getBounds();
            int ow = bi.getWidth();
            int oh = bi.getHeight();
            double nw = ow;
            double nh = oh;
            // This is the same fitting rule as updateShape, applied to the frame's pixel size
            // instead of captureDimension.
            if(curShape != squareShape)
            {
                double sow = srcRect.getWidth();
                double soh = srcRect.getHeight();
                double hratio = (nh/soh);
                nw = (int)(sow*hratio);
                nh = (int)(soh*hratio);
            }
            double nx = (ow-nw)*0.5;
            double ny = (oh-nh)*0.5;
            Rectangle2D dstRect = new Rectangle2D.Double(nx,ny,nw,nh);
            AffineTransform transform = AffineTransformUtils.createTransform(srcRect, dstRect);
            newShape.transform(transform);

            int pnw = (int)(ow*shapeSize);
            int pnh = (int)(oh*shapeSize);
            int pnx = (int)((pnw-ow)*0.5);
            int pny = (int)((pnh-oh)*0.5);

            VisualMember member;

            if(RectangleReader.isRectangle(shape))
            {
                // With no zoom the frame is used as is. Otherwise the centre is cropped: 640x480
                // at shapeSize 2 gives a 320x240 image drawn from offset (-160,-120), and its
                // bounds are then scaled back up by 2 so it shows at the original size.
                if(shapeSize == 1) {
                    VisualImage image = new VisualImage(bi, true);
                    member = image;
                } else {
                    BufferedImage bi2 = ImageUtilities.createBufferedImage((int)(ow/shapeSize), (int)(oh/shapeSize), BufferedImage.TYPE_INT_ARGB, true);
                    Graphics2D g = bi2.createGraphics();
                    g.drawImage(bi, -((bi.getWidth()/2)-(bi2.getWidth()/2)), -((bi.getHeight()/2)-(bi2.getHeight()/2)), bi.getWidth(), bi.getHeight(), null);
                    g.dispose();
                    VisualImage image = new VisualImage(bi2, true);
                    Rectangle2D bounds = image.getBounds();
                    bounds.setFrame(0,0, bounds.getWidth()*shapeSize, bounds.getHeight()*shapeSize);
                    image.setBounds(bounds);
                    member = image;
                }
            } else {
                // The texture rectangle matches the zoom: at 640x480 and 1.5 it is 960x720 at
                // (-160,-120), placing the JPEG as the preview shows it.
                Rectangle2D paintRect = new Rectangle2D.Double(-pnx,-pny,pnw,pnh);
                CachingTexturePaint p2 = new CachingTexturePaint(temp, paintRect);
                newShape.setFill(p2);
                AbstractVisualGroup vg = VisualGroup.createGroup(new Object[] {newShape});
                vg.setSupportsPreview(true);
                member = vg;
            }

            File temp2 = FileManager.createTempFile(-1L, null, "capture", "snippet", true);
            // Incremented before naming, so the first export is "Capture 1".
            captureCount++;
            String captureName = "Capture "+captureCount;
          
            XMLZipWriter writer = new XMLZipWriter(temp2, new XMLDocumentWrapper(member, captureName, temp2.getPath()));
            writer.run();

            ReadOnlyFile rof = new ReadOnlyFile(temp2);
            rof.setName(getName());
            return rof;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Posts the exported snippet file, which may be null, to the clipboard.
     */
    public void doCopyCamera()
    {
        ClipboardManager.postClipboardContents(getCaptureFile());
    }

    public abstract void doSnapshot();

	/**
	 * These three delegate to the capture and do nothing, or return null, when there is none.
	 */
	public void updateControls() {
		if(capture != null){
			capture.updateControls();
		}
	}

	public JPanel getControls() {
		if(capture != null){
			return capture.getControls();
		}
		return null;
	}
	
	public void changeSettings(){
		if(capture == null) return;
		capture.changeSettings(frame);
	}
	
    /**
     * Roaming preference key read by isMirroring and toggled by the mirror menu item.
     */
    public static final String DV_CAMERA_MIRROR_KEY = "dvcamera.mirror";
}
