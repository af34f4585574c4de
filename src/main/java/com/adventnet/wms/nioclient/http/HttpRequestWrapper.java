package com.adventnet.wms.nioclient.http;

/**
 * What a listener gets with each event: the request and, once read, its response.
 */
public class HttpRequestWrapper
{
	private final HttpRequest request;
	private volatile HttpResponse response;

	HttpRequestWrapper(HttpRequest request)
	{
		this.request = request;
	}

	public HttpRequest getRequest()
	{
		return request;
	}

	public HttpResponse getResponse()
	{
		return response;
	}

	void setResponse(HttpResponse response)
	{
		this.response = response;
	}
}
