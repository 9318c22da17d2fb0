/*
 * Gson-parsed result for a page other than the home page: category columns, a page number, a time
 * string and an error value.
 */
package com.jalvatia.recommend.gsonobjects;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RecommendOtherPage {

	private List<RecommendSubColumn> cate;
	/**
	 * The page number arrives under the JSON key p.
	 */
	@SerializedName(value = "p")
	private int page;
	private String time;
	private int error;

	public List<RecommendSubColumn> getCate() {
		return cate;
	}
	
	public int getError() {
		return error;
	}

	public int getPage() {
		return page;
	}

	public String getTime() {
		return time;
	}

}
