/*
 * Reads an XML document from a string, a file or a Base64 input stream and turns the root's direct
 * child elements into a map from tag name to text. Only tag names listed as values in the map that
 * Util.getConfig returns for CHAOXING_PACKAGENAME are kept.
 */
package com.zallario.plugins.tool;

import com.adobe.dp.epub.util.Base64;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ChaoxingXmlTool extends XmlTool{

	public final static String CHAOXING_PACKAGENAME = "com.zallario.plugins.bean.ChaoxingConfig";

	/**
	 * Each getConfig overload returns null when getRootElement yields no root, and otherwise
	 * returns whatever parseXmlConfig builds.
	 */
	public Map<String, String> getConfig(String str) {
		Map<String, String> config = null;
		Element root = getRootElement(str);
		if (root != null) {
			config = parseXmlConfig(root);
		}
		return config;
	}

	public Map<String, String> getConfig(File file) {
		Map<String, String> config = null;
		Element root = getRootElement(file);
		if (root != null) {
			config = parseXmlConfig(root);
		}
		return config;
	}

	public Map<String, String> getConfig(Base64.InputStream inputstream) {
		Map<String, String> config = null;
		Element root = getRootElement(inputstream);
		if (root != null) {
			config = parseXmlConfig(root);
		}
		return config;
	}

	public Map<String, String> getChaoxingConfig(String key) {
		return Util.getConfig(key);
	}
	
	public Map<String, String> parseXmlConfig(Element root) {
		if (root == null) {
			return null;
		}
		NodeList child = root.getChildNodes();
		if (child == null) {
			return null;
		}
		int num = child.getLength();
		Map<String, String> map = null;
		// Tag names are filtered against this map's values, not its keys; without the map the
		// method returns null rather than an empty map.
		Map<String, String> chaoxingConfig = getChaoxingConfig(CHAOXING_PACKAGENAME);
		if (chaoxingConfig == null) {
			return null;
		}
		map = new HashMap<String, String>();
		Set<String> keySet = chaoxingConfig.keySet();
		for (int i = 0; i < num; i++) {
			Node node_child = child.item(i);
			if (node_child.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node_child;
				String nodeName = node_child.getNodeName();
				String nodeValue = null;
				// Only the first child is read, so an empty element maps to null, and text broken
				// by a comment or nested tag keeps only its first piece.
				Node node_child_baby = element.getFirstChild();
				if (node_child_baby != null) {
					nodeValue = node_child_baby.getNodeValue();
				}
				for(String key : keySet){
					String tempNodeName = chaoxingConfig.get(key);
					// Example: if the config maps any key to "bookname", a child element bookname
					// holding "Foo" is stored as bookname -> Foo, and a repeated tag overwrites
					// the earlier value.
					if(nodeName.equals(tempNodeName)){
						map.put(nodeName, nodeValue);
						break;
					}
				}
			}
		}
		return map;
	}
}
