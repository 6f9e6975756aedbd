package com.t4l.ib;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedButton;
import com.t4l.raster.filters.Blur;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.Negative;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetImageFilterAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JPanel;

/**
 * The effects of the image tools: a button per effect puts that effect on the selected objects,
 * and the last button takes their effects off. Each change is one undoable action. While the
 * effects tool is in use, an effect's button chooses the effect that the tool paints instead.
 */
public class ImageBlenderEffectsPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	protected final ApplicationFrame frame;
	protected final DocumentManager documentManager;
	protected final SelectionModel selectionModel;

	/** The effects offered, each named by the localization key that its getName gives. */
	protected final ImageFilter[] effects = new ImageFilter[] { new Negative(), new Blur() };
	protected final List<AbstractButton> buttons = new ArrayList<AbstractButton>();
	protected final LocalizedButton removeButton = new LocalizedButton("ImageBlenderEffectsPanel.RemoveEffects");

	/** The frame's root pane property that holds the effect the effects tool paints. */
	public static final String BRUSH_EFFECT_KEY = "effects tool effect";

	public ImageBlenderEffectsPanel(ApplicationFrame frame, DocumentManager documentManager, SelectionModel selectionModel) {
		// One column, with one row per button.
		super(new GridLayout(0, 1, 2, 2));
		this.frame = frame;
		this.documentManager = documentManager;
		this.selectionModel = selectionModel;
		for (final ImageFilter effect : effects) {
			LocalizedButton b = new LocalizedButton(effect.getName());
			b.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
					// In the effects tool's mode a button only picks the effect to paint and
					// changes no object.
					if (vcp != null && vcp.getMode() == ImageBlenderPreview.EFFECTS_MODE)
						frame.getRootPane().putClientProperty(BRUSH_EFFECT_KEY, effect);
					else
						applyEffects(new ImageFilter[] { effect });
				}
			});
			buttons.add(b);
			add(b);
		}
		// The effects tool paints the first effect until a button picks another; this replaces any
		// value the root pane already held.
		frame.getRootPane().putClientProperty(BRUSH_EFFECT_KEY, effects[0]);
		removeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// An empty array takes every effect off, because applyEffects replaces the effects
				// instead of adding to them.
				applyEffects(new ImageFilter[0]);
			}
		});
		// Kept in buttons so updateButtons enables and disables it along with the effect buttons.
		buttons.add(removeButton);
		add(removeButton);
		selectionModel.addChangeListener(new SelectionListener() {
			public void selectionChanged(SelectionModel m, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
				updateButtons();
			}
		});
		updateButtons();
	}

	protected boolean hasVisualMembers() {
		DocumentNode[] selection = selectionModel.getSelection();
		if (selection == null)
			return false;
		for (DocumentNode n : selection)
			if (n instanceof VisualMember) return true;
		return false;
	}

	protected void updateButtons() {
		// Buttons are on only while the panel is enabled and the selection holds at least one
		// VisualMember.
		boolean enabled = isEnabled() && hasVisualMembers();
		for (AbstractButton b : buttons)
			b.setEnabled(enabled);
	}

	/**
	 * Disabling the panel must also disable every button, since the buttons keep their own enabled
	 * state.
	 */
	@Override
	public void setEnabled(boolean b) {
		super.setEnabled(b);
		updateButtons();
	}

	/** Gives the selected objects these effects in place of the ones they had. */
	protected void applyEffects(ImageFilter[] filters) {
		DocumentEditor docEditor = frame.getDocumentEditor();
		// Nothing happens without a document editor or a selected visual member. The whole
		// selection, visual or not, goes into the action.
		if (docEditor == null || !hasVisualMembers())
			return;
		try {
			SetImageFilterAction action = new SetImageFilterAction(docEditor.getActionManager().newActionContext(),
					selectionModel.getSelection(), filters, false);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}
}
