package com.t4l.awt;

/** A Fillable whose fill can be switched off. */
public interface HasOptionalFill extends Fillable {
	public boolean isFillActive();

	public void setFillActive(boolean b);
}
