/*
 * Adds a further account after checking the typed credentials against the login service. The UI
 * thread validates the input, then shows a spinner in place of the button and runs
 * saveAccountRunnable on an ExecutorProxy. The worker thread never touches views. It reports
 * through MyHandler, which holds the activity only weakly, with one of three message codes. On
 * success, an Account built from the returned Contact is saved to the FoxDB database. The activity
 * then clears the app and context data, closes the XMPP connection, broadcasts an add-success
 * action and finishes. Pressing back with any text typed asks for confirmation first.
 */
package cn.teldebex.xiaoxin.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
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
import cn.teldebex.xiaoxin.common.ExecutorProxy;
import cn.teldebex.xiaoxin.dialog.FoxConfirmDialog;
import cn.teldebex.xiaoxin.entity.Account;
import cn.teldebex.xiaoxin.manager.app.AppServiceImpl;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.service.xmpp.XmppConnectTool;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.ViewType;

import com.cysano.foxdb.core.FoxDB;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.tool.SharedPreferenceUtils;
import com.lidroid.xutils.db.DbException;
import com.lidroid.xutils.db.DbUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.tencent.stat.StatService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AddAccountView extends FoxIocActivity {

	@ViewInject(id = R.id.view_add_account_username )
	private AutoCompleteTextView actvUsername;
	@ViewInject(id = R.id.view_add_account_password )
	private EditText etPassword;
	@ViewInject(id = R.id.view_add_account_positive )
	private TextView rivAddAccount;
	@ViewInject(id = R.anim.shake )
	private Animation animShake;
	@ViewInject(id = R.id.xiaoxin_loading )
	private ProgressBar vLoading;
	@ViewInject(id = R.id.view_add_account_username_legend )
	private View vUsername;
	@ViewInject(id = R.id.view_add_account_password_legend )
	private View vPassword;
	
	private HeaderView headerView;
	/**
	 * Message codes MyHandler switches on. Only the error code carries a payload, the text in
	 * msg.obj; the other two are sent as empty messages.
	 */
	public static final int VIEW_STATE_ERROR = -1;
	public static final int VIEW_STATE_ADD_ACCOUNT_SUCCESS = 0;
	public static final int VIEW_STATE_USER_NAME_DUPLICATE = 1;
	private InputMethodManager imm;
	private FoxConfirmDialog dialogExitWarning;
	/**
	 * Both fields are filled on the UI thread just before the runnable is queued, and read later
	 * by the worker thread.
	 */
	private String username;
	private String password;
	private AppContext appContext;
	private DbUtils db;
	@Inject
	private ContactService contactService;
	/**
	 * User ids taken from the "ids" intent extra. A login whose contact id is already in this list
	 * is reported as a duplicate without touching the database.
	 */
	private ArrayList<String> ids;

	private ExecutorProxy executor;

	/**
	 * Created on first use; later save attempts reuse the same ExecutorProxy.
	 */
	private ExecutorProxy getExecutor() {
		if (executor == null)
			executor = new ExecutorProxy();
		return executor;
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_add_account);
		appContext = (AppContext) getApplication();
		db = FoxDB.create(this, Constants.DB_NAME, Constants.DB_VERSION);
		imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
		headerView = new HeaderView(this, ViewType.SETTINGS_SON);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.view_settings_add_account);
		dialogExitWarning = new FoxConfirmDialog(this, R.string.warning, R.string.view_settings_add_account_exit_warning);
		SharedPreferenceUtils.getInstances("account_settings", this);
		ids = getIntent().getStringArrayListExtra("ids");
		rivAddAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveAccount();
			}
		});
		headerView.getRivBack().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				username = actvUsername.getText().toString();
				password = etPassword.getText().toString();
				// Leaves at once only when both fields are empty. If either has text, the warning
				// dialog decides.
				if (StringUtils.isEmpty(username) && StringUtils.isEmpty(password)) {
					finish();
				} else {
					dialogExitWarning.show();
				}
			}
		});
		//exit current page warning dialog buttons.
		dialogExitWarning.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).setOnNegativeButtonClickListener(new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialogExitWarning.hide();
			}
		});

	}
	/**
	 * 添加账户
	 */
	private void saveAccount(){
		username = actvUsername.getText().toString();
		password = etPassword.getText().toString();
		// The username is checked first, so with both fields empty only the username legend shakes
		// and only its error shows.
		if (StringUtils.isEmpty(username)) {
			vUsername.startAnimation(animShake);
			FoxToast.showException(this, R.string.ex_username_not_found, Toast.LENGTH_SHORT);
		} else if (StringUtils.isEmpty(password)) {
			vPassword.startAnimation(animShake);
			FoxToast.showException(this, R.string.ex_password_not_found, Toast.LENGTH_SHORT);
		} else {
			// The keyboard is hidden and the button swapped for the spinner before the background
			// work starts. onError swaps them back; success finishes the activity instead.
			imm.hideSoftInputFromWindow(actvUsername.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			showProcessingView();
			getExecutor().execute(saveAccountRunnable);
		}
	}
	
	
	/**
	 * Static, holding a weak reference, so queued messages do not keep a finished activity alive.
	 * If the activity has been collected, the message is simply dropped.
	 */
	static class MyHandler extends Handler{
		WeakReference<AddAccountView> reference;
		public MyHandler(AddAccountView activity){
			reference = new WeakReference<AddAccountView>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			AddAccountView activity = reference.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case VIEW_STATE_ERROR:{
				String errorMsg = (String)msg.obj;
				activity.onError(errorMsg );
				break;
			}
			case VIEW_STATE_ADD_ACCOUNT_SUCCESS:
				activity.onAccountAddSuccess();
				break;
			case VIEW_STATE_USER_NAME_DUPLICATE:
				activity.onError(activity.getString(R.string.ex_username_add_duplicate));
				break;	
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}
	
	/**
	 * Built with no Looper argument while the activity is being constructed, so messages are
	 * handled on the thread that created the activity.
	 */
	private MyHandler accountHandler = new MyHandler(this);
	
	/**
	 * 添加账户的线程
	 */
	private Runnable saveAccountRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				// The cases are tried in order. No contact means bad credentials. Type 5 with a
				// school id that fails verfySchoolId needs an access code. An id already in ids is
				// a duplicate. Only then is the account built and stored.
				Contact contact = contactService.login(username,password,false,AddAccountView.this);
				if (contact == null) {
					sendErrorMsg(getString(R.string.ex_login_failed_username_or_password_invalide));
				} else if (contact.getType() == 5 && !StringUtils.verfySchoolId(contact.getSchoolId())) {
					sendErrorMsg(getString(R.string.must_have_access_code));
				} else if (ids.contains(contact.getId())) {
					accountHandler.sendEmptyMessage(VIEW_STATE_USER_NAME_DUPLICATE);
					return;
				} else {
					Account account = new Account();
					account.setUserId(contact.getId());
					account.setName(contact.getName());
					// The new account is tied to the currently logged-in host as its owner.
					account.setOwenerId(appContext.getHost().getId());
					account.setPassword(password);
					account.setPhotoJson(contact.getPhotoJson());
					account.setRole(contact.getType());
					account.setUsername(username);
					// Boolean flags are stored as 1 or 0, for example a director contact gives
					// director 1.
					account.setDirector(contact.isDirector() ? 1 : 0);
					account.setSchoolId( contact.getSchoolId());
					account.setStatus(contact.getStatus());
					account.setEcampus(contact.isEcampus() ? 1 : 0);
					account.setClassId(contact.getClassId());
					account.setApps(contact.getApps());
					//Contact 与 Account 的转换 结束 --------------------------------------
					
					//非重复的 ，保存账户
					WhereBuilder where = WhereBuilder.b("userId", "=", account.getUserId());
					try {
						if(db.count(Account.class, where) > 0){
							accountHandler.sendEmptyMessage(VIEW_STATE_USER_NAME_DUPLICATE);
							return;
						}else{
							db.save(account);
						}
					} catch (DbException e) {
						// A database failure is shown through the error path, and the return keeps
						// the success message from being sent.
						sendErrorMsg(e.getMessage() );
						return;
					}
					// Reached only after a successful save, so a failed or duplicate attempt
					// leaves the shared apps collection intact.
					AppServiceImpl.apps.clear();
					accountHandler.sendEmptyMessage(VIEW_STATE_ADD_ACCOUNT_SUCCESS);
				}
			} catch (ContactLoginException e) {
				e.printStackTrace();
				// The exception's own message becomes the toast text.
				sendErrorMsg(e.getMessage());
			} 
		}
	};
	
	/**
	 * 添加账户成功后的操作
	 */
	private void onAccountAddSuccess(){
		FoxToast.showToast(this, R.string.view_settings_add_account_success, Toast.LENGTH_SHORT);
		// Context data is cleared and the XMPP connection closed before the broadcast goes out and
		// the activity finishes.
		appContext.clearAllContextData();
		XmppConnectTool.getInstance(appContext).closeConnection();
		Intent intent = new Intent("cn.teldebex.Settings.ACCOUNT_ADD_SUCCESS");
		sendBroadcast(intent);
		finish();
	}
	
	/**
	 * Wraps the text in a VIEW_STATE_ERROR message so the toast and view changes run on the
	 * handler's thread, not the worker's.
	 */
	private void sendErrorMsg(String errorMsg) {
		Message msg = new Message() ;
		msg.what = VIEW_STATE_ERROR;
		msg.obj = errorMsg;
		accountHandler.sendMessage(msg);
	}
	
	/**
	 * Brings the button back so the user can correct the input and retry.
	 */
	private void onError(String errorMsg ){
		FoxToast.showException(AddAccountView.this, errorMsg, Toast.LENGTH_SHORT);
		vLoading.setVisibility(View.GONE);
		rivAddAccount.setVisibility(View.VISIBLE);
	}

	/**
	 * show processing view after click add account button, before the login
	 * request.
	 */
	private void showProcessingView() {
		rivAddAccount.setVisibility(View.GONE);
		vLoading.setVisibility(View.VISIBLE);

	}

	@Override
	protected void onDestroy() {
		// Dismissed so the dialog window does not outlive the activity, then nulled.
		if (dialogExitWarning != null) {
			dialogExitWarning.dismiss();
			dialogExitWarning = null;
		}	
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// The same page-name string is used here and in onResume, so each end pairs with the
		// matching begin.
		StatService.trackEndPage(this, this.getString(R.string.view_settings_add_account));
		super.onPause();
	}
	@Override
	protected void onResume() {
		StatService.trackBeginPage(this, this.getString(R.string.view_settings_add_account));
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
