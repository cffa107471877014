/*
 * Builds the page list for fixed-layout books from an OPF file, choosing its method from the
 * shared AppConfig.utils, which must be set before the call. Fixed-layout HTML gets every spine
 * page in order. Fixed-layout SVG gets pages arranged into left and right spreads, with a filler
 * page where a right page has no left partner. Both paths set AppConfig.opfFolder to the OPF's
 * folder, any other type returns an empty list, and on a parser error the pages collected so far
 * are returned.
 */
package app.epub.parse;

import app.helper.AppConfig;
import app.model.ReadSession;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PageListParser {

    /**
     * Turns off each external-entity and external-DTD feature separately, so one unsupported
     * feature does not stop the rest; rejections are printed and skipped.
     */
    private static void disableExternalEntities(DocumentBuilderFactory factory) {
        String[] features = {
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        };
        for (String feature : features) {
            try {
                factory.setFeature(feature, false);
            }
            catch (ParserConfigurationException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Builds a new list on every call, so two calls give independent lists. Paths are the manifest
     * href values as written, except the filler's asset URL.
     */
    public static ArrayList<ReadSession> parsePages(String opfPath) {
        String filePath = new String();
        ArrayList<ReadSession> webLinks = new ArrayList<ReadSession>();
        ArrayList<String> itemId = new ArrayList<String>();

        if(AppConfig.utils == AppConfig.BookType.FIXEDLAYOUT_HTML) {
            try {
                // The folder is stored with a trailing separator, e.g. /b/OEBPS/.
                AppConfig.opfFolder = (new File(opfPath)).getParent()+File.separator;

                DocumentBuilderFactory documentBuilderFactory =
                        DocumentBuilderFactory.newInstance();
                disableExternalEntities(documentBuilderFactory);
                DocumentBuilder documentBuilder =
                        documentBuilderFactory.newDocumentBuilder();

                Document document = documentBuilder.parse(new File(
                        opfPath));

                document.getDocumentElement().normalize();
                NodeList nNodes =
                        document.getElementsByTagName("itemref");
                for (int index = 0; index < nNodes.getLength(); index++) {
                    Element element = (Element) nNodes.item(index);
                    itemId.add(element.getAttribute("idref"));
                }


                nNodes =
                        document.getElementsByTagName("item");

                // Spine order is kept. A spine id matching several items adds each of them, and
                // one matching none adds nothing.
                for (String strId : itemId) {
                    for (int index = 0; index < nNodes.getLength(); index++) {
                        Element element = (Element) nNodes.item(index);
                        if (element.getAttribute("id").equals(strId)) {
                            ReadSession link = new ReadSession();
                            link.setPath(element.getAttribute("href"));
                            webLinks.add(link);
                        }
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else if (AppConfig.utils == AppConfig.BookType.FIXEDLAYOUT_SVG) {
            try {
                AppConfig.opfFolder = (new File(opfPath)).getParent()+File.separator;

                DocumentBuilderFactory documentBuilderFactory =
                        DocumentBuilderFactory.newInstance();
                disableExternalEntities(documentBuilderFactory);
                DocumentBuilder documentBuilder =
                        documentBuilderFactory.newDocumentBuilder();

                Document document = documentBuilder.parse(new File(
                        opfPath));

                document.getDocumentElement().normalize();
                NodeList nNodes =
                        document.getElementsByTagName("itemref");

                // True while a left page has been added and not yet paired with a right page.
                boolean isPageOpened = false;


                for (int index = 0; index < nNodes.getLength(); index++) {
                    Element element = (Element) nNodes.item(index);

                    String strId = element.getAttribute("idref");
                    String properties = element.getAttribute("properties");


                    // A fresh parse of the same OPF is made for each itemref to search its items.
                    DocumentBuilderFactory documentBuilderFactory2 =
                            DocumentBuilderFactory.newInstance();
                    disableExternalEntities(documentBuilderFactory2);
                    DocumentBuilder documentBuilder2 =
                            documentBuilderFactory2.newDocumentBuilder();

                    Document document2 = documentBuilder2.parse(new File(
                            opfPath));

                    document2.getDocumentElement().normalize();
                    NodeList nNodes2 =
                            document2.getElementsByTagName("item");
                    for (int i = 0; i < nNodes2.getLength(); i++) {
                        Element element2 = (Element) nNodes2.item(i);
                        // The first matched item is added alone whatever its properties; if the
                        // first itemref matches no item, the next matching one takes this place.
                        if(webLinks.size() == 0 && element2.getAttribute("id").equals(strId)) {
                            ReadSession link = new ReadSession();
                            link.setPath(element2.getAttribute("href"));
                            webLinks.add(link);
                        }
                        else if (element2.getAttribute("id").equals(strId)) {
                            // A left page opens a spread; two lefts in a row are both added and
                            // the spread stays open.
                            if(properties.equals("page-spread-left")) {
                                ReadSession link = new ReadSession();
                                link.setPath(element2.getAttribute("href"));
                                webLinks.add(link);
                                isPageOpened = true;
                            }
                            // Example with itemrefs a (no property), b right, c left, d right: a
                            // is added alone, b gets a filler before it, c opens a spread and d
                            // closes it, giving a, filler, b, c, d.
                            if(properties.equals("page-spread-right")) {
                                // a right page without a preceding left page gets a blank filler
                                if(!isPageOpened) {
                                    ReadSession link = new ReadSession();
                                    link.setPath("file:///android_asset/dummy-page.html");
                                    webLinks.add(link);
                                }
                                ReadSession link = new ReadSession();
                                link.setPath(element2.getAttribute("href"));
                                webLinks.add(link);
                                // Closing the spread means the next lone right page gets its own
                                // filler.
                                isPageOpened = false;

                            }
                        }
                    }

                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }


        return webLinks;
    }
}
