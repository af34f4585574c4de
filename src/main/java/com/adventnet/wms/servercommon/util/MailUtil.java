package com.adventnet.wms.servercommon.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends an HTML mail over plain SMTP to the relay named by the system properties
 * mail.smtp.host (default localhost), mail.smtp.port (default 25) and mail.from.
 */
public class MailUtil {
	private static final Logger LOGGER = Logger.getLogger(MailUtil.class.getName());

	public static void send(String subject, String htmlBody, String toAddress) {
		String host = System.getProperty("mail.smtp.host", "localhost");
		int port = WMSUtil.getInteger(System.getProperty("mail.smtp.port"), 25);
		String from = System.getProperty("mail.from", "wms@" + host);
		try (Socket socket = new Socket(host, port)) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			reply(in, 220);
			command(out, in, "HELO " + InetAddress.getLocalHost().getHostName(), 250);
			command(out, in, "MAIL FROM:<" + from + ">", 250);
			command(out, in, "RCPT TO:<" + toAddress + ">", 250);
			command(out, in, "DATA", 354);
			String body = htmlBody.replace("\r\n", "\n").replace("\n", "\r\n").replace("\r\n.", "\r\n..");
			command(out, in, "From: " + from + "\r\nTo: " + toAddress + "\r\nSubject: " + subject
					+ "\r\nMIME-Version: 1.0\r\nContent-Type: text/html; charset=UTF-8\r\n\r\n" + body + "\r\n.", 250);
			command(out, in, "QUIT", 221);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unable to send mail \"" + subject + "\" to " + toAddress + " through " + host + ":" + port, e);
		}
	}

	private static void command(Writer out, BufferedReader in, String line, int expected) throws IOException {
		out.write(line + "\r\n");
		out.flush();
		reply(in, expected);
	}

	private static void reply(BufferedReader in, int expected) throws IOException {
		String line;
		do {
			line = in.readLine();
			if (line == null) {
				throw new IOException("SMTP connection closed");
			}
		} while (line.length() > 3 && line.charAt(3) == '-');
		if (!line.startsWith(String.valueOf(expected))) {
			throw new IOException("SMTP: expected " + expected + ", got " + line);
		}
	}
}
