package com.jalvatia.v4.adcontrol;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.shapes.Shape;

/**
 * 倒计时的背景：半透明圆角矩形
 *
 */
class BackgroundShape extends Shape {

	final CountdownTextView owner;

	BackgroundShape(CountdownTextView owner) {
		this.owner = owner;
	}

	@Override
	public void draw(Canvas canvas, Paint paint) {
		paint.setColor(0x80000000);
		paint.setAntiAlias(true);
		float radius = owner.shapeHeight / 2.0F;
		canvas.drawRoundRect(new RectF(0, 0, owner.shapeWidth, owner.shapeHeight), radius, radius, paint);
	}

}
