// Stand-in for Zoho's APM agent (com.zoho.instrument): a Tokyo Cabinet call that records nothing.
package com.zoho.instrument.common;

public class TCBCall extends CommonCall {
	public static TCBCall newInstance(String[] destIps) {
		return new TCBCall();
	}

	public void setOperation(int operation) {
	}

	public void setKey(String key) {
	}
}
