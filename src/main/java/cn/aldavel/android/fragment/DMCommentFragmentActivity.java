package cn.aldavel.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import cn.aldavel.android.R;
import cn.aldavel.android.view.TitleIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * 带标题指示器的多页面 FragmentActivity：子类在 supplyTabs 里给出各页，
 * 默认页由 supplyTabs 的返回值决定，启动时的 "tab" 参数优先。
 * 其他页面组（书城、分类、消费记录）换一个布局即可共用（getMainViewResId）。
 */
public abstract class DMCommentFragmentActivity extends FragmentActivity {
	protected int mCurrentTab = 0;
	protected ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
	protected ViewPager mPager;
	protected TitleIndicator mIndicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getMainViewResId());
		mCurrentTab = supplyTabs(mTabs);
		mCurrentTab = getIntent().getIntExtra("tab", mCurrentTab);
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(new TabsAdapter(getSupportFragmentManager()));
		mIndicator = (TitleIndicator) findViewById(R.id.pagerindicator);
		mIndicator.init(mTabs, mPager);
		mPager.setCurrentItem(mCurrentTab);
		mIndicator.onPageSelected(mCurrentTab);
	}

	/** 页面布局，需含 R.id.pager 与 R.id.pagerindicator */
	protected int getMainViewResId() {
		return R.layout.activity_directory_mark_comment;
	}

	/**
	 * 添加各页
	 * @return 默认显示的页
	 */
	protected abstract int supplyTabs(List<TabInfo> tabs);

	public static class TabInfo {
		public int id;
		public String name;
		public Class<?> fragmentClass;

		public TabInfo(int id, String name, Class<?> fragmentClass) {
			this.id = id;
			this.name = name;
			this.fragmentClass = fragmentClass;
		}
	}

	private class TabsAdapter extends FragmentPagerAdapter {
		public TabsAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return Fragment.instantiate(DMCommentFragmentActivity.this, mTabs.get(position).fragmentClass.getName());
		}

		@Override
		public int getCount() {
			return mTabs.size();
		}
	}
}
