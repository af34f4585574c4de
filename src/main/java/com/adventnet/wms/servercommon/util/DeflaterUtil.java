package com.adventnet.wms.servercommon.util;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

/**
 * One zlib stream per file transfer; each chunk is sync-flushed so it can be sent as it is.
 */
public class DeflaterUtil {
	private final Deflater deflater = new Deflater();
	private final byte[] buf = new byte[32768];

	public byte[] deflate(byte[] data, int off, int len) {
		if (len <= 0) {
			return new byte[0];
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		deflater.setInput(data, off, len);
		int n;
		do {
			n = deflater.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH);
			out.write(buf, 0, n);
		} while (n == buf.length);
		return out.toByteArray();
	}

	public void close() {
		deflater.end();
	}
}
