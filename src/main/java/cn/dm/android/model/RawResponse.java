package cn.dm.android.model;

/**
 * 接口返回的原始内容
 */
public class RawResponse {

	public String body;

	public RawResponse(String body) {
		this.body = body;
	}
}
