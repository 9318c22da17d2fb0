/*
 * Lets a horizontal scroller sit inside a vertical ScrollView. On touch down it stops the parent
 * from taking the gesture, and while moving it keeps the gesture only if it is steep enough toward
 * the horizontal; otherwise the parent takes over. setParentView has to be called before touches
 * arrive.
 */
package com.jalvatia.recommend.view;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

public class CustomHSView extends HorizontalScrollView {
	private static final int DEFAULT_GAP = 20;
	private static final double CRITICAL_RATE_VALUE = Math.tan(Math.toRadians(67.5));
	
	private float mDownX;
	private float mDownY;
	
	private ScrollView mParentView;
	
	public CustomHSView(Context context) {
		super(context);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		switch(ev.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				mDownY = ev.getY();
				mDownX = ev.getX();
				mParentView.requestDisallowInterceptTouchEvent(true);
				break;
			default:
				break;
		}
		return super.onInterceptTouchEvent(ev);
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result = false;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// scroll horizontally only for a mostly horizontal gesture, otherwise hand it to the parent
			float xDistance = Math.abs(mDownX - ev.getX());
	        float yDistance = Math.abs(mDownY - ev.getY());
	        float distanceValue = yDistance / xDistance;
	        double criticalRate  = Math.abs(distanceValue);
	        // The limit is tan(67.5°), about 2.41. A move of 30 px across and 50 px down (ratio
	        // 1.67) scrolls this view, while 30 across and 80 down (2.67) goes to the parent. A
	        // move of 20 px across or less never scrolls it.
	        if (xDistance > DEFAULT_GAP && criticalRate < CRITICAL_RATE_VALUE) {
	        	result = super.onTouchEvent(ev);
			} else {
				mParentView.requestDisallowInterceptTouchEvent(false);
			}
	        break;
		case MotionEvent.ACTION_UP:
			// Falls through, so the up event also reaches the base scroller.
			mParentView.requestDisallowInterceptTouchEvent(true);
		default:
			result = super.onTouchEvent(ev);
		}
		return result;
	}
	
	public void setParentView(ScrollView scrollView) {
		mParentView = scrollView;
	}
}
