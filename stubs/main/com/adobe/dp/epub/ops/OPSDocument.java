/*
 * Stand-in for Adobe epubgen (OPSDocument): only the members that EpubTool calls.
 */
package com.adobe.dp.epub.ops;

import java.util.ArrayList;
import java.util.List;

import com.adobe.dp.epub.opf.OPSResource;
import com.adobe.dp.epub.opf.Publication;
import com.adobe.dp.epub.opf.StyleResource;

/** An XHTML content document. */
public class OPSDocument {
	final OPSResource resource;
	private final Element body = new Element(this, "body");
	private final List<StyleResource> styles = new ArrayList<StyleResource>();

	public OPSDocument(OPSResource resource) {
		this.resource = resource;
	}

	public XRef getRootXRef() {
		return new XRef(resource);
	}

	public Element getBody() {
		return body;
	}

	public Element createElement(String name) {
		return new Element(this, name);
	}

	public HyperlinkElement createHyperlinkElement(String name) {
		return new HyperlinkElement(this, name);
	}

	public ImageElement createImageElement(String name) {
		return new ImageElement(this, name);
	}

	public void addStyleResource(StyleResource style) {
		styles.add(style);
	}

	public String toXHTML() {
		StringBuilder out = new StringBuilder();
		out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		out.append("<html xmlns=\"http://www.w3.org/1999/xhtml\">\n<head><title></title>");
		for (StyleResource style : styles) {
			out.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"")
					.append(Publication.escape(style.hrefFrom(resource))).append("\"/>");
		}
		out.append("</head>\n");
		body.write(out);
		out.append("\n</html>\n");
		return out.toString();
	}
}
