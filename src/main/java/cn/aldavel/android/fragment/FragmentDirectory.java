package cn.aldavel.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.aldavel.android.R;
import cn.aldavel.android.activities.ActivityReadBook;
import cn.aldavel.android.adapter.DirectoryAdapter;
import cn.aldavel.android.bean.ChapterBean;
import cn.aldavel.android.dao.BookBeanDao;
import cn.aldavel.android.dao.ChapterBeanDao;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * 目录：本书的章节列表，点击从该章开始阅读
 */
public class FragmentDirectory extends Fragment {
	private SharedPreferences sp;
	private ChapterBeanDao chapterDao;
	private BookBeanDao bookDao;
	private ListView lv_directory;
	private ArrayList<ChapterBean> chapterBeans;
	private DirectoryAdapter mAdapter;
	private String user_id;
	private Intent intent;

	private Context mContext;
	private View mView;
	private int book_id;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity.getApplicationContext();
		chapterDao = new ChapterBeanDao(mContext);
		bookDao = new BookBeanDao(mContext);
		sp = mContext.getSharedPreferences("book_setting", Context.MODE_PRIVATE);
		book_id = (Integer) activity.getIntent().getSerializableExtra("book_id");
		user_id = sp.getString("user_id", "tempUserId");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.directory_fragment, container, false);
		lv_directory = (ListView) mView.findViewById(R.id.lv_directory);
		chapterBeans = chapterDao.queryAll(book_id);
		mAdapter = new DirectoryAdapter(mContext, chapterBeans, user_id, book_id);
		lv_directory.setAdapter(mAdapter);
		int current = bookDao.selectCurrentChapter(book_id, user_id);
		if (current >= 0 && current < chapterBeans.size()) { // 当前章节高亮
			mAdapter.setSelection(chapterBeans.get(current).getChapter_id());
			lv_directory.setSelection(current);
		}
		lv_directory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				intent = new Intent("cn.aldavel.android.finish.action");
				mContext.sendBroadcast(intent);

				intent = new Intent(mContext, ActivityReadBook.class);
				intent.putExtra("book_id", book_id);
				intent.putExtra("chapter", position);
				startActivity(intent);
			}
		});
		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MainScreen"); // 统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen");
	}
}
