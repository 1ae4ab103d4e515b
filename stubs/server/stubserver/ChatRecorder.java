// Part of the backend stand-in (see StubServer): the private messages the XMPP server (prosody, see stubs/prosody) relays, as the backend records them for the conversation list.
package stubserver;

import cn.teldebex.xiaoxin.service.xmpp.XmppConnectTool;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The backend keeps a session of its own on the XMPP server for each user (resource "backend",
 * available, so the server hands it every chat message sent to the user, as it does the user's
 * app) and records each chat message in chat.messages of the store it follows: from, to, the
 * group "id:fieldId" of a group message, the text and kind of its body, the time in seconds. The
 * group relay (GroupRelay) records the group messages it hands on. The sessions open when the
 * stand-in starts and live as long as the process; the state they record into is that of the
 * latest server.
 */
public class ChatRecorder {

	private static final String HOST = "127.0.0.1";
	private static final String RESOURCE = "backend";
	/** A group message ends with "[$#" group id "[#$#]" group name "#$]true". */
	static final Pattern GROUP = Pattern.compile("\\[\\$#(.*)\\[#\\$#\\](.*)#\\$\\]true$", Pattern.DOTALL);

	private static volatile Store current;
	private static final Set<String> listening = new HashSet<String>();

	private ChatRecorder() {
	}

	/** Records into this store from now on; opens the group relay and the users' sessions. */
	static void follow(Store store) {
		current = store;
		GroupRelay.open();
		listen(store);
	}

	/** The store recorded into. */
	static Store current() {
		return current;
	}

	/**
	 * Opens the sessions of the users that have none yet, registering their accounts; stops at
	 * the first that fails (no XMPP server running).
	 */
	static synchronized void listen(Store store) {
		for (JsonElement e : store.list("users")) {
			String uid = e.getAsJsonObject().get("userId").getAsString();
			if (listening.contains(uid)) {
				continue;
			}
			XMPPConnection connection = XmppAccounts.connection(HOST);
			try {
				XmppAccounts.register(uid);
				connection.connect();
				connection.addPacketListener(new Recorder(uid), new PacketTypeFilter(Message.class));
				connection.login(uid, XmppConnectTool.DEFAULT_XMPP_PSW, RESOURCE);
			} catch (Exception ex) {
				if (connection.isConnected()) {
					connection.disconnect();
				}
				return;
			}
			listening.add(uid);
		}
	}

	/** Records the chat messages delivered to one user. */
	private static class Recorder implements PacketListener {
		private final String uid;

		Recorder(String uid) {
			this.uid = uid;
		}

		@Override
		public void processPacket(Packet packet) {
			Message message = (Message) packet;
			Store store = current;
			if (message.getBody() == null || message.getType() == Message.Type.error || store == null
					|| GroupRelay.JID.equals(StringUtils.parseBareAddress(message.getFrom()))) {
				return;
			}
			String body = message.getBody();
			String groupId = null;
			Matcher group = GROUP.matcher(body);
			if (group.find()) {
				groupId = group.group(1);
				body = body.substring(0, group.start());
			}
			JsonObject bean = bean(body);
			if (bean != null) {
				record(store, uuid(message), StringUtils.parseName(message.getFrom()), uid, groupId, bean);
			}
		}
	}

	/** The JSON of a message body (without its group ending), or null if it is none or a system message. */
	static JsonObject bean(String body) {
		JsonObject bean;
		try {
			bean = JsonParser.parseString(body).getAsJsonObject();
		} catch (RuntimeException e) {
			return null;
		}
		return bean.has("sys") && bean.get("sys").getAsInt() > 0 ? null : bean;
	}

	/** The id the app gave the message (its "id" property). */
	static String uuid(Message message) {
		Object id = message.getProperty("id");
		return id != null ? id.toString() : message.getPacketID();
	}

