/*
 * Stores section, key and value settings as rows of an SQLite table, passing every section, key
 * and value through CODEC.Code before it is written or compared, and through CODEC.Decode when it
 * is read back. The constructor opens or creates the database file and creates the table when a
 * probe query fails. The setters update or insert one row per section and key, and the getters and
 * removers find rows by the coded section and key. The listing methods decode every row they
 * return. Because rows are matched on coded text, a name must code to the same string each time
 * under the constructor's uKey. Call close once the object is done with.
 */
package cn.aldavel.android.encrypt;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.util.EncodingUtils;

/**
 * 配置文件操作类(定制)
 */
public class Decode {

	private SQLiteDatabase db;
	/**
	 * Table used by every query here and by the create statement in openDatabase.
	 */
	private String tableName = "mo8_config";
	/**
	 * Key used by encrypt for everything written or matched; the getters and listers decode with
	 * the uKey passed to them instead.
	 */
	private int uKey;

	/**
	 * With a null path no database is opened, so db stays null and only close, encrypt and the
	 * static decrypt methods can be used.
	 */
	public Decode(String path, int uKey) {
		this.uKey = uKey;
		if (path != null) {
			openDatabase(path);
		}
	}

	public void setStringValue(String section, String key, String value)
			throws UnsupportedEncodingException {
		section = encrypt(section);
		key = encrypt(key);
		value = encrypt(value);
		String sql = "select * from " + tableName
				+ " where section=? and key=?";
		// The primary key on (section, key) allows at most one matching row: a count of 1 means
		// update in place, and anything else inserts. Setting ("ui", "font", "12") and then ("ui",
		// "font", "14") leaves a single row holding the coded "14".
		Cursor cu = db.rawQuery(sql, new String[] { section, key });
		if (1 == cu.getCount()) {
			sql = "update " + tableName + " set value=?  where section=? and key=?";
			db.execSQL(sql, new String[] { value, section, key });
		} else {
			sql = "insert into " + tableName
					+ "(section,key,value)  values(?,?,?)";
			db.execSQL(sql, new String[] { section, key, value });
		}
	}

	public void setIntValue(String section, String key, int value)
			throws UnsupportedEncodingException {
		section = encrypt(section);
		key = encrypt(key);
		// The int is stored as its decimal text, e.g. 42 becomes the coded string "42", which
		// getIntValue parses back.
		String encryptedValue = encrypt(String.valueOf(value));
		String sql = "select * from " + tableName
				+ " where section=? and key=?";
		Cursor cu = db.rawQuery(sql, new String[] { section, key });
		if (1 == cu.getCount()) {
			sql = "update " + tableName + " set value=?  where section=? and key=?";
			db.execSQL(sql, new String[] { encryptedValue, section, key });
		} else {
			sql = "insert into " + tableName
					+ "(section,key,value)  values(?,?,?)";
			db.execSQL(sql, new String[] { section, key, encryptedValue });
		}
	}

	/**
	 * Section and key are coded with the field uKey, but the stored value is decoded with the uKey
	 * argument. With no match, defValue is returned unchanged; a stored value that is not decimal
	 * text makes Integer.valueOf throw NumberFormatException.
	 */
	public int getIntValue(String section, String key, int defValue, int uKey) throws UnsupportedEncodingException {
		section = encrypt(section);
		key = encrypt(key);
		String sql = "select * from " + tableName + " where section=? and key=?";
		Cursor cu = db.rawQuery(sql, new String[] { section, key });
		if (0 != cu.getCount()) {
			cu.moveToFirst();
			String value = cu.getString(cu.getColumnIndex("value"));
			cu.close();
			defValue = Integer.valueOf(decrypt(value, uKey));
		}
		return defValue;
	}

	/**
	 * Same lookup as getIntValue without parsing; with no matching row the given defValue is
	 * returned as is, null included.
	 */
	public String getStringValue(String section, String key, String defValue, int uKey)
			throws UnsupportedEncodingException {
		section = encrypt(section);
		key = encrypt(key);
		String sql = "select * from " + tableName + " where section=? and key=?";
		Cursor cu = db.rawQuery(sql, new String[] { section, key });
		if (0 != cu.getCount()) {
			cu.moveToFirst();
			String value = cu.getString(cu.getColumnIndex("value"));
			cu.close();
			defValue = decrypt(value, uKey);
		}
		return defValue;
	}

