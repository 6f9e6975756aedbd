package com.t4l.doc;

/**
 * An object that can be selected, or indicated (highlighted without being selected).
 */
public interface Selectable {
	public boolean isSelected();

	public void setSelected(boolean b);

	/**
	 * Indication and selection have separate setters, so an object can be both.
	 */
	public boolean isIndicated();

	public void setIndicated(boolean b);
}
