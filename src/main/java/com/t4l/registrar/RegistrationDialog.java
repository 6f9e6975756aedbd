/*
 * Shows a frame where the user enters a registration code, buys one, tries the program or quits,
 * and updates the buttons after each edit of the code. Every document change in the code field
 * runs updateButtons. That method asks the Registrar to check the text, and only when the check
 * returns null does it enable Continue, make it the default button and possibly reveal the
 * register-online box. The Registrar drives every decision: whether buying is offered, whether the
 * dialog may be hidden, and where the online-completion page is. When registration is allowed,
 * clipboard text that passes the same check is copied into the field at construction and on each
 * activation.
 */
package com.t4l.registrar;

import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.i18n.LocalizedFormattedTextField;
import com.t4l.swing.ImagePanel;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class RegistrationDialog extends JFrame {
    static final boolean ENABLED = true;

    /**
     * Runs updateButtons on every insert, removal or attribute change in the code field's
     * document, so the buttons follow each keystroke and each programmatic setText.
     */
    DocumentListener listener = new DocumentListener() {
        public void changedUpdate(DocumentEvent e) {
            updateButtons();
        }
        public void insertUpdate(DocumentEvent e) {
            updateButtons();
        }
        public void removeUpdate(DocumentEvent e) {
            updateButtons();
        }
    };

    Registrar registrar;
    JPanel splash;
    SimpleTextBoxComponent stbc;
    JLabel label;
    JTextField textField;

    JButton buyButton, quitButton, tryButton, registerButton;
    JCheckBox registerOnline;

    /**
     * One listener serves all four buttons and dispatches on the event source.
     */
    ActionListener buttonListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            Object src = e.getSource();

            if(src == quitButton) {
                // Calls register with empty text and true before asking the window manager to
                // quit; the result is not examined.
                registrar.register("", "", true);
                WindowManager.tryToQuit(false, false);
            }
            else if(src == tryButton) {
                hide();
            }
            else if(src == buyButton) {
                registrar.buyCode();
            }
            else if(src == registerButton) {
                String text = textField.getText();
                // A null result from register means the text was accepted. The call with false is
                // the same check updateButtons makes, and the call with true is made only after
                // that check has passed.
                String msg = registrar.register(text, null, false);
                boolean happy = (msg == null);

                if(happy) {
                    String r = registrar.register(text, null, true);
                    // A non-null result from the second call is only printed; the dialog stays
                    // open and no URL is opened.
                    if(r != null) {
                        System.err.println("Something is wrong: " + r);
                        return;
                    }
                }

                // The typed code is appended directly to the completion URL as a string.
                if(registerOnline != null && registerOnline.isSelected()) {
                    String url = registrar.getCompletionURL();
                    OSTricks.openURL(url + textField.getText());
                }

                // Goes through the overridden hide, so a locked-down registrar keeps the dialog on
                // screen.
                hide();
            }
        }
    };

    /**
     * Returns false when no completion URL was configured, because the checkbox is then never
     * created.
     */
    public boolean registerOnline() {
        return registerOnline != null && registerOnline.isSelected();
    }

    /**
     * Does nothing while the registrar is locked down, so neither Try nor Continue can dismiss the
     * dialog.
     */
    public void hide() {
        if(registrar.isLockedDown())
            return;
        super.hide();
    }

    public RegistrationDialog(Registrar registrar) {
        super(registrar.registrationDialogTitle());

        // The window icon is set on every platform except Mac.
        if(!OSTricks.usingMac)
            setIconImage(registrar.getIcon());

        splash = new ImagePanel(registrar.getImage());
        this.registrar = registrar;


        JPanel panel = new JPanel(new GridBagLayout());

        label = new JLabel(com.t4l.util.Strings.Get("Registrar.RegCodeLabel"));

        String text = registrar.getText();

        // The explanatory text uses the look and feel's formatted-field font, or the label's font
        // when the UI defaults have none.
        Font f = UIManager.getFont("FormattedTextField.font");
        if(f == null)
            f = label.getFont();
        SimpleTextBox simpleTextBox = new SimpleTextBox(f, text, Color.black, true);
        simpleTextBox.setHorizontalAlignment(0f);
        simpleTextBox.setVerticalAlignment(.5f);
        stbc = new SimpleTextBoxComponent(simpleTextBox, 300f);

        try {
            // Leaving the field commits its text as the value, which fires the value listener;
            // that listener replaces the text with the result of registrar.normalize when the
            // result differs.
            textField = new LocalizedFormattedTextField();
             textField.setColumns(25);
            ((JFormattedTextField)textField).setFocusLostBehavior(JFormattedTextField.COMMIT);
            textField.addPropertyChangeListener("value", new PropertyChangeListener(){
                public void propertyChange(PropertyChangeEvent evt) {
                    String s = ((JFormattedTextField)textField).getText();
                    String normalized = registrar.normalize(s);
                    if(normalized != s) {
                        ((JFormattedTextField)textField).setText(normalized);
                    }
                }
            });
        } catch(Exception e) {
        }

        GridBagConstraints c = new GridBagConstraints();

        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 0.0;
        c.weighty = 1.0;
        c.insets = new Insets(6,6,6,6);

        getContentPane().setLayout(new GridBagLayout());

        // Row 0 holds the splash image and the wrapped text, row 1 the code label and field, and
        // row 2 the register-online box when a completion URL exists.
        panel.add(splash, c);
        c.gridx++;
        stbc.setBorder(new EmptyBorder(6,6,6,6));
        panel.add(stbc, c);

        c.gridx = 0;
        c.gridy++;
        c.weightx = 0.0;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        // When the product is not purchasable, the label, field and checkbox are never added,
        // although the field is still built and listened to.
        if(registrar.isPurchasable()) {
            panel.add(label, c);

            c.gridx++;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.WEST;
            panel.add(textField, c);

            String url = registrar.getCompletionURL();
            if(url != null && url.length() > 0) {
                registerOnline = new JCheckBox(com.t4l.util.Strings.Get("Registrar.RegisterOnlineCheckBox"));
                registerOnline.setSelected(false);
                registerOnline.setEnabled(false);
                registerOnline.setVisible(false);
                c.gridy++;
                
                // The blank label shares the checkbox's cell and takes its preferred size.
                // GridBagLayout skips invisible components, so without the blank the row would
                // collapse while the checkbox is hidden and the packed size would be wrong once it
                // appears.
                JLabel blank = new JLabel(" ");
                blank.setPreferredSize(registerOnline.getPreferredSize());
                panel.add(blank, c);
                
                panel.add(registerOnline, c);
            }
        }

        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.CENTER;
        c.insets = new Insets(10,10,10,10);
        // The content pane stacks the form panel above a full-width button row.
        getContentPane().add(panel, c);

        c.gridy++;
        c.gridx = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(6,6,6,6);
        c.weightx = 1.0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        JPanel buttonRow = new JPanel(new GridBagLayout());
        getContentPane().add(buttonRow, c);
        buyButton = new JButton(Strings.Get("Registrar.BuyItButton"));
        buyButton.setToolTipText(Strings.Get("Frames.buyButtonTip"));
        quitButton = new JButton(Strings.Get("Registrar.QuitButton"));
        tryButton = new JButton(Strings.Get("Registrar.TryItButton"));
        tryButton.setToolTipText(Strings.Get("Frames.tryButtonTip"));
        registerButton = new JButton(Strings.Get("Registrar.ContinueButton"));


        c = new GridBagConstraints();
        c.insets = new Insets(6,6,6,6);

        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;

        // Buttons fill columns from the left: Buy, Quit, Try and Continue when purchasable,
        // otherwise only Quit and Try in columns 0 and 1.
        if(registrar.isPurchasable()) {
            buttonRow.add(buyButton, c);
            c.gridx++;
        }

		buttonRow.add(quitButton, c);
		c.gridx++;


        buttonRow.add(tryButton, c);
        c.gridx++;

        if(registrar.isPurchasable())
            buttonRow.add(registerButton, c);

        textField.getDocument().addDocumentListener(listener);

        // Inserting and then removing a space fires the already attached document listener, so
        // updateButtons sets the initial button states for an empty code.
        textField.setText(" ");
        textField.setText("");

        MiscAWT.equalizeButtons(new JComponent[] { buttonRow });
        pack();

        tryButton.addActionListener(buttonListener);
        quitButton.addActionListener(buttonListener);
        buyButton.addActionListener(buttonListener);
        registerButton.addActionListener(buttonListener);
        setResizable(false);

        // When registration is not allowed, the field is disabled and emptied and the clipboard is
        // never read.
        if(!registrar.canRegister()) {
            textField.setEnabled(false);
            textField.setText("");
        }
        else {
            considerClipboardText();
            // Each activation checks the clipboard again, so a code copied while the dialog was in
            // the background is picked up when the user returns.
            addWindowListener(new WindowAdapter() {
                public void windowActivated(WindowEvent e) {
                    considerClipboardText();

                    // On Mac, bring the window to the front, except on OS X 10.2
                    if(OSTricks.usingMac && System.getProperty("os.version").indexOf("10.2") == -1)
                        toFront();
                }
            });
        }
    }

    /**
     * Copies clipboard plain text into the code field only when, after trimming and normalizing,
     * it passes the registrar's check. Setting the text then runs updateButtons through the
     * document listener. Any exception leaves the field unchanged.
     */
    protected void considerClipboardText() {
        try {
            Object obj = ClipboardManager.getClipboardContents(new String[] { "plain text" });
            String s = registrar.normalize( MiscAWT.getString(obj).trim());
            if(s.length() > 50) // ignore clipboard text too long to be a code
                return;
            if(registrar.register(s, null, false) == null)
                textField.setText(s);
        } catch(Exception e) { }
    }

    /**
     * Holds the register-online choice while the checkbox is hidden; it starts true, so the box
     * first appears checked.
     */
    private boolean lastState = true;
    /**
     * Enables Continue and makes it the default button only while the registrar accepts the
     * current text; Buy and Try are disabled during that time.
     */
    public void updateButtons() {
        String text = textField.getText();
        String msg = registrar.register(text, null, false);

        boolean happy = (msg == null);
        if(happy) {
            buyButton.setEnabled(false);
            tryButton.setEnabled(false);
            quitButton.setEnabled(true);

            registerButton.setEnabled(true);
            registerButton.setDefaultCapable(true);
            getRootPane().setDefaultButton(registerButton);

            // The saved choice is restored only when the box goes from hidden to shown, so later
            // valid edits keep what the user set. Example: the user unchecks the box, an invalid
            // edit stores false in lastState, and the next valid edit shows the box unchecked
            // again.
            if(registrar.showRegisterOnline(text) && registerOnline != null && !registerOnline.isVisible() && !registerOnline.isEnabled()) {
                registerOnline.setVisible(true);
                registerOnline.setEnabled(true);
                registerOnline.setSelected(lastState);
            }
        }
        else {
            buyButton.setEnabled(true);
            // Try stays disabled while the registrar is locked down.
            tryButton.setEnabled(!registrar.isLockedDown());
            quitButton.setEnabled(true);
            registerButton.setEnabled(false);
            // No default button is set while the code is rejected, so Enter has no target.
            getRootPane().setDefaultButton(null);

            // Only a box that is shown and enabled records its state, so repeated invalid edits
            // don't overwrite lastState with the forced false.
            if(registerOnline != null) {
                if(registerOnline.isEnabled())
                    lastState = registerOnline.isSelected();
                registerOnline.setSelected(false);
                registerOnline.setVisible(false);
                registerOnline.setEnabled(false);
            }
        }
    }

}
