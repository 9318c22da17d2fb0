/*
 * Builds an app detail screen in code: a title bar with a back button, a download bar at the
 * bottom, and a scroll area between them. The scroll area holds the icon, name, download count and
 * size, then a horizontal screenshot strip, like and dislike counts, and a description card. The
 * constructor creates every view empty, and updateDetailContent stores a RecommendAppDetail and
 * fills them in, loading the icon and screenshots through the shared Volley ImageLoader. A tap on
 * the download button launches the app, installs a file that was already downloaded, or logs the
 * click and requests a download. A tap on a screenshot opens a full-screen image activity.
 */
package com.jalvatia.recommend.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalvatia.engine.JalvaTiaClient;
import com.jalvatia.engine.ServiceConstants;
import com.jalvatia.recommend.RecommendAppDetailFullScreenImage;
import com.jalvatia.recommend.gsonobjects.RecommendAppDetail;
import com.jalvatia.recommend.util.RecommendLogic;
import com.jalvatia.recommend.util.RecommendResources;
import com.jalvatia.recommend.util.RecommendUtils;
import com.jalvatia.recommend.util.VolleyRequestQueue;
import com.jalvatia.util.StorageUtil;

import java.io.File;

public class AppDetailView extends RelativeLayout {
	Context mContext;
	private ScrollView mScrollView;

	private float mDensity;
	private int mDefaultMargin;

	// 图标
	private NetworkImageView mIcon;
	// 名称
	private TextView mName;
	// 下载个数
	private TextView mDlCount;
	// 应用大小
	private TextView mSize;
	// 截图
	private CustomHSView mHsView;
	private LinearLayout mHsLayout;

	// 点赞
	private TextView mPraise;
	private TextView mUnPraise;

	// 描述
	private TextView mDescription;
	// 底部下载按钮
	AppDetailBottomView mBottomView;

	// 标题区域
	private RelativeLayout mTitleView;
	// scrollview 的child
	private LinearLayout mScrollViewChild;
	private LinearLayout mPraiseView;

	/**
	 * Set only by updateDetailContent; the download click handler, showFullScreenImage and the
	 * update helpers all read it, so they expect that call to have happened first.
	 */
	RecommendAppDetail mDetail;

	public AppDetailView(Context context) {
		super(context);
		mContext = context;
		setBackgroundColor(RecommendResources.COLOR_BACKGROUND);

		mDensity = getResources().getDisplayMetrics().density;
		// Shared spacing of 6dp converted to pixels, for example 18 px at density 3.0.
		mDefaultMargin = (int) (6 * mDensity);
		init();
	}

	/**
	 * 添加简介部分
	 */
	private void addDescriptionView() {
		// The description card is added last to the scroll child, so it appears at the bottom of
		// the scrolling content.
		RelativeLayout rl = new RelativeLayout(mContext);
		LayoutParams layout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		rl.setBackgroundDrawable(
				RecommendUtils.getDrawable(mContext, "jalvatia_rec_card_bg.9.png"));
		layout.setMargins(0, mDefaultMargin, 0, 0);
		rl.setLayoutParams(layout);

		mScrollViewChild.addView(rl);

		// 添加title
		TextView dtitle = new TextView(mContext);
		// The divider and the description are positioned relative to this ID, so it must be set
		// before their rules are built.
		dtitle.setId(dtitle.hashCode());
		layout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layout.addRule(ALIGN_PARENT_LEFT);
		layout.addRule(ALIGN_PARENT_TOP);
		layout.setMargins(mDefaultMargin, mDefaultMargin, 0, 0);
		dtitle.setLayoutParams(layout);
		dtitle.setSingleLine(true);
		dtitle.setEllipsize(TruncateAt.END);
		dtitle.setTextColor(Color.BLACK);
		dtitle.setTextSize(14);
		dtitle.setText("应用描述");
		rl.addView(dtitle);

		// 添加分割线
		View line = new View(mContext);
		line.setId(line.hashCode());
		// The divider height is 2 raw pixels, not scaled by density.
		layout = new LayoutParams(LayoutParams.MATCH_PARENT, 2);
		layout.addRule(ALIGN_LEFT, dtitle.getId());
		layout.addRule(BELOW, dtitle.getId());
		layout.setMargins(0, mDefaultMargin, 0, 0);
		line.setLayoutParams(layout);
		line.setBackgroundDrawable(RecommendUtils.genDashLine(-2565928, 2, 6, 3));
		rl.addView(line);

		// 添加描述部分
		mDescription = new TextView(mContext);
		mDescription.setId(mDescription.hashCode());
		layout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layout.addRule(BELOW, line.getId());
		layout.addRule(ALIGN_LEFT, dtitle.getId());
		layout.setMargins(0, mDefaultMargin, 0, mDefaultMargin);
		mDescription.setLayoutParams(layout);
		mDescription.setTextColor(Color.BLACK);
		mDescription.setTextSize(14);
		// Adds 3 px of extra space between lines and keeps the line-height multiplier at 1.
		mDescription.setLineSpacing(3, 1);
		rl.addView(mDescription);

		RecommendUtils.addEmptyPaddingView(mContext, rl, mDescription.getId());
	}

