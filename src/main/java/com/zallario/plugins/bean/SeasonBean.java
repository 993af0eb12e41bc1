/*
 * Mutable holder for a season's id and name plus a link to its BookBean. CartoonSeasonBean extends
 * it, and ChapterBean points back to it.
 */
package com.zallario.plugins.bean;

public class SeasonBean {
	private String seasonId;
	private String seasonName;
	private BookBean bookBean;

	public String getSeasonId() {
		return seasonId;
	}

	public void setSeasonId(String seasonId) {
		this.seasonId = seasonId;
	}

	public String getSeasonName() {
		return seasonName;
	}

	public void setSeasonName(String seasonName) {
		this.seasonName = seasonName;
	}

	public BookBean getBookBean() {
		return bookBean;
	}

	public void setBookBean(BookBean bookBean) {
		this.bookBean = bookBean;
	}
}
