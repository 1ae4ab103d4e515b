/*
 * Declares the account-settings calls: loading a user's privacy settings, posting changes to them,
 * and uploading a contact's head picture. Each call takes a Context and may throw HttpException or
 * SettingException.
 */
package cn.teldebex.xiaoxin.manager.tweet;

import android.content.Context;

import cn.teldebex.chat.core.entity.Contact;
import cn.teldebex.tweet.entity.PrivacySetting;
import cn.teldebex.tweet.exception.SettingException;

import com.cysano.foxutils.exception.HttpException;

import java.util.HashMap;

public interface SettingService {
	PrivacySetting loadPrivacySetting(String userId, Context ctx) 
			throws HttpException, SettingException;
	
	void changePrivacySetting(String userId,String role,HashMap<String, Object> settings,
			Context ctx)
			throws HttpException, SettingException;
	
	void changeHeadPicture(String userId,Contact contact,Context ctx)throws HttpException,SettingException;
}
