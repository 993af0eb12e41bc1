/*
 * Names the keys of a magazine-parsing XML template, as string constants with no behaviour. The
 * keys fall into two parallel groups: the pattern1- prefixed keys describe a transitional page,
 * and the pattern2- prefixed keys describe the content pages. Each group repeats the pieces
 * CartoonConfig uses for a single page type, namely the page-count area, selector, text area,
 * option name and index, text regex, strings to strip, end pattern, URL last pattern, image area
 * and selector, and the before and after page patterns. Each group also has a flag for whether
 * that page must be loaded through a WebView. TEMPLATE_HAS_DIRRERENTPATTERN is the switch for
 * whether a template uses these separate patterns at all.
 */
package com.zallario.plugins.bean;

/**
 * The constant name TEMPLATE_HAS_DIRRERENTPATTERN and its value are spelled differently, and
 * lookups use the value "templateHasDifferentPattern". The two groups are not exact mirrors:
 * PATTERN1_IMAGEURL has no pattern2 counterpart among these constants, and EVERYIMAGE_TAG carries
 * no prefix, so it belongs to neither group. Both groups use the suffix "imageAreaHasSelect",
 * whereas CartoonConfig's equivalent value is "imageHasSelect", so keys cannot be reused between
 * the two template kinds by swapping the prefix alone.
 */
public class MagazineConfig {

	// 模板中是否有不同的pattern
	public static final String TEMPLATE_HAS_DIRRERENTPATTERN = "templateHasDifferentPattern";
	
	// 过渡页是否需要用webview访问
	public static final String PATTERN1_NEED_WEBVIEW = "pattern1-needWebView";
	// 过渡页前页面pattern
	public static final String PATTERN1_BEFORE_PAGE_PATTERN = "pattern1-beforePagePattern";
	// 过渡页后页面pattern
	public static final String PATTERN1_AFTER_PAGE_PATTERN = "pattern1-afterPagePattern";
	
	// 过渡页页数 根节点
	public static final String PATTERN1_PAGECOUNT_AREA = "pattern1-pageCountArea";
	// 过渡页页数 出处：值为标签名、标签选择器
	public static final String  PATTERN1_PAGECOUNT_SELECT = "pattern1-pageCount-select";
	// 过渡页页数标签、属性，默认属性为text,即文本
	public static final String PATTERN1_PAGECOUNT_TEXTAREA = "pattern1-pageCountTextArea";
	// 过渡页页数出处是否有选择器
	public static final String PATTERN1_PAGECOUNT_HAS_SELECT = "pattern1-pageCountHasSelect";
	// 过渡页现页数在属性中的出处
	public static final String PATTERN1_PAGECOUNT_FROM_OPTION = "pattern1-pageCountFromOption";
	// 过渡页如果页数在属性中的话，则为属性列表中的索引，第几个属性，如果属性只有一个，则为0。比如option标签中属性为value="1",则取值为0
	public static final String PATTERN1_PAGECOUNT_OPTION_INDEX = "pattern1-pageCountOptionIndex";
	// 过渡页页数标签里面文本的正则表达式值
	public static final String PATTERN1_PAGECOUNT_TEXT_PATTERN = "pattern1-pageCountTextPattern";
	// 过渡页页数常要去掉的字符串
	public static final String PATTERN1_PAGECOUNT_USELESS = "pattern1-pageCountUseless";
	// 过渡页pattern不是字符串，而是采用标签
	public static final String PATTERN1_PATTERN_IS_INEND = "pattern1-patternIsInEnd";
	// 过渡页结束的正则表达式，不可少
	public static final String PATTERN1_END_PATTERN = "pattern1-endPattern";
	// 过渡页页面地址或ID的固定不变的，保存文件时需要的，用来区分在哪一话，不可少
	public static final String PATTERN1_URL_LASTPATTERN = "pattern1-urlLastPattern";
	// 过渡页页数和图片数相比是否需要去掉封面、封底,示例为true,false,true
	public static final String PATTERN1_SRCDATA_NEED_ADD = "pattern1-srcDataNeedAdd";
	// 图片的出处在标签中或标签数组
	public static final String PATTERN1_IMAGEAREA_SELECT = "pattern1-imageArea-select";
	// 过渡页图片 标签 根节点 如：script（标签值），值得获取在imageUrl的标签中获取（或者标签text()属性值）
	public static final String PATTERN1_IMAGEAREA = "pattern1-imageArea";
	// 过渡页图片每一个元素对应图片属性（或者标签text()属性）
	public static final String PATTERN1_IMAGEURL = "pattern1-imageUrl";
	// 过渡页页面图片出处有则为true，没有则为false
	public static final String PATTERN1_IMAGEAREA_HAS_SELECT = "pattern1-imageAreaHasSelect";
	// 可以使用标签的text()属性值
	public static final String PATTERN1_IMAGEURL_ATTR = "pattern1-imageUrlAttr";
	// 过渡页图片在标签中的标签
	public static final String PATTERN1_IMAGETAG = "pattern1-imageTag";
	// 过渡页前页面pattern(针对每一张图片已经带有页面地址，则在需要自行组织pattern)
	public static final String PATTERN1_EXIT_BEFORE_PAGE_PATTERN = "pattern1-exitBeforePagePattern";

