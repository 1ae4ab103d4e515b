package cn.teldebex.tweet.entity;

import java.io.Serializable;

/**
 * A receiver tag: a class, a group or a person a tweet or notice is sent to. Two tags are equal
 * when their ids are.
 */
public class Tag implements Serializable {

	private static final long serialVersionUID = 5296306744913925411L;

	private String id;
	private String title;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public int hashCode() {
		return 31 + ((id == null) ? 0 : id.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Tag other = (Tag) obj;
		if (id == null) {
			return other.id == null;
		}
		return id.equals(other.id);
	}
}
