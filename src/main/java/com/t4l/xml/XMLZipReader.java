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

public class XMLZipReader {
  private static File checkFile(File file) {
    if (file.isDirectory()) {
      throw new UnsupportedFileException(
          "The file \""
              + file.getName()
              + "\" is actually a directory, and so it cannot be loaded as a saved document.");
    }
    return file;
  }

  /**
   * @param file
   * @return String Returns the type declared in the document of the zip file, or null if it
   *     cannot be read
   */
  public static String getFileType(File file) {
    try {
      // A "*" ignore list means only the main XML is parsed and no resources are copied to temp
      // files. resolveFiles is true, so the main tag's files are resolved against this file.
      XMLZipReader reader = new XMLZipReader(file, null, new String[] {"*"}, true, null);
      reader.read();
      XMLTag tag = reader.mainTag;
      tag = tag.getTag("document");
      tag = tag.getTag("type");
      // Any missing tag throws NullPointerException or another runtime exception, which is caught
      // below, so the result is null.
      return tag.getValue();
    } catch (RuntimeException e) {
    } catch (IOException e) {
    }
    return null;
  }

  /**
   * Contains a list of resources that are stored in the zip file.
   *
   * <p>The keys are the resource file names (without their path in the zip file), and the values
   * are URLs to the resources.
   *
   * <p>Each resource is first copied to a temp file.
   */
  public final Hashtable resourceMap = new Hashtable();

  private XMLTag mainTag;
  private final long estimatedSize;
  private InputStream inputStream;
  private final File file;
  private AuthenticatingURLConnection urlConnection;
  private final TaskDescription taskDescription;
  private final Cancellable cancellable;
  private final String[] ignorableEntries;
  private File resolveAgainst; // used to resolve any bundled media in the zip archive

  public XMLTag getMainTag() {
    return mainTag;
  }

