package com.adventnet.wms.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Blocking HTTP client, one instance per request. Parameters are sent form-encoded (non-String values as
 * HttpDataWraper.getString); doGet/doPost answer the body decoded by HttpDataWraper.getObject.
 */
public class HttpConnection
{
	private final String url;
	private final int readTimeout;
	private final int connectTimeout;
	private final Map<String, String> params = new LinkedHashMap<>();
	private final Map<String, String> headers = new LinkedHashMap<>();
	private int statusCode = -1;

	public HttpConnection(String url)
	{
		this(url, 0, 0);
	}

	public HttpConnection(String url, int readTimeoutMs, int connectTimeoutMs)
	{
		this.url = url;
		this.readTimeout = readTimeoutMs;
		this.connectTimeout = connectTimeoutMs;
	}

	public void addHeader(String name, String value)
	{
		headers.put(name, value);
	}

	public void addParameter(String name, Object value)
	{
		params.put(name, value instanceof String ? (String) value : HttpDataWraper.getString(value));
	}

	public Object doGet() throws Exception
	{
		String query = encodeParams();
		HttpURLConnection con = open(query.isEmpty() ? url : url + (url.indexOf('?') < 0 ? "?" : "&") + query, "GET");
		return readBody(con);
	}

	public Object doPost() throws Exception
	{
		return readBody(postForm());
	}

	public Object doPost(Hashtable<String, String> params, Hashtable<String, String> headers) throws Exception
	{
		this.params.putAll(params);
		this.headers.putAll(headers);
		return doPost();
	}

	/** multipart/form-data POST of the parameters and the given files (part name -> file; may be null). */
	public Object doPost(Hashtable<String, String> params, Hashtable<String, String> headers, Map<String, File> files) throws Exception
	{
		this.params.putAll(params);
		this.headers.putAll(headers);
		String boundary = "----wms" + UUID.randomUUID().toString().replace("-", "");
		HttpURLConnection con = open(url, "POST");
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try (OutputStream os = con.getOutputStream()) {
			for (Map.Entry<String, String> p : this.params.entrySet()) {
				os.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p.getKey() + "\"\r\n\r\n" + p.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
			}
			if (files != null) {
				for (Map.Entry<String, File> f : files.entrySet()) {
					os.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f.getKey() + "\"; filename=\"" + f.getValue().getName()
							+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
					Files.copy(f.getValue().toPath(), os);
					os.write("\r\n".getBytes(StandardCharsets.UTF_8));
				}
			}
			os.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		}
		return readBody(con);
	}

	public int getStatusCode()
	{
		return statusCode;
	}

	/** POSTs the parameters and returns the response stream; getStatusCode() is then set. */
	public InputStream getStream() throws Exception
	{
		HttpURLConnection con = postForm();
		statusCode = con.getResponseCode();
		return statusCode >= 400 ? con.getErrorStream() : con.getInputStream();
	}

	/** A POST connection with the headers and timeouts applied, not yet connected: the caller writes the body. */
	public URLConnection getConnection() throws Exception
	{
		HttpURLConnection con = open(url, "POST");
		String length = headers.get("Content-Length");
		if (length != null) {
			con.setFixedLengthStreamingMode(Long.parseLong(length));   // the JDK drops a Content-Length header
		}
		return con;
	}

	private HttpURLConnection postForm() throws IOException
	{
		HttpURLConnection con = open(url, "POST");
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream os = con.getOutputStream()) {
			os.write(encodeParams().getBytes(StandardCharsets.UTF_8));
		}
		return con;
	}

	private HttpURLConnection open(String target, String method) throws IOException
	{
		HttpURLConnection con = (HttpURLConnection) new URL(target).openConnection();
		con.setRequestMethod(method);
		con.setReadTimeout(readTimeout);
		con.setConnectTimeout(connectTimeout);
		con.setDoOutput("POST".equals(method));
		for (Map.Entry<String, String> h : headers.entrySet()) {
			con.setRequestProperty(h.getKey(), h.getValue());
		}
		return con;
	}

	private Object readBody(HttpURLConnection con) throws IOException
	{
		statusCode = con.getResponseCode();
		InputStream is = statusCode >= 400 ? con.getErrorStream() : con.getInputStream();
		if (is == null) {
			return null;
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = is) {
			in.transferTo(body);
		}
		return HttpDataWraper.getObject(body.toString(StandardCharsets.UTF_8));
	}

	private String encodeParams()
	{
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> p : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(p.getKey(), StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(p.getValue(), StandardCharsets.UTF_8));
		}
		return sb.toString();
	}
}
