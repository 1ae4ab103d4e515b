package cn.teldebex.xiaoxin.album.model;

import java.io.Serializable;

/**
 * 班级相册. The count, power and dateline are held as text, as the server sends them.
 */
public class AlbumModel implements Serializable {

	private static final long serialVersionUID = -1730367934120318496L;

	private long id;
	private String name;
	private String description;
	// 所属班级的全名
	private String classFullName;
	// 照片数
	private String count;
	// 可见范围
	private String power;
	// 封面照片的资源id
	private String resourceId;
	// 创建时间, in seconds
	private String dateline;
	// 创建者id; "-1" for an album of the system
	private String uid;
	/**
	 * What the viewer may do: 0 upload only, 1 manage the album.
	 */
	private int ismanager;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getClassFullName() {
		return classFullName;
	}

	public void setClassFullName(String classFullName) {
		this.classFullName = classFullName;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public String getPower() {
		return power;
	}

	public void setPower(String power) {
		this.power = power;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public String getDateline() {
		return dateline;
	}

	public String getUid() {
		return uid;
	}

	public int getIsmanager() {
		return ismanager;
	}

	/**
	 * Albums are the same album when their ids are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		return id == ((AlbumModel) obj).id;
	}

	@Override
	public int hashCode() {
		return (int) (id ^ (id >>> 32));
	}
}
