/*
 * Modal dialog for choosing how SWF export stores images: PNG or JPEG, plus a JPEG quality. Values
 * live in the PreferenceManager as a boolean and a float from 0 to 1. The constructor sets the
 * texts, builds the layout and copies the stored values into the controls. OK writes the controls
 * back to the preferences, and Cancel reloads them from the preferences to discard edits. Both
 * then hide the dialog.
 */
package com.t4l.animation.export;

import com.t4l.i18n.Localizable;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;

public class SWFPrefDialog extends JDialog implements Localizable {
    JLabel formatLabel = new JLabel();
    JRadioButton pngButton = new JRadioButton();
    JRadioButton jpegButton = new JRadioButton();
    JLabel qualityLabel = new JLabel();
    JSlider qualitySlider = new JSlider();
    JButton cancelButton = new JButton();
    JButton okButton = new JButton();

    JLabel highLabel1 = new JLabel();
    JLabel highLabel2 = new JLabel();
    JLabel lowLabel1 = new JLabel();
    JLabel lowLabel2 = new JLabel();

    PreferenceManager prefs;

    /**
     * Cancel must reload the preferences, because otherwise the next showing would display the
     * edits the user threw away. Hiding the dialog ends the blocking modal show.
     */
    ActionListener exitListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            Object src = e.getSource();
            if (src == okButton) {
                saveSettings();
            } else if (src == cancelButton) {
                loadSettings();
            }

            setVisible(false);
        }
    };

    /**
     * Quality only matters for JPEG, so the slider is greyed out while PNG is picked.
     */
    ActionListener currentFormatListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            boolean isJPEG = jpegButton.isSelected();
            qualitySlider.setEnabled(isJPEG);
        }
    };

    public SWFPrefDialog(JFrame host, PreferenceManager prefs) {
        // The true flag makes the dialog modal, so a caller's setVisible(true) blocks until the
        // dialog hides itself.
        super(host, true);

        this.prefs = prefs;

        // Texts are set before pack() so the packed size fits them. updateLocale never reads its
        // argument, so null is accepted here.
        updateLocale(null);

        getContentPane().setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        JPanel buttons = new JPanel(new GridBagLayout());
        JPanel panel = new JPanel(new GridBagLayout());

        // Inner panel rows: 0 holds the label and radio buttons, 1 the quality label, 2 the slider
        // (both spanning two columns), 3 the low and high labels pinned west and east under the
        // slider ends.
        c.gridx = 0;
        c.gridy = 0;
        c.insets = new Insets(3, 3, 3, 3);
        panel.add(formatLabel, c);

        JPanel buttonPanel = new JPanel();
        buttonPanel.add(jpegButton);
        buttonPanel.add(pngButton);

        c.gridx++;
        c.weightx = 1;
        panel.add(buttonPanel, c);

        // The group keeps the two radio buttons mutually exclusive.
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(pngButton);
        buttonGroup.add(jpegButton);

        pngButton.addActionListener(currentFormatListener);
        jpegButton.addActionListener(currentFormatListener);

        c.gridx = 0;
        c.gridy++;
        c.weighty = 0;
        c.weightx = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 2;
        panel.add(qualityLabel, c);

        c.gridy++;
        panel.add(qualitySlider, c);

        c.gridy++;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = 1;
        panel.add(lowLabel1, c);

        c.gridx++;
        c.anchor = GridBagConstraints.EAST;
        panel.add(highLabel1, c);

        // The constraints object is reused, so every field that differs for the content pane is
        // reset here: panel in row 0, buttons in row 1.
        c.gridx = 0;
        c.gridy = 0;

        c.weightx = 0;
        c.weighty = 0;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(6, 6, 6, 6);
        getContentPane().add(panel, c);

        c.gridy++;
        getContentPane().add(buttons, c);

        // This empty panel takes any spare width (weightx 1), which keeps Cancel and OK toward the
        // right.
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.fill = GridBagConstraints.NONE;
        buttons.add(new JPanel(), c);

        c.gridx++;
        c.weightx = 0;
        buttons.add(cancelButton, c);

        c.gridx++;
        buttons.add(okButton, c);

        // The low and high scale labels share a smaller 10-point copy of the default font.
        highLabel1.setFont(highLabel1.getFont().deriveFont(10f));
        highLabel2.setFont(highLabel1.getFont());
        lowLabel1.setFont(highLabel1.getFont());
        lowLabel2.setFont(highLabel1.getFont());

        // setSelected fires no action event, so loadSettings sets the slider's enabled state
        // itself rather than relying on currentFormatListener.
        loadSettings();

        cancelButton.addActionListener(exitListener);
        okButton.addActionListener(exitListener);

        pack();

        // Pressing Enter activates OK.
        getRootPane().setDefaultButton(okButton);
        setLocationRelativeTo(null);
        setResizable(false);
    }

    /**
     * With nothing stored, JPEG is selected and the quality is 0.8, which becomes slider value 80.
     * The cast truncates, so a stored 0.805 also shows 80.
     */
    public void loadSettings() {
        boolean png = prefs.getBoolean("swf.export.usePNG", false);
        pngButton.setSelected(png);
        jpegButton.setSelected(!png);

        int quality = (int)(prefs.getFloat("swf.export.jpegQuality", 0.8f) * 100f);
        qualitySlider.setValue(quality);
        qualitySlider.setEnabled(!png);
    }

    /**
     * The quality is saved even when PNG is chosen, so it survives switching formats. For example,
     * slider value 75 is stored as 0.75.
     */
    public void saveSettings() {
        prefs.setBoolean("swf.export.usePNG", pngButton.isSelected());

        float quality = qualitySlider.getValue();
        quality /= 100f;
        prefs.setFloat("swf.export.jpegQuality", quality);
    }

    public void updateLocale(Locale locale) {
        setTitle(Strings.Get("flash.export.dialogTitle"));
        formatLabel.setText(Strings.Get("flash.export.format"));
        pngButton.setText(Strings.Get("flash.export.pngFormat"));
        jpegButton.setText(Strings.Get("flash.export.jpegFormat"));
        qualityLabel.setText(Strings.Get("flash.export.jpegQuality"));
        qualitySlider.setToolTipText(Strings.Get("flash.export.qualitySliderTip"));

        lowLabel1.setText(Strings.Get("ImageToolkitEditor.LowQualityLabel"));
        lowLabel2.setText(Strings.Get("ImageToolkitEditor.LowQualityLabel"));

        highLabel1.setText(Strings.Get("ImageToolkitEditor.HighQualityLabel"));
        highLabel2.setText(Strings.Get("ImageToolkitEditor.HighQualityLabel"));

        okButton.setText(Strings.Get("OK"));
        cancelButton.setText(Strings.Get("cancel"));
    }
}
