package com.t4l.xml;

import com.t4l.doc.MetaInfo;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileLockException;
import com.t4l.io.MiscIO;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.xml.meta.MetaResourceWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.Deflater;
import java.util.zip.ZipOutputStream;

public class XMLZipSaxWriter
{
  /**
   * The disk-based file to which output is written.
   */
  public final File file;

  /**
   * A reference to the object being saved.
   */
  public final XMLSaxSerializable obj;

  /**
   * Whether resources should be compared or just added without checking for
   * equality.
   */
  boolean compareResources = true;

  /**
   * The name of the zip entry that stores the document XML.
   */
  final String originalXMLEntryName = "document.xml";
  
  /*
   * The lock on the output file being written.
   */
  FileLock fileLock = null;
  

  /**
   * The description of this task, if any, so this can be displayed to the user
   * at appropriate times.
   */
  TaskDescription taskDescription;

  /**
   * Constructor
   * 
   * @param destination
   *          the file to write to
   * @param object
   *          the object to write
   * @throws IOException
   *           an IOException
   */
  public XMLZipSaxWriter(File destination, XMLSaxSerializable object) throws IOException
  {
    this(destination, object, true);
  }

  /**
   * Constructor
   * 
   * @param destination
   *          the file to write to
   * @param object
   *          the object to write
   * @param compareResources
   *          whether resources should be compared or just added without
   *          checking for equality
   * @throws IOException
   *           an IOException
   */
  public XMLZipSaxWriter(File destination, XMLSaxSerializable object,
      boolean compareResources)
      throws IOException
  {
    this(destination,
        object,
        compareResources,
        (FileLock) null);
  }

  /**
   * Constructor
   * 
   * @param destination
   *          the file to write to
   * @param object
   *          the object to write
   * @param compareResources
   *          whether resources should be compared or just added without
   *          checking for equality
   * @param lock
   *          the lock on the file that ensures no other instance is trying to
   *          write to the file
   * @throws IOException
   *           an IOException
   */
  public XMLZipSaxWriter(File destination, XMLSaxSerializable object, boolean compareResources, FileLock lock)
      throws IOException
  {
    if (destination == null)
    {
      throw new NullPointerException(Strings.Get("XMLZipWriter.OutputDestinationNullError"));
    }
    this.file = destination;
    this.obj = object;
    this.compareResources = compareResources;
    this.fileLock = lock;
  }

