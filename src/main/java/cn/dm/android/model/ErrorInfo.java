package cn.dm.android.model;

/**
 * 错误信息：错误码与说明
 */
public class ErrorInfo {

	public String code;

	public String message;

	public ErrorInfo(String code, String message) {
		this.code = code;
		this.message = message;
	}
}
