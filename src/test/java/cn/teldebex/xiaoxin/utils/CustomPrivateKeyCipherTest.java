/*
 * Round-trips a log-in key JSON through CustomPrivateKeyCipher; the JSON holds characters that are
 * special in paths and URLs. The test checks that the output uses only letters, digits, underscore
 * and hyphen, and that only the same key string decrypts it.
 */
package cn.teldebex.xiaoxin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CustomPrivateKeyCipherTest {

	@Test
	public void loginKeyStandsInAPathAndOnlyTheSameKeyReadsIt() {
		String authKey = "{\"username\":\"张老师/01\",\"password\":\"p+w=?&\"}";
		String encoded = new CustomPrivateKeyCipher("<CIPHER_KEY_PLACEHOLDER>").encrypt(authKey);

		assertTrue(encoded, encoded.matches("[A-Za-z0-9_-]+"));
		assertEquals(authKey, new CustomPrivateKeyCipher("<CIPHER_KEY_PLACEHOLDER>").decrypt(encoded));
		assertNotEquals(authKey, new CustomPrivateKeyCipher("another key").decrypt(encoded));
	}
}
