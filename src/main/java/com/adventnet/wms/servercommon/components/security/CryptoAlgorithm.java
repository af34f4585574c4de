package com.adventnet.wms.servercommon.components.security;

public class CryptoAlgorithm {

	public enum ALGORITHM {
		AES
	}
}
