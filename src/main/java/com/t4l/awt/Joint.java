package com.t4l.awt;

import java.io.Serializable;

/**
 * The tangents at one node of a path. (dx1, dy1) is the tangent arriving at the node and (dx2,
 * dy2) the tangent leaving it, both in the direction of travel; a cubic segment's control points
 * are its end nodes plus/minus a third of these tangents. All zero is a sharp corner.
 */
public class Joint implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	/** A corner: both tangents are zero. */
	public static final int SHARP = 0;

	/** A smooth node whose two tangents are equal. */
	public static final int SYMMETRIC = 1;

	/** A smooth node whose two tangents point the same way but differ in length. */
	public static final int SMOOTH = 2;

	/** A node whose tangents point different ways. */
	public static final int CUSP = 3;

	public final float dx1, dy1, dx2, dy2;

	/**
	 * Stored rather than worked out: the constructors taking a type keep that label even if the
	 * tangents don't match it.
	 */
	protected final int type;

	public Joint() {
		this(0, 0, 0, 0);
	}

	/** A joint of the given type whose two tangents are both (dx, dy). */
	public Joint(float dx, float dy, int type) {
		// Equal tangents, but the type is the given one, not SYMMETRIC by rule.
		this(dx, dy, dx, dy, type);
	}

	/** A joint whose type is worked out from the tangents. */
	public Joint(float dx1, float dy1, float dx2, float dy2) {
		this(dx1, dy1, dx2, dy2, typeOf(dx1, dy1, dx2, dy2));
	}

	public Joint(float dx1, float dy1, float dx2, float dy2, int type) {
		this.dx1 = dx1;
		this.dy1 = dy1;
		this.dx2 = dx2;
		this.dy2 = dy2;
		this.type = type;
	}

	/** The same tangents as j, labelled with the given type. */
	public Joint(Joint j, int type) {
		this(j.dx1, j.dy1, j.dx2, j.dy2, type);
	}

	private static int typeOf(float dx1, float dy1, float dx2, float dy2) {
		// Tolerance for calling float tangents zero or equal.
		final float e = .0001f;
		if (Math.abs(dx1) < e && Math.abs(dy1) < e && Math.abs(dx2) < e && Math.abs(dy2) < e)
			return SHARP;
		if (Math.abs(dx1 - dx2) < e && Math.abs(dy1 - dy2) < e)
			return SYMMETRIC;
		// cross is zero for parallel tangents; dot > 0 keeps only those pointing the same way, so
		// opposite tangents are a cusp.
		double cross = dx1 * dy2 - dy1 * dx2;
		double dot = dx1 * dx2 + dy1 * dy2;
		double len = Math.sqrt(dx1 * dx1 + dy1 * dy1) * Math.sqrt(dx2 * dx2 + dy2 * dy2);
		// The tolerance grows with the lengths, so long tangents aren't called cusps by rounding;
		// e.g. (3,0) and (6,0.00001) give cross 0.00003, under .0001 * 18.
		if (dot > 0 && Math.abs(cross) <= e * Math.max(1, len))
			return SMOOTH;
		return CUSP;
	}

	public int getType() {
		return type;
	}

	public boolean isSharp() {
		return type == SHARP;
	}

	public Joint flipHorizontal() {
		// Mirroring negates the x part of both tangents; it keeps equality and parallelism, so the
		// type stays.
		return new Joint(-dx1, dy1, -dx2, dy2, type);
	}

	public Joint flipVertical() {
		return new Joint(dx1, -dy1, dx2, -dy2, type);
	}

	/** The joint f of the way from j1 to j2 (f=0 gives j1, f=1 gives j2); it takes j2's type. */
	public static Joint blendJoints(Joint j1, Joint j2, float f) {
		// Each component mixes linearly; the type is j2's, not worked out again.
		return new Joint(j1.dx1 + (j2.dx1 - j1.dx1) * f, j1.dy1 + (j2.dy1 - j1.dy1) * f,
				j1.dx2 + (j2.dx2 - j1.dx2) * f, j1.dy2 + (j2.dy2 - j1.dy2) * f, j2.type);
	}

	public boolean equals(float dx1, float dy1, float dx2, float dy2) {
		// Exact float comparison, with none of the tolerance typeOf uses.
		return this.dx1 == dx1 && this.dy1 == dy1 && this.dx2 == dx2 && this.dy2 == dy2;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof Joint))
			return false;
		Joint j = (Joint) obj;
		// The type counts too, so the same tangents labelled differently are not equal.
		return equals(j.dx1, j.dy1, j.dx2, j.dy2) && j.type == type;
	}

	public int hashCode() {
		// Uses the same fields as equals, so equal joints have equal hashes.
		return Float.floatToIntBits(dx1) + 3 * Float.floatToIntBits(dy1) + 7 * Float.floatToIntBits(dx2)
				+ 11 * Float.floatToIntBits(dy2) + type;
	}

	public Object clone() {
		return new Joint(dx1, dy1, dx2, dy2, type);
	}

	public String toString() {
		return "Joint[ " + dx1 + ", " + dy1 + ", " + dx2 + ", " + dy2 + ", type=" + type + "]";
	}
}
