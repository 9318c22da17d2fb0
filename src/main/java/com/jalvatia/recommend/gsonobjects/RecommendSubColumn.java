/*
 * One category column parsed by Gson, carrying its name, id, num, tplid, URL and the list of
 * RecommendAppItem entries shown under it.
 */
package com.jalvatia.recommend.gsonobjects;

import java.util.List;

public class RecommendSubColumn {

	private String url;
	private int num;
	private String catename;
	private int id;
	private int tplid;
	private List<RecommendAppItem> apps;

	public List<RecommendAppItem> getApps() {
		return apps;
	}

	public String getCatename() {
		return catename;
	}

	public int getId() {
		return id;
	}

	public int getNum() {
		return num;
	}

	public int getTplid() {
		return tplid;
	}

	public String getUrl() {
		return url;
	}

}
