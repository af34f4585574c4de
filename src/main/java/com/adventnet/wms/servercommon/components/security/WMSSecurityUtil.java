package com.adventnet.wms.servercommon.components.security;

import com.adventnet.wms.common.HttpDataWraper;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.logging.Logger;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts access tokens. The key of each (keyType, to, from) is derived from the grid's
 * secret ("secret" in the pushed _wmssecurityconf). Cipher text: Base64 of IV + AES/GCM output.
 */
public class WMSSecurityUtil {
	private static final Logger LOGGER = Logger.getLogger(WMSSecurityUtil.class.getName());
	private static final int IV_LENGTH = 12;
	private static final SecureRandom RANDOM = new SecureRandom();
	private static volatile String secret = null;

	public static void initialize(String props) {
		Map conf = (Map) HttpDataWraper.getObject(props);
		secret = conf == null ? null : (String) conf.get("secret");
		LOGGER.info("WMSSecurityUtil initialised=" + isInitialized());
	}

	public static boolean isInitialized() {
		return secret != null;
	}

	public static String encrypt(CryptoAlgorithm.ALGORITHM alg, String keyType, String to, String from, String plain) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		RANDOM.nextBytes(iv);
		byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, alg, keyType, to, from, iv).doFinal(plain.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + cipherText.length).put(iv).put(cipherText).array());
	}

	public static String decrypt(CryptoAlgorithm.ALGORITHM alg, String keyType, String to, String from, String cipherText) throws Exception {
		byte[] data = Base64.getDecoder().decode(cipherText);
		Cipher cipher = cipher(Cipher.DECRYPT_MODE, alg, keyType, to, from, Arrays.copyOf(data, IV_LENGTH));
		return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, CryptoAlgorithm.ALGORITHM alg, String keyType, String to, String from, byte[] iv) throws Exception {
		if (secret == null) {
			throw new IllegalStateException("WMSSecurityUtil is not initialised");
		}
		byte[] key = MessageDigest.getInstance("SHA-256").digest((secret + ":" + keyType + ":" + to + ":" + from).getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance(alg.name() + "/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, alg.name()), new GCMParameterSpec(128, iv));
		return cipher;
	}
}
