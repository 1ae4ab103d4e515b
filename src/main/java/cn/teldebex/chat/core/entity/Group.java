/*
 * foxdb entity for a chat group: name, type flag, members, photo path and timestamps. Members are
 * not related rows but one JSON string, so reading or changing them means parsing and rewriting
 * contactsJson.
 */
package cn.teldebex.chat.core.entity;

import com.cysano.foxdb.annotation.Column;
import com.cysano.foxdb.annotation.GeneratedType;
import com.cysano.foxdb.annotation.GeneratedValue;
import com.cysano.foxdb.annotation.Id;
import com.cysano.foxdb.annotation.Table;

import java.io.Serializable;
import java.util.Date;

/**
 * 群组. Stored in table t_group; the id is generated as a UUID by foxdb.
 */
@Table(name = "t_group")
public class Group implements Serializable {

	private static final long serialVersionUID = -4409517394618257713L;

	@Id
	@GeneratedValue(strategy = GeneratedType.UUID)
	private String id;
	/**
	 * Marked nullable = false, like createDate and modifyDate; the other columns carry no such
	 * flag.
	 */
	@Column(nullable = false)
	private String name;
	/**
	 * 0: ordinary group, 1: temporary group.
	 */
	@Column
	private int groupType;
	// 成员列表, a JSON list of Contact
	@Column
	private String contactsJson;
	@Column
	private String photoPath;
	@Column(nullable = false)
	private Date createDate;
	@Column(nullable = false)
	private Date modifyDate;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getGroupType() {
		return groupType;
	}

	/**
	 * Takes any int; nothing here limits it to the two documented values.
	 */
	public void setGroupType(int groupType) {
		this.groupType = groupType;
	}

	public String getContactsJson() {
		return contactsJson;
	}

	/**
	 * Stored as given; no parsing or validation happens here.
	 */
	public void setContactsJson(String contactsJson) {
		this.contactsJson = contactsJson;
	}

	public String getPhotoPath() {
		return photoPath;
	}

	public void setPhotoPath(String photoPath) {
		this.photoPath = photoPath;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public Date getModifyDate() {
		return modifyDate;
	}

	/**
	 * Nothing in this class refreshes modifyDate when other fields change; callers set it.
	 */
	public void setModifyDate(Date modifyDate) {
		this.modifyDate = modifyDate;
	}
}
