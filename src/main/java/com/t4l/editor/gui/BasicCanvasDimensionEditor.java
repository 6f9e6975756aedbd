/*
 * A Swing dialog for changing the size of the current visual canvas, with optional locked
 * proportions and a nine-way anchor choice. The outer editor owns the width and height fields and
 * the two checkboxes, and the inner DetailedPanel lays them out, reacts to their changes and reads
 * and writes the canvas. load() copies the canvas size into the fields in the current units, and
 * save() wraps the field values with the chosen anchor and hands them to setDimensions. The editor
 * registers itself on each current DocumentEditor under a fixed key, so other code can find it
 * with get().
 */
package com.t4l.editor.gui;

import com.t4l.awt.MeasuredDimension2D;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.CanvasDimensionsEditor;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.image.ImageUtilities;
import com.t4l.math.UnitConversion;
import com.t4l.swing.FloatPanel;
import com.t4l.swing.FloatTextField;
import com.t4l.swing.SaveablePanel;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The outer fields must be initialized before detailedPanel, because DetailedPanel's constructor
 * wires listeners onto them and calls load().
 */
public class BasicCanvasDimensionEditor extends CanvasDimensionsEditor {

  /**
   * Key under which the editor is stored on each DocumentEditor, both by the constructor and by
   * docEditorListener, and read back by get().
   */
  private static final String CANVAS_DIMENSION_EDITOR_KEY =
      "canvas.dimension.editor";

  /**
   * Walks the children of node depth first and appends canvases to dest in child order. A
   * VisualCanvasGroup contributes every canvas from getAllCanvases() and is not descended into,
   * and a VisualCanvas is added without looking at its children. Any other node is searched
   * recursively. The group test comes first, so a node that is both is treated as a group. The
   * node passed in is never added itself.
   */
  private static void findCanvases(DocumentNode node, Vector dest) {
    for (int index = 0; index < node.getChildCount(); index++) {
      DocumentNode child = node.getChildAt(index);
      if (child instanceof VisualCanvasGroup) {
        VisualCanvasGroup vcg = (VisualCanvasGroup) child;
        VisualCanvas[] canvases = vcg.getAllCanvases();
        for (int canvasIndex = 0; canvasIndex < canvases.length; canvasIndex++) {
          dest.add(canvases[canvasIndex]);
        }
      } else if (child instanceof VisualCanvas) {
        dest.add(child);
      } else {
        findCanvases(child, dest);
      }
    }
  }

  /**
   * Returns whatever is stored under the editor key on docEditor, cast to this class.
   */
  public static BasicCanvasDimensionEditor get(DocumentEditor docEditor) {
    return (BasicCanvasDimensionEditor) docEditor.get(
        CANVAS_DIMENSION_EDITOR_KEY, null);
  }

  /**
   * The dialog body. It holds the 3×3 anchor buttons and the listeners that keep width and height
   * linked. It also loads the fields from the canvas and saves them back.
   */
  class DetailedPanel extends SaveablePanel {

