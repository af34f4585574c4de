package com.adventnet.wms.servercommon.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Plain ustar archives (directories and regular files). The source directory's own name is the top-level path.
 */
public class TarUtil {
	private static final int BLOCK = 512;

	public static void compress(String tarFilePath, File sourceDir) throws Exception {
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(tarFilePath))) {
			add(out, sourceDir, sourceDir.getName());
			out.write(new byte[2 * BLOCK]);
		}
	}

	private static void add(OutputStream out, File file, String name) throws IOException {
		boolean dir = file.isDirectory();
		out.write(header(dir ? name + "/" : name, dir ? 0 : file.length(), file.lastModified() / 1000, dir));
		if (dir) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					add(out, child, name + "/" + child.getName());
				}
			}
			return;
		}
		try (InputStream in = new FileInputStream(file)) {
			long n = in.transferTo(out);
			out.write(new byte[(int) ((BLOCK - n % BLOCK) % BLOCK)]);
		}
	}

	private static byte[] header(String path, long size, long mtime, boolean dir) throws IOException {
		byte[] h = new byte[BLOCK];
		String prefix = "";
		if (path.getBytes(StandardCharsets.UTF_8).length > 100) {
			int cut = path.indexOf('/');
			while (cut >= 0 && path.substring(cut + 1).getBytes(StandardCharsets.UTF_8).length > 100) {
				cut = path.indexOf('/', cut + 1);
			}
			if (cut < 0 || path.substring(0, cut).getBytes(StandardCharsets.UTF_8).length > 155) {
				throw new IOException("Path too long for ustar: " + path);
			}
			prefix = path.substring(0, cut);
			path = path.substring(cut + 1);
		}
		put(h, 0, 100, path);
		put(h, 100, 8, String.format("%07o", dir ? 0755 : 0644));
		put(h, 108, 8, "0000000");
		put(h, 116, 8, "0000000");
		put(h, 124, 12, String.format("%011o", size));
		put(h, 136, 12, String.format("%011o", mtime));
		h[156] = (byte) (dir ? '5' : '0');
		put(h, 257, 6, "ustar");
		put(h, 263, 2, "00");
		put(h, 345, 155, prefix);
		put(h, 148, 8, "        ");
		long sum = 0;
		for (byte b : h) {
			sum += b & 0xff;
		}
		put(h, 148, 8, String.format("%06o", sum));
		h[154] = 0;
		return h;
	}

	private static void put(byte[] h, int off, int len, String value) {
		byte[] b = value.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(b, 0, h, off, Math.min(b.length, len));
	}

	private static String get(byte[] h, int off, int len) {
		int end = off;
		while (end < off + len && h[end] != 0) {
			end++;
		}
		return new String(h, off, end - off, StandardCharsets.UTF_8).trim();
	}

	public static void decompress(String tarFilePath, File destDir) throws Exception {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(tarFilePath)))) {
			byte[] h = new byte[BLOCK];
			while (true) {
				in.readFully(h);
				String name = get(h, 0, 100);
				if (name.isEmpty()) {
					return;
				}
				String prefix = get(h, 345, 155);
				File target = new File(destDir, prefix.isEmpty() ? name : prefix + "/" + name);
				if (!target.toPath().normalize().startsWith(destDir.toPath().normalize())) {
					throw new IOException("Entry outside destination directory: " + name);
				}
				long size = Long.parseLong(get(h, 124, 12), 8);
				if (h[156] == '5') {
					target.mkdirs();
				} else if (h[156] == '0' || h[156] == 0) {
					target.getParentFile().mkdirs();
					try (OutputStream out = new FileOutputStream(target)) {
						copy(in, out, size);
					}
				} else {
					copy(in, OutputStream.nullOutputStream(), size);
				}
				in.skipNBytes((BLOCK - size % BLOCK) % BLOCK);
			}
		}
	}

	private static void copy(InputStream in, OutputStream out, long size) throws IOException {
		byte[] buf = new byte[8192];
		while (size > 0) {
			int n = in.read(buf, 0, (int) Math.min(buf.length, size));
			if (n < 0) {
				throw new EOFException("Truncated tar entry");
			}
			out.write(buf, 0, n);
			size -= n;
		}
	}
}
