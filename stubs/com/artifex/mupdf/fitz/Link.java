// Stand-in for MuPDF's Java API (com.artifex.mupdf.fitz.Link), written from its callers in this app.
// Filled from Apache PDFBox's link annotations.
package com.artifex.mupdf.fitz;

/** A link area on a page (page coordinates, origin top-left) and its target: a page index or a URI. */
public class Link {
	public Rect bounds;
	/** Target page index, or -1 for a URI link. */
	public int page;
	/** Target URI, or null for a link inside the document. */
	public String uri;

	Link(Rect bounds, int page, String uri) {
		this.bounds = bounds;
		this.page = page;
		this.uri = uri;
	}
}
