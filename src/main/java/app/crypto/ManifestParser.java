/*
 * Pull-parses a manifest XML whose root must be "manifest", walking the resources/resource and
 * organizations/organization/item trees. Its real output is side effects in AppConfig. For
 * resources with an href, cacheMap maps identifier to href. For items, each identifierref is
 * appended to fileNames in document order, and prefsMap maps it to the item's parameters when
 * present. The list parse returns is always empty, because nothing is ever added to it. Unknown
 * elements are skipped whole.
 */
package app.crypto;

import android.util.Xml;

import app.helper.AppConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ManifestParser {

    // We don't use namespaces
    private static final String namespace = null;

    public static class ManifestItem {

        /**
         * Ignores its arguments, so every ManifestItem carries no data.
         */
        private ManifestItem(String id, String title, String parameters) {
        }
    }

    public List<ManifestItem> parse(InputStream in) throws IOException, XmlPullParserException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,
                    false);
            // A null encoding lets the parser detect it from the document.
            parser.setInput(in, null);
            // Moves to the root start tag; the require in readElements then throws if the root is
            // not the expected tag.
            parser.nextTag();
            return readElements(parser, "manifest");
        } finally {
            // The stream is closed even when parsing throws.
            in.close();
        }

    }

    private List<ManifestItem> readElements(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        ArrayList<ManifestItem> entries = new ArrayList<ManifestItem>();
        parser.require(XmlPullParser.START_TAG, namespace, tag);
        // Each child is fully consumed by the helper it is passed to, so the END_TAG that ends the
        // loop belongs to the element this call started on.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name.equals("resources")) {
                // Recursion handles the nested container; its returned list is discarded.
                readElements(parser, "resources");

            } else if (name.equals("resource")) {

                // Records the resource's attributes before readResource consumes the element.
                readAttributes(parser);
                readResource(parser);

            } else if (name.equals("organizations")) {
                readElements(parser, "organizations");
            } else if (name.equals("organization")) {
                // The returned item is discarded; the organization's items reach AppConfig only
                // through readAttributes.
                readOrganization(parser);

            } else {
                skipElement(parser);
            }
        }
        return entries;
    }

    private ManifestItem readOrganization(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "organization");
        String title = null;
        String id = null;
        String parameter = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Prints each child element name of an organization to standard output.
            System.out.println("Entry name  " + name);
            if (name.equals("item")) {
                // readAttributes always returns "", so id ends up "" rather than an item
                // identifier.
                id = readAttributes(parser);
                readItem(parser);
            } else if (name.equals("title")) {
                title = readTitle(parser);
            } else {
                skipElement(parser);
            }
        }
        return new ManifestItem(id, title, parameter);
    }

    private ManifestItem readItem(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "item");
        String title = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            // Recursing into nested items means items at every depth pass through readAttributes,
            // keeping fileNames in document order.
            if (name.equals("item")) {
                readAttributes(parser);
                readItem(parser);

            } else if (name.equals("title")) {
                title = readTitle(parser);
            } else {
                skipElement(parser);
            }
        }
        return new ManifestItem(null, title, null);
    }

    private ManifestItem readResource(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "resource");
        String id = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            // Nested resources are recorded the same way as top-level ones.
            if (name.equals("resource")) {
                id = readAttributes(parser);
                readResource(parser);

            } else {
                skipElement(parser);
            }
        }
        return new ManifestItem(id, null, null);
    }

    // Reads the text of a title tag.
    private String readTitle(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "title");
        String title = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, "title");
        return title;
    }

    // Extracts the text value of the current tag.
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // An empty element such as <title/> yields END_TAG here, so "" is returned and the parser
        // is already on the end tag that readTitle requires.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            // Advances to the element's end tag; nextTag throws if anything other than whitespace
            // follows the text.
            parser.nextTag();
        }
        return result;
    }

    // Stores resource paths and item references in AppConfig; always returns an empty string.
    private String readAttributes(XmlPullParser parser) {

        if ("resource".equalsIgnoreCase(parser.getName())) {
            String href = parser.getAttributeValue(null, "href");

            // A resource without an href, or with an empty one, is not recorded. The identifier
            // may be null, and a repeated identifier overwrites the earlier href.
            if (href != null && href.length() > 0) {
                String identifier = parser.getAttributeValue(null, "identifier");
                AppConfig.cacheMap.put(identifier, href);

            }
        } else if ("item".equalsIgnoreCase(parser.getName())) {

            String parameter = parser.getAttributeValue(null, "parameters");

            // identifierref is appended to fileNames whether or not the item has parameters, and
            // it may be null; only items with parameters get a prefsMap entry.
            if (parameter != null) {
                AppConfig.fileNames.add(parser.getAttributeValue(null, "identifierref"));
                AppConfig.prefsMap.put(parser.getAttributeValue(null, "identifierref"),
                        parameter);
            } else {
                AppConfig.fileNames.add(parser.getAttributeValue(null, "identifierref"));
            }
        }

        return "";
    }

    /**
     * Skips the current element and everything inside it. Example <a><b/></a>: depth starts at 1
     * on <a>, goes to 2 at <b>, back to 1 at </b>, and to 0 at </a>, leaving the parser on </a>.
     */
    private void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
