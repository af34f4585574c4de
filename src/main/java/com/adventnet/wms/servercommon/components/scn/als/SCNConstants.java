/*
 * Names and codes for callback traffic between servers over WCP: the connection pool and context,
 * plus integer data types that mark what a message carries; sendCBEvent sends
 * STORE_AND_SEND_CB_REQUEST_TO_API through the scn-isc pool.
 */
package com.adventnet.wms.servercommon.components.scn.als;

public class SCNConstants {

	public static class WCP {

		public static final String  ISC_CONN_POOL = "scn-isc";

		public static final String ISC_CONTEXT = "scn/callback";

		public static class DataType {

			public static final int STORE_AND_SEND_CB_REQUEST_TO_API = 1;

			public static final int SEND_CB_REQUEST_TO_API = 2;

			public static final int UPDATE_CB_RESPONSE = 3;

			public static final int HANDLE_CB_RESPONSE = 4;

		}

	}

}
