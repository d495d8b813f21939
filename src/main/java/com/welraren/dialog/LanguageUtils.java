/*
 * Shows the language picker and applies the chosen locale. Picking a different entry stores its
 * index, updates the settings row, and switches the default locale and the resource configuration.
 * It then finishes the settings activity and starts the map activity in a fresh task, so screens
 * are rebuilt with the new strings.
 */
package com.welraren.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.welraren.MyApp;
import com.welraren.R;
import com.welraren.activity.Map.MaterialMapActivity;
import com.welraren.activity.Setting.SettingActivity;
import com.welraren.custom.SettingItem;

import java.util.Locale;

public class LanguageUtils {

    private static Locale currentLocale;
    /**
     * Positions must line up with setLocaleByIndex: 0 English "en" through 6 Russian "ru", with
     * index 5 mapped to "de".
     */
    public static String languageNames[] = new String[]{"English", "Spanish", "Portuguese", "Italian", "French", "Germany", "Russian"};
    public static void showLanguageDialog(final SettingActivity activity, final SettingItem item) {
        // The stored index preselects the matching entry in the list.
        final int currentIndex = MyApp.getLanguage().getIndex();

        new MaterialDialog.Builder(activity)
                .title(R.string.title_choose_language)
                .items(languageNames)
                .cancelable(false)
                .itemsCallbackSingleChoice(currentIndex, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // Picking the language that is already selected changes nothing and
                        // returns false.
                        if (which != currentIndex) {
                            MyApp.getLanguage().setIndex(which);
                            item.setInfo(languageNames[which]);
                            setLocaleByIndex(activity, which);
                            activity.finish();
                            Intent i = new Intent(activity, MaterialMapActivity.class);
                            // Clearing the task leaves the new map activity as the only screen in
                            // the back stack.
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            activity.startActivity(i);
                            return true;
                        }
                        return false;
                    }
                })
                .show();
    }

    /**
     * Sets the process-wide default locale and pushes a configuration carrying only that locale
     * into the given context's resources.
     */
    public static void setLocale(Context context, String language){
        currentLocale = new Locale(language);
        Locale.setDefault(currentLocale);
        Configuration config = new Configuration();
        config.locale = currentLocale;
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    /**
     * An index outside 0 to 6 matches no branch and leaves the locale unchanged.
     */
    public static void setLocaleByIndex(Context context, int position){
        if (position == 0){
            setLocale(context, "en");
        }else if(position == 1){
            setLocale(context, "es");
        }else if(position == 2){
            setLocale(context, "pt");
        }else if(position == 3){
            setLocale(context, "it");
        }else if(position == 4){
            setLocale(context, "fr");
        }else if(position == 5){
            setLocale(context, "de");
        }else if(position == 6){
            setLocale(context, "ru");
        }
    }
}
