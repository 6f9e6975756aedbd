/*
 * Builds the fill controls for the selected shapes. The compact rows from getComponents hold an
 * on/off checkbox or label, a fill-type combo box, and either two color wells or a texture
 * preview. The edit button opens a DetailedPanel, built on first use, with a type chooser, a
 * gradient color/opacity table, a single color panel and a texture chooser. User edits call the
 * inherited setFill, setColor, setOpacity, setFillType and setFillActive methods. The document
 * manager listener refreshes the menu and previews after each SetFillAction, and updateComponents
 * copies getPaint back into every control while adjustingControls is raised so the control
 * listeners ignore those programmatic changes. setFill and setColor also store the value in the
 * document editor under "fill." plus the lead object's class name, which getPaint reads back while
 * a text box is being edited.
 */
package com.t4l.editor.gui;

import com.sun.glf.goodies.GradientPaintExt;
import com.sun.glf.goodies.RadialGradientPaintExt;
import com.t4l.Tech4Learning;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.awt.AngularGradientPaint;
import com.t4l.awt.CircularGradientPaintExt;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.action.SetFillAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.editor.FillableEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedColorWell;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedRadioButton;
import com.t4l.i18n.LocalizedSlider;
import com.t4l.i18n.LocalizedString;
import com.t4l.swing.PreviewPaintPanel;
import com.t4l.table.TableCellColorWell;
import com.t4l.table.TableCellNumberSlider;
import com.t4l.util.Strings;
import com.t4l.visual.VisualTextBox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

/**
 * The three component rows from getComponents share one grid; updateComponents hides the color row
 * or the preview row depending on the current paint's class.
 */
public class BasicGradientFillableEditor extends FillableEditor {

	private static final String FILE_KEY = "file path";

	/**
	 * Sizes the colors and opacity arrays in DetailedPanel and is the largest entry in its
	 * number-of-colors combo box, which offers 2 through 10.
	 */
	public static final int MAX_COLORS_IN_GRADIENT = 10;

	private static final String gradientKey = "gradient";

	private static final String otherKey = "other";

	/**
	 * Reset from the color wells at the end of every updateComponents; typeListener uses it as the
	 * previous paint when the lead selection has no fill.
	 */
	Color lastUsedColor1 = Color.gray;

	Color lastUsedColor2 = Color.gray;

	/**
	 * Passed on to chooseTexturePaintFile(boolean) by the no-argument override.
	 */
	boolean stretchImagesToFillSelection;

