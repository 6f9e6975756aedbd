package com.t4l.spell;

import com.swabunga.spell.engine.SpellDictionary;
import com.swabunga.spell.engine.SpellDictionaryHashMap;
import com.t4l.action.Action;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.error.ErrorManager;
import com.t4l.prefs.FilePreferenceHandler;
import com.t4l.text.Paragraph;
import com.t4l.util.Strings;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ReplaceTextAction;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.BreakIterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The shared spelling dictionaries: a plain English word list that ships with the
 * program (WORD_LIST, one word a line), and the user's own words, kept in a file
 * beside the preferences.
 * <p>An instance checks text boxes of the documents of a DocumentManager, asking
 * the user about each misspelled word.
 */
public class SpellCheck {
	/** Where the word list is read from, on the classpath. */
	public static final String WORD_LIST = "/com/t4l/spell/resources/english.words";

	/** The name of the file of words the user added. */
	public static final String USER_DICTIONARY_NAME = "UserWords.dic";

	/** Whether misspelled words may be marked while the user types. */
	public static boolean INLINE_SPELLCHECK_ALLOWED = true;

	/** The main dictionary; null until it is loaded. */
	public static SpellDictionary dict;

	private static SpellDictionary userDict;
	/**
	 * Made and started at most once, under the class lock in initialize.
	 */
	private static Thread loader;

	/** Loads the dictionaries, waiting until they are loaded. */
	public static void initialize() {
		initialize(true);
	}

	/**
	 * Loads the dictionaries, once.
	 * @param wait if false, they load in the background and isActive() is false until they are loaded.
	 */
	public static synchronized void initialize(boolean wait) {
		// Later calls reuse the same thread; joining a thread that has finished returns at once.
		if (loader == null) {
			loader = new Thread("SpellCheck.Loader") {
				public void run() {
					load();
				}
			};
			// A daemon thread, so a load still running does not keep the program from exiting.
			loader.setDaemon(true);
			loader.start();
		}
		if (wait) {
			try {
				loader.join();
			} catch (InterruptedException e) {
				// Keeps the interrupt flag set. The call then returns, possibly before the
				// dictionaries are loaded.
				Thread.currentThread().interrupt();
			}
		}
	}

	private static void load() {
		// If the list is missing, dict stays null and isActive stays false for the rest of the
		// run, since initialize never starts another loader.
		InputStream in = SpellCheck.class.getResourceAsStream(WORD_LIST);
		if (in == null) {
			System.err.println("SpellCheck: word list not found: " + WORD_LIST);
			return;
		}
		try {
			SpellDictionary d;
			try {
				// Read as UTF-8. The stream is closed even when reading fails.
				d = new SpellDictionaryHashMap(new InputStreamReader(in, "UTF-8"));
			} finally {
				in.close();
			}
			File f = getUserDictionaryFile();
			// Makes the folder and an empty file on the first run so the user dictionary can be
			// opened.
			if (f.getParentFile() != null && !f.getParentFile().exists())
				f.getParentFile().mkdirs();
			if (!f.exists())
				f.createNewFile();
			userDict = new SpellDictionaryHashMap(f);
			// Set last, so isActive becomes true only once userDict is set as well. Any
			// IOException leaves dict null.
			dict = d;
		} catch (IOException e) {
			ErrorManager.println(e);
		}
	}

	static File getUserDictionaryFile() {
		return new File(FilePreferenceHandler.getPreferencesFolder(true), USER_DICTIONARY_NAME);
	}

	/** Whether the dictionaries are loaded. */
	public static boolean isActive() {
		return dict != null;
	}

	/** The dictionary of words the user added, or null if it is not loaded. */
	public static SpellDictionary getUserDictionary() {
		return userDict;
	}

	/** Adds a word to the user's dictionary. */
	public static void learn(String word) {
		if (!isActive() || word == null)
			return;
		SimpleSpellCheck.checkSpelling(word, null);
		SimpleSpellCheck.learn(word);
	}

	/** Accepts a word for the rest of this session. */
	public static void ignore(String word) {
		if (!isActive() || word == null)
			return;
		SimpleSpellCheck.checkSpelling(word, null);
		SimpleSpellCheck.ignore(word);
	}

	final DocumentManager documentManager;

	public SpellCheck(DocumentManager documentManager) {
		this.documentManager = documentManager;
	}

