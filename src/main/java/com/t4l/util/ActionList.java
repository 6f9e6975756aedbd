/*
 * Builds Swing actions and the toolbar buttons, popup menus and menu items that show them. It
 * looks up labels, tooltips and shortcuts in localized strings keyed by the action's
 * LOCALIZATION_KEY value plus a suffix such as Popup, Tip, Button, Menu, Contextual or Shortcut.
 * makeAction stores that key in each action, and the other factories read it back. Menu items
 * passed through updateJMenuItem record their small icon in menuItemTable, so the icons can later
 * be shown or hidden together. The factories synchronize on synchronizationLock, while the icon
 * table is guarded by its own monitor.
 */
package com.t4l.util;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.Tech4Learning;
import com.t4l.awt.EmptyIcon;
import com.t4l.i18n.LocalizedImageIcon;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.general.UIPreference;
import com.t4l.swing.FixedPopupMenu;
import com.t4l.swing.PressupMenu;
import com.t4l.swing.ToolbarButton;
import com.t4l.swing.ToolbarWidget;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicMenuItemUI;

import org.apache.commons.lang.StringUtils;

public abstract class ActionList {

	/**
	 * The platform's menu-shortcut modifier, which accelerators combine with an optional Shift.
	 */
	public static int shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
	/**
	 * Key under which each action stores its localization key; the lookups for all the text
	 * suffixes depend on it.
	 */
	public static final String LOCALIZATION_KEY = "localizationKey";
	protected final Object synchronizationLock = new Object();

	/**
	 * Appended to the labels of items that open a dialog; some paths check endsWith first so the
	 * suffix is not added twice.
	 */
	public final String openDialogSuffix = Strings.Get("openDialogSuffix");

	boolean useMenuIcons = true;

	private final Vector<AbstractAction> registeredActions = new Vector<AbstractAction>();
	final ActionListener actionListener;

	public ActionList(final ActionListener actionListener) {
		this.actionListener = actionListener;
		for (int a = 0; a < registeredActions.size(); a++) {
			((DefaultAction) registeredActions.get(a)).setActionListener(actionListener);
		}
		// Subscribes to UI preference changes, passing this list and the method name
		// updateMenuIcons, so menu icons can be re-evaluated, for example when small-screen mode
		// changes.
		UIPreference.addChangeListener(new BasicWeaklyReferencedChangeListener<ActionList>(this, "updateMenuIcons"));

	}

	public AbstractAction makeAction(String localizationKey, String iconPath) {
		synchronized (synchronizationLock) {

			DefaultAction action = null;
			LocalizedImageIcon imageIcon = null;
			// With a null iconPath the action has no icon. A lookup that fails with a
			// NullPointerException or returns null is reported and replaced by an EmptyIcon(32, 2)
			// placeholder, so the action still has an icon.
			if (iconPath != null) {
				if (imageIcon == null) {
					try {
						imageIcon = Tech4Learning.getIcon(iconPath);
					} catch (NullPointerException e) {
					}
				}
				if (imageIcon == null) {
					System.err.println("The icon path \"" + iconPath + "\" didn't link to a valid URL.");
					imageIcon = new EmptyIcon(32, 2);
				}
			}
			if (imageIcon != null) {
				imageIcon.setDescription(new LocalizedString.Basic(localizationKey));
			}

			action = new DefaultAction(localizationKey, imageIcon);
			// The action is registered, gets the shared listener and stores its key; the toolbar
			// and menu factories below read that key back.
			action.setActionListener(actionListener);
			registeredActions.add(action);
			action.putValue(LOCALIZATION_KEY, localizationKey);
			return action;
		}
	}

	public String getShortDescription(String resourceKey) {

		return Strings.Get(resourceKey);
	}

	public void setUsingMenuIcons(boolean b) {
		useMenuIcons = b;
		updateMenuIcons();
	}

	/**
	 * Holds each menu item's full icon, so it can be restored after being hidden; items with no
	 * icon are not entered.
	 */
	private Hashtable<JMenuItem, ImageIcon> menuItemTable = new Hashtable<JMenuItem, ImageIcon>();

	protected void updateMenuIcons() {
		synchronized (menuItemTable) {
			Enumeration<JMenuItem> e = menuItemTable.keys();
			while (e.hasMoreElements()) {
				JMenuItem item = e.nextElement();
				updateMenuIcon(item);
			}
		}
	}

