/*
 * Checks book club downloads, unpacking, reading, deleting and automatic space clearing against
 * the sample site. The download helper runs a plugin, waits for its last step and checks the
 * fetched zip against the site's copy, so other tests can start from a finished download. State is
 * read straight from the app's SQLite files under app_database, with the stackroom table holding
 * shelf rows and Databases.db the web database index. Launcher.setFreeBlocks and ShadowEnvironment
 * let a test change free space and storage state.
 */
package com.zallario.plugins.shudian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import start.Launcher;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.zallario.ebook.YDSYH131.YDSYH131Activity;
import com.zallario.plugins.shudian.db.Dao;
import com.zallario.plugins.shudian.utils.DownloadTask;

@RunWith(RobolectricTestRunner.class)
public class BookClubTest {
	private static final String URL = "http://site.test/club/5001.zip";
	/**
	 * One magazine, id 5001, that every download call in this class sends.
	 */
	private static final String BOOK = "{\"id\":5001,\"url\":\"" + URL + "\",\"cover\":\"http://site.test/novel/1001/cover.jpg\"}";
	private byte[] zip;
	private File temp;

	@Before
	public void setUp() throws Exception {
		File data = Launcher.launchOnSampleData();
		// The expected bytes of the download, read from the file the site serves.
		zip = Files.readAllBytes(new File(data, "site.test/club/5001.zip").toPath());
		// The download's working file; the test expects it to hold the whole zip after a download
		// and to be gone after unpacking.
		temp = new File(Launcher.SDCARD, "Temp/5001/5001.zip");
	}

	private static String args(String json) {
		// Plugins take the book JSON as a string element of an array, so the quotes inside it are
		// escaped once more.
		return new JSONArray().put(json).toString();
	}

