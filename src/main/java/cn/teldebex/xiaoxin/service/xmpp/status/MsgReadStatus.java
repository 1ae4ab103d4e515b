package cn.teldebex.xiaoxin.service.xmpp.status;

/**
 * Create the message read status
 *
 */
public class MsgReadStatus {
	/**
	 * Note that 0 means read and 1 means unread, the reverse of a boolean flag.
	 */
	public static final int HAS_READ = 0;
	public static final int NOT_READ = 1;
}
