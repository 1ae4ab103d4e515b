/*
 * Tweet upload manager: upload hands the tweet to UploadService as the "tweet_bean" extra, and
 * each getUploadJobProvider call builds a new UploadTweetProvider, which opens the database and
 * reloads stored jobs.
 */
package cn.teldebex.xiaoxin.utils.upload;

import android.content.Context;
import android.content.Intent;

import cn.teldebex.tweet.entity.Tweet;
import cn.teldebex.xiaoxin.service.UploadService;

public class UploadTweetManager extends UploadJobManager<Tweet>{

	public UploadTweetManager(Context context) {
		super(context);
	}

	@Override
	public void upload(Tweet t) {
        Intent intent = new Intent(mContext, UploadService.class);
        intent.putExtra("tweet_bean", t);
        mContext.startService(intent);		
	}

	@Override
	public UploadTweetProvider getUploadJobProvider() {
		return new UploadTweetProvider(mContext, this);
	}
}
