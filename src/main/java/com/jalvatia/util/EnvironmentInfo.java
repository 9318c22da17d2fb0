/*
 * Gathers device, locale, display and network facts into one process-wide instance, and answers
 * live queries for network type, orientation, cell tower and Wi-Fi. init builds the instance on
 * its first call and ignores later calls, so getInstance returns null until init has run. The
 * constructor reads most values once and caches them. Only getNetworkType, getOrientationType,
 * getCellInfo and getWifiInfo ask the system again on each call. Each reader that needs a
 * permission checks it first and falls back to an empty string.
 */
package com.jalvatia.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.util.Locale;

public class EnvironmentInfo {
	private String             channel;
	/**
	 * Kept for the life of the instance and used again by the live query methods.
	 */
	private Context            context;
	private String             uuid;
	/**
	 * Two entries, in the order computeScreenSizes returns them.
	 */
	private String[]           screenSizes;
	private String             osName;
	private String             osVersion;
	private String             manufacturer;
	private String             model;
	private String             macAddress;
	private String             networkOperator;
	private String             country;
	private String             language;
	private String             deviceId;
	private String             androidId;
	/**
	 * Set only as a side effect of readDeviceId; stays null when READ_PHONE_STATE is not granted
	 * or no telephony service exists.
	 */
	private String             subscriberId;
	private int                densityDpi;
	private boolean            debuggable;

	/**
	 * 网络访问类型
	 */
	private static int        NET_WIFI    = 1;
	/**
	 * Values returned by getNetworkType; 0 is never returned because every branch there assigns
	 * one of these.
	 */
	private static int        NET_2G      = 2;
	private static int        NET_3G      = 3;
	private static int        NET_PROXY   = 4;
	private static int        NET_UNKNOWN = 5;

	/**
	 * 设备支持的方向
	 */
	private static int        ORIENTATION_LANDSCAPE = 2;
	/**
	 * Values returned by getOrientationType, mapped from Configuration.orientation.
	 */
	private static int        ORIENTATION_PORTRAIT  = 1;
	private static int        ORIENTATION_UNKNOWN   = 0;

	/**
	 * Created once by init and never replaced or cleared.
	 */
	private static EnvironmentInfo instance;

	/**
	 * Each reader runs exactly once here, so the cached getters never see later changes to locale,
	 * SIM, Wi-Fi or screen.
	 */
	private EnvironmentInfo(Context context, String channel) {
		this.context = context;
		this.uuid = new UniqueIdProvider().getUniqueId(this.context);
		this.screenSizes = computeScreenSizes(this.context);
		this.osName = "Android";
		this.osVersion = android.os.Build.VERSION.RELEASE;
		this.manufacturer = android.os.Build.MANUFACTURER;
		this.model = android.os.Build.MODEL;
		this.macAddress = readMacAddress();
		this.networkOperator = readNetworkOperator();
		this.country = readCountry();
		this.language = readLanguage();
		this.androidId = readAndroidId(context);
		this.deviceId = readDeviceId(context);
		this.densityDpi = readDensityDpi(context);
		this.debuggable = StorageUtil.isDebuggable(context);
		this.channel = channel;
	}

	/** 获取环境信息对象 */
	public final static synchronized EnvironmentInfo getInstance() {
		// Null until init has been called.
		return instance;
	}

	/**
	 * Only the first call's context and channel take effect; later calls with other values are
	 * ignored.
	 */
	public final static synchronized void init(Context context, String channel) {
		if (instance == null) {
			instance = new EnvironmentInfo(context, channel);
		}
	}
	/**
	 * Landscape yields {height, width} and any other orientation yields {width, height}. For
	 * example, a 1080x1920 portrait screen gives {"1080","1920"}, and the same screen in landscape
	 * (width 1920, height 1080) also gives {"1080","1920"}.
	 */
	private static String[] computeScreenSizes(Context context) {
		Configuration cfg = context.getResources().getConfiguration();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		String[] screenSize = new String[2];
		screenSize[0] = String.valueOf(dm.heightPixels);
		screenSize[1] = String.valueOf(dm.widthPixels);
		return (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) ?
				screenSize : new String[] { screenSize[1], screenSize[0] };
	}

	private static int readDensityDpi(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.densityDpi;
	}

	/**
	 * Reads the configuration again on every call so the current rotation is seen; any value other
	 * than landscape or portrait maps to ORIENTATION_UNKNOWN.
	 */
	private static int getOrientation(Context context) {
		Configuration cfg = context.getResources().getConfiguration();
		return (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) ?
				ORIENTATION_LANDSCAPE : (cfg.orientation == Configuration.ORIENTATION_PORTRAIT) ?
						ORIENTATION_PORTRAIT : ORIENTATION_UNKNOWN;
	}

