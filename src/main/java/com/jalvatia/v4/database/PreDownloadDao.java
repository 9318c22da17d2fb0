/*
 * Stores and reads rows of pre_download_t, one per ad identified by its adinfo string, with app
 * info, APK URL, image, ad type, expiry and four status flags written as 1 and read back as true
 * only when equal to 1. Each method gets a Selection from select, sets a where clause and
 * arguments, and passes it to the inherited insert, update, query or delete. Most lookups match
 * adinfo exactly. The APK downloaded and installed markers first strip pid= and appv= pieces.
 */
package com.jalvatia.v4.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.jalvatia.engine.PreDownloadData;
import com.jalvatia.util.PBLog;

import java.util.ArrayList;
import java.util.List;

public class PreDownloadDao extends BaseDao {
	private static final String TAG = PreDownloadDao.class.getName();

	/**
	 * Splits on "&", drops every piece starting with "pid=" or "appv=", and rejoins the rest with
	 * "&", so "a=1&pid=7&appv=2&b=3" becomes "a=1&b=3". Null or empty input gives null. A piece
	 * such as "x?pid=7" is kept, because only pieces that begin with a prefix are dropped.
	 */
	private String stripIgnoredParams(String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		String[] params = url.split("&");
		StringBuilder string = new StringBuilder();
		
		for (String param : params) {
			if(param.startsWith("pid=")) {
				continue;
			}
			if(param.startsWith("appv=")) {
				continue;
			}
			string.append(param + "&");
		}
		
		// Every kept piece was appended with a trailing "&", so cutting the last character removes
		// the one extra separator.
		String strAdInfo = string.toString().substring(0, string.length()-1); // remove last "&"
		return strAdInfo;
	}
	
	/**
	 * Writes ad_from_id into ad_install_adtype on every row whose adinfo equals adInfo exactly and
	 * returns the updated row count. A null adInfo becomes the text "null" through String.valueOf.
	 */
	public int setInstallAdType(int ad_from_id, String adInfo) {
		Selection sel = select("pre_download_t");
		sel.whereClause = "adinfo=?";
		sel.whereArgs = new String[] { String.valueOf(adInfo) };
		
		ContentValues value = new ContentValues();
		value.put("ad_install_adtype", ad_from_id);
		return update(sel, value);
	}
	
	/**
	 * Matches by primary key, not adinfo. The id is a long concatenated into the clause, so no
	 * placeholder is needed. Returns 0 when no row has that id.
	 */
	public int markResDownloaded(long pk) {
		Selection sel = select("pre_download_t");
		sel.whereClause = "id=" + String.valueOf(pk);
		sel.whereArgs = null;
		
		ContentValues value = new ContentValues();
		value.put("ad_res_download_status", 1);
		return update(sel, value);
	}
	
	public int updateAppInfo(String adInfo, String appInfo) {
		Selection sel = select("pre_download_t");
		sel.whereClause = "adinfo=?";
		sel.whereArgs = new String[] { String.valueOf(adInfo) };
		
		ContentValues value = new ContentValues();
		value.put("appinfo", appInfo);
		return update(sel, value);
	}

	/**
	 * Writes only the descriptive columns. The status flags and ad_install_adtype are not set
	 * here. Returns the value of the inherited insert.
	 */
	public long insert(PreDownloadData data) {
		Selection sel = select("pre_download_t");
		ContentValues values = new ContentValues();

		values.put("adinfo", data.getAdInfo());
		values.put("appinfo", data.getAppInfo());
		values.put("adtype", data.getAdType());
		values.put("remote_image", data.getRemoteImage());
		values.put("apk_url", data.getApkUrl());
		values.put("ad_expire", data.getAdExpire());

		return insert(sel, values);
	}

