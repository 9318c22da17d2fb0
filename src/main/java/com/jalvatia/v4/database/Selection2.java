package com.jalvatia.v4.database;

/**
 * 一张表上的查询、更新、删除条件
 */
public class Selection2 {
	public String table;
	public String whereClause;
	public String[] whereArgs;

	Selection2(String table) {
		this.table = table;
	}
}
