/*
 * Edits the slide show timing: whether slides advance automatically, the delay between slides
 * chosen on a slider, and whether the show loops. Control events go through update, which either
 * writes predefined settings directly or, for the document's own settings, builds a SetSlideShow
 * action and performs it through the document editor's action manager. updateComponents then
 * copies the settings back into the controls, and the updatingControls counter stops those
 * programmatic changes from re-entering update. Slider use on document settings is bracketed by a
 * lock on the root's SlideShowDuration property, taken on mouse press and released either on a
 * plain click or by a hook after the final duration action runs.
 */
package com.t4l.slideshow.editor;

import com.t4l.action.Action;
import com.t4l.action.ActionHook;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.Inspector;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.math.LinearFunction;
import com.t4l.prefs.general.UIPreference;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.slideshow.action.SetSlideShowDurationAction;
import com.t4l.slideshow.action.SetSlideShowLoopingAction;
import com.t4l.swing.BetterSlider;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A class that edits the slide show duration. In more detail, it lets you set
 * the time between slide changes, and whether we should repeat the slide show
 * from the beginning when we reach the end.
 */
public class SlideShowDurationEditor extends SlideShowEditor {

    /**
     * Duration bounds in milliseconds; the slider's 0..100 range is mapped onto them.
     */
    private static final int MAX_DURATION = 10000;
    private static final int MIN_DURATION = 250;

    LocalizedLabel changePicturesLabel = new LocalizedLabel(Strings
            .getDefaultStrings(), "SlideShow.ChangePictures");

    LocalizedLabel durationLabel = new LocalizedLabel();

    LocalizedCheckBox repeatCheckBox = new LocalizedCheckBox("SlideShow.Repeat");

    LocalizedCheckBox automaticAdvanceCheckBox = new LocalizedCheckBox(
            "SlideShow.AutomaticAdvance");

    BetterSlider durationSlider = new BetterSlider(0, 100);

    /**
     * Pairs MIN_DURATION with the slider minimum and MAX_DURATION with its maximum; evaluate turns
     * a duration into a slider position and evaluateInverse turns a position back into
     * milliseconds.
     */
    LinearFunction durationToSliderFunction = new LinearFunction(
            MIN_DURATION, durationSlider.getMinimum(),
            MAX_DURATION, durationSlider.getMaximum());

    /**
     * A depth counter, not a flag: updateComponents raises it while it sets control values, and
     * update and the slider listener return early while it is above zero, so refreshing the
     * controls never sends changes back to the settings.
     */
    int updatingControls = 0;

    @Override
    public JComponent[][] getComponents() {

        // Rows of two cells, where null leaves the first cell of a row empty;
        // SlideShowEditor.setEnabled walks this same array.
        return new JComponent[][] { { null, automaticAdvanceCheckBox },
                { changePicturesLabel, durationSlider },
                { null, durationLabel }, { null, repeatCheckBox } };
    }

    /** Respond to changes in any of the controls */
    protected void update(Object source) {

        if (updatingControls > 0)
            return;

        try {
            // Stays null in predefined mode, where the settings are changed in place instead.
            Action action = null;

            Action.InitiatingActionContext context = getDocumentEditor()
                    .getActionManager().newActionContext();

            if (source == repeatCheckBox) {

                if (isSlideShowSettingsPredefined()) {

                    getSlideShowSettings().setLooping(
                            repeatCheckBox.isSelected());
                    updateComponents();

                } else {

                    boolean looping = repeatCheckBox.isSelected();
                    action = new SetSlideShowLoopingAction(context, looping);
                }

            } else if (source == automaticAdvanceCheckBox) {
                // The check box shows automatic advance, while the settings and the action take
                // the opposite, manual flag; the action gets a null duration so only the flag is
                // passed.
                boolean manually = !automaticAdvanceCheckBox.isSelected();

                if (isSlideShowSettingsPredefined()) {

                    getSlideShowSettings().setChangingManually(manually);
                    updateComponents();

                } else {

                    action = new SetSlideShowDurationAction(context,
                            new Boolean(manually), null);
                }

            } else if (source == durationSlider) {

                int sliderValue = durationSlider.getValue();

                // Slider position back to milliseconds, truncated to int; with the pairing above,
                // position 0 gives 250 and position 100 gives 10000.
                int duration = (int) durationToSliderFunction
                        .evaluateInverse(sliderValue);

                if (isSlideShowSettingsPredefined()) {

                    getSlideShowSettings().setDefaultSlideDurationInMillis(
                            duration);
                    updateComponents();

                } else {

                    action = new SetSlideShowDurationAction(context, null,
                            new Long(duration));
                }
            }

            if (action != null) {
                // A set transaction ID means mousePressed acquired the duration lock, so a hook
                // releases that lock after the action runs and clears the ID; actions taken with
                // no open slider transaction get no hook.
                if (sliderTransactionID != -1) {
                    // release the slider's locks once the action has run
                    action.addActionHook(new ActionHook() {

                        @Override
                        public void run(Action.ActionContext context, Action action) {
                            context.getDocumentEditor().getActionManager()
                                    .releaseLocks(
                                            sliderTransactionID,
                                            DocumentNodeLock.lockProperties(
                                                    "Root.SlideShowDuration",
                                                    getDocumentEditor()
                                                            .getDocument()
                                                            .getRoot()));
                            sliderTransactionID = -1;
                        }

                    });
                }

                getDocumentEditor().getActionManager().perform(action);
            }

            // Re-reads the settings into the controls; the updatingControls counter blocks the
            // events this causes.
            updateComponents();

        } catch (Exception e) {
            // Failures are printed rather than thrown, so an error never escapes the Swing
            // listener.
            ErrorManager.println(e);
        }
    }

