/*
 * Wraps a list of tweets in one Serializable object so it is cached and read back whole; the list
 * is held as given, not copied.
 */
package cn.teldebex.tweet.model;

import cn.teldebex.tweet.entity.Tweet;

import java.io.Serializable;
import java.util.List;

/**
 * A list of tweets, cached as one object.
 */
public class TweetListModel implements Serializable {

	private static final long serialVersionUID = -8243390734474106338L;

	private List<Tweet> tweets;

	public TweetListModel(List<Tweet> tweets) {
		this.tweets = tweets;
	}

	public List<Tweet> getTweets() {
		return tweets;
	}

	public void setTweets(List<Tweet> tweets) {
		this.tweets = tweets;
	}
}
