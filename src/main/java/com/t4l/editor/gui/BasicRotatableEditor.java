/*
 * Rotates the selection through the inherited RotatableEditor methods: the two buttons turn it by
 * ninety degrees, and the angle panel sets the rotation. The angle panel works in radians while
 * rotate and getRotation use degrees, so values are converted in each direction. updateComponents
 * enables the controls only when the selection is accepted, and loads the current rotation while
 * the adjusting flag is raised.
 */
package com.t4l.editor.gui;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.RotatableEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.AnglePanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Offers buttons that rotate the selection by ninety degrees, and an angle panel that sets the
 * rotation of each selected member.
 */
public class BasicRotatableEditor extends RotatableEditor {

	/**
	 * Both icons are loaded from resources beside this class.
	 */
	ImageIcon clockwiseIcon = ImageUtilities.getIcon(BasicRotatableEditor.class
			.getResource("resources/rotate_clockwise.png"));
	ImageIcon counterClockwiseIcon = ImageUtilities.getIcon(BasicRotatableEditor.class
			.getResource("resources/rotate_counterclockwise.png"));
	LocalizedLabel rotateLabel = new LocalizedLabel("ROTATE_LABEL");
	LocalizedButton clockwise = new LocalizedButton(clockwiseIcon);
	LocalizedButton counterClockwise = new LocalizedButton(counterClockwiseIcon);
	AnglePanel anglePanel = new AnglePanel(true, true, false);
	/** Set while the angle panel is updated from the selection, so no rotation is performed. */
	boolean adjusting = false;

	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// One listener serves both buttons and dispatches on the event source.
			if (e.getSource() == clockwise) {
				rotateClockwise();
			} else if (e.getSource() == counterClockwise) {
				rotateCounterClockwise();
			}
		}
	};

	ChangeListener angleListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			if (adjusting) return;
			// Radians from the panel become degrees, e.g. an angle of pi/2 rotates to 90.
			rotate((float) Math.toDegrees(anglePanel.getAngle()), true, getEventKey());
		}
	};

	public BasicRotatableEditor(ApplicationFrame appFrame) {
		super(appFrame, NINETY_INCREMENTS | FREE_ROTATE, NINETY_INCREMENTS);
		clockwise.setToolTipText(new LocalizedString.Basic("ROTATE_CLOCKWISE_TIP"));
		counterClockwise.setToolTipText(new LocalizedString.Basic("ROTATE_COUNTERCLOCKWISE_TIP"));
		clockwise.setOpaque(false);
		counterClockwise.setOpaque(false);
		clockwise.addActionListener(actionListener);
		counterClockwise.addActionListener(actionListener);
		installEventKeyListeners(anglePanel);
		anglePanel.addChangeListener(angleListener);
	}

	public AnglePanel getAnglePanel() {
		return anglePanel;
	}

	/** The angle panel sets each member's own rotation around its center. */
	public boolean isRotatingSeparately() {
		return true;
	}

	public JComponent[][] getComponents() {
		// Both buttons and the angle panel share one row beside the label.
		return new JComponent[][] { { rotateLabel, createPanel(counterClockwise, clockwise, anglePanel) } };
	}

	public void updateComponents() {
		boolean enabled = acceptsSelection();
		clockwise.setEnabled(enabled);
		counterClockwise.setEnabled(enabled);
		anglePanel.setEnabled(enabled);
		// Raised so that the change event fired by setAngle does not rotate the selection again.
		adjusting = true;
		try {
			// Degrees from getRotation become radians for the panel, e.g. 180 becomes about
			// 3.1416.
			anglePanel.setAngle((float) Math.toRadians(getRotation()));
		} finally {
			adjusting = false;
		}
	}
}
