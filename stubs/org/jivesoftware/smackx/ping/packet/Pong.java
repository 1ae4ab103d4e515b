// Replacement for asmack's XEP-0199 Pong (not in Smack 3.2.1, asmack is not served on Maven Central): the empty result IQ that answers a ping.
package org.jivesoftware.smackx.ping.packet;

import org.jivesoftware.smack.packet.IQ;

public class Pong extends IQ {

	/**
	 * The answer to ping: same id, sent back to its sender.
	 */
	public Pong(Ping ping) {
		setType(IQ.Type.RESULT);
		setPacketID(ping.getPacketID());
		setTo(ping.getFrom());
		setFrom(ping.getTo());
	}

	@Override
	public String getChildElementXML() {
		return null;
	}
}
