/*
 * Holds fixed SQL strings for a three-level store where season.novelId points to a novel and
 * chapter.seasonId points to a season. Every ? is a positional parameter, bound in the order it
 * appears in the text. Most lookups join all three tables, so a chapter or season whose parent row
 * is missing is not found.
 */
package com.zallario.plugins.db.impl;

public class SQLFactory {
	
	public class SearchSQL {
		
		/**
		 * 查询小说
		 */
		public static final String SEARCH_NOVEL_BY_NOVELID = "select * from novel where _id = ?";
		
		/**
		 * A single md5 can match chapters in several novels, which gives one row per matching
		 * chapter.
		 */
		public static final String SEARCH_NOVELID_BY_MD5 = "select n._id from novel n,season s,chapter c where n._id = s.novelId and s._id = c.seasonId and c.md5 = ?";
		
		/**
		 * Each row holds the novel, season and chapter columns in that order, including three
		 * columns named _id.
		 */
		public static final String SEARCH_NOVEL_BY_CHAPTERID = "select * from novel n,season s,chapter c where n._id = s.novelId and s._id = c.seasonId and c._id = ?";
		
		/**
		 * 根据第三方ID查询是否存在记录
		 */
		public static final String SEARCH_BOOK_BY_SPBOOKID = "select * from novel where spBookId = ?";
		
		public static final String SEARCH_PERCENT_BY_NOVELID = "select percent from novel where _id = ?";
		
		/**
		 * 查询所需要后台下载的小说
		 */
		public static final String SEARCH_NOVEL_NEED_BACKDOWNLOAD = "select * from novel where novel.backDownload is not null and novel.backDownload <> 0";

		/**
		 * 查询分卷
		 * 父类：小说
		 */ 
		
		public static final String SEARCH_SEASONCOUNT_BY_NOVELID = "select count(*) from season s,novel n where n._id = s.novelId and n._id = ?";

		/**
		 * Returns the whole season row, not just its url.
		 */
		public static final String SEARCH_SEASONURL_BY_SEASONID = "select * from season where _id = ?";
		
		/**
		 * Bind the season title first, then the novel id.
		 */
		public static final String SEARCH_SEASONID_BY_SEASONNAME_AND_NOVELID = "select s._id from season s,novel n where seasonTitle = ? and n._id = s.novelId and n._id = ?";
		
		/**
		 * Returns a single count row, which is zero when no season has that url.
		 */
		public static final String SEARCH_EXISTSEASON_BY_URL = "select count(_id) from season where url = ?";
		
		/**
		 * 查询章节
		 * 父类：分卷
		 */
		public static final String SEARCH_CHAPTERCOUNT_BY_SEASONNAME = "select count(*) from chapter c,season s,novel n where s._id = c.seasonId and s.seasonTitle = ? and n._id = s.novelId and n._id = ?";
		
		/**
		 * A novel with no seasons or no chapters gives a count of zero.
		 */
		public static final String SEARCH_CHAPTERCOUNT_BY_NOVELID = "select count(*) from chapter c,novel n,season s where c.seasonId = s._id and s.novelId = n._id and n._id = ?";
		
		/**
		 * Bind the md5 first, then the novel id.
		 */
		public static final String SEARCH_CHAPTERID_BY_MD5ANDNOVELID = "select c._id from novel n,season s,chapter c where n._id = s.novelId and s._id = c.seasonId and c.md5 = ? and n._id = ?";
		
		public static final String SEARCH_NOVELID_BY_CHAPTERID = "select n._id from novel n,season s,chapter c where n._id = s.novelId and s._id = c.seasonId and c._id = ?";
		
		public static final String SEARCH_MD5_BY_CHAPTERURL = "select c.md5 from chapter c,novel n,season s where n._id = s.novelId and s._id = c.seasonId and c.url = ?";
		
		public static final String SEARCH_MD5_BY_CHAPTERID = "select c.md5 from chapter c,novel n,season s where n._id = s.novelId and s._id = c.seasonId and c._id = ?";
		
