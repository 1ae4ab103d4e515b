package cn.teldebex.xiaoxin.album.model;

/**
 * 荣誉 (a medal) of a user.
 */
public class ProfileHonourModle {

	// 图标文件名, looked up in the assets first
	private String img;
	private String name;
	private String description;

	public String getImg() {
		return img;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}
