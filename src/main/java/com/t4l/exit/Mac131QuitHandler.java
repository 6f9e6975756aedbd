package com.t4l.exit;

/**
 * The Quit command of Macs with Java 1.3, whose interface is gone from every Java
 * this program runs on; making one always fails, so the caller takes its other way.
 */
public class Mac131QuitHandler {
	/**
	 * Every construction throws; callers catch UnsupportedOperationException and take their other
	 * way.
	 */
	public Mac131QuitHandler(ExitHandler h) {
		throw new UnsupportedOperationException("the Java 1.3 Mac quit interface is not available");
	}
}