	private void updateMenuIcon(JMenuItem item) {
		ImageIcon icon = menuItemTable.get(item);
		// Icons are hidden in small-screen mode or when menu icons are turned off. An item with no
		// table entry gets a null icon either way.
		if (UIPreference.isSmallScreen() || !useMenuIcons) {
			icon = null;
		}
		item.setIcon(icon);
	}

	public final ToolbarButton makeToolbarPopup(AbstractAction button, AbstractAction[] items,
			boolean[] opensDialog, boolean small) {
		return makeToolbarPopup(button, items, opensDialog, small, false, false, false, false);
	}

	public ToolbarButton makeToolbarPopup(AbstractAction button, AbstractAction[] items, boolean[] opensDialog,
			boolean small, boolean toggle, boolean isPressup, boolean pressupHasDefault, boolean minimizeInSmallScreenMode) {
		synchronized (synchronizationLock) {
			ToolbarButton main = makeToolbarButton(button, small, toggle, minimizeInSmallScreenMode);
			JPopupMenu popupMenu;
			// On any Java version of 1.5 or later a PressupMenu is used, whatever isPressup says;
			// FixedPopupMenu is only the fallback for older runtimes.
			if (isPressup || (SystemConfiguration.getJavaVersion() >= 1.5)) {
				popupMenu = new PressupMenu(main.getName(), main, pressupHasDefault);
			} else {
				popupMenu = new FixedPopupMenu(main.getName());
			}

			JMenuItem i [] = new JMenuItem[items.length];
			for (int a = 0; a < i.length; a++) {
				String resourceKey = (String) items[a].getValue(LOCALIZATION_KEY);
				i[a] = new LocalizedMenuItem(items[a], resourceKey);
				if (OSTricks.usingWindows) {
					// On Windows these items turn off text antialiasing and fractional metrics
					// while painting, and use the look-and-feel menu font.
					i[a].setUI(new BasicMenuItemUI() {
						@Override
						protected void paintText(Graphics g, JMenuItem i, Rectangle r, String s) {
							((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
									RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
							((Graphics2D) g).setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
									RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
							super.paintText(g, i, r, s);
						}

					});
					i[a].setFont(UIManager.getFont("Menu.font"));

				}
				// Label priority is the Popup string when it exists, otherwise the action's own
				// text. The tooltip uses the Tip string, falling back to the plain key.
				if (resourceKey != null) {
					String s = Strings.Get(resourceKey + "Popup");
					if (s != null) {
						i[a].setText(s);
					}
				}
				String toolTipText = Strings.Get(resourceKey + "Tip");
				if (toolTipText == null) {
					toolTipText = Strings.Get(resourceKey);
				}
				i[a].setToolTipText(toolTipText);
				// opensDialog is indexed like items, so it needs at least as many entries.
				if (opensDialog[a]) {
					String s = i[a].getText();
					if (!s.endsWith(openDialogSuffix)) {
						s = s + openDialogSuffix + "";
					}
					i[a].setText(s);
				}
				popupMenu.add(i[a]);
			}
			// An empty items array leaves the button without a popup menu.
			if (i.length > 0) {
				main.setPopupMenu(popupMenu);
			}

			return main;
		}
	}

	public final ToolbarButton makeToolbarButton(AbstractAction action, boolean smallButton, boolean toggle) {
		return makeToolbarButton(action, smallButton, toggle, true);
	}

	public ToolbarButton makeToolbarButton(AbstractAction action, boolean smallButton, boolean toggle, boolean minimizeInSmallScreenMode) {

		// The inset is 5 for normal buttons and 2 for small ones.
		int i = 5;
		if (smallButton) {
			i = 2;
		}
		return makeToolbarButton(action, toggle, i, minimizeInSmallScreenMode);
	}

	public ToolbarButton makeToolbarButton(AbstractAction action, boolean toggle, int inset,
			boolean minimizeInSmallScreenMode) {
		synchronized (synchronizationLock) {

			ToolbarButton button = new ToolbarButton(action, inset, false, toggle, minimizeInSmallScreenMode);
			// The button is built first and rejected afterwards if the action has no localization
			// key.
			if (action.getValue(LOCALIZATION_KEY) == null) {
				throw new IllegalArgumentException(
						"Could not create a ToolbarButton with the AbstractAction provided: there was no localization key provided.");

			}

			return button;
		}
	}

	public ToolbarWidget makeToolbarWidgetPopup(AbstractAction button, AbstractAction[] items,
			boolean[] opensDialog) {

		synchronized (synchronizationLock) {

			// Unlike makeToolbarPopup, this path always uses FixedPopupMenu and plain JMenuItems.
			// It also appends the dialog suffix without checking for it, and it attaches the popup
			// even when items is empty.
			ToolbarWidget main = makeToolbarWidgetButton(button, false);
			JPopupMenu popupMenu = new FixedPopupMenu(main.getName());

			JMenuItem i [] = new JMenuItem[items.length];
			for (int a = 0; a < i.length; a++) {
				i[a] = new JMenuItem(items[a]);
				String localizationKey = (String) items[a].getValue(LOCALIZATION_KEY);
				if (localizationKey != null) {
					String s = Strings.Get(localizationKey + "Popup");
					if (s != null) {
						i[a].setText(s);
					}
				}
				if (opensDialog[a]) {
					String s = i[a].getText();

					s = s + openDialogSuffix;

					i[a].setText(s);
				}
				popupMenu.add(i[a]);
			}
			main.setPopupMenu(popupMenu);

			return main;
		}
	}

	public ToolbarWidget makeToolbarWidgetButton(AbstractAction action, boolean smallButton) {
		synchronized (synchronizationLock) {

			String localizationKey = (String) action.getValue(LOCALIZATION_KEY);
			// Widgets use a fixed 15 by 15 size, and smallButton is not read here.
			ToolbarWidget button = new ToolbarWidget(action, 15, 15);
			if (localizationKey == null) {
				throw new IllegalArgumentException(
						"Could not create a ToolbarButton with the AbstractAction provided: there was no resource key available.");

			}
			// The label falls back from Button to Menu to the plain key. The tooltip uses Tip,
			// then the plain key, and is left unset if neither exists.
			String buttonName = Strings.Get(localizationKey + "Button");
			if (buttonName == null) {
				buttonName = Strings.Get(localizationKey + "Menu");
			}
			if (buttonName == null) {
				buttonName = Strings.Get(localizationKey);
			}
			button.setText(buttonName);
			String toolTip = Strings.Get(localizationKey + "Tip");
			if (toolTip == null) {
				toolTip = Strings.Get(localizationKey);
			}
			if (toolTip != null) {
				button.setToolTipText(toolTip);
			}
			return button;
		}
	}

	public String getContextualMenuItemName(Action action, boolean opensDialog) {
		String localizationKey = (String) action.getValue(LOCALIZATION_KEY);
		String text;

		// The Contextual string takes priority over the plain key, and the dialog suffix is
		// appended unconditionally.
		String contextualMenuString = Strings.Get(localizationKey + "Contextual");
		if (contextualMenuString != null) {
			text = contextualMenuString;
		} else {
			text = Strings.Get(localizationKey);
		}
		if (opensDialog) {

			text = text + openDialogSuffix;
		}

		return text;

	}

	public JMenuItem makeContextualMenuItem(Action action, boolean opensDialog) {
		synchronized (synchronizationLock) {

			return makeContextualMenuItem(action, opensDialog, openDialogSuffix);
		}
	}

	public static JMenuItem makeContextualMenuItem(Action action, boolean opensDialog, String openDialogSuffix) {
		JMenuItem item = new LocalizedMenuItem(action, (String) action.getValue(LOCALIZATION_KEY));
		String localizationKey = (String) action.getValue(LOCALIZATION_KEY);
		// Null text or name becomes Untitled. The tooltip and icon are cleared because context
		// menus show neither.
		if (item.getText() == null) {
			item.setText("Untitled");
		}
		if (item.getName() == null) {
			item.setName("Untitled");
		}
		item.setToolTipText(null);

		item.setIcon(null);

		String contextualMenuString = Strings.Get(localizationKey + "Contextual");
		if (contextualMenuString != null) {
			item.setText(contextualMenuString);
		}
		if (opensDialog) {
			String s = item.getText();
			s = s + openDialogSuffix;
			item.setText(s);
		}

		return item;

	}

	public LocalizedMenuItem makeMenuItem(Action action, boolean opensDialog) {
		return makeMenuItem(action, opensDialog, -1, LocalizedMenuItem.class);
	}

	@SuppressWarnings("unchecked")
	public <T> T makeMenuItem(Action action, boolean opensDialog, int iconSize, Class<T> type) {
		JMenuItem item;

		synchronized (synchronizationLock) {
			try {
				// The target class needs a public constructor taking (Action, String). A null type
				// or any reflective failure is rethrown as an Error whose cause is the original
				// exception.
				if (type == null) {
					throw new NullPointerException();
				}
				Constructor<?> ct = type.getConstructor(Action.class, String.class);
				item = (JMenuItem) ct.newInstance(action, (String) action.getValue(LOCALIZATION_KEY));

			} catch (Exception e) {
				Error error = new Error();
				error.initCause(e);
				throw error;
			}
			// Stored on the action so updateJMenuItem, here or when called again later, adds the
			// dialog suffix.
			action.putValue("opensDialog", new Boolean(opensDialog));
			updateJMenuItem(item);

			// iconSize -1 keeps the icon as it is; any other value scales it to a square of that
			// size. This cast needs the icon's image to be a BufferedImage.
			if ((item.getIcon() != null)) {
				if (iconSize != -1) {
					ImageIcon icon = (ImageIcon) item.getIcon();

					BufferedImage img = (BufferedImage) icon.getImage();
					BufferedImage smallerImg = ImageUtilities.createScaledImage(img, iconSize, iconSize, false, false);
					ImageIcon smallerIcon = new ImageIcon(smallerImg);
					item.setIcon(smallerIcon);
				}
			}
		}
		return (T) item;

	}

	public void updateJMenuItem(JMenuItem item) {

		Action action = item.getAction();
		if (action == null) {
			return;
		}

		item.setToolTipText(null);

		String localizationKey = (String) action.getValue(LOCALIZATION_KEY);
		if (item.getText() == null) {
			item.setText("Untitled");
		}

		if (item.getName() == null) {
			item.setName("Untitled");
		}

		if (action.getValue(AbstractAction.SMALL_ICON) != null) {
			menuItemTable.put(item, (ImageIcon) action.getValue(AbstractAction.SMALL_ICON));
		}
		updateMenuIcon(item);
		int j;

		// A leading asterisk is skipped, and the next character is the shortcut key. Any character
		// after it adds Shift, so "*S" gives the plain shortcut while "Sx" gives shortcut plus
		// Shift. On Windows and Linux that character also becomes the mnemonic.
		String shortcutString = Strings.Get(localizationKey + "Shortcut");
		if (!StringUtils.isEmpty(shortcutString)) {
			j = 0;
			if (shortcutString.charAt(j) == '*') {
				j++;
			}
			char shortcutKey = shortcutString.charAt(j);
			KeyStroke ks = KeyStroke.getKeyStroke(shortcutKey + "");

			if ((OSTricks.usingWindows || OSTricks.usingLinux) && ks != null) {
				int i = ks.getKeyCode();
				item.setMnemonic(i);

			}
			int extraMask = 0;
			if (shortcutString.length() > j + 1) {
				extraMask = InputEvent.SHIFT_MASK;

			}
			// The names DELETE, VK_PLUS, VK_MINUS and VK_DELETE are matched as whole strings
			// before the general case. DELETE is parsed as a keystroke without the shortcut
			// modifier.
			if (shortcutString.equals("DELETE")) {
				item.setAccelerator(KeyStroke.getKeyStroke(shortcutString));
			} else if (shortcutString.equals("VK_PLUS")) {
				item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, shortcutKeyMask));
			} else if (shortcutString.equals("VK_MINUS")) {
				item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, shortcutKeyMask));
			} else if (shortcutString.equals("VK_DELETE")) {
				item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, shortcutKeyMask));

			} else {
				// This is the general case, based on the shortcut character
				// of the shortcut String.

				item.setAccelerator(KeyStroke.getKeyStroke(shortcutKey, shortcutKeyMask + extraMask));
			}
		}

		String nameString;

		// The Menu string takes priority over the plain key; if neither exists, the text set
		// earlier is kept.
		nameString = Strings.Get(localizationKey + "Menu");
		if (nameString == null) {
			nameString = Strings.Get(localizationKey);
		}
		if (nameString != null) {
			item.setText(nameString);
		}
		if (action.getValue("opensDialog") != null) {
			if ((Boolean) action.getValue("opensDialog")) {

				String s = item.getText();

				if (!s.endsWith(openDialogSuffix)) {
					s = s + openDialogSuffix;

					item.setText(s);
				}
			}
		}
	}
}
