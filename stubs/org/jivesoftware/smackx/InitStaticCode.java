// Replacement for asmack's InitStaticCode (asmack is not served on Maven Central): runs Smack's start-up static code before the first connection.
package org.jivesoftware.smackx;

import android.content.Context;

/**
 * Smack's start-up classes hook themselves into every new connection from their static code.
 * An APK may lack the configuration file that makes Smack load them, so they are loaded here
 * with the app's class loader: SmackConfiguration (settings and its start-up list) and
 * ServiceDiscoveryManager (answers the server's service discovery queries).
 */
public class InitStaticCode {

	private InitStaticCode() {
	}

	public static void initStaticCode(Context context) {
		ClassLoader loader = context.getClassLoader();
		try {
			Class.forName("org.jivesoftware.smack.SmackConfiguration", true, loader);
			Class.forName("org.jivesoftware.smackx.ServiceDiscoveryManager", true, loader);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
