/*
 * Checks for a newer app version on a background thread, offers the update in a confirm dialog,
 * downloads the APK and then opens it. checkUpdate compares the server's version with the
 * installed one and posts the outcome as a Message to VersionHandler, whose handleMessage runs on
 * the handler's looper and calls onShowUpdateView, showErrorMsg, flushUpdateValue or
 * onDownloadSuccess. A positive click in the update dialog builds the APK descriptor from
 * updateVersion and updateUrl, registers progress listeners on MediaDownloadManager and starts the
 * download, whose callbacks are likewise routed through the handler. initDownloadData must run
 * before checkUpdate and the dialogs, and intiDownloadView must run before any download starts,
 * because both supply state the later steps read without checks.
 */
package cn.teldebex.xiaoxin.manager;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.teldebex.chat.core.entity.Update;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.dialog.FoxConfirmDialog;
import cn.teldebex.xiaoxin.manager.app.AppService;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.widget.FoxToast;

import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.model.FoxMedia;
import com.cysano.foxutils.tool.FileUtils;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 版本信息管理类,涉及到更新,下载，取消下载等
 *
 */
public class VersionManager {

    /**
     * Single shared instance; everything set by initDownloadData and intiDownloadView stays on it
     * until a later call replaces it.
     */
    private static VersionManager vm;

    private Context context;
    private AppContext appContext;

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that first creates the manager; background results reach the UI only through it.
     */
    private VersionHandler handler = new VersionHandler(this);
    /**
     * 是否弹出提示升级信息
     */
    private boolean showVersionToast;
    /**
     * Filled by onShowUpdateView from the server response and read when the user confirms, to name
     * the APK and choose its URL.
     */
    private String updateVersion;
    private String updateUrl;
    /**
     * 当前版本号
     */
    private String curVersionName;
    // 最新软件的安装包
    private FoxMedia updateAPK;
    /**
     * Runs the APK download; the update dialogs attach listeners to it and the cancel dialog stops
     * it with destroy().
     */
    private MediaDownloadManager mediaDownloadManager;
    private FoxConfirmDialog dialogNewVersion;
    private FoxConfirmDialog dialogCancelUpdate;
    private FoxConfirmDialog dialogForceUpdate;
    private AppService appService;
    /**
     * Bytes saved so far, summed from onFileSaving chunks; set back to 0 on completion, on cancel
     * and in OnDestory.
     */
    private long downloadFileLength;
    /**
     * Full size reported by onFileDownloading; flushUpdateValue divides by it to get the
     * percentage.
     */
    private long totalFileLength;
    /**
     * Progress container; it is VISIBLE only between starting a download and its success or
     * cancellation, which showCancelDialog relies on.
     */
    private View vDownload;
    private ProgressBar pbDownload;
    private TextView tvDownloadValue;

    /**
     * Created lazily on the first call; later calls return the same object.
     */
    public static VersionManager getInstance() {
        if (vm == null) {
            vm = new VersionManager();
        }

        return vm;
    }


    // 更新UI的类型
    public static final int VIEW_STATE_ERROR = -1;
    /**
     * Message.what codes sent to VersionHandler; each value selects one branch of handleMessage.
     */
    public static final int VIEW_STATE_HAS_NEW_VERSION = 0;
    public static final int VIEW_STATE_DOWNLOADING = 1;
    public static final int VIEW_STATE_DOWNLOAD_SUCCESS = 2;
    public static final int VIEW_STATE_IS_NEW_VERSION = 3;

    /**
     * Prefix for both the download id and the file name of the APK.
     */
    public static final String DOWNLOAD_FILE_PREFIX = "App";

    /**
     * Carries results from the check thread and the download listeners to the handler's thread,
     * where dialogs, toasts and views are touched.
     */
    static class VersionHandler extends Handler {

        /**
         * Weak so that pending messages do not keep the manager alive; once it is collected,
         * messages are dropped.
         */
        WeakReference<VersionManager> reference;

