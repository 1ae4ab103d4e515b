/*
 * Runs the login screen: it validates the typed credentials, runs the login call on the
 * application's executor, stores or updates the matching Account row, and reports each outcome to
 * a Handler that updates the views on the thread that built the activity. The background task
 * never touches views; it only posts result codes, and the handler either opens the main screen,
 * routes to a join-class or warning step, or restores the form. The same handler also moves the
 * scrolling layout when the root layout is resized by the soft keyboard. That move uses the login
 * button's bottom edge, which is computed once and cached in shared preferences. onCreate also
 * prefills fields from intent extras or the saved default username, starts a version check, and
 * wipes stored account data when launched with the relogin action.
 */
package cn.teldebex.xiaoxin.view;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.chat.core.entity.Contact;
import cn.teldebex.chat.core.exception.ContactLoginException;
import cn.teldebex.chat.core.service.ContactService;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.album.tools.UIhelper;
import cn.teldebex.xiaoxin.dialog.FoxConfirmDialog;
import cn.teldebex.xiaoxin.dialog.RegistDialog;
import cn.teldebex.xiaoxin.entity.Account;
import cn.teldebex.xiaoxin.manager.VersionManager;
import cn.teldebex.xiaoxin.manager.app.AppService;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.model.ContactItem;
import cn.teldebex.xiaoxin.service.xmpp.XmppChatService;
import cn.teldebex.xiaoxin.widget.AboutView;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.RoundImageView;

import com.cysano.foxdb.core.FoxDB;
import com.cysano.foxui.widget.container.ChatMsgLinearLayout;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.SharedPreferenceUtils;
import com.lidroid.xutils.db.DbException;
import com.lidroid.xutils.db.DbUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.util.LogUtils;
import com.tencent.stat.StatService;

import java.lang.ref.WeakReference;

public class LoginView extends FoxIocActivity implements View.OnClickListener {

	public static final String TAG = "Xiaoxin-LoginView";

	/**
	 * Message codes posted by loginTask and resizeListener and switched on in
	 * MyHandler.handleMessage, so each value must stay distinct.
	 */
	private static final int VIEW_STATE_LOGIN_SUCCESS = 0;
	private static final int VIEW_STATE_LOGIN_FAILED = 1;
	private static final int VIEW_STATE_LOGIN_SERVER_ERROR = 2;
	private static final int ROOT_LAYOUT_CHANGED = 3;
	private static final int VIEW_STATE_JOIN_CLASS = 4;
	private static final int VIEW_STATE_POP_WINDOW = 5;

	@ViewInject(id = R.anim.shake)
	private Animation animShake;

	@ViewInject(id = R.id.view_login_username)
	private AutoCompleteTextView actvUsername;
	@ViewInject(id = R.id.view_login_password)
	private EditText etPassword;

	@ViewInject(id = R.id.view_login_username_delete)
	private ImageView deleteUsername;
	@ViewInject(id = R.id.view_login_password_delete)
	private ImageView deletePassword;

	@ViewInject(id = R.id.view_login_positive)
	private RoundImageView rivLogin;
	@ViewInject(id = R.id.view_regeist_positive)
	private Button btnRegist;
	@ViewInject(id = R.id.view_login_forget_password)
	private Button btnForgetPassword;

	@ViewInject(id = R.id.xiaoxin_loading)
	private ProgressBar vLoading;
	@ViewInject(id = R.id.widget_download)
	private View vDownload;
	@ViewInject(id = R.id.widget_download_value)
	private TextView tvDownloadValue;
	@ViewInject(id = R.id.widget_download_pb)
	private ProgressBar pbDownload;

	@ViewInject(id = R.id.login_layout)
	private ChatMsgLinearLayout layoutLogin;
	@ViewInject(id = R.id.layout_scro)
	LinearLayout layoutScro;
	private String username;
	private String password;
	private boolean isRememberMe;

	private SharedPreferenceUtils sharedPreferenceUtils;

	private RegistDialog registDialog;
	private int rivLoginMarginBottom = 0;

	private AppContext appContext;

	private DbUtils db;

	/**
	 * A no-argument Handler binds to the looper of the thread that creates it, so messages posted
	 * from the executor thread are handled where views may be changed.
	 */
	private MyHandler loginHandler = new MyHandler(this);

	@Inject
	private AppService appService;

	@Inject
	private ContactService contactService;

	@Inject
	private HttpUtils httpUtils;

