package cn.teldebex.xiaoxin.model;

import java.util.List;

/**
 * A named group of contacts, such as my friends or my students.
 */
public class ContactGroup {

	private Long groupId;
	private String name;
	/**
	 * Members the server counts in the group; the list may hold fewer until they are loaded.
	 */
	private int count;
	private List<User> list;

	public ContactGroup() {
	}

	public ContactGroup(String name, List<User> list) {
		this.name = name;
		this.list = list;
	}

	public Long getGroupId() {
		return groupId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public List<User> getList() {
		return list;
	}

	public void setList(List<User> list) {
		this.list = list;
	}
}
