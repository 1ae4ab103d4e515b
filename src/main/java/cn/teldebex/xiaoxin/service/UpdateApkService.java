/*
 * Downloads an update APK with the system DownloadManager and opens it when the download finishes.
 * Each start reads the target version and URL from the intent extras. init builds the download URL
 * and file name, then checks a cached status map: if that version is marked complete and its file
 * exists in the app's external files folder, it opens the file and stops. Otherwise it enqueues a
 * download, stores the download id in shared preferences, marks the version incomplete in the
 * cache, and registers a receiver. When the matching download completes, the receiver opens the
 * APK, marks the version complete and stops the service; onDestroy unregisters it.
 */
package cn.teldebex.xiaoxin.service;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.IBinder;
import android.widget.Toast;

import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.widget.FoxToast;

import com.cysano.foxutils.tool.CacheUtils;
import com.cysano.foxutils.tool.FileUtils;
import com.cysano.foxutils.tool.SharedPreferenceUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

public class UpdateApkService extends Service {
    public static final String KEY_NAME_DOWNLOAD_ID = "downloadId";
    public static final String DOWNLOAD_FOLDER_NAME = "Xiaoxun";
    /**
     * Static and reassigned on each init, so the receiver and the cache check use the name built
     * for the most recent request.
     */
    public static String DOWNLOAD_FILE_NAME = "";

    private DownloadManager downloadManager;
    private DownloadManager.Request request;
    /**
     * Set from enqueue; the receiver compares completion broadcasts against it, so broadcasts for
     * any other download are ignored.
     */
    private long downloadId = 0;
    public String APK_URL = "";

    private CompleteReceiver completeReceiver;
    private SharedPreferenceUtils sharedPreferenceUtils;
    private CacheUtils cacheUtils;
    private Context context;
    /**
     * Cache file holding a map from version string to whether that version's download finished.
     */
    private static final String CACHENAME = "xiaoxin_version.bat";
    private String updateVersion;
    private String httpUrl;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            // Both extras are read on every start, so a later start replaces the version and URL
            // used by the receiver and by status saves.
            updateVersion = intent.getStringExtra("key_update_version");
            httpUrl = intent.getStringExtra("key_update_url");
            init();
        } else {
            // A null intent carries no version or URL, so there is nothing to download and the
            // service stops.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver exists only after a download was enqueued; it stays null when an existing
        // file was reused or the intent was null.
        if (completeReceiver != null) {
            unregisterReceiver(completeReceiver);
        }
    }

    @SuppressWarnings("static-access")
    @SuppressLint("NewApi")
    private void init() {
        APK_URL = Constants.buildUpdateAPKUrl(httpUrl);
        // For example, version "2.1" gives the app name followed by "2.1.apk"; the same name is
        // used for the download destination and for both path rebuilds.
        DOWNLOAD_FILE_NAME = getString(R.string.app_name) + updateVersion + ".apk";
        // This check also creates cacheUtils, which saveToDiskDownloadStatus below relies on, so
        // it must run before any status is saved.
        if (isDownloadApkByVersion()) {
            stopSelf();
        } else {
            downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            sharedPreferenceUtils = SharedPreferenceUtils.getInstances("account_download", context);
            File folder = new File(DOWNLOAD_FOLDER_NAME);
            if (!folder.exists() || !folder.isDirectory()) {
                folder.mkdirs();
            }

            request = new DownloadManager.Request(Uri.parse(APK_URL));

            // Places the file in the named subfolder of the app's external files directory, the
            // same path that the receiver and isDownloadApkByVersion rebuild.
            request.setDestinationInExternalFilesDir(context, DOWNLOAD_FOLDER_NAME,
                    DOWNLOAD_FILE_NAME);
            request.setTitle(getString(R.string.app_name) + updateVersion);
            request.setDescription(getString(R.string.start_download) + updateVersion);
            // The download notification stays visible while running and after completion.
            request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setVisibleInDownloadsUi(false);
            request.setMimeType("application/cn.teldebex.xiaoxin");
            downloadId = downloadManager.enqueue(request);
            // Persists the download id under the "account_download" preferences.
            sharedPreferenceUtils.put(KEY_NAME_DOWNLOAD_ID, downloadId);
            // Marks the version incomplete before the download ends, so a file left by an
            // interrupted download is deleted on the next check instead of being opened.
            saveToDiskDownloadStatus(false);
            completeReceiver = new CompleteReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            registerReceiver(completeReceiver, intentFilter);
        }
    }

    class CompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the id extra yields -1, which does not match the enqueued id.
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                long completeDownloadId = intent
                        .getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (completeDownloadId == downloadId) {
                    String apkFilePath = new StringBuilder(context
                            .getExternalFilesDir(DOWNLOAD_FOLDER_NAME).getAbsolutePath()).append(File.separator)
                            .append(DOWNLOAD_FILE_NAME).toString();
                    try {
                        FileUtils.openFile(apkFilePath, context);
                        saveToDiskDownloadStatus(true);
                        // The service stops only after the file opens; if opening fails, a warning
                        // toast is shown and the service keeps running with the receiver
                        // registered.
                        stopSelf();
                    } catch (FileNotFoundException e) {
                        FoxToast.showWarning(context, R.string.ex_file_not_found,
                                Toast.LENGTH_SHORT);
                    } catch (ActivityNotFoundException e) {
                        FoxToast.showWarning(context, R.string.ex_file_not_open,
                                Toast.LENGTH_SHORT);
                    }
                }
            }
        }

    }

    private boolean isDownloadApkByVersion() {
        if (cacheUtils == null) {
            // Created lazily here and reused by saveToDiskDownloadStatus.
            cacheUtils = new CacheUtils(1 * 60 * 1000, this);
        }
        if (cacheUtils.isExistDataCache(CACHENAME)) {
            String apkfilepath = new StringBuilder(context
                    .getExternalFilesDir(DOWNLOAD_FOLDER_NAME).getAbsolutePath()).append(File.separator)
                    .append(DOWNLOAD_FILE_NAME).toString();
            File apkfile = new File(apkfilepath);
            HashMap<String, Boolean> vMap = (HashMap<String, Boolean>) cacheUtils.readObject(CACHENAME);
            if (apkfile.exists()) {
                // The file is opened only when the map marks this version true; a missing entry or
                // false counts as an unfinished download.
                if (vMap != null && vMap.get(updateVersion) != null && vMap.get(updateVersion)) {
                    try {
                        FileUtils.openFile(apkfilepath, context);
                        // Returning true makes init stop without downloading; if opening fails,
                        // the method falls through to false and a new download is enqueued.
                        return true;
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (ActivityNotFoundException e) {
                        FoxToast.showWarning(this, R.string.ex_file_not_open,
                                Toast.LENGTH_SHORT);
                    }
                } else {
                    // A file whose version is not marked complete is treated as partial, so it is
                    // marked false and deleted, and init then downloads it again.
                    saveToDiskDownloadStatus(false);
                    apkfile.delete();
                }
            }
        }
        return false;
    }

    private void saveToDiskDownloadStatus(boolean isComplete) {

        // The saved map holds only the current version, so no entry from an earlier saved map is
        // merged in.
        HashMap<String, Boolean> map = new HashMap<String, Boolean>();
        map.put(updateVersion, isComplete);
        cacheUtils.saveObject(map, CACHENAME);
    }
}
