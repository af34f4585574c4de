// Stand-in for Zoho's APM agent (com.zoho.instrument): a queue wait that records nothing.
package com.zoho.instrument.common;

public class QueueCall extends CommonCall {
	public static QueueCall newInstance(String[] destIps) {
		return new QueueCall();
	}

	public void setStartTime(long time) {
	}

	public void setActualStartTime(long time) {
	}
}
