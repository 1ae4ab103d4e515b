/*
 * Shows one tweet and lets the user relay it with their own words and a chosen visibility.
 * onCreate builds the message box, the visibility picker footer and the exit dialog, reads the
 * source page type from the intent, then starts loadTweetItemTask on the app executor. That task
 * takes the cached tweet item, posts a render so it shows at once, fetches the tweet's details
 * from the service and posts a second render. Rendering goes through RelayAdapter, a one-row
 * adapter over currentTweetItem. Sending runs Share on the executor, which builds a Tweet with
 * createTweet, calls the relay service, broadcasts, and posts a success code to MyHandler, which
 * toasts and finishes on the main thread.
 */
package cn.teldebex.xiaoxin.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.dorrolor.foxui.menu.gallery.XxinGallery;
import cn.teldebex.tweet.entity.Attachment;
import cn.teldebex.tweet.entity.Tweet;
import cn.teldebex.tweet.entity.TweetComment;
import cn.teldebex.tweet.exception.TweetException;
import cn.teldebex.tweet.model.TweetItemDetial;
import cn.teldebex.tweet.model.Vote;
import cn.teldebex.tweet.service.TweetCommentService;
import cn.teldebex.tweet.service.TweetService;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.adapter.ListDialogAdapter;
import cn.teldebex.xiaoxin.dialog.FoxConfirmDialog;
import cn.teldebex.xiaoxin.dialog.FoxListViewDialog;
import cn.teldebex.xiaoxin.manager.MediaDownloadManager;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.model.TagItem;
import cn.teldebex.xiaoxin.model.TweetItem;
import cn.teldebex.xiaoxin.utils.EmotionUtils;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.MsgEditView;
import cn.teldebex.xiaoxin.widget.ViewType;

import com.cysano.foxdb.engine.Pager;
import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.model.FoxBitmap;
import com.cysano.foxutils.model.FoxMedia;
import com.cysano.foxutils.tool.ExceptionUtils;
import com.cysano.foxutils.tool.FileUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.ImageSpanUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tencent.stat.StatService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 微务转发页面
 */
