/*
 * Holds only string constants, each naming an element or key in a comic-parsing XML template, and
 * the class has no state or behaviour. Related keys form families that describe one piece of data
 * together. The page count, for example, is located through an area, a selector, a has-selector
 * flag, a text area, a regex, an option name and index, strings to strip and a split mode, so
 * changing how one item is found usually means changing the whole family. The value of
 * MAINAREA_SELECT is the same string as ChaoxingConfig.MAIN_AREA_SELECT, so both constants look up
 * the same key.
 */
package com.zallario.plugins.bean;

// 动漫的xml配置文件节点名
public class CartoonConfig {

	// 连载文章 根节点
	public static final String MAINAREA = "mainArea";
	
	//根据标签查找图书连载文章
	public static final String MAINAREA_SELECT = "mainArea-select";
	
	// 历史文章出处：值为标签名、标签选择器
	public static final String MAINAREA_HAS_SELECT = "mainAreaHasSelect";
	
	//页面标签要得到的属性、值
	public static final String EVERYDATA_INDEX = "everyData-index";
	/**
	 * Unlike EVERYDATA_INDEX, whose value is hyphenated, this value is camel-case. The exact
	 * spelling matters because template entries are matched by the string value, not by the
	 * constant's name.
	 */
	public static final String EVERYDATA_TAG = "everyDataTag";
	
	// 目录地址 根节点
	public static final String DIRECTORY_URLAREA = "directoryUrlArea";

	// 图片 根节点
	public static final String IMAGEAREA = "imageArea";
	
	//页面图片要到的属性
	public static final String IMAGEURL = "imageUrl";
	
	//页面图片页面加载地址属性
	public static final String LOAD_IMAGEURL = "loadImageUrl";

	// 图片 出处：值为标签名、标签选择器
	public static final String IMAGEAREA_SELECT = "imageArea-select";
	
	// 图片出处有则为true，没有则为false
	public static final String IMAGE_HAS_SELECT = "imageHasSelect";

	// 页数 根节点
	public static final String PAGECOUNT_AREA = "pageCountArea";

	// 页数 出处：值为标签名、标签选择器
	public static final String PAGECOUNT_SELECT = "pageCount-select";

	// 页数出处是否有选择器
	public static final String PAGECOUNT_HAS_SELECT = "pageCountHasSelect";

	// 页数标签、属性，默认属性为text,即文本
	public static final String PAGECOUNT_TEXTAREA = "pageCountTextArea";

	// 页数标签里面文本的正则表达式值
	public static final String PAGECOUNT_TEXT_PATTERN = "pageCountTextPattern";

	// 如果页数在标签里面的属性中，则为页数属性的名字
	public static final String PAGECOUNT_FROM_OPTION = "pageCountFromOption";

	// 属性类型的页数在属性列表中的索引，第几个属性，如果属性只有一个，则为0。比如option标签中属性为value="1",则取值为0
	public static final String PAGECOUNT_OPTION_INDEX = "pageCountOptionIndex";

	// 页数常要去掉的字符串，用分号；隔开
	public static final String PAGECOUNT_USELESS = "pageCountUseless";

	// 截取页数想要的数字的方式;true 表示需要取的数字前面需要加字段
	public static final String PAGECOUNT_SPLIT = "pageCountSplit";

	// 末尾的正则表达式
	public static final String END_PATTERN = "endPattern";

	// pattern不是字符串，而是采用标签
	public static final String PATTERN_IS_INEND = "patternIsInEnd";

	// 页面地址或ID的固定不变的，保存文件时需要的，用来区分在哪一话，不可少
	public static final String URL_LASTPATTERN = "urlLastPattern";
	
	// 页数和图片数相比是否需要去掉封面、封底,示例为true,false,true
	public static final String SRCDATA_NEED_ADD = "srcDataNeedAdd";
	
	// 页面图片文件名字是否从标签属性中获取，然后组织成pattern，再获取到需要的文件名字,示例为true,false,true
	public static final String IMAGE_FROM_ATTR = "imageFromAttr";
	
	// 目录名字是否从标签属性中获取，然后组织成pattern，再获取到需要的文件名字,示例为true,false,true
	public static final String DIRECTORY_NAME_FROM_ATTR = "directoryNameFromAttr";
	
	//页面图片前面的页面pattern
	public static final String BEFORE_PAGE_PATTERN = "beforePagePattern";
	
	//页面图片后面的页面pattern
	public static final String AFTER_PAGE_PATTERN = "afterPagePattern";
	
}
