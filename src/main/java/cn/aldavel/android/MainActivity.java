/*
 * Hosts the app's four tabs (book city, login/"me", bookshelf, search) as child activities of an
 * ActivityGroup. Each tab's decor view is placed in a shared FrameLayout through
 * ActivityGroupManager at a fixed index, and the tab icons are updated to match. Tab changes come
 * from taps on the tab bar and from two broadcast actions, so other screens can send the user to
 * the search or city tab. The Back key returns to the city tab from any other tab; on the city tab
 * it needs a second press within two seconds to exit. On first run it also asks the launcher for a
 * home-screen shortcut.
 */
package cn.aldavel.android;

import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.aldavel.android.activities.ActivityBookShelf;
import cn.aldavel.android.activities.ActivityCityBook;
import cn.aldavel.android.activities.ActivityLogin;
import cn.aldavel.android.activities.ActivitySearchBook;
import cn.aldavel.android.utils.NetworkUtils;

import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends ActivityGroup implements View.OnClickListener {

	/**
	 * Broadcast actions that make this screen switch tabs; mReceiver handles them and is
	 * registered for exactly these two in onCreate.
	 */
	public static final String TOSEARCH = "cn.aldavel.android.toSearch";
	public static final String TOCITY = "cn.aldavel.android.toCity";
	private Context context;
	private SharedPreferences sp;
	private IntentFilter intentFilter;

	private RelativeLayout rl_me_btn;
	private RelativeLayout rl_shelf_btn;
	private RelativeLayout rl_city_btn;
	private RelativeLayout rl_search;

	private ImageView iv_tab_shelf;
	private ImageView iv_tab_city;
	private ImageView iv_tab_me;
	private ImageView iv_tab_search;

	private ActivityGroupManager manager = null;
	private FrameLayout container = null;
	/**
	 * True only while the city tab is selected; onKeyDown uses it to choose between the
	 * double-press exit and going back to the city tab.
	 */
	private boolean isMain = false;

	/**
	 * Ids of the child activities in the local activity manager. Each is always paired with the
	 * same container index: BOOKS 0, LOGIN 1, BOOKSHELF 2, SEARCH 3.
	 */
	private static final String SEARCH = "search";
	private static final String BOOKS = "books";
	private static final String LOGIN = "login";
	private static final String BOOKSHELF = "bookshelf";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		context = this;

		// The same "book_setting" file holds the logged-in user_id checked by the shelf tab and
		// the one-time shortcut flag.
		sp = getSharedPreferences("book_setting", Context.MODE_PRIVATE);

		intentFilter = new IntentFilter();
		intentFilter.addAction(TOCITY);
		intentFilter.addAction(TOSEARCH);
		registerReceiver(mReceiver, intentFilter);
		addShortCut(context);
		findViewById();
		initView();
		setListener();

	}

	private void findViewById() {
		rl_me_btn = (RelativeLayout) findViewById(R.id.rl_me_btn);
		rl_shelf_btn = (RelativeLayout) findViewById(R.id.rl_shelf_btn);
		rl_city_btn = (RelativeLayout) findViewById(R.id.rl_city_btn);
		rl_search = (RelativeLayout) findViewById(R.id.rl_search);
		
		iv_tab_shelf = (ImageView) findViewById(R.id.iv_tab_shelf);
		iv_tab_city = (ImageView) findViewById(R.id.iv_tab_city);
		iv_tab_me = (ImageView) findViewById(R.id.iv_tab_me);
		iv_tab_search = (ImageView) findViewById(R.id.iv_tab_search);
	}

	private void initView() {

		/** 创建ActivityGroupManager */
		manager = new ActivityGroupManager();
		container = (FrameLayout) findViewById(R.id.container);
		manager.setContainer(container);
		// The login child is started only when a network is available. The city tab is switched to
		// after it and becomes the selected tab in both cases.
		if (NetworkUtils.isNetworkConnected(context)) {
			switchActivity(1, LOGIN,
					ActivityLogin.class);
		}
		switchActivity(0, BOOKS,
				ActivityCityBook.class);
		setImageResource(2);
		isMain = true;
	}

	private void setListener() {
		rl_me_btn.setOnClickListener(this);
		rl_shelf_btn.setOnClickListener(this);
		rl_city_btn.setOnClickListener(this);
		rl_search.setOnClickListener(this);

	}

	/**
	 * The string id keys the child inside the local activity manager, and the child window's decor
	 * view is what goes into the container.
	 */
	private View getActivityView(String id, Class<?> classType) {
		return getLocalActivityManager()
				.startActivity(id, new Intent(this, classType)).getDecorView();
	}

	private void switchActivity(int screen_index, String activityName,
			Class<?> classType) {

		manager.showContainer(screen_index,
				getActivityView(activityName, classType));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.rl_shelf_btn:
			// The shelf opens only once a real user id is stored. The default "tempUserId" means
			// no login has finished yet, so a toast is shown and the current tab stays.
			String userId = sp.getString("user_id", "tempUserId");// 获取用户id
			if (!userId.equals("tempUserId")) {
				switchActivity(2,
						BOOKSHELF, ActivityBookShelf.class);
				// Icon numbers differ from container indices: shelf is icon 1 but screen 2, city
				// is icon 2 but screen 0.
				setImageResource(1);
				MobclickAgent.onEvent(context, "book_shelf_click");
				isMain = false;
			} else {
				Toast.makeText(context, "正在登录中,请稍候！", Toast.LENGTH_SHORT)
						.show();
			}

			break;
		case R.id.rl_city_btn:
			switchActivity(0, BOOKS,
					ActivityCityBook.class);
			setImageResource(2);
			MobclickAgent.onEvent(context, "book_city_click");
			isMain = true;
			break;
		case R.id.rl_me_btn:
			switchActivity(1, LOGIN,
					ActivityLogin.class);
			setImageResource(3);
			MobclickAgent.onEvent(context, "me_click");
			isMain = false;
			break;
		case R.id.rl_search:
			switchActivity(3, SEARCH,
					ActivitySearchBook.class);
			setImageResource(4);
			MobclickAgent.onEvent(context, "search_click");
			isMain = false;
			break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only Back is consumed. Every other key returns false without calling super.
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			flag = true;
			if (isMain) {
				exitBy2Click();
			} else {
				// From any non-city tab, Back goes to the city tab instead of leaving the
				// activity.
				switchActivity(0, BOOKS,
						ActivityCityBook.class);
				setImageResource(2);
				isMain = true;
			}
		}
		return flag;
	}

	/**
	 * Static, so all instances share it. A Timer thread clears it 2000 ms after the first press.
	 */
	private static Boolean isExit = false;

	/**
	 * Example: Back at t=0 shows the toast. Back again at t=1.5 s calls finish(); at t=2.5 s the
	 * flag has already been cleared, so the toast shows again.
	 */
	private void exitBy2Click() {
		if (!isExit) {
			isExit = true;
			Toast.makeText(this, "再按一次退出鱼阅", Toast.LENGTH_SHORT).show();
			Timer tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false;
				}
			}, 2000);
		} else {
			finish();
		}
	}

	/**
	 * Each branch mirrors the matching tap in onClick, including the analytics event. An intent
	 * carries one action, so at most one branch runs.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(TOSEARCH)) {
				switchActivity(3, SEARCH,
						ActivitySearchBook.class);
				setImageResource(4);
				MobclickAgent.onEvent(context, "search_click");
				isMain = false;
			}
			if (intent.getAction().equals(TOCITY)) {
				switchActivity(0, BOOKS,
						ActivityCityBook.class);
				setImageResource(2);
				MobclickAgent.onEvent(context, "book_city_click");
				isMain = true;
			}

		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);

	}

	/**
	 * 
	 * 生成快捷方式
	 * 
	 */
	private void addShortCut(Context con) {
		// The flag defaults to true and is set to false after the broadcast, so the shortcut
		// request is sent once per app data install.
		boolean isFirstRun = sp.getBoolean("shortcut_first_run", true);
		if (isFirstRun) {
			Intent shortcut = new Intent(
					"com.android.launcher.action.INSTALL_SHORTCUT");
			Intent shortcutIntent = con.getPackageManager()
					.getLaunchIntentForPackage(con.getPackageName());
			shortcut.putExtra("android.intent.extra.shortcut.INTENT",
					shortcutIntent);
			// If the label lookup fails, the title stays null and the broadcast is still sent with
			// that null name.
			String title = null;
			try {
				final PackageManager pm = con.getPackageManager();
				title = pm.getApplicationLabel(
						pm.getApplicationInfo(con.getPackageName(),
								PackageManager.GET_META_DATA)).toString();
			} catch (final PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			shortcut.putExtra("android.intent.extra.shortcut.NAME", title);
			// The "duplicate" extra set to false asks the launcher not to add a second copy of an
			// existing shortcut.
			shortcut.putExtra("duplicate", false);
			Parcelable iconResource = Intent.ShortcutIconResource.fromContext(
					con, R.drawable.app_icon);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
			con.sendBroadcast(shortcut);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("shortcut_first_run", false).commit();
		}
	}

	/**
	 * Highlights one icon and resets the other three. Values outside 1–4 leave every icon
	 * unchanged.
	 */
	private void setImageResource(int tab) {
		switch (tab) {
		case 1:
			// 书架
			iv_tab_shelf.setBackgroundResource(R.drawable.tab_shelf_click);
			iv_tab_city.setBackgroundResource(R.drawable.tab_city);
			iv_tab_me.setBackgroundResource(R.drawable.tab_me);
			iv_tab_search.setBackgroundResource(R.drawable.tab_sc);
			break;
		case 2:
			// 图书馆
			iv_tab_city.setBackgroundResource(R.drawable.tab_city_click);
			iv_tab_shelf.setBackgroundResource(R.drawable.tab_shelf);
			iv_tab_me.setBackgroundResource(R.drawable.tab_me);
			iv_tab_search.setBackgroundResource(R.drawable.tab_sc);
			break;
		case 3:
			// 个人中心
			iv_tab_me.setBackgroundResource(R.drawable.tab_me_click);
			iv_tab_shelf.setBackgroundResource(R.drawable.tab_shelf);
			iv_tab_city.setBackgroundResource(R.drawable.tab_city);
			iv_tab_search.setBackgroundResource(R.drawable.tab_sc);
			break;
		case 4:
			// 搜索
			iv_tab_search.setBackgroundResource(R.drawable.tab_sc_click);
			iv_tab_shelf.setBackgroundResource(R.drawable.tab_shelf);
			iv_tab_city.setBackgroundResource(R.drawable.tab_city);
			iv_tab_me.setBackgroundResource(R.drawable.tab_me);
			break;
		}

	}

}
