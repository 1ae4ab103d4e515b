/*
 * Lets the user join a class by picking a level, then a grade, then a class from lists fetched
 * from the server, and then sending the chosen class id with the header's confirm button. Each
 * selector row fetches its list in a background task the first time it is tapped, keeps the list
 * in a field and shows it in an AlbumDialog. Later taps reuse that cached list. Picking a new
 * level or grade clears everything below it, so choices must be made in order, and the lower lists
 * are fetched again for the new parent.
 */
package cn.teldebex.xiaoxin.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.model.JoinClassModel;
import cn.teldebex.xiaoxin.album.model.JoinGradeModel;
import cn.teldebex.xiaoxin.album.model.JoinLevelModel;
import cn.teldebex.xiaoxin.album.task.BaseTask;
import cn.teldebex.xiaoxin.album.task.JoinClassByIdTask;
import cn.teldebex.xiaoxin.album.task.JoinGetClassTask;
import cn.teldebex.xiaoxin.album.task.JoinGetGradeTask;
import cn.teldebex.xiaoxin.album.task.JoinGetLevelTask;
import cn.teldebex.xiaoxin.album.task.TaskManager;
import cn.teldebex.xiaoxin.dialog.AlbumDialog;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.StringUtils;
import com.elrazo.multiselectalbum.LoadingWindow;

import java.util.ArrayList;
import java.util.List;

public class JoinClassBySearchActivity extends FoxIocActivity{

	private HeaderView headerView;
	@ViewInject(id = R.id.join_level_tv)
	TextView levelTextView;
	@ViewInject(id = R.id.join_grade_tv)
	TextView gradeTextView;
	@ViewInject(id = R.id.join_class_tv)
	TextView classTextView;
	@ViewInject(id = R.id.join_level_layout)
	LinearLayout levelView;
	@ViewInject(id = R.id.join_grade_layout)
	LinearLayout gradeView;
	@ViewInject(id = R.id.join_class_layout)
	LinearLayout classView;
	/**
	 * Created on the first tap of any selector row and anchored to the tapped view. Every later
	 * show and dismiss reuses it.
	 */
	LoadingWindow loadingWindow;

	private TaskManager taskManager;
	/**
	 * Cached lists from the last successful fetch. An empty list means the next tap on its row
	 * starts a fetch instead of opening the dialog.
	 */
	List<JoinClassModel> classModels = new ArrayList<JoinClassModel>();
	List<JoinLevelModel> levelModels = new ArrayList<JoinLevelModel>();
	List<JoinGradeModel> gradeModels = new ArrayList<JoinGradeModel>();
	/**
	 * Ids of the current picks, null until chosen. A non-empty levelId is required before grades
	 * can be fetched, and a non-empty gradeId before classes.
	 */
	String classId = null;
	String gradeId = null;
	String levelId = null;
	/**
	 * Read once in onCreate from the current host and sent with the level and grade requests.
	 */
	String schoolId = null;
	/**
	 * Holds the selection dialog opened last, so the item click listeners can dismiss it.
	 */
	private AlbumDialog albumDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initView attaches listeners to the row views.
		setContentView(R.layout.join_class_bysearch);
		schoolId = AppContext.getInstance().getHost().getSchoolId();
		initView(savedInstanceState);
		taskManager = TaskManager.getInstance();
	}
	private void initView(Bundle savedInstanceState){
		headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.getOperateTextView().setVisibility(View.VISIBLE);
		headerView.getOperateTextView().setText(R.string.confirm);
		// The operate text acts as the confirm button that sends the join request.
		headerView.getOperateTextView().setOnClickListener(joinClickListener);
		headerView.setTitle(R.string.join_code_title);
		headerView.setOnButtonClickListener(buttonClickListener);
		levelView.setOnClickListener(buttonListener);
		gradeView.setOnClickListener(buttonListener);
		classView.setOnClickListener(buttonListener);
	}
	private HeaderView.OnButtonClickListener buttonClickListener = new HeaderView.OnButtonClickListener() {

		@Override
		public boolean onClick(View view) {
			Intent intent = new Intent();
			// Switches to the join-by-code screen and closes this one, as the back key does.
			intent.setClass(JoinClassBySearchActivity.this, JoinClassByCodeActivity.class);
			startActivity(intent);
			finish();
			return false;
		}
	};
	private View.OnClickListener joinClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Joining needs a picked class. classId is only set from the class dialog, which is
			// reached only through a row tap, so loadingWindow already exists when the else branch
			// runs.
			if (StringUtils.isEmpty(JoinClassBySearchActivity.this.classId)){
				FoxToast.showWarning(JoinClassBySearchActivity.this,R.string.join_class_hint,1000);
			}else {
				loadingWindow.show();
				initJoinTask();
			}
		}
	};

	private void initJoinTask(){
		JoinClassByIdTask byIdTask = new JoinClassByIdTask(this);
		byIdTask.setTaskListener(joinTaskListener);
		// Sends only the class id. The listener counts only the literal result "true" as success.
		byIdTask.execute(classId);
	}
	private BaseTask.TaskListener<String> joinTaskListener =  new BaseTask.TaskListener<String>(){

		@Override
		public void onFailed(AlbumConnectException exception) {
			loadingWindow.dismiss();
			FoxToast.showWarning(JoinClassBySearchActivity.this, exception.getCause().getMessage(), 1000);
		}

		@Override
		public void onSucess(String result) {
			loadingWindow.dismiss();
			// The comparison is made on the constant, so a null or any other string takes the
			// failure branch instead of throwing.
			if ("true".equals(result)){
				FoxToast.showToast(JoinClassBySearchActivity.this,R.string.join_success,1000);
				finish();
			}else {
				FoxToast.showWarning(JoinClassBySearchActivity.this,R.string.join_fail,1000);
			}
		}
	};
	private View.OnClickListener buttonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Built lazily here because it needs the tapped view as its anchor.
			if (loadingWindow == null) {
				loadingWindow = new LoadingWindow(JoinClassBySearchActivity.this, v);
			}
			switch (v.getId()){
				case R.id.join_level_layout:
					if (CollectionUtils.isEmpty(levelModels)){
						loadingWindow.show();
						initLevelTask();
					}else {
						showLevelDialog();
					}
					break;
				case R.id.join_grade_layout:
					// Grades depend on a chosen level. For example, tapping the grade row before
					// any level is picked shows the level hint and fetches nothing.
					if (StringUtils.isEmpty(levelId)){
						FoxToast.showWarning(JoinClassBySearchActivity.this,R.string.join_level_hint,1000);
					}else {
						if (CollectionUtils.isEmpty(gradeModels)){
							loadingWindow.show();
							initGradeTask();
						}else {
							showGradeDialog();
						}
					}
					break;
				case R.id.join_class_layout:
					// Classes depend on a chosen grade, so without one the user is asked to pick a
					// grade first.
					if (StringUtils.isEmpty(gradeId)){
						FoxToast.showWarning(JoinClassBySearchActivity.this,R.string.join_grade_hint,1000);
					}else {
						if (CollectionUtils.isEmpty(classModels)){
							loadingWindow.show();
							initClassTask();
						}else {
							showClassDialog();
						}
					}
					break;
			}
		}
	};

