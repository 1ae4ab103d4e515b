/*
 * Holds a role and two privacy levels on the server's scale and converts them to the app's native
 * scale when read. Setters store server values, getters return converted ones, and
 * toPrivacySetting copies the converted values.
 */
package cn.teldebex.xiaoxin.manager.dto;

import cn.teldebex.tweet.entity.PrivacySetting;

public class PrivacySettingDTO extends ServerResult {
	private String role;
	private int spacePrivacy;
	private int messagePrivacy;
	public String getRole() {
		return role;
	}
	public void setRole(String role) {
		this.role = role;
	}
	public int getMessagePrivacy() {
		return privacyValueServer2Native(messagePrivacy, role);
	}
	public void setMessagePrivacy(int messagePrivacy) {
		this.messagePrivacy = messagePrivacy;
	}
	public int getSpacePrivacy() {
		return privacyValueServer2Native(spacePrivacy, role);
	}
	public void setSpacePrivacy(int spacePrivacy) {
		this.spacePrivacy = spacePrivacy;
	}
	
	public static int privacyValueNative2Server(int nativeValue, String role)
	{
		if("parent".equals(role)) {
			// For a parent, native 2 maps to server 0 and other values use 3 - v, e.g. native 1
			// gives 2. Every other role uses 3 - v.
			return nativeValue == 2 ? 0 : 3 - nativeValue;
		}
		else {
			return 3 - nativeValue;
		}
	}
	
	public static int privacyValueServer2Native(int serverValue, String role)
	{
		if("parent".equals(role)) {
			// For a parent, server 0 reads as native 2 and other values as 3 - v, e.g. server 2
			// gives 1. Other roles use 3 - v, so server 3 gives 0.
			return serverValue == 0 ? 2 : 3 - serverValue;
		}
		else {
			return 3 - serverValue;
		}
	}
	
	public PrivacySetting toPrivacySetting() {
		PrivacySetting privacySetting = new PrivacySetting();
		privacySetting.setMessagePrivacy(this.getMessagePrivacy());
		privacySetting.setRole(this.getRole());
		privacySetting.setSpacePrivacy(this.getSpacePrivacy());
		
		return privacySetting;
	}
}
