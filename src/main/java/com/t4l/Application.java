/*
 * Holds process-wide application state and startup services as static members: the name and
 * version recorded once, environment profiling to standard output, checks of Java, OS, screen and
 * CPU against minimums that either warn or exit, and one-time look-and-feel setup that also wires
 * the talking-interface preference. Instances drive startup through initialize, where the first
 * instance to arrive claims runtimeInstance under the class lock, builds its frame on the event
 * thread and opens file arguments. Any later instance forwards its files to an existing frame
 * instead. finishedConstruction is the handshake between them: later instances and
 * waitForFirstInstance wait for it before touching the first instance's frame.
 */
package com.t4l;

import com.t4l.animation.MovieUtilities;
import com.t4l.audio.tts.TalkingInterface;
import com.t4l.awt.MiscAWT;
import com.t4l.debug.AWTBlockChangeListener;
import com.t4l.debug.Debugger;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.SessionManager;
import com.t4l.plaf.PrefToolTipUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.UIPreference;
import com.t4l.qt.QTMiddleMan;
import com.t4l.registrar.TrialPeriodRegistrar;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.StartupDialogManager;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Toolkit;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicToolBarUI;

/**
 * An Application represents a runtime instance of an application, where the
 * application creates a frame at start-up. Like WindowManager, a majority of
 * methods are static. The main duties of an Application is to listen for
 * requests to open or create objects and handle them accordingly. It is
 * entirely possible to have just one instance of Application, to be called the
 * runtime instance.
 */

public abstract class Application {

    /**
     * Captured when the class is initialized, so it marks the first use of Application rather than
     * the call to initialize; it is public and can be reassigned.
     */
    public static long applicationStartTime = System.currentTimeMillis();

    /**
     * Returned by getApplicationName until setApplication stores a non-null name; until then the
     * version getters return the zero below.
     */
    private static final String UNKNOWN_APPLICATION_NAME = "UNKNOWN_APPLICATION";

    private static final float UNKNOWN_APPLICATION_VERSION = 0.0f;

    // splash screen text color for application-specific coloring
    public static Color SPLASH_SCREEN_TEXT_COLOR = Color.black;

    public static boolean SPLASH_SCREEN_CENTER_TEXT = false;

    public static int SPLASH_SCREEN_TEXT_LEFT_INSET = 6;

    public static GridBagConstraints ABOUT_DIALOG_BODY_TEXT_CONSTRAINTS;

    public static float ABOUT_DIALOG_BODY_TEXT_ALIGNMENT = 0.0f;

    public static GridBagConstraints ABOUT_DIALOG_LINK_CONSTRAINTS;

    /**
     * These three are written together only by setApplication; every getter except
     * getAbbreviatedApplicationID treats a null name as not set yet.
     */
    private static String applicationName;

    private static String applicationAbbreviatedName;

    private static float applicationVersion;

    public static String getApplicationName() {
        if (applicationName != null)
            return applicationName;

        return UNKNOWN_APPLICATION_NAME;
    }

    /**
     * Builds the ID from the abbreviation plus the whole-number major version: version 3.7 gives
     * major 3.0, floor plus 0.5 is 3.5, and the cast gives 3, so an abbreviation "ab" becomes
     * "ab3". Unlike the other getters it reads the abbreviation field directly.
     */
    public static String getAbbreviatedApplicationID() {
        int versionNumber = (int) (Math.floor(getApplicationMajorVersion()) + 0.5);

        return applicationAbbreviatedName + versionNumber;
    }

    public static float getApplicationVersion() {
        if (applicationName != null)
            return applicationVersion;

        return UNKNOWN_APPLICATION_VERSION;
    }

    /**
     * Drops the fractional part, so 3.75 gives 3.0.
     */
    public static float getApplicationMajorVersion() {
        if (applicationName != null)
            return (float) Math.floor(applicationVersion);

        return UNKNOWN_APPLICATION_VERSION;
    }

    /**
     * Keeps one decimal by truncation rather than rounding: 3.75 times 10 is 37.5, floored to 37,
     * then divided back to 3.7.
     */
    public static float getApplicationMinorVersion() {
        if (applicationName != null)
            return (float) (Math.floor(applicationVersion * 10.0f) / 10.0f);

        return UNKNOWN_APPLICATION_VERSION;
    }

