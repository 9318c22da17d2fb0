/*
 * Gson-parsed home page result holding the menu entries, category columns of apps, an error value
 * and sid; getErr and getSID read error and sid.
 */
package com.jalvatia.recommend.gsonobjects;

import java.util.List;

public class RecommendHomePage {

	private List<RecommendMenu> menu;
	private List<RecommendSubColumn> cate;
	private int error;
	private String sid;

	public List<RecommendSubColumn> getCate() {
		return cate;
	}

	public int getErr() {
		return error;
	}

	public List<RecommendMenu> getMenu() {
		return menu;
	}

	public String getSID() {
		return sid;
	}

}