    /**
     * Re-entrancy counter: while it is above zero, both change listeners return at once, so
     * programmatic field updates in load() and in the proportional linking don't trigger further
     * updates. Each increment must be paired with a decrement, or the listeners stay muted.
     */
    int adjustingControls = 0;
    LocalizedToggleButton ANCHOR_BUTTON1;
    LocalizedToggleButton ANCHOR_BUTTON2;
    LocalizedToggleButton ANCHOR_BUTTON3;
    private final LocalizedString ANCHOR_BUTTON1_TIP = new LocalizedString.Basic("DIMENSIONS_ANCHOR_TOPLEFT");
    private final LocalizedString ANCHOR_BUTTON2_TIP = new LocalizedString.Basic("DIMENSIONS_ANCHOR_TOP");
    private final LocalizedString ANCHOR_BUTTON3_TIP = new LocalizedString.Basic("DIMENSIONS_ANCHOR_TOPRIGHT");
    LocalizedToggleButton ANCHOR_BUTTON4;
    LocalizedToggleButton ANCHOR_BUTTON5;
    LocalizedToggleButton ANCHOR_BUTTON6;
    private final LocalizedString ANCHOR_BUTTON4_TIP = new LocalizedString.Basic("DIMENSIONS_ANCHOR_CENTERLEFT");
    private final LocalizedString ANCHOR_BUTTON5_TIP = new LocalizedString.Basic("DIMENSIONS_ANCHOR_CENTER");
    private final LocalizedString ANCHOR_BUTTON6_TIP = new LocalizedString.Basic("DIMENSIONS_ANCHOR_CENTERRIGHT");
    LocalizedToggleButton ANCHOR_BUTTON7;
    LocalizedToggleButton ANCHOR_BUTTON8;
    LocalizedToggleButton ANCHOR_BUTTON9;
    private final LocalizedString ANCHOR_BUTTON7_TIP = new LocalizedString.Basic("DIMENSIONS_ANCHOR_BOTLEFT");
    private final LocalizedString ANCHOR_BUTTON8_TIP = new LocalizedString.Basic("DIMENSIONS_ANCHOR_BOT");
    private final LocalizedString ANCHOR_BUTTON9_TIP = new LocalizedString.Basic("DIMENSIONS_ANCHOR_BOTRIGHT");
    /**
     * The label keys come from the outer class's protected getters, so a subclass can change the
     * wording by overriding them.
     */
    LocalizedLabel anchorLabel = new LocalizedLabel(getAnchorLabelKey());
    JPanel cardPanel;
    ChangeListener changeListener = new ChangeListener() {

      public void stateChanged(ChangeEvent e) {
        if (adjustingControls > 0) {
          return;
        }
        Object src = e.getSource();
        // Only the scale checkbox is acted on, and the anchor grid is shown exactly while it is
        // checked.
        if (src == scale) {
          detailedPanel.setAnchorControlsVisible(scale.isSelected());
        }
      }
    };
    /**
     * With proportional checked, editing one field rewrites the other from the stored width/height
     * ratio. For example, with proportion 800/600 ≈ 1.333, typing width 400 sets height to 400 /
     * 1.333 = 300, and typing height 300 sets width to 300 × 1.333 = 400.
     */
    ChangeListener constrainListener = new ChangeListener() {

      public void stateChanged(ChangeEvent e) {
        if (adjustingControls > 0) {
          return;
        }
        Object src = e.getSource();
        if (proportional.isSelected()) {
          if (src == widthField) {
            // The counter is raised before writing the other field, so that write doesn't call
            // back into this listener and loop between the two fields.
            adjustingControls++;
            heightField.setFloat(widthField.getFloat() / proportion);
            adjustingControls--;
          } else if (src == heightField) {
            adjustingControls++;
            widthField.setFloat(heightField.getFloat() * proportion);
            adjustingControls--;
          }
        }
      }
    };
    LocalizedLabel heightLabel = new LocalizedLabel(getHeightLabelKey());
    /**
     * Width divided by height of the canvas. It is set in the constructor and recomputed in load()
     * from the values shown in the fields.
     */
    float proportion;
    ItemListener proportionalListener = new ItemListener() {

      public void itemStateChanged(ItemEvent e) {
        if (e.getSource() == proportional && proportional.isSelected()) {
        }
      }
    };

    LocalizedLabel widthLabel = new LocalizedLabel(getWidthLabelKey());

