/*
 * Keeps a combo box of link targets and a web-address field in step with the leading selected
 * object's link, and turns user choices into SetLinkAction runs on the current document editor. A
 * fixed target is applied as soon as it is picked, while a web address is applied from the field
 * on Enter or on focus loss through commitURL. updateComponents and updateEditorLocale set the
 * controls from code with the adjusting counter raised, and every listener checks that counter, so
 * refreshing the controls never performs an action.
 */
package com.t4l.editor;

import com.google.common.collect.Sets;
import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.html.Hyperlink;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.action.SetLinkAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Locale;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Sets where the selected objects link to: nowhere, the next, previous, first or last page, or a
 * web address typed in a field.
 */
public class LinkEditor extends Editor {

	/**
	 * Indexed in parallel with TARGET_KEYS and the combo box items. The null slot at URL_INDEX is
	 * never applied, because that choice takes its destination from urlField.
	 */
	static final Object[] TARGETS = new Object[] { "", Hyperlink.LINK_NEXT, Hyperlink.LINK_PREVIOUS,
			Hyperlink.LINK_FIRST, Hyperlink.LINK_LAST, null };
	static final String[] TARGET_KEYS = new String[] { "Links.None", "Links.NextPage", "Links.PreviousPage",
			"Links.FirstPage", "Links.LastPage", "Links.WebAddress" };
	/**
	 * Must stay the position of Links.WebAddress in TARGET_KEYS and of the null entry in TARGETS.
	 */
	static final int URL_INDEX = 5;

	LocalizedLabel linkLabel = new LocalizedLabel("LinkEditor.Link");
	JComboBox typeBox = new JComboBox();
	JTextField urlField = new JTextField(12);
	/** Nonzero while the controls are updated from the selection, so no change is made. */
	int adjusting = 0;

	public LinkEditor(ApplicationFrame appFrame) {
		super(appFrame);
		updateEditorLocale(Strings.GetLocale());
		typeBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (adjusting > 0) return;
				int i = typeBox.getSelectedIndex();
				if (i < 0) return;
				urlField.setVisible(i == URL_INDEX);
				if (i == URL_INDEX) {
					// An empty or blank field does nothing here, since an empty string would
					// remove the link; the address is applied once it is typed and committed.
					if (urlField.getText().trim().length() > 0) setLink(urlField.getText().trim());
				} else {
					setLink(TARGETS[i]);
				}
			}
		});
		urlField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				commitURL();
			}
		});
		urlField.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				commitURL();
			}
		});
	}

	void commitURL() {
		if (adjusting > 0 || typeBox.getSelectedIndex() != URL_INDEX) return;
		String s = urlField.getText().trim();
		Hyperlink link = getLeadingLink();
		// Skips an address equal to the current destination, so Enter followed by focus loss
		// performs one action, not two. Clearing the field and committing passes an empty string,
		// which removes the destination.
		if (link != null && s.equals(String.valueOf(link.getObject()))) return;
		setLink(s);
	}

	@Override
	protected Set<? extends Class<? extends Action>> getActionsRequiringUpdate() {
		return Sets.newHashSet(SetLinkAction.class);
	}

	/**
	 * Makes the selected objects link to the given destination; an empty string removes the
	 * destination.
	 */
	public void setLink(Object destination) {
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor == null) return;
		try {
			SetLinkAction action = new SetLinkAction(docEditor.getActionManager().newActionContext(),
					Hyperlink.KEY_OBJECT, destination, null);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}

	/** The link of the leading selected object, or null. */
	public Hyperlink getLeadingLink() {
		DocumentNode lead = getLeadingSelection();
		// A scroll pane holding a single child reports that child's link.
		if (lead instanceof VisualScrollPane && lead.getChildCount() == 1) lead = lead.getChildAt(0);
		if (!(lead instanceof VisualComponent)) return null;
		return ((VisualComponent) lead).getLink();
	}

	public boolean acceptsSelection() {
		return acceptsAllInSelection(true);
	}

	public boolean acceptsObject(DocumentNode obj) {
		return obj instanceof VisualComponent && !(obj instanceof VisualCanvas);
	}

	public JComponent[][] getComponents() {
		return new JComponent[][] { { linkLabel, typeBox }, { urlField } };
	}

	public void updateComponents() {
		adjusting++;
		try {
			Hyperlink link = getLeadingLink();
			int type = link == null ? Hyperlink.TYPE_NONE : link.getType();
			int index;
			// Maps the link type back to its TARGETS position, e.g. TYPE_PREVIOUS gives 2; any
			// type not listed here is treated as a web address.
			if (type == Hyperlink.TYPE_NEXT) index = 1;
			else if (type == Hyperlink.TYPE_PREVIOUS) index = 2;
			else if (type == Hyperlink.TYPE_FIRST) index = 3;
			else if (type == Hyperlink.TYPE_LAST) index = 4;
			else if (type == Hyperlink.TYPE_NONE) index = 0;
			else index = URL_INDEX;
			typeBox.setSelectedIndex(index);
			// link is non-null here whenever index is URL_INDEX, since a null link yields
			// TYPE_NONE and index 0.
			urlField.setText(index == URL_INDEX ? String.valueOf(link.getObject()) : "");
			urlField.setVisible(index == URL_INDEX);
		} finally {
			adjusting--;
		}
	}

	public void updateEditorLocale(Locale l) {
		super.updateEditorLocale(l);
		adjusting++;
		try {
			// Rebuilding the items loses the selection, so the index is saved and restored; on the
			// first call it is -1, which leaves the box unselected.
			int selected = typeBox.getSelectedIndex();
			typeBox.removeAllItems();
			for (int i = 0; i < TARGET_KEYS.length; i++) typeBox.addItem(Strings.Get(TARGET_KEYS[i]));
			typeBox.setSelectedIndex(selected);
		} finally {
			adjusting--;
		}
	}
}
