/*
 * Names the elements and attributes of a novel-parsing XML template, as string constants with no
 * behaviour. Many items come in byTag/bySelect pairs, so a template can locate the same region
 * either by tag name or by a selector. Such pairs exist for volume names and areas, chapter URL
 * areas, content areas, content and the novel area, and each needs its own entry in the template.
 */
package com.zallario.plugins.bean;

//xml的文件格式（根目录，元素名，属性名，属性值）
public class NovelConfig {

	//根节点（必须）
	public static final String ROOT_URL = "rootUrl";

	//小说信息
	public static final String NOVEL_MSG = "novelMsg";
	
	//是否同级
	public static final String IS_SAMELEVEL = "isSameLevel";

	///分卷/分案///
	public static final String SEASONNAME_BY_SELECT = "seasonName-bySelect-pattern";

	/**
	 * Tag-based alternative to SEASONNAME_BY_SELECT for finding the volume name.
	 */
	public static final String SEASONNAME_BY_TAG = "seasonName-byTag-pattern";
	
	//分卷名字标签名
	public static final String SEASONNAME_TAGNAME = "seasonName-tagName";
	
	//存在于id=和class=
	public static final String  SEASON_ATTRIBUTENAME = "seasonAttributeName";
	
	/**
	 * Works together with SEASON_ATTRIBUTENAME: that key says which attribute, such as id or
	 * class, to match, and this key holds the value that attribute must have.
	 */
	public static final String SEASON_ATTRIBUTEVALUE = "seasonAttributeValue";

	//分卷地址（相加）区域
	public static final String SEASONAREA_BY_TAG = "seasonArea-byTag-pattern";
	
	/**
	 * Selector-based alternative to SEASONAREA_BY_TAG for finding the volume area.
	 */
	public static final String SEASONAREA_BY_SELECT = "seasonArea-bySelect-pattern";

	//分卷根节点：查询该根节点得到分卷区域
	public static final String SEASONBODY_TAGNAME = "seasonBody-tagName";

	///章节(没有分卷/分案在根节点下的章节)///
	public static final String CHAPTERNAME_BY_TAG = "chapterName-byTag-pattern";

	//存在于a标签的属性名：id=,href=,title=,class=
	public static final String CHAPTER_ATTRIBUTENAME = "chapterAttributeName";
	
	/**
	 * Same name and value pairing as for volumes, applied here to the attributes of chapter links.
	 */
	public static final String CHAPTER_ATTRIBUTEVALUE = "chapterAttributeValue";
	
	//章节地址区域
	public static final String CHAPTERURLAREA_BY_TAG = "chapterUrlArea-byTag-pattern";
	
	/**
	 * Selector-based alternative to CHAPTERURLAREA_BY_TAG.
	 */
	public static final String CHAPTERURLAREA_BY_SELECT = "chapterUrlArea-bySelect-pattern";
	
	//章节根节点
	public static final String CHAPTERBODY_TAGNAME = "chapterBody-tagName";

	//内容根节点,信息中要带tagName属性
	public static final String CONTENTAREA_BY_TAG = "contentArea-byTag-pattern";

	//内容根节点,信息中要带tagName属性
	public static final String CONTENTAREA_BY_SELECT = "contentArea-bySelect-pattern";
	
	
	//小节根据标签获取信息时，里面是内容（无xpath属性）///
	public static final String CONTENT_BY_TAG = "content-byTag-pattern";
	
	/**
	 * Selector-based form of CONTENT_BY_TAG. CHAPTERURL_BY_TAG, by contrast, has no bySelect
	 * counterpart among these constants.
	 */
	public static final String CONTENT_BY_SELECT = "content-bySelect-pattern";
	
	//根据标签获取信息时，存在于a标签的属性名：id=,href=,title=,class=（无xpath属性）
	public static final String CHAPTERURL_BY_TAG = "chapterUrl-byTag-pattern";
	
	//小说区域
	public static final String NOVELAREA_BY_TAG = "novelArea-byTag-pattern";
	
	//小说区域
	public static final String NOVELAREA_BY_SELECT = "novelArea-bySelect-pattern";

	//无用的章节名
	public static final String USELESS_CHAPTERNAME = "uselessChapterName";
}
