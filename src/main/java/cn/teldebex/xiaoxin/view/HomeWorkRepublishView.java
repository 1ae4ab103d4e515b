/*
 * Lets the user choose which classes a homework is assigned to, then sends the change to the
 * server. onCreate reads the course id, the current class titles and the homework id from the
 * intent extras. It then loads the course's classes on a background executor and preselects those
 * already assigned. Tapping a row toggles its selection. The send button compares the selection
 * with the old titles on a worker thread and calls the republish service with comma-separated ids
 * to remove and to add. Worker tasks report only through MyHandler messages, so every UI change
 * runs on the main thread, and on success the selected titles go back to the caller.
 */
package cn.teldebex.xiaoxin.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.tweet.entity.Tag;
import cn.teldebex.tweet.exception.TweetException;
import cn.teldebex.tweet.service.TweetService;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.adapter.ListDialogAdapter;
import cn.teldebex.xiaoxin.manager.tweet.TagService;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.model.TagItem;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.ViewType;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.metroui.widget.RotateImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 *
 * 选择班级<br>
 *
 * @path cn.teldebex.xiaoxin.view.HomeWorkRepublishView.java
 */
public class HomeWorkRepublishView extends FoxIocActivity {
	public static final String TAG = "Xiaoxin-" + HomeWorkRepublishView.class.getSimpleName();

	@ViewInject(id = R.id.loading)
	private ProgressBar ivLoading;
	@ViewInject(id = R.id.loading_box)
	private View vLoading;
	@ViewInject(id = R.id.classroom_listview)
	private ListView lvClassrooms;
	@Inject
	private TagService tagService;

	private HeaderView headerView;
	private RotateImageView rivPlain;
	private TextView tvSend;
	private ViewType viewType;
	private List<TagItem> classroomList;
	ListDialogAdapter adtClassroom;
	/**
	 * Keyed by class id, so each class appears once; its insertion order follows classroomList,
	 * which fixes the order of addIds and of the returned titles.
	 */
	private LinkedHashMap<String, TagItem> selectedClassrooms = new LinkedHashMap<String, TagItem>();
	private String courseId;
	/**
	 * Comma-separated titles of the classes the homework already has, taken from the intent; it
	 * must be non-null because both worker tasks call indexOf or split on it.
	 */
	private String classesInfo;
	/**
	 * Starts empty so the first title is written without a leading comma.
	 */
	private String republishedClassTitles = "";
	@Inject
	private TweetService tweetService;
	/**
	 * Built in rePublishHomework from every loaded class under its trimmed title, so the worker
	 * can turn an old title back into an id for reduceIds.
	 */
	private HashMap<String, String> classIdByTitle = new HashMap<String, String>();
	private AppContext appContext;

	/**
	 * Message codes for MyHandler: WARNING and TWEET_ERROR both show msg.obj as a warning, while
	 * LOAD_EMPTY_DATA and LOAD_CLASSROOM_SUCCESS both end the loading view.
	 */
	public static final int VIEW_STATE_WARNING = -1, VIEW_STATE_PUBLISH_SUCCESS = 2,
			VIEW_STATE_TWEET_ERROR = -2,
			VIEW_STATE_LOAD_CLASSROOM_SUCCESS = 1, VIEW_STATE_LOAD_EMPTY_DATA = -3;
	protected static final int VIEW_STATE_PUBLISH_FAIL = 3;
	/**
	 * handler
	 */
	private MyHandler homeworkRePubHandler = new MyHandler(this);

