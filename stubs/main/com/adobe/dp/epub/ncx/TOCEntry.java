/*
 * Stand-in for Adobe epubgen (TOCEntry): only the members that EpubTool calls.
 */
package com.adobe.dp.epub.ncx;

import java.util.ArrayList;
import java.util.List;

import com.adobe.dp.epub.ops.XRef;

public class TOCEntry {
	private final String title;
	private final XRef xref;
	private final List<TOCEntry> children = new ArrayList<TOCEntry>();

	public TOCEntry(String title, XRef xref) {
		this.title = title;
		this.xref = xref;
	}

	public void add(TOCEntry entry) {
		children.add(entry);
	}

	public String getTitle() {
		return title;
	}

	public XRef getXRef() {
		return xref;
	}

	public List<TOCEntry> getChildren() {
		return children;
	}
}
