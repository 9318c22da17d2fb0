package cn.aldavel.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import cn.aldavel.android.R;

/**
 * 充值、奖励、消费记录的多页面：与目录书签同一个页面组，换成 activity_cca 布局；
 * 各页网页经 fillTitle 广播的标题（余额）显示在标题栏
 */
public abstract class CCAFragmentActivity extends DMCommentFragmentActivity {

	private BroadcastReceiver mTitleReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			((TextView) findViewById(R.id.tv_title)).setText(intent.getStringExtra("title"));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver(mTitleReceiver, new IntentFilter("cn.aldavel.android.change.title"));
	}

	@Override
	protected int getMainViewResId() {
		return R.layout.activity_cca;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mTitleReceiver);
	}
}
