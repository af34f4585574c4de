package com.adventnet.wms.servercommon.stats.influx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.wms.servercommon.WmsNode;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;

/**
 * An external DC (dc.conf dctype=external): stats go to the admin's https://adminurl/uploadstats.do (here a
 * stand-in on 127.0.0.51:7551); queues of 2 entries (conf) so that later lines wait in spill files.
 */
public class StatsExternalDCTest
{
	@Test
	public void linesGoAtOnceAndAFailedUploadIsSentAgain() throws Exception
	{
		File dir = Files.createTempDirectory("statsext").toFile();
		File keys = new File(dir, "admin.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
				"-alias", "admin", "-dname", "CN=127.0.0.51", "-ext", "san=ip:127.0.0.51", "-validity", "2",
				"-keystore", keys.getPath(), "-storepass", "secret").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new FileInputStream(keys), "secret".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(store, "secret".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(store);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

		String run = "r" + System.currentTimeMillis();
		CountDownLatch release = new CountDownLatch(1);
		List<String> received = new CopyOnWriteArrayList<>();
		HttpHandler upload = exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes());
			boolean first = body.contains(run + "a ") && !received.contains("failed");
			if (first) {	// the first upload of "a" fails, once the other lines are queued behind it
				received.add("failed");
				try {
					release.await(10, TimeUnit.SECONDS);
				}
				catch (InterruptedException e) {
				}
			}
			else {
				received.add(body);
			}
			exchange.sendResponseHeaders(first ? 500 : 200, -1);
			exchange.close();
		};
		HttpsServer admin = admin(tls, upload);
		try {
			StatsHome.boot("dctype=external\nadminurl=127.0.0.51:7551\ncountry=IN\nregion=south",
					"qsize=2\nperiodiccollector=false\nprofilerinterval=600000");
			for (int i = 0; i < 20; i++) {	// the first line of each queue (db) is sent at once
				assertTrue(StatsDB.record("test_ext" + i, "test_ext,run=" + run + i + " v=1"));
				assertTrue(i + " in " + received, await(received, "run=" + run + i + " ", 5000));
			}
			assertTrue(StatsDB.record("test_ext", "test_ext,run=" + run + "a v=1"));
			assertTrue(await(received, "failed", 5000));
			for (String line : new String[] {"b", "c", "d"}) {	// b and c spill to files, d stays in memory
				assertTrue(StatsDB.record("test_ext", "test_ext,run=" + run + line + " v=1"));
			}
			release.countDown();
			for (String line : new String[] {"a", "b", "c", "d"}) {
				assertTrue(line + " in " + received, await(received, "run=" + run + line + " ", 5000));
			}
			admin.stop(0);	// an upload that cannot connect is sent again once the admin is back
			assertTrue(StatsDB.record("test_ext", "test_ext,run=" + run + "e v=1"));
			Thread.sleep(1000);
			admin = admin(tls, upload);
			assertTrue("e in " + received, await(received, "run=" + run + "e ", 5000));
		}
		finally {
			admin.stop(0);
			WmsNode.delete(dir.toPath());
		}
	}

	private static HttpsServer admin(SSLContext tls, HttpHandler upload) throws IOException
	{
		HttpsServer admin = HttpsServer.create(new InetSocketAddress("127.0.0.51", 7551), 0);
		admin.setHttpsConfigurator(new HttpsConfigurator(tls));
		admin.createContext("/uploadstats.do", upload);
		admin.start();
		return admin;
	}

	private static boolean await(List<String> received, String text, long ms) throws InterruptedException
	{
		long end = System.currentTimeMillis() + ms;
		while (!String.join("", received).contains(text) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		return String.join("", received).contains(text);
	}
}
