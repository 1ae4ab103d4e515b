/*
 * Tests Smack's PingManager on a connection that never touches a network: sent packets are
 * recorded, and received ones go straight to the connection's collectors and listeners. Pings are
 * parsed from XML with the configured providers, so the test shows an incoming ping parsed as Ping
 * and answered, a second one close behind dropped until flood protection is turned off, and
 * pingMyServer reporting success when a pong comes back and calling failure listeners when none
 * does.
 */
package org.jivesoftware.smack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.ConfigureProviderManager;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.jivesoftware.smackx.ping.packet.Pong;
import org.junit.Test;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * In this package to hand received packets to Smack's collectors as its packet reader does.
 */
public class PingManagerTest {

	/** Records what is sent; answers pings from the server when asked to. */
	static class LoopConnection extends Connection {
		/**
		 * Every packet passed to sendPacket, in order; the test reads answers and outgoing pings
		 * by index.
		 */
		final List<Packet> sent = new ArrayList<Packet>();
		/**
		 * When true, each outgoing Ping gets an immediate Pong from the server fed back through
		 * receive.
		 */
		boolean serverAnswers;

		LoopConnection() {
			super(new ConnectionConfiguration("example.org", 5222));
		}

		/**
		 * Delivers to collectors first, where a waiting pingMyServer picks up its pong, then to
		 * the receive listeners, through which an incoming ping leads to an answer.
		 */
		void receive(Packet packet) {
			for (PacketCollector collector : getPacketCollectors()) {
				collector.processPacket(packet);
			}
			for (ListenerWrapper wrapper : recvListeners.values()) {
				wrapper.notifyListener(packet);
			}
		}

		@Override
		public void sendPacket(Packet packet) {
			sent.add(packet);
			if (serverAnswers && packet instanceof Ping) {
				Pong pong = new Pong((Ping) packet);
				pong.setFrom("example.org");
				// Delivered inside sendPacket, so the answer has arrived before sendPacket
				// returns.
				receive(pong);
			}
		}

		/**
		 * getUser gives the local full address that incoming pings are sent to; the remaining
		 * overrides report a connected, authenticated session and do nothing on connect, login or
		 * disconnect.
		 */
		@Override public String getUser() { return "u@example.org/r"; }
		@Override public String getConnectionID() { return "c1"; }
		@Override public boolean isConnected() { return true; }
		@Override public boolean isAuthenticated() { return true; }
		@Override public boolean isAnonymous() { return false; }
		@Override public boolean isSecureConnection() { return false; }
		@Override public boolean isUsingCompression() { return false; }
		@Override public void connect() { }
		@Override public void login(String u, String p, String r) { }
		@Override public void loginAnonymously() { }
		@Override public Roster getRoster() { return null; }
		@Override public void disconnect(Presence presence) { }
	}

	private static IQ parse(String xml, Connection connection) throws Exception {
		XmlPullParser parser = new MXParser();
		// Namespaces must be on so the ping child can be matched to its provider by namespace.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(new StringReader(xml));
		// Moves to the iq start tag, where parseIQ expects to begin.
		parser.next();
		return PacketParserUtils.parseIQ(parser, connection);
	}

	@Test
	public void answersParsedPingsAndReportsUnansweredOnes() throws Exception {
		// Registers the providers so the ping element parses into a Ping rather than a generic IQ.
		ConfigureProviderManager.configureProviderManager();
		LoopConnection connection = new LoopConnection();
		PingManager pm = PingManager.getInstanceFor(connection);
		String xml = "<iq type='get' id='s%d' from='example.org' to='u@example.org/r'><ping xmlns='urn:xmpp:ping'/></iq>";

		IQ ping = parse(String.format(xml, 1), connection);
		assertTrue(ping instanceof Ping);
		connection.receive(ping);
		assertEquals(1, connection.sent.size());
		String answer = connection.sent.get(0).toXML();
		// The answer reuses the ping's id, goes back to its sender and has type result.
		assertTrue(answer, answer.contains("id=\"s1\"") && answer.contains("to=\"example.org\"")
				&& answer.contains("type=\"result\""));

		connection.receive(parse(String.format(xml, 2), connection));
		assertEquals("a flood of pings is not answered", 1, connection.sent.size());
		// With flood protection off, the third ping is answered straight away.
		pm.disablePingFloodProtection();
		connection.receive(parse(String.format(xml, 3), connection));
		assertEquals(2, connection.sent.size());

		// Lets pings to the server go out back to back without a minimum gap.
		pm.setPingMinimumInterval(0);
		final int[] failures = { 0 };
		pm.registerPingFailedListener(new PingFailedListener() {
			@Override
			public void pingFailed() {
				failures[0]++;
			}
		});
		connection.serverAnswers = true;
		assertTrue(pm.pingMyServer(1000));
		// Index 2: after the two answers, the third packet sent is the outgoing ping, addressed to
		// the server's domain.
		String sentPing = connection.sent.get(2).toXML();
		assertTrue(sentPing, sentPing.contains("<ping xmlns='urn:xmpp:ping'/>") && sentPing.contains("to=\"example.org\""));
		assertEquals(0, failures[0]);
		connection.serverAnswers = false;
		// With no answer the 100 ms wait times out, the call returns false and the failure
		// listener runs once.
		assertFalse(pm.pingMyServer(100));
		assertEquals(1, failures[0]);
	}
}
