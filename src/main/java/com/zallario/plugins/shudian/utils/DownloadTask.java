/*
 * Downloads one file over HTTP into a RandomAccessFile, resuming from a byte count that Dao
 * records, and pushes percentage progress to a Cordova callback. execute drives everything: it
 * opens a connection to learn the content length and check storage, then calls setInfo. setInfo
 * either resumes, restoring sizes, seeking and sending a Range header, or starts fresh through
 * realDownload, which saves a record and pre-sizes the file. The read loop then writes chunks and
 * stores currSize after each one. The connection, file handle and sizes are shared fields filled
 * by setInfo, so setInfo must run before the loop reads from getConn() and writes to raFile.
 */
package com.zallario.plugins.shudian.utils;

import android.os.Environment;

import com.zallario.plugins.shudian.db.Dao;
import com.zallario.plugins.tool.Util;
import com.zallario.plugins.update.FileOperations;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.NumberFormat;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.PluginResult;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads one book into <external storage>/Temp/<spBookId>/ and resumes from a Dao record. Progress goes to
 * the Cordova callback, and the cover image is fetched once the book completes.
 */
public class DownloadTask implements Task {

	
	private String fileName;          //保存文件名称
	private long fileSize;            //文件大小
	private long currSize;            //当前下载量
	private int progress;             //当前下载百分比
	private String cover = null;      //文件封面
	private String httpUrl;           //http的url
	private String filePath;          //文件存储地址

	int spBookId = 0;                 //下载id
	
	private RandomAccessFile raFile;  //下载的文件信息
	private HttpURLConnection conn;   //HTTP连接信息
	
	private CallbackContext callbackContext;  //关联页面
	
	private Dao dao;  //数据库操作
	
	/**
	 * The loop in execute stops and saves currSize when state becomes PAUSE. setInfo sets
	 * DOWNLOADING when resuming, and execute sets INTERRUPT on an exception.
	 */
	private int state = INIT;    //下载状态 1-：线程正在运行":2-：线程处于暂停状态";3-：接着上次中断的地方继续下载";4-：下载过程发生错误"
	
	private boolean finishFlag = false; //是否下载完成
		
	/**
	 * Used by realDownload to build the record handed to dao.saveInfo; it carries no callback or
	 * Dao.
	 */
	public DownloadTask(String httpUrl, int spBookId, long fileSize, long currSize , String filePath){
		
		this.httpUrl = httpUrl;
		this.spBookId = spBookId;
		this.fileSize = fileSize;
		this.currSize = currSize;
		this.filePath = filePath;
		
	}
	
	/**
	 * If any key is missing, the error goes to cc but the object is still built, and the unread
	 * fields keep their defaults, for example httpUrl stays null.
	 */
	public DownloadTask(JSONObject json, CallbackContext cc,Dao dao){
		//读取文件json信息
		try {
			
			this.httpUrl = json.getString("url");
			this.spBookId = json.getInt("id");
			this.cover = json.getString("cover");
			
		} catch (JSONException e) {
			
			System.out.println("Json对象获取失败");
			cc.error("下载失败");
			e.printStackTrace();
			
		}
		
		this.callbackContext = cc;
		this.dao = dao;
	}

	/**
	 * openConnection does not contact the server; the first getContentLength or getInputStream
	 * call does. Failures are reported to the callback but not rethrown, so conn can stay null or
	 * keep an earlier connection.
	 */
	public synchronized void setConnection() throws Exception {
		
			try{
				
				URL url = new URL(this.httpUrl);
				this.conn = (HttpURLConnection) url.openConnection();
				this.conn.setConnectTimeout(3*1000);
				this.conn.setReadTimeout(3*1000);
				
			} catch (ConnectTimeoutException e){
				
				System.out.println("连接超时");
				this.getCallbackContext().error("连接超时");
				e.printStackTrace();
				
			} catch (Exception e){
				
				System.out.println("连接错误");
				this.getCallbackContext().error("连接超时");
				e.printStackTrace();
				
			}
	}

