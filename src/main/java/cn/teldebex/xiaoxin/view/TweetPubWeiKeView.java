/*
 * Shows a paged, searchable and filterable list of public micro-lesson resources in a fragment.
 * Requests run on a single-thread executor: a Runnable calls getHttpPost, which POSTs the current
 * filters and page, parses the JSON reply with Gson and returns a list. The Runnable then posts
 * messages to MyHandler, which updates the shared datas list, the footer and the dialogs on the
 * handler's thread. Search, filter results from PubWeiKeSiftView and pull-to-refresh all reset to
 * page 1, and the footer click fetches the next page. onCreate must run before onCreateView,
 * because the url and all requests need httpUtils.
 */
package cn.teldebex.xiaoxin.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.bean.BeanFactory;
import cn.dorrolor.foxioc.view.FoxIocFragment;
import cn.dorrolor.foxioc.xmlbeanfactory.XmlBeanFactory;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.dialog.FoxConfirmDialog;
import cn.teldebex.xiaoxin.manager.dto.PubWeiKeActionDTO;
import cn.teldebex.xiaoxin.manager.dto.PubWeiKeGradDTO;
import cn.teldebex.xiaoxin.manager.dto.PubWeiKeSubjectDTO;
import cn.teldebex.xiaoxin.manager.dto.WeiKeDTO;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.LoadingDialog;
import cn.teldebex.xiaoxin.widget.RefreshListView;
import cn.teldebex.xiaoxin.widget.RefreshListView.OnTaskDoingListener;

import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 公开微课Fragment
 * 
 */
