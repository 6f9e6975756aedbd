/*
 * Keeps string-valued preferences in a Properties table per manager, loaded through a
 * PreferenceStorageHandler when the manager is built and written back by save(), which file-backed
 * managers also run from a JVM shutdown hook. Every read goes through getString: on the first
 * lookup of a key across all managers, a value from SystemConfiguration's default properties
 * overrides the stored one; otherwise the manager's own table is used, then its backup managers in
 * order. Typed accessors for numbers, colors, images, rectangles and encrypted text convert to and
 * from strings around getString and setString. setString notifies registered
 * PropertyChangeListeners and copies keys starting with "System." into JVM system properties.
 * Static instances are made at class load or by one call to initialize, and a static wrapper
 * mirrors roaming values under a "protected." prefix; other static helpers build a preferences
 * Action and read or rewrite a JVMVersion entry in an Info.plist.
 */
package com.t4l.prefs;

import com.obberex.window.WindowList;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.Encrypt;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.net.Proxy;
import com.t4l.prefs.general.UIPreference;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * This class helps manage all sorts of user preferences.
 */
public class PreferenceManager {
    public static boolean debugging = true;

    /**
     * When set true, whenever a preference is asked for, we output the value it returns.
     */
    public static final String OUTPUT_RESULTS_PREF = "prefs.output";
    /**
     * Looked up in the default (INI) properties once, at class load, to set resetAllPreferences.
     */
    public static final String RESET_ALL_PREFERENCES = "reset.all";
    /**
     * Created by initialize only when a roaming name is given; protectedManager is built around it
     * at the same time.
     */
    public static PreferenceManager roaming;
    /**
     * Built at class load with a non-roaming file handler, console output and a shutdown-hook
     * save.
     */
    public static PreferenceManager nonroaming =
            new PreferenceManager("Acme.pref", false, true, true);
    /**
     * Created by initialize with output turned off; getString skips its debug lines for this
     * instance, and its shutdown hook prints no closing message.
     */
    public static PreferenceManager hidden;
    public static PreferenceManager protectedManager;
    public static final PreferenceManager shared = new PreferenceManager("Acme Network Settings.pref", true, true, true);

    /**
     * The live key-value table. The handler constructors replace it with load(), and getData hands
     * out this same object, so outside edits change it directly.
     */
    private Properties data = new Properties();
    private String name;
    /**
     * Stays null when handler creation fails or when the Properties constructor is used; load then
     * returns an empty table and save returns false.
     */
    private PreferenceStorageHandler handler;
    /**
     * Fallback managers searched in insertion order by getString and containsKey; setString(key,
     * null) also removes the key from them.
     */
    private final Vector<PreferenceManager> backups = new Vector<PreferenceManager>();
    private boolean useDefaultProperties = true;

    /**
     * Duplicates are not filtered; getString and containsKey skip null entries.
     */
    public void addBackup(PreferenceManager pm) {
        backups.add(pm);
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Uses Ctrl+comma as the default accelerator.
     */
    public static javax.swing.Action addPreferenceHandler() {
        javax.swing.KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, KeyEvent.CTRL_MASK);
        return addPreferenceHandler(ks);
    }

