/*
 * Lets the user search for schools page by page and pick one. The pick is either returned to the
 * caller or used to join that school. A submitted query resets the page counter and runs a search
 * whose result replaces the stored list. Tapping the list footer runs the same query for the next
 * page and appends to the list. The launching intent's action decides what tapping a school does.
 * A confirmed join either sends the user to login or saves the school id and opens the main
 * screen.
 */
package cn.teldebex.xiaoxin.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.adapter.SchoolAdapter;
import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.task.BaseTask.TaskListener;
import cn.teldebex.xiaoxin.album.task.DefaultFeedListener;
import cn.teldebex.xiaoxin.album.task.JoinSchoolTask;
import cn.teldebex.xiaoxin.album.task.SearchSchoolTask;
import cn.teldebex.xiaoxin.album.tools.TaskFactory;
import cn.teldebex.xiaoxin.album.tools.UIhelper;
import cn.teldebex.xiaoxin.dialog.FoxConfirmDialog;
import cn.teldebex.xiaoxin.entity.JoinSchoolResult;
import cn.teldebex.xiaoxin.entity.SchoolBean;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.XxinSearchView;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.tool.SharedPreferenceUtils;
import com.elrazo.multiselectalbum.LoadingWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * 加入学校界面
 */
public class JoinSchoolView extends FoxIocActivity{

	@ViewInject(id = R.id.join_school_remark)
	private TextView mRemark;
	
	@ViewInject(id = R.id.list_view)
	private ListView mListview;
	
	@ViewInject(id = R.id.search_view)
	private XxinSearchView mSearchView;
	
	private HeaderView mHeader;
	private LoadingWindow mLoading;
	private SchoolAdapter mAdapter;
	private View footerView;
	
	/**
	 * Sent to the search as the page size and also used as the threshold for more pages: a page of
	 * 16 keeps the load-more footer, and a shorter one removes it.
	 */
	private final int LIMIT = 16;
	/**
	 * Last page requested. createTask increments it before use, so after a reset to 0 the next
	 * request asks for page 1.
	 */
	private int page = 0;
	/**
	 * Last submitted query, reused by the footer click so later pages follow the same search.
	 */
	private String query;
	/**
	 * Set by joinSchool and read by the success listener, which stores it in preferences.
	 */
	private String schoolId;
	private List<SchoolBean> mList = new ArrayList<SchoolBean>();
	
