/*
 * Opens a SQLite database file kept in the app's private data directory, runs one query or one
 * update against it, and closes it again at the end of each call. The constructor fills srcDbPath
 * from the context's package name, and every other method joins that path with dbName. Each method
 * opens its own connection through openDataBase or SQLiteDatabase.openDatabase and closes it in a
 * finally block, so no connection is held between calls. Errors are caught and logged, and callers
 * learn of a failure only through the return value.
 */
package com.zallario.plugins.ad.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DataService {
	
	/**
	 * Directory of the database file, ending in a slash so dbName can be appended directly; it is
	 * null until setStorage runs.
	 */
	private String srcDbPath = null;
	private String dbName = "xxtebook.db";
	
	public DataService(Context context) {
		
		setStorage(context);
	}
	
	//根据应用包名设置数据库所在目录
    public void setStorage(Context context) {
    	// Example: package name a.b gives /data/data/a.b/app_database/file__0/, which is joined
    	// with dbName to form the full file path.
    	srcDbPath = "/data/data/"+context.getPackageName()+"/app_database/file__0/";
    }
    
    /**
	 * 外部通过sql语句获取参数值
	 * @param sql 查询语句
	 * @param selectionArgs 语句中?处的参数值
	 * @return 第一行第一列的值，没有数据时为空串，出错时为null
	 */
	public String getParamValue(String sql, String... selectionArgs){
		
		SQLiteDatabase database = null;
		Cursor cursor = null;
		String str = null;
		
		try{
			database = openDataBase(srcDbPath+dbName);
			
			cursor = database.rawQuery(sql, selectionArgs);
			
			if(cursor != null){
				// Only the first column of the first row is read and any further rows are ignored.
				// A query with no rows yields "", while any exception, including a failure to open
				// the file, leaves str null, so callers can tell "no data" apart from "error".
				if(cursor.moveToNext()){
					str = cursor.getString(0);
				}else{
					str = "";
				}
				
			}
		}catch(Exception e){
			e.printStackTrace();
			Log.e("database error", "getParamValue "+e);
		}finally{
			if(cursor != null){
				cursor.close();
			}
			
			if(database != null){
				database.close();
			}
		}
		
		return str;
	}
	
	public void updateAdInfo(String adPetServer){
		
		SQLiteDatabase db = null;
		
		// The timestamp uses the device's default time zone and has second precision.
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String adUpdateTime = sdf.format(new Date());
		
		String sql1 = "update setting set value = ? where name='adPetServer'";
		String sql2 = "update setting set value = '"+adUpdateTime+"' where name='adUpdateTime'";
		
		try{
			
			db = openDataBase(srcDbPath+dbName);
			
			// Both updates run in one transaction, so the new adPetServer value and its update
			// time are committed together once setTransactionSuccessful has been reached.
			db.beginTransaction();
			db.execSQL(sql1, new Object[]{adPetServer});
			db.execSQL(sql2);
			db.setTransactionSuccessful();
			db.endTransaction();
			
			
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(db != null){
				db.close();
			}
			
		}
		
	}

	/**
     * 以读写方式打开数据库
     * @param myPath 数据库文件路径
     * @return 打开的数据库
     * @throws SQLException
     */
    public SQLiteDatabase openDataBase(String myPath) throws SQLException {

        // SQLiteDatabase.openDatabase throws an unchecked SQLiteException, a subclass of
        // SQLException, when the file is missing or cannot be opened; the callers in this class
        // catch it.
        SQLiteDatabase db_Desk = null;

        // Open the database

        db_Desk = SQLiteDatabase.openDatabase(myPath, null,
                SQLiteDatabase.OPEN_READWRITE);

        return db_Desk;
    }
    
    /**
     * Check if the database already exists.
     * 
     * @return true if it exists, false if it doesn't
     */
    public boolean checkDataBase() {
        SQLiteDatabase checkDB = null;
        try {
            // The file is opened read-only, so this probe needs no write access, and a missing
            // file surfaces as SQLiteException, which leaves checkDB null.
            checkDB = SQLiteDatabase.openDatabase(srcDbPath+dbName, null,
                    SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            // database does't exist yet.
        }
        if (checkDB != null) {
            checkDB.close();
        }
        // The handle is closed before returning, so the result only reports whether opening
        // succeeded.
        return checkDB != null ? true : false;
    }
    
    /**
	 * 外部通过sql语句跟新表中数据
	 * @param sql 更新语句
	 */
	public void updateValue(String sql){
		
		SQLiteDatabase database = null;
		Cursor cursor = null;
		
		try{
			database = openDataBase(srcDbPath+dbName);
			
			// execSQL runs a single statement that returns no rows, and the string is executed
			// without any bound arguments.
			database.execSQL(sql);
			
		}catch(Exception e){
			e.printStackTrace();
			Log.e("database error", "updateValue "+e);
		}finally{
			if(cursor != null){
				cursor.close();
			}
			
			if(database != null){
				database.close();
			}
		}
	}
}
