/*
 * Lists bookmarks with their comment, the time they were added and the reading progress. For every
 * row bound, the chapter count is queried through BookBeanDao using the mark's book id and the
 * adapter's user id.
 */
package cn.aldavel.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.aldavel.android.R;
import cn.aldavel.android.bean.BookMark;
import cn.aldavel.android.dao.BookBeanDao;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MarkAdapter extends BaseAdapter {

	private ArrayList<BookMark> beans;
	private Context context;
	private ViewHolder holder;
	private String user_id;
	private BookBeanDao bookDao;

	public MarkAdapter(Context context, ArrayList<BookMark> beans,
			String user_id) {
		this.context = context;
		this.beans = beans;
		this.user_id = user_id;

		bookDao = new BookBeanDao(context);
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
		final BookMark bean = beans.get(position);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.listview_mark, null);
			holder.tv_content_tip = (TextView) convertView
					.findViewById(R.id.tv_content_tip);
			holder.tv_progress = (TextView) convertView
					.findViewById(R.id.tv_progress);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.tv_content_tip.setText(bean.getComment());

		long time = bean.getAddTime();
		// A new formatter is created for each row, with a two-digit year and a 24-hour clock.
		SimpleDateFormat formatter = new SimpleDateFormat("yy-MM-dd   HH:mm");
		Date curDate = new Date(time);// 书签添加时间
		holder.tv_time.setText(formatter.format(curDate));

		int currentChapter = bean.getChapter();
		// Uses the same progress rule as the bookshelf, with the last chapter index counting as
		// complete. With 20 chapters, chapter 5 shows 25.00% and chapter 19 shows 100.00%. A
		// chapter or count of 0 shows "0.0%", without the "已读" prefix.
		int count = bookDao.selectChapterCount(bean.getBook_id(), user_id);
		if (currentChapter == 0 || count == 0) {
			holder.tv_progress.setText("0.0%");
		} else {
			float rate = 0;
			if ((currentChapter) == count - 1) {
				float chaptersRead = currentChapter + 1;
				rate = (float) (chaptersRead * 1.0) / count;
			} else {
				rate = (float) (currentChapter * 1.0) / count;
			}

			DecimalFormat df = new DecimalFormat("#0.00");// 格式化小数
			String progress = df.format(rate * 100) + "%";
			holder.tv_progress.setText(progress + "");
		}

		return convertView;
	}

	private class ViewHolder {
		private TextView tv_time;
		private TextView tv_progress;
		private TextView tv_content_tip;
	}
}
