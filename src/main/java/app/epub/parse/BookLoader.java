/*
 * Opens an extracted EPUB book: it finds the OPF and TOC files through BookPaths, saves title,
 * author and file details to preferences, and refills the shared AppConfig lists of spine pages
 * and TOC entries. It then reads the first spine page to choose between reflowable, fixed-layout
 * HTML and fixed-layout SVG, and builds forward and reversed page lists for fixed layouts. Every
 * result lands in static AppConfig fields or preferences, so the constructor must finish before
 * code that reads them runs.
 */
package app.epub.parse;

import android.content.Context;

import app.crypto.AesDecryptor;
import app.db.BookDatabase;
import app.helper.AppConfig;
import app.helper.LektzUtils;
import app.model.ReadSession;
import app.model.UserProfile;
import app.model.WebLink;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class BookLoader {

    /**
     * Static, so it holds the folder name of the most recently loaded book for every caller.
     */
    public static String fileName;
    private Context context;
    private String opfPath;
    private String tocPath;
    /**
     * Maps the book id, which is the profile's getPhone() value, to the book's extracted folder
     * path.
     */
    private BookDatabase extractor;
    private UserProfile book;

    /**
     * Does the whole load synchronously. An exception anywhere skips the remaining steps and shows
     * a dialog, so AppConfig can be left partly refilled.
     */
    public BookLoader(Context con, UserProfile bookitem) {
        this.context = con;
        extractor = new BookDatabase();
        this.book = bookitem;
        try {

            File bookDir = null;
            String thumbnailsPath = "";

            // Books whose id contains sideload skip the session-token trimming; otherwise both
            // branches find the paths the same way.
            if (bookitem.getPhone().contains("sideload")) {
                String zipFilePath = extractor.getExtractedPath(con, bookitem.getPhone());

                bookDir = new File(zipFilePath);
                fileName = new File(zipFilePath).getName();
                String containerPath = bookDir + "/META-INF/container.xml";
                BookPaths paths = new BookPaths(bookDir.toString(),containerPath);
                opfPath = paths.getFullPath();
                tocPath = paths.getTocPath();
                // Backslashes become forward slashes so the OPF and TOC paths use one separator.
                opfPath = opfPath.replace("\\","/");
                tocPath = tocPath.replace("\\","/");
                thumbnailsPath = zipFilePath + File.separator+"thumbnails"+File.separator;
            } else {
                // keep only the last path segment of the session token
                bookitem.setSessionToken(bookitem.getSessionToken().substring(bookitem.getSessionToken()
                        .lastIndexOf("/")+1,bookitem.getSessionToken().length()));

                // The trimming above turns a token a/b/c into c. With no slash, lastIndexOf gives
                // -1, so the whole token is kept.
                String zipFilePath = extractor.getExtractedPath(con, bookitem.getPhone());

                bookDir = new File(zipFilePath);
                fileName = new File(zipFilePath).getName();
                String containerPath = bookDir + "/META-INF/container.xml";
                BookPaths paths = new BookPaths(bookDir.toString(),containerPath);
                opfPath = paths.getFullPath();
                tocPath = paths.getTocPath();
                opfPath = opfPath.replace("\\","/");
                tocPath = tocPath.replace("\\","/");
                thumbnailsPath = zipFilePath + File.separator+"thumbnails"+File.separator;

            }

            AppConfig.thumbnailDirectory = thumbnailsPath;

            if(!bookDir.exists()) {
                bookDir.mkdir();
            }

            OpfMetadata metadata = new OpfMetadata(opfPath);
            saveBookInfo(fileName, bookDir.toString(), metadata, bookitem.getPhone());
            // The constructor does all the parsing: it clears AppConfig.mediaOverlays, writes the
            // spine direction to preferences and builds the spine-ordered page list.
            ManifestParser cp = new ManifestParser(opfPath, this.context);
            Vector<WebLink> pageLinks = cp.getPages();

            Enumeration webpages = pageLinks.elements();
            // Cleared first so pages from a previously loaded book do not remain; TOC entries are
            // refilled the same way below.
            AppConfig.spineItems.clear();

            while (webpages.hasMoreElements()) {
                WebLink wl = (WebLink)webpages.nextElement();
                AppConfig.spineItems.add(wl);
            }

            AppConfig.tocEntries.clear();
            TocParser tp = new TocParser(tocPath);
            Vector<ReadSession> tocEntries = tp.getChapters();
            webpages = tocEntries.elements();
            while (webpages.hasMoreElements()) {
                ReadSession rs = (ReadSession)webpages.nextElement();
                AppConfig.tocEntries.add(rs);
            }

            // Layout detection is skipped for items whose locale is pdf, so AppConfig.utils keeps
            // its earlier value for them.
            if(!bookitem.getLocale().equalsIgnoreCase("pdf")) {
                detectLayout();
            }


            // The OPF is parsed twice so the reversed list is a separate ArrayList, and reversing
            // it in place leaves fixedLayoutPages in spine order.
            if(AppConfig.utils != AppConfig.BookType.NORMAL_BOOK) {
                AppConfig.fixedLayoutPages = PageListParser.parsePages(opfPath);
                AppConfig.reversedFixedLayoutPages = PageListParser.parsePages(opfPath);
                Collections.reverse(AppConfig.reversedFixedLayoutPages);
            }


            saveContents();
        }
        catch (Exception ex) {
            LektzUtils.showMessageDialog(context, "File not found, Please try again later.");
            ex.printStackTrace();
        }
    }

    /**
     * Stores both shared lists as Gson JSON under bookContents and tocContents, so it must run
     * after they are filled; an empty list is stored as [].
     */
    private void saveContents() {
        Gson gson = new Gson();
        String jsonBookItems = gson.toJson(AppConfig.spineItems);
        String jsonTocItems = gson.toJson(AppConfig.tocEntries);
        LektzUtils.setPrefString(context, "bookContents", jsonBookItems);
        LektzUtils.setPrefString(context,"tocContents",jsonTocItems);
    }

    private void saveBookInfo(String fileName, String filePath, OpfMetadata metadata, String bookId) {

        LektzUtils.setPrefString(context, "book_id", bookId);
        LektzUtils.setPrefString(context, "filename", fileName);
        LektzUtils.setPrefString(context, "filepath", filePath);
        LektzUtils.setPrefString(context, "bookname", metadata.getTitle());
        LektzUtils.setPrefString(context, "authorname", metadata.getCreator());
        LektzUtils.setPrefString(context, "publishername", metadata.getPublisher());
        LektzUtils.setPrefString(context, "book_language", metadata.getLanguage());
        LektzUtils.setPrefString(context, "bookLang", metadata.getLanguage());
    }

    /**
     * Sets AppConfig.utils in three passes. It first finds the first readable spine page, then
     * looks there for a viewport meta (fixed-layout HTML), and only if none is found looks for
     * rendition meta properties (fixed-layout SVG). Errors in the later passes fall back to
     * NORMAL_BOOK.
     */
    private void detectLayout() {
        AppConfig.utils = AppConfig.BookType.NORMAL_BOOK;

        // Stays empty when no spine id matches a manifest item; reading the empty path then fails
        // and the book stays NORMAL_BOOK.
        String firstPagePath = new String();

        try  {
            ArrayList<String> itemId = new ArrayList<>();

            DocumentBuilderFactory documentBuilderFactory =
                    DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder =
                    documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.parse(new File(opfPath));
            document.getDocumentElement().normalize();
            // An ael_id is kept only when exactly one such element exists. Zero or several store
            // an empty string, which later means the first page is read without decryption.
            NodeList nNodes =
                    document.getElementsByTagName("ael_id");
            if (nNodes.getLength() == 1) {
                LektzUtils.setPrefString(context, "aelid", nNodes.item(0).getTextContent());
            } else {
                LektzUtils.setPrefString(context, "aelid", "");
            }

            nNodes =
                    document.getElementsByTagName("itemref");
            for (int index = 0; index < nNodes.getLength(); index++) {
                Element element = (Element) nNodes.item(index);
                itemId.add(element.getAttribute("idref"));
            }


            nNodes =
                    document.getElementsByTagName("item");

            // Takes the first spine id found among the manifest items and joins the OPF's folder
            // with its href, e.g. /b/OEBPS/content.opf and p1.xhtml give /b/OEBPS/p1.xhtml.
            for (String strId : itemId) {
                for (int index = 0; index < nNodes.getLength(); index++) {
                    Element element = (Element) nNodes.item(index);
                    if (element.getAttribute("id").equals(strId)) {
                        ReadSession link = new ReadSession();
                        link.setPath(element.getAttribute("href"));
                        File opfFile = new File(opfPath);
                        firstPagePath = opfFile.getParent()+File.separator+element.getAttribute("href");
                        break;
                    }
                }
                // The inner break only leaves the item loop; this check ends the spine loop too.
                if (firstPagePath.length() > 0) break;

            }

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        try  {
            DocumentBuilderFactory documentBuilderFactory =
                    DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder =
                    documentBuilderFactory.newDocumentBuilder();
            Document document = null;

            LektzUtils.logString("AELID present: " + (LektzUtils.getPrefString(context, "aelid", "").length() > 0));

            // Non-sideloaded books with an ael_id have their first page decrypted with a key made
            // of the ael_id plus a constant suffix, then parsed from a temp file in the cache
            // folder.
            if(LektzUtils.getPrefString(context, "aelid", "").length() > 0 && !book.getPhone().contains("sideload")) {
                AesDecryptor aesDecryptor = new AesDecryptor();
                String extractPages = aesDecryptor.decrypt(context, new FileInputStream(firstPagePath), LektzUtils.getPrefString(context, "aelid", "") + "KEY_SUFFIX_PLACEHOLDER");
                File tempHtml = File.createTempFile("firstChapter", "html", context.getCacheDir());

                FileWriter fileWriter = new FileWriter(tempHtml);
                fileWriter.write(extractPages);
                fileWriter.close();
                document = documentBuilder.parse(tempHtml);
            }
            else {
                document = documentBuilder.parse(new File(firstPagePath));
            }

            document.getDocumentElement().normalize();
            NodeList nMeta =
                    document.getElementsByTagName("meta");

            String textContent = new String();

            // Reset so a book without a viewport meta does not keep the previous book's size.
            AppConfig.pageHeight = 0;
            AppConfig.pageWidth = 0;
            for (int index = 0; index < nMeta.getLength(); index++) {
                Element element = (Element) nMeta.item(index);
                if(element.getAttribute("name").equalsIgnoreCase("viewport")) {
                    AppConfig.utils = AppConfig.BookType.FIXEDLAYOUT_HTML;
                    String width = "";
                    String height = "";
                    // For width=792, height=612 the width is the text between the first = (index
                    // 5) and the first comma (index 9), giving 792. The height starts after the =
                    // following height and ends at the next comma or the end, giving 612. Width
                    // must come first and be followed by a comma, or substring throws and the
                    // catch falls back to NORMAL_BOOK.
                    textContent = element.getAttribute("content");
                    // content looks like: width=792, height=612 (more entries may follow)
                    width = textContent.substring(textContent.indexOf("=") + 1, textContent.indexOf(",")).trim();
                    height = textContent.substring(textContent.indexOf("=", textContent.indexOf("height")) + 1).split(",")[0].trim();
                    // A px suffix is cut at the first p, so 792px becomes 792; any other unit
                    // makes parseInt throw, which also falls back to NORMAL_BOOK.
                    if(width.contains("px")) {
                        width = width.substring(0, width.indexOf("p"));
                    }
                    if(height.contains("px")) {
                        height = height.substring(0, height.indexOf("p"));
                    }
                    AppConfig.pageWidth = Integer.parseInt(width);
                    AppConfig.pageHeight = Integer.parseInt(height);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            AppConfig.utils = AppConfig.BookType.NORMAL_BOOK;
        }
        // This pass runs only when no viewport was found and reads the same first page again,
        // decrypting into a StringReader instead of a temp file.
        if(AppConfig.utils == AppConfig.BookType.NORMAL_BOOK) {
            try  {
                DocumentBuilderFactory documentBuilderFactory =
                        DocumentBuilderFactory.newInstance();
                DocumentBuilder documentBuilder =
                        documentBuilderFactory.newDocumentBuilder();
                Document document = null;

                if(LektzUtils.getPrefString(context, "aelid", "").length() > 0 && !book.getPhone().contains("sideload")) {
                    AesDecryptor aesDecryptor = new AesDecryptor();
                    String extractPages = aesDecryptor.decrypt(context, new FileInputStream(firstPagePath), LektzUtils.getPrefString(context, "aelid", "") + "KEY_SUFFIX_PLACEHOLDER");
                    InputSource is = new InputSource( new StringReader( extractPages ) );
                    document = documentBuilder.parse(is);
                }
                else {
                    document = documentBuilder.parse(new File(firstPagePath));
                }

                document.getDocumentElement().normalize();
                NodeList nMeta =
                        document.getElementsByTagName("meta");

                String textContent = new String();

                for (int index = 0; index < nMeta.getLength(); index++) {
                    Element element = (Element) nMeta.item(index);
                    textContent = element.getAttribute("property");
                    // Only the property name is checked, not its content, so either rendition
                    // property being present selects FIXEDLAYOUT_SVG with both page sizes set to
                    // -1.
                    if(textContent.equalsIgnoreCase("rendition:layout") || textContent.equalsIgnoreCase("rendition:spread")) {
                        AppConfig.utils = AppConfig.BookType.FIXEDLAYOUT_SVG;
                        AppConfig.pageHeight = -1;
                        AppConfig.pageWidth = -1;
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                AppConfig.utils = AppConfig.BookType.NORMAL_BOOK;
            }
        }
    }

}
