/*
 * Rebuilds a strip of tabs and a content area from a MutableDocumentManager whenever its list of
 * editors or its selection changes. Those events queue a rebuild on the Swing event queue, while
 * the constructor rebuilds at once. Each editor's tab is made once and then reused, so a rebuild
 * only re-adds the tabs and marks the selected one. The content area switches to the selected
 * editor's canvas panel, or to the fallback panel. Clicking a tab or a menu item only asks the
 * manager to select a document; the change event that follows redraws the panel.
 */
package com.t4l.doc;

import com.t4l.swing.tabs.JTab;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A strip of tabs, one for each open document, that selects the document clicked. Each
 * document's tab is kept in its editor under "tabbedPanel.tabKey". The "more" button lists every
 * open document, for when the tabs do not all fit.
 */
public class TabbedDocumentPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Key under which each editor caches its own tab, so the tab and its mouse listener survive
	 * every rebuild.
	 */
	private static final String TAB_KEY = "tabbedPanel.tabKey";

	final MutableDocumentManager documentManager;

	/**
	 * Tabs flow from the left, 2 pixels apart horizontally, with no vertical gap.
	 */
	final JPanel tabs = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));

	final JButton moreButton = new JButton("\u00bb");

	/**
	 * Holds the tabs in the center and the more button on the east; it is hidden when there are no
	 * documents.
	 */
	final JPanel strip = new JPanel(new BorderLayout());

	/** Shows the selected document's canvas panel, or the empty workspace panel. */
	final JPanel content = new JPanel(new BorderLayout());

	/**
	 * If this is null and no canvas panel is available, rebuild leaves the content showing
	 * whatever it held before.
	 */
	final JComponent emptyWorkspacePanel;

	/**
	 * @param emptyWorkspacePanel the panel shown below the strip when no document is open; the
	 *          strip itself is hidden then.
	 */
	public TabbedDocumentPanel(MutableDocumentManager documentManager, JComponent emptyWorkspacePanel) {
		super(new BorderLayout());
		this.documentManager = documentManager;
		this.emptyWorkspacePanel = emptyWorkspacePanel;
		tabs.setOpaque(false);
		strip.setOpaque(false);
		strip.add(tabs, BorderLayout.CENTER);
		strip.add(moreButton, BorderLayout.EAST);
		add(strip, BorderLayout.NORTH);
		add(content, BorderLayout.CENTER);
		moreButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showDocumentMenu();
			}
		});
		// Every list change triggers a full rebuild; the event's indexes are not used.
		documentManager.addListDataListener(new ListDataListener() {
			public void intervalAdded(ListDataEvent e) {
				rebuildLater();
			}

			public void intervalRemoved(ListDataEvent e) {
				rebuildLater();
			}

			public void contentsChanged(ListDataEvent e) {
				rebuildLater();
			}
		});
		// Selection changes need a rebuild too, to move the selected mark and to swap the content
		// panel.
		documentManager.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				rebuildLater();
			}
		});
		// Built at once so the panel is correct before any event arrives; later rebuilds are
		// deferred.
		rebuild();
	}

	public JButton getMoreButton() {
		return moreButton;
	}

	public void setTabName(JTab tab, String name) {
		tab.setTitle(name);
	}

	/**
	 * invokeLater runs the rebuild on the event dispatch thread after the current event handling
	 * returns, and each event queues its own rebuild.
	 */
	private void rebuildLater() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				rebuild();
			}
		});
	}

	/** Makes the tabs match the open documents and the selected one. */
	void rebuild() {
		// Starts empty each time and re-adds tabs in manager order, so a reorder in the manager
		// reorders the tabs.
		tabs.removeAll();
		int count = documentManager.getDocumentEditorCount();
		int selected = documentManager.getSelectedDocumentEditorIndex();
		for (int i = 0; i < count; i++) {
			final DocumentEditor editor = documentManager.getDocumentEditor(i);
			// A null editor gets no tab, but i still counts it, so the comparison with the
			// selected index stays aligned.
			if (editor == null)
				continue;
			JTab tab = (JTab) editor.get(TAB_KEY, null);
			// A cached tab keeps the title it was made with, because rebuild never retitles it;
			// setTabName does that.
			if (tab == null) {
				tab = new JTab(editor.getName());
				tab.addMouseListener(new MouseAdapter() {
					public void mousePressed(MouseEvent e) {
						// Captures the editor rather than the index i, so the click still selects
						// the right document after others close.
						documentManager.setSelectedDocumentEditor(editor);
					}
				});
				editor.set(TAB_KEY, tab);
			}
			// A selected index outside 0 to count-1 marks no tab.
			tab.setSelected(i == selected);
			tabs.add(tab);
		}
		strip.setVisible(count > 0);
		DocumentEditor selectedEditor = documentManager.getSelectedDocumentEditor();
		JComponent desiredPanel = null;
		// Only a visual editor supplies a canvas panel; any other selected editor, or none, falls
		// back to emptyWorkspacePanel.
		if (selectedEditor instanceof VisualDocumentEditor)
			desiredPanel = ((VisualDocumentEditor) selectedEditor).getVisualCanvasPanel();
		if (desiredPanel == null)
			desiredPanel = emptyWorkspacePanel;
		// Swaps only when the panel is not already the child, so the same component is not removed
		// and re-added on every rebuild.
		if (desiredPanel != null && desiredPanel.getParent() != content) {
			content.removeAll();
			content.add(desiredPanel, BorderLayout.CENTER);
		}
		revalidate();
		repaint();
	}

	private void showDocumentMenu() {
		JPopupMenu menu = new JPopupMenu();
		// Built afresh on each press, so it lists by name every non-null editor open at that
		// moment.
		for (int i = 0; i < documentManager.getDocumentEditorCount(); i++) {
			final DocumentEditor editor = documentManager.getDocumentEditor(i);
			if (editor == null)
				continue;
			JMenuItem item = new JMenuItem(editor.getName());
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					documentManager.setSelectedDocumentEditor(editor);
				}
			});
			menu.add(item);
		}
		menu.show(moreButton, 0, moreButton.getHeight());
	}
}