	/**
	 * Shared by editButton and the compact changeFileButton, and dispatches on the event source.
	 */
	ActionListener showDetailedPanelListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == editButton) {
				showDetailedPanel();
			}
			else if (e.getSource() == changeFileButton) {
				chooseTexturePaintFile();
			}
		}
	};

	/**
	 * Null until showDetailedPanel first runs, so actionUpdate and updateComponents check it
	 * before touching the panel.
	 */
	DetailedPanel detailedPanel;

	/**
	 * colorWell1 edits the fill's first color and colorWell2 its last; for a solid color only
	 * colorWell1 stays visible.
	 */
	protected LocalizedColorWell colorWell1, colorWell2;

	public BasicGradientFillableEditor(ApplicationFrame appFrame,
			boolean showForNewShapes, boolean stretchImagesToFillSelection) {
		super(appFrame, showForNewShapes);

		this.stretchImagesToFillSelection = stretchImagesToFillSelection;

		// Only a SetFillAction triggers a refresh, and nothing happens while no document editor is
		// open.
		getDocumentManager().addActionListener(new ActionManagerListener() {
			public void actionPerformed(ActionManagerEvent e) {
				Object src = e.getSourceAction();

				boolean repaint = false;

				if (src instanceof SetFillAction) {
					repaint = true;
				}

				DocumentEditor docEditor = getDocumentEditor();
				if (docEditor == null)
					return;

				if (repaint) {
					actionUpdate();
				}
			}
		});

		// Set up colored wells
		this.colorWellLabel = new LocalizedLabel("FILL_COLOR");
		// The black start colors are replaced by the real fill the first time updateComponents
		// runs.
		colorWell1 = new LocalizedColorWell(Color.black);
		colorWell2 = new LocalizedColorWell(Color.black);
		colorWell1.setToolTipKey("Frames.chooseFillColor");
		colorWell2.setToolTipKey("Frames.chooseFillColor");
		colorWell1.addActionListener(colorWellActionListener);
		colorWell2.addActionListener(colorWellActionListener);

		installEventKeyListeners(colorWell1);
		installEventKeyListeners(colorWell2);

		// The two wells take columns 0 and 1 with zero weight, and a transparent filler with
		// weightx 1 absorbs the extra width so the wells stay packed to the left.
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 0;
		colorWellPanel.add(colorWell1, c);
		c.gridx++;
		colorWellPanel.add(colorWell2, c);
		c.gridx++;
		JPanel fluff = new JPanel();
		fluff.setOpaque(false);
		c.weightx = 1;
		colorWellPanel.add(fluff, c);
		colorWellPanel.setOpaque(false);

		// Label and checkbox share the same cell; updateComponents shows only the label when a
		// fill is required and only the checkbox otherwise.
		c = new GridBagConstraints();
		c.anchor = c.EAST;
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		idPanel.add(fillLabel, c);
		idPanel.add(fillCheckbox, c);

		// Must run before getComponents, which returns comboBox in its first row.
		createComboBox();

		// A button fires no action event on a programmatic setSelected, so the setSelected in
		// updateComponents does not come back through here.
		fillCheckbox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setFillActive(fillCheckbox.isSelected());
			}
		});

		this.editButton.setToolTipText(new LocalizedString.Basic(
				"Frames.editFillOptions"));

		editButton.addActionListener(showDetailedPanelListener);

		changeFileButton.addActionListener(showDetailedPanelListener);

		// Fixed 40x30 size for the small preview shown for non-color, non-gradient fills.
		this.previewPanel.setPreferredSize(new Dimension(40, 30));
	}

	/**
	 * Builds the four iconized entries; their order here is the order updateComboBox selects from,
	 * and chooses solid, linear, radial or file fill.
	 */
	protected void createComboBox() {
		colorLabel = new LocalizedLabel("FILL_COLOR_POPUP", Tech4Learning
				.getIcon("editor/gui/resources/solidColor.png"),
				SwingConstants.LEADING);
		linearLabel = new LocalizedLabel("FILL_LINEAR_POPUP", Tech4Learning
				.getIcon("editor/gui/resources/linearGradient.png"),
				SwingConstants.LEADING);
		radialLabel = new LocalizedLabel("FILL_RADIAL_POPUP", Tech4Learning
				.getIcon("editor/gui/resources/radialGradient.png"),
				SwingConstants.LEADING);
		patternLabel = new LocalizedLabel("FILL_FILE_POPUP", Tech4Learning
				.getIcon("editor/gui/resources/otherFill.png"),
				SwingConstants.LEADING);

		comboBox = new LocalizedComboBox();
		comboBox.setRenderer(getLabelCellRenderer());
		comboBox.addItem(colorLabel);
		comboBox.addItem(linearLabel);
		comboBox.addItem(radialLabel);
		comboBox.addItem(patternLabel);

		comboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// setSelectedItem on a combo box fires action events, so without this guard
				// updateComboBox would re-issue fill changes while syncing the controls.
				if (adjustingControls > 0)
					return;
				Object obj = comboBox.getSelectedItem();
				if (obj == colorLabel)
					setFillType(SetFillAction.PAINT_TYPE_COLOR, null);
				else if (obj == linearLabel)
					setFillType(SetFillAction.PAINT_TYPE_LINEAR_GRADIENT, null);
				else if (obj == radialLabel)
					setFillType(SetFillAction.PAINT_TYPE_RADIAL_GRADIENT, null);
				else if (obj == patternLabel) {
					// Deferred to the event queue instead of running inline
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							chooseTexturePaintFile();
						}
					});
				}
			}
		});
	}

	/**
	 * Uses the stretch flag given to the constructor.
	 */
	@Override
	public boolean chooseTexturePaintFile() {
		return chooseTexturePaintFile(stretchImagesToFillSelection);
	}

	/**
	 * Runs after each SetFillAction. previewPanel2 exists only once the detailed panel has been
	 * built.
	 */
	protected void actionUpdate() {
		updateFillMenu();
		this.previewPanel.setFill(getPaint());
		if (this.detailedPanel != null && this.detailedPanel.previewPanel2 != null) {
			this.detailedPanel.previewPanel2.setFill(getPaint());
		}
	}

	/**
	 * The panel is built once and reused; updateComponents runs first so the panel shows the
	 * current fill before showSubpanel displays it under the FILL_TITLE key.
	 */
	public void showDetailedPanel() {
		if (this.detailedPanel == null) {
			this.detailedPanel = new DetailedPanel();
		}

		updateComponents();

		showSubpanel(this.detailedPanel, "FILL_TITLE");
	}

	/**
	 * Inner panel that reads the outer editor's adjustingControls, selectionModel and eventKey, so
	 * both share the same guard against feedback loops.
	 */
	class DetailedPanel extends JPanel {
		private static final String TYPE_COLOR = "FILL_COLOR_BUTTON";

		private static final String TYPE_LINEAR = "FILL_LINEAR_GRADIENT_BUTTON";

		private static final String TYPE_RADIAL = "FILL_RADIAL_GRADIENT_BUTTON";

		private static final String TYPE_FILE = "FILL_FILE_BUTTON";

		/**
		 * These indices must match the order the TYPE_ keys are added to the type combo box in the
		 * constructor: color, linear, radial, file.
		 */
		private static final int TYPE_COLOR_INDEX = 0;

		private static final int TYPE_LINEAR_INDEX = 1;

		private static final int TYPE_RADIAL_INDEX = 2;

		private static final int TYPE_FILE_INDEX = 3;

		/**
		 * A color well plus a 0 to 100 opacity slider; the slider's percentage maps to an alpha of
		 * 0 to 1 in changeListener.
		 */
		class ColorPanel extends JPanel {
			private static final long serialVersionUID = 1L;

			LocalizedLabel colorLabel, sliderLabel;
			LocalizedColorWell colorWell = new LocalizedColorWell(Color.black);

			LocalizedSlider slider = new LocalizedSlider(0, 100);

			/**
			 * Splits the color into an opaque well color and a percentage; integer division rounds
			 * down, so alpha 128 gives 12800 / 255 = 50.
			 */
			public void setColor(Color c) {
				colorWell.setColor(new Color(c.getRed(), c.getGreen(), c
						.getBlue()));
				slider.setValue(c.getAlpha() * 100 / 255);
			}

			@Override
			public void setEnabled(boolean b) {
				colorWell.setEnabled(b);
				slider.setEnabled(b);
				colorLabel.setEnabled(b);
				sliderLabel.setEnabled(b);
			}

			/**
			 * When showSeparatorAbove is true, row 0 holds a full-width separator and the color
			 * and opacity rows move down one row.
			 */
			public ColorPanel(String colorLabelTextKey,
					boolean showSeparatorAbove) {
				super(new GridBagLayout());

				installEventKeyListeners(slider);

				GridBagConstraints c = new GridBagConstraints();
				c.gridx = 0;
				c.gridy = 0;
				c.weightx = 0;
				c.anchor = c.EAST;
				c.insets = Editor.normalInsets;
				c.gridheight = 1;

				if (showSeparatorAbove) {
					c.gridwidth = c.REMAINDER;
					c.fill = c.BOTH;
					c.weighty = 0;
					add(new JSeparator(), c);
					c.gridwidth = 1;
					c.gridy++;
					c.fill = c.NONE;
					c.weighty = 1;
				}

				// first fill color
				colorLabel = new LocalizedLabel(colorLabelTextKey);
				add(colorLabel, c);
				c.gridx++;
				c.anchor = c.WEST;
				c.weightx = 1;
				add(colorWell, c);
				c.gridy++;

				// then the opacity slider
				c.gridx = 0;
				c.anchor = c.EAST;
				c.weightx = 0;
				sliderLabel = new LocalizedLabel("FILL_OPACITY_LABEL");
				add(sliderLabel, c);
				c.gridx++;
				c.fill = c.HORIZONTAL;
				c.anchor = c.WEST;
				c.weightx = 1;
				add(slider, c);

				installEventKeyListeners(colorWell);

				colorWell.setToolTipKey("Frames.chooseFillColor");
				// Only the preferred width is shrunk to 40; the HORIZONTAL fill with weightx 1
				// then decides the slider's real width.
				Dimension d = slider.getPreferredSize();
				d.width = 40;
				slider.setPreferredSize(d);
			}
		}

		/**
		 * Used when the current paint is a plain Color.
		 */
		ColorPanel singleColorPanel = new ColorPanel("FILL_COLOR_LABEL", false);

		JPanel texturePanel;

		LocalizedString header = new LocalizedString.Basic(
				"FILL_OPACITY_TABLE_HEADER");

		/**
		 * Column 0 holds a Color and column 1 a Float opacity. The model starts empty, and
		 * numberOfColorsListener adds or removes rows.
		 */
		DefaultTableModel tableModel = new DefaultTableModel(new Object[] { " ",
				header }, 0);

		JTable gradientColors = new JTable(tableModel);

		/**
		 * updatePanel replaces this array with the current paint's colors, stripped of alpha;
		 * opacity keeps each color's alpha as 0 to 1.
		 */
		Color[] colors = new Color[MAX_COLORS_IN_GRADIENT];

		float[] opacity = new float[MAX_COLORS_IN_GRADIENT];

		/**
		 * Resizes the table to the chosen count even during programmatic updates, so the rows
		 * match the paint. Only a user change reaches setNumberOfColors. Going from 4 to 2 removes
		 * rows 3 then 2; going up adds white rows at full opacity.
		 */
		ActionListener numberOfColorsListener = new ActionListener() {
			Runnable scrollingRunnable = new Runnable() {
				public void run() {
					int k = getSelectedNumberOfColors();
					int sum = 0;
					for (int a = 0; a < k; a++) {
						sum += gradientColors.getRowHeight(a);
						sum += gradientColors.getRowMargin();
					}
				}
			};

			public void actionPerformed(ActionEvent e) {
				if (e.getSource() == numberOfColors) {
					int k = getSelectedNumberOfColors();

					if (tableModel.getRowCount() != k) {
						while (tableModel.getRowCount() > k) {
							tableModel
									.removeRow(tableModel.getRowCount() - 1);
						}

						while (tableModel.getRowCount() < k) {
							tableModel.addRow(new Object[] { Color.white,
									new Float(1) });
						}
					}

					if (adjustingControls > 0)
						return;

					setNumberOfColors(getSelectedNumberOfColors(), eventKey);

					// Scheduled on the AWT event queue so the table has
					// updated its rows first.
					SwingUtilities.invokeLater(scrollingRunnable);
				}
			}
		};

		/**
		 * Converts the slider percentage to 0 to 1, so 75 becomes 0.75, and applies it to the
		 * first color's opacity when the lead selection is Fillable.
		 */
		ChangeListener changeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (e.getSource() == singleColorPanel.slider) {
					if (adjustingControls > 0)
						return;

					Object leadingSelection = selectionModel
							.getLeadingSelection();
					if (leadingSelection instanceof Fillable) {
						setOpacity(SetFillAction.FIRST,
								singleColorPanel.slider.getValue() / 100f,
								eventKey);
					}
				}

				if (adjustingControls > 0)
					return;
			}
		};

		/**
		 * Shares the adjustingControls guard so updatePanel's setColor on the well issues no fill
		 * change.
		 */
		ActionListener colorWellListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (adjustingControls > 0)
					return;

				if (e.getSource() == singleColorPanel.colorWell) {
					// Only setting the color for the entire fill is supported
					// here.
					Object leadingSelection = selectionModel
							.getLeadingSelection();
					if (leadingSelection instanceof Fillable) {
						setColor(SetFillAction.FIRST,
								singleColorPanel.colorWell.getColor(),
								eventKey);
					}
				}
			}
		};

		JScrollPane scrollPane;

		/**
		 * Shown only for linear gradients by updatePanel.
		 */
		LocalizedCheckBox cyclic = new LocalizedCheckBox(
				"FILL_REPEATING_GRADIENT_BUTTON");

		/**
		 * Shown only for radial gradients, where it chooses the circular or the radial gradient
		 * type.
		 */
		LocalizedCheckBox circular = new LocalizedCheckBox(
				"FILL_CIRCULAR_GRADIENT_BUTTON");

		LocalizedRadioButton on = new LocalizedRadioButton("FILL_ON_BUTTON");

		LocalizedRadioButton off = new LocalizedRadioButton("FILL_OFF_BUTTON");

		LocalizedComboBox type = new LocalizedComboBox();

		LocalizedLabel typeLabel = new LocalizedLabel("FILL_TYPE_LABEL");

		LocalizedComboBox numberOfColors = new LocalizedComboBox();

		/**
		 * A combo box change fires a DESELECTED event for the old item and a SELECTED event for
		 * the new one; only the SELECTED event is handled, so each change runs once. For the file
		 * index it shows the texture panel and opens the file chooser only when the current fill
		 * is not already a texture.
		 */
		ItemListener typeListener = new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (adjustingControls > 0)
					return;

				if (e.getStateChange() == ItemEvent.DESELECTED)
					return;

				// Falls back to lastUsedColor1 when the lead selection is not Fillable or has no
				// fill.
				Paint oldPaint = null;
				Object leadingSelection = selectionModel.getLeadingSelection();
				if (leadingSelection instanceof Fillable) {
					oldPaint = ((Fillable) leadingSelection).getFill();
				}

				if (oldPaint == null) {
					oldPaint = lastUsedColor1;
				}

				Paint newPaint = null;

				if (type.getSelectedIndex() == TYPE_COLOR_INDEX) {
					setFillType(SetFillAction.PAINT_TYPE_COLOR, null);
				}
				else if (type.getSelectedIndex() == TYPE_LINEAR_INDEX) {
					setFillType(SetFillAction.PAINT_TYPE_LINEAR_GRADIENT, null);
				}
				else if (type.getSelectedIndex() == TYPE_RADIAL_INDEX) {
					// A radial choice becomes a circular gradient whenever the circular box is
					// checked, and it starts checked.
					if (circular.isSelected()) {
						setFillType(SetFillAction.PAINT_TYPE_CIRCULAR_GRADIENT, null);
					}
					else {
						setFillType(SetFillAction.PAINT_TYPE_RADIAL_GRADIENT, null);
					}
				}
				else if (type.getSelectedIndex() == TYPE_FILE_INDEX) {
					gradientPanel.setVisible(false);
					singleColorPanel.setVisible(false);
					texturePanel.setVisible(true);
					cyclic.setVisible(false);
					circular.setVisible(false);

					if (!(oldPaint instanceof IsTexturePaint)) {
						chooseFile();
					}
				}

				if (newPaint != null
						&& !newPaint.getClass().equals(oldPaint.getClass())) {
					try {
						DocumentEditor docEditor = getDocumentEditor();
						SetFillAction action = new SetFillAction(docEditor
								.getActionManager().newActionContext(),
								selectionModel.getSelection(), newPaint, null);
						docEditor.getActionManager().perform(action);
					}
					catch (Exception e2) {
						// Shouldn't be able to get here
					}
				}
			}

		};

		/**
		 * Shared by the on/off radios, both check boxes and the type combo box; type events match
		 * no branch here. With a ButtonGroup, one click fires events for both radios, so comparing
		 * with wasSelected handles each on/off change once.
		 */
		ItemListener itemListener = new ItemListener() {
			// Read while the fields are set up, before the constructor selects on, so this starts
			// false; the constructor's on.setSelected(true) then enables the type controls with
			// adjustingControls raised and so issues no setFillActive.
			boolean wasSelected = on.isSelected();

			public void itemStateChanged(ItemEvent e) {
				Paint newPaint = null;

				if (e.getSource() == on || e.getSource() == off) {
					boolean b = on.isSelected();
					if (b != wasSelected) {
						type.setEnabled(b);
						typeLabel.setEnabled(b);

						// Enabling follows the radios even during programmatic updates, but only a
						// user change sets the fill on or off.
						if (adjustingControls == 0) {
							setFillActive(b);
						}
						wasSelected = b;
					}
				}
				else if (e.getSource() == cyclic) {
					if (adjustingControls > 0)
						return;
					setFillCyclic(cyclic.isSelected());
				}
				else if (e.getSource() == circular) {
					if (adjustingControls > 0)
						return;
					setFillCircular(circular.isSelected());
				}

				if (newPaint != null) {
					try {
						DocumentEditor docEditor = getDocumentEditor();
						SetFillAction action = new SetFillAction(docEditor
								.getActionManager().newActionContext(),
								selectionModel.getSelection(), newPaint, null);
						docEditor.getActionManager().perform(action);
					}
					catch (Exception e2) {
						// Shouldn't be able to get here
					}
				}
			}
		};

		/**
		 * Component.setEnabled does not reach a container's children, so this passes the flag to
		 * each child and also to the table and its header, which sit inside the scroll pane.
		 */
		JPanel gradientPanel = new JPanel(new GridBagLayout()) {
			@Override
			public void setEnabled(boolean b) {
				for (int a = 0; a < getComponentCount(); a++) {
					Component c = getComponent(a);
					c.setEnabled(b);
				}
				gradientColors.setEnabled(b);
				gradientColors.getTableHeader().setEnabled(b);
			}
		};

		/**
		 * Shadows the outer editor's field of the same name; this one lives in the texture panel
		 * and calls chooseFile.
		 */
		JButton changeFileButton;

		PreviewPaintPanel previewPanel2;

		TableCellColorWell tableCellColorWell;

		TableCellNumberSlider tableCellNumberSlider;

		/**
		 * The whole build runs with adjustingControls raised, so the selections made while wiring
		 * listeners (on, type index 0, the first row count) update only the controls and issue no
		 * fill changes.
		 */
		public DetailedPanel() {
			adjustingControls++;

			setLayout(new GridBagLayout());

			installEventKeyListeners(numberOfColors);
			installEventKeyListeners(gradientColors);

			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 0;
			c.insets = Editor.indentInsets;
			c.fill = c.NONE;
			c.anchor = c.WEST;
			add(new LocalizedLabel("FILL_FILL_LABEL"), c);
			c.gridx++;
			c.weightx = 1;
			c.insets = Editor.normalInsets;
			c.gridwidth = c.REMAINDER;

			JPanel onOffPanel = new JPanel();
			add(onOffPanel, c);
			onOffPanel.add(on);
			onOffPanel.add(off);

			// Groups the radios so exactly one is selected.
			ButtonGroup group = new ButtonGroup();
			group.add(on);
			group.add(off);

			texturePanel = new JPanel(new GridBagLayout());

			// Stacks the type row (with a 14 pixel top gap), then the gradient panel, the cyclic
			// and circular boxes, the single color panel and the texture panel in one column;
			// updatePanel and typeListener pick which ones are visible.
			c.gridy++;
			c.gridx = 0;
			c.weightx = 0;
			c.gridwidth = 1;
			c.anchor = c.WEST;
			c.insets = new Insets(14, Editor.indentInsets.left, Editor.indentInsets.bottom,
					Editor.indentInsets.right);
			add(typeLabel, c);
			c.gridx++;
			c.gridwidth = c.REMAINDER;
			c.insets = new Insets(14, Editor.normalInsets.left, Editor.normalInsets.bottom,
					Editor.normalInsets.right);
			c.anchor = c.NORTHWEST;
			add(type, c);
			type.addItem(TYPE_COLOR);
			type.addItem(TYPE_LINEAR);
			type.addItem(TYPE_RADIAL);
			type.addItem(TYPE_FILE);

			c.anchor = c.WEST;
			c.gridy++;
			c.gridx = 0;
			c.fill = c.BOTH;
			c.weighty = 1;
			c.insets = new Insets(3, 10, 3, 3);
			c.gridwidth = c.REMAINDER;
			c.gridheight = 1;
			add(gradientPanel, c);
			c.gridy++;
			c.weighty = 0;
			add(this.cyclic, c);
			c.gridy++;
			add(this.circular, c);

			c.gridy++;
			c.weighty = 1;
			add(this.singleColorPanel, c);

			c.gridy++;
			c.weightx = 1;
			c.insets = new Insets(0, 0, 0, 0);
			add(this.texturePanel, c);

			c.gridx = 0;
			c.gridy = 0;
			c.fill = c.NONE;
			c.gridheight = 1;
			c.weightx = 0;
			c.weighty = 0;
			c.gridwidth = 1;
			c.insets = Editor.normalInsets;
			// The gradient panel holds the number-of-colors row above the color/opacity table.
			gradientPanel.add(new LocalizedLabel("FILL_COLOR_NUMBER_LABEL"), c);
			c.gridx++;
			c.weightx = 1;
			c.gridwidth = c.REMAINDER;
			gradientPanel.add(numberOfColors, c);
			// Items are the strings "2" to "10"; getSelectedNumberOfColors parses the chosen one
			// back into an int.
			numberOfColors.addActionListener(this.numberOfColorsListener);
			numberOfColors.addItem("2");
			numberOfColors.addItem("3");
			numberOfColors.addItem("4");
			numberOfColors.addItem("5");
			numberOfColors.addItem("6");
			numberOfColors.addItem("7");
			numberOfColors.addItem("8");
			numberOfColors.addItem("9");
			numberOfColors.addItem("" + MAX_COLORS_IN_GRADIENT);

			c.gridx = 0;
			c.gridy++;
			c.fill = c.BOTH;
			c.weighty = 1;
			this.scrollPane = new JScrollPane(gradientColors);
			c.insets = new Insets(Editor.normalInsets.top, 0, Editor.normalInsets.bottom, 0);
			gradientPanel.add(this.scrollPane, c);

			// The texture panel has the preview label and a 120x90 preview in row 0, with this
			// button centered in row 1.
			changeFileButton = new JButton(Strings.Get("CHANGE_FILE_BUTTON"));
			changeFileButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					chooseFile();
				}
			});

			c.gridx = 0;
			c.gridy = 0;
			c.fill = c.NONE;
			c.weightx = 0;
			c.insets = Editor.indentInsets;
			c.anchor = c.NORTHWEST;
			c.gridheight = 1;
			c.gridwidth = 1;
			this.texturePanel.add(new JLabel(Strings.Get("FILL_PREVIEW_LABEL")),
					c);
			c.gridx++;
			c.insets = Editor.normalInsets;
			c.weightx = 1;
			c.weighty = 1;
			c.anchor = c.NORTHWEST;
			c.fill = c.NONE;
			this.previewPanel2 = new PreviewPaintPanel();
			previewPanel2.setPreferredSize(new Dimension(120, 90));
			this.texturePanel.add(previewPanel2, c);
			c.gridy++;
			c.gridx = 0;
			c.fill = c.NONE;
			c.gridheight = 1;
			c.gridwidth = c.REMAINDER;
			c.anchor = c.CENTER;
			this.texturePanel.add(changeFileButton, c);

			// Column 0 shows and edits colors with a color well; column 1 uses a slider bounded to
			// 0..1.
			tableCellColorWell = new TableCellColorWell(gradientColors);
			gradientColors.getColumnModel().getColumn(0).setCellEditor(
					tableCellColorWell);
			gradientColors.getColumnModel().getColumn(0).setCellRenderer(
					tableCellColorWell);
			tableCellNumberSlider = new TableCellNumberSlider(gradientColors,
					new Float(0), new Float(1));
			gradientColors.getColumnModel().getColumn(1).setCellEditor(
					tableCellNumberSlider);
			gradientColors.getColumnModel().getColumn(1).setCellRenderer(
					tableCellNumberSlider);

			// Pushes edited cells into the fill, using the row index as the color index; editing
			// row 2, column 1 to 0.5 calls setOpacity(2, 0.5f, eventKey). Added or removed rows
			// report column -1 and are skipped. updatePanel's own setValueAt calls are ignored
			// because updateComponents has adjustingControls raised.
			tableModel.addTableModelListener(new TableModelListener() {
				public void tableChanged(TableModelEvent e) {
					if (adjustingControls > 0)
						return;

					int column = e.getColumn();
					int row = e.getFirstRow();
					int last = e.getLastRow();

					if (column == 0 && row != -1) {
						for (int a = row; a <= last; a++) {
							Color color = (Color) gradientColors.getValueAt(a,
									column);
							setColor(a, color, eventKey);
						}
					}
					else if (column == 1 && row != -1) {
						for (int a = row; a <= last; a++) {
							Float number = (Float) gradientColors.getValueAt(
									a, column);
							setOpacity(a, number.floatValue(), eventKey);
						}
					}
				}
			});

			// Height for three rows plus the header: with a 16 pixel row and a header not yet laid
			// out (height 0), this gives 16 * 3 + 30 + 5 = 83.
			Dimension d = scrollPane.getPreferredSize();
			d.height = Math.max(gradientColors.getRowHeight(), 15) * 3
					+ Math.max(30, gradientColors.getTableHeader().getHeight())
					+ 5;
			d.width = 100;
			scrollPane.setPreferredSize(d);

			scrollPane.getViewport().setBackground(
					UIManager.getColor("Panel.background"));
			// Set before the item listeners are attached, so it fires nothing; radial choices then
			// default to the circular variant.
			circular.setSelected(true);
			gradientColors.getTableHeader().setReorderingAllowed(false);
			gradientColors.getTableHeader().setResizingAllowed(false);
			singleColorPanel.colorWell.addActionListener(colorWellListener);
			singleColorPanel.slider.addChangeListener(changeListener);

			on.addItemListener(itemListener);
			off.addItemListener(itemListener);

			cyclic.addItemListener(itemListener);
			circular.addItemListener(itemListener);

			// The type combo box gets both listeners; only typeListener acts on it.
			type.addItemListener(itemListener);
			type.addItemListener(typeListener);

			// Otherwise the order of evaluations would lose the ability to
			// control visibility
			// of everything else
			on.setSelected(true);

			// Selects the solid color type; typeListener returns early because adjustingControls
			// is still raised.
			type.setSelectedIndex(0);

			// Fires the count listener by hand so the table rows match the selected count before
			// the first display.
			this.numberOfColorsListener.actionPerformed(new ActionEvent(
					numberOfColors, -1, null));

			// Pins column 0 to the well's preferred width plus 2 so the opacity column takes the
			// rest.
			gradientColors.getColumnModel().getColumn(0).setMaxWidth(
					2 + tableCellColorWell.getPreferredWidth());
			gradientColors.getColumnModel().getColumn(0).setMinWidth(
					2 + tableCellColorWell.getPreferredWidth());

			gradientColors.setAutoscrolls(false);

			adjustingControls--;
		}

		/**
		 * Syncs the panel from the lead fillable and current paint. Objects without an optional
		 * fill are forced to on with both radios disabled. A null paint stops after the radios.
		 * Each paint class picks the type index and the visible subpanel, then the table is
		 * refilled.
		 */
		public void updatePanel() {
			Object obj = getLeadFillable();

			boolean fillActive = true;
			if (obj instanceof HasOptionalFill) {
				HasOptionalFill h = (HasOptionalFill) obj;

				fillActive = h.isFillActive();

				if (fillActive) {
					on.setSelected(true);
				}
				else {
					off.setSelected(true);
				}

				on.setEnabled(true);
				off.setEnabled(true);
			}
			else {
				on.setSelected(true);
				on.setEnabled(false);
				off.setEnabled(false);
			}

			Paint p = getPaint();
			if (p == null)
				return;

			// The first matching instanceof wins: CircularGradientPaintExt is tested before
			// RadialGradientPaintExt, and AngularGradientPaint is shown under the linear index
			// without the cyclic box.
			if (p instanceof Color) {
				type.setSelectedIndex(0);
				singleColorPanel.setColor((Color) p);
				singleColorPanel.setVisible(true);
				singleColorPanel.setEnabled(fillActive);
				singleColorPanel.slider.setVisible(allowOpacityControl());
				singleColorPanel.slider.setEnabled(allowOpacityControl());
				singleColorPanel.sliderLabel.setVisible(allowOpacityControl());
				gradientPanel.setVisible(false);
				texturePanel.setVisible(false);
				cyclic.setVisible(false);
				circular.setVisible(false);
				this.colors = new Color[] { (Color) p };
			}
			else if (p instanceof GradientPaintExt) {
				type.setSelectedIndex(1);
				colors = ((GradientPaintExt) p).getColors();
				singleColorPanel.setVisible(false);
				gradientPanel.setVisible(true);
				gradientPanel.setEnabled(fillActive);
				texturePanel.setVisible(false);
				cyclic.setVisible(true);
				cyclic.setEnabled(fillActive);
				circular.setVisible(false);
				cyclic.setSelected(((GradientPaintExt) p).isCyclic());
				numberOfColors.setSelectedItem(Integer
						.toString(((GradientPaintExt) p).getColors().length));
			}
			else if (p instanceof CircularGradientPaintExt) {
				type.setSelectedIndex(2);
				colors = ((CircularGradientPaintExt) p).getColors();
				singleColorPanel.setVisible(false);
				gradientPanel.setVisible(true);
				gradientPanel.setEnabled(fillActive);
				texturePanel.setVisible(false);
				cyclic.setVisible(false);
				circular.setVisible(true);
				circular.setEnabled(fillActive);
				circular.setSelected(true);
				numberOfColors.setSelectedItem(Integer
						.toString(((CircularGradientPaintExt) p).getColors().length));
			}
			else if (p instanceof RadialGradientPaintExt) {
				colors = ((RadialGradientPaintExt) p).getColors();

				type.setSelectedIndex(2);
				gradientPanel.setVisible(true);
				gradientPanel.setEnabled(fillActive);
				singleColorPanel.setVisible(false);
				texturePanel.setVisible(false);
				cyclic.setVisible(false);
				circular.setVisible(true);
				circular.setEnabled(fillActive);
				circular.setSelected(false);
				numberOfColors.setSelectedItem(Integer
						.toString(((RadialGradientPaintExt) p).getColors().length));
			}
			else if (p instanceof AngularGradientPaint) {
				colors = ((AngularGradientPaint) p).getColors();

				type.setSelectedIndex(1);
				gradientPanel.setVisible(true);
				gradientPanel.setEnabled(fillActive);
				singleColorPanel.setVisible(false);
				texturePanel.setVisible(false);
				cyclic.setVisible(false);
				circular.setVisible(false);
				numberOfColors.setSelectedItem(Integer
						.toString(((AngularGradientPaint) p).getColors().length));
			}
			else if (p instanceof IsTexturePaint) {
				// A texture has no colors, so the table loop below writes nothing; the paint goes
				// to previewPanel2 instead.
				colors = new Color[] {};
				type.setSelectedIndex(TYPE_FILE_INDEX);
				texturePanel.setEnabled(fillActive);
				gradientPanel.setVisible(false);
				singleColorPanel.setVisible(false);
				texturePanel.setVisible(true);
				cyclic.setVisible(false);
				circular.setVisible(false);
				previewPanel2.setFill(p);
			}
			else if (p != null) {
				throw new RuntimeException("Unexpected paint: "
						+ p.getClass().getName());
			}

			// Each color is split into an opacity cell and an opaque color cell; alpha 51 gives 51
			// / 255 = 0.2. If that row is currently being edited, the open editor is updated too,
			// so it does not keep showing the old value. At most 10 rows are written.
			if (colors != null) {
				for (int a = 0; a < Math.min(opacity.length, colors.length); a++) {
					opacity[a] = colors[a].getAlpha() / 255f;
					colors[a] = new Color(colors[a].getRed(),
							colors[a].getGreen(), colors[a].getBlue());
					gradientColors.setValueAt(colors[a], a, 0);
					if (a == gradientColors.getEditingRow()) {
						if (gradientColors.getEditingColumn() == 0) {
							tableCellColorWell.setEditingColor(colors[a]);
						}
						else {
							tableCellNumberSlider.setEditingValue(new Float(
									opacity[a]));
						}
					}
					gradientColors.setValueAt(new Float(opacity[a]), a, 1);
				}

				// The opacity column's slider follows allowOpacityControl, as the single color
				// slider does.
				tableCellNumberSlider.setEnabled(allowOpacityControl());

				gradientColors.repaint();
			}
		}

		/**
		 * Falls back to 2 when nothing is selected; otherwise "10" parses to 10.
		 */
		private int getSelectedNumberOfColors() {
			String s = (String) numberOfColors.getSelectedItem();
			if (s == null)
				return 2;
			return (Integer.valueOf(s)).intValue();
		}
	}

	/**
	 * Opens the detailed panel; shown only for color and gradient fills.
	 */
	protected LocalizedButton editButton = new LocalizedButton(
			"FILL_EDIT_BUTTON");

	/**
	 * Shown only for fills that are neither colors nor gradients, such as textures.
	 */
	protected LocalizedButton changeFileButton = new LocalizedButton(
			"BasicGradientFillableEditor.changeButton");

	protected LocalizedLabel fillLabel = new LocalizedLabel("FILL_FILL_LABEL");

	protected LocalizedCheckBox fillCheckbox = new LocalizedCheckBox(
			"FILL_FILL_LABEL");

	protected LocalizedComboBox comboBox;

	protected LocalizedLabel previewLabel = new LocalizedLabel(Strings
			.Get("FILL_PREVIEW_LABEL"));

	protected LocalizedLabel colorWellLabel;

	protected LocalizedLabel multiColorWellLabel;

	protected LocalizedLabel colorLabel, linearLabel, radialLabel, patternLabel;

	protected PreviewPaintPanel previewPanel = new PreviewPaintPanel(2);

	/**
	 * Guarded by adjustingControls so updateComponents can set the well colors without issuing
	 * fill changes.
	 */
	ActionListener colorWellActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (adjustingControls > 0)
				return;

			if (e.getSource() == colorWell1) {
				setColor(SetFillAction.FIRST, colorWell1.getColor(), eventKey);
			}
			else if (e.getSource() == colorWell2) {
				setColor(SetFillAction.LAST, colorWell2.getColor(), eventKey);
			}
		}
	};

	protected JPanel colorWellPanel = new JPanel(new GridBagLayout());

	protected JPanel idPanel = new JPanel(new GridBagLayout());

	/**
	 * Three rows: the id panel and type combo box; the color label, wells and edit button; the
	 * preview label, preview and change-file button. updateComponents shows either the second or
	 * the third row.
	 */
	@Override
	public JComponent[][] getComponents() {
		JComponent mainID = (isFillActive()) ? fillCheckbox : fillLabel;
		return new JComponent[][] { { idPanel, comboBox },
				{ this.colorWellLabel, colorWellPanel, editButton },
				{ this.previewLabel, previewPanel, changeFileButton }

		};
	}

	// While a text box is being edited, the fill is read from the document
	// editor instead of the selected shapes.
	@Override
	public Paint getPaint() {
		// With no document editor the result is black. While a text box is edited, the paint
		// stored by setFill or setColor is returned, with black as the default.
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor == null)
			return Color.black;
		if (isEditingTextBox()) {
			String key = "fill." + VisualTextBox.class.getName();
			return (Paint) docEditor.get(key, Color.black);
		}
		return super.getPaint();
	}

	@Override
	public SetFillAction setFill(Paint p, Object eventKey) {
		// Every call with a lead fillable records p under "fill." plus that object's class name.
		// While a text box is being edited it stops there, returns null and schedules the focus
		// shift instead of building a fill action.
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor == null)
			return null;

		Object obj = getLeadFillable();
		if (obj == null)
			return null;

		docEditor.set("fill." + obj.getClass().getName(), p);

		if (handleTextBox()) {
			return null;
		}

		return super.setFill(p, eventKey);
	}

	@Override
	public boolean setColor(int i, Color c, Object eventKey) {
		// Stores the single color as the whole fill value under the same key as setFill. While a
		// text box is being edited it returns false without calling the inherited setColor.
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor == null)
			return false;

		Object obj = getLeadFillable();
		if (obj == null)
			return false;

		String key = "fill." + obj.getClass().getName();
		docEditor.set(key, c);

		if (handleTextBox()) {
			return false;
		}

		return super.setColor(i, c, eventKey);
	}

	/**
	 * Stamps the time and queues shiftFocusRunnable; returns true only while a text box is being
	 * edited.
	 */
	protected boolean handleTextBox() {
		if (isEditingTextBox()) {
			shiftFocusTime = System.currentTimeMillis();
			SwingUtilities.invokeLater(shiftFocusRunnable);
			return true;
		}
		return false;
	}

	/**
	 * Hook read by updatePanel to show and enable both opacity sliders; this class always allows
	 * them.
	 */
	protected boolean allowOpacityControl() {
		return true;
	}

	/**
	 * Time of the latest handleTextBox call, read by shiftFocusRunnable to decide when to stop
	 * waiting.
	 */
	private long shiftFocusTime;

	/**
	 * Re-posts itself to the event queue until 400 ms have passed since the latest stamp, so each
	 * further text-box edit pushes the deadline back. It then requests focus for the visual canvas
	 * content panel when the editor is a VisualDocumentEditor.
	 */
	private final Runnable shiftFocusRunnable = new Runnable() {
		public void run() {
			if (System.currentTimeMillis() - shiftFocusTime < 400) {
				SwingUtilities.invokeLater(this);
			}
			else {
				DocumentEditor de = getDocumentEditor();
				if (de instanceof VisualDocumentEditor) {
					((VisualDocumentEditor) de).getVisualCanvasPanel()
							.getContentPanel().requestFocus();
				}
			}
		}
	};

	// Used to keep from infinite event update loops
	public int adjustingControls = 0;

	@Override
	public void updateComponents() {
		// Raised for the whole sync so every control listener sees a programmatic update; it is
		// lowered only at the end, after the detailed panel has been refreshed.
		adjustingControls++;

		Paint p = getPaint();

		// A required fill always shows as active, even when isFillActive reports false.
		boolean active = isFillRequired() || isFillActive();

		fillCheckbox.setSelected(active);

		fillLabel.setVisible(isFillRequired());
		fillCheckbox.setVisible(!isFillRequired());

		// Only these three classes count as gradients here; any other paint, including
		// AngularGradientPaint, gets the preview row.
		boolean isGradient = p instanceof GradientPaintExt
				|| p instanceof RadialGradientPaintExt
				|| p instanceof CircularGradientPaintExt;

		boolean isColorOrGradient = p instanceof Color || isGradient;

		if (isColorOrGradient) {
			colorWellLabel.setVisible(true);
			colorWellPanel.setVisible(true);
			editButton.setVisible(true);
			previewLabel.setVisible(false);
			previewPanel.setVisible(false);
			changeFileButton.setVisible(false);

			if (p instanceof Color) {
				colorWellLabel.setText(new LocalizedString.Basic("FILL_COLOR"));

				colorWell2.setVisible(false);
				colorWell1.setColor((Color) p, false);
				colorWell2.setColor((Color) p, false);
			}
			else if (isGradient) {
				colorWellLabel.setText(new LocalizedString.Basic("FILL_COLORS"));
				colorWell2.setVisible(true);

				Color[] colors;
				if (p instanceof GradientPaintExt) {
					GradientPaintExt g = (GradientPaintExt) p;
					colors = g.getColors();
				}
				else if (p instanceof RadialGradientPaintExt) {
					RadialGradientPaintExt g = (RadialGradientPaintExt) p;
					colors = g.getColors();
				}
				else {
					CircularGradientPaintExt g = (CircularGradientPaintExt) p;
					colors = g.getColors();
				}
				// The wells show the ends of the gradient; for a 3-color fill they get colors[0]
				// and colors[2].
				colorWell1.setColor(colors[0], false);
				colorWell2.setColor(colors[colors.length - 1], false);
			}
		}
		else {
			previewPanel.setFill(p);
			colorWell2.setVisible(false);
			colorWellLabel.setVisible(false);
			colorWellPanel.setVisible(false);
			editButton.setVisible(false);
			previewLabel.setVisible(true);
			previewPanel.setVisible(true);
			changeFileButton.setVisible(true);
		}

		// Read back from the wells, so for any fill other than a color or gradient these keep the
		// last colors the wells showed.
		lastUsedColor1 = colorWell1.getColor();
		lastUsedColor2 = colorWell2.getColor();

		updateComboBox(p);

		if (this.detailedPanel != null) {
			this.detailedPanel.updatePanel();
		}

		adjustingControls--;
	}

	/**
	 * Circular gradients share the radial entry, and any paint that is not a color or one of the
	 * three gradient classes, null included, selects the file entry.
	 */
	protected void updateComboBox(Paint p) {
		// Make sure the combo box is correct
		boolean isGradient = p instanceof GradientPaintExt
				|| p instanceof RadialGradientPaintExt
				|| p instanceof CircularGradientPaintExt;

		boolean isColorOrGradient = p instanceof Color || isGradient;

		if (isColorOrGradient) {
			if (p instanceof Color) {
				this.comboBox.setSelectedItem(colorLabel);
			}
			else if (isGradient) {
				if (p instanceof GradientPaintExt) {
					this.comboBox.setSelectedItem(linearLabel);
				}
				else if (p instanceof RadialGradientPaintExt) {
					this.comboBox.setSelectedItem(radialLabel);
				}
				else {
					this.comboBox.setSelectedItem(radialLabel);
				}
			}
		}
		else {
			this.comboBox.setSelectedItem(patternLabel);
		}
	}

	/**
	 * Hands the texture chooser to MiscAWT.runOffEventDispatchThread with false as its first
	 * argument.
	 */
	private void chooseFile() {
		MiscAWT.runOffEventDispatchThread(false, new Runnable() {
			public void run() {
				chooseTexturePaintFile();
			}
		});
	}

	protected LocalizedMenuItem colorItem, offItem, onItem, fileItem;

	protected LocalizedMenu fillMenu;

	/**
	 * Does nothing when shouldShow is false, and adds a separator only when the object menu
	 * already has items. The submenu and its four items are built once and reused; a single
	 * listener dispatches on the source item. updateFillMenu then fills in the current entries.
	 */
	@Override
	public void updateObjectMenu(JMenu objectMenu) {
		if (!shouldShow())
			return;

		if (objectMenu.getItemCount() > 0)
			objectMenu.addSeparator();

		if (this.fillMenu == null) {
			colorItem = new LocalizedMenuItem("FILL_SELECT_COLOR");
			offItem = new LocalizedMenuItem("FILL_TURN_OFF");
			onItem = new LocalizedMenuItem("FILL_TURN_ON");
			fileItem = new LocalizedMenuItem("FILL_SELECT_FILE");

			this.fillMenu = new LocalizedMenu("FILL_SUBMENU_NAME");

			ActionListener actionListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Object src = e.getSource();
					if (src == colorItem) {
						chooseColor(Strings.Get("COLOR_DIALOG_TITLE"));
					}
					else if (src == fileItem) {
						chooseTexturePaintFile();
					}
					else if (src == offItem) {
						setFillActive(false);
					}
					else if (src == onItem) {
						setFillActive(true);
					}
				}
			};

			this.colorItem.addActionListener(actionListener);
			this.fileItem.addActionListener(actionListener);
			this.offItem.addActionListener(actionListener);
			this.onItem.addActionListener(actionListener);
		}

		objectMenu.add(this.fillMenu);

		updateFillMenu();
	}

	/**
	 * The four items are created together in updateObjectMenu, so checking onItem alone covers all
	 * of them.
	 */
	@Override
	public void updateEditorLocale(Locale l) {
		super.updateEditorLocale(l);
		if (onItem != null) {
			onItem.setLocale(l);
			offItem.setLocale(l);
			colorItem.setLocale(l);
			fileItem.setLocale(l);
		}
	}

	/**
	 * Rebuilds the submenu from scratch. An optional fill that is on shows off, a separator, color
	 * and file; an optional fill that is off shows only on; a required fill shows only color and
	 * file.
	 */
	protected void updateFillMenu() {
		if (this.fillMenu == null)
			return;

		this.fillMenu.removeAll();

		if (!isFillRequired()) {
			if (isFillActive()) {
				fillMenu.add(offItem);
				fillMenu.addSeparator();
				fillMenu.add(colorItem);
				fillMenu.add(fileItem);
			}
			else {
				fillMenu.add(onItem);
			}
		}
		else {
			fillMenu.add(colorItem);
			fillMenu.add(fileItem);
		}
	}
}
