/*
 * Draws one app card. The constructor sets density-based sizes and a normal/pressed nine-patch
 * background, and initItemView then builds the content from a RecommendAppItem. Inside a
 * vertically centered layout it places the app icon, a download button on the right, and the name,
 * size and download count as text stacked between them. Each child takes its hashCode as its id so
 * the others can be placed relative to it, which is why the helpers must run in the order
 * initItemView calls them. The getters return null until initItemView has run.
 */
package com.jalvatia.recommend.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvatia.recommend.gsonobjects.RecommendAppItem;
import com.jalvatia.recommend.util.RecommendResources;
import com.jalvatia.recommend.util.RecommendUtils;
import com.jalvatia.recommend.util.VolleyRequestQueue;

public class DoubleBoardItemView extends RelativeLayout {
	private Context mContext;

	private RelativeLayout mDownloadView;
	
	private float mDensity;
	private int mDefaultMargin;
	private int mDpi;

	private TextView mName;
	private TextView mSize;
	private NetworkImageView mIcon;
	private TextView mDCount;
	
	private ImageView mDownloadIcon;
	private TextView mDownloadText;
	
	private int mThirdFontSize;
	public DoubleBoardItemView(Context context) {
		super(context);
		this.mContext = context; 
		mDpi = getResources().getDisplayMetrics().densityDpi;
		mThirdFontSize = RecommendUtils.getThirdFontSize(mDpi);
		mDensity = mContext.getResources().getDisplayMetrics().density;
		// 6 dp in pixels, used as the download button's right margin; at density 3 it is 18 px.
		mDefaultMargin = (int) (mDensity * 6);
		setClickable(true);
		// Screens of 400 dpi or more get the 400dpi card background.
		if(mDpi >= 400){
			setBackgroundDrawable(RecommendUtils.getNinePatchSelectorDrawable(mContext,
					RecommendUtils.getNinePatchDrawable(mContext, "jalvatia_rec_card_bg_400dpi.9.png"),
					RecommendUtils.getNinePatchDrawable(mContext, "jalvatia_rec_card_bg_400dpi_click.9.png")));
		}else{
			setBackgroundDrawable(RecommendUtils.getNinePatchSelectorDrawable(mContext,
					RecommendUtils.getNinePatchDrawable(mContext, "jalvatia_rec_card_bg.9.png"),
					RecommendUtils.getNinePatchDrawable(mContext, "jalvatia_rec_card_bg_400dpi_click.9.png")));
		}
	}
	
	/**
	 * Places the count right of the icon (rule 1, RIGHT_OF), below the name (3, BELOW), above the
	 * size (2, ABOVE) and left of the anchor (0, LEFT_OF). mIcon, mName and mSize must already
	 * have ids. The text is the count followed by a downloads suffix, on one line with an
	 * ellipsis.
	 */
	private void initDCountView(TextView textView, int anchor, String content) {
		textView.setId(textView.hashCode());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		textView.setText(content + "次下载");
		textView.setTextColor(RecommendResources.COLOR_TEXT_SECOND);
		textView.setTextSize(10);
		params.addRule(1, mIcon.getId());
		params.addRule(3, mName.getId());
		params.addRule(2, mSize.getId());
		params.addRule(0, anchor);
		params.setMargins((int) (mDensity * 8), 0, 0, 0);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setLayoutParams(params);
		textView.setSingleLine(true);
		textView.setEllipsize(TextUtils.TruncateAt.END);
	}
	
