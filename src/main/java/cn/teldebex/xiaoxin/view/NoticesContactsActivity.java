/*
 * Shows a pull-to-refresh, expandable list of class notice receivers grouped by class, and lets
 * the user pick recipients, who are returned to the caller as Tag objects. onCreate builds the
 * list header first and then the title bar, and building the title bar starts the first load. A
 * background Runnable fetches the groups as JSON, and ContactsHandler applies them on the main
 * thread, pre-checks earlier picks and binds the adapter. Selection state is kept in three places
 * that the check paths update together: the checked flags and counts on receivers and groups,
 * checkedCacheList of receivers, and cacheTagList of tags, which the confirm button returns.
 */
package cn.teldebex.xiaoxin.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.chat.core.entity.MessageCount;
import cn.teldebex.tweet.entity.Tag;
import cn.teldebex.tweet.service.TweetService;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.adapter.NoticeContactExpLVAdapter;
import cn.teldebex.xiaoxin.dialog.FoxConfirmDialog;
import cn.teldebex.xiaoxin.dialog.SearchDialog;
import cn.teldebex.xiaoxin.manager.dto.ForumDTO;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.model.ClassNoticeGroup;
import cn.teldebex.xiaoxin.model.ClassNoticeReceiver;
import cn.teldebex.xiaoxin.model.ContactItem;
import cn.teldebex.xiaoxin.utils.NativeUtils;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.LoadingDialog;
import cn.teldebex.xiaoxin.widget.RefreshExpListView;
import cn.teldebex.xiaoxin.widget.ViewType;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.metroui.widget.RotateImageView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoticesContactsActivity extends FoxIocActivity implements RefreshExpListView.OnTaskDoingListener,
        NoticeContactExpLVAdapter.OnRefreshCheckedListener {

    /**
     * Message codes handled by ContactsHandler. The load task posts VIEW_LOAD_SUCCESS and
     * VIEW_LOAD_FAIL; the other codes only take effect if something holding the handler sends
     * them.
     */
    private static final int VIEW_LOAD_SUCCESS = 1;
    private static final int VIEW_LOAD_FAIL = -1;
    private static final int CREATE_FOURM_SUCCESS = 2;
    private static final int CREATE_FOURM_ERROR = 3;
    private static final int ADD_MEMBERS_SUCCESS = 5;
    private static final int ADD_MEMBERS_ERROR = 6;
    private static final int VIEW_LOAD_DB_FAIL = 7;

    private LinearLayout llNewfriends;
    private LoadingDialog dialogLoading;
    private AppContext appContext;
    private ImageView applyImageView;
    private HeaderView headerView;

    private FoxConfirmDialog forwardDialog;
    private TextView tvAdd;
    /**
     * The adapter is bound to this list instance, so the handler replaces its contents in place
     * instead of assigning a new list.
     */
    private ArrayList<ClassNoticeGroup> groupList = new ArrayList<ClassNoticeGroup>();
    /**
     * The handler is created while the activity is being constructed, so it uses that thread's
     * looper, and results posted from the executor run on the UI thread.
     */
    private ContactsHandler contactsHandler = new ContactsHandler(this);
    @ViewInject(id = R.id.view_contacts_elv)
    private RefreshExpListView elvContacts;

    @ViewInject(id = R.id.loading_box)
    private View vLoading;

    @ViewInject(id = R.id.loading)
    private ProgressBar ivLoading;

    @ViewInject(id = R.id.view_contacts_group_top_ll)
    private LinearLayout llContactTop;
    @ViewInject(id = R.id.view_contacts_group_top_iv)
    private ImageView ivContactTop;
    @ViewInject(id = R.id.view_contacts_group_top_tv)
    private TextView tvContactTop;

    @Inject
    public HttpUtils httpUtils;
    @Inject
    private TweetService tweetService;
    private NoticeContactExpLVAdapter adtContact;
    private LayoutInflater inflater;
    private LinearLayout check_photo_layout;
    /**
     * Receivers that are currently checked. Its size drives the count shown on the confirm button.
     */
    private ArrayList<ClassNoticeReceiver> checkedCacheList = new ArrayList<ClassNoticeReceiver>();

    /**
     * Tags for the selected receivers. It is seeded from the "hasSelectedItems" extra and returned
     * under "CacheTagList" on confirm.
     */
    private ArrayList<Tag> cacheTagList = new ArrayList<Tag>();
    /**
     * When false, pull-to-refresh only ends the refresh animation and does not reload from the
     * server.
     */
    private boolean isHeaderView = true;
    private boolean isChecked;
    private Map<String, ImageView> cacheCheckedPhotoMap = new HashMap<String, ImageView>();
    private RotateImageView headerBack;
    private View headerViewLayout;
    private String viewFlag;
    private SearchDialog searchDialog;
    /**
     * Keeps the intent extra from being merged into cacheTagList more than once when the list
     * reloads.
     */
    private boolean selectedItemsApplied;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.view_contacts);

        appContext = (AppContext) getApplication();
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // createView must run before initHeaderView, because initHeaderView uses llNewfriends,
        // which is set in createView. initHeaderView also starts the first load.
        createView();
        initHeaderView(arg0);

        // Shows the current new-apply state before any broadcast arrives.
        MessageCount messageCount = NativeUtils.getInstance(appContext).getMessageCount();
        refreshApplyView(messageCount);

        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.teldebex.Message.MESSAGE_RECEIVED");
        // 注册接收消息广播
        this.registerReceiver(broadcastReceiver, filter);

        dialogLoading = new LoadingDialog(this);
        dialogLoading.setCanceledOnTouchOutside(false);

        // Runs after initHeaderView because tvAdd is only obtained there.
        updateCheckedCount();
    }

    /**
     * Pre-checks the receivers whose ids appear in cacheTagList, into which the "hasSelectedItems"
     * extra is merged on the first load, then rebuilds checkedCacheList from them. A group is marked fully checked only when it has members and all
     * of them matched, so an empty group never counts as checked.
     */
    private void setCheckedItem(ArrayList<ClassNoticeGroup> groupList) {
        // The extra may be absent; StringUtils.isEmpty guards that case before the merge.
        ArrayList<Tag> cache = (ArrayList<Tag>) getIntent().getSerializableExtra("hasSelectedItems");
        // The extra is merged once; later loads re-check receivers from the cached tags.
        if (!selectedItemsApplied && !StringUtils.isEmpty(cache)) {
            cacheTagList.addAll(cache);
        }
        selectedItemsApplied = true;
        if (!StringUtils.isEmpty(cacheTagList)) {
            Map<String, Tag> cacheMap = listToMap(cacheTagList);
            // Cleared so that a reload rebuilds the checked receivers from the tags instead of
            // appending duplicates.
            checkedCacheList.clear();

            for (int i = 0; i < groupList.size(); i++) {
                ClassNoticeGroup group = groupList.get(i);
                int checkedCount = 0;
                for (ClassNoticeReceiver child : group.getList()) {
                    // Matches by id rather than by object, because every load parses fresh
                    // receiver instances from JSON.
                    if (cacheMap.containsKey(child.getId())) {
                        checkedCacheList.add(child);
                        child.setChecked(true);
                        checkedCount++;
                    }
                }
                if (checkedCount > 0 && checkedCount == group.getList().size()) {
                    group.setChecked(true);
                }
                group.setCheckedCount(checkedCount);
            }
            updateCheckedCount();
        }
    }

    /**
     * Indexes the tags by id. If two tags share an id the later one wins, which is harmless
     * because callers only test the keys.
     */
    private Map<String, Tag> listToMap(ArrayList<Tag> cacheTagList) {
        Map<String, Tag> cache = new HashMap<String, Tag>();
        for (Tag tag : cacheTagList) {
            cache.put(tag.getId(), tag);
        }
        return cache;
    }

    private void initHeaderView(Bundle arg0) {
        this.headerViewLayout = findViewById(R.id.headerView);
        this.headerViewLayout.setVisibility(View.VISIBLE);
        headerView = new HeaderView(this, ViewType.CONTACTS);
        headerView.onCreate(arg0);
        headerView.setTitle(this.getResources().getString(R.string.notice_receivers_title));

        // The header's operate text doubles as the confirm button, and updateCheckedCount later
        // formats the count into its label.
        tvAdd = headerView.getOperateTextView();
        tvAdd.setVisibility(View.VISIBLE);
        tvAdd.setText(R.string.view_title_group_member_check_ok);
        llNewfriends.setVisibility(View.GONE);

        // Confirm returns every selected tag with RESULT_OK, whether it was picked now or passed
        // in.
        tvAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                Bundle b = new Bundle();
                b.putSerializable("CacheTagList", cacheTagList);
                intent.putExtras(b);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        headerBack = headerView.getRivBack();
        // Back finishes without calling setResult, so the caller receives the default canceled
        // result and no tags.
        headerBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                groupList.clear();
                finish();
            }
        });

        // 加载通讯录
        loadContactsData();
    }

    /**
     * Looks through every group whose name equals groupName for the receiver with userId and
     * routes each match through invalidateChildItemView, so group counts and both caches follow.
     * It returns the last receiver matched, or null when nothing matched. The child position it
     * passes is not read by that method.
     */
    private ClassNoticeReceiver formatCheckedState(String groupName, String userId, boolean checked) {
        int initGroupSize = groupList.size();
        ClassNoticeReceiver m_user = null;
        for (int i = 0; i < initGroupSize; i++) {
            if (groupList.get(i).getName().equals(groupName)) {
                ArrayList<ClassNoticeReceiver> userList = groupList.get(i).getList();
                if (userList != null) {
                    for (ClassNoticeReceiver user : userList) {
                        if (userId.equals(user.getId())) {
                            user.setChecked(checked);

                            m_user = user;
                            invalidateChildItemView(m_user, true, i, 0);
                        }
                    }
                }
            }
        }
        return m_user;
    }

    /**
     * On each message broadcast, re-reads the message counts so the new-apply icon follows
     * incoming friend requests.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cn.teldebex.Message.MESSAGE_RECEIVED".equals(action)) {
                MessageCount messageCount = NativeUtils.getInstance(appContext).getMessageCount();
                refreshApplyView(messageCount);
            }
        }
    };

    /**
     * A null count hides the icon. Otherwise the icon shows only when the count reports a new
     * apply.
     */
    synchronized private void refreshApplyView(MessageCount messageCount) {
        // 获取是否有新的好友申请
        if (messageCount == null) {
            applyImageView.setVisibility(View.GONE);
        } else if (messageCount.isNewApply()) {
            applyImageView.setVisibility(View.VISIBLE);
        } else {
            applyImageView.setVisibility(View.GONE);
        }
    }

    private void update() {
        // Ends the pull-to-refresh state before binding data, so both the first load and later
        // reloads stop the indicator.
        elvContacts.refreshingDataComplete();

        if (adtContact != null) {
            adtContact.update(groupList);
        } else {
            // The adapter is created once, on the first successful load, with the image base of
            // host plus "xiaoxun/". Later loads pass the same groupList to adapter.update.
            adtContact = new NoticeContactExpLVAdapter(groupList, this, httpUtils.getHost() + "xiaoxun/", viewFlag);
            adtContact.setmRefreshCheckedListener(this);
            elvContacts.setAdapter(adtContact);
        }
    }

    private void createView() {

        // The search header is inflated and attached only when the list reports exactly one header
        // view. llNewfriends, check_photo_layout and applyImageView are assigned only in this
        // branch, and later code reads them.
        if (elvContacts.getHeaderViewsCount() == 1) {
            View view = inflater.inflate(R.layout.layout_conversion_contact_header, null);
            llNewfriends = (LinearLayout) view.findViewById(R.id.view_contacts_new_friends_ll);
            llNewfriends.setVisibility(View.GONE);
            check_photo_layout = (LinearLayout) view.findViewById(R.id.check_photo_layout);

            applyImageView = (ImageView) view.findViewById(R.id.new_friends_icon);

            final EditText etSearch = (EditText) view.findViewById(R.id.et_search_keyword);
            // Not focusable, so a tap opens the search dialog instead of bringing up the keyboard.
            etSearch.setFocusable(false);
            etSearch.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The dialog is built once and reused. It gets contactsHandler, whose message
                    // 0 restores the title bar hidden just below.
                    if (searchDialog == null) {
                        searchDialog = new SearchDialog(NoticesContactsActivity.this, contactsHandler, appContext,
                                "notice_contancts", null);
                        searchDialog.setOnCheckedContactListener(checkedContactListener);
                    }
                    searchDialog.setActivity(NoticesContactsActivity.this, true);
                    hidenTitleBar();
                    searchDialog.show();
                }
            });
            elvContacts.addHeaderView(view);
        }

        this.elvContacts.removeFooterView();
        this.elvContacts.setOnTaskDoingListener(this);
        elvContacts.setGroupIndicator(null);
        elvContacts.setFocusableInTouchMode(true);
        elvContacts.setFocusable(true);

        // The group-related flags hide the pull header and show the photo strip, and isHeaderView
        // becomes false so refresh does not reload. A null viewFlag takes the else branch.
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
                // Tapping a child flips its checked state, and invalidateChildItemView updates the
                // group count, the caches and the button label.
                ClassNoticeReceiver user = groupList.get(groupPosition).getList().get(childPosition);
                if (user.isChecked()) {
                    isChecked = false;
                } else {
                    isChecked = true;
                }
                invalidateChildItemView(user, isChecked, groupPosition, childPosition);
                return false;
            }
        });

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

    private boolean showLoading = true;

    private void showLoading() {
        vLoading.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        vLoading.setVisibility(View.GONE);
    }

    private void loadContactsData() {
        // showLoading turns false after the first pull-to-refresh, so later loads use the list's
        // own refresh indicator instead of the loading box.
        if (showLoading) {
            showLoading();
        }
        // The request runs on the app executor so the network call stays off the UI thread. Its
        // result comes back through contactsHandler.
        appContext.getExecutor().execute(loadContactsDataTask);
    }

    private Runnable loadContactsDataTask = new Runnable() {
        @Override
        public void run() {
            try {
                // The receivers URL is built from the host id held by AppContext.
                String url = httpUtils.formatUrl(
                        httpUtils.getHost() + "xiaoxun/services/lexin/user/" + appContext.getHost().getId()
                                + "/class/user/receivers", null);
                String data = httpUtils.httpGetForString(getApplicationContext(), url);

                Gson gson = new Gson();
                Type type = new TypeToken<ArrayList<ClassNoticeGroup>>() {}.getType();
                // Gson returns null for an empty body, and that case is reported as
                // VIEW_LOAD_FAIL, just like network and JSON errors.
                ArrayList<ClassNoticeGroup> list = gson.fromJson(data, type);
                if (list != null) {
                    // The parsed groups are stored on AppContext before the same list is posted to
                    // the handler.
                    appContext.setClassNoticeGroupList(list);
                    Message msg = new Message();
                    msg.what = VIEW_LOAD_SUCCESS;
                    msg.obj = list;
                    contactsHandler.sendMessage(msg);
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
     * The handler holds the activity weakly, so a message still queued after the activity is
     * released is dropped and does not keep the activity alive.
     */
    private static class ContactsHandler extends Handler {
        WeakReference<NoticesContactsActivity> reference;

        public ContactsHandler(NoticesContactsActivity contactsView) {
            reference = new WeakReference<NoticesContactsActivity>(contactsView);
        }

        @Override
        public void handleMessage(Message msg) {
            NoticesContactsActivity contactsView = reference.get();
            if (contactsView == null) {
                return;
            }
            // The loading box is hidden for every message code, including those that do not come
            // from a load.
            contactsView.hideLoading();

            switch (msg.what) {
            case VIEW_LOAD_SUCCESS:
                // The list is cleared and refilled so the adapter keeps the same list instance.
                contactsView.groupList.clear();
                contactsView.groupList.addAll((ArrayList<ClassNoticeGroup>) msg.obj);

                // Checks are applied before update, so the adapter shows pre-selected receivers on
                // its first draw.
                contactsView.setCheckedItem(contactsView.groupList);
                contactsView.update();
                break;
            case VIEW_LOAD_FAIL:
                contactsView.elvContacts.refreshingDataComplete();
                break;
            case CREATE_FOURM_SUCCESS:
                contactsView.hideLoadingDialog();
                contactsView.finish();
                break;
            case CREATE_FOURM_ERROR:
                contactsView.hideLoadingDialog();

                ForumDTO fDto = (ForumDTO) msg.obj;
                // Shows the server's message when a ForumDTO came with the error, and the default
                // create-fail text otherwise.
                FoxToast.showWarning(contactsView.appContext, fDto != null ? fDto.getMsg() : contactsView.getResources().getString(R.string.create_group_fail),
                        Toast.LENGTH_SHORT);
                break;
            case ADD_MEMBERS_SUCCESS:
                contactsView.hideLoadingDialog();

                // A result code of 0 equals RESULT_CANCELED, and this path sets no tag extras.
                contactsView.setResult(0, new Intent());
                contactsView.finish();
                break;
            case ADD_MEMBERS_ERROR:
                contactsView.hideLoadingDialog();
                break;
            case VIEW_LOAD_DB_FAIL:
                // VIEW_LOAD_DB_FAIL simply retries the network load.
                contactsView.loadContactsData();
                break;
            // Code 0 brings back the title bar that was hidden when the search dialog opened.
            case 0:
                contactsView.showTitleBar();
                break;
            default:
                break;

            }
            super.handleMessage(msg);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the new-friends flush result code is handled. When its flag is set, the current
        // groupList is rebound without refetching.
        if (resultCode == Constants.REQUEST_TYPE_CONTACT_FLUSH_FROM_NEWFRIENDS) {
            boolean flushFlag = data.getBooleanExtra("key_contact_flush", false);
            if (flushFlag) {
                update();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        this.unregisterReceiver(broadcastReceiver);
        checkedCacheList.clear();
        if (forwardDialog != null) {
            forwardDialog.dismiss();
            forwardDialog = null;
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
     * 刷新数据
     */
    @Override
    public void refreshingData(RefreshExpListView view) {
        // A pull-to-refresh turns the loading box off for this and every later load.
        showLoading = false;
        if (isHeaderView) {
            loadContactsData();
        } else {
            elvContacts.refreshingDataComplete();
        }
    }

    /**
     * 加载更多
     */
    @Override
    public void loadMoreData(RefreshExpListView view) {
    }

    /**
     * Sets one receiver's state and updates its group. Checking adds the receiver and its tag only
     * if the receiver is not already cached, so a search pick of someone already checked is not
     * counted twice. Unchecking always decrements the count and removes the tag, and that removal
     * depends on how Tag compares instances.
     */
    private void invalidateChildItemView(ClassNoticeReceiver user, boolean isChecked, int groupPosition, int childPosition) {
        user.setChecked(isChecked);
        int checkedCount = groupList.get(groupPosition).getCheckedCount();
        if (isChecked) {
            if (!checkedCacheList.contains(user)) {
                checkedCount++;
                checkedCacheList.add(user);
                cacheTagList.add(user.toTag());
            }
        } else {
            checkedCount--;
            checkedCacheList.remove(user);
            cacheTagList.remove(user.toTag());
        }

        // Example: in a group of 3 with 2 checked, checking the third gives 3 == size, so the
        // group is marked checked and tagAllCheck adds any missing tags. Unchecking one then gives
        // 2 and clears the group flag. The non-zero test keeps an empty group from counting as
        // checked.
        if (checkedCount != 0 && checkedCount == groupList.get(groupPosition).getList().size()) {
            groupList.get(groupPosition).setChecked(true);
            tagAllCheck(groupPosition);
        } else {
            groupList.get(groupPosition).setChecked(false);
        }
        groupList.get(groupPosition).setCheckedCount(checkedCount);

        // adtContact is created on the first successful load, and children are only shown after
        // one, so the adapter exists by the time a child can be toggled.
        adtContact.notifyDataSetChanged();
        updateCheckedCount();
    }

    /**
     * Adds a tag for each group member not yet present, so selecting a whole group never
     * duplicates tags.
     */
    private void tagAllCheck(int groupPosition) {
        List<ClassNoticeReceiver> users = groupList.get(groupPosition).getList();
        for (ClassNoticeReceiver u : users) {
            Tag utag = u.toTag();
            if (!cacheTagList.contains(utag)) {
                cacheTagList.add(utag);
            }
        }
    }

    /**
     * Removes each member's tag that is present. Tags from other groups are left untouched.
     */
    private void tagCancleAllCheck(int groupPosition) {
        List<ClassNoticeReceiver> users = groupList.get(groupPosition).getList();
        for (ClassNoticeReceiver u : users) {
            Tag utag = u.toTag();
            if (cacheTagList.contains(utag)) {
                cacheTagList.remove(utag);
            }
        }
    }

    private void updateCheckedCount() {
        // The count comes from checkedCacheList, not cacheTagList. Example: 4 checked receivers
        // format the label with "(4)", and 0 receivers format it with an empty string.
        int checkedCount = checkedCacheList.size();
        if (checkedCount != 0) {
            tvAdd.setText(String.format(getResources().getString(R.string.view_title_group_member_check_ok), "(" + checkedCount + ")"));
        } else {
            tvAdd.setText(String.format(getResources().getString(R.string.view_title_group_member_check_ok), ""));
        }
    }

    private void hideLoadingDialog() {
        if (dialogLoading != null) {
            dialogLoading.hide();
        }
    }

    @Override
    public void refreshChecked(boolean isChecked, int groupPosition, int childPosition) {
        if (groupList != null) {
            List<ClassNoticeReceiver> users = groupList.get(groupPosition).getList();
            if (users != null) {
                ClassNoticeReceiver user = users.get(childPosition);
                if (user != null) {
                    invalidateChildItemView(user, isChecked, groupPosition, childPosition);
                }
            }
        }
    }

    @Override
    public void refreshAllChecked(boolean isChecked, int groupPosition) {
        int tempConut = 0;
        if (groupList != null) {
            ArrayList<ClassNoticeReceiver> users = groupList.get(groupPosition).getList();
            if (users != null) {
                if (isChecked) {
                    tagAllCheck(groupPosition);
                    for (ClassNoticeReceiver user : users) {
                        tempConut++;
                        user.setChecked(true);
                        if (!checkedCacheList.contains(user)) {
                            checkedCacheList.add(user);
                        }
                    }
                } else {
                    tagCancleAllCheck(groupPosition);
                    for (ClassNoticeReceiver user : users) {
                        user.setChecked(false);
                        checkedCacheList.remove(user);
                    }
                }

                groupList.get(groupPosition).setCheckedCount(tempConut);
                adtContact.notifyDataSetChanged();
                updateCheckedCount();
            }
        }
    }

    /**
     * Picks made in the search dialog are applied by group name and user id. An empty id is
     * ignored.
     */
    private SearchDialog.onCheckedContactListener checkedContactListener = new SearchDialog.onCheckedContactListener() {
        @Override
        public void onChecked(String groupName, String userId, ContactItem contactItem) {
            if (!StringUtils.isEmpty(userId)) {
                formatCheckedState(groupName, userId, true);
            }
        }
    };
}
