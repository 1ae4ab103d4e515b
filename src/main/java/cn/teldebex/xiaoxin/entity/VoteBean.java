package cn.teldebex.xiaoxin.entity;

import cn.teldebex.tweet.model.Vote;

/**
 * Reply to refreshing a vote's result.
 */
public class VoteBean {

	private Vote vote;

	public Vote getVote() {
		return vote;
	}
}
