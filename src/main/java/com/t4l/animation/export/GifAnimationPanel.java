/*
 * Shows six stored GIF export settings in a two-column grid and keeps them in step with the
 * preference keys under PREFIX. load copies the stored values into the controls, isDirty compares
 * the controls with what is stored, and save writes them back. The loop setting is split into a
 * checkbox and a spinner, and both are folded back into one stored number.
 */
package com.t4l.animation.export;

import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.SaveablePanel;
import com.t4l.util.Strings;

import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The settings of the animated GIF export, kept in the preferences under
 * "default.gifAnimationExport.*" (read by GifAnimationExporter): an optimized palette (and
 * every how many frames its colors are collected), grays only, the number of colors, error
 * diffusion and the loop count (65535 loops forever).
 */
public class GifAnimationPanel extends SaveablePanel {
	static final String PREFIX = "default.gifAnimationExport.";

	final PreferenceManager prefs;
	final JCheckBox optimized = new JCheckBox(Strings.Get("GifAnimationPanel.Optimized"));
	/**
	 * Frames between color collections, from 1 to 100, starting at 1.
	 */
	final JSpinner colorFromFrames = new JSpinner(new SpinnerNumberModel(1, 1, 100, 1));
	final JCheckBox grays = new JCheckBox(Strings.Get("GifAnimationPanel.Grays"));
	/**
	 * Palette size, from 2 to 256.
	 */
	final JSpinner colors = new JSpinner(new SpinnerNumberModel(256, 2, 256, 1));
	final JCheckBox diffusion = new JCheckBox(Strings.Get("GifAnimationPanel.Diffusion"));
	final JCheckBox loopForever = new JCheckBox(Strings.Get("GifAnimationPanel.LoopForever"));
	/**
	 * The upper bound stops below the forever value, so a count typed here can never be read back
	 * as looping forever.
	 */
	final JSpinner loops = new JSpinner(new SpinnerNumberModel(1, 1, 65534, 1));

	public GifAnimationPanel(PreferenceManager prefs) {
		this.prefs = prefs;
		setLayout(new GridLayout(0, 2, 6, 6));
		add(optimized);
		// Empty labels fill the second column so that each checkbox starts a new row.
		add(new JLabel());
		add(new JLabel(Strings.Get("GifAnimationPanel.ColorFromFrames")));
		add(colorFromFrames);
		add(grays);
		add(new JLabel());
		add(new JLabel(Strings.Get("GifAnimationPanel.Colors")));
		add(colors);
		add(diffusion);
		add(new JLabel());
		add(loopForever);
		add(loops);
		// Runs at construction so the controls open showing the stored values.
		load();
	}

	public void load() {
		optimized.setSelected(prefs.getBoolean(PREFIX + "optimized", true));
		// Stored values below 1 show as 1.
		colorFromFrames.setValue(Integer.valueOf(Math.max(1, prefs.getInt(PREFIX + "colorFromFrames", 1))));
		grays.setSelected(prefs.getBoolean(PREFIX + "grays", false));
		// Clamped to the spinner's range: a stored 300 shows as 256 and a stored 1 shows as 2.
		colors.setValue(Integer.valueOf(Math.max(2, Math.min(256, prefs.getInt(PREFIX + "colors", 256)))));
		diffusion.setSelected(prefs.getBoolean(PREFIX + "diffusion", false));
		int loop = prefs.getInt(PREFIX + "loop", 65535);
		loopForever.setSelected(loop == 65535);
		// When looping forever the spinner shows 1, so unchecking the box starts from one loop; a
		// stored 0 also shows as 1.
		loops.setValue(Integer.valueOf(loop == 65535 ? 1 : Math.max(1, loop)));
	}

	/**
	 * Whether any control differs from the stored settings.
	 */
	public boolean isDirty() {
		// Compares against the raw stored values, so a value that load clamped (a stored 300
		// colors shown as 256) counts as dirty until it is saved.
		int loop = prefs.getInt(PREFIX + "loop", 65535);
		return optimized.isSelected() != prefs.getBoolean(PREFIX + "optimized", true)
				|| ((Number) colorFromFrames.getValue()).intValue() != prefs.getInt(PREFIX + "colorFromFrames", 1)
				|| grays.isSelected() != prefs.getBoolean(PREFIX + "grays", false)
				|| ((Number) colors.getValue()).intValue() != prefs.getInt(PREFIX + "colors", 256)
				|| diffusion.isSelected() != prefs.getBoolean(PREFIX + "diffusion", false)
				|| (loopForever.isSelected() ? 65535 : ((Number) loops.getValue()).intValue()) != loop;
	}

	public boolean save() {
		prefs.setBoolean(PREFIX + "optimized", optimized.isSelected());
		prefs.setInt(PREFIX + "colorFromFrames", ((Number) colorFromFrames.getValue()).intValue());
		prefs.setBoolean(PREFIX + "grays", grays.isSelected());
		prefs.setInt(PREFIX + "colors", ((Number) colors.getValue()).intValue());
		prefs.setBoolean(PREFIX + "diffusion", diffusion.isSelected());
		// A checked forever box wins over whatever the spinner shows.
		prefs.setInt(PREFIX + "loop", loopForever.isSelected() ? 65535 : ((Number) loops.getValue()).intValue());
		// Nothing here can fail, so the result is always true.
		return true;
	}
}
