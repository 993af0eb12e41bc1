/*
 * Stores and reads novels, their seasons and their chapters in three SQLite tables. season.novelId
 * links to novel._id and chapter.seasonId links to season._id, so most lookups join all three
 * tables on those keys. Most public methods open a database through dbHelper, run their statements
 * and close it in finally; lookups use openOnlyRead and writes use open. Writes that touch several
 * rows run inside one transaction and call private helpers that take the open database. The
 * caller's catch block then chooses whether null, -1 or false comes back, and an unmarked
 * transaction is rolled back. Download progress lives in novel.percent as "downloaded/total" text,
 * which several methods parse and rewrite.
 */
package com.zallario.plugins.db.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.zallario.plugins.bean.BookBean;
import com.zallario.plugins.bean.CartoonSeasonBean;
import com.zallario.plugins.bean.ChapterBean;
import com.zallario.plugins.bean.SeasonBean;
import com.zallario.plugins.tool.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbOption {

	/**
	 * Built once in the constructor from the given context; methods call open or openOnlyRead on
	 * it for each operation, so no database handle is kept between calls.
	 */
	private DbHelperImpl dbHelper;

	@SuppressWarnings("unused")
	private Context context;

	/**
	 * Only the helper is built here; no database is opened until a method runs.
	 */
	public DbOption(Context context) {
		this.context = context;
		dbHelper = new DbHelperImpl(context);
	}

	/**
	 * Reads every column of the first novel row with this _id into a BookBean through
	 * createBookBean. Returns null when no row matches or when any exception is thrown; the cursor
	 * and the database are both closed in finally.
	 */
	public BookBean searchNovelById(String id) {
		BookBean bookBean = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		String sql = "select * from novel where _id = ?";
		try {
			db = dbHelper.openOnlyRead(null);
			cursor = db.rawQuery(sql, new String[] { id });
			if (cursor != null) {
				if (cursor.moveToNext()) {
					bookBean = createBookBean(cursor);
				}
			}
		} catch (Exception e) {
			bookBean = null;
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return bookBean;
	}

	/**
	 * Walks from chapter to season to novel in one join and returns the novel _id as text. Returns
	 * null when the chapter id matches no row or on SQLException.
	 */
	public String searchNovelIdByChapterId(String chapterId) {
		String novelId = null;
		SQLiteDatabase db = null;
		try {
			db = dbHelper.openOnlyRead(null);
			Cursor cursor = db
					.rawQuery(
							"select n._id from novel n,season s,chapter c where n._id = s.novelId and s._id = c.seasonId and c._id = ?",
							new String[] { chapterId });
			if (cursor != null) {
				if (cursor.moveToNext()) {
					novelId = cursor.getString(0);
					cursor.close();
				}
			}
		} catch (SQLException e) {
			novelId = null;
			e.printStackTrace();
		} finally {
			closeDatabase(db);
		}
		return novelId;
	}

	/**
	 * Only the novel's columns are selected from the three-table join, so _id and url are the
	 * novel's. Returns null when no row matches or on SQLException.
	 */
	public BookBean searchNovelByChapterId(String chapterId) {
		BookBean bookBean = null;
		SQLiteDatabase db = null;
		try {
			db = dbHelper.openOnlyRead(null);
			// Same chapter-to-novel join as searchNovelIdByChapterId, but selecting n.* so that
			// the row carries the column names createBookBean reads.
			Cursor cursor = db
					.rawQuery(
							"select n.* from novel n,season s,chapter c where n._id = s.novelId and s._id = c.seasonId and c._id = ?",
							new String[] { chapterId });
			if (cursor != null) {
				if (cursor.moveToNext()) {
					bookBean = createBookBean(cursor);
					cursor.close();
				}
			}
		} catch (SQLException e) {
			bookBean = null;
			e.printStackTrace();
		} finally {
			closeDatabase(db);
		}
		return bookBean;
	}

	/**
	 * Delegates to postSearchMaxNovelId on a read-only handle; -1 comes back on SQLException.
	 */
	public int searchMaxNovelId() {
		int novelId = -1;
		SQLiteDatabase db = null;
		try {
			db = dbHelper.openOnlyRead(null);
			novelId = postSearchMaxNovelId(db);
		} catch (SQLException e) {
			novelId = -1;
			e.printStackTrace();
		} finally {
			closeDatabase(db);
		}
		return novelId;
	}

	/**
	 * Same pattern as searchMaxNovelId, over the season table.
	 */
	public int searchMaxSeasonId() {
		int seasonId = -1;
		SQLiteDatabase db = null;
		try {
			db = dbHelper.openOnlyRead(null);
			seasonId = postSearchMaxSeasonId(db);
		} catch (SQLException e) {
			seasonId = -1;
			e.printStackTrace();
		} finally {
			closeDatabase(db);
		}
		return seasonId;
	}

	/**
	 * Same pattern as searchMaxNovelId, over the chapter table.
	 */
	public int searchMaxChapterId() {
		int chapterId = -1;
		SQLiteDatabase db = null;
		try {
			db = dbHelper.openOnlyRead(null);
			chapterId = postSearchMaxChapterId(db);
		} catch (SQLException e) {
			chapterId = -1;
			e.printStackTrace();
		} finally {
			closeDatabase(db);
		}
		return chapterId;
	}

	/**
	 * Finds the novel that owns a chapter with this md5 value. When several chapters share the
	 * md5, the first row's novel wins. Returns -1 when none matches or on SQLException.
	 */
	public int searchNovelIdByMd5(String md5) {
		int novelId = -1;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = dbHelper.openOnlyRead(null);
			cursor = db
					.rawQuery(
							"select n._id from novel n,season s,chapter c where n._id = s.novelId and s._id = c.seasonId and c.md5 = ?",
							new String[] { md5 });
			if (cursor != null) {
				if (cursor.moveToNext()) {
					novelId = cursor.getInt(0);
				}
			}
		} catch (SQLException e) {
			novelId = -1;
			e.printStackTrace();
		} finally {
			closeCursor(cursor);
			closeDatabase(db);
		}
		return novelId;
	}
	/**
	 * Insert the single-book
	 * 
	 * @param bookBean
	 * @param chapterList
	 * @param seasonBean
	 * @return
	 */
	public String insertNovel(BookBean bookBean, List<ChapterBean> chapterList,
			SeasonBean seasonBean) {
		// The caller supplies the novel id; it becomes the novel's _id and is also used to look up
		// the season inserted below.
		String novelId = bookBean.getBookId();
		SQLiteDatabase db = null;
		try {
			// The novel, season, chapters and the three novel updates run in one transaction, so
			// either all of them are stored or none.
			db = dbHelper.open(null);
			db.beginTransaction();
			postInsertNovel(db, bookBean);
			postInsertSeason(db, seasonBean);
			String seasonName = seasonBean.getSeasonName();
			// postInsertSeason passes null for _id, so the id SQLite assigned is read back by
			// title and novel before any chapter can reference it.
			int seasonId = postSearchSeasonIdBySeasonNameAndNovelId(db,
					novelId, seasonName);
			if (seasonId < 0) {
				// Returning here skips setTransactionSuccessful, so endOpenTransaction in finally
				// rolls back the novel and season rows already written.
				return null;
			}
			String seasonIdStr = String.valueOf(seasonId);
			seasonBean.setSeasonId(seasonIdStr);
			// Each chapter gets the season bean that carries the new id, since postInsertChapter
			// reads the season id from the chapter's own SeasonBean.
			for (ChapterBean chapterBean : chapterList) {
				chapterBean.setSeasonBean(seasonBean);
				postInsertChapter(db, chapterBean);
			}
			// A single-book novel is recorded as fully downloaded, one of one.
			postUpdatePercentByNovelId(db, novelId, "1/1");
			// The first chapter's content becomes the novel abstract. An empty chapterList throws
			// IndexOutOfBoundsException here, which is not caught: finally rolls back the
			// transaction and the exception leaves the method.
			String content = chapterList.get(0).getContent();
			updateAbstractByNovelId(db, novelId, content);
			updateDirTypeByNovelId(db, novelId, 1);
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (SQLException e) {
			novelId = null;
			e.printStackTrace();
		} finally {
			endOpenTransaction(db);
			closeDatabase(db);
		}
		return novelId;
	}

	/**
	 * Stores a whole catalogue for an existing novel; each map holds a SeasonBean under "season"
	 * and its List of ChapterBean under "chapter". Returns false on any exception or when a season
	 * id cannot be read back, and finally rolls back the transaction in both cases.
	 */
	public boolean insertChapters(List<Map<String, Object>> list,
			String novelId, int chapterCount, int template) {
		SQLiteDatabase db = null;
		String sql_insertSeason = "insert into season values(null,?,?,?,?)";
		// Matches on title alone, across all novels; searchSeasonIdBySeasonName keeps the id of
		// the last row the cursor returns.
		String sql_searchSeasonId = "select _id from season where seasonTitle = ?";
		String sql_insertChapter = "insert into chapter values(null,?,?,?,?,?,?,?)";
		String sql_updateDirType = "update novel set dirType = ? where _id = ?";
		try {
			db = dbHelper.open(null);
			db.beginTransaction();
			// Resets progress before anything is inserted; for example, chapterCount 120 writes
			// "0/120". Because this runs inside the transaction, a later failure rolls it back
			// too.
			postUpdatePercentByNovelId(db, novelId, "0/" + chapterCount);
			for (Map<String, Object> map : list) {
				SeasonBean seasonBean = (SeasonBean) map.get("season");
				String seasonName = seasonBean.getSeasonName();
				db.execSQL(sql_insertSeason, new Object[] { novelId, seasonName });
				int seasonId = searchSeasonIdBySeasonName(db,
						sql_searchSeasonId, seasonName);
				if (seasonId < 0) {
					return false;
				}
				List<ChapterBean> chapterList = (List<ChapterBean>) map
						.get("chapter");
				for (ChapterBean chapter : chapterList) {
					// Chapters are inserted in list order with the season id just read back;
					// postInsertChapters binds each chapter's own md5, content and download type.
					postInsertChapters(db, chapter, sql_insertChapter, seasonId);
				}
			}
			// Marks the novel as having a catalogue (dirType 1) and stores the caller's template,
			// but only after all seasons and chapters have been written.
			db.execSQL(sql_updateDirType, new Object[] { 1, novelId });
			postUpdateTemplateByNovelId(db, novelId, template);
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			endOpenTransaction(db);
			if (db != null) {
				db.close();
			}
		}
		return true;
	}

	/**
	 * insert the continuous reading data into database
	 * 
	 * @param list
	 * @param bookBean
	 * @param chapterCount
	 * @return
	 */
	public synchronized boolean insertSerializeSeasonAndChapters(
			List<Map<String, Object>> list, BookBean bookBean, int chapterCount) {
		SQLiteDatabase db = null;
		// A null percent means there is no progress record, and the method reports success without
		// touching the database.
		String percent = bookBean.getPercent();
		if (percent == null) {
			return true;
		}

		String novelId = bookBean.getBookId();
		// percent is "downloaded/total", so "30/100" gives downloadCount 30 and oldCount 100. Text
		// without a "/", or with parts that are not numbers, throws here, outside the try, before
		// any database is opened.
		String[] span = percent.split("/");
		int oldCount = Integer.parseInt(span[1]);
		int downloadCount = Integer.parseInt(span[0]);
		// When the stored total equals the caller's chapterCount, nothing new is assumed to exist
		// and the method returns true at once.
		if (chapterCount == oldCount) {
			return true;
		}
		String sql_searchSeasonCountByNovel = "select count(*) from season s,novel n where n._id = s.novelId and n._id = ?";
		String sql_updateNovelPercent = "update novel set percent = ? where _id = ?";
		// Both SQLFactory queries are bound below with seasonName first and novelId second.
		String sql_searchChapterCountBySeason = SQLFactory.SearchSQL.SEARCH_CHAPTERCOUNT_BY_SEASONNAME;
		String sql_insertSeason = "insert into season values(null,?,?,?,?)";
		String sql_searchSeasonId = SQLFactory.SearchSQL.SEARCH_SEASONID_BY_SEASONNAME_AND_NOVELID;
		String sql_insertChapter = "insert into chapter values(null,?,?,?,?,?,?,?)";
		try {
			db = dbHelper.open(null);
			db.beginTransaction();
			// Keeps the downloaded count and replaces only the total, so "30/100" with
			// chapterCount 105 becomes "30/105".
			percent = downloadCount + "/" + chapterCount;
			db.execSQL(sql_updateNovelPercent, new String[] { percent, novelId });
			// Number of seasons already stored for this novel; list entries at indexes below this
			// count are taken to be those seasons, in the same order.
			int oldSeasonCount = searchSeasonCountByNovel(db,
					sql_searchSeasonCountByNovel, novelId);
			if (oldSeasonCount < 0) {
				return false;
			}
			// New seasons were added: complete the last old season and
			// insert the new seasons
			if (list.size() - oldSeasonCount > 0) {
				// Example: with 3 seasons stored and 5 in the list, index 2 gets its new chapters,
				// indexes 3 and 4 are inserted whole, and indexes 0 and 1 are left alone. With no
				// stored seasons, i == -1 never occurs, so every season is inserted as new.
				for (int i = 0; i < list.size(); i++) {
					Map<String, Object> map = list.get(i);
					List<ChapterBean> chapterList = (List<ChapterBean>) map
							.get("chapter");
					SeasonBean seasonBean = (SeasonBean) map.get("season");
					String seasonName = seasonBean.getSeasonName();
					// In this branch only the last stored season can gain chapters; earlier stored
					// seasons are passed over without a lookup.
					if (i == oldSeasonCount - 1) {
						// Number of chapters already stored under this title in this novel; that
						// many leading chapters in the list are taken to be the stored ones.
						int chapterCountBySeason = searchSerializeChapterBySeason(
								db, sql_searchChapterCountBySeason, seasonName, novelId);
						if (chapterCountBySeason < 0) {
							return false;
						}
						// There are no new chapter is this volume, then
						// execute the next loop
						if (chapterCountBySeason == chapterList.size()) {
							continue;
						}
						int seasonId = searchSeasonIdBySeasonName(db,
								sql_searchSeasonId, seasonName, novelId);
						// A non-positive id is treated as a failed lookup and aborts the method;
						// finally rolls back the transaction.
						if (seasonId <= 0) {
							return false;
						}
						// Appends only the tail of the list: with 8 chapters stored and 11 in the
						// list, indexes 8, 9 and 10 are inserted.
						for (int j = 0; j < chapterList.size(); j++) {
							ChapterBean chapter = chapterList.get(j);
							// Insert the new chapter only
							if (j >= chapterCountBySeason) {
								postInsertChapters(db, chapter,
										sql_insertChapter, seasonId);
							}
						}
					}
					// The new volume of chapter data insertion
					if (i >= oldSeasonCount) {
						// New seasons are inserted with a null id and then read back by title and
						// novel, so when a title repeats within a novel the chapters go to
						// whichever matching row the cursor returns last.
						db.execSQL(sql_insertSeason, new Object[] { novelId,
								seasonName });
						int seasonId = searchSeasonIdBySeasonName(db,
								sql_searchSeasonId, seasonName, novelId);
						if (seasonId <= 0) {
							return false;
						}
						// The new chapter of data is inserted
						for (ChapterBean chapter : chapterList) {
							postInsertChapters(db, chapter, sql_insertChapter,
									seasonId);
						}
					}
				}
			} else {
				// No new seasons: only append the new chapters of the
				// existing seasons
				for (int i = 0; i < list.size(); i++) {
					Map<String, Object> map = list.get(i);
					List<ChapterBean> chapterList = (List<ChapterBean>) map
							.get("chapter");
					SeasonBean seasonBean = (SeasonBean) map.get("season");
					String seasonName = seasonBean.getSeasonName();
					int chapterCountBySeason = searchSerializeChapterBySeason(
							db, sql_searchChapterCountBySeason, seasonName, novelId);
					if (chapterCountBySeason < 0) {
						return false;
					}
					if (chapterCountBySeason == chapterList.size()) {
						continue;
					}
					int seasonId = searchSeasonIdBySeasonName(db,
							sql_searchSeasonId, seasonName, novelId);
					if (seasonId <= 0) {
						return false;
					}
					for (int j = 0; j < chapterList.size(); j++) {
						ChapterBean chapter = chapterList.get(j);
						if (j >= chapterCountBySeason) {
							// Insert the new chapter data
							postInsertChapters(db, chapter, sql_insertChapter,
									seasonId);
						}
					}
				}
			}
			// Sets the novel status to "new" inside the same transaction, so the status changes
			// only when the chapters are committed.
			updateNovelStatusById(db, "new", novelId);
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} finally {
			endOpenTransaction(db);
			if (db != null) {
				db.close();
			}
		}
		return true;
	}

	/**
	 * Returns the novel's chapters whose md5 is still null, which are the ones updateChapterMd5
	 * has not yet marked. The list is empty when there are none, and null comes back on any
	 * exception.
	 */
	public List<ChapterBean> searchChapterList(String novelId) {
		SQLiteDatabase db = null;
		List<ChapterBean> list = new ArrayList<ChapterBean>();
		// novelId only filters the join here; createChapterBean copies the argument into each
		// bean's novel id.
		String sql_searchChapter = "select c._id,c.seasonId,c.chapterTitle,c.type,c.md5,c.downloadType,c.url from chapter c,novel n,season s where c.seasonId = s._id and s.novelId = n._id and n._id = ? and c.md5 is null";
		Cursor cursor_chapter = null;
		try {
			db = dbHelper.openOnlyRead(null);
			cursor_chapter = db.rawQuery(sql_searchChapter,
					new String[] { novelId });

			if (cursor_chapter != null) {
				list = createChapterBean(cursor_chapter, novelId);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (cursor_chapter != null) {
				cursor_chapter.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return list;
	}

	/**
	 * Looks a chapter up by url in any novel, because the query does not bind novelId; the
	 * argument is only copied into the returned bean. When several rows match, createChapter keeps
	 * the last one; null comes back when none match or on exception.
	 */
	public ChapterBean searchChapter(String url, String novelId) {
		SQLiteDatabase db = null;
		ChapterBean chapterBean = null;
		String sql_searchChapter = "select c._id,c.seasonId,c.chapterTitle,c.type,c.md5,c.downloadType,c.url from chapter c,novel n,season s where  c.seasonId = s._id and s.novelId = n._id and c.url = ?";
		Cursor cursor_chapter = null;
		try {
			db = dbHelper.openOnlyRead(null);
			cursor_chapter = db.rawQuery(sql_searchChapter,
					new String[] { url });

			if (cursor_chapter != null) {
				chapterBean = createChapter(cursor_chapter, novelId);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (cursor_chapter != null) {
				cursor_chapter.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return chapterBean;
	}

	/**
	 * Same as searchChapter but matches the content column, which addChapterPageUrl fills with the
	 * page strings it is given.
	 */
	public ChapterBean searchChapterByContent(String content, String novelId) {
		SQLiteDatabase db = null;
		ChapterBean chapterBean = null;
		String sql_searchChapter = "select c._id,c.seasonId,c.chapterTitle,c.type,c.md5,c.downloadType,c.url from chapter c,novel n,season s where  c.seasonId = s._id and s.novelId = n._id and c.content = ?";
		Cursor cursor_chapter = null;
		try {
			db = dbHelper.openOnlyRead(null);
			cursor_chapter = db.rawQuery(sql_searchChapter,
					new String[] { content });

			if (cursor_chapter != null) {
				chapterBean = createChapter(cursor_chapter, novelId);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (cursor_chapter != null) {
				cursor_chapter.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return chapterBean;
	}

	/**
	 * count(*) yields one row, so the loop runs once; -1 comes back only on an exception or a
	 * missing cursor.
	 */
	public int searchChapterCount(String novelId) {
		int count = -1;
		SQLiteDatabase db = null;
		String sql_searchChapterCount = "select count(*) from chapter c,novel n,season s where c.seasonId = s._id and s.novelId = n._id and n._id = ?";
		try {
			db = dbHelper.openOnlyRead(null);
			Cursor cursor = db.rawQuery(sql_searchChapterCount,
					new String[] { novelId });
			if (cursor != null) {
				while (cursor.moveToNext()) {
					count = cursor.getInt(0);
				}
				cursor.close();
			}
		} catch (SQLException e) {
			count = -1;
			e.printStackTrace();
		} catch (Exception e) {
			count = -1;
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return count;
	}

	/**
	 * Stores the chapter's md5 and advances novel.percent by one, both in one transaction. The
	 * current percent is read before that transaction begins.
	 */
	public boolean updateChapterMd5(ChapterBean chapter, String novelId,
			int chapterCount) {
		SQLiteDatabase db = null;
		String md5 = chapter.getMd5();
		String chapterId = chapter.getChapterId();
		String sql_updateMd5 = "update chapter set md5 = ? where _id = ?";
		String sql_searchPercent = "select percent from novel where _id = ?";
		String sql_updatePercent = "update novel set percent = ? where _id = ?";
		Cursor cursor_percent = null;
		try {
			db = dbHelper.open(null);
			cursor_percent = db.rawQuery(sql_searchPercent,
					new String[] { novelId });
			if (cursor_percent == null) {
				closeDatabase(db);
				return false;
			}
			// Read the current download progress ("downloaded/total") of
			// the novel
			cursor_percent.moveToNext();
			// The stored text has the form "4/10": the first part is the downloaded count and the
			// second is the total.
			String temp_percent = cursor_percent.getString(0);
			int downloadCount = 0;
			int count = chapterCount;
			// An empty stored percent starts from 0 over the caller's chapterCount, so the first
			// call writes "1/chapterCount".
			if (!Util.checkIsNull(temp_percent)) {
				String[] span = temp_percent.split("/");
				downloadCount = Integer.parseInt(span[0]);
				count = Integer.parseInt(span[1]);
			}
			downloadCount++;
			db.beginTransaction();
			db.execSQL(sql_updateMd5, new Object[] { md5, chapterId });
			// Only advance the progress while it does not exceed the total
			if (downloadCount <= count) {
				// Example: "4/10" becomes "5/10". At "10/10" the count would become 11, so only
				// the md5 is written.
				String str_percent = downloadCount + "/" + count;
				db.execSQL(sql_updatePercent, new Object[] { str_percent,
						novelId });
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (cursor_percent != null) {
				cursor_percent.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return true;
	}

	/**
	 * A single update without a transaction; returns false on SQLException.
	 */
	public boolean updateTemplateByNovelId(String novelId, int template) {
		SQLiteDatabase db = null;
		try {
			db = dbHelper.open(null);
			postUpdateTemplateByNovelId(db, novelId, template);
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} finally {
			closeDatabase(db);
		}
		return true;
	}

	/**
	 * Returns every novel whose backDownload column holds a nonzero value, in cursor order. The
	 * list is empty when none match, and null comes back on exception.
	 */
	public List<BookBean> searchNovelByBackDownload() {
		SQLiteDatabase db = null;
		List<BookBean> list = new ArrayList<BookBean>();
		String sql_searchNovels = "select * from novel where novel.backDownload is not null and novel.backDownload <> 0";
		Cursor cursor = null;
		try {
			db = dbHelper.openOnlyRead(null);
			cursor = db.rawQuery(sql_searchNovels, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					BookBean bookBean = createBookBean(cursor);
					list.add(bookBean);
				}
			}
		} catch (SQLException e) {
			list = null;
			e.printStackTrace();
		} catch (Exception e) {
			list = null;
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return list;
	}

	/**
	 * Runs on the caller's open database and keeps the first column of the last row, so -1 comes
	 * back only when no cursor is returned.
	 */
	private int searchSeasonCountByNovel(SQLiteDatabase db, String sql,
			String novelId) {
		int seasonCount = -1;

		Cursor seasonCursor = db.rawQuery(sql, new String[] { novelId });
		if (seasonCursor != null) {
			while (seasonCursor.moveToNext()) {
				seasonCount = seasonCursor.getInt(0);
			}
			seasonCursor.close();
		}
		return seasonCount;
	}

	/**
	 * Matches the title, and the novel when the query takes its id too. When several seasons
	 * match, the id of the last row the cursor returns is kept. Returns -1 when no row matches.
	 */
	private int searchSeasonIdBySeasonName(SQLiteDatabase db, String sql,
			String... selectionArgs) {
		int seasonId = -1;
		Cursor cursor = db.rawQuery(sql, selectionArgs);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				seasonId = cursor.getInt(cursor.getColumnIndex("_id"));
			}
			cursor.close();
		}
		return seasonId;
	}

	/**
	 * count(*) always yields one row: the chapters of the seasons with this title in the given
	 * novel. It is -1 only when no cursor is returned.
	 */
	private int searchSerializeChapterBySeason(SQLiteDatabase db, String sql,
			String... selectionArgs) {
		int chapterCountBySeason = -1;
		Cursor chapterCountCursor = db.rawQuery(sql,
				selectionArgs);
		if (chapterCountCursor != null) {
			while (chapterCountCursor.moveToNext()) {
				chapterCountBySeason = chapterCountCursor.getInt(0);
			}
			chapterCountCursor.close();
		}
		return chapterCountBySeason;
	}

	/**
	 * Binds values in the chapter table's column order after the null _id: season id, title, type,
	 * md5, content, download type, url. The season id comes from the argument, not from the
	 * chapter's SeasonBean.
	 */
	private void postInsertChapters(SQLiteDatabase db, ChapterBean chapter,
			String sql, int seasonId) {
		String md5 = chapter.getMd5();
		int downloadType = chapter.getDownloadType();
		String chapterName = chapter.getName();
		int type = chapter.getType();
		String chapterUrl = chapter.getUrl();
		String content = chapter.getContent();
		db.execSQL(sql, new Object[] { seasonId, chapterName, type, md5,
				content, downloadType, chapterUrl });
	}

	/**
	 * Returns the md5 of the chapter with this id, taking the last row's value when several rows
	 * come back; null when none match or on exception.
	 */
	public String searchMd5(String chapterId) {
		SQLiteDatabase db = null;
		String result = null;
		String sql_searchMd5 = "select c.md5 from chapter c,novel n,season s where n._id = s.novelId and s._id = c.seasonId and c._id = ?";
		Cursor cursor = null;
		try {
			db = dbHelper.openOnlyRead(null);
			cursor = db.rawQuery(sql_searchMd5, new String[] { chapterId });
			if (cursor != null) {
				while (cursor.moveToNext()) {
					result = cursor.getString(cursor.getColumnIndex("md5"));
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return result;
	}

	/**
	 * Builds a ChapterBean whose SeasonBean holds only a BookBean with the novel id; the season id
	 * itself is neither selected nor set. Returns null when no row matches or on exception.
	 */
	public ChapterBean searchChapterById(String chapterId) {
		ChapterBean chapterBean = null;
		String sql_searchChapterById = "select n._id as novelId,c.chapterTitle,c.type,c.md5,c.content,c.downloadType,c.url "
				+ "from chapter c,novel n,season s where n._id = s.novelId and s._id = c.seasonId and c._id = ?";
		SQLiteDatabase db = null;
		Cursor cursor = null;

		try {
			db = dbHelper.openOnlyRead(null);
			cursor = db.rawQuery(sql_searchChapterById,
					new String[] { chapterId });
			if (cursor == null) {
				return null;
			}
			while (cursor.moveToNext()) {
				chapterBean = new ChapterBean();
				SeasonBean seasonBean = new SeasonBean();
				BookBean bookBean = new BookBean();
				// Set novel id
				bookBean.setBookId(cursor.getString(0));
				seasonBean.setBookBean(bookBean);
				chapterBean.setSeasonBean(seasonBean);
				// Set chapter id
				chapterBean.setChapterId(chapterId);
				chapterBean.setContent(cursor.getString(cursor
						.getColumnIndex("content")));
				chapterBean.setDownloadType(cursor.getInt(cursor
						.getColumnIndex("downloadType")));
				chapterBean.setMd5(cursor.getString(cursor
						.getColumnIndex("md5")));
				chapterBean.setName(cursor.getString(cursor
						.getColumnIndex("chapterTitle")));
				chapterBean.setType(cursor.getInt(cursor.getColumnIndex("type")));
				chapterBean.setUrl(cursor.getString(cursor.getColumnIndex("url")));
			}
		} catch (SQLException e) {
			chapterBean = null;
			e.printStackTrace();
		} catch (Exception e) {
			chapterBean = null;
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return chapterBean;
	}

	/**
	 * Reads columns by name, so the select may list them in any order as long as all of them are
	 * present. The url1, url2 and url3 columns feed setUrl, setUrl1 and setUrl2, and xml1 to xml3
	 * feed setXmlContent to setXmlContent2 in the same way.
	 */
	private BookBean createBookBean(Cursor cursor) {
		BookBean bookBean = new BookBean();
		bookBean.setAuthor(cursor.getString(cursor.getColumnIndex("author")));
		bookBean.setBackDownload(cursor.getInt(cursor
				.getColumnIndex("backDownload")));
		bookBean.setBookId(cursor.getString(cursor.getColumnIndex("_id")));
		bookBean.setBookname(cursor.getString(cursor
				.getColumnIndex("novelTitle")));
		bookBean.setDirType(cursor.getInt(cursor.getColumnIndex("dirType")));
		bookBean.setPercent(cursor.getString(cursor.getColumnIndex("percent")));
		bookBean.setSerialize(cursor.getInt(cursor.getColumnIndex("serialize")));
		bookBean.setTime(cursor.getString(cursor.getColumnIndex("year")));
		bookBean.setUniqueCode(cursor.getString(cursor
				.getColumnIndex("uniqueId")));
		bookBean.setUrl(cursor.getString(cursor.getColumnIndex("url1")));
		bookBean.setXmlContent(cursor.getString(cursor.getColumnIndex("xml1")));
		bookBean.setStatus(cursor.getString(cursor.getColumnIndex("status")));
		bookBean
				.setProgress(cursor.getString(cursor.getColumnIndex("progress")));
		// The abstract is read as a blob and decoded with the platform default charset; a null
		// blob becomes the empty string.
		byte[] abstractArray = cursor.getBlob(cursor
				.getColumnIndex("abstract"));
		if (abstractArray == null) {
			bookBean.setNovelAbstract("");
		} else {
			String abs = new String(abstractArray);
			bookBean.setNovelAbstract(abs);
		}
		bookBean.setTags(cursor.getString(cursor.getColumnIndex("tags")));
		bookBean.setUrl1(cursor.getString(cursor.getColumnIndex("url2")));
		bookBean.setUrl2(cursor.getString(cursor.getColumnIndex("url3")));
		bookBean.setXmlContent1(cursor.getString(cursor.getColumnIndex("xml2")));
		bookBean.setXmlContent2(cursor.getString(cursor.getColumnIndex("xml3")));
		bookBean.setCover(cursor.getString(cursor.getColumnIndex("cover")));
		bookBean.setTemplate(cursor.getInt(cursor.getColumnIndex("template")));
		bookBean.setSpBookId(cursor
				.getString(cursor.getColumnIndex("spBookId")));
		return bookBean;
	}

	/**
	 * Moves through the whole cursor and returns a bean built from the last row, or null when the
	 * cursor is empty. The novel id comes from the argument, not from the row.
	 */
	private ChapterBean createChapter(Cursor cursor, String novelId) {
		ChapterBean chapterBean = null;
		while (cursor.moveToNext()) {
			chapterBean = new ChapterBean();
			chapterBean.setChapterId(cursor.getString(cursor
					.getColumnIndex("_id")));
			chapterBean.setMd5(cursor.getString(cursor.getColumnIndex("md5")));
			chapterBean.setDownloadType(cursor.getInt(cursor
					.getColumnIndex("downloadType")));
			chapterBean.setName(cursor.getString(cursor
					.getColumnIndex("chapterTitle")));
			SeasonBean seasonBean = new SeasonBean();
			BookBean bookBean = new BookBean();
			bookBean.setBookId(novelId);
			seasonBean.setBookBean(bookBean);
			seasonBean.setSeasonId(cursor.getString(cursor
					.getColumnIndex("seasonId")));
			chapterBean.setSeasonBean(seasonBean);
			chapterBean.setType(cursor.getInt(cursor.getColumnIndex("type")));
			chapterBean.setUrl(cursor.getString(cursor.getColumnIndex("url")));
		}
		return chapterBean;
	}

	/**
	 * Builds one bean per row, in cursor order; each bean gets its own SeasonBean holding the
	 * row's season id and a BookBean holding the given novel id.
	 */
	private List<ChapterBean> createChapterBean(Cursor cursor, String novelId) {
		List<ChapterBean> list = new ArrayList<ChapterBean>();
		while (cursor.moveToNext()) {
			ChapterBean chapterBean = new ChapterBean();
			chapterBean.setChapterId(cursor.getString(cursor
					.getColumnIndex("_id")));
			chapterBean.setMd5(cursor.getString(cursor.getColumnIndex("md5")));
			chapterBean.setDownloadType(cursor.getInt(cursor
					.getColumnIndex("downloadType")));
			chapterBean.setName(cursor.getString(cursor
					.getColumnIndex("chapterTitle")));
			SeasonBean seasonBean = new SeasonBean();
			BookBean bookBean = new BookBean();
			bookBean.setBookId(novelId);
			seasonBean.setBookBean(bookBean);
			seasonBean.setSeasonId(cursor.getString(cursor
					.getColumnIndex("seasonId")));
			chapterBean.setSeasonBean(seasonBean);
			chapterBean.setType(cursor.getInt(cursor.getColumnIndex("type")));
			chapterBean.setUrl(cursor.getString(cursor.getColumnIndex("url")));
			list.add(chapterBean);
		}
		return list;
	}

	/**
	 * Works on the caller's open database and neither opens nor closes it, so it joins any
	 * transaction the caller has begun.
	 */
	public void updateNovelStatusById(SQLiteDatabase db, String value,
			String id) {
		String sql_updateNovelStatus = "update novel set status = ? where _id = ?";
		db.execSQL(sql_updateNovelStatus, new Object[] { value, id });
	}

	/**
	 * Runs on the caller's handle; an SQLException reaches the caller, whose catch decides the
	 * result.
	 */
	private void postUpdateTemplateByNovelId(SQLiteDatabase db,
			String novelId, int template) throws SQLException {
		db.execSQL("update novel set template = ? where _id = ?", new Object[] {
				template, novelId });
	}

	private void postUpdateDirTypeByNovelId(SQLiteDatabase db, String novelId,
			int dirType) {
		db.execSQL("update novel set dirType = ? where _id = ?", new Object[] {
				dirType, novelId });
	}

	private void updateAbstractByNovelId(SQLiteDatabase db, String novelId,
			String content) throws SQLException {
		db.execSQL("update novel set abstract = ? where _id = ?", new Object[] {
				content, novelId });
	}

	private void updateDirTypeByNovelId(SQLiteDatabase db, String novelId,
			int dirType) throws SQLException {
		db.execSQL("update novel set dirType = ? where _id = ?", new Object[] {
				dirType, novelId });
	}

	/**
	 * percent is expected in "downloaded/total" form, the form updateChapterMd5 and
	 * insertSerializeSeasonAndChapters parse.
	 */
	private void postUpdatePercentByNovelId(SQLiteDatabase db, String novelId,
			String percent) throws SQLException {
		db.execSQL("update novel set percent = ? where _id = ?", new Object[] {
				percent, novelId });
	}

	/**
	 * chapterFlag 1 is written by insertCartoonChapters once a season's chapters are stored, and
	 * by updateCartoonChapterUrlByNovelIdAndContent once none of them lacks a url.
	 */
	private void postUpdateChapterFlagBySeasonId(SQLiteDatabase db,
			String seasonId, int chapterFlag) {
		db.execSQL("update season set chapterFlag = ? where _id = ?",
				new Object[] { chapterFlag, seasonId });
	}

	/**
	 * close the database
	 * 
	 * @param db
	 */
	private void closeDatabase(SQLiteDatabase db) {
		if (db != null) {
			db.close();
		}
	}

	/**
	 * Rolls back a transaction that an early return or an exception left open, so that the
	 * connection doesn't keep the database locked after close.
	 */
	private void endOpenTransaction(SQLiteDatabase db) {
		if (db != null && db.inTransaction()) {
			db.endTransaction();
		}
	}

	/**
	 * close the cursor
	 * 
	 * @param cursor
	 */
	private void closeCursor(Cursor cursor) {
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Binds 23 values by position, so their order must follow the novel table's column order;
	 * adding a column means changing both the placeholders and this array.
	 */
	private synchronized void postInsertNovel(SQLiteDatabase db,
			BookBean bookBean) throws SQLException {
		db.execSQL(
				"insert into novel values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
				new Object[] { bookBean.getBookId(), bookBean.getBookname(),
						bookBean.getAuthor(), bookBean.getTime(),
						bookBean.getUniqueCode(), bookBean.getStatus(),
						bookBean.getProgress(), bookBean.getNovelAbstract(),
						bookBean.getTags(), bookBean.getUrl(),
						bookBean.getUrl1(), bookBean.getUrl2(),
						bookBean.getXmlContent(), bookBean.getXmlContent1(),
						bookBean.getXmlContent2(), bookBean.getCover(),
						bookBean.getBackDownload(), bookBean.getSerialize(),
						bookBean.getDirType(), bookBean.getPercent(),
						bookBean.getTemplate(), bookBean.getSpBookId(),
						bookBean.getType() });
	}

	/**
	 * _id is null so that SQLite assigns it, and url and chapterFlag are stored as null. The novel
	 * id comes from the season's BookBean, which must be set.
	 */
	private synchronized void postInsertSeason(SQLiteDatabase db,
			SeasonBean seasonBean) throws SQLException {
		db.execSQL("insert into season values(null,?,?,?,?)", new Object[] {
				seasonBean.getBookBean().getBookId(),
				seasonBean.getSeasonName(), null, null });
	}

	/**
	 * Same column order as postInsertChapters, but the season id is read from the chapter's
	 * SeasonBean, so that bean and its id must be set first.
	 */
	private synchronized void postInsertChapter(SQLiteDatabase db,
			ChapterBean chapterBean) throws SQLException {
		db.execSQL(
				"insert into chapter values(null,?,?,?,?,?,?,?)",
				new Object[] { chapterBean.getSeasonBean().getSeasonId(),
						chapterBean.getName(), chapterBean.getType(),
						chapterBean.getMd5(), chapterBean.getContent(),
						chapterBean.getDownloadType(), chapterBean.getUrl() });
	}

	/**
	 * Matches title and novel together, unlike the title-only lookups; the first matching row wins
	 * and -1 means none.
	 */
	private int postSearchSeasonIdBySeasonNameAndNovelId(SQLiteDatabase db,
			String novelId, String seasonName) throws SQLException {
		int seasonId = -1;
		Cursor cursor = db
				.rawQuery(
						"select s._id from season s,novel n where seasonTitle = ? and n._id = s.novelId and n._id = ?",
						new String[] { seasonName, novelId });
		if (cursor != null) {
			if (cursor.moveToNext()) {
				seasonId = cursor.getInt(cursor.getColumnIndex("_id"));
				cursor.close();
			}
		}
		return seasonId;
	}

	/**
	 * max() yields one row, so -1 remains only when no cursor comes back; callers add one to the
	 * result to pick the next free id.
	 */
	private int postSearchMaxNovelId(SQLiteDatabase db) throws SQLException {
		int novelId = -1;
		Cursor cursor = db.rawQuery("select max(_id) from novel", null);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				novelId = cursor.getInt(0);
				cursor.close();
			}
		}
		return novelId;
	}

	private int postSearchMaxSeasonId(SQLiteDatabase db) throws SQLException {
		int seasonId = -1;
		Cursor cursor = db.rawQuery("select max(_id) from season", null);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				seasonId = cursor.getInt(0);
				cursor.close();
			}
		}
		return seasonId;
	}

	private int postSearchMaxChapterId(SQLiteDatabase db) throws SQLException {
		int chapterId = -1;
		Cursor cursor = db.rawQuery("select max(_id) from chapter", null);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				chapterId = cursor.getInt(0);
				cursor.close();
			}
		}
		return chapterId;
	}

	/**
	 * Insert a default season for the novel and the given chapters into it,
	 * giving each new row the next free id.
	 * 
	 * @param list
	 * @param novelId
	 * @return
	 */
	public synchronized boolean insertSearchEbook(List<ChapterBean> list,
			int novelId) {
		int chapterId;
		int seasonId = -1;
		Cursor cursor;
		SQLiteDatabase db = null;
		boolean flag;
		try {
			db = dbHelper.open(null);
			db.beginTransaction();
			// max(_id) with an empty selection returns one row, and the new season takes the next
			// id: a maximum of 7 gives season 8.
			cursor = db
					.query("season", new String[] { "max(_id)" }, "",
							null, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					seasonId = cursor.getInt(0);
				}
				cursor.close();
			}

			ContentValues seasonValues = new ContentValues();
			seasonValues.put("_id", seasonId + 1);
			seasonValues.put("novelId", novelId);
			// Default season title; insertMagazinePages uses the same literal for its single
			// season.
			seasonValues.put("seasonTitle", "序章");
			db.insert("Season", null, seasonValues);

			for (int i = 0; i < list.size(); i++) {
				ChapterBean chapterBean = list.get(i);
				chapterId = -1;
				// The chapter maximum is read again on every pass, so inside the transaction each
				// insert sees the one before it: a maximum of 40 gives chapters 41, 42 and so on.
				cursor = db.query("Chapter",
						new String[] { "max(_id)" }, "", null, null, null,
						null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						chapterId = cursor.getInt(0);
					}
					cursor.close();
				}

				ContentValues chapterValues = new ContentValues();
				chapterValues.put("_id", chapterId + 1);
				// Chapters point at the season id computed above rather than one read back, so the
				// season insert must have used exactly that id.
				chapterValues.put("seasonId", seasonId + 1);
				chapterValues.put("chapterTitle", chapterBean.getName());
				chapterValues.put("md5", chapterBean.getMd5());
				db.insert("Chapter", null, chapterValues);
			}

			db.setTransactionSuccessful();
			flag = true;
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("数据插入失败，请重新下载");
			flag = false;
		} finally {
			// endTransaction runs in every case but commits only when setTransactionSuccessful was
			// reached; otherwise the season and chapters are rolled back.
			if (db != null) {
				db.endTransaction();
				db.close();
			}
		}
		return flag;
	}

	/**
	 * Insert a novel record under the next free novel id.
	 *
	 * @param strAuthorName
	 *            author
	 * @param strEbookName
	 *            name
	 * @param strIntro
	 *            introduction
	 * @param strPicName
	 *            cover
	 * @param bookId
	 *            stored as spBookId
	 * @return the new novel id
	 */
	public synchronized String insertNewNovelId(String strAuthorName,
			String strEbookName, String strIntro, String strPicName,
			int bookId) {
		int novelId;
		int num = -1;

		// Runs without a transaction: max(_id) is read and the insert follows, so a maximum of 12
		// gives id 13 and cover "13-cover.jpg". Being synchronized on this instance orders calls
		// made through the same DbOption only.
		SQLiteDatabase sqLiteDatabase = dbHelper.open(null);
		Cursor cursor = sqLiteDatabase.query("novel",
				new String[] { "max(_id)" }, "", null, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				num = cursor.getInt(0);
			}
			cursor.close();
		}

		novelId = num + 1;

		ContentValues values = new ContentValues();
		values.put("_id", novelId);
		values.put("author", strAuthorName);
		values.put("novelTitle", strEbookName);
		values.put("abstract", strIntro);
		values.put("cover", novelId + "-cover.jpg");
		values.put("dirType", 1);
		// A novel stored this way is recorded as having a catalogue and as fully downloaded, one
		// of one.
		values.put("percent", "1/1");
		values.put("spBookId", bookId);
		sqLiteDatabase.insert("Novel", null, values);
		sqLiteDatabase.close();
		return String.valueOf(novelId);
	}

	/**
	 * delete the one record of data from the database by novelId
	 * 
	 * @param novelId
	 */
	public void deleteByNovelId(String novelId) {
		// delete record of novelId from the table of novel
		SQLiteDatabase sqLiteDatabase = dbHelper.open(null);
		// Removes only the novel row; its seasons and chapters stay in their tables.
		String sql = "delete from Novel where _id = ?";
		sqLiteDatabase.execSQL(sql, new Object[] { novelId });
		sqLiteDatabase.close();
	}

	/**
	 * delete all of the datas of novelId using transactional operation
	 * 
	 * @param novelId
	 */
	public boolean deleteByNovelIdTransaction(String novelId) {
		boolean flag;
		// Chapters, then seasons, then the novel are deleted in one transaction, so the child rows
		// go before the rows their subqueries join on. endTransaction in finally commits only when
		// all three deletes ran.
		SQLiteDatabase sqLiteDatabase = dbHelper.open(null);
		sqLiteDatabase.beginTransaction();
		try {
			String[] args = new String[] { String.valueOf(novelId) };
			// obtain all of the seasonId of novelId
			Cursor cursor = sqLiteDatabase.query("season",
					new String[] { "_id" }, "novelId = ?", args,
					null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					cursor.getString(0);
				}
				cursor.close();
			}

			// delete the datas from Chapter table of the novel's seasons
			sqLiteDatabase.delete("chapter",
					"seasonId in (select seasonid from chapter where seasonid in (select _id from season where novelid = ?))",
					args);

			// delete the datas from Season table by novelId
			sqLiteDatabase.delete("season",
					"_Id in ( select _id from season where novelid = ?)",
					args);

			// delete the datas from Novel table by novelId
			sqLiteDatabase.delete("novel", "_Id = ?", args);

			sqLiteDatabase.setTransactionSuccessful();
			flag = true;
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("数据删除失败！");
			flag = false;
		} finally {
			sqLiteDatabase.endTransaction();
			sqLiteDatabase.close();
		}
		return flag;
	}

	/**
	 *
	 * Insert book
	 *
	 * @param bookBean
	 * @param list
	 * @return
	 */
	public synchronized int insertNovel(BookBean bookBean,
			List<Map<String, Object>> list) {
		SQLiteDatabase db = null;
		int novelId = -1;
		String sql_insertSeason = "insert into season values(null,?,?,?,?)";
		String sql_searchSeasonId = "select _id from season where seasonTitle = ?";
		String sql_insertChapter = "insert into chapter values(null,?,?,?,?,?,?,?)";
		String sql_updateDirType = "update novel set dirType = ? where _id = ?";
		try {
			db = dbHelper.open(null);
			db.beginTransaction();
			String novelIdStr = bookBean.getBookId();
			// With no id on the bean, the next free id is max(_id) plus one, read inside the
			// transaction and written back to the bean: a maximum of 12 gives "13".
			if (novelIdStr == null) {
				novelIdStr = String.valueOf(postSearchMaxNovelId(db) + 1);
				bookBean.setBookId(novelIdStr);
			}

			postInsertNovel(db, bookBean);
			System.out.println(list.size());
			for (Map<String, Object> map : list) {
				SeasonBean seasonBean = (SeasonBean) map.get("season");
				String seasonName = seasonBean.getSeasonName();
				System.out.println("进来");
				db.execSQL(sql_insertSeason, new Object[] { novelIdStr, seasonName });
				// Season ids are looked up by title alone, across all novels, and the last
				// matching row's id is used.
				int seasonId = searchSeasonIdBySeasonName(db,
						sql_searchSeasonId, seasonName);
				if (seasonId < 0) {
					// Returning -1 here leaves the transaction unmarked, so endOpenTransaction in
					// finally rolls back the novel and seasons.
					return -1;
				}
				List<ChapterBean> chapterList = (List<ChapterBean>) map
						.get("chapter");
				for (ChapterBean chapter : chapterList) {
					postInsertChapters(db, chapter, sql_insertChapter, seasonId);
				}
			}
			// dirType and template are both set to 1 here, whatever values the bean held.
			db.execSQL(sql_updateDirType, new Object[] { 1, novelIdStr });
			postUpdateTemplateByNovelId(db, novelIdStr, 1);
			db.setTransactionSuccessful();
			db.endTransaction();
			novelId = Integer.parseInt(novelIdStr);
		} catch (SQLException e) {
			novelId = -1;
			e.printStackTrace();
		} catch (Exception e) {
			novelId = -1;
			e.printStackTrace();
		} finally {
			endOpenTransaction(db);
			closeDatabase(db);
		}
		return novelId;
	}

	/**
	 * 
	 * @param novelId
	 * @return
	 */
	public List<ChapterBean> searchAllChapters(String novelId) {
		// Unlike searchChapterList, returns every chapter of the novel whether or not its md5 is
		// set; null on exception.
		SQLiteDatabase db = null;
		List<ChapterBean> list = null;
		Cursor cursor_chapter = null;
		try {
			db = dbHelper.openOnlyRead(null);
			cursor_chapter = db
					.rawQuery(
							"select c._id,c.seasonId,c.chapterTitle,c.type,c.md5,c.downloadType,c.url from novel n,chapter c,season s where s.novelId = n._id and s._id = c.seasonId and n._id = ?",
							new String[] { novelId });
			if (cursor_chapter != null) {
				list = createChapterBean(cursor_chapter, novelId);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (cursor_chapter != null) {
				cursor_chapter.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return list;
	}

	public String searchMd5ByChapterUrlAndNovelId(String chapterUrl,
			String novelId) {
		SQLiteDatabase db = null;
		String md5 = null;
		try {
			db = dbHelper.openOnlyRead(null);
			md5 = postSearchMd5ByChapterUrlAndNovelId(db, chapterUrl, novelId);
		} catch (SQLException e) {
			md5 = null;
			e.printStackTrace();
		} finally {
			closeDatabase(db);
		}
		return md5;
	}

	/**
	 * The url and the novel together pick the chapter; the first row's md5 wins and null means no
	 * match.
	 */
	private String postSearchMd5ByChapterUrlAndNovelId(SQLiteDatabase db,
			String chapterUrl, String novelId) throws SQLException {
		String md5 = null;
		Cursor cursor = db
				.rawQuery(
						"select c.md5 from chapter c,novel n,season s where n._id = s.novelId and s._id = c.seasonId and n._id = ? and c.url = ?",
						new String[] { novelId, chapterUrl });
		if (cursor != null) {
			if (cursor.moveToNext()) {
				md5 = cursor.getString(cursor.getColumnIndex("md5"));
				cursor.close();
			}
		}
		return md5;
	}

	/**
	 * insertCartoonSeason: Insert the comic seasons of a novel
	 */
	public boolean insertCartoonSeason(List<CartoonSeasonBean> seasonList,
			String novelId) {
		// Each season's novel id comes from its own BookBean, while the dirType and template
		// updates use the novelId argument; the two are not compared.
		SQLiteDatabase db = null;
		try {
			String sql_insert = "insert into season values(null,?,?,?,?)";
			String sql_updateDirType = "update novel set dirType = ? where _id = ?";
			db = dbHelper.open(null);
			db.beginTransaction();
			for (CartoonSeasonBean seasonBean : seasonList) {
				db.execSQL(sql_insert, new Object[] {
						seasonBean.getBookBean().getBookId(),
						seasonBean.getSeasonName(), seasonBean.getUrl(),
						seasonBean.getChapterFlag() });
			}
			// update there is a catalog for the novel
			db.execSQL(sql_updateDirType, new Object[] { 1, novelId });
			postUpdateTemplateByNovelId(db, novelId, 1);
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} finally {
			closeDatabase(db);
		}
		return true;
	}

	/**
	 * Returns the season row as a CartoonSeasonBean with its url and chapterFlag; null when no row
	 * matches or on SQLException.
	 */
	public CartoonSeasonBean searchSeasonUrlBySeasonId(String seasonId) {
		CartoonSeasonBean bean = null;
		SQLiteDatabase db = null;
		Cursor cursor;
		try {
			db = dbHelper.openOnlyRead(null);
			cursor = db.rawQuery("select * from season where _id = ?",
					new String[] { seasonId });
			if (cursor != null) {
				if (cursor.moveToNext()) {
					bean = new CartoonSeasonBean();
					BookBean bookBean = new BookBean();
					bookBean.setBookId(cursor.getString(cursor
							.getColumnIndex("novelId")));
					bean.setBookBean(bookBean);
					bean.setChapterFlag(cursor.getInt(cursor
							.getColumnIndex("chapterFlag")));
					bean.setSeasonId(seasonId);
					bean.setSeasonName(cursor.getString(cursor
							.getColumnIndex("seasonTitle")));
					bean.setUrl(cursor.getString(cursor.getColumnIndex("url")));
					cursor.close();
				}
			}
		} catch (SQLException e) {
			bean = null;
			e.printStackTrace();
		} finally {
			closeDatabase(db);
		}
		return bean;
	}

	/**
	 * Reads id, url and md5 by position, following the select order, and leaves the other bean
	 * fields unset. Null on SQLException, and an empty list when the season has no chapters.
	 */
	public List<ChapterBean> searchChaptersOfOneSeason(String seasonId) {
		List<ChapterBean> list = new ArrayList<ChapterBean>();
		SQLiteDatabase db = null;
		try {
			db = dbHelper.openOnlyRead(null);
			Cursor cursor = db
					.rawQuery(
							"select c._id,c.url,c.md5 from chapter c,season s,novel n where n._id = s.novelId and s._id = c.seasonId and s._id = ?",
							new String[] { seasonId });
			if (cursor != null) {
				while (cursor.moveToNext()) {
					ChapterBean chapterBean = new ChapterBean();
					String chapterId = cursor.getString(0);
					String chapterUrl = cursor.getString(1);
					chapterBean.setChapterId(chapterId);
					chapterBean.setUrl(chapterUrl);
					chapterBean.setMd5(cursor.getString(2));
					list.add(chapterBean);
				}
				cursor.close();
			}
		} catch (SQLException e) {
			list = null;
			e.printStackTrace();
		} finally {
			closeDatabase(db);
		}
		return list;
	}

	/**
	 * 
	 * @param novelId
	 * @return
	 */
	public int searchSeasonCountByNovelId(String novelId) {
		// count(*) over the join; -1 on SQLException or when no cursor comes back.
		int count = -1;
		SQLiteDatabase db = null;
		String sql = "select count(*) from season s,novel n where n._id = s.novelId and n._id = ?";
		try {
			db = dbHelper.openOnlyRead(null);
			Cursor cursor = db.rawQuery(sql, new String[] { novelId });
			if (cursor != null) {
				if (cursor.moveToNext()) {
					count = cursor.getInt(0);
					cursor.close();
				}
			}
		} catch (SQLException e) {
			count = -1;
			e.printStackTrace();
		} finally {
			closeDatabase(db);
		}
		return count;
	}
	/**
	 * 
	 * @param list
	 * @param seasonId
	 * @return
	 */
	public boolean insertCartoonChapters(List<ChapterBean> list, String seasonId) {
		// Each chapter must carry its SeasonBean with an id. After all inserts, the given season
		// is set to chapterFlag 1 in the same transaction.
		SQLiteDatabase db = null;
		try {
			db = dbHelper.open(null);
			db.beginTransaction();
			for (ChapterBean bean : list) {
				postInsertChapter(db, bean);
			}
			postUpdateChapterFlagBySeasonId(db, seasonId, 1);
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} finally {
			closeDatabase(db);
		}
		return true;
	}

	/**
	 * 
	 * @param bookBean
	 * @param list
	 * @return int -1 Exception happend. if no exception, return the novelId
	 *         that inserted.
	 */
	public int insertCartoonNovelAndSeasons(BookBean bookBean,
			List<CartoonSeasonBean> list) {
		// Assigns max(_id) plus one when the bean has no id and parses the given id otherwise,
		// then writes the result back to the bean before inserting it.
		SQLiteDatabase db = null;
		String sql_insertSeason = "insert into season values(null,?,?,?,?)";
		int novelId = -1;
		try {
			db = dbHelper.open(null);
			db.beginTransaction();
			String novelIdStr = bookBean.getBookId();
			if (novelIdStr == null) {
				novelId = postSearchMaxNovelId(db) + 1;
				novelIdStr = String.valueOf(novelId);
			} else {
				novelId = Integer.parseInt(novelIdStr);
			}
			bookBean.setBookId(novelIdStr);
			postInsertNovel(db, bookBean);
			for (CartoonSeasonBean seasonBean : list) {
				// Seasons take their novel id from their own BookBean, not from the id just
				// assigned, so those beans need the same id for the seasons to join to this novel.
				db.execSQL(sql_insertSeason, new Object[] {
						seasonBean.getBookBean().getBookId(),
						seasonBean.getSeasonName(), seasonBean.getUrl(),
						seasonBean.getChapterFlag() });
			}
			// Both template and dirType are set to 1 for the new novel.
			postUpdateTemplateByNovelId(db, novelIdStr, 1);
			postUpdateDirTypeByNovelId(db, novelIdStr, 1);
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (SQLException e) {
			novelId = -1;
			e.printStackTrace();
		} finally {
			closeDatabase(db);
		}
		return novelId;
	}

	/**
	 * Stores magazine pages as chapters of one default season. The season is inserted, its id is
	 * read back by title and novel, and each string in the list becomes one chapter's content.
	 */
	public boolean insertMagazinePages(List<String> list, String novelId) {
		SQLiteDatabase db = null;
		String seasonName = "序章";
		try {
			db = dbHelper.open(null);
			db.beginTransaction();
			SeasonBean seasonBean = new SeasonBean();
			BookBean bookBean = new BookBean();
			bookBean.setBookId(novelId);
			seasonBean.setBookBean(bookBean);
			seasonBean.setSeasonName(seasonName);

			// Insert the default season and look up its id
			postInsertSeason(db, seasonBean);
			int seasonId = postSearchSeasonIdBySeasonNameAndNovelId(db,
					novelId, seasonName);
			// A missing id returns false, and endOpenTransaction in finally rolls back the season
			// insert.
			if (seasonId <= 0) {
				return false;
			}
			seasonBean.setSeasonId(String.valueOf(seasonId));
			addChapterPageUrl(list, seasonBean, db);
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} finally {
			endOpenTransaction(db);
			closeDatabase(db);
		}
		return true;
	}

	/**
	 * Each map pairs a "pageUrl", matched against chapter.content, with a "chapterUrl" that is
	 * written into chapter.url. The subquery picks the season of this novel that holds a chapter
	 * with that content, which limits the update to chapters of that season.
	 */
	public boolean updateMagazineChapterUrlByNovelIdAndContent(
			List<HashMap<String, String>> list, String novelId) {
		SQLiteDatabase db = null;
		String sql = "update chapter set url = ? where content = ? and seasonId = (select s._id from novel n,season s,chapter c where"
				+ " n._id = ? and s.novelId = n._id and c.seasonId = s._id and c.content = ?)";
		// Once no chapter of the novel lacks a url, dirType is set to 1 in the same transaction;
		// for example, 3 pages with 3 mapped urls leave a count of 0.
		String sql_searchUrlIsNull = "select count(*) from chapter c,novel n,season s where n._id = s.novelId and "
				+ "s._id = c.seasonId and c.url is null and n._id = ?";
		try {
			db = dbHelper.open(null);
			db.beginTransaction();
			for (HashMap<String, String> map : list) {
				String pageUrl = map.get("pageUrl");
				// pageUrl is bound twice: once for the outer content match and once for the
				// subquery that finds its season.
				db.execSQL(sql, new Object[] { map.get("chapterUrl"), pageUrl,
						novelId, pageUrl });
			}
			Cursor cursor = db.rawQuery(sql_searchUrlIsNull,
					new String[] { novelId });
			if (cursor != null) {
				if (cursor.moveToNext()) {
					int count = cursor.getInt(0);
					if (count == 0) {
						// modify dirType
						updateDirTypeByNovelId(db, novelId, 1);
					}
					cursor.close();
				}
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} finally {
			closeDatabase(db);
		}
		return true;
	}

	/**
	 * Same url update as the magazine method, but completion is counted within one season, and
	 * that season is marked with chapterFlag 1 instead of setting the novel's dirType.
	 */
	public boolean updateCartoonChapterUrlByNovelIdAndContent(
			List<HashMap<String, String>> list, String novelId, String seasonId) {
		SQLiteDatabase db = null;
		String sql = "update chapter set url = ? where content = ? and seasonId = "
				+ "(select s._id from novel n,season s,chapter c where" + " n._id = ? "
				+ "and s.novelId = n._id and c.seasonId = s._id and c.content = ?)";
		String sql_searchUrlIsNull = "select count(c._id) from chapter c,novel n,season s where n._id = s.novelId and "
				+ "s._id = c.seasonId and c.url is null and s._id = ?";
		try {
			db = dbHelper.open(null);
			db.beginTransaction();
			for (HashMap<String, String> map : list) {
				String pageUrl = map.get("pageUrl");
				db.execSQL(sql, new Object[] { map.get("chapterUrl"), pageUrl,
						novelId, pageUrl });
			}
			Cursor cursor = db.rawQuery(sql_searchUrlIsNull,
					new String[] { seasonId });
			if (cursor != null) {
				if (cursor.moveToNext()) {
					int count = cursor.getInt(0);
					if (count == 0) {
						// The season is marked only when none of its chapters still lacks a url.
						postUpdateChapterFlagBySeasonId(db, seasonId, 1);
					}
					cursor.close();
				}
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} finally {
			closeDatabase(db);
		}
		return true;
	}

	/**
	 * Returns the content of every chapter of the novel whose url is still null, which are the
	 * pages the two url update methods have not yet filled; null on SQLException.
	 */
	public List<String> searchPageUrlByChapterUrlIsNull(String novelId) {
		List<String> list = new ArrayList<String>();
		String sql = "select c.content from chapter c,novel n,season s where n._id = s.novelId and "
				+ "s._id = c.seasonId and c.url is null and n._id = ?";
		SQLiteDatabase db = null;
		try {
			db = dbHelper.openOnlyRead(null);
			Cursor cursor = db.rawQuery(sql, new String[] { novelId });
			if (cursor != null) {
				while (cursor.moveToNext()) {
					list.add(cursor.getString(0));
				}
				cursor.close();
			}
		} catch (SQLException e) {
			list = null;
			e.printStackTrace();
		} finally {
			closeDatabase(db);
		}
		return list;
	}

	/**
	 * The season bean carries only the id, which is all postInsertChapter reads from it.
	 */
	public boolean insertCartoonPageUrl(List<String> list, String seasonId) {
		SQLiteDatabase db = null;
		try {
			db = dbHelper.open(null);
			db.beginTransaction();
			SeasonBean seasonBean = new SeasonBean();
			seasonBean.setSeasonId(seasonId);
			addChapterPageUrl(list, seasonBean, db);
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} finally {
			closeDatabase(db);
		}
		return true;
	}

	/**
	 * Page chapters are inserted in list order, so index 0 becomes page 1, index 1 becomes page 2,
	 * and so on.
	 */
	private void addChapterPageUrl(List<String> list, SeasonBean seasonBean,
			SQLiteDatabase db) {
		int length = list.size();
		for (int i = 0; i < length; i++) {
			ChapterBean chapterBean = new ChapterBean();
			chapterBean.setContent(list.get(i));
			// name each page chapter by its page number
			chapterBean.setName("第" + (i+1) + "页");
			chapterBean.setSeasonBean(seasonBean);
			postInsertChapter(db, chapterBean);
		}
	}

	/**
	 * A single insert without a transaction; the chapter's SeasonBean is replaced by one holding
	 * only the given id.
	 */
	public boolean insertOnChapter(ChapterBean chapterBean, String seasonId) {
		SQLiteDatabase db = null;
		try {
			db = dbHelper.open(null);
			SeasonBean seasonBean = new SeasonBean();
			seasonBean.setSeasonId(seasonId);
			chapterBean.setSeasonBean(seasonBean);
			postInsertChapter(db, chapterBean);
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} finally {
			closeDatabase(db);
		}
		return true;
	}

	/**
	 * dead data to clean, using md5 or chapter id to remove
	 * 
	 * @param chapterId
	 * @param md5
	 * @param novelId
	 * @return
	 */
	public boolean clearMd5(String chapterId, String md5, String novelId) {
		// A non-null chapterId is used directly, even when md5 and novelId are also given.
		// Otherwise the first chapter of the novel with this md5 is cleared, and the result stays
		// false when none matches.
		boolean result = false;
		String sql_updateMd5 = "update chapter set md5 = ? where _id = ?";
		SQLiteDatabase db = null;
		try {
			db = dbHelper.open(null);
			if (chapterId != null) {
				// Binding null sets the md5 column to NULL, which makes the chapter appear in
				// searchChapterList again.
				db.execSQL(sql_updateMd5, new Object[] { null, chapterId });
				result = true;
			} else {
				Cursor cursor = db
						.rawQuery(
								"select c._id from novel n,season s,chapter c where n._id = s.novelId "
										+ "and s._id = c.seasonId and c.md5 = ? and n._id = ?",
								new String[] { md5, novelId });
				if (cursor != null) {
					if (cursor.moveToNext()) {
						String tempChapterId = cursor.getString(0);
						cursor.close();
						db.execSQL(sql_updateMd5, new Object[] { null,
								tempChapterId });
						result = true;
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			result = false;
		} finally {
			closeDatabase(db);
		}
		return result;
	}

	/**
	 * Execute the given SQL statement that inserts novel information.
	 */
	public void insertNovelWithSql(String sql) {
		// Runs the caller's statement as given, with no bind arguments; failures are printed and
		// not reported.
		SQLiteDatabase db = null;
		try {
			db = dbHelper.open(null);
			db.execSQL(sql);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase(db);
		}
	}

	/**
	 * Returns the chapter contents of one season in cursor order; null on SQLException.
	 */
	public List<String> searchChapterContentList(String seasonId) {
		List<String> list = new ArrayList<String>();
		SQLiteDatabase db = null;
		try {
			db = dbHelper.openOnlyRead(null);
			Cursor cursor = db
					.rawQuery(
							"select c.content from chapter c,season s,novel n where n._id = s.novelId and s._id = c.seasonId and s._id = ?",
							new String[] { seasonId });
			if (cursor != null) {
				while (cursor.moveToNext()) {
					list.add(cursor.getString(0));
				}
				cursor.close();
			}
		} catch (SQLException e) {
			list = null;
			e.printStackTrace();
		} finally {
			closeDatabase(db);
		}
		return list;
	}

	/**
	 * Removes every chapter of the season; the season row stays.
	 */
	public boolean deleteChaptersOfSeason(String seasonId) {
		SQLiteDatabase db = null;
		try {
			db = dbHelper.open(null);
			db.execSQL("delete from chapter where seasonId = ?",
					new Object[] { seasonId });
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} finally {
			closeDatabase(db);
		}
		return true;
	}

	/**
	 * Counts the novel's chapters with non-null content: 0 when the cursor has no row, -1 on
	 * SQLException.
	 */
	public int searchContentCountByNovelId(String novelId) {
		SQLiteDatabase db = null;
		int count = 0;
		String sql = "select count(c._id) from novel n,season s,"
				+ "chapter c where n._id = s.novelId and s._id = c.seasonId and n._id = ? and c.content is not null";
		Cursor cursor = null;
		try {
			db = dbHelper.openOnlyRead(null);
			cursor = db.rawQuery(sql, new String[] { novelId });
			if (cursor != null) {
				if (cursor.moveToNext()) {
					count = cursor.getInt(0);
				}
			}
		} catch (SQLException e) {
			count = -1;
			e.printStackTrace();
		} finally {
			closeCursor(cursor);
			closeDatabase(db);
		}
		return count;
	}

	/**
	 * Deletes the novel's chapters only; its seasons and the novel row stay.
	 */
	public boolean deleteChapterData(String novelId) {
		String sql = "delete from chapter where seasonId in "
				+ "(select s._id from season s,novel n where s.novelId = n._id and n._id = ?)";
		SQLiteDatabase db = null;
		try {
			db = dbHelper.open(null);
			db.execSQL(sql, new Object[] { novelId });
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} finally {
			closeDatabase(db);
		}
		return true;
	}

	public boolean deleteSeasonData(String novelId) {
		// With one bound value, "in (?)" matches exactly that novel id.
		String sql = "delete from season where novelId in (?)";
		SQLiteDatabase db = null;
		try {
			db = dbHelper.open(null);
			db.execSQL(sql, new Object[] { novelId });
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} finally {
			closeDatabase(db);
		}
		return true;
	}

	public int insertSeason(CartoonSeasonBean seasonBean) {
		SQLiteDatabase db = null;
		int seasonId = 0;
		try {
			db = dbHelper.open(null);
			db.beginTransaction();
			// With a given id, the stored id is one above it, so "5" gives 6; without one, it is
			// max(_id) plus one. The chosen id is written back to the bean and returned, or -1 on
			// any exception.
			String tempSeasonId = seasonBean.getSeasonId();
			if (tempSeasonId == null) {
				seasonId = postSearchMaxSeasonId(db) + 1;

			} else {
				seasonId = Integer.parseInt(tempSeasonId) + 1;
			}
			seasonBean.setSeasonId(String.valueOf(seasonId));
			// The id is inserted explicitly here, unlike the other season inserts, which let
			// SQLite assign it.
			String sql = "insert into season values(?,?,?,?,?)";
			db.execSQL(sql, new Object[] { seasonBean.getSeasonId(), 
					seasonBean.getBookBean().getBookId(),
					seasonBean.getSeasonName(), null, null });
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (SQLException e) {
			seasonId = -1;
			e.printStackTrace();
		} catch (Exception e) {
			seasonId = -1;
			e.printStackTrace();
		} finally {
			closeDatabase(db);
		}
		return seasonId;
	}

	/**
	 * Reads a single value with the given sql statement from the stackroom
	 * table of the database.
	 * 
	 * @param sql
	 *            valid sql statement
	 * @return the value of the first column of the first row, "" when no row
	 *         matches, or null on error
	 */
	public String searchStackroom(String sql) {
		SQLiteDatabase db = null;
		String result = null;
		try {
			db = dbHelper.openOnlyRead(null);
			// The caller's statement runs without bind arguments, and the first column of the
			// first row is returned.
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					result = cursor.getString(0);
				} else {
					result = "";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return result;
	}

	/**
	 * Executes the given sql statement on the stackroom data.
	 * 
	 * @param sql
	 * @param bindArgs the values for the ? in sql
	 * @return
	 */
	public boolean deleteStackroom(String sql, Object... bindArgs) {
		SQLiteDatabase db = null;
		try {
			db = dbHelper.open(null);
			// bindArgs fill the statement's placeholders in order.
			db.execSQL(sql, bindArgs);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			db.close();
		}
		return true;
	}

	/**
	 * insert novel information to database
	 * 
	 * @param bookBean
	 * @return
	 */
	public synchronized int insertNovelInfo(BookBean bookBean) {
		SQLiteDatabase db = null;
		int novelId = -1;
		try {
			db = dbHelper.open(null);
			db.beginTransaction();
			// Same id choice as insertCartoonNovelAndSeasons: max(_id) plus one when the bean has
			// no id, else the parsed id.
			String novelIdStr = bookBean.getBookId();
			if (novelIdStr == null) {
				novelId = postSearchMaxNovelId(db) + 1;
				novelIdStr = String.valueOf(novelId);
			} else {
				novelId = Integer.parseInt(novelIdStr);
			}
			bookBean.setBookId(novelIdStr);
			postInsertNovel(db, bookBean);
			postUpdateTemplateByNovelId(db, novelIdStr, 1);
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (SQLException e) {
			novelId = -1;
			e.printStackTrace();
		} finally {
			closeDatabase(db);
		}
		return novelId;
	}

	/**
	 * write the chapter data for the current batch
	 * 
	 * @param list
	 * @param seasonBean
	 * @return
	 */
	public boolean insertOneSeasonChapters(List<ChapterBean> list,
			SeasonBean seasonBean, String novelId) {
		SQLiteDatabase db = null;
		try {
			db = dbHelper.open(null);
			db.beginTransaction();
			// Each chapter supplies its own season id through its SeasonBean; the novel is then
			// set to dirType 1 in the same transaction.
			for (ChapterBean bean : list) {
				postInsertChapter(db, bean);
			}
			postUpdateDirTypeByNovelId(db, novelId, 1);
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} finally {
			closeDatabase(db);
		}
		return true;
	}

	/**
	 * A single update without a transaction; returns false on SQLException.
	 */
	public boolean updateChapterFlagBySeasonId(String seasonId, int chapterFlag) {
		SQLiteDatabase db = null;
		try {
			db = dbHelper.open(null);
			postUpdateChapterFlagBySeasonId(db, seasonId, chapterFlag);
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} finally {
			closeDatabase(db);
		}
		return true;
	}

	/**
	 * Looks a novel up by spBookId, the column insertNewNovelId fills from its bookId argument;
	 * the first match wins, and null comes back when none match or on SQLException.
	 */
	public BookBean searchBookBySpBookId(String spBookId) {
		BookBean bookBean = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = dbHelper.openOnlyRead(null);
			cursor = db.rawQuery("select * from novel where spBookId = ?",
					new String[] { spBookId });
			if (cursor != null) {
				if (cursor.moveToNext()) {
					bookBean = createBookBean(cursor);
				}
			}
		} catch (SQLException e) {
			bookBean = null;
			e.printStackTrace();
		} finally {
			closeCursor(cursor);
			closeDatabase(db);
		}
		return bookBean;
	}

	public boolean insertSerializeSeason(List<CartoonSeasonBean> list,
			BookBean bookBean) {
		SQLiteDatabase db = null;
		try {
			db = dbHelper.open(null);
			db.beginTransaction();
			for (CartoonSeasonBean seasonBean : list) {
				// Every season is bound to the given novel before the insert, replacing whatever
				// BookBean it carried.
				seasonBean.setBookBean(bookBean);
				db.execSQL("insert into season values(null,?,?,?,?)",
						new Object[] { seasonBean.getBookBean().getBookId(),
								seasonBean.getSeasonName(),
								seasonBean.getUrl(), seasonBean.getChapterFlag() });
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			closeDatabase(db);
		}
		return true;
	}

	/**
	 * judge whether the url of season is exist in the database
	 * 
	 * @param url
	 * @return -1 : Exception ; 0 : no exist ; > 0 : the number of season.
	 */
	public int existSeasonUrl(String url) {
		int count = -1;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = dbHelper.openOnlyRead(null);
			// count(_id) returns one row, so the result is the number of seasons with this url
			// across all novels.
			cursor = db.rawQuery(
					"select count(_id) from season where url = ?",
					new String[] { url });
			if (cursor != null) {
				if (cursor.moveToNext()) {
					count = cursor.getInt(0);
				}
			}
		} catch (SQLException e) {
			count = -1;
			e.printStackTrace();
		} catch (Exception e) {
			count = -1;
			e.printStackTrace();
		} finally {
			closeCursor(cursor);
			closeDatabase(db);
		}
		return count;
	}

	/**
	 * clear novel information include chapter content. 
	 * 
	 * @param novelId
	 * @return
	 */
	public boolean clearNovelInfo(String novelId) {
		SQLiteDatabase db = null;
		try {
			db = dbHelper.open(null);
			db.beginTransaction();
			// Chapters go first because their delete finds the seasons through the novel join; the
			// seasons and then the novel row follow in the same transaction.
			db.execSQL("delete from chapter where seasonId in (select s._id from novel n,season s where s.novelId = n._id and n._id = ?)",
					new Object[] { novelId });
			db.execSQL("delete from season where novelId = ?",new Object[] { novelId });
			db.execSQL("delete from novel where _id = ?",new Object[] { novelId });
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			closeDatabase(db);
		}
		return true;
	}

	/**
	 * wait while the database is locked
	 * 
	 * @param db
	 */
	@SuppressWarnings("unused")
	private void isSQLiteDatabaseLocked(SQLiteDatabase db) {
		// Polls once a second until neither lock check reports a lock; an interrupt is printed and
		// the wait carries on.
		while (db.isDbLockedByOtherThreads()
				|| db.isDbLockedByCurrentThread()){
			System.out.println("db is locked by other or current threads!");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
