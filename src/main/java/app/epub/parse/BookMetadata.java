/*
 * Reads a book's title, author and cover image location from an OPF package file in the
 * constructor. It keeps the defaults Unknown, Unknown Author and no cover when an element is
 * missing or parsing fails. The getters only return what the constructor stored, and getCoverPath
 * joins the cover href onto the OPF's folder.
 */
package app.epub.parse;

import android.util.Log;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BookMetadata {

    private String filePath;
    private String title ="Unknown";
    private String author = "Unknown Author";
    private String coverId = "Unknown";
    private String coverHref = "";

    public BookMetadata(String bookPath) {
        try {
            filePath = bookPath;
            File file = new File(filePath);

            DocumentBuilderFactory documentBuilderFactory =
                    DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder =
                    documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.parse(file);

            document.getDocumentElement().normalize();

            // dc:creator is read first and then replaced by dc:author when that element exists;
            // with several of either, only the first is used.
            NodeList nAuthor = document.getElementsByTagName("dc:creator");

            if(nAuthor.getLength() > 0) {
                author = nAuthor.item(0).getTextContent();
            }

            nAuthor = document.getElementsByTagName("dc:author");

            if(nAuthor.getLength() > 0) {
                author = nAuthor.item(0).getTextContent();
            }

            NodeList nTitle =
                    document.getElementsByTagName("dc:title");
            if (nTitle.getLength() > 0) {
                title = nTitle.item(0).getTextContent();
            }

            int index;
            nTitle = document.getElementsByTagName("meta");

            // When meta elements exist, the cover id comes from a meta named cover, and if there
            // are several the last one wins.
            if(nTitle.getLength() > 0) {
                for (index = 0; index < nTitle.getLength(); index++) {
                    Element element = (Element) nTitle.item(index);
                    if(element.getAttribute("name").equalsIgnoreCase("cover")) {
                        coverId = element.getAttribute("content");
                    }
                }

                nTitle = document.getElementsByTagName("item");
                // Falls back to prefixed opf:item elements only when no plain item elements exist.
                if(nTitle.getLength() == 0) {
                    nTitle = document.getElementsByTagName("opf:item");
                }
                // Example: items cover-page (cover.xhtml) then cover-image (cover.jpg) with no
                // meta match. The first sets coverHref to cover.xhtml, which is not an image, so
                // the second replaces it with cover.jpg. After that, id-name matches are ignored,
                // but an exact coverId match still overwrites it.
                for (index = 0; index < nTitle.getLength(); index++) {
                    Element element = (Element) nTitle.item(index);
                    if(element.getAttribute("id").equalsIgnoreCase(coverId)) {
                        coverHref = element.getAttribute("href");
                        Log.i("CoverImage","zzz:"+coverHref);
                    }
                    if(!(coverHref.endsWith(".png") || coverHref.endsWith(".jpg") || coverHref.endsWith(".jpeg"))) {
                        if(element.getAttribute("id").contains("Cover") || element.getAttribute("id").contains("cover")) {
                            coverHref = element.getAttribute("href");
                        }
                    }
                }
            }
            else {
                // Without any meta elements, the last item whose id equals cover ignoring case, or
                // contains Cover or cover, gives the href.
                nTitle = document.getElementsByTagName("item");
                if(nTitle.getLength() == 0) {
                    nTitle = document.getElementsByTagName("opf:item");
                }
                for (index = 0; index < nTitle.getLength(); index++) {
                    Element element = (Element) nTitle.item(index);
                    if(element.getAttribute("id").equalsIgnoreCase("cover")) {
                        coverHref = element.getAttribute("href");
                    }
                    else if(element.getAttribute("id").contains("Cover") || element.getAttribute("id").contains("cover")) {
                        coverHref = element.getAttribute("href");
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public String getAuthor() {
        return author;
    }

    /**
     * Returns an empty string when no cover was found; otherwise it returns the OPF's parent
     * folder, a backslash, then the href.
     */
    public String getCoverPath() {
        if(coverHref.length() != 0) {
            File opfFile = new File(filePath);
            return opfFile.getParent() + "\\" + coverHref;
        }
        return coverHref;
    }

    public String getTitle() {
        return title;
    }
}
