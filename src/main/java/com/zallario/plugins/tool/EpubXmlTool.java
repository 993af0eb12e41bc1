/*
 * Parses EPUB navigation (NCX) and package (OPF) XML strings into bean objects, using the DOM root
 * that XmlTool.getRootElement builds. parseNcxConfig collects one NavPoint for each navPoint that
 * has both label text and a content element. parseMetadata copies the first text of nine dc:
 * elements inside the first metadata element. parseGuide turns each reference in the first guide
 * into a Reference holding href, title and type. Each method returns null when its main element is
 * absent.
 */
package com.zallario.plugins.tool;

import com.zallario.plugins.bean.NcxConfigBean;
import com.zallario.plugins.bean.OpfConfigBean;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EpubXmlTool extends XmlTool{

	/**
	 * Used only as the outer instance that creates the Guide whose list parseGuide fills.
	 */
	private OpfConfigBean opfConfig = new OpfConfigBean();

	public EpubXmlTool(){}

	public NcxConfigBean parseNcxConfig(String str) {
		Element root = getRootElement(str);
		NcxConfigBean ncxConfigBean = new NcxConfigBean();
		NcxConfigBean.NavMap navMap = ncxConfigBean.new NavMap();
		List<NcxConfigBean.NavMap.NavPoint> list = navMap.getList();
		// getElementsByTagName searches all descendants, so a nested navPoint becomes its own
		// entry in the flat list, after its parent in document order.
		NodeList node_navPoint = root.getElementsByTagName("navPoint");
		if (node_navPoint.getLength() == 0) {
			return null;
		}
		System.out.println(node_navPoint.getLength());
		for (int i = 0; i < node_navPoint.getLength(); i++) {
			Element navPoint_element = (Element) node_navPoint.item(i);
			// NavPoint, NavLabel and NavContent are inner classes, so each one is created through
			// its outer instance.
			NcxConfigBean.NavMap.NavPoint navPoint = navMap.new NavPoint();
			NcxConfigBean.NavMap.NavPoint.NavLabel navLabel = navPoint.new NavLabel();
			NcxConfigBean.NavMap.NavPoint.NavContent navContent = navPoint.new NavContent();
			// getAttribute returns an empty string rather than null for a missing attribute, so
			// class, id and playOrder are never null.
			String attributeValue_class = navPoint_element.getAttribute("class");
			String attributeValue_id = navPoint_element.getAttribute("id");
			String attributeValue_order = navPoint_element.getAttribute("playOrder");
			navPoint.setAttributeValue_class(attributeValue_class);
			navPoint.setAttributeValue_id(attributeValue_id);
			navPoint.setAttributeValue_order(attributeValue_order);
			NodeList node_label = navPoint_element.getElementsByTagName("navLabel");
			NodeList node_content = navPoint_element.getElementsByTagName("content");
			Node node_temp = node_label.item(0);
			Node child = node_temp.getFirstChild();
			// The first child may be a whitespace text node; this check only skips an empty
			// navLabel. A navPoint is kept only when its first text element has text and a content
			// element exists; otherwise it is dropped.
			if (child != null) {
				NodeList nodeList_text = ((Element) node_temp).getElementsByTagName("text");
				Node node_text = nodeList_text.item(0);
				node_text = node_text.getFirstChild();
				if (node_text != null) {
					String text = node_text.getNodeValue();
					// Example: a navPoint whose navLabel text is "Chapter 1" and whose content src
					// is "c1.html" becomes a NavPoint with that text and that src.
					if (node_content.getLength() != 0) {
						Element content_element = (Element) node_content.item(0);
						String content = content_element.getAttribute("src");
						navLabel.setText(text);
						navContent.setAttributeValue_src(content);
						navPoint.setNavLabel(navLabel);
						navPoint.setContent(navContent);
						list.add(navPoint);
					}
				}
			}
		}
		navMap.setList(list);
		ncxConfigBean.setNavMap(navMap);
		return ncxConfigBean;
	}

	public OpfConfigBean.Metadata parseMetadata(String xmlContent) {
		OpfConfigBean opfConfigBean = new OpfConfigBean();
		OpfConfigBean.Metadata metadata = opfConfigBean.new Metadata();
		Element root = getRootElement(xmlContent);
		// Only the first metadata element is read.
		NodeList node_metadata = root.getElementsByTagName("metadata");
		if (node_metadata.getLength() == 0) {
			return null;
		}
		Element metadata_element = (Element) node_metadata.item(0);
		// TITLE
		NodeList node_title = metadata_element.getElementsByTagName("dc:title");
		if (node_title.getLength() != 0) {
			Node child_title = node_title.item(0);
			child_title = child_title.getFirstChild();
			if (child_title != null) {
				metadata.setTitle(child_title.getNodeValue());
			}
		}
		// SUBJECT
		NodeList node_subject = metadata_element.getElementsByTagName("dc:subject");
		if (node_subject.getLength() != 0) {
			Node child_subject = node_subject.item(0);
			child_subject = child_subject.getFirstChild();
			if (child_subject != null) {
				metadata.setSubject(child_subject.getNodeValue());
			}
		}
		// TIME
		NodeList node_time = metadata_element.getElementsByTagName("dc:date");
		if (node_time.getLength() != 0) {
			Node child_time = node_time.item(0);
			child_time = child_time.getFirstChild();
			if (child_time != null) {
				metadata.setTime(child_time.getNodeValue());
			}
		}
		// DESCRIPTION
		NodeList node_description = metadata_element.getElementsByTagName("dc:description");
		if (node_description.getLength() != 0) {
			Node child_description = node_description.item(0);
			child_description = child_description.getFirstChild();
			if (child_description != null) {
				metadata.setDescription(child_description.getNodeValue());
			}
		}
		// LANGUAGE
		NodeList node_language = metadata_element.getElementsByTagName("dc:language");
		if (node_language.getLength() != 0) {
			Node child_language = node_language.item(0);
			child_language = child_language.getFirstChild();
			if (child_language != null) {
				metadata.setLanguage(child_language.getNodeValue());
			}
		}
		// PUBLISHER
		NodeList node_publisher = metadata_element.getElementsByTagName("dc:publisher");
		if (node_publisher.getLength() != 0) {
			Node child_publisher = node_publisher.item(0);
			child_publisher = child_publisher.getFirstChild();
			if (child_publisher != null) {
				metadata.setPublisher(child_publisher.getNodeValue());
			}
		}
		// CREATOR
		NodeList node_creator = metadata_element.getElementsByTagName("dc:creator");
		if (node_creator.getLength() != 0) {
			Node child_creator = node_creator.item(0);
			child_creator = child_creator.getFirstChild();
			if (child_creator != null) {
				metadata.setCreator(child_creator.getNodeValue());
			}
		}
		// TYPE
		NodeList node_type = metadata_element.getElementsByTagName("dc:type");
		if (node_type.getLength() != 0) {
			Node child_type = node_type.item(0);
			child_type = child_type.getFirstChild();
			if (child_type != null) {
				metadata.setType(child_type.getNodeValue());
			}
		}
		// RELATION
		NodeList node_relation = metadata_element.getElementsByTagName("dc:relation");
		if (node_relation.getLength() != 0) {
			Node child_relation = node_relation.item(0);
			child_relation = child_relation.getFirstChild();
			if (child_relation != null) {
				metadata.setRelation(child_relation.getNodeValue());
			}
		}
		// A Metadata object is returned even when no field was found, so null means only that
		// there was no metadata element.
		return metadata;
	}

	public OpfConfigBean.Guide parseGuide(String xmlContent) {
		Element root = getRootElement(xmlContent);
		OpfConfigBean opfConfigBean = new OpfConfigBean();
		OpfConfigBean.Guide guide = opfConfigBean.new Guide();
		// The returned Guide and its Reference objects come from a fresh OpfConfigBean, while
		// their list comes from a Guide built on the opfConfig field; setList then attaches that
		// list to the returned Guide.
		OpfConfigBean.Guide guide_temp = opfConfig.new Guide();
		List<OpfConfigBean.Guide.Reference> list = guide_temp.getList();
		NodeList node_guide = root.getElementsByTagName("guide");
		if (node_guide.getLength() == 0) {
			return null;
		}
		Element element_temp = (Element) node_guide.item(0);
		NodeList node_reference = element_temp.getElementsByTagName("reference");
		// A guide without reference elements gives null rather than an empty Guide.
		if (node_reference.getLength() == 0) {
			return null;
		}
		for (int i = 0; i < node_reference.getLength(); i++) {
			element_temp = (Element) node_reference.item(i);
			OpfConfigBean.Guide.Reference reference = guide.new Reference();
			// Example: a reference with type "toc", title "Contents" and href "toc.html" becomes
			// one Reference holding those three values.
			String attribute_href = element_temp.getAttribute("href");
			String attribute_title = element_temp.getAttribute("title");
			String attribute_type = element_temp.getAttribute("type");
			reference.setAttributeValue_href(attribute_href);
			reference.setAttributeValue_title(attribute_title);
			reference.setAttributeValue_type(attribute_type);
			list.add(reference);
		}
		guide.setList(list);
		return guide;
	}
}
