package cn.aldavel.android.bean;

/**
 * 服务端的版本更新信息（xml）
 */
public class UpdateInfo {

	private String version;
	private String description;
	private String url;

	public void setVersion(String version) {
		this.version = version;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String toString() {
		return "UpdateInfo [version=" + version + ", description=" + description + ", url=" + url + "]";
	}
}
