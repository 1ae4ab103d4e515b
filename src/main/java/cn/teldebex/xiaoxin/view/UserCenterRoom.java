/*
 * Shows one user's space: a header with the user's details and a paged list of their posts. The
 * list is filled from FindUserLiveTask through two listeners, one for refresh and one for
 * load-more, which merge results into mList for UserLiveAdapter to draw. Taps in the adapter come
 * back through the OnTweetActionListener methods, which start voice playback, file downloads
 * through MediaDownloadManager, votes, deletion or other screens. Votes, deletes and friend
 * requests run on appContext's executor and report only by posting to tweetHandler, so list and
 * view changes happen on the main thread. Shared state ties the steps together: activeTweetItem
 * for audio, currFile and its two byte counters for the single file download, and
 * operateTweetItemIndex or operateTweetItem for the post being voted on or acted on.
 */
package cn.teldebex.xiaoxin.view;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.tweet.entity.Attachment;
import cn.teldebex.tweet.entity.Tweet;
import cn.teldebex.tweet.exception.TweetException;
import cn.teldebex.tweet.model.Vote;
import cn.teldebex.tweet.service.TweetService;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.adapter.ListDialogAdapter;
import cn.teldebex.xiaoxin.adapter.UserLiveAdapter;
import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.task.BaseTask;
import cn.teldebex.xiaoxin.album.task.FindUserLiveTask;
import cn.teldebex.xiaoxin.album.tools.TaskFactory;
import cn.teldebex.xiaoxin.album.tools.UIhelper;
import cn.teldebex.xiaoxin.dialog.FoxConfirmDialog;
import cn.teldebex.xiaoxin.dialog.FoxListViewDialog;
import cn.teldebex.xiaoxin.entity.SpaceInfoDTO;
import cn.teldebex.xiaoxin.entity.UserLive;
import cn.teldebex.xiaoxin.entity.UserLiveDTO;
import cn.teldebex.xiaoxin.manager.MediaDownloadManager;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.model.MediaState;
import cn.teldebex.xiaoxin.model.TagItem;
import cn.teldebex.xiaoxin.model.TweetItem;
import cn.teldebex.xiaoxin.utils.EmotionUtils;
import cn.teldebex.xiaoxin.utils.UIUtils;
import cn.teldebex.xiaoxin.widget.ChangeBackPopuWindow;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.ViewType;
import cn.teldebex.xiaoxin.widget.XxinUserList;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.model.FoxAudio;
import com.cysano.foxutils.model.FoxMedia;
import com.cysano.foxutils.tool.FileUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.ImageSpanUtils;
import com.cysano.foxutils.tool.PhoneUtils;
import com.cysano.foxutils.tool.SharedPreferenceUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.elrazo.multiselectalbum.LoadingWindow;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registered with its own adapter as the action listener, so every tap on a post row arrives in
 * one of the on...Clicked methods below.
 */
public class UserCenterRoom extends FoxIocActivity implements UserLiveAdapter.OnTweetActionListener {

	// ================= View behavior==================
	public static final int VIEW_STATE_VOICE_DOWNLOAD_SUCCESS = 10; // 语音下载成功
	/**
	 * Message codes read by tweetHandler's switch; the friend-request runnable also posts the bare
	 * codes 2, 3 and 4, so a new code must not reuse those or any constant here.
	 */
	public static final int VIEW_STATE_VOTE_SUCCESS = 1; // 投票成功
	public static final int VIEW_STATE_VOTE_FAIL = 0; // 投票失败
	public static final int VIEW_STATE_PRAISE_SUCCESS = 20;
	public static final int VIEW_STATE_DELETE_SUCCESS = 21;
	public static final int VIEW_STATE_SHOW_PICTURES_IN_TWEET = 31;

	public static final int VIEW_STATE_FILE_DOWNLOAD_SUCCESS = 41; // 文件下载成功
	public static final int VIEW_STATE_FILE_FLUSH_RATE = 42; // 刷新文件下载进度
	public static final int VIEW_STATE_TWEETS_ERROR = -1; // 异常信息

	// ================= Members ==================
	@ViewInject(id = R.id.list_view)
	private XxinUserList mListView;

	/**
	 * Created at the end of onCreate and given mList through setList; it redraws after
	 * notifyDataSetChanged or notifyTweetDeleted.
	 */
	private UserLiveAdapter mAdapter;

	@ViewInject(id = R.id.download_box)
	private View vFileDownload;

	private AppContext appContext;
	/**
	 * Posts in display order; every merge checks contains() first, so a post the server sends
	 * twice is stored once, judged by TweetItem equality.
	 */
	private List<TweetItem> mList = new ArrayList<TweetItem>();
	private BitmapManager bitmapManager;
	private ImageSpanUtils imageSpanUtils;

	@Inject
	private HttpUtils httpUtils;

	@Inject
	private TweetService tweetService;

	private SharedPreferenceUtils preferenceUtils;

	/**
	 * Id of the user whose space is shown, read from the intent; compared with the host's id to
	 * enable owner-only features such as settings, cover change and dateLine sync.
	 */
	private String suid;
	/**
	 * When this is "parent", the add-friend button stays hidden.
	 */
	private String role;
	/**
	 * Refresh always asks for page "1"; page counts load-more requests and is pre-incremented for
	 * each, then decremented on failure so a retry asks for the same page, e.g. 1 → asks "2" →
	 * fails → 1 → asks "2" again.
	 */
	private String firstPage = "1";
	private int page = 1;

	// 设配器中对应当前动作的item
	private TweetItem activeTweetItem;

	// 当前下载的资源信息
	private FoxMedia currFile;
	/**
	 * Bytes saved so far and total bytes reported for currFile; both reset to 0 when a download
	 * starts, is cancelled or succeeds.
	 */
	private long currFileLength = 0;
	private long currFileTotalLength = 0;