//	返回时回到按编码加入班级页面
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.setClass(this, JoinClassByCodeActivity.class);
		startActivity(intent);
		finish();
	}

	private void initLevelTask(){
		JoinGetLevelTask levelTask = new JoinGetLevelTask(this);
		levelTask.setTaskListener(levelTaskListener);
		// Registered with the task manager so onDestroy can cancel it along with the other
		// lookups.
		levelTask.execute(schoolId);
		taskManager.addObserver(levelTask);
	}
	private void initGradeTask(){
		JoinGetGradeTask gradeTask = new JoinGetGradeTask(this);
		gradeTask.setTaskListener(gradeTaskListener);
		// Grades are requested for the school and the currently chosen level.
		gradeTask.execute(schoolId,levelId);
		taskManager.addObserver(gradeTask);
	}
	private void initClassTask(){
		JoinGetClassTask classTask = new JoinGetClassTask(this);
		classTask.setTaskListener(classTaskListener);
		// Classes are requested with the chosen level and grade ids; the school id is not passed
		// here.
		classTask.execute(levelId,gradeId);
		taskManager.addObserver(classTask);
	}
	private BaseTask.TaskListener<List<JoinLevelModel>> levelTaskListener = new BaseTask.TaskListener<List<JoinLevelModel>>(){

		@Override
		public void onFailed(AlbumConnectException exception) {
			loadingWindow.dismiss();
			FoxToast.showWarning(JoinClassBySearchActivity.this, exception.getCause().getMessage(), 1000);
		}

		@Override
		public void onSucess(List<JoinLevelModel> result) {
			loadingWindow.dismiss();
			// A null or empty result is reported as a fetch failure and nothing is cached, so the
			// next tap on the row fetches again.
			if (CollectionUtils.isEmpty(result)){
				FoxToast.showWarning(JoinClassBySearchActivity.this,R.string.join_get_fail,1000);
			}else {
				levelModels.addAll(result);
				showLevelDialog();
			}
		}
	};
	private BaseTask.TaskListener<List<JoinGradeModel>> gradeTaskListener = new BaseTask.TaskListener<List<JoinGradeModel>>(){

		@Override
		public void onFailed(AlbumConnectException exception) {
			loadingWindow.dismiss();
			FoxToast.showWarning(JoinClassBySearchActivity.this, exception.getCause().getMessage(), 1000);
		}

		@Override
		public void onSucess(List<JoinGradeModel> result) {
			loadingWindow.dismiss();
			// Same handling as the level result: cache the list only if it is non-empty, then open
			// the dialog.
			if (CollectionUtils.isEmpty(result)){
				FoxToast.showWarning(JoinClassBySearchActivity.this,R.string.join_get_fail,1000);
			}else {
				gradeModels.addAll(result);
				showGradeDialog();
			}
		}
	};
	private BaseTask.TaskListener<List<JoinClassModel>> classTaskListener = new BaseTask.TaskListener<List<JoinClassModel>>(){

		@Override
		public void onFailed(AlbumConnectException exception) {
			loadingWindow.dismiss();
			FoxToast.showWarning(JoinClassBySearchActivity.this, exception.getCause().getMessage(), 1000);
		}

		@Override
		public void onSucess(List<JoinClassModel> result) {
			loadingWindow.dismiss();
			// Same handling as the level result, applied to the class list.
			if (CollectionUtils.isEmpty(result)){
				FoxToast.showWarning(JoinClassBySearchActivity.this,R.string.join_get_fail,1000);
			}else {
				classModels.addAll(result);
				showClassDialog();
			}
		}
	};
	/**
	 * Each call builds a new dialog whose names follow the order of the cached models, so a
	 * clicked position indexes straight into levelModels.
	 */
	private void showLevelDialog(){
		albumDialog = new AlbumDialog(this);
		albumDialog.setTitle(R.string.join_level_hint);
		albumDialog.setNames(getLevelNames());
		albumDialog.setListViewItemListern(levelItemClickListener);
		albumDialog.show();
	}
	private void showGradeDialog(){
		albumDialog = new AlbumDialog(this);
		albumDialog.setTitle(R.string.join_grade_hint);
		albumDialog.setNames(getGradeNames());
		albumDialog.setListViewItemListern(gradeItemClickListener);
		albumDialog.show();
	}
	private void showClassDialog(){
		albumDialog = new AlbumDialog(this);
		albumDialog.setTitle(R.string.join_class_hint);
		albumDialog.setNames(getClassNames());
		albumDialog.setListViewItemListern(classItemClickListener);
		albumDialog.show();
	}
	/**
	 * Keeps the model order so that dialog positions match list indexes.
	 */
	private List<String> getLevelNames() {
		List<String> levelNames = new ArrayList<String>();
		for (int i = 0; i < levelModels.size(); i++) {
			levelNames.add(levelModels.get(i).getLevelName());
		}
		return levelNames;
	}
	private List<String> getGradeNames() {
		List<String> gradeNames = new ArrayList<String>();
		for (int i = 0; i < gradeModels.size(); i++) {
			gradeNames.add(gradeModels.get(i).getGradeName());
		}
		return gradeNames;
	}
	private List<String> getClassNames() {
		List<String> className = new ArrayList<String>();
		for (int i = 0; i < classModels.size(); i++) {
			className.add(classModels.get(i).getClassName());
		}
		return className;
	}
	private AdapterView.OnItemClickListener levelItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Picking the level already chosen only closes the dialog. Any other level resets the
			// grade and class ids, their labels and cached lists, so the next grade tap fetches
			// grades for the new level. For example, with level A and some grade chosen, picking
			// level B sets gradeId to null, and tapping the class row then warns the user to pick
			// a grade.
			if (levelModels.get(position).getId().equals(levelId)){
				albumDialog.dismiss();
				return;
			}else {
				gradeId = null;
				classId = null;
				gradeTextView.setText("");
				classTextView.setText("");
				gradeModels.clear();
				classModels.clear();
				levelId = levelModels.get(position).getId();
				levelTextView.setText(levelModels.get(position).getLevelName());
				albumDialog.dismiss();
			}

		}
	};
	private AdapterView.OnItemClickListener gradeItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Reselecting the current grade keeps the class choice. A different grade clears the
			// class id, label and cached classes so they are fetched again for the new grade.
			if (gradeModels.get(position).getId().equals(gradeId)){
				albumDialog.dismiss();
				return;
			}else {
				classId = null;
				classTextView.setText("");
				classModels.clear();
				gradeId = gradeModels.get(position).getId();
				gradeTextView.setText(gradeModels.get(position).getGradeName());
				albumDialog.dismiss();
			}

		}
	};
	private AdapterView.OnItemClickListener classItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Class is the last step, so nothing below it needs resetting.
			classId = classModels.get(position).getId();
			classTextView.setText(classModels.get(position).getClassName());
			albumDialog.dismiss();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels all tasks registered with the task manager, which include every level, grade and
		// class lookup started on this screen.
		taskManager.cancelAll();
	}
}
