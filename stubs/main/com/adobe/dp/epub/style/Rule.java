/*
 * Stand-in for Adobe epubgen (Rule): only the members that EpubTool calls.
 */
package com.adobe.dp.epub.style;

import java.util.LinkedHashMap;
import java.util.Map;

/** The declarations of one selector. */
public class Rule {
	private final Selector selector;
	private final Map<String, String> properties = new LinkedHashMap<String, String>();

	Rule(Selector selector) {
		this.selector = selector;
	}

	public void set(String property, String value) {
		properties.put(property, value);
	}

	public String toString() {
		StringBuilder css = new StringBuilder(selector.toString()).append(" {\n");
		for (Map.Entry<String, String> property : properties.entrySet()) {
			css.append('\t').append(property.getKey()).append(": ").append(property.getValue()).append(";\n");
		}
		return css.append("}\n").toString();
	}
}
