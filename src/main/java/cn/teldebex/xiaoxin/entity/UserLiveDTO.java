/*
 * Extends TweetDTO with a view count held as a long, which defaults to zero.
 */
package cn.teldebex.xiaoxin.entity;

import cn.teldebex.xiaoxin.manager.dto.TweetDTO;

public class UserLiveDTO extends TweetDTO {
	private long viewCount;

	public long getViewCount() {
		return viewCount;
	}

	public void setViewCount(long viewCount) {
		this.viewCount = viewCount;
	}
	
}
