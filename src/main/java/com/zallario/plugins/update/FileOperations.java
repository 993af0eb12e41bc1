/*
 * File-system helpers for the update flow: deleting files and directory trees, copying files,
 * listing a directory, extracting zip archives, opening a package-install view and reading the
 * installed version name. In the usual sequence, decompress unpacks an archive into a working
 * directory. copyFileList then mirrors its css, images, lib and content/gallery folders and
 * index.html into the app cache under www, and delete removes the working directory. Both
 * extractors check each entry path with isInsideDir and skip entries that would land outside the
 * target. Most methods print I/O failures instead of throwing.
 */
package com.zallario.plugins.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

@SuppressWarnings("deprecation")
public class FileOperations {
	int count = 0;

	/**
	 * Returns true only when the path named an existing regular file. The result of File.delete is
	 * ignored, so true means a delete was attempted. Directories and missing paths give false.
	 */
	public boolean deleteFile(String filepath) {
		boolean statu = false;
		File file = new File(filepath);
		if (file.isFile() && file.exists()) {
			file.delete();
			statu = true;
		}
		return statu;
	}

	/**
	 * 根据路径删除指定的目录及其中的文件
	 * 
	 * @param sPath
	 *            要删除的目录
	 * @return 删除成功返回 true，否则返回 false。
	 */
	public boolean deleteDirectory(String sPath) {
		// 如果sPath不以文件分隔符结尾，自动添加文件分隔符
		boolean flag = false;
		if (!sPath.endsWith(File.separator)) {
			sPath = sPath + File.separator;
		}
		File dirFile = new File(sPath);
		// 如果dir对应的文件不存在，则退出
		if (!dirFile.exists() && !dirFile.isDirectory()) {
			return false;
		}
		flag = true;
		// 删除文件夹下的所有文件(包括子目录)
		File[] files = dirFile.listFiles();
		if (files != null) {
			// Works depth-first: files go through deleteFile and subdirectories recurse. The first
			// failure stops the loop, but the directory itself is still attempted below, and that
			// fails if anything is left, because File.delete removes only empty directories.
			for (int i = 0; i < files.length; i++) {
				// 删除子文件
				if (files[i].isFile()) {
					flag = deleteFile(files[i].getAbsolutePath());
					if (!flag)
						break;
				} // 删除子目录
				else {
					flag = deleteDirectory(files[i].getAbsolutePath());
					if (!flag)
						break;
				}
			}
		}
		if (!flag) {
			System.out.println("删除失败");
		}
		// 删除当前目录
		if (dirFile.delete()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 删除目录下的文件，再删除该目录
	 * 
	 * @param dir
	 *            将要删除的文件目录
	 * @return boolean 目录存在时返回true，否则返回false
	 */
	public boolean delete(File dir) {
		if (dir.exists()) {
			File[] f = dir.listFiles();
			// Clears the top-level files, then passes the path to deleteDirectory, which also
			// handles nested folders. The returned true only means the directory existed, not that
			// removal succeeded.
			for (int i = 0; i < f.length; i++) {
				deleteFile(f[i].getPath());
			}
			deleteDirectory(dir.getPath());
			return true;
		}
		return false;
	}

	// 打开APK程序代码
	public void openFile(Context context, File file) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		String type = "application/vnd.android.package-archive";
		// Uri.fromFile gives a file URI, and the package-archive MIME type routes the intent to
		// the installer. NEW_TASK lets the call start an activity from a context that is not an
		// activity.
		intent.setDataAndType(Uri.fromFile(file), type);
		context.startActivity(intent);
	}

	/**
	 * Returns bare names, not paths, in the unspecified order that listFiles gives. Callers
	 * prepend the directory themselves.
	 */
	public List<String> getFileNameList(String Path) {
		List<String> fileNameList = new ArrayList();
		File file = new File(Path);
		File[] listfile = file.listFiles();
		for (int i = 0; i < listfile.length; i++) {
			fileNameList.add(listfile[i].getName());
		}
		return fileNameList;
	}

	public void copyFile(String srcFile, String desFile) throws IOException {
		InputStream myInput = new FileInputStream(srcFile);
		OutputStream myOutput = new FileOutputStream(desFile);
		byte[] buffer = new byte[1024];
		int length;
		// Copies in 1024-byte chunks until read reports end of stream. FileOutputStream creates or
		// truncates the destination, and its parent directory must already exist.
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}
		// 关闭文件流
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}

