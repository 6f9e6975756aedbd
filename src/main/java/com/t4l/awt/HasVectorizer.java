/*
 * Gives access to the Vectorizer an object holds.
 */
package com.t4l.awt;

public interface HasVectorizer {
	public Vectorizer getVectorizer();
}
