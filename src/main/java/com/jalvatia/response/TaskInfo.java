/*
 * Wraps one task entry from a JSON object; missing integer keys default to 0. The nested "params"
 * object becomes a TaskParams only when present, otherwise params is null.
 */
package com.jalvatia.response;

import org.json.JSONObject;

public final class TaskInfo {

	private int sid;
	private int trackid;
	private int status;
	private TaskParams params;

	public TaskInfo(JSONObject jsonObject) {
		this.sid = jsonObject.optInt("sid", 0);
		this.trackid = jsonObject.optInt("trackid", 0);
		this.status = jsonObject.optInt("status", 0);
		this.params = jsonObject.optJSONObject("params") == null ? null : new TaskParams(this, jsonObject.optJSONObject("params"));
	}

	/**
	 * This getter and the ad ID and task ID getters read through params. Each returns 0 when the
	 * entry had no params object.
	 */
	public double getCoins() {
		return params != null ? params.coins : 0;
	}

	public int getSid() {
		return sid;
	}

	public int getTrackid() {
		return trackid;
	}

	public int getStatus() {
		return status;
	}

	public TaskParams getParams() {
		return params;
	}

	public long getAdID() {
		return params != null ? params.adId : 0;
	}

	public long getTaskID() {
		return params != null ? params.taskId : 0;
	}
}
