/*
 * Serves as the application object: it records itself for static context access, sets up crash
 * reporting, a storage folder and the image loader at startup, and lazily creates shared settings,
 * language, profile and preference objects on first request. getPrefs relies on getContext, so
 * preference-backed loads work only after the constructor has run.
 */
package com.welraren;

import io.fabric.sdk.android.Fabric;

import android.content.Context;
import android.os.Environment;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.orm.SugarApp;
import com.welraren.user.UserProfile;
import com.welraren.util.NetworkUtils;
import com.welraren.util.PreferenceStore;

import java.io.File;
import java.io.IOException;

public class MyApp extends SugarApp {

    private static MyApp instance;
    private static PreferenceStore prefs = null;
    private static AppSettings settings = null;
    private static LanguageSettings language = null;
    private static UserProfile userProfile = null;

    /**
     * Setting instance here makes getContext return this object; before construction it returns
     * null.
     */
    public MyApp(){
        instance = this;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        new NetworkUtils(getApplicationContext());

        Fabric.with(this, new Crashlytics());

        // Creates the DroidGuide folder on external storage and its Cache subfolder, which becomes
        // the image loader's disk cache.
        File path = new File(Environment.getExternalStorageDirectory() + "/DroidGuide");
        if (!path.exists()) {
            path.mkdir();
        }
        File cachePath = new File(path, "Cache");
        cachePath.mkdirs();
        try{


            // Uses four threads, a frequency-limited memory cache of 2 * 1024 * 1024 = 2,097,152
            // bytes and an LRU disk cache of 33,554,432 bytes with hash-code file names.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                    .threadPoolSize(4)
                    .threadPriority(3)
                    .memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache(2 * 1024 * 1024)) // 2 Mb
                    .diskCache(new LruDiskCache(cachePath, // 32 Mb
                            new com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator(), 32L * 1024 * 1024))
                    .defaultDisplayImageOptions(com.nostra13.universalimageloader.core.DisplayImageOptions.createSimple()).build();

            com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(config);

        }

        catch (IOException|IllegalArgumentException e) {
            // On failure the trace is printed and startup continues with the image loader not
            // initialized.
            e.printStackTrace();
        }


    }

    public static AppSettings getSettings(){
        if(settings == null) settings = AppSettings.load();
        return settings;
    }

    public static UserProfile getUserProfile() {
        if(userProfile == null) userProfile = UserProfile.getInstance();
        return userProfile;
    }

    public static LanguageSettings getLanguage() {
        if(language == null) language = LanguageSettings.load();
        return language;
    }

    public static PreferenceStore getPrefs(){
        if(prefs == null) prefs = new PreferenceStore(MyApp.getContext());
        return prefs;
    }

    public static Context getContext(){
        return instance;
    }
}
