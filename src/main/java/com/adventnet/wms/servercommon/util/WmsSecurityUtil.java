package com.adventnet.wms.servercommon.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Decodes a wsid without the "NEN" prefix. Nothing in this tree produces such wsids, so they are read
 * as the prefixed form is, without its prefix: URL-encoded Base64 of "prd:sid:wmsid:config:orgid".
 */
public class WmsSecurityUtil {

	/**
	 * @return the decoded text, or null if the wsid cannot be decoded
	 */
	public static String decrypt(String wsid) {
		try {
			return new String(Base64.getDecoder().decode(URLDecoder.decode(wsid, StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
