/*
 * Implements a minimal VisualDocumentEditor that holds a document with its selection, action,
 * preference and repaint collaborators, plus a lazily created property table whose changes reach
 * registered ChangeListeners. It is never dirty, save always reports success, and revert is
 * refused. setDocument puts a weak reference to the editor into the document's transient values,
 * so the static get can find the editor from the document. Page queries resolve the document root
 * to a VisualCanvasGroup, or otherwise fall back to the single canvas of an attached
 * VisualCanvasPanel. A page is treated as a canvas followed by its direct children.
 */
package com.t4l.doc;

import com.t4l.action.ActionManager;
import com.t4l.awt.Repaintable;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.WatchableProperties;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.event.ChangeListener;

public class SimpleDocumentEditor implements VisualDocumentEditor
{
    SelectionModel      selectionModel;
    ActionManager       actionManager;
    Repaintable         repaintable;
    PreferenceManager   preferences;
    WatchableProperties table;
    DocumentManager     manager;
    Document            document;
    String              name = "Untitled";
    VisualCanvasPanel   vcp;
    
    public CollaborationGroup getCollaborationGroup()
    {
    	// Returns null once release has cleared the action manager.
    	if (actionManager == null)
    		return null;
    	return actionManager.getCollaborationGroup();
    }
    
    public void setCollaborationGroup(CollaborationGroup group)
    {
    	actionManager.setCollaborationGroup(group);
    }
    
    public SimpleDocumentEditor(Document document, DocumentManager manager, SelectionModel selectionModel, ActionManager actionManager, PreferenceManager preferences, Repaintable repaintable)
    {
        this.selectionModel = selectionModel;
        this.manager = manager;
        this.actionManager = actionManager;
        this.preferences = preferences;
        setRepaintable(repaintable);
        // The document is set last because setDocument registers this editor on it.
        setDocument(document);
    }

    public String getName()
    {
        return name;
    }

    public boolean setName(String s)
    {
        if (s == null)
            return false;
        // Returns true only when the name actually changes; a null or equal name leaves it alone.
        if (name.equals(s))
            return false;
        name = s;
        return true;
    }

    public boolean isRenameable()
    {
        return true;
    }

    public boolean isDirty()
    {
        return false;
    }

    public boolean save()
    {
        return save(null);
    }

    public boolean save(TaskDescription taskDescription)
    {
        return true;
    }

    public DocumentManager getDocumentManager()
    {
        return manager;
    }

    public JFrame getRootFrame()
    {
        if (manager == null)
            return null;
        return manager.getRootFrame();
    }

    public SelectionModel getSelectionModel()
    {
        return selectionModel;
    }

    public ActionManager getActionManager()
    {
        return actionManager;
    }

    public PreferenceManager getPreferenceManager()
    {
        return preferences;
    }

    public Repaintable getRepaintable()
    {
        return repaintable;
    }

    public Object get(Object key, Object defaultValue)
    {
        // A missing table, a missing key and a stored null all yield defaultValue.
        if (table == null)
            return defaultValue;

        Object obj = table.get(key);
        if (obj == null)
            return defaultValue;
        return obj;
    }

    /**
     * The result reports whether the table changed. A null value removes the key and returns true
     * only if the key existed; a replacement returns false when the old value equals the new one,
     * so set("zoom", 2) twice gives true, then false.
     */
    public boolean set(Object key, Object newValue)
    {
        if (table == null)
            table = new WatchableProperties();

        if (newValue == null)
        {
            if (table.containsKey(key))
            {
                table.remove(key);
                return true;
            }
            return false;
        }
        else
        {
            if (table.containsKey(key))
            {
                Object oldObject = table.get(key);
                table.put(key, newValue);

                return !oldObject.equals(newValue);
            }
            else
            {
                table.put(key, newValue);
                return true;
            }
        }
    }

    public void setRepaintable(Repaintable repaintable)
    {
        this.repaintable = repaintable;
    }

    public void reset()
    {
        actionManager.reset();
    }

    public void release()
    {
        manager = null;
        // The action manager is released before its reference is dropped; the other collaborators
        // and the table are just cleared.
        if (actionManager != null)
        {
            actionManager.release();
            actionManager = null;
        }
        preferences = null;
        repaintable = null;
        table = null;
    }

    public void addChangeListener(ChangeListener listener)
    {
        // The table is created here if needed, so listeners added before any set still hear about
        // later changes.
        if (table == null)
            table = new WatchableProperties();

        table.addChangeListener(listener);
    }

    public void removeChangeListener(ChangeListener listener)
    {
        if (table != null)
            table.removeChangeListener(listener);
    }

    public Document getDocument()
    {
        return document;
    }

