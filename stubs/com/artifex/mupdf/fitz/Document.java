// Stand-in for MuPDF's Java API (com.artifex.mupdf.fitz.Document), written from its callers in this app.
// It hands on to Apache PDFBox; only PDF files are read.
package com.artifex.mupdf.fitz;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * An open PDF. I/O failures are thrown unchecked, as the callers expect. A file locked with a user
 * password opens with needsPassword() true and is read once authenticatePassword succeeds.
 */
public class Document {
	private final String path;
	private final byte[] buffer;
	PDDocument pdf;
	PDFRenderer renderer;

	private Document(String path, byte[] buffer) {
		this.path = path;
		this.buffer = buffer;
		authenticatePassword("");
	}

	public static Document openDocument(String filename) {
		return new Document(filename, null);
	}

	/** The magic (MIME type) is not needed: PDFBox reads only PDF. */
	public static Document openDocument(byte[] buffer, String magic) {
		return new Document(null, buffer);
	}

	public boolean needsPassword() {
		return pdf == null;
	}

	public boolean authenticatePassword(String password) {
		try {
			pdf = path != null ? PDDocument.load(new File(path), password) : PDDocument.load(buffer, password);
			renderer = new PDFRenderer(pdf);
			return true;
		} catch (InvalidPasswordException e) {
			return false;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Keys are "info:" followed by a document information entry, e.g. "info:Title". */
	public String getMetaData(String key) {
		return key.startsWith("info:") ? pdf.getDocumentInformation().getCustomMetadataValue(key.substring(5)) : null;
	}

	/** PDF pages have a fixed layout. */
	public boolean isReflowable() {
		return false;
	}

	public void layout(float width, float height, float em) {
	}

	public int countPages() {
		return pdf.getNumberOfPages();
	}

	/** Without reflow a page index stays valid, so it serves as its own bookmark. */
	public long makeBookmark(int page) {
		return page;
	}

	public int findBookmark(long mark) {
		return (int) mark;
	}

	public Page loadPage(int number) {
		return new Page(this, number);
	}

	/** The outline as a tree, or null when the document has none. */
	public Outline[] loadOutline() {
		PDDocumentOutline root = pdf.getDocumentCatalog().getDocumentOutline();
		return root != null ? outline(root) : null;
	}

	private Outline[] outline(PDOutlineNode node) {
		if (!node.hasChildren()) return null;
		ArrayList<Outline> items = new ArrayList<Outline>();
		for (PDOutlineItem item : node.children()) {
			int page;
			try {
				page = pdf.getPages().indexOf(item.findDestinationPage(pdf));
			} catch (IOException e) {
				page = -1;
			}
			items.add(new Outline(item.getTitle(), page, outline(item)));
		}
		return items.toArray(new Outline[0]);
	}
}
