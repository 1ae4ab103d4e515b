package cn.teldebex.xiaoxin.manager.dto;

import cn.teldebex.tweet.model.Vote;

/**
 * Answer to a vote, carrying the vote with its updated results.
 */
public class VoteResultDTO extends ServerResult {
	private Vote vote;

	public Vote getVote() {
		return vote;
	}
}
