/*
 * Groups a Metadata holder with a Guide that holds Reference entries. OpfConfigBean keeps no
 * fields of its own, so it only acts as their enclosing instance. Every nested class is
 * non-static, which means each object has to be created through an existing outer object.
 */
package com.zallario.plugins.bean;

import java.util.ArrayList;
import java.util.List;

public class OpfConfigBean {

	/**
	 * Non-static inner class: create it as config.new Metadata(), since it needs an enclosing
	 * OpfConfigBean and has no nullary constructor usable by reflection.
	 */
	public class Metadata {
		private String title;
		private String subject;
		private String time;
		private String description;
		private String language;
		private String publisher;
		private String creator;
		private String type;
		private String relation;

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getSubject() {
			return subject;
		}

		public void setSubject(String subject) {
			this.subject = subject;
		}

		public String getTime() {
			return time;
		}

		public void setTime(String time) {
			this.time = time;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String getLanguage() {
			return language;
		}

		public void setLanguage(String language) {
			this.language = language;
		}

		public String getPublisher() {
			return publisher;
		}

		public void setPublisher(String publisher) {
			this.publisher = publisher;
		}

		public String getCreator() {
			return creator;
		}

		public void setCreator(String creator) {
			this.creator = creator;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getRelation() {
			return relation;
		}

		public void setRelation(String relation) {
			this.relation = relation;
		}
	}

	/**
	 * Also non-static, so every Guide is tied to one OpfConfigBean.
	 */
	public class Guide {
		/**
		 * Starts as an empty list, so getList().add works on a new Guide. setList stores the
		 * caller's list itself, not a copy, and accepts null.
		 */
		private List<Reference> list = new ArrayList<Reference>();

		public List<Reference> getList() {
			return list;
		}

		public void setList(List<Reference> list) {
			this.list = list;
		}

		/**
		 * Nested inside the non-static Guide, so it needs a Guide instance: guide.new Reference().
		 */
		public class Reference {
			private String attributeValue_href;
			private String attributeValue_title;
			private String attributeValue_type;

			public String getAttributeValue_href() {
				return attributeValue_href;
			}

			public void setAttributeValue_href(String attributeValue_href) {
				this.attributeValue_href = attributeValue_href;
			}

			public String getAttributeValue_title() {
				return attributeValue_title;
			}

			public void setAttributeValue_title(String attributeValue_title) {
				this.attributeValue_title = attributeValue_title;
			}

			public String getAttributeValue_type() {
				return attributeValue_type;
			}

			public void setAttributeValue_type(String attributeValue_type) {
				this.attributeValue_type = attributeValue_type;
			}
		}
	}
}
