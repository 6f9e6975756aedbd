package com.t4l.math;

public class MiscMath {
	/** Whether a and b differ by no more than tolerance. */
	public static boolean equals(double a, double b, double tolerance) {
		// Inclusive, so a tolerance of 0 means exact equality.
		return Math.abs(a - b) <= tolerance;
	}
}
