/*
 * Reads an OPF package file once in the constructor and derives the reading order: spine itemrefs
 * give ids in order, manifest items map ids to hrefs, and the two are joined into WebLink pages.
 * Manifest items with a media-overlay attribute are linked to their overlay item's href and
 * published in AppConfig.mediaOverlays, which is cleared first. The spine's page direction is
 * written to preferences as rtl_settings. Parse errors are printed and leave whatever lists were
 * built so far.
 */
package app.epub.parse;

import android.content.Context;
import android.util.Log;

import app.helper.AppConfig;
import app.helper.LektzUtils;
import app.model.ProgressListener;
import app.model.WebLink;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ManifestParser {
    private Document document;
    private Vector<String> spineIds = new Vector<String>();
    /**
     * Manifest id to raw href; a repeated id keeps the last href.
     */
    private HashMap idToHref = new HashMap();
    /**
     * Maps an item id to the id of its media-overlay item, not to a file path.
     */
    private HashMap idToOverlay = new HashMap();
    private Vector<WebLink> pages = new Vector<WebLink>();
    private Vector<ProgressListener> overlays = new Vector<ProgressListener>();
    private String pageProgression = "";
    private Context context;
    /**
     * Order matters here. The context is set before readSpine writes preferences, and both the
     * spine ids and the id-to-href map must exist before buildPages and readOverlays join them.
     */
    public ManifestParser(String opfPath, Context context) {
        try {
            AppConfig.mediaOverlays.clear();
            this.context = context;
            File file = new File(opfPath);
            DocumentBuilderFactory documentBuilderFactory =
                    DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder =
                    documentBuilderFactory.newDocumentBuilder();
            document = documentBuilder.parse(file);
            document.getDocumentElement().normalize();
            readSpine();
            readManifest();
            buildPages(opfPath);
            readOverlays();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public Vector<WebLink> getPages() {
        return pages;
    }

    public void buildPages(String opfPath) {
        Enumeration ids = spineIds.elements();
        while (ids.hasMoreElements()) {
            String id = ids.nextElement().toString();
            if(idToHref.containsKey(id)) {
                WebLink wl = new WebLink();
                wl.setItemId(id);
                // Spine ids with no manifest entry are skipped. An OPF at /b/OEBPS/content.opf
                // with href ch1.xhtml gives /b/OEBPS\ch1.xhtml.
                wl.setUrl((new File(opfPath)).getParent()+"\\"+idToHref.get(id).toString());
                pages.add(wl);
            }
        }

    }

    public void readManifest() {
        try {
            NodeList nManifest =
                    document.getElementsByTagName("manifest");
            for (int i = 0; i < nManifest.getLength(); i++) {
                Element element = (Element) nManifest.item(i);
                NodeList nItems = element.getElementsByTagName("item");
                for (int j = 0; j < nItems.getLength(); j++) {
                    Element nItem = (Element) nItems.item(j);
                    idToHref.put(nItem.getAttribute("id"),
                            nItem.getAttribute("href"));
                    try {
                        // Only values longer than one character are kept; an absent attribute
                        // reads as an empty string.
                        if (nItem.getAttribute("media-overlay").length() > 1) {
                            idToOverlay.put(nItem.getAttribute("id"),
                                    nItem.getAttribute("media-overlay"));
                        }
                    }
                    catch (Exception ex) {
                        Log.i("media map", ex.getMessage());
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void readSpine() {
        try {
            NodeList nSpineNode =
                    document.getElementsByTagName("spine");
            for (int i = 0; i < nSpineNode.getLength(); i++) {
                Element elementNode = (Element) nSpineNode.item(i);

                // A missing attribute reads as empty and stores false; with several spine elements
                // the last one decides.
                pageProgression = elementNode.getAttribute("page-progression-direction");

                if ("rtl".equalsIgnoreCase(pageProgression)) {
                    LektzUtils.setPrefBoolean(context, "rtl_settings", true);
                } else {
                    LektzUtils.setPrefBoolean(context, "rtl_settings", false);
                }

                NodeList nPageNode =
                        elementNode.getElementsByTagName("itemref");
                for (int j = 0; j < nPageNode.getLength(); j++) {
                    Element item = (Element) nPageNode.item(j);
                    spineIds.add(item.getAttribute("idref"));
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Each overlay id is looked up as a manifest id. For example, item p1 with media-overlay s1,
     * plus manifest entry s1 with href p1.smil, yields mediaOverlays p1 to p1.smil. Overlay ids
     * missing from the manifest are dropped, and entries follow HashMap order, not document order.
     */
    public void readOverlays() {
        Iterator it = idToOverlay.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            if (idToHref.containsKey(pair.getValue())) {
                Log.i("media content", pair.getKey() + "**" +
                        idToHref.get(pair.getValue()));
                ProgressListener overlay = new ProgressListener();
                overlay.setItemId((String) pair.getKey());
                overlay.setSmilHref((String) idToHref.get(pair.getValue()));
                overlays.add(overlay);
                AppConfig.mediaOverlays.put((String) pair.getKey(),
                        (String) idToHref.get(pair.getValue()));
            }
        }
    }
}
