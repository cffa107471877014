// Stand-in for MuPDF's Java API (com.artifex.mupdf.fitz.android.AndroidDrawDevice), written from its
// callers in this app. Pages are drawn by Apache PDFBox (java.awt) and copied into an Android Bitmap.
package com.artifex.mupdf.fitz.android;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;

import com.artifex.mupdf.fitz.Matrix;
import com.artifex.mupdf.fitz.Page;
import com.artifex.mupdf.fitz.Rect;

public class AndroidDrawDevice {
	/** The scale that fits the whole page into width x height pixels. */
	public static Matrix fitPage(Page page, int width, int height) {
		Rect b = page.getBounds();
		float s = Math.min(width / (b.x1 - b.x0), height / (b.y1 - b.y0));
		return new Matrix(s, s);
	}

	/** The scale that fits the page width into width pixels. */
	public static Matrix fitPageWidth(Page page, int width) {
		Rect b = page.getBounds();
		float s = width / (b.x1 - b.x0);
		return new Matrix(s, s);
	}

	/** Draws the page at the matrix's scale into a new ARGB_8888 bitmap. */
	public static Bitmap drawPage(Page page, Matrix ctm) {
		BufferedImage image = page.render(ctm.a);
		int w = image.getWidth(), h = image.getHeight();
		return Bitmap.createBitmap(image.getRGB(0, 0, w, h, null, 0, w), w, h, Bitmap.Config.ARGB_8888);
	}
}
