// Stand-in for MuPDF's Java API (com.artifex.mupdf.fitz.Rect), written from its callers in this app.
// Used with the Apache PDFBox based stand-ins of this package.
package com.artifex.mupdf.fitz;

/** An axis-aligned rectangle, (x0, y0) top-left and (x1, y1) bottom-right. */
public class Rect {
	public float x0, y0, x1, y1;

	Rect(float x0, float y0, float x1, float y1) {
		this.x0 = x0;
		this.y0 = y0;
		this.x1 = x1;
		this.y1 = y1;
	}

	/** Maps this rectangle in place by the matrix and returns it. */
	public Rect transform(Matrix m) {
		x0 *= m.a;
		x1 *= m.a;
		y0 *= m.d;
		y1 *= m.d;
		return this;
	}
}
