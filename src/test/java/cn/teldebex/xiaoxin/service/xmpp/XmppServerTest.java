package cn.teldebex.xiaoxin.service.xmpp;

import static org.junit.Assert.assertTrue;

import org.jivesoftware.smack.AndroidConnectionConfiguration;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.ping.PingManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.XmppAccounts;

/**
 * The XMPP ping stand-in against the real server (prosody on 127.0.0.1:5222, which
 * stubs/prosody/start.sh starts before the tests), on a connection configured as the app's
 * XmppConnectTool does, for a user the backend stand-in registered.
 */
@RunWith(RobolectricTestRunner.class)
public class XmppServerTest {

	@Test
	public void pingManagerPingsTheServer() throws Exception {
		String userId = "xmpptest" + System.currentTimeMillis();
		XmppAccounts.register(userId);
		AndroidConnectionConfiguration config = new AndroidConnectionConfiguration("127.0.0.1",
				XmppConnectTool.DEFAULT_XMPP_PORT, "127.0.0.1");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		XMPPConnection connection = new XMPPConnection(config);
		connection.connect();
		try {
			connection.login(userId, XmppConnectTool.DEFAULT_XMPP_PSW, XmppConnectTool.XMPP_RESOURCE);
			assertTrue(PingManager.getInstanceFor(connection).pingMyServer(5000));
		} finally {
			connection.disconnect();
		}
	}
}
