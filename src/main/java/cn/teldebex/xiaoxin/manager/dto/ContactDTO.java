/*
 * Holds a user's account data as received and builds a chat Contact from it with toContact. The
 * conversion derives pinyin search fields from the name. It also serialises an avatar descriptor
 * whose URL is built from the domain and the user id, and maps the role string to a numeric
 * contact type. Several fields, such as the credit values, message and username, are carried here
 * but not read by toContact.
 */
package cn.teldebex.xiaoxin.manager.dto;

import cn.teldebex.chat.core.entity.Contact;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.model.FoxBitmap;
import com.cysano.foxutils.tool.PinYinUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class ContactDTO {
	/**
	 * Starts as true, so it reads true unless a setter changes it.
	 */
	private boolean success = true;
	private boolean approve;
	private boolean director;
	private boolean ecampus;
	private String message;
	private String userId;
	private String name;
	private String role;
	private String schoolId;
	private String status;
	private String classIds;
	private String apps;
	private String vfsUrl;
	private long loadingLatestTime;

	private String creditGet;
	private String creditLevel;
	private String creditLast;

	public boolean isApprove() {
		return approve;
	}

	public void setApprove(boolean approve) {
		this.approve = approve;
	}

	public String getCreditGet() {
		return creditGet;
	}

	public void setCreditGet(String creditGet) {
		this.creditGet = creditGet;
	}

	public String getCreditLevel() {
		return creditLevel;
	}

	public void setCreditLevel(String creditLevel) {
		this.creditLevel = creditLevel;
	}

	public String getCreditLast() {
		return creditLast;
	}

	public void setCreditLast(String creditLast) {
		this.creditLast = creditLast;
	}

	public String getClassIds() {
		return classIds;
	}

	public void setClassIds(String classIds) {
		this.classIds = classIds;
	}

	public String getApps() {
		return apps;
	}

	public void setApps(String apps) {
		this.apps = apps;
	}

	public String getVfsUrl() {
		return vfsUrl;
	}

	public void setVfsUrl(String vfsUrl) {
		this.vfsUrl = vfsUrl;
	}

	public long getLoadingLatestTime() {
		return loadingLatestTime;
	}

	public void setLoadingLatestTime(long loadingLatestTime) {
		this.loadingLatestTime = loadingLatestTime;
	}

	private String username;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public boolean isDirector() {
		return director;
	}

	public void setDirector(boolean director) {
		this.director = director;
	}

	public String getSchoolId() {
		return schoolId;
	}

	public void setSchoolId(String schoolId) {
		this.schoolId = schoolId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isEcampus() {
		return ecampus;
	}

	public void setEcampus(boolean ecampus) {
		this.ecampus = ecampus;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String uname) {
		this.username = uname;
	}

	/**
	 * name must yield a non-empty head-char string, because the first pinyin letter is cut with
	 * substring(0, 1), which throws on an empty string. Both namePinyin and the head-char field
	 * receive getPinYinHeadChar, while the full pinyin goes to nameQuanPin.
	 */
	public Contact toContact(String domainUrl) {
		GsonBuilder builder = new GsonBuilder()
				.excludeFieldsWithoutExposeAnnotation();
		Gson gson = builder.create();

		Contact contact = new Contact();
		contact.setId(userId);
		contact.setName(name);
		contact.setNamePinYinHeadChar(PinYinUtils.getPinYinHeadChar(name));
		contact.setNameFirstPinYin(contact.getNamePinYinHeadChar()
				.substring(0, 1));
		contact.setNameQuanPin(PinYinUtils.getPingYin(name));
		contact.setNamePinyin(PinYinUtils.getPinYinHeadChar(name));
		contact.setDirector(isDirector());
		contact.setSchoolId(getSchoolId());
		contact.setClassId(getClassIds());
		contact.setApps(getApps());
		contact.setRole(getRole());
		contact.setStatus(getStatus());
		contact.setEcampus(isEcampus());
		contact.setLoadingLatestTime(getLoadingLatestTime());
		FoxBitmap foxBitmap = new FoxBitmap();
		foxBitmap.setId(userId);
		foxBitmap.setDownloadState(0);
		// No separator is inserted after domainUrl, so it must end with '/'. With user id 42, the
		// base is followed by 'account/42/avatar?default=false'.
		foxBitmap.setUrl(domainUrl + "account/" + userId + "/avatar?default=false");
		contact.setPhotoJson(gson.toJson(foxBitmap));
		// Roles are matched exactly and case-sensitively: teacher gives 4, parent 5, student 6,
		// and admin, system or district 7. A null or empty role also gives 4. Any other non-empty
		// role, such as 'Teacher', leaves setType uncalled.
		if (!StringUtils.isEmpty(role)) {
			if (role.equals("teacher")) {
				contact.setType(4);
			} else if (role.equals("student")) {
				contact.setType(6);
			} else if (role.equals("parent")) {
				contact.setType(5);
			} else if (role.equals("admin")|| role.equals("system") || role.equals("district")) {
				contact.setType(7);
			}
		}else{
			contact.setType(4);
		}
		return contact;
	}
}
