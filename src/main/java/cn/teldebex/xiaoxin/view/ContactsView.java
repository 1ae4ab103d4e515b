/*
 * Shows the signed-in user's contacts as grouped entries in a pull-to-refresh expandable list,
 * under a header row with search, new-friends and groups entries. Contacts come first from the
 * app-wide cached group list or the local database through loadCachedContactsTask, then from the
 * server through loadContactsFromServerTask. Both tasks run on the app executor and post messages
 * to ContactsHandler, which hides the loading view, stores the list and rebuilds the adapter on
 * the main thread. A broadcast receiver, registered in onCreateView and unregistered in
 * onDestroyView, keeps the new-friend badge current. needReload, set whenever another screen is
 * opened, makes a later onResume reload from the server.
 */
package cn.teldebex.xiaoxin.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocFragment;
import cn.teldebex.chat.core.entity.MessageCount;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.adapter.ContactExpLVAdapter;
import cn.teldebex.xiaoxin.album.tools.UIhelper;
import cn.teldebex.xiaoxin.dialog.SearchDialog;
import cn.teldebex.xiaoxin.manager.dto.ForumDTO;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.model.ContactGroup;
import cn.teldebex.xiaoxin.model.User;
import cn.teldebex.xiaoxin.utils.DBContactsHelper;
import cn.teldebex.xiaoxin.utils.NativeUtils;
import cn.teldebex.xiaoxin.utils.UIUtils;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.RefreshExpListView;

import com.cysano.foxdb.core.FoxDB;
import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lidroid.xutils.db.DbUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

/**
 * <ul>
 * 通讯录视图
 * <li>加载联系人数据，并处理视图数据展示</li>
 * <li>加载好友申请状态</li>
 * </ul>
 * 
 */
