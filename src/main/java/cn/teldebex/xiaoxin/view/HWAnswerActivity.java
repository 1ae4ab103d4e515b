/*
 * Shows one student's homework attachments as a list, taking them either from the launching intent
 * or from the homework service, which is paged on the app's background executor. The background
 * runnables send their results as message codes to a handler that holds only a weak reference to
 * the activity. On the main thread the handler updates the shared datas list, refreshes the
 * adapter and tells the RefreshListView whether more pages may follow. Tapping a row opens a link
 * in a web view, or downloads the file through MediaDownloadManager and then opens it or plays it.
 * Voice (amr) attachments from the intent are kept out of the list and played from a separate
 * voice strip with one lazily created MediaPlayer.
 */
package cn.teldebex.xiaoxin.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.tweet.exception.TweetException;
import cn.teldebex.tweet.service.HomeWorkService;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.manager.MediaDownloadManager;
import cn.teldebex.xiaoxin.manager.homeworkdto.HWStudentWorksDTO;
import cn.teldebex.xiaoxin.manager.homeworkdto.HWTeacherSiftDTO;
import cn.teldebex.xiaoxin.manager.homeworkdto.HomeWorkAttachDTO;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.LoadingDialog;
import cn.teldebex.xiaoxin.widget.RefreshListView;

import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.model.FoxMedia;
import com.cysano.foxutils.tool.FileUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.PhoneUtils;
import com.cysano.metroui.widget.RotateImageView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * <p>
 * 查看作业回答列表
 * </p>
 */
public class HWAnswerActivity extends FoxIocActivity implements RefreshListView.OnTaskDoingListener {
    /**
     * Bound by the base activity's view injection to the list with this id, so it is not looked up
     * with findViewById in onCreate.
     */
    @ViewInject(id = R.id.listView)
    private RefreshListView mListView;
    private HeaderView headerView;
    private View headerLayoutInfo;

    private StudentWorksAdapter adapter;
    private AppContext appContext;
    private Resources res;

    /**
     * Supplies the server host; "xiaoxun/" is appended to it to build the avatar, audio and file
     * URLs.
     */
    @Inject
    public HttpUtils httpUtils;

    @Inject
    private HomeWorkService homeWorkService;

    /**
     * One-based page index sent by the load-more task. A full refresh resets it to 1, and each
     * load-more increments it before its request runs.
     */
    private int currentPage = 1;
    /**
     * Written on executor threads and read on the main thread by requestMoreComplete. It is true
     * when the last page returned at least limit rows.
     */
    private boolean isExistMoreData = true;
    /**
     * Page size for loadStudentWorks. A page of 15 rows sets isExistMoreData to true because 15 >
     * 14, while a page of 14 rows sets it to false.
     */
    private static final int limit = 15;
    // 作业ID
    private String homeWorkId;

    /**
     * A private object used only as a monitor, so the refresh task and the load-more task never
     * call the service at the same time.
     */
    private String requestLock = new String();
    // 学生作业数据集合
    private ArrayList<HWStudentWorksDTO> datas = new ArrayList<HWStudentWorksDTO>();
    /**
     * Holds the amr attachments split off by formatStudentWorks; only the first one drives the
     * voice strip.
     */
    private ArrayList<HomeWorkAttachDTO> voiceDatas = new ArrayList<HomeWorkAttachDTO>();
    private RotateImageView headerBack;
    private TextView headerSift;

    /**
     * Message codes exchanged between the worker runnables, formatStudentWorks and MyHandler.
     */
    private static final int REQUEST_SUSSECC = 1000;
    private static final int REQUEST_MORE_SUSSECC = 1001;
    private static final int REQUEST_ERROR = 1002;
    private static final int NETWORK_ERROR = 1003;
    private static final int LOAD_DATAS_SUSSECC = 1004;
    private LayoutInflater inflater;
    /**
     * Created while the activity is constructed on the main thread, so messages posted from
     * executor threads are handled on that thread.
     */
    private MyHandler mHandler = new MyHandler(this);
    /**
     * Set to false when the list comes from the intent; a pull-to-refresh then only ends the
     * refresh animation and sends no request.
     */
    private boolean isHeaderView = true; // 是否需要下拉刷新
    private BitmapManager bitmapManager; // 图片加载管理类
    private MediaDownloadManager mediaDownloadManager;
    private ArrayList<HWTeacherSiftDTO> teachers;
    private AnimationDrawable animVoiceIcon;
    private MediaPlayer mediaPlayer;
    private String attachmentPath;
    /**
     * The media being fetched. Both the voice strip and row taps overwrite it before calling
     * download.
     */
    private FoxMedia currFile;
    private String uid;
    private String name;
    private long dateline;
    private String count;
    private LoadingDialog dialogLoading;
    @ViewInject(id = R.id.view_tweet_publish_voice_icon)
    private ImageView ivVoiceIcon;
    private View voiceView;

