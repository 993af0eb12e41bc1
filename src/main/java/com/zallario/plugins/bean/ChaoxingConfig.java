package com.zallario.plugins.bean;

// 超星动漫的xml配置文件
public class ChaoxingConfig {

	// 连载文章 根节点
	public static final String MAIN_AREA_TAG = "mainArea-tag";
	
	//根据标签名选择连载文章
	public static final String MAIN_AREA_SELECT = "mainArea-select";
	
	//每一个元素对应图片的id属性,大图
	public static final String IMGID_ATTR = "imgIdAttr";
	
	//每一个元素对应图片的属性,小匾
	public static final String IMG_FROM_ATTR = "imgFromAttr";
	
	//该标签数据类型，默认为script,也可以用text表示纯文本
	public static final String IMG_SCRIPT_INDEX = "imgScriptIndex";
		
	//公式等内容的数据afiles中的每一项*，以int* 数组表示
	public static final String EVERYDATA_AREA = "everyDataArea";
	
	//连载文章数组中***表示的图片根标签和使用标签分开，分支章节也用这种方式
	public static final String IMG_AREA = "imgArea";
	
}
