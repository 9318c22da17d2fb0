package com.jalvatia.v4.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.jalvatia.engine.DownloadSubData;

/**
 * 分段下载表 download_sub_t：每个下载的每一段一行，记录区间与已收字节数
 */
public class DownloadSubDao extends BaseDao {
	private static final String table = "download_sub_t";

	public long insert(DownloadSubData data) {
		ContentValues values = new ContentValues();
		values.put("download_id", data.download_id);
		values.put("download_index", data.download_index);
		values.put("from_position", data.from_position);
		values.put("to_position", data.to_position);
		values.put("buffer_received", data.buffer_received);
		return insert(select(table), values);
	}

	public int update(ContentValues values, String whereClause, String[] whereArgs) {
		Selection sel = select(table);
		sel.whereClause = whereClause;
		sel.whereArgs = whereArgs;
		return update(sel, values);
	}

	public Cursor query(long downloadId) {
		Selection sel = select(table);
		sel.whereClause = "download_id=" + downloadId;
		return query(sel);
	}

	public int delete(long downloadId) {
		Selection sel = select(table);
		sel.whereClause = "download_id=" + downloadId;
		return delete(sel);
	}

	/** 下载下来的大小不对（2109）：丢掉分段记录、清零总大小，下次重新取长度从头下载 */
	public void resetDownload(long downloadId) {
		// Segment rows go first. With total_size at 0 the download's length is fetched again and
		// no stale segment ranges remain to resume from.
		delete(downloadId);
		ContentValues values = new ContentValues();
		values.put("total_size", 0);
		// download_sub_t.download_id holds download_t.id, so the same value selects the parent
		// row.
		new DownloadDao().update(values, "id=" + downloadId, null);
	}
}
