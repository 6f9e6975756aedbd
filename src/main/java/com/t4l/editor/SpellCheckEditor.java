/*
 * Adds spell checking for text boxes in a visual document. An object-menu item or optional panel
 * button checks the leading selected text box, a second object-menu item sweeps every page, and a
 * context-menu item checks the clicked or selected objects. spellCheck collects text boxes, locks
 * each one's properties under a fresh transaction, selects its top-level ancestor on the canvas,
 * runs the checker and then releases the lock. Right-clicking misspelled text reads suggestion
 * lists and ranges stored as text attributes into reusable menu items, whose shared listener
 * learns, ignores or replaces the word using the text box and range stored on the item.
 */
package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.prefs.PreferenceManager;
import com.t4l.spell.SpellCheck;
import com.t4l.spell.SpellCheckSummary;
import com.t4l.swing.MessageDialog;
import com.t4l.text.BasicElement;
import com.t4l.text.Paragraph;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ReplaceTextAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.font.TextHitInfo;
import java.awt.geom.Point2D;
import java.text.AttributedString;
import java.util.Collection;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.text.AttributeSet;

public class SpellCheckEditor extends Editor {
  /**
   * Caps the suggestion entries in one popup; suggestionItems is sized to it, so with 12
   * suggestions only the first 8 are shown.
   */
  static final int SUGGESTION_LIMIT = 8;

  LocalizedMenuItem menuItem = new LocalizedMenuItem("SpellCheckEditor.SpellCheckMenu");
  LocalizedMenuItem menuItemAll = new LocalizedMenuItem("SpellCheckEditor.SpellCheckAllMenu");
  /**
   * Created on the first context menu for an accepted object, so it stays null until then, which
   * is why updateEditorLocale checks it.
   */
  LocalizedMenuItem contextualMenuItem;
  /**
   * Created on the first call to spellCheck and reused by every later check.
   */
  SpellCheck spellCheck;
  /**
   * When false, getComponents returns an empty row and simplePanel is never shown, although it is
   * still built.
   */
  boolean showPanel = false;
  boolean includeContextualSeparator = false;
  LocalizedMenuItem noSuggestionsItem = new LocalizedMenuItem("SpellCheckEditor.NoSuggestions");
  LocalizedMenuItem learnItem = new LocalizedMenuItem("SpellCheckEditor.Learn");
  LocalizedMenuItem ignoreItem = new LocalizedMenuItem("SpellCheckEditor.Ignore");
  /**
   * These items are built once and reused across popups, so each popup overwrites their text and
   * client properties.
   */
  JMenuItem[] suggestionItems = new JMenuItem[SUGGESTION_LIMIT];

  /**
   * Defaults to no panel and a separator before the contextual item.
   */
  public SpellCheckEditor(ApplicationFrame appFrame) {
    this(appFrame, false, true);
  }

