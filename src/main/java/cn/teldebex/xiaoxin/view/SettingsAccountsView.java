/*
 * Manages stored login accounts: lists them and lets the user switch to, add or delete one.
 * loadAccountsTask reads Account rows on the app executor and hands them to MyHandler on the main
 * thread. The handler merges them into accountItems, and onAccountsLoadSuccessful creates or
 * refreshes AccountAdapter, which adds one trailing button row. Tapping another account switches
 * host and broadcasts a relogin, and the button row opens AddAccountView. A long press on a
 * non-host account opens a delete dialog. An ACCOUNT_ADD_SUCCESS broadcast sets isAddAccount and
 * reloads, so the loader switches to the new account.
 */
package cn.teldebex.xiaoxin.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.adapter.ListDialogAdapter;
import cn.teldebex.xiaoxin.dialog.FoxListViewDialog;
import cn.teldebex.xiaoxin.entity.Account;
import cn.teldebex.xiaoxin.manager.app.AppServiceImpl;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.model.AccountItem;
import cn.teldebex.xiaoxin.model.NativeSetting;
import cn.teldebex.xiaoxin.model.TagItem;
import cn.teldebex.xiaoxin.service.xmpp.XmppConnectTool;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.ViewType;

import com.cysano.foxdb.core.FoxDB;
import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.model.FoxBitmap;
import com.cysano.foxutils.tool.SharedPreferenceUtils;
import com.lidroid.xutils.db.DbException;
import com.lidroid.xutils.db.DbUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.tencent.stat.StatService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * @ClassName: SettingsAccountsView
 * @Description: “账号管理”界面
 *
 */
public class SettingsAccountsView extends FoxIocActivity {

	public static final String TAG = "Xiaoxin-SettingsAccountsView";

	@ViewInject(id = R.id.view_settings_account_listview)
	private ListView lvAccounts;

	/**
	 * Synchronized because loadAccountsTask copies it on the executor thread while the main thread
	 * adds, removes and reads items.
	 */
	private List<AccountItem> accountItems;

	private AppContext appContext;
	private BitmapManager bitmapManager;
	private SharedPreferenceUtils sharedPreferenceUtils;
	private AccountAdapter adtAccount;
	private MyHandler accountHandler;
	private FoxListViewDialog dialogOperater;
	private DbUtils db;
	private HeaderView headerView;
	/**
	 * Id of the default account, read from preferences at creation; it marks the selected row and
	 * decides which tap does nothing.
	 */
	private String userId;
	/**
	 * Set by the add-success broadcast and cleared by loadAccountsTask on the first newly found
	 * account.
	 */
	private boolean isAddAccount;
	/**
	 * Row chosen by the last long press; the delete dialog reads it when an operation is tapped.
	 */
	private int deletePosition;
	public static final int VIEW_STATE_ERROR = -1;
	public static final int VIEW_STATE_LOAD_ACCOUNTS_SUCCESS = 0;

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if ("cn.teldebex.Settings.ACCOUNT_ADD_SUCCESS".equals(intent.getAction())) {
				isAddAccount = true;
				loadAccounts();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_settings_account);
		appContext = (AppContext) getApplication();
		bitmapManager = appContext.getBitmapManager();
		sharedPreferenceUtils = SharedPreferenceUtils.getInstances(
				"account_settings", this);
		accountHandler = new MyHandler(this);
		db = FoxDB.create(this, Constants.DB_NAME, Constants.DB_VERSION);
		userId = sharedPreferenceUtils.getString("key_user_id");
		accountItems = Collections.synchronizedList(new ArrayList<AccountItem>());
		isAddAccount = false;

		loadAccounts();

