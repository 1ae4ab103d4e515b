package cn.teldebex.xiaoxin.album.model;

/**
 * A picture in a class album.
 */
public class PicturesModle {

	// 用于缩略图的资源id
	private String resourceId;
	// 用于原图的资源模块id
	private String resourceModuleId;

	public String getResourceId() {
		return resourceId;
	}

	public String getResourceModuleId() {
		return resourceModuleId;
	}
}
