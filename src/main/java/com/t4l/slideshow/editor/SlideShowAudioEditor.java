/*
 * Inspector editor for a slide show's background sound: a checkbox and label toggle the sound, an
 * edit button opens a detailed panel with a sound library, volume slider and search panel, and a
 * row shows the current sound name with warning or error icons. User input goes through
 * setBackgroundSound and setBackgroundSoundVolume, which write the settings directly when they are
 * predefined and otherwise perform an undoable action through the document editor's action
 * manager. updateComponents pulls state back from the settings, and the updatingControls counter
 * keeps the listeners from writing while that happens. updateWarningText checks the chosen file
 * for export problems and sets the export flag and icons.
 */
package com.t4l.slideshow.editor;

import com.t4l.Tech4Learning;
import com.t4l.action.LockedException;
import com.t4l.animation.export.NewSWFAnimationExporter;
import com.t4l.awt.StyledTextBox;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.Inspector;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedFloatSlider;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.io.MiscIO;
import com.t4l.prefs.general.UIPreference;
import com.t4l.slideshow.SlideShowSoundLibraryPanel;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.slideshow.action.SetSlideShowAudioAction;
import com.t4l.slideshow.action.SetSlideShowAudioVolumeAction;
import com.t4l.swing.AbbreviatedLabel;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.swing.library.LibraryFileLabel;
import com.t4l.tree.DocumentNode;
import com.t4l.util.BasicWeaklyReferencedChangeListener;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Editor for choosing music/sounds to play during a slideshow.
 */
public class SlideShowAudioEditor extends SlideShowEditor
{
    /**
     * Key passed with detailedPanel to showSubpanel when the edit button opens it.
     */
    private static final String DETAILED_PANEL_KEY = "SlideShow.AudioEditorDetailedPanel";
    
    /**
     * Counter, not flag: each listener returns early while it is above zero, and updateComponents
     * raises and lowers it around its writes.
     */
    int updatingControls = 0;
    JPanel detailedPanel = new JPanel();
    
    /**
     * Recomputes the export warning from the current settings; a disabled background sound counts
     * as having no file, so it clears every warning.
     */
    private void updateWarningText() {
        VisualCanvasSlideShowSettings slideShowSettings = getSlideShowSettings();
        String warningString = "";
        boolean warning = false;
        if (slideShowSettings != null) {
            File audio = slideShowSettings.getBackgroundSoundFile();
            String suffix = "";
            if (!slideShowSettings.isUsingBackgroundSound()) {
                audio = null;
            }
            // With no file the suffix stays empty, so neither check below matches and the warning
            // string stays empty.
            if (audio != null) suffix = MiscIO.getFileType(audio, true);
            // Protected formats come first: for "song.m4p" the suffix "m4p" is shown upper-cased
            // as "M4P" in the message, and the error branch below turns export off.
            if (suffix.equals("m4p") || suffix.equals("m4b")) {
                warningString = Strings.Get("movie.export.protectedAudio",suffix.toUpperCase());
                warning = false;
            }else if (audio != null && !NewSWFAnimationExporter.isAudioFileSupported(audio)) {
                warningString = Strings.Get("flash.export.unsupportedAudio");
                warning = true;
            }
        }
        
        //TODO cache the string and only do the setting of text and visibility when string has changed
        if (warningString.length() != 0) {
            // A non-empty string only comes from the branches above, which need non-null settings,
            // so slideShowSettings can be dereferenced here.
            if(!warning){
                // Protected audio can't be exported at all
                slideShowSettings.setExportEnabled(false);
                warningIconLabel.setVisible(false);
                errorIconLabel.setVisible(true);
            }else{
                slideShowSettings.setExportEnabled(true);
                warningIconLabel.setVisible(true);
                errorIconLabel.setVisible(false);}
            // On small screens the message moves into the tooltip of the current sound row instead
            // of taking space in the warning panel.
            if (UIPreference.isSmallScreen()) {
                currentSoundPanel.setToolTipText(warningString);
                warningPanel.setVisible(false);
            } else {
                warningPanel.setVisible(true);
                warningText.setText(warningString);
                currentSoundPanel.setToolTipText(null);
            }
        } else {
            warningIconLabel.setVisible(false);
            errorIconLabel.setVisible(false);
            if (slideShowSettings != null) slideShowSettings.setExportEnabled(true);
            currentSoundPanel.setToolTipText(null);
            warningPanel.setVisible(false);
        }

        // Icon and panel visibility changed, so every editor row's ancestors must be laid out
        // again.
        revalidateAll();
    }
    
