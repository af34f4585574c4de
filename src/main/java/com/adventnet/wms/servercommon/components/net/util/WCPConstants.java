package com.adventnet.wms.servercommon.components.net.util;

import com.adventnet.wms.servercommon.dc.DC;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class WCPConstants {

	public enum ClientType {
		API, SERVER
	}

	public static class PacketType {

		/**
		 * The packet type codes of {@link WCPPacketTypes} as the names used in logs and WCP stats tags.
		 */
		public static String getPacketTypeString(int packetType) {
			switch (packetType) {
				case WCPPacketTypes.DATA: return "data";
				case WCPPacketTypes.ACK: return "ack";
				case WCPPacketTypes.META: return "meta";
				case WCPPacketTypes.NOTIFY: return "notify";
				case WCPPacketTypes.CONTROL: return "control";
				case WCPPacketTypes.FORWARD: return "forward";
				case WCPPacketTypes.REQUEST: return "request";
				case WCPPacketTypes.RESPONSE: return "response";
				case WCPPacketTypes.IDB.DATA: return "idb-data";
				case WCPPacketTypes.IDB.CB_DATA: return "idb-cb-data";
				case WCPPacketTypes.IDB.REQUEST: return "idb-request";
				case WCPPacketTypes.IDB.RESPONSE: return "idb-response";
				case WCPPacketTypes.IDB.CB_NOTIFY: return "idb-cb-notify";
				case WCPPacketTypes.CB_REQUEST: return "cb-request";
				case WCPPacketTypes.CB_RESPONSE: return "cb-response";
				default: return "unknown(" + packetType + ")";
			}
		}
	}

	public static class CONTROL {

		public static String getName(int controlType) {
			switch (controlType) {
				case 1: return "pause-datastream";
				case 2: return "resume-datastream";
				case 5: return "redirect";
				default: return "control(" + controlType + ")";
			}
		}
	}

	public static class BQDrainStatus {

		/**
		 * The result codes of WCPDispatcher/WCPServerConnPool.clearBQData.
		 */
		public static String getStats(int drainStatus) {
			switch (drainStatus) {
				case 0: return "drained";
				case 1: return "pool not found";
				case 2: return "no BufferedQueue for the position of the ip";
				case 3: return "ip not in the seeds of the pool";
				case -1: return "not executed";
				default: return "unknown(" + drainStatus + ")";
			}
		}
	}

	public static class INFO {

		public static final List<String> WCPINFO_ORDER = Collections.unmodifiableList(Arrays.asList("PoolName", "ServerType",
				"RemoteServerType", "RemoteCluster", "Context", "SeedsMap", "Port", "LB_Tech", "isAREnabled", "isCVDependent",
				"isSSLBased", "isSelfConnEnabled", "CallBackHandler Core-Max PoolSize", "ResponseHandler Core-Max PoolSize",
				"IDBCallBackHandler Core-Max PoolSize", "BufferedQueue Size", "Min ConnectionPerIp", "Max ConnectionPerIp",
				"Max DataPerConnection"));
	}

	public static class IDB {

		public static class DcNames {

			/**
			 * The DCs this node knows from conf/dc.conf: its own (dcid) and its DR DC (drdcid).
			 */
			public static boolean isValidDcName(String dcName) {
				return dcName.equals(DC.getDCId()) || dcName.equals(DC.getDrDCId());
			}
		}
	}
}
