/*
 * Shows Java heap use as a thin horizontal bar with a text label, refreshed by a
 * background-scheduled Runnable and redrawn by paintComponent. The update runnable rebuilds the
 * label from MemoryMonitor while holding a lock on the text box, then requests a repaint.
 * paintComponent first draws an empty bar with one label, then clips to the used fraction and
 * draws a full bar with a second label. A right-click popup menu can hide the window, run the
 * garbage collector, toggle percent display, or change the sampling period.
 */
package com.t4l.util;

import com.t4l.action.BackgroundRunnableScheduler;
import com.t4l.awt.SimpleTextBox;
import com.t4l.window.WindowDragger;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

class HorizontalMemoryPanel extends JPanel
  {
  SimpleTextBox stb=new SimpleTextBox("Sans Serif",9f,"...",Color.black,true);
  Runnable update=new Runnable()
    {
    String lastText="";
    public void run()
      {
      // Locks the text box so its text is not replaced while paintComponent, which holds the same
      // lock, is drawing it.
      synchronized(stb)
        {
        String newText;
        // The Show Percent check item is read on each run, so toggling it takes effect at the next
        // sample without needing its own listener.
        if(percentItem.isSelected())
          newText=MemoryMonitor.getPercentAvailable()+"% of "+MemoryMonitor.getTotalMB()+"";
        else
          newText=MemoryMonitor.getUsedMB()+" of "+MemoryMonitor.getTotalMB();

        if(newText.equals(lastText)==false)
          {
          stb.setText(newText);
          repaint();
          }
        }
      }
    };
  /**
   * Initial sampling period in milliseconds, used only when the constructor first schedules
   * update.
   */
  long wait=500;
  Color backgroundTextColor=Color.black;
  Color foregroundTextColor=Color.black;
  JProgressBar bar=new JProgressBar(0,100);
  ActionListener actionListener=new ActionListener()
    {
    public void actionPerformed(ActionEvent e)
      {
      Object src=e.getSource();
      if(src==hideItem)
        {
        Window window=SwingUtilities.getWindowAncestor(HorizontalMemoryPanel.this);
        window.hide();
        }
      else if(src==gcItem)
        Runtime.getRuntime().gc();
      else if(src==time1Item)
        {
        // Each sampling item stops the current schedule of update and schedules it again with its
        // own period: 500, 1000, 5000 or 10000 ms.
        BackgroundRunnableScheduler.stopRunnable(update);
        BackgroundRunnableScheduler.scheduleTimedRunnable(update,500);
        }
      else if(src==time2Item)
        {
        BackgroundRunnableScheduler.stopRunnable(update);
        BackgroundRunnableScheduler.scheduleTimedRunnable(update,1000);
        }
      else if(src==time3Item)
        {
        BackgroundRunnableScheduler.stopRunnable(update);
        BackgroundRunnableScheduler.scheduleTimedRunnable(update,5000);
        }
      else if(src==time4Item)
        {
        BackgroundRunnableScheduler.stopRunnable(update);
        BackgroundRunnableScheduler.scheduleTimedRunnable(update,10000);
        }
      }
    };
  JPopupMenu menu;
  JMenuItem percentItem;
  JMenuItem hideItem;
  JMenuItem gcItem;
  JMenuItem time1Item;
  JMenuItem time2Item;
  JMenuItem time3Item;
  JMenuItem time4Item;
  public HorizontalMemoryPanel(boolean includeCloseItem)
    {
    setPreferredSize(new Dimension(200,10));
    stb.setCachingEnabled(false);
    menu=new JPopupMenu();
    if(includeCloseItem)
      hideItem=new JMenuItem("Close");
    percentItem=new JCheckBoxMenuItem("Show Percent",true);
    gcItem=new JMenuItem("Run Garbage Collector");
    time1Item=new JMenuItem("Sample at .5 s");
    time2Item=new JMenuItem("Sample at 1.0 s");
    time3Item=new JMenuItem("Sample at 5.0 s");
    time4Item=new JMenuItem("Sample at 10.0 s");

    if(hideItem!=null)
      menu.add(hideItem);
    menu.add(gcItem);
    menu.add(percentItem);
    menu.add(time1Item);
    menu.add(time2Item);
    menu.add(time3Item);
    menu.add(time4Item);

    addMouseListener(new MouseAdapter()
      {
      public void mousePressed(MouseEvent e)
        {
        // Opens the menu at the press point, either on the platform popup trigger or on any
        // right-button press.
        if(e.isPopupTrigger() || e.getButton()==MouseEvent.BUTTON3)
          menu.show(HorizontalMemoryPanel.this,e.getX(),e.getY());
        }
      });

    if(hideItem!=null)
      hideItem.addActionListener(actionListener);
    gcItem.addActionListener(actionListener);
    time1Item.addActionListener(actionListener);
    time2Item.addActionListener(actionListener);
    time3Item.addActionListener(actionListener);
    time4Item.addActionListener(actionListener);
    
    new WindowDragger(this);
    BackgroundRunnableScheduler.scheduleTimedRunnable(update,wait);
    stb.setVerticalAlignment(.3f);
    bar.setStringPainted(false);
    bar.setBorderPainted(false);
    }
  protected void paintComponent(Graphics g)
    {
    super.paintComponent(g);
    Rectangle r=new Rectangle(0,0,getWidth(),getHeight());
    bar.setSize(r.width,r.height);
    bar.setPreferredSize(new Dimension(r.width,r.height));
    synchronized(stb)
      {
      Graphics2D g2=(Graphics2D)g;

      // The first pass paints the bar empty across the whole panel with the background-colored
      // label; the full-bar pass below covers the left part of it.
      bar.setValue(0);
      bar.paint(g);
      stb.setColor(backgroundTextColor);
      stb.setBounds(r);
      stb.draw(g2,false,false);
      // The clip width is the used share of the panel: at 200 px wide and 75.0 percent it is
      // 200*75/100 = 150 px.
      Rectangle2D percentUsedRect=new Rectangle2D.Float(0,0,getWidth()*MemoryMonitor.getPercentAvailable()/100,getHeight());

      Shape oldClipping=g2.getClip();
      g2.clip(percentUsedRect);

      bar.setValue(100);
      bar.paint(g);
      stb.setColor(foregroundTextColor);
      stb.setBounds(r);
      stb.draw(g2,false,false);

      // Restores the clip so that later painting is not limited to the used region.
      g2.setClip(oldClipping);
      }
    }
  }
