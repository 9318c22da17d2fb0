/*
 * Shows a feedback conversation: a row with state 0 is the user's own message, showing the commit
 * time, the content and "我". Any other state is a reply, showing the reply time, the reply text
 * and "鱼鱼", in a separate layout. convertView is never reused; each row is inflated fresh so that
 * it gets the layout matching its state.
 */
package cn.aldavel.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.aldavel.android.R;
import cn.aldavel.android.bean.FeedBack;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FeedBackAdapter extends BaseAdapter {
	private ArrayList<FeedBack> beans;
	private Context context;
	/**
	 * Two-digit year followed by hours and minutes on the 24-hour clock.
	 */
	SimpleDateFormat format =new SimpleDateFormat("yy-MM-dd   HH:mm");
	/**
	 * Reassigned on every getView, so these fields hold only the views of the most recently built
	 * row.
	 */
	private TextView tv_content;
	private TextView tv_time;
	
	public FeedBackAdapter(Context context, ArrayList<FeedBack> beans) {
		this.context = context;
		this.beans = beans;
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
		FeedBack feedBack = beans.get(position);
		View view = null ;
		if(feedBack.getState() == 0){
			view = View.inflate(context, R.layout.feedback_item, null);
		}else{
			view = View.inflate(context, R.layout.feedback_reply_item, null);
		}
		
		 tv_content = (TextView) view.findViewById(R.id.tv_content);
		 tv_time = (TextView) view.findViewById(R.id.tv_time);
		
		if(feedBack.getState() == 0){
			// The stored times are passed to new Date(long), so they are read as epoch
			// milliseconds.
			long time = feedBack.getCommit_time();
			
			Date curDate = new Date(time);// 提交时间
			tv_time.setText(format.format(curDate)+"  我");
			tv_content.setText(feedBack.getContent());
			
		}else {
			long time = feedBack.getReply_time();
			
			Date curDate = new Date(time);// 回复时间
			tv_time.setText(format.format(curDate)+"  鱼鱼");
			tv_content.setText(feedBack.getReply());
		}
		return view;
	}

}
