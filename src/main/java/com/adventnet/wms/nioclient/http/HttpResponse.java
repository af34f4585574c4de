package com.adventnet.wms.nioclient.http;

/**
 * The status of an HTTP response: code and reason phrase (code -1 and the failure when no response could be read).
 */
public class HttpResponse
{
	private final int responseCode;
	private final String responseMessage;

	HttpResponse(int responseCode, String responseMessage)
	{
		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}
}
