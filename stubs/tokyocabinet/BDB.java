// Stand-in for the Tokyo Cabinet Java binding's B+tree database (tokyocabinet.BDB): a sorted key -> bytes map
// (keys compared as unsigned bytes) loaded from its file on open and written back on sync/close/optimize.
// File format: record count, then for each record its key and value, each an int length and the bytes.
package tokyocabinet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public class BDB {
	public static final int OWRITER = 1 << 1;
	public static final int OCREAT = 1 << 2;

	private static final int ESUCCESS = 0, EINVALID = 2, ENOFILE = 3, EREAD = 13, EWRITE = 14, ENOREC = 22;

	private final TreeMap<byte[], byte[]> map = new TreeMap<>(Arrays::compareUnsigned);
	private File file;
	private int ecode = ESUCCESS;
	private byte[] iterKey;
	private boolean iterStarted;

	public static String errmsg(int ecode) {
		switch (ecode) {
			case ESUCCESS: return "success";
			case EINVALID: return "invalid operation";
			case ENOFILE: return "file not found";
			case EREAD: return "read error";
			case EWRITE: return "write error";
			case ENOREC: return "no record found";
			default: return "miscellaneous error";
		}
	}

	public synchronized boolean open(String path, int mode) {
		if (file != null) {
			return fail(EINVALID);
		}
		File f = new File(path);
		if (!f.exists()) {
			if ((mode & OCREAT) == 0) {
				return fail(ENOFILE);
			}
			file = f;
			return sync();
		}
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)))) {
			map.clear();
			for (int n = in.readInt(); n > 0; n--) {
				byte[] key = new byte[in.readInt()];
				in.readFully(key);
				byte[] value = new byte[in.readInt()];
				in.readFully(value);
				map.put(key, value);
			}
		} catch (IOException e) {
			map.clear();
			return fail(EREAD);
		}
		file = f;
		return ok();
	}

	public synchronized boolean put(byte[] key, byte[] value) {
		if (file == null) {
			return fail(EINVALID);
		}
		map.put(key.clone(), value.clone());
		return ok();
	}

	public synchronized byte[] get(byte[] key) {
		byte[] value = map.get(key);
		if (value == null) {
			fail(ENOREC);
			return null;
		}
		ok();
		return value.clone();
	}

	public synchronized boolean out(byte[] key) {
		return map.remove(key) != null ? ok() : fail(ENOREC);
	}

	public synchronized long rnum() {
		return map.size();
	}

	public synchronized long fsiz() {
		return file == null ? 0 : file.length();
	}

	public synchronized int ecode() {
		return ecode;
	}

	public synchronized String errmsg() {
		return errmsg(ecode);
	}

	public synchronized boolean sync() {
		if (file == null) {
			return fail(EINVALID);
		}
		File tmp = new File(file.getPath() + ".tmp");
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
			out.writeInt(map.size());
			for (Map.Entry<byte[], byte[]> e : map.entrySet()) {
				out.writeInt(e.getKey().length);
				out.write(e.getKey());
				out.writeInt(e.getValue().length);
				out.write(e.getValue());
			}
		} catch (IOException e) {
			return fail(EWRITE);
		}
		try {
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			return fail(EWRITE);
		}
		return ok();
	}

	public synchronized boolean close() {
		if (!sync()) {
			return false;
		}
		file = null;
		map.clear();
		return true;
	}

	// The file holds no free space to reclaim; rewriting it is all there is to do.
	public synchronized boolean optimize() {
		return sync();
	}

	public synchronized boolean iterinit() {
		if (file == null) {
			return fail(EINVALID);
		}
		iterKey = null;
		iterStarted = true;
		return ok();
	}

	// Next key (UTF-8) after the last one returned, so puts and deletes during the walk are safe; null at the end.
	public synchronized String iternext2() {
		if (!iterStarted) {
			fail(EINVALID);
			return null;
		}
		iterKey = iterKey == null ? (map.isEmpty() ? null : map.firstKey()) : map.higherKey(iterKey);
		if (iterKey == null) {
			iterStarted = false;
			fail(ENOREC);
			return null;
		}
		ok();
		return new String(iterKey, StandardCharsets.UTF_8);
	}

	private boolean ok() {
		ecode = ESUCCESS;
		return true;
	}

	private boolean fail(int code) {
		ecode = code;
		return false;
	}
}
