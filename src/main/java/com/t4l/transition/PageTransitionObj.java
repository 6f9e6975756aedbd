package com.t4l.transition;

/**
 * A page transition: the transition, its option and its duration in milliseconds.
 */
public class PageTransitionObj {
	public Transition t;
	public TransitionOption o;
	public int d;

	public PageTransitionObj(Transition t, TransitionOption o, int d) {
		this.t = t;
		this.o = o;
		this.d = d;
	}

	/**
	 * Either part may be null and then prints as null instead of throwing.
	 */
	public String toString() {
		return "PageTransitionObj[ " + (t == null ? null : t.getKey()) + ", " + (o == null ? null : o.getKey()) + ", " + d + "ms ]";
	}
}
