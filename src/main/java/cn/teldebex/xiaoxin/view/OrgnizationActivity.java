/*
 * Shows the signed-in user's organisation tree as an expandable list and, depending on the
 * "ViewFlag" extra, lets the user browse profiles, pick people for a new group chat, add people to
 * an existing forum, or choose a contact to forward a message to. Network and database work runs
 * as Runnables on the application executor, and each one reports back by posting a message code to
 * ContactsHandler, which runs on the main thread and drives the list, dialogs and navigation.
 * groupList is the shared model: the tree load fills it with groups, a group click fetches that
 * group's users into it, and the check and member flags are written onto its User objects.
 * checkedCacheList and cacheCheckedPhotoMap hold the current selection and the avatar strip that
 * mirrors it.
 */
package cn.teldebex.xiaoxin.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.chat.core.entity.Conversation;
import cn.teldebex.chat.core.entity.MessageCount;
import cn.teldebex.tweet.exception.TweetException;
import cn.teldebex.tweet.service.TweetService;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.adapter.ContactExpLVAdapter;
import cn.teldebex.xiaoxin.album.tools.UIhelper;
import cn.teldebex.xiaoxin.dialog.FoxConfirmDialog;
import cn.teldebex.xiaoxin.dialog.SearchDialog;
import cn.teldebex.xiaoxin.manager.dto.ForumDTO;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.model.ContactGroup;
import cn.teldebex.xiaoxin.model.ContactItem;
import cn.teldebex.xiaoxin.model.ConversationItem;
import cn.teldebex.xiaoxin.model.Searchedfriend;
import cn.teldebex.xiaoxin.model.User;
import cn.teldebex.xiaoxin.service.xmpp.XmppMsg;
import cn.teldebex.xiaoxin.utils.DBContactsHelper;
import cn.teldebex.xiaoxin.utils.NativeUtils;
import cn.teldebex.xiaoxin.utils.UIUtils;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.LoadingDialog;
import cn.teldebex.xiaoxin.widget.RefreshExpListView;
import cn.teldebex.xiaoxin.widget.ViewType;

import com.cysano.foxdb.core.FoxDB;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.metroui.widget.RotateImageView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.db.DbUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

public class OrgnizationActivity extends FoxIocActivity implements RefreshExpListView.OnTaskDoingListener, ContactExpLVAdapter.OnRefreshCheckedListener {

    /**
     * Message codes posted to ContactsHandler. The values only need to differ from each other and
     * from 0, which the handler treats as a request to show the title bar again.
     */
    private static final int VIEW_LOAD_SUCCESS = 1;
    private static final int VIEW_LOAD_FAIL = -1;
    private static final int CREATE_FOURM_SUCCESS = 2;
    private static final int CREATE_FOURM_ERROR = 3;
    private static final int LOAD_CURRENT_MEMBERS_SUCCESS = 4;
    private static final int ADD_MEMBERS_SUCCESS = 5;
    private static final int ADD_MEMBERS_ERROR = 6;
    private static final int VIEW_LOAD_DB_FAIL = 7;
    private static final int VIEW_LOAD_GROUPMEMBER_FAIL = 8;
    private static final int VIEW_LOAD_GROUPMEMBER_SUCCESS = 9;

    @ViewInject(id = R.id.view_contacts_elv)
    private RefreshExpListView elvContacts;
    @ViewInject(id = R.id.view_contacts_group_top_iv)
    private ImageView ivContactTop;
    @ViewInject(id = R.id.view_contacts_group_top_tv)
    private TextView tvContactTop;
    @ViewInject(id = R.id.view_contacts_group_top_ll)
    private LinearLayout llContactTop;
    @ViewInject(id = R.id.loading)
    private ProgressBar ivLoading;
    @ViewInject(id = R.id.loading_box)
    private View vLoading;

    private AppContext appContext;
    @Inject
    private TweetService tweetService;
    /**
     * check_photo_layout holds the avatar strip of selected users, and addNewView is the
     * add-contact row. Both come from the list header inflated in createView, so they stay null
     * until that method runs.
     */
    private LinearLayout check_photo_layout, addNewView;
    private LayoutInflater inflater;
    private RelativeLayout rlNewfriends, rlNewgroups;
    /**
     * Created while the activity is constructed on the main thread, so its messages are handled
     * there; background tasks post to it instead of touching views directly.
     */
    private ContactsHandler contactsHandler = new ContactsHandler(this);
    private HeaderView headerView;
    private RotateImageView headerBack;
    private View headerViewLayout;
    private DbUtils db;
    /**
     * Mode taken from the "ViewFlag" extra. "group_view" selects people for a new group chat,
     * "group_members_view" and "group_info_view" add people to the forum in forumId, and
     * "forward_view" picks a recipient for forwardContent. Null or any other value means plain
     * browsing.
     */
    private String viewFlag;
    private ImageView applyImageView;
    private SearchDialog searchDialog;
    private XmppMsg forwardContent;
    /**
     * When true, browse mode hides both the add-friend action and the add-contact row.
     */
    private boolean isParent;
    private boolean isChecked;
    /**
     * True only in the modes where pull-to-refresh reloads the tree; createView sets it to false
     * for the selection modes.
     */
    private boolean isHeaderView = true;
    private FoxConfirmDialog forwardDialog;
    private int photoHWSize;
    private BitmapManager bitmapManager;
    @Inject
    public HttpUtils httpUtils;
    private String uid;
    private LoadingDialog dialogLoading;
    private ContactExpLVAdapter adtContact;
    private TextView tvAdd;
    /**
     * Forum that members are added to. Bundle.getLong gives 0 when the extra is absent.
     */
    private long forumId;
    /**
     * Index of the group whose users are being fetched. updateMember expands this group once they
     * arrive. Only one fetch runs at a time, so it matches the running task's own position.
     */
    private int clickpos;
    /**
     * Avatar views in the selection strip, keyed by the user id as a string so removeCheckedPhoto
     * can find the view to take out.
     */
    Map<String, ImageView> cacheCheckedPhotoMap = new HashMap<String, ImageView>();
    //全部好友
    private List<ContactGroup> groupList;
    /**
     * Users picked for the new group or for adding, in the order they were picked. Its size is
     * shown on the confirm button, and its ids are sent by the create and add tasks.
     */
    private ArrayList<User> checkedCacheList = new ArrayList<User>();
    /**
     * Ids of users already in the forum. It is filled by LOAD_CURRENT_MEMBERS_SUCCESS in the
     * add-member modes and stays null elsewhere.
     */
    private ArrayList<Long> cacheHasMembers = null;
    /**
     * Set on the main thread and cleared by LoadGroupMembersTask. It blocks a second group fetch.
     */
    private boolean isLoading = false;

