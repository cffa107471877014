/*
 * Locates a book's package file from the folder in the "filepath" preference and records its DRM
 * details in preferences. BookPaths reads META-INF/container.xml to find the package file, and
 * AelMetadata parses it. With an ael_id present, the version, id, page count and file type are
 * stored and "drm" is set true; otherwise they are blanked and "drm" is false.
 */
package app.crypto;

import android.content.Context;

import app.epub.parse.BookPaths;
import app.helper.LektzUtils;

import java.io.File;

/**
 * Parse the book metadata file and store its DRM information
 */

public class DrmSetup {
    /**
     * Set once in the constructor and read only there.
     */
    private String opfPath;

    public DrmSetup(Context context) {
        String aelPwd = "";
        try {

            File bookFolder = new File(LektzUtils.getPrefString(context, "filepath", ""));

            BookPaths paths = new BookPaths(bookFolder.toString(), bookFolder
                    + "/META-INF/container.xml");

            // Backslashes are turned into forward slashes before the path is handed to
            // AelMetadata.
            opfPath = paths.getFullPath().replace("\\", "/");

            AelMetadata aelMetadata = new AelMetadata(opfPath);

            // AelMetadata swallows its own parse errors, so an unreadable package file also lands
            // in the non-DRM branch.
            if (aelMetadata.hasAelId()) {

                LektzUtils.setPrefBoolean(context, "drm", true);
                LektzUtils.setPrefString(context, "version", aelMetadata.getLektz());
                LektzUtils.setPrefString(context, "aelid", aelMetadata.getAelId());
                // May store null when the package file has no total_pages element.
                LektzUtils.setPrefString(context, "total_PDFPages", aelMetadata.getTotalPages());
                LektzUtils.setPrefString(context, "filetype", aelMetadata.getFileType());
                aelPwd = aelMetadata.getAelPass();

            } else {

                LektzUtils.setPrefBoolean(context, "drm", false);
                LektzUtils.setPrefString(context, "aelid", "");
                LektzUtils.setPrefString(context, "total_PDFPages", "");
                LektzUtils.setPrefString(context, "version", "");
                LektzUtils.setPrefString(context, "filetype", "");


            }

            // Written in both branches: the package password with DRM, "" without. An exception
            // earlier in the try skips it and every preference write after the failure point.
            LektzUtils.setPrefString(context, "aelpass", aelPwd);

        } catch (Exception e) {
            e.printStackTrace();

        }

    }
}
