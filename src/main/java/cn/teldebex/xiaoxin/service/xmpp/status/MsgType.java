package cn.teldebex.xiaoxin.service.xmpp.status;

/**
 * Create the xmpp message type
 *
 */
public class MsgType {
	/**
	 * There are only two directions, and any other value matches neither constant.
	 */
	public static final int RECEIVE_TYPE = 0;// received
	public static final int SEND_TYPE = 1;// newly-created
}
