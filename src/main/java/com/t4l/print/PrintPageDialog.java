/*
 * A modal dialog that shows one of two sets of layout controls, chosen by mode, together with
 * portrait and landscape buttons, all filled from the roaming print preferences. The Print button
 * hides the dialog, writes the choices back to those preferences and calls Print.printPaintable
 * with the owner and the paintables. Cancel only hides the dialog. Because the dialog is modal,
 * setVisible(true) blocks its caller until one of the buttons hides it.
 */
package com.t4l.print;

import com.t4l.awt.Paintable;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Asks how to lay pages out before printing them: several pages per sheet (rows and columns)
 * or one page per sheet at a scale. The choices are kept in the print preferences that Print
 * reads.
 */
public class PrintPageDialog extends JDialog {
	/**
	 * Chooses the controls and the preferences written: rows and columns for PAGES_PER_SHEET, fit
	 * or half page for PAGE_SCALE.
	 */
	public static enum Mode {
		PAGES_PER_SHEET, PAGE_SCALE
	}

	final ApplicationFrame owner;
	final Paintable[] paintables;
	final Mode mode;
	/**
	 * Both spinners allow 1 to 10 in steps of 1, starting at 1.
	 */
	final JSpinner rows = new JSpinner(new SpinnerNumberModel(1, 1, 10, 1));
	final JSpinner columns = new JSpinner(new SpinnerNumberModel(1, 1, 10, 1));
	final JRadioButton portrait = new JRadioButton(Strings.Get("PrintPageDialog.Portrait"));
	final JRadioButton landscape = new JRadioButton(Strings.Get("PrintPageDialog.Landscape"));
	final JRadioButton fitToPage = new JRadioButton(Strings.Get("PrintPageDialog.FitToPage"));
	final JRadioButton halfPage = new JRadioButton(Strings.Get("PrintPageDialog.HalfPage"));

	public PrintPageDialog(ApplicationFrame owner, Paintable[] paintables, Mode mode) {
		// The final true makes the dialog modal.
		super(owner, Strings.Get("PrintPageDialog.SimpleDialogTitle"), true);
		this.owner = owner;
		this.paintables = paintables;
		this.mode = mode;

		ButtonGroup orientation = new ButtonGroup();
		orientation.add(portrait);
		orientation.add(landscape);
		// Landscape is selected only when the stored orientation equals PageFormat.LANDSCAPE; any
		// other stored value shows portrait.
		boolean land = PreferenceManager.roaming.getInt(Print.ORIENTATION, PageFormat.PORTRAIT) == PageFormat.LANDSCAPE;
		landscape.setSelected(land);
		portrait.setSelected(!land);

		JPanel options = new JPanel(new GridLayout(0, 2, 6, 6));
		if (mode == Mode.PAGES_PER_SHEET) {
			// Math.max keeps a stored 0 or negative count from going below the spinner minimum;
			// for example, a stored 0 shows as 1.
			rows.setValue(Integer.valueOf(Math.max(1, PreferenceManager.roaming.getInt(Print.ROWS, 1))));
			columns.setValue(Integer.valueOf(Math.max(1, PreferenceManager.roaming.getInt(Print.COLUMNS, 1))));
			options.add(new JLabel(Strings.Get("PrintPageDialog.Rows")));
			options.add(rows);
			options.add(new JLabel(Strings.Get("PrintPageDialog.Columns")));
			options.add(columns);
		} else {
			ButtonGroup scale = new ButtonGroup();
			scale.add(fitToPage);
			scale.add(halfPage);
			// Half page is chosen only when SCALETOHALFPAGE was stored as true; otherwise fit to
			// page is chosen.
			boolean half = PreferenceManager.roaming.getBoolean(Print.SCALETOHALFPAGE, false);
			halfPage.setSelected(half);
			fitToPage.setSelected(!half);
			options.add(fitToPage);
			options.add(halfPage);
		}
		options.add(portrait);
		options.add(landscape);

		JButton print = new JButton(Strings.Get("PrintPageDialog.PrintButton"));
		JButton cancel = new JButton(Strings.Get("PrintPageDialog.CancelButton"));
		print.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Hides the dialog first, so it is off the screen while printing runs.
				setVisible(false);
				print();
			}
		});
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(cancel);
		buttons.add(print);

		getContentPane().setLayout(new BorderLayout(10, 10));
		getContentPane().add(options, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * Stores the choices in the print preferences and prints. The print is finished before this
	 * returns, so a caller of setVisible can put its pages away again once the dialog is done.
	 */
	void print() {
		// Orientation is stored in both modes.
		PreferenceManager.roaming.setInt(Print.ORIENTATION, landscape.isSelected() ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);
		if (mode == Mode.PAGES_PER_SHEET) {
			PreferenceManager.roaming.setInt(Print.ROWS, ((Number) rows.getValue()).intValue());
			PreferenceManager.roaming.setInt(Print.COLUMNS, ((Number) columns.getValue()).intValue());
			// Pages-per-sheet mode clears SCALING and leaves the scale keys as they were.
			PreferenceManager.roaming.setBoolean(Print.SCALING, false);
		} else {
			// Scale mode resets the grid to 1 by 1, so rows and columns left from the other mode
			// don't carry over.
			PreferenceManager.roaming.setInt(Print.ROWS, 1);
			PreferenceManager.roaming.setInt(Print.COLUMNS, 1);
			PreferenceManager.roaming.setBoolean(Print.SCALING, true);
			PreferenceManager.roaming.setBoolean(Print.SCALETOFITPAGE, fitToPage.isSelected());
			PreferenceManager.roaming.setBoolean(Print.SCALETOHALFPAGE, halfPage.isSelected());
			// Exactly one of the two grouped buttons is selected, so the two booleans are
			// opposites and SCALE gets the constant that matches them.
			PreferenceManager.roaming.setFloat(Print.SCALE, halfPage.isSelected() ? Print.HALF_PAGE : Print.FIT_TO_PAGE);
		}
		try {
			Print.printPaintable(owner, paintables, true);
		} catch (Exception e) {
			// A failure while printing is reported here instead of reaching the button's listener.
			ErrorManager.println(e);
		}
	}
}
