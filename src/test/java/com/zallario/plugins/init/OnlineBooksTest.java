/*
 * Checks the online book flow against the sample site data: searching, adding to the shelf,
 * downloading chapter lists and texts, refreshing a serial, and parsing tables of contents.
 * Launcher.launchOnSampleData returns the folder the site pages are served from, so a test can
 * rewrite a page and see the change on the next request. Books are added through BookManager and
 * then driven by id through ChapterManager and ContentManager. Results are checked both in plugin
 * answers and in the rows DbOption reads back.
 */
package com.zallario.plugins.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Launcher;

import com.zallario.ebook.YDSYH131.YDSYH131Activity;
import com.zallario.plugins.bean.ChapterBean;
import com.zallario.plugins.bean.SeasonBean;
import com.zallario.plugins.db.impl.DbOption;
import com.zallario.plugins.tool.DownloadTool;
import com.zallario.plugins.tool.FileTool;
import com.zallario.plugins.tool.ParseHtmlTool;
import com.zallario.plugins.tool.PauseTool;

@RunWith(RobolectricTestRunner.class)
public class OnlineBooksTest {
	private File data;

	@Before
	public void setUp() throws Exception {
		// Rewriting a file under data changes what the site serves, which the serial and season
		// tests depend on.
		data = Launcher.launchOnSampleData();
	}

	/** Adds a book of the book server to the shelf and returns its id there. */
	private static String add(String spBookId) throws Exception {
		// The name downlowndBook is used as the plugin spells it; the 0 and the empty string leave
		// out a type and a cover URL.
		String result = Launcher.exec("BookManager", "downlowndBook", "[\"" + spBookId + "\",0,\"\"]").get(0);
		// substring(3) drops the leading "OK " so the rest parses as a JSON object.
		return new JSONObject(result.substring(3)).getString("id");
	}

	private static List<ChapterBean> chapters(String novelId) {
		return new DbOption(YDSYH131Activity.xxteActivity).searchAllChapters(novelId);
	}

	private static String titles(String novelId) {
		List<String> names = new ArrayList<String>();
		for (ChapterBean chapter : chapters(novelId)) {
			names.add(chapter.getName());
		}
		return names.toString();
	}

	@Test
	public void booksAreSearchedAndAddedToTheShelf() throws Exception {
		String found = Launcher.exec("BookManager", "searchBook",
				"[\"http://www.bookserver.example/index.php/shuyouhui/search?q=山&type=0\"]").get(0);
		// A search that finds a match answers OK with the matching titles in its text.
		assertTrue(found, found.startsWith("OK ") && found.contains("山中记"));
		// A recommendation query with no results answers ERROR 7.
		assertEquals("[ERROR 7]", Launcher.exec("BookManager", "recommend",
				"[\"http://www.bookserver.example/index.php/shuyouhui/searchPeople?q=nothing\"]").toString());

		String added = Launcher.exec("BookManager", "addRecommend",
				"[\"1001\",0,\"http://site.test/novel/1001/cover.jpg\"]").get(0);
		JSONObject book = new JSONObject(added.substring(3));
		assertEquals("山中记", book.getString("title"));
		// The cover URL is downloaded and the answer's cover field holds a local file path, not
		// the URL.
		assertTrue(new File(book.getString("cover")).isFile());
		// The stored novel URL is the book's index page on the site, not the server page it was
		// found on.
		assertEquals("http://site.test/novel/1001/index.html",
				new DbOption(YDSYH131Activity.xxteActivity).searchNovelById(book.getString("id")).getUrl());
		// Adding a book that is already on the shelf returns the existing id rather than a new
		// row.
		assertEquals(book.getString("id"), add("1001"));

		// An id the server does not know answers ERROR 1.
		assertEquals("[ERROR 1]", Launcher.exec("BookManager", "downlowndBook", "[\"9999\",0,\"\"]").toString());
	}

	@Test
	public void chapterListAndTextsAreDownloaded() throws Exception {
		// A first book is added and loaded first so the second book's chapters are not the only
		// rows; mixing the two would show in the title lists.
		String other = add("1001");
		Launcher.exec("ChapterManager", "getChapter", "[\"" + other + "\",0]");
		String novelId = add("1002");
		// The answer is "2" whatever the chapter count: the refresh test gets the same answer with
		// three chapters.
		assertEquals("[OK \"2\"]", Launcher.exec("ChapterManager", "getChapter", "[\"" + novelId + "\",0]").toString());
		assertEquals("[第一章 雨, 第二章 晴]", titles(novelId));

		String chapterId = chapters(novelId).get(1).getChapterId();
		String md5 = Launcher.exec("ContentManager", "downloadOneContent", "[\"" + chapterId + "\"]").get(0);
		// Strips the leading OK, the space and the opening quote, then the closing quote, leaving
		// the bare md5.
		md5 = md5.substring(4, md5.length() - 1);
		// Chapter files are stored under the novel id and a subfolder named by the first two md5
		// characters.
		assertTrue(FileTool.readChapterFile(novelId + "/" + md5.substring(0, 2), md5).contains("晴天的第一段。"));

		assertEquals("[OK \"2\"]", Launcher.exec("ContentManager", "getContent", "[\"" + novelId + "\"]").toString());
		for (ChapterBean chapter : chapters(novelId)) {
			assertNotNull(chapter.getMd5());
		}
		// Asking for the chapters of an unknown novel answers ERROR 1.
		assertEquals("[ERROR 1]", Launcher.exec("ChapterManager", "getChapter", "[\"77\",0]").toString());
	}

