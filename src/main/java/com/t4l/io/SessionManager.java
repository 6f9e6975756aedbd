/*
 * Sets up a per-application session log file, routes standard output and error into it, keeps the
 * log trimmed to recent sessions, and can post a zipped copy of it to a remote bug-report
 * endpoint. The public initialize must run first. It picks a writable log location through a chain
 * of fallbacks, opens the logger and swaps System.out and System.err for LogFilter streams. It
 * then prints session details and sets the http.agent property. Static fields hold the shared
 * state (log file, logger, session name, version and registration code), so filterLog and
 * uploadSessionLog depend on that earlier call. Uploading is gated by a one-time background probe
 * whose cached result canUploadSessionLog reports.
 */
package com.t4l.io;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.debug.BuildInfo;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.job.SleepJob;
import com.t4l.net.AuthenticatingURL;
import com.t4l.net.AuthenticatingURLConnection;
import com.t4l.net.HttpClientFactory;
import com.t4l.registrar.TrialPeriodRegistrar;
import com.t4l.swing.MessageDialog;
import com.t4l.window.WindowManager;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;

public final class SessionManager
{
    /**
     * Age cutoff for filterLog: 1000*60*60*24*7 = 604,800,000 ms, so sessions whose header
     * timestamp is older than now minus this are dropped.
     */
    public static long THRESHOLD_TIME = 1000L * 60L * 60L * 24L * 7L;    //7 Days
    private static File file;
    protected static FileLogger logger;
    /**
     * Defaults that the public initialize overwrites with the caller's name and version; the
     * registration code stays null unless the registrar returns one.
     */
    private static String SESSION_NAME       = "Untitled";
    private static float  SESSION_VERSION    = -1.0f;
    private static String SESSION_REGCODE    = null;
    /**
     * Fallback kept by the static block when the runtime version string cannot be parsed, which
     * leaves usingJava14OrHigher false.
     */
    private static float  javaVersion        = 1.3f;


    public static File getFile()
    {
        return file;
    }

    /**
     * Tries candidate locations in order and returns the first file that passes suitableFile. The
     * order is the log.dir default property, then Library/Logs under the home path on Mac or Logs
     * under it elsewhere, then the current directory, the roaming preferences folder, and finally
     * a temp file. If every candidate fails it shows an error dialog and exits with status 1. The
     * name always gets a .txt suffix, so "App 2 Session Log" becomes "App 2 Session Log.txt".
     */
    protected static File getLogLocation(String filename)
    {
    if( !filename.endsWith(".txt"))
      filename += ".txt";

        try {
            if(SystemConfiguration.getDefaultProperty("log.dir") != null)
            {
              String k = SystemConfiguration.getDefaultProperty("log.dir");

              if(!k.endsWith(File.separator))
                k += File.separator;

              k += filename;

              System.out.println("Session log path set to \""+ k +"\"");

              File f = new File(k);

              if(!f.exists())
              {
                    File parent = f.getParentFile();

                    // Missing parent folders are created; a failure becomes an IOException, which
                    // the catch below shows as an error dialog before falling through to the
                    // default locations.
                    if(!parent.exists())
                      if(!parent.mkdirs())
                        throw new IOException("The INI file indicated "
                           +"that the \""+filename+"\" should be written at \""+ k + "\", "
                           +"but that path cannot be created.");
                }

                if(suitableFile(f))
                  return f;
                throw new IOException("The INI file indicated "
                  +"that the \""+filename+"\" should be written at \""+ k + "\", "
                  +"but that file cannot be created/modified.");
            }
        }
        catch (IOException e) { ErrorManager.showErrorDialog(e.getMessage()); }

        String k;
        try {

                    // An exception anywhere in this block is only logged, and the search moves on
                    // to the current directory.
                    if(OSTricks.usingMac)
                    {
                        k = SystemConfiguration.getUserHomePath();

                        if(!k.endsWith(File.separator))
                          k += File.separator;

                        k += "Library" + File.separator + "Logs";
                    }
                    else
                      k = SystemConfiguration.getUserHomePath()+ File.separator +"Logs";


                    File logsFolder = new File(k);

                    if(!logsFolder.exists())
                      if(!logsFolder.mkdirs())
                        throw new IOException("The path \""+ k +"\" could not be created.");

                    if(!k.endsWith(File.separator))
                    k += File.separator;

                    k += filename;

                    File f = new File(k);

                    if(suitableFile(f))
                      return f;

                    System.err.println("Could not write session log at \""+ k +"\"");
        }
        catch(Exception e) { ErrorManager.println(e); }

        k = MiscIO.getCurrentDirectory() +filename;
        File f = new File(k);

        if(suitableFile(f))
          return f;

        System.err.println("Could not write session log at \""+ k +"\"");

        f = new File(SystemConfiguration.roamingPreferencesFolder,filename);

        if(suitableFile(f))
          return f;

        System.err.println("Could not write session log at \""+ SystemConfiguration.roamingPreferencesFolder +"\"");

        try {
            //Last ditch effort, create a temporary file.
            f = File.createTempFile("session log", ".txt");
            // The temp file is removed when the JVM exits, so a log written here does not outlast
            // the session.
            f.deleteOnExit();

            if(suitableFile(f))
              return f;
        }
        catch(IOException e) { e.printStackTrace(); }

        MessageDialog.showErrorDialog((Frame) null,
                 "An error occurred while creating a temporary file.  This program needs to be able to read and write temporary files.");
        // System.exit does not return normally, so callers do not receive the null below in
        // practice.
        System.exit(1);
        return null;
    }

