/*
 * Subclass of ViewFlipper with no behaviour of its own.
 */
package com.welraren.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * The help pages' flipper, declared in the layout under this class.
 */
public class CustomViewFlipper extends ViewFlipper {

    /**
     * The two-argument constructor is the one layout inflation calls.
     */
    public CustomViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
