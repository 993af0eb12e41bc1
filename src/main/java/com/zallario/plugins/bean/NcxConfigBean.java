/*
 * Holds a parsed NCX table of contents. The outer bean has one NavMap, whose list holds NavPoint
 * entries, and each entry carries its class, id and playOrder attributes, a NavLabel text and a
 * NavContent src. The static constants name the elements and attributes a parser looks for, and
 * the fields are plain values that the parser fills through the setters.
 */
package com.zallario.plugins.bean;

import java.util.ArrayList;
import java.util.List;

public class NcxConfigBean {
	//标题
	public static final String TITLE = "docTitle";
	//作者
	public static final String AUTHOR = "docAuthor";
	//navMap
	public static final String NAVMAP = "navMap";
	
	public NavMap getNavMap() {
		return navMap;
	}
	public void setNavMap(NavMap navMap) {
		this.navMap = navMap;
	}
	
	/**
	 * Stays null until setNavMap is called, so getNavMap returns null before that.
	 */
	private NavMap navMap; 
	
	/**
	 * NavMap, NavPoint, NavLabel and NavContent are non-static inner classes. Each instance must
	 * therefore be created through an enclosing instance, for example bean.new NavMap(), and it
	 * keeps a reference to that enclosing instance.
	 */
	public class NavMap {
		
		//navPoint
		public static final String NAVPOINT = "navPoint";
		
		/**
		 * Starts as an empty list rather than null, so entries can be added through getList
		 * straight away. setList replaces it with the caller's list object.
		 */
		private List<NavPoint> list = new ArrayList<NavPoint>();

		public List<NavPoint> getList() {
			return list;
		}
		public void setList(List<NavPoint> list) {
			this.list = list;
		}
		
		public class NavPoint {
			
			//navPoint属性class
			public static final String ATTRIBUTE_CLASS = "class";
			//navPoint属性id
			public static final String ATTRIBUTE_ID = "id";
			//navPoint属性playOrder
			public static final String ATTRIBUTE_ORDER = "playOrder";
			//navLabel
			public static final String NAVLABEL = "navLabel";
			//content
			public static final String CONTENT = "content";
			
			private String attributeValue_class;
			private String attributeValue_id;
			/**
			 * playOrder is kept as the raw attribute string, so sorting by it as text would place
			 * "10" before "2". The list itself simply keeps the order in which entries were added.
			 */
			private String attributeValue_order;
			private NavLabel navLabel;
			private NavContent content;
			
			public String getAttributeValue_class() {
				return attributeValue_class;
			}
			public void setAttributeValue_class(String attributeValue_class) {
				this.attributeValue_class = attributeValue_class;
			}
			public String getAttributeValue_id() {
				return attributeValue_id;
			}
			public void setAttributeValue_id(String attributeValue_id) {
				this.attributeValue_id = attributeValue_id;
			}
			public String getAttributeValue_order() {
				return attributeValue_order;
			}
			public void setAttributeValue_order(String attributeValue_order) {
				this.attributeValue_order = attributeValue_order;
			}
			public NavLabel getNavLabel() {
				return navLabel;
			}
			public void setNavLabel(NavLabel navLabel) {
				this.navLabel = navLabel;
			}
			public NavContent getContent() {
				return content;
			}
			public void setContent(NavContent content) {
				this.content = content;
			}
			
			public class NavLabel {
				
				public final static String TEXT = "text";
	
				public String getText() {
					return text;
				}
	
				public void setText(String text) {
					this.text = text;
				}
	
				private String text;
			}
			
			public class NavContent{
				
				public static final String ATTRIBUTE_SRC = "src";
				
				public String getAttributeValue_src() {
					return attributeValue_src;
				}
				public void setAttributeValue_src(String attributeValue_src) {
					this.attributeValue_src = attributeValue_src;
				}
				
				private String attributeValue_src;
			}
		}
	}
}
