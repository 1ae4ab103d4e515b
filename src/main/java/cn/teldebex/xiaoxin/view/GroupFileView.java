/*
 * Shows a group's shared files in a pull-to-refresh list, pages through them from the server, and
 * lets members download, open or delete entries. onCreate wires the header, adapter, dialogs and
 * listeners, then starts a first refresh. getDataFromNet fetches one page on a plain thread and
 * posts the outcome to MyHanlder, which merges results into the shared temps list through setData
 * and hands that list to the adapter. A refresh passes no max id while load-more passes the id of
 * the last row, and that null/non-null split decides which handler case each reply reaches.
 * Download progress from the RemoteManager observer and file-status broadcasts also update temps
 * and the header progress bar.
 */
package cn.teldebex.xiaoxin.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.adapter.ClassFileAdapter;
import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.api.AlbumApiImpl;
import cn.teldebex.xiaoxin.album.model.GroupDeleteNoticeModel;
import cn.teldebex.xiaoxin.album.model.GroupFileModel;
import cn.teldebex.xiaoxin.album.task.BaseTask;
import cn.teldebex.xiaoxin.album.task.GroupDelFileTask;
import cn.teldebex.xiaoxin.album.tools.UIhelper;
import cn.teldebex.xiaoxin.dialog.FoxConfirmDialog;
import cn.teldebex.xiaoxin.manager.dto.ClassFileDTO;
import cn.teldebex.xiaoxin.manager.dto.ForumDTO;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.service.ClassFileTaskService;
import cn.teldebex.xiaoxin.utils.remote.RemoteJob;
import cn.teldebex.xiaoxin.utils.remote.RemoteManager;
import cn.teldebex.xiaoxin.utils.remote.RemotoObserver;
import cn.teldebex.xiaoxin.widget.ClassFilePopupWindow;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.RefreshListView;
import cn.teldebex.xiaoxin.widget.ViewType;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.tool.FileUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;
import com.elrazo.multiselectalbum.LoadingWindow;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Also serves as the click listener for the download button, the download-list row, the error page
 * and the popup menu items, all routed through onClick.
 */
public class GroupFileView extends FoxIocActivity implements View.OnClickListener {

    /**
     * Spun on the footer loading icon while a load-more request runs and cleared in
     * loadMoreComplete.
     */
    @ViewInject(id = R.anim.circle)
    private Animation animCircle;

    @ViewInject(id = R.id.listView)
    private RefreshListView mListView;

    /**
     * Footer row that triggers load-more; inflated in initEvent but only added to the list by the
     * handler when a full page suggests more rows exist.
     */
    private View footerView;

    /**
     * Retry area on the error page; clicking it runs a full refresh.
     */
    @ViewInject(id = R.id.refresh_page)
    private View errFreshView;
    /**
     * Shown instead of the list when a refresh returns no files.
     */
    @ViewInject(id = R.id.view_load_fail)
    private View nodataView;
    /**
     * Shown instead of the list when a refresh fails and no rows are held.
     */
    @ViewInject(id = R.id.view_http_err)
    private View erroView;

    /**
     * Popup menu, created on the first permitted plus click and reused afterwards.
     */
    private ClassFilePopupWindow window;
    /**
     * Row showing the current download's name and progress; clicking it opens ClassFilesDown.
     */
    @ViewInject(id = R.id.layout_loadlist)
    private View layoutLoadlist;

    @ViewInject(id = R.id.name)
    private TextView nameTextView;

    @ViewInject(id = R.id.progressbar)
    private ProgressBar progressBar;

    @ViewInject(id = R.id.tv_percent)
    private TextView percentTextView;

