/*
 * Shows a forum's members as one list with a header row before each role group, and lets creators
 * and admins remove members and add or remove admins. requestDatasTask loads the members on the
 * app executor, flattens creator, admins and ordinary members into rows, and sends them to
 * MyHandler, which swaps them into datas for MembersAdapter. Picking an action in onClick sets one
 * mode and rebuilds datas from the cached admin and ordinary lists. In that mode, taps tick
 * members into checkedCacheMembers. Confirming runs operateMembersTask, and on success
 * operateMembersSuccess clears every mode and reloads. Outside a mode, a tap opens the member's
 * profile or hands the member back to the caller.
 */
package cn.teldebex.xiaoxin.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.tweet.exception.TweetException;
import cn.teldebex.tweet.service.TweetService;
import cn.teldebex.xiaoxin.common.InputAction;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.dialog.FoxConfirmDialog;
import cn.teldebex.xiaoxin.manager.dto.CategoryMembersDTO;
import cn.teldebex.xiaoxin.manager.dto.ForumAdminDTO;
import cn.teldebex.xiaoxin.manager.dto.ForumCreaterDTO;
import cn.teldebex.xiaoxin.manager.dto.ForumOrdinaryDTO;
import cn.teldebex.xiaoxin.manager.dto.Members;
import cn.teldebex.xiaoxin.widget.CircleImageView;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.GroupMemberManagePopupWindow;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.LoadingDialog;
import cn.teldebex.xiaoxin.widget.RefreshListView;
import cn.teldebex.xiaoxin.widget.RefreshListView.OnTaskDoingListener;

