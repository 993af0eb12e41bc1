/*
 * Stand-in for Adobe epubgen (OCFContainerWriter): only the members that EpubTool calls.
 */
package com.adobe.dp.epub.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Writes the OCF zip container: the mimetype entry first and stored, then the other entries. */
public class OCFContainerWriter {
	private final ZipOutputStream zip;

	public OCFContainerWriter(OutputStream out) throws IOException {
		zip = new ZipOutputStream(out);
		byte[] mimetype = "application/epub+zip".getBytes("US-ASCII");
		ZipEntry entry = new ZipEntry("mimetype");
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(mimetype.length);
		CRC32 crc = new CRC32();
		crc.update(mimetype);
		entry.setCrc(crc.getValue());
		zip.putNextEntry(entry);
		zip.write(mimetype);
		zip.closeEntry();
	}

	public void write(String name, byte[] data) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
	}

	public void close() throws IOException {
		zip.close();
	}
}
