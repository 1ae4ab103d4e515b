/*
 * Shows one feed post with its comments in a pull-to-refresh list, and lets the user like,
 * comment, reply, vote, share, forward, report and delete, play voice clips and download
 * attachments. On startup a worker thread resolves the post from the intent extras and fetches its
 * detail. Comment pages are then loaded through a single-thread executor, and the results come
 * back through a handler to the main thread, where the adapter is redrawn. Adapter row 0 is the
 * post, and each later row is one comment from tweetCommentItems, sorted newest first. Changes to
 * the post are written back to the app-wide feed lists and caches, so the screen it came from sees
 * them. Comment clips play on a private MediaPlayer, while the post's own audio goes through the
 * app's shared player and a listener that updates the post row in place.
 */
package cn.teldebex.xiaoxin.view;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.WeXinShareContentCustomizeCallbackImpl;
import cn.sharesdk.onekeyshare.WexinCustomCallback;
import cn.sharesdk.onekeyshare.WexinCustomPlatformActionListener;
import cn.sharesdk.wechat.favorite.WechatFavorite;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.teldebex.tweet.entity.Attachment;
import cn.teldebex.tweet.entity.Attachment.Type;
import cn.teldebex.tweet.entity.Tweet;
import cn.teldebex.tweet.entity.TweetComment;
import cn.teldebex.tweet.exception.TweetCommentException;
import cn.teldebex.tweet.exception.TweetException;
import cn.teldebex.tweet.model.TweetItemDetial;
import cn.teldebex.tweet.model.Vote;
import cn.teldebex.tweet.model.Vote.VoteItem;
import cn.teldebex.tweet.service.TweetCommentService;
import cn.teldebex.tweet.service.TweetService;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.task.BaseTask;
import cn.teldebex.xiaoxin.album.task.RefreshVoteTask;
import cn.teldebex.xiaoxin.album.tools.TaskFactory;
import cn.teldebex.xiaoxin.album.tools.UIhelper;
import cn.teldebex.xiaoxin.common.ExecutorProxy;
import cn.teldebex.xiaoxin.common.listener.AudioPlayActionListener;
import cn.teldebex.xiaoxin.dialog.FoxConfirmDialog;
import cn.teldebex.xiaoxin.entity.LikeUser;
import cn.teldebex.xiaoxin.entity.VoteBean;
import cn.teldebex.xiaoxin.manager.MediaDownloadManager;
import cn.teldebex.xiaoxin.manager.MediaDownloadManager.OnMediaDownloadListener;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.media.MediaplayerListener;
import cn.teldebex.xiaoxin.media.XxinMediaPlayer;
import cn.teldebex.xiaoxin.model.MediaState;
import cn.teldebex.xiaoxin.model.ThreadStatus;
import cn.teldebex.xiaoxin.model.TweetCommentItem;
import cn.teldebex.xiaoxin.model.TweetItem;
import cn.teldebex.xiaoxin.utils.EmotionUtils;
import cn.teldebex.xiaoxin.utils.UIUtils;
import cn.teldebex.xiaoxin.widget.BottomPopuWindow;
import cn.teldebex.xiaoxin.widget.CircleImageView;
import cn.teldebex.xiaoxin.widget.CopyPopuWindow;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.IndexPoints;
import cn.teldebex.xiaoxin.widget.RefreshListView;
import cn.teldebex.xiaoxin.widget.TweetDetailViewPage;
import cn.teldebex.xiaoxin.widget.ViewType;

import com.cysano.foxdb.engine.Pager;
import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.model.FoxAudio;
import com.cysano.foxutils.model.FoxBitmap;
import com.cysano.foxutils.model.FoxMedia;
import com.cysano.foxutils.tool.ExceptionUtils;
import com.cysano.foxutils.tool.FileUtils;
import com.cysano.foxutils.tool.FileUtils.OnFileDownloadListener;
import com.cysano.foxutils.tool.FileUtils.OnFileSaveListener;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.ImageSpanUtils;
import com.cysano.foxutils.tool.PhoneUtils;
import com.tencent.stat.StatService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Implements the refresh list's task callbacks for pull-to-refresh, OnClickListener for the "more"
 * footer row, and the app's audio action callback, so play state changes made elsewhere reach the
 * post's play button.
 */
