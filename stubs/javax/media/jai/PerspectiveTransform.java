// Stand-in for PerspectiveTransform of Java Advanced Imaging (not served by any Maven registry):
// a small working replacement with the members this program uses.
package javax.media.jai;

import java.awt.geom.Point2D;

/**
 * A projective (perspective) transform of the plane:
 * x' = (m00 x + m01 y + m02) / (m20 x + m21 y + m22), y' = (m10 x + m11 y + m12) / (m20 x + m21 y + m22).
 */
public class PerspectiveTransform {
	private final double[] m; // m00 m01 m02 m10 m11 m12 m20 m21 m22

	private PerspectiveTransform(double[] m) {
		this.m = m;
	}

	/**
	 * The transform that maps the four source points (x0, y0) ... (x3, y3) onto the four
	 * destination points (x0p, y0p) ... (x3p, y3p), point i onto point i. Returns null when no
	 * such transform exists (for example when three source points lie on a line).
	 */
	public static PerspectiveTransform getQuadToQuad(double x0, double y0, double x1, double y1, double x2, double y2,
			double x3, double y3, double x0p, double y0p, double x1p, double y1p, double x2p, double y2p, double x3p,
			double y3p) {
		double[] sx = { x0, x1, x2, x3 }, sy = { y0, y1, y2, y3 };
		double[] dx = { x0p, x1p, x2p, x3p }, dy = { y0p, y1p, y2p, y3p };
		// Eight equations in m00..m21 with m22 = 1.
		double[][] a = new double[8][9];
		for (int i = 0; i < 4; i++) {
			double[] r = a[2 * i];
			r[0] = sx[i]; r[1] = sy[i]; r[2] = 1;
			r[6] = -sx[i] * dx[i]; r[7] = -sy[i] * dx[i]; r[8] = dx[i];
			r = a[2 * i + 1];
			r[3] = sx[i]; r[4] = sy[i]; r[5] = 1;
			r[6] = -sx[i] * dy[i]; r[7] = -sy[i] * dy[i]; r[8] = dy[i];
		}
		double[] h = solve(a);
		if (h == null) return null;
		return new PerspectiveTransform(new double[] { h[0], h[1], h[2], h[3], h[4], h[5], h[6], h[7], 1 });
	}

	/** Gaussian elimination with partial pivoting on an n x (n+1) augmented matrix. */
	private static double[] solve(double[][] a) {
		int n = a.length;
		for (int c = 0; c < n; c++) {
			int p = c;
			for (int r = c + 1; r < n; r++)
				if (Math.abs(a[r][c]) > Math.abs(a[p][c])) p = r;
			if (Math.abs(a[p][c]) < 1e-12) return null;
			double[] t = a[c]; a[c] = a[p]; a[p] = t;
			for (int r = 0; r < n; r++) {
				if (r == c) continue;
				double f = a[r][c] / a[c][c];
				if (f == 0) continue;
				for (int k = c; k <= n; k++) a[r][k] -= f * a[c][k];
			}
		}
		double[] x = new double[n];
		for (int i = 0; i < n; i++) x[i] = a[i][n] / a[i][i];
		return x;
	}

	/**
	 * Transforms a point. The result goes into ptDst when it is given, else into a new point of
	 * the same kind as ptSrc.
	 */
	public Point2D transform(Point2D ptSrc, Point2D ptDst) {
		double x = ptSrc.getX(), y = ptSrc.getY();
		double w = m[6] * x + m[7] * y + m[8];
		double nx = (m[0] * x + m[1] * y + m[2]) / w;
		double ny = (m[3] * x + m[4] * y + m[5]) / w;
		if (ptDst == null) {
			ptDst = ptSrc instanceof Point2D.Float ? new Point2D.Float() : new Point2D.Double();
		}
		ptDst.setLocation(nx, ny);
		return ptDst;
	}
}
