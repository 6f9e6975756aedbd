package com.t4l.math;

import java.io.Serializable;

/** The straight line through two points (x1, y1) and (x2, y2). */
public class LinearFunction implements Serializable {
	private static final long serialVersionUID = 1L;

	public final double slope, intercept;

	public LinearFunction(double x1, double y1, double x2, double y2) {
		// Equal x values give an infinite or NaN slope without an exception. Example: (0, 1) and
		// (2, 5) give slope 2, intercept 1.
		slope = (y2 - y1) / (x2 - x1);
		intercept = y1 - slope * x1;
	}

	public double evaluate(double x) {
		return slope * x + intercept;
	}

	/** The x for which evaluate(x) is y. */
	public double evaluateInverse(double y) {
		// A zero slope gives infinity or NaN.
		return (y - intercept) / slope;
	}

	public double getSlope() {
		return slope;
	}

	public double getIntercept() {
		return intercept;
	}

	public String toString() {
		return "LinearFunction[ y = " + slope + " * x + " + intercept + " ]";
	}
}
