/*
 * Wraps a full-width search Dialog whose keyword box filters contacts through a
 * SearchFilterAdapter and whose result taps are routed by the caller's configuration. A
 * constructor stores context, handler, app context and optionally a view flag, member cache,
 * forward payload or host, then builds the dialog. activity must be set before the adapter calls
 * back, because searchCallback refreshes the list through it. Searching happens on editor actions,
 * and every dismissal posts an empty message 0 to the caller's handler. Picking a result either
 * returns it to the activity, hands it to a listener, forwards a message or opens a chat.
 */
package cn.teldebex.xiaoxin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.teldebex.chat.core.entity.Conversation;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.adapter.SearchFilterAdapter;
import cn.teldebex.xiaoxin.manager.dto.ForumDTO;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.model.ContactItem;
import cn.teldebex.xiaoxin.model.ConversationItem;
import cn.teldebex.xiaoxin.service.xmpp.XmppMsg;
import cn.teldebex.xiaoxin.utils.UIUtils;
import cn.teldebex.xiaoxin.view.ClassCourseChooseActivity;
import cn.teldebex.xiaoxin.view.FleafChatView;

import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.tool.HttpUtils;

import java.util.ArrayList;

public class SearchDialog {
	/**
	 * Status values compared against ContactItem.getStatus() when no view flag claims a tapped
	 * result.
	 */
	private static final String TYPE_PERSON = "person";
	private static final String TYPE_NOTICE = "notice";
	private static final String TYPE_FORUM = "forum";
	private Dialog searchdialog;
	private Activity activity;
	private EditText et_search;
	private Button btn_cancel;
	private ImageButton ib_clear;
	private ListView searchList;
	private RelativeLayout result_layout;
	private TextView no_result;
	private Context context;
	private Handler handler;
	private SearchFilterAdapter adapter;
	private LoadContactsListener loadContactsListener;
	private AppContext appc;
	/**
	 * Caller mode flag; the code compares it with notice_contancts, group_view,
	 * group_members_view, group_info_view and forward_view, and null falls through to status-based
	 * handling.
	 */
	private String viewFlag;
	/**
	 * Member ids handed to the adapter's filter overloads for contacts-view searches.
	 */
	private ArrayList<Long> cacheHasMembers;
	private boolean isPubNot = false;
	private boolean isFromContactsView = false;
	private boolean isFromCreateGroup = false;
	private FoxConfirmDialog forwardDialog;
	/**
	 * Message payload sent on forward confirm; stays null unless the six-argument constructor was
	 * used.
	 */
	private XmppMsg forwardContent;

	private BitmapManager bitmapManager;

	private onCheckedContactListener monCheckedContactListener = null;

	/**
	 * Each constructor must assign context, handler and appc before initdialog, which inflates
	 * with context, builds the adapter with appc and captures handler in the dismiss listener.
	 */
	public SearchDialog(Context context, Handler handler, AppContext appc) {
		super();
		this.context = context;
		this.handler = handler;
		this.appc = appc;
		initdialog();
		bitmapManager = new BitmapManager(BitmapFactory.decodeResource(appc.getResources(), R.drawable.photo_default));
	}

	public SearchDialog(Context context, Handler handler, AppContext appc, String viewFlag, ArrayList<Long> cacheHasMembers) {
		super();
		this.context = context;
		this.handler = handler;
		this.appc = appc;
		this.viewFlag = viewFlag;
		this.cacheHasMembers = cacheHasMembers;
		initdialog();
		bitmapManager = new BitmapManager(BitmapFactory.decodeResource(appc.getResources(), R.drawable.photo_default));

	}

	public SearchDialog(Context context, Handler handler, AppContext appc, String viewFlag, ArrayList<Long> cacheHasMembers, XmppMsg forwardContent) {
		super();
		this.context = context;
		this.handler = handler;
		this.appc = appc;
		this.viewFlag = viewFlag;
		this.cacheHasMembers = cacheHasMembers;
		this.forwardContent = forwardContent;
		initdialog();
		bitmapManager = new BitmapManager(BitmapFactory.decodeResource(appc.getResources(), R.drawable.photo_default));
	}

