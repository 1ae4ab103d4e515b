/*
 * A singleton that holds a context, tweet and tweet-comment services, and an item list that starts
 * empty. Its constructor starts a background thread that sleeps in one-second steps for as long as
 * its isAllowed flag is true.
 */
package cn.teldebex.xiaoxin.manager;

import android.content.Context;

import cn.teldebex.tweet.service.TweetCommentService;
import cn.teldebex.tweet.service.TweetService;
import cn.teldebex.xiaoxin.model.TweetItem;

import java.util.ArrayList;
import java.util.List;

public class TweetItemManager {
	public static final String TAG = "Xiaoxin-TweetItemManager";
	private Context context;
	private TweetService tweetService;
	private TweetCommentService tweetCommentService;
	private List<TweetItem> tweetItems;
	private static TweetItemManager tweetItemManager;
	private TweetThread tweetThread;

	private TweetItemManager(Context context, TweetService tweetService,
			TweetCommentService tweetCommentService) {
		this.context = context;
		this.tweetService = tweetService;
		this.tweetCommentService = tweetCommentService;
		tweetItems = new ArrayList<TweetItem>();
		tweetThread = new TweetThread();
		// A newly constructed thread is never null and not yet alive, so this always starts it.
		if (tweetThread != null && !tweetThread.isAlive()) {
			tweetThread.start();
		}

	}

	/**
	 * Only the first call's context and services are stored; later arguments are ignored.
	 */
	public static TweetItemManager getInstance(Context context,
			TweetService tweetService, TweetCommentService tweetCommentService) {
		if (tweetItemManager == null) {
			tweetItemManager = new TweetItemManager(context, tweetService,
					tweetCommentService);
		}
		return tweetItemManager;
	}
	public static interface OnTweetItemDoneListener {

	}

	private class TweetThread extends Thread {
		private boolean isAllowed = true;

		@Override
		public void run() {
			while (isAllowed) {
				try {
					// Each pass sleeps one second, then checks isAllowed again.
					Thread.sleep(1000);

				} catch (InterruptedException e) {

					// An interrupt is printed and the loop goes on, so interrupting does not stop
					// this thread.
					e.printStackTrace();
				}
			}
		}
	}
}
