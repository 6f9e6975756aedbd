/*
 * Inspector panel for a PixieFrame that builds the editors it offers for the current selection and
 * adds three sheets that appear when collaboration locks block editing. The member lock sheet
 * covers ordinary selections outside paint mode. The two paint-layer lock sheets split on paint
 * mode, and both rely on isPaintLayerLocked, which asks whether the property lock on the
 * selection's main image is available. The constructor registers those sheets, changes the
 * locked-selection message and sets the panel colours. createEditors builds every editor in a
 * fixed order, groups the text editors and the grow/rotate/flip editors into compound editors,
 * keeps the sound editor for getSoundEditor, and prints per-editor build times when debugging.
 */
package com.t4l.ib.pixie;

import com.google.common.collect.Lists;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.debug.Debugger;
import com.t4l.doc.swing.EditorInspectorSheet;
import com.t4l.doc.swing.Inspector;
import com.t4l.doc.swing.InspectorSheet;
import com.t4l.doc.swing.SimpleInspectorSheet;
import com.t4l.editor.CompoundObjectEditor;
import com.t4l.editor.ConvertToGroupEditor;
import com.t4l.editor.EditMenuEditor;
import com.t4l.editor.Editor;
import com.t4l.editor.SpellCheckEditor;
import com.t4l.ib.ImageBlender;
import com.t4l.ib.pixie.editors.PixieEffectsEditor;
import com.t4l.ib.pixie.editors.PixieGroupingEditor;
import com.t4l.ib.pixie.editors.PixieProtectedEditor;
import com.t4l.ib.pixie.editors.PixieShadowEditor;
import com.t4l.ib.pixie.editors.PixieStudentNameEditor;
import com.t4l.ib.pixie.editors.PixieTextBoxEditor;
import com.t4l.ib.pixie.editors.PxAlignmentEditor;
import com.t4l.ib.pixie.editors.PxCloneableEditor;
import com.t4l.ib.pixie.editors.PxColorObservableEditor;
import com.t4l.ib.pixie.editors.PxFlipEditor;
import com.t4l.ib.pixie.editors.PxFontEditor;
import com.t4l.ib.pixie.editors.PxFontFillEditor;
import com.t4l.ib.pixie.editors.PxGlueEditor;
import com.t4l.ib.pixie.editors.PxGrowEditor;
import com.t4l.ib.pixie.editors.PxLockEditor;
import com.t4l.ib.pixie.editors.PxMakeBackgroundImage;
import com.t4l.ib.pixie.editors.PxNameEditor;
import com.t4l.ib.pixie.editors.PxOrderEditor;
import com.t4l.ib.pixie.editors.PxRotatableEditor;
import com.t4l.ib.pixie.editors.PxSoundEditor;
import com.t4l.ib.pixie.editors.PxTextAlignmentEditor;
import com.t4l.plaf.VerticalGradientPanelUI;
import com.t4l.swing.SplashScreen;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Graphics;
import java.util.List;
import java.util.Vector;

public class PixieInspector extends Inspector {
  private static final long serialVersionUID = 2L;

  /**
   * Sheet shown when the selected objects cannot be edited because their collaboration locks are
   * unavailable.
   */
  private final class MemberCollaborationLockSheet extends SimpleInspectorSheet {
    private MemberCollaborationLockSheet() {
      super("PixieInspector.MemberCollaborationLock", null);
    }

