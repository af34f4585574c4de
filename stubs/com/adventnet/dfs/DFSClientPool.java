// Stand-in for Zoho DFS's DFSClientPool: hands out clients over a local directory, the system property dfs.home
// (default: <wmsdata.home, else java.io.tmpdir>/dfs).
package com.adventnet.dfs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class DFSClientPool {
	private static Path home;

	public static void initialize() throws IOException {
		String base = System.getProperty("wmsdata.home", System.getProperty("java.io.tmpdir"));
		home = Files.createDirectories(Paths.get(System.getProperty("dfs.home", base + File.separator + "dfs")));
	}

	public static DFSClient getDFSClient(String scopeId, String serviceName) {
		return new DFSClient(home.resolve(serviceName).resolve(scopeId));
	}

	// Blocks of a scope live in one place, whichever grid writes them.
	public static DFSClient getWriteDFSClientForGrid(String scopeId, String serviceName, String gridId) {
		return getDFSClient(scopeId, serviceName);
	}

	public static void returnDFSClient(DFSClient client) {
		client.reset();
	}
}
