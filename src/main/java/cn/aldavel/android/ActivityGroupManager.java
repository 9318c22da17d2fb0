package cn.aldavel.android;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 主页面各标签页的容器：每个位置的页面只加入一次，切换时只显示选中的一个
 */
public class ActivityGroupManager {
	private FrameLayout container;
	private SparseArray<View> views = new SparseArray<View>();

	public void setContainer(FrameLayout container) {
		this.container = container;
	}

	public void showContainer(int index, View view) {
		if (views.get(index) != view) {
			if (views.get(index) != null) {
				container.removeView(views.get(index));
			}
			views.put(index, view);
			container.addView(view, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		for (int i = 0; i < views.size(); i++) {
			views.valueAt(i).setVisibility(views.keyAt(i) == index ? View.VISIBLE : View.GONE);
		}
	}
}
