package com.welraren.geo.path;

/**
 * Transverse Mercator conversion on the WGS84 ellipsoid. Angles are in radians and distances in
 * metres.
 */
public class UtmConverter {
    /* Ellipsoid model constants (WGS84) */
    static double semiMajorAxis = 6378137.0;
    static double semiMinorAxis = 6356752.314;
    static double eccentricitySquared = 0.00669437999013;

    static double scaleFactor = 0.9996;

    public static double toRadians(double degs) {
        return degs/180.0*Math.PI;
    }

    public static double toDegrees(double rads) {
        return rads/Math.PI*180.0;
    }

    /**
     * Distance in metres along a meridian from the equator to latitude phi, as a series in n =
     * (a-b)/(a+b), which is about 0.00168. The series is odd in phi, so southern latitudes give
     * negative arcs.
     */
    public static double meridianArc(double phi){
        double n=(semiMajorAxis-semiMinorAxis)/(semiMajorAxis+semiMinorAxis);
        double alpha=(semiMajorAxis+semiMinorAxis)/2*
                (1+n*n/4+n*n*n*n/64);
        double  beta=-3*n/2+9*Math.pow(n,3)/16
                -3*Math.pow(n,5)/32,
         gamma=15*Math.pow(n,2)/16
                - 15*Math.pow(n,4)/32,
         delta=-35*Math.pow(n,3)/48
                + 105*Math.pow(n,5)/256,
         epsilon=315*Math.pow(n,4)/512;
        double arc = alpha * (phi
                + beta * Math.sin(2 * phi)
                + gamma * Math.sin(4 * phi)
                + delta * Math.sin(6 * phi)
                + epsilon * Math.sin(8 * phi));
        return arc;
    }

    /**
     * Zone 1 gives -177°, zone 31 gives 3°, and zone 60 gives 177°, returned in radians.
     */
    public static double zoneToCentralMeridian(int zone)
    {
        return toRadians((zone * 6 - 183));
    }

    /**
     * Inverse of meridianArc: for a distance y in metres from the equator, returns the latitude in
     * radians whose arc length equals y.
     */
    public static double footpointLatitude(double y) {
        double							/* Precalculate n */
                n = (semiMajorAxis - semiMinorAxis) / (semiMajorAxis + semiMinorAxis),
		/* Precalculate alpha */
        alpha = ((semiMajorAxis + semiMinorAxis) / 2)
                * (1 + (n*n / 4) + (n*n*n*n / 64)),
		/* Precalculate y */
        yPrecalc = y / alpha;
        double		/* Precalculate beta */
        beta = (3 * n / 2) + (-27 * Math.pow(n, 3) / 32) + (269 * Math.pow(n, 5) / 512),
		/* Precalculate gamma */
        gamma = (21 * n*n / 16) + (-55 * n*n*n*n / 32),
		/* Precalculate delta */
        delta = (151 * Math.pow(n, 3) / 96) + (-417 * Math.pow(n, 5) / 128),
		/* Precalculate epsilon */
        epsilon = 1097 * Math.pow(n, 4) / 512;

		/* Now calculate the sum of the series */
        return (yPrecalc
                + (beta * Math.sin(2 * yPrecalc))
                + (gamma * Math.sin(4 * yPrecalc))
                + (delta * Math.sin(6 * yPrecalc))
                + (epsilon * Math.sin(8 * yPrecalc)));
    }

