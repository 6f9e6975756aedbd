package com.t4l.util.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes daemon threads named after the pool they belong to, e.g. "ResourceLabel-1",
 * so they can be told apart when debugging and do not keep the program running.
 */
public class NamedThreadFactory implements ThreadFactory {
	private final String name;
	private final AtomicInteger count = new AtomicInteger(0);

	public NamedThreadFactory(String name) {
		this.name = name;
	}

	public Thread newThread(Runnable r) {
		// Numbers start at 1 and count up per factory; for example, the third thread is named
		// "name-3".
		Thread t = new Thread(r, name + "-" + count.incrementAndGet());
		// Daemon threads do not keep the JVM running, so unfinished tasks end when it exits.
		t.setDaemon(true);
		return t;
	}
}
