/*
 * Finds the href of a package file's table-of-contents manifest item by parsing the file and
 * scanning its item elements. The result is kept in an instance field that starts empty and is
 * returned both on success and on error.
 */
package app.epub.parse;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TocHrefFinder {

	private String href = "";

	public String findTocHref(String opfPath) {
		try {
			File opfFile = new File(opfPath);
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
					.newInstance();
			disableExternalEntities(dbFactory);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(opfFile);
			doc.getDocumentElement().normalize();
			NodeList manifestList = doc.getElementsByTagName("item");
			int count = manifestList.getLength();
			// Falls back to opf:item tags only when no plain item tag exists.
			if (count == 0) {
				manifestList = doc.getElementsByTagName("opf:item");
			}
			for (int i = 0; i < manifestList.getLength(); i++) {
				Element manifestItem = (Element) manifestList.item(i);
				// Matching is exact and case-sensitive on id ncx, toc or nav, or media-type
				// application/x-dtbncx+xml, text/xml or text. Each match overwrites href, so the
				// last one wins: an item with id nav followed by one with id ncx yields the ncx
				// href.
				if (manifestItem.getAttribute("id").equals("ncx")
						|| manifestItem.getAttribute("id").equals("toc")
						|| manifestItem.getAttribute("id").equals("nav")
						|| manifestItem.getAttribute("media-type").equals(
								"application/x-dtbncx+xml")
						|| manifestItem.getAttribute("media-type").equals(
								"text/xml")
						|| manifestItem.getAttribute("media-type").equals(
								"text"))
					this.href = manifestItem.getAttribute("href");
			}
			return this.href;
		} catch (Exception e) {
			e.printStackTrace();
			return this.href;
		}

	}

	private static void disableExternalEntities(DocumentBuilderFactory factory) {
		String[] features = {
				"http://xml.org/sax/features/external-general-entities",
				"http://xml.org/sax/features/external-parameter-entities",
				"http://apache.org/xml/features/nonvalidating/load-external-dtd" };
		for (String feature : features) {
			try {
				factory.setFeature(feature, false);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
		}
	}
}
