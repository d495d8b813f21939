package com.welraren;

public class AppConfig {
    public static boolean debug = false;
    public static boolean verbose = false;
    public static int sampleDelayMs = 1000;
    public static double threshold = 20;
    public static int routeLineWidth = 3;
    public static int batchSize = 2;
    public static int defaultGpsPrefWidth = 10;
    public static int defaultGpsPrefHeight = 5;
    public static int demoStraight = 1;
    public static int demoJitter = 2;
    /**
     * Copies the value of demoJitter once at class initialization, so later changes to demoJitter
     * leave demoMotion at 2.
     */
    public static int demoMotion = demoJitter;
    public static boolean enabled = true;
    public static String version = "1.1.0-20170503";
    public static boolean strict = false;
}
