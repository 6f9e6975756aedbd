/*
 * Starts the image application and makes sure its single main window exists before anything uses
 * it. main sets up session, preferences, the splash screen, look and feel and the toolkits, then
 * builds an ImageBlender, queues showWindow and starts a registration-check thread. The first
 * instance builds the frame on the event thread through makeFrame while the constructing thread
 * polls frameMade, opens any command-line files, then sets finishedConstruction. Any later
 * construction only hands its files, or a request to raise the window, to the first instance
 * through runnables that re-queue themselves until that flag is set. The static runtimeInstance
 * and the volatile flags are the state these threads share.
 */
package com.t4l.ib;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.Utilities;
import com.t4l.animation.MovieUtilities;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.Patterns;
import com.t4l.debug.Debugger;
import com.t4l.doc.JVMConsolidator;
import com.t4l.doc.OpenDocumentManager;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.SessionManager;
import com.t4l.io.Tablet;
import com.t4l.prefs.PreferenceManager;
import com.t4l.spell.SpellCheck;
import com.t4l.swing.SplashScreen;
import com.t4l.util.MemoryMonitor;
import com.t4l.util.Strings;
import com.t4l.visual.action.TranslateAction;
import com.t4l.visual.controls.VisualTransformHandles;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import javax.swing.SwingUtilities;

public class ImageBlender extends Application {
	// Application name and version
	private final static String APPLICATION_NAME = "ImageBlender";
	private final static float APPLICATION_VERSION = 3.2f;

	// Preferences keys and values
	public final static String IMPORT_SCALING_KEY = "image.scaling";
	public final static String IMPORT_SCALING_SAVED_KEY = "image.scaling.saved";
	public final static int IMPORT_SCALING_ORIGINAL = 0;
	public final static int IMPORT_SCALING_LARGE = 1;
	public final static int IMPORT_SCALING_MEDIUM = 2;
	public final static int IMPORT_SCALING_SMALL = 3;

	public static final String DROP_FILE_KEY = "drop.key";
	public static final int DROP_ADD_TO_CURRENT = 0;
	public static final int DROP_CREATE_NEW_DOC = 1;

	public static final String SHARE_APPLICATION_KEY = "share.application";
	public static final String SHARE_APPLICATION_WEBBLENDER = "share.application.webblender";
	public static final String SHARE_APPLICATION_SHARE = "share.application.share";
	
	public final static String CURSORS_KEY = "cursors.key";
	public final static int CURSORS_STANDARD = 0;
	public final static int CURSORS_PRECISE = 1;
	public final static int CURSORS_BRUSH = 2;

	public static Color LIGHT_BLUE = new Color(0xee, 0xf2, 0xfb);	
	public static Color MID_BLUE = new Color(0x98b8fe);	
	public final static Color BLUE = Color.blue;
	
	public static Color LIGHT_ORANGE = new Color(0xfd, 0xec, 0xc4);
	public static Color MID_ORANGE = new Color(0xfe, 0xeb, 0xc0);
	public final static Color ORANGE = Color.orange;
	
	static {
		// Static initializers run in textual order, so on Mac these values replace the ones
		// assigned above before the class is used; only the non-final colors can change.
		if (OSTricks.usingMac){
			MID_ORANGE = new Color(0xf7dc8f);
			LIGHT_ORANGE = new Color(0xf8e6b6);
			LIGHT_BLUE = new Color(0xe0e3f3);
		}
	}

	// handle on main window frame.

	private static ImageBlender runtimeInstance = null;
	
	/**
	 * Set by makeFrame on the event thread; if it is still null after construction, building the
	 * frame failed.
	 */
	ImageBlenderFrame frame;

	protected ImageBlender() {}
	
	public ImageBlender(File[] files)
	{
		this(createStringArguments(files));
	}
	
	public ImageBlender(String[] args)
	{
		this(args, true);
	}
	
	/**
	 * Volatile because it is written on the constructing thread and read from the event thread and
	 * the registration thread.
	 */
	private volatile boolean finishedConstruction = false;
	
	class OpenFileRunnable implements Runnable
	{
		File[] files;
		
		public OpenFileRunnable(File[] files)
		{
			this.files = files;
		}
		
		public void run()
		{
			// Waits for the first instance to finish building the frame before opening files into
			// it, without holding the event thread that it may need.
			if (! ImageBlender.runtimeInstance.finishedConstruction)
			{
				SwingUtilities.invokeLater(this);
				return;
			}
			ImageBlender.runtimeInstance.frame.toFront();
			ImageBlender.runtimeInstance.frame.setState(Frame.NORMAL);
			for (int i = 0; i < files.length; i++)
			{
				ImageBlender.runtimeInstance.frame.open(files[i]);
			}
		}
	}
	
