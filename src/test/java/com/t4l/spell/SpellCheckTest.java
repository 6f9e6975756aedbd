package com.t4l.spell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Spelling is checked against the shipped English word list and the user's own words. */
public class SpellCheckTest {

	@BeforeClass
	public static void loadDictionaries() throws Exception {
		// The user's word file goes beside the preferences, so keep it out of the real home.
		File home = Files.createTempDirectory("t4spell").toFile();
		System.setProperty("user.home", home.getAbsolutePath());
		SpellCheck.initialize(); // as ImageBlender and Pixie do at start-up
		assertTrue(SpellCheck.isActive());
	}

	@Test
	public void misspelledWordGetsTheRightSuggestionAndCorrectWordsPass() {
		String[] suggestions = SimpleSpellCheck.checkSpelling("freind", "big");
		assertNotNull(suggestions);
		assertTrue(Arrays.toString(suggestions), Arrays.asList(suggestions).contains("friend"));
		assertNull(SimpleSpellCheck.checkSpelling("friend", "big"));
		assertNull(SimpleSpellCheck.checkSpelling("because", "big"));
	}

	@Test
	public void capitalizedMisspellingGetsCapitalizedSuggestions() {
		// jazzy's default configuration ignores sentence starts, so the word's own capital decides
		String[] suggestions = SimpleSpellCheck.checkSpelling("Freind", "the");
		assertNotNull(suggestions);
		assertTrue(Arrays.toString(suggestions), Arrays.asList(suggestions).contains("Friend"));
	}

	@Test
	public void learnedWordIsAcceptedAndKeptInTheUserWordFile() throws Exception {
		assertNotNull(SimpleSpellCheck.checkSpelling("zorblefax", "the"));
		SpellCheck.learn("zorblefax");
		assertNull(SimpleSpellCheck.checkSpelling("zorblefax", "the"));
		String saved = new String(Files.readAllBytes(SpellCheck.getUserDictionaryFile().toPath()), "UTF-8");
		assertTrue(saved, saved.contains("zorblefax"));
	}

	@Test
	public void ignoredWordIsAcceptedWithoutBeingSaved() throws Exception {
		SpellCheck.ignore("qwertyx");
		assertNull(SimpleSpellCheck.checkSpelling("qwertyx", "the"));
		String saved = new String(Files.readAllBytes(SpellCheck.getUserDictionaryFile().toPath()), "UTF-8");
		assertEquals(-1, saved.indexOf("qwertyx"));
	}
}