	@Test
	public void aSerialRefreshAddsTheNewChaptersToItsOwnBook() throws Exception {
		String first = add("1001");
		Launcher.exec("ChapterManager", "getChapter", "[\"" + first + "\",0]");
		final String serial = add("1002");
		Launcher.exec("ChapterManager", "getChapter", "[\"" + serial + "\",0]");

		FileOutputStream page = new FileOutputStream(new File(data, "site.test/novel/1002/index.html"));
		// The new page keeps the first two chapters and adds a third, so a refresh must add only
		// 第三章.
		page.write(("<html><body><ul class=\"chapters\"><li><a href=\"1.html\">第一章 雨</a></li>"
				+ "<li><a href=\"2.html\">第二章 晴</a></li><li><a href=\"3.html\">第三章 雪</a></li></ul></body></html>")
				.getBytes("UTF-8"));
		page.close();
		assertEquals("[OK \"2\"]", Launcher.exec("ChapterManager", "getChapter", "[\"" + serial + "\",0]").toString());
		// New chapters from a refresh are written asynchronously, so the test waits until the
		// serial has exactly three.
		assertTrue(Launcher.waitFor(new Launcher.Condition() {
			public boolean holds() {
				return chapters(serial).size() == 3;
			}
		}));
		assertEquals("[第一章 雨, 第二章 晴, 第三章 雪]", titles(serial));
		// The other book keeps its own two chapters, showing the refresh wrote only to the serial.
		assertEquals("[第一章 入山, 第二章 出山]", titles(first));
	}

	/** Each season that the chapter parser finds on the page, with its number of chapters. */
	private String seasons(String body, String... config) throws Exception {
		// Every call overwrites the same toc.html, so each parse sees only the body passed in.
		FileOutputStream page = new FileOutputStream(new File(data, "site.test/toc.html"));
		page.write(("<html><body>" + body + "</body></html>").getBytes("UTF-8"));
		page.close();
		Map<String, String> map = new HashMap<String, String>();
		// config holds keys and values in turn; an odd length would throw at config[i + 1].
		for (int i = 0; i < config.length; i += 2) {
			map.put(config[i], config[i + 1]);
		}
		List<String> found = new ArrayList<String>();
		for (Map<String, Object> group : new ParseHtmlTool().parseHtmltoGetChapter("http://site.test/toc.html", map)) {
			// Each group maps season to a SeasonBean and chapter to a list, reported as name=size.
			found.add(((SeasonBean) group.get("season")).getSeasonName() + "=" + ((List<?>) group.get("chapter")).size());
		}
		return found.toString();
	}

	@Test
	public void seasonsArePairedWithTheChaptersThatFollowThem() throws Exception {
		// With isSameLevel set, only the chapter after the season paragraph is paired with 卷一; the
		// chapter before it is not counted.
		assertEquals("[卷一=1]", seasons("<div><p class=\"c\"><a href=\"1.html\">一</a></p><p class=\"s\">卷一</p>"
				+ "<p class=\"c\"><a href=\"2.html\">二</a></p></div>", "novelArea-byTag-pattern", "div", "isSameLevel", "true",
				"seasonBody-tagName", "p", "chapterBody-tagName", "p", "seasonAttributeName", "class", "seasonAttributeValue", "s",
				"chapterAttributeName", "class", "chapterAttributeValue", "c", "chapterName-byTag-pattern", "a"));
		String[] areas = { "novelArea-byTag-pattern", "body", "seasonArea-bySelect-pattern", "h2",
				"chapterUrlArea-bySelect-pattern", "ul", "chapterUrl-byTag-pattern", "a" };
		String list = "<ul><li><a href=\"1.html\">一</a></li></ul>";
		// Two headings and one list give a single group, named by the first heading.
		assertEquals("[卷一=1]", seasons("<h2>卷一</h2><h2>卷二</h2>" + list, areas));
		// One heading and three lists give three groups, with 序章 as the name of the groups around
		// 卷一, as the assert shows.
		assertEquals("[序章=1, 卷一=1, 序章=1]", seasons("<h2>卷一</h2>" + list + list + list, areas));
	}

	@Test
	public void pauseStopsEveryDownloadTool() throws Exception {
		// The pause answer is "4"; it also sets the shared PauseTool.pause flag.
		assertEquals("[OK \"4\"]", Launcher.exec("XxtebookManager", "pause", "[]").toString());
		assertTrue(PauseTool.pause);
		assertNotNull(DownloadTool.callbackContext);
	}
}
