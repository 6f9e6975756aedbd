package com.t4l.i18n;

import com.t4l.io.MiscFileDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/** Writes the entries of a target properties file
    in the key order of a reference properties file.
    
    Keys of the target file that the reference file
    does not contain are appended at the end.
**/

public class ReorderKeys
{
    public static void main(final String[] args)
    {
        // Reruns itself on the event dispatch thread because the file dialogs below are Swing
        // components.
        if (! SwingUtilities.isEventDispatchThread())
        {
            SwingUtilities.invokeLater( new Runnable()
            {
                public void run()
                {
                    ReorderKeys.main(args);
                }
            });
            return;
        }

        try
        {
            JFrame frame = new JFrame();
            frame.setVisible(true);

            File sourceFile = KeyUtils.openPropertiesFile(frame);
            File targetFile = KeyUtils.openPropertiesFile(frame);
            // The reference file supplies only the key order; every value comes from the target
            // table.
            Vector keys = KeyUtils.getKeys(sourceFile, false);
            Hashtable table = KeyUtils.getTable(targetFile);

            File outputFile = MiscFileDialog.saveFileDialog(null, frame, sourceFile.getName(), "properties");
            FileOutputStream out = new FileOutputStream(outputFile);
            try
            {
                // ISO-8859-1 is the encoding java.util.Properties uses for properties files;
                // autoflush is on, so each line is flushed.
                PrintStream ps = new PrintStream(out, true, "ISO-8859-1");
                // first write out everything in the ordered list
                for (int i = 0; i < keys.size(); i++)
                {
                    String key = (String)keys.get(i);
                    // Removing each written key leaves only keys missing from the reference for
                    // the second pass; a reference key absent from the target is not written.
                    String value = (String)table.remove(key);
                    if (value != null)
                        ps.println(key + "=" + value);
                }

                // next, all other keys get added to the end
                Enumeration e = table.keys();
                while (e.hasMoreElements())
                {
                    String key = (String)e.nextElement();
                    // Removing during the Enumeration is tolerated by Hashtable, whose
                    // enumerations are not fail-fast.
                    String value = (String)table.remove(key);
                    ps.println(key + "=" + value);
                }
            }
            finally
            {
                out.close();
            }
            System.out.println("finished writing " + outputFile.getAbsolutePath());
            // Exits explicitly because the visible frame would otherwise keep the JVM running.
            System.exit(0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.exit(1);
        }

    }
}
