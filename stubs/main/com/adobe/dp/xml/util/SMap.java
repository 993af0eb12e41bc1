/*
 * Stand-in for Adobe epubgen (com.adobe.dp.xml.util.SMap): only the members that SMapImpl implements.
 */
package com.adobe.dp.xml.util;

public interface SMap {
	void put(String namespaceURI, String localName, Object value);

	Object get(String namespaceURI, String localName);

	SMapIterator iterator();
}
