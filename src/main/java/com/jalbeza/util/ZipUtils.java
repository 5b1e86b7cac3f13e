/*
 * Unpacks a zip archive entry by entry with java.util.zip.ZipFile, streaming each file entry to
 * the same relative path under outDir through one reused 8 KB buffer. Directory entries become
 * folders but stay out of the returned list, which holds the written files in archive order.
 */
package com.jalbeza.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {

	/**
	 * Extracts every file of the zip into outDir and returns the files written. A file that is not
	 * a zip throws IOException.
	 */
	public static List<File> unzipFile(File zip, File outDir) throws IOException {
		List<File> files = new ArrayList<>();
		try (ZipFile zipFile = new ZipFile(zip)) {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			byte[] buffer = new byte[8192];
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File file = new File(outDir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// An archive may list a file without a directory entry before it, so its parent
				// folders are made here as well.
				file.getParentFile().mkdirs();
				try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(file)) {
					int size;
					while ((size = in.read(buffer)) > 0) {
						out.write(buffer, 0, size);
					}
				}
				files.add(file);
			}
		}
		return files;
	}
}
