/*
 * Extends ListView with scroll-to-bottom paging. The view listens to its own scrolling, and when
 * the user stops at the last row it shows a footer with a spinner; after a delay it asks the
 * OnRefreshListener to load more. While a load is pending the state is REFRESHING, and the caller
 * ends each load with onRefreshComplete or onRefreshError, which hide the footer and allow the
 * next load. A listener passed to setOnScrollListener is stored and gets every scroll event after
 * the view's own handling.
 */
package com.jalvatia.recommend.view;

import android.content.Context;
import android.os.Handler;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CustomAppListView extends ListView implements
		android.widget.AbsListView.OnScrollListener {
	public static final int LOADING_LATEST_INFO = 0;
	public static final int LOADING_MORE_INFO = 1;

	private static final int DEFAULT_DELAY_TIMER = 1500;

	private final static int PULL_TO_REFRESH = 1;
	private final static int REFRESHING = 3;

	private int mRefreshState;
	/**
	 * 加载更多数据的Footer
	 */
	private RelativeLayout mFooterView = null;
	private TextView mMore = null;
	private ProgressBar mMoreProgress = null;

	/**
	 * Holds the last position that triggered a load, so stopping again at that same bottom
	 * position does not trigger another. The value -1 clears it.
	 */
	private int mSavedLastVisibleIndex = -1;

	private Handler mMoreHandler = new Handler();
	private AbsListView.OnScrollListener mOnScrollListener = null;
	private OnRefreshListener mRefreshListener = null;

	private boolean needLoadMore = false;

	public interface OnRefreshListener {
		public void onRefresh(int refreshType);
	}

	public CustomAppListView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		mRefreshState = PULL_TO_REFRESH;

		// Calls super because the overridden setOnScrollListener only stores an outside listener
		// and does not register it.
		super.setOnScrollListener(this);

		mFooterView = new CustomListFooterView(context);
		mMore = ((CustomListFooterView) mFooterView).getFooterTextView();
		mMoreProgress = ((CustomListFooterView) mFooterView)
				.getFooterProgress();
		addFooterView(mFooterView);
		// The footer stays in the list as its last item while hidden, so totalItemCount in
		// onScroll counts it.
		mFooterView.setVisibility(GONE);
		setDividerHeight(0);
	}
	private final Runnable mLoadMore = new Runnable() {

		@Override
		public void run() {
			RefreshListView(LOADING_MORE_INFO);
		}
	};

	private void showLoadMoreContent() {
		setFooterDividersEnabled(true);
		mFooterView.setVisibility(VISIBLE);
		mMore.setVisibility(VISIBLE);
		mMoreProgress.setVisibility(VISIBLE);
		mRefreshState = REFRESHING;
	}

	/**
	 * Cancels any pending delayed load first, so a direct call and the timer do not both notify
	 * the listener.
	 */
	public void RefreshListView(int refreshType) {
		if (mMoreHandler != null) {
			mMoreHandler.removeCallbacks(mLoadMore);
		}
		if (mRefreshListener != null) {
			this.mRefreshListener.onRefresh(refreshType);
		}
	}

	public void SetOnRefreshListener(OnRefreshListener mRefreshListener) {
		this.mRefreshListener = mRefreshListener;
	}

	/**
	 * Ignores refreshType and does nothing unless a load is in progress.
	 */
	public void onRefreshComplete(int refreshType) {
		if (mFooterView != null) {
			if (mRefreshState == REFRESHING) {
				mRefreshState = PULL_TO_REFRESH;
				mMore.setVisibility(GONE);
				mMoreProgress.setVisibility(GONE);
				setFooterDividersEnabled(false);
				mFooterView.setVisibility(GONE);
				needLoadMore = false;
			}
		}
	}

	public void onRefreshError() {
		onRefreshComplete(LOADING_MORE_INFO);
		resetLastVisibleIndex();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisiblePosition ,
			int visibleItemCount, int totalItemCount) {
		// Marks a load when the last visible row is the last item, differs from the row that last
		// triggered, is past position 1, and no load is pending. The load itself waits until
		// scrolling stops.
		if (visibleItemCount > 0
				&& getLastVisiblePosition() == totalItemCount - 1
				&& getLastVisiblePosition() != this.mSavedLastVisibleIndex
				&& (mRefreshState != REFRESHING) && getLastVisiblePosition() > 1) {
			this.mSavedLastVisibleIndex = getLastVisiblePosition();
			needLoadMore = true;
		}
		if (mOnScrollListener != null) {
			this.mOnScrollListener.onScroll(view,
					firstVisiblePosition, visibleItemCount, totalItemCount);
		}
	}
	@Override
	public void onScrollStateChanged(AbsListView view,
			int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE && getAdapter() != null ) {
			if (getAdapter() instanceof BaseAdapter) {
				((BaseAdapter)getAdapter()).notifyDataSetChanged();
			} else if (getAdapter() instanceof HeaderViewListAdapter) {
				((BaseAdapter)((HeaderViewListAdapter)getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
			}
		}
		if (mOnScrollListener != null) {
			this.mOnScrollListener.onScrollStateChanged(view,
					scrollState);
		}
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			break;
		// For example, stopping at the bottom shows the footer at once and calls
		// onRefresh(LOADING_MORE_INFO) 1500 ms later.
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			if (needLoadMore && (mRefreshState != REFRESHING)) {
				showLoadMoreContent();
				mRefreshState = REFRESHING;
				mMoreHandler.postDelayed(mLoadMore, DEFAULT_DELAY_TIMER);
			}
			break;
		}
	}

	public void resetLastVisibleIndex() {
		this.mSavedLastVisibleIndex = -1;
	}

	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		this.mOnScrollListener = listener;
	}
}
