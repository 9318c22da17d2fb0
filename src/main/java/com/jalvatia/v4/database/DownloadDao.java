package com.jalvatia.v4.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.jalvatia.engine.DownloadData;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载表 download_t：每个下载请求一行，下载完成后删除
 */
public class DownloadDao extends BaseDao {
	private static final String table = "download_t";

	public long insert(DownloadData data) {
		ContentValues values = new ContentValues();
		values.put("url", data.url);
		values.put("file_name", data.file_name);
		values.put("file_path", data.file_path);
		values.put("adInfo", data.adInfo);
		values.put("pkg_name", data.pkg_name);
		values.put("version", data.version);
		values.put("total_size", data.total_size);
		values.put("download_status", data.download_status);
		values.put("network_type", data.network_type);
		values.put("request_time", data.request_time);
		return insert(select(table), values);
	}

	/**
	 * A null whereClause updates every row in download_t.
	 */
	public int update(ContentValues values, String whereClause, String[] whereArgs) {
		Selection sel = select(table);
		sel.whereClause = whereClause;
		sel.whereArgs = whereArgs;
		return update(sel, values);
	}

	public int updatePackageName(long id, String pkgName) {
		ContentValues values = new ContentValues();
		values.put("pkg_name", pkgName);
		// The id is a long, so it goes into the clause directly with no whereArgs.
		return update(values, "id=" + id, null);
	}

	public Cursor query(long id) {
		Selection sel = select(table);
		sel.whereClause = "id=" + id;
		return query(sel);
	}

	public int delete(long id) {
		Selection sel = select(table);
		sel.whereClause = "id=" + id;
		return delete(sel);
	}

	/** 表里所有未完成的下载，SD卡不可用时返回 null */
	public List<DownloadData> queryPending() {
		// No status filter is applied, so every row is returned. Completed downloads count as gone
		// only because their rows are deleted.
		Cursor cursor = query(select(table));
		if (cursor == null) {
			return null;
		}
		// An empty table gives an empty list. null is returned only when the database is
		// unavailable.
		List<DownloadData> list = new ArrayList<DownloadData>();
		try {
			while (cursor.moveToNext()) {
				DownloadData data = new DownloadData();
				data.id = cursor.getLong(cursor.getColumnIndex("id"));
				data.url = cursor.getString(cursor.getColumnIndex("url"));
				data.file_name = cursor.getString(cursor.getColumnIndex("file_name"));
				data.file_path = cursor.getString(cursor.getColumnIndex("file_path"));
				data.adInfo = cursor.getString(cursor.getColumnIndex("adInfo"));
				data.pkg_name = cursor.getString(cursor.getColumnIndex("pkg_name"));
				data.version = cursor.getString(cursor.getColumnIndex("version"));
				data.total_size = cursor.getLong(cursor.getColumnIndex("total_size"));
				data.download_status = cursor.getInt(cursor.getColumnIndex("download_status"));
				data.network_type = cursor.getInt(cursor.getColumnIndex("network_type"));
				data.request_time = cursor.getLong(cursor.getColumnIndex("request_time"));
				list.add(data);
			}
		} finally {
			cursor.close();
		}
		return list;
	}
}
