package com.t4l.xml;

import java.io.PrintStream;

import com.t4l.io.ResourceManager;

/** An object that writes itself as XML text; its resources go to the resource manager. */
public interface XMLSerializable {
	/**
	 * The writers here pass a UTF-8 PrintStream and an empty offset; a write failure shows only
	 * through the stream's checkError.
	 */
	public void outputXML(PrintStream out, String offset, ResourceManager rm);
}
