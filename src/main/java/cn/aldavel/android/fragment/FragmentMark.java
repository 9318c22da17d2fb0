/*
 * Lists one book's bookmarks for the signed-in user and opens the reader at a tapped bookmark. The
 * book id is read from the host activity's intent in onAttach. On each resume, markBeans is
 * refilled in place from BookMarkDao, then the adapter is told to redraw. With the placeholder
 * user id "tempUserId", the list stays empty.
 */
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
import cn.aldavel.android.adapter.MarkAdapter;
import cn.aldavel.android.bean.BookMark;
import cn.aldavel.android.dao.BookMarkDao;

import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;

public class FragmentMark extends Fragment{
	private SharedPreferences sp;
	private BookMarkDao markDao;
	private ListView lv_mark;
	private ArrayList<BookMark> markBeans;
	private Intent intent;

	private MarkAdapter mAdapter;
	private String user_id;
	
	private Context mContext;
	private View mView;
	private int book_id;
    
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity.getApplicationContext();
		markDao = new BookMarkDao(mContext);
		sp = mContext.getSharedPreferences("book_setting", Context.MODE_PRIVATE);
		// The extra is unboxed from Integer, so a missing book_id throws a NullPointerException
		// here.
		book_id=(Integer) activity.getIntent().getSerializableExtra("book_id");
		markBeans = new ArrayList<BookMark>();
		// Falls back to "tempUserId" when no user id is stored; onResume treats that value as not
		// signed in.
		user_id=sp.getString("user_id", "tempUserId");
	}
	
	@Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container,
	   Bundle savedInstanceState) {
		 mView=inflater.inflate(R.layout.mark_fragment, container, false);
		 lv_mark=(ListView) mView.findViewById(R.id.lv_mark);
		 mAdapter = new MarkAdapter(mContext, markBeans,user_id);
		 lv_mark.setAdapter(mAdapter);
		 lv_mark.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The finish action is broadcast before the reader activity starts.
					intent = new Intent("cn.aldavel.android.finish.action");
					mContext.sendBroadcast(intent);
					
					intent = new Intent(mContext,
							ActivityReadBook.class);
					intent.putExtra("is_read", 1);
					// Passes the bookmark at the tapped position with is_read set to 1.
					intent.putExtra("book_mark", (Serializable)markBeans.get(position));
					startActivity(intent);
				}

			});
		 return mView;
	 }
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MainScreen"); // 统计页面
		if(user_id!=null&&!(user_id.equals("tempUserId"))){
			// Refilling the same list object in place keeps the adapter's reference valid.
			markBeans.clear();
			markBeans.addAll(markDao.queryAll(book_id,user_id));
			mAdapter.notifyDataSetChanged();
		}
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen");
	}
}
