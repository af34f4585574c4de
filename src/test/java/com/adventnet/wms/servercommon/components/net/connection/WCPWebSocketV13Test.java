package com.adventnet.wms.servercommon.components.net.connection;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;

import org.junit.Test;

/** The client's frames: the 64-bit length form, and a masked frame leaving the caller's bytes (kept for a retry) as they were. */
public class WCPWebSocketV13Test
{
	@Test
	public void frames() throws Exception
	{
		WCPWebSocketV13 ws = new WCPWebSocketV13("ws://127.0.0.10:7100/wcpsrv", null);
		byte[] big = ws.new WriteFrame(WCPWebSocketV13.OPCode.BINARY, new byte[70000], false).getBytes();
		assertArrayEquals(new byte[] {127, 0, 0, 0, 0, 0, 1, 0x11, 0x70}, Arrays.copyOfRange(big, 1, 10));
		byte[] packet = {1, 2, 3, 4, 5};
		ws.new WriteFrame(WCPWebSocketV13.OPCode.BINARY, packet);
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, packet);
	}
}
