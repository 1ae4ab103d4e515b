package cn.teldebex.xiaoxin.album.model;

import java.io.Serializable;

/**
 * An album of a group, or a picture in it.
 */
public class GroupAlbumListModel implements Serializable {

	private static final long serialVersionUID = 5623052460929226733L;

	private long id;
	// 创建者id; "-1" for an album of the system
	private String uid;
	private String name;
	private String description;
	// 照片数
	private int count;
	// 创建时间, in seconds
	private long dateline;
	// 封面或照片的资源id, used for thumbnails
	private long rId;
	// 照片的资源模块id, used for the full picture
	private long resourceModuleId;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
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

	public int getCount() {
		return count;
	}

	public long getDateline() {
		return dateline;
	}

	public long getrId() {
		return rId;
	}

	public long getResourceModuleId() {
		return resourceModuleId;
	}

	/**
	 * Albums (or pictures) are the same when their ids are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		return id == ((GroupAlbumListModel) obj).id;
	}

	@Override
	public int hashCode() {
		return (int) (id ^ (id >>> 32));
	}
}
