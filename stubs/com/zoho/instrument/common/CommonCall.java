// Stand-in for Zoho's APM agent (com.zoho.instrument): base of the traced calls; records nothing.
package com.zoho.instrument.common;

public class CommonCall {
	public enum OperationType {
		READ, WRITE, DELETE
	}

	public void start() {
	}

	public void complete() {
	}

	public void complete(Exception ex) {
	}
}
