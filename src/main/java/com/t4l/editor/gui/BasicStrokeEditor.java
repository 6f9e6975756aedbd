/*
 * Edits the stroke of the current selection through two views: a compact row with a checkbox or
 * label, a color well, an edit button and a width slider, and a DetailedPanel opened by the edit
 * button that adds style, dash, wave, pen-angle, join, cap and opacity controls. User changes flow
 * from Swing listeners into the inherited setters such as setStrokeWidth and setStrokePaint,
 * mostly tagged with eventKey. Refreshing goes the other way: updateComponents reads the inherited
 * getters into the compact controls, then calls DetailedPanel.load, which does the same for the
 * detailed controls. Each view keeps its own adjustingControls counter so values written during a
 * refresh are not sent back as edits.
 */
package com.t4l.editor.gui;

import com.t4l.awt.HasInnerStroke;
import com.t4l.awt.HasMultipleStrokes;
import com.t4l.awt.InspectorLayout;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.ModernStroke;
import com.t4l.awt.WaveStroke;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.editor.StrokeEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedRadioButton;
import com.t4l.i18n.LocalizedSlider;
import com.t4l.i18n.LocalizedString;
import com.t4l.swing.AnglePanel;
import com.t4l.swing.ColorWell;
import com.t4l.swing.FloatSlider;
import com.t4l.swing.ScrollablePreview;
import com.t4l.util.Strings;
import com.t4l.visual.action.ExtractStrokeAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class BasicStrokeEditor extends StrokeEditor {

	/**
	 * Adds the extract item only when the constructor flag allows it and shouldShowMenuItem finds
	 * a stroked shape in the selection; otherwise the menu is left untouched.
	 */
	public void updateObjectMenu(JMenu objectMenu_) {
		if (includeExtractMenuItem && shouldShowMenuItem()) {
			objectMenu_.add(extractStroke);
		}
	}

	protected boolean shouldShowMenuItem() {
		/* .. show until there are no more objects with strokes. */
		return ExtractStrokeAction.isolateStrokedShapes(getSelection(), false).length > 0;
	}

	/**
	 * A depth counter, not a flag: updateComponents raises it while writing control values, and
	 * the outer listeners return early while it is above zero. DetailedPanel has its own counter
	 * with the same name.
	 */
	int adjustingControls = 0;
	protected ColorWell colorWell = new ColorWell(Color.black);
	protected FloatSlider slider = new FloatSlider(0.2f, 20f);
	protected LocalizedButton editButton;
	protected LocalizedCheckBox checkbox;
	protected LocalizedLabel label;
	protected LocalizedLabel sliderLabel;
	protected LocalizedMenuItem extractStroke;

	ActionListener menuItemListener = new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
			Object source = ev.getSource();
			if (source == extractStroke) {
				extractStroke();
			}
		}
	};

	/**
	 * Handles the compact width slider. lastValue is updated before the adjustingControls check,
	 * so a position set during a refresh is remembered too. For example, after a refresh sets
	 * position 5, a later ChangeEvent still at 5 changes nothing.
	 */
	ChangeListener changeListener = new ChangeListener() {
		int lastValue = -1;
		public void stateChanged(ChangeEvent ev) {
			Object source = ev.getSource();
			if (source == slider) {
				if (slider.getValue() == lastValue) {
					return;
				}
				lastValue = slider.getValue();
			}
			if (adjustingControls>0) {
				return;
			}
			if (source == slider) {
				setStrokeWidth(slider.getFloatValue(), eventKey);
			}
		}
	};
	/**
	 * Handles the compact checkbox, color well and edit button, and ignores them during a refresh.
	 * The edit button loads the detailed panel before showing it, so the panel opens with the
	 * current stroke values.
	 */
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
			if (adjustingControls>0) return;
			Object source = ev.getSource();
			if (source == checkbox) {
				setStrokeActive(checkbox.isSelected());
			} else if (source == colorWell) {
				setStrokePaint(colorWell.getColor(), eventKey);
			} else if (source == editButton) {
				detailedPanel.load();
				showSubpanel(detailedPanel, "STROKE_DISPLAY_NAME");
			}
		}
	};

	/**
	 * These key getters are protected so a subclass can supply other resource keys. The superclass
	 * constructor calls them, so an override must not depend on subclass fields, which are not yet
	 * set at that point.
	 */
	protected String getStrokeLabelKey() {
		return "STROKE_LABEL";		
	}

	protected String getWidthSliderLabelKey() {
		return "STROKE_WIDTH_LABEL";
	}

	protected String getExtractStrokeMenuItemKey() {
		return "STROKE_EXTRACT_MENU";
	}

	protected String getCheckboxToolTipKey() {
		return "STROKE_COLOR_CHECKBOX_TIP";
	}

	/**
	 * Built during field initialization, before the constructor body runs. It uses its own slider
	 * and color well, not the compact ones.
	 */
	DetailedPanel detailedPanel = new DetailedPanel();

	public void updateEditorLocale(Locale l) {
		super.updateEditorLocale(l);
		// Only the compact slider gets this tooltip; the detailed panel's slider is a separate
		// component.
		slider.setToolTipText(com.t4l.util.Strings.DEFAULT.get("StrokeEditor.WidthSliderTip"));
	}

	/**
	 * Writes the current stroke state into the compact controls inside the adjustingControls
	 * guard. The try/finally keeps the counter balanced if a getter throws; otherwise every later
	 * user edit would be ignored.
	 */
	public void updateComponents() {
		adjustingControls++;
		try {
			// The checkbox lets the user turn the stroke off. When canStrokeBeDisabled is false, a
			// plain label with the same key takes its place.
			if (canStrokeBeDisabled()) {
				checkbox.setVisible(true);
				label.setVisible(false);
			} else {
				checkbox.setVisible(false);
				label.setVisible(true);
			}
			boolean active = isStrokeActive();
			checkbox.setSelected(active);
			colorWell.setEnabled(active);
			slider.setEnabled(active);
			Paint p = getStrokePaint();
			// Forces a narrow preferred width of 50 and keeps the slider's preferred height.
			Dimension d = slider.getPreferredSize();
			d.width = 50;
			slider.setPreferredSize(d);
			// Only a solid Color can be shown in the well. For any other Paint, the well is hidden
			// rather than showing a wrong color.
			if (p instanceof Color) {
				colorWell.setColor((Color) p);
				colorWell.setVisible(true);
			} else {
				colorWell.setVisible(false);
			}
			float width = getStrokeWidth();
			// Clamps to the slider's lower bound, so a stroke width of 0 shows as 0.2.
			slider.setFloatValueSafely(Math.max(0.2f,width));
		} finally {
			adjustingControls--;
		}
		// Called after the counter is lowered, because load guards its updates with
		// DetailedPanel's own counter.
		detailedPanel.load();
		// Extraction is offered only for an active stroke whose leading selection does not carry
		// multiple strokes.
		boolean isGroup = 
			getSelectionModel().getLeadingSelection() instanceof HasMultipleStrokes;
		extractStroke.setEnabled(isStrokeActive() && ! isGroup);
	}

	/**
	 * Constructor flags for whether the width row, the edit button and the extract menu item
	 * appear. addToInspector and updateObjectMenu read them.
	 */
	boolean includeWidth;
	boolean includeEditButton;
	boolean includeExtractMenuItem;

	/**
	 * Two rows, the stroke row and the width row. They are returned whatever the include flags
	 * say.
	 */
	public JComponent[][] getComponents() {
		return new JComponent[][] { { checkbox, label, colorWell, editButton },
				{ sliderLabel, slider } };
	}

	/**
	 * Every constructor chain ends in the five-argument constructor, with all include flags true
	 * unless they are passed.
	 */
	public BasicStrokeEditor(ApplicationFrame f) {
		this(f, new ScrollablePreview.WorkspaceMode[] { ScrollablePreview.DEFAULT_MODE });
	}

	/**
	 * With showForNewShapes, the editor is also registered for the shape, freehand and polygon
	 * drawing modes besides the default mode.
	 */
	public BasicStrokeEditor(ApplicationFrame f, boolean showForNewShapes) {
		this(f, showForNewShapes ? new ScrollablePreview.WorkspaceMode[] { ScrollablePreview.DEFAULT_MODE,
				VisualCanvasPanel.SHAPE_MODE, VisualCanvasPanel.FREEHAND_MODE, VisualCanvasPanel.POLYGON_MODE }
		: new ScrollablePreview.WorkspaceMode[] { ScrollablePreview.DEFAULT_MODE } );
	}

	public BasicStrokeEditor(ApplicationFrame f, ScrollablePreview.WorkspaceMode[] workspaceModes) {
		this(f, workspaceModes, true, true, true);
	}

	public BasicStrokeEditor(ApplicationFrame f, boolean includeEditButton, boolean includeWidth, boolean includeExtractMenuItem) {
		this(f, new ScrollablePreview.WorkspaceMode[] { ScrollablePreview.DEFAULT_MODE }, includeEditButton, includeWidth, includeExtractMenuItem);
	}

	public BasicStrokeEditor(ApplicationFrame f, ScrollablePreview.WorkspaceMode[] workspaceModes, boolean includeEditButton, boolean includeWidth, boolean includeExtractMenuItem) {
		super(f, workspaceModes);
		this.includeWidth = includeWidth;
		this.includeEditButton = includeEditButton;
		this.includeExtractMenuItem = includeExtractMenuItem;
		// Labels are created in the constructor body rather than in field initializers, so the
		// overridable key getters supply their keys.
		editButton = new LocalizedButton("STROKE_EDIT_BUTTON");
		checkbox = new LocalizedCheckBox(getStrokeLabelKey());
		label = new LocalizedLabel(getStrokeLabelKey());
		checkbox.setToolTipText(new LocalizedString.Basic(getCheckboxToolTipKey()));
		sliderLabel = new LocalizedLabel(getWidthSliderLabelKey());
		extractStroke = new LocalizedMenuItem(getExtractStrokeMenuItemKey());
		
		colorWell.setToolTipText(new LocalizedString.Basic("STROKE_COLOR_CHOICE_TIP"));
		editButton.setToolTipText(new LocalizedString.Basic("STROKE_EDIT_TIP"));
		// The color well and slider pass eventKey to their setters, which is why they get the
		// event-key listeners.
		installEventKeyListeners(colorWell);
		installEventKeyListeners(slider);
		editButton.addActionListener(actionListener);
		extractStroke.addActionListener(menuItemListener);
		slider.addChangeListener(changeListener);
		colorWell.addActionListener(actionListener);
		checkbox.addActionListener(actionListener);
	}

	protected boolean canStrokeBeDisabled() { return true; }

	/**
	 * Picks the checkbox or the label by current visibility, which updateComponents sets. Before
	 * the first update the checkbox is chosen, because Swing components start visible. The color
	 * row always appears and the width row only with includeWidth. The method returns true in
	 * every case.
	 */
	public boolean addToInspector(InspectorLayout layout) {
		JComponent id;
		if (checkbox.isVisible()) {
			id = checkbox;
		} else {
			id = label;
		}
		if (includeEditButton) {
			layout.addRow(id, colorWell, false, editButton);
		} else {
			layout.addRow(id, colorWell, false);
		}
		if (includeWidth) {
			layout.addRow(sliderLabel, slider, true);
		}
		return true;
	}

	/**
	 * Full stroke editor shown as a subpanel. Its fields slider, colorWell, actionListener,
	 * changeListener and adjustingControls shadow the outer fields with the same names. Code
	 * inside this class therefore reaches the panel's own copies, and the outer ones need
	 * BasicStrokeEditor.this.
	 */
	class DetailedPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		JPanel activateRow;
		JPanel typeBlock;
		JPanel widthBlock;
		JPanel dashedBlock;
		JPanel waveBlock;
		JPanel capAndJoinBlock;
		JPanel calligraphyRow;
		JPanel paintBlock;

		public DetailedPanel() {
			setLayout(new GridBagLayout());
			// Instance field initializers have already run here, even for fields declared below
			// the constructor, so these components exist.
			installEventKeyListeners(slider);
			installEventKeyListeners(waveAmplitudeSlider);
			installEventKeyListeners(waveLengthSlider);
			installEventKeyListeners(dashSlider);
			installEventKeyListeners(anglePanel);
			installEventKeyListeners(colorWell);
			installEventKeyListeners(transparencySlider);
			// One constraints object is reused for every block. Each block resets position,
			// weights, insets and anchor, but fill and gridwidth carry over from the previous
			// block unless they are set again.
			GridBagConstraints c = new GridBagConstraints();
			ButtonGroup group = new ButtonGroup();
			
			// The combo boxes hold label components as items. The listener and load compare
			// selections by identity against these same label fields.
			styleComboBox = new LocalizedComboBox();
			styleComboBox.setRenderer(Editor.getLabelCellRenderer());
			styleComboBox.addItem(plainButton);
			styleComboBox.addItem(dashedButton);
			styleComboBox.addItem(stylusButton);
			styleComboBox.addItem(waveButton);

			joinComboBox = new LocalizedComboBox();
			joinComboBox.setRenderer(Editor.getLabelCellRenderer());
			joinComboBox.addItem(roundButton);
			joinComboBox.addItem(miterButton);
			joinComboBox.addItem(bevelButton);

			capComboBox = new LocalizedComboBox();
			capComboBox.setRenderer(Editor.getLabelCellRenderer());
			capComboBox.addItem(capRoundButton);
			capComboBox.addItem(capButtButton);
			capComboBox.addItem(capSquareButton);
			
			// This group makes the on and off radio buttons mutually exclusive.
			group = new ButtonGroup();
			group.add(onButton);
			group.add(offButton);

			activateRow = new JPanel(new GridBagLayout());
			c.gridx = 0; c.gridy = 0;
			c.weightx = 0;
			c.weighty = 1f;
			c.insets = Editor.normalInsets;
			c.anchor = GridBagConstraints.WEST;
			activateRow.add(onLabel,c);
			c.gridx++;
			JPanel buttonPanel= new JPanel(new FlowLayout(FlowLayout.LEFT));
			c.anchor = GridBagConstraints.WEST;
			c.weightx = 1f;
			activateRow.add(buttonPanel,c);
			buttonPanel.add(onButton);
			buttonPanel.add(offButton);

			typeBlock = new JPanel(new GridBagLayout());
			c.gridx = 0; c.gridy = 0; 
			c.weightx = 0;
			c.weighty = 1f;
			c.insets = Editor.normalInsets;
			c.anchor = GridBagConstraints.WEST;
			c.gridwidth = 1;
			typeBlock.add(typeLabel,c);
			c.gridx++;
			c.weightx = 1f;
			typeBlock.add(styleComboBox,c);
			
			widthBlock = new JPanel(new GridBagLayout());
			c.gridx = 0; c.gridy = 0; 
			c.weightx = 0;
			c.weighty = 1f;
			c.insets = Editor.normalInsets;
			c.anchor = GridBagConstraints.WEST;
			widthBlock.add(widthLabel,c);
			c.gridx++;
			c.weightx = 1f;
			c.fill = GridBagConstraints.HORIZONTAL;
			widthBlock.add(slider,c);
			
			dashedBlock = new JPanel(new GridBagLayout());
			c.gridx = 0; c.gridy = 0; 
			c.weightx = 0;
			c.weighty = 1f;
			c.insets = Editor.normalInsets;
			c.anchor = GridBagConstraints.WEST;
			dashedBlock.add(dashLabel,c);
			c.gridx++;
			c.weightx = 1f;
			c.fill = GridBagConstraints.HORIZONTAL;
			dashedBlock.add(dashSlider,c);

			waveBlock = new JPanel(new GridBagLayout());
			c.gridx = 0; c.gridy = 0; 
			c.weightx = 0;
			c.weighty = 1f;
			c.insets = Editor.normalInsets;
			c.anchor = GridBagConstraints.WEST;
			waveBlock.add(lengthLabel,c);
			c.gridx++;
			c.weightx = 1f;
			c.fill = GridBagConstraints.HORIZONTAL;
			waveBlock.add(waveLengthSlider,c);
			c.gridx = 0; c.gridy++;
			c.weightx = 0;
			c.weighty = 1f;
			c.insets = Editor.normalInsets;
			waveBlock.add(amplitudeLabel,c);
			c.gridx++;
			c.weightx = 1f;
			c.fill = GridBagConstraints.HORIZONTAL;
			waveBlock.add(waveAmplitudeSlider,c);
			
			capAndJoinBlock = new JPanel(new GridBagLayout());
			c.gridx = 0; c.gridy = 0; 
			c.weightx = 1f;
			c.weighty = 1f;
			c.insets = Editor.normalInsets;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridwidth = GridBagConstraints.REMAINDER;
			capAndJoinBlock.add(BasicStrokeEditor.this.getJSeparator(SwingConstants.HORIZONTAL), c);
			c.gridy++;
			c.fill = GridBagConstraints.NONE;
			c.gridwidth = 1;
			capAndJoinBlock.add(joinLabel, c);
			c.gridx++;
			capAndJoinBlock.add(joinComboBox, c);
			c.gridx++;
			capAndJoinBlock.add(capLabel,c);
			c.gridx++;
			capAndJoinBlock.add(capComboBox,c);

			calligraphyRow = new JPanel(new GridBagLayout());
			c.gridx = 0; c.gridy = 0; 
			c.weightx = 1f;
			c.weighty = 1f;
			c.insets = Editor.normalInsets;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.NONE;
			c.gridwidth = 1;
			calligraphyRow.add(penLabel, c);			
			c.gridx++;
			calligraphyRow.add(anglePanel,c);

			paintBlock = new JPanel(new GridBagLayout());
			c.gridx = 0; c.gridy = 0; 
			c.weightx = 0;
			c.weighty = 1f;
			c.insets = Editor.normalInsets;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridwidth = GridBagConstraints.REMAINDER;
			paintBlock.add(BasicStrokeEditor.this.getJSeparator(SwingConstants.HORIZONTAL), c);
			c.gridy++;
			c.gridwidth = 1;
			c.fill = GridBagConstraints.NONE;
			paintBlock.add(colorLabel,c);
			c.gridx++;
			paintBlock.add(colorWell,c);
			c.gridy++;
			c.gridx = 0;
			paintBlock.add(transparencyLabel,c);
			c.gridx++;
			c.weightx = 1f;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.fill = GridBagConstraints.HORIZONTAL;
			paintBlock.add(transparencySlider,c);

			// Stacks the blocks in one column in a fixed order. The dashed, wave, pen-angle and
			// cap/join blocks start hidden, and load shows the ones that fit the current stroke
			// type.
			c.gridx = 0; c.gridy = 0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(0,0,0,0);
			c.gridwidth = GridBagConstraints.REMAINDER;

			add(activateRow, c);
			c.gridy++;
			add(typeBlock,c);
			c.gridy++;
			add(widthBlock,c);
			c.gridy++;
			dashedBlock.setVisible(false);
			add(dashedBlock,c);
			c.gridy++;
			waveBlock.setVisible(false);
			add(waveBlock,c);
			c.gridy++;
			calligraphyRow.setVisible(false);
			add(calligraphyRow,c);
			c.gridy++;
			capAndJoinBlock.setVisible(false);
			add(capAndJoinBlock,c);
			c.gridy++;
			add(paintBlock,c);

			// Events raised by load reach these listeners too; the adjustingControls check inside
			// them is what stops those events being treated as edits.
			styleComboBox.addActionListener(actionListener);
			joinComboBox.addActionListener(actionListener);
			capComboBox.addActionListener(actionListener);
			slider.addChangeListener(changeListener);
			dashSlider.addChangeListener(changeListener);
			anglePanel.addChangeListener(changeListener);
			waveAmplitudeSlider.addChangeListener(changeListener);
			waveLengthSlider.addChangeListener(changeListener);
			onButton.addActionListener(actionListener);
			offButton.addActionListener(actionListener);
			transparencySlider.addChangeListener(changeListener);
			colorWell.addActionListener(actionListener);
		}

		LocalizedComboBox styleComboBox;
		LocalizedLabel plainButton = new LocalizedLabel("STROKE_SIMPLE_BUTTON");
		LocalizedLabel dashedButton = new LocalizedLabel("STROKE_DOTTED_BUTTON");
		LocalizedLabel stylusButton = new LocalizedLabel("STROKE_MODERN_BUTTON");
		LocalizedLabel waveButton = new LocalizedLabel("STROKE_WAVE_BUTTON");

		LocalizedComboBox joinComboBox;
		LocalizedComboBox capComboBox;
		/**
		 * Width range 0.2 to 20, the same as the compact slider, but a separate instance.
		 */
		FloatSlider slider = new FloatSlider(0.2f, 20f);
		LocalizedLabel roundButton = new LocalizedLabel("STROKE_ROUND_BUTTON");
		LocalizedLabel miterButton = new LocalizedLabel("STROKE_MITER_BUTTON");
		LocalizedLabel bevelButton = new LocalizedLabel("STROKE_BEVEL_BUTTON");

		LocalizedLabel capLabel = new LocalizedLabel("STROKE_CAP_BUTTON");
		LocalizedLabel capButtButton = new LocalizedLabel("STROKE_NONE_BUTTON");
		LocalizedLabel capSquareButton = new LocalizedLabel("STROKE_SQUARE_BUTTON");
		LocalizedLabel capRoundButton = new LocalizedLabel("STROKE_ROUND_BUTTON");

		LocalizedRadioButton onButton = new LocalizedRadioButton("STROKE_ON_BUTTON");
		LocalizedRadioButton offButton = new LocalizedRadioButton("STROKE_OFF_BUTTON");

		/**
		 * Integer positions map to stroke values in changeListener and back again in load. Wave
		 * length is position / 2.5 (4 to 40), and amplitude is position / 5 (0.2 to 20).
		 */
		LocalizedSlider waveLengthSlider = new LocalizedSlider(10, 100);
		LocalizedSlider waveAmplitudeSlider = new LocalizedSlider(1, 100);

		LocalizedLabel dashLabel = new LocalizedLabel("STROKE_DOT_LENGTH_LABEL");
		/**
		 * Position / 10 gives the dash size, so 2 to 300 covers 0.2 to 30.
		 */
		LocalizedSlider dashSlider = new LocalizedSlider(2, 300);

		AnglePanel anglePanel = new AnglePanel(false, true, false);
		LocalizedLabel typeLabel = new LocalizedLabel("STROKE_TYPE_LABEL");
		LocalizedLabel widthLabel = new LocalizedLabel("STROKE_WIDTH_LABEL");
		LocalizedLabel joinLabel = new LocalizedLabel("STROKE_JOIN_LABEL");
		LocalizedLabel penLabel = new LocalizedLabel("STROKE_PEN_ANGLE_LABEL");
		LocalizedLabel lengthLabel = new LocalizedLabel("STROKE_WAVE_LENGTH_LABEL");
		LocalizedLabel amplitudeLabel = new LocalizedLabel("STROKE_WAVE_AMPLITUDE_LABEL");
		LocalizedLabel colorLabel = new LocalizedLabel("STROKE_COLOR_LABEL");
		LocalizedLabel transparencyLabel = new LocalizedLabel("STROKE_OPACITY_LABEL");
		LocalizedLabel onLabel = new LocalizedLabel("STROKE_LABEL");
		ColorWell colorWell = new ColorWell(Color.black);
		/**
		 * Opacity as an alpha value from 0 to 255, filled from Color.getAlpha in load.
		 */
		LocalizedSlider transparencySlider = new LocalizedSlider(0,255);

		/**
		 * Maps the selected label item back to a stroke type, join or cap constant. load() runs
		 * after every event, including the color well, so dependent blocks appear or hide at once;
		 * for example, choosing the dashed item reveals the dash slider.
		 */
		ActionListener actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				if (adjustingControls>0) return;
				Object source = ev.getSource();
				if (source == onButton || source == offButton) {
					// Both radio buttons report here; the selected state of onButton alone decides
					// the result.
					setStrokeActive(onButton.isSelected());
				} else if (source == styleComboBox) {
					Object sel = styleComboBox.getSelectedItem();
					if (sel == plainButton) {
						setStrokeType(STROKE_TYPE_PLAIN);
					} else if (sel == dashedButton) {
						setStrokeType(STROKE_TYPE_DASHED);
					} else if (sel == stylusButton) {
						setStrokeType(STROKE_TYPE_CALLIGRAPHY);	
					} else if (sel == waveButton) {
						setStrokeType(STROKE_TYPE_WAVE);
					}
				} else if (source == joinComboBox) {
					Object sel = joinComboBox.getSelectedItem();
					if (sel == bevelButton) {
						setJoinType(BasicStroke.JOIN_BEVEL);
					} else if (sel == miterButton) {
						setJoinType(BasicStroke.JOIN_MITER);
					} else if (sel == roundButton) {
						setJoinType(BasicStroke.JOIN_ROUND);
					}
				} else if (source == capComboBox) {
					Object sel = capComboBox.getSelectedItem();

					if (sel == capButtButton) {
						setCapType(BasicStroke.CAP_BUTT);
					} else if (sel == capRoundButton) {
						setCapType(BasicStroke.CAP_ROUND);
					} else if (sel == capSquareButton) {
						setCapType(BasicStroke.CAP_SQUARE);
					}
				} else if (source == colorWell) {
					setStrokePaint(colorWell.getColor(), eventKey);
				}
				load();
			}
		};

		/**
		 * Keeps the last position of each JSlider, keyed by the component, and drops repeated
		 * events at that position. The position is recorded before the adjustingControls check, so
		 * values set during a refresh count too. Sources that are not JSlider instances skip this
		 * check.
		 */
		ChangeListener changeListener = new ChangeListener() {
			Hashtable lastValues = new Hashtable();

			public void stateChanged(ChangeEvent ev) {
				Object source = ev.getSource();
				if (source instanceof JSlider) {
					Integer i = (Integer) lastValues.get(source);
					if (i != null && i.intValue() == ((JSlider)source).getValue()) return;
					lastValues.put(source, new Integer(((JSlider)source).getValue()));
				}
				if (adjustingControls>0) {
					return;
				}
				if (source == slider) {
					setStrokeWidth(slider.getFloatValue(), eventKey);
				} else if (source == transparencySlider) {
					setStrokeOpacity(transparencySlider.getValue(), eventKey);
				} else if (source == dashSlider) {
					// Example: position 25 gives a dash size of 2.5.
					setDashSize(dashSlider.getValue() / 10f, eventKey);
				} else if (source == anglePanel) {
					setCalligraphyAngle(anglePanel.getAngle(), eventKey);
				} else if (source == waveLengthSlider) {
					// Example: position 20 gives a wave length of 8.
					setWaveLength(waveLengthSlider.getValue() / 2.5f, eventKey);
				} else if (source == waveAmplitudeSlider) {
					// Example: position 12 gives an amplitude of 2.4.
					float f = (1f * waveAmplitudeSlider.getValue()/5f);
					setWaveAmplitude(f, eventKey);
				}
			}
		};

		/**
		 * Raised by load while it writes control values; both listeners in this class check this
		 * field, not the outer one.
		 */
		int adjustingControls = 0;
		public void load() {
			adjustingControls++;
			boolean on = isStrokeActive();
			onButton.setSelected(on);
			offButton.setSelected(!on);
			// Enables or disables the panel's controls to match the active state. The on/off
			// buttons and their label go in the extra array passed to MiscAWT.setEnabled.
			MiscAWT.setEnabled(this, on, new Component[] { onButton, offButton, onLabel });
			Paint p = getStrokePaint();
			if (p instanceof Color) {
				Color c = (Color)p;
				// For non-Color paint the whole paint block is hidden, and the opacity slider
				// keeps its old value.
				transparencySlider.setValue(c.getAlpha());
				colorWell.setColor(c);
				paintBlock.setVisible(true);
			} else {
				paintBlock.setVisible(false);
			}
			Stroke s = getStroke();
			// A wrapping stroke is unwrapped first, so its inner stroke decides which blocks show
			// and which width is read.
			if (s instanceof HasInnerStroke) {
				s = ((HasInnerStroke)s).getInnerStroke();
			}
			// Fallback width when the stroke is none of the three handled types, for example when
			// it is null.
			float width = 2f;
			if (s instanceof BasicStroke) {
				capAndJoinBlock.setVisible(true);
				calligraphyRow.setVisible(false);
				waveBlock.setVisible(false);
				BasicStroke b = (BasicStroke)s;
				width = b.getLineWidth();
				int i = b.getLineJoin();
				if (i == BasicStroke.JOIN_BEVEL) {
					joinComboBox.setSelectedItem(bevelButton);
				} else if (i == BasicStroke.JOIN_MITER) {
					joinComboBox.setSelectedItem(miterButton);
				} else if (i == BasicStroke.JOIN_ROUND) {
					joinComboBox.setSelectedItem(roundButton);
				}

				i = b.getEndCap();
				if (i == BasicStroke.CAP_BUTT) {
					capComboBox.setSelectedItem(capButtButton);
				} else if (i == BasicStroke.CAP_ROUND) {
					capComboBox.setSelectedItem(capRoundButton);
				} else if (i == BasicStroke.CAP_SQUARE) {
					capComboBox.setSelectedItem(capSquareButton);
				}

				// A null dash array means a plain line. Otherwise the first dash length sets the
				// slider, scaled by 10, rounded and clamped to the slider range: 1.26 gives 13,
				// and 50 gives 300.
				float[] f = b.getDashArray();
				if (f == null) {
					styleComboBox.setSelectedItem(plainButton);
					dashedBlock.setVisible(false);
				} else {
					dashedBlock.setVisible(true);
					styleComboBox.setSelectedItem(dashedButton);
					dashSlider.setValue(
							Math.max(
									dashSlider.getMinimum(),
									Math.min(dashSlider.getMaximum(), (int) (f[0]
									* 10.0f + 0.5f))));
				}
			} else if (s instanceof ModernStroke) {
				// Calligraphy stroke: only the pen-angle row is extra, with no dash, cap or join
				// controls.
				dashedBlock.setVisible(false);
				capAndJoinBlock.setVisible(false);
				calligraphyRow.setVisible(true);
				waveBlock.setVisible(false);
				styleComboBox.setSelectedItem(stylusButton);
				ModernStroke z = (ModernStroke)s;
				width = z.width;
				anglePanel.setAngle(z.angle);
			} else if (s instanceof WaveStroke) {
				// A wave stroke shows both the wave sliders and the cap/join block. The sliders
				// use the inverse of the listener scales, so a wave length of 8 gives position 20
				// and an amplitude of 2.4 gives 12.
				dashedBlock.setVisible(false);
				capAndJoinBlock.setVisible(true);
				calligraphyRow.setVisible(false);
				waveBlock.setVisible(true);
				styleComboBox.setSelectedItem(waveButton);
				WaveStroke w = (WaveStroke)s;
				waveLengthSlider.setValue((int)(w.getWaveLength()*2.5+0.5));
				waveAmplitudeSlider.setValue((int)(w.getWaveAmplitude()*5f+0.5f));
				width = w.getLineWidth();
			}
			// Widths below the slider minimum, such as 0, show as the minimum; other widths go
			// through setFloatValueSafely.
			if (width < slider.getFloatMinimum()) {
				slider.setFloatValue(slider.getFloatMinimum());
			} else {
				slider.setFloatValueSafely(width);
			}
			adjustingControls--;
		}
	}
}
