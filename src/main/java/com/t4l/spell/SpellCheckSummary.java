package com.t4l.spell;

import com.t4l.reflect.Reflection;

public class SpellCheckSummary {
  public static final int STATUS_FINISHED = 0;
  public static final int STATUS_CANCELED = 1;
  public static final int STATUS_IN_PROGRESS = 2;
  public static final int STATUS_INACTIVE = 3;
  
  private int ignoredWords = 0;
  private int fixedWords = 0;
  private int unfixedWords = 0;
  private int status = STATUS_IN_PROGRESS;
  /**
   * Only the three active states may be set; STATUS_INACTIVE is rejected here.
   */
  public void setStatus(int s) {
    if(s != STATUS_FINISHED && s != STATUS_CANCELED && s != STATUS_IN_PROGRESS)
      throw new IllegalArgumentException("status = "+s);
    if(status == s) return;
    status = s;
  }
  
  /**
   * Adds another summary's counters to this one; the status is left unchanged.
   */
  public void addValues(SpellCheckSummary s) {
    incrementFixedWords(s.getFixedWords());
    incrementUnfixedWords(s.getUnfixedWords());
    incrementIgnoredWords(s.getIgnoredWords());
  }
  
  public String toString() {
    return "SpellCheckSummary[ status = "+toString(getStatus())
      +" ignoredWords = "+ignoredWords
      +", fixedWords = "+fixedWords
      +", unfixedWords = "+unfixedWords +
      " ]";
  }
  
  /**
   * Looks up the name of the static constant with this value, e.g. 1 gives "STATUS_CANCELED".
   */
  private String toString(int status) {
    return Reflection.nameStaticField(SpellCheckSummary.class, new Integer(status));
  }

  public SpellCheckSummary() {
  }
  /**
   * Get the status attribute of the SpellCheckSummary object
   * 
   * @return The status value
   */
  public int getStatus() {
    return status;
  }
  /**
   * Gets the ignoredWords attribute of the SpellCheckSummary object
   * 
   * @return The ignoredWords value
   */
  public int getIgnoredWords() {
    return ignoredWords;
  }
  /**
   * Gets the fixedWords attribute of the SpellCheckSummary object
   * 
   * @return The fixedWords value
   */
  public int getFixedWords() {
    return fixedWords;
  }
  /**
   * Gets the unfixedWords attribute of the SpellCheckSummary object
   * 
   * @return The unfixedWords value
   */
  public int getUnfixedWords() {
    return unfixedWords;
  }
  public void incrementIgnoredWords() {
    incrementIgnoredWords(1);
  }
  
  public void incrementIgnoredWords(int i) {
    // Counters only grow; a negative step is rejected so totals never go down.
    if(i < 0) throw new IllegalArgumentException();
    ignoredWords += i;
  }
  
  public void incrementFixedWords() {
    incrementFixedWords(1);
  }
  
  public void incrementFixedWords(int i) {
    if(i < 0) throw new IllegalArgumentException();
    fixedWords += i;
  }
  
  public void incrementUnfixedWords() {
    incrementUnfixedWords(1);
  }
  
  public void incrementUnfixedWords(int i) {
    if(i < 0) throw new IllegalArgumentException();
    unfixedWords += i;
  }
}
