package com.jalvatia.exception;

/**
 * SDK 的错误：错误码与错误信息
 *
 */
public class PBException extends Exception {

	private static final long serialVersionUID = 1L;

	private int errorCode;

	public PBException(int errorCode, String errorMsg) {
		super(errorMsg);
		this.errorCode = errorCode;
	}

	/**
	 * @return 错误码
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * @return 错误信息
	 */
	public String getErrorMsg() {
		return getMessage();
	}
}
