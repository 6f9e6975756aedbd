/*
 * Declares a document's root, node lookup by position array or numeric ID, and keyed persistent
 * and transient values with boolean-returning setters.
 */
package com.t4l.tree;

public interface Document {
	public DocumentNode getRoot();
	public DocumentNode getObjectAtPosition(int p[]);
	public DocumentNode getObjectByID(long IDnum);
	public DocumentNode getObjectByID(long IDnum, boolean paintableOnly);
	
	public Object getValue(String key);
	public boolean setValue(String key, Object value);
	public Object getTransientValue(String key);
	public boolean setTransientValue(String key, Object value);
}
