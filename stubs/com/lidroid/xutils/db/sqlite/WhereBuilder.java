/*
 * 代替 xUtils 2.x 的 WhereBuilder（本项目的 xUtils 替代实现，见 com.lidroid.xutils.DbUtils）：
 * 拼出 WHERE 条件，值以参数绑定。
 */
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

public class WhereBuilder {

	private final StringBuilder sql = new StringBuilder();
	private final List<String> args = new ArrayList<String>();

	public static WhereBuilder b(String columnName, String op, Object value) {
		return new WhereBuilder().append(null, columnName, op, value);
	}

	public WhereBuilder and(String columnName, String op, Object value) {
		return append("AND", columnName, op, value);
	}

	private WhereBuilder append(String join, String columnName, String op, Object value) {
		if (join != null && sql.length() > 0) {
			sql.append(' ').append(join).append(' ');
		}
		sql.append('"').append(columnName).append("\" ").append(op).append(" ?");
		if (value instanceof Boolean) {
			value = (Boolean) value ? 1 : 0;
		}
		// A null value is bound here as the text "null", while xUtils writes IS NULL for it.
		args.add(String.valueOf(value));
		return this;
	}

	public String toSql() {
		return sql.toString();
	}

	public String[] getArgs() {
		return args.toArray(new String[args.size()]);
	}
}
