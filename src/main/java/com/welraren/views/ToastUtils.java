/*
 * Shows a toast at once from a context and a text; both public methods end in the same
 * Toast.makeText call.
 */
package com.welraren.views;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    /**
     * isLong picks Toast.LENGTH_LONG, otherwise Toast.LENGTH_SHORT.
     */
    public static void show(Context context, String text, boolean isLong) {
        Toast.makeText(context, text, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * Passes its arguments unchanged to show.
     */
    public static void showToast(Context context, String text, boolean isLong) {
        show(context, text, isLong);
    }
}
