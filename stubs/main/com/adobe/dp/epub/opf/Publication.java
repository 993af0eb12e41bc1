/*
 * Stand-in for Adobe epubgen (Publication): only the members that EpubTool calls.
 */
package com.adobe.dp.epub.opf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.adobe.dp.epub.io.DataSource;
import com.adobe.dp.epub.io.OCFContainerWriter;

/** An EPUB 2 publication: metadata, resources, spine and table of contents. */
public class Publication {
	private final List<String[]> dcMetadata = new ArrayList<String[]>();
	private final List<String[]> metadata = new ArrayList<String[]>();
	private final List<Resource> resources = new ArrayList<Resource>();
	private final List<OPSResource> spine = new ArrayList<OPSResource>();
	private final NCXResource toc = new NCXResource("OPS/toc.ncx", "ncx");
	private final String uid = "urn:uuid:" + UUID.randomUUID();

	public void addDCMetadata(String name, String value) {
		dcMetadata.add(new String[] { name, value });
	}

	public void addMetadata(String namespace, String name, String value) {
		// The namespace argument is ignored in this stub, unlike epubgen, which keeps it with the
		// entry; each entry here is written later as a plain meta element with only its name and
		// content.
		metadata.add(new String[] { name, value });
	}

	public String getContentFolder() {
		return "OPS";
	}

	public NCXResource getTOC() {
		return toc;
	}

	public StyleResource createStyleResource(String name) {
		return add(new StyleResource(name, nextId()));
	}

	public OPSResource createOPSResource(String name) {
		return add(new OPSResource(name, nextId()));
	}

	public BitmapImageResource createBitmapImageResource(String name, String mediaType, DataSource source) {
		// The cover image is the one the "cover" metadata names.
		String id = name.startsWith(getContentFolder() + "/images/") && mediaType.equals("image/jpeg") ? "cover-image"
				: nextId();
		return add(new BitmapImageResource(name, mediaType, id, source));
	}

	public void addToSpine(OPSResource resource) {
		spine.add(resource);
	}

	private String nextId() {
		return "res" + (resources.size() + 1);
	}

	private <T extends Resource> T add(T resource) {
		resources.add(resource);
		return resource;
	}

	/** Writes the container, the package document, the table of contents and every resource. */
	public void serialize(OCFContainerWriter container) throws IOException {
		String opfName = getContentFolder() + "/content.opf";
		OPSResource opf = new OPSResource(opfName, "opf");
		container.write("META-INF/container.xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">\n"
				+ "<rootfiles><rootfile full-path=\"" + opfName + "\" media-type=\"application/oebps-package+xml\"/></rootfiles>\n"
				+ "</container>\n").getBytes("UTF-8"));
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.append("<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"BookId\">\n");
		xml.append("<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:opf=\"http://www.idpf.org/2007/opf\">\n");
		xml.append("<dc:identifier id=\"BookId\">").append(uid).append("</dc:identifier>\n");
		for (String[] dc : dcMetadata) {
			xml.append("<dc:").append(dc[0]).append('>').append(escape(dc[1])).append("</dc:").append(dc[0]).append(">\n");
			if (dc[0].equals("title")) {
				toc.title = dc[1];
			}
		}
		for (String[] meta : metadata) {
			xml.append("<meta name=\"").append(escape(meta[0])).append("\" content=\"").append(escape(meta[1]))
					.append("\"/>\n");
		}
		xml.append("</metadata>\n<manifest>\n");
		toc.uid = uid;
		List<Resource> all = new ArrayList<Resource>(resources);
		all.add(toc);
		for (Resource resource : all) {
			xml.append("<item id=\"").append(resource.id).append("\" href=\"").append(escape(resource.hrefFrom(opf)))
					.append("\" media-type=\"").append(resource.mediaType).append("\"/>\n");
		}
		xml.append("</manifest>\n<spine toc=\"").append(toc.id).append("\">\n");
		for (OPSResource resource : spine) {
			xml.append("<itemref idref=\"").append(resource.id).append("\"/>\n");
		}
		xml.append("</spine>\n</package>\n");
		container.write(opfName, xml.toString().getBytes("UTF-8"));
		for (Resource resource : all) {
			container.write(resource.name, resource.getBytes());
		}
		container.close();
	}

	public static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
