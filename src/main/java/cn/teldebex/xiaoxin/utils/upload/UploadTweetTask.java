/*
 * Publishes one tweet for an upload job on the calling thread and reports the outcome through the
 * job: started, then ended after a successful publish, or an error for any exception or a rejected
 * tweet. On success the tweet takes the returned id and a TWEET_HAS_NEW broadcast is sent.
 */
package cn.teldebex.xiaoxin.utils.upload;

import android.content.Intent;

import cn.teldebex.tweet.entity.Tweet;
import cn.teldebex.tweet.service.TweetService;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.manager.tweet.TweetServiceImpl;

import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.data.StringUtils;

import java.util.Date;

public class UploadTweetTask implements Runnable {

    private UploadJob<Tweet> mJob;
    private Tweet note;
    private TweetService tweetService = new TweetServiceImpl();

    public UploadTweetTask(UploadJob<Tweet> job) {
        mJob = job;
        note = mJob.getUploadData();
    }

    @Override
    public void run() {
        mJob.notifyUpLoadStarted();
        AppContext app = AppContext.getInstance();
        try {
        	String noteId = tweetService.publishNote(app.getHost().getId(), note, app);
        	if (note.getEmotionId() > 1) {
				// Today's date is saved under the host id before the result is checked, so it is
				// recorded even when the publish is rejected.
				AppContext.getSharedPreferenceUtils().put(app.getHost().getId(), DateUtils.formatDay(new Date()));
				// A non-numeric id makes parseLong throw NumberFormatException, which the catch
				// below reports as an error.
				if(!StringUtils.isEmpty(noteId) && Long.parseLong(noteId) < 0){
					mJob.notifyErr(new IllegalStateException(app.getString(R.string.view_emotion_tweet_publish_failer)));
                    return;
				}
			}
        	note.setId(noteId);
            // 发送自定义消息，刷新本地消息
            Intent intent = new Intent("cn.teldebex.Message.TWEET_HAS_NEW");
            app.sendBroadcast(intent);
        	mJob.notifyLoadEnded();
		} catch (Exception e) {			
			mJob.notifyErr(e);
		}       
    }

}
