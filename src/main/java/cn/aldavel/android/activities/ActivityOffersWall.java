package cn.aldavel.android.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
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
import cn.dm.download.DownloadManager;
import cn.dm.download.bean.DownloadInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 积分墙：分页列出任务，点开看详情并下载，查询和兑换积分
 */
public class ActivityOffersWall extends ListActivity implements View.OnClickListener {

	private DataManager dataManager;
	private List<AOWObject> offers = new ArrayList<AOWObject>();
	private ArrayAdapter<String> adapter;
	private TextView tv_load_more;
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
		tv_load_more = new TextView(this);
		tv_load_more.setText("加载更多");
		tv_load_more.setGravity(Gravity.CENTER);
		tv_load_more.setPadding(0, 30, 0, 30);
		getListView().addFooterView(tv_load_more);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		setListAdapter(adapter);
		loadOffers();
	}

	@Override
	protected void onResume() {
		super.onResume();
		dataManager.checkPoints(pointListener);
	}

	private void loadOffers() {
		dataManager.loadOffers(new OfferListListener() {

			@Override
			public void onResponse(List<AOWObject> objects, boolean isEnd, String tr) {
				if (objects != null) {
					for (AOWObject aow : objects) {
						offers.add(aow);
						adapter.add(aow.name + "  +" + aow.point + "积分");
					}
				}
				if (isEnd) {
					getListView().removeFooterView(tv_load_more);
				}
			}

			@Override
			public void onError(ErrorInfo errorInfo) {
				Toast.makeText(ActivityOffersWall.this, errorInfo.message, Toast.LENGTH_SHORT).show();
			}
		}, offers.size());
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (v == tv_load_more) {
			loadOffers();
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

	private void download(AOWObject aow) {
		final DownloadInfo info = new DownloadInfo();
		info.setUrl(aow.url);
		info.setFileName(aow.packageName + ".apk");
		info.setPackageName(aow.packageName);
		info.setAppId(String.valueOf(aow.id));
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
