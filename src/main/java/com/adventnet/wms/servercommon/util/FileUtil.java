package com.adventnet.wms.servercommon.util;

import com.adventnet.wms.servercommon.ServerUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileUtil {
	private static final Logger LOGGER = Logger.getLogger(FileUtil.class.getName());

	/**
	 * @return the properties of the file, or null if it is missing or unreadable
	 */
	public static Properties getFileAsProperties(String path) {
		return ServerUtil.getProperties(path);
	}

	public static boolean isFileExists(String path) {
		return new File(path).exists();
	}

	public static InputStream getInputStream(String path) throws IOException {
		return new FileInputStream(path);
	}

	/**
	 * Copies in to out until EOF, then flushes and closes both streams.
	 */
	public static void fileTransfer(InputStream in, OutputStream out, int bufferSize) throws IOException {
		try (InputStream is = in; OutputStream os = out) {
			byte[] buf = new byte[bufferSize];
			int n;
			while ((n = is.read(buf)) != -1) {
				os.write(buf, 0, n);
			}
			os.flush();
		}
	}

	public static byte[] readAllBytes(File f) throws IOException {
		return Files.readAllBytes(f.toPath());
	}

	public static boolean writeAllBytes(byte[] data, File f) {
		try {
			Files.write(f.toPath(), data);
			return true;
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Unable to write file " + f, e);
			return false;
		}
	}

	public static long getDirSize(File dir) {
		long size = 0;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				size += f.isDirectory() ? getDirSize(f) : f.length();
			}
		}
		return size;
	}

	public static long getFilesCount(File dir) {
		long count = 0;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				count += f.isDirectory() ? getFilesCount(f) : 1;
			}
		}
		return count;
	}
}
