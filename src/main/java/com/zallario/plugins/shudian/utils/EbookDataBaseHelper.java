/*
 * Installs a SQLite file bundled in the app's assets into the app's web-database folder and
 * registers it there. createDataBase first copies the asset to the cache directory. If a database
 * already exists under file__0, it compares the version rows of the two copies and overwrites only
 * when the asset's version is higher; otherwise it copies the file and upserts a row in
 * Databases.db. The SQLiteOpenHelper callbacks do nothing: files are opened directly, and
 * myDataBase holds the one opened last.
 */
package com.zallario.plugins.shudian.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EbookDataBaseHelper extends SQLiteOpenHelper {

  private static String DB_NAME = "ebook";
 
  private SQLiteDatabase myDataBase; 
 
  private final Context myContext;
  
  private Cursor cursor;
  
  String db_path = null;
  
  String db_name = "ebook.db";
  
  String db_temp_path = null;
  
  String db_localpath = "www/content/";

  public EbookDataBaseHelper(Context context) {   	
  	super(context, DB_NAME, null, 1);
  	this.myContext = context;
  	// db_path has no initializer, so it is null here, and the paths are always derived: a context
  	// class in package x.y gives "/data/data/x.y/app_database/".
  	if(this.db_path == null){
  		Package pack = context.getClass().getPackage();
  		String appPackage = pack.getName();
  		this.setStorage(appPackage);
  		this.setTempPath(context);
  	}
  }
  /**
  * set temp storage path
  */
  private void setTempPath(Context context){
  	 
  	File cacheDir = context.getCacheDir();
  	
    db_temp_path = cacheDir.getPath()+"/";
	
  }
  /**
   * setStorage
   * @Param appPackage
   */
  public void setStorage(String appPackage){
  	db_path = "/data/data/"+appPackage+"/app_database/";
  }
  /**
   * setDatabaseName
   * @Param theName
   */
  public void setDatabaseName(String theName){
  	db_name = theName;
  }
  
  public void setLocalPath(String thePath){
  	 db_localpath = thePath;
  }
  
  public void createDataBase() throws IOException {

    try {
      boolean dbExist = checkDataBase();
      
      // The cache copy exists only so that compareVersion can read the bundled version.
      copyDataBase(db_localpath + db_name, db_temp_path + db_name);
      
      if (dbExist) {
        boolean versionCompare = compareVersion();
        if(versionCompare){
        	copyDataBase(db_localpath + db_name, db_path + "file__0/" + db_name);
        }
      } else {
        copyDataBase(db_localpath + db_name, db_path + "file__0/" + db_name);
        activateDataBase();
      }
    } catch (IOException e) {
      // Any copy failure is rethrown as an IOException with a fixed message.
      throw new IOException("database copy error");
    }
  }
  
 
  private boolean checkDataBase() {
    SQLiteDatabase checkDB = null;
    
    try {
      // Opening read-only only probes for the file; a SQLiteException means it is missing or
      // unreadable.
      checkDB = SQLiteDatabase.openDatabase(db_path + "file__0/" + db_name, null, SQLiteDatabase.OPEN_READONLY);
    } catch (SQLiteException e) {
      //database doesn't exist yet.
    }
    boolean result;
    result = checkDB != null ? true : false;
    if (checkDB != null) {
      checkDB.close();
    }
    return result;
  }
 
 
  private void copyDataBase(String inFileName, String outFileName) throws IOException {
    // inFileName is an asset path; the target file is overwritten.
    InputStream myInput = myContext.getAssets().open(inFileName);
    OutputStream myOutput = new FileOutputStream(outFileName);
    byte[] buffer = new byte[1024];
    int length;
    
    while ((length = myInput.read(buffer)) > 0) {
      myOutput.write(buffer, 0, length);
    }
   
    myOutput.flush();
    myOutput.close();
    myInput.close();
  }
  
  
  public void activateDataBase() throws SQLException {
 
    SQLiteDatabase db = null;
 
    try {
      // Databases.db is the registry table; if it cannot be opened, nothing is registered.
      db = SQLiteDatabase.openDatabase(db_path + "Databases.db", null, SQLiteDatabase.OPEN_READWRITE);
    } catch (SQLiteException e) {
      //database doesn't exist yet.
    }
 
    if (db != null) {
      // Updates the 'magazine' row to point at magazine.db if it exists, otherwise inserts it with
      // an estimated size of 1,048,576 bytes.
      cursor = db.rawQuery("SELECT guid FROM Databases WHERE name = 'magazine'", null);
      if (cursor.getCount() > 0) {
        db.execSQL("UPDATE Databases SET path = 'magazine.db' WHERE name = 'magazine'");
      } else {
        db.execSQL("INSERT INTO Databases (origin, name, displayName, estimatedSize, path) VALUES ('file__0', 'magazine', 'Magazine', 1048576, 'magazine.db' )");
      }
      if (cursor != null) {
        cursor.close();
      }
      db.close(); 
    }
  }
  
  public void updateAdsPath() throws SQLException {
 
  }
 
  /**
   * Only one database is held at a time; opening another closes the previous one.
   */
  public SQLiteDatabase openDataBase(String myPath) throws SQLException {
    //Open the database
    if (myDataBase != null) {
      myDataBase.close();
    }
    myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
    return myDataBase;
  }
  
  /**
   * Returns 0 when the setting table or version row is missing. The finally block always closes
   * myDataBase, so callers must reopen it.
   */
  private Long getVersion() {
      //Read the version from the setting table,
      //if it has no version field the version defaults to 0 
  	  String sql = "select value from setting where name ='version'";
      Cursor cursor = null;
      try {
    	  cursor = myDataBase.rawQuery(sql, null);
    	  cursor.moveToFirst();
          return cursor.getLong(0);
        } catch (Exception e) {
          return 0L;
        } finally {
          if (cursor != null) {
            cursor.close();
          }
          if (myDataBase != null) {
        	myDataBase.close();
          }
        }
  }
  /**
   * With a bundled version of 3 and an installed version of 2, compareTo gives 1 and the copy
   * happens; equal versions give false. A SQLiteException leaves the default true, so the copy
   * still happens.
   */
  private boolean compareVersion(){   
      //打开tempDB数据库
	    boolean versionNewer = true;
    	try{
    		this.openDataBase(db_temp_path + db_name);
    		Long newVersion = getVersion();
    		if(myDataBase != null){
          	myDataBase.close();
          }
          
	        // 打开localDB数据库
	        this.openDataBase(db_path + "file__0/" + db_name);
	        Long oldVersion = getVersion();       
	      		  
		    if (myDataBase != null) {
		      myDataBase.close();
		    }	
		    
		    int compareResult = newVersion.compareTo(oldVersion);
		    versionNewer = compareResult > 0 ? true : false;
        } catch (SQLiteException e) {
        }
	    return versionNewer;	  
  } 
 
  @Override
  public synchronized void close() {
      
	  if(myDataBase != null){
          myDataBase.close();
      }	 
      super.close();
   
  }

@Override
public void onCreate(SQLiteDatabase db) {
	
}

@Override
public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	
}
 	
}