public class ContactsView extends FoxIocFragment implements
		RefreshExpListView.OnTaskDoingListener {

	/**
	 * Hidden by hideLoading at the start of every message the handler receives, whether the load
	 * succeeded or failed.
	 */
	@ViewInject(id = R.id.loading_box)
	private View vLoading;
	@Inject
	public HttpUtils httpUtils;
	private Activity activity;
	private AppContext appContext;
	private DbUtils db;

	// 好友列表
	@ViewInject(id = R.id.view_contacts_elv)
	private RefreshExpListView elvContacts;
	private ContactExpLVAdapter adtContact; // 好友列表数据适配器
	private int indicatorGroupHeight;
	@ViewInject(id = R.id.view_contacts_group_top_tv)
	private TextView tvContactTop;
	@ViewInject(id = R.id.view_contacts_group_top_ll)
	private LinearLayout llContactTop;
	@ViewInject(id = R.id.view_contacts_group_top_iv)
	private ImageView ivContactTop;

	/**
	 * Makes the first initData call read only the memory or database cache and return early. That
	 * task itself then starts the server load.
	 */
	private boolean firstLoad = true;
	/**
	 * Set before opening new friends, the organization view or a forum chat. When it is true,
	 * initData starts a server load, because contacts may have changed on the other screen.
	 */
	private boolean needReload = false;

	// 好友数据
	private List<ContactGroup> groupList;
	private String uid;
	private ImageView applyImageView;

	private static final int VIEW_LOAD_SUCCESS = 1;
	private static final int VIEW_REFRESH_SUCCESS = 2;
	/**
	 * Has no case in the handler, so it falls to default. That still hides the loading view and
	 * ends the refresh state.
	 */
	private static final int VIEW_LOAD_FAIL = -1;
	private static final int VIEW_LOAD_DB_FAIL = 7;

	private LinearLayout check_photo_layout;
	// 搜索联系人view
	private SearchDialog searchDialog;
	private RelativeLayout llNewfriends;
	private RelativeLayout llNewgroups;
	@ViewInject(id = R.id.loading)
	private ProgressBar ivLoading;
	private int the_group_expand_position = -1;
	private int count_expand = 0;
	private Map<Integer, Integer> ids = new HashMap<Integer, Integer>();

	// 执行UI更新功能的内部类
	private static class ContactsHandler extends Handler {
		/**
		 * Held weakly so queued messages do not keep a destroyed fragment alive. If the fragment
		 * has been collected, the message is dropped.
		 */
		WeakReference<ContactsView> reference;

		public ContactsHandler(ContactsView contactsView) {
			this.reference = new WeakReference<ContactsView>(contactsView);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			final ContactsView contactsView = reference.get();
			if (contactsView == null) {
				return;
			}
			contactsView.hideLoading();

			switch (msg.what) {
			// Only the shared steps run for what 0: hiding the loading view and ending the
			// refresh. The same handler is also passed to SearchDialog.
			case 0:
				if (contactsView.activity instanceof Main) {
				} else if (contactsView.activity instanceof ContactActivityView) {
				}
				break;
			// Sent when the database holds no contacts for this uid, so the data has to come from
			// the server.
			case VIEW_LOAD_DB_FAIL:
				contactsView.loadContactsData();
				break;
			case VIEW_LOAD_SUCCESS:
				// Empty messages carry no list, and the sender has already assigned groupList. A
				// non-null obj replaces it with the list parsed from the server.
				if (msg.obj != null) {
					contactsView.groupList = (List<ContactGroup>) msg.obj;
				}
				contactsView.update();
				break;
			case VIEW_REFRESH_SUCCESS:
				contactsView.update();
				FoxToast.showToast(contactsView.getActivity(),
						R.string.view_contacts_refresh_success,
						Toast.LENGTH_SHORT);
				break;
			default:
				break;
			}
			// Runs for every message, so the pull-to-refresh state ends on success and on failure
			// alike.
			contactsView.elvContacts.refreshingDataComplete();
			super.handleMessage(msg);
		}
	}

	/**
	 * Created when the field is initialized, so the handler exists before onCreateView starts any
	 * background task.
	 */
	private ContactsHandler contactsHandler = new ContactsHandler(this);

	@Override
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.view_contacts, null);
		activity = this.getActivity();
		appContext = (AppContext) activity.getApplication();
		// Owner id that scopes the cached contact rows in the database. It must be set before
		// createView or any load task runs.
		uid = appContext.getHost().getId();
		db = FoxDB.create(activity, Constants.DB_NAME, Constants.DB_VERSION);
		createView();
		// Sets the badge once from the current message count, before the receiver below starts
		// listening for updates.
		refreshApplyView(NativeUtils.getInstance(appContext).getMessageCount());
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.teldebex.Message.MESSAGE_RECEIVED");
		getActivity().registerReceiver(broadcastReceiver, filter);
		return view;
	}

	/**
	 * Picks a data source on each resume. The first call goes to the cache or database. Later
	 * calls start a server load if needReload is set, then show the app-wide list if one exists,
	 * and otherwise read the database again.
	 */
	private void initData() {
		if (firstLoad) {
			loadContactsDataFromDB();
			firstLoad = false;
			return;
		}
		if (needReload) {
			loadContactsData();
		}
		// When a list is already shown, it is swapped for the app-wide list. When only the
		// app-wide list has data, each user's checked and has flags are cleared first, so earlier
		// selection state does not show up again.
		if (groupList != null && groupList.size() > 0) {
			groupList = appContext.getGroupList();
			contactsHandler.sendEmptyMessage(VIEW_LOAD_SUCCESS);
		} else if (appContext.getGroupList() != null
				&& appContext.getGroupList().size() > 0) {
			groupList = appContext.getGroupList();
			int initGroupSize = groupList.size();
			for (int i = 0; i < initGroupSize; i++) {
				List<User> userList = groupList.get(i).getList();
				if (userList != null) {
					for (User user : userList) {
						user.setChecked(false);
						user.setHas(false);
					}
				}
			}
			contactsHandler.sendEmptyMessage(VIEW_LOAD_SUCCESS);
		} else {
			loadContactsDataFromDB();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		initData();
	}

	/**
	 * 处理好友申请的通知
	 * 
	 * @param messageCount
	 */
	private synchronized void refreshApplyView(MessageCount messageCount) {
		if (messageCount == null) {
			applyImageView.setVisibility(View.GONE);
		} else if (messageCount.isNewApply()) {
			applyImageView.setVisibility(View.VISIBLE);
		} else {
			applyImageView.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds a new adapter from groupList on each call, using the host plus "xiaoxun/" as its base
	 * URL. It is skipped when the fragment is no longer attached to an activity.
	 */
	private void update() {
		if (this.getActivity() != null) {
			adtContact = new ContactExpLVAdapter(groupList, getActivity(),
					this.httpUtils.getHost() + "xiaoxun/", null);
			elvContacts.setAdapter(adtContact);
		}
	}

	/**
	 * 通讯录视图加载动作
	 * 
	 */
	private void createView() {
		// The header is inflated on its own and attached to the list with addHeaderView near the
		// end of this method.
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(
				R.layout.layout_conversion_contact_header, null);
		llNewfriends = (RelativeLayout) view
				.findViewById(R.id.view_contacts_new_friends);// 新的朋友
		llNewgroups = (RelativeLayout) view
				.findViewById(R.id.view_contacts_new_groups);// 通讯录列表

		check_photo_layout = (LinearLayout) view
				.findViewById(R.id.check_photo_layout);
		applyImageView = (ImageView) view.findViewById(R.id.new_friends_icon);
		EditText etSearch = (EditText) view
				.findViewById(R.id.et_search_keyword);
		// Not focusable, so tapping the box opens the search dialog instead of the keyboard.
		etSearch.setFocusable(false);
		etSearch.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Created once, then reused on every later tap. It shares this fragment's handler.
				if (searchDialog == null) {
					searchDialog = new SearchDialog(getActivity(),
							contactsHandler, appContext);
				}
				searchDialog.setActivity(activity, true);
				if (!(activity instanceof Main)) {
					if (activity instanceof ContactActivityView) {
					}
				}
				searchDialog.show();
			}
		});

		llNewfriends.setVisibility(View.VISIBLE);
		llNewfriends.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the badge, the flag in Main and the shared MessageCount. Otherwise the
				// next broadcast would show the badge again.
				applyImageView.setVisibility(View.GONE);
				if (activity instanceof Main) {
					((Main) activity).setNewFriendApply(false);
					MessageCount messageCount = NativeUtils.getInstance(appContext).getMessageCount();
					if (messageCount != null) {
						messageCount.setNewApply(false);
					}
				}
				Intent intent = new Intent(getActivity(), NewfriendsView.class);
				needReload = true;
				// The result comes back in onActivityResult, which may redraw the list from the
				// app-wide cache.
				startActivityForResult(intent, Constants.REQUEST_TYPE_CONTACT_FLUSH_FROM_NEWFRIENDS);

			}
		});
		llNewgroups.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the groups view only if OperAuthorVerify passes. Otherwise it shows the
				// join-class dialog.
				if (appContext.OperAuthorVerify()) {
					Intent intent = new Intent();
					Bundle b = new Bundle();
					b.putString("ViewFlag", "group_view");
					intent.putExtras(b);
					intent.setClass(getActivity(), OrgnizationActivity.class);
					needReload = true;
					getActivity().startActivity(intent);
				} else {
					UIhelper.showJoinClassDialog(getActivity(), null);
				}
			}
		});

		elvContacts.addHeaderView(view);
		elvContacts.setGroupIndicator(null);// 去掉分组图标
		elvContacts.setFocusableInTouchMode(true); // 设置Listview的焦点
		elvContacts.setFocusable(true);
		elvContacts.removeFooterView();
		elvContacts.setOnTaskDoingListener(this);
		// 联系人点击事件
		elvContacts
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long viewId) {
						// groupPosition and childPosition index groupList directly. Forum entries
						// open a chat and all other entries open a friend profile. Returning false
						// leaves default click handling in place.
						User u = groupList.get(groupPosition).getList()
								.get(childPosition);
						if ("forum".equals(u.getType())) {
							ForumDTO dto = new ForumDTO();
							dto.setId(u.getUserId());
							dto.setFieldId(0L);
							dto.setName(u.getName());
							needReload = true;
							UIUtils.toChatView(activity,
									String.valueOf(u.getUserId()), dto);
						} else {
							seeProfile(String.valueOf(u.getUserId()),
									String.valueOf(u.getRole()),
									SignatureActivity.TYPE_FRIEND);
						}
						return false;
					}
				});
	}

	private void showLoading() {
		vLoading.setVisibility(View.VISIBLE);
	}

	private void hideLoading() {
		vLoading.setVisibility(View.GONE);
	}

	/**
	 * 加载联系人数据
	 * 
	 */
	private Runnable loadContactsFromServerTask = new Runnable() {

		// Posts to {host}xiaoxun/services/lexin/u/{id}/contacts and parses the JSON body into a
		// Map. Only a reply that contains "treeList" counts as success. Any other reply, an HTTP
		// failure or malformed JSON sends VIEW_LOAD_FAIL instead.
		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public void run() {
			try {
				// 调用接口{baseUrl}/xiaoxun/services/lexin/u/{id}/contacts
				String contactsUrl = httpUtils.formatUrl(httpUtils.getHost()
						+ "xiaoxun/services/lexin/u/"
						+ appContext.getHost().getId() + "/contacts", null);
				String contactsData = httpUtils.httpPostForString(
						getActivity(), contactsUrl, null);
				// 用Gson解析返回数据
				Map resultData = new Gson().fromJson(contactsData, Map.class);

				// A local list that shadows the field. The field is only replaced when the handler
				// receives this list on the main thread.
				List<ContactGroup> groupList = new ArrayList<ContactGroup>();
				if (resultData != null) {
					parseContactGroup(groupList, resultData);
				}
				if (resultData != null && resultData.get("treeList") != null) {
					appContext.setGroupList(groupList);
					// Deletes the uid's rows before saving, so the database keeps only the latest
					// server snapshot.
					DBContactsHelper.getInstance().deleteAll(db, uid);
					DBContactsHelper.getInstance().save(db, groupList, uid);
					contactsHandler.obtainMessage(VIEW_LOAD_SUCCESS, groupList).sendToTarget();
				} else {
					contactsHandler.sendEmptyMessage(VIEW_LOAD_FAIL);
				}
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
	 * Checks the app-wide list first, then the database, and falls back to VIEW_LOAD_DB_FAIL.
	 * Whatever it finds, it always ends by starting a server load, so cached data is shown first
	 * and then refreshed.
	 */
	private Runnable loadCachedContactsTask = new Runnable() {
		public void run() {
			List<ContactGroup> list = appContext.getGroupList();
			if (list != null && list.size() > 0) {
				ContactsView.this.groupList = list;
				appContext.setGroupList(list);
				contactsHandler.sendEmptyMessage(VIEW_LOAD_SUCCESS);
			} else {
				if (DBContactsHelper.getInstance().isContactsExist(db, uid)) {
					// The app-wide list is checked again before the database is read.
					if (CollectionUtils.isEmpty(appContext.getGroupList())) {
						list = DBContactsHelper.getInstance()
								.findAll(db, uid);
						if (!CollectionUtils.isEmpty(list)) {
							ContactsView.this.groupList = list;
							appContext.setGroupList(list);
							contactsHandler
									.sendEmptyMessage(VIEW_LOAD_SUCCESS);
						}
					}
				} else {
					contactsHandler.sendEmptyMessage(VIEW_LOAD_DB_FAIL);
				}
			}
			loadContactsData();
		}
	};

	/**
	 * All server loads go through the app executor, so the network call never runs on the main
	 * thread.
	 */
	private void loadContactsData() {
		appContext.getExecutor().execute(loadContactsFromServerTask);
	}

	/**
	 * Example: the entry {"text":"Class","type":"user","userList":[{"id":5,"text":"Ann"}]} becomes
	 * a group named Class with one User whose id is 5. A missing "type" throws inside the try
	 * block, so that group is skipped. A group with no user or forum list is also left out.
	 */
	@SuppressWarnings("unchecked")
	private void parseContactGroup(List<ContactGroup> groupList,
			Map<String, Object> resultData) {
		List<Map<String, Object>> lsTreeGroup = (List<Map<String, Object>>) resultData
				.get("treeList");

		if (lsTreeGroup != null) {
			for (Map<String, Object> map : lsTreeGroup) {
				ContactGroup group = new ContactGroup();
				group.setName(MapUtils.getString(map, "text"));
				String type = MapUtils.getString(map, "type");

				// forum分组读取forumList，其他分组读取userList
				try {
					List<Map<String, Object>> lsUser;
					if (type.equals("forum")) {
						lsUser = (List<Map<String, Object>>) map
								.get("forumList");

					} else {
						lsUser = (List<Map<String, Object>>) map.get("userList");
					}
					if (lsUser != null) {
						List<User> list = new ArrayList<User>();
						for (Map<String, Object> map1 : lsUser) {
							User u = new User();
							// Gson reads JSON numbers into a Map as Double values.
							// MapUtils.getLong converts them, so 5.0 becomes 5L.
							u.setUserId(MapUtils.getLong(map1, "id"));
							// Stores the owner's id, not the contact's. This is the uid the
							// database rows are keyed by.
							u.setUid(appContext.getHost().getId());
							u.setName((String) map1.get("text"));
							u.setType((String) map1.get("type"));
							u.setAvatar((String) map1.get("avatar"));
							u.setRole((String) map1.get("roles"));
							list.add(u);
						}
						group.setList(list);
						groupList.add(group);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void loadContactsDataFromDB() {
		appContext.getExecutor().execute(loadCachedContactsTask);
	}

	/**
	 * 子页面返回处理
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When the new-friends screen reports a change, the app-wide list is drawn at once. A
		// server load follows in every case.
		if (resultCode == Constants.REQUEST_TYPE_CONTACT_FLUSH_FROM_NEWFRIENDS) {
			boolean flag = data.getBooleanExtra("key_contact_flush", false);
			if (flag) {
				groupList = appContext.getGroupList();
				update();
			}
		}
		loadContactsData();
	}

	@Override
	public void onDestroyView() {
		// Pairs with the registration in onCreateView. The receiver must not outlive the view it
		// updates.
		getActivity().unregisterReceiver(broadcastReceiver);
		super.onDestroyView();
	}

	@Override
	public String getBeanLocation() {
		// Bean configuration the IoC base class uses to fill @Inject fields such as httpUtils.
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return this.getClass();
	}

	/**
	 * 收到消息时刷新好友申请提示
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Acts only on the message-received action that was registered. The badge state is
			// read again from NativeUtils.
			if ("cn.teldebex.Message.MESSAGE_RECEIVED".equals(intent.getAction())) {
				refreshApplyView(NativeUtils.getInstance(appContext)
						.getMessageCount());
			}
		}
	};

	@Override
	public void refreshingData(RefreshExpListView listView) {
		loadContactsData();
	}

	/**
	 * Left empty, so the list has no paging.
	 */
	@Override
	public void loadMoreData(RefreshExpListView listView) {
	}

	/**
	 * 查看联系人信息
	 * 
	 * @param uid
	 * @param role
	 * @param type
	 */
	private void seeProfile(String uid, String role, String type) {
		Intent intent = new Intent();
		intent.putExtra("key_user_center_id", uid);
		intent.putExtra(SignatureActivity.TYPE, type);
		intent.putExtra(SignatureActivity.ROLE, role);
		intent.setClass(activity, SignatureActivity.class);
		activity.startActivity(intent);
	}
}
