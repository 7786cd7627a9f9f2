// Stand-in for the text engine's zip helpers: folder to zip archive and back.
package com.ibm.spss.textanalytics.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

	/**
	 * Zips the files and folders under srcDir, with entry names relative to it ("/" separated, folders ending in "/");
	 * skips names matching skipRegex ("" skips none).
	 */
	public static void doZip(String srcDir, String zipPath, String skipRegex) throws IOException {
		Pattern skip = skipRegex == null || skipRegex.isEmpty() ? null : Pattern.compile(skipRegex);
		File src = new File(srcDir);
		File zipFile = new File(zipPath).getAbsoluteFile();
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
		try {
			addFolder(out, src, "", skip, zipFile);
		} finally {
			out.close();
		}
	}

	private static void addFolder(ZipOutputStream out, File dir, String prefix, Pattern skip, File zipFile) throws IOException {
		File[] children = dir.listFiles();
		if (children == null)
			return;
		for (File child : children) {
			String name = prefix + child.getName();
			if (child.isDirectory()) {
				if (skip == null || !skip.matcher(name + "/").matches()) {
					out.putNextEntry(new ZipEntry(name + "/"));
					out.closeEntry();
				}
				addFolder(out, child, name + "/", skip, zipFile);
			} else if ((skip == null || !skip.matcher(name).matches()) && !child.getAbsoluteFile().equals(zipFile)) {
				out.putNextEntry(new ZipEntry(name));
				InputStream in = new BufferedInputStream(new FileInputStream(child));
				try {
					copy(in, out);
				} finally {
					in.close();
				}
				out.closeEntry();
			}
		}
	}

	/** Unzips into destDir, creating the folders; entries leaving destDir are rejected. */
	public static void doUnzip(String zipPath, String destDir) {
		try {
			File dest = new File(destDir).getCanonicalFile();
			ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipPath)));
			try {
				ZipEntry e;
				while ((e = in.getNextEntry()) != null) {
					File f = new File(dest, e.getName()).getCanonicalFile();
					if (!f.toPath().startsWith(dest.toPath()))
						throw new IOException("zip entry outside the target folder: " + e.getName());
					if (e.isDirectory()) {
						f.mkdirs();
						continue;
					}
					f.getParentFile().mkdirs();
					OutputStream out = new BufferedOutputStream(new FileOutputStream(f));
					try {
						copy(in, out);
					} finally {
						out.close();
					}
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new UncheckedIOException("cannot unzip " + zipPath, e);
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
	}
}
