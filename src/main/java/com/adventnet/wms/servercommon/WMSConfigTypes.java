package com.adventnet.wms.servercommon;

/**
 * Kinds of configuration kept by WMSConfManager; toString() is the column name in WmsConfig.
 */
public enum WMSConfigTypes {
	SERVERCONF("serverconf");

	private final String type;

	WMSConfigTypes(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return type;
	}
}
