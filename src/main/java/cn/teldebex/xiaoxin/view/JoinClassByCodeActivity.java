/*
 * Lets the user join a class with a code that is typed or scanned. The header's confirm button
 * first looks up the class name with GetClassNameTask, passing the host's school id and the code.
 * A successful lookup fills and shows the confirm dialog, and its positive button runs
 * JoinClassByCodeTask with the field's current text, trimmed. A successful join stores the class
 * id and a school id in shared preferences, opens Main, sends the "com.oed.login.finish" broadcast
 * and finishes. When the "join_school" extra is true, the search button is replaced by a
 * join-school button and the header's own button logs the user out.
 */
package cn.teldebex.xiaoxin.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.task.BaseTask;
import cn.teldebex.xiaoxin.album.task.DefaultFeedListener;
import cn.teldebex.xiaoxin.album.task.GetClassNameTask;
import cn.teldebex.xiaoxin.album.task.JoinClassByCodeTask;
import cn.teldebex.xiaoxin.album.tools.UIhelper;
import cn.teldebex.xiaoxin.dialog.FoxConfirmDialog;
import cn.teldebex.xiaoxin.entity.JoinClassResult;
import cn.teldebex.xiaoxin.entity.Result;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.tool.SharedPreferenceUtils;

public class JoinClassByCodeActivity extends FoxIocActivity {

    @ViewInject(id = R.id.join_code_edt)
    private EditText codeEditText;
    @ViewInject(id = R.id.join_code_bt)
    private Button codeButton;
    @ViewInject(id = R.id.scan_qr_code)
    private Button scanButton;
    @ViewInject(id = R.id.just_join_school)
    private Button joinSchoolButton;
    @ViewInject(id = R.id.remark)
    private TextView remarkText;

    private HeaderView headerView;

    private FoxConfirmDialog dialog;

    /**
     * Attached only in join_school mode. It turns off remembering the account, removes the default
     * account, then replaces this screen with LoginView.
     */
    private HeaderView.OnButtonClickListener onButtonClickListener = new HeaderView.OnButtonClickListener() {

        @Override
        public boolean onClick(View v) {
            AppContext
                    .getSharedPreferenceUtils()
                    .put("key_is_remember_account",
                            false);
            AppContext.getInstance()
                    .removeDefaultAccount();
            Intent intent = new Intent(JoinClassByCodeActivity.this, LoginView.class);
            startActivity(intent);
            finish();
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.join_class_bycode);

        initView(savedInstanceState);
    }

