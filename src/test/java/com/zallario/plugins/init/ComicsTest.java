/*
 * Robolectric tests for the comic, magazine and scanned-book plugin flows, run on sample site
 * files in a data directory. Each test adds a book through a plugin action and drives further
 * actions through Launcher. It then checks rows in the app's SQLite database and image files on
 * the simulated SD card. Some flows finish inside a WebView, so a test plays the page's script
 * itself: it calls the WebChromeClient prompt hook or a registered JavaScript bridge with the
 * saved page markup. CreatedWebViews.loaded lists the WebViews the code creates, and the tests
 * read them by index.
 */
package com.zallario.plugins.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import start.Launcher;
import start.StubServer;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CreatedWebViews.class)
public class ComicsTest {
	/**
	 * JsPromptResult needs a receiver, and the tests never check the prompt's answer, so this one
	 * does nothing.
	 */
	private static final JsResult.ResultReceiver ANSWERED = new JsResult.ResultReceiver() {
		public void onJsResultComplete(JsResult result) {
		}
	};
	/**
	 * Root of the sample site files. A test can rewrite a file here to change what later fetches
	 * read.
	 */
	private File data;

	@Before
	public void setUp() throws Exception {
		data = Launcher.launchOnSampleData();
		// Cleared so that index 0 is the first WebView created by this test.
		CreatedWebViews.loaded.clear();
	}

	/** The first column of a query on the app's database. */
	private static List<String> rows(String sql, String... args) {
		// Opens a new read-only connection on each call, so every query sees what the app has
		// committed up to that point.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Launcher.APP_DATA + "/app_database/file__0/xxtebook.db", null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor cursor = db.rawQuery(sql, args);
		List<String> rows = new ArrayList<String>();
		while (cursor.moveToNext()) {
			rows.add(cursor.getString(0));
		}
		cursor.close();
		db.close();
		return rows;
	}

	private static List<String> md5s(String novelId) {
		// The md5 of every chapter across all of the book's seasons, one row per chapter.
		return rows("select c.md5 from chapter c, season s where c.seasonId = s._id and s.novelId = ?", novelId);
	}

	private static String add(String service, String action, String spBookId) throws Exception {
		// The arguments are a JSON array of spBookId and an empty string. A reply such as OK
		// {"id":"12"} gives "12" once the three characters "OK " are dropped.
		String added = Launcher.exec(service, action, "[\"" + spBookId + "\",\"\"]").get(0);
		return new JSONObject(added.substring(3)).getString("id");
	}

	private static void assertImagesStored(String novelId, int count) {
		List<String> md5s = md5s(novelId);
		assertEquals(count, md5s.size());
		for (String md5 : md5s) {
			// Images are split by the first two characters of the md5: an md5 starting "ab" is
			// stored as bookclub/<novelId>/ab/<md5>.
			assertTrue(md5, new File(Launcher.SDCARD, "appcarrier/bookclub/" + novelId + "/" + md5.substring(0, 2) + "/" + md5).isFile());
		}
	}

	/** What the page's script hands to the app: the loaded page's markup. */
	private String page(String url) throws Exception {
		// Drops the scheme so the URL's host and path become a path under data, then wraps the
		// file's text in a head element.
		return "<head>" + StubServer.read(new File(data, url.replace("http://", ""))) + "</head>";
	}

	@Test
	public void comicGetsSeasonsPagesAndImages() throws Exception {
		String novelId = add("CartoonPlugin", "downloadCartoon", "2001");
		// OK "2" is the success reply; the two queries below check what was stored.
		assertEquals("[OK \"2\"]", Launcher.exec("CartoonPlugin", "getSeason", "[\"" + novelId + "\",0]").toString());
		List<String> seasons = rows("select _id from season where novelId = ?", novelId);
		assertEquals("[第1话, 第2话]", rows("select seasonTitle from season where novelId = ?", novelId).toString());

		assertEquals("[OK \"2\"]", Launcher.exec("CartoonPlugin", "getChapter", "[\"" + novelId + "\",\"" + seasons.get(0) + "\"]").toString());
		assertEquals("[第1页, 第2页, 第3页]", rows("select chapterTitle from chapter where seasonId = ?", seasons.get(0)).toString());
		// In this sample set the second season's page fetch replies ERROR 1, while the first
		// season succeeded.
		assertEquals("[ERROR 1]", Launcher.exec("CartoonPlugin", "getChapter", "[\"" + novelId + "\",\"" + seasons.get(1) + "\"]").toString());

		String chapterId = rows("select _id from chapter where seasonId = ?", seasons.get(0)).get(0);
		String one = Launcher.exec("CartoonPlugin", "downloadOneImage", "[\"" + novelId + "\",\"" + chapterId + "\"]").get(0);
		// A single page image comes back as OK followed by a quoted .png path.
		assertTrue(one, one.startsWith("OK ") && one.endsWith(".png\""));
		assertEquals("[OK \"2\"]", Launcher.exec("CartoonPlugin", "getCartoonImage", "[\"" + novelId + "\",\"" + seasons.get(0) + "\"]").toString());
		// After the whole season is fetched, all three chapter md5s have files on the card.
		assertImagesStored(novelId, 3);

		// Pausing replies OK "4", and a novel id that does not exist, 77, replies ERROR 1.
		assertEquals("[OK \"4\"]", Launcher.exec("CartoonPlugin", "pauseDownloadImage", "[]").toString());
		assertEquals("[ERROR 1]", Launcher.exec("CartoonPlugin", "getSeason", "[\"77\",0]").toString());
		// With external storage removed, the same single-image request now replies ERROR 5.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals("[ERROR 5]", Launcher.exec("CartoonPlugin", "downloadOneImage", "[\"" + novelId + "\",\"" + chapterId + "\"]").toString());
	}

