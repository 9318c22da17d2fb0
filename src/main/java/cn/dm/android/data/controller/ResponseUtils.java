package cn.dm.android.data.controller;

import android.content.Context;

import cn.dm.android.data.net.SdkSettings;
import cn.dm.download.bean.DownloadInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任务进度上报（以任务的应用ID为 tr），和接口返回内容的读取
 */
public class ResponseUtils {

	private OfferController apiController;

	public ResponseUtils(Context context) {
		apiController = new OfferController(context.getApplicationContext());
	}

	public final void reportDownloadStart(DownloadInfo downloadInfo) {
		reportTask("task_download_start", downloadInfo);
	}

	public final void reportDownloadFinish(DownloadInfo downloadInfo) {
		reportTask("task_download_finish", downloadInfo);
	}

	public final void reportInstalled(DownloadInfo downloadInfo) {
		reportTask("task_installed", downloadInfo);
	}

	public final void reportInstallFailed(DownloadInfo downloadInfo) {
		reportTask("task_install_failed", downloadInfo);
	}

	private void reportTask(String type, DownloadInfo downloadInfo) {
		String url = SdkSettings.getConfig() == null ? null : SdkSettings.getConfig().getReportUrl();
		apiController.sendReport(url, type, downloadInfo.getAppId());
	}

	/**
	 * 把列表接口返回的全部ID（"ids"）加到 out
	 */
	public static void collectIds(String body, List<String> out) {
		try {
			JSONArray ids = new JSONObject(body).optJSONArray("ids");
			for (int i = 0; ids != null && i < ids.length(); i++) {
				out.add(ids.getString(i));
			}
		} catch (JSONException e) {
		}
	}

	/**
	 * 读取返回内容中的一个字符串值，没有时为 ""
	 */
	public static String getValue(String body, String key) {
		try {
			return new JSONObject(body).optString(key);
		} catch (JSONException e) {
			return "";
		}
	}
}
