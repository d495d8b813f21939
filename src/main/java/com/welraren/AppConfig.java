package com.welraren;

public class AppConfig {
    public static boolean debug = false;
    public static boolean verbose = false;
    public static int timeoutMs = 1000;
    public static double threshold = 20;
    public static int retries = 3;
    public static int batchSize = 2;
    public static int maxItems = 10;
    public static int pageSize = 5;
    public static int level = 1;
    public static int mode = 2;
    /**
     * Copies the value of mode once at class initialization, so later changes to mode leave
     * defaultMode at 2.
     */
    public static int defaultMode = mode;
    public static boolean enabled = true;
    public static String version = "1.1.0-20170503";
    public static boolean strict = false;
}