    /**
     * Every row the list shows, kept sorted newest first by setData. The handler, the delete
     * callback and the broadcast receiver all change it on the main thread, and the adapter is
     * handed it again after each change.
     */
    List<ClassFileDTO> temps = new ArrayList<ClassFileDTO>();
    private ImageView moreLoading;
    private TextView tv_more;
    private AppContext appContext;
    private ClassFileAdapter adapter;
    /**
     * Holds only a weak reference to the activity, so messages posted by the fetch thread after
     * the activity is gone are dropped.
     */
    private MyHanlder mHanlder = new MyHanlder(this);
    private String TAG = "classfileview";
    /**
     * Passed to freshData on pull-to-refresh; never assigned here, so it stays null.
     */
    private String searchName = null;

    /**
     * Reset to true at each refresh and cleared when a load-more returns a short page or nothing;
     * after a failed refresh it decides whether the footer comes back.
     */
    public boolean hasMore = true;
    /**
     * The page size passed to getGroupFile.
     */
    private int limitCount = 15;
    /**
     * Its host is the base of the download URLs built in buttonImtemClickListener.
     */
    @Inject
    private HttpUtils httpUtils;
    private HeaderView headerView;
    /**
     * Read from the intent extra "key_forum_dto"; its id, field id and member type drive every
     * request and permission check, and initEvent dereferences it, so the starting intent must
     * carry it.
     */
    ForumDTO forumDTO;
    /**
     * Created lazily on the fetch thread and reused by later requests.
     */
    AlbumApiImpl albumApiImpl;
    /**
     * Action of the broadcast carrying a file_id extra; the receiver resets that row's notify
     * status to 0.
     */
    public static final String CLASS_FILE_BROADCAST_ACTION = "class_file_broadcast_action";

    public static final String ID = "file_id";

