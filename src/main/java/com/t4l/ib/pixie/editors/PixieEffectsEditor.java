/*
 * Builds an inspector row, a label and an edit button, for effects on the current selection.
 * Pressing the button builds a panel on first use, wrapping a PixieEffectsPanel bound to the
 * frame's document manager and selection model, and shows it as a subpanel. Whether the editor
 * applies depends on the canvas mode. In marquee mode a marquee selection must exist; in default
 * mode every selected node must pass acceptsObject, which turns away text, text bubbles and nodes
 * where a VisualTextBox instance is found.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.ib.pixie.PixieEffectsPanel;
import com.t4l.ib.pixie.PixieFrame;
import com.t4l.ib.pixie.PixiePreview;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.controls.MarqueeListener;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class PixieEffectsEditor extends Editor {

	LocalizedLabel label = new LocalizedLabel(
			new LocalizedString.Basic(Strings.getDefaultStrings(),
					"PixieEffectsEditor.Effects"));
	LocalizedButton editButton = new LocalizedButton(Strings.getDefaultStrings(), 
			"PixieEffectsEditor.EffectsEdit");

	/**
	 * Set in the constructor; DetailedPanel reads the document manager and selection model from
	 * it, so the panel can only be built after this is assigned.
	 */
	PixieFrame pf;

	protected class DetailedPanel extends JPanel {

		PixieEffectsPanel effectsPanel;

		/**
		 * The panel and its effects panel are made non-opaque so the inspector background shows
		 * through, and the 1x1 GridLayout lets the effects panel fill the whole space.
		 */
		public DetailedPanel() {
			effectsPanel = new PixieEffectsPanel(pf, pf.getDocumentManager(), 
					pf.getSelectionModel());
			effectsPanel.setBorder(null);
			setLayout(new GridLayout(1, 1));
			add(effectsPanel);
			effectsPanel.setOpaque(false);
			setOpaque(false);
		}

	}

	/**
	 * Built on the first button press and reused for every later press.
	 */
	DetailedPanel detailed;

	public PixieEffectsEditor(PixieFrame appFrame) {
		super( appFrame, appFrame.getInspector(),
				new ScrollablePreview.WorkspaceMode[ ] { 
					PixiePreview.DEFAULT_MODE, PixiePreview.MARQUEE_MODE }  );
		this.pf = appFrame;
		editButton.setToolTipText("PixieEffectsEditor.EffectsEditTip");
		editButton.addActionListener(new ActionListener( ) {
			public void actionPerformed(ActionEvent e) {
				showDetailedPanel();
			}
		});
	}

	private void showDetailedPanel() {
		if( detailed == null )
			detailed = new DetailedPanel();
		showSubpanel(detailed, "PixieEffectsEditor.effectsTitle");
	}

	@Override
	public boolean acceptsObject(DocumentNode obj) {
		if (VisualMemberUtils.isTextOrTextBubble(obj))
			return false;
		DocumentNode text = VisualMember.findInstance(obj, 
				VisualTextBox.class, false);
		return (text == null);
	}

	@Override
	public JComponent[][] getComponents() {
		// One row: the label, an empty middle cell, then the edit button.
		return new JComponent[][] { { label, null, editButton } };
	}

	@Override
	public void updateComponents() { 	}

	@Override
	public boolean acceptsSelection() {
		// Without a canvas panel there is no mode to test, so nothing is accepted.
		if (pf.getVisualCanvasPanel() == null)
			return false;

		ScrollablePreview.WorkspaceMode mode = pf.getVisualCanvasPanel().getMode();
		if (mode == VisualCanvasPanel.MARQUEE_MODE) {
			// the marquee mode has special requirements...
			VisualCanvasPanel vcp = this.getVisualCanvasPanel();
			MarqueeListener ml = VisualComponentControls.get(vcp, 
					MarqueeListener.class);
			if (!ml.hasSelection())
				return false;
		} else if (mode == ScrollablePreview.DEFAULT_MODE) {
			DocumentNode[] sel = 
				pf.getSelectionModel().getSelection();
			// In default mode the result rests entirely on whether the whole current selection
			// passes acceptsObject.
			return( acceptsAllObjects(sel, false));
		} else
			return false;

		
		return true;
	}
}
