/*
 * Holds two contact lists, one under clazz and one under friend; each is stored as given and stays
 * null until set.
 */
package cn.teldebex.xiaoxin.manager.dto;

import java.util.List;

public class ReceiversDTO {
	private List<ContactDTO> clazz;
	private List<ContactDTO> friend;

	public List<ContactDTO> getClazz() {
		return clazz;
	}

	public List<ContactDTO> getFriend() {
		return friend;
	}

	public void setClazz(List<ContactDTO> clazz) {
		this.clazz = clazz;
	}

	public void setFriend(List<ContactDTO> friend) {
		this.friend = friend;
	}

}
