/*
 * Runs the app under Robolectric on local book files and checks what the page-facing plugins
 * return for them. Each test writes or copies a file under the books folder, opens it through the
 * activity as an outside app would, and waits for the import. It then reads the result three ways:
 * plugin answers through Launcher.exec, chapter rows through DbOption, and the files the app
 * writes. Plugin answers are strings that start with a status word and a space, which json strips.
 * These tests rely on Launcher.resetDevice and the startup call in setUp having run first.
 */
package com.zallario.plugins.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import start.Launcher;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.zallario.ebook.YDSYH131.YDSYH131Activity;
import com.zallario.plugins.bean.ChapterBean;
import com.zallario.plugins.db.impl.DbOption;

@RunWith(RobolectricTestRunner.class)
public class LocalBooksTest {
	private File books;

	@Before
	public void setUp() throws Exception {
		// Clears the device state and launches with no file before startup runs, so no test sees
		// books, databases or files left by another.
		Launcher.resetDevice();
		Launcher.launch(null);
		assertEquals("[OK 1]", Launcher.exec("XxtebookInit", "startup", "[]").toString());
		// Test files go under the sdcard books folder; mkdirs ensures it exists for write.
		books = new File(Launcher.SDCARD, "books");
		books.mkdirs();
	}

	/** Opens the file as the system would, and returns the app's answer on how it was opened. */
	private JSONObject open(File file) throws Exception {
		// The import runs off the calling thread, so the activity's static OPEN_WAY_RETURN stays 0
		// until it ends, and the loop polls it through waitFor.
		final YDSYH131Activity activity = Launcher.launch(file);
		assertTrue(Launcher.waitFor(new Launcher.Condition() {
			public boolean holds() {
				return YDSYH131Activity.OPEN_WAY_RETURN != 0;
			}
		}));
		JSONObject way = new JSONObject(json(Launcher.exec("XxtebookManager", "getAppOpenWay", "[]").get(0)));
		// Every successful open in these tests expects openWayReturn 6; the content link test
		// instead expects 9 in OPEN_WAY_RETURN.
		assertEquals(6, way.getInt("openWayReturn"));
		// The novel id in the answer must match the activity's own, so chapter lookups by that id
		// find the imported book.
		assertEquals(activity.getNovelId(), way.getString("novelId"));
		return way;
	}

	/**
	 * Drops the status word and the space after it, for example "OK {\"a\":1}" becomes
	 * "{\"a\":1}"; the result is still JSON text, which callers parse.
	 */
	private static String json(String result) {
		return result.substring(result.indexOf(' ') + 1);
	}

	private static List<String> titles(String novelId) {
		List<String> names = new ArrayList<String>();
		// Chapter names come back in the order searchAllChapters returns them, which the asserts
		// treat as reading order.
		for (ChapterBean chapter : new DbOption(YDSYH131Activity.xxteActivity).searchAllChapters(novelId)) {
			names.add(chapter.getName());
		}
		return names;
	}

	/** The text that ContentManager readContent hands to the page for the novel's chapter at index. */
	private static String chapterText(String novelId, int index) throws Exception {
		ChapterBean chapter = new DbOption(YDSYH131Activity.xxteActivity).searchAllChapters(novelId).get(index);
		// readContent takes the chapter md5 and the novel id as a JSON array, in that order.
		String content = json(Launcher.exec("ContentManager", "readContent",
				new JSONArray().put(chapter.getMd5()).put(novelId).toString()).get(0));
		// The content arrives as a quoted JSON string, so wrapping it in brackets and reading
		// element 0 undoes the escaping; "\"a\\nb\"" yields a, newline, b.
		return new JSONArray("[" + content + "]").getString(0);
	}

	private File write(String name, String text) throws Exception {
		File file = new File(books, name);
		OutputStream out = new FileOutputStream(file);
		// Writes UTF-8 with no byte order mark; the share test adds one by hand to cover that
		// case.
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file;
	}

