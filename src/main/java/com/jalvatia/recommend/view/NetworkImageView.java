package com.jalvatia.recommend.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * Volley 的 NetworkImageView，加上应用墙用到的默认图：
 * 默认图来自 assets，没有资源 id，所以以 Drawable 给出，在没有图片时显示
 */
public class NetworkImageView extends com.android.volley.toolbox.NetworkImageView {

	private Drawable mDefaultDrawable;

	public NetworkImageView(Context context) {
		super(context);
	}

	public void setDefaultImageDrawable(Drawable drawable) {
		mDefaultDrawable = drawable;
		setImageDrawable(drawable);
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		if (bitmap == null && mDefaultDrawable != null) {
			setImageDrawable(mDefaultDrawable);
		} else {
			super.setImageBitmap(bitmap);
		}
	}
}
