/*
 * Stand-in for Adobe epubgen (com.adobe.dp.xml.util.SMapIterator): only the members that SMapImpl implements.
 */
package com.adobe.dp.xml.util;

public interface SMapIterator {
	boolean hasItem();

	void nextItem();

	String getNamespace();

	String getName();

	Object getValue();
}
