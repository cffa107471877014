/*
 * Reads one XML metadata file and keeps the first text of the lektz, ael_id, filetype, aelpass and
 * total_pages elements for the getters. Parsing runs entirely in the constructor, with external
 * entities and external DTD loading turned off where the parser supports it. Any failure is
 * printed and swallowed, so callers always get an object back. The fields keep whatever values
 * they reached when parsing stopped.
 */
package app.crypto;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class AelMetadata {

    /**
     * Holds the parsed DOM; it stays null when the file cannot be read or parsed.
     */
    private Document document;
    /**
     * Set only when an ael_id element exists, even if its text is empty; DrmSetup uses it to
     * decide whether a book is DRM-protected.
     */
    private boolean hasAelId;
    private String aelId;
    private String lektz;
    private String fileType;
    private String aelPass;
    /**
     * Unlike the other fields it gets no "not specified" default, so it stays null when
     * total_pages is missing or parsing fails.
     */
    private String totalPages;

    /**
     * Custom meta data xml file parsing
     */
    public AelMetadata(String metadataXmlPath) {
        // Defaults are set before the try so they remain if the file is missing, the parse throws,
        // or an element is absent.
        hasAelId = false;
        aelId = "not specified";
        lektz = "not specified";
        fileType = "not specified";
        aelPass = "not specified";

        try {

            File xmlFile = new File(metadataXmlPath);
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Each feature goes through setFeatureIfSupported so that a parser lacking one still
            // builds instead of aborting the whole parse.
            setFeatureIfSupported(dbFactory, "http://xml.org/sax/features/external-general-entities", false);
            setFeatureIfSupported(dbFactory, "http://xml.org/sax/features/external-parameter-entities", false);
            setFeatureIfSupported(dbFactory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbFactory.setExpandEntityReferences(false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            document = dBuilder.parse(xmlFile);
            // Merges adjacent text nodes so that getTextContent returns each element's text in one
            // piece.
            document.getDocumentElement().normalize();

            // Only the first matching element anywhere in the document is used; later duplicates
            // are ignored.
            NodeList ver = document.getElementsByTagName("lektz");

            if (ver.item(0) != null)
                lektz = ver.item(0).getTextContent();

            NodeList ael = document.getElementsByTagName("ael_id");

            if (ael.item(0) != null) {
                aelId = ael.item(0).getTextContent();
                hasAelId = true;
            }

            NodeList fType = document.getElementsByTagName("filetype");

            if (fType.item(0) != null)
                fileType = fType.item(0).getTextContent();

            NodeList aelpass = document.getElementsByTagName("aelpass");

            if (aelpass.item(0) != null)
                aelPass = aelpass.item(0).getTextContent();

            NodeList TotalPages = document.getElementsByTagName("total_pages");

            if (TotalPages.item(0) != null)
                totalPages = TotalPages.item(0).getTextContent();


        } catch (Exception e) {
            // Fields are assigned one after another, so an exception part way through leaves
            // earlier ones filled and later ones at their defaults.
            e.printStackTrace();

        }
    }

    /**
     * A parser that does not recognise the feature throws ParserConfigurationException; ignoring
     * it lets the remaining features and builder creation go ahead.
     */
    private static void setFeatureIfSupported(DocumentBuilderFactory factory, String feature, boolean value) {
        try {
            factory.setFeature(feature, value);
        } catch (ParserConfigurationException e) {
            // feature not known to this parser implementation
        }
    }

    public String getAelPass() {
        return aelPass;
    }

    public String getAelId() {
        return aelId;
    }

    public String getFileType() {
        return fileType;
    }

    public boolean hasAelId() {
        return hasAelId;
    }

    public String getTotalPages() {
        return totalPages;
    }

    public String getLektz() {
        return lektz;
    }
}
