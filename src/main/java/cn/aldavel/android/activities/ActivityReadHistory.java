/*
 * Shows the signed-in user's reading history from HistoryBookDao in a list view, with a footer
 * button that clears all records and an empty-state layout when there is nothing to show. The
 * hooks depend on each other's fields: loadViewLayout creates the DAO, list and preferences,
 * findViewById binds the views, init reads the user, inflates the footer and registers the
 * receiver, and setListener wires the footer button. The data is reloaded when a database-change
 * or user-change broadcast arrives. Clear-all is routed through a Handler so that the delete and
 * the view updates run on the main thread.
 */
package cn.aldavel.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.aldavel.android.R;
import cn.aldavel.android.adapter.ReadHistoryAdapter;
import cn.aldavel.android.base.BaseActivity;
import cn.aldavel.android.bean.HistoryBookBean;
import cn.aldavel.android.dao.HistoryBookDao;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * 阅读历史
 */
public class ActivityReadHistory extends BaseActivity implements
		View.OnClickListener {

	/**
	 * msg.what value that marks a clear-all request; it is the only case the handler acts on.
	 */
	private static final int DELETEALLHIS = 1;
	private TextView tv_to_city;
	private Button btn_clean_all;
	private ListView lv_history;
	private IntentFilter intentFilter;
	private Intent intent;
	private HistoryBookDao hisDao;
	private LinearLayout ll_no_histroy;
	/**
	 * The adapter is built with this same instance, so every refresh clears and refills it in
	 * place and then calls notifyDataSetChanged rather than assigning a new list.
	 */
	private ArrayList<HistoryBookBean> list = null;
	private ReadHistoryAdapter adapter;
	/**
	 * The value "tempUserId" is used throughout as the marker for no signed-in user.
	 */
	private String user_id;
	private SharedPreferences sp;
	/**
	 * Footer row holding btn_clean_all; it is inflated against lv_history without being attached,
	 * so it can be added with addFooterView.
	 */
	private View view;
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("cn.aldavel.android.bookdbchange.action")) {
				getReadHistoryData();
			}
			if (intent.getAction().equals("cn.aldavel.android.change.user")) {
				getReadHistoryData();
			}
		}

	};

	@Override
	protected void loadViewLayout() {
		super.loadViewLayout();
		setContentView(R.layout.activity_read_history);
		hisDao = new HistoryBookDao(this);
		list = new ArrayList<HistoryBookBean>();
		// The "book_setting" preferences hold the current user_id that every reload reads.
		sp = getSharedPreferences("book_setting", MODE_PRIVATE);
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		lv_history = (ListView) findViewById(R.id.lv_history);
		ll_no_histroy = (LinearLayout) findViewById(R.id.ll_no_histroy);
		tv_to_city = (TextView) findViewById(R.id.tv_to_city);
	}

	@Override
	protected void init() {
		super.init();
		user_id = sp.getString("user_id", "tempUserId");
		view = getLayoutInflater().inflate(R.layout.read_history_bottom_button,
				lv_history, false);
		btn_clean_all = (Button) view.findViewById(R.id.btn_clean_all);
		intentFilter = new IntentFilter();
		intentFilter.addAction("cn.aldavel.android.bookdbchange.action");
		intentFilter.addAction("cn.aldavel.android.change.user");
		registerReceiver(mReceiver, intentFilter);
		list.clear();
		// With no signed-in user, only the empty state is shown and adapter stays null, so the
		// list is first bound by getReadHistoryData.
		if (user_id.equals("tempUserId")) {
			ll_no_histroy.setVisibility(View.VISIBLE);
		}
		if (user_id != null && !user_id.equals("tempUserId")) {
			adapter = new ReadHistoryAdapter(this, list, user_id);
			// The footer is added before setAdapter, which older platform versions require.
			lv_history.addFooterView(view);
			lv_history.setAdapter(adapter);
			list.addAll(hisDao.queryAll(user_id));
			if (list.size() == 0) {
				// setViewVisibleAndGone hides its first argument and shows its second, so an empty
				// result hides the clear button and shows the empty state.
				setViewVisibleAndGone(btn_clean_all, ll_no_histroy);
			} else {
				setViewVisibleAndGone(ll_no_histroy, btn_clean_all);
			}
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void getReadHistoryData() {
		list.clear();
		// Keeps the previous id so a user switch can be detected: if user A changes to B, a new
		// adapter is built for B, while the same user only gets a refresh.
		String lastUserId = user_id;
		user_id = sp.getString("user_id", "tempUserId");
		if (user_id != null && !user_id.equals("tempUserId")) {
			// the list is only bound once a real user is known
			if (adapter == null) {
				adapter = new ReadHistoryAdapter(this, list, user_id);
				// The footer stays registered on the ListView across later setAdapter calls, so it
				// is added only when the first adapter is created.
				lv_history.addFooterView(view);
				lv_history.setAdapter(adapter);
			} else if (!user_id.equals(lastUserId)) {// 换了用户：按新用户取书籍信息
				adapter = new ReadHistoryAdapter(this, list, user_id);
				lv_history.setAdapter(adapter);
			}
			list.addAll(hisDao.queryAll(user_id));
			if (list.size() == 0) {
				setViewVisibleAndGone(btn_clean_all, ll_no_histroy);
			} else {
				setViewVisibleAndGone(ll_no_histroy, btn_clean_all);
			}
			adapter.notifyDataSetChanged();
		} else if (adapter != null) {
			// 退出登录：列表已清空，显示没有记录
			adapter.notifyDataSetChanged();
			setViewVisibleAndGone(btn_clean_all, ll_no_histroy);
		}
	}

	@Override
	protected void setListener() {
		super.setListener();
		btn_clean_all.setOnClickListener(this);
		tv_to_city.setOnClickListener(this);
		lv_history.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions at or past the data size are the footer row; with 3 books, positions 0
				// to 2 open a book and position 3 is ignored.
				if (position >= list.size()) {// 底部“清空”按钮那一行
					return;
				}
				Intent intent = new Intent(getApplicationContext(),
						ActivityReadBook.class);
				intent.putExtra("book_id", list.get(position).getBook_id());
				intent.putExtra("is_read", true);
				startActivity(intent);
			}
		});
	}

	private void setViewVisibleAndGone(View goneView, View visibleView) {
		goneView.setVisibility(View.GONE);
		visibleView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in init.
		unregisterReceiver(mReceiver);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_to_city:
			intent = new Intent("cn.aldavel.android.toCity");
			sendBroadcast(intent);
			break;
		case R.id.btn_clean_all:
			// The worker thread only posts the request; this Handler was created without a Looper
			// during construction, so handleMessage runs on the main thread.
			new Thread() {
				public void run() {
					Message msg = Message.obtain();
					msg.what = DELETEALLHIS;
					handler.sendMessage(msg);
				}
			}.start();
			break;

		default:
			break;
		}
	}
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DELETEALLHIS:
				// Only a real user's records are deleted; without a signed-in user the tap does
				// nothing.
				if (user_id != null && !user_id.equals("tempUserId")) {
					hisDao.deleteAllHistoryRecord(user_id);
					list.clear();
					adapter.notifyDataSetChanged();
					setViewVisibleAndGone(btn_clean_all, ll_no_histroy);
				}
				break;
				default:
					break;
			}
		}
	};

	@Override
	public void onBackPressed() {
		// super is not called, so back does not finish this activity; it sends the same toCity
		// broadcast as tv_to_city.
		intent = new Intent("cn.aldavel.android.toCity");
		sendBroadcast(intent);
	}
}
