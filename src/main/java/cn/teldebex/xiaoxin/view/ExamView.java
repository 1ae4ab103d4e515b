/*
 * Lists exams page by page, lets the user filter them, and opens an exam or its score statistics.
 * loadExamDatasTask and loadMoreExamDatasTask run on the app executor. Each calls
 * tweetService.loadExamList with currentPage, limit and the current filter ids, then posts message
 * codes to MyHandler on the main thread. The handler merges the results into categoryExamDatas,
 * which CategoryExamAdapter shows, and drives the footer and the empty view. Filters come back
 * from SiftView through onActivityResult, which rewrites the filter ids and reloads from page 1; a
 * reply from ExamQuestionView raises one exam's completion count in place.
 */
package cn.teldebex.xiaoxin.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.tweet.exception.TweetException;
import cn.teldebex.tweet.service.TweetService;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.adapter.CategoryExamAdapter;
import cn.teldebex.xiaoxin.dialog.FoxConfirmDialog;
import cn.teldebex.xiaoxin.manager.dto.CategoryExamDTO;
import cn.teldebex.xiaoxin.manager.dto.ExamDTO;
import cn.teldebex.xiaoxin.manager.dto.GradeDTO;
import cn.teldebex.xiaoxin.manager.dto.SubjectDTO;
import cn.teldebex.xiaoxin.manager.dto.TeacherDTO;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.RefreshListView;

