// Part of the backend stand-in (see StubServer): log-in and the accounts' own data.
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cn.teldebex.xiaoxin.utils.CustomPrivateKeyCipher;

/**
 * Log-in, answered from the users of the store.
 */
public class AccountApi {

	/** The key the app's ContactServiceImpl encodes the log-in key with. */
	static final String CIPHER_KEY = "<CIPHER_KEY_PLACEHOLDER>";

	static void register(StubServer server) {
		Store store = server.store;
		// login/<key>: the key holds {"username", "password"}; the answer is a ContactDTO.
		server.route("GET", "xiaoxun/services/lexin/login/([^/]+)", req -> {
			JsonObject key = JsonParser.parseString(new CustomPrivateKeyCipher(CIPHER_KEY).decrypt(req.group(1)))
					.getAsJsonObject();
			JsonObject user = store.find("users", "username", key.get("username").getAsString());
			JsonObject answer = new JsonObject();
			if (user == null || !user.get("password").getAsString().equals(key.get("password").getAsString())) {
				answer.addProperty("success", false);
				answer.addProperty("message", "用户名或密码错误");
				return answer;
			}
			answer = user.deepCopy();
			answer.remove("password");
			answer.addProperty("success", true);
			return answer;
		});
		// The version the app compares its own with (an AppVersionDTO).
		server.route("GET", "xiaoxun/services/lexin/config/android-version", req -> store.object("androidVersion"));
	}
}
