/*
 * Builds a compound button from XML attributes: the constructor reads the title, icon, divider
 * flag, text size and compact flag from the CustomImageButton styleable, then inflates one of two
 * layouts into itself and pushes those values into the title, image and divider views. All setup
 * happens once, at construction; nothing in this class reapplies the values afterwards.
 */
package com.welraren.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welraren.R;
import com.welraren.material.MaterialTouchableView;

public class CustomImageButton extends MaterialTouchableView {
    boolean showDivider = false;
    boolean compact = false;
    String title = "";
    TextView titleView;
    ImageView imageView;
    View divider;

    Drawable icon;
    private final float textSize;

    public CustomImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes are read with no default style, so only values on the tag or its style apply.
        // The TypedArray is recycled in finally even if a read throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomImageButton, 0, 0);
        try {
            title = a.getString(R.styleable.CustomImageButton_cib_title);
            icon = a.getDrawable(R.styleable.CustomImageButton_cib_icon);
            showDivider = a.getBoolean(R.styleable.CustomImageButton_cib_divider, false);
            // The default of 0 means the layout keeps its own text size. getDimension returns
            // pixels, which is why COMPLEX_UNIT_PX is used below.
            textSize = a.getDimension(R.styleable.CustomImageButton_cib_textSize, 0);
            compact = a.getBoolean(R.styleable.CustomImageButton_cib_compact, false);
        } finally {
            a.recycle();
        }
        inflateContent(context);
    }

    private void inflateContent(Context context) {
        View rootView;
        // compact picks the layout without spacing. Both layouts must provide textName, imageData
        // and divider.
        if (compact) {
            rootView = inflate(context, R.layout.layout_custom_image_button_nospace, this);
        } else {
            rootView = inflate(context, R.layout.layout_custom_image_button, this);
        }

        // A NullPointerException from any lookup or setter here is printed, and the remaining
        // steps are skipped.
        try {
            titleView = (TextView) rootView.findViewById(R.id.textName);
            imageView = (ImageView) rootView.findViewById(R.id.imageData);
            divider = rootView.findViewById(R.id.divider);

            if (!showDivider) {
                divider.setVisibility(View.GONE);
            } else {
                divider.setVisibility(View.VISIBLE);
            }

            if (textSize != 0) {
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
            titleView.setText(title);
            imageView.setImageDrawable(icon);

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