	/**
	 * The resume branch calls setConnection again, replacing the connection that execute opened,
	 * so the Range header is set on the connection execute later reads from.
	 */
	public void setInfo() throws Exception {
//			判断数据库中是否存在该图书的下载记录
				try {
					
					if(dao.isHasInfors(this.spBookId)){
//数据库有此文档
						String fileName = this.httpUrl.substring(this.httpUrl.lastIndexOf("/") + 1);
						String filePath = Environment.getExternalStorageDirectory()+"/Temp/"+this.spBookId+"/"+fileName;
						File file = new File(filePath);
						// A record whose file is gone cannot be resumed, so the record is dropped
						// and the download restarts from zero.
						if(!file.exists()){
							dao.delete(this.spBookId);
							realDownload();
						}else{
//如果有该文档记录先取出当前下载量						
							DownloadTask dt = dao.getInfo(this.spBookId);
							// This overwrites the fileSize that execute just took from the content
							// length with the stored total.
							this.setFileSize(dt.getFileSize());
							this.setCurrSize(dt.getCurrSize());
							this.setFilePath(dt.getFilePath());
//设置状态为3							
							this.state = DOWNLOADING;
							try {
//从上次中断的位置继续下载
								this.raFile = new RandomAccessFile(filePath, "rwd");
								setConnection();
								// Requests only the remaining bytes: with currSize 300 and
								// fileSize 1000 the header is "bytes=300-1000", and the seek puts
								// writes at byte 300.
								this.conn.setRequestProperty("RANGE", "bytes=" + this.getCurrSize() + "-" + this.getFileSize());		
								this.raFile.seek(this.getCurrSize());
							} catch (Exception e) {
								this.getCallbackContext().error("下载失败");
								e.printStackTrace();
							}
						}
					}else{		
						// No record exists, so this is a fresh download through realDownload.
						this.finishFlag = false;
						realDownload();  //该图书没有下载记录，重新下载
					}
				
				} catch (Exception e1) {
					e1.printStackTrace();
				}
	}

