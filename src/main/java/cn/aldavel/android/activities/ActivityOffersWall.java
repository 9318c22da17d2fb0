package cn.aldavel.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.aldavel.android.R;
import cn.dm.android.data.DataManager;
import cn.dm.android.data.listener.CheckPointListener;
import cn.dm.android.data.listener.OfferListListener;
import cn.dm.android.data.listener.OfferObjectListener;
import cn.dm.android.model.AOWObject;
import cn.dm.android.model.ErrorInfo;
import cn.dm.android.model.Point;
import cn.dm.android.tools.OfferWallUtils;
import cn.dm.android.view.CustomTitleBar4ViewPager;
import cn.dm.download.DownloadManager;
import cn.dm.download.bean.DownloadInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 积分墙：两页，分页列出任务（点开看详情并下载）和装好了的任务（点一下重新打开），查询和兑换积分
 */
public class ActivityOffersWall extends Activity implements View.OnClickListener {

	private DataManager dataManager;
	private TextView tv_user_tip;
	private Button btn_submit;
	private int points;

	private CheckPointListener pointListener = new CheckPointListener() {

		@Override
		public void onResponse(Point point) {
			points = point.point;
			tv_user_tip.setText("我的积分：" + points);
		}

		@Override
		public void onError(ErrorInfo errorInfo) {
			Toast.makeText(ActivityOffersWall.this, errorInfo.message, Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offers_wall);
		dataManager = DataManager.getInstance(this);
		// 每次打开从第一页重新加载
		dataManager.reset();
		tv_user_tip = (TextView) findViewById(R.id.tv_user_tip);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		btn_submit.setVisibility(getIntent().getBooleanExtra("consume", false) ? View.VISIBLE : View.GONE);
		btn_submit.setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		// 任务列表、重新打开的列表
		final OfferList[] lists = { new OfferList(false), new OfferList(true) };
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new PagerAdapter() {

			@Override
			public int getCount() {
				return lists.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(lists[position].listView);
				return lists[position].listView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		CustomTitleBar4ViewPager titleBar = new CustomTitleBar4ViewPager(this, pager);
		titleBar.setViewPagerTitleNames(new String[] { "任务", "重新打开" }, 16, Color.BLACK, Color.RED);
		ViewGroup parent = (ViewGroup) pager.getParent();
		parent.addView(titleBar, parent.indexOfChild(pager));
	}

	@Override
	protected void onResume() {
		super.onResume();
		dataManager.checkPoints(pointListener);
	}

	/**
	 * 一页列表，带“加载更多”，分页加载：任务列表，或者（reopen）装好了可以重新打开的任务
	 */
	private class OfferList implements OfferListListener, AdapterView.OnItemClickListener {

		private boolean reopen;
		private List<AOWObject> offers = new ArrayList<AOWObject>();
		private ArrayAdapter<String> adapter = new ArrayAdapter<String>(ActivityOffersWall.this, android.R.layout.simple_list_item_1);
		private ListView listView = new ListView(ActivityOffersWall.this);
		private TextView tv_load_more = new TextView(ActivityOffersWall.this);

		OfferList(boolean reopen) {
			this.reopen = reopen;
			tv_load_more.setText("加载更多");
			tv_load_more.setGravity(Gravity.CENTER);
			tv_load_more.setPadding(0, 30, 0, 30);
			listView.addFooterView(tv_load_more);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
			load();
		}

		private void load() {
			if (reopen) {
				dataManager.loadReopenedOffers(this, offers.size());
			} else {
				dataManager.loadOffers(this, offers.size());
			}
		}

		@Override
		public void onResponse(List<AOWObject> objects, boolean isEnd, String tr) {
			if (objects != null) {
				for (AOWObject aow : objects) {
					offers.add(aow);
					adapter.add(aow.name + "  +" + aow.point + "积分");
				}
			}
			if (isEnd) {
				listView.removeFooterView(tv_load_more);
			}
		}

		@Override
		public void onError(ErrorInfo errorInfo) {
			Toast.makeText(ActivityOffersWall.this, errorInfo.message, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			if (v == tv_load_more) {
				load();
				return;
			}
			if (reopen) {
				// 装好了的任务：像 SDK 自动打开时那样打开这个应用
				DownloadManager.getInstance(ActivityOffersWall.this).launchApp(ActivityOffersWall.this, taskInfo(offers.get(position)));
				return;
			}
			dataManager.viewOfferDetail(offers.get(position).id, new OfferObjectListener() {

				@Override
				public void onResponse(AOWObject aow) {
					showDetail(aow);
				}

				@Override
				public void onError(ErrorInfo errorInfo) {
					Toast.makeText(ActivityOffersWall.this, errorInfo.message, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	private void showDetail(final AOWObject aow) {
		new AlertDialog.Builder(this).setTitle(aow.name)
				.setMessage(aow.text + "\n安装并打开可得 " + aow.point + " 积分")
				.setPositiveButton("下载", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						download(aow);
					}
				}).setNegativeButton("取消", null).show();
	}

	/** 任务的下载信息 */
	private static DownloadInfo taskInfo(AOWObject aow) {
		DownloadInfo info = new DownloadInfo();
		info.setUrl(aow.url);
		info.setFileName(aow.packageName + ".apk");
		info.setPackageName(aow.packageName);
		info.setAppId(String.valueOf(aow.id));
		return info;
	}

	private void download(AOWObject aow) {
		final DownloadInfo info = taskInfo(aow);
		if (OfferWallUtils.isMobileNetwork(this)) {
			OfferWallUtils.showNetworkWarning(this, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					DownloadManager.getInstance(ActivityOffersWall.this).download(info);
				}
			});
		} else {
			DownloadManager.getInstance(this).download(info);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_submit:
			// 兑换现有的全部积分
			dataManager.consumePoints(points, pointListener);
			break;
		}
	}
}
