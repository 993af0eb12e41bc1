/*
 * Stores and reads download progress in the downloadlog table, where each row holds the URL,
 * spbookid, total size, bytes done and file path. Every method opens the database through
 * DbHelperImpl and waits in isSQLiteDatabaseLocked until neither lock check is true. It then runs
 * one statement and closes the cursor and database in finally, so no handle outlives a call. All
 * public methods are synchronized on the Dao instance, so callers sharing one instance are
 * serialized. Failures are printed and rethrown unchanged.
 */
package com.zallario.plugins.shudian.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zallario.plugins.db.impl.DbHelperImpl;
import com.zallario.plugins.shudian.utils.DownloadTask;

import java.util.ArrayList;
import java.util.List;

public class Dao {

	/**
	 * Hands out a database handle on each open(null); every method here closes what it opened
	 * before returning.
	 */
	private DbHelperImpl dbHelper;

	public Dao(Context context) {
		this.dbHelper = new DbHelperImpl(context);
	}

	public synchronized boolean isHasInfors(int spbookId) throws Exception {
		SQLiteDatabase db = null;
		Cursor cursor = null;

		try {
			db = dbHelper.open(null);
			isSQLiteDatabaseLocked(db);
			// count(1) always yields exactly one row, holding 0 when no record exists, so
			// moveToFirst and getInt(0) always have a row to read.
			String sql = "select count(1) from downloadlog where spbookid=?";
			cursor = db.rawQuery(sql, new String[] { String.valueOf(spbookId) });

			cursor.moveToFirst();
			return (cursor.getInt(0)) > 0;

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}

		}
	}

	public synchronized void saveInfo(DownloadTask downloadTask)
			throws Exception {
		SQLiteDatabase db = null;
		
		try {
			db = dbHelper.open(null);
			isSQLiteDatabaseLocked(db);
			// Inserts unconditionally; nothing here rejects a second row with the same spbookid,
			// and isHasInfors lets a caller check first.
			String sql = "insert into downloadlog(httpurl,spbookid, filesize, currsize,filepath) values (?,?,?,?,?)";
			Object[] bindArgs = { downloadTask.getHttpUrl(),
					downloadTask.getSpBookId(), downloadTask.getFileSize(),
					downloadTask.getCurrSize(), downloadTask.getFilePath() };
			db.execSQL(sql, bindArgs);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (db != null) {
				db.close();
			}

		}
	}

	public synchronized DownloadTask getInfo(int spbookId) throws Exception {
		SQLiteDatabase db = null;
		Cursor cursor = null;

		try {
			DownloadTask downloadTask = null;
			db = dbHelper.open(null);
			isSQLiteDatabaseLocked(db);
			String sql = "select httpurl,spbookid,filesize,currsize,filepath from downloadlog where spbookid=?";
			cursor = db.rawQuery(sql, new String[] { String.valueOf(spbookId)
					});

			// Only the first matching row is read, and null is returned when none matches; the
			// getters follow the select list order, so changing one means changing the other.
			if (cursor.moveToNext()) {
				downloadTask = new DownloadTask(cursor.getString(0),
						cursor.getInt(1), cursor.getInt(2), cursor.getInt(3),
						cursor.getString(4));

			}
			return downloadTask;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}

		}

	}
     
	
	public synchronized List< DownloadTask> getInfos(int spbookId) throws Exception {
		SQLiteDatabase db = null;
		Cursor cursor = null;

		try {
			List <DownloadTask> lists=new ArrayList<DownloadTask>();
			DownloadTask downloadTask = null;
			db = dbHelper.open(null);
			isSQLiteDatabaseLocked(db);
			String sql = "select httpurl,spbookid,filesize,currsize,filepath from downloadlog where spbookid=?";
			cursor = db.rawQuery(sql, new String[] { String.valueOf(spbookId)
					});

			// Collects every matching row; an id with no rows gives an empty list, never null.
			while (cursor.moveToNext()) {
				 downloadTask = new DownloadTask(cursor.getString(0),
						cursor.getInt(1), cursor.getInt(2), cursor.getInt(3),
						cursor.getString(4));
				 lists.add(downloadTask);
				 
			}
			
			return lists;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}

		}

	}
	
	public synchronized void updataInfos(long currsize , int spbookId) throws Exception {
		SQLiteDatabase db = null;
		try {
			db = dbHelper.open(null);
			isSQLiteDatabaseLocked(db);
			// Updates currsize on every row with this spbookid, not just one.
			String sql = "update downloadlog set currsize=? where spbookid=?";
			Object[] bindArgs = { currsize, spbookId };
			db.execSQL(sql, bindArgs);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (db != null) {
				db.close();
			}

		}
	}

	public synchronized void delete(int spbookId) throws Exception {
		SQLiteDatabase db = null;
		try {
			db = dbHelper.open(null);
			isSQLiteDatabaseLocked(db);
			// SQLite matches column names case-insensitively, so spBookId here is the same
			// spbookid column the other queries use.
			db.delete("downloadlog", "spBookId=?",
					new String[] { String.valueOf(spbookId) });

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (db != null) {
				db.close();
			}

		}
	}

	// Waits, polling once a second, while the database is locked
	private void isSQLiteDatabaseLocked(SQLiteDatabase db)
			throws InterruptedException {
		// An interrupt is swallowed and polling resumes, so this returns only once both lock
		// checks are false.
		while (db.isDbLockedByOtherThreads() || db.isDbLockedByCurrentThread()) {
			System.out.println("db is locked by other or current threads!");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

}
