// Stand-in for the host's stream helpers.
package com.qualara.utilities.io;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public class IOUtils {

	/** Closes each one, ignoring nulls and errors. */
	public static void close(Closeable... closeables) {
		for (Closeable c : closeables)
			if (c != null)
				try {
					c.close();
				} catch (IOException e) {
					// nothing to do
				}
	}

	/** Copies the stream, closes the output, and the input when asked. */
	public static void copyStream(InputStream in, OutputStream out, int bufferSize, boolean closeIn) throws IOException {
		byte[] buf = new byte[bufferSize];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		out.close();
		if (closeIn)
			in.close();
	}

	public static byte[] toRawBytes(InputStream in, boolean close) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			copyStream(in, out, 8192, close);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	public static String stringify(InputStream in) {
		return new String(toRawBytes(in, true), StandardCharsets.UTF_8);
	}
}
