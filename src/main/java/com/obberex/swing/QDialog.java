package com.obberex.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * A dialog made of an optional icon, a content component and a DialogFooter.
 */
public class QDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	public static final int PLAIN_MESSAGE = JOptionPane.PLAIN_MESSAGE;
	public static final int ERROR_MESSAGE = JOptionPane.ERROR_MESSAGE;
	public static final int WARNING_MESSAGE = JOptionPane.WARNING_MESSAGE;
	public static final int INFORMATION_MESSAGE = JOptionPane.INFORMATION_MESSAGE;
	public static final int QUESTION_MESSAGE = JOptionPane.QUESTION_MESSAGE;

	final JLabel iconLabel = new JLabel();
	final JPanel contentHolder = new JPanel(new BorderLayout());
	DialogFooter footer;

	public QDialog(Frame owner, String title) {
		// QDialogs are always modal.
		super(owner, title, true);
		initialize(null, null, null, true);
	}

	public QDialog(Frame owner, String title, Icon icon, JComponent content, DialogFooter footer,
			boolean closeable) {
		super(owner, title, true);
		initialize(icon, content, footer, closeable);
	}

	public QDialog(Dialog owner, String title, Icon icon, JComponent content, DialogFooter footer,
			boolean closeable) {
		super(owner, title, true);
		initialize(icon, content, footer, closeable);
	}

	void initialize(Icon icon, JComponent content, DialogFooter footer, boolean closeable) {
		JPanel panel = new JPanel(new GridBagLayout());
		// The bottom is smaller because the footer adds a 10-pixel gap above itself and its own
		// 5-pixel insets.
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.NORTH;
		// The icon sits at the top of the first column, 10 pixels from the content.
		c.insets = new Insets(0, 0, 0, 10);
		panel.add(iconLabel, c);
		c.gridx = 1;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(0, 0, 0, 0);
		// The content takes all the spare width and height.
		panel.add(contentHolder, c);
		contentHolder.setOpaque(false);
		setContentPane(panel);
		// A null icon hides the label, so it takes no space in the grid.
		setIcon(icon);
		if (content != null) setContent(content);
		if (footer != null) setFooter(footer);
		// When not closeable, the close box does nothing, and only a footer button or code can
		// hide the dialog.
		setDefaultCloseOperation(closeable ? WindowConstants.HIDE_ON_CLOSE : WindowConstants.DO_NOTHING_ON_CLOSE);
	}

	public void setIcon(Icon icon) {
		iconLabel.setIcon(icon);
		iconLabel.setVisible(icon != null);
	}

	public void setContent(JComponent content) {
		contentHolder.removeAll();
		contentHolder.add(content, BorderLayout.CENTER);
		contentHolder.revalidate();
	}

	public void setFooter(DialogFooter f) {
		JPanel panel = (JPanel) getContentPane();
		// Only the previous footer is removed; the icon and content row stay.
		if (footer != null) panel.remove(footer);
		footer = f;
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 1;
		// The footer spans both the icon column and the content column.
		c.gridwidth = 2;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(10, 0, 0, 0);
		panel.add(f, c);
		panel.revalidate();
	}

	public DialogFooter getFooter() {
		return footer;
	}

	/** The footer control pressed last, or null. */
	public JComponent getSelectedButton() {
		return footer == null ? null : footer.getLastSelectedComponent();
	}

	/** The look and feel's icon for a message type, or null for PLAIN_MESSAGE. */
	public static Icon getIcon(int messageType) {
		switch (messageType) {
		case ERROR_MESSAGE:
			return UIManager.getIcon("OptionPane.errorIcon");
		case WARNING_MESSAGE:
			return UIManager.getIcon("OptionPane.warningIcon");
		case INFORMATION_MESSAGE:
			return UIManager.getIcon("OptionPane.informationIcon");
		case QUESTION_MESSAGE:
			return UIManager.getIcon("OptionPane.questionIcon");
		default:
			return null;
		}
	}

	/**
	 * A panel with a bold line of text over plain text, then an optional component.
	 * @param selectable whether the plain text can be selected (and copied).
	 */
	public static JComponent createContentPanel(String boldText, String plainText, JComponent component,
			boolean selectable) {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setOpaque(false);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(0, 0, 6, 0);
		if (boldText != null) {
			JLabel bold = new JLabel(boldText);
			bold.setFont(bold.getFont().deriveFont(Font.BOLD));
			panel.add(bold, c);
			c.gridy++;
		}
		if (plainText != null) {
			JTextArea text = new JTextArea(plainText);
			text.setEditable(false);
			// Focus is what lets the user select and copy the text.
			text.setFocusable(selectable);
			text.setLineWrap(true);
			text.setWrapStyleWord(true);
			text.setOpaque(false);
			// Not opaque, with a fully transparent background, so the dialog's background shows
			// through like a label.
			text.setBackground(new Color(0, 0, 0, 0));
			text.setBorder(null);
			text.setFont(UIManager.getFont("Label.font"));
			// Width in columns follows the text length, kept between 10 and 40. A 25-character
			// text gives 25; 300 characters gives 40 and wraps.
			text.setColumns(Math.min(40, Math.max(10, plainText.length())));
			panel.add(text, c);
			c.gridy++;
		}
		if (component != null) {
			// Only the extra component grows vertically.
			c.weighty = 1;
			c.fill = GridBagConstraints.BOTH;
			panel.add(component, c);
		}
		return panel;
	}

	/**
	 * Shows a modal dialog and returns the option (such as DialogFooter.OK_OPTION) of the button
	 * pressed, or DialogFooter.CLOSED_OPTION if the dialog was closed another way.
	 * @param leftControls controls for the left of the footer, or null.
	 * @param options DialogFooter.OK_OPTION, OK_CANCEL_OPTION, YES_NO_OPTION or YES_NO_CANCEL_OPTION.
	 * @param buttonNames new texts for the footer's buttons, in order, or null.
	 * @param listener told of every footer button press, or null.
	 */
	public static int showDialog(Frame owner, String title, int messageType, JComponent content,
			JComponent[] leftControls, int options, int defaultOption, String[] buttonNames,
			ActionListener listener, int escapeKeyBehavior) {
		DialogFooter footer = DialogFooter.createDialogFooter(leftControls == null ? new JComponent[0]
				: leftControls, options, defaultOption, escapeKeyBehavior);
		for (int a = 0; a < footer.dismissControls.length; a++) {
			JComponent c = footer.dismissControls[a];
			// Names go to the right-hand buttons by position. For example, YES_NO_CANCEL_OPTION
			// with {null, "Don't Save"} renames only No.
			if (buttonNames != null && a < buttonNames.length && buttonNames[a] != null && c instanceof JButton) {
				((JButton) c).setText(buttonNames[a]);
			}
			if (listener != null && c instanceof JButton) ((JButton) c).addActionListener(listener);
		}
		QDialog d = new QDialog(owner, title, getIcon(messageType), content, footer, true);
		d.pack();
		d.setLocationRelativeTo(owner);
		// Being modal, this blocks until a footer button or the close box hides the dialog.
		d.setVisible(true);
		// Disposed once hidden. The footer still holds the pressed button, read below.
		d.dispose();
		// Closing by the close box leaves no button pressed, which gives CLOSED_OPTION.
		return footer.getLastSelectedOption();
	}
}
