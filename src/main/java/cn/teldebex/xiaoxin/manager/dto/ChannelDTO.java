package cn.teldebex.xiaoxin.manager.dto;

/**
 * A thread of a channel (bulletin board). The server sends replies and dateline (in seconds) as
 * text. Two entries are equal when their thread ids are.
 */
public class ChannelDTO {
	private String tid;
	private String subject;
	private String author;
	private String authorid;
	private String avatar;
	private String replies;
	private String dateline;

	public String getTid() {
		return tid;
	}

	public String getSubject() {
		return subject;
	}

	public String getAuthor() {
		return author;
	}

	public String getAuthorid() {
		return authorid;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getReplies() {
		return replies;
	}

	public String getDateline() {
		return dateline;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof ChannelDTO))
			return false;
		ChannelDTO other = (ChannelDTO) o;
		return tid == null ? other.tid == null : tid.equals(other.tid);
	}

	@Override
	public int hashCode() {
		return tid == null ? 0 : tid.hashCode();
	}
}
