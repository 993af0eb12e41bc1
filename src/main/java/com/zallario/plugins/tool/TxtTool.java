/*
 * Imports a local TXT file as a new book. It takes the book name from the file path and gives the
 * book the next id from the database. TxtParseTool splits the file into chapters, and the book is
 * stored with them under one season. After a successful insert it signals any thread waiting on
 * the TxtParseTool monitor.
 */
package com.zallario.plugins.tool;

import android.content.Context;

import com.zallario.plugins.bean.BookBean;
import com.zallario.plugins.bean.ChapterBean;
import com.zallario.plugins.bean.SeasonBean;
import com.zallario.plugins.db.impl.DbOption;

import java.util.List;

/**
 * 添加TXT文档时调用
 */
public class TxtTool {
	private Context context;
	private TxtParseTool txtParseTool;
	private DbOption dbOption;

	public TxtTool(Context context) {
		super();
		this.context = context;
		txtParseTool = new TxtParseTool(context);
		dbOption = new DbOption(context);
	}

	/**
	 * Lets callers supply their own parser and database helper instead of building new ones from
	 * the context.
	 */
	public TxtTool(Context context, TxtParseTool txtParseTool, DbOption dbOption) {
		super();
		this.context = context;
		this.txtParseTool = txtParseTool;
		this.dbOption = dbOption;
	}

	/**
	 * @param filePath
	 * @return 书籍id
	 */
	public String addTxtNovel(String filePath) {
		String result = null;
		// The path must contain a dot, or lastIndexOf returns -1 and substring throws. For
		// example, "/sdcard/a/Novel.txt" gives bookPath "/sdcard/a/Novel" and bookName "Novel".
		String bookPath = filePath.substring(0, filePath.lastIndexOf("."));
		int maxBookid = dbOption.searchMaxNovelId();
		// A negative maximum id skips the import, and the method returns null.
		if (maxBookid >= 0) {
			BookBean book = new BookBean();
			String bookId = String.valueOf(maxBookid + 1);
			book.setBookId(bookId);
			String bookName = bookPath.substring(bookPath.lastIndexOf("/") + 1);
			System.out.println("txtName-->"+bookPath+"  fileName-->"+bookName);
			book.setBookname(bookName);
			book.setType(0);
			book.setAuthor("");

			List<ChapterBean> chapterList = txtParseTool.parseTxtFile(bookId,
					bookPath, 0, null);

			// A null or empty chapter list stores nothing, and the method returns null.
			if (chapterList != null && chapterList.size() != 0) {
				SeasonBean season = new SeasonBean();
				season.setSeasonName("序章");
				season.setBookBean(book);
				result = dbOption.insertNovel(book, chapterList, season);
				if (result != null) {
					// The flag is set and notify is called while holding txtParseTool's lock, so a
					// waiting thread sees novelSaved. This happens only after the insert returns a
					// non-null id.
					synchronized (txtParseTool) {
						txtParseTool.novelSaved = true;
						txtParseTool.notify();
					}
				}
			}
		}
		return result;
	}
}
