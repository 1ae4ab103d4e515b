/*
 * Lists the RSS sources of the current host and opens one when it is tapped. initDataFromNet hides
 * the empty and error views and queues initDataFromNetTask on the application's executor. That
 * task fetches a JSON array for appContext.getHost().getId(), builds an RssItem from each
 * element's "id" and "name", and posts the list or an error string to MyHandler. On the UI thread
 * the handler refills rssItemsList, toasts the change in count, and shows the no-data or error
 * view only while the list is empty. A tapped row starts RssContentListView with that source's id
 * and name as extras.
 */
package cn.teldebex.xiaoxin.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.bean.BeanFactory;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.dorrolor.foxioc.xmlbeanfactory.XmlBeanFactory;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.manager.dto.RssItem;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.RefreshListView;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.tool.HttpUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RssListView extends FoxIocActivity implements RefreshListView.OnTaskDoingListener,
		View.OnClickListener, AdapterView.OnItemClickListener {
	@ViewInject(id = R.id.view_rss_listview)
	private RefreshListView rssListview;
	// 【无数据】的组件
	@ViewInject(id = R.id.view_load_fail)
	private View nodataView;
	// 【网络异常】的组件
	@ViewInject(id = R.id.view_http_err)
	private View erroView;
	// 【刷新】的组件
	@ViewInject(id = R.id.refresh_page)
	private View errFreshView;
	private HeaderView headerView;
	private ImageView back;
	private RssAdapter rssAdapter;
	private BeanFactory beanFactory;
	private AppContext appContext;
	private HttpUtils httpUtils;
	/**
	 * The handler is built during construction, so it binds to the main thread's Looper;
	 * background results reach the views only through it.
	 */
	private MyHandler rssHandler = new MyHandler(this);
	/**
	 * This is the one list the adapter reads. MyHandler clears and refills it on the UI thread,
	 * and it is never reassigned.
	 */
	private ArrayList<RssItem> rssItemsList = new ArrayList<RssItem>();
	/**
	 * These strings serve both as JSON field names when parsing and as extra keys for
	 * RssContentListView, which reads the same strings.
	 */
	private String RSS_ID = "id";
	private String RSS_NAME = "name";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_rss_list);
		appContext = (AppContext) getApplication();
		initHeaderview(savedInstanceState);
		// 移除底部的加载更多
		rssListview.removeFooterView();
		rssListview.showHeaderView();
		rssListview.startLoadingAnimation();
		rssAdapter = new RssAdapter();
		rssListview.setAdapter(rssAdapter);
		rssListview.setOnTaskDoingListener(this);
		rssListview.setOnItemClickListener(this);
		errFreshView.setOnClickListener(freshClickListener);
		// The fetch is called last, once the adapter and listeners are in place.
		initDataFromNet();
	}

	private void initHeaderview(Bundle savedInstanceState) {
		headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.rss_header);
		back = headerView.getRivBack();
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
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
	 * 【刷新】点击监听
	 */
	private View.OnClickListener freshClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			rssListview.showHeaderView();
			initDataFromNet();
		}
	};

	/**
	 * 请求消息数据
	 */
	public void initDataFromNet() {
		erroView.setVisibility(View.GONE);
		nodataView.setVisibility(View.GONE);
		rssListview.setVisibility(View.VISIBLE);
		appContext.getExecutor().execute(initDataFromNetTask);
	}

	private Runnable initDataFromNetTask = new Runnable() {

		@Override
		public void run() {
			// Each run builds a fresh list, which keeps parsing on the worker thread apart from
			// rssItemsList, the list the UI reads.
			ArrayList<RssItem> rsseTempArrayList = new ArrayList<RssItem>();
			// 用实例工厂获取httputls
			if (beanFactory == null) {
				// The factory is created on the first run and kept, so later refreshes reuse the
				// same httpUtils.
				beanFactory = new XmlBeanFactory("beans.xml", appContext);
				httpUtils = (HttpUtils) beanFactory.getBean("httpUtils");
			}
			try {
				String jsonString = "";
				// For host id "3" this requests the configured host plus
				// "xiaoxun/services/lexin/rss/3/list".
				jsonString = httpUtils.httpGetForString(RssListView.this,
						httpUtils.getHost() + "xiaoxun/services/lexin/rss/"
								+ appContext.getHost().getId() + "/list");
				try {
					// The response must be a JSON array of objects, each with "id" and "name". A
					// JSONException, including one for a missing key, ends parsing, and an error
					// message is posted.
					JSONArray array = new JSONArray(jsonString);
					for (int i = 0; i < array.length(); i++) {
						JSONObject itemObject = array.getJSONObject(i);
						RssItem rssItem = new RssItem();
						// get(...).toString() turns a numeric id such as 5 into "5".
						rssItem.setId(itemObject.get(RSS_ID).toString());
						rssItem.setName(itemObject.get(RSS_NAME).toString());
						rsseTempArrayList.add(rssItem);
					}
					Message m = Message.obtain();
					m.what = R.id.VIEW_STATE_TWEETS_REFRESH_SUCCESS;
					m.obj = rsseTempArrayList;
					rssHandler.sendMessage(m);
				} catch (JSONException e) {
					e.printStackTrace();
					sendErrorMessage(getString(R.string.ex_network_error));
				}
			} catch (HttpException e) {
				e.printStackTrace();
				sendErrorMessage(getString(R.string.ex_network_error));
			}

		}
	};

	/**
	 * 发送错误信息
	 * 
	 * @param msg
	 */
	private void sendErrorMessage(String msg) {
		Message m = Message.obtain();
		m.what = R.id.VIEW_STATE_TWEETS_ERROR;
		m.obj = msg;
		rssHandler.sendMessage(m);
	}

	@Override
	public void refreshingData(RefreshListView listview) {
		initDataFromNet();
	}

	@Override
	public void loadMoreData(RefreshListView listview) {

	}

	/**
	 * 刷新页面
	 */
	private void freshView() {
		// Ends the refresh state and redraws the rows from rssItemsList.
		rssListview.refreshingDataComplete();
		rssAdapter.notifyDataSetChanged();
	}

	class RssAdapter extends BaseAdapter {

		public RssAdapter() {
		}

		class ViewHolder {
			TextView tv;
		}

		@Override
		public int getCount() {
			return rssItemsList.size();
		}

		@Override
		public Object getItem(int reviseIndex) {
			return rssItemsList.get(reviseIndex);
		}

		@Override
		public long getItemId(int reviseIndex) {
			return reviseIndex;
		}

		@Override
		public View getView(int reviseIndex, View view, ViewGroup parent) {
			ViewHolder holder = null;
			if (view == null) {
				holder = new ViewHolder();
				view = LayoutInflater.from(RssListView.this).inflate(
						R.layout.rss_list_item, null);
				holder.tv = (TextView) view.findViewById(R.id.rss_tv);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.tv.setText(rssItemsList.get(reviseIndex).getName());
			return view;
		}
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		intent.setClass(RssListView.this, RssContentListView.class);
		intent.putExtra(RSS_ID, rssItemsList.get(position - 1).getId());
		intent.putExtra(RSS_NAME, rssItemsList.get(position - 1).getName());
		startActivity(intent);
	}

	/**
	 * 展示提示信息
	 * 
	 * @param msg
	 */
	private void showWarning(String msg) {
		// Ends the refresh state even when msg is empty; only a non-empty message produces a
		// toast.
		rssListview.refreshingDataComplete();
		if (!StringUtils.isEmpty(msg)) {
			FoxToast.showWarning(this, msg, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * 刷新提示
	 * 
	 * @param count
	 *            刷新的条数
	 */
	private void showToast(int count) {
		// Zero or negative counts show the "none refreshed" string; positive counts are formatted
		// into item_rss_refreshed.
		if (count <= 0) {
			FoxToast.showToast(RssListView.this,
					getString(R.string.item_no_rss_refreshed), Toast.LENGTH_SHORT);
		} else {
			FoxToast.showToast(RssListView.this,
					getString(R.string.item_rss_refreshed, count), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * The handler is static and holds a WeakReference, so a queued message does not keep a
	 * finished activity alive; messages are dropped once the activity has been collected.
	 */
	static class MyHandler extends Handler {

		WeakReference<RssListView> reference;

		public MyHandler(RssListView activity) {
			reference = new WeakReference<RssListView>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			RssListView activity = reference.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case R.id.VIEW_STATE_TWEETS_REFRESH_SUCCESS:
				// The success message always carries the ArrayList built in initDataFromNetTask.
				ArrayList<RssItem> rssTempArrayList = (ArrayList<RssItem>) msg.obj;
				// With 8 new and 5 old items this is 3. It is toasted only when both lists are
				// non-empty, so the first load shows no count.
				int rsscount = 0;
				rsscount = rssTempArrayList.size()
						- activity.rssItemsList.size();
				if (!CollectionUtils.isEmpty(rssTempArrayList)) {
					if (!CollectionUtils.isEmpty(activity.rssItemsList)) {
						activity.showToast(rsscount);
					}
					activity.rssItemsList.clear();
					activity.rssItemsList.addAll(rssTempArrayList);
					activity.freshView();
				} else {
					activity.showToast(0);
					activity.rssListview.refreshingDataComplete();
					if (activity.rssItemsList.size() == 0) {
						activity.rssListview.setVisibility(View.GONE);
						activity.nodataView.setVisibility(View.VISIBLE);
					}
				}
				break;
			case R.id.VIEW_STATE_TWEETS_ERROR:
				activity.showWarning((String) msg.obj);
				// After a failure, an already loaded list stays visible; the error view with its
				// refresh button replaces the list only when it is empty.
				if (activity.rssItemsList.size() == 0) {
					activity.rssListview.setVisibility(View.GONE);
					activity.erroView.setVisibility(View.VISIBLE);
				}
				break;

			}
			super.handleMessage(msg);
		}
	}
}
