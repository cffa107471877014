/*
 * Reads an EPUB navigation document and turns the links inside its table-of-contents nav elements
 * into a flat list of ReadSession entries, each with a title, a resolved path and a depth. parse
 * sets filePath and baseDir, which appendNavEntry reads, so entries should be gathered through
 * parse.
 */
package app.epub.parse;

import app.model.ReadSession;

import java.io.File;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NavDocParser {

    private Document document;
    private DocumentBuilderFactory factory;
    private DocumentBuilder builder;
    private String baseDir;
    private Vector<ReadSession> chapters;
    private String href;
    private String filePath;

    public Vector<ReadSession> parse(String path, String base) {
        this.filePath = path;
        baseDir = base;
        // Keeps base up to and including its last slash, so OEBPS/content.opf gives OEBPS/ and a
        // base with no slash, such as an empty one, gives an empty prefix.
        this.baseDir = base.substring(0, this.baseDir.lastIndexOf("/") + 1);
        chapters = new Vector<ReadSession>();
        try {
            // A path ending in null is not read, and the empty list is returned.
            if (!filePath.endsWith("null")) {
                File file = new File(filePath);
                if (!file.exists()) {
                    System.out.println("NOtExists");
                    return chapters;
                }
                factory = DocumentBuilderFactory.newInstance();
                disableExternalEntities(factory);
                builder = factory.newDocumentBuilder();
                document = builder.parse(file);
                document.getDocumentElement().normalize();
                NodeList navChildren = document.getElementsByTagName("nav");
                for (int i = 0; i < navChildren.getLength(); i++) {
                    Node node = navChildren.item(i);
                    Element e = (Element) node;

                    // Only nav elements whose id or epub:type equals toc, ignoring case, are
                    // walked, starting at depth 0.
                    if (e.getAttribute("id").equalsIgnoreCase("toc") || e.getAttribute("epub:type").equalsIgnoreCase("toc")) {
                        int depth = 0;

                        if (node.getNodeName() == "a")
                            chapters = appendNavEntry(node, chapters, depth);
                        if (node.hasChildNodes())
                            chapters = collectNavEntries(node, chapters, "ol", depth);
                    }
                }
            }
        } catch (Exception e) {
            // A parse failure is printed, and entries gathered before it are still returned.
            e.printStackTrace();
        }
        return chapters;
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

    public Vector<ReadSession> appendNavEntry(Node node, Vector<ReadSession> vector, int depth) {
        Element navPoint = (Element) node;
        ReadSession session = new ReadSession();
        // Newlines in the link text become spaces in the title.
        session.setTitle(navPoint.getTextContent().replaceAll("\n", " "));
        href = navPoint.getAttribute("href");
        // An href starting with ../ loses only its first ../; any other href gets baseDir in
        // front.
        if (href.startsWith("../"))
            href = href.substring(href.indexOf("../") + 3);

        else href = baseDir + href;
        // Joined with a backslash: for /b/OEBPS/nav.xhtml and an empty base, c1.xhtml gives
        // /b/OEBPS\c1.xhtml and ../Text/c2.xhtml gives /b/OEBPS\Text/c2.xhtml.
        session.setPath(new File(this.filePath).getParent() + "\\" + href);

        session.setDepth(depth);
        vector.addElement(session);

        return vector;
    }

    /**
     * Each a child is added at the current depth and each other child with children is searched at
     * depth + 1, so in nav > ol > li > a the link is added at depth 2. Text nodes have no children
     * and are passed over.
     */
    public Vector<ReadSession> collectNavEntries(Node parent, Vector<ReadSession> vector, String listType, int depth) {
        if (parent.hasChildNodes()) {
            NodeList navChildren = parent.getChildNodes();
            for (int i = 0; i < navChildren.getLength(); i++) {
                if (navChildren.item(i).getNodeName().equals("a")) {
                    vector = appendNavEntry(navChildren.item(i), vector, depth);
                } else if (navChildren.item(i).hasChildNodes()) {
                    if (listType.equalsIgnoreCase("ol"))
                        listType = "li";
                    else if (listType.equalsIgnoreCase("li"))
                        listType = "a";
                    vector = collectNavEntries(navChildren.item(i), vector, listType, depth + 1);
                }
            }
        }
        return vector;
    }
}
