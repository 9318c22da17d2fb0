/*
 * Builds the list footer shown while more items load: a centered horizontal row with a text label
 * and a small indeterminate spinner. CustomAppListView gets both through the two getters to show
 * or hide them.
 */
package com.jalvatia.recommend.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvatia.recommend.util.RecommendResources;

public class CustomListFooterView extends RelativeLayout {
	private TextView mMore;
	private ProgressBar mMoreProgress;
	
	private Context mContext;
	private float mDensity;
	public CustomListFooterView(Context context) {
		super(context);
		this.mContext = context;
		// Density turns the dp sizes from RecommendResources into pixels; for example, a 40 dp
		// height at density 2 becomes 80 px.
		this.mDensity = mContext.getResources().getDisplayMetrics().density;
		init();
	}
	
	private void init() {
		LinearLayout loadMoreProgess = new LinearLayout(mContext);
		loadMoreProgess.setOrientation(LinearLayout.HORIZONTAL);
		loadMoreProgess.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (mDensity * RecommendResources.DIMEN_CUSTOM_LIST_FOOTER_HEIGHT)));
		loadMoreProgess.setGravity(Gravity.CENTER);

		mMore = new TextView(mContext);
		LinearLayout.LayoutParams moreLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, (int) (mDensity * RecommendResources.DIMEN_CUSTOM_LIST_FOOTER_HEIGHT));
		// This right margin of 8 is in raw pixels, not scaled by density, and spaces the label
		// from the spinner.
		moreLayoutParams.setMargins(0, 0, 8, 0);
		mMore.setLayoutParams(moreLayoutParams);
		mMore.setGravity(Gravity.CENTER_VERTICAL);
		mMore.setText("加载更多数据");
		loadMoreProgess.addView(mMore);

		// The third argument picks the platform's small inverse spinner style.
		mMoreProgress = new ProgressBar(mContext, null,
				android.R.attr.progressBarStyleSmallInverse);
		LinearLayout.LayoutParams pregressParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mMoreProgress.setLayoutParams(pregressParams);
		mMoreProgress.setIndeterminate(true);
		loadMoreProgess.addView(mMoreProgress);
		addView(loadMoreProgess);
	}
	
	public ProgressBar getFooterProgress() {
		return mMoreProgress;
	}
	
	public TextView getFooterTextView() {
		return mMore;
	}

}
