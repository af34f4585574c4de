package com.adventnet.wms.common.websocket;

import com.adventnet.wms.common.exception.WMSCommunicationException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * RFC 6455 (version 13) client. connect() makes the opening handshake on the caller's thread, then a reading
 * thread hands text messages to the handler and answers pings. A failed connect or a broken connection reaches
 * the handler as onClose(-2), a closing handshake as onClose(-1), once per socket (like WCPWebSocketV13.Status).
 * With compression, permessage-deflate is offered and used when the server accepts it, as WCPWebSocketV13 does.
 */
class WebSocketClient extends WebSocket
{
	private static final Logger LOGGER = Logger.getLogger(WebSocketClient.class.getName());
	private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
	private static final byte[] DEFLATE_TAIL = {0, 0, (byte) 0xFF, (byte) 0xFF};
	private static final int CONTINUATION = 0, TEXT = 1, BINARY = 2, CLOSE = 8, PING = 9, PONG = 10;
	static final int CLOSED = -1, ABORTED = -2;

	private final URI uri;
	private final int port;
	private final boolean compression;
	private final Random random = new Random();

	private Socket socket;
	private InputStream in;
	private OutputStream out;
	private Thread reader;
	private Deflater deflater;
	private Inflater inflater;
	private boolean open;
	private boolean closeSent;
	private boolean closeReported;

	WebSocketClient(String url, boolean compression) throws WMSCommunicationException
	{
		try {
			this.uri = new URI(url);
		} catch (Exception e) {
			throw new WMSCommunicationException("Invalid url " + url);
		}
		if (!"ws".equals(uri.getScheme()) || uri.getHost() == null) {
			throw new WMSCommunicationException("Invalid url " + url);
		}
		this.port = uri.getPort() == -1 ? 80 : uri.getPort();
		this.compression = compression;
	}

