/*
 * A 2D vector of doubles used for planar geometry on map points, with mutating operations
 * (scaleBy, normalize, addBy, rotate, negate and the quarter-turn rotations) that return or change
 * this and non-mutating ones (plus, minus, times, normalized, perpendicular) that return a new
 * Vec2. The LatLng constructor projects through UtmConverter into transverse Mercator metres
 * around a zone's central meridian and records that zone in the static lastZone, which toLatLng
 * reads back to invert the projection. Static helpers test which side of a line a point is on,
 * measure distances and intersect segments, and getOffsetPoints builds the two points at a fixed
 * distance on either side of a travel direction.
 */
package com.welraren.geo.path;

import com.google.android.gms.maps.model.LatLng;
import com.welraren.route.GeoUtils;

public class Vec2 {
    public double x;
    public double y;
    /**
     * Built from GeoUtils.originLatitude when the instance is created. The copy constructor
     * replaces it with the source's object, while copyOf and duplicate leave the freshly built one
     * in place.
     */
    private EarthConstants.LatitudeRadius radius = new EarthConstants.LatitudeRadius(GeoUtils.originLatitude);

    /**
     * Shared by every instance. Each LatLng construction overwrites it and toLatLng reads it.
     * Until the first such construction it is 0, which gives a central meridian of -183 degrees.
     */
    public static int lastZone = 0;

    @Override
    public Object clone() {
        // Delegates to duplicate rather than super.clone, so only x and y are carried over.
        return duplicate();
    }

    public Vec2(LatLng p) {
        double[] result = {0, 0};

        double lat = UtmConverter.toRadians(p.latitude); //latitude
        double lon = UtmConverter.toRadians(p.longitude); //longitude

        // Zone from longitude, for example 10.5 gives floor(190.5 / 6) = 31, so zone 32, whose
        // central meridian is 32 * 6 - 183 = 9 degrees. x is then the east-west offset from 9
        // degrees with no false easting.
        lastZone = UtmConverter.longitudeToZone(p.longitude);
        UtmConverter.latLonToUtm(lat, lon, UtmConverter.zoneToCentralMeridian(lastZone), result);

        x = result[0];
        y = result[1];
    }

