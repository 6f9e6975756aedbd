/*
 * Detects a stalled Swing event dispatch thread. The constructor starts a background thread that
 * repeatedly posts a tiny task to the event thread, waits PING_INTERVAL, and checks whether the
 * task ran. If it did not, every thread's stack trace is printed to standard error, unless that
 * warning mask is set. The two threads share only the timestamp fields.
 */
package com.t4l.debug;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

import javax.swing.SwingUtilities;

public class AWTBlockChangeListener {
  public AWTBlockChangeListener() {
    Thread watcher = new Thread(runnable, "Watching AWT Thread");
    watcher.start();
  }

  /**
   * The frequency of ping events
   **/
  public static long PING_INTERVAL = 2000;

  /**
   * If the EDT is jammed and a notification is triggered do not do it again for this many milliseconds This helps create a
   * fresh read on the system.
   * **/
  private static long SILENT_PERIOD_AFTER_NOTIFICATION = 10000;

  /**
   * lastAWTThreadPing is written on the event thread and read by the watcher; lastOutputData
   * starts at 0, so the first stall can be reported at once.
   */
  long lastAWTThreadPing = -1;
  long lastPingRequested = -1;
  long lastOutputData;

  /**
   * Runs on the event thread; its timestamp passes lastPingRequested only once the event queue has
   * reached it.
   */
  Runnable ping = new Runnable() {
    public void run() {
      lastAWTThreadPing = System.currentTimeMillis();
    }
  };

  /**
   * Field initializers run before the constructor body, so this is already set when the watcher
   * thread starts.
   */
  Runnable runnable = new Runnable() {
    public void run() {
      boolean reportProblems = true;
      while (true) {
        lastPingRequested = System.currentTimeMillis();
        SwingUtilities.invokeLater(ping);
        sleep(PING_INTERVAL);
        // If the ping has not run within the interval, its timestamp is older than the request
        // just made.
        if (lastAWTThreadPing < lastPingRequested) {
          // If the last ping was not responded to after PING_INTERVAL we have a problem.
          if (reportProblems && Debugger.getMask(Debugger.Mask.SUPPRESS_AWT_WARNINGS) == false) {
            long time = System.currentTimeMillis();
            // At most one dump per 10 seconds, even across separate stalls.
            if (time - lastOutputData > SILENT_PERIOD_AFTER_NOTIFICATION) {
              lastOutputData = time;
              System.err.println("The AWT thread appeared locked (for " + PING_INTERVAL
                  + " ms).  Below is a list of stack traces:");
              dumpAllThreads();
              // Keeps one stall from being reported over and over; this is re-armed only after a
              // ping gets through.
              reportProblems = false;
            }
          }
        } else {
          reportProblems = true;
        }
      }
    }
  };

  /**
   * Gets Thread.getAllStackTraces by reflection and calls it with a null target because it is
   * static, then prints each thread's name followed by its frames. Any failure prints a single
   * line instead.
   */
  public static void dumpAllThreads() {
    try {
      Method m = Thread.class.getDeclaredMethod("getAllStackTraces");
      Map map = (Map) m.invoke(null);
      Iterator i = map.keySet().iterator();

      while (i.hasNext()) {
        Thread thread = (Thread) i.next();
        Object[] obj = (Object[]) map.get(thread);
        System.err.println("Thread: " + thread.getName());
        for (int index = 0; index < obj.length; index++) {
          System.err.println("\t" + obj[index]);
        }
      }
    } catch (Throwable t) {
      System.err.println("Tried to output stack traces, but an exception occurred in the debugger.");
    }
  }

  /**
   * Blocks for at least the given time even if interrupted: an exception only yields and then
   * retries.
   */
  private void sleep(long time) {
    long t = System.currentTimeMillis();
    while (System.currentTimeMillis() - t < time) {
      try {
        // Sleeps only for the time left, at least 10 ms; for example, at 1995 of 2000 ms it sleeps
        // 10, not 5.
        long d = time - (System.currentTimeMillis() - t);
        if (d < 10) {
          d = 10;
        }
        Thread.sleep(d);
      } catch (Exception e) {
        Thread.yield();
      }
    }
  }
}
