/*
 * Renders a titled section of larger recommendation cards in a vertical column. The constructor
 * adds a title with a colored bar, and each addItemView call appends one card with a network icon,
 * name, size, download count, a two-line intro and a download button. Button taps go to
 * RecommendUtils.downloadClickProgress. Card taps open RecommendAppDetailActivity with the
 * package, the URL and a progress value read from the button label. updateDownloadInfor lets
 * callers rewrite that label, which also changes the progress sent on the next card tap.
 */
package com.jalvatia.recommend.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvatia.recommend.RecommendAppDetailActivity;
import com.jalvatia.recommend.gsonobjects.RecommendAppItem;
import com.jalvatia.recommend.util.RecommendDownloadViewUtil;
import com.jalvatia.recommend.util.RecommendResources;
import com.jalvatia.recommend.util.RecommendUtils;
import com.jalvatia.recommend.util.VolleyRequestQueue;

public class SingleHotView extends LinearLayout implements View.OnClickListener {

	Context mContext;

	/**
	 * Set by each addItemView call; the button handler and onClick read whatever value is current
	 * when tapped.
	 */
	RecommendAppItem mItemInfor;
	/**
	 * Null until the first addItemView; later calls replace it, so updateDownloadInfor and onClick
	 * act on the latest card's button.
	 */
	TextView mDownload;

	/**
	 * Title bar drawable built in init and shown left of the title text.
	 */
	private ShapeDrawable mDrawable;
	private int mThirdFontSize;

	private float mDensity;
	private int mDefaultMargin;

	public SingleHotView(Context context) {
		super(context);
		mContext = context;
		setOrientation(LinearLayout.VERTICAL);
		int mDpi = getResources().getDisplayMetrics().densityDpi;
		mThirdFontSize = RecommendUtils.getThirdFontSize(mDpi);
		mDensity = mContext.getResources().getDisplayMetrics().density;
		mDefaultMargin = (int) (6 * mDensity);
		// Side padding of 6 dp, e.g. 18 px at density 3.0, with no top or bottom padding.
		setPadding(mDefaultMargin, 0, mDefaultMargin, 0);

		// The one-argument constructor uses the fixed "今日热门" title; the two-argument constructor
		// takes the caller's title instead.
		init("今日热门");

	}

	public SingleHotView(Context context, String title) {
		super(context);
		mContext = context;
		setOrientation(LinearLayout.VERTICAL);
		int mDpi = getResources().getDisplayMetrics().densityDpi;
		mThirdFontSize = RecommendUtils.getThirdFontSize(mDpi);
		mDensity = mContext.getResources().getDisplayMetrics().density;
		mDefaultMargin = (int) (6 * mDensity);
		setPadding(mDefaultMargin, 0, mDefaultMargin, 0);
		init(title);
	}

	/**
	 * Adds the section header as the first child, so every card added later appears below it.
	 */
	private void init(String title) {
		TextView hotText = new TextView(mContext);
		// Height is the subtitle dimension converted from dp to pixels; width wraps the text.
		LinearLayout.LayoutParams hotTextParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, (int) (RecommendResources.DIMEN_DEFAULT_SUBTITLE_HEIGHT * mContext
						.getResources().getDisplayMetrics().density));

		hotText.setGravity(Gravity.CENTER_VERTICAL);
		hotText.setText(title);
		hotText.setTextSize(16);
		hotText.setTextColor(RecommendResources.COLOR_TEXT_TOP);

		mDrawable = new ShapeDrawable(new RectShape());
		// Bar size comes from the subtitle image dimensions times density; bounds must be set
		// before setCompoundDrawables will draw it left of the title.
		mDrawable.setBounds(0, 0, (int) (RecommendResources.DIMEN_SUB_TITLE_IMAGE_WIDTH * mDensity), (int) (RecommendResources.DIMEN_SUB_TITLE_IMAGE_HEIGHT * mDensity));
		mDrawable.getPaint().setColor(RecommendResources.COLOR_GREEN);

