// Part of the backend stand-in (see StubServer): the second-hand market (opencampus/trade).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The API of the second-hand market (opencampus/trade), answered from the store. The trades
 * ("market.trades") keep the fields the app reads: id, userid, username, xm (the poster's name),
 * createTime, type ("0" wanted, "1" offered), title, content, the counts countEye, countMessage
 * and countZan, and img1 to img5, the names of the pictures, which are kept in memory and served
 * under imgUrl. Every answer carries errcode, "0" when it succeeded.
 */
public class MarketApi {

	private static final String IMG_PATH = "opencampus/trade/img/";

	static void register(StubServer server) {
		Store store = server.store;
		Map<String, byte[]> pictures = new ConcurrentHashMap<String, byte[]>();

		// A page of the trades, the newest first.
		server.route("POST", "opencampus/trade/list", req -> {
			int page = Integer.parseInt(req.param("page"));
			int limit = Integer.parseInt(req.param("limit"));
			JsonArray result = new JsonArray();
			synchronized (store) {
				JsonArray trades = store.list("market.trades");
				for (int i = trades.size() - 1 - (page - 1) * limit; i >= 0 && result.size() < limit; i--) {
					result.add(trades.get(i).deepCopy());
				}
			}
			JsonObject answer = answer(0);
			answer.addProperty("imgUrl", "http://m.campus.example/" + IMG_PATH);
			answer.add("result", result);
			return answer;
		});
		// A trade, opened: each opening counts a view.
		server.route("POST", "opencampus/trade/getTrade", req -> {
			JsonObject trade;
			synchronized (store) {
				trade = store.find("market.trades", "id", req.param("id"));
				if (trade == null) {
					return answer(1);
				}
				trade.addProperty("countEye", trade.get("countEye").getAsInt() + 1);
				trade = trade.deepCopy();
			}
			JsonObject answer = answer(0);
			answer.addProperty("imgUrl", "http://m.campus.example/" + IMG_PATH);
			answer.add("dto", trade);
			return answer;
		});
		server.route("GET", IMG_PATH + "([^/]+)", req -> pictures.get(req.group(1)));

		// A new trade, or a change of one of the user's own (with its id); its pictures, when
		// sent, replace the earlier ones.
		server.route("POST", "opencampus/trade/saveTrade", req -> {
			JsonObject user = store.find("users", "username", req.param("username"));
			if (user == null) {
				return answer(1);
			}
			synchronized (store) {
				JsonObject trade;
				if (req.param("id") != null) {
					trade = store.find("market.trades", "id", req.param("id"));
					if (trade == null || !trade.get("username").getAsString().equals(req.param("username"))) {
						return answer(1);
					}
				} else {
					trade = new JsonObject();
					trade.addProperty("userid", user.get("userId").getAsString());
					trade.addProperty("username", req.param("username"));
					trade.addProperty("xm", user.get("name").getAsString());
					trade.addProperty("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
					trade.addProperty("countEye", 0);
					trade.addProperty("countMessage", 0);
					trade.addProperty("countZan", 0);
					store.add("market.trades", "id", trade);
				}
				trade.addProperty("title", req.param("title"));
				trade.addProperty("content", req.param("content"));
				trade.addProperty("type", req.param("type"));
				if (!req.files.isEmpty()) {
					int n = 0;
					for (Map.Entry<String, byte[]> file : req.files.entrySet()) {
						String fileName = req.fileNames.get(file.getKey());
						String name = store.nextId() + (fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')) : "");
						pictures.put(name, file.getValue());
						trade.addProperty("img" + ++n, name);
					}
					for (n++; n <= 5; n++) {
						trade.remove("img" + n);
					}
				}
			}
			return answer(0);
		});
		// Deleting a trade: only its poster may.
		server.route("POST", "opencampus/trade/delTrade", req -> {
			synchronized (store) {
				JsonObject trade = store.find("market.trades", "id", req.param("id"));
				if (trade == null || !trade.get("username").getAsString().equals(req.param("username"))) {
					return answer(1);
				}
				store.list("market.trades").remove(trade);
			}
			return answer(0);
		});
		// The user's page: the name and the number of trades posted; the app has no way to reply
		// to a trade, so the number of replies is 0.
		server.route("POST", "opencampus/trade/userInfo", req -> {
			JsonObject user = store.find("users", "username", req.param("username"));
			if (user == null) {
				return answer(1);
			}
			int posts = 0;
			for (JsonElement e : store.list("market.trades")) {
				posts += e.getAsJsonObject().get("username").getAsString().equals(req.param("username")) ? 1 : 0;
			}
			JsonObject answer = answer(0);
			JsonObject info = new JsonObject();
			info.addProperty("name", user.get("name").getAsString());
			answer.add("user", info);
			answer.addProperty("data1", posts);
			answer.addProperty("data2", 0);
			return answer;
		});
	}

	private static JsonObject answer(int errcode) {
		JsonObject answer = new JsonObject();
		answer.addProperty("errcode", errcode);
		return answer;
	}
}
