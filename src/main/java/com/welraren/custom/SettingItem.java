/*
 * Settings row built from XML attributes. The constructor reads the title, the info text, whether
 * to show info and a checkbox, and the initial checked state, then inflates layout_setting_item
 * into itself and applies those values. Clicks are routed by hand: setOnClickListener only stores
 * the listener, and dispatchTouchEvent and dispatchKeyEvent call it on release events before
 * passing the event on. Taps on the checkbox go separately to a CheckedListener with the new
 * state.
 */
package com.welraren.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welraren.R;

/**
 * Row in the settings screen with a title, optional info text and optional checkbox.
 */
public class SettingItem extends LinearLayout {
    boolean showInfo = false;
    boolean showCheckBox = false;
    boolean checked = false;
    /**
     * Receives the checkbox state after each tap on it. While it is null, taps are not reported.
     */
    CheckedListener checkedListener = null;
    String title = "";
    String info = "";
    TextView titleView;
    TextView infoView;
    CheckBox checkBox;
    private View rootView;
    /**
     * Kept here rather than in View, because setOnClickListener is overridden and never calls
     * super.
     */
    private View.OnClickListener clickListener;

    public SettingItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes come only from the tag or its style. The array is recycled in finally even if
        // a read fails.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SettingItem, 0, 0);
        try {
            title = a.getString(R.styleable.SettingItem_si_title);
            info = a.getString(R.styleable.SettingItem_si_info);
            showInfo = a.getBoolean(R.styleable.SettingItem_si_showInfo, false);
            showCheckBox = a.getBoolean(R.styleable.SettingItem_si_showCheckBox, false);
            checked = a.getBoolean(R.styleable.SettingItem_si_checked, false);
        } finally {
            a.recycle();
        }
        inflateContent(context);
    }

    public void setCheckedListener(CheckedListener checkedListener) {
        this.checkedListener = checkedListener;
    }

    private void inflateContent(Context context) {
        rootView = inflate(context, R.layout.layout_setting_item, this);
        // A NullPointerException from a lookup or setter here is printed, and the remaining steps,
        // including setting the title, are skipped.
        try {
            titleView = (TextView) rootView.findViewById(R.id.textTitle);
            infoView = (TextView) rootView.findViewById(R.id.textInfo);
            checkBox = (CheckBox) rootView.findViewById(R.id.check);

            // By the time onClick runs, the checkbox has already toggled, so isChecked() gives the
            // new state.
            checkBox.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkedListener != null) {
                        checkedListener.onChecked(isChecked());
                    }
                }
            });

            // The initial info text and checked state are applied only when their views are shown.
            // A hidden checkbox keeps the layout's default state.
            if (!showInfo) {
                infoView.setVisibility(View.GONE);
            } else {
                setInfo(info);
            }

            if (!showCheckBox) {
                checkBox.setVisibility(View.GONE);
            } else {
                setChecked(this.checked);
            }

            setTitle(title);

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void setTitle(String text) {
        titleView.setText(text);
    }

    public void setInfo(String text) {
        infoView.setText(text);
    }

    /**
     * Does not fire the CheckedListener, which is reached only through a click on the checkbox.
     */
    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Any ACTION_UP that reaches this row counts as a click, including a release over the
        // checkbox or at the end of a drag. The event is still passed to the children, and their
        // result is returned.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (this.clickListener != null) {
                this.clickListener.onClick(this);
            }
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            // Only centre and Enter releases count as a click; other keys just pass through.
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER ||
                    event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                if (this.clickListener != null) {
                    this.clickListener.onClick(this);
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        this.clickListener = l;
    }

    public interface CheckedListener {
        void onChecked(boolean checked);
    }

}