  /**
   * Reads one zip entry: the first document.xml or main.xml becomes the main tag, other entries
   * are copied to temp files unless they are ignorable.
   *
   * @param entry the entry to read
   * @param in the stream holding the entry's data
   * @throws IOException if the entry cannot be read
   */
  private final void readEntry(ZipEntry entry, InputStream in) throws IOException {
    String name = entry.getName();

    // The match is a substring test, so "x/mydocument.xml" or "old_main.xml" also counts. Only the
    // first match becomes the main tag. Later matches fall through to the resource branch.
    if ((!foundXMLFileYet
        && ((name.indexOf("document.xml") != -1) || (name.indexOf("main.xml") != -1)))) {
      XMLParser parser = new XMLParser(in);
      mainTag = parser.getTags();
      cleanTag(mainTag, ignorableEntries);
      foundXMLFileYet = true;
    } else if (name.endsWith(".DS_Store") || name.startsWith("__MACOSX/")) {
      return;
    } else {
      boolean shouldUnzip = true;

      if (ignorableEntries != null) {
        String nameWithoutSuffix = MiscIO.getFileNameWithoutSuffix(name);
        for (int i = 0; i < ignorableEntries.length; i++) {
          if (ignorableEntries[i] != null) {
            // If the first ignorable entry is "*", every entry other than the main XML is skipped.
            // That is how getFileType parses only the document. A null first element with other
            // non-null elements throws NullPointerException here.
            if (nameWithoutSuffix.equals(ignorableEntries[i])
                || ignorableEntries[0].equals("*")
                || name.equals(ignorableEntries[i])) {
              shouldUnzip = false;
            }
          }
        }
      }

      if (shouldUnzip) {
        String suffix = "";

        if (name.indexOf("/") != -1) {
          // strip off path
          name = name.substring(name.lastIndexOf("/") + 1);
        }

        // keep only letters, digits, spaces
        // and the last '.' of the name
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < name.length(); i++) {
          char c = name.charAt(i);
          if (c == ' '
              || Character.isLetterOrDigit(c)
              || (c == '.' && i == name.lastIndexOf('.'))) {
            sb.append(c);
          }
        }

        String rootName = sb.toString();
        // The suffix is split off only when the name is longer than 6 and its last '.' lies within
        // the final 5 characters. For example, "photo 1.jpeg" (length 12, '.' at 7) gives root
        // "photo 1" and suffix ".jpeg". "a.b" keeps no suffix.
        if (rootName.length() > 6 && rootName.lastIndexOf(".") > rootName.length() - 6) {
          suffix = rootName.substring(rootName.lastIndexOf("."));
          rootName = rootName.substring(0, rootName.length() - suffix.length());
        }

        // make a temp file for the resource
        File tempFile =
            FileManager.createTempFile(
                -1,
                null,
                rootName,
                suffix,
                true
                );

        try {
          MiscIO.readFileFromInputStream(tempFile, in, -1, suffix);
          // The key is the name with its path stripped but not sanitized. Entries in different
          // folders with the same file name overwrite each other in the map.
          resourceMap.put(name, tempFile.toURI().toURL());
        } catch (IOException e) {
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
   * Each worker handles at most one entry at a time. The dispatcher hands it a new entry only
   * after run() clears the field. A worker keeps polling until reading is false and its last entry
   * is done.
   */
  class WorkerRunnable implements Runnable {
    volatile ZipEntry entry;

    public void setEntry(ZipEntry entry) {
      this.entry = entry;
    }

    public void run() {
      while (reading || entry != null) {
        if (entry != null) {
          try {
            readEntry(entry, zipFile.getInputStream(entry));
            if (taskDescription != null) {
              if (taskDescription.isFinished()) {
                // This exception escapes run() and ends only this worker thread. The finally block
                // still clears the entry, so the dispatcher sees the worker as idle.
                throw new UserCancelledException();
              }
              taskDescription.setProgress(taskDescription.getProgress() + 1);
            }
          } catch (IOException e1) {
            // Entry read failures on a worker are printed and fail read_zipfile(), so read() then
            // reads the archive as a stream.
            workerError = e1;
            e1.printStackTrace();
          } finally {
            entry = null;
          }
        } else {
          try {
            Thread.sleep(50);
          } catch (InterruptedException e1) {
            Thread.yield();
          }
        }
      }
    }
  }

  /**
   * Starts the reading (and decompression) operation. Returns the checksum, or -1 if not
   * calculated.
   *
   * @throws IOException if the archive cannot be read
   */
  public long read() throws IOException {
    boolean hasRead = false;
    try {
      // The random-access path is used only on a Mac, only for a file source, and only when the
      // file is writable, because OurZipFile opens the file for writing. Any Throwable it raises,
      // including a cancellation, is logged and the whole archive is then re-read as a stream.
      if (OSTricks.usingMac && inputStream == null && checkFile(file).canWrite()) {
        read_zipfile();
        hasRead = true;
      }
    } catch (Throwable e) {
      ErrorManager.println(e);
      hasRead = false;
    }
    if (!hasRead) {
      try {
        if (inputStream == null) {
          inputStream = new FileInputStream(checkFile(file));
        }
        return read_inputstream();
      } catch (IOException e) {
        // A read failure whose message reports a locked file region is turned into
        // FileLockedException, so callers can tell it apart from a corrupt archive.
        if (e.getMessage() != null
            && e.getMessage().indexOf("another process has locked a portion of the file") != -1) {
          throw new FileLockedException(e, file);
        } else {
          throw e;
        }
      } finally {
        // The stream is closed here even when it was supplied by the caller or opened from a URL.
        if (inputStream != null) {
          try {
            inputStream.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }

    return -1;

  } // read

  /**
   * Reads the archive sequentially from the input stream.
   *
   * @throws IOException if the archive cannot be read
   */
  private long read_inputstream() throws IOException {
    try {
      MeasuredInputStream in = new MeasuredInputStream(this.inputStream);

      if (taskDescription != null) {
        taskDescription.checkCancellation();
        taskDescription.setIndeterminate(estimatedSize < 0);
        if (estimatedSize > 0) {
          // Progress is measured in bytes read from the raw stream. The cast assumes the size fits
          // in an int.
          taskDescription.setMaximum((int) estimatedSize);
          taskDescription.setProgress(0);
        }
      }

      ZipInputStream zin = new ZipInputStream(new XMLZipInputStream(in));
      ZipEntry entry = zin.getNextEntry();

      while (entry != null) {
        if (taskDescription != null) {
          taskDescription.checkCancellation();
          taskDescription.setProgress((int) in.getBytesRead());
        }
        if (this.cancellable != null && cancellable.isCancelled()) {
          throw new UserCancelledException();
        }

        // readEntry consumes the entry's data from zin. closeEntry then skips whatever it left
        // unread, so getNextEntry starts at the next header.
        readEntry(entry, zin);
        zin.closeEntry();
        entry = zin.getNextEntry();
      }

      if (taskDescription != null) {
        taskDescription.setProgress(taskDescription.getMaximum());
      }

      in.close();
      inputStream.close();
      if (urlConnection != null) {
        urlConnection.disconnect();
      }

      // The checksum comes from MeasuredInputStream over the compressed bytes. The file path
      // returns -1 instead.
      return in.getChecksum().getValue();
    } finally {
      // resolveFiles runs even after a failure or cancellation, against whatever main tag was
      // parsed. It returns at once when no main tag was found.
      if (resolveAgainst != null) {
        resolveFiles(resolveAgainst);
      }
    }
  } // inputstream

  private void read_zipfile() throws IOException {
    try {
      foundXMLFileYet = false;
      workerError = null;

      reading = true;

      WorkerRunnable w1 = new WorkerRunnable();
      WorkerRunnable w2 = new WorkerRunnable();
      WorkerRunnable w3 = new WorkerRunnable();
      WorkerRunnable w4 = new WorkerRunnable();
      Thread t1 = new Thread(w1, "Worker 1");
      Thread t2 = new Thread(w2, "Worker 2");
      Thread t3 = new Thread(w3, "Worker 3");
      Thread t4 = new Thread(w4, "Worker 4");

      WorkerRunnable[] workers = new WorkerRunnable[] {w1, w2, w3, w4};
      Thread[] threads = new Thread[] {t1, t2, t3, t4};

      zipFile = new OurZipFile(file);
      Enumeration e = zipFile.entries();
      while (e.hasMoreElements()) {
        ZipEntry ze = (ZipEntry) e.nextElement();
        zipEntries.push(ze);
        if (this.cancellable != null && cancellable.isCancelled()) {
          throw new UserCancelledException();
        }
      }

      if (taskDescription != null) {
        if (taskDescription.isFinished()) {
          throw new UserCancelledException(
              "The user appears to have cancelled this operation before it began.");
        }
        taskDescription.setIndeterminate(estimatedSize < 0);
        if (estimatedSize > 0) {
          // In this path progress counts entries. The stream path counts bytes. When estimatedSize
          // is 0, the task is neither indeterminate nor given a maximum.
          taskDescription.setMaximum(zipEntries.size());
          taskDescription.setProgress(0);
        }
      }

      // worker threads
      for (int i = 0; i < threads.length; i++) {
        threads[i].start();
      }

      // The dispatcher gives at most one entry per pass, to the first idle worker, then sleeps 10
      // ms. When the stack empties, reading turns false and the workers drain their last entries.
      while (reading) {
        if (taskDescription != null) {
          if (taskDescription.isFinished()) {
            reading = false;
            throw new UserCancelledException(
                "The user appears to have cancelled this operation before it began.");
          }
        }
        reading = !zipEntries.empty();
        if (reading) {
          for (int i = 0; i < workers.length; i++) {
            WorkerRunnable w = workers[i];
            if (w.entry == null) {
              w.setEntry((ZipEntry) zipEntries.pop());
              break;
            }
          }
          try {
            Thread.sleep(10);
          } catch (InterruptedException e1) {
            Thread.yield();
          }
        }
      }

      boolean threadalive = true;
      int ctr = 0;
      // Wait for all four workers to finish before closing the zip file. The workers still read
      // entry streams from it.
      while (threadalive) {
        boolean anyAlive = false;
        for (int i = 0; i < threads.length; i++) {
          if (threads[i].isAlive()) {
            anyAlive = true;
          }
        }
        threadalive = anyAlive;
        try {
          Thread.sleep(10);
        } catch (InterruptedException e1) {
          Thread.yield();
        }
      }
      if (workerError != null) {
        throw workerError;
      }
      zipFile.close();
      if (taskDescription != null) {
        taskDescription.setProgress(taskDescription.getMaximum());
      }

    } catch (IOException | RuntimeException ex) {
      if (zipFile != null) {
        try {
          zipFile.close();
        } catch (IOException ex2) {
        }
      }
      throw ex;
    } finally {
      if (resolveAgainst != null) {
        resolveFiles(resolveAgainst);
      }
    }
  } // zipfile

  /**
   * Constructor.
   *
   * @param file the zip file to read
   * @param taskDescription Used to track the progress of the reading
   * @param ignorableEntries If set, and an entry matches one of these names, the entry is ignored
   * @param resolveFiles If true, ensures that all media files can be found.
   * @param cancellable Used to determine whether to stop reading.
   */
  public XMLZipReader(
      File file,
      TaskDescription taskDescription,
      String[] ignorableEntries,
      boolean resolveFiles,
      Cancellable cancellable)
      throws IOException {

    this.file = file;
    // For a file, the estimate is its exact length on disk. A missing file gives 0.
    this.estimatedSize = file.length();
    this.taskDescription = taskDescription;
    this.ignorableEntries = ignorableEntries;
    this.cancellable = cancellable;
    this.inputStream = null;

    if (resolveFiles) {
      resolveAgainst = file;
    }
  } // XMLZipReader

  /**
   * Constructor.
   *
   * @param in the stream holding the zip data
   * @param estimatedSize An estimate of the size of this inputstream. Used for the task description
   * @param taskDescription Used to track the progress of the reading
   * @param ignorableEntries If set, and an entry matches one of these names, the entry is ignored
   * @param cancellable Used to determine whether to stop reading.
   */
  public XMLZipReader(
      InputStream in,
      long estimatedSize,
      TaskDescription taskDescription,
      String[] ignorableEntries,
      Cancellable cancellable)
      throws IOException {
    this.estimatedSize = estimatedSize;
    this.inputStream = in;
    this.taskDescription = taskDescription;
    this.ignorableEntries = ignorableEntries;
    this.cancellable = cancellable;
    this.file = null;
    this.resolveAgainst = null;
  } // XMLZipReader

  public XMLZipReader(
      File file,
      TaskDescription taskDescription,
      boolean makeIndeterminate,
      String[] ignorableEntries,
      boolean resolveFiles,
      Cancellable cancellable)
      throws IOException {
    // The directory check runs before delegating, so a directory is rejected at construction, not
    // at read().
    this(checkFile(file), taskDescription, ignorableEntries, resolveFiles, cancellable);

    if (taskDescription != null) {
      taskDescription.setIndeterminate(makeIndeterminate);
    }
  } // XMLZipReader

  /**
   * Resolves the files referenced by the main tag against the opened file, and warns about any
   * that could not be resolved.
   *
   * @param openedFile the file the archive was opened from
   */
  protected void resolveFiles(File openedFile) {
    // without a main tag there is nothing to resolve
    if (mainTag == null) return;

    // returns the names of the files that could not be resolved
    String[] s = mainTag.resolveFiles(openedFile);

    if (s.length > 0) {
      System.err.println("Warning: the following files could not be resolved:");
      for (int i = 0; i < s.length; i++) {
        System.err.println("\t\"" + s[i] + "\"");
      }
    }
  }

  /**
   * Constructor. Reads from a URL.
   *
   * @param url the location to read from
   * @param estimatedSize An estimate of the size of this inputstream. Used for the task description
   * @param taskDescription Used to track the progress of the reading
   * @param ignorableEntries If set, and an entry matches one of these names, the entry is ignored
   * @param cancellable If the user cancels or disconnects, then this can be used to stop reading
   */
  public XMLZipReader(
      URL url,
      long estimatedSize,
      TaskDescription taskDescription,
      String[] ignorableEntries,
      Cancellable cancellable)
      throws Exception {
    this(
        new AuthenticatingURL(url),
        estimatedSize,
        taskDescription,
        ignorableEntries,
        cancellable);
  } // XMLZipReader

  public XMLZipReader(
      AuthenticatingURL url,
      long estimatedSize,
      TaskDescription taskDescription,
      String[] ignorableEntries,
      Cancellable cancellable)
      throws Exception {
    // the input stream is set below
    this(
        (InputStream) null, estimatedSize, taskDescription, ignorableEntries, cancellable);
    // The connection is opened, and its stream obtained, during construction. read_inputstream
    // disconnects it after the last entry.
    this.urlConnection = url.openConnection();
    this.inputStream = urlConnection.getInputStream();
  } // XMLZipReader

  /**
   * Removes the resource tags whose value is in the list that should be ignored, together with a
   * key tag just before them.
   *
   * @param tag
   * @param ignorableResources
   */
  public static void cleanTag(XMLTag tag, String[] ignorableResources) {
    // A null ignore list leaves the tag untouched.
    if (ignorableResources == null) return;
    for (int i = 0; i < tag.getTagCount(); i++) {
      XMLTag child = tag.getTag(i);
      if (child.getName().equals("resource")) {
        boolean hit = false;
        for (int j = 0; j < ignorableResources.length; j++) {
          if (ignorableResources[j] != null) {
            // Matching is against the resource tag's value, exactly and case-sensitively. A "*"
            // pattern matches only a literal "*" value.
            if (child.getValue().equals(ignorableResources[j])) {
              hit = true;
            }
          }
        }
        if (hit) {
          // The removed resource's preceding sibling is removed too when it is a "key" tag, so the
          // key/resource pair goes together.
          tag.removeTag(i);
          if (i > 0) {
            child = tag.getTag(i - 1);
            if (child.getName().equals("key")) {
              tag.removeTag(i - 1);
              i--;
            }
          }
          i--;
        }
      } else { // recurse
        cleanTag(child, ignorableResources);
      }
    }
  }

  /**
   * Opening a writable archive also opens it in "rw" mode and writes 'P' over its first byte. A
   * zip file normally begins with the "PK" signature, so this leaves a normal archive unchanged
   * but fails early if the file cannot be written. close() then writes 'O' at offset 0.
   */
  class OurZipFile extends ZipFile {
    RandomAccessFile raf;

    public OurZipFile(File file) throws ZipException, IOException {
      super(file);
      if (file.canWrite()) {
        try {
          raf = new RandomAccessFile(file, "rw");
          raf.write('P');
        } catch (Exception e) {
          raf = null;
          throw new IOException(e.toString());
        }
      }
    }

    @Override
    public void close() throws IOException {
      super.close();
      if (raf != null) {
        raf.seek(0);
        raf.write('O');
        raf.close();
      }
    }
  }
} // XMLZipReader