	/**
	 * Only this constructor sets host, which is later passed to toConversation; the others leave
	 * it null.
	 */
	public SearchDialog(Context context, String host, Handler handler, AppContext appc) {
		super();
		this.context = context;
		this.handler = handler;
		this.appc = appc;
		this.host = host;
		initdialog();
		bitmapManager = new BitmapManager(BitmapFactory.decodeResource(appc.getResources(), R.drawable.photo_default));
	}

	/**
	 * Receives the tapped item in group and notice flows; the notice flow passes the item id and a
	 * null item.
	 */
	public interface onCheckedContactListener {
		public void onChecked(String contactName, String contactId, ContactItem c);
	}

	public onCheckedContactListener getOnCheckedContactListener() {
		return monCheckedContactListener;
	}

	public void setOnCheckedContactListener(onCheckedContactListener monCheckedContactListener) {
		this.monCheckedContactListener = monCheckedContactListener;
	}

	public String host;

	/**
	 * 从公告栏选择联系人后需要返回到上级界面
	 * 
	 * @param c
	 * @param isPubNot
	 */
	public void setResultActivity(Activity c, boolean isPubNot) {
		this.activity = c;
		this.isPubNot = isPubNot;
	}

	/**
	 * isFromContactsView both selects the filter overload and suppresses the contact-loading
	 * callback on search.
	 */
	public void setActivity(Activity c, boolean isFromContactsView) {
		this.activity = c;
		this.isFromContactsView = isFromContactsView;
	}

	public void setFromCreateGroup(boolean is) {
		this.isFromCreateGroup = is;
	}

