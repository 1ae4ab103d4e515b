/*
 * Lets the user pick a recent conversation to forward a message to, then opens the chat screen
 * with that message. onCreate reads the XmppMsg extra "ForwardContent", builds the title bar and a
 * list header holding a search box and two shortcuts to the contacts and group screens, and loads
 * recent conversations from the local XMPP store through a BaseTask. That result replaces `datas`,
 * which ChatContactsAdapter draws. Tapping a row opens a confirm dialog, and confirming starts
 * FleafChatView with the forwarded message and the chosen person or forum, then finishes.
 * Runnables submitted to the app executor fetch contacts and forums into AppContext and report
 * back through MyHandler, which holds the activity only weakly.
 */
package cn.teldebex.xiaoxin.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.tweet.exception.TweetException;
import cn.teldebex.tweet.service.TweetService;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.task.BaseTask;
import cn.teldebex.xiaoxin.dialog.FoxConfirmDialog;
import cn.teldebex.xiaoxin.dialog.SearchDialog;
import cn.teldebex.xiaoxin.entity.ServiceBuilder;
import cn.teldebex.xiaoxin.manager.dto.ForumDTO;
import cn.teldebex.xiaoxin.manager.dto.PmClassifyDTO;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.model.ContactGroup;
import cn.teldebex.xiaoxin.model.ConversionContact;
import cn.teldebex.xiaoxin.model.User;
import cn.teldebex.xiaoxin.service.xmpp.XmppDbTool;
import cn.teldebex.xiaoxin.service.xmpp.XmppMsg;
import cn.teldebex.xiaoxin.utils.DBContactsHelper;
import cn.teldebex.xiaoxin.utils.NativeUtils;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.RefreshListView;

import com.cysano.foxdb.core.FoxDB;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.metroui.widget.RotateImageView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lidroid.xutils.db.DbUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 转发消息界面
 * 
 */
public class ForwardActivity extends FoxIocActivity implements RefreshListView.OnTaskDoingListener {

    /**
     * Codes for MyHandler. The error code shows the title bar again, the contacts code builds the
     * search items, and every code then ends the list's refresh state and hides its header.
     */
    private static final int REQUEST_DATAS_ERROR = 0;

    private static final int REQUEST_DATAS_SUCCESS = 1;
    private static final int REQUEST_MORE_DATAS_SUCCESS = 2;
    private static final int LOAD_CONTACT_SUCCESS = 3;

    /**
     * Page size passed to loadPmClassify. A page holding LIMIT - 1 or more items counts as a sign
     * that more exist: 15 returned sets the more-data flag, 10 clears it.
     */
    private static final int LIMIT = 15;
    /**
     * Type strings checked against PmClassifyDTO and XmppMsg types. "message" and "notice" entries
     * are dropped by filterDatas, and "forum" picks the group avatar in the forward dialog.
     */
    private static final String TYPE_MESSAGE = "message";
    private static final String TYPE_NOTICE = "notice";
    private static final String TYPE_FORUM = "forum";
    private static final String TYPE_PERSON = "person";

    @ViewInject(id = R.id.listView)
    public RefreshListView mListView;

    @ViewInject(id = R.id.searchListView)
    public ListView searchListView;

    @Inject
    private TweetService tweetService;

    @Inject
    public HttpUtils httpUtils;

    private AppContext appContext;
    @ViewInject(id = R.id.tv_list_title)
    public TextView tvListTitle;

    private BitmapManager bitmapManager;
    /**
     * The message being forwarded, or null when the intent has no extras. It is passed on
     * unchanged to every next screen: contacts, groups, chat and the search dialog.
     */
    private XmppMsg forwardContent;

    /**
     * Id of the logged-in host user, used as the key for contact groups cached in the local
     * database.
     */
    private String uid;
    private XmppDbTool xdb;
    private DbUtils db;

