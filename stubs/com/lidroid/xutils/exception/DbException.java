/*
 * 代替 xUtils 2.x 的 DbException（本项目的 xUtils 替代实现，见 com.lidroid.xutils.DbUtils）。
 */
package com.lidroid.xutils.exception;

public class DbException extends Exception {

	public DbException(Throwable cause) {
		super(cause);
	}
}
