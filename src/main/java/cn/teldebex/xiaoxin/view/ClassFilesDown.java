/*
 * Shows file transfers in two lists: ongoing jobs come from the app's waiting jobs, and finished
 * ones come from the remote manager. Two header tabs switch between the lists by setting
 * upDateType and calling updateListView. While the screen is resumed, it listens for remote status
 * changes and for connectivity broadcasts. A status change reposts a list refresh through
 * mHandler, and a regained connection restarts jobs through reDownLoad. The header's operate text
 * removes every completed job from the remote provider. The observer and the receiver are
 * registered in onResume and removed in onPause, so the two must stay paired.
 */
package cn.teldebex.xiaoxin.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.adapter.LoadCompleteFileAdapter;
import cn.teldebex.xiaoxin.adapter.LoadFileAdapter;
import cn.teldebex.xiaoxin.utils.remote.RemoteJob;
import cn.teldebex.xiaoxin.utils.remote.RemoteManager;
import cn.teldebex.xiaoxin.utils.remote.RemotoObserver;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.ViewType;

import com.cysano.foxutils.data.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class ClassFilesDown extends FoxIocActivity{
    
    @ViewInject(id=R.id.widget_header_back)
    private ImageView back;
    @ViewInject(id=R.id.files_loading_listview)
    private ListView loadingListview;
    @ViewInject(id=R.id.files_completed_listview)
    private ListView completedListview;
    @ViewInject(id=R.id.widget_header_plus)
    private ImageView clearButton;

    private HeaderView headerView;
    private Handler mHandler;
    private RemoteManager remoteManager;
    private LoadFileAdapter mLoadingAdapter;
    private LoadCompleteFileAdapter mCompletedAdapter;
    private AppContext app;
    /**
     * One list is handed to whichever adapter is shown; it is cleared and refilled on every
     * refresh, so it holds only the current tab's jobs.
     */
    private List<RemoteJob> jobs = new ArrayList<RemoteJob>();
    
    /**
     * 0 selects the ongoing tab and 1 the completed tab; any other value makes updateListView
     * change nothing.
     */
    private int upDateType = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.class_files_down);
        mHandler = new Handler();
        app = AppContext.getInstance();
        initHeaderView(savedInstanceState);
        remoteManager = app.getRemoteManager();
        mLoadingAdapter = new LoadFileAdapter(this);
        mCompletedAdapter = new LoadCompleteFileAdapter(this);
        loadingListview.setAdapter(mLoadingAdapter);
        completedListview.setAdapter(mCompletedAdapter);
        // upDateType starts at 0, so the first fill shows the ongoing list.
        updateListView();
    }
    /**
     * 初始化头部标题
     */
    private void initHeaderView(Bundle savedInstanceState) {
        headerView = new HeaderView(ClassFilesDown.this,ViewType.TWEET_PUBLIC_WEIKE);
        headerView.onCreate(savedInstanceState);
        headerView.getTitleConversion().setVisibility(View.VISIBLE);
        headerView.hideTitle();
        headerView.getOperateTextView().setText(R.string.classfile_clear);
        headerView.getConversionLeftTextView().setText(getString(R.string.classfile_ongoing));
        headerView.getConversionRightTextView().setText(getString(R.string.classfile_over));
        // The operate text acts as the clear button; the tab handler hides it on tab 0 and shows
        // it on tab 1.
        headerView.getOperateTextView().setOnClickListener(clickListener);
        headerView.setOnButtonClickListener(new HeaderView.OnButtonClickListener() {
            @Override
            public boolean onClick(View view) {
                switch (view.getId()) {
                case R.id.widget_header_conversion_chat:
                    upDateType = 0;
                    headerView.getOperateTextView().setVisibility(View.GONE);
                    headerView.selectConversionChat();
                    updateListView();
                    break;
                case R.id.widget_header_conversion_contacts:
                    upDateType = 1;
                    headerView.getOperateTextView().setVisibility(View.VISIBLE);
                    headerView.selectConversionContacts();
                    updateListView();
                    break;
                default:
                    break;
                }
                return false;
            }
        });
    }
    protected void updateListView() {
        switch (upDateType) {
        case 0:
            completedListview.setVisibility(View.GONE);
            loadingListview.setVisibility(View.VISIBLE);
            // Clearing before addAll keeps jobs from the other tab or from an earlier refresh out
            // of the list.
            jobs.clear();
            jobs.addAll(app.getWaitRemoteJobs());
            mLoadingAdapter.setList(jobs);
            break;
        case 1:
            completedListview.setVisibility(View.VISIBLE);
            loadingListview.setVisibility(View.GONE);
            jobs.clear();
            jobs.addAll(remoteManager.getCompletedRemotes());
            mCompletedAdapter.setList(jobs);
            break;

        default:
            break;
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        AppContext.getInstance().getRemoteManager().registerRemoteObserver(observer);
        IntentFilter intentFilter = new IntentFilter();  
        // This is the system broadcast for network connectivity changes, which onReceive checks
        // before restarting transfers.
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");  
        registerReceiver(broadcastReceiver, intentFilter);
    }
    @Override
    protected void onPause() {
        super.onPause();
        AppContext.getInstance().getRemoteManager().deregisterRemoteObserver(observer);
        // Unregistering a receiver that was not registered throws IllegalArgumentException, so
        // this must stay matched with the registration in onResume.
        unregisterReceiver(broadcastReceiver);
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
     * A single Runnable is reused for every status change and posted to mHandler.
     */
    private Runnable updateListViewTask = new Runnable() {  
        @Override
        public void run() {  
            updateListView();
        }
    };  
    
    /**
     * 广播接受者
     */
    private BroadcastReceiver broadcastReceiver=new BroadcastReceiver() {  
        @Override  
        public void onReceive(Context arg0, Intent arg1) {
            ConnectivityManager connectivityManager = (ConnectivityManager)arg0.getSystemService(Context.CONNECTIVITY_SERVICE);  
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();  
            // getActiveNetworkInfo returns null when no default network exists, so only a
            // connected network triggers a restart; disconnections are ignored.
            if(info!=null&&info.isConnected()){ 
                reDownLoad();
            } 
        }  
    }; 
    
    /**
     * 断网续传
     */
    private void reDownLoad(){
        // The loop removes jobs through getQueuedRemotes(), so it iterates over this copy, taken
        // first, rather than over the list it removes from.
        List<RemoteJob> queJobs = new ArrayList<RemoteJob>();
        queJobs.addAll(app.getRemoteManager().getQueuedRemotes());
        List<RemoteJob> waitJobs = app.getWaitRemoteJobs();
        if (!CollectionUtils.isEmpty(queJobs)) {
            for (int i = 0; i < queJobs.size(); i++) {
                // status 2: the transfer was interrupted and is retried
                if (queJobs.get(i).getClassFile().getStatus() == 2) {
                    // The job leaves both the app's waiting list and the manager's queue before
                    // remoteLoad starts it again with the same class file.
                    if (waitJobs.contains(queJobs.get(i))) {
                        waitJobs.remove(queJobs.get(i));
                    }
                    app.getRemoteManager().getQueuedRemotes().remove(queJobs.get(i));
                    app.getRemoteManager().remoteLoad(queJobs.get(i).getClassFile());
                }
            }
        }
    }

    /**
     * 远程状态变换监听
     */
    private RemotoObserver observer = new RemotoObserver() {
        @Override
        public void onRemoteStatusChanged(RemoteManager manager) {
            // The refresh runs on the looper of the thread that created mHandler in onCreate, not
            // on the thread that reports the change.
            mHandler.post(updateListViewTask);
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View arg0) {
            List<RemoteJob> list = AppContext.getInstance().getRemoteManager()
                    .getCompletedRemotes();
            // removeRemotes is called only for a non-empty list, converted to the array form it
            // takes.
            if(!CollectionUtils.isEmpty(list)){
                remoteManager.getRemoteProvider().removeRemotes(list.toArray(new RemoteJob[list.size()]));
            }
        }
    };
}