		hotText.setCompoundDrawablePadding(4);
		hotText.setCompoundDrawables(mDrawable, null, null, null);
		hotText.setLayoutParams(hotTextParams);
		addView(hotText);
	}

	public void addItemView(RecommendAppItem itemInfor) {

		mItemInfor = itemInfor;
		LinearLayout layout = new LinearLayout(mContext);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(layoutParams);
		layout.setClickable(true);
		layout.setOnClickListener(this);

		// Same density test as the board cards: 400 dpi or more picks the higher-density card
		// background, and the selector supplies a separate pressed image.
		if (mContext.getResources().getDisplayMetrics().densityDpi >= 400) {
			layout.setBackgroundDrawable(RecommendUtils
					.getNinePatchSelectorDrawable(
							mContext,
							RecommendUtils.getNinePatchDrawable(mContext,
									"jalvatia_rec_card_bg_400dpi.9.png"),
							RecommendUtils.getNinePatchDrawable(mContext,
									"jalvatia_rec_card_bg_400dpi_click.9.png")));
		} else {
			layout.setBackgroundDrawable(RecommendUtils
					.getNinePatchSelectorDrawable(
							mContext,
							RecommendUtils.getNinePatchDrawable(mContext,
									"jalvatia_rec_card_bg.9.png"),
							RecommendUtils.getNinePatchDrawable(mContext,
									"jalvatia_rec_card_bg_400dpi_click.9.png")));
		}

		RelativeLayout itemLayout = new RelativeLayout(mContext);
		RelativeLayout.LayoutParams itemLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		itemLayout.setLayoutParams(itemLayoutParams);
		itemLayout.setPadding(0, (int) (8 * mDensity), 0, (int) (8 * mDensity));

		NetworkImageView appIcon = new NetworkImageView(mContext);
		// Hash code used as the view id so sibling rules can refer to the icon.
		appIcon.setId(appIcon.hashCode());
		RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams((int) (RecommendResources.DIMEN_APP_ICON_SIZE * mDensity),
				(int) (RecommendResources.DIMEN_APP_ICON_SIZE * mDensity));
		appIcon.setImageDrawable(RecommendUtils.getDrawable(mContext,
				"jalvatia_rec_icon_default.png"));
		iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
		iconParams.setMargins((int) (8 * mDensity), 0, 0, 0);

		appIcon.setLayoutParams(iconParams);
		appIcon.setImageUrl(itemInfor.getIcon(),
				VolleyRequestQueue.getImageLoader(mContext));

		itemLayout.addView(appIcon);

		TextView appName = new TextView(mContext);
		appName.setId(appName.hashCode());
		RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		appName.setText(itemInfor.getName());
		appName.setTextColor(RecommendResources.COLOR_TEXT_TOP);
		appName.setTextSize(16);

		nameParams.addRule(RelativeLayout.RIGHT_OF, appIcon.getId());
		nameParams.addRule(RelativeLayout.ALIGN_TOP, appIcon.getId());
		nameParams.setMargins((int) (8 * mDensity), 0, 0, 0);
		appName.setLayoutParams(nameParams);

		appName.setSingleLine();
		appName.setEllipsize(TextUtils.TruncateAt.END);

		itemLayout.addView(appName);

		mDownload = new TextView(mContext);
		mDownload.setId(mDownload.hashCode());
		RelativeLayout.LayoutParams downloadParams = new RelativeLayout.LayoutParams(
				RecommendUtils.getBtnWidth(mContext),
				RecommendUtils.getBtnHeight(mContext));

		mDownload.setBackgroundDrawable(RecommendUtils.getSelectorDrawable(
				mContext, "jalvatia_rec_download.9.png",
				"jalvatia_rec_download_click.9.png"));
		mDownload.setText("下载");
		mDownload.setGravity(Gravity.CENTER);
		mDownload.setTextColor(Color.WHITE);
		mDownload.setTextSize(14);

		// Button is vertically centered and pinned to the right edge, while the text is laid out
		// from the name downward.
		downloadParams.addRule(RelativeLayout.CENTER_VERTICAL);
		downloadParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		downloadParams.setMargins(0, 0, mDefaultMargin, 0);
		mDownload.setLayoutParams(downloadParams);
		mDownload.setClickable(true);
		mDownload.setTag(itemInfor.getPackname());
		// initdownloadText gets the button together with the launch intent for the item's package
		// and its download URL.
		Intent runIntent = RecommendUtils.getStartIntent(mContext,
				itemInfor.getPackname());
		RecommendDownloadViewUtil.initdownloadText(mContext, runIntent,
				mDownload, itemInfor.getDownurl());
		mDownload.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uses mDownload and mItemInfor as they are at tap time.
				RecommendUtils.downloadClickProgress(mContext, mDownload,
						mItemInfor);
			}
		});

		itemLayout.addView(mDownload);

		TextView appSize = new TextView(mContext);
		appSize.setId(appSize.hashCode());
		RelativeLayout.LayoutParams sizeParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		appSize.setText(RecommendUtils.getAppSize(itemInfor.getSize()));
		appSize.setTextColor(RecommendResources.COLOR_TEXT_SECOND);
		appSize.setTextSize(mThirdFontSize);

		// Size goes below the name, aligned with its left edge and lowered by the mDefaultMargin
		// top margin.
		sizeParams.addRule(RelativeLayout.ALIGN_LEFT, appName.getId());
		sizeParams.addRule(RelativeLayout.BELOW, appName.getId());

		ShapeDrawable drawable = new ShapeDrawable(new RectShape());
		// Separator width DIMEN_SEPERATOR_WIDTH is used as pixels without scaling; its height is
		// DIMEN_SEPERATOR_HEIGHT times density.
		drawable.setBounds(0, 0, RecommendResources.DIMEN_SEPERATOR_WIDTH, (int) (RecommendResources.DIMEN_SEPERATOR_HEIGHT * mDensity));
		drawable.getPaint().setColor(0xffD8D8D8);
		sizeParams.setMargins(0, mDefaultMargin, 0, 0);
		appSize.setLayoutParams(sizeParams);

		appSize.setCompoundDrawablePadding(4);
		appSize.setCompoundDrawables(null, null, drawable, null);
		itemLayout.addView(appSize);

		TextView appDown = new TextView(mContext);
		appDown.setId(appDown.hashCode());
		RelativeLayout.LayoutParams downParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		appDown.setText(itemInfor.getNum() + "次下载");
		appDown.setTextColor(RecommendResources.COLOR_TEXT_SECOND);
		appDown.setTextSize(mThirdFontSize);

		// Download count follows the size on the same row, top-aligned with it, and is cut off
		// with an ellipsis before it reaches the button.
		downParams.addRule(RelativeLayout.RIGHT_OF, appSize.getId());
		downParams.addRule(RelativeLayout.BELOW, appName.getId());
		downParams.addRule(RelativeLayout.ALIGN_TOP, appSize.getId());
		downParams.addRule(RelativeLayout.LEFT_OF, mDownload.getId());
		downParams.setMargins(4, 0, 4, 0);
		appDown.setLayoutParams(downParams);

		appDown.setSingleLine(true);
		appDown.setEllipsize(TextUtils.TruncateAt.END);
		itemLayout.addView(appDown);

		TextView appDescribe = new TextView(mContext);
		appDescribe.setId(appDescribe.hashCode());
		RelativeLayout.LayoutParams describeParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		appDescribe.setText(itemInfor.getIntro());
		appDescribe.setTextColor(RecommendResources.COLOR_TEXT_THIRD);
		appDescribe.setTextSize(mThirdFontSize);

		describeParams.addRule(RelativeLayout.ALIGN_LEFT, appName.getId());
		// Intro goes below the count row and left of the button: at most two lines, 3 px extra
		// line spacing, then an ellipsis.
		describeParams.addRule(RelativeLayout.BELOW, appDown.getId());
		describeParams.addRule(RelativeLayout.LEFT_OF, mDownload.getId());
		describeParams.setMargins(0, mDefaultMargin, mDefaultMargin, 0);
		appDescribe.setLayoutParams(describeParams);
		appDescribe.setLineSpacing(3, 1);
		appDescribe.setMaxLines(2);
		appDescribe.setEllipsize(TextUtils.TruncateAt.END);

		itemLayout.addView(appDescribe);

		layout.addView(itemLayout);
		addView(layout);
	}

	@Override
	public void onClick(View v) {
		// Taps on a card without a detail URL do nothing.
		if (mItemInfor != null && !TextUtils.isEmpty(mItemInfor.getUrl())) {
			Intent intent = new Intent(mContext,
					RecommendAppDetailActivity.class);
			intent.putExtra("package", mItemInfor.getPackname());
			intent.putExtra("url", mItemInfor.getUrl());
			// Progress stays -1 unless the button text ends in "%" and the part before it parses,
			// e.g. "72%" gives 72; "abc%" fails, the exception is swallowed and -1 is sent.
			int progress = -1;
			String text = mDownload.getText().toString();
			if (text.endsWith("%")) {
				try {
					progress = Integer.valueOf(text.substring(0,
							text.length() - 1));
				} catch (Exception e) {
				}
			}
			intent.putExtra("progress", progress);
			mContext.startActivity(intent);
		}
	}

	/**
	 * Sets the latest card's button label and does nothing before the first addItemView. Text like
	 * "30%" makes the next card tap pass progress 30.
	 */
	public void updateDownloadInfor(String text) {
		if (mDownload != null) {
			mDownload.setText(text);
		}
	}

}
