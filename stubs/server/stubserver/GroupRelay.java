// Part of the backend stand-in (see StubServer): the chat server's group relay, groupnull@iphone-feedback on the XMPP server (prosody, see stubs/prosody).
package stubserver;

import cn.teldebex.xiaoxin.service.xmpp.XmppConnectTool;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.regex.Matcher;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The relay of group messages: a session logged in as groupnull@iphone-feedback, the address the
 * app sends a group message to (the group "id:fieldId" and its name at the end of the body). A
 * message from a member of the group (chat.forums of the store ChatRecorder follows) goes on to
 * each other member from the relay, under the id the sender's app gave it (the XMPP server stamps
 * it and sends the receipts, see stubs/prosody/mod_chat_receipts.lua), and is recorded for them in
 * chat.messages. The session lives as long as the process.
 */
public class GroupRelay {

	private static final String HOST = "127.0.0.1";
	private static final String NAME = "groupnull";
	private static final String DOMAIN = "iphone-feedback";
	static final String JID = NAME + "@" + DOMAIN;

	private static XMPPConnection session;

	private GroupRelay() {
	}

	/** Logs the relay in, registering its account, unless it is; stays out when no XMPP server answers. */
	static synchronized void open() {
		if (session != null && session.isAuthenticated()) {
			return;
		}
		XMPPConnection connection = XmppAccounts.connection(DOMAIN);
		try {
			XmppAccounts.register(NAME, DOMAIN);
			connection.connect();
			connection.addPacketListener(new Relay(connection), new PacketTypeFilter(Message.class));
			connection.login(NAME, XmppConnectTool.DEFAULT_XMPP_PSW, "relay");
		} catch (Exception e) {
			if (connection.isConnected()) {
				connection.disconnect();
			}
			return;
		}
		session = connection;
	}

	/** Hands the group messages on. */
	private static class Relay implements PacketListener {
		private final XMPPConnection connection;

		Relay(XMPPConnection connection) {
			this.connection = connection;
		}

		@Override
		public void processPacket(Packet packet) {
			Message message = (Message) packet;
			Store store = ChatRecorder.current();
			String body = message.getBody();
			if (body == null || message.getType() == Message.Type.error || store == null) {
				return;
			}
			Matcher group = ChatRecorder.GROUP.matcher(body);
			if (!group.find()) {
				return;
			}
			String groupId = group.group(1);
			JsonObject forum = store.find("chat.forums", "id", groupId.split(":")[0]);
			String sender = StringUtils.parseName(message.getFrom());
			JsonObject bean = ChatRecorder.bean(body.substring(0, group.start()));
			if (forum == null || !ChatApi.isMember(forum, sender) || bean == null) {
				return;
			}
			String uuid = ChatRecorder.uuid(message);
			for (JsonElement e : forum.getAsJsonArray("members")) {
				String member = e.getAsString();
				if (member.equals(sender)) {
					continue;
				}
				ChatRecorder.record(store, uuid, sender, member, groupId, bean);
				Message out = new Message(member + "@" + HOST, Message.Type.chat);
				out.setBody(body);
				out.setProperty("id", uuid);
				connection.sendPacket(out);
			}
		}
	}
}
