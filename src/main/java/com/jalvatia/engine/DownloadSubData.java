package com.jalvatia.engine;

/**
 * 分段下载表的一行：一个下载的第 download_index 段
 */
public class DownloadSubData {
	public long download_id;
	public int download_index;
	public long from_position;
	public long to_position;
	public long buffer_received;
}
