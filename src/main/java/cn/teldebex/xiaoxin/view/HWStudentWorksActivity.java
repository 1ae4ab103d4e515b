/*
 * Lists students' submissions for one homework and pages them in 15 at a time. onCreate reads the
 * intent extras, wires the RefreshListView and header, then starts the first page request. Each
 * request runs on the app executor inside a Runnable that holds requestLock, and posts its outcome
 * to MyHandler, which updates datas on the main thread and tells the list whether more pages
 * exist. Pull-to-refresh restarts at page 1 and load-more moves to the next page. Tapping a
 * submitted row opens HWAnswerActivity; students also get a sort button that opens
 * HomeWorkSiftActivity.
 */
package cn.teldebex.xiaoxin.view;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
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
import cn.teldebex.xiaoxin.manager.homeworkdto.HWStudentWorksDTO;
import cn.teldebex.xiaoxin.manager.homeworkdto.HWTeacherSiftDTO;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.RefreshListView;

import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.metroui.widget.RotateImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 学生作业列表页面
 * 
 */
public class HWStudentWorksActivity extends FoxIocActivity implements RefreshListView.OnTaskDoingListener {
	/** 获取数据请求成功 */
	private final static int REQUEST_SUSSECC = 1000;
	/** 获取更多数据请求成功 */
	private final static int REQUEST_MORE_SUSSECC = 1001;
	/** 获取数据请求失败 */
	private final static int REQUEST_ERROR = 1002;
	/** 网络错误，请求数据失败 */
	private final static int NETWORK_ERROR = 1003;

	/** 每页获取回家作业的数量 */
	private final static int limit = 15;

	@ViewInject(id = R.id.listView)
	private RefreshListView mListView;

	@Inject
	private HomeWorkService homeWorkService;

	/**
	 * One-based page number: requestStudentWorks resets it to 1 and requestMoreStudentWorks
	 * increments it before the load-more task reads it, so after the first load the first
	 * load-more asks for page 2.
	 */
	private int currentPage = 1;

	/** 是否还有更多数据 */
	private boolean isExistMoreData = true;

	/** 网络请求同步对象 */
	private String requestLock = new String();

	/**
	 * Taken from the "HomeWorkId" extra and passed to every loadStudentWorks call; it stays null
	 * when the intent has no extras.
	 */
	private String homeWorkId;

	@Inject
	public HttpUtils httpUtils;

	private StudentWorksAdapter adapter;
	/** 学生作业列表数据 */
	private ArrayList<HWStudentWorksDTO> datas = new ArrayList<HWStudentWorksDTO>();

	private HeaderView headerView;

	private Resources res;

	private AppContext appContext;

	private LayoutInflater inflater;

	private BitmapManager bitmapManager;

	/**
	 * Read from the logged-in host in onCreate; initHeader uses it to show the sort button only to
	 * students.
	 */
	private boolean isStudent;

	/**
	 * Created while the activity is constructed, so it is bound to the main thread's looper and
	 * handleMessage can touch views and datas.
	 */
	private MyHandler mHandler = new MyHandler(this);

	private int flag;

	private RotateImageView headerBack;

	private TextView headerSift;

	private String headerTitle;

	/**
	 * Set from the "MsgNotification" extra; when true, both request tasks drop entries whose
	 * answers list is non-null but empty before the page is shown.
	 */
	private boolean isMsgNotice = false;

	private String attachCountStr;

	private ArrayList<HWTeacherSiftDTO> teachers;

	/**
	 * Static and holding only a weak reference, so messages still queued after the page closes do
	 * not keep the activity alive; they are ignored once it is collected.
	 */
	static class MyHandler extends Handler {
		WeakReference<HWStudentWorksActivity> reference;

