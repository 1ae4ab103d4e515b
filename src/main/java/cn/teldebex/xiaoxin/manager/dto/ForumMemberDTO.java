package cn.teldebex.xiaoxin.manager.dto;

import java.util.ArrayList;

/**
 * A forum's data for one user: the forum name, the user's member type ("2" creator, "1" admin,
 * "0" ordinary), the user's message setting, the member total and the first members.
 */
public class ForumMemberDTO {
	private String name;
	private String memberType;
	private int set;
	private int total;
	private ArrayList<MembersDTO> members;

	public String getName() {
		return name;
	}

	public String getMemberType() {
		return memberType;
	}

	public int getSet() {
		return set;
	}

	public int getTotal() {
		return total;
	}

	public ArrayList<MembersDTO> getMembers() {
		return members;
	}
}
