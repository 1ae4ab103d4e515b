package cn.teldebex.xiaoxin.entity;

import java.io.Serializable;

/**
 * The owner of a personal space, sent with the space's tweets.
 */
public class SpaceInfoDTO implements Serializable {

	private static final long serialVersionUID = -3008409314582616281L;

	private String name;
	// 空间最后更新时间
	private String dateline;
	// 访问量
	private long viewCount;
	// 动态数
	private int essayCount;
	/**
	 * Friendship with the viewer; null when there is none.
	 */
	private String friendStatus;

	public String getName() {
		return name;
	}

	public String getDateline() {
		return dateline;
	}

	public long getViewCount() {
		return viewCount;
	}

	public int getEssayCount() {
		return essayCount;
	}

	public String getFriendStatus() {
		return friendStatus;
	}
}
