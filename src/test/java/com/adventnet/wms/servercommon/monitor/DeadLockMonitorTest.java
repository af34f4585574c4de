package com.adventnet.wms.servercommon.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.wms.servercommon.components.threadinfo.ThreadsMonitorRuntime;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/** Two threads in a real monitor deadlock, found by a DeadLockMonitor subclass and shown by the threadinfo runtime. */
public class DeadLockMonitorTest
{
	private static Thread a;
	private static Thread b;

	@BeforeClass
	public static void deadlock()
	{
		Object first = new Object();
		Object second = new Object();
		CountDownLatch both = new CountDownLatch(2);
		a = lockInTurn("dl-a", first, second, both);
		b = lockInTurn("dl-b", second, first, both);
	}

	@Test
	public void threadinfoRuntimeAnswersWhileStartedWithTheDeadlockWhenDetailed() throws Exception
	{
		ThreadsMonitorRuntime threadinfo = new ThreadsMonitorRuntime();
		assertEquals(Map.of(), threadinfo.getInfo(new Hashtable<>()));	// nothing before opr=start
		while (a.getState() != Thread.State.BLOCKED || b.getState() != Thread.State.BLOCKED) {
			Thread.sleep(10);
		}
		Hashtable detailed = threadinfo.getInfo(new Hashtable<>(Map.of("opr", "start", "detailed", "true")));
		assertEquals(Set.of(a.getId(), b.getId()), ((Map) detailed.get("DeadLock")).keySet());
		assertTrue((Long) ((Map) detailed.get("Current Thread Stat")).get("Blocked Count") >= 2);
		assertTrue(threadinfo.getInfo(new Hashtable<>()).containsKey("Maximum Thread Stat"));
		assertEquals(Map.of(), threadinfo.getInfo(new Hashtable<>(Map.of("opr", "stop"))));
	}

	@Test
	public void monitorFindsTheDeadlockMailsItDumpsTheThreadsAndFailsTheServerCheck() throws Exception
	{
		File data = Files.createTempDirectory("deadlock").toFile();
		System.setProperty("wmsdata.home", data.getPath());
		System.setProperty("mail.smtp.host", "127.0.0.72");
		System.setProperty("mail.smtp.port", "7720");
		try (ServerSocket smtp = new ServerSocket(7720, 1, InetAddress.getByName("127.0.0.72"))) {
			smtp.setSoTimeout(20000);
			CompletableFuture<Boolean> serverCheck = new CompletableFuture<>();
			DeadLockMonitor monitor = new DeadLockMonitor(0, true, "ops@monitor.test") {
				public void setServerCheckStatus(boolean status)
				{
					serverCheck.complete(status);
				}
			};
			monitor.setDaemon(true);
			monitor.start();

			String mail = receiveMail(smtp);
			assertTrue(mail, mail.contains("RCPT TO:<ops@monitor.test>") && mail.contains("Subject: Alert - DeadLock!!!"));
			assertTrue(mail, mail.contains("\"dl-a\"") && mail.contains("\"dl-b\"") && mail.contains("BLOCKED on"));
			assertFalse(serverCheck.get(20, TimeUnit.SECONDS));
			File[] dumps = new File(data, "threaddump").listFiles();
			assertEquals(1, dumps.length);
			String dump = Files.readString(dumps[0].toPath(), StandardCharsets.ISO_8859_1);
			assertTrue(dump, dump.startsWith("\"") && dump.contains("\"dl-a\"") && dump.contains("\"DeadLockMonitor/\""));	// text lines
		}
	}

	private static Thread lockInTurn(String name, Object first, Object second, CountDownLatch both)
	{
		Thread t = new Thread(() -> {
			synchronized (first) {
				both.countDown();
				try {
					both.await();
				}
				catch (InterruptedException e) {
					return;
				}
				synchronized (second) {
				}
			}
		}, name);
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** One SMTP session: answers each command as a relay does; returns the client's lines. */
	private static String receiveMail(ServerSocket smtp) throws Exception
	{
		StringBuilder got = new StringBuilder();
		try (Socket s = smtp.accept()) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			OutputStream out = s.getOutputStream();
			out.write("220 test\r\n".getBytes());
			boolean data = false;
			for (String line; (line = in.readLine()) != null; ) {
				got.append(line).append('\n');
				String reply = data ? (line.equals(".") ? "250 queued" : null) : line.equals("DATA") ? "354 go" : line.equals("QUIT") ? "221 bye" : "250 ok";
				data = data ? !line.equals(".") : line.equals("DATA");
				if (reply != null) {
					out.write((reply + "\r\n").getBytes());
				}
				if (line.equals("QUIT")) {
					break;
				}
			}
		}
		return got.toString();
	}
}
