/*
 * Launch screen: it restores pending upload and download jobs and starts MTA statistics. It then
 * plays a three-second fade-in on the splash image, and when the fade ends it routes to the main
 * view, the join-class screen or the login view, based on the stored credentials, the remember-me
 * flag and the school id. If a username and password are stored, an account check also runs in the
 * background and sends the user to login again when it reports false. Every to...View method
 * starts its target and finishes this activity, so the splash screen does not stay on the back
 * stack.
 */
package cn.teldebex.xiaoxin;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.chat.core.service.ContactService;
import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.task.BaseTask;
import cn.teldebex.xiaoxin.album.task.CheckAccountTask;
import cn.teldebex.xiaoxin.album.task.TaskManager;
import cn.teldebex.xiaoxin.album.tools.TaskFactory;
import cn.teldebex.xiaoxin.album.tools.UIhelper;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.view.ConversationView;
import cn.teldebex.xiaoxin.view.FleafChatView;
import cn.teldebex.xiaoxin.view.GalleryView;
import cn.teldebex.xiaoxin.view.GroupView;
import cn.teldebex.xiaoxin.view.LoginView;
import cn.teldebex.xiaoxin.view.Main;
import cn.teldebex.xiaoxin.widget.FoxToast;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.tool.BitmapUtils;
import com.cysano.foxutils.tool.CacheUtils;
import com.cysano.foxutils.tool.ExceptionUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.SdCardUtils;
import com.cysano.foxutils.tool.SharedPreferenceUtils;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatService;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;

public class AppStart extends FoxIocActivity {
    public static final String TAG = "Xiaoxin-AppStart";

    @ViewInject(id = R.id.xiaoxin_loading)
    private ProgressBar vLoading;

    @ViewInject(id = R.anim.fade_in)
    private Animation animFadeIn;

    @ViewInject(id = R.id.splash_screen)
    private ImageView ivSplashScreen;

    /**
     * Stored credentials read in onCreate; both are passed to the account check and to LoginView.
     */
    private String username;
    private String password;
    private String schoolId;
    /**
     * Read from key_is_remember_account; only when it is true does the end of the fade skip the
     * login view.
     */
    private boolean isRememberMe;

    /**
     * Message codes handled by MyHandler; the server-error code shows a fixed resource string
     * instead of reading msg.obj.
     */
    private static final int VIEW_STATE_LOGIN_SUCCESS = 0x0;
    private static final int VIEW_STATE_LOGIN_FAILED = 0x1;
    private static final int VIEW_STATE_LOGIN_SERVER_ERROR = 0x2;

    @Inject
    public HttpUtils httpUtils;
    @Inject
    private CacheUtils cacheUtilsForTweet;
    @Inject
    private ContactService contactService;
    @Inject
    private SharedPreferenceUtils sharedPreferenceUtils;

    private AppContext appContext;

    private MyHandler loginHandler = new MyHandler(this);

    /**
     * Holds the activity through a WeakReference so a queued message does not keep a finished
     * AppStart alive; once the activity has been collected, handleMessage drops the message.
     */
    static class MyHandler extends Handler {
        WeakReference<AppStart> reference;

