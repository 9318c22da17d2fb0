/*
 * Shows one app's details. onCreate builds AppDetailView inside the base activity's frame, applies
 * any progress passed in, hides the content and fetches the detail JSON from the intent's url. A
 * response with error 0 fills the view, reveals the bottom bar and logs a presentation; a network
 * failure, a parse failure or any other result reports through sendDisplayError. Progress and
 * install-status callbacks from the base activity update the bottom bar only for the package named
 * in the intent.
 */
package com.jalvatia.recommend;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout.LayoutParams;

import com.jalvatia.recommend.RecommendBaseActivity.DownloadProgressUpdateListener;
import com.jalvatia.recommend.RecommendBaseActivity.InstallStatusUpdateListener;
import com.jalvatia.recommend.gsonobjects.RecommendAppDetail;
import com.jalvatia.recommend.request.AppDetailRequest;
import com.jalvatia.recommend.util.RecommendDownloadViewUtil;
import com.jalvatia.recommend.util.RecommendUtils;
import com.jalvatia.recommend.util.VolleyRequestQueue;
import com.jalvatia.recommend.view.AppDetailView;
import com.jalvatia.recommend.view.RefreshView.RefreshDataListener;
import com.google.gson.Gson;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import org.json.JSONObject;

public class RecommendAppDetailActivity extends RecommendBaseActivity
		implements DownloadProgressUpdateListener,
		InstallStatusUpdateListener, RefreshDataListener,
		ErrorListener, Listener<JSONObject> {

	private AppDetailView mAppDetailView;
	
	private ProgressDialog mDialog;
	
	/**
	 * Progress passed in by the caller; -1 means none was given.
	 */
	private int mProgress;
	
	private String mPackage;
	
	/**
	 * Detail URL from the intent. It serves as both the request address and its Volley tag.
	 */
	private String mUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAppDetailView = new AppDetailView(this);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mAppDetailView.setLayoutParams(params);
		View contentView = initFrameView(getApplicationContext(), mAppDetailView);
		setContentView(contentView);
		if (getRefreshView() != null) {
			getRefreshView().setRefreshDataListener(this);
		}
		setProgressUpdateListener(this);
		setInstallStatusUpdateListener(this);
		mProgress = getIntent().getIntExtra("progress", -1);
		mPackage = getIntent().getStringExtra("package");
		mUrl = getIntent().getStringExtra("url");
		// Shows a download already in progress before the detail data arrives.
		if (mProgress != -1) {
			mAppDetailView.getBottomView().updateProgress(mProgress);
		}
		mDialog = RecommendUtils.showLoadingDialog(mDialog, this);
		// The content and bottom bar stay hidden until onResponse fills them in.
		mAppDetailView.updateVisibility(false);
		mAppDetailView.getBottomView().setVisibility(View.INVISIBLE);
		getDetailRequest();
	}

	private void getDetailRequest() {
		AppDetailRequest request = new AppDetailRequest();
		Request customRequest = request.genGetRequest(mUrl, this, this);
		customRequest.setTag(mUrl);
		VolleyRequestQueue.getInstance(getApplicationContext()).add(customRequest);
	}
	
	/**
	 * Drops a pending detail request by its URL tag. This is skipped when no url extra was given.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (mUrl != null)
			VolleyRequestQueue.getInstance(getApplicationContext()).cancelAll(mUrl);
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
		mDialog = RecommendUtils.closeDialog(mDialog);
		if (getRefreshView() != null) {
			getRefreshView().updateVisibility(true);
		}
		sendDisplayError(RecommendUtils.ERROR_NETWORK_TIMEOUT, error.getMessage());
	}

	@Override
	public void onResponse(JSONObject response) {
		mDialog = RecommendUtils.closeDialog(mDialog);
		try {
			RecommendAppDetail detail = new Gson().fromJson(response.toString(), RecommendAppDetail.class);
			// Requires both a non-null result and error code 0; anything else counts as a data
			// error.
			if (detail != null && detail.getError() == 0) {
				if (mAppDetailView != null) {
					mAppDetailView.updateDetailContent(detail);
					mAppDetailView.getBottomView().setVisibility(View.VISIBLE);
					// A stuffid other than "0" is logged with the ad type, and "0" with the plain
					// app type. Both logs carry the same four detail fields.
					if (!detail.getStuffid().equals("0"))
						sendPresentLog(RecommendUtils.ADTYPE_MARKET_REC_AD, RecommendUtils.genRecommendDetailAdInfor(detail.getStuffid(), detail.getCampaignid(), detail.getAdgroupid(), detail.getAdowner()));
					else
						sendPresentLog(RecommendUtils.ADTYPE_MARKET_REC_APP, RecommendUtils.genRecommendDetailAdInfor(detail.getStuffid(), detail.getCampaignid(), detail.getAdgroupid(), detail.getAdowner()));

				}
			}
			else {
				sendDisplayError(RecommendUtils.ERROR_DATAERROR, "data error");
			}
		} catch (Exception e) {
			e.printStackTrace();
			sendDisplayError(RecommendUtils.ERROR_DATAERROR, "data error");
		}
	}

	@Override
	public void updateProgress(String packageName, int progress) {
		if (mAppDetailView != null) {
			if (packageName.equals(mPackage)) {
				mAppDetailView.getBottomView().updateProgress(progress);
				RecommendDownloadViewUtil.notifyStatusChanged(getApplicationContext(), mAppDetailView.getBottomView().getDownloadText(), progress, packageName);
			}
		}
	}

	@Override
	public void refreshData() {
		mDialog = RecommendUtils.showLoadingDialog(mDialog, this);
		getDetailRequest();
	}

	@Override
	public void updateAppStatus(String packageName, boolean installed) {
		if (mAppDetailView != null) {
			if (packageName.equals(mPackage))
				RecommendDownloadViewUtil.notifyStatusChanged(getApplicationContext(), mAppDetailView.getBottomView().getDownloadText(), packageName, installed);
		}
	}
}