	/**
	 * Comma-separated option ids from the adapter; Voter strips one trailing comma before sending,
	 * and onVoteFail appends one.
	 */
	private String selectedVoteIds;
	/**
	 * Last update mark from the server's space info, kept in the "account_settings" preferences
	 * under "center_room_update" plus suid; "0" until something is stored.
	 */
	private String dateLine = "0";

	@ViewInject(id = R.id.empty_tips)
	private TextView emptyTips;

	// 动画视图
	private LoadingWindow loadingWindow;
	@ViewInject(id = R.id.widget_attachment_download_pb)
	private ProgressBar pbFileDownload;
	@ViewInject(id = R.id.widget_attachment_download_icon)
	private ImageView ivFileDownloadIcon;
	@ViewInject(id = R.id.widget_attachment_download_title)
	private TextView tvFileDownloadTitle;
	@ViewInject(id = R.id.widget_attachment_download_cancel)
	private ImageView ivFileDownloadCancel;
	@ViewInject(id = R.id.widget_attachment_download_rate)
	private TextView tvFileDownloadRate;

	// Media
	private MediaPlayer mediaPlayer;
	/**
	 * A shared manager with one set of listeners, so the voice path clears the file listeners and
	 * the file path installs new ones before each download.
	 */
	private MediaDownloadManager mediaDownloadManager;