    /**
     * Returns false in paint mode or when the main image is selected. Otherwise it gathers
     * descendant locks for each VisualMember and property locks for every other node, and returns
     * true only when the action manager reports those locks unavailable; an empty selection asks
     * about an empty lock list.
     */
    public boolean shouldShow() {
      if (PixiePreview.isPaintMode(appFrame.getVisualCanvasPanel().getMode())) {
        return false;
      } else {
        DocumentNode[] selection = appFrame.getSelectionModel().getSelection();
        List<Lock> locks = Lists.newArrayList();
        for (DocumentNode node : selection) {
          // One main image anywhere in the selection hides this sheet; the paint-layer sheets
          // below test that image's lock instead.
          if (Pixie.isMainImage(node)) {
            return false;
          }
          if (node instanceof VisualMember) {
            locks.addAll(DocumentNodeLock.lockDescendants(node));
          } else {
            locks.addAll(DocumentNodeLock.lockProperties(node));
          }
        }
        if (!appFrame.getActionManager().areLocksAvailable(-1, locks)) {
          return true;
        } else {
          return false;
        }
      }
    }
  }

  /**
   * Paint-layer lock sheet for use outside paint mode; it also stays hidden while the inspector
   * shows the library.
   */
  private final class PaintLayerEditingModeCollaborationLockSheet extends SimpleInspectorSheet {

    private PaintLayerEditingModeCollaborationLockSheet() {
      super("PixieInspector.PaintLayerCollaborationLock", null);
    }

    public boolean shouldShow() {
      if (PixiePreview.isPaintMode(appFrame.getVisualCanvasPanel().getMode())) {
        return false;
      }
      if (PixieFrame.InspectorMode.LIBRARY.equals(pixieFrame.getInspectorMode())) {
        return false;
      }
      return isPaintLayerLocked();
    }

  }

  /**
   * Paint-mode counterpart of the sheet above, using the same text key; PixieInspectorTabs reads
   * the field holding it to keep the paint tab selected while it shows.
   */
  final class PaintLayerCollaborationLockSheet extends SimpleInspectorSheet {
    private PaintLayerCollaborationLockSheet() {
      super("PixieInspector.PaintLayerCollaborationLock", null);
    }

    public boolean shouldShow() {
      if (!PixiePreview.isPaintMode(appFrame.getVisualCanvasPanel().getMode())) {
        return false;
      }
      return isPaintLayerLocked();
    }

  }

  MemberCollaborationLockSheet memberCollaborationLockSheet;
  PaintLayerEditingModeCollaborationLockSheet paintLayerEditingModeCollaborationLockSheet;
  PaintLayerCollaborationLockSheet paintLayerCollaborationLockSheet;

  /**
   * The three lock sheets are added in this order after the base inspector is built from the
   * frame.
   */
  public PixieInspector(PixieFrame frame) {
    super(frame);
    this.pixieFrame = frame;

    memberCollaborationLockSheet = new MemberCollaborationLockSheet();
    paintLayerEditingModeCollaborationLockSheet = new PaintLayerEditingModeCollaborationLockSheet();
    paintLayerCollaborationLockSheet = new PaintLayerCollaborationLockSheet();

    addSheet(memberCollaborationLockSheet);
    addSheet(paintLayerEditingModeCollaborationLockSheet);
    addSheet(paintLayerCollaborationLockSheet);

    // Replaces the locked-selection sheet's message with the Pixie wording for locked objects.
    lockedSelectionSheet.setTextKey("PxLockEditor.SelectedObjectsAreLocked");
    cards.setBackground(ImageBlender.LIGHT_ORANGE);
    cards.setOpaque(true);
    // Paints the panel background as a vertical gradient between these two blues, while the card
    // area is an opaque light orange.
    setUI(new VerticalGradientPanelUI(new Color(0xCADDEE), new Color(0x9DB9E1)));
  }

  /**
   * Every editor sheet has its separators turned off before the base class inserts it.
   */
  @Override
  public void insertSheet(InspectorSheet sheet, int index) {
    if (sheet instanceof EditorInspectorSheet)
      ((EditorInspectorSheet) sheet).setUsingSeparators(false);
    super.insertSheet(sheet, index);
  }

  /**
   * The paint tools sheet always goes before the subpanel; every other sheet follows the base
   * rule.
   */
  @Override
  protected boolean isSubpanelInsertedBefore(InspectorSheet c) {
    if (c instanceof PixiePaintToolsSheet)
      return true;

    return super.isSubpanelInsertedBefore(c);
  }