	/**
	 * Action of the launching intent; "join_school" makes a tap return the school instead of
	 * joining it.
	 */
	private String action;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_join_school);
		// Inflated once without a parent so updateFootview can detach and re-attach the same view.
		footerView = getLayoutInflater().inflate(R.layout.list_footerview_layout, null);
		
		action = getIntent().getAction();
		
		mHeader = new HeaderView(this);
		mHeader.onCreate(savedInstanceState);
		mHeader.setTitle(R.string.choose_school);
	    
	    mAdapter = new SchoolAdapter(this);
	    // The footer is attached before setAdapter, which older Android ListView versions require.
	    mListview.addFooterView(footerView);
	    footerView.setOnClickListener(loadMoreClickListener);
	    mListview.setAdapter(mAdapter);
	    
		mSearchView.setOnQueryTextListener(mOnQueryChangeListener);
		mListview.setOnItemClickListener(mOnItemClickListener);
		
		// The list starts hidden until a search returns at least one school.
		UpdateListViewVisibility(0);
	}

	private void createTask(TaskListener<List<SchoolBean>> listener,String query) {
		SearchSchoolTask mTask = (SearchSchoolTask) TaskFactory.getTaskInstance(this,TaskFactory.ACTION_SEARCH_SCHOOL);
		mTask.setTaskListener(listener);
		mTask.setFeedListener(new DefaultFeedListener(mSearchView));
		// Arguments go as strings: query, page (for example 1 after a reset) and limit "16".
		mTask.execute(query,(++page)+"",LIMIT+"");
	}
	
	private View.OnClickListener loadMoreClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			createTask(loadMoreTaskListener,query);
		}
	};
	
	private TaskListener<List<SchoolBean>> loadMoreTaskListener = new TaskListener<List<SchoolBean>>() {

		@Override
		public void onSucess(List<SchoolBean> result) {
			// The footer is decided from this page's size alone, before the rows are appended.
			updateFootview(result.size());
			mList.addAll(result);
			mAdapter.setList(mList);
		}

		@Override
		public void onFailed(AlbumConnectException exception) {
			// Undoes the increment from createTask so the next footer click retries the same page.
			page--;
			FoxToast.showWarning(JoinSchoolView.this, exception.getMessage(), Toast.LENGTH_SHORT);
		}
	};
	
	private TaskListener<List<SchoolBean>> refreshTaskListener = new TaskListener<List<SchoolBean>>() {

		@Override
		public void onSucess(List<SchoolBean> result) {
			// A refresh replaces the list, so earlier pages are dropped first.
			mList.clear();
			UpdateRemarkVisibility(result.size());
			UpdateListViewVisibility(result.size());
			updateFootview(result.size());
			// On an empty result the adapter is not updated, but the list is hidden and the "no
			// school" remark is shown instead.
			if(result.size() > 0){
				mList.addAll(result);
				mAdapter.setList(mList);
			}
		}

		@Override
		public void onFailed(AlbumConnectException exception) {
			FoxToast.showWarning(JoinSchoolView.this, exception.getMessage(), Toast.LENGTH_SHORT);
		}
	};
	
	private XxinSearchView.OnQueryTextListener mOnQueryChangeListener = new XxinSearchView.OnQueryTextListener() {

		@Override
		public boolean onQueryTextSubmit(String query) {
			JoinSchoolView.this.query = query;
			page = 0;
			createTask(refreshTaskListener,query);
			return true;
		}

		@Override
		public boolean onQueryTextChange(String newText) {
			
			// Clearing the text restores the hint text but leaves its visibility as it was;
			// returning false keeps the search view's default handling.
			if(StringUtils.isEmpty(newText)){
				mRemark.setText(R.string.join_school_remark);
			}
			
			return false;
		}
	};

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			final SchoolBean bean = (SchoolBean) parent.getItemAtPosition(position);
			// Footer taps never reach here because the footer has its own click listener.
			if("join_school".equals(action)){
				backPerfectNewsView(bean);
			}else{
				popConfimDialog(bean);	
			}
			
		}
	};

	private void backPerfectNewsView(SchoolBean bean) {
		Intent intent = getIntent();
		// The whole bean travels under this key, while the join path stores only the id string
		// under the same key in preferences.
		intent.putExtra("key_user_school_id", bean);
		setResult(Activity.RESULT_OK,intent);
		this.finish();
	}

	private void UpdateRemarkVisibility(int size) {
		// The remark shows only when the search found nothing, and its text switches to the "no
		// school found" string.
		mRemark.setVisibility(size > 0 ? View.GONE : View.VISIBLE);
		mRemark.setText(R.string.no_query_to_the_school);
	}

	private void UpdateListViewVisibility(int size) {
		mListview.setVisibility(size == 0 ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * With LIMIT 16, a page of 16 keeps or re-adds the footer and a page of 10 removes it; the
	 * count checks stop it being added twice or removed when absent.
	 */
	private void updateFootview(int size){
		if(size < LIMIT){
			if(mListview.getFooterViewsCount() > 0){
				mListview.removeFooterView(footerView);
			}
		}else{
			if(mListview.getFooterViewsCount() == 0){
				mListview.addFooterView(footerView);
			}	
		}
	}

	private void popConfimDialog(final SchoolBean bean){
		String title = getString(R.string.join_school);
		String content = getString(R.string.select_join_school_dialog_title,bean.getName());
		FoxConfirmDialog foxDialog = new FoxConfirmDialog(this, title, content);
		foxDialog.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				joinSchool(bean);
				// joinSchoolTaskListener dismisses mLoading on both outcomes, so it relies on the
				// window being created here before the task reports back.
				mLoading = new LoadingWindow(JoinSchoolView.this, mRemark);
				mLoading.show();
			}
		});
		foxDialog.setOnNegativeButtonClickListener(null);
		foxDialog.show();
	}
	
	private void joinSchool(SchoolBean bean){
		// Kept as a string because both the task argument and the stored preference use text.
		schoolId = String.valueOf(bean.getId());
		JoinSchoolTask mTask = new JoinSchoolTask(this);
		mTask.setTaskListener(joinSchoolTaskListener);
		mTask.execute(schoolId);
	}
	
	private TaskListener<JoinSchoolResult> joinSchoolTaskListener = new TaskListener<JoinSchoolResult>() {

		@Override
		public void onSucess(JoinSchoolResult result) {
			mLoading.dismiss();
			if(result.isSuccess()){
				// An approve flag sends the user to the login screen with the review warning, and
				// nothing is stored.
				if(result.isApprove()){
					UIhelper.toLoginView(JoinSchoolView.this);
					FoxToast.showToast(JoinSchoolView.this,R.string.warn_school_need_review,Toast.LENGTH_SHORT);
				}else{
					SharedPreferenceUtils prefer = AppContext.getSharedPreferenceUtils();
					// Saves the joined school's id before opening the main screen and closing this
					// one.
					prefer.put("key_user_school_id",schoolId);
					Intent intent = new Intent(JoinSchoolView.this, Main.class);
					JoinSchoolView.this.startActivity(intent);
					JoinSchoolView.this.finish();	
				}
			}else{
				FoxToast.showWarning(JoinSchoolView.this, result.getMessage(), Toast.LENGTH_SHORT);
			}
		}

		@Override
		public void onFailed(AlbumConnectException exception) {
			mLoading.dismiss();
			FoxToast.showWarning(JoinSchoolView.this, exception.getMessage(), Toast.LENGTH_SHORT);
		}
	};
}
