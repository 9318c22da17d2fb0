package com.jalvatia.recommend.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalvatia.recommend.FullScreenImageFragment;
import com.jalvatia.recommend.RecommendAppDetailFullScreenImage;
import com.jalvatia.recommend.util.RecommendResources;
import com.jalvatia.recommend.util.RecommendUtils;

/**
 * 应用截图全屏浏览：每张截图一页，底部为页码指示
 */
public class AppDetailFullScreenImageView extends RelativeLayout {

	private RecommendAppDetailFullScreenImage mActivity;

	private ViewPager mViewPager;

	private LinearLayout mIndicator;

	public AppDetailFullScreenImageView(RecommendAppDetailFullScreenImage activity) {
		super(activity);
		mActivity = activity;
		setBackgroundColor(RecommendResources.COLOR_BLACK);
		mViewPager = new ViewPager(activity);
		mViewPager.setId(mViewPager.hashCode());
		addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mIndicator = new LinearLayout(activity);
		mIndicator.setGravity(Gravity.CENTER);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(ALIGN_PARENT_BOTTOM);
		params.setMargins(0, 0, 0, (int) (16 * getResources().getDisplayMetrics().density));
		addView(mIndicator, params);
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateIndicator(position);
			}
		});
	}

	public void initFullScreenImageView(final String[] urls, int seq) {
		for (int i = 0; i < urls.length; i++) {
			ImageView dot = new ImageView(mActivity);
			dot.setPadding(4, 0, 4, 0);
			mIndicator.addView(dot);
		}
		mViewPager.setAdapter(new FragmentStatePagerAdapter(mActivity.getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return new FullScreenImageFragment(urls[position]);
			}

			@Override
			public int getCount() {
				return urls.length;
			}
		});
		mViewPager.setCurrentItem(seq);
		updateIndicator(seq);
	}

	private void updateIndicator(int position) {
		for (int i = 0; i < mIndicator.getChildCount(); i++) {
			((ImageView) mIndicator.getChildAt(i)).setImageDrawable(RecommendUtils.getDrawable(mActivity, i == position
					? RecommendResources.IMAGENAME_DETAIL_FULLSCREEN_SELECT_INDICATOR
					: RecommendResources.IMAGENAME_DETAIL_FULLSCREEN_UNSELECT_INDICATOR));
		}
	}
}
