/*
 * Shows a SeekBar upright by giving the base class swapped width and height when measuring and
 * resizing, then rotating the canvas before it draws. Touches are mapped from y to progress, with
 * the top being max, and each progress change re-runs the swapped size pass.
 */
package com.welraren.material;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class MaterialVirtualSeekBar extends SeekBar {

  public MaterialVirtualSeekBar(Context context) {
    super(context);
  }

  public MaterialVirtualSeekBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public MaterialVirtualSeekBar(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(h, w, oldh, oldw);
  }

  @Override
  public synchronized void setProgress(int progress) {
    super.setProgress(progress);
    onSizeChanged(getWidth(), getHeight(), 0, 0);
  }

  @Override
  protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(heightMeasureSpec, widthMeasureSpec);
    setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
  }

  @Override
  protected void onDraw(Canvas c) {
    // Turning -90 degrees and shifting by the height lays the base's left-to-right track along the
    // view from bottom to top.
    c.rotate(-90);
    c.translate(-getHeight(), 0);

    super.onDraw(c);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (!isEnabled()) {
      return false;
    }

    switch (event.getAction()) {

      case MotionEvent.ACTION_DOWN:

      case MotionEvent.ACTION_MOVE:

      case MotionEvent.ACTION_UP:
        // With max 100 and height 400, a touch at y=100 gives 100 - 25 = 75; y=0 gives max and
        // y=height gives 0.
        setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
        onSizeChanged(getWidth(), getHeight(), 0, 0);
        break;

      case MotionEvent.ACTION_CANCEL:

        break;
    }
    // Returning true keeps the whole gesture here while the view is enabled.
    return true;
  }

}
