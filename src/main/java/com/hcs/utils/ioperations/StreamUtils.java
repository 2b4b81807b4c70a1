package com.hcs.utils.ioperations;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Stream helpers for the file installs. */
public class StreamUtils {

	private static final int BUFFER_SIZE = 64 * 1024;

	/**
	 * Writes what is left of the stream to the file, creating its folders. The stream stays open,
	 * so a ZipInputStream can go on to its next entry. An old file is replaced by a new one, so that a
	 * library loaded from it stays intact.
	 */
	public static void copy(InputStream in, File file) throws IOException {
		File parent = file.getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs())
			throw new IOException("Cannot create folder " + parent);
		file.delete();
		try (OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[BUFFER_SIZE];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
		}
	}

	/** Closes the stream if there is one, ignoring errors. */
	public static void close(InputStream in) {
		if (in == null)
			return;
		try {
			in.close();
		} catch (IOException e) {
			// nothing left to do with a stream that will not close
		}
	}
}
