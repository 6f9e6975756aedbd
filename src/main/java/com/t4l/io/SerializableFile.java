/*
 * Wraps a File so that serializing it carries the file's contents. It writes the compress flag,
 * the path, the length and the timestamp, then the bytes in chunks of up to CHUNK_SIZE, each
 * optionally gzipped on its own, and ends with an empty array. On reading, an existing local file
 * with the same path, length and timestamp is reused and the incoming chunks are drained.
 * Otherwise the data goes into a new temp file and the File points there. The length is checked
 * once reading ends.
 */
package com.t4l.io;

import com.obberex.io.NullOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class SerializableFile implements Serializable
{
    private static final long serialVersionUID = 1L;
    /**
     * The size of each raw read in bytes; compressed chunks come out at varying sizes.
     */
    public static final int CHUNK_SIZE = 8192;
    
    /**
     * Transient, so it is never written by default field serialization; the custom writeObject and
     * readObject carry it instead.
     */
    transient File file;
    /**
     * Written only by the explicit writeBoolean, since writeObject never calls defaultWriteObject.
     */
    boolean compress;
    public SerializableFile(File f,boolean compress)
    {
        // Rejecting null lets hashCode and equals dereference file without checks.
        if(f==null) throw new NullPointerException();
        this.file = f;
        this.compress = compress;
    }
    
    public synchronized File getFile()
    {
        return this.file;
    }
    
    public int hashCode()
    {
        return file.hashCode();
    }
    public boolean equals(Object obj)
    {
        if(!(obj instanceof SerializableFile)) return false;
        SerializableFile sf = (SerializableFile)obj;
        return (sf.file.equals(this.file)
                && sf.compress == this.compress);
    }

    /**
     * Fields must be written in the same order that readObject reads them: flag, path, length,
     * timestamp, then chunks.
     */
    private synchronized void writeObject(ObjectOutputStream out) throws IOException
    {
        out.writeBoolean(compress);
        // The length is taken before copying. If the file changes during the write, the reader's
        // final length check will not match.
        long length = file.length();
        out.writeObject(file.getAbsolutePath());
        out.writeLong(length);
        out.writeLong(file.lastModified());
        int size;
        byte[] chunk = new byte[CHUNK_SIZE];
        InputStream in = new FileInputStream(file);
        byte[] data;
        try
        {
            while(true)
            {
                size = MiscIO.readFully(in,chunk);
                if(size==0) break;
                if(compress)
                {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Each chunk becomes a complete gzip stream, so the reader decompresses each
                    // chunk on its own.
                    GZIPOutputStream gzos = new GZIPOutputStream(baos);
                    gzos.write(chunk,0,size);
                    gzos.close();
                    baos.close();
                    data = baos.toByteArray();
                    size = data.length; 
                }
                else
                {
                    // A short last chunk is trimmed so the reader gets no stale trailing bytes.
                    // For example, 5000 bytes read into the 8192-byte buffer become a 5000-byte
                    // array.
                    if(size!=chunk.length)
                    {
                        data = new byte[size];
                        System.arraycopy(chunk, 0, data, 0, size);
                    }
                    else
                    {
                        data = chunk;
                    }
                }
                // writeUnshared writes the array out fresh each time. With writeObject, reusing
                // the same chunk buffer would be sent as a back-reference to its first contents.
                out.writeUnshared(data);
            }
            // an empty chunk marks the end of the data
            out.writeUnshared(new byte[0]);
        }
        finally
        {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private synchronized void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        this.compress = in.readBoolean();
        String path = (String)in.readObject();
        long length = in.readLong();
        long lastModified = in.readLong();
        file = new File(path);
        OutputStream out;
        boolean readData = true;
        // an existing file with the same length and timestamp is reused; the incoming data is discarded
        if(file.exists() && file.length()==length && file.lastModified()==lastModified)
        {
            // The chunks must still be read to move the stream past them, but they are discarded.
            out = new NullOutputStream();
            readData = false;
        }
        else
        {
            String suffix = MiscIO.getSuffix(file);
            // From here on, file refers to the temp file and not to the sent path.
            file = FileManager.createTempFile(-1l, null, file.getName(), suffix, true); 
            out = new FileOutputStream(file);
        }
        
        try
        {
            while(true)
            {
                byte[] chunk = (byte[])in.readObject();
                if(chunk.length==0) break;
                // When the file is reused, compressed chunks are not decompressed, because the
                // output is discarded anyway.
                if(compress && readData)
                {
                    ByteArrayOutputStream uncompressed = new ByteArrayOutputStream(CHUNK_SIZE);
                    ByteArrayInputStream bais = new ByteArrayInputStream(chunk);
                    GZIPInputStream gzis = new GZIPInputStream(bais);
                    MiscIO.readInputStream(uncompressed, gzis,null,-1);
                    gzis.close();
                    bais.close();
                    out.write(uncompressed.toByteArray());
                }
                else
                {
                    out.write(chunk);
                }
            }
        }
        finally
        {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // For a reused file the lengths already match. For a temp file, a short copy throws,
            // for example "read 5000, but expected 8192".
            if(file.length()!=length) throw new IOException("read " + file.length() + ", but expected " + length);
        }
    }
    
}