	private String readAndroidId(Context context) {
		String id = null;
		try {
			id = android.provider.Settings.System.getString(context.getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID);
			PBLog.i("Environment", "Settings.Secure.ANDROID_ID: " + id);
		} catch(Exception e) {
			id = null;
		}
		// A null lookup or any exception gives an empty string, so callers never get null.
		return (id == null) ? "" : id;
	}


	/**
	 * Returns TelephonyManager's device id, or an empty string when the permission is missing, the
	 * service is absent, the value is null or a call throws.
	 */
	private String readDeviceId(Context context) {
		try {
			if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {

				TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				if (manager == null) {
					PBLog.i("Environment", "get TELEPHONY_SERVICE failed.");
					return "";
				}
				// Assigned before getDeviceId is called, so it keeps its value even if that later
				// call throws.
				subscriberId = manager.getSubscriberId();
				String imei = manager.getDeviceId();
				if(imei==null){
					imei="";
				}
				return imei;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public String getSubscriberId(){
		return subscriberId;
	}

	/**
	 * When the system reports no MAC, this falls back to the last value stored under "mac". Both
	 * the stored and the returned value have colons removed, so "aa:bb:cc:dd:ee:ff" becomes
	 * "aabbccddeeff".
	 */
	private String readMacAddress() {
		String mac = "";
		if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {	
			// 读出mac
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			if (info != null) {
				mac = info.getMacAddress();
				if (mac != null) {
					// 保存mac信息
					PreferenceStore store = new PreferenceStore(context);
					store.putString("mac", mac.replaceAll(":", ""));
				} else {
					// 通过之前的mac字段获取mac值
					PreferenceStore store = new PreferenceStore(context);
					mac = store.getString("mac", "");
				}
			}
		}
		return mac == null ? "" : mac.replaceAll(":", "");
	}

	/**
	 * Returns TelephonyManager's network operator string (country code then network code), or
	 * empty when the permission or service is missing.
	 */
	private String readNetworkOperator() {
		String operator = "";
		if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			TelephonyManager manager = (TelephonyManager) context .getSystemService(Context.TELEPHONY_SERVICE);
			if (manager == null) {
				return "";
			}
			operator = manager.getNetworkOperator();
		}
		return (operator==null) ? "" : operator;
	}

	private String readCountry() {
		Locale defaultLocale = Locale.getDefault();
		// Upper-cased so callers get one form; empty when the default locale has no country.
		return defaultLocale.getCountry().toUpperCase();
	}

	private String readLanguage() {
		Locale defaultLocale = Locale.getDefault();
		return defaultLocale.getLanguage();
	}

	/**
	 * Classifies the active connection on each call. No active network is unknown, Wi-Fi and
	 * mobile are mapped by type and subtype, and any other type counts as proxy only when a
	 * default proxy host and a nonzero port exist.
	 */
	public int getNetworkType(){
		int type = 0;
		ConnectivityManager  connectManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);        
		NetworkInfo currentNetworkInfo = connectManager.getActiveNetworkInfo();
		if (currentNetworkInfo == null) {
			type = NET_UNKNOWN;
		} else if (currentNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			type = NET_WIFI;
		} else if (currentNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			// LTE is grouped with the 3G bucket here; subtypes not listed fall to unknown.
			switch (currentNetworkInfo.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_GPRS:	// NETWORK_TYPE_GPRS is 1
			case TelephonyManager.NETWORK_TYPE_EDGE:	// NETWORK_TYPE_EDGE is 2
			case TelephonyManager.NETWORK_TYPE_CDMA:	// NETWORK_TYPE_CDMA is 4
			case TelephonyManager.NETWORK_TYPE_1xRTT:	// NETWORK_TYPE_1xRTT is 7
			case TelephonyManager.NETWORK_TYPE_IDEN:	// NETWORK_TYPE_IDEN is 11
				type = NET_2G;
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:	// NETWORK_TYPE_UMTS is 3
			case TelephonyManager.NETWORK_TYPE_EVDO_0:	// NETWORK_TYPE_EVDO_0 is 5
			case TelephonyManager.NETWORK_TYPE_EVDO_A:	// NETWORK_TYPE_EVDO_A is 6
			case TelephonyManager.NETWORK_TYPE_HSDPA:	// NETWORK_TYPE_HSDPA is 8
			case TelephonyManager.NETWORK_TYPE_HSPA:	// NETWORK_TYPE_HSPA is 10
			case TelephonyManager.NETWORK_TYPE_HSUPA:	// NETWORK_TYPE_HSUPA is 9
			case TelephonyManager.NETWORK_TYPE_LTE:	// NETWORK_TYPE_LTE is 13
			case TelephonyManager.NETWORK_TYPE_EHRPD:	// NETWORK_TYPE_EHRPD is 14
			case TelephonyManager.NETWORK_TYPE_HSPAP:	// NETWORK_TYPE_HSPAP is 15
				type = NET_3G;
				break;
			default:
				type = NET_UNKNOWN;
				break;
			}
		} else {
			// These read the system-wide default proxy setting.
			String host = Proxy.getDefaultHost();
			int port = Proxy.getDefaultPort();
			if (!TextUtils.isEmpty(host) && port != 0) {
				type = NET_PROXY;
			} else {
				type = NET_UNKNOWN;
			}
		}
		return type;
	}

	public String getChannel(){
		return this.channel;
	}

	public String getUuid() {
		return uuid;
	}

	/**
	 * Returns the cached array itself, so a caller that changes it changes what later callers see.
	 */
	public String[] getScreenSizes() {
		return screenSizes;
	}

	/**
	 * Unlike the cached getters, this reflects the orientation at call time.
	 */
	public int getOrientationType() {
		return getOrientation(context);
	}

	public String getOsVersion() {
		return osVersion;
	}

	public String getModel() {
		return model;
	}

	public String getManufacturer(){
		return this.manufacturer;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public String getNetworkOperator() {
		return networkOperator;
	}

	public String getCountry() {
		return country;
	}

	public String getLanguage() {
		return language;
	}

	public int getDensityDpi() {
		return densityDpi;
	}

	public boolean isDebuggable() {
		return debuggable;
	}

	public String getAndroidId() {
		return this.androidId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	/**
	 * Returns five strings in CellInfo.toStringArray order. With no coarse location permission, no
	 * telephony service or an unrecognised cell type, the defaults "0","","","0","" come back.
	 */
	public String[] getCellInfo() {

		CellInfo info = new CellInfo(this);
		int LAC = 0;
		int CID = 0;
		String mcc  = "";
		String mnc  = "";

		try {
			if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return info.toStringArray();
			}
		} catch (Exception e) {
			return info.toStringArray();
		}

		TelephonyManager tm = (TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			return info.toStringArray();
		}

		CellLocation cellLocation = tm.getCellLocation();
		if (cellLocation instanceof GsmCellLocation) {
			GsmCellLocation gsmLocation = (GsmCellLocation)cellLocation;                
			String newOperator = tm.getNetworkOperator();				

			// The literal text "null" is treated like a missing operator.
			if (newOperator == null || newOperator.length() == 0 || "null".equals(newOperator)) {
				return info.toStringArray();
			}

			// An operator such as "12345" gives country "123" and network "45". One shorter than
			// five characters leaves both codes empty but still records LAC and CID.
			if (newOperator.length() < 5) {
				mcc = "";
				mnc = "";
			}else{
				mcc = newOperator.substring(0, 3);
				// Only two characters after the country code are taken, so a six-character
				// operator loses its last one.
				mnc = newOperator.substring(3, 5);
			}

			LAC = gsmLocation.getLac();
			CID = gsmLocation.getCid();

			info.cellId =  CID;
			info.mobileCountryCode =  mcc;
			info.mobileNetworkCode =  mnc;
			info.locationAreaCode =  LAC;

			PBLog.i("TAG", "info.cellId : " + info.cellId + ", info.mobileCountryCode : " + info.mobileCountryCode + ", info.mobileNetworkCode : " + mnc + ", info.locationAreaCode : " + info.locationAreaCode);
			info.radioType = "gsm";

		} else if (cellLocation instanceof CdmaCellLocation) {

			// For CDMA the base station, system and network ids fill the cell, network-code and
			// area-code slots.
			CdmaCellLocation cdmaLocation = (CdmaCellLocation)cellLocation;
			if (tm.getNetworkOperator() == null || tm.getNetworkOperator().length() == 0) {
				return info.toStringArray();
			}

			info.cellId = cdmaLocation.getBaseStationId();
			// Needs more than three characters, so an operator of exactly three leaves the country
			// code empty.
			if (tm.getNetworkOperator().length() > 3 ) {
				info.mobileCountryCode = tm.getNetworkOperator().substring(0, 3);
			}else{
				info.mobileCountryCode = "";
			}
			info.mobileNetworkCode = String.valueOf(cdmaLocation.getSystemId());
			info.locationAreaCode = cdmaLocation.getNetworkId();
			info.radioType = "cdma";
		}
		return info.toStringArray();
	}
	
	/**
	 * Returns {BSSID, SSID} of the current connection, or null when the system reports no
	 * connection info.
	 */
	public String[] getWifiInfo() {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		 WifiInfo connectionInfo = wifiManager.getConnectionInfo();
		 String[] wifi_array = null;
		 if(connectionInfo!=null){
			 wifi_array = new String[]{connectionInfo.getBSSID(),connectionInfo.getSSID()};
		 }
		 return wifi_array;
	}

}
