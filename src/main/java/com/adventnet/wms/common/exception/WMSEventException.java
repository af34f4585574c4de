package com.adventnet.wms.common.exception;

public class WMSEventException extends WMSException {

	public WMSEventException(String message) {
		super(message);
	}
}