	/** What the user chose for a misspelled word. */
	private static final int CHANGE = 0, IGNORE = 1, LEARN = 2, SKIP = 3, CANCEL = 4;

	/**
	 * Goes through the words of a text box; for each misspelled word the user may change
	 * it, ignore it, add it to the dictionary, skip it, or cancel the whole check.
	 */
	public SpellCheckSummary check(VisualTextBox tb) {
		SpellCheckSummary summary = new SpellCheckSummary();
		if (!isActive()) {
			summary.setStatus(SpellCheckSummary.STATUS_FINISHED);
			return summary;
		}
		int position = 0;
		String prev = null;
		while (true) {
			// Read again on every pass because a replacement changes the text.
			String text = tb.getText();
			if (text == null || position >= text.length())
				break;
			// A new iterator is made each pass because its text may have changed.
			BreakIterator words = BreakIterator.getWordInstance();
			words.setText(text);
			// position is always at a word boundary: the start, or the end of the last word.
			int start = position;
			// Segments include runs of spaces and punctuation; isWord filters those out.
			int end = words.following(start);
			if (end == BreakIterator.DONE)
				break;
			String word = text.substring(start, end);
			position = end;
			// Segments with no letter are skipped and do not become prev.
			if (!isWord(word))
				continue;
			String[] suggestions = SimpleSpellCheck.checkSpelling(word, prev);
			prev = word;
			// A null result means the word is accepted.
			if (suggestions == null)
				continue;
			String[] replacement = new String[1];
			int choice = ask(word, suggestions, replacement);
			if (choice == CANCEL) {
				summary.setStatus(SpellCheckSummary.STATUS_CANCELED);
				return summary;
			} else if (choice == IGNORE) {
				ignore(word);
				summary.incrementIgnoredWords();
			} else if (choice == LEARN) {
				learn(word);
				summary.incrementIgnoredWords();
			} else if (choice == CHANGE && replacement[0] != null && !replacement[0].equals(word)) {
				if (replace(tb, start, end, replacement[0])) {
					summary.incrementFixedWords();
					// Resumes after the new word so it is not checked again. For example, "teh
					// cat" changed to "the" at 0 resumes at 3.
					position = start + replacement[0].length();
					prev = replacement[0];
				} else {
					summary.incrementUnfixedWords();
				}
			} else {
				summary.incrementUnfixedWords();
			}
		}
		summary.setStatus(SpellCheckSummary.STATUS_FINISHED);
		return summary;
	}

