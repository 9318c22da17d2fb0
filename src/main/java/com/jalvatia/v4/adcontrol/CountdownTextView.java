/*
 * A text view on a shape-drawn background that counts down a time, 15 by default and changed
 * through setTime, while a java.util.Timer runs a task once a second. startTimer must come before
 * stopTimer, which drops the timer, listener, pending callback and handler.
 */
package com.jalvatia.v4.adcontrol;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Timer;

public class CountdownTextView extends TextView {
  TimeoutListener onTimeoutListener = null;
  String unitText = "秒";
  int time = 15;

  private Timer timer = null;
  /**
   * Created with the view, so it is bound to the looper of the thread that constructs it.
   */
  Handler handler = new Handler();

  int shapeWidth = 120;
  int shapeHeight = 70;
  Shape shape;
  Runnable pendingRunnable = new TimeoutRunnable(this);

  public CountdownTextView(Context context) {
    super(context);
    // Must be set before createBackground, which wraps this.shape.
    this.shape = new BackgroundShape(this);
    setBackgroundDrawable(createBackground());
    setTextColor(Color.WHITE);
    setTextSize(18.0F);

    setPadding(10, 7, 10, 7);
    setGravity(Gravity.CENTER);
    setHeight(dpToPx(30));
    getViewTreeObserver().addOnPreDrawListener(
      new PreDrawListener(this));
  }

  private int dpToPx(int dp)
  {
    return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
  }

  private Drawable createBackground()
  {
    ShapeDrawable drawable = new ShapeDrawable();
    drawable.setShape(this.shape);
    return drawable;
  }

  public void startTimer() {
    this.timer = new Timer();
    // Delay 0 runs the first tick at once, then every 1000 ms.
    this.timer.schedule(new CountdownTask(this), 0L, 1000L);
  }

  /**
   * Call once, after startTimer: timer and handler are used before being nulled.
   */
  public void stopTimer() {
    this.timer.cancel();
    this.timer = null;
    this.onTimeoutListener = null;
    this.handler.removeCallbacks(this.pendingRunnable);
    this.handler = null;
  }

  public void setOnTimeoutListener(TimeoutListener listener)
  {
    this.onTimeoutListener = listener;
  }

  public void setTime(int time)
  {
    this.time = time;
  }
}
