package com.adventnet.wms.servercommon.components.net.callback;

import com.adventnet.wms.servercommon.components.net.util.WCPPacket;

import java.io.Serializable;

/**
 * 
 *	This class provides encapsulation for various call back events
 *	in a keep-alive connection.
 *
 */
public class WCPCBEvent implements Serializable
{
	private String source;
	private String ip;
	private WCPPacket packet;
	
	WCPCBEvent(String poolName, String ip, WCPPacket packet)
	{
		source = poolName;
		this.ip = ip;
		this.packet = packet;
	}
	
	/**
	 * Gets the pool name of the WCP Library for which the specific call back event is a part of
	 * @return String pool name
	 */
	public String getSource()
	{
		return source;
	}
	
	/**
	 * Gets the IP from which the WCP Library received the call back event
	 * @return String IP
	 */
	public String getIP()
	{
		return ip;
	}
	
	/**
	 * Gets the WCPPacket received by the WCP Library for which the specific call back event is part of
	 * @return WCPPacket
	 */
	public WCPPacket getWCPPacket()
	{
		return packet;
	}
}
