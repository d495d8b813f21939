/*
 * Adds nothing to IconGenerator but a constructor that passes the context on to it.
 */
package com.welraren.views;

import android.content.Context;

import com.google.maps.android.ui.IconGenerator;

/**
 * Bitmaps of the text labels drawn on the navigator map; IconGenerator does the work.
 */
public class MapLabelGenerator extends IconGenerator {

    public MapLabelGenerator(Context context) {
        super(context);
    }
}
