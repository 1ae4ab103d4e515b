/*
 * Shows a list of teachers to filter homework by and lets the user tick several, returning the
 * ticked ones to the caller. The selection starts from the TempTeachers list in the intent and
 * changes when rows are tapped. TeacherAdapter draws each selected row with a visible check image.
 * The OK button returns the selection under HWTeachers with result code 1005, and back simply
 * finishes. Loads run on the app executor under requestLock and report through MyHandler, which
 * replaces datas, refreshes the adapter and updates the list's refresh and load-more state;
 * pull-to-refresh reloads through refreshingData.
 */
package cn.teldebex.xiaoxin.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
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

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.tweet.exception.TweetException;
import cn.teldebex.tweet.service.HomeWorkService;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.manager.homeworkdto.HWTeacherSiftDTO;
import cn.teldebex.xiaoxin.manager.homeworkdto.HomeWorkDTO;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.RefreshListView;

import com.cysano.foxutils.exception.HttpException;
import com.cysano.metroui.widget.RotateImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 筛选老师页面<br>
 * <p></p>
 */
public class HomeWorkSiftActivity extends FoxIocActivity implements RefreshListView.OnTaskDoingListener {
	// 返回键
	private RotateImageView headerBack;
	// 确定
	private TextView headerOk;
	// TopBar
	private HeaderView headerView;

	private LayoutInflater inflater;
	private Resources res;

	/**
	 * Starts at 1 and is raised only by requestMoreHomeWorks, just before its task reads it.
	 */
	private int currentPage = 1;

	@Inject
	private HomeWorkService homeWorkService;
	@ViewInject(id = R.id.listView)
	private RefreshListView mListView;

	private int flag;

	/**
	 * Cleared before each request, set by the worker from the page size, and read on the main
	 * thread by requestMoreComplete.
	 */
	private boolean isExistMoreData = true;

	private AppContext appContext;
	/**
	 * Shared monitor that keeps the two load tasks from running their service calls at the same
	 * time.
	 */
	private String requestLock = new String();

	/**
	 * Page size: a result of 15 or more items (size > limit - 1) is taken to mean more data may
	 * exist.
	 */
	private static final int limit = 15;
	private static final int REQUEST_SUSSECC = 1000;
	private static final int REQUEST_MORE_SUSSECC = 1001;
	private static final int REQUEST_ERROR = 1002;
	private static final int NETWORK_ERROR = 1003;

	private static final int RESULT_HW_SIFT_VIEW = 1005;

	private TeacherAdapter adapter;
	private ArrayList<HWTeacherSiftDTO> datas = new ArrayList<HWTeacherSiftDTO>();// 与列表模型关联的数据
	/**
	 * Current selection; contains and remove rely on the equals of HWTeacherSiftDTO, since
	 * preselected items come from the intent rather than from datas.
	 */
	private ArrayList<HWTeacherSiftDTO> tempSelectedDatas = new ArrayList<HWTeacherSiftDTO>();

	private MyHandler mHandler = new MyHandler(this);