	/**
	 * The width matches the download icon so the label centers under it. BELOW needs
	 * mDownloadIcon's id, so the icon is set up first.
	 */
	private void initDownloadTextView(TextView downloadTextView) {
		downloadTextView.setId(downloadTextView.hashCode());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RecommendUtils.getDensitySize(RecommendResources.DIMEN_DOWNLOAD_ICON_SIZE, mDensity), 
				LayoutParams.WRAP_CONTENT);
		downloadTextView.setText("下载");
		downloadTextView.setGravity(Gravity.CENTER);
		downloadTextView.setTextColor(RecommendResources.COLOR_GREEN);
		downloadTextView.setTextSize(8);
		params.addRule(RelativeLayout.BELOW, mDownloadIcon.getId());
		downloadTextView.setLayoutParams(params);
	}
	
    /**
     * A square icon sized DIMEN_DOWNLOAD_ICON_SIZE times density, with a normal and a pressed
     * image, and clickable on its own.
     */
    private void initDownloadView(ImageView download) {
    	download.setId(download.hashCode());
    	RelativeLayout.LayoutParams downloadIconParam = new RelativeLayout.LayoutParams(
    			RecommendUtils.getDensitySize(RecommendResources.DIMEN_DOWNLOAD_ICON_SIZE,mDensity), RecommendUtils.getDensitySize(RecommendResources.DIMEN_DOWNLOAD_ICON_SIZE,mDensity));
    	downloadIconParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		download.setImageDrawable(RecommendUtils.getSelectorDrawable(
				mContext, "jalvatia_rec_board_download.png","jalvatia_rec_board_download_click.png"));
		download.setLayoutParams(downloadIconParam);
		download.setClickable(true);
	}
    
	/**
	 * Shows the bundled default icon first, then requests the image at iconId through the shared
	 * image loader from VolleyRequestQueue. The id is set first because the text views refer to
	 * it.
	 */
	private void initIconView(NetworkImageView icon, String iconId) {
		icon.setId(icon.hashCode());
		RelativeLayout.LayoutParams iconParam = new RelativeLayout.LayoutParams(
				(int)(RecommendResources.DIMEN_BOARD_APP_ICON_SIZE * mDensity), (int)(RecommendResources.DIMEN_BOARD_APP_ICON_SIZE * mDensity));
		icon.setImageDrawable(RecommendUtils.getDrawable(mContext, "jalvatia_rec_icon_default.png"));
		iconParam.addRule(RelativeLayout.CENTER_VERTICAL);
		iconParam.setMargins((int) (mDensity * 8), 0, 0, 0);
		icon.setLayoutParams(iconParam);
		icon.setImageUrl(iconId, VolleyRequestQueue.getImageLoader(mContext));
	}

	/**
	 * Sits right of the icon (rule 1) with its top aligned to the icon's top (6, ALIGN_TOP), on
	 * one line with an ellipsis.
	 */
	private void initNameView(TextView nameView, String name) {
		nameView.setId(nameView.hashCode());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		nameView.setText(name);
		nameView.setTextColor(RecommendResources.COLOR_TEXT_TOP);
		nameView.setTextSize(12);
		params.addRule(1, mIcon.getId());
		params.addRule(6, mIcon.getId());
		params.setMargins((int) (mDensity * 8), 0, 0, 0);
		nameView.setLayoutParams(params);
		nameView.setSingleLine();
		nameView.setEllipsize(TextUtils.TruncateAt.END);
	}
	
	/**
	 * Sits bottom-aligned with the icon (8, ALIGN_BOTTOM), right of it and left of the download
	 * anchor, so name, count and size share the space between icon and button.
	 */
	private void initSizeView(TextView sizeView, int anchor, int size) {
		sizeView.setId(sizeView.hashCode());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		sizeView.setText(RecommendUtils.getAppSize(size));
		sizeView.setTextColor(RecommendResources.COLOR_TEXT_SECOND);
		sizeView.setTextSize(10);
		params.addRule(8, mIcon.getId());
		params.addRule(1, mIcon.getId());
		params.addRule(0, anchor);
		params.setMargins((int) (mDensity * 8), 0, 0, 0);
		sizeView.setLayoutParams(params);
		sizeView.setSingleLine(true);
		sizeView.setEllipsize(TextUtils.TruncateAt.END);
	}
	
	public TextView getDCount() {
		return mDCount;
	}
	
	public RelativeLayout getDownloadView() {
		return mDownloadView;
	}
	
	public NetworkImageView getIcon() {
		return mIcon;
	}
	
	public TextView getName() {
		return mName;
	}
	
	public TextView getSize() {
		return mSize;
	}
	
	/**
	 * Builds the card content at a height of DIMEN_BORAR_ITEM_HEIGHT times density. Each call adds
	 * another item layout and replaces the fields the getters return.
	 */
	public void initItemView(RecommendAppItem item) {
		RelativeLayout itemLayout = new RelativeLayout(mContext);
		itemLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,(int) (RecommendResources.DIMEN_BORAR_ITEM_HEIGHT * mDensity)));
		RelativeLayout centerLayout = new RelativeLayout(mContext);
		LayoutParams centerLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		centerLayoutParams.addRule(CENTER_VERTICAL);
		centerLayout.setLayoutParams(centerLayoutParams);
		mIcon = new NetworkImageView(mContext);
		initIconView(mIcon,item.getIcon());
		centerLayout.addView(mIcon);
		
		// Right-aligned with a 6 dp margin and bottom-aligned with the icon. Its id is the anchor
		// that size and count stay left of.
		mDownloadView = new RelativeLayout(mContext);
		RelativeLayout.LayoutParams downloadLayoutParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		mDownloadView.setId(mDownloadView.hashCode());
		downloadLayoutParam.setMargins(0,0,mDefaultMargin,0);
		downloadLayoutParam.addRule(ALIGN_PARENT_RIGHT);
		downloadLayoutParam.addRule(ALIGN_BOTTOM,mIcon.getId());
		mDownloadView.setLayoutParams(downloadLayoutParam);
		mDownloadView.setGravity(Gravity.CENTER);
		
		mDownloadIcon = new ImageView(mContext);
		initDownloadView(mDownloadIcon);
		mDownloadView.addView(mDownloadIcon);
		
		mDownloadText = new TextView(mContext);
		initDownloadTextView(mDownloadText);
		mDownloadView.addView(mDownloadText);
		
		centerLayout.addView(mDownloadView);
		
		// Name, size and count come after the download view because their rules refer to its id
		// and to the icon's.
		mName = new TextView(mContext);
		initNameView(mName,item.getName());	
		centerLayout.addView(mName);
		
		mSize = new TextView(mContext);
		initSizeView(mSize,mDownloadView.getId(),item == null?0:item.getSize());	
		centerLayout.addView(mSize);
		
		mDCount = new TextView(mContext);
		initDCountView(mDCount,mDownloadView.getId(),item == null?"":item.getNum());	
		centerLayout.addView(mDCount);
		
		itemLayout.addView(centerLayout);
		addView(itemLayout);
	}

}
