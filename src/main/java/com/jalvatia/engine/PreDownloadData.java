package com.jalvatia.engine;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * 预下载广告：服务端 adlist 的一项，存于 pre_download_t
 */
public class PreDownloadData implements Parcelable {
	private int id;
	public int adType;
	/** 广告跟踪参数（adinfo） */
	public String trackParams;
	/** 应用参数 pid、appv（appinfo） */
	public String appParams;
	private String apkUrl;
	private String remoteImage;
	/** 过期时间（秒） */
	private long adExpire;
	private boolean apkDownloadStatus;
	private boolean resDownloadStatus;
	private boolean apkInstalledStatus;
	private boolean progressDownStatus;
	private int installAdType;

	public PreDownloadData() {
	}

	public PreDownloadData(JSONObject json) {
		trackParams = json.optString("adinfo");
		adType = json.optInt("adtype");
		apkUrl = json.optString("apkurl");
		remoteImage = json.optString("image");
		adExpire = json.optLong("expire");
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getAdInfo() {
		return trackParams;
	}

	public void setAdInfo(String adInfo) {
		this.trackParams = adInfo;
	}

	public String getAppInfo() {
		return appParams;
	}

	public void setAppInfo(String appInfo) {
		this.appParams = appInfo;
	}

	public int getAdType() {
		return adType;
	}

	public void setAdType(int adType) {
		this.adType = adType;
	}

	public String getApkUrl() {
		return apkUrl;
	}

	public void setApkUrl(String apkUrl) {
		this.apkUrl = apkUrl;
	}

	public String getRemoteImage() {
		return remoteImage;
	}

	public void setRemoteImage(String remoteImage) {
		this.remoteImage = remoteImage;
	}

	public long getAdExpire() {
		return adExpire;
	}

	public void setAdExpire(long adExpire) {
		this.adExpire = adExpire;
	}

	public boolean isApkDownloaded() {
		return apkDownloadStatus;
	}

	public void setApkDownloadStatus(boolean status) {
		this.apkDownloadStatus = status;
	}

	public boolean isResDownloaded() {
		return resDownloadStatus;
	}

	public void setResDownloadStatus(boolean status) {
		this.resDownloadStatus = status;
	}

	public void setApkInstalledStatus(boolean status) {
		this.apkInstalledStatus = status;
	}

	public void setProgressDownStatus(boolean status) {
		this.progressDownStatus = status;
	}

	public void setInstallAdType(int installAdType) {
		this.installAdType = installAdType;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeInt(adType);
		out.writeString(trackParams);
		out.writeString(appParams);
		out.writeString(apkUrl);
		out.writeString(remoteImage);
		out.writeLong(adExpire);
		out.writeBooleanArray(new boolean[] { apkDownloadStatus, resDownloadStatus, apkInstalledStatus, progressDownStatus });
		out.writeInt(installAdType);
	}

	public static final Parcelable.Creator<PreDownloadData> CREATOR = new Parcelable.Creator<PreDownloadData>() {
		@Override
		public PreDownloadData createFromParcel(Parcel in) {
			PreDownloadData data = new PreDownloadData();
			data.id = in.readInt();
			data.adType = in.readInt();
			data.trackParams = in.readString();
			data.appParams = in.readString();
			data.apkUrl = in.readString();
			data.remoteImage = in.readString();
			data.adExpire = in.readLong();
			boolean[] status = new boolean[4];
			in.readBooleanArray(status);
			data.apkDownloadStatus = status[0];
			data.resDownloadStatus = status[1];
			data.apkInstalledStatus = status[2];
			data.progressDownStatus = status[3];
			data.installAdType = in.readInt();
			return data;
		}

		@Override
		public PreDownloadData[] newArray(int size) {
			return new PreDownloadData[size];
		}
	};
}
