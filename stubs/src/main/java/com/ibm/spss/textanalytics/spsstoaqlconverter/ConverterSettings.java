// Stand-in for the text engine's SPSSML-converter settings: languages, extraction flags and the two SPSSML versions.
package com.ibm.spss.textanalytics.spsstoaqlconverter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ConverterSettings {

	final String[] languages;
	final boolean isTLA;
	final boolean typing;
	final boolean nonLing;
	final boolean uniterms;
	final boolean upperCase;
	final boolean punctTolerant;
	byte[] origSpssml;
	byte[] changedSpssml;

	public ConverterSettings(String[] languages, boolean isTLA, boolean typing, boolean nonLing, boolean uniterms,
			boolean upperCase, boolean punctTolerant) {
		this.languages = languages;
		this.isTLA = isTLA;
		this.typing = typing;
		this.nonLing = nonLing;
		this.uniterms = uniterms;
		this.upperCase = upperCase;
		this.punctTolerant = punctTolerant;
	}

	public String[] getLanguages() {
		return languages;
	}

	/** The template's SPSSML; the stream is read at once (the caller closes it right after). */
	public void setOrigSpssml(InputStream in) {
		origSpssml = readAll(in);
	}

	/** The submitted SPSSML; the stream is read at once (the caller closes it right after). */
	public void setChangedSpssml(InputStream in) {
		changedSpssml = readAll(in);
	}

	private static byte[] readAll(InputStream in) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return out.toByteArray();
		} catch (IOException e) {
			throw new ConverterException("Cannot read the SPSSML settings", e);
		}
	}
}
