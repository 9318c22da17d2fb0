package com.jalvatia.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 服务下载目录里已下载的安装包
 */
public class DownloadedAppInfo implements Parcelable {
	private String fileName;

	public DownloadedAppInfo(String fileName) {
		this.fileName = fileName;
	}

	/** 下载目录里的文件名 */
	public String getFileName() {
		return fileName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(fileName);
	}

	public static final Parcelable.Creator<DownloadedAppInfo> CREATOR = new Parcelable.Creator<DownloadedAppInfo>() {
		@Override
		public DownloadedAppInfo createFromParcel(Parcel in) {
			return new DownloadedAppInfo(in.readString());
		}

		@Override
		public DownloadedAppInfo[] newArray(int size) {
			return new DownloadedAppInfo[size];
		}
	};
}
