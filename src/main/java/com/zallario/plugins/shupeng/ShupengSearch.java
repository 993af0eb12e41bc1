/*
 * Deletes one downloaded novel by its numeric id: its cover under appcarrier/image, its database
 * row and its folder under appcarrier/bookclub, then reports the outcome to the Cordova callback.
 * ShupengSearchApiPlugin creates a new instance per call, so flag starts false each time.
 */
package com.zallario.plugins.shupeng;

import android.app.Activity;
import android.os.Environment;

import com.zallario.plugins.ad.util.DataService;
import com.zallario.plugins.db.impl.DbOption;
import com.zallario.plugins.update.FileOperations;

import java.io.File;
import java.io.IOException;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class ShupengSearch {
	private boolean flag = false;
	private Activity activity;
	
	public ShupengSearch(Activity activity) throws JSONException {
		this.activity = activity;
	}
	
	/**
	 * Only deleteAction is handled; any other action, or a failed database delete, returns false
	 * without sending a result.
	 */
	public boolean execute(String action, JSONArray data,CallbackContext callbackContext) throws JSONException {

		if ("deleteAction".equals(action)) {			
			int id = data.getInt(0);
			File ebookFile = new File(Environment.getExternalStorageDirectory()+ "/appcarrier/bookclub/" + id);
			
			DataService dataService = new DataService(activity); 
			 
			//查询.图片路径	
			String sql="select cover from novel where _id = "+id;
			String picFileName=dataService.getParamValue(sql);
			//清除图片文件
			FileOperations fileOperations = new FileOperations();
			File imageDir = new File(Environment.getExternalStorageDirectory() + "/appcarrier/image/");
			File picFile = new File(Environment.getExternalStorageDirectory() + "/appcarrier/image/" + picFileName);									
			// The cover is removed before the database row, so it is gone even if the row delete
			// then fails; names that resolve outside imageDir are left alone.
			if(isInsideDir(imageDir, picFile)){
				fileOperations.deleteFile(picFile.getPath());
			}
			
			//清除数据库中的小说记录							
			DbOption dbOption = new DbOption(activity);
			if(dbOption.deleteByNovelIdTransaction(String.valueOf(id))){
				//删除SD卡中的小说文件
				if(fileOperations.delete(ebookFile)){
					flag = true;
					PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "\u5c0f\u8bf4\u5220\u9664\u5b8c\u6bd5\uff01"+ flag);
					callbackContext.sendPluginResult(pluginResult);
					callbackContext.success();
					return true;
				}else {//删除失败或sd卡中不存在
					flag = false;
					PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, flag);
					callbackContext.sendPluginResult(pluginResult);
					callbackContext.error("\u5c0f\u8bf4\u5220\u9664\u5931\u8d25\u6216\u8be5\u5c0f\u8bf4\u4e0d\u5b58\u5728\uff01");
					return false;
				}
			}		
		}
		return false;
	}

	/**
	 * Same canonical prefix check as in AutoClearPlugin; the trailing separator keeps a sibling
	 * folder from matching.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
}
