/*
 * Represents one paragraph as a two-level Swing element tree, with no document and no parent,
 * spanning offsets 0 to length. The constructor builds one BasicElement child per run, and
 * getElementIndex finds a child by scanning their end offsets.
 */
package com.t4l.text;

import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;

/** The root element of a paragraph: its children are BasicElements, one per run of equal attributes. */
public class ParagraphElement implements Element {
	protected final BasicElement[] children;

	protected final AttributeSet attributes;

	protected final int length;

	/**
	 * runs and runAttributes are paired by index, so runAttributes needs at least runs.size()
	 * entries. Each int[] passes its first two values to BasicElement. A null attribute set
	 * becomes the empty set.
	 */
	ParagraphElement(List<int[]> runs, List<AttributeSet> runAttributes, AttributeSet attributes, int length) {
		this.attributes = attributes == null ? SimpleAttributeSet.EMPTY : attributes;
		this.length = length;
		children = new BasicElement[runs.size()];
		for (int a = 0; a < children.length; a++) {
			int[] r = runs.get(a);
			children[a] = new BasicElement(this, runAttributes.get(a), r[0], r[1]);
		}
	}

	public Document getDocument() {
		return null;
	}

	public Element getParentElement() {
		return null;
	}

	public String getName() {
		return "paragraph";
	}

	public AttributeSet getAttributes() {
		return attributes;
	}

	public int getStartOffset() {
		return 0;
	}

	public int getEndOffset() {
		return length;
	}

	/**
	 * Returns the first child whose end offset is past the offset. With children ending at 5 and
	 * 9, offset 5 gives 1, and offset 20 also gives 1 as the last index. With no children it
	 * returns -1.
	 */
	public int getElementIndex(int offset) {
		for (int a = 0; a < children.length; a++) {
			if (offset < children[a].getEndOffset())
				return a;
		}
		return children.length - 1;
	}

	public int getElementCount() {
		return children.length;
	}

	public Element getElement(int index) {
		return children[index];
	}

	public boolean isLeaf() {
		return false;
	}
}
