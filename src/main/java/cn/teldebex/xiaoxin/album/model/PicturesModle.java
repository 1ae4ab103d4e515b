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

	/**
	 * Pictures are the same picture when their resource module ids are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		String other = ((PicturesModle) obj).resourceModuleId;
		return resourceModuleId == null ? other == null : resourceModuleId.equals(other);
	}

	@Override
	public int hashCode() {
		return resourceModuleId == null ? 0 : resourceModuleId.hashCode();
	}
}
