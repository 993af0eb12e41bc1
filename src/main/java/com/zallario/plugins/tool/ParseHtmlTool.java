/*
 * Scrapes novel pages fetched through Util.getHtmlContent. parseHtmltoGetChapter turns a
 * table-of-contents page into a list of maps, each with a SeasonBean under "season" and a list of
 * ChapterBean under "chapter". parseHtmltoGetContent returns the HTML of a chapter's text area,
 * and htmlToText flattens such HTML into paragraphs joined by <br/> and indented with full-width
 * spaces. Which elements are read is set by configMap keys; in the chapter-list path a "bySelect"
 * CSS selector wins over a "byTag" tag name. The instance keeps state between calls:
 * requestUrlError and uselessUrl describe the last chapter-list fetch, and content_flag counts
 * content fetch retries.
 */
package com.zallario.plugins.tool;

import com.zallario.plugins.bean.ChapterBean;
import com.zallario.plugins.bean.SeasonBean;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ParseHtmlTool {
	public final static String URL_PATTERN = "(http[s]{0,1}|ftp)://[a-zA-Z0-9\\.\\-]+\\.([a-zA-Z]{2,4})(:\\d+)?(/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?";
	/**
	 * Set true when the last parseHtmltoGetChapter fetch returned nothing, with uselessUrl holding
	 * that URL; both are reset after a successful fetch.
	 */
	private boolean requestUrlError;
	private String uselessUrl;
	/**
	 * Counts failed fetches in parseHtmltoGetContent; every return path except the retrying one
	 * sets it back to 0.
	 */
	private int content_flag = 0;

	/**
	 * 将HTML转换成文本
	 */
	public static String htmlToText(String htmlStr) {
		String regEx_script = "";
		String regEx_style = "";
		String regEx_html = "";
		Pattern p_script;
		Matcher m_script;
		Pattern p_style;
		Matcher m_style;
		Pattern p_html;
		Matcher m_html;

		// All whitespace is removed before tags are stripped, so only <br/> and </p> mark breaks,
		// as %br%; this also turns "<br />" into "<br/>" so it is caught, and turns text such as
		// "a b" into "ab".
		htmlStr = htmlStr.replaceAll("\\s+", "");
		htmlStr = htmlStr.replaceAll("&nbsp;", "");
		htmlStr = htmlStr.replaceAll("&amp;bsp;", "");
		htmlStr = htmlStr.replaceAll("<br/>", "%br%");
		htmlStr = htmlStr.replaceAll("</p>", "%br%");
		try {
			// Script and style blocks are removed with their contents first, because the generic
			// tag pattern would strip only their tags and leave the code text behind.
			regEx_script = "<[\\s]*?script[^>]*?>[\\s\\S]*?<[\\s]*?\\/[\\s]*?script[\\s]*?>";
			regEx_style = "<[\\s]*?style[^>]*?>[\\s\\S]*?<[\\s]*?\\/[\\s]*?style[\\s]*?>";
			regEx_html = "<[^>]+>";
			p_script = Pattern.compile(regEx_script, Pattern.CASE_INSENSITIVE);
			m_script = p_script.matcher(htmlStr);
			htmlStr = m_script.replaceAll("");

			p_style = Pattern.compile(regEx_style, Pattern.CASE_INSENSITIVE);
			m_style = p_style.matcher(htmlStr);
			htmlStr = m_style.replaceAll("");

			p_html = Pattern.compile(regEx_html, Pattern.CASE_INSENSITIVE);
			m_html = p_html.matcher(htmlStr);
			htmlStr = m_html.replaceAll("");

			htmlStr = htmlStr.replaceAll("\\s+", "");

			// Runs of markers collapse to one, so empty paragraphs give a single break; for
			// example "%br%%br%%br%" becomes "%br%%br%" on the first pass and "%br%" on the
			// second.
			while (htmlStr.contains("%br%%br%")) {
				htmlStr = htmlStr.replaceAll("%br%%br%", "%br%");
			}

			// Each break is followed by two full-width spaces, and the prefix below gives the
			// first paragraph the same indent.
			htmlStr = htmlStr.replaceAll("%br%", "<br/>　　");

			htmlStr = "　　" + htmlStr;
			return htmlStr;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only when a pattern step throws, so callers get null rather than partial text.
		return null;
	}

	/**
	 * Returns null when the page cannot be fetched, when a required config key is blank, or when
	 * parsing throws; otherwise a possibly empty list of groups. Each element matched by the novel
	 * area is read in one of two layouts chosen by isSameLevel: sibling rows where an attribute
	 * value tells season rows from chapter rows, or separate season and chapter areas matched by
	 * position.
	 */
	public List<Map<String, Object>> parseHtmltoGetChapter(String url, Map<String, String> configMap) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<ChapterBean> chapterList = new ArrayList<ChapterBean>();
		List<String> seasonList = new ArrayList<String>();

		// A null fetch records the URL so callers can read it through isRequestUrlError and
		// getUselessUrl.
		String tempHtmlContent = Util.getHtmlContent(url);
		if (tempHtmlContent == null) {
			requestUrlError = true;
			uselessUrl = url;
			return null;
		} else {
			requestUrlError = false;
			uselessUrl = null;
		}
		try {
			Document doc = Jsoup.parse(tempHtmlContent);

			String novelArea_bySelect = configMap.get("novelArea-bySelect-pattern");
			String novelArea_byTag = configMap.get("novelArea-byTag-pattern");
			String isSameLevel = configMap.get("isSameLevel");

			String seasonArea_bySelect = configMap.get("seasonArea-bySelect-pattern");
			String seasonArea_byTag = configMap.get("seasonArea-byTag-pattern");
			String seasonName_bySelect = configMap.get("seasonName-bySelect-pattern");
			String seasonName_byTag = configMap.get("seasonName-byTag-pattern");

			String chapterArea_bySelect = configMap.get("chapterUrlArea-bySelect-pattern");
			String chapterArea_byTag = configMap.get("chapterUrlArea-byTag-pattern");
			String chapterUrl_byTag = configMap.get("chapterUrl-byTag-pattern");

			Elements mainElement;// 主标签
			Elements secondElements;// 面板标签
			Map<String, Object> map;

			// At least one novel-area key is required; when both are set the selector is used.
			if (checkIsNull(novelArea_bySelect) && checkIsNull(novelArea_byTag)) {
				return null;
			}
			if (checkIsNull(novelArea_bySelect)) {
				mainElement = doc.getElementsByTag(novelArea_byTag);
			} else {
				mainElement = doc.select(novelArea_bySelect);
			}

			for (Element main : mainElement) {
				// Flat layout: for example with seasonAttributeName "class" and
				// seasonAttributeValue "vol", a row whose class equals "vol" starts a new season,
				// and rows matching the chapter attribute pair add chapters to it.
				if ("true".equals(isSameLevel)) {//同级
					String seasonName = null;// 盘名
					String chapter_name = null;
					String chapter_url = null;
					boolean hasLastUrl = false;

					map = null;
					secondElements = null;
					String seasonTagName = configMap.get("seasonBody-tagName");
					String chapterTagName = configMap.get("chapterBody-tagName");
					String seasonAttributeName = configMap.get("seasonAttributeName");
					String seasonAttributeValue = configMap.get("seasonAttributeValue");

					String chapterAttributeName = configMap.get("chapterAttributeName");
					String chapterAttributeValue = configMap.get("chapterAttributeValue");

					String chapter_byTag = configMap.get("chapterName-byTag-pattern");
					if (checkIsNull(seasonTagName) || checkIsNull(chapterTagName)) {
						return null;
					} else {
						// Rows are collected only when both tag names are equal; otherwise
						// secondElements stays null and the method returns null below.
						if (seasonTagName.equals(chapterTagName)) {
							secondElements = main.getElementsByTag(seasonTagName);
						}
					}
					if (checkIsNull(seasonAttributeName) || checkIsNull(chapterAttributeName)) {
						return null;
					} else {
						if (secondElements == null) {
							return null;
						} else {
							int length = secondElements.size();
							for (int i = 0; i < length; i++) {
								Element element = secondElements.get(i);
								String temp_seasonAttributeValue = element.attr(seasonAttributeName);
								// A row without the season attribute is skipped entirely, so
								// chapter rows are read only if they also carry the season
								// attribute name with some other value.
								if (!checkIsNull(temp_seasonAttributeValue)) {
									if (temp_seasonAttributeValue.equals(seasonAttributeValue)) {
										seasonName = element.text();
										SeasonBean seasonBean = new SeasonBean();
										seasonBean.setSeasonName(seasonName);
										// A new season row closes the previous season's group, so
										// groups are added in document order. Chapter rows before
										// the area's first season row belong to no season.
										if (map != null && chapterList.size() > 0) {
											map.put("chapter", chapterList);// 先存上一组
											list.add(map);
										}
										map = new HashMap<String, Object>();//map存放一组
										chapterList = new ArrayList<ChapterBean>();//存放每一张盘下的章节
										map.put("season", seasonBean);
										// Reset so a season row with no chapters after it is not
										// added by the check after the loop.
										hasLastUrl = false;
									}

									String temp_chapterAttributeValue = secondElements.get(i)
											.attr(chapterAttributeName);
									if (!checkIsNull(temp_chapterAttributeValue)) {
										if (temp_chapterAttributeValue.equals(chapterAttributeValue)) {
											// All chapter_byTag descendants of the row are used
											// together: text() joins their texts with spaces and
											// attr("href") takes the first one that has the
											// attribute.
											Elements chapter_elements = element.getElementsByTag(chapter_byTag);

											chapter_name = chapter_elements.text();
											chapter_url = chapter_elements.attr("href");
											chapter_url = getAbsoluteUrl(url, chapter_url);
											// A chapter is kept only with a resolved URL matching
											// URL_PATTERN and a non-blank name.
											if (!checkIsNull(chapter_url) && checkIsUrl(chapter_url)) {
												if (!checkIsNull(chapter_name)) {
													ChapterBean chapterBean = new ChapterBean();
													chapterBean.setName(chapter_name);
													chapterBean.setUrl(chapter_url);
													chapterList.add(chapterBean);
													hasLastUrl = true;
												}
											}
										}
									}
								}
							}
							// Adds the last open group, which no later season row closed.
							if (hasLastUrl && map != null) {
								map.put("chapter", chapterList);
								list.add(map);
							}
						}
					}
				} else {
					// Without season-area keys all chapters go into one group named "序章"; main
					// elements that yield no chapters are skipped, and the loop stops after the
					// first one that does.
					if (checkIsNull(seasonArea_bySelect) && checkIsNull(seasonArea_byTag)) {// 没有标题
						SeasonBean seasonBean = new SeasonBean();
						String seasonName = "序章";
						seasonBean.setSeasonName(seasonName);
						map = new HashMap<String, Object>();// map存放一组序章
						seasonList.add(seasonName);// 一个章名
						map.put("season", seasonBean);//添加进map

						if (checkIsNull(chapterArea_bySelect) && checkIsNull(chapterArea_byTag)) {
							return null;
						} else {
							Elements chapterArea_elements;
							if (checkIsNull(chapterArea_bySelect)) {
								chapterArea_elements = main.getElementsByTag(chapterArea_byTag);
							} else {
								chapterArea_elements = main.select(chapterArea_bySelect);
							}

							if (checkIsNull(chapterUrl_byTag)) {//章节url标签为空
								return null;
							} else {
								for (Element chapterUrl_e : chapterArea_elements) {
									Elements chapterUrl_elements = chapterUrl_e.getElementsByTag(chapterUrl_byTag);
									List<ChapterBean> tempList = getChapterUrls(url, chapterUrl_elements, configMap);
									chapterList.addAll(tempList);
								}
								// An empty result moves on to the next main element instead of
								// adding an empty group.
								if (chapterList == null || chapterList.size() == 0) {
									continue;
								}
								map.put("chapter", chapterList);
								list.add(map);
								break;
							}

						}
					} else {// 有标题
						Elements seasonArea_elements;
						if (checkIsNull(seasonArea_bySelect)) {
							seasonArea_elements = main.getElementsByTag(seasonArea_byTag);
						} else {
							seasonArea_elements = main.select(seasonArea_bySelect);
						}

						if (checkIsNull(chapterArea_bySelect) && checkIsNull(chapterArea_byTag)) {// 章节区域不存在
							return null;
						} else {
							Elements chapterArea_elements;//章节区域标签
							if (checkIsNull(chapterArea_bySelect)) {
								chapterArea_elements = main.getElementsByTag(chapterArea_byTag);
							} else {
								chapterArea_elements = main.select(chapterArea_bySelect);
							}
							// Main elements with no chapter area are skipped before their season
							// names are read, so those names never enter seasonList.
							if (chapterArea_elements.size() == 0)
								continue; // 章节内容为空

							if (checkIsNull(chapterUrl_byTag)) {
								return null;//章节url标签也不存在，无法获取
							} else {
								if (checkIsNull(seasonName_bySelect) && checkIsNull(seasonName_byTag)) {// 未配置盘名标签时取整个区域的文本
									for (Element season_e : seasonArea_elements) {
										String seasonName = season_e.text();
										seasonList.add(seasonName);
									}
								} else {
									for (Element season_e : seasonArea_elements) {
										Elements seasonName_elements;
										if (checkIsNull(seasonName_bySelect)) {
											seasonName_elements = season_e.getElementsByTag(seasonName_byTag);
										} else {
											seasonName_elements = season_e.select(seasonName_bySelect);
										}
										if (seasonName_elements.size() > 0) {//盘名
											for (Element seasonName_e : seasonName_elements) {
												String seasonName = seasonName_e.text();
												seasonList.add(seasonName);
											}
										}
									}
								}
								// seasonList is shared by all main elements, so names from earlier
								// areas stay in it and keep their positions for the pairing below.
								if (seasonList == null || seasonList.size() == 0) {
									continue;// 盘名为空
								}
								// Each chapter area becomes one group holding only chapters;
								// getSeasonAndChapter then rebuilds the whole list, earlier groups
								// included, pairing groups with seasonList by position.
								for (Element chapter_e : chapterArea_elements) {
									map = new HashMap<String, Object>();
									Elements chapterUrl_elements = chapter_e.getElementsByTag(chapterUrl_byTag);
									// An area whose links are all filtered out still yields a
									// group with an empty chapter list.
									chapterList = getChapterUrls(url, chapterUrl_elements, configMap);

									map.put("chapter", chapterList);
									list.add(map);
								}
								list = getSeasonAndChapter(seasonList, list);
							}
						}

					}
				}
			}
		} catch (Exception e) {
			list = null;
			e.printStackTrace();
		}
		// Reached after any successful fetch, including when parsing threw and list is null.
		requestUrlError = false;
		return list;
	}

	public String parseHtmltoGetContent(String url, Map<String, String> configMap) {
		try {
			String tempHtmlContent = Util.getHtmlContent(url);
			// A failed fetch is retried once after three seconds: the first failure raises
			// content_flag to 1 and recurses, a second raises it to 2, resets it and returns null.
			if (tempHtmlContent == null) {
				content_flag++;
				if (content_flag == 0 || content_flag == 1) {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					return parseHtmltoGetContent(url, configMap);
				} else {
					content_flag = 0;
					return null;
				}
			}
			Document doc = Jsoup.parse(tempHtmlContent);
			Elements mainElement;
			Elements secondElements = null;

			String contentBody_bySelect = configMap.get("contentArea-bySelect-pattern");
			String contentBody_byTag = configMap.get("contentArea-byTag-pattern");

			String content_bySelect = configMap.get("content-bySelect-pattern");
			String content_byTag = configMap.get("content-byTag-pattern");
			String content;

			if (checkIsNull(contentBody_bySelect) && checkIsNull(contentBody_byTag)) {
				content_flag = 0;
				return null;
			} else {
				// In this path the tag name wins over the selector when both are set.
				if (checkIsNull(contentBody_byTag)) {
					mainElement = doc.select(contentBody_bySelect);
				} else {
					mainElement = doc.getElementsByTag(contentBody_byTag);
				}
			}
			if (checkIsNull(content_bySelect) && checkIsNull(content_byTag)) {
				// With no inner content keys, the inner HTML of all matched area elements is
				// returned, joined by newlines.
				content = mainElement.html();
				content_flag = 0;
				return content;
			} else {
				// Each pass overwrites secondElements, so only matches inside the last area
				// element are returned; with no area matched it stays null and the exception path
				// returns null.
				for (Element main : mainElement) {
					if (checkIsNull(content_bySelect)) {
						secondElements = main.getElementsByTag(content_byTag);
					} else {
						secondElements = main.select(content_bySelect);
					}
				}
			}
			content = secondElements.html();
			content_flag = 0;
			return content;
		} catch (Exception e) {
			content_flag = 0;
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Pairs season names with chapter groups by index, and blank names become "序章"; names without
	 * a group are dropped. When there are more groups than names, the first group is "序章" and the
	 * rest shift by one. For example, 3 groups and names [A, B] give 序章, A, B; groups left
	 * without a name are "序章" too.
	 */
	private List<Map<String, Object>> getSeasonAndChapter(List<String> seasonList, List<Map<String, Object>> chapterList) {
		List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
		String seasonName;
		SeasonBean seasonBean;
		Map<String, Object> map;
		if (seasonList.size() >= chapterList.size()) {
			for (int i = 0; i < chapterList.size(); i++) {
				map = new HashMap<String, Object>();
				seasonName = seasonList.get(i);
				if (checkIsNull(seasonName)) {
					seasonName = "序章";
				}
				seasonBean = new SeasonBean();
				seasonBean.setSeasonName(seasonName);
				map.put("season", seasonBean);
				// Only each input group's chapter list is carried over; any season it already held
				// is replaced by the new pairing.
				map.put("chapter", chapterList.get(i).get("chapter"));
				resultList.add(map);
			}
			return resultList;
		} else {// 章节组多于盘名时，第一组归入序章，其余依次对应盘名
			for (int i = 0; i < chapterList.size(); i++) {
				map = new HashMap<String, Object>();
				if (i == 0 || i > seasonList.size()) {
					seasonName = "序章";
				} else {
					seasonName = seasonList.get(i - 1);
				}
				seasonBean = new SeasonBean();
				seasonBean.setSeasonName(seasonName);
				map.put("season", seasonBean);
				map.put("chapter", chapterList.get(i).get("chapter"));
				resultList.add(map);
			}
			return resultList;
		}
	}

	/**
	 * Builds ChapterBeans from link elements, skipping any with a blank href or text, a text equal
	 * to a uselessChapterName entry, or a resolved URL that fails URL_PATTERN.
	 */
	private List<ChapterBean> getChapterUrls(String url, Elements chapterUrl_elements, Map<String, String> configMap) {
		List<ChapterBean> chapterList = new ArrayList<ChapterBean>();
		String uselessChapterName = configMap.get("uselessChapterName");
		if (!checkIsNull(uselessChapterName)) {//还有不需要的章节
			// Entries are compared exactly with the link text, so spaces around commas stay in the
			// entry; "Preface, Notes" matches "Preface" and " Notes" only.
			String span[] = uselessChapterName.split(",");

			for (Element url_e : chapterUrl_elements) {
				ChapterBean chapterBean = new ChapterBean();
				String name = url_e.text();
				String srcUrl = url_e.attr("href");
				if (checkIsNull(srcUrl) || checkIsNull(name)) {
					continue;//有一个为空，则直接跳过
				}
				boolean useless = false;
				for (String str : span) {
					if (str.equals(name)) {
						useless = true;
						break;
					}
				}
				if (useless) {
					continue;
				}
				chapterBean.setName(name);
				srcUrl = getAbsoluteUrl(url, srcUrl);

				if (checkIsNull(srcUrl) || !checkIsUrl(srcUrl)) {
					continue;
				}
				chapterBean.setUrl(srcUrl);
				chapterList.add(chapterBean);

			}
		} else {
			// Same filtering as above, without the excluded-name list.
			for (Element url_e : chapterUrl_elements) {
				ChapterBean chapterBean = new ChapterBean();
				String name = url_e.text();
				String srcUrl = url_e.attr("href");
				if (checkIsNull(srcUrl) || checkIsNull(name)) {
					continue;//有一个为空，则直接跳过
				}
				chapterBean.setName(name);
				srcUrl = getAbsoluteUrl(url, srcUrl);
				if (checkIsNull(srcUrl) || !checkIsUrl(srcUrl)) {
					continue;
				}
				chapterBean.setUrl(srcUrl);
				chapterList.add(chapterBean);
			}
		}
		return chapterList;
	}

	private String getAbsoluteUrl(String rootUrl, String srcUrl) {
		String absUrl = null;
		if (srcUrl.startsWith("http") || srcUrl.startsWith("www")) {
			absUrl = srcUrl;
		} else if (srcUrl == null || "".equals(srcUrl.trim()) || "#".equals(srcUrl)) {
			return null;
		} else {
			try {
				URL myURL = new URL(rootUrl);
				URL resultURL = new URL(myURL, srcUrl);
				absUrl = resultURL.toString();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		return absUrl;
	}

	/**
	 * True for null, empty or whitespace-only strings; every config value is tested with it, so a
	 * key set to spaces counts as absent.
	 */
	public boolean checkIsNull(String bySelect) {
		if ((bySelect == null || "".equals(bySelect.trim()))) {
			return true;
		}
		return false;
	}

	/**
	 * 验证URL是否合法
	 */
	private boolean checkIsUrl(String url) {
		Pattern pattern = Pattern.compile(URL_PATTERN, Pattern.CASE_INSENSITIVE);
		Matcher m = pattern.matcher(url);
		return m.matches();
	}

	public boolean isRequestUrlError() {
		return requestUrlError;
	}

	public void setRequestUrlError(boolean requestUrlError) {
		this.requestUrlError = requestUrlError;
	}

	public String getUselessUrl() {
		return uselessUrl;
	}

	public void setUselessUrl(String uselessUrl) {
		this.uselessUrl = uselessUrl;
	}

	/**
	 * 后台统计所获取的章节数量
	 * 
	 * @param list
	 *            获取的章节集合
	 */
	public int postGetChapterCount(List<Map<String, Object>> list) {
		// Expects each group to hold a non-null "chapter" list, as parseHtmltoGetChapter builds
		// them.
		int count = 0;
		for (Map<String, Object> map : list) {
			List<ChapterBean> chapterList = (List<ChapterBean>) map.get("chapter");// 每一组中的章节集合
			count += chapterList.size();
		}
		return count;
	}
}
