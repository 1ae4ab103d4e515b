package cn.teldebex.xiaoxin.manager.dto;

/**
 * A row of the forum member list: either a member or, when cateGory is set, the header of a
 * member group (name holds the group title). checked marks a member picked for an operation.
 */
public class Members extends MembersDTO {
	private static final long serialVersionUID = 1L;

	private boolean cateGory;
	private boolean checked;

	public boolean isCateGory() {
		return cateGory;
	}

	public void setCateGory(boolean cateGory) {
		this.cateGory = cateGory;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
