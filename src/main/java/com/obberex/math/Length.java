package com.obberex.math;

import java.io.Serializable;

/** A length: a value in a unit. */
public class Length implements Comparable<Length>, Serializable {
	private static final long serialVersionUID = 1L;

	/** A unit of length, defined by how many of it make an inch. */
	public static class Unit implements Serializable {
		private static final long serialVersionUID = 1L;

		final String name, abbreviation;

		/**
		 * How many of this unit make an inch: 1 for inch, 2.54 for centimeter, 72 for point.
		 */
		final double perInch;

		public Unit(String name, String abbreviation, double perInch) {
			this.name = name;
			this.abbreviation = abbreviation;
			this.perInch = perInch;
		}

		public String getName() {
			return name;
		}

		public String getAbbreviation() {
			return abbreviation;
		}

		public boolean equals(Object obj) {
			// Units are equal by name alone; the abbreviation and perInch are not compared.
			return obj instanceof Unit && ((Unit) obj).name.equals(name);
		}

		public int hashCode() {
			return name.hashCode();
		}

		public String toString() {
			return name;
		}
	}

	public static final Unit INCH = new Unit("inch", "in", 1);

	public static final Unit CENTIMETER = new Unit("centimeter", "cm", 2.54);

	public static final Unit POINT = new Unit("point", "pt", 72);

	protected double value;

	protected Unit unit;

	public Length(double value, Unit unit) {
		this.value = value;
		this.unit = unit;
	}

	public double getValue() {
		return value;
	}

	/** This length expressed in the unit u. */
	public double getValue(Unit u) {
		// Converts through inches, for example 5.08 cm / 2.54 * 72 = 144 pt.
		return value / unit.perInch * u.perInch;
	}

	public Unit getUnit() {
		return unit;
	}

	/** Changes the unit, converting the value so the length stays the same. */
	public void setUnit(Unit u) {
		// The value must be converted before unit changes, since getValue reads the current unit.
		value = getValue(u);
		unit = u;
	}

	public int compareTo(Length l) {
		// Both sides are compared in inches, so lengths in different units compare by size.
		return Double.compare(getValue(INCH), l.getValue(INCH));
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof Length))
			return false;
		// Lengths within 1e-9 inch of each other are equal.
		return Math.abs(((Length) obj).getValue(INCH) - getValue(INCH)) < 1e-9;
	}

	public int hashCode() {
		return Double.hashCode(getValue(INCH));
	}

	public String toString() {
		return value + " " + unit.getAbbreviation();
	}
}