    private View listHeaderView;
    private TextView tvContacts;
    private TextView tvGroup;
    /**
     * Created when the activity is constructed, so it posts to that thread's looper. The
     * background runnables use it to get back to the UI.
     */
    private MyHandler mHandler = new MyHandler(this);
    /**
     * Written by the page-loading runnables and read by showFooterView. showFooterView runs once
     * in onCreate while this is still false, so the footer starts in the "no more data" state.
     */
    private boolean isExistMoreData = false;
    /**
     * Backing list for the adapter. It is replaced as a whole by loadMsgListener, and the id of
     * its last item is the cursor for the next page in requestMoreDatasTask.
     */
    private ArrayList<XmppMsg> datas = new ArrayList<XmppMsg>();
    private ChatContactsAdapter adapter;
    private FoxConfirmDialog forwardDialog;
    private BaseTask<Void, List<XmppMsg>> loadMsgTask;
    private HeaderView headerView;
    private RotateImageView headerBack;
    private LayoutInflater inflater;
    private SearchDialog searchDialog;
    private View headerViewLayout;
    
    /**
     * Receives the conversations loaded by loadRecentMsg. It ends the list refresh and replaces
     * the rows. A failure is ignored.
     */
    private BaseTask.TaskListener<List<XmppMsg>> loadMsgListener = new BaseTask.TaskListener<List<XmppMsg>>() {

        @Override
        public void onSucess(List<XmppMsg> result) {
            mListView.refreshingDataComplete();
            // An empty result keeps whatever rows were shown before.
            if (result.size() > 0) {
                datas.clear();
                datas.addAll(result);
                adapter.notifyDataSetChanged();
            }

        }

        @Override
        public void onFailed(AlbumConnectException exception) {

        }
    };

    /**
     * Loads the first page of classified private messages from the server with both cursors at 0.
     * It filters the page and posts it to MyHandler.
     */
    private Runnable requesDatasTask = new Runnable() {

        @Override
        public void run() {
            try {
                isExistMoreData = false;
                ArrayList<PmClassifyDTO> tempPmClassify = tweetService.loadPmClassify(appContext.getHost().getId(),
                        LIMIT, 0L, 0L, appContext);
                // A null or empty page is reported as REQUEST_DATAS_ERROR, which brings the title
                // bar back.
                if (tempPmClassify != null && tempPmClassify.size() > 0) {
                    if (tempPmClassify.size() > LIMIT - 1) {
                        isExistMoreData = true;
                    } else {
                        isExistMoreData = false;
                    }

                    // The more-data flag is set from the raw page size before filtering, so
                    // removed message and notice entries do not hide a further page.
                    filterDatas(tempPmClassify);

                    // The filtered page travels in msg.obj.
                    Message msg = new Message();
                    msg.what = REQUEST_DATAS_SUCCESS;
                    msg.obj = tempPmClassify;
                    mHandler.sendMessage(msg);
                } else {
                    isExistMoreData = false;
                    mHandler.sendEmptyMessage(REQUEST_DATAS_ERROR);
                }

            } catch (TweetException e) {
                e.printStackTrace();
            } catch (HttpException e) {
                isExistMoreData = false;
                mHandler.sendEmptyMessage(REQUEST_DATAS_ERROR);
                e.printStackTrace();
            }
        }
    };

    /**
     * Loads the next page, using the id of the last row in datas as the cursor (the fourth
     * argument). With no rows, nothing is requested and no message is sent.
     */
    private Runnable requestMoreDatasTask = new Runnable() {

        @Override
        public void run() {
            try {
                isExistMoreData = false;
                if (datas != null && datas.size() > 0) {
                    ArrayList<PmClassifyDTO> tempPmClassify = tweetService.loadPmClassify(appContext.getHost().getId(),
                            LIMIT, 0L, datas.get(datas.size() - 1).getId(), appContext);
                    if (tempPmClassify != null && tempPmClassify.size() > 0) {
                        if (tempPmClassify.size() > LIMIT - 1) {
                            isExistMoreData = true;
                        } else {
                            isExistMoreData = false;
                        }

                        filterDatas(tempPmClassify);
                        Message msg = new Message();
                        msg.what = REQUEST_MORE_DATAS_SUCCESS;
                        msg.obj = tempPmClassify;
                        mHandler.sendMessage(msg);
                    } else {
                        isExistMoreData = false;
                        mHandler.sendEmptyMessage(REQUEST_DATAS_ERROR);
                    }
                }
            } catch (TweetException e) {
                isExistMoreData = false;
                mHandler.sendEmptyMessage(REQUEST_DATAS_ERROR);
                e.printStackTrace();
            } catch (HttpException e) {
                isExistMoreData = false;
                mHandler.sendEmptyMessage(REQUEST_DATAS_ERROR);
                e.printStackTrace();
            }
        }
    };

