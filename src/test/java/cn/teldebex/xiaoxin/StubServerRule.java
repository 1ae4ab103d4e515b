package cn.teldebex.xiaoxin;

import static org.junit.Assert.fail;

import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import cn.teldebex.xiaoxin.service.xmpp.XmppConnectTool;

import stubserver.StubServer;
import stubserver.XmppAccounts;

/**
 * Runs the backend stand-in with the example data on the port that beans.xml names, fresh for
 * each test, and lets a test wait for the app's background work.
 */
public class StubServerRule extends ExternalResource {

	public StubServer server;
	private static boolean xmppRegistered;

	@Override
	protected void before() throws Throwable {
		server = StubServer.start(Paths.get("stubs/server/data.json"), StubServer.DEFAULT_PORT);
		// As StubServer.main does; the accounts stay on the XMPP server, so once is enough.
		if (!xmppRegistered) {
			XmppAccounts.registerAll(server.store);
			xmppRegistered = true;
		}
	}

	@Override
	protected void after() {
		server.stop();
		// The connection tool is a singleton that outlives the test's app: log its user out.
		XmppConnectTool tool = XmppConnectTool.getInstance(RuntimeEnvironment.getApplication());
		if (tool.isXmppConnect()) {
			tool.closeInvalidConnection();
		}
	}

	/** Runs the main looper until the condition holds (the app works on background threads too). */
	public static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
