package cn.teldebex.xiaoxin.manager.dto;

/**
 * A course or class of the user, with its grade level and the marks for new homework and new
 * notices.
 */
public class CCTagDTO extends TagDTO {
	private String level;
	/** Number of new homework entries; 0 means none. */
	private int isNew;
	private boolean newNotice;

	public String getLevel() {
		return level;
	}

	public int getIsNew() {
		return isNew;
	}

	public void setIsNew(int isNew) {
		this.isNew = isNew;
	}

	public boolean isNewNotice() {
		return newNotice;
	}

	public void setNewNotice(boolean newNotice) {
		this.newNotice = newNotice;
	}
}
