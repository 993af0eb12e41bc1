/*
 * Parses magazine XML given as a string, a file or a stream into a flat map from element name to
 * text. The root element comes from the inherited getRootElement, and parseNovelListData then
 * walks only its direct children. It keeps only names that appear among the values of the map from
 * Util.getConfig(MAGAZINE_CONFIG), and returns null when the root or that map is missing.
 */
package com.zallario.plugins.tool;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MagazineXmlTool extends XmlTool {

    /**
     * The key passed to Util.getConfig; the allowed node names are the values of the map it
     * returns, not its keys.
     */
    public final static String MAGAZINE_CONFIG = "com.zallario.plugins.bean.MagazineConfig";

    public Map<String, String> getConfig(String xmlContents) {
        Element rootElement = getRootElement(xmlContents);
        if (rootElement == null) {
            return null;
        }
        return parseNovelListData(rootElement);
    }

    public Map<String, String> getConfig(File xmlFile) {
        Element rootElement = getRootElement(xmlFile);
        if (rootElement == null) {
            return null;
        }
        return parseNovelListData(rootElement);
    }

    public Map<String, String> getConfig(InputStream input) {
        Element rootElement = getRootElement(input);
        if (rootElement == null) {
            return null;
        }
        return parseNovelListData(rootElement);
    }

    public Map<String, String> parseNovelListData(Element rootElement) {
        Map<String, String> map = null;
        String nodeName = null;// 子节点名
        String nodeValue = null;// 子节点内容
        NodeList childNodes = null;
        Node node = null;
        Element element;
        Node firstChild;
        if (rootElement == null) {
            return null;
        }
        map = new HashMap<String, String>();
        if ((childNodes = rootElement.getChildNodes()) == null) {
            return null;
        }
        int len = childNodes.getLength();
        Map<String, String> tempMap = Util.getConfig(MAGAZINE_CONFIG);
        if (tempMap == null) {
            return null;
        }
        for (int i = 0; i < len; i++) {
            node = childNodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                element = (Element) node;
                nodeName = node.getNodeName();
                // An element with no children maps to ""; otherwise only the first child's value
                // is used, which is null when that child is itself an element.
                if ((firstChild = element.getFirstChild()) == null) {
                    nodeValue = "";
                } else {
                    nodeValue = firstChild.getNodeValue();
                }
                // 只保留配置中声明过的节点
                end: {
                    // Goes through every configured value for each node; a match breaks out of the
                    // labelled block to store the pair, and no match reaches continue, which skips
                    // the node.
                    for (String key : tempMap.keySet()) {
                        String tempNodeName = tempMap.get(key);
                        if (nodeName.equals(tempNodeName)) {
                            break end;
                        }
                    }
                    continue;
                }
                // When a name repeats, the later element's value replaces the earlier one.
                map.put(nodeName, nodeValue);
            }
        }
        return map;
    }
}
