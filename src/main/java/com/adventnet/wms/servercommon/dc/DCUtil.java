package com.adventnet.wms.servercommon.dc;

public class DCUtil {

	/**
	 * @return the numeric DC id, or -1 when the id is unset or not a number
	 */
	static int getDCIdAsInt(String dcId) {
		try {
			return Integer.parseInt(dcId.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
