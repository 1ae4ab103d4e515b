// Replacement for asmack's XEP-0199 PingFailedListener (not in Smack 3.2.1, asmack is not served on Maven Central): told when the server did not answer a ping.
package org.jivesoftware.smackx.ping;

public interface PingFailedListener {
	void pingFailed();
}
