/*
 * Flattens a VisualShape's point and joint arrays into fixed segment types and coordinates once,
 * in the constructor, then serves them through the PathIterator interface. Each path starts with a
 * MOVETO at its first point. Each later point adds a LINETO when the handles on both sides are
 * near zero, otherwise a CUBICTO. A closed path also gets a segment back to its first point and a
 * SEG_CLOSE. The field ctr is the write index while building, and is then reset to 0 to become the
 * read cursor used by isDone, next and currentSegment.
 */
package com.t4l.visual;

import com.t4l.awt.Joint;

import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.io.Serializable;

class VisualShapePathIterator implements PathIterator, Serializable {
	@Override
	public String toString() {
		String s = "";
		// Prints one line per segment up to total; rows past total are never shown.
		for(int a = 0; a<total; a++) {
			if(types[a]==PathIterator.SEG_MOVETO) {
				s += "MOVETO "+segments[a][0]+", "+segments[a][1];
			} else if(types[a]==PathIterator.SEG_LINETO) {
				s += "LINETO "+segments[a][0]+", "+segments[a][1];
			} else if(types[a]==PathIterator.SEG_CUBICTO) {
				s += "CUBIC "+segments[a][0]+", "+segments[a][1]+", "+segments[a][2]+", "+segments[a][3]+", "+segments[a][4]+", "+segments[a][5];
			} else if(types[a]==PathIterator.SEG_CLOSE) {
				s += "CLOSE";
			}
			s += "\n";
		}
		return s;
	}
	
	/**
	 * Segment kind per slot, read in step with the same index of segments.
	 */
	int[] types;
	/**
	 * Six coordinates per slot; MOVETO and LINETO use the first two, CUBICTO all six, CLOSE none.
	 */
	double[][] segments;
	/**
	 * Number of slots actually filled, which can be less than the allocated length.
	 */
	int total;
	int ctr = 0;

