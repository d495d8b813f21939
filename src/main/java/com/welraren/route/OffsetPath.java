package com.welraren.route;

import com.google.android.gms.maps.model.LatLng;
import com.welraren.geo.path.Vec2;
import com.welraren.util.LogUtil;

import java.util.ArrayList;

/**
 * Ordered planar points; getPoints returns the live list, so edits through it change this path.
 */
public class OffsetPath {
	
	ArrayList<Vec2> points = new ArrayList<Vec2>();
	
	public Vec2 getPoint(int i) {
		return points.get(i);
	}
	
	public int size() {
		return points.size();
	}

	public void addPoint(Vec2 point) {
		points.add(point);
	}
	
	public void insertPoint(int index, Vec2 point) {
		points.add(index, point);
	}
	
	public void clear() {
		points.clear();
	}

	public ArrayList<Vec2> getPoints() {
		return points;
	}

	public void removePoint(int i) {
		points.remove(i);
	}

	/**
	 * Removes count points starting at index from, by removing at from each time, because later
	 * points shift down. For example, from=2, count=3 drops old indices 2, 3 and 4.
	 */
	public void removeRange(int from, int count) {
		for (int i = from; i < from+count; ++i)
			points.remove(from);
	}
	
	public OffsetPath() {
		super();
	}
	
	public OffsetPath(GeoPolyline geopath) {
		super();
		for (LatLng pt : geopath.getPoints()) {
			addPoint(new Vec2(pt));
		}
	}
	
	/**
	 * Return squared distance and index of the closest segment (line)
	 * in the given offset path to the given point. 
	 * @param offsetPath
	 * @param pt
	 * @return array of double values: squared distance, segment index.
	 * The segment index is the end point of the line.
	 */
	public static double[] nearestSegment(OffsetPath offsetPath, Vec2 pt) {
		final int count = offsetPath.size();
		// An empty path gives {0, 0}; a single point gives its squared distance with index 0.
		if (count == 0) return new double[]{0d, 0d};
		double bestSquareDistance = 0;
		double bestIndex = 0;
		Vec2 p0 = offsetPath.getPoint(0);
		Vec2 ptToP0 = p0.minus(pt);
		bestSquareDistance = ptToP0.lengthSquared();
		for (int i = 1; i < count; i += 1) {
			final Vec2 p1 = offsetPath.getPoint(i);
			final Vec2 ptToP1 = p1.minus(pt);
			final Vec2 delta = p0.minus(p1);
			final double lengthSquared = delta.lengthSquared();
			// t places pt's projection on p0→p1, 0 at p0 and 1 at p1. A zero-length segment makes
			// t NaN, which fails both tests below and falls through to the p1 distance.
			final double invLengthSquared = 1 / lengthSquared;
			final double dot = delta.x * ptToP0.x + delta.y * ptToP0.y;
			final double t = dot * invLengthSquared;      
			double squareDistance;
			if (t < 0) {
				p0 = p1;
				ptToP0 = ptToP1;
				continue;
			}
			else if (t <= 1) {
				final double cx = delta.x * ptToP1.y - ptToP1.x * delta.y;
				squareDistance = cx * cx * invLengthSquared;
			} else {
				squareDistance = ptToP1.lengthSquared();
			}
			if (squareDistance < bestSquareDistance) {
				bestIndex = i;
				bestSquareDistance = squareDistance;					
			}
			p0 = p1;
			ptToP0 = ptToP1;
		}
		return new double[] {bestSquareDistance, bestIndex};
	}
	
