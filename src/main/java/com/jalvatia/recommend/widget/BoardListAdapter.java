/*
 * Shows a flat list of apps as rows of two cells, where a list of five apps gives three rows and
 * the last row has one visible cell. getView builds a DoubleBoardView for each new row, caches its
 * two cells in a ViewHolder and fills each cell from the matching item in mList. initDownloadView
 * sets each cell's download button to open, install or download, unless it already shows a
 * percentage for the same item. The button's click listener finds its item through a chain of tags
 * and writes a progress value of 0 back into mList, which later binds read. Cells in the first row
 * also get rank badge drawables beside their names.
 */
package com.jalvatia.recommend.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvatia.recommend.RecommendAppDetailActivity;
import com.jalvatia.recommend.gsonobjects.RecommendAppItem;
import com.jalvatia.recommend.util.RecommendResources;
import com.jalvatia.recommend.util.RecommendUtils;
import com.jalvatia.recommend.util.VolleyRequestQueue;
import com.jalvatia.recommend.view.DoubleBoardItemView;
import com.jalvatia.recommend.view.DoubleBoardView;
import com.android.volley.toolbox.ImageLoader;

import java.util.List;

/**
 * 排行榜列表适配器
 */
public class BoardListAdapter extends BaseAdapter {
	/**
	 * Shared with the caller; progress values set here are written into these same item objects.
	 */
	Context mContext;
	List<RecommendAppItem> mList;
	/**
	 * Shown in each icon while its image URL is still loading.
	 */
	private Drawable mDefaultDrawable;
	private Drawable mThird;
	private Drawable mSecond;
	
	private ImageLoader mImageLoader;
	public BoardListAdapter(Context context,List<RecommendAppItem> list) {
		mContext=context;
		mList=list;
		mImageLoader=VolleyRequestQueue.getImageLoader(mContext);
		mDefaultDrawable=RecommendUtils.getDrawable(mContext, "jalvatia_rec_icon_default.png");
		mThird=RecommendUtils.getDrawable(mContext, "jalvatia_rec_board_no3.png");
		float density=context.getResources().getDisplayMetrics().density;
		
		// setCompoundDrawables draws with the drawable's own bounds, so the bounds are set once
		// here; an unbounded drawable has an empty rect and would not show.
		mThird.setBounds(0, 0, RecommendUtils.getDensitySize((int) (mThird.getIntrinsicWidth()*density),density), RecommendUtils.getDensitySize((int) (mThird.getIntrinsicHeight()*density),density));
		mSecond=RecommendUtils.getDrawable(mContext, "jalvatia_rec_board_no2.png");
		mSecond.setBounds(0, 0, RecommendUtils.getDensitySize((int) (mSecond.getIntrinsicWidth()*density),density), RecommendUtils.getDensitySize((int) (mSecond.getIntrinsicHeight()*density),density));
	}
	
	/**
	 * Holds the two cells of a row so a recycled row does not need to walk its view tree again.
	 */
	static class ViewHolder {
		DoubleBoardItemView[] viewArray;
	}
	