  @Override
  public void paintComponent(Graphics g) {
    super.paintComponent(g);
  }

  /**
   * Set only by createEditors, so getSoundEditor returns null until editors have been created.
   */
  PxSoundEditor pxSoundEditor;
  Editor[] growFlipRotate;

  public PxSoundEditor getSoundEditor() {
    return pxSoundEditor;
  }

  /**
   * Editors are returned in the order they are added to the vector: edit menu, spell check, text
   * compound, alignment, order, lock, cloneable, protected, grouping, grow/rotate/flip compound,
   * effects, student name, sound, shadow, glue, font fill, colour observable, background image,
   * name.
   */
  public Editor[] createEditors() {
    boolean isDebugging = Debugger.isDebugging();
    PixieFrame p = (PixieFrame) appFrame;

    Vector<Editor> vector = new Vector<Editor>();
    Editor lockEditor, orderEditor, alignmentEditor;
    Editor convertToGroupEditor, textBubbleEditor, spellCheckEditor, protectedEditor;

    // Each debug line prints the milliseconds since start was last reset, so some readings span
    // several constructions; for example, the PxFontEditor figure also includes building
    // PixieGroupingEditor.
    long start = System.currentTimeMillis();
    lockEditor = new PxLockEditor(p);
    if (isDebugging)
      System.out.println("PxLockEditor: " + (System.currentTimeMillis() - start));

    start = System.currentTimeMillis();
    orderEditor = new PxOrderEditor(p);
    if (isDebugging)
      System.out.println("PxOrderEditor: " + (System.currentTimeMillis() - start));
    // The frame's cut, copy and paste actions are wired into the edit menu editor; the other three
    // slots are passed as null.
    vector.add(new EditMenuEditor(p, p.actions.cut, p.actions.copy, p.actions.paste, null, null,
        null));

    start = System.currentTimeMillis();
    alignmentEditor = new PxAlignmentEditor(p);
    if (isDebugging)
      System.out.println("PxAlignmentEditor: " + (System.currentTimeMillis() - start));

    start = System.currentTimeMillis();
    // Slot 0 holds the grouping editor, which is added alone later; slots 1 (font) and 2 (text
    // alignment) go into the compound text editor.
    Editor editorArray[] = new Editor[3];
    editorArray[0] = new PixieGroupingEditor(p);
    editorArray[1] = new PxFontEditor(p);
    if (isDebugging)
      System.out.println("PxFontEditor: " + (System.currentTimeMillis() - start));

    start = System.currentTimeMillis();
    editorArray[2] = new PxTextAlignmentEditor(p);
    if (isDebugging)
      System.out.println("PxTextAlignmentEditor: " + (System.currentTimeMillis() - start));

    convertToGroupEditor = new ConvertToGroupEditor(p, "PixieEditingPanel.ConvertToSticker");

    start = System.currentTimeMillis();
    textBubbleEditor = new PixieTextBoxEditor(p);
    if (isDebugging)
      System.out.println("PixieTextBubbleEditor: " + (System.currentTimeMillis() - start));

    start = System.currentTimeMillis();
    spellCheckEditor = new SpellCheckEditor(p);
    if (isDebugging)
      System.out.println("SpellCheckEditor: " + (System.currentTimeMillis() - start));
    // The spell check editor is added on its own here and is also one of the parts of the compound
    // text editor below.
    vector.add(spellCheckEditor);

    start = System.currentTimeMillis();
    protectedEditor = new PixieProtectedEditor(p);
    if (isDebugging)
      System.out.println("PixieProtectedEditor: " + (System.currentTimeMillis() - start));

    start = System.currentTimeMillis();
    // Combines font, text alignment, convert-to-sticker, text box and spell check editors into one
    // editor for text objects.
    Editor textEditor = new CompoundObjectEditor(new Editor[] {editorArray[1], editorArray[2],
        convertToGroupEditor, textBubbleEditor, spellCheckEditor});

    vector.add(textEditor);
    vector.add(alignmentEditor);
    vector.add(orderEditor);
    vector.add(lockEditor);
    vector.add(new PxCloneableEditor(p));
    vector.add(protectedEditor);
    vector.add(editorArray[0]);
    vector.add(new CompoundObjectEditor(new PxGrowEditor(p), new PxRotatableEditor(p),
        new PxFlipEditor(p)));
    // This reading starts before the text compound is built and runs through the grow/rotate/flip
    // compound, so it covers every editor built in between.
    if (isDebugging)
      System.out.println("PxFlipRotateEditor: " + (System.currentTimeMillis() - start));

    start = System.currentTimeMillis();
    vector.add(new PixieEffectsEditor(p));
    if (isDebugging)
      System.out.println("PixieEffectsEditor: " + (System.currentTimeMillis() - start));

    vector.add(new PixieStudentNameEditor(p));

    start = System.currentTimeMillis();
    pxSoundEditor = new PxSoundEditor(p);

    vector.add(pxSoundEditor);
    if (isDebugging)
      System.out.println("PxSoundEditor: " + (System.currentTimeMillis() - start));

    start = System.currentTimeMillis();
    vector.add(new PixieShadowEditor(p));
    if (isDebugging)
      System.out.println("PixieShadowEditor: " + (System.currentTimeMillis() - start));

    start = System.currentTimeMillis();
    PxGlueEditor glue = new PxGlueEditor(p);
    if (isDebugging)
      System.out.println("PxGlueEditor: " + (System.currentTimeMillis() - start));

    start = System.currentTimeMillis();
    vector.add(glue);
    vector.add(new PxFontFillEditor(p));
    if (isDebugging)
      System.out.println("PxFontFillEditor: " + (System.currentTimeMillis() - start));

    start = System.currentTimeMillis();
    vector.add(new PxColorObservableEditor(p));
    if (isDebugging)
      System.out.println("PxColorObservableEditor: " + (System.currentTimeMillis() - start));

    start = System.currentTimeMillis();
    vector.add(new PxMakeBackgroundImage(p, "PixieEditingPanel.AnchorAll"));
    if (isDebugging)
      System.out.println("PxMakeBackgroundImage: " + (System.currentTimeMillis() - start));

    start = System.currentTimeMillis();
    vector.add(new PxNameEditor(p));
    if (isDebugging)
      System.out.println("PxNameEditor: " + (System.currentTimeMillis() - start));

    // Clears the splash screen message once all editors are built.
    SplashScreen.setDisplayText("");
    Editor editors[] = new Editor[vector.size()];
    vector.copyInto(editors);
    return editors;
  }

  /**
   * The locked-selection sheet shows only when the base inspector would show it and the frame is
   * in the DEFAULT inspector mode.
   */
  @Override
  protected boolean shouldLockedSelectionSheetShow(boolean includeCloneable) {
    return super.shouldLockedSelectionSheetShow(includeCloneable)
        && PixieFrame.InspectorMode.DEFAULT.equals(pixieFrame.getInspectorMode());
  }

  /**
   * The constructor sets this to the same frame that is passed to the base inspector, so it
   * exposes the Pixie-specific inspector mode.
   */
  PixieFrame pixieFrame;

  /**
   * Finds the selection's main image and returns true when the property lock keyed
   * "lockSheetDummy" on it is unavailable; with no main image in the selection it returns false.
   */
  private boolean isPaintLayerLocked() {
    DocumentNode[] selection = appFrame.getSelectionModel().getSelection();
    VisualImage image = Pixie.getMainImage(selection);
    if (image != null) {
      return !appFrame.getActionManager().areLocksAvailable(
          -1,
          DocumentNodeLock.lockProperties("lockSheetDummy", image));
    } else {
      return false;
    }
  }

  @Override
  protected int getDefaultMaximumWidth() {
    return 285;
  }

}
