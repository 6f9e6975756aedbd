/*
 * Rounds a double with Math ceil, floor or round and casts the result to int.
 */
package com.obberex.math;

/** Rounding helpers that return ints. */
public class MathG {
	public static int ceilInt(double d) {
		return (int) Math.ceil(d);
	}

	public static int floorInt(double d) {
		return (int) Math.floor(d);
	}

	public static int roundInt(double d) {
		return (int) Math.round(d);
	}
}
