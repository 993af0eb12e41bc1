/*
 * Extracts each .txt entry of a RAR archive into dstPath, in archive order, as fileName1.txt,
 * fileName2.txt and so on. All other entries are skipped. Failures to open or extract are printed
 * and rethrown, and the finally block closes whatever is still open.
 */
package com.zallario.plugins.tool;

import de.innosystec.unrar.Archive;
import de.innosystec.unrar.rarfile.FileHeader;

import java.io.File;
import java.io.FileOutputStream;

/**
 * @Description: 解压读取电子书rar文件工具类
 */
public class UnRarUtil {
	public static void unrar(String rarPath, String dstPath, String fileName)
			throws Exception {
		Archive a = null;
		FileOutputStream fos = null;
		try {
			a = new Archive(new File(rarPath));
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		try {
			FileHeader fh = a.nextFileHeader();
			// 序号区分输出文件，避免多个txt写入同一个txt中
			int no = 0;
			if (fh != null) {
				fh.getFileAttr();
			}
			while (fh != null) {
				String name = fh.getFileNameString();
				System.out.println(name);
				// The name test is case-sensitive, so an entry ending in ".TXT" is skipped.
				if (!name.endsWith(".txt")) {
					fh = a.nextFileHeader();
					continue;
				}
				// The counter goes up before the directory check, so a directory whose name ends
				// in ".txt" uses up a number.
				no++;

				File destFile = new File(dstPath + "/" + fileName + no + ".txt");
				if (fh.isDirectory()) {
					fh = a.nextFileHeader();
					continue;
				} else {
					// An existing file with the same numbered name is overwritten.
					fos = new FileOutputStream(destFile);
					a.extractFile(fh, fos);
					fos.close();
					fh = a.nextFileHeader();
				}
			}
			a.close();
			// Setting these to null after closing keeps the finally block from closing them a
			// second time.
			fos = null;
			a = null;
			System.out.println("小说解压完毕!");
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (fos != null) {
				try {
					fos.close();
					fos = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (a != null) {
				try {
					a.close();
					a = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

}
