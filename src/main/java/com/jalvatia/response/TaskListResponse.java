/*
 * Parses a task-list reply into a result flag, error and version codes, and an array of TaskInfo
 * built from "tasks". parse must run before the getters. Empty input leaves every field at its
 * Java default, and a JSONException is printed and swallowed.
 */
package com.jalvatia.response;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskListResponse {

    private boolean result;
	private int err;
	private int ver;
    private TaskInfo[] tasks;

	public void parse(String data) {
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject root = new JSONObject(data);
                result = root.optBoolean("result", false);
                err = root.optInt("err", -1);
                ver = root.optInt("ver", 1);

                JSONArray tArray = root.optJSONArray("tasks");
                // tasks is left null when the array is missing or empty. A non-object element
                // throws, which stops the loop and leaves the later slots null.
                if (tArray != null && tArray.length() > 0) {
                    int count = tArray.length();
                    tasks = new TaskInfo[count];
                    for (int i = 0; i < count; i++) {
                        tasks[i] = new TaskInfo(tArray.getJSONObject(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isResult() {
        return result;
    }

    public TaskInfo[] getTasks() {
        return tasks;
    }
}
