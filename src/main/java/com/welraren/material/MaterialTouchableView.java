/*
 * Reports a touch that starts and ends inside this layout as either a click or a horizontal slide,
 * judged on ACTION_UP by how far the finger moved along x since ACTION_DOWN. Both listeners are
 * optional and set separately, and every event still reaches the base layout.
 */
package com.welraren.material;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class MaterialTouchableView extends LinearLayout {

  /**
   * Set on ACTION_DOWN and only read on the ACTION_UP that follows.
   */
  private float touchStartX;
  private OnSlideListener slideListener;
  private OnClickListener clickListener;

  public MaterialTouchableView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        touchStartX = event.getX();
        break;
      case MotionEvent.ACTION_UP:
        float diff = event.getX()-touchStartX;
        // A move of under 8 px either way counts as a click: down at x=100 and up at 105 gives
        // diff 5, a click, while up at 130 gives 30, a right slide.
        if (Math.abs(diff) < 8) {
          if (clickListener != null)
          {
            clickListener.onClick(this);
          }
        } else if(touchStartX < event.getX()) {
          if (slideListener != null) {
            slideListener.onSlideRight();
          }
        } else if(touchStartX > event.getX()) {
          if (slideListener != null) {
            slideListener.onSlideLeft();
          }
        }
        break;
      default:
        break;
    }
    return super.onTouchEvent(event);
  }

  @Override
  public void setOnClickListener(OnClickListener onClickListener) {
    this.clickListener = onClickListener;
    // As View's own setter does: a view that is not clickable takes no ACTION_DOWN, so no ACTION_UP.
    setClickable(true);
  }

  public void setOnSlideListener(OnSlideListener listener)
  {
    this.slideListener = listener;
  }

  // Slide listener
  public interface OnSlideListener
  {
    void onSlideRight();
    void onSlideLeft();
  }
}
