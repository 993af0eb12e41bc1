/*
 * Stand-in for Adobe epubgen (ImageElement): only the members that EpubTool calls.
 */
package com.adobe.dp.epub.ops;

import com.adobe.dp.epub.opf.BitmapImageResource;
import com.adobe.dp.epub.opf.Publication;

public class ImageElement extends Element {
	private BitmapImageResource image;

	ImageElement(OPSDocument document, String name) {
		super(document, name);
	}

	public void setImageResource(BitmapImageResource image) {
		this.image = image;
	}

	String attributes() {
		return image == null ? "" : " src=\"" + Publication.escape(image.hrefFrom(document.resource)) + "\" alt=\"\"";
	}
}
