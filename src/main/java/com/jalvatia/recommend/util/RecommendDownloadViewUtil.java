/*
 * Updates an app's download button to show open, install, download or a percentage. Buttons are
 * looked up under view by a tag equal to the download URL: a TextView in lists, or a
 * RelativeLayout board whose child 0 is an ImageView and child 1 a TextView. The board overloads
 * hand TextView targets to the matching notifyStatusChanged, which looks the tag up again. Each
 * update method returns without change when view is null or no view carries the tag.
 */
package com.jalvatia.recommend.util;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class RecommendDownloadViewUtil {
	
	/**
	 * 初始化下载按钮上文字展示的逻辑
	 * 
	 * @param context
	 * @param intent 应用启动Intent
	 * @param tv_download
	 * @param url 应用下载地址
	 */
	public static void initdownloadText(Context context, Intent intent, TextView tv_download, String url) {
		// 已安装则显示打开，已下载则显示安装
		if (intent != null) {
			tv_download.setText("打开");
			// Replacing the tag with start means later lookups by URL in the notify methods no
			// longer find this button.
			tv_download.setTag("start");
			tv_download.setBackgroundDrawable(RecommendUtils.getSelectorDrawable(context,
					"jalvatia_rec_open.9.png", "jalvatia_rec_open_click.9.png"));
		} else {
			// When the app is neither installed nor downloaded, the button is left as it was.
			if (RecommendUtils.isDownloaded(context, url)) {
				tv_download.setText("安装");
				tv_download.setBackgroundDrawable(RecommendUtils.getSelectorDrawable(context,
						"jalvatia_rec_install.9.png", "jalvatia_rec_install_click.9.png"));
			}
		}
	}
	
	public static void notifyBoardStatusChanged(Context context, View view, int percent, String url) {
		if (view == null) {
			return;
		}
		// findViewWithTag also matches view itself if its own tag equals url.
		View target = view.findViewWithTag(url);
		if (target == null) {
			return;
		}
		if (target instanceof TextView) {
			notifyStatusChanged(context, view, percent, url);
		} else {
			RelativeLayout layout = (RelativeLayout) target;
			// Below 100 shows progress, e.g. 42 gives 42% in green; 100 or more switches the board
			// to install.
			if (percent < 100) {
				((ImageView) layout.getChildAt(0)).setImageDrawable(RecommendUtils.getDrawable(context, "jalvatia_rec_board_downloading.png"));
				((TextView) layout.getChildAt(1)).setText(percent + "%");
				((TextView) layout.getChildAt(1)).setTextColor(RecommendResources.COLOR_GREEN);
			} else {
				((ImageView) layout.getChildAt(0)).setImageDrawable(RecommendUtils.getSelectorDrawable(context, "jalvatia_rec_board_install.png", "jalvatia_rec_board_install_click.png"));
				((TextView) layout.getChildAt(1)).setText("安装");
				((TextView) layout.getChildAt(1)).setTextColor(RecommendResources.COLOR_TEXT_INSTALL);
			}
		}
	}
	
	public static void notifyBoardStatusChanged(Context context, View view, String url, boolean start) {
		if (view == null) {
			return;
		}
		View target = view.findViewWithTag(url);
		if (target == null) {
			return;
		}
		if (target instanceof TextView) {
			notifyStatusChanged(context, view, url, start);
		} else {
			RelativeLayout layout = (RelativeLayout) target;
			// start true gives open; otherwise isDownloaded decides install over download. The
			// open and install branches clear the ImageView's image so only the selector
			// background shows, then invalidate it; the download branch leaves any image in place.
			if (start) {
				((TextView) layout.getChildAt(1)).setText("打开");
				((TextView) layout.getChildAt(1)).setTextColor(RecommendResources.COLOR_TEXT_OPEN);
				((ImageView) layout.getChildAt(0)).setImageDrawable(null);
				((ImageView) layout.getChildAt(0)).setBackgroundDrawable(RecommendUtils.getSelectorDrawable(context,
						"jalvatia_rec_board_open.png", "jalvatia_rec_board_open_click.png"));
				((ImageView) layout.getChildAt(0)).invalidate();
			} else if (RecommendUtils.isDownloaded(context, url)) {
				((TextView) layout.getChildAt(1)).setText("安装");
				((TextView) layout.getChildAt(1)).setTextColor(RecommendResources.COLOR_TEXT_INSTALL);
				((ImageView) layout.getChildAt(0)).setImageDrawable(null);
				((ImageView) layout.getChildAt(0)).setBackgroundDrawable(RecommendUtils.getSelectorDrawable(context,
						"jalvatia_rec_board_install.png", "jalvatia_rec_board_install_click.png"));
				((ImageView) layout.getChildAt(0)).invalidate();
			} else {
				((TextView) layout.getChildAt(1)).setText("下载");
				((TextView) layout.getChildAt(1)).setTextColor(RecommendResources.COLOR_GREEN);
				((ImageView) layout.getChildAt(0)).setBackgroundDrawable(RecommendUtils.getSelectorDrawable(context,
						"jalvatia_rec_board_download.png", "jalvatia_rec_board_download_click.png"));
			}
		}
	}
	
	public static void notifyStatusChanged(Context context, View view, int percent, String url) {
		if (view == null) {
			return;
		}
		View target = view.findViewWithTag(url);
		if (target == null) {
			return;
		}
		// Same threshold as the board: 99 shows 99%, while 100 and above show install with its
		// drawable; below 100 the background is left unchanged.
		if (percent < 100) {
			((TextView) target).setText(percent + "%");
		} else {
			((TextView) target).setText("安装");
			((TextView) target).setBackgroundDrawable(RecommendUtils.getSelectorDrawable(context,
					"jalvatia_rec_install.9.png", "jalvatia_rec_install_click.9.png"));
		}
	}
	
	public static void notifyStatusChanged(Context context, View view, String url, boolean start) {
		if (view == null) {
			return;
		}
		View target = view.findViewWithTag(url);
		if (target == null) {
			return;
		}
		// Same three-way choice as the board version, applied to the TextView's text and 9-patch
		// background.
		if (start) {
			((TextView) target).setText("打开");
			((TextView) target).setBackgroundDrawable(RecommendUtils.getSelectorDrawable(context,
					"jalvatia_rec_open.9.png", "jalvatia_rec_open_click.9.png"));
		} else if (RecommendUtils.isDownloaded(context, url)) {
			((TextView) target).setText("安装");
			((TextView) target).setBackgroundDrawable(RecommendUtils.getSelectorDrawable(context,
					"jalvatia_rec_install.9.png", "jalvatia_rec_install_click.9.png"));
		} else {
			((TextView) target).setText("下载");
			((TextView) target).setBackgroundDrawable(RecommendUtils.getSelectorDrawable(context,
					"jalvatia_rec_download.9.png", "jalvatia_rec_download_click.9.png"));
		}
	}

}
