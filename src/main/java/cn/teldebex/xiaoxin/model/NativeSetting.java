/*
 * Stores one user's local notification preferences as a row of the xUtils table tb_native_setting,
 * keyed by id, with flags for receiving notifications, tweets, chat messages, notices, homework,
 * sound and vibration, plus a time interval string. Every boolean has a getIsX getter and an isX
 * getter that return the same field.
 */
package cn.teldebex.xiaoxin.model;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

@Table(name="tb_native_setting")
public class NativeSetting {
	
	/**
	 * Left empty so the ORM can create instances by reflection when reading rows.
	 */
	public NativeSetting(){
		
	}
	
	@Id
	private long id;	
	
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public boolean getIsReceiveNotification() {
		return isReceiveNotification;
	}

	/**
	 * Writes the same field as setIsReceiveNotification further down.
	 */
	public void setReceiveNotification(boolean isReceiveNotification) {
		this.isReceiveNotification = isReceiveNotification;
	}

	public boolean getIsTweet() {
		return isTweet;
	}

	public void setIsTweet(boolean isTweet) {
		this.isTweet = isTweet;
	}

	public boolean getIsChatMessage() {
		return isChatMessage;
	}

	public void setIsChatMessage(boolean isChatMessage) {
		this.isChatMessage = isChatMessage;
	}

	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	/**
	 * Kept as free text; nothing in this class parses the interval.
	 */
	public String getTimeInterval() {
		return timeInterval;
	}
	public void setTimeInterval(String timeInterval) {
		this.timeInterval = timeInterval;
	}
	public boolean getIsSoundRemind() {
		return isSoundRemind;
	}
	public boolean getIsVibrateRemind() {
		return isVibrateRemind;
	}
	public void setIsSoundRemind(boolean isSoundRemind) {
		this.isSoundRemind = isSoundRemind;
	}
	public void setIsVibrateRemind(boolean isVibrateRemind) {
		this.isVibrateRemind = isVibrateRemind;
	}
	
	

	public boolean getIsNotification() {
		return isNotification;
	}

	public void setIsNotification(boolean isNotification) {
		this.isNotification = isNotification;
	}

	public boolean getIsHomework() {
		return isHomework;
	}

	public void setIsHomework(boolean isHomework) {
		this.isHomework = isHomework;
	}

	@Column
	private boolean isReceiveNotification;
	
	@Column
	private boolean isTweet;
	
	@Column
	private boolean isChatMessage;
	
	@Column
	private String userId;
	
	/**
	 * Starts as an empty string rather than null.
	 */
	@Column
	private String timeInterval = "";
	
	@Column
	private boolean isSoundRemind;
	
	@Column
	private boolean isVibrateRemind;
	
	@Column
	private boolean isNotification;
	
	
	@Column
	private boolean isHomework;
	
	public boolean isNotification() {
		return isNotification;
	}

	public void setIsReceiveNotification(boolean isReceiveNotification) {
		this.isReceiveNotification = isReceiveNotification;
	}

	public boolean isReceiveNotification() {
		return isReceiveNotification;
	}

	

	public boolean isSoundRemind() {
		return isSoundRemind;
	}

	

	public boolean isTweet() {
		return isTweet;
	}

	public boolean isHomework() {
		return isHomework;
	}

	public boolean isVibrateRemind() {
		return isVibrateRemind;
	}

	public boolean isChatMessage() {
		return isChatMessage;
	}

	
}
