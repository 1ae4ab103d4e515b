/*
 * Shows the user's contacts as a list sorted by pinyin, with a letter index bar. Tapping a contact
 * opens a chat, or, when started for TWEET_PUB_NOTE, returns that contact's id as the activity
 * result. loadContacts picks the source. Picker mode reads one cached list or fetches "relative"
 * contacts. The normal mode reads friend and class caches or fetches both groups, storing items in
 * AppContext under type 1 (friends) or 2 (class). Background tasks on the app executor report back
 * through MyHandler messages, whose success case either closes an empty page or builds a new
 * ContactAdapter that hands its first-letter index to the QuickAlphabeticBar.
 */
package cn.teldebex.xiaoxin.view;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.chat.core.entity.Contact;
import cn.teldebex.chat.core.entity.Receivers;
import cn.teldebex.chat.core.model.ContactListModel;
import cn.teldebex.chat.core.service.ContactService;
import cn.teldebex.chat.core.service.GroupService;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.model.ContactItem;
import cn.teldebex.xiaoxin.utils.UIUtils;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.SearchListView;
import cn.teldebex.xiaoxin.widget.ViewType;

import com.cysano.foxui.widget.lang.QuickAlphabeticBar;
import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.model.FoxBitmap;
import com.cysano.foxutils.tool.CacheUtils;
import com.cysano.foxutils.tool.PhoneUtils;
import com.tencent.stat.StatService;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class GroupView extends FoxIocActivity {

    /**
     * These codes are used as Message.what values; MyHandler acts on VIEW_STATE_CONTACTS_ERROR and
     * VIEW_STATE_CONTACTS_LOAD_SUCCESS, and any other value falls to its default branch.
     */
    public static final int VIEW_STATE_CONTACTS_ERROR = 100;
    public static final int VIEW_STATE_GROUP_LOADING = 0;
    public static final int VIEW_STATE_GROUP_LOAD_SUCCESS = 1;
    public static final int VIEW_STATE_CONTACTS_LOAD_SUCCESS = 2;

    public static final String TAG = "LeChat-GroupView";

    /**
     * Cache key for the picker-mode list, which is stored as a serialized, already sorted List of
     * ContactItem; the refresh button deletes it before fetching again.
     */
    public static final String CONTACTS_CACHES = "ContactsCaches";

    // 注入的服务
    @Inject
    private ContactService contactService;
    @Inject
    private GroupService groupService;

    // 联系人缓存工具
    @Inject
    private CacheUtils cacheUtilsForContact;

    // 界面控件
    @ViewInject(id = R.id.view_group_contact_list)
    private SearchListView lvContact;
    @ViewInject(id = R.id.loading)
    private ProgressBar ivLoading;
    @ViewInject(id = R.id.view_group_fast_scroller)
    private QuickAlphabeticBar qabContact;
    @ViewInject(id = R.id.view_group_title_clazz)
    private TextView tvClazz;
    @ViewInject(id = R.id.view_group_title_friends)
    private TextView tvFriends;
    @ViewInject(id = R.id.view_group_title_bar)
    private LinearLayout llTitle;
    @ViewInject(id = R.id.view_group_title_clazz_choose)
    private LinearLayout llChoose;
    @ViewInject(id = R.id.view_group_letter_card)
    private TextView tvLetterCard;

    /**
     * Null until the first successful load; after that it is replaced by a new instance each time
     * the shown list changes.
     */
    private ContactAdapter adtContact;
    private BitmapManager bitmapManager;
    private AppContext appContext;
    // 当前显示的联系人列表
    private List<ContactItem> contactItems;
    // 页面头
    private HeaderView headerView;
    /**
     * isLetterCardVisible is true only while the list is flinging; isLetterCardShowLetter is true
     * while a letter on the index bar is held, and while it is set the scroll listener leaves the
     * letter card alone.
     */
    private boolean isLetterCardVisible = false;
    private boolean isLetterCardShowLetter = false;
    /**
     * 2 selects class contacts and 1 selects friends; the value is passed to
     * appContext.getAllContactItems, and the class tab is the one selected at start.
     */
    private int contactType = 2;
    // 页面类型，由启动参数 key_view_type 指定
    private ViewType viewType;
    public InputMethodManager Input;
    /**
     * Created with the activity on the main thread, so messages sent from executor tasks are
     * handled on the UI thread, where views may be touched.
     */
    private MyHandler groupHandler = new MyHandler(this);

    // 搜索列表控制标题栏的显示和隐藏
    SearchListView.CooperateTitle mSearchCooperate = new SearchListView.CooperateTitle() {

        @Override
        public void showTitle() {
            llTitle.setVisibility(View.VISIBLE);
        }

        @Override
        public void hideTile() {
            llTitle.setVisibility(View.GONE);
        }
    };

    private TextView operateTextView;

    // 按钮点击监听器 包括刷新按钮和班级/好友切换按钮
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

            // 刷新按钮
            case R.id.widget_header_tweet_text_operate:
                // In picker mode the old cache is deleted first, so if the new fetch returns
                // nothing no stale list remains; an empty result writes no new cache.
                showLoadingView();
                if (viewType == ViewType.TWEET_PUB_NOTE) {
                    if (cacheUtilsForContact.isExistDataCache(CONTACTS_CACHES)) {
                        cacheUtilsForContact.deleteCache(CONTACTS_CACHES);
                    }
                    loadRelativeContactsFromServer();
                } else {
                    loadContactsFromServer();
                }
                break;

            // 班级按钮
            case R.id.view_group_title_clazz:
                // contactType must be set before changTitle, because changTitle reads it to pick
                // the list to show.
                contactType = 2;
                changTitle(getResources().getColor(R.color.black), getResources().getColor(R.color.green));
                break;

            // 好友按钮
            case R.id.view_group_title_friends:
                contactType = 1;
                changTitle(getResources().getColor(R.color.green), getResources().getColor(R.color.black));
                break;

            default:
                break;
            }
        }

        // 班级 好友 切换方法
        private void changTitle(int leftcolor, int rightcolor) {
            // The first color goes to the friends tab and the second to the class tab, so the
            // selected tab is green; for example, the class button passes black then green,
            // leaving friends black and class green.
            tvFriends.setTextColor(leftcolor);
            tvClazz.setTextColor(rightcolor);
            // The list is only swapped once something has loaded; with a null or empty list only
            // the colors change, and the new contactType is used by the next load.
            if (!CollectionUtils.isEmpty(contactItems)) {
                contactItems = appContext.getAllContactItems(contactType);
                sortContacts();
                // A new adapter builds the letter index of the new list.
                adtContact = new ContactAdapter();
                lvContact.setAdapter(adtContact);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_group);

        // 获取appContext
        appContext = (AppContext) getApplication();
        // 获取输入法管理器
        Input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // 使用默认加载图片创建 BitmapManager
        bitmapManager = new BitmapManager(BitmapFactory.decodeResource(getResources(), R.drawable.pic_image_loading_normal));
        // Must run before loadContacts, which reads the caches through this object.
        cacheUtilsForContact.setContext(this);
        // 设置字母索引条高度：窗口高度减去标题栏高度
        qabContact.setHight(PhoneUtils.getWindowHeight(this) - this.getResources().getDimension(R.dimen.widget_header_height));
        // Without this extra, viewType stays null, every TWEET_PUB_NOTE check is false, and the
        // page runs in normal chat mode; a name that does not match a ViewType constant makes
        // Enum.valueOf throw IllegalArgumentException.
        if (getIntent().getStringExtra("key_view_type") != null) {
            viewType = Enum.valueOf(ViewType.class, getIntent().getStringExtra("key_view_type"));
        }

        // 设置listview
        lvContact.setApplication(appContext);
        // 隐藏搜索栏
        if (lvContact.getSearchViewLayout() != null) {
            lvContact.getSearchViewLayout().setVisibility(View.GONE);
        }

        // listview组件事件监听器
        lvContact.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // listview组件点击事件
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions below the header count belong to header rows and are ignored; the rest
                // are shifted to contactItems indexes, so with one header, position 3 maps to
                // index 2.
                if (position > (lvContact.getHeaderViewsCount() - 1)) {
                    ContactItem contactItem = contactItems.get(position - lvContact.getHeaderViewsCount());
                    // Picker mode hands back the contact id in key_contact_id and closes; the
                    // normal mode opens a chat with the contact and closes this page.
                    if (viewType == ViewType.TWEET_PUB_NOTE) {
                        Intent intent = new Intent();
                        intent.putExtra("key_contact_id", contactItem.getId());
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        if (null != contactItem) {
                            UIUtils.toChatView(GroupView.this, contactItem.getId(), contactItem.getName());
                            finish();
                        }
                    }
                }
            }

        });

        lvContact.setOnScrollListener(new AbsListView.OnScrollListener() {

            // 滚动状态改变事件
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // While a letter is held on the index bar, scroll state changes do not hide or
                // flag the card.
                if (!isLetterCardShowLetter) {
                    tvLetterCard.setVisibility(View.INVISIBLE);
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                        isLetterCardVisible = true;
                    } else {
                        isLetterCardVisible = false;
                    }
                }
            }

            // 滑动事件
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (!isLetterCardShowLetter) {
                    if (true == isLetterCardVisible && !CollectionUtils.isEmpty(contactItems)) {
                        // During a fling, the card shows the first character of the display name
                        // of the contact at firstVisibleItem.
                        tvLetterCard.setText(contactItems.get(firstVisibleItem).getName().substring(0, 1));
                        tvLetterCard.setVisibility(View.VISIBLE);
                    } else if (!isLetterCardVisible) {
                        tvLetterCard.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        qabContact.setOnLetterListener(new QuickAlphabeticBar.OnLetterListener() {
            @Override
            public void onLetterReleased(String s) {
                // Releasing the bar lets the scroll listener control the card again and hides it.
                isLetterCardShowLetter = false;
                tvLetterCard.setVisibility(View.GONE);
            }

            @Override
            public void onLetterPressed(String s) {
                isLetterCardShowLetter = true;
                String quickScrollLetter = s;
                // An empty letter falls back to the first contact's pinyin initial, which requires
                // contactItems to hold at least one item.
                if (StringUtils.isEmpty(s)) {
                    quickScrollLetter = contactItems.get(0).getNameFirstPinYin().toUpperCase();
                }

                tvLetterCard.setText(quickScrollLetter);
                tvLetterCard.setVisibility(View.VISIBLE);
            }
        });

        lvContact.setTileListener(mSearchCooperate);

        // 初始化HeaderView
        headerView = new HeaderView(this, ViewType.GROUP);
        // The header's right button is hidden and its operate text becomes the refresh button,
        // handled by clickListener.
        headerView.onCreate(savedInstanceState);
        headerView.getRBTextview().setVisibility(View.GONE);
        operateTextView = headerView.getOperateTextView();
        operateTextView.setVisibility(View.VISIBLE);
        operateTextView.setText(getResources().getString(R.string.view_title_refresh));
        operateTextView.setOnClickListener(clickListener);

        tvClazz.setOnClickListener(clickListener);
        tvFriends.setOnClickListener(clickListener);

        // The list stays hidden behind the loading view until MyHandler receives a success
        // message.
        showLoadingView();
        loadContacts();

        // 设置title
        headerView.setTitle(R.string.view_title_contact);
    }

    @Override
    public void onResume() {
        super.onResume();
        // 腾讯统计 记录页面开始
        StatService.trackBeginPage(this, this.getString(R.string.stat_groupview));
    }

    @Override
    protected void onPause() {
        StatService.trackEndPage(this, this.getString(R.string.stat_groupview));
        super.onPause();
    }

    // 联系人为空时提示并关闭页面
    private boolean isFriendsEmpty() {
        // Returns true only after acting on the empty case: a toast, a RESULT_OK carrying
        // key_contact_id -1, and finish(); a caller must not show the list afterwards.
        boolean isEmpty = true;
        if (null == contactItems || contactItems.isEmpty()) {
            FoxToast.showToast(GroupView.this, R.string.noContacts, Toast.LENGTH_LONG);
            Intent intent = new Intent();
            intent.putExtra("key_contact_id", -1);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            isEmpty = false;
        }
        return isEmpty;
    }

    // 加载联系人方法
    private void loadContacts() {
        // AppContext's items are cleared first, then refilled from cache or server, so each load
        // starts from an empty AppContext store.
        appContext.clearAllContactItems();
        if (viewType == ViewType.TWEET_PUB_NOTE) {
            lvContact.setResultActivity(GroupView.this, true);
            llChoose.setVisibility(View.GONE);
            // 读缓存
            List<ContactItem> cachedItems = (List<ContactItem>) cacheUtilsForContact.readObject(CONTACTS_CACHES);
            if (null != cachedItems) {
                // 读取缓存到页面
                if (contactItems != null) {
                    contactItems.clear();
                } else {
                    contactItems = new ArrayList<ContactItem>();
                }
                // Cached items are copied into the existing list object rather than replacing it,
                // and each is also registered in AppContext.
                contactItems.addAll(cachedItems);
                for (ContactItem contactItem : contactItems) {
                    appContext.addContackItem(contactItem);
                }
                // No sort is needed here, because loadRelativeContactsTask sorts the list before
                // saving it to this cache.
                groupHandler.sendEmptyMessage(VIEW_STATE_CONTACTS_LOAD_SUCCESS);
            } else {
                loadRelativeContactsFromServer();
            }

        } else {
            llChoose.setVisibility(View.VISIBLE);
            loadContact();
        }
    }

    // 从服务器加载好友和班级联系人
    private void loadContactsFromServer() {
        // The task runs on the app executor, not the UI thread.
        appContext.getExecutor().execute(loadContactsTask);
    }

    // 先读缓存，没有缓存时从服务器加载
    private void loadContact() {
        // Both caches are read before the test, so friends and class items are both loaded even
        // when only one cache exists. A key is "friend_" or "clazz_" plus the cache name. The
        // server is asked only when neither cache exists.
        boolean isCacheFriends = ReadContactFromCache("friend_" + appContext.getContactCacheName(), 1);
        boolean isCacheClazz = ReadContactFromCache("clazz_" + appContext.getContactCacheName(), 2);
        if (isCacheFriends || isCacheClazz) {
            loadContactSuccessUpdateUI();
        } else {
            loadContactsFromServer();
        }
    }

    // 联系人加载成功 按 contactType 取出列表并更新UI
    private void loadContactSuccessUpdateUI() {
        // From loadContact this runs on the UI thread; from loadContactsTask it runs on the
        // executor thread, so the sort happens there too.
        contactItems = appContext.getAllContactItems(contactType);
        // A non-empty list is sorted before the handler shows it. The last message is sent even
        // when the list is empty, so the handler's isFriendsEmpty check can close the page.
        if (!CollectionUtils.isEmpty(contactItems)) {
            sortContacts();
            groupHandler.sendEmptyMessage(VIEW_STATE_CONTACTS_LOAD_SUCCESS);
        }
        groupHandler.sendEmptyMessage(VIEW_STATE_CONTACTS_LOAD_SUCCESS);
    }

    private boolean ReadContactFromCache(String KEYname, int key) {

        // 读取本地缓存联系人信息
        boolean hasCache = false;
        // A cache whose list is empty still counts as found, so it keeps loadContact from going to
        // the server.
        if (cacheUtilsForContact.isExistDataCache(KEYname)) {
            ContactListModel contactListModel = (ContactListModel) cacheUtilsForContact.readObject(KEYname);
            if (!CollectionUtils.isEmpty(contactListModel.getContacts())) {
                for (Contact contact : contactListModel.getContacts()) {
                    ContactItem contactItem = new ContactItem(contact);
                    appContext.addContactItem(contactItem, key);
                }
            }
            hasCache = true;
        }
        return hasCache;
    }

    private Runnable loadContactsTask = new Runnable() {
        @Override
        public void run() {
            Receivers receivers;
            try {
                // On an HttpException only the error toast is shown; nothing is stored, and the
                // list stays hidden behind the loading view.
                receivers = contactService.loadContacts(appContext.getHost().getId(), GroupView.this);
            } catch (HttpException e) {
                e.printStackTrace();
                sendErrorMessage(e.getMessage());
                return;
            }

            // Friends are stored in AppContext under type 1 and class members under type 2, the
            // values contactType uses to pick a list.
            if (!CollectionUtils.isEmpty(receivers.getFriend())) {
                for (Contact contact : receivers.getFriend()) {
                    ContactItem contactItem = new ContactItem(contact);
                    appContext.addContactItem(contactItem, 1);
                }
            }

            if (!CollectionUtils.isEmpty(receivers.getClazz())) {
                for (Contact contact : receivers.getClazz()) {
                    ContactItem contactItem = new ContactItem(contact);
                    appContext.addContactItem(contactItem, 2);
                }
            }

            // The UI is updated before the caches are written, so the list does not wait on disk
            // writes.
            loadContactSuccessUpdateUI();
            // 更新UI后保存缓存
            saveContacts(receivers.getFriend(), "friend_" + appContext.getContactCacheName());
            saveContacts(receivers.getClazz(), "clazz_" + appContext.getContactCacheName());
        }
    };

    // 保存联系人
    private void saveContacts(List<Contact> contacts, String KEYname) {
        // An empty or null list is not written, so any earlier cache under the same key is left as
        // it was.
        if (!CollectionUtils.isEmpty(contacts)) {
            ContactListModel contactListModel = new ContactListModel(contacts);
            // 将联系人保存到缓存
            cacheUtilsForContact.saveObject(contactListModel, KEYname);
        }
    }

    /**
     * The refresh button is hidden while the fetch runs and is shown again by showContactList.
     */
    private synchronized void loadRelativeContactsFromServer() {
        operateTextView.setVisibility(View.GONE);
        appContext.getExecutor().execute(loadRelativeContactsTask);
    }

    // 加载相关联系人的任务
    private Runnable loadRelativeContactsTask = new Runnable() {

        @Override
        public void run() {
            List<Contact> list;
            try {
                list = contactService.loadRelativeContacts(appContext.getHost().getId(), GroupView.this);
            } catch (HttpException e) {
                e.printStackTrace();
                sendErrorMessage(e.getMessage());
                // After an error, a success message is still sent. The handler then shows the list
                // already held, or, if contactItems is null or empty, closes the page with
                // key_contact_id -1.
                groupHandler.sendEmptyMessage(VIEW_STATE_CONTACTS_LOAD_SUCCESS);
                return;
            }
            // contactItems is rebuilt here on the executor thread; each item is also registered in
            // AppContext through addContackItem.
            if (contactItems != null) {
                contactItems.clear();
            } else {
                contactItems = new ArrayList<ContactItem>();
            }
            if (!CollectionUtils.isEmpty(list)) {
                for (Contact contact : list) {
                    ContactItem model = new ContactItem(contact);
                    contactItems.add(model);
                    appContext.addContackItem(model);
                }
            }

            if (!CollectionUtils.isEmpty(contactItems)) {
                sortContacts();
                groupHandler.sendEmptyMessage(VIEW_STATE_CONTACTS_LOAD_SUCCESS);
                // The saved list is already sorted, which is why the cache path in loadContacts
                // does not sort again.
                cacheUtilsForContact.saveObject((Serializable) contactItems, CONTACTS_CACHES);
            } else {
                // An empty result still reports success, so the handler's isFriendsEmpty check can
                // close the page.
                groupHandler.sendEmptyMessage(VIEW_STATE_CONTACTS_LOAD_SUCCESS);
            }
        }
    };

    // 显示联系人方法
    private void showContactList() {
        // Undoes showLoadingView and shows the refresh button again, which
        // loadRelativeContactsFromServer hides.
        operateTextView.setVisibility(View.VISIBLE);
        ivLoading.clearAnimation();
        ivLoading.setVisibility(View.GONE);
        lvContact.setVisibility(View.VISIBLE);
        qabContact.setVisibility(View.VISIBLE);
        // The adapter, and with it the letter index, is built again on every successful load.
        if (adtContact == null) {
            adtContact = new ContactAdapter();
            if (!CollectionUtils.isEmpty(contactItems)) {
                lvContact.setAdapter(adtContact);
                // The index bar is linked to the list view only when the first adapter is set;
                // later adapters reuse that link and only replace the letter index.
                qabContact.setListView(lvContact);

            } else {
                FoxToast.showWarning(this, R.string.item_address_book_contact_not_found, Toast.LENGTH_SHORT);
            }
        } else {
            if (!CollectionUtils.isEmpty(contactItems)) {
                adtContact = new ContactAdapter();
                lvContact.setAdapter(adtContact);
            } else {
                FoxToast.showWarning(this, R.string.item_address_book_contact_not_found, Toast.LENGTH_SHORT);
            }
        }
        // In picker mode the back arrow returns RESULT_OK with no key_contact_id extra, unlike the
        // -1 that isFriendsEmpty sends.
        headerView.getRivBack().setVisibility(View.VISIBLE);
        headerView.getRivBack().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (viewType == ViewType.TWEET_PUB_NOTE) {
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * Used before every load so the list and index bar are hidden until data arrives.
     */
    private void showLoadingView() {
        ivLoading.setVisibility(View.VISIBLE);
        lvContact.setVisibility(View.GONE);
        qabContact.setVisibility(View.GONE);

    }

    // 按姓名全拼排序联系人
    private void sortContacts() {
        // Collections.sort accepts this Comparator of Contact for a list of ContactItem, because
        // ContactItem is a subtype of Contact.
        Comparator<Contact> comparator = new Comparator<Contact>() {
            public int compare(Contact o1, Contact o2) {
                // A contact without a pinyin name goes after those with one.
                if (StringUtils.isEmpty(o1.getNameQuanPin()) || StringUtils.isEmpty(o2.getNameQuanPin())) {
                    // Boolean.compare orders false before true; for example, an empty o1 against
                    // "lisi" gives compare(true, false) = 1, so o1 sorts after, and two empty
                    // names compare equal.
                    return Boolean.compare(StringUtils.isEmpty(o1.getNameQuanPin()), StringUtils.isEmpty(o2.getNameQuanPin()));
                } else {
                    // String.compareTo is case-sensitive and compares char codes; for example,
                    // "lisi" sorts before "zhangsan".
                    return o1.getNameQuanPin().compareTo(o2.getNameQuanPin());
                }
            }
        };
        Collections.sort(contactItems, comparator);
    }

    // 如果出错的话 就发送信息提醒
    private void sendErrorMessage(String errorMsg) {
        // The text travels in msg.obj and is shown by showErrorMessage on the UI thread.
        Message msg = new Message();
        msg.what = VIEW_STATE_CONTACTS_ERROR;
        msg.obj = errorMsg;
        groupHandler.sendMessage(msg);
    }

    private void showErrorMessage(String message) {
        FoxToast.showException(this, message, Toast.LENGTH_SHORT);
    }

    @Override
    public String getBeanLocation() {
        return "beans.xml";
    }

    @Override
    public Class<?> getViewClass() {
        return this.getClass();
    }

    class ContactAdapter extends BaseAdapter {

        /**
         * Maps each upper-cased pinyin initial to the index of its first contact; for sorted
         * initials a, a, b the map is {"A": 0, "B": 2}.
         */
        private HashMap<String, Integer> alphaIndexer;

        public ContactAdapter() {
            super();
            alphaIndexer = new HashMap<String, Integer>();
            // Only the first index per letter is kept, so the map points at the start of each
            // letter group only because the list is sorted beforehand.
            for (int i = 0; i < contactItems.size(); i++) {
                String s = contactItems.get(i).getNameFirstPinYin().toUpperCase();
                if (!alphaIndexer.containsKey(s))
                    alphaIndexer.put(s, i);
            }
            qabContact.setAlphaIndexer(alphaIndexer);
        }

        @Override
        public int getCount() {
            return contactItems.size();
        }

        @Override
        public Object getItem(int position) {
            return contactItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ContactHolder holder;

            // Rows are reused through the holder tag, so every view in the holder must be set for
            // each position.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_address_book_group, null);
                holder = new ContactHolder();
                holder.ivPhoto = (ImageView) convertView.findViewById(R.id.item_address_book_group_item_photo);
                holder.tvMemberCount = (TextView) convertView.findViewById(R.id.item_address_book_group_item_count);
                holder.tvName = (TextView) convertView.findViewById(R.id.item_address_book_group_item_name);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.item_address_book_group_title);
                convertView.setTag(holder);
            } else {
                holder = (ContactHolder) convertView.getTag();
            }

            ContactItem contactItem = contactItems.get(position);
            FoxBitmap photo = contactItem.getPhoto();
            // BitmapManager loads the photo by URL into the image view, using the contact photo
            // path and the photo id.
            if (photo != null) {
                bitmapManager.loadBitmap(photo.getUrl(), Constants.buildContactPhotoPath(), photo.getId(), holder.ivPhoto);
            } else {
                // A reused row drops the photo of the contact it showed before.
                holder.ivPhoto.setImageDrawable(null);
            }

            holder.tvMemberCount.setVisibility(View.GONE);
            holder.tvName.setText(contactItem.getName());

            // A letter header is shown when a row's initial differs from the previous row's. For
            // example, with initials l, l, z, row 0 shows L, row 1 shows none and row 2 shows Z.
            // The comparison is case-sensitive, while the shown letter is upper-cased.
            if (position >= 1) {
                String title1 = contactItems.get(position).getNameFirstPinYin();
                String title2 = contactItems.get(position - 1).getNameFirstPinYin();
                if (title1.equals(title2)) {
                    holder.tvTitle.setVisibility(View.GONE);

                } else {
                    holder.tvTitle.setVisibility(View.VISIBLE);
                    holder.tvTitle.setText(contactItems.get(position).getNameFirstPinYin().toUpperCase());
                }
            } else {
                holder.tvTitle.setVisibility(View.VISIBLE);
                holder.tvTitle.setText(contactItems.get(position).getNameFirstPinYin().toUpperCase());
            }
            return convertView;
        }

        /**
         * Caches the row's child views so findViewById runs only when a row is first inflated.
         */
        class ContactHolder {

            public ImageView ivPhoto;
            public TextView tvMemberCount;
            public TextView tvName;
            public TextView tvTitle;
        }

    }

    // 静态内部类，通过弱引用持有 activity，避免内存泄漏
    static class MyHandler extends Handler {
        WeakReference<GroupView> reference;

        public MyHandler(GroupView activity) {
            reference = new WeakReference<GroupView>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The weak reference is empty once the activity has been collected, so late messages
            // from background tasks are dropped.
            GroupView activity = reference.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
            case VIEW_STATE_CONTACTS_ERROR:
                String errorMsg = (String) msg.obj;
                activity.showErrorMessage(errorMsg);
                break;
            case VIEW_STATE_CONTACTS_LOAD_SUCCESS:
                // On an empty list isFriendsEmpty has already finished the page, and the return
                // skips super.handleMessage.
                if (!activity.isFriendsEmpty()) {
                    activity.showContactList();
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key press closes the page, not only back; in picker mode a RESULT_OK with no extras
        // is set first.
        if (viewType == ViewType.TWEET_PUB_NOTE) {
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        } else {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
