/*
 * A background loop that compares a remote web-content version with the one stored locally and,
 * when the remote one is higher, downloads, unpacks and installs a zip into the app cache. The
 * steps share instance fields. sendRequest must run before selectSetting, because the package URL
 * is built from bookWeb, and selectSetting creates the DataService that the download callback
 * uses. Fields persist between rounds, so a response other than 200 leaves the previous value in
 * place.
 */
package com.zallario.plugins.update;

import android.content.Context;

import com.zallario.plugins.appinstall.DownloadProgressListener;
import com.zallario.plugins.appinstall.Downloader;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * 定时升级线程
 */
public class UpgradeThread extends Thread {

	// for upgrade
	private String appId;
	private String webVersion;
	private String apkVersion;
	private String asset;
	private String asseturl;
	private String bookAPK;
	private String bookWeb;
	private Context context;
	private DataService ds;

	// 构造函数
	public UpgradeThread(Context context) {
		this.context = context;
	}

	/**
	 * 线程事件中执行功能
	 */
	public void run() {
		try {
			while (true) {
				upgrade(context);
				// 6000000 ms is 100 minutes. An exception here, such as an interrupt during sleep,
				// leaves the loop and ends the thread, while errors inside upgrade are caught
				// there.
				Thread.sleep(6000000);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 功能：如需升级则升级html
	 */
	private void upgrade(Context context) throws Exception {
		// 根据appid查询所需版本，设置当前app的app版本和html版本

		try {
			// 向网站发送请求获得最后更新信息。
			sendRequest();
			// 通过appid查询所需版本。设置asseturl
			selectSetting();
			// 远程html版本较新时升级html
			if (Integer.valueOf(bookWeb) > Integer.valueOf(webVersion)) {
				// Reached only when Integer.valueOf finds the remote version numerically higher,
				// so 10 beats 9. A null or non-numeric value throws, is caught below, and skips
				// this round.
				String sdcardpath = "/sdcard/appcarrier/update/" + appId;
				File updateDir = new File(sdcardpath);
				if (!updateDir.exists()) {
					updateDir.mkdirs();
				}
				download(asseturl, null, updateDir, context, "2");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 下载html升级包，下载完成后解压、复制到缓存目录并记录新版本
	 */
	private void download(final String path, String fileName, final File dir,
			final Context context, String type) {
		Downloader loader = new Downloader(context, path, dir, fileName, 5);
		final FileOperations fOperations = new FileOperations();
		// The size is read before the download starts so the listener can recognise completion by
		// an exact match of the reported size.
		final int length = loader.getFileSize();
		try {
			loader.download(new DownloadProgressListener() {
				@Override
				public void onDownloadSize(int i) {
					if (length == i) {
						// The archive is expected under the URL's last segment, for example
						// 12.zip, and is extracted into the directory it was downloaded to.
						File zipFile = new File(dir
								+ "/"
								+ path.substring(path.lastIndexOf("/") + 1,
										path.length()));
						FileOperations.decompress(zipFile, dir);
						fOperations.copyFileList(context, dir.getPath());
						String sql = "update Setting set value = '" + bookWeb
								+ "' where name = 'webversion'";
						ds.updateValue(sql);
						// Deleting the download directory last removes both the zip and its
						// extracted copy before the next round.
						fOperations.delete(dir);

					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 功能：向网站发送请求查询apk最后升级版本和html最后升级版本
	 * 
	 */
	private void sendRequest() throws Exception {

		// 从网站获得版本信息
		String httpapkUrl = "http://www.update-host.example/index.php/upgrade/getsetting?itemName=bookAPK";
		String httpurlweb = "http://www.update-host.example/index.php/upgrade/getsetting?itemName=bookWeb";

		HttpGet requestapk = new HttpGet(httpapkUrl);
		// 连接参数
		HttpParams httpParameters = new BasicHttpParams();
		// 设置连接超时和Socket超时
		HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
		// Both requests share this client and its 5-second connect and read timeouts. The finally
		// block shuts the client down even when a request throws.
		HttpConnectionParams.setSoTimeout(httpParameters, 5000);

		DefaultHttpClient dClient = new DefaultHttpClient(httpParameters);
		try {
			HttpResponse httpapkResponse = dClient.execute(requestapk);
			if (httpapkResponse.getStatusLine().getStatusCode() == 200) {
				// 将服务器响应内容转换成需要的String
				bookAPK = EntityUtils.toString(httpapkResponse.getEntity());
			}
			HttpGet requestWeb = new HttpGet(httpurlweb);

			HttpResponse httpWebResponse = dClient.execute(requestWeb);
			if (httpWebResponse.getStatusLine().getStatusCode() == 200) {
				// 将服务器响应内容转换成需要的String
				bookWeb = EntityUtils.toString(httpWebResponse.getEntity());
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// 断开网络连接
			dClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * 功能：查询本地设置
	 */
	private void selectSetting() throws Exception {
		try {
			ds = new DataService(context);
			String sqlId = "select value from Setting where name = 'appId'";
			String sqlWeb = "select value from Setting where name = 'webversion'";
			String sqlApk = "select value from Setting where name = 'apkversion'";
			appId = ds.getParamValue(sqlId);
			// Each lookup runs only if the previous value was not empty, so asseturl is rebuilt
			// only when all three settings exist.
			if (!"".equals(appId)) {
				webVersion = ds.getParamValue(sqlWeb);
				if (!"".equals(webVersion)) {
					apkVersion = ds.getParamValue(sqlApk);
					if (!"".equals(apkVersion)) {
						// 获得所需apk版本和html版本
						asseturl = "http://www.update-host.example/upgrade/"
							+ apkVersion + "/" + bookWeb + ".zip";
					}
				}
			}
		} catch (Exception e) {
			throw e;
		}
	}
}