    @SuppressWarnings("unused")
    public static void showPreferences() {
        // Walks the frames from last to first and hands the request to the first ApplicationFrame
        // or PreferenceHandler found, posted through invokeLater so it runs on the event thread.
        // The return after posting means only one window is asked; if no frame matches, nothing
        // happens.
        WindowManager.preparingDialog();
        final java.awt.Frame[] frames = WindowList.getFrames(true, false, false);

        for (int i = frames.length - 1; i >= 0; i--) {
            if (frames[i] instanceof ApplicationFrame) {
                final ApplicationFrame appFrame = (ApplicationFrame) frames[i];
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        appFrame.showPreferences();
                    }
                });
                return;
            } else if (frames[i] instanceof PreferenceHandler) {
                final PreferenceHandler prefHandler = (PreferenceHandler) frames[i];
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        prefHandler.preferencesRequested();
                    }
                });
                return;
            }
        }
    }

    public static javax.swing.Action addPreferenceHandler(javax.swing.KeyStroke shortcut) {
        try {
            // If this construction succeeds the method returns null and the caller gets no Action.
            // Catching Throwable rather than Exception means errors raised while loading or
            // building that class also lead to the fallback Action below.
            final Mac141PrefsHandler h = new Mac141PrefsHandler();
            return null;
        } catch (Throwable t) {
            javax.swing.Action prefAction = new javax.swing.AbstractAction() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    showPreferences();
                }
            };
            prefAction.putValue(javax.swing.Action.NAME, Strings.Get("PreferenceManager.PreferencesMenu"));
            // Records the Strings key next to the already localized name.
            prefAction.putValue("localizationKey", "PreferenceManager.PreferencesMenu");
            if (shortcut != null)
                prefAction.putValue(javax.swing.Action.ACCELERATOR_KEY, shortcut);
            return prefAction;
        }
    }

    public static boolean isInitialized() {
        // nonroaming is assigned at class load, so in practice this depends on initialize having
        // created roaming.
        return roaming != null && nonroaming != null;
    }

    public boolean isDefined(String key) {
        if (key == null) return false;
        // Goes through getString, so INI defaults and backups count. A first lookup may also copy
        // an INI value into data, or, in reset mode, remove the stored key.
        String s = getString(key, null);
        if (s == null) return false;
        return true;
    }

    private static boolean triedBefore = false;

    /**
     * Runs once per JVM; a second call returns at once even if the first had null names. roaming
     * is read below only when set, so a null roamingName on a first call with no roaming set
     * skips the low res check.
     */
    public static void initialize(String roamingName, String hiddenName) {
        if (triedBefore) return;
        // Set before any work, so a second call returns at once even if the first one threw.
        triedBefore = true;
        if (roaming == null && roamingName != null) {
            roaming = new PreferenceManager(roamingName, true, true, true);
            // protectedManager is created only alongside a newly made roaming manager.
            protectedManager = new ProtectedPreferenceManager(roaming);
        }
        if (hidden == null && hiddenName != null) {
            // includeOutput is false here, so the constructor prints nothing about the handler.
            hidden = new PreferenceManager(hiddenName, true, false, true);
        }
        Proxy.initialize();
        // low res mode
        if (roaming != null && roaming.getBoolean("low.res.mode", false)) {
            UIPreference.setDefaultMode(UIPreference.Mode.smallScreen);
        }
    }

    /**
     * Returns true if the backing stores for this PreferenceManager can be written.
     */
    public boolean canWrite() {
        // A null handler throws NullPointerException here, which is caught, so a manager without a
        // handler reports false.
        try {
            return handler.canWrite();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Controls whether we consult properties in the INI file if the prefer manager doesn't explicitly declare its own preferences.
     */
    public void setUseDefaultProperties(boolean useDefaultProperties) {
        // When false, getString and containsKey skip both the INI lookup and the reset-all check.
        this.useDefaultProperties = useDefaultProperties;
    }

    public boolean containsKey(String s) {
        return containsKey(s, true);
    }

    public boolean containsKey(String s, boolean consultBackups) {
        // The INI check only applies to keys no getString call has consulted yet. After that, any
        // INI value has already been copied into data. In reset mode an unconsulted key with no
        // INI default reports false even when stored locally.
        if (useDefaultProperties && !defaultPropertiesConsulted.contains(s)) {
            if (SystemConfiguration.getDefaultProperty(s) != null)
                return true;
            if (resetAllPreferences) return false;
        }
        if (data.containsKey(s))
            return true;

        // Each backup is asked with consultBackups true, so it also searches its own backups.
        if (consultBackups && backups != null) {
            for (int i = 0; i < backups.size(); i++) {
                PreferenceManager pm = backups.get(i);
                if (pm != null) {
                    boolean b = pm.containsKey(s, true);
                    if (b) return true;
                }
            }
        }
        return false;
    }

    public PreferenceManager(String name, boolean roaming, boolean includeOutput, boolean saveChanges) {
        if (name == null)
            name = "Unknown";
        // The failure branch prints the arguments and the stack trace and leaves handler null;
        // load then returns an empty table.
        if (handler == null) {
            try {
                handler = new FilePreferenceHandler(name, roaming, includeOutput, true);
            } catch (Throwable t) {
                System.err.println("name: " + name);
                System.err.println("roaming: " + roaming);
                System.err.println("includeOutput: " + includeOutput);
                t.printStackTrace();
                handler = null;
            }
        }
        if (includeOutput) {
            if (handler != null)
                System.out.println("PreferenceManager: Assigned Preference Handler: " + handler);
            else
                System.out.println("PreferenceManager: Preference Handler = null.  Can neither read nor write.");
        }
        // Loaded before the "System." copy below, so stored system keys take effect as soon as the
        // manager exists.
        data = load();

        Enumeration<Object> e = data.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            // Strips the prefix and sets a JVM system property; for example a stored "System.foo"
            // = "bar" sets foo=bar.
            if (key.startsWith("System.")) {
                String systemKey = key.substring("System.".length());
                System.getProperties().put(systemKey, data.getProperty(key));
            }
        }

        if (saveChanges) {
            // Saves at JVM exit, so file-backed managers keep changes without an explicit save
            // call.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    save();
                    if (PreferenceManager.this != hidden)
                        System.err.println("PreferenceManager: closed after saving: " + handler);
                }
            });
        }
    }

    /**
     * Unlike the file constructor, this one adds no shutdown hook and copies no "System." keys, so
     * callers must call save themselves.
     */
    public PreferenceManager(PreferenceStorageHandler handler) {
        this.handler = handler;
        data = load();
    }

    /**
     * Returns a new Properties copy. INI defaults for the prefix go in first and stored keys are
     * added only where no default exists, so defaults win. For example, default a.x=1 with data
     * a.x=2 and a.y=3 gives {a.x=1, a.y=3}. Backups are not consulted.
     */
    public Properties getFamily(String keyPrefix) {
        Properties p = new Properties();
        Properties defaultProperties = SystemConfiguration.getDefaultFamily(keyPrefix);
        if (defaultProperties != null) {
            Enumeration<Object> de = defaultProperties.keys();
            while (de.hasMoreElements()) {
                String key = (String) de.nextElement();
                String value = defaultProperties.getProperty(key);
                p.put(key, value);
            }

        }
        Enumeration<Object> e = data.keys();
        while (e.hasMoreElements()) {
            String s = (String) e.nextElement();
            if (s.startsWith(keyPrefix)
                && !p.containsKey(s))
                p.put(s, data.get(s));
        }
        if (getBoolean(OUTPUT_RESULTS_PREF, false))
            ErrorManager.printOnce("preferences: " + getOutputID() + " family \"" + keyPrefix + "\": " + p);
        return p;
    }

    /**
     * Replaces the prefix on each matching key; for example, "old.a" becomes "new.a" when renaming
     * "old" to "new". Matching is plain startsWith, so "win" also matches "window.x". Listeners,
     * backups and system properties are not touched.
     */
    public void renameFamily(String oldPrefix, String newPrefix) {
        Enumeration<Object> e = data.keys();
        while (e.hasMoreElements()) {
            String s = (String) e.nextElement();
            if (s.startsWith(oldPrefix)) {
                String newKey = newPrefix + s.substring(oldPrefix.length());
                data.put(newKey, data.get(s));
                data.remove(s);
            }
        }
    }

    /**
     * Plain prefix match on own data only; no listeners fire and backups keep their copies.
     */
    public void deleteFamily(String family) {
        Enumeration<Object> e = data.keys();
        while (e.hasMoreElements()) {
            String s = (String) e.nextElement();
            if (s.startsWith(family))
                data.remove(s);
        }
    }

    /**
     * The given Properties object becomes data itself, so changes on either side are shared. With
     * no handler, save runs its hooks and returns false.
     */
    public PreferenceManager(String name, Properties properties) {
        if (properties == null)
            properties = new Properties();
        this.data = properties;
        this.name = name;
    }

    public java.util.Date getDate(String key, java.util.Date defaultDate) {
        java.util.Date date = new java.util.Date();
        // Stored as milliseconds through getLong, with -1 as the "absent" marker. A stored time of
        // exactly -1 therefore reads back as defaultDate.
        long t = getLong(key, -1);
        if (t == -1)
            return defaultDate;
        date.setTime(t);
        return date;
    }

    public void setDate(String key, java.util.Date value) {
        setLong(key, value.getTime());
    }

    /**
     * Unlike setString(key, null), this fires no listeners and leaves backups alone, but it does
     * drop a mirrored system property.
     */
    public void remove(String key) {
        if (key == null) return;
        data.remove(key);
        if (key.startsWith("System.")) {
            String systemKey = key.substring("System.".length());
            System.getProperties().remove(systemKey);
        }
    }

    public boolean setBoolean(String key, boolean b) {
        // Stores the text "true" or "false".
        return setString(key, new Boolean(b).toString());
    }


    public boolean getBoolean(String key, boolean defaultValue) {
        try {
            // new Boolean(String) is true only for "true" in any case. Stored text such as "yes"
            // or "1" yields false, not defaultValue.
            defaultValue = new Boolean(getString(key, new Boolean(defaultValue).toString())).booleanValue();
        } catch (Exception e) {
        } // no change in the case of an error

        return defaultValue;
    }

    /**
     * A bulk copy into data; no listeners fire and no "System." keys are mirrored.
     */
    public void putAll(Properties p) {
        if (p == null) return;
        data.putAll(p);
    }

    /**
     * Copies the whole table into each backup in memory only; the backups are not saved to their
     * stores here.
     */
    public void saveToBackups() {
        if (backups == null) return;
        for (int i = 0; i < backups.size(); i++) {
            PreferenceManager p = backups.get(i);
            if (p != null && data != null) {
                p.putAll(data);
            }
        }
    }

    public Properties getData() {
        return data;
    }

    public File getFile(String key, File defaultValue) {
        String s = getString(key, null);
        if (s == null)
            return defaultValue;
        return new File(s);
    }

    /**
     * Static, so it is shared by every manager. Once any manager's getString has consulted a key,
     * no manager checks the INI for it again. For example, after roaming.getString("k"),
     * nonroaming.getString("k") reads only its own data and backups. resetToINI clears this set so
     * the next read of each key reapplies the INI value.
     */
    private final static HashSet<String> defaultPropertiesConsulted = new HashSet<String>();

    public static void resetToINI() {
        defaultPropertiesConsulted.clear();
    }

    /**
     * Evaluated once at class load; true only when the INI value is "true" in any case.
     */
    private final static boolean resetAllPreferences = SystemConfiguration.getDefaultProperty(RESET_ALL_PREFERENCES) != null && new Boolean(SystemConfiguration.getDefaultProperty(RESET_ALL_PREFERENCES));

    public String getString(String key, String defaultValue) {
        if (useDefaultProperties && !defaultPropertiesConsulted.contains(key)) {
            // Marked before the lookup, so the INI is consulted at most once per key until
            // resetToINI.
            defaultPropertiesConsulted.add(key);

            String systemDefaultPref = SystemConfiguration.getDefaultProperty(key);
            // In reset mode a key with no INI default is removed through setString(key, null),
            // which also clears it from backups and fires listeners if it was set.
            if (systemDefaultPref == null && resetAllPreferences) {
                // unset the key in the system preferences so that at least they won't interfere
                setString(key, null);
                return defaultValue;
            }

            if (systemDefaultPref != null) {
                // Copies the INI value into data without firing listeners or mirroring "System."
                // keys.
                data.setProperty(key, systemDefaultPref);
                return systemDefaultPref;
            }
        }
        boolean output = false;
        String outputID = "";
        // getBoolean on OUTPUT_RESULTS_PREF calls back into getString; skipping the check for that
        // key stops endless recursion.
        if (!OUTPUT_RESULTS_PREF.equals(key)) {
            output = getBoolean(OUTPUT_RESULTS_PREF, false);
            outputID = getOutputID();
        }
        if (!data.containsKey(key)) {
            // Only direct backups whose own table holds the key are asked. A key held only by a
            // backup's backup is not reached here, although containsKey reports it.
            for (int i = 0; i < backups.size(); i++) {
                PreferenceManager backup = backups.get(i);
                if (backup != null && backup.data != null) {
                    if (backup.data.containsKey(key)) {
                        // The backup's own getString runs, so its INI and reset rules apply to the
                        // value returned.
                        String value = backups.get(i).getString(key, defaultValue);
                        if (output && this != hidden)
                            ErrorManager.printOnce(
                                    "preferences: " + outputID + " \"" + key + "\" returned default " + describe(defaultValue) + " via backup"
                            );
                        return value;
                    }
                }
            }
            if (output && this != hidden)
                ErrorManager.printOnce(
                        "preferences: " + outputID + " \"" + key + "\" returned default " + describe(defaultValue)
                );
            return defaultValue;
        }
        String t = data.getProperty(key);
        if (output && this != hidden)
            ErrorManager.printOnce(
                    "preferences: " + outputID + " \"" + key + "\" (default " + describe(defaultValue) + ") returned " + describe(t)
            );
        return t;
    }

    private String describe(String s) {
        if (s == null) return "null";
        return "\"" + s + "\"";
    }

    /**
     * Compares by identity; hidden, backups and any other instance report "other".
     */
    private String getOutputID() {
        if (this == roaming) return "roaming";
        if (this == nonroaming) return "nonroaming";
        if (this == protectedManager) return "protected";
        if (this == shared) return "shared";
        return "other";
    }

    public int getInt(String key, int defaultValue) {
        // The default is passed as text, so an absent key parses back to defaultValue.
        String s = getString(key, Integer.toString(defaultValue));
        if (s == null) return defaultValue;
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            try {
                // Falls back to rounding float text, for example "2.6" becomes 3.1 and then 3.
                // Text too large for an int, such as "3e10", saturates to Integer.MAX_VALUE
                // through the cast.
                float f = Float.parseFloat(s);
                return (int) (f + 0.5f);
            } catch (Exception e2) {
                return defaultValue;
            }
        }
    }

    public void setInt(String key, int v) {
        setInt(key, null, v);
    }

    public long getLong(String key, long defaultValue) {
        String s = getString(key, Long.toString(defaultValue));
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void setLong(String key, long l) {
        setLong(key, null, l);
    }

    /**
     * Parses the text value and falls back to defaultValue on null or bad text; setLong("k",
     * "12x", 5) stores "5". The two-argument setLong passes null, so its number is stored as
     * given.
     */
    public void setLong(String key, String value, long defaultValue) {
        try {
            defaultValue = Long.parseLong(value);
        } catch (Exception e) {
        } // no change in the case of an error

        setString(key, Long.toString(defaultValue));
    }

    /**
     * Same rule as the long version; setInt("k", null, 7) stores "7".
     */
    public void setInt(String key, String value, int defaultValue) {
        try {
            defaultValue = Integer.parseInt(value);
        } catch (Exception e) {
        } // no change in the case of an error

        setString(key, Integer.toString(defaultValue));
    }

    public float getFloat(String key, float defaultValue) {
        String s = getString(key, Float.toString(defaultValue));
        if (s == null) return defaultValue;
        try {
            return Float.parseFloat(s);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void setFloat(String key, float v) {
        setFloat(key, null, v);
    }

    /**
     * Parsing is skipped for null, so the two-argument form stores its float directly.
     */
    public void setFloat(String key, String value, float defaultValue) {
        if (value != null) {
            try {
                defaultValue = Float.parseFloat(value);
            } catch (Exception e) {
            } // no change in the case of an error
        }
        setString(key, Float.toString(defaultValue));
    }

    public double getDouble(String key, double defaultValue) {
        String s = getString(key, Double.toString(defaultValue));
        if (s == null) return defaultValue;
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void setDouble(String key, double v) {
        setDouble(key, null, v);
    }

    public void setDouble(String key, String value, double defaultValue) {
        if (value != null) {
            try {
                defaultValue = Double.parseDouble(value);
            } catch (Exception e) {
            } // no change in the case of an error
        }
        setString(key, Double.toString(defaultValue));
    }

    public void clear() {
        // Keeps every key starting with "protected", which holds the copies written by
        // ProtectedPreferenceManager, and leaves backups alone.
        clear(false, new String[]{"protected"});
    }

    /**
     * Matching keys are collected before data is cleared and are put back afterwards. Matching is
     * plain startsWith, no listeners fire, and mirrored system properties stay. With
     * clearBackupsToo, each backup is cleared with the same omitted families.
     */
    public void clear(boolean clearBackupsToo, String[] omittedFamilies) {
        Properties preservedValues = null;
        if (omittedFamilies != null) {
            Enumeration<Object> e = data.keys();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                for (int i = 0; i < omittedFamilies.length; i++) {
                    if (omittedFamilies[i] != null) {
                        if (key.startsWith(omittedFamilies[i])) {
                            if (preservedValues == null) preservedValues = new Properties();
                            preservedValues.put(key, data.get(key));
                        }
                    }
                }
            }
        }
        data.clear();
        if (preservedValues != null) {
            data.putAll(preservedValues);
        }
        if (clearBackupsToo) {
            for (int i = 0; i < backups.size(); i++) {
                backups.get(i).clear(true, omittedFamilies);
            }
        }
    }

    public void setColor(String key, Color c) {
        if (c == null)
            setString(key, null);
        else {
            // Stores the ARGB int, so opaque red 0xFFFF0000 is stored as "-65536".
            setInt(key, c.getRGB());
        }
    }

    public Color getColor(String key, Color defaultColor) {
        String s = getString(key, null);
        // The absent check comes first because getInt's -1 fallback would otherwise become new
        // Color(-1), which is white.
        if (s == null) return defaultColor;

        int t = getInt(key, -1);

        try {
            // new Color(int) takes the low 24 bits as RGB with full opacity; -65536 gives opaque
            // red.
            return new Color(t);
        } catch (Exception e) {
            return defaultColor;
        }
    }

    public void setPaint(String key, Paint p) {
        // Writing one form clears the other, so getPaint finds at most one of the color key and
        // the texture keys.
        if (p instanceof Color) {
            setColor(key, (Color) p);
            setTexturePaint(key, null);
        } else if (p instanceof IsTexturePaint) {
            setColor(key, null);
            setTexturePaint(key, p);
        } else {
            throw new IllegalArgumentException("PreferenceManager: Asked to set unsupported paint of type " + p.getClass());
        }
    }

    public Paint getPaint(String key, Paint defaultValue) {
        // Texture keys win over a color. Both checks look only at this manager's own data, not at
        // INI defaults or backups.
        if (data.containsKey(key + ".texture.image")) { // paint
            return getTexturePaint(key, defaultValue);
        } else if (data.containsKey(key)) { // color
            return getColor(key, (Color) defaultValue);
        }
        return defaultValue;

    }

    /**
     * The image goes through setImageAsFile under key.texture.image, and the anchor goes through
     * setRectangle2D as four double keys under key.texture.anchorrect.
     */
    private void setTexturePaint(String key, Paint p) {
        if (p == null) {
            setImageAsFile(key + ".texture.image", null);
            setRectangle2D(key + ".texture.anchorrect", null);
        } else if (p instanceof IsTexturePaint) {
            IsTexturePaint t = (IsTexturePaint) p;
            setImageAsFile(key + ".texture.image", t.getImage());
            setRectangle2D(key + ".texture.anchorrect", t.getAnchorRect());
        } else {
            TexturePaint t = (TexturePaint) p;
            setImageAsFile(key + ".texture.image", t.getImage());
            setRectangle2D(key + ".texture.anchorrect", t.getAnchorRect());
        }
    }


    private Paint getTexturePaint(String key, Paint defaultValue) {
        // Both the image and the anchor rectangle must be present; otherwise defaultValue is
        // returned.
        BufferedImage texture = getImage(key + ".texture.image", null);
        Rectangle2D anchor = getRectangle2D(key + ".texture.anchorrect", (Rectangle2D) null);
        if (texture != null && anchor != null) {
            return new CachingTexturePaint(texture, anchor);
        }
        return defaultValue;
    }


    /**
     * Associates an image to a key while storing the image directly in the preferences
     */
    public void setImage(String key, BufferedImage image) {
        if (image == null) {
            setString(key, null);
            return;
        }
        try {
            // MiscAWT.cache writes the image bytes, which are base64-encoded and stored inline. On
            // error the stack trace is printed and the key keeps its old value.
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            MiscAWT.cache(image, out);
            out.close();

            byte[] o = out.toByteArray();
            String s = Encrypt.base64Encode(o);

            setString(key, s);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Associates an image to a key and optionally stores the image in its own file.  See
     * PreferenceStorageHandler#supportExternalResources.
     */
    public void setImageAsFile(String key, BufferedImage image) {
        // null removes the key and deletes the file named by the key that sits beside the
        // preferences file.
        if (image == null) {
            setString(key, null);
            if (handler == null) return;
            File pfile = handler.getFile();
            if (pfile != null) {
                File tfile = new File(pfile.getParentFile(), key);
                if (tfile.exists())
                    tfile.delete();
            }
            return;
        }
        try {
            // With no handler the method returns without storing anything.
            if (handler == null) return;
            File pfile = handler.getFile();
            // Falls back to inline base64 when the handler has no file or does not support
            // external resources.
            if (!handler.supportExternalResources() || pfile == null) {
                setImage(key, image);
                return;
            }

            // The file is named after the key, in the preferences file's folder; for /x/app.pref
            // and key "bg.texture.image" it is /x/bg.texture.image. Any earlier file of that name
            // is deleted first, and the absolute path is stored as the value.
            File tfile = new File(pfile.getParentFile(), key);
            if (tfile.exists())
                tfile.delete();

            MiscAWT.cache(image, tfile);

            setString(key, tfile.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public BufferedImage getImage(String key, BufferedImage defaultValue) {
        try {
            String s = getString(key, null);
            if (s == null) return defaultValue;
            // The value is first treated as a path, which covers what setImageAsFile stores. If no
            // readable file decodes, it is treated as inline base64. Any exception returns
            // defaultValue.
            File tfile = new File(s);
            if (tfile.exists() && tfile.canRead()) {
                BufferedImage b = MiscAWT.uncache(null, tfile, key);
                if (b != null) return b;
            }

            byte[] in = Encrypt.base64Decode(s);

            ByteArrayInputStream bis = new ByteArrayInputStream(in);
            BufferedImage b = MiscAWT.uncache(null, bis, null);
            bis.close();

            if (b != null) return b;
            return defaultValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Stored as two int keys, key.width and key.height; null removes both.
     */
    public void setDimension(String key, Dimension d) {
        if (d != null) {
            setInt(key + ".width", d.width);
            setInt(key + ".height", d.height);
        } else {
            setString(key + ".width", null);
            setString(key + ".height", null);
        }
    }

    /**
     * Stored as two int keys, key.x and key.y.
     */
    public void setPoint(String key, Point d) {
        setInt(key + ".x", d.x);
        setInt(key + ".y", d.y);
    }

    public void setFile(String key, java.io.File file) {
        setString(key, file != null ? file.getPath() : null);
    }

    public Rectangle getRectangle(String key, Rectangle defaultValue) {
        try {
            String s = getString(key, null);
            if (s == null)
                return defaultValue;

            // Expects the single string written by setRectangle, such as "10 20 300 200". Missing
            // tokens or non-integers are caught and return defaultValue.
            java.util.StringTokenizer st = new java.util.StringTokenizer(s);
            return new Rectangle(Integer.parseInt(st.nextToken()),
                    Integer.parseInt(st.nextToken()),
                    Integer.parseInt(st.nextToken()),
                    Integer.parseInt(st.nextToken()));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public void setRectangle(String key, Rectangle value) {
        if (value == null) setString(key, null);
        else
            setString(key, value.x + " " + value.y + " " + value.width + " " + value.height);
    }

    /**
     * Unlike setRectangle's single string, this writes four double sub-keys (.x, .y, .width,
     * .height).
     */
    public void setRectangle2D(String key, Rectangle2D value) {
        if (value == null) {
            setString(key, null);
        } else {
            setDouble(key + ".x", value.getX());
            setDouble(key + ".y", value.getY());
            setDouble(key + ".width", value.getWidth());
            setDouble(key + ".height", value.getHeight());
        }
    }

    public Rectangle2D getRectangle2D(String key, Rectangle2D defaultValue) {
        try {
            // All four sub-keys must exist according to containsKey, so INI defaults and backups
            // count.
            if (!containsKey(key + ".x")) return defaultValue;
            if (!containsKey(key + ".y")) return defaultValue;
            if (!containsKey(key + ".width")) return defaultValue;
            if (!containsKey(key + ".height")) return defaultValue;
            return new Rectangle2D.Double(getDouble(key + ".x", 0), getDouble(key + ".y", 0),
                    getDouble(key + ".width", 0), getDouble(key + ".height", 0));
        } catch (Exception e) {
            return defaultValue;
        }

    }

    public Dimension getDimension(String key, Dimension defaultValue) {
        try {
            // Both sub-keys must exist according to containsKey; errors are logged and return
            // defaultValue.
            if (!containsKey(key + ".width")) return defaultValue;
            if (!containsKey(key + ".height")) return defaultValue;
            return new Dimension(getInt(key + ".width", -1),
                    getInt(key + ".height", -1));
        } catch (Exception e) {
            ErrorManager.println(e);
            return defaultValue;
        }
    }

    public Point getPoint(String key, Point defaultValue) {
        try {
            // Checks only this manager's own data, unlike getDimension, so a point held only in a
            // backup or an INI default is not found.
            if (!data.containsKey(key + ".x")) return defaultValue;
            if (!data.containsKey(key + ".y")) return defaultValue;
            return new Point(getInt(key + ".x", -1),
                    getInt(key + ".y", -1));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Sets the preference, returning true if the proposed value differed from the actual value.
     */
    public boolean setString(String key, String value) {
        // The old value comes from getString, so building the event can itself pull in an INI
        // default or apply reset mode.
        PropertyChangeEvent evt = new PropertyChangeEvent(this, key, getString(key, null), value);
        if (value == null) {
            // see if we need to remove this value from the backups
            if (backups != null) {
                for (int i = 0; i < backups.size(); i++) {
                    PreferenceManager p = backups.get(i);
                    if (p == this) continue;
                    if (p != null) {
                        if (!p.data.containsKey(key)) continue;
                        p.remove(key);
                    }
                }
            }
            Object old = data.remove(key);
            if (old == null) {
                return false;
            } else {
                firePropertyChangeListener(evt);
                return true;
            }
        }
        Object old = data.setProperty(key, value);
        boolean returnValue;
        // A change means no previous value or a different one; setting "a" to "1" when it is
        // already "1" returns false and fires nothing.
        if (old == null)
            returnValue = true;
        else
            returnValue = !old.equals(value);

        if (key.startsWith("System.") && value != null) {
            String systemKey = key.substring("System.".length());
            System.getProperties().put(systemKey, value);
        }
        if (returnValue) firePropertyChangeListener(evt);
        return returnValue;
    }

    public void setEncryptedString(String key, String value) {
        // null and "" are stored as given, so null removes the key; other text is encoded with
        // Encrypt.encodeString. If encoding throws IOException, the plain value is stored.
        String enc = value;
        try {
            if (enc != null && !enc.equals(""))
                enc = Encrypt.encodeString(value);
        } catch (IOException ex) {
        }
        setString(key, enc);
    }

    public String getEncryptedString(String key, String defaultValue) {
        String s = getString(key, defaultValue);
        // A stored value equal to defaultValue is returned without decoding; a decoding failure
        // also returns defaultValue.
        if ((s == null) || (s.equals(defaultValue))) {
            return defaultValue;
        }
        try {
            return Encrypt.decodeString(s);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public Properties load() {
        // Any Throwable from the handler is printed and yields an empty table, so construction
        // always ends with a usable data object.
        if (handler == null) {
            System.err.println("No handler was associated with this PreferenceManager.");
            return new Properties();
        }
        Properties data;
        try {
            data = handler.load();
        } catch (Throwable t) {
            t.printStackTrace();
            data = new Properties();
        }
        return data;
    }

    /**
     * Run in order at the start of every save, even when there is no handler or it cannot write,
     * so hooks can put values into data before it is written.
     */
    Vector<Runnable> saveRunnables = new Vector<Runnable>();

    public void addSaveHook(Runnable r) {
        saveRunnables.add(r);
    }

    /**
     * Returns true only when the handler wrote the table; write failures are logged and return
     * false.
     */
    public boolean save() {
        if (saveRunnables.size() > 0) {
            for (int i = 0; i < saveRunnables.size(); i++) {
                Runnable r = saveRunnables.get(i);
                r.run();
            }
        }
        if (handler == null) return false;
        if (handler.canWrite()) {
            try {
                handler.save(data);
                return true;
            } catch (Throwable t) {
                ErrorManager.println(t);
                return false;
            }
        } else {
            if (handler.isHidden())
                System.err.println("A hidden preference handler could not write any data.");
            else
                System.err.println("The following preference handler could not write any data, so your preferences cannot be saved:\n" + handler);
            return false;
        }
    }

    /**
     * Wraps another manager and keeps its own data empty. Writes go to both the plain key and a
     * "protected."-prefixed copy, for example "pw" and "protected.pw" in roaming. Reads try the
     * plain key first and then the copy, while containsKey, remove and the family methods act only
     * on the copy. Because clear() keeps the "protected" family, the copy survives a clear of the
     * delegate and getString can still recover it. Typed accessors inherited from
     * PreferenceManager call the overridden getString and setString, so they reach the delegate
     * too.
     */
    static class ProtectedPreferenceManager extends PreferenceManager {
        PreferenceManager delegateManager;

        public ProtectedPreferenceManager(PreferenceManager delegateManager) {
            // During super(...) the overridden load runs before delegateManager is assigned, so it
            // falls through to super.load(). That finds no handler, prints a notice and returns an
            // empty table.
            super((PreferenceStorageHandler) null);
            this.delegateManager = delegateManager;
        }

        public boolean setString(String key, String value) {
            delegateManager.setString(key, value);
            // A key already starting with "protected", even without a dot such as "protectedX", is
            // not prefixed again. The return value reflects only the protected copy.
            if (!key.startsWith("protected")) key = "protected." + key;
            return delegateManager.setString(key, value);
        }

        public String getString(String key, String defaultValue) {
            String ret = delegateManager.getString(key, defaultValue);
            // A plain value equal to defaultValue counts as unset, so the protected copy is tried
            // next.
            if (ret != null && !ret.equals((defaultValue))) {
                return ret;
            }

            if (!key.startsWith("protected")) key = "protected." + key;
            return delegateManager.getString(key, defaultValue);
        }

        public boolean canWrite() {
            return delegateManager.canWrite();
        }

        public void clear() {
            delegateManager.clear();
        }

        public void clear(boolean clearBackupsToo, String[] omittedFamilies) {
            delegateManager.clear(clearBackupsToo, omittedFamilies);
        }

        public boolean containsKey(String s, boolean consultBackups) {
            if (!s.startsWith("protected")) s = "protected." + s;
            return delegateManager.containsKey(s, consultBackups);
        }

        public boolean containsKey(String s) {
            if (!s.startsWith("protected")) s = "protected." + s;
            return delegateManager.containsKey(s);
        }

        public void deleteFamily(String family) {
            if (!family.startsWith("protected")) family = "protected." + family;
            delegateManager.deleteFamily(family);
        }

        public Properties getData() {
            return delegateManager.getData();
        }

        public Properties load() {
            if (delegateManager != null) {
                return delegateManager.load();
            } else {
                return super.load();
            }
        }

        public void remove(String key) {
            if (!key.startsWith("protected")) key = "protected." + key;
            delegateManager.remove(key);
        }

        public void renameFamily(String oldPrefix, String newPrefix) {
            if (!oldPrefix.startsWith("protected")) oldPrefix = "protected." + oldPrefix;
            if (!newPrefix.startsWith("protected")) newPrefix = "protected." + newPrefix;
            delegateManager.renameFamily(oldPrefix, newPrefix);
        }


        public boolean save() {
            return delegateManager.save();
        }


        public void saveToBackups() {
            delegateManager.saveToBackups();
        }
    }

    ;

    public static JComboBox getJVMComboBox() {
        try {
            final JComboBox combo = new JComboBox();

            // Returns null unless getJVMBlocks found a JVMVersion entry, so callers must handle a
            // missing box.
            String current = getJVMVersion();
            if (current == null)
                return null;

            combo.addItem("1.3*");
            combo.addItem("1.4*");
            // Preselects by prefix of the current value; any other value leaves the first item
            // selected.
            if (current.startsWith("1.3"))
                combo.setSelectedIndex(0);
            if (current.startsWith("1.4"))
                combo.setSelectedIndex(1);

            // The listener is added after the initial selection, so setting up the box does not
            // rewrite the file. Later selections write the item text, such as "1.4*", back into
            // the plist.
            combo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    try {
                        setJVMVersion(combo.getSelectedItem().toString());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            return combo;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    public static String getJVMVersion() throws Exception {
        String[] info = getJVMBlocks();
        if (info == null) return null;
        // The middle block is the text of the string element that follows JVMVersion.
        return info[1];
    }

    public static boolean setJVMVersion(String newText) throws Exception {
        String[] info = getJVMBlocks();
        if (info == null) return false;
        info[1] = newText;
        // Rebuilds the file from the three blocks with the new middle. It writes to plist as
        // recorded by the getJVMBlocks call just above.
        MiscIO.writeFile(plist, info[0] + info[1] + info[2]);
        return true;
    }

    private static String[] getJVMBlocks() throws Exception {
        // Returns null unless OSTricks.usingMac is set.
        if (!OSTricks.usingMac) return null;

        String path = SystemConfiguration.getJavaClassPath();
        File file = new File(path);
        // Goes up three levels from the class path; for /A/Contents/Resources/Java/app.jar that
        // gives /A/Contents, and Info.plist is looked for there.
        file = file.getParentFile();
        file = file.getParentFile();
        file = file.getParentFile();

        file = new File(file, "Info.plist");
        if (!file.exists())
            return null;
        // Recorded as a side effect; setJVMVersion writes back to this file.
        plist = file;
        String data = MiscIO.readFile(file).toString();
        // Splits the text around the first "</string>" after JVMVersion. For
        // "...<key>JVMVersion</key><string>1.4*</string>...", block 0 ends with "<string>", block
        // 1 is "1.4*", and block 2 starts at "</string>". Joining them again reproduces the file
        // exactly.
        if (data.indexOf("JVMVersion") != -1) {
            String lowerHalf = data.substring(0, data.indexOf("JVMVersion"));
            data = data.substring(lowerHalf.length());

            String upperHalf = data.substring(data.indexOf("</string>"));
            data = data.substring(0, data.length() - upperHalf.length());
            String snippet = data.substring(0, data.lastIndexOf(">") + 1);
            lowerHalf += snippet;
            data = data.substring(snippet.length());
            String[] blocks = new String[3];
            blocks[0] = lowerHalf;
            blocks[1] = data;
            blocks[2] = upperHalf;
            return blocks;
        } else
            return null;
    }

    private static File plist;

    /**
     * Duplicates are refused by addPropertyChangeListener; entries are notified in insertion
     * order.
     */
    Vector<PropertyChangeListener> listeners = new Vector<PropertyChangeListener>();

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        listeners.remove(listener);
    }


    /**
     * Runs synchronously on the thread that called setString. An exception from one listener
     * propagates to that caller and skips the listeners after it.
     */
    public void firePropertyChangeListener(PropertyChangeEvent evt) {
        for (int i = 0; i < listeners.size(); i++) {
            PropertyChangeListener pcl = listeners.get(i);
            pcl.propertyChange(evt);
        }
    }
}
