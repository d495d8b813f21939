package com.welraren;

public class Settings2 {

    private static String PREFS_KEY ="myapp_settings";

    /**
     * These are the values the mode field is meant to hold; setMode does not check the range.
     */
    public static int MODE_NORMAL = 0;
    public static int MODE_SATELLITE = 1;
    public static int MODE_TERRAIN = 2;
    public static int MODE_HYBRID = 3;

    private boolean active = true;
    private String name ="";
    private String address ="";
    private String token="";
    private String region ="";
    private int mode = 0;
    private double scale = 0;
    private double offset = 0;
    /**
     * Read from AppConfig when the object is built: minZoom starts at 10 and maxZoom at 5 with the
     * current values.
     */
    private double minZoom = AppConfig.maxItems;
    private double maxZoom = AppConfig.pageSize;
    private int count = 0;
    private boolean notify= true;
    private boolean vibrate = false;
    private boolean sound = false;
    private boolean autoStart = false;
    private double gain = 1.0;
    private double bias = 1.0;
    /**
     * Holds the version at construction, so a stored object keeps the version it was saved with.
     */
    private String versionName = AppConfig.version;

    /**
     * Never returns null: a missing stored object or any exception gives fresh defaults.
     */
    public static Settings2 load() {
        Settings2 t = null;
        try{
            t = (Settings2) MyApp.getPrefs().getObject(PREFS_KEY,Settings2.class);
            if(t == null) t = new Settings2();
        }catch(Exception e){
            t = new Settings2();
        }
        return t;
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
        minZoom = AppConfig.maxItems;
        maxZoom = AppConfig.pageSize;
        count = 0;
        notify= true;
        vibrate = false;
        sound = false;
        autoStart = false;
        gain = 1.0;
        bias = 1.0;
        versionName = AppConfig.version;
        this.save();
    }

    /**
     * Every setter saves the whole object, so changing three fields costs three writes.
     */
    public boolean isActive(){ return active; }
    public void setActive(boolean t){
        active = t;
        this.save();
    }


    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
        this.save();
    }


    public String getAddress() { return address; }
    public void setAddress(String address) {
        this.address = address;
        this.save();
    }


    public String getToken() { return token; }
    public void setToken(String token) {
        this.token = token;
        this.save();
    }


    public String getRegion() { return region; }
    public void setRegion(String region) {
        this.region = region;
        this.save();
    }


    public int getMode() { return mode; }
    public void setMode(int t) {
        mode = t;
        this.save();
    }


    public double getScale() { return scale; }
    public void setScale(double t) {
        scale = t;
        this.save();
    }


    public double getOffset() { return offset; }
    public void setOffset(double t) {
        offset = t;
        this.save();
    }


    public double getMinZoom() { return minZoom; }
    public void setMinZoom(double t) {
        minZoom = t;
        this.save();
    }


    public double getMaxZoom() { return maxZoom; }
    public void setMaxZoom(double t) {
        maxZoom = t;
        this.save();
    }


    public int getCount() { return count; }
    public void setCount(int t) {
        count = t;
        this.save();
    }


    public boolean isNotify() { return notify; }
    public void setNotify(boolean t) {
        notify = t;
        this.save();
    }


    public boolean isVibrate() { return vibrate; }
    public void setVibrate(boolean t){
        vibrate = t;
        this.save();
    }


    public boolean isSound() { return sound; }
    public void setSound(boolean t) {
        sound = t;
        this.save();
    }


    public boolean isAutoStart() { return autoStart; }
    public void setAutoStart(boolean t) {
        autoStart = t;
        this.save();
    }


    public double getGain() { return gain; }
    public void setGain(double t) {
        gain = t;
        this.save();
    }


    public double getBias() { return bias; }
    public void setBias(double t) {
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
        MyApp.getPrefs().putObject(PREFS_KEY, this);
    }

}