    /**
     * Without a canvas, the ratio falls back to 1, so linked fields start out equal.
     */
    public DetailedPanel() {
      VisualCanvas vc = getVisualCanvas();
      if (vc == null) {
        proportion = 1.0f;
      } else {
        proportion = ((float) vc.getWidth()) / (float) vc.getHeight();
      }

      widthField.addChangeListener(constrainListener);
      heightField.addChangeListener(constrainListener);
      setLayout(new GridBagLayout());
      proportional.setSelected(true);
      proportional.addItemListener(proportionalListener);
      scale.addChangeListener(changeListener);

      // Two cards, an empty panel and the anchor grid. Switching between them hides or shows the
      // grid while the cell keeps its size, because CardLayout sizes itself to its largest card.
      cardPanel = new JPanel(new CardLayout(0,0));
      cardPanel.add("blank",new JPanel());
      cardPanel.add("controls",anchorControls());

      GridBagConstraints c = new GridBagConstraints();

      c.gridx = 0; c.gridy = 0;
      c.weightx = 0; c.weighty = 1;
      c.insets = Editor.normalInsets;
      c.anchor =  GridBagConstraints.EAST;

      add(widthLabel, c); c.gridy++;
      add(heightLabel, c); c.gridy++;
      c.gridx++; c.gridy = 0;
      add(widthField, c); c.gridy++;
      add(heightField, c); c.gridy++;
      // This step leaves one empty grid row between the fields and the checkboxes.
      c.gridwidth = 1; c.gridy++;
      c.gridx = 0; c.gridwidth = 3;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.anchor =  GridBagConstraints.EAST;
      add(proportional,c); c.gridy++;
      add(scale,c); c.gridy++;
      c.weightx = 2;
      // The separator spans three columns and gets extra horizontal weight, so it stretches across
      // the panel.
      add(new JSeparator(JSeparator.HORIZONTAL),c); c.weightx = 0; c.gridy++;
      c.gridwidth = 1;
      c.fill = GridBagConstraints.NONE;
      c.anchor =  GridBagConstraints.NORTHEAST;
      add(anchorLabel,c); c.gridx++;
      c.anchor =  GridBagConstraints.WEST;
      c.gridwidth = 2;
      add(cardPanel,c);


      // The extra settings apply only when the FloatPanel's editor is a FloatTextField. They turn
      // on step constraining and allow up to three decimal places.
      JComponent jc = widthField.getComponent();
      if(jc instanceof FloatTextField){
        ((FloatTextField)jc).setConstrainingSteps(true);
        ((FloatTextField)jc).setMaximumFractionDigits(3);
      }

      jc = heightField.getComponent();
      if(jc instanceof FloatTextField){
        ((FloatTextField)jc).setConstrainingSteps(true);
        ((FloatTextField)jc).setMaximumFractionDigits(3);
      }
      // Fills the fields from the canvas once the layout is built. showDialog and updateComponents
      // call load again later.
      load();


    }
    /**
     * Builds nine icon toggle buttons from class resources, with tooltips, in a non-floating
     * toolbar laid out as a 3×3 grid. Buttons 1–3 form the top row, 4–6 the middle and 7–9 the
     * bottom. They share one ButtonGroup, so at most one is selected, and the centre button 5
     * starts selected.
     */
    private JComponent anchorControls(){
      // Set Icons for buttons.
      ANCHOR_BUTTON1 = new LocalizedToggleButton(
          ImageUtilities.getIcon(BasicCanvasDimensionEditor.class.getResource("resources/canvas/anchor1.png")));
      ANCHOR_BUTTON2 = new LocalizedToggleButton(
          ImageUtilities.getIcon(BasicCanvasDimensionEditor.class.getResource("resources/canvas/anchor2.png")));
      ANCHOR_BUTTON3 = new LocalizedToggleButton(
          ImageUtilities.getIcon(BasicCanvasDimensionEditor.class.getResource("resources/canvas/anchor3.png")));
      ANCHOR_BUTTON4 = new LocalizedToggleButton(
          ImageUtilities.getIcon(BasicCanvasDimensionEditor.class.getResource("resources/canvas/anchor4.png")));
      ANCHOR_BUTTON5 = new LocalizedToggleButton(
          ImageUtilities.getIcon(BasicCanvasDimensionEditor.class.getResource("resources/canvas/anchor5.png")));
      ANCHOR_BUTTON6 = new LocalizedToggleButton(
          ImageUtilities.getIcon(BasicCanvasDimensionEditor.class.getResource("resources/canvas/anchor6.png")));
      ANCHOR_BUTTON7 = new LocalizedToggleButton(
          ImageUtilities.getIcon(BasicCanvasDimensionEditor.class.getResource("resources/canvas/anchor7.png")));
      ANCHOR_BUTTON8 = new LocalizedToggleButton(
          ImageUtilities.getIcon(BasicCanvasDimensionEditor.class.getResource("resources/canvas/anchor8.png")));
      ANCHOR_BUTTON9 = new LocalizedToggleButton(
          ImageUtilities.getIcon(BasicCanvasDimensionEditor.class.getResource("resources/canvas/anchor9.png")));

      // Set Tool Tips for buttons
      ANCHOR_BUTTON1.setToolTipText(ANCHOR_BUTTON1_TIP);
      ANCHOR_BUTTON2.setToolTipText(ANCHOR_BUTTON2_TIP);
      ANCHOR_BUTTON3.setToolTipText(ANCHOR_BUTTON3_TIP);
      ANCHOR_BUTTON4.setToolTipText(ANCHOR_BUTTON4_TIP);
      ANCHOR_BUTTON5.setToolTipText(ANCHOR_BUTTON5_TIP);
      ANCHOR_BUTTON6.setToolTipText(ANCHOR_BUTTON6_TIP);
      ANCHOR_BUTTON7.setToolTipText(ANCHOR_BUTTON7_TIP);
      ANCHOR_BUTTON8.setToolTipText(ANCHOR_BUTTON8_TIP);
      ANCHOR_BUTTON9.setToolTipText(ANCHOR_BUTTON9_TIP);
      // Make buttons transparent
      ANCHOR_BUTTON1.setOpaque(false);
      ANCHOR_BUTTON2.setOpaque(false);
      ANCHOR_BUTTON3.setOpaque(false);
      ANCHOR_BUTTON4.setOpaque(false);
      ANCHOR_BUTTON5.setOpaque(false);
      ANCHOR_BUTTON6.setOpaque(false);
      ANCHOR_BUTTON7.setOpaque(false);
      ANCHOR_BUTTON8.setOpaque(false);
      ANCHOR_BUTTON9.setOpaque(false);
      // Set default selected button
      ANCHOR_BUTTON5.setSelected(true);

      // Add buttons to button group
      ButtonGroup group = new ButtonGroup();
      // Grouping makes the buttons exclusive: selecting one clears the others. The anchor readers
      // depend on this.
      group.add(ANCHOR_BUTTON1);
      group.add(ANCHOR_BUTTON2);
      group.add(ANCHOR_BUTTON3);
      group.add(ANCHOR_BUTTON4);
      group.add(ANCHOR_BUTTON5);
      group.add(ANCHOR_BUTTON6);
      group.add(ANCHOR_BUTTON7);
      group.add(ANCHOR_BUTTON8);
      group.add(ANCHOR_BUTTON9);

      // Place buttons on tool bar
      JToolBar toolBar = new JToolBar();
      toolBar.setFloatable(false);
      toolBar.setLayout(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.insets = Editor.normalInsets;
      gbc.gridwidth = 1;

      // Row 1
      gbc.gridy = 0;
      gbc.gridx = 0;
      toolBar.add(ANCHOR_BUTTON1, gbc);
      gbc.gridx = 1;
      toolBar.add(ANCHOR_BUTTON2, gbc);
      gbc.gridx = 2;
      toolBar.add(ANCHOR_BUTTON3, gbc);

      // Row 2
      gbc.gridy++;
      gbc.gridx = 0;
      toolBar.add(ANCHOR_BUTTON4, gbc);
      gbc.gridx = 1;
      toolBar.add(ANCHOR_BUTTON5, gbc);
      gbc.gridx = 2;
      toolBar.add(ANCHOR_BUTTON6, gbc);

      // Row 3
      gbc.gridy++;
      gbc.gridx = 0;
      toolBar.add(ANCHOR_BUTTON7, gbc);
      gbc.gridx = 1;
      toolBar.add(ANCHOR_BUTTON8, gbc);
      gbc.gridx = 2;
      toolBar.add(ANCHOR_BUTTON9, gbc);
      return toolBar;

    }
    /**
     * Maps the selected button to the matching SwingConstants compass value, for example button 7
     * to SOUTH_WEST. It returns -1 only if no button is selected.
     */
    public int getAnchorConstant(){
      if(ANCHOR_BUTTON1.isSelected()){
        return SwingConstants.NORTH_WEST;
      }else if(ANCHOR_BUTTON2.isSelected()){
        return SwingConstants.NORTH;
      }else if(ANCHOR_BUTTON3.isSelected()){
        return SwingConstants.NORTH_EAST;
      }else if(ANCHOR_BUTTON4.isSelected()){
        return SwingConstants.WEST;
      }else if(ANCHOR_BUTTON5.isSelected()){
        return SwingConstants.CENTER;
      }else if(ANCHOR_BUTTON6.isSelected()){
        return SwingConstants.EAST;
      }else if(ANCHOR_BUTTON7.isSelected()){
        return SwingConstants.SOUTH_WEST;
      }else if(ANCHOR_BUTTON8.isSelected()){
        return SwingConstants.SOUTH;
      }else if(ANCHOR_BUTTON9.isSelected()){
        return SwingConstants.SOUTH_EAST;
      } else{
        return -1;
      }
    }
    /**
     * Always reports unchanged.
     */
    public boolean isDirty() {
      return false;
    }

    /**
     * Refreshes the anchor visibility, the step sizes, the limits and both fields from the current
     * canvas, in the units given by getUnits().
     */
    public void load() {
      // Muted for the whole method, so setting the fields doesn't fire the proportional linking
      // with a stale ratio.
      adjustingControls++;
      setAnchorControlsVisible(scale.isSelected());
      UnitConversion.Unit unit = getUnits();
      VisualCanvas vc = getVisualCanvas();
      if (vc == null) {
        // The early return must release the counter too, or every later edit would be ignored.
        adjustingControls--;
        return;
      }
      // Inches step by one eighth, and centimetres, pixels and points step by 1. Any other unit
      // keeps the step size already set.
      if(unit == UnitConversion.Unit.INCHES){
        widthField.setStepSize(.125f);
        heightField.setStepSize(.125f);
      }else if(unit == UnitConversion.Unit.CENTIMETERS) {
        widthField.setStepSize(1f);
        heightField.setStepSize(1f);
      } else if(unit == UnitConversion.Unit.PIXELS) {
        widthField.setStepSize(1f);
        heightField.setStepSize(1f);
      } else if(unit == UnitConversion.Unit.POINTS){
        widthField.setStepSize(1f);
        heightField.setStepSize(1f);
      }


      // The fields' limits of 16 to 1280 pixels are given in the unit shown.
      float min = (float) UnitConversion.convert(16, UnitConversion.Unit.PIXELS, unit, vc.getResolution());
      float max = (float) UnitConversion.convert(1280, UnitConversion.Unit.PIXELS, unit, vc.getResolution());
      // The limits go to both fields, so a locked ratio can't push either side past the range.
      widthField.setMinimum(min);
      widthField.setMaximum(max);
      heightField.setMinimum(min);
      heightField.setMaximum(max);

      // Converts the canvas dimension into the display units at the canvas resolution before
      // reading width and height.
      MeasuredDimension2D dimension = vc.getDimension2D();
      dimension.setUnits(getUnits(), vc.getResolution());
      int roundingPrecision = 3;
      if(getUnits() == UnitConversion.Unit.POINTS ||
         getUnits() == UnitConversion.Unit.PIXELS) {
        roundingPrecision = 0;
      }
      widthField.setFloat((float) (dimension.getWidth()));
      heightField.setFloat((float) (dimension.getHeight()));
      // The ratio is taken from the values as shown, so later linked edits keep the aspect the
      // user sees, for example 640 × 480 gives 1.333.
      proportion = widthField.getFloat() / heightField.getFloat();
      float resolution = (float) vc.getResolution();
      int rounded = (int) (resolution + .5);
      if (Math.abs(rounded - resolution) < .001) {
        resolution = rounded;
      }
      adjustingControls--;
    }

    /**
     * Turns the selected button into a position number, 1–9 by row from the top left, defaulting
     * to 5. With the buttons grouped, exactly one test matches. The dimension goes to
     * setDimensions along with the anchor and the resolution. It always returns true.
     */
    public boolean save() throws Exception{
      // Anchor positions are numbered 1-9, row by row from the top left
      int selectedAnchor = 5;
      if(ANCHOR_BUTTON1.isSelected()){
        selectedAnchor = 1;
      }
      if(ANCHOR_BUTTON2.isSelected()){
        selectedAnchor = 2;
      }
      if(ANCHOR_BUTTON3.isSelected()){
        selectedAnchor = 3;
      }
      if(ANCHOR_BUTTON4.isSelected()){
        selectedAnchor = 4;
      }
      if(ANCHOR_BUTTON5.isSelected()){
        selectedAnchor = 5;
      }
      if(ANCHOR_BUTTON6.isSelected()){
        selectedAnchor = 6;
      }
      if(ANCHOR_BUTTON7.isSelected()){
        selectedAnchor = 7;
      }
      if(ANCHOR_BUTTON8.isSelected()){
        selectedAnchor = 8;
      }
      if(ANCHOR_BUTTON9.isSelected()){
        selectedAnchor = 9;
      }
      VisualCanvas vc = getVisualCanvas();
      // Without a canvas, 72 is used as the resolution.
      float resolution = vc == null ? 72.0f : (float) vc.getResolution();
      // The field values are wrapped in the unit load() displayed them in and passed with the
      // canvas resolution.
      MeasuredDimension2D d = new MeasuredDimension2D(widthField.getFloat(),heightField.getFloat(),getUnits());
      // The second argument is the negation of the scale checkbox.
      setDimensions(d,!scale.isSelected(),selectedAnchor, resolution,null);
      return true;
    }
    /**
     * Hides the anchor label and swaps the card rather than hiding the card panel, so the grid's
     * layout space stays reserved.
     */
    public void setAnchorControlsVisible(boolean visible){
      anchorLabel.setVisible(visible);
      if(visible){
        ((CardLayout)cardPanel.getLayout()).show(cardPanel,"controls");
      } else{
        ((CardLayout)cardPanel.getLayout()).show(cardPanel,"blank");
      }
    }



  }