	/**
	 * Runs the whole download on the calling thread, and ends by fetching the cover once the file
	 * is complete.
	 */
	@Override
	public void execute() {
				try {
					this.fileName = this.httpUrl.substring(this.httpUrl.lastIndexOf("/") + 1);
					
					setConnection();
//查看资源大小	
					this.fileSize = this.conn.getContentLength();
//判断SD卡空间如果小于三倍下载图书容量的大小则返回					
					if((this.fileSize*3)/(1024*1024) > Util.getSDcardSize()){
						this.getCallbackContext().error("SD卡需要"+(this.fileSize*3)/(1024*1024)+"M空间才能下载该本小说!");
						return;
					}
					// getContentLength returns -1 when the length is unknown. Because that makes
					// the space check above negative, this check is the one that stops the
					// download.
					if(this.fileSize <= 0){
						this.getCallbackContext().error("连接超时");
						return; // 判断连接状态，fileSize<=0时连接失败
					}
					setInfo();
//获得连接流					
					InputStream is = this.getConn().getInputStream();   
					// Each read returns at most 512 KiB.
					byte[] buf = new byte[512*1024]; //缓存大小
					int numWrited = 0;
					int currProgress = 0;
					boolean completed = false; //进度是否到达100%
//连接、验证连接状态					
					this.getConn().connect();
					// Any status below 400 counts as success.
					if(this.getConn().getResponseCode() < 400){
//循环当前下载状态量						
						while ((numWrited = is.read(buf))!= -1  ) {
							
							// Pause is checked after a read, so the chunk just read is dropped,
							// and the saved currSize covers only bytes already written.
							if (this.getState() == PAUSE) {
								System.out.println(this.getFileName()+"|| id: "+this.getSpBookId()+"----> 暂停");
								dao.updataInfos(this.getCurrSize(),this.getSpBookId());
								break;
							}else
							if (numWrited > 0){
								currProgress = this.getProgress();
								this.setCurrSize(this.getCurrSize() + numWrited); 
								// Integer percentage: 1,000,000 of 2,000,000 bytes gives 50. The
								// front end is notified only when this whole number changes.
								int doneProgress = (int) (this.getCurrSize()*100/this.getFileSize());
								// The record is updated for every chunk, so a crash or pause
								// resumes from the last counted chunk.
								dao.updataInfos(this.getCurrSize(),this.getSpBookId());
								if(doneProgress != currProgress){
									
									System.out.println(this.getCurrSize()+"--"+this.getFileSize()+"--"+doneProgress);
									this.setProgress(informProgress(doneProgress)); //传百分比到前台
								}
								this.raFile.write(buf, 0, numWrited);
								// Stops once the reported progress reaches 100, even if the stream
								// has more bytes.
								if(this.getProgress() == 100){
									completed = true;
									break;
								}
								
							}else{
								break;
							}

						}		
//只有进度到达100%才算完成下载，暂停或流提前结束时保留下载记录	
						if(completed){
							this.getConn().disconnect();               //连接结束，断开连接!
							dao.delete(this.spBookId);
							this.finishFlag = true;
						}
					}else{
						System.out.println("连接超时");
						this.getCallbackContext().error("连接超时");
					}
					is.close();
					this.raFile.close();
					this.getConn().disconnect();
				} catch(FileNotFoundException e){                    //控制FileNotFound错误
					
					// HttpURLConnection throws FileNotFoundException on a 404 response. The record
					// and whatever filePath names are removed so that the next attempt starts
					// over.
					try {
						dao.delete(this.spBookId);
						FileOperations fo = new FileOperations();
						fo.deleteDirectory(filePath);
						this.getCallbackContext().error("下载文件不存在，请重新点击下载");
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				} catch (Exception e) {
					System.out.println("连接超时");
					// Marks the task INTERRUPT; the Dao record stays, so a later run can resume.
					this.setState(INTERRUPT);
					System.out.println(this.getFileName()+"----> 中断或者下载找不到文件");
					this.getCallbackContext().error("连接超时");
					e.printStackTrace();
				}
				// The cover is fetched only after a completed download, once the book's streams
				// are closed.
				if(finishFlag){
					this.downloadPic(this.cover, this.spBookId);
					
				}
				return;
	}
	
	public CallbackContext getCallbackContext() {
		return this.callbackContext;
	}

//发送下载百分比到进度条

	private int informProgress(int doneProgress) throws Exception {
				// keepCallback keeps the JavaScript callback registered, so later progress and
				// error results still reach it. The percentage is returned so that the caller can
				// store it as progress.
				try {
					JSONObject progress = new JSONObject();
					progress.put("progress", doneProgress);
					progress.put("fileSize", calcFileSize(this.getFileSize()));
					progress.put("currSize", calcFileSize(this.getCurrSize()));
				
					PluginResult result = new PluginResult(PluginResult.Status.OK,
							progress);
					result.setKeepCallback(true);
					this.getCallbackContext().sendPluginResult(result);
					return doneProgress;
				} catch (Exception e) {
					
					e.printStackTrace();
					throw e;
				}
	}
	
	public String  calcFileSize(float fileSize){
		
		NumberFormat ddf1= NumberFormat.getNumberInstance() ;
		ddf1.setMaximumFractionDigits(2);
		String size = ddf1.format(fileSize/(1024*1024))+"M";
		return size;
	}
	
	private boolean downloadPic(String pngUrl, int filename) {
		
		// The cover is saved as <spBookId>.jpg in this folder.
		File dir = new File(Environment.getExternalStorageDirectory()
				+ "/appcarrier/bookclub/image/");
		if (!dir.exists())
			dir.mkdirs();
		
		try {
			URL url = new URL(pngUrl);
			URLConnection con = url.openConnection();
			
			int sourceFileLength = con.getContentLength();

			con.setConnectTimeout(5 * 1000);

			InputStream is = con.getInputStream();
			byte[] bs = new byte[1024];
//			长度标识
			int len;
//			创建目录
			File sf = new File(dir.getPath());
			if (!sf.exists()) {
				sf.mkdirs();
			}
			OutputStream os = new FileOutputStream(sf.getPath() + "/"+filename+".jpg");

			while ((len = is.read(bs)) != -1) {
				os.write(bs, 0, len);
			}

			File targetFile = new File(sf.getPath() + "/"+filename+".jpg");

			Long targetFileLength = targetFile.length();		
			os.close();
			is.close();

			// True only when the bytes on disk equal Content-Length; an unknown length (-1) gives
			// false.
			return sourceFileLength == targetFileLength ? true : false;

		} catch (Exception e) {
			System.out.println("图片未下");
			e.printStackTrace();
			try {
				return false;

			} catch (Exception e1) {
				e.printStackTrace();
			}
			return false;
		}
	}
	
//设置新记录在temp中并设置长度	
	private void realDownload(){
		
		// Creates Temp/<spBookId>, saves a record with the current sizes, and sets the file to its
		// full length. The file pointer starts at 0, so a fresh download writes from the start.
		String tempPath = Environment.getExternalStorageDirectory()+"/Temp/"+this.spBookId;
		File tmpFile = new File(tempPath);
		if(!tmpFile.exists()){
			
			tmpFile.mkdirs();
		}
		// getFileName() is set at the start of execute, so this path depends on execute having run
		// first.
		this.filePath = tempPath + "/" + this.getFileName();
		
		try {
			dao.saveInfo(new DownloadTask(this.httpUrl, this.spBookId, this.fileSize, this.currSize, this.filePath));
      this.raFile = new RandomAccessFile(this.filePath, "rwd");
      this.raFile.setLength(this.fileSize);	
		} catch (Exception e) {
			this.getCallbackContext().error("下载失败");
			e.printStackTrace();  			
		}	
	}
	
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public long getFileSize() {
		return fileSize;
	}
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
	public long getCurrSize() {
		return currSize;
	}
	public void setCurrSize(long currSize) {
		this.currSize = currSize;
	}
	public int getProgress() {
		return progress;
	}
	public void setProgress(int progress) {
		this.progress = progress;
	}
	public HttpURLConnection getConn() {
		return conn;
	}
	public void setConn(HttpURLConnection conn) {
		this.conn = conn;
	}
	public void setCallbackContext(CallbackContext callbackContext) {
		this.callbackContext = callbackContext;
	}
	public String getHttpUrl() {
		return httpUrl;
	}
	public void setHttpUrl(String httpUrl) {
		this.httpUrl = httpUrl;
	}
	public int getSpBookId() {
		return spBookId;
	}
	public void setSpBookId(int spBookId) {
		this.spBookId = spBookId;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	
			
}
