/*
 * Cordova plugin that handles the "installApp" action. It shows a progress notification and
 * downloads the file at the given URL on a background thread into a folder on external storage.
 * execute must call notification() before download(), because both the worker thread and handler
 * write into the content view that notification() creates. The worker reports progress and failure
 * by posting messages to handler, which updates the progress bar and percentage text or shows a
 * toast. The plugin result is returned at once, before the download finishes.
 */
package com.zallario.plugins.appinstall;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.zallario.ebook.YDSYH131.R;
import com.zallario.ebook.YDSYH131.YDSYH131Activity;

import java.io.File;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class AppInstall extends Plugin {

	public static final String ACTION = "fileinstall";

	private NotificationManager nm;
	private Notification notification;
	private int notification_id = 1000;
	/**
	 * Total file size reported by the downloader. It is written on the worker thread and read by
	 * handler to scale the progress bar and percentage.
	 */
	private int length;

	private Context context;


	/**
	 * A Handler built with no Looper argument is bound to the looper of the thread that constructs
	 * the plugin. Messages with what=1 carry an int "size", and what=-1 signals that the download
	 * failed.
	 */
	private Handler handler = new Handler(){
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case 1:
                int size = msg.getData().getInt("size");
                notification.contentView.setProgressBar(R.id.pb, length,size, false);
                // Example: a size of 512 with a length of 2048 gives 0.25, which is shown as 25%.
                float result = (float)size/length;
                int p = (int)(result*100);
                notification.contentView.setTextViewText(R.id.down_tv, "已完成"+p+"%");
                nm.notify(notification_id, notification);
                break;
            case -1:
                Toast.makeText(context, "下载失败，请检查网络连接是否打开，或者网址是否正确。", Toast.LENGTH_LONG).show();
                break;
            }
        };
    };

	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {

		// 获得上下文
		this.context = (Context) this.cordova;
		
		PluginResult result;
		String path = null;
		
		if ("installApp".equals(action)) {
			
			try {
				
				path = args.getString(0);
			} catch (JSONException e) {
				// A missing or non-string first argument returns JSON_EXCEPTION before any
				// notification is shown or download started.
				return new PluginResult(PluginResult.Status.JSON_EXCEPTION);
			}

			// 启动通知栏
			notification();
			
			//下载应用
			download(path);
			
			// OK is returned as soon as the thread has started, so it does not mean the download
			// succeeded.
			result = new PluginResult(PluginResult.Status.OK, "done");
			
		} else {
			result = new PluginResult(PluginResult.Status.INVALID_ACTION);
		}
		return result;
	}

	/**
	 * 下载应用
	 * @param path 下载地址
	 */
	private void download(final String path) {
		File xxtsd = Environment.getExternalStorageDirectory();
		String xxtpath = xxtsd.getPath()+"/zallario/download";
		final File dir = new File(xxtpath);
		// Creates the target folder and any missing parent folders before the downloader writes
		// into it.
		if(!dir.exists()){
			dir.mkdirs();
		}
		
		new Thread(new Runnable() {
	        public void run() {
	            try {
	                Downloader loader = new Downloader(AppInstall.this.context, path, dir, null, 5);
	                // The size is read before download() starts, so the progress bar maximum is
	                // known before the first progress message arrives.
	                length = loader.getFileSize();
	                notification.contentView.setProgressBar(R.id.pb, length, 0, false);
	                loader.download(new DownloadProgressListener(){
	                    // Each callback posts the downloaded size to handler, which redraws the
	                    // notification with it.
	                    public void onDownloadSize(int size) {//可以实时得到文件下载的长度
	                        Message msg = new Message();
	                        msg.what = 1;
	                        msg.getData().putInt("size", size);
	                        handler.sendMessage(msg);
	                    }
	                });
	            } catch (Exception e) {
	                // Any exception, whether from construction, the size lookup or the download
	                // itself, is reported as what=-1.
	                Message msg = new Message();
	                msg.what = -1;
	                msg.getData().putString("error", "下载失败");
	                handler.sendMessage(msg);
	            }
	        }
	    }).start();
		 
	}

	/**
	 * 打印文件名
	 */
	public void openFile(File file) {
		System.out.println("@@@@@@@@@@@@@@@@@@@@"+file.getName());
    }
	
	/**
	 * 通知栏
	 */
	private void notification(){
		nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		//实例化通知栏
		notification = new Notification(R.drawable.icon, "下载应用", System.currentTimeMillis());  
		// FLAG_AUTO_CANCEL removes the notification when the user taps it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;  
		//对通知栏view进行填充  
		notification.contentView = new RemoteViews(context.getPackageName(), R.layout.notification);  
		
		//Intent为点击通知栏后需要调用的action  
		Intent notificationIntent = new Intent(context, YDSYH131Activity.class);  
		//PendingIntent表示延迟的Intent...  
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,  notificationIntent, 0);  
		// A tap opens YDSYH131Activity through this PendingIntent, created with request code 0 and
		// no flags.
		notification.contentIntent = contentIntent;
		//发出通知  
		nm.notify(notification_id, notification);  
	}
	
}
