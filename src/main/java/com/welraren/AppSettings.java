/*
 * Keeps the app's settings as one object stored through MyApp.getPrefs() under a single key. load
 * reads it back or builds defaults, every setter changes one field and writes the whole object
 * again, and reset restores every default and writes once. Callers work on an instance from load.
 * Two instances loaded separately do not see each other's changes, and whichever saves last
 * overwrites the other.
 */
package com.welraren;

// The field names are the keys of the stored JSON; the accessors say what each one holds.
public class AppSettings {

    /**
     * Shared by load and save; changing it leaves the previously stored settings unread.
     */
    private static String PREFS_KEY ="myapp_settings";

    /**
     * These are the values the mode field is meant to hold; setGpsSource does not check the range.
     */
    public static int GPS_DEMO = 0;
    public static int GPS_BUILT_IN = 1;
    public static int GPS_BLUETOOTH = 2;
    public static int GPS_SERIAL = 3;

    /**
     * Renaming any of these fields changes its JSON key, so a value stored under the old name is
     * no longer read back.
     */
    private boolean active = true;
    private String name ="";
    private String address ="";
    private String token="";
    private String region ="";
    /**
     * 0 is GPS_DEMO, so fresh settings start in demo mode.
     */
    private int mode = 0;
    /**
     * scale and offset hold the GPS X and Y offsets; both start at 0.
     */
    private double scale = 0;
    private double offset = 0;
    /**
     * Read from AppConfig when the object is built: minZoom starts at 10 and maxZoom at 5 with the
     * current values.
     */
    private double minZoom = AppConfig.defaultGpsPrefWidth;
    private double maxZoom = AppConfig.defaultGpsPrefHeight;
    private int count = 0;
    private boolean notify= true;
    private boolean vibrate = false;
    private boolean sound = false;
    private boolean autoStart = false;
    /**
     * gain is the speed alarm limit and bias the bar alarm distance; both start at 1.0.
     */
    private double gain = 1.0;
    private double bias = 1.0;
    /**
     * Holds the version at construction, so a stored object keeps the version it was saved with.
     */
    private String versionName = AppConfig.version;

    /**
     * Never returns null: a missing stored object or any exception gives fresh defaults.
     */
    public static AppSettings load() {
        AppSettings settings = null;
        try{
            // getObject giving null means nothing is stored under the key yet, and the next line
            // turns that into defaults.
            settings = (AppSettings) MyApp.getPrefs().getObject(PREFS_KEY,AppSettings.class);
            if(settings == null) settings = new AppSettings();
        }catch(Exception e){
            // A stored object that cannot be read is not replaced here; it stays stored until the
            // next save writes over it.
            settings = new AppSettings();
        }
        return settings;
    }

    /**
     * Repeats the field initializers, so both places must change together when a field is added;
     * saves once at the end.
     */
    public void reset() {
        active = true;
        name = "";
        address = "";
        token = "";
        region = "";
        mode = 0;
        scale = 0;
        offset = 0;
        minZoom = AppConfig.defaultGpsPrefWidth;
        maxZoom = AppConfig.defaultGpsPrefHeight;
        count = 0;
        notify= true;
        vibrate = false;
        sound = false;
        autoStart = false;
        gain = 1.0;
        bias = 1.0;
        versionName = AppConfig.version;
        // Writing here makes the reset last even if the caller never calls a setter afterwards.
        this.save();
    }

    /**
     * Every setter saves the whole object, so changing three fields costs three writes.
     */
    public boolean isMetric(){ return active; }
    public void setMetric(boolean t){
        active = t;
        this.save();
    }


    public String getVehicleId() {
        return name;
    }
    public void setVehicleId(String vehicleId) {
        this.name = vehicleId;
        this.save();
    }


    public String getFieldId() { return address; }
    public void setFieldId(String fieldId) {
        this.address = fieldId;
        this.save();
    }


    public String getCropSeasonId() { return token; }
    public void setCropSeasonId(String cropSeasonId) {
        this.token = cropSeasonId;
        this.save();
    }


    public String getOperationId() { return region; }
    public void setOperationId(String operationId) {
        this.region = operationId;
        this.save();
    }


    public int getGpsSource() { return mode; }
    public void setGpsSource(int t) {
        mode = t;
        this.save();
    }


    public double getGpsOffsetX() { return scale; }
    public void setGpsOffsetX(double t) {
        scale = t;
        this.save();
    }


    public double getGpsOffsetY() { return offset; }
    public void setGpsOffsetY(double t) {
        offset = t;
        this.save();
    }


    public double getGpsPrefWidth() { return minZoom; }
    public void setGpsPrefWidth(double t) {
        minZoom = t;
        this.save();
    }


    public double getGpsPrefHeight() { return maxZoom; }
    public void setGpsPrefHeight(double t) {
        maxZoom = t;
        this.save();
    }


    public int getGpsFrequency() { return count; }
    public void setGpsFrequency(int t) {
        count = t;
        this.save();
    }


    public boolean isLiveArea() { return notify; }
    public void setLiveArea(boolean t) {
        notify = t;
        this.save();
    }


    public boolean isSbas() { return vibrate; }
    public void setSbas(boolean t){
        vibrate = t;
        this.save();
    }


    public boolean isBarAlarm() { return sound; }
    public void setBarAlarm(boolean t) {
        sound = t;
        this.save();
    }


    public boolean isSpeedAlarm() { return autoStart; }
    public void setSpeedAlarm(boolean t) {
        autoStart = t;
        this.save();
    }


    public double getSpeedAlarmLimit() { return gain; }
    public void setSpeedAlarmLimit(double t) {
        gain = t;
        this.save();
    }


    public double getBarAlarmDistance() { return bias; }
    public void setBarAlarmDistance(double t) {
        bias = t;
        this.save();
    }


    public String getVersionName() { return versionName; }
    public void setVersionName(String t) {
        versionName = t;
        this.save();
    }


    /**
     * Writes under the same key that load reads, overwriting the previous copy.
     */
    public void save() {
        // Writes the current value of every field, so a change to one field also stores whatever
        // the other fields hold in this instance.
        MyApp.getPrefs().putObject(PREFS_KEY, this);
    }

}
