/*
 * Lays apps out in rows of mColumn cells, three by default or four when the screen is wider than
 * 720 pixels. getView builds a HorizontalGridView for each new row from padded item data, caches
 * its cells and then binds each cell. Cells past the end of the list are hidden. initDownloadView
 * sets the button text and background and tags the button with the package name. The detail click
 * listener reads the current percentage back from that button's text and passes it to the detail
 * activity.
 */
package com.jalvatia.recommend.widget;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvatia.recommend.RecommendAppDetailActivity;
import com.jalvatia.recommend.gsonobjects.RecommendAppItem;
import com.jalvatia.recommend.util.RecommendUtils;
import com.jalvatia.recommend.view.HorizontalGridItemView;
import com.jalvatia.recommend.view.HorizontalGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * 推荐列表适配器
 */
public class MoreListAdapter extends BaseAdapter {
	Context mContext;
	private List<RecommendAppItem> mList;
	/**
	 * Scratch list used only while building a new row; it is cleared right after use so the next
	 * row starts empty.
	 */
	private List<RecommendAppItem> mTempList = new ArrayList<RecommendAppItem>();
	private int mColumn = 3;
	
	public MoreListAdapter(Context context, List<RecommendAppItem> list) {
		mContext=context;
		mList=list;
		// Compares the width in raw pixels: 720 keeps 3 columns, 1080 gives 4.
		if (context.getResources().getDisplayMetrics().widthPixels > 720) {
			mColumn = 4;
		}
	}

	static class ViewHolder {
		HorizontalGridItemView[] viewArray;
	}
	
	private View.OnClickListener mDetailClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			RecommendAppItem item = (RecommendAppItem) v.getTag();
			if (item != null && !TextUtils.isEmpty(item.getUrl())) {
				Intent intent = new Intent(mContext, RecommendAppDetailActivity.class);
				intent.putExtra("package", item.getPackname());
				intent.putExtra("url", item.getUrl());
				// The progress comes from the visible text: "45%" gives 45. Text without "%" or a
				// number that does not parse leaves -1.
				String downloadStr = ((HorizontalGridItemView) v).getDownloadText().getText().toString();
				String num = null;
				int downloadProgress = -1;
				if (downloadStr.endsWith("%")) {
					num = downloadStr.substring(0, downloadStr.length() - 1);
					try {
						downloadProgress = Integer.valueOf(num);
					} catch (Exception e) {
						
					}
				}
				intent.putExtra("progress", downloadProgress);
				
				// Needed because mContext may not be an Activity, and starting an activity from a
				// non-Activity context requires a new task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			}
		}
	};
	
	/**
	 * Uses the same order as the ranking list: open, then install, then download. A percentage is
	 * kept only when the tag equals this item's package name, compared as strings.
	 */
	private void initDownloadView(int i, TextView downloadText) {
		// 复用的格子换了应用时，旧应用的下载进度不能留给新应用
		if (!downloadText.getText().toString().endsWith("%") || !TextUtils.equals((String) downloadText.getTag(), mList.get(i).getPackname())) {
			if (RecommendUtils.getStartIntent(mContext, mList.get(i).getPackname()) != null) {
				downloadText.setText("打开");
				// -1 is the colour int for opaque white.
				downloadText.setTextColor(-1);
				downloadText.setBackgroundDrawable(RecommendUtils.getSelectorDrawable(mContext, "jalvatia_rec_open.9.png", "jalvatia_rec_open_click.9.png"));
			} else if (RecommendUtils.isDownloaded(mContext, mList.get(i).getDownurl())) {
				downloadText.setText("安装");
				downloadText.setTextColor(-1);
				downloadText.setBackgroundDrawable(RecommendUtils.getSelectorDrawable(mContext, "jalvatia_rec_install.9.png", "jalvatia_rec_install_click.9.png"));
			} else {
				downloadText.setText("下载");
				downloadText.setTextColor(-1);
				downloadText.setBackgroundDrawable(RecommendUtils.getSelectorDrawable(mContext, "jalvatia_rec_download.9.png", "jalvatia_rec_download_click.9.png"));
			}
		}
		// 下载进度按包名找到这个按钮
		downloadText.setTag(mList.get(i).getPackname());
	}
	
	
	private void updateContent(HorizontalGridItemView horizontalGridItemView, RecommendAppItem itemInfo) {
		horizontalGridItemView.setItemInfor(itemInfo);
		horizontalGridItemView.setIcon(itemInfo.getIcon());
		horizontalGridItemView.setName(itemInfo.getName());
		horizontalGridItemView.setSize(itemInfo.getSize());
		horizontalGridItemView.setCount(itemInfo.getNum());
	}
	
	public int getColumns() {
		return mColumn;
	}

	@Override
	public int getCount() {
		// Ten items with 3 columns give ceil(3.33) = 4 rows, and with 4 columns give 3 rows.
		return mList==null ? 0 : (int) Math.ceil((mList.size() / Double.valueOf(mColumn)));
	}

	@Override
	public Object getItem(int position) {

		return mList == null || position >= getCount() ? null : mList.get(position * mColumn);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			HorizontalGridView horizontalGridView = new HorizontalGridView(mContext);
			convertView = horizontalGridView;
			// Pads the row to mColumn entries: at 3 columns, row 3 of ten items gets item 9 plus
			// two empty items, so the grid always builds every cell.
			for (int i = 0; i < mColumn; i++) {
				if (position * mColumn + i < mList.size()) {
					RecommendAppItem itemInfo = mList.get(position * mColumn + i);
					mTempList.add(itemInfo);
				} else {
					mTempList.add(new RecommendAppItem());
				}
			}
			horizontalGridView.addGridView(null, mTempList);
			// 复用的时候需要清理
			mTempList.clear();
			
			viewHolder = new ViewHolder();
			viewHolder.viewArray = new HorizontalGridItemView[mColumn];
			LinearLayout linearLayout = (LinearLayout) horizontalGridView.getChildAt(0);
			// Fills the holder from the grid's real child count, which the padding keeps at
			// mColumn.
			for (int i = 0; i < linearLayout.getChildCount(); i++) {
				viewHolder.viewArray[i] = (HorizontalGridItemView) ((LinearLayout) linearLayout.getChildAt(i)).getChildAt(0);
			}
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// Runs on every bind, new or recycled, so content, tags and visibility always match this
		// position.
		for (int i = 0; i < mColumn; i++) {
			if (position * mColumn + i < mList.size()) {
				viewHolder.viewArray[i].setTag(mList.get(position * mColumn + i));
				viewHolder.viewArray[i].setOnClickListener(mDetailClickListener);
				viewHolder.viewArray[i].setVisibility(View.VISIBLE);
				updateContent(viewHolder.viewArray[i], mList.get(position * mColumn + i));
				initDownloadView(position * mColumn + i, viewHolder.viewArray[i].getDownloadText());
			} else {
				// INVISIBLE keeps the remaining cells at their column width.
				viewHolder.viewArray[i].setVisibility(View.INVISIBLE);
			}
		}
		
		return convertView;
	}


}
