package com.obberex.swing;

import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * The row of controls at the bottom of a dialog: optional controls on the left, and the
 * dismissing buttons (such as OK and Cancel) on the right. It remembers which control was
 * pressed last, and can close its dialog when a button is pressed.
 */
public class DialogFooter extends JPanel {
	private static final long serialVersionUID = 1L;

	public static final int OK_OPTION = JOptionPane.OK_OPTION;
	public static final int CANCEL_OPTION = JOptionPane.CANCEL_OPTION;
	public static final int YES_OPTION = JOptionPane.YES_OPTION;
	public static final int NO_OPTION = JOptionPane.NO_OPTION;
	public static final int CLOSED_OPTION = JOptionPane.CLOSED_OPTION;

	/** Option types: which buttons a footer made by createDialogFooter has. */
	public static final int OK_CANCEL_OPTION = 100;
	public static final int YES_NO_OPTION = 101;
	public static final int YES_NO_CANCEL_OPTION = 102;

	/** Escape key behaviours: pressing escape clicks the cancel button. */
	public static final int ESCAPE_KEY_TRIGGERS_CANCEL = 1;
	/** Escape key behaviours: pressing escape clicks the default button. */
	public static final int ESCAPE_KEY_TRIGGERS_DEFAULT = 2;
	/** Escape key behaviours: pressing escape clicks the cancel button, or else the default button. */
	public static final int ESCAPE_KEY_TRIGGERS_ANY = 3;

	/**
	 * Client property keys carry the class name so they do not clash with other properties on the
	 * buttons.
	 */
	static final String PROPERTY_OPTION = DialogFooter.class.getName() + ".option";
	static final String PROPERTY_ESCAPE = DialogFooter.class.getName() + ".escapeTrigger";

	final JComponent[] leftControls;
	final JComponent[] dismissControls;
	final boolean autoClose;
	final JComponent defaultButton;
	JComponent lastSelectedComponent;

