/*
 * Integer pub-sub error codes numbered 1 to 3; none of them is zero.
 */
package com.adventnet.wms.servercommon.constants;

public class PubSubErrorCodes {
     
	public static final int AUTH_FAILURE=1;
	public static final int WSID_MISMATCH=2; 
	public static final int WSID_NOT_PRESENT=3;
	
	
}