    private void initView(Bundle savedInstanceState) {
        headerView = new HeaderView(this);
        headerView.onCreate(savedInstanceState);
        headerView.getOperateTextView().setVisibility(View.VISIBLE);
        headerView.getOperateTextView().setText(R.string.confirm);
        headerView.getOperateTextView().setOnClickListener(lookUpCodeClickListener);
        headerView.setTitle(R.string.join_code_title);
        codeButton.setOnClickListener(clickListener);
        scanButton.setOnClickListener(scanQRListener);

        boolean joinSchool = getIntent().getBooleanExtra("join_school", false);
        if (joinSchool) {
            joinSchoolButton.setVisibility(View.VISIBLE);
            joinSchoolButton.setOnClickListener(joinSchoolListener);
            codeButton.setVisibility(View.GONE);
            headerView.setOnButtonClickListener(onButtonClickListener);
        } else {
            joinSchoolButton.setVisibility(View.GONE);
        }

        // One dialog is created here with empty content and reused for every lookup;
        // createJoinClassTips sets the class name text before each show.
        dialog = new FoxConfirmDialog(this,
                getString(R.string.sys_exit_title), "");
        dialog.setOnNegativeButtonClickListener(null);
        dialog.setOnPositiveButtonClickListener(new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The code is read from the field when the button is pressed, not taken from the
                // lookup, so text changed after the lookup is what gets joined.
                initTask(codeEditText.getText().toString());
            }
        });

    }

    private View.OnClickListener joinSchoolListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(JoinClassByCodeActivity.this, JoinSchoolView.class);
            startActivity(intent);
        }
    };

    private View.OnClickListener scanQRListener = new View.OnClickListener() {
        public void onClick(View v) {
            UIhelper.StartActionForScanQR(JoinClassByCodeActivity.this);
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent();
            // Switches to the search screen and finishes this one, so going back from there does
            // not return here.
            intent.setClass(JoinClassByCodeActivity.this, JoinClassBySearchActivity.class);
            startActivity(intent);
            finish();
        }
    };

    private View.OnClickListener lookUpCodeClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // An empty field only shows a warning, and no request is sent.
            if (StringUtils.isEmpty(codeEditText.getText().toString())) {
                FoxToast.showWarning(JoinClassByCodeActivity.this, R.string.join_input_code, 1000);
            } else {
                initSearchTask(codeEditText.getText().toString());
            }
        }
    };

    private BaseTask.TaskListener<Result> searchListener = new BaseTask.TaskListener<Result>() {
        @Override
        public void onSucess(Result result) {
            if (result.isSuccess()) {
                // On success the server's message is used as the class name in the confirm text.
                createJoinClassTips(result.getMessage());
            } else {
                FoxToast.showWarning(JoinClassByCodeActivity.this, result.getMessage(), 1000);
            }
        }

        @Override
        public void onFailed(AlbumConnectException exception) {
            // Here the exception's own message is shown, while the join listener below shows its
            // cause's message.
            FoxToast.showWarning(JoinClassByCodeActivity.this, exception.getMessage(), 1000);
        }
    };

    private void initSearchTask(String classCode) {
        GetClassNameTask mTask = new GetClassNameTask(this);
        mTask.setTaskListener(searchListener);
        mTask.setFeedListener(new DefaultFeedListener(codeEditText));
        // Arguments go as school id, then class code. The code is sent as typed, without the trim
        // applied when joining.
        mTask.execute(AppContext.getInstance().getHost().getSchoolId(), classCode);
    }

    private void createJoinClassTips(String className) {
        // Fills the format argument of select_join_school_dialog_title with the class name; a
        // lookup answering "Class 2" puts "Class 2" in that slot.
        String content = getString(R.string.select_join_school_dialog_title, className);
        dialog.setContent(content);
        dialog.show();
    }

    private BaseTask.TaskListener<JoinClassResult> taskListener = new BaseTask.TaskListener<JoinClassResult>() {
        @Override
        public void onFailed(AlbumConnectException exception) {
            FoxToast.showWarning(JoinClassByCodeActivity.this, exception.getCause().getMessage(), 1000);
        }

        @Override
        public void onSucess(JoinClassResult result) {
            if (result.isSuccess()) {
                FoxToast.showToast(JoinClassByCodeActivity.this, R.string.join_succes, 1000);
                SharedPreferenceUtils prefer = AppContext.getSharedPreferenceUtils();
                // The class id is stored first, since the school id stored below can fall back to
                // it.
                prefer.put("key_class_id", result.getClassId());
                // The answer names only the class. A host already in a school keeps its school
                // id; a host without one gets the class id, so that AppStart's verfySchoolId
                // opens Main until the next log-in stores the school the server gives.
                String schoolId = AppContext.getInstance().getHost().getSchoolId();
                prefer.put("key_user_school_id", StringUtils.verfySchoolId(schoolId) ? schoolId : result.getClassId());
                Intent intent = new Intent(JoinClassByCodeActivity.this, Main.class);
                startActivity(intent);
                // The broadcast goes out before finish, so any receiver registered for this action
                // is told while the join completes.
                sendExitInfo();
                finish();
            } else if (result != null && result.getMessage() != null) {
                FoxToast.showWarning(JoinClassByCodeActivity.this, result.getMessage(), 1000);
            } else {
                FoxToast.showWarning(JoinClassByCodeActivity.this, R.string.join_fail, 1000);
            }
        }
    };


    private void initTask(String code) {
        JoinClassByCodeTask byCodeTask = new JoinClassByCodeTask(this);
        byCodeTask.setTaskListener(taskListener);
        byCodeTask.setFeedListener(new DefaultFeedListener(codeEditText));
        // Leading and trailing spaces are trimmed, so " 123 " is joined as "123".
        byCodeTask.execute(code.trim());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 with RESULT_OK is handled, and data is read only in that case.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                String result = bundle.getString("result");
                if (!StringUtils.isEmpty(result)) {
                    // A scan result holding "param=" keeps only what follows its first occurrence,
                    // with the 6 skipping the marker itself, so "x?param=AB12" becomes "AB12".
                    // Other results are used whole.
                    if (result.contains("param=")) {
                        result = result.substring(result.indexOf("param=") + 6);
                    }
                    codeEditText.setText(result);
                    // The scanned code is looked up straight away, without the header confirm tap
                    // that a typed code needs.
                    initSearchTask(result);
                }
            }
        }
    }

    @Override
    public String getBeanLocation() {
        return "beans.xml";
    }

    @Override
    public Class<?> getViewClass() {
        return this.getClass();
    }

    private void sendExitInfo() {
        Intent intent = new Intent();
        intent.setAction("com.oed.login.finish");
        sendBroadcast(intent);
    }
}
