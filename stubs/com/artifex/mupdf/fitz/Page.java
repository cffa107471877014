// Stand-in for MuPDF's Java API (com.artifex.mupdf.fitz.Page), written from its callers in this app.
// It hands on to Apache PDFBox for links, text search and drawing.
package com.artifex.mupdf.fitz;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

/**
 * One page. Coordinates are points with the origin at the top-left of the page as displayed
 * (crop box, page rotation applied). I/O failures are thrown unchecked.
 */
public class Page {
	private final Document doc;
	private final int number;
	private final PDPage page;

	Page(Document doc, int number) {
		this.doc = doc;
		this.number = number;
		page = doc.pdf.getPage(number);
	}

	public Rect getBounds() {
		PDRectangle box = page.getCropBox();
		boolean turned = page.getRotation() % 180 != 0;
		return new Rect(0, 0, turned ? box.getHeight() : box.getWidth(), turned ? box.getWidth() : box.getHeight());
	}

	/** Draws the page on white at the given scale (pixels per point). */
	public BufferedImage render(float scale) {
		try {
			return doc.renderer.renderImage(number, scale, ImageType.RGB);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Link annotations that go to a page of this document or to a URI. */
	public Link[] getLinks() {
		try {
			ArrayList<Link> links = new ArrayList<Link>();
			for (PDAnnotation annotation : page.getAnnotations()) {
				if (!(annotation instanceof PDAnnotationLink)) continue;
				PDAnnotationLink link = (PDAnnotationLink) annotation;
				PDAction action = link.getAction();
				PDDestination dest = link.getDestination();
				if (dest == null && action instanceof PDActionGoTo) dest = ((PDActionGoTo) action).getDestination();
				if (dest instanceof PDNamedDestination) dest = doc.pdf.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) dest);
				int target = dest instanceof PDPageDestination ? ((PDPageDestination) dest).retrievePageNumber() : -1;
				String uri = action instanceof PDActionURI ? ((PDActionURI) action).getURI() : null;
				if (target < 0 && uri == null) continue;
				PDRectangle r = link.getRectangle();
				float[] a = toPage(r.getLowerLeftX(), r.getLowerLeftY()), b = toPage(r.getUpperRightX(), r.getUpperRightY());
				links.add(new Link(new Rect(Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[0], b[0]), Math.max(a[1], b[1])), target, uri));
			}
			return links.toArray(new Link[0]);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Maps a point of PDF user space to page coordinates. */
	private float[] toPage(float x, float y) {
		PDRectangle box = page.getCropBox();
		float u = x - box.getLowerLeftX(), v = y - box.getLowerLeftY(), w = box.getWidth(), h = box.getHeight();
		switch (page.getRotation()) {
		case 90: return new float[] { v, u };
		case 180: return new float[] { w - u, v };
		case 270: return new float[] { h - v, w - u };
		default: return new float[] { u, h - v };
		}
	}

	/** Every occurrence of the text, ignoring case: one quad per hit and line. */
	public Quad[] search(String needle) {
		final StringBuilder text = new StringBuilder();
		final ArrayList<TextPosition> glyphs = new ArrayList<TextPosition>();
		try {
			PDFTextStripper stripper = new PDFTextStripper() {
				@Override
				protected void writeString(String s, List<TextPosition> positions) {
					for (TextPosition p : positions) {
						for (int i = 0; i < p.getUnicode().length(); i++) glyphs.add(p);
						text.append(p.getUnicode());
					}
				}

				@Override
				protected void writeWordSeparator() {
					glyphs.add(null);
					text.append(' ');
				}

				@Override
				protected void writeLineSeparator() {
					writeWordSeparator();
				}
			};
			stripper.setStartPage(number + 1);
			stripper.setEndPage(number + 1);
			stripper.getText(doc.pdf);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		ArrayList<Quad> hits = new ArrayList<Quad>();
		String s = text.toString();
		int n = needle.length();
		for (int i = 0; n > 0 && i + n <= s.length(); i++) {
			if (!s.regionMatches(true, i, needle, 0, n)) continue;
			Quad quad = null;
			for (int j = i; j < i + n; j++) {
				TextPosition p = glyphs.get(j);
				if (p == null) continue;
				float x0 = p.getX(), x1 = x0 + p.getWidthDirAdj(), y1 = p.getY(), y0 = y1 - p.getHeightDir();
				if (quad != null && Math.abs(quad.ll_y - y1) < p.getHeightDir() / 2 && x0 >= quad.ul_x) {
					quad.ur_x = quad.lr_x = Math.max(quad.ur_x, x1);
					quad.ul_y = quad.ur_y = Math.min(quad.ul_y, y0);
				} else {
					quad = new Quad(x0, y0, x1, y1);
					hits.add(quad);
				}
			}
			i += n - 1;
		}
		return hits.toArray(new Quad[0]);
	}
}
