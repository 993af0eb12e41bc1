/*
 * Stand-in for Adobe epubgen (DataSource): only the members that EpubTool calls.
 */
package com.adobe.dp.epub.io;

import java.io.IOException;
import java.io.InputStream;

/** Where a resource's bytes come from. */
public abstract class DataSource {
	public abstract InputStream getInputStream() throws IOException;
}
