package com.minodex.lektz.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.helper.AppConfig;
import app.helper.LektzUtils;

import java.io.File;

/**
 * The reader for library PDF books. BookOpenTask starts it without extras once the book is
 * prepared: prefs "bookid" and "bookname" name the book, "bookname" being the downloaded file's name,
 * and "filepath" is the folder the book was extracted to. These are handed to LocalPDFReader as the
 * extras it reads, with the downloaded PDF (or, when the download was not a plain PDF, the PDF found
 * in that folder) as the local file to open.
 */
public class PDFReaderActivity extends LocalPDFReader
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Intent intent = getIntent();
		intent.putExtra("bookid", LektzUtils.getPrefString(this, "bookid", ""));
		intent.putExtra("bookname", LektzUtils.getPrefString(this, "bookname", ""));
		intent.putExtra("localBook", true);
		File pdf = new File(LektzUtils.getUserDataPath(this) + AppConfig.fileFolder + LektzUtils.getPrefString(this, "bookname", ""));
		if (!pdf.isFile())
			pdf = findPdf(new File(LektzUtils.getPrefString(this, "filepath", "")));
		if (pdf != null) {
			intent.putExtra("localPath", pdf.getPath());
			intent.setData(Uri.fromFile(pdf));
		}
		super.onCreate(savedInstanceState);
	}

	/** The first file named *.pdf in the folder or its subfolders, or null. */
	private File findPdf(File folder)
	{
		File[] files = folder.listFiles();
		if (files == null) return null;
		for (File file : files) {
			File pdf = file.isDirectory() ? findPdf(file) : (file.getName().toLowerCase().endsWith(".pdf") ? file : null);
			if (pdf != null) return pdf;
		}
		return null;
	}
}
