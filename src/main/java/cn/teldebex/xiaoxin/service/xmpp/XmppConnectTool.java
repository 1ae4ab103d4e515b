/*
 * Owns the app-wide XMPP connection. It takes the server host from the HttpUtils bean in
 * beans.xml, strips scheme, trailing slash and port, and uses it as both host and service name.
 * getConnection builds the connection lazily, with TLS required, compression on and no automatic
 * reconnect or initial presence, and connects it only when the network is up. isXmppLogin combines
 * network, connection and authentication state and is the check the rest of the code uses;
 * closeInvalidConnection drops the connection so the next getConnection builds a fresh one.
 */
package cn.teldebex.xiaoxin.service.xmpp;

import android.content.Context;

import cn.dorrolor.foxioc.bean.BeanFactory;
import cn.dorrolor.foxioc.xmlbeanfactory.XmlBeanFactory;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.utils.NetWorkUtils;

import com.cysano.foxutils.tool.HttpUtils;

import java.util.Date;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.AndroidConnectionConfiguration;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.ConfigureProviderManager;
import org.jivesoftware.smackx.InitStaticCode;
import org.jivesoftware.smackx.packet.Time;

/**
 * Xmpp 连接工具类
 */
public class XmppConnectTool {

	private static XmppConnectTool xmppTool;
	/**
	 * Not final: init overwrites host and service name whenever HttpUtils supplies a non-empty
	 * host, and later inits see that value.
	 */
	public static String DEFAULT_XMPP_HOST = "203.0.113.10";
	public final static int DEFAULT_XMPP_PORT = 5222;
	public static final String DEFAULT_XMPP_PSW = "XMPP_PASSWORD_PLACEHOLDER";
	public final static String XMPP_RESOURCE = "iphone-feedback";
	public static String DEFAULT_XMPP_SERVERNAME = "203.0.113.10";

	private ChatManager chatManager;
	private AccountManager accountManager;
	private String serviceName, host;
	private int port;
	private XMPPConnection con = null;
	private Context context;
	private HttpUtils httpUtils;
	private BeanFactory beanFactory;

	/**
	 * init runs before context is assigned, so it must take its context from AppContext, not
	 * this.context.
	 */
	private XmppConnectTool(Context context) {
		init();
		this.context = context;
	}

	/**
	 * 单例模式-获取xmpp连接工具对象
	 * 
	 * @param context
	 * 
	 * @return
	 */
	public static XmppConnectTool getInstance(Context context) {
		// Not synchronized; the first caller's context is kept for network checks and
		// configuration.
		if (xmppTool == null) {
			xmppTool = new XmppConnectTool(context);
		}
		return xmppTool;
	}

	/**
	 * 初始化操作
	 */
	private void init() {
		if (beanFactory == null) {
			beanFactory = new XmlBeanFactory("beans.xml",AppContext.getInstance().getApplicationContext());
		}
		// Read on every init, so a host changed in HttpUtils is picked up when a new connection is
		// built.
		httpUtils = (HttpUtils) beanFactory.getBean("httpUtils");
		String xmppHost = httpUtils.getHost();
		if (xmppHost != null && !xmppHost.equals("")) {

			xmppHost = reformatXmppHost(xmppHost);
			XmppConnectTool.DEFAULT_XMPP_HOST = xmppHost;
			XmppConnectTool.DEFAULT_XMPP_SERVERNAME = xmppHost;
		}
		this.host = XmppConnectTool.DEFAULT_XMPP_HOST;
		this.port = XmppConnectTool.DEFAULT_XMPP_PORT;
		this.serviceName = XmppConnectTool.DEFAULT_XMPP_SERVERNAME;
		
	}

	/**
	 * 重新格式化xmppHost地址
	 * 
	 * @param xmppHost
	 * @return
	 */
	private String reformatXmppHost(String xmppHost) {
		// 如果含有http,去掉
		if (xmppHost.startsWith("http://")) {
			xmppHost = xmppHost.substring(7, xmppHost.length());
		} else if (xmppHost.startsWith("https://")) {
			xmppHost = xmppHost.substring(8, xmppHost.length());
		}
		// 如果含有/，去掉
		if (xmppHost.endsWith("/")) {
			xmppHost = xmppHost.substring(0, xmppHost.length() - 1);
		}
		// 如果含有端口,去掉
		if (xmppHost.contains(":")) {
			xmppHost = xmppHost.substring(0, xmppHost.indexOf(":"));
		}
		return xmppHost;
	}

