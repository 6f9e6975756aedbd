/*
 * Collects slide show options on three tabs (picture source, timing, order and transition, and
 * background music) and then either starts a live slide show or passes an animation built from the
 * open documents to an export dialog. Pressing show runs a background thread that asks for a
 * folder if one is still needed, saves each tab's preferences when the remember box is ticked,
 * gathers and sorts slides, builds a VisualCanvasSlideShowSettings from the tab getters, hides the
 * dialog and starts a SlideShow. Each tab reads and writes its own keys in
 * PreferenceManager.roaming through load() and save(). Any sound preview is stopped by clicking
 * the music tab's stop button on a tab switch, show, cancel and hide.
 */
package com.t4l.slideshow;

import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.t4l.Tech4Learning;
import com.t4l.animation.export.AnimationExportDialog;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.SimpleAudioPlayer;
import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.FakeModalDialog;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedRadioButton;
import com.t4l.i18n.LocalizedTabbedPane;
import com.t4l.i18n.LocalizedTextArea;
import com.t4l.ib.pixie.importPages.PixiePage;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.NaturalFileComparator;
import com.t4l.io.NaturalStringComparator;
import com.t4l.io.SuffixFileFilter;
import com.t4l.io.UnsupportedFileException;
import com.t4l.io.location.FileLocation;
import com.t4l.plaf.ListCellRendererUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.slideshow.editor.SlideShowTransitionEditor;
import com.t4l.swing.FileLabel;
import com.t4l.swing.FloatPanel;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SaveablePanel;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionManager;
import com.t4l.transition.TransitionOption;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualPackageImageToolkit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class VCSSDialog extends FakeModalDialog {

    LocalizedButton cancel = new LocalizedButton(Strings.getDefaultStrings(), "VisualCanvasSlideShow.Cancel");
    LocalizedButton show = new LocalizedButton(Strings.getDefaultStrings(), "VisualCanvasSlideShow.Show");
    /**
     * Starts ticked; only while it is ticked does the start thread call save() on all three tabs,
     * so unticking it leaves the stored preferences unchanged.
     */
    LocalizedCheckBox checkbox = new LocalizedCheckBox("VisualCanvasSlideShow.RememberSettings", true);
    LocalizedTabbedPane tabs = new LocalizedTabbedPane(Strings.getDefaultStrings());

    /**
     * Built in the constructor in source, settings, music order; SettingsTab's constructor adds
     * listeners to sourceTab's radio buttons, so sourceTab must already exist by then.
     */
    SourceTab sourceTab;
    SettingsTab settingsTab;
    MusicTab musicTab;

    JFrame host;
    /**
     * Documents offered as slides; the start thread sorts a clone, so sorting never reorders this
     * array.
     */
    VisualCanvas[] openDocs;

    VisualPackageImageToolkit vpit = new VisualPackageImageToolkit();

    LocalizedButton export = new LocalizedButton(Strings.getDefaultStrings(), "VisualCanvasSlideShow.Export");
    /**
     * Non-null while a start is in progress; the show listener ignores clicks while this thread is
     * alive, and the thread sets it back to null when it finishes or reports that there are no
     * slides.
     */
    Thread startSlideShowThread;

    /**
     * A null title falls back to the localized options title; allowOpenDocs decides whether the
     * source tab offers the open-documents choice at all.
     */
    public VCSSDialog(JFrame host, String title, VisualCanvas[] openDocs, boolean allowOpenDocs) {
	super(host);
	if (title != null)
	    setTitle(title);
	else
	    setTitle(Strings.Get("VisualCanvasSlideShow.SlideShowOptions"));
	this.host = host;
	this.openDocs = openDocs;
	// Row 0 holds the tabs across the full width and takes all the spare space; row 1 holds the
	// stretching checkbox and then cancel and show at their natural sizes.
	getContentPane().setLayout(new GridBagLayout());
	GridBagConstraints c = new GridBagConstraints();
	c.gridx = 0;
	c.gridy = 0;
	c.weightx = 1.0;
	c.weighty = 1.0;
	c.fill = GridBagConstraints.BOTH;
	c.gridwidth = GridBagConstraints.REMAINDER;
	c.insets = new Insets(10, 10, 10, 10);
	getContentPane().add(tabs, c);
	c.gridy++;
	c.gridx = 0;
	c.gridwidth = 1;
	getContentPane().add(checkbox, c);
	c.gridx++;
	c.weightx = 0.0;
	c.fill = GridBagConstraints.NONE;
	getContentPane().add(cancel, c);
	c.gridx++;
	getContentPane().add(show, c);

	sourceTab = new SourceTab(allowOpenDocs);
	settingsTab = new SettingsTab();
	musicTab = new MusicTab();

	checkbox.setToolTipText(Strings.Get("pictureView.rememberSettings"));
	tabs.add(sourceTab, "VisualCanvasSlideShow.Source");
	tabs.add(settingsTab, "VisualCanvasSlideShow.Settings");
	tabs.add(musicTab, "VisualCanvasSlideShow.Music");

	// Any tab change stops a preview sound, so audio never keeps playing behind the settings or
	// source tab.
	tabs.addChangeListener(new ChangeListener() {
	    public void stateChanged(ChangeEvent e) {
		musicTab.stopButton.doClick();
	    }
	});

	show.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		musicTab.stopButton.doClick();
		// A click that comes while the previous start thread is still alive is dropped, for
		// example while it waits on the folder chooser or loads images, so two slide shows can't
		// start.
		if (startSlideShowThread != null && startSlideShowThread.isAlive())
		    return; // Already waiting to start...
		startSlideShow();
	    }
	});

	export.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {

		exportSlideShow();
	    }
	});

	cancel.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		musicTab.stopButton.doClick();
		hide();
	    }
	});

	// Restores the tab shown when the dialog was last hidden; an out-of-range stored index, such
	// as 5 with three tabs, falls back to the first tab.
	int i = PreferenceManager.roaming.getInt("slideshow.lastTabShown", 0);
	if (i < 0 || i >= tabs.getTabCount())
	    i = 0;
	tabs.setSelectedIndex(i);
	show.setDefaultCapable(true);

	// With no documents open, the source tab switches to folder mode and greys out the
	// open-documents choice.
	if (openDocs.length == 0)
	    sourceTab.disableDocButton();

	// Makes Enter trigger show.
	getRootPane().setDefaultButton(show);
    }

    /**
     * Exports the open documents as a slide show animation.
     */
    public void exportSlideShow() {
	// The dialog hides before the export dialog appears; the export always uses openDocs, whatever
	// the source tab selects.
	setVisible(false);
	Color initialColor;
	// A looping show gets a null initial color; otherwise it starts from black, which
	// SlideShowAnimation receives as its initial color.
	if (settingsTab.isLooping())
	    initialColor = (Color) null;
	else
	    initialColor = Color.black;
	VisualCanvasSlideShowSettings settings = new VisualCanvasSlideShowSettings(
		"SlideShowSettings.");
	// The duration is stored in milliseconds and the settings take seconds, so 2500 ms becomes
	// 2.5f.
	settings.setDefaultSlideDurationInSecs(settingsTab.getDuration() / 1000.0f);
	settings.setWaitingForSound(true);
	settings.setTransitionName(settingsTab.getTransitionName());
	settings.setTransitionOption(settingsTab.getTransitionOption());
	File audioFile = musicTab.getFile();
	// The chosen track is dropped unless the play-background-sound box is ticked.
	if (!musicTab.isActive())
	    audioFile = null;
	settings.setBackgroundSoundFile(audioFile);
	// Exported frames are a fixed 800 by 600, independent of the screen's display mode.
	SlideShowAnimation animation = new SlideShowAnimation(new Dimension(800, 600), openDocs, settings,
		initialColor, false);

	// Requires the parent window to be an ApplicationFrame; any other host fails here with a
	// ClassCastException.
	AnimationExportDialog d = new AnimationExportDialog((ApplicationFrame) getParent(), animation);
	d.show();

    }

    /**
     * Replaces the documents used by the next start or export; it does not change whether the
     * source tab's open-documents button is enabled.
     */
    public void setOpenDocs(VisualCanvas[] openDocs) {
	this.openDocs = openDocs;
    }

    @Override
    public void hide() {
	PreferenceManager.roaming.setInt("slideshow.lastTabShown", tabs.getSelectedIndex());
	musicTab.stopButton.doClick();
	super.hide();
    }

    /**
     * Runs off the event thread because collecting slides from a folder loads every image file
     * and can take a while; UI work such as the folder chooser is marshalled back through
     * chooseFolder().
     */
    private Thread createStartThread() {
	return new Thread("startSlideShowThread") {
	    // Natural ordering compares names with embedded numbers numerically, so "slide2" sorts
	    // before "slide10".
	    Comparator<Object> stringComparator = new NaturalStringComparator(false);
	    Comparator<Slide> alphabetical = new Comparator<Slide>() {
		public int compare(Slide vc1, Slide vc2) {
		    return stringComparator.compare(vc1.getName(), vc2.getName());
		}
	    };
	    // Guava's Ordering wraps the name comparator and reverses it for the inverse alphabetical
	    // choice.
	    Comparator<Slide> alphabeticalInverse = Ordering.from(alphabetical).reverse();

	    @Override
	    public void run() {
		// Folder mode with no folder yet opens the chooser; chooseFolder() blocks this thread
		// until the dialog closes, and a cancel ends the thread, which makes isAlive() false so
		// show can be pressed again.
		if (sourceTab.folderButton.isSelected() && sourceTab.getFile() == null) {
		    sourceTab.chooseFolder();
		    if (sourceTab.getFile() == null)
			return;
		}
		// Preferences are saved before any slides are gathered, so they persist even when the
		// folder turns out to hold no usable images.
		if (checkbox.isSelected()) {
		    sourceTab.save();
		    musicTab.save();
		    settingsTab.save();
		}
		File musicFile = null;
		if (musicTab.isActive()) {
		    musicFile = musicTab.getFile();
		}

		// The default display mode supplies both the size passed to getSlides and the display mode
		// stored in the show settings.
		DisplayMode dm = SlideShow.getDefaultDisplayMode();
		Dimension d = new Dimension(dm.getWidth(), dm.getHeight());

		// The clone lets the sort below work without touching openDocs; a VisualCanvas array can
		// be assigned to Slide[] here.
		Slide[] canvases = openDocs.clone();
		// A remembered folder is used only while the folder radio is selected; otherwise the open
		// documents are shown even if a folder is stored.
		if (sourceTab.getFile() != null && sourceTab.useFolder()) {
		    canvases = getSlides(sourceTab.getFile(), d);
		    if (canvases.length == 0) {
			startSlideShowThread = null;
			// The message is the localized prefix, then the folder name, then a closing quote.
			MessageDialog.showErrorDialog(host, Strings.getDefaultStrings()
				.getString("VisualCanvasSlideShow.NoSupportedImages")
				+ sourceTab.getFile().getName() + "\"");
			return;
		    }
		} else if (canvases.length == 0) {
		    startSlideShowThread = null;
		    MessageDialog.showErrorDialog(host, Strings.getDefaultStrings()
			    .getString("VisualCanvasSlideShow.NoOpenDocuments"));
		    return;
		}

		System.out.println("VCSSDialog: " + canvases.length + " slides");

		/**
		 * Usually, the getSlides() call above already returns a
		 * sorted array of slides because the slides are retrieved
		 * from the filesystem. But the array of open slides
		 * (openDocs) is unsorted and needs to be sorted here...
		 */
		if (settingsTab.isAlphabetical()) {
		    // Only the two alphabetical choices sort here; the random choice is handled by
		    // setOrderRandom below, and document order keeps the array as it is.
		    Arrays.sort(canvases, alphabetical);
		} else if (settingsTab.isInverseAlphabetical()) {
		    Arrays.sort(canvases, alphabeticalInverse);
		}

		VisualCanvasSlideShowSettings showSettings = new VisualCanvasSlideShowSettings("SlideShowSettings.");

		showSettings.setTransitionName(settingsTab.getTransitionName());
		showSettings.setTransitionOption(settingsTab.getTransitionOption());
		showSettings.setOrderRandom(settingsTab.isOrderRandom());
		showSettings.setDisplayMode(dm);
		showSettings.setLooping(settingsTab.isLooping());
		showSettings.setWaitingForSound(true);
		showSettings.setBackgroundSoundFile(musicFile);
		// Background sound is switched on exactly when the music tab is active and has a file,
		// since musicFile stays null otherwise.
		showSettings.setUsingBackgroundSound(musicFile != null);
		// Automatic mode sets the per-slide time, for example 5000 ms becomes 5.0 seconds; any
		// other mode leaves the default duration and marks the show as changed manually.
		if (settingsTab.getMode() == AUTO_SLIDESHOW_MODE)
		    showSettings.setDefaultSlideDurationInSecs(settingsTab.getDuration() / 1000.0f);
		showSettings.setChangingManually(settingsTab.getMode() != AUTO_SLIDESHOW_MODE);

		// hide() runs here on the start thread, saving the tab index and stopping the preview
		// before the show window opens.
		hide();
		SlideShow vcss = new SlideShow(host, canvases, showSettings);
		// A failure to start is logged and rethrown with a localized message; the thread then
		// ends, so the show button works again even though the field is not cleared.
		try {
		    vcss.start();
		} catch (Exception e) {
		    ErrorManager.println(e);
		    throw new RuntimeException(Strings.Get("VisualCanvasSlideShow.UnableToStart1")
			    + e.getLocalizedMessage() + Strings.Get("VisualCanvasSlideShow.UnableToStart2"));
		}
		startSlideShowThread = null;

	    }
	};
    }

    /**
     * Creates and starts a new thread on each call without checking for one already running; the
     * show listener performs that check before it calls this.
     */
    public void startSlideShow() {
	startSlideShowThread = createStartThread();
	startSlideShowThread.start();

    }

    /**
     * getMode() returns AUTO_SLIDESHOW_MODE when the first change choice is selected and
     * MANUAL_SLIDESHOW_MODE otherwise.
     */
    public static final int AUTO_SLIDESHOW_MODE = 1;
    public static final int MANUAL_SLIDESHOW_MODE = 0;

    /**
     * Source tab: a radio pair chooses between the open documents and a folder, and selectedFolder
     * holds the folder; the choice and the folder path are stored under slideshow.useOpenDocuments
     * and slideshow.folder.
     */
    class SourceTab extends SaveablePanel {

	/**
	 * setSelected() fires no action event, so forcing folder mode here does not open the folder
	 * chooser; the state refresh then enables the folder label and button.
	 */
	protected void disableDocButton() {
	    openDocButton.setEnabled(false);
	    if (!openDocButton.isEnabled()) {
		folderButton.setSelected(true);
	    }
	    updateEnabledState();
	}

	LocalizedRadioButton openDocButton = new LocalizedRadioButton(Strings.getDefaultStrings(),
		"VisualCanvasSlideShow.UsingOpenDocuments");
	LocalizedRadioButton folderButton = new LocalizedRadioButton(Strings.getDefaultStrings(),
		"VisualCanvasSlideShow.UsingFolder");
	LocalizedButton selectFolder = new LocalizedButton(Strings.getDefaultStrings(),
		"VisualCanvasSlideShow.ChangeFolder");
	LocalizedLabel folderLabel = new LocalizedLabel(Strings.getDefaultStrings(),
		"VisualCanvasSlideShow.SelectedFolderNone");
	LocalizedLabel label = new LocalizedLabel(Strings.getDefaultStrings(),
		"VisualCanvasSlideShow.SelectPicturesForSlideShow");
	/**
	 * Null until a folder is chosen or a stored folder that still exists is loaded.
	 */
	File selectedFolder;

	public SourceTab(boolean allowOpenDocs) {
	    setLayout(new GridBagLayout());
	    GridBagConstraints c = new GridBagConstraints();
	    c.gridx = 0;
	    c.gridy = 0;
	    c.insets = new Insets(5, 5, 5, 5);
	    c.weightx = 1.0;
	    c.weighty = 0.0;
	    c.anchor = GridBagConstraints.WEST;
	    add(label, c);
	    // Without open documents allowed, the radio buttons are never added and the stored
	    // preference is forced to false, so the load() call at the end of this constructor keeps
	    // folder mode selected.
	    if (allowOpenDocs) {
		c.gridy++;
		add(openDocButton, c);
		c.gridy++;
		add(folderButton, c);
	    } else {
		folderButton.setSelected(true);
		PreferenceManager.roaming.setBoolean("slideshow.useOpenDocuments", false);
	    }
	    c.gridy++;
	    c.insets = new Insets(5, 25, 5, 5);
	    add(folderLabel, c);
	    c.gridy++;
	    add(selectFolder, c);
	    c.gridy++;
	    c.weighty = 1.0;
	    // An empty, vertically weighted filler that pushes the controls to the top of the tab.
	    JPanel fluff = new JPanel();
	    add(fluff, c);

	    // The group keeps the two radio buttons mutually exclusive.
	    ButtonGroup g = new ButtonGroup();
	    g.add(folderButton);
	    g.add(openDocButton);

	    selectFolder.setToolTipText(Strings.Get("pictureViewer.changeFolder"));
	    folderButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    updateEnabledState();
		    // Choosing folder mode with no folder opens the chooser at once; if that is cancelled,
		    // clicking the open-documents button returns to the other mode.
		    if (getFile() == null) {
			selectFolder.doClick();
			if (getFile() == null) {
			    openDocButton.doClick();
			}
		    }
		}
	    });
	    openDocButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    updateEnabledState();
		}
	    });
	    updateEnabledState();
	    selectFolder.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    chooseFolder();
		}
	    });
	    setOpaque(false);
	    openDocButton.setOpaque(false);
	    folderButton.setOpaque(false);
	    selectFolder.setOpaque(false);
	    fluff.setOpaque(false);
	    load();
	}

	/**
	 * The chooser must run on the event thread, so it runs directly there and otherwise through
	 * invokeAndWait, which blocks the start thread until the user closes it; only an existing
	 * directory replaces the current folder, and a cancel keeps the previous one.
	 */
	public void chooseFolder() {
	    Runnable r = new Runnable() {
		public void run() {
		    File folder = MiscFileDialog.openFolderDialog(getFile(), folderButton, Strings
			    .Get("VisualCanvasSlideShow.SelectFolder"));
		    if (folder != null && folder.isDirectory()) {
			setFile(folder);
		    }
		}
	    };
	    if (SwingUtilities.isEventDispatchThread()) {
		r.run();
	    } else {
		try {
		    SwingUtilities.invokeAndWait(r);
		} catch (Exception e) {
		    e.printStackTrace();
		}
	    }
	}

	public boolean isDirty() {
	    return false;
	}

	@Override
	public void load() {
	    openDocButton.setSelected(PreferenceManager.roaming.getBoolean("slideshow.useOpenDocuments", true));
	    folderButton.setSelected(!openDocButton.isSelected());
	    String s = PreferenceManager.roaming.getString("slideshow.folder", null);
	    if (s != null) {
		File f = new File(s);
		if (f.exists())
		    setFile(f);
	    }
	    updateEnabledState();
	}

	/**
	 * A null folder writes nothing, so the previously stored folder path is kept.
	 */
	public boolean save() {
	    PreferenceManager.roaming.setBoolean("slideshow.useOpenDocuments", openDocButton.isSelected());
	    File f = getFile();
	    if (f != null)
		PreferenceManager.roaming.setString("slideshow.folder", f.getAbsolutePath());
	    return true;
	}

	public File getFile() {
	    return selectedFolder;
	}

	public boolean useFolder() {
	    return folderButton.isSelected();
	}

	/**
	 * f must be non-null because its name goes into the label text.
	 */
	public void setFile(File f) {
	    selectedFolder = f;
	    folderLabel.setText(Strings.Get("VisualCanvasSlideShow.SelectedFolder", f.getName()));
	}

	/**
	 * The folder label and change-folder button are enabled only in folder mode.
	 */
	private void updateEnabledState() {
	    boolean b = folderButton.isSelected();
	    folderLabel.setEnabled(b);
	    selectFolder.setEnabled(b);
	}
    }

    /**
     * Collects slides from the supported image and Pixie files directly
     * inside the directory.
     */
    public static Slide[] getSlides(File directory, Dimension d) {
	// Accepts any name that matches the graphic filter, the image utilities filter or the Pixie 3
	// filter.
	SuffixFileFilter filter = Tech4Learning.getGraphicFileFilter()
		.merge(ImageUtilities.getFilenameFilter()).merge(Tech4Learning.getPixie3FileFilter());
	// listFiles returns null when the path is not a readable directory, which becomes an
	// UnsupportedFileException instead of an empty result.
	File[] children = directory.listFiles((FilenameFilter) filter);
	if (children == null)
	    throw new UnsupportedFileException(Strings.Get("VisualCanvasSlideShow.NoSupportedFilesDirectory"));
	// Sorting the files here means folder slides arrive in natural file order before any sort
	// chosen by the user.
	Arrays.sort(children, new NaturalFileComparator(true));
	Vector<Slide> v = new Vector<Slide>();
	for (File child : children) {
	    if (child.isDirectory())
		continue;
	    // Plain graphic and image files are checked first and become one slide each; the continue
	    // keeps such a file from also being read as a Pixie file.
	    if (Tech4Learning.getGraphicFileFilter().accept(child, child.getName())
		    || ImageUtilities.getFilenameFilter().accept(child, child.getName())) {
		ImageFileSlide slide = new ImageFileSlide(child);
		v.add(slide);
		// Each image is loaded as it is collected, which is why this runs on the start thread.
		slide.uncache();
		continue;
	    }
	    // A Pixie 3 file adds one slide per page, in page order.
	    if (Tech4Learning.getPixie3FileFilter().accept(child, child.getName())) {
		v.addAll(getPixie3Slides(child));
	    }
	}
	return v.toArray(new Slide[v.size()]);
    }

    /**
     * getPages fills dest with every page of the file; each slide gets its own page plus the
     * shared full page list.
     */
    private static Collection<? extends Slide> getPixie3Slides(File child) {
	List<PixiePage> dest = Lists.newArrayList();
	PixiePage.getPages(new FileLocation(child), dest, null);
	List<Slide> slides = Lists.newArrayList();
	for (PixiePage page : dest) {
	    slides.add(new Pixie3PageSlide(page, dest));
	}
	return slides;
    }

    /**
     * Settings tab: the change mode, the picture order, looping, the transition and its option,
     * and the automatic duration, each stored under a slideshow.* key, plus a preview panel driven
     * by the two transition boxes.
     */
    class SettingsTab extends SaveablePanel {
	LocalizedLabel changeLabel = new LocalizedLabel(Strings.getDefaultStrings(),
		"VisualCanvasSlideShow.ChangePicture");
	LocalizedLabel orderLabel = new LocalizedLabel(Strings.getDefaultStrings(),
		"VisualCanvasSlideShow.PictureOrder");
	LocalizedLabel transitionNameLabel = new LocalizedLabel(Strings.getDefaultStrings(),
		"VisualCanvasSlideShow.TransitionType");
	LocalizedLabel transitionOptionLabel = new LocalizedLabel(Strings.getDefaultStrings(),
		"VisualCanvasSlideShow.Options");
	LocalizedLabel durationLabel = new LocalizedLabel(Strings.getDefaultStrings(),
		"VisualCanvasSlideShow.Duration");
	LocalizedLabel previewLabel = new LocalizedLabel(Strings.getDefaultStrings(), "VisualCanvasSlideShow.Preview");
	LocalizedComboBox changeBox = new LocalizedComboBox(Strings.getDefaultStrings(),
		"VisualCanvasSlideShow.ChangeBox");
	LocalizedComboBox orderBox = new LocalizedComboBox(Strings.getDefaultStrings(),
		"VisualCanvasSlideShow.OrderBox");
	JPanel previewContainer;
	LocalizedComboBox transitionNameBox = new LocalizedComboBox();
	LocalizedComboBox transitionOptionBox = new LocalizedComboBox();
	LocalizedCheckBox repeatCheckbox = new LocalizedCheckBox("VisualCanvasSlideShow.RepeatSlideShow");
	FloatPanel durationSpinner = new FloatPanel(2, 1.0f, 10.0f, 5.0f, 0.5f);
	/**
	 * The preview panel reads the two transition boxes and is repainted on a timer by
	 * transitionPainterRunnable.
	 */
	JPanel previewPanel = new SlideShow.TransitionPreviewPanel(transitionNameBox, transitionOptionBox);
	Transition[] transitions;

	public SettingsTab() {
	    setLayout(new GridBagLayout());
	    Insets normal = new Insets(5, 5, 5, 5);
	    Insets verticalIndent = new Insets(20, 5, 5, 5);

	    GridBagConstraints c = new GridBagConstraints();
	    c.gridx = 0;
	    c.gridy = 0;
	    c.weightx = 0.0;
	    c.weighty = 0.0;
	    c.insets = normal;

	    c.anchor = GridBagConstraints.EAST;
	    add(changeLabel);
	    c.gridy++;
	    c.insets = verticalIndent;
	    add(orderLabel, c);
	    c.gridy += 2;
	    add(transitionNameLabel, c);
	    c.gridy++;
	    c.insets = normal;
	    add(transitionOptionLabel, c);

	    // English symbols keep the decimal point the same in every locale; the "#.##" pattern
	    // shows at most two decimals, for example 2.5.
	    durationSpinner.setNumberFormat(new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.ENGLISH)));
	    durationSpinner.setToolTipText(Strings.Get("pictureViewer.durationTip"));
	    changeBox.setToolTipText(Strings.Get("pictureViewer.changeTip"));
	    orderBox.setToolTipText(Strings.Get("pictureViewer.orderTip"));
	    transitionNameBox.setToolTipText(Strings.Get("pictureViewer.transitionNameTip"));
	    transitionOptionBox.setToolTipText(Strings.Get("pictureViewer.transitionOptionTip"));
	    repeatCheckbox.setToolTipText(Strings.Get("pictureViewer.repeatTip"));

	    // Item positions carry meaning: change index 0 is automatic mode, and order indices 0 to 3
	    // are alphabetical, inverse, random and document order, as used by the is* getters and
	    // updateOrderOptions().
	    changeBox.addItem("VisualCanvasSlideShow.Automatically");
	    changeBox.addItem("VisualCanvasSlideShow.Manually");

	    orderBox.addItem("VisualCanvasSlideShow.Alphabetical");
	    orderBox.addItem("VisualCanvasSlideShow.InverseAlphabetical");
	    orderBox.addItem("VisualCanvasSlideShow.Random");
	    orderBox.addItem("VisualCanvasSlideShow.DocumentOrder");

	    // collect the transitions, sorted by the transition comparator
	    transitions = TransitionManager.getTransitions(true, false, false, new int[] { 0 });
	    TreeSet set = new TreeSet(new SlideShowTransitionEditor.TransitionComparator());
	    for (int a = 0; a < transitions.length; a++) {
		if (transitions[a] != null) {
		    transitions[a].updateLocale(Strings.GetLocale());
		    set.add(transitions[a]);
		}
	    }
	    // now add them in sorted order to the comboBox
	    transitions = (Transition[]) set.toArray(new Transition[set.size()]);
	    for (int a = 0; a < transitions.length; a++) {
		transitionNameBox.addItem(transitions[a]);
	    }

	    // Fills the option box for the transition selected first, before the listener below
	    // exists.
	    SlideShow.updateTransitionOptions((Transition) transitionNameBox.getSelectedItem(), transitionOptionBox);

	    c.gridy = 0;
	    c.gridx = 1;
	    c.insets = normal;
	    c.fill = GridBagConstraints.HORIZONTAL;
	    c.anchor = GridBagConstraints.WEST;
	    add(changeBox, c);
	    c.gridy++;
	    c.insets = verticalIndent;
	    add(orderBox, c);
	    c.gridy++;
	    c.insets = normal;
	    add(repeatCheckbox, c);
	    c.gridy++;
	    c.insets = verticalIndent;
	    add(transitionNameBox, c);
	    c.gridy++;
	    c.insets = normal;
	    add(transitionOptionBox, c);
	    c.gridy++;
	    JPanel fluff = new JPanel();
	    add(fluff, c);
	    c.gridx = 2;
	    c.gridy = 0;
	    c.anchor = GridBagConstraints.EAST;
	    c.insets = normal;
	    add(durationLabel, c);
	    c.gridy += 3;
	    c.insets = verticalIndent;
	    add(previewLabel, c);
	    c.gridx = 3;
	    c.gridy = 0;
	    c.anchor = GridBagConstraints.WEST;
	    c.insets = normal;
	    c.fill = GridBagConstraints.NONE;
	    add(durationSpinner, c);
	    c.gridy += 3;
	    c.fill = GridBagConstraints.NONE;
	    c.weightx = 1.0;
	    c.weighty = 1.0;
	    c.anchor = GridBagConstraints.NORTHWEST;
	    c.insets = verticalIndent;
	    c.gridheight = GridBagConstraints.REMAINDER;
	    previewContainer = new JPanel(new GridBagLayout());
	    add(previewContainer, c);

	    previewContainer.setBorder(new RoundedBorder());
	    c.gridx = 0;
	    c.gridy = 0;
	    c.weightx = 1.0;
	    c.weighty = 1.0;
	    c.fill = GridBagConstraints.BOTH;
	    c.insets = new Insets(2, 2, 2, 2);
	    c.gridwidth = GridBagConstraints.REMAINDER;
	    c.gridheight = GridBagConstraints.REMAINDER;
	    previewContainer.add(previewPanel, c);
	    previewPanel.setPreferredSize(new Dimension(90, 90));
	    previewPanel.setMinimumSize(new Dimension(90, 90));

	    // Duration controls are enabled only for automatic change (index 0).
	    changeBox.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    boolean b = changeBox.getSelectedIndex() == 0;
		    durationLabel.setEnabled(b);
		    durationSpinner.setEnabled(b);
		}
	    });

	    // Each transition change refills the option box; exceptions are printed so a faulty
	    // transition does not break the combo box.
	    transitionNameBox.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    try {
			SlideShow.updateTransitionOptions((Transition) transitionNameBox.getSelectedItem(),
				transitionOptionBox);
		    } catch (Exception e2) {
			e2.printStackTrace();
		    }
		}
	    });

	    // The repaint thread starts when the dialog window opens and ends once the dialog is no
	    // longer visible.
	    VCSSDialog.this.addWindowListener(new WindowAdapter() {
		@Override
		public void windowOpened(WindowEvent e) {
		    Thread transitionPainter = new Thread(transitionPainterRunnable);
		    transitionPainter.start();
		}
	    });
	    setOpaque(false);
	    fluff.setOpaque(false);
	    transitionNameBox.setOpaque(false);
	    transitionOptionBox.setOpaque(false);
	    durationSpinner.setOpaque(false);
	    orderBox.setOpaque(false);
	    changeBox.setOpaque(false);
	    repeatCheckbox.setOpaque(false);
	    previewContainer.setOpaque(false);

	    // Switching the source adds or removes the document-order choice, which only applies to
	    // open documents.
	    sourceTab.openDocButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    updateOrderOptions();
		}
	    });

	    sourceTab.folderButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    updateOrderOptions();
		}
	    });

	    load();
	}

	public boolean isInverseAlphabetical() {
	    return orderBox.getSelectedIndex() == 1;
	}

	public boolean isAlphabetical() {
	    return orderBox.getSelectedIndex() == 0;
	}

	/**
	 * An interrupted sleep only yields and the loop continues; it stops only when the dialog
	 * becomes invisible.
	 */
	Runnable transitionPainterRunnable = new Runnable() {
	    public void run() {
		// don't loop if not visible
		while (VCSSDialog.this.isVisible()) {
		    try {
			// Note: This is the max FPS of the transition preview
			Thread.sleep(50); // a 20 FPS approximation of
					    // 50/1000ms
		    } catch (Exception e) {
			Thread.yield();
		    }
		    previewPanel.repaint();
		}
	    }
	};

	/**
	 * Document order is always the fourth and last item, so a count of 4 means it is present, and
	 * removing index 3 removes exactly that item; calling this twice in the same mode changes
	 * nothing.
	 */
	private void updateOrderOptions() {
	    boolean showDocumentOrder = sourceTab.openDocButton.isSelected();
	    if (showDocumentOrder) {
		if (orderBox.getItemCount() == 4)
		    return;
		orderBox.addItem("VisualCanvasSlideShow.DocumentOrder");
	    } else {
		if (orderBox.getItemCount() == 3)
		    return;
		orderBox.removeItemAt(3);
	    }

	}

	public boolean isDirty() {
	    return false;
	}

	public int getMode() {
	    if (changeBox.getSelectedIndex() == 0)
		return AUTO_SLIDESHOW_MODE;
	    return MANUAL_SLIDESHOW_MODE;
	}

	/**
	 * Seconds become milliseconds, truncated by the cast, for example 2.5f gives 2500.
	 */
	public long getDuration() {
	    float f = durationSpinner.getFloat();
	    return (long) (f * 1000f);
	}

	public boolean isOrderRandom() {
	    return orderBox.getSelectedIndex() == 2;
	}

	public boolean isLooping() {
	    return repeatCheckbox.isSelected();
	}

	public Transition getTransitionName() {
	    return (Transition) transitionNameBox.getSelectedItem();
	}

	public TransitionOption getTransitionOption() {
	    return (TransitionOption) transitionOptionBox.getSelectedItem();
	}

	/**
	 * Each combo box remembers its current index, tries the stored value, and falls back to that
	 * index (or 0) when no item matches and the selection is -1; the transition is matched through
	 * a Transition built from the stored name, with a default name of "Random".
	 */
	@Override
	public void load() {
	    try {
		int oldIndex = transitionNameBox.getSelectedIndex();
		if (oldIndex == -1)
		    oldIndex = 0;
		transitionNameBox.setSelectedItem(new Transition(null, PreferenceManager.roaming.getString(
			"slideshow.transitionName", "Random"), null));
		if (transitionNameBox.getSelectedIndex() == -1)
		    transitionNameBox.setSelectedIndex(oldIndex);
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	    try {
		int oldIndex = transitionOptionBox.getSelectedIndex();
		if (oldIndex == -1)
		    oldIndex = 0;
		transitionOptionBox.setSelectedItem(new TransitionOption(null, PreferenceManager.roaming.getString(
			"slideshow.transitionOption", "")));
		if (transitionOptionBox.getSelectedIndex() == -1)
		    transitionOptionBox.setSelectedIndex(oldIndex);
	    } catch (Exception e) {
	    }
	    try {
		int oldIndex = orderBox.getSelectedIndex();
		if (oldIndex == -1)
		    oldIndex = 0;
		// The order and change boxes hold string keys, so the stored key matches an item directly.
		orderBox.setSelectedItem(PreferenceManager.roaming.getString("slideshow.order", null));
		if (orderBox.getSelectedIndex() == -1)
		    orderBox.setSelectedIndex(oldIndex);
	    } catch (Exception e) {
	    }
	    try {
		int oldIndex = changeBox.getSelectedIndex();
		if (oldIndex == -1)
		    oldIndex = 0;
		changeBox.setSelectedItem(PreferenceManager.roaming.getString("slideshow.change", null));
		if (changeBox.getSelectedIndex() == -1)
		    changeBox.setSelectedIndex(oldIndex);
	    } catch (Exception e) {
	    }
	    repeatCheckbox.setSelected(PreferenceManager.roaming.getBoolean("slideshow.repeating", false));
	    try {
		// The stored duration defaults to 5 seconds; a value the spinner rejects is ignored and
		// the spinner keeps its current value.
		durationSpinner.setFloat(PreferenceManager.roaming.getFloat("slideshow.duration", 5f));
	    } catch (Exception e) {
		// Invalid
	    }
	    // Runs after the order is restored, so in folder mode a stored document-order choice is
	    // removed again.
	    updateOrderOptions();
	}

	/**
	 * The transition name is written unconditionally, so a transition must be selected; the option
	 * is written only when one is selected.
	 */
	public boolean save() {
	    PreferenceManager.roaming.setString("slideshow.transitionName", ((Transition) transitionNameBox
		    .getSelectedItem()).getName());
	    if (transitionOptionBox.getSelectedItem() != null)
		PreferenceManager.roaming.setString("slideshow.transitionOption",
			((TransitionOption) transitionOptionBox.getSelectedItem()).getName());
	    PreferenceManager.roaming.setString("slideshow.order", (String) orderBox.getSelectedItem());
	    PreferenceManager.roaming.setString("slideshow.change", (String) changeBox.getSelectedItem());
	    PreferenceManager.roaming.setBoolean("slideshow.repeating", repeatCheckbox.isSelected());
	    PreferenceManager.roaming.setFloat("slideshow.duration", durationSpinner.getFloat());
	    return true;
	}
    }

    /**
     * Music tab: an include checkbox, a list of bundled tracks from SlideShow.MusicList, a file
     * chooser, and play and stop buttons that preview the selected file through a
     * SimpleAudioPlayer.
     */
    class MusicTab extends SaveablePanel {

	LocalizedCheckBox includeButton = new LocalizedCheckBox("VisualCanvasSlideShow.PlayBackgroundSound");
	JList list = new JList();
	LocalizedButton chooseButton = new LocalizedButton(Strings.getDefaultStrings(),
		"VisualCanvasSlideShow.UseAFile");
	LocalizedButton playButton = new LocalizedButton(Strings.getDefaultStrings(), "VisualCanvasSlideShow.PlaySound");
	LocalizedButton stopButton = new LocalizedButton(Strings.getDefaultStrings(), "VisualCanvasSlideShow.StopSound");
	JScrollPane scroll = new JScrollPane(list);
	LocalizedLabel label = new LocalizedLabel(Strings.getDefaultStrings(),
		"VisualCanvasSlideShow.SelectedAudioTrackNone");

	File selectedFile = null;

	SlideShow.MusicList musicList = new SlideShow.MusicList();
	/**
	 * Created on the first play and reused afterwards while SimpleAudioPlayer reports the file as
	 * supported.
	 */
	SimpleAudioPlayer sap;

	public MusicTab() {
	    setLayout(new GridBagLayout());
	    list.setListData(musicList.getMusicFiles());
	    list.setCellRenderer(new ListCellRendererUI(true, 1));
	    list.setVisibleRowCount(8);

	    GridBagConstraints c = new GridBagConstraints();
	    c.gridy = 0;
	    c.gridx = 0;
	    c.insets = new Insets(5, 5, 5, 5);
	    c.anchor = GridBagConstraints.WEST;
	    c.weightx = 1.0;
	    c.weighty = 0.0;
	    c.gridwidth = 2;
	    add(includeButton, c);

	    c.gridy++;
	    c.insets = new Insets(5, 25, 5, 55);
	    c.gridy++;
	    c.weighty = 1.0;
	    c.fill = GridBagConstraints.NONE;
	    // When no bundled music is found, an explanatory read-only text area takes the list's
	    // place.
	    if (musicList.getMusicFiles().isEmpty()) {
		LocalizedTextArea text = new LocalizedTextArea("VisualCanvasSlideShow.SlideShowMusicNotFound");
		text.setFont(label.getFont());
		text.setLineWrap(true);
		text.setOpaque(false);
		text.setWrapStyleWord(true);
		text.setEditable(false);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.NORTHWEST;
		add(text, c);
	    } else {
		c.weightx = 1.0;
		c.fill = GridBagConstraints.BOTH;
		add(scroll, c);
	    }
	    c.anchor = GridBagConstraints.WEST;
	    c.gridy++;
	    c.weighty = 0.0;
	    c.weightx = 1.0;
	    c.fill = GridBagConstraints.HORIZONTAL;
	    c.gridwidth = 1;
	    c.insets = new Insets(5, 25, 5, 5);
	    // A preferred width of 4 keeps a long track name from widening the layout, while the label
	    // keeps its natural height.
	    label.setPreferredSize(new Dimension(4, label.getPreferredSize().height));
	    add(label, c);

	    c.weightx = 0.0;
	    c.fill = GridBagConstraints.NONE;
	    c.gridx++;
	    c.anchor = GridBagConstraints.EAST;
	    c.insets = new Insets(5, 5, 5, 55);
	    // Play and stop share one grid cell; only one of them is visible at a time, and the pair
	    // is made the same size so the swap does not shift the layout.
	    add(playButton, c);
	    add(stopButton, c);

	    c.gridy++;
	    c.anchor = GridBagConstraints.WEST;
	    c.gridwidth = 2;
	    c.gridx = 0;
	    c.insets = new Insets(5, 25, 5, 55);
	    add(chooseButton, c);
	    chooseButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    // getDialogFile() starts the chooser from the current file unless that file is a
		    // bundled track; a chosen file is accepted only if AudioUtilities can read its
		    // detected type, and is reported as unreadable otherwise.
		    File file = getDialogFile();
		    file = MiscFileDialog.openFileDialog(file, chooseButton, SimpleAudioPlayer.getFileFilter(), Strings
			    .Get("VisualCanvasSlideShow.SupportedAudioFiles"));
		    if (file != null) {
			if (AudioUtilities.supportsReadingFileType(MiscIO.getFileType(file, true))) {
			    setSelectedFile(file, null);
			} else {
			    MessageDialog.showErrorDialog(host, Strings.Get("VisualCanvasSlideShow.CouldNotRead1")
				    + file.getName() + Strings.Get("VisualCanvasSlideShow.CouldNotRead2"));
			}
		    }
		}
	    });
	    playButton.setToolTipText(Strings.Get("pictureViewer.previewSoundTip"));
	    stopButton.setToolTipText(Strings.Get("pictureViewer.stopSoundTip"));
	    chooseButton.setToolTipText(Strings.Get("pictureViewer.useFileButtonTip"));

	    list.addListSelectionListener(new ListSelectionListener() {
		public void valueChanged(ListSelectionEvent e) {
		    // A selected list entry passes its display text as the name, so setSelectedFile skips
		    // the list search.
		    FileLabel l = (FileLabel) list.getSelectedValue();
		    setSelectedFile(l.getFile(), l.getText());
		}
	    });

	    includeButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    updateEnabledState();
		}
	    });

	    playButton.addActionListener(soundActionListener);
	    stopButton.addActionListener(soundActionListener);

	    MiscAWT.equalizeButtons(new JComponent[] { playButton, stopButton });

	    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	    updateEnabledState();
	    setOpaque(false);
	    chooseButton.setOpaque(false);
	    includeButton.setOpaque(false);
	    playButton.setOpaque(false);
	    stopButton.setOpaque(false);
	    // Only play is shown at first; the sound listeners swap the two buttons while audio plays.
	    stopButton.setVisible(false);
	    MiscAWT.equalizeButtons(new JComponent[] { playButton, stopButton });
	    load();
	}

	/**
	 * Counts how deeply soundActionListener is running; the player's change events fired during
	 * its start and stop calls are ignored, and the listener updates the buttons itself when it
	 * finishes.
	 */
	int adjustingControls = 0;
	/**
	 * Catches player state changes that come from outside the buttons, such as playback ending,
	 * and toggles play and stop to match.
	 */
	ChangeListener sapChangeListener = new ChangeListener() {
	    public void stateChanged(ChangeEvent e) {
		if (adjustingControls > 0)
		    return;
		if (sap == null)
		    return;

		playButton.setVisible(!sap.isPlaying());
		stopButton.setVisible(sap.isPlaying());
	    }
	};

	ActionListener soundActionListener = new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		adjustingControls++;
		if (e.getSource() == playButton) {
		    if (getFile() != null) {
			// A player is created on the first play or when SimpleAudioPlayer reports the file as
			// unsupported; otherwise the existing player is stopped and pointed at the current
			// file.
			if (sap == null || !SimpleAudioPlayer.supportsFile(getFile())) {
			    try {
				sap = SimpleAudioPlayer.getAudioPlayer(getFile());
			    } catch (Throwable e1) {
				e1.printStackTrace();
			    }
			    sap.addChangeListener(sapChangeListener);
			} else {
			    try {
				sap.stop();
				sap.setFile(getFile());
			    } catch (Exception e1) {
			    }
			}
			try {
			    sap.start();
			} catch (Exception e1) {
			}
		    }
		} else if (e.getSource() == stopButton) {
		    if (sap != null) {
			try {
			    sap.stop();
			} catch (Exception e1) {
			}
		    }
		}
		// After either button, the visible button is set from whether the player is playing.
		if (sap != null) {
		    playButton.setVisible(!sap.isPlaying());
		    stopButton.setVisible(sap.isPlaying());
		}
		adjustingControls--;
	    }
	};

	/**
	 * Unticking the include box disables the music controls and stops any preview; play is enabled
	 * only when the box is ticked and a file is selected.
	 */
	private void updateEnabledState() {
	    boolean b = includeButton.isSelected();
	    list.setEnabled(b);
	    scroll.setEnabled(b);
	    label.setEnabled(b);
	    chooseButton.setEnabled(b);
	    playButton.setEnabled(b && getFile() != null);
	    if (!b && sap != null) {
		try {
		    sap.stop();
		} catch (Exception e) {
		    // Oh well.
		}
	    }
	}

	public File getFile() {
	    return selectedFile;
	}

	public boolean isActive() {
	    return includeButton.isSelected();
	}

	public void setSelectedFile(File file, String name) {
	    // Any preview stops before the track changes.
	    stopButton.doClick();
	    selectedFile = file;
	    if (name == null) {
		// With no name given, a list entry for the same file supplies its display text and is
		// selected; that selection calls this method again, this time with a name, and the index
		// check keeps an entry that is already selected from being set again.
		for (int a = 0; a < list.getModel().getSize(); a++) {
		    FileLabel l = (FileLabel) list.getModel().getElementAt(a);
		    if (l.getFile().equals(file)) {
			name = l.getText();
			if (list.getSelectedIndex() != a)
			    list.setSelectedIndex(a);
		    }
		}
		// A file that is not in the list is shown by its own file name.
		if (name == null)
		    name = selectedFile.getName();
	    }
	    // The preferred size is taken before the text changes and set as the maximum, so a longer
	    // track name cannot make the label grow.
	    Dimension d = label.getPreferredSize();
	    label.setText(Strings.Get("VisualCanvasSlideShow.SelectedAudioTrack", name));
	    label.setMaximumSize(d);
	    playButton.setEnabled(getFile() != null);
	}

	public boolean isDirty() {
	    return false;
	}

	/**
	 * A null file writes nothing, so the previously stored audio path is kept.
	 */
	public boolean save() {
	    PreferenceManager.roaming.setBoolean("slideshow.audioOn", includeButton.isSelected());
	    File file = getFile();
	    if (file != null) {
		String s = file.getAbsolutePath();
		PreferenceManager.roaming.setString("slideshow.audioFile", s);
	    }
	    return true;
	}

	@Override
	public void load() {
	    // The include flag defaults to off; a stored track is restored only while its file still
	    // exists.
	    includeButton.setSelected(PreferenceManager.roaming.getBoolean("slideshow.audioOn", false));
	    String s = PreferenceManager.roaming.getString("slideshow.audioFile", null);
	    if (s != null) {
		File f = new File(s);
		if (f.exists()) {
		    setSelectedFile(f, null);
		}
	    }
	    updateEnabledState();
	}

	/**
	 * A track whose path contains the bundled music directory's path, for example /app/music/a.mp3
	 * under /app/music, gives null, so the chooser is never pointed at a bundled file.
	 */
	private File getDialogFile() {
	    File file = getFile();
	    if (file == null)
		return null;
	    if (musicList != null
		    && musicList.getDirectory() != null
		    && file.getAbsolutePath().indexOf(musicList.getDirectory().getAbsolutePath()) != -1)
		return null;
	    return file;
	}
    }
}
