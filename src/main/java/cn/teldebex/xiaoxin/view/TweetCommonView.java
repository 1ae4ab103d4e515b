/*
 * Shows one of five list kinds (tweets that mention the user, comments on them, praise of them,
 * homework for a course, or notifications for a classroom), chosen from the "key_view_type" extra.
 * Users can refresh, page, praise, delete, play voice clips, download attachments and send
 * notification receipts. Network calls run as Runnables on the app executor. Each task posts its
 * list change to tweetHandler and then sends a message code, so MyHandler applies the change on
 * the UI thread before it notifies the adapter. tweetItems is the same list object the
 * TweetAdapter holds, so it is changed in place, never replaced. onCreate must run first, because
 * it sets viewType, courseId or classroomId and the cache name before the first refresh starts.
 */
package cn.teldebex.xiaoxin.view;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.dorrolor.foxui.menu.gallery.XxinGallery;
import cn.dorrolor.foxui.menu.gallery.XxinGallery.OnItemSelectdListener;
import cn.teldebex.tweet.entity.Attachment;
import cn.teldebex.tweet.entity.Attachment.Type;
import cn.teldebex.tweet.entity.Tweet;
import cn.teldebex.tweet.entity.TweetComment;
import cn.teldebex.tweet.exception.TweetException;
import cn.teldebex.tweet.service.TweetService;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.adapter.ListDialogAdapter;
import cn.teldebex.xiaoxin.adapter.TweetAdapter;
import cn.teldebex.xiaoxin.adapter.TweetAdapter.ContentHolder;
import cn.teldebex.xiaoxin.adapter.TweetAdapter.OnItemShowListener;
import cn.teldebex.xiaoxin.adapter.TweetAdapter.OnTweetActionListener;
import cn.teldebex.xiaoxin.dialog.FoxConfirmDialog;
import cn.teldebex.xiaoxin.dialog.FoxListViewDialog;
import cn.teldebex.xiaoxin.dialog.FoxListViewDialog.OnDialogDisplayListener;
import cn.teldebex.xiaoxin.manager.MediaDownloadManager;
import cn.teldebex.xiaoxin.manager.MediaDownloadManager.OnMediaDownloadListener;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.model.MediaState;
import cn.teldebex.xiaoxin.model.TagItem;
import cn.teldebex.xiaoxin.model.TweetCommentItem;
import cn.teldebex.xiaoxin.model.TweetItem;
import cn.teldebex.xiaoxin.utils.EmotionUtils;
import cn.teldebex.xiaoxin.utils.UIUtils;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.RefreshListView;
import cn.teldebex.xiaoxin.widget.RefreshListView.OnTaskDoingListener;
import cn.teldebex.xiaoxin.widget.ViewType;

import com.cysano.foxdb.engine.Pager;
import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.model.FoxAudio;
import com.cysano.foxutils.model.FoxBitmap;
import com.cysano.foxutils.model.FoxMedia;
import com.cysano.foxutils.tool.FileUtils;
import com.cysano.foxutils.tool.FileUtils.OnFileDownloadListener;
import com.cysano.foxutils.tool.FileUtils.OnFileSaveListener;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.ImageSpanUtils;
import com.cysano.foxutils.tool.PhoneUtils;
import com.cysano.metroui.widget.RotateImageView;
import com.tencent.stat.StatService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * @ 我、评论我、赞我、作业、通知
 */
public class TweetCommonView extends FoxIocActivity implements OnClickListener{
	/**
	 * All these codes and RECEIPT_SUCCESS/RECEIPT_FAIL share one handler's message codes, so every
	 * value must stay distinct.
	 */
	public static final int VIEW_STATE_VOICE_DOWNLOAD_SUCCESS = 10;
	/**
	 * Sent after a load-more page finishes, whether or not it had items. The handler answers with
	 * showTweetView.
	 */
	public static final int VIEW_STATE_TWEETS_LOAD_SUCCESS = 0;
	/**
	 * Sent after a page-1 refresh finishes, even when it is empty. The handler answers with
	 * onTweetsRefreshedSuccess.
	 */
	public static final int VIEW_STATE_TWEETS_REFRESH_SUCCESS = 1;
	/**
	 * Sent after Praise stores the server's new count. The handler toasts and redraws the rows.
	 */
	public static final int VIEW_STATE_PRAISE_SUCCESS = 20;
	/**
	 * Shared by tweet and homework deletion, so both paths end in the same toast.
	 */
	public static final int VIEW_STATE_DELETE_SUCCESS = 21;
	/**
	 * Sent by initFirstViewTask once rows are on screen. The handler then loads pictures and
	 * comment previews for the visible rows.
	 */
	public static final int VIEW_STATE_SHOW_PICTURES_IN_TWEET = 31;
	/**
	 * Sent for a finished non-audio download with the FoxMedia in msg.obj. A finished download of
	 * a FoxAudio uses the voice code instead.
	 */
	public static final int VIEW_STATE_FILE_DOWNLOAD_SUCCESS = 41;
	/**
	 * Sent once per saved chunk so the progress box is redrawn on the UI thread.
	 */
	public static final int VIEW_STATE_FILE_FLUSH_RATE = 42;

	/**
	 * Negative so it can't clash with the success codes. msg.obj carries the text shown as a
	 * warning toast.
	 */
	public static final int VIEW_STATE_TWEETS_ERROR = -1;
	
	public final static String TAG = "Xiaoxin-TweetView";
	/**
	 * Number of refreshed tweets that were not already in tweetItems. refreshTweetItems resets it
	 * to 0, and a value of 0 makes the refresh end with a "nothing new" toast.
	 */
	private int newTweetCount = 0;
	
    /**
     * Results of a ReceiptNotice task. Success updates the row at mPosition, and failure shows an
     * error toast.
     */
    private static final int RECEIPT_SUCCESS = 1000;	
    private static final int RECEIPT_FAIL = 1001;	
	/**
	 * 页面是否存在更多的数据。
	 */
	private boolean isExistMoreData = false;
	//域对象
	private int currentPage = 1;
	/**
	 * Downloads both voice clips and attachments. Its listeners are swapped per request, so a
	 * voice download clears the file-progress listeners first.
	 */
	private MediaDownloadManager mediaDownloadManager;
	/**
	 * Page state for loadTweetsTask. loadMoreData replaces it before each run, and the task only
	 * creates one itself while it is still null.
	 */
	private Pager<Tweet> pager;
	/**
	 * The list the adapter draws. Background tasks post their adds and removals to the UI thread
	 * instead of changing it directly.
	 */
	private List<TweetItem> tweetItems;
	private HeaderView headerView;
	private AppContext appContext;
	private TweetAdapter adtTweets;
	private MediaPlayer mediaPlayer;
	/**
	 * Tweet whose voice clip is loading or playing. A finished voice download is played only when
	 * its URL matches this item's voice URL.
	 */
	private TweetItem activeTweetItem;
	/**
	 * Set when a row's praise button is pressed. The Praise task reads it on the executor thread.
	 */
	private TweetItem praisedTweetItem;
	private BitmapManager bitmapManager;
	/**
	 * Set by initCacheName from the view type. For homework it uses courseId, and for
	 * notifications it uses classroomId.
	 */
	private String cacheName;


	/**
	 * Bytes saved so far, summed from each onFileSaving chunk. It is reset to 0 when a download
	 * starts, succeeds or is cancelled.
	 */
	private long currFileLength = 0l;
	/**
	 * Total size reported by onFileDownloading. It stays 0 until that arrives, and
	 * flushDownloadRate then shows 0% progress.
	 */
	private long currFileTotalLength = 0l;
	@Inject
	private TweetService tweetService;
	//界面对象
	@ViewInject(id=R.id.view_tweets_listview)
	private RefreshListView lvTweets;
	@ViewInject(id=R.id.pull_to_refresh_header_view)
	private View vRefreshHeaderView;
	@ViewInject(id=R.id.pull_to_refresh_header_view_icon)
	private ProgressBar vXiaoxinLoading;

