package cn.dm.android.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 积分墙配置：每页条数、上报地址
 */
public class AppConfig {

	private String rawConfig;

	private int pageSize;

	private String reportUrl;

	public static AppConfig parse(String body) {
		try {
			JSONObject json = new JSONObject(body);
			AppConfig cfg = new AppConfig();
			cfg.rawConfig = body;
			cfg.pageSize = json.optInt("page_size", 10);
			cfg.reportUrl = json.optString("report_url");
			return cfg;
		} catch (JSONException e) {
			return null;
		}
	}

	public String getRawConfig() {
		return rawConfig;
	}

	public int getPageSize() {
		return pageSize;
	}

	public String getReportUrl() {
		return reportUrl;
	}
}
