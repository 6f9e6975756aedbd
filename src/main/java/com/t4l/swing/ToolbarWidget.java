/*
 * A flat button that shows its action's icon scaled to a given size. When a popup menu is set,
 * pressing the widget shows the menu below it, and fireActionPerformed drops the action. Painting
 * adds a rounded shade while it is pressed, under the mouse or while its menu is open.
 */
package com.t4l.swing;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.border.EmptyBorder;

/**
 * A flat toolbar button showing a small swatch of its action's icon beside its text. If it has
 * a popup menu, pressing it shows the menu; otherwise it performs its action.
 */
public class ToolbarWidget extends JButton {
	private static final long serialVersionUID = 1L;

	JPopupMenu popupMenu;

	public ToolbarWidget(AbstractAction action, int iconWidth, int iconHeight) {
		super(action);
		setHideActionText(true);
		Icon icon = ToolbarButton.getActionIcon(action);
		if (icon != null) setIcon(new ScaledIcon(icon, iconWidth, iconHeight));
		setName((String) action.getValue(com.t4l.util.ActionList.LOCALIZATION_KEY));
		setBorder(new EmptyBorder(2, 4, 2, 4));
		setContentAreaFilled(false);
		setBorderPainted(false);
		setFocusPainted(false);
		setOpaque(false);
		setRolloverEnabled(true);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// The model is disarmed and unpressed before the menu appears, so the button does
				// not stay drawn as pressed and the later release is not taken as a click.
				if (popupMenu != null && isEnabled()) {
					getModel().setArmed(false);
					getModel().setPressed(false);
					popupMenu.show(ToolbarWidget.this, 0, getHeight());
				}
			}
		});
	}

	/** Sets the menu shown when the widget is pressed. */
	public void setPopupMenu(JPopupMenu menu) {
		popupMenu = menu;
	}

	public JPopupMenu getPopupMenu() {
		return popupMenu;
	}

	@Override
	protected void fireActionPerformed(java.awt.event.ActionEvent event) {
		// With a popup menu set, no action listener is ever notified; clearing the menu with null
		// restores normal clicks.
		if (popupMenu == null) super.fireActionPerformed(event);
	}

	@Override
	protected void paintComponent(Graphics g0) {
		ButtonModel m = getModel();
		if ((m.isPressed() && m.isArmed()) || m.isRollover() || (popupMenu != null && popupMenu.isVisible())) {
			Graphics2D g = (Graphics2D) g0.create();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// Dark shade (alpha 60) while pressed or while the menu is visible, otherwise a light
			// white shade (alpha 110) for rollover.
			g.setColor(m.isPressed() || (popupMenu != null && popupMenu.isVisible()) ? new Color(0, 0, 0, 60)
					: new Color(255, 255, 255, 110));
			g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 8, 8);
			g.dispose();
		}
		super.paintComponent(g0);
	}
}
