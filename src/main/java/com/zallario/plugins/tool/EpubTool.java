/*
 * Imports an EPUB into the app's database and local files, and exports a stored book back to an
 * EPUB. On import, parseEpub reads the .opf and .ncx entries and builds a BookBean from the OPF
 * metadata, falling back to the file name for the title. It saves the cover image, turns each NCX
 * navPoint into a chapter under one fixed season and inserts the novel. It then extracts each
 * chapter's HTML entry as text into a file named by an MD5 and records that MD5. On export,
 * makeEpub assembles metadata, a stylesheet, asset images, an optional cover, a catalog page and
 * one page per stored chapter, then writes the .epub under the SD card. Cover and chapter lookups
 * reopen the zip on each call and take the first entry whose last path segment matches.
 */
package com.zallario.plugins.tool;

import android.content.Context;

import com.adobe.dp.epub.io.DataSource;
import com.adobe.dp.epub.io.OCFContainerWriter;
import com.adobe.dp.epub.ncx.TOCEntry;
import com.adobe.dp.epub.opf.BitmapImageResource;
import com.adobe.dp.epub.opf.NCXResource;
import com.adobe.dp.epub.opf.OPSResource;
import com.adobe.dp.epub.opf.Publication;
import com.adobe.dp.epub.opf.StyleResource;
import com.adobe.dp.epub.ops.Element;
import com.adobe.dp.epub.ops.HyperlinkElement;
import com.adobe.dp.epub.ops.ImageElement;
import com.adobe.dp.epub.ops.OPSDocument;
import com.adobe.dp.epub.style.Rule;
import com.adobe.dp.epub.style.Selector;
import com.adobe.dp.epub.style.Stylesheet;
import com.zallario.ebook.YDSYH131.YDSYH131Activity;
import com.zallario.plugins.bean.BookBean;
import com.zallario.plugins.bean.ChapterBean;
import com.zallario.plugins.bean.NcxConfigBean;
import com.zallario.plugins.bean.OpfConfigBean;
import com.zallario.plugins.bean.SeasonBean;
import com.zallario.plugins.db.impl.DbOption;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * epub工具
 * 
 */
public class EpubTool {

    /**
     * Parses the OPF metadata and the NCX nav map; created once in the constructor.
     */
    private EpubXmlTool xmlTool;
    /**
     * Used only to open APK assets in createImgResource; the constructor's cast means the Context
     * passed in must be this activity, or it throws ClassCastException.
     */
    private YDSYH131Activity activity;
    /**
     * Appended to the SD card path in createEpubDir; an export ends up at <that
     * dir>/<novelId>/<bookName>.epub.
     */
    public static final String ROOT_EPUBPATH = "/appcarrier/bookclub/epub";
    // ncx的文件名后缀
    public static final String NCXFILE = ".ncx";
    /**
     * Both suffixes are tested with endsWith against the entry's last path segment, so any folder
     * depth matches.
     */
    public static final String OPFFILE = ".opf";

    /**
     * Carries every database step here: insertNovel, searchAllChapters, updateChapterMd5 and
     * deleteByNovelIdTransaction.
     */
    private DbOption dbOption;
    // cover文件名
    public static final String COVER_XHTML_FILE = "cover.xhtml";
    /**
     * Import accepts either cover name; export always writes its cover page under this .html name.
     */
    public static final String COVER_HTML_FILE = "cover.html";

    /**
     * Relative to the APK assets root; the file name after the last "/" becomes the resource name
     * under images/ inside the exported EPUB.
     */
    public static final String ASSETS_IMAGE_PATH = "www/images/";

    public static final String OPS = "OPS";

    /**
     * Selects a filesystem read in createImgResource; any other value, TYPE_ASSETSPATH included,
     * reads from assets instead.
     */
    public static final int TYPE_SDPATH = 1;
    public static final int TYPE_ASSETSPATH = 2;

    public EpubTool(Context context, DbOption dbOption) {
        activity = (YDSYH131Activity) context;
        xmlTool = new EpubXmlTool();
        this.dbOption = dbOption;
    }