		/**
		 * The seven columns come back in this order: _id, seasonId, chapterTitle, type, md5,
		 * downloadType, url. The chapter queries below that end in md5 is null use the same order.
		 */
		public static final String SEARCH_ALLCHAPTERS_BY_ID = "select c._id,c.seasonId,c.chapterTitle,c.type,c.md5,c.downloadType,c.url from novel n,chapter c,season s where s.novelId = n._id and s._id = c.seasonId and n._id = ?";
		
		public static final String SEARCH_NOVELID_BY_FILEPATH = "select _id from novel where filePath = ?";
		
		/**
		 * Returns only chapters whose md5 is still null, for the novel stored at the given file
		 * path.
		 */
		public static final String SEARCH_CHAPTERS_BY_FILEPATH_AND_MD5ISNULL = "select c._id,c.seasonId,c.chapterTitle,c.type,c.md5,c.downloadType,c.url from chapter c,novel n,season s where c.seasonId = s._id and s.novelId = n._id and n.filePath = ? and c.md5 is null";
		
		public static final String SEARCH_CHAPTERS_BY_NOVELID_AND_MD5ISNULL = "select c._id,c.seasonId,c.chapterTitle,c.type,c.md5,c.downloadType,c.url from chapter c,novel n,season s where c.seasonId = s._id and s.novelId = n._id and n._id = ? and c.md5 is null";
		
		public static final String SEARCH_CHAPTER_BY_CHAPTERID_AND_MD5ISNULL = "select c._id,c.seasonId,c.chapterTitle,c.type,c.md5,c.downloadType,c.url from chapter c,novel n,season s where  c.seasonId = s._id and s.novelId = n._id and c._id = ? and c.md5 is null";

		public static final String SEARCH_CHAPTER_BY_CHAPTERURL_AND_MD5ISNULL = "select c._id,c.seasonId,c.chapterTitle,c.type,c.md5,c.downloadType,c.url from chapter c,novel n,season s where  c.seasonId = s._id and s.novelId = n._id and c.url = ? and c.md5 is null";

		/**
		 * Bind the novel id first, then the url, which is the reverse of the order used elsewhere.
		 */
		public static final String SEARCH_MD5_BY_CHAPTERURL_AND_NOVELID = "select c.md5 from chapter c,novel n,season s where n._id = s.novelId and s._id = c.seasonId and n._id = ? and c.url = ?";
		
		public static final String SEARCH_CHAPTERURL_BY_CHAPTERID = "select url from chapter where _id = ?";

		/**
		 * Returns the novel id, its three xml columns and the chapter url, in that order.
		 */
		public static final String SEARCH_URLORXMLINFO_BY_CHAPTERID = "select n._id,n.xml1,n.xml2,n.xml3,c.url from chapter c,novel n,season s where n._id = s.novelId and s._id = c.seasonId and c._id = ?";

		public static final String SEARCH_CHAPTERCOUNT_BY_SEASONID = "select count(*) from chapter c,season s where s._id = c.seasonId and s._id = ?";

		/**
		 * None of the queries here has an order by clause, so the row order is left to SQLite.
		 */
		public static final String SEARCH_CHAPTERS_BY_SEASONID = "select c._id,c.url,c.md5 from chapter c,season s,novel n where n._id = s.novelId and s._id = c.seasonId and s._id = ?";

		/**
		 * On an empty table this returns a single row holding NULL.
		 */
		public static final String SEARCH_MAX_NOVELID = "select max(_id) from novel";

		public static final String SEARCH_MAX_SEASONID = "select max(_id) from season";

		public static final String SEARCH_MAX_CHAPTERID = "select max(_id) from chapter";
		
		public static final String SEARCH_CHAPTERS_BY_NOVELID = "select c._id,c.chapterTitle,c.md5,c.url from novel n,season s,chapter c where n._id = s.novelId and s._id = c.seasonId and n._id = ?";
		
		public static final String SEARCH_CHAPTERCONTENT_BY_SEASONID = "select c.content from chapter c,season s,novel n where n._id = s.novelId and s._id = c.seasonId and s._id = ?";
	}
	
