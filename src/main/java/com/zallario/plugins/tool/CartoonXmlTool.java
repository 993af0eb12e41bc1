/*
 * Reads a cartoon XML configuration from a string, a file or a stream, using getRootElement from
 * XmlTool, and turns the root's child elements into a map from tag name to text. Only tags listed
 * as values in the map that Util.getConfig returns for CARTOON_PACKAGENAME are kept. A null result
 * means the root could not be obtained, it had no children, or the configuration list was
 * unavailable.
 */
package com.zallario.plugins.tool;

import com.adobe.dp.epub.util.Base64;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 功能：漫画XML配置文件解析类
 */
public class CartoonXmlTool extends XmlTool{
	
	/**漫画配置类路径*/
	public static final String CARTOON_PACKAGENAME = "com.zallario.plugins.bean.CartoonConfig";

	public Map<String, String> getCartoonConfig(String xmlText){
		//从指定xmlContent中返回漫画的xml文件相应配置参数的解析结果
		Element root = getRootElement(xmlText);
		if(root == null){
			return null;
		}
		return parseXmlConfig(root);
	}
	
	/**
	 * Same as the string variant, but the root comes from a file; a null root gives null instead
	 * of an empty map.
	 */
	public Map<String, String> getCartoonConfig(File xmlFile){
		Element root = getRootElement(xmlFile);
		if(root == null){
			return null;
		}
		return parseXmlConfig(root);
	}
	
	/**
	 * The stream type is the Base64 stream class imported from the epub library, so only that
	 * stream type is accepted here.
	 */
	public Map<String, String> getCartoonConfig(Base64.InputStream is){
		//从指定的xml输入流中返回漫画xml文件相应配置参数的解析结果
		Element root = getRootElement(is);
		if(root == null){
			return null;
		}
		return parseXmlConfig(root);
	}
	
	public Map<String, String> parseXmlConfig(Element root){
		// 根据XML的Element,解析出配置文件的参数集合,配置文件使用标签名称为key,标签文本为value
		//只保留在漫画配置类中定义过的标签
		if(root == null){
			return null;
		}
		NodeList subNodeList = root.getChildNodes();
		if(subNodeList == null){
			return null;
		}
		int subNodeCount = subNodeList.getLength();
		
		// Only the values of this map are used, as the list of allowed tag names; its keys are
		// never compared with the XML.
		Map<String , String>  valueMap = Util.getConfig(CARTOON_PACKAGENAME);
		if(valueMap == null){
			return null;
		}
		
		Map<String, String> map = new HashMap<String, String>();
		Set<String> keys = valueMap.keySet();
		for(int i = 0; i < subNodeCount; i++){
			
			Node subNode = subNodeList.item(i);
			// Text, comment and whitespace nodes between elements are skipped, so indentation in
			// the file does not create entries.
			if(subNode.getNodeType() != Node.ELEMENT_NODE){
				continue;
			}
			
			Element subElement = (Element)subNode;
			String itemName = subNode.getNodeName();
			String itemValue = null;
			Node subValueNode = subElement.getFirstChild();
			if(subValueNode != null){
				// Only the first child's value is read, so for <a>text</a> the value is "text"; an
				// empty element gives a null value.
				itemValue = subValueNode.getNodeValue();
			}
			Iterator<String> iterator = keys.iterator();
			while(iterator.hasNext()){
				String key = iterator.next();
				String tempItemName = valueMap.get(key);
				if(itemName.equals(tempItemName)){
					// If the same allowed tag appears twice, the later element's text overwrites
					// the earlier one in the map.
					map.put(itemName, itemValue);
					break;
				}
			}
		}
		return map;
	}
	
}