	/**
	 * The item comes from the cell's tag set in getView; an item with an empty URL opens nothing.
	 */
	private View.OnClickListener mDetailClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			RecommendAppItem item = (RecommendAppItem) v.getTag();
			if (item != null && !TextUtils.isEmpty(item.getUrl())) {
				Intent intent = new Intent(mContext,RecommendAppDetailActivity.class);
				intent.putExtra("package", item.getPackname());
				intent.putExtra("url", item.getUrl());
				intent.putExtra("progress", item.getProgress());
				mContext.startActivity(intent);
			}
		}
	};
	
	/**
	 * The clicked image's tag is the text view and the text's tag is the item, both set in
	 * initDownloadView. When downloadClickProgress returns false and the item is still at -1 (the
	 * plain download state), the text shows 0% and the matching item in mList gets progress 0.
	 */
	private View.OnClickListener mClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			TextView downloadText=(TextView) v.getTag();
			RecommendAppItem clickedItem=(RecommendAppItem) downloadText.getTag();
			if (!RecommendUtils.downloadClickProgress(mContext, downloadText, (RecommendAppItem) downloadText.getTag())) {
				if (clickedItem.getProgress() == -1) {
					downloadText.setText("0" + "%");
					downloadText.setTextColor(RecommendResources.COLOR_GREEN);
					// Matches by appid rather than by reference and stops at the first match.
					for (RecommendAppItem item : mList) {
						if (item.getAppid()==clickedItem.getAppid()) {
							item.setProgress(0);
							break;
						}
					}
				}
			}
			
		}
	}; 
	
	/**
	 * Picks the state in this order: open if the package has a start intent, then install if the
	 * file is downloaded, then download. A percentage is kept only when the text ends with "%" and
	 * its tag is this same item object, so a recycled cell showing "30%" for another app is reset.
	 */
	private void initDownloadView(int index,TextView downloadText, ImageView downloadImage) {
		// 复用的行换了应用时，旧应用的下载进度不能留给新应用
		if (!downloadText.getText().toString().endsWith("%") || downloadText.getTag() != mList.get(index)) {
			if (RecommendUtils.getStartIntent(mContext, mList.get(index).getPackname()) != null) {
				downloadText.setText("打开");
				downloadImage.setImageDrawable(RecommendUtils.getSelectorDrawable(mContext, "jalvatia_rec_board_open.png", "jalvatia_rec_board_open_click.png"));
				downloadText.setTextColor(RecommendResources.COLOR_TEXT_OPEN);
			} else if (RecommendUtils.isDownloaded(mContext, mList.get(index).getDownurl())) {
				downloadText.setText("安装");
				downloadImage.setImageDrawable(RecommendUtils.getSelectorDrawable(mContext, "jalvatia_rec_board_install.png", "jalvatia_rec_board_install_click.png"));
				downloadText.setTextColor(RecommendResources.COLOR_TEXT_INSTALL);
			} else {
				downloadText.setText("下载");
				downloadImage.setImageDrawable(RecommendUtils.getSelectorDrawable(mContext, "jalvatia_rec_board_download.png", "jalvatia_rec_board_download_click.png"));
				downloadText.setTextColor(RecommendResources.COLOR_GREEN);
				// -1 marks "not started"; the click listener only switches to 0% from this value.
				mList.get(index).setProgress(-1);
			}
		}
		// Sets up the tag chain that mClickListener follows, and must run on every bind so the
		// chain points at the current item.
		downloadImage.setTag(downloadText);
		downloadText.setTag(mList.get(index));
		downloadImage.setOnClickListener(mClickListener);
	}
	
	/**
	 * Row i holds items 2i and 2i+1; with five items, row 2 needs six, so 5 < 6 makes it single.
	 */
	private boolean isSingleItem(int i) {
		return mList != null && mList.size() < (i + 1) * 2;
	}
	
	@Override
	public int getCount() {
		// Five items give ceil(2.5) = 3 rows.
		return mList==null ? 0 : (int) Math.ceil(mList.size() / 2.0);
	}

	@Override
	public Object getItem(int position) {

		// Returns the first item of the row.
		return mList == null || position >= getCount() ? null : mList.get(position * 2);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		boolean isSingleItem = isSingleItem(position);
		// Number of cells to fill; it drops to 1 for a single row.
		int singleIndex = 2;
		if (convertView == null) {
			DoubleBoardView doubleBoardView = new DoubleBoardView(mContext);
			// 单个应用的行也建好右边一格（空应用占位，下面设为不可见），复用成两个应用的行时才有内容可填
			doubleBoardView.addLayoutView(mList.get(position * 2), isSingleItem ? new RecommendAppItem() : mList.get(position * 2 + 1));
			convertView = doubleBoardView;
			viewHolder = new ViewHolder();
			viewHolder.viewArray = new DoubleBoardItemView[2];
			for (int i = 0; i < singleIndex; i++) {
				// Each child of the row is a LinearLayout whose first child is the cell.
				viewHolder.viewArray[i] = (DoubleBoardItemView) ((LinearLayout) doubleBoardView.getChildAt(i)).getChildAt(0);
			}
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		if(getItem(position)!=null) {
			// INVISIBLE rather than GONE keeps the left cell at half width.
			viewHolder.viewArray[1].setVisibility(isSingleItem ? View.INVISIBLE : View.VISIBLE);
			
			singleIndex = isSingleItem ? 1 : singleIndex;
			RecommendAppItem itemInfo = null;
			for (int i = 0; i < singleIndex; i++) {
				itemInfo = mList.get(position * 2 + i);
				viewHolder.viewArray[i].setOnClickListener(mDetailClickListener);
				viewHolder.viewArray[i].setTag(itemInfo);
				viewHolder.viewArray[i].getIcon().setDefaultImageDrawable(mDefaultDrawable);
				viewHolder.viewArray[i].getIcon().setImageUrl(itemInfo.getIcon(), mImageLoader);
				viewHolder.viewArray[i].getName().setText(itemInfo.getName());
				viewHolder.viewArray[i].getSize().setText(RecommendUtils.getAppSize(itemInfo.getSize()));
				viewHolder.viewArray[i].getDCount().setText(itemInfo.getNum() + "次下载");
				// The download container carries the package name, separate from the item tags set
				// in initDownloadView.
				viewHolder.viewArray[i].getDownloadView().setTag(itemInfo.getPackname());
				initDownloadView(position*2+i, (TextView) viewHolder.viewArray[i].getDownloadView().getChildAt(1), (ImageView) viewHolder.viewArray[i].getDownloadView().getChildAt(0));
			}
			
			// Only row 0 gets badges, the second-place image on the left cell and the third-place
			// image on the right. Other rows clear them because a recycled row-0 view may be
			// reused lower down.
			if (position == 0) {
				for (int i = 0; i < singleIndex; i++) {
					viewHolder.viewArray[i].getName().setCompoundDrawables((i == 0) ? mSecond : mThird, null, null, null);
					// Gap in pixels between badge and name.
					viewHolder.viewArray[i].getName().setCompoundDrawablePadding(4);
				}
			} else {
				for (int i = 0; i < singleIndex; i++) {
					viewHolder.viewArray[i].getName().setCompoundDrawables(null, null, null, null);
				}
			}
		}
		
		return convertView;
	}

}
