package com.jalvatia.v4.database;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * 已下载应用的广告信息 ad_info_t：包名 → adInfo
 */
public class AdInfoDao extends BaseDao {
	private static final String table = "ad_info_t";

	public long saveAdInfo(String pkgName, String adInfo) {
		Selection sel = select(table);
		sel.whereClause = "pkg_name=?";
		sel.whereArgs = new String[] { pkgName };
		// pkg_name is the primary key, so a plain insert of an existing package would fail.
		// Deleting its row first makes a save replace it.
		delete(sel);
		ContentValues values = new ContentValues();
		values.put("pkg_name", pkgName);
		values.put("adinfo", adInfo);
		return insert(sel, values);
	}

	/** 包名对应的 adInfo，没有时返回 null */
	public String queryByPackage(String pkgName) {
		Selection sel = select(table);
		sel.whereClause = "pkg_name=?";
		sel.whereArgs = new String[] { pkgName };
		Cursor cursor = query(sel);
		if (cursor == null) {
			return null;
		}
		try {
			// Only the first matching row is read. The primary key allows at most one.
			return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("adinfo")) : null;
		} finally {
			cursor.close();
		}
	}
}