public class TweetCommentView extends FoxIocActivity implements
		RefreshListView.OnTaskDoingListener, OnClickListener,
		AudioPlayActionListener {
	public static final String TAG = "Xiaoxin-TweetCommentView";
	/**
	 * These message codes are negative, so they stay apart from the generated R.id values that the
	 * same handler also switches on.
	 */
	public final static int VIEW_COMMENT_AUDIO_STOP = -42;
	public static final int VIEW_SHARE_SUCCESS = -43;
	public static final int VIEW_SHARE_FAIL = -44;
	/**
	 * Screen that opened this one, read from the "key_view_type" extra. It decides where the post
	 * is read from, which shared list and cache receive updates, and which audio is stopped in
	 * onDestroy.
	 */
	private ViewType fromViewType;

	@Inject
	private ExceptionUtils exceptionUtils;
	@Inject
	private HttpUtils httpUtils;
	@Inject
	private TweetService tweetService;
	@Inject
	private TweetCommentService tweetCommentService;

	@ViewInject(id = R.id.loading)
	private ProgressBar ivLoading;

	private ExecutorProxy execProxy;

	/**
	 * Lazily creates the executor that runs post loading, praise, post deletion and vote requests.
	 * Comment paging, publishing and deletion use getExecutorService instead.
	 */
	private ExecutorProxy getExecutor() {
		if (execProxy == null) {
			execProxy = new ExecutorProxy();
		}
		return execProxy;
	}

	/**
	 * Renders emotion tags inside text as image spans. The copy popup also uses it to read text
	 * back out of a view.
	 */
	private ImageSpanUtils imageSpanUtils;

	@ViewInject(id = R.id.view_tweet_comment_content_listview)
	private RefreshListView lvContent;
	/**
	 * Created on the first showTweetView call. It stays null until then, which is how
	 * showTweetView tells the first load apart from a later redraw.
	 */
	private CommentAdapter adtCommentAdapter;

	@ViewInject(id = R.anim.circle)
	private Animation animLoading;
	/**
	 * True while a vote refresh task runs, so createTask starts at most one at a time. The task
	 * listener clears it on both success and failure.
	 */
	private boolean isRefreshVote;
	@ViewInject(id = R.id.view_footer_praise)
	private TextView praiseText;

	private TextView shareTv;

	private ImageView moreLoading;

	private TextView tv_more;

	private View footerView;

	@ViewInject(id = R.id.view_footer)
	private View footer;
	/**
	 * Reply prefix built when another user's comment is tapped. It is sent to the input screen
	 * only when doComment is called for a reply.
	 */
	private String replyStr;

	@ViewInject(id = R.id.view_footer_comment)
	private TextView commentText;
	@ViewInject(id = R.id.view_footer_transmit)
	private TextView transmitText;
	@ViewInject(id = R.id.view_footer_share)
	private TextView shareText;
	@ViewInject(id = R.id.view_footer_report)
	private TextView reportText;

	private HeaderView headerView;

	private TweetItem currentTweetItem;
	/**
	 * Index of the post in the shared feed list it came from, or -1 when unknown. doTransmit looks
	 * it up lazily when it is missing.
	 */
	private int tweetIndex = -1;

	/**
	 * Comments shown below the post, newest first. Adapter position p shows element p - 1, and
	 * every comment index field refers to this list.
	 */
	private List<TweetCommentItem> tweetCommentItems = new ArrayList<TweetCommentItem>();

	private Pager<TweetComment> pager;
	private TweetItemDetial tweetItemDetial;
	private TweetDetailViewPage viewPage;

	/**
	 * One-based page number of the last comment page requested. loadMoreData increments it before
	 * a request, and an empty or failed page decrements it again.
	 */
	private int currentPage = 1;

	private ExecutorService executorService;

	/**
	 * Comments per page. A page shorter than this switches the footer to its no-data state.
	 */
	protected static final int LIMIT = 15;

	@ViewInject(id = R.id.download_box)
	private View vFileDownload;
	@ViewInject(id = R.id.view_input)
	private View input;

	/**
	 * Input method service, used to hide the soft keyboard after a share.
	 */
	private InputMethodManager imm;

	/**
	 * Recording returned by the input screen. It is attached to the next published comment and
	 * cleared after a successful publish.
	 */
	private FoxAudio voice;

	private String tweetId;

	private IndexPoints points;

	/**
	 * Indexes into tweetCommentItems, with -1 meaning none: the comment being replied to or whose
	 * clip was tapped, the comment whose clip the player last loaded, and the comment picked for
	 * deletion.
	 */
	private int activeCommentIndex = -1;
	private int prevCommentIndex = -1;
	private int deleteCommentIndex = -1;

	private MediaDownloadManager mediaDownloadManager;

	private FoxConfirmDialog dialogExitWarning;
	private FoxConfirmDialog dialogDeleteCommentConfirm;
	private FoxConfirmDialog dialogCancelDownload;
	private FoxConfirmDialog dialogTweetDeleteConfirm;
	/**
	 * Attachment being downloaded and its saved and total byte counts. All three are reset when a
	 * download starts, succeeds or is cancelled.
	 */
	private FoxMedia currFile;
	private long currFileLength = 0;
	private long currFileTotalLength = 0;

	private AppContext appContext;

	/**
	 * Vote being answered and the chosen answer ids. Single choice stores one bare id. Multiple
	 * choice stores each id followed by a comma, e.g. "a,b,", and voteRunnable strips the last
	 * comma before sending.
	 */
	private String currentVoteId = null;
	private String selectedVoteIds = null;

	/**
	 * Player for comment voice clips only. The post's own audio uses the app's shared player.
	 */
	private MediaPlayer mediaPlayer;

	/**
	 * Pending praise request, kept so that onDestroy can interrupt it if it is still running.
	 */
	private Future<?> mFuture;
	private BitmapManager bitmapManager;
	private Animation praiseAnim;

	@ViewInject(id = R.id.widget_attachment_download_pb)
	private ProgressBar pbFileDownload;

	@ViewInject(id = R.id.widget_attachment_download_rate)
	private TextView tvFileDownloadRate;

	@ViewInject(id = R.id.widget_attachment_download_title)
	private TextView tvFileDownloadTitle;

	@ViewInject(id = R.id.widget_attachment_download_cancel)
	private ImageView ivFileDownloadCancel;

	@ViewInject(id = R.id.widget_attachment_download_icon)
	private ImageView ivFileDownloadIcon;

	@ViewInject(id = R.id.loading_box)
	private View vLoading;

	/**
	 * Spinner drawable shared between getView and the player listener, so whichever one started it
	 * can later stop it.
	 */
	public AnimationDrawable animVoiceLoading;
	/**
	 * Last playback second reported for the post's audio, mirrored into the seek bar.
	 */
	private int currentProgress;

	@ViewInject(id = R.id.recorder_bmp)
	private ImageView ivRecorderBmp;
	/**
	 * Seek bar value when the user began dragging, used to turn the drag into a forward or rewind
	 * distance. It is -1 before any drag.
	 */
	private int trackProgress = -1;
	/**
	 * Tells TweetCommentLoader and refreshTweetComment whether a page replaces the shown comments
	 * (refresh) or adds to them.
	 */
	private static final int ACTION_REFRESH = 0;
	private static final int ACTION_LOAD_MORE = 1;
	/**
	 * Seconds skipped by the fast forward and fast backward buttons.
	 */
	private static final int FAST_CHANGE_PROGRESS = 15;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_tweet_comment);
		appContext = (AppContext) getApplication();
		// Emotion images are drawn at the small input-emotion size for both width and height.
		imageSpanUtils = new ImageSpanUtils(this, EmotionUtils
				.getEmotionTags(), EmotionUtils.getEmotionNames(),
				getResources().getDimensionPixelSize(
						R.dimen.widget_chat_input_emotion_item_show_size_small),
				getResources()
						.getDimensionPixelSize(
								R.dimen.widget_chat_input_emotion_item_show_size_small));

		// Footer row that shows the loading, "more" or no-data text. Taps on it reach onClick,
		// which loads the next page only while the text reads "more".
		footerView = LayoutInflater.from(this).inflate(
				R.layout.list_footerview_layout, null);
		footerView.setBackgroundResource(R.color.white);
		moreLoading = (ImageView) footerView.findViewById(R.id.more_loading);
		tv_more = (TextView) footerView.findViewById(R.id.tv_more);
		tv_more.setText(R.string.loading);
		footerView.setOnClickListener(this);

		bitmapManager = appContext.getBitmapManager();

		lvContent.setHorizontalScroll(true);
		lvContent.setOnTaskDoingListener(this);
		// Any default footer is removed first, so this footer is the only one.
		lvContent.removeFooterView();
		lvContent.addFooterView(footerView);

		mediaDownloadManager = MediaDownloadManager.getInstance(this);
		// Turns download results into handler messages. Audio carries its own message code in
		// what1, set by the comment row that started it, so a finished comment clip reaches
		// playCommentAudio. Other files post a success message that shows a toast and opens the
		// file.
		mediaDownloadManager
				.setOnMediaDownloadListener(new OnMediaDownloadListener<FoxMedia>() {

					@Override
					public void onMediaDownloaded(FoxMedia media) {
						if (media instanceof FoxAudio) {
							tweetCommentHandler.sendEmptyMessage(media.what1);
						} else {
							Message msg = new Message();
							msg.what = R.id.VIEW_STATE_FILE_DOWNLOAD_SUCCESS;
							msg.obj = media;
							tweetCommentHandler.sendMessage(msg);
						}
					}

					@Override
					public void onMediaAlreadyExist(FoxMedia media) {
						hideDownloadView();

						if (media instanceof FoxAudio) {
							Message msg = new Message();
							msg.what = media.what1;
							msg.obj = media;
							tweetCommentHandler.sendMessage(msg);
						} else {
							try {
								FileUtils.openFile(media.getUri(),
										TweetCommentView.this);
							} catch (FileNotFoundException e) {
								FoxToast.showWarning(TweetCommentView.this,
										R.string.ex_file_not_found,
										Toast.LENGTH_SHORT);
							} catch (ActivityNotFoundException e) {
								FoxToast.showWarning(TweetCommentView.this,
										R.string.ex_file_not_open,
										Toast.LENGTH_SHORT);
							}
						}
					}
				});

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); // 实例化输入法控制对象
		// Enum.valueOf needs the extra to be the exact name of a ViewType constant and throws on
		// any other value.
		fromViewType = Enum.valueOf(ViewType.class, getIntent().getExtras()
				.getString("key_view_type"));
		if (fromViewType == null) {
			fromViewType = ViewType.MAIN;
		}

		// Exit warning: confirming finishes the activity, while cancelling only hides the dialog.
		dialogExitWarning = new FoxConfirmDialog(this,
				R.string.view_comment_exit_warning_title,
				R.string.view_comment_exit_warning_content);
		dialogExitWarning
				.setOnPositiveButtonClickListener(
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialogExitWarning.hide();
								finish();
							}
						})
				.setOnNegativeButtonClickListener(
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialogExitWarning.hide();
							}
						}).setPositiveButtonText(R.string.sys_exit_now)
				.setNegativeButtonText(R.string.sys_continue_edit);

		// Loading starts on a worker thread before the remaining dialogs are built. Its handler
		// messages still run only after onCreate returns, because both use the main thread.
		loadTweetItem();
		// Confirming deletes the comment at deleteCommentIndex, then hides the dialog.
		dialogDeleteCommentConfirm = new FoxConfirmDialog(this,
				R.string.item_tweet_comment_delete_confirm_title,
				R.string.item_tweet_comment_delete_confirm);
		dialogDeleteCommentConfirm
				.setOnPositiveButtonClickListener(
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								deleteComment();
								dialogDeleteCommentConfirm.hide();
							}
						})
				.setOnNegativeButtonClickListener(
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialogDeleteCommentConfirm.hide();
							}
						}).setPositiveButtonText(R.string.sys_delete_now)
				.setNegativeButtonText(R.string.sys_delete_cancel);
		// Confirming starts deleteTweet. On success the activity finishes, and onDestroy dismisses
		// this dialog.
		dialogTweetDeleteConfirm = new FoxConfirmDialog(this,
				R.string.item_tweet_delete_confirm_title,
				R.string.item_tweet_delete_confirm);
		dialogTweetDeleteConfirm
				.setOnPositiveButtonClickListener(
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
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
						}).setPositiveButtonText(R.string.sys_delete_now)
				.setNegativeButtonText(R.string.sys_delete_cancel);

		// Confirming cancels the running attachment download and removes its partial files.
		dialogCancelDownload = new FoxConfirmDialog(this,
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

		// Title row. showPublishView and hidePublishView switch its text between the sending and
		// detail titles.
		headerView = new HeaderView(this, ViewType.TWEET_COMMENT);
		headerView.onCreate(savedInstanceState);

		// The cancel icon asks before cancelling and names the file being downloaded.
		ivFileDownloadCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogCancelDownload.setContent(getString(
						R.string.file_download_cancel_content,
						currFile.getFileName()));
				dialogCancelDownload.show();
			}
		});

	}

	private void registerFooterClickListener() {
		// Shows the bottom action bar and wires its buttons by post type. Like and comment need
		// OperAuthorVerify, otherwise the join-class dialog opens. Decoration posts lose share,
		// forward and report. Share is kept only for a post with no vote and no metal, forward
		// only for ESSAY and SHARE posts, and report is hidden for ACTIVITY and CLASS_ALBUM posts
		// or when there is no post.
		footer.setVisibility(View.VISIBLE);
		praiseText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!appContext.OperAuthorVerify()) {
					UIhelper.showJoinClassDialog(TweetCommentView.this, null);
				} else {
					praise();
				}
			}
		});
		commentText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (appContext.OperAuthorVerify()) {
					doComment(false);
				} else {
					UIhelper.showJoinClassDialog(TweetCommentView.this, null);
				}

			}
		});

		if (currentTweetItem != null
				&& currentTweetItem.getTweetType() == Tweet.TweetType.DECORATION) {
			shareText.setVisibility(View.GONE);
			transmitText.setVisibility(View.GONE);
			reportText.setVisibility(View.GONE);
		} else {
			if (currentTweetItem != null
					&& (currentTweetItem.getVote() == null && currentTweetItem
							.getMetal() == null)) {
				shareText.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						doShare();

					}
				});
			} else {
				shareText.setVisibility(View.GONE);
			}

			if (currentTweetItem != null
					&& (currentTweetItem.getTweetType() == Tweet.TweetType.ESSAY || currentTweetItem
							.getTweetType() == Tweet.TweetType.SHARE)) {
				transmitText.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						doTransmit();

					}
				});
			} else {
				transmitText.setVisibility(View.GONE);
			}
			if (currentTweetItem == null
					|| (currentTweetItem.getTweetType() == Tweet.TweetType.ACTIVITY || currentTweetItem
							.getTweetType() == Tweet.TweetType.CLASS_ALBUM)) {
				reportText.setVisibility(View.GONE);
			} else {
				reportText.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						doReport();
					}
				});
			}
		}
	}

	private void doReport() {
		// Opens the report screen for the post. The target uid is the post photo's id when there
		// is a photo, otherwise the post's uid, and the type is sent in lower case.
		Intent it = new Intent(this, ReportView.class);
		it.putExtra("key_tweet_id", currentTweetItem.getId());
		it.putExtra("key_target_uid", currentTweetItem.getPhoto() == null ? currentTweetItem.getUid()
				: currentTweetItem.getPhoto().getId());
		it.putExtra("key_tweet_type", currentTweetItem.getTweetType()
				.toString().toLowerCase());
		startActivity(it);
	}

	private void doTransmit() {
		// Forwarding needs the post's index in its feed list. When the post came in without one,
		// it is looked up by equality in the square or main list. If it is still -1, for example
		// for a post opened from another screen, nothing opens.
		if (appContext.OperAuthorVerify()) {
			if (tweetIndex == -1 && currentTweetItem != null) {
				if (fromViewType == ViewType.SQUARE) {
					tweetIndex = appContext.getSquareTweetItems().indexOf(
							currentTweetItem);
				} else {
					tweetIndex = appContext.getTweetItems().indexOf(
							currentTweetItem);
				}
			}
			if (tweetIndex != -1) {
				Intent intent = new Intent(this, ShareView.class);
				intent.putExtra("key_tweet_index", tweetIndex);
				intent.putExtra("key_view_type", fromViewType.toString());
				startActivity(intent);
			}
		} else {
			UIhelper.showJoinClassDialog(this, null);
		}
	}

	private void loadTweetItem() {
		// Runs loadTweetRunnable on the worker executor. Pull-to-refresh calls this again.
		getExecutor().execute(loadTweetRunnable);

	}

	/**
	 * Worker-thread load: resolves currentTweetItem once, fetches the post's detail, then queues
	 * the first comment page.
	 */
	private Runnable loadTweetRunnable = new Runnable() {

		@Override
		public void run() {
			// Only the first run resolves the post. A pull-to-refresh finds it already set and
			// goes straight to the detail fetch.
			if (currentTweetItem == null) {
				if (fromViewType == ViewType.MAIN) {
					// MAIN and SQUARE read the post from the app's shared list by index and tag
					// its data type. An index past the end, e.g. 3 in a list of 3 (2 < 3), ends
					// the load with nothing shown.
					tweetIndex = getIntent().getIntExtra("key_tweet_index", -1);
					if (appContext.getTweetItems().size() - 1 < tweetIndex) {
						return;
					} else {
						currentTweetItem = appContext.getTweetItems().get(
								tweetIndex);
						currentTweetItem.setDataType("type_tweet");
						tweetId = currentTweetItem.getId();
						tweetCommentHandler
								.sendEmptyMessage(R.id.VIEW_STATE_TWEETS_LOAD_SUCCESS);
					}
				} else if (fromViewType == ViewType.SQUARE) {
					tweetIndex = getIntent().getIntExtra("key_tweet_index", -1);
					if (appContext.getSquareTweetItems().size() - 1 < tweetIndex) {
						return;
					} else {
						currentTweetItem = appContext.getSquareTweetItems()
								.get(tweetIndex);
						currentTweetItem
								.setDataType("type_square");
						tweetId = currentTweetItem.getId();
						tweetCommentHandler
								.sendEmptyMessage(R.id.VIEW_STATE_TWEETS_LOAD_SUCCESS);
					}
				} else if (fromViewType == ViewType.CLASS_PICTURE) {
					// Other sources pass the post itself in the intent, keep it in the app
					// context, or pass only an id, module and type that are looked up on the
					// server. A failed lookup shows the error and closes the screen.
					currentTweetItem = (TweetItem) getIntent()
							.getSerializableExtra("key_tweet_entry");
					tweetId = currentTweetItem.getId();
					tweetCommentHandler
							.sendEmptyMessage(R.id.VIEW_STATE_TWEETS_LOAD_SUCCESS);
				} else if (fromViewType == ViewType.USER_CENTER) {
					currentTweetItem = appContext.getTempTweetItem();
					tweetId = currentTweetItem.getId();
					tweetCommentHandler
							.sendEmptyMessage(R.id.VIEW_STATE_TWEETS_LOAD_SUCCESS);
				} else {
					String tId = getIntent().getExtras()
							.getString("key_tweet_id");
					String module = getIntent().getExtras().getString(
							"key_tweet_module");
					String tweetType = getIntent().getExtras().getString(
							"key_tweet_type");
					try {
						Tweet tweet = tweetService.findTweetBy(appContext
								.getHost().getId(), tId, module,
								TweetCommentView.this);
						currentTweetItem = new TweetItem(tweet);
						currentTweetItem.setTweetType(Tweet.TweetType
								.getByName(tweetType));
						tweetId = currentTweetItem.getId();
					} catch (Exception e) {
						e.printStackTrace();
						sendErrorMessage(e.getMessage());
						finish();
						return;
					}
				}
			}

			try {
				// The detail carries the counts, like state, extra content and liked users. If it
				// cannot be fetched, the error is shown and the screen finishes.
				tweetItemDetial = tweetService.loadTweetItemDetials(appContext
						.getHost().getId(), tweetId, TweetCommentView.this);
			} catch (Exception e) {
				e.printStackTrace();
				sendErrorMessage(e.getMessage());
				finish();
				return;
			}

			// An unsuccessful detail means the post is gone. The user is told, the post is removed
			// from the list it came from, and the screen finishes.
			if (tweetItemDetial != null && !tweetItemDetial.getSuccess()) {
				sendErrorMessage(getString(R.string.view_comment_tweet_deleted));
				if (fromViewType == ViewType.MAIN) {
					appContext.getTweetItems().remove(tweetIndex);
					reflushCache();
				} else {
					if (fromViewType == ViewType.SQUARE) {
						appContext.getSquareTweetItems().remove(tweetIndex);
					}
				}
				finish();
			} else {
				// Server values win. When either count differs, both counts and the like state are
				// copied onto the shared item.
				if (currentTweetItem != null
						&& (currentTweetItem.getCommentsCount() != tweetItemDetial
								.getCommentCount() || currentTweetItem
								.getPraiseCount() != tweetItemDetial
								.getLikeCount())) {
					currentTweetItem.setCommentsCount(tweetItemDetial
							.getCommentCount());
					currentTweetItem.setPraiseCount(tweetItemDetial
							.getLikeCount());
					currentTweetItem.setLove(tweetItemDetial.isLove());
				}
			}
			// Redraws with the fresh detail, then loads the first comment page. Paths that
			// resolved the post locally already sent this message once above, so the post shows
			// before its detail arrives.
			tweetCommentHandler
					.sendEmptyMessage(R.id.VIEW_STATE_TWEETS_LOAD_SUCCESS);

			loadTweetCommentItems(ACTION_REFRESH);
		}
	};

	private void loadTweetCommentItems(final int action) {
		// With no post or no post id, FAIL is posted instead of loading, and the handler then
		// rolls currentPage back.
		if (currentTweetItem != null
				&& !StringUtils.isEmpty(currentTweetItem.getId())) {

			getExecutorService().execute(new TweetCommentLoader(action));
		} else {
			tweetCommentHandler
					.sendEmptyMessage(R.id.VIEW_STATE_LOAD_TWEET_COMMENTS_FAIL);
		}
	}

	/**
	 * Fetches page currentPage on the single-thread comment executor, so page loads, publishes and
	 * deletions run one at a time in the order they were queued.
	 */
	private class TweetCommentLoader implements Runnable {
		int action;

		private TweetCommentLoader(int action) {
			this.action = action;
		}

		@Override
		public void run() {
			// A new Pager is made for each run, with LIMIT items per page and the current page
			// number. The service fills its content.
			pager = new Pager<TweetComment>(LIMIT, currentPage);
			try {
				tweetCommentService.loadTweetComments(appContext.getHost()
						.getId(), currentTweetItem.getId(), pager,
						TweetCommentView.this);
			} catch (Exception e) {
				// On failure the message is shown and FAIL is posted, which undoes the page
				// increment.
				sendErrorMessage(e.getMessage());
				tweetCommentHandler
						.sendEmptyMessage(R.id.VIEW_STATE_LOAD_TWEET_COMMENTS_FAIL);
				return;
			}
			// A non-empty page goes to refreshTweetComment with the action in arg1. An empty page
			// posts NO_MORE, which decrements currentPage, so the next tap asks for the same page
			// again.
			if (!CollectionUtils.isEmpty(pager.getContent())) {
				Message msg = tweetCommentHandler.obtainMessage(
						R.id.VIEW_STATE_LOAD_TWEET_COMMENTS_SUCCESS,
						pager.getContent());
				msg.arg1 = action;
				msg.sendToTarget();
			} else {
				tweetCommentHandler
						.sendEmptyMessage(R.id.VIEW_STATE_TWEETS_NO_MORE);
			}
			// Hands the activity's comment list to the post item.
			currentTweetItem.setTweetCommentItems(tweetCommentItems);
		}
	}

	private void refreshTweetComment(int action, List<TweetComment> comments) {
		// Runs on the main thread. A page with fewer than LIMIT comments, e.g. 7 of 15, switches
		// the footer to no data, while exactly 15 keeps "more" even if nothing follows. A refresh
		// first clears the post's lists. Each comment is added only if not already present, so a
		// page fetched twice adds nothing. The comments are then sorted newest first and, after a
		// refresh, written back to the feed caches.
		if (comments.size() < LIMIT) {
			noMoreDatas();
		}
		if (action == ACTION_REFRESH) {
			currentTweetItem.getTweetCommentItems().clear();
			currentTweetItem.getComments().clear();
		}

		for (TweetComment comment : comments) {
			if (comment != null) {
				if (!currentTweetItem.getComments().contains(comment)) {
					currentTweetItem.getComments().add(comment);
				}
				TweetCommentItem tweetCommentItem = new TweetCommentItem(comment);
				if (!tweetCommentItems.contains(tweetCommentItem)) {
					tweetCommentItems.add(tweetCommentItem);
				}
			}
		}
		sortCommentsDesc();
		if (action == ACTION_REFRESH) {
			reflushCaches();
		}
	}

	private void noMoreDatas() {
		// Stops the footer spinner and shows the no-data text. That text also makes onClick ignore
		// later footer taps.
		moreLoading.clearAnimation();
		moreLoading.setVisibility(View.GONE);
		tv_more.setText(getString(R.string.not_found_data));
	}

	private void showTweetView() {
		// The first call builds the adapter and sets the like button, page indicator and footer
		// actions. Later calls only redraw. The handler calls this both when the post loads and
		// after each comment page.
		if (adtCommentAdapter == null) {
			adtCommentAdapter = new CommentAdapter();
			lvContent.setAdapter(adtCommentAdapter);
			if (currentTweetItem != null && currentTweetItem.isLove()) {
				praiseText.setText(R.string.praised);
				praiseText.setCompoundDrawablesRelativeWithIntrinsicBounds(0,
						R.drawable.ic_praised, 0, 0);
			}
			if (viewPage != null) {
				viewPage.attachPageChangeListener(points);
			}
			registerFooterClickListener();
		} else {
			showTweetCommentsView();
		}
	}

	private void showTweetCommentsView() {
		// Redraws all rows. It does nothing before the adapter exists.
		if (adtCommentAdapter != null) {
			adtCommentAdapter.notifyDataSetChanged();
		}
	}

	private XxinMediaPlayer<TweetItem> getMediaPlayerInstance() {
		return appContext.getOpenMediaPlayer();
	}

	public void play() {
		// Toggles the post's audio on the shared player. While another source is playing, the
		// player switches to this post. While this post is playing, or no source is bound, it
		// pauses. When the player is idle, it binds this post and starts.
		if (getMediaPlayerInstance().isPlaying()) {
			if (getMediaPlayerInstance().getBindedAudioSource() != null
					&& getMediaPlayerInstance().getBindedAudioSource() != currentTweetItem) {
				getMediaPlayerInstance().bindAudioSource(currentTweetItem);
				getMediaPlayerInstance().play();
			} else {
				getMediaPlayerInstance().pause();
			}
		} else {
			getMediaPlayerInstance().bindAudioSource(currentTweetItem);
			getMediaPlayerInstance().play();
		}

	}

	private void playAudio() {
	}

	private void stopAudio() {
		// Stops any comment clip, marks the post's audio READY, passes the post to the app's audio
		// service with code 2, and redraws.
		stopCommentAudio(activeCommentIndex);
		if (currentTweetItem != null) {
			currentTweetItem.setVoiceState(MediaState.READY);
			appContext.startAudioService(2, currentTweetItem);
			showTweetCommentsView();
		}
	}

	private void praise() {
		// Starts a like toggle unless the app-wide map holds another state than absent or FINISHED
		// for this post id; RUNNING blocks it. The future is kept so onDestroy can interrupt it.
		ThreadStatus status = appContext.getPraiseIdMap().get(
				currentTweetItem.getId());
		if (currentTweetItem != null
				&& (status == null || status == ThreadStatus.FINISHED)) {
			mFuture = this.getExecutor().submit(praiseRunnable);
		}
	}

	/**
	 * Marks the post RUNNING and sends the toggle. On success it takes the server's count, flips
	 * the like state and updates the liked-users list. On failure the map entry is removed, so the
	 * user can try again.
	 */
	private Runnable praiseRunnable = new Runnable() {

		@Override
		public void run() {
			appContext.getPraiseIdMap().put(
					currentTweetItem.getId(), ThreadStatus.RUNNING);
			int praiseCount;
			try {
				praiseCount = tweetService.praise(
						appContext.getHost().getId(),
						currentTweetItem.getModule(), currentTweetItem.getId(),
						TweetCommentView.this);
			} catch (Exception e) {
				appContext.getPraiseIdMap().remove(currentTweetItem.getId());
				sendErrorMessage(getString(R.string.ex_tweet_praise_prefix,
						e.getMessage()));
				return;
			}
			currentTweetItem.setPraiseCount(praiseCount);
			// The new state is the opposite of the current one. The host is put first in the liked
			// users when the post becomes liked, and removed by equality when it is unliked.
			boolean isLove = !currentTweetItem.isLove();
			currentTweetItem.setLove(!currentTweetItem.isLove());
			if (isLove) {
				currentTweetItem.getLikeUsers().add(
						0,
						new LikeUser(appContext.getHost().getId(), appContext
								.getHost().getName(), null));
			} else {
				currentTweetItem.getLikeUsers().remove(
						new LikeUser(appContext.getHost().getId(), appContext
								.getHost().getName(), null));
			}
			// Writes the change to the app caches before the main thread updates the row.
			appContext.frushCacheWithType(currentTweetItem);
			reflushCache();
			tweetCommentHandler
					.sendEmptyMessage(R.id.VIEW_STATE_PRAISE_SUCCESS);

		}
	};

	private void deleteComment() {
		// Shows the sending state and deletes tweetCommentItems[deleteCommentIndex] on the comment
		// executor. The index is checked again on the worker, because the list can change while
		// the job waits. An index now out of range shows the failure text without calling the
		// service.
		showPublishView();
		if (deleteCommentIndex >= 0
				&& deleteCommentIndex < tweetCommentItems.size()) {
			getExecutorService().execute(
					new Runnable() {
						public void run() {
							try {
								if (deleteCommentIndex >= tweetCommentItems
										.size()) {
									sendErrorMessage(getString(
											R.string.item_tweet_comment_delete_fail,
											getString(R.string.common_please_try)));
									return;
								}
								tweetCommentService
										.deleteTweetComment(
												appContext.getHost().getId(),
												tweetCommentItems
														.get(deleteCommentIndex),
												TweetCommentView.this);

								// The shown comments change on the main thread, where the list
								// reads them, before the success message.
								runOnUiThread(new Runnable() {
									public void run() {
										if (deleteCommentIndex != -1
												&& deleteCommentIndex <= currentTweetItem
														.getComments().size() - 1) {
											currentTweetItem.getTweetCommentItems()
													.remove(deleteCommentIndex);
											currentTweetItem.getComments().remove(
													deleteCommentIndex);
										}
									}
								});
								// The local count drops by one but never below zero: 3 becomes 2,
								// and 0 stays 0.
								currentTweetItem
										.setCommentsCount(currentTweetItem
												.getCommentsCount() - 1 < 0 ? 0
												: currentTweetItem
														.getCommentsCount() - 1);
								reflushCaches();
								tweetCommentHandler
										.sendEmptyMessage(R.id.VIEW_STATE_COMMENT_DELETE_SUCCESS);
							} catch (TweetCommentException e) {
								e.printStackTrace();
								sendErrorMessage(getString(
										R.string.item_tweet_comment_delete_fail,
										e.getMessage()));
							} catch (HttpException e) {
								e.printStackTrace();
								sendErrorMessage(getString(
										R.string.item_tweet_comment_delete_fail,
										e.getMessage()));
							}
						}
					});

		} else {
			// With no valid index, the user is warned and the sending state ends.
			FoxToast.showWarning(this, R.string.ex_tweet_comment_not_found,
					Toast.LENGTH_SHORT);
			hidePublishView();
		}

	}

	private void deleteTweet() {
		// Runs deleteRunnable on the worker executor. Both delete dialogs call this.
		getExecutor().execute(deleteRunnable);
	}

	private Runnable deleteRunnable = new Runnable() {

		@Override
		public void run() {
			// Deletes on the server first. On failure the error is shown and nothing local
			// changes.
			try {
				tweetService.deleteTweet(appContext.getHost().getId(),
						currentTweetItem, TweetCommentView.this);
			} catch (TweetException e) {
				e.printStackTrace();
				sendErrorMessage(e.getMessage());
				return;
			} catch (HttpException e) {
				e.printStackTrace();
				sendErrorMessage(e.getMessage());
				return;
			}
			// Removes the tweet from the feed list it came from, if that list holds it (a
			// screen that opened it by itself, such as a user's space, has no index in it).
			if (fromViewType == ViewType.SQUARE) {
				appContext.getSquareTweetItems().remove(currentTweetItem);
			} else {
				appContext.getTweetItems().remove(currentTweetItem);
			}

			// The cache is then flushed, and the success message shows a toast and closes the
			// screen.
			reflushCache();
			tweetCommentHandler
					.sendEmptyMessage(R.id.VIEW_STATE_DELETE_SUCCESS);

		}
	};

	private void onTweetPraisedSuccessful() {
		// Main-thread end of a like toggle. It updates the visible row, picks the toast from the
		// new state, and marks the post FINISHED so praise accepts the next tap.
		showPraiseAnimation();
		if (currentTweetItem.isLove()) {
			FoxToast.showToast(this, R.string.item_tweet_praise_success,
					Toast.LENGTH_SHORT);
		} else {
			FoxToast.showToast(this,
					R.string.item_tweet_cancel_praise_success,
					Toast.LENGTH_SHORT);
		}
		appContext.getPraiseIdMap().put(currentTweetItem.getId(),
				ThreadStatus.FINISHED);
	}

	private void showPraiseAnimation() {
		// Updates the post row in place instead of redrawing the list. The post sits at list
		// position 1, and getChildAt counts from the first visible row, so the child index is 1 -
		// firstVisible. A first visible row of 0 gives child 1, 1 gives child 0, and 2 gives -1,
		// which returns null and skips the update.
		if (tweetItemDetial != null) {
			int firstVisible = lvContent.getFirstVisiblePosition();
			int off = 0 - firstVisible + 1;
			View tempView = lvContent.getChildAt(off);
			if (tempView != null) {
				TextView likeUserText = (TextView) tempView
						.findViewById(R.id.like_user_text);
				Button btnPraise = (Button) tempView
						.findViewById(R.id.item_tweet_praise);
				if (btnPraise != null) {
					// The footer button and the row's own button both follow the new like state.
					if (currentTweetItem.isLove()) {
						praiseText.setText(R.string.praised);
						praiseText
								.setCompoundDrawablesRelativeWithIntrinsicBounds(
										0, R.drawable.ic_praised, 0, 0);
						btnPraise.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.ic_praise_p, 0, 0, 0);
					} else {
						praiseText.setText(R.string.praise);
						praiseText
								.setCompoundDrawablesRelativeWithIntrinsicBounds(
										0, R.drawable.ic_praise, 0, 0);
						btnPraise.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.ic_praise_n, 0, 0, 0);
					}
					btnPraise.setText("" + currentTweetItem.getPraiseCount());

					// 处理赞列表
					String likeUserList = "";
					if (CollectionUtils.isEmpty(currentTweetItem
							.getLikeUsers())) {
						likeUserText.setVisibility(View.GONE);
					} else {
						// Names are joined by putting a comma before each one and then dropping
						// the first character: A and B give ",A,B", then "A,B".
						for (LikeUser user : currentTweetItem.getLikeUsers()) {
							likeUserList += "," + user.getName();
						}
						likeUserList = likeUserList.substring(1);

						likeUserText.setVisibility(View.VISIBLE);
						likeUserText.setText(Html.fromHtml(likeUserList));

					}
					// The joined text, or "" when nobody likes the post, is stored in the detail,
					// so a later getView shows the same list.
					tweetItemDetial.setLikeUser(likeUserList);
				}
			}
		}
	}

	private Animation getPraiseAnimtion() {
		if (praiseAnim == null) {
			praiseAnim = AnimationUtils.loadAnimation(appContext,
					R.anim.applaud_anim);
		}
		return praiseAnim;
	}

	private void onTweetDeletedSuccessful() {
		FoxToast.showToast(this, R.string.item_tweet_delete_successful,
				Toast.LENGTH_SHORT);
		finish();
	}

	private void onTweetCommentDeleteSuccessful() {
		// A comment playing after the deleted one moves up one index, e.g. 4 becomes 3 when 2 is
		// deleted. If prevCommentIndex then equals deleteCommentIndex, e.g. both are 2, the
		// comment player is stopped.
		if (prevCommentIndex > deleteCommentIndex)
			prevCommentIndex--;
		if (prevCommentIndex == deleteCommentIndex) {
			stopCommentAudio();
		}
		hidePublishView();
		FoxToast.showToast(this, R.string.item_tweet_comment_delete_successful,
				Toast.LENGTH_SHORT);
		showTweetCommentsView();
	}

	private void showPublishView() {
		// Busy state used while publishing or deleting a comment: the header reads "sending" and
		// the loading box is shown.
		headerView.setTitle(R.string.view_tweet_publish_sending);
		vLoading.setVisibility(View.VISIBLE);
	}

	private void hidePublishView() {
		headerView.setTitle(R.string.view_title_tweets_detail);
		vLoading.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		footer.setVisibility(View.VISIBLE);
		if (requestCode == 1 && resultCode == RESULT_OK) {
			boolean sendFlag = data.getBooleanExtra("sendFlag", false);
			String words = data.getStringExtra("words");
			if (sendFlag) {
				// The recording is stored in the field that publishComment reads.
				voice = (FoxAudio) data.getSerializableExtra("voice");
				if (appContext.OperAuthorVerify()) {
					publishComment(words);
				} else {
					UIhelper.showJoinClassDialog(this, null);
				}
			}
		}

	}

	private void doComment(boolean isTranst) {
		// Stops the post's audio and any comment clip before opening the input screen, so nothing
		// plays behind it. isTranst marks a reply, and only then is replyStr sent as the prefix.
		stopAudio();
		stopCommentAudio(activeCommentIndex);
		Intent intent = new Intent(this, ViewSoftInput.class);
		footer.setVisibility(View.GONE);
		if (isTranst) {
			intent.putExtra("replyStr", replyStr);
		}
		intent.putExtra("id", currentTweetItem.getId());
		startActivityForResult(intent, 1);
		overridePendingTransition(-1, -1);
	}

	private void doShare() {

		// Builds a one-key share of the post. The title comes from the owner, the class (for
		// students) and the post title. The text comes from the words with face images replaced
		// and markup removed. The image is a cached picture, and the link is the post's share URL.
		// Results come back through shareHandlerMsg.
		if (currentTweetItem == null) {
			tweetCommentHandler.sendEmptyMessage(VIEW_SHARE_FAIL);
		} else {
			if (appContext.OperAuthorVerify()) {
				OnekeyShare oks = new OnekeyShare();
				String title;
				if ("student".equals(currentTweetItem.getRole())
						&& !StringUtils.isEmpty(currentTweetItem.getClassName())) {

					// Html.fromHtml(...).toString() turns tags and entities in names and titles
					// into plain text.
					title = Html.fromHtml(
							currentTweetItem.getOwenerName() + " ("
									+ currentTweetItem.getClassName() + ")  "
									+ currentTweetItem.getTitle()).toString();
				} else {
					title = Html.fromHtml(
							currentTweetItem.getOwenerName() + " "
									+ currentTweetItem.getTitle()).toString();
				}

				oks.setTitle(title);
				String text = currentTweetItem.getWords();
				text = StringUtils.replaceFaceImage(text);
				String defautlText = getResources().getString(
						R.string.from_app_name);
				String detail = Html.fromHtml(text).toString();
				String imagePath = Constants
						.getDefaultLanucherBitmapPath(TweetCommentView.this);
				// A forward with no words of its own falls back to the words of the post it
				// forwards.
				if (currentTweetItem.getTweetType() == Tweet.TweetType.SHARE) {
					String defaultStr = currentTweetItem.getReferedTweet()
							.getWords();
					if (StringUtils.isEmpty(detail)) {
						detail = defaultStr;
					}
				}
				List<FoxBitmap> bitmaps = currentTweetItem.getPictures();
				if (!CollectionUtils.isEmpty(bitmaps)) {
					String picUrl;
					// One picture uses its full-size URL, and several pictures use the thumbnail
					// of the first. Either URL is only a key into the disk cache. When the lookup
					// gives an empty path, the launcher bitmap is used instead.
					if (bitmaps.size() == 1) {
						picUrl = Constants.buildPictureUrl(httpUtils.getHost()
								+ "xiaoxun/", bitmaps
								.get(0));
					} else {
						picUrl = Constants.buildThumbPictureUrl(
								httpUtils.getHost()
										+ "xiaoxun/",
								bitmaps.get(0));
					}

					imagePath = bitmapManager.getBitmapFilePathFromDiskCache(
							picUrl);
				}
				if (StringUtils.isEmpty(imagePath)) {
					imagePath = Constants
							.getDefaultLanucherBitmapPath(TweetCommentView.this);
				}
				oks.setImagePath(imagePath);
				oks.setText(detail);

				oks.setShareContentCustomizeCallback(new WeXinShareContentCustomizeCallbackImpl(
						detail, defautlText));

				String shareUrl = Constants.buildShareUrl(httpUtils.getHost()
						+ "xiaoxun/", currentTweetItem
						.getId());
				oks.setUrl(shareUrl);

				// Silent mode with a custom callback: errors and completions post share messages,
				// and a cancel does nothing.
				oks.setSilent(true);
				oks.setCallback(new WexinCustomPlatformActionListener(
						new WexinCustomCallback() {

							@Override
							public void onError(Platform plat) {
								shareHandlerMsg(plat, VIEW_SHARE_FAIL);
							}

							@Override
							public void onComplete(Platform plat) {
								shareHandlerMsg(plat, VIEW_SHARE_SUCCESS);

							}

							@Override
							public void onCancel(Platform plat) {

							}
						}));
				oks.show(TweetCommentView.this);
			} else {
				UIhelper.showJoinClassDialog(this, null);
			}

		}

	}

	private void publishComment(final String words) {
		// Builds the comment on the comment executor with a local UUID, the host's name and photo,
		// the post, and an optional parent and voice, then publishes it. The server's id replaces
		// the UUID before the comment is added to the post and the count goes up by one.
		showPublishView();
		getExecutorService().execute(new Runnable() {
			@Override
			public void run() {
				final TweetComment comment = new TweetComment();
				comment.setId(StringUtils.getUUID());
				comment.setChildren(null);
				comment.setContent(words);
				comment.setCreateDate(new Date());
				comment.setModule("feed");
				FoxBitmap photo = appContext.getHost().getPhoto();
				if (photo != null) {
					comment.setPhotoJson(appContext.expandGson()
							.toJson(photo));
				}
				comment.setTweet(currentTweetItem.toTweet());
				comment.setPublisherName(appContext.getHost().getName());
				// The reply target is the comment at activeCommentIndex when that index is in
				// range. Otherwise the comment is top-level and every reply field is null.
				if (activeCommentIndex > -1 && !tweetCommentItems.isEmpty()
						&& activeCommentIndex < tweetCommentItems.size()) {
					TweetCommentItem parent = tweetCommentItems
							.get(activeCommentIndex);
					comment.setParent(parent);
					comment.setParentId(parent.getId());
					comment.setReplyName(parent.getPublisherName());
					// The reply uid is the parent's photo id, or null when the parent has no
					// photo.
					comment.setReplyUid(parent.getPhoto() == null ? null : parent.getPhoto().getId());
				} else {
					comment.setParent(null);
					comment.setParentId(null);
					comment.setReplyName(null);
					comment.setReplyUid(null);
				}
				if (voice != null) {
					comment.setVoiceJson(appContext.expandGson().toJson(voice));
				}
				String commentId;
				try {
					commentId = tweetCommentService.publishComment(appContext
							.getHost().getId(), comment, TweetCommentView.this);
				} catch (TweetCommentException e) {
					sendErrorMessage(getString(
							R.string.ex_tweet_comment_publish_prefix,
							e.getMessage()));
					e.printStackTrace();
					return;
				} catch (HttpException e) {
					sendErrorMessage(getString(
							R.string.ex_tweet_comment_publish_prefix,
							e.getMessage()));
					e.printStackTrace();
					return;
				}
				comment.setId(commentId);
				final TweetCommentItem tci = new TweetCommentItem(comment);
				currentTweetItem.addTweetCommentItem(tci);
				currentTweetItem.setCommentsCount(currentTweetItem
						.getCommentsCount() + 1);
				reflushCaches();
				tweetCommentHandler
						.sendEmptyMessage(R.id.VIEW_STATE_COMMENT_PUBLISH_SUCCESS);
			}
		});
	}

	private void onTweetCommentPublishedSuccessful() {
		// Clears the reply target and adds one to a set prevCommentIndex (2 becomes 3, while -1
		// stays -1). It drops the sent recording so the next comment starts without one, scrolls
		// to the top and leaves the sending state.
		showTweetCommentsView();
		if (activeCommentIndex > -1) {
			activeCommentIndex = -1;
		}
		if (prevCommentIndex > -1) {
			prevCommentIndex = prevCommentIndex + 1;
		}
		voice = null;
		lvContent.setSelection(0);
		hidePublishView();
	}

	private void sendErrorMessage(String errorMsg) {
		// Works from any thread: the text travels to the main thread in a TWEETS_ERROR message.
		Message msg = new Message();
		msg.what = R.id.VIEW_STATE_TWEETS_ERROR;
		msg.obj = errorMsg;
		tweetCommentHandler.sendMessage(msg);
	}

	private void showErrorMessage(String errorMsg) {
		// Also ends the sending state, so a failed publish or delete releases the screen.
		hidePublishView();
		FoxToast.showWarning(this, errorMsg, Toast.LENGTH_SHORT);
	}

	private void sortCommentsDesc() {
		// Sorts newest first. The comparator checks the sign of the millisecond difference instead
		// of casting it to int, which could overflow. For example, lhs at 2000 and rhs at 1000
		// give 1000 > 0, so the result is -1 and lhs goes first. Equal times give 0, and
		// Collections.sort is stable, so those comments keep their order.
		Comparator<TweetCommentItem> comparator = new Comparator<TweetCommentItem>() {

			@Override
			public int compare(TweetCommentItem lhs, TweetCommentItem rhs) {
				return (lhs.getCreateDate().getTime()
						- rhs.getCreateDate().getTime() < 0) ? 1
						: (lhs.getCreateDate().getTime()
								- rhs.getCreateDate().getTime() > 0) ? -1 : 0;
			}

		};
		Collections.sort(tweetCommentItems, comparator);
	}

	private void onFileDownloadSuccess(FoxMedia media) {
		// Opens the file once it is saved, then resets the download state so the next attachment
		// starts from zero.
		FoxToast.showToast(this,
				getString(R.string.file_download_success, media.getFileName()),
				Toast.LENGTH_SHORT);
		try {
			FileUtils.openFile(media.getUri(), TweetCommentView.this);
		} catch (FileNotFoundException e) {
			FoxToast.showWarning(this, R.string.ex_file_not_found,
					Toast.LENGTH_SHORT);
		} catch (ActivityNotFoundException e) {
			FoxToast.showWarning(this, R.string.ex_file_not_open,
					Toast.LENGTH_SHORT);
		}
		currFile = null;
		currFileLength = 0L;
		currFileTotalLength = 0L;
		vFileDownload.setVisibility(View.GONE);
	}

	private void vote() {
		// Nothing is sent when no vote or no answer is chosen. The voting flag is cleared so the
		// button works again, and a warning is shown.
		if (StringUtils.isEmpty(currentVoteId)
				|| StringUtils.isEmpty(selectedVoteIds)) {
			currentTweetItem.setVoting(false);
			showTweetCommentsView();
			FoxToast.showWarning(this, R.string.ex_vote_msg_not_found,
					Toast.LENGTH_SHORT);
			return;
		}
		getExecutor().execute(voteRunnable);
	}

	private Runnable voteRunnable = new Runnable() {

		@Override
		public void run() {
			// Multiple-choice ids end with a comma, which is removed for the request: "a,b,"
			// becomes "a,b".
			if (selectedVoteIds.endsWith(",")) {
				selectedVoteIds = selectedVoteIds.substring(0,
						selectedVoteIds.length() - 1);
			}
			Vote vote;
			try {
				vote = tweetService.vote(appContext.getHost().getId(),
						currentVoteId, selectedVoteIds, TweetCommentView.this);
			} catch (TweetException e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.obj = e.getMessage();
				msg.what = R.id.VIEW_STATE_VOTE_FAIL;
				tweetCommentHandler.sendMessage(msg);
				return;
			} catch (HttpException e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.obj = e.getMessage();
				msg.what = R.id.VIEW_STATE_VOTE_FAIL;
				tweetCommentHandler.sendMessage(msg);
				return;
			}
			Message msg = new Message();
			msg.obj = vote;
			msg.what = R.id.VIEW_STATE_VOTE_SUCCESS;
			tweetCommentHandler.sendMessage(msg);
		}
	};

	private void onVoteSuccess(Vote vote) {
		// Stores the vote returned by the server, clears the voting flag and the selection, and
		// writes the change to the cache.
		currentTweetItem.setVoting(false);
		currentTweetItem.setVote(vote);
		showTweetCommentsView();
		reflushCache();
		selectedVoteIds = null;
		currentVoteId = null;
	}

	private void onVoteFail(String errorMsg) {
		// Keeps the selection and puts back the trailing comma the runnable removed, so "a,b"
		// becomes "a,b," again. A single-choice id also gains one.
		currentTweetItem.setVoting(false);
		showTweetCommentsView();
		selectedVoteIds += ",";
		FoxToast.showWarning(this, errorMsg, Toast.LENGTH_SHORT);
	}

	@Override
	protected void onResume() {

		// Registers for audio actions and player events each time the screen is shown. onDestroy
		// unbinds the player listener.
		appContext.addAudioListenner(this);
		headerView.setTitle(R.string.view_title_tweets_detail);
		StatService
				.trackBeginPage(this, getString(R.string.comment));
		super.onResume();
		appContext.bindPlayerListener(mediaplayerListener);
	}

	@Override
	protected void onPause() {
		StatService.trackEndPage(this, getString(R.string.comment));
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// When opened from MAIN or SQUARE, only comment audio stops and the post's shared playback
		// keeps running. CLASS_PICTURE hands the item back to the app context, and other sources
		// stop the post's audio as well. Dialogs are dismissed, a running praise is interrupted,
		// and the post id's entry is removed from shared preferences.
		appContext.unbindPlayerListener(mediaplayerListener);
		if (fromViewType == null || fromViewType == ViewType.MAIN
				|| fromViewType == ViewType.SQUARE) {
			stopCommentAudio(activeCommentIndex);
		} else if (fromViewType == ViewType.CLASS_PICTURE) {
			appContext.setCurrTweetComment(currentTweetItem);
		} else {
			stopAudio();
		}
		if (dialogCancelDownload != null) {
			dialogCancelDownload.dismiss();
			dialogCancelDownload = null;
		}
		if (dialogDeleteCommentConfirm != null) {
			dialogDeleteCommentConfirm.dismiss();
			dialogDeleteCommentConfirm = null;
		}
		if (dialogExitWarning != null) {
			dialogExitWarning.dismiss();
			dialogExitWarning = null;
		}
		if (dialogTweetDeleteConfirm != null) {
			dialogTweetDeleteConfirm.dismiss();
			dialogTweetDeleteConfirm = null;
		}
		if (mFuture != null && !mFuture.isDone()) {
			mFuture.cancel(true);
		}
		if (currentTweetItem != null) {
			AppContext.getSharedPreferenceUtils().remove(
					currentTweetItem.getId());
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the download box is visible, any key, Back included, is consumed and opens the
		// cancel dialog instead.
		if (vFileDownload.getVisibility() == View.VISIBLE) {
			dialogCancelDownload.setContent(getString(
					R.string.file_download_cancel_content,
					currFile.getFileName()));
			dialogCancelDownload.show();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void flushDownloadRate() {
		// Shows the saved and total sizes and the percent, computed in long arithmetic. For
		// example, 512000 of 2048000 bytes gives 51200000 / 2048000 = 25. Until a total is known,
		// the percent stays 0.
		String strTotal = FileUtils.formatFileSize(currFileTotalLength);
		String strCurr = FileUtils.formatFileSize(currFileLength);
		tvFileDownloadRate.setText(getString(R.string.file_download_length,
				strCurr, strTotal));
		int percent = 0;
		if (currFileTotalLength > 0) {
			percent = (int) (currFileLength * 100 / currFileTotalLength);
		}
		pbFileDownload.setProgress(percent);
	}

	private void showDownloadView(Type type, String title) {
		// The icon follows the file type, and types without a case keep the previous icon. Both
		// sizes start at 0B.
		vFileDownload.setVisibility(View.VISIBLE);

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
		tvFileDownloadTitle.setText(title);
		tvFileDownloadRate.setText(getString(R.string.file_download_length,
				"0B", "0B"));
	}

	private void hideDownloadView() {
		tvFileDownloadRate.setText(getString(R.string.file_download_length,
				"0B", "0B"));
		vFileDownload.setVisibility(View.GONE);
	}

	private void cancelFileDownload() {
		// Stops the transfer and deletes both the target file and its .tmp partial. It then resets
		// the state, so flushDownloadRate starts clean next time.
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

	private void playCommentAudio() {
		// Called when a comment clip has downloaded or already exists. It stops the post's audio,
		// stops the previous comment player and marks that row READY, then plays the clip at
		// activeCommentIndex in a new MediaPlayer whose completion stops it again.
		stopAudio();
		if (getMediaPlayerInstance().isPlaying()) {
			getMediaPlayerInstance().pause();
		}

		TweetCommentItem tci = tweetCommentItems.get(activeCommentIndex);
		if (mediaPlayer != null && prevCommentIndex != -1) {
			mediaPlayer.stop();
			tweetCommentItems.get(prevCommentIndex).setVoiceState(
					MediaState.READY);
			showTweetCommentsView();
		}
		// Remembered so that the next start, a stop or a deletion can reset this row.
		prevCommentIndex = activeCommentIndex;
		mediaPlayer = new MediaPlayer();
		mediaPlayer
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						stopCommentAudio(activeCommentIndex);
					}
				});

		try {
			PhoneUtils.playAudio(mediaPlayer, tci.getVoice().getUri());
			tci.setVoiceState(MediaState.PLAYING);
			showTweetCommentsView();
		} catch (IllegalArgumentException e) {
		} catch (SecurityException e) {
		} catch (IllegalStateException e) {
		} catch (IOException e) {
		}
	}

	private void stopCommentAudio() {
		stopCommentAudio(activeCommentIndex);
	}

	private void stopCommentAudio(int commentIndex) {
		// Stops and releases the comment player, then marks the row at prevCommentIndex READY if
		// that index is still in range. When there is no player, nothing happens, not even a
		// redraw.
		if (mediaPlayer != null) {
			mediaPlayer.seekTo(0);
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
			// stop the previous audio
			if (prevCommentIndex != -1 && tweetCommentItems != null
					&& tweetCommentItems.size() - 1 >= prevCommentIndex) {
				tweetCommentItems.get(prevCommentIndex).setVoiceState(
						MediaState.READY);
			}
			showTweetCommentsView();
		}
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
	 * 刷新数据
	 */
	@Override
	public void refreshingData(RefreshListView view) {
		// Pull-to-refresh restarts at page 1 and reruns the whole load: the detail first, then the
		// comments with ACTION_REFRESH.
		lvContent.startLoadingAnimation();
		currentPage = 1;
		loadTweetItem();
	}

	@Override
	public void loadMoreData(RefreshListView view) {

	}

	/**
	 * Row 0 is the post, using the plain layout or the forward layout depending on whether the
	 * post forwards another one. Rows 1 to n are comments. Three view types keep recycled views
	 * from moving between the two post layouts and the comment rows.
	 */
	class CommentAdapter extends BaseAdapter {
		private static final int VIEW_TYPE_TWEET = 0;
		private static final int VIEW_TYPE_TWEET_TRANSMIT = 1;
		private static final int VIEW_TYPE_COMMRNT = 2;
		private Drawable paiseLikedImage;
		private Drawable paiseImage;
		private FoxConfirmDialog deleteDialog;

		public CommentAdapter() {
			paiseLikedImage = getResources().getDrawable(
					R.drawable.ic_praise_p);
			paiseImage = getResources().getDrawable(R.drawable.ic_praise_n);
			// This dialog dismisses itself and then deletes the post.
			deleteDialog = new FoxConfirmDialog(TweetCommentView.this,
					R.string.item_tweet_delete_confirm_title,
					R.string.item_tweet_delete_confirm);
			deleteDialog.setOnNegativeButtonClickListener(null)
					.setOnPositiveButtonClickListener(
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									deleteDialog.dismiss();
									deleteTweet();
								}
							});
		}

		@Override
		public int getCount() {
			// One extra row for the post itself: with 4 comments there are 5 rows, and row 4 shows
			// comment 3.
			return tweetCommentItems.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return (position == 0) ? currentTweetItem
					: tweetCommentItems.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return (position == 0) ? (currentTweetItem.getReferedTweet() == null ? VIEW_TYPE_TWEET
					: VIEW_TYPE_TWEET_TRANSMIT)
					: VIEW_TYPE_COMMRNT;
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@SuppressLint("NewApi")
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Switches on position, not view type: position 0 builds or reuses a TweetHolder, and
			// every other position a TweetCommentHolder.
			switch (position) {
			case 0:
				TweetHolder tweetHolder;
				if (convertView == null) {
					tweetHolder = new TweetHolder();
					if (getItemViewType(position) == VIEW_TYPE_TWEET) {
						convertView = getLayoutInflater().inflate(
								R.layout.item_tweet_detail, null);
					} else if (getItemViewType(position) == VIEW_TYPE_TWEET_TRANSMIT) {
						convertView = getLayoutInflater()
								.inflate(
										R.layout.item_tweet_detail_transmit,
										null);
					}
					tweetHolder.btnCommentCount = (Button) convertView
							.findViewById(R.id.item_tweet_comment_count);
					tweetHolder.btnPraise = (Button) convertView
							.findViewById(R.id.item_tweet_praise);
					tweetHolder.pictures = (ViewPager) convertView
							.findViewById(R.id.item_tweet_pictures);
					tweetHolder.ivMetal = (ImageView) convertView
							.findViewById(R.id.item_tweet_metal);
					tweetHolder.llAttachments = (LinearLayout) convertView
							.findViewById(R.id.item_tweet_attachments);
					tweetHolder.llCard = (LinearLayout) convertView
							.findViewById(R.id.item_tweet_card);
					tweetHolder.rivOwenerPhoto = (ImageView) convertView
							.findViewById(R.id.item_tweet_photo);
					tweetHolder.rivVoicePlay = (ImageView) convertView
							.findViewById(R.id.play);
					tweetHolder.tvOwenerName = (TextView) convertView
							.findViewById(R.id.item_tweet_username);
					tweetHolder.tvClassName = (TextView) convertView
							.findViewById(R.id.class_name);
					tweetHolder.tvAlbumNumber = (TextView) convertView
							.findViewById(R.id.album_number_text);
					tweetHolder.tvPublishDate = (TextView) convertView
							.findViewById(R.id.item_tweet_publish_date);
					tweetHolder.tvVoiceLength = (TextView) convertView
							.findViewById(R.id.remain);
					tweetHolder.currentTimeTextView = (TextView) convertView
							.findViewById(R.id.past);
					tweetHolder.playLayout = (RelativeLayout) convertView
							.findViewById(R.id.play_seekbar_layout);
					tweetHolder.playControllLayout = (LinearLayout) convertView
							.findViewById(R.id.play_control_layout);
					tweetHolder.playSeekBar = (SeekBar) convertView
							.findViewById(R.id.play_seekbar);
					tweetHolder.fastBackword = (ImageView) convertView
							.findViewById(R.id.play_fast_backword);
					tweetHolder.fastForward = (ImageView) convertView
							.findViewById(R.id.play_fast_forward);
					tweetHolder.ivVoiceLoading = (ProgressBar) convertView
							.findViewById(R.id.voice_loading);
					tweetHolder.tvWords = (TextView) convertView
							.findViewById(R.id.item_tweet_words);
					tweetHolder.hrPraise = convertView
							.findViewById(R.id.hr_tweet_like);
					tweetHolder.hrComments = convertView
							.findViewById(R.id.hr_tweet_comments);
					// Only the forward layout has the view for the referred post's name.
					if (getItemViewType(position) == VIEW_TYPE_TWEET_TRANSMIT) {
						tweetHolder.tvReferedName = (TextView) convertView
								.findViewById(R.id.item_tweet_transmit_username);
					}
					tweetHolder.likeUserText = (TextView) convertView
							.findViewById(R.id.like_user_text);
					tweetHolder.tvTweetDelete = (TextView) convertView
							.findViewById(R.id.item_tweet_delete);
					tweetHolder.vVote = convertView
							.findViewById(R.id.item_tweet_vote);
					tweetHolder.llVoteItems = (LinearLayout) convertView
							.findViewById(R.id.item_tweet_vote_items);
					tweetHolder.rgVoteItems = (RadioGroup) convertView
							.findViewById(R.id.item_tweet_vote_radio_buttons);
					tweetHolder.tvVoteTotalCount = (TextView) convertView
							.findViewById(R.id.item_tweet_vote_total_count);
					tweetHolder.vVoteButtonBox = convertView
							.findViewById(R.id.item_tweet_vote_button_box);
					tweetHolder.tvVoteLimit = (TextView) convertView
							.findViewById(R.id.item_tweet_vote_limit);
					tweetHolder.btnVote = (Button) convertView
							.findViewById(R.id.item_tweet_vote_button);
					tweetHolder.tvVisual = (TextView) convertView
							.findViewById(R.id.item_tweet_publish_visual);
					tweetHolder.btnRefresh = (Button) convertView
							.findViewById(R.id.item_tweet_vote_refresh);
					tweetHolder.picturesLay = (FrameLayout) convertView
							.findViewById(R.id.pictures_layout);
					tweetHolder.picturePager = (TweetDetailViewPage) convertView
							.findViewById(R.id.picture_pager);
					tweetHolder.points = (IndexPoints) convertView
							.findViewById(R.id.picture_index);
					convertView.setTag(tweetHolder);
				} else {
					tweetHolder = (TweetHolder) convertView.getTag();
				}
				// Keeps the current post row's pager and dots so showTweetView can link them.
				viewPage = tweetHolder.picturePager;
				points = tweetHolder.points;
				tweetHolder.likeUserText
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(
										TweetCommentView.this,
										LikeUserView.class);
								intent.putExtra("moduleId",
										currentTweetItem.getId());
								intent.putExtra("module",
										currentTweetItem.getModule());
								intent.putExtra("likeCount",
										currentTweetItem.getPraiseCount());
								startActivity(intent);
							}
						});
				// 判断是否存在点赞用户列表
				if (tweetItemDetial != null
						&& !StringUtils.isEmpty(tweetItemDetial.getLikeUser())) {
					tweetHolder.likeUserText.setVisibility(View.VISIBLE);
					tweetHolder.likeUserText.setText(Html.fromHtml(tweetItemDetial.getLikeUser()));
				}
				// bind data
				tweetHolder.tvOwenerName.setText(currentTweetItem
						.getOwenerName() + " ");
				// The class name is shown only for students who have one.
				if ("student".equals(currentTweetItem.getRole())
						&& !StringUtils
								.isEmpty(currentTweetItem.getClassName())) {
					tweetHolder.tvClassName.setVisibility(View.VISIBLE);
					tweetHolder.tvClassName.setText(currentTweetItem
							.getClassName());
				}
				Vote vote = currentTweetItem.getVote();
				tweetHolder.tvOwenerName.setCompoundDrawables(null, null, null,
						null);
				if ("teacher".equals(currentTweetItem.getRole())) {
				}

				tweetHolder.rivOwenerPhoto.setScaleType(ScaleType.CENTER_CROP);
				tweetHolder.rivOwenerPhoto.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						UIhelper.toUserCenter(TweetCommentView.this,
								currentTweetItem.getUid(),
								currentTweetItem.getRole());

					}
				});
				if (currentTweetItem.getPhoto() == null) {
					tweetHolder.rivOwenerPhoto
							.setImageResource(R.drawable.photo_default);
				} else {
					bitmapManager.loadAvatarBitmap(appContext,
							currentTweetItem.getPhoto().getUrl(),
							currentTweetItem.getPhoto().getId(),
							currentTweetItem.getRole(),
							tweetHolder.rivOwenerPhoto);
				}
				tweetHolder.tvWords.setOnLongClickListener(copyLongClickListener);
				if (StringUtils.isEmpty(currentTweetItem.getWords())) {
					tweetHolder.tvWords.setVisibility(View.GONE);
				} else {
					// When the detail loaded successfully, its content is appended after the
					// words, with @names highlighted. Otherwise only the words are used.
					if (tweetItemDetial != null
							&& tweetItemDetial.getSuccess()) {
						if (tweetItemDetial.getContent() != null) {
							imageSpanUtils.setImgTextView(
									tweetHolder.tvWords, currentTweetItem
											.getWords()
											+ UIUtils.highlightAtName(tweetItemDetial
													.getContent()));
						} else {
							imageSpanUtils.setImgTextView(
									tweetHolder.tvWords,
									UIUtils.highlightAtName(currentTweetItem
											.getWords()));
						}
					} else {
						imageSpanUtils.setImgTextView(tweetHolder.tvWords,
								UIUtils.highlightAtName(currentTweetItem
										.getWords()));
					}
					tweetHolder.tvWords.setVisibility(View.VISIBLE);
				}
				// A vote title, when set, replaces the words.
				if (vote != null && !StringUtils.isEmpty(vote.getTitle())) {
					tweetHolder.tvWords.setVisibility(View.VISIBLE);
					tweetHolder.tvWords.setText(vote.getTitle());
				}
				String publishDateStr = DateUtils
						.getDateToStr(currentTweetItem.getCreateDate()
								.getTime());

				FoxBitmap metal = currentTweetItem.getMetal();
				if (metal != null && !StringUtils.isEmpty(metal.getUrl())) {
					tweetHolder.ivMetal.setVisibility(View.VISIBLE);
					bitmapManager
							.loadBitmap(metal.getUrl(), Constants
									.buildMetalPath(), metal.getId(),
									tweetHolder.ivMetal);
				} else {
					tweetHolder.ivMetal.setVisibility(View.GONE);
				}
				tweetHolder.tvPublishDate.setText(publishDateStr);
				// With no pictures, the pager shows a note emotion when the emotion id is between
				// NOTE_EMOTION_BASE_ID and 59. With pictures, the dots, pages and count label are
				// filled in.
				if (CollectionUtils.isEmpty(currentTweetItem
						.getThumbPictures())) {
					tweetHolder.picturesLay.setVisibility(View.GONE);
					tweetHolder.tvAlbumNumber.setVisibility(View.GONE);
					if (currentTweetItem.getEmotionId() >= Constants.NOTE_EMOTION_BASE_ID
							&& currentTweetItem.getEmotionId() <= 59) {
						tweetHolder.picturesLay.setVisibility(View.VISIBLE);
						tweetHolder.picturePager
								.fillEmotionPage(currentTweetItem);
					}
				} else {
					tweetHolder.picturesLay.setVisibility(View.VISIBLE);
					tweetHolder.points.initPoints(currentTweetItem
							.getThumbPictures().size(), 0);
					tweetHolder.picturePager.fillPageResources(
							currentTweetItem, httpUtils);
					tweetHolder.picturePager
							.attachPageChangeListener(points);

					String number = getString(R.string.from_album_number,
							currentTweetItem.getThumbPictures().size());
					tweetHolder.tvAlbumNumber.setVisibility(View.VISIBLE);
					tweetHolder.tvAlbumNumber.setText(number);
				}
				tweetHolder.btnPraise.setText(""
						+ currentTweetItem.getPraiseCount());
				if (currentTweetItem.isLove()) {
					tweetHolder.btnPraise
							.setCompoundDrawablesWithIntrinsicBounds(
									paiseLikedImage, null, null, null);
				} else {
					tweetHolder.btnPraise
							.setCompoundDrawablesWithIntrinsicBounds(
									paiseImage, null, null, null);
				}
				tweetHolder.btnPraise.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!appContext.OperAuthorVerify()) {
							UIhelper.showJoinClassDialog(
									TweetCommentView.this, null);
						} else {
							praise();
							// The like is still sent; this extra toast warns when the detail never
							// loaded.
							if (tweetItemDetial == null) {
								FoxToast
										.showToast(
												TweetCommentView.this,
												R.string.warn_service_repose_isnull,
												1000);
							}
						}
					}
				});
				if (currentTweetItem.getCommentsCount() > 0) {
					tweetHolder.hrComments.setVisibility(View.VISIBLE);
				}
				tweetHolder.btnCommentCount.setVisibility(View.VISIBLE);
				tweetHolder.btnCommentCount.setText(""
						+ currentTweetItem.getCommentsCount());
				tweetHolder.btnCommentCount
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (appContext.OperAuthorVerify()) {
									doComment(false);
								} else {
									UIhelper.showJoinClassDialog(
											TweetCommentView.this, null);
								}
							}
						});
				// Post audio: the player drops its top margin when there are no pictures. Length
				// and progress are whole seconds, and the seek bar's maximum is the clip length.
				if (currentTweetItem.getVoice() != null) {
					if (currentTweetItem.getPictures().size() <= 0) {
						((LinearLayout.LayoutParams) tweetHolder.playLayout
								.getLayoutParams()).topMargin = 0;
					} else {
						((LinearLayout.LayoutParams) tweetHolder.playLayout
								.getLayoutParams()).topMargin = getResources()
								.getDimensionPixelOffset(
										R.dimen.item_tweet_play_margin_top);
					}
					tweetHolder.playLayout.setVisibility(View.VISIBLE);
					tweetHolder.playControllLayout.setVisibility(View.VISIBLE);

					tweetHolder.ivVoiceLoading.setVisibility(View.GONE);
					int totalLength = (int) currentTweetItem.getVoice()
							.getLength();
					tweetHolder.tvVoiceLength.setText(StringUtils
							.secondsToString(totalLength));
					int progress = currentTweetItem.getVoice().getProgress();
					tweetHolder.currentTimeTextView.setText(StringUtils
							.secondsToString(progress));
					tweetHolder.playSeekBar.setMax(totalLength);
					tweetHolder.playSeekBar
							.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
								@Override
								public void onStopTrackingTouch(SeekBar seekBar) {
									// Drag distance is in seconds and the player takes
									// milliseconds; e.g. dragging from 10 to 25 forwards 15000 ms,
									// and back from 25 to 10 rewinds 15000 ms.
									// Applies only while playing.
									if (trackProgress != -1
											&& currentTweetItem
													.getVoiceState() == MediaState.PLAYING) {
										int distance = seekBar.getProgress()
												- trackProgress;
										if (distance > 0) {
											getMediaPlayerInstance()
													.forward(distance * 1000);
										} else if (distance < 0) {
											getMediaPlayerInstance().rewind(
													-distance * 1000);
										}
									}

								}

								@Override
								public void onStartTrackingTouch(SeekBar seekBar) {
									trackProgress = seekBar.getProgress();
								}

								@Override
								public void onProgressChanged(SeekBar seekBar,
										int progress, boolean fromUser) {

								}
							});
					tweetHolder.fastBackword
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									if (currentTweetItem.getVoiceState() == MediaState.PLAYING) {
										int curProgress = currentTweetItem
												.getVoice().getProgress();
										// Rewinds FAST_CHANGE_PROGRESS seconds, or back to the
										// start. At 40 s it rewinds 15000 ms; at 10 s it rewinds
										// 10000 ms, to 0.
										if (curProgress
												- FAST_CHANGE_PROGRESS < 0) {
											getMediaPlayerInstance().rewind(
													curProgress * 1000);
										} else {
											getMediaPlayerInstance().rewind(
													FAST_CHANGE_PROGRESS * 1000);
										}
									}
								}
							});
					tweetHolder.fastForward
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									if (currentTweetItem.getVoiceState() == MediaState.PLAYING) {
										int curProgress = currentTweetItem
												.getVoice().getProgress();
										int totalLength = (int) currentTweetItem
												.getVoice().getLength();
										// Forwards 15 s, or up to the end. At 30 of 60 s it
										// forwards 15000 ms; at 50 of 60 s it forwards 10000 ms.
										if (curProgress + FAST_CHANGE_PROGRESS > totalLength) {
											getMediaPlayerInstance().forward(
													(totalLength - curProgress) * 1000);
										} else {
											getMediaPlayerInstance()
													.forward(
															FAST_CHANGE_PROGRESS * 1000);
										}
									}
								}
							});
					tweetHolder.rivVoicePlay
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									// Taps are ignored while the clip is preparing.
									if (currentTweetItem.getVoiceState() != MediaState.PREPARING) {
										play();
									}
								}
							});
					// Preparing shows the spinner and disables both skip buttons. Playing shows
					// the pause icon and enables them. READY disables them.
					if (currentTweetItem.getVoiceState() == MediaState.PREPARING) {
						tweetHolder.ivVoiceLoading.setVisibility(View.VISIBLE);
						tweetHolder.rivVoicePlay.setVisibility(View.GONE);
						animVoiceLoading = (AnimationDrawable) tweetHolder.ivVoiceLoading
								.getBackground();
						if (animVoiceLoading != null
								&& !animVoiceLoading.isRunning()) {
							animVoiceLoading.start();
						}
						tweetHolder.fastBackword.setEnabled(false);
						tweetHolder.fastForward.setEnabled(false);
					} else if (currentTweetItem.getVoiceState() == MediaState.PLAYING) {
						tweetHolder.rivVoicePlay
								.setImageResource(R.drawable.pause_icon);
						tweetHolder.fastBackword.setEnabled(true);
						tweetHolder.fastForward.setEnabled(true);
					} else if (currentTweetItem.getVoiceState() == MediaState.READY) {
						tweetHolder.fastBackword.setEnabled(false);
						tweetHolder.fastForward.setEnabled(false);
					}
				} else {
					tweetHolder.playLayout.setVisibility(View.GONE);
					tweetHolder.playControllLayout.setVisibility(View.GONE);
				}
				tweetHolder.llCard.setClickable(false);
				// 处理附件
				List<Attachment> attachments = currentTweetItem
						.getAttachments();
				// Attachment views are rebuilt on each bind, and only the last one has no bottom
				// gap.
				if (!CollectionUtils.isEmpty(attachments)) {
					tweetHolder.llAttachments.setVisibility(View.VISIBLE);
					tweetHolder.llAttachments.removeAllViews();
					for (int i = 0; i < attachments.size(); i++) {
						boolean isLast = (i == attachments.size() - 1);
						tweetHolder.llAttachments
								.addView(createAttachmentView(
										attachments.get(i), isLast));
					}
				} else {
					tweetHolder.llAttachments.setVisibility(View.GONE);
				}
				// 初始化回复信息
				if (currentTweetItem.getReferedTweet() != null) {
					// A referred post with a "none" text shows that text in the name colour.
					// Otherwise it shows the owner's name, or, when it has words and the detail
					// loaded, the owner and words plus the detail's share content.
					if (StringUtils.isEmpty(currentTweetItem.getReferedTweet()
							.getNone())) {
						if (StringUtils.isEmpty(currentTweetItem
								.getReferedTweet().getWords())) {
							tweetHolder.tvReferedName.setText(currentTweetItem
									.getReferedTweet().getOwenerName());
						} else {
							if (tweetItemDetial != null
									&& tweetItemDetial.getSuccess()) {
								if (tweetItemDetial
										.getShareContent() != null) {
									String content = getString(
											R.string.item_tweet_detail_reply_content,
											currentTweetItem
													.getReferedTweet()
													.getOwenerName(),
											UIUtils.highlightAtName(currentTweetItem
													.getReferedTweet()
													.getWords())
													+ UIUtils
															.highlightAtName(tweetItemDetial
																	.getShareContent()));
									imageSpanUtils
											.setImgTextView(
													tweetHolder.tvReferedName,
													content);

								} else {
									String content = getString(
											R.string.item_tweet_detail_reply_content,
											currentTweetItem
													.getReferedTweet()
													.getOwenerName(),
											UIUtils.highlightAtName(currentTweetItem
													.getReferedTweet()
													.getWords()));
									imageSpanUtils
											.setImgTextView(
													tweetHolder.tvReferedName,
													content);
								}
							}

						}
					} else {
						tweetHolder.tvReferedName
								.setTextColor(getResources().getColor(
										R.color.item_tweet_name_color));
						tweetHolder.tvReferedName.setText(currentTweetItem
								.getReferedTweet().getNone());
					}
				}

				// 初始化投票信息
				if (vote != null
						&& !CollectionUtils.isEmpty(vote.getAnswerList())) {
					// Result mode shows bars and a refresh button. Type 0 (single choice) uses
					// radio buttons with a limit of 1. Type 1 (multiple choice) uses check boxes
					// and answerLimit, where -1 shows no limit text.
					tweetHolder.vVote.setVisibility(View.VISIBLE);
					// 显示结果
					if (true == vote.isShowResult()) {
						tweetHolder.vVoteButtonBox.setVisibility(View.GONE);
						tweetHolder.tvVoteTotalCount
								.setVisibility(View.VISIBLE);
						tweetHolder.btnRefresh.setVisibility(View.VISIBLE);
						tweetHolder.rgVoteItems.setVisibility(View.GONE);
						tweetHolder.llVoteItems.setVisibility(View.VISIBLE);
						tweetHolder.btnVote.setOnClickListener(null);
						tweetHolder.llVoteItems.removeAllViews();
						for (VoteItem voteItem : vote.getAnswerList()) {
							View view = createVoteItemView(vote.getId(),
									voteItem.getId(), voteItem.getTitle(),
									voteItem.getCount(), vote.getCount(),
									vote.isShowResult(), false);
							if (view != null) {
								tweetHolder.llVoteItems.addView(view);
							}
						}
						// Refresh re-reads the vote through createTask, which ignores taps while a
						// refresh is running.
						tweetHolder.btnRefresh
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										createTask(currentTweetItem.getVote()
												.getId());
									}
								});
						tweetHolder.tvVoteTotalCount
								.setText(getString(
										R.string.item_tweet_vote_total_count,
										vote.getCount()));
					}
					// 单选
					else if (vote.getType() == 0) {
						tweetHolder.vVoteButtonBox.setVisibility(View.VISIBLE);
						tweetHolder.tvVoteTotalCount.setVisibility(View.GONE);
						tweetHolder.btnRefresh.setVisibility(View.GONE);
						tweetHolder.llVoteItems.setVisibility(View.GONE);
						tweetHolder.rgVoteItems.setVisibility(View.VISIBLE);
						tweetHolder.tvVoteLimit
								.setText(getString(
										R.string.item_tweet_vote_limit, 1));
						tweetHolder.rgVoteItems.removeAllViews();
						for (VoteItem voteItem : vote.getAnswerList()) {
							View view = createVoteItemView(vote.getId(),
									voteItem.getId(), voteItem.getTitle(),
									voteItem.getCount(), vote.getCount(),
									vote.isShowResult(), false);
							if (view != null) {
								tweetHolder.rgVoteItems.addView(view);
							}
						}
						// While a vote is being sent, the button is disabled so a second request
						// cannot start.
						if (true == currentTweetItem.isVoting()) {
							tweetHolder.btnVote.setEnabled(false);
							tweetHolder.btnVote
									.setText(R.string.item_tweet_voting);
							tweetHolder.btnVote.setOnClickListener(null);
						} else {
							tweetHolder.btnVote.setEnabled(true);
							tweetHolder.btnVote.setText(R.string.item_tweet_vote);
							tweetHolder.btnVote
									.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											currentTweetItem.setVoting(true);
											showTweetCommentsView();
											vote();
										}
									});
						}
					}
					// 复选
					else if (vote.getType() == 1) {
						tweetHolder.vVoteButtonBox.setVisibility(View.VISIBLE);
						tweetHolder.tvVoteTotalCount.setVisibility(View.GONE);
						tweetHolder.btnRefresh.setVisibility(View.GONE);
						tweetHolder.llVoteItems.setVisibility(View.VISIBLE);
						tweetHolder.rgVoteItems.setVisibility(View.GONE);
						if (vote.getAnswerLimit() == -1) {
							tweetHolder.tvVoteLimit.setText("");
						} else {
							tweetHolder.tvVoteLimit.setText(getString(
									R.string.item_tweet_vote_limit,
									vote.getAnswerLimit()));
						}

						tweetHolder.llVoteItems.removeAllViews();
						for (VoteItem voteItem : vote.getAnswerList()) {
							View view = createVoteItemView(vote.getId(),
									voteItem.getId(), voteItem.getTitle(),
									voteItem.getCount(), vote.getCount(),
									vote.isShowResult(), true);
							if (view != null) {
								tweetHolder.llVoteItems.addView(view);
							}
						}
						if (true == currentTweetItem.isVoting()) {
							tweetHolder.btnVote.setEnabled(false);
							tweetHolder.btnVote
									.setText(R.string.item_tweet_voting);
							tweetHolder.btnVote.setOnClickListener(null);
						} else {
							tweetHolder.btnVote.setEnabled(true);
							tweetHolder.btnVote.setText(R.string.item_tweet_vote);
							tweetHolder.btnVote
									.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											int count = currentTweetItem
													.getVote()
													.getAnswerLimit();
											// Enforces the exact count when there is a limit.
											// "a,b," splits into 2 ids because the trailing empty
											// piece is dropped, so with a limit of 3 the warning
											// shows. An empty selection skips this check, and
											// vote() warns instead.
											if (count != -1
													&& !StringUtils
															.isEmpty(selectedVoteIds)
													&& selectedVoteIds
															.split(",").length != count) {
												FoxToast
														.showWarning(
																TweetCommentView.this,
																getString(
																		R.string.item_tweet_vote_warning,
																		count),
																Toast.LENGTH_SHORT);
											} else {
												currentTweetItem
														.setVoting(true);
												showTweetCommentsView();
												vote();
											}
										}
									});
						}
					}
				} else {
					tweetHolder.vVote.setVisibility(View.GONE);
				}
				// Audience label, shown only to teacher hosts and only on their own posts. Key -1
				// hides it, 0 to 4 pick a phrase, and any other key leaves it blank.
				if (!StringUtils.isEmpty(currentTweetItem.getVisual())
						&& appContext.getHostRole().equals("teacher")) {
					int key = currentTweetItem.getVisual();
					if (key != -1) {
						tweetHolder.tvVisual.setVisibility(View.VISIBLE);
					} else {
						tweetHolder.tvVisual.setVisibility(View.GONE);
					}
					if (!StringUtils.isEmpty(currentTweetItem.getUid())
							&& currentTweetItem.getUid().equals(
									appContext.getHost().getId())) {
						switch (key) {
						case 0:
							tweetHolder.tvVisual
									.setText(getString(R.string.view_note_publish_visual_for_me)
											+ getString(R.string.view_note_publish_visual));
							break;
						case 1:
							tweetHolder.tvVisual
									.setText(getString(R.string.view_note_publish_visual_for_my_friend)
											+ getString(R.string.view_note_publish_visual));
							break;
						case 2:
							tweetHolder.tvVisual
									.setText(getString(R.string.view_note_publish_teacher_visual_for_all_teacher)
											+ getString(R.string.view_note_publish_visual));
							break;
						case 3:
							tweetHolder.tvVisual
									.setText(getString(R.string.view_note_publish_teacher_visual_for_my_student)
											+ getString(R.string.view_note_publish_visual));
							break;
						case 4:
							tweetHolder.tvVisual
									.setText(getString(R.string.view_note_publish_teacher_visual_for_parent)
											+ getString(R.string.view_note_publish_visual));
							break;
						default:
							tweetHolder.tvVisual.setText("");
							break;
						}
					} else {
						tweetHolder.tvVisual.setVisibility(View.GONE);
					}
				}
				// Delete is offered when the host's id equals the post photo's id and the post has
				// no metal.
				if (currentTweetItem.getPhoto() != null
						&& appContext.getHost().getId()
						.equals(currentTweetItem.getPhoto().getId())
						&& currentTweetItem.getMetal() == null) {
					tweetHolder.tvTweetDelete.setVisibility(View.VISIBLE);
					tweetHolder.tvTweetDelete
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									popDeleteDialog();
								}
							});
				} else {
					tweetHolder.tvTweetDelete.setVisibility(View.GONE);
					tweetHolder.tvTweetDelete.setOnClickListener(null);
				}
				break;
			default:
				TweetCommentHolder tweetCommentHolder;
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(
							R.layout.item_tweet_comment, null);
					tweetCommentHolder = new TweetCommentHolder();
					tweetCommentHolder.vComment = convertView
							.findViewById(R.id.item_tweet_comment);
					tweetCommentHolder.rivPhoto = (CircleImageView) convertView
							.findViewById(R.id.item_tweet_comment_photo);
					tweetCommentHolder.tvAtNames = (TextView) convertView
							.findViewById(R.id.item_tweet_comment_at);
					tweetCommentHolder.tvContent = (TextView) convertView
							.findViewById(R.id.item_tweet_comment_content);
					tweetCommentHolder.tvName = (TextView) convertView
							.findViewById(R.id.item_tweet_comment_publisher_name);
					tweetCommentHolder.tvPublishDate = (TextView) convertView
							.findViewById(R.id.item_tweet_comment_publish_date);
					tweetCommentHolder.vVoice = convertView
							.findViewById(R.id.item_tweet_comment_voice);
					tweetCommentHolder.tvVoiceLength = (TextView) convertView
							.findViewById(R.id.item_tweet_comment_voice_length);
					tweetCommentHolder.ivVoicePlay = (ImageView) convertView
							.findViewById(R.id.item_tweet_comment_voice_play);
					tweetCommentHolder.ivVoiceLoading = (ProgressBar) convertView
							.findViewById(R.id.item_tweet_comment_voice_loading);
					tweetCommentHolder.ivVoicePlaying = (ImageView) convertView
							.findViewById(R.id.item_tweet_comment_voice_playing);
					convertView.setTag(tweetCommentHolder);
				} else {
					tweetCommentHolder = (TweetCommentHolder) convertView
							.getTag();
				}

				// Recycled rows keep their old padding, so both branches set it. Only the last
				// comment row gets bottom padding.
				if (position == getCount() - 1) {
					convertView
							.setPadding(
									convertView.getPaddingLeft(),
									convertView.getPaddingTop(),
									convertView.getPaddingRight(),
									getResources()
											.getDimensionPixelSize(
													R.dimen.padding_medium));
				} else {
					convertView.setPadding(convertView.getPaddingLeft(),
							convertView.getPaddingTop(),
							convertView.getPaddingRight(), 0);
				}

				final TweetCommentItem commentItem = tweetCommentItems
						.get(position - 1);
				FoxBitmap photo = commentItem.getPhoto();
				bitmapManager.loadAvatarBitmap(appContext, photo.getUrl(),
						photo.getId(), commentItem.getRole(),
						tweetCommentHolder.rivPhoto);
				tweetCommentHolder.rivPhoto
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								UIhelper.toUserCenter(TweetCommentView.this,
										commentItem.getPhoto().getId(),
										commentItem.getRole());

							}
						});
				tweetCommentHolder.tvName.setText(commentItem.getPublisherName());
				tweetCommentHolder.tvAtNames.setVisibility(View.GONE);
				String commentContent;
				// Replies get the replied-to name as a prefix. @names in the text are highlighted
				// either way.
				if (!StringUtils.isEmpty(commentItem.getReplyName())) {
					if (commentItem.getContent() == null)
						commentItem.setContent("null");
					commentContent = getString(
							R.string.item_tweet_comment_reply_content,
							commentItem.getReplyName(), UIUtils.highlightAtName(commentItem.getContent()));
				} else {
					if (commentItem.getContent() == null)
						commentItem.setContent("null");
					commentContent = UIUtils.highlightAtName(commentItem.getContent());
				}
				imageSpanUtils.setImgTextView(tweetCommentHolder.tvContent,
						commentContent);
				tweetCommentHolder.tvContent
						.setOnLongClickListener(copyLongClickListener);
				publishDateStr = DateUtils.getDateToStr(commentItem
						.getCreateDate().getTime());
				tweetCommentHolder.tvPublishDate.setText(publishDateStr);
				FoxAudio audio = commentItem.getVoice();
				// Voice comments hide the text and show the clip length and an icon that depends
				// on the play state.
				if (audio != null) {
					tweetCommentHolder.vVoice.setVisibility(View.VISIBLE);
					tweetCommentHolder.tvContent.setVisibility(View.GONE);
					tweetCommentHolder.tvVoiceLength.setText(DateUtils
							.formatTimeLong(audio.getLength(),
									Calendar.MINUTE));

					if (commentItem.getVoiceState() == MediaState.READY) {
						tweetCommentHolder.ivVoicePlay
								.setVisibility(View.VISIBLE);
						tweetCommentHolder.ivVoicePlaying
								.setVisibility(View.GONE);
						tweetCommentHolder.ivVoiceLoading
								.setVisibility(View.GONE);
						tweetCommentHolder.vVoice
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										// what1 makes the finished download post
										// VOICE_IN_COMMENT_DOWNLOAD_SUCCESS, which calls
										// playCommentAudio for activeCommentIndex. The URL is
										// built from the host and the id kept in audio.obj.
										commentItem
												.setVoiceState(MediaState.PREPARING);
										FoxAudio audio = commentItem.getVoice();
										audio.what1 = R.id.VIEW_STATE_VOICE_IN_COMMENT_DOWNLOAD_SUCCESS;
										audio
												.setUrl(Constants
														.buildAudioUrl(
																httpUtils
																		.getHost()
																		+ "xiaoxun/",
																(String) audio.obj));
										mediaDownloadManager.download(audio);
										activeCommentIndex = position - 1;
										for (int i = 0, size = tweetCommentItems
												.size(); i < size; i++) {
											tweetCommentItems.get(i)
													.setVoiceState(
															MediaState.READY);
										}
									}
								});
					} else if (commentItem.getVoiceState() == MediaState.PREPARING) {
						tweetCommentHolder.ivVoicePlay
								.setVisibility(View.GONE);
						tweetCommentHolder.ivVoicePlaying
								.setVisibility(View.GONE);
						tweetCommentHolder.ivVoiceLoading
								.setVisibility(View.VISIBLE);
						AnimationDrawable animVoicePlrparing = (AnimationDrawable) tweetCommentHolder.ivVoiceLoading
								.getBackground();
						if (animVoicePlrparing != null
								&& !animVoicePlrparing.isRunning()) {
							animVoicePlrparing.start();
						}
						// No click action while the clip is preparing.
						tweetCommentHolder.vVoice.setOnClickListener(null);
					} else if (commentItem.getVoiceState() == MediaState.PLAYING) {
						tweetCommentHolder.ivVoicePlay.setVisibility(View.GONE);
						tweetCommentHolder.ivVoicePlaying
								.setVisibility(View.VISIBLE);
						tweetCommentHolder.ivVoiceLoading
								.setVisibility(View.GONE);
						AnimationDrawable animVoicePlaying = (AnimationDrawable) tweetCommentHolder.ivVoicePlaying
								.getBackground();
						if (animVoicePlaying != null
								&& !animVoicePlaying.isRunning()) {
							animVoicePlaying.start();
						}
						tweetCommentHolder.vVoice
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View arg0) {
										// Tapping a playing clip sends the stop message through
										// the handler to stopCommentAudio.
										commentItem
												.setVoiceState(MediaState.PREPARING);
										activeCommentIndex = position - 1;
										tweetCommentHandler
												.sendEmptyMessage(VIEW_COMMENT_AUDIO_STOP);
									}
								});
					}
				} else {
					tweetCommentHolder.vVoice.setVisibility(View.GONE);
					tweetCommentHolder.tvContent.setVisibility(View.VISIBLE);
				}
				tweetCommentHolder.vComment
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// The comment's author gets a delete/cancel menu. Anyone else
								// starts a reply to the comment, after passing OperAuthorVerify.
								if (appContext
										.getHost()
										.getId()
										.equals(commentItem.getPhoto().getId())) {
									final BottomPopuWindow bottomPopuWindow = new BottomPopuWindow(
											TweetCommentView.this, v);
									List<String> options = new ArrayList<String>();
									options.add(getString(R.string.delete));
									options.add(getString(R.string.cancel));
									bottomPopuWindow.setInitAdapter(options);
									bottomPopuWindow
											.setListViewItemListener(new OnItemClickListener() {
												@Override
												public void onItemClick(
														AdapterView<?> arg0,
														View arg1, int pos,
														long arg3) {
													switch (pos) {
													case 0:
														// Adapter position minus one, because row 0 is the
														// post.
														deleteCommentIndex = position - 1;
														deleteComment();
														bottomPopuWindow
																.dismiss();
														break;
													case 1:
														bottomPopuWindow
																.dismiss();
														break;
													default:
														break;
													}
												}
											});
									bottomPopuWindow.show();
								} else {
									if (appContext.OperAuthorVerify()) {
										lvContent.setHasOnClick(true);
										activeCommentIndex = position - 1;
										replyStr = getString(
												R.string.item_tweet_comment_reply,
												commentItem.getPublisherName());
										doComment(true);
									} else {
										UIhelper.showJoinClassDialog(
												TweetCommentView.this, null);
									}

								}
							}
						});

				tweetCommentHolder.vComment
						.setOnLongClickListener(new OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								// A long press on another user's comment offers to report it.
								// Returning false leaves the press unconsumed.
								if (!appContext.getHost().getId()
										.equals(commentItem.getPhoto().getId())) {
									final CopyPopuWindow copyPopuWindow = new CopyPopuWindow(
											TweetCommentView.this, v);
									copyPopuWindow.setTvText(getString(R.string.report));
									copyPopuWindow.setTvOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v) {
											Intent intent = new Intent(
													TweetCommentView.this,
													ReportView.class);
											intent.putExtra(
													"key_tweet_id",
													commentItem
															.getId());
											intent.putExtra("key_target_uid",
													commentItem.getPhoto()
															.getId());
											intent.putExtra("key_tweet_type",
													"comment");
											startActivity(intent);
											copyPopuWindow.dismiss();
										}
									});
									copyPopuWindow.show();
								}
								return false;
							}
						});

				break;
			}
			return convertView;
		}

		private void popDeleteDialog() {
			deleteDialog.show();
		}

		class TweetCommentHolder {
			public View vComment;
			public CircleImageView rivPhoto;
			public TextView tvAtNames;
			public TextView tvContent;
			public TextView tvName;
			public TextView tvPublishDate;
			public View vVoice;
			public TextView tvVoiceLength;
			public ImageView ivVoicePlay;
			public ImageView ivVoicePlaying;
			public ProgressBar ivVoiceLoading;
		}

		class TweetHolder {
			public TextView tvOwenerName;
			private TextView tvAlbumNumber;
			public TextView tvWords;
			public TextView tvPublishDate;
			public TextView tvVoiceLength;
			public TextView tvClassName;
			public TextView tvReferedName;
			public TextView likeUserText;
			private TextView currentTimeTextView;
			public ProgressBar ivVoiceLoading;
			public Button btnPraise;
			public Button btnCommentCount;
			public ImageView rivOwenerPhoto;
			public ImageView rivVoicePlay;
			public ImageView ivCommentHr;
			public ImageView ivMetal;
			public LinearLayout llAttachments;
			public LinearLayout llCard;
			public LinearLayout llVoteItems;
			public ViewPager pictures;
			private ImageView fastBackword;
			private ImageView fastForward;
			private RelativeLayout playLayout;
			private LinearLayout playControllLayout;
			private SeekBar playSeekBar;
			private TextView tvTweetDelete;
			private FrameLayout picturesLay;
			private TweetDetailViewPage picturePager;
			private IndexPoints points;
			public RadioGroup rgVoteItems;
			public TextView tvVoteTotalCount;
			public TextView tvVoteLimit;
			public Button btnVote;
			public View vVote;
			public View vVoteButtonBox;
			public TextView tvVisual;
			public Button btnRefresh;
			public View hrPraise;
			public View hrComments;

		}

		private View createAttachmentView(final Attachment attachment,
				boolean isLast) {
			View convertView = getLayoutInflater().inflate(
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
						Intent intent = new Intent(TweetCommentView.this,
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
						currFile = attachment.toFoxMedia();
						currFileLength = 0;
						currFileTotalLength = 0;
						currFile.setFileName(attachment.getText());
						currFile.setFilePath(Constants.buildFilePath());
						currFile.setUrl(Constants.buildFileUrl(httpUtils
								.getHost()
								+ "xiaoxun/",
								(String) currFile.obj));
						showDownloadView(attachment.getType(),
								attachment.getText());
						mediaDownloadManager.setOnFileDownloadListener(
								new OnFileDownloadListener() {
									@Override
									public void onFileDownloading(
											long totalLength) {
										currFileTotalLength = totalLength;
									}
								}).setOnFileSaveListener(
								new OnFileSaveListener() {
									@Override
									public void onFileSaving(long savingLength) {
										// Chunk sizes add up to the bytes saved so far. The total
										// is reset when a download starts, ends or is cancelled.
										currFileLength += savingLength;
										tweetCommentHandler
												.sendEmptyMessage(R.id.VIEW_STATE_FILE_FLUSH_RATE);
									}
								});
						mediaDownloadManager.download(currFile);
					}
				});
			}

			// Adds a bottom gap between attachments, with none after the last one.
			LayoutParams params = (LayoutParams) convertView.getLayoutParams();
			if (params == null) {
				params = new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
			}
			if (!isLast) {
				params.bottomMargin = getResources().getDimensionPixelSize(
						R.dimen.padding_small);
			} else {
				params.bottomMargin = 0;
			}
			convertView.setLayoutParams(params);
			return convertView;
		}

		private View createVoteItemView(final String voteId,
				final String voteItemId, String voteItemTitle,
				int voteItemCount, int voteTotalCount, boolean showResult,
				final boolean isMultiple) {
			// Result mode returns a bar row; otherwise the method returns a radio button for
			// single choice or a check box for multiple choice. The percent uses integer division:
			// 3 of 8 votes gives 37, and a total of 0 shows 0%.
			View view = null;
			if (true == showResult) {
				view = LayoutInflater.from(TweetCommentView.this).inflate(
						R.layout.item_vote, null);

				TextView tvTitle = (TextView) view
						.findViewById(R.id.item_vote_title);
				ProgressBar pb = (ProgressBar) view
						.findViewById(R.id.item_vote_pb);
				TextView tvPersent = (TextView) view
						.findViewById(R.id.item_vote_persent);

				String voteTitle = voteItemTitle
						+ "<font color=\"#41A624\"> ( "
						+ voteItemCount
						+ getString(R.string.vote_item_title_suffix)
						+ " )</font>";

				tvTitle.setText(Html.fromHtml(voteTitle));
				if (voteTotalCount > 0) {
					int percent = voteItemCount * 100 / voteTotalCount;
					pb.setProgress(percent);
					tvPersent.setText(percent + "%");
				} else {
					pb.setProgress(0);
					tvPersent.setText("0%");
				}

			} else if (false == isMultiple) {

				RadioButton rb = (RadioButton) LayoutInflater.from(
						TweetCommentView.this).inflate(
						R.layout.item_horizontal_radiobutton, null);
				rb.setText(voteItemTitle);
				rb.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				// Restores the checked state when the row is rebuilt. Ids are matched whole, so
				// one id that is part of another does not count as selected.
				if (!StringUtils.isEmpty(selectedVoteIds)
						&& Vote.isChosen(selectedVoteIds, voteItemId)) {
					rb.setChecked(true);
				}
				rb.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						currentVoteId = voteId;
						// Single choice keeps only the last checked id, with no trailing comma.
						if (true == isChecked) {
							selectedVoteIds = voteItemId;
						}
					}
				});

				view = rb;

			} else if (true == isMultiple) {

				CheckBox cb = (CheckBox) LayoutInflater.from(
						TweetCommentView.this).inflate(
						R.layout.item_horizontal_checkbox, null);
				cb.setText(voteItemTitle);
				cb.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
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
							// Checking adds "id," once, and unchecking removes the id through
							// Vote.unchoose.
							if (StringUtils.isEmpty(selectedVoteIds)) {
								selectedVoteIds = voteItemId + ",";
							} else {
								if (!Vote.isChosen(selectedVoteIds, voteItemId)) {
									selectedVoteIds = selectedVoteIds
											+ voteItemId + ",";
								}
							}
						} else {
							selectedVoteIds = Vote.unchoose(selectedVoteIds, voteItemId);
						}
					}
				});

				view = cb;
			}

			return view;
		}

	}

	private void createTask(String voteId) {
		// Starts at most one vote refresh task at a time; isRefreshVote is set right after the
		// task starts.
		if (false == isRefreshVote) {
			RefreshVoteTask mTask;
			mTask = (RefreshVoteTask) (TaskFactory.getTaskInstance(
					TweetCommentView.this, TaskFactory.ACTION_REFRESH_VOTE));
			mTask.setTaskListener(mTaskListener);
			mTask.execute(voteId);
			isRefreshVote = true;
		}
	}

	private BaseTask.TaskListener<VoteBean> mTaskListener = new BaseTask.TaskListener<VoteBean>() {
		@Override
		public void onSucess(VoteBean bean) {
			// Both outcomes clear isRefreshVote so the refresh button works again. A returned vote
			// replaces the current one.
			isRefreshVote = false;
			Vote vote = bean.getVote();
			if (vote != null) {
				currentTweetItem.setVote(vote);
				showTweetCommentsView();
			}
		}

		@Override
		public void onFailed(AlbumConnectException e) {
			isRefreshVote = false;
			FoxToast.showWarning(TweetCommentView.this, e.getCause()
					.getMessage(), 1000);
		}
	};

	public ExecutorService getExecutorService() {
		// A single thread, so comment pages, publishes and deletions run one at a time in the
		// order they were queued.
		if (executorService == null) {
			executorService = Executors.newSingleThreadExecutor();
		}
		return executorService;
	}

	/**
	 * Holds the activity through a weak reference, so queued messages do not keep a finished
	 * activity alive. A message that arrives after the activity has been collected is dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<TweetCommentView> reference;

		public MyHandler(TweetCommentView tweetCommentView) {
			reference = new WeakReference<TweetCommentView>(tweetCommentView);
		}

		@Override
		public void handleMessage(Message msg) {
			TweetCommentView activity = reference.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case VIEW_COMMENT_AUDIO_STOP:
				activity.stopCommentAudio();
				break;
			case VIEW_SHARE_FAIL:
				// Share results carry "0" for the favorite platform and "1" for all others, which
				// picks the favorite text or the share text.
				String plat = (String) msg.obj;
				if ("0".equals(plat)) {
					FoxToast.showWarning(activity, R.string.favorite_failed,
							Toast.LENGTH_SHORT);
				} else {
					FoxToast.showWarning(activity, R.string.share_failed,
							Toast.LENGTH_SHORT);
				}
				break;
			case VIEW_SHARE_SUCCESS:
				plat = (String) msg.obj;
				if ("0".equals(plat)) {
					FoxToast.showToast(activity, R.string.favorite_completed,
							Toast.LENGTH_SHORT);
				} else {
					FoxToast.showToast(activity, R.string.share_completed,
							Toast.LENGTH_SHORT);
				}
				break;
			case R.id.VIEW_STATE_DELETE_SUCCESS:
				activity.onTweetDeletedSuccessful();
				break;
			case R.id.VIEW_STATE_PRAISE_SUCCESS:
				activity.onTweetPraisedSuccessful();
				break;
			case R.id.VIEW_STATE_TWEETS_ERROR:
				String errorMsg = (String) msg.obj;
				activity.showErrorMessage(errorMsg);
				break;
			case R.id.VIEW_STATE_TWEETS_LOAD_SUCCESS:
				// Sent before and after the detail loads. showTweetView builds the adapter the
				// first time and only redraws later, and the refresh spinner is stopped each time.
				activity.showTweetView();
				activity.lvContent.refreshingDataComplete();
				break;
			case R.id.VIEW_STATE_VOICE_DOWNLOAD_SUCCESS:
				activity.playAudio();
				break;
			case R.id.VIEW_STATE_VOICE_IN_COMMENT_DOWNLOAD_SUCCESS:
				activity.playCommentAudio();
				break;
			case R.id.VIEW_STATE_COMMENT_PUBLISH_SUCCESS:
				activity.onTweetCommentPublishedSuccessful();
				break;
			case R.id.VIEW_STATE_COMMENT_DELETE_SUCCESS:
				activity.onTweetCommentDeleteSuccessful();
				break;
			case R.id.VIEW_STATE_FILE_DOWNLOAD_SUCCESS:
				FoxMedia media = (FoxMedia) msg.obj;
				activity.onFileDownloadSuccess(media);
				break;
			case R.id.VIEW_STATE_FILE_FLUSH_RATE:
				activity.flushDownloadRate();
				break;
			case R.id.VIEW_STATE_VOTE_SUCCESS:
				Vote vote = (Vote) msg.obj;
				activity.onVoteSuccess(vote);
				break;
			case R.id.VIEW_STATE_VOTE_FAIL:
				errorMsg = (String) msg.obj;
				activity.onVoteFail(errorMsg);
				break;
			case R.id.VIEW_STATE_TWEETS_NO_MORE:
				// An empty page undoes the increment made by loadMoreData.
				activity.currentPage--;
				activity.moreLoading.clearAnimation();
				activity.moreLoading.setVisibility(View.GONE);
				activity.tv_more.setText(activity
						.getString(R.string.not_found_data));
				break;
			case R.id.VIEW_STATE_LOAD_TWEET_COMMENTS_SUCCESS:
				// The footer is set to "more" first, and refreshTweetComment then switches it to
				// no data if the page is short.
				activity.moreLoading.clearAnimation();
				activity.moreLoading.setVisibility(View.GONE);
				activity.tv_more.setText(activity.getString(R.string.more));
				List<TweetComment> comments = (List<TweetComment>) msg.obj;
				activity.refreshTweetComment(msg.arg1, comments);
				activity.showTweetView();
				break;
			case R.id.VIEW_STATE_LOAD_TWEET_COMMENTS_FAIL:
				// A failed page undoes the increment and offers "more" again.
				activity.currentPage--;
				activity.moreLoading.clearAnimation();
				activity.moreLoading.setVisibility(View.GONE);
				activity.tv_more.setText(activity.getString(R.string.more));

			}
		}
	}

	/**
	 * Created when the activity object is constructed, before onCreate, so the download and loader
	 * callbacks registered there can use it.
	 */
	private MyHandler tweetCommentHandler = new MyHandler(this);

	@Override
	public void onClick(View v) {
		// Footer taps load the next page only while the footer reads "more". During loading or
		// after the last page the text differs, and taps do nothing.
		if (getString(R.string.more, "").equals(tv_more.getText())) {
			loadMoreData();
		}

	}

	public void loadMoreData() {
		// Increments the page before loading. The handler decrements it if the page is empty or
		// fails, e.g. 2 becomes 3 and then 2 again.
		currentPage++;
		tv_more.setText(getString(R.string.loading));
		moreLoading.setVisibility(View.VISIBLE);
		loadTweetCommentItems(ACTION_LOAD_MORE);
	}

	/**
	 * Follows the shared player for the post's audio. Each callback sets the post's voice state
	 * and, when the post row is on screen, updates its views directly without a full redraw.
	 */
	private MediaplayerListener<TweetItem> mediaplayerListener = new MediaplayerListener<TweetItem>() {

		@Override
		public boolean onVoicePrepare() {
			if (currentTweetItem != null) {
				currentTweetItem.setVoiceState(MediaState.PREPARING);
			}
			if (needNotify()) {
				int firstVisible = lvContent.getFirstVisiblePosition();
				// The post row's child index is 1 - firstVisible, as in showPraiseAnimation.
				int off = 0 - firstVisible + 1;
				View tempView = lvContent.getChildAt(off);
				if (tempView != null) {
					TextView currentTimeTextView = (TextView) tempView
							.findViewById(R.id.past);
					ImageView playImageView = (ImageView) tempView
							.findViewById(R.id.play);
					ProgressBar ivVoiceLoading = (ProgressBar) tempView
							.findViewById(R.id.voice_loading);
					if (playImageView != null) {
						currentProgress = 0;
						currentTimeTextView.setText("0:00");

						ivVoiceLoading.setVisibility(View.VISIBLE);
						playImageView.setVisibility(View.GONE);
						// The spinner drawable is looked up once and reused by later callbacks.
						if (animVoiceLoading == null) {
							animVoiceLoading = (AnimationDrawable) ivVoiceLoading
									.getBackground();
						}
						if (!animVoiceLoading.isRunning()) {
							animVoiceLoading.start();
						}
					}
				}
			}
			return true;
		}

		@Override
		public boolean onVoiceStart() {
			currentProgress = 0;
			if (currentTweetItem != null) {
				currentTweetItem.setVoiceState(MediaState.PLAYING);
			}
			if (needNotify()) {
				int firstVisible = lvContent.getFirstVisiblePosition();
				int off = 0 - firstVisible + 1;
				View tempView = lvContent.getChildAt(off);
				if (tempView != null) {
					ImageView playImageView = (ImageView) tempView
							.findViewById(R.id.play);
					ProgressBar ivVoiceLoading = (ProgressBar) tempView
							.findViewById(R.id.voice_loading);
					ImageView playFastForward = (ImageView) tempView
							.findViewById(R.id.play_fast_forward);
					ImageView playFastBackword = (ImageView) tempView
							.findViewById(R.id.play_fast_backword);
					if (playImageView != null) {
						playImageView.setVisibility(View.VISIBLE);
						playImageView.setImageResource(R.drawable.pause_icon);
						if (ivVoiceLoading.getVisibility() == View.VISIBLE) {
							if (animVoiceLoading.isRunning()) {
								animVoiceLoading.stop();
							}
							ivVoiceLoading.setVisibility(View.GONE);
						}
						playFastForward.setEnabled(true);
						playFastBackword.setEnabled(true);
					}
				}
			}
			return true;
		}

		@Override
		public void onVoicePause() {
			if (currentTweetItem != null) {
				currentTweetItem.setVoiceState(MediaState.PAUSED);
			}
			if (needNotify()) {
				int firstVisible = lvContent.getFirstVisiblePosition();
				int off = 0 - firstVisible + 1;
				View tempView = lvContent.getChildAt(off);
				if (tempView != null) {
					ImageView playFastForward = (ImageView) tempView
							.findViewById(R.id.play_fast_forward);
					ImageView playFastBackword = (ImageView) tempView
							.findViewById(R.id.play_fast_backword);
					ImageView playImageView = (ImageView) tempView
							.findViewById(R.id.play);
					if (playImageView != null) {
						playFastForward.setEnabled(false);
						playFastBackword.setEnabled(false);
						playImageView.setVisibility(View.VISIBLE);
						playImageView.setImageResource(R.drawable.play_icon);
					}
				}
			}
		}

		@Override
		public void onVoiceStop(TweetItem soucre) {
			// A stop for another source leaves this post alone.
			if (soucre == currentTweetItem) {
				if (currentTweetItem != null) {
					currentTweetItem.setVoiceState(MediaState.READY);
				}
				if (needNotify()) {
					int firstVisible = lvContent.getFirstVisiblePosition();
					int off = 0 - firstVisible + 1;
					View tempView = lvContent.getChildAt(off);
					if (tempView != null) {
						SeekBar playSeekBar = (SeekBar) tempView
								.findViewById(R.id.play_seekbar);
						TextView playCurrentTimeTextView = (TextView) tempView
								.findViewById(R.id.past);
						ImageView playImageView = (ImageView) tempView
								.findViewById(R.id.play);
						ImageView playFastForward = (ImageView) tempView
								.findViewById(R.id.play_fast_forward);
						ImageView playFastBackword = (ImageView) tempView
								.findViewById(R.id.play_fast_backword);
						ProgressBar voiceLoading = (ProgressBar) tempView
								.findViewById(R.id.voice_loading);
						if (playSeekBar != null) {
							currentProgress = 0;
							playSeekBar.setProgress(currentProgress);
							playCurrentTimeTextView.setText("0:00");
							playImageView.setImageResource(R.drawable.play_icon);
							playFastForward.setEnabled(false);
							playFastBackword.setEnabled(false);
							if (voiceLoading.getVisibility() == View.VISIBLE) {
								if (animVoiceLoading.isRunning()) {
									animVoiceLoading.stop();
								}
								voiceLoading.setVisibility(View.GONE);
							}
							playImageView.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		}

		@Override
		public void onVoiceProgress(final int progress) {
			TweetItem source = AppContext.getInstance()
					.getCurrentAudioSource();
			// Progress is accepted only for this post. It is stored on the post's voice, so a
			// later redraw shows it too.
			if (source != null && source == currentTweetItem) {
				source.getVoice().setProgress(progress);
				currentProgress = progress;
				if (needNotify()) {
					int firstVisible = lvContent.getFirstVisiblePosition();
					int off = 0 - firstVisible + 1;
					View tempView = lvContent.getChildAt(off);
					if (tempView != null) {
						SeekBar playSeekBar = (SeekBar) tempView
								.findViewById(R.id.play_seekbar);
						TextView playCurrentTimeTextView = (TextView) tempView
								.findViewById(R.id.past);
						if (playSeekBar != null) {
							playSeekBar.setProgress(currentProgress);
							playCurrentTimeTextView.setText(StringUtils
									.secondsToString(progress));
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
			FoxToast.showException(TweetCommentView.this,
					R.string.ex_audio_is_broken, Toast.LENGTH_SHORT);

		}

		private boolean needNotify() {
			// True when the first visible position is 0 or 1, the only cases in which the post row
			// can be a visible child.
			return lvContent.getFirstVisiblePosition() >= 0
					&& lvContent.getFirstVisiblePosition() <= 1;
		}

	};

	/**
	 * A long press on post or comment text offers a copy. The copied text comes from
	 * imageSpanUtils for that view, and the press is left unconsumed.
	 */
	private View.OnLongClickListener copyLongClickListener = new OnLongClickListener() {
		@Override
		public boolean onLongClick(final View tv) {
			CopyPopuWindow copyPopuWindow = new CopyPopuWindow(
					TweetCommentView.this, tv);
			copyPopuWindow.setTvOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setText(imageSpanUtils.getImageSpan((TextView) tv, false));
				copyPopuWindow.dismiss();
			}
				}
			);
			copyPopuWindow.show();
			return false;
		}
	};

	@Override
	public void onPlayActionListenner(int op, String sourceId, String mediaPath) {
		// Reacts only when both the media path and the source id match this post's voice and id.
		// Op 2 resets the state to READY, op 3 sets it to PAUSED, and any other op is ignored.
		if (currentTweetItem != null && currentTweetItem.getVoice() != null
				&& !StringUtils.isEmpty(currentTweetItem.getVoice().getUri())
				&& currentTweetItem.getVoice().getUri().equals(mediaPath)
				&& !StringUtils.isEmpty(currentTweetItem.getId())
				&& currentTweetItem.getId().equals(sourceId)) {
			switch (op) {
			case 2:
				currentTweetItem.setVoiceState(MediaState.READY);
				showTweetCommentsView();
				break;
			case 3:
				currentTweetItem.setVoiceState(MediaState.PAUSED);
				showTweetCommentsView();
				break;
			}
		}
	}

	/**
	 * Called from worker runnables as well as the main thread, and synchronized so two calls on
	 * this activity do not overlap. MAIN flushes the tweet cache, CLASS_PICTURE hands the item to
	 * the app context, and other sources do nothing.
	 */
	private synchronized void reflushCache() {
		if (fromViewType == ViewType.MAIN) {
			appContext.flushTweetCache();
		} else if (fromViewType == ViewType.CLASS_PICTURE) {
			appContext.setCurrTweetComment(currentTweetItem);
		}
	}

	/**
	 * Puts the updated item back at its index in a shared list and flushes the cache. MAIN looks
	 * in the square list and SQUARE in the main list, and an item not found there changes nothing.
	 * CLASS_PICTURE hands the item to the app context, and other sources do nothing.
	 */
	private void reflushCaches() {
		List<TweetItem> tweetItems = null;
		int index = -1;
		if (fromViewType == ViewType.MAIN) {
			tweetItems = appContext.getSquareTweetItems();
			index = tweetItems.indexOf(currentTweetItem);
		} else if (fromViewType == ViewType.SQUARE) {
			tweetItems = appContext.getTweetItems();
			index = tweetItems.indexOf(currentTweetItem);
		} else if (fromViewType == ViewType.CLASS_PICTURE) {
			appContext.setCurrTweetComment(currentTweetItem);
			return;
		}
		if (index != -1) {
			tweetItems.remove(index);
			tweetItems.add(index, currentTweetItem);
			appContext.flushTweetCache();
		}

	}

	/**
	 * Maps the platform to the flag the handler reads, hides the soft keyboard after a moments
	 * share, and sends the result. An exception while hiding the keyboard is printed, and the
	 * message is still sent.
	 */
	private void shareHandlerMsg(Platform plat, int type) {
		Message msg = new Message();
		msg.what = type;
		if (plat instanceof WechatFavorite) {
			msg.obj = "0";
		} else {
			msg.obj = "1";
		}
		if (plat instanceof WechatMoments) {
			if (imm != null) {
				try {
					imm.hideSoftInputFromWindow(shareTv.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		tweetCommentHandler.sendMessage(msg);
	}
}