	// 操作
	private List<TagItem> operationsList;
	/**
	 * Operation tags matched by equals() in the operations dialog's click handler to choose
	 * republish, delete or report.
	 */
	private TagItem transTag;// 转发
	private TagItem deleteTag;// 删除标签
	private TagItem accusationTag;// 举报
	private FoxConfirmDialog dialogCancelDownload;
	private FoxConfirmDialog dialogTweetDeleteConfirm;
	private FoxListViewDialog dialogOperater; // 展示数据
	/**
	 * Position of the post being voted on or acted on; set by onVoteButtonClicked and
	 * onOperationsShow, and checked for >= 0 before voting results or deletion are applied.
	 */
	private int operateTweetItemIndex;
	/**
	 * The post deleteTweetTask removes; set only when the operations dialog opens.
	 */
	private TweetItem operateTweetItem;

	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch
	 * views and mList.
	 */
	private Handler tweetHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each message first closes the loading window if one exists, so any reply, not only a
			// friend-request one, ends that animation.
			if (loadingWindow != null)
				loadingWindow.dismiss();
			switch (msg.what) {
			case VIEW_STATE_VOTE_FAIL:
				String errorMsg = (String) msg.obj;
				onVoteFail(errorMsg);
				break;
			case VIEW_STATE_TWEETS_ERROR:
				String error = (String) msg.obj;
				FoxToast.showException(UserCenterRoom.this, error, Toast.LENGTH_SHORT);
				break;
			case VIEW_STATE_VOTE_SUCCESS:
				Vote vote = (Vote) msg.obj;
				onVoteSuccess(vote);
				break;
			// Friend request accepted: hide the add button and show the server's own message.
			case 2:
				headerView.getRivPlus().setVisibility(View.INVISIBLE);
				FoxToast.showToast(UserCenterRoom.this, (String) msg.obj, Toast.LENGTH_SHORT);
				break;
			// 加好友失败
			case 3:
				FoxToast.showToast(UserCenterRoom.this, getResources().getString(R.string.fail_msg), Toast.LENGTH_SHORT);
				break;
			// 加好友异常
			case 4:
				FoxToast.showWarning(UserCenterRoom.this, getResources().getString(R.string.ex_network_error), Toast.LENGTH_SHORT);
				break;

			case VIEW_STATE_VOICE_DOWNLOAD_SUCCESS:
				FoxAudio audio = (FoxAudio) msg.obj;
				// Plays only if the finished download is still the active post's voice; a download
				// that ends after the user tapped another post is ignored.
				if (audio != null && activeTweetItem.getVoice().getUrl().equals(audio.getUrl())) {
					playAudio();
				}
				break;
			case VIEW_STATE_FILE_DOWNLOAD_SUCCESS:
				FoxMedia foxFile = (FoxMedia) msg.obj;
				onFileDownloadSuccess(foxFile);
				break;
			case VIEW_STATE_FILE_FLUSH_RATE:
				flushDownloadRate();
				break;
			case VIEW_STATE_DELETE_SUCCESS:
				// The item is removed from mList here on the main thread, and the adapter is given
				// the list again before being told which item left and at which former index.
				activeTweetItem = (TweetItem) msg.obj;
				// Index taken before removal so the adapter learns where the post used to be.
				int deletedIndex = mList.indexOf(activeTweetItem);
				mList.remove(activeTweetItem);
				mAdapter.setList(mList);
				mAdapter.notifyTweetDeleted(activeTweetItem, deletedIndex);
				break;
			default:
				break;
			}
		}
	};

	private HeaderView headerView;

	/**
	 * Page size sent with each request; a page with fewer posts than this is treated as the last,
	 * so the load-more footer is removed.
	 */
	private static final int LIMIT = 15;

	public String getSuid() {
		return suid;
	}

	public BitmapManager getBitmapManager() {
		return bitmapManager;
	}

	public ImageSpanUtils getImageSpanUtils() {
		return imageSpanUtils;
	}

	public HttpUtils getHttpUtils() {
		return httpUtils;
	}

	/**
	 * Opens privacy settings; attached only in onCreate when the host is viewing their own space
	 * and is a student or has type 4.
	 */
	private View.OnClickListener settingClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(UserCenterRoom.this, SettingsPrivacyView.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener addFriendOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// When OperAuthorVerify() passes, a confirm dialog with a message field is shown for
			// the request; otherwise the join-class dialog appears instead.
			if (appContext.OperAuthorVerify()) {
				createConfirmDialog(v, suid);
			} else {
				UIhelper.showJoinClassDialog(UserCenterRoom.this, null);
			}
		}
	};

	/**
	 * 删除个人动态
	 */
	private Runnable deleteTweetTask = new Runnable() {
		@Override
		public void run() {
			// Read into a local before the network call, so the success message carries the post
			// that was actually deleted even if the menu is reopened on another post meanwhile.
			final TweetItem item = operateTweetItem;
			try {
				// 删除分享
				tweetService.deleteTweet(appContext.getHost().getId(), item, UserCenterRoom.this);
			} catch (TweetException e) {
				e.printStackTrace();
				sendErrorMessage(e.getMessage());
				return;
			} catch (HttpException e) {
				e.printStackTrace();
				sendErrorMessage(e.getMessage());
				return;
			}
			// 删除成功后，刷新适配器
			tweetHandler.obtainMessage(VIEW_STATE_DELETE_SUCCESS, item).sendToTarget();
		}
	};

	// 任务动作
	private static final int ACTION_REFRESH = 0;
	/**
	 * Actions understood by createTask: refresh reloads page 1, load-more asks for the next page.
	 */
	private static final int ACTION_LOAD_MORE = 1;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_center_room);
         
		// Both values come from the starting intent; role may be null.
		suid = getIntent().getStringExtra("key_user_center_id");
		role = getIntent().getStringExtra("key_role");
		// Finishing and returning here skips the rest of setup, so the code below can rely on suid
		// being non-empty.
		if (StringUtils.isEmpty(suid)) {
			finish();
			return;
		}

		preferenceUtils = SharedPreferenceUtils.getInstances("account_settings", this);
		// Restores the saved update mark for this user, falling back to the current "0".
		dateLine = preferenceUtils.getString("center_room_update" + suid, dateLine);
		mediaDownloadManager = MediaDownloadManager.getInstance(UserCenterRoom.this);
		// Builds the operations, delete and cancel dialogs; their handlers read appContext only
		// when clicked, after it is assigned below.
		initOperationsDialog();
		appContext = AppContext.getInstance();
		bitmapManager = appContext.getBitmapManager();
		headerView = new HeaderView(UserCenterRoom.this);
		headerView.onCreate(savedInstanceState);

		// Owner-only settings button: the viewed id must be the host's and the host a student or
		// of type 4.
		if (suid.equals(appContext.getHost().getId()) && (appContext.getHost().isStudent() || appContext.getHost().getType() == 4)) {
			headerView.getRivSetting().setVisibility(View.VISIBLE);
			headerView.getRivSetting().setOnClickListener(settingClickListener);
		}
		headerView.getRivPlus().setOnClickListener(addFriendOnClickListener);

		headerView.setTitle(R.string.user_center_header_title);
		mListView.setOnTaskListener(new XxinUserList.OnTaskDoingListener() {
			@Override
			public void refreshingData() {
				// After the server refused access to this feed, pull-to-refresh only ends the
				// spinner and sends no request.
				if (!feedError)
					createTask(ACTION_REFRESH);
				else
					mListView.refreshComplete();
			}

			@Override
			public void loadMoreData() {
				createTask(ACTION_LOAD_MORE);
			}
		});
		// Loads the viewed user's avatar into the list header, and the cover gets its click
		// handler next.
		mListView.loadUserFace(bitmapManager, httpUtils, suid, role);
		mListView.getBgView().setOnClickListener(bgViewClickListener);

		// 首次加载动态
		createTask(ACTION_REFRESH);
		// Emotion sizes for inline emoticons; the adapter reaches this object through
		// getImageSpanUtils.
		imageSpanUtils = new ImageSpanUtils(this, EmotionUtils.getEmotionTags(), EmotionUtils.getEmotionNames(), getResources()
				.getDimensionPixelSize(R.dimen.widget_chat_input_emotion_item_show_size_small), getResources().getDimensionPixelSize(
				R.dimen.widget_chat_input_emotion_item_show_size_small));

		// 取消下载
		dialogCancelDownload = new FoxConfirmDialog(this, R.string.file_download_cancel_title, R.string.file_download_cancel_content);
		// Cancel confirm: yes removes the partial file and hides the box, no just hides the
		// dialog.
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

		// 删除确认
		dialogTweetDeleteConfirm = new FoxConfirmDialog(this, R.string.item_tweet_delete_confirm_title, R.string.item_tweet_delete_confirm);
		// Delete confirm: yes runs deleteTweet on operateTweetItem.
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

		// 取消下载
		dialogCancelDownload = new FoxConfirmDialog(this, R.string.file_download_cancel_title, R.string.file_download_cancel_content);
		// dialogCancelDownload is assigned again here; the last instance is the one the cancel
		// icon and onKeyDown show.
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

		ivFileDownloadCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Content names the file being downloaded; the cancel icon is only reachable while
				// the box is visible and currFile is set.
				dialogCancelDownload.setContent(getString(R.string.file_download_cancel_content, currFile.getFileName()));
				dialogCancelDownload.show();
			}
		});

		// The adapter gets this activity as listener and mList as its data before being attached
		// to the list view.
		mAdapter = new UserLiveAdapter(UserCenterRoom.this);
		mAdapter.setOnTweetActionListener(UserCenterRoom.this);
		mAdapter.setList(mList);
		mListView.setAdapter(mAdapter);
	}

	/**
	 * While true, refresh appends posts in server order; after the first refresh that changes the
	 * list, new posts are inserted at the top.
	 */
	private boolean isFirstRefresh = true;
	/**
	 * Set when the server returns no list and reports a feed error; nothing in this class clears
	 * it.
	 */
	private boolean feedError = false;// 是否服务器用户动态权限出错

	/**
	 * 刷新动态列表的回调
	 */
	private BaseTask.TaskListener<UserLive> mRefreshListener = new BaseTask.TaskListener<UserLive>() {
		@Override
		public void onSucess(UserLive result) {
			// End the pull spinner first, whatever the result holds.
			mListView.refreshComplete();
			// Kept for load-more, which reads the owner's name from it, so load-more relies on a
			// successful refresh.
			spaceInfo = result.getSpaceInfo();
			if (spaceInfo != null) {
				dateLine = spaceInfo.getDateline();
				// The update mark is stored only while the list is still empty, i.e. on a load
				// that shows posts for the first time in this activity.
				if (CollectionUtils.isEmpty(mList)) {
					if (dateLine != null) {
						if (!dateLine.equals(preferenceUtils.getString("center_room_update" + suid, dateLine))) {
							preferenceUtils.put("center_room_update" + suid, dateLine);
						}
					}
				}
				// Offer add-friend only when neither side is a parent and the server reports no
				// friend status for this pair.
				if (!"parent".equals(role) && !"parent".equals(appContext.getHostRole()) && spaceInfo.getFriendStatus() == null) {
					headerView.getRivPlus().setVisibility(View.VISIBLE);
				}
			}
			mListView.initHeaderContent(spaceInfo);
			// No list plus a feed error shows the refusal text; no list or an empty one shows the
			// plain empty tip; both drop the footer and stop.
			if (result.getList() == null && result.isFeedError()) {// 用户动态权限出错
				feedError = true;
				emptyTips.setVisibility(View.VISIBLE);
				emptyTips.setText(R.string.visit_user_center_refused);
				mListView.removeFooterView();
				return;
			} else if (result.getList() == null || result.getList().size() == 0) {
				emptyTips.setVisibility(View.VISIBLE);
				mListView.removeFooterView();
				return;
			}
			// A short first page means there is nothing to load more.
			if (result.getList().size() < LIMIT) {// remove footer
				mListView.removeFooterView();
			}
			// needNotify records whether any post was added or any view count changed, so an
			// unchanged refresh causes no redraw.
			boolean needNotify = false;
			int insertIndex = 0;
			for (UserLiveDTO dto : result.getList()) {
				// Each server record becomes a Tweet whose media URLs are built from the host plus
				// "xiaoxun/", then wrapped with the owner's name and view count.
				Tweet tweet = dto.toTweet(httpUtils.getHost() + "xiaoxun/");
				TweetItem item = new TweetItem(tweet);
				item.setOwenerName(spaceInfo.getName());
				item.setViewCount(dto.getViewCount());
				if (!mList.contains(item)) {
					if (isFirstRefresh) {
						mList.add(item);
					} else {
						// New items are inserted at the top in server order: new items A then
						// B end up as A, B at the top.
						mList.add(insertIndex++, item);
					}
					if (!needNotify)
						needNotify = true;
				} else {
					// A post already listed keeps its place; only its view count is updated when
					// the new one differs.
					int position = mList.indexOf(item);
					TweetItem listedItem = mList.get(position);
					if (listedItem.getViewCount() != item.getViewCount()) {
						listedItem.setViewCount(item.getViewCount());
						if (!needNotify)
							needNotify = true;
					}
				}
			}
			// isFirstRefresh flips only after a refresh that changed something, so an empty first
			// result keeps append order for the next one.
			if (needNotify) {
				isFirstRefresh = false;
				mAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onFailed(AlbumConnectException exception) {
			mListView.refreshComplete();
			// With nothing listed, the footer is removed so no load-more is offered after a failed
			// first load.
			if (mList.size() == 0)
				mListView.removeFooterView();
			// Shows the message of the exception's cause for one second.
			FoxToast.showWarning(UserCenterRoom.this, exception.getCause().getMessage(), 1000);
		}

	};

	/**
	 * 加载更多动态的回调
	 */
	private BaseTask.TaskListener<UserLive> mLoadMoreListener = new BaseTask.TaskListener<UserLive>() {
		@Override
		public void onSucess(UserLive result) {
			mListView.loadMoreComplete();
			// An empty page ends paging; page keeps its advanced value.
			if (result.getList() == null || result.getList().size() == 0) {
				mListView.removeFooterView();
				return;
			}
			// Posts from later pages are appended, skipping any already listed.
			for (UserLiveDTO dto : result.getList()) {
				Tweet tweet = dto.toTweet(httpUtils.getHost() + "xiaoxun/");
				TweetItem item = new TweetItem(tweet);
				item.setOwenerName(spaceInfo.getName());
				item.setViewCount(dto.getViewCount());
				if (!mList.contains(item)) {
					mList.add(item);
				}
			}
			if (result.getList().size() < LIMIT) {// remove footer
				mListView.removeFooterView();
			}
			mAdapter.notifyDataSetChanged();
		}

		@Override
		public void onFailed(AlbumConnectException exception) {
			mListView.loadMoreComplete();
			// Roll back the page advanced in createTask so the next load-more asks for it again.
			page--;
			FoxToast.showWarning(UserCenterRoom.this, exception.getCause().getMessage(), 1000);
		}
	};

	/**
	 * Clears the voting flag on the post at operateTweetItemIndex and shows the server's error.
	 */
	private void onVoteFail(String errorMsg) {
		if (operateTweetItemIndex >= 0) {
			mList.get(operateTweetItemIndex).setVoting(false);
			mAdapter.setList(mList);
			// Puts a trailing comma back, which Voter strips again before the next send.
			selectedVoteIds = selectedVoteIds + ",";
			FoxToast.showWarning(this, errorMsg, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Stores the vote result returned by the server on the post and redraws; the selection is
	 * cleared.
	 */
	private void onVoteSuccess(Vote vote) {
		if (operateTweetItemIndex >= 0) {
			mList.get(operateTweetItemIndex).setVoting(false);
			mList.get(operateTweetItemIndex).setVote(vote);
			mAdapter.notifyDataSetChanged();
			selectedVoteIds = null;
		}
	}

	/**
	 * Runs on appContext's executor; sends the vote through tweetService and posts success with
	 * the Vote or failure with the message.
	 */
	private class Voter implements Runnable {
		String currentVoteId;

		private Voter(String currentVoteId) {
			this.currentVoteId = currentVoteId;
		}

		@Override
		public void run() {
			// Drops one trailing comma, e.g. "3,5," becomes "3,5".
			if (selectedVoteIds.endsWith(",")) {
				selectedVoteIds = selectedVoteIds.substring(0, selectedVoteIds.length() - 1);
			}
			try {
				Vote vote = tweetService.vote(appContext.getHost().getId(), currentVoteId, selectedVoteIds, UserCenterRoom.this);
				Message msg = new Message();
				msg.obj = vote;
				msg.what = VIEW_STATE_VOTE_SUCCESS;
				tweetHandler.sendMessage(msg);
			} catch (TweetException e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.obj = e.getMessage();
				msg.what = VIEW_STATE_VOTE_FAIL;
				tweetHandler.sendMessage(msg);
			} catch (HttpException e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.obj = e.getMessage();
				msg.what = VIEW_STATE_VOTE_FAIL;
				tweetHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * 播放音频
	 */
	private void playAudio() {
		// Marked PLAYING and redrawn before the player starts, so the row shows playback at once.
		activeTweetItem.setVoiceState(MediaState.PLAYING);
		mAdapter.notifyDataSetChanged();

		// A fresh player each time; stopAudio releases it and its completion listener calls
		// stopAudio again when the clip ends.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopAudio();
			}
		});
		try {
			// Plays the downloaded local file; the play count rises only if starting did not
			// throw.
			PhoneUtils.playAudio(mediaPlayer, activeTweetItem.getVoice().getUri());
			activeTweetItem.setVoicePlayCount(activeTweetItem.getVoicePlayCount() + 1);
		} catch (IllegalArgumentException e) {
			// Every start failure resets the post to READY, releases the player and posts the
			// broken-audio message.
			stopAudio();
			sendErrorMessage(getString(R.string.ex_audio_is_broken));
			e.printStackTrace();
		} catch (SecurityException e) {
			stopAudio();
			sendErrorMessage(getString(R.string.ex_audio_is_broken));
			e.printStackTrace();
		} catch (IllegalStateException e) {
			stopAudio();
			sendErrorMessage(getString(R.string.ex_audio_is_broken));
			e.printStackTrace();
		} catch (IOException e) {
			stopAudio();
			sendErrorMessage(getString(R.string.ex_audio_is_broken));
			e.printStackTrace();
		}
	}

	/**
	 * 刷新文件下载进度
	 */
	private void flushDownloadRate() {
		// Shows saved and total sizes, then percent as saved*100/total in long arithmetic, e.g.
		// 512000 of 2048000 bytes gives 25; with no total yet the bar stays at 0.
		String strTotal = FileUtils.formatFileSize(currFileTotalLength);
		String strCurr = FileUtils.formatFileSize(currFileLength);
		tvFileDownloadRate.setText(getString(R.string.file_download_length, strCurr, strTotal));
		int progress = 0;
		if (currFileTotalLength > 0) {
			progress = (int) (currFileLength * 100 / currFileTotalLength);
		}
		pbFileDownload.setProgress(progress);
	}

	/**
	 * 删除分享
	 */
	private void deleteTweet() {
		// Runs deleteTweetTask on the executor; its result returns through tweetHandler.
		if (operateTweetItemIndex >= 0) {
			appContext.getExecutor().execute(deleteTweetTask);
		}
	}

	/**
	 * 发送错误信息
	 */
	private void sendErrorMessage(String message) {
		// Only posts to tweetHandler, so it may be called from the executor threads as well as the
		// main thread.
		Message msg = new Message();
		msg.what = VIEW_STATE_TWEETS_ERROR;
		msg.obj = message;
		tweetHandler.sendMessage(msg);
	}

	// ================== item 操作
	/**
	 * 获取操作列表
	 */
	public List<TagItem> getOperationsList() {
		// The same list the operations dialog's adapter shows; callers fill it with the add...Oper
		// methods, and each call appends another entry.
		return operationsList;
	}

	public void addTransOper() {
		operationsList.add(transTag);
	}

	public void addDeleteOper() {
		operationsList.add(deleteTag);
	}

	public void addAccusationOper() {
		operationsList.add(accusationTag);
	}

	/**
	 * 初始化操作对话框
	 */
	private void initOperationsDialog() {
		// Tags are created once here and reused, so the click handler can compare them with
		// equals().
		operationsList = new ArrayList<TagItem>();
		transTag = new TagItem(getString(R.string.item_tweet_operation_republish_tweet));
		deleteTag = new TagItem(getString(R.string.item_tweet_operation_delete));
		accusationTag = new TagItem(getString(R.string.item_tweet_operation_accusation));
		ListDialogAdapter adtOperations = new ListDialogAdapter(operationsList, false, this, false);
		dialogOperater = new FoxListViewDialog(this, R.string.operation, adtOperations);
		dialogOperater.setOnDialogDisplayListener(new FoxListViewDialog.OnDialogDisplayListener() {
			@Override
			public void onDialogShow() {
				// Flush on show so entries added to operationsList since the last display appear.
				dialogOperater.flush();
			}

			@Override
			public void onDialogHide() {
			}
		}).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				TagItem operationItem = operationsList.get(position);
				dialogOperater.dismiss();
				if (accusationTag.equals(operationItem)) {
					// The post is looked up only if the stored index is still inside mList.
					if (mList.size() - 1 >= operateTweetItemIndex) {
						Tweet tweet = mList.get(operateTweetItemIndex);
						TweetItem tweetItem = new TweetItem(tweet);
						// Report target: post id, the id of the post's photo as target user, and
						// the post type in lower case.
						UserCenterRoom.this.toReportView(tweetItem.getId(), tweetItem.getPhoto().getId(), tweetItem.getTweetType()
								.toString().toLowerCase());
					}
				} else if (transTag.equals(operationItem)) {
					Intent intent = new Intent(UserCenterRoom.this, ShareView.class);
					// The space's tweet goes as the temporary item, as for its detail view.
					appContext.setTempTweetItem(new TweetItem(mList.get(operateTweetItemIndex)));
					intent.putExtra("key_view_type", ViewType.USER_CENTER.toString());
					startActivity(intent);
				} else if (deleteTag.equals(operationItem)) {
					// Deletion goes through a confirm dialog; the post comes from operateTweetItem
					// set when this menu opened.
					dialogTweetDeleteConfirm.show();
				}
			}
		});

		// 删除确认
		dialogTweetDeleteConfirm = new FoxConfirmDialog(this, R.string.item_tweet_delete_confirm_title, R.string.item_tweet_delete_confirm);
		// Delete confirm built here as well; the one assigned last in onCreate is the one shown.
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

		// 取消下载
		dialogCancelDownload = new FoxConfirmDialog(this, R.string.file_download_cancel_title, R.string.file_download_cancel_content);
		// Same cancel confirm as in onCreate; the later assignment replaces this one.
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

	}

	/**
	 * Opens the report screen with the post id, target id and post type as extras.
	 */
	private void toReportView(String targetTweetId, String targetUid, String type) {
		Intent intent = new Intent(this, ReportView.class);
		intent.putExtra("key_tweet_id", targetTweetId);
		intent.putExtra("key_target_uid", targetUid);
		intent.putExtra("key_tweet_type", type);
		startActivity(intent);
	}

	/**
	 * 取消文件下载
	 */
	private void cancelFileDownload() {
		// Stops the transfer, then deletes both the file and its ".tmp" partial so a later tap
		// starts fresh.
		mediaDownloadManager.cancelDownload(0);
		if (currFile != null) {
			FileUtils.deleteFile(currFile.getUri());
			FileUtils.deleteFile(currFile.getUri() + ".tmp");
		}
		hideDownloadView();
		dialogCancelDownload.hide();
		currFile = null;
		// Counters reset so the next download's progress starts from zero.
		currFileLength = 0;
		currFileTotalLength = 0;
	}

	private void hideDownloadView() {
		// Resets the rate text as well as hiding the box, so the next download does not show stale
		// sizes.
		tvFileDownloadRate.setText(getString(R.string.file_download_length, "0B", "0B"));
		vFileDownload.setVisibility(View.GONE);
	}

	/**
	 * Each call makes a new task from TaskFactory with (user id, page, limit) as strings, e.g.
	 * refresh sends (suid, "1", "15") and the first load-more sends (suid, "2", "15").
	 */
	private void createTask(int action) {
		FindUserLiveTask mTask;
		switch (action) {
		case ACTION_REFRESH:
			mTask = (FindUserLiveTask) TaskFactory.getTaskInstance(this, TaskFactory.ACTION_FIND_USER_LIVE);
			mTask.setTaskListener(mRefreshListener);
			mTask.execute(suid, firstPage, LIMIT + "");
			break;
		case ACTION_LOAD_MORE:
			mTask = (FindUserLiveTask) TaskFactory.getTaskInstance(this, TaskFactory.ACTION_FIND_USER_LIVE);
			mTask.setTaskListener(mLoadMoreListener);
			mTask.execute(suid, (++page) + "", LIMIT + "");
			break;
		}
	}

	@Override
	public String getBeanLocation() {
		// Bean resource name handed to the FoxIocActivity base.
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		// The runtime class of this activity, as handed to the base.
		return getClass();
	}

	/**
	 * Space details from the latest successful refresh; null until one arrives.
	 */
	private SpaceInfoDTO spaceInfo;

	/**
	 * Exposes the header so other code can reach its buttons and title.
	 */
	public HeaderView getHeaderView() {
		return headerView;
	}

	// ---------------------- TweetItem adapter action ----------------------
	@Override
	public void onTweetClicked(TweetItem tweetItem, int pos) {
		// Any playing voice is stopped before the detail screen opens, and the post is handed over
		// through appContext.
		if (tweetItem.getVoiceState() == MediaState.PLAYING) {
			stopAudio();
		}
		appContext.setTempTweetItem(tweetItem);
		UIUtils.toTweetDetailView(pos, null, ViewType.USER_CENTER, this);
	}

	@Override
	public void onStartPlayButtonClicked(TweetItem tweetItem, int pos) {
		// PREPARING shows a loading state; stopAudio runs before activeTweetItem is reassigned so
		// the previously active post, not this one, returns to READY.
		tweetItem.setVoiceState(MediaState.PREPARING);
		mAdapter.notifyDataSetChanged();
		stopAudio();
		activeTweetItem = tweetItem;

		// The voice's object holds its key, turned into a full URL on the same "xiaoxun/" base as
		// other media.
		tweetItem.getVoice().setUrl(Constants.buildAudioUrl(httpUtils.getHost() + "xiaoxun/", (String) tweetItem.getVoice().obj));
		// File listeners are cleared so a voice download does not update the file progress box.
		mediaDownloadManager.setOnFileDownloadListener(null).setOnFileSaveListener(null);
		// Completion comes back through the listener set in onResume as
		// VIEW_STATE_VOICE_DOWNLOAD_SUCCESS, which calls playAudio.
		mediaDownloadManager.download(tweetItem.getVoice());
	}

	/**
	 * 继续播放
	 */
	private void continuToPlayAudio() {
		// Resumes a paused player; when none exists, nothing happens.
		if (mediaPlayer != null) {
			mediaPlayer.start();
		}
	}

	/**
	 * The active post is set to READY even without a player; the list is redrawn only when a
	 * player existed and was released.
	 */
	private void stopAudio() {
		if (activeTweetItem != null) {
			activeTweetItem.setVoiceState(MediaState.READY);
		}
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPauseButtonClicked(TweetItem tweetItem, int pos) {
		// Stops and releases the player; since mediaPlayer is then null, a later play tap cannot
		// resume and playback begins again through onStartPlayButtonClicked.
		activeTweetItem = tweetItem;
		stopAudio();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPlayButtonClicked(TweetItem tweetItem, int pos) {
		// Marks the post playing and resumes the current player, if any.
		tweetItem.setVoiceState(MediaState.PLAYING);
		continuToPlayAudio();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onLinkButtonClicked(Attachment link) {
		// Opens the link's URL in the in-app web view with the link text as title.
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("key_url", link.getUrl());
		intent.putExtra("key_title", link.getText());
		startActivity(intent);
	}

	@Override
	public void onFileButtonClicked(Attachment file) {
		// 下载文件
		currFile = file.toFoxMedia();
		currFileLength = 0;
		currFileTotalLength = 0;
		currFile.setFileName(file.getText());
		currFile.setFilePath(Constants.buildFilePath());
		currFile.setUrl(Constants.buildFileUrl(httpUtils.getHost() + "xiaoxun/", (String) currFile.obj));
		showDownloadView(file.getType(), file.getText());
		mediaDownloadManager.setOnFileDownloadListener(new FileUtils.OnFileDownloadListener() {
			@Override
			public void onFileDownloading(long totalLength) {
				// Total size reported when the transfer starts; used as the divisor in
				// flushDownloadRate.
				currFileTotalLength = totalLength;
			}
		}).setOnFileSaveListener(new FileUtils.OnFileSaveListener() {
			@Override
			public void onFileSaving(long savingLength) {
				// savingLength is added per callback, so currFileLength is a running total reset
				// when a download starts, and on cancel or success.
				currFileLength += savingLength;
				tweetHandler.sendEmptyMessage(VIEW_STATE_FILE_FLUSH_RATE);
			}
		});
		// Completion returns through the onResume listener as VIEW_STATE_FILE_DOWNLOAD_SUCCESS,
		// which opens the file.
		mediaDownloadManager.download(currFile);
	}

	// 触发投票事件
	@Override
	public void onVoteButtonClicked(String currentVoteId, String selectedVoteId, TweetItem item, int pos) {
		// Index and selection are stored before the empty check so vote results apply to this
		// post.
		operateTweetItemIndex = pos;
		selectedVoteIds = selectedVoteId;
		// With no vote id or no option chosen, the post leaves voting state and a warning is shown
		// instead of a request.
		if (StringUtils.isEmpty(currentVoteId) || StringUtils.isEmpty(selectedVoteIds)) {
			if (pos >= 0) {
				item.setVoting(false);
				mAdapter.notifyDataSetChanged();
			}
			FoxToast.showWarning(this, R.string.ex_vote_msg_not_found, Toast.LENGTH_SHORT);
		} else {
			appContext.getExecutor().execute(new Voter(currentVoteId));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// For the owner's own space, picks up an update mark saved in preferences while this
		// screen was in the background.
		if (appContext.getHost().getId().equals(suid) && dateLine != null) {
			if (!dateLine.equals(preferenceUtils.getString("center_room_update" + suid, dateLine))) {
				dateLine = preferenceUtils.getString("center_room_update" + suid, dateLine);
			}
		}
		// The cover: the server's, or the one a background change left in the cache.
		mListView.loadBgView(bitmapManager, httpUtils, suid, false);
		// A post still marked PLAYING was paused by onPause, so playback resumes here.
		if (activeTweetItem != null && activeTweetItem.getVoiceState() == MediaState.PLAYING) {
			continuToPlayAudio();
		}
		// Registered on every resume and cleared in onDestroy; it turns download results into
		// handler messages by media type.
		mediaDownloadManager.setOnMediaDownloadListener(new MediaDownloadManager.OnMediaDownloadListener<FoxMedia>() {
			@Override
			public void onMediaDownloaded(FoxMedia foxMedia) {
				Message msg = new Message();
				// FoxAudio results go to the voice path, anything else to the file path.
				if (foxMedia instanceof FoxAudio) {
					msg.what = VIEW_STATE_VOICE_DOWNLOAD_SUCCESS;
				} else {
					msg.what = VIEW_STATE_FILE_DOWNLOAD_SUCCESS;
				}
				msg.obj = foxMedia;
				tweetHandler.sendMessage(msg);
			}

			@Override
			public void onMediaAlreadyExist(FoxMedia foxMedia) {
				// A file already on disk skips the download: the box is hidden and the file opened
				// directly, or the audio played.
				hideDownloadView();
				if (foxMedia instanceof FoxAudio) {
					Message msg = new Message();
					msg.what = VIEW_STATE_VOICE_DOWNLOAD_SUCCESS;
					msg.obj = foxMedia;
					tweetHandler.sendMessage(msg);
				} else {
					try {
						FileUtils.openFile(foxMedia.getUri(), UserCenterRoom.this);
					} catch (FileNotFoundException e) {
						FoxToast.showWarning(UserCenterRoom.this, R.string.ex_file_not_found, Toast.LENGTH_SHORT);
					} catch (ActivityNotFoundException e) {
						FoxToast.showWarning(UserCenterRoom.this, R.string.ex_file_not_open, Toast.LENGTH_SHORT);
					}
				}
			}
		});
	}

	@Override
	protected void onPause() {
		// Pausing leaves the post's state PLAYING, which onResume uses to resume.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Releases the player and removes the download listener so late results reach no destroyed
		// activity.
		stopAudio();
		mediaDownloadManager.setOnMediaDownloadListener(null);
		super.onDestroy();
	}

	@Override
	public void onOperationsShow(TweetItem tweetItem, int pos) {
		// The menu opens only when it has entries; the post and index are kept for the chosen
		// action.
		if (operationsList.size() > 0) {
			operateTweetItemIndex = pos;
			operateTweetItem = tweetItem;
			dialogOperater.show();
		}
	}

	/**
	 * Chooses an icon by attachment type; other types keep whatever icon was last set.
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

	@Override
	public void onGalleryItemClicked(int pictureIndex, String pictureJson) {
		// Passes the picture list as JSON plus the tapped index to the gallery.
		Intent intent = new Intent(this, GalleryView.class);
		intent.putExtra("key_picture", pictureJson);
		intent.putExtra("key_picture_index", pictureIndex);
		startActivity(intent);
	}

	// 文件下载中按键时，提示取消下载
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the download box is visible, every key, back included, is consumed and brings up
		// the cancel confirm.
		boolean handled = true;
		if (vFileDownload.getVisibility() == View.VISIBLE) {
			dialogCancelDownload.setContent(getString(R.string.file_download_cancel_content, currFile.getFileName()));
			dialogCancelDownload.show();
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * 文件下载完成方法体
	 */
	private void onFileDownloadSuccess(FoxMedia file) {
		// Announces the file, then tries to open it with another app; a missing file or no app to
		// open it gives a warning.
		FoxToast.showToast(this, getString(R.string.file_download_success, file.getFileName()), Toast.LENGTH_SHORT);
		try {
			FileUtils.openFile(file.getUri(), this);
		} catch (FileNotFoundException e) {
			FoxToast.showWarning(this, R.string.ex_file_not_found, Toast.LENGTH_SHORT);
		} catch (ActivityNotFoundException e) {
			FoxToast.showWarning(this, R.string.ex_file_not_open, Toast.LENGTH_SHORT);
		}
		// Tracking is cleared and the box hidden, making room for the next download.
		currFile = null;
		currFileLength = 0;
		currFileTotalLength = 0;
		vFileDownload.setVisibility(View.GONE);
	}

	private void postAddfriend(String fUid, String script) {
		// The request runs on the executor; its result returns to tweetHandler as code 2, 3 or 4.
		appContext.getExecutor().execute(new PostAddfriend(fUid, script));
	}

	private class PostAddfriend implements Runnable {
		String friendUid;
		String script;

		private PostAddfriend(String fUid, String script) {
			this.friendUid = fUid;
			this.script = script;
		}

		@Override
		public void run() {
			// Form fields: the user's message, the host's id and the requested friend's id.
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("script", script);
			map.put("uid", appContext.getHost().getId());
			map.put("fuid", friendUid);
			try {
				// Posts to services/lexin/{host}/friend/{friend}/apply under the "xiaoxun/" base.
				String url = httpUtils.formatUrl(httpUtils.getHost() + "xiaoxun/services/lexin/" + appContext.getHost().getId()
						+ "/friend/" + friendUid + "/apply", null);
				String data = httpUtils.httpPostForString(UserCenterRoom.this, url, map, null);
				Gson gson = new Gson();
				// The reply is parsed as AddfriendsView.ApplyResult; success posts 2 with its
				// message, any other reply posts 3.
				AddfriendsView.ApplyResult result = gson.fromJson(data, AddfriendsView.ApplyResult.class);
				if (result != null && result.isSuccess()) {
					Message msg = new Message();
					msg.what = 2;
					msg.obj = result.getMessage();
					tweetHandler.sendMessage(msg);
				} else {
					tweetHandler.sendEmptyMessage(3);
				}
			} catch (HttpException e) {
				// Network or parse errors both post 4, the network warning.
				e.printStackTrace();
				tweetHandler.sendEmptyMessage(4);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
				tweetHandler.sendEmptyMessage(4);
			}
		}
	}

	/**
	 * Confirm dialog with a text field for the request message; confirming shows a loading window
	 * anchored to the tapped view, which tweetHandler dismisses on the reply.
	 */
	private void createConfirmDialog(final View v, final String friendUid) {
		final FoxConfirmDialog dialogConfirm = new FoxConfirmDialog(this, R.string.confirmapplyTitle, R.string.confirmapplyMessage);
		final EditText et = dialogConfirm.setEditTextVisbile();
		dialogConfirm.setTextViewContentMinLines(2);
		dialogConfirm.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialogConfirm.hide();
				loadingWindow = new LoadingWindow(UserCenterRoom.this, v);
				loadingWindow.show();
				// The message is trimmed before sending.
				postAddfriend(friendUid, et.getText().toString().trim());
			}
		}).setOnNegativeButtonClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialogConfirm.hide();
			}
		}).setPositiveButtonText(R.string.sys_delete_now).setNegativeButtonText(R.string.sys_delete_cancel);
		dialogConfirm.show();
	}

	private View.OnClickListener bgViewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only the owner can change the cover; taps on other users' spaces do nothing.
			if (appContext.getHost().getId().equals(suid)) {
				ChangeBackPopuWindow popuWindow = new ChangeBackPopuWindow(UserCenterRoom.this, v);
				popuWindow.show();
			}
		}
	};
}
