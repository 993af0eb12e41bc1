/*
 * Stand-in for Adobe epubgen (Base64): only the members that CartoonXmlTool and ChaoxingXmlTool call.
 */
package com.adobe.dp.epub.util;

import java.io.FilterInputStream;

public class Base64 {
	/** Reads the Base64 text of another stream as the bytes it encodes. */
	public static class InputStream extends FilterInputStream {
		public InputStream(java.io.InputStream in) {
			super(java.util.Base64.getMimeDecoder().wrap(in));
		}
	}
}
