/*
 * Shows a pull-to-refresh list of square tweets that lives in the shared list
 * appContext.getSquareTweetItems(). The adapter reads that list directly, and only the main thread
 * adds to or removes from it, through SquareHandler. Refresh and load-more run one at a time on a
 * single-thread executor. Praise, delete and vote run on an ExecutorProxy. Each background job
 * posts a message that updates the shared list and then notifies the adapter. Taps on a row store
 * an index or item in a field (operateTweetItemIndex, deleteTweetItem, currentVoteTweetIndex,
 * activeTweetItem), and the dialogs, votes, comments and voice playback that come later read that
 * field. Voice state comes back through mediaplayerListener, and attachment downloads report
 * progress through the handler.
 */
package cn.teldebex.xiaoxin.view;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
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
import cn.teldebex.tweet.entity.Attachment;
import cn.teldebex.tweet.entity.Attachment.Type;
import cn.teldebex.tweet.entity.Tweet;
import cn.teldebex.tweet.entity.TweetComment;
import cn.teldebex.tweet.exception.TweetException;
import cn.teldebex.tweet.model.Vote;
import cn.teldebex.tweet.model.Vote.VoteItem;
import cn.teldebex.tweet.service.TweetService;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.adapter.ListDialogAdapter;
import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.task.BaseTask.TaskListener;
import cn.teldebex.xiaoxin.album.task.DefaultFeedListener;
import cn.teldebex.xiaoxin.album.task.PubCommentTask;
import cn.teldebex.xiaoxin.album.task.RefreshVoteTask;
import cn.teldebex.xiaoxin.album.tools.TaskFactory;
import cn.teldebex.xiaoxin.album.tools.UIhelper;
import cn.teldebex.xiaoxin.common.ExecutorProxy;
import cn.teldebex.xiaoxin.common.OnTweetActionAdapter;
import cn.teldebex.xiaoxin.common.comment.OnSendMessageListener;
import cn.teldebex.xiaoxin.common.listener.OnTweetActionListener;
import cn.teldebex.xiaoxin.dialog.FoxConfirmDialog;
import cn.teldebex.xiaoxin.dialog.FoxListViewDialog;
import cn.teldebex.xiaoxin.entity.LikeUser;
import cn.teldebex.xiaoxin.entity.VoteBean;
import cn.teldebex.xiaoxin.manager.SquareMediaDownloadManager;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.media.MediaplayerListener;
import cn.teldebex.xiaoxin.media.XxinMediaPlayer;
import cn.teldebex.xiaoxin.model.MediaState;
import cn.teldebex.xiaoxin.model.TagItem;
import cn.teldebex.xiaoxin.model.ThreadStatus;
import cn.teldebex.xiaoxin.model.TweetCommentItem;
import cn.teldebex.xiaoxin.model.TweetItem;
import cn.teldebex.xiaoxin.utils.EmotionUtils;
import cn.teldebex.xiaoxin.utils.UIUtils;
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
import com.lidroid.xutils.bitmap.PauseOnScrollListener;
import com.tencent.stat.StatService;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Implements OnSendMessageListener so that text typed in the comment input screen comes back
 * through onSend once setUserVisibleHint has registered this fragment.
 */
public class SquareView extends FoxIocFragment implements OnSendMessageListener {

	public static final String TAG = "Xiaoxin-SquareViewTweetView";

	/**
	 * Put in arg1 of the refresh-success message; the handler then empties the shared list before
	 * it inserts the new items.
	 */
	private static final int NEED_CLEAR = 1;
	/**
	 * Page size passed to every loadTweets call. It is also the threshold that decides whether a
	 * refresh replaces the list and whether the load-more footer stays.
	 */
	private static final int TWEETSLIMIT = 15;

	@Inject
	private TweetService tweetService;
	@Inject
	private HttpUtils httpUtils;
	@Inject
	private CacheUtils cacheUtilsForTweet;

	@ViewInject(id = R.id.view_tweets_listview)
	private RefreshListView lvTweets;
	@ViewInject(id = R.id.pull_to_refresh_header_view_icon)
	private ProgressBar vXiaoxinLoading;
	@ViewInject(id = R.id.pull_to_refresh_header_view)
	private View vRefreshHeaderView;
	// 文件下载相关
	@ViewInject(id = R.id.download_box)
	private View vFileDownload;
	@ViewInject(id = R.id.widget_attachment_download_icon)
	private ImageView ivFileDownloadIcon;
	@ViewInject(id = R.id.widget_attachment_download_title)
	private TextView tvFileDownloadTitle;
	@ViewInject(id = R.id.widget_attachment_download_rate)
	private TextView tvFileDownloadRate;
	@ViewInject(id = R.id.widget_attachment_download_pb)
	private ProgressBar pbFileDownload;
	@ViewInject(id = R.id.refresh_page)
	private View refreshView;
	@ViewInject(id = R.id.view_http_err)
	private View httpErrView;

	private ExecutorService executorService;
	private AppContext appContext;
	private BitmapManager bitmapManager;
	private FoxConfirmDialog dialogTweetDeleteConfirm;
	private FoxListViewDialog dialogOperations;
	private TweetAdapter adtTweets;
	private TagItem transTag;
	private TagItem accusationTag;
	private TagItem deleteTag;
	private FoxConfirmDialog dialogCancelDownload;
	/**
	 * Set on the executor thread from the first returned tweet's total count; the refresh logic
	 * compares it with TWEETSLIMIT.
	 */
	private int newTweetCount = 0;
	private Tweet.TweetType tweetType;
	/**
	 * Index into the square list of the tweet picked by a tap or long press. -1 means none.
	 * Report and transmit read it later, so it must still point at the same tweet when they run.
	 * Delete uses deleteTweetItem, the tweet itself, taken at the long press.
	 */
	private int operateTweetItemIndex = -1;
	private TweetItem deleteTweetItem;
	private AnimationDrawable animXiaoxinLoading;
	/**
	 * Row of the voice last tapped. A refresh that prepends items shifts it by newTweetCount; for
	 * example, row 2 with 5 new tweets becomes row 7.
	 */
	private int currentAudioPosition = -1;
	private int currentProgress;
	private FoxMedia currFile;
	/**
	 * Bytes saved so far. Each save callback adds its chunk here, and flushDownloadRate turns it
	 * into a percentage of currFileTotalLength.
	 */
	private long currFileLength = 0;
	private long currFileTotalLength = 0;
	/**
	 * Row whose vote button was pressed, or -1. The vote result handlers write to the item at this
	 * index.
	 */
	private int currentVoteTweetIndex = -1;
	private Bitmap bmpErrorBitmap;
	private View footerView;
	/**
	 * True while a RefreshVoteTask is running; createTask reads it to skip overlapping refreshes.
	 */
	private boolean isRefreshVote;
	/**
	 * Vote id set by the last radio or checkbox change, so vote() knows which vote the selection
	 * belongs to.
	 */
	private String currentVoteId = null;
	/**
	 * Chosen answer ids. A radio stores one id; checkboxes build a comma-terminated list such as
	 * "a,b," that voteRunnable trims before sending.
	 */
	private String selectedVoteIds = null;
	private SquareMediaDownloadManager mediaDownloadManager;
	/**
	 * Vote id mapped to the tweet waiting for a vote refresh. mTaskListener uses the returned
	 * vote's id to find the item and then drops the entry.
	 */
	private Map<String, TweetItem> tweetItemMap = new HashMap<String, TweetItem>();
	private ImageSpanUtils imageSpanUtils;

	private ExecutorProxy execProxy;
	HeaderView headerView;
	private Animation praiseAnim;
	private PauseOnScrollListener scrollListener;
	/**
	 * Last praise submission. onDestroyView cancels it if it has not finished.
	 */
	private Future<?> mFuture;

	/**
	 * Tweet whose voice or comment button was last tapped. playAudio, pubComment and the
	 * voice-download message all act on it.
	 */
	private TweetItem activeTweetItem;
	private List<TagItem> operationsList;
	private boolean isTweetTypeChanged = false;
	private OnTweetActionListener mListener;
	/**
	 * Created lazily. Praise, delete and vote run here, apart from the single-thread list loader.
	 */
	private ExecutorProxy getExecutor(){
		if(execProxy==null){
			execProxy = new ExecutorProxy();
		}
		return execProxy;
	}

	/** 隐藏网络异常的加载页面 */
	private void hideHttpErrPage() {
		// SquareHandler calls this before every message, so any background result clears the error
		// page and drops the retry click.
		if (httpErrView.getVisibility() == View.VISIBLE) {
			httpErrView.setVisibility(View.GONE);
			refreshView.setOnClickListener(null);
		}
	}

