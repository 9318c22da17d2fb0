package com.jalvatia.v4.adcontrol;

import android.view.ViewTreeObserver;

/**
 * 绘制前让背景与倒计时的大小一致
 *
 */
class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {

	final CountdownTextView owner;

	PreDrawListener(CountdownTextView owner) {
		this.owner = owner;
	}

	@Override
	public boolean onPreDraw() {
		owner.shapeWidth = owner.getWidth();
		owner.shapeHeight = owner.getHeight();
		return true;
	}

}
