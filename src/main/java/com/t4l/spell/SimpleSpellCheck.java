/*
 * Wraps a spell checker behind static methods that return suggestion arrays for one word at a
 * time. The checker is built lazily on the first checkSpelling call once SpellCheck reports it is
 * active, from SpellCheck's dictionary plus any user dictionary. updateLocale drops the checker so
 * that the next call rebuilds it. learn and ignore act on that same shared checker, so they rely
 * on an earlier checkSpelling having built it.
 */
package com.t4l.spell;

import com.swabunga.spell.engine.Configuration;
import com.swabunga.spell.engine.SpellDictionary;
import com.swabunga.spell.engine.Word;
import com.swabunga.spell.event.SpellChecker;
import com.t4l.error.ErrorManager;

import java.text.BreakIterator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class SimpleSpellCheck {
  private static Configuration config = Configuration.getConfiguration();
  private static SpellChecker spellCheck;
  static Vector scratch = new Vector();
  /**
   * Set on the first failed initialization so the message is printed once; later failures return
   * null silently.
   */
  private static boolean reportedErrorYet = false;

  /** @return a list of suggestions */
  public static String[] checkSpelling(String word, String prev) {
    // Null means either the word is accepted or no checker could be built; a non-null array,
    // possibly empty, means the word was rejected.
    if (spellCheck == null) {
      if(!SpellCheck.isActive()) return null; // no spell check loaded yet
      try {
        init();
      } catch(IllegalArgumentException e) {
        if(!reportedErrorYet) {
          reportedErrorYet = true;
          System.err.println("An attempt was made to consult the spellcheck dictionaries before they were initialized:");
          ErrorManager.println(e);
        }
        return null;
      }
    }
    if(spellCheck.isCorrect(word)) return null; // word in the dictionaries
    if(spellCheck.isIgnored(word)) return null; // user has told us to ignore this word
    String[] ret;
    // The lock stops one caller from clearing scratch while another is still copying it into its
    // array.
    synchronized(scratch) {
      scratch.clear();
      scratch.addAll(spellCheck.getSuggestions(word, config.getInteger("SPELL_THRESHOLD")));
      if (capitalizeSuggestions(word, prev))
        makeSuggestionsCapitalized(scratch);

      ret = new String[scratch.size()];
      for (int i = 0; i < scratch.size(); i++) {
        Object obj = scratch.get(i);
        if(obj instanceof Word) obj = ((Word) obj).getWord();
        ret[i] = (String) obj;
      }
    }
    return ret;
  }

  public static void learn(String word) {
    if (!spellCheck.isCorrect(word))
      spellCheck.addToDictionary(word);
  }

  public static void ignore(String word) {
    spellCheck.ignoreAll(word);
  }

  private static void init() {
    spellCheck = new SpellChecker(SpellCheck.dict);
    SpellDictionary userDict = SpellCheck.getUserDictionary();
    if (userDict != null) spellCheck.setUserDictionary(userDict);
  }

  /**
   * Rewrites the list in place, upper-casing each entry's first letter, so "elephant" becomes
   * "Elephant". The first element's type picks the branch: strings are replaced by index, and Word
   * objects are changed through setWord.
   */
  private static List makeSuggestionsCapitalized(List suggestions) {
    if (suggestions.size() == 0) return suggestions;

    if (suggestions.get(0) instanceof String) {
      for (int i = 0; i < suggestions.size(); i++) {
        String s = (String) suggestions.get(i);
        suggestions.remove(i);
        if (s.length() > 0)
          s = Character.toUpperCase(s.charAt(0)) + s.substring(1);

        suggestions.add(i, s);
      }
      return suggestions;
    }

    for (Iterator iterator = suggestions.iterator(); iterator.hasNext();) {
      Word word = (Word) iterator.next();
      String suggestion = word.getWord();
      StringBuffer stringBuffer = new StringBuffer(suggestion);
      stringBuffer.setCharAt(0, Character.toUpperCase(suggestion.charAt(0)));
      word.setWord(stringBuffer.toString());
    }
    return suggestions;
  }

  /**
   * With sentence capitalization on, suggestions are capitalized only at a sentence start; with it
   * off, they follow the word's own first letter, so "Woirds" gets capitalized suggestions and
   * "woirds" does not.
   */
  private static boolean capitalizeSuggestions(String word, String prev) {
    boolean configCapitalize = !config.getBoolean("SPELL_IGNORESENTENCECAPTILIZATION");
    boolean uppercase = Character.isUpperCase(word.charAt(0));
    return (configCapitalize && isNewSentence(word, prev))
       || (!configCapitalize && uppercase);
  }

  static BreakIterator iter;
  /**
   * Joins prev and word with two spaces and checks whether the first sentence break comes before
   * the text's end. For "woirds." and "comme", the break after the period comes before the end, so
   * the result is true. A null prev counts as a sentence start.
   */
  private static boolean isNewSentence(String word, String prev) {
    if (iter == null)
      iter = BreakIterator.getSentenceInstance();

    if (prev == null) return true;

    String n = prev + "  " + word;
    iter.setText(n);
    int next = iter.next();
    int end = iter.last();
    return next != end;
  }

  /**
   * Discards the current spell checker so that the next check initializes a new one.
   */
  public static void updateLocale(Locale l) {
    spellCheck = null;
  }

  /**
   * Warms up with one check and waits seven seconds, then times a million passes over a fixed word
   * list and prints the elapsed milliseconds.
   */
  public static void main(String[] args) {
    SpellCheck.initialize(false);
    checkSpelling("this",null);
    try {
      Thread.sleep(7000);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    System.out.println("starting..");
    long start = System.currentTimeMillis();
    for (int c = 0; c < 1000000; c++) {
      String[] words = "xyzzyzbw misspelled woirds. comme brack highlighted and location? elephant elongate string".split("\\s");
      for (int i = 0; i < words.length; i++) {
        String prev = null;
        if (i > 0) prev = words[i - 1];
        String[] suggestions = SimpleSpellCheck.checkSpelling(words[i], prev);
        if (suggestions != null) {
          for (int j = 0; j < suggestions.length; j++) {
          }
        }
      }
    }
    System.out.println("Took: " + (System.currentTimeMillis() - start));
  }
}