    /** For all non-slider related controls. */
    ActionListener actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            update(e.getSource());
        }
    };

    /** Whether the current slider interaction is a drag */
    boolean sliderDragging = false;

    /** The transaction ID of the current slider usage */
    long sliderTransactionID = -1;

    /** For the slider specifically */
    ChangeListener durationChangeListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {

            if (updatingControls > 0)
                return;

            // While the value is still adjusting only the drag state is recorded and no action is
            // sent; the duration is applied once adjusting stops, so a drag gives one action
            // rather than one per step.
            if (durationSlider.getValueIsAdjusting())
                doDrag();
            else
                finishDrag();

            // Refreshes the label so it follows the slider position while a transaction or a
            // predefined drag is open.
            updateComponents();
        }

        /** Marks the current slider interaction as a drag */
        private void doDrag() {
            sliderDragging = true;
        }

        /** When the drag is finished, performs the last action */
        private void finishDrag() {
            // Without a transaction the locks were never acquired, so no action is sent;
            // predefined settings take no locks and are set directly.
            if (sliderTransactionID != -1 || isSlideShowSettingsPredefined()) {
                update(durationSlider);
            }

            sliderDragging = false;
        }

    };

    LocalizedString afterString = new LocalizedString.Basic(Strings
            .getDefaultStrings(), "SlideShowDurationEditor.After");

    LocalizedString secondString = new LocalizedString.Basic(Strings
            .getDefaultStrings(), "SlideShowDurationEditor.Second");

    LocalizedString secondsString = new LocalizedString.Basic(Strings
            .getDefaultStrings(), "SlideShowDurationEditor.Seconds");

    /**
     * Below 500 ms the text is 0.25, from 500 to 999 it is 0.5, and from 1000 up it is whole
     * seconds rounded down, so 5125 gives 5. The unit is singular only when millis / 1000 is
     * exactly 1, so 1999 reads 1 second while 750 reads 0.5 seconds.
     */
    private LocalizedString durationToString(int millis) {

        String durString = "";

        if (millis < 500) {

            durString = "0.25";

        } else if (millis < 1000) {

            durString = "0.5";

        } else {
            durString = Integer.toString(millis / 1000);
        }

        // TODO: localize?
        return new LocalizedString.Complex().append(afterString).append(" ")
                .append(durString).append(" ").append(
                        (millis / 1000 == 1) ? secondString : secondsString);
    }

    /** Constructor as the Editor super one */
    public SlideShowDurationEditor(ApplicationFrame frame, Inspector inspector,
            VisualCanvasSlideShowSettings settings) {
        super(frame, inspector, settings);

        // Keeps the preferred height but asks for a width of 10, so the slider's own preferred
        // width doesn't widen the layout.
        durationSlider.setPreferredSize(new Dimension(10, durationSlider
                .getPreferredSize().height));

        durationSlider.addChangeListener(durationChangeListener);
        repeatCheckBox.addActionListener(actionListener);
        automaticAdvanceCheckBox.addActionListener(actionListener);

        // Document settings lock the root's SlideShowDuration property for each press; predefined
        // settings take no lock.
        durationSlider.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                sliderDragging = false;
                if (!isSlideShowSettingsPredefined()) {
                    // Cleared first, so a failed acquire leaves no old ID behind and finishDrag
                    // then sends no action.
                    sliderTransactionID = -1;
                    long transactionID = Action.ActionIDGenerator.nextLong();
                    if (getDocumentEditor().getActionManager().acquireLocks(
                            transactionID,
                            DocumentNodeLock.lockProperties(
                                    "Root.SlideShowDuration",
                                    getDocumentEditor().getDocument().getRoot()))) {
                        sliderTransactionID = transactionID;
                    } else {
                        // the locks could not be acquired: send a release to the slider
                        MiscAWT.runInEventDispatchThread(false, new Runnable() {

                            @Override
                            public void run() {
                                durationSlider
                                        .dispatchEvent(new MouseEvent(
                                                durationSlider,
                                                MouseEvent.MOUSE_RELEASED,
                                                System.currentTimeMillis(),
                                                0, e.getX(), e.getY(), 0, false));
                            }

                        });
                    }
                }
            }

            public void mouseReleased(MouseEvent e) {
                // A press and release with no drag sends no action, so the lock is released here;
                // after a drag the release is left to the hook added in update.
                if (!isSlideShowSettingsPredefined() && !sliderDragging) {
                    getDocumentEditor().getActionManager().releaseLocks(
                            sliderTransactionID,
                            DocumentNodeLock.lockProperties(
                                    "Root.SlideShowDuration",
                                    getDocumentEditor().getDocument().getRoot()));
                    sliderTransactionID = -1;
                    updateComponents();
                }
            }
        });

        // Sets the localized tooltip once at construction.
        updateEditorLocale(null);
    }

    public boolean shouldShow() {
        return true;
    }

    /**
     * Document settings are edited only when they exist and the frame is in slide mode.
     */
    public boolean acceptsSelection() {

        // Predefined settings are always accepted
        if (isSlideShowSettingsPredefined()) {
            return true;
        }

        VisualCanvasSlideShowSettings slideShowSettings = getSlideShowSettings();

        if (slideShowSettings == null)
            return false;

        return "APPLICATION_FRAME_SLIDE_MODE".equals(appFrame.getMode());
    }

    public boolean acceptsObject(DocumentNode obj) {
        return true;
    }

    public void updateComponents() {

        updatingControls++;

        try {
            VisualCanvasSlideShowSettings slideShowSettings = getSlideShowSettings();
            // Without settings every non-label control is disabled and nothing else is updated.
            setEnabled(slideShowSettings != null);

            if (slideShowSettings == null)
                return;

            // While a slider transaction is open, or predefined settings are being dragged, the
            // text follows the slider position, not the stored settings, and automatic advance
            // can't be toggled.
            if (sliderTransactionID != -1 || (sliderDragging && isSlideShowSettingsPredefined())) {
                // The text comes from the slider rather than the stored value, so the label
                // follows the thumb before any action is performed.
                int millis = (int) durationToSliderFunction
                        .evaluateInverse(durationSlider.getValue());
                String durationText = durationToString(millis)
                        .getLocalizedText();
                durationSlider.putClientProperty(
                        "TouchableSliderUI.displayedText", durationText);
                // The label is hidden on touch screens; the same text is still put on the slider
                // under the client property.
                durationLabel.setVisible(!UIPreference.isTouchScreen());
                durationLabel.setText(durationText);

                automaticAdvanceCheckBox.setEnabled(false);

            } else {

                automaticAdvanceCheckBox.setEnabled(true);
                automaticAdvanceCheckBox.setSelected(slideShowSettings
                        .isChangingAutomatically());

                float duration = slideShowSettings
                        .getDefaultSlideDurationInMillis();

                String durationText = durationToString((int) duration)
                        .getLocalizedText();
                durationSlider.putClientProperty(
                        "TouchableSliderUI.displayedText", durationText);
                durationLabel.setVisible(!UIPreference.isTouchScreen());
                durationLabel.setText(durationText);

                // Stored durations that map outside the slider range are clamped to its ends
                // before setValue.
                int sliderValue = (int) durationToSliderFunction
                        .evaluate(duration);

                if (sliderValue < durationSlider.getMinimum()) // compress into
                                                               // the range
                    sliderValue = durationSlider.getMinimum();

                if (sliderValue > durationSlider.getMaximum()) // compress into
                                                               // the range
                    sliderValue = durationSlider.getMaximum();

                durationSlider.setValue(sliderValue);
            }

            // With manual advance the duration slider, its label and the repeat box are all
            // disabled.
            durationSlider.setEnabled(automaticAdvanceCheckBox.isSelected());
            durationLabel.setEnabled(automaticAdvanceCheckBox.isSelected());

            repeatCheckBox.setEnabled(automaticAdvanceCheckBox.isSelected());
            // Repeat shows checked only while it is enabled, so manual advance always shows it
            // cleared even if the settings loop.
            repeatCheckBox.setSelected(slideShowSettings.isLooping()
                    && repeatCheckBox.isEnabled());

        } finally {
            updatingControls--;
        }

    }

    public void updateEditorLocale(Locale l) {
        super.updateEditorLocale(l);
        durationSlider.setToolTipText(Strings
                .Get("SlideShow.DurationSliderTip"));
    }

}