  public SpellCheckEditor(ApplicationFrame appFrame, boolean showPanel, boolean includeContextualSeparator) {
    super(appFrame);
    this.includeContextualSeparator = includeContextualSeparator;
    this.showPanel = showPanel;
    // One listener serves both object-menu items and tells them apart by source: menuItem checks
    // only the selection, menuItemAll checks all pages.
    ActionListener actionListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (e.getSource() == menuItem) {
          spellCheck(false);
        } else if (e.getSource() == menuItemAll) {
          spellCheck(true);
        }

      }
    };

    menuItem.addActionListener(actionListener);
    menuItemAll.addActionListener(actionListener);

    learnItem.addActionListener(suggestionListener);
    ignoreItem.addActionListener(suggestionListener);
    noSuggestionsItem.setEnabled(false);

    // Listeners are attached once here, so building a popup only has to set text and client
    // properties.
    for (int i = 0; i < suggestionItems.length; i++) {
      suggestionItems[i] = new JMenuItem();
      suggestionItems[i].addActionListener(suggestionListener);
    }

  }

  public boolean acceptsSelection() {
    return acceptsLeadingSelection();

  }

  /**
   * A scroll pane is unwrapped to its first child, so a scrolled text box is accepted just like a
   * bare one; only the local parameter is reassigned.
   */
  public boolean acceptsObject(DocumentNode obj) {
    if (obj instanceof VisualScrollPane) {
      obj = ((VisualScrollPane) obj).getChildAt(0);
    }

    return obj instanceof VisualTextBox || VisualMemberUtils.isTextBubble(obj);
  }


  public JComponent[][] getComponents() {
    if (showPanel) {
      return new JComponent[][]{new JComponent[]{simplePanel}};
    } else {
      return new JComponent[][]{new JComponent[]{}};
    }
  }

  SimplePanel simplePanel = new SimplePanel();


  class SimplePanel extends JPanel {
    JButton checkSpelling = new JButton(Strings.Get("SpellCheckEditor.SpellCheckMenu"));

    public SimplePanel() {
      super(new GridBagLayout());
      GridBagConstraints g = new GridBagConstraints();
      g.anchor = GridBagConstraints.WEST;
      g.gridx = 0;
      g.gridy = 0;
      g.weightx = 1;
      g.weighty = 1;
      g.gridwidth = 1;

      add(checkSpelling, g);

      checkSpelling.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent event) {
          spellCheck(false);
        }
      });


      learnItem.addActionListener(suggestionListener);
      ignoreItem.addActionListener(suggestionListener);
    }

  }

  /**
   * Walks the tree depth-first and appends text boxes in tree order without duplicates. Name text
   * boxes and clip-art groups are pruned together with their whole subtrees.
   */
  private void identifyText(VisualComponent node, Vector<VisualTextBox> vector) {
    if (VisualTextBox.isNameTextBox(node)) {
      return;
    }

    if (node instanceof VisualTextBox) {
      if (!vector.contains(node)) {
        vector.add((VisualTextBox) node);
      }
    } else {
      if (node instanceof VisualGroup) {
        VisualGroup group = (VisualGroup) node;
        if (group.isClipArt()) {
          return;
        }

      }

    }

    // Recursion continues below a collected text box as well, so nested text boxes are collected
    // too.
    for (int i = 0; i < node.getChildCount(); i++) {
      identifyText((VisualComponent) node.getChildAt(i), vector);
    }
  }

  public void spellCheck(boolean allPages) {
    if (spellCheck == null) {
      spellCheck = new SpellCheck(getDocumentManager());
    }

    Object[] selection = selectionModel.getLeafObjects();

    VisualTextBox leadingTextBox = null;
    // Scroll panes and text bubbles are replaced by the text box inside them. The last selected
    // item that resolves to a text box becomes leadingTextBox. The bubble lookup passes a null
    // point, so no hit test prunes the search.
    for (int i = 0; i < selection.length; i++) {
      if (selection[i] instanceof VisualScrollPane) {
        selection[i] = ((VisualScrollPane) selection[i]).getChildAt(0);
      }

      if (VisualMemberUtils.isTextBubble(selection[i])) {
        selection[i] = digInsideForText(((VisualMember) selection[i]), null);
      }

      if (selection[i] instanceof VisualTextBox) {
        leadingTextBox = (VisualTextBox) selection[i];
      }
    }

    Vector<VisualTextBox> vector = new Vector<VisualTextBox>();
    if (allPages) {
      VisualDocumentEditor vde = (VisualDocumentEditor) getDocumentEditor();
      for (int p = 0; p < vde.getPageCount(); p++) {
        VisualComponent pageComponents[] = vde.getPage(p);

        for (int i = 0; i < pageComponents.length; i++) {
          identifyText(pageComponents[i], vector);
        }
      }

    } else {
      vector.add(leadingTextBox);
    }

    // Saved because each checked box's top-level ancestor is selected while it is checked; the
    // selection is restored once the sweep finishes.
    DocumentNode[] saveSelection = getSelection();


    // The sweep starts at the leading text box, or at index 0 when that box was not collected, and
    // wraps to index 0 when it reaches the end, so boxes before it are still checked. With a
    // single-box check, the vector holds just that box and the loop runs once.
    int ctr = Math.max(0, vector.indexOf(leadingTextBox));
    SpellCheckSummary totalSummary = new SpellCheckSummary();
    while (ctr < vector.size()) {
      // Removing the box ensures each one is visited once and leaves ctr pointing at the next box.
      // Example: with [A,B,C,D] and leading C, C is removed leaving [A,B,D] and ctr 2 points at D;
      // after D, ctr 2 equals the size 2, so the sweep wraps to A and then B.
      VisualTextBox tb = vector.remove(ctr);

      // A fresh transaction ID ties this box's lock acquisition to the matching release in the
      // finally block.
      long transactionID = Action.ActionIDGenerator.nextLong();
      Collection<? extends Lock> locks = DocumentNodeLock.lockProperties(tb);
      boolean gotLock = getDocumentEditor().getActionManager().acquireLocks(transactionID, locks);

      // A box whose lock is refused is skipped; it has already been removed, so ctr now points at
      // the following box.
      if (!gotLock) {
        System.out.println("spell check skipping text box currently locked by other user: " + tb);
        continue;
      }

      try {
        // show selection
        DocumentNode parent = tb;
        // Climbs to the ancestor whose parent is the canvas, so the whole top-level object is
        // selected and shown while its text is checked.
        while (!(parent.getParent() instanceof VisualCanvas)) {
          parent = parent.getParent();
        }

        getSelectionModel().setSelection(new DocumentNode[]{parent});

        SpellCheckSummary summary = spellCheck.check(tb);
        // Per-box summaries are accumulated and printed only when the verbose preference is set.
        totalSummary.addValues(summary);
        // status 1 ends the whole check
        if (summary.getStatus() == 1) {
          VisualCanvasPanel.checkCanvasesSpelling();


          // Returning here leaves the current selection as it is and shows no dialog; the finally
          // block still releases this box's locks.
          return;
        }
        // Wraps back to the start once the end is reached, so boxes before the leading one are
        // checked last.
        if (ctr == vector.size()) {
          ctr = 0;
        }

      } finally {

        // Runs on normal completion, on the early return and on exceptions, so a box is never left
        // locked by the check.
        getDocumentEditor().getActionManager().releaseLocks(transactionID, locks);

      }
      // Refreshes canvas spelling after each box before moving on.
      VisualCanvasPanel.checkCanvasesSpelling();
    }

    if (PreferenceManager.roaming.getBoolean("verbose", false)) {
      System.out.println(totalSummary);
    }

    // Restores the selection saved before the sweep, then reports completion in a dialog.
    getSelectionModel().setSelection(saveSelection);

    String message = Strings.Get("SpellCheck.NoErrorsFound");
    MessageDialog.showDialog(appFrame, Strings.Get("SpellCheck.DialogTitle"),
                             MessageDialog.INFORMATION_ICON, message, null, null, null, null, null, true);

  }

  public void updateComponents() {
  }


  /**
   * A separator is added only when the menu already has items. The all-pages item appears only for
   * a visual document editor with more than one page.
   */
  public void updateObjectMenu(JMenu menu) {
    if (menu.getItemCount() > 0) {
      menu.addSeparator();
    }
    menuItem.setEnabled(SpellCheck.isActive());
    menu.add(menuItem);
    DocumentEditor docEditor = getDocumentEditor();
    if (docEditor instanceof VisualDocumentEditor &&
        ((VisualDocumentEditor) getDocumentEditor()).getPageCount() > 1) {
      menu.add(menuItemAll);
    }

  }

  /**
   * Holds the targets of the contextual spell-check item. It is replaced on every popup and read
   * by the item's listener when chosen.
   */
  DocumentNode[] contextualArray = new DocumentNode[0];

  public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D point) {
    if (!acceptsObject(clickedObject)) {
      return;
    }

    contextualArray = new DocumentNode[]{clickedObject};

    SelectionModel selectionModel = getSelectionModel();

    // If the clicked object is part of the current selection, the whole selection becomes the
    // target; otherwise only the clicked object is.
    if (selectionModel.contains(contextualArray)) {
      contextualArray = selectionModel.getSelection();
    }

    if (contextualMenuItem == null) {
      contextualMenuItem = new LocalizedMenuItem("SpellCheckEditor.SpellCheckMenu");
      // Selects the targets first (the true argument) so that spellCheck picks its leading text
      // box from them.
      contextualMenuItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          select(contextualArray, true);
          spellCheck(false);
        }
      });
    }

    boolean enabled = false;
    // Scroll panes are unwrapped in place. The item is enabled when at least one target is a text
    // box or text bubble that is not locked.
    for (int i = 0; i < contextualArray.length; i++) {
      if (contextualArray[i] instanceof VisualScrollPane) {
        contextualArray[i] = ((VisualScrollPane) contextualArray[i]).getChildAt(0);
      }

      if (VisualMemberUtils.isTextOrTextBubble(contextualArray[i]) && !(((VisualMember) contextualArray[i]).isLocked())) {
        enabled = true;
      }
    }
    contextualMenuItem.setEnabled(enabled && SpellCheck.isActive());

    // The item is added only if the menu lacks it. A separator precedes it only when the menu is
    // non-empty, the flag is set and the last component is not already a separator.
    if (menu.getComponentIndex(contextualMenuItem) == -1) {
      if (menu.getComponentCount() > 0 && includeContextualSeparator && !(menu.getComponent(menu.getComponentCount() -
                                                                                           1) instanceof JSeparator)) {
        menu.addSeparator(); // start new section
      }
      menu.add(contextualMenuItem);
    }
  }


  public void updateEditorLocale(Locale locale) {
    menuItem.updateLocale(locale);
    noSuggestionsItem.updateLocale(locale);
    learnItem.updateLocale(locale);
    ignoreItem.updateLocale(locale);
    if (contextualMenuItem != null) {
      contextualMenuItem.updateLocale(locale);
    }
  }


  /**
   * Finds the text box to act on. A bubble yields its body at child index 1, unwrapped from a
   * scroll pane, without any hit test. Otherwise, with a point, subtrees not containing it are
   * pruned. Children are searched from last to first, so later children win, and the deepest text
   * box found is returned before m itself.
   */
  protected VisualTextBox digInsideForText(VisualMember m, Point2D point) {
    if (m instanceof VisualBubble) {
      // only digest the body of the bubble -- the balloon is irrelevant
      VisualMember bubbleBody = (VisualMember) m.getChildAt(1);
      if (bubbleBody instanceof VisualScrollPane) {
        bubbleBody = (VisualMember) (bubbleBody.getChildAt(0));
      }
      if (bubbleBody instanceof VisualTextBox) {
        return (VisualTextBox) bubbleBody;
      }
    }

    if (point != null) {
      if (!m.contains(point)) {
        return null;
      }

    }


    for (int i = m.getChildCount() - 1; i >= 0; i--) {
      VisualMember child = (VisualMember) m.getChildAt(i);
      VisualTextBox n = digInsideForText(child, point);
      if (n != null) {
        return n;
      }

    }

    if (m instanceof VisualTextBox) {
      return (VisualTextBox) m;
    }

    return null;
  }


  /**
   * Adds suggestion items only when the clicked point lies on text carrying a misspelling
   * attribute. The found text box becomes the leading selection.
   */
  public void updateContextualMenuSuggestions(JPopupMenu menu, Object clickedObject, Point2D point, MouseEvent e) {
    if (clickedObject instanceof VisualMember) {
      int[] textRange = new int[2];
      String[] suggestions = null;
      VisualMember vm = (VisualMember) clickedObject;
      VisualTextBox vtb = digInsideForText(vm, point);
      if (vtb != null) {
        vm = vtb;

        VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
        vcp.getSelectionModel().setLeadingSelection(vm);
        TextHitInfo hitInfo = ((VisualTextBox) vm).getTextHitInfo(point);

        if (hitInfo != null) {
          // TextHitInfo reports a char index of -1 for a hit before the first character, so it is
          // clamped to 0 before attributes are read.
          int index = Math.max(0, hitInfo.getCharIndex());
          AttributeSet attrs = ((VisualTextBox) vm).getAttributes(index);

          Object o = attrs.getAttribute(BasicElement.Misspelling);

          if (o instanceof String[]) {
            suggestions = (String[]) o;

            o = attrs.getAttribute(BasicElement.MisspellingStart);
            // If the start or end attribute is absent, the range bound stays at its default of 0.
            if (o instanceof Integer) {
              textRange[0] = ((Integer) o).intValue();
            }

            o = attrs.getAttribute(BasicElement.MisspellingEnd);
            if (o instanceof Integer) {
              textRange[1] = ((Integer) o).intValue();
            }

          }

        }


      }

      if (suggestions != null) {
        if (suggestions.length > 0) {
          // Suggestions beyond the limit are dropped; an empty array instead inserts the disabled
          // no-suggestions item at the top of the menu (index 0).
          int itemCount = Math.min(SUGGESTION_LIMIT, suggestions.length);
          for (int i = 0; i < itemCount; i++) {
            suggestionItems[i].setText(suggestions[i]);
            suggestionItems[i].putClientProperty("t4l.textbox", vm);
            // All items in one popup share the same range array and text box, which the listener
            // reads back when an item is chosen.
            suggestionItems[i].putClientProperty("t4l.textRange", textRange);
            menu.add(suggestionItems[i]);
          }
        } else if (suggestions.length == 0) {
          menu.add(noSuggestionsItem, 0);
        }

        menu.addSeparator();

        menu.add(learnItem);
        learnItem.putClientProperty("t4l.textbox", vm);
        learnItem.putClientProperty("t4l.textRange", textRange);

        menu.add(ignoreItem);
        ignoreItem.putClientProperty("t4l.textbox", vm);
        ignoreItem.putClientProperty("t4l.textRange", textRange);

      }
    }

  }

  /**
   * Learn and ignore take the misspelled word from the stored range and recheck the box. Any other
   * item is a suggestion whose label replaces that range through a ReplaceTextAction run by the
   * action manager.
   */
  ActionListener suggestionListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      Object source = e.getSource();
      if (source instanceof JMenuItem) {
        JMenuItem mi = (JMenuItem) source;
        String label = mi.getText();
        DocumentEditor docEditor = getDocumentEditor();
        if (docEditor == null) {
          return;
        }

        VisualMember vm = (VisualMember) mi.getClientProperty("t4l.textbox");
        AttributedString newText = new AttributedString(label);

        int[] range = (int[]) mi.getClientProperty("t4l.textRange");
        VisualTextBox clickedTextBox = (VisualTextBox) mi.getClientProperty("t4l.textbox");

        if (source == learnItem) {
          // The range is a character span in the box text; for "a teh cat" with range {2,5}, the
          // learned word is "teh".
          String newWord = clickedTextBox.getText().substring(range[0], range[1]);
          SpellCheck.learn(newWord);

          ((VisualTextBox) vm).checkSpelling();

        } else if (source == ignoreItem) {
          String newWord = clickedTextBox.getText().substring(range[0], range[1]);
          if (null == newWord && vm instanceof VisualTextBox) {
            Vector vTextSelectedWhenRightClickedOn = new Vector();
            identifyText(vm, vTextSelectedWhenRightClickedOn);
            int[] currentRange = (int[]) mi.getClientProperty("t4l.textRange");
            String clickedText = vTextSelectedWhenRightClickedOn.get(0).toString();
            if (2 <= currentRange.length) {
              newWord = clickedText.substring(currentRange[0], currentRange[1]);
            }
          }
          SpellCheck.ignore(newWord);
          ((VisualTextBox) vm).checkSpelling();

        } else {


          try {
            Paragraph newPara = SpellCheck.replaceText(
                clickedTextBox.getTextBox().getParagraph(), newText, range[0],
                range[1]);

            // When the box is being edited, the caret moves to just after the inserted word: range
            // start 2 with "the" gives caret 5. When it is not being edited, both bounds are -1.
            int newSelectionBegin = range[0] + label.length();
            int newSelectionEnd = newSelectionBegin;
            if (!clickedTextBox.isEditing()) {
              newSelectionBegin = -1;
              newSelectionEnd = -1;
            }

            Action.InitiatingActionContext ctx = docEditor.getActionManager().newActionContext();
            Action action = new ReplaceTextAction(ctx, clickedTextBox,
                newPara, newSelectionBegin, newSelectionEnd, null);
            // Sets the selection after the action to the one before it, so the replacement leaves
            // the selection unchanged.
            action.setSelectionAfterAction(action.getSelectionBeforeAction(ctx));
            docEditor.getActionManager().perform( action);

          } catch (LockedException lockedException) {
            // On a LockedException the replacement is abandoned and only the stack trace is
            // printed.
            lockedException.printStackTrace();
          }
        }
      }

    }
  };
}
