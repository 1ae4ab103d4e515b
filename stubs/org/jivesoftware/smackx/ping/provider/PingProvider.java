// Replacement for asmack's XEP-0199 ping parser (not in Smack 3.2.1, asmack is not served on Maven Central): reads <ping xmlns='urn:xmpp:ping'/> into a Ping.
package org.jivesoftware.smackx.ping.provider;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.xmlpull.v1.XmlPullParser;

public class PingProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		while (!(parser.getEventType() == XmlPullParser.END_TAG && "ping".equals(parser.getName()))) {
			parser.next();
		}
		return new Ping();
	}
}
