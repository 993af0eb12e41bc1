/*
 * Stand-in for Adobe epubgen (HyperlinkElement): only the members that EpubTool calls.
 */
package com.adobe.dp.epub.ops;

import com.adobe.dp.epub.opf.Publication;

public class HyperlinkElement extends Element {
	private String href;

	HyperlinkElement(OPSDocument document, String name) {
		super(document, name);
	}

	public void setExternalHRef(String href) {
		this.href = href;
	}

	String attributes() {
		return href == null ? "" : " href=\"" + Publication.escape(href) + "\"";
	}
}
