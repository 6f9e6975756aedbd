/*
 * Collects files passed to openDocument and opens them in one batch once no new file has arrived
 * for 300 ms. Opening means constructing the opener class through its public constructor that
 * takes a File array. openDocument drops names in the shared ignore list, appends the rest to
 * pendingFiles, stamps the time and hands the runnable to the background scheduler with the value
 * 100. Each run checks the quiet period and that the registrar is absent or not locked down. It
 * then drains the list into an array, invokes the constructor and stops its own schedule when
 * nothing is left pending.
 */
package com.t4l.doc;

import com.t4l.action.BackgroundRunnableScheduler;
import com.t4l.registrar.Registrar;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

class ClassDocumentOpener implements DocumentOpener
{
    Class                       theClass;
    Registrar                   registrar;
    Constructor                 fileConstructor;
    Vector                      pendingFiles = new Vector();
    long                        lastOpenCalledAt;
    
    

    public ClassDocumentOpener(Registrar r, Class openerClass)
        throws NoSuchMethodException
    {
        theClass = openerClass;
        registrar = r;

        File[]          array = new File[0];

        // getConstructor throws NoSuchMethodException unless openerClass has a public constructor
        // whose single parameter is File[]; array.getClass() supplies that File[] class.
        fileConstructor = openerClass.getConstructor(array.getClass());
    }


    public void openDocument(File file)
    {
        //  Skip names in the ignore list.
        
        String              name = file.getName();
        String[]            ignore = DocumentOpener.ignorableNames;
        
        for (int i = 0; i < ignore.length; i++)
        {
            // The check ignores case and looks only at the last name component, so a matching name
            // is skipped in any directory.
            if (ignore[i].equalsIgnoreCase(name))
                return;
        }

        //  Add the new file to the list.
        
        synchronized (pendingFiles)
        {
            pendingFiles.add(file);

            // Each addition restarts the quiet period that run checks, so a burst of files ends in
            // one batch; files added at 0 and 200 ms are opened together by the first run at or
            // after 500 ms.
            lastOpenCalledAt = System.currentTimeMillis();
        }
        
        BackgroundRunnableScheduler
            .scheduleTimedRunnable(runnable, 100);
    }



    //-----------------------------------------------------------------//
    //  Deferred opening: waits until no file was added for 300 ms,
    //  then passes all pending files to the opener class at once.
    //-----------------------------------------------------------------//

    Runnable                    runnable = 
                                        new Runnable()
    {
        public void run()
        {
            long                time = System.currentTimeMillis();

            // If either condition fails, the run does nothing and the files stay pending for a
            // later run, so a locked-down registrar delays opening without dropping files.
            if (    time - lastOpenCalledAt >= 300
                &&  (   registrar == null
                    ||  !registrar.isLockedDown()
                    )
            )
            {
                Object[]        pending;
                File[]          array;

                pending = pendingFiles.toArray();
                array = new File[pending.length];

                // Removing index 0 once per copied element drops exactly the copied entries, since
                // new files are only appended at the end.
                for (int i = 0; i < pending.length; i++)
                {
                    array[i] = (File) pending[i];

                    pendingFiles.remove(0);
                }

                try
                {
                    // The array is wrapped in an Object[] so reflection passes it as the single
                    // File[] argument instead of spreading its elements as separate arguments.
                    fileConstructor.newInstance(new Object[] {array});
                }
                catch (InvocationTargetException ex)
                {
                    // Failures are only printed; the files were already removed from the list, so
                    // this batch is not retried.
                    ex.printStackTrace();
                }
                catch (InstantiationException ex)
                {
                    ex.printStackTrace();
                }
                catch (IllegalAccessException ex)
                {
                    ex.printStackTrace();
                }

                synchronized (pendingFiles)
                {
                    // The schedule keeps running while files remain, such as ones added during the
                    // constructor call.
                    if (pendingFiles.size() == 0)
                    {
                        BackgroundRunnableScheduler.stopRunnable(this);
                    }
                }
            }
        }
    };
}
