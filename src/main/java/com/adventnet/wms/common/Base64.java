package com.adventnet.wms.common;

import java.nio.charset.StandardCharsets;

/**
 * Standard (RFC 4648, padded) base64 of UTF-8 text and of bytes.
 */
public class Base64 {

	public static String encode(String s) {
		return encodeByte(s.getBytes(StandardCharsets.UTF_8));
	}

	public static String decode(String s) {
		return new String(java.util.Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
	}

	public static String encodeByte(byte[] b) {
		return java.util.Base64.getEncoder().encodeToString(b);
	}
}
