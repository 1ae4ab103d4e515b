/*
 * Serializable holder for a user's role and two integer privacy levels, one for sending messages
 * and one for the personal space. The KEY_ constants hold exactly the field names messagePrivacy
 * and spacePrivacy as string keys.
 */
package cn.teldebex.tweet.entity;

import java.io.Serializable;

/**
 * 隐私设置
 *
 */
public class PrivacySetting implements Serializable{

	/** 序列化版本号 */
	private static final long serialVersionUID = -8297480990315946629L;

	private String role;
	
	/** 发消息权限 */
	private int messagePrivacy;
	
	/** 空间权限 */
	private int spacePrivacy;
	
	/** 消息权限 */
	public static final String KEY_MESSAGE_PRIVACY = "messagePrivacy";
	/** 空间权限 */
	public static final String KEY_SPACE_PRIVACY = "spacePrivacy";

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public int getMessagePrivacy() {
		return messagePrivacy;
	}

	public void setMessagePrivacy(int messagePrivacy) {
		this.messagePrivacy = messagePrivacy;
	}

	public int getSpacePrivacy() {
		return spacePrivacy;
	}

	public void setSpacePrivacy(int spacePrivacy) {
		this.spacePrivacy = spacePrivacy;
	}
}
