/*
 * Edits a shadow effect held as properties of the selected members' looks. The two shadow
 * checkboxes both call setShadow, and the edit button opens a subpanel whose angle panel and three
 * sliders each write one shadow property through setProperty. updateComponents reads the leading
 * member's default mouse state look back into every control while the adjusting counter is raised.
 * Both listeners check that counter, so those updates are not written back.
 */
package com.t4l.editor.gui;

import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.Inspector;
import com.t4l.editor.LookEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.plaf.SwitchButtonUI;
import com.t4l.raster.looks.Look;
import com.t4l.raster.looks.LookConstants;
import com.t4l.swing.AnglePanel;
import com.t4l.swing.ScrollablePreview;
import com.t4l.visual.VisualMember;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Turns a drop shadow on or off for the selected members, and offers a subpanel to set the
 * shadow's angle, offset, blur and opacity.
 */
public class BasicShadowLookEditor extends LookEditor {

	protected LocalizedCheckBox shadow1 = new LocalizedCheckBox("ShadowEditor.Shadow");
	protected LocalizedLabel shadowSwitchLabel = new LocalizedLabel("ShadowEditor.Shadow");
	/**
	 * Toggles the same setting as shadow1 but with a switch look; updateComponents keeps both
	 * checkboxes in step.
	 */
	protected LocalizedCheckBox switchButton1 = new LocalizedCheckBox("ShadowEditor.Shadow");
	protected LocalizedButton editButton = new LocalizedButton("ShadowEditor.Edit");

	LocalizedLabel angleLabel = new LocalizedLabel("ShadowEditor.Angle");
	LocalizedLabel offsetLabel = new LocalizedLabel("ShadowEditor.Offset");
	LocalizedLabel blurLabel = new LocalizedLabel("ShadowEditor.Blur");
	LocalizedLabel opacityLabel = new LocalizedLabel("ShadowEditor.Opacity");
	AnglePanel anglePanel = new AnglePanel(true, true, false);
	/**
	 * Offset and blur range from 0 to 50 and start at 20 and 10, while opacity ranges from 0 to
	 * 100 percent and starts at 50; these defaults remain when a look lacks the property.
	 */
	JSlider offsetSlider = new JSlider(0, 50, 20);
	JSlider blurSlider = new JSlider(0, 50, 10);
	JSlider opacitySlider = new JSlider(0, 100, 50);
	JPanel subpanel = new JPanel(new GridBagLayout());