	/**
	 * True if any character is a letter, so "3rd" counts as a word and "42" does not.
	 */
	private static boolean isWord(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (Character.isLetter(s.charAt(i)))
				return true;
		}
		return false;
	}

	/** Replaces the characters from start to end of the text box, as an action that can be undone. */
	private boolean replace(VisualTextBox tb, int start, int end, String newWord) {
		DocumentEditor docEditor = documentManager == null ? null : documentManager.getSelectedDocumentEditor();
		// With no selected editor nothing can be changed, and the word counts as unfixed.
		if (docEditor == null)
			return false;
		try {
			Paragraph newPara = replaceText(tb.getTextBox().getParagraph(), new AttributedString(newWord), start, end);
			Action.InitiatingActionContext ctx = docEditor.getActionManager().newActionContext();
			Action action = new ReplaceTextAction(ctx, tb, newPara, -1, -1, null);
			action.setSelectionAfterAction(action.getSelectionBeforeAction(ctx));
			docEditor.getActionManager().perform(action);
			return true;
		} catch (Exception e) {
			ErrorManager.println(e);
			return false;
		}
	}

	private static String get(String key, String fallback) {
		String s = Strings.Get(key);
		return s == null ? fallback : s;
	}

	/** Shows the dialog for one misspelled word; replacement[0] receives the chosen text. */
	private int ask(String word, String[] suggestions, final String[] replacement) {
		final JDialog dialog = new JDialog(documentManager == null ? null : documentManager.getRootFrame(),
				get("SpellCheck.DialogTitle", "Spelling"), true);
		// Closing the dialog without pressing a button gives SKIP.
		final int[] choice = new int[] { SKIP };
		// Starts with the first suggestion, or with the word itself when there are none.
		final JTextField field = new JTextField(suggestions.length > 0 ? suggestions[0] : word, 20);
		final JList list = new JList(suggestions);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setVisibleRowCount(6);
		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				Object v = list.getSelectedValue();
				if (v != null)
					field.setText(v.toString());
			}
		});
		JPanel center = new JPanel(new BorderLayout(5, 5));
		center.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		center.add(new JLabel(get("SpellCheck.NotInDictionary", "Not in dictionary:") + " " + word), BorderLayout.NORTH);
		center.add(new JScrollPane(list), BorderLayout.CENTER);
		center.add(field, BorderLayout.SOUTH);
		JPanel buttons = new JPanel(new GridLayout(0, 1, 3, 3));
		String[][] labels = { { "SpellCheck.Change", "Change" }, { "SpellCheck.Ignore", "Ignore" },
				{ "SpellCheck.Learn", "Add to Dictionary" }, { "SpellCheck.Skip", "Skip" }, { "SpellCheck.Cancel", "Cancel" } };
		for (int i = 0; i < labels.length; i++) {
			final int c = i;
			JButton b = new JButton(get(labels[i][0], labels[i][1]));
			b.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					choice[0] = c;
					// Every button copies the field's text, but check uses it only for Change.
					replacement[0] = field.getText();
					dialog.dispose();
				}
			});
			buttons.add(b);
			// Enter presses Change.
			if (i == CHANGE)
				dialog.getRootPane().setDefaultButton(b);
		}
		JPanel east = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
		east.add(buttons);
		dialog.getContentPane().add(center, BorderLayout.CENTER);
		dialog.getContentPane().add(east, BorderLayout.EAST);
		dialog.pack();
		dialog.setLocationRelativeTo(dialog.getOwner());
		// The dialog is modal, so this call blocks until a button disposes it.
		dialog.setVisible(true);
		return choice[0];
	}

	/**
	 * A copy of p with the characters from begin to end (exclusive) replaced by text.
	 * The new characters take the attributes of the first character replaced (or of the
	 * one before, when nothing is replaced), with text's own attributes over them.
	 */
	public static Paragraph replaceText(Paragraph p, AttributedString text, int begin, int end) {
		AttributedString old = p.getAttributedString();
		AttributedCharacterIterator oi = old.getIterator();
		// Indices below are offsets from each iterator's begin index, not absolute positions.
		int length = oi.getEndIndex() - oi.getBeginIndex();
		AttributedCharacterIterator ni = text.getIterator();
		int newLength = ni.getEndIndex() - ni.getBeginIndex();

		StringBuilder sb = new StringBuilder();
		append(sb, oi, 0, begin);
		append(sb, ni, 0, newLength);
		append(sb, oi, end, length);
		AttributedString result = new AttributedString(sb.toString());
		copyAttributes(result, oi, 0, begin, 0);
		// An insertion (begin == end) takes the attributes of the character before it. At begin 0,
		// from is -1 and nothing is taken.
		int from = begin < end ? begin : begin - 1;
		// Nothing is added when the new text is empty.
		if (from >= 0 && from < length && newLength > 0) {
			oi.setIndex(oi.getBeginIndex() + from);
			Map<AttributedCharacterIterator.Attribute, Object> base = oi.getAttributes();
			if (!base.isEmpty())
				result.addAttributes(base, begin, begin + newLength);
		}
		// Added after the base attributes, so text's own attributes win where both set one.
		copyAttributes(result, ni, 0, newLength, begin);
		// The tail moves by newLength - (end - begin). For example, begin 4, end 7 and newLength 5
		// put old character 7 at 9.
		copyAttributes(result, oi, end, length, begin + newLength);
		return new Paragraph(result);
	}

	private static void append(StringBuilder sb, AttributedCharacterIterator i, int from, int to) {
		for (int k = from; k < to; k++) {
			i.setIndex(i.getBeginIndex() + k);
			sb.append(i.current());
		}
	}

	/** Copies the attributes of i's characters from..to to result, starting at offset. */
	private static void copyAttributes(AttributedString result, AttributedCharacterIterator i, int from, int to,
			int offset) {
		int k = from;
		while (k < to) {
			i.setIndex(i.getBeginIndex() + k);
			// The run limit is turned into an offset and capped at to.
			int runEnd = Math.min(to, i.getRunLimit() - i.getBeginIndex());
			Map<AttributedCharacterIterator.Attribute, Object> attributes = i.getAttributes();
			if (!attributes.isEmpty() && runEnd > k)
				result.addAttributes(attributes, offset + k - from, offset + runEnd - from);
			// Always moves forward at least one character, so the loop ends.
			k = Math.max(runEnd, k + 1);
		}
	}
}
