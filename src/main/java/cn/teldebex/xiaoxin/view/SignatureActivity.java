/*
 * Shows a user's profile screen for the user id passed in the intent, and lets the viewer chat
 * with that user, send a friend request, accept one, or delete the friend. onCreate reads the
 * intent extras, and initView then sets up the send button, header, popup window, database and
 * bitmap loading, and starts FindProfileTask, whose listener fills in the profile fields. The add,
 * agree and delete requests run on the app executor as Runnables, and each reports back by posting
 * a message code to MHandler on the main thread. MHandler dismisses the shared loading window and
 * updates the button text, the flags or the contact lists. setResultData, called on back or from
 * the header button, returns RESULT_OK when a request was sent or accepted here.
 */
package cn.teldebex.xiaoxin.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.bean.BeanFactory;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.dorrolor.foxioc.xmlbeanfactory.XmlBeanFactory;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.model.ProfileModle;
import cn.teldebex.xiaoxin.album.task.BaseTask;
import cn.teldebex.xiaoxin.album.task.FindProfileTask;
import cn.teldebex.xiaoxin.album.tools.TaskFactory;
import cn.teldebex.xiaoxin.album.tools.UIhelper;
import cn.teldebex.xiaoxin.dialog.FoxConfirmDialog;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.model.ContactGroup;
import cn.teldebex.xiaoxin.model.NewFriend;
import cn.teldebex.xiaoxin.model.User;
import cn.teldebex.xiaoxin.utils.DBContactsHelper;
import cn.teldebex.xiaoxin.widget.BottomDeletePopupWindow;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;

import com.cysano.foxdb.core.FoxDB;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.tool.BitmapUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lidroid.xutils.db.DbUtils;
import com.elrazo.multiselectalbum.LoadingWindow;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 我的签名
 * 
 * 
 */