public class TweetPubWeiKeView extends FoxIocFragment implements
		OnTaskDoingListener, OnClickListener {
	/**
	 * Values of Message.what exchanged between the worker Runnables, getHttpPost and MyHandler.
	 */
	private static final int REQUEST_REFURBISH_SUSSECC = 0;
	private static final int REQUEST_REFURBISH_ERROR = 1;
	private static final int REQUEST_MORE_REFURBISH_SUSSECC = 2;
	private static final int REQUEST_MORE_NO_DATAS = 3;
	/**
	 * Not a handler message: onActivityResult compares it with the resultCode returned from the
	 * player screen.
	 */
	private static final int REFRESH_TYPE_PALY_TIME = 8;
	private static final int NO_MORE_DATA_REFURBISH = 5;
	private static final int HAS_MORE_DATA_REFURBISH = 6;
	/** 系统异常 */
	private static final int NETWORK_ERROR = -1;

	/**
	 * 1-based page number sent as "page". Refresh, search, filter results and the clear button
	 * reset it to 1, and requestMoreDatas increments it. The more-data task reads it on the worker
	 * thread.
	 */
	private int currentPage = 1;
	/**
	 * Page size sent as "limit". It is also the threshold the tasks use to decide whether more
	 * pages may exist.
	 */
	private static final int LIMIT = 15;
	private Activity act;
	private InputMethodManager imm;
	private BitmapManager bitmapManager;
	@ViewInject(id = R.id.list)
	private RefreshListView mListView;
	private AppContext appContext;
	private LayoutInflater inflater;
	private EditText etSearch;
	private Button btn_search;
	private ImageView img_delete;
	/**
	 * Filter values for the request. getHttpPost leaves out the matching parameter while a value
	 * is null.
	 */
	private String subjectId = null;
	private String grade = null;
	private String actionId = null;
	private String searchParam = null;
	@ViewInject(id = R.id.tvGradeSort)
	private TextView tvGradeSort;
	@ViewInject(id = R.id.tvSubjectSort)
	private TextView tvSubjectSort;
	@ViewInject(id = R.id.tvActionSort)
	private TextView tvActionSort;

	/**
	 * The last filter selections, kept so openSiftView can pass them back to the filter screen.
	 */
	private PubWeiKeGradDTO pubGradeDTO;
	private PubWeiKeSubjectDTO pubsubjectDTO;
	private PubWeiKeActionDTO pubActionDTO;
	private FoxConfirmDialog dialogNetworkConfirm; // 网络请求提示
	private LoadingDialog dialogLoading;
	/** 加载更多的小菊花 */
	private ImageView moreLoading;
	@ViewInject(id = R.anim.circle)
	private Animation animLoading;
	/** 更多 */
	private TextView tv_more;
	/** 查看微课 */
	private String tvWeiKeScanStr;
	/** 无数据的view */
	private View noDataView;
	/** 底部view */
	private View footerView;
	/** 适配器 */
	private DefaultAdapter adapter;
	/**
	 * Backs DefaultAdapter. It is changed only on the handler's thread and in onActivityResult,
	 * while the worker tasks build their own lists and hand them over in msg.obj.
	 */
	private ArrayList<WeiKeDTO> datas = new ArrayList<WeiKeDTO>();
	private BeanFactory beanFactory;
	private HttpUtils httpUtils;
	private String url;
	private Resources res;
	/**
	 * A single thread makes queued requests run one at a time, in the order they were submitted.
	 */
	private ExecutorService exec;

		
	/**
	 * A no-arg Handler binds to the Looper of the thread that constructs the fragment. Its
	 * messages touch views, so that thread must be the UI thread.
	 */
	private MyHandler mHandler = new MyHandler(this);
	/**
	 * Holds the fragment only weakly, so messages still queued do not keep a destroyed fragment
	 * alive.
	 */
	static class MyHandler extends Handler {
		WeakReference<TweetPubWeiKeView> reference;

		public MyHandler(TweetPubWeiKeView activity) {
			this.reference = new WeakReference<TweetPubWeiKeView>(activity);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// If the fragment has already been collected, the message is dropped.
			final TweetPubWeiKeView activity = reference.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {

			case REQUEST_REFURBISH_SUSSECC:
				// A first-page result replaces the list instead of appending to it.
				activity.datas.clear();
				ArrayList<WeiKeDTO> obj = (ArrayList<WeiKeDTO>) msg.obj;
				activity.datas.addAll(obj);
				activity.mListView.refreshingDataComplete();
				activity.adapter.notifyDataSetChanged();
				activity.noDataView.setVisibility(View.GONE);
				// Re-enables the footer and restores its "more" text, in case onNoMoreDatas
				// disabled it on an earlier list.
				activity.initFooterView();

				activity.hideLoadingDialog();
				break;

			// A next-page result is appended to the rows already shown.
			case REQUEST_MORE_REFURBISH_SUSSECC:
				ArrayList<WeiKeDTO> moreObj = (ArrayList<WeiKeDTO>) msg.obj;
				activity.datas.addAll(moreObj);
				activity.mListView.refreshingDataComplete();
				activity.adapter.notifyDataSetChanged();
				activity.noDataView.setVisibility(View.GONE);
				activity.clearLoadingMeroView();

				break;
			// Sent by requestDatasTask when page 1 comes back null or empty; a failed request also
			// ends here after NETWORK_ERROR.
			case REQUEST_REFURBISH_ERROR:
				// 无数据
				activity.onNotFoundData();
				break;
			// Sent only by requestMoresDatasTask, when the next page comes back null or empty.
			case REQUEST_MORE_NO_DATAS:
				activity.onNoMoreDatas();
				break;
			// The tasks send these before the data message on the same queue, so the footer's
			// visibility is set before the rows are applied.
			case HAS_MORE_DATA_REFURBISH:
				activity.footerView.setVisibility(View.VISIBLE);
				break;
			case NO_MORE_DATA_REFURBISH:
				activity.footerView.setVisibility(View.GONE);
				break;
				
			// Posted by getHttpPost from the worker thread. Because getHttpPost then returns null,
			// a REQUEST_REFURBISH_ERROR or REQUEST_MORE_NO_DATAS message follows.
			case NETWORK_ERROR:
				activity.flushAdapter();
				activity.onNetWorkError();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		act = getActivity();
		res = act.getResources();
		appContext = (AppContext) act.getApplication();
		// httpUtils comes from the bean factory once per instance, and onCreateView reads it to
		// build url.
		if (beanFactory == null) {
			beanFactory = new XmlBeanFactory("beans.xml", act);
			httpUtils = (HttpUtils) beanFactory.getBean("httpUtils");
		}
		// The decoded placeholder is passed to BitmapManager for thumbnails that are still
		// loading.
		bitmapManager = new BitmapManager(BitmapFactory.decodeResource(
				getResources(), R.drawable.pic_image_loading_thumb));
		inflater = (LayoutInflater) appContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		tvWeiKeScanStr = act.getResources().getString(
				R.string.tv_item_pub_weike_scan);
	}

	/**
	 * Puts the index in the arguments Bundle, which the framework keeps when it recreates the
	 * fragment.
	 */
	public static TweetPubWeiKeView newInstance(int index) {
		TweetPubWeiKeView f = new TweetPubWeiKeView();
		Bundle args = new Bundle();
		args.putInt("index", index);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// getHttpPost POSTs every page request to this address.
		url = httpUtils.getHost()
				+ "xiaoxun/services/lexin/global/micro/resource/list/";

		View view = inflater.inflate(R.layout.tweet_pub_weike_layout, null);

		noDataView = view.findViewById(R.id.view_load_fail);
		imm = (InputMethodManager) appContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		View headerSeacher = inflater.inflate(
				R.layout.view_list_header_seacher_layout, null);
		etSearch = (EditText) headerSeacher.findViewById(R.id.et_search);
		etSearch.setHint(R.string.et_pubweike_search_hint);
		img_delete = (ImageView) headerSeacher.findViewById(R.id.img_delete);
		btn_search = (Button) headerSeacher.findViewById(R.id.btn_search);
		etSearch.addTextChangedListener(new onTextWatcher());
		img_delete.setOnClickListener(new onClearETSeacherListener());
		btn_search.setOnClickListener(new onSeacherListener());

		dialogLoading = new LoadingDialog(getActivity());
		dialogLoading.setCanceledOnTouchOutside(false);

		// init adds the footer and creates footerView, so it must run before setAdapter and before
		// the footer click listener below.
		init();
		adapter = new DefaultAdapter();
		mListView.setAdapter(adapter);

		// The search header is added as not selectable. Item positions then include it, and the
		// item click handler subtracts it.
		mListView.addHeaderView(headerSeacher, null, false);
		mListView.showHeaderView();
		mListView.startLoadingAnimation();
		mListView.removeFooterView();

		mListView.setOnItemClickListener(new mOnItemClickListener());
		mListView.setOnTaskDoingListener(this);
		// Loads page 1 as soon as the view exists. Results arrive through mHandler after this
		// method has returned.
		requestDatas();

		// Shows the footer spinner, then fetches currentPage + 1.
		footerView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showLoadingMeroView();
				requestMoreDatas();
			}
		});
		return view;
	}

	void init() {
		// Starts hidden; HAS_MORE_DATA_REFURBISH shows it once a full page arrives.
		footerView = inflater.inflate(R.layout.list_footerview_layout, null);
		mListView.addFooterView(footerView);
		footerView.setVisibility(View.GONE);
		moreLoading = (ImageView) footerView.findViewById(R.id.more_loading);
		tv_more = (TextView) footerView.findViewById(R.id.tv_more);

		tvGradeSort.setOnClickListener(this);
		tvSubjectSort.setOnClickListener(this);
		tvActionSort.setOnClickListener(this);
	}

	/** 显示"加载" */
	private void showLoadingMeroView() {
		moreLoading.setVisibility(View.VISIBLE);
		moreLoading.startAnimation(animLoading);
		tv_more.setText(res.getString(R.string.loading));
	}

	/** 清除"加载" */
	private void clearLoadingMeroView() {
		moreLoading.setVisibility(View.GONE);
		moreLoading.clearAnimation();
		tv_more.setText(res.getString(R.string.more));
		adapter.notifyDataSetChanged();
	}

	/**
	 * Disables the footer so it cannot request past the end. initFooterView enables it again after
	 * the next successful page-1 load.
	 */
	private void onNoMoreDatas() {
		moreLoading.setVisibility(View.GONE);
		moreLoading.clearAnimation();
		tv_more.setText(res.getString(R.string.not_found_data));
		footerView.setEnabled(false);
	}

	/**
	 * Empties the list and shows the no-data view in place of the rows. This clears rows left from
	 * an earlier search or filter.
	 */
	private void onNotFoundData() {
		mListView.refreshingDataComplete();
		moreLoading.setVisibility(View.GONE);
		moreLoading.clearAnimation();
		footerView.setEnabled(false);
		footerView.setVisibility(View.GONE);
		noDataView.setVisibility(View.VISIBLE);
		datas.clear();
		adapter.notifyDataSetChanged();
		hideLoadingDialog();
	}

	/**
	 * Ends the refresh state and hides the loading dialog after a failed request. The rows already
	 * loaded stay as they were.
	 */
	private void flushAdapter() {
		mListView.refreshingDataComplete();
		adapter.notifyDataSetChanged();
		mListView.setVisibility(View.VISIBLE);
		hideLoadingDialog();
	}

	private void initFooterView() {
		footerView.setEnabled(true);
		tv_more.setText(res.getString(R.string.more));
	}

	/**
	 * Nulls searchParam, so later requests leave it out. It does not clear the EditText itself.
	 */
	private void clearETSearch() {
		img_delete.setVisibility(View.GONE);
		btn_search.setVisibility(View.GONE);
		searchParam = null;
	}

	/**
	 * Always fetches page 1, because requestDatasTask passes 1 whatever currentPage holds.
	 */
	private void requestDatas() {
		this.getExecutor().execute(requestDatasTask);
	}

	/**
	 * Creates a new executor when the old one was shut down in onDestroyView, so a recreated view
	 * can still submit requests.
	 */
	private ExecutorService getExecutor() {
		if (exec == null || exec.isShutdown()) {
			exec = Executors.newSingleThreadExecutor();
		}
		return exec;
	}

	private void requestMoreDatas() {
		// Incremented before submitting, so the task reads the new page: after the first page
		// loads, a footer click requests page 2.
		currentPage++;
		this.getExecutor().execute(requestMoresDatasTask);
	}

	private Runnable requestDatasTask = new Runnable() {

		@Override
		public void run() {
			// Page 1 is hard-coded here.
			ArrayList<WeiKeDTO> tempDatas = getHttpPost(1);
			if (tempDatas != null && tempDatas.size() > 0) {
				// The same test as size >= LIMIT: 15 rows sends HAS_MORE_DATA_REFURBISH, while 14
				// rows sends NO_MORE_DATA_REFURBISH.
				if (tempDatas.size() > LIMIT - 1) {
					mHandler.sendEmptyMessage(HAS_MORE_DATA_REFURBISH);
				} else {
					mHandler.sendEmptyMessage(NO_MORE_DATA_REFURBISH);
				}
				Message msg = new Message();
				msg.what = REQUEST_REFURBISH_SUSSECC;
				msg.obj = tempDatas;
				mHandler.sendMessage(msg);
			} else {
				mHandler.sendEmptyMessage(REQUEST_REFURBISH_ERROR);
			}
		}
	};

	private Runnable requestMoresDatasTask = new Runnable() {

		@Override
		public void run() {
			// currentPage has already been advanced by requestMoreDatas.
			ArrayList<WeiKeDTO> tempDatas = getHttpPost(currentPage);
			if (tempDatas != null && tempDatas.size() > 0) {
				// A short page ends paging: for example, 9 rows (less than 15) hides the footer.
				if (tempDatas.size() < LIMIT) {
					mHandler.sendEmptyMessage(NO_MORE_DATA_REFURBISH);
				} else {
					mHandler.sendEmptyMessage(HAS_MORE_DATA_REFURBISH);
				}
				Message msg = new Message();
				msg.what = REQUEST_MORE_REFURBISH_SUSSECC;
				msg.obj = tempDatas;
				mHandler.sendMessage(msg);
			} else {
				mHandler.sendEmptyMessage(REQUEST_MORE_NO_DATAS);
			}
		}
	};

	/**
	 * Returns the parsed list, or null when the HTTP call or JSON parsing throws; both failures
	 * also post NETWORK_ERROR first. It runs on the executor thread.
	 */
	private ArrayList<WeiKeDTO> getHttpPost(int page) {

		// Only filters that are set are sent. For example, with only a search text the body holds
		// searchParam, page and limit.
		HashMap<String, Object> params = new HashMap<String, Object>();
		if (grade != null) {
			params.put("levelId", grade);
		}
		if (subjectId != null) {
			params.put("subjectId", subjectId);
		}
		if (actionId != null) {
			params.put("tagId", actionId);
		}
		if (searchParam != null) {
			params.put("searchParam", searchParam);
		}
		params.put("page", page);
		params.put("limit", LIMIT);

		ArrayList<WeiKeDTO> weiKeDatas = null;
		try {
			String result = httpUtils.httpPostForString(act, url, params, null);
			Gson gson = new Gson();
			// TypeToken keeps the generic element type, so Gson builds WeiKeDTO objects instead of
			// maps.
			Type type = new TypeToken<ArrayList<WeiKeDTO>>() {
			}.getType();
			weiKeDatas = gson.fromJson(result, type);

		} catch (HttpException e) {
			mHandler.sendEmptyMessage(NETWORK_ERROR);
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			mHandler.sendEmptyMessage(NETWORK_ERROR);
			e.printStackTrace();
		}

		return weiKeDatas;
	}

	private void onNetWorkError() {
		// Uses the application context, so the toast does not depend on this fragment's Activity.
		FoxToast.showWarning(appContext,
				appContext.getString(R.string.ex_network_error),
				Toast.LENGTH_SHORT);
	}

	@Override
	public String getBeanLocation() {
		// The same bean file that onCreate loads with XmlBeanFactory.
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return this.getClass();
	}

	/**
	 * 下拉刷新
	 */
	@Override
	public void refreshingData(RefreshListView view) {
		// Resetting the page makes the next footer click request page 2 again.
		currentPage = 1;
		requestDatas();
	}

	/**
	 * 加载更多
	 */
	@Override
	public void loadMoreData(RefreshListView view) {

	}

	/**
	 * Maps datas positions directly to rows. Header offsets are handled only in the item click
	 * listener.
	 */
	class DefaultAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Object getItem(int position) {

			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row already carries its ViewHolder as its tag, which avoids repeated
			// findViewById calls.
			ViewHolder holder = null;
			if (convertView == null) {

				convertView = inflater.inflate(R.layout.item_pub_weike_layout,
						null);
				holder = new ViewHolder();
				holder.img_video_thumb = (ImageView) convertView
						.findViewById(R.id.img_video_thumb);
				holder.tv_video_name = (TextView) convertView
						.findViewById(R.id.tv_video_name);
				holder.tv_author = (TextView) convertView
						.findViewById(R.id.tv_author);
				holder.tv_school = (TextView) convertView
						.findViewById(R.id.tv_school);
				holder.tv_scan = (TextView) convertView
						.findViewById(R.id.tv_scan);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// 获取数据
			WeiKeDTO weiKeDTO = datas.get(position);
			String resourceId = weiKeDTO.getResourceId();
			// resourceId builds the thumbnail URL and is also passed to BitmapManager as the
			// image's key.
			String thumbUrl = Constants.buildVideoThumbnailUrl(httpUtils,
					resourceId);
			bitmapManager.loadBitmap(thumbUrl, Constants.buildContactPhotoPath(),
					resourceId, holder.img_video_thumb);
			holder.tv_video_name.setText(weiKeDTO.getResourceName());
			holder.tv_author.setText(weiKeDTO.getName());
			holder.tv_school.setText(weiKeDTO.getSchoolName());
			// tvWeiKeScanStr is a format string with a slot for the view count, filled with
			// getViews().
			holder.tv_scan
					.setText(""
							+ String.format(tvWeiKeScanStr,
									weiKeDTO.getViews()));

			return convertView;
		}

		class ViewHolder {
			private ImageView img_video_thumb;
			private TextView tv_video_name;
			private TextView tv_author;
			private TextView tv_school;
			private TextView tv_scan;
		}
	}

	/**
	 * Request code 0. onActivityResult treats result code 1 as new filter selections.
	 */
	public void openSiftView() {
		Intent intent = new Intent();
		intent.setClass(act, PubWeiKeSiftView.class);
		Bundle b = new Bundle();
		b.putParcelable("PubGradeDTO", pubGradeDTO);
		b.putParcelable("PubSubjectDTO", pubsubjectDTO);
		b.putParcelable("PubActionDTO", pubActionDTO);
		intent.putExtras(b);
		startActivityForResult(intent, 0);
	}

	/**
	 * Position lets the player's result name which row's view count to increase.
	 */
	private void gotoPlayerView(WeiKeDTO weiKeDTO, int position) {
		Intent intent = new Intent();
		Bundle b = new Bundle();
		b.putParcelable("WeiKeDTO", weiKeDTO);
		b.putInt("Position", position);
		b.putInt("PubWeiKe", 1);
		intent.setClass(act, ContainFragment.class);
		intent.putExtras(b);
		startActivityForResult(intent, 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result without an Intent is ignored.
		if (data != null) {
			
			switch (resultCode) {
			case 1:
				currentPage = 1;
				clearETSearch();
				// Setting empty text also fires onTextWatcher, which calls clearETSearch again and
				// hides the delete icon.
				etSearch.setText("");
				Bundle b = data.getExtras();
				if (b != null) {
					// A null DTO for any filter hides its label and nulls its value, so that
					// filter is dropped from the next request.
					pubGradeDTO = (PubWeiKeGradDTO) b.get("pubGradeDTO");
					pubsubjectDTO = (PubWeiKeSubjectDTO) b
							.get("pubSubjectDTO");
					pubActionDTO = (PubWeiKeActionDTO) b.get("pubActionDTO");

					if (pubGradeDTO != null) {
						tvGradeSort.setVisibility(View.VISIBLE);
						tvGradeSort.setText(pubGradeDTO.getLevelGradeName());
						grade = pubGradeDTO.getLevelId();
					} else {
						tvGradeSort.setVisibility(View.GONE);
						grade = null;
					}
					if (pubsubjectDTO != null) {
						tvSubjectSort.setVisibility(View.VISIBLE);
						tvSubjectSort.setText(pubsubjectDTO.getSubjectName());
						subjectId = pubsubjectDTO.getSubjectId();
					} else {
						tvSubjectSort.setVisibility(View.GONE);
						subjectId = null;
					}
					if (pubActionDTO != null) {
						tvActionSort.setVisibility(View.VISIBLE);
						tvActionSort.setText(pubActionDTO.getTagName());
						actionId = pubActionDTO.getId();
					} else {
						tvActionSort.setVisibility(View.GONE);
						actionId = null;
					}
					// Reloads only when extras came back. With no extras, the page and search are
					// reset but no request is made.
					requestDatas();
				}
				break;

			case REFRESH_TYPE_PALY_TIME:
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					int pubPosition = bundle.getInt("position");
					// The bounds check skips positions that a later reload made stale. For
					// example, a count of 41 becomes 42 and the row redraws.
					if (datas != null && datas.size() > pubPosition) {
						datas.get(pubPosition).setViews(
								datas.get(pubPosition).getViews() + 1);
						adapter.notifyDataSetChanged();
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The button is visible only while the field has text, so searchParam is set to non-empty text
	 * here.
	 */
	private class onSeacherListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Hides the soft keyboard before searching. A failure here is only logged, and the
			// search still runs.
			if (imm != null) {
				try {
					imm.hideSoftInputFromWindow(btn_search.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			searchParam = etSearch.getText().toString();
			currentPage = 1;

			showLoadingDialog();
			requestDatas();
		}
	}

	private class onClearETSeacherListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// The empty text triggers afterTextChanged, which nulls searchParam, so the reload
			// runs without a search term.
			etSearch.setText("");
			btn_search.setVisibility(View.GONE);
			currentPage = 1;
			showLoadingDialog();
			requestDatas();
		}
	}

	private class onTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@SuppressWarnings("deprecation")
		@Override
		public void afterTextChanged(Editable s) {
			// An empty field hides both the delete icon and the search button and drops the search
			// term. Any text shows both again.
			if ("".equals(s.toString())) {
				clearETSearch();
			} else {
				img_delete.setVisibility(View.VISIBLE);
				btn_search.setVisibility(View.VISIBLE);
			}
		}
	}

	class mOnItemClickListener implements OnItemClickListener {

		@Override
		public void onItemClick(final AdapterView<?> parent, View view,
				int position, long id) {
			// Positions count the search header. For example, position 3 with one header gives
			// datas index 2.
			final int dataIndex = position - mListView.getHeaderViewsCount();
			int networkType = httpUtils.getNetworkType();
			// -1: no network, 1: wifi
			if (-1 == networkType) {
				FoxToast.showWarning(act, R.string.ex_network_error,
						Toast.LENGTH_SHORT);
			} else if (ConnectivityManager.TYPE_WIFI == networkType) {
				gotoPlayerView(datas.get(dataIndex), dataIndex);
			} else {
				// On a network other than Wi-Fi, the player opens only after the user confirms.
				dialogNetworkConfirm = new FoxConfirmDialog(act,
						R.string.network_notice, R.string.network_not_wifi);
				dialogNetworkConfirm.setOnPositiveButtonClickListener(
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								gotoPlayerView(datas.get(dataIndex), dataIndex);
								dialogNetworkConfirm.dismiss();
							}
						}).setOnNegativeButtonClickListener(
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialogNetworkConfirm.dismiss();
							}
						});

				dialogNetworkConfirm.setPositiveButtonText(R.string.dialog_ok)
						.setNegativeButtonText(R.string.dialog_cancle);
				if (dialogNetworkConfirm != null) {
					dialogNetworkConfirm.show();
				}
			}

		}
	}

	/**
	 * hide rather than dismiss keeps the one dialog from onCreateView for reuse in later requests.
	 */
	private void showLoadingDialog() {
		if (dialogLoading != null) {
			dialogLoading.show();
		}
	}

	private void hideLoadingDialog() {
		if (dialogLoading != null) {
			dialogLoading.hide();
		}
	}

	@Override
	public void onClick(View v) {
		// Each of the three filter labels opens the same filter screen.
		switch (v.getId()) {
		case R.id.tvGradeSort:
		case R.id.tvSubjectSort:
		case R.id.tvActionSort:
			openSiftView();
			break;
		default:
			break;
		}

	}
	
	@Override
    public void onDestroyView() {
        super.onDestroyView();
        // Interrupts any request still running. Messages it has already posted are still
        // delivered, and MyHandler drops them only after the fragment is collected.
        this.getExecutor().shutdownNow();
    }
}