    /**
     * result[0] is the east-west offset from the central meridian and result[1] the distance from
     * the equator, both in metres. South of the equator result[1] is negative, since no false
     * northing is added.
     */
    public static void latLonToUtm (double latitude, double longitude, double centralMeridian, double [] result)
    {
		/*
		 * Convert latitude/longitude (in radians) to transverse Mercator coordinates.
		 * East longitudes are positive, west longitudes are negative.
		 * North latitudes are positive, south latitudes are negative.
		 */
        double N, T, T2, M;
        double dLong;
		/*
		 * Get value of M (distance from equator to latitude measured along a meridian)
		 */
        M = meridianArc(latitude);
		/*
		 * Second eccentricity squared
		 */
        double ee = (semiMajorAxis*semiMajorAxis - semiMinorAxis*semiMinorAxis) / (semiMinorAxis*semiMinorAxis);
        double ex = ee * Math.pow(Math.cos(latitude),2);
		/*
		 * Radius of curvature in the prime vertical
		 */
        N = semiMajorAxis*semiMajorAxis / ( semiMinorAxis*Math.sqrt(1+ex) );
        T = Math.tan(latitude);
        T2 = T * T;
        dLong = longitude - centralMeridian;
		/*
		 * x coordinate, relative to the central meridian (no false easting is added)
		 */
        double eastingA= dLong*Math.cos(latitude)*N;
        double eastingB= Math.pow(dLong,3)*N/6*Math.pow(Math.cos(latitude),3)*(1-T2+ex);
        double eastingC= Math.pow(dLong,5)*N/120*Math.pow(Math.cos(latitude),5)*(5-18*T2+T2*T2+14*ex-58*T2*ex);
        double eastingD= Math.pow(dLong,7)*N/5040*Math.pow(Math.cos(latitude),7)*(61-479*T2+179*T2*T2-T2*T2*T2);
        result[0] = eastingA + eastingB + eastingC + eastingD;

		/*
		 * y coordinate, referenced to the equator
		 */
        double northing1 = M + T/2*N*Math.pow(Math.cos(latitude),2)*Math.pow(dLong,2);
        double northing2 = northing1 + T/24*N*Math.pow(Math.cos(latitude),4)*Math.pow(dLong,4)*(5-T2+9*ex+4*ex*ex);
        result[1] = northing2 + T/720*N*Math.pow(Math.cos(latitude),6)*Math.pow(dLong,6)*(61-58*T2+T2*T2+270*ex-330*T2*ex) + T/40320*N*Math.pow(Math.cos(latitude),8)*Math.pow(dLong,8)*(1385-3111*T2+543*T2*T2-T2*T2*T2);
    }

    /**
     * Takes x and y in the same form latLonToUtm produces, relative to the central meridian and
     * the equator, with no false offsets. Writes latitude to result[0] and longitude to result[1],
     * in radians.
     */
    public static void utmToLatLon(double x, double y, double centralMeridian, double [] result) {
        double easting = x;
        double northing = y;

        // The footpoint latitude comes first because every coefficient below depends on it.
        double
        	latitude = footpointLatitude(northing),
                longitude;
        double
            ee = (semiMajorAxis*semiMajorAxis - semiMinorAxis*semiMinorAxis) / (semiMinorAxis*semiMinorAxis),
            ex = ee * Math.pow(Math.cos(latitude), 2),
            N = semiMajorAxis*semiMajorAxis / ( semiMinorAxis*Math.sqrt(1+ex)),
            T = Math.tan(latitude),
            T2 = T*T,
        T4 = T2*T2,
        T6 = T4*T2,
            x1frac= 1/( Math.cos(latitude)*N),
            x2frac= T/(2*N*N),
            x3frac= 1 / (6*Math.pow(N,3)*Math.cos(latitude)),
            x4frac= T / (24*Math.pow(N,4)),
            x5frac= 1 / (120*Math.pow(N,5)*Math.cos(latitude)),
            x6frac= T / (720*Math.pow(N,6)),
            x7frac= 1 / (5040 * Math.pow(N,7) * Math.cos(latitude)),
            x8frac= T / (40320*Math.pow(N,8));

        double x2poly= -1-ex;
        double x3poly= -1-2*T2-ex;
        double x4poly= 5+3*T2+6*ex-6*T2*ex-3*(ex*ex)-9*T2*(ex*ex);
        double x5poly= 5+28*T2+24*T4+6*ex+8*T2*ex;
        double x6poly= -61-90*T2-45*T4-107*ex+162*T2*ex;
        double x7poly= -61-662*T2-1320*T4-720*(T6);
        double x8poly= 1385+3633*T2+4095*T4 + 1575*(T6);

		/* Calculate the latitude and longitude in radians */
        latitude = latitude + x2frac*x2poly*(easting*easting) + x4frac*x4poly*Math.pow(easting,4) + x6frac*x6poly*Math.pow(easting,6) + x8frac*x8poly*Math.pow(easting,8);
        longitude = centralMeridian + x1frac*easting+ x3frac*x3poly*Math.pow(easting,3) + x5frac*x5poly*Math.pow(easting,5) + x7frac*x7poly*Math.pow(easting,7);

        result[0] = latitude;
        result[1] = longitude;
    }

    /**
     * Six-degree zones counted from -180: for example, -180 gives 1, 3 gives 31, and 179.9 gives
     * 60.
     */
    public static int longitudeToZone(double lon) {
        return (1 + (int) Math.floor((180 + lon) / 6));
    }

}
