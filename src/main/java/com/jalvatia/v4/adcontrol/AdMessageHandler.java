package com.jalvatia.v4.adcontrol;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalvatia.engine.PreDownloadData;
import com.jalvatia.exception.PBException;
import com.jalvatia.listener.TaskListener;
import com.jalvatia.response.AdResponse;

import java.util.ArrayList;
import org.json.JSONObject;

/**
 * 广告控制的主线程消息处理：请求结果、页面动作（见 AdView）、广告回调，以及下载服务客户端的消息
 *
 */
final class AdMessageHandler extends Handler implements TaskListener {
	final AdBase owner;

	AdMessageHandler(AdBase owner) {
		// Bound to the main looper whatever thread constructs it, so listener calls and WebView
		// calls run on the UI thread.
		super(Looper.getMainLooper());
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		// The cases that read query parameters need obj to be a URL string, or uri is null here.
		Uri uri = msg.obj instanceof String ? Uri.parse((String) msg.obj) : null;
		switch (msg.what) {
		case 2: // 下载服务返回的预下载广告
			// The sender must put an ArrayList of PreDownloadData in obj. The cast is unchecked.
			AdBase.mPreDownAds = (ArrayList<PreDownloadData>) msg.obj;
			break;
		case AdBase.AD_RETURN_SUCCESS:
			owner.loadAdWithWebview((AdResponse) msg.obj);
			owner.onRequestReturnSuccess();
			break;
		case AdBase.AD_RETURN_FAILED:
			PBException error = (PBException) msg.obj;
			owner.errorCallBack(error.getErrorCode(), error.getErrorMsg());
			owner.onRequestReturnError(error);
			break;
		case AdBase.AD_RETURN_MORE: // 结果交给页面的回调函数
			Bundle data = msg.getData();
			if (owner.mView != null) {
				// The callback name is JSON-quoted to form a valid JS key. The result is
				// URI-encoded so quotes cannot end the '...' literal, e.g. {"a":1} becomes
				// %7B%22a%22%3A1%7D, which the page must decode.
				owner.mView.loadUrl("javascript:window[" + JSONObject.quote(data.getString("callback")) + "]('" + Uri.encode(data.getString("result")) + "')");
			}
			break;
		case AdBase.AD_ON_RECEIVED:
			if (owner.mListener != null) owner.mListener.onReceiveAd();
			break;
		case AdBase.AD_ON_PRESENT:
			if (owner.mListener != null) owner.mListener.onPresentScreen();
			break;
		case AdBase.AD_ON_DISMISSSCREEN:
			if (owner.mListener != null) owner.mListener.onDismissScreen();
			break;
		case AdBase.AD_ON_FAILED_TO_RECEIVE:
			if (owner.mListener != null) owner.mListener.onFailedToReceiveAd((PBException) msg.obj);
			break;
		case AdBase.AD_ON_PAGE_FINISH:
			owner.onPageFinished((String) msg.obj);
			break;
		case AdBase.AD_DISMISS:
		// Both dismiss messages take the same path.
		case AdBase.AD_DISMISS_INTERSTITAL_AD:
			owner.dismiss();
			break;
		case AdBase.AD_DOWNLOAD_APP:
			owner.requestDownload(uri.getQueryParameter("url"), uri.getQueryParameter("report"));
			break;
		case AdBase.AD_LOAD_MORE:
			owner.showMore((String) msg.obj, uri.getQueryParameter("report"));
			break;
		case AdBase.AD_ASSCOCIATE_WITH_LOCAL_APPS:
			owner.associatWithLocalApps((String) msg.obj);
			break;
		case AdBase.AD_INSTALL_DOWNLOADED_APP:
			owner.installDownloadedApk(uri.getQueryParameter("pkg"));
			break;
		case AdBase.AD_INSTALL_PREDOWN_APP:
			owner.installPreDownApp((PreDownloadData) msg.obj);
			break;
		case AdBase.AD_ON_CLICK:
			owner.onClick((String) msg.obj, "");
			break;
		// Valid only when the owner is an OfferWallController, or the cast throws
		// ClassCastException.
		case AdBase.AD_OFFER_WALL_GET_TASK_DETAIL:
			((OfferWallController) owner).requestTask(uri.getQueryParameter("params"), uri.getQueryParameter("callback"), this);
			break;
		case AdBase.AD_LOAD_AD: // 打开任务的点击地址
			if (owner.mView != null) {
				owner.mView.loadUrl((String) msg.obj);
			}
			break;
		}
	}

	@Override
	public void onGetTask(String clickUrl) {
		// Called from the task thread. Posting AD_LOAD_AD moves the page load onto the main
		// thread.
		obtainMessage(AdBase.AD_LOAD_AD, clickUrl).sendToTarget();
	}
}
