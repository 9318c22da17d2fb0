/*
 * Package-private holder for a task's "params" object, whose fields TaskInfo's getters read
 * directly. Missing numeric keys give 0 and missing string keys give "". It keeps a reference to
 * its owning TaskInfo.
 */
package com.jalvatia.response;

import org.json.JSONObject;

final class TaskParams {

    final TaskInfo taskInfo;
    String pid;
	double coins;
	long campaignId;
	long adId;
	long taskId;
	String taskName;
	String taskLabel;

	public TaskParams(TaskInfo taskInfo, JSONObject jsonObject) {
        this.taskInfo = taskInfo;
        pid = jsonObject.optString("pid", "");
		coins = jsonObject.optDouble("coins", 0);
		campaignId = jsonObject.optLong("campaignid", 0);
		adId = jsonObject.optLong("adid");
		taskId = jsonObject.optLong("taskid");
		taskName = jsonObject.optString("taskname", "");
		taskLabel = jsonObject.optString("taskname", "");
	}
}
