/*
 * Loads one user's honour wall and shows it as two lists: the set returned by getGet in one
 * ListView and the set returned by getNo in the other. onCreate reads the user id from the
 * launching intent and binds a separate HonourAdapter to each injected list. It then starts a
 * HonourWallTask built by TaskFactory with that id. The task's listener first hides the loading
 * spinner, then either fills both adapters or shows a toast or warning.
 */
package cn.teldebex.xiaoxin.view;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.adapter.HonourAdapter;
import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.model.HonourWallModle;
import cn.teldebex.xiaoxin.album.task.BaseTask;
import cn.teldebex.xiaoxin.album.task.HonourWallTask;
import cn.teldebex.xiaoxin.album.tools.TaskFactory;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.ViewType;

public class HonourWallActivity extends FoxIocActivity {

    private HeaderView headerView;
    /**
     * User id from the "key_user_center_id" extra; it is the only argument handed to the honour
     * wall task.
     */
    private String suid;

    @ViewInject(id = R.id.honours_listview)
    private ListView honourListView;
    @ViewInject(id = R.id.un_honours_listview)
    private ListView unHonourListView;

    @ViewInject(id = R.id.loading)
    ProgressBar loading;

    HonourAdapter honourAdapter;
    HonourAdapter unHonourAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_honour_wall);
        suid = getIntent().getStringExtra("key_user_center_id");

        if (suid == null) {
            finish();
        }
        headerView = new HeaderView(this, ViewType.SETTINGS_SON);
        headerView.onCreate(savedInstanceState);
        headerView.setTitle(R.string.settings_honour_wall);
        // Each adapter gets its own ListView as well as the activity, and is attached to that same
        // list just below.
        honourAdapter = new HonourAdapter(this, honourListView);
        unHonourAdapter = new HonourAdapter(this, unHonourListView);
        honourListView.setAdapter(honourAdapter);
        unHonourListView.setAdapter(unHonourAdapter);
        initTask();
    }

    private void initTask() {
        // The factory result is cast to HonourWallTask, so TaskFactory must return that type for
        // ACTION_FIND_HONOUR_WALL. The listener is attached before execute.
        HonourWallTask task = (HonourWallTask) TaskFactory.getTaskInstance(this,
                TaskFactory.ACTION_FIND_HONOUR_WALL);
        task.setTaskListener(taskListener);
        task.execute(suid);
    }

    private BaseTask.TaskListener<HonourWallModle> taskListener = new BaseTask.TaskListener<HonourWallModle>() {

        @Override
        public void onSucess(HonourWallModle result) {
            stopAnimotion();
            if (result.isSuccess()) {
                Log.e("result", result.getGet().size() + "");
                Log.e("result", result.getNo().size() + "");
                // honourAdapter is bound to honourListView and unHonourAdapter to unHonourListView, so this
                // order decides which list shows which set.
                honourAdapter.setData(result.getGet());
                unHonourAdapter.setData(result.getNo());
            } else {
                // A reply that reports no success leaves both adapters unfilled and shows the
                // server's message briefly.
                FoxToast.showToast(HonourWallActivity.this, result.getMessage(), Toast.LENGTH_SHORT);
            }
        }

        @Override
        public void onFailed(AlbumConnectException exception) {
            stopAnimotion();
            // On a connection failure the cause's message is shown as a warning with a duration
            // argument of 1000.
            FoxToast.showWarning(HonourWallActivity.this, exception.getCause().getMessage(), 1000);
        }
    };

    /**
     * stops the loading indicator and hides it
     */
    private void stopAnimotion() {
        // Checking visibility first makes a second call do nothing, so both callbacks can call
        // this in any order.
        if (loading.getVisibility() == View.VISIBLE) {
            loading.clearAnimation();
            loading.setVisibility(View.GONE);
        }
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