        public MyHandler(AppStart activity) {
            reference = new WeakReference<AppStart>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AppStart activity = reference.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case VIEW_STATE_LOGIN_SUCCESS:
                    activity.onLoginSuccess();
                    break;
                case VIEW_STATE_LOGIN_FAILED:
                    // For failed-login messages msg.obj must be a String, otherwise this cast
                    // throws.
                    String errorMsg = (String) msg.obj;
                    activity.onLoginFailed(errorMsg);
                    break;
                case VIEW_STATE_LOGIN_SERVER_ERROR:
                    activity.onLoginFailed(activity.appContext.getResources().getString(R.string.msg_server_errror));
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Receives the result of the CheckAccountTask started by checkAccount. A result of false sends
     * the user to LoginView with the relogin action and the stored username and finishes the
     * splash; true does nothing here, so routing is left to the fade-in listener.
     */
    private BaseTask.TaskListener<Boolean> checkListener = new BaseTask.TaskListener<Boolean>() {

        @Override
        public void onSucess(Boolean result) {
            if (result == false) {
                Intent intent = new Intent(AppContext.getInstance(), LoginView.class);
                intent.putExtra("key_username", username);
                intent.setAction("cn.teldebex.Settings.ACCOUNT_RELOGIN");
                startActivity(intent);
                finish();
            }
        }

        @Override
        public void onFailed(AlbumConnectException exception) {
            // A connection failure is only written to the error log, and routing is again left to
            // the fade-in listener.
            new ExceptionUtils().saveErrorLog(exception);
        }
    };

    /**
     * Name of the bean configuration resource handed to the FoxIocActivity base class.
     */
    @Override
    public String getBeanLocation() {
        return "beans.xml";
    }

    @Override
    public Class<?> getViewClass() {
        return getClass();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_splash_screen);

        // Kept in a field because MyHandler and toMainView both use it.
        appContext = (AppContext) getApplication();

        // httpUtils is read right after super.onCreate, so injection must be complete by then; the
        // API host becomes the HTTP host followed by xiaoxun/.
        appContext.setApiHost(httpUtils.getHost() + "xiaoxun/");
        // ---恢复上传任务，待出现网络后自动上传
        appContext.getRemoteManager().getRemoteProvider().loadOldDownloads();
        // Both the remote and the upload job providers reload their earlier jobs before any screen
        // is chosen.
        appContext.getUploadManager().getUploadJobProvider().loadOldDownloads();

        // 初始化腾讯mta
        try {
            // 初始化并启动MTA
            StatService.startStatService(this, "YOUR_MTA_APP_KEY", "2.0.0");
        } catch (Exception e) {
            Log.e(TAG, "MTA start failed.");
        }
        // Statistics are sent every 180 minutes, with debug output off and uncaught exceptions
        // reported automatically.
        StatConfig.setSendPeriodMinutes(180);
        StatConfig.setDebugEnable(false);
        StatConfig.setAutoExceptionCaught(true);

        // Without an SD card, Constants.fileDir is pointed at the app's internal files directory.
        if (SdCardUtils.isSdCardExist() == false) {
            Constants.fileDir = getFilesDir();
            Log.d(TAG, "没有SD卡，文件保存的根路径是：" + getFilesDir());
        }

        // 检测新版本
        final String version = sharedPreferenceUtils.getString("key_version");
        try {

            String newVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

            if (!StringUtils.isEmpty(version)) {
                if (!newVersion.equals(version)) {
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        username = sharedPreferenceUtils.getString("key_username");
        password = sharedPreferenceUtils.getString("key_password");
        // The check starts only when both values are non-empty, and it runs asynchronously while
        // the animation plays.
        if (StringUtils.isEmpty(username) == false && StringUtils.isEmpty(password) == false) {
            // 检测是否改密码 跳转登录界面，否则跳转首页
            checkAccount();
        }
        // Defaults to "-1" when no school id is stored; at the end of the fade, verfySchoolId
        // decides whether the id leads to Main.
        schoolId = sharedPreferenceUtils.getString("key_user_school_id", "-1");
        isRememberMe = sharedPreferenceUtils.getBoolean("key_is_remember_account");
        // 1000 * 3 = 3000 ms; all routing from the splash waits for this animation to end.
        animFadeIn.setDuration(1000 * 3);
        animFadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                vLoading.setVisibility(View.VISIBLE);

                // Direct entry needs a username, a password and remember-me all set; if any one is
                // missing, the user goes to the login view.
                if (StringUtils.isEmpty(username) == false && StringUtils.isEmpty(password) == false && true == isRememberMe) {
                    if(StringUtils.verfySchoolId(schoolId)) {
                        toMainView();
                    } else {
                        // A remembered account whose school id fails verification goes to the join
                        // class or school screen instead of Main.
                        UIhelper.toJoinClassOrSchool(AppStart.this);
                        AppStart.this.finish();
                    }
                } else {
                    toLoginView();
                }
            }
        });
        // The animation starts before splash.png is loaded; if loading throws or yields null, the
        // image from the layout stays.
        ivSplashScreen.startAnimation(animFadeIn);
        Bitmap bm = null;
        try {
            bm = BitmapUtils.loadBitmap(this, "splash.png");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (bm != null) {
            ivSplashScreen.setImageBitmap(bm);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both branches return false without calling the superclass, so this method consumes no
        // key press.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            return false;
        } else {
            return false;
        }
    }

    private void onLoginSuccess() {
        toMainView();
    }

    private void onLoginFailed(String errorMsg) {
        FoxToast.showException(this, errorMsg, Toast.LENGTH_LONG);
        // Clearing remember-me makes the next launch stop at the login view instead of entering
        // directly.
        this.sharedPreferenceUtils.put("key_is_remember_account", false);
        toLoginView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.app_start, menu);
        return true;
    }

    public void toConversationView() {
        Intent intent = new Intent(this, ConversationView.class);
        startActivity(intent);
        this.finish();
    }

    public void toChatView() {
        Intent intent = new Intent(this, FleafChatView.class);
        startActivity(intent);
        this.finish();
    }

    public void toGroupView() {
        Intent intent = new Intent(this, GroupView.class);
        startActivity(intent);
        this.finish();
    }

    public void toMainView() {
        // Sets the API host again, to the same value onCreate sets, before opening Main.
        appContext.setApiHost(httpUtils.getHost() + "xiaoxun/");
        Intent intent = new Intent(this, Main.class);
        startActivity(intent);
        this.finish();
    }

    public void toLoginView() {
        Intent intent = new Intent(this, LoginView.class);
        // Hands both stored credentials to LoginView as extras.
        intent.putExtra("key_username", username);
        intent.putExtra("key_password", password);
        startActivity(intent);
        this.finish();
    }

    public void toGalleryView() {
        Intent intent = new Intent(this, GalleryView.class);
        startActivity(intent);
        this.finish();
    }

    private void checkAccount() {
        // The cast holds only if TaskFactory returns a CheckAccountTask for ACTION_CHECK_ACCOUNT.
        CheckAccountTask checkTask = (CheckAccountTask) TaskFactory.getTaskInstance(this, TaskFactory.ACTION_CHECK_ACCOUNT);
        checkTask.setTaskListener(checkListener);
        // The task is registered with TaskManager before execute, which receives the username and
        // then the password.
        TaskManager.getInstance().addObserver(checkTask);
        checkTask.execute(username, password);
    }

}
