/*
 * Describes one app entry in a column list, filled by Gson from JSON keys matching its field
 * names, with version_code mapped onto versionCode. progress is the one field callers can change
 * after parsing, through setProgress.
 */
package com.jalvatia.recommend.gsonobjects;

import com.jalvatia.recommend.util.RecommendUtils;
import com.google.gson.annotations.SerializedName;

public class RecommendAppItem {

	private String adgroupid;
	private String adowner;
	private String campaignid;
	private String packname;
	private String icon;
	private String intro;
	private String name;
	private int size;
	private int appid;
	// 应用在列表中的排序
	private int sortid;
	@SerializedName(value = "version_code")
	private int versionCode;
	private String num;
	private String stuffid;
	private String trackid;
	private String downurl;
	private String url;
	private int progress;

	public String getAdgroupid() {
		return adgroupid;
	}

	public String getAdowner() {
		return adowner;
	}

	public int getAppid() {
		return appid;
	}

	public String getCampaignid() {
		return campaignid;
	}

	/**
	 * Passes the raw download URL through RecommendUtils.encodeUrl each time it is read; the
	 * result is not stored.
	 */
	public String getDownurl() {
		return RecommendUtils.encodeUrl(downurl);
	}

	public String getIcon() {
		return icon;
	}

	public String getIntro() {
		return intro;
	}

	public String getName() {
		return name;
	}

	public String getNum() {
		return num;
	}

	public String getPackname() {
		return packname;
	}

	public int getProgress() {
		return progress;
	}

	public int getSize() {
		return size;
	}

	public int getSortid() {
		return sortid;
	}

	public String getStuffid() {
		return stuffid;
	}

	public String getTrackid() {
		return trackid;
	}

	public String getUrl() {
		return url;
	}

	public int getVersionCode() {
		return versionCode;
	}

	/**
	 * Overwrites whatever value Gson parsed for progress, if any; no range is checked.
	 */
	public void setProgress(int progress) {
		this.progress = progress;
	}

}
