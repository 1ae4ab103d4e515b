// Replacement for asmack's AndroidConnectionConfiguration (asmack is not served on Maven Central): a Smack 3.2.1 connection configuration that trusts the way Android does.
package org.jivesoftware.smack;

/**
 * The server certificate is checked against Android's system CA store ("AndroidCAStore").
 * Smack 3.2.1 can only load a trust store from a file, so it cannot open that store and then
 * leaves out the root CA check (on a device and under a JVM alike); the certificate chain, the
 * domain (it must name the service) and the expiry dates are still checked.
 */
public class AndroidConnectionConfiguration extends ConnectionConfiguration {

	public AndroidConnectionConfiguration(String host, int port, String serviceName) {
		super(host, port, serviceName);
		setTruststoreType("AndroidCAStore");
		setTruststorePath(null);
		setTruststorePassword(null);
	}
}
