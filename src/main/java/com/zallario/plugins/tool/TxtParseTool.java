/*
 * Splits a plain-text novel into chapters. Each chapter's text goes to FileTool.writeChapterFile
 * in the directory rootDir plus the first two hex digits of the MD5 of its name, and is described
 * by a ChapterBean. parseTxtFile drives one file, or several numbered part files, through
 * parseTxtToSplitFile. That method first splits on heading lines matched by CHAPTER_PATTERN; for a
 * single file without usable headings it falls back to blocks of about 5000 characters named 第N章.
 * Once a pass reaches its chapter limit, it starts a thread that waits for novelSaved, rereads the
 * file, skips those chapters and inserts the rest through DbOption, sharing fileLastContent,
 * chapterName, MD5, chapterIndex and isFirstChapter with the foreground.
 */
package com.zallario.plugins.tool;

import android.content.Context;
import android.os.Environment;

import com.zallario.ebook.YDSYH131.YDSYH131Activity;
import com.zallario.plugins.bean.ChapterBean;
import com.zallario.plugins.db.impl.DbOption;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parse state lives in instance fields that the foreground methods and the threads they start both
 * read and write, and the instance itself is the monitor those threads wait on.
 */
public class TxtParseTool {

	//最大章节字数
	private static final int MAX_CHAPTER_LENGTH = 20000;
	/**
	 * Values for parseType: splitting on heading lines, or splitting into fixed-size blocks with
	 * generated names.
	 */
	public static final int PARSETYPE_BY_PATTERN = 1;
	public static final int PARSETYPE_BY_DEFINING = 2;
	/**
	 * A heading is a whole line: optional whitespace (or the byte order mark that the decoder keeps
	 * at the start of a file), or "正文" and whitespace, then 第, 1 to 8
	 * digits or 1 to 10 Chinese numerals, one of 章节回篇卷部, then whitespace and a title or the end of
	 * the line. One of the listed prologue words alone also counts. "  第12章 风起" and "正文 第三回"
	 * match; "第3章是好" does not, since a title must be set off by whitespace.
	 */
	public static final String CHAPTER_PATTERN = "^([\\s\\uFEFF]*|[\\s\\uFEFF]*正文[\\s]+)((第(\\d{1,8}|[一二三四五六七八九十百千万零]{1,10})(章|节|回|篇|卷|部)([\\s]+.*|$))|楔子|前言|序|引言|自序|序言|引子)$";
	/**
	 * Chapter limit for a foreground pass: parsePartTxtByDefining hands off after this many
	 * blocks, parsePartTxtByPattern on heading MAX_COUNT + 1, and the background parses skip the
	 * same number before storing anything.
	 */
	private static final int MAX_COUNT = 5;

	
	/**
	 * Number used for the next generated 第N章 name; releaseData resets it to 1 and
	 * startThreadToParseByDefining sets it to where the foreground pass stopped.
	 */
	private int chapterIndex = 1;
	/** Set by TxtTool once the first chapters are saved; the background thread waits for it. */
	boolean novelSaved = false;
	private Context context;
	//临时保存章节内容
	private String fileLastContent;
	//临时保存章节名称
	private String chapterName;
	//临时保存章节MD5
	private String MD5;
	//当前解析类型
	private int parseType = PARSETYPE_BY_PATTERN;
	//是否存在过目录正则规则（即章节名称）
	private boolean hasChapterPattern;
	//判断当前是否是第一章，以作出介绍的截取
	private boolean isFirstChapter = true;
	
	/**
	 * Counts parse passes in parseTxtToSplitFile; parseTxtFile resets it to 0, and it is only
	 * tested for being above 0.
	 */
	private int parseCount = 0;
	private DbOption dbOption ;

	/**
	 * Creates its own DbOption, used for the chapter inserts made by the background threads.
	 */
	public TxtParseTool(Context context){
		this.context = context;
		dbOption =  new DbOption(context);
	}
	
	/**
	 * Uses the given DbOption, so the caller can share one database helper.
	 */
	public TxtParseTool(Context context,DbOption dbOption){
		this.context = context;
		this.dbOption = dbOption;
	}
	
	
	/**
	 * Returns the path of the external storage directory.
	 */
	public String getRootDir() {
		return Environment.getExternalStorageDirectory().toString();
	}
	
