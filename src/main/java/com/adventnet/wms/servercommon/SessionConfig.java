package com.adventnet.wms.servercommon;

/**
 * Helds data about session config 
 *
 */
public class SessionConfig 
{
	/**WMS client to be in chat*/
	public static final long CHAT_ENABLED = 1<<0;
	/**WMS should get presence*/
	public static final long PRESENCE_CHAT =  1<<1;
	/**MDM Client to get subscribed for client's presence*/
	public static final long PRESENCE_PERSONAL =  1<<2;
	/**MDM Client to get subscribed for org's presence*/
	public static final long PRESENCE_ORG =  1<<3;
	/**Sign if client can be loadbalanced*/
	public static final long LOADBALANCED = 1<<4;
	/**Multi Platform*/
	public static final long MP_ENABLED = 1<<5;
	/**Cross Product Messges*/
	public static final long CROSS_PRD_MSG_ENABLED = 1<<6;
	/**Multidevice Parent*/
	public static final long MD_PARENT = 1<<7;
	/**Multidevice Child*/
	public static final long MD_CHILD = 1<<8;
	/**Transient PEX*/
	public static final long TRANSIENT_PEX = 1<<9;
	/**App notification enabled*/
	public static final long APPNOTIFY = 1<<10;
}
