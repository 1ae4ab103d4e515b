/*
 * Accepts only packets that are Pong instances, which ListenerManager uses to route packets to the
 * ping listener.
 */
package cn.teldebex.xiaoxin.service.xmpp.filter;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.ping.packet.Pong;

public class PingPacketFilter implements PacketFilter {

	@Override
	public boolean accept(Packet packet) {

		return (packet instanceof Pong);
	}

}
