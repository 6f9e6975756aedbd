/*
 * Decides whether an application runs registered, as a trial, or locked down, and keeps the
 * deciding facts in several preference stores and, on Windows, in the registry. Construction runs
 * a one-time setup. It finds the earliest known trial start from install records and three
 * preference stores, writes that date back to every store, derives the days left from a default or
 * resource-overridden length, and then looks up a valid registration code. Codes are searched in a
 * fixed order through the registry and the stores, then among codes saved for other products, and
 * a code found is copied to the other stores. Codes whose fourth character is M or later are also
 * checked against a remote server, both at registration time and once per instance when
 * isRegistered is asked. getText, isLockedDown and getDaysLeftInTrialPeriod read the state set up
 * during construction.
 */
package com.t4l.registrar;

import com.t4l.OSTricks;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscFile;
import com.t4l.io.MiscIO;
import com.t4l.net.AuthenticatingURL;
import com.t4l.net.AuthenticatingURLConnection;
import com.t4l.net.HttpClientFactory;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.StartupDialogManager;
import com.t4l.util.Strings;
import com.t4l.util.win32.registry.Registry;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public abstract class TrialPeriodRegistrar extends Registrar {

    /** true iff a valid registration code has been registered */
    private boolean registered = false;

    /**
     * Starts true, so the trial counts as expired until initialize computes the real value from
     * the earliest start date.
     */
    private boolean isTrialPeriodExpired = true;

    /** true iff initialize() has already set up the registrar */
    private boolean isInitialized = false;

    /** the number of days in this trial period */
    private long daysInTrialPeriod;

    /**
     * Set on Windows when the registry holds an entry for the application, and on macOS when
     * InstallDate.pref yields a positive day, month and year; only the Windows checks in
     * isRegistered, showDialog and isLockedDown read it.
     */
    private boolean installedCorrectly = false;

    /** the registration code, if any */
    private String regCode = null;

    /**
     * initialize runs inside the constructor, so the subclass's getApplicationName and
     * getApplicationVersion are called before the subclass's own fields are initialized; those
     * overrides must not depend on instance state.
     */
    protected TrialPeriodRegistrar() {
        initialize();
    }

    /** checks to see if the application was correctly installed (required on Windows) */
    public boolean isInstalledCorrectly() {
        return installedCorrectly;
    }

    /**
     * Raised by one in initialize when the Debugger reports debugging; every diagnostic print in
     * this class runs only while it is above zero.
     */
    int debugLevel = 0;

    /** does the basic setup for the registrar functionality **/
    private void initialize() {
        if ( Debugger.isDebugging() )
            debugLevel++;
        // The guard makes the lookups and the writes to the preference stores happen at most once
        // per instance.
        if ( !isInitialized ) {
            String appName = getApplicationName();

            // Every candidate start date defaults to today, so a missing source can never pull the
            // start earlier; only stored dates in the past matter.
            Date today = new Date();
            Date date1 = today;
            Date date2 = today;
            Date date3 = today;
            Date installedDate = today;

            if ( OSTricks.usingWindows ) {
                installedCorrectly = Registry.appExists(appName);
                // The install date is stored as month.day.year without padding, matching the
                // pattern parsed below; a missing value or a parse failure keeps today.
                String regdat = Registry.getAppValue(appName, getApplicationVersion(), Registry.VALUE_INSTALL_DATE);
                if ( regdat != null ) {
                    try {
                        Date d = new SimpleDateFormat("M.d.yyyy").parse(regdat);
                        if ( d != null ) {
                            installedDate = d;
                        }
                    } catch (ParseException e) {
                        if ( debugLevel > 0 )
                            System.out.println("Registrar: Windows Registry failed to parse the install date of \"" + regdat + "\"");
                    }
                } else {
                    if ( debugLevel > 0 )
                        System.out.println("Registrar: Windows Registry had no install date.");
                }
            } else if ( OSTricks.usingMac ) {
                // On macOS the install date comes from a preference file instead of the registry;
                // a missing file leaves the install date at today.
                File file = MiscFile.findFile("InstallDate.pref", null);
                if ( debugLevel > 0 ) {
                    if ( file == null ) {
                        System.out.println("Registrar: no file \"InstallDate.pref\" was found.");
                    } else {
                        System.out.println("Registrar: reading file (" + file.getAbsolutePath() + ") exists = " + file.exists() + " canRead = " + file.canRead());
                    }
                }

                try {
                    if ( file != null && file.exists() ) {
                        String s = MiscIO.readFile(file).toString();
                        if ( debugLevel > 0 ) {
                            System.out.println("Registrar: parsing \"" + s + "\"");
                        }

                        // Splitting on dots, spaces and tabs accepts the same month.day.year
                        // layout as the registry; fewer than three tokens makes nextToken throw,
                        // and the outer catch turns that into today.
                        StringTokenizer t = new StringTokenizer(s, ". \t");

                        String monthString = t.nextToken().trim();
                        String dayString = t.nextToken().trim();
                        String yearString = t.nextToken().trim();

                        int day = -1;
                        int month = -1;
                        int year = -1;

                        // A bad number leaves that part at -1, which fails the positive check
                        // below and falls back to today.
                        try {
                            day = Integer.parseInt(dayString);
                            month = Integer.parseInt(monthString);
                            year = Integer.parseInt(yearString);
                        } catch (NumberFormatException e) {
                            ErrorManager.println(e);
                        }

                        if ( month == 13 )                  //* a month of 13 is treated as invalid
                            month = -1;

                        if ( day > 0 && month > 0 && year > 0 ) {
                            // GregorianCalendar months are zero-based, hence month - 1; a day
                            // beyond the month's length rolls into the next month under the
                            // calendar's default lenient mode.
                            GregorianCalendar calendar = new GregorianCalendar(year, month - 1, day);

                            installedDate = calendar.getTime();
                            installedCorrectly = true;
                        } else {
                            installedDate = today;
                        }
                    } else {
                        installedDate = today;
                    }
                } catch (Exception e) {
                    if ( debugLevel > 0 ) ErrorManager.println(e);
                    installedDate = today;
                }
            }

            if ( debugLevel > 0 )
                System.out.println("Registrar: installed correcty = " + installedCorrectly + ", date = " + installedDate);

            // Set when any of the three stores is absent; it only triggers a warning and does not
            // change how the dates are combined.
            boolean suspicious = false;
            // The key joins name and version without a dot; for example, "MyApp" at version 3
            // gives "MyApp3.trial.started". A new version therefore starts from a fresh key.
            String prefKey = appName + getApplicationVersion() + ".trial.started";

            //* read the trial start date stored in each preference location...
            if ( PreferenceManager.protectedManager != null ) {
                date1 = PreferenceManager.protectedManager.getDate(prefKey, today);

                if ( debugLevel > 0 )
                    System.out.println("Registrar: roaming preferences mentioned this date: " + date1);
            } else {
                suspicious = true;
            }

            if ( PreferenceManager.nonroaming != null ) {
                date2 = PreferenceManager.nonroaming.getDate(prefKey, today);

                if ( debugLevel > 0 )
                    System.out.println("Registrar: nonroaming preferences mentioned this date: " + date2);
            } else {
                suspicious = true;
            }

            if ( PreferenceManager.hidden != null ) {
                date3 = PreferenceManager.hidden.getDate(prefKey, today);

                if ( debugLevel > 0 )
                    System.out.println("Registrar: hidden preferences mentioned this date: " + date3);
            } else {
                suspicious = true;
            }

            if ( suspicious ) {
                System.err.println("TrialPeriodRegistrar: Warning: part of the information used to collect and store trial period information is missing.");
            }

            // Starting from today means a stored date in the future is ignored; for example,
            // stores holding 10 and 25 days ago with an install date of today give 25 days ago.
            Date earliest = today;
            if ( date1.compareTo(earliest) < 0 )
                earliest = date1;
            if ( date2.compareTo(earliest) < 0 )
                earliest = date2;
            if ( date3.compareTo(earliest) < 0 )
                earliest = date3;
            if ( installedDate.compareTo(earliest) < 0 )
                earliest = installedDate;

            //* now take the earliest of these and write them out again.
            if ( PreferenceManager.protectedManager != null ) {
                // Writing the same earliest date back to every available store means clearing one
                // store does not restart the trial while another store or the install record still
                // holds the older date.
                PreferenceManager.protectedManager.setDate(prefKey, earliest);
                PreferenceManager.protectedManager.save();
            }

            if ( PreferenceManager.nonroaming != null ) {
                PreferenceManager.nonroaming.setDate(prefKey, earliest);
                PreferenceManager.nonroaming.save();
            }

            if ( PreferenceManager.hidden != null ) {
                PreferenceManager.hidden.setDate(prefKey, earliest);
                PreferenceManager.hidden.save();
            }

            if ( debugLevel > 0 )
                System.out.println("Registrar: final installed date = " + earliest);

            // Defaults to 30 days unless trial.txt overrides it; the cap below limits the result
            // to 120.
            long totalDaysInTrialPeriod = 30;
            //* trial.txt, next to this class, may override the trial period
            //  length: each line holds either a number of days, or an
            //  application name (spaces removed) followed by a number of days.
            URL url = TrialPeriodRegistrar.class.getResource("trial.txt");
            // A missing resource leaves the default untouched.
            if ( url != null ) {
                InputStream in = null;
                try {
                    in = url.openStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(in));
                    String s = br.readLine();
                    String condensed;
                    {
                        int i;
                        // Removes every space from the name, so "My App" becomes "MyApp", to match
                        // the first token of a line in trial.txt.
                        condensed = getApplicationName();
                        while ( condensed.indexOf(' ') != -1 ) {
                            i = condensed.indexOf(' ');
                            condensed = condensed.substring(0, i) + condensed.substring(i + 1);
                        }
                    }

                    // With the name "MyApp", a line "MyApp 45" sets 45, a line "60" sets 60, and a
                    // line "OtherApp 90" fails to parse "OtherApp" and is skipped. Each accepted
                    // line overwrites the previous value, so the last one wins.
                    while ( s != null ) {
                        StringTokenizer st = new StringTokenizer(s);
                        // A blank line, or a name with no number after it, has no token to read,
                        // so nextToken throws. That exception is not a NumberFormatException: it
                        // ends parsing in the outer catch and keeps any value read before it.
                        s = st.nextToken();
                        try {
                            if ( s.equalsIgnoreCase(condensed) ) {
                                s = st.nextToken();
                                totalDaysInTrialPeriod = Integer.parseInt(s);
                            } else {
                                totalDaysInTrialPeriod = Integer.parseInt(s);
                            }
                        } catch (NumberFormatException e) {
                            //* silently ignore this: the failure just means
                            //  that the line names another application, not a
                            //  number of trial period days.
                        }

                        s = br.readLine();
                    }
                } catch (Exception e) {
                    System.err.println("An error occurred while parsing the modified trial period length.  The default trial period length will be used insteand.");
                    ErrorManager.println(e);
                }

                // Closing sits outside the try, so it runs after both normal reading and a caught
                // failure.
                if ( in != null ) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }

            if ( debugLevel > 0 )
                System.out.println("Registrar: total days in trial period = " + totalDaysInTrialPeriod);
            // For example, a request of 200 days becomes 120 after this warning.
            if ( totalDaysInTrialPeriod > 120 ) {
                System.err.println("TrialPeriodRegistrar: Warning: the request number of days in this trial period was " + totalDaysInTrialPeriod + "."
                        + "  The maximum number of days in a trial period is 120.");
                totalDaysInTrialPeriod = 120;
            }

            // Computed as a long because the day count is a long; 120 days is 10,368,000,000 ms,
            // which is beyond the int range.
            long ms = totalDaysInTrialPeriod * 24 * 60 * 60 * 1000;

            // Counts whole days since the start, truncated: 29 days and 20 hours counts as 29,
            // leaving 1 of a 30-day trial. After 31 days the result is -1, which
            // getDaysLeftInTrialPeriod clamps to 0.
            long daysPassed = (int) ((today.getTime() - earliest.getTime()) / (1000 * 60 * 60 * 24));
            daysInTrialPeriod = totalDaysInTrialPeriod - daysPassed;

            // Expired only once strictly more than the full length has passed. For a 30-day trial
            // at exactly 30 days, the trial is still open while the day count already shows 0.
            isTrialPeriodExpired = earliest.getTime() + ms < today.getTime();
            if ( debugLevel > 0 )
                System.out.println("Registrar: is trial period expired = " + isTrialPeriodExpired);

            // Registration is looked up only after the trial state is set, and a true result makes
            // isLockedDown ignore the trial.
            registered = checkRegistration(appName);

            // ensure we only do all this the first time we're created.
            isInitialized = true;
        }
    }
    /**
     * Searches for a valid code in this order: the Windows registry; the nonroaming store under
     * this version's key; then any nonroaming key in the application's family containing
     * registrationKey; then the protected store the same two ways. A code found goes into regCode
     * and is copied into the protected store, the nonroaming store and, on Windows, the registry.
     * Without one, codes saved for other products are tried through checkBundleRegistration.
     */
    protected boolean checkRegistration(String appName) {
        boolean registered = false;
        // For example, "MyApp" at version 3 gives "MyApp.3.registrationKey".
        String key = appName + getRegistrationKey();
        String s = null;    // the user's reg code if they have one registered already
        //* on Windows, look in the registry
        if ( OSTricks.usingWindows ) {
            s = Registry.getAppValue(getApplicationName(), getApplicationVersion(), Registry.VALUE_REGCODE);
            if ( debugLevel > 0 )
                System.out.println("Registrar: Windows Registry reg code = \"" + s + "\"");
            if ( isValid(getApplicationName(), getApplicationVersion(), s) ) {
                registered = true;
            } else {
                // Cleared so an invalid registry value is never copied to the other stores below.
                s = null;
            }
        }

        //* then try the nonroaming preferences
        if ( !registered && PreferenceManager.nonroaming != null ) {
            s = PreferenceManager.nonroaming.getString(key, "");
            if ( debugLevel > 0 )
                System.out.println("Registrar: nonroaming reg code = \"" + s + "\"");
            if ( isValid(getApplicationName(), getApplicationVersion(), s) ) {
                registered = true;
            } else {
                // The family scan accepts any key containing registrationKey, so a code stored
                // under another version's key is also found if it validates for the current
                // version; when several validate, the last one enumerated is kept.
                Properties p = PreferenceManager.nonroaming.getFamily(appName);
                Enumeration e = p.keys();
                while (e.hasMoreElements()) {
                    Object k = e.nextElement();
                    if ( k instanceof String ) {
                        if ( ((String) k).indexOf("registrationKey") != -1 ) {
                            String preference = PreferenceManager.nonroaming.getString((String) k, "");
                            if ( isValid(getApplicationName(), getApplicationVersion(), preference) ) {
                                registered = true;
                                s = preference;
                            }
                        }
                    }
                }
                // Reset so a rejected value reaches neither regCode nor the write-back.
                if ( !registered )
                    s = null;
            }
        }

        if ( !registered && PreferenceManager.protectedManager != null ) {
            //* then try the protected preferences
            s = PreferenceManager.protectedManager.getString(key, "");
            if ( debugLevel > 0 )
                System.out.println("Registrar: roaming reg code = \"" + s + "\"");
            if ( isValid(getApplicationName(), getApplicationVersion(), s) ) {
                registered = true;
            } else {
                Properties p = PreferenceManager.protectedManager.getFamily(appName);
                Enumeration e = p.keys();
                while (e.hasMoreElements()) {
                    Object k = e.nextElement();
                    if ( k instanceof String ) {
                        if ( ((String) k).indexOf("registrationKey") != -1 ) {
                            String preference = PreferenceManager.protectedManager.getString((String) k, "");
                            if ( isValid(getApplicationName(), getApplicationVersion(), preference) ) {
                                registered = true;
                                s = preference;
                            }
                        }
                    }
                }
                if ( !registered )
                    s = null;
            }
        }

        // Stays null when nothing was found here; checkBundleRegistration may set it afterwards.
        regCode = s;
        //* if registered, write it in the other places besides where it's already written...
        if ( s != null ) {
            if ( PreferenceManager.protectedManager != null ) {
                PreferenceManager.protectedManager.setString(key, s);
                boolean b = PreferenceManager.protectedManager.save();
                if ( debugLevel > 0 )
                    System.out.println("Registrar: saved reg code into roaming prefs (" + b + ")");
            }

            if ( PreferenceManager.nonroaming != null ) {
                PreferenceManager.nonroaming.setString(key, s);
                boolean b = PreferenceManager.nonroaming.save();
                if ( debugLevel > 0 )
                    System.out.println("Registrar: saved reg code into nonroaming prefs (" + b + ")");
            }

            if ( OSTricks.usingWindows && s != null ) {
                try {
                    Registry.putAppValue(getApplicationName(), getApplicationVersion(), Registry.VALUE_REGCODE, s);
                    if ( debugLevel > 0 )
                        System.out.println("Registrar: saved reg code into Windows registry");
                } catch (Exception e) {
                }
            }
        }

        if ( registered ) {
            if ( debugLevel > 0 )
                System.out.println("Registrar: registration appears valid/successful");
            return registered;
        } else {
            // Falls back to codes stored for other products, and its result becomes this method's
            // return value.
            return checkBundleRegistration(appName);
        }
    }

    /** returns true iff the reg code string is a valid code for the given product name and version */
    protected static boolean isValid(String name, int version, String code) {
        // A null code is rejected before reaching Code.checkCode; any non-null error text from
        // checkCode means the code is invalid.
        if ( code == null )
            return false;
        String error = Code.checkCode(name, version, code);
        boolean r = error == null;
        return r;
    }

    /**
     * Part of both the trial start key and the registration key, so trial dates and codes are kept
     * separately per version.
     */
    public abstract int getApplicationVersion();

    /** returns the message describing the current trial or registration state */
    @Override
    public String getText() {
        String appName = getApplicationName();
        int remainingDays = getDaysLeftInTrialPeriod();

        String text;
        // Covers four cases from the locked-down and canRegister results: locked with nowhere to
        // store a code, locked, usable but unable to store a code, and usable. The locked messages
        // switch to the expired-license text when the server reported an expired license.
        if ( isLockedDown() && !canRegister() ) {
            if ( isExpiredLicense() ) {
                text = Strings.getDefaultStrings().get("TrialPeriodRegistrar.ExpiredLicenseMessage1");
            } else {
                text = Strings.Get("TrialPeriodRegistrar.ExpiredMessage1");
            }
            text += "\n\n";
            text += Strings.Get("TrialPeriodRegistrar.ExpiredMessage2Locked") + " " + appName + ".";
        } else if ( isLockedDown() ) {
            if ( isExpiredLicense() ) {
                text = Strings.getDefaultStrings().get("TrialPeriodRegistrar.ExpiredLicenseMessage1");
            } else {
                text = Strings.Get("TrialPeriodRegistrar.ExpiredMessage1");
            }
            text += "\n\n";
            text += Strings.Get("TrialPeriodRegistrar.ExpiredMessage2") + " " + appName + ".";
        } else if ( !canRegister() ) {
            // remainingDays is clamped at zero, so a finished trial uses the plural form with 0.
            if ( remainingDays == 1 ) {
                text = Strings.Get("TrialPeriodRegistrar.RemainingMessage1") + " " + appName + " " + Strings.Get("TrialPeriodRegistrar.RemainingMessage2") + " " + remainingDays + " " + Strings.Get("TrialPeriodRegistrar.RemainingMessage3Singular");
            } else {
                text = Strings.Get("TrialPeriodRegistrar.RemainingMessage1") + " " + appName + " " + Strings.Get("TrialPeriodRegistrar.RemainingMessage2") + " " + remainingDays + " " + Strings.Get("TrialPeriodRegistrar.RemainingMessage3Plural");
            }
            text += "\n\n";
            text += Strings.Get("TrialPeriodRegistrar.ClickToEvaluate1") + " " + appName + ".";
            text += "\n\n";
            text += Strings.Get("TrialPeriodRegistrar.ClickToEvaluate2Locked") + " " + appName + ".";
        } else {
            if ( remainingDays == 1 ) {
                text = Strings.Get("TrialPeriodRegistrar.RemainingMessage1") + " " + appName + " " + Strings.Get("TrialPeriodRegistrar.RemainingMessage2") + " " + remainingDays + " " + Strings.Get("TrialPeriodRegistrar.RemainingMessage3Singular");
            } else {
                text = Strings.Get("TrialPeriodRegistrar.RemainingMessage1") + " " + appName + " " + Strings.Get("TrialPeriodRegistrar.RemainingMessage2") + " " + remainingDays + " " + Strings.Get("TrialPeriodRegistrar.RemainingMessage3Plural");
            }
            text += "\n\n";
            text += Strings.Get("TrialPeriodRegistrar.ClickToEvaluate1") + " " + appName + ".";
            text += "\n\n";
            text += Strings.Get("TrialPeriodRegistrar.ClickToEvaluate2") + " " + appName + ".";
        }

        return text;
    }

    /** returns the number of days left in the trial period */
    public int getDaysLeftInTrialPeriod() {
        // daysInTrialPeriod goes negative after the trial ends and is clamped to 0 here;
        // registration does not affect it.
        return (int) Math.max(0, daysInTrialPeriod);
    }

    /** checks the given serial number, stores it if commit is set and the registration state changes,
        and returns an error message, or null if it was valid */
    @Override
    public String register(String serialNumber, String name, boolean commit) {
        // Normalizing first lets lowercase or undashed input validate; for example, an 18-letter
        // lowercase entry becomes three uppercase dashed groups.
        serialNumber = normalize(serialNumber);
        String error = Code.checkCode(getApplicationName(), getApplicationVersion(), serialNumber);
        boolean success = error == null;

        //* codes of the expiring types are checked against the server
        if ( success ) {
            // The fourth character selects the code type, and 'M' or later is an expiring type.
            // For example, "ABCMEF-..." goes to the server while "ABCLEF-..." does not.
            String f = serialNumber.substring(3, 4).toUpperCase();
            if ( f.charAt(0) >= 'M' ) {

                try {
                    int daysLeft = checkExpiringServer(serialNumber);
                    // Zero or negative days left rejects the code with the expired-license text.
                    if ( daysLeft <= 0 ) {
                        success = false;
                        error = Strings.getDefaultStrings().get("TrialPeriodRegistrar.ExpiredLicenseMessage1");
                    }
                } catch (Throwable t) {
                    // A connection failure sets an error message but leaves success true, so with
                    // commit the code is still stored while the caller receives the message.
                    error = Strings.getDefaultStrings().get("TrialPeriodRegistrar.ExpiringLicenseCannotConnect");
                }
            }
        }
        // Writes only when commit is set and the check result differs from the current state, so
        // re-entering a valid code on a registered instance writes nothing. A rejected code on a
        // registered instance is written over the stored one and clears registered.
        if ( success != registered && commit ) {
            String key = getApplicationName() + getRegistrationKey();
            // These two keys carry no version, so each registration overwrites the entries written
            // for an earlier version.
            String keyVersion = getApplicationName() + ".registrationVersion";
            String keyDate = getApplicationName() + ".registrationDate";

            if ( PreferenceManager.protectedManager != null ) {
                PreferenceManager.protectedManager.setString(key, serialNumber);
                PreferenceManager.protectedManager.setInt(keyVersion, getApplicationVersion());
                PreferenceManager.protectedManager.setDate(keyDate, new Date());

                PreferenceManager.protectedManager.save();
            }

            if ( PreferenceManager.nonroaming != null ) {
                PreferenceManager.nonroaming.setString(key, serialNumber);
                PreferenceManager.nonroaming.setInt(keyVersion, getApplicationVersion());
                PreferenceManager.nonroaming.setDate(keyDate, new Date());

                PreferenceManager.nonroaming.save();
            }

            // Registry write failures are ignored; the preference stores above are already written
            // by then.
            if ( OSTricks.usingWindows ) {
                try {
                    Registry.putAppValue(getApplicationName(), getApplicationVersion(), Registry.VALUE_REGCODE, serialNumber);
                    Registry.putAppValue(getApplicationName(), getApplicationVersion(), Registry.VALUE_VERSION, "" + getApplicationVersion());
                } catch (Exception e) {
                }
            }

            // Updated only on the commit path; with commit false this method checks a code without
            // changing any state.
            registered = success;
        }

        return error;
    }

    /** returns the registration code if present, or the localized evaluation version text if not registered */
    public String getCode() {
        return getCode(true);
    }
    /**
     * Delegates with this instance's name and version; passing false yields null instead of the
     * evaluation text when no valid code exists.
     */
    public String getCode(boolean localized) {
        return getCode(getApplicationName(), getApplicationVersion(), localized);
    }

    /** returns the registration code for the given product name and version if present/registered,
        otherwise null or, if localized, the evaluation version text */
    public static String getCode(String applicationName, int version, boolean localized) {
        // Looks in the protected store first, then the nonroaming store, then the registry, moving
        // on only while the code so far is null or empty.
        String key = applicationName + getRegistrationKey(version);
        String code = null;

        if ( PreferenceManager.protectedManager != null ) {
            code = PreferenceManager.protectedManager.getString(key, null);
        }

        if ( StringUtils.isEmpty(code) && PreferenceManager.nonroaming != null ) {
            code = PreferenceManager.nonroaming.getString(key, null);
        }

        if ( StringUtils.isEmpty(code) ) {
            code = Registry.getAppValue(applicationName, version, Registry.VALUE_REGCODE);
        }

        // An empty registry value is treated as absent.
        if ( code != null && code.length() == 0 )
            code = null;

        // A stored code that no longer validates for this name and version is reported as absent.
        if ( code != null && !isValid(applicationName, version, code) )
            code = null;

        if ( localized && code == null ) {
            return Strings.Get("TrialPeriodRegistrar.EvaluationVersionCode");
        }

        return code;
    }

    private String getRegistrationKey() {
        return getRegistrationKey(getApplicationVersion());
    }

    /**
     * Version 3 gives ".3.registrationKey".
     */
    private static String getRegistrationKey(int version) {
        return "." + version + ".registrationKey";
    }

    @Override
    public boolean isRegistered() {
        // On Windows an incorrect install always reports unregistered without contacting the
        // server. Otherwise checkForExpiring may query the server once per instance, and it can
        // turn registered false for an expired code.
        if ( !isInstalledCorrectly() && OSTricks.usingWindows ) {
            return false;
        }
        registered = checkForExpiring();
        return registered;
    }

    /** returns true iff there is some place we could write the preference to */
    @Override
    public boolean canRegister() {
        // The nonroaming store is tried first, then the protected one; the hidden store is never
        // considered writable for this purpose.
        if ( PreferenceManager.nonroaming != null && PreferenceManager.nonroaming.canWrite() ) {
            return true;
        } else if ( PreferenceManager.protectedManager != null && PreferenceManager.protectedManager.canWrite() ) {
            return true;
        } else {
            return false;
        }
    }

    /** shows an error if the application is not installed correctly on Windows,
        otherwise the registration dialog. */
    @Override
    public void showDialog() {
        // On Windows an incorrect install replaces the registration dialog with an error naming
        // the application.
        if ( !isInstalledCorrectly() && OSTricks.usingWindows ) {
            String appName = getApplicationName();
            MessageDialog.showErrorDialog((Frame) null, appName + " " + Strings.Get("TrialPeriodRegistrar.InstalledIncorrectlyMessage") + " " + appName + ".");
        } else {
            super.showDialog();
        }
    }

    /** returns true iff the application is no longer usable.
        this may happen if the application is not properly installed
        (windows) or if the user's trial period has expired. */
    @Override
    public boolean isLockedDown() {
        // The install check comes first, so on Windows an incorrect install locks the application
        // even when it is registered.
        if ( !isInstalledCorrectly() && OSTricks.usingWindows ) {
            return true;
        }
        if ( registered ) {
            return false;
        }
        return isTrialPeriodExpired;
    }

    /**
     * Tries codes stored under this version's registration suffix for any product: first the
     * nonroaming store, then the hidden store, then on Windows the registry value of every subkey
     * under the product path. Each code goes through register with commit false, which checks it
     * against this application's name and may query the server for expiring types. The loops do
     * not stop at a match, so the last valid code wins.
     */
    protected boolean checkBundleRegistration(String appName) {
        boolean registered = false;
        String key = appName + getRegistrationKey();
        String s = null;    // the user's reg code if they have one registered already

        //* try bundles in non-roaming location
        String[] nrp = getRegcodes(PreferenceManager.nonroaming);
        if ( debugLevel > 0 ) {
            System.out.println("Registrar: found these reg codes for different products:");
            for (int a = 0; a < nrp.length; a++) {
                System.out.println("\t\"" + nrp[a] + "\"");
            }
        }

        for (int i = 0; i < nrp.length; i++) {
            String res = register(nrp[i], getApplicationName(), false);
            if ( res == null ) {
                s = nrp[i];
                registered = true;
                if ( debugLevel > 0 ) {
                    System.out.println("Registrar: index " + i + " appears valid");
                }
            }
        }

        // The hidden store is consulted only when the nonroaming store gave nothing valid.
        if ( !registered ) {
            //* try bundles in hidden location
            String[] hp = getRegcodes(PreferenceManager.hidden);
            if ( debugLevel > 0 ) {
                System.out.println("Registrar: found these reg codes for different products in the hidden prefs:");
                for (int a = 0; a < hp.length; a++) {
                    System.out.println("\t\"" + hp[a] + "\"");
                }
            }

            for (int i = 0; i < hp.length; i++) {
                String res = register(hp[i], getApplicationName(), false);
                if ( res == null ) {
                    s = hp[i];
                    if ( debugLevel > 0 ) {
                        System.out.println("Registrar: index " + i + " appears valid");
                    }
                    registered = true;
                }
            }//for

        }

        if ( !registered && OSTricks.usingWindows ) {
            //* try the windows registry
            String[] products = Registry.getSubkeys(Registry.PATH_T4L);
            if ( products != null ) {
                if ( debugLevel > 0 ) {
                    System.out.println("Registrar: found these reg codes for different products in the Windows registry:");
                }

                for (int i = 0; i < products.length; i++) {
                    if ( debugLevel > 0 ) {
                        System.out.println("\t\"" + products[i] + "\"");
                    }

                    String application = products[i];

                    // Reads each product's regcode value under the current application's version
                    // number.
                    String pregcode = Registry.getAppValue(application, getApplicationVersion(), Registry.VALUE_REGCODE);
                    if ( pregcode != null ) {
                        String res = register(pregcode, getApplicationName(), false);
                        if ( res == null ) {
                            s = pregcode;
                            if ( debugLevel > 0 ) {
                                System.out.println("Registrar: index " + i + " appears valid");
                            }
                            registered = true;
                        }
                    }
                }//for

            }//products!=null
        }

        // Overwrites regCode even when nothing was found, leaving it null.
        regCode = s;
        // A bundle code found is copied into the protected and nonroaming stores and the registry,
        // but not into the hidden store.
        if ( registered ) {
            if ( PreferenceManager.protectedManager != null ) {
                PreferenceManager.protectedManager.setString(key, s);
                boolean b = PreferenceManager.protectedManager.save();
                if ( debugLevel > 0 )
                    System.out.println("Registrar: saved roaming reg code = " + b);
            }

            if ( PreferenceManager.nonroaming != null ) {
                PreferenceManager.nonroaming.setString(key, s);
                boolean b = PreferenceManager.nonroaming.save();
                if ( debugLevel > 0 )
                    System.out.println("Registrar: saved nonroaming reg code = " + b);
            }

            if ( OSTricks.usingWindows && s != null ) {
                try {
                    Registry.putAppValue(getApplicationName(), getApplicationVersion(), Registry.VALUE_REGCODE, s);
                    if ( debugLevel > 0 )
                        System.out.println("Registrar: saved reg code in Windows registry");
                } catch (Exception e) {
                }
            }
        }
        return registered;
    }

    /** removes this product's registration codes from the preferences and the Windows registry */
    @Override
    public void unregister() {
        // register with an empty code and commit set writes that code over the stored ones
        // whenever its check result differs from the current registered state.
        register("", "", true);
        // Each store, including the plain roaming one, loses this product's valid codes and its
        // trial start key; an absent store is skipped.
        unregister(PreferenceManager.roaming);
        unregister(PreferenceManager.protectedManager);
        unregister(PreferenceManager.nonroaming);
        unregister(PreferenceManager.hidden);

        if ( OSTricks.usingWindows ) {
            //* try the windows registry
            String[] products = Registry.getSubkeys(Registry.PATH_T4L);
            if ( products != null ) {
                for (int i = 0; i < products.length; i++) {

                    String application = products[i];

                    String pregcode = Registry.getAppValue(application, getApplicationVersion(), Registry.VALUE_REGCODE);
                    // Blanks the regcode value under any product subkey whose code validates for
                    // this application and version, so codes picked up by checkBundleRegistration
                    // are removed too.
                    if ( isValid(getApplicationName(), getApplicationVersion(), pregcode) ) {
                        try {
                            Registry.putAppValue(application, getApplicationVersion(), Registry.VALUE_REGCODE, "");

                            if ( debugLevel > 0 ) {
                                System.out.println("Registrar: Stripped \"" + pregcode + "\" from the registry.");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }//for

            }//products!=null
        }//OSTricks.usingWindows
    }

    /** strips out keys that we won't use any longer. **/
    protected void unregister(PreferenceManager p) {
        if ( p == null )
            return;
        // Keys ending in this version's registration suffix are removed only when their value
        // validates for this application; keys ending in the trial start key are removed
        // unconditionally.
        String regsuffix = getRegistrationKey();
        String versuffix = ".registrationVersion";

        boolean changed = false;
        Properties data = p.getData();
        Enumeration e = data.keys();
        String dateSuffix = getApplicationName() + getApplicationVersion() + ".trial.started";
        while (e.hasMoreElements()) {
            String s = (String) e.nextElement();
            if ( s.endsWith(regsuffix) ) {
                String pregcode = (String) data.get(s);
                p.getInt(getApplicationName() + versuffix, -1);
                if ( isValid(getApplicationName(), getApplicationVersion(), pregcode) ) {
                    changed = true;
                    p.remove(s);
                    if ( debugLevel > 0 ) {
                        System.out.println("Registrar: Stripped \"" + pregcode + "\" from the preferences.");
                    }
                }
            } else if ( s.endsWith(dateSuffix) ) {
                p.remove(s);
            }
        }

        // Only a removed code triggers a save; removing the trial start key alone does not call
        // save.
        if ( changed )
            p.save();
    }

    /**
     * Collects the value of every key ending in this version's registration suffix, whatever
     * product prefix it has, such as "OtherApp.3.registrationKey"; the values are not validated
     * here.
     */
    private String[] getRegcodes(PreferenceManager manager) {
        Vector ret = new Vector();
        if ( manager == null )
            return new String[0];

        String regsuffix = getRegistrationKey();

        String versuffix = ".registrationVersion";
        Properties data = manager.getData();
        Enumeration e = data.keys();
        while (e.hasMoreElements()) {
            String s = (String) e.nextElement();
            if ( s.endsWith(regsuffix) ) {
                String application = s.substring(0, s.indexOf(regsuffix));
                String pregcode = (String) data.get(s);
                manager.getInt(application + versuffix, -1);
                if ( pregcode != null ) {
                    ret.add(pregcode);
                }
            }
        }

        return (String[]) ret.toArray(new String[ret.size()]);
    }

    /**
     * Set by checkForExpiring when the server reports negative days left; getText then shows the
     * expired-license message.
     */
    public boolean expiredLicense = false;

    public boolean isExpiredLicense() {
        return expiredLicense;
    }

    /**
     * Makes checkForExpiring contact the server at most once per instance; later calls return the
     * current registered value.
     */
    private boolean checked = false;

    /**
     * Acts only for a registered instance holding a code whose fourth character is 'M' or later;
     * every other case returns registered unchanged.
     */
    protected boolean checkForExpiring() {
        if ( regCode != null && !checked && registered ) {
            String f = regCode.substring(3, 4).toUpperCase();
            if ( f.charAt(0) >= 'M' ) {
                try {
                    int daysLeft = checkExpiringServer(regCode);
                    // Zero to 14 days left shows a warning (the today text at 0, singular at 1,
                    // plural otherwise) and still counts as registered. A negative count marks the
                    // license expired and returns false, which isRegistered stores into
                    // registered.
                    if ( daysLeft >= 0 ) {
                        if ( daysLeft < 15 ) {
                            StringBuffer msg = new StringBuffer();
                            if ( daysLeft == 0 ) {
                                msg.append(Strings.getDefaultStrings().get("TrialPeriodRegistrar.ExpiringLicenseToday"));
                            } else {
                                msg.append(Strings.getDefaultStrings().get("TrialPeriodRegistrar.ExpiringLicense"));
                                msg.append(" " + daysLeft + " ");
                                if ( daysLeft == 1 ) {
                                    msg.append(Strings.getDefaultStrings().get("TrialPeriodRegistrar.ExpiringLicenseTodayDay"));
                                } else {
                                    msg.append(Strings.getDefaultStrings().get("TrialPeriodRegistrar.ExpiringLicenseTodayDays"));
                                }
                            }
                            MessageDialog.showWarningDialog(null, msg.toString(), "registration.timedout");
                        }
                        checked = true;
                        return true;
                    } else {
                        checked = true;
                        expiredLicense = true;
                        return false;
                    }
                } catch (Throwable e) {
                    // A server failure is logged, and the code keeps its current registered state.
                    System.err.println("Trying to validate registration code " + regCode + " Server responded: " + e.getMessage());
                }
            }
            checked = true;
            return registered;
        }
        return registered;
    }

    /**
     * Activates pending proxy-settings jobs first, then reads the whole response, joins its lines
     * without separators and parses the trimmed text as the number of days left. A non-numeric
     * reply throws NumberFormatException, which both callers catch.
     */
    private int checkExpiringServer(String reg) throws Exception {

        StartupDialogManager.activateJobsOfType(HttpClientFactory.ProxySettingsRunnable.class);

        AuthenticatingURL url = new AuthenticatingURL("http://register.example/exp_registration.php?regcode=" + reg);
        AuthenticatingURLConnection connection = url.openConnection();
        BufferedReader input = new BufferedReader(new InputStreamReader(connection.getInputStream()));

        String str;
        StringBuffer p = new StringBuffer();
        while ((str = input.readLine()) != null) {
            p.append(str);
        }

        input.close();
        connection.close();

        int daysLeft = Integer.parseInt(p.toString().trim());
        System.out.println("Registration Code: " + reg + " expires in " + daysLeft + " days.");

        return daysLeft;
    }

    @Override
    public String normalize(String serialNumber) {
        if (serialNumber == null)
            return null;

        serialNumber = serialNumber.trim();

        // A code that is already three uppercase six-letter groups is returned as it is.
        if (Pattern.matches("^[A-Z]{6}-[A-Z]{6}-[A-Z]{6}$", serialNumber))
            return serialNumber;

        // Dashes are removed and, at exactly 18 characters, the groups are rebuilt and uppercased,
        // so "abcdefghijklmnopqr" becomes "ABCDEF-GHIJKL-MNOPQR".
        String stripped = serialNumber.replaceAll("-", "");
        if (stripped.length() == 18) {
            stripped = stripped.substring(0, 6) + "-" + stripped.substring(6, 12) + "-" + stripped.substring(12);
            return stripped.toUpperCase();
        }

        // Anything else is returned trimmed but otherwise unchanged; for example, a 17-character
        // code keeps its case and dashes.
        return serialNumber;
    }

    @Override
    public boolean showRegisterOnline(String code) {
        // Types 'C' and 'D' in the fourth character do not offer online registration; a code
        // shorter than four characters makes charAt throw.
        code = code.trim().toUpperCase();
        char type = code.charAt(3);
        return type != 'C' && type != 'D';
    }
}