	@Test
	public void aSerialComicGetsOnlyItsNewSeasons() throws Exception {
		// Final so that the polling Condition below can read it.
		final String novelId = add("CartoonPlugin", "downloadCartoon", "2001");
		Launcher.exec("CartoonPlugin", "getSeason", "[\"" + novelId + "\",0]");
		// Overwrites the sample index with three seasons; the first two match the original ones.
		FileOutputStream index = new FileOutputStream(new File(data, "site.test/comic/2001/index.html"));
		index.write(("<html><body><ul class=\"seasons\"><li><a href=\"s1/1\">第1话</a></li><li><a href=\"s2/1\">第2话</a></li>"
				+ "<li><a href=\"s3/1\">第3话</a></li></ul></body></html>").getBytes("UTF-8"));
		index.close();
		// The reply can come before the third season is stored, so its row count is polled.
		assertEquals("[OK \"2\"]", Launcher.exec("CartoonPlugin", "getSeason", "[\"" + novelId + "\",0]").toString());
		assertTrue(Launcher.waitFor(new Launcher.Condition() {
			public boolean holds() {
				return rows("select _id from season where novelId = ?", novelId).size() == 3;
			}
		}));
		// Three rows in order shows that the two existing seasons were not added again.
		assertEquals("[第1话, 第2话, 第3话]", rows("select seasonTitle from season where novelId = ?", novelId).toString());
	}

	@Test
	public void comicPagesAreReadOnlineThroughAWebView() throws Exception {
		String novelId = add("CartoonPlugin", "downloadCartoon", "2001");
		Launcher.exec("CartoonPlugin", "getSeason", "[\"" + novelId + "\",0]");
		String seasonId = rows("select _id from season where novelId = ?", novelId).get(0);
		// send returns a callback handle instead of a result; await below collects the reply once
		// the WebView steps are done.
		String callback = Launcher.send("CartoonPlugin", "downloadImageOnline", "[\"" + novelId + "\",\"" + seasonId + "\",\"99\"]");
		// Lets queued work run so that the season WebView is created and loaded.
		Launcher.pump(100);

		WebView seasonView = CreatedWebViews.loaded.get(0);
		String seasonUrl = "http://site.test/comic/2001/s1/1";
		assertEquals(seasonUrl, shadowOf(seasonView).getLastLoadedUrl());
		// Plays the page script: the prompt message names the bridge method, and the default value
		// carries the page markup.
		shadowOf(seasonView).getWebChromeClient().onJsPrompt(seasonView, seasonUrl, "cartoon_obj.parseAllPageUrl",
				page(seasonUrl), new JsPromptResult(ANSWERED));
		Launcher.pump(100);
		// Parsing the season page stores its three page rows.
		assertEquals(3, rows("select _id from chapter where seasonId = ?", seasonId).size());

		// A second WebView loads the same season URL so the image URLs can be picked out.
		WebView pageView = CreatedWebViews.loaded.get(1);
		assertEquals(seasonUrl, shadowOf(pageView).getLastLoadedUrl());
		shadowOf(pageView).getWebChromeClient().onJsPrompt(pageView, seasonUrl, "cartoon_obj.parseImageUrl",
				page(seasonUrl), new JsPromptResult(ANSWERED));
		String chapterId = rows("select _id from chapter where url = ?", "http://site.test/comic/2001/p1.png").get(0);
		// The callback reports the id of the chapter whose url is the first image.
		assertEquals("[OK \"" + chapterId + "\"]", Launcher.await(callback).toString());
	}

