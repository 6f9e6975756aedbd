/*
 * Writes a BricAwareAnimation to an SWF file through FSExporter and then writes a same-named HTML
 * page beside it that embeds the movie. An export creates the exporter with a frame rate and image
 * encoding taken from preferences, adds every supported audio entry, adds each bric animation in
 * order, then calls finish. The returned location is the HTML page, not the SWF, or null when
 * FSExporter reports its size limit. Frame counts are capped at 16000, which the static checks
 * test and getFrameRate enforces by lowering the rate. A control-bar checkbox offered as the
 * file-chooser accessory mirrors a roaming preference.
 */
package com.t4l.animation.export;

import com.obberex.swing.io.IOLocation;
import com.t4l.SystemConfiguration;
import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.animation.BricAwareAnimation;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.error.ErrorManager;
import com.t4l.html.HTMLUtils;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTMiddleMan;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.TaskDescription;
import com.t4l.text.effects.BricAnimationGenerator;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;
import com.welvovo.animation2d.handler.swf.FSExporter;
import com.welvovo.animation2d.handler.swf.FSSizeLimitException;

import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.swing.JComponent;
import javax.swing.JFrame;

/**
 * Animation exporter using new SWF exporter classes.
 *
 */
public class NewSWFAnimationExporter implements AnimationExporter
{
	public static final String[] TYPES = new String[] {"swf"};
	
	public static final boolean DEFAULT_USE_PNG = false;
	
	public static final float DEFAULT_JPEG_QUALITY = 0.8f;

	/**
	 * Creates this exporter, including an accessory component.
	 */
	public NewSWFAnimationExporter()
	{
		// Field initializers run before this body, so includeControlBar already exists although it
		// is declared further down; its state starts from the roaming preference, defaulting to
		// true.
		includeControlBar.setSelected(
			PreferenceManager.roaming.getBoolean(
				PREFERENCE_CONTROL_BAR, true));
		// Every toggle is written straight back to the roaming preference, so the choice persists
		// without a separate save.
		includeControlBar.addItemListener(new ItemListener()
			{
				@Override
				public void itemStateChanged(ItemEvent e)
				{
					PreferenceManager.roaming.setBoolean(
						PREFERENCE_CONTROL_BAR, 
						includeControlBar.isSelected());
				}
			}
		);
	}
	
	@Override
	public boolean editMovieType(
		String type, JFrame host, Animation animation, 
		PreferenceManager prefs)
	{
		// The dialog is shown and true is returned whatever the user did in it.
		SWFPrefDialog dialog = new SWFPrefDialog(host, prefs);
		dialog.setVisible(true);
		return true;
	}

	protected static final String PREFERENCE_CONTROL_BAR =
		"include.swf.controlbar";
	
	LocalizedCheckBox includeControlBar = 
		new LocalizedCheckBox("SwfAnimationExport.IncludeControlBar");

	@Override
	public JComponent getAccessory()
	{
		return includeControlBar;
	}

	@Override
	public Object[] getMovieTypeDescription(
		String fileType, PreferenceManager prefs)
	{
		String result;
		
		if(prefs.getBoolean("swf.export.usePNG", DEFAULT_USE_PNG))
		{
			result = Strings.Get("PNGImageEncoding");
		}
		else
		{
			result = Strings.Get("JPEGImageCompression");
		}
		
		String audio = Strings.Get("WAVMP3Audio");
		
		return new Object[] { result, audio, null };
	}

	@Override
	public String[] getMovieTypes()
	{
		return TYPES;
	}

	@Override
	public boolean isMovieTypeEditable(String type)
	{
		return true;
	}

	@Override
	public IOLocation exportMovie(
		Animation animation, String settings, TaskDescription taskDescription, 
		IOLocation dest, PreferenceManager prefs)
	{
		// Only BricAwareAnimation supplies the per-animation pieces addAnimations needs, so other
		// types are refused outright.
		if(!(animation instanceof BricAwareAnimation)) 
		{
			throw new IllegalArgumentException();
		}
		if (dest == null) 
		{
			// A missing destination is treated as the user cancelling rather than as an error.
			throw new UserCancelledException();
		}
		try
		{
			FSExporter exporter = createExporter(animation, dest, prefs);
		
			// Audio is added before the animations, and finish is called only after both have been
			// written.
			addAudio(animation, exporter, taskDescription);
		
			addAnimations((BricAwareAnimation) animation, exporter, taskDescription);

			exporter.finish();
		}
		catch (FSSizeLimitException ex) {
			ErrorManager.println(ex);
			Frame f = WindowManager.getForemostFrame();
			// The task is finished before the modal error dialog so its progress display does not
			// stay active behind the dialog.
			if (taskDescription != null) taskDescription.finish();
			MessageDialog.showErrorDialog(f, "flash.export.sizeLimitError");
			return null;
		}
		return createHTMLFile(animation, dest);
	}