	/**
	 * Caches a row's two views in its tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		private TextView tv_name;
		private ImageView rb_checked;
	}

	class mOnItemClickListener implements AdapterView.OnItemClickListener {

		public mOnItemClickListener() {
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Header rows are subtracted to index datas; with one header, a tap at position 1
			// selects datas[0], and a position equal to datas.size() (the row after the data) is
			// ignored.
			int mPosition = position - mListView.getHeaderViewsCount();
			if (mPosition != datas.size()) {
				HWTeacherSiftDTO hwt = datas.get(mPosition);
				if (tempSelectedDatas.contains(hwt)) {
					tempSelectedDatas.remove(hwt);
				} else {
					tempSelectedDatas.add(hwt);
				}
				adapter.notifyDataSetChanged();
			}
		}
	}

	class TeacherAdapter extends BaseAdapter {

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
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_sift, null);
				holder = new ViewHolder();
				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.rb_checked = (ImageView) convertView.findViewById(R.id.rb_checked);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tv_name.setText(datas.get(position).getName());

			// The check image is shown only for rows whose item is in the selection, so recycled
			// rows are reset either way.
			if (tempSelectedDatas.contains(datas.get(position))) {
				holder.rb_checked.setVisibility(View.VISIBLE);
			} else {
				holder.rb_checked.setVisibility(View.GONE);
			}

			return convertView;
		}
	}

	static class MyHandler extends Handler {
		WeakReference<HomeWorkSiftActivity> reference;

		public MyHandler(HomeWorkSiftActivity activity) {
			reference = new WeakReference<HomeWorkSiftActivity>(activity);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			HomeWorkSiftActivity activity = reference.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case REQUEST_SUSSECC:// 请求成功
				activity.datas.clear();
				// A successful load replaces the list rather than appending to it.
				activity.datas.addAll((ArrayList<HWTeacherSiftDTO>) msg.obj);
				// Every handled outcome ends the refresh animation and updates the load-more
				// footer, so the list never stays stuck in a loading state.
				activity.requestComplete();
				activity.requestMoreComplete();
				break;
			case REQUEST_ERROR:
				// REQUEST_ERROR is posted when the service returns null and shows the no-data
				// text.
				FoxToast.showToast(activity.appContext, activity.res.getString(R.string.no_data_msg),
						Toast.LENGTH_SHORT);
				activity.requestComplete();
				activity.requestMoreComplete();
				break;
			case NETWORK_ERROR:
				FoxToast.showWarning(activity.appContext, activity.res.getString(R.string.ex_network_error),
						Toast.LENGTH_SHORT);
				activity.requestComplete();
				activity.requestMoreComplete();
				break;
			default:
				break;
			}
		}
	}

	private void requestComplete() {
		mListView.refreshingDataComplete();
		adapter.notifyDataSetChanged();
	}

	private void requestMoreComplete() {
		// A full page leaves load-more enabled; otherwise the list is told nothing more can be
		// loaded.
		if (isExistMoreData) {
			mListView.setExistMoreData(true);
			mListView.loadMoreDataComplete();
		} else {
			mListView.noMoreDataToBeLoaded();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homework_sift_list_layout);

		appContext = (AppContext) getApplication();
		res = appContext.getResources();
		inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		Bundle b = this.getIntent().getExtras();
		if (b != null) {
			// If extras exist they must contain TempTeachers, because addAll would throw on a null
			// list.
			ArrayList<HWTeacherSiftDTO> tempTeachers = b.getParcelableArrayList("TempTeachers");
			tempSelectedDatas.clear();
			tempSelectedDatas.addAll(tempTeachers);
		}

		adapter = new TeacherAdapter();

		mListView.setAdapter(adapter);
		// The list opens already refreshing, with its header shown and footer removed, until the
		// first result arrives.
		mListView.showHeaderView();
		mListView.startLoadingAnimation();
		mListView.removeFooterView();
		mListView.setOnTaskDoingListener(this);
		mListView.setOnItemClickListener(new mOnItemClickListener());

		initHeader(savedInstanceState);
		requestTeachers();
	}

	void initHeader(Bundle savedInstanceState) {
		headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.tv_sort);

		headerBack = headerView.getRivBack();
		headerOk = headerView.getOperateTextView();
		headerOk.setVisibility(View.VISIBLE);
		headerOk.setText(R.string.tv_ok);

		headerBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});
		headerOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle b = new Bundle();
				// The selection is returned even if unchanged; the back button finishes without a
				// result.
				b.putParcelableArrayList("HWTeachers", tempSelectedDatas);
				intent.putExtras(b);
				setResult(RESULT_HW_SIFT_VIEW, intent);
				finish();
			}
		});
	}

	/**
	 * 获取首页数据
	 */
	private void requestTeachers() {
		// Cleared so load-more stays off until the worker reports a full page.
		isExistMoreData = false;
		appContext.getExecutor().execute(requestTeachersTask);
	}

	/**
	 * 获取更多的首页数据
	 */
	private void requestMoreHomeWorks() {
		currentPage++;
		isExistMoreData = false;
		appContext.getExecutor().execute(requestMoreHomeWorksTask);
	}

	private Runnable requestTeachersTask = new Runnable() {

		@Override
		public void run() {
			synchronized (requestLock) {
				try {
					// Blocks on the network inside the lock; a second request queued meanwhile
					// waits for this one to finish.
					ArrayList<HWTeacherSiftDTO> tempDatas = homeWorkService.loadHomeWorkSift(appContext.getHost().getId(),
							appContext);
					if (tempDatas != null) {
						// For example, 15 items sets the flag to true, while 10 items sets it to
						// false.
						if (tempDatas.size() > limit - 1) {
							isExistMoreData = true;
						} else {
							isExistMoreData = false;
						}
						Message msg = new Message();
						msg.what = REQUEST_SUSSECC;
						msg.obj = tempDatas;
						mHandler.sendMessage(msg);
					} else {
						mHandler.sendEmptyMessage(REQUEST_ERROR);
					}
				} catch (TweetException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(NETWORK_ERROR);
				} catch (HttpException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(NETWORK_ERROR);
				}
			}
		}
	};

	private Runnable requestMoreHomeWorksTask = new Runnable() {

		@Override
		public void run() {
			synchronized (requestLock) {
				try {
					// Pages with flag, currentPage and the page size of 15.
					ArrayList<HomeWorkDTO> tempDatas = homeWorkService.loadHomeWorks(appContext.getHost().getId(), null,
							flag, currentPage, limit, appContext);
					if (tempDatas != null) {
						if (tempDatas.size() > limit - 1) {
							isExistMoreData = true;
						} else {
							isExistMoreData = false;
						}
						Message msg = new Message();
						msg.what = REQUEST_MORE_SUSSECC;
						msg.obj = tempDatas;
						mHandler.sendMessage(msg);
					} else {
						mHandler.sendEmptyMessage(REQUEST_ERROR);
					}
				} catch (TweetException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(NETWORK_ERROR);
				} catch (HttpException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(NETWORK_ERROR);
				}
			}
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

	@Override
	public void refreshingData(RefreshListView view) {
		// Pull-to-refresh reloads the whole list through the same path as the first load.
		requestTeachers();
	}

	@Override
	public void loadMoreData(RefreshListView view) {
	}
}