    /**
     * Message code for download progress updates; a plain constant, unlike the other message
     * codes, which are resource ids.
     */
    public static final int VIEW_STATE_NOTIFY_PROGRESSBAR = 5;
    private LoadingWindow loadingWindow;
    private FoxConfirmDialog dialogDeleteWarning;
    /**
     * Row picked by the last long click; read by the delete confirmation and removed from temps
     * when the delete succeeds.
     */
    ClassFileDTO deleteDto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initEvent must run before freshData because the refresh uses the list views and
        // forumDTO; the receiver and observer registered here are released in onDestroy.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_file_layout);
        appContext = (AppContext) this.getApplication();
        initEvent(savedInstanceState);
        // The first load is a refresh: no min id and, inside freshData, no max id.
        freshData(null, getMinIdNotIncludeSelf());
        mRegistBoradCast();
        appContext.getRemoteManager().registerRemoteObserver(observer);
    }

    /**
     * Builds the header, adapter, footer and delete dialog and attaches every listener; member
     * types "1" and "2" are the ones allowed to add and delete files.
     */
    void initEvent(Bundle savedInstanceState) {
        forumDTO = (ForumDTO) getIntent().getParcelableExtra("key_forum_dto");

        headerView = new HeaderView(this, ViewType.CLASS_ALBUM);
        headerView.onCreate(savedInstanceState);
        headerView.setOnButtonClickListener(buttonClickListener);
        headerView.getRivPlus().setOnClickListener(plusClickListener);
        
        // only member types "1" and "2" may add files
        if ("1".equals(forumDTO.getMemberType())
				|| "2".equals(forumDTO.getMemberType())) {
			headerView.getRivPlus().setVisibility(View.VISIBLE);
		} else {
			headerView.getRivPlus().setVisibility(View.GONE);
		}
        
        headerView.setTitle(R.string.group_file);
        
        adapter = new ClassFileAdapter(this);
        // The row is recorded before the permission check, so for other member types a long click
        // only updates deleteDto and shows nothing.
        adapter.setLongClick(new ClassFileAdapter.LongClick () {

            @Override
            public void click(final ClassFileDTO classFileDTO) {
            	deleteDto=classFileDTO;
            	if("1".equals(forumDTO.getMemberType())
        				|| "2".equals(forumDTO.getMemberType())){
        			
        			// dialogDeleteWarning is assigned further down in this method; a long click
        			// can only arrive after initEvent has finished, so it is set by then.
        			dialogDeleteWarning.show();
        		}
            }

        });
        adapter.setButtonImtemClickListener(buttonImtemClickListener);
        // Inflated but not attached here; the handler adds it when a full page arrives.
        footerView = getLayoutInflater().inflate(R.layout.list_footerview_layout, null);
        moreLoading = (ImageView) footerView.findViewById(R.id.more_loading);
        tv_more = (TextView) footerView.findViewById(R.id.tv_more);
        footerView.setOnClickListener(loadMoreClickListener);
        mListView.removeFooterView();
        mListView.setAdapter(adapter);
        errFreshView.setOnClickListener(this);

        layoutLoadlist.setOnClickListener(this);
        mListView.setOnTaskDoingListener(onTaskDoingListener);
        dialogDeleteWarning = new FoxConfirmDialog(this, R.string.sys_exit_title,
                R.string.group_notice_delete_file);
        // Confirming shows a loading window over the whole screen and runs GroupDelFileTask with
        // the forum id, field id and the chosen row's id.
        dialogDeleteWarning.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                loadingWindow = new LoadingWindow(GroupFileView.this, getWindow().getDecorView());
                loadingWindow.show();
                GroupDelFileTask deleteFileTask = new GroupDelFileTask(GroupFileView.this);
                deleteFileTask.setTaskListener(new BaseTask.TaskListener<GroupDeleteNoticeModel>() {

                    @Override
                    public void onSucess(GroupDeleteNoticeModel noticeModel) {
                        if (loadingWindow != null) {

                            loadingWindow.dismiss();
                        }
                        // On success the row leaves temps, setData re-sorts the list and the
                        // adapter is refreshed; when the server reports failure its message is
                        // shown instead.
                        if (noticeModel.isSuccess()) {
                        	temps.remove(deleteDto);
                        	 setData(temps);
                             adapter.setAdapterData(temps);
                            FoxToast.showToast(GroupFileView.this, R.string.del_weike_comment_success,
                                    Toast.LENGTH_SHORT);
                        }else {
							
                        	FoxToast.showWarning(GroupFileView.this, noticeModel.getMsg(), 1000);
						}
                    }

                    @Override
                    public void onFailed(AlbumConnectException e) {
                    	// A connection failure shows the cause's message and closes the loading
                    	// window.
                    	FoxToast.showWarning(GroupFileView.this, e.getCause().getMessage(), 1000);
                    	if (loadingWindow != null) {

                            loadingWindow.dismiss();
                        }
                    }
                });
                // The forum and field ids are turned into strings by concatenating with an empty
                // string, since the task takes string parameters.
                deleteFileTask
                        .execute(forumDTO.getId() + "", forumDTO.getFieldId() + "",
                                deleteDto.getId());
            }
        });
        dialogDeleteWarning.setOnNegativeButtonClickListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling only hides the dialog; deleteDto keeps the row until the next long
                // click.
                dialogDeleteWarning.hide();
            }
        });

    }

    @Override
    public String getBeanLocation() {
        // Name of the bean definition file handed to the FoxIocActivity base class.
        return "beans.xml";
    }

    @Override
    public Class<?> getViewClass() {

        return getClass();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_load:
                // The button's tag carries the adapter position as text; Integer.valueOf throws if
                // the tag is not a number.
                int position = Integer.valueOf(v.getTag().toString());
                ClassFileDTO classFile = (ClassFileDTO) adapter.getItem(position);
                // The service receives the full file name, e.g. resName "notes" and suffix "pdf"
                // give "notes.pdf".
                String resName = classFile.getResName() + "." + classFile.getSuffix();
                Intent downloadIntent = new Intent(this, ClassFileTaskService.class);
                downloadIntent.putExtra("resName", resName);
                startService(downloadIntent);

                FoxToast.showToast(getApplicationContext(),
                        ((ClassFileDTO) adapter.getItem(position)).getResName()
                                + getString(R.string.classfile_download), Toast.LENGTH_SHORT);
                break;
            case R.id.layout_loadlist:
                Intent i = new Intent();
                i.setClass(this, ClassFilesDown.class);
                startActivity(i);
                break;
            case R.id.respondFile:
                // Each popup item closes the window if it was ever created, then opens the
                // matching list for the same forum.
                if (window != null) {
                    window.dismiss();
                }
                gotoMediaFile();
                break;
            case R.id.respondPic:
                if (window != null) {
                    window.dismiss();
                }
                gotoMediaImage();
                break;
            case R.id.respondVideo:
                if (window != null) {
                    window.dismiss();
                }
                gotoMediaVideo();
                break;
            case R.id.refresh_page:
                // Retrying from the error page starts a refresh from the top.
                freshData(null, null);
                break;
            default:
                break;
        }
    }

    private HeaderView.OnButtonClickListener buttonClickListener = new HeaderView.OnButtonClickListener() {

		@Override
		public boolean onClick(View view) {
			// The header's button closes the screen and reports the click as handled by returning
			// true.
			finish();
			return true;
		}
	};
	
	private View.OnClickListener loadMoreClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Disabled so repeated taps cannot start parallel load-more requests; every load-more
			// result case in the handler enables it again.
			footerView.setEnabled(false);
			// The id of the last, oldest row bounds the next page, so the server returns rows
			// beyond it.
			loadMoreDatas(getMaxIdNotIncludeSelf());
		}
	};

    

    /**
     * Each of the three media screens gets the same forumDTO so it queries the same group.
     */
    private void gotoMediaImage() {
        Intent intent = new Intent();
        intent.putExtra("key_forum_dto", forumDTO);
        intent.setClass(GroupFileView.this, ClassFilePictures.class);
        startActivity(intent);
    }

    private void gotoMediaVideo() {
        Intent intent = new Intent();
        intent.putExtra("key_forum_dto", forumDTO);
        intent.setClass(GroupFileView.this, ClassFileVideo.class);
        startActivity(intent);
    }

    private void gotoMediaFile() {
        Intent intent = new Intent();
        intent.putExtra("key_forum_dto", forumDTO);
        intent.setClass(GroupFileView.this, ClassFileFiles.class);
        startActivity(intent);
    }

    /**
     * Runs the request on a new thread, so no view may be touched here; results reach the screen
     * only through mHanlder messages, and the return value is null.
     */
    private List<ClassFileDTO> getDataFromNet(final String minIdNotIncludeSelf,
            final String maxIdNotIncludeSelf) {
        new Thread() {

            @Override
            public void run() {
                super.run();
                try {
                    if (albumApiImpl == null) {
                        albumApiImpl = new AlbumApiImpl();
                    }
                    // The handler compares the returned size with limitCount to decide whether
                    // another page may exist.
                    String json = albumApiImpl.getGroupFile(GroupFileView.this, forumDTO.getId(),
                            forumDTO.getFieldId(), limitCount, minIdNotIncludeSelf, maxIdNotIncludeSelf);
                    // A malformed reply or a null model makes this or the next line throw, which
                    // the catch reports as a failed load.
                    Gson gson = new Gson();
                    GroupFileModel fileModel = gson.fromJson(json, GroupFileModel.class);
                    List<ClassFileDTO> tempClassFiles = fileModel.getList();

                    
                    // A null or empty list becomes NODATA for a refresh and NO_MORE for a
                    // load-more.
                    if (!CollectionUtils.isEmpty(tempClassFiles)) {
                        Message message = mHanlder.obtainMessage();
                        message.obj = tempClassFiles;
                        // A null max id marks the request as a refresh; a load-more always passes
                        // the last row's id.
                        if (maxIdNotIncludeSelf == null) {
                            // 此处为刷新数据时操作
                            message.what = R.id.VIEW_STATE_TWEETS_REFRESH_SUCCESS;
                            mHanlder.sendMessage(message);
                        } else {
                            // 此处为刷新更多操作
                            message.what = R.id.VIEW_STATE_TWEETS_LOAD_SUCCESS;
                            mHanlder.sendMessage(message);
                        }
                    } else {

                        if (maxIdNotIncludeSelf == null) {
                            // 此处为刷新数据时操作
                            mHanlder.sendEmptyMessage(R.id.VIEW_STATE_TWEETS_REFRESH_NODATA);

                        } else {
                            // 此处为刷新更多操作
                            mHanlder.sendEmptyMessage(R.id.VIEW_STATE_TWEETS_NO_MORE);
                        }
                    }
                } catch (Exception e) {
                    // Any exception, whether from the network call or from parsing, is reported as
                    // a refresh or load-more error.
                    e.printStackTrace();

                    if (maxIdNotIncludeSelf == null) {
                        // 此处为刷新数据时操作
                        mHanlder.sendEmptyMessage(R.id.VIEW_STATE_TWEETS_REFRESH_ERRO);
                    } else {
                        // 此处为刷新更多操作
                        mHanlder.sendEmptyMessage(R.id.VIEW_STATE_TWEETS_LOADMORE_ERRO);

                    }
                }

            }
        }.start();
        return null;
    }

    /**
     * Hides the error and no-data views, shows the list's header animation and resets hasMore; the
     * footer is removed so it can only reappear after a full page arrives.
     */
    private void freshData(String serach, String minIdNotIncludeSelf) {
        erroView.setVisibility(View.GONE);
        nodataView.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
        hasMore = true;
        mListView.showHeaderView();
        mListView.startLoadingAnimation();
        mListView.removeFooterView(footerView);
         // Passing null as the max id is what makes the fetch thread send refresh message codes.
         getDataFromNet(minIdNotIncludeSelf, null);
    }

    /**
     * 加载更多数据
     * 
     * @param MaxIdNotIncludeSelf
     */
    private void loadMoreDatas(String MaxIdNotIncludeSelf) {
        // Shows the spinning icon and loading text in the footer; loadMoreComplete undoes both.
        moreLoading.setVisibility(View.VISIBLE);
        moreLoading.startAnimation(animCircle);
        tv_more.setText(R.string.pull_to_refresh_state_loading_more);

        getDataFromNet(null, MaxIdNotIncludeSelf);
    }

    /**
     * Resets the footer to its idle state and hands temps to the adapter; the success, error and
     * no-more cases all call it.
     */
    private void loadMoreComplete() {

        moreLoading.clearAnimation();
        moreLoading.setVisibility(View.GONE);
        tv_more.setText(R.string.click_loadmore);
        adapter.setAdapterData(temps);
    }

    /**
     * 刷新时不限定最小的id，始终返回null
     */
    private String getMinIdNotIncludeSelf() {
        return null;
    }

    /**
     * 获得列表中最后一条文件的id
     */
    private String getMaxIdNotIncludeSelf() {
        // temps is sorted newest first, so its last element is the oldest row. When temps is empty
        // this returns null, loadMoreDatas passes null on, and the reply is handled as a refresh.
        String id = null;
        if (!CollectionUtils.isEmpty(temps)) {
            for (int i = 0; i < temps.size(); i++) {
                // Logs each row's dateline for debugging; the result does not depend on it.
                Log.d(TAG, "getMaxIdNotIncludeSelf" + temps.get(i).getDateline());
            }
            id = temps.get(temps.size() - 1).getId();
        }
        return id;
    }

    /**
     * 将新刷新到的数据插入到已存在的数组中
     * 
     * @param tempClassFiles
     */
    private void setData(List<ClassFileDTO> tempClassFiles) {
        // Duplicates are skipped through contains, which relies on ClassFileDTO's equals; the list
        // is re-sorted even when the input is empty.
        if (!CollectionUtils.isEmpty(tempClassFiles)) {
            for (ClassFileDTO classFileDTO : tempClassFiles) {
                if (!temps.contains(classFileDTO)) {
                    temps.add(classFileDTO);
                }
            }
            Log.d(TAG, "setData" + temps.size());
        }

        sortList();
    }

    /**
     * 按日期型从新到旧排序
     */
    private void sortList() {

        // Collections.sort keeps equal elements in their existing order.
        Collections.sort(temps, comparator);

    }

    /**
     * 比较时间 大日期在前
     */
    private Comparator<ClassFileDTO> comparator = new Comparator<ClassFileDTO>() {
        @Override
        public int compare(ClassFileDTO lhs, ClassFileDTO rhs) {
            // Later dateline first, then larger id first: datelines 200 and 100 return -1, placing
            // the 200 row first; equal datelines with ids 7 and 9 put the 9 row first.
            return Long.valueOf(lhs.getDateline()) < Long.valueOf(rhs.getDateline()) ? 1
                    : (Long.valueOf(lhs.getDateline()) > Long.valueOf(rhs.getDateline()) ? -1
                            : (Long.valueOf(lhs.getId()) < Long.valueOf(rhs.getId()) ? 1
                                    : Long.valueOf(lhs.getId()) > Long.valueOf(rhs.getId()) ? -1 : 0));
        }

    };

    @Override
    protected void onResume() {
        // Refreshes the header bar each time the screen returns, since downloads may have
        // progressed while it was hidden.
        super.onResume();

        List<RemoteJob> remoteJobs = appContext.getRemoteManager().getQueuedRemotes();
        // Only the head of the queue counts, and only when it is a class-file job; otherwise the
        // bar is hidden and the default label shown.
        if (!CollectionUtils.isEmpty(remoteJobs) && remoteJobs.get(0).getClassFile().getModelId() == RemoteJob.CLASS_FILE_MODE) {
            progressBar.setVisibility(View.VISIBLE);
            percentTextView.setVisibility(View.VISIBLE);
            progressBar.setMax(100);
            // Progress is shown out of 100, so a job at 40 fills the bar to 40 and reads "40%".
            progressBar.setProgress(remoteJobs.get(0).getProgress());
            nameTextView.setText(remoteJobs.get(0).getClassFile().getResName() + "."
                    + remoteJobs.get(0).getClassFile().getSuffix());
            percentTextView.setText(remoteJobs.get(0).getProgress() + "%");
        } else {
            progressBar.setVisibility(View.GONE);
            percentTextView.setVisibility(View.GONE);
            nameTextView.setText(getResources().getString(R.string.classfile_tv_loadlist));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the observer and receiver registered in onCreate so neither calls into a
        // destroyed activity.
        appContext.getRemoteManager().deregisterRemoteObserver(observer);

        unregisterReceiver(broadcastReceiver);

    }

    private void mRegistBoradCast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CLASS_FILE_BROADCAST_ACTION);
        // Registered in onCreate and unregistered in onDestroy, so broadcasts arrive for the whole
        // life of the screen.
        registerReceiver(broadcastReceiver, intentFilter);

    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // An empty or missing id changes nothing; a matching row gets notify status 0, which
            // buttonImtemClickListener treats as ready to download, and the adapter is refreshed.
            String id = intent.getStringExtra(ID);
            if (!StringUtils.isEmpty(id)) {
                for (int i = 0; i < temps.size(); i++) {
                    if (id.equals(temps.get(i).getId())) {
                        temps.get(i).setNotityStatus(0);
                        Log.e("id", id);
                        Log.e("temps.get(i)", temps.get(i).getId());
                    }
                    Log.e("getStatus", temps.get(i).getStatus() + "");
                    Log.e("id", temps.get(i).getId());
                }
                adapter.setAdapterData(temps);
            }

        }

    };
    private View.OnClickListener plusClickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			// Without operation rights the user is offered the join-class dialog instead of the
			// add-file menu.
			if(appContext.OperAuthorVerify()){
				if (window == null) {
					window = new ClassFilePopupWindow(GroupFileView.this, headerView.getRivPlus());
				}
				window.show();
			}else {
				UIhelper.showJoinClassDialog(GroupFileView.this, null);
			}
		}
    	
    };
    private RefreshListView.OnTaskDoingListener onTaskDoingListener = new RefreshListView.OnTaskDoingListener() {

		@Override
		public void refreshingData(RefreshListView listView) {
			// Pull-to-refresh runs the same full refresh as the first load; the list's own
			// load-more callback only logs, so paging happens through the footer click.
			freshData(searchName, getMinIdNotIncludeSelf());
		}

		@Override
		public void loadMoreData(RefreshListView listView) {
			Log.e("RefreshListView", "loadmore");
		}
	};
    private ClassFileAdapter.ButtonImtemClickListener buttonImtemClickListener = new ClassFileAdapter.ButtonImtemClickListener () {

        @Override
        public void onclick(View v, ClassFileDTO classFileDTO) {
            // Status 0 starts a download, 1 opens the saved file and 2 means queued, which only
            // shows a waiting toast.
            switch (classFileDTO.getNotityStatus()) {
                case 0:
                    ((Button) v).setText(R.string.classfile_downloading);
                    // Marked as status 2 before queuing, so a second tap shows the waiting toast
                    // instead of queuing the file again.
                    classFileDTO.setNotityStatus(2);
                    Log.v("buttonImtemClickListener", classFileDTO.getId());
                    // The URL is built from the server host plus "xiaoxun/" and the file id; the
                    // save name is id, dot, suffix, e.g. id "42" and suffix "doc" give "42.doc".
                    classFileDTO.setUrl(Constants.buildFileUrl(httpUtils.getHost()+"xiaoxun/" , classFileDTO.getId()));
                    classFileDTO.setSavePath(Constants.buildFilePath());
                    classFileDTO.setSaveName(classFileDTO.getId()+ "." + classFileDTO.getSuffix());
                    classFileDTO.setAction("download");// 下载

                  
                    appContext.getRemoteManager().remoteLoad(classFileDTO);

                    break;
                case 1:
                    FileUtils.openLocalFile(classFileDTO.getSavePath(), GroupFileView.this);
                    break;
                case 2:
                    FoxToast.showToast(GroupFileView.this, R.string.classfile_down_waiting, Toast.LENGTH_SHORT);
                    break;
                default:
                    break;
            }

        }
    };

    static class MyHanlder extends Handler {
        WeakReference<GroupFileView> reference;

        public MyHanlder(GroupFileView activity) {
            reference = new WeakReference<GroupFileView>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the activity has been collected are ignored.
            GroupFileView activity = reference.get();
            if (activity == null) {
                return;
            }

            switch (msg.what) {
				case R.id.VIEW_STATE_TWEETS_REFRESH_SUCCESS:
					List<ClassFileDTO> list = (List<ClassFileDTO>) msg.obj;
					// temps is emptied first so a refresh replaces the rows instead of adding to
					// them.
					activity.temps.clear();
					// The footer is added only when the refresh filled a whole page, e.g. 15 of
					// 15; 10 rows means the last page, so no footer.
					if (activity.hasMore && list.size() == activity.limitCount) {
						activity.mListView.addFooterView(activity.footerView);
					}
					activity.setData(list);
					activity.mListView.refreshingDataComplete();
					activity.adapter.setAdapterData(activity.temps);
					break;
				case R.id.VIEW_STATE_TWEETS_REFRESH_NODATA:
					// A refresh that returns nothing clears the existing rows first, so the no-data
					// view is then shown.
					activity.temps.clear();
					if (activity.temps.size() == 0) {
						activity.nodataView.setVisibility(View.VISIBLE);
						activity.mListView.setVisibility(View.GONE);
					}
					activity.adapter.clearAdapter();
					activity.mListView.refreshingDataComplete();
					break;
				case R.id.VIEW_STATE_TWEETS_LOADMORE_ERRO:
					activity.footerView.setEnabled(true);
					FoxToast.showWarning(activity, R.string.ex_network_error, Toast.LENGTH_LONG);
					activity.loadMoreComplete();
					break;
				case R.id.VIEW_STATE_TWEETS_LOAD_SUCCESS:
					activity.footerView.setEnabled(true);
					
					// New rows are merged, sorted and shown through setData and loadMoreComplete.
					List<ClassFileDTO> list1 = (List<ClassFileDTO>) msg.obj;
					activity.setData(list1);
					activity.loadMoreComplete();
					// A short page, e.g. 9 rows against 15, removes the footer and stops further
					// paging.
					if (list1.size() < activity.limitCount) {
						activity.mListView.removeFooterView(activity.footerView);
						activity.hasMore = false;
					}
					break;
				case R.id.VIEW_STATE_TWEETS_REFRESH_ERRO:
					FoxToast.showWarning(activity, R.string.ex_network_error, Toast.LENGTH_LONG);
					activity.mListView.refreshingDataComplete();
					// 加载更多
					if (activity.temps.size() != 0 && activity.hasMore) {
						activity.mListView.addFooterView(activity.footerView);
					}
					if (activity.temps.size() == 0) {
						activity.erroView.setVisibility(View.VISIBLE);
						activity.mListView.setVisibility(View.GONE);
					}
					break;

				case R.id.VIEW_STATE_TWEETS_NO_MORE:
					activity.footerView.setEnabled(true);
					// An empty load-more page ends paging and removes the footer.
					activity.hasMore = false;
					activity.loadMoreComplete();
					activity.mListView.removeFooterView(activity.footerView);
					break;
				case VIEW_STATE_NOTIFY_PROGRESSBAR:

					RemoteManager manager = (RemoteManager) msg.obj;

					// When no downloads are waiting, a full refresh reloads the list so the rows
					// reflect the latest download states.
					if (CollectionUtils.isEmpty(activity.appContext.getWaitRemoteJobs())) {
						activity.freshData(null, null);
					}

					// An empty queue or a null head hides the bar and restores the default label.
					if (CollectionUtils.isEmpty(manager.getQueuedRemotes())
							|| manager.getQueuedRemotes().get(0) == null) {
						activity.progressBar.setVisibility(View.GONE);
						activity.percentTextView.setVisibility(View.GONE);
						activity.nameTextView.setText(activity.getResources().getString(
								R.string.classfile_tv_loadlist));
					} else if (manager.getQueuedRemotes().size() != 0) {
						RemoteJob job = manager.getQueuedRemotes().get(0);
						// Only class-file jobs drive the bar; for other jobs the handler returns
						// early and skips super.handleMessage.
						if (job.getClassFile().getModelId() == RemoteJob.CLASS_FILE_MODE) {
							if (activity.progressBar.getVisibility() == View.GONE) {
								activity.progressBar.setVisibility(View.GONE);
								activity.percentTextView.setVisibility(View.GONE);
							}
							activity.progressBar.setVisibility(View.VISIBLE);
							activity.percentTextView.setVisibility(View.VISIBLE);
							activity.progressBar.setMax(100);
							activity.progressBar.setProgress(job.getProgress());
							activity.nameTextView.setText(job.getClassFile().getResName() + "."
									+ job.getClassFile().getSuffix());
							activity.percentTextView.setText(job.getProgress() + "%");
						} else {
							return;
						}
					} else {
						return;
					}
					break;
				default:
					break;
			}
            super.handleMessage(msg);
        }

    }

    /**
     * Forwards each status change to the handler instead of touching views directly, so the
     * progress update runs on the handler's thread.
     */
    private RemotoObserver observer = new RemotoObserver() {

        @Override
        public void onRemoteStatusChanged(RemoteManager manager) {
            Message message = mHanlder.obtainMessage();
            message.obj = manager;
            message.what = VIEW_STATE_NOTIFY_PROGRESSBAR;
            mHanlder.sendMessage(message);

        }
    };

}
