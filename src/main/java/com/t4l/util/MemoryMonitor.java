/*
 * Reports Java heap figures from Runtime and, through initialize, ties a floating memory window to
 * the debugger's memory mask. The registered listener shows the window when the mask is on and
 * hides it when the mask is off. It builds a new window whenever the foremost frame is no longer
 * the current window's owner.
 */
package com.t4l.util;

import com.t4l.debug.Debugger;
import com.t4l.window.WindowManager;

import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MemoryMonitor
  {
  public static void initialize()
    {
    Debugger.addStaticChangeListener(new ChangeListener()
      {
      JWindow window;
      public void stateChanged(ChangeEvent e)
        {
        if(Debugger.getMask(Debugger.Mask.MEMORY))
          {
          if(window==null || window.getOwner()!=WindowManager.getForemostFrame())
            {
            if(window!=null)
              window.hide();
            window=new JWindow(WindowManager.getForemostFrame());
            window.getContentPane().add(new HorizontalMemoryPanel(true));
            }
          window.pack();
          window.show();
          }
        else
          {
          if(window!=null)
            window.hide();
          }
        }
      });
    }

  /** automatically gets calculated when class is loaded */
  private static long startingTime=System.currentTimeMillis();
  public static float getPercentAvailable()
    {
    // Gives the percent of total heap in use to two decimals: with 25 MB free of 100 MB,
    // 10000-2500 = 7500, returned as 75.0.
    long fraction=10000-10000*Runtime.getRuntime().freeMemory()/Runtime.getRuntime().totalMemory();
    return (float)fraction/100f;
    }

  public static long getTotal()
    {
    return Runtime.getRuntime().totalMemory();
    }

  public static String getTotalMB()
    {
    return formatMB(getTotal());
    }

  private static String formatMB(long t)
    {
    // Truncates to tenths of a megabyte: 1,572,864 bytes becomes 15 tenths, then 1.5 MB.
    t=t*10/1024/1024;
    float f=t;
    f/=10f;
    return f+" MB";
    }

  public static String getUsedMB()
    {
    long k=Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory();
    return formatMB(k);
    }

  public static JPanel createHorizontalPanel()
    {
    return new HorizontalMemoryPanel(false);
    }
  }
