/*
 * Stand-in for Adobe epubgen (Selector): only the members that EpubTool calls.
 */
package com.adobe.dp.epub.style;

/** A simple selector: an element name, a class name, or both. */
public class Selector {
	private final String text;

	Selector(String elementName, String className) {
		text = (elementName == null ? "" : elementName) + (className == null ? "" : "." + className);
	}

	public String toString() {
		return text;
	}
}
