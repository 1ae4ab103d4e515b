/*
 * Shows one chat conversation, private or group, and keeps the single list `listMsg` that the
 * `ChatAdapter` draws. `onCreate` reads the intent extras and resolves `fId` and `groupId`, then
 * `loadRecentMsg` fills the list from the local database on a `BaseTask`. Incoming messages and
 * send receipts arrive as broadcasts; outgoing text, voice and picture messages are built by
 * `createXmppMsg`, stored with `db.insertInnerMessage` and handed to `chatModel` or the app's
 * message manager. Work that changes the screen is routed through `handler` (a `ChatHandler`).
 * Recording, photo scaling and downloads share the fields `attachmentPath`, `thumbPath`,
 * `mediaLength` and `pictureId`, which must be set before `createXmppMsg` reads them. Observers
 * are registered in `onResume` and removed in `onDestroy`.
 */
package cn.teldebex.xiaoxin.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.chat.core.exception.LeChatException;
import cn.teldebex.chat.core.service.ConversationService;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.adapter.ChatAdapter;
import cn.teldebex.xiaoxin.adapter.ListDialogAdapter;
import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.task.BaseTask;
import cn.teldebex.xiaoxin.album.tools.UIhelper;
import cn.teldebex.xiaoxin.chat.ChatModel;
import cn.teldebex.xiaoxin.chat.MessageObserver;
import cn.teldebex.xiaoxin.common.FleafMediaRecorder;
import cn.teldebex.xiaoxin.common.InputAcitonListener;
import cn.teldebex.xiaoxin.common.InputAction;
import cn.teldebex.xiaoxin.entity.ServiceBuilder;
import cn.teldebex.xiaoxin.entity.SysType;
import cn.teldebex.xiaoxin.manager.dto.ForumDTO;
import cn.teldebex.xiaoxin.manager.dto.Members;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.model.TagItem;
import cn.teldebex.xiaoxin.service.xmpp.XmppDbTool;
import cn.teldebex.xiaoxin.service.xmpp.XmppMsg;
import cn.teldebex.xiaoxin.utils.NativeUtils;
import cn.teldebex.xiaoxin.utils.NotificationUtils;
import cn.teldebex.xiaoxin.utils.download.DownLoaderProxy;
import cn.teldebex.xiaoxin.utils.upload.OperatingStatus;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.MsgEditView;
import cn.teldebex.xiaoxin.widget.RefreshListView;
import cn.teldebex.xiaoxin.widget.ViewType;

import com.cysano.foxui.widget.container.ChatMsgLinearLayout;
import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.media.VoiceRecorder;
import com.cysano.foxutils.tool.BitmapUtils;
import com.cysano.foxutils.tool.ExceptionUtils;
import com.cysano.foxutils.tool.FileUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.PhoneUtils;
import com.cysano.metroui.widget.RotateImageView;
import com.lidroid.xutils.db.DbException;
import com.elrazo.multiselectalbum.Bimp;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p/>
 * Description: 聊天视图
 */
