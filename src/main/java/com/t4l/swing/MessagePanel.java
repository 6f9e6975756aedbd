/*
 * Lays out a message dialog's body on a GridBagLayout: an optional icon at the left, wrapped
 * message text, an optional read-only scrolling text area, optional "always apply" and "don't show
 * again" check boxes, and a row of buttons pushed to the right. Every button shares the listener
 * passed in, and the caller works out which one was pressed from its position among the row's
 * buttons. Once the panel is inside a dialog, updateDefaultButton must be given that dialog's root
 * pane for the last button to become the default and take focus. The check box getters are meant
 * to be read after the dialog closes.
 */
package com.t4l.swing;

import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

class MessagePanel extends JPanel
{
    IconPanel iconPanel;
    JTextArea messageTextArea;
    JTextArea scrollingTextArea;
    JCheckBox dontShowAgain;
    JCheckBox alwaysApply;
    SimpleTextBox messageTextBox;
    JButton[] buttons;
    Icon icon;
    String text;
    Font font;
    String scrollingPanelText;
    boolean makeLastButtonDefault;

    public MessagePanel(Icon icon, String text, String scrollingPanel,
            Font font, String alwaysApplyKey, String dontShowAgainKey,
            String[] buttons, boolean makeLastButtonDefault,
            ActionListener buttonListener, boolean equalizeButtons) {
        super(new GridBagLayout());

        // The default font is the plain Dialog family at the platform dialog size, rounded to the
        // nearest point; for example, 12.6 becomes 13.
        if (font == null) {
            font = new Font("Dialog", Font.PLAIN, (int) (MiscAWT
                    .getDialogFontSize() + .5f));
        }

        this.icon = icon;
        this.text = text;
        this.font = font;
        this.scrollingPanelText = scrollingPanel;
        this.makeLastButtonDefault = makeLastButtonDefault;

        GridBagConstraints c = new GridBagConstraints();
        // A single constraints object is reused for every add, so each field set carries into
        // later components until it is changed.
        c.insets = new Insets(12, 12, 12, 12);
        c.gridx = 0;
        c.gridy = 0;
        if (icon != null) {
            c.weightx = 0.0;
            c.weighty = 0.0;
            c.anchor = GridBagConstraints.NORTH;
            c.fill = GridBagConstraints.NONE;
            iconPanel = new IconPanel(icon);
            c.gridheight = 1;
            // When a scrolling area follows, the icon spans two rows so that both the message row
            // and the scrolling row sit to its right.
            if (scrollingPanelText != null) c.gridheight++;
            add(iconPanel, c);
            c.gridx++;
            c.gridheight = 1;
        }

        // REMAINDER makes the text and scrolling area take every column right of the icon, or the
        // full width when there is no icon.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 0.0;
        c.anchor = GridBagConstraints.NORTH;
        if (text != null) {
            messageTextBox = new SimpleTextBox(font, text, Color.black, true);
            messageTextBox.setAlignment(SimpleTextBox.ALIGN_LEFT);
            SimpleTextBoxComponent messageTextBoxComponent = new SimpleTextBoxComponent(
                    messageTextBox, 350f);
            add(messageTextBoxComponent, c);
            c.gridy++;
        }

        if (scrollingPanelText != null) {
            scrollingTextArea = new JTextArea();
            scrollingTextArea.setFont(font);
            scrollingTextArea.setLineWrap(true);
            scrollingTextArea.setWrapStyleWord(true);
            scrollingTextArea.setEditable(false);
            JScrollPane theScrollingPanel = new JScrollPane(scrollingTextArea);
            // Only the scrolling area gets vertical weight, so it receives any extra height.
            c.weighty = 1.0;
            add(theScrollingPanel, c);
            scrollingTextArea.setText(scrollingPanelText);
        }
        c.gridy++;

        c.weightx = 1.0;
        c.weighty = 0.0;
        // gridx goes back to 0, so the check boxes and button row start under the icon's column as
        // well.
        c.gridx = 0;
        c.gridheight = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets = new Insets(3, 12, 3, 13);

        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        if (alwaysApplyKey != null) {
            alwaysApply = new JCheckBox(Strings.Get("MessageDialog.AlwaysApplyLabel"));
            add(alwaysApply, c);
            c.gridy++;
        }

        if (dontShowAgainKey != null) {
            dontShowAgain = new JCheckBox(Strings.Get("MessageDialog.DontShowAgainLabel"));
            add(dontShowAgain, c);
            c.gridy++;
        }

        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 0, 0);
        JPanel buttonRow = new JPanel(new GridBagLayout());
        add(buttonRow, c);

        // A null or empty list becomes a single OK button, so the length - 1 indexing below always
        // finds an element.
        if (buttons == null || buttons.length == 0) {
            buttons = new String[] { Strings.Get("MessageDialog.OK") };
        }

        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.CENTER;
        c.gridwidth = 1;
        c.weightx = 1.0;
        c.insets = new Insets(0, 0, 0, 0);
        // An empty filler panel in column 0 takes all the horizontal weight and pushes the
        // buttons, which have weight 0, to the right. It is not a JButton, so the shared
        // listener's position count skips it and starts at 0 with the first button.
        buttonRow.add(new JPanel(), c);
        c.gridx++;
        c.gridwidth = 1;

        c.weightx = 0.0;
        c.insets = new Insets(10, 10, 10, 10);
        this.buttons = new JButton[buttons.length];
        // Buttons take columns 1 onward in array order, so the index the listener computes matches
        // the index into the button text array.
        for (int i = 0; i < buttons.length; i++) {
            this.buttons[i] = new JButton(buttons[i]);
            this.buttons[i].addActionListener(buttonListener);
            buttonRow.add(this.buttons[i], c);
            c.gridx++;
        }

        if (makeLastButtonDefault) {
            // setDefaultCapable alone does not make this button the default; updateDefaultButton
            // does that once a root pane exists.
            this.buttons[this.buttons.length - 1].setDefaultCapable(true);
        }

        if (equalizeButtons) MiscAWT.equalizeButtons(this.buttons);
    }

    public boolean isDontShowAgainSelected() {
        // Returns false when the check box was never created because no key was passed.
        if (dontShowAgain == null)
            return false;
        else
            return dontShowAgain.isSelected();
    }

    public boolean isAlwaysApplySelected() {
        if (alwaysApply == null)
            return false;
        else
            return alwaysApply.isSelected();
    }

    public void updateDefaultButton(JRootPane rootPane) {
        // When makeLastButtonDefault is false, this changes nothing on the root pane.
        if (makeLastButtonDefault) {
            rootPane.setDefaultButton(buttons[buttons.length - 1]);
            buttons[buttons.length - 1].requestFocus();
        }
    }
}
