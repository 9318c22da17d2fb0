package com.jalvatia.recommend.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvatia.recommend.CustomFragment;
import com.jalvatia.recommend.RecommendActivity;
import com.jalvatia.recommend.gsonobjects.RecommendHomePage;
import com.jalvatia.recommend.gsonobjects.RecommendMenu;
import com.jalvatia.recommend.util.RecommendResources;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用墙首页：标题、分类标签栏、每个分类一页的 ViewPager
 */
public class MainRecommendView extends LinearLayout {

	private RecommendActivity mActivity;

	private float mDensity;

	private LinearLayout mTabStrip;

	private ViewPager mViewPager;

	private FrameLayout mContent;

	private RefreshView mRefreshView;

	private List<CustomFragment> mFragmentList = new ArrayList<CustomFragment>();

	public MainRecommendView(RecommendActivity activity) {
		super(activity);
		mActivity = activity;
		mDensity = getResources().getDisplayMetrics().density;
		setOrientation(VERTICAL);
		setBackgroundColor(RecommendResources.COLOR_BACKGROUND);
		addView(new RecommendCocoTitleView(activity));

		mTabStrip = new LinearLayout(activity);
		mTabStrip.setBackgroundColor(RecommendResources.COLOR_TABSTRIP_BACKGROUND);
		addView(mTabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (RecommendResources.DIMEN_DEFAULT_SUBTITLE_HEIGHT * mDensity)));
		View underline = new View(activity);
		underline.setBackgroundColor(RecommendResources.COLOR_TABSTRIP_UNDERLINE);
		addView(underline, new LayoutParams(LayoutParams.MATCH_PARENT, 1));

		mContent = new FrameLayout(activity);
		addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mViewPager = new ViewPager(activity);
		mViewPager.setId(mViewPager.hashCode());
		mContent.addView(mViewPager);
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}
		});
	}

	/**
	 * 按首页的菜单建立标签和页面，首页分类直接使用首页返回的栏目
	 */
	public void init(RecommendHomePage page) {
		mFragmentList.clear();
		mTabStrip.removeAllViews();
		List<RecommendMenu> menus = page.getMenu();
		for (int i = 0; i < menus.size(); i++) {
			RecommendMenu menu = menus.get(i);
			if (menu.getIsindex() == 1) {
				mFragmentList.add(new CustomFragment(menu.getUrl(), menu.getTplid(), menu.getId(), true, page.getCate()));
			} else {
				mFragmentList.add(new CustomFragment(menu.getUrl(), menu.getTplid(), menu.getId()));
			}
			TextView tab = new TextView(mActivity);
			tab.setText(menu.getCatename());
			tab.setTextSize(RecommendResources.FONT_SECOND_SIZE);
			tab.setGravity(Gravity.CENTER);
			final int index = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewPager.setCurrentItem(index);
				}
			});
			mTabStrip.addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		// 各分类页一开始就都建好：直接点到还没建的页时，页面在挂上 Activity 之前就被设为可见，加载框会没有 Activity 可用
		mViewPager.setOffscreenPageLimit(Math.max(1, mFragmentList.size() - 1));
		mViewPager.setAdapter(new FragmentPagerAdapter(mActivity.getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return mFragmentList.get(position);
			}

			@Override
			public int getCount() {
				return mFragmentList.size();
			}
		});
		selectTab(0);
	}

	private void selectTab(int position) {
		for (int i = 0; i < mTabStrip.getChildCount(); i++) {
			((TextView) mTabStrip.getChildAt(i)).setTextColor(i == position
					? RecommendResources.COLOR_TABSTRIP_SELECTED : RecommendResources.COLOR_TABSTRIP_NORMAL);
		}
	}

	public List<CustomFragment> getFragmentList() {
		return mFragmentList;
	}

	/**
	 * 加载失败时在内容区上显示刷新视图
	 */
	public void showRefreshView() {
		if (mRefreshView == null) {
			mRefreshView = new RefreshView(mActivity);
			mContent.addView(mRefreshView);
		}
	}

	public RefreshView getRefreshView() {
		return mRefreshView;
	}
}
