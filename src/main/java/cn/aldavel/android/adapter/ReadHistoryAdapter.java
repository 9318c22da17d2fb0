/*
 * Shows the reading history: each HistoryBookBean supplies the chapter name, last read time and
 * excerpt, and is joined to a BookBean fetched through BookBeanDao for the cover, title and
 * author. Covers are loaded asynchronously, using default_cover while loading or when loading
 * fails. getItemId returns the book id rather than the position.
 */
package cn.aldavel.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.aldavel.android.BitmapHelp;
import cn.aldavel.android.R;
import cn.aldavel.android.bean.BookBean;
import cn.aldavel.android.bean.HistoryBookBean;
import cn.aldavel.android.dao.BookBeanDao;

import com.lidroid.xutils.BitmapUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ReadHistoryAdapter extends BaseAdapter {

	private ArrayList<HistoryBookBean> list;
	private Context context;
	private ViewHolder holder;
	private String user_id;

	private BitmapUtils bitmapUtils;
	private BookBeanDao bookDao;

	public ReadHistoryAdapter(Context context,
			ArrayList<HistoryBookBean> list, String uid) {
		this.context = context;
		this.list = list;
		this.user_id=uid;

		bitmapUtils = BitmapHelp.getBitmapUtils(context);
		// 设置图片加载中图片
		bitmapUtils.configDefaultLoadingImage(R.drawable.default_cover);
		// 设置图片加载失败后图片
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.default_cover);
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);

		bookDao = new BookBeanDao(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Item ids are book ids, so each id follows its book and not the row position.
		return list.get(position).getBook_id();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HistoryBookBean historyBean = list.get(position);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.read_history_lv_item,
					null);
			holder.iv_book_cover = (ImageView) convertView
					.findViewById(R.id.iv_book_cover);
			holder.tv_book_name = (TextView) convertView
					.findViewById(R.id.tv_book_name);
			holder.tv_book_author = (TextView) convertView
					.findViewById(R.id.tv_book_author);
			holder.tv_read_time = (TextView) convertView
					.findViewById(R.id.tv_read_time);
			holder.tv_chapter_title = (TextView) convertView
					.findViewById(R.id.tv_chapter_title);
			holder.tv_comment = (TextView) convertView
					.findViewById(R.id.tv_comment);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// 根据书籍对象中图标的地址下载图片
		BookBean bookBean;
		// A lookup runs on every bind, and the result is used with no null check. So each history
		// entry needs a matching book row for this user.
		bookBean = bookDao.findOne(historyBean.getBook_id(), user_id);

		bitmapUtils.display(holder.iv_book_cover, bookBean.getCover());
		holder.tv_book_name.setText(bookBean.getTitle());
		holder.tv_book_author.setText("作者：" + bookBean.getAuthor_name());
		holder.tv_chapter_title.setText("读至：" + historyBean.getChapter_name());

		long time = historyBean.getTime();
		// Chinese characters are not pattern letters in SimpleDateFormat, so "最后阅读" is printed
		// literally after the time.
		SimpleDateFormat formatter = new SimpleDateFormat("yy-MM-dd   HH:mm最后阅读");
		Date curDate = new Date(time);// 最后阅读时间
		holder.tv_read_time.setText(formatter.format(curDate));

		// Builds HTML with a green "[节选]" label followed by the excerpt in grey. The comment is
		// inserted as-is, so any tags inside it are also parsed by Html.fromHtml.
		String comment = "<font color=#46bc61>[节选]</font><font color=#858585>" + historyBean.getComment() + "</font>";
		holder.tv_comment.setText(Html.fromHtml(comment));

		return convertView;
	}

	private class ViewHolder {
		private ImageView iv_book_cover;
		private TextView tv_book_name;
		private TextView tv_book_author;
		private TextView tv_read_time;
		private TextView tv_chapter_title;
		private TextView tv_comment;
	}
}
