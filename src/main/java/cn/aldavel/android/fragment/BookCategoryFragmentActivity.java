package cn.aldavel.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.aldavel.android.R;

/**
 * 分类详情的多页面基类（人气、更新、字数）：标题栏带返回键，
 * 标题由页面的 fillTitle 广播 cn.aldavel.android.change.title（extra "title"）给出
 */
public abstract class BookCategoryFragmentActivity extends DMCommentFragmentActivity {
	private TextView tv_title;

	private BroadcastReceiver mTitleReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			tv_title.setText(intent.getStringExtra("title"));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tv_title = (TextView) findViewById(R.id.tv_title);
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		registerReceiver(mTitleReceiver, new IntentFilter("cn.aldavel.android.change.title"));
	}

	@Override
	protected int getMainViewResId() {
		return R.layout.activity_mood_update_word;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mTitleReceiver);
	}
}