		public MyHandler(HWStudentWorksActivity activity) {
			reference = new WeakReference<HWStudentWorksActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			HWStudentWorksActivity activity = reference.get();
			// 页面已被回收
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			// A refresh replaces the whole list; requestComplete redraws it and ends the
			// pull-to-refresh, and requestMoreComplete updates the load-more footer state.
			case REQUEST_SUSSECC:// 获取数据请求成功
				activity.datas.clear();
				activity.datas.addAll((ArrayList<HWStudentWorksDTO>) msg.obj);
				activity.requestComplete();
				activity.requestMoreComplete();
				break;
			// A further page is appended to what is already shown, so earlier rows keep their
			// positions.
			case REQUEST_MORE_SUSSECC:// 获取更多数据请求成功
				activity.datas.addAll((ArrayList<HWStudentWorksDTO>) msg.obj);
				activity.adapter.notifyDataSetChanged();
				activity.requestMoreComplete();
				break;
			// Both completion calls run on failure too, so whichever indicator was spinning,
			// refresh or load-more, is stopped.
			case REQUEST_ERROR:// 获取数据请求失败
				FoxToast.showToast(activity.appContext, activity.res.getString(R.string.no_data_msg),
						Toast.LENGTH_SHORT);
				activity.requestComplete();
				activity.requestMoreComplete();
				break;
			case NETWORK_ERROR:// 网络错误，请求数据失败
				FoxToast.showWarning(activity.appContext, activity.res.getString(R.string.ex_network_error),
						Toast.LENGTH_SHORT);
				activity.requestComplete();
				activity.requestMoreComplete();
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homework_sift_list_layout);

		appContext = (AppContext) getApplication();
		res = appContext.getResources();
		isStudent = appContext.getHost().isStudent();
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// The default photo bitmap is what BitmapManager is built with, for use while avatars
		// load.
		bitmapManager = new BitmapManager(BitmapFactory.decodeResource(getResources(), R.drawable.photo_default));

		attachCountStr = res.getString(R.string.hw_tv_attach_count);

		// Without extras headerTitle stays null, so initHeader falls back to the default title,
		// and isMsgNotice stays false.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			homeWorkId = b.getString("HomeWorkId");
			headerTitle = b.getString("HeaderTitle");
			isMsgNotice = b.getBoolean("MsgNotification");
		}

		// The adapter is attached before the first request is started, so the handler's
		// notifyDataSetChanged always has an adapter to redraw.
		adapter = new StudentWorksAdapter();
		mListView.setAdapter(adapter);
		mListView.showHeaderView();
		mListView.removeFooterView();
		mListView.startLoadingAnimation();
		mListView.setOnTaskDoingListener(this);
		mListView.setOnItemClickListener(new mOnItemClickListener());