	final ActionListener buttonListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// Left and right buttons both record themselves as last pressed, but only right ones
			// close the dialog.
			lastSelectedComponent = (JComponent) e.getSource();
			if (autoClose && isDismissControl(lastSelectedComponent)) {
				// A dialog shown as an internal frame closes itself, not the window that holds it.
				Component d = SwingUtilities.getAncestorOfClass(JInternalFrame.class, DialogFooter.this);
				if (d == null) d = SwingUtilities.getWindowAncestor(DialogFooter.this);
				// The dialog is hidden, not disposed. Hiding a modal dialog lets its
				// setVisible(true) call return.
				if (d != null) d.setVisible(false);
			}
		}
	};

	/**
	 * @param leftControls controls placed on the left, or null.
	 * @param dismissControls the buttons placed on the right.
	 * @param autoClose whether pressing one of the right buttons hides the dialog.
	 * @param defaultButton the window's default button, or null.
	 */
	public DialogFooter(JComponent[] leftControls, JComponent[] dismissControls, boolean autoClose,
			JComponent defaultButton) {
		super(new GridBagLayout());
		// Null arrays become empty ones, so the loops and lookups below need no null checks.
		this.leftControls = leftControls == null ? new JComponent[0] : leftControls;
		this.dismissControls = dismissControls == null ? new JComponent[0] : dismissControls;
		this.autoClose = autoClose;
		this.defaultButton = defaultButton;
		setOpaque(false);

		JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		left.setOpaque(false);
		for (JComponent c : this.leftControls) {
			left.add(c);
			// Only AbstractButtons are listened to. Other controls never become the last selected
			// component.
			if (c instanceof AbstractButton) ((AbstractButton) c).addActionListener(buttonListener);
		}
		JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		right.setOpaque(false);
		for (JComponent c : this.dismissControls) {
			right.add(c);
			if (c instanceof AbstractButton) ((AbstractButton) c).addActionListener(buttonListener);
		}
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		// Both cells keep weightx 1, so they share the spare width. Anchoring west and east pushes
		// the two groups to the edges.
		c.weightx = 1;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(5, 5, 5, 5);
		add(left, c);
		c.gridx = 1;
		c.anchor = GridBagConstraints.EAST;
		add(right, c);

		// WHEN_IN_FOCUSED_WINDOW makes escape work wherever focus is in the window.
		getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
		getActionMap().put("escape", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				// The first enabled right-hand button marked with PROPERTY_ESCAPE is clicked.
				// doClick fires the listeners, so it also records the option and closes the
				// dialog. With no marked button, escape does nothing here.
				for (JComponent c : DialogFooter.this.dismissControls) {
					if (Boolean.TRUE.equals(c.getClientProperty(PROPERTY_ESCAPE)) && c instanceof AbstractButton
							&& c.isEnabled()) {
						((AbstractButton) c).doClick();
						return;
					}
				}
			}
		});
	}

	boolean isDismissControl(JComponent c) {
		for (JComponent d : dismissControls) {
			// Compared by identity.
			if (d == c) return true;
		}
		return false;
	}

	@Override
	public void addNotify() {
		// The root pane is only found once the footer is inside a window, so the default button is
		// set here rather than in the constructor.
		super.addNotify();
		JRootPane root = SwingUtilities.getRootPane(this);
		if (root != null && defaultButton instanceof JButton) root.setDefaultButton((JButton) defaultButton);
	}

	/** The control (left or right) that was pressed last, or null if none was pressed yet. */
	public JComponent getLastSelectedComponent() {
		return lastSelectedComponent;
	}

	/** The button that stands for an option (such as OK_OPTION), or null. */
	public JButton getButton(int option) {
		for (JComponent c : dismissControls) {
			Object o = c.getClientProperty(PROPERTY_OPTION);
			if (o instanceof Integer && ((Integer) o).intValue() == option && c instanceof JButton) return (JButton) c;
		}
		return null;
	}

	/** The option (such as OK_OPTION) of the control pressed last, or CLOSED_OPTION. */
	public int getLastSelectedOption() {
		if (lastSelectedComponent == null) return CLOSED_OPTION;
		Object o = lastSelectedComponent.getClientProperty(PROPERTY_OPTION);
		// Controls without an option, such as the left ones, give CLOSED_OPTION.
		return o instanceof Integer ? ((Integer) o).intValue() : CLOSED_OPTION;
	}

	static JButton createButton(String key, String fallback, int option) {
		// When the lookup returns null, the fallback text is used.
		String s = Strings.Get(key);
		JButton b = new JButton(s == null ? fallback : s);
		b.putClientProperty(PROPERTY_OPTION, Integer.valueOf(option));
		return b;
	}

	public static JButton createOKButton() {
		return createButton("OK", "OK", OK_OPTION);
	}

	/** @param escapeKeyIsTrigger whether the escape key presses this button. */
	public static JButton createCancelButton(boolean escapeKeyIsTrigger) {
		JButton b = createButton("Cancel", "Cancel", CANCEL_OPTION);
		if (escapeKeyIsTrigger) b.putClientProperty(PROPERTY_ESCAPE, Boolean.TRUE);
		return b;
	}

	public static JButton createYesButton() {
		return createButton("Yes", "Yes", YES_OPTION);
	}

	public static JButton createNoButton() {
		return createButton("No", "No", NO_OPTION);
	}

	/** Gives every button the size of the largest one. */
	public static void normalizeButtons(JButton[] buttons) {
		int w = 0, h = 0;
		for (JButton b : buttons) {
			// Clearing a size set earlier makes getPreferredSize measure the button's natural
			// size.
			b.setPreferredSize(null);
			Dimension d = b.getPreferredSize();
			w = Math.max(w, d.width);
			h = Math.max(h, d.height);
		}
		for (JButton b : buttons) {
			b.setPreferredSize(new Dimension(w, h));
		}
	}

	public static DialogFooter createDialogFooter(int options, int escapeKeyBehavior) {
		// A defaultOption of -1 matches no button, so the first button becomes the default.
		return createDialogFooter(new JComponent[0], options, -1, escapeKeyBehavior);
	}

	public static DialogFooter createDialogFooter(JComponent[] leftControls, int options, int escapeKeyBehavior) {
		return createDialogFooter(leftControls, options, -1, escapeKeyBehavior);
	}

	/**
	 * Creates a footer that closes its dialog when one of its buttons is pressed.
	 * @param leftControls controls placed on the left.
	 * @param options OK_OPTION, OK_CANCEL_OPTION, YES_NO_OPTION or YES_NO_CANCEL_OPTION.
	 * @param defaultOption the option whose button is the default button, or -1 for the first.
	 * @param escapeKeyBehavior one of the ESCAPE_KEY_TRIGGERS constants.
	 */
	public static DialogFooter createDialogFooter(JComponent[] leftControls, int options, int defaultOption,
			int escapeKeyBehavior) {
		JButton[] buttons;
		switch (options) {
		case OK_CANCEL_OPTION:
			buttons = new JButton[] { createOKButton(), createCancelButton(false) };
			break;
		case YES_NO_OPTION:
			buttons = new JButton[] { createYesButton(), createNoButton() };
			break;
		case YES_NO_CANCEL_OPTION:
			buttons = new JButton[] { createYesButton(), createNoButton(), createCancelButton(false) };
			break;
		default:
			// Any other value, including OK_OPTION, gives a single OK button.
			buttons = new JButton[] { createOKButton() };
		}
		JButton defaultButton = buttons[0];
		for (JButton b : buttons) {
			// Every button made above carries PROPERTY_OPTION, so the cast holds. The last match
			// wins, and no match keeps buttons[0].
			if (((Integer) b.getClientProperty(PROPERTY_OPTION)).intValue() == defaultOption) defaultButton = b;
		}
		JButton cancel = null;
		for (JButton b : buttons) {
			if (((Integer) b.getClientProperty(PROPERTY_OPTION)).intValue() == CANCEL_OPTION) cancel = b;
		}
		// ESCAPE_KEY_TRIGGERS_DEFAULT marks the default button. Otherwise a Cancel button is
		// marked when there is one. Without one, only ESCAPE_KEY_TRIGGERS_ANY falls back to the
		// default, so YES_NO_OPTION with ESCAPE_KEY_TRIGGERS_CANCEL leaves escape doing nothing.
		if (escapeKeyBehavior == ESCAPE_KEY_TRIGGERS_DEFAULT) {
			defaultButton.putClientProperty(PROPERTY_ESCAPE, Boolean.TRUE);
		} else if (cancel != null) {
			cancel.putClientProperty(PROPERTY_ESCAPE, Boolean.TRUE);
		} else if (escapeKeyBehavior == ESCAPE_KEY_TRIGGERS_ANY) {
			defaultButton.putClientProperty(PROPERTY_ESCAPE, Boolean.TRUE);
		}
		normalizeButtons(buttons);
		// Footers made here always close their dialog when a right-hand button is pressed.
		return new DialogFooter(leftControls, buttons, true, defaultButton);
	}
}