	@ViewInject(id=R.id.download_box)
	private View vFileDownload;
	@ViewInject(id=R.id.widget_attachment_download_rate)
	private TextView tvFileDownloadRate;
	@ViewInject(id=R.id.widget_attachment_download_title)
	private TextView tvFileDownloadTitle;
	@ViewInject(id=R.id.widget_attachment_download_icon)
	private ImageView ivFileDownloadIcon;
	@ViewInject(id=R.id.widget_attachment_download_pb)
	private ProgressBar pbFileDownload;
	@ViewInject(id=R.id.widget_attachment_download_cancel)
	private ImageView ivFileDownloadCancel;

	
	
	private FoxConfirmDialog dialogCancelDownload;
	/**
	 * Attachment being downloaded, or null when none is. The cancel dialog and onKeyDown read its
	 * file name.
	 */
	private FoxMedia currFile;
	private Bitmap bmpErrorBitmap;
	
	//其他
	@Inject
	private HttpUtils httpUtils;
	/**
	 * Chooses the service loader, header title, row bindings, cache name and toast text throughout
	 * the class.
	 */
	private ViewType viewType; 
	
	private ImageSpanUtils imageSpanUtils;
    private FoxListViewDialog dialogOperater;
    /**
     * Read once in onCreate. For notifications it chooses the admin loader and the admin title.
     */
    private boolean isAdmin; 
    /**
     * The two entries of the homework operations dialog. The click handler tells them apart with
     * equals against these exact instances.
     */
    private TagItem rePublish;
    private TagItem deleteTag;
    /**
     * Backing list of the operations dialog adapter. Each homework long-press clears and refills
     * it just before the dialog shows.
     */
    private List<TagItem> operationsList;
    /**
     * Row index of the last opened operations dialog. Delete, republish and the republish result
     * all read it.
     */
    private int operatePosition;
    private String classroomId;
    private String courseId;
    /**
     * Read from the "key_is_have_new" extra. Bundle.getInt gives 0 when the key is missing.
     */
    private Integer hasNewTweet;
	
	/**
	 * MyHandler keeps only a weak reference to this activity, so queued messages don't pin it in
	 * memory.
	 */
	private MyHandler tweetHandler = new MyHandler(this);

