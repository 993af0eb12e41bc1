/*
 * Stand-in for Adobe epubgen (StyleResource): only the members that EpubTool calls.
 */
package com.adobe.dp.epub.opf;

import java.io.IOException;

import com.adobe.dp.epub.style.Stylesheet;

public class StyleResource extends Resource {
	private final Stylesheet stylesheet = new Stylesheet();

	StyleResource(String name, String id) {
		super(name, "text/css", id);
	}

	public Stylesheet getStylesheet() {
		return stylesheet;
	}

	byte[] getBytes() throws IOException {
		return stylesheet.toString().getBytes("UTF-8");
	}
}