public class FleafChatView extends FoxIocActivity implements
        MsgEditView.OnActionListener, MessageObserver<XmppMsg>, RefreshListView.OnTaskDoingListener,
        InputAcitonListener, DownLoaderProxy.DownloadObserver {
    /**
     * Broadcast action carrying a received message in the "message" extra; `msgReceiver` appends
     * it only if it belongs to the open conversation.
     */
    public static final String MESSAGE_NOTIFIY = "cn.teldebex.xiaoxin.xm.newMessage";

    /**
     * Broadcast action whose "uuid" and "timeStamp" extras mark the first listed message with that
     * uuid as sent (status 0) and replace its time with the parsed stamp.
     */
    public static final String SEND_MESSAGE_SUCCESS = "cn.teldebex.xiaoxin.xm.send.success";

    /**
     * Broadcast action whose "uuid" extra sets send status 1 on every listed message with that
     * uuid.
     */
    public static final String SEND_MESSAGE_FAIL = "cn.teldebex.xiaoxin.xm.send.fail";

    /**
     * Dispatches the screen updates queued with `msg.what` codes to the activity. The activity is
     * held only weakly, so a message still queued does not keep a closed screen reachable;
     * `onDestroy` also empties the queue.
     */
    static class ChatHandler extends Handler {
        WeakReference<FleafChatView> reference;

        public ChatHandler(FleafChatView activity) {
            reference = new WeakReference<FleafChatView>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the activity has been collected, any late message is dropped instead of
            // touching released views.
            FleafChatView activity = reference.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case VIEW_STATE_ERROR:
                    activity.showErrorMessage((String) msg.obj);
                    break;
                // There is no break here, so after the message is appended the
                // `ROOT_LAYOUT_CHANGED` branch also runs, and the list is refreshed and scrolled a
                // second time.
                case VIEW_STATE_ADD_MESSAGES_BOTTOM:
                    XmppMsg xMsg = (XmppMsg) msg.obj;
                    activity.listMsg.add(xMsg);
                    activity.translationListView();
                case ROOT_LAYOUT_CHANGED:
                    activity.translationListView();
                    break;
                // Plays the entry at `currentAudioPlayChatMessageIndex`, which the sender sets
                // before posting this code.
                case VIEW_STATE_VOICE_DOWNLOAD_SUCCESS:
                    activity.playAudio();
                    break;
                case VIEW_STATE_EARLY_MESSAGE_LOAD_SUCCESS:
                    // `msg.obj` holds the number of rows that were prepended, boxed as an Integer
                    // and unboxed by the cast.
                    int count = (int) msg.obj;
                    activity.onEarlyChatMessageLoadSuccess(count);
                    break;
                case VIEW_STATE_EARLY_MESSAGE_LOAD_COMPLETE:
                    activity.lvMessages.refreshingDataComplete();
                    break;
                // Progress and the local path are already stored on the `XmppMsg` objects, so a
                // redraw of the adapter is all both codes need.
                case VIEW_STATE_FILE_DOWNLOAD_END:
                case VIEW_STATE_FILE_DOWNLOAD_PROGRESS:
                    activity.adtChatMessage.notifyDataSetChanged();
                    break;
            }
        }
    }

    /** 显示载入数据 */
    public static final int VIEW_STATE_LOADING_CHAT_MESSAGES = 0;
    /** 载入数据完成 */
    public static final int VIEW_STATE_LOAD_CHAT_MESSAGES_SUCCESS = 1;
    /** 显示错误信息 */
    public static final int VIEW_STATE_ERROR = -1;
    /** 增加数据到末尾 */
    public static final int VIEW_STATE_ADD_MESSAGES_BOTTOM = 0;
    /** 接收到新消息 */
    public static final int VIEW_STATE_RECEIVE_NEW_MESSAGE = 4;
    /** 语音下载完成 */
    public static final int VIEW_STATE_VOICE_DOWNLOAD_SUCCESS = 3;
    /** 增加早期数据成功 */
    public static final int VIEW_STATE_EARLY_MESSAGE_LOAD_SUCCESS = 5;
    /** 增加早期数据完成 */
    public static final int VIEW_STATE_EARLY_MESSAGE_LOAD_COMPLETE = 6;
    /** 文件下载完成 */
    public static final int VIEW_STATE_FILE_DOWNLOAD_END = 7;

    /**
     * Download-progress code; the handler treats it like `VIEW_STATE_FILE_DOWNLOAD_END` and
     * redraws the adapter.
     */
    public static final int VIEW_STATE_FILE_DOWNLOAD_PROGRESS = 9;

    /** 根布局变化 */
    private static final int ROOT_LAYOUT_CHANGED = 8;
    /**
     * Request code for the member picker started by `gotoGroupMembers`; `onActivityResult` turns
     * the chosen member into an @ mention.
     */
    private static final int REQUEST_MEMBER = 0;

    @ViewInject(id = R.id.loading)
    private ProgressBar ivLoading;
    @ViewInject(id = R.id.view_chat_content_listview)
    private RefreshListView lvMessages;
    /**
     * Receives `listMsg` itself through `setList`; code that only changes fields of listed
     * messages calls `notifyDataSetChanged` instead.
     */
    private ChatAdapter adtChatMessage;
    ListDialogAdapter adtReceiver;

    @ViewInject(id = R.id.view_chat_recorder_box)
    private LinearLayout llRecorderBox;
    private View widget_chat_input_voice_box;
    private MediaPlayer mediaPlayer;
    @ViewInject(id = R.id.view_chat_recorder_bmp)
    private ImageView ivRecorderBmp;
    private MediaRecorder mediaRecorder;
    private VoiceRecorder voiceRecorder;
    private HeaderView headerView;
    private MsgEditView msgEditView;
    private NativeUtils nativeUtils;
    /**
     * Index into `listMsg` of the voice message to play next. `indexOf` yields -1 when the message
     * is not listed, and `playAudio` then does nothing.
     */
    private int currentAudioPlayChatMessageIndex = 0;
    /**
     * Pixel width that `createImage` scales wider pictures down to; `thumbWidth` is the width of
     * the stored thumbnail.
     */
    private int normalWidth = 0;
    private int thumbWidth = 0;
    List<TagItem> operationsList = new ArrayList<TagItem>();

    /** 聊天面板 */
    @ViewInject(id = R.id.chat_panel)
    private ChatMsgLinearLayout chatPanel;
    @ViewInject(id = R.id.widget_chat_layout)
    private View chatInput;// 消息输入布局

    private AppContext appContext;

    @Inject
    private ExceptionUtils exceptionUtils;
    @Inject
    private HttpUtils httpUtils;
    @Inject
    private ConversationService conversationService;

    private ServiceBuilder builder;
    /**
     * Raw contact id from the intent; `fId` is built from it in private chats, and it is the id
     * sent to the server when messages are marked read.
     */
    private String currentContactId;
    private String uId;// 用户账号id
    private String fId;// 好友账号id
    /**
     * A non-null value selects group mode: the group history query, group matching in
     * `msgReceiver`, and the group form of the read-state update.
     */
    private String groupId;
    private String groupName;
    private XmppDbTool db;

    /**
     * Created while the activity is constructed, so it is bound to that thread's looper; every
     * `ChatHandler` case runs there.
     */
    private Handler handler = new ChatHandler(this);
    /**
     * When this equals "forward_view", `forwardContent` is re-sent as a new message once the
     * history has loaded.
     */
    private String viewFlag;
    private XmppMsg forwardContent;
    ForumDTO forumDTO;
    private RotateImageView btnSettings;
    private List<XmppMsg> listMsg = new ArrayList<XmppMsg>();// 好友间消息列表
    private XmppMsg preVoice;// 上一条音频消息
    /**
     * `attachmentId` names the recording file; `attachmentPath` is then overwritten per recording
     * or picture and copied into the next voice or picture message.
     */
    private String attachmentId;
    private String attachmentPath;
    private String thumbPath;
    /**
     * Recording length read from the recorder in `onVoiceRecordingComplete`, right before
     * `createXmppMsg` copies it.
     */
    private int mediaLength;
    private String photoName;
    /**
     * Fresh uuid per picture; `createImage` uses it as the file name of both the scaled copy and
     * the thumbnail.
     */
    private String pictureId;
    private int atStart = -1;
    private int atEnd = -1;
    /**
     * System message types that, when announced by the "cn.teldebex.Message.MESSAGE_RECEIVED"
     * broadcast, cause the `noticeIds` notifications to be cancelled.
     */
    private List<String> pm = Arrays.asList(Constants.pm);
    /**
     * Notification ids cancelled when the chat opens and when a matching system broadcast arrives.
     */
    private int[] noticeIds = new int[]{Constants.VALUE_NOTIFICATION_GROUP_NOTICE, Constants.VALUE_NOTIFICATION_GROUP_ALBUM, Constants.VALUE_NOTIFICATION_GROUP_FILE, Constants.VALUE_NOTIFICATION_GROUPMEM_REMOVE, Constants.VALUE_NOTIFICATION_GROUP_REMOVE, Constants.VALUE_NOTIFICATION_APPLY_SUCESS, Constants.VALUE_NOTIFICATION_APPLY_FAIL, Constants.VALUE_NOTIFICATION_CHAT_MESSAGE};

    /**
     * Maps the text position just after an inserted @ mention to the text length before it.
     * `onMessageChanged` uses an entry to cut the whole mention away, and `createXmppMsg` clears
     * the map after each message is built.
     */
    private Map<Integer, Integer> atIndexs = new HashMap<Integer, Integer>();

    /**
     * Each size change of the chat panel queues `ROOT_LAYOUT_CHANGED`, so the list is refreshed
     * and moved to its end after the layout changes.
     */
    private ChatMsgLinearLayout.OnResizeListener resizeListener = new ChatMsgLinearLayout.OnResizeListener() {
        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            handler.sendEmptyMessage(ROOT_LAYOUT_CHANGED);
        }
    };
    public static final String PICTURES_ACTION = "pictures_action";

    /**
     * Result listener for the first load, and for reloads after switching contact. It replaces
     * `listMsg` wholesale, so any earlier rows are dropped.
     */
    private BaseTask.TaskListener<List<XmppMsg>> loadMsgListener = new BaseTask.TaskListener<List<XmppMsg>>() {

        @Override
        public void onSucess(List<XmppMsg> result) {
            listMsg.clear();
            listMsg.addAll(result);
            // In forward mode the copy built by `createXmppMsg(XmppMsg)` is stored and sent there,
            // and only appended to the list here.
            if (viewFlag != null && "forward_view".equals(viewFlag)
                    && forwardContent != null) {
                XmppMsg msg = createXmppMsg(forwardContent);
                listMsg.add(msg);
            }
            if (listMsg.size() > 0) {
                refreshListView();
                // The selection is posted so that it runs after the adapter change has been
                // handled, and it lands on the newest row.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        lvMessages.setSelection(listMsg.size());
                    }
                });

            }
            hideLoadingView();
        }

        @Override
        public void onFailed(AlbumConnectException exception) {
            hideLoadingView();
        }
    };

    /**
     * Hands the current list to the adapter, then jumps the list toward its end so that newly
     * added messages come into view.
     */
    public void translationListView() {
        refreshListView();

        // 底部移动
        lvMessages.setSelection(lvMessages.getBottom());

    }

    /**
     * An empty `listMsg` is never handed to the adapter, so the adapter keeps whatever list it
     * held before.
     */
    public void refreshListView() {
        int index = listMsg.size() - 1;
        if (index >= 0) {
            if (adtChatMessage != null) {
                adtChatMessage.setList(listMsg);
            }
        }
    }

    /**
     * Handles the four actions registered in `registMsgReceiver`. Each branch that changes
     * `listMsg` defers its work with `handler.post`, so it runs behind any list changes already
     * queued.
     */
    private BroadcastReceiver msgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            if (MESSAGE_NOTIFIY.equals(intent.getAction())) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        XmppMsg xmppMsg = (XmppMsg) intent
                                .getSerializableExtra("message");
                        // Group chats match the message by group id; private chats match the
                        // sender's user name against `fName`.
                        if (groupId != null ? groupId.equals(xmppMsg
                                .getGroupId()) : fName.equals(xmppMsg
                                .getUserName())) {
                            // With `forumDTO` null, the message must carry no group id and its
                            // friend id must equal `fId`. With `forumDTO` set, it must carry a
                            // group id equal to the forum's group id.
                            if (forumDTO != null
                                    || !StringUtils.isNotBlank(xmppMsg
                                    .getGroupId())
                                    && xmppMsg.getFriendid().equals(fId))
                                if (forumDTO == null
                                        || !StringUtils.isBlank(xmppMsg
                                        .getGroupId())
                                        && xmppMsg.getGroupId().equals(
                                        forumDTO.getGroupId())) {
                                    // Skips a message the list already holds, as judged by
                                    // `XmppMsg.equals`, so a repeated broadcast adds no second
                                    // row.
                                    if (!listMsg.contains(xmppMsg)) {
                                        listMsg.add(xmppMsg);
                                        translationListView();
                                        // A group-removal notice can close this screen from here.
                                        doGroupRemoveAction(xmppMsg);
                                    }
                                }
                        }
                    }
                });
            } else if (SEND_MESSAGE_FAIL.equals(intent.getAction())) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String uuid = intent.getStringExtra("uuid");
                        // No break here: every row with the uuid is marked failed, while the
                        // success branch below stops at the first match.
                        for (int i = 0; i < listMsg.size(); i++) {
                            if (uuid.equals(listMsg.get(i).getUuid())) {
                                listMsg.get(i).setSendStatus(1);
                            }
                        }
                        adtChatMessage.notifyDataSetChanged();
                    }
                });
            } else if (SEND_MESSAGE_SUCCESS.equals(intent.getAction())) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String uuid = intent.getStringExtra("uuid");
                        String timeStamp = intent.getStringExtra("timeStamp");
                        for (int i = 0; i < listMsg.size(); i++) {
                            if (uuid.equals(listMsg.get(i).getUuid())) {
                                listMsg.get(i).setSendStatus(0);
                                listMsg.get(i).setTranstime(DateUtils.parse(timeStamp));
                                break;
                            }
                        }
                        adtChatMessage.notifyDataSetChanged();
                    }
                });
            } else if ("cn.teldebex.Message.MESSAGE_RECEIVED".equals(intent.getAction())) {
                // Only the system type is checked; the message itself is not added to the list by
                // this branch.
                String sysType = intent.getStringExtra("sysType");
                if (sysType != null && pm.contains(sysType)) {
                    NotificationUtils.cancel(FleafChatView.this, noticeIds);
                }
            }
        }
    };
    /** 当前会话名称 */
    private String fName;
    /** 头部最大字数 */
    private int titleMaxEms;

    /**
     * Runs on the app executor after the picture picker returns. For each path in `Bimp.drr` it
     * writes a scaled copy and a thumbnail, then builds, stores and sends a picture message.
     * `createXmppMsg` posts the list append to `handler`, so rows are added on the handler's
     * thread. The shared selection is cleared afterwards.
     */
    private Runnable uploadPicture = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i != Bimp.drr.size(); i++) {
                String path = Bimp.drr.get(i);
                // A new id per image, so each picture's files get their own names before
                // `createImage` sets `attachmentPath` and `thumbPath`.
                pictureId = StringUtils.getUUID();
                createImage(path);
                XmppMsg item = createXmppMsg(null, ChatModel.TYPE_PICTURE);
                db.insertInnerMessage(item);
                appContext.getMessageManager().sendMessage(item);
            }
            Bimp.drr.clear();
            msgEditView.setMessageClassify(3);
        }
    };

    /**
     * The order matters: `chatModel` must exist before any send, and `fId` and `groupId` must be
     * resolved before `loadRecentMsg` and `updateAllHistoryReadState` read them. A "key_forum_dto"
     * extra puts the screen in group mode; without it, "key_contact_id" and "key_contact_name"
     * name the private contact.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_chat);
        chatModel = new ChatModel(this);
        titleMaxEms = getResources().getDimensionPixelOffset(R.dimen.header_title_length);
        appContext = AppContext.getInstance();
        nativeUtils = NativeUtils.getInstance(appContext);
        builder = nativeUtils.getServiceBuilder();
        uId = nativeUtils.getXmppAccountId();
        Bundle bundle = this.getIntent().getExtras();
        forumDTO = (ForumDTO) getIntent().getParcelableExtra("key_forum_dto");
        currentContactId = bundle.getString("key_contact_id");// 聊天用户id
        fName = bundle.getString("key_contact_name");
        adtChatMessage = new ChatAdapter(this);
        adtChatMessage.setOnInputListener(this);
        lvMessages.noMoreDataToBeLoaded();
        lvMessages.setAdapter(adtChatMessage);
        registMsgReceiver();
        headerView = new HeaderView(this, ViewType.CHAT);
        headerView.onCreate(savedInstanceState);
        headerView.setOnButtonClickListener(new HeaderView.OnButtonClickListener() {

            @Override
            public boolean onClick(View view) {
                // The header's back button forgets the open conversation, marks it read when
                // anything was loaded, and closes the screen.
                nativeUtils.getCurChatCache().clear();
                if (!CollectionUtils.isEmpty(listMsg)) {
                    updateAllHistoryReadState(fId, groupId);
                }
                finish();
                return true;
            }
        });

        // Group mode only: the settings button opens the group's info screen with the forum under
        // two keys and closes this chat.
        if (forumDTO != null) {
            btnSettings = headerView.getRivSetting();
            btnSettings.setVisibility(View.VISIBLE);
            btnSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nativeUtils.getCurChatCache().clear();
                    Intent intent = new Intent(FleafChatView.this,
                            GroupInfoActivity.class);
                    Bundle b = new Bundle();
                    b.putParcelable("ForumDTO", forumDTO);
                    b.putParcelable("key_forum_dto", forumDTO);
                    intent.putExtras(b);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    finish();
                }
            });
            // The derived group id is written back into `forumDTO`, so the receiver's comparison
            // with `forumDTO.getGroupId()` uses the same value as `groupId`.
            fId = builder.getGroupFriendId();
            groupId = builder.getGroupId(forumDTO);
            forumDTO.setGroupId(groupId);
            groupName = forumDTO.getName();
            headerView.setTitle(groupName);

        } else {
            headerView.setTitle(fName);
            fId = builder.buildFriendAccount(currentContactId);
            // A contact name containing "系统" is shown as "消息中心" and the voice input box is hidden.
            // The new `fName` is also the value the receiver compares sender names against and the
            // key used for the chat cache.
            if (fName.contains("系统")) {
                fName = "消息中心";
                headerView.setTitle(fName);
                findViewById(R.id.widget_chat_input_voice_box).setVisibility(
                        View.GONE);
            }
        }
        // Records the open conversation by name, with its group id or null, in the shared chat
        // cache; every exit path clears it again.
        nativeUtils.getCurChatCache().put(fName, groupId);
        headerView.getTitleTv().setMaxEms(titleMaxEms);

        msgEditView = new MsgEditView(this);
        msgEditView.onCreate(savedInstanceState);
        msgEditView.setOnActionListener(this);
        msgEditView.setOnInputListener(this);
        chatPanel.setOnResizeListener(resizeListener);
        lvMessages.attachMsgEditView(msgEditView);
        lvMessages.setOnTaskDoingListener(this);
        showLoadingView();
        normalWidth = getResources().getDimensionPixelSize(
                R.dimen.item_tweet_picture_size);
        thumbWidth = getResources().getDimensionPixelSize(
                R.dimen.item_tweet_picture_size_thumb);
        // Only the "forward_view" flag loads `forwardContent`; any other value leaves it null, and
        // nothing is forwarded.
        viewFlag = bundle.getString("ViewFlag");
        if (viewFlag != null && "forward_view".equals(viewFlag)) {
            forwardContent = (XmppMsg) bundle.getSerializable("ForwardContent");
        }
        // History is loaded asynchronously while the read state is updated and notifications are
        // cancelled right away.
        loadRecentMsg(null, loadMsgListener);
        updateAllHistoryReadState(fId, groupId);
        NotificationUtils.cancel(this, noticeIds);

    }

    /**
     * Marks the conversation read locally, then tells the server. A private chat passes no group
     * and 0 as the last argument; a group chat passes `groupId` and -1. `db` is created here on
     * first use if the load task has not created it yet.
     */
    private void updateAllHistoryReadState(String friendId, String groupId) {
        if (db == null) {
            db = XmppDbTool.getInstance(FleafChatView.this);
        }
        if (groupId == null) {
            db.updateAllHistoryReadState(friendId, null, null, 0);
        } else {
            db.updateAllHistoryReadState(friendId, groupId, null, -1);
        }
        // The server keeps the unread counts too: it learns that the conversation was read.
        final String hostId = appContext.getHost().getId();
        final String contactId = currentContactId;
        appContext.getExecutor().execute(new Runnable() {
            public void run() {
                try {
                    conversationService.setMessagesRead(hostId, contactId, FleafChatView.this);
                } catch (LeChatException e) {
                    e.printStackTrace();
                } catch (HttpException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Send completions reach `msgSendCommplted` and download events reach `statusChanged` while
     * these registrations last; `onDestroy` removes them.
     */
    @Override
    protected void onResume() {
        super.onResume();
        appContext.getMessageManager().registerMessageObserver(this);
        DownLoaderProxy.getDownloader(this).registerDownloadObserver(this);
    }

    /**
     * Back clears the chat cache; with messages loaded it also marks them read and finishes.
     * `super` still receives the key in every case.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            nativeUtils.getCurChatCache().clear();
            if (!CollectionUtils.isEmpty(listMsg)) {
                updateAllHistoryReadState(fId, groupId);
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Queued handler work is removed before the receiver and observers go, so no pending update
     * touches the destroyed screen. `stopAudio(null)` releases the player without redrawing the
     * adapter.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        unregisterReceiver(msgReceiver);
        appContext.getMessageManager().deregisterMessageObserver(this);
        DownLoaderProxy.getDownloader(this).deregisterDownloadObserver(this);
        stopAudio(null);
    }

    /**
     * Builds an outgoing copy of a forwarded message with a fresh uuid and the current
     * conversation's ids, copying its text, type and XMPP bean. Unlike the other overload, it does
     * not post the list append; `loadMsgListener` adds the returned copy itself.
     */
    private XmppMsg createXmppMsg(XmppMsg forwardContent) {
        String uuid = StringUtils.getUUID();
        XmppMsg xMsg = new XmppMsg(uuid, uId, groupId, groupName, fId,
                forwardContent.getMessage(), new Date(),
                1, 0,
                -1, forwardContent.getMessageType());
        xMsg.setXmppBean(forwardContent.getXmppBean());
        xMsg.setUserName(fName);
        db.insertInnerMessage(xMsg);
        chatModel.sendMessage(xMsg, fId, 0);
        return xMsg;
    }

    /**
     * A null `time` loads the latest history. `refreshingData` passes the oldest listed message's
     * time to page further back. A run still in progress is cancelled before the new one starts.
     */
    private void loadRecentMsg(final Date time,
                               BaseTask.TaskListener<List<XmppMsg>> listener) {
        if (loadMsgTask != null
                && loadMsgTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadMsgTask.cancel(true);
        }
            loadMsgTask = new BaseTask<Void, List<XmppMsg>>(this) {

                @Override
                protected List<XmppMsg> doInBackground(Void... params) {
                    if (db == null) {
                        db = XmppDbTool.getInstance(FleafChatView.this);
                    }
                    List<XmppMsg> list = null;
                    // Group chats query by group id, private chats by the two account ids. A
                    // `DbException` is swallowed, and the listener then gets null.
                    try {
                        list = groupId != null ? db
                                .selectHistoryMessage(uId, null, groupId, null,
                                        -1, time)
                                : db.selectSCMsg(uId, fId, time);
                    } catch (DbException e) {
                    }
                    return list;
                }

            };
        loadMsgTask.setTaskListener(listener);
        loadMsgTask.execute();
    }

    /**
     * Description: 隐藏数据加载控件时要显示的控件
     */
    private void hideLoadingView() {
        if (msgEditView != null) {
            msgEditView.getWidgetChatLayout().setVisibility(View.VISIBLE);
        }
        ivLoading.setVisibility(View.GONE);
        llRecorderBox.setVisibility(View.GONE);
        lvMessages.setVisibility(View.VISIBLE);
    }

    /**
     * Description: 显示数据加载控件时要隐藏的控件
     */
    private void showLoadingView() {
        if (msgEditView != null) {
            msgEditView.getWidgetChatLayout().setVisibility(View.GONE);
        }
        ivLoading.setVisibility(View.VISIBLE);
        lvMessages.setVisibility(View.GONE);
        llRecorderBox.setVisibility(View.GONE);
    }

    /**
     * All four actions go to the same `msgReceiver`, which `onDestroy` unregisters.
     */
    private void registMsgReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(SEND_MESSAGE_FAIL);
        filter.addAction(SEND_MESSAGE_SUCCESS);
        filter.addAction(MESSAGE_NOTIFIY);
        filter.addAction("cn.teldebex.Message.MESSAGE_RECEIVED");
        registerReceiver(msgReceiver, filter);
    }

    /**
     * Messages sent through the message manager (voice and pictures here) report back through this
     * callback; on FINISHED they are passed on to `chatModel` with flag 0.
     */
    @Override
    public void msgSendCommplted(OperatingStatus status, XmppMsg msg) {
        if (status == OperatingStatus.FINISHED) {
            chatModel.sendMessage(msg, fId, 0);
        }
    }

    /**
     * When an edit begins at a position stored in `atIndexs`, the text is cut back to the stored
     * length, or emptied when that length is 0, and the entry is dropped, so the mention goes as
     * one unit.
     */
    @Override
    public void onMessageChanged(CharSequence s, int start, int before,
                                 int count) {
        if (atIndexs.containsKey(start)) {
            String content = msgEditView.getEtContent().getText().toString();
            if (atIndexs.get(start) == 0) {
                msgEditView.getEtContent().setText("");
            } else {
                content = content.substring(0, atIndexs.get(start));
                msgEditView.getEtContent().setText(content);
                msgEditView.getEtContent().setSelection(content.length());
            }
            atIndexs.remove(start);
        }

    }

    @Override
    public void onMessageInputBoxSelected() {

    }

    /**
     * Stops playback first so recording and playback do not overlap. Any failure while starting
     * hides the recorder box and deletes the new file.
     */
    @Override
    public void onVoiceRecordingStart() {
        try {
            stopAudio(preVoice);
            llRecorderBox.setVisibility(View.VISIBLE);
            initVoiceRecorder();
            voiceRecorder.startRecording();
        } catch (Exception e) {
            discardRecording();
        }
    }

    /**
     * Description: 隐藏录音框并删除录音文件
     */
    private void discardRecording() {
        llRecorderBox.setVisibility(View.GONE);
        FileUtils.deleteFile(new File(attachmentPath));
    }

    /**
     * Each recording gets a fresh uuid file name with the ".amr" extension under the audio
     * directory. A failure to build the `MediaRecorder` is only printed here.
     */
    private void initVoiceRecorder() {
        attachmentId = StringUtils.getUUID();
        attachmentPath = StringUtils.concat(new String[]{
                Constants.buildAudioPath(), attachmentId, ".amr"});
        try {
            mediaRecorder = Constants.buildMediaRecorder(attachmentPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        voiceRecorder = new VoiceRecorder(mediaRecorder, ivRecorderBmp,
                FleafMediaRecorder.recorderEffectPicResources);
    }

    /**
     * The recording file is deleted on every path, including a stop that throws.
     */
    @Override
    public void onVoiceRecordingCancle() {
        llRecorderBox.setVisibility(View.GONE);
        try {
            voiceRecorder.stopRecording();
        } catch (IllegalStateException e) {
            discardRecording();
        } catch (Exception e) {
            discardRecording();
        }
        discardRecording();
    }

    /**
     * `mediaLength` is assigned before `createXmppMsg` runs, because that method copies it and
     * `attachmentPath` into the voice message. A duration below 1 discards the file and queues the
     * "not long enough" warning.
     */
    @Override
    public void onVoiceRecordingComplete() {
        llRecorderBox.setVisibility(View.GONE);
        try {
            voiceRecorder.stopRecording();
            mediaLength = voiceRecorder.getRecordDuration();
            if (mediaLength >= 1) {
                XmppMsg item = createXmppMsg(null, ChatModel.TYPE_VOICE);
                msgEditView.setMessageClassify(2);
                db.insertInnerMessage(item);
                appContext.getMessageManager().sendMessage(item);
            } else {
                discardRecording();
                sendErrorMessage(getString(R.string.ex_audio_not_length_enough));
            }
        } catch (IllegalStateException e) {
            discardRecording();
        } catch (Exception e) {
            discardRecording();
        }
    }

    /**
     * Description: 显示异常信息
     *
     * @param errorMsg 错误信息
     */
    private void sendErrorMessage(String errorMsg) {
        Message msg = new Message();
        msg.what = VIEW_STATE_ERROR;
        msg.obj = errorMsg;
        handler.sendMessage(msg);
    }

    /**
     * Description: 显示异常信息
     *
     * @param errorMsg 错误信息
     */
    private void showErrorMessage(String errorMsg) {
        FoxToast.showWarning(this, errorMsg, Toast.LENGTH_SHORT);
    }

    @Override
    public void onPictureAttachmentClick() {
        // Users who fail `OperAuthorVerify` get the join dialog instead of the picture picker; the
        // camera path below applies the same check.
        if (!appContext.OperAuthorVerify()) {
            UIhelper.showJoinClassDialog(FleafChatView.this, null);
        } else {
            UIhelper.startTakePicture(FleafChatView.this, "start_from_chat");
        }
    }

    @Override
    public void onVideoAttachmentClick() {

    }

    @Override
    public void onCameraAttachmentClick() {
        if (!appContext.OperAuthorVerify()) {
            UIhelper.showJoinClassDialog(FleafChatView.this, null);

        } else {
            photoName = UIhelper.startActionCamera(this, "start_from_chat");
        }
    }

    @Override
    public void onCameraShootingAttachmentClick() {

    }

    /**
     * Only `RESULT_OK` results are handled; cancelled requests change nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_MEMBER:

                    Members member = (Members) data
                            .getSerializableExtra("member");
                    String content = msgEditView.getEtContent().getText().toString();
                    String atName = member.getName() + " ";
                    // Example: an empty box and member "Ann" give `atStart` 0, text "Ann ",
                    // `atEnd` 4 and the entry {4→0}. The box "hi" gives `atStart` 1, `atEnd` 5 and
                    // the entry {5→1}.
                    atStart = content.length() - 1 >= 0 ? content.length() - 1
                            : 0;
                    content += atName;
                    msgEditView.getEtContent().setText(content);
                    msgEditView.getEtContent().setSelection(content.length());
                    atEnd = atStart + atName.length();
                    atIndexs.put(atEnd, atStart);
                    break;

                // `photoName` was set when the camera was started; the shot goes through the same
                // scaling, storing and sending steps as `uploadPicture`.
                case Constants.REQUEST_TYPE_SELECT_PICTURE_FROM_CAMERA:
                    pictureId = StringUtils.getUUID();
                    File photo = new File(photoName);
                    createImage(photo.getPath());
                    XmppMsg item = createXmppMsg(null, ChatModel.TYPE_PICTURE);
                    db.insertInnerMessage(item);
                    appContext.getMessageManager().sendMessage(item);
                    break;
                case Constants.REQUEST_TYPE_COMMEONS:
                    // A chosen common phrase replaces the whole input text.
                    msgEditView.getEtContent().setText(data.getStringExtra("key_chat_commons"));
                    break;
            }

        }
    }

    @Override
    public void onLocationAttachmentClick() {

    }

    @Override
    public void onBusinessCardAttachmentClick() {

    }

    @Override
    public void onFacetimeAttachmentClick() {

    }

    /**
     * An intent with an action means the picker returned and `Bimp.drr` holds pictures to upload
     * on the executor. An intent without one switches a group chat (where `btnSettings` exists) to
     * a private chat with the given contact: the group state is cleared, the title and cache are
     * reset, and the history is reloaded.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent.getAction() != null) {
            if (!CollectionUtils.isEmpty(Bimp.drr)) {
                appContext.getExecutor().execute(uploadPicture);
            }
        } else {
            if (btnSettings != null) {
                listMsg.clear();
                adtChatMessage.notifyDataSetChanged();
                fName = intent.getStringExtra("key_contact_name");
                currentContactId = intent.getStringExtra("key_contact_id");
                fId = builder.buildFriendAccount(currentContactId);
                btnSettings.setVisibility(View.GONE);
                groupId = null;
                forumDTO = null;
                groupName = null;
                headerView.setTitle(fName);
                nativeUtils.getCurChatCache().put(fName, groupId);
                loadRecentMsg(null, loadMsgListener);
            }
        }
    }

    @Override
    public void onSendMessageClick(String words, int messageClassify) {
        if (!StringUtils.isValidInput(words)) {
            FoxToast.showWarning(FleafChatView.this,
                    R.string.warn_invalid_input, 1000);
        } else {
            // A contact whose trimmed id equals "10" skips the membership check; every other
            // contact needs `OperAuthorVerify` to pass.
            if (!"10".equals(builder.trimFriendId(currentContactId)) && !appContext.OperAuthorVerify()) {
                UIhelper.showJoinClassDialog(FleafChatView.this, null);
            } else {
                XmppMsg xMsg = createXmppMsg(words, messageClassify);
                db.insertInnerMessage(xMsg);
                if (xMsg != null) {
                    chatModel.sendMessage(xMsg, fId, 0);
                }
            }
        }
    }

    /**
     * Decodes the image, rotates it by the degree read from the file, and scales it down to
     * `normalWidth` only when it is wider. For example, a 3000 px wide photo is scaled to
     * `normalWidth`, while a narrower one is kept as it is. The copy goes to the picture directory
     * and a `thumbWidth` thumbnail goes to the thumbnail directory, both named `pictureId` plus
     * the original extension. `attachmentPath` and `thumbPath` are left pointing at them.
     */
    private void createImage(String originalPath) {
        Bitmap originPic = BitmapFactory.decodeFile(originalPath);
        int degree = PhoneUtils.readPictureDegree(originalPath);
        if (degree != 0) {
            originPic = BitmapUtils.rotateBitmap(originPic, degree);
        }
        Bitmap picture;
        if (originPic.getWidth() > normalWidth) {
            picture = BitmapUtils.zoomByWidth(originPic, normalWidth);
            originPic.recycle();
        } else
            picture = originPic;
        String imagePath = Constants.buildPicturePath();
        String imageName = (pictureId + "." + FileUtils
                .getExt(originalPath));
        attachmentPath = imagePath + imageName;
        BitmapUtils.persistImageToSdCard(imagePath, imageName, picture);
        imagePath = Constants.buildThumbPicturePath();
        Bitmap thumbPicture = BitmapUtils.zoomByWidth(picture, thumbWidth);
        thumbPath = imagePath + imageName;
        BitmapUtils.persistImageToSdCard(imagePath, imageName, thumbPicture);
        picture.recycle();
        thumbPicture.recycle();
    }

    /**
     * Builds an outgoing message for the current conversation. Type 2 also takes `mediaLength` and
     * `attachmentPath`, type 1 takes `attachmentPath` and `thumbPath`, and other types carry only
     * the text. The list append is posted to `handler`, so this can run off the main thread; the
     * returned message is not yet in `listMsg` when the method returns.
     */
    private XmppMsg createXmppMsg(String words, int messageClassify) {
        String uuid = StringUtils.getUUID();
        XmppMsg xmsg = new XmppMsg(uuid, uId, groupId, groupName, fId, words,
                new Date(), 1, 0,
                -1, messageClassify);
        xmsg.setUserName(fName);
        switch (messageClassify) {
            case 2:
                xmsg.setLength(mediaLength);
                xmsg.setLocalPath(attachmentPath);
                break;
            case 1:
                xmsg.setLocalPath(attachmentPath);
                xmsg.setThumbPath(thumbPath);
                break;
        }
        if (atIndexs.size() > 0) {
            atIndexs.clear();
        }
        handler.obtainMessage(VIEW_STATE_ADD_MESSAGES_BOTTOM, xmsg).sendToTarget();
        return xmsg;
    }

    /**
     * Touching a message that is not playing records its row and starts a download. The downloader
     * answers through `statusChanged`, whose PENDING and FINISHED cases lead to `playAudio`.
     * Touching the message that is playing stops it.
     */
    private void playVoice(XmppMsg item, int pos) {
        if (!item.isPlayAudio()) {
            currentAudioPlayChatMessageIndex = pos;
            DownLoaderProxy.getDownloader(FleafChatView.this).start(item);
        } else {
            stopAudio(item);
        }
    }

    /**
     * Stops the previous voice and plays the selected row with a new player; on completion the
     * row's playing flag is reset. If playback throws, the flag stays false and nothing is shown.
     */
    private void playAudio() {
        if (currentAudioPlayChatMessageIndex != -1) {
            final XmppMsg chatMessageItem = listMsg
                    .get(currentAudioPlayChatMessageIndex);
            stopAudio(preVoice);
            preVoice = chatMessageItem;
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopAudio(chatMessageItem);
                }
            });
            try {
                PhoneUtils.playAudio(mediaPlayer, chatMessageItem.getLocalPath());
                chatMessageItem.setPlayAudio(true);
                adtChatMessage.notifyDataSetChanged();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The player is released and nulled so that the next `playAudio` always builds a fresh one; a
     * null `voice` skips the flag reset and redraw.
     */
    private void stopAudio(XmppMsg voice) {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.seekTo(0);
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (voice != null) {
            voice.setPlayAudio(false);
            adtChatMessage.notifyDataSetChanged();
        }
    }

    /**
     * Pixel offset for `setSelectionFromTop` after earlier messages are prepended: the row at
     * position `count` is placed 30 px above the list's top.
     */
    private int prefItemOffet = -30;

    /**
     * Prepends an older page ahead of the current rows; an empty page just ends the refresh
     * indicator.
     */
    private BaseTask.TaskListener<List<XmppMsg>> loadEarlyMsgListener = new BaseTask.TaskListener<List<XmppMsg>>() {
        @Override
        public void onSucess(List<XmppMsg> result) {
            if (result.size() == 0)
                lvMessages.refreshingDataComplete();
            else {
                listMsg.addAll(0, result);
                onEarlyChatMessageLoadSuccess(result.size());
            }
        }

        @Override
        public void onFailed(AlbumConnectException exception) {

        }
    };

    /**
     * Description: 加载早期聊天信息成功
     *
     * @param count 增加的记录数
     */
    private void onEarlyChatMessageLoadSuccess(int count) {
        lvMessages.refreshingDataComplete();
        adtChatMessage.notifyDataSetChanged();
        lvMessages.setSelectionFromTop(count, prefItemOffet);
    }

    /**
     * Pull-to-refresh loads messages relative to the oldest row's time; an empty list ends the
     * refresh at once.
     */
    @Override
    public void refreshingData(RefreshListView view) {
        if (listMsg.size() == 0) {
            lvMessages.refreshingDataComplete();
            return;
        }
        loadRecentMsg(listMsg.get(0).getTranstime(), loadEarlyMsgListener);
    }

    @Override
    public void loadMoreData(RefreshListView view) {

    }

    private ChatModel chatModel;
    private BaseTask<Void, List<XmppMsg>> loadMsgTask;
    private String tempId;
    /**
     * Updates the progress bar of the downloading row when it is on screen. A `listMsg` index
     * becomes a child index by subtracting the first visible position and adding `headerCount`.
     * For example, index 10 with first visible position 8 gives child 3.
     */
    private Runnable updateProgress = new Runnable() {
        @Override
        public void run() {
            String curId = DownLoaderProxy.getDownloader(FleafChatView.this).getDownloadId();
            XmppMsg msg = getCurMsg(curId);
            int index = listMsg.indexOf(msg);
            int vis = lvMessages.getFirstVisiblePosition();
            int viewIndex = index - vis + headerCount;
            View view = lvMessages.getChildAt(viewIndex);
            if (view != null) {
                ProgressBar pb = (ProgressBar) view.findViewById(R.id.progress);
                if (pb != null) {
                    pb.setVisibility(View.VISIBLE);
                    pb.setMax(100);
                    pb.setProgress(msg.getProgress());
                }
            }
        }
    };

    /**
     * The stored copy is kept, so the server's receipt can mark it sent; it is marked -1 and sent
     * again with flag 1.
     */
    private void doResendMsg(XmppMsg item) {
        db.updateSendMessageStatus(item.getUuid(), null, -1);
        item.setSendStatus(-1);
        chatModel.sendMessage(item, fId, 1);
        adtChatMessage.notifyDataSetChanged();
    }

    /**
     * 判断当前用户是否被踢出或者群被解散
     */
    private void doGroupRemoveAction(XmppMsg xmppMsg) {
        if (xmppMsg.getSys() > 0
                && (SysType.GROUP_REMOVE.getSysTypeValue().equals(
                xmppMsg.getSysType()) || SysType.GROUP_MEM_REMOVE
                .getSysTypeValue().equals(xmppMsg.getSysType()))) {
            FoxToast.showToast(appContext, xmppMsg.getMessage(), Toast.LENGTH_SHORT);
            if (!TextUtils.isEmpty(xmppMsg.getExtras())) {
                finish();
            }
        } else if (xmppMsg.getSys() > 0
                && SysType.GROUP_NAME_CHANGE.getSysTypeValue().equals(
                xmppMsg.getSysType()) && headerView != null) {
            if (StringUtils.isNotBlank(xmppMsg.getGroupName())) {
                headerView.setTitle(xmppMsg.getGroupName());
            }
        }
    }

    /**
     * 选择群成员@
     */
    private void gotoGroupMembers() {
        Intent intent = new Intent(FleafChatView.this,
                GroupMemberActivity.class);
        Bundle b = new Bundle();
        b.putLong("Id", forumDTO.getId());
        b.putLong("FieldId", forumDTO.getFieldId());
        b.putString("ForumRole", forumDTO.getMemberType());
        b.putBoolean("ForumFlag", forumDTO.getFieldId() != 3);
        b.putString("groupName", forumDTO.getName());
        intent.putExtras(b);
        intent.setAction(InputAction.ACTION_AT.getActionValue());
        startActivityForResult(intent, REQUEST_MEMBER);
    }

    /**
     * The adapter's argument contract: `ACTION_1` and `ACTION_3` pass (`XmppMsg`, `Integer`
     * position), and `ACTION_2` passes the `XmppMsg` to resend. @ mentions are only offered in
     * group mode.
     */
    @Override
    public void onInputListener(InputAction action, Object... args) {
        switch (action) {
            case ACTION_AT:
                if (forumDTO != null)
                    gotoGroupMembers();
                break;
            case ACTION_1:// 播放语音
                XmppMsg item = (XmppMsg) args[0];
                int pos = (int) args[1];
                playVoice(item, pos);
                break;
            case ACTION_2:// 重发消息
                XmppMsg msg = (XmppMsg) args[0];
                doResendMsg(msg);
                break;
            case ACTION_3:// 下载文件
                XmppMsg msgItme = (XmppMsg) args[0];
                int position = (int) args[1];
                download(msgItme, position);
                break;
        }
    }

    /**
     * Starts the download; progress and the result come back through `statusChanged`.
     */
    private void download(final XmppMsg item, final int position) {
        DownLoaderProxy.getDownloader(FleafChatView.this).start(item);
    }

    /**
     * Converts a `listMsg` index into a `ListView` position by adding `headerCount`, and checks it
     * against the visible range. For example, index 4 becomes position 5, which counts as visible
     * when positions 3 to 9 are shown.
     */
    private boolean needNotify(int index) {
        int lastVisPos = lvMessages.getLastVisiblePosition();
        int firstVisPos = lvMessages.getFirstVisiblePosition();
        return (headerCount + index) <= lastVisPos
                && (headerCount + index) >= firstVisPos;
    }

    /**
     * Number of list rows ahead of the first message, used for every index-to-position conversion.
     */
    private int headerCount = 1;


    /**
     * `args[0]` is the status; for PENDING and FINISHED, `args[1]` is the message, and for RUNNING
     * it is the percent done. Type 2 (voice) messages are played; other types are opened or have
     * their local path stored.
     */
    @Override
    public void statusChanged(Object... args) {
        OperatingStatus status = (OperatingStatus) args[0];
        switch (status) {
            // On PENDING, a voice message is played straight away and any other file is opened
            // with `FileUtils.openFile`; an open failure queues a warning.
            case PENDING:
                final XmppMsg xMsg = (XmppMsg) args[1];
                if (2 == xMsg.getMessageType()) {
                    currentAudioPlayChatMessageIndex = listMsg.indexOf(xMsg);
                    if (xMsg != null) {
                        handler.sendEmptyMessage(VIEW_STATE_VOICE_DOWNLOAD_SUCCESS);
                    }
                } else {
                    try {
                        FileUtils.openFile(xMsg.getLocalPath(), this);
                    } catch (Exception e) {
                        sendErrorMessage(getString(R.string.ex_file_not_open));
                    }
                }
                break;
            case RUNNING:
                // Progress is stored on the listed message whose uuid matches the downloader's
                // current id, and the bar is only redrawn when that row is visible.
                int progress = (int) args[1];
                String curId = DownLoaderProxy.getDownloader(this).getDownloadId();
                XmppMsg msg = getCurMsg(curId);
                msg.setProgress(progress);
                int index = listMsg.indexOf(msg);
                if (needNotify(index))
                    handler.post(updateProgress);
                break;
            case ERRED:
                sendErrorMessage(getString(R.string.ex_file_download_fail));
                break;
            // Both branches resolve the local path from the message name under the audio directory
            // and store it through `updateVoicePath`. An unresolvable name reports a failed
            // download and leaves the message unchanged.
            case FINISHED:
                XmppMsg xmsg = (XmppMsg) args[1];
                if (2 == xmsg
                        .getMessageType()) {
                    if (xmsg != null) {
                        currentAudioPlayChatMessageIndex = listMsg
                                .indexOf(xmsg);
                        String voicePath = resolveDownloadPath(xmsg.getName());
                        if (voicePath == null) {
                            sendErrorMessage(getString(R.string.ex_file_download_fail));
                            break;
                        }
                        xmsg.setLocalPath(voicePath);
                        db.updateVoicePath(xmsg.getUuid(), voicePath);
                    }
                    handler.sendEmptyMessage(VIEW_STATE_VOICE_DOWNLOAD_SUCCESS);
                } else {
                    if (xmsg != null) {
                        String localPath = resolveDownloadPath(xmsg.getName());
                        if (localPath == null) {
                            sendErrorMessage(getString(R.string.ex_file_download_fail));
                            break;
                        }
                        xmsg.setProgress(100);
                        xmsg.setLocalPath(localPath);
                        db.updateVoicePath(xmsg.getUuid(), localPath);
                        handler.sendEmptyMessage(VIEW_STATE_FILE_DOWNLOAD_END);
                    }
                }
                break;
        }
    }

    /**
     * Returns base plus name only when the canonical target lies inside the canonical base
     * directory. For example, "a.amr" stays inside and is returned, while "../x" resolves outside
     * and yields null, as does an `IOException`. The separator added to the base keeps a sibling
     * directory whose name merely starts with the base name from matching.
     */
    private String resolveDownloadPath(String name) {
        String basePath = Constants.buildAudioPath();
        String path = basePath + name;
        try {
            String base = new File(basePath).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            if (target.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
                return path;
            }
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Linear search of `listMsg` by uuid; returns null when no listed message matches, for example
     * after the conversation has been switched.
     */
    private XmppMsg getCurMsg(String uuid) {
        for (Iterator<XmppMsg> iterator = listMsg.iterator(); iterator
                .hasNext(); ) {
            XmppMsg msg = iterator.next();
            if (msg.getUuid().equals(uuid)) {
                return msg;
            }
        }
        return null;
    }

}