    /**
     * Derives the log file name from the name and the integer part of the version, then opens the
     * log and looks up a registration code. It then prints application, Java, OS and hardware
     * details, which reach the log because System.out has already been replaced. Returns false if
     * getLogLocation yields null, true otherwise; per-step timings are printed only when
     * debugging.
     */
    public static boolean initialize(String applicationName, float applicationVersion, boolean emptyLogFile)
    {
            SESSION_NAME = applicationName;
            SESSION_VERSION = applicationVersion;

        long start = System.currentTimeMillis();
        // The cast truncates, so an app named App at version 2.9 logs to "App 2 Session Log", and
        // every 2.x release shares one log file.
        File acceptableFile = getLogLocation(SESSION_NAME+" "+ (int)SESSION_VERSION +" Session Log");
        long test1 = System.currentTimeMillis() - start;

        start = System.currentTimeMillis();
        if(acceptableFile == null) return false;
        initialize(acceptableFile, emptyLogFile);
        long test2 = System.currentTimeMillis() - start;

        start = System.currentTimeMillis();
        // The registrar is given the major version: floor(2.9) is 2.
        int rint = (int) Math.floor(applicationVersion);
        SESSION_REGCODE = TrialPeriodRegistrar.getCode(applicationName, rint, true);
        long test2b = System.currentTimeMillis() - start;


        //Now information about our session.
        start = System.currentTimeMillis();
        // A failure looking up the application path is ignored and the directory line is simply
        // left out.
        try {
            String appPath = SystemConfiguration.getRuntimeApplicationPath(SESSION_NAME);
            if(appPath != null)
                System.out.println("Application Directory: " + appPath);
         } catch (Exception e) {
         }

         if (BuildInfo.buildDate != null && BuildInfo.buildNumber != null) {
             System.out.println("Application Version: "+ SESSION_VERSION + " Build Date: " + BuildInfo.buildDate + " Build Number: " + BuildInfo.buildNumber);
         } else {
             System.out.println("Application Version: "+ SESSION_VERSION);
         }

         if(SESSION_REGCODE != null)
             System.out.println("Registration Code: "+SESSION_REGCODE);

        long test3 = System.currentTimeMillis() - start;


        //Last, java and OS info.
        start = System.currentTimeMillis();
        System.out.println(
        "Java Version: "+ SystemConfiguration.getJavaVersionString() +
        " OS Name: \"" + OSTricks.getOSNameString() + " " +OSTricks.getOSVersionString() + "\"" );
        long test4 = System.currentTimeMillis() - start;

        start = System.currentTimeMillis();
        System.out.println("Hardware: "+OSTricks.hwInfo());
        long test5 = System.currentTimeMillis() - start;

        SystemConfiguration.makeDefaultProperties(System.out);

        if(Debugger.isDebugging())
        {
            System.out.println("SessionManager Startup times:");
            System.out.println("  getLogLocation: " + test1 + "ms");
            System.out.println("  initialize: "+test2 +"ms");
            System.out.println("  app version: "+test3 +"ms");
            System.out.println("  app reg: "+test2b +"ms");
            System.out.println("  java version: "+test4 +"ms");
            System.out.println("  hwInfo: "+test5 +"ms");
        }

        // Builds Name/Version(Build; Java/jre; OSName OSVersion), e.g. App/2.5(7; Java/<jre>; <os>
        // <os version>) for build 7; the build and its "; " are omitted when no build number is
        // known.
        StringBuffer userAgent = new StringBuffer();

        userAgent.append(SESSION_NAME);
        userAgent.append("/");
        userAgent.append(SESSION_VERSION);
        userAgent.append("(");

        if(BuildInfo.buildNumber != null) {
           userAgent.append(BuildInfo.buildNumber);
           userAgent.append("; ");
        }
        userAgent.append("Java/");
        userAgent.append(SystemConfiguration.getJavaVersionString());
        userAgent.append("; ");
        userAgent.append(OSTricks.getOSNameString());
        userAgent.append(" ");
        userAgent.append(OSTricks.getOSVersionString());
        userAgent.append(")");

        //Unique user agent.
        System.setProperty("http.agent", userAgent.toString());

        return true;
    }

