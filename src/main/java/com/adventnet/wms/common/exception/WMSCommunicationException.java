package com.adventnet.wms.common.exception;

public class WMSCommunicationException extends WMSException {

	public WMSCommunicationException(String message) {
		super(message);
	}
}
