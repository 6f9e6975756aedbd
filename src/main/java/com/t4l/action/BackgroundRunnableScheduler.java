package com.t4l.action;

import com.t4l.error.ErrorManager;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A static class to allow background Runnables to be scheduled.
 */
public class BackgroundRunnableScheduler {

	protected static Timer timer;

    /**
     * A table mapping Runnables to BackgroundRunnableTasks.
     */
    private static Hashtable<Runnable,BackgroundRunnableTask> timerTasks;

    /**
     * A TimerTask wrapper that tracks cancellation and in-flight runs, so stopRunnable can wait
     * for a run to finish.
     */
    protected static class BackgroundRunnableTask extends TimerTask
    {
    	boolean cancelled=false;
    	int running=0;
    	public BackgroundRunnableTask(Runnable r,int delay,boolean repeating)
    	{
    		runnable=r;
    		this.delay=delay;
    		this.repeating=repeating;
    	}
    	@Override
    	public boolean cancel()
    	{
    		cancelled=true;
    		// The Timer only drops this task if the wrapped runnable is itself a TimerTask.
    		// Otherwise only the cancelled flag stops later runs.
    		if(runnable instanceof TimerTask)
    			return ((TimerTask)runnable).cancel();
    		return false;
    	}
    	
    	final Runnable runnable;
    	long lastRun=0;

		int delay;
		boolean repeating;

    	public void run()
    	{
    		
    		// Runs that start less than 25 ms after the previous one ended are skipped. This
    		// limits bursts when scheduleAtFixedRate catches up.
    		if(System.currentTimeMillis()-lastRun<25)
    			return;
    		
    		try
    		{
    			// running is a plain int that is incremented and decremented without
    			// synchronization.
    			running++;
    			if(!cancelled)
    				runnable.run();
    		}
    		catch(Throwable t)
    		{
    			ErrorManager.println(t);
    		}
    		finally
    		{
    			running--;
    		}
    		lastRun=System.currentTimeMillis();
    		
    	}

    	
    }
    
    /**
     * Cancels the shared timer. A task that is currently running is allowed
     * to finish its work, but no further tasks are run.
     */
    public static void cancelTimedEvents()
    {

        if (timer != null) {
            timer.cancel();
        }

    }

    /**
     * Returns whether a given runnable is scheduled
     *
     */
    public static boolean isRunning(Runnable r)
    {
    	if(timerTasks==null)// Not even initialized.
    		return false;
    	BackgroundRunnableTask task = timerTasks.get(r);
    	return task != null;
    }
    public static void scheduleTimedRunnable(Runnable r,long wait)
    {
    	scheduleTimedRunnable(r, wait,true);
    }
    /**
     * Tells the scheduler when to run the next task for the specified Runnable.
     */
    public static void scheduleTimedRunnable(Runnable runnable,long wait,boolean repeating)
    {
    	
    	synchronized(BackgroundRunnableScheduler.class)
    	{
    		if (timer == null) {
    			timer = new Timer(true);//Run as a background thread.
    			timerTasks = new Hashtable<Runnable,BackgroundRunnableTask>();
    		}
    	}
    	
        BackgroundRunnableTask task = timerTasks.get(runnable);
        int initialPause=0;
        if (task != null) {
            // A repeating task that is rescheduled with the same delay is left alone, so its
            // timing is not reset.
            if(task.repeating == repeating && 
               task.delay == wait &&
                repeating)
                
            {
                //Nothing has changed.
                return;// do nothing.
            }
            else
            {
            	stopRunnable(runnable);
            	// When a changed task is rescheduled, it waits one full period before its first
            	// run.
            	initialPause=(int)wait;
            }
        }
        
        task = new BackgroundRunnableTask(runnable,(int)wait,repeating);
        // One-shot tasks are not put in the table, so isRunning and stopRunnable never see them.
        if(repeating)
            timerTasks.put(runnable, task);
        if(repeating)
            timer.scheduleAtFixedRate(task,initialPause,wait);
        else
            timer.schedule(task,0);
    }

    /**
     * Removes the current Runnable
     */
    public static void stopRunnable(Runnable runnable)
    {
    	stopRunnable(runnable,false);
    }

	/**
	 * Removes the current Runnable.
	 * @param runnable
	 * @param waitForRunnableToFinish If true, calling this method will block the calling thread, and return once the 
	 * Runnable has finished being executing.  Defaults to false if not specified.
	 */
	public static void stopRunnable(Runnable runnable, boolean waitForRunnableToFinish) {
		if(timerTasks==null)// Not even initialized.
			return;
		if (runnable == null) {
			return;
		}

		TimerTask task = timerTasks.get(runnable);
		if (task == null) {
			return;
		}

		task.cancel();

		timerTasks.remove(runnable);
		
		if (task instanceof BackgroundRunnableTask && waitForRunnableToFinish) {
			BackgroundRunnableTask srt = (BackgroundRunnableTask) task;
			// Polls every 20 ms until the current run has ended.
			while (srt.running > 0) {
				try {
					Thread.sleep(20);
				} catch (Throwable t) {
					Thread.yield();
				}
			}
		}

	}
    
    private BackgroundRunnableScheduler()
    {
    }

}
