package com.welraren;

/**
 * Attribute arrays for obtainStyledAttributes in the custom views. They are the declare-styleable
 * arrays of res/values/attrs.xml, whose attrs are named so that their index order is the order the
 * views read them in.
 */
public class StyleIds {
    public static class Styleable {
        public static final int[] CustomImageButton = R.styleable.CustomImageButton;
        public static final int[] SettingItem = R.styleable.SettingItem;
    }
}
