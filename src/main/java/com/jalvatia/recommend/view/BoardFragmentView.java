/*
 * Shows a board of recommended apps as one vertical list: init puts the first item of the given
 * list into a SingleBoardView header and hands the rest to a BoardListAdapter. The adapter is set
 * on a CustomAppListView that fills the layout. Callers reach that list through getListView, and
 * call updateView after changing the items held by getList so the rows redraw.
 */
package com.jalvatia.recommend.view;

import android.content.Context;
import android.widget.LinearLayout;

import com.jalvatia.recommend.gsonobjects.RecommendAppItem;
import com.jalvatia.recommend.widget.BoardListAdapter;

import java.util.ArrayList;
import java.util.List;

public class BoardFragmentView extends LinearLayout {
	private Context mContext;

	private CustomAppListView mListView;
	
	private SingleBoardView mHeaderView;
	
	private BoardListAdapter mAdapter;
	
	private List<RecommendAppItem> mList;
	
	public BoardFragmentView(Context context) {
		super(context);
		this.mContext = context;
		setOrientation(LinearLayout.VERTICAL);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
		mListView = new CustomAppListView(mContext);
		mListView.setDivider(null);
        mListView.setDividerHeight(0);
        mListView.setCacheColorHint(0);
		mListView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
		addView(mListView);
	}
	
	/**
	 * Builds a new header on each call. It runs before setAdapter in init because older ListView
	 * versions reject headers added after an adapter.
	 */
	private void addBoardHeaderView(RecommendAppItem item) {
		mHeaderView = new SingleBoardView(mContext);
		mHeaderView.addItemView(item);
		mHeaderView.setClickable(true);
		if(mListView != null){
			mListView.addHeaderView(mHeaderView);
		}
	}
	
	public List<RecommendAppItem> getList() {
		return mList;
	}
	
	public CustomAppListView getListView() {
		return mListView;
	}
    
	public void init(List<RecommendAppItem> list) {
		mListView.setDivider(null);
		// the first item is shown as the header, the rest go into the list
		mList = new ArrayList<RecommendAppItem>();
		// Starts at 1 to skip the header item: a list of 5 gives 4 adapter rows, and an empty list
		// gives no rows and no header.
		for (int i = 1; i < list.size(); i++) {
			mList.add(list.get(i));
		}
		if (list.size() > 0) {
			addBoardHeaderView(list.get(0));
		}
		mAdapter = new BoardListAdapter(mContext,mList);
		mListView.setAdapter(mAdapter);
	}
	
	public void updateView() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

}
