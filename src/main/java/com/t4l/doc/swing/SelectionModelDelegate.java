package com.t4l.doc.swing;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.tree.DocumentNode;
import com.t4l.util.WeakReferenceKey;

import java.util.Vector;

/**
  * A SelectionModel that delegates all selection information to the
  * selection model of the document editor currently selected in the
  * ApplicationFrame, and forwards the changes of registered models to its
  * own listeners.
  */
public class SelectionModelDelegate extends SelectionModel {
   /**
    * Every query is resolved against whichever editor is selected at call time, so the delegated
    * model changes as the selection moves between editors.
    */
   ApplicationFrame appFrame;

   public SelectionModelDelegate(ApplicationFrame appFrame) {
      this.appFrame = appFrame;
   }

   String NO_SELECTION_MODEL = "There was no selection model available.";

   Vector<SelectionListener> listeners = new Vector<SelectionListener>();
   Vector<SelectionListener> preListeners = new Vector<SelectionListener>();

   /**
    * Each listener is isolated: a throwing listener is logged and the rest are still notified.
    */
   public void fireListeners(DocumentNode[] oldSelection,
                             DocumentNode[] newSelection) {
      for (int i=0; i<listeners.size(); i++) {
         SelectionListener l = listeners.get(i);
         try {
            l.selectionChanged(this, oldSelection, newSelection);
         } catch (Throwable t) {
            t.printStackTrace();
         }
      }
   }

   public void firePreListeners(DocumentNode[] oldSelection,
                                DocumentNode[] newSelection) {
      for (int i=0; i<preListeners.size(); i++) {
         SelectionListener l = preListeners.get(i);
         try {
            l.selectionChanged(this, oldSelection, newSelection);
         } catch (Throwable t) {
            t.printStackTrace();
         }
      }
   }

   /**
    * Adds a selection change listener. Duplicate requests for the same
    * listener are ignored.
    */
   public void addChangeListener(SelectionListener l) {
      if (!listeners.contains(l))
         listeners.add(l);
   }

   /** Returns the number of objects in the current selection. */
   public int getSelectionSize() {
      SelectionModel m = getInnerSelectionModel();
      if (m != null) return m.getSelectionSize();
      return 0;
   }

   /**
    * Removes a selection change listener. Requests to remove non-existent
    * listener(s) are ignored.
    */
   public void removeChangeListener(SelectionListener l) {
      listeners.remove(l);
   }

   /** The listener for the inner selection model. */
   SelectionListener innerChangeListener = new SelectionListener() {
      public void selectionChanged(SelectionModel selectionModel,
                                   DocumentNode[] oldSelection,
                                   DocumentNode[] newSelection) {
         for (int i=0; i<listeners.size(); i++) {
            try {
               SelectionListener l = listeners.get(i);
               if (l != innerChangeListener)
                  l.selectionChanged(selectionModel, oldSelection,
                                     newSelection);
            } catch (Throwable t) {
               t.printStackTrace();
            }
         }
      }
   };

   /** The pre-listener for the inner selection model. */
   SelectionListener innerPreChangeListener = new SelectionListener() {
      public void selectionChanged(SelectionModel selectionModel,
                                   DocumentNode[] oldSelection,
                                   DocumentNode[] newSelection) {
         for (int i=0; i<preListeners.size(); i++) {
            try {
               SelectionListener l = preListeners.get(i);
               if (l != innerPreChangeListener)
                  l.selectionChanged(selectionModel, oldSelection,
                                     newSelection);
            } catch (Throwable t) {
               t.printStackTrace();
            }
         }
      }
   };

   /**
    * Returns the selection model of the selected document editor, or null if
    * no document editor is selected.
    */
   private SelectionModel getInnerSelectionModel() {
      DocumentEditor docEditor = appFrame.getDocumentManager().getSelectedDocumentEditor();
      if (docEditor == null) return null;
      return docEditor.getSelectionModel();
   }

   /**
    * Held as weak keys so registration does not keep a closed editor's model alive. Duplicate
    * detection depends on WeakReferenceKey equality matching the same model.
    */
   Vector registeredModels = new Vector();

   /** Forwards the changes of the given model to this delegate's listeners.
    * Models already registered are ignored. */
   public void addSelectionModel(SelectionModel m) {
      if (registeredModels.contains(new WeakReferenceKey(m)))
         return;

      m.addChangeListener(innerChangeListener);
      m.addPreChangeListener(innerPreChangeListener);
      registeredModels.add(new WeakReferenceKey(m));
   }

   /** See SelectionModel.contains. */
   public boolean contains(DocumentNode[] obj) {
      SelectionModel m = getInnerSelectionModel();
      if (m != null) return m.contains(obj);
      return false;
   }

   /** See SelectionModel.setSelection. */
   public boolean setSelection(DocumentNode[] obj) {
      SelectionModel m = getInnerSelectionModel();
      if (m != null) return m.setSelection(obj);
      // Clearing with an empty array is allowed without an editor. Any real selection then fails
      // with NullPointerException.
      if (obj.length>0) throw new NullPointerException(NO_SELECTION_MODEL);
      return false;
   }

   /** See SelectionModel.getSelection. */
   public DocumentNode[] getSelection() {
      SelectionModel m = getInnerSelectionModel();
      if (m != null) return m.getSelection();
      // With no editor, reads return empty results instead of failing, while mutations throw.
      return new DocumentNode[0];
   }

   /** See SelectionModel.getLeafObjects. */
   public DocumentNode[] getLeafObjects() {
      SelectionModel m = getInnerSelectionModel();
      if (m != null) return m.getLeafObjects();
      return new DocumentNode[0];
   }

   /** See SelectionModel.getLeadingSelection. */
   public DocumentNode getLeadingSelection() {
      SelectionModel m = getInnerSelectionModel();
      if (m != null) return m.getLeadingSelection();
      return null;
   }

   /** See SelectionModel.setLeadingSelection. */
   public boolean setLeadingSelection(DocumentNode obj) {
      SelectionModel m = getInnerSelectionModel();
      if (m != null) return m.setLeadingSelection(obj);
      // Unlike setSelection, this throws even for a null argument when no editor is selected.
      throw new NullPointerException(NO_SELECTION_MODEL);
   }

   /** See SelectionModel.addObjects. */
   public void addObjects(DocumentNode[] obj) {
      SelectionModel m = getInnerSelectionModel();
      if (m != null) {
         m.addObjects(obj);
         return;
      }
      throw new NullPointerException(NO_SELECTION_MODEL);
   }

   /** See SelectionModel.removeObjects. */
   public void removeObjects(DocumentNode[] obj) {
      SelectionModel m = getInnerSelectionModel();
      if (m != null) {
         m.removeObjects(obj);
         return;
      }
      throw new NullPointerException(NO_SELECTION_MODEL);
   }

   /**
    * Adds a selection change pre-listener. Duplicate requests for the same
    * listener are ignored.
    */
   public void addPreChangeListener(SelectionListener l) {
      if (!preListeners.contains(l))
         preListeners.add(l);
   }

   /**
    * Removes a selection change pre-listener. Requests to remove non-existent
    * listener(s) are ignored.
    */
   public void removePreChangeListener(SelectionListener l) {
      preListeners.remove(l);
   }
}
