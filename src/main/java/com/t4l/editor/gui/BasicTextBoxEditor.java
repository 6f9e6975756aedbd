/*
 * Abstract editor panel that chooses how the selected text boxes are shown: as a plain box, as a
 * scroll pane, or as one of four bubble shapes, plus whether a background fill is drawn and in
 * which colour. A single shared ActionListener works out which control fired and calls the
 * matching do… method with fixed shape arguments or the control's current value. updateComponents
 * runs the other way, reading getTextBoxTypes, isTextBoxScrollables, isBackgroundActive and
 * getBackgroundColor back into the controls. Both paths share the adjusting counter, so the
 * listener ignores the events that these programmatic updates fire.
 */
package com.t4l.editor.gui;

import com.t4l.Tech4Learning;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.TextBoxEditor;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.swing.ColorWell;
import com.t4l.util.Strings;
import com.t4l.visual.VisualBubble;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JToolBar;

public abstract class BasicTextBoxEditor extends TextBoxEditor
{
    /**
     * Static icons loaded from resources beside the Tech4Learning class, so every editor instance
     * shares one copy of each image.
     */
    public static final ImageIcon  circleIcon = new ImageIcon(Tech4Learning.class.getResource("resources/panelTextCircle.png")); //$NON-NLS-1$
    public static final ImageIcon  cloudIcon = new ImageIcon(Tech4Learning.class.getResource("resources/panelTextCloud.png")); //$NON-NLS-1$
    public static final ImageIcon  squareIcon = new ImageIcon(Tech4Learning.class.getResource("resources/panelTextRect.png")); //$NON-NLS-1$
    public static final ImageIcon  flowIcon = new ImageIcon(Tech4Learning.class.getResource("resources/panelTextFlow.png")); //$NON-NLS-1$
    public static final ImageIcon  boxIcon = new ImageIcon(Tech4Learning.class.getResource("resources/panelTextBox.png")); //$NON-NLS-1$
    public static final ImageIcon  scrollIcon = new ImageIcon(Tech4Learning.class.getResource("resources/panelTextScroll.png")); //$NON-NLS-1$

    /**
     * Counter that is above zero while updateComponents is writing to the controls or while a
     * listener call is in progress; the listener returns at once when it is raised, so
     * programmatic setSelected/setColor calls never write back into the document.
     */
    int adjusting = 0;

    LocalizedToggleButton  boxButton = new LocalizedToggleButton(boxIcon);
    LocalizedToggleButton  scrollButton = new LocalizedToggleButton(scrollIcon);

    LocalizedToggleButton  circleBubbleButton = new LocalizedToggleButton(circleIcon);
    LocalizedToggleButton  cloudBubbleButton = new LocalizedToggleButton(cloudIcon);
    LocalizedToggleButton  squareBubbleButton = new LocalizedToggleButton(squareIcon);
    LocalizedToggleButton  flowBubbleButton = new LocalizedToggleButton(flowIcon);
    LocalizedLabel          label = new LocalizedLabel(new LocalizedString.Basic(Strings.getDefaultStrings(),"TextBubbleEditor.border")); //$NON-NLS-1$
    /**
     * Starts white and black only until the first update; updateComponents replaces the background
     * colour from getBackgroundColor on each call.
     */
    ColorWell   backgroundColor = new ColorWell(Color.white);
    ColorWell   strokeColor = new ColorWell(Color.black);
    LocalizedCheckBox  backgroundCheckbox = new LocalizedCheckBox("TextBoxEditor.BackgroundCheckBox"); //$NON-NLS-1$
    JToolBar toolbar = new JToolBar();

    ActionListener  actionListener = new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            // Drops events fired while the controls are being synced, and events re-raised from
            // inside a do… call that is already running.
            if (adjusting > 0) return;

