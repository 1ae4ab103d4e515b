package cn.teldebex.xiaoxin.service.xmpp;

/**
 * The chat service: logs the host into XMPP on every start while not logged in, listens for
 * messages and keeps them in the local message table. Stopping it on logout ends the chat.
 */
public class XmppChatService extends XmppService {

	private static XmppChatService instance;

	/**
	 * The running service, or null while it is not running.
	 */
	public static XmppChatService getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy() {
		instance = null;
		super.onDestroy();
	}

	@Override
	public XmppDbEngine getDbEngine() {
		return XmppDbTool.getInstance(this);
	}
}
