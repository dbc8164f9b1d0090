package com.solronex.net;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A multipart form body that tells a listener how many bytes have been written while it is sent.
 */
@SuppressWarnings("deprecation")
public class MultiPartEntityWithProgress extends MultipartEntity {

	/** Told the bytes written so far. */
	public interface ProgressListener {
		void transferred(long num);
	}

	private final ProgressListener listener;

	public MultiPartEntityWithProgress(HttpMultipartMode mode, ProgressListener listener) {
		super(mode);
		this.listener = listener;
	}

	@Override
	public void writeTo(final OutputStream out) throws IOException {
		super.writeTo(new FilterOutputStream(out) {
			private long transferred;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				count(len);
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				count(1);
			}

			private void count(long n) {
				transferred += n;
				if (listener != null) {
					listener.transferred(transferred);
				}
			}
		});
	}
}
