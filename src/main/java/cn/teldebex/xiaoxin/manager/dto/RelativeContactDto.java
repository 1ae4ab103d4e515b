/*
 * Holds a display name and a user string, and builds a Contact from them with pinyin forms of the
 * name and an avatar bitmap URL. The contact id comes from getUserID, which takes the text after
 * the first colon in user, or "-1" when there is no colon.
 */
package cn.teldebex.xiaoxin.manager.dto;

import cn.teldebex.chat.core.entity.Contact;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.model.FoxBitmap;
import com.cysano.foxutils.tool.PinYinUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class RelativeContactDto {
	private String name;
	private String user;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public Contact toContact(String baseUrl) {
		GsonBuilder builder = new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
		Gson gson = builder.create();

		Contact contact = new Contact();
		contact.setName(this.getName());
		contact.setNamePinYinHeadChar(PinYinUtils.getPinYinHeadChar(this.getName()));
		// substring(0, 1) throws if the head-char string is empty.
		contact.setNameFirstPinYin(contact.getNamePinYinHeadChar().substring(0, 1));
		contact.setNameQuanPin(PinYinUtils.getPingYin(this.getName()));
		contact.setNamePinyin(PinYinUtils.getPinYinHeadChar(this.getName()));
		// The raw user string, colon part included, is stored as the status.
		contact.setStatus(this.user);
		contact.setId(this.getUserID());

		FoxBitmap foxBitmap = new FoxBitmap();
		foxBitmap.setId(contact.getId());
		foxBitmap.setDownloadState(0);
		foxBitmap.setUrl(baseUrl+ "account/"+contact.getId()+"/avatar?default=false");
		contact.setPhotoJson(gson.toJson(foxBitmap));

		return contact;
	}

	public String getUserID() {
		String userid = "-1";
		if (!StringUtils.isEmpty(user) && user.contains(":")) {
			// E.g. "user:42" gives "42"; with more colons, such as "a:b:c", everything after the
			// first one, "b:c", is kept.
			userid = user.substring(user.indexOf(":") + 1);
		}

		return userid;
	}
}