	// 封面内容标签 标签
	public static final String EVERYIMAGE_TAG = "everyImageTag";

	// 内容 过渡页图片 标签 根节点 如：script（标签值），值得获取在imageUrl的标签中获取（或者标签text()属性值）
	public static final String PATTERN2_IMAGEAREA = "pattern2-imageArea";
	// 内容 过渡页图片每一个元素对应图片属性（或者标签text()属性）
	public static final String PATTERN2_IMAGEURL_ATTR = "pattern2-imageUrlAttr";
	// 内容 过渡页图片在标签中的标签
	public static final String PATTERN2_IMAGETAG = "pattern2-imageTag";
	// 内容 过渡页结束的正则表达式
	public static final String PATTERN2_END_PATTERN = "pattern2-endPattern";
	// 内容 过渡页pattern不是字符串，而是采用标签
	public static final String PATTERN2_PATTERN_IS_INEND = "pattern2-patternIsInEnd";
	// 内容 过渡页页面地址或ID的固定不变的，用来区分在哪一话
	public static final String PATTERN2_URL_LASTPATTERN = "pattern2-urlLastPattern";
	// 内容 过渡页前页面pattern
	public static final String PATTERN2_BEFORE_PAGE_PATTERN = "pattern2-beforePagePattern";
	// 内容 过渡页后页面pattern
	public static final String PATTERN2_AFTER_PAGE_PATTERN = "pattern2-afterPagePattern";
	// 内容 过渡页前页面pattern(针对每一张图片已经带有页面地址，则在需要自行组织pattern)
	public static final String PATTERN2_EXIT_BEFORE_PAGE_PATTERN = "pattern2-exitBeforePagePattern";
	// 内容 过渡页页数和图片数相比是否需要去掉封面、封底,示例为true,false,true
	public static final String PATTERN2_SRCDATA_NEED_ADD = "pattern2-srcDataNeedAdd";
	// 内容 过渡页是否需要用webview访问
	public static final String PATTERN2_NEED_WEBVIEW = "pattern2-needWebView";

	// 内容 过渡页 根节点
	public static final String PATTERN2_PAGECOUNT_AREA = "pattern2-pageCountArea";
	// 内容 过渡页 出处：值为标签名、标签选择器
	public static final String  PATTERN2_PAGECOUNT_SELECT = "pattern2-pageCount-select";
	// 内容 过渡页 标签、属性，默认属性为text,即文本
	public static final String PATTERN2_PAGECOUNT_TEXTAREA = "pattern2-pageCountTextArea";
	// 内容页数出处是否有选择器
	public static final String PATTERN2_PAGECOUNT_HAS_SELECT = "pattern2-pageCountHasSelect";
	// 内容 可以使用二级截取
	public static final String PATTERN2_PAGECOUNT_TEXT_PATTERN = "pattern2-pageCountTextPattern";
	// 内容 过渡页 在属性中的出处
	public static final String PATTERN2_PAGECOUNT_FROM_OPTION = "pattern2-pageCountFromOption";
	// 内容 过渡页 如果页数在属性中的话，则为属性列表中的索引，第几个属性，如果属性只有一个，则为0。比如option标签中属性为value="1",则取值为0
	public static final String PATTERN2_PAGECOUNT_OPTION_INDEX = "pattern2-pageCountOptionIndex";
	// 内容 过渡页 页数常要去掉的字符串
	public static final String PATTERN2_PAGECOUNT_USELESS = "pattern2-pageCountUseless";
	// 内容图片 出处：值为标签名、标签选择器
	public static final String PATTERN2_IMAGEAREA_SELECT = "pattern2-imageArea-select";
	// 内容 过渡页图片出处有则为true，没有则为false
	public static final String PATTERN2_IMAGEAREA_HAS_SELECT = "pattern2-imageAreaHasSelect";
	
	
}
