package com.zallario.plugins.shudian.plugin;

import android.os.Environment;

import com.zallario.plugins.db.impl.DbOption;
import com.zallario.plugins.update.FileOperations;

import java.io.File;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Title: 解压 Plugin</p>
 */
public class UnzipPlugin extends CordovaPlugin {
	
	private static boolean unzipFlag = false;
	@Override
	public boolean execute(String action, JSONArray data, final CallbackContext callbackContext)
			throws JSONException {
		boolean flag = false;

		if("storageAction".equals(action)){
			System.out.println("解压开始");
			try {
				// The argument arrives as a JSON string, not an object, so it is parsed here;
				// malformed text lands in the catch and yields a bare ERROR result.
				final String temp = data.getString(0);
				final JSONObject jsonObject = new JSONObject(temp);
				cordova.getThreadPool().execute(new Runnable() {
					public void run() {
						unzip(jsonObject, callbackContext);
					}
				});
				// true only means the job was queued; the real outcome reaches the callback later
				// from the worker thread.
				flag=true;
			} catch (Exception e) {
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
			}
			
		} else{
			callbackContext.error("无效的Action");
			System.out.println("无效的Action");
			return flag;
		}
		
		return flag;
	}

	/**
	 * Synchronized on this plugin instance, so queued extractions run one after another, not
	 * together.
	 */
	private synchronized void unzip(JSONObject jsonObject,
			CallbackContext callbackContext) {
		
		FileOperations fo = new FileOperations();
		DbOption dbOption = new DbOption(this.cordova.getActivity());
		File tempFile = null;
		// Starts at 0 so the cleanup delete in the catch has a value even when reading "id" fails.
		int apkId = 0;
		
		try {
			String downloadUrl = jsonObject.getString("url");
			apkId = jsonObject.getInt("id");
			int type = jsonObject.getInt("type");
			String novelTitle = jsonObject.getString("novelTitle");
			String intro = jsonObject.getString("intro");
			
			String sql = "select * from Stackroom where apkId ="+ apkId;
			
			String apkName = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1, downloadUrl.length());
			String zipName = apkId + "";
			
			tempFile = new File(Environment.getExternalStorageDirectory()+ "/Temp/" + zipName + "/" + apkName);
			
			File zipFile = new File(Environment.getExternalStorageDirectory()+ "/appcarrier/bookclub/" + zipName+"x");
			
			// The destination folder, including any missing parents, is created before extraction.
			if(!zipFile.exists()){
				zipFile.mkdirs();
			}
			
			if(FileOperations.decompress(tempFile, zipFile)){
				// An empty string from searchStackroom is taken as no row for this id, so
				// re-extracting an existing book adds no duplicate.
				if (dbOption.searchStackroom(sql).equals("")) {// 如果数据库中没有这本的数据，就添加数据
					long downloadTime = System.currentTimeMillis();
					// 单引号转义，防止文本破坏SQL语句
					sql = "insert into " + "Stackroom (apkId,theTitle,download,type,intro,downloadTime,isDownload)"
							+ " values('" + apkId + "','"  + novelTitle.replace("'", "''") + "','"
							+ downloadUrl.replace("'", "''") + "','"+ type + "','"+ intro.replace("'", "''") + "','"+ downloadTime + "','"+ 1 + "')";
					// isDownload is written as 1 and downloadTime as epoch milliseconds; title,
					// URL and intro have their quotes doubled.
					dbOption.insertNovelWithSql(sql);
					PluginResult result = new PluginResult(PluginResult.Status.OK, apkId); 
					callbackContext.sendPluginResult(result);
					callbackContext.success();
				} else {
					PluginResult result = new PluginResult(PluginResult.Status.OK, apkId+"该小说数据库中已存在！"); 
					callbackContext.sendPluginResult(result);
					callbackContext.success();
				}
				
			}else{
				// A failed extraction removes any Stackroom row for this id, so no row is left for
				// an incomplete folder.
				sql = "delete from stackroom where apkId ="+ apkId;// 读取到书的ID号
				dbOption.deleteStackroom(sql);
				PluginResult result = new PluginResult(PluginResult.Status.ERROR, apkId);
				callbackContext.sendPluginResult(result);
				callbackContext.error("该杂志解压失败！");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			String sql = "delete from stackroom where apkId ="+ apkId;// 读取到书的ID号
			dbOption.deleteStackroom(sql);
			System.out.println("数据入库失败");
			PluginResult result = new PluginResult(PluginResult.Status.ERROR, apkId);
			callbackContext.sendPluginResult(result);
			callbackContext.error("该杂志解压失败！");
		}
		// tempFile is null only if the JSON failed before its path was built; otherwise the whole
		// Temp/<id> folder is deleted, not just the archive.
		if (tempFile != null) {
			fo.deleteDirectory(tempFile.getParentFile().getPath());
		}
	}
	
}