		initHeader(savedInstanceState);
		// 开始执行请求
		requestStudentWorks();
	}

	/**
	 * Builds the title bar from headerTitle, so it must run after the extras are read in onCreate.
	 */
	void initHeader(Bundle savedInstanceState) {
		headerView = new HeaderView(HWStudentWorksActivity.this);
		headerView.onCreate(savedInstanceState);
		if (headerTitle != null) {
			headerView.setTitle(headerTitle);
		} else {
			headerView.setTitle(R.string.hw_homework_stu_content_title);
		}
		headerBack = headerView.getRivBack();
		headerSift = headerView.getOperateTextView();
		headerSift.setText(R.string.tv_sort);

		if (isStudent) {
			headerSift.setVisibility(View.VISIBLE);
		} else {
			headerSift.setVisibility(View.INVISIBLE);
		}

		headerBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 点击筛选
		headerSift.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(appContext, HomeWorkSiftActivity.class);
				// The cached teacher list is forwarded as "TempTeachers" only when it is non-null
				// and has entries; otherwise the sort screen opens with no extras.
				if (teachers != null && teachers.size() > 0) {
					Bundle b = new Bundle();
					b.putParcelableArrayList("TempTeachers", teachers);
					intent.putExtras(b);
				}
				startActivityForResult(intent, 0);
			}
		});
	}

	/**
	 * isExistMoreData is cleared until the task reports back, so the list does not offer load-more
	 * while a refresh is pending.
	 */
	private void requestStudentWorks() {
		currentPage = 1;
		// 是否有更多数据
		isExistMoreData = false;
		// 使用线程池执行请求
		appContext.getExecutor().execute(requestStudentWorksTask);
	}

	/**
	 * The page is advanced before the task is queued because the task reads currentPage when it
	 * runs.
	 */
	private void requestMoreStudentWorks() {
		currentPage++;
		// 是否有更多数据
		isExistMoreData = false;
		// 使用线程池执行请求
		appContext.getExecutor().execute(requestMoreStudentWorksTask);
	}

	/**
	 * Always asks for page 1 whatever currentPage holds, and its result replaces datas in the
	 * handler.
	 */
	private Runnable requestStudentWorksTask = new Runnable() {
		public void run() {
			synchronized (requestLock) {
				try {
					ArrayList<HWStudentWorksDTO> tempDatas = homeWorkService.loadStudentWorks(appContext.getHost()
							.getId(), homeWorkId, 1, limit, appContext);
					// A null result is treated as "no data" and shown as a toast, not as a network
					// error.
					if (tempDatas != null) {
						int loadedCount = tempDatas.size();
						if (isMsgNotice) {
							// Walks backwards so that removing an entry does not shift the entries
							// still to be checked.
							for (int i = tempDatas.size() - 1; i > -1; i--) {
								if (tempDatas.get(i).getAnswers() != null && tempDatas.get(i).getAnswers().size() == 0) {
									tempDatas.remove(tempDatas.get(i));
								}
							}
						}
						// Counted before filtering, as the server sent them. For example, 15
						// entries means more may exist, and 14 marks the last page.
						if (loadedCount > (limit - 1)) {
							isExistMoreData = true;
						} else {
							isExistMoreData = false;
						}
						// 发送请求成功消息
						Message msg = new Message();
						msg.what = REQUEST_SUSSECC;
						msg.obj = tempDatas;
						mHandler.sendMessage(msg);
					} else {
						// 发送请求失败消息
						mHandler.sendEmptyMessage(REQUEST_ERROR);
					}
				} catch (TweetException e) {
					e.printStackTrace();
					// Service and HTTP failures are both reported to the user as a network error.
					mHandler.sendEmptyMessage(NETWORK_ERROR);
				} catch (HttpException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(NETWORK_ERROR);
				}
			}
		}
	};

	/**
	 * Fetches the page currentPage points at and appends it; it shares requestLock with the
	 * refresh task, so the two never call the service at the same time.
	 */
	private Runnable requestMoreStudentWorksTask = new Runnable() {
		public void run() {
			synchronized (requestLock) {
				try {
					ArrayList<HWStudentWorksDTO> tempDatas = homeWorkService.loadStudentWorks(appContext.getHost()
							.getId(), homeWorkId, currentPage, limit, appContext);
					if (tempDatas != null) {
						int loadedCount = tempDatas.size();
						if (isMsgNotice) {
							for (int i = tempDatas.size() - 1; i > -1; i--) {
								if (tempDatas.get(i).getAnswers() != null && tempDatas.get(i).getAnswers().size() == 0) {
									tempDatas.remove(tempDatas.get(i));
								}
							}
						}
						// Same rule as the refresh task: the raw page size, counted before
						// filtering, decides whether load-more stays available.
						if (loadedCount > (limit - 1)) {
							isExistMoreData = true;
						} else {
							isExistMoreData = false;
						}
						// 发送请求成功消息
						Message msg = new Message();
						msg.what = REQUEST_MORE_SUSSECC;
						msg.obj = tempDatas;
						mHandler.sendMessage(msg);
					} else {
						// 发送请求失败消息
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

	/**
	 * Returns the bean configuration file name the base class asks for.
	 */
	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return this.getClass();
	}

	/**
	 * Called by RefreshListView on pull-to-refresh; it restarts paging from the first page.
	 */
	@Override
	public void refreshingData(RefreshListView refreshListView) {
		// 执行刷新数据请求
		requestStudentWorks();
	}

	/**
	 * Called by RefreshListView when the user reaches the end of the list.
	 */
	@Override
	public void loadMoreData(RefreshListView refreshListView) {
		// 执行更多的数据请求
		requestMoreStudentWorks();
	}

	/**
	 * Ends the list's refresh state and redraws rows from datas.
	 */
	private void requestComplete() {
		mListView.refreshingDataComplete();
		adapter.notifyDataSetChanged();
	}

	/**
	 * With more data the footer is reset so another load can fire; otherwise the list is told
	 * paging is finished.
	 */
	private void requestMoreComplete() {
		// 还有更多数据要加载
		if (isExistMoreData) {
			mListView.setExistMoreData(true);
			mListView.loadMoreDataComplete();
		}
		// 没有更多数据
		else {
			mListView.noMoreDataToBeLoaded();
		}
	}

	static class ViewHolder {
		private ImageView img_photo;
		private ImageView img_photo_default;
		private ImageView item_conversation_arrow;
		private TextView tv_name;
		private TextView tv_cls_name;
		private TextView tv_date;
		private TextView tv_attach_count;
	}

	class mOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Converts the list position to an index in datas; with one header view, tapping
			// position 1 opens datas entry 0.
			int mPosition = position - mListView.getHeaderViewsCount();
			// Rows whose count is empty are students who have not submitted, shown as such by
			// getView, so they open nothing; index equal to datas.size() is past the data.
			if (mPosition >= 0 && mPosition != datas.size() && !StringUtils.isEmpty(datas.get(mPosition).getCount())) {
				Intent intent = new Intent();
				intent.setClass(appContext, HWAnswerActivity.class);
				Bundle b = new Bundle();
				b.putParcelableArrayList("StudentWorks", datas.get(mPosition).getAnswers());
				b.putString("StudentUid", datas.get(mPosition).getUid());
				b.putString("StudentName", datas.get(mPosition).getName());
				b.putLong("StudentDateline", datas.get(mPosition).getDateline());
				b.putString("StudentCount", datas.get(mPosition).getCount());
				intent.putExtras(b);
				startActivity(intent);
			}
		}
	}

	/**
	 * Draws one row per entry of datas; getItemId is simply the position.
	 */
	class StudentWorksAdapter extends BaseAdapter {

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
				convertView = inflater.inflate(R.layout.item_hw_studentwork_layout, null);
				holder = new ViewHolder();
				holder.img_photo = (ImageView) convertView.findViewById(R.id.img_photo);// 头像
				holder.img_photo_default = (ImageView) convertView.findViewById(R.id.img_photo_default);// 默认测头像
				holder.item_conversation_arrow = (ImageView) convertView.findViewById(R.id.item_conversation_arrow);// 箭头
				holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);// 布置日期
				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);// 学生名字
				holder.tv_cls_name = (TextView) convertView.findViewById(R.id.tv_cls_name);// 班级名字
				holder.tv_attach_count = (TextView) convertView.findViewById(R.id.tv_attach_count);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// 下载图像并显示
			bitmapManager.loadAvatarBitmap(appContext,
					Constants.buildLoadAvatarUrl(httpUtils.getHost() + "xiaoxun/", datas.get(position).getUid()),
					datas.get(position).getUid(), "student", holder.img_photo);
			holder.tv_cls_name.setText(datas.get(position).getClassName());
			holder.tv_name.setText(datas.get(position).getName());
			holder.tv_attach_count.setVisibility(View.VISIBLE);
			// An empty count means no submission: the arrow and date are hidden, the no-submit
			// text is shown, and the default photo is laid over the avatar.
			if (StringUtils.isEmpty(datas.get(position).getCount())) {
				holder.item_conversation_arrow.setVisibility(View.GONE);
				holder.tv_date.setVisibility(View.GONE);
				holder.tv_attach_count.setText(getResources().getString(R.string.hw_item_no_submit));
				holder.img_photo_default.setVisibility(View.VISIBLE);
			} else {
				holder.tv_attach_count.setVisibility(View.VISIBLE);
				holder.item_conversation_arrow.setVisibility(View.VISIBLE);
				holder.tv_date.setVisibility(View.VISIBLE);
				// attachCountStr is a format string filled with the count text, e.g. a count of
				// "3" is inserted where its placeholder sits.
				holder.tv_attach_count.setText(String.format(attachCountStr, datas.get(position).getCount()));
				holder.img_photo_default.setVisibility(View.GONE);
			}
			// The date text is set for every row, including rows where it is hidden.
			holder.tv_date.setText(DateUtils.getDateToStr((datas.get(position).getDateline())));
			return convertView;
		}
	}

}
