/*
 * Sets up and runs QuickTime movie export from the export dialog. The constructor fills the
 * file-type combo from the exporter's movie types. updateMovieDescription reads the chosen
 * format's default video and audio settings, and locks the size controls when the format fixes its
 * own frame size. One shared listener handles the file type, the settings button and the size
 * presets; a preset writes a new width and height into the shared properties table and then
 * refreshes the controls. doExport asks for a destination on the event thread, builds a slide-show
 * animation from the document's pages at the chosen size and hands it to the exporter.
 */
package com.t4l.ib.pixie.export;

import com.obberex.swing.io.IOLocation;
import java.util.Hashtable;
import com.t4l.SystemConfiguration;
import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.animation.ScaledAnimation;
import com.t4l.animation.export.QTAnimationExporter;
import com.t4l.animation.export.QuicktimeSettings;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.export.SitePublisher;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.MiscQT;
import com.t4l.slideshow.SlideShowAnimation;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;
import com.t4l.visual.Pixie3Document;
import com.t4l.visual.VisualCanvas;
import com.t4l.window.WindowManager;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JLabel;

import quicktime.std.qtcomponents.MovieExporter;

class MovieExporterControls extends ExporterControls {
	LocalizedLabel fileTypeLabel = new LocalizedLabel("PixieExportDialog.movieFileType");
	LocalizedComboBox fileType = new LocalizedComboBox("PixieExportDialog.movieFileTypeTip");
	
	LocalizedLabel audioLabelID = new LocalizedLabel("PixieExportDialog.audioLabel");
	JLabel audioLabel = new JLabel();
	LocalizedLabel videoLabelID = new LocalizedLabel("PixieExportDialog.videoLabel");
	JLabel videoLabel = new JLabel();
	LocalizedButton changeSettingsButton = new LocalizedButton("PixieExportDialog.changeSettingsButton");
	LocalizedComboBox sizeComboBox = new LocalizedComboBox("PixieExportDialog.sizeComboBox");
	
	/**
	 * The listener and updateSizeComboBox compare the combo's items against these exact instances
	 * by identity, so they must stay the same objects for the life of the controls.
	 */
	private LocalizedString.Basic sizeActual = new LocalizedString.Basic("PixieExportDialog.sizeComboBox.actual");
	private LocalizedString.Basic sizeSmall = new LocalizedString.Basic("PixieExportDialog.sizeComboBox.small");
	private LocalizedString.Basic sizeMedium = new LocalizedString.Basic("PixieExportDialog.sizeComboBox.medium");
	private LocalizedString.Basic sizeLarge = new LocalizedString.Basic("PixieExportDialog.sizeComboBox.large");
	private LocalizedString.Basic sizeCustom = new LocalizedString.Basic("PixieExportDialog.sizeComboBox.custom");
	
	/**
	 * One exporter instance serves the type list, the settings editor and the final export.
	 */
	QTAnimationExporter qtAnimationExporter = new QTAnimationExporter();
	
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// updateControls raises adjustingControls while it rebuilds the size combo, and
			// setting a JComboBox selection fires action events; returning here keeps those
			// programmatic changes from being handled as user choices.
			if (adjustingControls > 0) return;
			
