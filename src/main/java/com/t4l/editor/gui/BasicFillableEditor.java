/*
 * Edits the selection's fill with two layout rows. Each row holds a color well and a file button;
 * the first row starts with an on/off checkbox and the second with a plain label. updateComponents
 * copies the current fill into the widgets and shows one row or the other depending on whether a
 * fill is required, while the adjusting counter makes the shared listener ignore events during
 * that copy. User actions go through the listener to setFill, setFillActive or
 * chooseTexturePaintFile. When a text box is being edited, setFill also keeps pulling focus back
 * to the canvas for a short while.
 */
package com.t4l.editor.gui;

import com.t4l.action.BackgroundRunnableScheduler;
import com.t4l.awt.action.SetFillAction;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.FillableEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.swing.ColorWell;
import com.t4l.util.Strings;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JComponent;

public class BasicFillableEditor extends FillableEditor {

	/**
	 * Its updateLocale re-reads getFillLabelText, so a subclass that overrides that method gets
	 * its own text after a locale change.
	 */
	protected LocalizedLabel label = new LocalizedLabel(getFillLabelText()) {
		private static final long serialVersionUID = 1L;

		public void updateLocale(Locale locale) {
		    if (BasicFillableEditor.this == null) {
                return;
            }
		    setText(getFillLabelText());
		}
	};
	protected LocalizedCheckBox fillCheckbox = new LocalizedCheckBox(getFillLabelText()) {
		private static final long serialVersionUID = 1L;

		public void updateLocale(Locale locale) {
		    if (BasicFillableEditor.this == null) {
                return;
            }
			setText(getFillLabelText());
		    setToolTipText(Strings.Get("fillCheckboxTip"));
		}
	};
	protected ColorWell colorWell1 = new ColorWell(Color.white);
	protected LocalizedButton chooseFile1 = new LocalizedButton("chooseFile");
	protected ColorWell colorWell2 = new ColorWell(Color.white);
	protected LocalizedButton chooseFile2 = new LocalizedButton("chooseFile");
	/**
	 * Both color wells apply their color as the fill under eventKey, and both file buttons open
	 * the same texture chooser.
	 */
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (adjusting > 0)
				return;
			Object src = e.getSource();
			if (src == colorWell1 || src == colorWell2) {
				setFill(((ColorWell) src).getColor(), eventKey);
			} else if (src == fillCheckbox) {
				setFillActive(fillCheckbox.isSelected());
			} else if (src == chooseFile1 || src == chooseFile2) {
				chooseTexturePaintFile(true);
			}
		}
	};

	/**
	 * Nonzero while updateComponents runs. Any action event that arrives then is dropped, so
	 * filling in the widgets does not write a fill back.
	 */
	private int adjusting = 0;

	/**
	 * Row indexes that match the order returned by getComponents: row 0 holds the checkbox and row
	 * 1 holds the label.
	 */
	private static final int CHECKBOX_ROW = 0;
	private static final int LABEL_ROW = 1;

	public BasicFillableEditor(ApplicationFrame appFrame, boolean showForNewShapes) {
		super(appFrame, showForNewShapes);
		
		chooseFile1.setToolTipText(new LocalizedString.Basic("chooseFileTip"));
		colorWell1.setToolTipText(new LocalizedString.Basic("fillToolTip"));
		chooseFile2.setToolTipText(new LocalizedString.Basic("chooseFileTip"));
		colorWell2.setToolTipText(new LocalizedString.Basic("fillToolTip"));

		colorWell1.addActionListener(actionListener);
		chooseFile1.addActionListener(actionListener);
		colorWell2.addActionListener(actionListener);
		chooseFile2.addActionListener(actionListener);
		fillCheckbox.addActionListener(actionListener);

		installEventKeyListeners(colorWell1);
		installEventKeyListeners(colorWell2);
		installEventKeyListeners(colorWell1.getButton());
		installEventKeyListeners(colorWell2);
		installEventKeyListeners(colorWell2.getButton());
	}

	protected ColorWell[] getColorWell() {
		return new ColorWell[] { colorWell1, colorWell2 };
	}

	public JComponent[][] getComponents() {
		return new JComponent[][] { { fillCheckbox, colorWell1, chooseFile1 },
				{ label, colorWell2, chooseFile2 } };
	}

	public void updateComponents() {
		adjusting++;

		// Black is shown when the paint is not a Color, such as a texture or a null paint.
		Color color = Color.black;
		Paint paint = getPaint();
		if (paint instanceof Color)
			color = (Color) paint;
		colorWell2.setColor(color);
		colorWell1.setColor(color);

		// Shows only one of the two rows: the checkbox row when the fill may be turned off, or the
		// label row when a fill is required.
		setRowVisible(CHECKBOX_ROW, !isFillRequired());
		setRowVisible(LABEL_ROW, isFillRequired());

		// Refreshes the checkbox text and tooltip; the override ignores the locale argument.
		fillCheckbox.updateLocale(null);
		fillCheckbox.setSelected(isFillActive());

		chooseFile1.setVisible(showFileFills() && chooseFile1.isVisible());
		chooseFile2.setVisible(showFileFills() && chooseFile2.isVisible());
		adjusting--;
	}

	public String getFillLabelText() {
		return Strings.Get("fillLabel");
	}
	
	
	/**
	 * Time in milliseconds of the latest setFill made while a text box was being edited.
	 */
	long lastFillSet = 0;
	Runnable stealFocusRunnable = new Runnable() {
		public void run() {
			VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
			if (vcp != null) {
				vcp.getContentPanel().requestFocus();
			}
			// Example: if setFill last ran at 1000 ms and this run happens at 1800 ms, 800 exceeds
			// 750 and the runnable unschedules itself. Each further setFill moves that cutoff
			// forward.
			if (System.currentTimeMillis() - lastFillSet > 750) { 
				//Stop if we haven't been called in a while. 
				BackgroundRunnableScheduler.stopRunnable(stealFocusRunnable); 
			}
		}
	};
	
	
	public SetFillAction setFill(Paint p, Object eventKey) {
		SetFillAction returnValue = super.setFill(p, eventKey);
		// Focus pulling starts only while a text box is being edited; the superclass action is
		// returned in either case.
		if (isEditingTextBox()) {
		lastFillSet = System.currentTimeMillis();
		BackgroundRunnableScheduler.scheduleTimedRunnable(stealFocusRunnable, 50);
		}
		
		return returnValue;
	}


}
