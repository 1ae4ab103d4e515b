/*
 * Shows the signed-in user a paged list of homework, micro-lesson and quiz notices, and lets them
 * open one or delete it with a long press. onCreate sets up the RefreshListView and adapter, then
 * starts the same page-one task that pull-to-refresh uses. Each Runnable runs on the app executor,
 * calls TweetService and reports back only by posting a message code to mHandler. mHandler alone
 * changes datas and updates the list. The tasks and the handler share currentPage, isExistMoreData
 * and mDelPosition, and mDelPosition must be set by a long press before the dialog starts a
 * delete.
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
import cn.teldebex.tweet.service.TweetService;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.adapter.ListDialogAdapter;
import cn.teldebex.xiaoxin.common.ExecutorProxy;
import cn.teldebex.xiaoxin.dialog.FoxListViewDialog;
import cn.teldebex.xiaoxin.enums.ExamMessageEnum;
import cn.teldebex.xiaoxin.manager.dto.ExamMessageDTO;
import cn.teldebex.xiaoxin.model.TagItem;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.RefreshListView;

import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.exception.HttpException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 测验类消息列表页面
 * 
 */
public class ExamMessagesActivity extends FoxIocActivity implements
		RefreshListView.OnTaskDoingListener {

	/**
	 * Message codes posted by the tasks to mHandler; NETWORK_ERROR (-1) and the delete codes (3,
	 * 4) do not clash with the chained 0..2 values, so the switch can tell every outcome apart.
	 */
	private final static int REFRESH_SUCCESS = 0;
	private final static int REFRESH_MORE_SUCCESS = REFRESH_SUCCESS + 1;
	private final static int REFRESH_ERROR = REFRESH_MORE_SUCCESS + 1;
	private final static int NETWORK_ERROR = -1;
	private final static int DELETE_SUCCESS = 3;
	private final static int DELETE_ERROR = 4;

	private HeaderView mHeaderView;
	@ViewInject(id = R.id.listView)
	private RefreshListView mListView;
	private LayoutInflater inflater;
	private AppContext mAppContext;
	private Resources res;
	private boolean isStudent;
	private boolean isTeacher;

	/**
	 * Page size; a page returning more than LIMIT - 1 rows (15 or more) is taken to mean another
	 * page may exist.
	 */
	private final static int LIMIT = 15;// 每次加载数量
	/**
	 * One-based page number: set to 1 by a refresh and advanced by each load-more.
	 */
	private int currentPage = 1;
	/**
	 * Written by the worker tasks and read by refreshFooter once the handler delivers a result.
	 */
	private boolean isExistMoreData = true;
	/**
	 * Backing list for the adapter; only the handler adds, clears or removes entries.
	 */
	private ArrayList<ExamMessageDTO> datas = new ArrayList<ExamMessageDTO>();
	private ExamMessageAdapter adapter;
	/**
	 * Created during construction, so it handles messages on the thread that built the activity.
	 */
	private mHandler mHandler = new mHandler(this);

	private ExecutorProxy proxy;
	private FoxListViewDialog dialogOperater;

	@Inject
	private TweetService tweetService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exam_messages_layout);

		// Role flags are read once here; navigation targets and row wording depend on them.
		mAppContext = (AppContext) getApplication();
		res = mAppContext.getResources();
		isStudent = mAppContext.getHost().isStudent();
		isTeacher = mAppContext.getHost().isTeacher();
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		initHeaderView(savedInstanceState);
		initDeleteDialog();

		// The header loading animation runs during the first load, which is the same request a
		// pull-to-refresh makes.
		mListView.showHeaderView();
		mListView.startLoadingAnimation();
		mListView.removeFooterView();
		mListView.setOnTaskDoingListener(this);
		mListView.setOnItemClickListener(new mOnItemClickListener());
		mListView.setOnItemLongClickListener(new mOnItemLongClickListener());
		adapter = new ExamMessageAdapter();
		mListView.setAdapter(adapter);

		requestDatas();
	}

	/**
	 * 初始化头部view
	 * 
	 * @param savedInstanceState
	 */
	private void initHeaderView(Bundle savedInstanceState) {
		mHeaderView = new HeaderView(this);
		mHeaderView.onCreate(savedInstanceState);
		mHeaderView.setTitle(R.string.view_title_exam_message);

		mHeaderView.getRivBack().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ExamMessagesActivity.this.finish();
			}
		});
	}

	/**
	 * 刷新列表数据
	 */
	private void refreshHeader() {
		// Stops the pull-to-refresh animation and redraws the rows from datas.
		mListView.refreshingDataComplete();
		adapter.notifyDataSetChanged();
	}

	/**
	 * 设置footer是否存在更多的数据
	 */
	private void refreshFooter() {
		// Depends on isExistMoreData having been set by the task that produced the current result.
		if (isExistMoreData) {
			mListView.setExistMoreData(true);
			mListView.loadMoreDataComplete();
		} else {
			mListView.noMoreDataToBeLoaded();
		}
	}

	// 跳到作业
	private void gotoHomeWork(ExamMessageDTO examMessage) {
		Intent intent = new Intent();
		Bundle b = new Bundle();
		// Students and teachers open different screens, and each screen receives its own set of
		// extras.
		if (isStudent) {
			intent.setClass(mAppContext, HomeWorkContentActivity.class);
			b.putInt("Star", examMessage.getStar());
			b.putString("HomeWorkId", examMessage.getId());
		} else if (isTeacher) {
			intent.setClass(mAppContext, HWStudentWorksActivity.class);
			b.putString("HomeWorkId", examMessage.getId());
			b.putString("HeaderTitle", examMessage.getTitle());
			b.putBoolean("MsgNotification", true);
		}
		intent.putExtras(b);
		startActivity(intent);
	}

	// 跳到微课
	private void gotoWeikePlayer(ExamMessageDTO examMessage) {
		Intent intent = new Intent();
		intent.setClass(mAppContext, ContainFragment.class);
		Bundle b = new Bundle();
		b.putString("MicroId", examMessage.getId());
		b.putInt("PubWeiKe", 2);
		intent.putExtras(b);
		startActivity(intent);
	}

	// 跳到测验
	private void gotoExamQuestionView(ExamMessageDTO examMessage) {
		Intent intent = new Intent();
		Bundle b = new Bundle();
		// Both roles receive the parcelled ExamDTO; teachers also get the title for the header.
		b.putParcelable("ExamDTO", examMessage.toExamDTO());
		if (isStudent) {
			intent.setClass(mAppContext, ExamQuestionView.class);
		} else if (isTeacher) {
			b.putString("HeaderTitle", examMessage.getTitle());
			intent.setClass(mAppContext, ExamStdsView.class);
		}
		intent.putExtras(b);
		startActivity(intent);
	}
	
	/**
	 * 长按某条消息的弹出框
	 */
	private void initDeleteDialog() {
		List<TagItem> operationsList = new ArrayList<TagItem>();
		// The dialog offers one option, so any click in it is handled as delete.
		operationsList.add(new TagItem(getString(R.string.view_conversation_delete)));
		ListDialogAdapter adtOperations = new ListDialogAdapter(operationsList,
				false, this, false);
		dialogOperater = new FoxListViewDialog(this,
				R.string.view_conversation_operation, adtOperations);
		dialogOperater.setOnDialogDisplayListener(
				new FoxListViewDialog.OnDialogDisplayListener() {

					@Override
					public void onDialogShow() {
						dialogOperater.flush();
					}

					@Override
					public void onDialogHide() {
					}
				}).setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The delete request runs on the executor; the dialog closes without waiting for
				// the result.
				deleteItemMessage();
				dialogOperater.hide();
			}

		});
	}

	private void requestDatas() {
		getExecutor().execute(requestDatasTask);
	}

	private ExecutorProxy getExecutor() {
		// Fetched lazily on first use and then cached.
		if (proxy == null)
			proxy = AppContext.getInstance().getExecutor();
		return proxy;
	}

	private void requestMoreDatas() {
		getExecutor().execute(requestMoreDatasTask);
	}

	private void deleteItemMessage() {
		getExecutor().execute(deleteMessageTask);
	}

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return this.getClass();
	}

	@Override
	public void refreshingData(RefreshListView view) {
		requestDatas();
	}

	@Override
	public void loadMoreData(RefreshListView view) {
		requestMoreDatas();
	}

	private Runnable requestDatasTask = new Runnable() {
		@Override
		public void run() {
			// A refresh always restarts from the first page.
			currentPage = 1;
			try {
				// Reset before the call, so a thrown exception leaves the footer in its
				// no-more-data state.
				isExistMoreData = false;
				ArrayList<ExamMessageDTO> tempDatas = tweetService
						.loadExamMessages(mAppContext.getHost().getId(),
								currentPage, LIMIT, mAppContext);
				if (tempDatas != null && tempDatas.size() > 0) {
					// For example, 15 rows gives true and 9 rows gives false.
					if (tempDatas.size() > LIMIT - 1) {
						isExistMoreData = true;
					} else {
						isExistMoreData = false;
					}
					Message msg = new Message();
					msg.what = REFRESH_SUCCESS;
					msg.obj = tempDatas;
					mHandler.sendMessage(msg);
				} else {
					// A null or empty first page sends REFRESH_ERROR, which leaves datas
					// uncleared, so the old rows stay on screen.
					mHandler.sendEmptyMessage(REFRESH_ERROR);
				}
			} catch (TweetException e) {
				mHandler.sendEmptyMessage(NETWORK_ERROR);
				e.printStackTrace();
			} catch (HttpException e) {
				mHandler.sendEmptyMessage(NETWORK_ERROR);
				e.printStackTrace();
			}
		}
	};

	private Runnable requestMoreDatasTask = new Runnable() {
		@Override
		public void run() {
			// The page advances before the request; a TweetException steps it back so the next
			// load-more asks for the same page again.
			currentPage++;
			try {
				isExistMoreData = false;
				ArrayList<ExamMessageDTO> tempDatas = tweetService
						.loadExamMessages(mAppContext.getHost().getId(),
								currentPage, LIMIT, mAppContext);
				if (tempDatas != null && tempDatas.size() > 0) {
					if (tempDatas.size() > LIMIT - 1) {
						isExistMoreData = true;
					} else {
						isExistMoreData = false;
					}
					Message msg = new Message();
					msg.what = REFRESH_MORE_SUCCESS;
					msg.obj = tempDatas;
					mHandler.sendMessage(msg);
				} else {
					isExistMoreData = false;
					mHandler.sendEmptyMessage(REFRESH_ERROR);
				}
			} catch (TweetException e) {
				currentPage--;
				mHandler.sendEmptyMessage(NETWORK_ERROR);
				e.printStackTrace();
			} catch (HttpException e) {
				// Here currentPage stays advanced and the footer is marked as having no more data.
				isExistMoreData = false;
				mHandler.sendEmptyMessage(NETWORK_ERROR);
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Index into datas with list header rows already subtracted; set by the long press, then read
	 * by the delete task and by the DELETE_SUCCESS branch.
	 */
	private int mDelPosition;
	private Runnable deleteMessageTask = new Runnable() {

		@Override
		public void run() {
			try {
				String result = tweetService.deleteExamMessage(mAppContext
						.getHost().getId(),
						datas.get(mDelPosition).getNid(), mAppContext);
				if("true".equals(result)){
					mHandler.sendEmptyMessage(DELETE_SUCCESS);
				}else{
					mHandler.sendEmptyMessage(DELETE_ERROR);
				}
			} catch (TweetException e) {
				mHandler.sendEmptyMessage(DELETE_ERROR);
				e.printStackTrace();
			} catch (HttpException e) {
				mHandler.sendEmptyMessage(DELETE_ERROR);
				e.printStackTrace();
			}
		}
	};

	class ExamMessageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				// A view is inflated only when none is recycled; the holder is stored in its tag
				// so lookups happen once per view.
				convertView = inflater.inflate(R.layout.item_exam_message, null);
				holder.img_type_icon = (ImageView) convertView
						.findViewById(R.id.img_type_icon);
				holder.img_type_icon_dot = (ImageView) convertView
						.findViewById(R.id.img_type_icon_dot);
				holder.tv_des = (TextView) convertView.findViewById(R.id.tv_des);
				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tv_name.setText(datas.get(position).getTitle() + "");
			// The dateline is multiplied by 1000L to turn seconds into milliseconds, for example 1
			// becomes 1000; the long literal keeps the product from overflowing int.
			holder.tv_date.setText(DateUtils.getDateToStr(datas.get(position).getDateline()*1000L));

			// A readed value of 0 shows the unread dot; INVISIBLE keeps the dot's space so the row
			// layout does not shift.
			if (datas.get(position).getReaded() == 0) {
				holder.img_type_icon_dot.setVisibility(View.VISIBLE);
			} else {
				holder.img_type_icon_dot.setVisibility(View.INVISIBLE);
			}

			ExamMessageEnum type = datas.get(position).getType();
			if (ExamMessageEnum.course_homework.equals(type)) {
				holder.img_type_icon.setBackgroundResource(R.drawable.item_homework_message_icon);
			} else if (ExamMessageEnum.course_media.equals(type)) {
				holder.img_type_icon.setBackgroundResource(R.drawable.item_weike_message_icon);
			} else if (ExamMessageEnum.course_quiz.equals(type)) {
				holder.img_type_icon.setBackgroundResource(R.drawable.item_exam_message_icon);
			}

			// Student rows start with the sender name; teacher rows use fixed strings. Both end
			// with the type label.
			if (isStudent) {
				holder.tv_des.setText(datas.get(position).getName()
						+ getResources().getString(
								R.string.tv_send_someone_send)
						+ getMessageType(datas.get(position).getType()));
			} else {
				holder.tv_des.setText(getResources().getString(
						R.string.tv_send_someone)
						+ getResources().getString(
								R.string.tv_send_someone_submit)
						+ getMessageType(datas.get(position).getType()));
			}

			return convertView;
		}
	}
	
	class mOnItemLongClickListener implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Subtracting the header rows maps a list position to a data index, for example
			// position 3 with one header gives index 2.
			mDelPosition = position - mListView.getHeaderViewsCount();
			dialogOperater.show();
			// Returning true consumes the long press, so the item click handler does not also run.
			return true;
		}
	}

	private static class mHandler extends Handler {

		WeakReference<ExamMessagesActivity> reference = null;

		public mHandler(ExamMessagesActivity activity) {
			reference = new WeakReference<ExamMessagesActivity>(activity);
		}

		@SuppressWarnings("incomplete-switch")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The weak reference may already be cleared if the activity has been collected; the
			// message is then dropped.
			final ExamMessagesActivity activity = reference.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case REFRESH_SUCCESS:
				// A refresh replaces the list, while load-more below appends to it.
				activity.datas.clear();
				activity.datas.addAll((ArrayList<ExamMessageDTO>) msg.obj);
				activity.refreshHeader();
				activity.refreshFooter();
				break;
			case REFRESH_MORE_SUCCESS:
				activity.datas.addAll((ArrayList<ExamMessageDTO>) msg.obj);
				activity.adapter.notifyDataSetChanged();
				activity.refreshFooter();
				break;
			case REFRESH_ERROR:
				// The error paths still stop the refresh and footer animations before showing a
				// toast.
				activity.refreshHeader();
				activity.refreshFooter();
				FoxToast.showToast(activity.mAppContext,
						activity.getString(R.string.no_data_msg),
						Toast.LENGTH_SHORT);
				break;
			case NETWORK_ERROR:
				activity.refreshHeader();
				activity.refreshFooter();
				FoxToast.showWarning(activity.mAppContext,
						activity.res.getString(R.string.ex_network_error),
						Toast.LENGTH_SHORT);
				break;
			case DELETE_SUCCESS:
				// Removes the entry at the index recorded by the long press, then redraws.
				activity.datas.remove(activity.mDelPosition);
				activity.adapter.notifyDataSetChanged();
				break;
			case DELETE_ERROR:
				FoxToast.showWarning(activity.mAppContext,
						activity.res.getString(R.string.del_weike_comment_error),
						Toast.LENGTH_SHORT);
				break;
			}
		}
	}

	static class ViewHolder {
		private ImageView img_type_icon;
		private ImageView img_type_icon_dot;
		private TextView tv_des;
		private TextView tv_name;
		private TextView tv_date;
	}

	/**
	 * Maps a message type to its label; any other type gives null.
	 */
	private String getMessageType(ExamMessageEnum examType) {
		String typeStr = null;
		if (ExamMessageEnum.course_homework.equals(examType)) {
			typeStr = getResources().getString(R.string.hw_homework_title);
		} else if (ExamMessageEnum.course_media.equals(examType)) {
			typeStr = getResources().getString(R.string.titile_header);
		} else if (ExamMessageEnum.course_quiz.equals(examType)) {
			typeStr = getResources().getString(R.string.titile_exam_header);
		}
		return typeStr;
	}

	private class mOnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The same header offset as the long-press handler turns the clicked position into a
			// datas index.
			int mPosition = position - mListView.getHeaderViewsCount();
			ExamMessageDTO examMessage = datas.get(mPosition);
			// The message is marked read locally and redrawn before navigating, so the unread dot
			// disappears without another request.
			examMessage.setReaded(1);
			adapter.notifyDataSetChanged();
			ExamMessageEnum examType = examMessage.getType();
			if (ExamMessageEnum.course_homework.equals(examType)) {
				gotoHomeWork(examMessage);
			} else if (ExamMessageEnum.course_media.equals(examType)) {
				gotoWeikePlayer(examMessage);
			} else if (ExamMessageEnum.course_quiz.equals(examType)) {
				gotoExamQuestionView(examMessage);
			}
		}
	}
}
