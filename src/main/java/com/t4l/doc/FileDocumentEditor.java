/*
 * Extends the simple editor with a backing file, a display name and a shared lock held on that
 * file while it is open. save drops the lock, has the subclass's saveFile write the document,
 * marks the action manager saved, refreshes the frame controls and then takes the lock back.
 * setSavedFile, reset and release move or drop the lock as the file changes. Pages come from the
 * document root, which is a single canvas or a canvas group, possibly as the first child of an
 * animation; each page lists the canvas followed by its direct children. Untitled editors get
 * numbered names from a counter shared by all instances.
 */
package com.t4l.doc;

import com.t4l.Tech4Learning;
import com.t4l.action.ActionManager;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileLockException;
import com.t4l.io.FileSaveable;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Properties;
import java.util.Vector;

/**
 * A domain specific editor for visual trees.
 */
public abstract class FileDocumentEditor
        extends SimpleDocumentEditor
        implements FileSaveable
{
    /**
     * Read once when the class loads, defaulting to true when there is no roaming preference
     * manager; when false, setFileLocking does nothing and reports success.
     */
    protected static final boolean      lockingEnabled = 
                                            PreferenceManager.roaming == null 
                                            ? true
                                            : PreferenceManager.roaming
                                                .getBoolean(
                                                    "fileLockingEnabled",
                                                    true
                                                );

    /**
     * Same source and default; when true, each locking step prints a trace line to standard
     * output.
     */
    protected static final boolean      debugLocking =
                                            PreferenceManager.roaming == null 
                                            ? true
                                            : PreferenceManager.roaming
                                                .getBoolean(
                                                    "fileLockingOutput", 
                                                    true
                                                );

    /**
     * The file this editor saves to, or null for an untitled document; setSavedFile changes it so
     * the lock follows the file.
     */
    private File                        file;
    VisualCanvasPanel                   vcp;
    /**
     * A shared lock over the whole file, or null when none is held.
     */
    private FileLock                    fileLock;
    /**
     * Used for the display name only while file is null; getName fills it in when it is first
     * needed.
     */
    private String                      theName;




    //  static ------------------------------------------------------- 
    
    public static PreferenceManager makeEmptyPreferences()
    {
        PreferenceManager       filePrefs = 
                                    new PreferenceManager(
                                        "File Preferences",
                                        new Properties()
                                    );
                                    
        filePrefs.addBackup(PreferenceManager.roaming);

        return filePrefs;
    }

    

    //  --------------------------------------------------------------
    //  FileDocumentEditor()
    //  --------------------------------------------------------------
    
    public FileDocumentEditor(
        Document                    document,
        DocumentManager             manager,
        SelectionModel              selectionModel,
        ActionManager               actionManager,
        PreferenceManager           preferences,
        Repaintable                 repaintable,
        File                        file,
        VisualCanvasPanel           vcp
    )
    {
        super(
            document, 
            manager, 
            selectionModel, 
            actionManager, 
            preferences, 
            repaintable
        );
        // The file is stored directly, so constructing an editor takes no lock. A later
        // setSavedFile with the same file returns early and also takes none.
        this.file = file;
        setVisualCanvasPanel(vcp);
    }
    

    //  --------------------------------------------------------------
    //  getVisualCanvasPanel()
    //  --------------------------------------------------------------
    
    @Override
    public VisualCanvasPanel getVisualCanvasPanel()
    {
        return vcp;
    }


    //  --------------------------------------------------------------
    //  setVisualCanvasPanel()
    //  --------------------------------------------------------------
    
    @Override
    public void setVisualCanvasPanel(VisualCanvasPanel vcp)
    {
        this.vcp = vcp;
    }

    
    //  --------------------------------------------------------------
    //  getCanvas()
    //  --------------------------------------------------------------
    
    public VisualCanvas getCanvas()
    {
        // Null while no panel is attached.
        if (vcp != null)
        {
            return vcp.getCanvas();
        }
        return null;
    }
    

    //  --------------------------------------------------------------
    //  isDirty()
    //  --------------------------------------------------------------
    @Override
    public boolean isDirty()
    {
        // Without an action manager nothing is tracked, so the editor reports itself as clean.
        if (actionManager == null) 
            return false;
            
        return actionManager.isDirty();
    }


    //  --------------------------------------------------------------
    //  save()
    //  --------------------------------------------------------------
    @Override
    public synchronized boolean save(
        final TaskDescription           taskDescription
    )
    {
        // Records whether a lock was held so it can be taken again after writing; the lock is
        // released first so saveFile works on an unlocked file. If the release fails,
        // FileLockException is thrown before anything is written.
        boolean                         wasLocked = false;

        if (fileLock != null)
        {
            wasLocked = true;

            if (!setFileLocking(file, false))
            {
                throw new FileLockException(file);
            }
        }

        final Frame                     f = getRootFrame();

        if (f instanceof ApplicationFrame)
        { 
            ((ApplicationFrame) f).removeOutlyingMembers(); 
        }

        try
        {
            System.gc();

            // A false result or an IOException returns false at once, skipping savePerformed and
            // the relock below, so after a failed save no lock is held even if one was held
            // before.
            if (!saveFile(taskDescription))
            {
                return false;
            }
        }
        catch (IOException e1)
        {
            return false;
        }
        
        actionManager.savePerformed();
        
        ActionManager.cleanMemory();
        
        // The control refresh touches Swing state, so it goes through the helper that runs it on
        // the event dispatch thread.
        MiscAWT.runInEventDispatchThread(
            true,
            false,
            new Runnable()
            {
                public void run()
                {
                    if (f instanceof ApplicationFrame)
                    { 
                        ((ApplicationFrame) f).updateControls(); 
                    }
                }
            }
        );

        // Relocks only when a lock was held on entry and no valid one exists now; the successful
        // release above sets fileLock to null, so a save that started locked normally ends locked
        // again.
        if (    wasLocked 
            &&  (   fileLock == null
                ||  !fileLock.isValid()
                )
        )
        {
            setFileLocking(file, true);
        }

        return true;
    }


    /**
     * Subclasses write the document out; returning false or throwing makes save report failure
     * without calling savePerformed.
     */
    public abstract boolean saveFile(final TaskDescription taskDescription)
        throws IOException;


    //  --------------------------------------------------------------
    //  getSavedFile()
    //  --------------------------------------------------------------
    public File getSavedFile()
    {
        return file;
    }


    //  --------------------------------------------------------------
    //  setSavedFile()
    //  --------------------------------------------------------------
    public void setSavedFile(File file)
    {
        // Null-aware equality: two nulls or equal File objects count as the same file, and then
        // the lock is left as it is.
        boolean     equals =    file == this.file
                                ||  this.file != null
                                    && file != null
                                    && this.file.equals(file);
        
        if (equals)
        {
            return;
        }

        if (this.file != null)
        {
            // The old file is unlocked before switching, then the new file is locked; a null new
            // file is skipped by setFileLocking.
            setFileLocking(this.file, false);
        }
        this.file = file;
        setFileLocking(this.file, true);
    }


    //-----------------------------------------------------------------//
    //  File Locking Support
    //-----------------------------------------------------------------//

    /**
     * Set whether the file is locked or not.
     *
     */
    
    protected synchronized boolean setFileLocking(File file, boolean lock)
    {
        // Each early return reports success without locking: locking is disabled, there is no
        // file, or the process cannot write the file.
        if (!lockingEnabled)
            return true;

        if (file == null)
            return true;

        if (!file.canWrite())
        {
            return true;
        }

        if (debugLocking)
        {
            System.out.println(
                "setFileLocking( "
                +   file.getAbsolutePath()
                +   ", "
                +   lock 
                +   "), and fileLock==null: "
                +   (fileLock == null)
            );
        }

        // Locking first drops any existing lock, with the field always cleared, so createFileLock
        // starts from null even if that release failed.
        if (lock)
        {
            destroyFileLock(true);
                        
            return createFileLock();
        }
        else
        {
            // With false, fileLock is cleared only when the release succeeds; after a failure the
            // field keeps its old value.
            return destroyFileLock(false);
        }
    }


    
    /**
     * Locks the field file rather than setFileLocking's argument; in every call shown here the two
     * are the same file.
     */
    private boolean createFileLock()
    {
        if (file == null)
            return true;

        if (debugLocking)
        {
            System.out.println("createFileLock():");
        }
        
        try
        {
            RandomAccessFile    raf;
            boolean             isTemplate = 
                                    Tech4Learning
                                        .getTech4LearningTemplateFileFilter()
                                        .accept(
                                            file.getParentFile(),
                                            file.getName()
                                        );
            // Templates are opened read-only and other files read-write; a shared lock needs a
            // readable channel, and both modes give one.
            if (isTemplate)
            {
                raf = new RandomAccessFile(file, "r");
            }
            else
            {
                raf = new RandomAccessFile(file, "rw");
            }

            if (debugLocking)
            {
                System.out.println(
                    "\tconstructed raf for \"" 
                    +   file.getAbsolutePath() 
                    +   "\""
                );
            }

            // Position 0 with size Long.MAX_VALUE covers the whole file, including any growth, and
            // true requests a shared rather than an exclusive lock.
            fileLock =
                raf.getChannel().lock(0L,Long.MAX_VALUE, true);

            if (debugLocking)
            {
                System.out.println("\tfileLock constructed");
            }

            return true;
        }
        catch (IOException e)
        {
            ErrorManager.println(e);
                
            // On failure the field is cleared through destroyFileLock and false is returned to the
            // caller.
            destroyFileLock(true);
        }
            
        return false;
    }



    /**
     * Releases the lock and closes its channel. It then reopens the file, takes a fresh shared
     * lock and releases it at once, closing that new channel in finally. After a successful call
     * fileLock ends null for either flag value; with true it is also cleared when an exception
     * occurs.
     */
    private boolean destroyFileLock(boolean alwaysNullifyLock)
    {
        if (fileLock == null)
        {
            return true;
        }
            
        if (debugLocking)
        {
            System.out.println(
                "destroyFileLock(" + alwaysNullifyLock + "):"
            );
        }
        
        FileChannel channel = 
                        fileLock == null 
                        ? null 
                        : fileLock.channel();

        try
        {
            fileLock.release();

            if (debugLocking)
            {
                System.out.println("\tfileLock.release called");
            }

            channel.close();

            if (debugLocking)
            {
                System.out.println("\tchannel.close called");
            }

            if (file != null)
            {
                boolean                 isTemplate = 
                                            Tech4Learning
                                                .
                                                getTech4LearningTemplateFileFilter()
                                                    .accept(
                                                        file.getParentFile(),
                                                        file.getName()
                                                    );
                RandomAccessFile        raf;
                
                if (isTemplate)
                {
                    raf = new RandomAccessFile(file, "r");
                }
                else
                {
                    raf = new RandomAccessFile(file, "rw");
                }

                // channel now refers to the new channel, so the finally block closes it rather
                // than the one already closed above.
                channel = raf.getChannel();

                fileLock =
                    channel.lock(0L,Long.MAX_VALUE, true);

                if (debugLocking)
                {
                    System.out.println("\tcreated fileLock");
                }

                fileLock.release();

                if (debugLocking)
                {
                    System.out.println("\treleased fileLock");
                }
            }

            if (!alwaysNullifyLock)
            {
                fileLock = null;
            }

            return true;
        }
        catch (Exception e)
        {
            ErrorManager.println(e);
        }
        finally
        {
            // When file is null, channel is still the first channel, already closed above; closing
            // an already closed channel returns immediately.
            if (channel != null)
            {
                try
                {
                    channel.close();

                    if (debugLocking)
                    {
                        System.out.println("\tchannel.close() called");
                    }

                }
                catch (IOException e)
                {
                    ErrorManager.println(e);
                }
            }

            if (alwaysNullifyLock)
            {
                fileLock = null;
            }
        }

        return false;
    }



    protected FileLock getFileLock()
    {
        return fileLock;
    }

    
    /**
     * Revert the document to the original file on disk.
     * If an error occurs, throw an IOException.
     *
     */
    
    public abstract void revertFile()
        throws IOException;
    
    

    //  --------------------------------------------------------------
    //  setName()
    //  --------------------------------------------------------------
    @Override
    public boolean setName(String s)
    {
        // Returns false only when clearing a name that was already null; in every other case the
        // new name is stored. With two non-null names the result is whether they are equal, so
        // renaming from A to B stores B and returns false, while going from null to A returns
        // true.
        if (    s == null 
            &&  theName == null
        )
        {
            return false;
        }
        
        String        oldName = theName;

        theName = s;
        
        if (s != null && oldName != null)
        {
            return oldName.equals(s);
        }
        else
        {
            return true;
        }
    }



    //  --------------------------------------------------------------
    //  getName()
    //  --------------------------------------------------------------
    
    static int                  untitledCtr = 1;
    
    /**
     * A saved file's name is always derived from its path, and theName is ignored. The counter
     * advances only when an untitled name is assigned. The first untitled editor gets the plain
     * string from Strings, and later ones get that string followed by a space and 2, 3 and so on.
     */
    @Override
    public String getName()
    {
        if (file == null)
        {
            if (theName == null)
            {
                if (untitledCtr == 1)
                {
                    setName(
                        Strings.Get("FileDocumentEditor.UntitledDocument")
                    );
                }
                else
                {
                    setName(
                        Strings.Get("FileDocumentEditor.UntitledDocument")
                        +   " "
                        +   untitledCtr
                    );
                }

                untitledCtr++;
            }

            return theName;
        } 
        
        return MiscIO.getHumanReadableFileName(file);    
    }



    //  --------------------------------------------------------------
    //  isTemplate()
    //  --------------------------------------------------------------

    boolean                     template = false;
    
    /**
     * A plain flag set by setTemplate; it is separate from the file-name template check that
     * chooses the open mode for locking.
     */
    public boolean isTemplate()
    {
        return template;
    }
    

    //  --------------------------------------------------------------
    //  setTemplate()
    //  --------------------------------------------------------------
    public void setTemplate(boolean b)
    {
        template = b;
    }



    //  --------------------------------------------------------------
    //  reset()
    //  --------------------------------------------------------------

    @Override
    public void reset()
    {
        super.reset();
        
        // Unlocking uses the file that is still set, so it must come before the field is cleared;
        // afterward getSavedFile returns null and canRevert returns false.
        setFileLocking(file, false);
        file = null;      
    }
    

    //  --------------------------------------------------------------
    //  release
    //  --------------------------------------------------------------
    
    @Override
    public void release()
    {
        super.release();
        
        // The lock is dropped but the file reference is kept.
        setFileLocking(file, false);
    }


    //  --------------------------------------------------------------
    //  getLastSavedFile()
    //  --------------------------------------------------------------

    public File getLastSavedFile() 
    {
        return lastSavedFile;
    }


    /**
     * Only these two accessors touch it; save in this class does not update it.
     */
    File                        lastSavedFile = null;
    
    public void setLastSavedFile(File file)
    {
        lastSavedFile = file;
    }
    

    @Override
    public VisualComponent[] getPage(int index)
    {
        // Unwraps an animation root to its first child, then picks the canvas: a single canvas
        // ignores index, while a group returns its canvas at index. Any other root type throws
        // RuntimeException.
        Document                        doc = getDocument();
        
        if (doc == null)
        {
            return null;
        }
        
        DocumentNode                    node = doc.getRoot();
        
        if (node instanceof VisualTreeAnimation)
        {
            VisualTreeAnimation         tree; 
            
            tree = (VisualTreeAnimation)node;
            node = tree.getChildAt(0);
        }
        
        VisualCanvas                    canvas;
        
        if (node instanceof VisualCanvas)
        {
            canvas = (VisualCanvas) node;
        }
        else
        if (node instanceof VisualCanvasGroup)
        {
            VisualCanvasGroup           vcg = (VisualCanvasGroup) node;
            
            canvas = vcg.getCanvas(index);
        }
        else
        {
            throw 
                new RuntimeException(
                    "unrecognize document type ("
                    +   node.getClass().getName()
                    +   ")"
                );
        }
        
        return getPage(canvas);
    }

    @Override
    protected VisualComponent[] getPage(VisualCanvas canvas)
    {
        // Element 0 is the canvas itself and elements 1 to n are its direct children in order, so
        // a canvas with 3 children gives an array of length 4.
        int                         childCount = canvas.getChildCount();
        VisualComponent[]           contents = 
                                        new VisualComponent[childCount + 1];
        
        contents[0] = canvas;
        
        for (int i = 0; i < childCount; i++)
        {
            contents[i + 1] = (VisualComponent) canvas.getChildAt(i);
        }
        
        return contents;
    }
    
    @Override
    public int getPageCount()
    {
        // Unwraps the root the same way getPage does, so counts and indices agree: 0 with no
        // document, 1 for a single canvas, or the group's canvas count.
        Document                        doc = getDocument();
        
        if (doc == null)
        {
            return 0;
        }
        
        DocumentNode                    node = doc.getRoot();
        
        if (node instanceof VisualTreeAnimation)
        {
            VisualTreeAnimation         tree; 
            
            tree = (VisualTreeAnimation) node;
            node = tree.getChildAt(0);
        }
        
        if (node instanceof VisualCanvas)
        {
            return 1;
        }
        else
        if (node instanceof VisualCanvasGroup)
        {
            VisualCanvasGroup           vcg = (VisualCanvasGroup) node;
            
            return vcg.getCanvasCount();
        }
        
        throw 
            new RuntimeException(
                "unrecognize document type ("
                +   node.getClass().getName()
                +   ")"
            );
    }

    @Override
    public int[] getPageIndexForComponent(VisualComponent vc)
    {
        // Records every page whose canvas or one of its direct children is vc or an ancestor of
        // vc. The labelled break stops at the first hit, so each page appears at most once; for
        // example, vc on page 2 alone gives {2}, and an empty array means vc is on no page.
        Vector                  pages = new Vector();
        
        for (int i = 0; i < getPageCount(); i++)
        {
            VisualComponent[]       page = getPage(i);
            
            inner:
            for (int j = 0; j < page.length; j++)
            {
                if (    page[j] == vc
                    ||  page[j].isAncestorOf(vc)
                )
                {
                    pages.add(new Integer(i));
                    break inner;
                }
            }
        }
        
        int[]                       array = new int[pages.size()];
        
        for (int i = 0; i < pages.size(); i++)
        {
            array[i] = ((Integer)pages.get(i)).intValue();
        }
        
        return array;
    }
    
    @Override
    public void revert()
        throws IOException
    {
        // Reverting is left entirely to the subclass's revertFile.
        revertFile();
    }
    
        

    @Override
    public boolean canRevert()
    {
        // Reverting is offered only while a saved file is set, so an untitled or reset editor
        // cannot revert.
        return getSavedFile() != null;
    }
}
