package com.adventnet.wms.nioclient.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An HTTP/1.1 request run asynchronously by connect() on an EventDispatcher thread, reporting to its listener.
 * With registerStreamWrite() the body is streamed chunked: the listener's onWriteRefill supplies each part
 * through writeToStream until it passes isLast.
 */
public class HttpRequest
{
	private static final Logger LOGGER = Logger.getLogger(HttpRequest.class.getName());

	private final String host;
	private final int port;
	private final String method;
	private final HttpRequestEventListener listener;
	private final HttpRequestWrapper wrapper = new HttpRequestWrapper(this);
	private final Map<String, String> headers = new LinkedHashMap<>();
	private String requestURI = "/";
	private int readTimeout;
	private boolean streamWrite;

	private OutputStream out;
	private boolean written;
	private boolean lastWritten;

	public HttpRequest(String host, int port, String method, HttpRequestEventListener listener)
	{
		this.host = host;
		this.port = port;
		this.method = method;
		this.listener = listener;
	}

	public void setRequestURI(String uri)
	{
		this.requestURI = uri;
	}

	public void setReadTimeout(int ms)
	{
		this.readTimeout = ms;
	}

	public void registerStreamWrite()
	{
		streamWrite = true;
	}

	public void addHeader(String name, String value)
	{
		headers.put(name, value);
	}

	public void connect()
	{
		EventDispatcher.dispatch(this::run);
	}

	/** Called from onWriteRefill: sends data as one chunk; isLast ends the body. */
	public void writeToStream(byte[] data, boolean isLast) throws IOException
	{
		if (data.length > 0) {
			out.write((Integer.toHexString(data.length) + "\r\n").getBytes(StandardCharsets.US_ASCII));
			out.write(data);
			out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
		}
		if (isLast) {
			out.write("0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			lastWritten = true;
		}
		written = true;
	}

	private void run()
	{
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port));
			socket.setSoTimeout(readTimeout);
			out = new BufferedOutputStream(socket.getOutputStream());
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Unable to connect to {0}:{1} : {2}", new Object[]{host, port, e.toString()});
			close(socket);
			listener.onConnectError(wrapper);
			return;
		}
		try {
			listener.onConnect(wrapper);
			if (submit()) {
				readResponse(socket);
			}
		} finally {
			close(socket);
			listener.onDisconnect(wrapper);
		}
	}

	private boolean submit()
	{
		try {
			if (streamWrite) {
				headers.putIfAbsent("Transfer-Encoding", "chunked");
			}
			StringBuilder head = new StringBuilder(method).append(' ').append(requestURI).append(" HTTP/1.1\r\n");
			head.append("Host: ").append(host).append(':').append(port).append("\r\n");
			for (Map.Entry<String, String> h : headers.entrySet()) {
				head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
			}
			out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
			while (streamWrite && !lastWritten) {
				written = false;
				listener.onWriteRefill(wrapper);
				if (!written) {
					throw new IOException("Nothing written on write refill");
				}
			}
			out.flush();
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Unable to submit request to {0}:{1}{2} : {3}", new Object[]{host, port, requestURI, e.toString()});
			listener.onSubmitError(wrapper);
			return false;
		}
		listener.onSubmit(wrapper);
		return true;
	}

	/** Reads the status line and headers; the response is then complete for the listener. */
	private void readResponse(Socket socket)
	{
		try {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			String status = readLine(in);
			String[] parts = status.split(" ", 3);
			if (parts.length < 2 || !parts[0].startsWith("HTTP/")) {
				throw new IOException("Invalid status line: " + status);
			}
			wrapper.setResponse(new HttpResponse(Integer.parseInt(parts[1]), parts.length > 2 ? parts[2] : ""));
			while (!readLine(in).isEmpty()) {
				// headers are not used by the listeners
			}
		} catch (SocketTimeoutException e) {
			wrapper.setResponse(new HttpResponse(-1, "Read timeout"));
			listener.onReadTimeout(wrapper);
			return;
		} catch (IOException | NumberFormatException e) {
			wrapper.setResponse(new HttpResponse(-1, e.toString()));
			listener.onResponseError(wrapper);
			return;
		}
		listener.onResponse(wrapper);
	}

	private static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = in.read(); b != '\n'; b = in.read()) {
			if (b < 0) {
				throw new EOFException("Connection closed");
			}
			if (b != '\r') {
				line.write(b);
			}
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	private static void close(Socket socket)
	{
		try {
			socket.close();
		} catch (IOException e) {
			LOGGER.log(Level.FINE, "close", e);
		}
	}
}
