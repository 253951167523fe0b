/*
 * Returns a random UUID written to the INSTALLATION file on first use; later calls and later runs
 * read that same file, and the value is then cached in a static field.
 */
package com.bellalix.data;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * One id for this installation, made on first use and kept in the app's files.
 */
public class Installation {

	private static String id = null;

	/**
	 * Synchronized so two threads cannot both create the file; an IOException surfaces as a
	 * RuntimeException.
	 */
	public synchronized static String id(Context context) {
		if (id == null) {
			File file = new File(context.getFilesDir(), "INSTALLATION");
			try {
				if (!file.exists()) {
					FileOutputStream out = new FileOutputStream(file);
					out.write(UUID.randomUUID().toString().getBytes());
					out.close();
				}
				RandomAccessFile in = new RandomAccessFile(file, "r");
				byte[] bytes = new byte[(int) in.length()];
				in.readFully(bytes);
				in.close();
				id = new String(bytes);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return id;
	}
}