	private IOLocation createHTMLFile(Animation animation, IOLocation dest) {
		IOLocation html = null;
		OutputStream out = null;
		BufferedWriter bw = null;
		try {
			try {

				IOLocation parent = dest.getParent();
				// The page takes the SWF's base name with an .html suffix in the same folder, e.g.
				// movie.swf gives movie.html; any existing file there is deleted first.
				html = parent.getChild(MiscIO.getFileNameWithoutSuffix(dest.getName()) + ".html");
				if (html.exists()) html.delete();
				out = html.createOutputStream();

				bw = new BufferedWriter(new OutputStreamWriter(out));
				writeSWFHTML(bw, animation, dest.getName());
				bw.flush();
				bw.close();
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		finally {
			// If an exception occurs before bw or out is assigned, that close is skipped.
			if (bw != null) {
				try { bw.close(); } 
				catch (IOException e) { e.printStackTrace(); }
			}
			if (out != null) {
				try { out.close(); } 
				catch (IOException e) { e.printStackTrace(); }
			}
		}
		// IO failures are only printed, so html can be returned even when the page was not fully
		// written.
		return html;
	}

	private void addAnimations(
		BricAwareAnimation animation, FSExporter exporter, TaskDescription taskDescription)
	{
		int animationCount = animation.getBricAnimationCount();
		
		if(taskDescription != null) 
		{
			// Progress switches from the indeterminate audio phase to one step per bric animation,
			// with the maximum set to the animation count.
			taskDescription.setIndeterminate(false);
			taskDescription.setMaximum(animationCount);
		}
		
		for(int i = 0; i < animationCount; i++) 
		{
			if(taskDescription != null)
			{
				taskDescription.checkCancellation();

				// The note counts from 1 while progress counts from 0, so with 5 animations the
				// third shows "3" and progress 2.
				taskDescription.setNote(Strings.Get("WritingFrame", i + 1));
				taskDescription.setProgress(i);
			}
			
			BricAnimationGenerator.BricAnimation2DInstance instance = animation.getBricAnimation(i);
		
			// Each instance supplies either image files or in-memory images, which are set on the
			// exporter before its animation is added so it can reference them.
			if(instance.useFiles()) exporter.setImageFiles(instance.getFiles());
			else exporter.setImages(instance.getImages());
			
			exporter.addAnimation(instance.getAnimation2D(), instance.getDuration());
			
			// Disposed right after its animation is added, so only one instance is held at a time.
			instance.dispose();
		}
	}

	private FSExporter createExporter(Animation animation, IOLocation dest, PreferenceManager prefs)
	{
		int framesPerSecond = getFrameRate(animation, prefs);
		
		FSExporter exporter = new FSExporter(dest, framesPerSecond, animation.getWidth(), animation.getHeight());
		
		boolean usingPNG = 
			prefs.getBoolean("swf.export.usePNG", DEFAULT_USE_PNG);
		
		exporter.setUsingPNG(usingPNG);
		
		float jpegQuality = 
			prefs.getFloat("swf.export.jpegQuality", DEFAULT_JPEG_QUALITY);
		
		exporter.setJPEGQuality(jpegQuality);
		
		return exporter;
	}

	protected void addAudio(Animation animation, FSExporter exporter, TaskDescription taskDescription)
	{
		// Audio has no progress measure here, so only the notes change during this phase.
		if(taskDescription != null) taskDescription.setIndeterminate(true);
		
		for(int i = 0; i < animation.getAudioTrackCount(); i++)
		{
			addAudioTrack(animation.getAudioTrack(i), exporter, taskDescription);
		}
	}
	
	protected void addAudioTrack(AudioTrack track, FSExporter exporter, TaskDescription taskDescription)
	{
		for(int i = 0; i < track.getAudioEntryCount(); i++)
		{
			addAudioEntry(track.getAudioEntry(i), exporter, taskDescription);
		}
	}
	
	protected void addAudioEntry(AudioEntry entry, FSExporter exporter, TaskDescription taskDescription)
	{
		if(taskDescription != null)
		{
			taskDescription.checkCancellation();
			taskDescription.setNote(Strings.Get("WritingAudio", entry.getName()));
		}
		
		// Unsupported files and entries that fail resampling are skipped silently; the export goes
		// on without them.
		if(!isAudioFileSupported(entry.getFile())) return;
		if(!SWFAudioUtils.resampleAudio(entry)) return;
		
		// Times are narrowed to float, with the end computed as start plus duration; e.g. start
		// 2.0 and duration 3.5 give an end of 5.5.
		exporter.addAudio(entry.getFile(), entry.getVolume(),
			(float) entry.getStartTime(),
			(float) (entry.getStartTime()+entry.getDuration()),
			(float) entry.getNaturalDuration());
	}

	public static boolean isAnimationLengthSupported(Animation animation) 
	{
		// The length is rounded up before the 16000 limit, so 16000.2 becomes 16001 and is
		// refused.
		if (Math.ceil(animation.getLength()) > 16000) {
			return false;
		}
		return true;
	}
	
	public static boolean isFrameRateSupported(Animation animation, PreferenceManager prefs) 
	{
		int framesPerSecond = prefs.getInt("Frames.transitionRate", 24);
		// At the default 24 per second, a length of 600 gives 14401 frames and passes, while 700
		// gives 16801 and fails.
		int totalFrames = (int) (animation.getLength() * framesPerSecond) + 1;
		if(totalFrames > 16000) 
		{
			return false;
		}
		return true;
	}
	
	private static int getFrameRate(Animation animation, PreferenceManager prefs) 
	{
		int prefsFPS = prefs.getInt("Frames.transitionRate", 24);
		int totalFrames = (int) (animation.getLength() * prefsFPS) + 1;
		if(totalFrames <= 16000) return prefsFPS;
		
		// Lowers the rate so the frames fit; e.g. length 700 gives floor(16000/701) = 22, and
		// 22*700+1 = 15401 stays within 16000. Very long animations would floor to 0, so the rate
		// is held at 1.
		int maxFPS = (int) Math.floor(16000 / (animation.getLength() + 1.0));
		if(maxFPS < 1) 
		{
			maxFPS = 1;
		}
		return maxFPS;
	}
	
	public static boolean isAudioFileSupported(File file) 
	{
		String suffix = MiscIO.getSuffix(file);
		
		// A file with no suffix is rejected, and the suffix is compared in lower case so "WAV" and
		// "wav" match.
		if((suffix == null) || (suffix.length() == 0)) return false;
		
		suffix = suffix.toLowerCase();
		
		if(suffix.equals("midi") || suffix.equals("mid")) 
		{
			return false;
		}
		
		// MIDI is always refused; when QT is working, any other suffixed file is accepted, and
		// otherwise only AIFF and WAV pass directly, with MP3 checked by opening the file.
		if(QTMiddleMan.isQTJavaWorking()) 
		{
			return true;
		}
		if(suffix.equals("aif") || suffix.equals("aiff") 
			|| suffix.equals("wav") || suffix.equals("wave")) 
		{
			return true;
		}
		if(suffix.equals("mp3")) 
		{
			return SWFAudioUtils.testAudioFile(file);
		}
		
		return false;
	}

	private void writeSWFHTML(BufferedWriter bw, Animation animation, String swfname) throws IOException 
	{
		// The title is the HTML-encoded base name of the SWF and is used for the page title, the
		// object ID and the embed name.
		String title = HTMLUtils.encode(MiscIO.getFileNameWithoutSuffix(swfname));
		int width = animation.getWidth();
		int height = animation.getHeight();
		String lf = SystemConfiguration.getLineSeparator();
		// The page centers the movie at the animation's size in a full-window white table, using
		// an object element with an embed inside it, with looping off and quality high.
		bw.write(
			"<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">" + lf +
		"<html>" + lf +
		"<head>" + lf +
		"<title>" + title + "</title>" + lf +
		"</head>" + lf +
		"<body leftMargin=\"0\" topMargin=\"0\" marginheight=\"0\"  marginwidth=\"0\" rightmargin=\"0\" bgcolor=\"#FFFFFF\">" + lf +
		"<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" width=\"100%\" height=\"100%\">" + lf +
		"<tr>" + lf +
		"<td width=\"100%\" height=\"100%\" valign=\"middle\" align=\"center\" bgcolor=\"#FFFFFF\">" + lf +
		"" + lf +
		"<object CLASSID=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\" CODEBASE=\"http://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=6,0,40,0\" ID=\"" + title + "\" WIDTH=\"" + width + "\" HEIGHT=\"" + height + "\">" + lf +
		"<param name=\"movie\" value=\"" + swfname + "\">" + lf +
		"<param name=\"loop\" value=\"false\">" + lf +
		"<param name=\"quality\" value=\"high\">" + lf +
		"<embed NAME=\"" + title + "\" SRC=\"" + swfname + "\" WIDTH=\"" + width + "\" HEIGHT=\"" + height + "\" LOOP=\"false\" SWLIVECONNECT=\"true\" QUALITY=\"high\">" + lf +
		"</object>" + lf +
		"" + lf +
		"</td>" + lf +
		"</tr>" + lf +
		"</table>" + lf +
		"" + lf +
		"</body>" + lf +
		"</html>" + lf
		);
	}

}
