/*
 * Runs SQL against one SQLite file whose path is built from the app package name and a fixed file
 * name. The constructor calls setStorage, which must run before any query. Each query method opens
 * the file through the helper, runs one statement and closes it in finally, so no connection
 * outlives a call. Failures are logged and swallowed rather than thrown.
 */
package com.zallario.plugins.update;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.zallario.plugins.db.impl.DbHelperImpl;

/**
 * DataService用于系统的SQLite数据库
 * 
 */
public class DataService {
	private String srcDbPath = null; // 数据库在本机装载的位置
	private String dbName = "xxtebook.db"; // 数据库文件的名称
	private DbHelperImpl dbHelperImpl; // 数据库连接对象

	public DataService(Context context) {
		setStorage(context);
	}

	public void setStorage(Context context) {
		// The directory string ends in a separator, so every open call can append the file name
		// directly.
		srcDbPath = "/data/data/" + context.getPackageName()
				+ "/app_database/file__0/";
		dbHelperImpl = new DbHelperImpl(context);
	}

	/**
	 * 获取系统参数值
	 * 
	 * @param sql
	 *            查询系统参数的SQL语句
	 * @return String 查询结果第一行第一列的值，无结果时返回空串，出错时返回null
	 */
	public String getParamValue(String sql) {
		// Stays null if the open or the query throws, so a caller can tell an error (null) from a
		// query that matched no rows (empty string).
		String value = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			// 通过sqliteopenhelper open对象连接到db数据库
			db = dbHelperImpl.open(srcDbPath + dbName);

			cursor = db.rawQuery(sql, null);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					value = cursor.getString(0);
				} else {
					value = "";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("database error", "getParamValue " + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return value;
	}

	/**
	 * 更换数据
	 * 
	 */
	public void updateValue(String sql) {
		SQLiteDatabase db = null;
		boolean cursor = false;
		try {
			// 通过sqliteopenhelper open对象连接到db数据库
			db = dbHelperImpl.open(srcDbPath + dbName);

			db.execSQL(sql);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("database error", "updateValue " + e);
		} finally {
			if (cursor) {
				cursor = false;
			}
			if (db != null) {
				db.close();
			}
		}
	}

	// 打开数据库
	public SQLiteDatabase openDataBase(String myPath) throws SQLException {
		return SQLiteDatabase.openDatabase(myPath, null,
				SQLiteDatabase.OPEN_READWRITE);
	}

	/**
	 * 检查数据库是否存在,如果存在返回true,否则返回false
	 */

	public boolean checkDataBase() {
		SQLiteDatabase checkDB = null;
		try {
			// A SQLiteException here means the file could not be opened read-only, which leaves
			// checkDB null and makes the method return false.
			checkDB = SQLiteDatabase.openDatabase(srcDbPath + dbName, null,
					SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {
		}
		if (checkDB != null)
			checkDB.close();
		return checkDB != null ? true : false;
	}
}
