/*
 * Turns download and install broadcasts into button-state updates for the owning controller's
 * page. Each of the three handled actions reads the "packagename" extra and does nothing when it
 * is null or empty. Otherwise it wraps the name in a one-key JSON object whose key names the
 * state, and passes it to the page's setButton script. A finished download or an install also
 * re-registers the owner on owner.mClient, then refreshes and reinitialises that client. Intents
 * with no action or another action are ignored.
 */
package com.jalvatia.v4.adcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.jalvatia.util.PBLog;

import org.json.JSONException;
import org.json.JSONObject;

class DownloadStateReceiver extends BroadcastReceiver {

	/**
	 * Supplies mView and mClient on every broadcast; either may be null and each is checked before
	 * use.
	 */
	final MoreGameController owner;

	DownloadStateReceiver(MoreGameController owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (null != action) {
			PBLog.d(MoreGameController.logTag, "receiver broadcast:" + action);
			if (action.equals("com.jalvatia.action.download_finish")) {
				String packagename = intent.getStringExtra("packagename");
				PBLog.d(MoreGameController.logTag, "packagename:" + packagename);
				if (!TextUtils.isEmpty(packagename)) {
					if (null != owner.mView) {
						JSONObject state = new JSONObject();
						try {
							state.put("download", packagename);
						} catch (JSONException e) {
						}
						// Uri.encode percent-escapes the braces, quotes and colon, so
						// {"download":"a.b"} is passed as %7B%22download%22%3A%22a.b%22%7D.
						String script = "javascript:setButton('" + Uri.encode(state.toString()) + "')";
						owner.mView.callJavascript(script);
						PBLog.d(MoreGameController.logTag, script);
					}
					if (null != owner.mClient) {
						// The owner is set as listener before refreshService and initService run,
						// so it is in place for what those calls report.
						owner.mClient.setListener(owner);
						owner.mClient.refreshService();
						owner.mClient.initService();
					}
				}
			} else if (action.equals("com.jalvatia.action.start_download")) {
				String packagename = intent.getStringExtra("packagename");
				// A started download only moves the button to "downing" and leaves the client
				// untouched.
				PBLog.d("xdebug", "ACTION_START_DOWNLOAD packagename:" + packagename);
				if (!TextUtils.isEmpty(packagename)) {
					if (null != owner.mView) {
						JSONObject state = new JSONObject();
						try {
							state.put("downing", packagename);
						} catch (JSONException e) {
						}
						String script = "javascript:setButton('" + Uri.encode(state.toString()) + "')";
						owner.mView.callJavascript(script);
					}
				}
			} else if (action.equals("com.jalvatia.action.installed")) {
				String packagename = intent.getStringExtra("packagename");
				PBLog.d(MoreGameController.logTag, "packagename:" + packagename);
				if (!TextUtils.isEmpty(packagename)) {
					if (null != owner.mView) {
						JSONObject state = new JSONObject();
						try {
							state.put("installed", packagename);
						} catch (JSONException e) {
						}
						String script = "javascript:setButton('" + Uri.encode(state.toString()) + "')";
						owner.mView.callJavascript(script);
						PBLog.d(MoreGameController.logTag, script);
					}
					if (null != owner.mClient) {
						owner.mClient.setListener(owner);
						owner.mClient.refreshService();
						owner.mClient.initService();
					}
				}
			}
		}
	}

}
