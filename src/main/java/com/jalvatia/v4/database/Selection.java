package com.jalvatia.v4.database;

/**
 * 一张表上的查询、更新、删除条件
 */
public class Selection {
	public String table;
	public String whereClause;
	public String[] whereArgs;

	/**
	 * Only DAOs in this package create one, through select().
	 */
	Selection(String table) {
		this.table = table;
	}
}
