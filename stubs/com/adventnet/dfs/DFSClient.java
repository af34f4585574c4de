// Stand-in for Zoho DFS's DFSClient: each block is the file <scope dir>/<path>.<block id>; every write makes a new block.
// The boolean flags (and replication) of the real client have no meaning here. Like a pooled client, it is reset
// when returned to the pool: the streams it opened are closed then.
package com.adventnet.dfs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DFSClient {
	private final Path dir;
	private String blockId;
	private final List<Closeable> opened = new ArrayList<>();

	DFSClient(Path dir) {
		this.dir = dir;
	}

	public OutputStream write(String path, boolean b1, short replication, boolean b2, boolean b3) throws IOException {
		blockId = UUID.randomUUID().toString();
		Path file = block(path, blockId);
		Files.createDirectories(file.getParent());
		return track(Files.newOutputStream(file));
	}

	public String getBlockId() {
		return blockId;
	}

	public InputStream read(String path, String blockId, boolean b1, boolean b2) throws IOException {
		return track(Files.newInputStream(block(path, blockId)));
	}

	public boolean exists(String path, String blockId) {
		return Files.exists(block(path, blockId));
	}

	public void delete(List<String> paths, String blockId, boolean b) throws IOException {
		for (String path : paths) {
			Files.deleteIfExists(block(path, blockId));
		}
	}

	private synchronized <T extends Closeable> T track(T stream) {
		opened.add(stream);
		return stream;
	}

	synchronized void reset() {
		for (Closeable stream : opened) {
			try {
				stream.close();
			}
			catch (IOException e) {
				// already unusable
			}
		}
		opened.clear();
	}

	private Path block(String path, String blockId) {
		return dir.resolve(path + "." + blockId);
	}
}