			if (e.getSource()==fileType) {
				updateMovieDescription();
			}
			else if (e.getSource()==changeSettingsButton) {
				// The displayed suffix is the upper-cased form added in the constructor; after the
				// settings editor returns, the video and audio labels are read again.
				String suffix = fileType.getSelectedItem().toString();
				qtAnimationExporter.editMovieType(suffix, (JFrame)WindowManager.getForemostFrame(), null, PreferenceManager.roaming);
				updateMovieDescription();
			}
			else if (e.getSource()==sizeComboBox) {
				Pixie3Document doc = getDocument();
				Dimension exportSize = doc.getPreferredExportSize();
				// Each preset scales the preferred export size so its longer side becomes the
				// target, keeping the aspect ratio.
				int maxDimension = Math.max(exportSize.width, exportSize.height);
				int newMax;
				
				if (sizeComboBox.getSelectedItem()==sizeSmall) {
					newMax=320;
				}
				else if (sizeComboBox.getSelectedItem()==sizeMedium) {
					newMax=640;
				}
				else if (sizeComboBox.getSelectedItem()==sizeLarge) {
					newMax=800;
				}
				else if (sizeComboBox.getSelectedItem()==sizeActual) {
					newMax = maxDimension;
				}
				else {
					System.err.println("MovieExporterControls: warning, unexpected item: "+sizeComboBox.getSelectedItem());
					newMax = exportSize.width;
				}
				
				// For a 1024x768 preferred size, Small gives ratio 320/1024 = 0.3125, so width
				// 1024*0.3125+0.5 = 320.5 becomes 320 and height 240.5 becomes 240; adding 0.5
				// before the int cast rounds to the nearest pixel.
				double ratio = (double)newMax / (double)maxDimension;
				properties.put("width", new Integer((int)(exportSize.width * ratio + 0.5))); 
				properties.put("height", new Integer((int)(exportSize.height * ratio + 0.5))); 
				// This ratio comes from the document's own width and height, not from the export
				// size.
				properties.put("ratio", new Double((double)doc.getWidth() / (double)doc.getHeight()));
				
				// updateControls rebuilds the size combo and copies the new size into the
				// spinners.
				updateControls();
			}
		}
	};
		
	MovieExporterControls(ApplicationFrame appFrame, Hashtable properties) {
		super(appFrame, properties);
		customSizeCheckbox.setVisible(false);
		autohideCheckbox.setVisible(false);

		// Sorting lists the file types alphabetically; DV and DVC are left out of the menu.
		String[] suffixes = qtAnimationExporter.getMovieTypes();
		Arrays.sort(suffixes);

		// The default suffix comes from the roaming preferences, "mov" when unset; when nothing
		// matches, defaultIndex stays -1 and the combo keeps its first item selected.
		String defaultSuffix = PreferenceManager.roaming.getString("qtExporter.defaultSuffix","mov");
		int defaultIndex = -1;
		
		for (int i=0; i<suffixes.length; i++) {
			if (!"DV".equalsIgnoreCase(suffixes[i]) &&
				!"DVC".equalsIgnoreCase(suffixes[i])) {
				
				fileType.addItem(suffixes[i].toUpperCase());
			}
			if (suffixes[i].equalsIgnoreCase(defaultSuffix)) defaultIndex = fileType.getItemCount()-1;
		}
		if (defaultIndex!=-1) {
			fileType.setSelectedIndex(defaultIndex);
		}
		
		// Listeners are attached only after the items are added, so filling the combo does not run
		// the handler.
		fileType.addActionListener(actionListener);
		sizeComboBox.addActionListener(actionListener);
		changeSettingsButton.addActionListener(actionListener);
		
		// Fills the video and audio labels for the initially selected type.
		updateMovieDescription();
	}
	
	String getType() {
		return Strings.Get("PixieExportDialog.type.movie");
	}
		
	void install(InspectorGridBagLayout layout) {
		// The size presets row goes above the base class's controls; the file type and the video
		// and audio descriptions follow them.
		layout.addRow(sizeLabel, sizeComboBox, false);
		
		super.installBasicControls(layout);
		
		layout.addRow(fileTypeLabel, fileType, false);
		
		layout.addRow(videoLabelID, videoLabel, false);
		layout.addRow(audioLabelID, audioLabel, false);
		
		// The settings button row is added only when this preference is true.
		if (PreferenceManager.roaming.getBoolean("quicktime.enableSettingsDialog",false)==true) {
			layout.addRow(null, changeSettingsButton, false);
		}
	}
	
	void updateMovieDescription() {
		// Turns the menu's suffix into the type name used to look up the QuickTime exporter; only
		// "3gp" and "mp4" are renamed, other suffixes are used as they are.
		String suffix = fileType.getSelectedItem().toString().toLowerCase();
		String macType = suffix;
		if (macType.equals("3gp")) {
			macType = "3gpp";
		}
		if (macType.equals("mp4")) {
			macType = "mpg4";
		}

		try {
			MovieExporter me;
			me = MiscQT.getMovieExporter(macType, "defaults", false, PreferenceManager.roaming);

			String vs = QuicktimeSettings.getVideoString(me, macType);
			String as = QuicktimeSettings.getAudioString(me, macType);
			
			videoLabel.setText(vs);
			audioLabel.setText(as);
			
			// A non-null size means the format dictates the frame size: the spinners take that
			// size and all three size controls are disabled. A null size leaves them enabled for a
			// free choice.
			Dimension d = QuicktimeSettings.getSize(me, macType);
			if (d!=null) {
				widthSpinner.setValue(new Integer(d.width));
				heightSpinner.setValue(new Integer(d.height));
			}
			
			heightSpinner.setEnabled(d==null);
			widthSpinner.setEnabled(d==null);
			sizeComboBox.setEnabled(d==null);
		}
		catch (Exception e) {
			e.printStackTrace();
			heightSpinner.setEnabled(false);
			widthSpinner.setEnabled(false);
			sizeComboBox.setEnabled(false);
			
			videoLabel.setText(Strings.Get("PixieExportDialog.unknownSettings"));
			audioLabel.setText(Strings.Get("PixieExportDialog.unknownSettings"));
		}
	}

	void updateControls() {
		// A counter rather than a flag keeps nested updates suppressed until the outermost one
		// ends; the finally block keeps it balanced when an update throws.
		adjustingControls++;
		try {
			updateSizeComboBox();
			super.updateBasicControls();
			if (!widthSpinner.isEnabled()) widthSpinner.setEnabled(true);
			if (!heightSpinner.isEnabled()) heightSpinner.setEnabled(true);
			// The spinners receive the current width and height as getWidth and getHeight report
			// them.
			widthSpinner.setValue(new Integer(getWidth()));
			heightSpinner.setValue(new Integer(getHeight()));
		}
		finally {
			adjustingControls--;
		}
	};
	
	boolean isCustomSizeActive() {
		return true;
	}

	/**
	 * Rebuilds the combo and selects the entry matching the current size. That is Actual when the
	 * size equals the document's preferred export size, otherwise the preset whose target equals
	 * the longer side (320, 640 or 800), otherwise Custom. For example, 320x240 with a preferred
	 * size of 1024x768 selects Small. Custom is added to the options only in that last case.
	 */
	void updateSizeComboBox() {
		int width = getWidth();
		int height = getHeight();
		int max = Math.max(width, height);
		
		Vector<LocalizedString.Basic> comboBoxOptions = new Vector<LocalizedString.Basic>();
		comboBoxOptions.add(sizeActual);
		comboBoxOptions.add(sizeSmall);
		comboBoxOptions.add(sizeMedium);
		comboBoxOptions.add(sizeLarge);
		
		LocalizedString.Basic selectedSize;
		Pixie3Document doc = getDocument();
		Dimension preferredExportSize = doc.getPreferredExportSize();
		
		if (width==preferredExportSize.getWidth() &&
			height==preferredExportSize.getHeight()) {
			
			selectedSize = sizeActual;
		}
		else if (max==320) {
			selectedSize = sizeSmall;
		}
		else if (max==640) {
			selectedSize = sizeMedium;
		}
		else if (max==800) {
			selectedSize = sizeLarge;
		}
		else {
			selectedSize = sizeCustom;
			comboBoxOptions.add(sizeCustom);
		}
		
		LocalizedString.Basic[] comboBoxOptionsArray = comboBoxOptions.toArray(
				new LocalizedString.Basic[comboBoxOptions.size()]
			);
		// Sorting by basicStringComparator can change the order from insertion, so the selected
		// index is found after sorting, by identity.
		Arrays.sort(comboBoxOptionsArray, basicStringComparator);
		
		sizeComboBox.removeAllItems();
		int selectedIndex = -1;
		for (int i = 0; i < comboBoxOptionsArray.length; i++) {
			sizeComboBox.addItem(comboBoxOptionsArray[i]);
			if (comboBoxOptionsArray[i]==selectedSize) selectedIndex = i;
		}
		
		sizeComboBox.setSelectedIndex(selectedIndex);
	}

	void doExport(final ApplicationFrame appFrame) {
		// A one-element array lets the Runnable hand the chosen destination back, since it can
		// only capture final locals.
		final IOLocation[] dest = new IOLocation[] {null};
		// The save dialog is shown on the event dispatch thread because the panel calls doExport
		// from its own export thread.
		MiscAWT.runInEventDispatchThread(true, new Runnable() {
			public void run() {
				Pixie3Document doc = getDocument();

				File initDir = null;
				// The dialog starts in the configured videos folder only when that folder exists.
				if (SystemConfiguration.myvideos != null) {
					initDir = new File(SystemConfiguration.myvideos);
					if (!initDir.exists()) initDir = null;
				}
				String suffix = fileType.getSelectedItem().toString();
				dest[0] = showSaveFileDialog(appFrame, doc.getName(), suffix, initDir);
			}
		});
		// A cancelled dialog ends the export here by throwing UserCancelledException to the
		// caller, before any animation is built.
		if (dest[0]==null) throw new UserCancelledException();
		
		Pixie3Document doc = getDocument();
		VisualCanvas[] canvases = doc.getPixiePages();
		
		Dimension size = new Dimension(
				getWidth(),
				getHeight()
			);
		
		// The slide show is built at the chosen size; if it reports other dimensions, it is
		// wrapped in a ScaledAnimation so the movie frames match the user's width and height.
		Animation animation = new SlideShowAnimation(size, canvases, getSlideShowSettings(), null, false);

		if (animation.getWidth()!=getWidth() || animation.getHeight()!=getHeight()) {
			animation = new ScaledAnimation(animation, true, getWidth(), getHeight(), false);
		}
		
		String title = Strings.Get("PixieExportDialog.fileDialogTitle");
		TaskDescription taskDescription = appFrame.createTaskDescription("", title);

		try {
			// The exporter prints a failed write itself and returns null, as it does for a cancel.
			if (qtAnimationExporter.exportMovie(
					animation, 
					"defaults", 
					taskDescription, 
					dest[0], 
					PreferenceManager.roaming
				) == null)
				throw taskDescription.isCancelled() ? new UserCancelledException() : new RuntimeException();
			// The task is marked finished only after the exporter returned a result.
			taskDescription.finish();
			
			// The publish-complete notice appears only when the destination has a URL.
			URL url = dest[0].getURL();
			if (url!=null) {
				SitePublisher.showPublishComplete(appFrame, url, null);
			}
		}
		catch (Exception e) {
			// The failure is printed and the task cancelled; an error dialog appears for every
			// exception except a user cancel.
			e.printStackTrace();
			taskDescription.cancel();
			if (!(e instanceof UserCancelledException))
				ErrorManager.showErrorDialog(e, false, false);
		}
	}

}