    /**
     * Writes one block to standard output: all system properties sorted by key, then a listing of
     * each directory reachable from the class path. Any Throwable is logged through ErrorManager,
     * and the finally block still prints whatever was gathered, framed by the marker lines.
     */
    public static void profileEnvironment() {
        StringBuffer sb = new StringBuffer();

        sb.append("##################");
        sb.append("\nProfiling Environment:");

        try {
            // get properties
            Properties properties = System.getProperties();
            // Keys are copied into an array so they can be sorted; the cast assumes every property
            // key is a String.
            Enumeration<Object> e = properties.keys();
            String[] keys = new String[properties.size()];
            int ctr = 0;

            while (e.hasMoreElements())
                keys[ctr++] = (String) e.nextElement();

            Arrays.sort(keys);

            for (String key : keys)
                sb.append("\n" + key + "=" + System.getProperty(key));

            // get jar files and folders
            String classPath = System.getProperty("java.class.path");
            HashSet<File> dirs = new HashSet<File>();
            char separator = File.pathSeparatorChar;

            // Splits the class path on the platform separator by repeatedly cutting at the first
            // separator. The last entry has none, so i is -1 and classPath is emptied, which ends
            // the loop. For "a/x.jar:b" with ':' as separator, the entries are "a/x.jar" and then
            // "b".
            while (classPath.length() > 0) {
                int i = classPath.indexOf(separator);
                String path;

                if (i == -1) {
                    path = classPath;
                    classPath = "";
                } else {
                    path = classPath.substring(0, i);
                    classPath = classPath.substring(i + 1);
                }

                File f = new File(path);

                // An archive entry contributes the folder holding it, a plain folder contributes
                // itself, and a missing entry is dropped; the HashSet lists a folder once even
                // when several jars share it.
                if (path.toLowerCase().endsWith(".jar")
                        || path.toLowerCase().endsWith(".zip")) {
                    if (f.exists() && f.getParentFile().exists())
                        dirs.add(f.getParentFile());
                } else {
                    if (f.exists() && f.isDirectory())
                        dirs.add(f);
                }
            }

            Iterator<File> iter = dirs.iterator();

            while (iter.hasNext())
                profileEnvironment(iter.next(), sb, "", 0);
        } catch (Throwable t) {
            ErrorManager.println(t);
        } finally {
            sb.append("\n##################");
            System.out.println(sb);
        }
    }

    /**
     * Recursive helper that appends one line per entry: "d" lines for directories, "-" lines for
     * files with their size and the CRC from MiscIO.getCRC, and "*" lines for notes. The indent
     * grows by two spaces per level. A hidden entry and everything under it is skipped.
     */
    private static void profileEnvironment(File file, StringBuffer sb,
            String indention, int depth) {
        if (file.isHidden())
            return;

        Date lastModified = new Date(file.lastModified());

        if (file.isDirectory()) {
            sb.append("\nd" + indention + " " + file.getName() + "\t"
                    + lastModified);

            File[] children = file.listFiles();

            // The root is depth 0, so contents are listed for directories at depths 0 through 2. A
            // directory reached at depth 3 prints only its own line plus the skip note. When
            // listFiles returns null because the folder cannot be read, that case gets its own
            // note.
            if (depth >= 3)
                sb.append("\n*" + indention + "  (skipping children)");
            else if (children == null)
                sb.append("\n*" + indention + "  (children not available)");
            else {
                for (int i = 0; i < children.length; i++)
                    profileEnvironment(children[i], sb, indention + "  ",
                            depth + 1);
            }
        } else {
            long crc = MiscIO.getCRC(file);

            sb.append("\n-" + indention + " " + file.getName() + "\t"
                    + lastModified + "\t" + file.length() + "\t" + crc);
        }
    }

    /**
     * The first call with a non-null name wins; later calls change nothing, including the version
     * and abbreviation. A call with a null name stores all three values but leaves the guard open
     * for the next call.
     */
    protected static void setApplication(String appName, String appAbbr,
            float appVersion) {
        if (applicationName == null) {
            applicationName = appName;
            applicationVersion = appVersion;
            applicationAbbreviatedName = appAbbr;
        }
    }

    /**
     * Queues a warning through StartupDialogManager when QTMiddleMan.isQTJavaWorking reports
     * false, passing "qterror" to MessageDialog; the check is skipped entirely on Linux.
     */
    public static void checkQTJava(final Frame frame, final String msg) {
        if (!OSTricks.usingLinux && !QTMiddleMan.isQTJavaWorking()) {
            StartupDialogManager.runDialog(new Runnable() {

                public void run() {
                    MessageDialog.showWarningDialog(frame, msg, "qterror");
                }

            });
        }
    }

