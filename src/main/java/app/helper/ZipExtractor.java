package app.helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a whole zip stream (an EPUB or an IMS package) into destDir. Extraction is complete
 * when the constructor returns, since callers read the unpacked files right after.
 */
public class ZipExtractor {

	public ZipExtractor(InputStream is, String destDir)
	{
		try
		{
			ZipInputStream zis = new ZipInputStream(is);
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null)
			{
				File file = new File(destDir, entry.getName());
				if (entry.isDirectory())
				{
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(file);
				int count;
				while ((count = zis.read(buffer)) != -1)
					fos.write(buffer, 0, count);
				fos.close();
			}
			zis.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
