/*
 * Lets the user edit a personal signature of at most 45 characters and submit it to the server. A
 * button shows the characters left and, after a confirm dialog, clears the field. Tapping the
 * header's done text shows a loading window and runs an update-sign task with the current text.
 * The task listener then reports the result and, on a "true" reply, stores the text as the host's
 * status and closes the screen. The `sign` and `loadingWindow` fields are shared between the done
 * handler and the task listener: the handler sets both before the task starts, and the listener
 * reads them when it ends.
 */
package cn.teldebex.xiaoxin.view;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.task.BaseTask;
import cn.teldebex.xiaoxin.album.task.UpdateSignTask;
import cn.teldebex.xiaoxin.album.tools.TaskFactory;
import cn.teldebex.xiaoxin.dialog.FoxConfirmDialog;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;

import com.cysano.foxutils.data.StringUtils;
import com.elrazo.multiselectalbum.LoadingWindow;

/**
 * 修改签名
 */
public class PublishSignActivity extends FoxIocActivity {
    /**
     * Intent extra key under which the caller passes the current signature to prefill the field.
     */
    public static final String DEF_SIGN = "def_sign";
    /**
     * Built near the end of onCreate, after the clear button's listener is attached; clicks only
     * arrive once onCreate has returned, so it is set by then.
     */
    private FoxConfirmDialog dialogClearWordsWarning;

    private HeaderView headerView;

    @ViewInject(id = R.anim.circle)
    private Animation animCircle;
    @ViewInject(id = R.id.view_note_publish_words_left)
    private Button btnClearWords;
    @ViewInject(id = R.id.view_note_publish_words)
    private EditText etWords;

    /**
     * Drives both the input filter and the remaining-count label; for example, 12 typed characters
     * show 45 - 12 = 33 left.
     */
    private static final int SIGN_MAX_LENGTH = 45;
    /**
     * Starts as the intent value, is overwritten with the field text on each done tap, and is read
     * again on success to update the host status.
     */
    String sign;
    /**
     * Replaced on every done tap; the previous window is dismissed first so windows do not pile
     * up.
     */
    private LoadingWindow loadingWindow;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.publish_sign);
        headerView = new HeaderView(this);
        headerView.onCreate(arg0);
        // Null when the caller passed no extra under DEF_SIGN.
        sign = this.getIntent().getStringExtra(DEF_SIGN);
        etWords.setText(sign);// 初始化签名文字
        // 初始化actionbar的事件
        headerView.getOperateTextView().setVisibility(
                View.VISIBLE);
        headerView.getOperateTextView().setText(
                R.string.view_settings_profiles_over);
        headerView.getOperateTextView().setOnClickListener(
                this.onDoneClickListener);

        headerView.setTitle(R.string.view_setting_sign_title);
        // 显示剩余字数
        btnClearWords.setText(getString(R.string.view_note_publish_words_left,
                SIGN_MAX_LENGTH - etWords.getText().toString().length()));
        // 输入框右上角清空内容按钮
        btnClearWords.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field makes the clear button do nothing, so no needless confirmation
                // appears.
                if (!StringUtils.isEmpty(etWords.getText().toString())) {
                    dialogClearWordsWarning.show();
                }
            }
        });

        // 输入框字数限制
        InputFilter[] filters = { new InputFilter.LengthFilter(
                SIGN_MAX_LENGTH) };
        // The LengthFilter cuts typed or pasted input beyond 45 characters, so for edits the label
        // stays between 0 and 45.
        etWords.setFilters(filters);
        etWords.addTextChangedListener(new TextWatcher() {
            int length = 0;

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Counts from the field's full text rather than from the changed span, so inserts,
                // deletes and the clear action all give the right number.
                btnClearWords.setText(getString(
                        R.string.view_note_publish_words_left,
                        SIGN_MAX_LENGTH
                                - etWords.getText().toString().length()));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                length = s.length();
            }
        });
        // 删除内容时的确认框
        dialogClearWordsWarning = new FoxConfirmDialog(this,
                R.string.view_note_publish_words_clear_title,
                R.string.view_note_publish_words_clear_content);
        dialogClearWordsWarning
                .setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing fires the text watcher, which resets the label to the full 45.
                        etWords.setText("");
                    }
                })
                .setOnNegativeButtonClickListener(
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {

                                dialogClearWordsWarning.hide();
                            }
                        }).setPositiveButtonText(R.string.confirm)
                .setNegativeButtonText(R.string.cancel);

    }

    private View.OnClickListener onDoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (loadingWindow != null) {
                loadingWindow.dismiss();
            }
            loadingWindow = new LoadingWindow(PublishSignActivity.this,
                    headerView.getOperateTextView());
            loadingWindow.show();
            // Captured at tap time; if the user edits while the task runs, the success branch
            // still stores the text that was actually sent.
            sign = etWords.getText().toString();
            initTask();
        }
    };

    private BaseTask.TaskListener<String> taskListener = new BaseTask.TaskListener<String>() {
        @Override
        public void onFailed(AlbumConnectException exception) {
            // Shows the message of the exception's cause, not of the wrapper, then removes the
            // loading window.
            FoxToast.showWarning(PublishSignActivity.this, exception.getCause()
                    .getMessage(), 1000);
            loadingWindow.dismiss();
        }

        @Override
        public void onSucess(String result) {
            // Only the exact string "true" counts as success; any other reply, including null,
            // shows the failure toast and keeps the screen open for another try.
            if("true".equals(result)) {
                FoxToast.showToast(PublishSignActivity.this,
                        R.string.settings_sign_suc, Toast.LENGTH_SHORT);
                // Updates the locally held host object so it carries the submitted signature.
                AppContext.getInstance().getHost().setStatus(sign);
                finish();
            } else {
                FoxToast.showToast(PublishSignActivity.this,
                        R.string.settings_sign_fail, Toast.LENGTH_SHORT);
            }
            // Runs on both branches, so the loading window closes whether the update was accepted
            // or not.
            loadingWindow.dismiss();
        }

    };

    @Override
    public String getBeanLocation() {
        // Bean configuration resource name supplied to the FoxIocActivity base class.
        return "beans.xml";
    }

    @Override
    public Class<?> getViewClass() {
        return getClass();
    }

    private void initTask() {
        // The cast relies on the factory returning an UpdateSignTask for ACTION_UPDATE_SIGN; any
        // other type would throw ClassCastException here.
        UpdateSignTask task = (UpdateSignTask) TaskFactory.getTaskInstance(
                this, TaskFactory.ACTION_UPDATE_SIGN);
        task.setTaskListener(taskListener);
        // The signature is the task's single argument; the reply comes back through taskListener.
        task.execute(sign);
    }
}
