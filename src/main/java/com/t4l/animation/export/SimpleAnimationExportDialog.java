/*
 * Shows a small dialog of export format buttons and runs the chosen export. The constructor checks
 * the animation against the SWF and GIF exporters' limits once, and stores the results in flags
 * that drive button state, tooltips and warning badges. A button click asks any needed warning
 * questions, hides the dialog and starts an ExportRunnable thread. That thread calls export
 * synchronously, which asks for a destination on the event thread, picks a TaskDescription, and
 * has SimplePanel.export wrap the animation in a scaled copy and hand it to the exporter matching
 * the file type. The exportInProgress flag is shared between that thread and the click handler, so
 * clicks are ignored while an export runs.
 */
package com.t4l.animation.export;

import com.obberex.swing.io.IOLocation;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.animation.BricAwareAnimation;
import com.t4l.animation.ScaledAnimation;
import com.t4l.animation.ScaledBricAwareAnimation;
import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.FakeModalDialog;
import com.t4l.i18n.LocalizedButton;
import com.t4l.io.location.ftp.FTPLocation;
import com.t4l.io.novel.NovelSavePaneUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTMiddleMan;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.ToolbarButton;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class SimpleAnimationExportDialog extends FakeModalDialog {
	private static final long serialVersionUID = 1L;
	protected static final float SMALL_FONT_SIZE = 11f;
	 
	/**
	 * Handed to every exporter and saved to its backups after each export; the roaming backup is
	 * attached in the constructor.
	 */
	PreferenceManager preferences = new PreferenceManager(Strings.Get("ExportDialogPreferencesTitle"),new Properties());
	LocalizedButton cancelButton = new LocalizedButton(Strings.getDefaultStrings(), "AnimationExport.Cancel");
	SimplePanel simplePanel = new SimplePanel();
	Animation animation;
	JFrame host;
	TaskDescription taskDescription;
	/**
	 * These flags are computed once in the constructor and read again by the click handler to
	 * decide which warning questions to ask.
	 */
	boolean flashSizeFine = true;
	boolean flashSizeFineWithWarning = true;
	boolean flashAudioFine = true;
	boolean gifSizeFine = true;
	boolean gifAudioFine = true;
	boolean flashFine  = true;
	

	/** Creates a new SimpleAnimationExportDialog.

		@param container the JFrame that is holding the document to export.  This may be null.
		@param animation the animation to export.
	*/
 	public SimpleAnimationExportDialog(JFrame container, Animation animation) {
		// setAnimation must run before the checks below, because they read the animation field
		// indirectly through the exporters.
		super(container, Strings.Get("SimpleExportAnimationTitle"));
		host = container;
		setAnimation(animation);
		preferences.addBackup(PreferenceManager.roaming);
		setResizable(false);
		getContentPane().setLayout(new java.awt.GridBagLayout());
		java.awt.GridBagConstraints c = new java.awt.GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = java.awt.GridBagConstraints.NONE;
		c.insets = new Insets(5, 5, 5, 5);

		getContentPane().add(simplePanel);
 		// Only a TaskDescription created in the constructor can be cancelled here; one made later
 		// by an ApplicationFrame host lives in a local of export.
 		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (taskDescription != null)
					taskDescription.cancel();
				setVisible(false);
			}
		});

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				if (taskDescription != null)
					taskDescription.cancel();
			}
		});
		
		// With an ApplicationFrame host, export creates the task description itself after hiding
		// this dialog; any other host, including null, reuses this one.
		if (!(host instanceof ApplicationFrame)) {
			taskDescription = new TaskDescription(0, 100, Strings.Get("Exporting"), "");
		}
		
		
		// Determine if we have a need to present an icon in the button or not.
		
		if (!NewSWFAnimationExporter.isFrameRateSupported(animation, preferences)) {
			flashSizeFine =false;
			flashSizeFineWithWarning = NewSWFAnimationExporter.isAnimationLengthSupported(animation);
		}
		// check the audio
		File[] audioFiles = animation.getAudioFiles();
		// The loop stops at the first unsupported file because the condition also tests
		// flashAudioFine.
		for (int i = 0;i< audioFiles.length && flashAudioFine;i++) {
			if (!NewSWFAnimationExporter.isAudioFileSupported(audioFiles[i])) {
				flashAudioFine = false;
			}
		}
		// Any audio at all triggers the GIF warning, whatever its format.
		if (audioFiles.length > 0) 
			gifAudioFine = false;
		if (!GifAnimationExporter.canExport(animation,animation.getWidth(),animation.getHeight()))
			gifSizeFine = false;
		
		// now set button state
		
		if (!flashSizeFineWithWarning) {
			simplePanel.flashButton.setEnabled(false);
			simplePanel.webFlashButton.setEnabled(false);
			simplePanel.presentationFlashButton.setEnabled(false);
			simplePanel.flashIcon.setShowDecoration(true);
			simplePanel.webFlashIcon.setShowDecoration(true);
			simplePanel.presentationFlashIcon.setShowDecoration(true);
			simplePanel.flashButton.setToolTipText(Strings.Get("flash.export.unsupportedSizeError")) ;
			simplePanel.webFlashButton.setToolTipText(Strings.Get("flash.export.unsupportedSizeError")) ;
			simplePanel.presentationFlashButton.setToolTipText(Strings.Get("flash.export.unsupportedSizeError")) ;
		} else if (!flashSizeFine) {
			simplePanel.flashIcon.setShowDecoration(true);
			simplePanel.webFlashIcon.setShowDecoration(true);
			simplePanel.presentationFlashIcon.setShowDecoration(true);
			simplePanel.flashButton.setToolTipText(Strings.Get("flash.export.unsupportedSizeWarning")) ;
			simplePanel.webFlashButton.setToolTipText(Strings.Get("flash.export.unsupportedSizeWarning")) ;
			simplePanel.presentationFlashButton.setToolTipText(Strings.Get("flash.export.unsupportedSizeWarning")) ;
		} else if (!flashAudioFine) {
			simplePanel.flashIcon.setShowDecoration(true);
			simplePanel.webFlashIcon.setShowDecoration(true);
			simplePanel.presentationFlashIcon.setShowDecoration(true);
			simplePanel.flashButton.setToolTipText(Strings.Get("flash.export.unsupportedAudioTip")) ;
			simplePanel.webFlashButton.setToolTipText(Strings.Get("flash.export.unsupportedAudioTip")) ;
			simplePanel.presentationFlashButton.setToolTipText(Strings.Get("flash.export.unsupportedAudioTip")) ;
		}
		
		// When GIF is disabled the badge goes on the disabled icon, since that is the one Swing
		// paints for a disabled button.
		simplePanel.gifButton.setEnabled(gifSizeFine);
		if (!gifSizeFine) {
			simplePanel.gifDisabledIcon.setShowDecoration(true);
			simplePanel.gifButton.setToolTipText(Strings.Get("gif.export.unsupportedGifTip"));
		} else if (!gifAudioFine) {
			simplePanel.gifIcon.setShowDecoration(true);
			simplePanel.gifButton.setToolTipText(Strings.Get("gif.export.audioInGifTip"));
		}
		pack();
		setLocationRelativeTo(null);
	}
 	/**
 	 * Set and cleared by ExportRunnable on the export thread, and read by the click handler on the
 	 * event thread.
 	 */
 	boolean exportInProgress = false;
	/**
	 * Built lazily by getAnimationExporters and cached for the life of the dialog.
	 */
	AnimationExporter exporters[];
	int currentMode;

	/**
	 * Carries one export request onto a background thread. A width of -1 means keep the
	 * animation's own size, so scaling is switched off.
	 */
	private class ExportRunnable implements Runnable {
	   	String type;
		String options;
		int width;
		int height;

		public ExportRunnable(String type,String options, int width, int height) {
			this.type = type;
			this.options = options;
			this.width = width;
			this.height = height;
		}

		public void run() {
			exportInProgress = true;
			try {
				boolean scale = true;
				if (width == -1)
					scale = false;
				// Passing false runs the export on this thread, so a second thread is not spawned.
				SimpleAnimationExportDialog.this.export(type, options, scale,width,height, false);
			} finally {
				// Cleared in finally so that a cancelled save dialog (UserCancelledException) or a
				// failed export does not block later clicks.
				exportInProgress = false;
			}
		}
	}

	/** Waits for the given number of milliseconds. */
	private void sleep(long time) {
		long start = System.currentTimeMillis();
		while (true) {
			long current = System.currentTimeMillis();
			if (current-start < time) {
				long remaining = time-(current-start);
				if (remaining < 1)
					remaining = 1;
				try {
					Thread.sleep(1);
				} catch (Exception ex) {
				}
			} else
				break;
		}
	}

	/**
	 * The title is the movie variant for every suffix except GIF, compared case-insensitively. The
	 * start folder is the configured videos folder only if it exists. export treats a null result
	 * as the user cancelling.
	 */
	public static IOLocation showSaveVideoDialog(JFrame frame, String name, String suffix) {            
		boolean savingMovie = false;
		savingMovie = !suffix.equalsIgnoreCase("GIF");
		String title = savingMovie ? Strings.Get("SaveMovieAs") : Strings.Get("SaveAs");

		File initDir = null;
		if (SystemConfiguration.myvideos != null) {
			initDir = new File(SystemConfiguration.myvideos);
			if (!initDir.exists()) {
				initDir = null;
			}
		}
		return NovelSavePaneUI.showDialog("publishDialog.type", frame, title, initDir, name, suffix, null);
	}


	/**
	 * When runInSeparateThread is false, this blocks the caller for the save dialog, the whole
	 * export and the finished message, so it must not run on the event thread.
	 */
	public void export(String type, String typeOptions, boolean scale, int width, int height, boolean runInSeparateThread) {
		if (runInSeparateThread) {
			Thread thread = new Thread(new ExportRunnable(type,typeOptions, width, height), "export-thread");
			thread.start();
		} else {
			TaskDescription td = taskDescription;

			final String f_fileType = type;
			// A one-element array lets the event-thread runnable hand the chosen location back to
			// this thread.
			final IOLocation[] dest = new IOLocation[1];
			Runnable r = new Runnable() {
				public void run() {
					dest[0] = showSaveVideoDialog(host, animation.getName(),f_fileType);
				}
			};
			MiscAWT.runInEventDispatchThread(true, r);
			// The result is read right after the call, so the call is relied on to run the
			// runnable to completion before it returns.
			if (dest[0] == null) {
				throw new UserCancelledException();
			}
			Runnable r2;

			// The dialog is hidden and given 250 ms before the frame creates its own task
			// description, which then replaces the one from the constructor.
			if (host instanceof ApplicationFrame) {
				r2 = new Runnable() {
					public void run() {
						setVisible(false);
					}
				};
				MiscAWT.runInEventDispatchThread(true, r2);

				sleep(250);
				td = ((ApplicationFrame) host).createTaskDescription(0, 100, Strings.Get("Exporting..."), Strings.Get("Exporting"));
			}

			IOLocation exportedLoc = null;

			long startTime = System.currentTimeMillis();
			try {
				exportedLoc = simplePanel.export(td, dest[0],type,typeOptions, scale,width, height);
			}
			finally {
				// td is finished and the dialog hidden even when the exporter throws.
				if (td != null)
					td.finish();
				setVisible(false);
				System.out.println("export took "+(System.currentTimeMillis()-startTime)/1000.0+" seconds");
			}
			// Opening the result is offered only for local destinations; an FTP upload gets the
			// OK-only message.
			boolean launch = exportedLoc != null && !(exportedLoc instanceof FTPLocation);

			preferences.saveToBackups();

			// Nothing is shown if the exporter returned null or the user cancelled the task.
			if (exportedLoc != null && (td == null || !td.isCancelled())) {
				String[] options;
				String text;
				if (launch) {
					options = new String[] {Strings.Get("Launch"),Strings.Get("OK")};
					text = Strings.Get("FinishedMessage");
				} else {
					options = new String[] {Strings.Get("OK")};
					text = Strings.Get("FinishedMessageNoLaunch");
				}

				final int c = MessageDialog.showDialog(host,Strings.Get("FinishedExportingDialogTitle"), MessageDialog.INFORMATION_ICON, text,
								null, options, null, null,
								null, true
				);
				// Index 0 is Launch only when launch is true; otherwise it is the lone OK button.
				if (c == 0 && launch) {
					if (!OSTricks.open(exportedLoc)) {
						System.err.println(Strings.Get("OpenError", exportedLoc.getPath()));
					}
				}
			}
		}
	}

	/**
	 * Exporters are tried in this order by getAnimationExporter, so QuickTime wins any file type
	 * it shares with the others. If the QuickTime or SWF exporter fails to construct, even with an
	 * Error, it is silently left out; the GIF exporter is always present.
	 */
	protected AnimationExporter[] getAnimationExporters() {
		if (exporters == null) {
			Vector<AnimationExporter> list = new Vector<AnimationExporter>();
			try {
				list.add(new QTAnimationExporter());  // first
			} catch (Throwable t) {
			}
			list.add(new GifAnimationExporter());

			try {
				list.add(new NewSWFAnimationExporter());
			} catch (Throwable ignored) {
			}

			exporters = list.toArray(new AnimationExporter[list.size()]);
		}
		return exporters;
	}

	/**
	 * Returns the first exporter with a case-insensitive match on any of its movie types, or null
	 * if none matches.
	 */
	protected AnimationExporter getAnimationExporter(String fileType) {
		AnimationExporter all[] = getAnimationExporters();
		for(int i =0;i < all.length;i++) {
			String types[] = all[i].getMovieTypes();
			for(int j = 0;j < types.length;j++) {
				if (types[j].equalsIgnoreCase(fileType))
					return all[i];
			}
		}
		return null;
	}

	public void setAnimation(Animation animation) {
		this.animation = animation;
	}

	public int getMode() {
		return currentMode;
	}
	
	/**
	 * Holds the format buttons and the Advanced and Cancel buttons, and does the actual export for
	 * the outer dialog.
	 */
	class SimplePanel extends JPanel {
		private static final long	serialVersionUID	= 1L;
		WarningIcon gifIcon;
		WarningIcon gifDisabledIcon;
		WarningIcon flashIcon;
		WarningIcon webFlashIcon;
		WarningIcon presentationFlashIcon;
		/**
		 * Maps the clicked button to a format, an options string and a target size. Because big is
		 * true, for example, Web gets 480x360 and Presentation gets -1, which means the
		 * animation's own size.
		 */
		ActionListener exportListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean big = true;
				String format="";
				String options = "";
				int width=-1;
				int height=-1;
				if (e.getSource() == podcastButton) {
					// The podcast and web targets use Apple-friendly formats on a Mac and MOV
					// elsewhere.
					format = OSTricks.usingMac?"M4V":"MOV";
					options = "podcast";
					if (big) {
						width = 320;
						height=240;
					}
					else {
						width = 160;
						height=120;
					}
				} else if (e.getSource() == webButton) {
					format = OSTricks.usingMac?"MP4":"MOV";
					options = "web";
					if (big) {
						width = 480;
						height=360;
					} else {
						width = 320;
						height=240;
					}
				} else if (e.getSource() == presentationButton) {
					// The presentation format comes from roaming preferences and defaults to MOV.
					format = PreferenceManager.roaming.getString("Presentation.Format","MOV");
					options = "presentation";
					if (big) {
						width = -1;
						height=-1;
					} else {
						width = 640;
						height=480;
					}
				} else if (e.getSource() == flashButton || e.getSource() == presentationFlashButton) {
					format = "SWF";
					if (big) {
						width = -1;
						height=-1;
					} else {
						width = 640;
						height=480;
					}
				} else if (e.getSource() == gifButton) {
					format = "GIF";
					if (big) {
						width = -1;
						height=-1;
					} else {
						width = 640;
						height=480;
					}
				} else if (e.getSource() == webFlashButton) {
					format = "SWF";
					if (big) {
						width = 480;
						height=360;
					} else {
						width = 320;
						height=240;
					}
				}
				// Clicks made while an export is running are ignored.
				if (!exportInProgress) {
					// check if we need to warn
					if (format.equals("SWF")) {
						// Declining a warning returns with the dialog still open, so the user can
						// pick another format.
						if (!flashSizeFine) { // go to warning
							boolean b = com.t4l.swing.MessageDialog.showWarningDialog(host, Strings.Get("flash.export.unsupportedFrameRateQuestion"), true);
							if (!b) {
								return;
							}
						} 
						if (!flashAudioFine) {
							boolean b = com.t4l.swing.MessageDialog.showWarningDialog(host, Strings.Get("flash.export.unsupportedAudioQuestion"), true);
							if (!b) {
								return;
							}
						} 
					} 
					if (!gifAudioFine && format.equals("GIF")) {
						boolean b = com.t4l.swing.MessageDialog.showWarningDialog(host, Strings.Get("gif.export.audioInGifQuestion"), true);
						if (!b) {
							return;
						}
					} 
					// The dialog is hidden before the export thread starts, so the save dialog
					// appears on its own.
					SimpleAnimationExportDialog.this.setVisible(false);
					SimpleAnimationExportDialog.this.export(format,options, true, width,height, true);
				}
			}
		};
		LocalizedButton advancedButton = new LocalizedButton(Strings.getDefaultStrings(), "ExpertSettings");
		ToolbarButton podcastButton = new ToolbarButton("animation/export/ipod_button.png", "AnimationExport.Podcast",5, false, false);
		ToolbarButton webButton = new ToolbarButton("animation/export/web_button.png", "AnimationExport.Web",5, false, false);
		ToolbarButton presentationButton = new ToolbarButton("animation/export/presentation_button.png", "AnimationExport.Presentation",5, false, false);
		ToolbarButton flashButton = new ToolbarButton("animation/export/flash_button.png", "AnimationExport.Flash", 5, false, false);
		ToolbarButton gifButton = new ToolbarButton("animation/export/gif_button.png", "AnimationExport.Gif", 5, false, false);
		ToolbarButton webFlashButton = new ToolbarButton("animation/export/web_flash_button.png", "AnimationExport.WebFlash",5, false, false);
		ToolbarButton presentationFlashButton = new ToolbarButton("animation/export/presentation_flash_button.png", "AnimationExport.PresentationFlash",5, false, false);

		public SimplePanel() {
			super(new GridBagLayout());
			// Grouping keeps at most one format button selected.
			ButtonGroup formatButtons = new ButtonGroup();
			formatButtons.add(podcastButton);
			formatButtons.add(webButton);
			formatButtons.add(presentationButton);
			formatButtons.add(flashButton);
			formatButtons.add(gifButton);
			formatButtons.add(webFlashButton);
			formatButtons.add(presentationFlashButton);
			
			podcastButton.addActionListener(exportListener);
			podcastButton.setOpaque(false);
			podcastButton.setRolloverEnabled(true);
			webButton.addActionListener(exportListener);
			webButton.setOpaque(false);
			webButton.setRolloverEnabled(true);
			presentationButton.addActionListener(exportListener);
			presentationButton.setOpaque(false);
			presentationButton.setRolloverEnabled(true);
			Icon basicGifIcon = Tech4Learning.getIcon("animation/export/gif_button.png");
			gifIcon = new WarningIcon(basicGifIcon);
			gifButton.setIcon(gifIcon);
			// The disabled icon is a separate WarningIcon, so the constructor must badge it, not
			// gifIcon, when GIF is disabled.
			gifDisabledIcon = new WarningIcon(MiscAWT.getDisabledIcon((ImageIcon)basicGifIcon));
			gifButton.setDisabledIcon(gifDisabledIcon);
			
			gifButton.addActionListener(exportListener);
			gifButton.setOpaque(false);
			gifButton.setRolloverEnabled(true);
			
			flashIcon = new WarningIcon(Tech4Learning.getIcon("animation/export/flash_button.png"));
			flashButton.setIcon(flashIcon);
			flashButton.addActionListener(exportListener);
			flashButton.setOpaque(false);
			flashButton.setRolloverEnabled(true);
			webFlashIcon = new WarningIcon(Tech4Learning.getIcon("animation/export/web_flash_button.png"));
			webFlashButton.setIcon(webFlashIcon);

			webFlashButton.addActionListener(exportListener);
			webFlashButton.setOpaque(false);
			webFlashButton.setRolloverEnabled(true);
			presentationFlashIcon = new WarningIcon(Tech4Learning.getIcon("animation/export/presentation_flash_button.png"));
			presentationFlashButton.setIcon(presentationFlashIcon);
			presentationFlashButton.addActionListener(exportListener);
			presentationFlashButton.setOpaque(false);
			presentationFlashButton.setRolloverEnabled(true);
			
			Color bg = MiscAWT.getDarkenedBackgroundColor();

			JPanel p = new JPanel(new GridBagLayout());
			p.setBorder(new RoundedBorder(bg));
			GridBagConstraints c = new GridBagConstraints();
			c.insets = new Insets(5, 5, 5, 5);
			c.gridx = 0;
			c.gridy = 0;
			c.gridwidth = 1;
			c.weightx = 0;
			c.weighty = 0;
			c.fill = GridBagConstraints.BOTH;
			// With QuickTime working, five buttons are shown (podcast, web, presentation, Flash,
			// GIF). Otherwise only web Flash, presentation Flash and GIF are shown.
			if (QTMiddleMan.isQTJavaWorking()) {
				p.add(podcastButton, c);
				c.gridx++;
				p.add(webButton, c);
				c.gridx++;
				p.add(presentationButton, c);
				c.gridx++;
				p.add(flashButton, c);	
				c.gridx++;
				p.add(gifButton, c);

			} else {
					p.add(webFlashButton, c);	
					c.gridx++;
					p.add(presentationFlashButton, c);	
					c.gridx++;
					p.add(gifButton, c);
			}
			MiscAWT.tintPanel(p, bg);


			// A span of 6 columns lets the button row sit above Advanced at column 0 and Cancel at
			// column 5.
			c.gridwidth = 6;
			c.gridx = 0;
			add(p, c);

			c.insets = new Insets(3, 3, 3, 3);
			c.fill = GridBagConstraints.NONE;
			c.gridy = 1;
			c.gridx = 0;
			c.gridwidth = 1;
			add(advancedButton, c);
			c.gridx = 5;
			c.anchor = GridBagConstraints.EAST;
			add(cancelButton, c);
			advancedButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// fire up a new one in expert mode and tell it (and this one) to go away
					SimpleAnimationExportDialog.this.setVisible(false); // stop showing UI of this instance
					AnimationExportDialog d = new AnimationExportDialog(host,animation,SimpleAnimationExportDialog.this);
					d.setMode(44);
					d.pack();
					d.show();
					SimpleAnimationExportDialog.this.setVisible(false);
				}
			});
		}

		/**
		 * Returns the exporter's result location; it is null only if the exporter returns null.
		 */
		public IOLocation export(TaskDescription taskDescription, IOLocation dest,String type, String options, boolean scale, int width, int height) {
			Animation toExport = animation;

			IOLocation returnValue = null;

			// The wrapper class follows the animation's type, so a BricAwareAnimation stays
			// brick-aware after scaling.
			if (scale) {
				if (animation instanceof BricAwareAnimation) {
					toExport = new ScaledBricAwareAnimation((BricAwareAnimation)animation, true, width, height, false);
				} else {
					toExport = new ScaledAnimation(animation, true, width, height, false);
				}
			}
			AnimationExporter exporter = SimpleAnimationExportDialog.this.getAnimationExporter(type);

			Object groupKey = null;
			// If the destination belongs to a group, this export is registered as a consumer for
			// its whole length and released in finally, even on failure.
			try {
				if (dest.getGroup() != null)
					groupKey = dest.getGroup().addConsumer();
				returnValue = exporter.exportMovie(toExport, options, taskDescription, dest, SimpleAnimationExportDialog.this.preferences);
			} finally {
				if (groupKey != null) {
					dest.getGroup().releaseConsumer(groupKey);
				}
			}
			return returnValue;
		}

	}

}
