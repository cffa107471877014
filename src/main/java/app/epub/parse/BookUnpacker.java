/*
 * Opens a zipped book from the app's assets, hands it to ZipExtractor for a new cache directory,
 * and parses that directory's imsmanifest.xml. It then appends an absolute path to the shared
 * AppConfig.pathList for each name in AppConfig.fileNames that has an entry in AppConfig.cacheMap.
 * Exceptions are printed and swallowed.
 */
package app.epub.parse;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import app.crypto.ManifestParser;
import app.helper.AppConfig;
import app.helper.LektzUtils;
import app.helper.ZipExtractor;

public class BookUnpacker {
    private Context context;
    private String zipFileName;
    private CachePathBuilder pathBuilder;

    public BookUnpacker(Context mContext, String titleString, String bookFilePath) {
        this.context = mContext;
        try {
            InputStream bookData = this.context.getAssets().open(bookFilePath + ".zip");

            File bookFile = new File(bookFilePath + ".zip");
            zipFileName = bookFile.getName();
            pathBuilder = new CachePathBuilder(context, zipFileName);
            File dest = new File(pathBuilder.getPath());
            // Extraction and the read-only marking run only when the destination directory does
            // not exist yet; an existing directory is used as is.
            if (!dest.exists()) {
                dest.mkdir();
                File lockFile = new File(LektzUtils.getUserDataPath(this.context) + "/.grow_files");
                lockFile.setReadOnly();
                new ZipExtractor(bookData, dest.toString());
            }
            // A missing or unreadable manifest is caught here, so the path-building loop below
            // still runs.
            try {
                FileInputStream inputStream = new FileInputStream(dest.toString() + "/imsmanifest.xml");

                ManifestParser m = new ManifestParser();
                m.parse(inputStream);

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Each path is dest/ plus the cacheMap value, with the prefsMap value appended
            // directly when present; values a and b give dest/ab. Names absent from cacheMap add
            // nothing.
            for (int i = 0; i < AppConfig.fileNames.size(); i++) {

                if (AppConfig.cacheMap.containsKey(AppConfig.fileNames.get(i))) {
                    if (AppConfig.prefsMap.containsKey(AppConfig.fileNames.get(i))) {
                        AppConfig.pathList.add(dest.toString() + "/" + AppConfig.cacheMap.get(AppConfig.fileNames.get(i)) + AppConfig.prefsMap.get(AppConfig.fileNames.get(i)));
                    } else {
                        AppConfig.pathList.add(dest.toString() + "/" + AppConfig.cacheMap.get(AppConfig.fileNames.get(i)));
                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
