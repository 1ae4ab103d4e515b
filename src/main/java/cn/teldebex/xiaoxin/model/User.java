package cn.teldebex.xiaoxin.model;

import cn.teldebex.chat.core.entity.Contact;
import cn.teldebex.chat.core.entity.Conversation;
import cn.teldebex.tweet.entity.Attachment;

import com.cysano.foxutils.model.FoxBitmap;
import com.google.gson.GsonBuilder;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;

/**
 * A contact in a contact group, kept in tb_user per owner: uid is the owner's id, gname the group
 * name, and each group has one title row (groupTitle) besides its members. Two users are equal
 * when their userIds are.
 */
@Table(name = "tb_user")
public class User {

	@Id
	private long id;
	// 联系人的用户id
	@Column
	private Long userId;
	@Column
	private String uid;
	@Column
	private String name;
	@Column
	private String role;
	// 头像地址
	@Column
	private String avatar;
	/**
	 * null for a person, "forum" for a group conversation.
	 */
	@Column
	private String type;
	@Column
	private String msg;
	@Column
	private long fieldId;
	@Column
	private long forumId;
	// 所属分组的名称
	@Column
	private String gname;
	@Column
	private boolean groupTitle;
	// "new" for a friend just agreed to
	@Column
	private String isNewF;
	@Transient
	private Attachment.Type attachmentType;
	@Transient
	private boolean checked;
	// 已经是成员
	@Transient
	private boolean has;

	public User() {
	}

	/**
	 * A friend made from an agreed application. The applicant's uid must be a decimal number.
	 */
	public User(NewFriend friend) {
		this.userId = Long.valueOf(friend.getUid());
		this.name = friend.getName();
		this.role = friend.getRole();
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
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

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public long getFieldId() {
		return fieldId;
	}

	public void setFieldId(long fieldId) {
		this.fieldId = fieldId;
	}

	public long getForumId() {
		return forumId;
	}

	public void setForumId(long forumId) {
		this.forumId = forumId;
	}

	public String getGname() {
		return gname;
	}

	public void setGname(String gname) {
		this.gname = gname;
	}

	public boolean isGroupTitle() {
		return groupTitle;
	}

	public void setGroupTitle(boolean groupTitle) {
		this.groupTitle = groupTitle;
	}

	public void setIsNewF(String isNewF) {
		this.isNewF = isNewF;
	}

	public Attachment.Type getAttachmentType() {
		return attachmentType;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isHas() {
		return has;
	}

	public void setHas(boolean has) {
		this.has = has;
	}

	/**
	 * A conversation with this contact and no messages, as ContactItem.toConversation makes it: a
	 * forum is addressed by forumId with fieldId as the conversation id (type 1), a person by
	 * userId. accountUrl must end with a slash.
	 */
	public Conversation toConversation(String accountUrl) {
		Conversation conversation = new Conversation();
		conversation.setChatMessages(null);
		Contact contact = new Contact();
		String photoId;
		if ("forum".equals(type)) {
			contact.setId(String.valueOf(forumId));
			conversation.setId(String.valueOf(fieldId));
			conversation.setType(1);
			photoId = String.valueOf(forumId);
		} else {
			contact.setId(String.valueOf(userId));
			conversation.setId(String.valueOf(userId));
			photoId = String.valueOf(userId);
		}
		FoxBitmap photo = new FoxBitmap();
		photo.setId(photoId);
		photo.setDownloadState(0);
		photo.setUrl(accountUrl + "account/" + photoId + "/avatar?default=false");
		contact.setName(name);
		contact.setPhotoJson(new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(photo));
		conversation.setContact(contact);
		conversation.setContent(msg);
		conversation.setTitle(name);
		return conversation;
	}

	@Override
	public int hashCode() {
		return 31 + ((userId == null) ? 0 : userId.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		User other = (User) obj;
		if (userId == null) {
			return other.userId == null;
		}
		return userId.equals(other.userId);
	}
}