public class SignatureActivity extends FoxIocActivity implements
		View.OnClickListener {
	/**
	 * Created in initView. onResume uses it to load the cover image, which works only because
	 * onCreate, and so initView, always runs before onResume.
	 */
	private BitmapManager bitmapManager;
	/**
	 * Taken from the "httpUtils" bean in beans.xml. Its host is the prefix of every URL this class
	 * builds and requests.
	 */
	private HttpUtils httpUtils;
	private AppContext appContext;
	@ViewInject(id = R.id.user_avatar)
	private ImageView userAvatar;
	@ViewInject(id = R.id.settings_profiles_user_name)
	TextView userNameTextView;
	@ViewInject(id = R.id.settings_profiles_class_title)
	TextView classNameTextTitle;
	@ViewInject(id = R.id.settings_profiles_class_tv)
	TextView classNameTextView;
	@ViewInject(id = R.id.view_settings_profiles_room_ll)
	LinearLayout personalRoomLayout;
	TextView scoreTextView;
	@ViewInject(id = R.id.background_img)
	private ImageView backgroundImage;
	@ViewInject(id = R.id.settings_profiles_send_bt)
	TextView sendMesbButtion;
	/**
	 * Id of the user whose profile is shown, read from the "key_user_center_id" extra. It is used
	 * in the avatar and cover URLs, the chat intent, and the add and delete requests.
	 */
	String suid;
	HeaderView headerView;
	public static String New_Friend = "new_friend";
	/**
	 * Set only by MHandler after an agree succeeds. It turns the next button click into opening
	 * the chat, and makes setResultData return RESULT_OK.
	 */
	private boolean isAgreeFriend = false;
	/**
	 * Set only by MHandler after a stranger's add request succeeds. It makes setResultData return
	 * RESULT_OK. isAdded below, by contrast, comes from the caller's intent.
	 */
	private boolean isAddFriend = false;

	private BeanFactory beanFactory;

	@ViewInject(id = R.id.loading)
	ProgressBar loading;
	private DbUtils db;
	public static String TYPE = "type";
	private BottomDeletePopupWindow window;

	/**
	 * Values of the TYPE extra. They select how initView labels the send button and what
	 * sendClickListener does on a click.
	 */
	public static String TYPE_FRIEND = "type_friend";
	public static String TYPE_SELF = "type_myself";

	public static String TYPE_STRANGER = "type_stranger";
	public static String ROLE = "role";
	public static String FRIEND_ID = "friend_id";
	public static String ISADDED = "is_added";
	public static int ADD_FRIEND_FORRESULT = 0;
	public static int AGREE_FRIEND_FORRESULT = 1;

	String type;
	String role;
	String friendId;
	/**
	 * Codes that MHandler switches on. Each must stay distinct from the others: 0 to 5 are for add
	 * and agree, and 1000 and -1000 are for delete.
	 */
	private static final int VIEW_APPLE_ADD_SUCCESS = 0;

	private static final int VIEW_APPLE_ADD_FAIL = 1;
	private static final int VIEW_APPLE_ADD_EXPCETION = 2;
	private static final int VIEW_APPLE_AGREEN_SUCCESS = 3;
	private static final int VIEW_APPLE_AGREEN_FAIL = 4;
	private static final int VIEW_APPLE_AGREEN_EXPCETION = 5;

	private static final int DELETE_FRIEND_SUCCESS = 1000;
	private static final int DELETE_FRIEND_FAIL = -1000;

	/**
	 * Shared by all three request paths. A LoadingWindow is created before an add or agree
	 * request, and MHandler dismisses whichever one is current on any message.
	 */
	LoadingWindow loadingWindow;

	/**
	 * A static handler holding a weak reference, so queued results do not keep a finished activity
	 * alive. It is built during construction, so it posts to the main thread.
	 */
	private MHandler handler = new MHandler(this);

	private NewFriend newFriend;

	boolean isAdded = false;

	/**
	 * Gates the personal room link. It becomes false when the profile reply is an error or reports
	 * a feed error.
	 */
	private Boolean hasRoomPower = true;
	private Boolean hasHonourPower = true;

	List<ImageView> imageViews = new ArrayList<ImageView>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_setting_signature);
		appContext = AppContext.getInstance();
		suid = getIntent().getStringExtra("key_user_center_id");
		type = getIntent().getStringExtra(TYPE);
		role = getIntent().getStringExtra(ROLE);
		friendId = getIntent().getStringExtra(FRIEND_ID);
		isAdded = getIntent().getBooleanExtra(ISADDED, false);
		if (suid == null) {
			finish();
		}
		initView(savedInstanceState);
		// A "system" role skips the profile and goes straight to the chat. sendMes also finishes
		// this screen.
		if ("system".equals(role)) {
			sendMes();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume. It reloads the cover from the host plus "xiaoxun/" and suid, and
		// caches it as suid + ".png" in the origin picture path.
		bitmapManager.loadFrontCover(Constants.buildLoadBgViewUrl(
				httpUtils.getHost() + "xiaoxun/", suid),
				Constants.buildOriginPicturePath(), suid + ".png",
				backgroundImage);
	}

	private void initView(Bundle savedInstanceState) {
		if ("parent".equals(role)) {
		}
		// Button setup: hidden for self, left as is for a friend. For anyone else, it is hidden
		// when both the viewed user and the viewer are parents. Otherwise it reads "waiting
		// confirm" and is unclickable after a request was already sent, reads "add" when no
		// request exists, and reads "agree" when a friendId came in.
		if (TYPE_SELF.equals(type)) {
			sendMesbButtion.setVisibility(View.GONE);
		} else if (TYPE_FRIEND.equals(type)) {

		} else {
			if ("parent".equals(role) && "parent".equals(appContext.getHostRole())) {
				sendMesbButtion.setVisibility(View.GONE);
			} else {
				if (friendId == null) {
					if (isAdded) {
						sendMesbButtion.setText(R.string.waitingconfirm);
						sendMesbButtion.setClickable(false);
					} else {
						sendMesbButtion
								.setText(getString(R.string.addnewfriends));
					}

				} else {
					sendMesbButtion.setText(getString(R.string.agreen));
					// The request being answered. PostFriendApply adds it to the conversation
					// contacts after an accepted agree.
					newFriend = (NewFriend) getIntent().getSerializableExtra(
							New_Friend);

				}
			}
		}

		sendMesbButtion.setOnClickListener(sendClickListener);

		headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.settings_profiles_title);
		// The header's own button leaves through setResultData, exactly as the back key does, so
		// the result code is set the same way.
		headerView
				.setOnButtonClickListener(new HeaderView.OnButtonClickListener() {
					@Override
					public boolean onClick(View view) {
						setResultData();

						return true;
					}
				});
		initTask();
		bitmapManager = new BitmapManager();
		// beanFactory is assigned only here, so this block runs on the first initView and creates
		// httpUtils before the avatar URL below needs its host.
		if (beanFactory == null) {
			beanFactory = new XmlBeanFactory("beans.xml",
					getApplicationContext());
			httpUtils = (HttpUtils) beanFactory.getBean("httpUtils");
		}
		bitmapManager.loadAvatarBitmap(this, Constants.buildLoadAvatarUrl(
				httpUtils.getHost() + "xiaoxun/", suid), suid, role,
				userAvatar);

		personalRoomLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignored once hasRoomPower is false, so the tap does nothing after an error reply
				// or a feed error.
				if(hasRoomPower)
				UIhelper.toUserCenter(SignatureActivity.this, suid, role);
			}
		});

		FrameLayout layout_parent = (FrameLayout) findViewById(R.id.layout_parent);
		// The popup's delete and cancel rows are handled by this activity's onClick.
		window = new BottomDeletePopupWindow(this, layout_parent);
		db = FoxDB.create(this, Constants.DB_NAME, Constants.DB_VERSION);

	}

	private View.OnClickListener sendClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// For a stranger with no pending request, a confirm dialog opens when the app permits
			// the operation, and the join-class dialog opens otherwise. A click after a request
			// was already sent does nothing. Types other than friend and stranger do nothing.
			if (TYPE_FRIEND.equals(type)) {
				sendMes();
			} else if (TYPE_STRANGER.equals(type)) {
				if (friendId == null) {
					if (isAdded) {
						return;
					}
					if (appContext.OperAuthorVerify()) {

						createConfirmDialog(v, suid);
					} else {

						UIhelper.showJoinClassDialog(SignatureActivity.this,
								null);
					}

				} else {
					// With a friendId, the first click posts the acceptance. Once
					// VIEW_APPLE_AGREEN_SUCCESS sets isAgreeFriend, the same button opens the
					// chat.
					if (isAgreeFriend) {
						sendMes();
					} else {
						loadingWindow = new LoadingWindow(
								SignatureActivity.this, v);
						loadingWindow.show();
						postFriendApply(friendId, true);
					}
				}

			}

		}
	};

	/**
	 * Opens the chat with suid and the displayed name, except for id "10", which gets a fixed
	 * name. The activity then finishes, so back from the chat does not return here.
	 */
	private void sendMes() {
		try {
			Intent intent = new Intent(this, FleafChatView.class);
			intent.putExtra("key_contact_id", suid);
			if ("10".equals(suid)) {
				intent.putExtra("key_contact_name", "小秘书");
			} else {
				intent.putExtra("key_contact_name",
						userNameTextView.getText().toString());
			}
			startActivity(intent);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the profile for suid asynchronously. The reply arrives in taskListener.
	 */
	private void initTask() {
		FindProfileTask task = (FindProfileTask) TaskFactory.getTaskInstance(
				this, TaskFactory.ACTION_FIND_FROFILE);
		task.setTaskListener(taskListener);
		task.execute(new String[] { suid });
	}

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return this.getClass();
	}

	/**
	 * Receives the profile fetch result. Both outcomes hide the progress bar first.
	 */
	private BaseTask.TaskListener<ProfileModle> taskListener = new BaseTask.TaskListener<ProfileModle>() {
		@Override
		public void onSucess(ProfileModle result) {
			stopAnimotion();
			if (result != null) {
				// A reply carrying both a success value and a message counts as a refusal: the
				// message is toasted, both power flags are cleared, and no field is filled.
				if (result.getSuccess() != null && result.getMessage() != null) {
					FoxToast.showToast(SignatureActivity.this,
							result.getMessage(), Toast.LENGTH_SHORT);
					hasRoomPower = false;
					hasHonourPower = false;
				} else {
					// A status of "1" for someone other than the viewer puts "more" in the header,
					// which opens the delete popup. Otherwise, when neither side is a parent, a
					// friend-type view with no status gets an "add friend" header action.
					if (!StringUtils.isEmpty(result.getFriendStatus())
							&& result.getFriendStatus().equals("1")
							&& !result.getId().equals(
									appContext.getHost().getId())) {
						headerView.getOperateTextView().setVisibility(
								View.VISIBLE);
						headerView.getOperateTextView().setText(R.string.opmore);
						headerView.getOperateTextView().setOnClickListener(
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (window != null)
											window.show();
									}
								});
					} else if (!"parent".equals(appContext.getHostRole())
							&& !"parent".equals(role)) {

						if (TYPE_FRIEND.equals(type)
								&& result.getFriendStatus() == null) {
							headerView.getOperateTextView().setVisibility(
									View.VISIBLE);
							headerView.getOperateTextView().setText(
									R.string.addnewfriends);
							headerView.getOperateTextView().setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {

											createConfirmDialog(v, suid);
										}
									});
						}
					}

					if ("teacher".equals(role)) {

					} else if ("student".equals(role)) {
					}
					// The class line falls back in order: the profile's department names, then the
					// viewer's own group name, then a default text chosen by role ("teacher" gets
					// the department default).
					if (!StringUtils.isEmpty(result.getDeptNames())) {
						classNameTextView.setText(result.getDeptNames());

					} else if (!StringUtils.isEmpty(appContext.getHost()
							.getGroupName())) {

						classNameTextView.setText(appContext.getHost()
								.getGroupName());
					} else {
						if ("teacher".equals(role)) {
							classNameTextView
									.setText(getString(R.string.default_department_name_text));
						} else {
							classNameTextView
									.setText(getString(R.string.default_xy_name_text));
						}

					}

					if ("teacher".equals(role)) {
						classNameTextTitle
								.setText(getString(R.string.settings_profiles_department));
					} else {
						classNameTextTitle
								.setText(getString(R.string.settings_profiles_xy));
					}

					userNameTextView.setText(result.getName());
					if (!StringUtils.isEmpty(result.getStatus()))
						appContext.getHost().setStatus(result.getStatus());

					// A feed error disables the room link. A decoration error clears
					// hasHonourPower.
					if (result.getFeedError()) {
						hasRoomPower = false;
					}
					if (result.getDecorationError()) {
						hasHonourPower = false;
					}

				}
			}
		};

		@Override
		public void onFailed(AlbumConnectException exception) {
			// Reads the message from the exception's cause and shows it as a warning.
			stopAnimotion();
			FoxToast.showWarning(SignatureActivity.this, exception.getCause()
					.getMessage(), Toast.LENGTH_SHORT);
		};
	};

	/**
	 * Sends the accept or decline for a friend request as a GET to
	 * <host>xiaoxun/services/lexin/friend/<viewerId>/apply/deel, with the ids and agree query
	 * values.
	 */
	private class PostFriendApply implements Runnable {
		String friend_id;
		boolean isAgreen;

		private PostFriendApply(String friend_id, boolean isAgreen) {
			this.friend_id = friend_id;
			this.isAgreen = isAgreen;
		}

		@Override
		public void run() {

			try {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("ids", friend_id);
				map.put("agree", isAgreen);
				String url = httpUtils.formatUrl(httpUtils.getHost()
						+ "xiaoxun/services/lexin/friend/"
						+ appContext.getHost().getId() + "/apply/deel", map);
				String resultStr = httpUtils.httpGetForString(SignatureActivity.this,
						url);
				// Success requires the body to be exactly "true". Any other text, including an
				// empty one, posts VIEW_APPLE_AGREEN_FAIL.
				if (!TextUtils.isEmpty(resultStr) && "true".equals(resultStr)) {
					// The only caller passes true, so a successful call adds the contact and posts
					// VIEW_APPLE_AGREEN_SUCCESS.
					if (isAgreen) {
						// The new friend is added to the conversation contacts only when the group
						// list already has at least one group.
						if (appContext.getGroupList() != null
								&& appContext.getGroupList().size() > 0)
							appContext.addConversationContact(newFriend);
						handler.sendEmptyMessage(VIEW_APPLE_AGREEN_SUCCESS);
					}
				} else {
					handler.sendEmptyMessage(VIEW_APPLE_AGREEN_FAIL);
				}

			} catch (HttpException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(VIEW_APPLE_AGREEN_EXPCETION);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(VIEW_APPLE_AGREEN_EXPCETION);
			}
		}
	}

	private void postFriendApply(String friend_id, boolean isAgreen) {
		appContext.getExecutor().execute(
				new PostFriendApply(friend_id, isAgreen));
	}

	/**
	 * Posts a friend request with the note text as "script" to
	 * <host>xiaoxun/services/lexin/<viewerId>/friend/<friendUid>/apply. The message from the reply
	 * becomes the success toast.
	 */
	private class PostAddfriend implements Runnable {
		String friendUid;

		String script;

		private PostAddfriend(String friendUid, String script) {
			this.friendUid = friendUid;
			this.script = script;
		}

		@Override
		public void run() {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("script", script);
			map.put("uid", appContext.getHost().getId());
			map.put("fuid", friendUid);
			try {
				String url = httpUtils.formatUrl(httpUtils.getHost()
						+ "xiaoxun/services/lexin/"
						+ appContext.getHost().getId() + "/friend/" + friendUid
						+ "/apply", null);
				String data = httpUtils.httpPostForString(SignatureActivity.this,
						url, map, null);
				Gson gson = new Gson();
				// Gson returns null for a null body, so an empty reply falls into the failure
				// branch rather than throwing.
				AddfriendsView.ApplyResult result = gson.fromJson(data, AddfriendsView.ApplyResult.class);
				if (result != null && result.isSuccess()) {
					Message msg = new Message();
					msg.what = VIEW_APPLE_ADD_SUCCESS;
					msg.obj = result.getMessage();
					handler.sendMessage(msg);
				} else {
					handler.sendEmptyMessage(VIEW_APPLE_ADD_FAIL);
				}
			} catch (HttpException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(VIEW_APPLE_ADD_EXPCETION);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(VIEW_APPLE_ADD_EXPCETION);
			}
		}

	}

	private void postAddfriend(String friendUid, String script) {
		appContext.getExecutor().execute(
				new PostAddfriend(friendUid, script));
	}

	private void deleteFriend() {
		appContext.getExecutor().execute(deleteFriendTask);
	}

	/**
	 * 确认对话框
	 * */
	private void createConfirmDialog(final View v, final String friendUid) {
		// Asks for confirmation with an editable note. The positive button shows the loading
		// window and sends the trimmed note via postAddfriend; the negative button only dismisses.
		final FoxConfirmDialog dialogConfirm = new FoxConfirmDialog(this,
				R.string.confirmapplyTitle, R.string.confirmapplyMessage);
		final EditText et = dialogConfirm.setEditTextVisbile();
		dialogConfirm.setTextViewContentMinLines(2);
		dialogConfirm.setOnPositiveButtonClickListener(
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialogConfirm.dismiss();
						loadingWindow = new LoadingWindow(SignatureActivity.this, v);
						loadingWindow.show();
						postAddfriend(friendUid, et.getText().toString().trim());

					}
				})
				.setOnNegativeButtonClickListener(
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialogConfirm.dismiss();
							}
						}).setPositiveButtonText(R.string.sys_delete_now)
				.setNegativeButtonText(R.string.sys_delete_cancel);
		dialogConfirm.show();

	}

	/**
	 * Applies background request results on the main thread. The weak reference lets the activity
	 * be collected while a request is in flight.
	 */
	private static class MHandler extends Handler {
		WeakReference<SignatureActivity> reference;

		public MHandler(SignatureActivity activity) {
			reference = new WeakReference<SignatureActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SignatureActivity activity = reference.get();
			// the activity may already be gone when a request finishes
			if (activity == null) {
				super.handleMessage(msg);
				return;
			}
			// Dismissed before the switch, so every result code, including failures, ends the
			// loading indicator.
			if (activity.loadingWindow != null)
				activity.loadingWindow.dismiss();
			switch (msg.what) {
			case VIEW_APPLE_ADD_SUCCESS:
				// From the friend-type header action, the add option is hidden. From a stranger's
				// button, the button locks to "waiting confirm" and isAddFriend is set for the
				// result.
				if (TYPE_FRIEND.equals(activity.type)) {
					activity.headerView.getOperateTextView().setVisibility(
							View.INVISIBLE);
				} else {
					activity.isAddFriend = true;
					activity.sendMesbButtion.setClickable(false);
					activity.sendMesbButtion.setText(activity
							.getString(R.string.waitingconfirm));

				}
				FoxToast.showToast(activity, (String) msg.obj,
						Toast.LENGTH_SHORT);
				break;
			case VIEW_APPLE_ADD_FAIL:
				FoxToast.showToast(activity,
						activity.getResources().getString(R.string.fail_msg),
						Toast.LENGTH_SHORT);
				break;
			case VIEW_APPLE_ADD_EXPCETION:
				FoxToast.showWarning(activity,
						activity.getResources().getString(
								R.string.ex_network_error), Toast.LENGTH_SHORT);
				break;
			case VIEW_APPLE_AGREEN_SUCCESS:
				// Relabels the button for sending a message. isAgreeFriend then makes the next
				// click open the chat.
				activity.sendMesbButtion.setText(activity
						.getString(R.string.settings_profiles_send));
				activity.isAgreeFriend = true;
				FoxToast.showToast(
						activity,
						activity.getResources().getString(
								R.string.view_contacts_add_success),
						Toast.LENGTH_SHORT);
				break;

			case VIEW_APPLE_AGREEN_FAIL:
				FoxToast.showToast(activity,
						activity.getResources().getString(R.string.fail_msg),
						Toast.LENGTH_SHORT);
				break;
			case VIEW_APPLE_AGREEN_EXPCETION:
				FoxToast.showWarning(activity,
						activity.getResources().getString(
								R.string.ex_network_error), Toast.LENGTH_SHORT);
				break;
			case DELETE_FRIEND_SUCCESS:
				// Removes the contact from the local database, then from the in-memory group whose
				// name matches the friends string, stopping at the first such group.
				DBContactsHelper.getInstance().delete(activity.db, activity.suid);
				List<ContactGroup> groupList = AppContext.getInstance()
						.getGroupList();
				User user = new User();
				// The lookup compares a new User that carries only the id, so contains and remove
				// match only if User equality considers the id. Long.valueOf requires suid to be
				// numeric.
				user.setUserId(Long.valueOf(activity.suid));
				for (int i = 0; i < groupList.size(); i++) {
					List<User> users = groupList.get(i).getList();
					String name = groupList.get(i).getName();
					if (users.contains(user)
							&& name.equals(AppContext.getInstance().getString(
									R.string.friends_friends))) {
						users.remove(user);
						break;
					}
				}
				Intent intent = new Intent();
				intent.putExtra("UserId", activity.suid);
				// Result code 10001 with the "UserId" extra tells the caller which contact was
				// deleted.
				activity.setResult(10001, intent);
				activity.finish();
				break;
			case DELETE_FRIEND_FAIL:
				FoxToast.showToast(activity,
						activity.getResources().getString(R.string.fail_msg),
						Toast.LENGTH_SHORT);
				break;
			}
			super.handleMessage(msg);
		}
	}

	@Override
	public void onBackPressed() {
		setResultData();
	}

	/**
	 * RESULT_OK with the original intent is set when a friend request was sent or accepted on this
	 * screen. Otherwise no result is set before finishing.
	 */
	private void setResultData() {
		if (isAddFriend) {
			setResult(RESULT_OK, getIntent());
		}

		if (isAgreeFriend) {
			setResult(RESULT_OK, getIntent());
		}
		finish();
	}

	/**
	 * Called on both success and failure of the profile fetch, so the spinner hides either way.
	 */
	private void stopAnimotion() {
		if (loading.getVisibility() == View.VISIBLE)
			loading.setVisibility(View.GONE);
	}


	/**
	 * Uses the bundled asset when it exists. When the asset is missing (null) or fails to read
	 * (IOException), the icon is downloaded from the honour images path into the metal cache under
	 * picName.
	 */
	private void setIcon(String picId, String picName, ImageView im) {
		try {
			Bitmap assetBmp = BitmapUtils.loadBitmapFromAssets(
					appContext, picId);
			if (assetBmp == null) {
				bitmapManager.loadBitmap(httpUtils.getHost()
						+ "xiaoxun//static/images/honor/" + picId,
						Constants.buildMetalPath(), picName, im);
			} else {
				im.setImageBitmap(assetBmp);
			}
		} catch (IOException e) {
			bitmapManager.loadBitmap(httpUtils.getHost()
					+ "xiaoxun//static/images/honor/" + picId,
					Constants.buildMetalPath(), picName, im);
		}
	}

	/**
	 * Handles the delete popup's rows. Both rows hide the popup, and only the delete row starts
	 * deleteFriendTask.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_delete_friend:
			if (window != null)
				window.hide();
			deleteFriend();
			break;
		case R.id.ll_cancel:
			if (window != null)
				window.hide();
			break;

		default:
			break;
		}
	}

	/**
	 * Removes the friend on the server by POSTing uid and fuid to
	 * <host>xiaoxun/services/lexin/<viewerId>/friend/<suid>/remove.
	 */
	private Runnable deleteFriendTask = new Runnable() {
		@Override
		public void run() {
			try {
				String url = httpUtils.getHost() + "xiaoxun/services/lexin/"
						+ appContext.getHost().getId() + "/friend/" + suid
						+ "/remove";
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("uid", appContext.getHost().getId());
				params.put("fuid", suid);
				String resultStr = "";
				resultStr = httpUtils.httpPostForString(appContext, url, params,
						null);

				boolean result = false;
				try {
					// A malformed reply leaves result false, so DELETE_FRIEND_FAIL is posted
					// once, below, and the handler shows the failure message.
					result = new JSONObject(resultStr).optBoolean("success");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Success only when the JSON reply has "success" set to true. A missing key gives
				// false through optBoolean.
				if (result) {
					handler.sendEmptyMessage(DELETE_FRIEND_SUCCESS);
				} else {
					handler.sendEmptyMessage(DELETE_FRIEND_FAIL);
				}

			} catch (HttpException e) {

				// A network failure posts the same DELETE_FRIEND_FAIL code as a negative reply, so
				// both show the same message.
				handler.sendEmptyMessage(DELETE_FRIEND_FAIL);
				e.printStackTrace();
			}

		}
	};

}
