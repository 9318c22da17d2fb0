/*
 * Builds a 48dp bottom bar in which a clickable text button lies over a horizontal progress bar
 * with the same bounds, so the label and the download progress share one area. The owning view
 * attaches the click handler through getDownloadText. It calls initDownloadView to hand the
 * package's launch intent and download URL to a helper that sets up the text. While downloading,
 * it feeds percentages to updateProgress, which swaps the button background for the visible bar.
 */
package com.jalvatia.recommend.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvatia.recommend.util.RecommendDownloadViewUtil;
import com.jalvatia.recommend.util.RecommendUtils;

/**
 * 底部下载按钮，包括进度条
 */
public class AppDetailBottomView extends RelativeLayout {
	private TextView mText;
	private ProgressBar mProgressBar;
	private Context mContext;
	private float mDensity;
	private int mDefaultMargin;

	public AppDetailBottomView(Context context) {
		super(context);
		mContext = context;
		mDensity = getResources().getDisplayMetrics().density;
		// Margin of 6dp in pixels; at density 2.0 this is 12 px on each side of the button.
		mDefaultMargin = (int) (6 * mDensity);
		init();
	}

	/**
	 * 添加下载按钮以及进度条
	 */
	private void init() {
		RelativeLayout rl;
		rl = new RelativeLayout(mContext);
		rl.setId(rl.hashCode());
		LayoutParams rlayout = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (48 * mDensity));
		rlayout.addRule(ALIGN_PARENT_BOTTOM);
		rl.setLayoutParams(rlayout);
		rl.setBackgroundDrawable(
				RecommendUtils.getDrawable(mContext, "jalvatia_rec_detail_download_bg.9.png"));
		addView(rl);

		// 添加下载文本
		mText = new TextView(mContext);
		// The progress bar's ALIGN_* rules refer to this ID, so it has to be set before those
		// rules are built.
		mText.setId(mText.hashCode());
		LayoutParams tlayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		tlayout.addRule(CENTER_IN_PARENT);
		tlayout.setMargins(mDefaultMargin, mDefaultMargin, mDefaultMargin, mDefaultMargin);
		mText.setLayoutParams(tlayout);
		mText.setClickable(true);
		mText.setBackgroundDrawable(RecommendUtils.getSelectorDrawable(mContext,
				"jalvatia_rec_download.9.png", "jalvatia_rec_download_click.9.png"));

		// 添加下载进度条
		mProgressBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
		mProgressBar.setIndeterminate(false);
		mProgressBar.setId(mProgressBar.hashCode());
		LayoutParams playout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Pinning all four edges to the text makes the bar cover exactly the button area, inside
		// the same margins.
		playout.addRule(ALIGN_LEFT, mText.getId());
		playout.addRule(ALIGN_TOP, mText.getId());
		playout.addRule(ALIGN_RIGHT, mText.getId());
		playout.addRule(ALIGN_BOTTOM, mText.getId());
		mProgressBar.setLayoutParams(playout);
		mProgressBar.setProgressDrawable(RecommendUtils.getProgressLayerListDrawable(mContext));
		// A maximum of 100 lets updateProgress pass a percentage straight through.
		mProgressBar.setMax(100);
		// The bar is added before the text so that the text is drawn on top of it.
		rl.addView(mProgressBar);

		// AppDetailView's click handler compares the label against this exact string to detect
		// that no download has started yet, so both places must change together.
		mText.setText("极速下载");
		mText.setTextColor(Color.WHITE);
		mText.setTextSize(14);
		mText.setGravity(Gravity.CENTER);

		rl.addView(mText);
	}

	public TextView getDownloadText() {
		return mText;
	}

	/**
	 * 初始化下载视图
	 *
	 * @param packname
	 *            应用的包名
	 * @param downloadurl
	 *            应用的下载地址
	 */
	public void initDownloadView(String packname, String downloadurl) {
		// 获取启动intent
		Intent startIntent = RecommendUtils.getStartIntent(mContext, packname);
		// startIntent is whatever RecommendUtils.getStartIntent returns for the package, possibly
		// null; it is passed on together with the URL and the text view.
		RecommendDownloadViewUtil.initdownloadText(mContext, startIntent, mText, downloadurl);
	}

	/**
	 * 更新进度条和按钮
	 *
	 * @param progress
	 *            更新进度百分比
	 */
	public void updateProgress(int progress) {
		if (mText != null) {
			// For example, 42 shows "42%" and fills the bar to 42 of 100, while exactly 100 shows
			// the install label instead of "100%".
			if (progress != 100) {
				mText.setText(progress + "%");
			} else {
				mText.setText("安装");
			}
			// Removing the button background exposes the progress bar drawn underneath the text.
			mText.setBackgroundDrawable(null);
		}
		if (mProgressBar != null) {
			mProgressBar.setProgress(progress);
		}
	}
}