	public VisualShapePathIterator(VisualShape shape) {
		int pathCount = shape.getPathCount();
		int segmentCount = 0;
		for(int a = 0; a<pathCount; a++) {
			segmentCount += shape.getPointCount(a);
		}	
		// A shape with no points still yields a valid path: a MOVETO at the origin followed by a
		// CLOSE.
		if(segmentCount == 0) {
			total = 2;
			types = new int[] {PathIterator.SEG_MOVETO, PathIterator.SEG_CLOSE};
			segments = new double[][] {
					{0, 0, 0, 0, 0, 0}, 
					{0, 0, 0, 0, 0, 0}
			};
			return;
		}
		// A single point becomes a zero-length line from the point to itself, then a CLOSE.
		if(segmentCount == 1) {
			total = 3;
			types = new int[] {PathIterator.SEG_MOVETO, PathIterator.SEG_LINETO, PathIterator.SEG_CLOSE};
			Point2D p = shape.getPoint(0,0,null);
			segments = new double[][] {
					{p.getX(), p.getY(), 0, 0, 0, 0}, 
					{p.getX(), p.getY(), 0, 0, 0, 0},
					{0, 0, 0, 0, 0, 0}
			};
			return;
		}
		// Each path is given three spare slots beyond its points, enough for a closing segment
		// plus SEG_CLOSE; total later records how many were used.
		segmentCount += pathCount*3;
		types = new int[segmentCount];
		segments = new double[segmentCount][];
		// Every row gets length 6, so currentSegment can copy up to six values whatever the
		// segment type.
		for(int a = 0; a<segments.length; a++) {
			segments[a] = new double[6];
		}
		ctr = 0;
		for(int a = 0; a<shape.xpoints.length; a++) {
			for(int b = 0; b<shape.xpoints[a].length; b++) {
				if(b == 0) {
					types[ctr] = PathIterator.SEG_MOVETO;
					segments[ctr][0] = shape.xpoints[a][b];
					segments[ctr][1] = shape.ypoints[a][b];
					ctr++;
				} else {
					Joint j1 = shape.joints[a][b-1];
					Joint j2 = shape.joints[a][b];
					// Handles whose components are all under 0.0001 count as zero, so the segment
					// is emitted as a straight line.
					if(Math.abs(j1.dx2)<.0001 && Math.abs(j1.dy2)<.0001 && Math.abs(j2.dx1)<.0001 && Math.abs(j2.dy1)<.0001) {
						types[ctr] = PathIterator.SEG_LINETO;
						segments[ctr][0] = shape.xpoints[a][b];
						segments[ctr][1] = shape.ypoints[a][b];
						ctr++;
					} else {
						types[ctr] = PathIterator.SEG_CUBICTO;
						float p1x = shape.xpoints[a][b-1];
						float p2x = shape.xpoints[a][b];
						float p1y = shape.ypoints[a][b-1];
						float p2y = shape.ypoints[a][b];
						// Control points lie one third along each handle; for example, p1x=10 with
						// j1.dx2=30 gives 20, and p2x=100 with j2.dx1=30 gives 90.
						segments[ctr][0] = j1.dx2/3f+p1x;
						segments[ctr][1] = j1.dy2/3f+p1y; 
						
						segments[ctr][2] = p2x-j2.dx1/3f;
						segments[ctr][3] = p2y-j2.dy1/3f;
						
						segments[ctr][4] = p2x;
						segments[ctr][5] = p2y;
						ctr++;
					}
				}
			}
			// The closing segment uses the last joint's outgoing handle and the first joint's
			// incoming handle.
			if(shape.isPathClosed(a)) {
				Joint j1 = shape.joints[a][shape.joints[a].length-1];
				Joint j2 = shape.joints[a][0];
				if(Math.abs(j1.dx2)<.0001 && Math.abs(j1.dy2)<.0001 && Math.abs(j2.dx1)<.0001 && Math.abs(j2.dy1)<.0001) {
					types[ctr] = PathIterator.SEG_LINETO;
					segments[ctr][0] = shape.xpoints[a][0];
					segments[ctr][1] = shape.ypoints[a][0];
					ctr++;
				} else {
					types[ctr] = PathIterator.SEG_CUBICTO;
					float p1x = shape.xpoints[a][shape.xpoints[a].length-1];
					float p2x = shape.xpoints[a][0];
					float p1y = shape.ypoints[a][shape.xpoints[a].length-1];
					float p2y = shape.ypoints[a][0];
					segments[ctr][0] = j1.dx2/3f+p1x;
					segments[ctr][1] = j1.dy2/3f+p1y; 
					
					segments[ctr][2] = p2x-j2.dx1/3f;
					segments[ctr][3] = p2y-j2.dy1/3f;
					
					segments[ctr][4] = p2x;
					segments[ctr][5] = p2y;
					ctr++;
				}
				types[ctr] = PathIterator.SEG_CLOSE;
				ctr++;
			}
		}
		// Records the filled count, then rewinds ctr so iteration starts at slot 0.
		total = ctr;
		ctr = 0;
	}

	

	@Override
	public boolean isDone() {
		if(ctr>=total) return true;
		return false;
	}

	@Override
	public void next() {
		ctr++;
	}

	@Override
	public int currentSegment(float[] coords) {
		// Copies as many values as the caller's array holds, narrowing each to float.
		for(int a = 0; a<coords.length; a++) {
			coords[a] = (float)segments[ctr][a];
		}
		return types[ctr];
	}

	@Override
	public int currentSegment(double[] coords) {
		System.arraycopy(segments[ctr], 0, coords, 0, coords.length);
		return types[ctr];
	}

	@Override
	public int getWindingRule() {
		// Even-odd filling makes regions covered by overlapping subpaths alternate between inside
		// and outside.
		return PathIterator.WIND_EVEN_ODD;
	}
}