	// Extends both ends by r and turns each self-intersection into a loop through the crossing point
	public OffsetPath smoothCorners(double r) {
		OffsetPath out = new OffsetPath();
		// Changes this path in place and returns it; out only serves as scratch space.
		if (r != 0 && size() > 2) {
			Vec2 norm = Vec2.vectorBetween(getPoint(1), getPoint(0)).normalize();
			Vec2 a1 = Vec2.copyOf(getPoint(0)).addBy(norm.scaleBy(r));
			norm = Vec2.vectorBetween(getPoint(size()-2), getPoint(size()-1)).normalize();
			Vec2 a2 = Vec2.copyOf(getPoint(size()-1)).addBy(norm.scaleBy(r));
			insertPoint(0, a1);
			addPoint(a2);
		}
		final int count = size();
		// count is fixed here, so the two points each crossing adds push the tail of the path
		// beyond the scan.
		for (int i = 1; i < count-2; ++i) {
			Vec2	s0 = getPoint(i-1), s1=getPoint(i);
			for (int k = i + 1; k < count-1; ++k) {
				Vec2 t0 = getPoint(k), t1 = getPoint(k+1);

				Vec2 intersect = intersectLines(s0,s1, t0,t1);
				// (0,0) stands for parallel lines, so a crossing exactly at the origin is skipped
				// as well.
				if (intersect.isExactlyZero()) { continue; }

				if (isWithinBounds(s0,s1, intersect) && 
						isWithinBounds(t0,t1, intersect)) {
					out.clear();

					for (int j = k; j>=i; --j) {
						Vec2 v = new Vec2(getPoint(j));
						removePoint(j);
						out.addPoint(v);
					}
					// With i=2, k=4 this gives p1, X, p4, p3, p2, X, p5: the run between the
					// crossings is reversed and bracketed by the crossing point.
					int useR = k-i;
					insertPoint(i, intersect);
					
					for (int q = useR; q >= 0; --q) {
						insertPoint(i, new Vec2(out.getPoint(q)));
					}
					insertPoint(i, intersect);

					++i;
					break;
				}
			}
		}
		out.clear();
		return this;
	}
	
	
	/**
	 * Builds a new path with each segment shifted sideways by distance, joins corners by an arc or
	 * by the crossing of the shifted segments, then cuts out loops.
	 */
	public OffsetPath offset(double distance, boolean counterClockwise) {
		OffsetPath offsetPath = new OffsetPath();
		final int totalPoints = size();
		double summDist = 0;
		for (int i = 1; i < totalPoints; ++i) {
			Vec2	prev = getPoint(i-1).duplicate(), 
					curr = getPoint(i).duplicate();
			Vec2	diff = Vec2.vectorBetween(curr, prev);
			summDist += diff.length();
			// Segments are skipped until 2.0 of length has built up since the last emitted one.
			// Lengths 0.5, 0.5, 3 emit only the third segment, from its own endpoints.
			if (summDist < 2.0) { continue; }
			
			Vec2	offset = offsetPoint(prev, curr, distance, counterClockwise);
			prev.addBy(offset);
			curr.addBy(offset);
			offsetPath.appendPoint(prev);
			offsetPath.appendPoint(curr);
			if (i == totalPoints-1) { 
				summDist = 0;
				continue; 
			}
			Vec2 start = getPoint(i).duplicate();
			Vec2 end = getPoint(i + 1).duplicate();
			Vec2 orig = start.duplicate();
			offset = offsetPoint(start, end, distance, counterClockwise);
			Vec2 offsetClone = offset.duplicate();
			
			start.addBy(offset);
			
			boolean shrinkAngle = Vec2.isLeftOf(end, orig, getPoint(i-1));
			if (!counterClockwise) { shrinkAngle = !shrinkAngle; }
			if (shrinkAngle) {
				// Fill the corner with an arc around the original vertex
				Vec2 radius = Vec2.vectorBetween(orig, curr);
				double startAngle = radius.angle();
				double delta = Vec2.vectorBetween(orig, start).angle() - startAngle;
				if (Math.abs(delta) > Math.PI) {
					if (delta < 0) {
						delta = Math.PI * 2 - Math.abs(delta);
					} else {
						delta = Math.abs(delta) - Math.PI * 2;
					}
				}
				// One step per 20°, so a quarter turn gives steps=4 and three inner points. Under
				// 20° steps is 0 and the loop adds nothing.
				int steps = (int) (Math.abs(delta) * 9.0 / Math.PI);
				double step = delta / steps;
				for (int j = 1; j < steps; ++j) {
					Vec2 arcPoint = new Vec2(orig);
					radius.rotate(step);
					arcPoint.addBy(radius);
					offsetPath.appendPoint(arcPoint);
				}
				summDist = 0;
				continue;
			}
			Vec2	crossing = new Vec2();
			// On the other turn side, the crossing of both shifted segments is added only when it
			// lies on both; end is moved by the offset first.
			if (segmentIntersect(prev, curr, start, end.addBy(offsetClone), crossing) == 1) {
				offsetPath.appendPoint(crossing);
			}
			summDist = 0;
		}
		// Cuts loops: if segment i-1..i crosses k..k+1, point i becomes the crossing and points
		// i+1..k are removed. For example, i=2, k=4 leaves p1, X, p5.
		for (int i = 1; i < offsetPath.size()-2; ++i) {
			Vec2	s0 = offsetPath.getPoint(i-1), s1=offsetPath.getPoint(i);
			for (int k = i + 1; k < offsetPath.size()-1; ++k) {
				Vec2 t0 = offsetPath.getPoint(k), t1 = offsetPath.getPoint(k+1);

				Vec2 intersect = intersectLines(s0,s1, t0,t1);
				if (intersect.isExactlyZero()) { continue; }

				if (isWithinBounds(s0,s1, intersect) && 
						isWithinBounds(t0,t1, intersect)) {

					s1.x = intersect.x; s1.y = intersect.y;
					t0.x = intersect.x; t0.y = intersect.y;
					
					int useR = k-i;
					if (useR > 0) {
						for (int j = 0; j < useR; ++j) {
							offsetPath.removePoint(i+1);
						}
						// The same i is checked again against the shortened path, except when i is
						// 1.
						if (i > 1) --i;
						break;
					}
				}
			}
		}
		return offsetPath;
	}

