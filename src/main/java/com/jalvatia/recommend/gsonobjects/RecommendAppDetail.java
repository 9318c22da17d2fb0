/*
 * Holds one app's detail record as parsed by Gson, which fills the private fields directly from
 * JSON keys matching the field names, since the class has no setters or constructor. Each getter
 * returns its field unchanged except getDownurl.
 */
package com.jalvatia.recommend.gsonobjects;

import com.jalvatia.recommend.util.RecommendUtils;
import com.google.gson.annotations.SerializedName;

public class RecommendAppDetail {
	
	
	private String adowner;
	private String adgroupid;
	private String campaignid;
	private String stuffid;
	private String trackid;
	private String downurl;
	private String icon;
	private String name;
	private String intro;
	private String num;
	private String ver;
	/**
	 * The JSON key is version_code; without this annotation Gson would look for versionCode and
	 * leave the field at 0.
	 */
	@SerializedName(value = "version_code")
	private int versionCode;
	private int size;
	private int appid;
	private int sortid;
	private int error;
	private int praise;
	private int unpraise;
	private String packname;
	private String[] thumbs;
	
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
	public String getDownurl() {
		// Runs the stored URL through RecommendUtils.encodeUrl on every call; the field itself
		// keeps the raw value.
		return RecommendUtils.encodeUrl(downurl);
	}
	public int getError() {
		return error;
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
	public int getPraise() {
		return praise;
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
	/**
	 * Returns the array itself, so changes a caller makes to it show up in this object.
	 */
	public String[] getThumbs() {
		return thumbs;
	}
	public String getTrackid() {
		return trackid;
	}
	public int getUnpraise() {
		return unpraise;
	}
	public String getVer() {
		return ver;
	}
	public int getVersionCode() {
		return versionCode;
	}
	

}
