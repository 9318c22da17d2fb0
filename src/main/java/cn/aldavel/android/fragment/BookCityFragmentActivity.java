package cn.aldavel.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.aldavel.android.R;

/**
 * 书城的多页面基类（推荐、分类、排行、完本）：搜索图标转到搜索页（cn.aldavel.android.toSearch）；
 * 推荐页第一次填充后广播 cn.aldavel.android.showSetPwd，已注册的用户在顶部看到自己的账号和设置密码的提示
 */
public abstract class BookCityFragmentActivity extends DMCommentFragmentActivity {
	private View ll_set_pwd;
	private TextView tv_user_tip;

	private BroadcastReceiver mSetPwdReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			SharedPreferences sp = getSharedPreferences("book_setting", MODE_PRIVATE);
			if (!sp.getString("user_id", "tempUserId").equals("tempUserId")) {
				tv_user_tip.setText("您的账号：" + sp.getString("username", "") + "，可在「我的」里设置密码");
				ll_set_pwd.setVisibility(View.VISIBLE);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ll_set_pwd = findViewById(R.id.ll_set_pwd);
		tv_user_tip = (TextView) findViewById(R.id.tv_user_tip);
		findViewById(R.id.btn_set_pwd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ll_set_pwd.setVisibility(View.GONE);
			}
		});
		findViewById(R.id.iv_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendBroadcast(new Intent("cn.aldavel.android.toSearch"));
			}
		});
		registerReceiver(mSetPwdReceiver, new IntentFilter("cn.aldavel.android.showSetPwd"));
	}

	@Override
	protected int getMainViewResId() {
		return R.layout.activity_recomend_rank_finish;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mSetPwdReceiver);
	}
}
