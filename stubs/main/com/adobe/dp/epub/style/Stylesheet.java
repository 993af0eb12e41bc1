/*
 * Stand-in for Adobe epubgen (Stylesheet): only the members that EpubTool calls.
 */
package com.adobe.dp.epub.style;

import java.util.LinkedHashMap;
import java.util.Map;

public class Stylesheet {
	private final Map<String, Rule> rules = new LinkedHashMap<String, Rule>();

	public Selector getSimpleSelector(String elementName, String className) {
		return new Selector(elementName, className);
	}

	public Rule getRuleForSelector(Selector selector) {
		Rule rule = rules.get(selector.toString());
		if (rule == null) {
			rule = new Rule(selector);
			rules.put(selector.toString(), rule);
		}
		return rule;
	}

	public String toString() {
		StringBuilder css = new StringBuilder();
		for (Rule rule : rules.values()) {
			css.append(rule);
		}
		return css.toString();
	}
}
