package com.adventnet.wms.common;

import java.util.Hashtable;

/**
 * One entry of the services map that the admin server pushes (grid operation 13).
 */
public class WmsService {

	private final Hashtable<String, Object> serviceDetails;

	public WmsService(Hashtable<String, Object> serviceDetails) {
		this.serviceDetails = serviceDetails;
	}

	public Hashtable<String, Object> getServiceDetails() {
		return serviceDetails;
	}
}
