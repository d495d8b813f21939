/*
 * Builds a bare dialog holding one image view with the given drawable, for use as a progress
 * indicator; callers show and dismiss it like any Dialog.
 */
package com.welraren.custom;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ImageView;

/**
 * Shows only the given progress icon, without title or frame, while a request runs.
 */
public class LoadingDialog extends Dialog {

    /**
     * requestWindowFeature has to come before setContentView, or Android throws. The transparent
     * background removes the default dialog frame, so only the image shows.
     */
    public LoadingDialog(Context context, int drawableRes) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ImageView imageView = new ImageView(context);
        imageView.setImageResource(drawableRes);
        setContentView(imageView);
    }
}
