package com.zallario.plugins.bean;

/**
 * A SeasonBean that also carries a url and an int chapterFlag, which stays 0 until it is set.
 */
public class CartoonSeasonBean extends SeasonBean {
	private String url;
	private int chapterFlag;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getChapterFlag() {
		return chapterFlag;
	}

	public void setChapterFlag(int chapterFlag) {
		this.chapterFlag = chapterFlag;
	}
}
