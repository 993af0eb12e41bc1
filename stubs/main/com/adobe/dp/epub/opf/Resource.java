/*
 * Stand-in for Adobe epubgen (Resource): only the members that EpubTool calls.
 */
package com.adobe.dp.epub.opf;

import java.io.IOException;

/** One file of the publication, by its path in the container. */
public abstract class Resource {
	final String name;
	final String mediaType;
	final String id;

	Resource(String name, String mediaType, String id) {
		this.name = name;
		this.mediaType = mediaType;
		this.id = id;
	}

	/** The path of the resource relative to the folder of another resource. */
	public String hrefFrom(Resource from) {
		String[] base = from.name.split("/");
		String[] target = name.split("/");
		int common = 0;
		while (common < base.length - 1 && common < target.length - 1 && base[common].equals(target[common])) {
			common++;
		}
		StringBuilder href = new StringBuilder();
		for (int i = common; i < base.length - 1; i++) {
			href.append("../");
		}
		for (int i = common; i < target.length; i++) {
			href.append(target[i]).append(i < target.length - 1 ? "/" : "");
		}
		return href.toString();
	}

	abstract byte[] getBytes() throws IOException;
}
