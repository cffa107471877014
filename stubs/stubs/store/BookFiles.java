// Stand-in for the store's SOAP server, written from the app's calls: the book files (EPUB 2, PDF) and the
// cover images it serves, built at start-up from the catalogue entries.
package stubs.store;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

final class BookFiles {

	private BookFiles() {
	}

	/** An EPUB 2 zip: mimetype (stored, first), container, OPF, NCX and two XHTML chapters. */
	static byte[] epub(String id, String title, String author, String description) throws IOException {
		String t = StoreServer.escape(title), au = StoreServer.escape(author), d = StoreServer.escape(description);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
			ZipEntry entry = new ZipEntry("mimetype");
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(mimetype.length);
			CRC32 crc = new CRC32();
			crc.update(mimetype);
			entry.setCrc(crc.getValue());
			zip.putNextEntry(entry);
			zip.write(mimetype);
			put(zip, "META-INF/container.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
					+ "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
					+ "</rootfiles></container>");
			put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"bookid\">"
					+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + t + "</dc:title>"
					+ "<dc:creator>" + au + "</dc:creator><dc:language>en</dc:language>"
					+ "<dc:identifier id=\"bookid\">store-book-" + id + "</dc:identifier></metadata><manifest>"
					+ "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
					+ "<item id=\"chapter1\" href=\"chapter1.xhtml\" media-type=\"application/xhtml+xml\"/>"
					+ "<item id=\"chapter2\" href=\"chapter2.xhtml\" media-type=\"application/xhtml+xml\"/>"
					+ "</manifest><spine toc=\"ncx\"><itemref idref=\"chapter1\"/><itemref idref=\"chapter2\"/></spine></package>");
			StringBuilder ncx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head>"
					+ "<meta name=\"dtb:uid\" content=\"store-book-" + id + "\"/></head><docTitle><text>" + t
					+ "</text></docTitle><navMap>");
			for (int n = 1; n <= 2; n++) {
				ncx.append("<navPoint id=\"nav" + n + "\" playOrder=\"" + n + "\"><navLabel><text>Chapter " + n
						+ "</text></navLabel><content src=\"chapter" + n + ".xhtml\"/></navPoint>");
				put(zip, "OEBPS/chapter" + n + ".xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
						+ "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\" \"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\">\n"
						+ "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + t + "</title></head><body>"
						+ "<h1>Chapter " + n + "</h1><p>" + d + "</p><p>This is chapter " + n + " of " + t + " by " + au
						+ ".</p></body></html>");
			}
			put(zip, "OEBPS/toc.ncx", ncx.append("</navMap></ncx>").toString());
		}
		return bytes.toByteArray();
	}

	private static void put(ZipOutputStream zip, String name, String text) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes(StandardCharsets.UTF_8));
	}

	/** A three-page PDF with the title, author and description as text. */
	static byte[] pdf(String title, String author, String description) throws IOException {
		try (PDDocument doc = new PDDocument()) {
			doc.getDocumentInformation().setTitle(title);
			doc.getDocumentInformation().setAuthor(author);
			for (int n = 1; n <= 3; n++) {
				PDPage page = new PDPage();
				doc.addPage(page);
				try (PDPageContentStream text = new PDPageContentStream(doc, page)) {
					text.beginText();
					text.setFont(PDType1Font.HELVETICA, 11);
					text.setLeading(16);
					text.newLineAtOffset(72, 700);
					text.showText(title + " - page " + n + " of 3");
					text.newLine();
					text.showText("by " + author);
					text.newLine();
					text.showText(description);
					text.endText();
				}
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			doc.save(bytes);
			return bytes.toByteArray();
		}
	}

	/** A small PNG whose colours follow from the name. */
	static byte[] png(String name) throws IOException {
		BufferedImage image = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		Color color = new Color(name.hashCode() & 0xffffff);
		g.setColor(color);
		g.fillRect(0, 0, 120, 160);
		g.setColor(color.brighter().brighter());
		g.fillRect(10, 50, 100, 40);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}
}