	/**
	 * Returns the first row whose adinfo matches, or null when the cursor is null or nothing
	 * matches. The loop ends in break, so duplicates past the first are ignored. If a column read
	 * throws, the error is logged and the object comes back holding only the fields set before it.
	 */
	public PreDownloadData findFirst(String adInfo) {
		PreDownloadData data = new PreDownloadData();
		Selection sel = select("pre_download_t");
		sel.whereClause = "adinfo=?";
		sel.whereArgs = new String[] { String.valueOf(adInfo) };
		Cursor cursor = query(sel);
		
		if (cursor != null) {
			try {
				if (cursor.getCount() == 0) {
					return null;
				}
				cursor.moveToFirst();

				while (!cursor.isAfterLast()) {
					data.setId(cursor.getInt(cursor.getColumnIndex("id")));
					data.setAdInfo(cursor.getString(cursor.getColumnIndex("adinfo")));
					data.setAppInfo(cursor.getString(cursor.getColumnIndex("appinfo")));
					data.setApkUrl(cursor.getString(cursor.getColumnIndex("apk_url")));
					data.setRemoteImage(cursor.getString(cursor.getColumnIndex("remote_image")));
					data.setAdType(cursor.getInt(cursor.getColumnIndex("adtype")));
					data.setApkDownloadStatus(cursor.getShort(cursor.getColumnIndex("ad_apk_download_status")) == 1);
					data.setResDownloadStatus(cursor.getShort(cursor.getColumnIndex("ad_res_download_status")) == 1);
					data.setApkInstalledStatus(cursor.getShort(cursor.getColumnIndex("ad_apk_installed_status")) == 1);
					data.setProgressDownStatus(cursor.getShort(cursor.getColumnIndex("ad_progress_down_status")) == 1);
					data.setInstallAdType(cursor.getInt(cursor.getColumnIndex("ad_install_adtype")));
					data.setAdExpire(cursor.getLong(cursor.getColumnIndex("ad_expire")));
					break;
				}
			} catch (Exception e) {
				PBLog.d(TAG,"query single exception.");
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} else {
			data = null;
		}
		return data;
	}

	/**
	 * Sets ad_apk_download_status to 1 on rows whose adinfo equals the stripped form of adInfo. A
	 * stored value therefore matches only if it was saved without its pid= and appv= pieces.
	 */
	public int markApkDownloaded(String adInfo) {
		String strAdInfo = this.stripIgnoredParams(adInfo);
		
		Selection sel = select("pre_download_t");
		sel.whereClause = "adinfo=?";
		sel.whereArgs = new String[] { String.valueOf(strAdInfo) };

		ContentValues value = new ContentValues();
		value.put("ad_apk_download_status", 1);
		return update(sel, value);
	}
	
	/**
	 * Reads every row in cursor order. Returns null, not an empty list, when the cursor is null or
	 * the table is empty. If a row fails to read, the rows read before it are returned.
	 */
	public List<PreDownloadData> queryAll() {
		List<PreDownloadData> lst = new ArrayList<PreDownloadData>();

		Selection sel = select("pre_download_t");
		Cursor cursor = query(sel);
		if (cursor != null) {
			try {
				if (cursor.getCount() == 0) {
					return null;
				}
				cursor.moveToFirst();

				while (!cursor.isAfterLast()) {
					PreDownloadData data = new PreDownloadData();
					data.setId(cursor.getInt(cursor.getColumnIndex("id")));
					data.setAdInfo(cursor.getString(cursor.getColumnIndex("adinfo")));
					data.setAppInfo(cursor.getString(cursor.getColumnIndex("appinfo")));
					data.setApkUrl(cursor.getString(cursor.getColumnIndex("apk_url")));
					data.setRemoteImage(cursor.getString(cursor.getColumnIndex("remote_image")));
					data.setAdType(cursor.getInt(cursor.getColumnIndex("adtype")));
					data.setApkDownloadStatus(cursor.getShort(cursor.getColumnIndex("ad_apk_download_status")) == 1);
					data.setResDownloadStatus(cursor.getShort(cursor.getColumnIndex("ad_res_download_status")) == 1);
					data.setApkInstalledStatus(cursor.getShort(cursor.getColumnIndex("ad_apk_installed_status")) == 1);
					data.setProgressDownStatus(cursor.getShort(cursor.getColumnIndex("ad_progress_down_status")) == 1);
					data.setInstallAdType(cursor.getInt(cursor.getColumnIndex("ad_install_adtype")));
					data.setAdExpire(cursor.getLong(cursor.getColumnIndex("ad_expire")));
					lst.add(data);

					cursor.moveToNext();
				}
			} catch (Exception e) {
				PBLog.d(TAG,"query all exception.");
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}else{
			lst = null;
		}
		return lst;
	}

	/**
	 * Matches like markApkDownloaded, with pid= and appv= pieces removed first, but sets
	 * ad_apk_installed_status.
	 */
	public int markApkInstalled(String adInfo) {
		String strAdInfo = this.stripIgnoredParams(adInfo);
		
		Selection sel = select("pre_download_t");
		sel.whereClause = "adinfo=?";
		sel.whereArgs = new String[] { String.valueOf(strAdInfo) };

		ContentValues value = new ContentValues();
		value.put("ad_apk_installed_status", 1);
		return update(sel, value);
	}

	public void deleteExpired() {
		Selection sel = select("pre_download_t");
		// Compares ad_expire against the current time in whole seconds, so a currentTimeMillis of
		// 12345678 gives the clause ad_expire<12345 and ad_expire is read as Unix seconds.
		sel.whereClause = "ad_expire<" + String.valueOf(System.currentTimeMillis() / 1000);
		sel.whereArgs = null;

		delete(sel);
	}

	public int markProgressDown(String adInfo) {
		Selection sel = select("pre_download_t");
		sel.whereClause = "adinfo=?";
		sel.whereArgs = new String[] { String.valueOf(adInfo) };

		ContentValues value = new ContentValues();
		value.put("ad_progress_down_status", 1);
		return update(sel, value);
	}

	/**
	 * Returns true as soon as any matching row has ad_progress_down_status 1. It returns false for
	 * a null cursor, no match, no set flag or a read error. The finally block still closes the
	 * cursor on the early returns.
	 */
	public boolean isProgressDownFinished(String adInfo) {
		Selection sel = select("pre_download_t");
		sel.whereClause = "adinfo=?";
		sel.whereArgs = new String[] { String.valueOf(adInfo) };

		Cursor cursor = super.query(sel);
		boolean result = false;
		if (cursor != null) {
			try {
				if (cursor.getCount() == 0) {
					return false;
				}
				cursor.moveToFirst();

				while (!cursor.isAfterLast()) {
					if (cursor.getShort(cursor.getColumnIndex("ad_progress_down_status")) == 1) {
						return true;
					}
					cursor.moveToNext();
				}
			} catch (Exception e) {
				PBLog.d(TAG, "isProgressDownFinish error:" + e.getMessage());
				result = false;
			} finally {
				try {
					if (cursor != null) {
						cursor.close();
					}
				} catch (Exception e) {
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns appinfo from the first exact adinfo match, or null when there is no cursor, no match
	 * or a read error.
	 */
	public String getAppInfo(String adInfo) {
		String appInfo = null;
		Selection sel = select("pre_download_t");
		sel.whereClause = "adinfo=?";
		sel.whereArgs = new String[] { String.valueOf(adInfo) };
		
		Cursor cursor = super.query(sel);
		if (cursor != null) {
			try {
				if (cursor.getCount() == 0) {
					return null;
				}
				cursor.moveToFirst();

				while (!cursor.isAfterLast()) {
					appInfo = cursor.getString(cursor.getColumnIndex("appinfo"));
					break;
				}
			} catch (Exception e) {
				PBLog.d(TAG, "getAppInfo error:" + e.getMessage());
			} finally {
				try {
					if (cursor != null) {
						cursor.close();
					}
				} catch (Exception e) {
				}
			}
		}
		
		return appInfo;
	}
}