	/**
	 * Runs on an executor thread and polls once a second until the list has a visible row past
	 * position 0, then asks the handler to load pictures. For example, last visible position 0
	 * gives 0 - 1 = -1, so it keeps sleeping; position 2 gives 1, so it posts.
	 */
	private Runnable initFirstViewTask = new Runnable() {
		
		@Override
		public void run() {
			while(lvTweets.getLastVisiblePosition() - 1 < 0){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			tweetHandler.sendEmptyMessage(VIEW_STATE_SHOW_PICTURES_IN_TWEET);
		}
	};
	
	/**
	 * Loads the page in pager, converts each Tweet and its comments into items, and appends them.
	 */
	private Runnable loadTweetsTask = new Runnable() {
		
		@Override
		public void run() {
			// Cleared first so a failed or short page leaves the list in the "no more data" state.
			isExistMoreData = false;
			if(pager == null){
				// Pages hold 15 tweets. The same 15 is the threshold for "more data" below.
				pager = new Pager<Tweet>(15, currentPage);
			}
			try {
				if(viewType == ViewType.TWEET_AT_ME){
					tweetService.loadTweetsOfAtMe(appContext.getHost().getId(), pager, TweetCommonView.this);
				}else if(viewType == ViewType.TWEET_COMMENT_AT_ME){
					tweetService.loadTweetsOfComment(appContext.getHost().getId(), pager, TweetCommonView.this);
				}else if(viewType == ViewType.TWEET_PRAISE_ME){
					tweetService.loadTweetsOfPraise(appContext.getHost().getId(), pager, TweetCommonView.this);
				}else if(viewType == ViewType.TWEET_HOMEWORK){
					tweetService.loadHomeworks(appContext.getHost().getId(), pager, courseId, TweetCommonView.this);
				}else if(viewType == ViewType.TWEET_NOTIFIFATION){    
					if(isAdmin){
						tweetService.adminLoadNotifications(appContext.getHost().getId(), classroomId, pager, TweetCommonView.this);
					}else{
						tweetService.loadNotifications(appContext.getHost().getId(), classroomId, pager, TweetCommonView.this);
					}
				}
			} catch (HttpException e) {
				// Queues the error toast and then closes the screen. The handler still shows the
				// toast if the activity is reachable.
				sendErrorMessage(e.getMessage());
				e.printStackTrace();
				finish();
				return;
			} catch (TweetException e) {
				sendErrorMessage(e.getMessage());
				e.printStackTrace();
				finish();
				return;
			}
			// The service is expected to fill pager's content. A null or empty result takes the
			// else branch and still sends the load message.
			List<Tweet> tweets = pager.getContent();
			if(!CollectionUtils.isEmpty(tweets)){
				final List<TweetItem> tempTweetItems = new ArrayList<TweetItem>();
				for(Tweet tweet : tweets){
					List<TweetCommentItem> tweetCommentItems = null;
					if(!CollectionUtils.isEmpty(tweet.getComments())){
						tweetCommentItems = new ArrayList<TweetCommentItem>();
						for(TweetComment comment : tweet.getComments()){
							tweetCommentItems.add(new TweetCommentItem(comment));
						}
					}
					TweetItem tweetItem = new TweetItem(tweet);
					tweetItem.setTweetCommentItems(tweetCommentItems);
					tempTweetItems.add(tweetItem);
				}
				// The page is added on the UI thread, before the handler notifies the adapter.
				tweetHandler.post(new Runnable() {
					@Override
					public void run() {
						tweetItems.addAll(tempTweetItems);
					}
				});
				
				// A full page suggests another exists. For example, 15 tweets sets the flag, while
				// 9 leave it false and the list shows "no more data".
				if(tweets.size() >= 15){
					isExistMoreData = true;
				} 
				tweetHandler.sendEmptyMessage(VIEW_STATE_TWEETS_LOAD_SUCCESS);
			}else{
				isExistMoreData = false;
				tweetHandler.sendEmptyMessage(VIEW_STATE_TWEETS_LOAD_SUCCESS);					
			}
		}
	};
	
	/**
	 * Deletes the homework at operatePosition on the server and then removes it from the list.
	 */
	private Runnable deleteHomeworkTask = new Runnable() {
		
		@Override
		public void run() {
			try {
				tweetService.deleteHomework(
						appContext.getHost().getId(),
						tweetItems.get(operatePosition),
						courseId,
						TweetCommonView.this);
			} catch (TweetException e) {
				e.printStackTrace();
				sendErrorMessage(e.getMessage());
				return;
			} catch (HttpException e) {
				e.printStackTrace();
				sendErrorMessage(e.getMessage());
				return;
			}
			// Removal is posted to the UI thread, and only after the server call succeeds. The
			// adapter is told about it right after, through the handler.
			final int removedPosition = operatePosition;
			tweetHandler.post(new Runnable() {
				@Override
				public void run() {
					tweetItems.remove(removedPosition);
				}
			});
			tweetHandler.sendEmptyMessage(VIEW_STATE_DELETE_SUCCESS);
		}
	};
	
	/**
	 * Wires up the screen in order: app services, view type and its ids, cache name and header,
	 * the first refresh, the download-cancel dialog, the list listeners, the picture poll and the
	 * operations dialog.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.view_common_tweets);
        
        appContext = (AppContext) getApplication();
        isAdmin = appContext.getHost().isAdmin();
        bitmapManager = appContext.getBitmapManager();
        mediaDownloadManager = MediaDownloadManager.getInstance(this);
        // Renders emotion tags as images in comment previews, using the small emotion size for
        // both width and height.
        imageSpanUtils = new ImageSpanUtils(this, EmotionUtils.getEmotionTags(), EmotionUtils.getEmotionNames()
				, getResources().getDimensionPixelSize(R.dimen.widget_chat_input_emotion_item_show_size_small)
				, getResources().getDimensionPixelSize(R.dimen.widget_chat_input_emotion_item_show_size_small));
        
        // 显示内容类型
        viewType = Enum.valueOf(ViewType.class, getIntent().getExtras().getString("key_view_type"));
        if (viewType == null) {
        	// 默认显示 @ 我
        	viewType = ViewType.TWEET_AT_ME;
        }else {
        	// courseId and classroomId must be read here, before initCacheName and before any load
        	// task, which pass them to the service.
        	if(viewType == ViewType.TWEET_HOMEWORK) {
        		// 显示的内容是 作业
        		courseId = getIntent().getExtras().getString("key_course_id");
        	}else if(viewType == ViewType.TWEET_NOTIFIFATION) {
        		classroomId = getIntent().getExtras().getString("key_classroom_id");
        	}
		}
        
        // init 界面顶部
        initCacheName();
        headerView = new HeaderView(this, viewType);
        headerView.onCreate(savedInstanceState);
        
        // 在这里初始化界面数据，会显示 空 的图面，然后开始刷新界面
        tweetItems = new ArrayList<TweetItem>();
        currentPage = 1;
        hasNewTweet = getIntent().getExtras().getInt("key_is_have_new");
        // tweetItems is still empty here, so this shows the full-screen loading header rather than
        // the list's pull header.
        showRefreshView();
        // The adapter doesn't exist yet. It is created when the first refresh-success message
        // arrives.
        refreshTweetItems();
        
        // 初始化与文件下载 相关的 view
		dialogCancelDownload = new FoxConfirmDialog(this, R.string.file_download_cancel_title, R.string.file_download_cancel_content);
		// Yes cancels the download and deletes its files. No just hides the dialog and the
		// download continues.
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
		}).setPositiveButtonText(R.string.file_download_cancel_yes
		).setNegativeButtonText(R.string.file_download_cancel_no);
        
        // 初始化 刷新 界面
		lvTweets.setOnTaskDoingListener(new OnTaskDoingListener() {
			@Override
			public void refreshingData(RefreshListView view) {
				// Pull-to-refresh always reloads page 1 through a fresh pager.
				refreshTweetItems();
			}

			@Override
			public void loadMoreData(RefreshListView view) {
				// For example, after a refresh currentPage is 1, so the first load-more asks for
				// page 2 with a new 15-item pager.
				currentPage++;
				pager = new Pager<Tweet>(15, currentPage);
				loadTweetsFromServer();
			}
		});
		
		ivFileDownloadCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Relies on currFile being set, which holds while the download box is visible.
				dialogCancelDownload.setContent(getString(R.string.file_download_cancel_content, currFile.getFileName()));
				dialogCancelDownload.show();
			}
		});
		
		// Starts the poll that loads pictures once the first rows are visible.
		initFirstView();
		initOperationsDialog();
    }
    
    /**
     * Builds the homework operations dialog with an empty list. The long-press handler fills it
     * just before showing.
     */
    private void initOperationsDialog() {
    	operationsList = new ArrayList<TagItem>();
        rePublish = new TagItem(getString(R.string.item_tweet_operation_republish_homework));
        deleteTag = new TagItem(getString(R.string.item_tweet_operation_delete));
        
        ListDialogAdapter adtOperations = new ListDialogAdapter(operationsList, false,TweetCommonView.this, false);
        dialogOperater = new FoxListViewDialog(this, R.string.operation, adtOperations);
        dialogOperater.setOnDialogDisplayListener(new OnDialogDisplayListener() {
        	
			@Override
			public void onDialogShow() {
				// Refreshes the dialog on show so it picks up the entries added to operationsList
				// just before.
				dialogOperater.flush();
			}
			
			@Override
			public void onDialogHide() {
			}
		})
		.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				TagItem operationItem = operationsList.get(position);
				// Dismissed before acting, so the dialog is gone when another screen opens.
				dialogOperater.dismiss();
				if(deleteTag.equals(operationItem)) {
					deleteHomework();
				}else if(rePublish.equals(operationItem)) {
					Intent intent = new Intent(TweetCommonView.this, HomeWorkRepublishView.class); 
					// Passes the selected homework's course, class names and id, and expects the
					// chosen classes back in onActivityResult.
					intent.putExtra("key_course_id", tweetItems.get(operatePosition).getCourseId());
					intent.putExtra("key_course_classes",tweetItems.get(operatePosition).getClassesName());
					intent.putExtra("key_course_homework_id",tweetItems.get(operatePosition).getId());
					startActivityForResult(intent,Constants.REQUEST_TYPE_SELECT_DATA_FROM_HOMEWORK_REPUBLISH);	
				}
			}
		});
    }
    
    /**
     * Branches on resultCode. The republish value writes a non-empty class name back into the row
     * at operatePosition, and 10010 starts a full refresh with the header animation.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==Constants.REQUEST_TYPE_SELECT_DATA_FROM_HOMEWORK_REPUBLISH){
			String className = data.getStringExtra("key_homework_class_data");
			if(className!=null&&!"".equals(className)){
				tweetItems.get(operatePosition).setClassesName(className);
				adtTweets.notifyDataSetChanged();
			}				
		}else if(resultCode == 10010) {
			lvTweets.showHeaderView();
			lvTweets.startLoadingAnimation();
			refreshTweetItems();
		}
	}

	/**
	 * With no items yet, it shows the standalone header and spinner. Otherwise it uses the list's
	 * own pull header animation.
	 */
	private void showRefreshView() {
		if(CollectionUtils.isEmpty(tweetItems)){
			vRefreshHeaderView.setVisibility(View.VISIBLE);
			vXiaoxinLoading.setVisibility(View.VISIBLE);
		}else{
			lvTweets.showHeaderView();
			lvTweets.startLoadingAnimation();
		}
	}

	/**
	 * 开始后台线程，等列表显示出内容后加载可见 tweet 上的图片
	 */
	private void initFirstView() {
		appContext.getExecutor().execute(initFirstViewTask);
	}

	/**
	 * active the task to load more data.
	 */
	private void loadTweetsFromServer() {
		appContext.getExecutor().execute(loadTweetsTask);
	}
	
	
	/**
	 * Stops audio before the rows are replaced, then loads page 1 into a new pager. The load-more
	 * pager and currentPage stay untouched until the refresh succeeds.
	 */
	private void refreshTweetItems() {
		stopAudio();
		Pager<Tweet> newPager = new Pager<Tweet>(15, 1);
		newTweetCount = 0;
		isExistMoreData = false;
		appContext.getExecutor().execute(new RefreshTweetItems(newPager));
	}
	
    /**
     * 刷新成功后绑定数据
     */
	private void onTweetsRefreshedSuccess() {
		// A refresh restarts paging, so the next load-more asks for page 2.
		currentPage = 1;
		// The first success creates the adapter over tweetItems, hooks the row and scroll
		// listeners and hides the loading views. Later successes only notify the adapter.
		if(adtTweets == null){
			if(tweetItems == null){
				tweetItems = new ArrayList<TweetItem>();
			}
			adtTweets = new TweetAdapter(appContext.getHost().getId(), tweetItems, bitmapManager, this);			
			adtTweets.setOnItemShowListener(onItemShowListener);
			adtTweets.setOnTweetActionListener(onTweetActionListener);
			lvTweets.setAdapter(adtTweets);
			lvTweets.setOnScrollListener(onScrollListener);
			vXiaoxinLoading.setVisibility(View.GONE);
			if(vRefreshHeaderView != null){
				vRefreshHeaderView.setVisibility(View.GONE);
			}
		}else{
			adtTweets.notifyDataSetChanged();
		}
		lvTweets.refreshingDataComplete();
		// When the refresh found new tweets, every branch does nothing. When it found none, a
		// view-specific "nothing new" toast is shown.
		if(newTweetCount > 0){
			if(viewType == ViewType.TWEET_AT_ME){
				
			}else if(viewType == ViewType.TWEET_COMMENT_AT_ME){
				
			}else if(viewType == ViewType.TWEET_PRAISE_ME){
				
			}else if(viewType == ViewType.TWEET_HOMEWORK) {
				
			}else if(viewType == ViewType.TWEET_NOTIFIFATION){
				
			}
		}else{
			if(viewType == ViewType.TWEET_AT_ME){
				FoxToast.showToast(this, this.getString(R.string.item_tweet_no_at_me_refreshed), Toast.LENGTH_SHORT);
			}else if(viewType == ViewType.TWEET_COMMENT_AT_ME){
				FoxToast.showToast(this, this.getString(R.string.item_tweet_no_comment_me_refreshed), Toast.LENGTH_SHORT);
			}else if(viewType == ViewType.TWEET_PRAISE_ME){
				FoxToast.showToast(this, this.getString(R.string.item_tweet_no_praise_me_refreshed), Toast.LENGTH_SHORT);
			}else if(viewType == ViewType.TWEET_HOMEWORK) {
				FoxToast.showToast(this, this.getString(R.string.item_tweet_no_homework_refreshed), Toast.LENGTH_SHORT);
			}else if(viewType == ViewType.TWEET_NOTIFIFATION){
				FoxToast.showToast(this, this.getString(R.string.item_tweet_no_notification_refreshed), Toast.LENGTH_SHORT);
			}
		} 
		// Tells the list whether to keep offering load-more, based on whether the last page was
		// full.
		if(!isExistMoreData){
			lvTweets.noMoreDataToBeLoaded();
		}else{
			lvTweets.loadMoreDataComplete();
		}
		// The rows were rebuilt, so the visible pictures are loaded again once rows are on screen.
		initFirstView();
	}

	/**
	 * 加载更多成功后绑定数据
	 */
	private void showTweetView() {
		// Same first-time adapter setup as a refresh, but without the toast or the currentPage
		// reset, because load-more only appends.
		if(adtTweets == null){
			if(tweetItems == null){
				tweetItems = new ArrayList<TweetItem>();
			}
			adtTweets = new TweetAdapter(appContext.getHost().getId(), tweetItems, bitmapManager, this);
			adtTweets.setOnItemShowListener(onItemShowListener);
			adtTweets.setOnTweetActionListener(onTweetActionListener);
			lvTweets.setAdapter(adtTweets);
			lvTweets.setOnScrollListener(onScrollListener);
			vXiaoxinLoading.setVisibility(View.GONE);
			if(vRefreshHeaderView != null){
				vRefreshHeaderView.setVisibility(View.GONE);
			}
		}else{
			adtTweets.notifyDataSetChanged();
		}
		if(!isExistMoreData){
			lvTweets.noMoreDataToBeLoaded();
		}else{
			lvTweets.loadMoreDataComplete();
		}
	}

	/**
	 * 初始化（根据 view type）缓存名。
	 */
	private void initCacheName() {
		if(viewType == ViewType.TWEET_AT_ME){
			cacheName = appContext.getAtMeTweetCacheName();
		}else if(viewType == ViewType.TWEET_COMMENT_AT_ME){
			cacheName = appContext.getCommentTweetCacheName();
		}else if(viewType == ViewType.TWEET_PRAISE_ME){
			cacheName = appContext.getPraiseTweetCacheName();
		}else if(viewType == ViewType.TWEET_HOMEWORK){
			cacheName = appContext.getHomeworkTweetCacheName(courseId);
		}else if(viewType == ViewType.TWEET_NOTIFIFATION){
			cacheName = appContext.getNotificationTweetCacheName(classroomId);
		}
	}

	/**
	 * Forwards every scroll event to RefreshListView so its pull and load-more logic keeps
	 * working. Pictures are loaded only when scrolling stops, so only rows at rest fetch images.
	 */
	private OnScrollListener onScrollListener = new OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			lvTweets.onScrollStateChanged(view, scrollState);
			switch (scrollState) {
			case OnScrollListener.SCROLL_STATE_IDLE:
				loadPicturesInTweet();
				break;
			}			
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			lvTweets.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	};

	/**
	 * Called by the handler once the active item's clip is on disk. It marks the item playing,
	 * creates a new player that stops itself on completion, and starts playback from the clip's
	 * URI.
	 */
	private void playAudio() {
		activeTweetItem.setVoiceState(MediaState.PLAYING);
		adtTweets.notifyDataSetChanged();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopAudio();
			}
		});
		try {
			PhoneUtils.playAudio(mediaPlayer, activeTweetItem.getVoice().getUri());
			// The play count only rises when playback started without an exception.
			activeTweetItem.setVoicePlayCount(activeTweetItem.getVoicePlayCount() + 1);
		} catch (IllegalArgumentException e) {
			// Each failure releases the player, resets the item to READY and shows the same "audio
			// broken" warning.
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
	 * Resets the active item to READY even when no player exists. It then releases the player and
	 * sets it to null, which makes pause and resume do nothing until the next playAudio.
	 */
	private synchronized void stopAudio() {
		if(activeTweetItem != null){
			activeTweetItem.setVoiceState(MediaState.READY);
		}
		if(mediaPlayer != null){
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
			if(adtTweets != null){
				adtTweets.notifyDataSetChanged();
			}
		}
	}
	
	private void pauseAudio(){
		if(mediaPlayer != null){
			mediaPlayer.pause();
		}
	}
	
	private void continuToPlayAudio(){
		if(mediaPlayer != null){
			mediaPlayer.start();
		}
	}

	/**
	 * Skips the delete when operatePosition is negative. The task itself reads operatePosition
	 * when it runs.
	 */
	private void deleteHomework() {
		if(operatePosition >= 0){
			appContext.getExecutor().execute(deleteHomeworkTask);
		} 
	}
	
	/**
	 * Row actions from the adapter. Each list mutation or server call is handed to a background
	 * task or the handler.
	 */
	private OnTweetActionListener onTweetActionListener = new OnTweetActionListener() {
		
		@Override
		public void onTweetPraised(TweetItem tweetItem, int pos) {
			praisedTweetItem = tweetItem;
			// A tweet already praised is ignored, so a second tap sends nothing.
			if(!tweetItem.isLove()){
				praise(pos);
			}
		}
		
		@Override
		public void onTweetDeleted(TweetItem tweetItem, int pos) {
			deleteTweet(pos);
		}
		
		@Override
		public void onTweetClicked(TweetItem tweetItem, int pos) {
			// Notifications and homework have no detail screen. Other kinds open it with index -1.
			if(viewType != ViewType.TWEET_NOTIFIFATION && viewType != ViewType.TWEET_HOMEWORK){
				UIUtils.toTweetDetailView(-1, tweetItem, viewType, TweetCommonView.this);
			}
		}
		
		/**
		 * 播放音频
		 */
		@Override
		public void onStartPlayButtonClicked(TweetItem tweetItem, int pos) {
			// stopAudio runs before activeTweetItem is reassigned, so it resets the previously
			// active item to READY and leaves this one PREPARING.
			tweetItem.setVoiceState(MediaState.PREPARING);
			stopAudio();
			activeTweetItem = tweetItem;
			// The clip URL is built from the HTTP host plus "xiaoxun/" and the id in the voice's
			// obj. The handler compares against this URL later.
			tweetItem.getVoice().setUrl(Constants.buildAudioUrl(httpUtils.getHost() + "xiaoxun/", (String) tweetItem.getVoice().obj));
			// Clears the file listeners so voice download progress doesn't drive the attachment
			// progress box.
			mediaDownloadManager.setOnFileDownloadListener(null).setOnFileSaveListener(null);
			mediaDownloadManager.download(tweetItem.getVoice());
			adtTweets.notifyDataSetChanged();
		}

		@Override
		public void onPauseButtonClicked(TweetItem tweetItem, int pos) {
			tweetItem.setVoiceState(MediaState.PAUSED);
			pauseAudio();
			adtTweets.notifyDataSetChanged();
		}

		@Override
		public void onPlayButtonClicked(TweetItem tweetItem, int pos) {
			tweetItem.setVoiceState(MediaState.PLAYING);
			continuToPlayAudio();
			adtTweets.notifyDataSetChanged();
		}
		
		/**
		 * 点击链接时在网页界面中打开
		 * @param link
		 */
		@Override
		public void onLinkButtonClicked(Attachment link) {
			Intent intent = new Intent(TweetCommonView.this, WebViewActivity.class);
			intent.putExtra("key_url", link.getUrl());
			intent.putExtra("key_title", link.getText());
			startActivity(intent);
		}

		/**
		 * 点击附件时开始下载，并显示下载进度
		 * @param file
		 */
		@Override
		public void onFileButtonClicked(Attachment file) {
			// Resets the progress counters and builds the target. Homework files are addressed by
			// the media id, while other attachments use the id in obj.
			currFile = file.toFoxMedia();
			currFileLength = 0l;
			currFileTotalLength = 0l;
			currFile.setFileName(file.getText());
			currFile.setFilePath(Constants.buildFilePath());
			if(viewType == ViewType.TWEET_HOMEWORK) {
				currFile.setUrl(Constants.buildFileUrl(httpUtils.getHost() + "xiaoxun/", currFile.getId()));
			}else{
				currFile.setUrl(Constants.buildFileUrl(httpUtils.getHost() + "xiaoxun/", (String) currFile.obj));
			}
			showDownloadView(file.getType(), file.getText());
			mediaDownloadManager.setOnFileDownloadListener(new OnFileDownloadListener() {
				@Override
				public void onFileDownloading(long totalLength) {
					// Arrives once the size is known. Until then progress stays at 0%.
					currFileTotalLength = totalLength;
				}
			}).setOnFileSaveListener(new OnFileSaveListener() {
				@Override
				public void onFileSaving(long savingLength) {
					// Chunks add up. For example, two 4096-byte saves make currFileLength 8192,
					// and each save sends one rate-refresh message.
					currFileLength += savingLength;
					tweetHandler.sendEmptyMessage(VIEW_STATE_FILE_FLUSH_RATE);
				}
			});
			mediaDownloadManager.download(currFile);
		}
		
		@Override
		public void onOperationsShow(TweetItem tweetItem, int pos) {
			// The dialog handlers only read operatePosition after a click, so setting it after
			// show() is enough.
			dialogOperater.show();
			operatePosition = pos;
		}
	};
	
	/**
	 * 删除一个 Tweet
	 */
	private void deleteTweet(int deletedTweetItemIndex) {
		if(deletedTweetItemIndex >= 0){
			appContext.getExecutor().execute(new DeleteTweet(deletedTweetItemIndex));
		} 
	}
	
	/**
	 * Captures the row index at click time and deletes that tweet on the server before removing it
	 * from the list.
	 */
	private class DeleteTweet implements Runnable{
		int deletedTweetItemIndex;
		
		private DeleteTweet(int deletedTweetItemIndex) {
			this.deletedTweetItemIndex = deletedTweetItemIndex;
		}
		
		@Override
		public void run() {
			try {
				tweetService.deleteTweet(appContext.getHost().getId(),
						tweetItems.get(deletedTweetItemIndex),
						TweetCommonView.this);
			} catch (TweetException e) {
				e.printStackTrace();
				sendErrorMessage(e.getMessage());
				return;
			} catch (HttpException e) {
				e.printStackTrace();
				sendErrorMessage(e.getMessage());
				return;
			}
			// The screen's own list, which the adapter holds, is changed on the UI thread.
			tweetHandler.post(new Runnable() {
				@Override
				public void run() {
					// Removal is by index, so it assumes the row still sits where it was when the
					// delete was tapped.
					tweetItems.remove(deletedTweetItemIndex);
				}
			});
			tweetHandler.sendEmptyMessage(VIEW_STATE_DELETE_SUCCESS);
		}
	}
	
	/**
	 * tweet 删除成功后刷新界面
	 */
	private void onTweetDeletedSuccessful() {
		// Both the tweet and the homework delete paths end here with the same string.
		adtTweets.notifyDataSetChanged();
		FoxToast.showToast(TweetCommonView.this, R.string.item_tweet_homework_deleted, Toast.LENGTH_SHORT);
	}
	
	/**
	 * 打开 tweet 的评论界面
	 */
	private void viewTweet(int index) {
		// Opens the comment screen for the tweet at this index.
		Intent intent = new Intent(this, TweetCommentView.class);
		intent.putExtra("key_tweet_index", index);
		startActivity(intent);
	}
	
	/**
	 * 对 tweet 进行赞的 Action
	 */
	private void praise(int pos) {
		if(praisedTweetItem != null){
			appContext.getExecutor().execute(new Praise(pos));
		} 
	}
	

	/**
	 * Sends the praise and stores the server's new count. It updates praisedTweetItem and, when
	 * pos is in range, the row at pos as well.
	 */
	private class Praise implements Runnable{

		int pos;
		
		private Praise(int pos) {
			this.pos = pos;
		}

		@Override
		public void run() {
			int praiseCount;
			try {
				praiseCount = tweetService.praise(appContext.getHost().getId(), 
						praisedTweetItem.getModule(), 
						praisedTweetItem.getId(), 
						TweetCommonView.this);
			} catch (TweetException e) {
				sendErrorMessage(e.getMessage());
				e.printStackTrace();
				return;
			} catch (HttpException e) {
				sendErrorMessage(e.getMessage());
				e.printStackTrace();
				return;
			}
			
			praisedTweetItem.setPraiseCount(praiseCount);
			praisedTweetItem.setLove(true);
			
			// Bounds check on the list. With 10 items, pos 9 is updated and pos 10 is skipped.
			if(tweetItems != null && pos <= tweetItems.size() - 1){
				tweetItems.get(pos).setPraiseCount(praiseCount);
				tweetItems.get(pos).setLove(true);
			}
			
			tweetHandler.sendEmptyMessage(VIEW_STATE_PRAISE_SUCCESS);
		}
	}
	
	/**
	 * Loads page 1 for the current view type, counts tweets not already shown, and replaces the
	 * list contents on the UI thread.
	 */
	private class RefreshTweetItems implements Runnable{
		Pager<Tweet> newPager;

		private RefreshTweetItems(Pager<Tweet> newPager) {
			this.newPager = newPager;
		}

		@Override
		public void run() {
			try {
				if(viewType == ViewType.TWEET_AT_ME){
					tweetService.loadTweetsOfAtMe(appContext.getHost().getId(), newPager, TweetCommonView.this);
				}else if(viewType == ViewType.TWEET_COMMENT_AT_ME){
					tweetService.loadTweetsOfComment(appContext.getHost().getId(), newPager, TweetCommonView.this);
				}else if(viewType == ViewType.TWEET_PRAISE_ME){
					tweetService.loadTweetsOfPraise(appContext.getHost().getId(), newPager, TweetCommonView.this);
				}else if(viewType == ViewType.TWEET_HOMEWORK){
					tweetService.loadHomeworks(appContext.getHost().getId(), newPager, courseId, TweetCommonView.this);
				}else if(viewType == ViewType.TWEET_NOTIFIFATION){
					if(isAdmin){
						tweetService.adminLoadNotifications(appContext.getHost().getId(), classroomId, newPager, TweetCommonView.this);
					}else{
						tweetService.loadNotifications(appContext.getHost().getId(), classroomId, newPager, TweetCommonView.this);
					}
				}
			} catch (HttpException e) {
				e.printStackTrace();
				sendErrorMessage(e.getMessage());
				finish();
				return;
			} catch (TweetException e) {
				e.printStackTrace();
				sendErrorMessage(e.getMessage());
				finish();
				return;
			}
			List<Tweet> tweets = newPager.getContent();
			List<TweetItem> tempTweetItems = new ArrayList<TweetItem>();
			if(!CollectionUtils.isEmpty(tweets)){
				for(Tweet tweet : tweets){
					List<TweetCommentItem> tweetCommentItems = null;
					if(!CollectionUtils.isEmpty(tweet.getComments())){
						tweetCommentItems = new ArrayList<TweetCommentItem>();
						for(TweetComment comment : tweet.getComments()){
							tweetCommentItems.add(new TweetCommentItem(comment));
						}
					}
					TweetItem tweetItem = new TweetItem(tweet);
					tweetItem.setTweetCommentItems(tweetCommentItems);
					tempTweetItems.add(tweetItem);
					// Created lazily so the contains check below has a list to search.
					if(tweetItems == null){
						tweetItems = new ArrayList<TweetItem>();
					}
					// 统计列表中原本没有的 tweet 数
					if(!tweetItems.contains(tweetItem)){
						newTweetCount++;
					}
				}
				// The list is cleared and refilled in place on the UI thread, not replaced, because
				// the adapter holds this same list object. An empty result skips this block and
				// leaves the current items as they are.
				final List<TweetItem> refreshedItems = tempTweetItems;
				tweetHandler.post(new Runnable() {
					@Override
					public void run() {
						tweetItems.clear();
						tweetItems.addAll(0, refreshedItems);
					}
				});
				// Sets the flag only for a full page of 15. refreshTweetItems already cleared it
				// to false.
				if(tweets.size() >= 15){
					isExistMoreData = true;
				}
			}
			// Sent even for an empty result, so the refresh spinner stops and the "nothing new"
			// toast shows, because newTweetCount stays 0.
			tweetHandler.sendEmptyMessage(VIEW_STATE_TWEETS_REFRESH_SUCCESS);
		}
	}
	
	/**
	 * Safe to call from executor threads, because the toast is shown later by the handler on the
	 * UI thread.
	 */
	private void sendErrorMessage(String errorMsg){
		Message msg = new Message();
		msg.what = VIEW_STATE_TWEETS_ERROR;
		msg.obj = errorMsg;
		tweetHandler.sendMessage(msg);
	}
	
	/**
	 * 显示 异常
	 * @param errorMsg
	 */
	private void showErrorMessage(String errorMsg){
		FoxToast.showWarning(TweetCommonView.this, errorMsg, Toast.LENGTH_SHORT);
	}

	/**
	 * 根据 tweet 的 view 所在的窗口，动态加载所在窗口的 tweet 上的图片
	 */
	private void loadPicturesInTweet() {
		// List positions are offset by one from tweetItems indexes, and child views are indexed
		// from the first visible position. For example, first 0 and last 4 give start -1 and end
		// 3: j = -1 is skipped, and j = 0 uses child 1 with tweetItems[0].
		int startIndex = lvTweets.getFirstVisiblePosition() - 1;
		int endIndex = lvTweets.getLastVisiblePosition() - 1;
		// Clamps a trailing row to the last item. For example, with 10 items an end of 10 becomes
		// 9.
		if(endIndex >= adtTweets.getCount()){
			endIndex = adtTweets.getCount() - 1;
		}
		for (int j = startIndex; j <= endIndex; j++) {
			if(j < 0){
				continue;
			}
			View convertView = lvTweets.getChildAt(j - startIndex);
			GridLayout gg = (GridLayout)convertView.findViewById(R.id.item_tweet_pictures);
			final TweetItem tweetItem = tweetItems.get(j);
			if(gg != null){
				for (int i = 0; i < gg.getChildCount(); i++) {
					ImageView v = (ImageView)gg.getChildAt(i);
					v.setScaleType(ScaleType.CENTER_CROP);
					final int pictureIndex = i;
					// Each picture opens the gallery at its own index, with all of the tweet's
					// pictures passed as JSON.
					v.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(TweetCommonView.this, GalleryView.class);
							intent.putExtra("key_picture", tweetItem.getPicturesJson());
							intent.putExtra("key_picture_index", pictureIndex);
							startActivity(intent);
						}
					});
					if(!CollectionUtils.isEmpty(tweetItem.getThumbPictures())){
						// A tweet with one picture shows the full-size image in the first slot and
						// hides the rest. With several pictures, the thumbnails fill the first
						// slots.
						if(tweetItem.getThumbPictures().size() == 1){
							if(i == 0){
								v.setVisibility(View.VISIBLE);
								bitmapManager.loadBitmap(
										Constants.buildPictureUrl(httpUtils.getHost() + "xiaoxun/", tweetItem.getPictures().get(0)),
										Constants.buildPicturePath(), 
										tweetItem.getPictures().get(0).getId(),
										v);
							}else{
								v.setVisibility(View.GONE);
								v.setImageResource(R.drawable.pic_image_loading_thumb);
							}
						}else{
							// The placeholder is set first so a reused row doesn't briefly show
							// another tweet's image.
							v.setImageResource(R.drawable.pic_image_loading_thumb);
							if(i < tweetItem.getThumbPictures().size()){
								v.setVisibility(View.VISIBLE);
								FoxBitmap foxBitmap = tweetItem.getThumbPictures().get(i);
								bitmapManager.loadBitmap(
										Constants.buildThumbPictureUrl(httpUtils.getHost() + "xiaoxun/", foxBitmap),
										Constants.buildThumbPicturePath(), 
										foxBitmap.getId(),
										v);
							}else{
								v.setVisibility(View.GONE);
							}
						}
					}
				}				
			}
			XxinGallery ug = (XxinGallery)convertView.findViewById(R.id.item_tweet_comments);
			if(ug != null){
				LinearLayout llCommentBrief = (LinearLayout)convertView.findViewById(R.id.item_tweet_comment_brief);
				final LinearLayout llCommentsPreview = (LinearLayout)convertView.findViewById(R.id.item_tweet_comment_brife);
				final Button btnComment = (Button)convertView.findViewById(R.id.item_tweet_write_comment);
				
				if(!CollectionUtils.isEmpty(tweetItem.getTweetCommentItems())){
					llCommentsPreview.setVisibility(View.VISIBLE);
					llCommentBrief.setVisibility(View.VISIBLE);
					btnComment.setVisibility(View.GONE);
					// 评论预览框
					final TextView tvCommentPreview = (TextView) convertView.findViewById(R.id.item_tweet_comment_brief_content);
					// Fills the first three avatar slots of the gallery and hides any slot past
					// the comment count. For example, 2 comments leave slot 2 hidden, and the
					// first comment becomes the preview text.
					for(int i = 0; i < 3; i++){
						final RotateImageView commentPhoto = (RotateImageView)ug.getChildAt(i);
						commentPhoto.setScaleType(ScaleType.CENTER_CROP);
						if(i < tweetItem.getTweetCommentItems().size()){
							final TweetCommentItem comment = tweetItem.getTweetCommentItems().get(i);
							commentPhoto.setVisibility(View.VISIBLE);
							bitmapManager.loadBitmap(
									comment.getPhoto().getUrl(),
									Constants.buildContactPhotoPath(), 
									comment.getPhoto().getId(),
									commentPhoto);
							if(i == 0){
								imageSpanUtils.setImgTextView(tvCommentPreview, comment.getPublisherName() + ":" + comment.getContent()); 
							}
						}else{
							commentPhoto.setVisibility(View.GONE);
						}
					}
					// Picking an avatar shows that comment in the preview. Indexes past the
					// comment list are ignored.
					ug.setOnItemSelectdListener(new OnItemSelectdListener() {
						@Override
						public void onItemSelected(int index) {
							if(index < tweetItem.getTweetCommentItems().size()){
								
								imageSpanUtils.setImgTextView(tvCommentPreview, 
										tweetItem.getTweetCommentItems().get(index).getPublisherName() + ":"
										+ tweetItem.getTweetCommentItems().get(index).getContent()); 
							}
						}
					});
				}else{
					// With no comments, the brief is hidden and the preview container stays
					// visible.
					llCommentsPreview.setVisibility(View.VISIBLE);
					llCommentBrief.setVisibility(View.GONE);
					btnComment.setVisibility(View.GONE);
				}
			}
			
		}
	}
	
	/**
	 * Binds a row's header area by view type: hides praise and comment bars where they don't
	 * apply, sets the date caption and wires the buttons.
	 */
	private OnItemShowListener onItemShowListener = new OnItemShowListener() {
		
		@Override
		public void onItemShow(ContentHolder contentHolder, final TweetItem tweetItem, final int position) {
			contentHolder.res = getResources();
			contentHolder.initFrom(tweetItem);
			if(viewType == ViewType.TWEET_PRAISE_ME){
				contentHolder.llPraiseComment.setVisibility(View.GONE);
				contentHolder.llCommentBrief.setVisibility(View.GONE);
				String dateStr = DateUtils.getDateToStr(tweetItem.getCreateDate().getTime());
				contentHolder.tvPublishDate.setText(getString(R.string.item_tweet_praise_me, dateStr));
			}else if(viewType == ViewType.TWEET_COMMENT_AT_ME){
				contentHolder.llPraiseComment.setVisibility(View.GONE);
				contentHolder.llCommentBrief.setVisibility(View.GONE);
				String dateStr = DateUtils.getDateToStr(tweetItem.getCreateDate().getTime());
				if(tweetItem.getReplayTweet() == null){
					contentHolder.tvPublishDate.setText(getString(R.string.item_tweet_comment_me_feed, dateStr));
				}else{
					contentHolder.tvPublishDate.setText(getString(R.string.item_tweet_comment_me_topic, dateStr));
				}
			}else if(viewType == ViewType.TWEET_AT_ME){
				String dateStr = DateUtils.getDateToStr(tweetItem.getCreateDate().getTime());
				contentHolder.tvPublishDate.setText(getString(R.string.item_tweet_at_me, dateStr));
				// Only at-me rows route the praise button back into onTweetPraised with this row's
				// position.
				contentHolder.btnPraise.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onTweetActionListener.onTweetPraised(tweetItem, position);
					}
				});
			}else if(viewType == ViewType.TWEET_NOTIFIFATION) {
				contentHolder.llPraiseComment.setVisibility(View.GONE);
				contentHolder.llCommentBrief.setVisibility(View.GONE);
				contentHolder.llCard.setEnabled(false);
				// Both buttons go to the activity's onClick, which reads each button's tag as the
				// row position.
				contentHolder.btnReadcount.setOnClickListener(TweetCommonView.this);
				contentHolder.btnReceipt.setOnClickListener(TweetCommonView.this);
			}else if(viewType == ViewType.TWEET_HOMEWORK) {
				String dateStr = DateUtils.getDateToStr(tweetItem.getCreateDate().getTime());
				contentHolder.llPraiseComment.setVisibility(View.GONE);
				contentHolder.llCommentBrief.setVisibility(View.GONE);
				if(appContext.getHost().getType() != 4) {
					contentHolder.llCard.setEnabled(false);
				}
				// Each long-press clears and refills operationsList with delete and republish
				// before opening the dialog for this row.
				contentHolder.llCard.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						if(onTweetActionListener != null) {
							operationsList.clear();
							operationsList.add(deleteTag);
							operationsList.add(rePublish);
							onTweetActionListener.onOperationsShow(tweetItem, position);
						}
						// Returns false, so the long-press is not marked as consumed.
						return false;
					}
				});
				contentHolder.rivOwenerPhoto.setVisibility(View.GONE);
				contentHolder.tvVoiceLength.setVisibility(View.GONE);
				// Only teachers get the class names in the date caption.
				if(appContext.getHost().isTeacher()) {
					contentHolder.tvPublishDate.setText(getString(R.string.item_tweet_homework, tweetItem.getClassesName(), dateStr));
				}
			}
		}
	};
	
	/**
	 * Shows a toast, tries to open the file, and then clears the download state and hides the box
	 * whether or not opening worked.
	 */
	private void onFileDownloadSuccess(FoxMedia file) {
		FoxToast.showToast(TweetCommonView.this, getString(R.string.file_download_success, file.getFileName()), Toast.LENGTH_SHORT);
		try {
			FileUtils.openFile(file.getUri(), TweetCommonView.this);
		} catch (FileNotFoundException e) {
			FoxToast.showWarning(TweetCommonView.this, R.string.ex_file_not_found, Toast.LENGTH_SHORT);
		} catch (ActivityNotFoundException e) {
			FoxToast.showWarning(TweetCommonView.this, R.string.ex_file_not_open, Toast.LENGTH_SHORT);
		}
		currFile = null;
		currFileLength = 0l;
		currFileTotalLength = 0l;
		vFileDownload.setVisibility(View.GONE);
	}
	
	/**
	 * 取消文件下载
	 */
	private void cancelFileDownload() {
		// Also deletes the final file and its ".tmp" partial when a download is current, then
		// resets the state so the next download starts from zero.
		mediaDownloadManager.cancelDownload(0);
		if(currFile != null){
			FileUtils.deleteFile(currFile.getUri());
			FileUtils.deleteFile(currFile.getUri() + ".tmp");
		}
		hideDownloadView();
		dialogCancelDownload.hide();
		currFile = null;
		currFileLength = 0l;
		currFileTotalLength = 0l;
	}
	
	/**
	 * 隐藏下载框
	 */
	private void hideDownloadView() {
		// Resets the shown rate to "0B" of "0B" so the next download doesn't start with old
		// numbers.
		tvFileDownloadRate.setText(getString(R.string.file_download_length, "0B", "0B"));
		vFileDownload.setVisibility(View.GONE);
	}

	/**
	 * 刷新下载
	 */
	private void flushDownloadRate() {
		// Progress is a whole percent. For example, 512 of 2048 bytes gives 51200 / 2048 = 25, and
		// an unknown total of 0 leaves it at 0 without dividing.
		String strTotal = FileUtils.formatFileSize(currFileTotalLength);
		String strCurr = FileUtils.formatFileSize(currFileLength);
		tvFileDownloadRate.setText(getString(R.string.file_download_length, strCurr, strTotal));
		int progress = 0;
		if(currFileTotalLength > 0){
			progress = (int) (currFileLength * 100l / currFileTotalLength);
		}
		pbFileDownload.setProgress(progress);
	}

    /**
     * 显示下载文件 的界面
     * @param type
     * @param fileName
     */
	private void showDownloadView(Type type, String fileName) {
		// Types other than the five listed keep whatever icon background was set before.
		vFileDownload.setVisibility(View.VISIBLE);
		if(type == Type.DOC){
			ivFileDownloadIcon.setBackgroundResource(R.drawable.icon_file_doc);
		}else if(type == Type.PPT){
			ivFileDownloadIcon.setBackgroundResource(R.drawable.icon_file_ppt);
		}else if(type == Type.XLS){
			ivFileDownloadIcon.setBackgroundResource(R.drawable.icon_file_xls);
		}else if(type == Type.TXT){
			ivFileDownloadIcon.setBackgroundResource(R.drawable.icon_file_txt);
		}else if(type == Type.ZIP){
			ivFileDownloadIcon.setBackgroundResource(R.drawable.icon_file_rar);
		}
		tvFileDownloadTitle.setText(fileName);
		tvFileDownloadRate.setText(getString(R.string.file_download_length, "0B", "0B"));
	}
	

	/**
	 * Registers the download listener on every resume, because a new anonymous listener replaces
	 * the manager's old one. It also redraws the rows and sets the title for the view type.
	 */
	@Override
	public void onResume() {
		if(adtTweets != null){
			adtTweets.notifyDataSetChanged();
		}
        // 注册MediaDownload监听
		mediaDownloadManager.setOnMediaDownloadListener(new OnMediaDownloadListener<FoxMedia>() {
			@Override
			public void onMediaDownloaded(FoxMedia foxMedia) {
				Message msg = new Message();
				// Voice clips arrive as FoxAudio and go to the play path. Other media use the
				// attachment path.
				if (foxMedia instanceof FoxAudio) {
					msg.what = VIEW_STATE_VOICE_DOWNLOAD_SUCCESS;
				}else {
					msg.what = VIEW_STATE_FILE_DOWNLOAD_SUCCESS;
				}
				msg.obj = foxMedia;
				tweetHandler.sendMessage(msg);
			}
			
			@Override
			public void onMediaAlreadyExist(FoxMedia foxMedia) {
				hideDownloadView();
				if (foxMedia instanceof FoxAudio) {
					Message msg = new Message();
					msg.what = VIEW_STATE_VOICE_DOWNLOAD_SUCCESS;
					msg.obj = foxMedia;
					tweetHandler.sendMessage(msg);
				}else {
					try {
						FileUtils.openFile(foxMedia.getUri(), TweetCommonView.this);
					} catch (FileNotFoundException e) {
						FoxToast.showWarning(TweetCommonView.this, R.string.ex_file_not_found, Toast.LENGTH_SHORT);
					} catch (ActivityNotFoundException e) {
						FoxToast.showWarning(TweetCommonView.this, R.string.ex_file_not_open, Toast.LENGTH_SHORT);
					}
				}
			}
		});
		if(viewType == ViewType.TWEET_AT_ME){
			headerView.setTitle(R.string.view_conversation_at_me);
		}else if(viewType == ViewType.TWEET_COMMENT_AT_ME){
			headerView.setTitle(R.string.view_title_tweet_comments);
		}else if(viewType == ViewType.TWEET_PRAISE_ME){
			headerView.setTitle(R.string.praise);
		}else if(viewType == ViewType.TWEET_HOMEWORK){
			// The homework title takes the course name from the launching intent.
			String courseTitle = getIntent().getExtras().getString("key_course_title");
			headerView.setTitle(getString(R.string.view_title_tweet_homework, courseTitle));
		}else if(viewType == ViewType.TWEET_NOTIFIFATION){
			if(isAdmin){
				headerView.setTitle(R.string.notice_tv_title_admin);
			} else {
				headerView.setTitle(R.string.notice_tv_title);
			}
		}
		StatService.onResume(this);
		super.onResume();
	}
	
    @Override
    protected void onPause() {
        StatService.onPause(this);
    	// Stops playback and releases the player when the screen leaves the foreground.
    	stopAudio();
    	super.onPause();
    }
    
    @Override
    public void onDestroy() {
		if(bmpErrorBitmap != null && !bmpErrorBitmap.isRecycled()){
			bmpErrorBitmap.recycle();
			bmpErrorBitmap = null;
		}		
		// Drops queued messages and posted list changes, so nothing touches the views after
		// destroy.
		tweetHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
    }
    
	/**
	 * Sends the receipt for one notification on the executor. The result comes back as
	 * RECEIPT_SUCCESS or RECEIPT_FAIL.
	 */
	private void receiptNotice(String nid) {
		appContext.getExecutor().execute(
				new ReceiptNotice(nid));
	}
	
	private class ReceiptNotice implements Runnable{
		String nid;

		private ReceiptNotice(String nid) {
			this.nid = nid;
		}

		@Override
		public void run() {
			try {
				// A false result and an HttpException both lead to the failure toast.
				boolean resule = tweetService.receiptNotification(
						appContext.getHost().getId(), 
						nid, 
						appContext);
				if(resule){
					
					tweetHandler.sendEmptyMessage(RECEIPT_SUCCESS);
				}else{
					tweetHandler.sendEmptyMessage(RECEIPT_FAIL);
				}
			} catch (HttpException e) {
				tweetHandler.sendEmptyMessage(RECEIPT_FAIL);
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs every background result on the UI thread. If the weak reference is cleared, the message
	 * is dropped.
	 */
	static class MyHandler extends Handler{
		
		WeakReference<TweetCommonView> reference;
		
		public MyHandler(TweetCommonView activity){
			reference = new WeakReference<TweetCommonView>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final TweetCommonView activity = reference.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			
			case RECEIPT_SUCCESS:
				// Uses mPosition from the receipt click. For example, a read count of 5 becomes 6
				// and a not-read count of 3 becomes 2, while a not-read count of 0 stays 0.
				TweetItem tweet = activity.tweetItems.get(activity.mPosition);
				tweet.setReceiptStatus(2);
				tweet.setReadCount(tweet.getReadCount()+1);
				tweet.setNotReadCount(tweet.getNotReadCount()>0?tweet.getNotReadCount()-1:tweet.getNotReadCount());
				activity.adtTweets.notifyDataSetChanged();
				break;
				
			case RECEIPT_FAIL:
				FoxToast.showException(activity, R.string.receipt_fail, Toast.LENGTH_SHORT);
				break;
			case VIEW_STATE_TWEETS_ERROR:
				String errorMsg = (String)msg.obj;
				activity.showErrorMessage(errorMsg);
				break;
			case VIEW_STATE_TWEETS_LOAD_SUCCESS:
				activity.showTweetView();
				break;
			case VIEW_STATE_TWEETS_REFRESH_SUCCESS:
				activity.onTweetsRefreshedSuccess();
				break;
			case VIEW_STATE_PRAISE_SUCCESS:
				FoxToast.showToast(activity, R.string.item_tweet_praise_success, Toast.LENGTH_SHORT);
				activity.adtTweets.notifyDataSetChanged();
				break;
			case VIEW_STATE_DELETE_SUCCESS:
				activity.onTweetDeletedSuccessful();
				break;
			case VIEW_STATE_VOICE_DOWNLOAD_SUCCESS:
				// A finished voice download plays only if it is still the active clip, so a clip
				// the user moved away from stays silent.
				if (msg.obj == null) {
					return;
				} else {
					FoxAudio audio = (FoxAudio) msg.obj;
					if(audio == null || activity.activeTweetItem == null 
							|| activity.activeTweetItem.getVoice() == null){
						return;
					}
					if (activity.activeTweetItem.getVoice().getUrl().equals(audio.getUrl())) {
						activity.playAudio();
					}
				}
				break;
			case VIEW_STATE_SHOW_PICTURES_IN_TWEET:
				activity.loadPicturesInTweet();
				break;
			case VIEW_STATE_FILE_DOWNLOAD_SUCCESS:
				FoxMedia file = (FoxMedia) msg.obj;
				activity.onFileDownloadSuccess(file);
				break;
			case VIEW_STATE_FILE_FLUSH_RATE:
				activity.flushDownloadRate();
				break;
			}
			super.handleMessage(msg);
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the download box is visible, any key opens the cancel dialog and is consumed.
		if(vFileDownload.getVisibility() == View.VISIBLE){
			dialogCancelDownload.setContent(getString(R.string.file_download_cancel_content, currFile.getFileName()));
			dialogCancelDownload.show();
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return this.getClass();
	}
	
	@Override
	public void onClick(View v) {
		// Both buttons take the row position from the view's tag. Read-count opens the notice
		// screen, and receipt records mPosition for the handler and sends the receipt.
		switch (v.getId()) {
		case R.id.item_tweet_readcount:
			int position = (Integer) v.getTag();
			String noticeId = null;
			String uid = null;
			if(tweetItems!=null && tweetItems.size() > 0){
				noticeId = tweetItems.get(position).getId();
				uid = tweetItems.get(position).getUid();
			}	
			if(noticeId!=null){
				Intent intent = new Intent();
				Bundle b = new Bundle();  
		        b.putString("NOTICEID", noticeId);
		        b.putString("UID", uid);
		        intent.putExtras(b);
		        intent.setClass(TweetCommonView.this, TweetNoticeView.class);
		        startActivityForResult(intent, 0);
			}
			break;
		case R.id.item_tweet_receipt:				
			mPosition = (Integer) v.getTag();
			String mId = null;
			if(tweetItems!=null && tweetItems.size() > 0){
				mId = tweetItems.get(mPosition).getId();
			}	
			if(mId!=null){
				receiptNotice(mId);
			}
			break;
		}
	}
	
	/**
	 * Row of the latest receipt click. The handler reads it when RECEIPT_SUCCESS arrives.
	 */
	private int mPosition;

}
