/*
 * Mutable holder for one book record: text fields, three url slots, three xmlContent slots and
 * five int settings. SeasonBean points to a BookBean and ChapterBean points to a SeasonBean, which
 * forms a chapter, season, book chain. Nothing here validates, derives or copies values; every
 * setter stores exactly what it is given.
 */
package com.zallario.plugins.bean;

public class BookBean {
	private String bookId;
	private String bookname;
	private String author;
	/**
	 * time is a plain String and its format is never checked or parsed here.
	 */
	private String time;
	private String uniqueCode;
	private String status;
	/**
	 * progress and percent are both free-form Strings with no range or format enforced, and
	 * neither setter updates the other.
	 */
	private String progress;
	private String novelAbstract;
	private String tags;
	/**
	 * url, url1 and url2 are independent slots; no code here links one to another or to the
	 * xmlContent fields.
	 */
	private String url;
	private String url1;
	private String url2;
	/**
	 * xmlContent, xmlContent1 and xmlContent2 are stored as whole strings and are never parsed by
	 * this class.
	 */
	private String xmlContent;
	private String xmlContent1;
	private String xmlContent2;
	private String cover;
	private String percent;
	/**
	 * spBookId is kept apart from bookId, and neither setter copies into the other.
	 */
	private String spBookId;
	/**
	 * On a fresh bean these ints read 0, so a zero cannot be told apart from a value that was
	 * never set.
	 */
	private int backDownload;
	private int serialize;
	private int dirType;
	private int template;
	private int type;

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getBookname() {
		return bookname;
	}

	public void setBookname(String bookname) {
		this.bookname = bookname;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getUniqueCode() {
		return uniqueCode;
	}

	public void setUniqueCode(String uniqueCode) {
		this.uniqueCode = uniqueCode;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getProgress() {
		return progress;
	}

	public void setProgress(String progress) {
		this.progress = progress;
	}

	public String getNovelAbstract() {
		return novelAbstract;
	}

	public void setNovelAbstract(String novelAbstract) {
		this.novelAbstract = novelAbstract;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl1() {
		return url1;
	}

	public void setUrl1(String url1) {
		this.url1 = url1;
	}

	public String getUrl2() {
		return url2;
	}

	public void setUrl2(String url2) {
		this.url2 = url2;
	}

	public String getXmlContent() {
		return xmlContent;
	}

	public void setXmlContent(String xmlContent) {
		this.xmlContent = xmlContent;
	}

	public String getXmlContent1() {
		return xmlContent1;
	}

	public void setXmlContent1(String xmlContent1) {
		this.xmlContent1 = xmlContent1;
	}

	public String getXmlContent2() {
		return xmlContent2;
	}

	public void setXmlContent2(String xmlContent2) {
		this.xmlContent2 = xmlContent2;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public String getPercent() {
		return percent;
	}

	public void setPercent(String percent) {
		this.percent = percent;
	}

	public String getSpBookId() {
		return spBookId;
	}

	public void setSpBookId(String spBookId) {
		this.spBookId = spBookId;
	}

	public int getBackDownload() {
		return backDownload;
	}

	public void setBackDownload(int backDownload) {
		this.backDownload = backDownload;
	}

	public int getSerialize() {
		return serialize;
	}

	public void setSerialize(int serialize) {
		this.serialize = serialize;
	}

	public int getDirType() {
		return dirType;
	}

	public void setDirType(int dirType) {
		this.dirType = dirType;
	}

	public int getTemplate() {
		return template;
	}

	public void setTemplate(int template) {
		this.template = template;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
