package com.t4l.ib.pixie;

import com.google.common.base.Predicate;
import com.t4l.Application;
import com.t4l.Utilities;
import com.t4l.animation.MovieUtilities;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.Patterns;
import com.t4l.collaboration.CollaborationGroupListing;
import com.t4l.debug.Debugger;
import com.t4l.doc.JVMConsolidator;
import com.t4l.doc.OpenDocumentManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.SessionManager;
import com.t4l.io.Tablet;
import com.t4l.prefs.PreferenceManager;
import com.t4l.spell.SpellCheck;
import com.t4l.swing.SplashScreen;
import com.t4l.tree.DocumentNode;
import com.t4l.util.MemoryMonitor;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.text.PixieTextRules;
import com.t4l.visual.text.TextRules;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;

/**
 * The Pixie application: starts the program and opens each document in its own PixieFrame. Also
 * holds the helpers that find the main image (the painting layer, marked by the value
 * "main image") and the background image (marked by "background image") of a page.
 */
public class Pixie extends Application {
	// Application name and version
	private final static String APPLICATION_NAME = "Pixie";
	private final static float APPLICATION_VERSION = 3.0f;

	static {
		// This runs when the class loads, before main, so the name and version are set before
		// anything reads them.
		setApplication(APPLICATION_NAME, "PX", APPLICATION_VERSION);
	}

	private static SplashScreen splash;

	public Pixie(File[] files) {
		this(createStringArguments(files));
	}

	public Pixie(String[] args) {
		initialize(args, true);
	}

	/**
	 * Runs on the event dispatch thread; the frame makes its own default document.
	 */
	@Override
	protected void makeFrame() {
		frame = new PixieFrame(null);
	}

	/**
	 * Main entry point for application.
	 * @param args
	 */
	public static void main(String args[]) {
		// Only the first argument is checked for "-debug".
		if (args.length > 0 && args[0] != null && args[0].equals("-debug")) {
			Debugger.setDebugging(true);
		}

		// Set global strings, versions, and application types
		SessionManager.initialize(APPLICATION_NAME, APPLICATION_VERSION, true);

		// Initialize preferences and other tools
		PreferenceManager.initialize("Pixie Prefs.pref", "sysclock.cfg");

		// Defer to an already running JVM if there is one
		if (!JVMConsolidator.initialize(Pixie.class, args)) {
			System.out.println("Deferred to an existing JVM.  Shutting down...");
			System.exit(0);
			return;
		}

		// The splash and the toolkits are set up only after the JVM check, so a launch that defers
		// exits before showing anything.
		Image simage = Utilities.loadImage(Pixie.class.getResource("resources/pixieSplash.png"));
		// Without the splash image no splash is shown; splash then stays null, and
		// checkRegistration skips disposing it.
		if (simage != null) {
			BufferedImage bi = Utilities.makeBufferedImage(simage);
			splash = SplashScreen.createAndShowSplashScreen(bi);
		}
		SplashScreen.setDisplayText(Strings.Get("Pixie.SettingLookAndFeel"));

		// Set Look and Feel as reflected by preferences
		setLookAndFeel();
		SplashScreen.setDisplayText(Strings.Get("Pixie.InitializingImageToolkits"));

		ImageUtilities.initialize(true);
		FileManager.initialize("Pixie tmp.log");

		// register how Application will load files
		OpenDocumentManager.addDocumentOpener(PixieRegistrar.global, Pixie.class);

		SplashScreen.setDisplayText(Strings.Get("Pixie.InitializingIO"));
		MovieUtilities.initialize();
		MiscIO.initialize();

		SplashScreen.setDisplayText(Strings.Get("Pixie.InitializingAudio"));
		AudioUtilities.initialize();
		Patterns.initialize();

		MemoryMonitor.initialize();

		SplashScreen.setDisplayText(Strings.Get("Pixie.InitializingSpellCheck"));
		SpellCheck.initialize();
		TextRules.set(new PixieTextRules());

		SplashScreen.setDisplayText(Strings.Get("Pixie.BuildingMainWindow"));
		Tablet.initialize();
		new Pixie(args);

		SplashScreen.setDisplayText("");

		// Runs off the event dispatch thread because it waits for construction and may show a
		// dialog.
		Thread checkRegThread = new Thread() {
			public void run() {
				checkRegistration();
			}
		};
		checkRegThread.start();
	}