    /**
     * Refreshes the new-friend badge whenever a message-received broadcast arrives while the
     * receiver is registered, from onCreate until onDestroy.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("cn.teldebex.Message.MESSAGE_RECEIVED".equals(intent.getAction())) {
                refreshApplyView(NativeUtils.getInstance(appContext).getMessageCount());
            }
        }
    };

    /**
     * Fetches the top level of the organisation tree from the server and stores it in groupList
     * without users. Users are fetched per group when that group is clicked.
     */
    private Runnable loadOrgTreeTask = new Runnable() {
        @Override
        public void run() {
            try {
                String url = OrgnizationActivity.this.httpUtils.formatUrl(OrgnizationActivity.this.httpUtils.getHost() + "xiaoxun/services/lexin/u/" + OrgnizationActivity.this.appContext.getHost().getId() + "/orgTree", null);
                String data = OrgnizationActivity.this.httpUtils.httpPostForString(OrgnizationActivity.this, url, null);

                Gson gson = new Gson();
                // Gson reads JSON numbers inside a Map<String,Object> as Double, so count comes
                // back as text such as "12.0"; parsing it as a float and casting gives 12. The id
                // is read through MapUtils.getLong, which converts the numeric value to a long.
                List<Map<String,Object>> resultlist = gson.fromJson(data, new TypeToken<List<Map<String,Object>>>() {
				}.getType());

                List<ContactGroup> list=new ArrayList<ContactGroup>();
                for(Map<String,Object> map : resultlist){
                	ContactGroup contactGroup=new ContactGroup();
                	int count=(int) Float.parseFloat(MapUtils.getString(map, "count"));
    				contactGroup.setCount(count);
                	contactGroup.setName(MapUtils.getString(map, "text"));
                	contactGroup.setGroupId(MapUtils.getLong(map,"id"));
                	list.add(contactGroup);
                }
                
                if (list != null) {
                    groupList = list;
                    contactsHandler.sendEmptyMessage(VIEW_LOAD_SUCCESS);
                } else {
                    contactsHandler.sendEmptyMessage(VIEW_LOAD_FAIL);
                }
            } catch (HttpException e) {
                e.printStackTrace();
                contactsHandler.sendEmptyMessage(VIEW_LOAD_FAIL);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                contactsHandler.sendEmptyMessage(VIEW_LOAD_FAIL);
            }
        }
    };
    /**
     * Builds groupList from the locally stored contacts for this uid and also hands the list to
     * appContext. An empty or missing result falls back to the network tree through
     * VIEW_LOAD_DB_FAIL.
     */
    private Runnable loadContactsFromDbTask = new Runnable() {
        @Override
        public void run() {
            List<ContactGroup> list = DBContactsHelper.getInstance().findAll(db, uid);
            if (list != null && list.size() > 0) {
                OrgnizationActivity.this.groupList = list;
                OrgnizationActivity.this.appContext.setGroupList(list);
                contactsHandler.sendEmptyMessage(VIEW_LOAD_SUCCESS);
            } else {
                contactsHandler.sendEmptyMessage(VIEW_LOAD_DB_FAIL);
            }
        }
    };
    /**
     * Fetches the ids of users who already belong to forumId, so the list can mark them and keep
     * them from being selected again.
     */
    private Runnable getMembersTask = new Runnable() {
        @Override
        public void run() {
            String url = OrgnizationActivity.this.httpUtils.formatUrl(OrgnizationActivity.this.httpUtils.getHost() + "xiaoxun/services/lexin/forum/" + OrgnizationActivity.this.forumId + "/user/" + OrgnizationActivity.this.appContext.getHost().getId() + "/member/uid", null);
            try {
                String data = OrgnizationActivity.this.httpUtils.httpGetForString(OrgnizationActivity.this, url);
                Gson gson = new Gson();
                Type type = new TypeToken<ArrayList<Long>>() {
                }.getType();
                ArrayList<Long> members = null;
                try {
                    members = gson.fromJson(data, type);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
                // A parse failure leaves members null. The list is then shown without member
                // marks and a warning is posted.
                postCurrentMembers(members);
            } catch (HttpException e) {
                e.printStackTrace();
                postCurrentMembers(null);
            }
        }
    };

    /**
     * Always posts LOAD_CURRENT_MEMBERS_SUCCESS, using an empty list in place of null so
     * formatMembersState can call contains. It then posts a failure message only when the fetch or
     * parse failed. Both messages go to the same handler in this order, so the list is built
     * before the warning appears.
     */
    private void postCurrentMembers(ArrayList<Long> members) {
        Message msg = new Message();
        msg.what = LOAD_CURRENT_MEMBERS_SUCCESS;
        msg.obj = members != null ? members : new ArrayList<Long>();
        contactsHandler.sendMessage(msg);
        if (members == null) {
            contactsHandler.sendEmptyMessage(VIEW_LOAD_GROUPMEMBER_FAIL);
        }
    }

    /**
     * Turns the created forum into a normal conversation, adds it to appContext, and then opens
     * the chat view for its forum id.
     */
    private void gotoChatView(ForumDTO forum) {
        Conversation conversation = forum.toConversation(OrgnizationActivity.this.httpUtils.getHost() + "xiaoxun/", appContext.getHost().getId());
        ConversationItem conversationItem = new ConversationItem(conversation, ConversationItem.CONVERSATION_TYPE_NORMAL);
        appContext.addConversationItem(conversationItem);
        UIUtils.toChatView(OrgnizationActivity.this, String.valueOf(forum.getForumId()), forum);
    }

    /**
     * The steps are order dependent. createView inflates the header that sets addNewView,
     * check_photo_layout and applyImageView, which initHeaderView and refreshApplyView then use,
     * and initHeaderView is also what starts the first data load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_contacts);
        //数据的初始化
        appContext = (AppContext) getApplication();
        isParent = appContext.getHost().isParent();
        uid = appContext.getHost().getId();
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            viewFlag = bundle.getString("ViewFlag");
            forwardContent = (XmppMsg) bundle.getSerializable("ForwardContent");
            forumId = bundle.getLong("ForumId");
        }
        // Local contacts database, read by the DB load and cleared for this uid by refreshingData.
        db = FoxDB.create(this, Constants.DB_NAME, Constants.DB_VERSION);
        // 创建listview
        createView();
        // 创建headerview
        initHeaderView(savedInstanceState);
        // 缩放显示小图标
        bitmapManager = new BitmapManager(BitmapFactory.decodeResource(appContext.getResources(), R.drawable.photo_default));
        // Side length in pixels for each avatar in the selection strip.
        photoHWSize = appContext.getResources().getDimensionPixelSize(R.dimen.group_icon_size);
        //刷新添加好友页面中包含新好友 和新群组 的消息
        refreshApplyView(NativeUtils.getInstance(appContext).getMessageCount());
        // 注册广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cn.teldebex.Message.MESSAGE_RECEIVED");
        // Unregistered in onDestroy.
        registerReceiver(broadcastReceiver, intentFilter);
        // Created after initHeaderView. The confirm handlers reach it only through
        // showLoadingDialog, which checks it for null.
        dialogLoading = new LoadingDialog(this);
        dialogLoading.setCanceledOnTouchOutside(false);
    }

    /**
     * Configures the title bar per viewFlag. The two selection modes turn the operate text into a
     * confirm button that starts createForum or addGroupMembers, forward mode hides it, and browse
     * mode shows an add-friend action unless the user is a parent. It ends by showing groupList if
     * one is already held, or by loading it.
     */
    private void initHeaderView(Bundle savedInstanceState) {
        headerViewLayout = findViewById(R.id.headerView);
        headerViewLayout.setVisibility(View.VISIBLE);
        // headerView的点击事件
        headerView = new HeaderView(this, ViewType.CONTACTS);
        headerView.onCreate(savedInstanceState);
        headerView.setTitle(getResources().getString(R.string.stat_groupview));
        tvAdd = headerView.getOperateTextView();
        tvAdd.setVisibility(View.VISIBLE);

        if (viewFlag != null && "group_view".equals(viewFlag)) {// 创建群组
            tvAdd = headerView.getOperateTextView();
            headerView.setTitle(getResources().getString(R.string.pop_create_group));
            tvAdd.setText(String.format(getResources().getString(R.string.view_title_group_member_check_ok), ""));
            addNewView.setVisibility(View.GONE);
            // 点击确定的事件处理
            tvAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty selection only shows a hint. The create task runs only with at
                    // least one checked user, which also keeps its joined id string non-empty.
                    if (OrgnizationActivity.this.checkedCacheList.size() > 0) {
                        OrgnizationActivity.this.showLoadingDialog();
                        OrgnizationActivity.this.createForum();
                    } else {
                        FoxToast.showToast(OrgnizationActivity.this.appContext, getResources().getString(R.string.forum_creat_add_members), Toast.LENGTH_SHORT);
                    }

                }
            });
        } else if (viewFlag != null && ("group_members_view".equals(viewFlag) || "group_info_view".equals(viewFlag))) {   //添加群组成员入口
            tvAdd = headerView.getOperateTextView();
            headerView.setTitle(getResources().getString(R.string.popup_add_group_member));
            tvAdd.setText(String.format(getResources().getString(R.string.view_title_group_member_check_ok), ""));
            addNewView.setVisibility(View.GONE);
            // 点击确定的事件处理
            tvAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (OrgnizationActivity.this.checkedCacheList.size() > 0) {
                        OrgnizationActivity.this.showLoadingDialog();
                        OrgnizationActivity.this.addGroupMembers();
                    } else {
                        FoxToast.showToast(OrgnizationActivity.this.appContext, getResources().getString(R.string.add_group_member_info), Toast.LENGTH_SHORT);
                    }

                }
            });
        } else if (viewFlag != null && "forward_view".equals(viewFlag)) {
            tvAdd.setVisibility(View.GONE);
            addNewView.setVisibility(View.GONE);
        } else {
            if (isParent) {
                tvAdd.setVisibility(View.GONE);
                addNewView.setVisibility(View.GONE);
            } else {
                tvAdd.setText(R.string.addnewfriends);
                addNewView.setVisibility(View.VISIBLE);
            }
            tvAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Adding friends is allowed only when appContext.OperAuthorVerify returns
                    // true; otherwise the join-class dialog is shown.
                    if (appContext.OperAuthorVerify()) {
                        startActivity(new Intent(OrgnizationActivity.this, AddfriendsView.class));
                    } else {
                        UIhelper.showJoinClassDialog(OrgnizationActivity.this, null);
                    }
                }
            });
        }
        
        headerBack = headerView.getRivBack();
        headerBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrgnizationActivity.this.finish();
            }
        });
        // On a fresh instance groupList is still null here, so this path starts the network load.
        if (groupList != null && groupList.size() > 0) {
            contactsHandler.sendEmptyMessage(VIEW_LOAD_SUCCESS);
        } else {
            loadContactsData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    
    /**
     * Applies the forum's current member ids to every loaded user: membership goes into the has
     * flag, any earlier check is cleared, and then the adapter is built or refreshed. Groups whose
     * users were never fetched have a null list and are skipped. For example, members [5, 9] marks
     * users 5 and 9 as already in the forum, and invalidateChildItemView then ignores taps on
     * them.
     */
    private void formatMembersState(ArrayList<Long> members){
        int initGroupSize = groupList.size();
        for (int i = 0; i < initGroupSize; i++) {
            List<User> userList = groupList.get(i).getList();
            if (userList != null) {
                for (User user : userList) {
                    user.setChecked(false);
                    if(members.contains(user.getUserId())){
                        user.setHas(true);
                    }else {
                        user.setHas(false);
                    }                    
                }
            }
        }
        //update
        update();
    }

    /**
     * Sets the checked flag on every User with this id across all loaded groups, because one
     * person can appear in several groups. It returns the last match, or null when the id is in no
     * loaded group, such as a user found only through search.
     */
    private User formatCheckedState(long userId, boolean checked) {
        User m_user = null;
        int initGroupSize = groupList.size();
        for (int i = 0; i < initGroupSize; i++) {
            List<User> userList = groupList.get(i).getList();
            if (userList != null) {
                for (User user : userList) {
                    if (userId == user.getUserId()) {
                        user.setChecked(checked);
                        m_user = user;
                    }
                }
            }
        }
        return m_user;
    }    

    /**
     * Shows the new-friend badge only when a count exists and reports a new apply; a null count
     * hides the badge.
     */
    private synchronized void refreshApplyView(MessageCount messageCount) {
        if (messageCount == null) {
            applyImageView.setVisibility(View.GONE);
        } else if (messageCount.isNewApply()) {
            applyImageView.setVisibility(View.VISIBLE);
        } else {
            applyImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Ends any pull-to-refresh animation. It then either feeds groupList to the existing adapter
     * or, on first use, creates the adapter with the server base URL and viewFlag and registers
     * this activity for its check callbacks.
     */
    private void update() {
        elvContacts.refreshingDataComplete();
        if (adtContact != null) {
            adtContact.update(groupList);
        } else {
            adtContact = new ContactExpLVAdapter(groupList, this, httpUtils.getHost() + "xiaoxun/", viewFlag);
            adtContact.setmRefreshCheckedListener(OrgnizationActivity.this);
            elvContacts.setAdapter(adtContact);
        }
    }

    private void createView() {
        // 顶部列表项
        if (elvContacts.getHeaderViewsCount() == 1) {
            View view = inflater.inflate(R.layout.layout_conversion_contact_header, null);
            addNewView = (LinearLayout) view.findViewById(R.id.layout_add_contact);
            rlNewfriends = (RelativeLayout) view.findViewById(R.id.view_contacts_new_friends);
            rlNewgroups = (RelativeLayout) view.findViewById(R.id.view_contacts_new_groups);
            check_photo_layout = (LinearLayout) view.findViewById(R.id.check_photo_layout);
            applyImageView = (ImageView) view.findViewById(R.id.new_friends_icon);
            EditText etSearch = (EditText) view.findViewById(R.id.et_search_keyword);
            // The search field is not focusable, so a tap opens the search dialog instead of the
            // keyboard.
            etSearch.setFocusable(false);

            etSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The search dialog is built on the first tap and reused. It receives
                    // contactsHandler and the member ids and forward content present at that
                    // moment.
                    if (OrgnizationActivity.this.searchDialog == null) {
                        if (OrgnizationActivity.this.viewFlag != null && "forward_view".equals(OrgnizationActivity.this.viewFlag)) {
                            OrgnizationActivity.this.searchDialog = new SearchDialog(OrgnizationActivity.this, contactsHandler,
                                    appContext, viewFlag, cacheHasMembers, forwardContent);
                        } else {
                            OrgnizationActivity.this.searchDialog = new SearchDialog(OrgnizationActivity.this, contactsHandler,
                                    appContext, viewFlag, cacheHasMembers);
                            if (OrgnizationActivity.this.viewFlag != null && "group_view".equals(OrgnizationActivity.this.viewFlag)) {
                                OrgnizationActivity.this.searchDialog.setFromCreateGroup(true);
                            }
                        }
                        OrgnizationActivity.this.searchDialog.setOnCheckedContactListener(checkedContactListener);
                    }
                    OrgnizationActivity.this.searchDialog.setActivity(OrgnizationActivity.this, true);
                    // The title bar is hidden while the dialog is open; a message with what 0 on
                    // contactsHandler shows it again.
                    OrgnizationActivity.this.hidenTitleBar();
                    OrgnizationActivity.this.searchDialog.show();
                }
            });

            if (appContext.getHost().isParent()) {
                addNewView.setVisibility(View.GONE);
            } else {
                addNewView.setVisibility(View.VISIBLE);
            }
            rlNewgroups.setVisibility(View.GONE);
            rlNewfriends.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    applyImageView.setVisibility(View.GONE);
                    Intent intent = new Intent(OrgnizationActivity.this, NewfriendsView.class);
                    // The result of NewfriendsView is handled in onActivityResult, where a flush
                    // flag triggers update.
                    startActivityForResult(intent, Constants.REQUEST_TYPE_CONTACT_FLUSH_FROM_NEWFRIENDS);
                }
            });

            elvContacts.addHeaderView(view);
        }
        elvContacts.removeFooterView();
        // 设置监听器
        elvContacts.setOnTaskDoingListener(this);
        elvContacts.setGroupIndicator(null);
        elvContacts.setFocusableInTouchMode(true);
        elvContacts.setFocusable(true);
        // In the selection modes pull-to-refresh is hidden and the avatar strip of picked users is
        // shown. Other modes keep refresh and hide the strip.
        if (viewFlag != null && ("group_view".equals(viewFlag) || "group_members_view".equals(viewFlag) || "group_info_view".equals(viewFlag))) {
            isHeaderView = false;
            elvContacts.hideHeaderView();
            check_photo_layout.setVisibility(View.VISIBLE);
        } else {
            isHeaderView = true;
            elvContacts.showHeaderView();
            check_photo_layout.setVisibility(View.GONE);
        }
        elvContacts.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // In the selection modes a tap flips the user's checked state. Forward mode asks
                // the user to confirm the recipient, and browse mode opens the profile.
                User user = groupList.get(groupPosition).getList().get(childPosition);
                if (viewFlag != null && ("group_view".equals(viewFlag) || "group_members_view".equals(viewFlag) || "group_info_view".equals(viewFlag))) {
                    if (user.isChecked()) {
                        isChecked = false;
                    } else {
                        isChecked = true;
                    }
                    invalidateChildItemView(user, isChecked);
                } else if (viewFlag != null && "forward_view".equals(viewFlag)) {
                    showForwardDialog(user);
                } else {
                    seeProfile(String.valueOf(user.getUserId()), user.getRole(), SignatureActivity.TYPE_FRIEND);
                }
                return false;
            }
        });
        
        elvContacts.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                if (!isLoading) {
                    if (expandableListView.isGroupExpanded(i)) {
                        expandableListView.collapseGroup(i);
                    } else {
                        clickpos = i;
                        isLoading = true;
                        long groupid = groupList.get(i).getGroupId();
                        appContext.getExecutor().execute(new LoadGroupMembersTask(groupid, i));
                    }
                }
                return true;
            }
        });
    }

    /**
     * Called on VIEW_LOAD_GROUPMEMBER_SUCCESS after the task has stored the users in groupList. It
     * refreshes the adapter and expands the clicked group with animation.
     */
    private void updateMember(){
        adtContact.notifyDataSetChanged();
        elvContacts.expandGroup(clickpos,true);
    }
    
    private void showErrorMessage() {
        FoxToast.showWarning(this, R.string.request_has_failed, Toast.LENGTH_SHORT);
    }
        
    protected void hidenTitleBar() {
        if (headerViewLayout != null) {
            headerViewLayout.setVisibility(View.GONE);
        }
    }

    public void showTitleBar() {
        if (headerViewLayout != null) {
            headerViewLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showLoading() {
        vLoading.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        vLoading.setVisibility(View.GONE);
        ivLoading.clearAnimation();
    }

    /**
     * showLoading is cleared by refreshingData, so a pull-to-refresh reload relies on the list's
     * own indicator rather than the full loading overlay.
     */
    private void loadContactsData() {
        if (showLoading) {
            showLoading();
        }
        appContext.getExecutor().execute(loadOrgTreeTask);
    }

    private void loadContactsDataFromDB() {
        if (showLoading) {
            showLoading();
        }
        appContext.getExecutor().execute(loadContactsFromDbTask);
    }

    private void requestCurrentForumMembers() {
        appContext.getExecutor().execute(getMembersTask);
    }
    
    /**
     * Two results are handled. A new-friends result carrying the flush flag redraws the list, and
     * result code 10001 with a "UserId" extra removes that user from every loaded group. Removal
     * uses contains and remove with a User built from only the id, so User.equals decides which
     * entries match.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Constants.REQUEST_TYPE_CONTACT_FLUSH_FROM_NEWFRIENDS && data.getBooleanExtra("key_contact_flush", false)) {
            update();
        }
        if (10001 == resultCode
                && data != null
                ) {
        	User user = new User();
        	user.setUserId(Long.valueOf(data.getStringExtra("UserId")));
            for(int i=0;i<groupList.size();i++){
            	List<User> users = groupList.get(i).getList();
            	if(users.contains(user)){
            		users.remove(user);
            	}
            }
            adtContact.notifyDataSetChanged();
		}
    }

    /**
     * Unregisters the receiver registered in onCreate and dismisses any open dialogs so they do
     * not outlive the window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);
        checkedCacheList.clear();

        if (forwardDialog != null) {
            forwardDialog.dismiss();
            forwardDialog = null;
        }
        if (dialogLoading != null) {
            dialogLoading.dismiss();
        }
    }

    /**
     * Names the bean configuration resource for the FoxIocActivity base.
     */
    @Override
    public String getBeanLocation() {
        return "beans.xml";
    }

    @Override
    public Class<?> getViewClass() {
        return this.getClass();
    }

    /**
     * Opens SignatureActivity for the given user with request code 0; its result comes back
     * through onActivityResult.
     */
    private void seeProfile(String uid, String role, String type) {
        Intent intent = new Intent();
        intent.putExtra("key_user_center_id", uid);
        intent.putExtra(SignatureActivity.TYPE, type);
        intent.putExtra(SignatureActivity.ROLE, role);
        intent.setClass(this, SignatureActivity.class);
        startActivityForResult(intent,0);
    }
    
    /**
     * Handles pull-to-refresh. In browse and forward mode it deletes this user's stored contacts
     * and reloads the tree from the server without the overlay. In the selection modes it only
     * stops the refresh indicator.
     */
    @Override
    public void refreshingData(RefreshExpListView view) {
        showLoading = false;
        if (isHeaderView) {
            DBContactsHelper.getInstance().delete(db, uid);
            loadContactsData();
        } else {
            elvContacts.refreshingDataComplete();
        }
    }

    @Override
    public void loadMoreData(RefreshExpListView view) {

    }

    /**
     * Callback from ContactExpLVAdapter when a row's check state changes. It goes through the same
     * path as a row tap.
     */
    @Override
    public void refreshChecked(boolean isChecked, int groupPosition, int childPosition) {
        User user = groupList.get(groupPosition).getList().get(childPosition);
        if (user != null) {
            invalidateChildItemView(user, isChecked);
        }
    }

    /**
     * Users already in the forum (has) and users with role "system" cannot be picked. For anyone
     * else the flag is set on every copy of the user in the tree, the selection list and avatar
     * strip are updated, and the confirm button count is redrawn. A user already in
     * checkedCacheList is not added again, so a second check does not add a second avatar.
     */
    private void invalidateChildItemView(User user, boolean isChecked) {
        if (!user.isHas() && !user.getRole().equals("system")) {
            formatCheckedState(user.getUserId(), isChecked);
            adtContact.notifyDataSetChanged();
            //add or remove cachelist
            if (isChecked) {
                if (!checkedCacheList.contains(user)) {
                    checkedCacheList.add(user);
                    addCheckedPhoto(user);
                }
            } else {
                checkedCacheList.remove(user);
                removeCheckedPhoto(user);
            }
            updateCheckedCount();
        }
    }

    /**
     * Puts the count into the confirm text: three picked users pass "(3)" to the format string,
     * and none passes an empty string.
     */
    private void updateCheckedCount() {
        int checkedCount = checkedCacheList.size();
        if (checkedCount != 0) {
            tvAdd.setText(String.format(getResources().getString(R.string.view_title_group_member_check_ok), "(" + checkedCount
                    + ")"));
        } else {
            tvAdd.setText(String.format(getResources().getString(R.string.view_title_group_member_check_ok), ""));
        }
    }

    /**
     * Fetches the users of one group, converts each result into a User, and stores the list in
     * groupList at the clicked position, replacing any earlier list with new User objects. An
     * empty or null result counts as failure. isLoading is cleared on each success and failure
     * path handled here, so group clicks work again.
     */
    class LoadGroupMembersTask implements Runnable {
        private long groupId;
        private int position;

        LoadGroupMembersTask(long groupid, int pos) {
            groupId = groupid;
            position = pos;
        }

        @Override
        public void run() {
            try {
                String url = OrgnizationActivity.this.httpUtils.formatUrl(OrgnizationActivity.this.httpUtils.getHost()
                        + "xiaoxun/services/lexin/u/" + OrgnizationActivity.this.appContext.getHost().getId() + "/orgTree/"
                        + groupId + "/users", null);
                String data = OrgnizationActivity.this.httpUtils.httpPostForString(OrgnizationActivity.this, url, null);

                Gson gson = new Gson();
                List<Searchedfriend> resultlist = gson.fromJson(data, new TypeToken<List<Searchedfriend>>() {
                }.getType());

                List<User> list = new ArrayList<User>();
                if (resultlist != null && resultlist.size() > 0) {
                    for (Searchedfriend sf : resultlist) {
                        User user = new User();
                        user.setUserId(sf.getId());
                        user.setUid(String.valueOf(user.getUserId()));
                        user.setName(sf.getText());
                        user.setRole(sf.getRoles());
                        list.add(user);
                    }

                    // 界面显示成员列表
                    groupList.get(position).setList(list);
                    contactsHandler.sendEmptyMessage(VIEW_LOAD_GROUPMEMBER_SUCCESS);
                    isLoading = false;
                } else {
                    contactsHandler.sendEmptyMessage(VIEW_LOAD_GROUPMEMBER_FAIL);
                    isLoading = false;
                }
            } catch (HttpException e) {
                e.printStackTrace();
                isLoading = false;
                contactsHandler.sendEmptyMessage(VIEW_LOAD_GROUPMEMBER_FAIL);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                isLoading = false;
                contactsHandler.sendEmptyMessage(VIEW_LOAD_GROUPMEMBER_FAIL);
            }
        }
    }

    /**
     * Queued on the executor. The loading dialog is already showing from the click handler and is
     * hidden when the result message arrives.
     */
    private void createForum() {
        appContext.getExecutor().execute(createForumTask);
    }

    /**
     * Queues the add task. The click handler only calls this with at least one checked user, so
     * the id string built in the task is not empty.
     */
    private void addGroupMembers() {
        if ((checkedCacheList.size() - -1) >= 0) {
            appContext.getExecutor().execute(addMemberTask);
        }
    }
    
    /**
     * Joins the checked ids and asks tweetService to create a group chat with them. For example,
     * ids 12 and 34 give "12,34,", and the substring drops the last comma to give "12,34". The
     * returned forum is attached to the message on both success and failure, so the error toast
     * can show the server's text.
     */
    private Runnable createForumTask = new Runnable() {
        @Override
        public void run() {
            try {
                int count = checkedCacheList.size();
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < count; i++) {
                    sb.append(checkedCacheList.get(i).getUserId());
                    sb.append(",");
                }
                String memberId = sb.substring(0, sb.length() - 1).toString();
                ForumDTO forum = OrgnizationActivity.this.tweetService.createGroupChat(appContext.getHost().getId(), memberId, OrgnizationActivity.this.appContext);
                Message msg = new Message();
                if (forum != null && forum.isSuccess()) {
                    msg.what = CREATE_FOURM_SUCCESS;
                } else {
                    msg.what = CREATE_FOURM_ERROR;
                }
                msg.obj = forum;
                OrgnizationActivity.this.contactsHandler.sendMessage(msg);
            } catch (TweetException e) {
                OrgnizationActivity.this.contactsHandler.sendEmptyMessage(CREATE_FOURM_ERROR);
                e.printStackTrace();
            } catch (HttpException e) {
                OrgnizationActivity.this.contactsHandler.sendEmptyMessage(CREATE_FOURM_ERROR);
                e.printStackTrace();
            }
        }
    };
    
    /**
     * Sends the joined checked ids to forumMemberOperate for forumId. A true result posts
     * ADD_MEMBERS_SUCCESS; false or an exception posts ADD_MEMBERS_ERROR.
     */
    private Runnable addMemberTask = new Runnable() {
        @Override
        public void run() {
            StringBuffer sb = new StringBuffer();
            for (User user : checkedCacheList) {
                sb.append(user.getUserId());
                sb.append(",");
            }
            String uids = sb.substring(0, sb.length() - 1).toString();

            try {
                boolean result = OrgnizationActivity.this.tweetService.forumMemberOperate(appContext.getHost().getId(),
                        forumId, uids, false, false, appContext);
                if (result) {
                    contactsHandler.sendEmptyMessage(ADD_MEMBERS_SUCCESS);
                } else {
                    contactsHandler.sendEmptyMessage(ADD_MEMBERS_ERROR);
                }
            } catch (TweetException e) {
                contactsHandler.sendEmptyMessage(ADD_MEMBERS_ERROR);
                e.printStackTrace();
            } catch (HttpException e) {
                contactsHandler.sendEmptyMessage(ADD_MEMBERS_ERROR);
                e.printStackTrace();
            }
        }
    };
    /**
     * Controls whether loadContactsData shows the loading overlay. It is true for the first load
     * and is cleared for good by the first pull-to-refresh.
     */
    private boolean showLoading=true;
    /**
     * Receives users picked in the search dialog. If the user is in a loaded group, the flag is
     * set there; if not, a User is built from the ContactItem so people outside the loaded groups
     * can still be selected. The selection grows only when the user is not already in it.
     */
    private SearchDialog.onCheckedContactListener checkedContactListener = new SearchDialog.onCheckedContactListener() {
        @Override
        public void onChecked(String groupName, String userId, ContactItem contactItem) {
            if (!StringUtils.isEmpty(userId)) {
                User user = formatCheckedState(Long.valueOf(userId), true);
                if (user == null && contactItem != null) {
                    user = new User();
                    user.setRole(contactItem.getRole());
                    user.setUserId(Long.parseLong(contactItem.getUid()));
                    user.setUid(contactItem.getUid());
                    user.setName(contactItem.getName());
                }
                if (user != null) {
                    if (!checkedCacheList.contains(user)) {
                        checkedCacheList.add(user);
                        addCheckedPhoto(user);
                        updateCheckedCount();
                    }
                    adtContact.notifyDataSetChanged();
                }

            }
        }

    };

    /**
     * Adds a square avatar of photoHWSize with a 5 px margin to the strip and records it by id so
     * it can be removed later.
     */
    private void addCheckedPhoto(User user) {
        ImageView img = new ImageView(appContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(photoHWSize, photoHWSize);
        params.setMargins(5, 5, 5, 5);
        img.setLayoutParams(params);
        String userId = String.valueOf(user.getUserId());
        bitmapManager.loadAvatarBitmap(appContext, httpUtils.getHost() + "xiaoxun/account/" + userId + "/avatar", userId, user.getRole(), img);
        cacheCheckedPhotoMap.put(userId, img);
        check_photo_layout.addView(img);
    }

    /**
     * Does nothing when the id has no avatar in the strip.
     */
    private void removeCheckedPhoto(User user) {
        String userId = String.valueOf(user.getUserId());
        ImageView mapImg = cacheCheckedPhotoMap.get(userId);
        if (mapImg != null) {
            check_photo_layout.removeView(mapImg);
            cacheCheckedPhotoMap.remove(userId);
        }
    }

    private void showLoadingDialog() {
        if (dialogLoading != null) {
            dialogLoading.show();
        }
    }

    private void hideLoadingDialog() {
        if (dialogLoading != null) {
            dialogLoading.hide();
        }
    }

    /**
     * Holds the activity through a WeakReference, so queued messages do not keep a finished
     * activity in memory. Messages are dropped once the activity has been collected.
     */
    private static class ContactsHandler extends Handler {
        WeakReference<OrgnizationActivity> reference;

        public ContactsHandler(OrgnizationActivity contactsView) {
            reference = new WeakReference<OrgnizationActivity>(contactsView);
        }

        @Override
        public void handleMessage(Message msg) {
            OrgnizationActivity contactsView = reference.get();
            if (contactsView == null) {
                return;
            }
            // Every message hides the loading overlay first, whatever code it carries.
            contactsView.hideLoading();

            switch (msg.what) {
                case VIEW_LOAD_FAIL:
                    contactsView.elvContacts.refreshingDataComplete();
                    break;
                case 0:
                    contactsView.showTitleBar();
                    break;
                case VIEW_LOAD_SUCCESS:
                    // 先去服务器拉取成员信息，其次进行展示
                    if (contactsView.viewFlag != null
                            && ("group_members_view".equals(contactsView.viewFlag) || "group_info_view".equals(contactsView.viewFlag))) {
                        // In the add-member modes the adapter is built only after the member ids
                        // arrive, through LOAD_CURRENT_MEMBERS_SUCCESS and formatMembersState.
                        contactsView.requestCurrentForumMembers();
                    } else {
                        contactsView.update();
                    }
                    break;
                case CREATE_FOURM_SUCCESS: {
                    //创建群成功
                    contactsView.hideLoadingDialog();
                    ForumDTO forum = (ForumDTO) msg.obj;
                    contactsView.gotoChatView(forum);
                    contactsView.finish();
                    break;
                }
                case CREATE_FOURM_ERROR: {
                    //创建群失败
                    contactsView.hideLoadingDialog();
                    // msg.obj is null when the task failed with an exception, so the generic
                    // create-failed text is used in that case.
                    ForumDTO fDto = (ForumDTO) msg.obj;
                    FoxToast.showWarning(contactsView.appContext,
                            fDto != null ? fDto.getMsg() : contactsView.getResources().getString(R.string.create_group_fail), Toast.LENGTH_SHORT);
                    break;
                }
                case LOAD_CURRENT_MEMBERS_SUCCESS: {
                    contactsView.cacheHasMembers = (ArrayList<Long>) msg.obj;
                    contactsView.formatMembersState(contactsView.cacheHasMembers);
                    break;
                }
                case ADD_MEMBERS_SUCCESS: {
                    contactsView.hideLoadingDialog();
                    // Returns result code 0 to the caller before closing.
                    contactsView.setResult(0,new Intent());
                    contactsView.finish();
                    break;
                }
                case ADD_MEMBERS_ERROR:
                    contactsView.hideLoadingDialog();
                    break;
                case VIEW_LOAD_DB_FAIL:
                	// An empty local store falls back to the network tree.
                	contactsView.loadContactsData();
                    break;
                case VIEW_LOAD_GROUPMEMBER_FAIL:
                    contactsView.showErrorMessage();
                    break;
                case VIEW_LOAD_GROUPMEMBER_SUCCESS:
                    contactsView.updateMember();
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Replaces any open forward dialog with a new one that shows the chosen user's avatar and
     * name. Confirm registers a conversation for the user in appContext, opens FleafChatView in
     * forward mode with forwardContent and the user's id and name, and closes this screen. Cancel
     * only hides the dialog.
     */
    private void showForwardDialog(User user) {
        if (forwardDialog != null) {
            forwardDialog.dismiss();
        }
        forwardDialog = new FoxConfirmDialog(this, getResources().getString(R.string.dialog_forward_title_info), null);
        forwardDialog.hideContentTextView();
        forwardDialog.setHasIconLayoutVisbile();
        ImageView iconImageView = forwardDialog.getIconImageView();
        TextView iconDescription = forwardDialog.getIconDescriptionView();
        bitmapManager.loadAvatarBitmap(appContext, Constants.buildLoadAvatarUrl(httpUtils.getHost() + "xiaoxun/", String.valueOf(user.getUserId())), String.valueOf(user.getUserId()), "HWReceiver", iconImageView);
        iconDescription.setText("" + user.getName());
        forwardDialog.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(OrgnizationActivity.this, FleafChatView.class);
                Bundle b = new Bundle();
                b.putString("ViewFlag", "forward_view");
                b.putSerializable("ForwardContent", forwardContent);
                b.putString("key_contact_name", user.getName());
                Conversation conversation = user.toConversation(OrgnizationActivity.this.httpUtils.getHost() + "xiaoxun/");
                ConversationItem conversationItem = new ConversationItem(conversation, ConversationItem.CONVERSATION_TYPE_NORMAL);
                appContext.addConversationItem(conversationItem);
                intent.putExtras(b);
                intent.putExtra("key_contact_id", String.valueOf(user.getUserId()));
                startActivity(intent);
                finish();
            }
        }).setOnNegativeButtonClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                forwardDialog.hide();
            }
        }).setPositiveButtonText(R.string.sys_delete_now).setNegativeButtonText(R.string.sys_delete_cancel);

        // Clearing the field on cancel lets onDestroy and the next showForwardDialog skip a dialog
        // that is already gone.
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

}
