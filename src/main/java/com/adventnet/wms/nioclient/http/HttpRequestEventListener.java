package com.adventnet.wms.nioclient.http;

/**
 * Events of an HttpRequest, in order: onConnect (or onConnectError), onWriteRefill until the streamed body's
 * last part is written, onSubmit (or onSubmitError), onResponse (or onReadTimeout / onResponseError), and
 * onDisconnect once the connection was made.
 */
public interface HttpRequestEventListener
{
	void onConnectError(HttpRequestWrapper wrapper);

	void onReadTimeout(HttpRequestWrapper wrapper);

	void onConnect(HttpRequestWrapper wrapper);

	void onSubmit(HttpRequestWrapper wrapper);

	void onSubmitError(HttpRequestWrapper wrapper);

	void onResponse(HttpRequestWrapper wrapper);

	void onResponseError(HttpRequestWrapper wrapper);

	void onDisconnect(HttpRequestWrapper wrapper);

	void onWriteRefill(HttpRequestWrapper wrapper);
}
