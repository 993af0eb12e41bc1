/*
 * Opens a downloaded magazine by copying its magazine.db from the book's folder on external
 * storage into the app's web-view database directory, then recording the open time in the
 * stackroom table. If the source file is gone, the book's stackroom row is deleted and a
 * "fileMissing" error is returned. The source folder name, apkId plus "x", is the folder
 * UnzipPlugin extracts into, so a book must be unzipped before it can be loaded.
 */
package com.zallario.plugins.shudian.plugin;

import android.app.Activity;
import android.os.Environment;

import com.zallario.ebook.YDSYH131.YDSYH131Activity;
import com.zallario.plugins.db.impl.DbOption;
import com.zallario.plugins.shudian.utils.EbookDataBaseHelper;
import com.zallario.plugins.update.FileOperations;

import java.io.File;
import java.io.IOException;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * <p>Title: 杂志读取 Plugin</p>
 * <p>Description: 读取杂志文件插件<p>
 */
public class ReadPlugin extends CordovaPlugin {
	
	@Override
	public boolean execute(String action, JSONArray data,
			CallbackContext callbackContext) throws JSONException {
		
		PluginResult result = null;
		
		// The package name and the database helper use this static activity reference, while
		// DbOption uses cordova's activity.
		Activity activity = YDSYH131Activity.activity;
		
		boolean flag = false;
		
		if ("loadAction".equals(action)) {

			// The source database lives on external storage, so nothing is attempted unless it is
			// mounted.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {

				String apkId = data.getString(0);
				File sourceFile;
				// For apkId "42" this resolves to
				// <external>/appcarrier/bookclub/42x/assets/www/content/magazine.db.
				sourceFile = new File(
						Environment.getExternalStorageDirectory()
								+ "/appcarrier"
								+ "/bookclub/"
								+ apkId
								+ "x"
								+ "/assets/www/content/magazine.db");

				String path = "/data/data/" + activity.getPackageName()
						+ "/app_database/file__0/";
				// Every book is copied to the same file name in the app's private data directory.
				File targetFile = new File(path + "magazine.db");

				if (sourceFile.exists()) {

					// Creates an empty target first; an IOException here is only logged and the
					// copy is still attempted.
					if (!targetFile.exists()) {
						try {
							targetFile.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} else {
					// 文件不存在，从书库中删除该书
					try {
						DbOption dbOption = new DbOption(
								this.cordova.getActivity());// 打开数据库
						// Single quotes in apkId are doubled, so "a'b" becomes 'a''b' and the
						// literal stays one string.
						String sqlStr = "delete from stackroom where apkId ='" + apkId.replace("'", "''") + "'";// 取到书的ID号
						dbOption.deleteStackroom(sqlStr);
						
					} catch (Exception e) {
						result = new PluginResult(Status.ERROR,
								"delete fail");
						callbackContext.sendPluginResult(result);
						callbackContext.error("删除失败，请去书库中手动删除！");
						return flag;
					}

					result = new PluginResult(Status.ERROR, "fileMissing");
					callbackContext.sendPluginResult(result);
					callbackContext.error("文件不存在，请重新下载！");
					return flag;
				}

				FileOperations fo = new FileOperations();
				try {
					fo.copyFile(sourceFile.getPath(), targetFile.getPath());
					Boolean flags = false;
					// Equal byte lengths are the only check that the copy completed. Only then is
					// activateDataBase called and the open time recorded.
					if (targetFile.length() == sourceFile
							.length()) {
						flags = true;
						EbookDataBaseHelper myDbHelper = new EbookDataBaseHelper(
								activity);
						myDbHelper.activateDataBase();

					}
					
					if(flags == true){
						DbOption dbOption = new DbOption(this.cordova.getActivity());// 修改最近阅读书时间
						// Open time is stored as epoch milliseconds.
						long openTime = System.currentTimeMillis();// 取到当前时间
						String sqlStr = "update stackroom set openTime = "+ openTime + " where apkId = '" + apkId.replace("'", "''") + "'";// 取到书的ID号
						dbOption.insertNovelWithSql(sqlStr);
						
						result = new PluginResult(Status.OK);
						callbackContext.sendPluginResult(result);
						callbackContext.success();
						flag = true;
					} else {
						// Mismatched lengths leave flag false and skip the openTime update.
						flag = false;
					}
						
				} catch (Exception e) {
					e.printStackTrace();
					result = new PluginResult(Status.ERROR, apkId);
					callbackContext.sendPluginResult(result);
					callbackContext.error("打开失败");
					return flag;
				}

			} else {
				result = new PluginResult(Status.ERROR, "sd卡不存在");
				callbackContext.error("SD卡不存在，请检查后重试");
				return flag;
			}

		} else {
			result = new PluginResult(Status.INVALID_ACTION);
			System.out.println("无效的Action");
			return flag;
		}

		return flag;
	}
	
}
