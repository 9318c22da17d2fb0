package com.jalvatia.report;

import android.app.Application;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import cn.aldavel.android.Wait;

import com.jalvatia.engine.JalvaTiaClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import server.JalvaTiaReportServer;
import server.StubServer;

/** SDK 的上报：客户端交给下载服务，服务经 ReportTrigger 用 SaveReportTask 存库并发出 */
@RunWith(RobolectricTestRunner.class)
public class ReportTaskTest {
	private JalvaTiaClient client;

	@Before
	public void bindService() throws Exception {
		StubServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		Wait.adService();
		// The client delivers on the main looper, so Wait can see the results there.
		client = JalvaTiaClient.getInstance(app, new Handler(Looper.getMainLooper()));
		client.registerConnection(this);
	}

	@Test
	public void reportUrlWithoutQueryIsSent() {
		// A URL without a query string must still go out as a GET.
		client.submitReport("http://service.sdkhost.example/core/click", ReportData.REPORT_TYPE_AD_CLICK);
		Wait.until("the report", () -> JalvaTiaReportServer.received().toString().contains("GET http://service.sdkhost.example/core/click"));
	}

	@Test
	public void postponedCounterKeepsAValueWithEquals() {
		// 计数先存库，随下一条上报补发；值里的 '=' 不丢
		client.submitReport("http://service.sdkhost.example/core/counter?pid=aldavel&sign=YWJjZA==", ReportData.REPORT_TYPE_COUNTER_LIST);
		client.submitReport("http://service.sdkhost.example/core/click", ReportData.REPORT_TYPE_AD_CLICK);
		// The counter goes out as JSON with both '=' characters of the value intact.
		Wait.until("the counter", () -> JalvaTiaReportServer.received().toString().contains("\"sign\":\"YWJjZA==\""));
	}
}
