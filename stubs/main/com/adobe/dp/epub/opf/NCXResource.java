/*
 * Stand-in for Adobe epubgen (NCXResource): only the members that EpubTool calls.
 */
package com.adobe.dp.epub.opf;

import java.io.IOException;

import com.adobe.dp.epub.ncx.TOCEntry;
import com.adobe.dp.epub.ops.XRef;

/** The table of contents, written as toc.ncx. */
public class NCXResource extends Resource {
	private final TOCEntry root = new TOCEntry(null, null);
	String uid;
	String title;

	NCXResource(String name, String id) {
		super(name, "application/x-dtbncx+xml", id);
	}

	public TOCEntry getRootTOCEntry() {
		return root;
	}

	public TOCEntry createTOCEntry(String title, XRef xref) {
		return new TOCEntry(title, xref);
	}

	byte[] getBytes() throws IOException {
		StringBuilder ncx = new StringBuilder();
		ncx.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		ncx.append("<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">\n");
		ncx.append("<head><meta name=\"dtb:uid\" content=\"").append(Publication.escape(uid)).append("\"/></head>\n");
		ncx.append("<docTitle><text>").append(Publication.escape(title)).append("</text></docTitle>\n<navMap>\n");
		int order = 0;
		for (TOCEntry entry : root.getChildren()) {
			order = appendNavPoint(ncx, entry, order);
		}
		ncx.append("</navMap>\n</ncx>\n");
		return ncx.toString().getBytes("UTF-8");
	}

	private int appendNavPoint(StringBuilder ncx, TOCEntry entry, int order) {
		order++;
		ncx.append("<navPoint id=\"navPoint-").append(order).append("\" playOrder=\"").append(order).append("\">");
		ncx.append("<navLabel><text>").append(Publication.escape(entry.getTitle())).append("</text></navLabel>");
		ncx.append("<content src=\"").append(Publication.escape(entry.getXRef().getResource().hrefFrom(this)))
				.append("\"/>\n");
		for (TOCEntry child : entry.getChildren()) {
			order = appendNavPoint(ncx, child, order);
		}
		ncx.append("</navPoint>\n");
		return order;
	}
}