            // Raised before any work and lowered in the finally block, so the counter returns to
            // its previous value even when a do… method throws.
            adjusting++;
            try {
                Object  src = e.getSource();
                if (src == boxButton) {
                    doScrollPaneOnly(false);
                }
                else if (src == scrollButton) {
                    doScrollPaneOnly(true);
                }
                else if (src == circleBubbleButton) {
                    doBubbleType(VisualBubble.BODY_ELLIPSE, VisualBubble.TAIL_CURVED);
                }
                else if (src == squareBubbleButton) {
                    doBubbleType(VisualBubble.BODY_RECTANGLE, VisualBubble.TAIL_STRAIGHT);
                }
                else if (src == cloudBubbleButton) {
                    doBubbleType(VisualBubble.BODY_BUBBLE, VisualBubble.TAIL_BUBBLED);
                }
                else if (src == flowBubbleButton) {
                    doBubbleType(VisualBubble.BODY_RECTANGLE, VisualBubble.TAIL_ARROW);
                }
                else if (src == backgroundColor) {
                    // The colour wells pass their current colour along with the inherited
                    // eventKey, instead of a fixed value as the shape buttons do.
                    doBackgroundFill(backgroundColor.getColor(), eventKey);
                }
                else if (src == strokeColor) {
                    doStrokeFill(strokeColor.getColor(), eventKey);
                }
                else if (src == backgroundCheckbox) {
                    doBackgroundActive(backgroundCheckbox.isSelected());
                }
            }
            catch(LockedException lockedException)
            {
                lockedException.printStackTrace();
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            finally {
                adjusting--;
            }
        }
    };

    public BasicTextBoxEditor(ApplicationFrame appFrame) {
        super(appFrame);
        // The order of the add calls sets the left-to-right order of the buttons in the toolbar:
        // box, scroll, square, cloud, circle, flow.
        toolbar.setFloatable(false);
        toolbar.add(boxButton);
        toolbar.add(scrollButton);
        toolbar.add(squareBubbleButton);
        toolbar.add(cloudBubbleButton);
        toolbar.add(circleBubbleButton);
        toolbar.add(flowBubbleButton);
        boxButton.setToolTipText(new LocalizedString.Basic("TextBoxEditor.box.buttonTip")); //$NON-NLS-1$
        scrollButton.setToolTipText(new LocalizedString.Basic("TextBoxEditor.scroll.buttonTip"));  //$NON-NLS-1$
        flowBubbleButton.setToolTipText(new LocalizedString.Basic("TextBoxEditor.flow.buttonTip"));  //$NON-NLS-1$
        circleBubbleButton.setToolTipText(new LocalizedString.Basic("TextBoxEditor.circle.buttonTip"));  //$NON-NLS-1$
        cloudBubbleButton.setToolTipText(new LocalizedString.Basic("TextBoxEditor.cloud.buttonTip"));  //$NON-NLS-1$
        squareBubbleButton.setToolTipText(new LocalizedString.Basic("TextBoxEditor.square.buttonTip"));  //$NON-NLS-1$

        backgroundColor.setToolTipText(new LocalizedString.Basic("TextBoxEditor.backgroundWellTip")); //$NON-NLS-1$
        // Only the background well and the toggle/checkbox controls are registered with the shared
        // listener here.
        backgroundColor.addActionListener(actionListener);

        backgroundCheckbox.addActionListener(actionListener);
        boxButton.addActionListener(actionListener);
        scrollButton.addActionListener(actionListener);
        squareBubbleButton.addActionListener(actionListener);
        cloudBubbleButton.addActionListener(actionListener);
        circleBubbleButton.addActionListener(actionListener);
        flowBubbleButton.addActionListener(actionListener);
    }

    @Override
    public JComponent[][] getComponents() {
        // Two layout rows: the border label with the shape toolbar, then the background checkbox
        // with its colour well.
        return new JComponent[][] {
                { label, toolbar },
                { backgroundCheckbox, backgroundColor },
        };
    }

    @Override
    public void updateComponents() {
        // The counter is raised before the null check, so the early return still goes through the
        // finally block and lowers it.
        adjusting++;
        try {
            DocumentEditor  docEditor = getDocumentEditor();
            if (docEditor == null) {
                return;
            }

            // Every toggle is cleared first, so if the selection holds mixed types or a code with
            // no button, no button stays highlighted.
            boxButton.setSelected(false);
            circleBubbleButton.setSelected(false);
            cloudBubbleButton.setSelected(false);
            scrollButton.setSelected(false);
            squareBubbleButton.setSelected(false);
            flowBubbleButton.setSelected(false);

            backgroundCheckbox.setSelected(isBackgroundActive());
            backgroundColor.setColor(getBackgroundColor());

            int[]   types = getTextBoxTypes();
            // An empty types array starts as false, so nothing is selected; for {2582, 2582} the
            // flag stays true, while for {TYPE_PLAIN, 3352} the loop sets it false and every
            // button stays cleared.
            boolean    typesAreTheSame = (types.length > 0);
            for (int i = 1; i < types.length; i++) {
                if (types[i] != types[0]) {
                    typesAreTheSame = false;
                }
            }

            boolean[]   scrollables = isTextBoxScrollables();
            // Show the scroll button only if all of the selected objects
            // are scrollable.
            scrollButton.setVisible(true);
            // An empty scrollables array leaves the scroll button visible, because the loop never
            // runs.
            for (int i = 0; i < scrollables.length; i++) {
                if (!scrollables[i]) {
                    scrollButton.setVisible(false);
                }
            }
            // Bubble types combine both doBubbleType arguments: (first << 8) | second.
            if (typesAreTheSame) {
                // Reached only when every selected box has the same type; a code not listed below
                // leaves every button cleared.
                if (types[0] == TYPE_PLAIN) {
                    boxButton.setSelected(true);
                }
                else if (types[0] == TYPE_SCROLL_PANE) {
                    scrollButton.setSelected(true);
                }
                else if (types[0] == 3352) {
                    flowBubbleButton.setSelected(true);
                }
                else if (types[0] == 2582) {
                    circleBubbleButton.setSelected(true);
                }
                else if (types[0] == 3349) {
                    squareBubbleButton.setSelected(true);
                }
                else if (types[0] == 2839) {
                    cloudBubbleButton.setSelected(true);
                }
            }
        }
        finally {
            // Lowered in finally so that an exception from any getter still re-enables the
            // listener.
            adjusting--;
        }
    }
}
