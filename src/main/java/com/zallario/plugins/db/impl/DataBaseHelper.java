package com.zallario.plugins.db.impl;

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

/**
 * Copies a database bundled in assets into the app's database folder and opens databases by
 * explicit path. onCreate and onUpgrade are empty, so the helper's own DB_NAME database gets no
 * schema.
 */
public class DataBaseHelper extends SQLiteOpenHelper {  
  
    // Name passed to SQLiteOpenHelper
    private static String DB_NAME = "xxtebook";  
  
    /**
     * Static, so every instance shares this handle. openDataBase replaces it, and getVersion and
     * close() close it.
     */
    private static SQLiteDatabase myDataBase;   
      
    private final Context myContext;  
      
    private Cursor cursor;
    
    //数据库路径
    String db_path = null;
    //数据库文件名
    String db_name = "xxtebook.db";
    //数据库临时路径
    String db_temp_path = null;
    //asset数据库路径
    String db_localpath = "www/content/";
  
    /** 
     * Constructor 
     * Takes and keeps a reference of the passed context in order to access to the application assets and resources. 
     * @param context of activity 
     */  
    public DataBaseHelper(Context context) {  
        super(context, DB_NAME, null, 1);
        //将myContext设置为程序传入的context
        this.myContext = context;  
        //设置数据库路径
        if(this.db_path == null)
        {
        	String appPackage = context.getPackageName();// 取得包名
            setStorage(appPackage);
            setTempPath(context);
        }
    }
    private void setTempPath(Context context)
    {
    	File myFile = context.getCacheDir();
    	db_temp_path = myFile.getPath()+"/";
    }
    public void setStorage(String packagename)
    {
		// For package "com.example.app" this gives "/data/data/com.example.app/app_database/". The
		// copied database goes in its "file__0/" subfolder.
		this.db_path = "/data/data/"+packagename+"/app_database/";
    }
    //set the datadase name in your www\content dir.
    public void setDatabaseName(String theName)
    {
    	this.db_name = theName;
    }
    //set where is your database(local) in assets dir.
    public void setLocalPath(String thePath)
    {
    	this.db_localpath = thePath;
    }
    /** 
     * Creates a empty database on the system and rewrites it with your own database. 
     * */  
    public void createDataBase() throws IOException{ 
    	try{
    		//判断数据库文件是否存在
    		boolean dbExist = checkDataBase();
    		
    		// The bundled copy is always written to the cache first, even on first install, so
    		// compareVersion can read its version before the installed copy is overwritten.
    		copyDataBase(this.db_localpath+this.db_name,this.db_temp_path+this.db_name);//copyfrom assets to temp
    		if(dbExist){
    			//如果数据库文件存在,比较版本
    			boolean versionCompare=compareVersion();
    			// True when the bundled version is newer, or when opening either copy throws
    			// SQLiteException. In both cases the installed copy is replaced.
    			if(versionCompare){
	    			//拷贝数据库文件
            		copyDataBase(this.db_localpath+this.db_name,this.db_path+"file__0/"+this.db_name); 
                }
                    
            }else{
            	//拷贝数据库文件
        		copyDataBase(this.db_localpath+this.db_name,this.db_path+"file__0/"+this.db_name);
            	// Runs only when no installed copy existed. An upgrade copy leaves the Databases
            	// registry untouched.
            	activateDataBase(); 
            }
        } catch (IOException e) {  
            // Callers get only this message. The underlying exception is not attached as the
            // cause.
            throw new IOException("database copy error");  
       }  
    }  
  
    /** 
     * Check if the database already exist to avoid re-copying the file each time you open the application. 
     * @return true if it exists, false if it doesn't 
     */  
    private boolean checkDataBase(){
    	// Any exception while checking leaves false, which leads to a fresh copy and registration.
    	boolean checkDB = false;
    	try{
	        //定义新数据库路径以及名称
    		String myPath = db_path+"file__0/"+db_name;
	        File dbfile = new File(myPath);
	        //判断数据库文件是否存在
	        checkDB = dbfile.exists();
    	}catch(Exception e){}
        return checkDB; 
    }  
  
