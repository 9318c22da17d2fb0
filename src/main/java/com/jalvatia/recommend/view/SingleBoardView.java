/*
 * Renders compact ranking cards for recommended apps inside a vertical column. Each addItemView
 * call builds one card with a network icon, a name with a badge image, size, download count, short
 * intro and a download button. The button's label and taps go through RecommendDownloadViewUtil
 * and RecommendUtils, while a tap elsewhere on the card opens RecommendAppDetailActivity for the
 * item. Views inside a card are placed by RelativeLayout rules that reference sibling ids, so each
 * view gets its id before any later rule names it.
 */
package com.jalvatia.recommend.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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

public class SingleBoardView extends LinearLayout implements View.OnClickListener {

	Context mContext;
	/**
	 * Item of the latest addItemView call; both click handlers read it at tap time, so each new
	 * call replaces the item that every card opens or downloads.
	 */
	RecommendAppItem mItemInfor;
	/**
	 * Button of the latest card; onClick reads its label to work out the progress value it passes
	 * on.
	 */
	TextView download;
	private int mThirdFontSize;

	private float mDensity;
	private int mDefaultMargin;
	private int mDpi;

	public SingleBoardView(Context context) {
		super(context);
		mContext = context;

		setOrientation(LinearLayout.VERTICAL);
		mDpi = getResources().getDisplayMetrics().densityDpi;
		mThirdFontSize = RecommendUtils.getThirdFontSize(mDpi);
		mDensity = mContext.getResources().getDisplayMetrics().density;
		// 6 dp in pixels, e.g. 12 px at density 2.0; used for the column padding and several card
		// margins.
		mDefaultMargin = (int) (6 * mDensity);
		setPadding(mDefaultMargin, mDefaultMargin, mDefaultMargin, 0);
	}

