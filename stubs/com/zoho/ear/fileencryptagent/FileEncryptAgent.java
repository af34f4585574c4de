// Stand-in for Zoho EAR's FileEncryptAgent (encryption at rest): AES/CBC streams, a random IV written first,
// the key SHA-256 of the auth token given to setAuthToken and the entity id.
package com.zoho.ear.fileencryptagent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class FileEncryptAgent {
	private static final FileEncryptAgent INSTANCE = new FileEncryptAgent();
	private static final SecureRandom RANDOM = new SecureRandom();
	private static volatile String authToken;

	public static FileEncryptAgent getInstance() {
		return INSTANCE;
	}

	public static void setAuthToken(String token) {
		authToken = token;
	}

	public OutputStream getEncryptOutputStream(String entityId, OutputStream out, boolean b, String refreshToken) throws IOException, GeneralSecurityException {
		byte[] iv = new byte[16];
		RANDOM.nextBytes(iv);
		out.write(iv);
		return new CipherOutputStream(out, cipher(Cipher.ENCRYPT_MODE, entityId, iv));
	}

	public InputStream getDecryptInputStream(String entityId, InputStream in, boolean b, String refreshToken) throws IOException, GeneralSecurityException {
		byte[] iv = in.readNBytes(16);
		if (iv.length != 16) {
			throw new IOException("Encrypted stream too short");
		}
		return new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE, entityId, iv));
	}

	// Padded blocks: the last one is written only when the encrypting stream is closed.
	private static Cipher cipher(int mode, String entityId, byte[] iv) throws GeneralSecurityException {
		if (authToken == null) {
			throw new GeneralSecurityException("Auth token not set");
		}
		byte[] key = MessageDigest.getInstance("SHA-256").digest((authToken + entityId).getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher;
	}
}
