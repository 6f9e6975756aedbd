package com.t4l.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/** The user's preferences are kept in a file and read back on the next run. */
public class PreferenceManagerTest {
	static File home;

	@BeforeClass
	public static void redirectHome() throws Exception {
		// Must run before PreferenceManager loads: its static managers pick their folder from user.home.
		home = Files.createTempDirectory("t4prefs").toFile();
		System.setProperty("user.home", home.getAbsolutePath());
		// Sets up the static managers used below: roaming, nonroaming and protectedManager.
		PreferenceManager.initialize("Test Prefs.pref", "sysclock.cfg");
	}

	@Test
	public void valuesSetThroughTheProgramsManagerSurviveInAFreshOne() throws Exception {
		PreferenceManager.roaming.setColor("test.color", new Color(12, 34, 56));
		PreferenceManager.roaming.setBoolean("test.flag", true);
		PreferenceManager.roaming.setString("test.name", "Pond & Lily");
		// save reports true when the file was written.
		assertTrue(PreferenceManager.roaming.save());

		File file = new File(FilePreferenceHandler.getPreferencesFolder(true), "Test Prefs.pref");
		// The file lies under the redirected home, so the real user's preferences are left alone.
		assertTrue(file.getAbsolutePath().startsWith(home.getAbsolutePath()));
		assertTrue(file.isFile());

		// A second manager over the same file stands for the next run.
		PreferenceManager fresh = new PreferenceManager(new FilePreferenceHandler(file, false));
		assertEquals(new Color(12, 34, 56), fresh.getColor("test.color", Color.red));
		assertTrue(fresh.getBoolean("test.flag", false));
		assertEquals("Pond & Lily", fresh.getString("test.name", null));
		// A missing key gives back the default passed in.
		assertEquals(Color.blue, fresh.getColor("test.missing", Color.blue));
	}

	@Test
	public void settingNullErasesTheValueAndReportsTheChange() {
		PreferenceManager pm = new PreferenceManager("mem", new Properties());
		assertTrue(pm.setString("k", "a"));
		// Setting the same value again reports no change.
		assertFalse(pm.setString("k", "a"));
		assertTrue(pm.setString("k", null));
		assertNull(pm.getString("k", null));
		// Erasing a key that is already gone reports no change.
		assertFalse(pm.setString("k", null));
	}

	@Test
	public void backupAnswersForKeysTheManagerLacks() {
		PreferenceManager main = new PreferenceManager("main", new Properties());
		PreferenceManager backup = new PreferenceManager("backup", new Properties());
		// The backup answers only for keys the main manager lacks. Where both hold a key, the main
		// value wins.
		main.addBackup(backup);
		backup.setString("b.only", "from backup");
		main.setString("both", "main");
		backup.setString("both", "backup");
		assertEquals("from backup", main.getString("b.only", null));
		assertEquals("main", main.getString("both", null));
		main.setString("b.only", null); // erasing also erases it from the backup
		assertFalse(backup.getData().containsKey("b.only"));
	}

	@Test
	public void clearKeepsProtectedFamilyAndProtectedManagerFallsBackToIt() {
		PreferenceManager.protectedManager.setString("serial", "XYZ");
		// A value set only on protectedManager is seen through roaming.
		assertEquals("XYZ", PreferenceManager.roaming.getString("serial", null));
		// clear drops roaming's link to the protected values but leaves protectedManager's own
		// data in place.
		PreferenceManager.roaming.clear();
		assertNull(PreferenceManager.roaming.getString("serial", null));
		assertEquals("XYZ", PreferenceManager.protectedManager.getString("serial", null));
	}

	@Test
	public void numbersAndGeometryRoundTripAndBadTextGivesTheDefault() {
		PreferenceManager pm = new PreferenceManager("mem", new Properties());
		pm.setString("n", "2.6");
		// "2.6" read as an int rounds to 3 instead of truncating to 2.
		assertEquals(3, pm.getInt("n", 0));
		pm.setString("n", "abc");
		// Text that is not a number gives the default.
		assertEquals(7, pm.getInt("n", 7));
		pm.setRectangle("r", new java.awt.Rectangle(1, 2, 30, 40));
		assertEquals(new java.awt.Rectangle(1, 2, 30, 40), pm.getRectangle("r", null));
	}
}