	/**
	 * Homework id from the intent, passed unchanged to the republish call.
	 */
	private String homewordId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_tweet_republish_homework);
		// 初始化
		appContext = (AppContext) getApplication();
		// The send listener checks this value, so the send button acts only while viewType is
		// TWEET_PUB_HOMEWORK.
		viewType = ViewType.TWEET_PUB_HOMEWORK;
		headerView = new HeaderView(this, viewType);
		headerView.onCreate(savedInstanceState);

		rivPlain = headerView.getRivPlain();
		rivPlain.setVisibility(View.GONE);

		tvSend = headerView.getOperateTextView();
		tvSend.setVisibility(View.VISIBLE);
		tvSend.setText(R.string.headerview_right_tv_send);
		tvSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (viewType == ViewType.TWEET_PUB_HOMEWORK) {
					rePublishHomework();
				}
			}
		});

		// getExtras() is dereferenced directly, so the starting intent must carry extras with
		// these three keys.
		courseId = getIntent().getExtras().getString("key_course_id");
		classesInfo = getIntent().getExtras().getString("key_course_classes");
		homewordId = getIntent().getExtras().getString("key_course_homework_id");
		classroomList = new ArrayList<TagItem>();
		// 加载班级
		vLoading.setVisibility(View.VISIBLE);
		// Loading only queues the task, so the adapter below is built around the still-empty list
		// and is filled later.
		loadClassrooms();
		// The adapter wraps the same classroomList instance that the load task clears and refills
		// on the main thread. The refill becomes visible when the success message triggers
		// notifyDataSetChanged.
		adtClassroom = new ListDialogAdapter(classroomList, true, this);
		if (classroomList != null)
			lvClassrooms.setVisibility(View.VISIBLE);
		lvClassrooms.setAdapter(adtClassroom);
		lvClassrooms.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adt, View view,
					int position, long id) {
				// The flag is changed on the shared TagItem, so the adapter shows it on redraw and
				// rePublishHomework reads it on send.
				TagItem tagItem = classroomList.get(position);
				tagItem.setSelected(!tagItem.isSelected());
				adtClassroom.notifyDataSetChanged();
			}
		});
	}

	/**
	 * 布置作业
	 */
	private void rePublishHomework() {
		vLoading.setVisibility(View.VISIBLE);
		// Cleared on every press so each send reflects only the current selection.
		selectedClassrooms.clear();
		for (TagItem tagItem : classroomList) {
			// The id map covers every loaded class, not only the selected ones, because the
			// classes being removed are exactly the unselected ones.
			classIdByTitle.put(tagItem.getTitle().trim(), tagItem.getId());
			if (tagItem.isSelected()) {
				selectedClassrooms.put(tagItem.getId(), tagItem);
			}
		}
		// With nothing selected no request is made; the error goes through the handler, whose
		// publishFail(String) hides the loading box and shows the text.
		if (selectedClassrooms != null && selectedClassrooms.size() > 0) {
			appContext.getExecutor().execute(rePublishHomeworkTask);
		} else {
			sendErrorMessage(getResources().getString(
					R.string.ex_classroom_not_select));
		}
	}

	/** 
	 * 发表成功
	 */ 
	private void publishSuccess() {
		//清除加载动画
		ivLoading.clearAnimation();
		vLoading.setVisibility(View.GONE);
		FoxToast.showToast(this,
				R.string.item_tweet_operation_republish_homework_success,
				Toast.LENGTH_SHORT);
		// setResult delivers this intent to whichever activity started this one, with the selected
		// titles comma-separated.
		Intent intent = new Intent(this, TweetCommonView.class);
		intent.putExtra("key_homework_class_data", republishedClassTitles);
		// The result code is this constant rather than RESULT_OK, so the caller must match on it.
		setResult(Constants.REQUEST_TYPE_SELECT_DATA_FROM_HOMEWORK_REPUBLISH, intent);
		finish();
	}
	/**
	 * 发表失败
	 */
	private void publishFail() {
		//清除加载动画
		ivLoading.clearAnimation();
		vLoading.setVisibility(View.GONE);
		FoxToast.showWarning(this,
				R.string.item_tweet_operation_republish_homework_fail,
				Toast.LENGTH_SHORT);
	}
	/**
	 * 发表失败
	 * @param erroString 
	 */
	private void publishFail(String erroString) {
		//清除加载动画
		ivLoading.clearAnimation();
		vLoading.setVisibility(View.GONE);
		FoxToast.showWarning(this,erroString,Toast.LENGTH_SHORT);
	}
	/**
	 * 布置作业
	 */
	private Runnable rePublishHomeworkTask = new Runnable() {

		@Override
		public void run() {
			String reduceIds = "";
			String addIds ="";
			HashMap<String, String> map = new HashMap<String,String >();
			String[] olderStrs;
			// Without a comma the whole string is treated as a single old title.
			if(classesInfo.indexOf(",")>-1){
				olderStrs = classesInfo.split(",");
			}else{
				olderStrs = new String[]{classesInfo};
			}
			for(String key:selectedClassrooms.keySet()){
				// Selected titles are stored untrimmed; the loop below keeps an old title when it
				// matches one of these keys exactly.
				map.put(selectedClassrooms.get(key).getTitle(), selectedClassrooms.get(key).getId());
				// A title counts as already assigned if it is one of the titles in classesInfo.
				// Only classes that fail the test are sent as additions.
				// Example: classesInfo "A,B", selected A (id 1) and C (id 3), so addIds = "3".
				if(!Arrays.asList(olderStrs).contains(selectedClassrooms.get(key).getTitle())){
					if("".equals(addIds)){
						addIds = selectedClassrooms.get(key).getId();
					}else{
						addIds += ","+selectedClassrooms.get(key).getId();
					}
				}
				// republishedClassTitles collects the titles of every selected class. It is a field, so it
				// survives into publishSuccess and goes back to the caller.
				if("".equals(republishedClassTitles)){
					republishedClassTitles = selectedClassrooms.get(key).getTitle();
				}else{
					republishedClassTitles += ","+selectedClassrooms.get(key).getTitle();
				}
			}
			
			// Each old title missing from the selection is removed, using the id looked up by its
			// trimmed title in classIdByTitle. Continuing the example, B (id 2) is unselected, so
			// reduceIds = "2" and republishedClassTitles = "A,C".
			for (int i = 0; i < olderStrs.length; i++) {
				// An old title that is not among the selected titles has its id appended; the id
				// lookup trims the title first, matching how classIdByTitle was keyed.
				if(!map.containsKey(olderStrs[i])){
					if("".equals(reduceIds)){
						reduceIds =classIdByTitle.get(olderStrs[i].trim());
					}else{
						reduceIds += "," + classIdByTitle.get(olderStrs[i].trim());
					}
				}
				
			}
			// A true result posts PUBLISH_SUCCESS and a false one posts the generic failure, while
			// either exception posts its message for publishFail(String) to show.
			try {
				if (tweetService.rePublishHomework(appContext.getHost().getId(),
						homewordId, courseId,
						reduceIds,
						addIds,
						HomeWorkRepublishView.this)) {
					homeworkRePubHandler.sendEmptyMessage(VIEW_STATE_PUBLISH_SUCCESS);
				} else {
					homeworkRePubHandler.sendEmptyMessage(VIEW_STATE_PUBLISH_FAIL);
				}
			} catch (TweetException e) {
				e.printStackTrace();
				sendErrorMessage(e.getMessage());
			} catch (HttpException e) {
				e.printStackTrace();
				sendErrorMessage(e.getMessage());
			}
		}
	};

	/**
	 * 加载班级LoadClassrooms
	 */
	private void loadClassrooms() {
		appContext.getExecutor().execute(loadClassroomsTask);
	}

	private Runnable loadClassroomsTask = new Runnable() {

		@Override
		public void run() {
			// When the list already holds items, the network call is skipped and only the success
			// message is posted to redraw.
			if (!CollectionUtils.isEmpty(classroomList)) {
				homeworkRePubHandler.sendEmptyMessage(VIEW_STATE_LOAD_CLASSROOM_SUCCESS);
			} else {
				// Items are built off the main thread and handed over only inside the
				// runOnUiThread block.
				List<TagItem> tagItems = new ArrayList<TagItem>();
				List<Tag> tags = null;
				try {
					tags = tagService.loadCourseClassrooms(
							appContext.getHost().getId(), courseId,
							HomeWorkRepublishView.this);
				} catch (HttpException e) {
					// Returns after the error so no success message follows; the error handler
					// still hides the loading box.
					sendErrorMessage(e.getMessage());
					e.printStackTrace();
					return;
				}
				if (!CollectionUtils.isEmpty(tags)) {
					for (Tag tag : tags) {
						TagItem tagItem = new TagItem(tag);
						// A class is preselected only when its title exactly equals one of the
						// comma-separated old titles; for example, classesInfo "A,B" ticks classes
						// titled A and B.
						if(Arrays.asList(classesInfo.split(",")).contains(tagItem.getTitle())){
							tagItem.setSelected(true);
						}
						tagItems.add(tagItem);
					}
					// Refilled on the main thread, where the list view reads it, before the
					// success message notifies it.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							classroomList.clear();
							classroomList.addAll(tagItems);
						}
					});
					homeworkRePubHandler.sendEmptyMessage(VIEW_STATE_LOAD_CLASSROOM_SUCCESS);
				} else {
					// An empty or null result posts a warning toast and then LOAD_EMPTY_DATA, so
					// showClassesView still runs and the loading box closes.
					sendWarningMessage(getString(R.string.ex_tweet_classrooms_not_found));
					homeworkRePubHandler.sendEmptyMessage(VIEW_STATE_LOAD_EMPTY_DATA);
				}
			}
		}
	};

	/**
	 * 显示LoadClassrooms
	 */
	private void showClassesView() {
		// Runs on the main thread after the refill, so the adapter sees the new contents of
		// classroomList.
		adtClassroom.notifyDataSetChanged();
		ivLoading.clearAnimation();
		vLoading.setVisibility(View.GONE);
		headerView
				.setTitle(R.string.view_tweet_publish_classroom_select);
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
	 * 错误消息
	 * 
	 * @param message
	 */
	private void sendErrorMessage(String message) {
		// Callable from any thread; the message is handled on the handler's thread, which is where
		// the UI work happens.
		Message msg = new Message();
		msg.what = VIEW_STATE_TWEET_ERROR;
		msg.obj = message;
		homeworkRePubHandler.sendMessage(msg);
	}

	/**
	 * 警告消息
	 * 
	 * @param message
	 */
	private void sendWarningMessage(String message) {
		Message msg = new Message();
		msg.what = VIEW_STATE_WARNING;
		msg.obj = message;
		homeworkRePubHandler.sendMessage(msg);
	}

	/**
	 * 
	 * 自定义Handler<br>
	 * 
	 * @path cn.teldebex.xiaoxin.view.HomeWorkRepublishView.java
	 */
	static class MyHandler extends Handler {
		/**
		 * Held weakly so pending messages do not keep a finished activity alive; messages that
		 * arrive after it has been collected are dropped below.
		 */
		WeakReference<HomeWorkRepublishView> reference;

		public MyHandler(HomeWorkRepublishView activity) {
			reference = new WeakReference<HomeWorkRepublishView>(
					activity);
		}

		@Override
		public void handleMessage(Message msg) {
			HomeWorkRepublishView activity = reference.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case VIEW_STATE_PUBLISH_FAIL:
				activity.publishFail();
				break;
			case VIEW_STATE_WARNING:
			case VIEW_STATE_TWEET_ERROR:
				// msg.obj is the string passed to sendErrorMessage or sendWarningMessage.
				activity.publishFail(msg.obj.toString());
				break;
			case VIEW_STATE_LOAD_EMPTY_DATA:
			case VIEW_STATE_LOAD_CLASSROOM_SUCCESS:
				activity.showClassesView();
				break;
			case VIEW_STATE_PUBLISH_SUCCESS:
				activity.publishSuccess();
				break;

			default:
				break;
			}
		}
	}

}
