/*
 * Holds a single DataBaseHelper and gives out SQLite handles for caller-supplied paths, or for the
 * default book database when the path is null. It also defines the table and column names of the
 * novel, season and chapter tables as constants. A call to open returns a read-write handle that
 * DataBaseHelper also keeps in its one static field, so each call replaces the handle that its
 * close method later closes. A call to openOnlyRead returns a read-only handle that only the
 * caller holds.
 */
package com.zallario.plugins.db.impl;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.zallario.plugins.db.DbHelper;

public class DbHelperImpl implements DbHelper {
	private Context context;
	
	private static String BOOKCASE_DB_NAME = "xxtebook.db";
	
	private DataBaseHelper databaseHelper;
	
	private String db_path;
	
	/**
	 * For a package named a.b the default path becomes /data/data/a.b/app_database/file__0/, so
	 * the default file is /data/data/a.b/app_database/file__0/xxtebook.db.
	 */
	public DbHelperImpl(Context context){
		this.context = context;
		databaseHelper = new DataBaseHelper(context);
		setDb_path("/data/data/"+this.context.getPackageName()+"/app_database/file__0/");//数据库路径
	}
	
	
	/**
	 * A null path opens the default file; any other value is used as the full file path unchanged.
	 */
	public synchronized SQLiteDatabase open(String database_path) throws SQLException {
		if(database_path != null){
			return databaseHelper.openDataBase(database_path);
		}else{
			return databaseHelper.openDataBase(db_path+BOOKCASE_DB_NAME);
		}
	}
	
	public SQLiteDatabase openOnlyRead(String database_path) throws SQLException{
		if(database_path != null){
			return databaseHelper.openReadDataBase(database_path);
		}else{
			return databaseHelper.openReadDataBase(db_path+BOOKCASE_DB_NAME);
		}
	}

	public String getDb_path() {
		return db_path;
	}

	/**
	 * The value must end with a separator, because open and openOnlyRead append the file name
	 * directly.
	 */
	public void setDb_path(String db_path) {
		this.db_path = db_path;
	}

	/**
	 * The field suffix and the column suffix differ by one: URL maps to url1 and XML_CONTENT maps
	 * to xml1.
	 */
	public static final class NovelDBKey {
		public static final String NOVEL_TABLE_NAME = "novel";
		public static final String ID = "_id";//小说ID
		public static final String TITLE = "novelTitle";//小说名称
		public static final String AUTHOR = "author";//作者
		public static final String COVER = "cover";//封面
		public static final String PROGRESS = "progress";//阅读进度
		public static final String PERCENT = "percent";//阅读进度比率
		public static final String ABSTRACT = "abstract";//简介
		public static final String TAGS = "tags";//标签
		public static final String URL = "url1";
		public static final String URL1 = "url2";
		public static final String URL2 = "url3";
		public static final String XML_CONTENT = "xml1";
		public static final String XML_CONTENT1 = "xml2";
		public static final String XML_CONTENT2 = "xml3";
		public static final String TEMPLATE = "template";
		public static final String TIME = "year";
		public static final String STATUS = "status";
		public static final String SERIALIZE = "serialize";
		public static final String DIR_TYPE = "dirType";
		public static final String SP_BOOKID = "spBookId";
		public static final String BACK_DOWNLOAD_TYPE = "backDownload";
		public static final String FILE_PATH = "filePath";
		public static final String UNIQUE_ID = "uniqueId";
		}
	public static final class NovelChapterDBKey {
		public static final String CHAPTER_TABLE_NAME = "chapter";
		public static final String ID = "_id";//章节ID
		public static final String SEASON_ID = "seasonId";//[分卷ID]
		public static final String TITLE = "chapterTitle";//章节名称
		public static final String TYPE = "type";//类型
		public static final String MD5 = "md5";
		public static final String CONTENT = "content";//内容
		public static final String URL = "url";//url
		public static final String DOWNLOAD_TYPE = "downloadType";//下载标识
	}
	public static final class NovelSeasonDBKey {
		public static final String SEASON_TABLE_NAME = "season";
		public static final String ID = "_id";//ID
		public static final String NOVEL_ID = "novelId";//[小说ID]
		public static final String TITLE = "seasonTitle";//分卷名称
		public static final String URL = "url";//URL
		public static final String CHAPTER_FLAG = "chapterFlag";
	}
}
