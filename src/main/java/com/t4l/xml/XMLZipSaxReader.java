package com.t4l.xml;

import com.t4l.Cancellable;
import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileLockedException;
import com.t4l.io.FileManager;
import com.t4l.io.MeasuredInputStream;
import com.t4l.io.MiscIO;
import com.t4l.io.UnsupportedFileException;
import com.t4l.net.AuthenticatingURL;
import com.t4l.net.AuthenticatingURLConnection;
import com.t4l.swing.TaskDescription;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class XMLZipSaxReader
{
  private static File checkFile(File file)
  {
    if (file.isDirectory())
    {
      throw new UnsupportedFileException("The file \"" + file.getName()
          + "\" is actually a directory, and so it cannot "
          + "be loaded as a saved document.");
    }
    return file;
  }

  /**
   * Returns the document type of the specified document file. Only the main
   * XML entry is read; all other entries are ignored.
   * 
   * @param file
   *          the input file to open
   * @return the document type, or null if the file could not be read
   */
  public static String getFileType(File file)
  {
    try
    {
      // A "*" ignore list skips every resource entry, so only the main XML entry is read.
      XMLZipSaxReader reader = new XMLZipSaxReader(file, null, new String[]
      { "*" }, true, null);
      reader.read();
      StaxDocumentReader doc = reader.getDocumentReader();
      String type = doc.getDocumentType();
      doc.close();
      return type;
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public StaxDocumentReader getDocumentReader()
  {
    return documentReader;
  }

  public final Hashtable<String, URL> resourceMap = new Hashtable<String, URL>();

  private StaxDocumentReader documentReader;

  private final long estimatedSize;

  private InputStream inputStream;

  private final File file;

  private AuthenticatingURLConnection urlConnection;

  private final TaskDescription taskDescription;

  private final Cancellable cancellable;

  private final String[] ignorableEntries;

  private File resolveAgainst;

  /**
   * Reads the entry from the input stream. The main XML entry is handed to a
   * document reader; other entries are copied to temporary files and recorded
   * in the resource map.
   * 
   * @param entry
   *          the entry to read from. This is guaranteed to be non null.
   * @param in
   *          the input stream for the zip file
   * @throws IOException
   *           if an IOException occurs
   */
  private final void readEntry(ZipEntry entry, InputStream in)
      throws IOException
  {
    String name = entry.getName();
    // Only the first entry whose name contains either marker becomes the document; later matches
    // are treated as resources.
    if (!foundXMLFileYet
        && (name.indexOf("document.xml") != -1 || name.indexOf("main.xml") != -1))
    {
      try
      {
        File tempFile = FileManager.createTempFile(-1, null, "doc", "xml", true);
        MiscIO.readFileFromInputStream(tempFile, in, -1, "xml");
        documentReader = new StaxDocumentReader(tempFile, file);
        foundXMLFileYet = true;
      }
      catch (Exception e)
      {
        // Only the message is kept, so the original exception type and stack are not carried into
        // the IOException.
        throw new IOException(e.getMessage());
      }
    }
    else
    {
      // Entries from these system folders are dropped before the ignore list is checked.
      if (name.endsWith(".DS_Store") || name.startsWith("__MACOSX/"))
      {
        // These are MAC OS X specific "hidden" files; just ignore it entirely.
        return;
      }
      boolean shouldUnzip = true;
      if (ignorableEntries != null)
      {
        String nameWithoutSuffix = MiscIO.getFileNameWithoutSuffix(name);
        for (int i = 0; i < ignorableEntries.length; i++)
        {
          // A "*" in the first slot suppresses every resource entry. A non-null first slot is
          // required, because index 0 is read without a null check.
          if (ignorableEntries[i] != null
              && (nameWithoutSuffix.equals(ignorableEntries[i])
                  || ignorableEntries[0].equals("*") || name
                    .equals(ignorableEntries[i])))
          {
            shouldUnzip = false;
          }
        }
      }
      if (shouldUnzip)
      {
        String suffix = "";
        // Directories are stripped, so entries with the same base name in different folders share
        // one resourceMap key and the later one wins.
        if (name.indexOf("/") != -1)
        {
          name = name.substring(name.lastIndexOf("/") + 1);
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < name.length(); i++)
        {
          char c = name.charAt(i);
          // Only letters, digits, spaces and the last dot are kept, e.g. "my-file.v2.png" becomes
          // "myfilev2.png".
          if (c == ' ' || Character.isLetterOrDigit(c)
              || (c == '.' && i == name.lastIndexOf('.')))
          {
            sb.append(c);
          }
        }
        String rootName = sb.toString();
        // A suffix is split off only if the last dot falls within the final five characters and
        // the name is longer than 6, e.g. "sharedLibrary.xml" gives ".xml". With "ab.xml" (length
        // 6) no suffix is split off.
        if (rootName.length() > 6
            && rootName.lastIndexOf(".") > rootName.length() - 6)
        {
          // We have a valid "short" suffix,
          // e.g. "sharedLibrary.xml"
          suffix = rootName.substring(rootName.lastIndexOf("."));
          rootName = rootName.substring(0, rootName.length() - suffix.length());
        }
        File tempFile = FileManager.createTempFile(-1, null, rootName, suffix,
                                                   true);
        try
        {
          MiscIO.readFileFromInputStream(tempFile, in, -1, suffix);
          // The key is the entry name without folders, before the character filtering.
          resourceMap.put(name, tempFile.toURI().toURL());
        }
        catch (IOException e)
        {
          System.err.println(entry);
          throw e;
        }
      }
    }
  }

  boolean foundXMLFileYet = false;
  ZipFile zipFile;
  Stack zipEntries = new Stack();
  volatile boolean reading = false;
  volatile IOException workerError;

  /**
   * Reads the entries handed to it until reading has stopped and no entry is
   * pending.
   */
  class WorkerRunnable implements Runnable
  {
    volatile ZipEntry entry;

    public void setEntry(ZipEntry entry)
    {
      this.entry = entry;
    }

    /**
     * The loop keeps running while the reader is still handing out entries, and also while this
     * worker still holds one. It polls every 50 ms when idle.
     */
    public void run()
    {
      while (reading || entry != null)
      {
        if (entry != null)
        {
          try
          {
            // Several workers call readEntry at the same time, so resourceMap and the main-entry
            // state are shared between threads.
            readEntry(entry, zipFile.getInputStream(entry));
            if (taskDescription != null)
            {
              if (taskDescription.isFinished())
              {
                // This exception is not an IOException, so it ends this worker's thread rather
                // than being printed and skipped.
                throw new UserCancelledException();
              }
              taskDescription.setProgress(taskDescription.getProgress() + 1);
            }
          }
          catch (IOException e1)
          {
            workerError = e1;
            e1.printStackTrace();
          }
          finally
          {
            entry = null;
          }
        }
        else
        {
          try
          {
            Thread.sleep(50);
          }
          catch (InterruptedException e)
          {
            Thread.yield();
          }
        }
      }
    }
  }

  /**
   * Reads the entries of the opened document: the main XML entry into a
   * document reader and the remaining entries into temporary resource files.
   * 
   * @return a checksum value for the input stream, or -1 if the file was read
   *         directly as a zip file
   * @throws IOException
   *           if an IOException occurs
   */
  public long read() throws IOException
  {
    boolean hasRead = false;
    try
    {
      // The zip-file route is tried only on Mac for a writable file; any failure there falls back
      // to stream reading.
      if (OSTricks.usingMac && inputStream == null
          && checkFile(file).canWrite())
      {
        this.read_zipfile();
        hasRead = true;
      }
    }
    catch (Throwable e)
    {
      ErrorManager.println(e);
      hasRead = false;
    }
    if (!hasRead)
    {
      try
      {
        if (inputStream == null)
        {
          inputStream = new FileInputStream(checkFile(file));
        }
        return this.read_inputstream();
      }
      catch (IOException e)
      {
        // This locked-file message is matched as text. A null message is skipped.
        if (e.getMessage() != null && e.getMessage().indexOf(
            "another process has locked a portion of the file") != -1)
        {
          throw new FileLockedException(e, file);
        }
        throw e;
      }
      finally
      {
        // The stream is always closed, including one passed in by the caller.
        if (inputStream != null)
          try
          {
            inputStream.close();
          }
          catch (IOException e)
          {
            e.printStackTrace();
          }
      }
    }
    return -1;
  }

  /**
   * Progress here is counted in bytes read from the underlying stream, so the maximum is the
   * estimated size in bytes; a size of 0 leaves the meter determinate but with no range.
   */
  private long read_inputstream() throws IOException
  {
    MeasuredInputStream measured = new MeasuredInputStream(inputStream);
    if (taskDescription != null)
    {
      taskDescription.checkCancellation();
      taskDescription.setIndeterminate(estimatedSize < 0);
      if (estimatedSize > 0)
      {
        // The estimated size is cast to int, so a size above Integer.MAX_VALUE wraps and gives a
        // wrong maximum.
        taskDescription.setMaximum((int) estimatedSize);
        taskDescription.setProgress(0);
      }
    }
    // Entries are read one after another from a single stream, so readEntry must consume the entry
    // fully before closeEntry moves on.
    ZipInputStream in = new ZipInputStream(new XMLZipInputStream(measured));
    ZipEntry entry = in.getNextEntry();
    while (entry != null)
    {
      if (taskDescription != null)
      {
        taskDescription.checkCancellation();
        // Bytes read so far, not entries, so the meter tracks compressed input; e.g. 40000 of
        // 100000 bytes shows 40%.
        taskDescription.setProgress((int) measured.getBytesRead());
      }
      if (cancellable != null)
      {
        if (cancellable.isCancelled())
        {
          throw new UserCancelledException();
        }
      }
      readEntry(entry, in);
      in.closeEntry();
      entry = in.getNextEntry();
    }
    if (taskDescription != null)
    {
      taskDescription.setProgress(taskDescription.getMaximum());
    }
    measured.close();
    inputStream.close();
    if (urlConnection != null)
    {
      urlConnection.disconnect();
    }
    // The checksum covers every byte that passed through the measured stream, which is the whole
    // archive as read.
    return measured.getChecksum().getValue();
  }

  /**
   * Used only on Mac for writable files with no stream given. Entries are taken from the zip
   * directory and shared among four worker threads, each holding at most one entry at a time. Any
   * exception, cancellation included, is passed on to read(), which then falls back to stream
   * reading.
   */
  private void read_zipfile() throws IOException
  {
    try
    {
      foundXMLFileYet = false;
      workerError = null;
      // Must be true before the workers start, or their loops end at once with no entry.
      reading = true;
      WorkerRunnable w1 = new WorkerRunnable();
      WorkerRunnable w2 = new WorkerRunnable();
      WorkerRunnable w3 = new WorkerRunnable();
      WorkerRunnable w4 = new WorkerRunnable();
      Thread t1 = new Thread(w1, "Worker 1");
      Thread t2 = new Thread(w2, "Worker 2");
      Thread t3 = new Thread(w3, "Worker 3");
      Thread t4 = new Thread(w4, "Worker 4");
      WorkerRunnable[] workers = new WorkerRunnable[]
      { w1, w2, w3, w4 };
      Thread[] threads = new Thread[]
      { t1, t2, t3, t4 };
      // Opening writes a marker byte into the file itself; close() writes the other marker.
      zipFile = new OurZipFile(file);
      Enumeration e = zipFile.entries();
      while (e.hasMoreElements())
      {
        ZipEntry ze = (ZipEntry) e.nextElement();
        zipEntries.push(ze);
        if (cancellable != null)
        {
          if (cancellable.isCancelled())
          {
            throw new UserCancelledException();
          }
        }
      }
      if (taskDescription != null)
      {
        if (taskDescription.isFinished())
        {
          throw new UserCancelledException(
              "The user appears to have cancelled this operation before it began.");
        }
        taskDescription.setIndeterminate(estimatedSize < 0);
        if (estimatedSize > 0)
        {
          // Here progress counts entries, not bytes; each worker adds one per entry read.
          taskDescription.setMaximum(zipEntries.size());
          taskDescription.setProgress(0);
        }
      }
      for (int i = 0; i < threads.length; i++)
      {
        threads[i].start();
      }
      while (reading)
      {
        if (taskDescription != null)
        {
          if (taskDescription.isFinished())
          {
            // Clearing the flag lets idle workers leave their loops once their current entry is
            // done.
            reading = false;
            throw new UserCancelledException(
                "The user appears to have cancelled this operation before it began.");
          }
        }
        // Reading stops as soon as the stack is empty; entries still held by workers are finished
        // by them, because a worker loops while it has an entry.
        reading = !zipEntries.empty();
        if (reading)
        {
          // hand the next entry to the first idle worker
          for (int i = 0; i < workers.length; i++)
          {
            WorkerRunnable w = workers[i];
            if (w.entry == null)
            {
              // An entry is handed over only to a worker whose slot is null; the worker clears the
              // slot in its finally block when it is done.
              ZipEntry z = (ZipEntry) zipEntries.pop();
              w.setEntry(z);
              break;
            }
          }
          try
          {
            Thread.sleep(10);
          }
          catch (InterruptedException ex1)
          {
            Thread.yield();
          }
        }
      }
      // Waits for every worker to finish before the zip file is closed, since the workers read
      // through zipFile.
      boolean threadalive = true;
      int ctr = 0;
      while (threadalive)
      {
        boolean anyAlive = false;
        for (int i = 0; i < threads.length; i++)
        {
          if (threads[i].isAlive())
          {
            anyAlive = true;
          }
        }
        threadalive = anyAlive;
        try
        {
          Thread.sleep(10);
        }
        catch (InterruptedException ex1)
        {
          Thread.yield();
        }
      }
      if (workerError != null)
      {
        throw workerError;
      }
      zipFile.close();
      if (taskDescription != null)
      {
        taskDescription.setProgress(taskDescription.getMaximum());
      }
    }
    catch (Exception ex)
    {
      if (zipFile != null)
      {
        try
        {
          zipFile.close();
        }
        catch (IOException ex2)
        {
        }
      }
      if (ex instanceof RuntimeException)
      {
        throw (RuntimeException) ex;
      }
      throw (IOException) ex;
    }
  }

  /**
   * Constructor. Prepares to read the document file denoted by
   * <code>file</code>; the contents are read by {@link #read()}.
   * 
   * @param file
   *          the input file
   * @param taskDescription
   *          the task description, if any
   * @param ignorableEntries
   *          the names of entries that are not unzipped, if any
   * @param resolveFiles
   *          whether files are resolved against the input file
   * @param cancellable
   *          the objects that has the user cancel information, if any
   * @throws IOException
   *           if an IOException occurs
   */
  public XMLZipSaxReader(File file, TaskDescription taskDescription,
      String[] ignorableEntries, boolean resolveFiles, Cancellable cancellable)
      throws IOException
  {
    this.file = file;
    // The file length is used as the size estimate; for a missing file this is 0.
    this.estimatedSize = file.length();
    this.taskDescription = taskDescription;
    this.ignorableEntries = ignorableEntries;
    this.cancellable = cancellable;
    this.inputStream = null;
    if (resolveFiles)
    {
      this.resolveAgainst = file;
    }
  }

  /**
   * Constructor. Prepares to read the document from the given input stream;
   * the contents are read by {@link #read()}, which closes the stream.
   * 
   * @param inputStream
   *          the input stream for the file
   * @param estimatedSize
   *          the estimated size of the file; <0 if not known, 0 if empty, which
   *          implies the progress meter is indeterminate
   * @param taskDescription
   *          the task description, if any
   * @param cancellable
   *          the objects that has the user cancel information, if any
   * @throws IOException
   *           if an IOException occurs
   */
  public XMLZipSaxReader(InputStream inputStream, long estimatedSize,
      TaskDescription taskDescription, String[] ignorableEntries,
      Cancellable cancellable)
      throws IOException
  {
    this.estimatedSize = estimatedSize;
    this.inputStream = inputStream;
    this.taskDescription = taskDescription;
    this.ignorableEntries = ignorableEntries;
    this.cancellable = cancellable;
    this.file = null;
    resolveAgainst = null;
  }

  /**
   * Constructor. Prepares to read the document file denoted by
   * <code>file</code>; the contents are read by {@link #read()}.
   * 
   * @param file
   *          the input file
   * @param taskDescription
   *          the task description, if any
   * @param makeIndeterminate
   *          whether the ProgressMeter will be indeterminate or will show it's
   *          actual progress
   * @throws IOException
   *           if an IOException occurs
   */
  public XMLZipSaxReader(File file, TaskDescription taskDescription,
      boolean makeIndeterminate, String[] ignorableEntries,
      boolean resolveFiles, Cancellable cancellable)
      throws IOException
  {
    this(checkFile(file),
        taskDescription,
        ignorableEntries,
        resolveFiles,
        cancellable);
    if (taskDescription != null)
    {
      taskDescription.setIndeterminate(makeIndeterminate);
    }
  }

  /**
   * Constructor. Opens a connection to the given URL; the contents are read
   * by {@link #read()}.
   * 
   * @param url
   *          the input url
   * @param estimatedSize
   *          the estimated size of the file; <0 if not known, 0 if empty, which
   *          implies the progress meter is indeterminate
   * @param taskDescription
   *          the task description, if any
   * @param cancellable
   *          the objects that has the user cancel information, if any
   * @throws Exception
   *           if the connection cannot be opened
   */
  public XMLZipSaxReader(URL url, long estimatedSize,
      TaskDescription taskDescription, String[] ignorableEntries,
      Cancellable cancellable) throws Exception
  {
    this(new AuthenticatingURL(url), estimatedSize, taskDescription,
        ignorableEntries, cancellable);
  }

  /**
   * Constructor. Opens a connection to the given AuthenticatingURL; the
   * contents are read by {@link #read()}.
   * 
   * @param url
   *          the input url
   * @param estimatedSize
   *          the estimated size of the file; <0 if not known, 0 if empty, which
   *          implies the progress meter is indeterminate
   * @param taskDescription
   *          the task description, if any
   * @param cancellable
   *          the objects that has the user cancel information, if any
   * @throws Exception
   *           if the connection cannot be opened
   */
  public XMLZipSaxReader(AuthenticatingURL url, long estimatedSize,
      TaskDescription taskDescription, String[] ignorableEntries,
      Cancellable cancellable)
      throws Exception
  {
    this(
        (InputStream) null,
        estimatedSize,
        taskDescription,
        ignorableEntries,
        cancellable);
    // Opens the connection after delegation, because the delegated constructor sets inputStream to
    // null.
    urlConnection = url.openConnection();
    inputStream = urlConnection.getInputStream();
  }

  /**
   * A zip file that, when writable, writes a marker byte at the start of the
   * file when opened and another when closed.
   */
  class OurZipFile extends ZipFile
  {
    RandomAccessFile r;

    public OurZipFile(File file) throws ZipException, IOException
    {
      super(file);
      if (file.canWrite())
      {
        try
        {
          // A separate read-write handle on the same file, used only for the marker bytes at
          // offset 0.
          this.r = new RandomAccessFile(file, "rw");
          r.write('P');
        }
        catch (Exception e)
        {
          r = null;
          throw new IOException(e.toString());
        }
      }
    }

    public void close() throws IOException
    {
      // The zip file is closed before the marker is written, so reads are finished first.
      super.close();
      if (r != null)
      {
        r.seek(0);
        r.write('O');
        r.close();
      }
    }
  }
}