	/**
	 * 打开xmpp连接
	 * 
	 * @throws XMPPException
	 */
	private void openConnection() throws XMPPException {
		if (con == null) {
			// init runs again for each new connection so it uses the current host.
			init();
			con = new XMPPConnection(initConfiguration());
		}

	}

	// 初始化配置
	private ConnectionConfiguration initConfiguration() throws XMPPException {
		AndroidConnectionConfiguration connConfig = new AndroidConnectionConfiguration(
				host, port, serviceName);
		connConfig.setSASLAuthenticationEnabled(true);
		// The library does not reconnect on its own; recovery goes through LoginTask and the
		// reconnection thread.
		connConfig.setReconnectionAllowed(false);
		connConfig.setCompressionEnabled(true);
		// No automatic presence; LoginTask sends available presence itself after authentication.
		connConfig.setSendPresence(false);
		connConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.required);

		// Providers are set up here, before the connection is created from this configuration.
		InitStaticCode.initStaticCode(context);
		ConfigureProviderManager.configureProviderManager();

		// These are JVM-wide properties that make socket connections prefer IPv4 addresses.
		System.setProperty("java.net.preferIPv4Stack", "true");
		System.setProperty("java.net.preferIPv6Addresses", "false");

		return connConfig;
	}

	/**
	 * Without network the unconnected connection is returned; connect may throw XMPPException to
	 * the caller.
	 */
	public synchronized XMPPConnection getConnection() throws XMPPException {
		openConnection();
		if (NetWorkUtils.hasNet(context)) {
			if (!con.isConnected()) {
				con.connect();
			}
		}
		return con;
	}

	public void closeConnection() {
		// A connection that closes tells XmppConnectionListener, which closes it again: only a
		// connected one is disconnected.
		if (con != null && con.isConnected()) {
			Presence presence = new Presence(Presence.Type.unavailable);
			con.disconnect(presence);
		}
		// Cleared so the managers are fetched again from the next connection.
		chatManager = null;
		accountManager = null;
	}

	// 关闭并丢弃当前连接，下次获取时重新创建
	public void closeInvalidConnection() {
		closeConnection();
		// con is cleared under the same lock getConnection holds, so getConnection never loses it
		// halfway through its work.
		synchronized (this) {
			con = null;
		}
	}

	public boolean isXmppLogin() {
		// False whenever the network is down, even if the socket still reports connected.
		return NetWorkUtils.hasNet(context) && con != null && con.isConnected()
				&& con.isAuthenticated();
	}

	public boolean isXmppConnect() {
		return con != null && con.isConnected();
	}

	public AccountManager getAccountManager() {
		if (accountManager == null && isXmppLogin()) {
			try {
				accountManager = getConnection().getAccountManager();
			} catch (XMPPException e) {
				e.printStackTrace();
				accountManager = null;
			}
		}

		// A cached manager is kept but returned only while logged in, otherwise null.
		return isXmppLogin() ? accountManager : null;
	}

	public ChatManager getChatManager() {
		if (chatManager == null && isXmppLogin()) {
			try {
				chatManager = getConnection().getChatManager();
			} catch (XMPPException e) {
				e.printStackTrace();
				return null;
			}
		}

		// Unlike getAccountManager, a cached manager is returned without re-checking login.
		return chatManager;

	}

	/**
	 * 获取服务器端的时间
	 * 
	 * @return
	 * @throws XMPPException
	 */
	public long getServerTime() throws XMPPException {
		// Sends a Time IQ with no recipient and waits up to 50000 ms for a reply with the same
		// packet id; the collector is cancelled even if sending throws, and the local clock is
		// used when not connected, when no reply arrives or when the reply is not RESULT.
		Time timeRequest = new Time();
		timeRequest.setType(IQ.Type.GET);
		timeRequest.setTo(null);
		if (isXmppConnect()) {
			PacketCollector collector = getConnection().createPacketCollector(new PacketIDFilter(timeRequest.getPacketID()));
			IQ result;
			try {
				getConnection().sendPacket(timeRequest);
				result = (IQ) collector.nextResult(50000);
			} finally {
				collector.cancel();
			}
			if (result != null && result.getType().equals(IQ.Type.RESULT)) {
				Time timeResult = (Time) result;
				return timeResult.getTime().getTime();
			}
		}
		return new Date().getTime();
	}

}
