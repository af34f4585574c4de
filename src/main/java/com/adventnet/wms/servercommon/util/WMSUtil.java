package com.adventnet.wms.servercommon.util;

import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.components.net.util.WCPUtil;

public class WMSUtil {

	public static int getInteger(String value, int defaultValue) {
		try {
			return value == null ? defaultValue : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static long getLong(String value, long defaultValue) {
		return WCPUtil.parseLong(value, defaultValue);
	}

	public static class HumanReadable {

		public static String getDuration(long millis) {
			return ServerUtil.getDuration(millis);
		}

		/**
		 * @param brief true gives the rounded largest unit (e.g. "2.5 Hours"), false the exact breakdown "1d 2h 3m 4s 5ms"
		 */
		public static String getDuration(long millis, boolean brief) {
			if (brief) {
				return ServerUtil.getDuration(millis);
			}
			return String.format("%dd %dh %dm %ds %dms", millis / 86400000, millis / 3600000 % 24, millis / 60000 % 60, millis / 1000 % 60, millis % 1000);
		}

		public static String getMemSize(long bytes) {
			return ServerUtil.getMemSize(bytes);
		}

		public static String getTime(long epochMillis) {
			return ServerUtil.getTimeFormat(epochMillis);
		}
	}
}