	private static int count(String database, String sql) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Launcher.APP_DATA + "/app_database/" + database, null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor cursor = db.rawQuery(sql, null);
		// The result of moveToFirst is not checked, so queries must always return a row; every
		// query here is a count(*).
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		db.close();
		return count;
	}

	private static int stackroom() {
		return count("file__0/xxtebook.db", "select count(*) from stackroom where apkId = 5001");
	}

	private static String last(List<String> results) {
		return results.get(results.size() - 1);
	}

	/** Runs the download action and waits for the task's last step, the cover. */
	private void download(String action) throws Exception {
		List<String> progress = Launcher.exec("DownloadPlugin", action, args(BOOK));
		// exec returns every progress message the call sent; the last must report 100.
		assertEquals(100, new JSONObject(last(progress).substring(3)).getInt("progress"));
		// The cover is fetched after the progress reaches 100, so the test waits for its file
		// before going on.
		assertTrue(Launcher.waitFor(new Launcher.Condition() {
			public boolean holds() {
				return new File(Launcher.SDCARD, "appcarrier/bookclub/image/5001.jpg").isFile();
			}
		}));
		assertArrayEquals(zip, Files.readAllBytes(temp.toPath()));
		// A finished download leaves no row in downloadlog, where resume state is kept.
		assertEquals(0, count("file__0/xxtebook.db", "select count(*) from downloadlog"));
	}

	@Test
	public void magazineIsDownloadedUnpackedOpenedAndDeleted() throws Exception {
		download("download");
		// Pausing a download that is already finished answers paused once; a second pause for the
		// same URL answers ERROR.
		assertEquals("[OK \"paused\"]", Launcher.exec("DownloadPlugin", "pause", "[\"" + URL + "\"]").toString());
		assertEquals("ERROR", Launcher.exec("DownloadPlugin", "pause", "[\"" + URL + "\"]").get(0).split(" ")[0]);

		String unpack = "{\"url\":\"" + URL + "\",\"id\":5001,\"type\":4,\"novelTitle\":\"杂志\",\"intro\":\"简介\"}";
		// Type 4 unpacks the zip into a folder named by the id with an x suffix, adds one shelf
		// row and removes the zip.
		assertEquals("OK 5001", Launcher.exec("UnzipPlugin", "storageAction", args(unpack)).get(0));
		assertEquals(1, stackroom());
		assertFalse(temp.exists());
		File shelf = new File(Launcher.SDCARD, "appcarrier/bookclub/5001x");
		assertTrue(new File(shelf, "assets/www/content/magazine.db").isFile());

		// Loading copies the magazine database into the web database folder, registers it by name
		// in Databases.db and sets openTime on the shelf row.
		assertEquals("OK null", Launcher.exec("ReadPlugin", "loadAction", "[\"5001\"]").get(0));
		assertTrue(new File(Launcher.APP_DATA, "app_database/file__0/magazine.db").isFile());
		assertEquals(1, count("Databases.db", "select count(*) from Databases where name = 'magazine'"));
		assertEquals(1, count("file__0/xxtebook.db", "select count(*) from stackroom where openTime > 0"));

		assertEquals("[OK \"5001\"]", Launcher.exec("DeletePlugin", "deleteAction", "[\"5001\",\"bookclub\",4]").toString());
		assertFalse(shelf.exists());
		assertEquals(0, stackroom());
		// After the delete, loading the same id fails with fileMissing rather than finding old
		// files.
		assertEquals("ERROR \"fileMissing\"", Launcher.exec("ReadPlugin", "loadAction", "[\"5001\"]").get(0));
		// Unpacking for an id with no downloaded zip fails with ERROR 7.
		assertEquals("ERROR 7", Launcher.exec("UnzipPlugin", "storageAction", args(unpack.replace("5001,", "7,"))).get(0));
		assertEquals("[OK \"back\"]", Launcher.exec("DownloadPlugin", "back", "[]").toString());

		// With storage removed, download refuses at once with the SD card message instead of
		// starting.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals("[ERROR \"SD卡不存在，请检查后重试\"]", Launcher.exec("DownloadPlugin", "download", args(BOOK)).toString());
	}

	@Test
	public void anInterruptedDownloadResumesWhereItStopped() throws Exception {
		temp.getParentFile().mkdirs();
		FileOutputStream part = new FileOutputStream(temp);
		// Leaves the first 100 bytes of the zip on disk and records them with the full length in
		// the task, as an interrupted download would.
		part.write(zip, 0, 100);
		part.close();
		new Dao(YDSYH131Activity.xxteActivity).saveInfo(new DownloadTask(URL, 5001, zip.length, 100, temp.getPath()));

		// The resumed file must end equal to the zip, so the download went on from byte 100
		// without adding or dropping bytes.
		download("downloadContinue");
	}

	@Test
	public void booksAreDeletedAndAutoClearedWhenSpaceRunsLow() throws Exception {
		String added = Launcher.exec("BookManager", "downlowndBook", "[\"1001\",0,\"http://site.test/novel/1001/cover.jpg\"]").get(0);
		String novelId = new JSONObject(added.substring(3)).getString("id");
		Launcher.exec("ChapterManager", "getChapter", "[\"" + novelId + "\",0]");
		Launcher.exec("ContentManager", "getContent", "[\"" + novelId + "\"]");
		File book = new File(Launcher.SDCARD, "appcarrier/bookclub/" + novelId);
		assertTrue(book.isDirectory());
		// Deleting a novel removes its folder under appcarrier/bookclub and its novel row.
		assertEquals("OK \"小说删除完毕！true\"", Launcher.exec("ShupengSearchApiPlugin", "deleteAction", "[" + novelId + "]").get(0));
		assertFalse(book.exists());
		assertEquals(0, count("file__0/xxtebook.db", "select count(*) from novel"));

		download("download");
		Launcher.exec("UnzipPlugin", "storageAction", args("{\"url\":\"" + URL + "\",\"id\":5001,\"type\":4,\"novelTitle\":\"杂志\",\"intro\":\"\"}"));
		// With 400 × 256 free blocks the clear answers 2 and keeps the magazine.
		Launcher.setFreeBlocks(400 * 256);
		assertEquals("OK 2", Launcher.exec("AutoClearPlugin", "autoClearAction", "[]").get(0));
		assertEquals(1, stackroom());
		// With 100 × 256 free blocks the clear answers 1 and removes both the shelf row and the
		// unpacked folder.
		Launcher.setFreeBlocks(100 * 256);
		assertEquals("OK 1", Launcher.exec("AutoClearPlugin", "autoClearAction", "[]").get(0));
		assertEquals(0, stackroom());
		assertFalse(new File(Launcher.SDCARD, "appcarrier/bookclub/5001x").exists());
	}

	@Test
	public void twoQuickDeletesEachEmptyTheirOwnFolder() throws Exception {
		File club = new File(Launcher.SDCARD, "appcarrier/bookclub/7");
		File shop = new File(Launcher.SDCARD, "appcarrier/shudian/8");
		club.mkdirs();
		shop.mkdirs();
		// send starts the first delete without waiting, so the second one runs while the first is
		// still in progress.
		String first = Launcher.send("DeletePlugin", "deleteAction", "[\"7\",\"bookclub\",1]");
		assertEquals("[OK \"8\"]", Launcher.exec("DeletePlugin", "deleteAction", "[\"8\",\"shudian\",1]").toString());
		// await returns the first delete's answer, which must still name its own id 7.
		assertEquals("[OK \"7\"]", Launcher.await(first).toString());
		assertFalse(club.exists());
		// Each delete emptied its own folder, so the two calls did not share their id or type.
		assertFalse(shop.exists());
	}
}
