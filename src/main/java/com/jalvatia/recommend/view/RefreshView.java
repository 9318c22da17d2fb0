/*
 * Builds a hidden error panel, with a no-data image, a failure message and a reload button stacked
 * and centered, and reports reload taps to a registered RefreshDataListener. Callers show it with
 * updateVisibility(true) after a failed load. A tap on the button hides it again and asks the
 * listener to fetch data.
 */
package com.jalvatia.recommend.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvatia.recommend.util.RecommendResources;
import com.jalvatia.recommend.util.RecommendUtils;

public class RefreshView extends RelativeLayout {

	/**
	 * Null until setRefreshDataListener is called; while null, reload taps do nothing and the
	 * panel stays visible.
	 */
	RefreshDataListener mListener;

	private Context mContext;

	public RefreshView(Context context) {
		super(context);
		mContext = context;
		initRefreshView();
		// Starts as GONE, so it takes no space until something shows it.
		updateVisibility(false);
	}

	public void initRefreshView() {

		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		layoutParams.gravity = Gravity.CENTER;
		layout.setLayoutParams(layoutParams);
		// Gravity CENTER on the vertical column centers its three children both ways inside the
		// full-size panel.
		layout.setGravity(Gravity.CENTER);

		ImageView iconImage = new ImageView(mContext);
		// Dimension constants are multiplied by density to turn dp into pixels; the same factor
		// scales the paddings below.
		float density = getResources().getDisplayMetrics().density;
		LayoutParams params = new LayoutParams(
				(int) (RecommendResources.DIMEN_NODATA_IMAGE_WIDTH * density), (int) (RecommendResources.DIMEN_NODATA_IMAGE_HEIGHT * density));
		params.addRule(CENTER_HORIZONTAL);
		iconImage.setLayoutParams(params);
		iconImage.setImageDrawable(RecommendUtils.getDrawable(mContext,
				"jalvatia_rec_nodata.png"));

		layout.addView(iconImage);

		TextView loadText = new TextView(mContext);
		LayoutParams loadParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		loadParams.addRule(CENTER_HORIZONTAL);
		loadText.setLayoutParams(loadParams);

		// Top gap of 32 dp and bottom gap of 16 dp around the message; at density 2.0 these become
		// 64 and 32 px.
		loadText.setPadding(0, (int) (32 * density), 0, (int) (16 * density));
		loadText.setGravity(Gravity.CENTER);
		loadText.setText("数据加载失败");
		loadText.setTextSize(16);
		loadText.setTextColor(-3222568);

		layout.addView(loadText);

		TextView reloadText = new TextView(mContext);
		LayoutParams reloadParams = new LayoutParams((int) (RecommendResources.DIMEN_REFRESH_BTN_WIDTH * density),
				(int) (RecommendResources.DIMEN_REFRESH_BTN_HEIGHT * density));
		reloadParams.addRule(CENTER_HORIZONTAL);
		reloadText.setLayoutParams(reloadParams);
		reloadText.setGravity(Gravity.CENTER);
		reloadText.setBackgroundDrawable(RecommendUtils.getSelectorDrawable(
				mContext, "jalvatia_rec_download.9.png",
				"jalvatia_rec_download_click.9.png"));
		reloadText.setText("重新加载");
		reloadText.setTextSize(16);
		reloadText.setTextColor(Color.WHITE);
		reloadText.setClickable(true);
		reloadText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					// Hides the panel before calling refreshData, so a listener whose reload fails
					// again can show it anew with updateVisibility(true).
					updateVisibility(false);
					mListener.refreshData();
				}
			}
		});
		layout.addView(reloadText);

		addView(layout);
	}

	public void setRefreshDataListener(RefreshDataListener listener) {
		mListener = listener;
	}

	public void updateVisibility(boolean isVisible) {
		// GONE rather than INVISIBLE, so the hidden panel takes no layout space.
		this.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	public interface RefreshDataListener {
		public void refreshData();
	}

}