    public boolean setDocument(Document doc)
    {
        if (doc == document)
            return false;

        document = doc;

        // A weak reference lets the document point back to the editor without that link alone
        // keeping the editor reachable.
        WeakReference<DocumentEditor> ref = new WeakReference<DocumentEditor>(this);

        document.setTransientValue("docEditor", ref);

        return true;
    }

    public static DocumentEditor get(Document doc)
    {
        // Returns null if no editor was registered or if the editor has been garbage collected.
        WeakReference<DocumentEditor> ref = (WeakReference) doc.getTransientValue("docEditor");

        if (ref == null)
            return null;
        return ref.get();
    }

    protected VisualCanvasGroup getVisualCanvasGroup()
    {
        // An animation root holds its canvas group as child 0; any root other than these two types
        // yields null.
        DocumentNode root = getDocument().getRoot();

        if (root instanceof VisualTreeAnimation)
            return (VisualCanvasGroup)root.getChildAt(0);
        if (root instanceof VisualCanvasGroup)
            return (VisualCanvasGroup) root;
        return null;
    }

    public VisualComponent[] getPage(int index)
    {
        VisualCanvasGroup vcg = getVisualCanvasGroup();

        if (vcg != null)
            return getPage(vcg.getCanvas(index));
        // Without a canvas group, a panel that shows a canvas counts as one page, which matches
        // getPageCount returning 1 in that case.
        if (vcg == null && vcp != null && vcp.getCanvas() != null)
            return getPage(vcp.getCanvas());
        return new VisualComponent[0];
    }

    public int getPageWidth()
    {
        // Throws when there are no pages; otherwise the result is the widest page, and each page
        // is as wide as the widest canvas among its filtered components.
        if (getPageCount() == 0)
            throw new RuntimeException();

        int width = 0;
        for (int i = 0; i < getPageCount(); i++)
            width = Math.max(getPageWidth(i), width);

        return width;
    }

    public int getPageWidth(int pageIndex)
    {
        VisualComponent vc[] = getPage(pageIndex);
        vc = DocumentNodeUtils.filterRootObjects(vc);

        int width = 0;
        for (int i = 0; i < vc.length; i++)
            width = Math.max(vc[i].getCanvas().getWidth(), width);

        return width;
    }

    public int getPageHeight(int pageIndex)
    {
        VisualComponent vc[] = getPage(pageIndex);
        vc = DocumentNodeUtils.filterRootObjects(vc);

        int height = 0;
        for (int i = 0; i < vc.length; i++)
            height = Math.max(vc[i].getCanvas().getHeight(), height);

        return height;
    }

    public int getPageHeight()
    {
        if (getPageCount() == 0)
            throw new RuntimeException();

        int height = 0;
        for (int i = 0; i < getPageCount(); i++)
            height = Math.max(getPageHeight(i), height);

        return height;
    }

    public String getPageName(int index)
    {
        VisualComponent components[] = getPage(index);

        for (int i = 0; i < components.length; i++)
        {
            // The page name is its canvas's name, which getPage places first, and it is null when
            // the page has no canvas.
            if (components[i] instanceof VisualCanvas)
                return components[i].getName();
        }

        return null;
    }

    protected VisualComponent[] getPage(VisualCanvas vc)
    {
        // Slot 0 holds the canvas and the following slots hold its direct children, so a canvas
        // with 3 children yields length 4.
        VisualComponent array[] = new VisualComponent[vc.getChildCount() + 1];
        array[0] = vc;

        for (int i = 0; i < vc.getChildCount(); i++)
        {
            array[i + 1] = (VisualMember) vc.getChildAt(i);
        }

        return array;
    }

    public int getPageCount()
    {
        VisualCanvasGroup vcg = getVisualCanvasGroup();

        if (vcg != null)
            return vcg.getCanvasCount();
        if (vcg == null && vcp != null && vcp.getCanvas() != null)
            return 1;
        return 0;
    }

    public int[] getPageIndexForComponent(VisualComponent vc)
    {
        Vector pages = new Vector();

        for (int i = 0; i < getPageCount(); i++)
        {
            VisualComponent page[] = getPage(i);

            for (int j = 0; j < page.length; j++)
            {
                // An index is added for each matching entry, so a page where several entries match
                // vc appears more than once in the result.
                if (page[j] == vc || page[j].isAncestorOf(vc))
                    pages.add(new Integer(i));
            }
        }

        int[] array = new int[pages.size()];

        for (int i = 0; i < pages.size(); i++)
            array[i] = (Integer) pages.get(i);

        return array;
    }

    public VisualCanvasPanel getVisualCanvasPanel()
    {
        return vcp;
    }

    public void setVisualCanvasPanel(VisualCanvasPanel vcp)
    {
        this.vcp = vcp;
    }

    public void revert() throws IOException
    {
        // This editor never supports revert, which matches canRevert returning false.
        throw new IllegalStateException("Cannot revert default SimpleDocumentEditor");
    }

    public boolean canRevert()
    {
        return false;
    }
}
