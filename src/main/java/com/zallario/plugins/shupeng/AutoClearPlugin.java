/*
 * Frees external storage when free space falls below 200 by deleting the least recently modified
 * book folders under appcarrier/bookclub, along with their database rows and cover images. execute
 * runs autoClear on Cordova's thread pool after a three-second pause. autoClear deletes folders
 * oldest first, ordered by CompratorByLastModified, until free space passes 250, then reports a
 * numeric code to JavaScript. isInsideDir keeps cover deletions within appcarrier/image.
 */
package com.zallario.plugins.shupeng;

import android.os.Environment;

import com.zallario.plugins.ad.util.DataService;
import com.zallario.plugins.db.impl.DbOption;
import com.zallario.plugins.tool.Util;
import com.zallario.plugins.update.FileOperations;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class AutoClearPlugin extends CordovaPlugin {
	@Override
	public boolean execute(String action, final JSONArray data,final CallbackContext callbackContext) throws JSONException {
		boolean result = false;
		if ("autoClearAction".equals(action)) {
			cordova.getThreadPool().execute(new Runnable() {
				public void run() {
					try {
						Thread.sleep(3000);
						autoClear(data,callbackContext);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			result = true;
		} 
		return result;
	}

	/**
	 * synchronized, so overlapping clear requests on this plugin run one after another. Codes
	 * sent: 0 when the folder is empty, 1 after clearing, and 2 as a warning between 200 and 600;
	 * exactly 200, or 600 and above, sends nothing.
	 */
	public synchronized void autoClear(JSONArray data, CallbackContext callbackContext) throws JSONException {
		int clearValue = 200;//SD卡可用容量低于该值时自动清除
		int warningValue = 600;//SD卡可用容量低于该值时提示警告
		int saveValue = 250;//清除时删除文件，直到可用容量超过该值
		try {
			FileOperations fileOperations = new FileOperations();
			DataService dataService = new DataService(cordova.getActivity());
			File file = new File(Environment.getExternalStorageDirectory() + "/appcarrier/bookclub");
			
			long availableSpare = Util.getSDcardSize();
			System.out.println("\u81ea\u52a8\u6e05\u9664\u524dSD\u5361\u5927\u5c0f\u4e3a\uff1a"+availableSpare+"M");
			if(availableSpare < clearValue){
				if(availableSpare < saveValue){
					
					File[] fs = file.listFiles();
					// listFiles gives null for a missing or unreadable folder; the method then
					// returns without sending any callback.
					if(fs == null) return ;
					//存放排序后的目录文件数组
					if(fs.length == 0){
						System.out.println("\u4e66\u53cb\u4f1a\u5c0f\u8bf4\u6587\u4ef6\u5939\u4e3a\u7a7a~");
						
						PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,0);
						callbackContext.sendPluginResult(pluginResult);
						callbackContext.success();
						return;
					}
					Arrays.sort(fs, new CompratorByLastModified());
					// Example: with 180 free, folders are removed oldest first, free space is
					// rechecked before each one, and the loop stops once it exceeds 250.
					for (int i = 0; i < fs.length; i++) {
						availableSpare = Util.getSDcardSize();				
						if(availableSpare > saveValue) break;
						
						String id = fs[i].getName();
						File ebookFile = new File(Environment.getExternalStorageDirectory() + "/appcarrier/bookclub/" + id);
						// The non-short-circuit | gives the same result as || here; the shared
						// image and epub folders are skipped.
						if ("image".equals(id) | "epub".equals(id)) {
							continue;
						} else {
							DbOption dbOption = new DbOption(cordova.getActivity());
							// Names ending in x are stackroom entries: the id without the x is the
							// apkId and names the cover in bookclub/image, which is deleted only
							// after the row deletion succeeds.
							if(id.endsWith("x")){
								 String spbookID = id.substring(0, id.length()-1);
								 File picFile = new File(Environment.getExternalStorageDirectory()+ "/appcarrier/bookclub/image/"+ spbookID + ".jpg");
								//删除书库记录成功后删除封面图片
								String stackroomDeleteSql = "delete from stackroom where apkId = ?";
								if(dbOption.deleteStackroom(stackroomDeleteSql, spbookID)){
									if(picFile.exists()){
										fileOperations.deleteFile(picFile.getPath());
									}
								}
							}else{
								// 查询.图片路径
								String sqlSearchCover = "select cover from novel where _id = ?";
								String picFileName = dataService.getParamValue(sqlSearchCover, id);
								// 清除数据库记录和图片文件
								if(dbOption.deleteByNovelIdTransaction(String.valueOf(id))){
									if(Util.checkIsNull(picFileName)){
										System.out.println("\u6570\u636e\u5e93\u4e2d\u8be5\u56fe\u7247\u4e0d\u5b58\u5728\uff01");
									}else{
										File imageDir = new File(Environment.getExternalStorageDirectory() + "/appcarrier/image/");
										File picFile = new File(Environment.getExternalStorageDirectory() + "/appcarrier/image/" + picFileName);										
										// The canonical check keeps a stored name like ../x.jpg,
										// which resolves outside appcarrier/image, from being
										// deleted.
										if(isInsideDir(imageDir, picFile) && picFile.exists()){
											fileOperations.deleteFile(picFile.getPath());
										}
									}
								}
								// 删除epub文件（有些小说没有epub文件）
								File epubFile = new File(Environment.getExternalStorageDirectory() + "/appcarrier/bookclub/epub/" + id);
								if(epubFile.exists()){
									fileOperations.deleteDirectory(epubFile.getPath());
								}
							}
							//删除小说文件
							if(ebookFile.exists()){
								fileOperations.delete(ebookFile);
							}
							//删除小说所在的文件夹
							fileOperations.deleteDirectory(fs[i].getPath());
						}
					}
					//删除文件后SD卡大小显示：
					availableSpare = Util.getSDcardSize();
					System.out.println("\u5220\u9664\u540eSD\u5361\u5927\u5c0f\u4e3a\uff1a"+availableSpare+"M");

				}
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,1);
				callbackContext.sendPluginResult(pluginResult);
				callbackContext.success();
			}else if(availableSpare < warningValue && availableSpare > clearValue){//提示警告
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,2);
				callbackContext.sendPluginResult(pluginResult);	
				callbackContext.success();
			}
		
		} catch (Exception e) {
			e.printStackTrace();
			callbackContext.error("\u81ea\u52a8\u5220\u9664\u5931\u8d25");
		}
	}
	
	/**
	 * The appended separator makes a sibling such as image2 fail the prefix test; paths that
	 * cannot be resolved count as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	//比较书友会小说的修改时间，以便按时间排序
	public class CompratorByLastModified implements Comparator<File> {
		@Override
		public int compare(File file1, File file2) {
			// Reducing the long difference to its sign gives oldest-first order without an int
			// cast.
			long diff = file1.lastModified() - file2.lastModified();
			if (diff > 0)
				return 1;
			else if (diff == 0)
				return 0;
			else
				return -1;
		}
		@Override
		public boolean equals(Object obj) {
			return true;
		}

	}

}
