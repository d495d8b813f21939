package com.welraren.geo.path;

public class EarthConstants {

    /* Radius of the circle of latitude at the given latitude, in metres */
    public static class LatitudeRadius {
        public double radius = 6.371009E06;
        public LatitudeRadius(double latitudeDegree) {
            radius = Math.cos(Math.toRadians(latitudeDegree)) * 6.371009E06;
        }
    }

    /**
     * First eccentricity, the square root of the WGS84 eccentricity squared, about 0.0818.
     */
    private static final double eccentricity = Math.sqrt(0.006694380004260925);
    private static final double halfEccentricity = 0.5*eccentricity;

}