	/**
	 * Holds the activity only weakly, so queued messages don't keep a finished screen alive; once
	 * it has been collected, messages are dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<LoginView> reference;

		public MyHandler(LoginView activity) {
			reference = new WeakReference<LoginView>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			LoginView activity = reference.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case VIEW_STATE_LOGIN_SUCCESS:
				activity.onLoginSuccess();
				break;

			case VIEW_STATE_LOGIN_FAILED:
				// Both senders put the exception in obj, either a ContactLoginException or a
				// DbException, so the cast holds.
				Exception e = (Exception) msg.obj;
				activity.onLoginFailed(e.getMessage());
				break;

			case VIEW_STATE_LOGIN_SERVER_ERROR:
				activity.onLoginFailed(activity.appContext.getResources()
						.getString(R.string.msg_server_errror));
				break;

			case ROOT_LAYOUT_CHANGED:
				// shift the scroll layout when the root layout is resized (soft keyboard)
				int change = ((Integer) msg.obj).intValue();
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) activity.layoutScro
						.getLayoutParams();
				// A change under 250 px upward shifts the layout down by the change if it was
				// shifted before, e.g. top -120 and change 80 give top -40 and bottom +40. A
				// larger change, or an unshifted layout, resets all margins to 0.
				if (change > 0) {
					if (change < 250) {
						activity.setHeight();
						int bottom = params.bottomMargin;
						int top = params.topMargin;
						if (top != 0) {
							params.setMargins(0, top + change, 0, bottom
									- change);
							activity.layoutScro.setLayoutParams(params);
						} else {
							params.setMargins(0, 0, 0, 0);
							activity.layoutScro.setLayoutParams(params);
						}

					} else {
						params.setMargins(0, 0, 0, 0);
						activity.layoutScro.setLayoutParams(params);
					}
				} else {
					// A large shrink (250 px or more) is compared with rivLoginMarginBottom, the
					// space below the login button. With 420 px of space and change -300, only the
					// bottom margin becomes -300. With change -700, top becomes -280 and bottom
					// -420, lifting the layout 280 px. While the space is still 0, top becomes the
					// change itself.
					if (change > -250) {
						activity.setHeight();
						int top = params.topMargin;
						int bottom = params.bottomMargin;
						if (top != 0) {
							params.setMargins(0, top + change, 0, bottom
									- change);
							activity.layoutScro.setLayoutParams(params);
						} else {
							params.setMargins(0, 0, 0, 0);
							activity.layoutScro.setLayoutParams(params);
						}
					} else {
						if (activity.rivLoginMarginBottom > -change) {
							params.setMargins(0, 0, 0, change);
							activity.layoutScro.setLayoutParams(params);

						} else {
							params.setMargins(0, activity.rivLoginMarginBottom
									+ change, 0, -activity.rivLoginMarginBottom);
							activity.layoutScro.setLayoutParams(params);
						}
					}
				}

				break;
			case VIEW_STATE_JOIN_CLASS:
				// Both non-success routes pass null to onLoginFailed only to restore the form,
				// which also clears the remember flag. The receiver lets a later broadcast close
				// this screen.
				UIhelper.toJoinClassOrSchool(activity);
				activity.onLoginFailed(null);
				activity.registExitInfoReceiver();
				break;

			case VIEW_STATE_POP_WINDOW:
				activity.popWarningDialog();
				activity.onLoginFailed(null);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	}

	/**
	 * Skips sizes of 0, which occur before the first layout, and posts the height difference (new
	 * minus old) boxed as an Integer for ROOT_LAYOUT_CHANGED.
	 */
	private ChatMsgLinearLayout.OnResizeListener resizeListener = new ChatMsgLinearLayout.OnResizeListener() {

		@Override
		public void onSizeChanged(int w, int h, int oldw, int oldh) {
			int change = h - oldh;
			if (oldh != 0 && h != 0) {
				Message message = loginHandler.obtainMessage();
				message.what = ROOT_LAYOUT_CHANGED;
				message.obj = change;
				loginHandler.sendMessage(message);
			}
		}
	};

