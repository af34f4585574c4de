package com.adventnet.wms.servercommon.components.mdckms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.wms.servercommon.components.mdckms.servlet.RegisterMDCKey;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServletMapper;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.test.LocalNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import redis.clients.jedis.Jedis;

/**
 * The key ownership registry as a module uses it, on a node (dc1, 127.0.0.90) booted in this JVM without a grid, so
 * without a DR data centre to ask, against the Redis of scripts/redis.sh (DB 5).
 */
public class MultiDCKeyMgmtTest
{
	@Rule
	public Timeout timeout = Timeout.seconds(10);	// a Redis operation that waits for a pooled connection never returns

	@BeforeClass
	public static void boot() throws Exception
	{
		LocalNode.prepare(90, 7900);
		Files.writeString(Path.of(System.getProperty("server.home"), "conf", "dc.conf"), "dcid=dc1\ncluster=wms-mdckms\n");
		LocalNode.boot();
		MultiDCKeyMgmtHandler.initialize();
	}

	/** The key's hash as Redis holds it (after removing it first when fresh). */
	private static Map<String, String> hash(String key, boolean fresh)
	{
		try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			jedis.select(5);
			if (fresh) {
				jedis.del(key);
			}
			return jedis.hgetAll(key);
		}
	}

	/** A key this DC holds is answered from Redis; an unknown one needs the DR, and with none to ask nothing is claimed. */
	@Test
	public void registerAnswersAKnownKeyAndClaimsNoneWithoutTheDR() throws Exception
	{
		hash("mdc-reg", true);
		MultiDCKeyMgmtHandler.forceRegister("mdc-reg", Map.of("SEQUENCEID", "3", "STATECHANGETIME", "5", "APPUUID", "0", "STATE", "follower", "OWNERDC", "dc9"));
		assertEquals("dc9", MultiDCKeyMgmtHandler.register("mdc-reg").getOwnerDC());
		hash("mdc-new", true);
		try {
			MultiDCKeyMgmtHandler.register("mdc-new");
			fail("registered without asking the DR");
		}
		catch (Exception expected) {
			assertEquals(Map.of(), hash("mdc-new", false));
		}
	}

	/** The DR's register request reaches this DC's RegisterMDCKey servlet under the URI WCPManager sends. */
	@Test
	public void theRegisterServletIsMappedUnderTheRequestURI()
	{
		assertTrue(WCPServletMapper.getServlet("/registermdckey") instanceof RegisterMDCKey);
	}

	@Test
	public void forceRegisterLookupAndRemove() throws Exception
	{
		hash("mdc-force", true);
		MultiDCKeyMgmtHandler.forceRegister("mdc-force", new OwnershipObject(4, 42, 7, OwnershipState.follower, "dc2", Set.of(DC.getDCId())));
		OwnershipObject local = MultiDCKeyMgmtHandler.localLookup("mdc-force");
		assertEquals("dc2", local.getOwnerDC());
		assertEquals(OwnershipState.follower, local.getState());
		assertEquals(Set.of(DC.getDCId()), local.getFollowerDC());
		assertEquals(7, local.getAppUUID());
		assertEquals("4", MultiDCKeyMgmtHandler.lookup("mdc-force").get("SEQUENCEID"));
		MultiDCKeyMgmtHandler.forceRegisterAsOwner("mdc-force");
		assertEquals(DC.getDCId(), hash("mdc-force", false).get("OWNERDC"));
		MultiDCKeyMgmtHandler.remove("mdc-force");
		assertEquals(Map.of(), hash("mdc-force", false));
		assertNull(MultiDCKeyMgmtHandler.lookup("mdc-force"));
	}

	@Test
	public void forceRegisterAsOwnerDropsTheOldFollowers() throws Exception
	{
		hash("mdc-followers", true);
		MultiDCKeyMgmtHandler.forceRegister("mdc-followers", new OwnershipObject(2, 42, 0, OwnershipState.owner, DC.getDCId(), Set.of("dc2")));
		MultiDCKeyMgmtHandler.forceRegisterAsOwner("mdc-followers");
		assertNull(MultiDCKeyMgmtHandler.localLookup("mdc-followers").getFollowerDC());
	}

	/** Each operation hands its connection back: more operations than the pool's 8 connections all complete. */
	@Test
	public void operationsReturnTheirConnections() throws Exception
	{
		for (int i = 0; i < 10; i++) {
			assertNull(MultiDCKeyMgmtHandler.localLookup("mdc-none"));
		}
	}
}