    /**
     * A Java version below requiredJavaVersion is fatal: the reportable error dialog is requested
     * and the process exits with status 1. The OS check only warns, and only on Mac or Windows;
     * passing -1 as the minimum for the current platform turns it off.
     */
    protected static void checkOSRequirements(float requiredJavaVersion,
            int minMacOS, int minWinOS, String appName) {
        float currentJavaVersion = SystemConfiguration.getJavaVersion();
        if (currentJavaVersion < requiredJavaVersion) {
            System.err.println("Java Version Error: " + currentJavaVersion
                    + "<" + requiredJavaVersion);
            String msg = Strings.Get("APPLICATION_JAVA_VERSION_ERROR", ""
                    + currentJavaVersion, appName, "" + requiredJavaVersion);
            String title = Strings.Get("APPLICATION_ERROR_TITLE", appName);
            showReportableError(null, msg, title);
            System.exit(1);
        }

        // An unknown OS reading of -1 is mapped to Integer.MAX_VALUE so it passes every minimum.
        int os = OSTricks.getOS();
        if (os == -1)
            os = Integer.MAX_VALUE;

        int min;

        if (OSTricks.usingMac)
            min = minMacOS;
        else if (OSTricks.usingWindows)
            min = minWinOS;
        else
            // unrecognized os, but java version is ok
            return;

        if (min == -1)
            // min os check not active
            return;

        // OS codes are compared as numbers, so a lower code counts as an older release; getOSName
        // turns codes back into names for the log and the message.
        if (os < min) {
            if (os == Integer.MAX_VALUE)
                System.err.println("Current OS: Unknown");
            else
                System.err.println("Current OS: " + OSTricks.getOSName(os));

            String requiredOSName = OSTricks.getOSName(min);
            System.err.println("Required OS: " + requiredOSName);

            String msg = Strings.Get("APPLICATION_MIN_REQUIREMENTS_WARNING",
                    appName);
            msg += "\n"
                    + Strings
                            .Get("APPLICATION_MIN_REQUIREMENTS_OS",
                                    requiredOSName);
            msg += "\n\n"
                    + Strings.Get("APPLICATION_MIN_REQUIREMENTS_WARNING_MSG");

            String title = Strings.Get("APPLICATION_WARNING_TITLE", appName);
            showWarning(null, msg, title, "minimumOSVersion.warning");
        }
    }

    /**
     * Returns true only when the screen is smaller than requiredScreenSize in either dimension;
     * with exit set, that case shows an error and exits with status 1 instead. makeWarningOptional
     * decides whether the size warning gets its key or null as doNotShowAgainKey. A separate
     * Mac-only check runs when checkDockSize is set, using the height left after screen insets.
     */
    public static boolean checkScreenRequirements(final Frame host,
            final Dimension requiredScreenSize,
            final String appName,
            final boolean exit,
            final boolean makeWarningOptional,
            final boolean checkDockSize) {
        boolean returnValue = false;
        boolean showedWarningAlready = false;

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        if (screenSize.width < requiredScreenSize.width
                || screenSize.height < requiredScreenSize.height) {
            System.err.println("Current screen size: " + screenSize.width + "x"
                    + screenSize.height);
            System.err.println("Required screen size: "
                    + requiredScreenSize.width + "x"
                    + requiredScreenSize.height);

            if (exit) {
                String msg = Strings.Get("APPLICATION_DISPLAY_SIZE_ERROR",
                        new String[] { "" + screenSize.width,
                                "" + screenSize.height, appName,
                                "" + requiredScreenSize.width,
                                "" + requiredScreenSize.height });
                String title = Strings.Get("APPLICATION_ERROR_TITLE", appName);
                showError(null, msg, title);

                System.exit(1);
            } else {
                String msg = Strings.Get("APPLICATION_DISPLAY_SIZE_WARNING",
                        new String[] { "" + screenSize.width,
                                "" + screenSize.height, appName,
                                "" + requiredScreenSize.width,
                                "" + requiredScreenSize.height });
                String title = Strings.Get("APPLICATION_WARNING_TITLE", appName);

                if (makeWarningOptional)
                    showWarning(host, msg, title, "minimumScreenSize.warning");
                else
                    showWarning(host, msg, title, null);

                // Keeps the dock check below from adding a second warning on the same call.
                showedWarningAlready = true;
            }

            returnValue = true;
        }

        // check for usable screen height reduced by the dock
        // if so, display warning
        try {
            // Any failure from here on, such as from OSTricks.getScreenInsets, is caught and
            // ignored, so returnValue still reflects the size check.
            Insets insets = OSTricks.getScreenInsets();

            int realHeight = screenSize.height - insets.top - insets.bottom;

            // For example, a 1280x800 screen with insets of 22 top and 70 bottom leaves 708;
            // against a required height of 768 the threshold is 658, so there is no warning. With
            // insets totalling 150, 650 falls below 658 and the warning is shown.
            if (realHeight < requiredScreenSize.height - 110 &&
                    !showedWarningAlready &&
                    checkDockSize &&
                    OSTricks.usingMac) {
                System.err.println("Monitor Size Warning: " + screenSize
                        + " insets = " + insets + " Required Size = "
                        + requiredScreenSize);

                String msg = Strings.Get(
                        "APPLICATION_DISPLAY_SIZE_WARNING_DOCK",
                        "" + screenSize.height, "" + realHeight, appName);

                String title = Strings.Get("APPLICATION_WARNING_TITLE", appName);
                showWarning(host, msg, title, "monitor.height.warning");
            }
        } catch (Throwable t) {
        } // just in case

        return returnValue;
    }

