// Stand-in for MuPDF's Java API (com.artifex.mupdf.fitz.Matrix), written from its callers in this app.
// Used with the Apache PDFBox based stand-ins of this package.
package com.artifex.mupdf.fitz;

/** A scaling from page points to pixels: a horizontally, d vertically. */
public class Matrix {
	public float a, d;

	public Matrix(float a, float d) {
		this.a = a;
		this.d = d;
	}

	/** Scales this matrix in place by s and returns it. */
	public Matrix scale(float s) {
		a *= s;
		d *= s;
		return this;
	}
}
