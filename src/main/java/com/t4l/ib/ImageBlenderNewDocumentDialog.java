/*
 * Prompts for a width and height and turns the answer into a new white canvas, keeping the chosen
 * size in the roaming preferences so the next prompt starts from it; cancelling returns null and
 * stores nothing.
 */
package com.t4l.ib;

import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Asks for the width and height of a new picture; the last size chosen is offered next time.
 */
public class ImageBlenderNewDocumentDialog {

	private static final String WIDTH_KEY = "ImageBlenderNewDocumentDialog.width";
	private static final String HEIGHT_KEY = "ImageBlenderNewDocumentDialog.height";
	/**
	 * Upper bound for both spinners; the lower bound is 1.
	 */
	private static final int MAX_SIZE = 10000;

	/** A new white canvas of the size chosen, or null if the dialog was cancelled. */
	public static VisualCanvas getCanvas(Component parent, String title) {
		int w = PreferenceManager.roaming.getInt(WIDTH_KEY, 640);
		int h = PreferenceManager.roaming.getInt(HEIGHT_KEY, 480);
		// The stored size is clamped into 1..MAX_SIZE before it seeds the spinner, since
		// SpinnerNumberModel rejects a start value outside its bounds; a stored 20000 opens as
		// 10000 and a stored 0 as 1.
		JSpinner width = new JSpinner(new SpinnerNumberModel(Math.max(1, Math.min(w, MAX_SIZE)), 1, MAX_SIZE, 1));
		JSpinner height = new JSpinner(new SpinnerNumberModel(Math.max(1, Math.min(h, MAX_SIZE)), 1, MAX_SIZE, 1));
		JPanel panel = new JPanel(new GridLayout(2, 2, 6, 6));
		panel.add(new JLabel(Strings.Get("ImageBlenderNewDocumentDialog.Width")));
		panel.add(width);
		panel.add(new JLabel(Strings.Get("ImageBlenderNewDocumentDialog.Height")));
		panel.add(height);
		int answer = JOptionPane.showConfirmDialog(parent, panel, title, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE);
		// Closing the window counts as cancel too, since only OK_OPTION goes on to build a canvas.
		if (answer != JOptionPane.OK_OPTION)
			return null;
		w = ((Number) width.getValue()).intValue();
		h = ((Number) height.getValue()).intValue();
		PreferenceManager.roaming.setInt(WIDTH_KEY, w);
		PreferenceManager.roaming.setInt(HEIGHT_KEY, h);
		return new VisualCanvas(Color.white, w, h);
	}
}
