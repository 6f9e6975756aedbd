/*
 * Renders each frame of an Animation into one ARGB canvas and encodes the frames as an animated
 * GIF, driven by preferences stored under a settings prefix ("default" when none is given). Export
 * first builds the palette, which is either reduced from sampled frames, a gray ramp or a fixed
 * 256-color table. It then repaints every frame into the same canvas and hands it to the Gif
 * encoder, then sets the loop count and per-frame delays before encoding to the destination
 * stream. A TaskDescription, when present, receives progress and notes and is polled for
 * cancellation in both frame loops.
 */
package com.t4l.animation.export;

import com.obberex.swing.io.IOLocation;
import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.awt.ColorReducer;
import com.t4l.error.ErrorManager;
import com.t4l.gif.Gif;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.OutputStream;

import javax.swing.JComponent;
import javax.swing.JFrame;

public class GifAnimationExporter implements AnimationExporter {

  public static final int MAX_UNCOMPRESSED_MEMORY = 120000000;

  /**
   * The product is computed in doubles so large sizes cannot overflow int; e.g. 100 frames at
   * 1000x1000 is 1e8, within the 1.2e8 limit, while 200 frames gives 2e8 and is refused.
   */
  public static boolean canExport(Animation animation, int width, int height) {
    if ((double)animation.getFrameCount() * (double)width * (double)height > MAX_UNCOMPRESSED_MEMORY)
    {
      return false;
    }
    return true;
  }

  @Override
  public boolean editMovieType(String type, JFrame host, Animation animation, PreferenceManager prefs) {
    // Reports an edit only when the dialog returns 1; any other result means the settings were not
    // accepted.
    GifAnimationPanel gap = new GifAnimationPanel(prefs);
    int i = gap.showDialog(host, Strings.Get("SettingsDialogName"), true, false);
    if (i == 1) {
      return true;
    }
    return false;
  }

  @Override
  public JComponent getAccessory() {
    return null;
  }