    /**
     * mac and win hold two entries each: index 0 is the minimum RAM in MB and index 1 the minimum
     * CPU speed in MHz, as the log lines show. On any other platform the method exits with status
     * 1 when exit is set, and otherwise returns without checking.
     */
    public static void checkCPURequirements(int[] mac, int[] win,
            String appName, boolean exit) {
        int[] limits;

        if (OSTricks.usingMac)
            limits = mac;
        else if (OSTricks.usingWindows)
            limits = win;
        else {
            if (exit) {
                String msg = Strings
                        .Get("APPLICATION_UNSUPPORTED_PLATFORM_ERROR", appName,
                                OSTricks.getOSNameString());
                String title = Strings.Get("APPLICATION_ERROR_TITLE", appName);
                showError(null, msg, title);
                System.exit(1);
            }

            // no minimum requirements for this os,
            // just finish
            return;
        }

        int ram = OSTricks.getRAM();
        int cpu = OSTricks.getCPU();

        // Unknown readings become Integer.MAX_VALUE so they never fall below a limit. With limits
        // {512, 1000}, RAM 256 and an unknown CPU, only RAM fails, and both minimums are still
        // printed.
        if (ram == -1)
            // ram not available for some reason, assume okay
            ram = Integer.MAX_VALUE;

        if (cpu == -1)
            // cpu not available for some reason, assume okay
            cpu = Integer.MAX_VALUE;

        if ((ram != -1 && ram < limits[0]) || (cpu != -1 && cpu < limits[1])) {
            System.err.println("Minimum required RAM: " + limits[0] + " MB");
            System.err.println("Minimum required CPU: " + limits[1] + " MHz");

            if (ram != -1) {
                if (ram == Integer.MAX_VALUE)
                    System.err.println("Current RAM: Unknown");
                else
                    System.err.println("Current RAM: " + ram + " MB");
            }

            if (cpu != -1) {
                if (cpu == Integer.MAX_VALUE)
                    System.err.println("Current CPU: Unknown");
                else
                    System.err.println("Current CPU: " + cpu + " MHz");
            }

            // With exit, the dialog lists both minimums and the process ends with status 1.
            // Otherwise the same list plus the advisory text goes out as a warning under
            // "minimumRequirements.warning".
            if (exit) {
                String msg = Strings.Get(
                        "APPLICATION_MIN_REQUIREMENTS_ERROR", appName);
                msg += "\n\n"
                        + Strings.Get("APPLICATION_MIN_REQUIREMENTS_MEMORY",
                                limits[0]);
                msg += "\n"
                        + Strings.Get(
                                "APPLICATION_MIN_REQUIREMENTS_PROCESSOR",
                                limits[1]);

                String title = Strings.Get("APPLICATION_ERROR_TITLE", appName);
                showError(null, msg, title);

                System.exit(1);
            } else {
                String msg = Strings.Get("APPLICATION_MIN_REQUIREMENTS_WARNING",
                        appName);
                msg += "\n\n"
                        + Strings.Get("APPLICATION_MIN_REQUIREMENTS_MEMORY",
                                limits[0]);
                msg += "\n"
                        + Strings.Get(
                                "APPLICATION_MIN_REQUIREMENTS_PROCESSOR",
                                limits[1]);
                msg += "\n\n"
                        + Strings.Get("APPLICATION_MIN_REQUIREMENTS_WARNING_MSG");

                String title = Strings.Get("APPLICATION_WARNING_TITLE", appName);
                showWarning(null, msg, title, "minimumRequirements.warning");
            }
        }
    }

    /**
     * Queues the dialog through StartupDialogManager.runDialog(false, ...) instead of showing it
     * directly. A null frame gets a new bare Frame carrying the shared icon as parent. The single
     * "OK" label is literal here, unlike showError, which reads its label from the default
     * strings.
     */
    public static void showWarning(final Frame frame, final String message,
            final String errorTitle, final String doNotShowAgainKey) {
        StartupDialogManager.runDialog(false, new Runnable() {

            public void run() {
                Frame f = frame;

                if (f == null) {
                    f = new Frame();
                    f.setIconImage(Tech4Learning.frameIconImage);
                }

                String[] buttons = { "OK" };
                String dialogText = message;

                MessageDialog.showDialog(f, errorTitle,
                        MessageDialog.WARNING_ICON, dialogText, null, buttons,
                        null, null, doNotShowAgainKey, true, false);
            }

        });
    }