	// 解压缩功能.
	// 将zipFile文件解压到folderPath目录下.
	public static boolean decompress(File zipFile, File folderPath) {
		// Becomes true only if every entry is handled without an IOException. Entries rejected by
		// isInsideDir are skipped silently and still count as success.
		boolean flag = false;
		ZipFile zfile = null;
		try {
			zfile = new ZipFile(zipFile);
			Enumeration zList = zfile.entries();
			ZipEntry ze = null;
			byte[] buf = new byte[4096];
			while (zList.hasMoreElements()) {
				ze = (ZipEntry) zList.nextElement();
				if (ze.isDirectory()) {
					// With folderPath /tmp/u and entry ../other/, the path /tmp/u/../other/ is
					// canonically /tmp/other, which is not under /tmp/u, so no directory is made.
					String dirstr = folderPath.getAbsoluteFile() + "/" + ze.getName();
					File f = new File(dirstr);
					if (!isInsideDir(folderPath, f)) {
						continue;
					}
					f.mkdirs();
					continue;
				}
				File outFile = new File(folderPath, ze.getName());
				if (!isInsideDir(folderPath, outFile)) {
					continue;
				}
				// 压缩包中不一定有目录项，先创建文件所在的目录
				outFile.getParentFile().mkdirs();
				InputStream is = zfile.getInputStream(ze);
				OutputStream os = new FileOutputStream(outFile);
				int readLen = 0;
				while ((readLen = is.read(buf)) > 0) {
					os.write(buf, 0, readLen);
				}
				os.flush();
				os.close();
				is.close();
			}
			zfile.close();
			flag = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return flag;
	}

	private static boolean isInsideDir(File base, File target)
			throws IOException {
		// Canonical paths resolve .. segments and symbolic links, so a name such as a/../../b is
		// compared by the place it really points to.
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// The added separator stops a sibling with a shared prefix from matching: with base
		// /data/up, the path /data/update/f gives false because it does not start with /data/up/.
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return targetPath.startsWith(basePath)
				|| (targetPath + File.separator).equals(basePath);
	}

	public String getApkVersion(Context context)
			throws PackageManager.NameNotFoundException {
		String serviceString = context.getPackageName();

		PackageInfo pInfo = context.getPackageManager().getPackageInfo(
				serviceString, PackageManager.GET_CONFIGURATIONS);
		String version = pInfo.versionName;
		return version;
	}

	public void unzip(String zipfilename, String outdirname) {
		try {
			final int BUFFER = 4096;
			int count;
			byte[] data = new byte[BUFFER];
			InputStream fis = new FileInputStream(zipfilename);
			java.util.zip.ZipInputStream zis = new java.util.zip.ZipInputStream(
					new BufferedInputStream(fis));
			ZipEntry entry;
			File baseDir;
			// outdirname is a plain string prefix for each entry name, not a joined path, so the
			// containment base is derived from it. An empty prefix means the working directory,
			// and a prefix ending in a separator means that directory. Any other prefix, such as
			// out/pre_, means its parent, here out.
			if (outdirname.length() == 0) {
				baseDir = new File("").getAbsoluteFile();
			} else if (outdirname.endsWith("/")
					|| outdirname.endsWith(File.separator)) {
				baseDir = new File(outdirname);
			} else {
				baseDir = new File(outdirname).getAbsoluteFile()
						.getParentFile();
			}
			while ((entry = zis.getNextEntry()) != null) {
				try {
					data = new byte[BUFFER];
					String strEntry = entry.getName();
					File entryFile = new File(outdirname + strEntry);
					if (baseDir == null || !isInsideDir(baseDir, entryFile)) {
						continue;
					}
					File entryDir = new File(entryFile.getParent());
					if (!entryDir.exists()) {
						entryDir.mkdirs();
					}
					FileOutputStream fos = new FileOutputStream(entryFile);
					BufferedOutputStream dest = new BufferedOutputStream(fos,
							BUFFER);
					// ZipInputStream.read returns -1 at the end of the current entry, so this loop
					// copies exactly one entry before getNextEntry advances.
					while ((count = zis.read(data, 0, BUFFER)) != -1) {
						dest.write(data, 0, count);
					}
					dest.flush();
					dest.close();
				} catch (Exception ex) {
					// A failure on one entry is printed, and the loop moves on to the next entry
					// instead of giving up on the whole archive.
					ex.printStackTrace();
				}
			}
			zis.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void copyFileList(Context context, String pathPath) {
		String targetCssFilePath = context.getCacheDir() + "/www/css/";
		String targetImagesFilePath = context.getCacheDir() + "/www/images/";
		String targetJsFilePath = context.getCacheDir() + "/www/lib/";
		String targetIndexPath = context.getCacheDir() + "/www/index.html";
		String targetGalleryFilePath = context.getCacheDir()+ "/www/content/gallery/";
		
		
		String sourceCssFilePath = pathPath + "/css/";
		String sourceImagesFilePath = pathPath + "/images/";
		String sourceJsFilePath = pathPath + "/lib/";
		String sourceIndexPath = pathPath + "/index.html";
		String sourceGalleryFilePath = pathPath + "/content/gallery/";
		
		File targetGalleryFile = new File(targetGalleryFilePath);
		if (!targetGalleryFile.exists()) {
			targetGalleryFile.mkdirs();
		}
		
		// Missing source folders are created too, so the getFileNameList calls below list an empty
		// directory rather than getting no listing.
		File sourceGalleryFile = new File(sourceGalleryFilePath);
		if (!sourceGalleryFile.exists()) {
			sourceGalleryFile.mkdirs();
		}

		File targetCssFile = new File(targetCssFilePath);
		if (!targetCssFile.exists()) {
			targetCssFile.mkdirs();
		}
		
		File sourceCssFile = new File(sourceCssFilePath);
		if (!sourceCssFile.exists()) {
			sourceCssFile.mkdirs();
		}
		
		File targetImagesFile = new File(targetImagesFilePath);
		if (!targetImagesFile.exists()) {
			targetImagesFile.mkdirs();
		}
		File sourceImagesFile = new File(sourceImagesFilePath);
		if (!sourceImagesFile.exists()) {
			sourceImagesFile.mkdirs();
		}
		File sourceJsFile = new File(sourceJsFilePath);
		if (!sourceJsFile.exists()) {
			sourceJsFile.mkdirs();
		}
		File targetJsFile = new File(targetJsFilePath);
		if (!targetJsFile.exists()) {
			targetJsFile.mkdirs();
		}
		File targetIndexFile = new File(targetIndexPath);
		if (!targetIndexFile.exists()) {
			targetIndexFile.getParentFile().mkdirs();
		}
		File sourceIndexFile = new File(sourceIndexPath);
		if (sourceIndexFile.exists()) {
			try {
				copyFile(sourceIndexPath, targetIndexPath);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		List<String> fileNameList = new ArrayList();
		fileNameList = getFileNameList(sourceGalleryFilePath);
		int i = 0;
		for (i = 0; i < fileNameList.size(); i++) {
			try {
				copyFile(sourceGalleryFilePath + fileNameList.get(i),
						targetGalleryFilePath + fileNameList.get(i));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		fileNameList.clear();
		
		
		fileNameList = getFileNameList(sourceCssFilePath);
		for (i = 0; i < fileNameList.size(); i++) {
			try {
				copyFile(sourceCssFilePath + fileNameList.get(i),
						targetCssFilePath + fileNameList.get(i));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		fileNameList.clear();
		fileNameList = getFileNameList(sourceImagesFilePath);
		for (i = 0; i < fileNameList.size(); i++) {
			try {
				copyFile(sourceImagesFilePath + fileNameList.get(i),
						targetImagesFilePath + fileNameList.get(i));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		fileNameList.clear();
		fileNameList = getFileNameList(sourceJsFilePath);
		for (i = 0; i < fileNameList.size(); i++) {
			try {
				copyFile(sourceJsFilePath + fileNameList.get(i),
						targetJsFilePath + fileNameList.get(i));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		fileNameList.clear();
	}
}
