/*
 * Adds a right-click menu to a text component, with cut, copy, paste and select all items that
 * call the component's own methods. install() builds one menu per component and attaches a mouse
 * listener that, on each popup trigger, enables the items for the current selection and
 * editability, then shows the menu at the mouse.
 */
package com.t4l.swing;

import com.t4l.util.Strings;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

/**
 * The cut / copy / paste / select all menu of a text component.
 */
public class TextContextualMenu extends JPopupMenu {
	private static final long serialVersionUID = 1L;

	final JTextComponent text;
	final JMenuItem cut = new JMenuItem(label("Cut"));
	final JMenuItem copy = new JMenuItem(label("Copy"));
	final JMenuItem paste = new JMenuItem(label("Paste"));
	final JMenuItem selectAll = new JMenuItem(label("SelectAll"));

	/**
	 * Falls back to the key when no localized string is found, splitting "All" off, so "SelectAll"
	 * becomes "Select All" and "Cut" stays "Cut".
	 */
	static String label(String key) {
		String s = Strings.Get(key);
		return s == null ? key.replace("All", " All") : s;
	}

	TextContextualMenu(JTextComponent text) {
		this.text = text;
		cut.addActionListener(e -> this.text.cut());
		copy.addActionListener(e -> this.text.copy());
		paste.addActionListener(e -> this.text.paste());
		selectAll.addActionListener(e -> this.text.selectAll());
		add(cut);
		add(copy);
		add(paste);
		addSeparator();
		add(selectAll);
	}

	/** Gives the text component this menu on its popup trigger. */
	public static void install(final JTextComponent text) {
		final TextContextualMenu menu = new TextContextualMenu(text);
		text.addMouseListener(new MouseAdapter() {
			// Both press and release are checked because the popup trigger comes on different ones
			// depending on the platform.
			@Override
			public void mousePressed(MouseEvent e) {
				maybeShow(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				maybeShow(e);
			}

			void maybeShow(MouseEvent e) {
				if (!e.isPopupTrigger()) return;
				// An empty selection has equal start and end, so cut and copy are then disabled.
				boolean hasSelection = text.getSelectionStart() != text.getSelectionEnd();
				menu.cut.setEnabled(text.isEditable() && hasSelection);
				menu.copy.setEnabled(hasSelection);
				menu.paste.setEnabled(text.isEditable());
				menu.show(text, e.getX(), e.getY());
			}
		});
	}
}
