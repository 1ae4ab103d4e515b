/*
 * Shows the tweets whose upload failed, so each can be played, deleted or sent again. onCreate
 * registers the screen as an upload observer and loads the failed uploads into listSources, which
 * the inner adapter renders. Clicks on a row's play, delete or send button first store that row in
 * activeTweetItem, which playAudio and the delete dialog then act on. The media listener is bound
 * only between onResume and onPause and redraws visible rows as playback changes. A send records
 * the item in sendingItems, and onUploadStatusChanged uses that map to drop the row once the
 * upload finishes.
 */
package cn.teldebex.xiaoxin.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.dorrolor.foxui.menu.gallery.GoogleGallery;
import cn.teldebex.tweet.entity.Tweet;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.adapter.ArrayListAdapter;
import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.task.BaseTask;
import cn.teldebex.xiaoxin.album.task.LoadBitmapTask;
import cn.teldebex.xiaoxin.album.tools.TaskFactory;
import cn.teldebex.xiaoxin.dialog.FoxConfirmDialog;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.media.MediaplayerListener;
import cn.teldebex.xiaoxin.media.XxinMediaPlayer;
import cn.teldebex.xiaoxin.model.MediaState;
import cn.teldebex.xiaoxin.model.TweetItem;
import cn.teldebex.xiaoxin.utils.EmotionUtils;
import cn.teldebex.xiaoxin.utils.upload.OperatingStatus;
import cn.teldebex.xiaoxin.utils.upload.UploadManager;
import cn.teldebex.xiaoxin.utils.upload.UploadObserver;
import cn.teldebex.xiaoxin.utils.upload.UploadProvider;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.model.FoxBitmap;
import com.cysano.foxutils.tool.HttpUtils;
import com.elrazo.multiselectalbum.LoadingWindow;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewDraftBox extends FoxIocActivity implements UploadObserver<Tweet>{

	/**
	 * Hosts the adapter, and lets the media listener map a data index to the on-screen child so it
	 * can redraw that row.
	 */
	@ViewInject(id = R.id.listView)
	private ListView mListView;

	/**
	 * Made visible only by loadUploadFailedData, when the provider returns no failed uploads.
	 */
	@ViewInject(id = R.id.view_load_fail)
	private View emptyTips;
	@Inject
	private HttpUtils httpUtils;
	private DraftBoxAdapter mAdapter;
	/**
	 * The same list object is handed to the adapter by setList; the delete and finish paths remove
	 * items from it and then call notifyDataSetChanged.
	 */
	private List<TweetItem> listSources = new ArrayList<TweetItem>();
	private AppContext appContext;
	/**
	 * Loading window of the most recent send; each send replaces it, and a finish or error
	 * dismisses it.
	 */
	private LoadingWindow mLoading;
	private UploadManager<Tweet> mManager;
	private UploadProvider<Tweet> mProvider;
	private Handler mHandler = new Handler();
	/**
	 * Shared by the listener and the adapter: reset to 0 on start and updated by onVoiceProgress;
	 * getView uses it when it rebinds the PLAYING row.
	 */
	private int currentProgress;
	/**
	 * Keyed by the creation date of the tweet being sent. A second send with an equal date
	 * overwrites the earlier entry.
	 */
	private Map<Date, TweetItem> sendingItems = new HashMap<Date, TweetItem>();
	 
	private FoxConfirmDialog dialogDeleteWarning;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_draft_box);
		
		appContext = (AppContext)getApplication();
		appContext.getUploadManager().registerUploadObserver(this);
		this.mManager = appContext.getUploadManager();
		this.mProvider = mManager.getUploadJobProvider();
		
		mAdapter = new DraftBoxAdapter(this);
		mListView.setAdapter(mAdapter);
		HeaderView header = new HeaderView(this);
		header.onCreate(savedInstanceState);
		header.setTitle(R.string.draft_box);
		// Built before any row can be shown, because every delete button shows this dialog.
		initDeleteDialog();
		loadUploadFailedData();
	}
	
	
	/**
	 * The positive button deletes whichever item was stored in activeTweetItem by the last delete
	 * click, from the provider's storage and from the list.
	 */
	private void initDeleteDialog(){
		dialogDeleteWarning = new FoxConfirmDialog(this, R.string.sys_exit_title, R.string.view_draft_delete_warning);
		dialogDeleteWarning.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				mProvider.removeUploadData(activeTweetItem.toTweet());
				listSources.remove(activeTweetItem);
				mAdapter.notifyDataSetChanged();
			}
		}).setOnNegativeButtonClickListener(new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				dialogDeleteWarning.hide();
			}
		}).setPositiveButtonText(R.string.sys_exit_now).setNegativeButtonText(R.string.sys_continue_edit);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// While the screen is paused, player callbacks do not reach this screen; rows catch up
		// later through getView, which draws from each item's stored voice state.
		appContext.bindPlayerListener(mediaplayerListener);
	}

	/**
	 * Inserting each tweet at index 0 reverses the provider's order: [A, B, C] becomes [C, B, A].
	 * When the result is empty, only the tips view is shown and the adapter never gets a list.
	 */
	private void loadUploadFailedData(){
		List<Tweet> mList = mProvider.getUploadFailedDatas();
		if (CollectionUtils.isEmpty(mList)) {
			emptyTips.setVisibility(View.VISIBLE);
		}else{
			for (Tweet tweet : mList) {
				listSources.add(0,new TweetItem(tweet));
			}
			mAdapter.setList(listSources);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		appContext.unbindPlayerListener(mediaplayerListener);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Deregistered so upload callbacks stop reaching this activity once it is destroyed.
		appContext.getUploadManager().deregisterUploadObserver(this);
	}
	
	/**
	 * Row views looked up once per inflated row and kept in the row's tag, so recycled rows skip
	 * findViewById.
	 */
	private static class ContentHolder {
		public TextView tvWords;
		public GoogleGallery ggPictures;
		public RelativeLayout rlVoice;
		public TextView tvVoiceLength;
		public TextView tvVoicePlayCount;
		public ImageView rivVoicePlay;
		private ProgressBar playProgress;
		public RelativeLayout rlPictureGallery;
		public Button btnDelete;
		public Button btnSend;
	}
	
	/**
	 * The player is app-wide, so its bound source may belong to another screen; the listener
	 * filters such sources with needIgnore.
	 */
	private XxinMediaPlayer<TweetItem> getMediaPlayerInstance(){
		return AppContext.getInstance().getOpenMediaPlayer();
	}
	
	/**
	 * Acts as a toggle. Playing A and clicking B binds B and plays it. Playing A and clicking A
	 * pauses. When nothing is playing, the clicked item is bound and played. While playing with no
	 * bound source, the click pauses.
	 */
	private void playAudio(){
		if(getMediaPlayerInstance().isPlaying()){
			if(getMediaPlayerInstance().getBindedAudioSource()!=null&&getMediaPlayerInstance().getBindedAudioSource()!=activeTweetItem){
				getMediaPlayerInstance().bindAudioSource(activeTweetItem);
				getMediaPlayerInstance().play();
			}else{
				getMediaPlayerInstance().pause();
			}
		}else{
			getMediaPlayerInstance().bindAudioSource(activeTweetItem);
			getMediaPlayerInstance().play();
		}
	}
	
	/**
	 * Each callback takes the player's current source, ignores it if it is not in this list, and
	 * stores the new voice state on the item. A row that is on screen is patched directly;
	 * off-screen rows pick up the state when getView rebinds them.
	 */
	private MediaplayerListener<TweetItem> mediaplayerListener = new MediaplayerListener<TweetItem>() {

		@Override
		public void onVoiceStreamError() {
			FoxToast.showException(ViewDraftBox.this, R.string.ex_audio_is_broken, Toast.LENGTH_SHORT);
		}

		@Override
		public void onVoiceStop(TweetItem object) {
			TweetItem tweet = object;
			if (needIgnore(tweet)) {
				return;
			}
			tweet.setVoiceState(MediaState.READY);
			tweet.getVoice().setProgress(0);
			int itemIndex = listSources.indexOf(tweet);
			if (needNotify(itemIndex)) {
				// This animVoicePlay is the listener's own field, separate from the adapter's
				// field of the same name.
				if(animVoicePlay!=null&&animVoicePlay.isRunning()){
					animVoicePlay.stop();
					animVoicePlay = null;
				}
				
				int vis = mListView.getFirstVisiblePosition();
				// ListView children cover only the visible rows: with item 7 and first visible
				// position 5, the row is child 2.
				int viewIndex = itemIndex - vis;
				View view = mListView.getChildAt(viewIndex);
				if (view != null) {
					ProgressBar bar = (ProgressBar) view.findViewById(R.id.voice_play_progress);
					ImageView play = (ImageView) view.findViewById(R.id.item_tweet_voice_play);
					if (bar != null) {
						bar.setVisibility(View.GONE);
						play.setBackgroundColor(Color.TRANSPARENT);
						play.setImageResource(R.drawable.icon_media_play_round_black);
						play.clearAnimation();
					}
				}
			}
		}

		@Override
		public boolean onVoiceStart() {
			// Returns false for sources this screen does not list, and true once the item is
			// marked PLAYING.
			TweetItem tweet = appContext.getCurrentAudioSource();
			
			if (needIgnore(tweet)) {
				return false;
			}
			
			currentProgress = 0;
			tweet.setVoiceState(MediaState.PLAYING);
			tweet.getVoice().setProgress(currentProgress);

			int itemIndex = listSources.indexOf(tweet);
			// 当前显示 改变进度
			if (needNotify(itemIndex)) {
				int vis = mListView.getFirstVisiblePosition();
				int viewIndex = itemIndex - vis;
				View view = mListView.getChildAt(viewIndex);
				if (view != null) {
					ProgressBar bar = (ProgressBar) view.findViewById(R.id.voice_play_progress);
					ImageView play = (ImageView) view.findViewById(R.id.item_tweet_voice_play);
					if (bar != null) {
						bar.setVisibility(View.VISIBLE);
						bar.setProgress(currentProgress);

						play.setVisibility(View.VISIBLE);
						// The bar's maximum is the voice length cast to int, so progress positions
						// from onVoiceProgress are drawn against it.
						bar.setMax((int) tweet.getVoice().getLength());
						play.clearAnimation();
						play.setImageDrawable(null);
						play.setBackgroundResource(R.anim.tweet_voice_play);
						// Kept so that later pause, stop or prepare callbacks can stop the same
						// animation.
						animVoicePlay = tweet.getVoicePlayAnimation(ViewDraftBox.this, play);
						animVoicePlay.start();
					}
				}
			}
			return true;
		}

		@Override
		public void onVoiceProgress(int position) {
			TweetItem tweet = AppContext.getInstance().getCurrentAudioSource();
			if (needIgnore(tweet)) {
				return;
			}

			currentProgress = position;
			tweet.getVoice().setProgress(position);

			int itemIndex = listSources.indexOf(tweet);
			if (needNotify(itemIndex)) {
				int vis = mListView.getFirstVisiblePosition();
				int viewIndex = itemIndex - vis;
				View view = mListView.getChildAt(viewIndex);
				if (view != null) {
					ProgressBar bar = (ProgressBar) view.findViewById(R.id.voice_play_progress);
					if (bar != null) {
						bar.setProgress(currentProgress);
					}
				}
			}
		}

		// Inclusive range of the visible positions; a not-found index of -1 is always below it.
		private boolean needNotify(int itemIndex) {
			return itemIndex <= mListView.getLastVisiblePosition() && itemIndex >= mListView.getFirstVisiblePosition();
		}

		// True for null, and for items this screen does not list, such as audio started from
		// another screen.
		private boolean needIgnore(TweetItem tweet) {
			return tweet == null || !listSources.contains(tweet);
		}

		@Override
		public void onVoiceChanged() {
			
		}

		@Override
		public boolean onVoicePrepare() {
			TweetItem tweet = AppContext.getInstance().getCurrentAudioSource();
			if (needIgnore(tweet)) {
				return false;
			}
			// While an item is PREPARING, its play button ignores clicks.
			tweet.setVoiceState(MediaState.PREPARING);
			int itemIndex = listSources.indexOf(tweet);
			if (needNotify(itemIndex)) {
				if(animVoicePlay!=null&&animVoicePlay.isRunning()){
					animVoicePlay.stop();
					animVoicePlay = null;
				}
				int vis = mListView.getFirstVisiblePosition();
				int viewIndex = itemIndex - vis;
				View view = mListView.getChildAt(viewIndex);
				if (view != null) {
					ImageView play = (ImageView) view.findViewById(R.id.item_tweet_voice_play);
					if (play != null) {
						play.setBackgroundColor(Color.TRANSPARENT);
						play.setImageResource(R.drawable.icon_media_loading_round_black);
						// A spinning loading icon replaces the play icon until onVoiceStart swaps
						// in the play animation.
						Animation animLoading = tweet.getAnimCircle(ViewDraftBox.this);
						play.startAnimation(animLoading);
					}
				}
			}
			return true;
		}
		private AnimationDrawable animVoicePlay;
		@Override
		public void onVoicePause() {
			TweetItem tweet = AppContext.getInstance().getCurrentAudioSource();
			if (needIgnore(tweet)) {
				return;
			}
			tweet.setVoiceState(MediaState.PAUSED);
			int itemIndex = listSources.indexOf(tweet);
			if (needNotify(itemIndex)) {
				if(animVoicePlay!=null&&animVoicePlay.isRunning()){
					animVoicePlay.stop();
					animVoicePlay = null;
				}
				
				int vis = mListView.getFirstVisiblePosition();
				int viewIndex = itemIndex - vis;
				View view = mListView.getChildAt(viewIndex);
				if (view != null) {
					ImageView play = (ImageView) view.findViewById(R.id.item_tweet_voice_play);
					if (play != null) {
						play.setBackgroundColor(Color.TRANSPARENT);
						play.setImageResource(R.drawable.icon_media_play_round_black);
						play.clearAnimation();
					}
				}
			}
		}

	};
	
	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return this.getClass();
	}
	/**
	 * The row last clicked for play, delete or send; it stays set after the action ends.
	 */
	private TweetItem activeTweetItem;

	private class DraftBoxAdapter extends ArrayListAdapter<TweetItem>{
		/**
		 * Holds one play animation at a time, for the last PLAYING row that getView bound.
		 */
		AnimationDrawable animVoicePlay = null;
		public DraftBoxAdapter(Activity context) {
			super(context);
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ContentHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_draft_box, null);
				holder = new ContentHolder();
				
				holder.ggPictures = (GoogleGallery) convertView.findViewById(R.id.item_tweet_pictures);
				holder.rivVoicePlay = (ImageView) convertView.findViewById(R.id.item_tweet_voice_play);
				holder.rlPictureGallery = (RelativeLayout) convertView.findViewById(R.id.item_tweet_picture_gallery);
				holder.rlVoice = (RelativeLayout) convertView.findViewById(R.id.item_tweet_voice);
				holder.tvVoiceLength = (TextView) convertView.findViewById(R.id.item_tweet_voice_length);
				holder.tvVoicePlayCount = (TextView) convertView.findViewById(R.id.item_tweet_voice_play_count);
				holder.tvWords = (TextView) convertView.findViewById(R.id.item_tweet_words);
				holder.playProgress = (ProgressBar) convertView.findViewById(R.id.voice_play_progress);
				holder.btnDelete = (Button) convertView.findViewById(R.id.view_draft_delete_btn);
				holder.btnSend = (Button) convertView.findViewById(R.id.view_draft_send_btn);
				
				convertView.setTag(holder);
			}else{
				holder = (ContentHolder)convertView.getTag();
			} 
			
			// mList is the adapter's list, filled by setList.
			final TweetItem tweetItem = mList.get(position);
			if (StringUtils.isEmpty(tweetItem.getWords())) {
				holder.tvWords.setVisibility(View.GONE);
			}else{
				holder.tvWords.setVisibility(View.VISIBLE);
				holder.tvWords.setText(tweetItem.getWords());
			}
			if (CollectionUtils.isEmpty(tweetItem.getPictures()) ) {
				holder.rlPictureGallery.setVisibility(View.GONE);
				
				// With no pictures, an emotion id from NOTE_EMOTION_BASE_ID through 59 shows its
				// icon in the first gallery slot, taken at index id minus that base, so an id
				// equal to the base uses index 0.
				if (tweetItem.getEmotionId() >= Constants.NOTE_EMOTION_BASE_ID && tweetItem.getEmotionId() <= 59) {
					holder.rlPictureGallery.setVisibility(View.VISIBLE);
					holder.ggPictures.setVisibility(View.VISIBLE);
					for (int i = 0; i < holder.ggPictures.getChildCount(); i++) {
						ImageView view = (ImageView)holder.ggPictures.getChildAt(i);
						view.setScaleType(ImageView.ScaleType.FIT_CENTER);
						if (i == 0) {
							view.setVisibility(View.VISIBLE);
							// Clearing the tag makes any image load still pending for this reused
							// view fail the tag check in setCacheImage, so it cannot overwrite the
							// emotion icon.
							view.setTag(R.id.item_tweet_pictures, null);
							view.setImageResource(EmotionUtils.EMOTIONS_NORMAL[tweetItem.getEmotionId() - Constants.NOTE_EMOTION_BASE_ID]);
							view.setOnClickListener(null);
						}else{
							view.setVisibility(View.GONE);
						}
					}
				}
				
			}else{
				holder.rlPictureGallery.setVisibility(View.VISIBLE);
				for (int i = 0; i < holder.ggPictures.getChildCount(); i++) {
					ImageView view = (ImageView)holder.ggPictures.getChildAt(i);
					view.setScaleType(ImageView.ScaleType.CENTER_CROP);
					view.setOnClickListener(new View.OnClickListener() {
						
						
						@Override
						public void onClick(View v) {
						}
					});
					// One picture fills slot 0 only. With three pictures, slots 0 to 2 load images
					// and any further slots are hidden.
					if (tweetItem.getPictures().size() == 1) {
						if (i == 0) {
							view.setVisibility(View.VISIBLE);
							setCacheImage(view,tweetItem.getPictures().get(0));
						}else{
							view.setVisibility(View.GONE);
						}
					}else if (i < tweetItem.getPictures().size()){
						view.setVisibility(View.VISIBLE);
						setCacheImage(view,tweetItem.getPictures().get(i));
					}else{
						view.setVisibility(View.GONE);
					}
				}
			}
			
			if (tweetItem.getVoice() != null) {
				holder.rlVoice.setVisibility(View.VISIBLE);
				// The voice block gets a top margin only when pictures are shown above it.
				if (tweetItem.getPictures() != null && tweetItem.getPictures().size() > 0) {
					((LinearLayout.LayoutParams)holder.rlVoice.getLayoutParams()).topMargin = mContext.getResources().getDimensionPixelOffset(R.dimen.item_tweet_voice_margin_top);
				}else{
					((LinearLayout.LayoutParams)holder.rlVoice.getLayoutParams()).topMargin = 0;
				}
				// The play count is always shown as 0 here.
				holder.tvVoicePlayCount.setText("0");
				String voiceLengthStr = DateUtils.formatTimeLong(tweetItem.getVoice().getLength(), Calendar.MINUTE);
				holder.tvVoiceLength.setText(voiceLengthStr);
				holder.rivVoicePlay.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						activeTweetItem = tweetItem;
						if (activeTweetItem.getVoiceState() != MediaState.PREPARING) {//准备时，不允许更改音频源
							playAudio();
						}
					}
				});
				
				// Every state branch resets the icon, animation and progress bar, because a
				// recycled view may still show another item's playback.
				if (tweetItem.getVoiceState() == MediaState.READY) {
					if(animVoicePlay!=null&&animVoicePlay.isRunning()){
						animVoicePlay.stop();
						animVoicePlay = null;
					}
					holder.rivVoicePlay.setBackgroundColor(Color.TRANSPARENT);
					holder.rivVoicePlay.setImageResource(R.drawable.icon_media_play_round_black);
					holder.rivVoicePlay.clearAnimation();
					holder.playProgress.setVisibility(View.GONE);
				} else if (tweetItem.getVoiceState() == MediaState.PREPARING) {
					if(animVoicePlay!=null&&animVoicePlay.isRunning()){
						animVoicePlay.stop();
						animVoicePlay = null;
					}
					holder.rivVoicePlay.setBackgroundColor(Color.TRANSPARENT);
					holder.rivVoicePlay.setImageResource(R.drawable.icon_media_loading_round_black);
					Animation animLoading = tweetItem.getAnimCircle(mContext);
					holder.rivVoicePlay.startAnimation(animLoading);
				} else if (tweetItem.getVoiceState() == MediaState.PLAYING) {
					// Any held play animation is stopped and the animation is set up again on this
					// row's view, since the view may have been recycled.
					if(animVoicePlay!=null&&animVoicePlay.isRunning()){
						animVoicePlay.stop();
					}
					holder.playProgress.setVisibility(View.VISIBLE);
					holder.playProgress.setMax((int) tweetItem.getVoice().getLength());
					holder.rivVoicePlay.clearAnimation();
					holder.rivVoicePlay.setImageDrawable(null);
					holder.rivVoicePlay.setBackgroundResource(R.anim.tweet_voice_play);
					animVoicePlay = tweetItem.getVoicePlayAnimation(mContext, holder.rivVoicePlay);
					animVoicePlay.start();
					// currentProgress belongs to the item currently playing, which is the only
					// item expected to be PLAYING.
					holder.playProgress.setProgress(currentProgress);
				} else if (tweetItem.getVoiceState() == MediaState.PAUSED) {
					holder.playProgress.setVisibility(View.VISIBLE);
					if(animVoicePlay!=null&&animVoicePlay.isRunning()){
						animVoicePlay.stop();
						animVoicePlay = null;
					}
					holder.rivVoicePlay.setBackgroundColor(Color.TRANSPARENT);
					holder.rivVoicePlay.setImageResource(R.drawable.icon_media_play_round_black);
					holder.rivVoicePlay.clearAnimation();
				}
				
			}else{
				holder.rlVoice.setVisibility(View.GONE);
				holder.playProgress.setVisibility(View.GONE);
			}
			// The delete button records the row and only shows the dialog; the actual removal
			// happens in the dialog's positive button.
			holder.btnDelete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					activeTweetItem = tweetItem;
					dialogDeleteWarning.show();
				}
			});
			
			holder.btnSend.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					activeTweetItem = tweetItem;
					// The loading window is anchored to the clicked send button and stays until
					// the upload reports FINISHED or ERRED.
					mLoading = new LoadingWindow(ViewDraftBox.this,v);
					mLoading.show();
					Tweet tweet = tweetItem.toTweet();
					// Recorded before the upload starts, so that the status callback can find the
					// row by the tweet's creation date.
					sendingItems.put(tweet.getCreateDate(), tweetItem);
					
					mManager.upload(tweet);
				}
			});
			return convertView;
		}
	}


	/**
	 * The view is tagged with the bitmap it should show. When the load succeeds, the image is set
	 * only if the tag is still that same object, so a row reused for another tweet before the load
	 * ends drops the stale image. A failed load leaves the view as it was.
	 */
	public void setCacheImage(final ImageView view,final FoxBitmap foxBitmap) {
		 view.setTag(R.id.item_tweet_pictures, foxBitmap);
		 LoadBitmapTask mTask = (LoadBitmapTask) TaskFactory.getTaskInstance(this, TaskFactory.ACTION_LOAD_BITMAP);
         mTask.setTaskListener(new BaseTask.TaskListener<Bitmap>() {
        	 @Override
        	 public void onSucess(Bitmap bitmap) {
        		 if (view.getTag(R.id.item_tweet_pictures) == foxBitmap) {
        			 view.setImageBitmap(bitmap);
        		 }
        	 }
        	 @Override
        	 public void onFailed(AlbumConnectException exception) {
        		 
        	 }
        	 
         });
         mTask.execute(foxBitmap.getUri());
	}


	@Override
	public void onUploadStatusChanged(Tweet t, OperatingStatus status) {
		switch (status) {
		case FINISHED:
			
			// The row removed is the item whose send produced t. t is the upload service's copy
			// and carries the id the server gave, so the item is found by its creation time.
			listSources.remove(sendingItems.remove(t.getCreateDate()));
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					mAdapter.notifyDataSetChanged();
				}
			});
			dismissLoading();
			break;

		case ERRED:
			// On error the row stays in the list, so it can be sent again.
			hideLoading();
			break;
		}
	}
	
	
	/**
	 * Posted, then checked for null, because no send may have created a loading window yet.
	 */
	private void dismissLoading() {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if(mLoading!=null){
					mLoading.dismiss();
				}
			}
		});
	}
	
	/**
	 * Does the same as dismissLoading, dismissing the window on the main thread; it is used on the
	 * error path.
	 */
	private void hideLoading() {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if(mLoading!=null){
					mLoading.dismiss();
				}
			}
		});
	}
}
