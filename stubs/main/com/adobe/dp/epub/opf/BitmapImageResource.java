/*
 * Stand-in for Adobe epubgen (BitmapImageResource): only the members that EpubTool calls.
 */
package com.adobe.dp.epub.opf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import com.adobe.dp.epub.io.DataSource;

public class BitmapImageResource extends Resource {
	private final DataSource source;

	BitmapImageResource(String name, String mediaType, String id, DataSource source) {
		super(name, mediaType, id);
		this.source = source;
	}

	byte[] getBytes() throws IOException {
		InputStream in = source.getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
