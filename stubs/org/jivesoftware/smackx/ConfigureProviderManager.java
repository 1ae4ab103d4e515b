// Replacement for asmack's ConfigureProviderManager (asmack is not served on Maven Central): registers the packet parsers the app reads with Smack 3.2.1's ProviderManager.
package org.jivesoftware.smackx;

import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.packet.Time;
import org.jivesoftware.smackx.ping.provider.PingProvider;
import org.jivesoftware.smackx.provider.DelayInformationProvider;

/**
 * An APK may lack Smack's provider file, so the providers are registered in code: delayed
 * delivery (jabber:x:delay), entity time (jabber:iq:time) and XMPP ping (urn:xmpp:ping).
 */
public class ConfigureProviderManager {

	private ConfigureProviderManager() {
	}

	public static void configureProviderManager() {
		ProviderManager pm = ProviderManager.getInstance();
		pm.addExtensionProvider("x", "jabber:x:delay", new DelayInformationProvider());
		pm.addIQProvider("query", "jabber:iq:time", Time.class);
		pm.addIQProvider("ping", "urn:xmpp:ping", new PingProvider());
	}
}
