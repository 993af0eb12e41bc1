/*
 * Three groups of constants for messages passed to the main thread: Chinese status strings for
 * progress and errors, CALLBACK_ codes for the final outcome of a task, and ACTION_ codes used
 * while templates and content are being downloaded.
 */
package com.zallario.plugins.bean;

/**
 * The CALLBACK_ and ACTION_ numbers overlap; for example, 1 is both CALLBACK_DATA_ERROR and
 * ACTION_DOWNLOAD_SUCCESS. A receiver must therefore know which group a message belongs to before
 * it interprets the code. Within each group the values are distinct: CALLBACK_ runs from 1 to 9
 * and ACTION_ from 0 to 7.
 */
public class MessageInfo {
	
	//传到主线程
	
	//启动下载内容
	public static final String BEGIN_DOWNLOAD_CONTENT = "启动下载内容";
	//正在下载
	public static final String DOWNLOADING = "正在下载";
	//下载完毕
	public static final String DOWNLOAD_SUCCESS = "下载完毕";
	//内容已经下载完
	public static final String DOWNLOAD_OVER = "内容已经下载完";
	//编码转换出错
	public static final String CODE_CHANGE_ERROR = "编码转换出错";
	//数字转换出错
	public static final String DATA_CHANGE_ERROR = "数字转换出错";
	//解析xml内容出错
	public static final String PARSE_XML_ERROR = "解析xml内容出错";
	//没有xml解析模板
	public static final String HASNO_XML = "没有xml解析模板";
	//文件操作出错
	public static final String FILE_ERROR = "文件操作出错";
	//数据库中没有该小说
	public static final String DB_ERROR_HASNO_NOVEL = "数据库中没有该小说";
	//数据库中没有该章节
	public static final String DB_ERROR_HASNO_CHAPTER = "数据库中没有该章节";
	//数据库操作出错
	public static final String DB_ERROR = "数据库操作出错";
	//解析html内容出错
	public static final String PARSE_HTML_ERROR = "解析html内容出错";
	//过滤html内容出错
	public static final String INFILTER_HTML_ERROR = "过滤html内容出错";
	//没有sd卡
	public static final String HASNO_SDCARD = "没有sd卡";
	//该章节文件不存在
	public static final String HASNO_CHAPTERFILE = "该章节文件不存在";
	//从前端获取数据出错
	public static final String GETDATA_ERROR = "从前端获取数据出错";
	
	//传到主线程，告诉最终结果
	
	//下载完成
	public static final int CALLBACK_DOWNLOAD_SUCCESS = 2;
	//数据出错
	public static final int CALLBACK_DATA_ERROR = 1;
	//超时
	public static final int CALLBACK_TIMEOUT = 3;
	//暂停下载
	public static final int CALLBACK_PAUSE = 4;
	//没有sdcard卡
	public static final int CALLBACK_NO_SDCARD = 5;
	//该手机无网络
	public static final int CALLBACK_NO_NETWORK = 6;
	//服务器无数据
	public static final int CALLBACK_SERVER_DATAERROR = 7;
	//该手机的内存、sd卡的存储空间满了
	public static final int CALLBACK_HASNO_SDCARD_MEMORY = 8;
	/**
	 * Takes the next free value, 9, after CALLBACK_HASNO_SDCARD_MEMORY, so it stays distinct
	 * within the CALLBACK_ group.
	 */
	public static final int CALLBACK_PUSH_ERROR = 9;//注册推送消息出错
	
	//下载模板和内容中，主线程信息处理
	
	//数据库操作出错
	public static final int ACTION_DB_ERROR = 0;
	//下载模板或内容成功
	public static final int ACTION_DOWNLOAD_SUCCESS = 1;
	//解析html内容出错
	public static final int ACTION_PARSEHTML_ERROR = 2;
	//过滤html内容出错
	public static final int ACTION_INFILTER_ERROR = 3;
	//文件操作出错
	public static final int ACTION_FILE_ERROR = 4;
	//编码转换出错
	public static final int ACTION_ENCODE_ERROR = 5;
	//解析xml内容出错
	public static final int ACTION_PARSEXML_ERROR = 6;
	//没有xml解析模板
	public static final int ACTION_HASNOT_XML = 7;
	
	
}