	/** Records the message from one user to another, once. */
	static void record(Store store, String uuid, String from, String to, String groupId, JsonObject bean) {
		synchronized (store) {
			for (JsonElement e : store.list("chat.messages")) {
				JsonObject r = e.getAsJsonObject();
				if (r.get("uuid").getAsString().equals(uuid) && r.get("to").getAsString().equals(to)) {
					return;
				}
			}
			JsonObject record = new JsonObject();
			record.addProperty("uuid", uuid);
			record.addProperty("from", from);
			record.addProperty("to", to);
			record.addProperty("groupId", groupId);
			record.add("msg", bean.get("msg"));
			record.addProperty("t", bean.has("t") ? bean.get("t").getAsInt() : 0);
			record.addProperty("dateline", System.currentTimeMillis() / 1000);
			store.add("chat.messages", "id", record);
		}
	}

	/**
	 * The id up to which the user deleted (list chat.removed) or read (chat.reads) the
	 * conversation of that key ("u" uid, or "g" and the group's "id:fieldId", marked as "g" id), 0
	 * if never.
	 */
	private static long upTo(Store store, String list, String uid, String key) {
		long upTo = 0;
		for (JsonElement e : store.list(list)) {
			JsonObject mark = e.getAsJsonObject();
			String k = mark.get("key").getAsString();
			if (mark.get("uid").getAsString().equals(uid) && (key.equals(k) || key.startsWith(k + ":"))) {
				upTo = Math.max(upTo, mark.get("upTo").getAsLong());
			}
		}
		return upTo;
	}

	/** The key of the recorded message's conversation for the user (see upTo). */
	private static String key(JsonObject r, String uid) {
		return !r.get("groupId").isJsonNull() ? "g" + r.get("groupId").getAsString()
				: "u" + (r.get("to").getAsString().equals(uid) ? r.get("from") : r.get("to")).getAsString();
	}

	/** Whether the recorded message to the user is new: after the user last read its conversation. */
	static boolean unread(Store store, String uid, JsonObject r) {
		return r.get("id").getAsLong() > upTo(store, "chat.reads", uid, key(r, uid));
	}

	/**
	 * The user's conversations, latest first, as pages of limit: one per person (uid, name, role)
	 * or group (type "forum", forumId and fieldId from its "id:fieldId"), with its last message
	 * and the number of unread messages to the user as its new messages, each without the messages
	 * up to its deletion by the user.
	 */
	static JsonArray conversations(Store store, String uid, int page, int limit) {
		listen(store);
		Map<String, JsonObject> latest = new LinkedHashMap<String, JsonObject>();
		Map<String, Integer> toUser = new HashMap<String, Integer>();
		synchronized (store) {
			for (JsonElement e : store.list("chat.messages")) {
				JsonObject r = e.getAsJsonObject();
				boolean toMe = r.get("to").getAsString().equals(uid);
				if (!toMe && !r.get("from").getAsString().equals(uid)) {
					continue;
				}
				String key = key(r, uid);
				if (r.get("id").getAsLong() <= upTo(store, "chat.removed", uid, key)) {
					continue;
				}
				latest.remove(key);
				latest.put(key, r);
				if (toMe && unread(store, uid, r)) {
					toUser.put(key, (toUser.containsKey(key) ? toUser.get(key) : 0) + 1);
				}
			}
		}
		List<String> keys = new ArrayList<String>(latest.keySet());
		Collections.reverse(keys);
		JsonArray answer = new JsonArray();
		for (String key : keys.subList(Math.min((page - 1) * limit, keys.size()), Math.min(page * limit, keys.size()))) {
			JsonObject r = latest.get(key);
			JsonObject item = new JsonObject();
			if (key.startsWith("g")) {
				String[] id = key.substring(1).split(":");
				JsonObject forum = store.find("chat.forums", "id", id[0]);
				item.addProperty("type", "forum");
				item.addProperty("forumId", Long.parseLong(id[0]));
				item.addProperty("fieldId", id.length > 1 ? Long.parseLong(id[1]) : 3);
				item.add("name", forum == null ? null : forum.get("name"));
			} else {
				JsonObject peer = store.user(key.substring(1));
				item.addProperty("uid", key.substring(1));
				item.add("name", peer.get("name"));
				item.add("role", peer.get("role"));
			}
			item.add("msg", r.get("msg"));
			item.add("dateline", r.get("dateline"));
			item.addProperty("newCount", toUser.containsKey(key) ? toUser.get(key) : 0);
			answer.add(item);
		}
		return answer;
	}
}
