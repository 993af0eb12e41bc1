/*
 * Stand-in for Adobe epubgen (Element): only the members that EpubTool calls.
 */
package com.adobe.dp.epub.ops;

import java.util.ArrayList;
import java.util.List;

import com.adobe.dp.epub.opf.Publication;

/** An XHTML element with its class name and its children (text or elements). */
public class Element {
	final OPSDocument document;
	private final String name;
	private String className;
	private final List<Object> children = new ArrayList<Object>();

	Element(OPSDocument document, String name) {
		this.document = document;
		this.name = name;
	}

	public void add(String text) {
		children.add(text);
	}

	public void add(Element element) {
		children.add(element);
	}

	public void setClassName(String className) {
		this.className = className;
	}

	String attributes() {
		return "";
	}

	void write(StringBuilder out) {
		out.append('<').append(name);
		if (className != null) {
			out.append(" class=\"").append(Publication.escape(className)).append('"');
		}
		out.append(attributes()).append('>');
		for (Object child : children) {
			if (child instanceof Element) {
				((Element) child).write(out);
			} else {
				out.append(Publication.escape((String) child));
			}
		}
		out.append("</").append(name).append('>');
	}
}
