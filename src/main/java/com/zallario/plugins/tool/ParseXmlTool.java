/*
 * Reads a novel site's XML configuration into a flat map from element name to its text. Each
 * getConfig overload gets the root element through the inherited getRootElement and passes it to
 * parseNovelConfig, which reads the root's rootUrl child and every element child of novelMsg. An
 * element is kept only if its name appears as a value in the map Util.getConfig returns for
 * NOVEL_CONFIG, so other elements are ignored.
 */
package com.zallario.plugins.tool;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ParseXmlTool extends XmlTool {
	public static String NOVEL_CONFIG = "com.zallario.plugins.bean.NovelConfig";//小说配置类

	/**
	 * 根据XML配置内容返回配置Map
	 * 
	 * @param xmlContent
	 *            xml配置文件内容
	 */
	public Map<String, String> getConfig(String xmlContent) {
		Element root = getRootElement(xmlContent);
		return parseNovelConfig(root);
	}

	/**
	 * 根据XML配置文件返回配置Map
	 * 
	 * @param file
	 *            xml配置文件
	 */
	public Map<String, String> getConfig(File file) {
		Element root = getRootElement(file);
		return parseNovelConfig(root);
	}

	public Map<String, String> getConfig(InputStream input) {
		Element root = getRootElement(input);
		return parseNovelConfig(root);
	}

	/**
	 * Returns null when the root is missing or the field map cannot be loaded; an empty map means
	 * no element matched.
	 */
	private Map<String, String> parseNovelConfig(Element root) {
		if (root == null) {
			return null;
		}
		Map<String, String> dataMap = new HashMap<String, String>();

		NodeList nodeList = root.getChildNodes();
		if (nodeList == null) {
			return null;
		}
		int length = nodeList.getLength();

		Map<String, String> fieldMap = Util.getConfig(NOVEL_CONFIG);
		if (fieldMap == null) {
			return null;
		}
		Set<String> keySet = fieldMap.keySet();

		for (int i = 0; i < length; i++) {
			Node node = nodeList.item(i);

			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String nodeName = node.getNodeName();

			if ("novelMsg".equals(nodeName)) {
				NodeList msgNodeList = node.getChildNodes();
				int msgLength = msgNodeList.getLength();

				for (int j = 0; j < msgLength; j++) {
					Node msgNode = msgNodeList.item(j);
					String msgNodeName = msgNode.getNodeName();
					if (!(msgNode.getNodeType() == Node.ELEMENT_NODE)) {
						continue;
					}
					putXmlNode(keySet, fieldMap, msgNodeName, dataMap, msgNode);
				}
			} else if ("rootUrl".equals(nodeName)) {
				putXmlNode(keySet, fieldMap, nodeName, dataMap, node);
			}
		}
		return dataMap;
	}

	/**
	 * Stores the value of the node's first child, or null for an empty element; a repeated element
	 * name overwrites the earlier value.
	 */
	private void putXmlNode(Set<String> keySet, Map<String, String> fieldMap, String nodeName, Map<String, String> dataMap, Node node) {
		String nodeValue = null;
		Node child = node.getFirstChild();
		if (child != null) {
			nodeValue = child.getNodeValue();
		}
		for(String key:keySet){
			String tempNodeName = fieldMap.get(key);
			if(nodeName.equals(tempNodeName)){
				dataMap.put(nodeName, nodeValue);
				break;
			}
		}
	}
}
