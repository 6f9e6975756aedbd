package com.t4l.registrar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import com.t4l.ib.ImageBlenderRegistrar;
import com.t4l.ib.pixie.PixieRegistrar;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

/** Without a valid code the programs stay in their trial period. */
public class TrialPeriodRegistrarTest {
	/**
	 * One day in milliseconds: 86,400,000.
	 */
	static final long DAY = 24L * 60 * 60 * 1000;

	@BeforeClass
	public static void freshPreferences() throws Exception {
		File home = Files.createTempDirectory("t4reg").toFile();
		// Home is redirected before the preferences load, so trial dates go into a fresh folder.
		System.setProperty("user.home", home.getAbsolutePath());
		PreferenceManager.initialize("ImageBlender Prefs.pref", "sysclock.cfg"); // as ImageBlender does
		// Pixie's trial began 40 days ago; a made-up code is left where a real one would be kept.
		PreferenceManager.nonroaming.setDate("Pixie3.trial.started", new Date(System.currentTimeMillis() - 40 * DAY));
		PreferenceManager.nonroaming.setString("Pixie.3.registrationKey", "PXCAAA-BBBBBB-CCCCCC");
	}

	@Test
	public void freshInstallIsAnUnregisteredThirtyDayTrial() {
		ImageBlenderRegistrar r = ImageBlenderRegistrar.global;
		assertFalse(r.isRegistered());
		assertFalse(r.isLockedDown());
		// With no ImageBlender start date, the trial starts now with all 30 days left.
		assertEquals(30, r.getDaysLeftInTrialPeriod());
		assertEquals(Strings.Get("TrialPeriodRegistrar.EvaluationVersionCode"), r.getCode());
		// No code is stored for ImageBlender 3.
		assertNull(TrialPeriodRegistrar.getCode("ImageBlender", 3, false));
		// the trial start is recorded so a later run counts from it
		assertTrue(PreferenceManager.nonroaming.getDate("ImageBlender3.trial.started", null) != null);
	}

	@Test
	public void arbitraryCodesAreRejectedAndNothingIsRegistered() {
		ImageBlenderRegistrar r = ImageBlenderRegistrar.global;
		String[] codes = { "ABCDEF-GHIJKL-MNOPQR", "ibdaaa-aaaaaa-aaaaaa", "IBCA", "", "1234-5678" };
		for (int i = 0; i < codes.length; i++) {
			// register answers non-null for every code it rejects, including the empty, lower-case
			// and short ones.
			assertNotNull(codes[i], r.register(codes[i], "Tester", true));
			assertFalse(codes[i], r.isRegistered());
		}
		// The code stored for Pixie in setup is rejected when typed as well.
		assertNotNull(PixieRegistrar.global.register("PXCAAA-BBBBBB-CCCCCC", "Tester", true));
		assertNotNull(Code.checkCode("ImageBlender", 3, "ABCDEF-GHIJKL-MNOPQR"));
	}

	@Test
	public void expiredTrialLocksTheProgramAndAStoredBogusCodeDoesNotUnlockIt() {
		PixieRegistrar r = PixieRegistrar.global;
		assertFalse(r.isRegistered());
		// Forty days into a 30-day trial the program is locked, with 0 days left and never a
		// negative count.
		assertTrue(r.isLockedDown());
		assertEquals(0, r.getDaysLeftInTrialPeriod());
		// the earliest start date wins and is copied to the other stores
		long started = PreferenceManager.protectedManager.getDate("Pixie3.trial.started", new Date()).getTime();
		// More than 39 days shows that the 40-day-old start was kept and not replaced by today.
		// The one-day margin absorbs time passing during the run.
		assertTrue(System.currentTimeMillis() - started > 39 * DAY);
	}

	@Test
	public void normalizeFormatsEighteenLettersIntoDashedGroups() {
		TrialPeriodRegistrar r = ImageBlenderRegistrar.global;
		// Spaces are trimmed and letters upper-cased, then the 18 letters are split into three
		// dashed groups of six.
		assertEquals("ABCDEF-GHIJKL-MNOPQR", r.normalize(" abcdefghijklmnopqr "));
		// Text that is not 18 letters is left as it stands.
		assertEquals("ABC-DEF", r.normalize("ABC-DEF"));
	}
}
