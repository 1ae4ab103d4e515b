/*
 * Shows a paged list of homework items, and both its layout and its row content depend on whether
 * the host is a student, a parent or a teacher. Loads run as Runnables on the application's
 * executor under one shared lock. They fetch pages of 15 from the homework service and post the
 * results to a Handler that holds the activity weakly; that Handler updates the shared datas list
 * and the adapter on the main thread. Pull-to-refresh, tab clicks and filter results all reload
 * from page 1, scrolling to the end fetches the next page, and a failed page load steps
 * currentPage back. Results from the content, filter and add screens arrive through
 * onActivityResult or onResume and change the star state, the teacher filter or the mode before a
 * reload.
 */
package cn.teldebex.xiaoxin.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.tweet.exception.TweetException;
import cn.teldebex.tweet.service.HomeWorkService;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.album.tools.UIhelper;
import cn.teldebex.xiaoxin.manager.homeworkdto.HWTeacherSiftDTO;
import cn.teldebex.xiaoxin.manager.homeworkdto.HomeWorkDTO;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.LoadingDialog;
import cn.teldebex.xiaoxin.widget.RefreshListView;

import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.metroui.widget.RotateImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class HomeWorkActivity extends FoxIocActivity implements
		RefreshListView.OnTaskDoingListener {
	/**
	 * Star flag values kept on a HomeWorkDTO and sent to markStar: STAR marks an item and NO_STAR
	 * clears it.
	 */
	private final static int STAR = 1;
	private final static int NO_STAR = 0;
	/**
	 * listMode value for the starred-only tab; the right tab sets it, and unstarring compares
	 * against it to decide whether to drop the row.
	 */
	private final static int STUDENT_STAR = 3;
	private final static int TEACH_NO_SUBMIT = 1; // 教师版得到未提交作业
	/**
	 * Result codes that onActivityResult switches on; each one picks how the list is updated.
	 */
	private final static int RESULT_HW_CONTENT_VIEW = 1004;
	private final static int RESULT_HW_SIFT_VIEW = 1005;
	private final static int RESULT_HW_HAD_DELETE = 1008;

	/**
	 * Values for msg.what that the background tasks post to MyHandler.
	 */
	private final static int REQUEST_SUSSECC = 1000;

	private final static int REQUEST_MORE_SUSSECC = 1001;

	private final static int REQUEST_ERROR = 1002;

	private final static int NETWORK_ERROR = 1003;
	private final static int REQUEST_NO_MORE = 1006;

	/**
	 * Page size for both loads; a page of 15 rows counts as more than limit - 1, so another page
	 * is assumed to exist.
	 */
	private static final int limit = 15;

	@Inject
	private HomeWorkService homeWorkService;

	private int notifyPosition;// HomeWorkContentActivity到本页点亮时，储存在哪一个条目上发生了点亮状态的改变.

	/**
	 * Cleared when a load starts and set by the task from the page size; requestMoreComplete reads
	 * it to choose between offering more and showing no more data.
	 */
	private boolean isExistMoreData = true;
	private int listMode; // 标识首页是哪个模式（0:看全部，3：看星星,1:未提交)

	@ViewInject(id = R.id.tv_middle)
	private TextView tvMiddle;
	@ViewInject(id = R.id.tv_left)
	private TextView tvLeft;
	@ViewInject(id = R.id.tv_right)
	private TextView tvRight;

	@ViewInject(id = R.id.v_left_line)
	private View leftLine;
	@ViewInject(id = R.id.v_middle_line)
	private View middleLine;
	@ViewInject(id = R.id.v_right_line)
	private View rightLine;

	@ViewInject(id = R.id.ll_middle_layout)
	private LinearLayout middleLayout;

	@ViewInject(id = R.id.listView)
	private RefreshListView mListView;

	@ViewInject(id = R.id.sift_scroll)
	private HorizontalScrollView sift_scroll;

	@ViewInject(id = R.id.sift_layout)
	private LinearLayout sift_layout;

	@ViewInject(id = R.id.sort_layout)
	private LinearLayout sortLayout;

	private HomeWorkAdapter adapter;
	/**
	 * Backing list of the adapter; it is changed only on the main thread, by MyHandler,
	 * onActivityResult and the click listeners.
	 */
	private ArrayList<HomeWorkDTO> datas;
	/**
	 * Number of the last page requested; requestMoreHomeWorks raises it before loading, and a
	 * network failure lowers it again so the same page is retried.
	 */
	private int currentPage = 1;

	private HeaderView headerView;
	private RotateImageView headerBack, headerRivPlus;
	private TextView headerSift;

	// 判断根据角色显示不同布局用
	private boolean isStudent;
	private boolean isParent;
	private boolean isTeacher;
	private String teacherId = null;// 作业的发布教师id.所有ID以逗号分隔的整合成的字符串.
	// 所有content管理类定义
	private AppContext appContext;
	private Resources res;
	private LoadingDialog dialogLoading;
	private LayoutInflater inflater;
	private String attachStr;
	private String submitCountStr;
	private String submitReleaseStr;

	/**
	 * Monitor shared by both load Runnables, so a refresh and a load-more never call the service
	 * at the same time.
	 */
	private String requestLock = new String();

	/**
	 * Created during construction of the activity, so it delivers messages on the main thread's
	 * looper.
	 */
	private MyHandler mHandler = new MyHandler(this);

	/**
	 * Teachers chosen on the filter screen; their uids are joined into teacherId, and showSiftView
	 * shows their names as chips.
	 */
	private ArrayList<HWTeacherSiftDTO> teachers = new ArrayList<HWTeacherSiftDTO>();

	/**
	 * Loads page 1 for the current listMode and teacherId. A non-empty page replaces the list
	 * through REQUEST_SUSSECC. A null or empty result sends REQUEST_ERROR, which clears the list.
	 * An exception sends NETWORK_ERROR and keeps the old rows.
	 */
	private Runnable requestHomeWorksTask = new Runnable() {
		@Override
		public void run() {
			synchronized (requestLock) {
				try {
					ArrayList<HomeWorkDTO> tempDatas = homeWorkService
							.loadHomeWorks(appContext.getHost().getId(),
									teacherId, listMode, 1, limit, appContext);
					if (tempDatas != null && tempDatas.size() > 0) {
						// Example: with limit 15, a page of 15 rows gives 15 > 14, so more data is
						// assumed, while a page of 9 rows ends paging.
						if (tempDatas.size() > (limit - 1)) {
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

	/**
	 * Loads the page in currentPage and appends it to the list. An empty result sends
	 * REQUEST_NO_MORE and leaves the existing rows alone. On an exception currentPage is stepped
	 * back, so the next load-more asks for the same page again.
	 */
	private Runnable requestMoreHomeWorksTask = new Runnable() {
		@Override
		public void run() {
			synchronized (requestLock) {
				try {
					ArrayList<HomeWorkDTO> tempDatas = homeWorkService
							.loadHomeWorks(appContext.getHost().getId(),
									teacherId, listMode, currentPage, limit,
									appContext);
					if (tempDatas != null && tempDatas.size() > 0) {
						if (tempDatas.size() > (limit - 1)) {
							isExistMoreData = true;
						} else {
							isExistMoreData = false;
						}
						Message msg = new Message();
						msg.what = REQUEST_MORE_SUSSECC;
						msg.obj = tempDatas;
						mHandler.sendMessage(msg);
					} else {
						mHandler.sendEmptyMessage(REQUEST_NO_MORE);
					}

				} catch (TweetException e) {
					e.printStackTrace();
					currentPage--;
					mHandler.sendEmptyMessage(NETWORK_ERROR);
				} catch (HttpException e) {
					e.printStackTrace();
					currentPage--;
					mHandler.sendEmptyMessage(NETWORK_ERROR);
				}
			}
		}
	};

	// 判断界面刷新加载状态
	private void requestComplete() {
		// Runs for every outcome except REQUEST_MORE_SUSSECC, so the refresh header is dismissed
		// whether the load worked or not.
		mListView.refreshingDataComplete();
		adapter.notifyDataSetChanged();
	}

	// 判断上拉加载数据状态
	private void requestMoreComplete() {
		// If a load failed, the task never set this flag, so it stays false from the start of the
		// request and the footer reports no more data.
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
		setContentView(R.layout.homework_list_layout);

		appContext = (AppContext) getApplication();
		res = appContext.getResources();
		// Role flags are read once here. init and getView test student, then parent, and treat
		// anyone else as a teacher.
		isStudent = appContext.getHost().isStudent();
		isParent = appContext.getHost().isParent();
		isTeacher = appContext.getHost().isTeacher();
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		submitCountStr = res.getString(R.string.hw_tv_submit_count);
		submitReleaseStr = res.getString(R.string.hw_tv_release_count);
		attachStr = res.getString(R.string.hw_tv_item_attach_str);
		datas = new ArrayList<HomeWorkDTO>();
		dialogLoading = new LoadingDialog(this);
		dialogLoading.setCanceledOnTouchOutside(false);
		adapter = new HomeWorkAdapter();
		mListView.setAdapter(adapter);
		// 初始化ListView界面
		mListView.showHeaderView();
		mListView.removeFooterView();
		mListView.startLoadingAnimation();
		mListView.setOnTaskDoingListener(this);
		mListView.setOnItemClickListener(new mOnItemClickListener());
		// initHeader has to run before init, because init sets the visibility of headerRivPlus,
		// which initHeader assigns.
		initHeader(savedInstanceState);
		init();
		// 开始请求加载数据
		requestHomeWorks();
	}

	void init() {
		// Every role starts in listMode 0. Only students get the sort tabs, and only the teacher
		// branch shows the plus button.
		if (isStudent) {
			// 学生版：
			tvLeft.setText(res.getString(R.string.rb_all_info));

			middleLayout.setVisibility(View.VISIBLE);
			middleLayout.setVisibility(View.GONE);

			tvRight.setText(res.getString(R.string.rb_star_info));

			headerRivPlus.setVisibility(View.GONE);
			sortLayout.setVisibility(View.VISIBLE);
			listMode = 0;
		} else if (isParent) {
			// 家长版
			sortLayout.setVisibility(View.GONE);
			headerRivPlus.setVisibility(View.GONE);
			listMode = 0;
		} else {
			// 教师版：
			sortLayout.setVisibility(View.GONE);
			headerRivPlus.setVisibility(View.VISIBLE);
			listMode = 0;
		}

		// The left tab goes back to mode 0 and the right tab switches to STUDENT_STAR. Both scroll
		// to the top and show the refresh header before reloading from page 1.
		tvLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listMode = 0;
				tvLeft.setTextColor(res.getColor(R.color.green));
				tvRight.setTextColor(res.getColor(R.color.black));
				leftLine.setVisibility(View.VISIBLE);
				rightLine.setVisibility(View.GONE);
				mListView.smoothScrollToPosition(0);
				mListView.showHeaderView();
				mListView.startLoadingAnimation();
				requestHomeWorks();
			}
		});
		tvRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listMode = STUDENT_STAR;
				tvLeft.setTextColor(res.getColor(R.color.black));
				tvRight.setTextColor(res.getColor(R.color.green));
				rightLine.setVisibility(View.VISIBLE);
				leftLine.setVisibility(View.GONE);
				mListView.smoothScrollToPosition(0);
				mListView.showHeaderView();
				mListView.startLoadingAnimation();
				requestHomeWorks();
			}
		});
	}

	void initHeader(Bundle savedInstanceState) {
		headerView = new HeaderView(HomeWorkActivity.this);
		headerView.onCreate(savedInstanceState);

		headerView.setTitle(R.string.hw_homework_title);
		headerBack = headerView.getRivBack();

		headerRivPlus = headerView.getRivPlus();

		headerSift = headerView.getOperateTextView();
		headerSift.setText(R.string.tv_sort);
		// The sort button is shown to students and parents. For everyone else it is INVISIBLE, so
		// it still takes up its space in the header.
		if (!isStudent && !isParent) {
			headerSift.setVisibility(View.INVISIBLE);
		} else {
			headerSift.setVisibility(View.VISIBLE);
		}

		headerBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		headerRivPlus.setOnClickListener(new mAddHWOnClickListener());
		headerSift.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoHomeWorkSift();
			}
		});
	}

	private void requestHomeWorks() {
		// Resets paging before the load starts. Clearing isExistMoreData here means a failed load
		// reports that no more data exists.
		isExistMoreData = false;
		currentPage = 1;
		appContext.getExecutor().execute(requestHomeWorksTask);
	}

	private void requestMoreHomeWorks() {
		// The page is advanced before the task is queued, so the task reads the new page number.
		currentPage++;
		isExistMoreData = false;
		appContext.getExecutor().execute(requestMoreHomeWorksTask);
	}

	private void requestMarkStar(final String hwId, final int starFlag) {
		// Fire-and-forget: markStar errors are only logged, and the caller has already changed the
		// local star state.
		appContext.getExecutor().execute(new requestMarkStar(hwId, starFlag));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After a homework is added, the list reloads in the not-submitted mode (listMode 1) from page
		// 1.
		if (appContext.isAddHWSuccess()) {
			listMode = TEACH_NO_SUBMIT;
			currentPage = 1;
			tvLeft.setTextColor(res.getColor(R.color.green));
			tvMiddle.setTextColor(res.getColor(R.color.black));
			tvRight.setTextColor(res.getColor(R.color.black));
			leftLine.setVisibility(View.VISIBLE);
			middleLine.setVisibility(View.GONE);
			rightLine.setVisibility(View.GONE);
			mListView.smoothScrollToPosition(0);
			mListView.showHeaderView();
			mListView.startLoadingAnimation();
			requestHomeWorks();
		}
		// Cleared on every resume, so a successful add causes exactly one reload.
		appContext.setAddHWSuccess(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every case needs the returned Intent, so a result without one is ignored, including
		// RESULT_HW_HAD_DELETE.
		if (data != null) {
			Bundle bundle = data.getExtras();
			switch (resultCode) {
			case RESULT_HW_CONTENT_VIEW:
				// notifyPosition was stored when the row was opened, so the returned star updates
				// that same row.
				int star = bundle.getInt("Star");
				datas.get(notifyPosition).setStar(star);
				adapter.notifyDataSetChanged();
				break;
			case RESULT_HW_SIFT_VIEW:
				if (bundle != null) {
					// The filter result replaces the previous selection instead of merging with
					// it; an empty selection sets teacherId back to null.
					teachers.clear();
					ArrayList<HWTeacherSiftDTO> tempTeachers = bundle
							.getParcelableArrayList("HWTeachers");
					if (tempTeachers != null && tempTeachers.size() > 0) {
						teachers.addAll(tempTeachers);
						teacherId = listToString(teachers);
					} else {
						teacherId = null;
					}

					// MyHandler hides this blocking dialog on REQUEST_SUSSECC, REQUEST_ERROR or
					// NETWORK_ERROR.
					showLoadingDialog();
					requestHomeWorks();
					showSiftView();
				}
				break;
			case RESULT_HW_HAD_DELETE:
				mListView.smoothScrollToPosition(0);
				mListView.showHeaderView();
				mListView.startLoadingAnimation();
				requestHomeWorks();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Rebuilds one padded, bordered TextView per selected teacher inside the horizontal scroller,
	 * and tapping the row reopens the filter. With no teachers the scroller is hidden.
	 */
	private void showSiftView() {

		if (teachers != null && teachers.size() > 0) {
			sift_layout.removeAllViews();
			sift_scroll.setVisibility(View.VISIBLE);

			for (HWTeacherSiftDTO ts : teachers) {
				TextView tvTeacher = new TextView(appContext);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(10, 10, 10, 10);
				tvTeacher.setPadding(8, 8, 8, 8);
				tvTeacher.setBackgroundResource(R.drawable.tv_sift_bg);
				tvTeacher.setText(ts.getName() + "");
				tvTeacher.setTextColor(Color.BLACK);
				tvTeacher.setLayoutParams(params);
				sift_layout.addView(tvTeacher);
			}
			sift_layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					gotoHomeWorkSift();
				}
			});
		} else {
			sift_scroll.setVisibility(View.GONE);
		}
	}

	/**
	 * Joins teacher uids with commas, so uids 12 and 34 give "12,34", and substring drops the
	 * trailing comma. Returns null for a null or empty list.
	 */
	private String listToString(ArrayList<HWTeacherSiftDTO> list) {
		if (list == null || list.size() == 0) {
			return null;
		}
		// 获取list的大小
		int listSize = list.size();
		// 根据集合长度创建一个stringBuffer对象
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < listSize; i++) {
			sb.append(list.get(i).getUid()).append(",");
		}

		return sb.substring(0, sb.length() - 1);
	}

	/**
	 * Reads datas directly, so every change to that list must be followed by notifyDataSetChanged
	 * on the main thread.
	 */
	class HomeWorkAdapter extends BaseAdapter {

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
			// Rows are recycled, and the ViewHolder caches the child views so findViewById runs
			// only when a new row is inflated.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_hw_layout, null);
				holder = new ViewHolder();
				holder.tv_content = (TextView) convertView
						.findViewById(R.id.tv_content);
				holder.tv_date = (TextView) convertView
						.findViewById(R.id.tv_date);
				holder.tv_count = (TextView) convertView
						.findViewById(R.id.tv_count);
				holder.img_star = (ImageView) convertView
						.findViewById(R.id.img_star);
				holder.img_dot = (ImageView) convertView
						.findViewById(R.id.img_dot);
				holder.img_right_arrow = (ImageView) convertView
						.findViewById(R.id.img_right_arrow);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// A row with no text shows the attachment label instead.
			if (StringUtils.isEmpty(datas.get(position).getContent())) {
				holder.tv_content.setText(attachStr);
			} else {
				holder.tv_content.setText(datas.get(position).getContent());
			}

			holder.tv_date.setText(DateUtils.getDateToStr(datas.get(position)
					.getDateline()));

			// Unread rows show a dot; for parents the dot is hidden again further down.
			if (datas.get(position).getReaded() == 0) {// 未读的条目显示提示点
				holder.img_dot.setVisibility(View.VISIBLE);
			} else {
				holder.img_dot.setVisibility(View.INVISIBLE);
			}

			if (isStudent) {// 学生版的话，不现实tv_count,隐藏相应的箭头
				holder.img_star.setVisibility(View.VISIBLE);
				holder.tv_count.setVisibility(View.GONE);
				holder.img_right_arrow.setVisibility(View.GONE);

				if (datas.get(position).getStar() == NO_STAR) {
					holder.img_star.setBackgroundResource(R.drawable.hw_star_default);
				} else {
					holder.img_star.setBackgroundResource(R.drawable.hw_star_selected);
				}

				// The position is stored on the star view so the click listener can find the
				// matching item.
				holder.img_star.setTag(position);
				holder.img_star.setOnClickListener(new mStarOnClickListener());
			} else if (isParent) {
				holder.img_star.setVisibility(View.GONE);
				holder.tv_count.setVisibility(View.GONE);
				holder.img_right_arrow.setVisibility(View.VISIBLE);
				holder.img_dot.setVisibility(View.GONE);
			} else {
				holder.img_star.setVisibility(View.GONE);
				holder.img_right_arrow.setVisibility(View.VISIBLE);

				int submitCount = datas.get(position).getSubmitCount();
				holder.tv_count.setVisibility(View.VISIBLE);

				// Teachers see the release string with the student count when nobody has submitted
				// yet; otherwise they see the submitted count and the student count. A null
				// student count prints as "0".
				if (submitCount == 0) {
					holder.tv_count
							.setText(String.format(
									submitReleaseStr,
									datas.get(position).getStdCount() == null ? "0"
											: (datas.get(position)
													.getStdCount() + "")));
				} else {
					holder.tv_count
							.setText(String.format(
									submitCountStr,
									submitCount + "",
									datas.get(position).getStdCount() == null ? "0"
											: (datas.get(position)
													.getStdCount() + "")));
				}
			}
			return convertView;
		}
	}

	static class ViewHolder {
		private TextView tv_content;
		private TextView tv_date;
		private TextView tv_count;
		private ImageView img_star;
		private ImageView img_dot;
		private ImageView img_right_arrow;
	}

	/**
	 * Toggles the star locally first and then sends it to the server. In the STUDENT_STAR tab,
	 * unstarring also removes the row, since it no longer belongs in that list.
	 */
	class mStarOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			HomeWorkDTO hw = datas.get(position);
			if (hw.getStar() == NO_STAR) {
				v.setBackgroundResource(R.drawable.hw_star_selected);
				hw.setStar(STAR);
				requestMarkStar(hw.getId(), STAR);
			} else {
				v.setBackgroundResource(R.drawable.hw_star_default);
				hw.setStar(NO_STAR);
				requestMarkStar(hw.getId(), NO_STAR);

				if (STUDENT_STAR == listMode) {
					datas.remove(hw);
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	class mAddHWOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Adding homework needs appContext.OperAuthorVerify() to pass; otherwise the
			// join-class dialog is shown.
			if (appContext.OperAuthorVerify()) {
				Intent i = new Intent(appContext, HWAddHomeWorkActivity.class);
				startActivityForResult(i, 0);
			} else {
				UIhelper.showJoinClassDialog(HomeWorkActivity.this, null);
			}
		}
	}

	/**
	 * ListView item的点击响应事件
	 */
	class mOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The raw position counts RefreshListView's header views, so it is shifted to an index
			// into datas.
			int mPosition = position - mListView.getHeaderViewsCount();

			if (mPosition != datas.size()) {// 过滤掉列表末尾的加载视图
				if (isStudent || isTeacher) {
					// Only students and teachers clear the unread dot locally; parent rows never
					// show it.
					datas.get(mPosition).setReaded(1);
					adapter.notifyDataSetChanged();
				}

				Intent intent = new Intent();
				intent.setClass(appContext, HomeWorkContentActivity.class);
				Bundle b = new Bundle();
				b.putString("HomeWorkId", datas.get(mPosition).getId());
				b.putInt("Star", datas.get(mPosition).getStar());
				b.putString("StdCount", datas.get(mPosition).getStdCount());
				// The current tab mode is handed to the content screen as SubmitFlag.
				b.putInt("SubmitFlag", listMode);
				intent.putExtras(b);
				// Remembered so that a RESULT_HW_CONTENT_VIEW result can update this row's star.
				notifyPosition = mPosition;
				startActivityForResult(intent, 0);
			}
		}
	}

	/**
	 * Captures the id and flag at click time, so the background call sends the values chosen then.
	 */
	private class requestMarkStar implements Runnable {

		private String hwId;
		private int starFlag;

		private requestMarkStar(String hwId, int starFlag) {
			this.hwId = hwId;
			this.starFlag = starFlag;
		}

		@Override
		public void run() {
			try {
				homeWorkService.markStar(appContext.getHost().getId(), hwId,
						starFlag, appContext);
			} catch (TweetException e) {
				e.printStackTrace();
			} catch (HttpException e) {
				e.printStackTrace();
			}
		}
	}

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

	/**
	 * Static and holding the activity through a WeakReference, so queued messages do not keep a
	 * finished activity alive; messages that arrive after it is collected are dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<HomeWorkActivity> reference;

		public MyHandler(HomeWorkActivity activity) {
			reference = new WeakReference<HomeWorkActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			HomeWorkActivity activity = reference.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case REQUEST_SUSSECC:
				// A successful first page replaces all rows.
				activity.datas.clear();
				activity.datas.addAll((ArrayList) msg.obj);
				activity.requestComplete();
				activity.requestMoreComplete();
				activity.hideLoadingDialog();
				break;
			case REQUEST_ERROR:
				// An empty first page clears the list and shows the no-data toast.
				activity.datas.clear();
				activity.requestComplete();
				activity.requestMoreComplete();
				activity.hideLoadingDialog();
				FoxToast.showToast(activity.appContext,
						activity.res.getString(R.string.no_data_msg), Toast.LENGTH_SHORT);
				break;
			case REQUEST_NO_MORE:
				// An empty later page keeps the existing rows and only updates the header and
				// footer state.
				activity.requestComplete();
				activity.requestMoreComplete();
				FoxToast.showToast(activity.appContext,
						activity.res.getString(R.string.no_data_msg), Toast.LENGTH_SHORT);
				break;
			case REQUEST_MORE_SUSSECC:
				// Appends the page after the existing rows, then updates the footer from
				// isExistMoreData.
				activity.datas.addAll((ArrayList) msg.obj);
				activity.adapter.notifyDataSetChanged();
				activity.requestMoreComplete();
				break;
			case NETWORK_ERROR:
				activity.requestComplete();
				activity.requestMoreComplete();
				activity.hideLoadingDialog();
				FoxToast.showWarning(activity.appContext,
						activity.res.getString(R.string.ex_network_error), Toast.LENGTH_SHORT);
				break;
			default:
				break;
			}
		}

	}

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return getClass();
	}

	/**
	 * RefreshListView's pull-to-refresh and load-more callbacks map onto the page-1 load and the
	 * next-page load.
	 */
	@Override
	public void refreshingData(RefreshListView view) {
		requestHomeWorks();
	}

	@Override
	public void loadMoreData(RefreshListView view) {
		requestMoreHomeWorks();
	}

	private void gotoHomeWorkSift() {
		Intent intent = new Intent();

		intent.setClass(appContext, HomeWorkSiftActivity.class);
		// The current selection is passed to the filter screen so it can start from it; nothing is
		// passed when no teachers are selected.
		if (teachers != null && teachers.size() > 0) {
			Bundle b = new Bundle();
			b.putParcelableArrayList("TempTeachers", teachers);
			intent.putExtras(b);
		}
		startActivityForResult(intent, 0);
	}
}
