/*
 * Result object that a filter's rkey hook returns, built by chaining setters. It carries a target
 * pool name and either one ip or a map of ips. Its redirect and drop flags start false, and
 * nothing here switches them back off.
 */
package com.adventnet.wms.servercommon.components.net;

import java.util.Hashtable;
import java.util.Set;

public class WCPFilterResponse {
	private String poolName = null;
	private String ip = null;
	private boolean isFrwdRequest = false;
	private boolean dropRequest = false;
	/**
	 * Null until setIps is called; the map reference is stored as given.
	 */
	private Hashtable<String, Set<String>> ips = null;
	
	public WCPFilterResponse setPoolName(String poolName) {
		this.poolName = poolName;
		return this;
	}

	public WCPFilterResponse setIp(String ip) {
		this.ip = ip;
		return this;
	}

	public WCPFilterResponse setAsRedirect() {
		this.isFrwdRequest = true;
		return this;
	}
	
	public WCPFilterResponse setIps(Hashtable<String,Set<String>> ips) {
		this.ips = ips;
		return this;
	}
	
	public WCPFilterResponse dropRequest() {
		this.dropRequest = true;
		return this;
	}
	
	public String getPoolName() {
		return this.poolName;
	}
	
	public String getIp() {
		return this.ip;
	}
	
	public Hashtable<String,Set<String>> getIps() {
		return this.ips;
	}
	
	public boolean doRedirect() {
		return this.isFrwdRequest;
	}
	
	public boolean isDroppedRequest() {
		return this.dropRequest;
	}
}
