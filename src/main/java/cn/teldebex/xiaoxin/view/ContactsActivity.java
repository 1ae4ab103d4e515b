/*
 * Shows the user's contacts as a grouped, expandable list, and changes its behaviour according to
 * the "ViewFlag" extra: browse profiles, pick users for a new group chat, add users to an existing
 * forum, or pick one contact to forward a message to. Contacts come from the copy held in
 * AppContext if it has any, otherwise from the local database, and from the server when the
 * database has none. Each background Runnable runs on the app executor and posts a result code to
 * ContactsHandler, which updates the views on the main thread. Selection state lives on the shared
 * User objects in groupList, in checkedCacheList, and in a strip of avatar thumbnails. The confirm
 * button sends the joined ids to TweetService. onCreate must read the extras and build the list
 * header before initHeaderView runs, because that method reads viewFlag and llNewfriends.
 */
package cn.teldebex.xiaoxin.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.chat.core.entity.Conversation;
import cn.teldebex.chat.core.entity.MessageCount;
import cn.teldebex.tweet.exception.TweetException;
import cn.teldebex.tweet.service.TweetService;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.adapter.ContactExpLVAdapter;
import cn.teldebex.xiaoxin.album.tools.UIhelper;
import cn.teldebex.xiaoxin.dialog.FoxConfirmDialog;
import cn.teldebex.xiaoxin.dialog.SearchDialog;
import cn.teldebex.xiaoxin.manager.dto.ForumDTO;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.model.ContactGroup;
import cn.teldebex.xiaoxin.model.ContactItem;
import cn.teldebex.xiaoxin.model.ConversationItem;
import cn.teldebex.xiaoxin.model.ConversionContact;
import cn.teldebex.xiaoxin.model.User;
import cn.teldebex.xiaoxin.service.xmpp.XmppMsg;
import cn.teldebex.xiaoxin.utils.DBContactsHelper;
import cn.teldebex.xiaoxin.utils.NativeUtils;
import cn.teldebex.xiaoxin.utils.UIUtils;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.LoadingDialog;
import cn.teldebex.xiaoxin.widget.RefreshExpListView;
import cn.teldebex.xiaoxin.widget.ViewType;

import com.cysano.foxdb.core.FoxDB;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.metroui.widget.RotateImageView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.db.DbUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * app界面:好友列表.
 */
