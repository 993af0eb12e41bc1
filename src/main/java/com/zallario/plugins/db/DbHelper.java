package com.zallario.plugins.db;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * Opens a database by path and returns the handle. DbHelperImpl treats a null path as its default
 * bookcase database.
 */
public interface DbHelper {
	/**
	 * Open db and return  the object of root for us to use
	 * 
	 * @return the opened database
	 * @throws SQLException
	 *             if the database could not be opened
	 */
	public SQLiteDatabase open(String database_path) throws SQLException;
	
	/**
	 * Open db under a READ-ONLY and return  the object of root for us to use
	 * 
	 * @return the opened database
	 * @throws SQLException
	 *             if the database could not be opened
	 */
	public SQLiteDatabase openOnlyRead(String database_path) throws SQLException;

}
