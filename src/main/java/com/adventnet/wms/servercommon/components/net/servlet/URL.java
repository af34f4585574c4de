/*
 * Pairs a route name and path with the WCPServlet that handles it, tagged with a module and
 * subModule that fall back to "default".
 */
package com.adventnet.wms.servercommon.components.net.servlet;

import com.adventnet.wms.common.CommonUtil;

public class URL {

	private String name = null;
	private String path = null;
	private String module = "default";
	private String subModule = "default";
	private WCPServlet wcpServlet = null;

	public URL(String name, String path, String module, String subModule, WCPServlet wcpServlet) {
		this.name = name;
		this.path = path;
		this.wcpServlet = wcpServlet;
		// An empty or null module or subModule keeps the "default" value instead of overwriting
		// it.
		if(!CommonUtil.isEmpty(module)) {
			this.module = module;
		}
		if(!CommonUtil.isEmpty(subModule)) {
			this.subModule = subModule;
		}
	}

	/**
	 * This constructor leaves module and subModule at "default".
	 */
	public URL(String name, String path, WCPServlet wcpServlet) {
		this.name = name;
		this.wcpServlet = wcpServlet;
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public String getModule() {
		return module;
	}

	public String getSubModule() {
		return subModule;
	}

	public WCPServlet getWcpServlet() {
		return wcpServlet;
	}
}