    /**
     * Same shape as showWarning, but with the error icon, a localized single button and a null
     * doNotShowAgainKey.
     */
    public static void showError(final Frame frame, final String errorMessage,
            final String errorTitle) {
        StartupDialogManager.runDialog(false, new Runnable() {

            public void run() {
                Frame f = frame;

                if (f == null) {
                    f = new Frame();
                    f.setIconImage(Tech4Learning.frameIconImage);
                }

                String[] buttons = { Strings
                        .getDefaultStrings()
                        .get("APPLICATION_EMAIL_OK_BUTTON") };
                String dialogText = errorMessage;

                MessageDialog.showDialog(f, errorTitle,
                        MessageDialog.ERROR_ICON, dialogText, null, buttons,
                        null, null, null, true, false);
            }

        });
    }

    /**
     * Appends a support paragraph to the message and offers two buttons, the tech-support one
     * first. A result of 0 opens a mail draft through OSTricks.openMailURL, with errorTitle as
     * subject and the error wrapped between two localized paragraphs; any other result does
     * nothing more.
     */
    public static void showReportableError(final Frame frame,
            final String errorMessage, final String errorTitle) {
        StartupDialogManager.runDialog(false, new Runnable() {

            public void run() {
                Frame f = frame;

                if (f == null) {
                    f = new Frame();
                    f.setIconImage(Tech4Learning.frameIconImage);
                }

                String[] buttons = { Strings.Get("APPLICATION_EMAIL_TECHSUPPORT_BUTTON"), Strings.Get("APPLICATION_EMAIL_OK_BUTTON") };
                String dialogText = errorMessage + "\n\n" + Strings.Get("APPLICATION_EMAIL_TECHSUPPORT_MSG");

                int i = MessageDialog.showDialog(f, errorTitle,
                        MessageDialog.ERROR_ICON, dialogText, null, buttons,
                        null, null, null, true, false);

                if (i == 0) {
                    // email
                    String emailMessage = Strings
                            .Get("APPLICATION_EMAIL_TECHSUPPORT_EMAIL_BODY1")
                            + "\n\n"
                            + errorMessage
                            + "\n\n"
                            + Strings
                                    .getDefaultStrings()
                                    .get("APPLICATION_EMAIL_TECHSUPPORT_EMAIL_BODY2");
                    OSTricks.openMailURL("support@helpdesk.example",
                            errorTitle, emailMessage);
                }
            }

        });
    }

    /**
     * Read and written only on the event dispatch thread, because setLookAndFeel moves itself
     * there before touching it.
     */
    private static boolean isLookAndFeelSet = false;

