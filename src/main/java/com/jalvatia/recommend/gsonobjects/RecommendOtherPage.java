package com.jalvatia.recommend.gsonobjects;

import com.jalvatia.v4.json.JsonKey;

import java.util.List;

public class RecommendOtherPage {

	private List<RecommendSubColumn> cate;
	@JsonKey(value = "p")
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
