/*
 * Shows a paged list of weike items in a RefreshListView, with a search box as the list header and
 * grade/subject/teacher filters picked in SiftView. Loading runs on appContext's executor through
 * two Runnables that call tweetService.loadTweetOfWeiKe with the current filter fields and
 * searchParam. Each Runnable posts result codes to MyHandler, which changes datas, the adapter,
 * the footer and the no-data view on the handler's thread. A full reload always asks for page 1.
 * Load-more increments currentPage before it starts, and a network failure during load-more rolls
 * the page back. The filter fields, searchParam and currentPage are written by UI callbacks and
 * read by the background tasks.
 */
package cn.teldebex.xiaoxin.view;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocFragment;
import cn.teldebex.tweet.exception.TweetException;
import cn.teldebex.tweet.service.TweetService;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.adapter.PinnedSectionLvAdapter;
import cn.teldebex.xiaoxin.album.tools.UIhelper;
import cn.teldebex.xiaoxin.manager.dto.GradeDTO;
import cn.teldebex.xiaoxin.manager.dto.SubjectDTO;
import cn.teldebex.xiaoxin.manager.dto.TeacherDTO;
import cn.teldebex.xiaoxin.manager.dto.TweetWeiKeDTO;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.LoadingDialog;
import cn.teldebex.xiaoxin.widget.RefreshListView;

