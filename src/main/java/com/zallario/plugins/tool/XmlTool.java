/*
 * Three public overloads wrap a string, a file or a stream in an InputSource and pass it to one
 * private parser. That parser returns the root element, or null after printing any error. A new
 * DocumentBuilder is made on every call, so an instance keeps no state between parses.
 */
package com.zallario.plugins.tool;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * XML解析工具的基类：返回文档的根元素，出错时返回null
 */
public class XmlTool {

	public Element getRootElement(String xmlContent) {
		return getRootElement(new InputSource(new StringReader(xmlContent)));
	}

	public Element getRootElement(File xmlFile) {
		// Using the file's URI as the system id lets relative references resolve against the
		// file's own folder.
		return getRootElement(new InputSource(xmlFile.toURI().toString()));
	}

	public Element getRootElement(InputStream input) {
		return getRootElement(new InputSource(input));
	}

	private Element getRootElement(InputSource source) {
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// DOCTYPE（如NCX文件）不去网络获取
			builder.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					// Every external entity, including the DTD, reads as empty input.
					return new InputSource(new ByteArrayInputStream(new byte[0]));
				}
			});
			return builder.parse(source).getDocumentElement();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