	/**
	 * 读取txt文件，并保存至文件目录
	 * @param rootDir
	 * @param bookName
	 * @return 
	 */
	public List<ChapterBean> parseTxtFile(String rootDir, String bookName, int count, String type){
		List<ChapterBean> chapters = new ArrayList<ChapterBean>();
		// Clears any pending chapter from an earlier call, so leftover text from that call is not
		// joined to the first chapter here.
		releaseData();
		try {
			isFirstChapter = true;
			hasChapterPattern = false;
			int currCount = 1;
			// count 0 means one unnumbered file; the pass writes its own last chapter, so only
			// parseCount and parseType need resetting.
			if (count == 0) {
				chapters = parseTxtToSplitFile(rootDir, bookName, 0, type);
				parseCount = 0;
				parseType = PARSETYPE_BY_PATTERN;
			} else {
				// Parts 1 to count are parsed in order; a part's unfinished last chapter stays in
				// fileLastContent and is completed by the next part's text up to its first
				// heading.
				while (currCount <= count) {
					List<ChapterBean> tempChapters = parseTxtToSplitFile(rootDir, bookName, currCount, type);
					if (tempChapters != null) {
						chapters.addAll(tempChapters);
						currCount++;
					} else {
						// A null result (a read error, or text with no heading) ends the loop on
						// the last part; on any earlier part the whole parse returns null.
						if (currCount == count) {
							break;
						} else {
							return null;
						}
					}
				}
				
				//处理最后一章的剩余内容
				if (fileLastContent != null) {
					// After the last part the chapter still pending is written; its MD5 is
					// recomputed from chapterName, which the pass stored together with the text.
					MD5 = getMD5(chapterName.getBytes("utf-8"));
					FileTool.writeChapterFile(rootDir + "/" + MD5.substring(0, 2), MD5, fileLastContent);
					ChapterBean chapterBean = createChapter(chapterName, MD5, fileLastContent);
					chapters.add(chapterBean);
					
					releaseData();
					parseCount = 0;
					parseType = PARSETYPE_BY_PATTERN;
				}
			}
			
		} catch (UnsupportedEncodingException e) {
			chapters = null;
			e.printStackTrace();
		} catch (IOException e) {
			chapters = null;
			e.printStackTrace();
		}
		
		return chapters;
	}
	
	/**
	 * Drops the pending chapter (text, name, MD5) and restarts generated numbering at 第1章; it runs
	 * between chapters, before a parse and before a background thread takes over.
	 */
	private void releaseData() {
		fileLastContent = null;
		chapterName = null;
		MD5 = null;
		chapterIndex = 1;
	}
	