  /**
   * heightField, widthField and the checkboxes live on the outer class so that the listeners,
   * load() and save() of DetailedPanel can all reach them.
   */
  FloatPanel heightField = new FloatPanel(
      8, 16.0f, 1280.0f);

  LocalizedCheckBox proportional = new LocalizedCheckBox(getConstrainProportionsKey());

  LocalizedCheckBox scale = new LocalizedCheckBox(getResizeOnlyKey());



  FloatPanel widthField = new FloatPanel(8,
                                         16.0f, 1280.0f);

  /**
   * Created during field initialization, after the controls above, because its constructor uses
   * them straight away.
   */
  DetailedPanel detailedPanel = new DetailedPanel();

  /**
   * When the document manager changes, registers this editor on the new current DocumentEditor, so
   * get() finds it for whichever document is active.
   */
  private final ChangeListener docEditorListener = new ChangeListener() {

    public void stateChanged(ChangeEvent e) {
      DocumentEditor docEditor = appFrame.getDocumentEditor();
      if (docEditor != null) {
        docEditor.set(CANVAS_DIMENSION_EDITOR_KEY, BasicCanvasDimensionEditor.this);
      }
    }
  };

  public BasicCanvasDimensionEditor(ApplicationFrame appFrame) {
    super(appFrame);
    // Registers for future document switches, and also stores the editor on the current
    // DocumentEditor right away if there is one.
    appFrame.getDocumentManager().addChangeListener(docEditorListener);
    DocumentEditor docEditor = appFrame.getDocumentEditor();
    if (docEditor != null) {
      docEditor.set(CANVAS_DIMENSION_EDITOR_KEY, this);
    }
  }

