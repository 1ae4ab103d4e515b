/*
 * Lists class courses page by page and returns the tapped course to the screen that started it.
 * onCreate sets up the header, a hidden load-more footer and the adapter, then loadData requests
 * the first page; a footer click requests the next page through the same createTask. Each result
 * goes to mTaskListener, which appends it to courses and shows the footer only after a full page.
 * The page field is shared: createTask raises it before each request and onFailed lowers it again.
 */
package cn.teldebex.xiaoxin.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.adapter.ClassCourseAdapter;
import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.task.BaseTask;
import cn.teldebex.xiaoxin.album.task.SelectCourseTask;
import cn.teldebex.xiaoxin.album.tools.TaskFactory;
import cn.teldebex.xiaoxin.entity.ClassCourse;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.RefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 选择班级课程，选中后将课程返回给调用界面
 *
 */
// CHECKSTYLE:OFF
public class SelectCourseView extends FoxIocActivity {

	@ViewInject(id = R.id.listView)
	private RefreshListView mListView;
	private static final int LIMIT = 16;
	/**
	 * Number of the last page requested; starting at 0 makes the first request ask for page 1.
	 */
	private int page = 0;
	private HeaderView headerView;
	private View footerView;
	private ClassCourseAdapter mAdapter;
	private List<ClassCourse> courses = new ArrayList<ClassCourse>();

	private View.OnClickListener loadMoreClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			createTask(mTaskListener);

		}
	};

	private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			ClassCourse course = (ClassCourse) parent.getAdapter().getItem(
					position);
			// The result reuses the intent that started this screen, with the chosen course added
			// under the key "course".
			Intent intent = getIntent();
			intent.putExtra("course", course);
			setResult(RESULT_OK, intent);
			finish();
		}
	};

	private BaseTask.TaskListener<List<ClassCourse>> mTaskListener = new BaseTask.TaskListener<List<ClassCourse>>() {

		@Override
		public void onSucess(List<ClassCourse> result) {
			mListView.refreshingDataComplete();
			courses.addAll(result);
			mAdapter.setList(courses);

			// A full page hints there may be more: 16 results show the footer, 10 hide it. If the
			// total is exactly 16, the next tap returns 0 items and hides it.
			if (result.size() == LIMIT) {
				footerView.setVisibility(View.VISIBLE);
			} else {
				footerView.setVisibility(View.GONE);
			}
			mListView.hideHeaderView();
		}

		@Override
		public void onFailed(AlbumConnectException exception) {
			mListView.refreshingDataComplete();
			// Undoes the increment from createTask so the next tap asks for the same page again.
			page--;
			FoxToast.showWarning(SelectCourseView.this, exception.getCause()
					.getMessage(), 1000);
		}
	};
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_course);
		headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.view_tweet_publish_course_select);

		footerView = getLayoutInflater().inflate(
				R.layout.list_footerview_layout, null);
		footerView.setOnClickListener(loadMoreClickListener);
		footerView.setVisibility(View.GONE);
		mListView.removeFooterView();
		mListView.addFooterView(footerView);
		mAdapter = new ClassCourseAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(listItemClickListener);
		loadData();

	}

	private void loadData() {
		mListView.showHeaderView();
		mListView.startLoadingAnimation();
		createTask(mTaskListener);
	}

	private void createTask(BaseTask.TaskListener<List<ClassCourse>> listener) {
		SelectCourseTask mTask = (SelectCourseTask) TaskFactory
				.getTaskInstance(this, TaskFactory.ACTION_SELECT_COURSE);
		mTask.setTaskListener(listener);
		// Pre-increments, then sends both values as strings: with page at 0 the task gets "1" and
		// "16".
		mTask.execute(++page + "", LIMIT + "");
	}

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return getClass();
	}
	
	
}
// CHECKSTYLE:ON
