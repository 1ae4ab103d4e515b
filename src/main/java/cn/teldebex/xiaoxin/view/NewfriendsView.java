/*
 * Shows the signed-in user's pending friend applications and lets them agree to or ignore each
 * one. Work that touches the network runs as Runnables on the app executor, and each result is
 * posted as a message code to a Handler that updates the views on the main thread. The list of
 * applications (listfriends) is filled by the load task on a worker thread. After that it is read
 * by the adapter and shortened by the handler and by onActivityResult. Agreeing also saves a local
 * contact row and records the result, and leaving the screen returns a refresh flag to the caller.
 */
package cn.teldebex.xiaoxin.view;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocFragmentActivity;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.album.tools.UIhelper;
import cn.teldebex.xiaoxin.entity.SysType;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.model.ContactGroup;
import cn.teldebex.xiaoxin.model.ConversionContact;
import cn.teldebex.xiaoxin.model.NewFriend;
import cn.teldebex.xiaoxin.model.User;
import cn.teldebex.xiaoxin.service.xmpp.XmppDbTool;
import cn.teldebex.xiaoxin.utils.DBContactsHelper;
import cn.teldebex.xiaoxin.utils.NativeUtils;
import cn.teldebex.xiaoxin.widget.FoxToast;

import com.cysano.foxdb.core.FoxDB;
import com.cysano.foxutils.data.CollectionUtils;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/***
 * 新朋友列表
 */
public class NewfriendsView extends FoxIocFragmentActivity {
	/**
	 * Filled in by the injection framework before onCreate uses it; all three network tasks take
	 * the server host and URL formatting from here.
	 */
	@Inject
	public HttpUtils httpUtils;
	@ViewInject(id = R.id.loading)
	private ProgressBar ivLoading;
	@ViewInject(id = R.id.widget_header_back)
	private RotateImageView ritBack;
	@ViewInject(id = R.id.widget_header_title)
	private TextView tvTitle;
	@ViewInject(id = R.id.widget_header_tweet_text_operate)
	private TextView tvAddFriend;
	@ViewInject(id = R.id.view_contacts_newfriends_list)
	private ListView lvNewfriends;

	@ViewInject(id = R.id.view_contacts_nonew_friends_tv)
	private TextView tvNoData;