public class ContactsActivity extends FoxIocActivity implements
		RefreshExpListView.OnTaskDoingListener,
		ContactExpLVAdapter.OnRefreshCheckedListener {

	@ViewInject(id = R.id.view_contacts_elv)
	private RefreshExpListView elvContacts;

	@ViewInject(id = R.id.loading)
	private ProgressBar ivLoading;
	@ViewInject(id = R.id.loading_box)
	private View vLoading;

	@ViewInject(id = R.id.view_contacts_group_top_ll)
	private LinearLayout llContactTop;

	@ViewInject(id = R.id.view_contacts_group_top_tv)
	private TextView tvContactTop;

	@ViewInject(id = R.id.view_contacts_group_top_iv)
	private ImageView ivContactTop;

	/**
	 * Badge on the new-friends row, shown while MessageCount reports a new apply. It is created in
	 * createView, so refreshApplyView only works after that has run.
	 */
	private ImageView applyImageView;
	/**
	 * Horizontal strip holding one avatar per checked user. It is visible only in the create-group
	 * and add-member modes.
	 */
	private LinearLayout check_photo_layout;

	private LinearLayout llNewfriends;// new friends
	private ContactExpLVAdapter adtContact;
	private AppContext appContext;
	@Inject
	private TweetService tweetService;
	@Inject
	public HttpUtils httpUtils;
	private BitmapManager bitmapManager;
	/**
	 * Holds the same list object that is stored in AppContext. It is assigned from executor
	 * threads and read on the main thread, and the checked and has flags are kept on its User
	 * objects.
	 */
	private List<ContactGroup> groupList;
	private DbUtils db;
	/**
	 * Created when the activity object is constructed, so it is bound to the looper of the thread
	 * that builds the activity.
	 */
	private ContactsHandler contactsHandler = new ContactsHandler(this);
	private TextView tvAdd; // 添加按钮

	private LayoutInflater inflater;
	private String uid;
	private boolean isParent;
	private SearchDialog searchDialog;
	/**
	 * Screen mode taken from the "ViewFlag" extra. "group_view" picks users for a new group;
	 * "group_members_view" and "group_info_view" add users to forumId; "forward_view" picks a
	 * forward target. Any other value, or null, means plain browsing.
	 */
	private String viewFlag;
	private XmppMsg forwardContent;

	/**
	 * Forum that receives the new members. Bundle.getLong yields 0 when the "ForumId" extra is
	 * absent.
	 */
	private long forumId;
	/**
	 * Users picked in the selection modes. The ids are joined into a comma list by createForumTask
	 * and addMemberTask.
	 */
	private ArrayList<User> checkedCacheList = new ArrayList<User>();
	/**
	 * Scratch value for the toggle in the child-click handler: it is the opposite of the row's
	 * current checked state.
	 */
	private boolean isChecked;

	/**
	 * False in the selection modes, where a pull-to-refresh only ends the refresh animation and
	 * does not reload or delete the stored contacts.
	 */
	private boolean isHeaderView = true;
	/**
	 * Maps a user id string to that user's thumbnail, so unchecking can find and remove the right
	 * view.
	 */
	Map<String, ImageView> cacheCheckedPhotoMap = new HashMap<>();
	private int photoHWSize;
	private LoadingDialog dialogLoading;
	/**
	 * Ids of the forum's current members. It stays null until getMembersTask answers and is also
	 * handed to SearchDialog when the dialog is first built.
	 */
	private ArrayList<Long> cacheHasMembers = null;// 群成员集合
	private RotateImageView headerBack;
	private HeaderView headerView;
	private View headerViewLayout;
	private FoxConfirmDialog forwardDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_contacts);

		// The host's role and id are read before any load, because the tasks below use uid as the
		// database key and the role to pick the JSON shape.
		appContext = (AppContext) getApplication();
		this.isParent = appContext.getHost().isParent();
		this.uid = appContext.getHost().getId();
		inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The extras are read before createView and initHeaderView, because both branch on
		// viewFlag.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			viewFlag = bundle.getString("ViewFlag");
			forwardContent = (XmppMsg) bundle
					.getSerializable("ForwardContent");
			forumId = bundle.getLong("ForumId");
		}
		// The database must be open before initHeaderView, because that method may start
		// loadContactsFromDbTask, which reads db.
		db = FoxDB.create(this, Constants.DB_NAME, Constants.DB_VERSION);

		// createView must come first: it inflates the header that sets llNewfriends,
		// applyImageView and check_photo_layout, and initHeaderView uses them.
		createView();
		initHeaderView(savedInstanceState);

		bitmapManager = new BitmapManager(BitmapFactory.decodeResource(
				appContext.getResources(), R.drawable.photo_default));
		this.photoHWSize = appContext.getResources().getDimensionPixelSize(
				R.dimen.group_icon_size);
		// Read once here for the initial badge state. Later changes arrive through
		// broadcastReceiver.
		MessageCount messageCount = NativeUtils.getInstance(appContext).getMessageCount();

		// --------------------广播处理---------------------
		refreshApplyView(messageCount);

		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.teldebex.Message.MESSAGE_RECEIVED");
		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		registerReceiver(broadcastReceiver, filter);

		dialogLoading = new LoadingDialog(this);
		dialogLoading.setCanceledOnTouchOutside(false);
	}
	
	/**
	 * Description: 初始化顶部栏
	 */
	private void initHeaderView(Bundle savedInstanceState) {
		// Besides setting the title and the operate button for the current mode, this method ends
		// by choosing where the contact list is loaded from.
		headerViewLayout = this.findViewById(R.id.headerView);
		headerViewLayout.setVisibility(View.VISIBLE);
		
		headerView = new HeaderView(this, ViewType.CONTACTS);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(this.getResources().getString(R.string.stat_groupview));
		
		tvAdd = headerView.getOperateTextView();
		tvAdd.setVisibility(View.VISIBLE);
		
		// In group-creation mode the operate button becomes a confirm button. Formatting with an
		// empty string gives the label with no count, and updateCheckedCount later inserts "(n)".
		// The click only creates the forum when at least one user is checked.
		if (viewFlag != null &&  viewFlag.equals("group_view")) { // 如果是创建群聊
			
			tvAdd = headerView.getOperateTextView();
			headerView.setTitle(this.getResources().getString(R.string.pop_create_group));
			tvAdd.setText(String.format(getResources().getString(R.string.view_title_group_member_check_ok), ""));
			llNewfriends.setVisibility(View.GONE);

			tvAdd.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (checkedCacheList.size() > 0) {
						showLoadingDialog();
						createForum();
					} else {
						FoxToast.showToast(appContext, getResources().getString(
								R.string.forum_creat_add_members),
								Toast.LENGTH_SHORT);
					}
				}
			});

		} else if (viewFlag != null && 
				(viewFlag.equals("group_members_view") || viewFlag.equals("group_info_view"))) { 
			// 添加群成员

			tvAdd = headerView.getOperateTextView();
			// Add-member mode uses the same confirm label and count, but the click starts
			// addGroupMembers for forumId.
			headerView.setTitle(this.getResources().getString(R.string.popup_add_group_member));
			tvAdd.setText(String.format(getResources().getString(R.string.view_title_group_member_check_ok), ""));
			llNewfriends.setVisibility(View.GONE);

			tvAdd.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (checkedCacheList.size() > 0) {
						showLoadingDialog();
						addGroupMembers();
					} else {
						FoxToast.showToast(appContext,
								getResources().getString(R.string.add_group_member_info),
								Toast.LENGTH_SHORT);
					}
				}
			});

		} else if (viewFlag != null && viewFlag.equals("forward_view")) {
			// In forward mode no button is needed: tapping a row opens the forward confirmation
			// instead.
			tvAdd.setVisibility(View.GONE);
			llNewfriends.setVisibility(View.GONE);
		} else {
			// In browse mode parents get neither the add-friend button nor the new-friends row.
			// Other roles see both, and the click is gated by OperAuthorVerify, with the
			// join-class dialog as the fallback.
			if (isParent) {
				tvAdd.setVisibility(View.GONE);
				llNewfriends.setVisibility(View.GONE);
			} else {
				tvAdd.setText(R.string.addnewfriends);
				llNewfriends.setVisibility(View.VISIBLE);
			}

			tvAdd.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {					
					if (appContext.OperAuthorVerify()) {
						startActivity(new Intent(ContactsActivity.this,
							AddfriendsView.class));
					} else {
						UIhelper.showJoinClassDialog(ContactsActivity.this, null);
					}
				}
			});
		}
		
		headerBack = headerView.getRivBack();
		headerBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();// 关闭Activity
			}
		});

		// Source order is memory, then the AppContext copy, then the database. When the AppContext
		// copy is reused, the checked and has flags are cleared on every User first, because those
		// objects are shared and may still carry marks from an earlier selection screen.
		if (groupList != null && groupList.size() > 0) { // 内存中获取
			this.groupList = appContext.getGroupList();
			this.contactsHandler.sendEmptyMessage(VIEW_LOAD_SUCCESS);
		} else if (appContext.getGroupList() != null && appContext.getGroupList().size() > 0) { // app中获取
			this.groupList = appContext.getGroupList();
			int initGroupSize = groupList.size();
			for (int i = 0; i < initGroupSize; i++) {
				List<User> userList = groupList.get(i).getList();
				if (userList == null)
					continue;
				for (User user : userList) {
					user.setChecked(false);
					user.setHas(false);
				}
			}
			this.contactsHandler.sendEmptyMessage(VIEW_LOAD_SUCCESS);
		} else { // 数据库中获取
			loadContactsDataFromDB();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Clears every checked mark and sets has on each user whose id is in members. For example,
	 * with members [12, 40], users 12 and 40 get has set to true, and invalidateChildItemView will
	 * then ignore taps on them. It ends with update, which shows the list.
	 */
	private void formatMembersState(ArrayList<Long> members) {
		int initGroupSize = groupList.size();
		for (int i = 0; i < initGroupSize; i++) {
			List<User> userList = groupList.get(i).getList();
			if (userList == null)
				continue;

			for (User user : userList) {
				user.setChecked(false);
				if (members.contains(user.getUserId())) {
					user.setHas(true);
				} else {
					user.setHas(false);
				}
			}
		}
		update();
	}

	// 格式化选中状态
	private User formatCheckedState(long userId, boolean checked) {
		User m_user = null;
		int initGroupSize = groupList.size();
		for (int i = 0; i < initGroupSize; i++) {
			List<User> userList = groupList.get(i).getList();
			if (userList == null)
				continue;

			for (User user : userList) {
				if (userId == user.getUserId()) {
					user.setChecked(checked);
					m_user = user;
				}
			}
		}
		return m_user;
	}

	/**
	 * Re-reads the message count from NativeUtils on each MESSAGE_RECEIVED broadcast and refreshes
	 * the badge.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("cn.teldebex.Message.MESSAGE_RECEIVED".equals(intent
					.getAction())) {
				refreshApplyView(NativeUtils.getInstance(appContext).
						getMessageCount());
			}
		}

	};

	// 刷新申请列表
	private synchronized void refreshApplyView(MessageCount messageCount) {
		if (messageCount == null) {
			applyImageView.setVisibility(View.GONE);
		} else {
			if (messageCount.isNewApply()) {
				applyImageView.setVisibility(View.VISIBLE);
			} else {
				applyImageView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Always ends the list's refresh state first. The first call creates the adapter with the host
	 * plus "xiaoxun/" as its base URL; later calls hand the current groupList to the existing
	 * adapter.
	 */
	private void update() {
		elvContacts.refreshingDataComplete();
		if (adtContact != null) {
			adtContact.update(groupList);
		} else {
			adtContact = new ContactExpLVAdapter(groupList, this,
					httpUtils.getHost() + "xiaoxun/", viewFlag);
			adtContact.setmRefreshCheckedListener(this);
			elvContacts.setAdapter(adtContact);
		}
	}

	private void createView() {
		// The header is added only while the list has exactly one header view, so the search and
		// new-friends header is not added twice.
		if (elvContacts.getHeaderViewsCount() == 1) {
			View view = inflater.inflate(
					R.layout.layout_conversion_contact_header, null);
			llNewfriends = (LinearLayout) view
					.findViewById(R.id.view_contacts_new_friends_ll);
			check_photo_layout = (LinearLayout) view
					.findViewById(R.id.check_photo_layout);
			applyImageView = (ImageView) view.findViewById(R.id.new_friends_icon);
			EditText etSearch = (EditText) view
					.findViewById(R.id.et_search_keyword);
			// Not focusable, so a tap fires the click listener and opens SearchDialog instead of
			// raising the keyboard.
			etSearch.setFocusable(false);
			etSearch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The dialog is built once and reused. It captures cacheHasMembers and
					// forwardContent as they are at the first tap.
					if (searchDialog == null) {
						if (viewFlag != null
								&& viewFlag
										.equals("forward_view")) { // 如果是转发
							searchDialog = new SearchDialog(
									ContactsActivity.this,
									contactsHandler, appContext, viewFlag,
									cacheHasMembers, forwardContent);
						} else {
							searchDialog = new SearchDialog(
									ContactsActivity.this,
									contactsHandler, appContext, viewFlag,
									cacheHasMembers);
							if (viewFlag != null
									&& viewFlag.equals("group_view")) {
								searchDialog.setFromCreateGroup(true);
							}
						}
						searchDialog.setOnCheckedContactListener(ccl);
					}
					searchDialog.setActivity(ContactsActivity.this, true);
					// The title bar is hidden while searching. A message with code 0 on
					// contactsHandler, which the dialog also receives, shows it again.
					hidenTitleBar();
					searchDialog.show();
				}
			});
			if (appContext.getHost().isParent()) {
				llNewfriends.setVisibility(View.GONE);
			} else {
				llNewfriends.setVisibility(View.VISIBLE);
			}

			llNewfriends.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					applyImageView.setVisibility(View.GONE);
					Intent intent = new Intent(ContactsActivity.this,
							NewfriendsView.class);
					// The request code for the new-friends screen. onActivityResult compares the
					// result code, not the request code, with this constant.
					startActivityForResult( intent, Constants.REQUEST_TYPE_CONTACT_FLUSH_FROM_NEWFRIENDS);
				}
			});
			elvContacts.addHeaderView(view);

		}

		elvContacts.removeFooterView();

		elvContacts.setOnTaskDoingListener(this);
		elvContacts.setGroupIndicator(null);
		elvContacts.setFocusableInTouchMode(true);
		elvContacts.setFocusable(true);

		// The selection modes hide the list's pull header and show the thumbnail strip. The other
		// modes do the opposite.
		if (viewFlag != null // 如果是创建群聊或添加群成员
				&& (viewFlag.equals("group_view") || viewFlag.equals("group_members_view") || viewFlag.equals("group_info_view"))) {
			isHeaderView = false;
			elvContacts.hideHeaderView();
			check_photo_layout.setVisibility(View.VISIBLE);
		} else {
			isHeaderView = true;
			elvContacts.showHeaderView();
			check_photo_layout.setVisibility(View.GONE);
		}
		elvContacts
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						// Each tap takes one of three actions by mode: toggle the check in the
						// selection modes, open the forward dialog in forward mode, or open the
						// profile otherwise. Returning false leaves the list's default handling in
						// place.
						User user = groupList.get(groupPosition).getList()
								.get(childPosition);
						if (viewFlag != null
								&& (viewFlag.equals("group_view") || viewFlag.equals("group_members_view") || viewFlag.equals("group_info_view"))) {
							if (user.isChecked()) {
								isChecked = false;
							} else {
								isChecked = true;
							}
							invalidateChildItemView(user, isChecked);
						} else if (viewFlag != null
								&& viewFlag.equals("forward_view")) {
							showForwardDialog(user);
						} else {
							seeProfile(String.valueOf(user.getUserId()), user.getRole(),
									SignatureActivity.TYPE_FRIEND);
						}
						return false;
					}
				});
	}
	
	protected void hidenTitleBar() {
		if (headerViewLayout != null) {
			headerViewLayout.setVisibility(View.GONE);
		}
	}
	public void showTitleBar() {
		if (headerViewLayout != null) {
			headerViewLayout.setVisibility(View.VISIBLE);
		}
	}

	private void showLoading() {
		vLoading.setVisibility(View.VISIBLE);
	}

	/**
	 * Hiding also clears any animation on the progress bar.
	 */
	private void hideLoading() {
		vLoading.setVisibility(View.GONE);
		ivLoading.clearAnimation();
	}

	/**
	 * True only for the first load. refreshingData sets it to false so that pull-to-refresh shows
	 * the list's own indicator rather than the loading box.
	 */
	private boolean showLoading = true;

	private void loadContactsData() {
		if (showLoading) {
			showLoading();
		}
		appContext.getExecutor().execute(loadContactsFromServerTask);
	}

	private void loadContactsDataFromDB() {
		if (showLoading) {
			showLoading();
		}
		appContext.getExecutor().execute(loadContactsFromDbTask);
	}
	// 群成员任务
	private void requestCurrentForumMembers() {
		appContext.getExecutor().execute(getMembersTask);
	}

	/**
	 * Fetches the grouped receivers for the host id. The JSON is parsed with the class matching
	 * the host's role: teacher, parent or student. If none of these roles matches, or the body has
	 * no groups, list stays null and VIEW_LOAD_FAIL is posted. On success the list goes into the
	 * field, into AppContext and into the database.
	 */
	private Runnable loadContactsFromServerTask = new Runnable() {
		@Override
		public void run() {// 网络请求
			try {
				String url = httpUtils.formatUrl(httpUtils.getHost()
						+ "xiaoxun/services/lexin/pm/" + appContext.getHost().getId()
						+ "/receivers/group/classify", null);
				String data = httpUtils.httpGetForString(
						ContactsActivity.this, url);

				Gson gson = new Gson();
				List<ContactGroup> list = null;
				if (appContext.getHost().isTeacher()) {
					list = gson.fromJson(data,
							ConversionContact.TeacherContact.class)
							.getExGroups();
				} else if (appContext.getHost().isParent()) {
					list = gson.fromJson(data,
							ConversionContact.ParentContact.class).getExGroups();
				} else if (appContext.getHost().isStudent()) {
					list = gson.fromJson(data,
							ConversionContact.StudentContact.class)
							.getExGroups();
				}
				if (list != null) {
					groupList = list;
					appContext.setGroupList(list);
					// The loaded groups are stored per uid, so loadContactsFromDbTask can read them
					// back on the next start.
					DBContactsHelper.getInstance().save(db, list, uid);
					contactsHandler.sendEmptyMessage(VIEW_LOAD_SUCCESS);
				} else
					contactsHandler.sendEmptyMessage(VIEW_LOAD_FAIL);
			} catch (HttpException e) {
				e.printStackTrace();
				contactsHandler.sendEmptyMessage(VIEW_LOAD_FAIL);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
				contactsHandler.sendEmptyMessage(VIEW_LOAD_FAIL);
			}
		}
	};

	/**
	 * A null or empty result posts VIEW_LOAD_DB_FAIL, and the handler then starts the server load,
	 * so a first run with no stored contacts still fills the list.
	 */
	private Runnable loadContactsFromDbTask = new Runnable() {
		@Override
		public void run() {// 数据库读取
			List<ContactGroup> list = DBContactsHelper.getInstance()
					.findAll(db, uid);
			if (list != null && list.size() > 0) {
				groupList = list;
				appContext.setGroupList(list);
				contactsHandler.sendEmptyMessage(VIEW_LOAD_SUCCESS);
			} else
				contactsHandler.sendEmptyMessage(VIEW_LOAD_DB_FAIL);
		}
	};

	// 群成员任务
	// 请求现有群成员数据
	private Runnable getMembersTask = new Runnable() {
		// Every path posts LOAD_CURRENT_MEMBERS_SUCCESS: bad JSON, a null body or an HttpException
		// all give an empty list. The contact list therefore always appears, possibly with no
		// members marked.
		@Override
		public void run() {
			String url = httpUtils.formatUrl(httpUtils.getHost()
					+ "xiaoxun/services/lexin/forum/" + forumId
					+ "/user/"
					+ appContext.getHost().getId()
					+ "/member/uid", null);
			try {
				String data = httpUtils.httpGetForString(
						ContactsActivity.this, url);
				Gson gson = new Gson();
				ArrayList<Long> members = null;
				Type type = new TypeToken<ArrayList<Long>>() {
				}.getType();
				try {
					members = gson.fromJson(data, type);
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				}
				if (members == null) {
					members = new ArrayList<Long>();
				}
				Message msg = new Message();
				msg.what = LOAD_CURRENT_MEMBERS_SUCCESS;
				msg.obj = members;
				contactsHandler.sendMessage(msg);
			} catch (HttpException e) {
				e.printStackTrace();
				contactsHandler.obtainMessage(LOAD_CURRENT_MEMBERS_SUCCESS,
						new ArrayList<Long>()).sendToTarget();
			}
		}
	};

	/**
	 * Result codes posted to ContactsHandler. The handler also handles 0, which shows the title
	 * bar again.
	 */
	private static final int VIEW_LOAD_SUCCESS = 1;
	private static final int VIEW_LOAD_FAIL = -1;
	private static final int CREATE_FOURM_SUCCESS = 2;
	private static final int CREATE_FOURM_ERROR = 3;
	private static final int LOAD_CURRENT_MEMBERS_SUCCESS = 4;
	private static final int ADD_MEMBERS_SUCCESS = 5;
	private static final int ADD_MEMBERS_ERROR = 6;
	private static final int VIEW_LOAD_DB_FAIL = 7;

	/**
	 * Holds the activity only weakly, so messages still in the queue do not keep a finished
	 * activity alive, and they are dropped once it has been collected.
	 */
	private static class ContactsHandler extends Handler {
		WeakReference<ContactsActivity> reference;

		public ContactsHandler(ContactsActivity activity) {
			reference = new WeakReference<ContactsActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ContactsActivity activity = reference.get();
			// 界面已被回收时不再处理
			if (activity == null) {
				return;
			}
			// Every message hides the loading box, including those that have nothing to do with
			// loading.
			activity.hideLoading();
			switch (msg.what) {
			case VIEW_LOAD_SUCCESS:
				// In the add-member modes, the list is not shown until the current forum members
				// arrive, so existing members can be marked first. If that request fails or
				// returns an empty list, an empty member list is passed on instead.
				if (activity.viewFlag != null
						&& (activity.viewFlag
								.equals("group_members_view") || activity.viewFlag
									.equals("group_info_view"))) {
					activity.requestCurrentForumMembers();
				} else {
					activity.update();
				}
				break;
			// On failure the previous list stays on screen; only the refresh state is ended.
			case VIEW_LOAD_FAIL:
				activity.elvContacts.refreshingDataComplete();
				break;
			case CREATE_FOURM_SUCCESS: // 创建群聊成功
				activity.hideLoadingDialog();
				ForumDTO forum = (ForumDTO) msg.obj;
				activity.gotoChatView(forum);
				activity.finish();
				break;
			case CREATE_FOURM_ERROR:
				activity.hideLoadingDialog();
				// The object is null when the task hit an exception, so the fallback
				// create_group_fail text is shown. Otherwise the server's message is shown.
				ForumDTO fDto = (ForumDTO) msg.obj;
				FoxToast.showWarning(activity.appContext, fDto != null ? fDto
						.getMsg() : activity.getResources().getString(
						R.string.create_group_fail), Toast.LENGTH_SHORT);
				break;
			case LOAD_CURRENT_MEMBERS_SUCCESS:
				// Stored before formatMembersState so a SearchDialog built later gets the member
				// ids.
				activity.cacheHasMembers = (ArrayList<Long>) msg.obj;
				activity.formatMembersState(activity.cacheHasMembers);
				break;
			case ADD_MEMBERS_SUCCESS:
				activity.hideLoadingDialog();
				// Result code 0 with an empty Intent tells the caller that the members were added.
				activity.setResult(0, new Intent());
				activity.finish();
				break;
			case ADD_MEMBERS_ERROR:
				activity.hideLoadingDialog();
				break;
			case VIEW_LOAD_DB_FAIL:
				// The database had nothing, so the server load starts; its own success or failure
				// arrives later as another message.
				activity.loadContactsData();
				break;
			case 0:
				activity.showTitleBar();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	private void gotoChatView(ForumDTO forum) {
		// 同步最近会话数据
		Conversation conversation = forum.toConversation(
				httpUtils.getHost() + "xiaoxun/", appContext.getHost().getId());
		ConversationItem conversationItem = new ConversationItem(conversation,
				ConversationItem.CONVERSATION_TYPE_NORMAL);
		appContext.addConversationItem(conversationItem);
		// ----------------群聊界面-----------------
		UIUtils.toChatView(this, String.valueOf(forum.getForumId()), forum);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result from the new-friends screen. When "key_contact_flush" is true, the list is
		// reloaded from AppContext.
		if(resultCode==Constants.REQUEST_TYPE_CONTACT_FLUSH_FROM_NEWFRIENDS &&data.getBooleanExtra("key_contact_flush", false)){
			groupList =appContext.getGroupList();
			update();
		}
		// Result code 10001 carries a "UserId". A User holding only that id is built and removed
		// from each group. The match depends on how User defines equals.
		if (10001 == resultCode
				&& data != null) {
			User pnUser = new User();
			pnUser.setUserId(Long.valueOf(data
					.getStringExtra("UserId")));
			for (int i = 0; i < groupList.size(); i++) {
				List<User> users = groupList.get(i).getList();
				if (users != null && users.contains(pnUser)) {
					users.remove(pnUser);
				}
			}
			adtContact.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases everything set up in onCreate. dialogLoading is dismissed here because
		// hideLoadingDialog only hides it.
		unregisterReceiver(broadcastReceiver);
		checkedCacheList.clear();
		if (dialogLoading != null) {
			dialogLoading.dismiss();
		}
		if (forwardDialog != null) {
			forwardDialog.dismiss();
			forwardDialog = null;
		}
	}

	/**
	 * 
	 * 路径配置
	 * */
	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	/**
	 * 获取视图的Class的路径
	 * 
	 * @return Class
	 * */
	@Override
	public Class<?> getViewClass() {
		return getClass();
	}

	/**
	 * Opens SignatureActivity with request code 0. Any result it returns comes back through
	 * onActivityResult.
	 */
	private void seeProfile(String uid ,String role, String type) {
		// 个人空间
		Intent intent = new Intent();
		intent.putExtra("key_user_center_id", uid);
		intent.putExtra(SignatureActivity.TYPE, type);
		intent.putExtra(SignatureActivity.ROLE, role);
		intent.setClass(this, SignatureActivity.class);
		startActivityForResult(intent,0);
	}

	/**
	 * In browse mode a pull deletes the stored contacts for uid and reloads from the server, which
	 * saves them again on success. In the selection modes the refresh just ends, so marks and
	 * checks are kept.
	 */
	@Override
	public void refreshingData(RefreshExpListView view) {// 刷新数据
		showLoading = false;
		if (isHeaderView) {
			DBContactsHelper.getInstance().delete(db, uid);
			loadContactsData();
		} else {
			elvContacts.refreshingDataComplete();
		}

	}

	@Override
	public void loadMoreData(RefreshExpListView view) {
	}

	/**
	 * Callback from the adapter's checkbox, with the same rules as tapping a row.
	 */
	@Override
	public void refreshChecked(boolean isChecked, int groupPosition,
			int childPosition) {
		User user = groupList.get(groupPosition).getList().get(childPosition);
		if (user != null) {
			invalidateChildItemView(user, isChecked);
		}
	}

	private void invalidateChildItemView(User user, boolean isChecked) {
		// Existing forum members (has) and users with role "system" cannot be checked. For anyone
		// else the check mark, checkedCacheList, the thumbnail strip and the count label change
		// together.
		if (!user.isHas() && !(user.getRole().equals("system"))) {
			formatCheckedState(user.getUserId(), isChecked);
			adtContact.notifyDataSetChanged();
			if (isChecked) {
				checkedCacheList.add(user);
				addCheckedPhoto(user);
			} else {
				checkedCacheList.remove(user);
				removeCheckedPhoto(user);
			}
			updateCheckedCount();
		}
	}

	/**
	 * With 3 users checked the label is the confirm text formatted with "(3)". With none, the
	 * count part is empty.
	 */
	private void updateCheckedCount() {
		int checkedCount = checkedCacheList.size();
		if (checkedCount != 0) {
			tvAdd.setText(String.format(
					getResources()
					.getString(R.string.view_title_group_member_check_ok),
							"(" + checkedCount + ")"));
		} else {
			tvAdd.setText(String.format(getResources().getString(
					R.string.view_title_group_member_check_ok), ""));
		}
	}

	/**
	 * Description: 创建群聊
	 */
	private void createForum() {
		appContext.getExecutor().execute(createForumTask);
	}

	/**
	 * Joins the checked ids and drops the trailing comma: users 12 and 40 become "12,40". The
	 * confirm click only starts this task when at least one user is checked. A null forum, or one
	 * whose isSuccess is false, posts CREATE_FOURM_ERROR with that object.
	 */
	private Runnable createForumTask = new Runnable() {
		@Override
		public void run() {
			try {
				int count = checkedCacheList.size();
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < count; i++) {
					sb.append(checkedCacheList.get(i).getUserId());
					sb.append(",");
				}
				String memberId = sb.substring(0, sb.length() - 1);
				ForumDTO forum = tweetService.createGroupChat(appContext
						.getHost().getId(), memberId, appContext);
				Message msg = new Message();
				if (forum != null && forum.isSuccess())
					msg.what = CREATE_FOURM_SUCCESS;
				else
					msg.what = CREATE_FOURM_ERROR;
				msg.obj = forum;
				contactsHandler.sendMessage(msg);
			} catch (TweetException e) {
				contactsHandler.sendEmptyMessage(CREATE_FOURM_ERROR);
				e.printStackTrace();
			} catch (HttpException e) {
				contactsHandler.sendEmptyMessage(CREATE_FOURM_ERROR);
				e.printStackTrace();
			}
		}
	};

	/**
	 * Description: 添加群成员
	 */
	private void addGroupMembers() {
		// The confirm click calls this only after checking that at least one user is selected.
		if (this.checkedCacheList.size() >= -1) {
			appContext.getExecutor().execute(addMemberTask);
		}
	}

	private Runnable addMemberTask = new Runnable() {
		@Override
		public void run() {
			// Builds the same comma-joined id list as createForumTask. A false result and either
			// exception all post ADD_MEMBERS_ERROR, which only hides the loading dialog so the
			// user can try again.
			StringBuffer sb = new StringBuffer();
			for (User user : checkedCacheList) {
				sb.append(user.getUserId());
				sb.append(",");
			}
			String uids = sb.substring(0, sb.length() - 1);
			try {
				boolean result = tweetService.forumMemberOperate(appContext
						.getHost().getId(), forumId, uids, false, false,
						appContext);
				if (result) {
					contactsHandler.sendEmptyMessage(ADD_MEMBERS_SUCCESS);
				} else {
					contactsHandler.sendEmptyMessage(ADD_MEMBERS_ERROR);
				}
			} catch (TweetException e) {
				contactsHandler.sendEmptyMessage(ADD_MEMBERS_ERROR);
				e.printStackTrace();
			} catch (HttpException e) {
				contactsHandler.sendEmptyMessage(ADD_MEMBERS_ERROR);
				e.printStackTrace();
			}
		}
	};

	/**
	 * Description: 添加选中成员的头像
	 * 
	 * @param user
	 */
	private void addCheckedPhoto(User user) {
		// Each thumbnail is a square group_icon_size pixels wide, with 5-pixel margins, and loads
		// the avatar from the host's account path for this user id. Putting the same id again
		// replaces the map entry, but the older view stays in the strip.
		ImageView img = new ImageView(appContext);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				this.photoHWSize, this.photoHWSize);
		params.setMargins(5, 5, 5, 5);
		img.setLayoutParams(params);
		String userId = String.valueOf(user.getUserId());
		bitmapManager.loadAvatarBitmap(appContext, httpUtils.getHost()
				+ "xiaoxun/account/" + userId + "/avatar", userId, user.getRole(), img);
		cacheCheckedPhotoMap.put(userId, img);
		check_photo_layout.addView(img);
	}

	/**
	 * Description: 移除取消选中成员的头像
	 * 
	 * @param user
	 */
	private void removeCheckedPhoto(User user) {
		// A user with no thumbnail in the map is ignored.
		String userId = String.valueOf(user.getUserId());
		ImageView mapImg = cacheCheckedPhotoMap.get(userId);
		if (mapImg != null) {
			check_photo_layout.removeView(mapImg);
			cacheCheckedPhotoMap.remove(userId);
		}
	}

	private void showLoadingDialog() {
		if (dialogLoading != null) {
			dialogLoading.show();
		}
	}

	/**
	 * hide rather than dismiss, so the same dialog can be shown again for a later create or add.
	 */
	private void hideLoadingDialog() {
		if (dialogLoading != null)
			dialogLoading.hide();
	}

	/**
	 * Handles a pick made in SearchDialog. The user is looked up in the loaded groups and checked
	 * there. If no group has the id, a User is built from the ContactItem. The user is added once,
	 * judged by contains. This path only ever checks users and never unchecks them.
	 */
	private SearchDialog.onCheckedContactListener ccl = new SearchDialog.onCheckedContactListener() {

		@Override
		public void onChecked(String groupName, String userId,ContactItem contactItem) {
			if (!StringUtils.isEmpty(userId)) {
				User user = formatCheckedState(Long.valueOf(userId), true);
				if (user == null && contactItem != null) {
					user = new User();
					user.setRole(contactItem.getRole());
					user.setUserId(Long.parseLong(contactItem.getUid()));
					user.setUid(contactItem.getUid());
					user.setName(contactItem.getName());
					
				}
				if (user != null) {
					if (!checkedCacheList.contains(user)) {
						checkedCacheList.add(user);
						addCheckedPhoto(user);
						updateCheckedCount();
					}
					if (adtContact != null) {
						adtContact.notifyDataSetChanged();
					}
				}
			}
		}
	};

	private void showForwardDialog(final User user) {
		// Only one confirmation dialog exists at a time: any earlier one is dismissed before a new
		// one is built.
		if (forwardDialog != null) {
			forwardDialog.dismiss();
		}
		forwardDialog =  new FoxConfirmDialog(
				this,
				this.getResources().getString(
						R.string.dialog_forward_title_info), null);
		forwardDialog.hideContentTextView();
		forwardDialog.setHasIconLayoutVisbile();
		ImageView iconImageView = forwardDialog.getIconImageView();
		TextView iconDescription = forwardDialog.getIconDescriptionView();
		// The avatar is loaded from Constants.buildLoadAvatarUrl with the fixed role string
		// "HWReceiver" rather than the user's own role.
		bitmapManager.loadAvatarBitmap(appContext,
				Constants.buildLoadAvatarUrl(
						httpUtils.getHost() + "xiaoxun/",
						String.valueOf(user.getUserId())),
				String.valueOf(user.getUserId()), "HWReceiver", iconImageView);
		iconDescription.setText("" + user.getName());
		forwardDialog.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Confirming opens the chat with the forward content and this contact. It records
				// the conversation in AppContext first and then finishes this screen.
				Intent intent = new Intent(ContactsActivity.this,
						FleafChatView.class);
				Bundle b = new Bundle();
				b.putString("ViewFlag", "forward_view");
				b.putSerializable("ForwardContent",
						forwardContent);
				b.putString("key_contact_name",
						user.getName());
				Conversation conversation = user.toConversation(httpUtils.getHost()+"xiaoxun/");
	              ConversationItem conversationItem = new ConversationItem(conversation,ConversationItem.CONVERSATION_TYPE_NORMAL);
	              appContext.addConversationItem(conversationItem);
				intent.putExtras(b);
				intent.putExtra("key_contact_id",
						String.valueOf(user.getUserId()));
				startActivity(intent);
				finish();
			}
		}).setOnNegativeButtonClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				forwardDialog.hide();
			}
		})
		.setPositiveButtonText(R.string.sys_delete_now)
		.setNegativeButtonText(R.string.sys_delete_cancel);
		
		// Cancelling clears the field, so the next showForwardDialog has no old dialog to dismiss.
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
