/*
 * Shows the default RecentDocumentList as a Swing submenu of file items, followed by a separator
 * and a clear item. Every instance is added to a static stack, and a change to the list calls
 * updateMenus, which refreshes each menu that currently has a parent. That refresh relabels items
 * through populateMenu, or on Mac swaps in a freshly built menu through reinsertMenu. Choosing a
 * file item records it in the list again and passes it to the DocumentOpener, and choosing the
 * clear item empties the list.
 */
package com.t4l.doc;

import com.t4l.OSTricks;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;
import com.t4l.util.WatchableWeakStack;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class RecentDocumentMenu extends LocalizedMenu
{
	JFrame					frame;
	/**
	 * Shared by all instances so that the static updateMenus can reach every menu; updateMenus
	 * skips null entries taken from it.
	 */
	private static Vector	menuList		= new WatchableWeakStack();

	private final ActionListener		menuItemListener	= new ActionListener()
												{
													public void actionPerformed(ActionEvent e)
													{
														Object src = e.getSource();
														if (src instanceof OpenMenuItem)
														{
															File file = ((OpenMenuItem) src).getFile();

															// A file deleted since it was listed produces a
															// warning and is neither opened nor recorded again.
															if (!file.exists())
																MessageDialog.showWarningDialog(frame, Strings.Get("RecentDocumentMenu.MissingFileError1") + file.getName() + Strings.Get("RecentDocumentMenu.MissingFileError2"), null);
															else
															{
															    // Recording the open first moves the file to the top
															    // of the list and, through the change listener,
															    // refreshes the menus before the document opens.
															    RecentDocumentList.get().documentOpened(file, System.currentTimeMillis());
                                                                opener.openDocument(file);
															}
														}
														else if (src == clearItem)
														{
															RecentDocumentList.get().clearRecentFiles();															
														}
														
													}
												};
	private final LocalizedMenuItem			clearItem			= new LocalizedMenuItem("RecentDocumentMenu.ClearMenuOption");
	private final JSeparator		separator			= new JSeparator();
	
	private final DocumentOpener		opener;
	private final int				depth;

	private boolean					addedClearItem		= false;
	private boolean					addedSeparator		= false;

	private boolean 				alphabetizeFiles 	= false;
	
	// in millis
	private long					dateTolerance		= -1;

	public RecentDocumentMenu(JFrame jFrame, DocumentOpener opener, int depth)
	{
		super("RecentDocumentMenu.OpenRecentMenu"); 
		frame = jFrame;
		// Depth is limited to 1 to 50, the number of preference slots that RecentDocumentList
		// keeps.
		if (depth < 1)
			throw new IllegalArgumentException("The depth provided (" + depth + ") was too small.  The depth must be between 1 and 50.");
		if (depth > 50)
			throw new IllegalArgumentException("The depth provided (" + depth + ") was too large.  The depth must be between 1 and 50.");

		this.opener = opener;
		setName(Strings.Get("RecentDocumentMenu.OpenRecentMenu"));
		setText(Strings.Get("RecentDocumentMenu.OpenRecentMenu"));
		this.depth = depth;
		menuList.add(this);
		
		clearItem.addActionListener(menuItemListener);

		populateMenu();

        // The listener calls the static updateMenus, so one list change refreshes every registered
        // menu, not only this one.
        RecentDocumentList.get().addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                updateMenus();
            }
        });
}
    
	public void setAlphabetize(boolean b)
	{
		alphabetizeFiles = b;
		updateMenus();
	}

	/**
	 * Unlike the first constructor, this one doesn't set the name and text itself; the tolerance
	 * is a maximum age in milliseconds that is passed on to getRecentFiles.
	 */
	public RecentDocumentMenu(JFrame jFrame, DocumentOpener opener, int depth, long tolerance)
	{
		super("RecentDocumentMenu.OpenRecentMenu"); 
		frame = jFrame;
		if (depth < 1)
			throw new IllegalArgumentException("The depth provided (" + depth + ") was too small.  The depth must be between 1 and 50.");
		if (depth > 50)
			throw new IllegalArgumentException("The depth provided (" + depth + ") was too large.  The depth must be between 1 and 50.");

		this.opener = opener;
		this.depth = depth;
		this.dateTolerance = tolerance;
		menuList.add(this);
		
		clearItem.addActionListener(menuItemListener);

		populateMenu();
	}

	private void populateMenu()
	{
		java.io.File[] files = RecentDocumentList.get().getRecentFiles(depth, dateTolerance, alphabetizeFiles);

		int fileCtr = 0;
		int insertionPtr = 0;

		// insertionPtr ends just after the last existing file item, so new file items go above the
		// separator and the clear item.
		for (int index = 0; index < getItemCount(); index++)
		{
			JMenuItem i = getItem(index);
			if (i instanceof OpenMenuItem)
				insertionPtr = index + 1;
		}

		int itemCount = getItemCount(); 
		
		// Pairs existing items with the fetched files: file items are reused in order and
		// relabeled, surplus file items are hidden, and new items are inserted once the end of the
		// menu or the clear item is reached while files remain. For example, with 2 file items and
		// 3 files, two items are relabeled and a third is inserted after them.
		for (int index = 0; index < Math.max(files.length, itemCount); index++)
        {
			if (fileCtr < files.length && (index == getItemCount() || getItem(index) == clearItem))
            {
                OpenMenuItem newItem = new OpenMenuItem(files[fileCtr++]);
                insert(newItem, insertionPtr++);
            }
            else
            {
				JMenuItem i = getItem(index);

				if (fileCtr < files.length && i instanceof OpenMenuItem)
				{
					((OpenMenuItem) i).setFile(files[fileCtr]);
					i.setVisible(true);
					fileCtr++;
				}
				else if (fileCtr == files.length && i instanceof OpenMenuItem)
					i.setVisible(false);
				else if (i != null && i != clearItem)
					i.setVisible(false);
            }
        }

		// Off Mac, the separator is added on the first pass even when there are no files; on Mac,
		// it is inserted only once a file exists. Both cases run at most once per menu.
		if (!OSTricks.usingMac && !addedSeparator)
		{
			add(separator);
			addedSeparator = true;
		}
		else if (!addedSeparator && files.length > 0 && OSTricks.usingMac)
		{
			insertSeparator(getItemCount());
			addedSeparator = true;
		}

		if (!addedClearItem)
		{
			addedClearItem = true;

			add(clearItem);
		}

		// With no files, the separator is hidden and the clear item disabled, but both stay in the
		// menu for later refreshes.
		if (files.length == 0)
		{
			separator.setVisible(false);
			clearItem.setEnabled(false);
		}
		else
		{
            separator.setVisible(true);
            clearItem.setEnabled(true);
		}
		
	}

	private void reinsertMenu()
	{
		// Rather than editing items in place, the menu is replaced by a newly built one at the
		// same position in its parent menu.
		if (getParent() == null)
			// This menu is not in any menu!
			return;
		// Assumes the parent is a JPopupMenu whose invoker is a JMenu, meaning this menu sits
		// inside another menu.
		JPopupMenu parent = (JPopupMenu) getParent();
		JMenu invoker = (JMenu) parent.getInvoker();
		int oldIndex = -1;
		for (int index = 0; index < invoker.getItemCount(); index++)
		{
			JMenuItem item = invoker.getItem(index);
			if (item == this)
				oldIndex = index;
		}

		if (oldIndex == -1)
			return;

		invoker.remove(this);
		// The replacement is built with the tolerance constructor, so it keeps depth and tolerance
		// and is given the alphabetize setting, but not the change-listener subscription.
		RecentDocumentMenu newGuy = new RecentDocumentMenu(frame, opener, depth, dateTolerance);
		newGuy.alphabetizeFiles = alphabetizeFiles;
		newGuy.populateMenu();
		newGuy.setIcon(getIcon());
		invoker.insert(newGuy, oldIndex);
	}

	private void updateMenu()
	{
		if (OSTricks.usingMac)
			reinsertMenu();
		else
			populateMenu();
	}

	public static void updateMenus()
	{
		int size = menuList.size();

		for (int index = 0; index < size; index++)
		{
			RecentDocumentMenu menu = (RecentDocumentMenu) menuList.get(index);

			// Menus that currently have no parent are skipped during a refresh.
			if (menu != null && menu.getParent() != null)
				menu.updateMenu();
		}
	}

	class OpenMenuItem extends JMenuItem
	{
		File file;

		public OpenMenuItem()
		{
	         addActionListener(menuItemListener);			
		}

		public OpenMenuItem(File f)
		{
			setFile(f);

			addActionListener(menuItemListener);
		}

		public void setFile(File f)
		{
			file = f;

			// Labels use only the file name without its folder, so same-named files in different
			// folders look identical in the menu.
			setName(file.getName());
			setText(file.getName());

			if (!OSTricks.usingMac)
			{
			}
		}

		public File getFile()
		{
			return file;
		}
	}
}
