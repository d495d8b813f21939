/*
 * Single-choice dialog between metric and imperial units. Picking the entry that is not current
 * stores the metric flag and updates the settings row text.
 */
package com.welraren.dialog;

import android.content.Context;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.welraren.MyApp;
import com.welraren.R;
import com.welraren.custom.SettingItem;

public class UnitDialog {
    /**
     * Order matters: index 0 is metric, index 1 is imperial.
     */
    public static String unitNames[] = new String[]{"ha/meter/Km", "acre/feet/Mile"};
    public static void showUnitDialog(Context context, final SettingItem item) {
        // isMetric true maps to index 0 (ha/meter/Km), false to index 1.
        final int currentIndex = MyApp.getSettings().isMetric() ? 0 : 1;

        new MaterialDialog.Builder(context)
                .title(R.string.title_choose_unit)
                .items(unitNames)
                .cancelable(false)
                .itemsCallbackSingleChoice(currentIndex, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        if (which != currentIndex) {
                            // which == 0 stores metric true; for example, picking index 1 stores
                            // false and shows "acre/feet/Mile".
                            MyApp.getSettings().setMetric(which == 0);
                            item.setInfo(unitNames[which]);
                            return true;
                        }
                        return false;
                    }
                })
                .show();
    }
}
