package cn.dm.android.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 积分余额（查询与消费的结果）
 */
public class Point {

	public int point;

	/**
	 * 解析 {"point":余额}，没有余额（如积分不足被拒绝）时返回 null
	 */
	public static Point parse(String body) {
		try {
			JSONObject json = new JSONObject(body);
			// A body without "point" means no balance rather than a zero balance.
			if (!json.has("point")) {
				return null;
			}
			Point pt = new Point();
			pt.point = json.getInt("point");
			return pt;
		} catch (JSONException e) {
			return null;
		}
	}
}