	/**
	 * 获取节里面的所有key值
	 * @param section
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public List<String> getSectionKeyNames(String section, int uKey) throws UnsupportedEncodingException {
		section = encrypt(section);
		List<String> keyNames = new ArrayList<String>();
		String sql = "select * from " + tableName + " where section=?";
		Cursor cursor = db.rawQuery(sql, new String[] { section });
		String key = null;

		// Keys are decoded in cursor order; a section with no rows yields an empty list.
		while (cursor.moveToNext()) {
			key = decrypt(cursor.getString(cursor.getColumnIndex("key")), uKey);
			keyNames.add(key);
		}
		cursor.close();
		return keyNames;
	}

	/**
	 * 获取某个section有多少个key
	 * @param section
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public int getSectionKeyCount(String section) throws UnsupportedEncodingException {
		section = encrypt(section);
		String sql = "select * from " + tableName + " where section=?";
		Cursor cu = db.rawQuery(sql, new String[] { section });
		int count = cu.getCount();
		cu.close();
		return count;
	}

	public List<String> getSectionNames(int uKey) throws UnsupportedEncodingException {
		List<String> sectionNames = new ArrayList<String>();
		// Grouping by section gives one row per distinct coded section, so each name appears once
		// in the list.
		String sql = "select * from " + tableName + " group by section";
		Cursor cursor = db.rawQuery(sql, null);
		String section = null;
		while (cursor.moveToNext()) {
			section = decrypt(cursor.getString(cursor.getColumnIndex("section")), uKey);
			sectionNames.add(section);
		}
		cursor.close();
		return sectionNames;
	}
	
	public LinkedList<byte[]> getAllInfo(int uKey) throws UnsupportedEncodingException {
		LinkedList<byte[]> list = new LinkedList<byte[]>();
		String sql = "select * from " + tableName;
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			// section at offset 0, key at offset 100, value at offset 200
			byte[] record = new byte[1024];
			byte[] btSection = decrypt(
					cursor.getString(cursor.getColumnIndex("section")), uKey).getBytes("utf-8");
			for(int i = 0; i < btSection.length; i++){
				record[i] = btSection[i];
			}
			byte[] btKey = decrypt(
					cursor.getString(cursor.getColumnIndex("key")), uKey).getBytes("utf-8");
			for(int i = 0, j = 100; i < btKey.length; i++, j++){
				record[j] = btKey[i];
			}
			byte[] btValue = decrypt(
					cursor.getString(cursor.getColumnIndex("value")), uKey).getBytes("utf-8");
			for(int i = 0, k = 200; i < btValue.length; i++, k++){
				record[k] = btValue[i];
			}
			list.add(record);
		}
		return list;
	}

	/**
	 * 获取所有section数量
	 * @return
	 */
	public int getSectionCount() {
		// Counts distinct coded sections; an empty table gives 0.
		String sql = "select * from " + tableName + " group by section";
		Cursor cu = db.rawQuery(sql, null);
		int count = cu.getCount();
		cu.close();
		return count;
	}

	public void close() {
		if (db != null && db.isOpen()) {
			db.close();
		}
	}

	/**
	 * 删除某个节
	 * @param section
	 * @throws UnsupportedEncodingException
	 */
	public void removeSection(String section) throws UnsupportedEncodingException{
		section = encrypt(section);
		// Deletes every key of the section; a section that matches nothing is not an error.
		String sql = "delete from " + tableName + " where section =?";
		db.execSQL(sql, new String[]{section});
	}
	
	/**
	 * 删除节中的项
	 * @param section
	 * @param key
	 * @throws UnsupportedEncodingException
	 */
	public void removeSectionKey(String section, String key) throws UnsupportedEncodingException{
		section = encrypt(section);
		key = encrypt(key);
		String sql = "delete from " + tableName + " where section =? and key=?";
		db.execSQL(sql, new String[]{section, key});
	}

	private void openDatabase(String path) {
		// openOrCreateDatabase creates the file when it is absent; the probe select throws
		// SQLiteException when the table is missing, and that triggers the create statement below.
		db = SQLiteDatabase.openOrCreateDatabase(path, null);
		try {
			db.rawQuery("select * from " + tableName, null);
		} catch (SQLiteException ex) {
			String sql = "create table "
					+ tableName
					+ "(section varchar(255),  key varchar(255),value varchar(255), primary key(section, key))";
			db.execSQL(sql);
		}
	}

	public String encrypt(String s) throws UnsupportedEncodingException {
		// The coded bytes are read as ISO-8859-1, which maps each byte to exactly one char, so
		// decrypt(String) gets identical bytes back by encoding with ISO-8859-1 again. For example
		// "é" is two UTF-8 bytes and becomes a two-char string.
		byte[] cmd = EncodingUtils.getBytes(s, "UTF-8");
		int len = cmd.length;
		byte[] dest = new byte[len];
		CODEC.Code(cmd, dest, len, uKey);
		return EncodingUtils.getString(dest, "ISO-8859-1");
	}
	
	public void print(byte[] src){
		String text = "";
		for(int i = 0; i < src.length; i++){
			text += " " +src[i];
		}
	}

	public static String decrypt(String s, int uKey) throws UnsupportedEncodingException {
		byte[] src = EncodingUtils.getBytes(s, "ISO-8859-1");
		return decrypt(src, uKey);
	}
	
	/**
	 * Static and given its key explicitly, so it can decode without an instance; the CODEC.Decode
	 * output is read as UTF-8, matching the UTF-8 bytes encrypt starts from.
	 */
	public static String decrypt(byte[] src, int uKey) throws UnsupportedEncodingException {
		int len = src.length;
		byte[] dest = new byte[len];
		CODEC.Decode(src, dest, len, uKey);
		return EncodingUtils.getString(dest, "UTF-8");
	}
}