    public SlideShowAudioEditor(ApplicationFrame frame, Inspector inspector, VisualCanvasSlideShowSettings settings) {
        super(frame, inspector, settings);
        // Builds the current sound row before the detailed panel; initializeGUI already calls
        // updateWarningText, which needs currentSoundPanel and the icon labels.
        initializeGUI();
        initializeDetailedPanel();
        // Passes this editor and the name updateWarningText, so a UI preference change, such as
        // the small-screen setting read there, reruns the warning layout.
        UIPreference.addChangeListener(new BasicWeaklyReferencedChangeListener<>(this, "updateWarningText"));
        
        frame.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e)
            {
                // Any preference update reloads the library and fills its list again.
                if (e.getPropertyName().equals("preferences.updated")) {
                    // If the mounted libraries have changed, update the library.
                    soundLibrary.update();
                    soundLibrary.populateList(null, true);
                }
            }
        });
        usingBackgroundSoundLabel.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                    // Clicking the text label acts like clicking the checkbox, so the same action
                    // listener applies the change.
                    usingBackgroundSoundBox.doClick();
            }
        });
        // Stop sound previews when the detailed panel is hidden
        detailedPanel.addHierarchyListener(new HierarchyListener() {
            public void hierarchyChanged(HierarchyEvent e) {
                // Fires on any hierarchy change, but only acts once the panel is no longer
                // showing: it turns off previewing on the selected entry and stops all playback.
                if (!detailedPanel.isShowing()) {
                    Object selected = soundLibrary.getList().getSelectedValue();
                    if (selected instanceof ResourceLabel)
                        ((ResourceLabel)selected).setPreviewing(false);
                    ResourceLabel.stopAllPlayback();
                }
            }
        });
        
        // Sets the checkbox tooltip once at construction; later locale changes come in through the
        // override.
        updateEditorLocale(null);
    }
    
    public void updateEditorLocale(Locale locale) {
        super.updateEditorLocale(locale);
        usingBackgroundSoundBox.setToolTipText(Strings.Get("SlideShow.SoundTip"));
    }
    public boolean shouldShow() {return true;} // We apply to slide shows
    /**
     * For each component in the editor rows, invalidates and revalidates it and each ancestor up
     * to, but not including, the first one whose parent isn't a JComponent; null placeholders are
     * skipped.
     */
    private void revalidateAll()
    {
        JComponent[][] components = getComponents();
        for(int a=0; a<components.length; a++)
        {
            for(int b=0; b<components[a].length; b++)
            {
                JComponent c = components[a][b];
                while(c != null && c.getParent() instanceof JComponent)
                {
                    c.invalidate();
                    c.revalidate();
                    c = (JComponent) c.getParent();
                }
            }
        }
    }
    
    // Simple components
    JLabel currentSoundLabel = new AbbreviatedLabel(30);
    LocalizedButton editButton = new LocalizedButton(Strings.getDefaultStrings(), "SlideShow.EditSound");
    
    LocalizedCheckBox usingBackgroundSoundBox = new LocalizedCheckBox("");
    LocalizedLabel usingBackgroundSoundLabel = new LocalizedLabel(Strings.getDefaultStrings(), "SlideShow.Sound");
    JPanel warningPanel = new JPanel(new GridBagLayout());
    JLabel warningIconLabel = new JLabel(Tech4Learning.getIcon("resources/warning.gif"));
    JLabel errorIconLabel = new JLabel(Tech4Learning.getIcon("resources/error.gif"));
    SimpleTextBoxComponent warningText = new SimpleTextBoxComponent(".");
    
    /**
     * Three rows of editor widgets; a null first entry leaves the checkbox column empty for the
     * sound and warning rows.
     */
    public JComponent[][] getComponents() {
        return new JComponent[][] {
            new JComponent[] {usingBackgroundSoundBox, usingBackgroundSoundLabel, editButton},
            new JComponent[] {null, currentSoundPanel },
            new JComponent[] {null, warningPanel},
        };
    }

    private void initializeGUI()
    {
        usingBackgroundSoundBox.addActionListener(simpleListener);

        // Row holding the hidden icons and the current sound name, left-aligned with 3-pixel gaps.
        currentSoundPanel = new JPanel(new FlowLayout(FlowLayout.LEFT,3,0));
        warningIconLabel.setVisible(false);
        errorIconLabel.setVisible(false);
        currentSoundPanel.add(warningIconLabel);
        currentSoundPanel.add(errorIconLabel);
        currentSoundLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        currentSoundPanel.add(currentSoundLabel);
        
        warningText.setAlignment(StyledTextBox.ALIGN_LEFT);
        editButton.addActionListener(simpleListener);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx=0;
        gbc.gridy=0;
        gbc.gridwidth=1;
        gbc.weightx=0.0;
        gbc.weighty=1.0;
        gbc.anchor=gbc.NORTH;
        gbc.fill=gbc.NONE;
        // A Swing component has one parent, so adding the icon labels here takes them out of
        // currentSoundPanel; the icons end up stacked in column 0 of the warning panel.
        warningPanel.add(warningIconLabel,gbc);
        gbc.gridy++;
        warningPanel.add(errorIconLabel,gbc);
        gbc.gridx++;
        // A gridheight of 0 is GridBagConstraints.REMAINDER, so the text fills column 1 down past
        // both icon rows and takes all extra width.
        gbc.gridheight=0;
        gbc.weightx=1.0;
        gbc.fill=gbc.BOTH;
        gbc.gridy=0;
        warningPanel.add(warningText,gbc);
        
        updateWarningText();
    }

    /**
     * Shared by the edit button and the checkbox; it tells them apart by event source.
     */
    ActionListener simpleListener = new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            if (updatingControls > 0) return;
            VisualCanvasSlideShowSettings slideShowSettings = getSlideShowSettings();
            if (e.getSource() == editButton) {
                // Loads the stored volume into the slider, then gives the library's preview
                // playback that volume before the panel is shown.
                volumeSlider.setFloatValue(slideShowSettings.getBackgroundSoundVolume());
                soundLibrary.setPlaybackVolume(volumeSlider.getFloatValue());
                showSubpanel(detailedPanel, DETAILED_PANEL_KEY, true);
            } else if (e.getSource() == usingBackgroundSoundBox) {
                // Passes no file or name, only the new enabled state.
                setBackgroundSound(usingBackgroundSoundBox.isSelected(), null, null);
            }
            
        }
    };

    // Detailed panel widgets
    SlideShowSoundLibraryPanel soundLibrary;
    LocalizedFloatSlider volumeSlider;
    LocalizedLabel volumeLabel;
    private void initializeDetailedPanel() {
        soundLibrary = new SlideShowSoundLibraryPanel(appFrame, this);
        soundLibrary.getList().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e)
            {
                // Only LibraryFileLabel entries with a file that isn't a directory and has a
                // suffix the library supports are applied; choosing one also turns the background
                // sound on.
                if (updatingControls > 0) return;
                Object v = soundLibrary.getList().getSelectedValue();
                if(v instanceof LibraryFileLabel) {
                    LibraryFileLabel l = ((LibraryFileLabel) v);
                    File file = l.getFile();
                    String suffix = l == null ? null : MiscIO.getSuffix(file);
                    if(file != null && !file.isDirectory() && soundLibrary.isFileSuffixSupported(suffix)) {
                        setBackgroundSound(true, l.getFile(), l.getText());
                    }
                }
            }
        });
        JPanel searchPanel = soundLibrary.makeSearchPanel();

        volumeLabel = new LocalizedLabel(Strings.getDefaultStrings(), "SlideShow.Volume");
        // Volume runs from 0 to 1.
        volumeSlider = new LocalizedFloatSlider(0f, 1f, "SlideShow.VolumeSliderTip");
        // A preferred width of 1 lets the horizontal fill set the slider's width instead of its
        // natural width.
        volumeSlider.setPreferredSize(new Dimension(1,volumeSlider.getPreferredSize().height));
        volumeSlider.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                if(updatingControls > 0) return;
                // Saves the volume and applies it to previews at once.
                setBackgroundSoundVolume(volumeSlider.getFloatValue());
                soundLibrary.setPlaybackVolume(volumeSlider.getFloatValue());
            }
        });
        
        detailedPanel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = normalInsets;
        gbc.gridx = 0;
        gbc.gridy = 0;
        // Row 0: the library spans both columns and takes all spare space; row 1 holds the volume
        // label and slider.
        gbc.gridwidth = 2;
        gbc.fill = gbc.BOTH;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        soundLibrary.setOpaque(false);
        detailedPanel.add(soundLibrary, gbc);
        gbc.gridy++;
        gbc.gridwidth = 1;
        gbc.fill = gbc.NONE;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        detailedPanel.add(volumeLabel, gbc);
        gbc.gridx++;
        gbc.fill = gbc.HORIZONTAL;
        gbc.weightx = 1.0;
        detailedPanel.add(volumeSlider, gbc);
        gbc.gridy++;
        gbc.gridx = 0;
        gbc.gridwidth = 2;
        gbc.weightx = 0.0;
        // The search row spans both columns and keeps the HORIZONTAL fill set for the slider.
        detailedPanel.add(searchPanel, gbc);
        Inspector.standardize(detailedPanel);
        // Fills the library list once at build time; the preferences listener repeats these calls
        // later.
        soundLibrary.update();
        soundLibrary.populateList(null, true);
    }
    
    
    
    ActionListener detailedListener = new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
        }
    };
    private JPanel currentSoundPanel;

    
    /**
     * Predefined settings always qualify; otherwise there must be settings and the application
     * frame must be in slide mode.
     */
    public boolean acceptsSelection() {
        //if we are in predefined mode return true;
        if (isSlideShowSettingsPredefined()) return true;
        
        VisualCanvasSlideShowSettings slideShowSettings = getSlideShowSettings();
        if (slideShowSettings == null) return false;
        
        return "APPLICATION_FRAME_SLIDE_MODE".equals(appFrame.getMode());
    }
    
    public boolean acceptsObject(DocumentNode obj) {
        return true;
    }
    
    // Updates components when selection / transition changes
    public void updateComponents()
    {
        // Runs before the counter is raised, so the export flag and icons are refreshed even when
        // there are no settings.
        updateWarningText();
        updatingControls++;
        try
        {
            VisualCanvasSlideShowSettings slideShowSettings = getSlideShowSettings();
            setEnabled(slideShowSettings != null);
            // The return still goes through finally, so the counter is always restored.
            if(slideShowSettings == null) return;
            
            usingBackgroundSoundBox.setSelected(slideShowSettings.isUsingBackgroundSound());
            String selectedFileName = slideShowSettings.getBackgroundSoundFileName();
            // A null or empty file name shows the localized no-sound text.
            if (selectedFileName != null && selectedFileName.length() > 0)
                currentSoundLabel.setText(selectedFileName);
            else
                currentSoundLabel.setText(Strings.Get("SlideShow.NoSound"));
        }
        finally
        {
            updatingControls--;
        }
    }
    
    /**
     * Predefined settings are changed in place and refreshed right away; otherwise the change
     * becomes one undoable action.
     */
    public void setBackgroundSound(boolean soundEnabled, File soundFile, String soundFileName)  {
        if (isSlideShowSettingsPredefined()) {
            getSlideShowSettings().setBackgroundSoundFile(soundFile, soundFileName);
            getSlideShowSettings().setUsingBackgroundSound(soundEnabled);
            updateComponents();
        }else{
            try
            {
                SetSlideShowAudioAction action = new SetSlideShowAudioAction(getDocumentEditor().getActionManager().newActionContext(), soundEnabled, soundFile, soundFileName);
                getDocumentEditor().getActionManager().perform(action);
            }
            catch(LockedException e)
            {
                // If the document is locked, the stack trace is printed and the change is dropped.
                e.printStackTrace();
            }
        }
    }

    /**
     * Same two paths as setBackgroundSound, for volume alone.
     */
    public void setBackgroundSoundVolume(float volume){
        if (isSlideShowSettingsPredefined()) {
            getSlideShowSettings().setBackgroundSoundVolume(volume);
            updateComponents();
        }else{
            try {
                SetSlideShowAudioVolumeAction action = new SetSlideShowAudioVolumeAction(getDocumentEditor().getActionManager().newActionContext(), volume);
                getDocumentEditor().getActionManager().perform(action);
            }catch(LockedException e){
                e.printStackTrace();
            }
        }
    }
}
