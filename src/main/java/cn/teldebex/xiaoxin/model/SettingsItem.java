/*
 * Pairs a user's message settings with privacy settings so both can be passed around as one
 * object; neither is created here, so both stay null until set.
 */
package cn.teldebex.xiaoxin.model;

import cn.teldebex.tweet.entity.MessageSetting;
import cn.teldebex.tweet.entity.PrivacySetting;

public class SettingsItem {
	private MessageSetting messageSetting;
	
	private PrivacySetting privacySetting;

	public MessageSetting getMessageSetting() {
		return messageSetting;
	}

	public void setMessageSetting(MessageSetting messageSetting) {
		this.messageSetting = messageSetting;
	}

	public PrivacySetting getPrivacySetting() {
		return privacySetting;
	}

	public void setPrivacySetting(PrivacySetting privacySetting) {
		this.privacySetting = privacySetting;
	}

	
}
