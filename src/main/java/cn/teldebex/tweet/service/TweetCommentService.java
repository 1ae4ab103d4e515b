/*
 * Declares comment operations on tweets: loading and listing into a Pager, adding, finding,
 * publishing and deleting. Only loadTweetComments, publishComment and deleteTweetComment declare
 * HttpException and TweetCommentException; the other three declare no checked exception.
 */
package cn.teldebex.tweet.service;

import android.content.Context;

import cn.teldebex.tweet.entity.TweetComment;
import cn.teldebex.tweet.exception.TweetCommentException;

import com.cysano.foxdb.engine.Pager;
import com.cysano.foxutils.exception.HttpException;

public interface TweetCommentService {

	/**
	 * Returns void, so results reach the caller only through the passed Pager.
	 */
	void loadTweetComments(String userCode, String tweetId,
			Pager<TweetComment> pager, Context context) throws HttpException,
			TweetCommentException;

	void listTweetCommentsBy(String userCode, String tweetId,
			Pager<TweetComment> pager, Context context);

	/**
	 * Takes userName, not userCode like the others, and any number of comments as varargs.
	 */
	void addTweetComments(String userName, Context context,
			TweetComment... items);

	TweetComment findTweetCommentBy(String userCode, String id, Context context);

	String publishComment(String userCode, TweetComment comments,
			Context context) throws HttpException, TweetCommentException;

	void deleteTweetComment(String userCode, TweetComment tweetComments,
			Context context) throws HttpException, TweetCommentException;
}
