package com.jalvatia.engine;

/**
 * 下载表的一行
 */
public class DownloadData {
	public long id;
	public String url;
	public String file_name;
	public String file_path;
	public String adInfo;
	public String pkg_name;
	public String version;
	public long total_size;
	public int download_status;
	public int network_type;
	public long request_time;
}
