/*
 * Writes and reads ReportData rows in report_t, each with a numeric id and a status column. Reads
 * filter by status. Batch status changes and deletes target lists of ids through an OR-joined,
 * placeholder-based where clause.
 */
package com.jalvatia.v4.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.jalvatia.report.ReportData;

import java.util.ArrayList;
import java.util.List;

public class ReportDao extends BaseDao {

	/**
	 * build such a expression : field = value1 insertSeperator field = value2
	 * ... field = valueObjs.length
	 * 
	 * @param field
	 * @param sel
	 * @param valueObjs
	 * @param insertSeperator
	 *            can be "and", "or"
	 */
	private void buildWhereClause(Object field, Selection sel, Object valueObjs, String insertSeperator) {
		StringBuilder sb = new StringBuilder();
		// valueObjs must be an object array, such as the Long[] passed by the varargs callers, or
		// this cast fails.
		Object[] objlst = (Object[]) valueObjs;
		String arg[] = new String[objlst.length];

		for (int i = 0; i < objlst.length; i++) {
			sb.append(String.format(" %s = ?", field));
			sb.append(insertSeperator);
			arg[i] = String.valueOf(objlst[i]);
		}

		// For ids 3 and 5 with " or ", the builder holds " id = ? or  id = ? or ". Deleting from
		// the last separator up to the final character leaves " id = ? or  id = ? " with a
		// harmless trailing space, and whereArgs becomes ["3","5"].
		int begin = sb.lastIndexOf(insertSeperator);
		int end = sb.length() - 1;

		sel.whereClause = sb.delete(begin, end).toString();
		sel.whereArgs = arg;
	}

	public long insert(ReportData data) {
		Selection sel = select("report_t");
		ContentValues values = toValues(data);

		return insert(sel, values);
	}

	/**
	 * Returns an empty list, never null, when the cursor is null or no row has the status.
	 */
	public List<ReportData> queryByStatus(int status) {
		List<ReportData> li = new ArrayList<ReportData>();
		Selection sel = select("report_t");
		sel.whereClause = String.format("%s = ? ", "status");
		sel.whereArgs = new String[] { status + "" };

		Cursor cursor = query(sel);
		if (cursor != null) {
			try {
				cursor.moveToFirst();

				while (!cursor.isAfterLast()) {
					ReportData data = new ReportData();
					fillFromCursor(cursor, data);
					li.add(data);
					cursor.moveToNext();
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

		}

		return li;
	}

	public void updateStatusByIds(int status, Long... ids) {

		if (ids == null || ids.length == 0) {
			return;
		}

		Selection sel = select("report_t");
		buildWhereClause("id", sel, ids, " or ");
		ContentValues value = new ContentValues();
		value.put("status", status);
		update(sel, value);
	}

	public void deleteByIds(Long... ids) {

		if (ids == null || ids.length == 0) {
			return;
		}

		Selection sel = select("report_t");
		buildWhereClause("id", sel, ids, " or ");
		delete(sel);
	}

	/**
	 * No where clause is set, so the update reaches every row the Selection covers.
	 */
	public void updateAllStatus(int status) {
		Selection sel = select("report_t");

		ContentValues value = new ContentValues();
		value.put("status", status);
		update(sel, value);
	}

	public void clearAll() {
		deleteAll("report_t");
	}
}