	@Test
	public void magazineGetsPagesAndImages() throws Exception {
		String novelId = add("MagazinePlugin", "downloadMagazine", "3001");
		assertEquals("[OK \"2\"]", Launcher.exec("MagazinePlugin", "downloadChapter", "[\"" + novelId + "\",0]").toString());
		// Magazine pages are stored as chapters under a season of the book, so they are reached
		// through the season join.
		assertEquals("[第1页, 第2页, 第3页]", rows("select c.chapterTitle from chapter c, season s where c.seasonId = s._id and s.novelId = ?", novelId).toString());
		// Index 1 picks the second page, to show that a page other than the first can be fetched
		// on its own.
		String chapterId = rows("select c._id from chapter c, season s where c.seasonId = s._id and s.novelId = ?", novelId).get(1);
		String one = Launcher.exec("MagazinePlugin", "downloadOneImage", "[\"" + novelId + "\",\"" + chapterId + "\"]").get(0);
		assertTrue(one, one.startsWith("OK ") && one.endsWith(".png\""));
		assertEquals("[OK \"2\"]", Launcher.exec("MagazinePlugin", "downloadImages", "[\"" + novelId + "\"]").toString());
		assertImagesStored(novelId, 3);
		// A novel id that does not exist, 77, gives ERROR 1 here too.
		assertEquals("[ERROR 1]", Launcher.exec("MagazinePlugin", "downloadChapter", "[\"77\",0]").toString());

		// The online fetch loads the magazine index in a WebView that has a client and a
		// magazine_obj bridge attached.
		Launcher.send("MagazinePlugin", "downloadChapterOnline", "[\"" + novelId + "\",\"\"]");
		Launcher.pump(100);
		WebView view = CreatedWebViews.loaded.get(0);
		assertEquals("http://site.test/mag/3001/index.html", shadowOf(view).getLastLoadedUrl());
		assertNotNull(shadowOf(view).getWebViewClient());
		final Object script = shadowOf(view).getJavascriptInterface("magazine_obj");
		// Found by reflection because the test holds only the bridge object; setAccessible covers
		// a non-public bridge class.
		final Method parseAllPageUrl = script.getClass().getMethod("parseAllPageUrl", String.class, String.class);
		parseAllPageUrl.setAccessible(true);
		final String index = page("http://site.test/mag/3001/index.html");
		// The page's script calls back on the bridge's own thread, which has no Looper.
		Thread bridge = new Thread() {
			public void run() {
				try {
					// Passes the markup and the string "false" as the page script would.
					parseAllPageUrl.invoke(script, index, "false");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		bridge.start();
		bridge.join();
		Launcher.pump(100);
		// After the index is parsed, a second WebView loads the next page, index1.
		assertEquals("http://site.test/mag/3001/index1", shadowOf(CreatedWebViews.loaded.get(1)).getLastLoadedUrl());
	}

	@Test
	public void scannedBookGetsItsDirectoryThroughAWebViewThenItsImages() throws Exception {
		String novelId = add("ChaoxingPlugin", "downloadChaoxing", "4001");
		// getDirectory replies only after the page source comes back through the bridge, so the
		// reply is collected with send and await.
		String callback = Launcher.send("ChaoxingPlugin", "getDirectory", "[\"" + novelId + "\",0]");
		Launcher.pump(100);
		WebView view = CreatedWebViews.loaded.get(0);
		String url = "http://site.test/cx/4001/index.html";
		assertEquals(url, shadowOf(view).getLastLoadedUrl());
		assertNotNull(shadowOf(view).getWebViewClient());
		// local_obj is the bridge the page script calls; showSource hands it the page markup.
		Object script = shadowOf(view).getJavascriptInterface("local_obj");
		Method showSource = script.getClass().getMethod("showSource", String.class);
		showSource.setAccessible(true);
		showSource.invoke(script, page(url));
		assertEquals("[OK \"2\"]", Launcher.await(callback).toString());
		// The directory gives four chapter rows, each with an md5.
		assertEquals(4, md5s(novelId).size());

		assertEquals("[OK \"2\"]", Launcher.exec("ChaoxingPlugin", "getContent", "[\"" + novelId + "\"]").toString());
		// getContent then stores an image file for each of the four chapters.
		assertImagesStored(novelId, 4);
		assertEquals("[ERROR 1]", Launcher.exec("ChaoxingPlugin", "getDirectory", "[\"77\",0]").toString());
	}
}
