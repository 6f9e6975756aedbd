/*
 * Toolbar with three toggle buttons that switch the inspector between its default, paint and
 * library views. The buttons come from the frame's actions, and a change listener on the inspector
 * calls updateControls after each inspector change. That method enables the buttons only while a
 * document editor exists and selects whichever button matches the sheet now showing.
 */
package com.t4l.ib.pixie;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.InspectorSheet;
import com.t4l.swing.ToolbarButton;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PixieInspectorTabs extends PixieAbstractToolbar {
  private static final long serialVersionUID = 1L;
  ToolbarButton libraryInspectorViewButton;
  ToolbarButton defaultInspectorViewButton;
  ToolbarButton paintInspectorViewButton;
  PixieFrame frame;

  public PixieInspectorTabs(final PixieFrame frame) {
    super(true);
    this.frame = frame;
    libraryInspectorViewButton =
        frame.actions.makeToolbarButton(frame.actions.libraryInspectorView, false, false, true);
    defaultInspectorViewButton =
        frame.actions.makeToolbarButton(frame.actions.defaultInspectorView, false, false, true);
    paintInspectorViewButton =
        frame.actions.makeToolbarButton(frame.actions.paintInspectorView, false, false, true);
    // Adds the buttons in the order default, paint, library.
    add(defaultInspectorViewButton, 0, 0, true);
    add(paintInspectorViewButton, 0, 0, true);
    add(libraryInspectorViewButton, 0, 0, true);
    frame.inspector.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        updateControls();
      }
    });
  }

  /**
   * With no document editor all three buttons are disabled, but the paint action keeps its
   * previous enabled state, because only the non-null branch sets it.
   */
  public void updateControls() {
    boolean canUsePaintTools = false;
    DocumentEditor documentEditor = frame.getDocumentEditor();
    paintInspectorViewButton.setEnabled(documentEditor != null);
    libraryInspectorViewButton.setEnabled(documentEditor != null);
    defaultInspectorViewButton.setEnabled(documentEditor != null);
    if (documentEditor != null) {
      canUsePaintTools = true;
      frame.actions.paintInspectorView.setEnabled(canUsePaintTools);
    }
    InspectorSheet sheet = frame.inspector.getSheet();
    // The paint tab counts as selected for the paint tools sheet and for the paint-mode lock
    // sheet. Default is selected when neither paint nor library is, so any other sheet selects it.
    paintInspectorViewButton.setSelected(sheet == frame.paintToolsSheet
        || sheet == frame.inspector.paintLayerCollaborationLockSheet);
    libraryInspectorViewButton.setSelected(sheet == frame.libraryInspectorSheet);
    defaultInspectorViewButton.setSelected(!paintInspectorViewButton.isSelected()
        && !libraryInspectorViewButton.isSelected());
  }
}
