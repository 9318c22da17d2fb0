package com.jalvatia.v4.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalvatia.report.DbFieldMapper;
import com.jalvatia.util.StorageUtil;

import java.io.File;

/**
 * 数据库访问基类。数据库放在SD卡的缓存目录，各应用里的服务共用一份；SD卡不可用时各方法什么也不做
 */
public class BaseDao {
	private static final String databaseName = "jalvatia.db";
	private static final String[] tables = {
			"CREATE TABLE IF NOT EXISTS report_t (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, reportJsonData TEXT, type TEXT, createTime INTEGER, status INTEGER)",
			"CREATE TABLE IF NOT EXISTS pre_download_t (id INTEGER PRIMARY KEY AUTOINCREMENT, adinfo TEXT, appinfo TEXT, adtype INTEGER, remote_image TEXT, apk_url TEXT, ad_expire INTEGER,"
					+ " ad_apk_download_status INTEGER DEFAULT 0, ad_res_download_status INTEGER DEFAULT 0, ad_apk_installed_status INTEGER DEFAULT 0,"
					+ " ad_progress_down_status INTEGER DEFAULT 0, ad_install_adtype INTEGER DEFAULT 0)",
			"CREATE TABLE IF NOT EXISTS download_t (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, file_name TEXT, file_path TEXT, adInfo TEXT, pkg_name TEXT, version TEXT,"
					+ " total_size INTEGER DEFAULT 0, download_status INTEGER DEFAULT 0, network_type INTEGER, request_time INTEGER)",
			"CREATE TABLE IF NOT EXISTS download_sub_t (download_id INTEGER, download_index INTEGER, from_position INTEGER, to_position INTEGER, buffer_received INTEGER DEFAULT 0)",
			"CREATE TABLE IF NOT EXISTS ad_info_t (pkg_name TEXT PRIMARY KEY, adinfo TEXT)" };
	/**
	 * One connection is shared by every DAO instance. getDatabase is synchronized so it is opened
	 * and replaced by one thread at a time.
	 */
	private static SQLiteDatabase database;

	/** 打开（必要时建立）SD卡上的数据库；SD卡位置变了就重新打开 */
	protected static synchronized SQLiteDatabase getDatabase() {
		// A null cache directory means no database. Each helper then returns -1, 0 or null instead
		// of touching SQLite.
		String dir = StorageUtil.getCacheDir();
		if (dir == null) {
			return null;
		}
		String path = new File(dir, databaseName).getAbsolutePath();
		// The connection is reopened when it was closed or when the cache directory now gives a
		// different path.
		if (database == null || !database.isOpen() || !path.equals(database.getPath())) {
			if (database != null && database.isOpen()) {
				database.close();
			}
			database = SQLiteDatabase.openOrCreateDatabase(path, null);
			// The CREATE TABLE IF NOT EXISTS statements run on every open. A fresh file gets all
			// five tables, and an existing one is left as is.
			for (String sql : tables) {
				database.execSQL(sql);
			}
		}
		return database;
	}

	protected Selection select(String table) {
		return new Selection(table);
	}

	protected long insert(Selection sel, ContentValues values) {
		SQLiteDatabase db = getDatabase();
		// SQLiteDatabase.insert also returns -1 when the insert itself fails, so callers cannot
		// tell that apart from a missing database.
		return db == null ? -1 : db.insert(sel.table, null, values);
	}

	protected int update(Selection sel, ContentValues values) {
		SQLiteDatabase db = getDatabase();
		return db == null ? 0 : db.update(sel.table, values, sel.whereClause, sel.whereArgs);
	}

	protected Cursor query(Selection sel) {
		SQLiteDatabase db = getDatabase();
		return db == null ? null : db.query(sel.table, null, sel.whereClause, sel.whereArgs, null, null, null);
	}

	protected int delete(Selection sel) {
		SQLiteDatabase db = getDatabase();
		return db == null ? 0 : db.delete(sel.table, sel.whereClause, sel.whereArgs);
	}

	/**
	 * A Selection with no whereClause matches every row, so this empties the table.
	 */
	protected void deleteAll(String table) {
		delete(select(table));
	}

	/** 按字段上的 @DbColumn 转成表的一行（主键除外） */
	protected ContentValues toValues(Object data) {
		return new DbFieldMapper().toContentValues(data);
	}

	protected void fillFromCursor(Cursor cursor, Object data) {
		new DbFieldMapper().fromCursor(cursor, data);
	}
}
