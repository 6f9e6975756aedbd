/*
 * Assembles a sound preference whose options depend on the constructor flags and the platform. The
 * title key and group are chosen from includeVideo.
 */
package com.t4l.prefs.general;

import com.t4l.OSTricks;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.options.PreferenceOption;
import com.t4l.prefs.options.PresentationVideoFormatOption;
import com.t4l.prefs.options.SoundForNewImageOption;
import com.t4l.prefs.options.SoundRecordingOption;

import java.util.ArrayList;
import java.util.List;

/**
 * The SoundAndVideoPreference updates options that relate to sound recording and, on Windows, video format.
 */
public class SoundAndVideoPreference extends BasicPreference {
   private final static String AUDIO_VIDEO_TITLE = "prefsAudioVideoName";
   private final static String AUDIO_TITLE = "prefsAudioName";

   /**
    * The order is fixed. The new-image sound option comes first when includePixieOptions is set,
    * then the recording option with the given quality, then the video format option, which is
    * added only on Windows with includeVideo. Each call creates new option objects.
    */
   private static PreferenceOption[] createOptions(String quality, boolean includePixieOptions, boolean includeVideo) {
      List optionList = new ArrayList();

      if (includePixieOptions)
         optionList.add(new SoundForNewImageOption());

      optionList.add(new SoundRecordingOption(quality));

      if (OSTricks.usingWindows && includeVideo) {
         optionList.add(new PresentationVideoFormatOption());
      }

      return (PreferenceOption[]) optionList.toArray(new PreferenceOption[optionList.size()]);
   }

   public SoundAndVideoPreference(String defaultAudioQuality,
                                  boolean includePixieOptions,
                                  boolean includeVideo)
   {
      // The title and group depend on includeVideo alone, separately from the Windows check in
      // createOptions.
      super(includeVideo ? AUDIO_VIDEO_TITLE : AUDIO_TITLE,
            createOptions(defaultAudioQuality, includePixieOptions, includeVideo),
            includeVideo ? PreferenceGroup.SOUND_AND_VIDEO_GROUP : PreferenceGroup.SOUND_GROUP);
   }
}
