/*
 * Drives the class-space feed screen: a fragment that shows the application object's shared tweet
 * list in a pull-to-refresh list with three header rows (advert, related-to-me bar, send-progress
 * banner). Each row offers praise, comment, voice, attachment, vote and long-press operations.
 * Refresh and load-more run on a lazily built single-thread executor, while praise, delete and
 * vote run on the application's executor proxy. Results come back as messages to the weakly
 * referenced MyHandler, which changes the shared list and redraws through notifyDataSetChanged.
 * Startup clears the list, fills it from the tweet cache and then refreshes from the server, so
 * cached rows appear before fresh ones. Upload progress, advert status and media-player callbacks
 * are observed too, each mapped from a list index to an on-screen child through headerCount.
 */
package cn.teldebex.xiaoxin.view;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocFragment;
import cn.dorrolor.foxui.menu.gallery.GoogleGallery;
import cn.teldebex.chat.core.entity.MessageCount;
import cn.teldebex.tweet.entity.Attachment;
import cn.teldebex.tweet.entity.Tweet;
import cn.teldebex.tweet.entity.TweetComment;
import cn.teldebex.tweet.exception.TweetException;
import cn.teldebex.tweet.model.Vote;
import cn.teldebex.tweet.service.TweetService;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.adapter.ListDialogAdapter;
import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.task.BaseTask;
import cn.teldebex.xiaoxin.album.task.DefaultFeedListener;
import cn.teldebex.xiaoxin.album.task.PubCommentTask;
import cn.teldebex.xiaoxin.album.task.RefreshVoteTask;
import cn.teldebex.xiaoxin.album.tools.TaskFactory;
import cn.teldebex.xiaoxin.album.tools.UIhelper;
import cn.teldebex.xiaoxin.common.ExecutorProxy;
import cn.teldebex.xiaoxin.common.OnTweetActionAdapter;
import cn.teldebex.xiaoxin.common.ad.AdStatusManager;
import cn.teldebex.xiaoxin.common.comment.OnSendMessageListener;
import cn.teldebex.xiaoxin.common.listener.OnTweetActionListener;
import cn.teldebex.xiaoxin.dialog.FoxConfirmDialog;
import cn.teldebex.xiaoxin.dialog.FoxListViewDialog;
import cn.teldebex.xiaoxin.entity.Advertisement;
import cn.teldebex.xiaoxin.entity.LikeUser;
import cn.teldebex.xiaoxin.entity.VoteBean;
import cn.teldebex.xiaoxin.manager.MediaDownloadManager;
import cn.teldebex.xiaoxin.manager.dto.TweetCommentDTO;
import cn.teldebex.xiaoxin.manager.dto.UpdateData;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.media.MediaplayerListener;
import cn.teldebex.xiaoxin.media.XxinMediaPlayer;
import cn.teldebex.xiaoxin.model.MediaState;
import cn.teldebex.xiaoxin.model.TagItem;
import cn.teldebex.xiaoxin.model.ThreadStatus;
import cn.teldebex.xiaoxin.model.TweetCommentItem;
import cn.teldebex.xiaoxin.model.TweetItem;
import cn.teldebex.xiaoxin.utils.EmotionUtils;
import cn.teldebex.xiaoxin.utils.NativeUtils;
import cn.teldebex.xiaoxin.utils.UIUtils;
import cn.teldebex.xiaoxin.utils.upload.OperatingStatus;
import cn.teldebex.xiaoxin.utils.upload.UploadObserver;
import cn.teldebex.xiaoxin.widget.CopyPopuWindow;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.RefreshListView;
import cn.teldebex.xiaoxin.widget.ViewType;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.model.FoxAudio;
import com.cysano.foxutils.model.FoxBitmap;
import com.cysano.foxutils.model.FoxMedia;
import com.cysano.foxutils.tool.CacheUtils;
import com.cysano.foxutils.tool.FileUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.ImageSpanUtils;
import com.cysano.foxutils.tool.SharedPreferenceUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.PauseOnScrollListener;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.tencent.stat.StatService;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 校信班级空间tweet列表页面
 * 
 */
public class TweetView extends FoxIocFragment implements UploadObserver<Tweet>, Observer, OnSendMessageListener {
	public static final String TAG = "Xiaoxin-TweetView";
	
	/**
	 * Minimum list size after a refresh: when fewer items than this remain, the load-more footer
	 * is removed and the list is told more data exists.
	 */
	public static final int LIMIT = 6;
	/**
	 * Flag value placed in Message.arg1 (clear the list before prepending) or Message.arg2 (flush
	 * the tweet cache) by refreshTweetItems and read by MyHandler.
	 */
	private static final int NEED_REFRESH = 1;

	/**
	 * Set in onCreateView and re-read in onResume when null; almost every method reaches the
	 * shared tweet list, caches and executors through it, so nothing here works before
	 * onCreateView.
	 */
	private AppContext appContext;

	/**
	 * 通用信息Service
	 */
	@Inject
	private TweetService tweetService;
	@Inject
	private HttpUtils httpUtils;

	/**
	 * 缓存
	 */
	@Inject
	private CacheUtils cacheUtilsForTweet;

	/**
	 * Built on the first successful show or refresh and dropped in onDestroyView;
	 * syncRefreshTweetView is a no-op while it is null.
	 */
	private TweetAdapter adtTweets;
	
	/**
	 * 图片缓存
	 */
	private BitmapManager bitmapManager;
	private ImageSpanUtils imageSpanUtils;

	/**
	 * 偏好设置
	 */
	private SharedPreferenceUtils preferences = AppContext.getSharedPreferenceUtils();

	/**
	 * Receives gallery-picture taps from rows; created lazily in onResume, so picture clicks
	 * depend on onResume having run.
	 */
	private OnTweetActionListener mListener; // callback activity

	/**
	 * Single-thread executor shared by refreshTweetItems and loadTweetItems, so a refresh and a
	 * load-more never run at the same time and finish in submission order.
	 */
	private ExecutorService executorService;

	/**
	 * Total count reported by the first tweet of the latest refresh; above TWEETSLIMIT it means
	 * the fetched page cannot be merged with the old list, which is then replaced.
	 */
	private int newTweetCount = 0;
	/**
	 * Position of the row last long-pressed or opened; -1 until then. Delete, report and transmit
	 * all act on this index.
	 */
	private int operateTweetItemIndex = -1;
	private TweetItem operateTweetItem;
	/**
	 * Row whose comment or voice button was tapped last; playAudio and pubComment act on it.
	 */
	private TweetItem activeTweetItem;

	@ViewInject(id = R.id.view_tweets_listview)
	private RefreshListView lvTweets;

	@ViewInject(id = R.id.view_http_err)
	private View httpErrView;

	@ViewInject(id = R.id.refresh_page)
	private View refreshView;
	@ViewInject(id = R.id.view_load_fail)
	private View loadFailView;

	@ViewInject(id = R.id.pull_to_refresh_header_view)
	private View vRefreshHeaderView;
	@ViewInject(id = R.id.pull_to_refresh_header_view_icon)
	private ProgressBar vXiaoxinLoading;

	HeaderView headerView;

	/**
	 * Tweet currently shown in the send banner, compared by id so repeated RUNNING upload events
	 * for the same tweet do not redraw the banner.
	 */
	private TweetItem curTweetItem;
	/**
	 * Read by the refresh worker when a fetch returns nothing: if still true, the list is reported
	 * as failed and cleared after a short delay.
	 */
	private boolean isTweetTypeChanged = false;

	/**
	 * Number of header rows above the first tweet; rows are located as index -
	 * firstVisiblePosition + headerCount. Drops to 3 when the advert header is closed so that
	 * mapping stays aligned.
	 */
	private int headerCount = 4;
	/**
	 * Page size sent with every refresh and load-more request.
	 */
	private final int TWEETSLIMIT = 15;

	/**
	 * Clickable footer that loads the next page; showLoadFooterView and removeAllFooterView keep
	 * at most one copy attached.
	 */
	private View footerView;

	private FoxConfirmDialog dialogTweetDeleteConfirm;

	private Tweet.TweetType tweetType;

	private FoxListViewDialog dialogOperater;
	/**
	 * Backing list of the long-press dialog, rebuilt on every long press from the three tag items
	 * below; the dialog listener matches the tapped entry with equals.
	 */
	private List<TagItem> operationsList;
	private TagItem accusationTag;
	private TagItem transTag;
	private TagItem deleteTag;

	/**
	 * Cached application executor used for praise, delete and vote, fetched once by getExecutor.
	 */
	private ExecutorProxy execProxy;
	private Animation praiseAnim;
	/**
	 * Advert delivered by AdStatusManager through update; set to null when the user closes the
	 * advert header.
	 */
	private Advertisement ad;

	// 附件下载进度条
	@ViewInject(id = R.id.download_box)
	private View vFileDownload;
	@ViewInject(id = R.id.widget_attachment_download_pb)
	private ProgressBar pbFileDownload;
	@ViewInject(id = R.id.widget_attachment_download_icon)
	private ImageView ivFileDownloadIcon;
	@ViewInject(id = R.id.widget_attachment_download_title)
	private TextView tvFileDownloadTitle;
	@ViewInject(id = R.id.widget_attachment_download_rate)
	private TextView tvFileDownloadRate;
	@ViewInject(id = R.id.widget_attachment_download_cancel)
	private ImageView ivFileDownloadCancel;
	private FoxConfirmDialog dialogCancelDownload;
	private MediaDownloadManager mediaDownloadManager;
	/**
	 * Attachment being downloaded; its name feeds the cancel dialog and its path is deleted on
	 * cancel. Reset to null after success or cancel.
	 */
	private FoxMedia currFile;
	/**
	 * Bytes saved so far, summed from each onFileSaving chunk; with currFileTotalLength it gives
	 * the percentage in flushDownloadRate.
	 */
	private long currFileLength = 0;
	/**
	 * Size announced by onFileDownloading; stays 0 until then, which keeps the progress bar at 0.
	 */
	private long currFileTotalLength = 0;
	/**
	 * Future of the last praise submission, cancelled in onDestroyView if still running.
	 */
	private Future<?> mFuture;
	/**
	 * Playback progress reset to 0 whenever a voice starts and copied onto the item's voice.
	 */
	private int currentProgress;

	private View sendviewContiner;
	private ImageView userFace;
	private TextView userName;
	private TextView sendTips;
	private View tweetSendView;

	/**
	 * Header row holding the related-to-me bar; tapping it opens the related page.
	 */
	private View relateMeView;
	private ImageView relateMePhoto1;
	private ImageView relateMePhoto2;
	private ImageView relateMePhoto3;
	private TextView numberTv;
	private View vRelatedMeBar;