    /**
     * Trims the current log to sessions started within THRESHOLD_TIME of now; needs initialize to
     * have set the file and logger first.
     */
    public static void filterLog()
    {
        filterLog(getFile(),System.currentTimeMillis() - THRESHOLD_TIME);
    }

    public static boolean usingJava14OrHigher;

    static {
            // Keeps digits and only the first dot so the string parses as a float: "1.8.0_292"
            // becomes "1.80292" and "11.0.2" becomes "11.02". If parsing fails, javaVersion stays
            // 1.3.
            String s = SystemConfiguration.getJavaVersionString();
            StringBuffer sb = new StringBuffer();
            boolean hitDecimal = false;

            for(int i=0;i<s.length();i++)
            {
                char c = s.charAt(i);

                if(Character.isDigit(c))
                {
                  sb.append(c);
                }
                else if(c == '.')
                {
                    if(!hitDecimal)
                    {
                       sb.append(c);
                       hitDecimal = true;
                    }
                }
            }

            try {
                javaVersion = Float.parseFloat(sb.toString());
            } catch(Exception e) { }

            // Comparing strictly against 1.39 lets an exact 1.4 qualify, as well as values such as
            // 1.42 from "1.4.2".
            usingJava14OrHigher = (javaVersion > 1.39f);
    }


