/*
 * Finds the package file path named in a container XML file, with external entity and external DTD
 * loading turned off on the parser.
 */
package app.epub.parse;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ContainerParser {

    /**
     * Kept between calls, so a later failed call on the same instance returns the path found
     * earlier.
     */
    private String rootFilePath = "";

    /**
     * Returns the full-path attribute of the last rootfile element. On a new instance it returns
     * an empty string when none is found or parsing fails; errors are only printed.
     */
    public String findRootFile(String path) {
        try {
            File containerXml = new File(path);
            DocumentBuilderFactory documentBuilderFactory =
                    DocumentBuilderFactory.newInstance();
            disableExternalEntities(documentBuilderFactory);
            DocumentBuilder documentBuilder =
                    documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.parse(containerXml);
            document.getDocumentElement().normalize();
            NodeList nRoot =
                    document.getElementsByTagName("rootfile");
            for (int index = 0; index < nRoot.getLength(); index++) {
                Element element = (Element) nRoot.item(index);
                rootFilePath = element.getAttribute("full-path");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return rootFilePath;
    }

    /**
     * Each feature is switched off on its own, so a parser that rejects one still gets the others;
     * rejections are printed and ignored.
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
}
