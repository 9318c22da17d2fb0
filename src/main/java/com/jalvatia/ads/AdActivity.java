package com.jalvatia.ads;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.jalvatia.engine.JalvaTiaClient;
import com.jalvatia.response.AdResponse;
import com.jalvatia.v4.adcontrol.AdBase;
import com.jalvatia.v4.adcontrol.AdView;

/**
 * 在单独的页面中显示广告（应用推荐），页面里的下载交给下载服务
 *
 */
public class AdActivity extends Activity {
	private AdView adView = null;
	private JalvaTiaClient client = null;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case AdBase.AD_ON_PAGE_FINISH:
				adView.showContent();
				break;
			case AdBase.AD_DOWNLOAD_APP:
				download(Uri.parse((String) msg.obj));
				break;
			case AdBase.AD_DISMISS:
				finish();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		AdResponse response = (AdResponse) intent.getSerializableExtra("response");
		adView = new AdView(this, 8, handler);
		adView.showInActivity(this, 1d, true);
		if (response == null || intent.getBooleanExtra("err", false)) {
			adView.showError();
		} else {
			adView.loadResponse(response);
		}
	}

	private void download(Uri uri) {
		Intent intent = getIntent();
		if (client == null) {
			client = JalvaTiaClient.getInstance(this, handler);
			client.registerConnection(this);
		}
		String report = uri.getQueryParameter("report") + "&pid=" + intent.getStringExtra("pubid") + "&appv="
				+ intent.getStringExtra("appv") + "&adtype=" + intent.getIntExtra("adtype", 3);
		String url = uri.getQueryParameter("url");
		String placementId = intent.getStringExtra("placementid");
		if (!TextUtils.isEmpty(placementId)) {
			url += "&placeid=" + placementId;
		}
		client.requestDownload(url, report);
	}

	@Override
	protected void onDestroy() {
		if (client != null) {
			client.unregisterConnection(this);
		}
		adView.release();
		super.onDestroy();
	}
}