	/** Nonzero while the controls are updated from the selection, so no change is made. */
	int adjusting = 0;

	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (adjusting > 0) return;
			Object src = e.getSource();
			if (src == shadow1) {
				setShadow(shadow1.isSelected());
			} else if (src == switchButton1) {
				setShadow(switchButton1.isSelected());
			} else if (src == editButton) {
				showSubpanel(subpanel, "ShadowEditor.SubpanelName");
			}
		}
	};

	ChangeListener changeListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			if (adjusting > 0) return;
			Object src = e.getSource();
			if (src == anglePanel) {
				// The angle is stored exactly as the panel returns it and is handed back to
				// setAngle unchanged, so the stored and shown units agree.
				setProperty(LookConstants.KEY_SHADOW_ANGLE, new Double(anglePanel.getAngle()), getEventKey());
			} else if (src == offsetSlider) {
				setProperty(LookConstants.KEY_SHADOW_OFFSET, new Double(offsetSlider.getValue()), getEventKey());
			} else if (src == blurSlider) {
				setProperty(LookConstants.KEY_SHADOW_AMOUNT, new Double(blurSlider.getValue()), getEventKey());
			} else if (src == opacitySlider) {
				// The percent slider is stored as a fraction, e.g. 75 becomes 0.75.
				setProperty(LookConstants.KEY_SHADOW_OPACITY, new Double(opacitySlider.getValue() / 100.0), getEventKey());
			}
		}
	};

	public BasicShadowLookEditor(ApplicationFrame appFrame) {
		this(appFrame, null, null);
	}

	public BasicShadowLookEditor(ApplicationFrame appFrame, Inspector inspector, ScrollablePreview.WorkspaceMode[] modes) {
		super(appFrame, inspector, modes);
		// Gives this checkbox the switch appearance.
		switchButton1.setUI(new SwitchButtonUI());
		shadow1.addActionListener(actionListener);
		switchButton1.addActionListener(actionListener);
		editButton.addActionListener(actionListener);

		InspectorGridBagLayout layout = new InspectorGridBagLayout(subpanel);
		layout.addRow(angleLabel, anglePanel, false);
		layout.addRow(offsetLabel, offsetSlider, true);
		layout.addRow(blurLabel, blurSlider, true);
		layout.addRow(opacityLabel, opacitySlider, true);
		subpanel.setOpaque(false);

		// One change listener serves the angle panel and all three sliders, dispatching on the
		// event source.
		anglePanel.addChangeListener(changeListener);
		offsetSlider.addChangeListener(changeListener);
		blurSlider.addChangeListener(changeListener);
		opacitySlider.addChangeListener(changeListener);
		installEventKeyListeners(anglePanel);
		installEventKeyListeners(offsetSlider);
		installEventKeyListeners(blurSlider);
		installEventKeyListeners(opacitySlider);
	}

	/**
	 * Turns the shadow effect on or off on the selected members, in every mouse state.
	 */
	public void setShadow(boolean b) {
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put(LookConstants.KEY_EFFECT_ACTIVE, Boolean.valueOf(b));
		// Only turning the shadow on names the effect; turning it off sends just the active flag,
		// so the other properties are not part of that change.
		if (b) properties.put(LookConstants.NAME_EFFECT, LookConstants.NAME_SHADOW);
		setProperties(properties, null, false);
	}

	/**
	 * True when the leading member's look has an active shadow effect.
	 */
	public boolean isShadowed() {
		Look look = getLook(VisualMember.MouseState.DEFAULT);
		if (look == null) return false;
		// Both the active flag and the shadow effect name must match, so a different active effect
		// reads as no shadow.
		return Boolean.TRUE.equals(look.getProperty(LookConstants.KEY_EFFECT_ACTIVE))
				&& LookConstants.NAME_SHADOW.equals(look.getProperty(LookConstants.NAME_EFFECT));
	}

	/**
	 * Scales and rounds a numeric property, e.g. opacity 0.35 at scale 100 gives 35, and offset
	 * 12.6 at scale 1 gives 13; anything else yields the default.
	 */
	private static int intValue(Object o, double scale, int defaultValue) {
		if (o instanceof Number) return (int) Math.round(((Number) o).doubleValue() * scale);
		return defaultValue;
	}

	public void updateComponents() {
		adjusting++;
		try {
			boolean shadowed = isShadowed();
			shadow1.setSelected(shadowed);
			switchButton1.setSelected(shadowed);
			// The edit button can be used only while a shadow is on.
			editButton.setEnabled(shadowed);
			Look look = getLook(VisualMember.MouseState.DEFAULT);
			if (look != null) {
				Object angle = look.getProperty(LookConstants.KEY_SHADOW_ANGLE);
				// A non-numeric angle leaves the panel where it was.
				if (angle instanceof Number) anglePanel.setAngle(((Number) angle).floatValue());
				// Each slider passes its own current value as the default, so a missing property
				// leaves that slider unchanged.
				offsetSlider.setValue(intValue(look.getProperty(LookConstants.KEY_SHADOW_OFFSET), 1, offsetSlider.getValue()));
				blurSlider.setValue(intValue(look.getProperty(LookConstants.KEY_SHADOW_AMOUNT), 1, blurSlider.getValue()));
				opacitySlider.setValue(intValue(look.getProperty(LookConstants.KEY_SHADOW_OPACITY), 100, opacitySlider.getValue()));
			}
		} finally {
			adjusting--;
		}
	}

	public JComponent[][] getComponents() {
		// Only the checkbox and the edit button are placed in the inspector row; the sliders are
		// reached through the subpanel.
		return new JComponent[][] { { shadow1, editButton } };
	}
}