    /**
     * Uses the contact groups cached in the database for this uid if there are any: it publishes
     * them to AppContext and signals LOAD_CONTACT_SUCCESS. Otherwise it falls back to fetching
     * them over HTTP.
     */
    private Runnable constructContactsTask = new Runnable() {

        @Override
        public void run() {
            List<ContactGroup> list = DBContactsHelper.getInstance().findAll(db, uid);
            if (list != null && list.size() > 0) {
                appContext.setGroupList(list);
                mHandler.sendEmptyMessage(LOAD_CONTACT_SUCCESS);
            } else {
                loadContactsData();
            }
        }
    };
    /**
     * Fetches the host's forum list and stores it in AppContext only when it is non-empty. Errors
     * are only printed, so the list stays null and constructContacts will try again.
     */
    private Runnable loadForumDataTask = new Runnable() {

        @Override
        public void run() {
            ArrayList<ForumDTO> tempDatas;
            try {
                tempDatas = tweetService.loadForumList(appContext.getHost().getId(), ForwardActivity.this);
                if (tempDatas != null && tempDatas.size() > 0) {
                    appContext.setForumList(tempDatas);
                }
            } catch (TweetException e) {
                e.printStackTrace();
            } catch (HttpException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Builds the receivers-by-group URL from the HTTP host and the host user's id, downloads the
     * JSON and parses it with the class for the host's role. The checks run teacher, then parent,
     * then student, and any other role leaves the list null so nothing is stored.
     */
    private Runnable loadContactsDataTask = new Runnable() {

        @Override
        public void run() {
            String url;
            List<ContactGroup> list = null;
            try {
                url = httpUtils.formatUrl(httpUtils.getHost() + "xiaoxun/services/lexin/pm/"
                        + appContext.getHost().getId() + "/receivers/group/classify", null);
                String data = httpUtils.httpGetForString(appContext, url);

                Gson gson = new Gson();
                if (appContext.getHost().isTeacher()) {
                    list = gson.fromJson(data, ConversionContact.TeacherContact.class).getExGroups();
                } else if (appContext.getHost().isParent()) {
                    list = gson.fromJson(data, ConversionContact.ParentContact.class).getExGroups();
                } else if (appContext.getHost().isStudent()) {
                    list = gson.fromJson(data, ConversionContact.StudentContact.class).getExGroups();
                }

                // The handler is signalled before the database save, so search items are built
                // from AppContext without waiting for the write. The saved copy under uid is what
                // constructContactsTask reads on later runs.
                if (list != null) {
                    appContext.setGroupList(list);
                    mHandler.sendEmptyMessage(LOAD_CONTACT_SUCCESS);
                    DBContactsHelper.getInstance().save(db, list, uid);
                }
            } catch (HttpException e) {

                e.printStackTrace();
            } catch (JsonSyntaxException e) {

                e.printStackTrace();
            }
        }
    };

    /**
     * Its trimFriendId turns an XMPP friend id into the form compared with "10" and used for
     * avatar URLs and contact ids.
     */
    private ServiceBuilder builder = new ServiceBuilder();

    /**
     * initHeaderView must run before the list setup, because it creates listHeaderView, tvContacts
     * and tvGroup, which are added to the list and given listeners below.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forward_contacts_layout);

        // 获取头组件
        headerViewLayout = findViewById(R.id.header_view);

        appContext = (AppContext) getApplication();
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        bitmapManager = new BitmapManager(BitmapFactory.decodeResource(this.getResources(),
                R.drawable.hw_photo_default));
        // 初始化头部组件
        initHeaderView(savedInstanceState);
        // 初始化Xutils数据库
        uid = appContext.getHost().getId();
        // Opens the app database whose contact cache the contact runnables read and write.
        db = FoxDB.create(this, Constants.DB_NAME, Constants.DB_VERSION);
        Bundle b = getIntent().getExtras();
        if (b != null) {
            // forwardContent stays null when the activity is started without extras.
            forwardContent = (XmppMsg) b.getSerializable("ForwardContent");
        }

        // 显示ListView的FootView
        showFooterView();

        // The list header is added as not selectable, yet it still takes up list positions, which
        // the click listener subtracts. It is added before setAdapter, as older ListView versions
        // require.
        adapter = new ChatContactsAdapter();
        mListView.addHeaderView(listHeaderView, null, false);
        mListView.showHeaderView();
        mListView.startLoadingAnimation();
        mListView.setOnTaskDoingListener(this);
        mListView.setOnItemClickListener(new mOnItemClickListener());
        mListView.setAdapter(adapter);
        // Loads recent conversations from the local XMPP store. It does not go to the server.
        requesDatas();
        tvContacts.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 转发页面，全部联系人
                gotoContactsView();
            }
        });
        tvGroup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 转发页面，按组分类的联系人
                gotoGroupsView();
            }
        });
    }

    /**
     * Hands the forwarded message and the "forward_view" flag to ContactsActivity, then finishes
     * so Back does not return here.
     */
    private void gotoContactsView() {
        Intent intent = new Intent(this, ContactsActivity.class);
        Bundle b = new Bundle();
        b.putString("ViewFlag", "forward_view");
        b.putSerializable("ForwardContent", forwardContent);
        intent.putExtras(b);
        startActivity(intent);
        finish();
    }

    /**
     * Same hand-off as gotoContactsView, but to the grouped contact screen.
     */
    private void gotoGroupsView() {
        Intent intent = new Intent(this, StudentsGroupActivity.class);
        Bundle b = new Bundle();
        b.putString("ViewFlag", "forward_view");
        b.putSerializable("ForwardContent", forwardContent);
        intent.putExtras(b);
        startActivity(intent);
        finish();
    }

    /**
     * Sets up the title bar with the forward title and a back button that closes the activity,
     * then builds the list header.
     */
    private void initHeaderView(Bundle savedInstanceState) {
        // 初始化头部组件
        headerView = new HeaderView(this);
        headerView.onCreate(savedInstanceState);
        headerView.setTitle(R.string.header_title_forward);

        // 返回按钮
        headerBack = headerView.getRivBack();
        headerBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 回退
                ForwardActivity.this.finish();
            }
        });

        // 初始化搜索框
        initSearchView();
    }

