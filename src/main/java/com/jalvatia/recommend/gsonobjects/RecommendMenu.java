/*
 * Gson-parsed menu entry with an id, category name, URL and the int fields isindex, sortid and
 * tplid, exposed through getters only, with no setters.
 */
package com.jalvatia.recommend.gsonobjects;

public class RecommendMenu {

	private int id;
	private String catename;
	private String url;
	private int isindex;
	private int sortid;
	private int tplid;

	public String getCatename() {
		return catename;
	}

	public int getId() {
		return id;
	}

	public int getIsindex() {
		return isindex;
	}

	public int getSortid() {
		return sortid;
	}

	public int getTplid() {
		return tplid;
	}

	public String getUrl() {
		return url;
	}

}
