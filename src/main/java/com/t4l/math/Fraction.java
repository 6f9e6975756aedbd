package com.t4l.math;

import java.io.Serializable;

/** A fraction numerator/denominator of whole numbers. */
public class Fraction implements Serializable {
	private static final long serialVersionUID = 1L;

	public long numerator, denominator;

	public Fraction(long numerator, long denominator) {
		this.numerator = numerator;
		this.denominator = denominator;
	}

	/** Divides numerator and denominator by their greatest common divisor. */
	public void reduce() {
		long a = Math.abs(numerator), b = Math.abs(denominator);
		while (b != 0) {
			long t = a % b;
			a = b;
			b = t;
		}
		// a is 0 only when both parts are 0; a of 0 or 1 leaves the fraction as it is. Example:
		// 6/-4 becomes 3/-2.
		if (a > 1) {
			numerator /= a;
			denominator /= a;
		}
	}

	public double doubleValue() {
		// A zero denominator gives infinity or NaN, not an exception.
		return ((double) numerator) / denominator;
	}

	public String toString() {
		return numerator + "/" + denominator;
	}
}
