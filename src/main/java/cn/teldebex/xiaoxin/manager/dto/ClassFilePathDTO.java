package cn.teldebex.xiaoxin.manager.dto;

import cn.teldebex.tweet.entity.Attachment;

/**
 * A local file picked for upload: its path, name without extension, extension, size in bytes and
 * the attachment type that decides its icon.
 */
public class ClassFilePathDTO {
	private String path;
	private String name;
	private String suffix;
	private long size;
	private Attachment.Type type;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public Attachment.Type getType() {
		return type;
	}

	public void setType(Attachment.Type type) {
		this.type = type;
	}
}
