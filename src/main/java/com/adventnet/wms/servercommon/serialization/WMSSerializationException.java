/*
 * Checked exception for serialization errors; it carries only a message.
 */
package com.adventnet.wms.servercommon.serialization;

public class WMSSerializationException extends Exception {
	
	public WMSSerializationException(String msg) {
		super(msg);
	}

}
