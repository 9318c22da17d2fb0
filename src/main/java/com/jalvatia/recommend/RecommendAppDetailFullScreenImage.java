/*
 * Opens a full-screen image viewer over the "url" string array from the intent, starting at index
 * "seq", which defaults to 0.
 */
package com.jalvatia.recommend;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.jalvatia.recommend.view.AppDetailFullScreenImageView;

public class RecommendAppDetailFullScreenImage extends
		FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppDetailFullScreenImageView contentView = new AppDetailFullScreenImageView(this);
		setContentView(contentView);
		contentView.initFullScreenImageView(getIntent().getStringArrayExtra("url"), getIntent().getIntExtra("seq", 0));
	}

}