	/**
	 * Registered in onCreateView and unregistered in onDestroy; reacts to new-tweet, message-count
	 * and at-cleared broadcasts.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A new-tweet broadcast triggers the same visible pull-refresh as a manual refresh,
			// without changing the tweet type or forcing a cache flush.
			if ("cn.teldebex.Message.TWEET_HAS_NEW".equals(intent.getAction())) {
				showRefreshView();
				refreshTweetItems(false, false);
			} else if ("cn.teldebex.Message.MESSAGE_RECEIVED".equals(intent.getAction())) {
				// The bar is shown only when the count is positive and user ids are present, so
				// loadRelatedAvatars always gets a non-empty list.
				MessageCount at = NativeUtils.getInstance(appContext).getMessageCount();
				if (null != at) {
					if (at.getCount() > 0 && !CollectionUtils.isEmpty(at.getUserIds())) {
						vRelatedMeBar.setVisibility(View.VISIBLE);
						numberTv.setText(at.getCount() + "");
						loadRelatedAvatars(at.getUserIds());
					} else {
						vRelatedMeBar.setVisibility(View.GONE);
					}
				}
			} else if ("cn.teldebex.Message.AT_HAS_NO".equals(intent.getAction())) {
				vRelatedMeBar.setVisibility(View.GONE);
			}
		}
	};
	/**
	 * Broadcasts the at-cleared action before opening the related page, so this fragment's own
	 * receiver hides the bar.
	 */
	private View.OnClickListener mRelateListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent at = new Intent("cn.teldebex.Message.AT_HAS_NO");
			getActivity().sendBroadcast(at);
			Intent intent = new Intent();
			intent.setClass(getActivity(), RelatedMeActivity.class);
			startActivity(intent);
		}
	};
	/**
	 * True while a vote-result refresh task is running; cleared by both callbacks of
	 * mTaskListener.
	 */
	private boolean isRefreshVote;
	/**
	 * Id of the vote whose options were last checked; a vote button on another vote clears
	 * selectedVoteIds before voting.
	 */
	private String currentVoteId = null;
	/**
	 * Chosen option ids joined by commas. Single choice holds one id; multiple choice keeps a
	 * trailing comma, e.g. "a,b,", which voteRunnable strips before sending.
	 */
	private String selectedVoteIds = null;
	/**
	 * Result of a vote-result refresh: the new Vote is written onto the item stored under its id
	 * in tweetItemMap, the entry is removed, and the list is redrawn.
	 */
	private BaseTask.TaskListener<VoteBean> mTaskListener = new BaseTask.TaskListener<VoteBean>() {
		@Override
		public void onSucess(VoteBean result) {
			isRefreshVote = false;
			Vote vote = result.getVote();
			if (null != vote) {
				TweetItem item = tweetItemMap.get(vote.getId());
				item.setVote(vote);
				tweetItemMap.remove(vote.getId());
				syncRefreshTweetView();
			}
		}

		@Override
		public void onFailed(AlbumConnectException exception) {
			isRefreshVote = false;
			FoxToast.showWarning(getActivity(), exception.getCause().getMessage(), 1000);
		}
	};
	/**
	 * Vote id to row item, filled by a result row's refresh button just before createTask, so the
	 * task listener knows which item to update.
	 */
	private Map<String, TweetItem> tweetItemMap = new HashMap<String, TweetItem>();
	/**
	 * Player callbacks for whichever audio source is current; each one updates the item's voice
	 * state and, when the row is on screen, its play icon and animation directly without a full
	 * redraw.
	 */
	private MediaplayerListener<TweetItem> mediaplayerListener = new MediaplayerListener<TweetItem>() {
		@Override
		public void onVoiceChanged() {
		}

		@Override
		public void onVoicePause() {
			// The current source is read from the application, not passed in, so a source from
			// another screen is filtered out by needIgnore.
			TweetItem audioSource = AppContext.getInstance().getCurrentAudioSource();

			if (!needIgnore(audioSource)) {
				audioSource.setVoiceState(MediaState.PAUSED);

				int index = appContext.getTweetItems().indexOf(audioSource);

				if (needNotify(index)) {
					// Example: item index 5, first visible position 3, headerCount 4 gives child 6
					// of the list.
					int vis = lvTweets.getFirstVisiblePosition();
					int viewIndex = index - vis + headerCount;
					View view = lvTweets.getChildAt(viewIndex);
					if (view != null) {
						ImageView play = (ImageView) view.findViewById(R.id.item_tweet_voice_play);
						ImageView animImage = (ImageView) view.findViewById(R.id.item_tweet_voice_anim_image);
						if (null != play) {
							play.setImageResource(R.drawable.ic_tweet_voice_play);
							audioSource.getVoicePlayAnimation(appContext, animImage).stop();
						}
					}
				}
			}
		}

		// Shows the loading icon while the player prepares; returns true only if the source is a
		// tweet in this list, false otherwise.
		@Override
		public boolean onVoicePrepare() {
			TweetItem audioSource = AppContext.getInstance().getCurrentAudioSource();

			if (!needIgnore(audioSource)) {
				audioSource.setVoiceState(MediaState.PREPARING);

				int index = appContext.getTweetItems().indexOf(audioSource);

				if (needNotify(index)) {
					int vis = lvTweets.getFirstVisiblePosition();
					int viewIndex = index - vis + headerCount;
					View view = lvTweets.getChildAt(viewIndex);
					if (view != null) {
						ImageView play = (ImageView) view.findViewById(R.id.item_tweet_voice_play);
						if (null != play) {
							play.setImageResource(R.drawable.icon_media_loading_round_black);
							play.startAnimation(audioSource.getAnimCircle(appContext));
						}
					}
				}
				return true;
			}
			return false;
		}

		@Override
		public boolean onVoiceStart() {
			TweetItem audioSource = appContext.getCurrentAudioSource();
			if (!needIgnore(audioSource)) {
				// Progress starts again from 0 each time playback starts, including after a pause.
				currentProgress = 0;
				audioSource.setVoiceState(MediaState.PLAYING);

				audioSource.getVoice().setProgress(currentProgress);

				int index = appContext.getTweetItems().indexOf(audioSource);

				if (needNotify(index)) {
					int vis = lvTweets.getFirstVisiblePosition();
					int viewIndex = index - vis + headerCount;
					View view = lvTweets.getChildAt(viewIndex);
					if (view != null) {
						ImageView play = (ImageView) view.findViewById(R.id.item_tweet_voice_play);
						ImageView animImage = (ImageView) view.findViewById(R.id.item_tweet_voice_anim_image);
						if (null != play) {
							play.clearAnimation();
							play.setImageResource(R.drawable.ic_tweet_voice_pause);
							audioSource.getVoicePlayAnimation(appContext, animImage).start();
						}
					}
				}
				return true;
			}
			return false;
		}

		@Override
		public void onVoiceStop(TweetItem item) {
			if (!needIgnore(item)) {
				item.setVoiceState(MediaState.READY);
				// Stop also rewinds progress and the frame animation to its first frame, unlike
				// pause which only stops it.
				item.getVoice().setProgress(0);
				int index = appContext.getTweetItems().indexOf(item);
				if (needNotify(index)) {
					int vis = lvTweets.getFirstVisiblePosition();
					int viewIndex = index - vis + headerCount;
					View view = lvTweets.getChildAt(viewIndex);
					if (view != null) {
						ImageView play = (ImageView) view.findViewById(R.id.item_tweet_voice_play);
						ImageView animImage = (ImageView) view.findViewById(R.id.item_tweet_voice_anim_image);
						if (null != play) {
							play.setImageResource(R.drawable.ic_tweet_voice_play);
							AnimationDrawable animVoicePlay = item.getVoicePlayAnimation(appContext, animImage);
							animVoicePlay.stop();
							animVoicePlay.selectDrawable(0);
						}
					}
				}
			}
		}

		/**
		 * return true if the target is in screen.
		 * 
		 * @param index
		 * @return
		 */
		private boolean needNotify(int index) {
			// Example: headerCount 4, index 2 gives position 6; it is on screen when first visible
			// ≤ 6 ≤ last visible.
			return headerCount + index <= lvTweets.getLastVisiblePosition() && headerCount + index >= lvTweets.getFirstVisiblePosition();
		}

		/**
		 * return true if the target is not in list or not a tweet.
		 * 
		 * @param audioSouce
		 * @return
		 */
		private boolean needIgnore(TweetItem audioSouce) {
			// Sources that are null, not in this list or not tagged as tweets (playAudio tags
			// them) are left alone.
			return audioSouce == null || !appContext.getTweetItems().contains(audioSouce)
					|| audioSouce.getDataType() != "type_tweet";

		}

		@Override
		public void onVoiceProgress(int seconds) {
		}

		@Override
		public void onVoiceStreamError() {
			FoxToast.showException(getActivity(), R.string.ex_audio_is_broken, Toast.LENGTH_SHORT);
		}
	};
	/**
	 * Long press on a text view opens a copy popup; the chosen text goes to the clipboard through
	 * imageSpanUtils.
	 */
	private View.OnLongClickListener copyLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(final View tv) {
			final CopyPopuWindow copyPopuWindow = new CopyPopuWindow(getActivity(), tv);

			copyPopuWindow.setTvOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
					// The transmitted-tweet text view passes true to getImageSpan, all other text
					// views pass false.
					if (tv.getId() == R.id.item_tweet_transmit_username) {
						clipboardManager.setText(imageSpanUtils.getImageSpan((TextView) tv, true));
					} else {
						clipboardManager.setText(imageSpanUtils.getImageSpan((TextView) tv, false));
					}
					copyPopuWindow.dismiss();
				}
			});
			copyPopuWindow.show();
			return true;
		}
	};

	/**
	 * 刷新投票结果
	 * 
	 * @param voteId
	 */
	private void createTask(String voteId) {
		// The refresh button stores the vote id in tweetItemMap first, so in practice a new task
		// starts only when no refresh is in progress.
		if (!isRefreshVote || !tweetItemMap.containsKey(voteId)) {
			RefreshVoteTask mTask = (RefreshVoteTask) TaskFactory.getTaskInstance(getActivity(), TaskFactory.ACTION_REFRESH_VOTE);
			mTask.setTaskListener(mTaskListener);
			mTask.execute(voteId);
			isRefreshVote = true;
		}
	}

	/**
	 * @return
	 */
	private Animation getPraiseAnimtion() {
		// Loaded once from resources and reused on every call.
		if (null == praiseAnim) {
			praiseAnim = AnimationUtils.loadAnimation(appContext, R.anim.applaud_anim);
		}
		return praiseAnim;
	}

	/**
	 * @return
	 */
	private ExecutorProxy getExecutor() {
		// Lazily fetched from the application object and kept for later submissions.
		if (null == execProxy) {
			execProxy = appContext.getExecutor();
		}
		return execProxy;
	}

	/**
	 * Shows one, two or three avatars for the users who mentioned the host. The receiver calls it
	 * only with a non-empty list; any size of three or more shows the first three.
	 */
	private void loadRelatedAvatars(List<Long> userIds) {
		if (userIds.size() == 1) {
			relateMePhoto1.setVisibility(View.VISIBLE);
			relateMePhoto2.setVisibility(View.GONE);
			relateMePhoto3.setVisibility(View.GONE);

			bitmapManager.loadAvatarBitmap(getActivity(), Constants.buildLoadAvatarUrl(httpUtils.getHost() + "xiaoxun/", String.valueOf(userIds.get(0))), String
					.valueOf(userIds.get(0)), "teacher", relateMePhoto1);
		} else if (userIds.size() == 2) {
			relateMePhoto1.setVisibility(View.VISIBLE);
			relateMePhoto2.setVisibility(View.VISIBLE);
			relateMePhoto3.setVisibility(View.GONE);

			bitmapManager.loadAvatarBitmap(getActivity(), Constants.buildLoadAvatarUrl(httpUtils.getHost() + "xiaoxun/", String.valueOf(userIds.get(0))), String
					.valueOf(userIds.get(0)), "teacher", relateMePhoto1);
			bitmapManager.loadAvatarBitmap(getActivity(), Constants.buildLoadAvatarUrl(httpUtils.getHost() + "xiaoxun/", String.valueOf(userIds.get(1))), String
					.valueOf(userIds.get(1)), "teacher", relateMePhoto2);
		} else {
			relateMePhoto1.setVisibility(View.VISIBLE);
			relateMePhoto2.setVisibility(View.VISIBLE);
			relateMePhoto3.setVisibility(View.VISIBLE);
			bitmapManager.loadAvatarBitmap(getActivity(), Constants.buildLoadAvatarUrl(httpUtils.getHost() + "xiaoxun/", String.valueOf(userIds.get(0))), String
					.valueOf(userIds.get(0)), "teacher", relateMePhoto1);
			bitmapManager.loadAvatarBitmap(getActivity(), Constants.buildLoadAvatarUrl(httpUtils.getHost() + "xiaoxun/", String.valueOf(userIds.get(1))), String
					.valueOf(userIds.get(1)), "teacher", relateMePhoto2);
			bitmapManager.loadAvatarBitmap(getActivity(), Constants.buildLoadAvatarUrl(httpUtils.getHost() + "xiaoxun/", String.valueOf(userIds.get(2))), String
					.valueOf(userIds.get(2)), "teacher", relateMePhoto3);
		}
	}

	/**
	 * Public entry for an explicit refresh: scroll to top, show the loading indicator, then fetch
	 * without type change or forced cache flush.
	 */
	public void refreshTweetItems() {
		showRefreshView();
		refreshTweetItems(false, false);
	}

	/**
	 * Redraw all rows from the shared list; ignored before the adapter exists or after
	 * onDestroyView.
	 */
	private void syncRefreshTweetView() {
		if (null != adtTweets) {
			adtTweets.notifyDataSetChanged();
		}
	}

	/**
	 * Removes the RefreshListView's own footer, then this fragment's footer if any footer remains.
	 */
	private void removeAllFooterView() {
		lvTweets.removeFooterView();
		if (lvTweets.getFooterViewsCount() > 0) {
			lvTweets.removeFooterView(footerView);
		}
	}

	/**
	 * 隐藏错误页面
	 */
	private void hideHttpErrPage() {
		// The refresh tap listener is removed together with the error page, so it only acts while
		// the page is visible.
		if (httpErrView.getVisibility() == View.VISIBLE) {
			httpErrView.setVisibility(View.GONE);
			refreshView.setOnClickListener(null);
		}
	}

	/**
	 * 显示错误页面
	 */
	private void showNetErrPage() {
		if (httpErrView.getVisibility() == View.GONE) {
			httpErrView.setVisibility(View.VISIBLE);
			// Tapping the error page retries the full refresh.
			refreshView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					refreshTweetItems();
				}
			});
		}
	}

	/**
	 * Applies server-side counters, like users and comments from the application's update map onto
	 * matching items by id. Returns true only when the map has entries, which callers take as a
	 * signal to flush the tweet cache.
	 */
	private boolean refreshTweetDatas() {
		boolean result = true;
		Map<String, UpdateData> updateDataMaps = appContext.getUpdataMaps();
		List<TweetItem> tweetItems = appContext.getTweetItems();
		for (TweetItem item : tweetItems) {
			// Items without an entry in the map keep their current data.
			if (updateDataMaps.containsKey(item.getId())) {
				UpdateData updata = updateDataMaps.get(item.getId());
				item.setCommentsCount(updata.getCommentCount());
				item.setLove(updata.getLove() == 1);

				item.setPraiseCount(updata.getLikeCount());
				// Like users arrive as one comma-joined string; "Ann,Bob" becomes two LikeUser
				// objects named Ann and Bob. An empty string leaves the old list untouched.
				if (!StringUtils.isEmpty(updata.getLikeUsers())) {
					List<LikeUser> users = new ArrayList<LikeUser>();
					for (String name : updata.getLikeUsers().split(",")) {
						LikeUser user = new LikeUser();
						user.setName(name);
						users.add(user);
					}
					item.setLikeUsers(users);
				}

				// Comments are replaced as a whole only when the update carries some; otherwise
				// the existing comment rows stay.
				if (!CollectionUtils.isEmpty(updata.getComments())) {
					List<TweetComment> commentList = new ArrayList<TweetComment>();
					item.getTweetCommentItems().clear();
					for (TweetCommentDTO dto : updata.getComments()) {
						TweetComment comment = dto.toTweetComment(httpUtils.getHost() + "xiaoxun/");
						commentList.add(comment);
						item.getTweetCommentItems().add(new TweetCommentItem(comment));
					}
					item.setComments(commentList);
				}
			}
		}

		// The result depends only on whether the map has entries, not on whether any item matched.
		if (updateDataMaps.size() <= 0) {
			result = false;
		}

		return result;
	}

	/**
	 * Builds the screen in a fixed order: application handles, cache load, dialogs, list
	 * listeners, broadcast receiver, operation dialog, then the three header rows whose count
	 * matches headerCount.
	 */
	@Override
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.view_tweets, null);
		footerView = inflater.inflate(R.layout.list_footerview_layout, null);

		// Must come first: every later step, including the cache load, goes through appContext.
		appContext = (AppContext) getActivity().getApplication();

		// Upload events arrive through onUploadStatusChanged until onDestroyView deregisters this
		// observer.
		appContext.getUploadManager().registerUploadObserver(this);

		imageSpanUtils = new ImageSpanUtils(appContext, EmotionUtils.getEmotionTags(), EmotionUtils.getEmotionNames(), getResources().getDimensionPixelSize(
				R.dimen.widget_chat_input_emotion_item_show_size_small), getResources().getDimensionPixelSize(R.dimen.widget_chat_input_emotion_item_show_size_small));

		bitmapManager = appContext.getBitmapManager();

		mediaDownloadManager = MediaDownloadManager.getInstance(getActivity());

		cacheUtilsForTweet.setContext(getActivity());

		// The shared list is cleared before the cache is read so items from an earlier instance
		// are not duplicated.
		appContext.getTweetItems().clear();
		loadTweetsFromCache();

		dialogTweetDeleteConfirm = new FoxConfirmDialog(getActivity(), R.string.item_tweet_delete_confirm_title, R.string.item_tweet_delete_confirm);
		// Confirming deletes the tweet recorded by the last long press; cancel only hides the
		// dialog.
		dialogTweetDeleteConfirm.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteTweet();
			}
		}).setOnNegativeButtonClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialogTweetDeleteConfirm.hide();
			}
		}).setPositiveButtonText(R.string.sys_delete_now).setNegativeButtonText(R.string.sys_delete_cancel);

		dialogCancelDownload = new FoxConfirmDialog(getActivity(), R.string.file_download_cancel_title, R.string.file_download_cancel_content);
		dialogCancelDownload.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancelFileDownload();
			}
		}).setOnNegativeButtonClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialogCancelDownload.hide();
			}
		}).setPositiveButtonText(R.string.file_download_cancel_yes).setNegativeButtonText(R.string.file_download_cancel_no);

		// Pull-down runs a plain refresh; reaching the end runs a load-more.
		lvTweets.setOnTaskDoingListener(new RefreshListView.OnTaskDoingListener() {
			@Override
			public void refreshingData(RefreshListView view) {
				refreshTweetItems(false, false);
			}

			@Override
			public void loadMoreData(RefreshListView view) {
				loadTweetItems();
			}
		});

		lvTweets.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			}
		});

		// Three actions are handled by broadcastReceiver; the registration is undone in onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.teldebex.Message.TWEET_HAS_NEW");
		filter.addAction("cn.teldebex.Message.MESSAGE_RECEIVED");
		filter.addAction("cn.teldebex.Message.AT_HAS_NO");
		getActivity().registerReceiver(broadcastReceiver, filter);

		operationsList = new ArrayList<TagItem>();
		transTag = new TagItem(getString(R.string.item_tweet_operation_republish_tweet));
		deleteTag = new TagItem(getString(R.string.item_tweet_operation_delete));
		accusationTag = new TagItem(getString(R.string.item_tweet_operation_accusation));
		ListDialogAdapter adtOperations = new ListDialogAdapter(operationsList, false, getActivity(), false);
		dialogOperater = new FoxListViewDialog(getActivity(), R.string.operation, adtOperations);
		dialogOperater.setOnDialogDisplayListener(new FoxListViewDialog.OnDialogDisplayListener() {
			@Override
			public void onDialogShow() {
				dialogOperater.flush();
			}

			@Override
			public void onDialogHide() {
			}
		});
		dialogOperater.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				TagItem operationItem = operationsList.get(position);
				dialogOperater.dismiss();

				if (accusationTag.equals(operationItem)) {
					// Guards the index against a list that shrank since the long press; the report
					// page gets the tweet id, the owner's photo id and the lower-cased tweet type.
					if (appContext.getTweetItems().size() - 1 >= operateTweetItemIndex) {
						TweetItem tweetItem = appContext.getTweetItems().get(operateTweetItemIndex);
						toReportView(tweetItem.getId(), tweetItem.getPhoto().getId(), tweetItem.getTweetType().toString().toLowerCase(Locale.ENGLISH));
					}
				} else if (transTag.equals(operationItem)) {
					doTransmit();
				} else if (deleteTag.equals(operationItem)) {
					dialogTweetDeleteConfirm.show();
				}
			}
		});

		// Tapping the footer removes it and loads the next page; showTweetView adds it back when
		// needed.
		footerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lvTweets.removeFooterView(footerView);
				lvTweets.loadMoreDataComplete();
				loadTweetItems();
			}
		});

		// The advert header is added first, then related-to-me, then the send banner; headerCount
		// assumes these rows precede the tweets.
		adLay = View.inflate(appContext, R.layout.view_ad, null);
		adContiner = adLay.findViewById(R.id.ad_continer);
		adPicture = (ImageView) adLay.findViewById(R.id.ad_picture);
		adClose = (ImageView) adLay.findViewById(R.id.right_ad_close);
		adClose.setOnClickListener(onAdClosedListener);
		adPicture.setOnClickListener(onAdClickedListener);

		lvTweets.addHeaderView(adLay);

		relateMeView = View.inflate(appContext, R.layout.item_relate_home, null);
		vRelatedMeBar = relateMeView.findViewById(R.id.linear_relate);
		relateMePhoto1 = (ImageView) relateMeView.findViewById(R.id.photo1);
		relateMePhoto2 = (ImageView) relateMeView.findViewById(R.id.photo2);
		relateMePhoto3 = (ImageView) relateMeView.findViewById(R.id.photo3);
		numberTv = (TextView) relateMeView.findViewById(R.id.number_tv);
		relateMeView.setOnClickListener(mRelateListener);
		lvTweets.addHeaderView(relateMeView);

		tweetSendView = View.inflate(appContext, R.layout.view_send_tweet, null);
		sendviewContiner = tweetSendView.findViewById(R.id.view_send_continer);
		userFace = (ImageView) tweetSendView.findViewById(R.id.view_send_photo);
		userName = (TextView) tweetSendView.findViewById(R.id.view_send_username);
		sendTips = (TextView) tweetSendView.findViewById(R.id.view_send_tips);
		// The send banner row is hidden until an upload reports RUNNING or ERRED.
		lvTweets.addHeaderView(tweetSendView);

		// The cancel icon asks for confirmation naming the file being downloaded.
		ivFileDownloadCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogCancelDownload.setContent(getString(R.string.file_download_cancel_content, currFile.getFileName()));
				dialogCancelDownload.show();
			}
		});

		// Advert changes arrive through update; the observer is removed in onDestroyView.
		AdStatusManager.getInstance().addObserver(this);

		return view;
	}

	/**
	 * Opens the share screen for the row at operateTweetItemIndex when the host may act, otherwise
	 * asks the user to join a class.
	 */
	private void doTransmit() {
		if (appContext.OperAuthorVerify()) {
			Intent intent = new Intent(getActivity(), ShareView.class);
			intent.putExtra("key_tweet_index", operateTweetItemIndex);
			intent.putExtra("key_view_type", ViewType.MAIN.toString());
			startActivity(intent);
		} else {
			UIhelper.showJoinClassDialog(getActivity(), null);
		}
	}

	private View.OnClickListener onAdClosedListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// After removing the advert row the header count drops to 3 so row lookups in the
			// player listener and praise animation stay aligned.
			ad = null;
			lvTweets.removeHeaderView(adLay);
			headerCount = 3;
		}
	};
	private View.OnClickListener onAdClickedListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Opens the advert link in the web view only when the advert has a URL.
			if (!StringUtils.isEmpty(ad.getUrl())) {
				Intent intent = new Intent(getActivity(), XxinWebView.class);
				intent.putExtra("key_title", ad.getTitle());
				intent.putExtra("key_url", ad.getUrl());
				startActivity(intent);
			}
		}
	};
	private ImageView adClose;
	private ImageView adPicture;
	private View adContiner;
	private View adLay;

	/**
	 * The advert container becomes visible only after its picture finished loading, so a failed
	 * load leaves it hidden.
	 */
	private void loadAdPicture(String adUrl) {
		bitmapManager.loadAdBmp(adPicture, adUrl, new DefaultBitmapLoadCallBack<ImageView>() {
			@Override
			public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
				super.onLoadCompleted(container, uri, bitmap, config, from);
				adContiner.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * 显示“更新内容”提示信息
	 */
	private void showRefreshView() {
		// Scrolls to the top through the handler, then shows the full-screen loader when the list
		// is empty or the list's own pull header otherwise.
		tweetHandler.sendEmptyMessage(R.id.VIEW_TWEETS_REFRESH_TOP);
		if (CollectionUtils.isEmpty(appContext.getTweetItems())) {
			vRefreshHeaderView.setVisibility(View.VISIBLE);
			vXiaoxinLoading.setVisibility(View.VISIBLE);
		} else {
			lvTweets.showHeaderView();
			lvTweets.startLoadingAnimation();
		}

	}

	/**
	 * 隐藏“更新内容”展示界面
	 */
	private void hideRefreshView() {
		vXiaoxinLoading.setVisibility(View.GONE);
		vRefreshHeaderView.setVisibility(View.GONE);
	}

	/**
	 * 从缓存加载tweets，缓存为空时从服务器刷新
	 */
	private void loadTweetsFromCache() {
		// Rebuilds list items from the cached tweets; an empty cache falls straight through to a
		// server refresh.
		List<Tweet> tweets = tweetService.loadTweetFromCache(appContext.getTweetCacheName(), appContext);

		if (!CollectionUtils.isEmpty(tweets)) {
			// 缓存tweet转换为列表tweet
			for (Tweet tweet : tweets) {
				// 评论转换
				List<TweetCommentItem> tweetCommentItems = null;
				if (!CollectionUtils.isEmpty(tweet.getComments())) {
					tweetCommentItems = new ArrayList<TweetCommentItem>();
					// Drops a comment only when its id equals the one just before it: ids A, A, B,
					// A become A, B, A.
					String id = "";
					for (TweetComment comment : tweet.getComments()) {
						if (null != comment && !comment.getId().equals(id)) {
							id = comment.getId();
							tweetCommentItems.add(new TweetCommentItem(comment));
						}
					}
				}
				TweetItem tweetItem = new TweetItem(tweet);
				tweetItem.setTweetCommentItems(tweetCommentItems);
				appContext.addTweetItem(tweetItem);
			}

			// The handler then shows the cached rows and starts a server refresh, so the network
			// result replaces or extends them.
			tweetHandler.sendEmptyMessage(R.id.VIEW_STATE_TWEETS_LOAD_CHCHE_SUCCESS);
		} else {
			showRefreshView();
			refreshTweetItems(false, false);
		}
	}

	/**
	 * 获取最后的更新时间
	 * 
	 * @return
	 */
	private long getLastUpdateTime() {
		// Last refresh time stored in preferences, sent with every refresh request.
		return preferences.getLong("key_refresh_date");
	}

	/**
	 * Fetches the page older than the last item, using its id as the cursor, on the single-thread
	 * executor. New items are passed to the handler as LOAD_SUCCESS; an empty page becomes
	 * NO_MORE.
	 */
	private void loadTweetItems() {
		getExecutorService().execute(new Runnable() {
			@Override
			public void run() {
				String nextId = null;
				// With an empty list nextId stays null and the request starts from the newest
				// tweets.
				if (!CollectionUtils.isEmpty(appContext.getTweetItems())) {
					nextId = appContext.getTweetItems().get(appContext.getTweetItems().size() - 1).getId();
				}

				List<Tweet> tweets;
				try {
					tweets = tweetService.loadTweets(appContext.getHost().getId(), null, nextId, -1, TWEETSLIMIT, tweetType, getActivity());
					List<TweetItem> list = new ArrayList<TweetItem>();
					if (!CollectionUtils.isEmpty(tweets)) {
						for (Tweet tweet : tweets) {
							List<TweetCommentItem> tweetCommentItems = null;
							if (!CollectionUtils.isEmpty(tweet.getComments())) {
								tweetCommentItems = new ArrayList<TweetCommentItem>();
								for (TweetComment comment : tweet.getComments()) {
									TweetCommentItem commentItem = new TweetCommentItem(comment);
									if (!tweetCommentItems.contains(commentItem)) {
										tweetCommentItems.add(commentItem);
									}
								}
							}

							TweetItem tweetItem = new TweetItem(tweet);
							tweetItem.setTweetCommentItems(tweetCommentItems);

							// Items already in the shared list are skipped so a page overlapping
							// the current tail adds no duplicates.
							if (!appContext.getTweetItems().contains(tweetItem)) {
								list.add(tweetItem);
							}
						}
						tweetHandler.obtainMessage(R.id.VIEW_STATE_TWEETS_LOAD_SUCCESS, list).sendToTarget();
					} else {
						// An empty page marks the list as fully loaded.
						tweetHandler.sendEmptyMessage(R.id.VIEW_STATE_TWEETS_NO_MORE);
					}
				} catch (HttpException e) {
					tweetHandler.sendEmptyMessage(R.id.VIEW_STATE_TWEETS_LOAD_FAILED);
					sendErrorMessage(e.getMessage());
					e.printStackTrace();
				} catch (TweetException e) {
					tweetHandler.sendEmptyMessage(R.id.VIEW_STATE_TWEETS_LOAD_FAILED);
					sendErrorMessage(e.getMessage());
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * @param isTweetTypeChange
	 *            tweet类型是否已切换
	 * @param foceRefreshCache
	 *            是否强制刷新缓存
	 */
	private void refreshTweetItems(final boolean isTweetTypeChange, final boolean foceRefreshCache) {
		// Records whether the type changed, which the worker reads if the server returns nothing.
		isTweetTypeChanged = isTweetTypeChange;
		Log.d("test", "refreshTweetItems");
		// Reset before the request; the worker sets it from the first returned tweet.
		newTweetCount = 0;
		getExecutorService().execute(new Runnable() {
			@Override
			public void run() {
				String preId = null;
				List<Tweet> tweets;
				try {
					// Without a type change the newest item's id is sent as the lower bound, so
					// the server returns only newer tweets; after a type change no bound is sent.
					if (!isTweetTypeChange && !CollectionUtils.isEmpty(appContext.getTweetItems())) {
						preId = appContext.getTweetItems().get(0).getId();
					}
					// Any failure, not just network errors, is reported as SHOW_NET_ERROR_PAGE
					// with the exception message.
					tweets = tweetService.loadTweets(appContext.getHost().getId(), preId, null, getLastUpdateTime(), TWEETSLIMIT, tweetType, getActivity());
				} catch (Exception e) {
					Message msg = tweetHandler.obtainMessage(R.id.SHOW_NET_ERROR_PAGE, e.getMessage());
					msg.sendToTarget();
					return;
				}

				List<TweetItem> tempTweetItems = new ArrayList<TweetItem>();
				if (!CollectionUtils.isEmpty(tweets)) {
					// The total count from the first tweet decides whether the old list is
					// replaced (above 15) or extended.
					newTweetCount = tweets.get(0).getTotalCount();
					for (Tweet tweet : tweets) {
						List<TweetCommentItem> tweetCommentItems = null;
						if (!CollectionUtils.isEmpty(tweet.getComments())) {
							tweetCommentItems = new ArrayList<TweetCommentItem>();
							for (TweetComment comment : tweet.getComments()) {
								TweetCommentItem commentItem = new TweetCommentItem(comment);
								if (!tweetCommentItems.contains(commentItem)) {
									tweetCommentItems.add(commentItem);
								}
							}
						}

						TweetItem tweetItem = new TweetItem(tweet);
						tweetItem.setTweetCommentItems(tweetCommentItems);

						// An item is kept if it is not a duplicate within this batch and either
						// the list will be replaced or the item is not already shown. Example:
						// total 3, two of them already shown, only the third is prepended.
						if (!tempTweetItems.contains(tweetItem) && (isTweetTypeChange || newTweetCount > TWEETSLIMIT || !appContext.getTweetItems().contains(tweetItem))) {
							tempTweetItems.add(tweetItem);
						}
					}

					initLatestTweetId();

					Message msg = tweetHandler.obtainMessage(R.id.VIEW_STATE_TWEETS_REFRESH_SUCCESS, tempTweetItems);

					// arg1 asks the handler to clear the list first: after a type change or when
					// more than a page of new tweets exists, so no gap appears between old and new
					// rows.
					if (isTweetTypeChange || newTweetCount > TWEETSLIMIT) {
						msg.arg1 = NEED_REFRESH;
					}

					// arg2 asks the handler to flush the cache; any non-empty result without a
					// type change sets it, and a forced refresh always does.
					if (!CollectionUtils.isEmpty(tweets) && !isTweetTypeChange && appContext.getTweetItems() != null) {
						msg.arg2 = NEED_REFRESH;
					}
					
					if (foceRefreshCache) {
						msg.arg2 = NEED_REFRESH;
					}

					tweetHandler.sendMessage(msg);
				} else {
					// With nothing returned after a type switch, the failure view is shown after
					// 100 ms and the list cleared; the completion message below is sent as well.
					if (isTweetTypeChanged) {
						tweetHandler.sendEmptyMessageDelayed(R.id.VIEW_STATE_TWEETS_REFRESH_FAILED, 100);
					}
					// Pending counter or comment updates still get applied and cached even when no
					// new tweets came back.
					if (appContext.getUpdataMaps().size() > 0) {
						tweetHandler.sendEmptyMessage(R.id.VIEW_STATE_NEED_UPDATE);
					} else {
						tweetHandler.sendEmptyMessage(R.id.VIEW_STATE_TWEETS_REFRESH_COMPLETE);
					}
				}
			}
		});
	}

	/**
	 * tweet加载完成
	 */
	private void onTweetsRefreshedSuccess() {
		// Final step of a successful refresh: hides the loader, creates or redraws the adapter,
		// ends both list animations, records the newest id, broadcasts the refresh and clears the
		// new-tweet notification.
		hideRefreshView();
		// A first-time adapter here gets the plain scroll listener without image-load pausing;
		// showTweetView wraps it in PauseOnScrollListener instead.
		if (adtTweets == null) {
			adtTweets = new TweetAdapter();
			lvTweets.setAdapter(adtTweets);
			lvTweets.setOnScrollListener(onScrollListener);
			vXiaoxinLoading.setVisibility(View.GONE);
			if (null != vRefreshHeaderView) {
				vRefreshHeaderView.setVisibility(View.GONE);
			}
		} else {
			syncRefreshTweetView();
		}

		lvTweets.refreshingDataComplete();
		lvTweets.loadMoreDataComplete();

		// The refreshed broadcast and latest-id update happen only when there is at least one
		// tweet.
		if (!CollectionUtils.isEmpty(appContext.getTweetItems())) {
			initLatestTweetId();
			Intent intent = new Intent("cn.teldebex.Message.TWEET_REFRESHED");
			appContext.sendBroadcast(intent);
		}
		appContext.dismissMsgState(Constants.VALUE_NOTIFICATION_NEW_TWEET);

		showLoadFooterView();
	}

	/**
	 * Image-loading pause wrapper installed by showTweetView; it forwards events to
	 * onScrollListener.
	 */
	private PauseOnScrollListener scrollListener;

	/**
	 * Shows rows after a cache load or page load, creating the adapter on first use, then offers
	 * the load-more footer if the list end is visible.
	 */
	private void showTweetView() {
		if (adtTweets == null) {
			adtTweets = new TweetAdapter();
			lvTweets.setAdapter(adtTweets);

			// The two true flags ask the bitmap loader to pause while the list scrolls and while
			// it flings, and onScrollListener still receives every event.
			scrollListener = new PauseOnScrollListener(bitmapManager.getBitmapTools(), true, true, onScrollListener);

			lvTweets.setOnScrollListener(scrollListener);

			vXiaoxinLoading.setVisibility(View.GONE);
			if (null != vRefreshHeaderView) {
				vRefreshHeaderView.setVisibility(View.GONE);
			}
		} else {
			syncRefreshTweetView();
		}

		lvTweets.loadMoreDataComplete();
		showLoadFooterView();
	}

	/**
	 * Adds the footer only when the last visible position reaches the item count, i.e. the list
	 * end is on screen; both possible footers are removed first so only one remains.
	 */
	private void showLoadFooterView() {
		// 显示loadmore view
		if (lvTweets.getLastVisiblePosition() + 1 >= appContext.getTweetItems().size()) {
			lvTweets.removeFooterView();
			if (lvTweets.getFooterViewsCount() > 0) {
				lvTweets.removeFooterView(footerView);
			}
			lvTweets.addFooterView(footerView);
		}
	}

	/**
	 * Forwards scrolling to the RefreshListView so its pull and load-more logic sees the events
	 * the list delivers to this listener; only the idle state change is forwarded.
	 */
	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			lvTweets.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				lvTweets.onScrollStateChanged(view, scrollState);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Tap on a voice: if another source is playing, switch to this row; if this row is playing,
	 * pause it; if nothing plays, bind and start this row.
	 */
	private void playAudio() {
		if (getMediaPlayerInstance().isPlaying()) {
			// The item is tagged as a tweet source before binding so the player listener's
			// needIgnore accepts it.
			if (null != getMediaPlayerInstance().getBindedAudioSource() && getMediaPlayerInstance().getBindedAudioSource() != activeTweetItem) {
				activeTweetItem.setDataType("type_tweet");
				getMediaPlayerInstance().bindAudioSource(activeTweetItem);
				getMediaPlayerInstance().play();
			} else {
				getMediaPlayerInstance().pause();
			}
		} else {
			activeTweetItem.setDataType("type_tweet");
			getMediaPlayerInstance().bindAudioSource(activeTweetItem);
			getMediaPlayerInstance().play();
		}

	}

	/**
	 * Writes the shared tweet list back to the tweet cache through the application object.
	 */
	private void flushCache() {
		Log.e(TAG, "flushCache");
		appContext.flushTweetCache();
	}

	/**
	 * Background praise toggle for one tweet; position is passed back in the success message for
	 * the row animation.
	 */
	private class Praise implements Runnable {
		private int position;
		private TweetItem praiseItem;

		private Praise(int position, TweetItem praiseItem) {
			this.position = position;
			this.praiseItem = praiseItem;
		}

		@Override
		public void run() {

			// Marks the tweet as in progress so praise ignores further taps until the success
			// handler sets FINISHED.
			appContext.getPraiseIdMap().put(praiseItem.getId(), ThreadStatus.RUNNING);
			int praiseCount;
			try {
				praiseCount = tweetService.praise(appContext.getHost().getId(), praiseItem.getModule(), praiseItem.getId(), getActivity());
			} catch (TweetException e) {
				// On failure the entry is removed, which lets the user tap again, and the error is
				// shown through the handler.
				appContext.getPraiseIdMap().remove(praiseItem.getId());
				sendErrorMessage(e.getMessage());
				e.printStackTrace();
				return;
			} catch (HttpException e) {
				appContext.getPraiseIdMap().remove(praiseItem.getId());
				sendErrorMessage(e.getMessage());
				e.printStackTrace();
				return;
			}

			// The server's new praise count is applied on the handler's thread together with the
			// like-user change.
			final int newPraiseCount = praiseCount;
			tweetHandler.post(new Runnable() {
				@Override
				public void run() {
					// The love flag is flipped locally; the server result only supplies the count.
					boolean isLove = true;
					if (praiseItem.isLove()) {
						isLove = false;
					}
					praiseItem.setLove(isLove);
					praiseItem.setPraiseCount(newPraiseCount);
					if (isLove) {
						// A new like puts the host at the front of the like users; an unlike
						// removes the matching host entry.
						praiseItem.getLikeUsers().add(0, new LikeUser(appContext.getHost().getId(), appContext.getHost().getName(), null));
					} else {
						praiseItem.getLikeUsers().remove(new LikeUser(appContext.getHost().getId(), appContext.getHost().getName(), null));
					}
					// Both the tweet cache and the square cache are rewritten so other screens
					// show the new praise state.
					flushCache();
					appContext.flushSquareCache(praiseItem);

					Message msg = tweetHandler.obtainMessage(R.id.VIEW_STATE_PRAISE_SUCCESS, praiseItem);
					msg.arg1 = position;
					msg.sendToTarget();
				}
			});
		}
	}

	/**
	 * Submits a praise only when no attempt for this tweet is recorded or the last one finished,
	 * which turns double taps into one request.
	 */
	private void praise(TweetItem praiseItem, int position) {
		ThreadStatus status = appContext.getPraiseIdMap().get(praiseItem.getId());
		if (null != praiseItem && (null == status || status == ThreadStatus.FINISHED)) {
			mFuture = getExecutor().submit(new Praise(position, praiseItem));
		}
	}

	/**
	 * Runs deleteRunnable only once a row has been long-pressed.
	 */
	private void deleteTweet() {
		if (operateTweetItemIndex >= 0) {
			getExecutor().execute(deleteRunnable);
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Only the visible page owns the shared player listener and the comment-send listener, so
		// callbacks reach the page on screen.
		if (isVisibleToUser) {
			AppContext.getInstance().bindPlayerListener(mediaplayerListener);
			AppContext.getInstance().setOnSendMessageListener(this);
			syncRefreshTweetView();
		}
	}

	/**
	 * Deletes operateTweetItem, the tweet the last long press recorded. A failure leaves the list
	 * untouched.
	 */
	private Runnable deleteRunnable = new Runnable() {
		@Override
		public void run() {
			// The item is captured before the request so a later long press cannot change which
			// tweet is removed locally.
			final TweetItem item = operateTweetItem;
			try {
				tweetService.deleteTweet(appContext.getHost().getId(), item, getActivity());
			} catch (Exception e) {
				e.printStackTrace();
				sendErrorMessage(e.getMessage());
				return;
			}
			tweetHandler.post(new Runnable() {
				@Override
				public void run() {
					// After removing the item the list is reloaded as a type change with a forced
					// cache flush, so the shown list and the cache are rebuilt from the server.
					appContext.getTweetItems().remove(item);
					syncRefreshTweetView();
					refreshTweetItems(true, true);
					appContext.syncDeleteTweet(ViewType.MAIN, item);
					tweetHandler.sendEmptyMessage(R.id.VIEW_STATE_DELETE_SUCCESS);
				}
			});
		}
	};

	/**
	 * Sends the chosen options for currentVoteId and reports the new Vote or the error text to the
	 * handler.
	 */
	private Runnable voteRunnable = new Runnable() {
		@Override
		public void run() {
			// Multiple choice keeps a trailing comma; "a,b," is sent as "a,b". onVoteFail adds it
			// back for a retry.
			if (selectedVoteIds.endsWith(",")) {
				selectedVoteIds = selectedVoteIds.substring(0, selectedVoteIds.length() - 1);
			}
			try {
				Vote vote = tweetService.vote(appContext.getHost().getId(), currentVoteId, selectedVoteIds, getActivity());
				Message msg = new Message();
				msg.obj = vote;
				msg.what = R.id.VIEW_STATE_VOTE_SUCCESS;
				tweetHandler.sendMessage(msg);

			} catch (TweetException e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.obj = e.getMessage();
				msg.what = R.id.VIEW_STATE_VOTE_FAIL;
				tweetHandler.sendMessage(msg);
			} catch (HttpException e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.obj = e.getMessage();
				msg.what = R.id.VIEW_STATE_VOTE_FAIL;
				tweetHandler.sendMessage(msg);
			}
		}
	};

	/**
	 * Updates the praised row in place, shows a toast matching the new state, and marks the praise
	 * FINISHED so the next tap is accepted.
	 */
	private void onTweetPraisedSuccessful(TweetItem praisedTweetItem, int praisedPosition) {
		showPraiseAnimation(praisedTweetItem, praisedPosition);
		if (praisedTweetItem.isLove()) {
			FoxToast.showToast(appContext, R.string.item_tweet_praise_success, Toast.LENGTH_SHORT);
		} else {
			FoxToast.showToast(appContext, R.string.item_tweet_cancel_praise_success, Toast.LENGTH_SHORT);
		}
		appContext.getPraiseIdMap().put(praisedTweetItem.getId(), ThreadStatus.FINISHED);

	}

	private void onTweetDeletedSuccessful() {
		syncRefreshTweetView();
		FoxToast.showToast(appContext, R.string.item_tweet_delete_successful, Toast.LENGTH_SHORT);
	}

	/**
	 * Lets worker threads show an error: the text travels as VIEW_STATE_TWEETS_ERROR to the
	 * handler.
	 */
	private void sendErrorMessage(String errorMsg) {
		Message msg = new Message();
		msg.what = R.id.VIEW_STATE_TWEETS_ERROR;
		msg.obj = errorMsg;
		tweetHandler.sendMessage(msg);
	}

	/**
	 * Ends the pull animation and hides the loader; the toast is skipped for empty text or once
	 * detached from the activity.
	 */
	private void showErrorMessage(String errorMsg) {
		lvTweets.refreshingDataComplete();

		if (!StringUtils.isEmpty(errorMsg) && getActivity() != null) {
			FoxToast.showWarning(getActivity(), errorMsg, Toast.LENGTH_SHORT);
		}

		hideRefreshView();
	}

	/**
	 * Undoes onCreateView's observers and drops pending handler work so no message touches views
	 * that are gone.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		appContext.getUploadManager().deregisterUploadObserver(this);

		AdStatusManager.getInstance().deleteObserver(this);
		tweetHandler.removeCallbacksAndMessages(null);
		appContext.setOnSendMessageListener(null);
		// Interrupts a running praise; its map entry then stays RUNNING.
		if (null != mFuture && !mFuture.isDone()) {
			mFuture.cancel(true);
		}
		adtTweets = null;
	}

	/**
	 * Static handler holding the fragment weakly, so queued messages do not keep a destroyed
	 * fragment alive; messages arriving after it is collected are dropped.
	 */
	private static class MyHandler extends Handler {
		WeakReference<TweetView> reference;

		public MyHandler(TweetView activity) {
			reference = new WeakReference<TweetView>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			TweetView activity = reference.get();
			// Every message first hides the load-fail and network-error pages, so any result
			// replaces an earlier error view.
			if (null != activity) {
				// 隐藏加载失败和网络错误页面
				activity.hideLoadFail();
				activity.hideHttpErrPage();

				// 界面消息 状态处理
				switch (msg.what) {
				// tweets加载成功
				case R.id.VIEW_STATE_TWEETS_LOAD_SUCCESS:
					@SuppressWarnings("unchecked")
					List<TweetItem> list = (List<TweetItem>) msg.obj;
					if (!CollectionUtils.isEmpty(list)) {
						activity.appContext.getTweetItems().addAll(list);
					}

					activity.showTweetView();
					break;
				// tweets刷新成功
				case R.id.VIEW_STATE_TWEETS_REFRESH_SUCCESS:
					// Clears the shared list before prepending when the worker asked for a full
					// replace.
					if (msg.arg1 == NEED_REFRESH) {
						AppContext.getInstance().getTweetItems().clear();
					}
					@SuppressWarnings("unchecked")
					List<TweetItem> tempTweetItems = (List<TweetItem>) msg.obj;
					// An empty batch or one already fully present adds nothing; otherwise the
					// batch goes to the top of the list.
					if (!AppContext.getInstance().getTweetItems().containsAll(tempTweetItems)) {
						AppContext.getInstance().getTweetItems().addAll(0, tempTweetItems);
					}

					// refreshTweetDatas runs first, so counter updates are applied even when arg2
					// alone triggers the flush.
					if (activity.refreshTweetDatas() || msg.arg2 == NEED_REFRESH) {
						activity.flushCache();

					}
					activity.onTweetsRefreshedSuccess();
					// Fewer than LIMIT items after the refresh means there is no page to load, so
					// the footer is removed.
					if (AppContext.getInstance().getTweetItems().size() < LIMIT) {
						activity.removeAllFooterView();
						activity.lvTweets.setExistMoreData(true);
					}
					break;
				case R.id.VIEW_STATE_NO_NEW_TWEETS:
					activity.onTweetsRefreshedSuccess();
					break;
				// 更新已有tweets的数据
				case R.id.VIEW_STATE_NEED_UPDATE:
					if (activity.refreshTweetDatas()) {
						activity.flushCache();
					}
					activity.onTweetsRefreshedSuccess();
					break;
				// 滚动到顶部
				case R.id.VIEW_TWEETS_REFRESH_TOP:
					activity.lvTweets.setSelection(0);
					break;
				// tweets加载失败
				case R.id.VIEW_STATE_TWEETS_LOAD_FAILED:
					activity.showTweetView();
					break;
				// tweets加载、刷新出错
				case R.id.VIEW_STATE_TWEETS_ERROR:
					String errorMsg = (String) msg.obj;
					activity.showErrorMessage(errorMsg);
					break;
				// tweets刷新出错,显示错误页面
				case R.id.SHOW_NET_ERROR_PAGE:
					// With nothing on screen the full error page appears; with rows already shown
					// only a toast is used.
					if (AppContext.getInstance().getTweetItems().size() == 0) {
						activity.showNetErrPage();
					} else {
						errorMsg = (String) msg.obj;
						activity.showErrorMessage(errorMsg);
					}
					break;
				// 没有更多tweets
				case R.id.VIEW_STATE_TWEETS_NO_MORE:
					// Marks the end of the list so the list stops asking for more pages.
					activity.lvTweets.noMoreDataToBeLoaded();
					activity.lvTweets.setExistMoreData(true);
					break;
				// tweets刷新完成
				case R.id.VIEW_STATE_TWEETS_REFRESH_COMPLETE:
					activity.lvTweets.refreshingDataComplete();
					activity.hideRefreshView();
					break;
				// tweets加载成功，从cache
				case R.id.VIEW_STATE_TWEETS_LOAD_CHCHE_SUCCESS:
					// Cached rows are shown first, then a server refresh starts to bring them up
					// to date.
					activity.showTweetView();
					activity.showRefreshView();
					activity.refreshTweetItems(false, false);
					break;
				// Sent only after an empty refresh following a type change: shows the fail view
				// and empties the list.
				case R.id.VIEW_STATE_TWEETS_REFRESH_FAILED:
					activity.showLoadFail();
					activity.removeAllFooterView();
					AppContext.getInstance().getTweetItems().clear();
					activity.syncRefreshTweetView();
					break;
				case R.id.VIEW_STATE_PRAISE_SUCCESS:
					TweetItem item = (TweetItem) msg.obj;
					activity.onTweetPraisedSuccessful(item, msg.arg1);
					break;

				case R.id.VIEW_STATE_VOICE_DOWNLOAD_SUCCESS:
					FoxAudio audio = (FoxAudio) msg.obj;
					// A downloaded voice plays only if it is still the voice of the active row; a
					// download for a row tapped earlier is ignored.
					if (null != audio && null != activity.activeTweetItem && null != activity.activeTweetItem.getVoice()
							&& activity.activeTweetItem.getVoice().getUrl().equals(audio.getUrl())) {
						activity.playAudio();
					}
					break;
				case R.id.VIEW_STATE_FILE_FLUSH_RATE:
					activity.flushDownloadRate();
					break;
				case R.id.VIEW_STATE_FILE_DOWNLOAD_SUCCESS:
					FoxMedia file = (FoxMedia) msg.obj;
					activity.onFileDownloadSuccess(file);
					break;
				case R.id.VIEW_STATE_DELETE_SUCCESS:
					activity.onTweetDeletedSuccessful();
					break;
				case R.id.VIEW_STATE_VOTE_FAIL:
					String msgErr = (String) msg.obj;
					activity.onVoteFail(msgErr);
					break;
				case R.id.VIEW_STATE_VOTE_SUCCESS:
					Vote vote = (Vote) msg.obj;
					activity.onVoteSuccess(vote);
					break;
				}
			}
		}
	}

	/**
	 * Example: 512 KB saved of 2048 KB gives 25 percent; the long arithmetic keeps large files
	 * from overflowing before the division.
	 */
	private void flushDownloadRate() {
		String strTotal = FileUtils.formatFileSize(currFileTotalLength);
		String strCurr = FileUtils.formatFileSize(currFileLength);

		tvFileDownloadRate.setText(getString(R.string.file_download_length, strCurr, strTotal));

		int progress = 0;
		// With total still 0 the bar stays at 0 to avoid dividing by zero.
		if (currFileTotalLength > 0) {
			progress = (int) (currFileLength * 100 / currFileTotalLength);
		}
		pbFileDownload.setProgress(progress);
	}

	/**
	 * Shows the download panel with an icon for the file type; a type outside the five listed
	 * keeps the icon already set.
	 */
	private void showDownloadView(Attachment.Type type, String fileName) {
		vFileDownload.setVisibility(View.VISIBLE);
		if (type == Attachment.Type.DOC) {
			ivFileDownloadIcon.setBackgroundResource(R.drawable.icon_file_doc);
		} else if (type == Attachment.Type.PPT) {
			ivFileDownloadIcon.setBackgroundResource(R.drawable.icon_file_ppt);
		} else if (type == Attachment.Type.XLS) {
			ivFileDownloadIcon.setBackgroundResource(R.drawable.icon_file_xls);
		} else if (type == Attachment.Type.TXT) {
			ivFileDownloadIcon.setBackgroundResource(R.drawable.icon_file_txt);
		} else if (type == Attachment.Type.ZIP) {
			ivFileDownloadIcon.setBackgroundResource(R.drawable.icon_file_rar);
		}
		tvFileDownloadTitle.setText(fileName);
		tvFileDownloadRate.setText(getString(R.string.file_download_length, "0B", "0B"));
	}

	private void hideDownloadView() {
		tvFileDownloadRate.setText(getString(R.string.file_download_length, "0B", "0B"));
		vFileDownload.setVisibility(View.GONE);
	}

	private void toReportView(String targetTweetId, String targetUid, String type) {
		Intent intent = new Intent(getActivity(), ReportView.class);
		intent.putExtra("key_tweet_id", targetTweetId);
		intent.putExtra("key_target_uid", targetUid);
		intent.putExtra("key_tweet_type", type);
		startActivity(intent);
	}

	/**
	 * Back key handling for the host activity: while a download panel is visible it asks to cancel
	 * and consumes the key, otherwise it returns false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandled = true;
		if (vFileDownload.getVisibility() == View.VISIBLE) {
			dialogCancelDownload.setContent(getString(R.string.file_download_cancel_content, currFile.getFileName()));
			dialogCancelDownload.show();
		} else {
			isHandled = false;
		}
		return isHandled;
	}

	/**
	 * Opens the saved file with an app that can handle it; missing file or no handler gives a
	 * warning, and the download state is then reset.
	 */
	private void onFileDownloadSuccess(FoxMedia file) {
		FoxToast.showToast(appContext, appContext.getString(R.string.file_download_success, file.getFileName()), Toast.LENGTH_SHORT);
		try {
			FileUtils.openFile(file.getUri(), getActivity());
		} catch (FileNotFoundException e) {
			FoxToast.showWarning(getActivity(), R.string.ex_file_not_found, Toast.LENGTH_SHORT);
		} catch (ActivityNotFoundException e) {
			FoxToast.showWarning(appContext, R.string.ex_file_not_open, Toast.LENGTH_SHORT);
		}
		currFile = null;
		currFileLength = 0;
		currFileTotalLength = 0;
		vFileDownload.setVisibility(View.GONE);
	}

	/**
	 * Cancels through the download manager, then deletes both the target file and its ".tmp"
	 * partial before resetting the counters.
	 */
	private void cancelFileDownload() {
		mediaDownloadManager.cancelDownload(0);
		if (currFile != null) {
			FileUtils.deleteFile(currFile.getUri());
			FileUtils.deleteFile(currFile.getUri() + ".tmp");
		}
		hideDownloadView();
		dialogCancelDownload.hide();
		currFile = null;
		currFileLength = 0;
		currFileTotalLength = 0;
	}

	/**
	 * Needs a vote id and a selection; without them the row's voting flag is reset and a warning
	 * shown instead of sending.
	 */
	private void vote() {
		if (StringUtils.isEmpty(currentVoteId) || StringUtils.isEmpty(selectedVoteIds)) {
			if (currentVoteTweetIndex >= 0) {
				appContext.getTweetItems().get(currentVoteTweetIndex).setVoting(false);
				syncRefreshTweetView();
			}
			FoxToast.showWarning(getActivity(), R.string.ex_vote_msg_not_found, Toast.LENGTH_SHORT);
			return;
		}
		getExecutor().execute(voteRunnable);
	}

	/**
	 * Writes the returned vote onto the row that started the vote, caches it and clears all vote
	 * selection state.
	 */
	private void onVoteSuccess(Vote vote) {
		if (currentVoteTweetIndex >= 0) {
			appContext.getTweetItems().get(currentVoteTweetIndex).setVoting(false);
			appContext.getTweetItems().get(currentVoteTweetIndex).setVote(vote);
			syncRefreshTweetView();

			flushCache();

			selectedVoteIds = null;
			currentVoteId = null;
			currentVoteTweetIndex = -1;
		}
	}

	/**
	 * Keeps the selection for a retry, restoring the trailing comma voteRunnable removed.
	 */
	private void onVoteFail(String errorMsg) {
		if (currentVoteTweetIndex >= 0) {
			appContext.getTweetItems().get(currentVoteTweetIndex).setVoting(false);
			syncRefreshTweetView();

			selectedVoteIds = selectedVoteIds + ",";

			FoxToast.showWarning(getActivity(), errorMsg, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Row that started the current vote; -1 when none is in progress.
	 */
	private int currentVoteTweetIndex = -1;

	/**
	 * Reinstalls the download listener on every resume, since the download manager comes from
	 * MediaDownloadManager.getInstance, so its callbacks reach this fragment's handler.
	 */
	@Override
	public void onResume() {
		if (appContext == null) {
			appContext = (AppContext) getActivity().getApplication();
		}
		syncRefreshTweetView();
		mediaDownloadManager.setOnMediaDownloadListener(new MediaDownloadManager.OnMediaDownloadListener<FoxMedia>() {
			@Override
			public void onMediaDownloaded(FoxMedia foxMedia) {
				Message msg = new Message();
				msg.obj = foxMedia;

				// Audio downloads go to the voice path that plays them; anything else counts as a
				// file download.
				if (foxMedia instanceof FoxAudio) {
					msg.what = R.id.VIEW_STATE_VOICE_DOWNLOAD_SUCCESS;
				} else {
					msg.what = R.id.VIEW_STATE_FILE_DOWNLOAD_SUCCESS;
				}

				tweetHandler.sendMessage(msg);
			}

			@Override
			public void onMediaAlreadyExist(FoxMedia foxMedia) {
				hideDownloadView();
				// Existing files skip the progress panel: audio is played, other files opened
				// directly.
				if (foxMedia instanceof FoxAudio) {
					Message msg = new Message();
					msg.what = R.id.VIEW_STATE_VOICE_DOWNLOAD_SUCCESS;
					msg.obj = foxMedia;
					tweetHandler.sendMessage(msg);
				} else {
					try {
						FileUtils.openFile(foxMedia.getUri(), getActivity());
					} catch (FileNotFoundException e) {
						FoxToast.showWarning(getActivity(), R.string.ex_file_not_found, Toast.LENGTH_SHORT);
					} catch (ActivityNotFoundException e) {
						FoxToast.showWarning(appContext, R.string.ex_file_not_open, Toast.LENGTH_SHORT);
					}
				}
			}
		});

		initLatestTweetId();

		super.onResume();
		// Page-view tracking begins here and ends in onPause, one pair per visible period.
		StatService.trackBeginPage(appContext, getString(R.string.widget_footer_tweet));

		if (mListener == null) {
			mListener = new OnTweetActionAdapter(getActivity());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.trackEndPage(appContext, getString(R.string.widget_footer_tweet));
	}

	/**
	 * Releases what onCreate-time code set up: the error bitmap, the broadcast receiver, the
	 * shared list and the worker thread.
	 */
	@Override
	public void onDestroy() {
		if (bmpErrorBitmap != null && !bmpErrorBitmap.isRecycled()) {
			bmpErrorBitmap.recycle();
			bmpErrorBitmap = null;
		}

		getActivity().unregisterReceiver(broadcastReceiver);

		// Clearing the shared list here means a new instance always starts from the cache.
		appContext.getTweetItems().clear();
		getExecutorService().shutdownNow();

		tweetHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return getClass();
	}

	/**
	 * Maps a filter choice to a tweet type (0 is all, 1 to 10 the listed types) and reloads the
	 * list; other values keep the current type.
	 */
	public void setTweetType(int sortValue) {
		// Set before the switch, so picking the same non-zero type again still counts as a change
		// and reloads the whole list.
		isTweetTypeChanged = true;
		Tweet.TweetType currentType = tweetType;
		switch (sortValue) {
		case 0:// 全部
			tweetType = null;
			break;
		case 1:
			tweetType = Tweet.TweetType.ESSAY;
			break;
		case 2:
			tweetType = Tweet.TweetType.SHARE;
			break;
		case 3:// 调查
			tweetType = Tweet.TweetType.VOTE;
			break;
		case 4:// 装饰
			tweetType = Tweet.TweetType.DECORATION;
			break;
		case 5:// 活动
			tweetType = Tweet.TweetType.ACTIVITY;
			break;
		case 6:// 相册
			tweetType = Tweet.TweetType.CLASS_ALBUM;
			break;
		case 7:// 我的
			tweetType = Tweet.TweetType.ME;
			break;
		case 8:
			tweetType = Tweet.TweetType.STUDENT;
			break;
		case 9:
			tweetType = Tweet.TweetType.TEACHER;
			break;
		case 10:
			tweetType = Tweet.TweetType.AtMe;
			break;
		}
		// A real type change also reopens load-more, since the old end-of-list state does not
		// apply to the new filter.
		if (tweetType != currentType) {// 如果两次选择的类型不同，isTweetTypeChanged=true
			isTweetTypeChanged = true;
			lvTweets.setLoadingMoreDataState(true);
			lvTweets.setExistMoreData(true);
		}

		// Picking all twice in a row is the only case treated as unchanged, giving a normal
		// incremental refresh.
		if (sortValue == 0 && currentType == null) {// 如果连续两次选择全部，isTweetTypeChanged=false
			isTweetTypeChanged = false;
		}

		refreshTweetItems(isTweetTypeChanged, false);
		showRefreshView();
	}

	/**
	 * Keeps the largest tweet id seen in AppContext.latestTweetId and stores it in preferences;
	 * ids must parse as longs.
	 */
	private void initLatestTweetId() {
		if (!CollectionUtils.isEmpty(appContext.getTweetItems())) {
			String newTweetId = appContext.getTweetItems().get(0).getId();
			if (!StringUtils.isEmpty(newTweetId)) {
				if (StringUtils.isEmpty(AppContext.latestTweetId)) {
					AppContext.latestTweetId = newTweetId;
				} else {
					// Example: stored "120" and new top "98" keep "120"; a new top "130" replaces
					// it.
					AppContext.latestTweetId = Math.max(Long.parseLong(AppContext.latestTweetId), Long.parseLong(newTweetId)) + "";
				}
			}

			AppContext.getSharedPreferenceUtils().put("key_max_tweet_id", AppContext.latestTweetId);
		}
	}

	/**
	 * Reports refreshing before the list view is injected, so callers wait.
	 */
	public boolean isRefreshing() {
		return lvTweets != null ? lvTweets.isRefreshing() : true;
	}

	/**
	 * Loads a thumbnail or full picture URL built from the host plus "xiaoxun/" into the given
	 * view.
	 */
	public void setCacheImage(ImageView view, FoxBitmap foxBitmap, boolean isThumb) {
		if (isThumb) {
			bitmapManager.loadBitmap(Constants.buildThumbPictureUrl(httpUtils.getHost() + "xiaoxun/", foxBitmap), foxBitmap.getFilePath(), foxBitmap.getId(), view);
		} else {
			bitmapManager.loadBitmap(Constants.buildPictureUrl(httpUtils.getHost() + "xiaoxun/", foxBitmap), foxBitmap.getFilePath(), foxBitmap.getId(), view);
		}
	}

	/**
	 * Lazily creates the single worker thread used by refresh and load-more.
	 */
	public ExecutorService getExecutorService() {
		if (executorService == null) {
			executorService = Executors.newSingleThreadExecutor();
		}
		return executorService;
	}

	private Bitmap bmpErrorBitmap;

	private void showLoadFail() {
		loadFailView.setVisibility(View.VISIBLE);
	}

	private void hideLoadFail() {
		if (loadFailView.getVisibility() == View.VISIBLE) {
			loadFailView.setVisibility(View.GONE);
		}
	}

	private XxinMediaPlayer<TweetItem> getMediaPlayerInstance() {
		return appContext.getOpenMediaPlayer();
	}

	/**
	 * View holder for one row; only identity banner colouring lives here, the rest is filled by
	 * getView.
	 */
	private static class ContentHolder {
		public Resources res;
		public ImageView rivOwenerPhoto;
		public TextView tvOwenerName;
		public TextView tvClassName;
		public TextView tvPublishDate;
		private ImageView imagePraise;
		private TextView loveText;
		public TextView tvWords;
		public ImageView ivMetal;
		private TextView tvTitle;
		public RelativeLayout rlPictureGallery;
		public LinearLayout llAttachments;
		public LinearLayout llVoteItems;
		private LinearLayout llCommnetAndLove;
		private LinearLayout commentPanel;
		private LinearLayout commentPanelView;

		private ImageView hrImageView;
		public ImageView rivVoicePlay;
		public ImageView rivVoiceAnim;
		public View rlVoice;
		public TextView tvVoiceLength;
		public TextView tvVoicePlayCount;
		public GoogleGallery ggPictures;
		public TextView tvReferedName;
		public LinearLayout llCard;
		private Button btnPraise;
		private Button btnCommentCount;
		public TextView tvVisual;
		public View vVote;
		public View vVoteButtonBox;
		public RadioGroup rgVoteItems;
		public TextView tvVoteTotalCount;
		public Button btnVote;
		public Button btnRefresh;
		public TextView tvVoteLimit;
		public View identityBanner;

		/**
		 * Colours the banner by the author's role, with one colour for any role other than
		 * student, teacher or parent.
		 */
		public void initFrom(TweetItem item) {
			if (identityBanner != null) {
				if ("student".equals(item.getRole())) {
					identityBanner.setBackgroundColor(res.getColor(R.color.student_banner_color));
				} else if ("teacher".equals(item.getRole())) {
					identityBanner.setBackgroundColor(res.getColor(R.color.teacher_banner_color));
				} else if ("parent".equals(item.getRole())) {
					identityBanner.setBackgroundColor(res.getColor(R.color.parent_banner_color));
				} else {
					identityBanner.setBackgroundColor(res.getColor(R.color.group_banner_color));
				}
			}

		}
	}

	/**
	 * Updates only the praise button and like-user text of the praised row if it is visible;
	 * off-screen rows pick up the change on the next redraw.
	 */
	private void showPraiseAnimation(final TweetItem praisedTweetItem, final int position) {
		int vis = lvTweets.getFirstVisiblePosition();
		// Same row arithmetic as the player listener: data position minus first visible plus
		// headerCount.
		int viewIndex = position - vis + headerCount;
		View view = lvTweets.getChildAt(viewIndex);
		if (view != null) {
			Button btnPraise = (Button) view.findViewById(R.id.item_tweet_praise);
			TextView likeUserText = (TextView) view.findViewById(R.id.love_text);
			if (null != btnPraise) {
				String likeUserString = "";
				if (praisedTweetItem.isLove()) {
					btnPraise.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_praise_p), null, null, null); // 设置左图标

				} else {
					btnPraise.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_praise_n), null, null, null); // 设置左图标
				}
				btnPraise.setText(praisedTweetItem.getPraiseCount() + "");
				if (CollectionUtils.isEmpty(praisedTweetItem.getLikeUsers())) {
					likeUserText.setVisibility(View.GONE);
				} else {
					for (LikeUser user : praisedTweetItem.getLikeUsers()) {
						likeUserString = likeUserString + "," + user.getName();
					}
					// Names are joined with a leading comma which is then cut: ["Ann","Bob"] gives
					// ",Ann,Bob" and then "Ann,Bob".
					likeUserString = likeUserString.substring(1);
					likeUserText.setVisibility(View.VISIBLE);
					likeUserText.setText(likeUserString);
				}
			}
		}
	}

	/**
	 * Upload callbacks may arrive off the main thread, so the banner changes are posted to the
	 * handler.
	 */
	@Override
	public void onUploadStatusChanged(Tweet item, OperatingStatus status) {
		switch (status) {
		case RUNNING:
			// The banner is redrawn only when a different tweet starts uploading.
			if (null == curTweetItem || !item.getId().equals(curTweetItem.getId())) {
				curTweetItem = new TweetItem(item);
				showSendView(R.string.send_tweet_msg);
			}
			break;
		case FINISHED:
			HideDelayedSendView(0);
			break;
		case ERRED:
			// An emotion id above 1 selects the publish-failed text, otherwise the generic
			// send-failed text; the banner hides after three seconds.
			if (item.getEmotionId() > 1) {
				showSendView(R.string.view_tweet_publish_send_failed);
			} else {
				showSendView(R.string.send_tweet_failed);
			}
			HideDelayedSendView(3000);
			break;
		default:
			break;
		}
	}

	/**
	 * Fills the send banner with the host's avatar, name and the given message.
	 */
	private void showSendView(final int msgId) {
		tweetHandler.post(new Runnable() {
			@Override
			public void run() {
				sendviewContiner.setVisibility(View.VISIBLE);
				String uid = appContext.getHost().getId();
				String role = appContext.getHost().getRole();
				String name = appContext.getHost().getName();
				bitmapManager.loadAvatarBitmap(getActivity(), Constants.buildLoadAvatarUrl(httpUtils.getHost() + "xiaoxun/", uid), uid, role, userFace);
				sendTips.setText(msgId);
				userName.setText(name);
			}
		});
	}

	/**
	 * Hides the banner after the given delay; 0 hides it on the next handler turn.
	 */
	private void HideDelayedSendView(final long delayedTime) {
		tweetHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				sendviewContiner.setVisibility(View.GONE);
			}
		}, delayedTime);
	}

	@SuppressWarnings("unused")
	private void showTipsMessage() {
		tweetHandler.post(new Runnable() {
			@Override
			public void run() {
				FoxToast.showWarning(AppContext.getInstance(), R.string.send_tweet_failed, Toast.LENGTH_SHORT);
			}
		});
	}

	/**
	 * Created at field initialisation, so it runs on the looper of the thread that constructs the
	 * fragment.
	 */
	private MyHandler tweetHandler = new MyHandler(this);

	/**
	 * AdStatusManager passes an Advertisement; its picture URL is built from the resource module
	 * id and loaded into the advert header.
	 */
	@Override
	public void update(Observable observable, Object data) {
		ad = (Advertisement) data;
		loadAdPicture(Constants.buildFileUrl(httpUtils.getHost() + "xiaoxun/", ad.getResourceModuleId() + ""));
	}

	/**
	 * Binds the application's shared tweet list to rows; two layouts exist, plain and transmitted,
	 * chosen by whether the item refers to another tweet.
	 */
	public class TweetAdapter extends BaseAdapter {
		private static final int DIRECT = 0;
		private static final int TRANSMIT = 1;
		/**
		 * At most three comment lines are shown per row; the layout's comment panel is expected to
		 * have that many text children.
		 */
		private final int COMMENT_SIZE = 3;
		private Drawable paiseLikedImage;
		private Drawable paiseImage;

		/**
		 * Praise icons are loaded once per adapter and reused for every row.
		 */
		public TweetAdapter() {
			paiseLikedImage = appContext.getResources().getDrawable(R.drawable.ic_praise_p);
			paiseImage = appContext.getResources().getDrawable(R.drawable.ic_praise_n);
		}

		@Override
		public int getCount() {
			return appContext.getTweetItems().size();
		}

		@Override
		public Object getItem(int position) {
			return appContext.getTweetItems().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			TweetItem item = appContext.getTweetItems().get(position);
			return item.getReferedTweet() == null ? DIRECT : TRANSMIT;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		/**
		 * Reuses the row view and its holder when possible, then rebinds every part from the item
		 * at this position, since a recycled view still shows the previous item.
		 */
		@Override
		@SuppressLint("NewApi")
		public View getView(final int position, View convertView, ViewGroup parent) {
			ContentHolder holder;
			if (convertView == null) {
				if (getItemViewType(position) == DIRECT) {
					convertView = getActivity().getLayoutInflater().inflate(R.layout.item_ring, null);
				} else if (getItemViewType(position) == TRANSMIT) {
					convertView = getActivity().getLayoutInflater().inflate(R.layout.item_ring_transmit, null);
				}

				holder = new ContentHolder();
				holder.btnCommentCount = (Button) convertView.findViewById(R.id.item_tweet_comment_count);
				holder.btnPraise = (Button) convertView.findViewById(R.id.item_tweet_praise);
				holder.llCommnetAndLove = (LinearLayout) convertView.findViewById(R.id.comment_and_love_layout);
				holder.loveText = (TextView) convertView.findViewById(R.id.love_text);
				holder.hrImageView = (ImageView) convertView.findViewById(R.id.comment_and_love_hr);
				holder.ggPictures = (GoogleGallery) convertView.findViewById(R.id.item_tweet_pictures);
				holder.commentPanel = (LinearLayout) convertView.findViewById(R.id.comment_panel);
				holder.commentPanelView = (LinearLayout) convertView.findViewById(R.id.comment_panel_layout);
				holder.ivMetal = (ImageView) convertView.findViewById(R.id.item_tweet_metal);
				holder.llAttachments = (LinearLayout) convertView.findViewById(R.id.item_tweet_attachments);
				holder.llCard = (LinearLayout) convertView.findViewById(R.id.item_tweet_card);
				holder.rivOwenerPhoto = (ImageView) convertView.findViewById(R.id.item_tweet_photo);
				holder.rivVoicePlay = (ImageView) convertView.findViewById(R.id.item_tweet_voice_play);
				holder.rivVoiceAnim = (ImageView) convertView.findViewById(R.id.item_tweet_voice_anim_image);
				holder.rlPictureGallery = (RelativeLayout) convertView.findViewById(R.id.item_tweet_picture_gallery);
				holder.rlVoice = convertView.findViewById(R.id.item_tweet_voice);
				holder.tvOwenerName = (TextView) convertView.findViewById(R.id.item_tweet_username);
				holder.tvPublishDate = (TextView) convertView.findViewById(R.id.item_tweet_publish_date);
				holder.tvVisual = (TextView) convertView.findViewById(R.id.item_tweet_publish_visual);
				holder.tvVoiceLength = (TextView) convertView.findViewById(R.id.item_tweet_voice_length);
				holder.tvVoicePlayCount = (TextView) convertView.findViewById(R.id.item_tweet_voice_play_count);
				holder.tvWords = (TextView) convertView.findViewById(R.id.item_tweet_words);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.item_tweet_title);
				holder.tvClassName = (TextView) convertView.findViewById(R.id.class_name);
				if (getItemViewType(position) == TRANSMIT) {
					holder.tvReferedName = (TextView) convertView.findViewById(R.id.item_tweet_transmit_username);
				}

				holder.vVote = convertView.findViewById(R.id.item_tweet_vote);
				holder.llVoteItems = (LinearLayout) convertView.findViewById(R.id.item_tweet_vote_items);

				holder.rgVoteItems = (RadioGroup) convertView.findViewById(R.id.item_tweet_vote_radio_buttons);
				holder.tvVoteTotalCount = (TextView) convertView.findViewById(R.id.item_tweet_vote_total_count);

				holder.vVoteButtonBox = convertView.findViewById(R.id.item_tweet_vote_button_box);
				holder.tvVoteLimit = (TextView) convertView.findViewById(R.id.item_tweet_vote_limit);
				holder.btnVote = (Button) convertView.findViewById(R.id.item_tweet_vote_button);
				holder.btnRefresh = (Button) convertView.findViewById(R.id.item_tweet_vote_refresh);

				holder.identityBanner = convertView.findViewById(R.id.item_ring_owner);
				convertView.setTag(holder);
			} else {
				// A recycled view carries its holder as the tag set when it was inflated.
				holder = (ContentHolder) convertView.getTag();
			}

			if (null != holder) {
				final TweetItem tweetItem = appContext.getTweetItems().get(position);

				// Opens the detail page unless the operations dialog is up, which keeps a long
				// press from also opening details.
				View.OnClickListener clickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!dialogOperater.isShowing()) {
							// 跳转进详情界面
							UIUtils.toTweetDetailView(position, null, ViewType.MAIN, getActivity());
							operateTweetItemIndex = position;
						}
					}
				};
				if (getItemViewType(position) == TRANSMIT) {
					holder.tvReferedName.setOnClickListener(clickListener);
				}

				holder.res = getResources();
				holder.initFrom(tweetItem);

				holder.tvOwenerName.setText(tweetItem.getOwenerName() + " ");
				// Class names are shown only for student authors that have one.
				if ("student".equals(tweetItem.getRole()) && !StringUtils.isEmpty(tweetItem.getClassName())) {
					holder.tvClassName.setVisibility(View.VISIBLE);
					holder.tvClassName.setText(tweetItem.getClassName());
				} else {
					holder.tvClassName.setVisibility(View.GONE);
				}

				final Vote vote = tweetItem.getVote();
				if ("teacher".equals(tweetItem.getRole())) {
				}

				holder.rivOwenerPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
				bitmapManager.loadAvatarBitmap(appContext, tweetItem.getPhoto().getUrl(), tweetItem.getPhoto().getId(), tweetItem.getRole(), holder.rivOwenerPhoto);

				holder.rivOwenerPhoto.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UIhelper.toUserCenter(getActivity(), tweetItem.getUid(), tweetItem.getRole());
					}
				});

				holder.tvWords.setOnLongClickListener(copyLongClickListener);

				holder.tvWords.setOnClickListener(clickListener);
				if (StringUtils.isEmpty(tweetItem.getWords())) {
					holder.tvWords.setVisibility(View.GONE);
					holder.tvWords.setOnClickListener(null);
				} else {
					// Truncated text gets an ellipsis and a coloured "more" label.
					if (!tweetItem.isMore()) {
						imageSpanUtils.setImgTextView(holder.tvWords, tweetItem.getWordsHl());
					} else {
						imageSpanUtils.setImgTextView(holder.tvWords, tweetItem.getWordsHl() + "..." + "<font color=\"#0088cc\">" + getString(R.string.more) + "</font>");
					}
					holder.tvWords.setVisibility(View.VISIBLE);
				}

				// Tracks whether the vote title is shown so the medal branch below does not hide
				// it.
				boolean titleVis = false;
				if (null != vote && !StringUtils.isEmpty(vote.getTitle())) {
					holder.tvTitle.setVisibility(View.VISIBLE);
					holder.tvTitle.setText(vote.getTitle());
					titleVis = true;
				} else {
					holder.tvTitle.setVisibility(View.GONE);
				}

				String dateStr = DateUtils.getDateToStr(tweetItem.getCreateDate().getTime());

				// A medal replaces the title text with the medal caption and shows the medal
				// image.
				FoxBitmap metal = tweetItem.getMetal();
				if (null != metal && !StringUtils.isEmpty(metal.getUrl())) {
					holder.ivMetal.setVisibility(View.VISIBLE);
					holder.tvTitle.setVisibility(View.VISIBLE);
					holder.tvTitle.setText(R.string.item_tweet_get_medal);
					bitmapManager.loadBitmap(metal.getUrl(), Constants.buildMetalPath(), metal.getId(), holder.ivMetal);
				} else {
					if (!titleVis) {
						holder.tvTitle.setVisibility(View.GONE);
					}
					holder.ivMetal.setVisibility(View.GONE);
				}

				holder.tvPublishDate.setText(dateStr);

				// A tweet without pictures may still carry an emotion; ids from
				// NOTE_EMOTION_BASE_ID up to 59 show that emotion in the first gallery slot.
				if (CollectionUtils.isEmpty(tweetItem.getThumbPictures())) {
					holder.rlPictureGallery.setVisibility(View.GONE);
					if (tweetItem.getEmotionId() >= Constants.NOTE_EMOTION_BASE_ID && tweetItem.getEmotionId() <= 59) { // 显示emotion
						holder.rlPictureGallery.setVisibility(View.VISIBLE);
						holder.ggPictures.setVisibility(View.VISIBLE);
						for (int i = 0; i < holder.ggPictures.getChildCount(); i++) {
							ImageView view = (ImageView) holder.ggPictures.getChildAt(i);
							view.setScaleType(ImageView.ScaleType.FIT_CENTER);
							if (i == 0) {
								view.setVisibility(View.VISIBLE);
								// The emotion image is found at emotionId minus the base id in
								// EmotionUtils.EMOTIONS_NORMAL.
								view.setImageResource(EmotionUtils.EMOTIONS_NORMAL[tweetItem.getEmotionId() - Constants.NOTE_EMOTION_BASE_ID]);
								view.setOnClickListener(null);
							} else {
								view.setVisibility(View.GONE);
							}
						}
					}
				} else {
					holder.rlPictureGallery.setVisibility(View.VISIBLE);
					for (int i = 0; i < holder.ggPictures.getChildCount(); i++) {
						ImageView view = (ImageView) holder.ggPictures.getChildAt(i);
						view.setScaleType(ImageView.ScaleType.CENTER_CROP);
						final int pictureIndex = i;
						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								TweetView.this.mListener.onGalleryItemClicked(pictureIndex, tweetItem);
							}
						});

						// One picture is shown at full size; several are shown as thumbnails, one
						// per gallery child, extra children hidden.
						if (tweetItem.getThumbPictures().size() == 1) {
							if (i == 0) {
								view.setVisibility(View.VISIBLE);
								setCacheImage(view, tweetItem.getPictures().get(0), false);
							} else {
								view.setVisibility(View.GONE);
							}
						} else {
							if (i < tweetItem.getThumbPictures().size()) {
								view.setVisibility(View.VISIBLE);
								setCacheImage(view, tweetItem.getThumbPictures().get(i), true);
							} else {
								view.setVisibility(View.GONE);
							}
						}
					}
				}

				holder.btnPraise.setText(tweetItem.getPraiseCount() + "");
				if (tweetItem.isLove()) {
					holder.btnPraise.setCompoundDrawablesWithIntrinsicBounds(paiseLikedImage, null, null, null); // 设置左图标
				} else {

					holder.btnPraise.setCompoundDrawablesWithIntrinsicBounds(paiseImage, null, null, null); // 设置左图标
				}
				if (tweetItem.getCommentsCount() > 0) {
					appContext.getResources().getDrawable(R.drawable.ic_commented);
				} else {
					appContext.getResources().getDrawable(R.drawable.icon_comment_gray_small);
				}
				holder.btnPraise.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (appContext.OperAuthorVerify()) {
							praise(tweetItem, position);
						} else {
							UIhelper.showJoinClassDialog(getActivity(), null);
						}
					}
				});

				// The comment-and-like panel is shown if there are comments or like users.
				boolean showCommentPanel = false;
				if (CollectionUtils.isEmpty(tweetItem.getTweetCommentItems())) {
					holder.commentPanel.setVisibility(View.GONE);
					holder.commentPanelView.setVisibility(View.GONE);
				} else {
					showCommentPanel = true;
					holder.commentPanel.setVisibility(View.VISIBLE);
					holder.commentPanelView.setVisibility(View.VISIBLE);
					// Fewer than three comments: show each and hide the rest, e.g. two comments
					// show slots 0 and 1 and hide slot 2; three or more show the first three.
					if (tweetItem.getTweetCommentItems().size() < COMMENT_SIZE) {
						for (int j = 0; j < tweetItem.getTweetCommentItems().size(); j++) {
							TextView childText = (TextView) holder.commentPanel.getChildAt(j);
							childText.setVisibility(View.VISIBLE);
							TweetCommentItem item = tweetItem.getTweetCommentItems().get(j);
							String content = UIUtils.highlightAtName(item.getContent());
							if (null != item.getVoice()) {
								content = getString(R.string.view_conversation_content_voice);
							}
							String text = getString(R.string.item_tweet_name_love_color) + item.getPublisherName() + ": " + "</font>" + content;
							imageSpanUtils.setImgTextView(childText, text);
						}
						for (int j = tweetItem.getTweetCommentItems().size(); j < COMMENT_SIZE; j++) {
							holder.commentPanel.getChildAt(j).setVisibility(View.GONE);
						}
					} else {
						for (int j = 0; j < COMMENT_SIZE; j++) {
							TextView childText = (TextView) holder.commentPanel.getChildAt(j);
							childText.setVisibility(View.VISIBLE);
							TweetCommentItem item = tweetItem.getTweetCommentItems().get(j);
							String content = UIUtils.highlightAtName(item.getContent());
							if (null != item.getVoice()) {
								content = getString(R.string.view_conversation_content_voice);
							}
							String text = getString(R.string.item_tweet_name_love_color) + item.getPublisherName() + ": " + "</font>" + content;
							imageSpanUtils.setImgTextView(childText, text);
						}
					}
				}

				// Like users are joined the same way as in showPraiseAnimation: names with commas
				// between them.
				if (!CollectionUtils.isEmpty(tweetItem.getLikeUsers())) {
					showCommentPanel = true;
					String likeUserString = "";
					for (LikeUser user : tweetItem.getLikeUsers()) {
						likeUserString = likeUserString + "," + user.getName();
					}
					holder.loveText.setVisibility(View.VISIBLE);
					holder.loveText.setText(likeUserString.substring(1));
					if (!CollectionUtils.isEmpty(tweetItem.getTweetCommentItems())) {
						holder.hrImageView.setVisibility(View.GONE);
					} else {
						holder.hrImageView.setVisibility(View.GONE);
					}

				} else {
					holder.loveText.setVisibility(View.GONE);
					holder.hrImageView.setVisibility(View.GONE);
				}

				if (showCommentPanel) {
					holder.llCommnetAndLove.setVisibility(View.VISIBLE);
				} else {
					holder.llCommnetAndLove.setVisibility(View.GONE);
				}

				holder.btnCommentCount.setText(tweetItem.getCommentsCount() + "");
				holder.btnCommentCount.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activeTweetItem = tweetItem;
						doComment();
					}
				});

				// Voice rows show play count and length, and mirror the item's voice state so a
				// recycled view shows the right icon and animation.
				if (tweetItem.getVoice() != null) {
					holder.rlVoice.setVisibility(View.VISIBLE);
					holder.tvVoicePlayCount.setText(getActivity().getString(R.string.item_tweet_voice_play_count, tweetItem.getVoicePlayCount()));

					holder.tvVoiceLength.setText(DateUtils.formatTimeLong(tweetItem.getVoice().getLength(), Calendar.MINUTE));

					holder.rivVoicePlay.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							activeTweetItem = tweetItem;
							// Taps are ignored while the voice is still preparing.
							if (activeTweetItem.getVoiceState() != MediaState.PREPARING) {
								playAudio();
							}
						}
					});

					if (tweetItem.getVoiceState() == MediaState.READY) {
						holder.rivVoicePlay.setImageResource(R.drawable.ic_tweet_voice_play);
						AnimationDrawable animVoicePlay = tweetItem.getVoicePlayAnimation(getActivity(), holder.rivVoiceAnim);
						animVoicePlay.stop();
						animVoicePlay.selectDrawable(0);
					} else if (tweetItem.getVoiceState() == MediaState.PREPARING) {
						holder.rivVoicePlay.setImageResource(R.drawable.icon_media_loading_round_black);
						holder.rivVoicePlay.startAnimation(tweetItem.getAnimCircle(getActivity()));
					} else if (tweetItem.getVoiceState() == MediaState.PLAYING) {
						holder.rivVoicePlay.clearAnimation();
						holder.rivVoicePlay.setImageResource(R.drawable.ic_tweet_voice_pause);
						tweetItem.getVoicePlayAnimation(getActivity(), holder.rivVoiceAnim).start();
					} else if (tweetItem.getVoiceState() == MediaState.PAUSED) {
						holder.rivVoicePlay.setImageResource(R.drawable.ic_tweet_voice_play);
						tweetItem.getVoicePlayAnimation(getActivity(), holder.rivVoiceAnim).stop();
					}

				} else {
					holder.rlVoice.setVisibility(View.GONE);
				}

				// Attachment views are rebuilt on every bind, with margins between them but none
				// after the last.
				List<Attachment> attachments = tweetItem.getAttachments();

				if (!CollectionUtils.isEmpty(attachments)) {
					holder.llAttachments.setVisibility(View.VISIBLE);
					holder.llAttachments.removeAllViews();
					for (int i = 0; i < attachments.size(); i++) {
						boolean isLast = (i == attachments.size() - 1);
						holder.llAttachments.addView(createAttachmentView(attachments.get(i), isLast));
					}
				} else {
					holder.llAttachments.setVisibility(View.GONE);
				}

				// A transmitted tweet shows its "none" text if present, otherwise the original
				// author with highlighted words, otherwise just the author name.
				if (tweetItem.getReferedTweet() != null) {
					if (!StringUtils.isEmpty(tweetItem.getReferedTweet().getNone())) {
						holder.tvReferedName.setText(tweetItem.getReferedTweet().getNone());
						holder.tvReferedName.setTextColor(getResources().getColor(R.color.main_text));
					} else if (!StringUtils.isEmpty(tweetItem.getReferedTweet().getWords())) {
						if (!tweetItem.getReferedTweet().isMore()) {
							imageSpanUtils.setImgTextView(holder.tvReferedName, getString(R.string.item_tweet_name_love_color) + tweetItem.getReferedTweet().getOwenerName()
									+ "</font>" + ": " + UIUtils.highlightAtName(tweetItem.getReferedTweet().getWords()));
						} else {
							imageSpanUtils.setImgTextView(holder.tvReferedName, getString(R.string.item_tweet_name_love_color) + tweetItem.getReferedTweet().getOwenerName()
									+ "</font>" + ": " + UIUtils.highlightAtName(tweetItem.getReferedTweet().getWords()) + "..." + "<font color=\"#777777\">" + getString(R.string.more)
									+ "</font>");
						}
						holder.tvReferedName.setOnLongClickListener(copyLongClickListener);
					} else {
						holder.tvReferedName.setOnLongClickListener(null);
						holder.tvReferedName.setText(tweetItem.getReferedTweet().getOwenerName());
						holder.tvReferedName.setTextColor(getResources().getColor(R.color.item_tweet_name_color));
					}
				}

				// Votes render three ways: results with a refresh button, a single-choice radio
				// group (type 0), or multiple-choice check boxes (type 1).
				if (null != vote && !CollectionUtils.isEmpty(vote.getAnswerList())) {
					holder.vVote.setVisibility(View.VISIBLE);
					if (true == vote.isShowResult()) {
						// 显示投票结果
						holder.vVoteButtonBox.setVisibility(View.GONE);
						holder.tvVoteTotalCount.setVisibility(View.VISIBLE);
						holder.btnRefresh.setVisibility(View.VISIBLE);

						holder.rgVoteItems.setVisibility(View.GONE);
						holder.llVoteItems.setVisibility(View.VISIBLE);

						holder.btnVote.setOnClickListener(null);

						holder.llVoteItems.removeAllViews();
						for (Vote.VoteItem voteItem : vote.getAnswerList()) {
							View voteItemView = createVoteItemView(vote.getId(), voteItem.getId(), voteItem.getTitle(), voteItem.getCount(), vote.getCount(), vote.isShowResult(), false);
							if (null != voteItemView) {
								holder.llVoteItems.addView(voteItemView);
							}
						}

						// Refresh stores the row under the vote id so the task result can be
						// written back, then starts the task.
						holder.btnRefresh.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								tweetItemMap.put(tweetItem.getVote().getId(), tweetItem);
								createTask(tweetItem.getVote().getId());
							}

						});

						holder.tvVoteTotalCount.setText(getString(R.string.item_tweet_vote_total_count, vote.getCount()));
					} else {
						if (vote.getType() == 0) {
							holder.vVoteButtonBox.setVisibility(View.VISIBLE);
							holder.tvVoteTotalCount.setVisibility(View.GONE);
							holder.btnRefresh.setVisibility(View.GONE);

							holder.llVoteItems.setVisibility(View.GONE);
							holder.rgVoteItems.setVisibility(View.VISIBLE);

							// Single choice always shows a limit of one.
							holder.tvVoteLimit.setText(getString(R.string.item_tweet_vote_limit, 1));
							holder.rgVoteItems.removeAllViews();
							for (Vote.VoteItem voteItem : vote.getAnswerList()) {
								View voteItemView = createVoteItemView(vote.getId(), voteItem.getId(), voteItem.getTitle(), voteItem.getCount(), vote.getCount(), vote.isShowResult(), false);
								if (null != voteItemView) {
									holder.rgVoteItems.addView(voteItemView);
								}
							}
							if (true == tweetItem.isVoting()) {
								holder.btnVote.setEnabled(false);
								holder.btnVote.setText(R.string.item_tweet_voting);
								holder.btnVote.setOnClickListener(null);
							} else {
								holder.btnVote.setEnabled(true);
								holder.btnVote.setText(R.string.item_tweet_vote);
								holder.btnVote.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// The row index is recorded so the handler's success or
										// failure lands on this row.
										currentVoteTweetIndex = position;
										if (!tweetItem.getVote().getId().equals(currentVoteId)) {
											selectedVoteIds = null;
										}
										tweetItem.setVoting(true);
										syncRefreshTweetView();
										vote();
									}
								});
							}
						} else if (vote.getType() == 1) {
							holder.vVoteButtonBox.setVisibility(View.VISIBLE);
							holder.tvVoteTotalCount.setVisibility(View.GONE);
							holder.btnRefresh.setVisibility(View.GONE);

							holder.llVoteItems.setVisibility(View.VISIBLE);
							holder.rgVoteItems.setVisibility(View.GONE);

							// An answer limit of -1 means no limit and shows no limit text.
							if (vote.getAnswerLimit() == -1) {
								holder.tvVoteLimit.setText("");
							} else {
								holder.tvVoteLimit.setText(getString(R.string.item_tweet_vote_limit, vote.getAnswerLimit()));
							}
							holder.llVoteItems.removeAllViews();
							for (Vote.VoteItem voteItem : vote.getAnswerList()) {
								View voteItemView = createVoteItemView(vote.getId(), voteItem.getId(), voteItem.getTitle(), voteItem.getCount(), vote.getCount(), vote.isShowResult(), true);
								if (null != voteItemView) {
									holder.llVoteItems.addView(voteItemView);
								}
							}
							if (true == tweetItem.isVoting()) {
								holder.btnVote.setEnabled(false);
								holder.btnVote.setText(R.string.item_tweet_voting);
								holder.btnVote.setOnClickListener(null);
							} else {
								holder.btnVote.setEnabled(true);
								holder.btnVote.setText(R.string.item_tweet_vote);
								holder.btnVote.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (!tweetItem.getVote().getId().equals(currentVoteId)) {
											selectedVoteIds = null;
										}
										int count = tweetItem.getVote().getAnswerLimit();

										// With a limit, a non-empty selection must have exactly
										// that many ids; "a,b," splits into two because trailing
										// empty strings are dropped, so a limit of 2 passes and a
										// limit of 3 shows a warning.
										if (count != -1 && !StringUtils.isEmpty(selectedVoteIds) && selectedVoteIds.split(",").length != count) {
											FoxToast.showWarning(getActivity(), getString(R.string.item_tweet_vote_warning, count), Toast.LENGTH_SHORT);
										} else {
											tweetItem.setVoting(true);
											syncRefreshTweetView();
											currentVoteTweetIndex = position;
											vote();
										}
									}
								});
							}
						}
					}
				} else {
					if (null != holder.vVote) {
						holder.vVote.setVisibility(View.GONE);
					}
				}
				// The whole card opens the detail page; a long press builds the operations list
				// instead.
				holder.llCard.setOnClickListener(clickListener);
				// 长按会进入操作界面
				holder.llCard.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						if (tweetItem.getVoiceState() == MediaState.PLAYING) {
						}
						// Own tweets without a medal offer delete; other tweets offer report
						// unless they are activity or album tweets; essays and shares also offer
						// transmit.
						operationsList.clear();
						if (appContext.getHost().getId().equals(tweetItem.getPhoto().getId()) && tweetItem.getMetal() == null) {
							operationsList.add(deleteTag);
						} else {
							if (tweetItem.getTweetType() != Tweet.TweetType.ACTIVITY && tweetItem.getTweetType() != Tweet.TweetType.CLASS_ALBUM) {
								operationsList.add(accusationTag);
							}
						}
						if (tweetItem.getTweetType() == Tweet.TweetType.ESSAY || tweetItem.getTweetType() == Tweet.TweetType.SHARE) {
							operationsList.add(transTag);
						}
						// 装饰信息不弹出操作框
						if (tweetItem.getTweetType() != Tweet.TweetType.DECORATION && operationsList.size() > 0) {
							// Decoration tweets never open the dialog, nor does an empty
							// operations list.
							dialogOperater.show();
						}
						// The long-pressed row is recorded even when no dialog opens; returning
						// false lets the card handle the event further.
						operateTweetItemIndex = position;
						operateTweetItem = tweetItem;
						return false;
					}
				});

				// Visibility labels appear only for a teacher host; the text is filled only for
				// the host's own tweets, and values 0 to 4 choose the audience text.
				if (!StringUtils.isEmpty(Integer.valueOf(tweetItem.getVisual())) && appContext.getHostRole().equals("teacher")) {
					int key = tweetItem.getVisual();

					if (key != -1) {
						holder.tvVisual.setVisibility(View.VISIBLE);
					} else {
						holder.tvVisual.setVisibility(View.GONE);
					}

					if (!StringUtils.isEmpty(tweetItem.getUid()) && tweetItem.getUid().equals(appContext.getHost().getId())) {
						switch (key) {
						case 0:
							holder.tvVisual.setText(getString(R.string.view_note_publish_visual_for_me) + getString(R.string.view_note_publish_visual));
							break;
						case 1:
							holder.tvVisual.setText(getString(R.string.view_note_publish_visual_for_my_friend) + getString(R.string.view_note_publish_visual));
							break;
						case 2:
							holder.tvVisual.setText(getString(R.string.view_note_publish_teacher_visual_for_all_teacher) + getString(R.string.view_note_publish_visual));
							break;
						case 3:
							holder.tvVisual.setText(getString(R.string.view_note_publish_teacher_visual_for_my_student) + getString(R.string.view_note_publish_visual));
							break;
						case 4:
							holder.tvVisual.setText(getString(R.string.view_note_publish_teacher_visual_for_parent) + getString(R.string.view_note_publish_visual));
							break;
						default:

							holder.tvVisual.setText("");
							break;
						}
					} else {
						holder.tvVisual.setVisibility(View.GONE);
					}

				}

			}
			return convertView;
		}

		/**
		 * Opens the comment input for activeTweetItem with send type 1 when the host may act.
		 */
		private void doComment() {
			if (appContext.OperAuthorVerify()) {
				Intent intent = new Intent(getActivity(), ViewSoftInput.class);
				intent.putExtra("id", activeTweetItem.getId());
				intent.putExtra("sendType", 1);
				startActivity(intent);
			} else {
				UIhelper.showJoinClassDialog(getActivity(), null);
			}
		}

		/**
		 * Builds one attachment row: links open the web view, other types start a download into
		 * the progress panel.
		 */
		private View createAttachmentView(final Attachment attachment, boolean isLast) {
			View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_attachment, null);
			ImageView icon = (ImageView) convertView.findViewById(R.id.item_tweet_attachment_icon);
			TextView tvTitle = (TextView) convertView.findViewById(R.id.item_tweet_attachment_title);
			tvTitle.setText(attachment.getText());
			if (attachment.getType() == Attachment.Type.LINK) {
				icon.setBackgroundResource(R.drawable.icon_link_green);
			} else if (attachment.getType() == Attachment.Type.DOC) {
				icon.setBackgroundResource(R.drawable.icon_file_doc);
			} else if (attachment.getType() == Attachment.Type.PPT) {
				icon.setBackgroundResource(R.drawable.icon_file_ppt);
			} else if (attachment.getType() == Attachment.Type.XLS) {
				icon.setBackgroundResource(R.drawable.icon_file_xls);
			} else if (attachment.getType() == Attachment.Type.TXT) {
				icon.setBackgroundResource(R.drawable.icon_file_txt);
			} else if (attachment.getType() == Attachment.Type.ZIP) {
				icon.setBackgroundResource(R.drawable.icon_file_rar);
			}

			if (attachment.getType() == Attachment.Type.LINK) {
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), WebViewActivity.class);
						intent.putExtra("key_url", attachment.getUrl());
						intent.putExtra("key_title", attachment.getText());
						startActivity(intent);
					}
				});
			} else {
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each tap starts a fresh download state, discarding the counters of any
						// earlier file.
						currFile = attachment.toFoxMedia();
						currFileLength = 0;
						currFileTotalLength = 0;
						currFile.setFileName(attachment.getText());
						currFile.setFilePath(Constants.buildFilePath());
						// The download URL is built from the host plus "xiaoxun/" and the media's
						// obj value.
						currFile.setUrl(Constants.buildFileUrl(httpUtils.getHost() + "xiaoxun/", (String) currFile.obj));

						showDownloadView(attachment.getType(), attachment.getText());

						mediaDownloadManager.setOnFileDownloadListener(new FileUtils.OnFileDownloadListener() {
							@Override
							public void onFileDownloading(long totalLength) {
								currFileTotalLength = totalLength;
							}
						}).setOnFileSaveListener(new FileUtils.OnFileSaveListener() {
							@Override
							public void onFileSaving(long savingLength) {
								// Each saved chunk is added to the running total and a redraw of
								// the progress text is queued.
								currFileLength += savingLength;
								tweetHandler.sendEmptyMessage(R.id.VIEW_STATE_FILE_FLUSH_RATE);
							}
						});
						mediaDownloadManager.download(currFile);
					}
				});
			}

			// A freshly inflated view has no layout params, so default full-width params are
			// created before the margin is set.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) convertView.getLayoutParams();
			if (params == null) {
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			if (!isLast) {
				params.bottomMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.padding_small);
			} else {
				params.bottomMargin = 0;
			}
			convertView.setLayoutParams(params);
			return convertView;
		}

		/**
		 * Creates one vote option: a result row with count and percentage, a radio button for
		 * single choice, or a check box for multiple choice.
		 */
		private View createVoteItemView(final String voteId, final String voteItemId, final String voteItemTitle, final int voteItemCount, final int voteTotalCount, boolean showResult,
				final boolean isMultiple) {
			View convertView = null;
			if (true == showResult) {
				// 显示投票结果
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_vote, null);

				TextView tvTitle = (TextView) convertView.findViewById(R.id.item_vote_title);
				ProgressBar pb = (ProgressBar) convertView.findViewById(R.id.item_vote_pb);
				TextView tvPersent = (TextView) convertView.findViewById(R.id.item_vote_persent);

				String voteTitle = voteItemTitle + "<font color=\"#41A624\"> ( " + voteItemCount + getString(R.string.vote_item_title_suffix) + " )</font>";
				tvTitle.setText(Html.fromHtml(voteTitle));

				// Example: 3 of 7 votes gives 300 / 7 = 42 percent, truncated by integer division;
				// no votes shows 0%.
				if (voteTotalCount > 0) {
					int persent = voteItemCount * 100 / voteTotalCount;
					pb.setProgress(persent);
					tvPersent.setText(persent + "%");
				} else {
					pb.setProgress(0);
					tvPersent.setText("0%");
				}

			} else {
				if (!isMultiple) {
					// 显示投票
					RadioButton rb = (RadioButton) LayoutInflater.from(getActivity()).inflate(R.layout.item_horizontal_radiobutton, null);
					rb.setText(voteItemTitle);
					rb.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					// Options already in selectedVoteIds are shown checked after a redraw.
					if (Vote.isChosen(selectedVoteIds, voteItemId)) {
						rb.setChecked(true);
					}
					rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							// Checking any option makes its vote current and the chosen id the
							// whole selection.
							currentVoteId = voteId;
							if (true == isChecked) {
								selectedVoteIds = voteItemId;
							}
						}
					});
					convertView = rb;
				} else {
					if (true == isMultiple) {
						CheckBox cb = (CheckBox) LayoutInflater.from(getActivity()).inflate(R.layout.item_horizontal_checkbox, null);
						cb.setText(voteItemTitle);
						cb.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						if (Vote.isChosen(selectedVoteIds, voteItemId)) {
							cb.setChecked(true);
						}
						cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								// Checked ids are appended with a trailing comma, e.g. "a," then
								// "a,b,", skipping ids already present.
								currentVoteId = voteId;
								if (true == isChecked) {
									if (StringUtils.isEmpty(selectedVoteIds)) {
										selectedVoteIds = voteItemId + ",";
									} else {
										if (!Vote.isChosen(selectedVoteIds, voteItemId)) {
											selectedVoteIds = selectedVoteIds + voteItemId + ",";
										}
									}
								} else {
									// Unchecking removes the id through Vote.unchoose.
									selectedVoteIds = Vote.unchoose(selectedVoteIds, voteItemId);
								}
							}
						});
						convertView = cb;
					}
				}
			}
			return convertView;
		}
	}

	/**
	 * Called by the comment input; only a positive sendFlag publishes the words as a comment on
	 * activeTweetItem.
	 */
	@Override
	public void onSend(Map<String, Object> datas) {
		String words = (String) datas.get("words");
		boolean sendFlag = (Boolean) datas.get("sendFlag");
		if (sendFlag) {
			pubComment(words, null);
		}
	}

	/**
	 * Redraws the list once the comment task reports success and warns when it reports false or
	 * fails.
	 */
	private BaseTask.TaskListener<Boolean> mPubCommentListener = new BaseTask.TaskListener<Boolean>() {
		@Override
		public void onSucess(Boolean resultOk) {
			if (resultOk) {
				syncRefreshTweetView();
			} else {
				FoxToast.showWarning(appContext, R.string.send_weike_comment_error, Toast.LENGTH_SHORT);
			}
		}

		@Override
		public void onFailed(AlbumConnectException exception) {
			FoxToast.showWarning(appContext, exception.getMessage(), Toast.LENGTH_SHORT);
		}
	};

	/**
	 * Publishes a comment for the row whose comment button was tapped last; the feed listener
	 * reports through the list view.
	 */
	private void pubComment(String words, TweetComment comment) {
		PubCommentTask mTask = new PubCommentTask(getActivity());
		mTask.setFeedListener(new DefaultFeedListener(lvTweets));
		mTask.setTaskListener(mPubCommentListener);
		// Tagged as a tweet source before the task runs, as playAudio does for the player.
		activeTweetItem.setDataType("type_tweet");
		mTask.execute(words, activeTweetItem, comment);
	}

}