    /**
     * Static and holding only a weak reference, so queued messages do not keep a finished activity
     * reachable; a message that arrives after the activity has been collected is dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<HWAnswerActivity> reference;

        public MyHandler(HWAnswerActivity activity) {
            reference = new WeakReference<HWAnswerActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            HWAnswerActivity activity = reference.get();
            if (activity == null) {
                return;
            }

            switch (msg.what) {
            case REQUEST_SUSSECC:
                // A first page replaces the whole list. Both completion calls then end the
                // pull-refresh animation and set the footer state from isExistMoreData.
                activity.datas.clear();
                activity.datas.addAll((ArrayList<HWStudentWorksDTO>) msg.obj);
                activity.requestComplete();
                activity.requestMoreComplete();
                break;
            case REQUEST_MORE_SUSSECC:
                // A later page is appended after the rows already shown.
                activity.datas.addAll((ArrayList<HWStudentWorksDTO>) msg.obj);
                activity.adapter.notifyDataSetChanged();
                activity.requestMoreComplete();
                break;
            case REQUEST_ERROR:
                FoxToast.showToast(activity.appContext, activity.res.getString(R.string.no_data_msg), Toast.LENGTH_SHORT);
                activity.requestComplete();
                activity.requestMoreComplete();
                break;
            case NETWORK_ERROR:
                FoxToast.showWarning(activity.appContext, activity.res.getString(R.string.ex_network_error), Toast.LENGTH_SHORT);
                activity.requestComplete();
                activity.requestMoreComplete();
                break;
            // Rows supplied by the intent replace the list. No refresh or footer calls are made
            // here because no network request was started on this path.
            case LOAD_DATAS_SUSSECC:
                activity.datas.clear();
                activity.datas.addAll((ArrayList<HWStudentWorksDTO>) msg.obj);
                break;
            default:
                break;
            }

        }

    }

    /**
     * 数据加载完成后UI变化
     */
    private void requestComplete() {
        mListView.refreshingDataComplete();
        adapter.notifyDataSetChanged();
    }

    /**
     * 加载完更多数据后UI变化
     */
    private void requestMoreComplete() {
        // With more data, load-more is re-enabled; otherwise the list is marked as having no
        // further pages.
        if (isExistMoreData) {
            mListView.setExistMoreData(true);
            mListView.loadMoreDataComplete();
        } else {
            mListView.noMoreDataToBeLoaded();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.homework_student_work_list_layout);
        headerLayoutInfo = findViewById(R.id.header_layout_info);
        appContext = (AppContext) getApplication();
        res = appContext.getResources();
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        bitmapManager = new BitmapManager(BitmapFactory.decodeResource(this.getResources(), R.drawable.photo_default));
        mediaDownloadManager = MediaDownloadManager.getInstance(this);
        dialogLoading = new LoadingDialog(this);
        dialogLoading.setCanceledOnTouchOutside(false);
        voiceView = findViewById(R.id.public_voice_layout);

        // Every extra is optional. Without a bundle, homeWorkId, uid and the student fields stay
        // null or zero.
        Bundle b = getIntent().getExtras();
        ArrayList<HomeWorkAttachDTO> studentWorks = null;
        if (b != null) {
            homeWorkId = b.getString("HomeWorkId");
            studentWorks = b.getParcelableArrayList("StudentWorks");
            uid = b.getString("StudentUid");
            name = b.getString("StudentName");
            dateline = b.getLong("StudentDateline");
            count = b.getString("StudentCount");
        }

        // The student info header is filled only when a student uid was passed; otherwise it is
        // removed from the layout.
        if (uid != null) {
            creatHeaderInfo();
        } else {
            headerLayoutInfo.setVisibility(View.GONE);
        }
        adapter = new StudentWorksAdapter();
        mListView.setAdapter(adapter);
        // 是否显示下拉刷新
        if (studentWorks != null) {
            isHeaderView = false;
            mListView.hideHeaderView();
        } else {
            isHeaderView = true;
            mListView.showHeaderView();
            mListView.startLoadingAnimation();
        }
        // 关闭RefreshListView自带FooterView
        mListView.removeFooterView();

        mListView.setOnTaskDoingListener(this);

        mListView.setOnItemClickListener(new mOnItemClickListener());

        initHeader(savedInstanceState);
        // 是否第一次加载数据
        if (studentWorks != null && studentWorks.size() > 0) {
            formatStudentWorks(studentWorks);
        } else {
            requestStudentWorks();
        }
    }

