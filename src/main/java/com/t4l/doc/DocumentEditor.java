package com.t4l.doc;

import com.t4l.action.ActionManager;
import com.t4l.awt.Repaintable;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.tree.Document;
import com.t4l.util.Nameable;

import javax.swing.JFrame;

/**
 * A domain specific editor for visual trees.
 */
public interface DocumentEditor
    extends Nameable, Saveable
{
    /**
     * Follows the selection within this editor's document.
     */
    public SelectionModel getSelectionModel();
    
    public ActionManager getActionManager();

    public PreferenceManager getPreferenceManager();
    
    /**
     * Target for repaint requests from this editor.
     */
    public Repaintable getRepaintable();
    
    public CollaborationGroup getCollaborationGroup();
    
    public DocumentManager getDocumentManager();
    
    /**
     * The tree this editor works on.
     */
    public Document getDocument();
    
    /**
     * Frame that holds this editor; callers test it for ApplicationFrame.
     */
    public JFrame getRootFrame();
    
    /**
     * Get a property. Typically, a property is only stored for the duration
     * of the DocumentEditor's life.
     * <p/>
     * <b>Implementation note:</b> There are a handful of well known properties: <br>
     * <li> <code>undoStelectionBefore</code> and <code>undoStelectionAfter</code>
     * indicate which selection will be active after the next undo/redo is performed. The values
     * are <code>SelectionModel.Selection</code> objects.
     * @param key the name of the property.
     * @param defaultValue the value to return if the key does not exist.
     * @return the property object or null.
     */
    public Object get(Object key, Object defaultValue);

    /**
     * Set a property. Typically, a property is only stored for the duration
     * of the DocumentEditor's life.
     * @param key The name of the property.
     * @param val The new value of the property.
     * @return Whether the property was actually set. Some properties cannot be set.
     */
    public boolean set(Object key, Object val);
    
    /**
     * Clear out any saved information that users must start with a "blank slate",
     * such as when editing a template. After calling this function, getFile()
     * should return null;
     *
     */
    public void reset();
    
    /**
     * Free memory used by the document editor. After calling this function, the
     * behavior of this object is undefined.
     */
    public void release();
}
