/*
 * Shows a grid of either the user's courses or classrooms, chosen by the "key_view_type" string
 * extra, and opens the matching tweet list when a cell is tapped. Loading runs as a Runnable on
 * the application's executor. Results and failures come back as Messages to a Handler that holds
 * the activity weakly, which hides the progress bar and either refreshes the adapter or shows a
 * toast. The adapter, the click handlers and the load tasks all share the ccTags list. Its "new"
 * flags are cleared on tap, and on back press they decide whether a refresh result is returned to
 * the caller.
 */
package cn.teldebex.xiaoxin.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.manager.dto.CCTagDTO;
import cn.teldebex.xiaoxin.manager.tweet.TagService;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.ViewType;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.exception.HttpException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ClassCourseChooseView extends FoxIocActivity {

	@Inject
	private TagService tagService;
	@ViewInject(id=R.id.view_cc_choose_list)
	private GridView gvContent;
	@ViewInject(id=R.id.loading)
	private ProgressBar ivLoading;
	/**
	 * Set once in onCreate from the intent extra. TWEET_HOMEWORK means the cells are courses; any
	 * other value is treated as classrooms by the adapter and the click handler.
	 */
	private ViewType viewType;
	private AppContext appContext;
	/**
	 * Single list backing the adapter; it is refilled with clear/addAll rather than reassigned, so
	 * the adapter keeps reading the same object.
	 */
	private List<CCTagDTO> ccTags;
	private CCDataAdapter ccAdapter;
	/**
	 * Set true by onNewIntent so the courses task fetches again even when ccTags already holds
	 * data.
	 */
	private boolean reloadCourses;
	/**
	 * Becomes true when a tap clears an item's new flag; the back button only considers returning
	 * a refresh result when this is true.
	 */
	private boolean ccTagsChanged = false;
	private HeaderView headerView;

	/**
	 * Message codes for CCHandler; both success codes lead to the same adapter refresh.
	 */
	public static final int VIEW_STATE_ERROR = -2;
	public static final int VIEW_STATE_CLASSROOMS_LOAD_SUCCESS = 2;
	public static final int VIEW_STATE_COURSES_LOAD_SUCCESS = 3;
	public static final int VIEW_STATE_DATA_NOT_FOUND = 4;
	/**
	 * Created during construction, so the Handler binds to the looper of the thread building the
	 * activity.
	 */
	private CCHandler ccHandler = new CCHandler(this);

	/**
	 * Runs on an executor thread. It fetches only when the list is empty or a reload was forced;
	 * otherwise it just reports success so the grid is shown with the data already held.
	 */
	private Runnable loadCoursesTask = new Runnable() {

		public void run() {
			if (CollectionUtils.isEmpty(ccTags) || reloadCourses) {
				List<CCTagDTO> currentcourses;
				try {
					// On HttpException the exception text becomes an error toast and the task
					// returns, so no success message is sent.
					currentcourses = tagService.loadTeacherCourses(appContext.getHost().getId(), ClassCourseChooseView.this);
				} catch (HttpException e) {
					sendErrorMessage(e.getMessage());
					e.printStackTrace();
					return;
				}
				if (!CollectionUtils.isEmpty(currentcourses)) {
					final List<CCTagDTO> loadedCourses = currentcourses;
					// The swap is posted to the same queue before the success message, so it runs
					// first and notifyDataSetChanged sees the new items.
					ccHandler.post(new Runnable() {
						public void run() {
							ccTags.clear();
							ccTags.addAll(loadedCourses);
						}
					});
					ccHandler.sendEmptyMessage(VIEW_STATE_COURSES_LOAD_SUCCESS);
				}else {
					// A null or empty result leaves ccTags unchanged and shows the no-data toast
					// instead.
					sendNoDataMessage(ClassCourseChooseView.this.getString(R.string.item_tweet_no_homework_refreshed));
					return;
				}
			} else {
				ccHandler.sendEmptyMessage(VIEW_STATE_COURSES_LOAD_SUCCESS);
			}
			
		}

	};
	/**
	 * Fetches only while the list is empty and has no reload flag. Unlike the courses task, it
	 * refills ccTags on the executor thread before sending success.
	 */
	private Runnable loadClassroomsTask = new Runnable() {

		public void run() {
			if (CollectionUtils.isEmpty(ccTags)) {
				List<CCTagDTO> tags;
				try {
					tags = tagService.loadClassroomsOfTeacher(appContext.getHost().getId(), ClassCourseChooseView.this);
				} catch (HttpException e) {
					sendErrorMessage(e.getMessage());
					e.printStackTrace();
					return;
				}
				if (!CollectionUtils.isEmpty(tags)) {
					ccTags.clear();
					ccTags.addAll(tags);
					ccHandler.sendEmptyMessage(VIEW_STATE_CLASSROOMS_LOAD_SUCCESS);
				}else{
					sendNoDataMessage(ClassCourseChooseView.this.getString(R.string.item_tweet_no_notification_refreshed));
					return;
				}
			} else {
				ccHandler.sendEmptyMessage(VIEW_STATE_CLASSROOMS_LOAD_SUCCESS);
			}
			
		}

	};

	/**
	 * 刷新适配器
	 */
	private void flushAdapter() {
		// Reverses showLoadingView: the grid is hidden until the first successful load.
		ivLoading.setVisibility(View.GONE);
		ccAdapter.notifyDataSetChanged();
		gvContent.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hides the spinner but leaves the grid hidden, so only the toast is seen.
	 */
	private void onNotFoundData(String Msg) {
		FoxToast.showToast(this, Msg, Toast.LENGTH_SHORT);
		ivLoading.setVisibility(View.GONE);
	}
	
	private void showErrorMessage(String errorMsg) {
		ivLoading.setVisibility(View.GONE);
		FoxToast.showException(this, errorMsg, Toast.LENGTH_SHORT);
	}
	
	/**
	 * ccTags and the adapter are created before a load starts, so the tasks never see a null list.
	 * If viewType is neither TWEET_HOMEWORK nor TWEET_NOTIFIFATION, nothing loads and the spinner
	 * stays up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_classcourse_choose);
		
		appContext = (AppContext) getApplication();

		headerView = new HeaderView(this, ViewType.MAIN);
		headerView.onCreate(savedInstanceState);
		
		headerView.getRivBack().setVisibility(View.VISIBLE);
		headerView.getRivBack().setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// needflush stays true only if no item still carries a new flag. For example,
				// homework items with isNew 0 and 2 give false and no result is set. All zeros
				// give a result whose key_flush_boolean is 0 for homework and 1 otherwise. finish
				// runs either way.
				if (ccTagsChanged) {
					boolean needflush = true;
					for (CCTagDTO ccTagDTO : ccTags) {
						if (viewType == ViewType.TWEET_HOMEWORK) {
							if (ccTagDTO.getIsNew() > 0) {
								needflush = false;
								break;
							}
						}else {
							if (ccTagDTO.isNewNotice()) {
								needflush = false;
								break;
							}
						}
					}
					if (needflush) {
						Intent intent = new Intent(ClassCourseChooseView.this, Main.class);
						intent.putExtra("key_flush_boolean", viewType == ViewType.TWEET_HOMEWORK ? 0 : 1);
						setResult(Constants.REQUEST_TYPE_SELECT_FLUSH_FROM_CLASSCOURSE, intent);
					}
				}
				ClassCourseChooseView.this.finish();
			}
		});
		
		// The publish button is shown only to teachers; it opens the publish screen for homework
		// or for notifications to match viewType.
		if (appContext.getHost().isTeacher()) {
			headerView.getRivPlus().setVisibility(View.VISIBLE);
			headerView.getRivPlus().setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					if (viewType == ViewType.TWEET_HOMEWORK) {
						toTweetPubView(ViewType.TWEET_PUB_HOMEWORK);
					}else {
						toTweetPubView(ViewType.TWEET_PUB_NOTIFACATION);
					}
				}
			});
		}
		
		showLoadingView();

		// Enum.valueOf throws IllegalArgumentException unless the extra is the exact name of a
		// ViewType constant.
		viewType = Enum.valueOf(ViewType.class, getIntent().getExtras().getString("key_view_type"));

		ccTags = new ArrayList<CCTagDTO>();
		ccAdapter = new CCDataAdapter();
		gvContent.setAdapter(ccAdapter);

		if (viewType == ViewType.TWEET_HOMEWORK) {
			headerView.setTitle(R.string.view_tweet_publish_subject_select);
			loadCourses();
		} else if (viewType == ViewType.TWEET_NOTIFIFATION) {
			headerView.setTitle(R.string.view_tweet_publish_classroom_select);
			loadClassrooms();
		}

		gvContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// isNew is read before the flag is cleared, so the original count is passed on.
				// For a notification whose isNewNotice is true, 1 is passed instead. For example,
				// getIsNew 0 with a new notice becomes 1.
				int isNew = ccTags.get(position).getIsNew();
				if (viewType == ViewType.TWEET_HOMEWORK) {
					if (isNew > 0) {
						ccTagsChanged = true;
						ccTags.get(position).setIsNew(0);
						ccAdapter.notifyDataSetChanged();
					}
					toHomeworkView(ccTags.get(position).getId(), ccTags.get(position).getName(), isNew);
				} else {
					if (ccTags.get(position).isNewNotice()) {
						isNew = 1;
						ccTagsChanged = true;
						ccTags.get(position).setNewNotice(false);
						ccAdapter.notifyDataSetChanged();
					}
					toNotificationView(ccTags.get(position).getId(), isNew);
				}
			}
		});
	}
	
	private void showLoadingView() {
		ivLoading.setVisibility(View.VISIBLE);
		gvContent.setVisibility(View.GONE);
	}

	private void loadCourses() {
		appContext.getExecutor().execute(loadCoursesTask);
	}

	private void loadClassrooms() {
		appContext.getExecutor().execute(loadClassroomsTask);
	}
	
	/**
	 * Called from executor threads; the text travels in msg.obj and is shown on the Handler's
	 * thread.
	 */
	private void sendErrorMessage(String errorMsg) {
		Message msg = new Message();
		msg.what = VIEW_STATE_ERROR;
		msg.obj = errorMsg;
		ccHandler.sendMessage(msg);
	}
	
	private void sendNoDataMessage(String Msg) {
		Message msg = new Message();
		msg.what = VIEW_STATE_DATA_NOT_FOUND;
		msg.obj = Msg;
		ccHandler.sendMessage(msg);
	}

	/**
	 * Static, with a weak reference, so a queued message does not keep a finished activity
	 * reachable.
	 */
	static class CCHandler extends Handler {
		WeakReference<ClassCourseChooseView> reference;

		public CCHandler(ClassCourseChooseView activity) {
			reference = new WeakReference<ClassCourseChooseView>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ClassCourseChooseView activity = reference.get();
			// the activity may already be gone when a background load finishes
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case VIEW_STATE_CLASSROOMS_LOAD_SUCCESS:
				activity.flushAdapter();
				break;
			case VIEW_STATE_COURSES_LOAD_SUCCESS:
				activity.flushAdapter();
				break;
			case VIEW_STATE_ERROR:
				String errorMsg = (String) msg.obj;
				activity.showErrorMessage(errorMsg);
				break;
			case VIEW_STATE_DATA_NOT_FOUND:
				String Msg = (String) msg.obj;
				activity.onNotFoundData(Msg);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * The cell size is read once per adapter and used for both width and height, making every cell
	 * a fixed square.
	 */
	class CCDataAdapter extends BaseAdapter {
		private int appBlockSize = ClassCourseChooseView.this.getResources()
				.getDimensionPixelSize(R.dimen.view_application_app_size);

		public int getCount() {
			return ccTags.size();
		}

		public Object getItem(int position) {
			return ccTags.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycled cells keep their holder in the view tag. Both layouts live in every cell, so
		 * each branch sets the visibility of both, and of the new badge, to overwrite whatever
		 * state the recycled cell had.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ApplicationHolder holder;

			if (convertView == null) {
				convertView = ClassCourseChooseView.this.getLayoutInflater().inflate(R.layout.item_application_app,
						null);
				holder = new ApplicationHolder();

				holder.llApp = (LinearLayout) convertView.findViewById(R.id.item_application_app);
				holder.ivIcon = (ImageView) convertView.findViewById(R.id.item_application_app_icon);
				holder.tvName = (TextView) convertView.findViewById(R.id.item_application_app_name);
				
				holder.relApp = (RelativeLayout) convertView.findViewById(R.id.item_application_app_rel);
				holder.ivCourseNew = (ImageView) convertView.findViewById(R.id.item_application_course_new);
				
				holder.tvCRName = (TextView) convertView.findViewById(R.id.item_application_classroom_name);
				holder.tvCRClass = (TextView) convertView.findViewById(R.id.item_application_classroom_level);
				holder.relClass = (RelativeLayout) convertView.findViewById(R.id.item_application_classroom_rel);
				holder.ivClassNew = (ImageView) convertView.findViewById(R.id.item_application_class_new);

				holder.llApp.setLayoutParams(new AbsListView.LayoutParams(appBlockSize, appBlockSize));

				convertView.setTag(holder);
			} else {
				holder = (ApplicationHolder) convertView.getTag();
			}
			if (viewType == ViewType.TWEET_HOMEWORK) {
				holder.relApp.setVisibility(View.VISIBLE);
				holder.relClass.setVisibility(View.GONE);
				holder.tvName.setText(ccTags.get(position).getName());
				
				if (ccTags.get(position).getIsNew() > 0) {
					holder.ivCourseNew.setVisibility(View.VISIBLE);
				}else {
					holder.ivCourseNew.setVisibility(View.GONE);
				}
			} else {
				holder.relApp.setVisibility(View.GONE);
				holder.relClass.setVisibility(View.VISIBLE);
				holder.tvCRName.setText(ccTags.get(position).getName());
				holder.tvCRClass.setText(ccTags.get(position).getLevel());
				if (ccTags.get(position).isNewNotice()) {
					holder.ivClassNew.setVisibility(View.VISIBLE);
				}else {
					holder.ivClassNew.setVisibility(View.GONE);
				}
			}
			return convertView;
		}
	}

	/**
	 * Caches the child views of one inflated cell so recycled cells skip findViewById.
	 */
	static class ApplicationHolder {
		public LinearLayout llApp;
		public ImageView ivIcon;
		public TextView tvName;
		
		public RelativeLayout relClass;
		public RelativeLayout relApp;
		public ImageView ivCourseNew;
		public ImageView ivClassNew;
		public TextView tvCRName;
		public TextView tvCRClass;
		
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
	 * dismissMsgState runs before the screen opens. key_is_have_new is added only when isNew is
	 * positive, so a zero count means the extra is absent.
	 */
	private void toNotificationView(String classroomId, int isNew) {
		dismissMsgState();
		Intent intent = new Intent(this, TweetCommonView.class);
		intent.putExtra("key_view_type", ViewType.TWEET_NOTIFIFATION.toString());
		if (isNew > 0) {
			intent.putExtra("key_is_have_new", isNew);
		}
		intent.putExtra("key_classroom_id", classroomId);
		startActivity(intent);
	}

	private void toHomeworkView(String courseId, String title, int isNew) {
		dismissMsgState();
		Intent intent = new Intent(this, TweetCommonView.class);
		intent.putExtra("key_view_type", ViewType.TWEET_HOMEWORK.toString());
		intent.putExtra("key_course_id", courseId);
		if (isNew > 0) {
			intent.putExtra("key_is_have_new", isNew);
		}
		intent.putExtra("key_course_title", title);
		startActivity(intent);
	}
	
	/**
	 * Counts the items still marked new: for homework it sums the isNew values, for notifications
	 * it counts items with isNewNotice. Only a total of zero clears the application's message
	 * state, using the homework constant for both view types. It runs after the click handler
	 * cleared the tapped item, so tapping the last new item clears the state. For example, values
	 * 0 and 3 sum to 3, and nothing is cleared.
	 */
	private void dismissMsgState() {
		int noticeCount = 0;
		for (CCTagDTO ccTagDTO : ccTags) {
			if (viewType == ViewType.TWEET_HOMEWORK) {
				noticeCount += ccTagDTO.getIsNew();
			}
			if (viewType == ViewType.TWEET_NOTIFIFATION) {
				if (ccTagDTO.isNewNotice()) {
					noticeCount ++;
				}
			}
		}
		if (noticeCount == 0) {
			appContext.dismissMsgState(Constants.VALUE_NOTIFICATION_NEW_HOMEWORK);
		}
	}
	
	
	/**
	 * The parameter shadows the viewType field, and the enum is passed as a Serializable extra,
	 * not as its name.
	 */
	private void toTweetPubView(ViewType viewType) {
		Intent intent = new Intent(this, TweetPubView.class);
		intent.putExtra("key_tweet_type", viewType);
		startActivity(intent);
	}
	
	
	/**
	 * Only the homework view reloads, with the reload flag forcing a fetch. The spinner is not
	 * shown again, so the current grid stays visible while the fetch runs.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (viewType == ViewType.TWEET_HOMEWORK) {
			reloadCourses = true;
			loadCourses();
		}
	}

}