    /**
     * 初始化头部
     * 
     * @param savedInstanceState
     */
    void initHeader(Bundle savedInstanceState) {
        // The sort button is created invisible but wired anyway: it starts the teacher list for
        // result with request code 0, and it passes teachers only when the list is non-empty.
        headerView = new HeaderView(this);
        headerView.onCreate(savedInstanceState);
        headerView.setTitle(R.string.hw_homework_stu_content_title);
        headerBack = headerView.getRivBack();
        headerSift = headerView.getOperateTextView();
        headerSift.setVisibility(View.INVISIBLE);
        headerSift.setText(R.string.tv_sort);
        headerBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        headerSift.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 进入老师列表界面
                Intent intent = new Intent();
                intent.setClass(appContext, HomeWorkSiftActivity.class);
                if (teachers != null && teachers.size() > 0) {
                    Bundle b = new Bundle();
                    b.putParcelableArrayList("TempTeachers", teachers);
                    intent.putExtras(b);
                }
                HWAnswerActivity.this.startActivityForResult(intent, 0);
            }
        });
    }

    /**
     * 创建发布者信息
     */
    private void creatHeaderInfo() {
        // Fills the student row from the intent extras. The count string is inserted into the
        // attach-count format resource, and dateline is converted by DateUtils.
        String attachCountStr = res.getString(R.string.hw_tv_attach_count);
        /** 发布者布局 */
        ImageView img_photo = (ImageView) headerLayoutInfo.findViewById(R.id.img_photo);
        ImageView item_conversation_arrow = (ImageView) headerLayoutInfo.findViewById(R.id.item_conversation_arrow);
        item_conversation_arrow.setVisibility(View.GONE);
        TextView tv_date = (TextView) headerLayoutInfo.findViewById(R.id.tv_date);
        TextView tv_name = (TextView) headerLayoutInfo.findViewById(R.id.tv_name);
        TextView tv_attach_count = (TextView) headerLayoutInfo.findViewById(R.id.tv_attach_count);

        // 读取图片
        bitmapManager.loadAvatarBitmap(appContext, Constants.buildLoadAvatarUrl(httpUtils.getHost() + "xiaoxun/", uid),
                uid, "student", img_photo);
        tv_name.setText(name);
        tv_attach_count.setText(String.format(attachCountStr, count));
        tv_date.setText(DateUtils.getDateToStr(dateline));

    }

    /**
     * 格式化作业附件信息
     * 
     * @param hwts
     */
    private void formatStudentWorks(ArrayList<HomeWorkAttachDTO> hwts) {
        // Splits attachments by an exact, case-sensitive "amr" suffix (unlike getView, which
        // lowercases); every suffix must be non-null. All other attachments are converted to list
        // rows.
        ArrayList<HWStudentWorksDTO> tempDatas = new ArrayList<HWStudentWorksDTO>();
        for (HomeWorkAttachDTO homeWorkAttachDTO : hwts) {
            if (homeWorkAttachDTO.getSuffix().equals("amr")) {
                voiceDatas.add(homeWorkAttachDTO);
            } else {
                tempDatas.add(homeWorkAttachDTO.toHWStudentWorks());
            }
        }

        if (voiceDatas.size() > 0) {
            voiceView.setVisibility(View.VISIBLE);
            HomeWorkAttachDTO attachVoice = voiceDatas.get(0);
            currFile = attachVoice.toFoxMedia();
            TextView tvVoiceLength = (TextView) voiceView.findViewById(R.id.view_tweet_publish_voice_length);
            // The first voice attachment's duration is converted to a long and shown with minute
            // precision.
            tvVoiceLength.setText(DateUtils.formatTimeLong(Long.valueOf(attachVoice.getDuration()).longValue(),
                    Calendar.MINUTE));
            voiceView.setVisibility(View.VISIBLE);
            voiceView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // On each tap the local path and URL are rebuilt from currFile.obj. The
                    // manager's listener is replaced, and both a fresh download and an existing
                    // file lead to playback.
                    currFile.setFilePath(Constants.buildAudioPath());
                    currFile.setUrl(Constants.buildAudioUrl(httpUtils.getHost() + "xiaoxun/", (String) currFile.obj));
                    mediaDownloadManager.setOnMediaDownloadListener(new MediaDownloadManager.OnMediaDownloadListener<FoxMedia>() {

                        @Override
                        public void onMediaDownloaded(FoxMedia foxMedia) {
                            // 音频播放
                            attachmentPath = foxMedia.getUri();
                            playAudio();
                        }

                        @Override
                        public void onMediaAlreadyExist(FoxMedia foxMedia) {
                            attachmentPath = foxMedia.getUri();
                            playAudio();

                        }
                    });
                    mediaDownloadManager.download(currFile);
                }
            });

        } else {
            voiceView.setVisibility(View.GONE);
        }
        // Posting the rows instead of assigning them directly means the handler applies them after
        // onCreate returns, in the same order as any other queued messages.
        Message msg = new Message();
        msg.what = LOAD_DATAS_SUSSECC;
        msg.obj = tempDatas;
        mHandler.sendMessage(msg);
    }

    private Runnable requestStudentWorksTask = new Runnable() {

        @Override
        public void run() {
            // Holding the monitor for the whole call serialises this task with the load-more task.
            synchronized (requestLock) {
                try {
                    // A full refresh always asks for page 1, whatever currentPage holds.
                    ArrayList<HWStudentWorksDTO> tempDatas = homeWorkService.loadStudentWorks(appContext.getHost()
                            .getId(), homeWorkId, 1, limit, appContext);
                    // A null result is reported as no data; service and HTTP exceptions are
                    // reported as a network error.
                    if (tempDatas != null) {
                        if (tempDatas.size() > limit - 1) {
                            isExistMoreData = true;
                        } else {
                            isExistMoreData = false;
                        }

                        Message msg = new Message();
                        msg.what = REQUEST_SUSSECC;
                        msg.obj = tempDatas;
                        mHandler.sendMessage(msg);
                    } else {
                        mHandler.sendEmptyMessage(REQUEST_ERROR);
                    }
                } catch (TweetException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(NETWORK_ERROR);
                } catch (HttpException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(NETWORK_ERROR);
                }
            }
        }
    };

    private void requestStudentWorks() {
        // Resets paging before dispatch, so the next load-more asks for page 2.
        isExistMoreData = false;
        currentPage = 1;
        appContext.getExecutor().execute(requestStudentWorksTask);
    }

    private Runnable RequestMoreStudentWorks = new Runnable() {

        @Override
        public void run() {
            synchronized (requestLock) {
                try {
                    // Uses currentPage as it was already incremented by requestMoreStudentWorks.
                    // For example, after the first page, the first load-more requests page 2.
                    ArrayList<HWStudentWorksDTO> tempDatas = homeWorkService.loadStudentWorks(appContext.getHost()
                            .getId(), homeWorkId, currentPage, limit, appContext);
                    if (tempDatas != null) {

                        if (tempDatas.size() > limit - 1) {
                            isExistMoreData = true;
                        } else {
                            isExistMoreData = false;
                        }

                        Message msg = new Message();
                        msg.what = REQUEST_MORE_SUSSECC;
                        msg.obj = tempDatas;
                        mHandler.sendMessage(msg);
                    } else {
                        mHandler.sendEmptyMessage(REQUEST_ERROR);
                    }
                } catch (TweetException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(NETWORK_ERROR);
                } catch (HttpException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(NETWORK_ERROR);
                }
            }
        }
    };

    private void requestMoreStudentWorks() {
        // The page is advanced before the task runs, so the runnable reads the new value.
        currentPage++;
        isExistMoreData = false;
        appContext.getExecutor().execute(RequestMoreStudentWorks);
    }

    class mOnItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Converts the list position to a datas index by removing header rows. For example,
            // with one header and 3 rows, taps at positions 1 to 3 map to indexes 0 to 2, and
            // position 4 gives 3, which equals the size and is ignored.
            int mPosition = position - mListView.getHeaderViewsCount();
            if (mPosition != datas.size()) {
                final HWStudentWorksDTO attach = datas.get(mPosition);
                // For link rows the suffix field is passed as the URL to the web view, with the
                // resource name as the title.
                if (attach.getFileType().equals("link")) {
                    Intent intent = new Intent(HWAnswerActivity.this, WebViewActivity.class);
                    intent.putExtra("key_url", attach.getSuffix());
                    intent.putExtra("key_title", attach.getResourceName());
                    startActivity(intent);
                } else {
                    // The loading dialog stays up until openAttachFile hides it. The file is saved
                    // under the attachment id at the path built by Constants.
                    showLoadingDialog();
                    currFile = attach.toFoxMedia();
                    currFile.setFileName(attach.getId());
                    currFile.setFilePath(Constants.buildFilePath());
                    currFile.setUrl(Constants.buildFileUrl(httpUtils.getHost() + "xiaoxun/", (String) currFile.obj));
                    mediaDownloadManager.setOnMediaDownloadListener(new MediaDownloadManager.OnMediaDownloadListener<FoxMedia>() {
                        @Override
                        public void onMediaDownloaded(FoxMedia foxMedia) {
                            openAttachFile(foxMedia);
                        }

                        @Override
                        public void onMediaAlreadyExist(FoxMedia foxMedia) {
                            openAttachFile(foxMedia);
                        }
                    });
                    mediaDownloadManager.download(currFile);
                }
            }
        }
    }

    /**
     * 打开文件
     * 
     * @param foxMedia
     */
    private void openAttachFile(FoxMedia foxMedia) {
        hideLoadingDialog();
        // Voice files go to the player. Other files are handed to FileUtils.openFile, with a toast
        // when the file is missing or no app can open it.
        if (foxMedia.getSuffix().equals("amr")) {
            attachmentPath = foxMedia.getUri();
            playAudio();
        } else {
            try {
                FileUtils.openFile(foxMedia.getUri(), HWAnswerActivity.this);
            } catch (FileNotFoundException e) {
                FoxToast.showWarning(appContext, R.string.ex_file_not_found, Toast.LENGTH_SHORT);
            } catch (ActivityNotFoundException e) {
                FoxToast.showWarning(appContext, R.string.ex_file_not_open, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Toggles playback: a second tap while audio is playing stops it. The player is created once
     * with a completion listener that resets the voice icon. The icon's background must be an
     * AnimationDrawable, or the cast fails.
     */
    private void playAudio() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopAudio();
                }
            });
        }
        if (mediaPlayer.isPlaying()) {
            stopAudio();
        } else {
            // reset returns a reused player to its idle state so a new data source can be set.
            mediaPlayer.reset();
            try {
                if (animVoiceIcon == null) {
                    animVoiceIcon = (AnimationDrawable) ivVoiceIcon.getBackground();
                }
                animVoiceIcon.start();
                PhoneUtils.playAudio(mediaPlayer, attachmentPath);
            } catch (IllegalArgumentException e) {
                // Setup failures stop the animation and the player. An IOException instead shows a
                // broken-audio toast and rewinds the animation to its first frame.
                stopAudio();
                e.printStackTrace();
            } catch (SecurityException e) {
                stopAudio();
                e.printStackTrace();
            } catch (IllegalStateException e) {
                stopAudio();
                e.printStackTrace();
            } catch (IOException e) {
                FoxToast.showWarning(appContext, R.string.ex_audio_is_broken, Toast.LENGTH_SHORT);
                if (animVoiceIcon != null) {
                    animVoiceIcon.stop();
                    animVoiceIcon.selectDrawable(0);
                }
                e.printStackTrace();
            }
        }
    }

    /**
     * stop can throw IllegalStateException on a player that was never prepared; that case is
     * caught. The icon is always rewound to frame 0.
     */
    private void stopAudio() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        if (animVoiceIcon != null) {
            animVoiceIcon.stop();
            animVoiceIcon.selectDrawable(0);
        }
    }

    /**
     * Caches one row's views in the row's tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        private ImageView img_photo;
        private TextView tv_date;
        private TextView tv_name;
        private TextView tv_attach_count;
    }

    class StudentWorksAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Object getItem(int position) {
            return datas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_hw_work_answer_layout, null);
                holder = new ViewHolder();
                holder.img_photo = (ImageView) convertView.findViewById(R.id.img_photo);
                holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
                holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tv_attach_count = (TextView) convertView.findViewById(R.id.tv_attach_count);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Date and count are hidden on every row of this list.
            holder.tv_date.setVisibility(View.GONE);
            holder.tv_attach_count.setVisibility(View.GONE);
            // The suffix is lowercased so that, for example, "DOCX" matches "docx". The link type
            // is checked first, whatever the suffix; zip uses the rar icon, and unmatched suffixes
            // get the unknown icon.
            String fileType = datas.get(position).getSuffix();
            fileType = fileType.toLowerCase();
            if ("link".equals(datas.get(position).getFileType())) {
                holder.img_photo.setBackgroundResource(R.drawable.icon_link_green);
            } else if (fileType.equals("doc") || fileType.equals("docx")) {
                holder.img_photo.setBackgroundResource(R.drawable.icon_file_doc);
            } else if (fileType.equals("ppt") || fileType.equals("pptx")) {
                holder.img_photo.setBackgroundResource(R.drawable.icon_file_ppt);
            } else if (fileType.equals("xls") || fileType.equals("xlsx")) {
                holder.img_photo.setBackgroundResource(R.drawable.icon_file_xls);
            } else if (fileType.equals("txt")) {
                holder.img_photo.setBackgroundResource(R.drawable.icon_file_txt);
            } else if (fileType.equals("zip")) {
                holder.img_photo.setBackgroundResource(R.drawable.icon_file_rar);
            } else if (fileType.equals("png") || fileType.equals("jpg")
                    || fileType.equals("jpeg") || fileType.equals("gif") || fileType.equals("bmp")) {
                holder.img_photo.setBackgroundResource(R.drawable.icon_file_image);
            } else {
                holder.img_photo.setBackgroundResource(R.drawable.file_icon_unknow);
            }
            holder.tv_name.setText(datas.get(position).getResourceName());

            return convertView;
        }
    }

    @Override
    public String getBeanLocation() {
        // File name returned to the base activity for resolving the @Inject fields.
        return "beans.xml";
    }

    @Override
    public Class<?> getViewClass() {
        return getClass();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen stops any playing audio and resets the icon.
        stopAudio();
    }

    @Override
    protected void onDestroy() {
        // Releasing the player and clearing the field means any later playAudio call would build a
        // new one.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public void refreshingData(RefreshListView view) {
        // Only a network-loaded list reloads on pull; an intent-supplied list just closes the
        // refresh state.
        if (isHeaderView) {
            requestStudentWorks();
        } else {
            mListView.refreshingDataComplete();
        }
    }

    @Override
    public void loadMoreData(RefreshListView view) {
        // Each load-more request fetches the next page and appends it.
        requestMoreStudentWorks();
    }

    /**
     * 显示Loading Dialog
     */
    private void showLoadingDialog() {
        if (dialogLoading != null) {
            dialogLoading.show();
        }
    }

    /**
     * 隐藏Loading Dialog
     */
    private void hideLoadingDialog() {
        if (dialogLoading != null) {
            // hide keeps the dialog object, so later taps can show it again.
            dialogLoading.hide();
        }
    }
}