    /** 
     * Copies your database from your local assets-folder to the given path. 
     * This is done by transferring byte stream. 
     * */  
    private void copyDataBase(String in_path,String out_path) throws IOException{  
  
    	//Open your local db as the input stream
    	InputStream myInput = myContext.getAssets().open(in_path);//www/content/xxtebook.db
  
        //Open the target db as the output stream, creating its folder on first install
        new File(out_path).getParentFile().mkdirs();
        OutputStream myOutput = new FileOutputStream(out_path);

        //transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of stream. That ends the loop.
        while ((length = myInput.read(buffer))>0){
        	myOutput.write(buffer, 0, length);
        }

        //Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();

    }
    /**
     * 激活数据库
     */
    private void activateDataBase() throws SQLException{
    	// Registers the copy in Databases.db under db_path with origin 'file__0' and path
    	// 'xxtebook.db', whatever db_name is. If Databases.db cannot be opened, nothing is
    	// registered and no error is raised.
    	SQLiteDatabase db = null;
    	
    	try{
	        //定义新数据库路径以及名称
    		String myPath = db_path+"Databases.db";
	        //打开数据库
	        db = SQLiteDatabase.openDatabase(myPath,null,SQLiteDatabase.OPEN_READWRITE);
    	}catch(SQLiteException sqle){
	         //数据库不存在
    	}
    	if(db!=null){
    		//查询书城数据库
    		cursor = db.rawQuery("SELECT guid FROM Databases WHERE name = 'xxtebook'",null);
    		// An existing 'xxtebook' row only has its path updated. Otherwise a row is inserted
    		// with an estimated size of 1048576 bytes (1 MiB).
    		if(cursor.getCount()>0){
    			//修改数据库路径
    			db.execSQL("UPDATE Databases SET path = 'xxtebook.db' WHERE name = 'xxtebook'");
    		}else{
    			//增加书城数据库记录
    			db.execSQL("INSERT INTO Databases (origin, name, displayName, estimatedSize, path) VALUES ('file__0', 'xxtebook', 'XxtEbook', 1048576, 'xxtebook.db' )");
    		}
    		if (cursor != null)
    			cursor.close();
    		db.close();
    	}
    }
    /** 
     * Open the database, so we can query it 
     * @return the opened database
     */  
    public synchronized SQLiteDatabase openDataBase(final String mPath) throws SQLException{  
        // The returned handle is also the one that getVersion reads and closes.
        myDataBase = SQLiteDatabase.openDatabase(mPath, null, SQLiteDatabase.OPEN_READWRITE);
        return myDataBase;
    }  
    /**
     * Open the database read-only
     */
    public SQLiteDatabase openReadDataBase(final String mPath) throws SQLException{
        // This handle is not kept by the helper, so the caller must close it.
        return SQLiteDatabase.openDatabase(mPath, null, SQLiteDatabase.OPEN_READONLY);
    }
    /**
     * Reads setting.version from the shared handle. It returns 0 if the table, the row or the
     * handle is missing. The finally block always closes the shared handle.
     */
    private Long getVersion(){
    	String sql="select value from setting where name ='version'";
    	Cursor cursor = null;
    	try{
    		cursor = myDataBase.rawQuery(sql, null);
    		cursor.moveToFirst();
    		return cursor.getLong(0);
    	}catch(Exception e){
    		return 0L;
    	}finally{
            //关闭
        	if(cursor!=null)
        		cursor.close();
            if(myDataBase!=null)
            	myDataBase.close();
    	}
    }
    /**
     * True means the bundled copy should replace the installed one. The temp copy must be opened
     * before the installed one, because getVersion only reads the handle opened just before it.
     */
    private boolean compareVersion(){
    	boolean compareResult = true;
    	try{
			
			//打开临时数据库
			openDataBase(this.db_temp_path+this.db_name);
			//读取数据库版本
			Long newVersion=getVersion();
			//关闭数据库
			if(myDataBase!=null )
				myDataBase.close();
			//打开旧数据库
			openDataBase(this.db_path+"file__0/"+this.db_name);
			Long oldVersion=getVersion();
			//关闭数据库
			if(myDataBase!=null )
				myDataBase.close();
			
			// For example, bundled 5 against installed 4 keeps true. Bundled 4 against 4, or 0
			// against 0 when neither version can be read, gives false.
			if(newVersion.compareTo(oldVersion)<=0){
				compareResult=false;
			}
		}catch(SQLiteException sqle){
		}
    	return compareResult;
    }
	public void updateAdsPath() throws SQLException {}
  
    /**
     * Closes the shared static handle, which affects every instance.
     */
    @Override  
    public synchronized void close() {  
          
            if(myDataBase != null)  
                myDataBase.close();  
          
            super.close();  
      
    }  
  
	@Override
	public void onCreate(SQLiteDatabase db) {
		
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
}