  protected String getAnchorLabelKey(){ return "DIMENSIONS_ANCHOR_LABEL";}

  /**
   * Collects every canvas in the document of the panel's current canvas. It returns an empty array
   * when there is no panel or no canvas.
   */
  public VisualCanvas[] getCanvases() {
    VisualCanvasPanel vcp = getVisualCanvasPanel();
    if (vcp == null) {
      return new VisualCanvas[0];
    }
    VisualCanvas canvas = vcp.getCanvas();
    if (canvas == null) {
      return new VisualCanvas[0];
    }
    DocumentNode root = canvas.getDocument().getRoot();
    // A root that is itself a canvas is returned alone. findCanvases only inspects children and
    // would miss it.
    if (root instanceof VisualCanvas) {
      return new VisualCanvas[] { (VisualCanvas) root };
    }
    Vector canvases = new java.util.Vector();
    findCanvases(root, canvases);
    return (VisualCanvas[]) canvases.toArray(
        new VisualCanvas[canvases.size()]);

  }


  /**
   * One row holding no components.
   */
  public JComponent[][] getComponents() {
    return new JComponent[][] {new JComponent[0]};
  }

  protected String getConstrainProportionsKey() {
    return "DIMENSIONS_CONSTRAIN_PROPORTIONS";
  }


  protected String getDialogTitleKey() {
    return "DIMENSIONS_SIZE_LABEL";
  }

  protected String getHeightLabelKey() {
    return "DIMENSIONS_HEIGHT_LABEL";
  }

  protected String getResizeOnlyKey(){
    return "DIMENSIONS_RESIZE_CANVAS_ONLY";
  }

  protected String getWidthLabelKey() {
    return "DIMENSIONS_WIDTH_LABEL";
  }

  public boolean isPreservingSelection() {
    return true;
  }

  public void showDialog() {
    // Reloads before showing, so the dialog starts from the canvas's current size and units
    // instead of values left from an earlier use.
    detailedPanel.load();
    detailedPanel.showDialog(appFrame,Strings.Get(getDialogTitleKey()),true,false);
  }

  public void updateComponents() {
    // Keeps the fields in step with the canvas whenever the editor is asked to refresh.
    detailedPanel.load();
  }
}
