/*
 * Downloads a book file over HTTP into a per-book folder on external storage, reports percentage
 * progress through a Cordova callback, and when the download completes fetches the cover and
 * inserts a Novel row. downLoadFile builds the target path and opens the connection.
 * downloadWithoutThread then streams the body in 256-byte reads and calls informProgress with
 * sizes from getFileSize. downloadPic and the insert run when the percentage reaches 100.
 * progress, totalReaded and fileSize are instance state shared with DownloadThread, and no method
 * here resets them.
 */
package com.zallario.plugins.shudian.utils;

import android.os.Environment;
import android.widget.Toast;

import com.zallario.ebook.YDSYH131.YDSYH131Activity;
import com.zallario.plugins.db.impl.DbOption;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.NumberFormat;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下载文件
 */
public class FileUtils {
	
	/**
	 * Last percentage sent to the callback; informProgress is called only when a newly computed
	 * value differs from it, and the insert branch tests it for 100.
	 */
	private int progress =0;
	private float totalReaded = 0;
	/**
	 * Filled from the Content-Length header, which HttpURLConnection reports as -1 when the length
	 * is unknown.
	 */
	private float fileSize = 0;
	private CordovaPlugin plugin;
	private CallbackContext callbackContext;

	public FileUtils(CordovaPlugin plugin){
		this.plugin = plugin;
	}
	/**
	 * The download path reports progress and errors through callbackContext, so downLoadFile needs
	 * this constructor; the other constructor leaves it null.
	 */
	public FileUtils(CordovaPlugin plugin,CallbackContext callbackContext){
		this.plugin = plugin;
		this.callbackContext = callbackContext;
	}

