package cn.dm.android.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一条积分墙任务（AOW）：应用名、说明、可得积分、包名、下载地址
 */
public class AOWObject {

	public int id;

	public String name;

	public String text;

	public int point;

	public String packageName;

	public String url;

	/**
	 * opt getters never throw: missing fields become 0 or an empty string.
	 */
	private static AOWObject parse(JSONObject json) {
		AOWObject aow = new AOWObject();
		aow.id = json.optInt("id");
		aow.name = json.optString("name");
		aow.text = json.optString("text");
		aow.point = json.optInt("point");
		aow.packageName = json.optString("pkg");
		aow.url = json.optString("url");
		return aow;
	}

	/**
	 * 解析列表接口的 "offers"
	 */
	public static List<AOWObject> parseList(String body) {
		// Never returns null. A missing or malformed "offers" array yields the entries parsed
		// before the error, possibly none.
		List<AOWObject> list = new ArrayList<AOWObject>();
		try {
			JSONArray offers = new JSONObject(body).getJSONArray("offers");
			for (int i = 0; i < offers.length(); i++) {
				list.add(parse(offers.getJSONObject(i)));
			}
		} catch (JSONException e) {
		}
		return list;
	}

	/**
	 * 解析详细信息接口
	 */
	public static AOWObject parseDetail(String body) {
		try {
			return parse(new JSONObject(body));
		} catch (JSONException e) {
			return null;
		}
	}
}
