package com.t4l.io;

/** Collects the resources of a document being written, and gives each a unique name. */
public interface ResourceManager {
	/**
	 * Tells managers apart. Each TempFileResourceManager takes the next number of a counter shared
	 * by all of them.
	 */
	public long getID();

	/** Adds a resource under a name made unique; returns the name used. */
	public String addUniqueResource(String name, ResourceWriter writer);

	/** @param priority 4 = saved earliest, 0 = saved last */
	public String addUniqueResource(String name, ResourceWriter writer, int priority);

	/** Adds a resource under the name given, unless that name is taken already. */
	public String addResource(String name, ResourceWriter writer);

	/** The name of an identical resource added before, or null. */
	public String resourceCompare(String name, ResourceWriter writer);
}