	/** 显示网络异常的加载页面 */
	private void showNetErrPage() {
		// Shown only when a refresh failed with an empty list. A tap on the page retries the full
		// refresh with its header.
		if (httpErrView.getVisibility() == View.GONE) {
			httpErrView.setVisibility(View.VISIBLE);
			refreshView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					refreshTweetItems();
				}
			});
		}
	}

	/**
	 * 显示刷新界面并刷新动态数据
	 */
	public void refreshTweetItems() {
		showRefreshView();
		refreshTweetItems(false);
	}

	/**
	 * The adapter is null before the first successful refresh and after onDestroyView, so calls
	 * made then do nothing.
	 */
	private void syncRefreshTweetView() {
		if (adtTweets != null) {
			adtTweets.notifyDataSetChanged();
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			AppContext.getInstance().bindPlayerListener(mediaplayerListener);
			AppContext.getInstance().setOnSendMessageListener(this);// 设置发送表情或附件消息
			syncRefreshTweetView();
			loadTweetsFromCache();
		}
	}

	private void removeAllFooterView() {
		// Calls the list's own no-argument footer removal, then removes this fragment's footer if
		// any footer is still attached.
		lvTweets.removeFooterView();
		if (lvTweets.getFooterViewsCount() > 0) {
			lvTweets.removeFooterView(footerView);
		}
	}

	@Override
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so the rows created later must set their own layout params (see
		// createAttachmentView).
		View view = inflater.inflate(R.layout.view_tweets, null);
		footerView = inflater.inflate(R.layout.list_footerview_layout, null);
		appContext = (AppContext) getActivity().getApplication();
		// 生成表情文字。
		imageSpanUtils = new ImageSpanUtils(appContext,
				EmotionUtils.getEmotionTags(), EmotionUtils.getEmotionNames(),
				getResources().getDimensionPixelSize(
						R.dimen.widget_chat_input_emotion_item_show_size_medium),
				getResources()
						.getDimensionPixelSize(
								R.dimen.widget_chat_input_emotion_item_show_size_medium));
		bitmapManager = appContext.getBitmapManager();
		mediaDownloadManager = SquareMediaDownloadManager
				.getInstance(getActivity());
		new ImageSpanUtils(getActivity(), EmotionUtils.getEmotionTags(),
				EmotionUtils.getEmotionNames(), getResources()
						.getDimensionPixelSize(
								R.dimen.widget_chat_input_emotion_item_show_size_small),
				getResources()
						.getDimensionPixelSize(
								R.dimen.widget_chat_input_emotion_item_show_size_small));

		cacheUtilsForTweet.setContext(getActivity());
		// Starts each new view with an empty shared list, so the first showRefreshView shows the
		// full-page loading header instead of the list header.
		appContext.getSquareTweetItems().clear();

		// The positive button deletes deleteTweetItem, the item captured at the long press, not
		// the item at the current index.
		dialogTweetDeleteConfirm = new FoxConfirmDialog(getActivity(),
				R.string.item_tweet_delete_confirm_title,
				R.string.item_tweet_delete_confirm);
		dialogTweetDeleteConfirm
				.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteTweet();
					}
				})
				.setOnNegativeButtonClickListener(
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialogTweetDeleteConfirm.hide();
							}
						})
				.setPositiveButtonText(R.string.sys_delete_now)
				.setNegativeButtonText(R.string.sys_delete_cancel);

		// onKeyDown shows this dialog while a download box is visible; confirming it cancels the
		// download and deletes the partial file.
		dialogCancelDownload = new FoxConfirmDialog(getActivity(),
				R.string.file_download_cancel_title,
				R.string.file_download_cancel_content);
		dialogCancelDownload
				.setOnPositiveButtonClickListener(
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								cancelFileDownload();
							}
						})
				.setOnNegativeButtonClickListener(
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialogCancelDownload.hide();
							}
						})
				.setPositiveButtonText(R.string.file_download_cancel_yes)
				.setNegativeButtonText(R.string.file_download_cancel_no);

		// Pull-down fetches tweets newer than the first item without changing type; reaching the
		// end fetches older tweets after the last item.
		lvTweets.setOnTaskDoingListener(new RefreshListView.OnTaskDoingListener() {
			@Override
			public void refreshingData(RefreshListView view) {
				refreshTweetItems(false);
			}

			@Override
			public void loadMoreData(RefreshListView view) {
				loadTweetItems();
			}
		});

		lvTweets.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

			}
		});
		// One list backs the operations dialog's adapter. Each long press clears and refills it,
		// and flush on show makes the dialog pick up the new contents.
		operationsList = new ArrayList<TagItem>();
		transTag = new TagItem(
				getString(R.string.item_tweet_operation_republish_tweet));
		deleteTag = new TagItem(getString(R.string.item_tweet_operation_delete));
		accusationTag = new TagItem(
				getString(R.string.item_tweet_operation_accusation));
		ListDialogAdapter adtOperations = new ListDialogAdapter(operationsList,
				false, getActivity(), false);
		dialogOperations = new FoxListViewDialog(getActivity(), R.string.operation,
				adtOperations);
		dialogOperations
				.setOnDialogDisplayListener(
						new FoxListViewDialog.OnDialogDisplayListener() {

							@Override
							public void onDialogShow() {
								dialogOperations.flush();
							}

							@Override
							public void onDialogHide() {
							}
						})
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						// Tags are compared with equals against the three fixed TagItems built
						// above, so the entry order in operationsList does not matter.
						TagItem operationItem = operationsList.get(position);
						dialogOperations.dismiss();
						if (accusationTag.equals(operationItem)) {
							// Checks that the remembered index still fits the list, which can
							// shrink between the long press and this choice.
							if (appContext.getSquareTweetItems().size() - 1 >= operateTweetItemIndex) {
								TweetItem tweetItem = appContext
										.getSquareTweetItems().get(
												operateTweetItemIndex);
								// Sends the owner's photo id as the target uid and the tweet type
								// in lower case.
								toReportView(tweetItem.getId(), tweetItem
										.getPhoto().getId(), tweetItem
										.getTweetType().toString()
										.toLowerCase());
							}
						} else if (transTag.equals(operationItem)) {
							doTransmit();
						} else if (deleteTag.equals(operationItem)) {
							dialogTweetDeleteConfirm.show();
						}
					}
				});

		// A tap on the footer removes it and resets the load-more state first, so that
		// showTweetView can add it again after the next page arrives.
		footerView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				lvTweets.removeFooterView(footerView);
				lvTweets.loadMoreDataComplete();
				loadTweetItems();
			}
		});
		return view;
	}

	private void doTransmit() {
		// Without permission, the join-class dialog is shown instead of the share screen.
		if (appContext.OperAuthorVerify()) {
			Intent intent = new Intent(getActivity(), ShareView.class);
			intent.putExtra("key_view_type",
					ViewType.SQUARE.toString());
			// Passes an index, not the tweet, so the index must still point at the same tweet in
			// the square list when ShareView reads it.
			intent.putExtra("key_tweet_index", operateTweetItemIndex);
			startActivity(intent);
		} else {
			UIhelper.showJoinClassDialog(getActivity(), null);
		}
	}

	/** 显示动态刷新界面。 */
	private void showRefreshView() {
		// Goes through the handler queue, so the scroll to the top runs after any messages already
		// posted.
		squareHandler.sendEmptyMessage(R.id.VIEW_TWEETS_REFRESH_TOP);// 置顶。
		// With no rows, the full-page header and progress bar are shown; otherwise the list's own
		// header shows the loading animation.
		if (CollectionUtils.isEmpty(appContext.getSquareTweetItems())) {
			vRefreshHeaderView.setVisibility(View.VISIBLE);
			vXiaoxinLoading.setVisibility(View.VISIBLE);
		} else {
			lvTweets.showHeaderView();
			lvTweets.startLoadingAnimation();
		}
	}

	/** 隐藏动态刷新界面。 */
	private void hideRefreshView() {
		// Stops the frame animation only if one is running, then hides the full-page header
		// whatever the list state.
		if (animXiaoxinLoading != null && animXiaoxinLoading.isRunning()) {
			animXiaoxinLoading.stop();
		}
		vRefreshHeaderView.setVisibility(View.GONE);
	}

	/**
	 * Despite its name it reads no cache: it shows the refresh header and starts the same
	 * incremental network refresh as refreshTweetItems().
	 */
	private void loadTweetsFromCache() {
		showRefreshView();
		refreshTweetItems(false);
	}

	private void loadTweetItems() {
		// Runs on the single-thread executor, so it queues behind any refresh already submitted.
		getExecutorService().execute(new Runnable() {

			@Override
			public void run() {
				try {
					// Waits three seconds on the executor thread before the request; an interrupt,
					// such as one from shutdownNow, only logs and the load carries on.
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				String nextId = null;
				// The id of the last row is the cursor for older tweets; with an empty list,
				// nextId stays null.
				if (!CollectionUtils.isEmpty(appContext.getSquareTweetItems())) {
					nextId = appContext
							.getSquareTweetItems()
							.get(appContext.getSquareTweetItems().size() - 1)
							.getId();
				}
				try {
					List<Tweet> tweets = tweetService.loadTweets(appContext
							.getHost().getId(), null, nextId, -1,
							TWEETSLIMIT, tweetType == null ? Tweet.TweetType.SQUARE : tweetType,
							getActivity());
					List<TweetItem> list = new ArrayList<TweetItem>();
					if (!CollectionUtils.isEmpty(tweets)) {
						for (Tweet tweet : tweets) {
							List<TweetCommentItem> tweetCommentItems = null;
							if (!CollectionUtils.isEmpty(tweet.getComments())) {
								tweetCommentItems = new ArrayList<TweetCommentItem>();
								for (TweetComment comment : tweet.getComments()) {
									TweetCommentItem commentItem = new TweetCommentItem(
											comment);
									// Drops repeated comments within one tweet, using
									// TweetCommentItem equality.
									if (!tweetCommentItems
											.contains(commentItem)) {
										tweetCommentItems.add(commentItem);
									}
								}
							}

							TweetItem tweetItem = new TweetItem(tweet);
							tweetItem
									.setTweetCommentItems(tweetCommentItems);
							// Skips tweets already in the list, so overlapping pages do not add
							// duplicates. The success message may still carry an empty list.
							if (!appContext.getSquareTweetItems().contains(
									tweetItem)) {
								list.add(tweetItem);
							}
						}
						squareHandler.obtainMessage(
								R.id.VIEW_STATE_TWEETS_LOAD_SUCCESS, list)
								.sendToTarget();
					} else {
						// An empty server page marks the end of the list instead of adding rows.
						squareHandler
								.sendEmptyMessage(R.id.VIEW_STATE_TWEETS_NO_MORE);
					}
				} catch (HttpException e) {
					// Either failure also ends the load-more state through showTweetView and shows
					// the server's message as a warning.
					squareHandler
							.sendEmptyMessage(R.id.VIEW_STATE_TWEETS_LOAD_FAILED);
					sendErrorMessage(e.getMessage());
					e.printStackTrace();
				} catch (TweetException e) {
					squareHandler
							.sendEmptyMessage(R.id.VIEW_STATE_TWEETS_LOAD_FAILED);
					sendErrorMessage(e.getMessage());
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Synchronized only around setting the fields and submitting. The work runs later on the
	 * single-thread executor, in submission order.
	 */
	private synchronized void refreshTweetItems(final boolean isTweetTypeChange) {
		isTweetTypeChanged = isTweetTypeChange;
		newTweetCount = 0;
		getExecutorService().execute(new Runnable() {
			@Override
			public void run() {
				List<Tweet> tweets;
				try {
					String preId = null;
					// A type change fetches the first page from scratch (preId null); otherwise
					// only tweets newer than the first row are requested.
					if (!isTweetTypeChange
							&& !CollectionUtils.isEmpty(appContext
									.getSquareTweetItems())) {
						preId = appContext.getSquareTweetItems().get(0).getId();
					}
					tweets = tweetService.loadTweets(appContext.getHost()
							.getId(), preId, null, -1, TWEETSLIMIT,
							tweetType == null ? Tweet.TweetType.SQUARE : tweetType, getActivity());
				} catch (Exception e) {
					// Any failure goes to SHOW_NET_ERROR_PAGE. The handler shows the full error
					// page only when the list is empty, and a toast otherwise.
					Message msg = squareHandler.obtainMessage(
							R.id.SHOW_NET_ERROR_PAGE, e.getMessage());
					msg.sendToTarget();
					return;
				}
				List<TweetItem> tempTweetItems = new ArrayList<TweetItem>();
				if (!CollectionUtils.isEmpty(tweets)) {
					newTweetCount = tweets.get(0).getTotalCount();
					for (Tweet tweet : tweets) {
						List<TweetCommentItem> tweetCommentItems = null;
						if (!CollectionUtils.isEmpty(tweet.getComments())) {
							tweetCommentItems = new ArrayList<TweetCommentItem>();
							for (TweetComment comment : tweet.getComments()) {
								TweetCommentItem commentItem = new TweetCommentItem(
										comment);
								if (!tweetCommentItems.contains(commentItem)) {
									tweetCommentItems.add(commentItem);
								}
							}
						}
						TweetItem tweetItem = new TweetItem(tweet);
						tweetItem
								.setTweetCommentItems(tweetCommentItems);
						// 只有一种情况排除重复项，即新加载的内容小于limit值，[表示加载全部了]而新内容中又有之前列表中的项
						if (!tempTweetItems.contains(tweetItem)
								&& (isTweetTypeChange || (newTweetCount > TWEETSLIMIT || !appContext
										.getSquareTweetItems().contains(
												tweetItem)))) {
							tempTweetItems.add(tweetItem);
						}
					}
					Message msg = squareHandler.obtainMessage(
							R.id.VIEW_STATE_TWEETS_REFRESH_SUCCESS, tempTweetItems);
					// When the list is rebuilt, the audio row is left as is; when items are
					// prepended, the row is shifted by the total count.
					if (isTweetTypeChange || newTweetCount > TWEETSLIMIT) {
						msg.arg1 = NEED_CLEAR;
					} else {
						currentAudioPosition = currentAudioPosition
								+ newTweetCount;
					}
					msg.sendToTarget();
				} else {
					// Nothing new: this only closes the pull header and leaves the list unchanged.
					squareHandler
							.sendEmptyMessage(R.id.VIEW_STATE_TWEETS_REFRESH_COMPLETE);
				}
			}
		});
	}

	/**
	 * 加载完动态数据，显示页面
	 */
	private void onTweetsRefreshedSuccess() {
		// The first success creates the adapter and attaches the plain scroll listener, then drops
		// the full-page loading animation if one was set.
		if (adtTweets == null) {
			adtTweets = new TweetAdapter();
			lvTweets.setAdapter(adtTweets);
			lvTweets.setOnScrollListener(onScrollListener);
			if (animXiaoxinLoading != null) {
				vRefreshHeaderView.setVisibility(View.GONE);
				animXiaoxinLoading.stop();
				animXiaoxinLoading = null;
			}
		} else {
			syncRefreshTweetView();
		}
		lvTweets.refreshingDataComplete();
		lvTweets.loadMoreDataComplete();
		// Broadcasts a refreshed action only when there is something to show.
		if (!CollectionUtils.isEmpty(appContext.getSquareTweetItems())) {
			Intent intent = new Intent("cn.teldebex.Message.TWEET_REFRESHED");
			getActivity().sendBroadcast(intent);
		}

		hideRefreshView();
		// Clears the new-tweet notification state after the list is updated.
		appContext.dismissMsgState(Constants.VALUE_NOTIFICATION_NEW_TWEET);
		showLoadFooterView();
	}

	private void showTweetView() {
		if (adtTweets == null) {
			adtTweets = new TweetAdapter();
			lvTweets.setAdapter(adtTweets);

			// This path wraps the scroll listener in xUtils' PauseOnScrollListener, so bitmap
			// loading pauses during scroll and fling while the list still gets the scroll events.
			scrollListener = new PauseOnScrollListener(
					bitmapManager.getBitmapTools(), true, true,
					onScrollListener);
			lvTweets.setOnScrollListener(scrollListener);

			if (animXiaoxinLoading != null) {
				vRefreshHeaderView.setVisibility(View.GONE);
				animXiaoxinLoading.stop();
				animXiaoxinLoading = null;
			}
		} else {
			syncRefreshTweetView();
		}
		lvTweets.loadMoreDataComplete();
		showLoadFooterView();
	}

	/** 比较加载的数据是否比列表中的项数多 */
	private void showLoadFooterView() {
		// Adds the footer when the last visible row reaches the end. Example: 15 items with last
		// visible position 14 gives 15 ≥ 15, so the footer is added. Any footer is removed first
		// so it is never attached twice.
		if (lvTweets.getLastVisiblePosition() + 1 >= appContext
				.getSquareTweetItems().size()) {// 当屏幕中可显示的最后一项是列表中的最后一项时
			lvTweets.removeFooterView();
			if (lvTweets.getFooterViewsCount() > 0) {
				lvTweets.removeFooterView(footerView);
			}
			lvTweets.addFooterView(footerView);
		}
	}

	private XxinMediaPlayer<TweetItem> getMediaPlayerInstance() {
		return appContext.getOpenMediaPlayer();
	}

	/**
	 * 播放activeTweetItem中的audio.使用openPlayer播放、暂停、恢复activeTweetItem中的audio。
	 */
	private void playAudio() {
		XxinMediaPlayer<TweetItem> player = getMediaPlayerInstance();
		if (player.isPlaying()) {
			if (getMediaPlayerInstance().getBindedAudioSource() != null
					&& getMediaPlayerInstance().getBindedAudioSource() != activeTweetItem) {
				activeTweetItem.setDataType("type_square");
				getMediaPlayerInstance().bindAudioSource(activeTweetItem);
				getMediaPlayerInstance().play();
			} else {
				getMediaPlayerInstance().pause();
			}
		} else {
			activeTweetItem.setDataType("type_square");
			getMediaPlayerInstance().bindAudioSource(activeTweetItem);
			getMediaPlayerInstance().play();
		}
	}

	private void praise(TweetItem praiseItem, int position) {
		// Reads the status before the null check, so praiseItem must be non-null here.
		ThreadStatus status = appContext.getPraiseIdMap().get(
				praiseItem.getId());
		if (praiseItem != null
				&& (status == null || status == ThreadStatus.FINISHED)) {
			mFuture = getExecutor().submit(new Praise(position,praiseItem));
		}
	}

	/**
	 * Runs on the ExecutorProxy. The item and its row position are captured at the tap.
	 */
	private class Praise implements Runnable {
		private int position;
		private TweetItem praiseItem;

		private Praise(int position,TweetItem praiseItem) {
			this.position = position;
			this.praiseItem = praiseItem;
		}

		@Override
		public void run() {
			int praiseCount;
			// Marked RUNNING before the request so that praise() rejects taps made during the
			// call.
			appContext.getPraiseIdMap().put(praiseItem.getId(),
					ThreadStatus.RUNNING);
			try {
				praiseCount = tweetService.praise(appContext.getHost().getId(),
						praiseItem.getModule(), praiseItem.getId(),
						getActivity());
			} catch (TweetException e) {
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
			// Applies the result on the main thread: it flips the liked flag, takes the count from
			// the server, adds the host at the front of the like list or removes the host's entry,
			// then flushes the caches.
			final int count = praiseCount;
			squareHandler.post(new Runnable() {
				@Override
				public void run() {
					boolean isLove;
					if (!praiseItem.isLove()) {
						isLove = true;
					} else {
						isLove = false;
					}
					praiseItem.setLove(isLove);
					praiseItem.setPraiseCount(count);
					if (isLove) {
						praiseItem.getLikeUsers().add(
								0,
								new LikeUser(appContext.getHost().getId(), appContext
										.getHost().getName(), null));
					} else {
						// List.remove matches by equals, so finding the host's entry relies on
						// LikeUser equality with a newly built instance.
						praiseItem.getLikeUsers().remove(
								new LikeUser(appContext.getHost().getId(), appContext
										.getHost().getName(), null));
					}

					appContext.flushTweetCache(praiseItem);
					appContext.flushTweetCache();

					Message msg = squareHandler.obtainMessage(
							R.id.VIEW_STATE_PRAISE_SUCCESS, praiseItem);
					// The row position goes in arg1, because showPraiseAnimation finds the visible
					// row by position.
					msg.arg1 = position;
					msg.sendToTarget();
				}
			});
		}
	}

	/**
	 * The item is the one taken at the long press, and it is removed from the list on the main
	 * thread only after the server call succeeds.
	 */
	private Runnable deleteRunnable = new Runnable() {

		@Override
		public void run() {
			// Copied to a local so that a later long press changing deleteTweetItem cannot change
			// which item is removed after the server call.
			final TweetItem item = deleteTweetItem;
			try {
				tweetService.deleteTweet(
						appContext.getHost().getId(),
						item, getActivity());
			} catch (Exception e) {
				e.printStackTrace();
				sendErrorMessage(e.getMessage());
				return;
			}
			// 成功则删除
			squareHandler.post(new Runnable() {
				@Override
				public void run() {
					appContext.getSquareTweetItems().remove(item);
					appContext.syncDeleteTweet(ViewType.SQUARE, item);
				}
			});
			squareHandler.sendEmptyMessage(R.id.VIEW_STATE_DELETE_SUCCESS);
		}
	};

	private void deleteTweet() {
		// null means no tweet is selected, so nothing is sent.
		if (deleteTweetItem != null) {
			getExecutor().execute(deleteRunnable);
		}
	}

	private void onTweetPraisedSuccessful(TweetItem praisedTweetItem,
			int praisedPosition) {
		showPraiseAnimation(praisedTweetItem, praisedPosition);
		if (praisedTweetItem.isLove()) {
			FoxToast.showToast(getActivity(), R.string.item_tweet_praise_success, Toast.LENGTH_SHORT);
		} else {
			FoxToast.showToast(getActivity(),
					R.string.item_tweet_cancel_praise_success, Toast.LENGTH_SHORT);
		}
		// Moves the status to FINISHED only on the main thread after the UI update, which lets the
		// next praise on this tweet through.
		appContext.getPraiseIdMap().put(praisedTweetItem.getId(),
				ThreadStatus.FINISHED);
	}

	private void onTweetDeletedSuccessful() {
		syncRefreshTweetView();
		FoxToast.showToast(getActivity(), R.string.item_tweet_delete_successful,Toast.LENGTH_SHORT);
	}

	/**
	 * Safe to call from worker threads, because the toast is shown in the handler on the main
	 * thread.
	 */
	private void sendErrorMessage(String errorMsg) {
		Message msg = new Message();
		msg.what = R.id.VIEW_STATE_TWEETS_ERROR;
		msg.obj = errorMsg;
		squareHandler.sendMessage(msg);
	}

	private void showErrorMessage(String errorMsg) {
		// Also closes the pull header, so a failed refresh does not leave it spinning.
		lvTweets.refreshingDataComplete(); // 隐藏更新条数
		if (!StringUtils.isEmpty(errorMsg) && getActivity() != null) {
			FoxToast.showWarning(getActivity(), errorMsg, Toast.LENGTH_SHORT);
		}
		hideRefreshView();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops queued handler work so that no message reaches views after they are destroyed.
		squareHandler.removeCallbacksAndMessages(null);
		appContext.setOnSendMessageListener(null);
		if (mFuture != null && !mFuture.isDone()) {
			mFuture.cancel(true);
		}
		// Nulled so that the next onCreateView path builds a fresh adapter bound to the new list
		// view.
		adtTweets = null;
	}

	private void flushDownloadRate() {
		String strTotal = FileUtils.formatFileSize(currFileTotalLength);
		String strCurr = FileUtils.formatFileSize(currFileLength);
		tvFileDownloadRate.setText(getString(R.string.file_download_length,
				strCurr, strTotal));
		int progress = 0;
		if (currFileTotalLength > 0) {
			// Computed in long before the cast: 300 KB of 1200 KB gives 30000000 / 1200000 = 25.
			// With an unknown total the bar stays at 0.
			progress = (int) (currFileLength * 100 / currFileTotalLength);
		}
		pbFileDownload.setProgress(progress);
	}

	private void showDownloadView(Type type, String fileName) {
		vFileDownload.setVisibility(View.VISIBLE);
		// LINK and any other type leave the icon from the previous download.
		if (type == Type.DOC) {
			ivFileDownloadIcon.setBackgroundResource(R.drawable.icon_file_doc);
		} else if (type == Type.PPT) {
			ivFileDownloadIcon.setBackgroundResource(R.drawable.icon_file_ppt);
		} else if (type == Type.XLS) {
			ivFileDownloadIcon.setBackgroundResource(R.drawable.icon_file_xls);
		} else if (type == Type.TXT) {
			ivFileDownloadIcon.setBackgroundResource(R.drawable.icon_file_txt);
		} else if (type == Type.ZIP) {
			ivFileDownloadIcon.setBackgroundResource(R.drawable.icon_file_rar);
		}
		tvFileDownloadTitle.setText(fileName);
		tvFileDownloadRate.setText(getString(R.string.file_download_length,
				"0B", "0B"));
	}

	private void hideDownloadView() {
		tvFileDownloadRate.setText(getString(R.string.file_download_length,
				"0B", "0B"));
		vFileDownload.setVisibility(View.GONE);
	}

	private void toReportView(String targetTweetId, String targetUid,
			String type) {
		Intent intent = new Intent(getActivity(), ReportView.class);
		intent.putExtra("key_tweet_id", targetTweetId);
		intent.putExtra("key_target_uid", targetUid);
		intent.putExtra("key_tweet_type", type);
		startActivity(intent);
	}

	/**
	 * Not a framework override; whoever forwards key events gets true while a download box is
	 * showing, after the cancel dialog opens with the file name. currFile is set by the attachment
	 * click that showed the box.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (vFileDownload.getVisibility() == View.VISIBLE) {
			dialogCancelDownload.setContent(getString(
					R.string.file_download_cancel_content, currFile.getFileName()));
			dialogCancelDownload.show();
			return true;
		}
		return false;
	}

	private void onFileDownloadSuccess(FoxMedia file) {
		FoxToast.showToast(getActivity(),
				getString(R.string.file_download_success, file.getFileName()),Toast.LENGTH_SHORT);
		try {
			FileUtils.openFile(file.getUri(), getActivity());
		} catch (FileNotFoundException e) {
			FoxToast.showWarning(getActivity(), R.string.ex_file_not_found, Toast.LENGTH_SHORT);
		} catch (ActivityNotFoundException e) {
			FoxToast.showWarning(appContext, R.string.ex_file_not_open, Toast.LENGTH_SHORT);
		}
		// Resets the download state so that the next attachment tap starts its counters from zero.
		currFile = null;
		currFileLength = 0;
		currFileTotalLength = 0;
		vFileDownload.setVisibility(View.GONE);
	}

	private void cancelFileDownload() {
		// Stops the manager's download, deletes the partly written file if one was started, and
		// hides the progress box.
		mediaDownloadManager.cancelDownload(0);
		if (currFile != null) {
			FileUtils.deleteFile(currFile.getUri());
		}
		hideDownloadView();
		dialogCancelDownload.hide();
		currFile = null;
		currFileLength = 0;
		currFileTotalLength = 0;

	}

	private Runnable voteRunnable = new Runnable() {
		@Override
		public void run() {
			// Trims the trailing comma that checkbox selections leave, so "a,b," is sent as "a,b".
			// onVoteFail adds it back.
			if (selectedVoteIds.endsWith(",")) {
				selectedVoteIds = selectedVoteIds.substring(0,selectedVoteIds.length() - 1);
			}
			try {
				// Runs on the ExecutorProxy; any exception becomes a VOTE_FAIL message carrying
				// its text.
				Vote vote = tweetService.vote(appContext.getHost().getId(),
						currentVoteId, selectedVoteIds, getActivity());
				Message msg = new Message();
				msg.obj = vote;
				msg.what = R.id.VIEW_STATE_VOTE_SUCCESS;
				squareHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.obj = e.getMessage();
				msg.what = R.id.VIEW_STATE_VOTE_FAIL;
				squareHandler.sendMessage(msg);
			}
		}
	};

	private void vote() {
		// Missing vote or selection: clear the row's voting flag so the button is enabled again,
		// and warn without sending.
		if (StringUtils.isEmpty(currentVoteId)
				|| StringUtils.isEmpty(selectedVoteIds)) {
			if (currentVoteTweetIndex >= 0) {
				appContext.getSquareTweetItems().get(
						currentVoteTweetIndex).setVoting(false);
				syncRefreshTweetView();
			}
			FoxToast.showWarning(getActivity(), R.string.ex_vote_msg_not_found, Toast.LENGTH_SHORT);
			return;
		}
		getExecutor().execute(voteRunnable);
	}

	private void onVoteSuccess(Vote vote) {
		// Writes to the row recorded at the button press, then clears all selection state so the
		// next vote starts empty.
		if (currentVoteTweetIndex >= 0) {
			appContext.getSquareTweetItems().get(
					currentVoteTweetIndex).setVoting(false);
			appContext.getSquareTweetItems().get(
					currentVoteTweetIndex).setVote(vote);
			syncRefreshTweetView();
			selectedVoteIds = null;
			currentVoteId = null;
			currentVoteTweetIndex = -1;
		}
	}

	private void onVoteFail(String errorMsg) {
		if (currentVoteTweetIndex >= 0) {
			appContext.getSquareTweetItems().get(
					currentVoteTweetIndex).setVoting(false);
			syncRefreshTweetView();
			// Restores the trailing comma that voteRunnable removed, so further checkbox appends
			// keep the "id," format.
			selectedVoteIds = selectedVoteIds + ",";
			FoxToast.showWarning(getActivity(), errorMsg, Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onResume() {
		Log.d("job", "squareView onResume");
		if (appContext == null)
			appContext = (AppContext) getActivity().getApplication();
		syncRefreshTweetView();

		// Registered on every resume. Finished audio goes to the voice handler; other files are
		// opened through the handler.
		mediaDownloadManager
				.setOnMediaDownloadListener(new SquareMediaDownloadManager.OnMediaDownloadListener() {
					@Override
					public void onMediaDownloaded(FoxMedia foxMedia) {
						Message msg = new Message();
						msg.obj = foxMedia;
						if (foxMedia instanceof FoxAudio) {
							msg.what = R.id.VIEW_STATE_VOICE_DOWNLOAD_SUCCESS;
						} else {
							msg.what = R.id.VIEW_STATE_FILE_DOWNLOAD_SUCCESS;
						}
						squareHandler.sendMessage(msg);
					}

					@Override
					public void onMediaAlreadyExist(FoxMedia foxMedia) {
						// An existing file skips the download: audio is handed to the same voice
						// handling, and other files are opened right away on this callback.
						hideDownloadView();
						if (foxMedia instanceof FoxAudio) {
							Message msg = new Message();
							msg.what = R.id.VIEW_STATE_VOICE_DOWNLOAD_SUCCESS;
							msg.obj = foxMedia;
							squareHandler.sendMessage(msg);
						} else {
							try {
								FileUtils.openFile(foxMedia.getUri(),
										getActivity());
							} catch (FileNotFoundException e) {
								FoxToast.showWarning(getActivity(), R.string.ex_file_not_found,Toast.LENGTH_SHORT);
							} catch (ActivityNotFoundException e) {
								FoxToast.showWarning(appContext, R.string.ex_file_not_open,Toast.LENGTH_SHORT);
							}
						}
					}
				});
		super.onResume();
		StatService.trackBeginPage(appContext,
				getString(cn.teldebex.xiaoxin.R.string.widget_footer_tweet));
		// Created once; row gallery taps call it, so rows bound before the first resume would have
		// nothing to call.
		if (mListener == null) {
			mListener = new OnTweetActionAdapter(getActivity());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with trackBeginPage in onResume under the same page name.
		StatService.trackEndPage(appContext,
				getString(cn.teldebex.xiaoxin.R.string.widget_footer_tweet));
	}

	@Override
	public void onDestroy() {
		if (bmpErrorBitmap != null && !bmpErrorBitmap.isRecycled()) {
			bmpErrorBitmap.recycle();
			bmpErrorBitmap = null;
		}
		if (executorService != null) {
			// shutdownNow interrupts a pending load; getExecutorService creates a new executor if
			// one is needed later.
			executorService.shutdownNow();
			executorService = null;
		}
		mediaDownloadManager.setOnMediaDownloadListener(null);
		mediaDownloadManager.setOnFileDownloadListener(null).setOnFileSaveListener(null);
		// Clears the shared list because it lives in the application and would otherwise survive
		// this fragment.
		appContext.getSquareTweetItems().clear();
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
	 * Maps 0–9 to a filter. 0 means null, which the loaders treat as SQUARE, and any other value
	 * keeps the current type. The flag starts true and is turned off only for 0 when no type was
	 * set. Example: 1 from null gives ESSAY, resets load-more, fetches without preId and clears
	 * the list. 0 from null gives an incremental refresh.
	 */
	public void setTweetType(int type) {
		isTweetTypeChanged = true;
		Tweet.TweetType currentType = tweetType;
		switch (type) {
		case 0:
			tweetType = null;
			break;
		case 1:
			tweetType = Tweet.TweetType.ESSAY;
			break;
		case 2:
			tweetType = Tweet.TweetType.SHARE;
			break;
		case 3:
			tweetType = Tweet.TweetType.VOTE;
			break;
		case 4:
			tweetType = Tweet.TweetType.DECORATION;
			break;
		case 5:
			tweetType = Tweet.TweetType.ME;
			break;
		case 6:
			tweetType = Tweet.TweetType.STUDENT;
			break;
		case 7:
			tweetType = Tweet.TweetType.TEACHER;
			break;
		case 8:
			tweetType = Tweet.TweetType.ACTIVITY;
			break;
		case 9:
			tweetType = Tweet.TweetType.SQUARE;
			break;
		}
		// A new filter re-enables load-more, which a NO_MORE result from the old filter may have
		// ended.
		if (tweetType != currentType) {
			isTweetTypeChanged = true;
			lvTweets.setLoadingMoreDataState(true);
			lvTweets.setExistMoreData(true);
		}
		if (type == 0 && currentType == null) {
			isTweetTypeChanged = false;
		}
		refreshTweetItems(isTweetTypeChanged);
		showRefreshView();
	}

	public synchronized TweetItem getTweetItemByPosition(int positon) {
		// Returns null for an empty list or an index past the end.
		if (CollectionUtils.isEmpty(appContext.getSquareTweetItems())
				|| appContext.getSquareTweetItems().size() <= positon) {
			return null;
		}
		return appContext.getSquareTweetItems().get(positon);
	}

	public boolean isRefreshing() {
		return lvTweets.isRefreshing();
	}

	public void setCacheImage(ImageView view, FoxBitmap foxBitmap,
			boolean isThumb) {
		// Thumbnails and full pictures use different URL builders on the same host path; the
		// bitmap id and file path are used for caching.
		if (isThumb) {
			bitmapManager
					.loadBitmap(
							Constants.buildThumbPictureUrl(
									httpUtils.getHost() + "xiaoxun/",
									foxBitmap), foxBitmap.getFilePath(),
							foxBitmap.getId(), view);
		} else {
			bitmapManager.loadBitmap(Constants.buildPictureUrl(
					httpUtils.getHost() + "xiaoxun/", foxBitmap),
					foxBitmap.getFilePath(), foxBitmap.getId(), view);
		}
	}

	public ExecutorService getExecutorService() {
		// Single thread, so refresh and load-more never run at the same time and finish in the
		// order they were submitted.
		if (executorService == null) {
			executorService = Executors.newSingleThreadExecutor();
		}
		return executorService;
	}

	private OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Only the idle state is forwarded, so RefreshListView can act when scrolling stops;
			// touch scrolling is ignored here.
			switch (scrollState) {
			// 滚动停止
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				lvTweets.onScrollStateChanged(view, scrollState);
				break;
			// 滚动中
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Every scroll position change is passed to RefreshListView, which uses it for its own
			// header and footer handling.
			lvTweets.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
		}
	};

	/**
	 * 方便调用refreshTweetItems()、在后台执行的逻辑完成后调用消息队列顺序执行后续其他逻辑。
	 * 
	 */
	private SquareHandler squareHandler = new SquareHandler(this);

	/**
	 * Static, with a weak reference, so queued messages do not keep the fragment alive; messages
	 * that arrive after it is collected are dropped.
	 */
	private static class SquareHandler extends Handler {

		WeakReference<SquareView> reference;

		public SquareHandler(SquareView activity) {
			reference = new WeakReference<SquareView>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SquareView activity = reference.get();
			if (activity != null) {
				activity.hideHttpErrPage(); // 如果处理消息前为网络连接错误的页面，隐藏之
				switch (msg.what) {
				case R.id.VIEW_TWEETS_REFRESH_TOP:
					activity.lvTweets.setSelection(0);
					break;
				case R.id.VIEW_STATE_DELETE_SUCCESS:
					activity.onTweetDeletedSuccessful();
					break;
				case R.id.VIEW_STATE_FILE_DOWNLOAD_SUCCESS:
					FoxMedia file = (FoxMedia) msg.obj;
					activity.onFileDownloadSuccess(file);
					break;
				case R.id.VIEW_STATE_FILE_FLUSH_RATE:
					activity.flushDownloadRate();
					break;
				case R.id.VIEW_STATE_PRAISE_SUCCESS:
					TweetItem item = (TweetItem) msg.obj;
					activity.onTweetPraisedSuccessful(item, msg.arg1);
					break;
				// 加载缓存成功，继续调用网络动态刷新
				case R.id.VIEW_STATE_TWEETS_LOAD_CHCHE_SUCCESS:
					// Shows the list, then starts a network refresh that is incremental from the
					// first row.
					activity.showTweetView();
					activity.showRefreshView();
					activity.refreshTweetItems(false);
					break;
				case R.id.VIEW_STATE_TWEETS_LOAD_FAILED:
					activity.showTweetView();
					break;
				case R.id.VIEW_STATE_TWEETS_LOAD_SUCCESS: // 加载更多完成。
					@SuppressWarnings("unchecked")
					List<TweetItem> list = (List<TweetItem>) msg.obj;
					if (!CollectionUtils.isEmpty(list)) {
						// Older tweets from load-more are appended at the end of the shared list.
						activity.appContext.getSquareTweetItems().addAll(list);
					}
					activity.showTweetView();
					break;
				case R.id.VIEW_STATE_TWEETS_NO_MORE:
					// Ends load-more for this feed; the end-of-data state is then set on the list
					// view.
					activity.lvTweets.noMoreDataToBeLoaded();
					activity.lvTweets.setExistMoreData(true);
					break;
				case R.id.VIEW_STATE_TWEETS_ERROR:
					String errorMsg = (String) msg.obj;
					activity.showErrorMessage(errorMsg);
					break;
				case R.id.SHOW_NET_ERROR_PAGE:
					if (AppContext.getInstance().getSquareTweetItems().size() == 0) {
						activity.showNetErrPage();
					} else {
						String msgStr = (String) msg.obj;
						activity.showErrorMessage(msgStr);
					}
					break;
				case R.id.VIEW_STATE_TWEETS_REFRESH_COMPLETE: // 刷新动态完毕。
					activity.lvTweets.refreshingDataComplete();
					break;
				case R.id.VIEW_STATE_TWEETS_REFRESH_SUCCESS: // 刷新动态成功。
					// Clears the list first for a type change or a total over the limit. The batch
					// is inserted at the front unless every item is already present; an empty
					// batch counts as present and adds nothing.
					if (msg.arg1 == NEED_CLEAR) {
						AppContext.getInstance().getSquareTweetItems().clear(); // 需要重新加载时清空列表
					}
					@SuppressWarnings("unchecked")
					List<TweetItem> tempTweetItems = (List<TweetItem>) msg.obj;
					if (!AppContext.getInstance().getSquareTweetItems()
							.containsAll(tempTweetItems)) {
						AppContext.getInstance().getSquareTweetItems()
								.addAll(0, tempTweetItems);
					}
					activity.onTweetsRefreshedSuccess();
					// Fewer rows than one page means there is nothing older to fetch, so every
					// footer is removed.
					if (AppContext.getInstance().getSquareTweetItems().size() < TWEETSLIMIT) {
						activity.removeAllFooterView();
						activity.lvTweets.setExistMoreData(true);
					}
					break;
				case R.id.VIEW_STATE_VOICE_DOWNLOAD_SUCCESS:
					FoxAudio audio = (FoxAudio) msg.obj;
					// Plays only when the finished download matches the active tweet's voice URL,
					// so a late download for an earlier tap does not start.
					if (activity.activeTweetItem.getVoice().getUrl()
							.equals(audio.getUrl())) {
						activity.playAudio();
					}
					break;
				case R.id.VIEW_STATE_VOTE_SUCCESS:
					Vote vote = (Vote) msg.obj;
					activity.onVoteSuccess(vote);
					break;
				case R.id.VIEW_STATE_VOTE_FAIL:
					String error = (String) msg.obj;
					activity.onVoteFail(error);
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Reads the shared list on every call instead of keeping a copy, so any change must go through
	 * the main thread and be followed by notifyDataSetChanged.
	 */
	public class TweetAdapter extends BaseAdapter {

		private static final int DIRECT = 0;
		private static final int TRANSMIT = 1;
		private Drawable paiseLikedImage;
		private Drawable paiseImage;

		public TweetAdapter() {
			super();
			paiseLikedImage = getResources().getDrawable(
					R.drawable.ic_praise_p);
			paiseImage = getResources().getDrawable(R.drawable.ic_praise_n);
		}

		@Override
		public int getCount() {
			return appContext.getSquareTweetItems().size();
		}

		@Override
		public Object getItem(int position) {
			return appContext.getSquareTweetItems().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			TweetItem item = appContext.getSquareTweetItems().get(position);
			// Tweets that quote another tweet use the transmit layout; ListView recycles rows only
			// within a type, so each layout gets back its own kind of row.
			return item.getReferedTweet() == null ? DIRECT : TRANSMIT;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ContentHolder holder;
			if (convertView == null) {
				if (getItemViewType(position) == DIRECT) {
					convertView = getActivity().getLayoutInflater().inflate(
							R.layout.item_ring, null);
				} else if (getItemViewType(position) == TRANSMIT) {
					convertView = getActivity().getLayoutInflater().inflate(
							R.layout.item_ring_transmit, null);
				}
				holder = new ContentHolder();
				holder.btnCommentCount = (Button) convertView
						.findViewById(R.id.item_tweet_comment_count);
				holder.btnPraise = (Button) convertView
						.findViewById(R.id.item_tweet_praise);
				holder.btnTransmit = (Button) convertView
						.findViewById(R.id.item_tweet_comment_transmit);
				holder.loveText = (TextView) convertView
						.findViewById(R.id.love_text);

				holder.ggPictures = (GoogleGallery) convertView
						.findViewById(R.id.item_tweet_pictures);
				holder.commentPanel = (LinearLayout) convertView
						.findViewById(R.id.comment_panel);
				holder.ivMetal = (ImageView) convertView
						.findViewById(R.id.item_tweet_metal);
				holder.llAttachments = (LinearLayout) convertView
						.findViewById(R.id.item_tweet_attachments);
				holder.llCard = (LinearLayout) convertView
						.findViewById(R.id.item_tweet_card);

				holder.rivOwenerPhoto = (ImageView) convertView
						.findViewById(R.id.item_tweet_photo);
				holder.rivVoicePlay = (ImageView) convertView
						.findViewById(R.id.item_tweet_voice_play);
				holder.rivVoiceAnim = (ImageView) convertView
						.findViewById(R.id.item_tweet_voice_anim_image);
				holder.rlPictureGallery = (RelativeLayout) convertView
						.findViewById(R.id.item_tweet_picture_gallery);
				holder.rlVoice = convertView
						.findViewById(R.id.item_tweet_voice);
				holder.tvOwenerName = (TextView) convertView
						.findViewById(R.id.item_tweet_username);
				holder.tvPublishDate = (TextView) convertView
						.findViewById(R.id.item_tweet_publish_date);
				holder.tvVisual = (TextView) convertView
						.findViewById(R.id.item_tweet_publish_visual);
				holder.tvVoiceLength = (TextView) convertView
						.findViewById(R.id.item_tweet_voice_length);
				holder.tvVoicePlayCount = (TextView) convertView
						.findViewById(R.id.item_tweet_voice_play_count);
				holder.tvWords = (TextView) convertView
						.findViewById(R.id.item_tweet_words);
				holder.tvTitle = (TextView) convertView
						.findViewById(R.id.item_tweet_title);
				holder.tvClassName = (TextView) convertView.findViewById(R.id.class_name);
				// Only the transmit layout has the quoted-name field; in direct rows it stays null
				// and is used only when getItemViewType is TRANSMIT.
				if (getItemViewType(position) == TRANSMIT) {
					holder.tvReferedName = (TextView) convertView
							.findViewById(R.id.item_tweet_transmit_username);
				}
				holder.vVote = convertView.findViewById(R.id.item_tweet_vote);
				holder.llVoteItems = (LinearLayout) convertView
						.findViewById(R.id.item_tweet_vote_items);
				holder.rgVoteItems = (RadioGroup) convertView
						.findViewById(R.id.item_tweet_vote_radio_buttons);
				holder.tvVoteTotalCount = (TextView) convertView
						.findViewById(R.id.item_tweet_vote_total_count);
				holder.vVoteButtonBox = convertView
						.findViewById(R.id.item_tweet_vote_button_box);
				holder.tvVoteLimit = (TextView) convertView
						.findViewById(R.id.item_tweet_vote_limit);
				holder.btnVote = (Button) convertView
						.findViewById(R.id.item_tweet_vote_button);
				holder.btnRefresh = (Button) convertView
						.findViewById(R.id.item_tweet_vote_refresh);
				convertView.setTag(holder);
			} else {
				holder = (ContentHolder) convertView.getTag();
			}

			if (holder != null) {

				// The long-press handler returns false, so a click can follow it. The isShowing
				// check keeps that click from opening the detail view behind the operations
				// dialog.
				OnClickListener clickListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!dialogOperations.isShowing()) {
							UIUtils.toTweetDetailView(position, null,
									ViewType.SQUARE, getActivity());
							operateTweetItemIndex = position;
						}
					}
				};
				if (getItemViewType(position) == TRANSMIT) {
					holder.tvReferedName.setOnClickListener(clickListener);
				}
				final TweetItem tweetItem = appContext.getSquareTweetItems()
						.get(position);
				holder.tvOwenerName.setText(tweetItem.getOwenerName() + " ");
				if ("student".equals(tweetItem.getRole())&& !StringUtils.isEmpty(tweetItem.getClassName())) {
					holder.tvClassName.setVisibility(View.VISIBLE);
					holder.tvClassName.setText(tweetItem.getClassName());
				} else {
					holder.tvClassName.setVisibility(View.GONE);
				}
				Vote vote = tweetItem.getVote();
				holder.tvOwenerName.setCompoundDrawables(null, null, null, null);
				if ("teacher".equals(tweetItem.getRole())) {
				}
				holder.rivOwenerPhoto.setScaleType(ScaleType.CENTER_CROP);
				bitmapManager.loadAvatarBitmap(appContext,
						tweetItem.getPhoto().getUrl(), tweetItem.getPhoto()
								.getId(), tweetItem.getRole(),
						holder.rivOwenerPhoto);

				holder.rivOwenerPhoto.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						UIhelper.toUserCenter(getActivity(),
								tweetItem.getUid(), tweetItem.getRole());
					}
				});
				holder.tvWords.setOnLongClickListener(copyLongClickListener);
				holder.tvWords.setOnClickListener(clickListener);
				if (StringUtils.isEmpty(tweetItem.getWords())) {
					holder.tvWords.setVisibility(View.GONE);
				} else {
					// Long text ends with a "...more" marker in link colour; ImageSpanUtils
					// renders the HTML and the emotion tags.
					if (!tweetItem.isMore()) {
						imageSpanUtils.setImgTextView(holder.tvWords,
								tweetItem.getWords());
					} else {
						imageSpanUtils
								.setImgTextView(
										holder.tvWords,
										tweetItem.getWords()
												+ "...<font color=\"#0088cc\">"
												+ getString(R.string.more)
												+ "</font>");
					}
					holder.tvWords.setVisibility(View.VISIBLE);
				}
				// A vote title shows first; a medal then replaces the title text. The title is
				// hidden only when there is neither.
				boolean titleVis = false;
				if (vote != null && !StringUtils.isEmpty(vote.getTitle())) {
					holder.tvTitle.setVisibility(View.VISIBLE);
					holder.tvTitle.setText(vote.getTitle());
					titleVis = true;
				} else {
					holder.tvTitle.setVisibility(View.GONE);
				}
				String dateStr = DateUtils.getDateToStr(tweetItem
						.getCreateDate().getTime());
				final FoxBitmap metal = tweetItem.getMetal();
				if (metal != null && !StringUtils.isEmpty(metal.getUrl())) {
					holder.ivMetal.setVisibility(View.VISIBLE);
					holder.tvTitle.setVisibility(View.VISIBLE);
					holder.tvTitle.setText(R.string.item_tweet_get_medal);
					bitmapManager.loadBitmap(metal.getUrl(),
							Constants.buildMetalPath(), metal.getId(),
							holder.ivMetal);
				} else {
					if (!titleVis) {
						holder.tvTitle.setVisibility(View.GONE);
					}
					holder.ivMetal.setVisibility(View.GONE);
				}
				holder.tvPublishDate.setText(dateStr);

				if (CollectionUtils.isEmpty(tweetItem.getThumbPictures())) {
					holder.rlPictureGallery.setVisibility(View.GONE);
					// A tweet with no pictures but an emotion id from NOTE_EMOTION_BASE_ID to 59
					// shows one emotion image in the first gallery slot. Base + 3 picks
					// EMOTIONS_NORMAL[3].
					if (tweetItem.getEmotionId() >= Constants.NOTE_EMOTION_BASE_ID
							&& tweetItem.getEmotionId() <= 59) {
						holder.rlPictureGallery.setVisibility(View.VISIBLE);
						holder.ggPictures.setVisibility(View.VISIBLE);
						for (int i = 0; i < holder.ggPictures.getChildCount(); i++) {
							ImageView view = (ImageView) holder.ggPictures
									.getChildAt(i);
							view.setScaleType(ImageView.ScaleType.FIT_CENTER);
							if (i == 0) {
								view.setVisibility(View.VISIBLE);
								view.setImageResource(EmotionUtils.EMOTIONS_NORMAL[tweetItem
										.getEmotionId() - Constants.NOTE_EMOTION_BASE_ID]);
								view.setOnClickListener(null);
							} else {
								view.setVisibility(View.GONE);
							}
						}
					}
				} else {
					holder.rlPictureGallery.setVisibility(View.VISIBLE);
					for (int i = 0; i < holder.ggPictures.getChildCount(); i++) {
						ImageView view = (ImageView) holder.ggPictures
								.getChildAt(i);
						view.setScaleType(ImageView.ScaleType.CENTER_CROP);
						final int pictureIndex = i;
						view.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								mListener.onGalleryItemClicked(pictureIndex,
										tweetItem);
							}
						});
						// One picture is shown at full size from getPictures; several are shown as
						// thumbnails, one per gallery child, and extra children are hidden.
						if (tweetItem.getThumbPictures().size() == 1) {
							if (i == 0) {
								view.setVisibility(View.VISIBLE);
								setCacheImage(view, tweetItem.getPictures()
										.get(0), false);
							} else {
								view.setVisibility(View.GONE);
							}
						} else if (i < tweetItem.getThumbPictures().size()) {
							view.setVisibility(View.VISIBLE);
							setCacheImage(view, tweetItem.getThumbPictures()
									.get(i), true);
						} else {
							view.setVisibility(View.GONE);
						}
					}
					holder.ggPictures.postInvalidate();
				}

				holder.btnPraise.setText("" + tweetItem.getPraiseCount());
				if (tweetItem.isLove()) {
					holder.btnPraise.setCompoundDrawablesWithIntrinsicBounds(
							paiseLikedImage, null, null, null);
				} else {
					holder.btnPraise.setCompoundDrawablesWithIntrinsicBounds(
							paiseImage, null, null, null);
				}
				holder.btnPraise.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Without permission the praise is not sent, and the join-class dialog is
						// shown instead.
						if (appContext.OperAuthorVerify()) {
							praise(tweetItem, position);
						} else {
							UIhelper.showJoinClassDialog(getActivity(), null);
						}
					}
				});

				if (CollectionUtils.isEmpty(tweetItem.getTweetCommentItems())) {
					holder.commentPanel.setVisibility(View.GONE);
				} else {
					holder.commentPanel.setVisibility(View.VISIBLE);

					// The panel holds three preset TextViews. With 2 comments, children 0 and 1
					// are filled and 2 is hidden; with 3 or more, only the first three are shown.
					// Voice comments show placeholder text.
					if (tweetItem.getTweetCommentItems().size() < 3) {
						for (int j = 0; j < tweetItem.getTweetCommentItems().size(); j++) {
							TextView childText = (TextView) holder.commentPanel
									.getChildAt(j);
							childText.setVisibility(View.VISIBLE);
							TweetCommentItem item = tweetItem
									.getTweetCommentItems().get(j);
							String content = item.getContent();
							if (item.getVoice() != null) {
								content = getString(R.string.view_conversation_content_voice);
							}
							String text = "<font color=\"#41A624\">"
									+ item.getPublisherName() + ": </font>"
									+ content;
							imageSpanUtils.setImgTextView(childText, text);
						}
						for (int j = tweetItem.getTweetCommentItems().size(); j < 3; j++) {
							holder.commentPanel.getChildAt(j).setVisibility(
									View.GONE);
						}
					} else {
						for (int j = 0; j < 3; j++) {
							TextView childText = (TextView) holder.commentPanel
									.getChildAt(j);
							childText.setVisibility(View.VISIBLE);
							TweetCommentItem item = tweetItem
									.getTweetCommentItems().get(j);
							String content = item.getContent();
							if (item.getVoice() != null) {
								content = getString(R.string.view_conversation_content_voice);
							}
							String text = "<font color=\"#41A624\">"
									+ item.getPublisherName() + ": </font>"
									+ content;
							imageSpanUtils.setImgTextView(childText, text);
						}

					}
				}

				holder.btnCommentCount.setText("" + tweetItem.getCommentsCount());
				holder.btnCommentCount.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						activeTweetItem = tweetItem;
						doComment();
					}
				});
				// The comment icon changes once there is at least one comment.
				if (tweetItem.getCommentsCount() > 0) {
					holder.btnCommentCount.setCompoundDrawablesWithIntrinsicBounds(appContext.getResources().getDrawable(R.drawable.ic_commented), null, null, null);
				} else {
					holder.btnCommentCount.setCompoundDrawablesWithIntrinsicBounds(appContext.getResources().getDrawable(R.drawable.icon_comment_gray_small), null, null, null);
				}
				

				if (CollectionUtils.isEmpty(tweetItem.getLikeUsers())) {
					holder.loveText.setVisibility(View.GONE);
				} else {
					// Builds ",A,B" and drops the leading comma, giving "A,B".
					String likeUserString = "";
					for (LikeUser user : tweetItem.getLikeUsers()) {
						likeUserString += "," + user.getName();
					}
					holder.loveText.setVisibility(View.VISIBLE);
					holder.loveText.setText(likeUserString.substring(1));
				}
				if (tweetItem.getVoice() != null) {
					holder.rlVoice.setVisibility(View.VISIBLE);
					holder.tvVoicePlayCount.setText(getActivity().getString(
							R.string.item_tweet_voice_play_count, tweetItem
									.getVoicePlayCount()));
					holder.tvVoiceLength.setText(DateUtils.formatTimeLong(
							tweetItem.getVoice().getLength(),
							Calendar.MINUTE));
					holder.rivVoicePlay
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									activeTweetItem = tweetItem;
									currentAudioPosition = position;
									// Taps are ignored while the voice is preparing, so a second
									// tap cannot rebind the player mid-download.
									if (activeTweetItem.getVoiceState() != MediaState.PREPARING) {
										playAudio();
									}
								}
							});
					// Rows are recycled, so every state sets both the icon and the animation;
					// without this a row would keep the look of the tweet it last showed.
					if (tweetItem.getVoiceState() == MediaState.READY) {
						holder.rivVoicePlay
								.setImageResource(R.drawable.ic_tweet_voice_play);
						AnimationDrawable animVoicePlay = tweetItem
								.getVoicePlayAnimation(getActivity(),
										holder.rivVoiceAnim);
						animVoicePlay.stop();
						animVoicePlay.selectDrawable(0);
					} else if (tweetItem.getVoiceState() == MediaState.PREPARING) {
						holder.rivVoicePlay
								.setImageResource(R.drawable.icon_media_loading_round_black);
						holder.rivVoicePlay.startAnimation(tweetItem
								.getAnimCircle(getActivity()));
					} else if (tweetItem.getVoiceState() == MediaState.PLAYING) {
						holder.rivVoicePlay.clearAnimation();
						holder.rivVoicePlay
								.setImageResource(R.drawable.ic_tweet_voice_pause);
						tweetItem.getVoicePlayAnimation(getActivity(),
								holder.rivVoiceAnim).start();
					} else if (tweetItem.getVoiceState() == MediaState.PAUSED) {
						holder.rivVoicePlay
								.setImageResource(R.drawable.ic_tweet_voice_play);
						tweetItem
								.getVoicePlayAnimation(getActivity(),
										holder.rivVoiceAnim).stop();
					}
				} else {
					holder.rlVoice.setVisibility(View.GONE);
				}

				final List<Attachment> attachments = tweetItem
						.getAttachments();
				if (!CollectionUtils.isEmpty(attachments)) {
					holder.llAttachments.setVisibility(View.VISIBLE);
					// Attachment views are rebuilt on each bind because a recycled row may hold
					// another tweet's attachments.
					holder.llAttachments.removeAllViews();
					for (int i = 0; i < attachments.size(); i++) {
						boolean isLast = i == attachments.size() - 1;
						holder.llAttachments.addView(createAttachmentView(
								attachments.get(i), isLast));
					}

				} else {
					holder.llAttachments.setVisibility(View.GONE);
				}

				if (tweetItem.getReferedTweet() != null) {
					// When getNone has text, that text is shown in black instead of the quoted
					// owner and words.
					if (!StringUtils.isEmpty(tweetItem.getReferedTweet()
							.getNone())) {
						holder.tvReferedName.setText(tweetItem
								.getReferedTweet().getNone());
						holder.tvReferedName.setTextColor(Color.BLACK);
					} else {
						holder.tvReferedName.setText(tweetItem
								.getReferedTweet().getOwenerName());
						if (!StringUtils.isEmpty(tweetItem.getReferedTweet()
								.getWords())) {
							if (!tweetItem.getReferedTweet().isMore()) {
								imageSpanUtils
										.setImgTextView(
												holder.tvReferedName,
												"<font color=\"#336633\">"
														+ tweetItem
																.getReferedTweet()
																.getOwenerName()
														+ "</font>: <font color=\"#000\">"
														+ tweetItem
																.getReferedTweet()
																.getWords()
														+ "</font>");
							} else {
								imageSpanUtils
										.setImgTextView(
												holder.tvReferedName,
												"<font color=\"#336633\">"
														+ tweetItem
																.getReferedTweet()
																.getOwenerName()
														+ "</font>: "
														+ tweetItem
																.getReferedTweet()
																.getWords()
														+ "...<font color=\"#0088cc\">"
														+ getString(R.string.more)
														+ "</font>");
							}
							// Copy-on-long-press is attached only when there are quoted words to
							// copy.
							holder.tvReferedName
									.setOnLongClickListener(copyLongClickListener);
						} else {
							holder.tvReferedName.setOnLongClickListener(null);
							holder.tvReferedName.setText(tweetItem
									.getReferedTweet().getOwenerName());
							holder.tvReferedName.setTextColor(getResources()
									.getColor(R.color.item_tweet_name_color));
						}
					}
				}

				if (vote != null
						&& !CollectionUtils.isEmpty(vote.getAnswerList())) {
					holder.vVote.setVisibility(View.VISIBLE);
					// Three layouts: results show percentage bars and a refresh button; type 0
					// shows radio buttons with a limit of 1; type 1 shows checkboxes with the
					// vote's own limit.
					if (true == vote.isShowResult()) {
						holder.vVoteButtonBox.setVisibility(View.GONE);
						holder.tvVoteTotalCount.setVisibility(View.VISIBLE);
						holder.btnRefresh.setVisibility(View.VISIBLE);
						holder.rgVoteItems.setVisibility(View.GONE);
						holder.llVoteItems.setVisibility(View.VISIBLE);
						holder.btnVote.setOnClickListener(null);
						holder.llVoteItems.removeAllViews();
						for (VoteItem voteItem : vote.getAnswerList()) {
							View voteItemView = createVoteItemView(
									vote.getId(), voteItem.getId(),
									voteItem.getTitle(), voteItem.getCount(),
									vote.getCount(), vote.isShowResult(), false);
							if (voteItemView != null) {
								holder.llVoteItems.addView(voteItemView);
							}
						}
						holder.btnRefresh
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										tweetItemMap.put(tweetItem.getVote()
												.getId(), tweetItem);
										createTask(tweetItem.getVote().getId());
									}
								});
						holder.tvVoteTotalCount.setText(getString(
								R.string.item_tweet_vote_total_count,
								vote.getCount()));
					} else if (vote.getType() == 0) {
						holder.vVoteButtonBox.setVisibility(View.VISIBLE);
						holder.tvVoteTotalCount.setVisibility(View.GONE);
						holder.btnRefresh.setVisibility(View.GONE);
						holder.llVoteItems.setVisibility(View.GONE);
						holder.rgVoteItems.setVisibility(View.VISIBLE);
						holder.tvVoteLimit.setText(getString(
								R.string.item_tweet_vote_limit, 1));
						holder.rgVoteItems.removeAllViews();
						for (VoteItem voteItem : vote.getAnswerList()) {
							View voteItemView = createVoteItemView(
									vote.getId(), voteItem.getId(),
									voteItem.getTitle(), voteItem.getCount(),
									vote.getCount(), vote.isShowResult(), false);
							if (voteItemView != null) {
								holder.rgVoteItems.addView(voteItemView);
							}
						}
						// While a vote request is running, the button is disabled with no
						// listener, so it cannot be sent twice.
						if (true == tweetItem.isVoting()) {
							holder.btnVote.setEnabled(false);
							holder.btnVote.setText(R.string.item_tweet_voting);
							holder.btnVote.setOnClickListener(null);
						} else {
							holder.btnVote.setEnabled(true);
							holder.btnVote.setText(R.string.item_tweet_vote);
							holder.btnVote
									.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											currentVoteTweetIndex = position;
											// If the selection was made on another tweet's vote,
											// it is dropped so those ids are not sent for this
											// vote.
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
						// A limit of -1 means no limit, so no limit text is shown.
						if (vote.getAnswerLimit() == -1) {
							holder.tvVoteLimit.setText("");
						} else {
							holder.tvVoteLimit.setText(getString(
									R.string.item_tweet_vote_limit,
									vote.getAnswerLimit()));
						}
						holder.llVoteItems.removeAllViews();
						for (VoteItem voteItem : vote.getAnswerList()) {
							View voteItemView = createVoteItemView(
									vote.getId(), voteItem.getId(),
									voteItem.getTitle(), voteItem.getCount(),
									vote.getCount(), vote.isShowResult(), true);
							if (voteItemView != null) {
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
							holder.btnVote
									.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											if (!tweetItem.getVote().getId().equals(currentVoteId)) {
												selectedVoteIds = null;
											}
											int count = tweetItem.getVote()
													.getAnswerLimit();
											// Checks that the number of picks equals the limit.
											// Example: limit 2 with "a,b,c," splits into 3 items,
											// so the warning is shown. An empty selection passes
											// here, and vote() warns about it.
											if (count != -1
													&& !StringUtils
															.isEmpty(selectedVoteIds)
													&& selectedVoteIds.split(
															",").length != count) {
												FoxToast.showWarning(
														getActivity(),
														getString(
																R.string.item_tweet_vote_warning,
																count),Toast.LENGTH_SHORT);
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
				} else if (holder.vVote != null) {
					holder.vVote.setVisibility(View.GONE);
				}

				holder.llCard.setOnClickListener(clickListener);
				// The owner gets delete, but only when the tweet has no medal. Others get report
				// unless the type is activity or class album. Essays and shares also get transmit.
				// Decoration tweets never open the dialog, yet the index and delete item are still
				// recorded.
				holder.llCard.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						operationsList.clear();
						if (appContext.getHost().getId()
								.equals(tweetItem.getPhoto().getId())
								&& tweetItem.getMetal() == null) {
							operationsList.add(deleteTag);
						} else if (tweetItem.getTweetType() != Tweet.TweetType.ACTIVITY
								&& tweetItem.getTweetType() != Tweet.TweetType.CLASS_ALBUM) {
							operationsList.add(accusationTag);
						}
						if (tweetItem.getTweetType() == Tweet.TweetType.ESSAY
								|| tweetItem.getTweetType() == Tweet.TweetType.SHARE) {
							operationsList.add(transTag);
						}
						if (tweetItem.getTweetType() != Tweet.TweetType.DECORATION
								&& operationsList.size() > 0) {
							dialogOperations.show();
						}
						operateTweetItemIndex = position;
						deleteTweetItem = tweetItem;
						return false;
					}
				});
				
				// The visibility label is shown only to a teacher, and only on the teacher's own
				// tweets. A key of -1 hides it, and an unknown key leaves it blank.
				if (!StringUtils.isEmpty(Integer.valueOf(tweetItem.getVisual())) && appContext.getHostRole().equals("teacher")) {
					int key = tweetItem.getVisual();
					if(key != -1){
						holder.tvVisual.setVisibility(View.VISIBLE);
					} else{
						holder.tvVisual.setVisibility(View.GONE);
					}
					if (StringUtils.isEmpty(tweetItem.getUid()) || !tweetItem.getUid().equals(appContext.getHost().getId())) {
						holder.tvVisual.setVisibility(View.GONE);
					} else {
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
					}
				}
			}

			return convertView;
		}

		/**
		 * Returns true to consume the long press, so no click follows it. The quoted-tweet field
		 * is copied with the flag true; other fields with false.
		 */
		private OnLongClickListener copyLongClickListener = new OnLongClickListener() {
			@Override
			public boolean onLongClick(final View tv) {
				final CopyPopuWindow copyPopuWindow = new CopyPopuWindow(
						getActivity(), tv);
				copyPopuWindow.setTvOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ClipboardManager clipboardManager = (ClipboardManager) getActivity()
								.getSystemService(Context.CLIPBOARD_SERVICE);
						if (tv.getId() == R.id.item_tweet_transmit_username) {// 说说转发的人名栏的id
							clipboardManager.setText(imageSpanUtils
									.getImageSpan((TextView) tv, true));
						} else {
							clipboardManager.setText(imageSpanUtils
									.getImageSpan((TextView) tv, false));
						}
						copyPopuWindow.dismiss();
					}
				});
				copyPopuWindow.show();
				return true;
			}
		};

		/**
		 * 依次调用此方法，生成动态的附件信息
		 */
		private View createAttachmentView(final Attachment attachment,
				boolean isLast) {
			View convertView = LayoutInflater.from(getActivity()).inflate(
					R.layout.item_attachment, null);
			ImageView icon = (ImageView) convertView
					.findViewById(R.id.item_tweet_attachment_icon);
			TextView tvTitle = (TextView) convertView
					.findViewById(R.id.item_tweet_attachment_title);
			tvTitle.setText(attachment.getText());

			if (attachment.getType() == Type.LINK) {
				icon.setBackgroundResource(R.drawable.icon_link_green);
			} else if (attachment.getType() == Type.DOC) {
				icon.setBackgroundResource(R.drawable.icon_file_doc);
			} else if (attachment.getType() == Type.PPT) {
				icon.setBackgroundResource(R.drawable.icon_file_ppt);
			} else if (attachment.getType() == Type.XLS) {
				icon.setBackgroundResource(R.drawable.icon_file_xls);
			} else if (attachment.getType() == Type.TXT) {
				icon.setBackgroundResource(R.drawable.icon_file_txt);
			} else if (attachment.getType() == Type.ZIP) {
				icon.setBackgroundResource(R.drawable.icon_file_rar);
			}

			if (attachment.getType() == Type.LINK) {
				convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								WebViewActivity.class);
						intent.putExtra("key_url", attachment.getUrl());
						intent.putExtra("key_title", attachment.getText());
						startActivity(intent);
					}
				});
			} else {
				convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Resets the counters and replaces both download listeners, so progress
						// from an earlier file does not add to this one.
						currFile = attachment.toFoxMedia();
						currFileLength = 0;
						currFileTotalLength = 0;
						currFile.setFileName(attachment.getText());
						currFile.setFilePath(Constants.buildFilePath());
						currFile.setUrl(Constants.buildFileUrl(
								httpUtils.getHost() + "xiaoxun/",
								(String) currFile.obj));

						showDownloadView(attachment.getType(),
								attachment.getText());
						mediaDownloadManager
								.setOnFileDownloadListener(
										new FileUtils.OnFileDownloadListener() {
											@Override
											public void onFileDownloading(
													long totalLength) {
												currFileTotalLength = totalLength;
											}
										})
								.setOnFileSaveListener(
										new FileUtils.OnFileSaveListener() {
											@Override
											public void onFileSaving(
													long savingLength) {
												// Each save callback adds its chunk and queues a
												// rate refresh; the handler redraws the bar on the
												// main thread.
												currFileLength += savingLength;
												squareHandler
														.sendEmptyMessage(R.id.VIEW_STATE_FILE_FLUSH_RATE);
											}
										});
						mediaDownloadManager.download(currFile);
					}
				});
			}

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) convertView
					.getLayoutParams();
			// The view was inflated without a parent, so it has no params until they are created
			// here. Every attachment but the last gets a small bottom margin.
			if (params == null) {
				params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			if (!isLast) {
				params.bottomMargin = getActivity().getResources()
						.getDimensionPixelSize(R.dimen.padding_small);
			} else {
				params.bottomMargin = 0;
			}
			convertView.setLayoutParams(params);
			return convertView;
		}

		/**
		 * Results mode returns a bar row with an integer percentage: 3 of 8 votes gives 300 / 8 =
		 * 37%. Without results, it returns a radio or a checkbox that is pre-checked when its id
		 * is in selectedVoteIds.
		 */
		private View createVoteItemView(final String voteId,
				final String voteItemId, String voteItemTitle,
				int voteItemCount, int voteTotalCount, boolean showResult,
				final boolean isMultiple) {
			View convertView = null;
			if (true == showResult) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.item_vote, null);
				TextView tvTitle = (TextView) convertView
						.findViewById(R.id.item_vote_title);
				ProgressBar pb = (ProgressBar) convertView
						.findViewById(R.id.item_vote_pb);
				TextView tvPersent = (TextView) convertView
						.findViewById(R.id.item_vote_persent);
				tvTitle.setText(getString(
						R.string.item_tweet_vote_item_title, voteItemTitle,
						voteItemCount));
				if (voteTotalCount > 0) {
					int persent = voteItemCount * 100 / voteTotalCount;
					pb.setProgress(persent);
					tvPersent.setText(persent + "%");
				} else {
					pb.setProgress(0);
					tvPersent.setText("0%");
				}
			} else if (isMultiple == false) {
				RadioButton rb = (RadioButton) LayoutInflater.from(
						getActivity()).inflate(R.layout.item_horizontal_radiobutton,
						null);
				rb.setText(voteItemTitle);
				rb.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT));
				if (!StringUtils.isEmpty(selectedVoteIds)
						&& Vote.isChosen(selectedVoteIds, voteItemId)) {
					rb.setChecked(true);
				}
				rb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// A radio replaces the whole selection with its id; unchecking one radio
						// does not clear the selection, because the next check overwrites it.
						currentVoteId = voteId;
						if (true == isChecked) {
							selectedVoteIds = voteItemId;
						}
					}
				});
				convertView = rb;
			} else if (isMultiple == true) {
				CheckBox cb = (CheckBox) LayoutInflater.from(getActivity())
						.inflate(R.layout.item_horizontal_checkbox, null);
				cb.setText(voteItemTitle);
				cb.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT));
				if (!StringUtils.isEmpty(selectedVoteIds)
						&& Vote.isChosen(selectedVoteIds, voteItemId)) {
					cb.setChecked(true);
				}
				cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						currentVoteId = voteId;
						if (true == isChecked) {
							// Checking adds "id," unless the id is already chosen; unchecking
							// removes it through Vote.unchoose.
							if (StringUtils.isEmpty(selectedVoteIds)) {
								selectedVoteIds = voteItemId + ",";
							} else if (!Vote.isChosen(selectedVoteIds, voteItemId)) {
								selectedVoteIds = selectedVoteIds + voteItemId
										+ ",";
							}
						} else {
							selectedVoteIds = Vote.unchoose(selectedVoteIds, voteItemId);
						}
					}
				});

				convertView = cb;
			}
			return convertView;
		}

		/**
		 * Opens the input screen with the tweet id. The text it sends comes back through onSend
		 * and is posted for activeTweetItem.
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
	}

	/**
	 * Holds one row's views so that recycled rows skip findViewById. tvReferedName is set only for
	 * transmit rows.
	 */
	private static class ContentHolder {
		public Button btnTransmit;
		public GoogleGallery ggPictures;
		public ImageView ivMetal;
		public LinearLayout llCard;
		public LinearLayout llAttachments;
		public View rlVoice;
		public RelativeLayout rlPictureGallery;
		public ImageView rivVoiceAnim;
		public ImageView rivVoicePlay;
		public ImageView rivOwenerPhoto;
		public TextView tvClassName;
		public TextView tvOwenerName;
		public TextView tvPublishDate;
		public TextView tvVoiceLength;
		public TextView tvVoicePlayCount;
		public TextView tvWords;
		public TextView tvReferedName;
		public LinearLayout commentPanel;

		public View vVote;
		public LinearLayout llVoteItems;
		public RadioGroup rgVoteItems;
		public TextView tvVoteTotalCount;
		public View vVoteButtonBox;
		public TextView tvVoteLimit;
		public Button btnVote;
		public Button btnRefresh;
		public Button btnPraise;
		private TextView loveText;
		public Button btnCommentCount;
		private TextView tvTitle;
		public TextView tvVisual;
	}

	@Override
	public void onSend(Map<String, Object> datas) {
		String words = (String) datas.get("words");
		Boolean sendFlag = (Boolean) datas.get("sendFlag");
		if (sendFlag) {
			pubComment(words, null);
		}
	}

	private void pubComment(String words, TweetComment comment) {
		PubCommentTask mTask = new PubCommentTask(getActivity());
		// DefaultFeedListener gets the list view so the task can report feedback on it; success
		// redraws the rows.
		mTask.setFeedListener(new DefaultFeedListener(lvTweets));
		mTask.setTaskListener(mPubCommentListener);
		activeTweetItem.setDataType("type_square");
		mTask.execute(words, activeTweetItem, comment);
	}

	private void createTask(String voteId) {
		// The refresh button puts the vote in the map before calling here, so in practice a task
		// starts only when no vote refresh is running.
		if (!isRefreshVote || !tweetItemMap.containsKey(voteId)) {
			RefreshVoteTask mTask = (RefreshVoteTask) TaskFactory
					.getTaskInstance(getActivity(), TaskFactory.ACTION_REFRESH_VOTE);
			mTask.setTaskListener(mTaskListener);
			mTask.execute(voteId);
			isRefreshVote = true;
		}
	}

	private TaskListener<VoteBean> mTaskListener = new TaskListener<VoteBean>() {

		@Override
		public void onSucess(VoteBean result) {
			// Clears the busy flag, writes the new vote to the waiting item and drops the mapping.
			// A failure clears only the flag and leaves the mapping in place.
			FoxToast.showToast(getActivity(),R.string.classfile_over, 1000);
			isRefreshVote = false;
			Vote vote = result.getVote();
			if (vote != null) {
				TweetItem item = tweetItemMap.get(vote.getId());
				item.setVote(vote);
				tweetItemMap.remove(vote.getId());
				syncRefreshTweetView();
			}

		}

		@Override
		public void onFailed(AlbumConnectException exception) {
			isRefreshVote = false;
			FoxToast.showWarning(getActivity(), exception.getCause()
					.getMessage(), 1000);
		}
	};

	/**
	 * Updates the praised row in place instead of redrawing the whole list. The row child is
	 * position − first visible + 1: position 5 with first visible 3 gives child 3. Rows off screen
	 * are skipped.
	 */
	private void showPraiseAnimation(TweetItem praisedTweetItem, int position) {
		int vis = lvTweets.getFirstVisiblePosition();
		int viewIndex = position - vis + 1;
		View view = lvTweets.getChildAt(viewIndex);
		if (view != null) {
			Button btnPraise = (Button) view.findViewById(R.id.item_tweet_praise);
			TextView likeUserText = (TextView) view.findViewById(R.id.love_text);
			String likeUserString = "";
			if (btnPraise != null) {
				if (praisedTweetItem.isLove()) {
					btnPraise.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_praise_p,
							0, 0, 0);

				} else {
					btnPraise.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_praise_n,
							0, 0, 0);
				}
				btnPraise.setText("" + praisedTweetItem.getPraiseCount());
				if (CollectionUtils.isEmpty(praisedTweetItem.getLikeUsers())) {
					likeUserText.setVisibility(View.GONE);
				} else {
					for (LikeUser user : praisedTweetItem.getLikeUsers()) {
						likeUserString += "," + user.getName();
					}
					// Drops the leading comma that the loop adds before every name.
					likeUserString = likeUserString.substring(1);
					likeUserText.setVisibility(View.VISIBLE);
					likeUserText.setText(likeUserString);
				}
			}
		}
	}

	private Animation getPraiseAnimtion() {
		if(praiseAnim == null){
			praiseAnim = AnimationUtils.loadAnimation(appContext, R.anim.applaud_anim);
		}
		return praiseAnim;
	}

	private TaskListener<Boolean> mPubCommentListener = new TaskListener<Boolean>() {
		@Override
		public void onSucess(Boolean resultOk) {
			if (resultOk) {
				syncRefreshTweetView();
			} else {
				FoxToast.showWarning(appContext,
						R.string.send_weike_comment_error, Toast.LENGTH_SHORT);
			}
		}

		@Override
		public void onFailed(AlbumConnectException exception) {
			FoxToast.showWarning(appContext, exception.getMessage(), Toast.LENGTH_SHORT);
		}
	};

	/**
	 * Each callback finds the current source, ignores items that are not in the square list or not
	 * tagged "type_square", updates the item's state, and redraws only its visible row.
	 */
	private MediaplayerListener<TweetItem> mediaplayerListener = new MediaplayerListener<TweetItem>() {
		@Override
		public boolean onVoiceStart() {
			boolean flag = false;
			TweetItem item = appContext.getCurrentAudioSource();
			if (needIgnore(item)) {
				flag = false;
			} else {
				// Resets the progress and switches the row to the pause icon with the playing
				// animation.
				currentProgress = 0;
				item.setVoiceState(MediaState.PLAYING);
				item.getVoice().setProgress(currentProgress);
				int index = appContext.getSquareTweetItems().indexOf(item);
				if (needNotify(index)) {
					int vis = lvTweets.getFirstVisiblePosition();
					int viewIndex = index - vis + 1;
					View view = lvTweets.getChildAt(viewIndex);
					if (view != null) {
						ImageView play = (ImageView) view.findViewById(R.id.item_tweet_voice_play);
						ImageView animImage = (ImageView) view.findViewById(R.id.item_tweet_voice_anim_image);
						if (play != null) {
							play.clearAnimation();// 必须增加，因为下载开始之前会增加动画。
							play.setImageResource(R.drawable.ic_tweet_voice_pause);
							item.getVoicePlayAnimation(appContext,animImage).start();
						}
					}
				}
				flag = true;
			}
			return flag;
		}

		@Override
		public void onVoiceStop(TweetItem item) {
			if (!needIgnore(item)) {
				// A stopped voice goes back to READY with progress 0, and its animation returns to
				// the first frame.
				item.setVoiceState(MediaState.READY);
				item.getVoice().setProgress(0);
				int index = appContext.getSquareTweetItems().indexOf(item);
				if (needNotify(index)) {
					int vis = lvTweets.getFirstVisiblePosition();
					int viewIndex = index - vis + 1;
					View view = lvTweets.getChildAt(viewIndex);
					if (view != null) {
						ImageView play = (ImageView) view.findViewById(R.id.item_tweet_voice_play);
						ImageView animImage = (ImageView) view.findViewById(R.id.item_tweet_voice_anim_image);
						if (play != null) {
							play.setImageResource(R.drawable.ic_tweet_voice_play);
							AnimationDrawable animVoicePlay = item.getVoicePlayAnimation(appContext,animImage);
							animVoicePlay.stop();
							animVoicePlay.selectDrawable(0);
						}
					}
				}
			}
		}

		@Override
		public void onVoicePause() {
			TweetItem item = AppContext.getInstance().getCurrentAudioSource();
			if (needIgnore(item)) {
				return;
			} else {
				// Pausing keeps the progress; only the icon and the animation change.
				item.setVoiceState(MediaState.PAUSED);
				int index = appContext.getSquareTweetItems().indexOf(item);
				if (needNotify(index)) {
					int vis = lvTweets.getFirstVisiblePosition();
					int viewIndex = index - vis + 1;
					View view = lvTweets.getChildAt(viewIndex);
					if (view != null) {
						ImageView play = (ImageView) view.findViewById(R.id.item_tweet_voice_play);
						ImageView animImage = (ImageView) view.findViewById(R.id.item_tweet_voice_anim_image);
						if (play != null) {
							play.setImageResource(R.drawable.ic_tweet_voice_play);
							item.getVoicePlayAnimation(appContext,animImage).stop();
						}
					}
				}
			}
		}

		@Override
		public void onVoiceChanged() {
		}

		@Override
		public void onVoiceStreamError() {
			FoxToast.showException(getActivity(), R.string.ex_audio_is_broken,Toast.LENGTH_SHORT);
		}

		@Override
		public boolean onVoicePrepare() {
			TweetItem item = AppContext.getInstance().getCurrentAudioSource();
			if (needIgnore(item)) {
				return false;
			} else {
				// PREPARING makes the row's play taps ignored until the voice starts or stops.
				item.setVoiceState(MediaState.PREPARING);
				int index = appContext.getSquareTweetItems().indexOf(item);
				if (needNotify(index)) {
					int vis = lvTweets.getFirstVisiblePosition();
					int viewIndex = index - vis + 1;
					View view = lvTweets.getChildAt(viewIndex);
					if (view != null) {
						ImageView play = (ImageView) view.findViewById(R.id.item_tweet_voice_play);
						if (play != null) {
							play.setImageResource(R.drawable.icon_media_loading_round_black);
							play.startAnimation(item
									.getAnimCircle(appContext));
						}
					}
				}
				return true;
			}
		}

		@Override
		public void onVoiceProgress(int seconds) {

		}

		// Skips callbacks for sources that belong to other screens sharing the same player.
		private boolean needIgnore(TweetItem item) {
			if (item == null
					|| !appContext.getSquareTweetItems().contains(item)
					|| item.getDataType() != "type_square") {
				return true;
			} else {
				return false;
			}
		}

		// Uses the same +1 row offset as the redraw code: index 4 with visible positions 2–7 gives
		// 5, which is in range.
		private boolean needNotify(int index) {
			if (index + 1 <= lvTweets.getLastVisiblePosition()
					&& index + 1 >= lvTweets.getFirstVisiblePosition()) {
				return true;
			} else {
				return false;
			}
		}
	};
}
