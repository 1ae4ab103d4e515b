package cn.teldebex.xiaoxin;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Paths;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.os.AsyncTask;

import cn.teldebex.xiaoxin.manager.app.AppServiceImpl;
import cn.teldebex.xiaoxin.service.MessageService;
import cn.teldebex.xiaoxin.service.xmpp.XmppChatService;
import cn.teldebex.xiaoxin.service.xmpp.XmppConnectTool;
import cn.teldebex.xiaoxin.service.xmpp.XmppDbTool;
import cn.teldebex.xiaoxin.service.xmpp.thread.PingServerThread;
import cn.teldebex.xiaoxin.service.xmpp.thread.ReconnectionThread;
import cn.teldebex.xiaoxin.utils.NativeUtils;

import stubserver.StubServer;
import stubserver.XmppAccounts;

/**
 * Runs the backend stand-in with the example data on the port that beans.xml names, fresh for
 * each test, and lets a test wait for the app's background work.
 */
public class StubServerRule extends ExternalResource {

	public StubServer server;
	private static boolean xmppRegistered;
	/** The standard error, and what the test printed to it. */
	private final PrintStream err = System.err;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@Override
	protected void before() throws Throwable {
		server = StubServer.start(Paths.get("stubs/server/data.json"), StubServer.DEFAULT_PORT);
		// As StubServer.main does; the accounts stay on the XMPP server, so once is enough.
		if (!xmppRegistered) {
			XmppAccounts.registerAll(server.store);
			xmppRegistered = true;
		}
		System.setErr(new PrintStream(new OutputStream() {
			@Override
			public synchronized void write(int b) {
				err.write(b);
				printed.write(b);
			}
		}, true));
	}

	@Override
	protected void after() {
		// The app's tasks still running end while the server answers, and hand on their results
		// in this test, not in the next one.
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitUntil("the app's tasks", () -> tasks.getActiveCount() == 0);
		ShadowLooper.idleMainLooper();
		server.stop();
		endTheAppProcess();
		System.setErr(err);
		// FoxIocContext prints the view fields (of a screen or a fragment) it could not inject.
		String log = printed.toString();
		int at = log.indexOf("FoxIocContext.initConvertView");
		if (at >= 0) {
			int line = log.lastIndexOf('\n', log.lastIndexOf("Exception: ", at)) + 1;
			fail("a view field was not injected: " + log.substring(line, log.indexOf('\n', line)));
		}
	}

	/**
	 * Ends what would end with the app's process and outlives a Robolectric test: the XMPP
	 * session, the threads that keep it alive, and the singletons and the message poll that keep
	 * the first test's context and user.
	 */
	private static void endTheAppProcess() {
		// Closed off the main thread: the app's own threads may hold the connection a while.
		Thread close = new Thread(() -> {
			XmppConnectTool tool = XmppConnectTool.getInstance(RuntimeEnvironment.getApplication());
			if (tool.isXmppConnect()) {
				tool.closeInvalidConnection();
			}
		});
		close.start();
		try {
			close.join(5000);
			for (Class<?> singleton : new Class<?>[] { PingServerThread.class, ReconnectionThread.class,
					XmppConnectTool.class, XmppDbTool.class, NativeUtils.class, XmppChatService.class }) {
				for (Field field : singleton.getDeclaredFields()) {
					if (Modifier.isStatic(field.getModifiers()) && field.getType() == singleton) {
						field.setAccessible(true);
						Object instance = field.get(null);
						if (instance instanceof Thread) {
							((Thread) instance).interrupt();
							((Thread) instance).join(5000);
						}
						field.set(null, null);
					}
				}
			}
			// The message poll the first MessageService made, kept static and bound to that service
			// (and so to the first test's application and user).
			Field poll = MessageService.class.getDeclaredField("poll");
			poll.setAccessible(true);
			poll.set(null, null);
		} catch (ReflectiveOperationException | InterruptedException e) {
			throw new RuntimeException(e);
		}
		NativeUtils.setMessageCount(null);
		// The built-in apps, listed once per process for the user logged in then.
		AppServiceImpl.apps.clear();
	}

	/** Runs the main looper until the condition holds (the app works on background threads too). */
	public static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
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