	/**
	 * 添加截图
	 */
	private void addHorizontalThumbView() {
		mHsView = new CustomHSView(mContext);
		mHsView.setParentView(mScrollView);
		boolean largeScreen = StorageUtil.isLargeScreen(mContext);
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				(int) ((largeScreen ? 340 : 170) * mDensity));
		mHsView.setPadding(0, mDefaultMargin, 0, mDefaultMargin);
		mHsView.setLayoutParams(layout);
		mHsView.setBackgroundColor(Color.WHITE);
		mScrollViewChild.addView(mHsView);

		// set linearlayout
		mHsLayout = new LinearLayout(mContext);
		// The row height uses the same thumbnail height constants as updateThumbView, so each
		// image fills the row height.
		layout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int) ((largeScreen ? RecommendResources.DIMEN_THUMB_HEIGHT_PAD : RecommendResources.DIMEN_THUMB_HEIGHT) * mDensity));
		layout.gravity = Gravity.CENTER_VERTICAL;
		mHsLayout.setLayoutParams(layout);
		mHsLayout.setGravity(Gravity.CENTER_VERTICAL);
		mHsLayout.setOrientation(LinearLayout.HORIZONTAL);
		mHsLayout.setBackgroundColor(Color.WHITE);
		// The strip starts empty; updateThumbView later adds one image per screenshot URL into
		// mHsLayout.
		mHsView.addView(mHsLayout);
		mHsLayout.removeAllViews();
	}

	/**
	 * 添加喜好部分
	 */
	private void addPraiseView() {
		mPraiseView = new LinearLayout(mContext);
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				(int) (RecommendResources.DIMEN_PRAISE_HEIGHT * mDensity));
		mPraiseView.setOrientation(LinearLayout.HORIZONTAL);
		mPraiseView.setBackgroundColor(Color.WHITE);
		layout.setMargins(0, mDefaultMargin, 0, mDefaultMargin);
		mPraiseView.setLayoutParams(layout);

		mScrollViewChild.addView(mPraiseView);

		LinearLayout left = new LinearLayout(mContext);
		// Both halves have zero width and weight 1, so they split the row equally around the 2 px
		// divider.
		layout = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
		layout.weight = 1;
		layout.gravity = Gravity.CENTER;
		left.setLayoutParams(layout);
		left.setGravity(Gravity.CENTER);
		mPraiseView.addView(left);

		mPraise = new TextView(mContext);
		RelativeLayout.LayoutParams rlayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rlayout.addRule(CENTER_IN_PARENT);
		mPraise.setLayoutParams(rlayout);

		Drawable praisedrawable = RecommendUtils.getDrawable(mContext,
				"jalvatia_rec_detail_praise.png");
		// setCompoundDrawables draws with the drawable's current bounds, unlike the
		// WithIntrinsicBounds variant. So the bounds are set here: the intrinsic size is scaled by
		// mDensity and then passed through RecommendUtils.getDensitySize.
		praisedrawable.setBounds(0, 0, RecommendUtils
				.getDensitySize((int) (praisedrawable.getIntrinsicWidth() * mDensity), mDensity), RecommendUtils
						.getDensitySize((int) (praisedrawable.getIntrinsicHeight() * mDensity), mDensity));
		mPraise.setCompoundDrawables(praisedrawable, null, null, null);
		mPraise.setCompoundDrawablePadding(mDefaultMargin);
		mPraise.setTextColor(Color.BLACK);
		mPraise.setTextSize(14);
		mPraise.setGravity(Gravity.CENTER);
		left.addView(mPraise);

		View line = new View(mContext);
		layout = new LinearLayout.LayoutParams(2, LayoutParams.MATCH_PARENT);
		// The divider uses the page background colour, so it reads as a gap between the two
		// halves.
		line.setBackgroundColor(RecommendResources.COLOR_BACKGROUND);
		line.setLayoutParams(layout);

		mPraiseView.addView(line);

		LinearLayout right = new LinearLayout(mContext);
		layout = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
		layout.weight = 1;
		layout.gravity = Gravity.CENTER;
		right.setLayoutParams(layout);
		right.setGravity(Gravity.CENTER);
		mPraiseView.addView(right);

		mUnPraise = new TextView(mContext);
		rlayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rlayout.addRule(CENTER_IN_PARENT);
		mUnPraise.setLayoutParams(rlayout);

		Drawable unpraisedrawable = RecommendUtils.getDrawable(mContext,
				"jalvatia_rec_detail_unpraise.png");
		unpraisedrawable.setBounds(0, 0, RecommendUtils
				.getDensitySize((int) (unpraisedrawable.getIntrinsicWidth() * mDensity), mDensity), RecommendUtils
						.getDensitySize((int) (unpraisedrawable.getIntrinsicHeight() * mDensity), mDensity));
		mUnPraise.setCompoundDrawables(unpraisedrawable, null, null, null);
		mUnPraise.setCompoundDrawablePadding(mDefaultMargin);
		mUnPraise.setTextColor(Color.BLACK);
		mUnPraise.setTextSize(14);
		mUnPraise.setGravity(Gravity.CENTER);
		right.addView(mUnPraise);
	}

	/**
	 * 添加标题区域
	 */
	private void addTitleView() {
		// set title
		mTitleView = new RelativeLayout(mContext);
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		float scale = dm.density;
		RelativeLayout.LayoutParams layout = new LayoutParams(LayoutParams.MATCH_PARENT,
				(int) (RecommendResources.DIMEN_DEFAULT_TITLE_HEIGHT * scale));
		mTitleView.setBackgroundColor(RecommendResources.COLOR_GREEN);
		mTitleView.setLayoutParams(layout);
		mTitleView.setId(mTitleView.hashCode());
		this.addView(mTitleView);

		// add back
		ImageView backView = new ImageView(mContext);
		backView.setId(backView.hashCode());
		RelativeLayout.LayoutParams backlayout = new LayoutParams(RecommendUtils.getDensitySize(RecommendResources.DIMEN_BACK_BTN_WIDTH, mDensity),
				RecommendUtils.getDensitySize(RecommendResources.DIMEN_BACK_BTN_HEIGHT, mDensity));
		backlayout.addRule(CENTER_VERTICAL);
		backView.setImageDrawable(RecommendUtils.getSelectorDrawable(mContext,
				"jalvatia_rec_hdpi_back.png", "jalvatia_rec_hdpi_back_click.png"));
		backView.setClickable(true);
		// Casts mContext to Activity, so this view must be built with an Activity context, or a
		// tap on back throws ClassCastException.
		backView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity) mContext).finish();
			}
		});
		backView.setLayoutParams(backlayout);
		mTitleView.addView(backView);
		// The title text is placed RIGHT_OF the view returned here, so that view needs a usable
		// ID.
		View backWord = RecommendUtils.addBackWord(mTitleView, backView);

		// add title
		TextView titleText = new TextView(mContext);
		layout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleText.setText("应用详情");
		titleText.setGravity(Gravity.CENTER);
		titleText.setTextColor(Color.WHITE);
		titleText.setTextSize(RecommendResources.FONT_TITLE_SIZE);
		layout.addRule(RIGHT_OF, backWord.getId());
		layout.addRule(CENTER_VERTICAL);
		titleText.setLayoutParams(layout);
		mTitleView.addView(titleText);
	}

	/**
	 * 添加顶部信息显示(标题id，名称等)
	 */
	private void addTopAreaView() {
		RelativeLayout temp = new RelativeLayout(mContext);
		// A fixed 96dp row holding the icon on the left and three text lines to its right.
		LayoutParams layout = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (96 * mDensity));
		temp.setLayoutParams(layout);
		mScrollViewChild.addView(temp);

		// add icon
		mIcon = new NetworkImageView(mContext);
		mIcon.setId(mIcon.hashCode());
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (RecommendResources.DIMEN_APP_ICON_SIZE * mDensity),
				(int) (RecommendResources.DIMEN_APP_ICON_SIZE * mDensity));
		mIcon.setImageDrawable(
				RecommendUtils.getDrawable(mContext, "jalvatia_rec_icon_default.png"));
		layoutParams.addRule(CENTER_VERTICAL);
		layoutParams.addRule(ALIGN_PARENT_LEFT);
		mIcon.setLayoutParams(layoutParams);
		temp.addView(mIcon);

		// add name
		mName = new TextView(mContext);
		mName.setId(mName.hashCode());
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RIGHT_OF, mIcon.getId());
		layoutParams.addRule(ALIGN_TOP, mIcon.getId());
		// The name sits one margin right of the icon and two margins below the icon's top edge.
		layoutParams.setMargins(mDefaultMargin, mDefaultMargin * 2, 0, 0);
		mName.setLayoutParams(layoutParams);
		mName.setSingleLine(true);
		mName.setEllipsize(TruncateAt.END);
		mName.setTextColor(Color.BLACK);
		mName.setTextSize(14);
		temp.addView(mName);

		// 添加下载量
		mDlCount = new TextView(mContext);
		mDlCount.setId(mDlCount.hashCode());
		RelativeLayout.LayoutParams dlayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		dlayout.addRule(RIGHT_OF, mIcon.getId());
		dlayout.addRule(BELOW, mName.getId());
		// The download count goes under the name and starts at the same left edge.
		dlayout.addRule(ALIGN_LEFT, mName.getId());
		dlayout.setMargins(0, mDefaultMargin * 2, 0, 0);
		mDlCount.setLayoutParams(dlayout);
		mDlCount.setSingleLine(true);
		mDlCount.setEllipsize(TruncateAt.END);
		mDlCount.setTextColor(RecommendResources.COLOR_TEXT_THIRD);
		mDlCount.setTextSize(12);
		temp.addView(mDlCount);

		// 添加大小
		mSize = new TextView(mContext);
		mSize.setId(mSize.hashCode());
		RelativeLayout.LayoutParams dllayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// The size is placed right of the download count with the same top, so both share one
		// line.
		dllayout.addRule(RIGHT_OF, mDlCount.getId());
		dllayout.addRule(BELOW, mName.getId());
		dllayout.addRule(ALIGN_TOP, mDlCount.getId());
		dllayout.setMargins(mDefaultMargin, 0, 0, 0);
		mSize.setLayoutParams(dllayout);
		mSize.setSingleLine(true);
		mSize.setEllipsize(TruncateAt.END);
		mSize.setTextColor(RecommendResources.COLOR_TEXT_THIRD);
		mSize.setTextSize(12);
		temp.addView(mSize);
	}

	/** 初始化 UI */
	private void init() {
		// The title and the bottom bar are created first because the scroll view's BELOW and ABOVE
		// rules read their IDs.
		addTitleView();

		// 底部下载按钮
		mBottomView = new AppDetailBottomView(mContext);
		mBottomView.setId(mBottomView.hashCode());
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				(int) (48 * mDensity));
		layout.addRule(ALIGN_PARENT_BOTTOM);
		mBottomView.setLayoutParams(layout);
		mBottomView.setBackgroundDrawable(
				RecommendUtils.getDrawable(mContext, "jalvatia_rec_detail_download_bg.9.png"));
		addView(mBottomView);
		// Three cases: if the app can be launched, start it; if its file is already on disk,
		// install it; otherwise log the click and request a download. The handler expects
		// updateDetailContent to have set mDetail.
		mBottomView.getDownloadText().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 如果已经存在则直接启动应用
				Intent startIntent = RecommendUtils.getStartIntent(mContext, mDetail.getPackname());
				if (startIntent != null) {
					mContext.startActivity(startIntent); // 启动应用
				} else {
					String adinfor = RecommendUtils.genRecommendDetailAdInfor(mDetail.getStuffid(),
							mDetail.getCampaignid(), mDetail.getAdgroupid(), mDetail.getAdowner());
					if (RecommendUtils.isDownloaded(mContext, mDetail.getDownurl())) {
						RecommendUtils.sendClickLog(mContext, adinfor);
						// The install path is external storage, then downloadDirPath, then the
						// decoded last URL segment; a URL ending in /files/demo.apk maps to
						// <storage>/<downloadDirPath>/demo.apk.
						File file = new File(Environment.getExternalStorageDirectory()
								+ File.separator + ServiceConstants.downloadDirPath + File.separator
								+ Uri.decode(Uri.parse(mDetail.getDownurl()).getLastPathSegment()));
						RecommendUtils.startInstallActivity(mContext, file);
					} else {
						RecommendUtils.sendClickLog(mContext, adinfor);
						// Switches to "0%" only while the label still shows the initial text set
						// in AppDetailBottomView, so a tap during a running download does not
						// reset the shown percentage.
						if (mBottomView.getDownloadText().getText().toString().equals("极速下载")) {
							mBottomView.updateProgress(0);
						}
						RecommendLogic recommendLogic = new RecommendLogic();
						// 增加广告的详细信息
						String downinfor = RecommendUtils.genDownloadUrlInfor(mDetail.getDownurl(),
								mDetail.getPackname(), mDetail.getVersionCode());
						JalvaTiaClient.getInstance(mContext, recommendLogic.getMainHandler())
								.requestDownload(downinfor,
										RecommendUtils.genRecommendDetailAdInfor(mDetail.getStuffid(),
												mDetail.getCampaignid(), mDetail.getAdgroupid(),
												mDetail.getAdowner()));
					}
				}
			}
		});

		// Fills the space between the title bar and the bottom bar, so only the middle content
		// scrolls.
		mScrollView = new ScrollView(mContext);
		layout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layout.addRule(BELOW, mTitleView.getId());
		layout.addRule(ABOVE, mBottomView.getId());
		mScrollView.setLayoutParams(layout);
		addView(mScrollView);

		// set linearlayout
		mScrollViewChild = new LinearLayout(mContext);
		mScrollViewChild.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams hlayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		mScrollViewChild.setPadding(mDefaultMargin, 0, mDefaultMargin, 0);
		mScrollViewChild.setLayoutParams(hlayout);
		mScrollView.addView(mScrollViewChild);

		// The order of these calls sets the vertical order in mScrollViewChild: top info,
		// screenshots, likes, then description.
		addTopAreaView();

		addHorizontalThumbView();

		addPraiseView();

		addDescriptionView();

		// Must run after addDescriptionView, because it reads mDescription's ID.
		RecommendUtils.addEmptyPaddingView(mContext, mScrollViewChild, mDescription.getId());
	}

	/**
	 * One listener is shared by every thumbnail; each view's tag tells the thumbnails apart.
	 */
	private OnClickListener mImageZoomListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			showFullScreenImage(v);
		}
	};

	final void showFullScreenImage(View view) {
		Intent intent = new Intent(mContext, RecommendAppDetailFullScreenImage.class);
		// The tag must be the Integer index set in updateThumbView; tapping the third thumbnail
		// sends seq 2 along with the whole thumbs array.
		intent.putExtra("seq", (Integer) view.getTag());
		intent.putExtra("url", mDetail.getThumbs());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	private void updatePraiseView() {
		// Both labels are rebuilt from the current counts on each call, so earlier text is
		// replaced, not appended to.
		mPraise.setText("喜欢（" + mDetail.getPraise() + "）");
		mUnPraise.setText("一般（" + mDetail.getUnpraise() + "）");
	}

	private void updateThumbView() {
		// A null or empty screenshot array hides the strip with GONE, so it takes no layout space.
		if (mDetail.getThumbs() != null && mDetail.getThumbs().length != 0) {
			mHsView.setVisibility(View.VISIBLE);
			int margin = (int) (RecommendResources.DIMEN_HSVIEW_MARGIN * mDensity);
			boolean largeScreen = StorageUtil.isLargeScreen(mContext);
			for (int i = 0; i < mDetail.getThumbs().length; i++) {
				NetworkImageView imageView = new NetworkImageView(mContext);
				RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
						(int) ((largeScreen ? RecommendResources.DIMEN_THUMB_WIDTH_PAD : RecommendResources.DIMEN_THUMB_WIDTH) * mDensity),
						(int) ((largeScreen ? RecommendResources.DIMEN_THUMB_HEIGHT_PAD : RecommendResources.DIMEN_THUMB_HEIGHT) * mDensity));
				layout.setMargins(margin, margin, margin, margin);
				// The loop index stored as the tag is what showFullScreenImage sends as seq.
				imageView.setTag(i);
				// This placeholder stays visible until the ImageLoader delivers the screenshot.
				imageView.setImageDrawable(RecommendUtils.getDrawable(mContext,
						"jalvatia_rec_detail_default.png"));
				imageView.setScaleType(ScaleType.FIT_XY);
				imageView.setLayoutParams(layout);
				imageView.setPadding(mDefaultMargin, 0, mDefaultMargin, 0);
				// getImageLoader creates the shared queue and loader on first use, so no setup is
				// needed here.
				imageView.setImageUrl(mDetail.getThumbs()[i], VolleyRequestQueue.getImageLoader(mContext));
				imageView.setClickable(true);
				imageView.setOnClickListener(mImageZoomListener);
				mHsLayout.addView(imageView);
			}
		} else {
			mHsView.setVisibility(View.GONE);
		}
	}

	public AppDetailBottomView getBottomView() {
		return mBottomView;
	}

	public void updateDetailContent(RecommendAppDetail detail) {
		mDetail = detail;

		// 更新UI 的内容:名称，icon，描述等
		if (!TextUtils.isEmpty(detail.getIcon()) && detail.getIcon().startsWith("http")) {
			mIcon.setDefaultImageDrawable(
					RecommendUtils.getDrawable(mContext, "jalvatia_rec_icon_default.png"));
			mIcon.setImageUrl(detail.getIcon(), VolleyRequestQueue.getImageLoader(mContext));
		}

		mName.setText(mDetail.getName());
		// The raw count is shown with a fixed suffix appended, for example 1200 followed by the
		// download label.
		mDlCount.setText(mDetail.getNum() + "次下载");
		mSize.setText(RecommendUtils.getAppSize(mDetail.getSize()));

		// 更新缩略图
		updateThumbView();

		// 推荐\普通 的显示
		updatePraiseView();

		// 应用描述
		mDescription.setText(Html.fromHtml(mDetail.getIntro()));

		// The download button's tag carries the package name, so code holding only that view can
		// tell which app it belongs to.
		mBottomView.getDownloadText().setTag(mDetail.getPackname());
		mBottomView.initDownloadView(mDetail.getPackname(), mDetail.getDownurl());

		// Shows the scroll content once it is filled; passing false uses INVISIBLE, which hides
		// the content but keeps its layout space.
		updateVisibility(true);
	}

	public void updateVisibility(boolean imgsShow) {
		if (mScrollViewChild != null)
			mScrollViewChild.setVisibility(imgsShow ? VISIBLE : INVISIBLE);
	}
}
