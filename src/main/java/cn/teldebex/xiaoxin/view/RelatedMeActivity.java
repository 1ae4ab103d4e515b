/*
 * Shows a paged list of items related to the signed-in host, filtered by a category picked from a
 * popup opened from the header title. Each load runs on the app executor in LoadDataFromNet, which
 * asks tweetService for a page of 10 items and posts a state code to MyHandler. The handler runs
 * on the thread that built the activity. It merges results into tweetItems, the list the adapter
 * displays, and switches between the list, no-data and error views. refresh restarts at page 1,
 * and loadMore advances currentPage, which the handler rolls back when a load-more fails.
 * RefreshListView gestures and the error view's retry button drive these two methods.
 */
package cn.teldebex.xiaoxin.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.tweet.entity.Attachment;
import cn.teldebex.tweet.service.TweetService;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.adapter.RelateMeAdapter;
import cn.teldebex.xiaoxin.manager.dto.RelateMeDTO;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.RefreshListView;
import cn.teldebex.xiaoxin.widget.RelateMeCenterPop;
import cn.teldebex.xiaoxin.widget.ViewType;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.tool.HttpUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RelatedMeActivity extends FoxIocActivity {
	/**
	 * State codes sent as Message.what: a first-page request reports a REFRESH_ code and any later
	 * page reports a LOAD_ code, with negative values for failures.
	 */
	public static final int VIEW_STATE_LOAD_SUCCESS = 0;
	public static final int VIEW_STATE_REFRESH_SUCCESS = 1;
	public static final int VIEW_STATE_REFRESH_NODATA = 2;
	public static final int VIEW_STATE_LOAD_NODATA = 3;
	public static final int VIEW_STATE_LOAD_ERRO = -2;
	public static final int VIEW_STATE_REFRESH_ERRO = -3;


	@ViewInject(id = R.id.view_tweets_listview)
	private RefreshListView listView;
	@ViewInject(id = R.id.view_load_fail)
	private View nodataView;
	@ViewInject(id = R.id.view_http_err)
	private View erroView;
	@Inject
	private TweetService tweetService;
	@Inject
	private HttpUtils httpUtils;
	@ViewInject(id = R.id.refresh_page)
	private View errFreshView;
	private AppContext appContext;

	private HeaderView headerView;
	private List<RelateMeDTO> tweetItems = new ArrayList<RelateMeDTO>();
	private RelateMeAdapter adapter;
	/**
	 * Null is the unfiltered category; the worker then passes a null type string to the service.
	 */
	private ViewType viewType = null;
	/**
	 * Created in a field initializer, so it binds to the looper of the thread constructing the
	 * activity; it holds the activity only weakly.
	 */
	private MyHandler handler = new MyHandler(this);

	/**
	 * Last page requested. It is raised before a load-more fetch and lowered again on a load-more
	 * error, so if page 3 fails the counter returns to 2 and the next loadMore asks for 3 again.
	 */
	int currentPage = 1;
	/**
	 * Popup row last chosen; it is restored each time the popup is shown.
	 */
	private int selectedPosition = 0;
	RelateMeCenterPop popuWindow;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_relate_me);

		// init.
		this.appContext = (AppContext) getApplication();
		this.headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.view_settings_related_me);
		headerView.getTitleTv().setOnClickListener(titleClickListener);

		// The adapter shares tweetItems, so the handler and popup listener change it in place and
		// then call notifyDataSetChanged.
		adapter = new RelateMeAdapter(httpUtils, tweetItems, this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(listItemClickListener);
		listView.setOnTaskDoingListener(onTaskDoingListener);

		// The first load uses a null viewType, the same state popup row 0 sets.
		refresh();

		errFreshView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refresh();
			}
		});

	}

	private void loadMore() {
		this.currentPage++;
		loadDataFromNet(viewType, this.currentPage);
	}

	private void refresh() {
		// Hiding the error and no-data views lets a retry from errFreshView bring the list back;
		// the footer stays removed until a full first page arrives.
		erroView.setVisibility(View.GONE);
		nodataView.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		listView.removeFooterView();
		listView.showHeaderView();
		currentPage = 1;
		loadDataFromNet(viewType, 1);
	}

	private void refreshedSuccess() {
	}

	/**
	 * 线程读取网络数据
	 */
	private void loadDataFromNet(final ViewType viewType, int pageNum) {
		appContext.getExecutor().execute(new LoadDataFromNet(viewType, pageNum));
	}

	/**
	 * Copies viewType and pageNum when submitted, so later changes to the activity fields do not
	 * alter a request already queued.
	 */
	private class LoadDataFromNet implements Runnable {

		ViewType viewType;
		int pageNum;

		private LoadDataFromNet(ViewType viewType, int pageNum) {
			this.viewType = viewType;
			this.pageNum = pageNum;
		}

		@Override
		public void run() {
			Message msg = null;
			List<RelateMeDTO> tweetItems;
			try {
				msg = handler.obtainMessage();
				String type = null;
				// Any viewType not listed, including null, leaves type null.
				if (this.viewType == ViewType.TWEET_COMMENT_AT_ME) {
					type = "comment";
				} else if (this.viewType == ViewType.TWEET_RELATE_ME) {
					type = "comment_like";
				} else if (this.viewType == ViewType.TWEET_PRAISE_ME) {
					type = "like";
				} else if (this.viewType == ViewType.TWEET_AT_ME) {
					type = "relative";
				}
				// The page size of 10 must match the thresholds in MyHandler that decide whether
				// more pages exist.
				tweetItems = tweetService.loadRelateMeItem(type,
						appContext.getHost().getId(), pageNum, 10,
						RelatedMeActivity.this);
				// The page number alone picks the REFRESH_ or LOAD_ family of codes.
				if (pageNum == 1) {
					if (CollectionUtils.isEmpty(tweetItems)) {
						msg.what = VIEW_STATE_REFRESH_NODATA;
						handler.sendMessage(msg);
					} else {
						msg.what = VIEW_STATE_REFRESH_SUCCESS;
						msg.obj = tweetItems;
						handler.sendMessage(msg);
					}
				} else {// 加载更多
					if (CollectionUtils.isEmpty(tweetItems)) {
						msg.what = VIEW_STATE_LOAD_NODATA;
						msg.obj = tweetItems;
						handler.sendMessage(msg);
					} else {
						msg.what = VIEW_STATE_LOAD_SUCCESS;
						msg.obj = tweetItems;
						handler.sendMessage(msg);
					}
				}
			} catch (Exception e) {
				// A fresh message is obtained rather than reusing msg, which may be null or
				// already sent. Every exception is reported with the not-connected text.
				msg = handler.obtainMessage();
				msg.obj = appContext.getString(R.string.ex_network_not_connect);
				if (pageNum == 1) {
					msg.what = VIEW_STATE_REFRESH_ERRO;
					handler.sendMessage(msg);
				} else {
					msg.what = VIEW_STATE_LOAD_ERRO;
					handler.sendMessage(msg);
				}
			}
		}
	}

	private void showErrorMessage(String errorMsg) {
		FoxToast.showWarning(this, errorMsg, Toast.LENGTH_SHORT);
	}

	static class MyHandler extends Handler {
		WeakReference<RelatedMeActivity> reference;

		public MyHandler(RelatedMeActivity activity) {
			reference = new WeakReference<RelatedMeActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// If the activity has been collected, the result is dropped.
			RelatedMeActivity activity = reference.get();
			if (activity == null) {
				return;
			}

			switch (msg.what) {
			case VIEW_STATE_LOAD_SUCCESS:
				// 加载更多
				@SuppressWarnings("unchecked")
				List<RelateMeDTO> moreItems = (List<RelateMeDTO>) msg.obj;
				activity.tweetItems.addAll(moreItems);
				activity.adapter.notifyDataSetChanged();
				// A short page ends paging: 7 items stop further loads. Exactly 10 keeps loading
				// enabled, and if the next page is empty it arrives as LOAD_NODATA.
				if (moreItems.size() < 10) {
					activity.listView.noMoreDataToBeLoaded();
				} else {
					activity.listView.setLoadingMoreDataState(false);
				}
				break;
			case VIEW_STATE_REFRESH_SUCCESS:
				// 重新加载
				@SuppressWarnings("unchecked")
				List<RelateMeDTO> newItems = (List<RelateMeDTO>) msg.obj;
				// A first page replaces the current items instead of appending.
				activity.tweetItems.clear();
				activity.tweetItems.addAll(newItems);
				activity.adapter.notifyDataSetChanged();
				activity.listView.refreshingDataComplete();
				// The load-more footer is added only for a full page, so 10 items enable paging
				// and 9 do not.
				if (newItems.size() >= 10) {
					activity.listView.addFooterView();
					activity.listView.setExistMoreData(true);
				}
				break;
			case VIEW_STATE_REFRESH_NODATA:
				// 设置无数据状态
				activity.listView.refreshingDataComplete();
				activity.refreshedSuccess();
				// The no-data view appears only when nothing is shown. A pull-to-refresh that
				// returns nothing keeps the old items visible.
				if (CollectionUtils.isEmpty(activity.tweetItems)) {
					activity.listView.setVisibility(View.GONE);
					activity.nodataView.setVisibility(View.VISIBLE);
				}
				break;
			case VIEW_STATE_LOAD_NODATA:
				//设置无数据状态
				activity.listView.noMoreDataToBeLoaded();
				break;
			case VIEW_STATE_LOAD_ERRO:
				// Undo the increment made in loadMore so the failed page is requested again.
				activity.currentPage--;
				// 加载更多时网络异常
				String errorMsg1 = (String) msg.obj;
				activity.showErrorMessage(errorMsg1);
				activity.listView.loadMoreErro();
				break;
			case VIEW_STATE_REFRESH_ERRO:
				// 重新加载时网络异常
				String errorMsg2 = (String) msg.obj;
				activity.showErrorMessage(errorMsg2);
				activity.listView.refreshingDataComplete();
				// As with no data, the error view replaces the list only when no items are shown.
				if (CollectionUtils.isEmpty(activity.tweetItems)) {
					activity.listView.setVisibility(View.GONE);
					activity.erroView.setVisibility(View.VISIBLE);
				}
				break;
			}
			super.handleMessage(msg);
		}
	}

	private View.OnClickListener titleClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The popup is built once and reused; only its selected row is updated on later
			// clicks.
			if (popuWindow == null) {
				popuWindow = new RelateMeCenterPop(RelatedMeActivity.this, v);
				popuWindow.setInitAdapter(Arrays.asList(getResources()
						.getStringArray(R.array.related_me)));
				popuWindow.setListViewItemListener(pupOnItemClickListener);
			}
			popuWindow.setPosition(selectedPosition);
			popuWindow.show();
		}
	};

	private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent(RelatedMeActivity.this,
					TweetCommentView.class);
			// Subtracting one assumes a single header row ahead of the data rows, so row 1 maps to
			// tweetItems index 0.
			intent.putExtra("key_tweet_id",
					tweetItems.get(position - 1).getFeedId());
			intent.putExtra("key_tweet_module", "feed");
			intent.putExtra("key_view_type",
					ViewType.TWEET_COMMENT_AT_ME.toString());
			intent.putExtra("key_tweet_type",
					tweetItems.get(position - 1).getFeedType());
			startActivity(intent);
		}

	};

	private AdapterView.OnItemClickListener pupOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			popuWindow.dismiss();
			// The row is stored even for positions with no case below, and those positions leave
			// the list unchanged.
			selectedPosition = position;
			switch (position) {
			case 0:
				currentPage = 1;
				// The list is cleared before refresh so that the handler, which shows no-data or
				// error views only for an empty list, can show them for the new category.
				tweetItems.clear();
				adapter.notifyDataSetChanged();
				// Row 0 returns to the unfiltered null viewType.
				viewType = null;
				refresh();
				headerView.setTitle(R.string.view_settings_related_me);
				break;
			case 1:
				currentPage = 1;
				tweetItems.clear();
				adapter.notifyDataSetChanged();
				viewType = ViewType.TWEET_AT_ME;
				refresh();
				headerView.setTitle(R.string.view_conversation_at_me);
				break;
			case 2:
				currentPage = 1;
				tweetItems.clear();
				adapter.notifyDataSetChanged();
				viewType = ViewType.TWEET_COMMENT_AT_ME;
				refresh();
				headerView.setTitle(R.string.view_title_tweet_comments);
				break;
			case 3:
				currentPage = 1;
				tweetItems.clear();
				adapter.notifyDataSetChanged();
				viewType = ViewType.TWEET_PRAISE_ME;
				refresh();
				headerView.setTitle(R.string.praise);
				break;
			case 4:
				currentPage = 1;
				tweetItems.clear();
				adapter.notifyDataSetChanged();
				viewType = ViewType.TWEET_RELATE_ME;
				refresh();
				headerView.setTitle(R.string.view_settings_involved_me);
				break;
			}
		}

	};

	/**
	 * Opens the attachment in WebViewActivity, passing its URL and using its text as the title.
	 */
	public void onLinkButtonClicked(Attachment link) {
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("key_url", link.getUrl());
		intent.putExtra("key_title", link.getText());
		startActivity(intent);
	}

	private RefreshListView.OnTaskDoingListener onTaskDoingListener = new RefreshListView.OnTaskDoingListener() {

		@Override
		public void refreshingData(RefreshListView view) {
			refresh();
		}

		@Override
		public void loadMoreData(RefreshListView view) {
			// The loading footer is shown before the fetch starts; the handler later replaces it
			// with the final state.
			listView.showLoadingFooterView();
			loadMore();
		}
	};

	@Override
	public String getBeanLocation() {
		// Resource name handed to the base class.
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return getClass();
	}
}