import com.cysano.foxutils.exception.HttpException;
import com.cysano.metroui.widget.RotateImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ExamView extends FoxIocActivity implements View.OnClickListener,RefreshListView.OnTaskDoingListener{
	
	/**
	 * Codes posted from the loader tasks to MyHandler. A non-empty page is sent as two messages,
	 * first HAS_MORE or NO_MORE to set the footer and then the data message, and the queue keeps
	 * that order.
	 */
	private static final int NOTIFY_DATASET_CHANGED=0;
	private static final int LOADING_MORE_REFURBISH=1;
	private static final int NO_DATA_REFURBISH = 2;
	private static final int NO_MORE_DATA_REFURBISH = 3;
	private static final int HAS_MORE_DATA_REFURBISH = 4;
	private static final int NETWORK_ERROR = -1;

	@ViewInject(id=R.anim.circle)//网络加载loading动画
	private Animation animLoading;
	private ImageView moreLoading;

	private View footerView;
	private TextView tv_more;
	private HeaderView headerView;
	private RotateImageView headerBack;
	private TextView tvSort;
	private FoxConfirmDialog dialogInfo;
	
	private boolean isStudent;
	
	private CategoryExamAdapter adapter;
	private AppContext appContext;
	private Resources res;
	
	/**
	 * A 1-based page number shared by both loader tasks: the first-page task resets it to 1, and
	 * the load-more task increments it before its request.
	 */
	private int currentPage = 1;
	/**
	 * Page size; a reply with 15 or more rows (size > limit - 1) counts as possibly having another
	 * page.
	 */
	private static final int limit = 15;
	
	private SubjectDTO subjectDTO;
	private GradeDTO gradeDTO;
	private TeacherDTO teacherDTO;
	/**
	 * Filter ids sent with every request, where null means no filter on that field; they are set
	 * only from SiftView's result.
	 */
	private String subjectId = null;
	private String grade = null;
	private String levelId = null;
	private String teacherId = null;

	@ViewInject(id = R.id.listView)
	private RefreshListView mListView;
	@Inject
	private TweetService tweetService;
	/**
	 * categoryExamDatas is the list the adapter shows; tempCategoryExamDatas holds the latest raw
	 * reply from a worker task.
	 */
	ArrayList<CategoryExamDTO> categoryExamDatas = new ArrayList<CategoryExamDTO>();
	ArrayList<CategoryExamDTO> tempCategoryExamDatas = new ArrayList<CategoryExamDTO>();
	
	@ViewInject(id = R.id.tvGradeSort)
	private TextView tvGradeSort;
	@ViewInject(id = R.id.tvSubjectSort)
	private TextView tvSubjectSort;
	@ViewInject(id = R.id.tvTeacherSort)
	private TextView tvTeacherSort;
	@ViewInject(id = R.id.loading)
	private ImageView ivLoading;
	@ViewInject(id = R.id.view_load_fail)
	private View noDataView;

	private MyHandler mHandler=new MyHandler(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.testing_comment_layout);
		appContext = (AppContext) getApplication();
		// initHeaderView must come before init, which reads tvSort, and isStudent must be set
		// before init decides tvSort's visibility.
		initHeaderView(savedInstanceState);
		res = appContext.getResources();
		isStudent = appContext.getHost().isStudent();
		init();
		adapter = new CategoryExamAdapter(this, categoryExamDatas);
		mListView.setAdapter(adapter);	
		mListView.showHeaderView();
		mListView.startLoadingAnimation();
		mListView.removeFooterView();
		mListView.setOnItemClickListener(new mOnItemClickListener());
		mListView.setOnTaskDoingListener(this);
		loadExamDatas();
		// Tapping the footer disables it until clearLoadingMeroView turns it back on, so only one
		// load-more runs from the footer at a time; onNotFoundData leaves it disabled.
		footerView.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				footerView.setEnabled(false);
				showLoadingMeroView();
				loadMoreExamDatas();
			}
		});
	}
	
	private void initHeaderView(Bundle savedInstanceState){
		headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.titile_exam_header);
		tvSort = headerView.getOperateTextView();
		tvSort.setVisibility(View.VISIBLE);
		tvSort.setText(R.string.tv_sort);
		headerBack = headerView.getRivBack();
		headerBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tvSort.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSiftView();
			}
		});
	}
	
	void init(){
		appContext.dismissMsgState(Constants.VALUE_NOTIFICATION_EXAM);
		footerView = LayoutInflater.from(this).inflate(R.layout.list_footerview_layout, null);
		footerView.setVisibility(View.GONE);
		mListView.addFooterView(footerView);
		moreLoading = (ImageView) footerView.findViewById(R.id.more_loading);
		tv_more = (TextView) footerView.findViewById(R.id.tv_more);
		// initHeaderView already showed tvSort; here it is hidden again for users who are not
		// students.
		if(isStudent){
			tvSort.setVisibility(View.VISIBLE);
		}else{
			tvSort.setVisibility(View.INVISIBLE);
		}
		initEvent();
	}
	
	void initEvent(){
		tvGradeSort.setOnClickListener(this);
		tvSubjectSort.setOnClickListener(this);
		tvTeacherSort.setOnClickListener(this);
	}
	
	/**
	 * Used when a request returns no rows: it stops the refresh state and turns the footer into a
	 * disabled "not found" line.
	 */
	private void onNotFoundData(){
		mListView.refreshingDataComplete();
		moreLoading.setVisibility(View.GONE);
		moreLoading.clearAnimation();
		tv_more.setText(res.getString(R.string.not_found_data));
		this.footerView.setEnabled(false);
	}
	
	/**
	 * Empties the shown list before a filtered reload, so old results do not stay on screen while
	 * the spinner runs.
	 */
	private void showLoadingView(){
		categoryExamDatas.clear();
		adapter.notifyDataSetChanged();
		mListView.startLoadingAnimation();
	}
	
	private void showLoadingMeroView(){
		moreLoading.setVisibility(View.VISIBLE);
		moreLoading.startAnimation(animLoading);
		tv_more.setText(res.getString(R.string.loading));
	}
	
	private void clearLoadingMeroView(){
		moreLoading.setVisibility(View.GONE);
		moreLoading.clearAnimation();
		tv_more.setText(res.getString(R.string.more));
		footerView.setEnabled(true);
		adapter.notifyDataSetChanged();
	}
	
	private void flushAdapter(){
		mListView.refreshingDataComplete();
		adapter.notifyDataSetChanged();
		this.mListView.setVisibility(View.VISIBLE);
	}

	private void loadExamDatas(){
		appContext.getExecutor().execute(loadExamDatasTask);
	}
	
	private void loadMoreExamDatas(){
		appContext.getExecutor().execute(loadMoreExamDatasTask);
	}
	
	private Runnable loadExamDatasTask = new Runnable(){

		@Override
		public void run() {
			// Each run of this task starts at the first page, so a filter change or refresh never
			// continues from an older page.
			currentPage = 1;
			try {
				tempCategoryExamDatas = tweetService.loadExamList(appContext
						.getHost().getId(), currentPage, limit,subjectId,grade,levelId,teacherId, ExamView.this);
				if(tempCategoryExamDatas!=null&&tempCategoryExamDatas.size()>0){
					// With limit 15, a reply of 15 rows sends HAS_MORE_DATA_REFURBISH and shows
					// the footer; a reply of 9 rows sends NO_MORE_DATA_REFURBISH and hides it.
					if(tempCategoryExamDatas.size()>limit-1){
						mHandler.sendEmptyMessage(HAS_MORE_DATA_REFURBISH);
					}else{
						mHandler.sendEmptyMessage(NO_MORE_DATA_REFURBISH);
					}
					Message msg=new Message();
					msg.what=NOTIFY_DATASET_CHANGED;
					msg.obj=tempCategoryExamDatas;
					mHandler.sendMessage(msg);
				}else{
					
					mHandler.sendEmptyMessage(NO_DATA_REFURBISH);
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
	
	private Runnable loadMoreExamDatasTask = new Runnable(){

		@Override
		public void run() {
			// Advances to the next page before the request is made.
			currentPage++;
			try {
				tempCategoryExamDatas.clear();
				tempCategoryExamDatas = tweetService.loadExamList(appContext
						.getHost().getId(), currentPage, limit,subjectId,grade,levelId,teacherId, ExamView.this);
				if(tempCategoryExamDatas!=null&&tempCategoryExamDatas.size()>0){
					if(tempCategoryExamDatas.size()>limit-1){
						mHandler.sendEmptyMessage(HAS_MORE_DATA_REFURBISH);
					}else{
						mHandler.sendEmptyMessage(NO_MORE_DATA_REFURBISH);
					}
					// The new page is handed to LOADING_MORE_REFURBISH, which appends it to the
					// shown list and makes the adapter redraw.
					Message msg=new Message();
					msg.what=LOADING_MORE_REFURBISH;
					// A copy is sent because tempCategoryExamDatas is a shared field that a later
					// load-more clears and reassigns.
					msg.obj=new ArrayList<CategoryExamDTO>(tempCategoryExamDatas);
					mHandler.sendMessage(msg);
				}else{
					// arg1 set to 1 marks an empty follow-up page, so the handler keeps the rows
					// already shown and does not show the no-data view.
					mHandler.sendMessage(mHandler.obtainMessage(NO_DATA_REFURBISH, 1, 0));
				}
			} catch (TweetException e) {
				e.printStackTrace();
				// These sends carry arg1 0, so a failed load-more also shows the no-data view.
				mHandler.sendEmptyMessage(NO_DATA_REFURBISH);
			} catch (HttpException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(NO_DATA_REFURBISH);
			}
		}
	};

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return this.getClass();
	}
	
	class mOnItemClickListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Tapped position minus the header rows gives the adapter index, which is also sent
			// along as POSITION so the reply can find the same row.
			int mPosition = position - mListView.getHeaderViewsCount();
			ExamDTO exam = (ExamDTO)adapter.getItem(mPosition);
			if(exam != null){
				Intent intent = new Intent();
				Bundle b= new Bundle();
				b.putInt("POSITION", mPosition);
				b.putParcelable("ExamDTO", exam);
				if(isStudent){
					b.putBoolean("StudentFlag", true);
				}
				// The host's id is sent as an int, so getId must return digits for
				// Integer.valueOf.
				b.putInt("UID", Integer.valueOf(appContext.getHost().getId()));
				b.putString("ViewFlag", "exam_view");
				intent.putExtras(b);
				intent.setClass(getApplicationContext(), ExamQuestionView.class);
				// Request code 0 is shared with SiftView; onActivityResult tells the two replies
				// apart by resultCode, where 1 means this screen.
				startActivityForResult(intent, 0);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.widget_header_back:
			finish();
			break;
		case R.id.tvSubjectSort:
		case R.id.tvGradeSort:
		case R.id.tvTeacherSort:
			openSiftView();
			break;
		case R.id.btn_statistics://成绩统计
			// The statistics button's tag must hold its row index as text; statistics open only
			// for an exam with at least one completion, otherwise a notice dialog is shown.
			int position = Integer.valueOf(v.getTag().toString());
			ExamDTO exam = (ExamDTO)adapter.getItem(position);
			if(exam != null && exam.getComplete() > 0){
				Intent intent = new Intent();
				Bundle b = new Bundle();
				b.putParcelable("ExamDTO", exam);
				intent.putExtras(b);
				intent.setClass(this, ExamStdsView.class);
				startActivity(intent);
			}else{
				showDialog();
			}
			break;
		}
	}
	
	void openSiftView(){
		Intent intent=new Intent();
		intent.setClass(getApplicationContext(), SiftView.class);
		Bundle b = new Bundle();
		b.putInt("ClassFlag", SiftView.CLASS_FLAG_EXAM);
		// Sends the current selections, each of which may be null, together with the exam class
		// flag.
		b.putParcelable("GradeDTO", gradeDTO);
		b.putParcelable("SubjectDTO", subjectDTO);
		b.putParcelable("TeacherDTO", teacherDTO);
		intent.putExtras(b);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A reply with no data intent is ignored, so backing out without a result keeps the
		// current list and filters.
		if(data!=null){
			Bundle b=data.getExtras();
			switch(resultCode){
			// resultCode 0 carries new filters from SiftView: each null DTO hides its chip and
			// clears its ids, and then the first page is reloaded.
			case 0:
				Log.e("FoxIoC-FoxIocActivity", "【SIFTVIEW CLASS VIEW】");
				showLoadingView();
				gradeDTO = (GradeDTO) b.get("GradeDTO");
				subjectDTO = (SubjectDTO) b.get("SubjectDTO");
				teacherDTO = (TeacherDTO) b.get("TeacherDTO");
				if(gradeDTO != null){
					tvGradeSort.setVisibility(View.VISIBLE);
					tvGradeSort.setText(gradeDTO.getLevelGradeName());
					grade = gradeDTO.getGrade();
					levelId = gradeDTO.getLevelId();
				}else{
					tvGradeSort.setVisibility(View.GONE);
					grade = null;
					levelId = null;
				}
				if(subjectDTO != null){
					tvSubjectSort.setVisibility(View.VISIBLE);
					tvSubjectSort.setText(subjectDTO.getSubjectName());
					subjectId = subjectDTO.getSubjectId();
				}else{
					tvSubjectSort.setVisibility(View.GONE);
					subjectId = null;
				}
				if(teacherDTO != null){
					tvTeacherSort.setVisibility(View.VISIBLE);
					tvTeacherSort.setText(teacherDTO.getAuthorName());
					teacherId = teacherDTO.getTeacherId();
				}else{
					tvTeacherSort.setVisibility(View.GONE);
					teacherId = null;
				}
				loadExamDatas();
				break;
			case 1:
				Log.e("FoxIoC-FoxIocActivity", "【EXAMQUESTIONVIEW CLASS VIEW】");
				// resultCode 1 means the exam at the returned POSITION gets its completion count
				// raised by one, and the row is redrawn without a reload.
				int examPosition = b.getInt("POSITION");
				ExamDTO exam = (ExamDTO)adapter.getItem(examPosition);
				exam.setComplete(exam.getComplete() + 1);
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}

    @Override
	public void refreshingData(RefreshListView view) {
		currentPage = 1;
		loadExamDatas();
	}

	@Override
	public void loadMoreData(RefreshListView view) {
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(this.dialogInfo!=null){
			this.dialogInfo.dismiss();
			this.dialogInfo=null;
		}
	}
	
	/**
	 * The confirm button does nothing beyond closing; cancelling drops the reference, and
	 * onDestroy dismisses any dialog still held.
	 */
	private void showDialog(){
		this.dialogInfo=new FoxConfirmDialog(this,R.string.sys_exit_title,R.string.dialog_exam_statistics_content);
		this.dialogInfo.setOnPositiveButtonClickListener(new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		}).setPositiveButtonText(R.string.btn_dialog_confirm);
		this.dialogInfo.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(dialogInfo!=null){
					dialogInfo=null;
				}
			}
		});
		this.dialogInfo.show();
	}


	
	/**
	 * Static, with a weak reference, so pending messages do not keep a finished activity alive;
	 * messages are dropped once it is gone.
	 */
	static class MyHandler extends Handler{
		
		WeakReference<ExamView> reference=null;
		
		public MyHandler(ExamView activity){
			reference = new WeakReference<ExamView>(activity);
		}
		
		public void handleMessage(Message msg) {
			ExamView activity = reference.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case NO_MORE_DATA_REFURBISH:
				// Hides the footer when the first or the next page came back with fewer than limit
				// rows.
				activity.footerView.setVisibility(View.GONE);
				break;
			case NETWORK_ERROR:
				activity.flushAdapter();
				activity.noDataView.setVisibility(View.VISIBLE);
				FoxToast.showWarning(
					activity.appContext,
					activity.res.getString(R.string.ex_network_error), Toast.LENGTH_SHORT);
				break;
			case NO_DATA_REFURBISH:
				activity.onNotFoundData();
				// arg1 0 comes from the first-page task or a failed load-more and shows the
				// no-data view; arg1 1 comes from an empty follow-up page.
				if(msg.arg1 == 0){
					activity.noDataView.setVisibility(View.VISIBLE);
				}
				break;
			case LOADING_MORE_REFURBISH:
				// clearLoadingMeroView then stops the footer spinner, restores its "more" text and
				// enables it again.
				activity.categoryExamDatas.addAll((ArrayList<CategoryExamDTO>)msg.obj);
				activity.clearLoadingMeroView();
				break;
			case NOTIFY_DATASET_CHANGED:
				// A first-page reply replaces all rows and re-enables the footer that
				// onNotFoundData may have disabled.
				activity.categoryExamDatas.clear();
				activity.categoryExamDatas.addAll((ArrayList<CategoryExamDTO>)msg.obj);
				activity.tv_more.setText(activity.res.getString(R.string.more));
				activity.footerView.setEnabled(true);
				activity.noDataView.setVisibility(View.GONE);
				activity.flushAdapter();
				break;
			case HAS_MORE_DATA_REFURBISH:
				activity.footerView.setVisibility(View.VISIBLE);
				break;
			}
			// Redraws after every code, including the ones that only change the footer.
			activity.adapter.notifyDataSetChanged();
			super.handleMessage(msg);
		}
		
	}

}
