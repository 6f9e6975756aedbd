package com.t4l.math;

/**
 * Units of length for canvas sizes, and conversion between them. Pixels are converted through
 * a resolution in pixels per inch; percentages cannot be converted and are kept as they are.
 */
public class UnitConversion {
	public static enum Unit {
		PIXELS, INCHES, CENTIMETERS, POINTS, PERCENTAGE
	}

	/** The English (untranslated) names, used to store units as text. */
	public static final UnitConversion english = new UnitConversion(new String[] { "pixels", "inches",
			"centimeters", "points", "percentage" });

	private final String[] names;

	public UnitConversion(String[] names) {
		this.names = names;
	}

	public String getUnitsName(Unit u) {
		// names must hold one entry per Unit, in the enum's order.
		return names[u.ordinal()];
	}

	/** The unit with the given name; an unknown name gives pixels. */
	public Unit parseUnits(String s) {
		for (Unit u : Unit.values()) {
			if (names[u.ordinal()].equalsIgnoreCase(s) || u.name().equalsIgnoreCase(s))
				return u;
		}
		// Unknown or null names give pixels, not an error.
		return Unit.PIXELS;
	}

	/** How many inches one unit is, at the given resolution (pixels per inch). */
	private static double inchesPer(Unit u, double resolution) {
		switch (u) {
		case INCHES:
			return 1;
		case CENTIMETERS:
			return 1 / 2.54;
		case POINTS:
			return 1 / 72.0;
		case PIXELS:
			return 1 / resolution;
		default:
			return Double.NaN;
		}
	}

	/** value in the unit from, expressed in the unit to. */
	public static double convert(double value, Unit from, Unit to, double resolution) {
		// Percentages have no fixed length, so they pass through unchanged.
		if (from == to || from == Unit.PERCENTAGE || to == Unit.PERCENTAGE)
			return value;
		// Converts through inches. Example: 2 inches at 72 pixels per inch is 2 * 1 / (1 / 72) =
		// 144 pixels.
		return value * inchesPer(from, resolution) / inchesPer(to, resolution);
	}
}