    public Vec2(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public Vec2() {
    }

    public Vec2(Vec2 v) {
        x = v.x;
        y = v.y;
        radius = v.getRadius();
    }

    public static Vec2 copyOf(Vec2 v) {
        Vec2 result = new Vec2();
        result.x = v.x;
        result.y = v.y;
        return result;
    }

    public Vec2 duplicate() {
        Vec2 v = new Vec2();
        v.x = this.x;
        v.y = this.y;
        return v;
    }

    public EarthConstants.LatitudeRadius getRadius() {
        return radius;
    }

    public LatLng toLatLng() {

        double[] result = {0, 0};

        // The zone comes from the static lastZone, not from this vector, so the inverse is only
        // consistent while lastZone still holds the zone that produced x and y.
        double centralMeridian = UtmConverter.zoneToCentralMeridian(lastZone);

        UtmConverter.utmToLatLon(x, y, centralMeridian, result);

        // utmToLatLon fills result[0] with latitude and result[1] with longitude, both in radians.
        return new LatLng(UtmConverter.toDegrees(result[0]), UtmConverter.toDegrees(result[1]));

    }

    public double magnitude() {
        return Math.sqrt(x * x + y * y);
    }

    public Vec2 scaleBy(double s) {
        x *= s;
        y *= s;
        return this;
    }

    public double length() {
        return Math.sqrt(x * x + y * y);
    }

    public double lengthSquared() {
        return x * x + y * y;
    }

    /**
     * Unlike normalized, there is no guard: a zero vector gives 0/0, so both components become
     * NaN.
     */
    public Vec2 normalize() {
        double l = magnitude();
        x /= l;
        y /= l;
        return this;
    }

    public Vec2 addBy(Vec2 v2) {
        x += v2.x;
        y += v2.y;
        return this;
    }

    /**
     * Rotates counterclockwise by a radians in an x-right, y-up frame; for example (1, 0) rotated
     * by PI/2 gives about (0, 1).
     */
    public Vec2 rotate(double a) {
        double x2 = x, y2 = y;
        x = x2 * Math.cos(a) - y2 * Math.sin(a);
        y = x2 * Math.sin(a) + y2 * Math.cos(a);
        return this;
    }

    public double angle() {
        return Math.atan2(y, x);
    }

    /**
     * Exact quarter turn without trigonometry: (1, 0) becomes (0, 1). rotateClockwise turns (1, 0)
     * into (0, -1).
     */
    public Vec2 rotateCounterClockwise() {
        double yy = y;
        y = x;
        x = -yy;
        return this;
    }

    public Vec2 rotateClockwise() {
        double yy = y;
        y = -x;
        x = yy;
        return this;
    }

    /**
     * Returns TRUE if the given point is on the left side of the line formed
     * by lineStart->lineEnd
     */
    public static boolean isLeftOf(Vec2 lineStart, Vec2 lineEnd, Vec2 point) {
        // Compares the two sides of a 2D cross product. With lineStart (0,0), lineEnd (1,0) and
        // point (0,1), 1 * 1 > 0 * 0 gives true. A point exactly on the line gives false because
        // the comparison is strict.
        return ((point.y - lineStart.y) * (lineEnd.x - lineStart.x)) >
                ((lineEnd.y - lineStart.y) * (point.x - lineStart.x));
    }

    /**
     * Returns a new vec2 set to the sum of the two vectors passed in.
     */
    public Vec2 plus(Vec2 v2) {
        return new Vec2(x + v2.x, y + v2.y);
    }

    public Vec2 minus(Vec2 v2) {
        return new Vec2(x - v2.x, y - v2.y);
    }

    public Vec2 times(double s) {
        return new Vec2(x * s, y * s);
    }

    public void negate() {
        x = -x;
        y = -y;
    }

    public Vec2 normalized() {
        double l = length();
        double xx, yy;
        xx = x;
        yy = y;
        // A vector shorter than this is returned unchanged, so a zero vector stays (0, 0) instead
        // of becoming NaN.
        if (l > 1e-9) { // avoid dividing by a near-zero length
            xx /= l;
            yy /= l;
        }
        return new Vec2(xx, yy);
    }

    /**
     * Same quarter turn as rotateCounterClockwise but returns a new vector and leaves this one
     * alone.
     */
    public Vec2 perpendicular() {
        return new Vec2(-y, x);
    }

    public boolean isSameAs(Vec2 v2) {
        // Equal when each coordinate differs by less than 1e-9.
        return Vec2.vectorBetween(this, v2).isZero();
    }

    public static boolean isNearZero(double value) {
        final double epsilon = 1e-9;
        return ((-epsilon < value) && (value < epsilon));
    }

    public boolean isZero() {
        return Vec2.isNearZero(x) && Vec2.isNearZero(y);
    }

    public boolean isExactlyZero() {
        return (x == 0.0) && (y == 0.0);
    }

    public static double squaredDistance(Vec2 v1, Vec2 v2) {
        double dx = v1.x - v2.x;
        double dy = v1.y - v2.y;
        return dx * dx + dy * dy;
    }

    public static double distance(Vec2 v1, Vec2 v2) {
        return Math.sqrt(Vec2.squaredDistance(v1, v2));
    }

    public static Vec2 midpoint(Vec2 v1, Vec2 v2) {
        return v1.plus(v2).times(0.5);
    }

    public static Vec2 vectorBetween(Vec2 v1, Vec2 v2) {
        Vec2 result = new Vec2();
        result.x = v2.x - v1.x;
        result.y = v2.y - v1.y;
        return result;
    }

    /**
     * Solves for the parameters ua along the first segment and ub along the second, with d as the
     * shared denominator. Example: (0,0)-(2,0) against (1,-1)-(1,1) gives d = 4 and n_a = n_b = 2,
     * so ua = ub = 0.5, intersection (1, 0) and return 1. Return codes are 0 for parallel, 1 for a
     * crossing, 2 for collinear, 3 or 4 when outside only the first or only the second segment,
     * and 5 when outside both.
     */
    public static int intersectSegments(Vec2 start1, Vec2 end1, Vec2 start2, Vec2 end2, Vec2 intersection) {
        double d = (end2.y - start2.y) * (end1.x - start1.x) - (end2.x - start2.x) * (end1.y - start1.y);
        double n_a = (end2.x - start2.x) * (start1.y - start2.y) - (end2.y - start2.y) * (start1.x - start2.x);
        double n_b = (end1.x - start1.x) * (start1.y - start2.y) - (end1.y - start1.y) * (start1.x - start2.x);

        // All three values near zero means both segments lie on one line. This holds whether or
        // not they overlap, and the first segment's midpoint is reported.
        if (Vec2.isNearZero(n_a) && Vec2.isNearZero(n_b) && Vec2.isNearZero(d)) {
            // identical segments
            intersection.x = (start1.x + end1.x) * 0.5;
            intersection.y = (start1.y + end1.y) * 0.5;
            return 2;
        }
        if (Vec2.isNearZero(d)) {
            // parallel but not identical segments
            intersection.x = 0.0;
            intersection.y = 0.0;
            return 0;
        }

        double ua = n_a / d;
        double ub = n_b / d;

        // This is the crossing point of the infinite lines. It is written even when code 3, 4 or 5
        // follows.
        intersection.x = start1.x + (ua * (end1.x - start1.x));
        intersection.y = start1.y + (ua * (end1.y - start1.y));

        // The bounds are inclusive, so segments touching at an endpoint still count as
        // intersecting.
        boolean over1 = ((ua < 0.0) || (ua > 1.0));
        boolean over2 = ((ub < 0.0) || (ub > 1.0));

        if (over1 & over2) {
            // intersection lies outside both segments
            return 5;
        }
        if (over1) {
            // intersection lies outside the first segment only
            return 3;
        }
        if (over2) {
            // intersection lies outside the second segment only
            return 4;
        }
        // segments intersect each other
        return 1;
    }

    /**
     * Example: prev (0,0), this (0,10), d 2. The difference is (0,10), its perpendicular is
     * (-10,0), normalized and scaled to (-2,0). That gives result[0] = (-2,10), to the left of
     * travel, and result[1] = (2,10), to the right. If prev equals this, the offset stays zero and
     * both results equal this.
     */
    public Vec2[] getOffsetPoints(Vec2 prev, double d) {
        Vec2[] result = new Vec2[2];

        /* Find the vector between us and the prev point from which we originated. */
        Vec2 vectorBetweenUs = minus(prev);
        /* Compute the perpendicular to that so we can offset our point. */
        Vec2 offset = vectorBetweenUs.perpendicular();
        offset = offset.normalized();
        offset = offset.times(d);
        /* Compute the point left of us when traveling from "prev" towards us. */
        result[0] = plus(offset);

        // Safe to flip in place because offset is the fresh vector returned by times.
        offset.negate();
        result[1] = plus(offset);

        return result;
    }
}
