/*
 * Supplies horizontal and vertical flip buttons in a non-floating toolbar beside a localized
 * label, and sends their clicks to flipHorizontal and flipVertical. acceptsObject decides which
 * document nodes the editor applies to, looking through a scroll pane to its first child. The
 * contextual menu entries from the superclass are suppressed while a text box is being edited or
 * is part of the selection.
 */
package com.t4l.editor.gui;

import com.t4l.awt.CanTransform;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.FlippableEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.ImageUtilities;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

public class BasicFlipEditor extends FlippableEditor {

	/**
	 * Loaded relative to this class's package and used by the one-argument constructor.
	 */
	ImageIcon flipHIcon = ImageUtilities.getIcon(BasicFlipEditor.class
            .getResource("resources/flip_horizontal.png"));
	ImageIcon flipVIcon = ImageUtilities.getIcon(BasicFlipEditor.class
            .getResource("resources/flip_vertical.png"));
	LocalizedLabel flipLabel = new LocalizedLabel("FLIP_LABEL");
	LocalizedButton horizontalButton;
	LocalizedButton verticalButton;
	JToolBar weeToolbar = new JToolBar();
	/**
	 * Field initializers run before either constructor body, so this listener and the toolbar
	 * already exist when setUpGUI registers and fills them.
	 */
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if (src == horizontalButton) {
				flipHorizontal();
			} else if (src == verticalButton) {
				flipVertical();
			}
		}
	};

	public BasicFlipEditor(ApplicationFrame appFrame) {
		super(appFrame, true);
		setUpGUI(flipHIcon, flipVIcon);
	}

	/**
	 * Does the same setup with icons supplied by the caller instead of the bundled ones.
	 */
	public BasicFlipEditor(ApplicationFrame appFrame, ImageIcon newFlipHIcon, ImageIcon newFlipVIcon) {
		super(appFrame, true);
		setUpGUI(newFlipHIcon, newFlipVIcon);
	}

	private void setUpGUI(ImageIcon theFlipHIcon, ImageIcon theFlipVIcon) {
		
		// The buttons are created here rather than in field initializers because their icons
		// depend on which constructor ran.
		horizontalButton = new LocalizedButton(theFlipHIcon);
		verticalButton = new LocalizedButton(theFlipVIcon);

		horizontalButton.setOpaque(false);
		verticalButton.setOpaque(false);

		weeToolbar.setFloatable(false);

		weeToolbar.add(horizontalButton);
		weeToolbar.add(verticalButton);

		horizontalButton.setToolTipText(new LocalizedString.Basic(
				"FLIP_HORIZONTAL_TIP"));
		verticalButton
				.setToolTipText(new LocalizedString.Basic("FLIP_VERTICAL_TIP"));

		horizontalButton.addActionListener(actionListener);
		verticalButton.addActionListener(actionListener);
		
		horizontalButton.setBorderPainted(false);
		verticalButton.setBorderPainted(false);
	}

	public JToolBar getWeeToolbar() {
		return weeToolbar;
	}

	/**
	 * Only visual members can be accepted, and a scroll pane is judged by its first child.
	 */
	public boolean acceptsObject(DocumentNode obj) {
		if (obj instanceof VisualMember) {
			if (obj instanceof VisualScrollPane) {
				obj = ((VisualScrollPane) obj).getChildAt(0);
			}
			// Tables, netcast nodes, animation members and text or text bubbles are refused even
			// if they could be transformed. Any other node must implement CanTransform.
			if(obj instanceof VisualTable) {
				return false;
			}
			if (obj instanceof VisualNetcast ||
					obj instanceof VisualNetcastChannel ||
					obj instanceof VisualNetcastEpisode) {
				return false;
			}
			if(obj instanceof VisualAnimationMember) {
				return false;
			}
			if(VisualMemberUtils.isTextOrTextBubble(obj)) {
				return false;
			}
			if (!(obj instanceof CanTransform)) {
				return false;
			}

			return true;
		}
		return false;
	}

	public JComponent[][] getComponents() {
		return new JComponent[][] { { flipLabel, weeToolbar } };
	}

	public boolean isIncludingContextualMenuSeparator() {
		return false;
	}

	public void updateContextualMenu(JPopupMenu menu,
			DocumentNode clickedObject, Point2D p) {
		// No flip entries are added while a text box is in editing mode.
		if(appFrame.isTextBoxInEditingMode()) {
			return;
		}
		Object[] obj = getSelectionModel().getSelection();
		// Each selected scroll pane is replaced in the array by its first child, so a text box
		// inside a scroll pane also stops the menu.
		for(int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualScrollPane) {
				obj[i] = ((VisualScrollPane) obj[i])
						.getChildAt(0);
			}
			if(obj[i] instanceof VisualTextBox) {
				return;
			}
		}

		super.updateContextualMenu(menu, clickedObject, p);
	}
}
