/*
 * Stand-in for Adobe epubgen (OPSResource): only the members that EpubTool calls.
 */
package com.adobe.dp.epub.opf;

import java.io.IOException;

import com.adobe.dp.epub.ops.OPSDocument;

public class OPSResource extends Resource {
	private final OPSDocument document;

	OPSResource(String name, String id) {
		super(name, "application/xhtml+xml", id);
		document = new OPSDocument(this);
	}

	public OPSDocument getDocument() {
		return document;
	}

	byte[] getBytes() throws IOException {
		return document.toXHTML().getBytes("UTF-8");
	}
}
