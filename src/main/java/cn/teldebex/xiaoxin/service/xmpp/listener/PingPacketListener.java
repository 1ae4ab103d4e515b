/*
 * Answers each packet it is handed with a Pong that copies the packet id and swaps from and to.
 * The reply goes over the connection given at construction, and only while that connection is
 * connected.
 */
package cn.teldebex.xiaoxin.service.xmpp.listener;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.jivesoftware.smackx.ping.packet.Pong;

public class PingPacketListener implements PacketListener {
	private XMPPConnection connection;

	/**
	 * 创建新的监听
	 * 
	 * @param conn
	 */
	public PingPacketListener(XMPPConnection conn) {
		this.connection = conn;
	}

	@Override
	public void processPacket(Packet packet) {
		if (packet != null) {
			Pong pong = new Pong(new Ping());
			// Reusing the incoming id lets the sender match the reply to its request.
			pong.setPacketID(packet.getPacketID());
			String from = packet.getFrom();
			String to = packet.getTo();
			pong.setFrom(to);
			pong.setTo(from);
			// When disconnected, the reply is silently dropped rather than sent.
			if (connection.isConnected()) {
				connection.sendPacket(pong);
			}

		}
	}
}
