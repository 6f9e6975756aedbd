/*
 * Holds a width and height together with the unit they are measured in. setUnits converts the
 * numbers in place through UnitConversion at a given pixels-per-inch resolution. equals compares
 * width, height and unit exactly, so the same size in different units is not equal.
 */
package com.t4l.awt;

import com.t4l.math.UnitConversion;

import java.awt.geom.Dimension2D;
import java.io.Serializable;

/** A width and height measured in a unit. */
public class MeasuredDimension2D extends Dimension2D implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * These fields are public and change in place; objects that hold one share its changes.
	 */
	public double width, height;

	protected UnitConversion.Unit units;

	public MeasuredDimension2D(double width, double height) {
		// The two-argument constructor assumes pixels.
		this(width, height, UnitConversion.Unit.PIXELS);
	}

	public MeasuredDimension2D(MeasuredDimension2D d) {
		this(d.width, d.height, d.units);
	}

	public MeasuredDimension2D(double width, double height, UnitConversion.Unit units) {
		this.width = width;
		this.height = height;
		this.units = units;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public void setWidth(double w) {
		width = w;
	}

	public void setHeight(double h) {
		height = h;
	}

	public void setSize(double w, double h) {
		width = w;
		height = h;
	}

	public UnitConversion.Unit getUnits() {
		return units;
	}

	/** Converts the width and height into the new unit, using a resolution in pixels per inch. */
	public void setUnits(UnitConversion.Unit newUnits, double resolution) {
		// Both conversions read the old units, so units must be overwritten only after them.
		width = UnitConversion.convert(width, units, newUnits, resolution);
		height = UnitConversion.convert(height, units, newUnits, resolution);
		units = newUnits;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof MeasuredDimension2D))
			return false;
		MeasuredDimension2D d = (MeasuredDimension2D) obj;
		return d.width == width && d.height == height && d.units == units;
	}

	public int hashCode() {
		// units must not be null here, or hashCode throws a NullPointerException.
		return Double.hashCode(width) * 31 + Double.hashCode(height) + units.hashCode();
	}

	public String toString() {
		return "MeasuredDimension2D[ " + width + " x " + height + " " + units + "]";
	}
}
