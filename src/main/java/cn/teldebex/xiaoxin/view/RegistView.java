/*
 * First registration step: collects an account and password and checks them locally. It then asks
 * the server, through RegisterValidateTask, whether the account can be used. The contact type from
 * the intent decides the account input's keyboard and whether a phone number is required. It also
 * decides whether the account is checked as a mobile number or a user name. On a successful check,
 * the screen registers a receiver that closes it on the "com.oed.regist.finish" broadcast. It then
 * opens PerfectNewsView with the type, account and password. onDestroy unregisters the receiver
 * only if it was registered.
 */
package cn.teldebex.xiaoxin.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.chat.core.entity.Contact;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.task.BaseTask;
import cn.teldebex.xiaoxin.album.task.DefaultFeedListener;
import cn.teldebex.xiaoxin.album.task.RegisterValidateTask;
import cn.teldebex.xiaoxin.album.tools.UIhelper;
import cn.teldebex.xiaoxin.entity.Result;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;

import com.cysano.foxutils.data.StringUtils;

public class RegistView extends FoxIocActivity {
    private int requestCode = 1;

    @ViewInject(id = R.id.view_regist_next)
    private Button btnNext;

    @ViewInject(id = R.id.account_input)
    private EditText accountInput;

    @ViewInject(id = R.id.login_input)
    private EditText passwordInput;

    /**
     * Read from the "key_contact_id" extra, defaulting to -1; it drives the input type, the phone
     * check and the validation action.
     */
    private int contactType;

    private String account;

    private String password;

    private HeaderView mHeader;

    private Animation shakeAnim;

    /**
     * Set once the receiver is registered, so onDestroy only unregisters in that case; Android
     * throws IllegalArgumentException when an unregistered receiver is unregistered.
     */
    private boolean isRegist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_regist);
        mHeader = new HeaderView(this);
        mHeader.onCreate(savedInstanceState);
        mHeader.setTitle(R.string.regist);
        mHeader.getOperateTextView().setVisibility(View.GONE);
        btnNext.setOnClickListener(mOnClickListener);

        contactType = getIntent()
                .getIntExtra("key_contact_id", -1);

        updateRegistArea();
    }

    private RegisterValidateTask mTask;

    private void updateRegistArea() {
        // Students get a user-name hint and keep the default input type; every other type,
        // including -1, gets a phone keypad.
        switch (contactType) {
        case Contact.TYPE_STUDENT:
            accountInput.setHint(R.string.username_input_hint);
            break;
        default:
            accountInput.setInputType(InputType.TYPE_CLASS_PHONE);
            break;
        }
        UIhelper.registAccountFilter(accountInput);

        // The keyboard's Done key runs the same validation as the Next button.
        passwordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordInput.setOnEditorActionListener(mEditorActionListener);
    }

    private TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                executeValidateTask();
                handled = true;
            }
            // Actions other than Done return false so the system's default handling still applies.
            return handled;
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            executeValidateTask();
        }
    };

    /**
     * Checks run in order and stop at the first failure: empty account, empty password, password
     * under 6 characters, then phone format for parents and teachers. A 5-character password such
     * as "12345" fails the third check.
     */
    private void executeValidateTask() {
        account = accountInput.getText().toString();
        password = passwordInput.getText().toString();
        if (StringUtils.isEmpty(account)) {
            FoxToast.showWarning(this, R.string.warn_account_empty_input,
                    Toast.LENGTH_SHORT);
            accountInput.startAnimation(getShakeAnimation());
            return;
        }
        if (StringUtils.isEmpty(password)) {
            FoxToast.showWarning(this, R.string.warn_password_empty_input,
                    Toast.LENGTH_SHORT);
            passwordInput.startAnimation(getShakeAnimation());
            return;
        }
        if (password.length() < 6) {
            FoxToast.showWarning(this, R.string.warn_password_invalid_input,
                    Toast.LENGTH_SHORT);
            passwordInput.startAnimation(getShakeAnimation());
            return;
        }
        // Only parents and teachers must enter a phone number; a student or an unknown type skips
        // this check, and a failure here shows a warning without the shake.
        if (contactType == Contact.TYPE_PARENT
                || contactType == Contact.TYPE_TEACHER) {
            if (!StringUtils.isPhone(account)) {
                FoxToast.showWarning(this, R.string.warn_tel_invalid_input,
                        Toast.LENGTH_SHORT);
                return;
            }
        }

        // A new task is made for each attempt, since an AsyncTask-style task can run only once.
        mTask = new RegisterValidateTask(this);
        mTask.setTaskListener(mTaskListener);
        mTask.setFeedListener(new DefaultFeedListener(accountInput));
        // 老师和家长用手机号码注册，其他身份先用用户名注册
        if (contactType == Contact.TYPE_STUDENT) {
            if (StringUtils.isPhone(account)) {
                mTask.execute("validate_mobile", account);
            } else {
                mTask.execute("validate_user_name", account);
            }
        } else {
            // All non-student types, including the -1 default, are checked as mobile numbers.
            mTask.execute("validate_mobile", account);
        }
    }

    private BaseTask.TaskListener<Result> mTaskListener = new BaseTask.TaskListener<Result>() {

        @Override
        public void onSucess(Result result) {
            if (result.isSuccess()) {
                // The receiver is registered before moving on, so a finish broadcast from a later
                // step also closes this screen.
                registExitInfoReceiver();
                next();
            } else {
                FoxToast
                        .showWarning(RegistView.this, result.getMessage(), Toast.LENGTH_SHORT);
            }
        }

        @Override
        public void onFailed(AlbumConnectException exception) {
            // Connection failures show the exception's own message, and the user stays on the
            // form.
            FoxToast.showWarning(RegistView.this, exception.getMessage(), Toast.LENGTH_SHORT);
        }
    };

    /**
     * Passes the contact type and the validated credentials to the next step as intent extras.
     */
    private void next() {
        Intent intent = new Intent(this, PerfectNewsView.class);
        intent.putExtra("key_contact_id", contactType);
        intent.putExtra("key_username", account);
        intent.putExtra("key_password", password);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                finish();
            }
        }
    }

    private Animation getShakeAnimation() {
        // Loaded once on first use and reused for every later shake.
        if (shakeAnim == null) {
            shakeAnim = AnimationUtils.loadAnimation(AppContext.getInstance(),
                    R.anim.shake);
        }
        return shakeAnim;
    }

    private void registExitInfoReceiver() {
        IntentFilter intentFilter = new IntentFilter("com.oed.regist.finish");
        registerReceiver(receiver, intentFilter);
        isRegist = true;
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast matching the filter closes the screen, whatever its extras.
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isRegist) {
            unregisterReceiver(receiver);
        }
    }

}