	public void addItemView(RecommendAppItem itemInfor) {

		mItemInfor = itemInfor;
		RelativeLayout layout = new RelativeLayout(mContext);
		layout.setClickable(true);
		layout.setOnClickListener(this);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(layoutParams);

		// Screens at 400 dpi or more get the card background made for that density; the selector
		// supplies a separate pressed image.
		if (mDpi >= 400) {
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
		itemLayout
				.setPadding(0, (int) (6 * mDensity), 0, (int) (6 * mDensity));

		NetworkImageView appIcon = new NetworkImageView(mContext);
		// The hash code serves as the view id so the name, button and intro rules can place
		// themselves against the icon.
		appIcon.setId(appIcon.hashCode());
		RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams((int) (RecommendResources.DIMEN_BOARD_APP_ICON_SIZE * mDensity),
				(int) (RecommendResources.DIMEN_BOARD_APP_ICON_SIZE * mDensity));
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
		appName.setTextSize(12);

		Drawable liang = RecommendUtils.getDrawable(mContext,
				"jalvatia_rec_board_no1.png");
		// setCompoundDrawables only draws drawables whose bounds are already set, so the badge
		// size is fixed here from its intrinsic size times density, passed through
		// RecommendUtils.getDensitySize.
		liang.setBounds(
				0,
				0,
				RecommendUtils.getDensitySize(
						(int) (liang.getIntrinsicWidth() * mDensity), mDensity),
				RecommendUtils.getDensitySize(
						(int) (liang.getIntrinsicHeight() * mDensity), mDensity));

		// Name sits right of the icon with top edges aligned, 8 dp apart.
		nameParams.addRule(RelativeLayout.RIGHT_OF, appIcon.getId());
		nameParams.addRule(RelativeLayout.ALIGN_TOP, appIcon.getId());
		nameParams.setMargins((int) (8 * mDensity), 0, 0, 0);

		appName.setLayoutParams(nameParams);
		appName.setCompoundDrawables(liang, null, null, null);
		appName.setCompoundDrawablePadding(4);

		appName.setSingleLine();
		appName.setEllipsize(TextUtils.TruncateAt.END);

		itemLayout.addView(appName);

		download = new TextView(mContext);
		download.setId(download.hashCode());
		RelativeLayout.LayoutParams downloadParams = new RelativeLayout.LayoutParams(
				RecommendUtils.getBtnWidth(mContext),
				RecommendUtils.getBoardBtnHeight(mContext));

		download.setBackgroundDrawable(RecommendUtils.getSelectorDrawable(
				mContext, "jalvatia_rec_download.9.png",
				"jalvatia_rec_download_click.9.png"));
		download.setText("下载");
		download.setClickable(true);
		download.setGravity(Gravity.CENTER);
		download.setTextColor(Color.WHITE);
		download.setTextSize(12);

		downloadParams.addRule(RelativeLayout.ALIGN_BOTTOM, appIcon.getId());
		downloadParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		downloadParams.setMargins(0, 0, mDefaultMargin, 0);
		download.setLayoutParams(downloadParams);
		download.setTag(itemInfor.getPackname());
		download.setClickable(true);

		// initdownloadText gets the button together with the launch intent for the item's package
		// and its download URL.
		Intent runIntent = RecommendUtils.getStartIntent(mContext,
				itemInfor.getPackname());
		RecommendDownloadViewUtil.initdownloadText(mContext, runIntent,
				download, itemInfor.getDownurl());
		download.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passes mItemInfor as it is at tap time, which is the field last set by
				// addItemView.
				RecommendUtils.downloadClickProgress(mContext, download,
						mItemInfor);
			}
		});

		itemLayout.addView(download);

		TextView appSize = new TextView(mContext);
		appSize.setId(appSize.hashCode());
		RelativeLayout.LayoutParams sizeParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		appSize.setText(RecommendUtils.getAppSize(itemInfor.getSize()));
		appSize.setTextColor(RecommendResources.COLOR_TEXT_SECOND);
		appSize.setTextSize(10);

		// Size sits right of the name with bottom edges aligned, so it shares the name's line.
		sizeParams.addRule(RelativeLayout.RIGHT_OF, appName.getId());
		sizeParams.addRule(RelativeLayout.ALIGN_BOTTOM, appName.getId());

		ShapeDrawable drawable = new ShapeDrawable(new RectShape());
		// A bar 2 px wide and 12 dp tall, in the fixed ARGB color below, is drawn right of the
		// size text to separate it from the count; its bounds must be set for
		// setCompoundDrawables.
		drawable.setBounds(0, 0, 2, (int) (12 * mDensity));
		drawable.getPaint().setColor(0xffD8D8D8);
		sizeParams.setMargins(mDefaultMargin, 0, 0, 0);
		appSize.setLayoutParams(sizeParams);

		appSize.setCompoundDrawablePadding(4);
		appSize.setCompoundDrawables(null, null, drawable, null);
		itemLayout.addView(appSize);

		TextView appDown = new TextView(mContext);
		appDown.setId(appDown.hashCode());
		RelativeLayout.LayoutParams downParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		// Appends the count suffix to getNum(), e.g. 1200 becomes "1200次下载".
		appDown.setText(itemInfor.getNum() + "次下载");
		appDown.setTextColor(RecommendResources.COLOR_TEXT_SECOND);
		appDown.setTextSize(10);

		downParams.addRule(RelativeLayout.RIGHT_OF, appSize.getId());
		downParams.addRule(RelativeLayout.ALIGN_BOTTOM, appSize.getId());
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
		appDescribe.setTextSize(10);

		// The intro starts at the name's left edge, ends at the icon's bottom edge and stops left
		// of the button; it is cut to at most two lines with an ellipsis.
		describeParams.addRule(RelativeLayout.ALIGN_LEFT, appName.getId());
		describeParams.addRule(RelativeLayout.ALIGN_BOTTOM, appIcon.getId());
		describeParams.addRule(RelativeLayout.LEFT_OF, download.getId());
		describeParams.setMargins(0, mDefaultMargin, mDefaultMargin, 0);
		appDescribe.setLayoutParams(describeParams);
		appDescribe.setMaxLines(2);
		appDescribe.setEllipsize(TextUtils.TruncateAt.END);
		itemLayout.addView(appDescribe);

		layout.addView(itemLayout);
		addView(layout);
	}

	@Override
	public void onClick(View v) {
		// Only items with a non-empty detail URL open the detail screen; otherwise the tap is
		// ignored.
		if (mItemInfor != null && !TextUtils.isEmpty(mItemInfor.getUrl())) {
			Intent intent = new Intent(mContext,
					RecommendAppDetailActivity.class);
			intent.putExtra("package", mItemInfor.getPackname());
			intent.putExtra("url", mItemInfor.getUrl());
			String text = download.getText().toString();
			// -1 means no progress. A label like "45%" yields 45, while "下载" or an unparsable "x%"
			// keeps -1 because the parse exception is swallowed.
			int progress = -1;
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

}
