package cn.teldebex.xiaoxin.common.comment;

import java.util.Map;

/**
 * 发送评论监听
 * 
 */
public interface OnSendMessageListener {

	/**
	 * 点击发送时调用该方法
	 * 
	 * @param message
	 *            消息内容和附件
	 */
	void onSend(Map<String, Object> message);
}
