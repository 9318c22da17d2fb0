/*
 * Backs the bookshelf management grid: each cell is a third of the screen wide and shows a cover,
 * a title, a read percentage, a checkbox in delete mode and an update badge. A null entry in the
 * list is drawn as an "add book" cell. setIsShowDelete and setChoiceCheck only store flags, so the
 * caller must call notifyDataSetChanged afterwards. setUpdateBookIds refreshes the grid itself.
 */
package cn.aldavel.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.aldavel.android.BitmapHelp;
import cn.aldavel.android.R;
import cn.aldavel.android.bean.BookBean;

import com.lidroid.xutils.BitmapUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class BookManageAdapter extends BaseAdapter {
	private ArrayList<BookBean> beans;
	private Context context;
	private ViewHolder holder;
	private boolean isShowDelete;
	private boolean isChecked;
	private BitmapUtils bitmapUtils;
	/**
	 * Book ids wrapped in '#', for example "#12#34#". A book shows the badge when "#<id>#" occurs
	 * in the string, so id 3 does not match "#34#".
	 */
	private String updateBookIds;
	private int screenWidth;

	public void setIsShowDelete(boolean isShowDelete) {
		this.isShowDelete = isShowDelete;
	}

	public void setChoiceCheck(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public void setUpdateBookIds(String updateBookIds) {
		this.updateBookIds = updateBookIds;
		notifyDataSetChanged();
	}

	@SuppressWarnings("deprecation")
	public BookManageAdapter(ArrayList<BookBean> beans, Context context) {
		this.context = context;
		this.beans = beans;
		// 取得屏幕管理
		Activity activity = (Activity) context;
		Display display = activity.getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();

		bitmapUtils = BitmapHelp.getBitmapUtils(context);
		bitmapUtils.configDefaultLoadingImage(R.drawable.default_cover);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.default_cover);
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
	}

	@Override
	public int getCount() {
		return beans.size();
	}

	@Override
	public Object getItem(int position) {
		return beans.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final BookBean bean = beans.get(position);

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context,
					R.layout.acitity_manage_grid_item, null);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(screenWidth / 3,
					AbsListView.LayoutParams.WRAP_CONTENT);
			holder.iv_image = (ImageView) convertView
					.findViewById(R.id.iv_image);
			holder.iv_has_update = (ImageView) convertView
					.findViewById(R.id.iv_has_update);

			convertView.setLayoutParams(params);
			holder.tv_bookname = (TextView) convertView
					.findViewById(R.id.tv_bookname);
			holder.tv_progress = (TextView) convertView
					.findViewById(R.id.tv_progress);
			holder.cb_choice = (CheckBox) convertView
					.findViewById(R.id.cb_choice);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A null bean marks the "add book" slot: it has no checkbox, no badge and no progress
		// text.
		if (bean == null) {
			holder.cb_choice.setVisibility(View.GONE);
			holder.tv_bookname.setText("添加书籍");
			holder.tv_progress.setText("");
			holder.iv_image.setImageResource(R.drawable.add_book);
			
			holder.iv_has_update.setVisibility(View.GONE);
		} else {
			if (isShowDelete) {
				// 全选状态下全部勾选
				if (isChecked) {
					holder.cb_choice.setVisibility(View.VISIBLE);
					holder.cb_choice.setChecked(true);
				} else { // 未选择则将cb_choice值也设为false
					holder.cb_choice.setVisibility(View.VISIBLE);
					holder.cb_choice.setChecked(false);
					if (updateBookIds != null
							&& updateBookIds.contains("#" + bean
									.getBook_id() + "#")) {
						holder.iv_has_update.setVisibility(View.VISIBLE);
					} else {
						holder.iv_has_update.setVisibility(View.GONE);
					}

				}

			} else {
				holder.cb_choice.setChecked(false);
				holder.cb_choice.setVisibility(View.GONE);
				if (updateBookIds != null
						&& updateBookIds.contains("#" + bean
								.getBook_id() + "#")) {
					holder.iv_has_update.setVisibility(View.VISIBLE);
				} else {
					holder.iv_has_update.setVisibility(View.GONE);

				}
			}

			// Only a non-empty title is written to the cell.
			if (bean.getTitle() != null && !bean.getTitle().equals("")) {
				holder.tv_bookname.setText(bean.getTitle());
			}

			int currentChapter = bean.getChapter();
			int count = bean.getChapter_count();
			// The chapter is compared as an index, and the last index counts as finished. With
			// count 10, chapter 4 gives 40.00% and chapter 9 gives (9+1)/10 = 100.00%. A chapter
			// or count of 0 shows the fixed text "已读 0.0%".
			if (currentChapter == 0 || count == 0) {
				holder.tv_progress.setText("已读 0.0%");
			} else {
				float rate = 0;

				if ((currentChapter) == count - 1) {
					float chaptersRead = currentChapter + 1;
					rate = (float) (chaptersRead * 1.0) / count;
				} else {
					rate = (float) (currentChapter * 1.0) / count;
				}
				DecimalFormat df = new DecimalFormat("#0.00");
				String progress = df.format(rate * 100) + "%";
				holder.tv_progress.setText("已读 " + progress);
			}

			// Loads the cover from bean.getCover() asynchronously through BitmapUtils.
			bitmapUtils.display(holder.iv_image, bean.getCover());
		}

		return convertView;
	}

	private class ViewHolder {
		ImageView iv_image;
		TextView tv_bookname;
		TextView tv_progress;
		CheckBox cb_choice;
		ImageView iv_has_update;
	}
}
