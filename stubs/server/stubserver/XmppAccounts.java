// Part of the backend stand-in: registers its users on the XMPP server (prosody, see stubs/prosody) for the app's chat.
package stubserver;

import cn.teldebex.xiaoxin.service.xmpp.XmppConnectTool;

import com.google.gson.JsonElement;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;

/**
 * Each user logs in to the XMPP server with the user id and the app's fixed XMPP password, so
 * the backend registers that account in band, over TLS with the server's self-signed certificate
 * (the loopback server that stubs/prosody/start.sh runs).
 */
public class XmppAccounts {

	private static final String HOST = "127.0.0.1";

	private XmppAccounts() {
	}

	/**
	 * Registers every user of the store and the backend's assistant (user 10, "小秘书", whom the
	 * app's feedback row chats with); accounts that exist are left as they are.
	 */
	public static void registerAll(Store store) {
		for (JsonElement user : store.list("users")) {
			register(user.getAsJsonObject().get("userId").getAsString());
		}
		register("10");
	}

	/** A connection, not yet open, to the XMPP server's host of that domain, over TLS, not reconnecting. */
	static XMPPConnection connection(String domain) {
		ConnectionConfiguration config = new ConnectionConfiguration(HOST, XmppConnectTool.DEFAULT_XMPP_PORT, domain);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		config.setSelfSignedCertificateEnabled(true);
		config.setReconnectionAllowed(false);
		return new XMPPConnection(config);
	}

	/** Registers the user id with the app's XMPP password, unless the account exists. */
	public static void register(String userId) {
		register(userId, HOST);
	}

	/** Registers the account userId@domain (a host of the XMPP server) with the app's XMPP password. */
	static void register(String userId, String domain) {
		XMPPConnection connection = connection(domain);
		try {
			connection.connect();
			connection.getAccountManager().createAccount(userId, XmppConnectTool.DEFAULT_XMPP_PSW);
		} catch (XMPPException e) {
			XMPPError error = e.getXMPPError();
			if (error == null || !XMPPError.Condition.conflict.toString().equals(error.getCondition())) {
				throw new IllegalStateException("XMPP registration of " + userId + " failed", e);
			}
		} finally {
			connection.disconnect();
		}
	}
}
