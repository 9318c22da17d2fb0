/*
 * Lists more apps for one column and pages through the server's results. Each request sends mPage,
 * and each response appends the first category's apps to mList, which the adapter shares. The
 * response also stores the server's page value for the next request. The list's load-more callback
 * and the refresh view both send the next request. Errors and the presentation log are reported
 * only while mPage is still 0, meaning the first load. Progress and install-status updates go to
 * the whole MoreAppView.
 */
package com.jalvatia.recommend;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.jalvatia.recommend.RecommendBaseActivity.DownloadProgressUpdateListener;
import com.jalvatia.recommend.RecommendBaseActivity.InstallStatusUpdateListener;
import com.jalvatia.recommend.gsonobjects.RecommendAppItem;
import com.jalvatia.recommend.gsonobjects.RecommendOtherPage;
import com.jalvatia.recommend.request.MoreAppRequest;
import com.jalvatia.recommend.util.RecommendDownloadViewUtil;
import com.jalvatia.recommend.util.RecommendUtils;
import com.jalvatia.recommend.util.VolleyRequestQueue;
import com.jalvatia.recommend.view.CustomAppListView;
import com.jalvatia.recommend.view.CustomAppListView.OnRefreshListener;
import com.jalvatia.recommend.view.MoreAppView;
import com.jalvatia.recommend.view.RefreshView.RefreshDataListener;
import com.jalvatia.recommend.widget.MoreListAdapter;
import com.google.gson.Gson;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RecommendMoreActivity extends RecommendBaseActivity
		implements DownloadProgressUpdateListener,
		InstallStatusUpdateListener, OnRefreshListener,
		RefreshDataListener, ErrorListener, Listener<JSONObject> {
	
	private MoreAppView mMoreAppView;
	
	private CustomAppListView mListView;
	
	/**
	 * Backing list shared with mAdapter. Responses append to it, so notifyDataSetChanged must
	 * follow each change.
	 */
	private List<RecommendAppItem> mList;
	
	private MoreListAdapter mAdapter;
	
	private ProgressDialog mDialog;
	
	private String mUrl;
	
	/**
	 * Page sent with the next request. It is 0 until a response arrives, and after that it holds
	 * whatever page value the server returned.
	 */
	private int mPage = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMoreAppView = new MoreAppView(this, getIntent().getStringExtra("column_name"));
		View contentView = initFrameView(getApplicationContext(), mMoreAppView);
		setContentView(contentView);
		if (getRefreshView() != null) {
			getRefreshView().setRefreshDataListener(this);
		}
		setProgressUpdateListener(this);
		setInstallStatusUpdateListener(this);
		mListView = mMoreAppView.getListView();
		mList = new ArrayList<RecommendAppItem>();
		mAdapter = new MoreListAdapter(getApplicationContext(), mList);
		mListView.setAdapter(mAdapter);
		mListView.setCacheColorHint(Color.TRANSPARENT);
		mListView.SetOnRefreshListener(this);
		mUrl = getIntent().getStringExtra("url");
		mDialog = RecommendUtils.showLoadingDialog(mDialog, this);
		getMoreAppRequest();
	}

	/**
	 * Each call builds a request for the current mPage and tags it with mUrl so onDestroy can
	 * cancel it.
	 */
	private void getMoreAppRequest() {
		MoreAppRequest request = new MoreAppRequest(mPage);
		Request customRequest = request.genGetRequest(mUrl, this, this);
		customRequest.setTag(mUrl);
		VolleyRequestQueue.getInstance(getApplicationContext()).add(customRequest);
	}

	protected void onDestroy() {
		super.onDestroy();
		if (mUrl != null)
			VolleyRequestQueue.getInstance(getApplicationContext()).cancelAll(mUrl);
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
		mDialog = RecommendUtils.closeDialog(mDialog);
		if (mListView != null) {
			// Ends the list's loading-more state even when the request fails.
			mListView.onRefreshComplete(CustomAppListView.LOADING_MORE_INFO);
		}
		// Only a failed first load is reported, but the refresh view is shown for a failure on any
		// page.
		if (mPage == 0) {
			sendDisplayError(RecommendUtils.ERROR_NETWORK_TIMEOUT, error.getMessage());
		}
		if (getRefreshView() != null) {
			getRefreshView().updateVisibility(true);
		}
	}

	@Override
	public void onResponse(JSONObject response) {
		mDialog = RecommendUtils.closeDialog(mDialog);
		try {
			RecommendOtherPage page = new Gson().fromJson(response.toString(), RecommendOtherPage.class);
			if (page != null) {
				// Only the first category is read. A response without categories still updates
				// mPage below.
				if (page.getCate() != null && page.getCate().size() > 0) {
					if (page.getCate().get(0).getApps() != null) {
						if (mPage == 0) {
							// The presentation log goes out once, on the first page, with the
							// category suffix appended.
							sendPresentLog(RecommendUtils.ADTYPE_MARKET_REC_AD, RecommendUtils.genRecommendDetailAdInfor("", "", "", "") + getCategoryString());
						}
						if (mList != null)
							mList.addAll(page.getCate().get(0).getApps());
					}
					else {
						if (mPage == 0) {
							sendDisplayError(RecommendUtils.ERROR_DATAERROR, "data error");
						}
					}
				}
				mPage = page.getPage();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (mPage == 0) {
				sendDisplayError(RecommendUtils.ERROR_DATAERROR, "data error");
			}
		}
		// Runs after success and failure alike, so the list redraws whatever mList now holds.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		if (mListView != null) {
			mListView.onRefreshComplete(CustomAppListView.LOADING_MORE_INFO);
		}
	}

	@Override
	public void onRefresh(int refreshMode) {
		getMoreAppRequest();
	}

	/**
	 * Builds the category suffix for the presentation log from mUrl. For a url ending in "?id=12"
	 * it returns "&categoryId=12". Everything after "?id=" is copied, so "?id=12&x=1" gives
	 * "&categoryId=12&x=1". Without "?id=" it returns an empty string.
	 */
	private String getCategoryString() {
		StringBuilder builder = new StringBuilder();
		int cate = mUrl.indexOf("?id=");
		if (cate != -1) {
			// skip past "?id=" to the category id
			builder.append("&categoryId=").append(mUrl.substring(cate + 4, mUrl.length()));
		}
		return builder.toString();
	}
	
	@Override
	public void updateProgress(String packageName, int progress) {
		if (mMoreAppView != null) {
			RecommendDownloadViewUtil.notifyStatusChanged(getApplicationContext(), mMoreAppView, progress, packageName);
		}
	}

	@Override
	public void refreshData() {
		mDialog = RecommendUtils.showLoadingDialog(mDialog, this);
		getMoreAppRequest();
	}

	@Override
	public void updateAppStatus(String packageName, boolean installed) {
		if (mMoreAppView != null) {
			RecommendDownloadViewUtil.notifyStatusChanged(getApplicationContext(), mMoreAppView, packageName, installed);
		}
	}
}
