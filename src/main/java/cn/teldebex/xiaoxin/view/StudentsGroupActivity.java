/*
 * Shows the forum groups for the host id in a pull-to-refresh list and, on a tap, either opens
 * that group's chat or, in forward mode, asks to forward a message to it. onResume and
 * pull-to-refresh both queue requestDatasTask on the app executor. The task loads the list through
 * tweetService, caches it in appContext and posts it to MyHandler. MyHandler then swaps the list
 * into datas and tells GroupAdapter to redraw, on the main thread. The "ViewFlag" and
 * "ForwardContent" extras read in onCreate decide whether the plus button shows and which path a
 * tap takes.
 */
package cn.teldebex.xiaoxin.view;

import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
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
import cn.teldebex.chat.core.entity.Conversation;
import cn.teldebex.tweet.exception.TweetException;
import cn.teldebex.tweet.service.TweetService;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.album.tools.UIhelper;
import cn.teldebex.xiaoxin.dialog.FoxConfirmDialog;
import cn.teldebex.xiaoxin.manager.dto.ForumDTO;
import cn.teldebex.xiaoxin.model.ConversationItem;
import cn.teldebex.xiaoxin.service.xmpp.XmppMsg;
import cn.teldebex.xiaoxin.utils.UIUtils;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.RefreshListView;
import cn.teldebex.xiaoxin.widget.ViewType;

