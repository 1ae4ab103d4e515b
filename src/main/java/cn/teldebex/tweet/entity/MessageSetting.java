/*
 * Plain holder for a user's message preferences: five on/off switches for kinds of incoming
 * messages and an integer request interval. Every field is private and is read or written only
 * through its own getter and setter, with no checks on the values. Unset flags are false and the
 * interval is 0.
 */
package cn.teldebex.tweet.entity;

public class MessageSetting {
	
	/**
	 * The accessors drop the field's "is" prefix, so bean-based tools see this property as
	 * receiveNotification while field-based tools see isReceiveNotification; the other four flags
	 * follow the same pattern.
	 */
	private boolean isReceiveNotification;
	
	private boolean isReceiveAtMe;
	
	private boolean isReceiveCommentMe;
	
	private boolean isReceiveChatMessage;
	
	private boolean isReceivePraiseMe;
	
	private int messageRequestInterval;

	public boolean isReceiveNotification() {
		return isReceiveNotification;
	}

	public void setReceiveNotification(boolean isReceiveNotification) {
		this.isReceiveNotification = isReceiveNotification;
	}

	public boolean isReceiveAtMe() {
		return isReceiveAtMe;
	}

	public void setReceiveAtMe(boolean isReceiveAtMe) {
		this.isReceiveAtMe = isReceiveAtMe;
	}

	public boolean isReceiveCommentMe() {
		return isReceiveCommentMe;
	}

	public void setReceiveCommentMe(boolean isReceiveCommentMe) {
		this.isReceiveCommentMe = isReceiveCommentMe;
	}

	public boolean isReceiveChatMessage() {
		return isReceiveChatMessage;
	}

	public void setReceiveChatMessage(boolean isReceiveChatMessage) {
		this.isReceiveChatMessage = isReceiveChatMessage;
	}

	public boolean isReceivePraiseMe() {
		return isReceivePraiseMe;
	}

	public void setReceivePraiseMe(boolean isReceivePraiseMe) {
		this.isReceivePraiseMe = isReceivePraiseMe;
	}

	public int getMessageRequestInterval() {
		return messageRequestInterval;
	}

	public void setMessageRequestInterval(int messageRequestInterval) {
		this.messageRequestInterval = messageRequestInterval;
	}
	
}