	/**
	 * Shows the registration dialog while the trial is in force and no code is registered.
	 */
	public static void checkRegistration() {
		// The wait comes first, so the splash stays up until the first instance exists and the
		// dialog follows it.
		waitForFirstInstance();
		if (splash != null)
			splash.dispose();
		checkRegistration(PixieRegistrar.global);
	}

	/**
	 * The versions of Pixie whose collaboration groups this one can join: the same program name
	 * and version that PixieFrame publishes with.
	 */
	public static Predicate<CollaborationGroupListing> getCurrentVersionPredicate() {
		final String name = getApplicationName();
		// Float.toString turns 3.0f into "3.0"; a listing matches only if it carries exactly that
		// string.
		final String version = Float.toString(getApplicationVersion());
		return new Predicate<CollaborationGroupListing>() {
			public boolean apply(CollaborationGroupListing listing) {
				// A null listing never matches.
				return listing != null && name.equals(listing.getApplication())
						&& version.equals(listing.getApplicationVersion());
			}
		};
	}

	private static boolean isMarked(Object obj, String key) {
		// Only Boolean.TRUE marks a node; any other value, such as the string "true", does not.
		return obj instanceof DocumentNode && Boolean.TRUE.equals(((DocumentNode) obj).getValue(key));
	}

	/** Whether the object is a page's main image, the layer that is painted on. */
	public static boolean isMainImage(Object obj) {
		// A main image must be a VisualImage, while a background image may be any VisualMember.
		return obj instanceof VisualImage && isMarked(obj, "main image");
	}

	/** Whether the object is a page's background image. */
	public static boolean isBackgroundImage(Object obj) {
		return obj instanceof VisualMember && isMarked(obj, "background image");
	}

	/**
	 * The main image of the page. A page without one is given a transparent painting layer the
	 * size of the page, on top of its members. Null only for a null page.
	 */
	public static VisualImage getMainImage(VisualCanvas canvas) {
		if (canvas == null)
			return null;
		VisualImage vi = getMainImage(canvas.getMembers());
		if (vi == null) {
			// Calling this on a page without a main image changes the page: a new layer the size
			// of the page is added.
			vi = new VisualImage(ImageUtilities.checkoutImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_ARGB, true));
			vi.setName("Painting Canvas");
			// The mark lets later calls find this layer instead of adding another.
			vi.setValue("main image", Boolean.TRUE);
			vi.resampleCachedPreview(true);
			canvas.add(vi);
		}
		return vi;
	}

	/** The first main image among the objects, or null. */
	public static VisualImage getMainImage(Object[] objs) {
		// A null array gives null. When several objects are marked, the first one wins.
		if (objs == null)
			return null;
		for (int i = 0; i < objs.length; i++) {
			if (isMainImage(objs[i]))
				return (VisualImage) objs[i];
		}
		return null;
	}

	/** The background image of the page, or null. */
	public static VisualMember getBackgroundImage(VisualCanvas canvas) {
		if (canvas == null)
			return null;
		return getBackgroundImage(canvas.getMembers());
	}

	/** The first background image among the objects, or null. */
	public static VisualMember getBackgroundImage(Object[] objs) {
		if (objs == null)
			return null;
		for (int i = 0; i < objs.length; i++) {
			if (isBackgroundImage(objs[i]))
				return (VisualMember) objs[i];
		}
		return null;
	}

	public static boolean containsMainImage(DocumentNode[] nodes) {
		// This uses the same first-match search, so it is true as soon as any node is a main
		// image.
		return getMainImage(nodes) != null;
	}
}