    //Little helper to filter out all but a few days of content.
    private static void filterLog(File f,long time)
    {
        if(f == null || !f.exists())
        return;

        InputStream in = null;
        FileOutputStream out = null;
        File moved = null;

        //Temporarily block logging
        synchronized(logger) {
            logger.setLoggingFrequency(Integer.MAX_VALUE);
        }

    try {
        // The old content is moved aside first so the file name the logger uses can be recreated
        // and written fresh.
        moved = MiscIO.getUniqueFile(f);

        //Move old file
        boolean b = f.renameTo(moved);

        if(!b)
        throw new RuntimeException("Failed to filter the log, "
        +"because the original file could not be renamed.");

        //Create a new empty file in its place
        f.createNewFile();

        //setup streams
        out = new FileOutputStream(f);
        in = new FileInputStream(moved);

        // Only the last 524,288 bytes are read when the old log is larger, so the first line read
        // may be partial.
        long byteSize = 1024L * 512L;  //512KB

        //Only read the last 512KB of large logs.
        if(moved.length() > byteSize && usingJava14OrHigher)
        in.skip(moved.length() - byteSize);

        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        String s = br.readLine();

        boolean relayingOutput = false;
        String header = "";

        while(s != null)
        {
            if(!relayingOutput)
            {
                // A header looks like "Session Log for: <date> (<millis>)", as initialize writes
                // it; the digits between the last '(' and the final ')' are the start time. With
                // time 4000, a header ending "(5000)" starts relaying and one ending "(3000)" does
                // not. Unparsable numbers are ignored.
                if( s.indexOf("Session Log for:") !=-1
                    && s.endsWith(")")
                    && s.indexOf("(") != -1)
                {
                    String s2 = s.substring(s.lastIndexOf("(") + 1, s.length() -1);

                        try {
                            long t = Long.parseLong(s2);

                            if(t > time)
                            {
                            s = "***********************************\n" + s;
                            relayingOutput = true;
                            }
                        } catch(Exception e) { }

                }
                else
                {
                // Lines containing ##### are gathered as a banner: one ending in thirty '#'
                // extends the current banner and any other replaces it. While a banner is pending,
                // following lines are added to it too. It is written just before the first relayed
                // line, then cleared.
                if( s.indexOf("#####") != -1)
                {
                    //mark header or footer
                    if( s.endsWith("##############################"))
                    header += s;
                    else
                    header = s;
                }
                else
                {
                    //we won't be relaying till we get the Session Log header....till then
                    //we are looking for #### or ****
                    if( header.length() > 0)
                    header += s;
                }
                }
            }

            // readLine strips line endings, so every kept line is rewritten with CRLF.
            s += "\r\n";

            if(relayingOutput)
            {
            if( header.length() > 0)
            {
                out.write(header.getBytes());
                header = "";
            }

            out.write(s.getBytes());
            }

            s = br.readLine();
        }

        in.close();
        out.close();
        moved.delete();
    }
    catch(Throwable t)
    {
       ErrorManager.println(t);

        //Discard the log and create an empty file so we can still log messages.
        try {
            f.delete();
            f.createNewFile();
        }
        catch(IOException e)
        {
        }
    }
    finally {
        try { if(in != null)  in.close(); } catch(Exception e) { }
        try { if(out != null) out.close();} catch(Exception e) { }
        // Deleting the moved copy again does nothing after success but removes it if copying
        // failed partway.
        try { if(moved != null) moved.delete(); } catch(Exception e) { }

        synchronized(logger) {
        // Frequency 1 is the value the logger is constructed with in initialize.
        logger.setLoggingFrequency(1);
        }
    }
    }

    /**
     * Accepts a file only if it exists or can be created, is readable and writable, and actually
     * grows when the two bytes "\n\r" are appended. The probe leaves those bytes behind, so every
     * successful check adds them to the file. Any exception is logged and counts as unsuitable.
     */
    private static boolean suitableFile(File f)
    {
     try {
        f.createNewFile();

        if(!f.canWrite())
         return false;

        if(!f.canRead())
         return false;

        //Now for the micro test.
        long oldFileSize = f.length();

        FileOutputStream out = new FileOutputStream(f.getAbsolutePath(),true);
        out.write("\n\r".getBytes());
        out.close();

        if(oldFileSize == f.length())
          return false;

     } catch(Exception e) {
       ErrorManager.println(e);
       return false;
     }
    return true;
    }

    /**
     * Lower-cased strings already printed by printOnce; created on first use and never cleared.
     */
    private static Vector printedData;

    /**
     * Prints s the first time a case-insensitively equal string is seen and returns true; later
     * calls return false without printing, so "Hello" then "HELLO" prints once. Lookup is a linear
     * scan of the Vector.
     */
    public static boolean printOnce(String s)
    {
        if(printedData == null)
        printedData = new Vector();

        String s2 = s.toLowerCase();

        if(printedData.contains(s2))
        return false;

        printedData.add(s2);
        System.out.println(s);
        return true;
    }

