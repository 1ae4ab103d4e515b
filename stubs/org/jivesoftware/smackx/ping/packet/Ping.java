// Replacement for asmack's XEP-0199 Ping (not in Smack 3.2.1, asmack is not served on Maven Central): the ping request IQ.
package org.jivesoftware.smackx.ping.packet;

import org.jivesoftware.smack.packet.IQ;

/**
 * &lt;iq type='get'&gt;&lt;ping xmlns='urn:xmpp:ping'/&gt;&lt;/iq&gt;
 */
public class Ping extends IQ {

	public Ping() {
		setType(IQ.Type.GET);
	}

	@Override
	public String getChildElementXML() {
		return "<ping xmlns='urn:xmpp:ping'/>";
	}
}
