package com.adventnet.wms.servercommon.components.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.WmsNode;
import com.adventnet.wms.servercommon.dc.DC;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The NBM map (which node backs up to which): Backup and NBMObject, and grid event 4 handing it to the NBMHandler. */
public class NBMTest
{
	private static Map<String, List<String>> nbm() throws Exception
	{
		String self = InetAddress.getLocalHost().getHostAddress();
		return new HashMap<>(Map.of("bo", List.of("10.0.0.9"), self, List.of("10.0.0.2", "10.0.0.3"), "10.0.0.4", List.of(self)));
	}

	@Test
	public void backupAndNBMObjectAnswerFromTheMap() throws Exception
	{
		assertTrue(Backup.updateNBM(nbm()));
		NBMObject object = new NBMObject(nbm());
		assertEquals(List.of("10.0.0.2", "10.0.0.3"), Backup.getServers());
		assertEquals(Backup.getServers(), object.getServers());
		assertEquals("10.0.0.4", Backup.getBackupServer());
		assertEquals("10.0.0.4", object.getNBMObjectServer());
		assertEquals(List.of("10.0.0.9"), Backup.getSeedsList());
		assertEquals(List.of("10.0.0.9"), object.getSeedsList());
		assertNull(Backup.getServers("10.0.0.7"));
		assertNull(object.getNBMObjectServer("10.0.0.7"));
	}

	@Test
	public void gridEvent4ReachesTheRegisteredNBMHandler() throws Exception
	{
		// the admin server only has to confirm the grid access key it hands out (operation 12)
		HttpServer admin = HttpServer.create(new InetSocketAddress("127.0.0.41", 7401), 0);
		admin.createContext("/verifyAccessKey.do", ex -> {
			ex.sendResponseHeaders(200, 5);
			ex.getResponseBody().write("valid".getBytes());
			ex.close();
		});
		admin.start();
		File dir = Files.createTempDirectory("nbmtest").toFile();
		WmsNode.copy(new File("server").toPath(), new File(dir, "server").toPath());
		Files.writeString(new File(dir, "server/conf/dc.conf").toPath(), "dcid=dc1\ncluster=wms-local\nadminurl=127.0.0.41:7401\n");
		System.setProperty("server.home", new File(dir, "server").getPath());
		try {
			DC.registerNBMHandler(new NBMHandler() {
				public boolean updateNBM(Map<String, List<String>> nbmMap)
				{
					return Backup.updateNBM(nbmMap);
				}
			});
			assertTrue(DC.handleGridOperation(Map.of("opr", "12", "x-serverseckey", "secret"), Map.of("x-gackey", "gac")));
			Map<String, List<String>> event = Map.of("bo", List.of("10.0.0.8"), "10.0.0.5", List.of("10.0.0.6"));
			DC.handleGridOperation(Map.of("opr", "1", "x-gackey", "gac"), Map.of("event-type", "4", "event-value", HttpDataWraper.getString(event)));
			assertEquals(List.of("10.0.0.8"), Backup.getSeedsList());
			assertEquals(List.of("10.0.0.6"), Backup.getServers("10.0.0.5"));
		}
		finally {
			admin.stop(0);
		}
	}
}
