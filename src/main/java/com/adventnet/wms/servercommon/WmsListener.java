package com.adventnet.wms.servercommon;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The node's HTTP/1.1 listener: blocking sockets, one thread per connection, handlers registered per path.
 * A handler either answers with Request.respond(...) (the connection then serves the next request), or takes
 * the raw streams (e.g. a WebSocket upgrade): then the socket is its own and the listener leaves it alone.
 */
public class WmsListener implements Runnable
{
	private static Logger logger = Logger.getLogger(WmsListener.class.getName());

	public interface Handler
	{
		void handle(Request req) throws Exception;
	}

	public static class Request
	{
		public String method;
		public String path;
		public String version;
		public Hashtable<String, String> params = new Hashtable<>();
		public Hashtable<String, String> headers = new Hashtable<>();	// names in lower case
		public byte[] body = new byte[0];
		public Socket socket;
		public InputStream in;
		public OutputStream out;
		private boolean responded = false;

		public String getParameter(String name)
		{
			return params.get(name);
		}

		public String getHeader(String name)
		{
			return headers.get(name.toLowerCase());
		}

		public void respond(int status, String contentType, byte[] data) throws IOException
		{
			String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + contentType
					+ "\r\nContent-Length: " + data.length + "\r\n\r\n";
			out.write(head.getBytes(StandardCharsets.ISO_8859_1));
			out.write(data);
			out.flush();
			responded = true;
		}

		public void respond(int status, String text) throws IOException
		{
			respond(status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static ConcurrentHashMap<String, Handler> handlers = new ConcurrentHashMap<>();

	private final ServerSocket server;

	public static void register(String path, Handler handler)
	{
		handlers.put(path, handler);
	}

	public static WmsListener start(String ip, int port) throws IOException
	{
		WmsListener listener = new WmsListener(new ServerSocket(port, 200, InetAddress.getByName(ip)));
		new Thread(listener, "WmsListener-" + ip + ":" + port).start();
		logger.info("WmsListener listening on " + ip + ":" + port);
		return listener;
	}

	private WmsListener(ServerSocket server)
	{
		this.server = server;
	}

	public void close() throws IOException
	{
		server.close();
	}

	@Override
	public void run()
	{
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				new Thread(() -> serve(socket), "WmsListener-conn-" + socket.getRemoteSocketAddress()).start();
			}
			catch (IOException e) {
				if (!server.isClosed()) {
					logger.log(Level.WARNING, "WmsListener accept failed", e);
				}
			}
		}
	}

	private void serve(Socket socket)
	{
		boolean owned = true;
		try {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			Request req;
			while ((req = read(in, out)) != null) {
				req.socket = socket;
				req.out = out;
				Handler handler = handlers.get(req.path);
				try {
					if (handler == null) {
						req.respond(404, "no handler for " + req.path);
					}
					else {
						handler.handle(req);
					}
				}
				catch (Exception e) {
					logger.log(Level.SEVERE, "WmsListener handler failed for " + req.path, e);
					if (!req.responded) {
						req.respond(500, "" + e);
					}
				}
				if (!req.responded) {
					owned = false;	// the handler took the socket
					return;
				}
				if ("close".equalsIgnoreCase(req.getHeader("connection")) || "HTTP/1.0".equals(req.version)) {
					return;
				}
			}
		}
		catch (Exception e) {
			logger.fine("WmsListener connection ended: " + e);
		}
		finally {
			if (owned) {
				try {
					socket.close();
				}
				catch (IOException e) {
				}
			}
		}
	}

	/** Reads one request; null at end of stream. */
	private static Request read(InputStream in, OutputStream out) throws IOException
	{
		String line = readLine(in);
		if (line == null) {
			return null;
		}
		String[] parts = line.split(" ");
		Request req = new Request();
		req.in = in;
		req.method = parts[0];
		req.version = parts.length > 2 ? parts[2] : "HTTP/1.0";
		String target = parts.length > 1 ? parts[1] : "/";
		int q = target.indexOf('?');
		req.path = q < 0 ? target : target.substring(0, q);
		if (q >= 0) {
			parseParams(target.substring(q + 1), req.params);
		}
		while ((line = readLine(in)) != null && !line.isEmpty()) {
			int c = line.indexOf(':');
			if (c > 0) {
				req.headers.put(line.substring(0, c).trim().toLowerCase(), line.substring(c + 1).trim());
			}
		}
		if ("100-continue".equalsIgnoreCase(req.getHeader("expect"))) {
			out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
		}
		String length = req.getHeader("content-length");
		if ("chunked".equalsIgnoreCase(req.getHeader("transfer-encoding"))) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			int size;
			while ((size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0) {
				body.write(in.readNBytes(size));
				readLine(in);
			}
			while ((line = readLine(in)) != null && !line.isEmpty()) {
				// trailers are ignored
			}
			req.body = body.toByteArray();
		}
		else if (length != null) {
			req.body = in.readNBytes(Integer.parseInt(length));
		}
		String type = req.getHeader("content-type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			parseParams(new String(req.body, StandardCharsets.UTF_8), req.params);
		}
		return req;
	}

	private static void parseParams(String query, Hashtable<String, String> params)
	{
		for (String pair : query.split("&")) {
			if (!pair.isEmpty()) {
				int e = pair.indexOf('=');
				String name = URLDecoder.decode(e < 0 ? pair : pair.substring(0, e), StandardCharsets.UTF_8);
				params.put(name, e < 0 ? "" : URLDecoder.decode(pair.substring(e + 1), StandardCharsets.UTF_8));
			}
		}
	}

	private static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n') {
			if (b != '\r') {
				line.write(b);
			}
		}
		if (b == -1 && line.size() == 0) {
			return null;
		}
		return line.toString(StandardCharsets.UTF_8);
	}
}