    /**
     * 初始化搜索组件
     */
    private void initSearchView() {
        // 获取ListView的头组件
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 初始化头组件
        listHeaderView = inflater.inflate(R.layout.forward_contacts_list_headerview, null);
        tvContacts = (TextView) listHeaderView.findViewById(R.id.tv_contacts);
        tvGroup = (TextView) listHeaderView.findViewById(R.id.tv_group);
        LinearLayout searchLayout = (LinearLayout) listHeaderView.findViewById(R.id.search_layout);
        View view = inflater.inflate(R.layout.widget_search, null);
        // 显示搜索框
        EditText etSearch = (EditText) view.findViewById(R.id.et_search_keyword);
        // Not focusable, so tapping does not open the keyboard in the list header. The click opens
        // SearchDialog instead.
        etSearch.setFocusable(false);
        etSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog is created once and reused. The activity and the contacts-loading
                // listener are attached again on every tap.
                if (searchDialog == null) {
                    searchDialog = new SearchDialog(ForwardActivity.this, mHandler, appContext,
                            "forward_view", null, forwardContent);
                }

                searchDialog.setActivity(ForwardActivity.this, false);
                searchDialog.setLoadContactsListener(new SearchDialog.LoadContactsListener() {

                    @Override
                    public void onLoadContactsListener() {
                        // When the search dialog needs contacts, they are loaded into AppContext.
                        constructContacts();
                    }
                });

                // The title bar is hidden while searching. showTitleBar, which makes it visible
                // again, is called from MyHandler on REQUEST_DATAS_ERROR.
                hidenTitleBar();
                searchDialog.show();
            }
        });

        searchLayout.addView(view);

    }

    private void hidenTitleBar() {
        if (headerViewLayout != null) {
            headerViewLayout.setVisibility(View.GONE);
        }
    }

    private void showTitleBar() {
        if (headerViewLayout != null) {
            headerViewLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Gets the XmppDbTool lazily on the background side, queries the conversations of the current
     * XMPP account, and hands the list to the given listener.
     */
    private void loadRecentMsg(BaseTask.TaskListener<List<XmppMsg>> listener) {
        loadMsgTask = new BaseTask<Void, List<XmppMsg>>(this) {

            @Override
            protected List<XmppMsg> doInBackground(Void... params) {
                if (xdb == null) {
                    xdb = XmppDbTool.getInstance(ForwardActivity.this);
                }

                return xdb.selectConversations(NativeUtils.getInstance(appContext).getXmppAccountId());
            }

        };
        loadMsgTask.setTaskListener(listener);
        loadMsgTask.execute();
    }

    private void requesDatas() {
        loadRecentMsg(loadMsgListener);
    }

    /**
     * Fetches the next page on the shared executor. The result comes back through MyHandler.
     */
    private void requestMoreDatas() {
        appContext.getExecutor().execute(requestMoreDatasTask);
    }

    /**
     * Starts the contacts load only when AppContext holds no more contact items than pm classify
     * entries. It also loads forums if none are cached. It always returns false.
     */
    private boolean constructContacts() {

        if (appContext.GetContactItemlist().size() <= appContext.getPmClassifyList().size()) {
            appContext.getExecutor().execute(constructContactsTask);
        }

        // 加载论坛数据
        if (appContext.getForumList() == null)
            loadForumData();

        return false;

    }

    private void loadForumData() {
        appContext.getExecutor().execute(loadForumDataTask);
    }

    private void loadContactsData() {
        appContext.getExecutor().execute(loadContactsDataTask);
    }

    /**
     * Walks backwards so that removing index i does not shift entries that have not been visited
     * yet. It stops at the first empty type, seen from the end. For example, types [message,
     * forum, "", notice] lose only the notice: index 2 stops the loop and index 0 stays.
     */
    private void filterDatas(ArrayList<PmClassifyDTO> tempPmClassify) {
        int pmcSize = tempPmClassify.size();
        for (int i = pmcSize - 1; i > -1; i--) {
            String type = tempPmClassify.get(i).getType();
            if (StringUtils.isEmpty(type)) {
                break;
            }
            if (TYPE_MESSAGE.equals(type) || TYPE_NOTICE.equals(type)) {
                tempPmClassify.remove(i);
            }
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

    /**
     * Pull-to-refresh only ends the refresh animation. No data is reloaded.
     */
    @Override
    public void refreshingData(RefreshListView view) {
        mListView.refreshingDataComplete();
    }

    /**
     * Scrolling to the footer requests the next page.
     */
    @Override
    public void loadMoreData(RefreshListView view) {
        requestMoreDatas();
    }

    /**
     * Shows the load-more footer when more data is flagged. Otherwise it marks the list as
     * complete.
     */
    private void showFooterView() {
        if (isExistMoreData) {
            mListView.setExistMoreData(true);
            mListView.loadMoreDataComplete();
        } else {
            mListView.noMoreDataToBeLoaded();
        }
    }

    /**
     * Holds the activity through a WeakReference, so queued messages do not keep a finished
     * activity alive. Messages that arrive after it is collected are dropped.
     */
    static class MyHandler extends Handler {

        WeakReference<ForwardActivity> reference = null;

        public MyHandler(ForwardActivity activity) {
            reference = new WeakReference<ForwardActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ForwardActivity activity = reference.get();
            // 界面已被回收时不再处理
            if (activity == null) {
                return;
            }

            switch (msg.what) {
            case REQUEST_DATAS_ERROR:
                activity.showTitleBar();
                break;
            case REQUEST_DATAS_SUCCESS:

                break;
            case REQUEST_MORE_DATAS_SUCCESS:

                break;
            case LOAD_CONTACT_SUCCESS:
                activity.appContext.initContactSearchItems();
                break;
            }
            // Runs for every code, including ones no case matches: it ends the refresh state and
            // hides the list header.
            activity.mListView.refreshingDataComplete();
            activity.mListView.hideHeaderView();
        }
    }

    /**
     * Draws one row per conversation in datas, with its name, avatar and a role-coloured banner.
     * Item ids are just the positions.
     */
    class ChatContactsAdapter extends BaseAdapter {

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
                convertView = inflater.inflate(R.layout.item_forward_layout, null);
                holder = new ViewHolder();

                holder.img_hw_photo = (ImageView) convertView.findViewById(R.id.img_hw_photo);
                holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                holder.identityBanner = convertView.findViewById(R.id.item_interaction_owner);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // initFrom reads res to resolve the banner colours, so it is set on every bind, before
            // initFrom is called.
            holder.res = ForwardActivity.this.getResources();
            XmppMsg msg = datas.get(position);
            holder.initFrom(msg);
            // An empty group id means a one-to-one conversation. Friend id "10" (after trimming)
            // shows a fixed name, any other shows the user name, and group conversations show the
            // group name.
            if (StringUtils.isEmpty(msg.getGroupId())) {
                if ("10".equals(builder.trimFriendId(msg.getFriendid()))) {
                    holder.tv_name.setText("小秘书");
                } else {
                    holder.tv_name.setText(msg.getUserName());
                }
            } else {
                holder.tv_name.setText(msg.getGroupName());
            }

            // Group rows get a fixed forum icon. Person rows load a remote avatar keyed by the
            // trimmed friend id.
            if (!StringUtils.isEmpty(datas.get(position).getGroupId())) {
                holder.img_hw_photo.setImageResource(R.drawable.forum_group_icon);
            } else {
                bitmapManager.loadAvatarBitmap(
                        appContext,
                        Constants.buildLoadAvatarUrl(httpUtils.getHost() + "xiaoxun/",
                                builder.trimFriendId(msg.getFriendid())), builder.trimFriendId(msg.getFriendid()),
                        "HWReceiver", holder.img_hw_photo);
            }

            return convertView;
        }

    }

    /**
     * Caches the row views. res must be set before initFrom is called.
     */
    static class ViewHolder {
        private ImageView img_hw_photo;
        private TextView tv_name;

        public View identityBanner;

        public Resources res;

        /**
         * Colours the banner by the friend's role. An empty or unknown role, as getRole returns
         * for groups or unmatched ids, gets the group colour.
         */
        public void initFrom(XmppMsg item) {
            String role = getRole(item.getFriendid());
            if (null != identityBanner) {
                if ("student".equals(role)) {
                    identityBanner.setBackgroundColor(res.getColor(R.color.student_banner_color));
                } else if ("teacher".equals(role)) {
                    identityBanner.setBackgroundColor(res.getColor(R.color.teacher_banner_color));
                } else if ("parent".equals(role)) {
                    identityBanner.setBackgroundColor(res.getColor(R.color.parent_banner_color));
                } else {
                    identityBanner.setBackgroundColor(res.getColor(R.color.group_banner_color));
                }
            }
        }

        /**
         * Takes the part before "@" and looks it up only if it is all digits. It scans every
         * group's users in AppContext and returns the first match's role, or "" if none. For
         * example, "123@host" is matched against user id 123.
         */
        public String getRole(String friendid) {
            // 从固定变量中取出联系人信息
            List<ContactGroup> groupList = AppContext.getInstance().getGroupList();
            String[] ids = friendid.split("@");
            if (ids[0].matches("[0-9]*")) {
                long frienduid = Long.valueOf(ids[0]);
                // 在联系人中查找该用户的角色
                for (int i = 0; i < groupList.size(); i++) {
                    List<User> users = groupList.get(i).getList();
                    for (User user : users) {
                        if (user.getUserId() == frienduid) {
                            return user.getRole();
                        }
                    }
                }
            }
            return "";
        }

    }

    private class mOnItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions count the header views, so with one header, tapping position 1 selects
            // datas[0].
            int mposition = position - mListView.getHeaderViewsCount();
            final XmppMsg xmppMsg = datas.get(mposition);

            if (xmppMsg != null) {
                showForwardDialog(xmppMsg);
            }

        }

    }

    /**
     * Builds the confirm dialog showing the target's avatar and name. Forum-type messages get the
     * default group drawable instead of a remote avatar.
     */
    private void showForwardDialog(final XmppMsg xmppMsg) {
        forwardDialog = new FoxConfirmDialog(ForwardActivity.this, getResources().getString(
                R.string.dialog_forward_title_info), null);
        forwardDialog.hideContentTextView();
        forwardDialog.showAvatarImg();
        forwardDialog.setHasIconLayoutVisbile();
        ImageView iconImageView = forwardDialog.getAvatarIcon();
        TextView iconDescription = forwardDialog.getIconDescriptionView();
        if (TYPE_FORUM.equals(xmppMsg.getType())) {
            iconImageView.setBackgroundResource(R.drawable.avatar_group_default);

        } else {
            bitmapManager.loadAvatarBitmap(appContext,
                    Constants.buildLoadAvatarUrl(httpUtils.getHost() + "xiaoxun/", builder.trimFriendId(xmppMsg.getFriendid())),
                    builder.trimFriendId(xmppMsg.getFriendid()), "HWReceiver", iconImageView);
        }

        // Here a group is detected by the group id being null, not empty as in the adapter.
        if (xmppMsg.getGroupId() == null) {
            iconDescription.setText(xmppMsg.getUserName());
        } else {
            iconDescription.setText(xmppMsg.getGroupName());
        }

        forwardDialog.setOnPositiveButtonClickListener(new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The chat screen receives the same "forward_view" flag and forwarded message,
                // plus either the contact id and name or a ForumDTO.
                Intent intent = new Intent(ForwardActivity.this, FleafChatView.class);
                Bundle b = new Bundle();
                b.putString("ViewFlag", "forward_view");
                b.putSerializable("ForwardContent", forwardContent);
                intent.putExtras(b);

                // 区分个人会话与群组会话
                if (xmppMsg.getGroupId() == null) {
                    intent.putExtra("key_contact_id", builder.trimFriendId(xmppMsg.getFriendid()));
                    intent.putExtra("key_contact_name", xmppMsg.getUserName());
                    startActivity(intent);
                } else {
                    ForumDTO forumDTO = new ForumDTO();
                    String  groupId = xmppMsg.getGroupId();
                    // "42:7" gives id 42 and fieldId 7. A plain "42" gives id 42 and fieldId 3. A
                    // non-numeric part makes parseLong throw.
                    if(groupId.contains(":")){
                        String[] arry = groupId.split(":");
                        forumDTO.setId(Long.parseLong((arry[0])));
                        forumDTO.setFieldId(Long.parseLong( arry[1]));
                    }else{
                        forumDTO.setFieldId(3);
                        forumDTO.setId(Long.parseLong( groupId));
                    }  
                    forumDTO.setName(xmppMsg.getGroupName());
                    intent.putExtra("key_forum_dto", forumDTO);
                    startActivity(intent);
                }

                // Finishes after starting the chat, so Back skips this picker.
                finish();
            }

        }).setOnNegativeButtonClickListener(new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling only hides the dialog. The cancel listener below drops the field when
                // the dialog is cancelled.
                forwardDialog.hide();
            }

        }).setPositiveButtonText(R.string.sys_delete_now) // 设置按钮上的显示文本
                .setNegativeButtonText(R.string.sys_delete_cancel);
        forwardDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (forwardDialog != null) {
                    forwardDialog = null;
                }
            }
        });
        forwardDialog.show();
    }

    /**
     * Dismisses any open forward dialog so its window does not outlive the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (forwardDialog != null) {
            forwardDialog.dismiss();
            forwardDialog = null;
        }
    }

}