	/**
	 * The adapter is given this handler; on any message it refreshes the list on the UI thread and
	 * shows no_result only when the result list is empty.
	 */
	private Handler searchCallback = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					adapter.notifyDataSetChanged();
					if (adapter.getAdapterList().size() == 0) {
						no_result.setVisibility(View.VISIBLE);
					} else {
						no_result.setVisibility(View.GONE);
					}
				}
			});
			return false;
		}
	});
	// 关闭searchdialog
	public void dismiss() {
		if (searchdialog != null)
			searchdialog.dismiss();
	}

	// 清除输入框中的文字
	public void clearData() {
		// Resets the search state: empty text, hidden clear button and, if present, an emptied
		// adapter.
		et_search.setText("");
		ib_clear.setVisibility(View.GONE);
		if (adapter != null) {
			adapter.clearData();
		}
	}

	// 显示searchdialog
	public void show() {
		if (searchdialog != null)
			searchdialog.show();
	}

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Tapping the result area closes the dialog only when the result list is empty and the
			// no-result hint is hidden, meaning no search is on screen.
			case R.id.result_layout:

				if (adapter != null) {
					if (adapter.getAdapterList().size() == 0) {
						if (!no_result.isShown()) {
							clearData();
							dismiss();
						}
					}
				}

				break;
			case R.id.btn_cancel_search:
				clearData();
				dismiss();
				break;
			case R.id.ib_clear_text:
				et_search.setText("");
				break;
			default:
				break;
			}

		}
	};

	/**
	 * 加载联系人的监听事件
	 */
	public interface LoadContactsListener {
		public void onLoadContactsListener();
	}

	public void setLoadContactsListener(LoadContactsListener listener) {
		this.loadContactsListener = listener;
	}

	public SearchFilterAdapter getSearchAdapter() {
		return adapter;
	}

	// 初始化dialog
	private void initdialog() {
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_search, null);
		searchdialog = new Dialog(context, R.style.dialog);
		searchdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		searchdialog.setContentView(view);

		// Outside touches dismiss, which still posts message 0 through the dismiss listener but
		// skips clearData.
		searchdialog.setCanceledOnTouchOutside(true);
		Window win = searchdialog.getWindow();
		WindowManager.LayoutParams lp = win.getAttributes();

		win.setWindowAnimations(R.style.seacherAnimation); // 添加动画
		win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		et_search = (EditText) view.findViewById(R.id.et_search_keyword);
		btn_cancel = (Button) view.findViewById(R.id.btn_cancel_search);
		ib_clear = (ImageButton) view.findViewById(R.id.ib_clear_text);
		searchList = (ListView) view.findViewById(R.id.searchList);
		no_result = (TextView) view.findViewById(R.id.no_result);
		result_layout = (RelativeLayout) view.findViewById(R.id.result_layout);

		searchdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {
				// Every dismissal path, including item taps, the cancel button and back, notifies
				// the caller with an empty message whose what is 0.
				handler.sendEmptyMessage(0);
			}
		});
		searchdialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Back clears and closes the search itself; returning false still lets the dialog
				// process the key.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					clearData();
					dismiss();
				}
				return false;
			}
		});
		btn_cancel.setVisibility(View.VISIBLE);
		ib_clear.setOnClickListener(clickListener);
		btn_cancel.setOnClickListener(clickListener);
		result_layout.setOnClickListener(clickListener);

		adapter = new SearchFilterAdapter(context, appc, searchCallback);
		searchList.setAdapter(adapter);

		// Filtering runs only on an editor action such as the keyboard's search key, not on each
		// keystroke.
		et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// 获取到搜索框的信息
				String s = v.getText().toString();
				// 判断如果不为空,则显示清空文本图标
				if (s != null && s.length() > 0) {
					if (loadContactsListener != null && !isFromContactsView) {// 当通过其他入口进入时，还需要加载通讯录列表
						loadContactsListener.onLoadContactsListener();
					}
					searchList.setVisibility(View.VISIBLE);
					ib_clear.setVisibility(View.VISIBLE);
					// Branch order matters: the notice flag wins; otherwise outside the contacts
					// view the plain filter runs; inside it, create-group mode takes the
					// three-argument overload and all else the four-argument one. E.g. from the
					// contacts view with isFromCreateGroup false and viewFlag group_view, the
					// four-argument call runs.
					if ("notice_contancts".equals(viewFlag)) {
						adapter.setFilterKeywords(s.toString(), 0);
					} else if (!isFromContactsView) {
						adapter.setFilterKeywords(s.toString());
					} else if (isFromCreateGroup && isFromContactsView) {
						adapter.setFilterKeywords(s.toString(), isFromCreateGroup, cacheHasMembers);
					} else {
						adapter.setFilterKeywords(s.toString(), isPubNot, isFromContactsView, cacheHasMembers);
					}
				} else {
					// An empty query empties the adapter and hides both the list and the no-result
					// hint.
					ib_clear.setVisibility(View.GONE);
					if (adapter != null) {
						adapter.clearData();
					}
					if (searchList.isShown()) {
						searchList.setVisibility(View.GONE);
					}
					no_result.setVisibility(View.GONE);
				}

				return false;
			}
		});
		searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps on an empty list are ignored; the dialog is dismissed before dispatch, so
				// message 0 is posted to the caller's handler before the result is handled.
				if (adapter != null && adapter.getAdapterList().size() > 0) {
					dismiss();
					final ContactItem contactItem = adapter.getAdapterList().get(position);
					// Picker mode: the id travels back as key_contact_id and the activity closes,
					// whatever the view flag.
					if (isPubNot) {
						Intent intent = new Intent();
						intent.putExtra("key_contact_id", contactItem.getId());
						activity.setResult(Activity.RESULT_OK, intent);
						activity.finish();
					} else {

						if (contactItem != null) {
							String type = contactItem.getStatus();
							// Group screens receive the group name, uid and full item through the
							// listener; with no listener set the tap only closes the search.
							if (viewFlag != null && ("group_view".equals(viewFlag) || "group_members_view".equals(viewFlag) || "group_info_view".equals(viewFlag))) {
								if (monCheckedContactListener != null) {
									monCheckedContactListener.onChecked(contactItem.getGroupName(), contactItem.getUid(), contactItem);
								}
							} else if (viewFlag != null && "notice_contancts".equals(viewFlag)) {
								if (monCheckedContactListener != null) {
									monCheckedContactListener.onChecked(contactItem.getGroupName(), contactItem.getId(), null);
								}
							} else if (viewFlag != null && "forward_view".equals(viewFlag)) {
								showForwardDialog(contactItem);
							} else {
								// Without a matching view flag the item's status picks the target;
								// a status other than the three known types opens nothing, and a
								// null status opens a chat by id using context instead of
								// activity.
								if (type != null) {
									if (TYPE_PERSON.equals(type)) { // 个人
										// The conversation is registered with the app context
										// before the chat screen opens.
										Conversation conversation= contactItem.toConversation(host);
										ConversationItem conversationItem = new ConversationItem(conversation, ConversationItem.CONVERSATION_TYPE_NORMAL);
										appc.addConversationItem(conversationItem);
										UIUtils.toChatView(activity, contactItem.getUid(),contactItem.getName());
									} else if (TYPE_NOTICE.equals(type)) { // 公告
										Intent intent = new Intent(activity, ClassCourseChooseActivity.class);
										intent.putExtra("key_view_type", "TWEET_NOTIFIFATION");
										activity.startActivity(intent);
									} else if (TYPE_FORUM.equals(type)) { // 论坛
										Conversation conversation= contactItem.toConversation(host);
										ConversationItem conversationItem = new ConversationItem(conversation, ConversationItem.CONVERSATION_TYPE_NORMAL);
										appc.addConversationItem(conversationItem);
										// The forum chat is opened with a DTO whose id and field
										// id are parsed as longs from the item.
										ForumDTO dto = new ForumDTO();
										dto.setId(Long.valueOf(contactItem.getForumId()));
										dto.setFieldId(Long.valueOf(contactItem.getFieldId()));
										UIUtils.toChatView(activity,contactItem.getForumId(), dto);
									}
								} else {
									UIUtils.toChatView(context, contactItem.getId(),contactItem.getName());
								}
							}
						}
					}
					// Runs after every dispatched tap, resetting text and adapter even when the
					// activity is already finishing.
					clearData();
				}
			}
		});
		// Width is applied last so the dialog spans the full display width from getWidth.
		lp.width = getWidth();
		win.setAttributes(lp);
	}

	/**
	 * 显示提示框
	 * 
	 * @param contactItem
	 */
	private void showForwardDialog(final ContactItem contactItem) {
		// Each call builds a new confirmation dialog and replaces forwardDialog; the content text
		// is hidden in favour of an icon row.
		forwardDialog = new FoxConfirmDialog(context, context.getString(R.string.dialog_forward_title_info), null);
		forwardDialog.hideContentTextView();
		forwardDialog.setHasIconLayoutVisbile();
		ImageView iconImageView = forwardDialog.getIconImageView();
		TextView iconDescription = forwardDialog.getIconDescriptionView();
		// Forum items get a fixed group icon; others load an avatar by uid from a URL built on the
		// HTTP host plus xiaoxun/.
		if(contactItem.getStatus() != null &&contactItem.getStatus().equals("forum")){
			iconImageView.setBackgroundResource(R.drawable.forum_group_icon);
		}else{
			bitmapManager.loadAvatarBitmap(context, Constants.buildLoadAvatarUrl(new HttpUtils().getHost() + "xiaoxun/", contactItem.getUid()), contactItem.getUid(), "HWReceiver",
					iconImageView);
		}
		// Concatenating with an empty string turns a null name into the text null instead of
		// throwing.
		iconDescription.setText("" + contactItem.getName());
		forwardDialog.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Confirm opens the chat screen in forward mode with the payload and contact name,
				// registers the conversation, then finishes the current activity.
				Intent intent = new Intent(activity, FleafChatView.class);
				Bundle b = new Bundle();
				b.putString("ViewFlag", "forward_view");
				b.putSerializable("ForwardContent", forwardContent);
				b.putString("key_contact_name",contactItem.getName());
				Conversation conversation= contactItem.toConversation(host);
				ConversationItem conversationItem = new ConversationItem(conversation, ConversationItem.CONVERSATION_TYPE_NORMAL);
				appc.addConversationItem(conversationItem);
				intent.putExtras(b);
				// Forum conversations are addressed by forum id, all others by uid.
				if(contactItem.getStatus() != null && contactItem.getStatus().equals("forum")){
					intent.putExtra("key_contact_id", contactItem.getForumId());
				}else{
					intent.putExtra("key_contact_id", contactItem.getUid());
				}
				activity.startActivity(intent);
				activity.finish();
			}
		}).setOnNegativeButtonClickListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Dismissing does not fire the cancel listener, so forwardDialog keeps its reference
				// here.
				forwardDialog.dismiss();

			}
		}).setPositiveButtonText(R.string.sys_delete_now).setNegativeButtonText(R.string.sys_delete_cancel);

		// Clearing the field on cancel drops the reference once a back press or outside tap closes
		// the dialog.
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

	private int getWidth() {
		// widthPixels of the default display's metrics is the full screen width in pixels.
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		manager.getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}
}