	/**
	 * Stays null until the load task finishes. It is then replaced as a whole, and later shortened
	 * one entry at a time as applications are handled.
	 */
	private List<NewFriend> listfriends;
	private BitmapManager bitmapManager;
	private AppContext appContext;
	private String uid;
	/**
	 * Group name written into each User saved when an application is agreed to.
	 */
	private String newFriendStr;
	private NewFriendAdapter adtNewfriend;
	/**
	 * Holds the activity only weakly, so messages still queued after the activity is gone do not
	 * keep it alive.
	 */
	private NewfriendsHandler handler = new NewfriendsHandler(this);
	private DbUtils db;
	/**
	 * Message codes sent to NewfriendsHandler: codes of zero or above mean success, negative codes
	 * mean failure.
	 */
	private static final int VIEW_LOAD_SUCCESS = 0;
	private static final int VIEW_APPLE_IGNORE_SUCCESS = 1;
	private static final int VIEW_APPLE_AGREEN_SUCCESS = 2;
	private static final int VIEW_LOAD_FAIL = -1;
	private static final int VIEW_APPLE_AGREEN_FAIL = -2;
	private static final int VIEW_APPLE_AGREEN_EXPCETION = -3;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		this.setContentView(R.layout.view_contacts_newfriend);
		appContext = (AppContext) getApplication();
		tvTitle.setText(R.string.newfriends);
		ritBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				back();
			}
		});
		// Host id used as the owner column when agreed friends are saved to the local contact
		// database.
		uid = appContext.getHost().getId();
		db = FoxDB.create(this, Constants.DB_NAME, Constants.DB_VERSION);
		newFriendStr = getResources().getString(R.string.friends_friends);
		// Started before the application list loads. When agreeing, a conversation contact is
		// added only if this group cache is non-empty by then.
		loadContactGroups();
		tvAddFriend.setVisibility(View.VISIBLE);
		tvAddFriend.setText(R.string.addnewfriends);
		tvAddFriend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (appContext.OperAuthorVerify()) {
					startActivity(new Intent(NewfriendsView.this,
							AddfriendsView.class));
				} else {
					UIhelper.showJoinClassDialog(NewfriendsView.this, null);
				}
			}
		});
		// The default photo is given to BitmapManager for avatar loading.
		bitmapManager = new BitmapManager(BitmapFactory.decodeResource(
				this.getResources(), R.drawable.photo_default));

		loadNewFriendsData();
	}

	private void loadContactGroups() {
		appContext.getExecutor().execute(loadContactGroupsTask);
	}

	/**
	 * Fetches the contact groups only when the cached group list is null or empty. The host's role
	 * picks which response class Gson parses into. If the host is none of the three roles, the
	 * unchanged cached list is written back. A failed request leaves body null, so nothing is
	 * stored. A parse error skips setGroupList.
	 */
	private Runnable loadContactGroupsTask = new Runnable() {
		@Override
		public void run() {
			List<ContactGroup> list = appContext.getGroupList();
			if (list == null || list.size() == 0) {
				String url = httpUtils.formatUrl(
						httpUtils.getHost() + "xiaoxun/services/lexin/pm/"
								+ appContext.getHost().getId()
								+ "/receivers/group/classify", null);
				String body = null;
				try {
					body = httpUtils.httpGetForString(NewfriendsView.this, url);
				} catch (HttpException e) {
					e.printStackTrace();
				}
				if (!StringUtils.isEmpty(body)) {
					Gson gson = new Gson();
					try {
					if (appContext.getHost().isTeacher()) {
						list = gson.fromJson(body,
								ConversionContact.TeacherContact.class)
								.getExGroups();
					} else if (appContext.getHost().isParent()) {
						list = gson.fromJson(body,
								ConversionContact.ParentContact.class)
								.getExGroups();
					} else if (appContext.getHost().isStudent()) {
						list = gson.fromJson(body,
								ConversionContact.StudentContact.class)
								.getExGroups();
					}
					appContext.setGroupList(list);
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	/**
	 * Shared by the header back button and the hardware back key. The result code plus the
	 * key_contact_flush extra tell the calling screen to refresh its contacts.
	 */
	private void back() {
		Intent intent = new Intent(NewfriendsView.this, Main.class);
		intent.putExtra("key_contact_flush", true);
		setResult(Constants.REQUEST_TYPE_CONTACT_FLUSH_FROM_NEWFRIENDS, intent);
		finish();
	}

	/**
	 * Runs on every VIEW_LOAD_SUCCESS, so the adapter exists only once listfriends holds at least
	 * one entry.
	 */
	private void initListview() {
		adtNewfriend = new NewFriendAdapter();
		lvNewfriends.setAdapter(adtNewfriend);
		lvNewfriends.setDivider(null);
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
	 * Does nothing; the progress bar is only ever hidden, by hideLoading on the first handled
	 * message.
	 */
	private void showLoading() {

	}

	private void hideLoading() {
		ivLoading.setVisibility(View.GONE);
	}

	// 获得列表数据
	private void loadNewFriendsData() {
		showLoading();
		appContext.getExecutor().execute(loadNewFriendsDataTask);
	}

	/**
	 * An empty reply, an empty JSON array and a failed request all end as VIEW_LOAD_FAIL, which
	 * shows the no-data text instead of the list.
	 */
	private Runnable loadNewFriendsDataTask = new Runnable() {

		@Override
		public void run() {
			try {
				String url = httpUtils.formatUrl(httpUtils.getHost()
						+ "xiaoxun/services/lexin/friend/"
						+ appContext.getHost().getId() + "/apply/list", null);// 初始化url

				String body = httpUtils.httpGetForString(NewfriendsView.this,
						url);// 获得服务器得到的东东
				Gson gson = new Gson();
				listfriends = gson.fromJson(body,
						new TypeToken<List<NewFriend>>() {
						}.getType());
				if (listfriends != null && listfriends.size() > 0) {
					handler.sendEmptyMessage(VIEW_LOAD_SUCCESS);
				} else {
					handler.sendEmptyMessage(VIEW_LOAD_FAIL);
				}
			} catch (HttpException e) {// 网络失败
				e.printStackTrace();
				handler.sendEmptyMessage(VIEW_LOAD_FAIL);
			} catch (JsonSyntaxException e) {// json解析失败
				e.printStackTrace();
				handler.sendEmptyMessage(VIEW_LOAD_FAIL);
			}

		}
	};

	// 同意或忽略对方的好友申请
	private void postFriendApply(int position, boolean isAgreen) {
		appContext.getExecutor().execute(
				new PostFriendApply(position, isAgreen));
	}

	/**
	 * One instance per tap. It sends the agree or ignore decision and reports the outcome to the
	 * handler.
	 */
	private class PostFriendApply implements Runnable {
		int position;
		boolean isAgreen;
		NewFriend newFriend;

		private PostFriendApply(int position, boolean isAgreen) {
			this.position = position;
			this.isAgreen = isAgreen;
			// Runs on the UI thread inside postFriendApply. Reading the entry here, before any
			// later removal shifts positions, ties the request to the row that was tapped. For
			// example, tapping row 1 and then row 0 still handles two different applicants.
			this.newFriend = listfriends.get(position);
		}

		@Override
		public void run() {
			try {
				Map<String, Object> map = new HashMap<String, Object>();
				// Taken when the row is tapped so that the id used for the apply-result update at the
				// end still points at this applicant after the row is removed from the list.
				NewFriend newFriend = this.newFriend;
				// Sent as query parameters through formatUrl: the applicant's friend id and the
				// boolean decision.
				map.put("ids", newFriend.getFriend_id());
				map.put("agree", isAgreen);
				String url = httpUtils.formatUrl(httpUtils.getHost()
						+ "xiaoxun/services/lexin/friend/"
						+ appContext.getHost().getId() + "/apply/deel", map);// 初始化url
				String replyBody = httpUtils.httpGetForString(
						NewfriendsView.this, url);// 获得服务器得到的东东
				// Only a body of exactly "true" counts as success, and only while the applicant is
				// still in the list; an empty body or any other text shows the failure toast
				// and leaves the list unchanged.
				if (!TextUtils.isEmpty(replyBody) && "true".equals(replyBody)
						&& listfriends.contains(newFriend)) {
					// Apply result stored by updateApplyRes below: 1 when agreed, 2 when ignored.
					int applyRes = 0;
					if (isAgreen) {
						applyRes = 1;
						if (appContext.getGroupList() != null
								&& appContext.getGroupList().size() > 0) {
							appContext.addConversationContact(newFriend);
						}
						// 插入数据库
						boolean isExist = DBContactsHelper.getInstance()
								.isExist(db, uid, newFriend.getUid());
						if (!isExist) {
							User user = new User();
							user.setUid(uid);
							user.setName(newFriend.getName());
							user.setUserId(Long.valueOf(newFriend.getUid()));
							user.setGname(newFriendStr);
							user.setIsNewF("new");
							DBContactsHelper.getInstance().save(db, user);
						}
						// Sends the NewFriend object itself rather than the position, so the
						// handler removes the right entry even if rows have shifted since the tap.
						handler.obtainMessage(VIEW_APPLE_AGREEN_SUCCESS, newFriend).sendToTarget();
					} else {
						applyRes = 2;
						handler.obtainMessage(VIEW_APPLE_IGNORE_SUCCESS, newFriend).sendToTarget();
					}
					// Runs for both decisions, keyed by friend id, after the UI message has been
					// queued.
					XmppDbTool.getInstance(NewfriendsView.this).updateApplyRes(
							newFriend.getFriend_id(), applyRes);
				} else {
					handler.sendEmptyMessage(VIEW_APPLE_AGREEN_FAIL);
				}
			} catch (HttpException e) {// 网络失败
				e.printStackTrace();
				handler.sendEmptyMessage(VIEW_APPLE_AGREEN_EXPCETION);
			} catch (JsonSyntaxException e) {// json解析失败
				e.printStackTrace();
				handler.sendEmptyMessage(VIEW_APPLE_AGREEN_EXPCETION);
			}
		}
	}

	/**
	 * Consumes the back key so the screen always closes through back() with its refresh result;
	 * other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * getCount and getItem read listfriends directly, which holds because the adapter is only
	 * built after a successful, non-empty load.
	 */
	class NewFriendAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;

		public NewFriendAdapter() {
			inflater = LayoutInflater.from(NewfriendsView.this);
		}

		@Override
		public int getCount() {
			return listfriends.size();
		}

		@Override
		public Object getItem(int position) {
			return listfriends.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			// Holder pattern: a recycled row reuses its looked-up child views from the tag instead
			// of searching again.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_contact_new_friends,null);
				holder = new ViewHolder();
				holder.ivIcon = (ImageView)convertView.findViewById(R.id.view_contact_new_friend_iv);
				holder.tvName = (TextView)convertView.findViewById(R.id.view_contact_new_friend_name_tv);
				holder.tvScript = (TextView)convertView.findViewById(R.id.view_contact_new_friend_script_tv);
				holder.btnAgreen = (Button) convertView.findViewById(R.id.view_contact_new_friend_agreen_btn);
				holder.btnCancel = (Button) convertView.findViewById(R.id.view_contact_new_friend_ignore_btn);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// 根据position获得相应的Data，并赋值
			NewFriend item = listfriends.get(position);
			holder.tvName.setText(item.getName());
			holder.tvScript.setText(item.getPost_script());
			// 异步加载头像
			bitmapManager.loadAvatarBitmap(appContext, httpUtils.getHost()+"xiaoxun/account/"+item.getUid()+"/avatar"
					, item.getUid(),item.getRole(),holder.ivIcon);
			// Listeners are set again on every bind, because a recycled row must act on its new
			// position rather than the one it showed before.
			holder.ivIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					seeProfile(listfriends.get(position).getUid(),
							listfriends.get(position).getFriend_id(),
							listfriends.get(position).getRole(),
							SignatureActivity.TYPE_STRANGER,
							listfriends.get(position));
				}
			});
			// 同意按钮点击事件
			holder.btnAgreen.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					 postFriendApply(position, true);
				}
			});
			// 不同意按钮点击事件
			holder.btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					postFriendApply(position, false);
				}
			});
			return convertView;
		}
	}

	static class ViewHolder {
		public ImageView ivIcon;
		public TextView tvName;
		public TextView tvScript;
		public Button btnAgreen;
		public Button btnCancel;
	}

	/**
	 * Runs on the thread that created it, the activity's main thread, so every case may touch
	 * views and listfriends.
	 */
	private static class NewfriendsHandler extends Handler {
		WeakReference<NewfriendsView> reference;

		public NewfriendsHandler(NewfriendsView contactsNewFriends) {
			reference = new WeakReference<NewfriendsView>(contactsNewFriends);
		}

		@Override
		public void handleMessage(Message msg) {
			NewfriendsView contactsNew = reference.get();
			// 页面已被回收时不再更新界面
			if (contactsNew == null) {
				super.handleMessage(msg);
				return;
			}
			// Hidden for every message code, success or failure.
			contactsNew.hideLoading();
			switch (msg.what) {
			case VIEW_LOAD_SUCCESS:
				contactsNew.tvNoData.setVisibility(View.GONE);
				contactsNew.lvNewfriends.setVisibility(View.VISIBLE);
				contactsNew.initListview();
				break;
			case VIEW_LOAD_FAIL:
				contactsNew.tvNoData.setVisibility(View.VISIBLE);
				break;
			case VIEW_APPLE_IGNORE_SUCCESS:
				// Removes by object through List.remove(Object), then redraws so the handled row
				// disappears.
				contactsNew.listfriends.remove(msg.obj);
				contactsNew.adtNewfriend.notifyDataSetChanged();
				FoxToast.showToast(
						contactsNew,
						contactsNew.getResources().getString(
								R.string.view_contacts_ignore_success),
						Toast.LENGTH_SHORT);
				break;
			case VIEW_APPLE_AGREEN_SUCCESS:
				contactsNew.listfriends.remove(msg.obj);
				contactsNew.adtNewfriend.notifyDataSetChanged();
				FoxToast.showToast(
						contactsNew,
						contactsNew.getResources().getString(
								R.string.view_contacts_add_success),
						Toast.LENGTH_SHORT);
				break;
			// Thrown network or parse errors show a network-error warning; a reply other than
			// "true" shows the generic failure toast.
			case VIEW_APPLE_AGREEN_EXPCETION:
				FoxToast.showWarning(contactsNew,
						contactsNew.getResources()
								.getString(R.string.ex_network_error),
						Toast.LENGTH_SHORT);
				break;
			case VIEW_APPLE_AGREEN_FAIL:
				FoxToast.showToast(contactsNew,
						contactsNew.getResources().getString(R.string.fail_msg),
						Toast.LENGTH_SHORT);
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Opens the applicant's profile as a stranger, carrying the NewFriend itself. A RESULT_OK
	 * coming back is handled in onActivityResult below.
	 */
	private void seeProfile(String uid, String id, String role, String type,
			NewFriend friend) {
		Intent intent = new Intent();
		intent.putExtra("key_user_center_id", uid);
		intent.putExtra(SignatureActivity.FRIEND_ID, id);
		intent.putExtra(SignatureActivity.TYPE, type);
		intent.putExtra(SignatureActivity.ROLE, role);

		intent.putExtra(SignatureActivity.New_Friend, friend);
		intent.setClass(NewfriendsView.this, SignatureActivity.class);
		startActivityForResult(intent,
				SignatureActivity.AGREE_FRIEND_FORRESULT);
	}
	
	@Override
	protected void onActivityResult(int arg0, int arg1, Intent arg2) {
		super.onActivityResult(arg0, arg1, arg2);
		// On RESULT_OK, removes only the first entry whose uid string equals the returned
		// key_user_center_id. For example, returned "42" removes the first entry with uid 42 and
		// leaves any later match.
		if(arg1 == RESULT_OK){
			String uid = arg2.getStringExtra("key_user_center_id");
			if(!CollectionUtils.isEmpty(listfriends)){
				for(int i = 0 ; i < listfriends.size(); i++){
					if(uid.equals(String.valueOf(listfriends.get(i).getUid()))){
						listfriends.remove(i);
						break;
					}
				}
				adtNewfriend.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Clears the XMPP cache for the NEW_APPLY system type once the screen is destroyed.
		super.onDestroy();
		/** 清除与新申请请求相关的数据 **/
		NativeUtils.getInstance(this).getServiceBuilder().clearXmppCache(1, SysType.NEW_APPLY.getSysTypeValue());
	}
}
