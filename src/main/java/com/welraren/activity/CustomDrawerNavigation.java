/*
 * Side drawer that inflates its layout into itself and sends every button click and every slide
 * gesture back to itself. It has two parts that slide in and out: the main panel and a web frame
 * nested behind buttonWB, which only toggles the web frame. Any other button closes both parts and
 * passes the clicked view id to the listener. A slide right opens the panel and a slide left
 * closes it. The open flags change at once, while hiding waits for a delayed check so that a part
 * reopened during its out-animation stays visible.
 */
package com.welraren.activity;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.welraren.R;
import com.welraren.custom.CustomImageButton;
import com.welraren.material.MaterialTouchableView;

public class CustomDrawerNavigation extends LinearLayout implements View.OnClickListener, MaterialTouchableView.OnSlideListener {

    /**
     * The id passed is the clicked view's resource id, such as R.id.buttonMap, not a position.
     */
    public static interface OnItemSelectedListener {
        void onItemSelected(int id);
    }

    protected CustomImageButton
            buttonMap,
            buttonTasks,
            buttonFields,
            buttonRating,
            buttonSettings,
            buttonHelp,
            buttonWB,
            buttonFeedback,
            buttonLogout;

    private LinearLayout webFrame;
    private ScrollView panel;
    private MaterialTouchableView leftLayout;
    private OnItemSelectedListener itemSelectedListener;
    /**
     * Both flags change as soon as a show or hide starts, before any animation ends; the delayed
     * hide runnables read them to decide whether to apply GONE.
     */
    private boolean panelOpen = false;
    private boolean webOpen = false;
    Handler handler = new Handler();
    /**
     * Kept to load the slide animations on each visibility change.
     */
    private Context context;

    public CustomDrawerNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflateLayout(context);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.itemSelectedListener = listener;
    }

    View drawerView;

    private void inflateLayout(Context context) {
        // Because this view is passed as the root, the layout's children attach to this view and
        // the returned view is this view itself.
        drawerView = inflate(context, R.layout.material_drawer_navigator, this);
        bindViews(drawerView);
    }

    @Override
    public void onClick(View v) {

        // buttonWB only toggles the web frame and is never forwarded. Any other click, including
        // buttonWeb and buttonFB, closes both parts before the listener runs; with no listener
        // set, those clicks do nothing.
        if (v.getId() == R.id.buttonWB) {
            setWebVisible(!webOpen);
        } else if (null != itemSelectedListener) {
            setPanelVisible(false);
            setWebVisible(false);
            itemSelectedListener.onItemSelected(v.getId());
        }
    }

    private void bindViews(View view) {

        buttonMap = (CustomImageButton) view.findViewById(R.id.buttonMap);
        buttonMap.setOnClickListener(this);

        buttonTasks = (CustomImageButton) view.findViewById(R.id.buttonTasks);
        buttonTasks.setOnClickListener(this);

        buttonFields = (CustomImageButton) view.findViewById(R.id.buttonFields);
        buttonFields.setOnClickListener(this);

        buttonRating = (CustomImageButton) view.findViewById(R.id.buttonRating);
        buttonRating.setOnClickListener(this);

        buttonSettings = (CustomImageButton) view.findViewById(R.id.buttonSettings);
        buttonSettings.setOnClickListener(this);

        buttonHelp = (CustomImageButton) view.findViewById(R.id.buttonHelp);
        buttonHelp.setOnClickListener(this);

        buttonWB = (CustomImageButton) view.findViewById(R.id.buttonWB);
        buttonWB.setOnClickListener(this);

        buttonFeedback = (CustomImageButton) view.findViewById(R.id.buttonFeedback);
        buttonFeedback.setOnClickListener(this);

        buttonLogout = (CustomImageButton) view.findViewById(R.id.buttonLogout);
        buttonLogout.setOnClickListener(this);

        // buttonWeb and buttonFB have no fields but still route their clicks through onClick.
        findViewById(R.id.buttonWeb).setOnClickListener(this);
        findViewById(R.id.buttonFB).setOnClickListener(this);

        webFrame = (LinearLayout) view.findViewById(R.id.frameWB);
        panel = (ScrollView) view.findViewById(R.id.layoutPanel);
        leftLayout = (MaterialTouchableView) view.findViewById(R.id.layoutLeft);

        // The left area and each button report slides, so a swipe that starts on a button still
        // opens or closes the panel.
        leftLayout.setOnSlideListener(this);
        buttonMap.setOnSlideListener(this);
        buttonFeedback.setOnSlideListener(this);
        buttonFields.setOnSlideListener(this);
        buttonHelp.setOnSlideListener(this);
        buttonLogout.setOnSlideListener(this);
        buttonRating.setOnSlideListener(this);
        buttonTasks.setOnSlideListener(this);
        buttonSettings.setOnSlideListener(this);
        buttonWB.setOnSlideListener(this);
    }

    public void setPanelVisible(boolean visible) {

        Animation slideIn = AnimationUtils.loadAnimation(context, R.anim.right_in);
        Animation slideOut = AnimationUtils.loadAnimation(context, R.anim.left_out);
        // Set before the animations start, so togglePanel and the slide handlers see the new state
        // at once.
        panelOpen = visible;

        if (visible) {
            panel.setVisibility(VISIBLE);
            panel.startAnimation(slideIn);
        } else {
            panel.startAnimation(slideOut);
            // The 220 ms delay lets the out-animation play before the view is removed from layout;
            // a panel opened again meanwhile stays.
            handler.postDelayed(new Runnable() {
                public void run() {
                    // The 220 ms delay lets the out-animation play; if the panel was reopened in
                    // the meantime, panelOpen is true and the view stays visible.
                    if (!panelOpen) panel.setVisibility(GONE);
                }
            }, 220);
            // Closing the panel also resets webOpen, so the next opening shows the panel with the
            // web frame shut.
            if (webOpen) setWebVisible(false);
        }
    }

    /**
     * Same show and hide pattern as the panel, applied to the web frame; it is called only by
     * buttonWB clicks, by clicks on other buttons and by the panel closing.
     */
    private void setWebVisible(boolean visible) {

        Animation slideIn = AnimationUtils.loadAnimation(context, R.anim.right_in);
        Animation slideOut = AnimationUtils.loadAnimation(context, R.anim.left_out);
        webOpen = visible;

        if (visible) {
            webFrame.setVisibility(VISIBLE);
            webFrame.startAnimation(slideIn);
        } else {
            webFrame.startAnimation(slideOut);
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (!webOpen) webFrame.setVisibility(GONE);
                }
            }, 220);
        }
    }

    /**
     * Used by the screen's own drawer button, which has no other way to read panelOpen.
     */
    public void togglePanel() {
        setPanelVisible(!panelOpen);
    }

    @Override
    public void onSlideLeft() {
        // The guards keep repeated slides in the same direction from replaying the animation.
        if (panelOpen)
            setPanelVisible(false);
    }

    @Override
    public void onSlideRight() {
        if (!panelOpen)
            setPanelVisible(true);
    }
}
