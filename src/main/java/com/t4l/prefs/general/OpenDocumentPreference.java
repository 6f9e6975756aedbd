/*
 * Declares one combo-box option, stored under PREFERENCE_KEY, that chooses page editing, painting
 * or stickers for opening a document. Its label, tooltip and choice text keys are all built by
 * appending suffixes to PREFERENCE_NAME. BasicPreference receives the option array together with
 * the general group and low priority.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.options.ComboBoxOption;
import com.t4l.prefs.options.PreferenceOption;
import com.t4l.prefs.options.PreferenceOptionValue;

/**
 * Offers a choice between page editing, painting and stickers for opening a document.
 */
public class OpenDocumentPreference extends BasicPreference {
   /**
    * These are public, so code elsewhere can read the stored setting with the same key and compare
    * it against these value strings.
    */
   public final static String PREFERENCE_KEY = "Preference.OpenDocument.options";
   public final static String PREFERENCE_PAGE_EDITING_VALUE = "pageEditing";
   public final static String PREFERENCE_PAINTING_VALUE = "painting";
   public final static String PREFERENCE_STICKERS_VALUE = "stickers";

   /**
    * The name of the preference's key/value pair.
    */
   private final static String PREFERENCE_NAME = "Preference.OpenDocument";

   /**
    * The array is static, so every instance shares these option objects. Each choice pairs a value
    * constant with a text key; for example, painting is paired with
    * Preference.OpenDocument.options.painting.
    */
   private final static PreferenceOption[] options =
            new PreferenceOption[]{
               new ComboBoxOption(
                     PREFERENCE_KEY,     // key
                     PREFERENCE_NAME + ".label",   // labelNameId
                     PREFERENCE_NAME + ".tooltip", // toolTipNameId
                     new PreferenceOptionValue[] {
                        new PreferenceOptionValue(PREFERENCE_PAGE_EDITING_VALUE,
                                                  PREFERENCE_NAME + ".options." + PREFERENCE_PAGE_EDITING_VALUE),
                        new PreferenceOptionValue(PREFERENCE_PAINTING_VALUE,
                                                  PREFERENCE_NAME + ".options." + PREFERENCE_PAINTING_VALUE),
                        new PreferenceOptionValue(PREFERENCE_STICKERS_VALUE,
                                                  PREFERENCE_NAME + ".options." + PREFERENCE_STICKERS_VALUE)
                     },
                     0)};

   public OpenDocumentPreference() {
      super(PREFERENCE_NAME, options, PreferenceGroup.GENERAL_GROUP,
            Preference.LOW_PRIORITY);
   }

}
