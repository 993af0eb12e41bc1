/*
 * Stand-in for Adobe epubgen (XRef): only the members that EpubTool calls.
 */
package com.adobe.dp.epub.ops;

import com.adobe.dp.epub.opf.OPSResource;

/** A reference to a document. */
public class XRef {
	private final OPSResource resource;

	XRef(OPSResource resource) {
		this.resource = resource;
	}

	public OPSResource getResource() {
		return resource;
	}
}
