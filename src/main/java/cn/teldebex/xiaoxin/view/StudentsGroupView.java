/*
 * A fragment form of the group list, hosted in Main. The same executor-to-handler load fills datas
 * and GroupAdapter, and a tap either opens the group chat or asks to forward a ChatMessageItem. It
 * hides the layout's header view and uses mainActivity as the context for the service call, the
 * dialog and the chat screen. Unlike the activity form, its handler also drops results once the
 * fragment is detached, and a failed load shows no toast. Confirming a forward closes nothing.
 */
package cn.teldebex.xiaoxin.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.view.FoxIocFragment;
import cn.teldebex.chat.core.entity.Conversation;
import cn.teldebex.tweet.exception.TweetException;
import cn.teldebex.tweet.service.TweetService;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.dialog.FoxConfirmDialog;
import cn.teldebex.xiaoxin.manager.dto.ForumDTO;
import cn.teldebex.xiaoxin.model.ChatMessageItem;
import cn.teldebex.xiaoxin.model.ConversationItem;
import cn.teldebex.xiaoxin.utils.UIUtils;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.RefreshListView;

import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.tool.HttpUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class StudentsGroupView extends FoxIocFragment implements
		RefreshListView.OnTaskDoingListener, AdapterView.OnItemClickListener {
	private RefreshListView mListView;
	private ArrayList<ForumDTO> datas = new ArrayList<ForumDTO>();
	/**
	 * Kept from onCreateView for GroupAdapter to inflate rows; it is assigned before the adapter
	 * is created and attached.
	 */
	private FoxLayoutInflater inflater;
	private GroupAdapter adapter;
	private MyHandler mHandler = new MyHandler(this);
	/**
	 * The same what codes as the activity form; the handler acts only on these three.
	 */
	private static final int VIEW_DATAS_REFRESH = 1;
	// 请求数据失败
	private static final int VIEW_LOAD_FAIL = -1;
	// 网络错误
	private static final int NETWORK_ERROR = 0;
	private AppContext appContext;
	@Inject
	public HttpUtils httpUtils;

	private String viewFlag;
	
	private FoxConfirmDialog forwardDialog;

	private ChatMessageItem forwardContent;

	@Inject
	private TweetService tweetService;

	/**
	 * Set from getActivity() in onCreateView. The cast requires the host to be Main, or a
	 * ClassCastException is thrown there.
	 */
	private Main mainActivity;

	@Override
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.students_group_layout, null);
		appContext = (AppContext) getActivity().getApplication();
		this.inflater = inflater;
		mainActivity = (Main) getActivity();
		// The fragment sits inside Main, so the layout's own header bar is hidden.
		view.findViewById(R.id.headerView).setVisibility(View.GONE);
		mListView = (RefreshListView) view.findViewById(R.id.listView);
		adapter = new GroupAdapter();
		mListView.setAdapter(adapter);
		mListView.showHeaderView();
		// The spinner runs until the first handled result calls refreshingDataComplete.
		mListView.startLoadingAnimation();
		mListView.removeFooterView();
		mListView.setOnItemClickListener(this);
		mListView.setOnTaskDoingListener(this);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads each time the fragment resumes, which also covers returning from a chat.
		requestDatas();
	}

	static class MyHandler extends Handler {

		// 持有弱引用StudentsGroupView,GC回收时会被回收掉.
		WeakReference<StudentsGroupView> reference;

		public MyHandler(StudentsGroupView view) {
			reference = new WeakReference<StudentsGroupView>(view);
		}

		@Override
		public void handleMessage(Message msg) {
			@SuppressWarnings("unchecked")
			final StudentsGroupView view = reference.get();
			// A detached fragment is skipped as well as a collected one, because getResources
			// needs an attached host.
			if (view == null || !view.isAdded()) {
				return;
			}
			switch (msg.what) {

			// Failed or empty loads keep the old rows and only stop the refresh spinner, without a
			// toast.
			case VIEW_LOAD_FAIL:
				view.mListView.refreshingDataComplete();
				break;
			case NETWORK_ERROR:
				FoxToast.showWarning(
						view.appContext,
						view.getResources().getString(
								R.string.ex_network_error),
						Toast.LENGTH_SHORT);
				view.mListView.refreshingDataComplete();
				break;
			case VIEW_DATAS_REFRESH:
				ArrayList<ForumDTO> tempDatas = (ArrayList<ForumDTO>) msg.obj;
				// Rows are replaced, not appended: 5 groups followed by a load of 3 leave 3 rows.
				if (tempDatas != null && tempDatas.size() > 0) {
					view.datas.clear();
					view.datas.addAll(tempDatas);
					view.adapter.notifyDataSetChanged();
					view.mListView.refreshingDataComplete();
				}
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Runs on an executor thread and only posts messages to mHandler, which runs on the main
	 * thread. A null or empty list becomes VIEW_LOAD_FAIL. HttpException becomes NETWORK_ERROR.
	 * TweetException becomes VIEW_LOAD_FAIL.
	 */
	private Runnable requestDatasTask = new Runnable() {

		@Override
		public void run() {
			try {
				// The service gets the Main captured in onCreateView rather than calling
				// getActivity() from this worker thread.
				ArrayList<ForumDTO> tempDatas = tweetService.loadForumList(
						appContext.getHost().getId(), mainActivity);
				// The cache is updated before posting, so it holds even when the handler later
				// drops the message.
				if (tempDatas != null&& tempDatas.size() > 0) {
					appContext.setForumList(tempDatas);
					Message msg = new Message();
					msg.obj = tempDatas;
					msg.what = VIEW_DATAS_REFRESH;
					mHandler.sendMessage(msg);
				} else {
					mHandler.sendEmptyMessage(VIEW_LOAD_FAIL);
				}
			} catch (TweetException e) {
				mHandler.sendEmptyMessage(VIEW_LOAD_FAIL);
				e.printStackTrace();
			} catch (HttpException e) {
				mHandler.sendEmptyMessage(NETWORK_ERROR);
				e.printStackTrace();
			}
		};
	};

	// 请求网络数据
	private void requestDatas() {
		// Each call queues another run of the same task, so overlapping loads each post a result.
		appContext.getExecutor().execute(requestDatasTask);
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
		// 请求网络数据
		requestDatas();
	}

	@Override
	public void loadMoreData(RefreshListView view) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions include header rows; with one header, position 1 is datas index 0.
		int dataIndex = position - mListView.getHeaderViewsCount();
		ForumDTO dto = datas.get(dataIndex);
		// Registered before branching, so both the forward and chat paths add the conversation.
		// Its address is httpUtils.getHost() plus "xiaoxun/".
		Conversation conversation = dto.toConversation(httpUtils.getHost()
				+ "xiaoxun/", appContext.getHost().getId());
		ConversationItem conversationItem = new ConversationItem(conversation,
				0);
		appContext.addConversationItem(conversationItem);
		if (viewFlag != null && "forward_view".equals(viewFlag)
				) {
			final ForumDTO fm = datas.get(dataIndex);
			 if (fm != null) {
				 showForwardDialog(fm);
			 }
		} else {
			// Opens the chat through mainActivity with the group id as a string.
			UIUtils.toChatView(mainActivity,
					String.valueOf(datas.get(dataIndex).getId()), dto);
		}

	}

	private class GroupAdapter extends BaseAdapter {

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
			ViewHolder holder = null;
			// Reuses convertView and its tagged ViewHolder to skip the view lookup when rebinding.
			if (convertView == null) {
				convertView = inflater
						.inflate(R.layout.item_student_group, null);
				holder = new ViewHolder();
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tv_name.setText(datas.get(position).getName());
			return convertView;
		}
	}

	private static class ViewHolder {
		private TextView tv_name;
	}

	// 显示对话框
	private void showForwardDialog(final ForumDTO fm) {
		// Each call makes a new dialog and overwrites forwardDialog. It is built on mainActivity
		// because the fragment is not a Context.
		forwardDialog = new FoxConfirmDialog(mainActivity, getResources().getString(
				R.string.dialog_forward_title_info), null);
		// 隐藏提示信息
		forwardDialog.hideContentTextView();
		forwardDialog.setHasIconLayoutVisbile();

		// 动态设置对话框图标和信息
		ImageView iconImageView = forwardDialog.getIconImageView();
		TextView iconDescription = forwardDialog.getIconDescriptionView();
		iconImageView.setBackgroundResource(R.drawable.forum_group_icon);
		iconDescription.setText(fm.getName() + "");
		forwardDialog
				.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Confirm sends the flag, the ChatMessageItem and the group's id, name and
						// DTO to FleafChatView; unlike the activity form, Main stays open beneath
						// it.
						Intent intent = new Intent(mainActivity, FleafChatView.class);
						Bundle b = new Bundle();
						b.putString("ViewFlag", viewFlag);
						b.putSerializable("ForwardContent",
								forwardContent);
						intent.putExtras(b);

						intent.putExtra("key_contact_id",
								String.valueOf(fm.getId()));
						intent.putExtra("key_contact_name",
								fm.getName());
						intent.putExtra("key_forum_dto", fm);

						StudentsGroupView.this.startActivity(intent);
					}

				})
				.setOnNegativeButtonClickListener(
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								// Hides without clearing the field; only the cancel listener
								// clears it.
								forwardDialog.hide();

							}

						})
				.setPositiveButtonText(R.string.sys_delete_now)
				.setNegativeButtonText(R.string.sys_delete_cancel);

		forwardDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (forwardDialog != null) {
					forwardDialog = null;
				}
			}
		});

		forwardDialog.show();
	}
}
