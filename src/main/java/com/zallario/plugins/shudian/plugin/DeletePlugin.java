/*
 * Cordova plugin that removes a downloaded book, either a stackroom entry (category 4) or a novel
 * record, together with its files on external storage. execute reads an id, a folder name and a
 * category from the arguments. With storage mounted it hands off to deleteFileThread, whose worker
 * thread waits three seconds, deletes the database rows and files, then calls back success(id) or
 * error. Without mounted storage only the database rows are deleted, synchronously. numericId
 * converts the id to its numeric form before it is put into SQL text.
 */
package com.zallario.plugins.shudian.plugin;

import android.os.Environment;

import com.zallario.plugins.ad.util.DataService;
import com.zallario.plugins.db.impl.DbOption;
import com.zallario.plugins.tool.Util;
import com.zallario.plugins.update.FileOperations;

import java.io.File;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 删除文件
 * */
public class DeletePlugin extends CordovaPlugin {
	PluginResult pluginResult = null;
	String path = null ; 
	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
		boolean flag = true;
		if ("deleteAction".equals(action)) {
			String id = data.getString(0);
			path = data.getString(1);
			int category = data.getInt(2);
			if(Environment.getExternalStorageState().equals(Environment. MEDIA_MOUNTED)){
				try {
					// Returns as soon as the thread starts, so execute reports true before any
					// file is gone; the outcome reaches JavaScript later through callbackContext.
					deleteFileThread(callbackContext,id,category) ;
				} catch (Exception e) {
					pluginResult = new PluginResult(PluginResult.Status.ERROR, id + "删除失败");
					callbackContext.sendPluginResult(pluginResult);
					callbackContext.error("删除失败");
					flag = false;
				}

			}else{
				try {
					DbOption dbOption = new DbOption(cordova.getActivity());
					// Storage not mounted: files are left in place and only the database rows are
					// removed.
					if (category == 4) {
						String sql = "delete from stackroom where apkId ="+numericId(id);
						dbOption.deleteStackroom(sql);
					}else{
						dbOption.deleteByNovelIdTransaction(String.valueOf(id));
					}
					callbackContext.success();
				} catch (Exception e) {
					e.printStackTrace();
					callbackContext.error("删除失败");
					flag = false;
				}
			}
		} else {
			pluginResult = new PluginResult(PluginResult.Status.INVALID_ACTION,
					"无效的Action");
			callbackContext.sendPluginResult(pluginResult);
			callbackContext.error("删除失败");
			flag = false;
		}
		return flag;
	}

    private synchronized void deleteFileThread(final CallbackContext callbackContext, final String id, final int type){

    	final FileOperations fileOperations = new FileOperations();
    	final DbOption dbOption = new DbOption(cordova.getActivity());
    	final DataService dataService = new DataService(cordova.getActivity());
    	// The field is overwritten by the next call, so the thread keeps this call's path.
    	final String path = this.path;
    	
    	Thread deleteThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				File f = null;
				
				try {
					// The three-second pause runs on the worker thread, not the caller's; an
					// interrupt only ends the wait early.
					Thread.sleep(3000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				
				
				try {
					if (type == 4 ) {
						String sql = "delete from stackroom where apkId ="+numericId(id);
						dbOption.deleteStackroom(sql);
						File fimage = new File(Environment.getExternalStorageDirectory()+"/appcarrier/bookclub/image/"+id+".jpg");
						if(fimage.exists()) fileOperations.deleteFile(fimage.getPath());
						// Example: id "12" and path "books" give appcarrier/books/12x under the
						// storage root, while other categories use appcarrier/books/12.
						f = new File(Environment.getExternalStorageDirectory()+"/appcarrier/"+ path+"/"+id+"x");
					}else{
						// The cover name is read before the novel is deleted, and its image is
						// removed only when deleteByNovelIdTransaction returns true.
						String sql = "select cover from novel where _id = "+numericId(id);
						String picFileName = dataService.getParamValue(sql);
						
						boolean delResult = dbOption.deleteByNovelIdTransaction(String.valueOf(id)) ;
						//数据库中记录删除成功
						if (delResult){
							if(Util.checkIsNull(picFileName)){
								System.out.println("数据库中该图片不存在！");
							}else{
								File fimage = new File(Environment.getExternalStorageDirectory()+"/appcarrier/image/"+picFileName);
								if(fimage.exists()) fileOperations.deleteFile(fimage.getPath());
							}
						}
						
						
						File fi = new File(Environment.getExternalStorageDirectory()+"/appcarrier/bookclub/epub/"+id);
						if(fi.exists()) fileOperations.deleteDirectory(fi.getPath());
						f = new File(Environment.getExternalStorageDirectory()+"/appcarrier/"+ path+"/"+id);
					}

					// f is set on both branches; a missing file is skipped, not treated as an
					// error.
					if (f.exists()) {
						fileOperations.delete(f);
					}
					callbackContext.success(id);
				} catch (Exception e) {
					e.printStackTrace();
					callbackContext.error("删除失败");
				}
				
			
			}
		});
    	deleteThread.start();
}

	/**
	 * Parses the trimmed id as a long and prints it back, so " 007 " becomes "7"; a non-numeric id
	 * throws NumberFormatException, which both callers catch and report as 删除失败.
	 */
	private static String numericId(String id) {
		return String.valueOf(Long.parseLong(id.trim()));
	}
  
	
}