	/**
	 * Refreshes rivLoginMarginBottom when an input field is touched, usually before the keyboard
	 * opens. Returning false leaves focus and cursor handling to the field.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			setHeight();
			return false;
		}
	};

	private InputMethodManager imm;
	private VersionManager vm;

	/**
	 * Bottom edge of the login button in screen pixels: its on-screen y plus its unconstrained
	 * measured height, e.g. 1400 + 120 = 1520. The result is stored under "marginHight", and a
	 * stored 0 is treated as not yet computed.
	 */
	private void setLoginMargin() {
		loginMarginHeight = sharedPreferenceUtils.getInt("marginHight", 0);
		if (loginMarginHeight == 0) {
			int[] location = new int[2];
			rivLogin.getLocationOnScreen(location);
			int y = location[1];
			rivLogin.measure(
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			int h = rivLogin.getMeasuredHeight();
			loginMarginHeight = y + h;
			sharedPreferenceUtils.put("marginHight", loginMarginHeight);
		}

	}

	int loginMarginHeight = 0;

	/**
	 * rivLoginMarginBottom is the display height minus the button's bottom edge, e.g. 1920 - 1520
	 * = 400 px free below the button.
	 */
	private void setHeight() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int height = displayMetrics.heightPixels;
		if (loginMarginHeight == 0) {
			// bottom edge of the login button on screen
			setLoginMargin();
		}
		rivLoginMarginBottom = height - loginMarginHeight;
	}

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.view_login);
		this.appContext = (AppContext) getApplication();
		this.imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		sharedPreferenceUtils = AppContext.getSharedPreferenceUtils();
		this.db = FoxDB.create(this, Constants.DB_NAME, Constants.DB_VERSION);

		actvUsername.setOnTouchListener(touchListener);
		UIhelper.registAccountFilter(this.actvUsername);

		etPassword.setOnTouchListener(touchListener);

		deleteUsername.setOnClickListener(this);
		deletePassword.setOnClickListener(this);

		FocusChangeListener focusChangeListener = new FocusChangeListener();
		actvUsername.setOnFocusChangeListener(focusChangeListener);
		etPassword.setOnFocusChangeListener(focusChangeListener);

		Bundle bundle = this.getIntent().getExtras();

		// Extras prefill the fields; without extras the last successful username is restored from
		// preferences.
		if (bundle != null) {
			this.username = bundle.getString("key_username");
			this.password = bundle.getString("key_password");

			if (!StringUtils.isEmpty(username)) {
				actvUsername.setText(username);
			}

			if (!StringUtils.isEmpty(password)) {
				etPassword.setText(password);
			}

			// Set when the screen is opened after another session took over the chat connection,
			// and shown as a dialog.
			final boolean xmppConflict = bundle.getBoolean("xmpp-conflict",
					false);
			if (xmppConflict) {
				UIhelper.showDialog(this, R.string.xmpp_conflict);
			}

		} else {
			this.actvUsername.setText("");
			this.actvUsername.requestFocus();

			restoreDefaultUserName();
		}

		layoutLogin.setOnResizeListener(resizeListener);

		rivLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				login();
			}
		});
		rivLogin.setRectAdius(50.0f);
		btnRegist.setVisibility(View.GONE);
		btnRegist.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showRegist();
			}
		});
		new AboutView(this, this.httpUtils.getHost() + "xiaoxun/")
				.onCreate(savedInstanceState);

		if (vm == null) {
			vm = VersionManager.getInstance();
		}

		// The download view must be handed to the version manager before its data is initialised
		// and the update check runs.
		vm.intiDownloadView(vDownload, tvDownloadValue, pbDownload);

		vm.initDownloadData(appService, this);

		vm.setShowVersionToast(false);
		vm.checkUpdate();

		String action = this.getIntent().getAction();
		// The relogin action is handled after all setup, so the form is ready while stored account
		// data is wiped.
		if ("cn.teldebex.Settings.ACCOUNT_RELOGIN".equals(action)) {
			this.resertAccountData();
		}
	}

	public void toMainView() {
		Intent intent = new Intent(this, Main.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Clears the remember flag, stops the chat service, clears cached context data, then deletes
	 * every tb_account row and the default account. A failure there is only logged, so the screen
	 * still opens.
	 */
	private void resertAccountData() {

		this.sharedPreferenceUtils.put("key_is_remember_account", false);

		Intent msgIntent = new Intent(this, XmppChatService.class);
		appContext.stopService(msgIntent);

		// 清除缓存
		appContext.clearAllContextData();

		try {
			db.getDatabase().execSQL("DELETE FROM tb_account");

			appContext.removeDefaultAccount();
		} catch (Exception e) {
			LogUtils.e("delete tb_account error:" + e.getMessage());
		}
	}

	private void showRegist() {
		if (this.registDialog == null) {
			this.registDialog = new RegistDialog(this, this.httpUtils.getHost()
					+ "xiaoxun/");
		}
		this.registDialog.show();
	}

	/**
	 * The username is checked before the password, so only one error shows at a time. Remember-me
	 * is always set to true. The button is hidden before the task is queued, so it can't be tapped
	 * again while a login runs.
	 */
	public void login() {
		this.username = this.actvUsername.getText().toString();
		this.password = this.etPassword.getText().toString();
		this.isRememberMe = true;

		if (StringUtils.isEmpty(username)) {
			actvUsername.startAnimation(animShake);
			FoxToast.showException(this, R.string.ex_username_not_found,
					Toast.LENGTH_SHORT);
		} else if (StringUtils.isEmpty(password)) {
			etPassword.startAnimation(animShake);
			FoxToast.showException(this, R.string.ex_password_not_found,
					Toast.LENGTH_SHORT);
		} else {
			imm.hideSoftInputFromWindow(this.actvUsername.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			onLogining();
			appContext.getExecutor().execute(loginTask);
		}
	}

	/**
	 * Runs on the executor thread and talks to the UI only through loginHandler. A null contact
	 * counts as a server error.
	 */
	Runnable loginTask = new Runnable() {
		public void run() {
			try {
				Contact contact = contactService.login(username, password, isRememberMe,
						LoginView.this);

				if (contact == null) {
					loginHandler.sendEmptyMessage(VIEW_STATE_LOGIN_SERVER_ERROR);
				} else {
					ContactItem host = new ContactItem(contact);
					appContext.setHost(host);
					Account account = new cn.teldebex.xiaoxin.entity.Account();
					account.setUserId(host.getId());
					account.setPassword(password);
					account.setPhotoJson(host.getPhotoJson());
					account.setUsername(username);
					account.setName(host.getName());
					account.setRole(host.getType());
					account.setOwenerId(host.getId());
					account.setDirector(host.isDirector() ? 1 : 0);
					account.setSchoolId(host.getSchoolId());
					account.setStatus(host.getStatus());
					account.setEcampus(host.isEcampus() ? 1 : 0);
					account.setClassId(host.getClassId());
					account.setApps(contact.getApps());

					// A row matches on both userId and owenerId equal to the host id. When one
					// exists, the stored row replaces the freshly built account and only its
					// password is rewritten if it differs, so its other stored fields stay as they
					// were.
					WhereBuilder whereBuilder = WhereBuilder.b(
							"userId", "=", host.getId()).and(
							"owenerId", "=", host.getId());

					try {
						if (db.count(Account.class, whereBuilder) > 0) {
							account = db.findFirst(Account.class, whereBuilder);
							if (!password.equals(account.getPassword())) {
								account.setPassword(password);
								db.update(account);
							}
						} else {
							db.save(account);
						}

					} catch (DbException e) {
						Message msg = new Message();
						msg.obj = e;
						msg.what = VIEW_STATE_LOGIN_FAILED;
						loginHandler.sendMessage(msg);
						return;
					}

					if (true == isRememberMe) {
						appContext.setDefaultAccount(sharedPreferenceUtils,
								account);
					}
					// A school id that fails verification sends parents to the access-code warning
					// and every other role to the join-class screen. Only a verified id reaches
					// the main screen.
					if (!StringUtils
							.verfySchoolId(host.getSchoolId())) {
						if (host.getType() == Contact.TYPE_PARENT) {
							loginHandler.sendEmptyMessage(VIEW_STATE_POP_WINDOW);
						} else {
							loginHandler.sendEmptyMessage(VIEW_STATE_JOIN_CLASS);
						}

					} else {
						loginHandler.sendEmptyMessage(VIEW_STATE_LOGIN_SUCCESS);
					}
				}
			} catch (ContactLoginException e) {
				Message msg = new Message();
				msg.obj = e;
				msg.what = VIEW_STATE_LOGIN_FAILED;
				loginHandler.sendMessage(msg);
			}
		}
	};
	

	/**
	 * Saves the typed username as the default for the next launch, then opens the main screen and
	 * finishes this one.
	 */
	private void onLoginSuccess() {
		setDefaultUserName();
		toMainView();
	}

	private void onLogining() {
		this.rivLogin.setVisibility(View.GONE);
		this.btnRegist.setVisibility(View.GONE);
		this.vLoading.setVisibility(View.VISIBLE);
		this.actvUsername.setEnabled(false);
		this.etPassword.setEnabled(false);
	}

	/**
	 * Puts the form back into an editable state and clears the remember flag. A toast with the
	 * login prefix string is shown only for a non-empty message.
	 */
	private void onLoginFailed(String errorMsg) {
		this.rivLogin.setVisibility(View.VISIBLE);
		this.vLoading.setVisibility(View.GONE);
		this.actvUsername.setEnabled(true);
		this.etPassword.setEnabled(true);
		this.vLoading.clearAnimation();

		sharedPreferenceUtils.put("key_is_remember_account", false);

		if (!StringUtils.isEmpty(errorMsg)) {
			FoxToast.showExceptionAtBottom(this,
					getString(R.string.ex_login_prefix, errorMsg),
					Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Shows the clear icon only for the field that has focus. Any other view id falls back to a
	 * throwaway ImageView, so the visibility change does nothing.
	 */
	private class FocusChangeListener implements View.OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			ImageView FocusClearImg = new ImageView(LoginView.this);
			switch (v.getId()) {

			case R.id.view_login_username:
				FocusClearImg = deleteUsername;
				break;

			case R.id.view_login_password:
				FocusClearImg = deletePassword;
				break;

			}

			if (hasFocus) {
				FocusClearImg.setVisibility(View.VISIBLE);
			} else {
				FocusClearImg.setVisibility(View.GONE);
			}
		}

	}

	private TextWatcher userNameWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			deleteUsername.setVisibility(View.VISIBLE);

		}

		@Override
		public void afterTextChanged(Editable s) {
			deleteUsername.setVisibility(View.GONE);
		}
	};

	/**
	 * Each clear icon empties only its own field.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.view_login_username_delete:
			actvUsername.setText("");
			break;

		case R.id.view_login_password_delete:
			etPassword.setText("");
			break;
		}

	}

	/**
	 * Begins and ends page tracking under the same page name, so the two stay paired.
	 */
	@Override
	protected void onPause() {
		StatService.trackEndPage(this,
				getString(R.string.view_login_positive));
		super.onPause();
	}

	@Override
	protected void onResume() {
		StatService.trackBeginPage(this,
				getString(R.string.view_login_positive));
		super.onResume();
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
	 * Releases the version manager's resources after the activity's own teardown.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (vm != null) {
			vm.OnDestory();
		}
	}

	/**
	 * While the download progress view is shown, Back asks whether to cancel the download and
	 * consumes the key. Otherwise default handling applies.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isSpecial = false;
		if (vm != null) {
			if (keyCode == KeyEvent.KEYCODE_BACK && vDownload.isShown()) {
				vm.showCancelDialog();
				isSpecial = true;
			}
		}

		if (!isSpecial) {
			return super.onKeyDown(keyCode, event);
		} else {
			return true;
		}
	}

	/**
	 * Finishes this view when the exit broadcast arrives.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onNewIntent(final Intent intent) {
		Log.e("onnewIntent", "onnewintent" + rivLoginMarginBottom);
		super.onNewIntent(intent);

	}

	/**
	 * Both buttons get null listeners, and a touch outside also dismisses the dialog.
	 */
	private void popWarningDialog() {
		FoxConfirmDialog foxDialog = new FoxConfirmDialog(
				LoginView.this, R.string.sys_exit_title,
				R.string.must_have_access_code);
		foxDialog.setCanceledOnTouchOutside(true);
		foxDialog.setOnPositiveButtonClickListener(null);
		foxDialog.setOnNegativeButtonClickListener(null);
		foxDialog.show();
	}

	/**
	 * Listens for the "com.oed.login.finish" broadcast, which finishes this screen through
	 * receiver.
	 */
	private void registExitInfoReceiver() {
		IntentFilter filter = new IntentFilter("com.oed.login.finish");
		registerReceiver(receiver, filter);

	}

	/**
	 * A missing key leaves the field as it is.
	 */
	private void restoreDefaultUserName() {
		String defaultusername = sharedPreferenceUtils
				.getString("DefaultUserName");
		if (defaultusername != null) {
			actvUsername.setText(defaultusername);
		}

	}

	private void setDefaultUserName() {
		sharedPreferenceUtils.put("DefaultUserName", actvUsername
				.getText().toString());
	}

}
