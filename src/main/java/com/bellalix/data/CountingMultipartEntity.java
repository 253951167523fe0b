/*
 * Reports upload progress for a multipart body: writeTo wraps the target stream, counts each byte
 * written through it, and after every write passes the running count and the setTotal value (0 if
 * never set) to the listener, on the writing thread.
 */
package com.bellalix.data;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * A multipart entity that reports the bytes written so far, with the total set by setTotal.
 */
public class CountingMultipartEntity extends MultipartEntity {

	public interface ProgressListener {
		void transferred(long num, int total);
	}

	private final ProgressListener listener;
	private int total;

	public CountingMultipartEntity(HttpMultipartMode mode, ProgressListener listener) {
		super(mode);
		this.listener = listener;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	@Override
	public void writeTo(final OutputStream out) throws IOException {
		super.writeTo(new FilterOutputStream(out) {
			private long transferred = 0;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				transferred += len;
				listener.transferred(transferred, total);
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				transferred++;
				listener.transferred(transferred, total);
			}
		});
	}
}