    /**
     * Binds the static file and logger, writes the session header that filterLog later parses,
     * then redirects System.out and System.err through LogFilter. Each stream is wrapped only if
     * it is not already a LogFilter, so repeated calls do not stack filters.
     * ErrorManager.initialize runs only when a stream was actually replaced. Throws if the file is
     * null or not writable.
     */
    private static void initialize(File logFile, boolean emptyLogFile)
    {
        long start = System.currentTimeMillis();
        if(logFile == null)
          throw new NullPointerException("The log file was null.");

        if (logFile != null)
        {
            file = logFile;
            try
            {
                logger = new FileLogger(file, false,1);

                file.createNewFile();

                Date d = new Date();
                // filterLog depends on the exact "Session Log for:" text and on the line ending
                // with the millisecond time in parentheses.
                logger.println("\n*****************************************\nSession Log for: "
                    + d.toString() +" (" + d.getTime() +")");
                logger.println("Log Location: "+file.getAbsolutePath());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            if(!file.canWrite())
               throw new RuntimeException("The log file \""+file.getAbsolutePath()+"\" cannot be written to.  "
                 +"There will be no log for this session.");
        }

        long t1 = System.currentTimeMillis() - start;

        start = System.currentTimeMillis();

        boolean changed = false;
        // The original console stream is handed to LogFilter only when debugging or when the file
        // is missing or unwritable; otherwise LogFilter gets null.
        boolean pipeOutput = Debugger.isDebugging() || !logFile.exists() || !logFile.canWrite();

        if(!(System.out instanceof LogFilter))
        {
            System.setOut(new LogFilter(pipeOutput ? System.out : null));
            changed = true;
        }

        long t2 = System.currentTimeMillis() - start;
        start = System.currentTimeMillis();

        if(!(System.err instanceof LogFilter))
        {
            System.setErr(new LogFilter(pipeOutput ? System.err : null));
            changed = true;
        }

        long t3 = System.currentTimeMillis() - start;
        start = System.currentTimeMillis();

        if(changed) ErrorManager.initialize();

        long t4 = System.currentTimeMillis() - start;
        start = System.currentTimeMillis();

        // Trimming is deferred: both job queues get a 3000 ms SleepJob, and the filterLog job,
        // with priority 0, is queued after the sleep on the initializer queue.
        if(emptyLogFile)
        {
            JobManager.background.addJob(new SleepJob(3000L));
            JobManager.initializer.addJob(new SleepJob(3000L));
            JobManager.initializer.addJob(new Job(){
                public void run() {
                  SessionManager.filterLog();
                }

                public int getPriority()
                {
                    return 0;
                }
            });
        }


        long t5 = System.currentTimeMillis() - start;
        start = System.currentTimeMillis();

        //Start testing whether the log can be uploaded.
        canUploadSessionLog();

        long t6 = System.currentTimeMillis() - start;

        if(Debugger.isDebugging())
            System.out.println("SessionManager.initialize:"+t1 +" "+t2 + " " +t3 +" " +t4 +" " +t5 +" " +t6);
    }

    //*******Uploading session data*******
    private static String bugReport = "http://bugs.vendor.example/logs/log_report.php";

    /**
     * Returns at once unless the connectivity probe has already succeeded. Otherwise it saves the
     * logger, zips the log into a temp file and POSTs it as multipart form data with application,
     * version, platform, jre, err_type and message fields. With blocking true the work runs on the
     * caller's thread, otherwise on a new thread. Every failure is logged, not thrown.
     */
    public static void uploadSessionLog(final String type,final String message, boolean blocking)
    {
        if(!canUploadSessionLog())
        return;

        Runnable r = new Runnable() {
        public void run()
        {
            //First you zip
            //Then you post to bugreporting class
            long maxBytes = 1024*64;
            long start = System.currentTimeMillis();
            if(file == null)
             return;

            // saveLog runs before the file is read, so the zip reflects the logger's saved state
            // at this moment.
            logger.saveLog();

            try {
                String boundary = "--------------------"+Long.toString(System.currentTimeMillis(),16);
                String plat = OSTricks.getOSName();
                String jre = SystemConfiguration.getJavaVersionString();
                String app = SESSION_NAME;
                String ver = SESSION_VERSION+"";

                // Version 2.5 with build 7 is sent as "2.5b7".
                if(BuildInfo.buildNumber!= null)
                    ver +="b"+BuildInfo.buildNumber;

                File zipLog = FileManager.createTempFile(-1,null,"session_log","zip",true);
                FileOutputStream fos = new FileOutputStream(zipLog);

                FileInputStream fis = new FileInputStream(file);

                ZipOutputStream zop = new ZipOutputStream(fos);
                zop.setMethod(ZipOutputStream.DEFLATED);
                zop.setLevel(Deflater.BEST_COMPRESSION);
                zop.putNextEntry(new ZipEntry(file.getName()));
                byte[] buf = new byte[1024];
                int len;

                // Copies the log into the single zip entry in 1 KB chunks.
                while((len = fis.read(buf)) > 0)
                zop.write(buf, 0, len);

                zop.closeEntry();
                zop.finish();

                fos.close();

                try {
                fis.close();
                } catch(Exception e) {}


                HttpClient httpClient = HttpClientFactory.getClient();
                PostMethod bugPost = new PostMethod(bugReport);

                Part[] parts = {       new StringPart("application",app),
                new StringPart("version",ver),
                new StringPart("platform",plat),
                new StringPart("jre",jre),
                new StringPart("err_type",type),
                new StringPart("message",message),
                new FilePart("session_log", zipLog)
                };

                bugPost.setRequestEntity(new MultipartRequestEntity(parts, bugPost.getParams()));

                // The response body is read fully and printed, so it lands in the log; the status
                // code is shown only in the debugging dialog.
                int status = httpClient.executeMethod(bugPost);
                BufferedReader in = new BufferedReader(new InputStreamReader(bugPost.getResponseBodyAsStream()));
                StringBuffer buffer = new StringBuffer();
                String line = "";

                while((line = in.readLine())!= null)
                buffer.append(line);

                System.out.println(buffer.toString());
                bugPost.releaseConnection();

                System.out.println("Session Upload Completed: "+ (System.currentTimeMillis() - start) + "ms");

                if(Debugger.isDebugging())
                	MessageDialog.showDialog(WindowManager.getForemostFrame(), "Server Response", MessageDialog.INFORMATION_ICON, "Response :" + status,buffer.toString(), new String[]{ "OK"}, null, null, null, true);
                }
            catch(Throwable t)
            {
              ErrorManager.println(t);
            }
        }
        };

        if(blocking) {
        r.run();
        } else {
        Thread t = new Thread(r,"Uploading Session Log");
        t.start();
        }
    }

    private static boolean uslTested = false;
    private static boolean canUSL = false;

    /**
     * Returns the cached result once a probe has finished. Until then, each call starts a daemon
     * thread that connects to the bug-report endpoint and sets canUSL only on HTTP 200, and
     * returns the current value at once, which is false until a probe succeeds. A failed probe
     * also marks testing done, so the answer stays false for the rest of the session.
     */
    public static boolean canUploadSessionLog()
    {
        if(uslTested)
            return canUSL;

        Runnable r = new Runnable() {
        public void run()
        {
        try {
            AuthenticatingURL url = new AuthenticatingURL(bugReport);

            AuthenticatingURLConnection connection = url.openConnection();
            connection.connect();

            if(connection.getStatus() != 200)
                throw new IOException("Bug Reporter Error:"+url.toString()+ " Status: " +connection.getStatus() );

            connection.disconnect();

            canUSL = true;
         } catch(Throwable t ) {

         if(Debugger.isDebugging())
            ErrorManager.println(t);

         } finally {
         uslTested = true;
         }
        }
        };

        Thread t = new Thread(r,"Testing Session Upload Ablility");
        // A daemon thread does not keep the JVM running if the probe is still waiting on the
        // network at exit.
        t.setDaemon(true);
        t.start();
        return canUSL;
    }

}
