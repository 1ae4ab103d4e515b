/*
 * Implements OnTweetActionListener with empty handlers for every callback except the gallery-item
 * click, which opens GalleryView on the tapped picture. Since the class is not final, a subclass
 * can override only the callbacks it needs and inherit the rest as no-ops.
 */
package cn.teldebex.xiaoxin.common;

import android.content.Context;
import android.content.Intent;

import cn.teldebex.tweet.entity.Attachment;
import cn.teldebex.xiaoxin.common.listener.OnTweetActionListener;
import cn.teldebex.xiaoxin.model.TweetItem;
import cn.teldebex.xiaoxin.view.GalleryView;

public class OnTweetActionAdapter implements OnTweetActionListener{

    private Context mContext;
    
    
    
    public OnTweetActionAdapter(Context mContext) {
        super();
        this.mContext = mContext;
    }

    @Override
    public void onTweetClicked(TweetItem tweetItem, int pos) {
        
    }

    @Override
    public void onStartPlayButtonClicked(TweetItem tweetItem, int pos) {
        
    }

    @Override
    public void onPauseButtonClicked(TweetItem tweetItem, int pos) {
        
    }

    @Override
    public void onPlayButtonClicked(TweetItem tweetItem, int pos) {
        
    }

    @Override
    public void onLinkButtonClicked(Attachment link) {
        
    }

    @Override
    public void onFileButtonClicked(Attachment file) {
        
    }

    @Override
    public void onGalleryItemClicked(int pictureIndex, TweetItem tweet) {
        // Passes the tweet's picture JSON strings and the tapped index under fixed keys, which the
        // receiving screen must read by these exact names.
        Intent intent = new Intent(mContext,GalleryView.class);
        intent.putExtra("key_picture", tweet.getPicturesJson());
        intent.putExtra("key_orgin_picture", tweet.getPictureOriginJson());
        intent.putExtra("key_picture_index", pictureIndex);
        // The intent carries no FLAG_ACTIVITY_NEW_TASK, so startActivity expects mContext to be an
        // Activity rather than an application or service context.
        mContext.startActivity(intent);
    }

    @Override
    public void onOperationsShow(TweetItem tweetItem, int pos) {
        
    }

    @Override
    public void onVoteButtonClicked(String currentVoteId, String selectedVoteId, TweetItem item, int pos) {
        
    }

}