    /**
     * Runs once per process; off the event thread it re-invokes itself there through MiscAWT and
     * returns. The first real pass picks small-screen mode, installs a platform look and feel with
     * the system one as fallback, and adjusts shared UIDefaults. It also starts or stops the
     * talking interface from roaming preferences and registers a listener that keeps it in step
     * with later changes.
     */
    public static void setLookAndFeel() {
        if (!SwingUtilities.isEventDispatchThread()) {
            MiscAWT.runInEventDispatchThread(true, new Runnable() {

                public void run() {
                    setLookAndFeel();
                }

            });

            return;
        }

        if (isLookAndFeelSet)
            return;
        else { // if needed, detect small screen mode

            try {
                if (!GraphicsEnvironment.isHeadless()) {
                    Dimension screenSize = Toolkit.getDefaultToolkit()
                            .getScreenSize();

                    // Either dimension under the threshold counts: 1280x720 still switches to
                    // smallScreen because 720 is below 768. The check is skipped when headless,
                    // where getScreenSize would throw.
                    if (screenSize.width < 1024 || screenSize.height < 768) {
                        UIPreference.setDefaultMode(UIPreference.Mode.smallScreen);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Set before any look-and-feel work, so a failure below still makes later calls return
        // early instead of retrying.
        isLookAndFeelSet = true;
        boolean set = false;

        // On Mac a look and feel is loaded by class name. If that fails, the exception is printed
        // and set stays false, so the system look and feel is tried below.
        if (OSTricks.usingMac) {
            try {
                UIManager
                        .setLookAndFeel("ch.randelshofer.quaqua.QuaquaLookAndFeel");
                set = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // On Linux a look and feel is loaded by class name, and toolbars are given the basic
        // toolbar UI in place of its own.
        if (OSTricks.usingLinux) {
            boolean testNimbus = false;

            if (Debugger.isDebugging())
                if (System.getProperty("java.version").indexOf("1.6.0_10") != -1)
                    ;

            try {
                if (!testNimbus) {
                    UIManager
                            .setLookAndFeel("org.jvnet.substance.skin.SubstanceCremeLookAndFeel");

                    UIManager.put("ToolBarUI", BasicToolBarUI.class.getName());

                    set = true;

                    // stop SubstanceLookAndFeel from painting extra elements
                    try {
                        // The key object is read reflectively from a public static field, so this
                        // code needs no compile-time link to that library. If the class or field
                        // is missing, the Throwable is ignored and nothing is put.
                        @SuppressWarnings("rawtypes")
                        Class substanceClass = Class
                                .forName("org.jvnet.substance.SubstanceLookAndFeel");
                        Field field = substanceClass
                                .getField("NO_EXTRA_ELEMENTS");
                        UIManager.put(field.get(null), Boolean.TRUE);
                    } catch (Throwable t) {
                    }
                }

                // Runs after the Linux look and feel is installed, because it rewrites the font
                // entries found in UIDefaults at that point.
                removeDejaVuFont();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Fallback when neither platform branch installed a look and feel, which covers Windows
        // and the cases where those branches threw.
        if (!set) {
            try {
                String lf = UIManager.getSystemLookAndFeelClassName();
                System.out.println("Setting UIManager look and feel to " + lf);

                UIManager.setLookAndFeel(lf);
            } catch (Throwable e) {
                // cannot set system look and feel, currently using java's
                // default so no big deal
                System.err.println("Application: Couldn't use the system look and feel: "
                        + e);
            }
        }

        // The option-pane OK label is taken from the default strings rather than from the
        // installed look and feel.
        UIManager.put("OptionPane.okButtonText", Strings.getDefaultStrings().get("okButton"));

        // buttons are pressed by Enter as well as Space
        UIDefaults defaults = UIManager.getDefaults();
        // Binds both Enter and Space to press on key down and release on key up, so a focused
        // button fires on either key. LazyInputMap builds the map from these pairs only when it is
        // first requested.
        defaults.put("Button.focusInputMap", new UIDefaults.LazyInputMap(
                new Object[] { "ENTER", "pressed", "released ENTER",
                        "released", "SPACE", "pressed", "released SPACE",
                        "released" }));

        try {
            // A failure here is logged, and startup continues with the look and feel already in
            // place.
            PrefToolTipUI.initialize();
        } catch (Throwable t) {
            ErrorManager.println(t);
        }

        // if talking should be on, make sure it is
        // also, listen for changes
        boolean talk = PreferenceManager.roaming.getBoolean(TALKING_KEY, false);
        String b = PreferenceManager.roaming.getString(TALKING_INTERFACE_KEY,
                TALKING_INTERFACE_SELECTION_VALUE);

        // Talking starts only when the talking flag is true and the interface preference equals
        // "everything"; a missing interface preference defaults to "selection", which leaves it
        // off. The interface object is also registered for mouse-motion events from the toolkit.
        if (talk && b.equals(TALKING_INTERFACE_EVERYTHING_VALUE)) {
            TalkingInterface.getDefaultInterface().setRunning(true);
            Toolkit.getDefaultToolkit().addAWTEventListener(
                    TalkingInterface.getDefaultInterface(),
                    AWTEvent.MOUSE_MOTION_EVENT_MASK);
        }

        // On a change to either key, the listener re-reads both preferences, so the outcome
        // depends on the pair, not on which key changed; other properties are ignored. Any pair
        // other than true plus "everything" stops the interface and removes it as an AWT listener.
        PreferenceManager.roaming.addPropertyChangeListener(new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                if (TALKING_INTERFACE_KEY.equals(evt.getPropertyName())
                        || TALKING_KEY.equals(evt.getPropertyName())) {
                    boolean talk = PreferenceManager.roaming.getBoolean(
                            TALKING_KEY, false);
                    String b = PreferenceManager.roaming
                            .getString(TALKING_INTERFACE_KEY,
                                    TALKING_INTERFACE_SELECTION_VALUE);

                    if (talk
                            && b.equals(TALKING_INTERFACE_EVERYTHING_VALUE)) {
                        TalkingInterface.getDefaultInterface()
                                .setRunning(true);

                        Toolkit.getDefaultToolkit().addAWTEventListener(
                                TalkingInterface.getDefaultInterface(),
                                AWTEvent.MOUSE_MOTION_EVENT_MASK);
                    } else {
                        TalkingInterface.getDefaultInterface().setRunning(false);
                        Toolkit.getDefaultToolkit().removeAWTEventListener(
                                TalkingInterface.getDefaultInterface());
                    }
                }
            }

        });
    }

    /**
     * Scans every UIDefaults entry and swaps each font of the family checked below for Verdana,
     * keeping the original style and size; entries that are not fonts are left untouched.
     */
    private static void removeDejaVuFont() {
        @SuppressWarnings("rawtypes")
        Enumeration e = UIManager.getDefaults().keys();

        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            Object value = UIManager.get(key);

            if (value instanceof Font) {
                Font font = (Font) value;

                if (font.getFamily().equals("DejaVu Sans"))
                    UIManager.put(key, new Font("Verdana", font.getStyle(),
                            font.getSize()));
            }
        }
    }

    /**
     * Preference keys and values read from PreferenceManager.roaming by setLookAndFeel and its
     * listener.
     */
    public static final String TALKING_KEY = "application.talking";

    public static final String TALKING_INTERFACE_KEY = "application.talking.interface";

    public static final String TALKING_INTERFACE_SELECTION_VALUE = "selection";

    public static final String TALKING_INTERFACE_EVERYTHING_VALUE = "everything";

    public static final String TALK_TOOLBAR_KEY = "application.talk.toolbar";

    // application static elements
    public static Color lightPanelBorder = new Color(0xff919191);

    /**
     * These panel and workspace colors are opaque (alpha 0xff) public fields that any code can
     * reassign.
     */
    public static Color lightPanel = new Color(0xffe0e0e0);

    public static Color darkPanel = new Color(0xffa0a0a0);

    public static Color workspaceBackground = new Color(0xffc0c0c0);

    /**
     * Both start as the same Color object as lightPanel when the class loads; assigning a new
     * color to lightPanel later does not change these two.
     */
    public static Color inspectorBackground = lightPanel;

    public static Color inspectorLabelBackground = lightPanel;

    /**
     * Minimal concrete Application that records its name as both name and abbreviation with
     * version 0.0, then initializes the preference, session and file managers under that name. It
     * does not call initialize, so it never claims runtimeInstance.
     */
    public static class StubApplication extends Application {

        public StubApplication(String name) {
            // initialize pref manager, session manager, etc
            Application.setApplication(name, name, 0.0f);

            // Preferences are stored under the name plus ".pref".
            PreferenceManager.initialize(name + ".pref", null);

            SessionManager.initialize(name, 0.0f, true);

            FileManager.initialize(name);

            new AWTBlockChangeListener();

            // initialize all other static holdovers
            MiscAWT.runInEventDispatchThread(true, new Runnable() {

                public void run() {
                    // Movie and image utilities are set up inside a Runnable handed to MiscAWT for
                    // the event dispatch thread.
                    MovieUtilities.initialize();
                    ImageUtilities.initialize(true);
                }

            });
        }

    }

    /**
     * Returns one absolute path string per file, in the same order as the array.
     */
    protected final static String[] createStringArguments(File[] files) {
        String[] paths = new String[files.length];

        for (int i = 0; i < files.length; i++)
            paths[i] = files[i].getAbsolutePath();

        return paths;
    }

    // the runtime implementation of application,
    // (and implying only one instance of Application) at runtime
    public static Application runtimeInstance = null;

    /**
     * Set only by checkRegistration and exposed through checkedRegistration().
     */
    private static boolean checkedRegistration = false;

    /**
     * The instance of ApplicationFrame created by this application.
     */
    public ApplicationFrame frame = null;

    /**
     * Volatile because the thread running initializeFirstInstance writes it, while other threads
     * and queued event tasks poll it.
     */
    public volatile boolean finishedConstruction = false;

    /**
     * Subclasses override this to create the frame and assign it to frame; the default does
     * nothing. It is run on the event dispatch thread through invokeAndWait.
     */
    protected void makeFrame() {
    }

    /**
     * runtimeInstance is claimed inside a lock on Application.class, so of two racing calls
     * exactly one becomes the first instance; later code assumes it is non-null. Arguments are
     * preprocessed before either path, so "-debug" never reaches getFilesFor.
     */
    protected void initialize(String[] args, boolean showImmediately) {
        boolean isFirstInstance = false;

        synchronized (Application.class) {
            if (runtimeInstance == null) {
                runtimeInstance = this;
                isFirstInstance = true;
            }
        }

        // process and strip special arguments
        args = preprocessArgs(args);

        if (isFirstInstance)
            initializeFirstInstance(args, showImmediately);
        else
            initializeOtherInstance(args);
    }

    /**
     * Turns on debugging if "-debug" appears anywhere and removes it. Because the arguments pass
     * through a HashSet, duplicates collapse and their order is not kept, so later steps see each
     * path once in arbitrary order.
     */
    protected String[] preprocessArgs(final String[] args) {
        HashSet<String> values = new HashSet<String>();
        values.addAll(Arrays.asList(args));

        if (values.contains("-debug")) {
            Debugger.setDebugging(true);
            values.remove("-debug");
        }

        return values.toArray(new String[values.size()]);
    }

    /**
     * Builds the frame synchronously on the event thread, then opens each existing file argument
     * on the calling thread; a failure on one file is logged and the next file is still tried. The
     * outer finally sets finishedConstruction even on the early return after a failed frame build,
     * which releases waiting instances.
     */
    protected void initializeFirstInstance(final String[] args,
            boolean showImmediately) {
        try {
            try {
                // the first Application
                SwingUtilities.invokeAndWait(new Runnable() {

                    public void run() {
                        makeFrame();
                    }

                });
            } catch (Exception e) { // problem creating initial frame
                                    // do emergency exit
                e.printStackTrace();

                WindowManager.tryToQuit(false, true);

                return;
            }

            final File[] files = getFilesFor(args);

            for (int i = 0; i < files.length; i++) {
                try {
                    frame.open(files[i]);
                } catch (Exception e) {
                    ErrorManager.println(e);
                }
            }

            // Showing is queued on the event thread only after every open call above has returned.
            if (showImmediately) {
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        frame.show();
                    }

                });
            }
        } finally {
            finishedConstruction = true;
        }
    }

    /**
     * Runs for each instance after the first. File paths are resolved on the calling thread; the
     * event thread then picks a frame, brings it forward and opens each file there.
     */
    protected void initializeOtherInstance(final String[] args) {
        final File[] files = getFilesFor(args);

        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                // wait for first instance to finish constructing, without
                // holding the event thread that it may need
                if (!runtimeInstance.finishedConstruction) {
                    // Re-posting this same Runnable hands the event thread back between checks;
                    // blocking here would stall the invokeAndWait and invokeLater work that the
                    // first instance queues.
                    SwingUtilities.invokeLater(this);
                    return;
                }

                ApplicationFrame baseFrame = getValidFrame();

                showFrame(baseFrame);

                // pass the files on to the frame
                for (int i = 0; i < files.length; i++)
                    baseFrame.open(files[i]);
            }

        });
    }

    /**
     * Keeps only non-null arguments naming an existing file or folder, in argument order; anything
     * else, such as a leftover flag, is dropped silently.
     */
    protected File[] getFilesFor(final String[] args) {
        Vector files = new Vector();
        for (int i = 0; i < args.length; i++) {
            if (args[i] != null) {
                File file = new File(args[i]);

                if (file.exists())
                    files.add(file);
            }
        }

        return (File[]) files.toArray(new File[files.size()]);
    }

    protected static void waitForFirstInstance() {
        // Polls every 25 ms until the first instance's initializeFirstInstance has reached its
        // finally block; the calling thread is blocked while waiting.
        while (!runtimeInstance.finishedConstruction) {
            // An interrupted sleep is absorbed with a yield and the loop continues, so the wait
            // ends only when the flag is set.
            try {
                Thread.sleep(25);
            } catch (Exception e) {
                Thread.yield();
            }
        }
    }

    /**
     * toFront raises the frame, then setState(NORMAL) restores it if it was iconified.
     */
    protected static void showFrame(ApplicationFrame frame) {
        frame.toFront();
        frame.setState(Frame.NORMAL);
    }

    /**
     * Unlike preprocessArgs, this checks only the first argument and does not remove it.
     */
    protected static void initializeDebugger(String[] args) {
        if (args.length > 0 && args[0] != null && args[0].equals("-debug"))
            Debugger.setDebugging(true);
    }

    public static boolean checkedRegistration() {
        return checkedRegistration;
    }

    /**
     * Shows the registrar dialog only when the registrar reports it is unregistered. The flag is
     * set afterwards either way, so checkedRegistration() reports that a check ran, not its
     * outcome.
     */
    public static void checkRegistration(TrialPeriodRegistrar registrar) {
        if (!registrar.isRegistered())
            registrar.showDialog();

        checkedRegistration = true;
    }

    /**
     * Prefers the foremost window when it is an ApplicationFrame, otherwise the first instance's
     * frame. If that choice is hidden, the first entry of WindowManager.getVisibleFrames is used
     * instead, cast to ApplicationFrame. When no frame is visible, the hidden choice is returned.
     */
    private ApplicationFrame getValidFrame() {
        ApplicationFrame frame = runtimeInstance.frame;

        if (WindowManager.getForemostFrame() instanceof ApplicationFrame)
            frame = (ApplicationFrame) WindowManager.getForemostFrame();

        if (!frame.isVisible()) {
            Frame[] visibleFrames = WindowManager.getVisibleFrames();
            if (visibleFrames.length > 0)
                frame = (ApplicationFrame) visibleFrames[0];
        }

        return frame;
    }
}