		headerView = new HeaderView(this, ViewType.SETTINGS_SON);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.view_settings_account_manage);

		lvAccounts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// Positions below the account count are account rows; the one extra position is
				// the add-button row appended by AccountAdapter.
				if (position < accountItems.size()) {
					AccountItem accountItem = accountItems.get(position);
					// Tapping the default account itself does nothing.
					if (!accountItem.getUserId().equals(userId)) {
						// clear context data
						appContext.clearAllContextData();
						// clear xmpp connectTool
						XmppConnectTool.getInstance(appContext)
								.closeConnection();
						AppServiceImpl.apps.clear();
						appContext.setHost(accountItem.toContactItem());
						appContext.setDefaultAccount(sharedPreferenceUtils,
								accountItem);
						Intent intent = new Intent("cn.teldebex.Settings.ACCOUNT_RELOGIN");
						sendBroadcast(intent);
						lvAccounts.setClickable(false);
						finish();
					}
				} else {
					Intent intent = new Intent(SettingsAccountsView.this,
							AddAccountView.class);
					// Passes every listed user id to the add screen.
					intent.putExtra("ids", getAccountIds(accountItems));
					startActivity(intent);
				}
			}

		});

		List<TagItem> operationsList = new ArrayList<TagItem>();
		operationsList.add(new TagItem(
				getString(R.string.view_settings_delete_account)));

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
				// delete account and table nativesetting
				WhereBuilder whereBuilder = WhereBuilder.b("userId", "=",
						accountItems.get(deletePosition).getUserId());
				try {
					NativeSetting nativeSetting = db.findFirst(
							NativeSetting.class, whereBuilder);
					// Counting first lets the loop run exactly count times over findAll's list.
					// The in-memory row and the adapter change only when at least one Account row
					// exists. The NativeSetting row is deleted either way, a DbException is only
					// logged, and the dialog hides in every case.
					long count = db.count(Account.class, whereBuilder);
					if (count > 0) {
						List<Account> list = db.findAll(Account.class,
								whereBuilder);
						for (int i = 0; i < count; i++) {
							db.delete(list.get(i));
						}

						accountItems.remove(deletePosition);
						adtAccount.notifyDataSetChanged();
					}

					if (nativeSetting != null) {
						db.delete(nativeSetting);
					}
				} catch (DbException e) {
					Log.e(TAG, e.getMessage());

				}
				dialogOperater.hide();
			}
		});

		lvAccounts.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v,
					int position, long id) {
				if (position < accountItems.size()) {
					AccountItem accountItem = accountItems.get(position);
					// Only account rows whose id differs from the current host can be deleted, so
					// long presses on the host or on the button row open nothing. Returning true
					// consumes the press so the item click does not also fire.
					if (!accountItem.getUserId().equals(
							appContext.getHost().getId())) {
						deletePosition = position;

						dialogOperater.show();
					}
				}
				return true;
			}
		});

		registerReceiver(broadcastReceiver, new IntentFilter(
				"cn.teldebex.Settings.ACCOUNT_ADD_SUCCESS"));

	}

	/**
	 * Collects user ids in list order; an empty list gives an empty result.
	 */
	private ArrayList<String> getAccountIds(List<AccountItem> accountItems) {
		ArrayList<String> ids = new ArrayList<String>();
		for (AccountItem accountItem : accountItems) {
			ids.add(accountItem.getUserId());
		}
		return ids;
	}

	/**
	 * Holds the activity weakly, so a message still queued after the screen is destroyed neither
	 * keeps it alive nor touches it. The handler is built in onCreate, so messages are handled on
	 * the main thread.
	 */
	static class MyHandler extends Handler {
		WeakReference<SettingsAccountsView> reference;

		public MyHandler(SettingsAccountsView activity) {
			reference = new WeakReference<SettingsAccountsView>(activity);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			SettingsAccountsView activity = reference.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {

			case VIEW_STATE_ERROR:
				break;
			case VIEW_STATE_LOAD_ACCOUNTS_SUCCESS:
				// Adds only items the list does not already contain by AccountItem equality, so
				// repeated loads do not duplicate rows.
				if (msg.obj != null) {
					List<AccountItem> accounts = (List<AccountItem>) msg.obj;
					for (AccountItem accountItem : accounts) {
						if (!activity.accountItems.contains(accountItem)) {
							activity.accountItems.add(accountItem);
						}
					}
				}
				// The adapter is created or refreshed even when no list came with the message.
				activity.onAccountsLoadSuccessful();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

	}

	private void loadAccounts() {
		appContext.getExecutor().execute(loadAccountsTask);
	}

	/**
	 * Used for an account found right after an add; unlike the tap path, it does not clear context
	 * data or close the XMPP connection.
	 */
	private void changeUser(AccountItem account) {

		appContext.setHost(account.toContactItem());
		appContext.setDefaultAccount(sharedPreferenceUtils, account);
		Intent intent = new Intent("cn.teldebex.Settings.ACCOUNT_RELOGIN");
		sendBroadcast(intent);
		lvAccounts.setClickable(false);
		finish();

	}

	private Runnable loadAccountsTask = new Runnable() {

		@Override
		public void run() {
			// If the query fails or finds no rows, nothing is posted, so the adapter is neither
			// created nor refreshed on this load.
			List<Account> accounts = null;
			try {
				accounts = db.findAll(Account.class);
			} catch (DbException e) {
				Log.e(TAG, e.getMessage());
			}
			if (!CollectionUtils.isEmpty(accounts)) {
				// Works on a copy of the current items so the background thread never changes
				// accountItems itself; only rows not in the copy are added.
				List<AccountItem> mList = new ArrayList<AccountItem>();
				mList.addAll(accountItems);
				if (!CollectionUtils.isEmpty(accounts)) {
					for (Account account : accounts) {
						AccountItem accountItem = new AccountItem(account,
								false);
						if (!mList.contains(accountItem)) {
							// Only a newly found account whose id equals userId is marked
							// selected; items already listed keep their own flag.
							if (account.getUserId().equals(userId)) {
								accountItem.setSelected(true);
							}
							mList.add(accountItem);
							// While isAddAccount is set, the first account not already listed is
							// passed to changeUser on the main thread, which finishes this screen.
							if (isAddAccount) {
								isAddAccount = false;
								final AccountItem addedItem = accountItem;
								accountHandler.post(new Runnable() {
									@Override
									public void run() {
										changeUser(addedItem);
									}
								});
							}

						}
					}

					// Sends the whole copy, old items included; the handler skips the ones it
					// already has.
					accountHandler.obtainMessage(
							VIEW_STATE_LOAD_ACCOUNTS_SUCCESS, mList).sendToTarget();
				}
			}
		}
	};

	private void onAccountsLoadSuccessful() {
		// The adapter is created on the first successful load and only notified afterwards.
		if (adtAccount == null) {
			adtAccount = new AccountAdapter();
			lvAccounts.setAdapter(adtAccount);
		} else {
			adtAccount.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration at the end of onCreate.
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	private class AccountAdapter extends BaseAdapter {
		private static final int ACCOUNT = 0;
		private static final int BUTTON = 1;

		@Override
		public int getCount() {
			// One extra row for the add button: 3 accounts give 4 rows, with position 3 being the
			// button.
			return accountItems.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return position >= accountItems.size() ? null : accountItems
					.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			// Two view types ensure a recycled view of one type is never handed to the other.
			return position >= accountItems.size() ? BUTTON : ACCOUNT;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AccountHolder accountHolder = null;
			if (convertView == null) {
				// Button rows are inflated without a holder and get no data below.
				if (getItemViewType(position) == BUTTON) {
					convertView = getLayoutInflater().inflate(
							R.layout.item_icon_text_center, null);

				} else if (getItemViewType(position) == ACCOUNT) {
					convertView = getLayoutInflater().inflate(
							R.layout.item_account, null);
					accountHolder = new AccountHolder();
					accountHolder.checkBox = (CheckBox) convertView
							.findViewById(R.id.item_account_checkbox);

					accountHolder.ivPhoto = (ImageView) convertView
							.findViewById(R.id.item_account_photo);
					accountHolder.tvName = (TextView) convertView
							.findViewById(R.id.item_account_title);
					accountHolder.tvUsername = (TextView) convertView
							.findViewById(R.id.item_account_content);
					convertView.setTag(accountHolder);

				}
			} else {
				if (getItemViewType(position) == ACCOUNT) {
					accountHolder = (AccountHolder) convertView.getTag();
				}
			}
			if (getItemViewType(position) == ACCOUNT) {
				// Re-inflates an account row when no holder could be taken from the recycled view.
				if (accountHolder == null) {
					accountHolder = new AccountHolder();
					convertView = getLayoutInflater().inflate(
							R.layout.item_account, null);
					accountHolder.checkBox = (CheckBox) convertView
							.findViewById(R.id.item_account_checkbox);

					accountHolder.ivPhoto = (ImageView) convertView
							.findViewById(R.id.item_account_photo);
					accountHolder.tvName = (TextView) convertView
							.findViewById(R.id.item_account_title);
					accountHolder.tvUsername = (TextView) convertView
							.findViewById(R.id.item_account_content);
					convertView.setTag(accountHolder);
				}
				AccountItem accountItem = (AccountItem) getItem(position);
				if (accountItem != null) {
					accountHolder.tvName.setText(accountItem.getName());
					accountHolder.tvUsername.setText(accountItem.getUsername());
					FoxBitmap photo = accountItem.getPhoto();
					if (photo == null) {
						accountHolder.ivPhoto
								.setImageResource(R.drawable.photo_default);
					} else {
						bitmapManager.loadAvatarBitmap(appContext,
								photo.getUrl(), photo.getId(),
								accountItem.getAccountRole(),
								accountHolder.ivPhoto);
					}
					// Is selected?
					if (true == accountItem.isSelected()) {
						accountHolder.checkBox.setChecked(true);
						accountHolder.checkBox.setVisibility(View.VISIBLE);
					} else {
						accountHolder.checkBox.setChecked(false);
						accountHolder.checkBox.setVisibility(View.GONE);
					}
				}
			}
			return convertView;
		}

		class AccountHolder {
			public CheckBox checkBox;
			public ImageView ivPhoto;
			public TextView tvName;
			public TextView tvUsername;
		}

	}

	@Override
	protected void onPause() {
		// Page tracking ends here and begins in onResume, keyed by the same title string.
		StatService.trackEndPage(this,
				getString(R.string.view_settings_account_manage));
		super.onPause();
	}

	@Override
	protected void onResume() {
		StatService.trackBeginPage(this,
				getString(R.string.view_settings_account_manage));
		super.onResume();
	}



	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return getClass();
	}
	
	
}
