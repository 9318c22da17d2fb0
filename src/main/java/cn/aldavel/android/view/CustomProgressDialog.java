package cn.aldavel.android.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import cn.aldavel.android.R;

/**
 * 带文字的加载进度框
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context, String message) {
		super(context, R.style.CustomProgressDialog);
		setContentView(R.layout.custom_dialog);
		((TextView) findViewById(R.id.tv_message)).setText(message);
	}
}
