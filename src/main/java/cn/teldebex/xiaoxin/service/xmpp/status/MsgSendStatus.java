package cn.teldebex.xiaoxin.service.xmpp.status;

/**
 * message of sending status
 *
 */
public class MsgSendStatus {

	public static final int SUCCESS = 0;
	public static final int FAIL = 1;
	public static final int DELETE = 2;
	public static final int COMPLETE = 3;
	/**
	 * States still in progress are negative, and finished outcomes are zero or above.
	 */
	public static final int ING = -1;// in sending
	public static final int PENDING = -2;// waiting for sending 
}
