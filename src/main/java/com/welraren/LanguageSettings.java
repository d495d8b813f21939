/*
 * Stores the chosen language as an index in the preference store and maps that index to a
 * two-letter code.
 */
package com.welraren;

public class LanguageSettings {

    private int index =0;

    private static String KEY ="myapp_language";

    public static LanguageSettings load() {
        LanguageSettings t;

        try{
            t= (LanguageSettings) MyApp.getPrefs().getObject(KEY,LanguageSettings.class);
        }
        catch (NullPointerException ue){
            // A NullPointerException during the lookup yields a fresh instance with index 0, which
            // maps to English.
            t = new LanguageSettings();
        }
        return t;
    }

    public String getLanguageCode(){
        // Indexes outside 0 to 6 keep this default "en".
        String code = "en";
        if(index == 0) code = "en";
        else if(index == 1) code = "es";
        else if(index == 2) code = "pt";
        else if(index == 3) code = "it";
        else if(index == 4) code = "fr";
        else if(index == 5) code = "de";
        else if(index == 6) code = "ru";
        return code;
    }

    public int getIndex(){ return index; }
    public void setIndex(int t){
        index = t;
        save();
    }

    public void save() {
        MyApp.getPrefs().putObject(KEY, this);
    }
}