import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.metroui.widget.RotateImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class StudentsGroupActivity extends FoxIocActivity implements
		RefreshListView.OnTaskDoingListener, AdapterView.OnItemClickListener {
	@ViewInject(id = R.id.listView)
	private RefreshListView mListView;
	private HeaderView headerView;
	/**
	 * Rows on screen. They are written only by MyHandler on the main thread and read by
	 * GroupAdapter and onItemClick.
	 */
	private ArrayList<ForumDTO> datas = new ArrayList<ForumDTO>();
	private LayoutInflater inflater;
	private GroupAdapter adapter;
	private MyHandler mHandler = new MyHandler(this);
	/**
	 * These are the Message.what values that requestDatasTask sends and MyHandler switches on; any
	 * other value falls through the switch untouched.
	 */
	private static final int VIEW_DATAS_REFRESH = 1;
	// 请求数据失败
	private static final int VIEW_LOAD_FAIL = -1;
	// 网络错误
	private static final int NETWORK_ERROR = 0;
	private AppContext appContext;
	@Inject
	public HttpUtils httpUtils;

	/**
	 * Null unless the launching intent carried "ViewFlag". The value "forward_view" hides the plus
	 * button and sends taps to the forward dialog instead of the chat.
	 */
	private String viewFlag;
	
	private FoxConfirmDialog forwardDialog;

	/**
	 * Handed on untouched to FleafChatView when a forward is confirmed; it stays null when the
	 * intent had no such extra.
	 */
	private XmppMsg forwardContent;

	@Inject
	private TweetService tweetService;

	private RotateImageView rivPlus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.students_group_layout);
		appContext = (AppContext) getApplication();
		inflater = (LayoutInflater) getSystemService(Service.LAYOUT_INFLATER_SERVICE);
		// Extras must be read before initHeaderView, which uses viewFlag to pick the plus button's
		// visibility; with the order swapped, the button would always show.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			viewFlag = b.getString("ViewFlag");
			forwardContent = (XmppMsg) b.getSerializable("ForwardContent");
		}
		initHeaderView(savedInstanceState);
		adapter = new GroupAdapter();
		mListView.setAdapter(adapter);
		// The loading animation runs until the first handled result calls refreshingDataComplete.
		mListView.showHeaderView();
		mListView.startLoadingAnimation();
		// No paging footer, since loadMoreData does nothing; only pull-to-refresh reloads.
		mListView.removeFooterView();
		mListView.setOnItemClickListener(this);
		mListView.setOnTaskDoingListener(this);

	}

	@Override
	protected void onResume() {
		// Reloads on every resume, so the list is fresh after coming back from ContactsActivity or
		// a chat.
		super.onResume();
		requestDatas();
	}

	// 初始化header的view
	private void initHeaderView(Bundle bundle) {
		headerView = new HeaderView(this, ViewType.STUDENT_GROUP);
		headerView.onCreate(bundle);
		headerView.setTitle(getResources()
				.getString(R.string.interaction_group));
		rivPlus = headerView.getRivPlus();
		if (viewFlag != null && "forward_view".equals(viewFlag)
				) {
			rivPlus.setVisibility(View.GONE);
		} else {
			rivPlus.setVisibility(View.VISIBLE);
		}
		rivPlus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Users passing OperAuthorVerify go to ContactsActivity in "group_view" mode with
				// request code 0. Its result is not read here, because onResume reloads the list
				// when this activity returns. Other users get the join-class dialog.
				if (appContext.OperAuthorVerify()) {
					Intent intent = new Intent();
					Bundle b = new Bundle();
					b.putString("ViewFlag",
							"group_view");
					intent.putExtras(b);
					intent.setClass(appContext, ContactsActivity.class);
					startActivityForResult(intent, 0);
				} else {
					UIhelper.showJoinClassDialog(StudentsGroupActivity.this,
							null);
				}
			}
		});
	}

	// 请求网络数据
	private void requestDatas() {
		// Each call queues another run of the same Runnable, so overlapping refreshes can each
		// post a result, and the last one handled decides the rows.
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

	class GroupAdapter extends BaseAdapter {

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
			// Rows reuse convertView and its tagged ViewHolder, so the name TextView is looked up
			// once per inflated row rather than on every bind.
			ViewHolder holder = null;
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

	static class ViewHolder {
		private TextView tv_name;
	}

	static class MyHandler extends Handler {

		// 持有弱引用StudentsGroupActivity,GC回收时会被回收掉.
		WeakReference<StudentsGroupActivity> reference;

		public MyHandler(StudentsGroupActivity activity) {
			reference = new WeakReference<StudentsGroupActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			@SuppressWarnings("unchecked")
			final StudentsGroupActivity activity = reference.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {

			// Empty or failed loads keep the old rows, show a short no-data toast and stop the
			// refresh spinner.
			case VIEW_LOAD_FAIL:
				FoxToast.showToast(activity.appContext, activity
						.getResources().getString(R.string.no_data_msg),
						Toast.LENGTH_SHORT);
				activity.mListView.refreshingDataComplete();
				break;
			case NETWORK_ERROR:
				FoxToast.showWarning(activity.appContext, activity
						.getResources().getString(R.string.ex_network_error),
						Toast.LENGTH_SHORT);
				activity.mListView.refreshingDataComplete();
				break;
			case VIEW_DATAS_REFRESH:
				ArrayList<ForumDTO> tempDatas = (ArrayList<ForumDTO>) msg.obj;
				// Replaces rather than appends: refreshing from 5 groups to 3 leaves 3 rows.
				// addAll copies the references, so a later clear of datas leaves the list cached
				// in appContext intact.
				if (tempDatas != null && tempDatas.size() > 0) {
					activity.datas.clear();
					activity.datas.addAll(tempDatas);
					activity.adapter.notifyDataSetChanged();
					activity.mListView.refreshingDataComplete();
				}
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Runs on an executor thread, so it never touches views. Results go to mHandler, which runs on
	 * the main thread because the field is set while the activity is constructed. A null or empty
	 * list becomes VIEW_LOAD_FAIL. HttpException becomes NETWORK_ERROR. TweetException becomes
	 * VIEW_LOAD_FAIL.
	 */
	private Runnable requestDatasTask = new Runnable() {

		@Override
		public void run() {
			try {
				// The list is cached in appContext before it is posted. The cache is therefore
				// updated even if the activity has been collected and MyHandler drops the message.
				ArrayList<ForumDTO> tempDatas = tweetService.loadForumList(
						appContext.getHost().getId(), StudentsGroupActivity.this);
				if (tempDatas !=null && tempDatas.size() > 0) {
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
		// List positions count header rows first; with one header view, a tap at position 1 maps
		// to datas index 0.
		int dataIndex = position - mListView.getHeaderViewsCount();
		ForumDTO dto = datas.get(dataIndex);
		// The conversation is built from the group and registered in appContext before branching,
		// so it is added on both the forward and the chat path. Its base address is
		// httpUtils.getHost() plus "xiaoxun/".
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
			// Normal mode opens the group chat keyed by the group id as a string.
			UIUtils.toChatView(this, String.valueOf(datas.get(dataIndex)
					.getId()), dto);
		}

	}

	// 显示对话框
	private void showForwardDialog(final ForumDTO fm) {
		// Builds a new dialog on every call and overwrites forwardDialog. Its confirm and cancel
		// buttons take the sys_delete_now and sys_delete_cancel texts.
		forwardDialog = new FoxConfirmDialog(this, getResources().getString(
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

						// Confirm passes the flag, the message and the group's id, name and DTO to
						// FleafChatView, then finishes so Back does not return to this picker.
						Intent intent = new Intent(StudentsGroupActivity.this, FleafChatView.class);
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

						StudentsGroupActivity.this.startActivity(intent);
						finish();
					}

				})
				.setOnNegativeButtonClickListener(
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								// Cancel only hides the dialog and keeps the field; only the
								// cancel listener below clears it.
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