import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.metroui.widget.RotateImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TweetWeiKeView extends FoxIocFragment implements View.OnClickListener,
		RefreshListView.OnTaskDoingListener {

	/**
	 * A page with size > limit - 1 (at least 15 rows) is taken to mean more may follow. With
	 * exactly 30 items, page 2 returns 15 and shows the footer, and page 3 returns 0, which hides
	 * the footer and appends nothing.
	 */
	private static final int limit = 15; // 每页获取数据量
	/**
	 * Starts at 1; loadMoreWeiKeItems increments it before fetching, and every full reload path
	 * resets it to 1.
	 */
	private int currentPage = 1; // 当前的页码
	private PinnedSectionLvAdapter adapter;
	private Activity act;
	private AppContext appContext;

	@Inject
	private TweetService tweetService;

	/**
	 * Result codes that MyHandler switches on; the values must stay distinct, and NETWORK_ERROR is
	 * -1.
	 */
	private static final int LOADING_REFURBISH = 0; // 读取数据成功
	private static final int LOADING_MORE_REFURBISH = 1; // 读取更多数据成功
	private static final int NO_DATA_REFURBISH = 2; // 没有数据
	private static final int NO_DATA = 3; // 没有数据
	private static final int LOADING_MORE_REFURBISH_ERROR = 4; // 没有更多数据
	private static final int NO_MORE_DATA_REFURBISH = 5; // 没有更多数据，隐藏更多按钮
	private static final int HAS_MORE_DATA_REFURBISH = 6; // 有更多数据，显示更多按钮
	private static final int NETWORK_ERROR = -1; // 网络异常
	private static final int LOADING_MORE_NETWORK_ERROR = 7; // 读取更多数据时网络异常
	/**
	 * The adapter gets this same list at construction, so the rows only change when this list is
	 * mutated and notifyDataSetChanged is called.
	 */
	private ArrayList<TweetWeiKeDTO> datas = new ArrayList<TweetWeiKeDTO>();
	@ViewInject(id = R.id.loading)
	private ProgressBar ivLoading; // 刷新时旋转的图片
	private Resources res; // 当前Activity的资源管理器
	private TextView tvSort;
	@ViewInject(id = R.id.tvGradeSort)
	private TextView tvGradeSort; // 当前年级控件
	@ViewInject(id = R.id.tvSubjectSort)
	private TextView tvSubjectSort; // 当前科目控件
	@ViewInject(id = R.id.tvTeacherSort)
	private TextView tvTeacherSort; // 当前老师控件
	@ViewInject(id = R.id.list)
	private RefreshListView mListView; // 微课信息列表
	private View footerView; // 列表滚动到最底部时显示的view，包含more_loading与tv_more两个控件
	private ImageView moreLoading; // 包含了加载中...的图标
	private TextView tv_more;
	private LoadingDialog dialogLoading;
	/**
	 * Handler's no-argument constructor binds to the looper of the thread that constructs the
	 * fragment, which is where the posted results are then handled.
	 */
	private MyHandler mHandler = new MyHandler(this);
	private GradeDTO gradeDTO;
	private SubjectDTO subjectDTO;
	private TeacherDTO teacherDTO;
	/**
	 * subjectId, grade, levelId and teacherId are null when there is no filter; onActivityResult
	 * sets them, and both load tasks pass them straight to the service.
	 */
	private String subjectId = null;
	private String grade = null;
	private String levelId = null;
	private String teacherId = null;
	private RotateImageView headerBack;
	private HeaderView headerView;

	private EditText etSearch; // 微课信息搜索编辑框
	private ImageView img_delete; // 清楚微课信息搜索编辑框文本操作
	private Button btn_search; // 微课信息搜索按钮
	private InputMethodManager imm;
	private String searchParam; // 用于微课信息的搜索信息
	private BitmapManager bitmapManager;
	private View noDataView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		act = this.getActivity();
		appContext = ((AppContext) (act.getApplication()));
		res = appContext.getResources();
		// The placeholder thumbnail is decoded once and handed to the adapter through
		// BitmapManager.
		bitmapManager = new BitmapManager(BitmapFactory.decodeResource(
				getResources(), R.drawable.pic_image_loading_thumb));
	}

	@Override
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.tweet_weike_layout, null);
		noDataView = view.findViewById(R.id.view_load_fail);
		imm = (InputMethodManager) appContext
				.getSystemService(appContext.INPUT_METHOD_SERVICE);
		// The search bar is inflated on its own and added as a non-selectable list header after
		// the adapter is set.
		View headerSeacher = inflater.inflate(
				R.layout.view_list_header_seacher_layout, null);
		etSearch = (EditText) headerSeacher.findViewById(R.id.et_search);
		etSearch.setHint(R.string.et_weike_search_hint);
		img_delete = (ImageView) headerSeacher.findViewById(R.id.img_delete);
		btn_search = (Button) headerSeacher.findViewById(R.id.btn_search);
		etSearch.addTextChangedListener(new onTextWatcher());
		img_delete.setOnClickListener(new onClearETSeacherListener());
		btn_search.setOnClickListener(new onSeacherListener());
		
		// Shown for search and clear reloads; flushAdapter and onNotFoundData hide it.
		dialogLoading = new LoadingDialog(this.getActivity());
		dialogLoading.setCanceledOnTouchOutside(false);
		
		View uploadView = headerSeacher.findViewById(R.id.upload_weike);
		// The upload entry is only made visible and clickable for teacher hosts.
		if( appContext.getHost().isTeacher() ) {
			uploadView.setVisibility(View.VISIBLE);
			uploadView.setOnClickListener(new onUploadListener());
		}
		// init must run first: it creates footerView, which the footer click listener below needs,
		// and it adds the footer before setAdapter.
		init(); // 初始化控件
		adapter = new PinnedSectionLvAdapter(act, bitmapManager, datas);
		mListView.setAdapter(adapter);
		mListView.addHeaderView(headerSeacher, null, false);
		mListView.showHeaderView(); // 显示庞大的header
		mListView.startLoadingAnimation(); // 显示加载的动画
		mListView.removeFooterView(); // 移除列表自带的footer
		mListView.setOnTaskDoingListener(this);
		loadWeiKeItems(); // 加载信息
		// 点击footerView时加载下一页数据
		footerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabling the footer stops a second tap from incrementing currentPage while a
				// page is loading; clearLoadingMeroView enables it again.
				footerView.setEnabled(false);
				showLoadingMeroView();
				loadMoreWeiKeItems();
			}
		});

		return view;
	}

	/**
	 * 设置头部工具条，其中显示标题、筛选按钮和返回按钮
	 * 
	 * @param savedInstanceState
	 *            Bundle 该activity最近存储的状态
	 */
	void initHeaderView(Bundle savedInstanceState) {
		// 实例化头部工具条
		headerView = new HeaderView(act);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.titile_header);
		tvSort = headerView.getOperateTextView();
		tvSort.setVisibility(View.VISIBLE);
		tvSort.setText(R.string.tv_sort);

		headerBack = headerView.getRivBack();
		headerBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				act.finish();
			}
		});

	}

	/**
	 * 初始化底部工具条及筛选控件
	 */
	void init() {
		appContext.dismissMsgState(Constants.VALUE_NOTIFICATION_MIRCO);
		// 把点击更多 和 加载中 的动画加进listview中，因为是动态添加的，所以代码必须在listview setAdapter之前添加，否则会报错
		footerView = LayoutInflater.from(act).inflate(
				R.layout.list_footerview_layout, null);
		mListView.addFooterView(footerView);
		footerView.setVisibility(View.GONE); // 隐藏footer
		moreLoading = (ImageView) footerView.findViewById(R.id.more_loading);
		tv_more = (TextView) footerView.findViewById(R.id.tv_more);
		tvGradeSort.setOnClickListener(this);
		tvSubjectSort.setOnClickListener(this);
		tvTeacherSort.setOnClickListener(this);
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
	 * 设置无数据界面
	 */
	private void onNotFoundData() {
		// Used when the service returns null for a full load: it empties the list, hides and
		// disables the footer, and shows the no-data view.
		mListView.refreshingDataComplete();
		moreLoading.setVisibility(View.GONE);
		moreLoading.clearAnimation();
		footerView.setEnabled(false);
		footerView.setVisibility(View.GONE);
		datas.clear();
		adapter.notifyDataSetChanged();
		noDataView.setVisibility(View.VISIBLE);
		hideLoadingDialog();
		
	}

	/**
	 * 设置更多加载时没有数据
	 */
	private void onNotFoundMoreData() {
		// The footer stays visible but disabled with the "no more" text, and currentPage keeps its
		// incremented value.
		moreLoading.setVisibility(View.GONE);
		moreLoading.clearAnimation();
		tv_more.setText(res.getString(R.string.no_more_data_msg));
		footerView.setEnabled(false);
	}

	/**
	 * 刷新时显示的logo
	 */
	private void showLoadingView() {
		// Empties the list before a filter reload so stale rows are not shown under the new
		// filters.
		datas.clear();
		adapter.notifyDataSetChanged();
		mListView.showHeaderView(); // 显示庞大的header
		mListView.startLoadingAnimation(); // 显示加载的动画
		footerView.setVisibility(View.GONE); // 隐藏点击更多时的footer
	}

	/**
	 * 点击更多时需要显示的logo
	 */
	private void showLoadingMeroView() {
		moreLoading.setVisibility(View.VISIBLE);
		tv_more.setText(res.getString(R.string.loading));
	}

	/**
	 * Ends a load-more: it restores the "more" label, enables the footer again and redraws the
	 * list.
	 */
	private void clearLoadingMeroView() {
		moreLoading.setVisibility(View.GONE);
		tv_more.setText(res.getString(R.string.more));
		footerView.setEnabled(true);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 重新启用footerView，并恢复“更多”文本
	 */
	private void initFooterView() {
		footerView.setEnabled(true);
		tv_more.setText(res.getString(R.string.more));
	}

	/**
	 * 刷新数据列表，把停止刷新的动画关闭,刷新listview的adapter,关闭弹出的对话框，显示listview
	 */
	private void flushAdapter() {
		// Ends a full load: it stops the refresh animation, redraws the list and hides the dialog.
		mListView.refreshingDataComplete();
		adapter.notifyDataSetChanged();
		mListView.setVisibility(View.VISIBLE);
		hideLoadingDialog();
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
	 * Always requests page 1 whatever currentPage holds. The footer visibility message is posted
	 * before LOADING_REFURBISH, and because both go to the same handler in order, the footer state
	 * is settled first. A null result means no data, and service or HTTP exceptions report a
	 * network error.
	 */
	private Runnable loadWeiKeItemsTask = new Runnable(){			
		@Override
		public void run() {		
			try {
				ArrayList<TweetWeiKeDTO> data = tweetService.loadTweetOfWeiKe(appContext.getHost().getId(), 1, limit, subjectId, grade, levelId, teacherId, searchParam, act);
				if(data == null) {
					mHandler.sendEmptyMessage(NO_DATA);
				} else {
					// For example, 15 rows gives 15 > 14, so the footer is shown; 9 rows hides it.
					if(data.size() > (limit - 1)) {
						mHandler.sendEmptyMessage(HAS_MORE_DATA_REFURBISH);
						
					}else{
						mHandler.sendEmptyMessage(NO_MORE_DATA_REFURBISH);
					}
					Message msg = new Message();
					msg.what = LOADING_REFURBISH;
					msg.obj = data;
					mHandler.sendMessage(msg);
				}
			} catch (TweetException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(NETWORK_ERROR);
				
			} catch (HttpException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(NETWORK_ERROR);
			} 
		}
	};
	private void loadWeiKeItems(){	
		appContext.getExecutor().execute(loadWeiKeItemsTask);
		
	}
	/**
	 * Requests currentPage, which loadMoreWeiKeItems has already incremented. A null result leaves
	 * the page incremented and shows the "no more" footer.
	 */
	private Runnable loadMoreWeiKeItemsTask = new Runnable(){			
		@Override
		public void run() {				
			try {
				ArrayList<TweetWeiKeDTO> moreData = tweetService.loadTweetOfWeiKe(appContext.getHost().getId(), currentPage, limit, subjectId, grade, levelId, teacherId, searchParam, act);
				if(moreData == null) {
					mHandler.sendEmptyMessage(LOADING_MORE_REFURBISH_ERROR);
				} else {
					if(moreData.size() > (limit - 1)) {
						mHandler.sendEmptyMessage(HAS_MORE_DATA_REFURBISH);
						
					}else{
						mHandler.sendEmptyMessage(NO_MORE_DATA_REFURBISH);
					}
					Message msg = new Message();
					msg.what = LOADING_MORE_REFURBISH;
					msg.obj = moreData;
					mHandler.sendMessage(msg);
				}
			} catch (TweetException e) {
			
				e.printStackTrace();
				mHandler.sendEmptyMessage(LOADING_MORE_NETWORK_ERROR);
			} catch (HttpException e) {
				mHandler.sendEmptyMessage(LOADING_MORE_NETWORK_ERROR);
				e.printStackTrace();
			} 
		}
	};
	
	/**
	 * 点击更多加载更多数据时，拉取数据线程
	 */
	private void loadMoreWeiKeItems(){
		// Incremented on the UI thread before the task reads it on the executor thread.
		currentPage++;		
		appContext.getExecutor().execute(loadMoreWeiKeItemsTask);
	}

	/**
	 * Tapping any filter label reopens the filter screen.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.widget_header_tweet_text_operate:
			openSiftView();
			break;
		case R.id.tvGradeSort:
		case R.id.tvSubjectSort:
		case R.id.tvTeacherSort:
			openSiftView();
			break;
		}
	}
	
	/**
	 * 弹出筛选查询记录界面
	 */
	public void openSiftView() {
		Intent intent = new Intent();
		intent.setClass(act, SiftView.class);
		Bundle bundle = new Bundle();
		bundle.putInt("ClassFlag", SiftView.CLASS_FLAG_WEIKE);
		bundle.putParcelable("GradeDTO", gradeDTO);
		bundle.putParcelable("SubjectDTO", subjectDTO);
		bundle.putParcelable("TeacherDTO", teacherDTO);
		intent.putExtras(bundle);
		startActivityForResult(intent, 0);
	}
	
	/**
	 * Clears the DTOs and the ids together, so the next load is unfiltered and SiftView opens with
	 * nothing chosen.
	 */
	void releaseSort(){
		gradeDTO = null;
		subjectDTO = null;
		teacherDTO = null;
		subjectId = null;
		grade = null;
		levelId = null;
		teacherId = null;
	}
	
	/**
	 * Hides the search buttons and drops searchParam, but does not reload.
	 */
	void clearETSearch() {
		img_delete.setVisibility(View.GONE);
		btn_search.setVisibility(View.GONE);
		searchParam = null;
	}
	
	/**
	 * 接受筛选信息并刷新界面
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any non-null intent resets the search and the page and applies the filters, whatever
		// resultCode is; a null intent leaves the list and the filters unchanged.
		if (data != null) {
			showLoadingView();
			currentPage = 1;
			clearETSearch();
			// Setting empty text also fires afterTextChanged, which calls clearETSearch again.
			etSearch.setText("");
			Bundle bundle = data.getExtras();
			//取出筛选数据
			gradeDTO = (GradeDTO) bundle.get("GradeDTO");
			subjectDTO = (SubjectDTO) bundle.get("SubjectDTO");
			teacherDTO = (TeacherDTO) bundle.get("TeacherDTO");
			//设置界面控件显示内容
			if (gradeDTO != null) {
				tvGradeSort.setVisibility(View.VISIBLE);
				tvGradeSort.setText(gradeDTO.getLevelGradeName());
				grade = gradeDTO.getGrade();
				levelId = gradeDTO.getLevelId();
			} else {
				tvGradeSort.setVisibility(View.GONE);
				grade = null;
				levelId = null;
			}
			if (subjectDTO != null) {
				tvSubjectSort.setVisibility(View.VISIBLE);
				tvSubjectSort.setText(subjectDTO.getSubjectName());
				subjectId = subjectDTO.getSubjectId();
			} else {
				tvSubjectSort.setVisibility(View.GONE);
				subjectId = null;
			}
			if (teacherDTO != null) {
				tvTeacherSort.setVisibility(View.VISIBLE);
				tvTeacherSort.setText(teacherDTO.getAuthorName());
				teacherId = teacherDTO.getTeacherId();
			} else {
				tvTeacherSort.setVisibility(View.GONE);
				teacherId = null;
			}
			//启动加载可查看的微课信息
			loadWeiKeItems();
		}
	}

	/**
	 * The weak reference lets the fragment be collected while results are pending; messages that
	 * arrive after that are dropped.
	 */
	static class MyHandler extends Handler {

		WeakReference<TweetWeiKeView> reference;

		public MyHandler(TweetWeiKeView fragment) {
			reference = new WeakReference<TweetWeiKeView>(fragment);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			final TweetWeiKeView fragment = reference.get();
			if (fragment == null) {
				return;
			}
			switch (msg.what) {
			// Replaces the contents instead of appending, so pull-to-refresh, search or a filter
			// change never duplicates rows.
			case LOADING_REFURBISH:
				fragment.datas.clear();//先清空再加载
				fragment.datas.addAll((ArrayList<TweetWeiKeDTO>)msg.obj);					
				fragment.initFooterView(); //设置初始！
				fragment.flushAdapter();
				fragment.noDataView.setVisibility(View.GONE);
				break;
			case LOADING_MORE_REFURBISH_ERROR:
				fragment.onNotFoundMoreData();
				break;
			case LOADING_MORE_REFURBISH:	
				fragment.datas.addAll((ArrayList<TweetWeiKeDTO>)msg.obj); //追加新内容 
				fragment.clearLoadingMeroView();
				break;
			case NO_DATA_REFURBISH:
				fragment.onNotFoundData();
				break;
			case NO_DATA:
				fragment.onNotFoundData();
				break;
			case NO_MORE_DATA_REFURBISH:
				fragment.footerView.setVisibility(View.GONE);
				break;
			case HAS_MORE_DATA_REFURBISH:
				fragment.footerView.setVisibility(View.VISIBLE);
				break;
			// The page is rolled back so the next tap asks for the same page again, then the error
			// handling below runs as well.
			case LOADING_MORE_NETWORK_ERROR:
				fragment.currentPage--;
				fragment.clearLoadingMeroView();
				// fall through
			case NETWORK_ERROR:
				fragment.flushAdapter();
				fragment.noDataView.setVisibility(View.VISIBLE);
				FoxToast.showWarning(fragment.appContext, fragment.res.getString(R.string.ex_network_error), Toast.LENGTH_SHORT);
				break;
			}
			// Passes the message on to the base Handler after the switch.
			super.handleMessage(msg);
		}	
	}

	/**加载刷新的操作*/
	@Override
	public void refreshingData(RefreshListView view) {
		// Pull-to-refresh keeps the current filters and searchParam and reloads from page 1.
		currentPage = 1;
		loadWeiKeItems();
	}
	/**加载更多的回调，此处不做处理*/
	@Override
	public void loadMoreData(RefreshListView view) {
	}

	/**
	 * 搜索框文本监听，控制清除和搜索按钮的显示
	 * 
	 */
	private class onTextWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Emptying the box clears searchParam, but the list keeps its rows until the next
			// load.
			if ("".equals(s.toString())) {
				clearETSearch();
			} else {
				img_delete.setVisibility(View.VISIBLE);
				btn_search.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 搜索操作
	 * 
	 */
	private class onSeacherListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (imm != null) {
				try {
					imm.hideSoftInputFromWindow(btn_search.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The next loads filter by this text together with the current filters, starting again
			// from page 1.
			searchParam = etSearch.getText().toString();
			currentPage = 1;
			showLoadingDialog();
			loadWeiKeItems();
		}
	}

	/**
	 * 清除微课信息搜索编辑
	 * 
	 */
	private class onClearETSeacherListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The empty text fires the watcher, which clears searchParam before the reload reads
			// it, so the reload runs without a search term.
			etSearch.setText("");
			btn_search.setVisibility(View.GONE);
			currentPage = 1;
			showLoadingDialog();
			loadWeiKeItems();
		}
	}
	
	private class onUploadListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			
			// When OperAuthorVerify passes, the publish screen opens with the "upload" action;
			// otherwise the join-class dialog is shown.
			if(appContext.OperAuthorVerify()){
				startActivity(new Intent(getActivity(), PublishWeike.class).setAction("upload"));
			}else{
				UIhelper.showJoinClassDialog(getActivity(), null);
			}
			
		}
	}

}
