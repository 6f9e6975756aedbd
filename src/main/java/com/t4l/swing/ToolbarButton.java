package com.t4l.swing;

import com.obberex.swing.resources.TriangleIcon;
import com.t4l.Tech4Learning;
import com.t4l.i18n.LocalizedButton;
import com.t4l.util.ActionList;
import com.t4l.util.Strings;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

/**
 * A flat toolbar button: an icon, optionally with its text below, a highlight when it is
 * pressed, selected or under the mouse, and optionally a popup menu shown when the button is
 * held down.
 */
public class ToolbarButton extends LocalizedButton {
	private static final long serialVersionUID = 1L;

	/** The small arrow that marks a button with a popup menu. */
	public static final Icon normalPopup = new TriangleIcon(SwingConstants.SOUTH, 7, 4);

	Icon largeIcon;
	String label;
	String tip;
	boolean textVisible;
	boolean largeIconShown = true;
	boolean suppressDoubleClickEvents = true;
	boolean minimizeInSmallScreenMode;
	JPopupMenu popupMenu;
	/** The opacity (0-255) of the shade shown under the mouse, when selected, and when focused. */
	public int indicatedShadow = 110, selectedShadow = 45, focusedShadow = 60;
	/**
	 * The menu opens only after the button has been held for 400 ms. Release or exit before then
	 * stops the timer.
	 */
	final Timer popupTimer = new Timer(400, e -> showPopup());

	/**
	 * @param iconPath the icon's resource path, relative to the com/t4l folder.
	 * @param localizationKey the key of the button's text and tooltip.
	 * @param inset the space around the icon.
	 * @param textVisible whether the text is shown below the icon.
	 * @param toggle whether the button stays selected when clicked.
	 */
	public ToolbarButton(String iconPath, String localizationKey, int inset, boolean textVisible, boolean toggle) {
		this(new ImageIcon(Tech4Learning.getImage(iconPath)), localizationKey, inset, textVisible, toggle, false);
	}

	public ToolbarButton(AbstractAction action, int inset, boolean textVisible, boolean toggle,
			boolean minimizeInSmallScreenMode) {
		this(getActionIcon(action), (String) action.getValue(ActionList.LOCALIZATION_KEY), inset, textVisible,
				toggle, minimizeInSmallScreenMode);
		// setAction() replaces the icon, text and tooltip with the Action's own. The icon, tooltip
		// and label are set again afterwards.
		setAction(action);
		setHideActionText(true);
		setIcon(largeIcon);
		// With no disabled icon set, Swing derives a grayed one from the current icon.
		setDisabledIcon(null);
		if (tip != null) setToolTipText(tip);
		applyText();
	}

	/**
	 * @param icon the button's icon.
	 * @param text the key of the button's tooltip, or the tooltip itself.
	 */
	public ToolbarButton(Icon icon, String text) {
		this(icon, text, 3, false, false, false);
	}

	/**
	 * @param icon the button's icon.
	 * @param localizationKey the key of the button's text and tooltip, or null.
	 * @param inset the space around the icon.
	 * @param textVisible whether the text is shown below the icon.
	 * @param toggle whether the button stays selected when clicked.
	 */
	public ToolbarButton(Icon icon, String localizationKey, int inset, boolean textVisible, boolean toggle) {
		this(icon, localizationKey, inset, textVisible, toggle, false);
	}

	ToolbarButton(Icon icon, String key, int inset, boolean textVisible, boolean toggle,
			boolean minimizeInSmallScreenMode) {
		// A toggle model keeps the button selected between clicks. It must be installed before any
		// other state is set on the button.
		if (toggle) setModel(new JToggleButton.ToggleButtonModel());
		this.largeIcon = icon;
		this.textVisible = textVisible;
		this.minimizeInSmallScreenMode = minimizeInSmallScreenMode;
		setIcon(icon);
		if (key != null) {
			setName(key);
			// The text is looked up as key+"Button", then key+"Menu", then key. It stays null if
			// none is found.
			label = lookup(key + "Button", key + "Menu", key);
			tip = lookup(key + "Tip", key);
			// When no tooltip string exists, the key itself is shown as the tooltip.
			if (tip == null) tip = key;
			setToolTipText(tip);
		}
		setBorder(new EmptyBorder(inset, inset, inset, inset));
		setContentAreaFilled(false);
		setBorderPainted(false);
		setFocusPainted(false);
		setOpaque(false);
		setRolloverEnabled(true);
		setVerticalTextPosition(SwingConstants.BOTTOM);
		setHorizontalTextPosition(SwingConstants.CENTER);
		applyText();
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (popupMenu != null && isEnabled()) popupTimer.restart();
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				popupTimer.stop();
			}

