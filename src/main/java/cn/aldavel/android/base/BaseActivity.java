package cn.aldavel.android.base;

import android.app.Activity;
import android.os.Bundle;

/**
 * 各页面的基类：onCreate 里依次调用 loadViewLayout（setContentView）→ findViewById → init → setListener
 */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadViewLayout();
		findViewById();
		init();
		setListener();
	}

	/** 加载布局 */
	protected void loadViewLayout() {
	}

	/** 取得控件 */
	protected void findViewById() {
	}

	/** 初始化数据 */
	protected void init() {
	}

	/** 设置监听 */
	protected void setListener() {
	}
}
