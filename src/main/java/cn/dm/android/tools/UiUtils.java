package cn.dm.android.tools;

import android.content.Context;
import android.widget.Toast;

public class UiUtils {

	public static void makeToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * dp 转为像素
	 */
	public static int dpToPx(Context context, float dp) {
		// Adding 0.5 rounds to the nearest pixel, e.g. 11dp at density 1.5 is 16.5 + 0.5, giving
		// 17 px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