			@Override
			public void mouseExited(MouseEvent e) {
				popupTimer.stop();
			}
		});
		// The timer fires once per press.
		popupTimer.setRepeats(false);
	}

	static Icon getActionIcon(Action a) {
		// The large icon is preferred; the small icon is used only if the large value is not an
		// Icon. This may return null.
		Object icon = a.getValue(Action.LARGE_ICON_KEY);
		if (!(icon instanceof Icon)) icon = a.getValue(Action.SMALL_ICON);
		return (Icon) icon;
	}

	static String lookup(String... keys) {
		for (String key : keys) {
			String s = Strings.Get(key);
			if (s != null) return s;
		}
		return null;
	}

	void applyText() {
		setText(textVisible ? label : null);
	}

	/** Shows or hides the text below the icon. */
	public void setTextVisible(boolean b) {
		textVisible = b;
		applyText();
	}

	/** Shows the icon at full size, or at two thirds of its size. */
	public void setLargeIcon(boolean large) {
		largeIconShown = large;
		// The chosen size is remembered even when there is no icon.
		if (largeIcon == null) return;
		if (large) {
			setIcon(largeIcon);
		} else {
			// Example: a 32x32 icon is shown at 21x21, because integer division truncates.
			int w = largeIcon.getIconWidth() * 2 / 3;
			int h = largeIcon.getIconHeight() * 2 / 3;
			setIcon(new ScaledIcon(largeIcon, w, h));
		}
	}

	/** Whether a double click's second click fires no action. */
	public void setSuppressDoubleClickEvents(boolean b) {
		suppressDoubleClickEvents = b;
	}

	/** Sets the menu shown when the button is held down. */
	public void setPopupMenu(JPopupMenu menu) {
		popupMenu = menu;
		repaint();
	}

	public JPopupMenu getPopupMenu() {
		return popupMenu;
	}

	void showPopup() {
		if (popupMenu == null || !isShowing()) return;
		// Disarming the model means the later mouse release fires no action.
		getModel().setArmed(false);
		getModel().setPressed(false);
		popupMenu.show(this, 0, getHeight());
	}

	@Override
	protected void fireActionPerformed(ActionEvent event) {
		if (suppressDoubleClickEvents) {
			AWTEvent e = EventQueue.getCurrentEvent();
			// Only the event being dispatched is checked, so a press or click from the keyboard
			// always fires.
			if (e instanceof MouseEvent && ((MouseEvent) e).getClickCount() > 1) return;
		}
		super.fireActionPerformed(event);
	}

	@Override
	protected void paintComponent(Graphics g0) {
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		ButtonModel m = getModel();
		Color c = null;
		// A button that is being pressed is shaded 25 darker than a selected one. Each alpha is
		// capped at 255, because Color rejects larger values.
		if (m.isPressed() && m.isArmed() && selectedShadow > 0) {
			c = new Color(0, 0, 0, Math.min(255, selectedShadow + 25));
		} else if (m.isSelected() && selectedShadow > 0) {
			c = new Color(0, 0, 0, Math.min(255, selectedShadow));
		} else if (m.isRollover() && isEnabled() && indicatedShadow > 0) {
			c = new Color(255, 255, 255, Math.min(255, indicatedShadow));
		}
		if (c != null) {
			g.setColor(c);
			// The shade is painted before super.paintComponent(), so the icon and text are drawn
			// over it.
			g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 8, 8);
			g.setColor(new Color(0, 0, 0, 60));
			g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 8, 8);
		}
		if (hasFocus() && focusedShadow > 0) {
			g.setColor(new Color(56, 117, 215, Math.min(255, focusedShadow)));
			g.drawRoundRect(1, 1, getWidth() - 3, getHeight() - 3, 8, 8);
		}
		// A 5 pixel triangle in the bottom right corner marks a button that has a popup menu.
		if (popupMenu != null) {
			int x = getWidth() - 3, y = getHeight() - 3;
			g.setColor(isEnabled() ? Color.darkGray : Color.gray);
			g.fill(new Polygon(new int[] { x - 5, x, x }, new int[] { y, y - 5, y }, 3));
		}
		g.dispose();
		super.paintComponent(g0);
	}
}