import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.metroui.widget.RotateImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class GroupMemberActivity extends FoxIocActivity implements
		OnTaskDoingListener, OnItemClickListener, OnClickListener {

	/**
	 * Message codes that the background tasks send to MyHandler; VIEW_LOAD_FAIL below is one more
	 * of them.
	 */
	private static final int VIEW_DATAS_REFRESH = 1;
	private static final int NETWORK_ERROR = 0;
	private static final int OPERATE_MEMBERS_SUCCESS = 2;

	/**
	 * Values compared with the "ForumRole" extra. "0" hides the operate button, "2" may remove
	 * admins as well as members, and "1" may remove only ordinary members.
	 */
	private static final String FORUM_ROLE_PERSONAL = "0";
	private static final String FORUM_ROLE_ADMIN = "1";
	private static final String FORUM_ROLE_CREATER = "2";

	private static final int VIEW_LOAD_FAIL = -1;

	@ViewInject(id = R.id.layout_parent)
	private LinearLayout layout_parent;
	private TextView operateTextView;

	private CategoryMembersDTO categoryMembers;
	private MembersAdapter adapter;

	/**
	 * Rows now shown by the adapter. It mixes header rows (isCateGory true) with member rows, so
	 * any list position must be mapped onto it before use.
	 */
	private ArrayList<Members> datas = new ArrayList<Members>();
	/**
	 * Members ticked in the current mode; operateMembersTask joins their uids into the request.
	 */
	private ArrayList<Members> checkedCacheMembers = new ArrayList<Members>();
	/**
	 * Filled from the last load of a non-system forum only. The ordinary cache starts with its
	 * header row, but the admin cache has no header row.
	 */
	private ArrayList<Members> cacheAdminMembers = new ArrayList<Members>();
	private ArrayList<Members> cacheOrdinaryMembers = new ArrayList<Members>();

	@ViewInject(id = R.id.listView)
	private RefreshListView mListView;

	private BitmapManager bitmapManager;

	private HeaderView headerView;
	private RotateImageView headerBack;
	/**
	 * Forum id, sent with both the load and the operate requests and passed to the contacts
	 * screen; fieldId is used only for loading.
	 */
	private long id;
	private long fieldId;
	private boolean isSystemForum;

	private LayoutInflater inflater;

	private GroupMemberManagePopupWindow window;

	private LoadingDialog dialogLoading;
	private AppContext appContext;
	@Inject
	private TweetService tweetService;
	@Inject
	public HttpUtils httpUtils;

	private Resources res;
	private String forumRole;

	private String role_teacher;
	private String role_student;
	private String role_parent;
	private String role_creater;
	private String role_admin;
	private String role_ordinary;

	/**
	 * Caches a row's child views in the row's tag so recycled rows skip findViewById. onItemClick
	 * reads the tag to reach the checkbox.
	 */
	static class ViewHolder {
		private TextView tv_group_header;
		private RelativeLayout item_layout;
		private ImageView icon_photo;
		private CheckBox cb_checked;
		private TextView tv_name;
		private TextView tv_admin_cancel;
	}

	/**
	 * Mode flags; onClick sets at most one of the three. isOperate is separate and only decides
	 * whether tapping a row toggles its check.
	 */
	private boolean isDeltetMembers = false;
	private boolean isAddAdmin = false;
	private boolean isDeltetAdmin = false;

	/**
	 * Passed to forumMemberOperate. Removing members sends cancel=true and admin=false, adding
	 * admins sends false/true, and a single admin cancel sends true/true. Both are set on the main
	 * thread before the task is queued.
	 */
	private boolean cancel;
	private boolean admin;
	private FoxConfirmDialog dialogDeleteMembers;
	private FoxConfirmDialog dialogDeleteAdmin;
	private MyHandler mHandler = new MyHandler(this);
	private boolean isOperate = false;

	/**
	 * Holds the activity weakly so queued messages don't keep a finished activity alive; once the
	 * activity is gone, messages are dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<GroupMemberActivity> reference;

		public MyHandler(GroupMemberActivity activity) {
			reference = new WeakReference<GroupMemberActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			GroupMemberActivity activity = reference.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			// The load failed or returned nothing: show a notice and stop the list's loading
			// animation.
			case VIEW_LOAD_FAIL:
				FoxToast.showToast(
						activity.appContext,
						activity.getResources().getString(R.string.no_data_msg),
						Toast.LENGTH_SHORT);
				activity.mListView.refreshingDataComplete();
				break;
			case NETWORK_ERROR:
				// Only hides the progress dialog; the mode flags and ticked members stay, so the
				// user can confirm again.
				activity.hideLoadingDialog();
				FoxToast.showWarning(activity.appContext, activity
						.getResources().getString(
								R.string.ex_network_error), Toast.LENGTH_SHORT);
				break;
			case VIEW_DATAS_REFRESH:
				// msg.obj is the row list built by requestDatasTask.
				ArrayList<Members> tempDatas = (ArrayList<Members>) msg.obj;
				// An empty or null result leaves the old list in place.
				if (tempDatas != null && tempDatas.size() > 0) {
					activity.datas.clear();
					activity.datas.addAll(tempDatas);
					activity.adapter.notifyDataSetChanged();
				}
				// Runs even when the rows were not replaced, so the loading animation always ends.
				activity.mListView.refreshingDataComplete();
				break;
			case OPERATE_MEMBERS_SUCCESS:
				activity.operateMembersSuccess();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Resets all mode state after a successful operation. The button is made visible again because
	 * remove-admin mode hides it. Reloading refreshes datas and both caches from the server.
	 */
	private void operateMembersSuccess() {
		hideLoadingDialog();
		isDeltetMembers = false;
		isDeltetAdmin = false;
		isAddAdmin = false;
		isOperate = false;
		checkedCacheMembers.clear();
		headerView.setTitle(res.getString(R.string.view_title_group_member));
		operateTextView.setText(res.getString(R.string.album_plus));
		operateTextView.setVisibility(View.VISIBLE);
		requestDatas();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_member_layout);
		// res and appContext are set first because the role strings and the handler's toasts
		// depend on them.
		res = getResources();
		appContext = (AppContext) getApplication();
		role_teacher = res.getString(R.string.role_teacher);
		role_student = res.getString(R.string.role_student);
		role_parent = res.getString(R.string.role_parent);
		role_creater = res.getString(R.string.role_creater);
		role_admin = res.getString(R.string.role_admin);
		role_ordinary = res.getString(R.string.role_ordinary);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The decoded default photo is given to the BitmapManager used for row avatars.
		bitmapManager = new BitmapManager(BitmapFactory.decodeResource(
				getResources(), R.drawable.photo_default));
		dialogLoading = new LoadingDialog(this);
		dialogLoading.setCanceledOnTouchOutside(false);
		// Without extras, id and fieldId stay 0, isSystemForum stays false and forumRole stays
		// null.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			id = b.getLong("Id");
			fieldId = b.getLong("FieldId");
			isSystemForum = b.getBoolean("ForumFlag");
			forumRole = b.getString("ForumRole");
		}
		headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(res.getString(R.string.view_title_group_member));
		headerBack = headerView.getRivBack();
		headerBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		operateTextView = headerView.getOperateTextView();
		operateTextView.setText(res.getString(R.string.album_plus));
		// The operate button appears only for a non-system forum when the role is not "0".
		if (!isSystemForum && !forumRole.equals(FORUM_ROLE_PERSONAL)) {
			operateTextView.setVisibility(View.VISIBLE);
		} else {
			operateTextView.setVisibility(View.GONE);
		}
		// What the button does depends on the mode. Removing members asks for confirmation. Adding
		// admins sends right away without a dialog. With no mode set, it opens the management
		// popup.
		operateTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isDeltetMembers) {
					if (checkedCacheMembers.size() == 0) {
						FoxToast.showToast(
								appContext,
								getResources().getString(
										R.string.delete_group_member_info),
								Toast.LENGTH_SHORT);
					} else {
						showDelMembersDialog();
					}
				} else if (isDeltetAdmin) {
					showDelAdminDialog();
				} else if (isAddAdmin) {
					if (checkedCacheMembers.size() == 0) {
						FoxToast.showToast(
								appContext,
								getResources().getString(
										R.string.add_group_member_info),
								Toast.LENGTH_SHORT);
					} else {
						showLoadingDialog();
						cancel = false;
						admin = true;
						operateMembers();
					}
				} else {
					if (window != null) {
						window.show();
					}
				}
			}
		});
		// The popup is built with the role; the ll_ ids that pick a mode are handled in onClick.
		window = new GroupMemberManagePopupWindow(this, layout_parent,
				forumRole);
		adapter = new MembersAdapter();
		mListView.setAdapter(adapter);
		// The header stays in its loading state until the first refreshingDataComplete. The footer
		// is removed because loadMoreData loads nothing.
		mListView.showHeaderView();
		mListView.startLoadingAnimation();
		mListView.removeFooterView();
		mListView.setOnItemClickListener(this);
		mListView.setOnTaskDoingListener(this);
		requestDatas();
	}

	/**
	 * The result comes back to the main thread through mHandler, never straight from the executor.
	 */
	private void requestDatas() {
		appContext.getExecutor().execute(requestDatasTask);
	}

	/**
	 * Does nothing when nothing is ticked, so the task never trims an empty uid buffer.
	 */
	private void operateMembers() {
		if (checkedCacheMembers.size() != 0) {
			appContext.getExecutor().execute(operateMembersTask);
		}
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
	 * Pulling to refresh only ends the animation and does not reload.
	 */
	@Override
	public void refreshingData(RefreshListView view) {
		mListView.refreshingDataComplete();
	}

	@Override
	public void loadMoreData(RefreshListView view) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Maps the list position onto datas. With one header view, a tap at list position 3 reads
		// datas index 2.
		position -= mListView.getHeaderViewsCount();
		// In a mode on a non-system forum, a tap toggles the tapped row's check instead of
		// navigating.
		if (!isSystemForum && isOperate) {
			ViewHolder viewHolder = (ViewHolder) view.getTag();
			if (viewHolder != null) {
				invalidateItemView(viewHolder.cb_checked, position);
			}
		} else if (InputAction.ACTION_AT.getActionValue().equals(getIntent().getAction())) {
			// Opened on '@' in the group's chat: the tapped member goes back to it.
			setResult(RESULT_OK, new Intent().putExtra("member", datas.get(position)));
			finish();
		} else {
			// Your own row opens the profile as self, any other row as friend; friendId is always
			// null here.
			if (datas.get(position).getUid()
					.equals(appContext.getHost().getId())) {
				seeProfile(datas.get(position).getUid(), null, datas.get(position).getRole(),
						SignatureActivity.TYPE_SELF);
			} else {
				seeProfile(datas.get(position).getUid(), null, datas.get(position).getRole(),
						SignatureActivity.TYPE_FRIEND);
			}
		}
	}

	private void seeProfile(String uid, String friendId, String role, String viewType) {
		Intent intent = new Intent();
		intent.putExtra("key_user_center_id", uid);
		intent.putExtra(SignatureActivity.TYPE, viewType);
		intent.putExtra(SignatureActivity.ROLE, role);
		intent.putExtra(SignatureActivity.FRIEND_ID, friendId);
		intent.setClass(this, SignatureActivity.class);
		startActivity(intent);
	}

	/**
	 * Toggles one row's check and keeps checkedCacheMembers in step. In add-admin mode the current
	 * admins plus the ticked members may not exceed 99. With 97 admins and 2 ticked, count becomes
	 * 100, so the tick is refused and the box unchecked.
	 */
	private void invalidateItemView(View v, int position) {
		int adminCount = cacheAdminMembers.size() + checkedCacheMembers.size();
		if (datas.get(position).isChecked()) {
			datas.get(position).setChecked(false);
			checkedCacheMembers.remove(datas.get(position));
			--adminCount;
		} else {
			++adminCount;
			if (isAddAdmin && adminCount > 99) {
				FoxToast.showToast(
						appContext,
						getResources().getString(
								R.string.forum_add_admin_over),
						Toast.LENGTH_SHORT);
				((CompoundButton) v).setChecked(false);
				adapter.notifyDataSetChanged();
				return;
			}
			datas.get(position).setChecked(true);
			checkedCacheMembers.add(datas.get(position));
		}
		// Redraws so the checkbox background matches the row's new checked state.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_cancel:
			// Leaves the popup without a mode; rows stay as they were.
			isOperate = false;
			if (window != null) {
				window.hide();
			}
			break;
		// Creators see admins followed by ordinary members, admins see ordinary members only, and
		// any other role sees an empty list. The button label switches to confirm.
		case R.id.ll_delete_group_members:
			isDeltetMembers = true;
			isDeltetAdmin = false;
			isAddAdmin = false;
			isOperate = true;
			datas.clear();
			if (FORUM_ROLE_CREATER.equals(forumRole)) {
				datas.addAll(cacheAdminMembers);
				datas.addAll(cacheOrdinaryMembers);
			} else if (FORUM_ROLE_ADMIN.equals(forumRole)) {
				datas.addAll(cacheOrdinaryMembers);
			}
			adapter.notifyDataSetChanged();
			operateTextView.setText(res.getString(R.string.confirm));
			headerView.setTitle(res
					.getString(R.string.popup_delete_group_member));
			if (window != null) {
				window.hide();
			}
			break;
		case R.id.ll_add_group_members:
			// Adding members happens in ContactsActivity; onActivityResult reloads when it
			// returns.
			gotoAddGroupMembers();
			if (window != null) {
				window.hide();
			}
			break;
		// isOperate stays false, so row taps don't tick anything. Each admin row's own cancel text
		// sends its request, and operateAdminMembers hides the button.
		case R.id.ll_delete_admin_setting:
			isDeltetMembers = false;
			isDeltetAdmin = true;
			isAddAdmin = false;
			isOperate = false;
			datas.clear();
			datas.addAll(cacheAdminMembers);
			operateAdminMembers(res.getString(R.string.popup_delete_admin));
			break;
		// Lists only ordinary members, headed by their cached header row, so any of them can be
		// ticked as a new admin.
		case R.id.ll_add_admin_setting:
			isDeltetMembers = false;
			isDeltetAdmin = false;
			isAddAdmin = true;
			isOperate = true;
			datas.clear();
			datas.addAll(cacheOrdinaryMembers);
			operateAdminMembers(res.getString(R.string.popup_add_admin));
			break;
		default:
			break;
		}
	}

	/**
	 * Shared end step of both admin modes: redraw rows, relabel and show or hide the button, set
	 * the title and close the popup.
	 */
	private void operateAdminMembers(String title) {
		adapter.notifyDataSetChanged();
		operateTextView.setText(res.getString(R.string.confirm));
		if (isDeltetAdmin) {
			operateTextView.setVisibility(View.GONE);

		} else {
			operateTextView.setVisibility(View.VISIBLE);
		}
		headerView.setTitle(title);
		if (window != null) {
			window.hide();
		}
	}

	/**
	 * Opens the contacts screen with a view flag and this forum's id.
	 */
	private void gotoAddGroupMembers() {
		Intent intent = new Intent();
		Bundle b = new Bundle();
		b.putString("ViewFlag", "group_members_view");
		b.putLong("ForumId", id);
		intent.putExtras(b);
		intent.setClass(getApplicationContext(), ContactsActivity.class);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads after any return, whatever the request or result code.
		requestDatas();
	}

	/**
	 * Reads datas directly, so callers must change datas on the main thread and then notify the
	 * adapter.
	 */
	class MembersAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Object getItem(int position) {
			return 0;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.item_member_category, null);
				holder = new ViewHolder();
				holder.tv_group_header = (TextView) convertView
						.findViewById(R.id.tv_group_header);
				holder.item_layout = (RelativeLayout) convertView
						.findViewById(R.id.item_layout);
				holder.icon_photo = (CircleImageView) convertView
						.findViewById(R.id.icon_photo);
				holder.cb_checked = (CheckBox) convertView
						.findViewById(R.id.cb_checked);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.tv_admin_cancel = (TextView) convertView
						.findViewById(R.id.tv_admin_cancel);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Header rows show only their name; the member layout is hidden.
			if (datas.get(position).isCateGory()) {
				holder.tv_group_header.setVisibility(View.VISIBLE);
				holder.item_layout.setVisibility(View.GONE);
				holder.tv_group_header.setText(datas.get(position).getName());
			} else {
				holder.tv_group_header.setVisibility(View.GONE);
				holder.item_layout.setVisibility(View.VISIBLE);
				holder.tv_name.setText(datas.get(position).getName());
				// The avatar URL is the HTTP host plus an account path built from the uid; the uid
				// and role also go to the loader.
				bitmapManager.loadAvatarBitmap(
						GroupMemberActivity.this,
						httpUtils.getHost() + "xiaoxun/account/" + datas.get(position).getUid()+ "/avatar", datas
								.get(position).getUid(), datas.get(position).getRole(), holder.icon_photo);
				// In these two modes the checkbox background, not its checked state, shows
				// selection. The listener is set on every bind so it uses the row's current
				// position.
				if (isDeltetMembers || isAddAdmin) {
					holder.cb_checked.setVisibility(View.VISIBLE);
					holder.cb_checked.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							invalidateItemView(v, position);
						}
					});
					if (datas.get(position).isChecked()) {
						holder.cb_checked
								.setBackgroundResource(R.drawable.forum_members_checked);
					} else {
						holder.cb_checked
								.setBackgroundResource(R.drawable.forum_members_normal);
					}
				} else {
					holder.cb_checked.setVisibility(View.GONE);
				}

				// In remove-admin mode each row's cancel text replaces the tick set with that one
				// admin and sends at once, with no confirmation.
				if (isDeltetAdmin) {
					holder.tv_admin_cancel.setVisibility(View.VISIBLE);
					holder.tv_admin_cancel
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									showLoadingDialog();
									checkedCacheMembers.clear();
									checkedCacheMembers.add(datas.get(position));
									cancel = true;
									admin = true;
									operateMembers();
								}
							});
				} else {
					holder.tv_admin_cancel.setVisibility(View.GONE);
				}
			}
			return convertView;
		}

		@Override
		public boolean isEnabled(int position) {
			// Header rows are disabled, so taps on them never reach onItemClick.
			if (datas.get(position).isCateGory()) {
				return false;
			}
			return super.isEnabled(position);
		}
	}

	private void showLoadingDialog() {
		if (dialogLoading != null) {
			dialogLoading.show();
		}
	}

	private void hideLoadingDialog() {
		if (dialogLoading != null) {
			dialogLoading.hide();
		}
	}

	/**
	 * Builds a new dialog on each call. Confirming starts a member removal; after cancelling, the
	 * field is cleared.
	 */
	private void showDelMembersDialog() {
		dialogDeleteMembers = new FoxConfirmDialog(this,
				R.string.popup_delete_group_member,
				R.string.dialog_delete_group_member);
		dialogDeleteMembers.setOnPositiveButtonClickListener(
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showLoadingDialog();
						cancel = true;
						admin = false;
						operateMembers();
						dialogDeleteMembers.hide();
					}
				}).setOnNegativeButtonClickListener(
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialogDeleteMembers.hide();
					}
				}).setPositiveButtonText(R.string.sys_delete_now)
				.setNegativeButtonText(R.string.sys_delete_cancel);
		dialogDeleteMembers.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (dialogDeleteMembers != null) {
					dialogDeleteMembers = null;
				}
			}
		});
		dialogDeleteMembers.show();
	}

	/**
	 * Same pattern as the member dialog, but confirming sends admin=true and cancel=false for the
	 * ticked members.
	 */
	private void showDelAdminDialog() {
		dialogDeleteAdmin = new FoxConfirmDialog(this,
				R.string.popup_delete_admin, R.string.dialog_delete_admin);
		dialogDeleteAdmin.setOnPositiveButtonClickListener(
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showLoadingDialog();
						cancel = false;
						admin = true;
						operateMembers();
						dialogDeleteAdmin.hide();
					}
				}).setOnNegativeButtonClickListener(
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialogDeleteAdmin.hide();
					}
				}).setPositiveButtonText(R.string.sys_delete_now)
				.setNegativeButtonText(R.string.sys_delete_cancel);
		dialogDeleteAdmin.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (dialogDeleteAdmin != null) {
					dialogDeleteAdmin = null;
				}
			}
		});
		dialogDeleteAdmin.show();
	}

	private Runnable requestDatasTask = new Runnable() {
		// Runs on the executor thread. Rows come out as header, creator, then admins and ordinary
		// members when present. A creator A with admins B and C gives [header, A, header, B, C].
		public void run() {
			try {
				categoryMembers = tweetService.loadForumMembers(id, fieldId,
						GroupMemberActivity.this);
				ArrayList<Members> tempMembers = new ArrayList<Members>();
				if (categoryMembers != null) {
					// For system forums, headers use fixed text, the creator has no role, admins
					// and members keep their server roles, and the caches are left untouched.
					if (isSystemForum) {
						ForumCreaterDTO creater = categoryMembers.getCreater();
						ArrayList<ForumAdminDTO> adminList = categoryMembers
								.getAdmin();
						ArrayList<ForumOrdinaryDTO> ordinaryList = categoryMembers
								.getOrdinary();
						if (creater != null) {
							Members cateGorymembers = new Members();
							// Fixed header text, used instead of the role strings for system
							// forums.
							cateGorymembers.setName("\u7fa4\u4e3b");
							cateGorymembers.setCateGory(true);
							tempMembers.add(cateGorymembers);

							Members members = new Members();
							members.setUid(creater.getUid());
							members.setName(creater.getName());
							members.setCateGory(false);
							tempMembers.add(members);
						}
						if (adminList != null && adminList.size() > 0) {
							Members cateGorymembers = new Members();
							cateGorymembers.setName("\u7ba1\u7406\u5458");
							cateGorymembers.setCateGory(true);
							tempMembers.add(cateGorymembers);
							for (int i = 0; i < adminList.size(); i++) {
								Members members = new Members();
								members.setUid(adminList.get(i).getUid());
								members.setName(adminList.get(i).getName());
								members.setCateGory(false);
								members.setRole(adminList.get(i).getRole());
								tempMembers.add(members);
							}
						}
						if (ordinaryList != null && ordinaryList.size() > 0) {
							Members cateGorymembers = new Members();
							cateGorymembers.setName("\u7fa4\u6210\u5458");
							cateGorymembers.setCateGory(true);
							tempMembers.add(cateGorymembers);
							for (int i = 0; i < ordinaryList.size(); i++) {
								Members members = new Members();
								members.setUid(ordinaryList.get(i).getUid());
								members.setName(ordinaryList.get(i).getName());
								members.setCateGory(false);
								members.setRole(ordinaryList.get(i).getRole());
								tempMembers.add(members);
							}
						}
					} else {
						// For non-system forums, headers use the role strings and roles are set to
						// "creater", "admin" and "ordinary". The caches are built in the same
						// pass.
						final ArrayList<Members> tempAdminMembers = new ArrayList<Members>();
						final ArrayList<Members> tempOrdinaryMembers = new ArrayList<Members>();
						ForumCreaterDTO forumCreater = categoryMembers
								.getCreater();
						ArrayList<ForumAdminDTO> adminList = categoryMembers
								.getAdmin();
						ArrayList<ForumOrdinaryDTO> ordinaryList = categoryMembers
								.getOrdinary();
						if (forumCreater != null) {
							Members cateGorymembers = new Members();
							cateGorymembers.setName(role_creater);
							cateGorymembers.setCateGory(true);
							tempMembers.add(cateGorymembers);

							Members members = new Members();
							members.setUid(forumCreater.getUid());
							members.setName(forumCreater.getName());
							members.setCateGory(false);
							members.setRole("creater");
							tempMembers.add(members);
						}
						if (adminList != null && adminList.size() > 0) {
							Members cateGorymembers = new Members();
							cateGorymembers.setName(role_admin);
							cateGorymembers.setCateGory(true);
							tempMembers.add(cateGorymembers);
							for (int i = 0; i < adminList.size(); i++) {
								Members members = new Members();
								members.setUid(adminList.get(i).getUid());
								members.setName(adminList.get(i).getName());
								members.setCateGory(false);
								members.setRole("admin");
								tempMembers.add(members);
								tempAdminMembers.add(members);
							}
						}
						if (ordinaryList != null && ordinaryList.size() > 0) {
							Members cateGorymembers = new Members();
							cateGorymembers.setName(role_ordinary);
							cateGorymembers.setCateGory(true);
							tempMembers.add(cateGorymembers);
							tempOrdinaryMembers.add(cateGorymembers);
							for (int i = 0; i < ordinaryList.size(); i++) {
								Members members = new Members();
								members.setUid(ordinaryList.get(i).getUid());
								members.setName(ordinaryList.get(i).getName());
								members.setCateGory(false);
								members.setRole("ordinary");
								tempMembers.add(members);
								tempOrdinaryMembers.add(members);
							}
						}
						// Posted to the main thread because onClick reads the caches there. Posted
						// before the refresh message on the same handler, so the caches are
						// updated before the list.
						mHandler.post(new Runnable() {
							public void run() {
								cacheAdminMembers.clear();
								cacheAdminMembers.addAll(tempAdminMembers);
								cacheOrdinaryMembers.clear();
								cacheOrdinaryMembers.addAll(tempOrdinaryMembers);
							}
						});
					}
					Message msg = new Message();
					msg.obj = tempMembers;
					msg.what = VIEW_DATAS_REFRESH;
					mHandler.sendMessage(msg);
				} else {
					// A null response counts as a load failure, as does a TweetException; an
					// HttpException reports a network error.
					mHandler.sendEmptyMessage(VIEW_LOAD_FAIL);
				}
			} catch (TweetException e) {
				mHandler.sendEmptyMessage(VIEW_LOAD_FAIL);
				e.printStackTrace();
			} catch (HttpException e) {
				mHandler.sendEmptyMessage(NETWORK_ERROR);
				e.printStackTrace();
			}
		}
	};
	private Runnable operateMembersTask = new Runnable() {
		@Override
		public void run() {
			// Joins the ticked uids with commas and then drops the trailing comma, so "u1" and
			// "u2" become "u1,u2". The host's id is sent as the acting user.
			StringBuffer sb = new StringBuffer();
			for (Members mb : checkedCacheMembers) {
				sb.append(mb.getUid());
				sb.append(",");
			}
			String uids = sb.substring(0, sb.length() - 1);
			try {
				boolean result = tweetService.forumMemberOperate(appContext.getHost().getId(), id,uids,
						admin, cancel, appContext);
				// A true result posts success. A false result or an exception posts an error
				// back to the main thread.
				if (result) {
					mHandler.sendEmptyMessage(OPERATE_MEMBERS_SUCCESS);
				} else {
					mHandler.sendEmptyMessage(NETWORK_ERROR);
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
}