	public  File downLoadFile(JSONObject jsonObject){
		File file = null;
		try {
			String url = jsonObject.getString("url");
			int spBookId = jsonObject.getInt("id");
			String fileName = url.substring(url.lastIndexOf("/")+1, url.length());
			File tmpFile = new File(Environment.getExternalStorageDirectory()+"/Temp/shudian/"+spBookId+"/");

			if(!tmpFile.exists()){
				tmpFile.mkdirs();
			}		
			file = new File(tmpFile, fileName);
			URL httpUrl = new URL(url);

			try {
				HttpURLConnection conn =(HttpURLConnection)httpUrl.openConnection();

				fileSize = conn.getContentLength();//根据响应获取文件大小
				downloadWithoutThread(jsonObject, conn,file, getFileSize(fileSize));


			} catch (IOException e) {
				e.printStackTrace();
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return file;
	}

	//SQL字符串中的单引号转义
	private static String escapeSql(String value){
		// Doubling each quote keeps O'Brien inside its SQL literal as O''Brien; a null stays null,
		// which StringBuilder then appends as the text null.
		return value == null ? null : value.replace("'", "''");
	}

	//不用开启线程来下载
	private void downloadWithoutThread(JSONObject jsonObject, HttpURLConnection conn,File file,String size){
		try {
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(file);
			byte[] buf = new byte[256];

			// A missing key here raises JSONException before any bytes are read, and the catch
			// below reports it through callbackContext.error.
			String url = jsonObject.getString("url");
			int spBookId = jsonObject.getInt("id");
			int type = jsonObject.getInt("type");
			String novelTitle = jsonObject.getString("novelTitle");
			String auther = jsonObject.getString("auther");
			String abstractString = jsonObject.getString("abstract");
			String cover = jsonObject.getString("cover");		
			String year = jsonObject.getString("year");

			conn.connect();
			double count = 0;
			if (conn.getResponseCode() >= 400) {  
				System.out.println("\u8fde\u63a5\u8d85\u65f6");
				callbackContext.error("\u7f51\u7edc\u8fde\u63a5\u8d85\u65f6");
			}else{				
				// The loop ends only at end of stream, when read returns 0 or -1, or on an
				// exception.
				while (count <= 100 && is != null) {
					int numRead = is.read(buf);
					if (numRead <= 0) {
						break;
					}else {
						fos.write(buf, 0, numRead);
					}
					totalReaded += numRead;
					// Example: with fileSize 51200 and 25600 bytes read, this gives 50; the int
					// cast truncates, so 100 appears only once totalReaded reaches fileSize.
					int newProgress = (int)(totalReaded*100/fileSize);
					if(newProgress!= progress){
						progress = informProgress(newProgress,size,getFileSize(totalReaded), file);

					}
					if(progress == 100){//下载完成							
						//下载完成，先下载图片，图片下载完后再写入数据库！
						downloadPic(cover,spBookId);
						//将小说信息写入到数据库中
						DbOption dbOption = new DbOption(YDSYH131Activity.activity);	
						// Reached on the read that brings the percentage to 100, which with a known
						// size is the last one. The cover is fetched before the row is inserted.
						// Every text value goes through escapeSql, and spBookId and type are quoted
						// as well.
						StringBuilder sb=new StringBuilder();
						String sql = sb.append("insert into Novel('novelTitle','author','year','abstract','url1','cover','spBookId','type') values('")
								.append(escapeSql(novelTitle)).append("','").append(escapeSql(auther)).append("','").append(escapeSql(year)).append("','")
								.append(escapeSql(abstractString)).append("','").append(escapeSql(url)).append("','").append(escapeSql(cover)).append("','")
								.append(spBookId).append("','").append(type).append("')").toString();					
						dbOption.insertNovelWithSql(sql); 
					}
				}
			}

			conn.disconnect();  
			fos.close();  
			is.close();  

		} catch (IOException e) {				
			System.out.println("\u8fde\u63a5\u8d85\u65f6");
			callbackContext.error("\u7f51\u7edc\u8fde\u63a5\u8d85\u65f6");
			e.printStackTrace();

		} catch (JSONException e) {
			e.printStackTrace();
			callbackContext.error("\u4e0b\u8f7d\u5931\u8d25");
		}
	}

	/**
	 * Sends progress, the formatted total and the formatted amount read as one JSON object;
	 * keepCallback leaves the JavaScript callback open for later updates, and the returned
	 * argument becomes the stored progress.
	 */
	private int informProgress(int progress,String fileSize,String currSize,File file){
		JSONObject obj = new JSONObject();
		try {
			obj.put("progress",progress);
			obj.put("fileSize",fileSize);
			obj.put("currSize",currSize);
			PluginResult res = new PluginResult(PluginResult.Status.OK, obj);
			res.setKeepCallback(true);		
			callbackContext.sendPluginResult(res);									
			System.out.println(progress);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return progress;
	}

	//将文件大小byte转换为M
	public String getFileSize(float f){
		NumberFormat ddf1 = NumberFormat.getNumberInstance();
		ddf1.setMaximumFractionDigits(2);
		// Divides by 1048576 and formats in the default locale with at most two decimals, so
		// 1572864 bytes gives 1.5M.
		String s = ddf1.format(f/(1024*1024))+"M";
		return s;
	}

	/*
	 * 根据图片URL下载图片并保存到SD卡
	 */
	private boolean downloadPic(String urlString,int novelId)
	{	

		//在SD卡shudian/image文件夹下保存jpg图片
		File dir = new File(Environment.getExternalStorageDirectory()+"/appcarrier/shudian/image/");
		// mkdir creates only the last level; the mkdirs call below also creates any missing
		// parents.
		if(!dir.exists()){//如果不存在，创建文件夹
			dir.mkdir();
		}
		try{

			//载入图片地址
			URL url = new URL(urlString);
			URLConnection con = url.openConnection();
			int sourceFileLength = con.getContentLength();
			con.setConnectTimeout(5*1000);
			InputStream  is = con.getInputStream();  

			byte[] bs = new byte[1024];  
			int len;  
			File sf = new File(dir.getPath());

			if(!sf.exists()){  
				sf.mkdirs();  
			}

			OutputStream os = new FileOutputStream(sf.getPath()+"/"+novelId+".jpg");

			//读取流
			while((len = is.read(bs))!=-1){//若没读完

				os.write(bs, 0, len);			  
			}  
			File targetFile = new File(sf.getPath()+"/"+novelId+".jpg");
			Long targetFileLength = targetFile.length();

			os.close();  
			is.close();
			// The Long is unboxed for a numeric compare with the header length; an unknown length
			// of -1 always gives false.
			return sourceFileLength == targetFileLength;

		}catch(Exception ex ){
			ex.printStackTrace();
			System.out.println("\u56fe\u7247\u4e0b\u8f7d\u5931\u8d25~");
		}
		return false;
	}



	/**
	 * Repeats the streaming and progress loop on the outer instance's counters but has no cover or
	 * database step; an error response shows a Toast instead of calling the callback.
	 */
	class DownloadThread extends Thread{
		HttpURLConnection conn;
		File file;
		String size;
		DownloadThread(HttpURLConnection conn,File file,String size){
			this.conn= conn;
			this.file =file;	
			this.size = size;
		}

		@Override
		public void run() {
			try {
				InputStream is = conn.getInputStream();
				FileOutputStream fos = new FileOutputStream(file);				
				byte[] buf = new byte[256];

				conn.connect();
				double count = 0;
				if (conn.getResponseCode() < 400){							
					while (count <= 100 && is != null) {
						int numRead = is.read(buf);
						if (numRead <= 0) {
							break;									
						}else {
							fos.write(buf, 0, numRead);
						}
						totalReaded += numRead;
						int newProgress = (int)(totalReaded*100/fileSize);
						if(newProgress!= progress){
							progress = informProgress(newProgress,size,getFileSize(totalReaded), file);

						}
					}		           					
				}else{
					Toast.makeText(plugin.cordova.getActivity(), "\u8fde\u63a5\u8d85\u65f6", Toast.LENGTH_SHORT).show();

				}		  

				conn.disconnect();  
				fos.close();  
				is.close();  

			} catch (IOException e) {
				e.printStackTrace();

			}
		}

	}

}