	Runnable showRunnable = new Runnable()
	{
		public void run()
		{
			// poor man's mutex
			if (! ImageBlender.runtimeInstance.finishedConstruction)
			{
				SwingUtilities.invokeLater(this);
				return;
			}
			ImageBlender.runtimeInstance.frame.toFront();
			ImageBlender.runtimeInstance.frame.setState(Frame.NORMAL);
		}
	};
	
	public ImageBlender(String[] args, boolean showImmediately)
	{
		int startCtr = 0;
		// "-debug" is recognized only as the first argument.
		if (args.length > 0 && args[0] != null && args[0].equals("-debug"))
		{
			Debugger.setDebugging(true);
			startCtr++;
		}
		
		// The first instance becomes runtimeInstance and owns the frame; every later one defers to
		// it.
		if (runtimeInstance == null)
		{
			runtimeInstance = this;
			
			// makeFrame runs on the event thread while this thread polls every 25 ms, so this
			// constructor must be called off the event thread, as main does; on the event thread
			// the queued runnable could never run.
			SwingUtilities.invokeLater(makeFrame);
			while (! this.frameMade)
			{
				try
				{
					Thread.sleep(25);
				}
				catch (Exception e)
				{
					// An interrupted sleep falls back to a yield and polling continues.
					Thread.yield();
				}
			}
			// makeFrame leaves frame null on any Throwable; errors are flushed and the process
			// exits with status 1.
			if (frame == null)
			{
				ErrorManager.flush();
				System.exit(1);
			}
			
			// Attempt to open images from command line
			try {
				// Act if we were passed an argument on the command line 
				// (e.g., drag and drop).  Treat it as a image.  
				if (args != null && args.length >= 1) {
					// Each argument is tried as a path and opened only if it exists; with args
					// {"-debug", "a.png"}, "-debug" is skipped unless such a file exists, and
					// a.png opens.
					for (int i = 0; i < args.length; i++)
					{
						File file = new File(args[i]);
						if (file.exists())
						{
							frame.open(file);
						}
					}
				}
			} catch (Exception e) {
				ErrorManager.println(e);
			}

			// Show frame
			if (showImmediately && frame != null) {
				frame.show();
			}	
			// Set only after files are opened and the frame shown, which releases the waiting
			// runnables and checkRegistration.
			finishedConstruction = true;
		}
		else
		{
			// With existing files, they are opened into the first instance's frame; without
			// arguments, that frame is just raised.
			if (args != null && args.length >= 1) {
				Vector files = new Vector();
				for (int i = 0; i < args.length; i++)
				{
					File file = new File(args[i]);
					if (file.exists())
					{
						files.add(file);
					}
				}
				if (files.size() > 0)
				{
					File[] fileArray = (File[])files.toArray(new File[files.size()]);
					SwingUtilities.invokeLater(new OpenFileRunnable(fileArray));
				}
			}
			else
			{
				SwingUtilities.invokeLater(showRunnable);
			}
			// This flag belongs to the new instance; the queued runnables wait on
			// runtimeInstance's flag instead.
			finishedConstruction = true;
		}
	}

	private volatile boolean frameMade = false;
	private final Runnable makeFrame = new Runnable()
	{
		public void run()
		{
			try
			{
				// Throwable is caught so that the finally block always sets frameMade; otherwise
				// the constructor's polling loop would never end.
				frame = new ImageBlenderFrame(null);
			}
			catch (Throwable t)
			{
				frame = null;
				t.printStackTrace();
			}
			finally
			{
				ImageBlender.this.frameMade = true;
			}
		}
	};
	
	private static SplashScreen splash;
	
	static {
		// Runs at class initialization, before main, so the application name and version are
		// registered first.
		setApplication(APPLICATION_NAME, "IB", APPLICATION_VERSION);
	}
	
