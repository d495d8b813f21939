/*
 * Full-screen help screen that flips pages of a CustomViewFlipper when the user swipes
 * horizontally on either of two logo images. One touch listener serves both images: it records the
 * x position on touch down and compares it on release to go to the previous or next page with
 * matching slide animations. Swipes that start on imageLogo1 never go back and swipes on
 * imageLogo2 never go forward.
 */
package com.welraren.activity;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.welraren.R;
import com.welraren.views.CustomViewFlipper;

public class HelpActivity extends CustomActivity {

    protected CustomViewFlipper flipper;
    protected ImageView logo1, logo2;

    View.OnTouchListener touchListener = new View.OnTouchListener() {
        // Shared by both images, because one listener instance is attached to each.
        private float startX = 0;

        @Override
        public boolean onTouch(View view, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startX = event.getX();
                    break;

                case MotionEvent.ACTION_UP:
                    float endX = event.getX();
                    // Trace: down at x=100 and up at x=300 shows the previous page with the
                    // right-side animations; equal positions, as in a plain tap, change nothing.
                    if (startX < endX) {
                        if (view.getId() != R.id.imageLogo1) {
                            flipper.setInAnimation(HelpActivity.this, R.anim.right_in);
                            flipper.setOutAnimation(HelpActivity.this, R.anim.right_out);
                            flipper.showPrevious();
                        }
                    } else if (startX > endX) {
                        if (view.getId() != R.id.imageLogo2) {
                            flipper.setInAnimation(HelpActivity.this, R.anim.left_in);
                            flipper.setOutAnimation(HelpActivity.this, R.anim.left_out);
                            flipper.showNext();
                        }
                    }
                    break;
            }

            // Returning true for ACTION_DOWN is what makes the view deliver the later ACTION_UP to
            // this listener.
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Set before the layout is applied, so the help pages fill the screen without the status
        // bar.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.setContentView(R.layout.layout_help);

        bindViews();
    }

    private void bindViews() {
        flipper = (CustomViewFlipper) findViewById(R.id.flipper);
        logo1 = (ImageView) findViewById(R.id.imageLogo1);
        logo2 = (ImageView) findViewById(R.id.imageLogo2);
        logo1.setOnTouchListener(touchListener);
        logo2.setOnTouchListener(touchListener);
    }
}