	/**
	 * Returns 1 if the segments cross, 2 if they are collinear (intersection gets the middle
	 * of the first segment), 0 if they are parallel, and 3, 4 or 5 if the crossing of the lines
	 * lies outside the first, the second or both segments.
	 */
	public static int segmentIntersect(Vec2 a1, Vec2 a2, Vec2 b1, Vec2 b2, Vec2 intersection) {
		// u is the position along a1→a2 and t the position along b1→b2, each 0..1 inside its
		// segment. For 3, 4 and 5, intersection still gets the crossing of the lines.
		double denom = (b2.y - b1.y) * (a2.x - a1.x) - (b2.x - b1.x) * (a2.y - a1.y);
		double numerA = (b2.x - b1.x) * (a1.y - b1.y) - (b2.y - b1.y) * (a1.x - b1.x);
		double numerB = (a2.x - a1.x) * (a1.y - b1.y) - (a2.y - a1.y) * (a1.x - b1.x);
		if (Vec2.isNearZero(numerA) && Vec2.isNearZero(numerB) && Vec2.isNearZero(denom)) {
			intersection.x = (a1.x + a2.x) * 0.5;
			intersection.y = (a1.y + a2.y) * 0.5;
			return 2;
		}
		if (Vec2.isNearZero(denom)) {
			intersection.x = 0;
			intersection.y = 0;
			return 0;
		}
		double u = numerA / denom;
		double t = numerB / denom;
		intersection.x = a1.x + (a2.x - a1.x) * u;
		intersection.y = a1.y + (a2.y - a1.y) * u;
		boolean outsideA = u < 0 || u > 1;
		boolean outsideB = t < 0 || t > 1;
		if (outsideA && outsideB) return 5;
		if (outsideA) return 3;
		if (outsideB) return 4;
		return 1;
	}

	private Vec2 intersectLines(Vec2 p1, Vec2 p2, Vec2 p3, Vec2 p4) //s0, s1, t0, t1
	{ 
	    double x1 = p1.x;
	    double y1 = p1.y;
	 
	    double x2 = p2.x;
	    double y2 = p2.y; 
	 
	    double x3 = p3.x;
	    double y3 = p3.y;
	 
	    double x4 = p4.x;
	    double y4 = p4.y; 
	 
	    //end points of 1st line
	    //x1,y1 
	    //x2,y2
	     
	    //end points of 2nd line
	    //x3,y3
	    //x4,y4
	 
	    double d  = (x1 - x2)*(y3 - y4) - (y1 - y2)*(x3 - x4); 
	    //if d is 0 then there is no intersection point
	    if(d == 0){
	    	return new Vec2(0,0);
	    } 

	    double pre = (x1*y2 - y1*x2);
	    double post = (x3*y4 - y3*x4); 

	    double ret_x=  (pre*(x3 - x4) - (x1 - x2)*post)/d;
	    double ret_y= ( pre*(y3 - y4) - (y1 - y2)*post)/d;
	     
	    return new Vec2(ret_x, ret_y); 
	}
	
	private boolean isWithinBounds(Vec2 a, Vec2 b, Vec2 c) {
	    double x1 = a.x;
	    double y1 = a.y;
	 
	    double x2 = b.x;
	    double y2 = b.y; 
	 
	    double x = c.x;
	    double y = c.y;
		
	    if (!(x1 > x2)) { x2 = x1; x1 = b.x; }
	    if (!(y1 > y2)) { y2 = y1; y1 = b.y; }

	    return x2 <= x && x <= x1 && y2 <= y && y <= y1;
	}

	private Vec2 offsetPoint(Vec2 a, Vec2 b, double distance, boolean offsetToLeft) {
		Vec2 vector = Vec2.vectorBetween(a, b).normalize();
		if (offsetToLeft) { vector.rotateCounterClockwise(); }
		else { vector.rotateClockwise(); }
		vector.scaleBy(distance);
		return vector;
	}

	public void appendPoint(Vec2 point) {
		if (size() <= 0 || !getPoint(size()-1).isSameAs(point)) {
			points.add(point);
		}
	}

	/**
	 * Later segments are scanned from the end, so the farthest crossing cuts the whole loop. For
	 * example, i=2, k=5 replaces points 2..5 with the crossing.
	 */
	public void checkValid() {
		LogUtil.info("getEquidistantPath", "checkValid: Starting");
		for (int i = 1; i < size(); ++i) {
			Vec2	s0 = getPoint(i-1), s1 = getPoint(i);
			for (int k = size()-2; k >= i+1; --k) {
				Vec2	crossing = new Vec2();
				if (Vec2.intersectSegments(s0, s1, getPoint(k), getPoint(k+1), crossing) == 1) {
					removeRange(i, k-i+1);
					points.add(i, crossing);
					break;
				}
			}
		}
		LogUtil.info("getEquidistantPath", "checkValid: End");
	}
}
