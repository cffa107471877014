// Stand-in for MuPDF's Java API (com.artifex.mupdf.fitz.Quad), written from its callers in this app.
// Search hits found with Apache PDFBox come back as these.
package com.artifex.mupdf.fitz;

/** Four corners (upper/lower, left/right) of a marked area, in page coordinates with origin top-left. */
public class Quad {
	public float ul_x, ul_y, ur_x, ur_y, ll_x, ll_y, lr_x, lr_y;

	Quad(float x0, float y0, float x1, float y1) {
		ul_x = ll_x = x0;
		ur_x = lr_x = x1;
		ul_y = ur_y = y0;
		ll_y = lr_y = y1;
	}

	/** Maps the corners in place by the matrix and returns this quad. */
	public Quad transform(Matrix m) {
		ul_x *= m.a;
		ur_x *= m.a;
		ll_x *= m.a;
		lr_x *= m.a;
		ul_y *= m.d;
		ur_y *= m.d;
		ll_y *= m.d;
		lr_y *= m.d;
		return this;
	}
}