    /**
     * Returns the new novel id as text, or null when the zip can't be read or lacks an .ncx or
     * .opf entry, the NCX fails to parse, the insert returns an id below 1, or no chapter rows
     * come back. Per-chapter content failures do not make it return null.
     */
    public String parseEpub(String filePath) {
        BookBean bookBean;

        /** 获取到opf和ncx文件内容 */
        Map<String, Object> map = getEpubOpfAndNcxFile(filePath);
        // A null map means the zip could not be opened or read; a missing key means no entry with
        // that suffix was found.
        if (map == null || map.get("ncx") == null || map.get("opf") == null) { // 判断此epub文件损坏
            return null;
        }

        String ncxFileContent = map.get("ncx").toString();
        String opfFileContent = map.get("opf").toString();

        /** 解析opf文件内容 */
        bookBean = getEpubMetadata(opfFileContent);

        // With no parsable metadata the title comes from the file name: for
        // "/sdcard/books/Foo.epub", start is 13 and end is 17, giving "Foo". If the last "." sits
        // before the last "/", or is absent, the name stays unset.
        if (bookBean == null) { // 判断此epub文件损坏
            bookBean = new BookBean();
            // 获取文件名（书名）
            int start = filePath.lastIndexOf("/");
            int end = filePath.lastIndexOf(".");
            if (end > start) {
                bookBean.setBookname(filePath.substring(start + 1, end));
            }
        }

        /** 获取封面位置并添加封面图名字到bookBean对象中 */
        String coverFileContent = getEpubFileContent(filePath, null);
        if (coverFileContent != null) {
            // Elements.attr gives the src of the first img that has one, or an empty string when
            // there is none.
            Document doc = Jsoup.parse(coverFileContent);
            Elements elements = doc.getElementsByTag("img");
            String imageSrc = elements.attr("src");
            if (!(Util.checkIsNull(imageSrc))) {
                // Only the file name of src is kept, so "../images/cover.jpg" becomes "cover.jpg",
                // which getCoverPath then seeks in any folder of the zip.
                int index = imageSrc.lastIndexOf("/");
                String imageName = imageSrc.substring(index + 1);

                String coverPath = getCoverPath(filePath, imageName);
                if (!(Util.checkIsNull(coverPath))) {
                    // Stores the saved image's base name, without folder or extension; makeEpub
                    // later looks for it as Util.IMAGE_PATH/<cover>.jpg.
                    bookBean.setCover(coverPath.substring(coverPath.lastIndexOf("/") + 1, coverPath.lastIndexOf(".")));
                } // 有插图路径
            } // 有封面
        } // 有封面

        /** 解析ncx文件内容 */
        NcxConfigBean ncxConfig = getEpubContent(ncxFileContent);

        if (ncxConfig != null) {
            /** 添加书籍目录到数据库 */
            int novelId = addNovelDirectory(bookBean, ncxConfig, filePath);

            if (novelId < 1) {
                return null;
            } else {
                String tempNovelId = String.valueOf(novelId);

                // Chapters are read back from the database instead of reusing the NCX beans. If
                // none come back, the partly inserted novel is removed so no empty book is left
                // behind.
                List<ChapterBean> chapterList = dbOption.searchAllChapters(tempNovelId);
                if (chapterList == null || chapterList.size() == 0) {
                    dbOption.deleteByNovelIdTransaction(tempNovelId);
                    System.out.println("删除数据库数据");
                    return null;
                } else {
                    // Must be set before insertEpubContent, which uses the book id both in each
                    // chapter's MD5 and as the folder for its text file.
                    bookBean.setBookId(tempNovelId);

                    /** 分章节保存ncx里的内容 */
                    int chapterCount = chapterList.size();
                    for (ChapterBean chapterBean : chapterList) {
                        // The result is ignored, so one chapter that fails to save does not stop
                        // the others or change the returned id.
                        insertEpubContent(bookBean, chapterBean, chapterCount, filePath);
                    } // 内容保存完毕
                    return tempNovelId;
                } // 有章节
            } // 入库成功
        } else { // ncx解析有问题
            return null;
        }
    }

    /**
     * novelId names the output folder and locates the chapter text files. A chapter without an MD5
     * or with empty text is left out of the reading order, though addDaoHang still lists it on the
     * catalog page. A null author or date becomes an empty string.
     */
    public void makeEpub(String novelId, BookBean bookBean, List<ChapterBean> chapterList) throws IOException,
            FileNotFoundException {
        Publication epub = new Publication();
        String bookName = bookBean.getBookname();

        // 添加metadata
        epub.addDCMetadata("title", bookName);
        epub.addDCMetadata("creator", getDataValue(bookBean.getAuthor()));
        epub.addDCMetadata("type", "普通图书");
        epub.addDCMetadata("language", "zh-cn");
        epub.addDCMetadata("date", getDataValue(bookBean.getTime()));

        // 设置封面
        epub.addMetadata(null, "cover", "cover-image");

        // 创建style
        StyleResource style = createStyle(epub);

        // 添加img资源
        addImgResource(epub);

        // 添加封面
        File imageFile = new File(Util.IMAGE_PATH + "/" + bookBean.getCover() + ".jpg");

        // The cover page is added only when the image file exists, so a book without a saved cover
        // simply has none.
        if (imageFile.exists()) {
            addCover(epub, imageFile.getAbsolutePath());
        }

        // 添加导航
        addDaoHang(epub, chapterList, "catalog");

        // 添加章节
        for (ChapterBean chapterBean : chapterList) {
            String chapterId = chapterBean.getChapterId();
            String title = chapterBean.getName();
            String md5 = chapterBean.getMd5();

            // Chapter text is stored at <novelId>/<first two chars of md5>/<md5>, the same layout
            // insertEpubContent writes, e.g. md5 "3fa9…" for novel "12" is in folder "12/3f".
            if (!Util.checkIsNull(md5)) { // 有内容
                // 获取章节内容
                String content = FileTool.readChapterFile(novelId + "/" + md5.substring(0, 2), md5);
                if (!Util.checkIsNull(content)) { // 获取到章节内容
                    addChapter(epub, chapterId, title, content, style);
                } // 有章节内容
            } // 有章节文件目录
        } // 循环结束

        // 创建epub存放目录
        String epubDir = createEpubDir();
        File fileDir = new File(epubDir + "/" + novelId);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }

        File epubFile = new File(fileDir.getAbsolutePath() + "/" + bookName + ".epub");
        // Rejects a book name that resolves outside the per-novel folder, such as one containing
        // "../", before any file is created.
        if (!epubFile.getCanonicalPath().startsWith(fileDir.getCanonicalPath() + File.separator)) {
            throw new IOException("Invalid epub file name: " + bookName);
        }

        // FileOutputStream creates or truncates the file, so an earlier export with the same book
        // name is overwritten.
        OCFContainerWriter container = new OCFContainerWriter(new FileOutputStream(epubFile));
        epub.serialize(container);

    } // makeEpub()

    /** 创建中使用的样式文件 */
    private StyleResource createStyle(Publication epub) {
        // The stylesheet path is fixed at "OPS/style.css" whatever the publication's content
        // folder is.
        StyleResource style = epub.createStyleResource("OPS/style.css");

        Stylesheet styleSheet = style.getStylesheet();
        createStyleSelector(styleSheet);

        return style;
    }

    /** 创建样式文件中的各样式 */
    private void createStyleSelector(Stylesheet styleSheet) {
        // 制作样式
        // 标题区样式
        Selector selector_titleArea = styleSheet.getSimpleSelector(null, "titleArea");
        // Each block below selects by class name only, with no element, and must match the class
        // names addChapter sets on its divs; renaming one side alone drops that styling. The
        // catalog and cover pages don't link this stylesheet, and their "catalog" and "bitmap"
        // classes get no rule here.
        Rule rule_titleArea = styleSheet.getRuleForSelector(selector_titleArea);
        rule_titleArea.set("height", "3rem");
        rule_titleArea.set("margin", "0");
        rule_titleArea.set("max-height", "3rem");
        rule_titleArea.set("font-size", "1.35rem");
        rule_titleArea.set("font-weight", "600");
        rule_titleArea.set("font-family", "黑体");
        rule_titleArea.set("text-align", "center");
        rule_titleArea.set("overflow", "hidden");
        rule_titleArea.set("text-overflow", "ellipsis");
        rule_titleArea.set("white-space", "nowrap");

        // b1样式
        Selector selector_b1 = styleSheet.getSimpleSelector(null, "b1");
        Rule rule_b1 = styleSheet.getRuleForSelector(selector_b1);
        rule_b1.set("background-color", "lightgreen");
        rule_b1.set("height", "1px");
        rule_b1.set("background-position", "left");

        // b2样式
        Selector selector_b2 = styleSheet.getSimpleSelector(null, "b2");
        Rule rule_b2 = styleSheet.getRuleForSelector(selector_b2);
        // The url is relative to the stylesheet's folder and names a file that addImgResource
        // places under images/.
        rule_b2.set("background-image", "url(./images/chapterStart1.png)");
        rule_b2.set("background-position", "left");
        rule_b2.set("height", "3rem");
        rule_b2.set("background-repeat", "no-repeat");
        rule_b2.set("margin-top", "-41px");

        // b3样式
        Selector selector_b3 = styleSheet.getSimpleSelector(null, "b3");
        Rule rule_b3 = styleSheet.getRuleForSelector(selector_b3);
        rule_b3.set("background-image", "url(./images/chapterOver1.png)");
        rule_b3.set("height", "3rem");
        rule_b3.set("background-position", "right");
        rule_b3.set("background-repeat", "no-repeat");
        rule_b3.set("margin-top", "-47px");

        // titleAreaAfter样式
        Selector selector_titleAreaAfter = styleSheet.getSimpleSelector(null, "titleAreaAfter");
        Rule rule_titleAreaAfter = styleSheet.getRuleForSelector(selector_titleAreaAfter);
        rule_titleAreaAfter.set("display", "block");
        rule_titleAreaAfter.set("height", "3rem");
        rule_titleAreaAfter.set("max-height", "3rem");
        rule_titleAreaAfter.set("margin", "0");

        // chEndAreaicon样式
        Selector selector_chEndAreaicon = styleSheet.getSimpleSelector(null, "chEndAreaicon");
        Rule rule_chEndAreaicon = styleSheet.getRuleForSelector(selector_chEndAreaicon);
        rule_chEndAreaicon.set("background-image", "url(./images/chapterEnd1.png)");
        rule_chEndAreaicon.set("background-repeat", "no-repeat");
        rule_chEndAreaicon.set("width", "19px");
        rule_chEndAreaicon.set("height", "19px");
        rule_chEndAreaicon.set("display", "inline-block");
        rule_chEndAreaicon.set("margin-left", "2rem");

        // contentArea样式
        Selector selector_contentArea = styleSheet.getSimpleSelector(null, "contentArea");
        Rule rule_contentArea = styleSheet.getRuleForSelector(selector_contentArea);
        rule_contentArea.set("font-size", "1rem");
        rule_contentArea.set("line-height", "180%");
        rule_contentArea.set("text-align", "justify");

        // warningArea样式
        Selector selector_warningArea = styleSheet.getSimpleSelector(null, "warningArea");
        Rule rule_warningArea = styleSheet.getRuleForSelector(selector_warningArea);
        rule_warningArea.set("color", "red");
        rule_warningArea.set("display", "none");

        // shuyouhuiArea样式
        Selector selector_shuyouhuiArea = styleSheet.getSimpleSelector(null, "shuyouhuiArea");
        Rule rule_shuyouhuiArea = styleSheet.getRuleForSelector(selector_shuyouhuiArea);
        rule_shuyouhuiArea.set("margin-top", "2rem");
        rule_shuyouhuiArea.set("margin-left", "2rem");
        rule_shuyouhuiArea.set("font-weight", "400");
    }

    /** 添加目录 */
    private void addDaoHang(Publication epub, List<ChapterBean> chapterList, String fileName) {
        // Builds the catalog page at <content folder>/<fileName>.html, puts it in the spine and
        // gives it one TOC entry titled "目录".
        NCXResource toc = epub.getTOC();
        TOCEntry rootTocEntry = toc.getRootTOCEntry();

        String catalogFile = epub.getContentFolder() + "/" + fileName + ".html";
        OPSResource opsResource = epub.createOPSResource(catalogFile);
        epub.addToSpine(opsResource);

        OPSDocument opsDocument = opsResource.getDocument();

        TOCEntry oneTocEntry = toc.createTOCEntry("目录", opsDocument.getRootXRef());
        rootTocEntry.add(oneTocEntry);

        Element body = opsDocument.getBody();

        // 给目录添加一个“目录”题目
        Element header = opsDocument.createElement("h1");
        header.add("目录");
        body.add(header);

        // 以章节的顺序添加目录
        for (ChapterBean chapterBean : chapterList) {
            String chapterId = chapterBean.getChapterId();
            String chapterName = chapterBean.getName();

            Element oneChapter = opsDocument.createElement("p");
            oneChapter.setClassName("catalog");

            HyperlinkElement hrefElement = opsDocument.createHyperlinkElement("a");
            // A plain relative href built from the chapter id, the same name addChapter uses for
            // each chapter file; it resolves only when getContentFolder() is "OPS", since
            // addChapter hardcodes that folder.
            hrefElement.setExternalHRef(chapterId + ".html");
            hrefElement.add(chapterName);

            oneChapter.add(hrefElement);

            body.add(oneChapter);
        }

    }

    /** 添加封面 */
    private void addCover(Publication epub, String imagePath) {
        // Adds the cover page to the spine and TOC under "封面"; makeEpub calls it before
        // addDaoHang, so the cover comes first in reading order.
        NCXResource toc = epub.getTOC();
        TOCEntry rootTocEntry = toc.getRootTOCEntry();

        String coverFile = epub.getContentFolder() + "/" + COVER_HTML_FILE;
        OPSResource opsResource = epub.createOPSResource(coverFile);
        epub.addToSpine(opsResource);

        OPSDocument opsDocument = opsResource.getDocument();

        TOCEntry chapterEntry = toc.createTOCEntry("封面", opsDocument.getRootXRef());
        rootTocEntry.add(chapterEntry);

        Element body = opsDocument.getBody();
        Element header = opsDocument.createElement("h1");
        header.add("封面");
        body.add(header);

        Element imgElement = opsDocument.createElement("p");
        ImageElement bitmap = opsDocument.createImageElement("img");
        // The image is stored under images/ with the source file's own name.
        BitmapImageResource imageResource = createImgResource(epub, "image/jpeg", imagePath, TYPE_SDPATH);
        bitmap.setClassName("bitmap");
        bitmap.setImageResource(imageResource);
        imgElement.add(bitmap);

        body.add(imgElement);

    } // addCover()

    /**
     * Returns null only when opening an asset fails. For an SD card path no file is opened here,
     * since ImgFileDataSource opens it lazily in getInputStream, so a missing file surfaces later,
     * during serialization. Two sources with the same file name map to the same resource name.
     */
    public BitmapImageResource createImgResource(Publication epub, String mediaType, String imagePath, int type) {
        String imageName = imagePath.substring(imagePath.lastIndexOf("/") + 1);
        BitmapImageResource imageResource = null;

        try {
            if (type == TYPE_SDPATH) {
                imageResource = epub.createBitmapImageResource(epub.getContentFolder() + "/images/" + imageName,
                        mediaType, new ImgFileDataSource(imagePath));
            } else {
                // The asset stream is opened now and handed to the data source, which returns this
                // same stream when read.
                InputStream inputStream = activity.getAssets().open(imagePath);
                imageResource = epub.createBitmapImageResource(epub.getContentFolder() + "/images/" + imageName,
                        mediaType, new ImgFileDataSource(inputStream));
            } // 按图片来源（SD卡或assets）创建资源
        } catch (IOException e) {
            e.printStackTrace();
        } // catch()

        return imageResource;
    } // createImgResource()

    /** 需要添加的图片资源(目前只到章节结束图片为止) */
    private void addImgResource(Publication epub) {
        // 添加结束样式图
        createImgResource(epub, "image/png", ASSETS_IMAGE_PATH + "chapterOver1.png", TYPE_ASSETSPATH);
        // 添加开始样式图
        createImgResource(epub, "image/png", ASSETS_IMAGE_PATH + "chapterStart1.png", TYPE_ASSETSPATH);
        // 添加中间样式图
        createImgResource(epub, "image/png", ASSETS_IMAGE_PATH + "chapterMid1.png", TYPE_ASSETSPATH);
        // 添加章节结束样式图
        createImgResource(epub, "image/png", ASSETS_IMAGE_PATH + "chapterEnd1.png", TYPE_ASSETSPATH);
    } // addImgResource()

    /** 添加章节内容 */
    private void addChapter(Publication epub, String chapterId, String title, String content, StyleResource style) {
        // Each chapter becomes "OPS/<chapterId>.html", added to the spine and to the TOC under its
        // title, in the order makeEpub calls it. The page shows a title area, three decoration
        // divs, a spacer, the content, an end icon and a footer line, in body.add order.
        NCXResource toc = epub.getTOC();
        TOCEntry rootTocEntry = toc.getRootTOCEntry();

        String chapterFile = "OPS/" + chapterId + ".html";
        OPSResource ops = epub.createOPSResource(chapterFile);
        epub.addToSpine(ops);

        OPSDocument chapterDocument = ops.getDocument();
        chapterDocument.addStyleResource(style);

        TOCEntry chapterEntry = toc.createTOCEntry(title, chapterDocument.getRootXRef());
        rootTocEntry.add(chapterEntry);

        Element body = chapterDocument.getBody();

        // 标题区
        Element header_div = chapterDocument.createElement("div");
        header_div.setClassName("titleArea");
        Element header = chapterDocument.createElement("h2");
        header.add(title);
        header_div.add(header);
        body.add(header_div);

        // 标题背景样式区
        Element b1 = chapterDocument.createElement("div");
        b1.setClassName("b1");
        Element b2 = chapterDocument.createElement("div");
        b2.setClassName("b2");
        Element b3 = chapterDocument.createElement("div");
        b3.setClassName("b3");

        body.add(b1);
        body.add(b2);
        body.add(b3);

        // 标题下方区
        Element titleAreaAfter = chapterDocument.createElement("div");
        titleAreaAfter.setClassName("titleAreaAfter");
        body.add(titleAreaAfter);

        // 内容区
        Element paragraph = chapterDocument.createElement("div");
        paragraph.setClassName("contentArea");
        // The content div is filled before it is attached; it is added to the body ahead of the
        // end icon, so the text precedes the icon.
        addContent(content, paragraph, chapterDocument);

        Element chapterOver = chapterDocument.createElement("div");
        chapterOver.setClassName("chEndAreaicon");
        body.add(paragraph);

        body.add(chapterOver);

        // 图书汇介绍区
        Element over = chapterDocument.createElement("div");
        over.setClassName("shuyouhuiArea");
        over.add("本ePub文档，由“示例文库”制作。");
        body.add(over);

    }

    /** 根据是否有换行对内容进行处理 */
    private void addContent(String content, Element paragraph, OPSDocument chapterDocument) {
        // Splits on the literal "<br/>": "a<br/>b<br/>c" gives three p elements. String.split
        // drops trailing empty parts, so "a<br/>" has length 1 and takes the else branch, which
        // strips the tag and adds "a"; a leading "<br/>b" gives an empty first p.
        String[] br = content.split("<br/>");

        // 遍历换行内容
        if (br.length > 1) {
            for (String part : br) {
                Element element = chapterDocument.createElement("p");
                element.add(part);
                paragraph.add(element);
            }
        } else { // 只有一段文字
            String temp = content.replaceAll("<br/>", "");
            paragraph.add(temp);
        }
    }

    /**
     * Creates the export root if missing and returns its absolute path; the result of mkdirs is
     * not checked.
     */
    public String createEpubDir() {
        File dir = new File(FileTool.getSDCardPath() + ROOT_EPUBPATH);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    private String getDataValue(String dataStr) {
        return dataStr == null ? "" : dataStr;
    }

    /** 获取opf和ncx文件 */
    public Map<String, Object> getEpubOpfAndNcxFile(String filePath) {
        ZipFile zipFile = null;

        Map<String, Object> map = new HashMap<String, Object>();

        boolean findOpfFile = false; // 判断是否找到了opf文件
        boolean findNcxFile = false; // 判断是否找到了ncx文件

        try {
            zipFile = new ZipFile(filePath);
            Enumeration<? extends ZipEntry> entryEnum = zipFile.entries();

            while (entryEnum.hasMoreElements()) {
                ZipEntry entry = entryEnum.nextElement();
                String tempName = getEntryName(entry);

                // Tested on the entry just fetched, before it is examined, so that entry is
                // skipped once both files are already in the map.
                if (findOpfFile && findNcxFile) { // 两个文件都已找到，结束遍历
                    break;
                }

                if (tempName.endsWith(NCXFILE)) {
                    findNcxFile = true;
                    String ncxFileContent = createFileContent(entry, zipFile);
                    map.put("ncx", ncxFileContent);
                    // Stops an entry from also being tested against the .opf suffix.
                    continue;
                }

                if (tempName.endsWith(OPFFILE)) {
                    findOpfFile = true;
                    String opfFileContent = createFileContent(entry, zipFile);
                    map.put("opf", opfFileContent);
                }
            }
        } catch (IOException e) {
            map = null;
            System.out.println("解析epub出错");
            e.printStackTrace();
        } finally {
            // Runs on success and on failure, so the zip is closed even after an IOException.
            closeZipEntry(zipFile);
        }

        return map;
    } // getEpubOpfAndNcxFile()

    /**
     * Reads the entry as UTF-8 line by line and appends "\n" after each line, so "\r\n" endings
     * become "\n" and even the last line ends with a newline; an empty entry gives "".
     */
    private String createFileContent(ZipEntry entry, ZipFile zipFile) throws UnsupportedEncodingException, IOException {
        StringBuffer sb = new StringBuffer();
        BufferedReader reader = new BufferedReader(new InputStreamReader(zipFile.getInputStream(entry), "utf-8"));
        for (;;) {
            String line = reader.readLine();
            if (line == null) {
                break;
            }
            sb.append(line);
            sb.append("\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Accepts null so that finally blocks can call it when the ZipFile constructor itself threw.
     */
    public void closeZipEntry(ZipFile zipFile) {
        if (zipFile != null) {
            try {
                zipFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** 获取到zipFile指定包名部分过滤出来（文件名） */
    private String getEntryName(ZipEntry entry) {
        // "OEBPS/Text/ch1.html" yields "ch1.html"; a name with no "/" gives index -1 and is
        // returned whole.
        String entryName = entry.getName();
        int index = entryName.lastIndexOf("/");

        return entryName.substring(index + 1);
    }

    /** 获取epub的opf xml文件对象 */
    public BookBean getEpubMetadata(String xmlContent) {
        BookBean bookBean;
        // 获取到xml opf文件
        OpfConfigBean.Metadata metadata = xmlTool.parseMetadata(xmlContent);
        if (metadata == null) {
            bookBean = null;
        } else {
            bookBean = new BookBean();

            String publisher = metadata.getPublisher();
            String creator = metadata.getCreator();
            metadata.getType();

            if (Util.checkIsNull(publisher)) {
                bookBean.setAuthor(creator);
            } else {
                bookBean.setAuthor(publisher);
            }

            bookBean.setTime(metadata.getTime());
            bookBean.setBookname(metadata.getTitle());
        }

        return bookBean;
    } // getEpubMetadata()

    /** 获取epub中封面或章节文件的内容 */
    public String getEpubFileContent(String filePath, String fileName) {
        // A null fileName selects the cover lookup; any other value looks up that exact entry
        // name.
        if (fileName == null) { // 当fileName为null时代表获取封面内容，否则是获取的章节内容文本格式
            return getEpubCoverFileContent(filePath);
        } else {
            return parseTextFileContent(filePath, fileName);
        }
    }

    /** 根据路径获取到封面文件 */
    private String getEpubCoverFileContent(String filePath) {
        // Returns the first entry named cover.xhtml or cover.html in any folder, or null when
        // there is none or the zip can't be read.
        String fileContent = null;
        ZipFile zipFile = null;

        try {
            zipFile = new ZipFile(filePath);
            Enumeration<? extends ZipEntry> entryEnum = zipFile.entries();

            while (entryEnum.hasMoreElements()) {
                ZipEntry entry = entryEnum.nextElement();
                String tempName = getEntryName(entry);

                if (COVER_XHTML_FILE.equals(tempName) || COVER_HTML_FILE.equals(tempName)) {
                    fileContent = createFileContent(entry, zipFile);
                    break;
                }
            } // 遍历结束
        } catch (IOException e) {
            fileContent = null;
            e.printStackTrace();
        } finally {
            closeZipEntry(zipFile);
        }

        return fileContent;
    }

    /** 根据路径和文件名读取epub中对应文件的内容 */
    private String parseTextFileContent(String filePath, String fileName) {
        // Matches the entry's last path segment exactly and case-sensitively, returning null when
        // nothing matches or reading fails.
        ZipFile zipFile = null;
        String resultStr = null;
        try {
            zipFile = new ZipFile(filePath);
            Enumeration<? extends ZipEntry> entryEnum = zipFile.entries();

            while (entryEnum.hasMoreElements()) {
                ZipEntry entry = entryEnum.nextElement();
                String tempName = getEntryName(entry);

                if (fileName.equals(tempName)) {
                    resultStr = createFileContent(entry, zipFile);
                    break;
                }
            } // 遍历结束
        } catch (IOException e) {
            resultStr = null;
            e.printStackTrace();
        } finally {
            closeZipEntry(zipFile);
        }

        return resultStr;
    }

    /** 获取epub的ncx xml文件对象 */
    public NcxConfigBean getEpubContent(String xmlContent) {
        // Returns whatever the XML parser returns; parseEpub treats null as a broken NCX.
        return xmlTool.parseNcxConfig(xmlContent);
    }

    /** 把封面图片保存到本地并返回其路径 */
    public String getCoverPath(String filePath, String fileName) {
        // Saves the first matching entry as <md5>.jpg whatever its real format. The MD5 is taken
        // over fileName + filePath, so importing the same file again writes to the same name.
        // Returns FileTool's result, or null when no entry matches or reading fails.
        ZipFile zipFile = null;
        String fileDir = null;

        try {
            zipFile = new ZipFile(filePath);
            Enumeration<? extends ZipEntry> entryEnum = zipFile.entries();

            while (entryEnum.hasMoreElements()) {
                ZipEntry entry = entryEnum.nextElement();
                String tempName = getEntryName(entry);

                if (fileName.equals(tempName)) {
                    String md5 = Util.getMD5((fileName + filePath).getBytes("utf-8"));
                    fileDir = FileTool.writeImageFile(md5 + ".jpg", zipFile.getInputStream(entry));
                    break;
                }
            } // 遍历结束
        } catch (IOException e) {
            fileDir = null;
            e.printStackTrace();
        } finally {
            closeZipEntry(zipFile);
        }

        return fileDir;
    }

    /** 把获取到的解析内容添加到书籍目录表中 */
    public synchronized int addNovelDirectory(BookBean bookBean, NcxConfigBean ncxConfig, String filePath) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Map<String, Object> map = new HashMap<String, Object>();

        String seasonName = "序章"; // 此处固定是“序章”
        SeasonBean seasonBean = createOneSeason(seasonName, bookBean);
        NcxConfigBean.NavMap.NavPoint navPoint;

        List<NcxConfigBean.NavMap.NavPoint> navPoint_list = ncxConfig.getNavMap().getList();
        ChapterBean chapterBean;
        List<ChapterBean> chapterList = new ArrayList<ChapterBean>();

        StringBuffer sb_url = new StringBuffer();
        StringBuffer sb_chapterName = new StringBuffer();

        // The buffers are reused and cleared on each pass; toString makes each chapter's own
        // strings. A null src or label is appended as the text "null".
        for (Iterator<NcxConfigBean.NavMap.NavPoint> it = navPoint_list.iterator(); it.hasNext();) {
            navPoint = it.next();

            // The src value is kept as the chapter url. insertEpubContent later compares its file
            // part (after the last "/", without a "#fragment") with entry file names to find the
            // chapter text.
            sb_url.append(navPoint.getContent().getAttributeValue_src());
            sb_chapterName.append(navPoint.getNavLabel().getText());

            // 创建出对应的章节对象并添加到章节列表中
            chapterBean = createOneChapter(sb_url.toString(), seasonBean, sb_chapterName.toString());
            chapterList.add(chapterBean);

            // 清空缓存区
            sb_url.delete(0, sb_url.length());
            sb_chapterName.delete(0, sb_chapterName.length());
        }

        // 最后，把生成的序章对象和章节列表存到map中
        map.put("season", seasonBean);
        map.put("chapter", chapterList);

        list.add(map);

        // A missing abstract is stored as an empty string, and the type is always set to 0 before
        // the insert.
        if (bookBean.getNovelAbstract() == null) {
            bookBean.setNovelAbstract("");
        }

        bookBean.setType(0);
        // 插入到数据库
        return dbOption.insertNovel(bookBean, list);
    }

    /** 保存文章内容到本地并把md5插入到章节表中 */
    public synchronized int insertEpubContent(BookBean bookBean, ChapterBean chapterBean, int chapterCount,
            String filePath) {
        String novelId = bookBean.getBookId();
        String chapterUrl = chapterBean.getUrl();

        try {
            // The name depends on both the URL and the book id: url "Text/ch1.html#p2" with
            // novelId "15" hashes "Text/ch1.html#p215". Two navPoints into the same file with
            // different fragments get different MD5s but the same whole-file text.
            String tempMd5 = Util.getMD5((chapterUrl + novelId).getBytes("utf-8"));
            // As for the cover, only the src's last path segment is matched, without a fragment.
            String chapterFile = chapterUrl.replaceFirst("#.*", "");
            String content = parseTextFileContent(filePath, chapterFile.substring(chapterFile.lastIndexOf("/") + 1));
            String result_content = ParseHtmlTool.htmlToText(content);

            // Written before the database update, so a failed update can leave a text file with no
            // chapter row pointing to it.
            FileTool.writeChapterFile(novelId + "/" + tempMd5.substring(0, 2), tempMd5, result_content);

            // 把文章的md5插入到数据库中
            chapterBean.setMd5(tempMd5);
            boolean updated = dbOption.updateChapterMd5(chapterBean, novelId, chapterCount);

            if (updated) {
                return 1;
            } else {
                return -1;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return -2;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        } // end try
    }

    /** 创建序章的Bean对象 */
    private SeasonBean createOneSeason(String seasonName, BookBean bookBean) {
        // The season holds a reference to the book, which is how the chapters built from it link
        // to their book.
        SeasonBean seasonBean = new SeasonBean();
        seasonBean.setSeasonName(seasonName);
        seasonBean.setBookBean(bookBean);
        return seasonBean;
    }

    /** 创建章节Bean对象 */
    private ChapterBean createOneChapter(String chapterUrl, SeasonBean seasonBean, String chapterName) {
        // Only name, url and season are set here; the MD5 is filled in later by insertEpubContent.
        ChapterBean chapterBean = new ChapterBean();
        chapterBean.setName(chapterName); // ncx中的title就是章节的名字
        chapterBean.setUrl(chapterUrl); // ncx中的content的src属性就是存储文章内容的html文件名
        chapterBean.setSeasonBean(seasonBean);
        return chapterBean;
    }

    /** 根据字符串内容生成 每一段前面空两个格并换行 的文章 */
    private String postContent(String srcStr) {
        String br = "<br/>";
        String temp_txt = null;

        String text = srcStr.replaceAll(br, "%br%");
        text = text.replaceAll("</p>", "%br%");

        try {
            while (text.contains("%br%%br%")) {
                text = text.replaceAll("%br%%br%", "%br%");
            }

            temp_txt = "　　" + text.replaceAll("%br%", br + "　　");
        } catch (Exception e) {
            e.printStackTrace();
            temp_txt = null;
        }

        return temp_txt;
    }

    /**
     * Holds either a file path or an already open stream. The path form opens a new
     * FileInputStream on each call; the stream form returns the same stream every time, so it can
     * be read through only once.
     */
    private class ImgFileDataSource extends DataSource {

        private String filePath;
        private InputStream inputStream;

        public ImgFileDataSource(String filePath) {
            this.filePath = filePath;
        }

        public ImgFileDataSource(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return inputStream != null ? inputStream : new FileInputStream(filePath);
        }
    }
}