	@Test
	public void txtWithHeadingsIsImportedAndReadBackAsUtf8() throws Exception {
		// Holds an emoji and a CJK character outside the Basic Multilingual Plane, each two UTF-16
		// chars and four UTF-8 bytes, so a decoder that splits surrogates or multibyte sequences
		// would change the text.
		String second = "夏天😀来了，𠀀字也在。";
		String novelId = open(write("book.txt", "第1章 春\n春天的文字。\n第2章 夏\n" + second + "\n")).getString("novelId");
		// Both lines that start with a 第n章 pattern become chapter titles, with the heading text
		// kept whole.
		assertEquals("[第1章 春, 第2章 夏]", titles(novelId).toString());

		String content = chapterText(novelId, 1);
		assertTrue(content, content.contains(second));
	}

	@Test
	public void txtWithoutHeadingsIsCutIntoNumberedChapters() throws Exception {
		// Builds 1000 identical lines of 52 chars each, about 52000 chars and 154000 UTF-8 bytes,
		// with no chapter heading, so the importer has to cut the text itself.
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 1000; i++) {
			text.append("没有标题的一行文字，用来测试分块。没有标题的一行文字，用来测试分块。没有标题的一行文字，用来测试分块。\n");
		}
		final String novelId = open(write("plain.txt", text.toString())).getString("novelId");
		// Chapters of a headingless file are written asynchronously, so the test waits until more
		// than 7 exist before reading the list.
		assertTrue(Launcher.waitFor(new Launcher.Condition() {
			public boolean holds() {
				return titles(novelId).size() > 7;
			}
		}));
		List<String> titles = titles(novelId);
		// Every generated title must be 第i章 with i counting from 1 and no gaps, whatever the final
		// count.
		for (int i = 1; i <= titles.size(); i++) {
			assertEquals("第" + i + "章", titles.get(i - 1));
		}
	}

	@Test
	public void epubIsImportedWhateverTheSuffixCase() throws Exception {
		// The upper-case suffix checks that the type is found regardless of case.
		File epub = new File(books, "sample.EPUB");
		InputStream in = getClass().getResourceAsStream("/books/sample.epub");
		OutputStream out = new FileOutputStream(epub);
		// Copies the resource byte by byte until read returns -1 at its end.
		for (int b; (b = in.read()) != -1;) {
			out.write(b);
		}
		out.close();
		JSONObject way = open(epub);
		// openWay 2 is what an EPUB opening gives here; the book name and chapter titles are then
		// read from the EPUB itself.
		assertEquals(2, way.getInt("openWay"));
		String novelId = way.getString("novelId");
		assertEquals("[第一章 春, 第二章 夏]", titles(novelId).toString());
		assertEquals("样书", new DbOption(YDSYH131Activity.xxteActivity).searchNovelById(novelId).getBookname());

		String content = chapterText(novelId, 1);
		assertTrue(content, content.contains("夏天的文字。"));
	}

	@Test
	public void aLinkThatNamesNoFileIsAFailedImport() throws Exception {
		// A content URI with no file path behind it; the activity is built straight from the
		// intent rather than through open, which would assert success.
		Robolectric.buildActivity(YDSYH131Activity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("content://downloads/book.txt"))).setup();
		assertTrue(Launcher.waitFor(new Launcher.Condition() {
			public boolean holds() {
				return YDSYH131Activity.OPEN_WAY_RETURN != 0;
			}
		}));
		// 9 is the return this failed import sets, where a successful open gives 6.
		assertEquals(9, YDSYH131Activity.OPEN_WAY_RETURN);
	}

	@Test
	public void bundledDatabaseIsRegisteredAndBundledChaptersRead() throws Exception {
		// A first install, before the web view has made the database folder.
		Launcher.delete(new File(Launcher.APP_DATA, "app_database/file__0"));
		// Startup must rebuild the database folder removed above and register the bundled database
		// before the web view would.
		assertEquals("[OK 1]", Launcher.exec("XxtebookInit", "startup", "[]").toString());
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Launcher.APP_DATA + "/app_database/Databases.db", null,
				SQLiteDatabase.OPEN_READONLY);
		// The Databases index must map the name xxtebook to the relative path xxtebook.db,
		// matching the file copied into file__0.
		Cursor cursor = db.rawQuery("select path from Databases where name = 'xxtebook'", null);
		assertTrue(cursor.moveToFirst());
		assertEquals("xxtebook.db", cursor.getString(0));
		db.close();
		assertTrue(new File(Launcher.APP_DATA, "app_database/file__0/xxtebook.db").isFile());

		assertEquals("[OK \"hi\"]", Launcher.exec("XxtebookInit", "update", "[\"hi\"]").toString());
		assertEquals("[OK \"info\"]", Launcher.exec("XxtebookInit", "getInfo", "[]").toString());
		assertEquals("[OK \"打包的加密章节：第一章\"]", Launcher.exec("XxtebookInit", "getChapter", "[\"c1\"]").toString());
		// A chapter id with a parent directory step is refused with a JSON_EXCEPTION status
		// instead of being read from outside the chapter folder.
		assertEquals("JSON_EXCEPTION", Launcher.exec("XxtebookInit", "getChapter", "[\"../c1\"]").get(0).split(" ")[0]);
		// An empty novel id makes readContent read the bundled chapter for this md5 rather than a
		// downloaded one.
		assertEquals("[OK \"第一章 内容\\n这是打包在应用里的章节。\"]",
				Launcher.exec("ContentManager", "readContent", "[\"0123456789abcdef0123456789abcdef0\",\"\"]").toString());
	}

	@Test
	public void bookIsSharedAsEpubByFileAndMailButNotWithoutWeChat() throws Exception {
		// A UTF-8 file that starts with a byte order mark: its first heading still counts.
		String novelId = open(write("书.txt", "\uFEFF第1章 春\n春天的文字。\n第2章 夏\n夏天的文字。\n")).getString("novelId");
		// Share type 4 answers with the path of a generated EPUB, as a quoted JSON string.
		String path = json(Launcher.exec("BookManager", "share", "[\"" + novelId + "\",\"书\",4]").get(0));
		ZipFile epub = new ZipFile(new JSONArray("[" + path + "]").getString(0));
		Enumeration<? extends ZipEntry> entries = epub.entries();
		ZipEntry first = entries.nextElement();
		// The first entry must be mimetype and stored uncompressed, as the EPUB container format
		// requires.
		assertEquals("mimetype", first.getName());
		assertEquals(ZipEntry.STORED, first.getMethod());
		StringBuilder all = new StringBuilder();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			if (entry.getName().endsWith(".html") || entry.getName().endsWith(".ncx")) {
				// The \A delimiter makes next return the whole entry in one token.
				all.append(new Scanner(epub.getInputStream(entry), "UTF-8").useDelimiter("\\A").next());
			}
		}
		epub.close();
		// Checks that body text of both chapters and the second heading reach the HTML and NCX
		// entries; indexOf > 0 works because the markup always comes before any text.
		assertTrue(all.toString(), all.indexOf("春天的文字。") > 0 && all.indexOf("夏天的文字。") > 0 && all.indexOf("第2章 夏") > 0);

		// Type 2 fails with ERROR 2 on this device, while type 1 succeeds and opens a system
		// chooser.
		assertEquals("[ERROR 2]", Launcher.exec("BookManager", "share", "[\"" + novelId + "\",\"书\",2]").toString());
		assertEquals("[OK \"1\"]", Launcher.exec("BookManager", "share", "[\"" + novelId + "\",\"书\",1]").toString());
		Intent chooser = shadowOf(YDSYH131Activity.xxteActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// An unknown novel id gives ERROR 3 and starts no activity, which the null from
		// getNextStartedActivity confirms.
		assertEquals("[ERROR 3]", Launcher.exec("BookManager", "share", "[\"99\",\"无\",1]").toString());
		assertNull(shadowOf(YDSYH131Activity.xxteActivity).getNextStartedActivity());
	}
}
