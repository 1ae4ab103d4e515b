/*
 * Carries a forum or group entry and converts it three ways: through a Parcel for passing between
 * Android components, into a chat Conversation with a single contact, and into a User of type
 * 'forum'. id and forumId stand in for each other when one is 0, in opposite directions in the two
 * conversions.
 */
package cn.teldebex.xiaoxin.manager.dto;

import android.os.Parcel;
import android.os.Parcelable;

import cn.teldebex.chat.core.entity.Contact;
import cn.teldebex.chat.core.entity.Conversation;
import cn.teldebex.xiaoxin.model.User;

import com.cysano.foxutils.model.FoxBitmap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class ForumDTO implements Parcelable {
	private boolean success;
	private long forumId;
	private long fieldId;
	private String groupId;
	private long id;
	private String name;
	private int total;
	private String msg;
	private String memberType;



	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public long getForumId() {
		return forumId;
	}

	public void setForumId(long forumId) {
		this.forumId = forumId;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public long getFieldId() {
		return fieldId;
	}

	public void setFieldId(long fieldId) {
		this.fieldId = fieldId;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// success and groupId are not written, so after a round trip through a Parcel they come
		// back as false and null. The reads in CREATOR must stay in the order fieldId, forumId,
		// id, name, msg, total, memberType.
		dest.writeLong(fieldId);
		dest.writeLong(forumId);
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeString(msg);
		dest.writeInt(total);
		dest.writeString(memberType);
	}

	public static final Parcelable.Creator<ForumDTO> CREATOR = new Parcelable.Creator<ForumDTO>() {
		@Override
		public ForumDTO[] newArray(int size) {
			return new ForumDTO[size];
		}

		@Override
		public ForumDTO createFromParcel(Parcel source) {
			ForumDTO forum = new ForumDTO();
			forum.fieldId = source.readLong();
			forum.forumId = source.readLong();
			forum.id = source.readLong();
			forum.name = source.readString();
			forum.msg = source.readString();
			forum.total = source.readInt();
			forum.memberType = source.readString();
			return forum;
		}
	};

	/**
	 * The contact id is id, or forumId when id is 0, so id 0 and forumId 12 give '12'. The
	 * conversation id is fieldId. The avatar URL uses the userId argument and is appended to
	 * domainUrl with no separator.
	 */
	public Conversation toConversation(String domainUrl, String userId) {
		GsonBuilder builder = new GsonBuilder()
				.excludeFieldsWithoutExposeAnnotation();
		Gson gson = builder.create();

		Conversation conversation = new Conversation();
		Contact contact = new Contact();
		if (0L == getId()) {
			contact.setId(String.valueOf(getForumId()));
		} else {
			contact.setId(String.valueOf(getId()));
		}
		conversation.setId(String.valueOf(getFieldId()));
		conversation.setType(1);
		FoxBitmap userPhoto = new FoxBitmap();
		userPhoto.setId(userId);
		userPhoto.setDownloadState(0);
		userPhoto.setUrl(domainUrl + "account/" + userId
				+ "/avatar?default=false");
		contact.setName(getName());
		contact.setPhotoJson(gson.toJson(userPhoto));
		conversation.setContact(contact);
		conversation.setTitle(getName());
		// ************聊天记录***********
		conversation.setChatMessages(null);
		return conversation;
	}

	public String getMemberType() {
		return memberType;
	}

	public void setMemberType(String memberType) {
		this.memberType = memberType;
	}

	public User toUser() {

		User user = new User();
		user.setId(getId());
		user.setFieldId(getFieldId());
		// The fallback runs the other way from toConversation: forumId is used, or id when forumId
		// is 0, so forumId 0 and id 7 give 7.
		user.setForumId(0L == getForumId() ? getId() : getForumId());
		user.setName(getName());
		user.setMsg(getMsg());
		user.setType("forum");

		return user;
	}

	@Override
	public String toString() {
		return "ForumDTO [fieldId=" + fieldId + ", id=" + id + ", name=" + name
				+ ", total=" + total + "]";
	}
}