  @Override
  public IOLocation exportMovie(Animation animation, String settings, TaskDescription taskDescription, IOLocation dest, PreferenceManager prefs) {
    OutputStream fos = null;
    try {
      try {
        fos = dest.createOutputStream();
        int duration = 0;
        BufferedImage fullImage = new BufferedImage(animation.getWidth(), animation.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = fullImage.createGraphics();
        // When the palette is built from frames, each of the two passes gets half the progress
        // bar: the first covers 0 to 50, then offset becomes 50 for the write pass; otherwise one
        // pass covers 0 to 100.
        float progressMultiplier = 1.0f;
        int offset = 0;
        if (settings == null) settings = "default";
        IndexColorModel colorModel;
        if (prefs.getBoolean(settings + ".gifAnimationExport.optimized", true)) {
          ColorReducer reducer = null;
          int increment = 1;
          reducer = new ColorReducer();
          increment = prefs.getInt(settings + ".gifAnimationExport.colorFromFrames", 1);
          progressMultiplier = .5f;
          offset = 0;
          // Samples only every increment-th frame for colors, e.g. colorFromFrames 3 gives frames
          // 0, 3, 6 and so on.
          for (int frame = 0; frame < animation.getFrameCount(); frame += increment) {
            animation.paint(g, frame);
            reducer.addImage(fullImage);
            if (taskDescription != null) {
              if (taskDescription.isFinished()) {
                throw new UserCancelledException();
              }
              // Rounds to the nearest percent; with 10 frames, frame 4 in this pass gives 0 +
              // 0.5*5*100/10 + 0.5 = 25.5, so 25.
              taskDescription.setProgress((int)(offset + (progressMultiplier * (frame + 1) * 100f) / animation.getFrameCount() + 0.5f));
              taskDescription.setNote(Strings.Get("CollectingColors"));
            }
          }
          reducer.reduceTo(prefs.getInt(settings + ".gifAnimationExport.colors", 256));
          colorModel = reducer.getIndexColorModel(true);
          offset = 50;
        }
        else if (prefs.getBoolean(settings + ".gifAnimationExport.grays", false)) {
          byte[] grayValues = new byte[prefs.getInt(settings + ".gifAnimationExport.colors", 256)];
          for (int i = 0; i < grayValues.length; i++) {
            // Spreads the grays evenly from 0 to 255; with 16 colors the steps are 0, 17, 34 up to
            // 255.
            grayValues[i] = (byte)((i * 255) / (grayValues.length - 1));
          }
          colorModel = new IndexColorModel(8, grayValues.length, grayValues, grayValues, grayValues);
        }
        else {
          int[] array = new int[256];
          int i = 0;
          // Indices 0-215 form a 6x6x6 color cube with each channel at level*51, so index 215 is
          // 255,255,255.
          for (i = 0; i < 216; i++) {
            array[i] = (((i / 36) * 51) << 16) | ((((i / 6) % 6) * 51) << 8) | ((i % 6) * 51);
          }
          for (i = 216; i < 256; i++) {
            // Indices 216-255 add a 40-step gray ramp, from 0 at index 216 up to 39*256/40 = 249
            // at index 255.
            int v = ((i - 216) * 256) / 40;
            array[i] = (v << 16) | (v << 8) | v;
          }
          // No alpha and no transparent index (-1); the final 0 is DataBuffer.TYPE_BYTE.
          colorModel = new IndexColorModel(8, 256, array, 0, false, -1, 0);
        }
        Gif gifenc = new Gif(colorModel, animation.getFrameCount());
        gifenc.setLogicalDisplay(new Dimension(animation.getWidth(), animation.getHeight()), -1);
        boolean dither = prefs.getBoolean(settings + ".gifAnimationExport.diffusion", false);
        for (int frame = 0; frame < animation.getFrameCount(); frame++) {
          // The canvas is reused, so the transform is reset and every pixel cleared to transparent
          // before each frame is painted; otherwise a transform left on g would shift the clear
          // and earlier frames would show through.
          g.setTransform(new AffineTransform());
          g.setComposite(AlphaComposite.Clear);
          g.fillRect(0, 0, animation.getWidth(), animation.getHeight());
          g.setComposite(AlphaComposite.SrcOver);
          g.setRenderingHints(ImageUtilities.qualityHints);
          animation.paint(g, frame);
          gifenc.addFrame(fullImage, dither);
          if (taskDescription != null) {
            if (taskDescription.isFinished()) {
              throw new UserCancelledException();
            }
            // Starts at offset, which is 50 after the color pass, so with 10 frames the last frame
            // gives 50 + 50 + 0.5, truncated to 100.
            taskDescription.setProgress((int)(offset + (progressMultiplier * (frame + 1) * 100f) / animation.getFrameCount() + 0.5f));
            taskDescription.setNote(Strings.Get("WritingImages"));
          }
        }
        int loopCount = prefs.getInt(settings + ".gifAnimationExport.loop", 65535);
        // 65535 is the stored value for looping forever; the GIF loop extension expresses that as
        // 0.
        if (loopCount == 65535) {
          loopCount = 0;
        }
        gifenc.setLoopCount(loopCount);
        // Delays are set in a separate pass once every frame has been added to gifenc; GIF frame
        // delays are counted in hundredths of a second.
        for (int i = 0; i < animation.getFrameCount(); i++) {
          gifenc.getFrameAt(i).setDelay(animation.getFrameLength(i, 100));
        }
        gifenc.encode(fos);
      }
      catch (UserCancelledException e) {
        // Rethrown so cancellation reaches the caller; other errors are logged and null is
        // returned, as the other exporters do for a failed export.
        throw e;
      }
      catch (Exception ex) {
        ErrorManager.println(ex);
        ex.printStackTrace();
        return null;
      }
    }
    finally {
      try {
        fos.close();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    // Reached only after a successful encode; other errors return null from the catch block above.
    return dest;
  }

  @Override
  public Object[] getMovieTypeDescription(String fileType, PreferenceManager prefs) {
    // Always reads the "default" settings, whatever fileType is, so the summary can differ from a
    // non-default settings prefix used at export.
    String settingsName = "default";
    String s = "";
    int i = prefs.getInt(settingsName + ".gifAnimationExport.colors", 256);
    if (prefs.getBoolean(settingsName + ".gifAnimationExport.grays", false)) {
      s = Strings.Get("Grays", i) + Strings.Get("ListSeparator");
    }
    else if (prefs.getBoolean(settingsName + ".gifAnimationExport.basic", false)) {
      s = Strings.Get("BasicPalete") + Strings.Get("ListSeparator");
    }
    else {
      s = Strings.Get("Colors", i) + Strings.Get("ListSeparator");
    }
    i = prefs.getInt(settingsName + ".gifAnimationExport.loop", 65535);
    if (i == 65535) {
      s += Strings.Get("LoopForever");
    }
    else if (i == 1) {
      s += Strings.Get("LoopOnce");
    }
    else {
      s += Strings.Get("LoopXTimes", i);
    }
    // The null third element marks the first two entries as already-localized descriptions.
    return new Object[]{s, Strings.Get("UnsupportedAudio"), null};
  }

  @Override
  public String[] getMovieTypes() {
    return new String[]{"gif"};
  }

  @Override
  public boolean isMovieTypeEditable(String type) {
    return true;
  }

}
