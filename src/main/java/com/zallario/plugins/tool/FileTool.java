/*
 * Static helpers for files on external storage, plus a few device checks. createNovelDir builds
 * the folder for one novel under the SD card root plus NOVEL_ROOT_PATH, and both writeChapterFile
 * and readChapterFile go through it, so they always agree on where chapter files live. Other
 * helpers hash bytes to an MD5 hex string, read a whole asset as UTF-8 text, look for a package
 * among the installed ones, and copy a stream into an image file under Util.IMAGE_PATH.
 * checkSimCard reads the static context, which only the constructor sets, so a FileTool must be
 * built before calling it.
 */
package com.zallario.plugins.tool;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class FileTool {
	/**
	 * Shared by every instance; each new FileTool overwrites it. Until one is built it stays null,
	 * and checkSimCard then hits an exception, catches it and returns false.
	 */
	private static Context context;
	public FileTool(Context context) {
		FileTool.context = context;
	}

	/**
	 * 小说文件放置的根路径
	 */
	public final static String NOVEL_ROOT_PATH = "/appcarrier/bookclub";

	/**
	 * @return 检验当前的SD卡是否有效
	 */
	public static boolean isExistsSDCard() {
		String sdCardstate = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts, so a card mounted read-only also gives false.
		return Environment.MEDIA_MOUNTED.equals(sdCardstate) ? true : false;
	}

	/**
	 * @return SD卡的根目录
	 */
	public static String getSDCardPath() {
		return Environment.getExternalStorageDirectory().toString();
	}

	/**
	 * The 16 digest bytes each become two lowercase hex characters, high nibble first, giving 32
	 * characters; for example byte 0xA5 gives "a5". Any exception is printed and null is returned.
	 */
	public static String getMD5(byte[] source) {
		String s = null;
		char hexDigits[] = { // 用来将字节转换成 16 进制表示的字符
				'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
		try {
			java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
			md.update(source);
			byte tmp[] = md.digest(); // MD5 的计算结果是一个 128 位的长整数，
			// 用字节表示就是 16 个字节
			char str[] = new char[16 * 2]; // 每个字节用 16 进制表示的话，使用两个字符，
			// 所以表示成 16 进制需要 32 个字符
			int k = 0; // 表示转换结果中对应的字符位置
			for (int i = 0; i < 16; i++) { // 从第一个字节开始，对 MD5 的每一个字节
				// 转换成 16 进制字符的转换
				byte byte0 = tmp[i]; // 取第 i 个字节
				// The byte is sign-extended to int before the shift, so the & 0xf mask is what
				// keeps the index in 0..15; for (byte)0xF0 it yields 15, giving 'f'.
				str[k++] = hexDigits[byte0 >>> 4 & 0xf]; // 取字节中高 4 位的数字转换,
				// >>> 为逻辑右移，将符号位一起右移
				str[k++] = hexDigits[byte0 & 0xf]; // 取字节中低 4 位的数字转换
			}
			s = new String(str); // 换后的结果转换为字符串

		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}



	/**
	 * @param novelId
	 *            小说的ID，在SD卡上面创建该小说文件的存放路径
	 */
	public static String createNovelDir(String novelId) {
		String sdCardPath = getSDCardPath();
		// Gives SD root + NOVEL_ROOT_PATH + "/" + novelId; the result of mkdirs is not checked, so
		// the returned path may still not exist.
		File filePath = new File(sdCardPath + NOVEL_ROOT_PATH
				+ "/" + novelId);
		if (!filePath.exists()) {
			filePath.mkdirs();
		}
		return filePath.getAbsolutePath();
	}

	/**
	 * @param novel
	 *            小说的id
	 * @param fileName
	 *            写入的文件名称
	 * @param content
	 * @throws IOException
	 *             讲content的内容写入到fileName的中去
	 */
	public static void writeChapterFile(String novel, String fileName,
			String content) throws IOException {
		String filePath = createNovelDir(novel);
		File file = new File(filePath + "/" + fileName);
		FileWriter fileWriter = new FileWriter(file);
		fileWriter.write(content);
		fileWriter.flush();
		fileWriter.close();
	}

	/**
	 * @param novelId
	 *            小说id(相当于创建的文件夹）
	 * @param fileName
	 *            读取的文件名称
	 * @return 读取fileName中的内容
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public static String readChapterFile(String novelId, String fileName)
			throws IOException, FileNotFoundException {
		StringBuffer sb = new StringBuffer();
		// Reading also goes through createNovelDir, so the novel folder is created even when only
		// a read is done.
		String filePath = createNovelDir(novelId);
		File file = new File(filePath + "/" + fileName);
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				new FileInputStream(file)));
		// readLine drops line endings and each line gets "\n" back, so "\r\n" becomes "\n" and a
		// last line without an ending gains one; an empty file gives "".
		while (true) {
			String s = reader.readLine();
			if (s == null)
				break;
			sb.append(s);
			sb.append("\n");
		}
		reader.close();
		return sb.toString();
	}

	// 从asset中读取小说章节内容
	public String readFileFromAsset(Context context, String name) {
		InputStream is = null;
		try {
			is = context.getAssets().open(name);
			// The whole asset is read, whatever available() says. Any failure prints the trace and
			// returns null.
			byte[] buffer = Util.readInputStream(is);
			return new String(buffer, "UTF-8");

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * 检查SIM状态
	 *
	 * @return true sim卡可用
	 */
	public static boolean checkSimCard() {
		boolean b = false;
		try {
			TelephonyManager telManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// False for every SIM state other than SIM_STATE_READY.
			b = TelephonyManager.SIM_STATE_READY == telManager.getSimState() ? true : false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return b;
	}


	public static boolean checkIsInstalled(PackageManager pkgmanage,
											String plugin) {
		boolean isInstalled = false;
		String tempPackageName = "";
		// Scans the whole installed list each call; the cost grows with the number of packages.
		List<PackageInfo> packInfos = pkgmanage.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		for (PackageInfo temp : packInfos) {
			tempPackageName = temp.packageName;
			// The whole package name must match. GET_UNINSTALLED_PACKAGES also lists packages
			// removed with their data kept.
			if (plugin.equals(tempPackageName)) {
				isInstalled = true;
				break;
			}
		}

		return isInstalled;
	}


	/**
	 * Copies input into Util.IMAGE_PATH/name in 5 KB chunks and returns that absolute path, or
	 * null after any exception; the caller's stream is closed through its buffered wrapper.
	 */
	public static String writeImageFile(String name, InputStream input) {
		String value = null;
		BufferedInputStream bufferedInput = null;
		BufferedOutputStream bufferedOutput = null;
		FileOutputStream output = null;

		try {
			bufferedInput = new BufferedInputStream(input);
			File file = new File(Util.IMAGE_PATH);
			if (!file.exists()) {
				file.mkdirs();
			}
			value = file.getAbsolutePath() + "/" + name;

			output = new FileOutputStream(value);
			bufferedOutput = new BufferedOutputStream(output);
			byte[] buffer = new byte[5 * 1024];
			int len = -1;
			while ((len = bufferedInput.read(buffer)) != -1) {
				bufferedOutput.write(buffer, 0, len);
			}
			bufferedOutput.flush();
		} catch (Exception e) {
			System.out.println("异常");
			// Cleared here so a caller never gets the path of a write that failed partway, even
			// though a partial file may stay on disk.
			value = null;
			e.printStackTrace();
		} finally {
			try {
				if (bufferedOutput != null) {
					bufferedOutput.close();
				}
				if (output != null) {
					output.close();
				}
				if (bufferedInput != null) {
					bufferedInput.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return value;
	}


}