  /**
   * Writes the object to the disk-based file specified.
   * 
   * @throws IOException
   *           an IOException
   */
  public void run() throws IOException
  {
    if (file.isDirectory())
    { throw new IOException(Strings.Get("XMLZipWriter.NameSameAsDirectoryError")
        + file.getName()
        + "\".");
    }
    FileOutputStream fileOut;
    // The document is written to a temporary file first, so a failed write leaves the destination
    // untouched.
    File temp = File.createTempFile("xml", null);
    temp.createNewFile();
    try
    {
      fileOut = new FileOutputStream(temp);
    }
    catch (IOException e)
    {
      System.err.println("exists: " + file.exists() + " size: " + file.length());
      throw e;
    }
    ReentrantLock documentLock = null;
    int holdsBefore = 0;
    try
    {
      ZipOutputStream out = new ZipOutputStream(new XMLZipOutputStream(fileOut));
      out.setMethod(ZipOutputStream.DEFLATED);
      out.setLevel(Deflater.BEST_COMPRESSION);
      ZipResourceManager zipResourceManager = new ZipResourceManager(taskDescription,
          compareResources);
      Object heart = obj;
      if (obj instanceof XMLSaxDocumentWrapper)
      {
        heart = ((XMLSaxDocumentWrapper) obj).obj;
      }
      if (heart instanceof DocumentNode)
      {
        DocumentNode node = (DocumentNode) heart;
        // obtain the lock on the document to prevent conflicting modifications
        documentLock = (ReentrantLock) node.getDocument().getDocumentLock();
        // The lock is passed on to the resource writer, which is expected to release it; this
        // method unlocks it only if the save fails while it is still held.
        holdsBefore = documentLock.getHoldCount();
        documentLock.lock();
        MetaInfo metaInfo = new MetaInfo(node, file.getAbsolutePath());
        // The meta entry is added before the main document entry.
        zipResourceManager.addUniqueResource("meta.xml",
            new MetaResourceWriter(metaInfo, zipResourceManager),
            ZipOutputStream.DEFLATED);
        
      }
      zipResourceManager.addUniqueResource(originalXMLEntryName,
          new XMLSaxResourceWriter(obj, zipResourceManager, documentLock),
          ZipOutputStream.DEFLATED);
      zipResourceManager.flush(out);
      out.close();
    }
    catch (IOException | RuntimeException e)
    {
      if (documentLock != null && documentLock.getHoldCount() > holdsBefore)
      {
        documentLock.unlock();
      }
      try
      {
        fileOut.close();
      }
      catch (IOException e2)
      {
      }
      throw (e);
    }
    if (taskDescription != null)
    {
      taskDescription.checkCancellation();
    }
    String errmsg = null;
    // A second copy is made beside the destination so the final rename stays within one directory.
    File tempFile = File.createTempFile("~~~", ".tmp", file.getParentFile());
    if (tempFile == null)
    {
      errmsg = Strings.Get("XMLZipWriter.CreateError");
    }
    boolean copied = false;
    try
    {
      MiscIO.copyFile(temp, tempFile, taskDescription, Strings.Get("XMLZipWriter.FinishingMessage"));
      copied = true;
    }
    catch (Exception e)
    {
      errmsg = e.getLocalizedMessage();
    }
    // Read before temp is deleted, because length() of a deleted file is 0.
    long tempsize = temp.length();
    
    temp.delete();
    // Equal lengths are the only check that the copy is complete.
    if (copied && tempsize == tempFile.length())
    {
      // The copied tempFile has the same length as the written document, so the
      // old file can safely be replaced
      if (fileLock != null)
      {
        try
		{
			// The caller's lock is released before the delete, since a locked file may not be
			// deletable.
			fileLock.release();
			fileLock.channel().close();
		}
		catch (IOException e1)
		{
			ErrorManager.println(e1);
		} finally
		{
			fileLock = null;
		}
      }
      // finally, delete the file and rename the temp back to its original name
      boolean b = true;
      if (file.exists())
      {
        b = file.delete();
      }
      if (!b)
      {
        System.err.println("Cannot delete file: "
            + file);
        tempFile.delete();
        errmsg = Strings.Get("XMLZipWriter.CouldNotDelete",
            file.getName());
        throw new FileLockException(file,errmsg);
      }
      // A failed rename is reported and the written copy is kept.
      if (!tempFile.renameTo(file))
      {
        throw new IOException("Could not rename " + tempFile.getAbsolutePath() + " to "
            + file.getAbsolutePath());
      }
    }
    else
    {
      System.err.println("copied: " + copied);
      System.err.println("tempsize before delete: " + tempsize);
      if (tempFile != null)
      {
        System.err.println("tempFile: "
            + tempFile.getAbsolutePath());
        System.err.println("tempFile.length(): " + tempFile.length()
            + " tempFile.exists(): "
            + tempFile.exists());
        System.err.println("tempFile.canRead(): "
            + tempFile.canRead()
            + " tempFile.canWrite(): "
            + tempFile.canWrite());
      }
      if (file != null)
      {
        System.err.println("file: " + file.getAbsolutePath());
        System.err.println("file.length(): "
            + file.length()
            + " file.exists(): "
            + file.exists());
        System.err.println("file.canRead(): "
            + file.canRead()
            + " file.canWrite(): "
            + file.canWrite());
      }
      if (temp != null)
      {
        System.err.println("temp: " + temp.getAbsolutePath());
        System.err.println("temp.length(): "
            + temp.length()
            + " temp.exists(): "
            + temp.exists());
        System.err.println("temp.canRead(): "
            + temp.canRead()
            + " temp.canWrite(): "
            + temp.canWrite());
      }
      tempFile.delete();
      if (errmsg == null)
      {
        errmsg = Strings.Get("XMLZipWriter.CopyTempFileError", file.getName());
      }
      // A cancelled task fails silently with the destination unchanged; otherwise the copy failure
      // is thrown.
      if (taskDescription == null || !taskDescription.isCancelled())
      {
        throw new RuntimeException(errmsg);
      }
    }
  }

  /**
   * Sets the task description for this write operation.
   * 
   * @param taskDescription
   *          the task description for this write operation
   */
  public void setTaskDescription(TaskDescription taskDescription)
  {
    this.taskDescription = taskDescription;
  }
}
