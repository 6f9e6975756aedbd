package com.t4l.util;

import java.awt.Color;
import java.awt.Paint;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/** This class allows an observable class to be looked up like an
    adapter, from the root pane of a swing JFrame.

    Basically, this allows multiple observers to cooperate by adding
    "eventKey" tags to the PaintObservable that they are working with,
    which allows other observers to ignore events produced by their
    masters.
  */
public class PaintObservable extends Observable
  {
  private static final String OBSERVABLE_KEY="t4l.abstractColorObservableEditor.observableKey";
  /**
   * Returns one shared instance per frame, created black on first lookup and stored as a root pane
   * client property.
   */
  public static PaintObservable get(JFrame appFrame)
    {
    PaintObservable observable=(PaintObservable)appFrame.getRootPane().getClientProperty(OBSERVABLE_KEY);
    if(observable==null)
      { 
      observable=new PaintObservable(Color.black);
      appFrame.getRootPane().putClientProperty(OBSERVABLE_KEY,observable);
      }
    return observable;
    }

  Object eventKey=new Long(0);
  Paint paint;
  long lastEvent=0;
  private PaintObservable(Paint paint)
    {
    this.paint=paint;
    }
  /**
   * A null paint is treated as black, and setting an equal paint sends no event.
   */
  public void setPaint(Paint paint)
    {
    if(paint==null)
      paint=Color.black;
    if(paint.equals(this.paint))
      return;
    this.paint=paint;
    // Recorded before notifying, because delayed observers measure their wait from this time.
    lastEvent=System.currentTimeMillis();
    setChanged();
    notifyObservers(paint);
    }

  /** Adds observer, guarantees the observer will be updated after a delay in milliseconds. If an event occurs
      within the delay time, then the observer is not notified, allowing for dynamic color adjustment on a
      background thread.
    */
  public void addObserver(Observer observer, long delay)
    {
    addObserver(new DelayedObserver(observer,delay));
    }

  /** Sets a key that can be used by listeners to distinguish what
      particular process or action other listeners initiated.
    */
  public void setEventKey(Object eventKey)
    {
    this.eventKey=eventKey;
    }
  public Object getEventKey()
    {
    return eventKey;
    }
  
  public Paint getPaint()
    {
    return paint;
    }
  Vector<DelayedObserver> waitingObservers=new Vector<DelayedObserver>();
  /**
   * This unstarted thread is only a placeholder; update replaces it with a running one when it is
   * not alive.
   */
  Thread delayThread=new Thread("delayed observer notification");
  Object threadLock=new Object();
  Runnable delayRunnable=new Runnable()
    {
    public void run()
      {
      // Exits once no observers are waiting, and a new thread is started on the next update.
      while(true)
        {
        long sleepTime=Long.MAX_VALUE;
        synchronized(threadLock)
          {
          if(waitingObservers.size()==0)
            return;    
        
          long elapsedTime=System.currentTimeMillis()-lastEvent;
          for(int a=0;a<waitingObservers.size();)
            {
            DelayedObserver obs=waitingObservers.get(a);       
            // Each new event moves lastEvent forward, so observers fire only after the paint has
            // been still for their full delay.
            if(elapsedTime>=obs.delay)
              {
              // Removed without advancing the index, since the next element has moved into this
              // slot.
              waitingObservers.remove(a);
              SwingUtilities.invokeLater(obs);
              continue;
              }
            else
              {
              a++;
              // Sleeps for the whole shortest delay rather than the time left, so a notice can
              // come up to that much late.
              sleepTime=Math.min(sleepTime,obs.delay);  
              }
            }
          }
        try{Thread.sleep(sleepTime);}
        catch(InterruptedException e){};
        }
      }
    };

  private class DelayedObserver implements Observer,Runnable
    {
    Observer observer;
    long delay;
    public DelayedObserver(Observer observer,long delay)
      {
      this.observer=observer;
      this.delay=delay;
      }
    public void update(Observable observable,Object obj)
      {
      synchronized(threadLock)
        {
        // A pending observer is queued once, however many events arrive during its wait.
        if(waitingObservers.contains(this)==false)
          waitingObservers.add(this);
        if(delayThread==null || delayThread.isAlive()==false)
          {
          delayThread=new Thread(delayRunnable);
          delayThread.start();
          }
        }
      }
    public void run()
      {
      // Delivered on the event thread with the current paint, not the value from the event that
      // queued it.
      observer.update(PaintObservable.this,paint);
      }
    }
  }
