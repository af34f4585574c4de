/*
 * Fixed set of server-type constants in the type-safe enum style: the private constructor means
 * only these fourteen instances exist, so they can be compared by reference, and each carries the
 * lowercase name that getType and toString return.
 */
package com.adventnet.wms.servercommon;

public class WMSServerTypes {
	
	public static final WMSServerTypes	RSERVER		=	new WMSServerTypes("rserver");
	public static final WMSServerTypes	PSERVER		=	new WMSServerTypes("pserver");
	public static final WMSServerTypes	MPSERVER	=	new WMSServerTypes("mpserver");
	public static final WMSServerTypes	XMPPSERVER	=	new WMSServerTypes("xmppserver");
	public static final WMSServerTypes	ACSERVER	=	new WMSServerTypes("acserver");
	public static final WMSServerTypes	AWSERVER	=   new WMSServerTypes("awserver");
	public static final WMSServerTypes	DAVSERVER	=   new WMSServerTypes("davserver");
	public static final WMSServerTypes	IRSERVER	=  	new WMSServerTypes("irserver");
	public static final WMSServerTypes	NRSERVER	= 	new WMSServerTypes("nrserver");
	public static final WMSServerTypes	HSSERVER	= 	new WMSServerTypes("hsserver");
	public static final WMSServerTypes	MSSERVER	= 	new WMSServerTypes("msserver");
	public static final WMSServerTypes	WPNSERVER	= 	new WMSServerTypes("wpnserver");
	public static final WMSServerTypes	PSBSERVER	= 	new WMSServerTypes("psbserver");
	public static final WMSServerTypes	ZCASERVER	= 	new WMSServerTypes("zcaserver");
	
	/**
	 * Set once in the constructor and never changed, so each constant's name is fixed.
	 */
	private String type;
	
	private WMSServerTypes(String type) {
		this.type = type;
	}
	
	public String getType() {
		return type;
	}
	/**
	 * Appending "" changes nothing here because every constant passes a non-null name.
	 */
	public String toString() {
		return type+"";
	}
}
