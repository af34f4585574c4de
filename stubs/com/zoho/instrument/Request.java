// Stand-in for Zoho's APM agent (com.zoho.instrument): a traced request that records nothing.
package com.zoho.instrument;

public class Request {
	public void setRequestType(int type) {
	}

	public void setURL(String url) {
	}

	public void setStartTime(long time) {
	}

	public void setActualStartTime(long time) {
	}

	public void complete() {
	}

	public void complete(Exception ex) {
	}
}
