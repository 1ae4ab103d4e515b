/*
 * A row of tb_account mapped through xUtils annotations, one per login saved on the device, with a
 * getter and setter for each column. Besides the user's own id, each row stores the id of the user
 * who added it, the role and class-teacher flag, the school and class ids, the status, the
 * e-campus flag and the apps text. getAccountRole turns the stored role code into role text by way
 * of a new Contact.
 */
package cn.teldebex.xiaoxin.entity;

import cn.teldebex.chat.core.entity.Contact;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 本机保存的登录账户, one row of tb_account.
 */
@Table(name = "tb_account")
public class Account {

	/**
	 * Primary key of the row in tb_account.
	 */
	@Id
	private long id;
	// 账户对应的用户id
	@Column
	private String userId;
	// 添加此账户的用户id
	@Column
	private String owenerId;
	@Column
	private String username;
	@Column
	private String password;
	@Column
	private String name;
	/**
	 * Kept as JSON text in one column.
	 */
	@Column
	private String photoJson;
	/**
	 * The contact type: 4 teacher, 5 parent, 6 student, 7 admin (see Contact).
	 */
	@Column
	private int role;
	// 1: 班主任
	@Column
	private int director;
	@Column
	private String schoolId;
	@Column
	private String classId;
	@Column
	private String status;
	// 1: 开通了数字校园
	@Column
	private int ecampus;
	@Column
	private String apps;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getOwenerId() {
		return owenerId;
	}

	public void setOwenerId(String owenerId) {
		this.owenerId = owenerId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhotoJson() {
		return photoJson;
	}

	public void setPhotoJson(String photoJson) {
		this.photoJson = photoJson;
	}

	public int getRole() {
		return role;
	}

	/**
	 * The role as the text Contact derives from the same type code ("teacher", "parent", …).
	 */
	public String getAccountRole() {
		// A throwaway Contact is built only to use its mapping from type code to role text, so an
		// account and a contact with the same code give the same role text.
		Contact contact = new Contact();
		contact.setType(role);
		return contact.getRole();
	}

	public void setRole(int role) {
		this.role = role;
	}

	public int getDirector() {
		return director;
	}

	public void setDirector(int director) {
		this.director = director;
	}

	public String getSchoolId() {
		return schoolId;
	}

	public void setSchoolId(String schoolId) {
		this.schoolId = schoolId;
	}

	public String getClassId() {
		return classId;
	}

	public void setClassId(String classId) {
		this.classId = classId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getEcampus() {
		return ecampus;
	}

	public void setEcampus(int ecampus) {
		this.ecampus = ecampus;
	}

	public String getApps() {
		return apps;
	}

	public void setApps(String apps) {
		this.apps = apps;
	}
}
