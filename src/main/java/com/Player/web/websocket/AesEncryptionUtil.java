package com.Player.web.websocket;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Device ids of list nodes: the node's identity encrypted with AES under a key from the client's flags. */
public class AesEncryptionUtil {

	/**
	 * @return hex of AES(key = MD5(customFlag + clientId), "type|nodeId|umid|channel"), or "" on failure
	 */
	public static String encryptDevId(String customFlag, int type, String clientId, String nodeId, String umid,
			int channel) {
		try {
			byte[] key = MessageDigest.getInstance("MD5")
					.digest((String.valueOf(customFlag) + String.valueOf(clientId)).getBytes(StandardCharsets.UTF_8));
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			byte[] out = c.doFinal((type + "|" + nodeId + "|" + umid + "|" + channel).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : out)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
