package com.adventnet.wms.common.exception;

public class WMSTaskNotFoundException extends WMSException {

	public WMSTaskNotFoundException(String message) {
		super(message);
	}
}
