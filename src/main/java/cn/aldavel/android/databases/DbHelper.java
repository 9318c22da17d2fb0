/*
 * Creates a single DbUtils for the readbook.db database on the first call and returns that same
 * instance to every DAO afterwards.
 */
package cn.aldavel.android.databases;

import android.content.Context;

import com.lidroid.xutils.DbUtils;

public class DbHelper {

	private static final int VERSION = 1;
	public static String DB_NAME = "readbook.db";

	private static DbUtils instance;

	/**
	 * synchronized stops concurrent first calls from building two instances.
	 */
	public static synchronized DbUtils getDbUtils(Context context) {
		if (instance != null) {
			return instance;
		} else {
			instance = DbUtils.create(context, DB_NAME, VERSION,
					new DbUtils.DbUpgradeListener() {
						@Override
						public void onUpgrade(DbUtils db, int oldVersion,
								int newVersion) {
						}
					});
			
			instance.configAllowTransaction(true);
			
			return instance;
		}

	}

}