	/**
	 * 将Txt文件转换成章节集
	 * @param rootDir
	 * @param bookName
	 * @param type 
	 */
	private List<ChapterBean> parseTxtToSplitFile(String rootDir, String bookName, int count, String type){
		// Reads the file chosen by count and returns its chapters, or null on a read error or, for
		// part files, text with no heading.
		List<ChapterBean> chaptersList = null;
		Pattern chapter_pattern = Pattern.compile(TxtParseTool.CHAPTER_PATTERN);
		BufferedReader bis = null;
		FileInputStream fis = null;
		InputStreamReader ir = null;

		try {
			// The charset is detected before the reader is opened, because InputStreamReader takes
			// its charset when it is created.
			String txtPath = getTxtFilePath(type, bookName, count);
			String charset = codeString(txtPath);
			fis = new FileInputStream(txtPath);
			ir = new InputStreamReader(fis, charset);
			bis = new BufferedReader(ir);
			
			if (parseType == PARSETYPE_BY_PATTERN) {
				setParseType(PARSETYPE_BY_PATTERN);
				chaptersList = parsePartTxtByPattern(rootDir, count, chapter_pattern, bis, txtPath, charset);
				if (parseCount > 0) {
					close(bis);
					close(ir);
					close(fis);
					
					parseCount++;
					
					// With part files the heading pass is final: the method returns here and does
					// not fall back to fixed-size blocks.
					if (count > 0) {
						return chaptersList;
					}
				} 
				
				close(bis);
				close(ir);
				close(fis);
				
				parseCount++;
				
				if (count > 0) {
					return chaptersList;
				}
			} 
			
			// Reached with count 0; when no heading matched, or a chapter ran past
			// MAX_CHAPTER_LENGTH, the file is reopened from its start and split into blocks, and
			// that result replaces the heading pass's list.
			if (!hasChapterPattern) {
				setParseType(PARSETYPE_BY_DEFINING);
				fis = new FileInputStream(txtPath);
				ir = new InputStreamReader(fis, charset);
				bis = new BufferedReader(ir);
				chaptersList = parsePartTxtByDefining(rootDir, count, bis, txtPath, charset);
				parseCount++;
			}
		} catch (FileNotFoundException e) {
			chaptersList = null;
			e.printStackTrace();
		} catch (IOException e) {
			chaptersList = null;
			e.printStackTrace();
		} catch(Exception e){
			chaptersList = null;
			e.printStackTrace();
		} finally {
			try {
				close(bis);
				close(ir);
				close(fis);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return chaptersList;
	}

	/**
	 * Builds the path from bookName: type "rar" reads bookName + n + ".txt" for part n and part 1
	 * when count is 0; "txt" ignores count; any other type appends n only when it is above 0. For
	 * example "/sdcard/a", "rar", 3 gives "/sdcard/a3.txt".
	 */
	private String getTxtFilePath(String type, String bookName, int count) {
		StringBuffer txtPath = new StringBuffer();
		txtPath.append(bookName);
		if ("rar".equals(type)) {
			if (count > 0) {
				txtPath.append(count);
				txtPath.append(".txt");
			} else {
				txtPath.append("1.txt");
			}
		} else if ("txt".equals(type)) {
			txtPath.append(".txt");
		} else {
			if (count > 0) {
				txtPath.append(count);
			}
			txtPath.append(".txt");
		}

		return txtPath.toString();
	}
	
	/**
	 * 按行读取txt文件,并按指定模式存储
	 * @param rootDir
	 * @param count 
	 * @param pattern
	 * @param br
	 * @throws IOException 
	 */
	public List<ChapterBean> readTxtByPattern(String rootDir, int count, Pattern pattern, BufferedReader br) throws IOException {
		// Same heading split as parsePartTxtByPattern, but with no chapter limit, no length check
		// and no background thread; it reads the whole reader and returns every chapter it
		// completes.
		List<ChapterBean> chaptersList = new ArrayList<ChapterBean>();
		boolean findChapter = false;
		String tempChapterName = null; //当前章节名称
		StringBuffer content = new StringBuffer();
		String line;
		
		while ((line = br.readLine()) != null) {
			
			ChapterBean chapterBean;

			Matcher mPattern_chapter;
			
			boolean findChapterHead = false;
			mPattern_chapter = pattern.matcher(line);
			// CHAPTER_PATTERN is anchored at both ends and a line holds no line break, so a match
			// always covers the whole line.
			boolean flag_findChapter = mPattern_chapter.find();
			
			//此为内容行
			if (!flag_findChapter) {
				// Text before the first heading is dropped unless a chapter from the previous part
				// is pending, in which case it continues that chapter; findChapterHead is reset
				// for every line, so here it is always false.
				if (fileLastContent != null) {
					replaceSpace(line, content);
				} else {
					if (findChapter && !findChapterHead) {
						replaceSpace(line, content);
					}
				}
			} else {
				hasChapterPattern = true;
				
				// The first heading after a pending chapter closes that chapter by joining the
				// stored text and the lines gathered before this heading.
				if (fileLastContent != null) {
					MD5 = getMD5(chapterName.getBytes("utf-8"));
					String tempContent = fileLastContent + content.toString();
					FileTool.writeChapterFile(rootDir + "/" + MD5.substring(0, 2), MD5, tempContent);
					chapterBean = createChapter(chapterName, MD5, tempContent);
					chaptersList.add(chapterBean);
					releaseData();
					findChapter = true;
					// Because the match is the whole line, indexOf returns 0 and the name is the
					// full line with its leading whitespace, which createChapter strips later.
					tempChapterName = line.substring(line.indexOf(mPattern_chapter.group()));
				} else {
					if (findChapter) {
						findChapterHead = true;
					}
					
					// findChapterHead is true when an earlier heading exists, so the lines since
					// that heading are written as its chapter before content is cleared for the
					// new one.
					if (findChapterHead) {

						String md5 = getMD5(tempChapterName.getBytes("utf-8"));
						FileTool.writeChapterFile(rootDir + "/" + md5.substring(0, 2), md5, content.toString());
						chapterBean = createChapter(tempChapterName, md5, content.toString());
						chaptersList.add(chapterBean);
						
					}
					
					if (content.length() > 0) {
						content.delete(0, content.length());
					}
					
					findChapter = true;
					tempChapterName = line.substring(line.indexOf(mPattern_chapter.group()));
				}
			}
		}
		
		// Leftover text with no heading ever seen makes the result null; with count 0 the last
		// chapter is written now, otherwise it waits in fileLastContent, chapterName and MD5 for
		// the next part or for parseTxtFile.
		if (content.length() > 0) {
			if (tempChapterName == null) {
				chaptersList = null;
			} else {
				String md5 = getMD5(tempChapterName.getBytes("utf-8"));
				
				if (count == 0) {
					FileTool.writeChapterFile(rootDir + "/" + md5.substring(0, 2), md5, content.toString());
					ChapterBean chapterBean = createChapter(tempChapterName, md5, content.toString());
					chaptersList.add(chapterBean);
				} else {
					fileLastContent = content.toString();
					chapterName = tempChapterName;
					MD5 = md5;
				}
			}
			
		} 

		return chaptersList;
	}
	
	/**
	 * 按5000字分章，分章名统会一，如：第1章,第2章，并按指定模式存储
	 * @param rootDir
	 * @param count
	 * @param br
	 * @throws IOException 
	 */
	public List<ChapterBean> readTxtByDefining(String rootDir, int count,  BufferedReader br) throws IOException {
		// Splits the reader into blocks of at least 5000 characters, counting the pending text
		// from the previous part, and names them 第N章 from chapterIndex; it has no MAX_COUNT limit
		// and starts no thread.
		List<ChapterBean> chaptersList = new ArrayList<ChapterBean>();
		StringBuffer content = new StringBuffer();
		String line;
		
		while ((line = br.readLine()) != null) {
			
			replaceSpace(line, content);
			
			int strLength = content.toString().length();
			if (fileLastContent != null) {
				strLength += fileLastContent.length();
			}
			
			// The check runs after each whole line is added, counting any <br/> from replaceSpace,
			// so a block ends at a line boundary and can overshoot: 4990 characters plus a
			// 30-character line gives a 5020-character block.
			if (strLength >= 5000) {

				ChapterBean chapterBean;
				String tempChapterName;
				String MD5;
				String tempContent;
				String temp = content.toString();
				
				tempChapterName = "第" + chapterIndex + "章";
				MD5 = getMD5(tempChapterName.getBytes("utf-8"));
				
				if (fileLastContent != null) {
					tempContent = fileLastContent + temp;
					FileTool.writeChapterFile(rootDir + "/" + MD5.substring(0, 2), MD5, tempContent);
					fileLastContent =null;
				} else {
					tempContent = temp;
					FileTool.writeChapterFile(rootDir + "/" + MD5.substring(0, 2), MD5, tempContent);
				}
				
				chapterBean = createChapter(tempChapterName, MD5, tempContent);
				chaptersList.add(chapterBean);
				
				chapterIndex++;
				
				if (content.length() > 0) {
					content.delete(0, content.length());
				}
			}
		}
		
		if (content.length() > 0) {
			String tempChapterName;
			String MD5;

			tempChapterName = "第" + chapterIndex + "章";
			MD5 = getMD5(tempChapterName.getBytes("utf-8"));
				
			if (count == 0) {
				FileTool.writeChapterFile(rootDir + "/" + MD5.substring(0, 2), MD5, content.toString());
				ChapterBean chapterBean = createChapter(tempChapterName, MD5, content.toString());
				chaptersList.add(chapterBean);
				chapterIndex++;
			} else {
				fileLastContent = content.toString();
				chapterName = tempChapterName;
				this.MD5 = MD5;
			}
		}
		
		return chaptersList;
	}

	/**
	 * Builds the ChapterBean from a title, the MD5 used as its file key and its text; only the
	 * first chapter made while isFirstChapter is true gets content, the plain text that
	 * ParseHtmlTool.htmlToText makes of its first 500 characters.
	 */
	private ChapterBean createChapter(String chapterTitle, String MD5, String value) {
		ChapterBean chapterBean = new ChapterBean();
		// Strips leading spaces, '|', ideographic spaces and a byte order mark, and trailing
		// spaces, '|' and ideographic spaces, so "  第12章 风起" becomes "第12章 风起".
		String tempString = chapterTitle.replaceAll("(^[ |　\uFEFF]*|[ |　]*$)", "");
		chapterBean.setName(tempString);
		chapterBean.setMd5(MD5);
		
		if(isFirstChapter){
			int length = value.length();
			if (length > 500) {
				chapterBean.setContent(ParseHtmlTool.htmlToText(value.substring(0, 500)));
			} else {
				chapterBean.setContent(ParseHtmlTool.htmlToText(value));
			}
			
			isFirstChapter = false;
		}
		
		return chapterBean;
	}
	
	/**
	 * Returns the MD5 of the bytes as 32 lowercase hex characters, or null if the digest can't be
	 * created. Chapter names are hashed as UTF-8, so two chapters with the same name get the same
	 * key and the same file path.
	 */
	public static String getMD5(byte[] source) {
		String s = null;
		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(source);
			byte tmp[] = md.digest();// MD5 的计算结果是一个 128 位的长整数，用字节表示就是 16 个字节
			char str[] = new char[16 * 2]; // 每个字节用 16 进制表示的话，使用两个字符，所以表示成 16 进制需要 32 个字符
			int k = 0; 
			for (int i = 0; i < 16; i++) { // 从第一个字节开始，对 MD5 的每一个字节 转换成 16 进制字符的转换
				byte byte0 = tmp[i]; // 取第 i 个字节
				// The byte is sign-extended to int before the shift and the mask keeps bits 4 to
				// 7; for byte 0xA3 (-93) this gives 'a', and the low nibble gives '3'.
				str[k++] = hexDigits[byte0 >>> 4 & 0xf]; // 取字节中高 4 位的数字转换, 
				// >>>
				// 为逻辑右移，将符号位一起右移
				str[k++] = hexDigits[byte0 & 0xf]; // 取字节中低 4 位的数字转换
			}
			s = new String(str); // 换后的结果转换为字符串
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return s;
	}
	
	private void setParseType(int parseType) {
		this.parseType = parseType;	
	}
	
	/**
	 * Appends one line with no separator; a line opening with two ASCII or two ideographic spaces
	 * is preceded by "<br/>" as a paragraph break, and any other line runs straight on from the
	 * text before it.
	 */
	private void replaceSpace(String srcStr, StringBuffer content) {
		String tempStr;
		if (srcStr.startsWith("  ")) {
			tempStr = srcStr.replace("  ", "　");
			content.append("<br/>");
			content.append(tempStr);
		} else if (srcStr.startsWith("　　")) {
			content.append("<br/>");
			content.append(srcStr);
		} else {
			content.append(srcStr);
		}
	}
	
	/** 
     * 判断文件的编码格式 
     * @param fileName :file 
     * @return 文件编码格式 
     * @throws Exception 
     */ 
    public String codeString(String fileName) throws Exception{
        // Only the first two bytes are checked for a byte order mark, so the three-byte UTF-8 mark
        // is recognised by EF BB alone.
        BufferedInputStream bin = new BufferedInputStream(new FileInputStream(fileName)); 
        // read() returns -1 at end of file, so an empty file gives (-1 << 8) + (-1) = -257 and
        // lands in the default branch; bytes FE FF give 0xFEFF.
        int p = (bin.read() << 8) + bin.read(); 

        String code = null; 
      

        switch (p) { 
	           case 0xefbb: 
	        	   code = "UTF-8"; 
	        	   break; 
	           case 0xfffe: 
	        	   code = "Unicode"; 
	        	   break; 
	           case 0xfeff: 
	        	   code = "UTF-16BE"; 
	        	   break; 
	           // With no known mark the whole file is loaded into memory for the UTF-8 check, not
	           // just its opening bytes.
	           default: 
	        	   //判断文件编码为utf-8不带bom
		       	   byte[] buffer = Util.getBytesFromFile(fileName);
		       	   if (Util.isValidUtf8(buffer)) {
		       		   code = "UTF-8";
		       	   } else {
		        	   //如果不是utf-8编码，则按gbk编码处理
		        	   code = "GBK"; 
		       	   }
		       	   
		       	   break;
        } 
      
       bin.close();

        return code; 
    }
    
    /**
     * These overloads accept null, so the finally block can pass streams that were never opened.
     */
    private void close(Reader reader) throws IOException {
    	if (reader != null) {
    		reader.close();
    	}
    }
    
    private void close(InputStream inputStream) throws IOException {
    	if (inputStream != null) {
    		inputStream.close();
    	}
    }
    
    /**
     * Same block split as readTxtByDefining, but after MAX_COUNT blocks it hands the rest of the
     * file to a background thread and returns just those blocks, leaving no pending text.
     */
    public List<ChapterBean> parsePartTxtByDefining(String rootDir, int count,  BufferedReader br, String txtPath, String charset) throws IOException {
		List<ChapterBean> chaptersList = new ArrayList<ChapterBean>();
		int currParseCount = 0;
		
		StringBuffer content = new StringBuffer();
		String line;
		
		while ((line = br.readLine()) != null) {
			
			replaceSpace(line, content);
			
			int strLength = content.toString().length();
			if (fileLastContent != null) {
				strLength += fileLastContent.length();
			}
			
			if (strLength >= 5000) {
				
				currParseCount++;

				ChapterBean chapterBean;
				String tempChapterName;
				String MD5;
				String tempContent;
				String temp = content.toString();
				
				tempChapterName = "第" + chapterIndex + "章";
				MD5 = getMD5(tempChapterName.getBytes("utf-8"));
				
				if (fileLastContent != null) {
					tempContent = fileLastContent + temp;
					FileTool.writeChapterFile(rootDir + "/" + MD5.substring(0, 2), MD5, tempContent);
					fileLastContent =null;
				} else {
					tempContent = temp;
					FileTool.writeChapterFile(rootDir + "/" + MD5.substring(0, 2), MD5, tempContent);
				}
				
				chapterBean = createChapter(tempChapterName, MD5, tempContent);
				chaptersList.add(chapterBean);
				
				chapterIndex++;
				
				if (content.length() > 0) {
					content.delete(0, content.length());
				}
				
				// chapterIndex is read before releaseData resets it to 1, then passed to the
				// thread so its names continue the sequence: numbering from 1, the foreground
				// returns 第1章 to 第5章 and the thread starts at 第6章.
				if (currParseCount == MAX_COUNT) {
					int index = chapterIndex;
					releaseData();
					startThreadToParseByDefining(rootDir, count, txtPath, charset, index);
					return chaptersList;
				}
			}
		}
		
		if (content.length() > 0) {
			String tempChapterName = "第" + chapterIndex + "章";
			String md5 = getMD5(tempChapterName.getBytes("utf-8"));
			
			if (count == 0) {
				FileTool.writeChapterFile(rootDir + "/" + md5.substring(0, 2), md5, content.toString());
				ChapterBean chapterBean = createChapter(tempChapterName, md5, content.toString());
				chaptersList.add(chapterBean);
				chapterIndex++;
			} else {
				fileLastContent = content.toString();
				chapterName = tempChapterName;
				MD5 = md5;
			}
		}
		
		return chaptersList;
	}
    
    /**
     * Heading split like readTxtByPattern, with two early exits after a chapter is written: a
     * chapter that is too long, and reaching the chapter limit, where the rest of the file goes to
     * a background thread.
     */
    public List<ChapterBean> parsePartTxtByPattern(String rootDir, int count, Pattern pattern, BufferedReader br, String txtPath, String charset) throws IOException {
		List<ChapterBean> chaptersList = new ArrayList<ChapterBean>();
		boolean findChapter = false;
		String tempChapterName = null; //当前章节名称
		int currParseCount = 0;
		
		StringBuffer content = new StringBuffer();
		String line;
		
		while ((line = br.readLine()) != null) {
			
			ChapterBean chapterBean;

			Matcher mPattern_chapter;
			
			boolean findChapterHead = false;
			mPattern_chapter = pattern.matcher(line);
			boolean flag_findChapter = mPattern_chapter.find();
			
			//此为内容行
			if (!flag_findChapter) {
				if (fileLastContent != null) {
					replaceSpace(line, content);
				} else {
					if (findChapter && !findChapterHead) {
						replaceSpace(line, content);
					}
				}
			} else {
				currParseCount++;
				
				hasChapterPattern = true;
				
				if (fileLastContent != null) {
					MD5 = getMD5(chapterName.getBytes("utf-8"));
					String tempContent = fileLastContent + content.toString();
					FileTool.writeChapterFile(rootDir + "/" + MD5.substring(0, 2), MD5, tempContent);
					chapterBean = createChapter(chapterName, MD5, tempContent);
					chaptersList.add(chapterBean);
					releaseData();
					findChapter = true;
					tempChapterName = line.substring(line.indexOf(mPattern_chapter.group()));
				} else {
					if (findChapter) {
						findChapterHead = true;
					}
					
					if (findChapterHead) {

						String md5 = getMD5(tempChapterName.getBytes("utf-8"));
						FileTool.writeChapterFile(rootDir + "/" + md5.substring(0, 2), md5, content.toString());
						chapterBean = createChapter(tempChapterName, md5, content.toString());
						chaptersList.add(chapterBean);
						
					}
					
					//章节过长时放弃按章节名称分章
					if (content.toString().length() > MAX_CHAPTER_LENGTH) {
						// The length counts <br/> markup as well as text and is checked after the
						// chapter has been written and added; with count 0 the caller then reopens
						// the file for block splitting.
						hasChapterPattern = false;
						return chaptersList;
					}
					// currParseCount counts headings, and each heading closes the chapter before
					// it, so heading 6 writes chapter 5; the thread later skips five headings and
					// continues from heading 6.
					if (currParseCount == (MAX_COUNT + 1)) {
						releaseData();
						startThreadToParseByPattern(rootDir, count, pattern, txtPath, charset);
						return chaptersList;
					}
					
					if (content.length() > 0) {
						content.delete(0, content.length());
					}
					
					findChapter = true;
					tempChapterName = line.substring(line.indexOf(mPattern_chapter.group()));
				}
			}
		}
		
		if (content.length() > 0) {
			if (tempChapterName == null) {
				chaptersList = null;
			} else {
				String md5 = getMD5(tempChapterName.getBytes("utf-8"));
				
				if (count == 0) {
					FileTool.writeChapterFile(rootDir + "/" + md5.substring(0, 2), md5, content.toString());
					ChapterBean chapterBean = createChapter(tempChapterName, md5, content.toString());
					chaptersList.add(chapterBean);
				} else {
					fileLastContent = content.toString();
					chapterName = tempChapterName;
					MD5 = md5;
				}
			}
		}
		
		return chaptersList;
	}
    
    /**
     * The thread blocks in wait() on this instance until another thread sets novelSaved and calls
     * notify or notifyAll on it, and gives up if interrupted first. Nothing is parsed unless the largest season id is
     * above 0. It then rereads the file from the start and sets YDSYH131Activity.OPEN_WAY to 0
     * once that succeeds.
     */
    public void startThreadToParseByPattern(final String rootDir, final int count, final Pattern pattern, final String txtPath, final String charset) {
    	// The waiting happens on the new thread, so this method returns at once and the foreground
    	// pass can hand back its chapters while the rest is parsed.
    	new Thread() {
        	
            @Override
            public void run() { 
            	
    			// The while loop re-checks novelSaved after every wake-up, so a wake-up before the
    			// flag is set does not start parsing; reading it inside the synchronized block
    			// also makes the other thread's write visible.
    			synchronized (TxtParseTool.this) {
    				try {
						while (!novelSaved) TxtParseTool.this.wait();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
						return;
					}
    			}
    			
    			int seasonId = TxtParseTool.this.dbOption.searchMaxSeasonId();
    			System.out.println("seasonId-->" + seasonId);
    			
    		if(seasonId <= 0){
    		    return ;
    		}
    		// Every chapter this thread stores is inserted under this id.
    		String reqId = String.valueOf(seasonId);
    			BufferedReader bis = null;
    			try {
    				bis = new BufferedReader(new InputStreamReader(new FileInputStream(txtPath), charset));

    				TxtParseTool.this.parseRemainByPattern(rootDir, count, pattern, bis, reqId);
    				bis.close();
    				
    				YDSYH131Activity.OPEN_WAY = 0;
    			}catch (IOException e) {
    				if (bis != null) {
    					try {
							bis.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
    				}
    				e.printStackTrace();
    			}
            };
        }.start();
    }

    /**
     * Restores chapterIndex on the calling thread before start(), so the new thread numbers its
     * blocks from where the foreground stopped; it waits for novelSaved, needs a season id above
     * 0, inserts blocks under that id and sets YDSYH131Activity.OPEN_WAY to 0 after a successful
     * read.
     */
    public void startThreadToParseByDefining(final String rootDir, final int count, final String txtPath, final String charset, int index) {
    	chapterIndex = index;
    	
    	new Thread() {
        	
            @Override
            public void run() { 
            	
			synchronized (TxtParseTool.this) {
			    try {
				while (!novelSaved) TxtParseTool.this.wait();
			    } catch (InterruptedException e1) {
				e1.printStackTrace();
				return;
			    }

			}
			
			int seasonId = TxtParseTool.this.dbOption.searchMaxSeasonId();
			
		     if(seasonId <= 0){
				return ;
			}
			String reqId = String.valueOf(seasonId);
			BufferedReader bis = null;
			try {
			    
			    bis = new BufferedReader(new InputStreamReader(new FileInputStream(txtPath), charset));

			    TxtParseTool.this.parseRemainByDefining(rootDir, count, bis, reqId);
			    bis.close();
			    
			    YDSYH131Activity.OPEN_WAY = 0;
			}catch (IOException e) {
			    if (bis != null) {
				try {
				    bis.close();
				} catch (IOException e1) {
				    e1.printStackTrace();
				}
			    }
			    e.printStackTrace();
			}
            };
        }.start();
    }

    /**
     * Rereads the file from its start with the same heading rules, but inserts chapters through
     * dbOption.insertOnChapter instead of returning them, skipping those the foreground pass
     * already produced.
     */
    public void parseRemainByPattern(String rootDir, int count, Pattern pattern, BufferedReader br, String reqId) throws IOException {
    	boolean findChapter = false;
		String tempChapterName = null; //当前章节名称
		int currParseCount = 0;
    	StringBuffer content = new StringBuffer();
		String line;
		
		while ((line = br.readLine()) != null) {
			
			ChapterBean chapterBean;

			Matcher mPattern_chapter;
			
			boolean findChapterHead = false;
			mPattern_chapter = pattern.matcher(line);
			boolean flag_findChapter = mPattern_chapter.find();
			
			//此为内容行
			if (!flag_findChapter) {
				if (fileLastContent != null) {
					replaceSpace(line, content);
				} else {
					if (findChapter && !findChapterHead) {
						replaceSpace(line, content);
					}
				}
			} else {
				currParseCount++;
				
				//跳过已在前台解析过的章节
				if (currParseCount < MAX_COUNT + 1) {
					if (content.length() > 0) {
						content.delete(0, content.length());
					}
					
					// With findChapter false and no pending text, the body lines of skipped
					// chapters are dropped; heading 6 then only records its name, and its chapter
					// is inserted when heading 7 arrives or at the end of the file.
					findChapter = false;
					
					continue;
				}
				
				if (fileLastContent != null) {
					MD5 = getMD5(chapterName.getBytes("utf-8"));
					String tempContent = fileLastContent + content.toString();
					FileTool.writeChapterFile(rootDir + "/" + MD5.substring(0, 2), MD5, tempContent);
					chapterBean = createChapter(chapterName, MD5, tempContent);
					dbOption.insertOnChapter(chapterBean, reqId);
					releaseData();
					findChapter = true;
					tempChapterName = line.substring(line.indexOf(mPattern_chapter.group()));
				} else {
					if (findChapter) {
						findChapterHead = true;
					}
					
					if (findChapterHead) {

						String md5 = getMD5(tempChapterName.getBytes("utf-8"));
						FileTool.writeChapterFile(rootDir + "/" + md5.substring(0, 2), md5, content.toString());
						chapterBean = createChapter(tempChapterName, md5, content.toString());
						dbOption.insertOnChapter(chapterBean, reqId);
					}
					
					if (content.length() > 0) {
						content.delete(0, content.length());
					}
					
					findChapter = true;
					tempChapterName = line.substring(line.indexOf(mPattern_chapter.group()));
				}
			}
		}
		
		// Leftover text with no heading is ignored here rather than signalled; with count 0 the
		// last chapter is inserted.
		if (content.length() > 0 && tempChapterName != null) {
			String md5 = getMD5(tempChapterName.getBytes("utf-8"));
			
			if (count == 0) {
				FileTool.writeChapterFile(rootDir + "/" + md5.substring(0, 2), md5, content.toString());
				ChapterBean chapterBean = createChapter(tempChapterName, md5, content.toString());
				dbOption.insertOnChapter(chapterBean, reqId);
			} else {
				fileLastContent = content.toString();
				chapterName = tempChapterName;
				MD5 = md5;
			}
		}
	}
    
    /**
     * Rereads the file and repeats the block split, discarding the first MAX_COUNT blocks, then
     * inserts each further block under reqId as 第N章, numbered from the restored chapterIndex.
     */
    public void parseRemainByDefining(String rootDir, int count,  BufferedReader br, String reqId) throws IOException {
		int currParseCount = 0;
		StringBuffer content = new StringBuffer();
		String line;
		
		while ((line = br.readLine()) != null) {
			
			replaceSpace(line, content);
			
			int strLength = content.toString().length();
			if (fileLastContent != null) {
				strLength += fileLastContent.length();
			}
			
			if (strLength >= 5000) {
				
				currParseCount++;
		
				//跳过已在前台解析过的章节
				if (currParseCount < MAX_COUNT + 1) {
					// Skipped blocks still clear content, so block boundaries fall where the
					// foreground put them as long as no text was pending when it started.
					if (content.length() > 0) {
						content.delete(0, content.length());
					}
					
					continue;
				}
				
				ChapterBean chapterBean;
				String tempChapterName;
				String MD5;
				String tempContent;
				String temp = content.toString();
				
				tempChapterName = "第" + chapterIndex + "章";
				MD5 = getMD5(tempChapterName.getBytes("utf-8"));
				
				if (fileLastContent != null) {
					tempContent = fileLastContent + temp;
					FileTool.writeChapterFile(rootDir + "/" + MD5.substring(0, 2), MD5, tempContent);
					fileLastContent =null;
				} else {
					tempContent = temp;
					FileTool.writeChapterFile(rootDir + "/" + MD5.substring(0, 2), MD5, tempContent);
				}
				
				chapterBean = createChapter(tempChapterName, MD5, tempContent);
				dbOption.insertOnChapter(chapterBean, reqId);
				
				chapterIndex++;
				
				if (content.length() > 0) {
					content.delete(0, content.length());
				}
			}
		}
		
		// Text after the last full block becomes one more, shorter chapter when count is 0.
		if (content.length() > 0) {
			String tempChapterName = "第" + chapterIndex + "章";
			String md5 = getMD5(tempChapterName.getBytes("utf-8"));
			
			if (count == 0) {
				FileTool.writeChapterFile(rootDir + "/" + md5.substring(0, 2), md5, content.toString());
				ChapterBean chapterBean = createChapter(tempChapterName, md5, content.toString());
				dbOption.insertOnChapter(chapterBean, reqId);
				chapterIndex++;
			} else {
				fileLastContent = content.toString();
				chapterName = tempChapterName;
				MD5 = md5;
			}
		}
	}
}