	@Override
	public void connect() throws WMSCommunicationException
	{
		try {
			socket = new Socket(uri.getHost(), port);
			in = new BufferedInputStream(socket.getInputStream());
			out = new BufferedOutputStream(socket.getOutputStream());
			handshake();
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "WebSocket connect to {0} failed: {1}", new Object[]{uri, e.toString()});
			shut(ABORTED);
			return;
		}
		synchronized (this) {
			open = true;
		}
		if (handler != null) {
			handler.onOpen();
		}
		reader = new Thread(this::read, "WebSocket/" + uri);
		reader.setDaemon(true);
		reader.start();
	}

	private void handshake() throws Exception
	{
		String key = Base64.getEncoder().encodeToString(randomBytes(16));
		String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
		if (uri.getRawQuery() != null) {
			path += "?" + uri.getRawQuery();
		}
		StringBuilder req = new StringBuilder("GET ").append(path).append(" HTTP/1.1\r\n");
		req.append("Host: ").append(uri.getHost()).append(':').append(port).append("\r\n");
		req.append("Upgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Version: 13\r\n");
		req.append("Sec-WebSocket-Key: ").append(key).append("\r\n");
		if (compression) {
			req.append("Sec-WebSocket-Extensions: permessage-deflate\r\n");
		}
		for (Map.Entry<String, String> h : headers.entrySet()) {
			req.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
		}
		out.write(req.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
		out.flush();

		String status = readLine();
		String[] parts = status.split(" ");
		if (parts.length < 2 || !"101".equals(parts[1])) {
			throw new IOException("Handshake refused: " + status);
		}
		Map<String, String> resp = new HashMap<>();
		for (String line = readLine(); !line.isEmpty(); line = readLine()) {
			int i = line.indexOf(':');
			if (i > 0) {
				resp.put(line.substring(0, i).trim().toLowerCase(), line.substring(i + 1).trim());
			}
		}
		byte[] sha1 = MessageDigest.getInstance("SHA-1").digest((key + GUID).getBytes(StandardCharsets.ISO_8859_1));
		if (!"websocket".equalsIgnoreCase(resp.get("upgrade")) || !Base64.getEncoder().encodeToString(sha1).equals(resp.get("sec-websocket-accept"))) {
			throw new IOException("Invalid handshake response: " + status + " " + resp);
		}
		String ext = resp.get("sec-websocket-extensions");
		if (compression && ext != null && ext.startsWith("permessage-deflate")) {
			deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
			inflater = new Inflater(true);
		}
	}

	@Override
	public boolean write(String data) throws WMSCommunicationException
	{
		send(TEXT, data.getBytes(StandardCharsets.UTF_8));
		return true;
	}

	@Override
	public boolean writeBinary(byte[] data) throws WMSCommunicationException
	{
		send(BINARY, data);
		return true;
	}

	private synchronized void send(int opcode, byte[] payload) throws WMSCommunicationException
	{
		if (!open || closeSent) {
			throw new WMSCommunicationException("WebSocket not open: " + uri);
		}
		try {
			writeFrame(opcode, payload);
		} catch (IOException e) {
			closeSocket();
			throw new WMSCommunicationException("WebSocket write failed: " + e.getMessage());
		}
	}

	/** Sends the closing handshake; the reading thread reports onClose(-1) when the server answers. */
	@Override
	public void close()
	{
		synchronized (this) {
			if (!open || closeSent) {
				return;
			}
			closeSent = true;
			try {
				writeFrame(CLOSE, new byte[]{(byte) (1000 >> 8), (byte) (1000 & 0xFF)});
			} catch (IOException e) {
				closeSocket();
				return;
			}
		}
		if (reader != null && Thread.currentThread() != reader) {	// before the reading thread starts, it reads the answer and closes
			try {
				reader.join(5000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			closeSocket();
		}
	}

	// callers hold the lock
	private void writeFrame(int opcode, byte[] payload) throws IOException
	{
		int first = 0x80 | opcode;
		if (deflater != null && opcode < CLOSE) {
			payload = deflate(payload);
			first |= 0x40;
		}
		int len = payload.length;
		out.write(first);
		if (len < 126) {
			out.write(0x80 | len);
		} else if (len <= 0xFFFF) {
			out.write(0x80 | 126);
			out.write(len >>> 8);
			out.write(len);
		} else {
			out.write(0x80 | 127);
			for (int shift = 56; shift >= 0; shift -= 8) {
				out.write((int) ((long) len >>> shift));
			}
		}
		byte[] mask = randomBytes(4);
		byte[] masked = new byte[len];
		for (int i = 0; i < len; i++) {
			masked[i] = (byte) (payload[i] ^ mask[i & 3]);
		}
		out.write(mask);
		out.write(masked);
		out.flush();
	}

	private void read()
	{
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		boolean text = false;
		boolean compressed = false;
		int code = ABORTED;
		try {
			while (true) {
				int b0 = readByte();
				int b1 = readByte();
				int opcode = b0 & 0x0F;
				long len = b1 & 0x7F;
				if (len == 126) {
					len = (readByte() << 8) | readByte();
				} else if (len == 127) {
					len = 0;
					for (int i = 0; i < 8; i++) {
						len = (len << 8) | readByte();
					}
				}
				byte[] mask = (b1 & 0x80) != 0 ? readFully(4) : null;
				byte[] payload = readFully((int) len);
				if (mask != null) {
					for (int i = 0; i < payload.length; i++) {
						payload[i] ^= mask[i & 3];
					}
				}
				if (opcode == CLOSE) {
					synchronized (this) {
						if (!closeSent) {
							closeSent = true;
							writeFrame(CLOSE, payload.length >= 2 ? Arrays.copyOf(payload, 2) : new byte[0]);
						}
					}
					code = CLOSED;
					break;
				} else if (opcode == PING) {
					synchronized (this) {
						writeFrame(PONG, payload);
					}
					continue;
				} else if (opcode == PONG) {
					continue;
				} else if (opcode != CONTINUATION) {
					message.reset();
					text = opcode == TEXT;
					compressed = (b0 & 0x40) != 0;
				}
				message.write(payload);
				if ((b0 & 0x80) == 0) {
					continue;
				}
				byte[] data = compressed && inflater != null ? inflate(message.toByteArray()) : message.toByteArray();
				if (text && handler != null) {
					try {
						handler.onMessage(new String(data, StandardCharsets.UTF_8));
					} catch (RuntimeException e) {
						LOGGER.log(Level.WARNING, "WebSocket handler failed on a message from " + uri, e);
					}
				}
			}
		} catch (Exception e) {
			synchronized (this) {
				code = closeSent ? CLOSED : ABORTED;
			}
			LOGGER.log(Level.FINE, "WebSocket {0} read ended: {1}", new Object[]{uri, e.toString()});
		}
		shut(code);
	}

	private void shut(int code)
	{
		synchronized (this) {
			if (closeReported) {
				return;
			}
			closeReported = true;
			open = false;
			closeSocket();
			if (deflater != null) {
				deflater.end();
			}
			if (inflater != null) {
				inflater.end();
			}
		}
		if (handler != null) {
			handler.onClose(code);
		}
	}

	private void closeSocket()
	{
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			LOGGER.log(Level.FINE, "WebSocket close", e);
		}
	}

	private byte[] deflate(byte[] data)
	{
		deflater.setInput(data);
		ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length / 2 + 16);
		byte[] buf = new byte[8192];
		int n;
		do {
			n = deflater.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH);
			bos.write(buf, 0, n);
		} while (n == buf.length);
		byte[] deflated = bos.toByteArray();
		return Arrays.copyOf(deflated, deflated.length - DEFLATE_TAIL.length);   // RFC 7692 7.2.1
	}

	private byte[] inflate(byte[] data) throws DataFormatException
	{
		byte[] input = Arrays.copyOf(data, data.length + DEFLATE_TAIL.length);
		System.arraycopy(DEFLATE_TAIL, 0, input, data.length, DEFLATE_TAIL.length);
		inflater.setInput(input);
		ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length * 2 + 16);
		byte[] buf = new byte[8192];
		int n;
		while ((n = inflater.inflate(buf)) > 0) {
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}

	private int readByte() throws IOException
	{
		int b = in.read();
		if (b < 0) {
			throw new EOFException("Stream closed");
		}
		return b;
	}

	private byte[] readFully(int len) throws IOException
	{
		byte[] b = in.readNBytes(len);
		if (b.length < len) {
			throw new EOFException("Stream closed");
		}
		return b;
	}

	private String readLine() throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = readByte(); b != '\n'; b = readByte()) {
			if (b != '\r') {
				line.write(b);
			}
		}
		return line.toString(StandardCharsets.UTF_8);
	}

	private byte[] randomBytes(int len)
	{
		byte[] b = new byte[len];
		random.nextBytes(b);
		return b;
	}
}
