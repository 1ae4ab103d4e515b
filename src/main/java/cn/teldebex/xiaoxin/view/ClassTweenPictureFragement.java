/*
 * Shows a class photo-album feed in a pull-to-refresh list, loading pages of class-album tweets in
 * the background and letting the user praise, open or delete them. Network work runs as Runnables
 * on a lazily created single-thread executor (deletes use the app's executor), and each result
 * comes back as a Message to MyHandler, which updates the shared list on the handler's thread and
 * refreshes TweetAdapter. A refresh passes the newest id as preId and a load-more passes the
 * oldest id as nextId; whether nextId is null decides which success, empty or error message is
 * sent. After each merge the list is deduplicated and sorted by id, newest first. Praise and
 * delete requests pass through FIFO queues, and each task run polls one item that was offered
 * before it.
 */
package cn.teldebex.xiaoxin.view;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocFragment;
import cn.teldebex.tweet.entity.Tweet;
import cn.teldebex.tweet.entity.TweetComment;
import cn.teldebex.tweet.exception.TweetException;
import cn.teldebex.tweet.service.TweetService;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.common.OnTweetActionAdapter;
import cn.teldebex.xiaoxin.common.listener.OnTweetActionListener;
import cn.teldebex.xiaoxin.dialog.FoxConfirmDialog;
import cn.teldebex.xiaoxin.entity.LikeUser;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.model.ThreadStatus;
import cn.teldebex.xiaoxin.model.TweetCommentItem;
import cn.teldebex.xiaoxin.model.TweetItem;
import cn.teldebex.xiaoxin.utils.EmotionUtils;
import cn.teldebex.xiaoxin.utils.UIUtils;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.RefreshListView;
import cn.teldebex.xiaoxin.widget.ViewType;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.model.FoxBitmap;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.ImageSpanUtils;
import com.lidroid.xutils.bitmap.PauseOnScrollListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ClassTweenPictureFragement extends FoxIocFragment {
	public final static String TAG = "ClassTweenPictureFragement";
	
	@ViewInject(id = R.id.widget_class_tween_pics_fragement_listview)
	private RefreshListView lvTweets;
	private OnTweetActionListener mListener;

	private TweetAdapter adtTweets;
	private AppContext appContext;
	private TweetItem praisedTweetItem;
	/**
	 * A value of -1 means no item is chosen; it is set by a card click or a long click, and
	 * recomputed from the deleted item when a delete succeeds.
	 */
	private int operateTweetItemIndex = -1;
	private BitmapManager bitmapManager;
	
	/**
	 * 异常数据的Bitmap对象
	 */
	private Bitmap bmpErrorBitmap;

	@ViewInject(id = R.id.refresh_page)
	private View errFreshView;

	@ViewInject(id = R.id.view_http_err)
	private View erroView;
	
	/**
	 * 没有数据
	 */
	@ViewInject(id = R.id.view_load_fail)
	private View nodataView;
	
	/**
	 * Cleared once a page comes back shorter than TWEETSLIMIT or empty; while it is still true,
	 * refresh results add the load-more footer back.
	 */
	private boolean hasMore = true;

	@ViewInject(id = R.id.pull_to_refresh_header_view_icon)
	private ProgressBar vXiaoxinLoading;

	@ViewInject(id = R.id.pull_to_refresh_header_view)
	private View vRefreshHeaderView;

	HeaderView headerView;

	/**
	 * Kept sorted by descending numeric id, so index 0 is the newest tweet and the last index the
	 * oldest; both ends are used as paging cursors.
	 */
	private List<TweetItem> list = new ArrayList<TweetItem>();
	
	/**
	 * Page size asked of the service; a page shorter than this, e.g. 9 items of 15, is taken to
	 * mean there is nothing older to load.
	 */
	private final int TWEETSLIMIT = 15;

	private PauseOnScrollListener scrollListener;

	@Inject
	private TweetService tweetService;

	@Inject
	private HttpUtils httpUtils;

	/**
	 * The handler reaches the fragment only through a WeakReference and is built with the
	 * no-argument Handler constructor, so messages run on the thread that created the fragment.
	 */
	private MyHandler tweetHandler = new MyHandler(this);
	/**
	 * Item whose detail view was opened last; onResume swaps it for the edited copy held by
	 * AppContext.
	 */
	private TweetItem convertTweet;
	private FoxConfirmDialog dialogTweetDeleteConfirm;

	/**
	 * 加载数据错误后，可以点击再加载数据
	 */
	private View.OnClickListener freshClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Both the error and the no-data overlays are hidden before retrying, since either may
			// be covering the list.
			erroView.setVisibility(View.GONE);
			nodataView.setVisibility(View.GONE);
			lvTweets.setVisibility(View.VISIBLE);
			// A null preId asks for the latest page rather than only tweets above a given id.
			freshData(null);
		}
	};

	private ExecutorService exec;
	/**
	 * The two queues hand items from the UI thread to the background tasks; each execute of
	 * praiseTask or deleteTask follows one offer, so each run polls an item queued for it.
	 */
	private final ConcurrentLinkedQueue<TweetItem> pendingPraises = new ConcurrentLinkedQueue<TweetItem>();
	private final ConcurrentLinkedQueue<TweetItem> pendingDeletes = new ConcurrentLinkedQueue<TweetItem>();
	private Runnable praiseTask = new Runnable() {
		@Override
		public void run() {
			final TweetItem praisedTweetItem = pendingPraises.poll();
			// The RUNNING mark blocks further taps on this tweet while the request runs; on either
			// failure it is removed so the user can try again.
			appContext.getPraiseIdMap().put(praisedTweetItem.getId(),
					ThreadStatus.RUNNING);
			int count;
			try {
				count = tweetService.praise(appContext.getHost().getId(),
						praisedTweetItem.getModule(),
						praisedTweetItem.getId(), getActivity());
			} catch (TweetException e) {
				appContext.getPraiseIdMap().remove(praisedTweetItem.getId());
				sendErrorMessage(e.getMessage());
				e.printStackTrace();
				return;
			} catch (HttpException e) {
				appContext.getPraiseIdMap().remove(praisedTweetItem.getId());
				sendErrorMessage(e.getMessage());
				e.printStackTrace();
				return;
			}
			
			// The count is the server's new total, while the love flag is simply toggled from its
			// previous value, e.g. an unpraised item becomes praised and takes the count from the
			// reply.
			boolean isLove = false;
			
			if(!praisedTweetItem.isLove())
			{
				isLove = true;
			}
			else
			{
				isLove = false;
			}
			praisedTweetItem.setLove(isLove);
			praisedTweetItem.setPraiseCount(count);
			
			
			// Praising puts the host at the head of the like users; un-praising removes a freshly
			// built LikeUser, so it only drops an entry whose equals matches that new instance.
			if(isLove) {
				praisedTweetItem.getLikeUsers()
				.add(0,new LikeUser(appContext.getHost().getId(),appContext.getHost().getName(), null));
			} else {
				praisedTweetItem.getLikeUsers()
				.remove(new LikeUser(appContext.getHost().getId(),appContext.getHost().getName(), null));
			}
			
			// The updated item is pushed into the cached square and tweet data before the UI
			// message, so other screens see the new praise state.
			appContext
					.flushSquareCache(praisedTweetItem);
			appContext
					.flushTweetCache(praisedTweetItem);
			appContext.flushTweetCache();
			tweetHandler.sendMessage(tweetHandler.obtainMessage(
					R.id.VIEW_STATE_PRAISE_SUCCESS, praisedTweetItem));
		}
	};

	private Runnable deleteTask = new Runnable() {
		@Override
		public void run() {
			// Runs on the app's executor rather than this fragment's, so deletes do not wait
			// behind loads and praises.
			final TweetItem deleteItem = pendingDeletes.poll();
			try {
				tweetService.deleteTweet(appContext.getHost().getId(),
						deleteItem,
						getActivity());
			} catch (TweetException e) {
				e.printStackTrace();
				sendErrorMessage(e.getMessage());
				return;
			} catch (HttpException e) {
				e.printStackTrace();
				sendErrorMessage(e.getMessage());
				return;
			}
			// The deleted item itself is sent, not its index, because the list may have been
			// merged or re-sorted while the request ran.
			tweetHandler.sendMessage(tweetHandler.obtainMessage(
					R.id.VIEW_STATE_DELETE_SUCCESS, deleteItem));
		}
	};

	/**
	 * Forwards scroll events to the list so its own pull-to-refresh and load-more detection keeps
	 * working; PauseOnScrollListener wraps this listener below.
	 */
	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			lvTweets.onScrollStateChanged(view, scrollState);
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			lvTweets.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
		}
	};

	private void syncRefreshTweetView() {
		// Guards against results arriving before onCreateView has built the adapter.
		if (adtTweets != null) {
			adtTweets.notifyDataSetChanged();
		}
	}

	@Override
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.view_class_tween_pics_fregement,
				null);

		appContext = AppContext.getInstance();

		bitmapManager = appContext.getBitmapManager();
		// Built once per view; the positive button deletes whichever item operateTweetItemIndex
		// points at when it is pressed.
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
				.setOnNegativeButtonClickListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialogTweetDeleteConfirm.hide();
					}
				})
				.setPositiveButtonText(R.string.sys_delete_now)
				.setNegativeButtonText(R.string.sys_delete_cancel);
		// Pauses bitmap loading while the list scrolls or flings (the two true flags) and still
		// passes every event on to onScrollListener.
		scrollListener = new PauseOnScrollListener(bitmapManager
				.getBitmapTools(), true, true, onScrollListener);
		lvTweets.setOnScrollListener(scrollListener);
		
		adtTweets = new TweetAdapter();
		lvTweets.setAdapter(adtTweets);
		lvTweets.setOnTaskDoingListener(new RefreshListView.OnTaskDoingListener() {

			@Override
			public void refreshingData(RefreshListView view) {
				// A refresh asks only for tweets newer than the first, largest id; with an empty
				// list it loads the latest page.
				if(!CollectionUtils.isEmpty(list)){
					freshData(list.get(0).getId());
				}
				else {
					freshData(null);
				}
			}

			@Override
			public void loadMoreData(RefreshListView view) {

				// Load-more uses the last, oldest id as nextId; with an empty list nothing is
				// requested.
				if (list.size() > 0) {
					lvTweets.addFooterView();
					getTweetDataFromNet(null, list.get(list.size() - 1)
							.getId());
				}
			}

		});
		errFreshView.setOnClickListener(freshClickListener);

		// The first page is requested every time the view is created.
		freshData(null);

		return view;
	}

	/**
	 * Drops the footer and shows the header, then starts a request with nextId null, which makes
	 * the task report refresh-type messages.
	 */
	private void freshData(String priId) {
		lvTweets.removeFooterView();
		lvTweets.showHeaderView();
		getTweetDataFromNet(priId, null);
	}


	private void getTweetDataFromNet(String preId, String nextId) {
		Log.d(TAG, "getTweetDataFromNet");

		getExecutor().execute(new GetTweetDataTask(preId, nextId));
	}

	/**
	 * Created on first use and cleared in onDestroy, so a recreated view gets a fresh executor;
	 * its one thread runs loads and praises one after another in submission order.
	 */
	private ExecutorService getExecutor() {
		if (exec == null) {
			exec = Executors.newSingleThreadExecutor();
		}
		return exec;
	}

	private void praise() {
			ThreadStatus status = appContext.getPraiseIdMap().get(
					praisedTweetItem.getId());
			// A tweet already RUNNING in the shared praise map is ignored, so a double tap sends
			// one request; the mark is set before queuing for the same reason.
			if (praisedTweetItem != null && status != ThreadStatus.RUNNING) {
				appContext.getPraiseIdMap().put(praisedTweetItem.getId(),
						ThreadStatus.RUNNING);
				pendingPraises.offer(praisedTweetItem);
				getExecutor().execute(praiseTask);
			}
	}

	private void deleteTweet() {
		// Needs a chosen item; the item itself, not its index, is queued.
		if (operateTweetItemIndex >= 0) {
			pendingDeletes.offer(list.get(operateTweetItemIndex));
			appContext.getExecutor().execute(deleteTask);
		}
	}

	/**
	 * Runs on the handler's thread after MyHandler has put the task's item into praisedTweetItem;
	 * the toast follows the toggled flag, and marking FINISHED lets the tweet be praised again.
	 */
	private void onTweetPraisedSuccessful() {
		syncRefreshTweetView();
		if(praisedTweetItem.isLove())
		{
			FoxToast.showToast(getActivity(), R.string.item_tweet_praise_success, 
					Toast.LENGTH_SHORT);
		}
		else
		{
			FoxToast.showToast(getActivity(), R.string.item_tweet_cancel_praise_success, 
					Toast.LENGTH_SHORT);
		}
		appContext.getPraiseIdMap().put(
				praisedTweetItem.getId(),
				ThreadStatus.FINISHED);
	}

	private void onTweetDeletedSuccessful() {
		// A negative index means the deleted item is no longer in the list, so nothing is removed
		// but the list is still redrawn.
		if (operateTweetItemIndex > -1) {
			list.remove(list.get(operateTweetItemIndex));
		}
		syncRefreshTweetView();
		FoxToast.showToast(getActivity(), R.string.item_tweet_delete_successful,
				Toast.LENGTH_SHORT);
	}

	/**
	 * Lets background tasks report a failure; the text is shown by showErrorMessage on the
	 * handler's thread.
	 */
	private void sendErrorMessage(String errorMsg) {
		Message msg = new Message();
		msg.what = R.id.VIEW_STATE_TWEETS_ERROR;
		msg.obj = errorMsg;
		tweetHandler.sendMessage(msg);
	}

	private void showErrorMessage(String errorMsg) {
		// Empty messages and a fragment no longer attached to an activity are ignored.
		if (!StringUtils.isEmpty(errorMsg) && getActivity() != null) {
			FoxToast.showWarning(getActivity(), errorMsg, Toast.LENGTH_SHORT);
			// When the server replies that the tweet was already praised, the item is brought in
			// line: a count of 4 with love false becomes 5 with love true, while an item already
			// loved only keeps its flag.
			if (errorMsg.contains("已经赞过了") && praisedTweetItem != null) {
				if(!praisedTweetItem.isLove())
				{
					praisedTweetItem.setPraiseCount(praisedTweetItem.getPraiseCount()+1);
				}
				praisedTweetItem.setLove(true);
				syncRefreshTweetView();
			}
		}
	}

	@Override
	public void onResume() {
		// Falls back to the activity's application object when onCreateView has not set it yet.
		if (appContext == null) {
			appContext = (AppContext) getActivity().getApplication();
		}

		TweetItem item = appContext.getCurrTweetComment();

		// On return from the detail view of the same tweet, the copy held by AppContext replaces
		// the old one at the same position, so changes made there show in the list.
		if (this.convertTweet != null && item != null
				&& this.convertTweet.getId().equals(item.getId())) {
			int index = this.list.indexOf(this.convertTweet);
			this.list.remove(this.convertTweet);
			this.list.add(index,item);
			syncRefreshTweetView();
		}
		
		// Gallery clicks go through mListener, so it must exist before rows can be tapped.
		if (mListener == null) {
			mListener = new OnTweetActionAdapter(getActivity());
		}
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		if (bmpErrorBitmap != null) {
			if (!bmpErrorBitmap.isRecycled()) {
				bmpErrorBitmap.recycle();
				bmpErrorBitmap = null;
			}
		}

		// Pending messages are dropped so no result touches views after destroy; shutdown still
		// runs tasks already submitted but refuses new ones until getExecutor builds another
		// executor.
		tweetHandler.removeCallbacksAndMessages(null);
		if (exec != null) {
			exec.shutdown();
			exec = null;
		}
		super.onDestroy();
	}

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return this.getClass();
	}
	
	/**
	 * Binds each TweetItem in list to a recycled row; the two praise drawables and the emotion
	 * span helper are created once per adapter and shared by all rows.
	 */
	public class TweetAdapter extends BaseAdapter {
		private Drawable paiseLikedImage = appContext.getResources()
				.getDrawable(R.drawable.ic_praise_p);

		private Drawable paiseImage = appContext.getResources().getDrawable(
				R.drawable.ic_praise_n);
		
		private ImageSpanUtils imageSpanUtils= new ImageSpanUtils(appContext,
				EmotionUtils.getEmotionTags(),
				EmotionUtils.getEmotionNames(), appContext.getResources()
				.getDimensionPixelSize(R.dimen.widget_chat_input_emotion_item_show_size_small)
				, appContext.getResources()
				.getDimensionPixelSize(R.dimen.widget_chat_input_emotion_item_show_size_small));

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids change when items are merged or re-sorted.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ContentHolder holder = null;
			// View lookups happen only on inflate and are cached in ContentHolder; the read-count
			// block is hidden once here and stays hidden when the row is reused.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.item_tweet, null);
				holder = new ContentHolder();
				holder.identityBanner = convertView.findViewById(R.id.tweet_item_owner_banner);
				holder.btnCommentCount = (Button) convertView
						.findViewById(R.id.item_tweet_comment_count);
				final View llReadCount = convertView
						.findViewById(R.id.item_tweet_readcount_layout);
				if (llReadCount != null) {
					llReadCount.setVisibility(View.GONE);
				}
				holder.btnPraise = (Button) convertView
						.findViewById(R.id.item_tweet_praise);
				holder.ggPictures = (GridLayout) convertView
						.findViewById(R.id.item_tweet_pictures);
				holder.llCard = (LinearLayout) convertView.findViewById(R.id.item_tweet_card);
				holder.rivOwenerPhoto = (ImageView) convertView
						.findViewById(R.id.item_tweet_photo);
				holder.rlPictureGallery = (RelativeLayout) convertView
						.findViewById(R.id.item_tweet_picture_gallery);
				holder.tvOwenerName = (TextView) convertView
						.findViewById(R.id.item_tweet_username);
				holder.tvFunction = (TextView) convertView
						.findViewById(R.id.item_tweet_function);
				holder.tvPublishDate = (TextView) convertView
						.findViewById(R.id.item_tweet_publish_date);
				holder.tvWords = (TextView) convertView
						.findViewById(R.id.item_tweet_words);

				convertView.setTag(holder);
			} else {
				holder = (ContentHolder) convertView.getTag();
			}

			final TweetItem tweetItem = list.get(position);
			// res has to be set before initFrom, which reads the banner colors from it.
			holder.res=getResources();
			holder.initFrom(tweetItem);
			
			holder.tvOwenerName.setText(tweetItem.getOwenerName()+" ");

			if (!StringUtils.isEmpty(tweetItem.getTweetTitle())) {
				holder.tvFunction.setText(tweetItem.getTweetTitle());
				holder.tvFunction.setVisibility(View.VISIBLE);
			} else {
				holder.tvFunction.setText("");
				holder.tvFunction.setVisibility(View.GONE);
			}
			// Students with a class name are shown as "Name (Class) "; everyone else keeps the
			// plain name with its trailing space.
			if("student".equals(tweetItem.getRole()) && !StringUtils.isEmpty(tweetItem.getClassName())){
				holder.tvOwenerName.setText(tweetItem.getOwenerName()+" ("+tweetItem.getClassName()+") ");
			}
			// Clears any drawables a recycled row may still carry.
			holder.tvOwenerName.setCompoundDrawables(null, null, null, null);
			if("teacher".equals(tweetItem.getRole())){
			}
			String dateStr = DateUtils.getDateToStr(tweetItem.getCreateDate()
					.getTime());

			holder.tvPublishDate.setText(appContext.getString(
					R.string.item_tweet_publish_date, dateStr));
			holder.rivOwenerPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
			if(tweetItem.getPhoto()==null){
				holder.rivOwenerPhoto.setImageResource(R.drawable.photo_default);
			} else {
				bitmapManager.loadAvatarBitmap(appContext, tweetItem.getPhoto().getUrl(),
						tweetItem.getPhoto().getId(),
						tweetItem.getRole(),
						holder.rivOwenerPhoto);
			}
			if(StringUtils.isEmpty(tweetItem.getWords())){
				holder.tvWords.setVisibility(View.GONE);
			} else {
				// Truncated words get an ellipsis and a coloured "more" link written as HTML,
				// which the span helper renders together with the emotion tags.
				if(!tweetItem.isMore()){
				
					imageSpanUtils.setImgTextView(holder.tvWords,
							tweetItem.getWords());
				} else {
					imageSpanUtils.setImgTextView(holder.tvWords,
							tweetItem.getWords()+"...<font color=\"#0088cc\">"+appContext.getString(R.string.more)+"</font>");
				}
				holder.tvWords.setVisibility(View.VISIBLE);
			}
			// With no thumbnails the gallery stays hidden unless the emotion id lies from
			// NOTE_EMOTION_BASE_ID to 59; then only the first cell shows that emotion, indexed
			// from the base, so an id equal to the base uses entry 0.
			if (CollectionUtils.isEmpty(tweetItem.getThumbPictures())) {
				holder.rlPictureGallery.setVisibility(View.GONE);
				if (tweetItem.getEmotionId() >= Constants.NOTE_EMOTION_BASE_ID
						&& tweetItem.getEmotionId() <= 59) {
					holder.rlPictureGallery.setVisibility(View.VISIBLE);
					holder.ggPictures.setVisibility(View.VISIBLE);
					for (int i = 0; i < holder.ggPictures.getChildCount(); i++) {

						final ImageView view = (ImageView) holder.ggPictures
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
				// Every cell gets a listener carrying its own index, but only cells below the
				// thumbnail count are made visible.
				for (int i = 0; i < holder.ggPictures.getChildCount(); i++) {
					final int pictureIndex = i;
					final ImageView view = (ImageView) holder.ggPictures
							.getChildAt(i);
					view.setScaleType(ImageView.ScaleType.CENTER_CROP);
					view.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							mListener.onGalleryItemClicked(pictureIndex,
									tweetItem);
						}
					});
					// A single picture is loaded at full size from getPictures with isThumb false;
					// with more, cell i shows thumbnail i, e.g. 3 thumbnails in a larger grid show
					// cells 0 to 2 and hide the rest.
					if (tweetItem.getThumbPictures().size() == 1) {
						if (i == 0) {
							view.setVisibility(View.VISIBLE);

							setCacheImage(view,
									tweetItem.getPictures().get(0), false, false);
						} else {
							view.setVisibility(View.GONE);
						}
					} else {
						if (i < tweetItem.getThumbPictures().size()) {
							view.setVisibility(View.VISIBLE);

							setCacheImage(view,
									tweetItem.getThumbPictures().get(i), true, false);
						} else {
							view.setVisibility(View.GONE);
						}
					}
				}
				holder.ggPictures.postInvalidate();
			}

			holder.btnPraise.setText("" + tweetItem.getPraiseCount());
			// Bounds are set first because setCompoundDrawables draws each drawable with its
			// current bounds, not its intrinsic size.
			if(tweetItem.isLove())
			{
				paiseLikedImage.setBounds(0, 0, paiseLikedImage.getMinimumWidth(),
						paiseLikedImage.getMinimumHeight());
				holder.btnPraise.setCompoundDrawables(paiseLikedImage, null,
						null, null);	
			}
			else
			{
				paiseImage.setBounds(0, 0, paiseImage.getMinimumWidth(),
						paiseImage.getMinimumHeight());
				holder.btnPraise.setCompoundDrawables(paiseImage, null,
						null, null);
			}
			// Listeners are rebound on every bind because rows are recycled and the captured
			// tweetItem and position change with them.
			holder.btnPraise.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// praise() hands this item to the task when it is queued.
					praisedTweetItem = tweetItem;
					praise();
				}
			});

			holder.btnCommentCount.setText(tweetItem.getCommentsCount() + "");
			holder.btnCommentCount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UIUtils.toTweetDetailView(
						position,
						tweetItem,
						ViewType.CLASS_PICTURE,
						getActivity());
					// Remembered so onResume can swap in the edited copy; unlike a card click,
					// this button leaves operateTweetItemIndex unchanged.
					convertTweet = tweetItem;
				}
			});

			holder.llCard.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					UIUtils.toTweetDetailView(
							position,
							tweetItem,
							ViewType.CLASS_PICTURE,
							getActivity());
					
					operateTweetItemIndex = position;
					convertTweet = tweetItem;
				}

			});
			
			// Only the host's own tweets, matched through the photo's id, offer deletion;
			// returning true consumes the press so the card's click does not also fire.
			holder.llCard.setOnLongClickListener(new View.OnLongClickListener(){

				@Override
				public boolean onLongClick(View v) {
					if (tweetItem.getPhoto() != null
							&& appContext.getHost().getId().equals(tweetItem.getPhoto().getId())) {
						operateTweetItemIndex = position;
						dialogTweetDeleteConfirm.show();
						return true;
					}
					return false;
				}
				
			});

			return convertView;
		}
	}

	/**
	 * Reads AppContext's shared tweet list, not this fragment's list, and returns null for an
	 * empty list or a position past its end.
	 */
	public synchronized TweetItem getTweetItemByPosition(int positon) {
		if (CollectionUtils.isEmpty(appContext.getTweetItems())
				|| appContext.getTweetItems().size() <= positon) {
			return null;
		}
		return appContext.getTweetItems().get(positon);
	}


	private static class MyHandler extends Handler {
		WeakReference<ClassTweenPictureFragement> reference;

		public MyHandler(ClassTweenPictureFragement fragment) {
			reference = new WeakReference<ClassTweenPictureFragement>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			// The fragment may already have been collected, in which case the message is dropped.
			ClassTweenPictureFragement fragment = reference.get();
			if (fragment == null) {
				return;
			}
			List<TweetItem> items;
			switch (msg.what) {
			case R.id.VIEW_STATE_PRAISE_SUCCESS:
				// praisedTweetItem is reset from the message because a later tap may have replaced
				// it while the request ran.
				fragment.praisedTweetItem = (TweetItem) msg.obj;
				fragment.onTweetPraisedSuccessful();
				break;
			case R.id.VIEW_STATE_DELETE_SUCCESS:
				// indexOf finds the item by equality wherever it now sits, or gives -1 if it is
				// gone.
				fragment.operateTweetItemIndex = fragment.list.indexOf(msg.obj);
				fragment.onTweetDeletedSuccessful();
				break;
			case R.id.VIEW_STATE_TWEETS_LOAD_SUCCESS:
				items = (List<TweetItem>) msg.obj;
				// Items not already present are appended and then re-sorted; a page shorter than
				// TWEETSLIMIT ends paging.
				for (TweetItem ti : items) {
					if (!fragment.list.contains(ti)) {
						fragment.list.add(ti);
					}
				}
				fragment.list = fragment.listSort(fragment.list);
				fragment.adtTweets.notifyDataSetChanged();
				if (items.size() < fragment.TWEETSLIMIT) {
					fragment.lvTweets.noMoreDataToBeLoaded();
					fragment.hasMore = false;
				} else {
					fragment.lvTweets.setLoadingMoreDataState(false);
				}
				break;
			case R.id.VIEW_STATE_TWEETS_LOADMORE_ERRO:
				fragment.lvTweets.setLoadingMoreDataState(false);
				fragment.showErrorMessage(fragment
						.getString(R.string.ex_network_error));
				break;
			case R.id.VIEW_STATE_TWEETS_NO_MORE:
				fragment.lvTweets.noMoreDataToBeLoaded();
				fragment.hasMore = false;
				break;

			case R.id.VIEW_STATE_TWEETS_REFRESH_SUCCESS:
				items = (List<TweetItem>) msg.obj;
				// An empty list receiving a short first page has nothing more to load; otherwise
				// the footer comes back only while hasMore is still true.
				if(fragment.list.size()==0&&items.size() < fragment.TWEETSLIMIT){
					fragment.lvTweets.noMoreDataToBeLoaded();
					fragment.hasMore = false;
				} else if (fragment.hasMore) {
					fragment.lvTweets.addFooterView();
				}

				for (TweetItem ti : items) {
					if(!fragment.list.contains(ti)){
						fragment.list.add(ti);
					}
				}

				fragment.lvTweets.refreshingDataComplete();
				// Sorting after the merge moves newer items, which were appended at the end, to
				// the top.
				fragment.list = fragment.listSort(fragment.list);
				fragment.adtTweets.notifyDataSetChanged();
				break;

			case R.id.VIEW_STATE_TWEETS_ERROR:
				fragment.showErrorMessage((String) msg.obj);
				break;

			// A failed refresh with nothing on screen replaces the list with the error view, whose
			// retry view runs freshClickListener.
			case R.id.VIEW_STATE_TWEETS_REFRESH_ERRO:
					fragment.lvTweets.refreshingDataComplete();
					fragment.showErrorMessage(AppContext.getInstance()
							.getString(R.string.ex_network_error));
					if (fragment.list.size() == 0) {
						fragment.erroView.setVisibility(View.VISIBLE);
						fragment.lvTweets.setVisibility(View.GONE);
					} else {
						if (fragment.hasMore) {
							fragment.lvTweets.addFooterView();
						}
					}
				break;
			// An empty refresh on an empty list ends paging and shows the no-data view in place of
			// the list.
			case R.id.VIEW_STATE_TWEETS_REFRESH_NODATA:
				fragment.lvTweets.refreshingDataComplete();
				if (fragment.list.size() == 0) {
					fragment.lvTweets.noMoreDataToBeLoaded();
					fragment.hasMore = false;
					fragment.nodataView.setVisibility(View.VISIBLE);
					fragment.lvTweets.setVisibility(View.GONE);
				} else if (fragment.hasMore) {
					fragment.lvTweets.addFooterView();
				}
				break;
			}
		}
	}

	/**
	 * initFrom picks the banner colour by role, with student, teacher and parent each mapped to
	 * their own colour and any other role to the group colour; without a banner view nothing
	 * changes.
	 */
	private static class ContentHolder {
		public Button btnCommentCount;
		public Button btnPraise;
		public GridLayout ggPictures;
		public LinearLayout llCard;
		public ImageView rivOwenerPhoto;
		public RelativeLayout rlPictureGallery;
		public TextView tvFunction;
		public TextView tvOwenerName;
		public TextView tvPublishDate;
		public TextView tvWords;
		private View identityBanner;
		public Resources res;
		
		public void initFrom(TweetItem ti) {
			if (identityBanner != null) {
				if ("student".equals(ti.getRole())) {
					identityBanner.setBackgroundColor( res.getColor(R.color.student_banner_color));
				} else if ("teacher".equals(ti.getRole())) {
					identityBanner.setBackgroundColor(res.getColor(R.color.teacher_banner_color));
				} else if ("parent".equals(ti.getRole())) {
					identityBanner.setBackgroundColor(res.getColor(R.color.parent_banner_color));
				} else  {
					identityBanner.setBackgroundColor(res.getColor(R.color.group_banner_color));
				}
			}
		}
	}

	/**
	 * 获取图片（优先从缓存目录中读取，如果不存在再从网络下载），加载图片后显示
	 */
	public void setCacheImage(ImageView view, FoxBitmap foxBitmap, boolean isThumb, boolean isFromServer) {

		// isThumb only chooses which Constants URL builder is used, both rooted at the service
		// host plus a fixed path segment; the file path and id are passed along either way.
		if (isThumb) {
			bitmapManager.loadBitmap(Constants.buildThumbPictureUrl(
					httpUtils.getHost() + "xiaoxun/", foxBitmap),
					foxBitmap.getFilePath(), foxBitmap.getId(), view, isFromServer);
		} else {
			bitmapManager.loadBitmap(Constants.buildPictureUrl(
					httpUtils.getHost() + "xiaoxun/", foxBitmap),
					foxBitmap.getFilePath(), foxBitmap.getId(), view, isFromServer);
		}

	}


	private class GetTweetDataTask implements Runnable {
		private String preId;
		private String nextId;

		private GetTweetDataTask(String preId, String nextId) {
			this.preId = preId;
			this.nextId = nextId;
		}

		@Override
		public void run() {
			try {
				List<Tweet> tweets = new ArrayList<Tweet>();
				tweets = tweetService.loadTweets(appContext
						.getHost().getId(), preId, nextId, -1L, TWEETSLIMIT, Tweet.TweetType.CLASS_ALBUM,
						getActivity());
				if (!CollectionUtils.isEmpty(tweets)) {
					// Each Tweet and its comments are wrapped as view models; a tweet without
					// comments gets null rather than an empty list.
					List<TweetItem> tweetItems = new ArrayList<TweetItem>();
					for (Tweet tweet : tweets) {
						List<TweetCommentItem> comments = null; 
						if(!CollectionUtils.isEmpty(tweet.getComments()))
						{
							comments=new ArrayList<TweetCommentItem>();
							for (TweetComment c : tweet.getComments())
							{
								comments.add(new TweetCommentItem(c));
							}
						}
							
						TweetItem ti = new TweetItem(tweet);
						ti.setTweetCommentItems(comments);
						tweetItems.add(ti);
					}

					Message msg = tweetHandler.obtainMessage();
					msg.obj = tweetItems;
					// A null nextId, as in a refresh or the first load, selects the refresh
					// message codes; otherwise the load-more codes are used.
					if (nextId == null) {
						msg.what = R.id.VIEW_STATE_TWEETS_REFRESH_SUCCESS;
						tweetHandler.sendMessage(msg);
					} else {
						msg.what = R.id.VIEW_STATE_TWEETS_LOAD_SUCCESS;
						tweetHandler.sendMessage(msg);
					}
				} else {
					if (nextId == null) {
						tweetHandler
								.sendEmptyMessage(R.id.VIEW_STATE_TWEETS_REFRESH_NODATA);
					} else {
						tweetHandler
								.sendEmptyMessage(R.id.VIEW_STATE_TWEETS_NO_MORE);
					}
				}

			} catch (Exception e) {

				// Any exception, including one thrown while converting, is reported as the refresh
				// or load-more error matching the request.
				if (nextId == null) {
					tweetHandler
							.sendEmptyMessage(R.id.VIEW_STATE_TWEETS_REFRESH_ERRO);
				} else {
					tweetHandler
							.sendEmptyMessage(R.id.VIEW_STATE_TWEETS_LOADMORE_ERRO);
				}

			}
		}
	}
	
	/**
	 * Sorts in place and hands back the same list instance.
	 */
	private List<TweetItem> listSort(List<TweetItem> l)
	{
		if(!CollectionUtils.isEmpty(l))
		{
			Collections.sort(l,comparator);
		}
		return l;
	}
	
	// Sorts by numeric id, newest (largest id) first
	private Comparator<TweetItem> comparator = new Comparator<TweetItem>() {
		@Override
		public int compare(TweetItem item0, TweetItem item1) {
			// Ids are parsed as longs, so "120" sorts before "98", unlike string order; -1 is
			// returned when the first id is larger.
			return Long.valueOf(item0.getId()) > Long.valueOf(item1.getId()) ? -1
					: (Long.valueOf(item0.getId()).equals(Long.valueOf(item1
							.getId())) ? 0 : 1);
		}
	};
}