        public VersionHandler(VersionManager vm) {
            reference = new WeakReference<VersionManager>(vm);
        }

        @Override
        public void handleMessage(Message msg) {
            VersionManager vm = reference.get();
            if (vm == null) {
                return;
            }

            // Error and "already latest" toasts appear only when showVersionToast is set; a new
            // version always reaches onShowUpdateView.
            switch (msg.what) {
                case VIEW_STATE_HAS_NEW_VERSION:
                    Update update = (Update) msg.obj;
                    vm.onShowUpdateView(update);
                    break;
                case VIEW_STATE_ERROR:
                    if (vm.isShowVersionToast()) {
                        String errorMsg = (String) msg.obj;
                        vm.showErrorMsg(errorMsg);
                    }
                    break;
                case VIEW_STATE_DOWNLOAD_SUCCESS:
                    vm.onDownloadSuccess();
                    break;
                case VIEW_STATE_DOWNLOADING:
                    vm.flushUpdateValue();
                    break;
                case VIEW_STATE_IS_NEW_VERSION:
                    if (vm.isShowVersionToast()) {
                        FoxToast.showWarning(vm.context,
                                R.string.view_about_lastest_version,
                                Toast.LENGTH_SHORT);
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }

    }

    /**
     * 初始化下载所需的数据和对话框
     */
    public void initDownloadData(String curVersionName, AppService appService,
                                 Context context) {
        // A null curVersionName makes checkUpdate read the installed versionName from
        // PackageManager instead.
        this.curVersionName = curVersionName;
        this.appService = appService;
        this.context = context;
        // The context must be an Activity, or this cast throws ClassCastException.
        this.appContext = (AppContext) ((Activity) context).getApplication();
        mediaDownloadManager = MediaDownloadManager.getInstance(context);
        // Dialogs are built here with the given context, so showing them before this call throws
        // NullPointerException.
        initVersionDialog();
        initCancelDialog();
        initForceUpdateDialog();
    }

    public void initDownloadData(AppService appService,
                                 Context context) {
        initDownloadData(null, appService, context);
    }

    /**
     * 初始化下载的视图
     */
    public void intiDownloadView(View vDownload, TextView tvDownloadValue,
                                 ProgressBar pbDownload) {
        this.vDownload = vDownload;
        this.tvDownloadValue = tvDownloadValue;
        this.pbDownload = pbDownload;
    }

    /**
     * Read by the handler to decide whether to show the error and "already latest" toasts.
     */
    private boolean isShowVersionToast() {
        return showVersionToast;
    }

    public void setShowVersionToast(boolean showVersionToast) {
        this.showVersionToast = showVersionToast;
    }

    /**
     * 初始化取消下载的确认对话框
     */
    private void initCancelDialog() {
        // 初始化取消下载的Dialog
        dialogCancelUpdate = new FoxConfirmDialog(context,
                R.string.sys_cancel_update_title,
                R.string.sys_cancel_update_content);
        // Confirming the cancel stops the download, removes the partial file and hides the
        // progress view, so a later download starts counting from 0.
        dialogCancelUpdate
                .setOnPositiveButtonClickListener(new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 先停止下载的任务
                        mediaDownloadManager.destroy();
                        // 将下载的临时文件进行删除操作
                        FileUtils.deleteFile(updateAPK.getFilePath()
                                + updateAPK.getFileName() + ".tmp");
                        dialogCancelUpdate.hide();
                        vDownload.setVisibility(View.GONE);
                        downloadFileLength = 0;
                    }
                })
                .setOnNegativeButtonClickListener(new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialogCancelUpdate.hide();
                    }
                });
        // 取消升级和执行操作
        dialogCancelUpdate.setPositiveButtonText(R.string.sys_cancel_now)
                .setNegativeButtonText(R.string.sys_cancel_later);
    }

    /**
     * 初始化强制升级窗体
     */
    private void initForceUpdateDialog() {
        // 初始化Dialog提示
        dialogForceUpdate = new FoxConfirmDialog(context,
                R.string.sys_version_title, R.string.sys_version_content);
        // 确认更新
        dialogForceUpdate.setOnPositiveButtonClickListener(
                new OnClickListener() {
                    // Same download start as in the normal update dialog; this dialog only sets a
                    // positive button, so the user cannot decline.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 确认更新后执行更新操作
                        // 设置系统更新的文件的id
                        updateAPK = new FoxMedia();
                        // Example: version "2.1.0" gives id "App2.1.0" and file name "App2_1_0"
                        // with suffix "apk", so dots never appear in the saved name.
                        updateAPK.setId(DOWNLOAD_FILE_PREFIX + updateVersion);
                        updateAPK.setDownloadState(0);
                        updateAPK
                                .setFileName(DOWNLOAD_FILE_PREFIX
                                        + updateVersion.replace('.', '_'));
                        updateAPK.setSuffix("apk");
                        updateAPK.setFilePath(Constants.buildUpdateAPKPath());
                        updateAPK.setUrl(updateUrl);
                        mediaDownloadManager
                                .setOnFileDownloadListener(new FileUtils.OnFileDownloadListener() {
                                    @Override
                                    public void onFileDownloading(long value) {
                                        // Stores the total length used as the denominator in
                                        // flushUpdateValue.
                                        totalFileLength = value;
                                    }
                                })
                                .setOnFileSaveListener(new FileUtils.OnFileSaveListener() {

                                    @Override
                                    public void onFileSaving(long value) {
                                        // Each call adds the size of one saved chunk; the handler
                                        // then recomputes the percentage from the running total.
                                        downloadFileLength += value;
                                        handler.sendEmptyMessage(VIEW_STATE_DOWNLOADING);
                                    }
                                })
                                .setOnMediaDownloadListener(new MediaDownloadManager.OnMediaDownloadListener<FoxMedia>() {
                                    @Override
                                    public void onMediaDownloaded(
                                            FoxMedia foxMedia) {
                                        downloadFileLength = 0;
                                        handler.sendEmptyMessage(VIEW_STATE_DOWNLOAD_SUCCESS);
                                    }

                                    @Override
                                    public void onMediaAlreadyExist(
                                            FoxMedia foxMedia) {
                                        // An APK that is already on disk is treated as a finished
                                        // download and opened right away.
                                        downloadFileLength = 0;
                                        handler.sendEmptyMessage(VIEW_STATE_DOWNLOAD_SUCCESS);
                                    }
                                });
                        // 执行下载的任务
                        mediaDownloadManager.download(updateAPK);
                        // Making the view visible also enables showCancelDialog for this download.
                        vDownload.setVisibility(View.VISIBLE);
                    }
                });
        dialogForceUpdate.setPositiveButtonText(R.string.sys_update_now);
    }

    /**
     * 初始化版本升级的Dialog
     */
    private void initVersionDialog() {
        // 初始化Dialog提示
        dialogNewVersion = new FoxConfirmDialog(context,
                R.string.sys_version_title, R.string.sys_version_content);
        // 确认更新
        dialogNewVersion
                .setOnPositiveButtonClickListener(new OnClickListener() {
                    // Reads updateVersion and updateUrl set by onShowUpdateView just before this
                    // dialog was shown.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 确认更新后执行更新操作
                        // 设置系统更新的文件的id
                        updateAPK = new FoxMedia();
                        updateAPK.setId(DOWNLOAD_FILE_PREFIX + updateVersion);
                        updateAPK.setDownloadState(0);
                        updateAPK
                                .setFileName(DOWNLOAD_FILE_PREFIX
                                        + updateVersion.replace('.', '_'));
                        updateAPK.setSuffix("apk");
                        updateAPK.setFilePath(Constants.buildUpdateAPKPath());
                        updateAPK.setUrl(updateUrl);
                        mediaDownloadManager
                                .setOnFileDownloadListener(new FileUtils.OnFileDownloadListener() {
                                    @Override
                                    public void onFileDownloading(long value) {
                                        totalFileLength = value;
                                    }
                                })
                                .setOnFileSaveListener(new FileUtils.OnFileSaveListener() {

                                    @Override
                                    public void onFileSaving(long value) {
                                        downloadFileLength += value;
                                        handler.sendEmptyMessage(VIEW_STATE_DOWNLOADING);
                                    }
                                })
                                .setOnMediaDownloadListener(new MediaDownloadManager.OnMediaDownloadListener<FoxMedia>() {
                                    @Override
                                    public void onMediaDownloaded(
                                            FoxMedia foxMedia) {
                                        downloadFileLength = 0;
                                        handler.sendEmptyMessage(VIEW_STATE_DOWNLOAD_SUCCESS);
                                    }

                                    @Override
                                    public void onMediaAlreadyExist(
                                            FoxMedia foxMedia) {
                                        downloadFileLength = 0;
                                        handler.sendEmptyMessage(VIEW_STATE_DOWNLOAD_SUCCESS);
                                    }
                                });
                        // 执行下载的任务
                        mediaDownloadManager.download(updateAPK);
                        vDownload.setVisibility(View.VISIBLE);
                    }
                }).setOnNegativeButtonClickListener(new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining only hides the dialog; no download state changes.
                dialogNewVersion.hide();
            }
        });
        dialogNewVersion.setPositiveButtonText(R.string.sys_update_now)
                .setNegativeButtonText(R.string.sys_update_later);
    }

    /**
     * 刷新下载进度的百分比和进度条
     */
    private void flushUpdateValue() {
        // Example: 512 of 2048 bytes gives 512*100/2048 = 25, shown as "25%" and as progress 25 of
        // the bar.
        int value = (int) (downloadFileLength * 100 / totalFileLength);
        tvDownloadValue.setText(value + "%");
        pbDownload.setProgress(value);
    }

    /**
     * Resets the progress views for the next download, then hands the APK URI to
     * FileUtils.openFile, which launches an app for the file.
     */
    public void onDownloadSuccess() {
        FoxToast.showToast(context,
                context.getString(R.string.file_download_success, ""),
                Toast.LENGTH_SHORT);

        // 将下载的两个状态置位
        pbDownload.setProgress(0);
        tvDownloadValue.setText("0%");
        vDownload.setVisibility(View.GONE);
        try {
            FileUtils.openFile(updateAPK.getUri(), context);
        } catch (FileNotFoundException e) {
            // A missing file is reported as a failed download.
            FoxToast.showWarning(context, R.string.ex_file_download_fail,
                    Toast.LENGTH_SHORT);
        } catch (ActivityNotFoundException e) {
            // No activity able to handle the file gets its own warning.
            FoxToast.showWarning(context, R.string.ex_file_not_open,
                    Toast.LENGTH_SHORT);
        }
    }

    /**
     * 检测客户端版本更新
     */
    public void checkUpdate() {
        // Runs off the calling thread because the version query goes over the network; every
        // outcome is handed to the handler.
        new Thread() {
            public void run() {
                try {
                    if (curVersionName == null) {
                        PackageManager manager = context.getPackageManager();
                        PackageInfo info = manager.getPackageInfo(
                                context.getPackageName(), 0);
                        curVersionName = info.versionName;
                    }

                    // A null result means the server reports no newer version, and also clears
                    // AppContext.isUpdateExist.
                    Update update = appService.isExistNewVersion(curVersionName, context);
                    if (update != null) {
                        // The comparison is repeated locally, so a server version equal to or
                        // lower than the installed one counts as "already latest".
                        if (compareVersion(update.getVersion(), curVersionName) > 0) {
                            Message msg = new Message();
                            msg.obj = update;
                            msg.what = VIEW_STATE_HAS_NEW_VERSION;
                            handler.sendMessage(msg);
                        } else {
                            handler.sendEmptyMessage(VIEW_STATE_IS_NEW_VERSION);
                        }
                    } else {
                        AppContext.isUpdateExist = false;
                        handler.sendEmptyMessage(VIEW_STATE_IS_NEW_VERSION);
                    }

                } catch (HttpException e) {
                    e.printStackTrace();
                    sendErrorMessage(e.getMessage());
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    sendErrorMessage(e.getMessage());
                }
            }
        }.start();

    }

    /**
     * Compares dotted versions part by part as integers, padding the shorter one with zeros.
     * Examples: "1.10" vs "1.9" gives 1, "2.0" vs "2" gives 0, "1.2" vs "1.3" gives -1. If any
     * part is not a number, such as "1.0b", it falls back to plain string order.
     */
    private static int compareVersion(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        try {
            for (int i = 0; i < Math.max(x.length, y.length); i++) {
                int p = i < x.length ? Integer.parseInt(x[i].trim()) : 0;
                int q = i < y.length ? Integer.parseInt(y[i].trim()) : 0;
                if (p != q) {
                    return p < q ? -1 : 1;
                }
            }
            return 0;
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    /**
     * Scans every running service and matches the fully qualified class name exactly; returns
     * false when none matches.
     */
    public boolean isServiceRun(String className) {
        boolean isRun = false;
        ActivityManager avm = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> lists = avm
                .getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo service : lists) {
            if (className.equals(service.service.getClassName())) {
                isRun = true;
                break;
            }
        }
        return isRun;
    }

    /**
     * 关闭并释放版本升级的对话框
     */
    public void OnDestory(){
        // The progress counter is reset only in this branch, when the new-version dialog was still
        // held.
        if(dialogNewVersion!=null) {
            dialogNewVersion.dismiss();
            dialogNewVersion = null;
            downloadFileLength = 0;
        }
        // The new-version and force dialogs are released here, so onShowUpdateView shows nothing
        // after this until initDownloadData runs again.
        if (dialogForceUpdate != null) {
            dialogForceUpdate.dismiss();
            dialogForceUpdate = null;
        }
        if (dialogCancelUpdate != null) {
            dialogCancelUpdate.dismiss();
        }
    }

    /**
     * 显示更新的界面提示视图
     */
    private void onShowUpdateView(Update update) {
        // Version and URL are stored first because the dialog's positive button reads them later.
        setUpdateVersion(update.getVersion());
        setUpdateUrl(update.getUrl());
        // A forced update uses the dialog without a decline button; AppContext.isUpdateExist is
        // cleared only when a dialog is actually shown.
        if (update.isForce()) {
            if (dialogForceUpdate != null) {
                // Fills the content string with the new version and its release notes.
                dialogForceUpdate.setContent(context.getString(
                        R.string.sys_version_content, update.getVersion(),
                        update.getInfo()));
                dialogForceUpdate.show();
                AppContext.isUpdateExist = false;
            }
        } else {
            if (dialogNewVersion != null) {
                dialogNewVersion.setContent(context.getString(
                        R.string.sys_version_content, update.getVersion(),
                        update.getInfo()));
                dialogNewVersion.show();
                AppContext.isUpdateExist = false;
            }
        }
    }

    private void showErrorMsg(String message) {
        FoxToast.showException(context, message, Toast.LENGTH_SHORT);
    }

    /**
     * 设置更新的最新版本号
     */
    private void setUpdateVersion(String updateVersion) {
        this.updateVersion = updateVersion;
    }

    /**
     * 设置更新版本的下载地址
     */
    private void setUpdateUrl(String updateUrl) {
        this.updateUrl = updateUrl;
    }

    /**
     * 发送耗时询问服务器的错误信息
     */
    private void sendErrorMessage(String message) {
        // Wraps the message so the handler can show it on its own thread, subject to
        // showVersionToast.
        Message msg = new Message();
        msg.what = VIEW_STATE_ERROR;
        msg.obj = message;
        handler.sendMessage(msg);
    }

    public void showCancelDialog() {
        // Only asks for confirmation while a download is running, as shown by the progress view
        // being visible.
        if (vDownload.getVisibility() == View.VISIBLE) {
            dialogCancelUpdate.show();
        }
    }

}
