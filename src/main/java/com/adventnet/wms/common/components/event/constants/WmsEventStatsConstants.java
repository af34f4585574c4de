package com.adventnet.wms.common.components.event.constants;

/**
 * What WmsEvent reports to its metric listener: operation_name and type of the stat wms_events_usage.
 */
public class WmsEventStatsConstants {

	public enum EventCreation {
		NEW("new"), DUPLICATE("duplicate");

		private final String name;

		EventCreation(String name) {
			this.name = name;
		}

		public static String getOperationName() {
			return "creation";
		}

		public String getName() {
			return name;
		}
	}

	public enum EventWrap {
		JSON("json");

		private final String name;

		EventWrap(String name) {
			this.name = name;
		}

		public static String getOperationName() {
			return "wrap";
		}

		public String getName() {
			return name;
		}
	}

	public enum EventMethodInvocation {
		SIGN("sign"), ENABLE_TRACE("enabletrace"), TRACK_OPR("trackopr");

		private final String name;

		EventMethodInvocation(String name) {
			this.name = name;
		}

		public static String getOperationName() {
			return "method_invocation";
		}

		public String getName() {
			return name;
		}
	}
}
