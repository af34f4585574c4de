/*
 * Integer codes naming the accepted authentication kinds; 0 through 6 are consecutive, while
 * TOKEN_PAIR sits apart at 10.
 */
package com.adventnet.wms.servercommon;

public class WMSAuthTypes {

	public static final int DEFAULT		= 0;
	public static final int AUTH_TOKEN	= 1;
	public static final int PORTAL_USER	= 2;
	public static final int SS_TICKET 	= 3;
	public static final int ANNON_AUTH 	= 4;
	public static final int PEX_AUTH 	= 5;
	
	public static final int PORTAL_SST 	= 6;
	
	public static final int TOKEN_PAIR = 10;
}
