/*
 * Shows a paged list of channel items for a teacher or parent channel chosen by an intent extra.
 * Pages are fetched on the app executor, and results reach the UI through a handler. freshData
 * requests page 0 with the pull-header animation; a footer click increments currentPage and
 * requests that page. LoadChannelTask calls TweetService off the UI thread and posts one of the
 * VIEW_STATE codes. The code depends on whether the page was 0, whether the result was empty and
 * whether the call threw. MyHanlder then merges the items into channelDTOs, prepending refreshed
 * ones and appending loaded ones while skipping ones already present, and switches the footer,
 * error and no-data views. Tapping a row opens WebViewActivity with a URL built from the item's
 * tid and a shortened title.
 */
package cn.teldebex.xiaoxin.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.tweet.service.TweetService;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.adapter.ChannelAdapter;
import cn.teldebex.xiaoxin.manager.dto.ChannelDTO;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.RefreshListView;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.tool.HttpUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ChannelActivity extends FoxIocActivity {
	/**
	 * Intent extra key for the channel type; "teacher" selects the teacher title, any other value
	 * the parent title.
	 */
	public final static String CHANNEL_TYPE = "channel_type";

	private HeaderView headerView;
	private ChannelAdapter adapter; 
	String  type = "parent";
	@ViewInject(id = R.id.listView)
	private RefreshListView mListView;
	@ViewInject(id=R.id.view_http_err)
	private View erroView;//加载失败
	@ViewInject(id=R.id.refresh_page)
	private View errFreshView;
	@Inject
	private HttpUtils httpUtils;
	@Inject
	private TweetService tweetService;
	private AppContext appContext;
	/**
	 * A page returning fewer items than this is taken as the last one.
	 */
	private int pageLimit=15;//每页加载的最大数量
	/**
	 * Starts at 1 and is incremented before each footer load, so the first footer click requests
	 * page 2; a refresh always requests page 0.
	 */
	private int currentPage = 1;//当前加载数据的页面
	@ViewInject(id=R.id.view_load_fail)
	private View nodataView;
	List<ChannelDTO>  channelDTOs = new ArrayList<ChannelDTO>();
	/**
	 * Holds the activity only weakly, so queued messages do not keep a closed activity alive.
	 */
	private MyHanlder mHanlder = new MyHanlder(ChannelActivity.this);
	private View footerView;  //尾部View
	private ImageView moreLoading;//更多加载
	private TextView tv_more;
	/**
	 * Cleared when a page comes back short or empty; once false the footer is not added back.
	 */
	private boolean hasMore=true;
	private int TITLE_MAX_LENGTH = 9;
	@ViewInject(id = R.anim.circle)
	private Animation animCircle;
	/**
	 * Message codes posted by LoadChannelTask and handled by MyHanlder; refresh codes apply to
	 * page 0, load codes to later pages.
	 */
	public static final int VIEW_STATE_TWEET_LOAD_SUCCESS=0;//主题列表加载成功
	public static final int VIEW_STATE_TWEETS_REFRESH_SUCCESS=1;//主题列表刷新成功
	public static final int VIEW_STATE_LOAD_TWEET_NOMORE=2;//主题列表没有更多主题了
	public static final int VIEW_STATE_FRESH_ERROR=-1;//主题加载失败
	public static final int VIEW_STATE_TWEETS_REFRESH_NODATA=3;//主题列表加载，但是没有数据
    public static final int VIEW_STATE_LOADMORE_ERROR = -2;//加载更多数据失败
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.channel_layout);
		appContext = (AppContext) getApplication();
		type = getIntent().getStringExtra(CHANNEL_TYPE);
		if(type == null){
			finish();
		}
		initView(savedInstanceState);
		freshData(type);
		errFreshView.setOnClickListener(freshClickListener);
	}
	
	private View.OnClickListener freshClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			freshData(type);
		}
	};
	void initView(Bundle savedInstanceState){
		headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
        if ("teacher".equals(type)) {
            headerView.setTitle(R.string.channel_teacher_title);
        } else {
            headerView.setTitle(R.string.channel_parent_title);
        }
		adapter = new ChannelAdapter(this);
		footerView = getLayoutInflater().inflate(R.layout.list_footerview_layout, null);
		moreLoading = (ImageView) footerView.findViewById(R.id.more_loading);
		tv_more = (TextView) footerView.findViewById(R.id.tv_more);
		footerView.setOnClickListener(loadMoreClickListener);
		// The footer starts detached and is attached only after a refresh returns a full page.
		mListView.removeFooterView();
		mListView.setAdapter(adapter);
		mListView.setOnTaskDoingListener(onTaskDoingListener);
		mListView.setOnItemClickListener(itemClickListener);
	}
	
	private RefreshListView.OnTaskDoingListener onTaskDoingListener = new RefreshListView.OnTaskDoingListener() {
		@Override
		public void refreshingData(RefreshListView view) {
			freshData(type);
		}
		@Override
		public void loadMoreData(RefreshListView view) {
		}
	};
	
	private View.OnClickListener loadMoreClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Disabled until the handler answers, so repeated clicks cannot request pages in
			// parallel.
			footerView.setEnabled(false);
			currentPage++;
			loadMoreDatas(type, currentPage);
		}
	};
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent();
			intent.setClass(ChannelActivity.this, WebViewActivity.class);
			 // List positions are offset by one, so the row at position 1 maps to channelDTOs
			 // index 0.
			 if(channelDTOs.get(position - 1)!=null){
					// The URL combines the HTTP host, the "xiaoxun/" path and the item's tid.
					intent.putExtra("key_url",Constants.buildLoadChannelWebUrl
                    (httpUtils.getHost() + "xiaoxun/",channelDTOs.get(position - 1).getTid()));
				}
			
			if (channelDTOs.get(position - 1).getSubject() != null) {
				String title = channelDTOs.get(position - 1).getSubject();
				if (title.length() > TITLE_MAX_LENGTH) {
					// Keeps the first TITLE_MAX_LENGTH characters. With the limit of 9, a
					// 14-character subject becomes 9 characters plus "...".
					title = title.substring(0, TITLE_MAX_LENGTH) + "...";
				}
				intent.putExtra("key_title", title);
			} else {
				intent.putExtra("key_title", getString(R.string.channel_parent_title));
			}
			startActivity(intent);
		}
	};
	
	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}
	
	@Override
	public Class<?> getViewClass() {
		return getClass();
	}
	
	 private void loadChannels(String type,int pageNum){
		 // The task runs on the executor's thread; UI changes happen only in MyHanlder.
		 appContext.getExecutor().execute(new LoadChannelTask(type, pageNum));
	 }
	 
	 private void freshData(String type){
		 mListView.setVisibility(View.VISIBLE);
		 erroView.setVisibility(View.GONE);
		 mListView.showHeaderView();
		 mListView.startLoadingAnimation();
		 // The footer is hidden during a refresh; the handler decides whether to attach it again.
		 mListView.removeFooterView(footerView);
		 // Page 0 marks the request as a refresh in LoadChannelTask.
		 loadChannels(type, 0);
	 }
	 
	 private void loadMoreDatas(String type,int currentPage){
			moreLoading.setVisibility(View.VISIBLE);
			moreLoading.startAnimation(animCircle);
			tv_more.setText(R.string.pull_to_refresh_state_loading_more);
			loadChannels(type, currentPage);
	 }
	 
	private class LoadChannelTask implements Runnable{
		private String type;
		private int pageNum;
		
		private LoadChannelTask(String type,int pageNum) {
			this.type = type;
			this.pageNum = pageNum;
		}
		
		@Override
		public void run() {
			try {
				// Blocking network call; any exception becomes an error code instead of reaching
				// the executor.
				ArrayList<ChannelDTO> temps = tweetService.loadChannelItem(type,appContext.getHost().getId(),
						pageNum, pageLimit, ChannelActivity.this);
				if (!CollectionUtils.isEmpty(temps)) {
					if(pageNum == 0){
						Message message = mHanlder.obtainMessage();
						message.what = VIEW_STATE_TWEETS_REFRESH_SUCCESS;
						message.obj = temps;
						mHanlder.sendMessage(message);
					}else{
						Message message = mHanlder.obtainMessage();
						message.what = VIEW_STATE_TWEET_LOAD_SUCCESS;
						message.obj = temps;
						mHanlder.sendMessage(message);
					}
				} else {
					if(pageNum == 0){
						mHanlder.sendEmptyMessage(VIEW_STATE_TWEETS_REFRESH_NODATA);
					}else{
						mHanlder.sendEmptyMessage(VIEW_STATE_LOAD_TWEET_NOMORE);
					}
				}
			} catch (Exception e) {
				if(pageNum == 0){
					mHanlder.sendEmptyMessage(VIEW_STATE_FRESH_ERROR);
				}else{
					mHanlder.sendEmptyMessage(VIEW_STATE_LOADMORE_ERROR);
				}
			}
		}
		
	}
	
	static class MyHanlder extends Handler {
		WeakReference<ChannelActivity> reference;

		public MyHanlder(ChannelActivity activity) {
			reference = new WeakReference<ChannelActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Messages arriving after the activity is collected are dropped.
			ChannelActivity activity = reference.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case VIEW_STATE_TWEET_LOAD_SUCCESS:
				activity.footerView.setEnabled(true);
				activity.moreLoading.clearAnimation();
				activity.moreLoading.setVisibility(View.GONE);
				activity.tv_more.setText(R.string.click_loadmore);
				List<ChannelDTO> channels = (List<ChannelDTO>) msg.obj;
				if(!CollectionUtils.isEmpty(channels)){
					for(int i = 0;i<channels.size();i++){
						// Duplicate filtering relies on ChannelDTO's equals.
						if(!activity.channelDTOs.contains(channels.get(i))){
							activity.channelDTOs.add(channels.get(i));
						}
					}
					activity.adapter.setData(activity.channelDTOs);
				}
				// For example, with a limit of 15, a page of 9 items removes the footer and clears
				// hasMore.
				if (channels.size() < activity.pageLimit) {
					activity.mListView.removeFooterView(activity.footerView);
					activity.hasMore = false;
				}
				break;
			case VIEW_STATE_TWEETS_REFRESH_SUCCESS:
				List<ChannelDTO> list = (List<ChannelDTO>) msg.obj; 
				// Walking backwards while inserting at index 0 keeps the server order: new items
				// [a, b, c] end up as a, b, c ahead of the older items.
				for (int i = list.size()-1 ; i>=0; i--) {
						if(!activity.channelDTOs.contains(list.get(i))){
							activity.channelDTOs.add(0,list.get(i));
						}
					}
				// The footer is attached only while more pages may exist, the list is not empty
				// and the refresh filled a whole page.
				if(activity.hasMore && (activity.channelDTOs.size() != 0 ) && list.size()>=activity.pageLimit)
					activity.mListView.addFooterView(activity.footerView);
				activity.adapter.setData(activity.channelDTOs);
				activity.mListView.refreshingDataComplete();
				break;
			case VIEW_STATE_FRESH_ERROR:
				FoxToast.showWarning(activity,
						R.string.ex_network_error,Toast.LENGTH_LONG);
				activity.mListView.refreshingDataComplete();
				// With nothing cached the list is swapped for the error view, whose retry button
				// calls freshData again.
				if (activity.channelDTOs.size() == 0) {
					activity.mListView.setVisibility(View.GONE);
					activity.erroView.setVisibility(View.VISIBLE);
				}
				if (activity.channelDTOs.size()!=0 && activity.hasMore) {
					activity.mListView.addFooterView(activity.footerView);
				}
				break;
			case VIEW_STATE_LOADMORE_ERROR:
				FoxToast.showWarning(activity,
						R.string.ex_network_error,Toast.LENGTH_LONG);
				// Undoes the footer click's increment, so the next click retries the same page.
				activity.currentPage --;
				activity.footerView.setEnabled(true);
				activity.moreLoading.clearAnimation();
				activity.moreLoading.setVisibility(View.GONE);
				activity.tv_more.setText(R.string.click_loadmore);
				break;
			case VIEW_STATE_LOAD_TWEET_NOMORE:
				activity.footerView.setEnabled(true);
				activity.moreLoading.clearAnimation();
				activity.moreLoading.setVisibility(View.GONE);
				activity.tv_more.setText(R.string.click_loadmore);
				activity.hasMore = false;
				activity.mListView.removeFooterView(activity.footerView);
				break;
			case VIEW_STATE_TWEETS_REFRESH_NODATA:
				// The no-data view appears only when nothing is cached; otherwise the existing
				// items stay visible.
				if (activity.channelDTOs.size() == 0) {
					activity.mListView.setVisibility(View.GONE);
					activity.nodataView.setVisibility(View.VISIBLE);
				}
				activity.mListView.refreshingDataComplete();
				break;
			}
			super.handleMessage(msg);
		}
	}
}
