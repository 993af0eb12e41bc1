/*
 * Mutable holder for one chapter: its id, name, md5, content or url, two int kinds and the owning
 * SeasonBean. The season link is a plain pointer, and SeasonBean has no chapter list, so setting
 * it changes nothing on the season side.
 */
package com.zallario.plugins.bean;

public class ChapterBean {
	private String chapterId;
	private String name;
	private String md5;
	private String content;
	private String url;
	private int type;
	private int downloadType;
	/**
	 * Can also hold a CartoonSeasonBean, because that class extends SeasonBean.
	 */
	private SeasonBean seasonBean;

	public String getChapterId() {
		return chapterId;
	}

	public void setChapterId(String chapterId) {
		this.chapterId = chapterId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getDownloadType() {
		return downloadType;
	}

	public void setDownloadType(int downloadType) {
		this.downloadType = downloadType;
	}

	public SeasonBean getSeasonBean() {
		return seasonBean;
	}

	public void setSeasonBean(SeasonBean seasonBean) {
		this.seasonBean = seasonBean;
	}
}