	/**
	 * The inserts give no column list, so values map to the tables' declared column order. The
	 * novel, season and chapter inserts take 23, 5 and 8 values, the same counts as the key
	 * classes in DbHelperImpl.
	 */
	public class InsertSQL {
		/**
		 * 插入小说
		 */
		public static final String INSERT_NOVEL_BYMYID = "insert into novel values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		
		/**
		 * Passing null for the first column lets SQLite assign the id, when that column is an
		 * integer primary key.
		 */
		public static final String INSERT_NOVEL_INCREASE = "insert into novel values(null,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		
		/**
		 * 插入分卷
		 * 父类：小说
		 */
		public static final String INSERT_SEASON_BYMYID = "insert into season values(?,?,?,?,?)";
		
		public static final String INSERT_SEASON_INCREASE = "insert into season values(null,?,?,?,?)";

		/**
		 * 插入章节
		 * 父类：分卷
		 */
		public static final String INSERT_CHAPTER_BYMYID = "insert into chapter values(?,?,?,?,?,?,?,?)";
		
		public static final String INSERT_CHAPTER_INCREASE = "insert into chapter values(null,?,?,?,?,?,?,?)";

	}
	
	public class UpdateSQL {
		public static final String UPDATE_CHAPTERFLAG_BY_SEASONID = "update season set chapterFlag = ? where _id = ?";
		public static final String UPDATE_MD5_BY_CHAPTERID = "update chapter set md5 = ? where _id = ?";
		/**
		 * Bind md5, url, novel id, url: the url is bound twice. If the subquery finds no chapter,
		 * seasonId is compared with NULL and no row changes. If it finds several, SQLite uses the
		 * first.
		 */
		public static final String UPDATE_MD5_BY_CHAPTERURL_AND_NOVELID = "update chapter set md5 = ? where url = ? and seasonId = (select s._id from novel n,season s,chapter c where n._id = ? and s.novelId = n._id and c.seasonId = s._id and c.url = ?)";
		public static final String UPDATE_MD5_BY_CHAPTERURL_AND_FILEPATH = "update chapter set md5 = ? where url = ? and seasonId = (select s._id from novel n,season s,chapter c where n.filePath = ? and s.novelId = n._id and c.seasonId = s._id and c.url = ?)";
		/**
		 * Changes every chapter with that url, across all novels.
		 */
		public static final String UPDATE_MD5_BY_URL = "update chapter set md5 = ? where url = ?";
		public static final String UPDATE_PERCENT_BY_NOVELID = "update novel set percent = ? where _id = ?";
		public static final String UPDATE_COVER_BY_FILEPATH = "update novel set cover = ? where filePath = ?";
		public static final String UPDATE_BOOKNAME_BY_NOVELID = "update novel set novelTitle = ? where _id = ?";
		public static final String UPDATE_AUTHOR_BY_NOVELID = "update novel set author = ? where _id = ?";
		public static final String UPDATE_ABSTRACT_BY_NOVELID = "update novel set abstract = ? where _id = ?";
		public static final String UPDATE_STATUS_BY_NOVELID = "update novel set status = ? where _id = ?";
		public static final String UPDATE_TYPE_BY_NOVELID = "update novel set type = ? where _id = ?";
		public static final String UPDATE_TEMPLATE_BY_NOVELID = "update novel set template = ? where _id = ?";
		public static final String UPDATE_DATETIME_BY_NOVELID = "update novel set year = ? where _id = ?";
		public static final String UPDATE_DIRTYPE_BY_NOVELID = "update novel set dirType = ? where _id = ?";
	}
	
	/**
	 * Deletes do not cascade. To remove a novel, run the chapter delete before the season delete,
	 * because it finds chapters through the season rows.
	 */
	public class DeleteSQL {
		public static final String DELETE_NOVEL_BY_NOVELID = "delete from novel where _id = ?";
		public static final String DELETE_SEASON_BY_NOVELID = "delete from season where novelId = ?";
		public static final String DELETE_CHAPTER_BY_NOVELID = "delete from chapter where seasonId in (select s._id from novel n,season s where s.novelId = n._id and n._id = ?)";
		public static final String DELETE_CHAPTER_BY_SEASONID = "delete from chapter where seasonId = ?";
	}
}
