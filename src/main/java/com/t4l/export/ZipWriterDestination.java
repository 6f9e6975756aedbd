/*
 * Turns one file destination into a folder destination by writing each requested path as an entry
 * of a single ZIP archive. The constructor opens the file's output stream at once. Each
 * getOutputStream call starts a new entry, and closing that stream ends the entry. close finishes
 * the archive and closes the file, so every entry stream must be closed before it. Index URLs,
 * reading back, child locations and directories are not supported; those methods return null or do
 * nothing.
 */
package com.t4l.export;

import com.obberex.swing.io.IOLocation;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipWriterDestination implements FolderWriterDestination {

    public FileWriterDestination destination;

    public ZipOutputStream zos;

    /**
     * Opens the file stream during construction, so a failure there surfaces as an IOException
     * from the constructor.
     */
    public ZipWriterDestination(FileWriterDestination destination) throws IOException {
        this.destination = destination;
        OutputStream fileOut = this.destination.getOutputStream();
        this.zos = new ZipOutputStream(fileOut);

    }

    public String getName() {
        return this.destination.getName();
    }

    public boolean isInitialized() {
        return this.zos != null;
    }

    public URL getIndexURL() {
        return null;
    }

    /**
     * Starts a new entry immediately. ZipOutputStream has one open entry at a time, so streams
     * must be used one after another, not interleaved.
     */
    public OutputStream getOutputStream(String path) throws IOException {
        return new ZipEntryOutputStream(this.zos, path);
    }

    public Reader getReader(String path) throws IOException {
        return null;
    }

    public void open() {
        return;
    }

    /**
     * finish writes the archive's central directory before close releases the file stream.
     */
    public void close() throws IOException {
        this.zos.finish();
        this.zos.close();
    }

    public void setIndexResourceName(String resourceName) throws IOException {
        return;
    }

    public IOLocation getChildLocation(String name) throws IOException {
        return null;
    }

    private class ZipEntryOutputStream extends FilterOutputStream {
        public ZipEntryOutputStream(ZipOutputStream zos, String filename)
                throws IOException {
            super(zos);

            // The path becomes the entry name as given; for example, "images/a.png" creates that
            // entry inside a folder in the archive.
            ZipEntry entry = new ZipEntry(filename);
            zos.putNextEntry(entry);
        }

        // Closing an entry stream only ends the entry, not the whole zip
        public void close() throws IOException {
            ZipWriterDestination.this.zos.closeEntry();
        }
    }

    public void mkdir() throws IOException {
    }

    public void mkdir(String childDir) throws IOException {

    }

    public URL getBaseURL() throws IOException {
        return null;
    }

    public String getURLExtension() {
        return null;
    }

}
