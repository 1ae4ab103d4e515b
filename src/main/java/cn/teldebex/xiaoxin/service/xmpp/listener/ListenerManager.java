/*
 * Attaches three listeners to the service's XMPP connection and detaches them again. The message
 * listener is filtered to Message packets, the ping listener is filtered by PingPacketFilter, and
 * the third listener tracks connection state. addAllListener records the current connection and
 * then registers each listener. An existing instance is reused, and it is removed first so it is
 * never registered twice. removeAllListenner detaches the listeners from the recorded connection
 * and nulls each field, so the next addAllListener creates fresh instances. Before any add, every
 * field is null and removal does nothing.
 */
package cn.teldebex.xiaoxin.service.xmpp.listener;

import cn.teldebex.xiaoxin.service.xmpp.XmppService;
import cn.teldebex.xiaoxin.service.xmpp.filter.PingPacketFilter;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;

/**
 * 监听器管理类
 * 
 */
public class ListenerManager {
	private XmppService xmppService;

	/**
	 * 获取连接
	 * 
	 * @return
	 */
	private XMPPConnection getConnection() {
		return xmppService.getConnection();
	}

	/**
	 * 私聊监听器
	 */
	private MessageListener messageChatListener;

	/**
	 * Returns null after removeAllListenner until addAllListener runs again.
	 */
	public XmppConnectionListener getConnectionListener() {
		return connectListener;
	}

	/**
	 * 连接状态监听
	 */
	private XmppConnectionListener connectListener;

	/**
	 * ping-pong 心跳监听
	 */
	private PingPacketListener pingPacketListener;

	public ListenerManager(XmppService xmppService) {
		this.xmppService = xmppService;
	}

	/**
	 * The connection the listeners are on: removing them must not reconnect a closed one.
	 */
	private XMPPConnection connection;

	/**
	 * 添加全部监听
	 */
	public void addAllListener() {
		// Recorded before registering, so later removal targets the connection the listeners were
		// actually added to.
		connection = getConnection();
		addMessageListener();
		addPingPacketListener();
		addConnectionListener();
	}

	/**
	 * 移除全部监听
	 */
	public void removeAllListenner() {
		if (messageChatListener != null) {
			connection.removePacketListener(messageChatListener);
			messageChatListener = null;
		}
		if (connectListener != null) {
			connection.removeConnectionListener(connectListener);
			connectListener = null;
		}
		if (pingPacketListener != null) {
			connection.removePacketListener(pingPacketListener);
			pingPacketListener = null;
		}
	}

	/**
	 * 添加消息监听
	 */
	private void addMessageListener() {
		if (messageChatListener == null) {
			messageChatListener = new MessageListener(xmppService);
		} else {
			// Removing before re-adding keeps a reused listener from receiving each packet twice.
			getConnection().removePacketListener(messageChatListener);
		}
		getConnection().addPacketListener(messageChatListener, new PacketTypeFilter(Message.class));
	}

	/**
	 * 添加ping-pong 心跳监听器
	 */
	private void addPingPacketListener() {
		if (pingPacketListener == null) {
			// The ping listener holds this connection for its replies, and a reused instance keeps
			// the connection it was built with.
			pingPacketListener = new PingPacketListener(getConnection());
		} else {
			getConnection().removePacketListener(pingPacketListener);
		}
		getConnection().addPacketListener(pingPacketListener, new PingPacketFilter());
	}

	/**
	 * 添加连接监听
	 */
	private void addConnectionListener() {
		if (connectListener == null) {
			connectListener = new XmppConnectionListener(xmppService);
		} else {
			getConnection().removeConnectionListener(connectListener);
		}
		getConnection().addConnectionListener(connectListener);

	}

}
