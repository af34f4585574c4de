/*
 * Chooses a serialization back end by type name and mode, with overloads that default the type to
 * FST and the mode to atomic.
 */
package com.adventnet.wms.servercommon.serialization;

public class WMSSerializationFactory {

	public static WMSSerialization getInstance(String type, int mode) throws WMSSerializationException {
		// Any type other than "FST", including "JDK" or an unknown name, yields JDKSerialization,
		// and a null type throws NullPointerException from the string switch.
		switch (type) {
			case WMSSerialization.TYPE_FST: {
				return new FSTSerialization(mode);
			}
			default: {
				return new JDKSerialization(mode);
			}
		}
	}

	public static WMSSerialization getInstance(String type) throws WMSSerializationException {
		return getInstance(type, WMSSerialization.MODE_ATOMIC);
	}

	public static WMSSerialization getInstance(int mode) throws WMSSerializationException {
		return getInstance(WMSSerialization.TYPE_FST, mode);
	}

	public static WMSSerialization getInstance() throws WMSSerializationException {
		return getInstance(WMSSerialization.MODE_ATOMIC);
	}
	
}
