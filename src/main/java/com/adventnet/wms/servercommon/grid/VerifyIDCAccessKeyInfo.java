package com.adventnet.wms.servercommon.grid;

import java.util.Map;

/**
 * The answer of the admin server to an IDC access key check (DC.verifyIDCAccessKeyAndGetData):
 * {"data": <the key's data>, "status": <int>, "message": ...}; status 1 = failed here or no answer.
 */
public class VerifyIDCAccessKeyInfo {

	private final String data;
	private final int status;
	private final String message;

	public VerifyIDCAccessKeyInfo(String data, int status, String message) {
		this.data = data;
		this.status = status;
		this.message = message;
	}

	public VerifyIDCAccessKeyInfo(Map adminResponse) {
		this((String) adminResponse.get("data"), Integer.parseInt(String.valueOf(adminResponse.get("status"))),
				(String) adminResponse.get("message"));
	}

	public String getData() {
		return data;
	}

	public int getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}
}
