package com.adventnet.wms.servercommon;

import com.adventnet.wms.servercommon.runtime.RuntimeAdmin;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * A node (WmsServer) in its own JVM on 127.0.0.n: a temp copy of server/ as server.home, a temp wmsdata.home, and a
 * hosts file that maps this host's name to 127.0.0.n (so ServerUtil's server IP is that address). It runs in the
 * temp dir; output goes to node.log there.
 */
public class WmsNode implements AutoCloseable
{
	public final String ip;
	public final int port;
	public final File dir;
	public final File home;
	private final List<String> props;
	private Process process;

	/** n: last octet of the loopback address; props: extra JVM options such as "-Dwms.port=7071". */
	public WmsNode(int n, int port, String... props) throws IOException
	{
		this.ip = "127.0.0." + n;
		this.port = port;
		this.props = Arrays.asList(props);
		this.dir = Files.createTempDirectory("wmsnode" + n + "-").toFile();
		this.home = new File(dir, "server");
		copy(new File("server").toPath(), home.toPath());
	}

	public static void copy(Path from, Path to) throws IOException
	{
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				}
				else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	public String address()
	{
		return ip + ":" + port;
	}

	/** This node's answer for one runtime, asked the way another node asks it (RuntimeAdmin.postInfo to /runtime). */
	public Hashtable runtime(String runtime, Map<String, ?> params)
	{
		Hashtable servers = new Hashtable();
		servers.put(address(), "");
		Hashtable rkeys = new Hashtable();
		rkeys.put(runtime, new Hashtable<>(params));
		return (Hashtable) ((Hashtable) RuntimeAdmin.postInfo(servers, rkeys).get(address())).get(runtime);
	}

	public WmsNode start() throws Exception
	{
		File hosts = new File(dir, "hosts");
		Files.writeString(hosts.toPath(), ip + " " + InetAddress.getLocalHost().getHostName() + "\n127.0.0.1 localhost\n");
		List<String> cmd = new ArrayList<>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("@" + new File("bin/jvm.options").getAbsolutePath());
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add("-Dserver.home=" + home);
		cmd.add("-Dwmsdata.home=" + new File(dir, "wmsdata"));
		cmd.add("-Djdk.net.hosts.file=" + hosts);
		cmd.add("-Dwms.port=" + port);
		cmd.addAll(props);
		cmd.add("com.adventnet.wms.servercommon.WmsServer");
		process = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "node.log")).start();
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			if (!process.isAlive()) {
				throw new IllegalStateException("node " + ip + " exited " + process.exitValue() + ":\n" + log());
			}
			try (Socket s = new Socket(ip, port)) {
				if (runtime("cli", Map.of("command", "usage", "_role", "admin")) != null) {	// its runtimes start after the grid join
					return this;
				}
			}
			catch (IOException | RuntimeException notYet) {
				// not listening, or no answer yet
			}
			Thread.sleep(200);
		}
		throw new IllegalStateException("node " + ip + " does not answer its runtimes on " + port + ":\n" + log());
	}

	public String log() throws IOException
	{
		return Files.readString(new File(dir, "node.log").toPath(), StandardCharsets.UTF_8);
	}

	/** SIGTERM (the node's shutdown hook runs); returns the exit code, or -1 if it had to be killed. */
	public int stop() throws InterruptedException
	{
		process.destroy();
		if (process.waitFor(60, TimeUnit.SECONDS)) {
			return process.exitValue();
		}
		process.destroyForcibly().waitFor();
		return -1;
	}

	@Override
	public void close() throws Exception
	{
		if (process != null && process.isAlive()) {
			stop();
		}
		delete(dir.toPath());
	}

	public static void delete(Path dir) throws IOException
	{
		try (Stream<Path> files = Files.walk(dir)) {
			files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}
}
