/*
 * Adapts a FilenameFilter to serve both as a described Swing file-chooser filter and as a plain
 * FilenameFilter, passing every file decision to the wrapped filter.
 */
package com.t4l.io;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileFilter;

class SimpleFileFilter extends FileFilter implements FilenameFilter
{
    FilenameFilter filenameFilter;
    String description;

    public SimpleFileFilter(FilenameFilter f, String description)
    {
        filenameFilter = f;
        this.description = description;
    }

    @Override
    public boolean accept(File file, String name) { return filenameFilter.accept(file, name); }

    @Override
    public boolean accept(File file)
    {
        // Directories are always accepted so the chooser can navigate into them; other files are
        // judged by parent folder and name.
        if (file.isDirectory())
            return true;
        else
        {
            return filenameFilter.accept(file.getParentFile(), file.getName());
        }
    }

    @Override
    public String getDescription() { return description; }

}