public class ShareView extends FoxIocActivity implements
		MsgEditView.OnActionListener {

	/**
	 * TAG
	 */
	public final static String TAG = "Xiaoxin-TweetCommentView";

	/**
	 * 与页面交互标识
	 */
	public static final int VIEW_STATE_TWEET_LOAD_SUCCESS = 0;
	/**
	 * MyHandler dispatches on msg.what alone, so every code in this block must stay distinct from
	 * the others.
	 */
	public static final int VIEW_STATE_RELAY_TWEET_SUCCESS = 1;
	public static final int VIEW_STATE_VOICE_DOWNLOAD_SUCCESS = 2;
	public static final int VIEW_STATE_VOICE_IN_COMMENT_DOWNLOAD_SUCCESS = 3;

	public static final int VIEW_STATE_COMMENT_PUBLISH_SUCCESS = 4;
	public static final int VIEW_STATE_PRAISE_SUCCESS = 5;
	public static final int VIEW_STATE_TWEET_DELETE_SUCCESS = 6;
	public static final int VIEW_STATE_COMMENT_DELETE_SUCCESS = 7;

	public static final int VIEW_STATE_FILE_DOWNLOAD_SUCCESS = 41;
	public static final int VIEW_STATE_FILE_FLUSH_RATE = 42;

	/**
	 * Messages with this code carry the error text as a String in msg.obj; sendErrorMessage builds
	 * them.
	 */
	public static final int VIEW_STATE_ERROR = -1;

	/**
	 * 投票处理
	 */
	public static final int VIEW_STATE_VOTE_SUCCESS = 22;
	public static final int VIEW_STATE_VOTE_FAIL = 23;

	@Inject
	private ExceptionUtils exceptionUtils;

	/**
	 * Used here only for getHost(), which prefixes the picture URLs built in the adapter.
	 */
	@Inject
	private HttpUtils httpUtils;

	/**
	 * The Application object, cast in onCreate; it supplies the executor, the cached tweet lists,
	 * the logged-in host and the host's role.
	 */
	private AppContext appContext;

	private BitmapManager bitmapManager;

	/**
	 * Set in onCreate before loadTweetItem is called, because loadTweetItemTask reads it to choose
	 * which cached list to take the tweet from.
	 */
	private ViewType fromViewType;

	private InputMethodManager imm;

	@ViewInject(id = R.id.loading)
	private ProgressBar ivLoading;

	private MediaDownloadManager mediaDownloadManager;

	private MediaPlayer mediaPlayer;

	private MsgEditView msgEditView;

	/**
	 * Created on the first showTweetView call; later calls only notify it so the single row is
	 * rebound.
	 */
	private RelayAdapter adtCommentAdapter;

	private Pager<TweetComment> pager;

	@Inject
	private TweetCommentService tweetCommentService;

	@Inject
	private TweetService tweetService;

	@ViewInject(id = R.id.loading_box)
	private View vLoading;

	@ViewInject(id = R.id.view_tweet_comment_content_listview)
	private ListView lvContent;

	@ViewInject(id = R.id.recorder_bmp)
	private ImageView ivRecorderBmp;

	@ViewInject(id = R.id.recorder_box)
	private LinearLayout llRecorderBox;

	/**
	 * Written on the executor thread by loadTweetItemTask and read on the main thread by the
	 * adapter and by createTweet; the first render message is posted only after it has been set.
	 */
	private TweetItem currentTweetItem;

	/**
	 * The id returned by the relay service for the last relay; Share copies it onto the Tweet it
	 * sent.
	 */
	private String relayTweetId;

	/**
	 * 下载对话框
	 */
	private FoxConfirmDialog dialogCancelDownload;

	private FoxConfirmDialog dialogExitWarning;

	private FoxConfirmDialog dialogTweetDeleteConfirm;

	private HeaderView headerView;

	/**
	 * Read by onKeyDown to put the file name into the download-cancel prompt.
	 */
	private FoxMedia currFile;

	private View vFooter;

	private LinearLayout llVisual;

	private TextView tvVisual;

	private List<TagItem> visualDescriptionList;

	private FoxListViewDialog dialogVisual;

	/**
	 * Bytes received so far; flushDownloadRate turns this and currFileTotalLength into text and a
	 * percentage.
	 */
	private long currFileLength = 0;

	private long currFileTotalLength = 0;

	@ViewInject(id = R.id.widget_attachment_download_rate)
	private TextView tvFileDownloadRate;

	@ViewInject(id = R.id.widget_attachment_download_pb)
	private ProgressBar pbFileDownload;

	@ViewInject(id = R.id.widget_attachment_download_icon)
	private ImageView ivFileDownloadIcon;

	@ViewInject(id = R.id.download_box)
	private View vFileDownload;

	@ViewInject(id = R.id.widget_attachment_download_title)
	private TextView tvFileDownloadTitle;

	/**
	 * Set by the vote option listeners to the id of the vote whose option was last toggled.
	 */
	private String currentVoteId = null;

	/**
	 * 如果投票结果为多选,此处为备选的多选的ID；如果为单选，此处为单选的ID
	 */
	private String selectedVoteIds = null;

	/**
	 * 可见性设置
	 */
	private int visual = -1;

	/**
	 * Position of the tweet in the source page's cached list, taken from the "key_tweet_index"
	 * extra, 0 when the extra is absent.
	 */
	private int tweetIndex;

	/**
	 * 微务转发Handler
	 */
	private MyHandler tweetRelayHandler = new MyHandler(this);

	/**
	 * 微务转发Handler
	 */
	static class MyHandler extends Handler {
		/**
		 * Held weakly so a message still queued after the activity is gone does not keep it in
		 * memory.
		 */
		WeakReference<ShareView> reference;

		public MyHandler(ShareView activity) {
			reference = new WeakReference<ShareView>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// A null referent means the activity has been collected; the message is then dropped.
			ShareView activity = reference.get();
			if (null == activity)
				return;
			// The handler is created by a field initializer while the activity is constructed on
			// the main thread, so its looper is the main one and the view calls below run there.
			switch (msg.what) {
			case VIEW_STATE_RELAY_TWEET_SUCCESS:
				activity.onTweetRelayedSucceed();
				break;
			case VIEW_STATE_TWEET_LOAD_SUCCESS:
				activity.showTweetView();
				break;
			case VIEW_STATE_FILE_FLUSH_RATE:
				activity.flushDownloadRate();
				break;
			case VIEW_STATE_ERROR:
				String errorMsg = (String) msg.obj;
				// The sending overlay is hidden first so the page is usable again, then the text
				// is shown as a toast.
				activity.hidePublishView();
				activity.showErrorMessage(errorMsg);
				break;
			}
			super.handleMessage(msg);
		}
	}

	private TweetItemDetial tweetItemDetial;

	/**
	 * Runs on the app executor, never on the main thread, because it makes a network call; every
	 * view update is posted to tweetRelayHandler.
	 */
	private Runnable loadTweetItemTask = new Runnable() {
		@Override
		public void run() {
			tweetIndex = getIntent().getIntExtra("key_tweet_index", 0);

			// Main and at-me pages share one cached list; the square page has its own, so the
			// index is only meaningful against the list of the page that opened this one. A
			// user's space hands its tweet over as the temporary item.
			if (fromViewType == ViewType.MAIN
					|| fromViewType == ViewType.TWEET_COMMENT_AT_ME) {
				currentTweetItem = appContext.getTweetItems().get(tweetIndex);
			} else if (fromViewType == ViewType.SQUARE) {
				currentTweetItem = appContext.getSquareTweetItems().get(
						tweetIndex);
			} else if (fromViewType == ViewType.USER_CENTER) {
				currentTweetItem = appContext.getTempTweetItem();
			}

			// First render from cached data, so the tweet appears before the detail request
			// returns.
			tweetRelayHandler.sendEmptyMessage(VIEW_STATE_TWEET_LOAD_SUCCESS);

			// On HttpException the page stays open with the cached render; on TweetException the
			// page is also closed.
			try {
				tweetItemDetial = tweetService.loadTweetItemDetials(
						appContext.getHost().getId(), currentTweetItem.getId(),
						ShareView.this);
			} catch (HttpException e) {
				e.printStackTrace();
				sendErrorMessage(e.getMessage());
				return;
			} catch (TweetException e) {
				e.printStackTrace();
				sendErrorMessage(e.getMessage());
				finish();
				return;
			}

			// A detail whose success flag is false is shown as the tweet-deleted message and
			// closes the page; a null detail skips this check and keeps the cached render.
			if (null != tweetItemDetial && false == tweetItemDetial.getSuccess()) {
				sendErrorMessage(getString(R.string.view_comment_tweet_deleted));
				finish();
			}

			// Second render; showTweetView only notifies the adapter, and getView then reads
			// tweetItemDetial to append the detail text.
			tweetRelayHandler.sendEmptyMessage(VIEW_STATE_TWEET_LOAD_SUCCESS);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.view_tweet_share);

		appContext = (AppContext) getApplication();

		// 初始化背景图片加载
		bitmapManager = new BitmapManager(BitmapFactory.decodeResource(
				getResources(), R.drawable.pic_image_loading_thumb));

		imm = ((InputMethodManager) this
				.getSystemService(INPUT_METHOD_SERVICE));

		// Inflated without a parent and added as the list footer, so the visibility row scrolls
		// with the tweet row.
		vFooter = LayoutInflater.from(this).inflate(
				R.layout.view_shareview_footer, null);

		llVisual = (LinearLayout) vFooter
				.findViewById(R.id.view_note_publish_visual);
		tvVisual = (TextView) vFooter
				.findViewById(R.id.view_note_publish_visual_text);

		// Added here, before showTweetView sets the adapter; on older Android versions
		// addFooterView must come before setAdapter.
		lvContent.addFooterView(vFooter);

		// 消息输入框
		msgEditView = new MsgEditView(this);
		// RELAY makes the message box act as the relay input; of its callbacks, onSendMessageClick
		// is the only one this class acts on.
		msgEditView.setViewType(ViewType.RELAY);
		msgEditView.onCreate(savedInstanceState);
		msgEditView.setOnActionListener(this);

		// 确认退出对话框
		dialogExitWarning = new FoxConfirmDialog(this,
				R.string.view_comment_exit_warning_title,
				R.string.view_comment_exit_warning_content);
		// Positive closes the page and drops the typed text; negative only hides the dialog so
		// editing can continue.
		dialogExitWarning.setOnPositiveButtonClickListener(
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialogExitWarning.hide();
						finish();
					}
				}).setOnNegativeButtonClickListener(
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialogExitWarning.hide();
					}
				}).setPositiveButtonText(R.string.sys_exit_now)
				.setNegativeButtonText(R.string.sys_continue_edit);

		// 获得源类型
		fromViewType = Enum.valueOf(ViewType.class,
				getIntent().getExtras().getString("key_view_type"));
		if (null == fromViewType)
			fromViewType = ViewType.MAIN;

		// Must come after fromViewType is set, since the task reads it to pick the cached list.
		loadTweetItem();

		headerView = new HeaderView(this, ViewType.TWEET_COMMENT);
		headerView.onCreate(savedInstanceState);

		// The same list instance is given to the dialog adapter, so the click listener clears and
		// refills it rather than replacing it.
		visualDescriptionList = new ArrayList<TagItem>();
		ListDialogAdapter adtVisual = new ListDialogAdapter(
				visualDescriptionList, false, this, false);
		dialogVisual = new FoxListViewDialog(this,
				R.string.operation, adtVisual);
		dialogVisual.setOnDialogDisplayListener(
				new FoxListViewDialog.OnDialogDisplayListener() {
					@Override
					public void onDialogShow() {
						// Refreshes the dialog from the list just refilled by the visibility row's
						// click listener.
						dialogVisual.flush();
					}

					@Override
					public void onDialogHide() {
					}
				}).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				dialogVisual.dismiss();
				// The chosen position is shifted down by one: the first entry (position 0) gives
				// visual -1, the same as the default, and the second gives 0. The label uses the
				// title at the unshifted position, followed by the visibility suffix string.
				visual = position - 1;
				tvVisual.setText(visualDescriptionList.get(position).getTitle()
						+ getString(R.string.view_note_publish_visual));
			}
		});

		// Students and parents never see the row, so their relays are sent with visual left at -1.
		if (appContext.getHostRole().equals("student")
				|| appContext.getHostRole().equals("parent")) {
			llVisual.setVisibility(View.GONE);
		}

		llVisual.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Rebuilt on each click from the current role: a teacher gets five entries, a
				// student four, and any other role an empty list.
				visualDescriptionList.clear();
				if (appContext.getHostRole().equals("teacher")) {

					visualDescriptionList
							.add(new TagItem(
									getString(R.string.view_note_publish_visual_for_allschool)));
					visualDescriptionList
							.add(new TagItem(
									getString(R.string.view_note_publish_visual_for_me)));
					visualDescriptionList
							.add(new TagItem(
									getString(R.string.view_note_publish_visual_for_my_friend)));
					visualDescriptionList
							.add(new TagItem(
									getString(R.string.view_note_publish_teacher_visual_for_all_teacher)));
					visualDescriptionList
							.add(new TagItem(
									getString(R.string.view_note_publish_teacher_visual_for_my_student)));

				} else if (appContext.getHostRole().equals("student")) {
					visualDescriptionList
							.add(new TagItem(
									getString(R.string.view_note_publish_student_visual_for_all)));
					visualDescriptionList
							.add(new TagItem(
									getString(R.string.view_note_publish_visual_for_my_friend)));
					visualDescriptionList
							.add(new TagItem(
									getString(R.string.view_note_publish_student_visual_for_my_teacher)));
					visualDescriptionList
							.add(new TagItem(
									getString(R.string.view_note_publish_student_visual_for_my_classmate)));
				}
				dialogVisual.show();
			}
		});

		// For hosts of type 4 only the label is preset to the all-school wording; visual itself is
		// not changed here.
		if (appContext.getHost().getType() == 4) {
			tvVisual.setText(getString(R.string.view_note_publish_visual_for_allschool)
					+ getString(R.string.view_note_publish_visual));
		}
	}

	/**
	 * 加载微务对象
	 */
	private void loadTweetItem() {
		// Returns at once; results come back as messages to tweetRelayHandler.
		appContext.getExecutor().execute(loadTweetItemTask);
	}

	/**
	 * 显示微务
	 */
	private synchronized void showTweetView() {
		// Synchronized so two render messages cannot both create an adapter; the first creates and
		// attaches it, each later one only rebinds the row.
		if (adtCommentAdapter == null) {
			adtCommentAdapter = new RelayAdapter();
			lvContent.setAdapter(adtCommentAdapter);
		} else {
			adtCommentAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 微务转发完成后处理
	 */
	private void onTweetRelayedSucceed() {
		// Runs on the main thread from MyHandler; visual is reset to -1 before the page closes.
		FoxToast.showToast(this, R.string.view_tweet_relay_success,
				Toast.LENGTH_SHORT);

		hidePublishView();

		visual = -1;

		finish();
	}

	/**
	 * Paired with hidePublishView, which the error and success paths both call to remove the
	 * overlay and restore the title.
	 */
	private void showPublishView() {
		headerView.setTitle(R.string.view_tweet_relay_sending);
		vLoading.setVisibility(View.VISIBLE);
	}

	private void hidePublishView() {
		vLoading.setVisibility(View.GONE);
		headerView.setTitle(R.string.view_title_tweets_relay);
	}

	/**
	 * Callable from any thread; the text travels in msg.obj and is shown by MyHandler on the main
	 * thread.
	 */
	private void sendErrorMessage(String errorMsg) {
		Message msg = new Message();
		msg.what = VIEW_STATE_ERROR;
		msg.obj = errorMsg;
		tweetRelayHandler.sendMessage(msg);
	}

	private void showErrorMessage(String errorMsg) {
		FoxToast.showException(this, errorMsg, Toast.LENGTH_SHORT);
	}

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return getClass();
	}

	@Override
	public void onMessageChanged(CharSequence s, int start, int before,
			int count) {

	}

	@Override
	public void onMessageInputBoxSelected() {

	}

	@Override
	public void onSendMessageClick(String words, int messageClassify) {
		showPublishView();
		share(words);
	}

	@Override
	public void onVoiceRecordingStart() {

	}

	@Override
	public void onVoiceRecordingCancle() {

	}

	@Override
	public void onVoiceRecordingComplete() {

	}

	@Override
	public void onPictureAttachmentClick() {

	}

	@Override
	public void onCameraAttachmentClick() {

	}

	@Override
	public void onVideoAttachmentClick() {

	}

	@Override
	public void onCameraShootingAttachmentClick() {

	}

	@Override
	public void onLocationAttachmentClick() {

	}

	@Override
	public void onBusinessCardAttachmentClick() {

	}

	@Override
	public void onFacetimeAttachmentClick() {

	}

	private void share(String words) {
		appContext.getExecutor().execute(new Share(words));
	}

	/**
	 * Carries the typed words into the executor task; visual and currentTweetItem are read when
	 * run() executes, not when the task is made.
	 */
	private class Share implements Runnable {
		private Share(String words) {
			this.words = words;
		}

		String words;

		@Override
		public void run() {
			// Relies on loadTweetItemTask having set currentTweetItem, whose fields are copied
			// into the new Tweet.
			Tweet note = createTweet(words);
			try {
				// The returned id replaces the UUID createTweet put on the Tweet; either exception
				// posts its message and stops before the broadcast.
				relayTweetId = tweetService.relay(appContext.getHost().getId(),
						note, visual, ShareView.this);
				note.setId(relayTweetId);
			} catch (TweetException ex) {
				ex.printStackTrace();
				sendErrorMessage(ex.getMessage());
				return;
			} catch (HttpException ex) {
				ex.printStackTrace();
				sendErrorMessage(ex.getMessage());
				return;
			}

			// Tells other pages a new tweet exists; it is sent before the success message so the
			// page closes afterwards.
			Intent intent = new Intent("cn.teldebex.Message.TWEET_HAS_NEW");
			sendBroadcast(intent);

			tweetRelayHandler.sendEmptyMessage(VIEW_STATE_RELAY_TWEET_SUCCESS);
		}
	}

	/**
	 * Builds the outgoing relay Tweet: a UUID id that Share overwrites with the server id, zero
	 * counters, the typed text in both title and words, the host's name and photo JSON, the
	 * current visual, and the media JSON of the current item.
	 */
	private Tweet createTweet(String words) {
		Tweet tweet = new Tweet();
		tweet.setId(StringUtils.getUUID());
		tweet.setComments(null);
		tweet.setCommentsCount(0);
		tweet.setCreateDate(new Date());
		tweet.setOwenerName(appContext.getHost().getName());
		tweet.setPraiseCount(0);
		tweet.setVoicePlayCount(0);
		tweet.setTitle(words);// title存储自己输入的内容
		tweet.setPhotoJson(appContext.getHost().getPhotoJson());
		tweet.setWords(words);
		tweet.setVisual(visual); // 可见性

		// excludeFieldsWithoutExposeAnnotation means only @Expose fields of the referred Tweet go
		// into the JSON.
		Gson gson = new GsonBuilder()
				.excludeFieldsWithoutExposeAnnotation().create();

		Tweet referTweet = currentTweetItem.getReferedTweet();

		// If the current item is itself a relay, the tweet it refers to is embedded with its id
		// set to the current item's id; otherwise the current item converted by toTweet is
		// embedded.
		if (null != referTweet) {
			// more is set only beyond 200 characters: 250 characters sets it, exactly 200 leaves
			// it as it was.
			if (referTweet.getWords().length() > 200) {
				referTweet.setMore(true);
			}
			// 被转发微务的主键
			referTweet.setId(currentTweetItem.getId());
			tweet.setReferTweetJson(gson.toJson(referTweet));
		} else {
			tweet.setReferTweetJson(gson.toJson(currentTweetItem.toTweet()));
		}

		tweet.setPicturesJson(currentTweetItem.getPicturesJson());
		tweet.setPictureOriginJson(currentTweetItem.getPictureOriginJson());
		tweet.setPictureThumbsJson(currentTweetItem.getPictureThumbsJson());

		// The emotion id is copied only when positive; otherwise the new Tweet keeps its own
		// default.
		if (currentTweetItem.getEmotionId() > 0)
			tweet.setEmotionId(currentTweetItem.getEmotionId());

		tweet.setVoiceJson(currentTweetItem.getVoiceJson());

		return tweet;
	}

	@Override
	protected void onResume() {
		// Begins page tracking under the relay title; onPause ends it with the same label so the
		// two calls match.
		headerView.setTitle(R.string.view_title_tweets_relay);

		StatService.trackBeginPage(this,
				this.getString(R.string.view_title_tweets_relay));
		super.onResume();
	}

	@Override
	protected void onPause() {
		StatService.trackEndPage(this,
				this.getString(R.string.view_title_tweets_relay));
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Each dialog is null-checked because not every dialog field is created; dismissing keeps
		// no dialog window attached to a finished activity.
		if (null != dialogCancelDownload) {
			dialogCancelDownload.dismiss();
			dialogCancelDownload = null;
		}

		if (null != dialogExitWarning) {
			dialogExitWarning.dismiss();
			dialogExitWarning = null;
		}

		if (null != dialogTweetDeleteConfirm) {
			dialogTweetDeleteConfirm.dismiss();
			dialogTweetDeleteConfirm = null;
		}

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Precedence: the message box handles the key first, then an open download box, then Back
		// with typed text, and only then the default handling.
		boolean result = false;
		if (true == msgEditView.onKeyDown(keyCode, event))
			result = true;
		else if (vFileDownload.getVisibility() == View.VISIBLE) {
			// While the download box is visible, any key not taken by the message box opens the
			// cancel prompt naming currFile.
			dialogCancelDownload.setContent(getString(
					R.string.file_download_cancel_content,
					currFile.getFileName()));
			dialogCancelDownload.show();
			result = true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode
				&& false == StringUtils.isEmpty(msgEditView.getEtContent()
						.getText().toString())) {
			// Back with non-empty text asks before leaving; Back with an empty box falls through
			// to the default and closes the page.
			dialogExitWarning.show();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	/**
	 * Ten frames indexed by level; indices 5 to 9 share one drawable, so any level from 5 up shows
	 * the same image.
	 */
	private final static int[] recorderEffectPicResources = new int[] {
			R.drawable.bmp_recorder_active0, R.drawable.bmp_recorder_active1,
			R.drawable.bmp_recorder_active2, R.drawable.bmp_recorder_active3,
			R.drawable.bmp_recorder_active4, R.drawable.bmp_recorder_active5,
			R.drawable.bmp_recorder_active5, R.drawable.bmp_recorder_active5,
			R.drawable.bmp_recorder_active5, R.drawable.bmp_recorder_active5 };

	/**
	 * Shows received and total sizes, then a percentage; with 512 of 2048 bytes the bar is set to
	 * 25.
	 */
	private void flushDownloadRate() {
		String strTotal = FileUtils.formatFileSize(currFileTotalLength);
		String strCurr = FileUtils.formatFileSize(currFileLength);
		tvFileDownloadRate.setText(getString(R.string.file_download_length,
				strCurr, strTotal));

		int progress = 0;
		// The product is formed as a long before dividing, so large files do not overflow; a zero
		// total leaves progress at 0.
		if (currFileTotalLength > 0)
			progress = (int) (currFileLength * 100 / currFileTotalLength);

		pbFileDownload.setProgress(progress);
	}

	// ---------------------------Adapter--------------------------------//
	class RelayAdapter extends BaseAdapter {
		/**
		 * Row types used by getItemViewType; getViewTypeCount returns 3 to cover all three.
		 */
		private final static int VIEW_TYPE_TWEET = 0;
		private final static int VIEW_TYPE_TWEET_TRANSMIT = 1;
		private final static int VIEW_TYPE_COMMRNT = 2;

		/**
		 * Both praise drawables are loaded once per adapter and reused on every bind; their bounds
		 * are set just before each use.
		 */
		private Drawable paiseLikedImage;

		private Drawable paiseImage;

		private ImageSpanUtils imageSpanUtils;

		public RelayAdapter() {
			// 点赞按钮图片
			paiseLikedImage = getResources().getDrawable(
					R.drawable.ic_praise_p);

			paiseImage = getResources().getDrawable(R.drawable.ic_praise_n);

			// Turns emotion tags in text into inline images at the small emotion size, used for
			// the words and the referred words.
			imageSpanUtils = new ImageSpanUtils(ShareView.this,
					EmotionUtils.getEmotionTags(),
					EmotionUtils.getEmotionNames(),
					getResources()
							.getDimensionPixelSize(
									R.dimen.widget_chat_input_emotion_item_show_size_small),
					getResources()
							.getDimensionPixelSize(
									R.dimen.widget_chat_input_emotion_item_show_size_small));

		}

		@Override
		public int getCount() {

			// The adapter always has one row, the current tweet, whatever the detail load
			// returned.
			return 1;
		}

		@Override
		public Object getItem(int position) {

			return currentTweetItem;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			// Row 0 picks the relay layout when the item refers to another tweet; with a count of
			// 1 no other position is asked for.
			if (position == 0)
				return (currentTweetItem.getReferedTweet() == null) ? VIEW_TYPE_TWEET
						: VIEW_TYPE_TWEET_TRANSMIT;
			else
				return VIEW_TYPE_COMMRNT;
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Only position 0 is bound; the switch has no other case, and the view is returned
			// after binding.
			View v = convertView;
			TweetHolder tweetHolder = null;

			switch (position) {
			case 0:

				// A holder is built only for a fresh view; a recycled view keeps its holder in the
				// tag, and the list recycles views only within the same view type.
				if (null == convertView) {
					tweetHolder = new TweetHolder();
					if (getItemViewType(position) == VIEW_TYPE_TWEET) {
						v = getLayoutInflater().inflate(R.layout.item_tweet,
								null);
					} else if (getItemViewType(position) == VIEW_TYPE_TWEET_TRANSMIT) {
						v = getLayoutInflater().inflate(
								R.layout.item_tweet_transmit, null);
					}

					tweetHolder.identityBanner = v
							.findViewById(R.id.tweet_item_owner_banner);
					tweetHolder.btnComment = (Button) v
							.findViewById(R.id.item_tweet_write_comment);
					tweetHolder.btnCommentCount = (Button) v
							.findViewById(R.id.item_tweet_comment_count);
					tweetHolder.btnPraise = (Button) v
							.findViewById(R.id.item_tweet_praise);
					tweetHolder.ggPictures = (GridLayout) v
							.findViewById(R.id.item_tweet_pictures);
					tweetHolder.ivMetal = (ImageView) v
							.findViewById(R.id.item_tweet_metal);
					tweetHolder.llAttachments = (LinearLayout) v
							.findViewById(R.id.item_tweet_attachments);
					tweetHolder.llCommentBrief = (LinearLayout) v
							.findViewById(R.id.item_tweet_comment_brief);
					tweetHolder.llCommentsPreview = (LinearLayout) v
							.findViewById(R.id.item_tweet_comment_brife);
					tweetHolder.llCard = (LinearLayout) v
							.findViewById(R.id.item_tweet_card);
					tweetHolder.rivOwenerPhoto = (ImageView) v
							.findViewById(R.id.item_tweet_photo);
					tweetHolder.rivVoicePlay = (ImageView) v
							.findViewById(R.id.item_tweet_voice_play);
					tweetHolder.rlPictureGallery = (RelativeLayout) v
							.findViewById(R.id.item_tweet_picture_gallery);
					tweetHolder.rlVoice = (RelativeLayout) v
							.findViewById(R.id.item_tweet_voice);
					tweetHolder.tvCommentContent = (TextView) v
							.findViewById(R.id.item_tweet_comment_brief_content);
					tweetHolder.tvOwenerName = (TextView) v
							.findViewById(R.id.item_tweet_username);

					tweetHolder.tvFunction = (TextView) v
							.findViewById(R.id.item_tweet_function);
					tweetHolder.tvPublishDate = (TextView) v
							.findViewById(R.id.item_tweet_publish_date);
					tweetHolder.tvVoiceLength = (TextView) v
							.findViewById(R.id.item_tweet_voice_length);
					tweetHolder.tvVoicePlayCount = (TextView) v
							.findViewById(R.id.item_tweet_voice_play_count);
					tweetHolder.tvWords = (TextView) v
							.findViewById(R.id.item_tweet_words);
					tweetHolder.ugCommentsBrief = (XxinGallery) v
							.findViewById(R.id.item_tweet_comments);

					// The referred-tweet views exist only in the relay layout, so these holder
					// fields stay null for a plain tweet row.
					if (getItemViewType(position) == VIEW_TYPE_TWEET_TRANSMIT) {
						tweetHolder.ivReferedPhoto = (ImageView) v
								.findViewById(R.id.item_tweet_transmit_photo);
						tweetHolder.tvReferedName = (TextView) v
								.findViewById(R.id.item_tweet_transmit_username);
						tweetHolder.tvReferedWords = (TextView) v
								.findViewById(R.id.item_tweet_transmit_words);
					}

					tweetHolder.vVote = v.findViewById(R.id.item_tweet_vote);
					tweetHolder.llVoteItems = (LinearLayout) v
							.findViewById(R.id.item_tweet_vote_items);
					tweetHolder.rgVoteItems = (RadioGroup) v
							.findViewById(R.id.item_tweet_vote_radio_buttons);
					tweetHolder.tvVoteTotalCount = (TextView) v
							.findViewById(R.id.item_tweet_vote_total_count);
					tweetHolder.vVoteButtonBox = v
							.findViewById(R.id.item_tweet_vote_button_box);
					tweetHolder.tvVoteLimit = (TextView) v
							.findViewById(R.id.item_tweet_vote_limit);
					tweetHolder.btnVote = (Button) v
							.findViewById(R.id.item_tweet_vote_button);

					// 隐藏阅读数、发布日期和分隔线
					View vHidden = v.findViewById(R.id.item_tweet_readcount_layout);
					// Each of these is null-checked because not both layouts contain it.
					if (vHidden != null)
						vHidden.setVisibility(View.GONE);

					vHidden = v.findViewById(R.id.item_tweet_lo_publish_date);
					if (vHidden != null)
						vHidden.setVisibility(View.GONE);

					vHidden = v.findViewById(R.id.item_tweet_hr);
					if (vHidden != null)
						vHidden.setVisibility(View.GONE);

					v.setTag(tweetHolder);
				} else {
					tweetHolder = (TweetHolder) convertView.getTag();
				}

				// Set on every bind because initFrom reads colours through it.
				tweetHolder.res = getResources();
				tweetHolder.initFrom(currentTweetItem);

				// Trailing space by default; a student with a class name becomes "Name (Class) ".
				tweetHolder.tvOwenerName.setText(currentTweetItem.getOwenerName()
						+ " ");
				tweetHolder.tvFunction.setText("");

				if ("student".equals(currentTweetItem.getRole())
						&& !StringUtils.isEmpty(currentTweetItem.getClassName())) {
					tweetHolder.tvOwenerName.setText(currentTweetItem
							.getOwenerName()
							+ " ("
							+ currentTweetItem.getClassName() + ") ");
				}

				// tvFunction is decided in steps: blank, then the relay label, then the tweet
				// title when there is a vote or a title, and finally hidden when a medal is shown.
				if (null != currentTweetItem.getReferedTweet()) {
					tweetHolder.tvFunction.setVisibility(View.VISIBLE);
					tweetHolder.tvFunction
							.setText(getString(R.string.item_tweet_transmit_name_noparam));
				}

				Vote vote = currentTweetItem.getVote();

				if (null != vote || !StringUtils.isEmpty(currentTweetItem.getTweetTitle())) {
					tweetHolder.tvFunction.setVisibility(View.VISIBLE);
					tweetHolder.tvFunction.setText(currentTweetItem.getTweetTitle());
				}

				// Clears any drawables left on a recycled name view.
				tweetHolder.tvOwenerName.setCompoundDrawables(null, null, null, null);
				if ("teacher".equals(currentTweetItem.getRole())) {
				}

				tweetHolder.rivOwenerPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);

				// Falls back to the default photo when the owner has none; otherwise the photo is
				// fetched into the contact photo path.
				if (currentTweetItem.getPhoto() == null) {
					tweetHolder.rivOwenerPhoto
							.setImageResource(R.drawable.photo_default);
				} else {// photo
					bitmapManager.loadBitmap(currentTweetItem.getPhoto()
							.getUrl(), Constants.buildContactPhotoPath(),
							currentTweetItem.getPhoto().getId(),
							tweetHolder.rivOwenerPhoto);
				}

				if (StringUtils.isEmpty(currentTweetItem.getWords())) {
					tweetHolder.tvWords.setVisibility(View.GONE);
				} else {
					// The cached words are shown at once; after a successful detail load the
					// detail content is appended after the cached words.
					if (null != tweetItemDetial && true == tweetItemDetial.getSuccess()) {
						// When the detail has no content, only the cached words are shown.
						if (null != tweetItemDetial.getContent())
							imageSpanUtils
									.setImgTextView(
											tweetHolder.tvWords,
											currentTweetItem.getWords()
													+ tweetItemDetial
															.getContent()
															.toString());
						else {
							imageSpanUtils.setImgTextView(tweetHolder.tvWords,
									currentTweetItem.getWords());
						}
					} else {
						imageSpanUtils.setImgTextView(tweetHolder.tvWords,
								currentTweetItem.getWords());
					}

					tweetHolder.tvWords.setVisibility(View.VISIBLE);
				}

				// The same date string is used in one of three formats: medal award, relay, or
				// plain publish date.
				String dateStr = DateUtils.getDateToStr(currentTweetItem
						.getCreateDate().getTime());
				FoxBitmap metal = currentTweetItem.getMetal();
				if (metal != null && !StringUtils.isEmpty(metal.getUrl())) {
					tweetHolder.tvFunction.setVisibility(View.GONE);
					tweetHolder.ivMetal.setVisibility(View.VISIBLE);
					bitmapManager.loadBitmap(metal.getUrl(),
							Constants.buildMetalPath(), metal.getId(),
							tweetHolder.ivMetal);
					tweetHolder.tvPublishDate.setText(getString(
							R.string.item_tweet_metal_reward_date, dateStr));
				} else if (currentTweetItem.getReferedTweet() != null) {
					tweetHolder.ivMetal.setVisibility(View.GONE);
					tweetHolder.tvPublishDate.setText(getString(
							R.string.item_tweet_transmit_date, dateStr));
				} else {
					tweetHolder.ivMetal.setVisibility(View.GONE);
					tweetHolder.tvPublishDate.setText(getString(
							R.string.item_tweet_publish_date, dateStr));
				}

				// Without thumbnails an emotion is drawn only for ids from NOTE_EMOTION_BASE_ID to
				// 59; the array index is id minus the base, so the base id shows entry 0. Outside
				// that range the gallery visibility is left as it is.
				if (CollectionUtils.isEmpty(currentTweetItem.getThumbPictures())) {
					if (currentTweetItem.getEmotionId() >= Constants.NOTE_EMOTION_BASE_ID
							&& currentTweetItem.getEmotionId() <= 59) {
						tweetHolder.rlPictureGallery.setVisibility(View.VISIBLE);
						for (int i = 0; i < tweetHolder.ggPictures.getChildCount(); i++) {
							ImageView view = (ImageView) tweetHolder.ggPictures
									.getChildAt(i);
							view.setScaleType(ImageView.ScaleType.FIT_CENTER);
							if (i == 0) {
								view.setVisibility(View.VISIBLE);
								view.setImageResource(EmotionUtils.EMOTIONS_NORMAL[currentTweetItem
										.getEmotionId() - Constants.NOTE_EMOTION_BASE_ID]);
							} else {
								view.setVisibility(View.GONE);
							}
						}
					}
				} else {
					// Each grid cell opens GalleryView with the full pictures JSON and the cell's
					// own index.
					tweetHolder.rlPictureGallery.setVisibility(View.VISIBLE);
					for (int i = 0; i < tweetHolder.ggPictures.getChildCount(); i++) {
						ImageView view = (ImageView) tweetHolder.ggPictures
								.getChildAt(i);
						view.setScaleType(ImageView.ScaleType.CENTER_CROP);
						final int pictureIndex = i;
						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								Intent intent = new Intent(ShareView.this,
										GalleryView.class);
								intent.putExtra("key_picture",
										currentTweetItem.getPicturesJson());
								intent.putExtra("key_picture_index",
										pictureIndex);
								startActivity(intent);
							}
						});
						// A single picture loads the full image into cell 0 only; several pictures
						// load thumbnails into the first cells, so with three thumbnails cells 0
						// to 2 show and every later cell is hidden.
						if (currentTweetItem.getThumbPictures().size() == 1) {
							if (i == 0) {
								view.setVisibility(View.VISIBLE);

								bitmapManager.loadBitmap(Constants
										.buildPictureUrl(httpUtils.getHost()
												+ "xiaoxun/", currentTweetItem
												.getPictures().get(0)),
										Constants.buildPicturePath(),
										currentTweetItem.getPictures().get(0)
												.getId(), view);

							} else {
								view.setVisibility(View.GONE);
							}
						} else {
							if (i < currentTweetItem.getThumbPictures().size()) {
								view.setVisibility(View.VISIBLE);
								bitmapManager.loadBitmap(Constants
										.buildThumbPictureUrl(httpUtils
												.getHost() + "xiaoxun/",
												currentTweetItem.getPictures()
														.get(i)),
										currentTweetItem.getPictures().get(i)
												.getFilePath(),
										currentTweetItem.getPictures().get(i)
												.getId(), view);
							} else {
								view.setVisibility(View.GONE);
							}
						}
					}
					// Asks the grid to redraw after its cells' visibility and images changed.
					tweetHolder.ggPictures.postInvalidate();
				}

				// 点赞
				tweetHolder.btnPraise.setText(currentTweetItem.getPraiseCount() + "");
				// setCompoundDrawables draws a drawable using its bounds, so the bounds are set to
				// its minimum size first.
				if (currentTweetItem.isLove()) {
					paiseLikedImage.setBounds(0, 0, paiseLikedImage
							.getMinimumWidth(), paiseLikedImage
							.getMinimumHeight());
					tweetHolder.btnPraise.setCompoundDrawables(paiseLikedImage, null,
							null, null);
				} else {
					paiseImage.setBounds(0, 0, paiseImage.getMinimumWidth(),
							paiseImage.getMinimumHeight());
					tweetHolder.btnPraise.setCompoundDrawables(paiseImage, null, null,
							null);
				}

				// This page shows counts but no comment entry: the write button, the brief and the
				// gallery are hidden, and the count button shows the number.
				if (tweetHolder.btnComment != null) {
					tweetHolder.btnComment.setVisibility(View.GONE);
				}

				if (tweetHolder.llCommentsPreview != null) {
					tweetHolder.llCommentsPreview.setVisibility(View.VISIBLE);
				}

				tweetHolder.llCommentBrief.setVisibility(View.GONE);

				if (tweetHolder.ugCommentsBrief != null) {
					tweetHolder.ugCommentsBrief.setVisibility(View.GONE);
				}

				tweetHolder.btnCommentCount.setVisibility(View.VISIBLE);
				tweetHolder.btnCommentCount.setText("" + currentTweetItem.getCommentsCount());
				// The count button reuses the pressed praise icon when there are comments and the
				// normal one at zero.
				if (currentTweetItem.getCommentsCount() > 0)
					tweetHolder.btnCommentCount
							.setCompoundDrawablesWithIntrinsicBounds(
									R.drawable.ic_praise_p, 0, 0, 0);
				else
					tweetHolder.btnCommentCount
							.setCompoundDrawablesWithIntrinsicBounds(
									R.drawable.ic_praise_n, 0, 0, 0);

				// The voice block drops its top margin when there are no pictures; the play button
				// is disabled, so no audio plays from this page.
				if (currentTweetItem.getVoice() != null) {
					tweetHolder.rlVoice.setVisibility(View.VISIBLE);
					if (currentTweetItem.getPictures().size() <= 0) {
						((LinearLayout.LayoutParams) tweetHolder.rlVoice
								.getLayoutParams()).topMargin = 0;
					}
					tweetHolder.tvVoicePlayCount.setText(getString(
							R.string.item_tweet_voice_play_count,
							currentTweetItem.getVoicePlayCount()));

					// The voice length is formatted at minute precision by DateUtils.
					tweetHolder.tvVoiceLength.setText(DateUtils
							.formatTimeLong(
									currentTweetItem.getVoice()
											.getLength(),
									Calendar.MINUTE));
					tweetHolder.rivVoicePlay.setEnabled(false);
				} else
					tweetHolder.rlVoice.setVisibility(View.GONE);

				tweetHolder.llCard.setClickable(false);

				List<Attachment> attachments = currentTweetItem.getAttachments();
				// The attachment list is emptied before rebuilding so a recycled row does not pile
				// up old entries; only the last entry has no bottom margin.
				if (CollectionUtils.isEmpty(attachments)) {
					tweetHolder.llAttachments.setVisibility(View.GONE);
				} else {
					tweetHolder.llAttachments.setVisibility(View.VISIBLE);
					tweetHolder.llAttachments.removeAllViews();
					for (int i = 0; i < attachments.size(); i++) {
						boolean bIsLast = i == attachments.size() - 1;
						tweetHolder.llAttachments.addView(createAttachmentView(
								attachments.get(i), bIsLast));
					}
				}

				if (null != currentTweetItem.getReferedTweet()) {

					// A non-empty getNone() is shown alone, with the referred owner's name and
					// photo hidden.
					if (!StringUtils.isEmpty(currentTweetItem.getReferedTweet()
							.getNone())) {
						tweetHolder.tvReferedWords.setVisibility(View.VISIBLE);
						tweetHolder.tvReferedWords.setText(currentTweetItem
								.getReferedTweet().getNone());
						tweetHolder.tvReferedName.setVisibility(View.GONE);
						tweetHolder.ivReferedPhoto.setVisibility(View.GONE);
					} else {
						tweetHolder.tvReferedName.setVisibility(View.VISIBLE);
						tweetHolder.ivReferedPhoto.setVisibility(View.VISIBLE);

						if (currentTweetItem.getReferedTweet().getPhoto() == null) {
							tweetHolder.ivReferedPhoto
									.setImageResource(R.drawable.photo_default);
						} else {
							bitmapManager.loadBitmap(currentTweetItem
									.getReferedTweet().getPhoto().getUrl(),
									Constants.buildContactPhotoPath(),
									currentTweetItem.getReferedTweet().getPhoto()
											.getId(), tweetHolder.ivReferedPhoto);
						}

						tweetHolder.tvReferedName.setText(currentTweetItem
								.getReferedTweet().getOwenerName());

						if (StringUtils.isEmpty(currentTweetItem.getReferedTweet()
								.getWords())) {
							tweetHolder.tvReferedWords.setVisibility(View.GONE);
						} else {
							tweetHolder.tvReferedWords.setVisibility(View.VISIBLE);

							// As with the main words, the detail's share content is appended after
							// the cached referred words only when the detail load succeeded.
							if (null != tweetItemDetial && true == tweetItemDetial.getSuccess()) {
								if (null != tweetItemDetial.getShareContent())
									imageSpanUtils
											.setImgTextView(
													tweetHolder.tvReferedWords,
													currentTweetItem
															.getReferedTweet()
															.getWords()
															+ tweetItemDetial
																	.getShareContent()
																	.toString());
								else {
									imageSpanUtils
											.setImgTextView(
													tweetHolder.tvReferedWords,
													currentTweetItem
															.getReferedTweet()
															.getWords());
								}
							} else {
								imageSpanUtils.setImgTextView(tweetHolder.tvReferedWords,
										currentTweetItem.getReferedTweet().getWords());
							}
						}
					}
				}

				// The vote block shows only for a vote with answers. A result view lists bars and
				// a total; type 0 uses the radio group with a limit of 1; type 1 uses the checkbox
				// list with the vote's own limit.
				if (vote != null
						&& CollectionUtils.isEmpty(vote.getAnswerList()) == false) {
					tweetHolder.vVote.setVisibility(View.VISIBLE);
					View voteItemView;
					if (true == vote.isShowResult()) {
						tweetHolder.vVoteButtonBox.setVisibility(View.GONE);
						tweetHolder.tvVoteTotalCount.setVisibility(View.VISIBLE);
						tweetHolder.rgVoteItems.setVisibility(View.GONE);
						tweetHolder.llVoteItems.setVisibility(View.VISIBLE);
						// In result mode the vote button box is hidden and its click listener
						// removed.
						tweetHolder.btnVote.setOnClickListener(null);

						tweetHolder.llVoteItems.removeAllViews();
						for (Vote.VoteItem voteItem : vote.getAnswerList()) {
							voteItemView = createVoteItemView(vote.getId(),
									voteItem.getId(), voteItem.getTitle(),
									voteItem.getCount(), vote.getCount(),
									vote.isShowResult(), false);
							if (voteItemView != null)
								tweetHolder.llVoteItems.addView(voteItemView);
						}

						tweetHolder.tvVoteTotalCount.setText(getString(
								R.string.item_tweet_vote_total_count,
								vote.getCount()));
					} else {
						// 单选投票
						if (vote.getType() == 0) {
							tweetHolder.vVoteButtonBox.setVisibility(View.VISIBLE);
							tweetHolder.tvVoteTotalCount.setVisibility(View.GONE);
							tweetHolder.llVoteItems.setVisibility(View.GONE);
							tweetHolder.rgVoteItems.setVisibility(View.VISIBLE);
							tweetHolder.tvVoteLimit.setText(getString(
									R.string.item_tweet_vote_limit,
									1));

							tweetHolder.rgVoteItems.removeAllViews();
							for (Vote.VoteItem voteItem : vote.getAnswerList()) {
								voteItemView = createVoteItemView(vote.getId(),
										voteItem.getId(), voteItem.getTitle(),
										voteItem.getCount(), vote.getCount(),
										vote.isShowResult(), false);
								if (voteItemView != null)
									tweetHolder.rgVoteItems.addView(voteItemView);
							}

							// While a vote is in progress the button is disabled with the voting
							// text and its listener cleared.
							if (true == currentTweetItem.isVoting()) {
								tweetHolder.btnVote.setEnabled(false);
								tweetHolder.btnVote.setText(R.string.item_tweet_voting);
								tweetHolder.btnVote.setOnClickListener(null);
							} else {
								tweetHolder.btnVote.setEnabled(true);
								tweetHolder.btnVote.setText(R.string.item_tweet_vote);
							}
						// 多选投票
						} else if (vote.getType() == 1) {
							tweetHolder.vVoteButtonBox.setVisibility(View.VISIBLE);
							tweetHolder.tvVoteTotalCount.setVisibility(View.GONE);
							tweetHolder.llVoteItems.setVisibility(View.VISIBLE);
							tweetHolder.rgVoteItems.setVisibility(View.GONE);
							tweetHolder.tvVoteLimit.setText(getString(
									R.string.item_tweet_vote_limit,
									vote.getAnswerLimit()));

							tweetHolder.llVoteItems.removeAllViews();
							for (Vote.VoteItem voteItem : vote.getAnswerList()) {
								voteItemView = createVoteItemView(vote.getId(),
										voteItem.getId(), voteItem.getTitle(),
										voteItem.getCount(), vote.getCount(),
										vote.isShowResult(), true);
								if (voteItemView != null)
									tweetHolder.llVoteItems.addView(voteItemView);
							}

							if (true == currentTweetItem.isVoting()) {
								tweetHolder.btnVote.setEnabled(false);
								tweetHolder.btnVote.setText(R.string.item_tweet_voting);
								tweetHolder.btnVote.setOnClickListener(null);
							} else {
								tweetHolder.btnVote.setEnabled(true);
								tweetHolder.btnVote.setText(R.string.item_tweet_vote);
							}
						}
					}
				} else {
					tweetHolder.vVote.setVisibility(View.GONE);
				}

				break;

			}

			return v;
		}

		/**
		 * Inflates one attachment row and picks the icon by type; a type not listed gets no icon
		 * background.
		 */
		private View createAttachmentView(Attachment attachment,
				boolean isLast) {
			View convertView = getLayoutInflater().inflate(
					R.layout.item_attachment, null);

			ImageView icon = (ImageView) convertView
					.findViewById(R.id.item_tweet_attachment_icon);

			TextView tvTitle = (TextView) convertView
					.findViewById(R.id.item_tweet_attachment_title);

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

			// Inflated without a parent, the view may have no layout params, so full-width
			// wrap-content params are made before the bottom margin is set.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) convertView.getLayoutParams();
			if (params == null)
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
			if (!isLast)
				params.bottomMargin = getResources().getDimensionPixelSize(
						R.dimen.padding_small);
			else
				params.bottomMargin = 0;

			convertView.setLayoutParams(params);

			return convertView;
		}

		/**
		 * Returns one of three shapes: a result row with a bar and percentage, a radio button for
		 * a single-choice vote, or a checkbox for a multiple-choice vote. Selection state lives in
		 * selectedVoteIds, so a rebind re-checks options already chosen.
		 */
		private View createVoteItemView(final String voteId,
				final String voteItemId, String voteItemTitle,
				int voteItemCount, int voteTotalCount, boolean showResult,
				boolean isMultiple) {

			View convertView = null;
			if (true == showResult) {
				convertView = LayoutInflater.from(ShareView.this).inflate(
						R.layout.item_vote, null);

				TextView tvTitle = (TextView) convertView
						.findViewById(R.id.item_vote_title);
				ProgressBar pb = (ProgressBar) convertView
						.findViewById(R.id.item_vote_pb);
				TextView tvPersent = (TextView) convertView
						.findViewById(R.id.item_vote_persent);

				tvTitle.setText(getString(R.string.item_tweet_vote_item_title,
						voteItemTitle, voteItemCount));

				if (voteTotalCount > 0) {
					// Integer division rounds down: 3 votes of 8 give 37 and a bar at 37; a zero
					// total shows 0%.
					int persent = voteItemCount * 100 / voteTotalCount;
					pb.setProgress(persent);
					tvPersent.setText(persent + "%");
				} else {
					pb.setProgress(0);
					tvPersent.setText("0%");
				}
			} else {
				if (false == isMultiple) {
					RadioButton rb = (RadioButton) LayoutInflater.from(
							ShareView.this).inflate(
							R.layout.item_horizontal_radiobutton, null);
					rb.setText(voteItemTitle);
					rb.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
					// Pre-checks the button when its item id is already recorded in
					// selectedVoteIds.
					if (false == StringUtils.isEmpty(selectedVoteIds)
							&& true == Vote.isChosen(selectedVoteIds, voteItemId)) {
						rb.setChecked(true);
					}
					rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// A single-choice selection replaces selectedVoteIds with this one
							// item id; unchecking leaves it as it was.
							currentVoteId = voteId;
							if (true == isChecked)
								selectedVoteIds = voteItemId;
						}
					});
					convertView = rb;
				} else if (true == isMultiple) {
					CheckBox cb = (CheckBox) LayoutInflater.from(
							ShareView.this).inflate(
							R.layout.item_horizontal_checkbox, null);
					cb.setText(voteItemTitle);
					cb.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));

					if (false == StringUtils.isEmpty(selectedVoteIds)
							&& true == Vote.isChosen(selectedVoteIds, voteItemId)) {
						cb.setChecked(true);
					}

					cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							currentVoteId = voteId;
							if (true == isChecked) {
								// The multiple-choice list is comma-terminated: checking a then b
								// gives "a," then "a,b,"; an id already present is not added
								// twice, and unchecking removes it through Vote.unchoose.
								if (true == StringUtils.isEmpty(selectedVoteIds))
									selectedVoteIds = voteItemId + ",";
								else if (false == Vote.isChosen(selectedVoteIds, voteItemId))
									selectedVoteIds += voteItemId + ",";
							} else {
								selectedVoteIds = Vote.unchoose(selectedVoteIds, voteItemId);
							}
						}
					});
					convertView = cb;
				}
			}

			return convertView;
		}

		/**
		 * Holds the row's views so a recycled row is rebound without new lookups; fields whose
		 * views the layout lacks stay null.
		 */
		class TweetHolder {
			public Button btnComment;
			public Button btnCommentCount;

			public Button btnPraise;

			public GridLayout ggPictures;

			public ImageView ivMetal;

			public LinearLayout llAttachments;
			public LinearLayout llCard;
			public LinearLayout llCommentBrief;
			public LinearLayout llCommentsPreview;

			public RadioGroup rgVoteItems;

			public ImageView rivOwenerPhoto;
			public ImageView rivVoicePlay;
			public RelativeLayout rlPictureGallery;
			public RelativeLayout rlVoice;
			public TextView tvCommentContent;
			public TextView tvFunction;

			public TextView tvOwenerName;
			public TextView tvPublishDate;
			public TextView tvVoiceLength;
			public TextView tvVoicePlayCount;
			public TextView tvWords;
			public XxinGallery ugCommentsBrief;

			public ImageView ivReferedPhoto;
			public TextView tvReferedName;
			public TextView tvReferedWords;

			public View identityBanner;

			public View vVote;
			public LinearLayout llVoteItems;
			public TextView tvVoteTotalCount;

			public View vVoteButtonBox;
			public TextView tvVoteLimit;
			public Button btnVote;

			public Resources res;

			/**
			 * 根据发布者角色设置身份栏颜色
			 */
			public void initFrom(TweetItem tweet) {

				// Banner colour follows the owner's role; a null or unknown role gets the group
				// colour, and rows without a banner view are skipped.
				if (identityBanner != null) {
					if ("student".equals(tweet.getRole())) {
						identityBanner.setBackgroundColor(res
								.getColor(R.color.student_banner_color));
					} else if ("teacher".equals(tweet.getRole())) {
						identityBanner.setBackgroundColor(res
								.getColor(R.color.teacher_banner_color));
					} else if ("parent".equals(tweet.getRole())) {
						identityBanner.setBackgroundColor(res
								.getColor(R.color.parent_banner_color));
					} else {
						identityBanner.setBackgroundColor(res
								.getColor(R.color.group_banner_color));
					}
				}

			}
		}// end tweet holder
	}// end tweet adater

}
