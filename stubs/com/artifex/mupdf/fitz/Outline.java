// Stand-in for MuPDF's Java API (com.artifex.mupdf.fitz.Outline), written from its callers in this app.
// Filled from Apache PDFBox's document outline.
package com.artifex.mupdf.fitz;

/** One outline entry: its title, its target page index (-1 when unknown) and its sub-entries (null when none). */
public class Outline {
	public String title;
	public int page;
	public Outline[] down;

	Outline(String title, int page, Outline[] down) {
		this.title = title;
		this.page = page;
		this.down = down;
	}
}
