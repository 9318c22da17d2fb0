/*
 * Produces a device identifier string and keeps it stable across runs by mirroring it in two
 * caches: a SharedPreferences entry and "clog" files in app storage. getUniqueId loads both caches
 * and reads the Android ID, IMEI and Wi-Fi MAC. It then either reuses a cached ID whose stored
 * identifiers match the current device, or generates a new one and writes it back. Each cache
 * holds the JSON built by buildCacheJson. The ID and device values sit in static fields, so once
 * an ID is set every instance returns it without touching storage.
 */
package com.jalvatia.util;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class UniqueIdProvider {
	private static final String LOG_TAG = UniqueIdProvider.class.getName();
	/**
	 * Opened lazily, per instance. Loading and saving both use the "coco_pref" file and the
	 * "cocouid" key.
	 */
	private SharedPreferences prefs = null;
	/**
	 * Static, so the ID is shared by every instance. A non-empty value short-circuits getUniqueId.
	 */
	private static String uniqueId = null;
	private static String androidId = null;
	private static String imei = null;
	private static String macAddress = null;

	/**
	 * A copy of the cache file goes under each of these two directories, so one readable copy is
	 * enough for loadFromStorage.
	 */
	private String[] storageDirs = { Environment.DIRECTORY_DCIM, Environment.DIRECTORY_MUSIC };

	/**
	 * 重新组合缓存
	 *
	 * @return String
	 */
	private String buildCacheJson() {
		String jsonStr = "";
		// The "time" value lets resolveCacheConflict prefer the newer of two differing caches. If
		// put fails, "" is returned, and saveToPrefs ignores empty content.
		Long time = System.currentTimeMillis();
		try {
			JSONObject obj = new JSONObject();
			obj.put("anid", androidId);
			obj.put("imei", imei);
			obj.put("uniqid", uniqueId);
			obj.put("mac", macAddress);
			obj.put("time", time);
			jsonStr = obj.toString();
		} catch (JSONException e) {
			Log.d(LOG_TAG, "compose json string error:" + (e.getMessage() != null ? e.getMessage() : ""));
		}

		return jsonStr;
	}

	/**
	 * 读取文件内容
	 *
	 * @param file
	 * @return JSON String
	 */
	private String readFile(File file) {
		// Reads byte by byte into memory and decodes with the platform default charset, which
		// matches getBytes in writeCacheFile. Any failure is logged and gives "", which callers
		// treat like a missing cache.
		FileInputStream fileInput = null;
		try {
			fileInput = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int ch;
			while ((ch = fileInput.read()) != -1) {
				out.write(ch);
			}
			return new String(out.toByteArray());
		} catch (FileNotFoundException e) {
			Log.d(LOG_TAG, "File:" + file.getName() + " not found");
		} catch (IOException e) {
			Log.d(LOG_TAG, "IOException:" + (TextUtils.isEmpty(e.getMessage()) ? "unknow exception" : e.getMessage()));
		} finally {
			if (fileInput != null) {
				try {
					fileInput.close();
				} catch (Exception e) {
					Log.d(LOG_TAG, TextUtils.isEmpty(e.getMessage()) ? "unknow exception" : e.getMessage());
				}
			}
		}
		return "";
	}

	/**
	 * 从缓存中提出uniqueid
	 *
	 * @param jsonStr
	 * @return String
	 */
	private String extractUniqueId(String jsonStr) {
		String uniqueId = "";
		try {
			JSONObject obj = new JSONObject(jsonStr);
			String local_android_id = obj.optString("anid", "");
			String local_imei = obj.optString("imei", "");
			String local_macdress = obj.optString("mac", "");
			uniqueId = obj.optString("uniqid", "");

			// A cached ID is kept when any one of the three stored identifiers equals the current
			// value; for example, an unchanged Android ID is enough even if the MAC differs. Empty
			// values match too, so a stored IMEI of "" matches a device where readImei returned
			// "". A mismatch returns "", and the caller then regenerates.
			if (local_android_id.equals(androidId) || local_imei.equals(imei) || local_macdress.equals(macAddress)) {
				if (TextUtils.isEmpty(uniqueId)) {
					uniqueId = "";
				}
			} else {
				uniqueId = "";
			}
		} catch (JSONException e) {
			// Cache text that is not valid JSON also yields "", the same result as a mismatch.
			Log.d(LOG_TAG, "cache data can not be changed to invalid json, error:" + (e.getMessage() != null ? e.getMessage() : ""));
		}

		return uniqueId;
	}

	private void saveToPrefs(Context ctx, String content) {
		// Skipping empty content keeps a failed buildCacheJson from overwriting a good entry.
		// commit writes synchronously.
		if (TextUtils.isEmpty(content)) {
			return;
		}

		if (prefs == null) {
			prefs = ctx.getSharedPreferences("coco_pref", Context.MODE_PRIVATE);
		}

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("cocouid", content);
		editor.commit();
	}

	/**
	 * 两份缓存都存在时，校验并选出有效的uniqueid
	 */
	private void resolveCacheConflict(Context ctx, String prefsData, String fileData) {
		// Equal IDs in both caches are taken as they are, with nothing rewritten. A parse failure
		// in either cache is logged and leaves the static uniqueId unchanged, which is null on a
		// first call.
		try {
			JSONObject prefsObj = new JSONObject(prefsData);
			JSONObject fileObj = new JSONObject(fileData);

			String pref_uniqueId = prefsObj.optString("uniqid", "");
			String file_uniqueId = fileObj.optString("uniqid", "");

			if (pref_uniqueId.equals(file_uniqueId)) {
				uniqueId = pref_uniqueId;
			} else {
				String prefs_android_id = prefsObj.optString("anid", "");
				String prefs_imei = prefsObj.optString("imei", "");
				String prefs_mac = prefsObj.optString("mac", "");
				Long prefs_time = prefsObj.optLong("time");

				String file_android_id = fileObj.optString("anid", "");
				String file_imei = fileObj.optString("imei", "");
				String file_mac = fileObj.optString("mac", "");
				long file_time = fileObj.optLong("time");

				// When this condition holds, the copy with the larger "time" wins, and ties go to
				// the file copy. The winner is written back only to its own store, so the two
				// caches can stay different.
				if ((prefs_android_id.equals(androidId) || prefs_imei.equals(imei) || prefs_mac.equals(macAddress)) &&
						(file_android_id.equals(androidId) || file_imei.equals(imei)) || file_mac.equals(macAddress)) {
					if (prefs_time > file_time) {
						//以最新时间戳的uniqid作为上传的unique id
						uniqueId = prefsObj.optString("uniqid", "");
						saveToPrefs(ctx, prefsData);
					} else {
						uniqueId = fileObj.optString("uniqid", "");
						saveToStorage(ctx, fileData);
					}
				} else {
					// Otherwise a prefs copy matching the device wins, then a matching file copy.
					// With neither, a new ID is generated and written to both stores.
					if (prefs_android_id.equals(androidId) || prefs_imei.equals(imei) || prefs_mac.equals(macAddress)) {
						uniqueId = prefsObj.optString("uniqid", "");
						saveToPrefs(ctx, prefsData);
					} else {
						if (file_android_id.equals(androidId) || file_imei.equals(imei) || file_mac.equals(macAddress)) {
							uniqueId = fileObj.optString("uniqid", "");
							saveToStorage(ctx, fileData);
						} else {
							uniqueId = generateUuid(androidId, imei);
							String cache = buildCacheJson();
							saveToPrefs(ctx, cache);
							saveToStorage(ctx, cache);
						}
					}
				}
			}
		} catch (JSONException e) {
			Log.d(LOG_TAG, "compare both cache data error:" + (e.getMessage() == null ? "" : e.getMessage()));
		}
	}

	/**
	 * 写文件
	 *
	 * @param dir
	 * @param content
	 */
	private void writeCacheFile(String dir, String content) {
		// Creates "<dir>/clog" if needed, then overwrites it whole because the stream does not
		// append. Creation and write failures are only logged, so callers cannot tell whether the
		// copy was saved.
		File logFile = new File(dir + "/clog");
		if (!logFile.exists()) {
			try {
				logFile.createNewFile();
			} catch (IOException e) {
				Log.d(LOG_TAG, "create new file failed.");
				return;
			}
		}

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(logFile);
			out.write(content.getBytes());
		} catch (Exception e) {
			Log.d(LOG_TAG, "write file failed.");
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					Log.d(LOG_TAG, "close FileOutPutStream failed.");
				}
			}
		}
	}

	/**
	 * 从preference缓存中读取
	 *
	 * @param ctx
	 * @return String
	 */
	private String loadFromPrefs(Context ctx) {
		// Returns "" when no entry exists, which getUniqueId treats as a missing cache.
		if (prefs == null) {
			prefs = ctx.getSharedPreferences("coco_pref", Context.MODE_PRIVATE);
		}

		return prefs.getString("cocouid", "");
	}

	/**
	 * 生成uniqueid
	 *
	 * @param androidId
	 * @param imei
	 * @return
	 */
	private String generateUuid(String androidId, String imei) {
		// The high 64 bits are built from the two hash codes and the low 64 bits are the current
		// time in milliseconds, so repeated calls with the same inputs still give different IDs.
		// For an empty IMEI (hash 0), the high half is just the Android ID hash shifted left 32
		// bits.
		long androidLong = androidId.hashCode();
		long deviceLong = imei.hashCode();
		long timestampLong = System.currentTimeMillis();
		UUID deviceUuid = new UUID(androidLong << 32 | deviceLong, timestampLong);
		return deviceUuid.toString();
	}

	/**
	 * 存入sdcard
	 *
	 * @param ctx
	 * @param content
	 */
	private void saveToStorage(Context ctx, String content) {
		// loadFromStorage uses the same mounted test to choose where to look, so the two methods
		// must stay in step. When storage is mounted, each storageDirs entry gets a copy;
		// otherwise only the internal cache directory does.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			for (String dirType : storageDirs) {
				writeCacheFile(ctx.getExternalFilesDir(dirType).getAbsolutePath(), content);
			}
		} else {
			writeCacheFile(ctx.getCacheDir().getAbsolutePath(), content);
		}
	}

	/**
	 * 从存储文件读取
	 *
	 * @param ctx
	 * @return
	 */
	private String loadFromStorage(Context ctx) {
		// Returns the first non-empty copy in storageDirs order, so the DCIM copy is preferred
		// over MUSIC. Returns "" when no copy is readable.
		String cacheContent = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			for (String dirType : storageDirs) {
				String path = ctx.getExternalFilesDir(dirType).getAbsolutePath();
				File f = new File(path + "/clog");
				if (f.exists()) {
					cacheContent = readFile(f);
					if (!TextUtils.isEmpty(cacheContent)) {
						return cacheContent;
					}
				}
			}
		} else {
			String path = ctx.getCacheDir().getAbsolutePath();
			File f = new File(path + "/clog");
			if (f.exists()) {
				cacheContent = readFile(f);
				if (!TextUtils.isEmpty(cacheContent)) {
					return cacheContent;
				}
			}
		}
		return "";
	}

	private String readAndroidId(Context ctx) {
		// Looks up the ANDROID_ID key through Settings.System. null becomes "" so that the later
		// equals and hashCode calls have a string to work on.
		String _androidId = android.provider.Settings.System.getString(ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		Log.d(LOG_TAG, "Settings.Secure.ANDROID_ID: " + _androidId);
		return _androidId == null ? "" : _androidId;
	}

	private String readImei(Context ctx) {
		String deviceId = "";
		// Without READ_PHONE_STATE the IMEI stays "".
		if (ctx.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm == null) {
				Log.d(LOG_TAG, "get TELEPHONY_SERVICE failed.");
			} else {
				deviceId = tm.getDeviceId() == null ? "" : tm.getDeviceId();
			}
		}
		return deviceId;
	}

	private String readMacAddress(Context ctx) {
		String mac = "";
		// Without ACCESS_WIFI_STATE or connection info, the result is "". Colons are stripped, so
		// "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff".
		if (ctx.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
			WifiManager wifiMan = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInf = wifiMan.getConnectionInfo();
			if (wifiInf != null) {
				mac = wifiInf.getMacAddress();
			}
		}
		return mac == null ? "" : mac.replaceAll(":", "");
	}

	public String getUniqueId(Context ctx) {
		if (!TextUtils.isEmpty(uniqueId)) {
			return uniqueId;
		}
		String prefsCache = loadFromPrefs(ctx);
		String storageCache = loadFromStorage(ctx);
		// The device values must be read before any branch, because extractUniqueId and
		// resolveCacheConflict compare caches against them and buildCacheJson stores them.
		androidId = readAndroidId(ctx);
		imei = readImei(ctx);
		macAddress = readMacAddress(ctx);

		/**
		 * 没有一次成功读取sharedprefs和file文件
		 */
		if (TextUtils.isEmpty(prefsCache) && TextUtils.isEmpty(storageCache)) {
			uniqueId = generateUuid(androidId, imei);
			String cache = buildCacheJson();
			// The new ID is written to the caches only when the JSON was built; otherwise it is
			// returned without being saved.
			if (!TextUtils.isEmpty(cache)) {
				saveToPrefs(ctx, cache);
				saveToStorage(ctx, cache);
			}
		} else if (TextUtils.isEmpty(prefsCache)) {
			/**
			 * 读取preference失败，但存储文件读取成功。
			 */
			String fromFile = extractUniqueId(storageCache);
			// The prefs backup is rebuilt from the current device values and a fresh timestamp
			// rather than copied from the file text.
			if (!TextUtils.isEmpty(fromFile)) {
				/**
				 * 获取UniqueId
				 */
				uniqueId = fromFile;
				/**
				 * 备份到preference
				 */
				saveToPrefs(ctx, buildCacheJson());
			} else {
				/**
				 * 从preference和file中都没有提取到uniqueId, 根据当前信息重新生成uniqueId
				 */
				uniqueId = generateUuid(androidId, imei);
				String cache = buildCacheJson();
				saveToPrefs(ctx, cache);
				saveToStorage(ctx, cache);
			}
		} else if (TextUtils.isEmpty(storageCache)) {
			/**
			 * 读取preference成功，但存储文件读取失败。
			 */
			String fromSharedpreference = extractUniqueId(prefsCache);
			// Mirrors the branch above: the accepted prefs ID is rebuilt into fresh JSON and
			// written to the storage files.
			if (!TextUtils.isEmpty(fromSharedpreference)) {
				/**
				 * 获取UniqueId
				 */
				uniqueId = fromSharedpreference;
				/**
				 * 备份到存储文件
				 */
				saveToStorage(ctx, buildCacheJson());
			} else {
				/**
				 * 从preference和file中都没有提取到uniqueId, 根据当前信息重新生成uniqueId
				 */
				uniqueId = generateUuid(androidId, imei);
				String cache = buildCacheJson();
				saveToPrefs(ctx, cache);
				saveToStorage(ctx, cache);
			}
		} else {
			/**
			 * 两份缓存都存在时，校验并选出有效的uniqueid
			 */
			resolveCacheConflict(ctx, prefsCache, storageCache);
		}
		return uniqueId;
	}
}