	/**
	 * Main entry point for application.
	 * @param args
	 */
	public static void main(String args[]) {
		if (args.length > 0 && args[0] != null && args[0].equals("-debug")) {
			Debugger.setDebugging(true);
		}
		
		// Set global strings, versions, and application types
		SessionManager.initialize(APPLICATION_NAME, APPLICATION_VERSION, true);
		
		// Initialize preferences and other tools
		PreferenceManager.initialize("ImageBlender Prefs.pref", "sysclock.cfg");
		
		// Defer to an already running JVM if there is one
		if (!JVMConsolidator.initialize(ImageBlender.class, args)) {
			System.out.println("Deferred to an existing JVM.  Shutting down...");
			// Another JVM has taken the arguments, so this one exits normally.
			System.exit(0);
			return;
		}
		
		PreferenceManager.roaming.setColor("scaleHandleColor", new Color(255, 255, 255));
		
		Image simage = Utilities.loadImage(ImageBlender.class.getResource("resources/ibSplash.png"));
		BufferedImage bi = Utilities.makeBufferedImage(simage);
		
		splash = SplashScreen.createAndShowSplashScreen(bi);
		SplashScreen.setDisplayText(Strings.Get("ImageBlender.SettingLookAndFeel"));

		// Set Look and Feel as reflected by preferences
		setLookAndFeel();
		SplashScreen.setDisplayText(Strings.Get("ImageBlender.InitializingImageToolkits"));
		
		ImageUtilities.initialize(true);
		FileManager.initialize("ImageBlender tmp.log");
		
		// register how Application will load files
		OpenDocumentManager.addDocumentOpener(ImageBlenderRegistrar.global, ImageBlender.class);
		// Global switches are set before the main window is built so the frame sees them.
		VisualTransformHandles.SHOW_UNCLIPPED_SPACE = false;
		TranslateAction.ROUND_IMAGE_TRANSLATIONS = true;

		SpellCheck.INLINE_SPELLCHECK_ALLOWED = false;
		SplashScreen.setDisplayText(Strings.Get("ImageBlender.InitializingIO"));
		MovieUtilities.initialize();
		MiscIO.initialize();

		SplashScreen.setDisplayText(Strings.Get("ImageBlender.InitializingAudio"));
		AudioUtilities.initialize();
	
		SplashScreen.setDisplayText(Strings.Get("ImageBlender.InitializingTTS"));
		Patterns.initialize();
		
		MemoryMonitor.initialize();
		
		SplashScreen.setDisplayText(Strings.Get("ImageBlender.InitializingSpellCheck"));
		SpellCheck.initialize();
		
		SplashScreen.setDisplayText("");
		
		SplashScreen.setDisplayText(Strings.Get("ImageBlender.BuildingMainWindow"));
		Tablet.initialize();
		// Returns only after the frame exists, command-line files are open and
		// finishedConstruction is true.
		new ImageBlender(args);
		// Because the constructor has already set the flag on this thread, showWindow's yield loop
		// exits at once when it runs.
		SwingUtilities.invokeLater(showWindow);
		
		SplashScreen.setDisplayText("");
		
		// The registration check runs on its own thread so main can finish loading without waiting
		// on a dialog.
		Thread checkRegThread = new Thread()
		{
			public void run()
			{
				checkRegistration();
			}
		};
		checkRegThread.start();
		
		SplashScreen.setDisplayText(Strings.Get("ImageBlender.FinishedLoading"));
	}
	
	static Runnable showWindow = new Runnable() {
		public void run()
		{
			// poor man's mutex
			while (! ImageBlender.runtimeInstance.finishedConstruction)
			{
				Thread.yield();
			}
			ImageBlender.runtimeInstance.frame.show();
		}
	};

	/**
	 * Returns whether QuickTime movie export is available.
	 */
	public static boolean isQTExportEnabled(){
		boolean qtCheck = false;

		// movie classes may throw when unavailable
		try
        {
			// Any Throwable from the movie classes is swallowed, so the result is false both when
			// "mov" is unavailable and when the check fails.
			qtCheck = MovieUtilities.isAvailable("mov");
        }
        catch (Throwable t)
        {
        }
		
		return qtCheck;
	}
	
	public static void checkRegistration() {
		
		// A registered copy closes the splash at once.
		if (ImageBlenderRegistrar.global.isRegistered()) {
			splash.dispose();
		}

		
		// The frame is needed below as a dialog parent, so this waits until the first instance has
		// finished construction.
		while (! runtimeInstance.finishedConstruction)
		{
			Thread.yield();
		}
		
		if (! ImageBlenderRegistrar.global.isRegistered()) {
			ImageBlenderRegistrar.global.showDialog();
		}
		
		MiscFileDialog.showMissingFilesDialog(runtimeInstance.frame, "ImageBlender", new String[]{"Cool Shapes", "Blenders"});
	}
}
