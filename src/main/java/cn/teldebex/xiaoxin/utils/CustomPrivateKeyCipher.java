package cn.teldebex.xiaoxin.utils;

import java.nio.charset.Charset;
import java.util.Base64;

/**
 * The encoding the client and the server share for the login key: the UTF-8 bytes of the text
 * are XORed with the bytes of the private key (repeated), then written as URL-safe Base64
 * without padding, so the result can stand in a URL path. decrypt is the server's half.
 */
public class CustomPrivateKeyCipher {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final byte[] key;

	public CustomPrivateKeyCipher(String privateKey) {
		this.key = privateKey.getBytes(UTF8);
	}

	public String encrypt(String text) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(xor(text.getBytes(UTF8)));
	}

	public String decrypt(String encoded) {
		return new String(xor(Base64.getUrlDecoder().decode(encoded)), UTF8);
	}

	private byte[] xor(byte[] data) {
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			out[i] = (byte) (data[i] ^ key[i % key.length]);
		}
		return out;
	}
}
