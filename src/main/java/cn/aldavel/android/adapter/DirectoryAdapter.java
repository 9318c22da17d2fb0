/*
 * Lists a book's chapters for its table of contents, draws the chapter chosen through setSelection
 * in the highlight colour, and marks paid chapters the user has not bought with the VIP tag. The
 * purchase record is read once in the constructor, so purchases made later show only in a newly
 * built adapter.
 */
package cn.aldavel.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.aldavel.android.R;
import cn.aldavel.android.bean.ChapterBean;
import cn.aldavel.android.dao.UserBuyDao;

import java.util.ArrayList;

public class DirectoryAdapter extends BaseAdapter {
	private ArrayList<ChapterBean> beans;
	private Context context;
	private ViewHolder holder;
	private String user_id;
	private int book_id;
	private UserBuyDao buyDao;
	private String buyDetail;
	
	/** 选中章节id */
	private int chapter_id = -1;

	public void setSelection(int chapter_id) {
		this.chapter_id = chapter_id;
		// 刷新列表以高亮选中章节
		notifyDataSetChanged();
	}
	
	public DirectoryAdapter(Context context, ArrayList<ChapterBean> beans,String uid,int bid) {
		this.context = context;
		this.beans = beans;
		
		user_id = uid;
		book_id = bid;
		buyDao = new UserBuyDao(context);
		// buyDetail is either "0", which hides every VIP tag, or a comma-separated list of bought
		// chapter ids. A null value means no paid chapter is bought.
		buyDetail = buyDao.findBuyDetail(user_id, book_id);
	}

	@Override
	public int getCount() {
		return beans == null ? 0 : beans.size();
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
		final ChapterBean bean = beans.get(position);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.listview_directory,
					null);

			holder.tv_chapter_name = (TextView) convertView
					.findViewById(R.id.tv_chapter_name);
			holder.tv_is_free = (TextView) convertView
					.findViewById(R.id.tv_is_free);
			holder.tv_vip = (TextView) convertView.findViewById(R.id.tv_vip);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.tv_chapter_name.setText(bean.getCaption());

		if (chapter_id == bean.getChapter_id()) {
			// 选中的章节特殊显示
			holder.tv_chapter_name.setTextColor(context.getResources().getColor(R.color.chapter_choice));
		} else {
			holder.tv_chapter_name.setTextColor(context.getResources().getColor(R.color.chapter_item_default));
		}
		
		// Chapters with a non-zero free value never show VIP. For paid chapters with buyDetail
		// "3,17", the wrapped text ",3,17," contains ",17,", so chapter 17 hides the tag. Chapter
		// 1 does not match, because ",1," is not in the text. tv_is_free is always cleared.
		if (bean.getFree() == 0) {
			if(buyDetail!=null && buyDetail.equals("0")){
				holder.tv_vip.setVisibility(View.GONE);
				holder.tv_is_free.setText("");
			}else if (buyDetail!=null && ("," + buyDetail + ",").contains("," + bean.getChapter_id() + ",")) {
				holder.tv_vip.setVisibility(View.GONE);
				holder.tv_is_free.setText("");
			} else {
				holder.tv_vip.setVisibility(View.VISIBLE);
				holder.tv_is_free.setText("");
			}
		} else {
				holder.tv_vip.setVisibility(View.GONE);
				holder.tv_is_free.setText("");
		}
		return convertView;
	}

	private class ViewHolder {
		private TextView tv_chapter_name;
		private TextView tv_is_free;
		private TextView tv_vip;

	}
}
