package com.t4l.debug;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Collects thread stack traces every so many milliseconds. This can be used to
 * determine where a program is spending its time.
 */
public class ThreadProfiler {

    public static final String PROFILER_THREAD_NAME = "T4L Thread Profiler";

    Vector<StackTraceElement[]> samples = new Vector<StackTraceElement[]>();

    boolean running = false;

    boolean started = false;

    String threadName;

    int millisDelay;

    Thread thread = new Thread(PROFILER_THREAD_NAME) {

        @Override
        public void run() {
            // running is checked only after sample() returns, so one more sample is taken after
            // stop() or an interrupt.
            while (running) {
                try {
                    Thread.sleep(millisDelay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    running = false;
                }

                sample();
            }
        }
    };

    public ThreadProfiler(String threadName, int millisDelay) {
        this.threadName = threadName;
        this.millisDelay = millisDelay;
    }

    public void sample() {
        Map<Thread, StackTraceElement[]> traces = Thread.getAllStackTraces();

        for (Iterator<Thread> it = traces.keySet().iterator(); it.hasNext();) {
            Thread t = it.next();

            // A null threadName samples every thread; otherwise any thread whose name contains it
            // is sampled. Each matching thread adds one stack per tick.
            if (threadName == null || t.getName().contains(threadName)) {
                StackTraceElement[] stack = traces.get(t);

                samples.add(stack);
            }
        }
    }

    public StackTraceElement[][] getSamples() {
        return (StackTraceElement[][]) samples.toArray((Object[][]) new StackTraceElement[samples.size()][]);
    }

    /**
     * A second call throws; a profiler cannot be restarted. The flags are set before the thread
     * starts, so a stop() right after this call ends the sampling.
     */
    public synchronized void start() {
        if (started) {
            throw new RuntimeException("start() can only be called once.");
        }

        running = true;
        started = true;
        thread.start();
    }

    public void stop() {
        running = false;
    }
}
